/**
 * Timed map actions live in a doubly linked list that Main keeps in ascending sortKey order, each
 * with a 16.16 packed position whose tile and screen coordinates setPosition derives. Main drives
 * each action through updateIfChanged, which runs update for lifetime rules by type and then
 * onUpdate. Static helpers handle combat: launchAttack creates a MoveAction shot and scatters its
 * aim, and resolveImpact applies single-tile or area damage. explodeAt spawns a type 5 ring whose
 * update calls endEffect after 1000 ticks. The shared counters shotsInFlight and activeEffects
 * must each be decremented once per increment, and isIdle reports both at zero.
 */
public class ScheduledAction {

    public Main game;
    /**
     * List neighbours; findPrevActive and findNextActive walk them past inactive nodes.
     */
    public ScheduledAction prev;
    public ScheduledAction next;
    /**
     * Set by activate and cleared by deactivate; setPosition relinks and notifies Main only while
     * this is true.
     */
    public boolean active;
    /**
     * Starts false; a type 6 action draws only once it is set.
     */
    public boolean ready;
    /**
     * Gates onUpdate in updateIfChanged; the shot constructor sets it.
     */
    public boolean needsUpdate;

    /**
     * Tick of the last completed check; updateIfChanged runs update at most once per tick value.
     */
    public int lastCheckTick;
    public byte type;
    /**
     * Creation tick, from which every timed lifetime in update and render is measured.
     */
    public final int startTick;
    /**
     * For shots, the weapon row of table 13; for type 5 rings, radius + 1.
     */
    public int typeArg;
    public long position;
    /**
     * High and low halves of position, in 16.16 fixed point.
     */
    public int posX;
    public int posY;
    /**
     * posX and posY converted by Main.toScreen.
     */
    public int screenX;
    public int screenY;
    public byte variant;
    /**
     * Non-negative values are the side itself; a negative value is an index passed to
     * Main.actionAt for the owning action.
     */
    public byte sideIndex;
    /**
     * Shots in flight. Each launchAttack adds one, and it must be taken back exactly once, by
     * resolveImpact(..., true) or endShot.
     */
    private static int shotsInFlight;
    /**
     * Rings started by explodeAt and not yet ended by endEffect.
     */
    private static int activeEffects;
    public static final void reset() {
        shotsInFlight = 0;
        activeEffects = 0;
        // Soldier.hitCount is also decremented when a type 2 or 3 action expires in update.
        Soldier.hitCount = 0;
    }

    public static final void launchAttack(Soldier soldier) {
        // The shot starts at the soldier and aims at its cursor, takes the soldier's weapon as
        // typeArg and the soldier's side.
        MoveAction move = MoveAction.createPlanned(GameMidlet.mainMidlet, (byte) 21, soldier.getWeapon(), soldier.position, soldier.cursor.position, soldier.isPlayer, false);
        // Steps must be set before applyMissScatter, which reads move.steps as the shot distance.
        move.setSteps(distance(soldier.position, soldier.cursor.position));
        applyMissScatter(move, soldier);
        shotsInFlight++;
        GameMidlet.playSound(16);
    }

    /**
     * Beyond the table range the damage shrinks in proportion. With range 10, damage 40 and
     * distance 20 the result is 10 * 40 / 20 = 20.
     */
    public static final int scaledDamage(int arc, int distance, boolean melee, boolean fast) {
        // Column 2 of table 13 for the weapon serves as range; column 1 gives base damage.
        int range = maxSpeed(arc);
        int damage = rollBaseDamage(arc, melee, fast);
        if (distance > range) {
            damage = range * damage / distance;
        }
        return damage;
    }

    public static final int rollBaseDamage(int arc, boolean melee, boolean fast) {
        int baseDamage = minSpeed(arc);
        byte jitterRange;
        // Melee or fast attacks get the narrower jitter, so their damage stays nearer the base.
        if (melee || fast) {
            jitterRange = 8;
        } else {
            jitterRange = 4;
        }
        // Scales baseDamage by (jitterRange + roll) / 11. With baseDamage 22, jitterRange 8 and a
        // roll of 2, the result is 10 * 22 / 11 = 20.
        int adjusted = (jitterRange + GameMidlet.randomInt(11 - jitterRange)) * baseDamage / 11;
        // For arc 8 and up, unless noCounterStrike is set, an adjusted 30 becomes 20 at difficulty
        // 0 and 24 at difficulty 1. Other difficulties keep it.
        if (arc >= 8 && !Soldier.noCounterStrike) {
            if (Main.difficulty == 0) {
                adjusted = (adjusted << 1) / 3;
            } else if (Main.difficulty == 1) {
                adjusted = (adjusted << 2) / 5;
            }
        }
        return adjusted;
    }

