public final class Unit extends Entity {
    public byte direction;
    private byte stepCounter;
    public byte stateType;
    private int stateArg;
    private int stateTicks;
    private int movesLeft;
    public int maxMoves;
    public String label;
    private boolean waiting;
    private int pathCost;
    public int maxHealth;
    private int health;
    public String healthText;
    public boolean isPlayerOwned;
    public byte orderType;
    private byte[] typeIds;
    public int rank;
    public int unitType;
    public int targetIndex;
    public int engagementTime;
    public int fireCooldown;
    public byte pendingTile;
    public boolean hasPendingMove;
    public int restTimer;
    public boolean hasRested;
    public boolean inRange;
    public byte ownerMode;
    public byte orderKind;
    public byte orderDirection;
    private boolean isStarting;
    public int pathIndex;
    public int pathIndex2;
    public byte frameIndex;
    public byte flag;
    public int attackStep;
    private int turnsSinceMove;
    public Projectile pendingAction;
    public static boolean skipAnimations;
    public static int moveCount;
    public boolean canAct;
    private static boolean keyLock;

    public Unit(Main midlet, byte entityKind, int index, boolean owned, int type) {
        super(midlet, entityKind, index);
        super.solid = true;
        this.isPlayerOwned = owned;
        this.unitType = type;
        this.maxMoves = Main.getStat(12, this.unitType, 1);
        this.maxHealth = Main.getStat(12, this.unitType, 0);
        this.typeIds = new byte[3];
        for (int i = 0; i < 3; ++i) {
            this.typeIds[i] = -1;
        }
        this.pathIndex = -1;
        this.pathIndex2 = -1;
        this.ownerMode = 0;
        this.orderKind = -1;
        this.frameIndex = -1;
        this.inRange = false;
        this.turnsSinceMove = -1;
        this.fireCooldown = -1;
        this.engagementTime = -1;
    }

    public final void reset() {
        this.direction = 4;
        this.stepCounter = 0;
        this.waiting = false;
        this.rank = -1;
        this.restTimer = 0;
        this.hasRested = false;
        this.frameIndex = -1;
        this.setHealth(this.maxHealth);
        this.cancelOrders();
        this.setMoves(this.maxMoves);
        this.idle();
    }

    /**
     * Hidden units are drawn only when dead, owned, visible, or revealAll is set. A dead type 14
     * unit is drawn with nothing at all.
     */
    public final void draw() {
        if (!this.isDead() && !this.isOwned() && !super.visible && !Main.revealAll) {
            return;
        }
        if (this.unitType == 14) {
            int off = 0;
            if (this.hasRested) {
                off = 1;
            }
            if (this.isDead()) {
                return;
            }
            Main.drawStructure(this.baseTileX(), this.baseTileY(), super.screenX, super.screenY, off, this.direction);
            if (this.isWithinRange()) {
                Main.drawAlert(super.screenX - 5, super.screenY - 13);
            }
            return;
        }
        if (this.isDead()) {
            Main.drawSprite(super.screenX + 6 - 1, super.screenY + 6 - 1, 83, 0, 0, 0, 12, 12, false, false);
            return;
        }
        int ox = super.screenX - 16 + 6 + 1;
        int oy = super.screenY - 16;
        boolean inWater = !Main.isLand(this.baseTileX(), this.baseTileY());
        boolean selected = Main.selectedUnit == this;
        int col = super.screenX;
        int row = super.screenY;
        int tile;
        int seqA;
        int seqB;
        int w;
        int h;
        if (this.unitType <= 6) {
            if (this.unitType == 0) {
                ox = super.screenX - 14 + 6 + 2;
                oy = super.screenY - 14;
                col = super.screenX;
                row = super.screenY;
                tile = 12;
                seqA = this.getFrameIndex();
                seqB = 4;
                w = 3;
                h = 14;
                Main.drawSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
            } else {
                col = super.screenX;
                row = super.screenY;
                tile = 13;
                seqA = this.getFrameIndex();
                seqB = 4;
                w = 3;
                h = 16;
                Main.drawSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
            }
        } else if (this.unitType == 11) {
            ox = super.screenX - 20 + 6 - 2;
            oy = super.screenY - 20;
            col = super.screenX;
            row = super.screenY;
            tile = 69;
            seqA = this.getFrameIndex();
            seqB = 4;
            w = 3;
            h = 20;
            Main.drawSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
        } else {
            col = super.screenX;
            row = super.screenY;
            tile = (65 + (this.unitType - 7));
            seqA = this.getFrameIndex();
            seqB = 4;
            w = 3;
            h = 16;
            Main.drawSprite(col, row, tile, seqA, seqB, w, h, h, inWater, selected);
        }
        // While pathCost is positive, the bar shows it against the secondary type's stat 1 instead
        // of health.
        if (this.pathCost > 0) {
            Main.drawHealthBar(this, ox, oy, this.pathCost, Main.getStat(14, this.typeIds[1], 1), 0x88DDFF);
        } else {
            Main.drawHealthBar(this, ox, oy, this.health, this.maxHealth, 0xCC0000);
        }
    }

    @Override
    public final boolean isSelectable() {
        return false;
    }

