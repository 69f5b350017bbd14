import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The lists that the turns walk: the map's entity slots, the borrowed units, the active list. */
public class ActorsTest {

    @BeforeClass
    public static void toFirstTurn() throws Exception {
        Phone.toFirstTurn(1); // the Prison Camp: its turn goes on with every enemy dead
    }

    /** With 127 entities registered, one more takes the last of the 128 slots. */
    @Test(timeout = 20000)
    public void theLastEntitySlotIsUsed() throws Exception {
        Entity[] added = new Entity[128];
        int count = 0;
        synchronized (Main.lock) {
            while (((Integer) Phone.get("entityCount")).intValue() < 128) {
                added[count++] = Entity.create(Main.instance, (byte) 0, 0, Main.actors[0].position);
            }
            for (int i = 0; i < count; i++) {
                added[i].remove();
            }
        }
    }

    /** A second persuaded enemy takes the first one's place, and the first is no longer borrowed. */
    @Test
    public void aDisplacedBorrowedUnitGoesBack() throws Exception {
        Unit first = Main.items2[0], second = Main.items2[1];
        synchronized (Main.lock) {
            Main.addActor(first);
            Main.addActor(second);
        }
        assertSame(second, Main.actors[Main.actorCount - 1]);
        assertEquals(-1, first.rank);
        assertFalse(first.isOwned());
    }

    /** With every enemy dead, the enemies' turn ends and the player's turn comes back. */
    @Test
    public void theEnemiesTurnEndsWhenAllEnemiesAreDead() throws Exception {
        for (int i = 0; i < Main.itemCount; i++) {
            Main.items2[i].takeDamage(Main.actors[0].position, 1000);
        }
        Phone.endTurn();
        Phone.waitFor(1, 30000);
    }
}