    /**
     * hitChance is the chance to hit in percent. Only a failed roll moves the aim point
     * (targetPos), and steps are then recomputed from it.
     */
    private static final void applyMissScatter(MoveAction move, Soldier soldier) {
        int range = maxSpeed(move.typeArg);
        int distance = move.steps;
        // Computer soldiers gain 5 per difficulty level above 2 and lose 5 per level below;
        // difficulty 0 gives 10 less.
        int hitChance = 60 + GameMidlet.randomInt(40);
        if (!soldier.isPlayer) {
            hitChance += (Main.difficulty - 2) * 5;
        }
        if (distance > range) {
            // Beyond range the chance falls with the square of the distance. With range 5,
            // distance 10 and hitChance 80 it becomes 25 * 80 / 100 = 20.
            hitChance = range * range * hitChance / (distance * distance);
        }
        // A hit keeps targetPos and steps as they are.
        if (hitChance > GameMidlet.randomInt(100)) {
            return;
        }
        // missed: scatter the target point in a random direction
        long wobble = GameMidlet.subPacked(move.targetPos, move.origin);
        int maxWobble = 100 - hitChance;
        // The scatter grows with the miss margin and the length of the shot. hitChance 40 over 3
        // tiles (196608 units) gives 60 * 196608 / 500 = 23592, about a third of a tile.
        int wobbleLimit = maxWobble * (GameMidlet.abs(GameMidlet.getHigh(wobble)) + GameMidlet.abs(GameMidlet.getLow(wobble))) / 500;
        int angle = GameMidlet.randomInt(360);
        move.targetPos = GameMidlet.addPacked(move.targetPos, GameMidlet.packVector(angle, wobbleLimit));
        // Recomputing steps also recomputes stepX, stepY and the trail vector toward the new aim
        // point.
        move.setSteps(distance(move.origin, move.targetPos));
    }

    private static final int maxSpeed(int arc) {
        return GameMidlet.getTableValue(13, arc, 2);
    }

    private static final int minSpeed(int arc) {
        return GameMidlet.getTableValue(13, arc, 1);
    }

    /**
     * Only whole tiles count, so X 3.9 and X 5.0 are 2 apart.
     */
    public static final int distance(long from, long to) {
        int fromX = GameMidlet.getHigh(from) >> 16;
        int fromY = GameMidlet.getLow(from) >> 16;
        int toX = GameMidlet.getHigh(to) >> 16;
        return manhattan((GameMidlet.getLow(to) >> 16) - fromY, toX - fromX);
    }

    public static final int manhattan(int dx, int dy) {
        return GameMidlet.abs(dx) + GameMidlet.abs(dy);
    }

    public static final boolean canPass(MoveAction move, int x, int y, int px, int py, int travelled) {
        // Terrain is checked first; occupants only on a tile that terrain leaves open.
        if (Main.isObstructed(x, y, travelled)) {
            return false;
        }
        return canPassOccupants(move, x, y, px, py, travelled);
    }

    public static final boolean canPassOccupants(MoveAction move, int x, int y, int px, int py, int travelled) {
        // Nothing stops the flight on its own start tile (travelled below 1).
        if (travelled < 1) {
            return true;
        }
        // Applies beyond the first step and away from the start tile's diagonal neighbours. The
        // flight stops only when the point lies within 4 screen units of the tile anchor and a
        // conflicting action is there.
        if (travelled != 1 && (GameMidlet.abs(move.startTileX - x) != 1 || GameMidlet.abs(move.startTileY - y) != 1)) {
            // Offsets of the flight point from the packed point of tile (x, y), before conversion
            // to screen units.
            int offsetX = GameMidlet.abs(px - GameMidlet.getHigh(Main.packedAt(x, y)));
            int offsetY = GameMidlet.abs(py - GameMidlet.getLow(Main.packedAt(x, y)));
            if (Main.toScreen(offsetX) < 4 && Main.toScreen(offsetY) < 4) {
                if (!move.hasOtherAt(x, y)) {
                    return true;
                }
                return false;
            }
            return true;
        }
        Soldier soldier;
        // fromPlayer flights stop on computer soldiers, and other flights stop on player soldiers.
        if ((soldier = Main.soldierAt(x, y)) != null && (move.fromPlayer && !soldier.isPlayer || !move.fromPlayer && soldier.isPlayer)) {
            return false;
        }
        return true;
    }

