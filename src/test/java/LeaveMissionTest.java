import static org.junit.Assert.*;

import org.junit.Test;

public class LeaveMissionTest {

    /** Mission 1 left with an aim out (Menu, Quit mission, No save, Yes): on to the main menu. */
    @Test
    public void quittingWithAnAimOutReachesTheMainMenu() throws Exception {
        Phone.toFirstTurn();
        Phone.key('7');
        assertNotNull(Main.currentUnit.pendingAction);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(2, 2000);
        Phone.pick(51);
        Phone.waitFor(13, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(15, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(3, 20000);
    }
}
