import java.lang.reflect.Field;

/**
 * Starts the MIDlet Main in MicroEmulator, headless and in this JVM (each test class runs in a
 * JVM of its own), and plays it as a player does: keys go through GameScreen, as the phone sends
 * them, and the test reads Main's state.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    /** Starts the game once, and waits for the state machine to reach state. */
    public static synchronized void start(int state) throws Exception {
        if (!started) {
            started = true;
            Thread emulator = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {
                            "--rms", "memory", "--appclassloader", "system", "Main" });
                }
            };
            emulator.setDaemon(true);
            emulator.start();
        }
        waitFor(state, 20000);
    }

    /** Starts the game and plays it to the main menu (state 3), in English. */
    public static void toMainMenu() throws Exception {
        start(18);
        key(FIRE);
        waitFor(8, 20000);
        key(LEFT_SOFT);
        waitFor(3, 5000);
    }

    /** Plays from the start to the player's first turn (state 1) of the first mission. */
    public static void toFirstTurn() throws Exception {
        toFirstTurn(0);
    }

    /** The same for the mission in the given row of the mission list (19). */
    public static void toFirstTurn(int mission) throws Exception {
        toMainMenu();
        startMission(mission);
    }

    /** From the main menu, plays to the player's first turn of the mission in the given row. */
    public static void startMission(int mission) throws Exception {
        pick(32);
        waitFor(19, 3000);
        for (int i = 0; i < mission; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(34, 10000);
        key(FIRE);
        waitFor(22, 3000);
        key(FIRE);
        waitFor(1, 5000);
    }

    /** Ends the player's turn: Menu, End turn, and Yes to "End your turn?" (35). */
    public static void endTurn() throws Exception {
        key(LEFT_SOFT);
        pick(45);
        waitFor(35, 2000);
        key(LEFT_SOFT);
    }

    /** The level's enemy of the given unit type (the last one, if several). */
    public static Unit enemy(int type) {
        Unit found = null;
        for (int i = 0; i < Main.itemCount; i++) {
            if (Main.items2[i].unitType == type) {
                found = Main.items2[i];
            }
        }
        return found;
    }

    public static int state() throws Exception {
        return ((Integer) get("counter")).intValue();
    }

    public static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", not " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key on the game's screen. */
    public static void key(int code) throws Exception {
        Main.currentScreen.keyPressed(code);
        Thread.sleep(80);
        Main.currentScreen.keyReleased(code);
        Thread.sleep(250);
    }

    /** Presses the keys of a code typed on the keypad, such as "*1111#". */
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /** Moves down the current list to the row whose command is command, and selects it. */
    public static void pick(int command) throws Exception {
        for (int i = 0; i < 20; i++) {
            int row = ((int[]) get("stateSelection"))[state()];
            if (((int[]) get("keyStates"))[row] == command) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no row " + command + " in state " + state());
    }

    /** Reads a field of Main (of the running MIDlet for an instance field), whatever its access. */
    public static Object get(String name) throws Exception {
        return field(name).get(Main.instance);
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(Main.instance, value);
    }

    private static Field field(String name) throws Exception {
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
