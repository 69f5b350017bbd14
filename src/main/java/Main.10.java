/*
 * Runs the board rules for a turn-based sneaking game and steps the enemies one at a time. Each
 * map cell is a byte whose top bit says a marker sits on it. The marker's value lives in parallel
 * arrays keyed by tile. Guard routes are byte strings of moves, where 99 is a stop and 100+k is a
 * door that key k opens. Per-route key masks and per-unit key bits let nextStep choose between the
 * next stop and a door the unit can open. updateTurn is polled while phase is 3 and moves the
 * alerted unit or units[turnIndex]. Level-specific handlers react to cell codes and markers by
 * levelIndex. All state is static and shared.
 */
import javax.microedition.midlet.MIDlet;

// Board markers, guard routes and keys, and the enemy turn loop.
public class Main extends MIDlet implements Runnable {
    public static GameScreen screen;
    public static Main instance;
    public static final Object lock = new Object();
    public static int counter;
    private static final int[] settings = new int[19];
    private static boolean firstRun = true;
    private static final String[] strings = new String[333];
    private static int selectedIndex = -1;
    private static boolean paused;
    private static boolean redraw;
    public static int gameState;
    public static int[] cursor = new int[2];
    private static int menuIndex;
    private static int menuOffset;
    private static byte[][] resources = new byte[6][];
    private static long lastTime;
    private static long startTime;
    private static int[] values;
    private int width;
    private static int scrollY;
    public static int frameIndex;
    private int height;
    private static long elapsed;
    private static int[] levelScores = new int[6];
    private static int[] keyCodes = new int[16];
    public static int mapWidth;
    private static boolean[] unlocked;
    private static int menuCount;
    private static int menuTop;
    public static int levelIndex;
    private static int levelCount;
    public static boolean soundOn;
    public static Unit[] heroes = new Unit[5];
    public static int heroCount;
    public static Unit[] units = new Unit[30];
    public static int unitCount;
    public static Unit doorUnit;
    private static int viewX;
    private static int viewY;
    private static int pendingAction;
    private static int selectedAction;
    public static boolean switchOn;
    /**
     * One byte per tile, indexed x + y * mapWidth; bit 0x80 flags a marker and the low seven bits
     * are left to the cell itself.
     */
    private static byte[] cells = new byte[2193];
    /**
     * Marker value, x and y for entry n sit at index n of these three arrays; only the first
     * markerCount entries are read.
     */
    private static byte[] markerValues;
    private static byte[] markerXs;
    private static byte[] markerYs;
    private static int markerCount;
    public static boolean toggled;
    public static int[] heroSlots;
    /**
     * Indexed by route number 0–9; a null slot means the route is absent.
     */
    private static byte[][] routes;
    private static int[] routeLengths;
    /**
     * Packed start position per route, where 0 means not yet recorded.
     */
    private static long[] routeStarts;
    /**
     * Per-route mask of the key bits its doors need, built by readRoutes.
     */
    private static byte[] routeKeys;
    /**
     * Packed position per key slot 0–4, or -1 when that key is not placed.
     */
    private static long[] keyPositions;
    public static int turnIndex;
    public static long lastStepTime;
    public static boolean waitStep;
    private static Unit spottedHero;
    /**
     * Unit that updateTurn moves ahead of units[turnIndex] until its step ends.
     */
    private static Unit alertedUnit;
    public static boolean eventDone;
    public static boolean eventPending;
    /**
     * Number of dots after the wait text, cycling 0 to 3.
     */
    private static int dotCount;
    private static Unit chaser;
    public static int itemsCollected;
    public static Unit leader;
    public static Unit follower;
    public static boolean waitingForInput;
    private static boolean busy;
    public static boolean finished;
    public static Clock clock = new Clock(currentTime());
    public static int phase;
    private static int[] order;
    public static int boardWidth;
    public static int boardHeight;

