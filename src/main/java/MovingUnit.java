/**
 * Moves a map object in one of two modes chosen by the factory used. createPath builds a timed
 * unit (taskType -1) that travels from startPos toward endPos; setStepCount must run before
 * moveAlongPath, because it sets the per-step deltas and the direction offsets that draw uses.
 * create builds an input-driven marker (taskType 0 or more) that tryMove shifts a tile at a time,
 * with refreshState recomputing distance, line of sight and range after each placement. update
 * drives both modes and returns false once a finished path unit has been reset.
 */
public final class MovingUnit extends Entity {
    /**
     * Destination of a path unit; set only by the path constructor.
     */
    public long endPos;

    /**
     * Total steps set by setStepCount; moveAlongPath measures its stop chances against it.
     */
    public int stepCount;

    /**
     * Set when a path ends or leaves the map; update then resets the unit and returns false.
     */
    public boolean finished;

    public boolean timed;

    /**
     * Time captured at construction; moveAlongPath measures elapsed time from it.
     */
    private int startTick;

    /**
     * Packed offsets along the travel direction with lengths SCALE_SMALL, SCALE_MEDIUM and
     * SCALE_LARGE; draw picks one per kind.
     */
    private long offsetA;
    private long offsetB;
    private long offsetC;

    /**
     * Fixed-point move for each 120 time units; setStepCount makes it the total delta over twice
     * the step count.
     */
    private int stepDx;
    private int stepDy;

    /**
     * The id given to the path constructor, or -1 for markers; draw uses it to choose the effect.
     */
    private final int kind;
    private int dirIndex;
    /**
     * Distance from startPos to targetPos, stored by moveAlongPath; draw paints effects only while
     * it is above zero.
     */
    public int segments;


    /**
     * Cleared by moveAlongPath when the path is blocked on a tile whose value is 48.
     */
    public int waitTicks;

    /**
     * Start tile, taken from the 16.16 fixed-point start position; moveAlongPath counts steps as
     * Manhattan distance from it.
     */
    public int startTileY;
    public int startTileX;

    public long startPos;

    public boolean inSight;

    public int range;

    public int distance;

    public boolean inRange;

    /**
     * Direction side that, for type-1 markers not on task 2, may not be used to step off the start
     * tile.
     */
    private byte side;

    /**
     * -1 puts the unit in path mode (isIdle); 0 to 4 select marker movement limits and the marker
     * drawn.
     */
    public int taskType;

    public static final int SCALE_SMALL = Main.scale(3);
    public static final int SCALE_MEDIUM = Main.scale(4);
    public static final int SCALE_LARGE = Main.scale(7);

    /**
     * Path mode: a fixed-point start of 0x38000 gives tile 3, because 0x10000 is one tile.
     */
    private MovingUnit(Main host, byte entityType, int id, long start, long end, boolean timed) {
        super(host, entityType, id);
        startPos = start;
        endPos = end;
        startTick = Main.currentTime();
        kind = id;
        taskType = -1;
        startTileY = Main.yOf(startPos) / 0x10000;
        startTileX = Main.xOf(startPos) / 0x10000;
        segments = 0;
        enabled = true;
        finished = false;
        this.timed = timed;
    }

    /**
     * Marker mode: kind is -1 and the path fields keep their defaults; create fills in the rest.
     */
    private MovingUnit(Main host, byte entityType, int id, long start) {
        super(host, entityType, id);
        startPos = start;
        kind = -1;
    }

    /**
     * steps must be nonzero, because steps << 1 is a divisor. For example, dx 0x40000 with 2 steps
     * gives stepDx 0x40000 / 4 = 0x10000.
     */
    public final void setStepCount(int steps) {
        stepCount = steps;
        int dx = Main.xOf(endPos) - Main.xOf(startPos);
        int dy = Main.yOf(endPos) - Main.yOf(startPos);
        stepDx = dx / (steps << 1);
        stepDy = dy / (steps << 1);
        dirIndex = Main.directionOf(Main.pack(dx, dy));
        offsetA = Main.pack(Main.polarX(dirIndex, SCALE_SMALL), Main.polarY(dirIndex, SCALE_SMALL));
        offsetB = Main.pack(Main.polarX(dirIndex, SCALE_MEDIUM), Main.polarY(dirIndex, SCALE_MEDIUM));
        offsetC = Main.pack(Main.polarX(dirIndex, SCALE_LARGE), Main.polarY(dirIndex, SCALE_LARGE));
    }

    /**
     * Places the unit at start; setStepCount is still required before moveAlongPath divides by
     * stepDx and stepDy.
     */
    public static MovingUnit createPath(Main host, byte type, int id, long start, long end, boolean timed, boolean immediate) {
        MovingUnit u = new MovingUnit(host, type, id, start, end, timed);
        u.setPosition(start);
        return u;
    }

