/*
 * Plays one save-and-resume sequence and records what it saw in static fields; every test runs
 * that sequence first, but it plays only once, and each test checks its own part. The first test
 * covers the whole flow through the record store. The second saves three units back to back, loads
 * them into fresh units and saves those again, expecting identical bytes. The third writes chosen
 * values into the game record, overwrites the live fields, reloads them and then puts the real
 * values back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * Saving a mission ("Quit mission", "Save the game and quit?") and resuming it from the main menu,
 * through the record store; the records that carry it read back what they write.
 */
public class SaveLoadTest {

    // The job is played once (the class shares one game); each test reads what it needs.
    private static boolean played;
    /**
     * Whether the main menu shows a row with command 53 (Resume game), checked before any save and
     * again after saving.
     */
    private static boolean resumeListedBefore, resumeListedAfter;
    private static int newGameAsks, resumedMission;
    private static byte[] savedLevel, resumedLevel;

    /**
     * Plays mission 3 a little, saves it (Menu, Quit mission, Yes), tries a new game (asked first,
     * No), then resumes it from the main menu, up to its title (34).
     */
    private static synchronized void saveAndResume() throws Exception {
        // JUnit does not fix the order of tests, so each test calls this, and the flag together
        // with synchronized lets only the first call play.
        if (played) {
            return;
        }
        played = true;
        Phone.toMainMenu();
        resumeListedBefore = listed(53);
        Phone.pick(32);
        Phone.waitFor(19, 3000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(34, 20000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(22, 3000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(1, 10000);
        // Moving the hero makes the saved level differ from a freshly loaded one, so the later
        // byte comparison can tell a resume from a new start.
        Phone.key(Phone.UP);
        Phone.key(Phone.LEFT);
        Thread.sleep(300);
        savedLevel = level();

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
        Phone.pick(51);
        Phone.waitFor(13, 3000);
        // FIRE answers Yes to saving and quitting; RIGHT_SOFT here would quit without saving.
        Phone.key(Phone.FIRE);
        Phone.waitFor(3, 20000);
        resumeListedAfter = listed(53);

        Phone.pick(32);
        Phone.waitFor(19, 3000);
        // With a save present, the first mission's row asks first (state 12), read after a pause;
        // RIGHT_SOFT answers No, and RIGHT_SOFT again leaves the list.
        Phone.key(Phone.FIRE);
        Thread.sleep(300);
        newGameAsks = Phone.state();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(19, 3000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(3, 3000);

        Phone.pick(53);
        Phone.waitFor(34, 20000);
        // A value of 2 means the resumed mission is the third one, the mission that was saved.
        resumedMission = ((Integer) Phone.get("canAttack")).intValue();
        resumedLevel = level();
    }

    /** The level as writeLevel writes it into the save. */
    private static byte[] level() {
        byte[] data = new byte[8000];
        // writeLevel returns the offset after its last byte, so copyOf trims the buffer to exactly
        // what was written; the level must fit in 8000 bytes.
        return Arrays.copyOf(data, Main.writeLevel(data, 0));
    }

    /** Whether the current list shows a row with this command. */
    private static boolean listed(int command) throws Exception {
        int[] rows = (int[]) Phone.get("keyStates");
        // Only the first getStackSize rows count, so entries left over past the current list are
        // ignored.
        for (int i = 0; i < Main.getStackSize(); i++) {
            if (rows[i] == command) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSavedMissionIsResumedFromTheMainMenuAsItWasLeft() throws Exception {
        saveAndResume();
        assertFalse("Resume game listed before any save", resumeListedBefore);
        assertTrue("Resume game listed after the save", resumeListedAfter);
        assertEquals("a new game over a saved one asks first", 12, newGameAsks);
        assertEquals(2, resumedMission);
        assertArrayEquals(savedLevel, resumedLevel);
    }

    @Test
    public void unitRecordsReadBackWhatTheyWroteLivingAndDead() throws Exception {
        saveAndResume();
        Unit[] units = { new Unit(Main.instance, (byte) 0, 0, true, 13),
                new Unit(Main.instance, (byte) 0, 0, false, 7),
                new Unit(Main.instance, (byte) 0, 0, false, 8) };
        units[0].setHealth(5);
        units[0].setMoves(17);
        units[0].rank = 2;
        units[0].restTimer = 3;
        units[1].setHealth(0); // a dead unit writes one byte more
        units[2].setHealth(9);
        units[2].routeStep = 4;
        byte[] written = new byte[1000];
        int end = 0;
        for (Unit unit : units) {
            // save returns the offset after its record, which chains the three records back to
            // back in one buffer.
            end = unit.save(written, end);
        }
        Unit[] read = new Unit[3];
        int pos = 0;
        for (int i = 0; i < 3; i++) {
            read[i] = new Unit(Main.instance, (byte) 0, 0, true, 0);
            pos = read[i].load(written, pos);
        }
        // Equal offsets show that each load read exactly as many bytes as its save wrote.
        assertEquals(end, pos);
        byte[] again = new byte[1000];
        int end2 = 0;
        for (Unit unit : read) {
            end2 = unit.save(again, end2);
            Main.removeEntity(unit);
        }
        assertArrayEquals(Arrays.copyOf(written, end), Arrays.copyOf(again, end2));
        assertEquals(13, read[0].unitType);
        assertEquals(2, read[0].rank);
        assertTrue(read[0].isPlayerOwned);
        assertTrue(read[1].isDead());
        assertFalse(read[1].isPlayerOwned);
        assertEquals(4, read[2].routeStep);
    }

    @Test
    public void theGameRecordKeepsSoundDifficultyScoreAndTheSavedMission() throws Exception {
        saveAndResume();
        int volume = Main.getSfxVolume();
        int score = (Integer) Phone.get("totalScore");
        int difficulty = (Integer) Phone.get("difficultySetting");
        boolean saved = Main.savedMissionExists;
        int mission = (Integer) Phone.get("savedMissionLevel");
        // 1 - volume turns 1 into 0 and 0 into 1, so the saved volume always differs from the
        // current one.
        Main.setSfxVolume(1 - volume);
        Phone.set("totalScore", 1234567);
        Phone.set("difficultySetting", 2);
        Main.savedMissionExists = true;
        Phone.set("savedMissionLevel", 5);
        Main.saveGameData();
        // The live fields go back to their real values before loading, so the asserted values can
        // only have come from the record.
        Main.setSfxVolume(volume);
        Phone.set("totalScore", score);
        Phone.set("difficultySetting", difficulty);
        Main.savedMissionExists = saved;
        Phone.set("savedMissionLevel", mission);
        Main.loadGameData();
        try {
            assertEquals(1 - volume, Main.getSfxVolume());
            assertEquals(1234567, Phone.get("totalScore"));
            assertEquals(2, Phone.get("difficultySetting"));
            assertTrue(Main.savedMissionExists);
            assertEquals(5, Phone.get("savedMissionLevel"));
        } finally {
            Main.setSfxVolume(volume);
            Phone.set("totalScore", score);
            Phone.set("difficultySetting", difficulty);
            Main.savedMissionExists = saved;
            Phone.set("savedMissionLevel", mission);
            // Saving again after the restore leaves the real settings in the record.
            Main.saveGameData();
        }
    }
}
