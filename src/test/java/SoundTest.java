import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Sound effects from /audio: the main menu's tune (effect 4) plays through an AudioClip while
 * sound is on, and nothing plays while it is off.
 */
public class SoundTest {

    private static Object clip() throws Exception {
        return Phone.get("playingClip");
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
    }
}