    public final boolean isSolid() {
        return false;
    }

    /**
     * refreshState runs after setPosition, so distance, sight and range describe the placed
     * position.
     */
    public static MovingUnit create(Main host, byte type, int id, long pos, int range, byte side, int task) {
        MovingUnit u = new MovingUnit(host, type, id, pos);
        u.inSight = true;
        u.range = range;
        u.inRange = true;
        u.side = side;
        u.taskType = task;
        u.setPosition(pos);
        u.refreshState();
        Main.isTracked(pos);
        return u;
    }

    /**
     * A type-0 entity fails when protected; an inactive, unguarded one passes only when
     * Main.random(100) returns 25 or less. Type 16 always fails.
     */
    public final boolean isValidTarget(Entity e) {
        if (e.type == 0) {
            Unit u = (Unit) e;
            if (u.isProtected()) return false;
            if (!u.isActive() && !u.guarded && Main.random(100) > 25) return false;
        }
        if (e.type == 16) return false;
        return true;
    }

    public final void refreshState() {
        distance = Entity.distance(startPos, targetPos);
        // Standing on the start tile never counts as inSight; elsewhere inSight depends on line of
        // sight to the target.
        inSight = (tileX() == Main.xOf(startPos) / 0x10000 && tileY() == Main.yOf(startPos) / 0x10000) ? false : Main.hasLineOfSight(startPos, targetPos);
        // The range check is inclusive: a distance equal to range still counts as in range.
        inRange = distance <= range;
    }

    private final void tryMove() {
        // Input is ignored while the current unit is in state 6, 9 or 10.
        if (Main.currentUnit().state == 6 || Main.currentUnit().state == 10 || Main.currentUnit().state == 9) return;
        int d = Main.pressedDirection();
        byte held = (byte) Main.heldDirection();
        // A held direction overrides a freshly pressed one.
        if (held != 0) d = held;
        if (d == 0) return;
        int ny = tileY();
        int nx = tileX() + Main.stepX(d);
        ny += Main.stepY(d);
        if (!Main.isInsideMap(nx, ny)) return;
        // Leaving the start tile toward the side stored in side shows text 37, and the marker
        // stays where it is.
        if (taskType != 2 && type == 1) {
            if (side == Main.sideOfDirection(d)) {
                boolean isNewTile = nx != tileX() && tileX() == Main.xOf(startPos) / 0x10000;
                if (isNewTile || (ny != tileY() && tileY() == Main.yOf(startPos) / 0x10000)) {
                    Main.showMessage(Main.text(37));
                    return;
                }
            }
        }
        // Adding 0x8000, half a tile, puts the target at the centre of the new tile.
        int fx = Main.tileToFixed(nx) + 0x8000;
        int fy = Main.tileToFixed(ny) + 0x8000;
        long tp = Main.pack(fx, fy);
        // For these tasks the marker may not go farther than distance 1 from startPos.
        if ((taskType == 0 && Entity.isRanged(Main.currentUnit().getSlot0())) || taskType == 4 || taskType == 1) {
            if (Entity.distance(startPos, tp) > 1) return;
        }
        // When the target is tracked, the view scrolls by the same fixed-point delta the marker
        // moves.
        if (Main.isTracked(tp)) {
            Main.scrollBy(fx - fixX, fy - fixY);
        }
        // The marker sits at the tile centre, offset by (0, 2).
        moveTo(Main.offset(tp, Main.pack(0, 2)));
        refreshState();
        Main.focusTile(tileX(), tileY());
        Main.requestRepaint();
    }

    public final boolean isIdle() {
        return taskType < 0;
    }

    /**
     * Markers follow input only while the current unit has a pending move or is preparing and is
     * active.
     */
    public final boolean update() {
        if (taskType >= 0) {
            Unit u = Main.currentUnit();
            if (u != null && (u.hasPendingMove() || u.isPreparing())) {
                if (u.isActive()) tryMove();
            }
        } else if (finished) {
            reset();
            return false;
        }
        return true;
    }

