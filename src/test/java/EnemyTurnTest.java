import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTurnTest {

    /** Mission 1: after End turn the Guard walks its route (updateTurn) and the next turn begins. */
    @Test
    public void theGuardWalksItsRouteInTheEnemiesTurn() throws Exception {
        Phone.toFirstTurn();
        Unit guard = Phone.enemy(7);
        int x = guard.getTileX(), y = guard.getTileY();
        Phone.key(Phone.LEFT_SOFT);
        Phone.pick(45);
        Phone.waitFor(35, 2000);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(11, 2000);
        Phone.waitFor(30, 30000);
        assertTrue(guard.getTileX() != x || guard.getTileY() != y);
        assertTrue(guard.pathIndex >= 0); // on its route
        Phone.waitFor(1, 5000);
    }
}
