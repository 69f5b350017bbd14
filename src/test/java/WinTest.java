import static org.junit.Assert.*;

import org.junit.Test;

public class WinTest {

    /**
     * Mission 1: once the Officer is dead (the main objective), ending the turn wins the mission:
     * banner 37, then "Mission accomplished" (21) and the score (20). No cheat code.
     */
    @Test
    public void endingTheTurnWithTheObjectiveDoneWinsTheMission() throws Exception {
        Phone.toFirstTurn();
        Phone.enemy(9).takeDamage(Main.currentUnit.position, 1000);
        Phone.endTurn();
        Phone.waitFor(37, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(21, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(20, 5000);
    }
}