    /**
     * Markers draw 2 pixels left of the entity position. Path effects draw 8 pixels up and use
     * kind to pick the shape, offset and colour.
     */
    public final void draw() {
        int dx = screenX - 2;
        int dy = screenY;
        switch (taskType) {
            case 0:
            case 1:
            case 3:
                Main.drawMoveMarker(this, dx, dy);
                break;
            case 2:
                Main.drawTargetMarker((Entity) this, dx, dy);
                break;
            case 4:
                Main.drawAreaMarker(this, dx, dy);
                break;
            default:
                if (segments > 0) {
                    dy -= 8;
                    switch (kind) {
                        case 1:
                            Main.drawTrail(screenX, dy, offsetC, Colors.TRAIL);
                            break;
                        case 2:
                            Main.drawSpark(screenX, dy, offsetA, Colors.SPARK);
                            break;
                        case 3:
                            Main.drawStreak(screenX, dy, offsetB, Colors.STREAK);
                            break;
                        case 4:
                            Main.drawStreak(screenX, dy, offsetB, Main.colorOf(offsetA));
                            break;
                        case 5:
                            Main.drawStreak(screenX, dy, offsetC, Colors.STREAK);
                            break;
                        case 6:
                            Main.drawTrail(screenX, dy, offsetC, Colors.TRAIL_ALT);
                            break;
                        case 7:
                            Main.drawFlash(screenX, dy);
                            break;
                        case 13:
                            Main.drawSpark(screenX, dy, offsetA, Colors.SPARK_ALT);
                            break;
                        default:
                            Main.drawStreak(screenX, dy, offsetB, 0xFFFFFF);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Replays time since startTick: each segment already covered counts as 120 units, and the rest
     * is simulated in slices of at most 60. For example, segments 2 and elapsed 400 give pathTime
     * 240, a first slice of 60 and simulated 300.
     */
    public final void moveAlongPath() {
        boolean stop = false;
        segments = Entity.distance(startPos, targetPos);
        int elapsed = Main.currentTime() - startTick;
        int pathTime = 120 * segments;
        int slice = Main.limit(60, elapsed - pathTime);
        int simulated = pathTime + slice;
        int curFixX = fixX;
        int curFixY = fixY;
        int curX = fixX / 0x10000;
        int curY = fixY / 0x10000;

        // catch up with the elapsed time in slices of at most 60
        while (true) {
            int step;
            int nextX;
            int nextY;
            int chance;
            boolean retry = false;
            while (true) {
                retry = false;
                while (simulated < elapsed) {
                    // Scaling by slice/120 means one full 120-unit interval moves exactly stepDx
                    // and stepDy.
                    curFixX += stepDx * slice / 120;
                    curFixY += stepDy * slice / 120;
                    nextX = curFixX / 0x10000;
                    nextY = curFixY / 0x10000;
                    slice = Main.limit(60, elapsed - simulated);
                    simulated += slice;
                    step = Main.abs(startTileY - nextY) + Main.abs(startTileX - nextX);

                    // Staying in the same tile needs only stepWithinTile to agree; a refusal ends
                    // the flight.
                    if (nextX == curX && nextY == curY) {
                        if (!Entity.stepWithinTile(this, nextX, nextY, curFixX, curFixY, step)) {
                            stop = true;
                            break;
                        }
                        continue;
                    } else if (Entity.stepIntoTile(this, nextX, nextY, curFixX, curFixY, step)) {
                        // Entering a tile before stepCount - 1 is reached always continues; from
                        // there on it stops with 20% chance, or 50% on the last two steps.
                        if (step < stepCount - 1) {
                            curX = nextX;
                            curY = nextY;
                            retry = true;
                            break;
                        }
                        // With stepCount 5, steps 4 and 5 stop at a 50% chance, and step 6 onward
                        // at 20%.
                        chance = 20;
                        if (step == stepCount - 1 || step == stepCount) chance += 30;
                        if (Main.random(100) >= chance) {
                            curX = nextX;
                            curY = nextY;
                            retry = true;
                            break;
                        }
                        stop = true;
                        break;
                    } else {
                        // A blocked tile ends the flight; a tile value of 48 also clears
                        // waitTicks.
                        if (waitTicks > 0 && Main.tileAt(nextX, nextY) == 48) {
                            waitTicks = 0;
                        }
                        stop = true;
                        break;
                    }
                }

                if (!retry) {
                    if (curFixX != fixX || curFixY != fixY) {
                        // Leaving the map marks the unit finished without calling finishFlight.
                        if (curFixX >= Main.mapWidth * 0x10000 || curFixY >= Main.mapHeight * 0x10000 || curFixX < 0 || curFixY < 0) {
                            Entity.clearActive();
                            finished = true;
                            return;
                        }
                        if (Main.isTracked(targetPos)) {
                            Main.scrollBy(curFixX - fixX, curFixY - fixY);
                        }
                        moveTo(Main.pack(curFixX, curFixY));
                    }
                    // A stop hands the unit to finishFlight, and update resets it on its next
                    // call.
                    if (stop) {
                        Entity.finishFlight(this, true);
                        finished = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * One below Integer.MAX_VALUE.
     */
    public final int getLayer() {
        return 2147483646;
    }
}
