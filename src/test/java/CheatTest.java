import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {

    /** In a mission: *3265# gives 99 action points, *9849# 500 health, *1111# wins it, to the score and the mission list. */
    @Test
    public void cheatCodesGiveMovesAndHealthAndWinTheMission() throws Exception {
        Phone.toFirstTurn();
        Unit hero = Main.currentUnit;
        Phone.type("*3265#");
        assertEquals(99, hero.getActionPoints());
        Phone.type("*9849#");
        assertEquals(500, Main.currentUnit.maxHealth); // the 9s also select the next unit
        Phone.type("*1111#");
        Phone.waitFor(37, 3000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(21, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(20, 3000);
        int score = ((Integer) Phone.get("missionScore")).intValue();
        assertTrue(score > 0);
        Phone.key(Phone.FIRE); // Continue: the total is kept, and the next mission is chosen
        Phone.waitFor(19, 5000);
        assertEquals(score, ((Integer) Phone.get("totalScore")).intValue());
    }
}