    /**
     * Only the mark bit is tested first, so unmarked tiles never search the marker arrays; returns
     * whether a marker was triggered.
     */
    public static final boolean checkMarker(Unit unit) {
        if (isMarked(unit.getTileX(), unit.getTileY())) {
            triggerMarker(unit, getMarker(packPosition(unit.getTileX(), unit.getTileY())));
            return true;
        }
        return false;
    }

    public static final boolean isMarked(int x, int y) {
        if ((cells[x + y * mapWidth] & 0x80) == 128) {
            return true;
        }
        return false;
    }

    private static final void mark(int x, int y) {
        setCell(x, y, (byte) (getCell(x, y) | 0x80));
    }

    /**
     * Dividing by 65536 turns each packed coordinate into a tile index. The first matching entry
     * wins, and 0 comes back both for an empty tile and for a removed marker.
     */
    public static final byte getMarker(long position) {
        int x = getX(position) / 65536;
        int y = getY(position) / 65536;
        for (int n = 0; n < markerCount; n++) {
            if (markerXs[n] == x && markerYs[n] == y) {
                return markerValues[n];
            }
        }
        return 0;
    }

    /**
     * Returns the packed tile of the first entry holding value, or -1 if none does.
     */
    public static final long findMarker(int value) {
        for (int n = 0; n < markerCount; n++) {
            if (markerValues[n] == value) {
                return packPosition(markerXs[n], markerYs[n]);
            }
        }
        return -1L;
    }

    /**
     * Afterwards getMarker answers 0 and findMarker -1 for every query, because markerCount is 0.
     */
    public static final void clearMarkers() {
        markerValues = null;
        markerXs = null;
        markerYs = null;
        markerCount = 0;
    }

    private static final byte clearMarkBit(byte value) {
        return (byte) (value & ~0x80);
    }

    /**
     * Clears the cell's mark bit and zeroes the first matching entry's value. The entry stays in
     * the arrays, so markerCount does not shrink.
     */
    public static final void removeMarker(int x, int y) {
        setCell(x, y, clearMarkBit(getCell(x, y)));
        for (int n = 0; n < markerCount; n++) {
            if (markerXs[n] == x && markerYs[n] == y) {
                markerValues[n] = 0;
                return;
            }
        }
    }

    // Reads the guard routes starting at offset; values of 100 and above on a route are key doors.
    private static final int readRoutes(byte[] data, int offset) {
        byte[][] routeData = new byte[10][];
        int[] lengths = new int[10];
        byte[] keys = new byte[10];
        // Layout: one count byte, then per route a route-number byte, a 4-byte length read by
        // readInt, and that many step bytes. Route numbers must be below 10.
        byte count = data[offset++];
        for (int n = 0; n < count; n++) {
            byte route = data[offset++];
            int length = readInt(data, offset);
            offset += 4;
            byte[] steps = new byte[length];
            lengths[route] = length;
            for (int s = 0; s < length; s++) {
                steps[s] = data[offset++];
                if (steps[s] >= 100) {
                    // Example: a step of 102 ORs keyBit(2) = 4 into that route's mask.
                    keys[route] |= keyBit(steps[s] - 100);
                }
            }
            routeData[route] = steps;
        }
        setRoutes(routeData, lengths, keys);
        // A unit in state 2 sits beside a route cell in the direction it faces. That cell's code
        // minus 78 is the route number, so setRouteStart must already hold that route's start.
        // Returns the offset just past the route data.
        for (int n = 0; n < unitCount; n++) {
            if (units[n].state == 2) {
                int x = units[n].getTileX() + dirX((int) units[n].direction);
                int y = units[n].getTileY() + dirY((int) units[n].direction);
                placeOnRoute(getCell(x, y) - 78, units[n], x, y);
            }
        }
        return offset;
    }

    public static boolean hasPendingAction() {
        // -1 means no action is pending.
        if (pendingAction != -1) {
            return true;
        }
        return false;
    }

    /**
     * Clears Unit.frozen and sets a 48 by 48 board. Levels 3 and 5 widen it to 95 and level 4
     * makes it 95 tall, before layoutBoard uses the sizes.
     */
    public static final void resetBoardSize() {
        Unit.frozen = false;
        boardWidth = 48;
        boardHeight = 48;
        if (levelIndex == 5 || levelIndex == 3) {
            boardWidth = 95;
        }
        if (levelIndex == 4) {
            boardHeight = 95;
        }
        layoutBoard();
    }

