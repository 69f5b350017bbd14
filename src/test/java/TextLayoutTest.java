import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** How the text of the menus and text boxes is measured, broken and placed, with the loaded fonts. */
public class TextLayoutTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.toMainMenu();
    }

    /** A platform font with extra spacing (byte 5) is measured as wide as it is drawn. */
    @Test
    public void spacedTextMeasuresAsWideAsItIsDrawn() throws Exception {
        byte[] font = ((byte[][]) Phone.get("fontData"))[0];
        font[5] = 2;
        try {
            Graphics g = Image.createImage(176, 20).getGraphics();
            int drawn = Main.drawText(0, g, "Orders", 0, 6, 0, 0, Graphics.TOP | Graphics.LEFT);
            assertEquals(drawn, Main.measureText(0, "Orders", 0, 6));
        } finally {
            font[5] = 0;
        }
    }

    /** A line that runs out of width at a space takes the spaces; the next word keeps its first letter. */
    @Test
    public void aLineFullAtASpaceLeavesTheNextWordWhole() {
        String text = "aaaa  bbbb";
        int width = 1;
        while (Main.measureLine(0, width, text, 0) < 5) {
            width++;
        }
        assertEquals(6, Main.measureLine(0, width, text, 0));
    }

    /** Bottom-anchored text in a box lower on the screen is drawn at the bottom of that box. */
    @Test
    public void bottomAnchoredTextStaysInItsBox() {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 176, 220);
        synchronized (Main.lock) {
            Main.drawWrappedText(g, 0, 150, 176, 60, "Orders", 4, 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        int top = 220;
        for (int i = pixels.length - 1; i >= 0; i--) {
            if ((pixels[i] & 0xFFFFFF) != 0x123456) {
                top = i / 176;
            }
        }
        assertTrue("text from row " + top, top >= 150 && top < 210);
    }

    /** The last token is found even when it is one character long. */
    @Test
    public void aOneCharacterLastToken() {
        assertEquals("c", Main.getToken("a,b,c", 2, ','));
        assertNull(Main.getToken("a,b,c", 3, ','));
    }
}