    @Override
    public final boolean canEnter(Entity target) {
        if (target.kind == 16 && this.isOwned()) {
            Main.playSound(10);
            target.remove();
            return false;
        }
        if (target.kind == 16 && !this.isOwned()) {
            return false;
        }
        if (!this.isDead()) {
            if (target.kind == 0) {
                Unit other = (Unit) target;
                if (other.isDead()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean isMobile() {
        return true;
    }

    public final void halt() {
        this.waiting = true;
        this.cancelOrders();
    }

    @Override
    public final void act() {
        // The cursor follows this unit only when it is selected, idle, not aiming, paused, and
        // either player-owned or visible.
        boolean selected = Main.selectedUnit == this && ((Main.activeUnits == Main.playerUnits || Main.autoPlay) && this.stateType == 0 && this.pendingAction == null && Entity.isPaused() && (this.isPlayerOwned || super.visible));
        if (selected) {
            Main.setCursor(super.position);
        }
        // States 7, 10 and 8 are handled before the switch and return straight away.
        if (this.stateType == 7) {
            this.handleRest();
            return;
        }
        if (this.stateType == 10) {
            this.handleHeal();
            return;
        }
        if (this.stateType == 8) {
            this.handleWait();
            return;
        }
        switch (this.stateType) {
            case 6: {
                this.handleDock();
                break;
            }
            case 0: {
                this.handleMove();
                break;
            }
            case 1: {
                this.handleAttack();
                break;
            }
            case 2: {
                this.handleCapture();
                break;
            }
            case 3: {
                this.handleBuild();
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
     * An active state returns true at once. A rested unit returns false. Without aiCall, a unit
     * that is starting or waiting also returns false. The checks below run in priority order: a
     * queued facing from damage, an explicit order, an alert, an attack sequence, path following,
     * then patrol.
     */
    @Override
    public final boolean think(boolean aiCall) {
        if (!this.isIdle()) {
            return true;
        }
        if (this.hasRested || !aiCall && (this.isStarting || this.waiting)) {
            return false;
        }
        // This turns toward the last attacker. It needs cost 1, no engagement and no cooldown. The
        // flag is cleared even when the facing already matches.
        if (!aiCall && this.hasPendingMove && !this.isWithinRange() && this.canAfford(1) && this.fireCooldown < 0) {
            if (this.pendingTile != 0 && this.pendingTile != this.direction) {
                this.setFacing(this.pendingTile);
            }
            this.hasPendingMove = false;
            return true;
        }
        switch (this.orderKind) {
            case 1: {
                if (this.orderDirection != 0 && this.canAfford(3)) {
                    if (this.orderDirection != this.direction) {
                        this.setFacing(this.orderDirection);
                        return true;
                    }
                    this.orderKind = -1;
                    this.tryAttackNearby();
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
                    return false;
                }
                break;
            }
            case 3: {
                if (this.orderDirection >= 0 && this.orderDirection < Main.unitCount && this.canAfford(6)) {
                    final long tp = Main.units[this.orderDirection].position;
                    if (!Main.units[this.orderDirection].isDead() && Main.isNear(this.position, tp)) {
                        this.moveTo(tp);
                        this.setState((byte) 6, 0);
                        return true;
                    }
                    this.orderKind = -1;
                    return true;
                }
                break;
            }
        }
        if (this.inRange) {
            Main.triggerAlert();
            this.inRange = false;
            return true;
        }
        if (this.typeIds[0] >= 0 && this.isWithinRange() && this.canAfford(6) && this.ownerMode != 4) {
            // The attack runs over successive calls. Step 0 places the aim at the target, step 1
            // enters state 6, and any later step resets to 0.
            switch (this.attackStep) {
                case 0: {
                    // targetIndex indexes Main.units for player-owned units and Main.playerUnits
                    // otherwise.
                    final Unit t = this.isPlayerOwned ? Main.units[this.targetIndex] : Main.playerUnits[this.targetIndex];
                    this.moveTo(t.position);
                    Main.needsRedraw = true;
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
            // direction of 0 from findMoveDir ends the path and resets ownerMode to 0.
            if ((this.ownerMode == 2 && this.movesLeft > 18) || ((this.ownerMode == 3 || this.ownerMode == 4) && this.canAfford(2))) {
                final byte dir = Main.findMoveDir(this.pathIndex2, this.pathIndex);
                if (dir != 0) {
                    if (dir != this.direction) {
                        this.setFacing(dir);
                        return true;
                    }
                    if (this.tryStep(dir)) {
                        this.pathIndex = Main.nextPathIndex(this);
                        return true;
                    }
                    return false;
                } else {
                    if (this.ownerMode == 4) {
                        this.ownerMode = 0;
                        if (Main.turnCount == 0 && this.unitType == 10) {
                            return true;
                        }
                        return false;
                    }
                    this.ownerMode = 0;
                    return true;
                }
            } else {
                // In patrol, a 40% roll may hold the unit still when canSee is false for the
                // terrain ahead.
                if (this.ownerMode == 1 && this.movesLeft > 18 && this.fireCooldown < 0) {
                    this.isStarting = (Main.random(100) < 40);
                    if (Main.canSee(this.getTerrain()) || !this.isStarting) {
                        if (this.orderDirection != this.direction) {
                            this.setFacing(this.orderDirection);
                            return true;
                        }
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
                        this.isStarting = true;
                        return this.tryStep(d);
                    }
                }
                return false;
            }
        }
    }

    private final boolean isIdle() {
        return this.stateType == 0;
    }

    /**
     * The target must have rank below 0 and must be reachable. An unowned unit with flag 0 gives
     * up canAct for the rest of the turn.
     */
    public final boolean canAttackTarget(final Unit other) {
        if (!this.isDead() && other.rank < 0 && this.canAct && this.canAfford(7) && Main.canReach(this, other, false)) {
            if (!this.isOwned() && this.flag == 0) {
                this.canAct = false;
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean isWithinRange() {
        return this.engagementTime > 0;
    }

    /**
     * This is the move cost of each state or order type. Types not listed cost 0. When
     * skipAnimations is set, everything is free.
     */
    private static int getTypeCost(final int type) {
        if (Unit.skipAnimations) {
            return 0;
        }
        int cost = 0;
        switch (type) {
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
        if (type == 7) {
            cost = 14;
        }
        if (type == 8) {
            cost = 15;
        }
        if (type == 10) {
            cost = 20;
        }
        return cost;
    }

    /**
     * A failed check logs the cost for owned units, except for type 7, which is checked silently.
     * The moves are not deducted here.
     */
    public final boolean canAfford(final int orderType) {
        final int cost = getTypeCost(orderType);
        if (cost <= this.movesLeft) {
            return true;
        }
        if (this.isOwned() && orderType != 7) {
            final StringBuffer sb = new StringBuffer(Main.getText(40));
            Main.append(sb, 0, String.valueOf(cost));
            Main.log(sb);
        }
        return false;
    }

    private final void idle() {
        this.setState((byte) 0, 0);
        this.stepCounter = 0;
    }

    private final void handleMove() {
        if (!this.isOwned() || this.isDead()) {
            return;
        }
        if ((Main.activeUnits == Main.playerUnits || Main.autoPlay) && Main.selectedUnit == this) {
            if (this.waiting) {
                this.waiting = false;
                this.setState((byte) 4, 0);
                return;
            }
            if (this.isSearchingNow()) {
                if (Main.isKeyDown(53)) {
                    Main.clearKeys();
                    Main.clearPointer();
                    final Unit u = Main.findUnitAt(this.pendingAction.baseTileX(), this.pendingAction.baseTileY());
                    if (u != null && u.isOwned()) {
                        Main.openUnitMenu();
                    }
                }
            } else if (this.isCharging()) {
                if (Main.isKeyPressed(8) || Main.isKeyDown(53)) {
                    Main.clearKeys();
                    Main.clearPointer();
                    this.handleOrder();
                }
            } else {
                byte dir = (byte) Main.getKeyAction();
                final byte mdir = (byte) Main.getMouseAction();
                if (mdir != 0) {
                    dir = mdir;
                }
                if (dir != 0) {
                    if (dir != this.direction) {
                        if (this.canAfford(1)) {
                            this.setFacing(dir);
                        }
                        Main.clearKeys();
                        return;
                    }
                    if (this.canAfford(2)) {
                        this.orderType = 0;
                        this.tryStep(dir);
                        return;
                    }
                    return;
                } else if (Main.isKeyPressed(8) || Main.isKeyDown(53)) {
                    if (Main.canMoveTo(this, this.getTileX(), this.getTileY()) && this.canAfford(3)) {
                        this.tryAttackNearby();
                    }
                    Main.clearKeys();
                    Main.clearPointer();
                }
            }
            // keyLock is static, so a held key fires only once across all units until no watched
            // key is down.
            if (!Unit.keyLock && Main.isKeyDown(55)) {
                Unit.keyLock = true;
                if (this.orderType != 0) {
                    this.cancelOrders();
                } else {
                    if (this.typeIds[0] >= 0) {
                        if (!this.canAfford(6)) {
                            return;
                        }
                        // -1L is not positive, so moveTo aims at the engaged target, or else at
                        // this unit's own tile.
                        this.moveTo(-1L);
                    }
                }
                Main.clearKeys();
                Main.clearPointer();
            } else if (!Unit.keyLock && Main.isKeyDown(57)) {
                Unit.keyLock = true;
                Main.showNotice(74);
                Main.clearKeys();
                Main.clearPointer();
            } else if (!Unit.keyLock && Main.isKeyDown(48)) {
                Unit.keyLock = true;
                if (this.game.canRequestSupport()) {
                    Main.showNotice(75);
                    Main.clearKeys();
                    Main.clearPointer();
                }
            } else {
                Unit.keyLock = false;
            }
        }
    }

    private void setFacing(final byte dir) {
        this.setDirection(dir);
        this.stepCounter = 0;
        this.setState((byte) 1, dir);
    }

    private final void handleAttack() {
        Main.updateUnit(this);
        if (!this.tryEnterDock()) {
            this.idle();
        }
    }

    /**
     * A false result from canPlace lets the step go ahead. Unowned type 13 units may also shove
     * the occupant aside. Other unowned units first try to act on the tile in front and then test
     * it again.
     */
    private boolean tryStep(final byte dir) {
        if (!this.isOwned()) {
            this.cancelOrders();
        }
        final int tx = this.baseTileX() + Main.dirDX(dir);
        final int ty = this.baseTileY() + Main.dirDY(dir);
        boolean ok = false;
        if (!Main.canPlace(this, tx, ty, true)) {
            ok = true;
        } else if (!this.isOwned() && this.unitType == 13 && Main.unitAtTile(tx, ty) != null) {
            if (this.canPushInto(tx, ty)) {
                // shove the first other entity on the target tile one tile aside
                Entity other = Main.unitAtTile(tx, ty);
                while (other != null) {
                    int pushDir;
                    // Entities that tileCost gives no push direction for, and the unit itself, are
                    // passed over. Only the first one found is moved.
                    if (other == this || (pushDir = Main.tileCost(other, tx, ty)) == 0) {
                        other = other.next();
                        continue;
                    }
                    final int sx = tx + Main.dirDX(pushDir);
                    final int sy = ty + Main.dirDY(pushDir);
                    other.setPosition((long) ((sx << 16) + 32768) << 32 | ((sy << 16) + 32768) & 0xffffffffL);
                    break;
                }
                ok = true;
            }
        } else if (!this.isOwned() && Main.canMoveTo(this, this.getTileX(), this.getTileY())) {
            this.setState((byte) 3, 0);
            this.handleBuild();
            ok = !Main.canPlace(this, tx, ty, true);
        }
        if (ok) {
            this.setState((byte) 2, dir);
            this.stepCounter = 0;
            return true;
        }
        return false;
    }

    private final void handleCapture() {
        final int dir = this.stateArg;
        boolean cursor = false;
        // Unowned units off-screen skip the animation. Setting stateTicks to 4 jumps straight to
        // arrival.
        if (Main.selectedUnit != this && !this.isOwned()) {
            // snap to the centre of the facing tile (16.16 fixed point, x high word, y low word)
            this.setPosition((long) ((this.getTileX() << 16) + 32768) << 32 | ((this.getTileY() << 16) + 32768) & 0xffffffffL);
            this.stateTicks = 4;
        }
        // Each tick moves a quarter tile, since 1 << 14 is a quarter of 1 << 16. Four ticks cover
        // one tile. The walk frame advances on even ticks only.
        if (this.stateTicks < 4) {
            final int ox = Main.dirDX(dir) << 14;
            final int oy = Main.dirDY(dir) << 14;
            this.setPosition((long) (super.posX + ox) << 32 | (super.posY + oy) & 0xffffffffL);
            if (this.isOwned() || Main.selectedUnit == this) {
                cursor = Main.setCursor(super.position);
            }
            if ((this.stateTicks & 0x1) == 0x0) {
                ++this.stepCounter;
            }
            ++this.stateTicks;
            if (cursor) {
                Main.scrollBy(ox, oy);
            }
            if (this.stateTicks < 4) {
                return;
            }
        }
        final boolean targeted = Main.isTargeted(this);
        Main.updateUnit(this);
        if (!this.tryEnterDock()) {
            final byte key = (byte) Main.getKeyAction();
            // Holding the same direction key chains into the next step without going back to idle.
            // This needs moves and no pending target.
            if ((Main.activeUnits == Main.playerUnits || Main.autoPlay) && key == this.direction && this.canAfford(2) && !targeted) {
                this.orderType = 0;
                if (this.tryStep(key)) {
                    return;
                }
            }
            this.idle();
        }
    }

    /**
     * This always returns false during autoPlay. Owned units that can retreat are docked into
     * state 7. Others release a dock they find and become idle.
     */
    private final boolean tryEnterDock() {
        if (Main.autoPlay) {
            return false;
        }
        if (this.isPlayerOwned) {
            if (Main.canRetreat(this)) {
                Main.setDocked(this, true);
                this.setState((byte) 7, 0);
                return true;
            }
        } else {
            final Unit dock = Main.findDockAt(this, null);
            if (dock != null) {
                this.idle();
                Main.setDocked(dock, false);
                Main.showNotice(67);
                return true;
            }
        }
        return false;
    }

    public final void resetHealth() {
        this.setMoves(Main.clamp(this.movesLeft, 28));
    }

    private final void handleWait() {
        Unit target = Main.findUnitAt(this.pendingAction.baseTileX(), this.pendingAction.baseTileY());
        if (target != null) {
            Main.captureUnit(target);
            if (target.unitType == 10) {
                target.setPrimaryType(-1);
            }
            Main.setTracked(target, true);
        }
        this.idle();
        Main.refreshAll();
    }

    /**
     * Tick 0 centres the cursor and tick 3 retires the unit. After that it waits until paused and
     * moveCount is 0, then settles back to idle.
     */
    private final void handleDock() {
        if (this.stateTicks == 0) {
            Main.setCursor(super.position);
        } else if (this.stateTicks >= 3) {
            if (this.stateTicks == 3) {
                Entity.retire(this);
                --this.turnsSinceMove;
            } else if (Entity.isPaused() && Unit.moveCount == 0) {
                if (this.rank >= 0) {
                    this.rank = 0;
                    if (Unit.skipAnimations) {
                        Main.showNotice(69);
                    } else {
                        this.sleep();
                    }
                    this.cancelOrders();
                }
                this.idle();
                if (this.isDead() || !this.isOwned()) {
                    this.cancelOrders();
                }
                Main.updateUnit(this);
            }
        }
        ++this.stateTicks;
    }

    private final void handleRest() {
        if (!Main.isFinished()) {
            this.idle();
            Main.requestRepaint();
        }
    }

    private void tryAttackNearby() {
        if (Main.canMoveTo(this, this.getTileX(), this.getTileY())) {
            final Entity occupant = Main.unitAtTile(this.getTileX(), this.getTileY());
            if (occupant == null) {
                this.setState((byte) 3, 0);
            } else if (this.isOwned()) {
                Main.showMessage(Main.getText(19));
            }
        }
    }

    /**
     * All tile edits happen on the first tick. Later ticks only wait for Entity.isFinished before
     * going back to idle.
     */
    private final void handleBuild() {
        boolean needRecalc = false;
        if (this.stateTicks == 0) {
            if (this.isOwned() || Main.selectedUnit == this) {
                Main.setCursor(super.position);
            }
            final int bx = this.getTileX();
            final int by = this.getTileY();
            final byte terrain = Main.getTileType(bx, by);
            final byte road = Main.getTileOverlay(bx, by);
            final boolean hasRoad = road == 98;
            // Terrain toggles within the pairs 56/57, 58/59 and 60/61. Closing is refused on a
            // tile with overlay 98 under the shown conditions.
            switch (terrain) {
                case 56:
                case 58:
                case 60: {
                    if (Main.buildAllowed && hasRoad && (this.isPlayerOwned || (this.unitType != 10 || this.rank >= 0) && this.unitType == 10)) {
                        if (this.isOwned()) {
                            Main.showMessage(Main.getText(42));
                        }
                        break;
                    }
                    Main.setTile(bx, by, (byte) (terrain + 1));
                    Main.refreshAll();
                    break;
                }
                case 57:
                case 59:
                case 61: {
                    Main.setTile(bx, by, (byte) (terrain - 1));
                    Main.refreshAll();
                    if (this.isOwned() && Main.getTileOverlay(bx, by) == 98) {
                        Main.setOverlay(bx, by, (byte) 0, false);
                        break;
                    }
                    break;
                }
            }
            // Overlays toggle within the pairs 30/31 and 32/33. When they do, the tile and its
            // three up-left neighbours are marked for redraw.
            switch (road) {
                case 30: {
                    if (Main.canBuildOn(this)) {
                        Main.setOverlay(bx, by, (byte) 31, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
                case 31: {
                    if (Main.canBuildOn(this)) {
                        Main.setOverlay(bx, by, (byte) 30, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
            }
            switch (road) {
                case 32: {
                    if (Main.canBuildOn(this)) {
                        Main.setOverlay(bx, by, (byte) 33, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
                case 33: {
                    if (Main.canBuildOn(this)) {
                        Main.setOverlay(bx, by, (byte) 32, true);
                        needRecalc = true;
                        break;
                    }
                    break;
                }
            }
            if (needRecalc) {
                Main.markTile(bx, by);
                Main.markTile(bx - 1, by);
                Main.markTile(bx, by - 1);
                Main.markTile(bx - 1, by - 1);
            }
        } else if (Entity.isFinished() && !this.tryEnterDock()) {
            this.idle();
        }
        ++this.stateTicks;
    }

    private final void handleSkip() {
        this.orderType = 0;
        this.idle();
    }

    /**
     * u is assumed to be present at the aim tile. Healing gives 2 per tick until the type's
     * maximum health is reached, then the order ends.
     */
    private final void handleHeal() {
        final Unit u = Main.findUnitAt(this.pendingAction.baseTileX(), this.pendingAction.baseTileY());
        final int max = Main.getStat(12, u.unitType, 0);
        if (u.health < max) {
            u.setHealth(Main.clamp(u.health + 2, max));
        } else {
            this.cancelOrders();
            this.idle();
        }
        ++this.stateTicks;
    }

    /**
     * stateTicks restarts at 0 for every new state. Every state except 7 is charged its
     * getTypeCost through resetMovement. stateType must be assigned before that call, because the
     * cost is looked up from it.
     */
    private void setState(final byte state, final int arg) {
        this.stateType = state;
        this.stateArg = arg;
        this.stateTicks = 0;
        if (state != 4 && state != 0 && Main.selectedUnit != this && (super.visible || Main.revealAll)) {
            Main.setTracked(this, true);
            Main.needsRedraw = true;
        }
        if (state != 7) {
            this.resetMovement();
        }
    }

    public final void onTurnStart() {
        this.waiting = false;
        this.canAct = true;
        this.attackStep = 0;
        if (!this.isDead() && this.unitType != 14) {
            // While restTimer is positive, each turn rolls Main.random(100). Above 25, the unit
            // loses its moves and one rest turn is used up. Otherwise the rest ends early.
            if (this.restTimer <= 0) {
                this.hasRested = false;
            } else if (this.unitType != 14) {
                if (Main.random(100) > 25) {
                    this.setMoves(0);
                    this.hasRested = true;
                    --this.restTimer;
                } else {
                    this.restTimer = 0;
                }
            }
            // A unit that did not rest gets its moves refilled. Below half health, the refill is
            // limited. For example, with maxMoves 40, maxHealth 20 and health 5, half is 10, and
            // 40 * 5 / 10 + 8 = 28 is passed to clamp.
            if (!this.hasRested) {
                int max = this.maxMoves;
                if (this.health < (this.maxHealth >> 1)) {
                    max = Main.clamp(max, max * this.health / (this.maxHealth >> 1) + 8);
                    max = Main.clamp(max, this.movesLeft + 3 + (max >> 2));
                }
                this.setMoves(max);
            }
            // When the secondary type's stat 2 is 1, pathCost regenerates each turn by stat 5,
            // passed with the stat 1 limit to clamp.
            if (this.getSecondType() >= 0 && Main.getStat(14, this.getSecondType(), 2) == 1) {
                this.pathCost = Main.clamp(this.pathCost + Main.getStat(14, this.getSecondType(), 5), Main.getStat(14, this.getSecondType(), 1));
            }
            this.isStarting = false;
            // An orderDirection that is not a valid direction is replaced by the current facing,
            // so patrols always have a heading.
            if (Main.directionIndex(this.orderDirection) == -1) {
                this.orderDirection = this.direction;
            }
        }
        // fireCooldown counts down once per turn and stops at -1. Values of 0 or above block
        // pending turns and patrols in think.
        if (this.fireCooldown >= 0) {
            --this.fireCooldown;
        }
    }

    /**
     * The facing toward the attacker is queued in pendingTile. think turns the unit toward it
     * later, if moves allow.
     */
    public final void takeDamage(final long tp, final int dmg) {
        if (!this.isDead()) {
            this.pendingTile = (byte) Main.directionTo(this.position, tp);
            this.hasPendingMove = true;
            final long origin = this.position;
            // damage effect appears 3 units below the unit (x high word, y low word)
            final long off = (long) 0 << 32 | 3 & 0xffffffffL;
            final long effectPos = (long) ((int) (origin >> 32) + (int) (off >> 32)) << 32 | (int) origin + (int) off & 0xffffffffL;
            // pathCost soaks up damage before health does. Only the overflow reaches health. For
            // example, pathCost 3 and dmg 5 leave pathCost at -2, and -2 is added to health.
            if (this.pathCost > 0) {
                this.pathCost -= dmg;
                if (this.pathCost < 0) {
                    this.setHealth(this.health + this.pathCost);
                    Entity.spawn(this.game, (byte) 3, dmg, effectPos);
                } else {
                    Entity.spawn(this.game, (byte) 2, dmg, effectPos);
                }
            } else {
                this.setHealth(this.health - dmg);
                Entity.spawn(this.game, (byte) 3, dmg, effectPos);
            }
            // Each hit is counted in the static moveCount. handleDock waits until this is 0 before
            // finishing.
            ++Unit.moveCount;
            final int dm = this.maxHealth;
            // Any hit that is at least the unit's maximum health may also put it to sleep, with a
            // 50% roll. This never happens while skipAnimations is set.
            if (!Unit.skipAnimations && dm <= dmg && Main.random(100) < 50) {
                Main.showMessage(Main.getText(38));
                this.sleep();
            }
            // Health is forced to exactly 0 because isDead tests health == 0. Without this,
            // negative health would count as alive.
            if (this.health <= 0) {
                Entity.spawn(this.game, (byte) 19, this.kind, this.position);
                this.health = 0;
                Main.onUnitKilled(this);
            }
        }
    }

    public final void sleep() {
        this.setMoves(0);
        this.restTimer = 1;
        this.hasRested = true;
    }

    public final boolean isDead() {
        return this.health == 0;
    }

    /**
     * 0 means no direction, so the facing is kept.
     */
    public final void setDirection(final int i) {
        if (i == 0) {
            return;
        }
        this.direction = (byte) i;
    }

    public final int getTileX() {
        return this.baseTileX() + Main.dirDX(this.direction);
    }

    public final int getTileY() {
        return this.baseTileY() + Main.dirDY(this.direction);
    }

    public final byte getTerrain() {
        return Main.getTileType(this.getTileX(), this.getTileY());
    }

    private final void resetMovement() {
        if (Unit.skipAnimations) {
            return;
        }
        this.setMoves(this.movesLeft - getTypeCost(this.stateType));
    }

    public final void setRemainingMoves(final int spent) {
        if (Unit.skipAnimations) {
            return;
        }
        this.setMoves(this.movesLeft - spent);
    }

    /**
     * Negative values are floored at 0. The "A<moves>" label is rebuilt on every change, so
     * movesLeft should only be set through here.
     */
    public final void setMoves(int moves) {
        if (moves < 0) {
            moves = 0;
        }
        this.movesLeft = moves;
        this.label = new StringBuffer().append("A").append(String.valueOf(moves)).toString();
    }

    /**
     * There are three frames per direction. stepCounter 1 maps to frame 1, 3 maps to frame 2, and
     * anything else maps to frame 0. For example, direction index 2 with stepCounter 3 gives 2 * 3
     * + 2 = 8.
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
    public final boolean isActive() {
        return true;
    }

    /**
     * This clears the order and aim marker, puts the cursor back on the selected unit, and
     * remembers this unit as lastUnit when it is the one selected.
     */
    public final void cancelOrders() {
        this.orderType = 0;
        if (this.pendingAction != null) {
            this.pendingAction.remove();
            this.pendingAction = null;
        }
        if (Main.selectedUnit != null && (Main.activeUnits == Main.playerUnits || Main.autoPlay)) {
            Main.setCursor(Main.selectedUnit.position);
        }
        if (Main.selectedUnit == this) {
            Main.lastUnit = this;
        }
        Main.requestRepaint();
    }

    /**
     * A positive target is used as given. Zero or below falls back to the engaged target when
     * valid, or else to the centre of the unit's own tile.
     */
    public final void moveTo(final long target) {
        this.orderType = 1;
        if (this.isOwned() && (this.typeIds[0] == 4 || this.typeIds[0] == 7)) {
            final StringBuffer sb = new StringBuffer(Main.getText(39));
            Main.append(sb, 0, String.valueOf(this.turnsSinceMove));
            Main.log(sb);
        }
        long md = 0L;
        if (target > 0L) {
            md = target;
        } else if (this.isWithinRange() && Main.units[this.targetIndex].unitType != 13 && !Main.units[this.targetIndex].isDead() && !Entity.isSpecial(this.typeIds[0])) {
            md = Main.units[this.targetIndex].position;
        } else {
            final int bx = this.baseTileX();
            final int by = this.baseTileY();
            md = (long) ((bx << 16) + 32768) << 32 | ((by << 16) + 32768) & 0xffffffffL;
        }
        this.startMove(md, 0, Main.getStat(13, this.typeIds[0], 2));
    }

    /**
     * Any previous aim marker is removed first, so a unit holds at most one pendingAction.
     */
    public final void startMove(final long target, final int mode, final int range) {
        if (this.pendingAction != null) {
            this.pendingAction.remove();
            this.pendingAction = null;
        }
        this.pendingAction = Projectile.spawn(this.game, (byte) 1, 0, this.position, range, this.direction, mode);
        this.pendingAction.setPosition(target);
        this.pendingAction.refreshRange();
        Main.setCursor(target);
        Main.requestRepaint();
        Main.centerOn(this.pendingAction.baseTileX(), this.pendingAction.baseTileY());
    }

    public final void holdPosition() {
        final int bx = this.baseTileX();
        final int by = this.baseTileY();
        final long tpos = (long) ((bx << 16) + 32768) << 32 | ((by << 16) + 32768) & 0xffffffffL;
        this.startMove(tpos, 2, -1);
    }

    public final boolean isOwned() {
        return this.isPlayerOwned || this.rank >= 0;
    }

    public final boolean isCharging() {
        return this.pendingAction != null;
    }

    public final boolean isSearching() {
        return this.orderType == 3;
    }

    public final int getSubType() {
        return this.typeIds[2];
    }

    public final int getMainType() {
        return this.typeIds[0];
    }

    /**
     * The old type's stat 4 is added back and the new type's stat 4 is taken away from maxMoves.
     * This works only because typeIds[0] still holds the old type at this point. Types 4 and 7
     * start a turnsSinceMove countdown of 5 - difficulty. Other types set it to -1.
     */
    public final void setPrimaryType(final int t) {
        int cb = 0;
        int ca = 0;
        if (this.typeIds[0] >= 0) {
            cb = Main.getStat(13, this.typeIds[0], 4);
        }
        if (t >= 0) {
            ca = Main.getStat(13, t, 4);
            if (t == 4 || t == 7) {
                this.turnsSinceMove = 5 - Main.difficulty;
            } else {
                this.turnsSinceMove = -1;
            }
        }
        this.maxMoves += cb - ca;
        this.typeIds[0] = (byte) t;
    }

    public final int getSecondType() {
        return this.typeIds[1];
    }

    /**
     * This adjusts maxMoves by the same old-minus-new rule, using stat 3. It also refills pathCost
     * to the new type's stat 1, or to 0 when t is negative.
     */
    public final void setSecondaryType(final int t) {
        int cb = 0;
        int ca = 0;
        if (this.typeIds[1] >= 0) {
            cb = Main.getStat(14, this.typeIds[1], 3);
        }
        this.pathCost = ((t >= 0) ? Main.getStat(14, t, 1) : 0);
        if (t >= 0) {
            ca = Main.getStat(14, t, 3);
        }
        this.maxMoves += cb - ca;
        this.typeIds[1] = (byte) t;
    }

    public final String getName() {
        return Main.getText(132 + this.unitType);
    }

    public final boolean isSearchingNow() {
        return this.orderType == 2;
    }

    /**
     * State 7 is the docked or waiting state set by tryEnterDock.
     */
    public final boolean isWaitingInDock() {
        return this.stateType == 7;
    }

    private final boolean canTargetDock() {
        final Unit target = Main.findUnitAt(this.pendingAction.baseTileX(), this.pendingAction.baseTileY());
        if (target == null) {
            Main.showMessage(Main.getText(35));
            return false;
        }
        if (target.unitType == 11 || target.unitType <= 6 || target.unitType == 14 || target.rank >= 0) {
            Main.showMessage(Main.getText(36));
            return false;
        }
        return true;
    }

    public final void setOrder(final byte type, final byte dir) {
        this.orderKind = type;
        this.orderDirection = dir;
    }

    public final void setHealth(final int hp) {
        this.health = hp;
        Main.startText("H");
        Main.statusBuilder.append(this.health);
        Main.statusBuilder.append("/");
        Main.statusBuilder.append(this.maxHealth);
        this.healthText = Main.statusBuilder.toString();
    }

    /**
     * Field order and widths are the save format, and load depends on them. Booleans are written
     * as 0 for true and 1 for false. A dead unit gets one more byte at the end.
     */
    public final int save(final byte[] buf, int pos) {
        buf[pos++] = this.kind;
        pos = Main.writeInt(buf, pos, super.serial);
        pos = Main.writeInt(buf, pos, this.baseTileX());
        pos = Main.writeInt(buf, pos, this.baseTileY());
        buf[pos++] = this.direction;
        pos = Main.writeInt(buf, pos, this.maxMoves);
        pos = Main.writeInt(buf, pos, this.movesLeft);
        pos = Main.writeInt(buf, pos, this.pathCost);
        pos = Main.writeInt(buf, pos, this.maxHealth);
        pos = Main.writeInt(buf, pos, this.health);
        buf[pos++] = (byte) (this.isPlayerOwned ? 0 : 1);
        buf[pos++] = this.typeIds[0];
        buf[pos++] = this.typeIds[1];
        buf[pos++] = this.orderDirection;
        buf[pos++] = (byte) this.rank;
        buf[pos++] = (byte) (super.visible ? 0 : 1);
        pos = Main.writeInt(buf, pos, this.unitType);
        pos = Main.writeInt(buf, pos, this.targetIndex);
        pos = Main.writeInt(buf, pos, this.engagementTime);
        buf[pos++] = this.pendingTile;
        buf[pos++] = (byte) (this.hasPendingMove ? 0 : 1);
        pos = Main.writeInt(buf, pos, this.restTimer);
        buf[pos++] = (byte) (this.hasRested ? 0 : 1);
        buf[pos++] = this.ownerMode;
        buf[pos++] = this.orderKind;
        buf[pos++] = (byte) (this.inRange ? 0 : 1);
        pos = Main.writeInt(buf, pos, this.pathIndex);
        pos = Main.writeInt(buf, pos, this.pathIndex2);
        buf[pos++] = this.frameIndex;
        buf[pos++] = (byte) (this.waiting ? 0 : 1);
        buf[pos++] = (byte) this.turnsSinceMove;
        buf[pos++] = this.flag;
        buf[pos++] = (byte) (this.canAct ? 0 : 1);
        // For a dead unit this records whether a kind-16 entity shares its tile, so that load can
        // spawn one again.
        if (this.isDead()) {
            boolean found = false;
            for (Entity other = Main.unitAtTile(this.baseTileX(), this.baseTileY()); other != null; other = other.next()) {
                if (other.kind == 16) {
                    found = true;
                    break;
                }
            }
            buf[pos++] = (byte) (found ? 0 : 1);
        }
        return pos;
    }

    /**
     * This must read fields in exactly the order and widths that save writes them, or every later
     * field shifts. Booleans are stored inverted, so a 0 byte means true.
     */
    public final int load(final byte[] buf, int pos) {
        this.kind = buf[pos++];
        super.serial = Main.readInt(buf, pos);
        pos += 4;
        int tileX = Main.readInt(buf, pos);
        pos += 4;
        int tileY = Main.readInt(buf, pos);
        pos += 4;
        // Tiles become 16.16 fixed-point centres, with x in the high word and y in the low word.
        // Adding 32768 puts the point half a tile in. For example, tile 3 gives (3 << 16) + 32768
        // = 229376.
        final long p = (long) ((tileX << 16) + 32768) << 32 | ((tileY << 16) + 32768) & 0xffffffffL;
        this.placeAt(p);
        this.direction = buf[pos++];
        this.stateType = 0;
        this.maxMoves = Main.readInt(buf, pos);
        pos += 4;
        this.setMoves(Main.readInt(buf, pos));
        pos += 4;
        this.pathCost = Main.readInt(buf, pos);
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
        super.visible = (buf[pos++] == 0);
        this.unitType = Main.readInt(buf, pos);
        pos += 4;
        this.targetIndex = Main.readInt(buf, pos);
        pos += 4;
        this.engagementTime = Main.readInt(buf, pos);
        pos += 4;
        this.pendingTile = buf[pos++];
        this.hasPendingMove = (buf[pos++] == 0);
        this.restTimer = Main.readInt(buf, pos);
        pos += 4;
        this.hasRested = (buf[pos++] == 0);
        this.ownerMode = buf[pos++];
        this.orderKind = buf[pos++];
        this.inRange = (buf[pos++] == 0);
        this.pathIndex = Main.readInt(buf, pos);
        pos += 4;
        this.pathIndex2 = Main.readInt(buf, pos);
        pos += 4;
        this.frameIndex = buf[pos++];
        this.waiting = (buf[pos++] == 0);
        this.turnsSinceMove = buf[pos++];
        this.flag = buf[pos++];
        this.canAct = (buf[pos++] == 0);
        // The extra byte exists only for dead units, matching save. Reading it for a living unit
        // would misalign everything after it.
        if (this.isDead()) {
            final boolean embarked = buf[pos++] == 0;
            if (embarked) {
                Entity.spawn(this.game, (byte) 16, 0, p);
            }
        }
        return pos;
    }

    public final void resetTurn() {
        this.assignDefaults();
        int typeId = Main.getStat(12, this.unitType, 2);
        // On higher difficulty, types 7 and 8 may roll a later primary type. They keep the default
        // when its stat 0 exceeds turnCount.
        if ((this.unitType == 7 || this.unitType == 8) && Main.difficulty > 0) {
            typeId += Main.random(Main.difficulty);
            if (Main.getStat(13, typeId, 0) > Main.turnCount) {
                typeId = Main.getStat(12, this.unitType, 2);
            }
        }
        this.setPrimaryType(typeId);
    }

    public final void assignDefaults() {
        this.setPrimaryType(Main.getStat(12, this.unitType, 2));
        this.setSecondaryType(Main.getStat(12, this.unitType, 3));
    }

    /**
     * This checks unit type 13 and the turn-1 rules first, then resolves the aim according to
     * actionType: 0 attacks, 1 targets a unit, 4 heals an owned unit.
     */
    private final void handleOrder() {
        Unit targetUnit = null;
        if (this.pendingAction.actionType != 4) {
            targetUnit = Main.findUnitAt(this.pendingAction.baseTileX(), this.pendingAction.baseTileY());
            if (targetUnit != null) {
                if (targetUnit.unitType == 13) {
                    Main.pauseGame();
                    Main.showDialog(386, 2);
                    return;
                }
                if (Main.turnCount == 1 && targetUnit.unitType >= 1 && targetUnit.unitType <= 6 && !targetUnit.isPlayerOwned) {
                    if (this.pendingAction.actionType == 1) {
                        Main.showMessage(Main.getText(36));
                        return;
                    }
                    Main.pauseGame();
                    Main.showDialog(387, 0);
                    return;
                }
            }
        }
        final int dist = Entity.distance(this.position, this.pendingAction.position);
        boolean outOfRange = dist > this.pendingAction.range;
        final boolean sameTile = this.pendingAction.baseTileX() == this.baseTileX() && this.pendingAction.baseTileY() == this.baseTileY();
        switch (this.pendingAction.actionType) {
            case 0: {
                if (sameTile || !this.canAfford(6) || !this.canAttackNow()) {
                    break;
                }
                if (Entity.isSpecial(this.typeIds[0])) {
                    if (outOfRange) {
                        Main.showMessage(Main.getText(34));
                        return;
                    }
                    final Unit tgt = Main.findUnitAt(this.pendingAction.baseTileX(), this.pendingAction.baseTileY());
                    if (tgt != null) {
                        this.setRemainingMoves(14);
                        final int cost = Entity.getCost(this.typeIds[0], 1, false, false);
                        tgt.takeDamage(this.position, cost);
                        Main.refreshAll();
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
        if (this.pendingAction.actionType == 1) {
            if (outOfRange && this.canAfford(8)) {
                Main.showMessage(Main.getText(34));
                return;
            }
            if (this.canTargetDock() && this.canAfford(8)) {
                this.setState((byte) 8, 0);
            }
        }
        if (this.pendingAction.actionType == 4 && !outOfRange && this.canAfford(10) && (targetUnit = Main.findUnitAt(this.pendingAction.baseTileX(), this.pendingAction.baseTileY())) != null && targetUnit.isOwned()) {
            if (targetUnit.health == Main.getStat(12, targetUnit.unitType, 0)) {
                Main.showMessage(Main.getText(22));
                return;
            }
            this.setState((byte) 10, 0);
        }
    }

    /**
     * A unit carrying type 4 or 7 cannot act while its turnsSinceMove countdown is 0.
     */
    private final boolean canAttackNow() {
        if ((this.typeIds[0] == 4 || this.typeIds[0] == 7) && this.turnsSinceMove == 0 && this.isPlayerOwned) {
            Main.showMessage(Main.getText(41));
            return false;
        }
        return true;
    }
}
