/**
 * Runs one unit on the map: its facing, move budget, health and armour, equipment, and a small
 * state machine that advances once per tick. onUpdate dispatches on stateType to a handler for
 * idle input, turning, stepping, using a tile, skipping, firing, being chased, borrowing or
 * healing, and setState enters a state, resets its tick count and charges its move cost through
 * getTypeCost. think chooses the next action on its own, from queued orders, a target in sight, a
 * route or a patrol, while handleIdle turns player keys into the same actions and handleOrder
 * resolves the aim cursor held in pendingAction. onTurnStart refills moves, scaled down by wounds
 * and cut to nothing by rest, and save and load write and read one fixed field sequence. The
 * static skipAnimations, damageLabelCount and keyLock are shared by every unit.
 */
public final class Unit extends Entity {
    /**
     * Facing as a direction code; patrol cycles 8, 1, 2 and 4, and setDirection ignores 0.
     */
    public byte direction;
    /**
     * Walk animation counter read by getFrameIndex; it is raised during a step and reset whenever
     * a turn, step or idle begins.
     */
    private byte stepCounter;
    /**
     * Current state: 0 idle, 1 turn, 2 step, 3 use, 4 skip, 6 fire, 7 chased, 8 borrow, 10 heal;
     * onUpdate sends any other value back to idle.
     */
    public byte stateType;
    /**
     * Argument given to setState; turns and steps store their direction here.
     */
    private int stateArg;
    /**
     * Ticks spent in the current state; setState resets it to 0.
     */
    private int stateTicks;
    /**
     * Moves left this turn; every write goes through setMoves, which clamps it and rebuilds label.
     */
    private int movesLeft;
    /**
     * Per-turn move budget from table 12 stat 1, shifted by setWeapon and setArmour as equipment
     * changes.
     */
    public int maxMoves;
    public String label;
    /**
     * Set by halt; it blocks non-AI calls of think and becomes a state 4 skip in handleIdle.
     */
    private boolean waiting;
    /**
     * Armour pool that takes damage before health, refilled by setArmour and regenerated in
     * onTurnStart.
     */
    public int armourPoints;
    public int maxHealth;
    /**
     * Health; exactly 0 means dead.
     */
    private int health;
    public String healthText;
    /**
     * Picks Main.items2 or Main.actors as the array that targetIndex indexes, and with rank
     * decides isOwned.
     */
    public boolean isPlayerOwned;
    /**
     * Current player order as tested in this class: 0 none, 1 aiming, 2 picking a unit, 3
     * borrowing.
     */
    public byte orderType;
    /**
     * Equipment slots: index 0 weapon row in table 13, index 1 armour row in table 14, index 2
     * subtype; -1 means empty.
     */
    private byte[] typeIds;
    /**
     * Starts at -1; a value of 0 or above makes a non-player unit count as owned.
     */
    public int rank;
    public int unitType;
    /**
     * Index of the target in sight, into Main.items2 or Main.actors depending on isPlayerOwned.
     */
    public int targetIndex;
    /**
     * Above 0 means a target is in sight; -1 and 0 do not.
     */
    public int targetDistance;
    /**
     * -1 when inactive; while 0 or above it blocks the turn toward an attacker and patrol, and
     * onTurnStart counts it down.
     */
    public int fireCooldown;
    public byte hitDirection;
    public boolean hasHitDirection;
    /**
     * Turns of rest left; onTurnStart rolls each turn whether the rest goes on.
     */
    public int restTimer;
    /**
     * True while resting or asleep; think does nothing for such a unit, and type 14 draws its
     * alternate connector.
     */
    public boolean hasRested;
    /**
     * One-shot request that think serves by calling Main.collectKeys.
     */
    public boolean pendingKeyHandover;
    /**
     * 0 none, 1 patrol; modes 2, 3 and 4 follow the route given by routeIndex and routeStep.
     */
    public byte routeMode;
    /**
     * Queued order for think: -1 none, 1 face and use, 2 face and step, 3 attack an entry of
     * Main.items2.
     */
    public byte orderKind;
    /**
     * Direction for orders 1 and 2 and the heading for patrol; for order 3 it holds an index into
     * Main.items2.
     */
    public byte orderDirection;
    /**
     * Set during patrol; while true, non-AI calls of think return false until onTurnStart clears
     * it.
     */
    private boolean isStarting;
    public int routeStep;
    public int routeIndex;
    public byte targetKey;
    public byte flag;
    /**
     * Position in think's three-call attack sequence: aim, fire, reset.
     */
    public int attackStep;
    /**
     * Shot countdown for weapons 4 and 7, refilled by setWeapon; -1 for other weapons.
     */
    private int shotsLeft;
    /**
     * Aim cursor entity; non-null means the unit is aiming, and handleOrder, handleBorrow and
     * handleHeal read its tile.
     */
    public Projectile pendingAction;
    /**
     * While set, every state costs 0 and no moves are spent.
     */
    public static boolean skipAnimations;
    public static int damageLabelCount;
    /**
     * Reset to true at each turn start and cleared by canAttackTarget for an unowned unit with
     * flag 0.
     */
    public boolean canAct;
    /**
     * Shared by all units, so keys 55, 57 and 48 act once per press whichever unit is selected.
     */
    private static boolean keyLock;

    /**
     * Stats come from row unitType of table 12: stat 1 gives maxMoves and stat 0 gives maxHealth.
     * health itself stays 0, so isDead is true, until onActivate or load calls setHealth. All
     * three equipment slots start at -1, which setWeapon and setArmour treat as nothing to refund.
     */
    public Unit(Main midlet, byte entityKind, int index, boolean owned, int type) {
        super(midlet, entityKind, index);
        super.needsUpdate = true;
        this.isPlayerOwned = owned;
        this.unitType = type;
        this.maxMoves = Main.getTableValue(12, this.unitType, 1);
        this.maxHealth = Main.getTableValue(12, this.unitType, 0);
        this.typeIds = new byte[3];
        for (int i = 0; i < 3; ++i) {
            this.typeIds[i] = -1;
        }
        // Route, order, target and cooldown fields start at -1, and orderKind -1 matches no case
        // in think's order switch.
        this.routeStep = -1;
        this.routeIndex = -1;
        this.routeMode = 0;
        this.orderKind = -1;
        this.targetKey = -1;
        this.pendingKeyHandover = false;
        this.shotsLeft = -1;
        this.fireCooldown = -1;
        this.targetDistance = -1;
    }

    public final void onActivate() {
        this.direction = 4;
        this.stepCounter = 0;
        this.waiting = false;
        this.rank = -1;
        this.restTimer = 0;
        this.hasRested = false;
        this.targetKey = -1;
        // Health is refilled before orders are cancelled; setMoves runs before idle, and idle's
        // state 0 costs nothing.
        this.setHealth(this.maxHealth);
        this.cancelOrders();
        this.setMoves(this.maxMoves);
        this.idle();
    }

