import static org.junit.Assert.*;

import org.junit.Test;

public class PrisonCampTest {

    /**
     * Mission 2: ending the first turn hands the turn back. Then the Rifleman walks onto the six
     * markers 1 above the prisoners; each frees the prisoner below it (its Main.enemyUnits slot is
     * emptied) with "A prisoner has escaped!", the sixth completes the main objective, and End turn
     * wins the mission.
     */
    @Test
    public void freeingTheSixPrisonersWinsTheMission() throws Exception {
        Phone.toFirstTurn(1);
        assertEquals(1, ((Integer) Phone.get("canAttack")).intValue());
        Phone.endTurn();
        Phone.waitFor(1, 30000);
        assertEquals(1, Main.currentUnit.unitType);
        Phone.key(Phone.UP);
        Thread.sleep(400);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Thread.sleep(400);
        for (int prisoner = 0; prisoner < 6; prisoner++) {
            assertNotNull(Main.enemyUnits[prisoner]);
            assertFalse(Main.instance.canAttack());
            Phone.key(Phone.RIGHT);
            Thread.sleep(400);
            assertNull(Main.enemyUnits[prisoner]);
            if (prisoner == 0) {
                assertEquals(Main.getString(14), Phone.get("textBuffer2").toString());
            }
        }
        assertTrue(Main.instance.canAttack());
        Phone.endTurn();
        Phone.waitFor(37, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(21, 5000);
    }
}
