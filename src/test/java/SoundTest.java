import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/**
 * Sound effects from /audio: the main menu's tune (effect 4) plays through an AudioClip while
 * sound is on, and nothing plays while it is off; the game's menu turns it off and on too.
 */
public class SoundTest {

    private static Object clip() throws Exception {
        return Phone.get("playingClip");
    }

    /** The pixels the phone's screen shows now (GameScreen's buffer). */
    private static int[] screen() throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image image = (Image) buffer.get(Main.currentScreen);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** In the options, moves to the sound row and changes it; the sound check (5) follows. */
    private static void switchSound() throws Exception {
        Phone.pick(34);
        Phone.waitFor(4, 3000);
        if (Main.getCurrentValue() == 0) { // difficulty is row 0, sound row 1
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.RIGHT);
        Phone.waitFor(5, 3000);
    }

    @Test
    public void effectsPlayWhileSoundIsOnAndNotWhileItIsOff() throws Exception {
        Phone.toMainMenu(); // "Do you want sound?" Yes
        assertEquals(4, ((Integer) Phone.get("currentSfx")).intValue());
        assertTrue("the menu tune plays", clip() instanceof com.samsung.util.AudioClip);

        switchSound(); // off
        assertEquals(0, Main.getSfxVolume());
        assertNull("the sound check is silent", clip());
        Phone.waitFor(4, 3000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3, 3000);
        Thread.sleep(300);
        assertNull("the menu is silent", clip());

        switchSound(); // on again
        assertNotNull("the sound check plays", clip());
        Phone.waitFor(4, 3000);
        assertNull("leaving it stops the clip", clip());

        // In the game's menu (2), Select on "Sound: On" turns the sound off, and the row reads
        // "Sound: Off" at once; Select again turns it on, and the row reads as it did.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3, 3000);
        Phone.startMission(0);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
        for (int i = 0; i < 10 && Main.getCommandAt(Main.getSelectedIndex()) != 49; i++) {
            Phone.key(Phone.DOWN);
        }
        int[] soundOn = screen();
        Phone.key(Phone.FIRE);
        assertEquals(0, Main.getSfxVolume());
        assertFalse("the row shows the new word", Arrays.equals(soundOn, screen()));
        Phone.key(Phone.FIRE);
        assertEquals(1, Main.getSfxVolume());
        assertArrayEquals("the row reads as before", soundOn, screen());
        assertEquals(2, Phone.state());
    }
}
