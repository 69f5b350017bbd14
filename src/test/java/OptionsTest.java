import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

    /** Difficulty and sound change with the keys; destroyApp saves them and the start reads them. */
    @Test
    public void changesDifficultyAndSoundAndKeepsThemAcrossARestart() throws Exception {
        Phone.toMainMenu(); // "Yes" to sound
        assertEquals(1, Main.getSfxVolume());
        Phone.pick(34);
        Phone.waitFor(4, 2000);
        assertEquals(2, Main.getValueCount());
        Phone.key(Phone.LEFT); // difficulty wraps from the first to the last
        assertEquals(2, Phone.get("difficultySetting"));
        Phone.key(Phone.UP); // the rows wrap too: Sound
        assertEquals(1, Main.getCurrentValue());
        Phone.key(Phone.FIRE); // sound off, then the sound check returns to the options
        assertEquals(0, Main.getSfxVolume());
        assertFalse(Main.isSfxEnabled());
        Phone.waitFor(5, 1000);
        Phone.waitFor(4, 3000);

        Phone.key(Phone.RIGHT_SOFT); // Back, Exit, Yes
        Phone.waitFor(3, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(16, 2000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(0, 2000);
        Phone.set("difficultySetting", Integer.valueOf(0));
        Main.setSfxVolume(1);
        Main.loadGameData(); // what loadAll reads at the next start
        assertEquals(2, Phone.get("difficultySetting"));
        assertEquals(0, Main.getSfxVolume());
    }
}
