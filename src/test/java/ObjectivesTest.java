import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectivesTest {

    /**
     * Mission 1: the Officer's death completes the main objective row; the Commander's death then
     * loses the mission (a loss outranks a win), at the end of the turn.
     */
    @Test
    public void theOfficersDeathCompletesTheObjectiveAndTheCommandersLosesTheMission() throws Exception {
        Phone.toFirstTurn();
        Unit officer = Phone.enemy(9);
        assertFalse(Main.instance.canAttack()); // not won yet
        officer.takeDamage(Main.currentUnit.position, 1000);
        assertTrue(officer.isDead());
        assertTrue(Main.instance.canAttack());
        Unit commander = Main.actors[3];
        assertEquals(0, commander.unitType);
        commander.takeDamage(officer.position, 1000);
        assertTrue(commander.isDead());
        Phone.endTurn();
        Phone.waitFor(37, 30000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(23, 5000);
    }
}