    public static final void setMarker(long position, byte value) {
        int x = getX(position) / 65536;
        int y = getY(position) / 65536;
        for (int n = 0; n < markerCount; n++) {
            if (markerXs[n] == x && markerYs[n] == y) {
                markerValues[n] = value;
                return;
            }
        }
    }

    public static final Unit findUnitAt(int x, int y) {
        // Walks the linked entities on the tile through next() and returns the first living Unit,
        // or null.
        Entity entity = getEntitiesAt(x, y);
        while (entity != null) {
            if (entity instanceof Unit && !((Unit) entity).isDead()) {
                return (Unit) entity;
            }
            entity = entity.next();
        }
        return null;
    }

    /**
     * Creates one hero per non-negative slot, packing them from index 0, then selects the last one
     * created. With every slot negative, selectHero gets -1.
     */
    public static final void createHeroes() {
        heroCount = 0;
        for (int n = 0; n < 4; n++) {
            if (heroSlots[n] >= 0) {
                Unit hero = new Unit(instance, (byte) 0, heroCount, true, heroSlots[n]);
                heroes[heroCount] = hero;
                heroCount++;
            }
        }
        selectHero(heroCount - 1);
    }

    public static void updateHeroes() {
        for (int n = 0; n < heroCount; n++) {
            heroes[n].update();
        }
    }

    public static final String getHeaderText() {
        return null;
    }

    public static final void shiftHeroSlots() {
        // Shifts each slot up one place, dropping slot 3 and putting 0 in slot 0; {1,2,3,0}
        // becomes {0,1,2,3}.
        for (int n = 3; n > 0; n--) {
            heroSlots[n] = heroSlots[n - 1];
        }
        heroSlots[0] = 0;
    }

    public static void initHeroSlots() {
        // Allocates the slots only once, then resets them to {1,2,3,0}.
        if (heroSlots == null) {
            heroSlots = new int[4];
        }
        for (int n = 0; n < 3; n++) {
            heroSlots[n] = n + 1;
        }
        heroSlots[3] = 0;
    }

    public static final String getFooterText() {
        return null;
    }

    public final void startTurn() {
        try {
            // Zeroing lastStepTime means the first step is not held back by the 800 ms gate. Any
            // Throwable is swallowed, which can leave the reset half done.
            turnIndex = 0;
            lastStepTime = 0L;
            resetTurn();
            dotCount = 0;
            showWaitMessage();
            refresh();
        } catch (Throwable ignored) {
        }
    }

    public static void showWaitMessage() {
        if (!isMessageHidden()) {
            // Builds text string 4 followed by dotCount dots, but only while messages are shown.
            StringBuffer buffer = new StringBuffer(getString(4));
            for (int n = 0; n < dotCount; n++) {
                buffer.append(".");
            }
            showStatus(buffer);
        }
    }

    public static void resetKeys() {
        // Must run before setKeyPosition or keysAt, which index this array.
        keyPositions = new long[5];
        for (int n = 0; n < 5; n++) {
            keyPositions[n] = -1L;
        }
        eventDone = false;
        alertedUnit = null;
    }

    /**
     * Dropping routeStarts lets the next setRouteStart allocate fresh slots and record new starts.
     */
    public static void clearRoutes() {
        routes = (byte[][]) null;
        routeStarts = null;
        routeLengths = null;
        chaser = null;
        lastStepTime = 0L;
        turnIndex = 0;
        spottedHero = null;
        keyPositions = null;
        routeKeys = null;
        alertedUnit = null;
        eventDone = false;
        eventPending = false;
        waitStep = false;
    }