    /**
     * Table radius 0 means a single-tile hit, and anything larger is an area blast. finished must
     * be true only once per launchAttack.
     */
    public static final void resolveImpact(MoveAction move, boolean finished) {
        int radius = GameMidlet.getTableValue(13, move.typeArg, 3);
        // Area blasts roll base damage with the narrow jitter and no range falloff; single-tile
        // hits use scaledDamage over the tile distance from origin.
        int power = radius >= 1 ? rollBaseDamage(move.typeArg, false, true) : scaledDamage(move.typeArg, distance(move.origin, move.position), false, false);
        if (radius == 0) {
            boolean hitSoldier = false;
            int x = move.getTileX();
            int y = move.getTileY();
            Soldier target;
            if ((target = Main.soldierAt(x, y)) != null) {
                // The soldier takes the damage with the shot origin as its source.
                target.damage(move.origin, power);
                hitSoldier = true;
                GameMidlet.playSound(15);
            }
            byte tile;
            // An indestructible tile or an exhausted budget leaves the tile intact, and a type 17
            // effect appears only when no soldier was hit.
            if (!Main.isDestructible(tile = Main.tileAt(x, y)) || Main.destructionLimited && Main.destructionBudget <= 0) {
                if (!hitSoldier) {
                    create(GameMidlet.mainMidlet, (byte) 17, 0, move.position);
                }
            } else if (tile != 41) {
                create(GameMidlet.mainMidlet, (byte) 18, 0, move.position);
                Main.setTile(x, y, (byte) 20, false);
                Main.refreshTile(x, y);
                Main.refreshTile(x - 1, y);
                Main.refreshTile(x, y - 1);
                Main.refreshTile(x - 1, y - 1);
            } else {
                // Tile 41 bursts instead, with power 100 and radius 2.
                explodeAt(move.getTileX(), move.getTileY(), 100, 2, false);
            }
        } else {
            explodeAt(move.getTileX(), move.getTileY(), power, radius, false);
        }
        if (finished) {
            // Only the call that ends a launched shot passes true, keeping the count balanced.
            shotsInFlight--;
            Main.onShotResolved();
        }
    }

    public static final void explodeAt(int x, int y, int power, int radius, boolean stagger) {
        // Counted before the ring exists, so the ring's endEffect after 1000 ticks brings the
        // count back.
        activeEffects++;
        // The ring's typeArg is radius + 1, so radius 1 draws size 16 for 600 ticks.
        create(GameMidlet.mainMidlet, (byte) 5, radius + 1, Main.packedAt(x, y));
        damageArea(x, y, power, radius, stagger);
        GameMidlet.playSound(13);
    }

    private static final void damageArea(int x, int y, int power, int radius, boolean stagger) {
        // damage drops by a tenth of the power per tile from the centre
        int falloff = power * 10 / 100;
        for (int row = y - radius; row <= y + radius; row++) {
            if (row < Main.mapRows && row >= 0) {
                for (int col = x - radius; col <= x + radius; col++) {
                    int tileDistance;
                    Soldier soldier;
                    // The square loop is cut to the diamond of Manhattan distance at most radius,
                    // clipped to the map.
                    if (col < Main.mapCols && col >= 0 && (tileDistance = manhattan(row - y, col - x)) <= radius && (soldier = Main.soldierAt(col, row)) != null) {
                        soldier.damage(Main.packedAt(x, y), power - (GameMidlet.abs(y - row) + GameMidlet.abs(x - col)) * falloff);
                        // With stagger every damaged soldier flinches; otherwise each flinches
                        // when randomInt(100) is below 40.
                        if (stagger || GameMidlet.randomInt(100) < 40) {
                            soldier.flinch();
                        }
                    }
                }
            }
        }
        Main.onAreaDamaged();
    }

