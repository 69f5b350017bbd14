/*
 * Starts the third mission from the main menu's mission list, checks what the level loaded (its
 * canAttack value, map width, actor count, enemies and the hero's map cell), walks the hero one
 * step, then restarts the mission from the in-mission menu and checks that the level is loaded
 * again from scratch.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    /** New game, mission 3: its map and units come from /levels; Restart (loadRestartResources) loads it afresh. */
    @Test
    public void newMissionLoadsItsLevelAndRestartLoadsItAgain() throws Exception {
        Phone.toMainMenu();
        Phone.pick(32);
        Phone.waitFor(19, 3000);
        // Two DOWNs move the mission list from row 0 to row 2, the third mission.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(34, 10000);
        assertEquals(2, ((Integer) Phone.get("canAttack")).intValue());
        assertEquals(16, ((Number) Phone.get("mapWidth")).intValue());
        assertEquals(4, ((Integer) Phone.get("actorCount")).intValue());
        int enemies = ((Integer) Phone.get("itemCount")).intValue();
        assertTrue(enemies > 0);
        Unit hero = Main.actors[0];
        long start = hero.position;
        assertSame(hero, Main.findUnitAt(hero.getTileX(), hero.getTileY()));

        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor(1, 5000);
        Phone.key(Phone.UP);
        Thread.sleep(600);
        assertTrue(Main.actors[0].position != start);
        Phone.key(Phone.LEFT_SOFT);
        Phone.pick(50);
        Phone.waitFor(36, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(34, 10000);
        assertEquals(2, ((Integer) Phone.get("canAttack")).intValue());
        // The hero walked a step before Restart, so finding him back at his recorded start shows
        // the level was read again rather than kept.
        assertEquals(start, Main.actors[0].position);
        assertEquals(enemies, ((Integer) Phone.get("itemCount")).intValue());
    }
}
