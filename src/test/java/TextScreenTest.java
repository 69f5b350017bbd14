import static org.junit.Assert.*;

import org.junit.Test;

public class TextScreenTest {

    /** The lines the pager shows now. */
    private static String page() {
        int length = 0;
        for (int i = 0; i < TextPager.lineCount; i++) {
            length += TextPager.lineLengths[TextPager.firstLine + i];
        }
        return TextPager.text.substring(TextPager.startOffset, TextPager.startOffset + length);
    }

    /** A help text pages at its {p} marks: down and More forward, up back, never past the end. */
    @Test
    public void pagesTheHelpTextWithTheKeys() throws Exception {
        Phone.toMainMenu();
        Phone.pick(52);
        Phone.waitFor(38, 2000);
        assertEquals(3, Main.getValueCount());
        Phone.key(Phone.FIRE); // "How to play"
        Phone.waitFor(39, 2000);
        assertTrue(page(), page().startsWith("{h}Your mission|"));
        assertTrue(page(), page().endsWith("{p}|"));
        Phone.key(Phone.DOWN);
        assertTrue(page(), page().startsWith("{h}Turns|"));
        Phone.key(Phone.FIRE); // More
        String last = page();
        assertTrue(last, last.startsWith("{h}Stealth|"));
        assertTrue(last, last.endsWith("useful things."));
        assertFalse(TextPager.hasMoreText()); // no More on the last page
        Phone.key(Phone.DOWN);
        assertEquals(last, page());
        Phone.key(Phone.UP);
        assertTrue(page(), page().startsWith("{h}Turns|"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(38, 2000);
    }
}
