/**
 * Moves a marker that serves either as a cursor order or as a flying shot, driven through the
 * ScheduledAction update cycle. A cursor order (mode 0 and up, from createOrder) moves one tile
 * per direction input while the selected player soldier aims, and refreshPathState recomputes its
 * distance from origin and whether the path is blocked. A shot (mode -1, from createPlanned) gets
 * its per-tick velocity toward targetPos from setSteps. onUpdate then advances it in time slices,
 * checking terrain and occupants on each tile, until it hits or leaves the map. Either end sets
 * finished, and the next update removes the shot.
 */
public final class MoveAction extends ScheduledAction {

    public static final int KIND_SCOUT = Main.typeId(3);
    public static final int KIND_MEDIUM = Main.typeId(4);
    public static final int KIND_HEAVY = Main.typeId(7);

    /**
     * Set only for planned shots; onUpdate measures flight time from it.
     */
    private int createdTick;
    /**
     * Tile distance from origin to the current position, refreshed by refreshPathState after
     * placement and after each cursor step.
     */
    public int lastDistance;
    /**
     * Start point packed as X in the high half and Y in the low half, both 16.16 fixed point, so
     * shifting a half right by 16 gives its tile.
     */
    public long origin;
    /**
     * Tile distance to the aim point. setSteps divides by steps << 1, so it must be above zero,
     * and onUpdate compares travelled tiles against it for the stop chances.
     */
    public int steps;
    /**
     * Movement along X for every 120 ticks of flight, in 16.16 units, from setSteps.
     */
    private int stepX;
    private int stepY;
    /**
     * Angle of the whole offset to the target, from packedAngle.
     */
    private int stepDirection;
    /**
     * Packed cos and sin of stepDirection scaled by KIND_MEDIUM, used only as the trail vector in
     * render.
     */
    private long stepVector;
    /**
     * Aim point of a shot; applyMissScatter may move it before steps are final.
     */
    public long targetPos;
    public boolean pathChanged;
    /**
     * Cursor orders keep the mode passed to createOrder; the shot constructor sets -1, which
     * update, render and blocksOthers test.
     */
    public int mode;
    /**
     * Facing compared in tryStep with the opposite of the pressed direction.
     */
    private byte ownerFacing;
    /**
     * Tile distance from origin at the start of the last onUpdate; render draws the trail only
     * once it is above zero.
     */
    public int tilesTravelled;
    /**
     * Start tile of a shot; onUpdate and canPassOccupants measure travelled tiles from it.
     */
    public int startTileY;
    public int startTileX;
    /**
     * Side that fired the shot, deciding which soldiers canPassOccupants stops it on.
     */
    public boolean fromPlayer;
    /**
     * Set by onUpdate on impact or on leaving the map; update then removes the shot.
     */
    public boolean finished;
    public int range;

    /**
     * Returning false after removeSelf makes updateIfChanged skip onUpdate for this tick.
     */
    public final boolean update() {
        // Mode 0 and up is a cursor order that steps only while the selected player soldier has a
        // cursor or is firing. A negative mode is a shot, released once finished is set.
        if (mode >= 0) {
            Soldier selected;
            if (((selected = Main.getSelected()) != null) && (selected.hasCursor() || selected.isFiring()) && selected.isPlayer) {
                tryStep();
            }
        } else if (finished) {
            removeSelf();
            return false;
        }
        return true;
    }

    private final void tryStep() {
        // No step while the selected soldier's state is 6, 9 or 10.
        if (Main.getSelected().state == 6 || Main.getSelected().state == 10 || Main.getSelected().state == 9) {
            return;
        }
        // A nonzero pending direction from Main replaces the polled key bits.
        int dir = GameMidlet.getDirectionBits();
        byte pending;
        if (((pending = (byte) Main.pendingDirection()) != 0)) {
            dir = pending;
        }
        if (dir == 0) {
            return;
        }
        // The target tile is the current tile plus the offset that keysToDx and keysToDy give for
        // the direction bits.
        int nx = getTileX() + GameMidlet.keysToDx(dir);
        int ny = getTileY() + GameMidlet.keysToDy(dir);
        // A step off the map is ignored and leaves position, lastDistance and pathChanged
        // unchanged.
        if (!Main.isInBounds(nx, ny)) {
            return;
        }
        // For type 1 outside mode 2, the key matching ownerFacing may not step off the origin's row
        // or column. Such a step shows message 37 instead.
        if (this.mode != 2 && this.type == 1 && GameMidlet.oppositeDirection(dir) == this.ownerFacing && (nx != this.getTileX() && this.getTileX() == GameMidlet.getHigh(this.origin) >> 16 || ny != this.getTileY() && this.getTileY() == GameMidlet.getLow(this.origin) >> 16)) {
            Main.showMessage(GameMidlet.getString(37));
            return;
        }
        // centre of the new tile in 16.16 fixed point
        long here;
        Main.focusOn(here = GameMidlet.packPair(Main.tileToPixel(nx) + 32768, Main.tileToPixel(ny) + 32768));
        // The marker sits 2 units, a tiny fraction of a tile in 16.16, below the tile centre on Y.
        this.setPosition(GameMidlet.addPacked(here, GameMidlet.packPair(0, 2)));
        // Path state must be recomputed from the new position before the screen is refreshed, so
        // the redraw shows the current lastDistance and pathChanged.
        this.refreshPathState();
        GameMidlet.refreshScreen();
    }

