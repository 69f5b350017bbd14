import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTurnTest {

    /** Plays the first turn of mission 1: walk, aim and shoot, the map cursor, the menu's unit orders, key '0', end turn. */
    @Test
    public void walksShootsSelectsOrdersAndEndsTheTurn() throws Exception {
        Phone.toFirstTurn();
        Unit hero = Main.currentUnit;
        assertSame(Main.actors[0], hero);
        int moves = hero.getActionPoints();
        long at = hero.position;

        Phone.key(Phone.UP); // facing up already: one step, 4 points
        Thread.sleep(600);
        assertTrue(hero.position != at);
        assertEquals(moves - 4, hero.getActionPoints());

        Phone.key('7'); // aim with the rifle, fire, cancel
        assertNotNull(hero.pendingAction);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Thread.sleep(1500);
        assertEquals(moves - 4 - 14, hero.getActionPoints());
        Phone.key(Phone.RIGHT_SOFT);
        assertNull(hero.pendingAction);

        Phone.key(Phone.LEFT_SOFT); // Menu, Move: a cursor over the map; FIRE on a hero selects him
        Phone.waitFor(2, 2000);
        Phone.pick(37);
        Phone.waitFor(1, 2000);
        assertEquals(2, hero.pendingAction.mode);
        Projectile cursor = hero.pendingAction;
        Unit other = null;
        for (int i = 0; i < 8 && (other == null || other == hero); i++) { // down to the hero at (2,14)
            Phone.key(cursor.getTileY() < 14 ? Phone.DOWN : Phone.UP);
            other = Main.findUnitAt(cursor.getTileX(), cursor.getTileY());
        }
        assertNotNull(other);
        Phone.key(Phone.FIRE);
        assertSame(other, Main.currentUnit);

        Phone.key('9'); // next unit, until the Commander
        for (int i = 0; i < 4 && Main.currentUnit.unitType != 0; i++) {
            Phone.key('9');
        }
        Unit commander = Main.currentUnit;
        assertEquals(0, commander.unitType);
        Phone.key(Phone.LEFT_SOFT); // Attack (orderAttack) aims at the target or his own tile
        Phone.pick(38);
        Phone.waitFor(1, 2000);
        assertEquals(1, commander.orderType);
        assertEquals(commander.getTileX(), commander.pendingAction.getTileX());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.LEFT_SOFT); // Persuade (orderPersuadeOrHeal): a mode 4 marker
        Phone.pick(40);
        Phone.waitFor(1, 2000);
        assertEquals(4, commander.pendingAction.mode);
        Phone.key(Phone.RIGHT_SOFT);
        assertNull(commander.pendingAction);

        Phone.key('0'); // key '0': its mode shows Back alone (no Menu), and Back leaves it
        int[] slots = (int[]) Phone.get("slots");
        assertEquals(-128, slots[0]);
        assertEquals(6, slots[1]);
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(Main.autoSave);

        int turn = ((Integer) Phone.get("turnCount")).intValue();
        Phone.endTurn();
        Phone.waitFor(30, 30000);
        assertEquals(turn + 1, ((Integer) Phone.get("turnCount")).intValue());
    }
}
