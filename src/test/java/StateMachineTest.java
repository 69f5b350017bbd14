import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class StateMachineTest {

    private static boolean check(int condition) throws Exception {
        Method method = Main.class.getDeclaredMethod("checkCondition", int.class);
        method.setAccessible(true);
        return ((Boolean) method.invoke(null, Integer.valueOf(condition))).booleanValue();
    }

    private static boolean pendingChange() throws Exception {
        Method method = Main.class.getDeclaredMethod("hasPendingChange");
        method.setAccessible(true);
        return ((Boolean) method.invoke(null)).booleanValue();
    }

    /** -n is the negation of n; 0 (no condition) passes. */
    @Test
    public void aNegativeConditionIsTheInverse() throws Exception {
        assertTrue(check(2));
        assertFalse(check(-2));
        assertFalse(check(4));
        assertTrue(check(-4));
        assertTrue(check(0));
    }

    /** Targets 0, -2, -3 and -4, and a sequence that branches on its condition and chains. */
    @Test
    public void targetsAndSequences() throws Exception {
        Phone.toMainMenu();
        assertFalse(pendingChange()); // the rows shown are the rows whose conditions pass
        int[] back = (int[]) Phone.get("returnState");
        assertFalse(Main.handleCommand(2)); // no row: unhandled
        Phone.pick(34); // -2 runs the selected row
        Phone.waitFor(4, 2000);
        assertEquals(3, back[4]);
        assertTrue(Main.handleCommand(64)); // -3: handled, no move
        assertEquals(4, Phone.state());
        Phone.key(Phone.RIGHT_SOFT); // -4: back, and 3 still returns where it did
        Phone.waitFor(3, 2000);
        assertEquals(8, back[3]);

        Phone.pick(32);
        Phone.waitFor(19, 2000);
        Phone.set("savedMissionExists", Boolean.TRUE); // a saved game: Select asks first
        Phone.key(Phone.FIRE);
        Phone.waitFor(12, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(19, 2000);
        Phone.set("savedMissionExists", Boolean.FALSE); // none: the chained sequences load the mission
        Phone.key(Phone.FIRE);
        Phone.waitFor(34, 10000);
    }
}
