public final class Creature extends Entity {
    public byte direction;
    private byte moveStep;
    public byte state;
    private int stateArg;
    private int stepCount;
    private int energy;
    public int baseEnergy;
    public String energyLabel;
    private boolean waitFlag;
    private int shield;
    public int maxHp;
    private int hp;
    public String hpLabel;
    public boolean onPlayerTeam;
    public byte actionMode;
    private byte[] actionSlots;
    public int ownerId;
    public int kind;
    public int targetIndex;
    public int engagementTime;
    public int cooldown;
    public byte queuedDirection;
    public boolean hasQueued;
    public int restTimer;
    public boolean resting;
    public boolean pendingFlag;
    public byte behaviorMode;
    public byte nextAction;
    public byte nextDirection;
    private boolean wandering;
    public int targetCellX;
    public int targetCellY;
    public boolean idleFlag;
    public byte spriteSlot;
    public byte lastAction;
    public int attemptCount;
    private int usesLeft;
    public Attacker pendingMove;
    public long targetPosition;
    public static boolean effectsDisabled;
    public static int eventCount;
    public boolean canAct;
    private static boolean keyLatch;

    public Creature(Main main, byte entityType, int id, boolean onPlayerTeam, int kind) {
        super(main, entityType, id);
        super.active = true;
        this.onPlayerTeam = onPlayerTeam;
        this.kind = kind;
        baseEnergy = Main.getData(12, this.kind, 1);
        maxHp = Main.getData(12, this.kind, 0);
        actionSlots = new byte[3];
        for (int slot = 0; slot < 3; slot++) {
            actionSlots[slot] = -1;
        }
        targetCellX = -1;
        targetCellY = -1;
        idleFlag = false;
        behaviorMode = 0;
        nextAction = -1;
        spriteSlot = -1;
        pendingFlag = false;
        targetPosition = -1L;
        usesLeft = -1;
        cooldown = -1;
        engagementTime = -1;
    }

    public final void reset() {
        direction = 4;
        moveStep = 0;
        waitFlag = false;
        ownerId = -1;
        restTimer = 0;
        resting = false;
        spriteSlot = -1;
        setHp(maxHp);
        clearPending();
        setEnergy(baseEnergy);
        resetToIdle();
    }

    public final void draw() {
        // Drawing happens only for creatures that are dead, controlled, alerted, or when
        // everything is revealed.
        if (!isDead() && !isControlled() && !alerted && !Main.revealAll) {
            return;
        }
        if (kind == 14) {
            int frame = 0;
            if (resting) {
                frame = 1;
            }
            if (isDead()) {
                frame = 2;
            }
            Main.drawSpecialUnit(cellX(), cellY(), this.screenX, this.screenY, frame, direction);
            if (isWithinRange()) {
                Main.drawMarker(this.screenX - 10, this.screenY - 23);
            }
            return;
        }
        if (isDead()) {
            Main.drawSprite(this.screenX + 12 - 1, this.screenY + 12 - 1, 83, 0, 0, 0, 24, 24, false, false);
            return;
        }
        int barX = this.screenX - 31 + 12 + 1;
        int barY = this.screenY - 31;
        boolean shaded = !Main.isLit(cellX(), cellY());
        boolean selected = Main.selectedCreature == this;
        int sprite;
        int size;
        if (kind <= 6) {
            if (kind == 0) {
                barX = this.screenX - 27 + 12 + 2;
                barY = this.screenY - 27;
                sprite = 12;
                size = 27;
            } else {
                sprite = 13;
                size = 31;
            }
        } else if (kind == 11) {
            barX = this.screenX - 40 + 12 - 2;
            barY = this.screenY - 40;
            sprite = 69;
            size = 40;
        } else {
            sprite = 65 + (kind - 7);
            size = 31;
        }
        Main.drawSprite(this.screenX, this.screenY, sprite, getSpriteIndex(), 6, 5, size, size, shaded, selected);
        // a shield is drawn in place of the health bar while it lasts
        if (shield > 0) {
            Main.drawBar(this, barX, barY, shield, Main.getData(14, actionSlots[1], 1), 8969727);
        } else {
            Main.drawBar(this, barX, barY, hp, maxHp, 13369344);
        }
    }

    public final boolean isBlocking() {
        return false;
    }