    /**
     * Balances launchAttack for a shot that leaves the map without landing.
     */
    public static final void endShot() {
        shotsInFlight--;
    }

    public static final boolean isIdle() {
        if (shotsInFlight == 0 && activeEffects == 0) {
            return true;
        }
        return false;
    }

    public static final boolean noPendingEffects() {
        if (activeEffects == 0) {
            return true;
        }
        return false;
    }

    public static final void endEffect() {
        // Only the call that brings the count to zero runs onEffectsDone and then
        // resumeAfterEffects.
        activeEffects--;
        if (activeEffects == 0) {
            Main.onEffectsDone();
            Main.resumeAfterEffects();
        }
    }

    /**
     * Construction does not register the action; create or place does that.
     */
    public ScheduledAction(Main main, byte actionType, int arc) {
        game = main;
        type = actionType;
        typeArg = arc;
        startTick = Main.getTick();
        ready = false;
    }

    public static ScheduledAction create(Main main, byte actionType, int arc, long position) {
        ScheduledAction action = new ScheduledAction(main, actionType, arc);
        action.place(position);
        return action;
    }

    public void onBegin() {
    }

    public void onUpdate() {
    }

    public boolean canInterrupt() {
        return true;
    }

    public boolean conflictsWith(ScheduledAction other) {
        return false;
    }

    public boolean blocksOthers() {
        switch (type) {
            case 16:
                return true;
            default:
                return false;
        }
    }