    // Moves the enemy units one at a time; an alerted unit goes before the regular order.
    public final void updateTurn() {
        // Does nothing outside phase 3.
        if (phase != 3) {
            return;
        }
        updateEffects();
        // No unit moves until every entity is idle.
        if (!Entity.isIdle()) {
            return;
        }
        if (!isMessageHidden()) {
            dotCount++;
            if (dotCount > 3) {
                dotCount = 0;
            }
            showWaitMessage();
        }
        // When waitStep is set, at least 800 ms must pass since the last step.
        if (waitStep && clock.time - lastStepTime < 800L) {
            return;
        }
        waitStep = false;
        lastStepTime = clock.time;
        Unit unit = null;
        // turnIndex does not advance while an alerted unit acts, so the regular order resumes
        // where it stopped.
        if (alertedUnit != null) {
            unit = alertedUnit;
        } else if (turnIndex < unitCount) {
            unit = units[turnIndex];
        }
        if (unit != null) {
            // Each call reports one more hero that sees this unit, searching past the last one
            // reported, and posts event 67. Once none is left the spotted hero is cleared and the
            // unit proceeds. Nothing happens while waitingForInput is set.
            if (spottedHero != null) {
                if (waitingForInput) {
                    return;
                }
                Unit hero;
                if ((hero = findSpottedHero(unit, spottedHero)) != null) {
                    setSpottedHero(hero, false);
                    postEvent(67);
                    return;
                }
                spottedHero = null;
            }
            // Dead units, halted units and kind 14 are skipped. A unit whose step returns true
            // keeps its turn for the next call.
            if (!unit.isDead() && !unit.isHalted() && unit.kind != 14) {
                if (!unit.step(false)) {
                    unit.finishTurn();
                    if (unit == alertedUnit) {
                        alertedUnit = null;
                        return;
                    }
                    turnIndex++;
                    return;
                }
                return;
            }
            if (unit == alertedUnit) {
                alertedUnit = null;
                return;
            }
            turnIndex++;
            return;
        }
        // Reached once turnIndex passes unitCount with no alerted unit. The view is recentred, the
        // hero resumes unless halted, and event 63 is posted under lock.
        centerView();
        if (!getHero().isHalted()) {
            getHero().restart();
        }
        synchronized (lock) {
            postEvent(63);
        }
    }

    /**
     * The first unit of kind below 12 that is active, not halted and can see target becomes the
     * chaser. It is stopped with ticks reset and message 15 is shown. Returns whether one was
     * found.
     */
    public static final boolean findChaser(Unit target) {
        for (int n = 0; n < unitCount; n++) {
            if (units[n].kind < 12 && !units[n].isHalted() && units[n].isActive() && units[n].canSee(target)) {
                chaser = units[n];
                chaser.moving = false;
                chaser.stop();
                chaser.ticks = 0;
                showMessage(getString(15));
                return true;
            }
        }
        return false;
    }

