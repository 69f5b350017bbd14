import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    private static void assertFrozen(boolean frozen) throws Exception {
        int time = Main.clock.time;
        Thread.sleep(200);
        assertEquals(frozen, time == Main.clock.time);
    }

    /** Key '3' suspends the mission until a key; hiding the canvas pauses until Resume. */
    @Test
    public void suspendsOnKeyThreeAndPausesWhileHidden() throws Exception {
        Phone.toFirstTurn();
        assertFrozen(false);

        Phone.key('3');
        Phone.waitFor(33, 1000);
        assertTrue((Boolean) Phone.get("suspended"));
        assertFrozen(true);
        Phone.key(Phone.DOWN); // any key
        Phone.waitFor(1, 1000);
        assertFalse((Boolean) Phone.get("suspended"));
        assertFrozen(false);

        Main.currentScreen.hideNotify();
        assertTrue(Main.isPaused());
        assertFrozen(true);
        Main.currentScreen.showNotify(); // shown again: still paused, keys are swallowed
        Phone.key('3');
        assertEquals(1, Phone.state());
        assertTrue(Main.isPaused());
        Phone.key(Phone.LEFT_SOFT); // Resume
        assertFalse(Main.isPaused());
        assertFrozen(false);
    }
}
