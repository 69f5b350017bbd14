import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

    /** A turn toward a target goes the shorter way round, and the sign gives the way. */
    @Test
    public void angleDeltaTakesTheShorterWayRound() {
        assertEquals(-170, Main.angleDelta(190, 0));
        assertEquals(170, Main.angleDelta(0, 190));
    }

    /** Damage: armour soaks a hit first and passes on only the overflow; health at or below 0 is death, and the dead leave their cell. */
    @Test
    public void armourSoaksDamageAndDeathClearsTheCell() throws Exception {
        Phone.toMainMenu();
        Phone.pick(32);
        Phone.waitFor(19, 3000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(34, 10000);
        Unit officer = Phone.enemy(9);
        int armour = officer.armourPoints;
        assertTrue(armour > 1);
        long from = Main.actors[0].position;
        officer.takeDamage(from, armour - 1);
        assertEquals(1, officer.armourPoints);
        assertFalse(officer.isDead());
        officer.takeDamage(from, officer.maxHealth); // 1 soaked, maxHealth - 1 left over
        assertFalse(officer.isDead());
        officer.takeDamage(from, 5);
        assertTrue(officer.isDead());
        assertNull(Main.findUnitAt(officer.getTileX(), officer.getTileY()));
    }
}