    public final void refreshPathState() {
        // Origin tile (3,4) and current tile (5,2) give lastDistance 2 + 2 = 4.
        this.lastDistance = ScheduledAction.distance(this.origin, this.position);
        // pathChanged is true only away from the origin tile, and only when pathBlocked reports it.
        this.pathChanged = this.getTileX() != GameMidlet.getHigh(this.origin) >> 16 || this.getTileY() != GameMidlet.getLow(this.origin) >> 16 ? Main.pathBlocked(this.origin, this.position) : false;
    }

    /**
     * The key lies above the 2147483645 of type 5 rings and below the Integer.MAX_VALUE of types 2
     * and 3, so relink orders these actions after every tile-based key.
     */
    public final int sortKey() {
        return Integer.MAX_VALUE - 1;
    }

    public final boolean canInterrupt() {
        return false;
    }

    /**
     * Cursor-order constructor; createOrder fills in the rest.
     */
    private MoveAction(Main game, byte opcode, int arc, long origin) {
        super(game, opcode, arc);
        this.origin = origin;
    }

    /**
     * Shot constructor. mode -1 marks the shot, and needsUpdate lets updateIfChanged call
     * onUpdate. createdTick fixes the flight clock, and the start tile is cached for travelled
     * counts.
     */
    private MoveAction(Main game, byte opcode, int arc, long origin, long targetPos, boolean playerSide) {
        super(game, opcode, arc);
        this.origin = origin;
        this.targetPos = targetPos;
        this.createdTick = Main.getTick();
        this.mode = -1;
        this.startTileY = GameMidlet.getLow(this.origin) >> 16;
        this.startTileX = GameMidlet.getHigh(this.origin) >> 16;
        this.tilesTravelled = 0;
        this.needsUpdate = true;
        this.finished = false;
        this.fromPlayer = playerSide;
    }

    /**
     * Origin tile (2,2) to target (5,2) gives dx 196608, steps 3 and stepX 196608 / 6 = 32768,
     * half a tile per 120 ticks.
     */
    public final void setSteps(int steps) {
        this.steps = steps;
        int dx = GameMidlet.getHigh(this.targetPos) - GameMidlet.getHigh(this.origin);
        int dy = GameMidlet.getLow(this.targetPos) - GameMidlet.getLow(this.origin);
        this.stepX = dx / (steps << 1);
        this.stepY = dy / (steps << 1);
        this.stepDirection = GameMidlet.packedAngle(GameMidlet.packPair(dx, dy));
        this.stepVector = GameMidlet.packPair(GameMidlet.cosScaled(this.stepDirection, KIND_MEDIUM), GameMidlet.sinScaled(this.stepDirection, KIND_MEDIUM));
    }

    public static MoveAction createOrder(Main game, byte type, int typeArg, long origin, int range, byte ownerFacing, int mode) {
        MoveAction action = new MoveAction(game, type, typeArg, origin);
        action.pathChanged = true;
        action.range = range;
        action.ownerFacing = ownerFacing;
        action.mode = mode;
        // place sets position and registers the action, and it must come before refreshPathState,
        // which reads position. At the origin tile pathChanged comes out false.
        action.place(origin);
        action.refreshPathState();
        Main.focusOn(origin);
        return action;
    }

    /**
     * The caller must call setSteps before the first onUpdate, since the step fields start at
     * zero.
     */
    public static MoveAction createPlanned(Main game, byte type, int typeArg, long origin, long targetPos, boolean playerSide, boolean isPlayerAction) {
        MoveAction action = new MoveAction(game, type, typeArg, origin, targetPos, playerSide);
        action.place(origin);
        return action;
    }