    /**
     * Hidden units are drawn only when dead, owned, spotted, or Main.revealAllUnits is set. A dead
     * type 14 unit is drawn with nothing at all.
     */
    public final void draw() {
        if (!this.isDead() && !this.isOwned() && !super.spotted && !Main.revealAllUnits) {
            return;
        }
        if (this.unitType == 14) {
            // For type 14 the connector offset is 1 while hasRested is set, and this type never
            // gets a health bar.
            int off = 0;
            if (this.hasRested) {
                off = 1;
            }
            if (this.isDead()) {
                return;
            }
            Main.drawConnector(this.getTileX(), this.getTileY(), super.pixelX, super.pixelY, off, this.direction);
            if (this.hasTargetInSight()) {
                Main.drawMarker(super.pixelX - 5, super.pixelY - 13);
            }
            return;
        }
        if (this.isDead()) {
            // A corpse is a fixed 12 by 12 frame of tile 83, offset 5 pixels right and down (6 -
            // 1), with no health bar.
            Main.drawMapSprite(super.pixelX + 6 - 1, super.pixelY + 6 - 1, 83, 0, 0, 0, 12, 12, false, false);
            return;
        }
        // ox and oy are only the health bar origin, since the sprite is drawn at col and row; the
        // default fits a 16-pixel sprite, and types 0 and 11 shift it for their 14 and 20 pixel
        // sizes.
        int ox = super.pixelX - 16 + 6 + 1;
        int oy = super.pixelY - 16;
        // Passed to drawMapSprite; true when Main.isSolidAt reports this unit's tile as not solid.
        boolean inWater = !Main.isSolidAt(this.getTileX(), this.getTileY());
        boolean selected = Main.currentUnit == this;
        int col = super.pixelX;
        int row = super.pixelY;
        int tile;
        int seqA;
        int seqB;
        int w;
        int h;
        // Sprite tile by type: 0 uses tile 12 at 14 pixels, 1 to 6 use tile 13, 11 uses tile 69 at
        // 20 pixels, and any other type uses 65 + (type - 7) at 16 pixels, so type 9 draws tile
        // 67. Every branch takes its frame from getFrameIndex.
        if (this.unitType <= 6) {
            if (this.unitType == 0) {
                ox = super.pixelX - 14 + 6 + 2;
                oy = super.pixelY - 14;
                tile = 12;
                seqA = this.getFrameIndex();
                seqB = 4;
                w = 3;
                h = 14;
                Main.drawMapSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
            } else {
                tile = 13;
                seqA = this.getFrameIndex();
                seqB = 4;
                w = 3;
                h = 16;
                Main.drawMapSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
            }
        } else if (this.unitType == 11) {
            ox = super.pixelX - 20 + 6 - 2;
            oy = super.pixelY - 20;
            tile = 69;
            seqA = this.getFrameIndex();
            seqB = 4;
            w = 3;
            h = 20;
            Main.drawMapSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
        } else {
            tile = (65 + (this.unitType - 7));
            seqA = this.getFrameIndex();
            seqB = 4;
            w = 3;
            h = 16;
            Main.drawMapSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
        }
        // While armourPoints is positive, the bar shows it against the armour's stat 1 instead of
        // health.
        if (this.armourPoints > 0) {
            Main.drawHealthBar(this, ox, oy, this.armourPoints, Main.getTableValue(14, this.typeIds[1], 1), 0x88DDFF);
        } else {
            Main.drawHealthBar(this, ox, oy, this.health, this.maxHealth, 0xCC0000);
        }
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }

