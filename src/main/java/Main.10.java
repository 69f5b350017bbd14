/*
 * Runs the board rules for a turn-based sneaking game and steps the enemies one at a time. Each
 * map cell is a byte whose top bit says a marker sits on it. The marker's value lives in parallel
 * arrays keyed by tile. Guard routes are byte strings of moves, where 99 is a stop and 100+k is a
 * door that key k opens. Per-route key masks and per-unit key bits let nextStep choose between the
 * next stop and a door the unit can open. updateTurn is polled while keyCount is 3 and moves the
 * alerted unit or items2[cameraX]. Level-specific handlers react to cell codes and markers by
 * canAttack. All state is static and shared.
 */
import javax.microedition.midlet.MIDlet;

// Board markers, guard routes and keys, and the enemy turn loop.
public class Main extends MIDlet implements Runnable {

    /**
     * Only the mark bit is tested first, so unmarked tiles never search the marker arrays; returns
     * whether a marker was triggered.
     */
    public static final boolean checkMarker(Unit unit) {
        if (isMarked(unit.getTileX(), unit.getTileY())) {
            triggerAction(unit, getMarker(packTileCenter(unit.getTileX(), unit.getTileY())));
            return true;
        }
        return false;
    }

    public static final boolean isMarked(int x, int y) {
        if ((checkpointData[x + y * mapWidth] & 0x80) == 128) {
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
        int x = pointX(position) / 65536;
        int y = pointY(position) / 65536;
        for (int n = 0; n < cellCount; n++) {
            if (byteTableA[n] == x && byteTableB[n] == y) {
                return cellValues[n];
            }
        }
        return 0;
    }

    /**
     * Returns the packed tile of the first entry holding value, or -1 if none does.
     */
    public static final long findMarker(int value) {
        for (int n = 0; n < cellCount; n++) {
            if (cellValues[n] == value) {
                return packTileCenter(byteTableA[n], byteTableB[n]);
            }
        }
        return -1L;
    }

    /**
     * Afterwards getMarker answers 0 and findMarker -1 for every query, because cellCount is 0.
     */
    public static final void clearMarkers() {
        cellValues = null;
        byteTableA = null;
        byteTableB = null;
        cellCount = 0;
    }

    private static final byte clearMarkBit(byte value) {
        return (byte) (value & ~0x80);
    }

    /**
     * Clears the cell's mark bit and zeroes the first matching entry's value. The entry stays in
     * the arrays, so cellCount does not shrink.
     */
    public static final void removeMarker(int x, int y) {
        setCell(x, y, clearMarkBit(getCell(x, y)));
        for (int n = 0; n < cellCount; n++) {
            if (byteTableA[n] == x && byteTableB[n] == y) {
                cellValues[n] = 0;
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
        for (int n = 0; n < itemCount; n++) {
            if (items2[n].orderKind == 2) {
                int x = items2[n].getTileX() + directionDx((int) items2[n].orderDirection);
                int y = items2[n].getTileY() + directionDy((int) items2[n].orderDirection);
                placeOnRoute(getCell(x, y) - 78, items2[n], x, y);
            }
        }
        return offset;
    }

    public static boolean hasPendingAction() {
        // -1 means no action is pending.
        if (doorIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Clears Unit.skipAnimations and sets a 48 by 48 board. Levels 3 and 5 widen it to 95 and level 4
     * makes it 95 tall, before layoutBoard uses the sizes.
     */
    public static final void resetBoardSize() {
        Unit.skipAnimations = false;
        angleIndex = 48;
        angleStep = 48;
        if (canAttack == 5 || canAttack == 3) {
            angleIndex = 95;
        }
        if (canAttack == 4) {
            angleStep = 95;
        }
        computeLayout();
    }

    public static final void setMarker(long position, byte value) {
        int x = pointX(position) / 65536;
        int y = pointY(position) / 65536;
        for (int n = 0; n < cellCount; n++) {
            if (byteTableA[n] == x && byteTableB[n] == y) {
                cellValues[n] = value;
                return;
            }
        }
    }

    public static final Unit findUnitAt(int x, int y) {
        // Walks the linked entities on the tile through getLinked() and returns the first living Unit,
        // or null.
        Entity entity = getActorAt(x, y);
        while (entity != null) {
            if (entity instanceof Unit && !((Unit) entity).isDead()) {
                return (Unit) entity;
            }
            entity = entity.getLinked();
        }
        return null;
    }

    /**
     * Creates one hero per non-negative slot, packing them from index 0, then selects the last one
     * created. With every slot negative, selectHero gets -1.
     */
    public static final void createHeroes() {
        actorCount = 0;
        for (int n = 0; n < 4; n++) {
            if (counts[n] >= 0) {
                Unit hero = new Unit(instance, (byte) 0, actorCount, true, counts[n]);
                actors[actorCount] = hero;
                actorCount++;
            }
        }
        selectHero(actorCount - 1);
    }

    /**
     * Makes actors[index] the selected hero; -1 leaves no hero selected, and the current-actor
     * lookup then falls back to the first living one.
     */
    public static final void selectHero(int index) {
        currentIndex = index;
    }

    public static void updateHeroes() {
        for (int n = 0; n < actorCount; n++) {
            actors[n].reset();
        }
    }

    public static final String getHeaderText() {
        return null;
    }

    public static final void shiftHeroSlots() {
        // Shifts each slot up one place, dropping slot 3 and putting 0 in slot 0; {1,2,3,0}
        // becomes {0,1,2,3}.
        for (int n = 3; n > 0; n--) {
            counts[n] = counts[n - 1];
        }
        counts[0] = 0;
    }

    public static void initHeroSlots() {
        // Allocates the slots only once, then resets them to {1,2,3,0}.
        if (counts == null) {
            counts = new int[4];
        }
        for (int n = 0; n < 3; n++) {
            counts[n] = n + 1;
        }
        counts[3] = 0;
    }

    public static final String getFooterText() {
        return null;
    }

    public final void startTurn() {
        try {
            // Zeroing gameTime means the first step is not held back by the 800 ms gate. Any
            // Throwable is swallowed, which can leave the reset half done.
            cameraX = 0;
            gameTime = 0L;
            clearSelection();
            dotCount = 0;
            showWaitMessage();
            applyPendingChanges();
        } catch (Throwable ignored) {
        }
    }

    public static void showWaitMessage() {
        if (!hasText()) {
            // Builds text string 4 followed by dotCount dots, but only while messages are shown.
            StringBuffer buffer = new StringBuffer(getString(4));
            for (int n = 0; n < dotCount; n++) {
                buffer.append(".");
            }
            setTextBuffer(buffer);
        }
    }

    public static void resetKeys() {
        // Must run before setKeyPosition or keysAt, which index this array.
        scores = new long[5];
        for (int n = 0; n < 5; n++) {
            scores[n] = -1L;
        }
        introShown = false;
        activeUnit = null;
    }

    /**
     * Dropping packedData lets the next setRouteStart allocate fresh slots and record new starts.
     */
    public static void clearRoutes() {
        byteTables = (byte[][]) null;
        packedData = null;
        savedLanguage = null;
        attackTarget = null;
        gameTime = 0L;
        cameraX = 0;
        hoverUnit = null;
        scores = null;
        musicData = null;
        activeUnit = null;
        introShown = false;
        bottomEdgeHit = false;
        cameraLocked = false;
    }

    // Moves the enemy units one at a time; an alerted unit goes before the regular order.
    public final void updateTurn() {
        // Does nothing outside keyCount 3.
        if (keyCount != 3) {
            return;
        }
        updateActors();
        // No unit moves until every entity is idle.
        if (!Entity.isIdle()) {
            return;
        }
        if (!hasText()) {
            dotCount++;
            if (dotCount > 3) {
                dotCount = 0;
            }
            showWaitMessage();
        }
        // When cameraLocked is set, at least 800 ms must pass since the last step.
        if (cameraLocked && clock.time - gameTime < 800L) {
            return;
        }
        cameraLocked = false;
        gameTime = clock.time;
        Unit unit = null;
        // cameraX does not advance while an alerted unit acts, so the regular order resumes
        // where it stopped.
        if (activeUnit != null) {
            unit = activeUnit;
        } else if (cameraX < itemCount) {
            unit = items2[cameraX];
        }
        if (unit != null) {
            // Each call reports one more hero that sees this unit, searching past the last one
            // reported, and posts event 67. Once none is left the spotted hero is cleared and the
            // unit proceeds. Nothing happens while autoSave is set.
            if (hoverUnit != null) {
                if (autoSave) {
                    return;
                }
                Unit hero;
                if ((hero = findSpottedHero(unit, hoverUnit)) != null) {
                    setSpottedHero(hero, false);
                    handleCommand(67);
                    return;
                }
                hoverUnit = null;
            }
            // Dead units, halted units and kind 14 are skipped. A unit whose step returns true
            // keeps its turn for the next call.
            if (!unit.isDead() && !unit.isOwned() && unit.unitType != 14) {
                if (!unit.think(false)) {
                    unit.resetHealth();
                    if (unit == activeUnit) {
                        activeUnit = null;
                        return;
                    }
                    cameraX++;
                    return;
                }
                return;
            }
            if (unit == activeUnit) {
                activeUnit = null;
                return;
            }
            cameraX++;
            return;
        }
        // Reached once cameraX passes itemCount with no alerted unit. The view is recentred, the
        // hero resumes unless halted, and event 63 is posted under lock.
        centerView();
        if (!getCurrentActor().isOwned()) {
            getCurrentActor().cancelOrders();
        }
        synchronized (lock) {
            handleCommand(63);
        }
    }

    /**
     * The first unit of kind below 12 that is active, not halted and can see target becomes the
     * chaser. It is stopped with ticks reset and message 15 is shown. Returns whether one was
     * found.
     */
    public static final boolean findChaser(Unit target) {
        for (int n = 0; n < itemCount; n++) {
            if (items2[n].unitType < 12 && !items2[n].isOwned() && items2[n].isWithinRange() && items2[n].canAttackTarget(target)) {
                attackTarget = items2[n];
                attackTarget.canAct = false;
                attackTarget.halt();
                attackTarget.attackStep = 0;
                showText(getString(15));
                return true;
            }
        }
        return false;
    }

    public static final Unit findSpottedHero(Unit unit, Unit after) {
        // Starting after after.level lets repeated calls list each seeing hero once. Frozen units
        // and kinds 12 and 13 are never spotted.
        if (!Unit.skipAnimations && unit.unitType != 12 && unit.unitType != 13) {
            for (int n = after != null ? ((Entity) after).level + 1 : 0; n < actorCount; n++) {
                if (actors[n].canAttackTarget(unit)) {
                    return actors[n];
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
            hero.canAct = false;
            selectUnit(hero, false);
            hero.halt();
            showText(getString(16));
        }
        Main.hoverUnit = hero;
    }

    /**
     * Returns true while the 800 ms gate holds or while the chaser's think(true) reports it is
     * still moving. When the step ends, it alerts the spotted hero, clears the chase and ends the
     * enemy turn, then returns false.
     */
    public static final boolean updateChaser() {
        if (clock.time - gameTime < 800L) {
            return true;
        }
        Unit current = attackTarget;
        if (!current.think(true)) {
            current.setMoves(0);
            current.resetHealth();
            centerView();
            selectUnit(hoverUnit, true);
            hoverUnit = null;
            attackTarget = null;
            endEnemyTurn();
            return false;
        }
        return true;
    }

    /**
     * Stores the three arrays as given.
     */
    public static final void setRoutes(byte[][] routeData, int[] lengths, byte[] keys) {
        Main.byteTables = routeData;
        Main.savedLanguage = lengths;
        Main.musicData = keys;
    }

    /**
     * Stops (99) and doors (100 and above) both read as 0, so a nonzero result is always a move.
     */
    public static final byte getRouteStep(int route, int step) {
        if (byteTables[route][step] >= 99) {
            return 0;
        }
        return byteTables[route][step];
    }

    /**
     * The door search runs only when the unit holds a key for some door on its route. It falls
     * back to the next stop when no matching door is found before it.
     */
    public static final int nextStep(Unit unit) {
        int step;
        if ((unit.flag & musicData[unit.pathIndex2]) > 0 && (step = findKeyStep(unit)) != -1) {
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
        if ((step = unit.pathIndex) == 0) {
            step = savedLanguage[unit.pathIndex2] - 1;
        }
        if (step >= savedLanguage[unit.pathIndex2]) {
            step = savedLanguage[unit.pathIndex2] - 1;
        }
        int stops = 0;
        boolean searching = true;
        while (searching) {
            for (; step < savedLanguage[unit.pathIndex2] && byteTables[unit.pathIndex2][step] < 99; step++) {}
            if (step >= savedLanguage[unit.pathIndex2] || byteTables[unit.pathIndex2][step] == 99 && stops >= 0) {
                break;
            }
            for (int k = 0; k < 5; k++) {
                byte bit = keyBit(k);
                if ((unit.flag & bit) == bit && byteTables[unit.pathIndex2][step] == 100 + k) {
                    searching = false;
                    unit.frameIndex = (byte) k;
                    break;
                }
            }
            if (byteTables[unit.pathIndex2][step] == 99) {
                stops++;
            }
            if (searching) {
                step++;
            }
            if (step >= savedLanguage[unit.pathIndex2]) {
                step = 0;
            }
        }
        if (searching) {
            return -1;
        }
        if (step != 0) {
            step++;
        }
        if (step >= savedLanguage[unit.pathIndex2]) {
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
        if ((step = unit.pathIndex) == 0) {
            restart = savedLanguage[unit.pathIndex2] - 1;
            scanning = false;
        } else {
            scanning = true;
        }
        while (true) {
            if (scanning) {
                if (step < savedLanguage[unit.pathIndex2] && byteTables[unit.pathIndex2][step] != 99 && (unit.frameIndex == -1 || byteTables[unit.pathIndex2][step] != 100 + unit.frameIndex)) {
                    step++;
                    if (step >= savedLanguage[unit.pathIndex2]) {
                        restart = 0;
                        scanning = false;
                        continue;
                    }
                    scanning = true;
                    continue;
                }
                step++;
                if (step >= savedLanguage[unit.pathIndex2]) {
                    step = 0;
                }
                unit.frameIndex = -1;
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
        if (packedData == null) {
            packedData = new long[10];
            for (int n = 0; n < 10; n++) {
                packedData[n] = 0L;
            }
        }
        if (packedData[route] == 0L) {
            packedData[route] = position;
        }
    }

    public static final void onCell(Unit unit, byte cell) {
        // A unit counts as free when it is not in routeMode 1. If it is on a route, it counts as
        // free only when its current step is a stop or door rather than a move.
        if (!unit.isOwned()) {
            boolean free = unit.ownerMode != 1;
            if (unit.pathIndex2 != -1) {
                free = getRouteStep(unit.pathIndex2, unit.pathIndex) == 0;
            }
            byte current = getCell(unit.getTileX(), unit.getTileY());
            switch (cell) {
                case 16:
                case 17:
                case 18:
                    if (free) {
                        // Cells 16, 17 and 18 give routeMode 2, 3 and 4. The route number comes
                        // from the code of the cell under the unit minus 78, not from cell.
                        unit.ownerMode = (byte) (2 + (cell - 16));
                        unit.pathIndex2 = current - 78;
                        unit.pathIndex = nextStep(unit);
                    }
                    break;
                case 19:
                    if (free) {
                        unit.ownerMode = 1;
                        unit.pathIndex2 = -1;
                    }
                    break;
                case 20:
                    faceOpenSide(unit);
                    break;
                case 21:
                    {
                        // Alerts, in mode 4, the first unit whose route number is one above this
                        // unit's.
                        int nextRoute = unit.pathIndex2 + 1;
                        for (int n = 0; n < itemCount; n++) {
                            if (items2[n].pathIndex2 == nextRoute) {
                                alertUnit(items2[n], (byte) 4);
                                break;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (cell == 43 && bottomEdgeHit) {
            handleCommand(69);
            bottomEdgeHit = false;
        }
        switch (canAttack) {
            case 0:
                onLevelZeroCell(unit, cell);
                return;
            case 1:
                if (cell == 28 && unit.isOwned()) {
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
        if (canReach(unit, x, y - 1)) {
            unit.orderDirection = 1;
        } else if (canReach(unit, x - 1, y)) {
            unit.orderDirection = 8;
        } else if (canReach(unit, x + 1, y)) {
            unit.orderDirection = 2;
        } else if (canReach(unit, x, y + 1)) {
            unit.orderDirection = 4;
        }
        unit.orderKind = 1;
    }

    private static final void onLevelZeroCell(Unit unit, byte cell) {
        switch (cell) {
            case 28:
                return;
            case 38:
                if (unit.unitType == 13) {
                    alertUnit(player, (byte) 4);
                    removeMarker(unit.getTileX(), unit.getTileY());
                    return;
                }
                break;
            case 39:
                // Only a kind 0 unit holding at least 28 items opens the exit. It also drops the
                // marker and places an object on the tile to the right.
                if (unit.unitType == 0 && cursorActive > 27 && canAttack == 0) {
                    Unit.skipAnimations = false;
                    openExit();
                    removeMarker(unit.getTileX(), unit.getTileY());
                    placeTile(unit.getTileX() + 1, unit.getTileY(), (byte) 0, false);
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
        int step = unit.pathIndex;
        if (byteTables[unit.pathIndex2][unit.pathIndex] == 99) {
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
            if (byteTables[r] != null) {
                count++;
            }
        }
        data[offset++] = (byte) count;
        for (int r = 0; r < 10; r++) {
            if (byteTables[r] != null) {
                data[offset++] = (byte) r;
                offset = writeInt(data, offset, savedLanguage[r]);
                for (int s = 0; s < savedLanguage[r]; s++) {
                    data[offset++] = byteTables[r][s];
                }
            }
        }
        return offset;
    }

    // Walks the route from its start until reaching (x, y) and stores that step on the unit.
    public static final void placeOnRoute(int route, Unit unit, int x, int y) {
        int curX = pointX(packedData[route]) / 65536;
        int curY = pointY(packedData[route]) / 65536;
        int step;
        // Moves are applied only for steps below 99. At (x, y) the loop ends only on step 0 or on
        // a stop or door step, never on a move.
        for (step = 0; curX != x || curY != y || byteTables[route][step] < 99 && step != 0; step++) {
            byte move;
            if ((move = byteTables[route][step]) < 99) {
                curX += directionDx((int) move);
                curY += directionDy((int) move);
            }
        }
        // A result of 0, where the start tile itself matches, becomes the last index of
        // unit.pathIndex2.
        if (step == 0) {
            step = savedLanguage[unit.pathIndex2] - 1;
        }
        unit.pathIndex = step;
    }

    public static final void giveKeys(Unit unit, boolean all, byte keys) {
        // Kind 12 never receives keys. With all set, every unit gets the mask through addKeys, not
        // just unit.
        if (unit.unitType == 12) {
            return;
        }
        if (all) {
            for (int n = 0; n < itemCount; n++) {
                addKeys(items2[n], keys);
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
        if (unit.flag == 0) {
            unit.canAct = false;
        }
        int added;
        if (unit.pathIndex2 >= 0 && musicData[unit.pathIndex2] != 0) {
            if (keys == 0) {
                added = musicData[unit.pathIndex2];
            } else {
                if (musicData[unit.pathIndex2] <= 0) {
                    return;
                }
                added = keys & musicData[unit.pathIndex2];
            }
        } else {
            added = keys;
        }
        unit.flag = (byte) (unit.flag | added);
    }

    public static final void setKeyPosition(int index, long position) {
        scores[index] = position;
    }

    public static final void useKey(Unit unit) {
        // Active units do nothing here.
        if (unit.isWithinRange()) {
            return;
        }
        // Standing on a door whose key the unit holds, while it targets a key, it goes back to
        // routeMode 2. It advances past the door and spends the targeted key bit.
        if (unit.frameIndex != -1 && byteTables[unit.pathIndex2][unit.pathIndex] > 99) {
            byte bit = keyBit(byteTables[unit.pathIndex2][unit.pathIndex] - 100);
            if ((unit.flag & bit) == bit) {
                unit.ownerMode = 2;
                unit.pathIndex = nextStep(unit);
                unit.flag &= ~keyBit(unit.frameIndex);
                unit.frameIndex = -1;
                return;
            }
        }
        // An idle unit on a route that holds a key for one of its doors is alerted in mode 3,
        // unless units are frozen.
        if (unit.ownerMode <= 0 && unit.pathIndex2 >= 0 && !Unit.skipAnimations && (musicData[unit.pathIndex2] & unit.flag) > 0) {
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
        unit.ownerMode = mode;
        unit.pathIndex = nextStep(unit);
        Main.activeUnit = unit;
    }

    public static final boolean onMoveFinished(Unit unit) {
        boolean showHint = false;
        switch (canAttack) {
            // The first finished move on level 2 triggers every kind 14 unit and shows message 18
            // once.
            case 2:
                if (!introShown) {
                    for (int n = 0; n < itemCount; n++) {
                        if (items2[n].unitType == 14) {
                            items2[n].inRange = true;
                        }
                    }
                    showText(getString(18));
                    introShown = true;
                }
                break;
            case 4:
                // On level 4, the first arrival at a marked cell of code 30 sets introShown and
                // changes that marker to 15, and a later one completes the level. A marked cell
                // with any other code returns false, and an unmarked one asks for a hint.
                if (isMarked(unit.getFrontX(), unit.getFrontY())) {
                    if (introShown) {
                        if (getCell(unit.getFrontX(), unit.getFrontY()) == 30) {
                            unlockSlotThree();
                            break;
                        }
                        return false;
                    }
                    if (getCell(unit.getFrontX(), unit.getFrontY()) == 30) {
                        introShown = true;
                        setMarker(packTileCenter(unit.getFrontX(), unit.getFrontY()), (byte) 15);
                        break;
                    }
                    return false;
                }
                showHint = true;
                break;
            default:
                break;
        }
        switch (canAttack) {
            case 0:
                // Runs once per introShown reset: it opens the way through player and sets
                // bottomEdgeHit so onCell can post event 69 again.
                if (unit.unitType == 0 && flagSet && !introShown) {
                    alertUnit(player, (byte) 4);
                    handleCommand(69);
                    introShown = true;
                    bottomEdgeHit = true;
                }
                break;
            case 6:
                if (isMarked(unit.getFrontX(), unit.getFrontY())) {
                    byte marker;
                    // Marker 13 flips alternate and the lights, showing message 32 when switched on
                    // and 31 when switched off. Marker 14 is collected and removed.
                    if ((marker = getMarker(packTileCenter(unit.getFrontX(), unit.getFrontY()))) == 13) {
                        if (!alternate) {
                            alternate = true;
                            showText(getString(32));
                            updateCollisions();
                            break;
                        }
                        alternate = false;
                        showText(getString(31));
                        updateCollisions();
                        break;
                    }
                    if (marker == 14) {
                        claimReward();
                        removeMarker(unit.getFrontX(), unit.getFrontY());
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
        // Only halted units get a hint: message 30 when randomBelow(100) is below 20, otherwise 28.
        // False is returned only on the level 4 paths above.
        if (unit.isOwned() && showHint) {
            showText(getString(randomBelow(100) < 20 ? 30 : 28));
        }
        return true;
    }

    public static final boolean collectKeys() {
        for (int n = 0; n < itemCount; n++) {
            // The first active kind 14 unit hands the keys lying near its position to every unit
            // and shows message 17.
            if (items2[n].unitType == 14 && items2[n].isWithinRange()) {
                giveKeys(items2[n], true, keysAt(items2[n].position));
                showText(getString(17));
                return true;
            }
        }
        return false;
    }

    public static final byte keysAt(long position) {
        // ORs the bit of each placed key near position; keys 0 and 3 nearby give 1 | 8 = 9.
        byte keys = 0;
        for (int k = 0; k < 5; k++) {
            if (scores[k] != -1L && isPathClear(scores[k], position)) {
                keys |= keyBit(k);
            }
        }
        return keys;
    }

    public static final void ensureMarkers() {
        // On level 4 only, adds markers 13 and 12 when they are missing, so the level 4 handlers
        // have them to find.
        if (canAttack == 4) {
            if (findMarker(13) == -1L) {
                findExit((byte) 13);
            }
            if (findMarker(12) == -1L) {
                findExit((byte) 12);
            }
        }
    }
}
