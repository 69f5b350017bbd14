import static org.junit.Assert.*;

import org.junit.Test;

public class PrisonCampTest {

    /**
     * Mission 2: the Rifleman walks onto the six markers 1 above the prisoners, three a turn; each
     * frees the prisoner below it (its Main.prisoners slot is emptied) with "A prisoner has
     * escaped!", and ending the first turn hands the turn back. The sixth completes the main
     * objective; then the meeting point (marker 2) completes row 1 with the objective popup, and
     * End turn wins the mission.
     */
    @Test
    public void freeingTheSixPrisonersThenReachingTheMeetingPointWinsTheMission() throws Exception {
        Phone.toFirstTurn(1);
        assertEquals(1, ((Integer) Phone.get("canAttack")).intValue());
        assertEquals(1, Main.currentUnit.unitType);
        Phone.key(Phone.UP);
        Thread.sleep(400);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Thread.sleep(400);
        for (int prisoner = 0; prisoner < 6; prisoner++) {
            if (prisoner == 3) {
                Phone.endTurn();
                Phone.waitFor(1, 30000);
            }
            assertNotNull(Main.prisoners[prisoner]);
            assertFalse(Main.instance.canAttack());
            Phone.key(Phone.RIGHT);
            Thread.sleep(400);
            assertNull(Main.prisoners[prisoner]);
            if (prisoner == 0) {
                assertEquals(Main.getString(14), Phone.get("noticeText").toString());
            }
        }
        assertTrue(Main.instance.canAttack());
        byte[][] objectives = (byte[][]) Phone.get("objectiveRows");
        assertEquals(0, objectives[1][1]);
        for (int step = 0; step < 6; step++) {
            Phone.key(step < 4 ? Phone.RIGHT : Phone.DOWN);
            Thread.sleep(400);
        }
        Phone.waitFor(31, 5000);
        assertEquals(1, objectives[1][1]);
        Phone.key(Phone.FIRE);
        Phone.waitFor(1, 5000);
        Phone.endTurn();
        Phone.waitFor(37, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(21, 5000);
    }
}