    /**
     * Modes 0, 1 and 3 draw the actor 2 pixels left of the anchor, mode 2 draws the alternate
     * actor and mode 4 draws nothing.
     */
    public final void render() {
        switch (mode) {
            case 0:
            case 1:
            case 3:
                Main.drawActor(this, screenX - 2, screenY);
                break;
            case 2:
                Main.drawActorAlt(this, screenX - 2, screenY);
            case 4:
                break;
            default:
                // A shot draws its trail, 6 pixels up, only after onUpdate has measured some
                // distance.
                if (this.tilesTravelled > 0) {
                    Main.drawTrail(screenX, screenY - 6, stepVector, 0xFFFFFF);
                }
        }
    }

    public final void onUpdate() {
        // The tiles already flown count as 120 ticks each of flight time already simulated.
        this.tilesTravelled = ScheduledAction.distance(this.origin, this.position);
        int elapsed = Main.getTick() - this.createdTick;
        int turnDuration = 120 * this.tilesTravelled;
        // With elapsed 200 and one tile flown, turnDuration is 120 and slice is 60, so consumed is
        // 180. The loop moves 60 ticks' worth, takes the next slice of 20 and ends at consumed
        // 200.
        int slice = GameMidlet.min(60, elapsed - turnDuration);
        int consumed = turnDuration + slice;
        boolean hit = false;

        int cx = this.posX;
        int cy = this.posY;
        int tileX = this.posX >> 16;
        int tileY = this.posY >> 16;
        // catch up in slices of at most 60 ticks until the flight time is used or something is hit
        while (consumed < elapsed) {
            cx += this.stepX * slice / 120;
            cy += this.stepY * slice / 120;
            int px = cx >> 16;
            int py = cy >> 16;
            slice = GameMidlet.min(60, elapsed - consumed);
            consumed += slice;
            // Manhattan tile distance from the start tile to the tile the point is now on.
            int travelled = GameMidlet.abs(this.startTileY - py) + GameMidlet.abs(this.startTileX - px);
            // On the tile last passed, only occupants are checked again, not terrain.
            if (px == tileX && py == tileY) {
                if (ScheduledAction.canPassOccupants(this, px, py, cx, cy, travelled)) {
                    continue;
                }
                hit = true;
                break;
            }
            if (ScheduledAction.canPass(this, px, py, cx, cy, travelled)) {
                // While fewer than steps - 1 tiles from the start, a clear tile is always passed.
                // Farther out, a tile stops the shot 20 times in 100, or 50 at exactly steps or
                // steps - 1.
                if (travelled < this.steps - 1) {
                    tileX = px;
                    tileY = py;
                    continue;
                }
                int chance = 20;
                if (travelled == this.steps - 1 || travelled == this.steps) {
                    chance += 30;
                }
                if (GameMidlet.randomInt(100) >= chance) {
                    tileX = px;
                    tileY = py;
                    continue;
                }
            }
            // Reached when terrain or an occupant blocks the tile or the stop roll succeeds.
            hit = true;
            break;
        }
        if (cx != this.posX || cy != this.posY) {
            // A point outside the map ends the flight through endShot without an impact and
            // without moving the marker.
            if (cx >= Main.mapCols << 16 || cy >= Main.mapRows << 16 || cx < 0 || cy < 0) {
                ScheduledAction.endShot();
                this.finished = true;
                return;
            }
            Main.focusOn(this.position);
            this.setPosition(GameMidlet.packPair(cx, cy));
        }
        if (hit) {
            // resolveImpact with true closes this shot's count in shotsInFlight.
            ScheduledAction.resolveImpact(this, true);
            this.finished = true;
        }
    }

    public final boolean conflictsWith(ScheduledAction other) {
        // Dead soldiers never conflict. A computer soldier that is not ready is ignored whenever
        // randomInt(100) exceeds 25.
        if (other.type == 0 && (((Soldier) other).isDead() || !((Soldier) other).isPlayer && !((Soldier) other).ready && GameMidlet.randomInt(100) > 25)) {
            return false;
        }
        // Apart from those soldiers, everything but type 16 conflicts.
        if (other.type != 16) {
            return true;
        }
        return false;
    }

    public final boolean blocksOthers() {
        // Only shots (negative mode) count as blockers in hasOtherAt; cursor orders never do.
        if (mode >= 0) {
            return false;
        }
        return true;
    }
}