    /**
     * A type 16 entity never blocks: an owned unit plays sound 10 and removes it, while an unowned
     * one passes over it. Otherwise a living unit blocks every entity except a dead one of type 0,
     * which is cast to Unit to ask isDead, and a dead unit blocks nothing.
     */
    @Override
    public final boolean blocksSprite(Entity target) {
        if (target.type == 16 && this.isOwned()) {
            Main.playSfx(10);
            target.remove();
            return false;
        }
        if (target.type == 16 && !this.isOwned()) {
            return false;
        }
        if (!this.isDead()) {
            if (target.type == 0) {
                if (((Unit) target).isDead()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean isSolid() {
        return true;
    }

    /**
     * With waiting set, think refuses non-AI calls, and when this is the selected owned unit,
     * handleIdle turns it into the state 4 skip on its next tick and clears waiting.
     */
    public final void halt() {
        this.waiting = true;
        this.cancelOrders();
    }

    /**
     * Runs one tick of the current state, whose entry cost setState has already charged. States 7,
     * 10 and 8 are checked before the switch and return at once, and any state the switch does not
     * list, such as 5 or 9, drops back to idle.
     */
    @Override
    public final void onUpdate() {
        // The cursor follows this unit only when it is selected, idle, not aiming, Entity.isIdle()
        // holds, and it is either player-owned or spotted.
        boolean selected = Main.currentUnit == this && (Main.isUsingActors() && this.stateType == 0 && this.pendingAction == null && Entity.isIdle() && (this.isPlayerOwned || super.spotted));
        if (selected) {
            Main.scrollToCell(super.position);
        }
        if (this.stateType == 7) {
            this.handleChased();
            return;
        }
        if (this.stateType == 10) {
            this.handleHeal();
            return;
        }
        if (this.stateType == 8) {
            this.handleBorrow();
            return;
        }
        switch (this.stateType) {
            case 6: {
                this.handleFire();
                break;
            }
            case 0: {
                this.handleIdle();
                break;
            }
            case 1: {
                this.handleTurn();
                break;
            }
            case 2: {
                this.handleStep();
                break;
            }
            case 3: {
                this.handleUse();
                break;
            }
            case 4: {
                this.handleSkip();
                break;
            }
            default: {
                this.idle();
                break;
            }
        }
    }

    /**
     * Picks one next action and reports whether anything happened: true while a non-idle state is
     * still running, or when this call turned, stepped, aimed, fired, changed orders or handed
     * over keys, and false when nothing could be done. Checks run in priority order: hit
     * direction, orderKind, key handover, attack on a target in sight, route following, then
     * patrol. With aiCall true it ignores waiting and isStarting and skips the turn toward an
     * attacker.
     */
    public final boolean think(boolean aiCall) {
        if (!this.isStateIdle()) {
            return true;
        }
        // An idle resting unit does nothing, while waiting and isStarting block only calls with
        // aiCall false.
        if (this.hasRested || !aiCall && (this.isStarting || this.waiting)) {
            return false;
        }
        // This turns toward the last attacker. It needs cost 1, no target in sight and no cooldown.
        // The flag is cleared even when the facing already matches.
        if (!aiCall && this.hasHitDirection && !this.hasTargetInSight() && this.canAfford(1) && this.fireCooldown < 0) {
            if (this.hitDirection != 0 && this.hitDirection != this.direction) {
                this.setFacing(this.hitDirection);
            }
            this.hasHitDirection = false;
            return true;
        }
        // Each order first spends a call turning to orderDirection and acts on a later call. If
        // the order's cost cannot be paid, the switch falls through to the checks below it.
        switch (this.orderKind) {
            case 1: {
                if (this.orderDirection != 0 && this.canAfford(3)) {
                    if (this.orderDirection != this.direction) {
                        this.setFacing(this.orderDirection);
                        return true;
                    }
                    // orderKind is cleared before tryUseFront, so the use is tried only once even
                    // if the front tile turns out to be unusable.
                    this.orderKind = -1;
                    this.tryUseFront();
                    return true;
                }
                break;
            }
            case 2: {
                if (this.orderDirection != 0 && this.canAfford(2)) {
                    if (this.orderDirection != this.direction) {
                        this.setFacing(this.orderDirection);
                        return true;
                    }
                    if (this.tryStep(this.orderDirection)) {
                        this.orderKind = -1;
                        return true;
                    }
                    // A blocked step keeps orderKind 2, so the next call tries it again.
                    return false;
                }
                break;
            }
            case 3: {
                // For order 3, orderDirection is an index into Main.items2, and the order is
                // dropped once that unit is dead or Main.isPathClear fails.
                if (this.orderDirection >= 0 && this.orderDirection < Main.itemCount && this.canAfford(6)) {
                    final long tp = Main.items2[this.orderDirection].position;
                    if (!Main.items2[this.orderDirection].isDead() && Main.isPathClear(this.position, tp)) {
                        this.setTarget(tp);
                        this.setState((byte) 6, 0);
                        return true;
                    }
                    this.orderKind = -1;
                    return true;
                }
                break;
            }
        }
        // The handover is one-shot: the flag is cleared after Main.collectKeys, and the call
        // counts as an action.
        if (this.pendingKeyHandover) {
            Main.collectKeys();
            this.pendingKeyHandover = false;
            return true;
        }
        // The attack spreads over three calls through attackStep: step 0 aims at the target's
        // position and sets Main.waitStep, step 1 enters fire state 6, and step 2 resets to 0.
        // onTurnStart also puts attackStep back to 0.
        if (this.typeIds[0] >= 0 && this.hasTargetInSight() && this.canAfford(6) && this.routeMode != 4) {
            switch (this.attackStep) {
                case 0: {
                    // targetIndex indexes Main.items2 for player-owned units and Main.actors
                    // otherwise.
                    final Unit t = this.isPlayerOwned ? Main.items2[this.targetIndex] : Main.actors[this.targetIndex];
                    this.setTarget(t.position);
                    Main.waitStep = true;
                    break;
                }
                case 1: {
                    this.setState((byte) 6, 0);
                    break;
                }
                default: {
                    this.attackStep = 0;
                    return !aiCall;
                }
            }
            ++this.attackStep;
            return true;
        } else {
            // Path following needs more than 18 moves in mode 2, or step cost in modes 3 and 4. A
            // direction of 0 from Main.getRouteStep ends the path and resets routeMode to 0.
            if ((this.routeMode == 2 && this.movesLeft > 18) || ((this.routeMode == 3 || this.routeMode == 4) && this.canAfford(2))) {
                final byte dir = Main.getRouteStep(this.routeIndex, this.routeStep);
                if (dir != 0) {
                    if (dir != this.direction) {
                        this.setFacing(dir);
                        return true;
                    }
                    // After a successful step, routeStep becomes whatever Main.peekStep returns
                    // for this unit.
                    if (this.tryStep(dir)) {
                        this.routeStep = Main.peekStep(this);
                        return true;
                    }
                    return false;
                } else {
                    // In mode 4, reaching the end of the path reports true only for a type 10 unit
                    // while Main.canAttack is 0; modes 2 and 3 always report true here.
                    if (this.routeMode == 4) {
                        this.routeMode = 0;
                        if (Main.canAttack == 0 && this.unitType == 10) {
                            return true;
                        }
                        return false;
                    }
                    this.routeMode = 0;
                    return true;
                }
            } else {
                // In patrol, a 40% roll may hold the unit still when Main.isObstacleTile is false
                // for the terrain ahead.
                if (this.routeMode == 1 && this.movesLeft > 18 && this.fireCooldown < 0) {
                    this.isStarting = (Main.randomBelow(100) < 40);
                    if (Main.isObstacleTile(this.getFrontTerrain()) || !this.isStarting) {
                        if (this.orderDirection != this.direction) {
                            this.setFacing(this.orderDirection);
                            return true;
                        }
                        // The step uses the heading before it is rotated: with orderDirection 2
                        // the unit steps in direction 2, and its next patrol step heads 4.
                        final byte d = this.orderDirection;
                        // turn clockwise for the next patrol step
                        switch (this.orderDirection) {
                            case 8: {
                                this.orderDirection = 1;
                                break;
                            }
                            case 1: {
                                this.orderDirection = 2;
                                break;
                            }
                            case 2: {
                                this.orderDirection = 4;
                                break;
                            }
                            case 4: {
                                this.orderDirection = 8;
                                break;
                            }
                        }
                        // isStarting stays true after a patrol move, so later non-AI calls of
                        // think return false until onTurnStart clears it.
                        this.isStarting = true;
                        return this.tryStep(d);
                    }
                }
                return false;
            }
        }
    }

    private final boolean isStateIdle() {
        return this.stateType == 0;
    }

    /**
     * True when this unit is alive, still has canAct, can pay the 14 moves of state 7 (which never
     * shows a message) and Main.canSeeUnit sees other, and other has rank below 0. An unowned unit
     * with flag 0 instead uses up its canAct for the turn and reports false, so later calls also
     * fail until onTurnStart.
     */
    public final boolean canAttackTarget(final Unit other) {
        if (!this.isDead() && other.rank < 0 && this.canAct && this.canAfford(7) && Main.canSeeUnit(this, other, false)) {
            if (!this.isOwned() && this.flag == 0) {
                this.canAct = false;
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean hasTargetInSight() {
        return this.targetDistance > 0;
    }

    /**
     * Move cost of entering a state: fire and chased cost 14, step and use 4, turn 1, borrow 15
     * and heal 20, while idle, skip and any other state cost 0. While skipAnimations is set, every
     * cost is 0.
     */
    private static int getTypeCost(final int state) {
        if (Unit.skipAnimations) {
            return 0;
        }
        int cost = 0;
        switch (state) {
            case 6: {
                cost = 14;
                break;
            }
            case 3:
            case 2: {
                cost = 4;
                break;
            }
            case 1: {
                cost = 1;
                break;
            }
        }
        if (state == 7) {
            cost = 14;
        }
        if (state == 8) {
            cost = 15;
        }
        if (state == 10) {
            cost = 20;
        }
        return cost;
    }

    /**
     * Compares the state's cost with movesLeft. On failure an owned unit sees string 40 with the
     * cost filled in, except for state 7, which stays silent. For example, a step with 3 moves
     * left fails and reports 4.
     */
    public final boolean canAfford(final int state) {
        final int cost = getTypeCost(state);
        if (cost <= this.movesLeft) {
            return true;
        }
        if (this.isOwned() && state != 7) {
            final StringBuffer sb = new StringBuffer(Main.getString(40));
            Main.replacePlaceholder(sb, 0, String.valueOf(cost));
            Main.showTextBuffer(sb);
        }
        return false;
    }

    /**
     * State 0 costs nothing, and stepCounter goes back to 0 so getFrameIndex draws the standing
     * frame.
     */
    private final void idle() {
        this.setState((byte) 0, 0);
        this.stepCounter = 0;
    }

    /**
     * Reads player input for the selected, owned, living unit while Main.isUsingActors holds. A
     * pending halt comes first, then unit picking, then aiming, then plain movement and use; keys
     * 55, 57 and 48 are checked afterwards in the same tick.
     */
    private final void handleIdle() {
        if (!this.isOwned() || this.isDead()) {
            return;
        }
        if (Main.isUsingActors() && Main.currentUnit == this) {
            if (this.waiting) {
                this.waiting = false;
                this.setState((byte) 4, 0);
                return;
            }
            // While picking, key 53 selects the unit under the cursor only if that unit is owned.
            if (this.isPickingUnit()) {
                if (Main.isKeyCodeDown(53)) {
                    Main.clearPressedKeys();
                    Main.clearHeldKeys();
                    final Unit u = Main.findUnitAt(this.pendingAction.getTileX(), this.pendingAction.getTileY());
                    if (u != null && u.isOwned()) {
                        Main.selectUnitAtAim();
                    }
                }
            } else if (this.isAiming()) {
                if (Main.isKeyDown(8) || Main.isKeyCodeDown(53)) {
                    Main.clearPressedKeys();
                    Main.clearHeldKeys();
                    this.handleOrder();
                }
            } else {
                // A non-zero Main.readDirection overrides the direction mask.
                byte dir = (byte) Main.getDirectionMask();
                final byte mdir = (byte) Main.readDirection();
                if (mdir != 0) {
                    dir = mdir;
                }
                if (dir != 0) {
                    // A new direction only turns the unit, for 1 move, and pressed keys are
                    // cleared so the same press does not also step. Pressing the direction already
                    // faced steps, for 4 moves.
                    if (dir != this.direction) {
                        if (this.canAfford(1)) {
                            this.setFacing(dir);
                        }
                        Main.clearPressedKeys();
                        return;
                    }
                    if (this.canAfford(2)) {
                        this.orderType = 0;
                        this.tryStep(dir);
                        return;
                    }
                    return;
                } else if (Main.isKeyDown(8) || Main.isKeyCodeDown(53)) {
                    // The action key uses the tile in front only when Main.canUseTile allows it
                    // and 4 moves can be paid; the keys are cleared either way.
                    if (Main.canUseTile(this, this.getFrontX(), this.getFrontY()) && this.canAfford(3)) {
                        this.tryUseFront();
                    }
                    Main.clearPressedKeys();
                    Main.clearHeldKeys();
                }
            }
            // keyLock is released only when none of keys 55, 57 and 48 is held. Key 55 cancels an
            // order in progress, or starts aiming when the unit carries a weapon.
            if (!Unit.keyLock && Main.isKeyCodeDown(55)) {
                Unit.keyLock = true;
                if (this.orderType != 0) {
                    this.cancelOrders();
                } else {
                    if (this.typeIds[0] >= 0) {
                        // If the 14 moves of firing cannot be paid, this returns with keyLock
                        // already set, so holding the key does not repeat the message.
                        if (!this.canAfford(6)) {
                            return;
                        }
                        // -1L is not positive, so setTarget aims at the target in sight, or else at
                        // this unit's own tile.
                        this.setTarget(-1L);
                    }
                }
                Main.clearPressedKeys();
                Main.clearHeldKeys();
            } else if (!Unit.keyLock && Main.isKeyCodeDown(57)) {
                // Key 57 always forwards command 74, and key 48 forwards command 75 only when
                // game.canToggle allows; both set keyLock.
                Unit.keyLock = true;
                Main.handleCommand(74);
                Main.clearPressedKeys();
                Main.clearHeldKeys();
            } else if (!Unit.keyLock && Main.isKeyCodeDown(48)) {
                Unit.keyLock = true;
                if (this.game.canToggle()) {
                    Main.handleCommand(75);
                    Main.clearPressedKeys();
                    Main.clearHeldKeys();
                }
            } else if (!Main.isKeyCodeDown(55) && !Main.isKeyCodeDown(57) && !Main.isKeyCodeDown(48)) {
                Unit.keyLock = false;
            }
        }
    }

    /**
     * The facing changes at once, then state 1 charges 1 move and handleTurn finishes on the next
     * tick.
     */
    private void setFacing(final byte dir) {
        this.setDirection(dir);
        this.stepCounter = 0;
        this.setState((byte) 1, dir);
    }

    /**
     * A turn lasts one tick: Main.useKey runs, and the unit goes idle unless checkSpotted has
     * moved it into another state.
     */
    private final void handleTurn() {
        Main.useKey(this);
        if (!this.checkSpotted()) {
            this.idle();
        }
    }

    /**
     * A false result from Main.isTileBlocked lets the step go ahead. Unowned type 13 units may also
     * shove the occupant aside. Other unowned units first try to act on the tile in front and then
     * test it again.
     */
    private boolean tryStep(final byte dir) {
        // Unowned units drop any aim cursor and order before stepping.
        if (!this.isOwned()) {
            this.cancelOrders();
        }
        final int tx = this.getTileX() + Main.directionDx(dir);
        final int ty = this.getTileY() + Main.directionDy(dir);
        boolean ok = false;
        if (!Main.isTileBlocked(this, tx, ty, true)) {
            ok = true;
        } else if (!this.isOwned() && this.unitType == 13 && Main.getActorAt(tx, ty) != null) {
            // isOccupiedAt must also hold; the step then goes ahead even if no entity on the tile
            // could be pushed.
            if (this.isOccupiedAt(tx, ty)) {
                // shove the first other entity on the target tile one tile aside
                Entity other = Main.getActorAt(tx, ty);
                while (other != null) {
                    int pushDir;
                    // Entities that findPushDirection gives no push direction for, and the unit itself, are
                    // passed over. Only the first one found is moved.
                    if (other == this || (pushDir = Main.findPushDirection(other, tx, ty)) == 0) {
                        other = other.getLinked();
                        continue;
                    }
                    // The pushed entity lands at the centre of the tile next to the target in
                    // pushDir, in 16.16 fixed point: tile 5 becomes (5 << 16) + 32768.
                    final int sx = tx + Main.directionDx(pushDir);
                    final int sy = ty + Main.directionDy(pushDir);
                    other.setPosition((long) ((sx << 16) + 32768) << 32 | ((sy << 16) + 32768) & 0xffffffffL);
                    break;
                }
                ok = true;
            }
        } else if (!this.isOwned() && Main.canUseTile(this, this.getFrontX(), this.getFrontY())) {
            // An unowned unit blocked by a usable front tile runs the first tick of the use state
            // at once, so the tile edit happens now, and then tests the target tile again. If it
            // is free, state 2 replaces state 3, and both entries are charged, 4 + 4 = 8 moves.
            this.setState((byte) 3, 0);
            this.handleUse();
            ok = !Main.isTileBlocked(this, tx, ty, true);
        }
        if (ok) {
            // Entering state 2 charges 4 moves, and handleStep then moves the unit across the
            // tile.
            this.setState((byte) 2, dir);
            this.stepCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Slides the unit one tile over four ticks. Each tick adds directionDx or directionDy shifted
     * left by 14, a quarter tile in 16.16 fixed point, so 4 × 16384 = 65536 is one tile. On the
     * tick the slide ends it checks markers, keys and spotting, then either chains another step or
     * goes idle.
     */
    private final void handleStep() {
        final int dir = this.stateArg;
        boolean cursor = false;
        // A unit that is neither owned nor selected skips the animation: it jumps to the front
        // tile, and stateTicks 4 bypasses the slide.
        if (Main.currentUnit != this && !this.isOwned()) {
            // snap to the centre of the facing tile (16.16 fixed point, x high word, y low word)
            this.setPosition((long) ((this.getFrontX() << 16) + 32768) << 32 | ((this.getFrontY() << 16) + 32768) & 0xffffffffL);
            this.stateTicks = 4;
        }
        if (this.stateTicks < 4) {
            final int ox = Main.directionDx(dir) << 14;
            final int oy = Main.directionDy(dir) << 14;
            this.setPosition((long) (super.posX + ox) << 32 | (super.posY + oy) & 0xffffffffL);
            if (this.isOwned() || Main.currentUnit == this) {
                cursor = Main.scrollToCell(super.position);
            }
            // stepCounter rises on ticks 0 and 2, giving the walk frames that getFrameIndex reads.
            if ((this.stateTicks & 0x1) == 0x0) {
                ++this.stepCounter;
            }
            ++this.stateTicks;
            if (cursor) {
                Main.scrollRain(ox, oy);
            }
            // Before the fourth tick this returns; on the fourth, the arrival checks below run in
            // the same tick.
            if (this.stateTicks < 4) {
                return;
            }
        }
        final boolean targeted = Main.checkMarker(this);
        Main.useKey(this);
        if (!this.checkSpotted()) {
            final byte key = (byte) Main.getDirectionMask();
            // Holding the direction already faced chains the next step directly, unless
            // Main.checkMarker reported something here or 4 moves cannot be paid; a failed chain
            // falls back to idle.
            if (Main.isUsingActors() && key == this.direction && this.canAfford(2) && !targeted) {
                this.orderType = 0;
                if (this.tryStep(key)) {
                    return;
                }
            }
            this.idle();
        }
    }

    /**
     * This always returns false while Main.autoSave is set. A player unit that an enemy can
     * attack (Main.findChaser) becomes the spotted hero and waits in state 7 while that enemy acts.
     * An enemy that a hero can attack goes idle, stops and selects that hero (Main.setSpottedHero)
     * and runs command 67.
     */
    private final boolean checkSpotted() {
        if (Main.autoSave) {
            return false;
        }
        if (this.isPlayerOwned) {
            if (Main.findChaser(this)) {
                Main.setSpottedHero(this, true);
                this.setState((byte) 7, 0);
                return true;
            }
        } else {
            // The enemy goes idle before the hero is marked and command 67 runs.
            final Unit hero = Main.findSpottedHero(this, null);
            if (hero != null) {
                this.idle();
                Main.setSpottedHero(hero, false);
                Main.handleCommand(67);
                return true;
            }
        }
        return false;
    }

    /**
     * Limits leftover moves to 28: 35 becomes 28, and 10 stays 10.
     */
    public final void capMoves() {
        this.setMoves(Main.minInt(this.movesLeft, 28));
    }

    /**
     * Runs on the first tick of state 8, which handleOrder enters only after canBorrowTarget has
     * found a unit under pendingAction. That unit joins Main's actors and is selected; a type 10
     * unit first drops its weapon, and setWeapon(-1) gives that weapon's stat 4 back to maxMoves.
     */
    private final void handleBorrow() {
        Unit target = Main.findUnitAt(this.pendingAction.getTileX(), this.pendingAction.getTileY());
        if (target != null) {
            Main.addActor(target);
            if (target.unitType == 10) {
                target.setWeapon(-1);
            }
            Main.selectUnit(target, true);
        }
        this.idle();
        Main.markMapDirty();
    }

    /**
     * Tick 0 centres the view on the unit, and tick 3 fires the shot (Entity.fireShot) and uses up
     * one of shotsLeft. After that it waits until Entity.isIdle() and damageLabelCount is 0, then
     * settles back to idle.
     */
    private final void handleFire() {
        if (this.stateTicks == 0) {
            Main.scrollToCell(super.position);
        } else if (this.stateTicks >= 3) {
            if (this.stateTicks == 3) {
                Entity.fireShot(this);
                --this.shotsLeft;
            } else if (Entity.isIdle() && Unit.damageLabelCount == 0) {
                // A unit with rank 0 or above ends its turn after firing: rank becomes 0, then
                // command 69 runs when skipAnimations is set, or else sleep empties its moves, and
                // its orders are cancelled in both cases.
                if (this.rank >= 0) {
                    this.rank = 0;
                    if (Unit.skipAnimations) {
                        Main.handleCommand(69);
                    } else {
                        this.sleep();
                    }
                    this.cancelOrders();
                }
                this.idle();
                if (this.isDead() || !this.isOwned()) {
                    this.cancelOrders();
                }
                Main.useKey(this);
            }
        }
        // stateTicks rises on every tick, so the waiting branch sees 4, 5 and so on until the shot
        // has settled.
        ++this.stateTicks;
    }

    /**
     * State 7 was entered without a charge. The unit stays in it while Main.updateChaser returns
     * true, then goes idle and Main applies pending changes.
     */
    private final void handleChased() {
        if (!Main.updateChaser()) {
            this.idle();
            Main.applyPendingChanges();
        }
    }

    /**
     * Enters the use state only when the front tile is usable and no actor stands on it; an owned
     * unit is told with string 19 when it is occupied, and an unowned unit gets no message.
     */
    private void tryUseFront() {
        if (Main.canUseTile(this, this.getFrontX(), this.getFrontY())) {
            final Entity occupant = Main.getActorAt(this.getFrontX(), this.getFrontY());
            if (occupant == null) {
                this.setState((byte) 3, 0);
            } else if (this.isOwned()) {
                Main.showText(Main.getString(19));
            }
        }
    }

    /**
     * All tile edits happen on the first tick. Later ticks only wait for Entity.noPending() before
     * going back to idle.
     */
    private final void handleUse() {
        boolean needRecalc = false;
        if (this.stateTicks == 0) {
            if (this.isOwned() || Main.currentUnit == this) {
                Main.scrollToCell(super.position);
            }
            final int bx = this.getFrontX();
            final int by = this.getFrontY();
            final byte terrain = Main.getTerrainAt(bx, by);
            final byte road = Main.getCell(bx, by);
            final boolean hasRoad = road == 98;
            // Terrain codes come in pairs that this toggles: 56, 58 and 60 go up by one and 57, 59
            // and 61 go down by one, so 58 becomes 59 and the next use turns it back.
            switch (terrain) {
                case 56:
                case 58:
                case 60: {
                    // The condition reduces to: Main.autoPlay2 is set, the cell in front is 98,
                    // and the unit is player-owned or a type 10 unit with rank 0 or above. In that
                    // case the tile is left as it is, and owned units see string 42.
                    if (Main.autoPlay2 && hasRoad && (this.isPlayerOwned || (this.unitType != 10 || this.rank >= 0) && this.unitType == 10)) {
                        if (this.isOwned()) {
                            Main.showText(Main.getString(42));
                        }
                        break;
                    }
                    Main.setTile(bx, by, (byte) (terrain + 1));
                    Main.markMapDirty();
                    break;
                }
                case 57:
                case 59:
                case 61: {
                    Main.setTile(bx, by, (byte) (terrain - 1));
                    Main.markMapDirty();
                    // When an owned unit turns 57, 59 or 61 back down, a cell value of 98 in front
                    // is replaced with 0.
                    if (this.isOwned() && Main.getCell(bx, by) == 98) {
                        Main.placeTile(bx, by, (byte) 0, false);
                        break;
                    }
                    break;
                }
            }
            // road was read once, before the terrain edit. Cells 30 and 31 swap with each other,
            // and so do 32 and 33, when Main.onMoveFinished allows it.
            switch (road) {
                case 30: {
                    if (Main.onMoveFinished(this)) {
                        Main.placeTile(bx, by, (byte) 31, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
                case 31: {
                    if (Main.onMoveFinished(this)) {
                        Main.placeTile(bx, by, (byte) 30, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
            }
            switch (road) {
                case 32: {
                    if (Main.onMoveFinished(this)) {
                        Main.placeTile(bx, by, (byte) 33, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
                case 33: {
                    if (Main.onMoveFinished(this)) {
                        Main.placeTile(bx, by, (byte) 32, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
            }
            // After a swap, the four cells of the 2 by 2 block whose lower-right corner is the
            // edited cell are marked dirty.
            if (needRecalc) {
                Main.markDirty(bx, by);
                Main.markDirty(bx - 1, by);
                Main.markDirty(bx, by - 1);
                Main.markDirty(bx - 1, by - 1);
            }
        } else if (Entity.noPending() && !this.checkSpotted()) {
            // Later ticks go idle once nothing is pending and the unit has not been spotted.
            this.idle();
        }
        ++this.stateTicks;
    }

    /**
     * State 4 costs no moves; it clears orderType and returns to idle, which completes a halt.
     */
    private final void handleSkip() {
        this.orderType = 0;
        this.idle();
    }

    /**
     * Heals the unit under the cursor by 2 per tick up to its table 12 stat 0, not its maxHealth
     * field. For example, 7 of 10 becomes 9, then 10, and the next tick finds it full, cancels and
     * goes idle. The 20-move cost was charged once, when state 10 began.
     */
    private final void handleHeal() {
        final Unit u = Main.findUnitAt(this.pendingAction.getTileX(), this.pendingAction.getTileY());
        final int max = Main.getTableValue(12, u.unitType, 0);
        if (u.health < max) {
            u.setHealth(Main.minInt(u.health + 2, max));
        } else {
            this.cancelOrders();
            this.idle();
        }
        ++this.stateTicks;
    }

    /**
     * stateTicks restarts at 0 for every new state. Every state except 7 is charged its
     * getTypeCost through chargeStateCost. stateType must be assigned before that call, because the
     * cost is looked up from it.
     */
    private void setState(final byte state, final int arg) {
        this.stateType = state;
        this.stateArg = arg;
        this.stateTicks = 0;
        // Entering any state other than 0 or 4 on a spotted or revealed unit that is not the
        // current one selects it and sets Main.waitStep.
        if (state != 4 && state != 0 && Main.currentUnit != this && (super.spotted || Main.revealAllUnits)) {
            Main.selectUnit(this, true);
            Main.waitStep = true;
        }
        if (state != 7) {
            this.chargeStateCost();
        }
    }

    /**
     * Refreshes the unit for a new turn. Dead units and type 14 get only the reset of waiting,
     * canAct and attackStep and the fireCooldown countdown.
     */
    public final void onTurnStart() {
        this.waiting = false;
        this.canAct = true;
        this.attackStep = 0;
        if (!this.isDead() && this.unitType != 14) {
            // While restTimer is positive, each turn rolls Main.randomBelow(100). Above 25, the unit
            // loses its moves and one rest turn is used up. Otherwise the rest ends early.
            if (this.restTimer <= 0) {
                this.hasRested = false;
            } else if (this.unitType != 14) {
                if (Main.randomBelow(100) > 25) {
                    this.setMoves(0);
                    this.hasRested = true;
                    --this.restTimer;
                } else {
                    this.restTimer = 0;
                }
            }
            if (!this.hasRested) {
                int max = this.maxMoves;
                // Below half health, moves are scaled down and the carry-over is limited. For
                // example, with maxMoves 30, maxHealth 20, health 5 and movesLeft 2, half is 10,
                // so 30 * 5 / 10 + 8 = 23, then 2 + 3 + (23 >> 2) = 10, and the unit gets 10
                // moves.
                if (this.health < (this.maxHealth >> 1)) {
                    max = Main.minInt(max, max * this.health / (this.maxHealth >> 1) + 8);
                    max = Main.minInt(max, this.movesLeft + 3 + (max >> 2));
                }
                this.setMoves(max);
            }
            // When the armour's stat 2 is 1, armourPoints regenerates each turn by stat 5,
            // passed with the stat 1 limit to clamp.
            if (this.getArmour() >= 0 && Main.getTableValue(14, this.getArmour(), 2) == 1) {
                this.armourPoints = Main.minInt(this.armourPoints + Main.getTableValue(14, this.getArmour(), 5), Main.getTableValue(14, this.getArmour(), 1));
            }
            this.isStarting = false;
            // When Main.directionIndex gives -1 for orderDirection, the current facing becomes the
            // heading used by orders and patrol.
            if (Main.directionIndex(this.orderDirection) == -1) {
                this.orderDirection = this.direction;
            }
        }
        // fireCooldown counts down for every unit, dead or alive, and stops once it reaches -1.
        if (this.fireCooldown >= 0) {
            --this.fireCooldown;
        }
    }

    /**
     * The facing toward the attacker is queued in hitDirection. think turns the unit toward it
     * later, if moves allow.
     */
    public final void takeDamage(final long tp, final int dmg) {
        if (!this.isDead()) {
            // hitDirection is Main.directionTo from this unit toward tp, and think ignores a
            // result of 0.
            this.hitDirection = (byte) Main.directionTo(this.position, tp);
            this.hasHitDirection = true;
            final long origin = this.position;
            // damage effect appears 3 units below the unit (x high word, y low word)
            final long off = (long) 0 << 32 | 3 & 0xffffffffL;
            final long effectPos = (long) ((int) (origin >> 32) + (int) (off >> 32)) << 32 | (int) origin + (int) off & 0xffffffffL;
            // armourPoints soaks up damage before health does. Only the overflow reaches health. For
            // example, armourPoints 3 and dmg 5 leave armourPoints at 0, and -2 is added to health.
            if (this.armourPoints > 0) {
                this.armourPoints -= dmg;
                if (this.armourPoints < 0) {
                    this.setHealth(this.health + this.armourPoints);
                    this.armourPoints = 0;
                    // Effect kind 3 marks damage that reached health and kind 2 damage that armour
                    // fully absorbed; both are created with dmg.
                    Entity.create(this.game, (byte) 3, dmg, effectPos);
                } else {
                    Entity.create(this.game, (byte) 2, dmg, effectPos);
                }
            } else {
                this.setHealth(this.health - dmg);
                Entity.create(this.game, (byte) 3, dmg, effectPos);
            }
            // Each hit is counted in the static damageLabelCount. handleFire waits until this is 0 before
            // finishing.
            ++Unit.damageLabelCount;
            // A hit of at least maxHealth may, on a Main.randomBelow roll, show string 38 and put
            // the unit to sleep, even when armour kept it alive.
            if (!Unit.skipAnimations && this.maxHealth <= dmg && Main.randomBelow(100) < 50) {
                Main.showText(Main.getString(38));
                this.sleep();
            }
            // A kill creates entity kind 19 with this.type, then sets health to exactly 0, which
            // is what isDead tests, before Main.onUnitKilled runs.
            if (this.health <= 0) {
                Entity.create(this.game, (byte) 19, this.type, this.position);
                this.health = 0;
                Main.onUnitKilled(this);
            }
        }
    }

    /**
     * Empties the moves and sets one turn of rest; think does nothing while hasRested is set, and
     * onTurnStart rolls whether the rest continues.
     */
    public final void sleep() {
        this.setMoves(0);
        this.restTimer = 1;
        this.hasRested = true;
    }

    /**
     * Dead means health exactly 0, and takeDamage clamps health to 0 on a kill. isAlive, by
     * contrast, returns true for every unit.
     */
    public final boolean isDead() {
        return this.health == 0;
    }

    /**
     * Direction 0 means none and is ignored, so the last facing is kept.
     */
    public final void setDirection(final int i) {
        if (i == 0) {
            return;
        }
        this.direction = (byte) i;
    }

    /**
     * Tile one step ahead in the facing direction, as used for use, patrol and obstacle checks.
     */
    public final int getFrontX() {
        return this.getTileX() + Main.directionDx(this.direction);
    }

    public final int getFrontY() {
        return this.getTileY() + Main.directionDy(this.direction);
    }

    public final byte getFrontTerrain() {
        return Main.getTerrainAt(this.getFrontX(), this.getFrontY());
    }

    /**
     * Charges the cost of the state just entered; setMoves clamps the result, so 3 moves minus a
     * step's 4 leaves 0.
     */
    private final void chargeStateCost() {
        if (Unit.skipAnimations) {
            return;
        }
        this.setMoves(this.movesLeft - getTypeCost(this.stateType));
    }

    /**
     * Spends a given number of moves, as handleOrder does with 14 for a melee hit; nothing is
     * spent while skipAnimations is set.
     */
    public final void spendMoves(final int spent) {
        if (Unit.skipAnimations) {
            return;
        }
        this.setMoves(this.movesLeft - spent);
    }

    /**
     * Negative values become 0, and label is rebuilt as "A" plus the moves, so 12 moves give
     * "A12".
     */
    public final void setMoves(int moves) {
        if (moves < 0) {
            moves = 0;
        }
        this.movesLeft = moves;
        this.label = new StringBuffer().append("A").append(String.valueOf(moves)).toString();
    }

    /**
     * The frame is directionIndex * 3, plus 1 at stepCounter 1 and 2 at stepCounter 3; any other
     * counter value uses the standing frame. For example, direction index 2 at stepCounter 1 gives
     * frame 7.
     */
    private final int getFrameIndex() {
        final byte d = this.direction;
        int off = 0;
        switch (this.stepCounter) {
            case 1: {
                ++off;
                break;
            }
            case 3: {
                off = 2;
                break;
            }
        }
        return Main.directionIndex(d) * 3 + off;
    }

    @Override
    public final boolean isAlive() {
        return true;
    }

    /**
     * This clears the order and aim marker, puts the cursor back on the selected unit, and
     * remembers this unit as Main.selectedUnit when it is the one selected.
     */
    public final void cancelOrders() {
        this.orderType = 0;
        if (this.pendingAction != null) {
            // The aim cursor is an entity of its own, so it is removed from the map and not just
            // dropped.
            this.pendingAction.remove();
            this.pendingAction = null;
        }
        if (Main.currentUnit != null && Main.isUsingActors()) {
            Main.scrollToCell(Main.currentUnit.position);
        }
        if (Main.currentUnit == this) {
            Main.selectedUnit = this;
        }
        Main.applyPendingChanges();
    }

    /**
     * A positive target is used as given. Zero or below falls back to the target in sight when
     * valid, or else to the centre of the unit's own tile.
     */
    public final void setTarget(final long target) {
        this.orderType = 1;
        // Owned units carrying weapon 4 or 7 are shown string 39 with the remaining shotsLeft.
        if (this.isOwned() && (this.typeIds[0] == 4 || this.typeIds[0] == 7)) {
            final StringBuffer sb = new StringBuffer(Main.getString(39));
            Main.replacePlaceholder(sb, 0, String.valueOf(this.shotsLeft));
            Main.showTextBuffer(sb);
        }
        long md = 0L;
        if (target > 0L) {
            md = target;
        } else if (this.hasTargetInSight() && Main.items2[this.targetIndex].unitType != 13 && !Main.items2[this.targetIndex].isDead() && !Entity.isMeleeWeapon(this.typeIds[0])) {
            // The fallback reads Main.items2 whatever this unit's owner, and passes over type 13
            // targets, dead targets and melee weapons.
            md = Main.items2[this.targetIndex].position;
        } else {
            // Centre of the unit's own tile in 16.16 fixed point, with x in the high 32 bits and y
            // in the low.
            final int bx = this.getTileX();
            final int by = this.getTileY();
            md = (long) ((bx << 16) + 32768) << 32 | ((by << 16) + 32768) & 0xffffffffL;
        }
        // The cursor's range is the weapon's table 13 stat 2, and mode 0 marks it as an attack for
        // handleOrder.
        this.startAim(md, 0, Main.getTableValue(13, this.typeIds[0], 2));
    }

    /**
     * Replaces any existing cursor with a new one spawned at this unit, carrying range, facing and
     * mode, then moves it to target. The view scrolls there, and Main selects that cell after
     * pending changes are applied.
     */
    public final void startAim(final long target, final int mode, final int range) {
        if (this.pendingAction != null) {
            this.pendingAction.remove();
            this.pendingAction = null;
        }
        this.pendingAction = Projectile.spawnCursor(this.game, (byte) 1, 0, this.position, range, this.direction, mode);
        this.pendingAction.setPosition(target);
        this.pendingAction.refreshRange();
        Main.scrollToCell(target);
        Main.applyPendingChanges();
        Main.selectCellAt(this.pendingAction.getTileX(), this.pendingAction.getTileY());
    }

    /**
     * Opens a mode 2 cursor with range -1 on the centre of this unit's own tile.
     */
    public final void startPickingUnit() {
        final int bx = this.getTileX();
        final int by = this.getTileY();
        this.startAim((long) ((bx << 16) + 32768) << 32 | ((by << 16) + 32768) & 0xffffffffL,
                2, -1);
    }

    /**
     * A non-player unit with rank 0 or above counts as owned, so it takes player input and
     * receives player messages.
     */
    public final boolean isOwned() {
        return this.isPlayerOwned || this.rank >= 0;
    }

    public final int getActionPoints() {
        return this.movesLeft;
    }

    public final boolean isAiming() {
        return this.pendingAction != null;
    }

    public final boolean isBorrowing() {
        return this.orderType == 3;
    }

    public final int getSubType() {
        return this.typeIds[2];
    }

    public final int getWeapon() {
        return this.typeIds[0];
    }

    /**
     * The old type's stat 4 is added back and the new type's stat 4 is taken away from maxMoves.
     * This works only because typeIds[0] still holds the old type at this point. Types 4 and 7
     * start a shotsLeft countdown of 5 - difficulty. Other types set it to -1.
     */
    public final void setWeapon(final int t) {
        int cb = 0;
        int ca = 0;
        if (this.typeIds[0] >= 0) {
            cb = Main.getTableValue(13, this.typeIds[0], 4);
        }
        if (t >= 0) {
            ca = Main.getTableValue(13, t, 4);
            if (t == 4 || t == 7) {
                // Main.missionDifficulty 1 gives 4 shots; when t is below 0, the old count is
                // kept.
                this.shotsLeft = 5 - Main.missionDifficulty;
            } else {
                this.shotsLeft = -1;
            }
        }
        // For example, swapping a weapon with stat 4 of 2 for one with stat 4 of 5 turns maxMoves
        // 30 into 27.
        this.maxMoves += cb - ca;
        this.typeIds[0] = (byte) t;
    }

    public final int getArmour() {
        return this.typeIds[1];
    }

    /**
     * This adjusts maxMoves by the same old-minus-new rule, using stat 3. It also refills armourPoints
     * to the new type's stat 1, or to 0 when t is negative.
     */
    public final void setArmour(final int t) {
        int cb = 0;
        int ca = 0;
        if (this.typeIds[1] >= 0) {
            cb = Main.getTableValue(14, this.typeIds[1], 3);
        }
        // Equipping refills armourPoints to the new armour's stat 1, even when the same armour is
        // set again.
        this.armourPoints = ((t >= 0) ? Main.getTableValue(14, t, 1) : 0);
        if (t >= 0) {
            ca = Main.getTableValue(14, t, 3);
        }
        this.maxMoves += cb - ca;
        this.typeIds[1] = (byte) t;
    }

    /**
     * Names are strings from index 132 onward, one for each unitType.
     */
    public final String getName() {
        return Main.getString(132 + this.unitType);
    }

    public final boolean isPickingUnit() {
        return this.orderType == 2;
    }

    /**
     * State 7 is the state checkSpotted sets on a player unit while the enemy that spotted it acts
     * (see handleChased).
     */
    public final boolean isChased() {
        return this.stateType == 7;
    }

    /**
     * Checks the unit under the cursor: no unit gives string 35, and types 6 and below, 11 and 14,
     * or a unit with rank 0 or above, give string 36.
     */
    private final boolean canBorrowTarget() {
        final Unit target = Main.findUnitAt(this.pendingAction.getTileX(), this.pendingAction.getTileY());
        if (target == null) {
            Main.showText(Main.getString(35));
            return false;
        }
        if (target.unitType == 11 || target.unitType <= 6 || target.unitType == 14 || target.rank >= 0) {
            Main.showText(Main.getString(36));
            return false;
        }
        return true;
    }

    /**
     * Queues an order for think: kind 1 uses and kind 2 steps toward dir, kind 3 treats dir as an
     * index into Main.items2, and kind -1 means no order.
     */
    public final void setOrder(final byte type, final byte dir) {
        this.orderKind = type;
        this.orderDirection = dir;
    }

    /**
     * healthText is built in Main's shared textBuffer, started by Main.setText("H") and then given
     * health, "/" and maxHealth, so it uses the maxHealth of the moment.
     */
    public final void setHealth(final int hp) {
        this.health = hp;
        Main.setText("H");
        Main.textBuffer.append(this.health);
        Main.textBuffer.append("/");
        Main.textBuffer.append(this.maxHealth);
        this.healthText = Main.textBuffer.toString();
    }

    /**
     * Writes the unit at pos and returns the next free position. load reads the same fields in the
     * same order and advances 4 bytes per int, so the two must change together. Booleans are
     * stored inverted, 0 for true and 1 for false, and the state, the cursor, stepCounter,
     * isStarting and typeIds[2] are not written.
     */
    public final int save(final byte[] buf, int pos) {
        buf[pos++] = this.type;
        pos = Main.writeInt(buf, pos, super.level);
        pos = Main.writeInt(buf, pos, this.getTileX());
        pos = Main.writeInt(buf, pos, this.getTileY());
        buf[pos++] = this.direction;
        pos = Main.writeInt(buf, pos, this.maxMoves);
        pos = Main.writeInt(buf, pos, this.movesLeft);
        pos = Main.writeInt(buf, pos, this.armourPoints);
        pos = Main.writeInt(buf, pos, this.maxHealth);
        pos = Main.writeInt(buf, pos, this.health);
        buf[pos++] = (byte) (this.isPlayerOwned ? 0 : 1);
        buf[pos++] = this.typeIds[0];
        buf[pos++] = this.typeIds[1];
        buf[pos++] = this.orderDirection;
        // rank and shotsLeft are cut to one byte, so -1 is written as 0xFF and load reads it back
        // as -1.
        buf[pos++] = (byte) this.rank;
        buf[pos++] = (byte) (super.spotted ? 0 : 1);
        pos = Main.writeInt(buf, pos, this.unitType);
        pos = Main.writeInt(buf, pos, this.targetIndex);
        pos = Main.writeInt(buf, pos, this.targetDistance);
        buf[pos++] = this.hitDirection;
        buf[pos++] = (byte) (this.hasHitDirection ? 0 : 1);
        pos = Main.writeInt(buf, pos, this.restTimer);
        buf[pos++] = (byte) (this.hasRested ? 0 : 1);
        buf[pos++] = this.routeMode;
        buf[pos++] = this.orderKind;
        buf[pos++] = (byte) (this.pendingKeyHandover ? 0 : 1);
        pos = Main.writeInt(buf, pos, this.routeStep);
        pos = Main.writeInt(buf, pos, this.routeIndex);
        buf[pos++] = this.targetKey;
        buf[pos++] = (byte) (this.waiting ? 0 : 1);
        buf[pos++] = (byte) this.shotsLeft;
        buf[pos++] = this.flag;
        buf[pos++] = (byte) (this.canAct ? 0 : 1);
        // Only a dead unit gets one extra byte, which is 0 when a type 16 entity lies on its tile.
        if (this.isDead()) {
            boolean found = false;
            for (Entity other = Main.getActorAt(this.getTileX(), this.getTileY()); other != null; other = other.getLinked()) {
                if (other.type == 16) {
                    found = true;
                    break;
                }
            }
            buf[pos++] = (byte) (found ? 0 : 1);
        }
        return pos;
    }

    /**
     * Reads what save wrote and returns the position after it.
     */
    public final int load(final byte[] buf, int pos) {
        this.type = buf[pos++];
        super.level = Main.readInt(buf, pos);
        pos += 4;
        int tileX = Main.readInt(buf, pos);
        pos += 4;
        int tileY = Main.readInt(buf, pos);
        pos += 4;
        // The position is rebuilt at the centre of the saved tile, so any offset within the tile
        // is not kept.
        final long p = (long) ((tileX << 16) + 32768) << 32 | ((tileY << 16) + 32768) & 0xffffffffL;
        this.moveTo(p);
        this.direction = buf[pos++];
        // A loaded unit starts idle, with no order in progress.
        this.stateType = 0;
        // maxMoves is read as saved, already adjusted for equipment, and the equipment bytes are
        // set directly rather than through setWeapon or setArmour, so no adjustment is applied
        // twice.
        this.maxMoves = Main.readInt(buf, pos);
        pos += 4;
        this.setMoves(Main.readInt(buf, pos));
        pos += 4;
        this.armourPoints = Main.readInt(buf, pos);
        pos += 4;
        this.maxHealth = Main.readInt(buf, pos);
        pos += 4;
        this.setHealth(Main.readInt(buf, pos));
        pos += 4;
        this.isPlayerOwned = (buf[pos++] == 0);
        this.orderType = 0;
        this.typeIds[0] = buf[pos++];
        this.typeIds[1] = buf[pos++];
        this.orderDirection = buf[pos++];
        this.rank = buf[pos++];
        super.spotted = (buf[pos++] == 0);
        this.unitType = Main.readInt(buf, pos);
        pos += 4;
        this.targetIndex = Main.readInt(buf, pos);
        pos += 4;
        this.targetDistance = Main.readInt(buf, pos);
        pos += 4;
        this.hitDirection = buf[pos++];
        this.hasHitDirection = (buf[pos++] == 0);
        this.restTimer = Main.readInt(buf, pos);
        pos += 4;
        this.hasRested = (buf[pos++] == 0);
        this.routeMode = buf[pos++];
        this.orderKind = buf[pos++];
        this.pendingKeyHandover = (buf[pos++] == 0);
        this.routeStep = Main.readInt(buf, pos);
        pos += 4;
        this.routeIndex = Main.readInt(buf, pos);
        pos += 4;
        this.targetKey = buf[pos++];
        this.waiting = (buf[pos++] == 0);
        this.shotsLeft = buf[pos++];
        this.flag = buf[pos++];
        this.canAct = (buf[pos++] == 0);
        // health has been read by now, so this reads the extra byte exactly when save wrote it,
        // and recreates the type 16 entity on the tile.
        if (this.isDead()) {
            if (buf[pos++] == 0) {
                Entity.create(this.game, (byte) 16, 0, p);
            }
        }
        return pos;
    }

    public final void equipForDifficulty() {
        this.assignDefaults();
        // Table 12 stat 2 is the type's default weapon; assignDefaults has already equipped it, so
        // the setWeapon below refunds its stat 4 before charging the chosen weapon's.
        int typeId = Main.getTableValue(12, this.unitType, 2);
        // On higher difficulty, types 7 and 8 may roll a later weapon. They keep the default when
        // its stat 0 exceeds Main.canAttack.
        if ((this.unitType == 7 || this.unitType == 8) && Main.missionDifficulty > 0) {
            typeId += Main.randomBelow(Main.missionDifficulty);
            if (Main.getTableValue(13, typeId, 0) > Main.canAttack) {
                typeId = Main.getTableValue(12, this.unitType, 2);
            }
        }
        this.setWeapon(typeId);
    }

    /**
     * Equips table 12 stats 2 and 3 as weapon and armour, which also shifts maxMoves and refills
     * armourPoints.
     */
    public final void assignDefaults() {
        this.setWeapon(Main.getTableValue(12, this.unitType, 2));
        this.setArmour(Main.getTableValue(12, this.unitType, 3));
    }

    /**
     * This checks unit type 13 and the turn-1 rules first, then resolves the aim according to
     * pendingAction.mode: 0 attacks, 1 targets a unit, 4 heals an owned unit.
     */
    private final void handleOrder() {
        Unit targetUnit = null;
        // Mode 4 skips these target checks; every other mode first looks up the unit under the
        // cursor.
        if (this.pendingAction.mode != 4) {
            targetUnit = Main.findUnitAt(this.pendingAction.getTileX(), this.pendingAction.getTileY());
            if (targetUnit != null) {
                if (targetUnit.unitType == 13) {
                    Main.pauseGame();
                    Main.showDialog(386, 2);
                    return;
                }
                // While Main.canAttack is 1, non-player units of types 1 to 6 cannot be targeted:
                // mode 1 shows string 36, and the other modes pause and show dialog 387.
                if (Main.canAttack == 1 && targetUnit.unitType >= 1 && targetUnit.unitType <= 6 && !targetUnit.isPlayerOwned) {
                    if (this.pendingAction.mode == 1) {
                        Main.showText(Main.getString(36));
                        return;
                    }
                    Main.pauseGame();
                    Main.showDialog(387, 0);
                    return;
                }
            }
        }
        // dist is compared with the cursor's own range, and sameTile stops an attack on the unit's
        // own tile.
        final int dist = Entity.distanceBetween(this.position, this.pendingAction.position);
        boolean outOfRange = dist > this.pendingAction.range;
        final boolean sameTile = this.pendingAction.getTileX() == this.getTileX() && this.pendingAction.getTileY() == this.getTileY();
        switch (this.pendingAction.mode) {
            case 0: {
                if (sameTile || !this.canAfford(6) || !this.canAttackNow()) {
                    break;
                }
                // A melee weapon resolves at once, without the fire state: 14 moves are spent and
                // the unit on the cursor tile takes Entity.damageOverDistance damage. A ranged
                // weapon enters state 6 only when the cursor is at some distance.
                if (Entity.isMeleeWeapon(this.typeIds[0])) {
                    if (outOfRange) {
                        Main.showText(Main.getString(34));
                        return;
                    }
                    final Unit tgt = Main.findUnitAt(this.pendingAction.getTileX(), this.pendingAction.getTileY());
                    if (tgt != null) {
                        this.spendMoves(14);
                        tgt.takeDamage(this.position,
                                Entity.damageOverDistance(this.typeIds[0], 1, false, false));
                        Main.markMapDirty();
                        break;
                    }
                    break;
                } else if (dist > 0) {
                    this.setState((byte) 6, 0);
                    break;
                }
                break;
            }
        }
        // Borrowing costs 15 moves; when the target is out of range, string 34 is shown only if
        // those moves can be paid.
        if (this.pendingAction.mode == 1) {
            if (outOfRange && this.canAfford(8)) {
                Main.showText(Main.getString(34));
                return;
            }
            if (this.canBorrowTarget() && this.canAfford(8)) {
                this.setState((byte) 8, 0);
            }
        }
        // Healing needs the cursor in range, 20 moves and an owned unit on the cursor tile; a unit
        // already at its table 12 maximum gives string 22 instead.
        if (this.pendingAction.mode == 4 && !outOfRange && this.canAfford(10) && (targetUnit = Main.findUnitAt(this.pendingAction.getTileX(), this.pendingAction.getTileY())) != null && targetUnit.isOwned()) {
            if (targetUnit.health == Main.getTableValue(12, targetUnit.unitType, 0)) {
                Main.showText(Main.getString(22));
                return;
            }
            this.setState((byte) 10, 0);
        }
    }

    /**
     * A unit carrying type 4 or 7 cannot act while its shotsLeft countdown is 0.
     */
    private final boolean canAttackNow() {
        // Only player-owned units are limited, and string 41 tells them the count is spent.
        if ((this.typeIds[0] == 4 || this.typeIds[0] == 7) && this.shotsLeft == 0 && this.isPlayerOwned) {
            Main.showText(Main.getString(41));
            return false;
        }
        return true;
    }
}