    public boolean update() {
        switch (type) {
            case 2:
            case 3:
                // Types 2 and 3 expire after defaultDuration, reduce Soldier.hitCount and report
                // completion once no shots or effects remain.
                int itemDuration = currentTick() - startTick;
                if (itemDuration > defaultDuration()) {
                    removeSelf();
                    Soldier.hitCount--;
                    if (isIdle() && noPendingEffects()) {
                        Main.onEffectsDone();
                    }
                    return false;
                }
                break;
            case 5:
                int ringDuration = currentTick() - startTick;
                // Rings last 1000 ticks whatever their drawn span, then release their count
                // through endEffect.
                if (ringDuration > 1000) {
                    endEffect();
                    removeSelf();
                    return false;
                }
                break;
            case 6:
                // Type 6 is removed when its tile is invalid or costs more than 10.
                if (!Main.isTileValid(getTileX(), getTileY())) {
                    removeSelf();
                    return false;
                }
                if (Main.tileCost(Main.packedAt(getTileX(), getTileY())) > 10) {
                    removeSelf();
                    return false;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Types 7 to 16 and 20 never expire here.
                break;
            case 15:
            case 16:
                break;
            case 20:
                break;
            case 19:
                if (noPendingEffects()) {
                    // Type 19 calls tickRound on each update while no effects are pending.
                    Main.tickRound();
                }
                // also expires after the default duration
            default:
                int duration = currentTick() - startTick;
                if (duration > defaultDuration()) {
                    removeSelf();
                    return false;
                }
        }
        return true;
    }

    public void render() {
        switch (type) {
            case 2:
            case 3:
                Main.drawActor(this, this.screenX, this.screenY);
                return;
            case 5:
                int ringDuration = currentTick() - startTick;
                // The ring shows for 300 * typeArg ticks at size 8 * typeArg. typeArg 2 gives
                // 600 ticks and size 16.
                if (ringDuration < 300 * typeArg) {
                    Main.drawRing(this.screenX, this.screenY, typeArg << 3, currentTick() - startTick, 300 * typeArg);
                    return;
                }
                return;
            case 6:
                if (!ready) {
                    return;
                }
                Main.drawSprite8(this.screenX, this.screenY, 24, 0, 3, 3, 8, 8);
                return;
            case 9:
                Main.drawMarker(this);
                return;
            case 16:
                Main.drawSprite8(this.screenX, this.screenY, 91, 0, 0, 0, 8, 8);
                return;
            case 17:
            case 18:
                return;
            case 19:
                return;
            case 20:
                // The frame alternates between 0 and 1 every two tickCount values.
                Main.drawSprite8(this.screenX, this.screenY, 106, GameMidlet.tickCount >> 1 & 1, 0, 0, 0, 0);
                return;
            default:
                return;
        }
    }

    public static int defaultDuration() {
        return 1000;
    }

    public int sortKey() {
        switch (type) {
            case 2:
            case 3:
                // Types 2 and 3 take the highest key and type 5 the third highest.
                return Integer.MAX_VALUE;
            case 5:
                return 2147483645;
            default:
                // Tile-based keys are row-major with 256 columns, so tile (5,3) gives 773. The
                // order holds only while tileX stays below 256.
                return (getTileY() << 8) + getTileX();
        }
    }

    public final ScheduledAction findPrevActive() {
        if (prev == null) {
            return null;
        }
        if (prev.active) {
            return prev;
        }
        // Recursion goes one level deeper for each inactive node passed.
        return prev.findPrevActive();
    }

    public final ScheduledAction findNextActive() {
        if (next == null) {
            return null;
        }
        if (next.active) {
            return next;
        }
        return next.findNextActive();
    }

    public final void removeSelf() {
        Main.releaseAction(this);
    }

    public final void activate() {
        this.active = true;
        // The current tick is recorded so that updateIfChanged skips the activation tick.
        this.lastCheckTick = currentTick();
        this.onBegin();
    }

    public final void deactivate() {
        this.active = false;
        // Only prev is cleared; next keeps its value.
        this.prev = null;
    }

    /**
     * Runs update at most once per tick. onUpdate runs only when update returned true, the action
     * is still active and needsUpdate is set.
     */
    public final void updateIfChanged() {
        int tick;
        // A second call within the same tick does nothing.
        if (this.lastCheckTick == (tick = currentTick())) {
            return;
        }
        if (this.update() && this.active) {
            if (!this.active) {
                return;
            }
            if (!this.needsUpdate) {
                this.lastCheckTick = tick;
                return;
            }
            this.onUpdate();
            this.lastCheckTick = tick;
        }
    }

    public static int currentTick() {
        return Main.getTick();
    }

    public final void relink() {
        ScheduledAction before = findPrevActive();
        ScheduledAction after = findNextActive();
        int key = this.sortKey();
        // Relinking happens only when the order is broken, when the next active key is at or below
        // this key or the previous active key is above it. Moving to key 773 with a next key of
        // 700 triggers it.
        if (after != null && after.sortKey() <= key || before != null && before.sortKey() > key) {
            Main.unchain(this);
            Main.chain(this, before, after);
        }
    }

    public static final void link(ScheduledAction first, ScheduledAction second) {
        // Either end may be null, which makes the other the list end.
        if (first != null) {
            first.next = second;
        }
        if (second != null) {
            second.prev = first;
        }
    }

    public final void place(long position) {
        // The action is not active yet, so setPosition only sets the fields and skips relink.
        this.setPosition(position);
        Main.registerAction(this);
    }

    public final void setPosition(long position) {
        // An unchanged position returns at once, so it neither relinks nor calls Main.moved.
        if (this.position == position) {
            return;
        }
        long old = this.position;
        this.position = position;
        this.posX = GameMidlet.getHigh(this.position);
        this.posY = GameMidlet.getLow(this.position);
        this.screenX = Main.toScreen(this.posX);
        this.screenY = Main.toScreen(this.posY);
        if (!this.active) {
            return;
        }
        // The list order must be repaired for the new sortKey before Main.moved gets the old
        // position.
        this.relink();
        Main.moved(this, old);
    }

    public final int getTileX() {
        // The arithmetic shift rounds down, so negative coordinates give negative tiles.
        return this.posX >> 16;
    }

    public final int getTileY() {
        return this.posY >> 16;
    }

    public final byte getSide() {
        if (sideIndex < 0) {
            // Ownership is followed until an action with a non-negative sideIndex gives the side.
            return (Main.actionAt(sideIndex)).getSide();
        }
        return sideIndex;
    }

    public final ScheduledAction getOwner() {
        if (sideIndex >= 0) {
            return null;
        }
        return Main.actionAt(sideIndex);
    }

    public final boolean hasOtherAt(int x, int y) {
        // The check starts with the first action on the tile and then follows getOwner from each
        // action checked. It is true as soon as one blocks others and this action conflicts with
        // it.
        ScheduledAction cur = Main.firstActionAt(x, y);
        while (cur != null) {
            if (cur != this && cur.blocksOthers() && this.conflictsWith(cur)) {
                return true;
            }
            cur = cur.getOwner();
        }
        return false;
    }
}
