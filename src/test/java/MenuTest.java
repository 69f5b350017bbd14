import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    /** The main menu's rows wrap, Select runs a row, Back returns, Exit asks and quits the MIDlet. */
    @Test
    public void movesThroughTheMainMenuGoesBackAndExits() throws Exception {
        Phone.toMainMenu();
        int[] selection = (int[]) Phone.get("stateSelection");
        int[] commands = (int[]) Phone.get("keyStates");
        assertEquals(0, selection[3]);
        Phone.key(Phone.UP); // wraps to the last row
        assertEquals(52, commands[selection[3]]);
        Phone.key(Phone.LEFT_SOFT); // Select: Help
        Phone.waitFor(38, 2000);
        Phone.key(Phone.RIGHT_SOFT); // Back
        Phone.waitFor(3, 2000);
        Phone.key(Phone.DOWN); // wraps to the first row
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Options
        Phone.waitFor(4, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3, 2000);

        Phone.key(Phone.RIGHT_SOFT); // Exit asks first; No goes back
        Phone.waitFor(16, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3, 2000);
        assertNull(RecordStore.listRecordStores());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(16, 2000);
        Phone.key(Phone.FIRE); // Yes: destroyApp saves the settings, then notifyDestroyed
        Phone.waitFor(0, 2000);
        assertArrayEquals(new String[] { "gamedata" }, RecordStore.listRecordStores());
        assertNotSame(Main.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
