import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

public class EnemyTurnTest {

    /**
     * Mission 1: after End turn the Guard walks its route (updateTurn) and the next turn begins;
     * then the Soldier aims at the Rifleman in two enemies' turns, and each ends.
     */
    @Test
    public void theGuardWalksItsRouteAndTheSoldierShootsInTheEnemiesTurns() throws Exception {
        Phone.toFirstTurn();
        Unit guard = Phone.enemy(7);
        int x = guard.getTileX(), y = guard.getTileY();
        Phone.endTurn();
        Phone.waitFor(11, 2000);
        Phone.waitFor(30, 30000);
        assertTrue(guard.getTileX() != x || guard.getTileY() != y);
        assertTrue(guard.routeStep >= 0); // on its route
        Phone.waitFor(1, 5000);

        Unit rifleman = Main.actors[0]; // walks into the Soldier's sight, who takes aim and shoots
        int[] walk = { Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
                Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP };
        for (int key : walk) {
            Phone.key(key);
            Thread.sleep(350);
        }
        Field health = Unit.class.getDeclaredField("health");
        health.setAccessible(true);
        for (int turn = 0; turn < 2; turn++) { // no enemies' turn stops on the aim
            Phone.endTurn();
            Phone.waitFor(30, 30000);
            Phone.waitFor(1, 5000);
        }
        assertTrue(health.getInt(rifleman) < rifleman.maxHealth);
    }
}