    public final boolean blocksEntity(Entity other) {
        // A type 16 entity is picked up by controlled creatures and never blocks.
        if (other.type == 16 && isControlled()) {
            Main.collectPickup(10);
            other.remove();
            return false;
        }
        if (other.type == 16 && !isControlled()) {
            return false;
        }
        if (!isDead()) {
            // A living creature blocks others, except dead creatures, which can share its cell.
            if (other.type == 0 && ((Creature) other).isDead()) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void pause() {
        waitFlag = true;
        clearPending();
    }

    public final void updateState() {
        // The camera follows only the selected, idle creature without a pending move, during its
        // own side's turn.
        if (Main.selectedCreature == this && (Main.activeUnits == Main.playerUnits || Main.sandboxMode) && state == 0
                && pendingMove == null && Entity.isReady() && (onPlayerTeam || alerted)) {
            Main.scrollTo(super.pos);
        }
        switch (state) {
            case 0:
                handleInput();
                return;
            case 1:
                updateTurning();
                return;
            case 2:
                updateWalk();
                return;
            case 3:
                updateTend();
                return;
            case 4:
                cancelMode();
                return;
            case 6:
                updateAttack();
                return;
            case 7:
                updateExit();
                return;
            case 8:
                updateSwap();
                return;
            case 9:
                updateDie();
                return;
            case 10:
                updateHeal();
                return;
            case 11:
                updateRecover();
                return;
            default:
                resetToIdle();
                return;
        }
    }

    /**
     * Returns true when a step was taken or the turn should continue, and false when this creature
     * has nothing more to do. Returns true at once if it is not idle.
     */
    public final boolean decideAction(boolean force) {
        if (!isIdle()) {
            return true;
        }
        if (!resting && (force || !wandering && !waitFlag)) {
            // A queued reaction from applyDamage (turn toward the attacker) takes priority only
            // when the creature has no target in range, can pay for a turn, and its cooldown has
            // expired.
            if (!force && hasQueued && !isWithinRange() && canAfford(1) && cooldown < 0) {
                if (queuedDirection != 0 && queuedDirection != direction) {
                    turnTo(queuedDirection);
                }
                hasQueued = false;
                return true;
            }
            switch (nextAction) {
                case 1:
                    if (nextDirection != 0 && canAfford(3)) {
                        if (nextDirection != direction) {
                            turnTo(nextDirection);
                            return true;
                        }
                        nextAction = -1;
                        tryTileAction();
                        return true;
                    }
                    break;
                case 2:
                    if (nextDirection != 0 && canAfford(2)) {
                        if (nextDirection != direction) {
                            turnTo(nextDirection);
                            return true;
                        }
                        if (tryMove(nextDirection)) {
                            nextAction = -1;
                            return true;
                        }
                        return false;
                    }
                    break;
                case 3:
                    // For action 3, nextDirection holds an index into the enemy list, not a
                    // direction, so it is range-checked against enemyCount.
                    if (nextDirection >= 0 && nextDirection < Main.enemyCount && canAfford(6)) {
                        long targetPos = ((Entity) Main.enemyUnits[nextDirection]).pos;
                        if (!Main.enemyUnits[nextDirection].isDead() && Main.canReach(super.pos, targetPos)) {
                            setTarget(targetPos);
                            setState((byte) 6, 0);
                            return true;
                        }
                        nextAction = -1;
                        return true;
                    }
                    break;
                default:
                    break;
            }
            if (pendingFlag) {
                Main.handlePendingEvent();
                pendingFlag = false;
                return true;
            }
            // Two-phase attack: call 0 aims at the target, call 1 enters state 6, and a third call
            // resets the counter and ends.
            if (actionSlots[0] >= 0 && isWithinRange() && canAfford(6) && behaviorMode != 4) {
                switch (attemptCount) {
                    case 0:
                        setTarget(((Entity) (onPlayerTeam ? Main.enemyUnits : Main.playerUnits)[targetIndex]).pos);
                        Main.needsRedraw = true;
                        break;
                    case 1:
                        setState((byte) 6, 0);
                        break;
                    default:
                        attemptCount = 0;
                        if (force) {
                            return false;
                        }
                        return true;
                }
                attemptCount++;
                return true;
            }
            // && binds tighter than ||: mode 2 needs energy above 18, while modes 3 and 4 only
            // need to afford a move.
            if (behaviorMode == 2 && energy > 18 || (behaviorMode == 3 || behaviorMode == 4) && canAfford(2)) {
                byte stepDirection;
                if ((stepDirection = Main.directionTo(targetCellY, targetCellX)) != 0) {
                    if (stepDirection != direction) {
                        turnTo(stepDirection);
                        return true;
                    }
                    if (tryMove(stepDirection)) {
                        // After a successful step the waypoint is advanced; the x coordinate holds
                        // the value nextWaypoint returns.
                        targetCellX = Main.nextWaypoint(this);
                        return true;
                    }
                    return false;
                }
                if (behaviorMode == 4) {
                    behaviorMode = 0;
                    if (Main.level == 0 && kind == 10) {
                        return true;
                    }
                    return false;
                }
                behaviorMode = 0;
                return true;
            }
            if (behaviorMode == 1 && energy > 18 && cooldown < 0) {
                // A 40% roll, or a passable tile ahead, decides whether this turn's wander step
                // goes ahead.
                wandering = Main.random(100) < 40;
                if (Main.isPassable(getFrontTerrain()) || !wandering) {
                    if (nextDirection != direction) {
                        turnTo(nextDirection);
                        return true;
                    }
                    byte moveDirection = nextDirection;
                    // The wander rotates through directions 1, 2, 4 and 8 so successive steps
                    // cycle around the four sides; other values are left unchanged.
                    switch (nextDirection) {
                        case 1:
                            nextDirection = 2;
                            break;
                        case 2:
                            nextDirection = 4;
                            break;
                        case 4:
                            nextDirection = 8;
                            break;
                        case 8:
                            nextDirection = 1;
                            break;
                        default:
                            break;
                    }
                    // Set after one wander step so no more steps happen this turn; updateTurn
                    // clears it.
                    wandering = true;
                    return tryMove(moveDirection);
                }
            }
            return false;
        }
        return false;
    }

    private final boolean isIdle() {
        return state == 0;
    }

    public final boolean canAttack(Creature other) {
        // An uncontrolled creature whose lastAction is 0 loses canAct on the first check, so it
        // cannot attack again until updateTurn.
        if (!isDead() && other.ownerId < 0 && canAct && canAfford(7) && Main.canSee(this, other, false)) {
            if (!isControlled() && lastAction == 0) {
                canAct = false;
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean isWithinRange() {
        return engagementTime > 0;
    }

    /**
     * Returns 0 for every action while effectsDisabled is set, and for any action code with no
     * case, such as 5.
     */
    private static int actionCost(int action) {
        int cost = 0;
        if (effectsDisabled) {
            return 0;
        }
        switch (action) {
            case 0:
                cost = 0;
                break;
            case 1:
                cost = 1;
                break;
            case 2:
                cost = 4;
                break;
            case 3:
                cost = 4;
                break;
            case 4:
                cost = 0;
                break;
            case 6:
                cost = 14;
                break;
            case 7:
                cost = 14;
                break;
            case 8:
                cost = 15;
                break;
            case 9:
                cost = 9;
                break;
            case 10:
                cost = 20;
                break;
            case 11:
                cost = 6;
                break;
            default:
                break;
        }
        return cost;
    }

    /**
     * Cost example: action 6 costs 14, so energy 14 passes and 13 fails. Action 7 never shows the
     * shortage message, because canAttack checks it silently.
     */
    public final boolean canAfford(int action) {
        int cost;
        if ((cost = actionCost(action)) <= energy) {
            return true;
        }
        if (isControlled() && action != 7) {
            StringBuffer buffer = new StringBuffer(Main.getText(40));
            Main.insertArg(buffer, 0, String.valueOf(cost));
            Main.showMessage(buffer);
        }
        return false;
    }

    private final void resetToIdle() {
        setState((byte) 0, 0);
        moveStep = 0;
    }

    private final void handleInput() {
        if (isControlled() && !isDead() && (Main.activeUnits == Main.playerUnits || Main.sandboxMode)
                && Main.selectedCreature == this) {
            if (waitFlag) {
                waitFlag = false;
                setState((byte) 4, 0);
                return;
            }
            if (isPlanning()) {
                if (Main.isKeyPressed(53)) {
                    Main.clearKeys();
                    Main.clearActions();
                    Creature target;
                    if ((target = Main.creatureAt(pendingMove.cellX(), pendingMove.cellY())) != null
                            && target.isControlled()) {
                        Main.showUnitInfo();
                    }
                }
            } else if (hasPendingMove()) {
                if (Main.isGameActionPressed(8) || Main.isKeyPressed(53)) {
                    Main.clearKeys();
                    Main.clearActions();
                    resolveMove();
                }
            } else {
                // A fresh press overrides a held direction.
                byte heldDirection = (byte) Main.getHeldDirection();
                byte pressedDirection;
                if ((pressedDirection = (byte) Main.getPressedDirection()) != 0) {
                    heldDirection = pressedDirection;
                }
                if (heldDirection != 0) {
                    // Facing a new direction is a separate action, costing action 1, before any
                    // step; keys are cleared so holding does not also step.
                    if (heldDirection != direction) {
                        if (canAfford(1)) {
                            turnTo(heldDirection);
                        }
                        Main.clearKeys();
                        return;
                    }
                    if (canAfford(2)) {
                        actionMode = 0;
                        tryMove(heldDirection);
                    }
                    return;
                }
                if (Main.isGameActionPressed(8) || Main.isKeyPressed(53)) {
                    if (Main.isUsableTile(this, getTileX(), getTileY()) && canAfford(3)) {
                        tryTileAction();
                    }
                    Main.clearKeys();
                    Main.clearActions();
                }
            }
            // keyLatch is static and shared by every creature, so a held key fires one action and
            // not one per frame. It is released only when keys 55, 57 and 48 are not pressed.
            if (!keyLatch && Main.isKeyPressed(55)) {
                keyLatch = true;
                if (actionMode != 0) {
                    clearPending();
                } else if (actionSlots[0] >= 0) {
                    if (!canAfford(6)) {
                        return;
                    }
                    setTarget(-1L);
                }
                Main.clearKeys();
                Main.clearActions();
                return;
            }
            if (!keyLatch && Main.isKeyPressed(57)) {
                keyLatch = true;
                Main.showDialog(74);
                Main.clearKeys();
                Main.clearActions();
                return;
            }
            if (!keyLatch && Main.isKeyPressed(48)) {
                keyLatch = true;
                if (super.main.canOpenMenu()) {
                    Main.showDialog(75);
                    Main.clearKeys();
                    Main.clearActions();
                    return;
                }
            } else if (!Main.isKeyPressed(55) && !Main.isKeyPressed(57) && !Main.isKeyPressed(48)) {
                keyLatch = false;
            }
        }
    }

    private void turnTo(byte newDirection) {
        setDirection(newDirection);
        moveStep = 0;
        setState((byte) 1, newDirection);
    }

    private final void updateTurning() {
        Main.onUnitMoved(this);
        if (!tryEngage()) {
            resetToIdle();
        }
    }

    private final void updateRecover() {
        if (stepCount == 0) {
            Main.scrollTo(targetPosition);
        } else if (stepCount >= 3) {
            // Steps run 0 scroll, then 1 and 2 wait, 3 act once, then wait until Entity.isDone
            // before idling.
            if (stepCount == 3) {
                // targetPosition packs 16.16 x in the high 32 bits and 16.16 y in the low 32;
                // shifting by 16 gives the cell.
                int tileX = (int) (targetPosition >> 32) >> 16;
                int tileY = (int) targetPosition >> 16;
                Entity entity = Main.entitiesAt(tileX, tileY);
                Entity next;
                for (; entity != null; entity = next) {
                    next = entity.nextEntity();
                    if (entity.type == 20) {
                        entity.remove();
                        break;
                    }
                }
                Entity.setTile(tileX, tileY, Main.getData(15, 3, 4), Main.getData(15, 3, 2), false);
                targetPosition = -1L;
            } else if (Entity.isDone()) {
                resetToIdle();
                Main.onUnitMoved(this);
            }
        }
        stepCount++;
    }

    private boolean tryMove(byte moveDirection) {
        if (!isControlled()) {
            clearPending();
        }
        int destX = cellX() + Main.dirX((int) moveDirection);
        int destY = cellY() + Main.dirY((int) moveDirection);
        boolean canMove = false;
        if (!Main.isBlocked(this, destX, destY, true)) {
            canMove = true;
        } else if (!isControlled() && kind == 13 && Main.entitiesAt(destX, destY) != null) {
            if (canShove(destX, destY)) {
                Entity entity = Main.entitiesAt(destX, destY);
                while (entity != null) {
                    int pushDirection;
                    if (entity == this || (pushDirection = Main.findFreeDirection(entity, destX, destY)) == 0) {
                        entity = entity.nextEntity();
                        continue;
                    }
                    int pushX = destX + Main.dirX(pushDirection);
                    int pushY = destY + Main.dirY(pushDirection);
                    // fixed-point cell centre: 16.16 with half a cell added
                    int fixedX = (pushX << 16) + 32768;
                    int fixedY = (pushY << 16) + 32768;
                    entity.setPos((long) fixedX << 32 | fixedY & 0xffffffffL);
                    break;
                }
                canMove = true;
            }
        } else if (!isControlled() && Main.isUsableTile(this, getTileX(), getTileY())) {
            // An uncontrolled creature blocked by a usable tile ahead operates it at once, then
            // retries only if that cleared the path.
            setState((byte) 3, 0);
            updateTend();
            canMove = !Main.isBlocked(this, destX, destY, true);
        }
        if (!canMove) {
            return false;
        }
        setState((byte) 2, moveDirection);
        moveStep = 0;
        return true;
    }

    private final void updateWalk() {
        int walkDirection = this.stateArg;
        // Creatures not watched by the player snap to the destination cell and skip the eight-step
        // animation.
        if (Main.selectedCreature != this && !isControlled()) {
            int tileX = getTileX();
            int tileY = getTileY();
            int fixedX = (tileX << 16) + 32768;
            int fixedY = (tileY << 16) + 32768;
            setPos((long) fixedX << 32 | fixedY & 0xffffffffL);
            stepCount = 8;
        }
        if (stepCount < 8) {
            // eight steps of an eighth of a cell each
            int deltaX = Main.dirX(walkDirection) << 13;
            int deltaY = Main.dirY(walkDirection) << 13;
            int newX = offsetX + deltaX;
            int newY = offsetY + deltaY;
            setPos((long) newX << 32 | newY & 0xffffffffL);
            boolean scrolled = false;
            if (isControlled() || Main.selectedCreature == this) {
                scrolled = Main.scrollTo(super.pos);
            }
            // The walk frame advances every other step, so moveStep goes from 0 to 4 over a cell,
            // and frames 1 and 3 show the stride.
            if ((stepCount & 1) == 0) {
                moveStep++;
            }
            stepCount++;
            if (scrolled) {
                Main.scrollBy(deltaX, deltaY);
            }
            if (stepCount < 8) {
                return;
            }
        }
        boolean triggered = Main.triggersEvent(this);
        Main.onUnitMoved(this);
        if (!tryEngage()) {
            byte heldDirection = (byte) Main.getHeldDirection();
            // Holding the same direction keeps walking without stopping, unless the step landed on
            // an event.
            if ((Main.activeUnits == Main.playerUnits || Main.sandboxMode) && heldDirection == direction && canAfford(2)
                    && !triggered) {
                actionMode = 0;
                if (!tryMove(heldDirection)) {
                    resetToIdle();
                }
            } else {
                resetToIdle();
            }
        }
        Main.revealAround(cellX(), cellY());
    }

    private final boolean tryEngage() {
        if (Main.sandboxMode) {
            return false;
        }
        // Player creatures check for the exit; others check whether an attacker can see them.
        // Sandbox mode never engages.
        if (onPlayerTeam) {
            if (Main.reachedExit(this)) {
                Main.beginEncounter(this, true);
                setState((byte) 7, 0);
                return true;
            }
        } else {
            Creature attacker;
            if ((attacker = Main.findAttacker(this, null)) != null) {
                resetToIdle();
                Main.beginEncounter(attacker, false);
                Main.showDialog(67);
                return true;
            }
        }
        return false;
    }

    public final void capEnergy() {
        // Caps energy at 28; it never raises it.
        setEnergy(Main.min(energy, 28));
    }

    private final void updateSwap() {
        Creature target;
        if ((target = Main.creatureAt(pendingMove.cellX(), pendingMove.cellY())) != null) {
            Main.captureUnit(target);
            if (target.kind == 10) {
                target.setActionSlot(-1);
            }
            Main.setFocus(target, true);
        }
        resetToIdle();
        Main.repaintMap();
    }

    private final void updateAttack() {
        if (stepCount == 0) {
            Main.scrollTo(super.pos);
        } else if (stepCount >= 3) {
            if (stepCount == 3) {
                Entity.release(this);
                // usesLeft drops once per use of a timed ability (action slots 4 and 7);
                // canUseAbility blocks at 0.
                usesLeft--;
            } else if (Entity.isReady() && eventCount == 0) {
                // A creature under control by an owner becomes owned by 0 after entering, then
                // rests unless effects are disabled.
                if (ownerId >= 0) {
                    ownerId = 0;
                    if (effectsDisabled) {
                        Main.showDialog(69);
                    } else {
                        startResting();
                    }
                    clearPending();
                }
                resetToIdle();
                if (isDead() || !isControlled()) {
                    clearPending();
                }
                Main.onUnitMoved(this);
            }
        }
        stepCount++;
    }

    private final void updateExit() {
        if (!Main.isBusy()) {
            resetToIdle();
            Main.refreshUi();
        }
    }

    private void tryTileAction() {
        if (Main.isUsableTile(this, getTileX(), getTileY())) {
            if (Main.entitiesAt(getTileX(), getTileY()) == null) {
                setState((byte) 3, 0);
                return;
            }
            if (isControlled()) {
                Main.showNotice(Main.getText(19));
            }
        }
    }

    private final void updateTend() {
        boolean changed = false;
        if (stepCount == 0) {
            if (isControlled() || Main.selectedCreature == this) {
                Main.scrollTo(super.pos);
            }
            int tileX = getTileX();
            int tileY = getTileY();
            byte terrain = Main.terrainAt(tileX, tileY);
            byte overlay;
            boolean locked = (overlay = Main.overlayAt(tileX, tileY)) == 98;
            switch (terrain) {
                case 56:
                case 58:
                case 60:
                    if (Main.lockEnabled && locked
                            && (onPlayerTeam || (kind != 10 || ownerId >= 0) && kind == 10)) {
                        if (isControlled()) {
                            Main.showNotice(Main.getText(42));
                        }
                        break;
                    }
                    // Terrain pairs 56/57, 58/59 and 60/61 toggle by adding or subtracting one.
                    Main.setTerrain(tileX, tileY, (byte) (terrain + 1));
                    Main.repaintMap();
                    break;
                case 57:
                case 59:
                case 61:
                    Main.setTerrain(tileX, tileY, (byte) (terrain - 1));
                    Main.repaintMap();
                    if (isControlled() && Main.overlayAt(tileX, tileY) == 98) {
                        Main.setOverlay(tileX, tileY, (byte) 0, false);
                    }
                    break;
                default:
                    break;
            }
            switch (overlay) {
                case 30:
                    if (Main.canOperate(this)) {
                        Main.setOverlay(tileX, tileY, (byte) 31, true);
                        changed = true;
                    }
                    break;
                case 31:
                    if (Main.canOperate(this)) {
                        Main.setOverlay(tileX, tileY, (byte) 30, true);
                        changed = true;
                    }
                    break;
                case 32:
                    if (Main.canOperate(this)) {
                        Main.setOverlay(tileX, tileY, (byte) 33, true);
                        changed = true;
                    }
                    break;
                case 33:
                    if (Main.canOperate(this)) {
                        Main.setOverlay(tileX, tileY, (byte) 32, true);
                        changed = true;
                    }
                    break;
                default:
                    break;
            }
            // A changed overlay redraws the cell and its three up-left neighbours, since its
            // graphic may overlap them.
            if (changed) {
                Main.redrawTile(tileX, tileY);
                Main.redrawTile(tileX - 1, tileY);
                Main.redrawTile(tileX, tileY - 1);
                Main.redrawTile(tileX - 1, tileY - 1);
            }
        } else if (Entity.isDone() && !tryEngage()) {
            resetToIdle();
        }
        stepCount++;
    }

    private final void cancelMode() {
        actionMode = 0;
        resetToIdle();
    }

    private final void updateHeal() {
        // Assumes a creature stands at the target; resolveMove checks this before entering state
        // 10.
        Creature target = Main.creatureAt(pendingMove.cellX(), pendingMove.cellY());
        int targetMaxHp = Main.getData(12, target.kind, 0);
        if (target.hp < targetMaxHp) {
            // Heals 2 hp per step up to the kind's table maximum, not the maxHp field.
            target.setHp(Main.min(target.hp + 2, targetMaxHp));
        } else {
            clearPending();
            resetToIdle();
            if (actionSlots[2] == 2 && kind != 2) {
                setItemSlot(-1);
            }
        }
        stepCount++;
    }

    private final void updateDie() {
        if (stepCount == 0) {
            Main.scrollTo(super.pos);
        } else if (stepCount == 1) {
            Entity.finish(this);
            clearPending();
            setItemSlot(-1);
        } else if (Entity.isReady() && eventCount == 0) {
            resetToIdle();
        }
        stepCount++;
    }

    /**
     * Every state change except to 7 charges that state's energy cost, including returns to 0 and
     * 4, which cost nothing. stepCount restarts at 0 so each state's per-step sequence begins
     * afresh.
     */
    public final void setState(byte newState, int arg) {
        this.state = newState;
        this.stateArg = arg;
        stepCount = 0;
        if (newState != 4 && newState != 0 && Main.selectedCreature != this && (alerted || Main.revealAll)) {
            Main.setFocus(this, true);
            Main.needsRedraw = true;
        }
        if (newState != 7) {
            payEnergy();
        }
    }

    public final void updateTurn() {
        waitFlag = false;
        canAct = true;
        attemptCount = 0;
        if (!isDead() && kind != 14) {
            if (restTimer <= 0) {
                resting = false;
            } else if (kind != 14) {
                // With a rest timer pending, a roll above 25 out of 100 keeps it resting with zero
                // energy and uses up one turn of the timer; otherwise the timer is cleared and it
                // recovers this turn.
                if (Main.random(100) > 25) {
                    setEnergy(0);
                    resting = true;
                    restTimer = restTimer - 1;
                } else {
                    restTimer = 0;
                }
            }
            if (!resting) {
                int refill;
                // badly wounded creatures recover less energy
                if (hp < maxHp >> 1) {
                    // Example: baseEnergy 20, maxHp 40, hp 10, energy 2. scaled = min(20,
                    // 20*10/20 + 8) = 18, refill = min(18, 2 + 3 + 4) = 9. The energy is set to
                    // this value, not added to it.
                    int scaled = Main.min(baseEnergy, baseEnergy * hp / (maxHp >> 1) + 8);
                    refill = Main.min(scaled, energy + 3 + (scaled >> 2));
                } else {
                    refill = baseEnergy;
                }
                setEnergy(refill);
            }
            if (getBuffSlot() >= 0 && Main.getData(14, getBuffSlot(), 2) == 1) {
                // The shield regrows by the buff's per-turn amount, capped at the buff's maximum,
                // but only for buffs whose field 2 equals 1.
                shield = Main.min(shield + Main.getData(14, getBuffSlot(), 5), Main.getData(14, getBuffSlot(), 1));
            }
            wandering = false;
            // An invalid stored direction is replaced by the current facing, so the wander loop in
            // decideAction always has a direction to step in.
            if (Main.directionIndex((int) nextDirection) == -1) {
                nextDirection = direction;
            }
        }
        // cooldown stops decreasing once it reaches -1; the checks elsewhere treat any negative
        // value as ready.
        if (cooldown >= 0) {
            cooldown--;
        }
    }

    public final void applyDamage(long sourcePos, int damage) {
        if (isDead()) {
            return;
        }
        queuedDirection = (byte) Main.directionBetween(super.pos, sourcePos);
        hasQueued = true;
        long pos = super.pos;
        // The effect position keeps x and adds 3 to the low 32-bit y half, a small offset in 16.16
        // units, masked so the sign bit does not spill into x.
        long effectPos = (long) ((int) (pos >> 32)) << 32 | (int) pos + 3 & 0xffffffffL;
        if (shield > 0) {
            shield -= damage;
            // Damage beyond the shield carries through to hp: shield 5 and damage 8 leaves shield
            // 0, and hp drops by 3.
            if (shield < 0) {
                setHp(hp + shield);
                shield = 0;
                Entity.notify(super.main, (byte) 3, damage, effectPos);
            } else {
                Entity.notify(super.main, (byte) 2, damage, effectPos);
            }
        } else {
            setHp(hp - damage);
            Entity.notify(super.main, (byte) 3, damage, effectPos);
        }
        eventCount++;
        // A single hit of at least the creature's full maxHp has a 50% chance to knock it into a
        // rest.
        if (!effectsDisabled && maxHp <= damage && Main.random(100) < 50) {
            Main.showNotice(Main.getText(38));
            startResting();
        }
        // hp is clamped to 0 here because isDead tests for exactly 0; a negative hp would not
        // count as dead.
        if (hp <= 0) {
            Entity.notify(super.main, (byte) 19, type, super.pos);
            hp = 0;
            Main.onCreatureDeath(this);
        }
    }

    public final void startResting() {
        setEnergy(0);
        restTimer = 1;
        resting = true;
    }

    public final boolean isDead() {
        return hp == 0;
    }

    public final void setDirection(int newDirection) {
        if (newDirection == 0) {
            return;
        }
        direction = (byte) newDirection;
    }

    public final int getTileX() {
        return cellX() + Main.dirX((int) direction);
    }

    public final int getTileY() {
        return cellY() + Main.dirY((int) direction);
    }

    public final byte getFrontTerrain() {
        return Main.terrainAt(getTileX(), getTileY());
    }

    /**
     * The cost charged is looked up by the new state number, so state codes double as action codes
     * in actionCost. State 7 is skipped by setState.
     */
    private final void payEnergy() {
        if (effectsDisabled) {
            return;
        }
        setEnergy(energy - actionCost(state));
    }

    public final void spendEnergy(int amount) {
        if (effectsDisabled) {
            return;
        }
        setEnergy(energy - amount);
    }

    public final void setEnergy(int energy) {
        if (energy < 0) {
            energy = 0;
        }
        this.energy = energy;
        energyLabel = "A" + String.valueOf(energy);
    }

    private final int getSpriteIndex() {
        byte facing = this.direction;
        int frame = 0;
        if (actionMode == 1) {
            // while attacking, face toward the target
            if (state == 6) {
                // The turn is measured from the facing angle to the target angle; the wrap cases
                // at 0 and 360 keep the difference within a quarter turn, so more than 45 degrees
                // either way shows the next facing.
                int deltaX = pendingMove.offsetX - offsetX;
                int deltaY = pendingMove.offsetY - offsetY;
                int facingAngle = 360 - Main.directionAngle(this.direction);
                int targetAngle = Main.angleOf((long) deltaX << 32 | deltaY & 0xffffffffL);
                if (facingAngle == 360 && targetAngle <= 90) {
                    facingAngle = 0;
                } else if (facingAngle == 270 && targetAngle == 0) {
                    targetAngle = 360;
                }
                int turn;
                if ((turn = Main.angleDiff(facingAngle, targetAngle)) > 45) {
                    facing = (byte) Main.rotateForward(this.direction);
                } else if (turn < -45) {
                    facing = (byte) Main.rotateBackward(this.direction);
                }
            }
            frame = 3;
        }
        switch (moveStep) {
            case 1:
                frame = 1;
                break;
            case 3:
                frame = 2;
                break;
            default:
                break;
        }
        // Four frames per direction: index times 4 plus frame 0 to 3.
        return (Main.directionIndex((int) facing) << 2) + frame;
    }

    public final boolean isVisible() {
        return true;
    }

    public final void clearPending() {
        actionMode = 0;
        if (pendingMove != null) {
            pendingMove.remove();
            pendingMove = null;
        }
        if (Main.selectedCreature != null && (Main.activeUnits == Main.playerUnits || Main.sandboxMode)) {
            Main.scrollTo(((Entity) Main.selectedCreature).pos);
        }
        if (Main.selectedCreature == this) {
            Main.lastSelected = this;
        }
        Main.refreshUi();
    }

    public final void setTarget(long targetPos) {
        actionMode = 1;
        if (isControlled() && (actionSlots[0] == 4 || actionSlots[0] == 7)) {
            StringBuffer buffer = new StringBuffer(Main.getText(39));
            Main.insertArg(buffer, 0, String.valueOf(usesLeft));
            Main.showMessage(buffer);
        }
        long goal;
        // A positive position is used as given; -1 or 0 falls back to the current enemy target, or
        // to this creature's own cell centre.
        if (targetPos > 0L) {
            goal = targetPos;
        } else if (isWithinRange() && Main.enemyUnits[targetIndex].kind != 13 && !Main.enemyUnits[targetIndex].isDead()
                && !Entity.isEffectKind(actionSlots[0])) {
            goal = ((Entity) Main.enemyUnits[targetIndex]).pos;
        } else {
            int fixedX = (cellX() << 16) + 32768;
            int fixedY = (cellY() << 16) + 32768;
            goal = (long) fixedX << 32 | fixedY & 0xffffffffL;
        }
        beginMove(goal, 0, Main.getData(13, actionSlots[0], 2));
    }

    public final void beginMove(long goal, int mode, int reach) {
        if (pendingMove != null) {
            pendingMove.remove();
            pendingMove = null;
        }
        pendingMove = Attacker.create(super.main, (byte) 1, 0, super.pos, reach, direction, mode);
        pendingMove.setGoal(goal);
        pendingMove.updatePath();
        Main.scrollTo(goal);
        Main.refreshUi();
        Main.setCursor(pendingMove.cellX(), pendingMove.cellY());
    }

    public final void stayInPlace() {
        int fixedX = (cellX() << 16) + 32768;
        int fixedY = (cellY() << 16) + 32768;
        beginMove((long) fixedX << 32 | fixedY & 0xffffffffL, 2, -1);
    }

    public final boolean isControlled() {
        return onPlayerTeam || ownerId >= 0;
    }

    public final boolean hasPendingMove() {
        return pendingMove != null;
    }

    public final boolean isCasting() {
        return actionMode == 3;
    }

    public final int getItemSlot() {
        return actionSlots[2];
    }

    public final void setItemSlot(int slot) {
        int oldCost = 0;
        int newCost = 0;
        if (actionSlots[2] >= 0) {
            oldCost = Main.getData(15, actionSlots[2], 3);
        }
        if (slot >= 0) {
            newCost = Main.getData(15, slot, 3);
        }
        // Each slot's cost is taken from baseEnergy; swapping returns the old cost first, so
        // baseEnergy never counts two slots' costs.
        baseEnergy = baseEnergy + oldCost - newCost;
        actionSlots[2] = (byte) slot;
    }

    public final int getActionSlot() {
        return actionSlots[0];
    }

    public final void setActionSlot(int slot) {
        int oldCost = 0;
        int newCost = 0;
        if (actionSlots[0] >= 0) {
            oldCost = Main.getData(13, actionSlots[0], 4);
        }
        if (slot >= 0) {
            newCost = Main.getData(13, slot, 4);
            // Timed abilities 4 and 7 get 5 minus the difficulty uses; others have no limit (-1).
            usesLeft = slot != 4 && slot != 7 ? -1 : 5 - Main.difficulty;
        }
        baseEnergy = baseEnergy + oldCost - newCost;
        actionSlots[0] = (byte) slot;
    }

    public final int getBuffSlot() {
        return actionSlots[1];
    }

    public final void setBuffSlot(int slot) {
        int oldCost = 0;
        int newCost = 0;
        if (actionSlots[1] >= 0) {
            oldCost = Main.getData(14, actionSlots[1], 3);
        }
        if (slot >= 0) {
            newCost = Main.getData(14, slot, 3);
            // Fitting a buff fills the shield to that buff's maximum at once.
            shield = Main.getData(14, slot, 1);
        } else {
            shield = 0;
        }
        baseEnergy = baseEnergy + oldCost - newCost;
        actionSlots[1] = (byte) slot;
    }

    public final String getName() {
        return Main.getText(128 + kind);
    }

    public final boolean isPlanning() {
        return actionMode == 2;
    }

    public final boolean isExiting() {
        return state == 7;
    }

    private final boolean canPushTarget() {
        Creature target;
        if ((target = Main.creatureAt(pendingMove.cellX(), pendingMove.cellY())) == null) {
            Main.showNotice(Main.getText(35));
            return false;
        }
        // Only kinds 7 to 13 except 11 can be pushed, and only while unowned.
        if (target.kind != 11 && target.kind > 6 && target.kind != 14 && target.ownerId < 0) {
            return true;
        }
        Main.showNotice(Main.getText(36));
        return false;
    }

    public final void setNextAction(byte action, byte actionDirection) {
        this.nextAction = action;
        this.nextDirection = actionDirection;
    }

    public final void setHp(int hp) {
        this.hp = hp;
        Main.startText("H");
        Main.textBuffer.append(this.hp);
        Main.textBuffer.append("/");
        Main.textBuffer.append(maxHp);
        hpLabel = Main.textBuffer.toString();
    }

    /**
     * Returns the offset just past the written record. Record length varies: a dead creature adds
     * one more byte saying whether a type 16 entity lies on its cell.
     */
    public final int save(byte[] data, int offset) {
        data[offset++] = type;
        offset = Main.writeInt(data, offset, super.serial);
        offset = Main.writeInt(data, offset, cellX());
        offset = Main.writeInt(data, offset, cellY());
        data[offset++] = direction;
        offset = Main.writeInt(data, offset, baseEnergy);
        offset = Main.writeInt(data, offset, energy);
        offset = Main.writeInt(data, offset, shield);
        offset = Main.writeInt(data, offset, maxHp);
        offset = Main.writeInt(data, offset, hp);
        // Flags are written as 0 for true and 1 for false; load decodes them with "== 0".
        data[offset++] = onPlayerTeam ? (byte) 0 : (byte) 1;
        data[offset++] = actionSlots[0];
        data[offset++] = actionSlots[1];
        data[offset++] = actionSlots[2];
        data[offset++] = nextDirection;
        // ownerId is truncated to a byte here, so values outside -128..127 will not round-trip.
        data[offset++] = (byte) ownerId;
        data[offset++] = alerted ? (byte) 0 : (byte) 1;
        offset = Main.writeInt(data, offset, kind);
        offset = Main.writeInt(data, offset, targetIndex);
        offset = Main.writeInt(data, offset, engagementTime);
        data[offset++] = queuedDirection;
        data[offset++] = hasQueued ? (byte) 0 : (byte) 1;
        offset = Main.writeInt(data, offset, restTimer);
        data[offset++] = resting ? (byte) 0 : (byte) 1;
        data[offset++] = behaviorMode;
        data[offset++] = nextAction;
        data[offset++] = pendingFlag ? (byte) 0 : (byte) 1;
        offset = Main.writeInt(data, offset, targetCellX);
        offset = Main.writeInt(data, offset, targetCellY);
        data[offset++] = idleFlag ? (byte) 0 : (byte) 1;
        data[offset++] = spriteSlot;
        data[offset++] = waitFlag ? (byte) 0 : (byte) 1;
        // Only the cell coordinates of targetPosition are saved, or -1 for both halves' x when
        // there is none; load rebuilds the 16.16 centre from them, so any sub-cell offset is lost.
        offset = Main.writeInt(data, offset, targetPosition > 0L ? (int) (targetPosition >> 32) >> 16 : -1);
        offset = Main.writeInt(data, offset, (int) targetPosition >> 16);
        data[offset++] = (byte) usesLeft;
        data[offset++] = lastAction;
        data[offset++] = canAct ? (byte) 0 : (byte) 1;
        if (isDead()) {
            Entity entity = Main.entitiesAt(cellX(), cellY());
            boolean hasDrop = false;
            for (; entity != null; entity = entity.nextEntity()) {
                if (entity.type == 16) {
                    hasDrop = true;
                    break;
                }
            }
            data[offset++] = hasDrop ? (byte) 0 : (byte) 1;
            return offset;
        }
        return offset;
    }

    /**
     * Must read fields in exactly the order and widths that save wrote them; one byte for each
     * flag and slot, four bytes for each writeInt value. Booleans are stored inverted: 0 means
     * true, 1 means false.
     */
    public final int load(byte[] data, int offset) {
        type = data[offset++];
        super.serial = Main.readInt(data, offset);
        offset += 4;
        int tileX = Main.readInt(data, offset);
        offset += 4;
        int tileY = Main.readInt(data, offset);
        offset += 4;
        int fixedX = (tileX << 16) + 32768;
        int fixedY = (tileY << 16) + 32768;
        long position = (long) fixedX << 32 | fixedY & 0xffffffffL;
        placeAt(position);
        direction = data[offset++];
        state = 0;
        baseEnergy = Main.readInt(data, offset);
        offset += 4;
        setEnergy(Main.readInt(data, offset));
        offset += 4;
        shield = Main.readInt(data, offset);
        offset += 4;
        maxHp = Main.readInt(data, offset);
        offset += 4;
        setHp(Main.readInt(data, offset));
        offset += 4;
        onPlayerTeam = data[offset++] == 0;
        actionMode = 0;
        actionSlots[0] = data[offset++];
        actionSlots[1] = data[offset++];
        actionSlots[2] = data[offset++];
        nextDirection = data[offset++];
        ownerId = data[offset++];
        alerted = data[offset++] == 0;
        kind = Main.readInt(data, offset);
        offset += 4;
        targetIndex = Main.readInt(data, offset);
        offset += 4;
        engagementTime = Main.readInt(data, offset);
        offset += 4;
        queuedDirection = data[offset++];
        hasQueued = data[offset++] == 0;
        restTimer = Main.readInt(data, offset);
        offset += 4;
        resting = data[offset++] == 0;
        behaviorMode = data[offset++];
        nextAction = data[offset++];
        pendingFlag = data[offset++] == 0;
        targetCellX = Main.readInt(data, offset);
        offset += 4;
        targetCellY = Main.readInt(data, offset);
        offset += 4;
        idleFlag = data[offset++] == 0;
        spriteSlot = data[offset++];
        waitFlag = data[offset++] == 0;
        int targetX = Main.readInt(data, offset);
        offset += 4;
        int targetY = Main.readInt(data, offset);
        offset += 4;
        if (targetX >= 0) {
            int targetFixedX = (targetX << 16) + 32768;
            int targetFixedY = (targetY << 16) + 32768;
            targetPosition = (long) targetFixedX << 32 | targetFixedY & 0xffffffffL;
            Entity.notify(super.main, (byte) 20, 0, targetPosition);
        } else {
            targetPosition = -1L;
        }
        usesLeft = data[offset++];
        lastAction = data[offset++];
        canAct = data[offset++] == 0;
        // The trailing drop byte exists only for dead creatures, so it must be read only when
        // isDead is already true, which needs hp loaded first.
        if (isDead() && data[offset++] == 0) {
            Entity.notify(super.main, (byte) 16, 0, position);
        }
        return offset;
    }

    public final void initStats() {
        applyBaseStats();
        int slot = Main.getData(12, kind, 2);
        // Kinds 7 and 8 may get a higher ability slot on harder difficulties, but fall back to the
        // default if that slot needs a later level.
        if ((kind == 7 || kind == 8) && Main.difficulty > 0) {
            slot += Main.random(Main.difficulty);
            if (Main.getData(13, slot, 0) > Main.level) {
                slot = Main.getData(12, kind, 2);
            }
        }
        setActionSlot(slot);
    }

    public final void applyBaseStats() {
        setActionSlot(Main.getData(12, kind, 2));
        setBuffSlot(Main.getData(12, kind, 3));
        setItemSlot(Main.getData(12, kind, 4));
    }

    private final void resolveMove() {
        Creature target;
        if (pendingMove.mode != 4
                && (target = Main.creatureAt(pendingMove.cellX(), pendingMove.cellY())) != null) {
            if (target.kind == 13) {
                Main.cancelCursor();
                Main.showPrompt(382, 2);
                return;
            }
            // On level 1, hostile kinds 1 to 6 cannot be pushed and bring up a prompt instead of
            // an attack.
            if (Main.level == 1 && target.kind >= 1 && target.kind <= 6 && !target.onPlayerTeam) {
                if (pendingMove.mode == 1) {
                    Main.showNotice(Main.getText(36));
                    return;
                }
                Main.cancelCursor();
                Main.showPrompt(383, 0);
                return;
            }
        }
        int distance;
        boolean outOfRange = (distance = Entity.distanceBetween(super.pos, ((Entity) pendingMove).pos)) > pendingMove.range;
        boolean sameCell = pendingMove.cellX() == cellX() && pendingMove.cellY() == cellY();
        switch (pendingMove.mode) {
            case 0:
                if (!sameCell && canAfford(6) && canUseAbility()) {
                    // Effect abilities strike at once without an animation state, charging 14
                    // energy directly.
                    if (Entity.isEffectKind(actionSlots[0])) {
                        if (outOfRange) {
                            Main.showNotice(Main.getText(34));
                            return;
                        }
                        Creature victim;
                        if ((victim = Main.creatureAt(pendingMove.cellX(), pendingMove.cellY())) != null) {
                            spendEnergy(14);
                            victim.applyDamage(super.pos, Entity.rollEffect(actionSlots[0], 1, false, false));
                            Main.repaintMap();
                        }
                        break;
                    }
                    if (distance > 0) {
                        setState((byte) 6, 0);
                    }
                }
                break;
            default:
                break;
        }
        if (pendingMove.mode == 1) {
            if (outOfRange && canAfford(8)) {
                Main.showNotice(Main.getText(34));
                return;
            }
            if (canPushTarget() && canAfford(8)) {
                setState((byte) 8, 0);
            }
        }
        if (pendingMove.mode == 3) {
            if (outOfRange && canAfford(9)) {
                Main.showNotice(Main.getText(34));
                return;
            }
            if (distance > 0 && canAfford(9)) {
                setState((byte) 9, 0);
            }
        }
        Creature patient;
        if (pendingMove.mode == 4 && !outOfRange && canAfford(10)
                && (patient = Main.creatureAt(pendingMove.cellX(), pendingMove.cellY())) != null
                && patient.isControlled()) {
            int patientMaxHp = Main.getData(12, patient.kind, 0);
            // Healing is refused when the patient is at its kind's full table hp.
            if (patient.hp == patientMaxHp) {
                Main.showNotice(Main.getText(22));
                return;
            }
            setState((byte) 10, 0);
        }
    }

    private final boolean canUseAbility() {
        // Blocks only a player creature with a timed ability (4 or 7) whose uses are spent.
        if (actionSlots[0] != 4 && actionSlots[0] != 7 || usesLeft != 0 || !onPlayerTeam) {
            return true;
        }
        Main.showNotice(Main.getText(41));
        return false;
    }
}