    public static final Unit findSpottedHero(Unit unit, Unit after) {
        // Starting after after.index lets repeated calls list each seeing hero once. Frozen units
        // and kinds 12 and 13 are never spotted.
        if (!Unit.frozen && unit.kind != 12 && unit.kind != 13) {
            for (int n = after != null ? ((Entity) after).index + 1 : 0; n < heroCount; n++) {
                if (heroes[n].canSee(unit)) {
                    return heroes[n];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * With silent set, only the hero is recorded, without stopping it or showing message 16.
     */
    public static final void setSpottedHero(Unit hero, boolean silent) {
        if (!silent) {
            hero.moving = false;
            setAlerted(hero, false);
            hero.stop();
            showMessage(getString(16));
        }
        Main.spottedHero = hero;
    }

    /**
     * Returns true while the 800 ms gate holds or while the chaser's step(true) reports it is
     * still moving. When the step ends, it alerts the spotted hero, clears the chase and ends the
     * enemy turn, then returns false.
     */
    public static final boolean updateChaser() {
        if (clock.time - lastStepTime < 800L) {
            return true;
        }
        Unit current = chaser;
        if (!current.step(true)) {
            current.setAction(0);
            current.finishTurn();
            centerView();
            setAlerted(spottedHero, true);
            spottedHero = null;
            chaser = null;
            endEnemyTurn();
            return false;
        }
        return true;
    }

    /**
     * Stores the three arrays as given.
     */
    public static final void setRoutes(byte[][] routeData, int[] lengths, byte[] keys) {
        Main.routes = routeData;
        Main.routeLengths = lengths;
        Main.routeKeys = keys;
    }

    /**
     * Stops (99) and doors (100 and above) both read as 0, so a nonzero result is always a move.
     */
    public static final byte getRouteStep(int route, int step) {
        if (routes[route][step] >= 99) {
            return 0;
        }
        return routes[route][step];
    }

    /**
     * The door search runs only when the unit holds a key for some door on its route. It falls
     * back to the next stop when no matching door is found before it.
     */
    public static final int nextStep(Unit unit) {
        int step;
        if ((unit.keys & routeKeys[unit.route]) > 0 && (step = findKeyStep(unit)) != -1) {
            return step;
        }
        return findNextStep(unit);
    }

    // Looks along the route for a door that one of the unit's keys opens.
    private static final int findKeyStep(Unit unit) {
        // A routeStep of 0, or one past the end, starts from the last index. The scan skips moves
        // and ends at the route's end or at the first stop, so only doors before the next stop
        // count. Example: route [1,1,102,99], keys 4, routeStep 1: index 2 matches key 2,
        // targetKey becomes 2, and 3 is returned. A door found at index 0 returns 0 itself; other
        // doors return the following index, wrapping to 0.
        int step;
        if ((step = unit.routeStep) == 0) {
            step = routeLengths[unit.route] - 1;
        }
        if (step >= routeLengths[unit.route]) {
            step = routeLengths[unit.route] - 1;
        }
        int stops = 0;
        boolean searching = true;
        while (searching) {
            for (; step < routeLengths[unit.route] && routes[unit.route][step] < 99; step++) {}
            if (step >= routeLengths[unit.route] || routes[unit.route][step] == 99 && stops >= 0) {
                break;
            }
            for (int k = 0; k < 5; k++) {
                byte bit = keyBit(k);
                if ((unit.keys & bit) == bit && routes[unit.route][step] == 100 + k) {
                    searching = false;
                    unit.targetKey = (byte) k;
                    break;
                }
            }
            if (routes[unit.route][step] == 99) {
                stops++;
            }
            if (searching) {
                step++;
            }
            if (step >= routeLengths[unit.route]) {
                step = 0;
            }
        }
        if (searching) {
            return -1;
        }
        if (step != 0) {
            step++;
        }
        if (step >= routeLengths[unit.route]) {
            step = 0;
        }
        return stepIndex(step);
    }

    // Finds the step after the next stop (99) or the targeted key door, wrapping around the route.
    private static final int findNextStep(Unit unit) {
        // From routeStep 0 the scan begins at the last index; otherwise it begins at routeStep.
        // Running off the end restarts at 0. Example: route [2,2,99,8,99] from routeStep 1 stops
        // at index 2 and returns 3; from 0 it checks index 4 and returns 5 wrapped to 0. targetKey
        // is always cleared on return.
        int step;
        int restart = 0;
        boolean scanning;
        if ((step = unit.routeStep) == 0) {
            restart = routeLengths[unit.route] - 1;
            scanning = false;
        } else {
            scanning = true;
        }
        while (true) {
            if (scanning) {
                if (step < routeLengths[unit.route] && routes[unit.route][step] != 99 && (unit.targetKey == -1 || routes[unit.route][step] != 100 + unit.targetKey)) {
                    step++;
                    if (step >= routeLengths[unit.route]) {
                        restart = 0;
                        scanning = false;
                        continue;
                    }
                    scanning = true;
                    continue;
                }
                step++;
                if (step >= routeLengths[unit.route]) {
                    step = 0;
                }
                unit.targetKey = -1;
                return stepIndex(step);
            }
            step = restart;
            scanning = true;
        }
    }

    private static final int stepIndex(int step) {
        return step;
    }

    public static final void setRouteStart(int route, long position) {
        // The first call allocates ten unset slots. A route keeps the first start recorded for it
        // until clearRoutes.
        if (routeStarts == null) {
            routeStarts = new long[10];
            for (int n = 0; n < 10; n++) {
                routeStarts[n] = 0L;
            }
        }
        if (routeStarts[route] == 0L) {
            routeStarts[route] = position;
        }
    }

    public static final void onCell(Unit unit, byte cell) {
        // A unit counts as free when it is not in routeMode 1. If it is on a route, it counts as
        // free only when its current step is a stop or door rather than a move.
        if (!unit.isHalted()) {
            boolean free = unit.routeMode != 1;
            if (unit.route != -1) {
                free = getRouteStep(unit.route, unit.routeStep) == 0;
            }
            byte current = getCell(unit.getTileX(), unit.getTileY());
            switch (cell) {
                case 16:
                case 17:
                case 18:
                    if (free) {
                        // Cells 16, 17 and 18 give routeMode 2, 3 and 4. The route number comes
                        // from the code of the cell under the unit minus 78, not from cell.
                        unit.routeMode = (byte) (2 + (cell - 16));
                        unit.route = current - 78;
                        unit.routeStep = nextStep(unit);
                    }
                    break;
                case 19:
                    if (free) {
                        unit.routeMode = 1;
                        unit.route = -1;
                    }
                    break;
                case 20:
                    faceOpenSide(unit);
                    break;
                case 21:
                    {
                        // Alerts, in mode 4, the first unit whose route number is one above this
                        // unit's.
                        int nextRoute = unit.route + 1;
                        for (int n = 0; n < unitCount; n++) {
                            if (units[n].route == nextRoute) {
                                alertUnit(units[n], (byte) 4);
                                break;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (cell == 43 && eventPending) {
            postEvent(69);
            eventPending = false;
        }
        switch (levelIndex) {
            case 0:
                onLevelZeroCell(unit, cell);
                return;
            case 1:
                if (cell == 28 && unit.isHalted()) {
                    removeEntity(unit);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tries y-1, x-1, x+1 and y+1 in turn, setting direction 1, 8, 2 or 4 for the first passable
     * tile. If none is passable, direction is kept, but state becomes 1 in every case.
     */
    private static final void faceOpenSide(Unit unit) {
        int x = unit.getTileX();
        int y = unit.getTileY();
        if (canMoveTo(unit, x, y - 1)) {
            unit.direction = 1;
        } else if (canMoveTo(unit, x - 1, y)) {
            unit.direction = 8;
        } else if (canMoveTo(unit, x + 1, y)) {
            unit.direction = 2;
        } else if (canMoveTo(unit, x, y + 1)) {
            unit.direction = 4;
        }
        unit.state = 1;
    }

    private static final void onLevelZeroCell(Unit unit, byte cell) {
        switch (cell) {
            case 28:
                return;
            case 38:
                if (unit.kind == 13) {
                    alertUnit(doorUnit, (byte) 4);
                    removeMarker(unit.getTileX(), unit.getTileY());
                    return;
                }
                break;
            case 39:
                // Only a kind 0 unit holding at least 28 items opens the exit. It also drops the
                // marker and places an object on the tile to the right.
                if (unit.kind == 0 && itemsCollected > 27 && levelIndex == 0) {
                    Unit.frozen = false;
                    openExit();
                    removeMarker(unit.getTileX(), unit.getTileY());
                    placeObject(unit.getTileX() + 1, unit.getTileY(), (byte) 0, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stays on a stop and otherwise moves one step ahead without wrapping, so the result can equal
     * the route length.
     */
    public static final int peekStep(Unit unit) {
        int step = unit.routeStep;
        if (routes[unit.route][unit.routeStep] == 99) {
            return step;
        }
        step++;
        return step;
    }

    /**
     * Writes the same layout readRoutes reads: count, then route number, 4-byte length and steps
     * for each non-null route. Key masks are not written because readRoutes rebuilds them from the
     * door steps.
     */
    public static final int writeRoutes(byte[] data, int offset) {
        int count = 0;
        for (int r = 0; r < 10; r++) {
            if (routes[r] != null) {
                count++;
            }
        }
        data[offset++] = (byte) count;
        for (int r = 0; r < 10; r++) {
            if (routes[r] != null) {
                data[offset++] = (byte) r;
                offset = writeInt(data, offset, routeLengths[r]);
                for (int s = 0; s < routeLengths[r]; s++) {
                    data[offset++] = routes[r][s];
                }
            }
        }
        return offset;
    }

    // Walks the route from its start until reaching (x, y) and stores that step on the unit.
    public static final void placeOnRoute(int route, Unit unit, int x, int y) {
        int curX = getX(routeStarts[route]) / 65536;
        int curY = getY(routeStarts[route]) / 65536;
        int step;
        // Moves are applied only for steps below 99. At (x, y) the loop ends only on step 0 or on
        // a stop or door step, never on a move.
        for (step = 0; curX != x || curY != y || routes[route][step] < 99 && step != 0; step++) {
            byte move;
            if ((move = routes[route][step]) < 99) {
                curX += dirX((int) move);
                curY += dirY((int) move);
            }
        }
        // A result of 0, where the start tile itself matches, becomes the last index of
        // unit.route.
        if (step == 0) {
            step = routeLengths[unit.route] - 1;
        }
        unit.routeStep = step;
    }

    public static final void giveKeys(Unit unit, boolean all, byte keys) {
        // Kind 12 never receives keys. With all set, every unit gets the mask through addKeys, not
        // just unit.
        if (unit.kind == 12) {
            return;
        }
        if (all) {
            for (int n = 0; n < unitCount; n++) {
                addKeys(units[n], keys);
            }
        } else {
            addKeys(unit, keys);
        }
    }

    public static final void addKeys(Unit unit, byte keys) {
        // A unit gaining its first keys has moving cleared. On a route with doors, a keys value of
        // 0 grants every key the route needs, and any other value is trimmed to the route's mask.
        // Example: a route mask of 6 and keys 12 add 4. Off-route units, or units on doorless
        // routes, take keys as given.
        if (unit.keys == 0) {
            unit.moving = false;
        }
        int added;
        if (unit.route >= 0 && routeKeys[unit.route] != 0) {
            if (keys == 0) {
                added = routeKeys[unit.route];
            } else {
                if (routeKeys[unit.route] <= 0) {
                    return;
                }
                added = keys & routeKeys[unit.route];
            }
        } else {
            added = keys;
        }
        unit.keys = (byte) (unit.keys | added);
    }

    public static final void setKeyPosition(int index, long position) {
        keyPositions[index] = position;
    }

    public static final void useKey(Unit unit) {
        // Active units do nothing here.
        if (unit.isActive()) {
            return;
        }
        // Standing on a door whose key the unit holds, while it targets a key, it goes back to
        // routeMode 2. It advances past the door and spends the targeted key bit.
        if (unit.targetKey != -1 && routes[unit.route][unit.routeStep] > 99) {
            byte bit = keyBit(routes[unit.route][unit.routeStep] - 100);
            if ((unit.keys & bit) == bit) {
                unit.routeMode = 2;
                unit.routeStep = nextStep(unit);
                unit.keys &= ~keyBit(unit.targetKey);
                unit.targetKey = -1;
                return;
            }
        }
        // An idle unit on a route that holds a key for one of its doors is alerted in mode 3,
        // unless units are frozen.
        if (unit.routeMode <= 0 && unit.route >= 0 && !Unit.frozen && (routeKeys[unit.route] & unit.keys) > 0) {
            alertUnit(unit, (byte) 3);
        }
    }

    public static final byte keyBit(int index) {
        // Indices 0 to 4 give 1, 2, 4, 8 and 16.
        if (index == 0) {
            return 1;
        }
        return (byte) (1 << index);
    }

    /**
     * Recomputes routeStep for the new mode and replaces any earlier alerted unit, so updateTurn
     * moves this one next.
     */
    public static final void alertUnit(Unit unit, byte mode) {
        unit.routeMode = mode;
        unit.routeStep = nextStep(unit);
        Main.alertedUnit = unit;
    }

    public static final boolean onMoveFinished(Unit unit) {
        boolean showHint = false;
        switch (levelIndex) {
            // The first finished move on level 2 triggers every kind 14 unit and shows message 18
            // once.
            case 2:
                if (!eventDone) {
                    for (int n = 0; n < unitCount; n++) {
                        if (units[n].kind == 14) {
                            units[n].triggered = true;
                        }
                    }
                    showMessage(getString(18));
                    eventDone = true;
                }
                break;
            case 4:
                // On level 4, the first arrival at a marked cell of code 30 sets eventDone and
                // changes that marker to 15, and a later one completes the level. A marked cell
                // with any other code returns false, and an unmarked one asks for a hint.
                if (isMarked(unit.getTargetX(), unit.getTargetY())) {
                    if (eventDone) {
                        if (getCell(unit.getTargetX(), unit.getTargetY()) == 30) {
                            completeLevel();
                            break;
                        }
                        return false;
                    }
                    if (getCell(unit.getTargetX(), unit.getTargetY()) == 30) {
                        eventDone = true;
                        setMarker(packPosition(unit.getTargetX(), unit.getTargetY()), (byte) 15);
                        break;
                    }
                    return false;
                }
                showHint = true;
                break;
            default:
                break;
        }
        switch (levelIndex) {
            case 0:
                // Runs once per eventDone reset: it opens the way through doorUnit and sets
                // eventPending so onCell can post event 69 again.
                if (unit.kind == 0 && switchOn && !eventDone) {
                    alertUnit(doorUnit, (byte) 4);
                    postEvent(69);
                    eventDone = true;
                    eventPending = true;
                }
                break;
            case 6:
                if (isMarked(unit.getTargetX(), unit.getTargetY())) {
                    byte marker;
                    // Marker 13 flips toggled and the lights, showing message 32 when switched on
                    // and 31 when switched off. Marker 14 is collected and removed.
                    if ((marker = getMarker(packPosition(unit.getTargetX(), unit.getTargetY()))) == 13) {
                        if (!toggled) {
                            toggled = true;
                            showMessage(getString(32));
                            updateLights();
                            break;
                        }
                        toggled = false;
                        showMessage(getString(31));
                        updateLights();
                        break;
                    }
                    if (marker == 14) {
                        collectItem();
                        removeMarker(unit.getTargetX(), unit.getTargetY());
                    }
                    break;
                }
                showHint = true;
                break;
            case 7:
                showHint = true;
                break;
            default:
                break;
        }
        // Only halted units get a hint: message 30 when random(100) is below 20, otherwise 28.
        // False is returned only on the level 4 paths above.
        if (unit.isHalted() && showHint) {
            showMessage(getString(random(100) < 20 ? 30 : 28));
        }
        return true;
    }

    public static final boolean collectKeys() {
        for (int n = 0; n < unitCount; n++) {
            // The first active kind 14 unit hands the keys lying near its position to every unit
            // and shows message 17.
            if (units[n].kind == 14 && units[n].isActive()) {
                giveKeys(units[n], true, keysAt(units[n].position));
                showMessage(getString(17));
                return true;
            }
        }
        return false;
    }

    public static final byte keysAt(long position) {
        // ORs the bit of each placed key near position; keys 0 and 3 nearby give 1 | 8 = 9.
        byte keys = 0;
        for (int k = 0; k < 5; k++) {
            if (keyPositions[k] != -1L && isNear(keyPositions[k], position)) {
                keys |= keyBit(k);
            }
        }
        return keys;
    }

    public static final void ensureMarkers() {
        // On level 4 only, adds markers 13 and 12 when they are missing, so the level 4 handlers
        // have them to find.
        if (levelIndex == 4) {
            if (findMarker(13) == -1L) {
                addMarker((byte) 13);
            }
            if (findMarker(12) == -1L) {
                addMarker((byte) 12);
            }
        }
    }
}
