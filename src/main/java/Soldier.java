/**
 * Models one unit on the tactical map as a scheduled action. Table 12 supplies its health, action
 * points, weapon and armor, and onUpdate runs a small state machine: idle, turning, moving, tile
 * action, skipping and firing. Player units are steered by handleInput from keys or the pointer.
 * Computer units are steered by decideAction from queued moves, orders, attack steps and aiMode.
 * Every state entry goes through setState, which charges that state's maxSpeed cost from the
 * actionPoints pool, and beginRound refills the pool at each round start; receiveHit spends armor
 * before health.
 */
public final class Soldier extends ScheduledAction
{
    public byte facing;
    public byte state; //0 = idle, 1 = turning, 2 = moving, 3 = tile action, 4 = skipping, 6 = attacking
    /**
     * Direction passed along with turning or moving; tryMove and finishMove step along facing
     * rather than reading it back.
     */
    private int stateArg;
    /**
     * Counts onUpdate ticks since the last setState, which resets it to 0; firing and tile actions
     * time their steps by it.
     */
    private int stateTicks;
    /**
     * Current pool, written only through minSpeed, so it never drops below 0.
     */
    private int actionPoints;
    /**
     * Refill target for each round: table 12 column 1, less the weapon's table 13 column 4 and the
     * armor's table 14 column 3, applied by equipWeapon and equipArmor.
     */
    public int baseActionPoints;
    
    public String actionPointsLabel;
    /**
     * Set by cancelOrders; the next idle input tick of a player unit turns it into state 4.
     */
    private boolean skipTurn;
    /**
     * Armor points absorbed first by receiveHit; the cap is table 14 column 1 of the worn armor.
     */
    private int armor;
    public int maxHealth; //The true max health value of a unit
    private int health; //The true health value of a unit
    public String healthLabel;
    public boolean isPlayer;
    public byte actionMode; //0 = none, 1 = aiming, 2 = firing
    /**
     * Slot 0 holds a weapon code into table 13 and slot 1 an armor code into table 14; -1 marks an
     * empty slot.
     */
    private byte[] equipment;
    public int unitType; //Used to determine default weapon/armor
    public int slotIndex; //Index of the targeted unit
    public int engagementTime; //positive while a target is within range, -1 otherwise
    public byte queuedFacing;
    /**
     * Set together with queuedFacing on every hit that receiveHit applies, so the unit turns
     * toward the source of the hit on its next decision.
     */
    public boolean hasQueuedMove;
    
    /**
     * enterRest sets this to 1; resting ends at a round start once it is 0 or below.
     */
    public int restTicks;
    /**
     * While true, decideAction returns false and beginRound skips the action-point refill.
     */
    public boolean resting;
    
    //AI-related fields
    public byte aiMode; //0 = none, 1 = evade, 2 to 4 = chase target
    /**
     * Order set by setNextOrder: 1 runs a tile action and 2 moves toward nextFacing; -1 means no
     * order.
     */
    public byte nextOrder;
    public byte nextFacing;
    private boolean evadeRoll; //True = currently evading
    public int targetIndex; //The trooper being chased, -1 if none
    public int targetRow;
    public byte bonusMove;
    public int attackStep; //0 = aim at target, 1 = fire
    
    //Additional fields
    public MoveAction cursor;
    /**
     * When true, receiveHit never sends a unit to rest after a heavy hit.
     */
    public static boolean noCounterStrike;
    /**
     * Shared by all soldiers: receiveHit adds one per hit, and updateFiring waits for it to be 0
     * before a shooter leaves the fire state.
     */
    public static int hitCount;
    /**
     * Shared by all soldiers: set once key 55, 57 or 48 has been handled, so holding the key does
     * not repeat its action.
     */
    private static boolean keyLatch;
    
    public Soldier(Main game_, byte gameLayer_, int playerIndex_, boolean isPlayer_, int unitType_)
    {
        super(game_, gameLayer_, playerIndex_);
        needsUpdate = true;
        
        isPlayer = isPlayer_;
        unitType = unitType_;
        // Table 12 has one row per unitType: column 0 is max health, 1 base action points, 2
        // default weapon and 3 default armor.
        baseActionPoints = GameMidlet.getTableValue(12, unitType, 1);
        maxHealth = GameMidlet.getTableValue(12, unitType, 0);
        equipment = new byte[3];
        // Weapon and armor are filled only by loadBaseStats or initStats, so until one of them
        // runs baseActionPoints keeps the raw table value.
        for (int i = 0; i < equipment.length;i++)
            equipment[i] = -1;
        
        targetIndex = -1;
        targetRow = -1;
        aiMode = 0;
        nextOrder = -1;
        engagementTime = -1;
    }
    /**
     * Restarts the unit facing 4, at full health, not resting, with a full pool and no cursor, in
     * the idle state.
     */
    public final void onBegin()
    {
        facing = 4;
        skipTurn = false;
        restTicks = 0;
        resting = false;
        setHealth(maxHealth);
        
        resetSelection();
        minSpeed(baseActionPoints);
        setIdle();
    }
    public final void render()
    {
        // barY is taken before the early returns; unit type 0 moves it up to fit its 14-pixel
        // sprite.
        int barY = screenY - 16;
        if (isDead())
            return;
        
        //Only draw opposing side if discovered
        if (!isPlayer && !ready)
            return;
        
        int barX = screenX - 16 + 6 + 1;
        // Of types 0 to 6, only type 0 draws a sprite here (sheet 12, 14x14), but types 1 to 6
        // still get a bar. Types 7 and up use sheet 65 onward, one sheet per type, at 16x16. The
        // frame is the index of the facing.
        if (unitType <= 6)
        {
            if (unitType == 0)
            {
                barX = screenX - 14 + 6 + 2;
                barY = screenY - 14;
                Main.drawSprite(screenX, screenY, 12, getFacingFrame(), 4, 3, 14, 14);
            }
        }
        else
        {
            Main.drawSprite(screenX, screenY, 65 + (unitType - 7), getFacingFrame(), 4, 3, 16, 16);
        }
        
        // While armor remains, a blue bar shows it against the armor's table 14 column 1 maximum;
        // otherwise a red bar shows health against maxHealth.
        if (armor > 0)
            Main.drawBar(this, barX, barY, armor, GameMidlet.getTableValue(14, equipment[1], 1), 0x88DDFF);
        else
            Main.drawBar(this, barX, barY, health, maxHealth, 0xCC0000);
    }
    
    public final boolean canInterrupt()
    {
        return false;
    }
    /**
     * Decides whether another action entering this unit's tile is blocked. Type 16 actions never
     * are, and when they reach a player unit they also play effect 10 and are removed. A living
     * unit blocks everything else except dead soldiers (type 0), and a dead unit blocks nothing.
     */
    public final boolean conflictsWith(ScheduledAction activeEvent)
    {
        //Missiles never block; a missile reaching a player unit is removed
        if (activeEvent.type == 16 && isPlayer)
        {
            Main.playEffect(10);
            activeEvent.removeSelf();
            return false;
        }
        if (activeEvent.type == 16 && !isPlayer)
            return false;
        
        if (!isDead())
        {
            if (activeEvent.type == 0 && ((Soldier) (activeEvent)).isDead())
                return false;

            return true;
        }
        
        return false;
    }
    public final boolean blocksOthers()
    {
        return true;
    }
    /**
     * The skip happens on the next idle input tick through state 4; until then decideAction
     * returns false for calls that have not started an action.
     */
    public final void cancelOrders()
    {
        skipTurn = true;
        resetSelection();
    }
    public final void onUpdate()
    {
        // Keeps the camera on the selected unit while it idles with no cursor and no scheduled
        // actions pending; an enemy unit is followed only once it is ready.
        if (Main.getSelectedSoldier() == this && Main.isInputEnabled() && state == 0 && cursor == null && ScheduledAction.isIdle())
            if (isPlayer || ready)
                Main.focusOn(position);
        
        switch (state)
        {
            //Idle
            case 0:
            {
                handleInput();
            }
            break;
            //Turning
            case 1:
            {
                finishTurn();
            }
            break;
            //Moving
            case 2:
            {
                finishMove();
                return;
            }
            case 3:
            {
                transformTile();
            }
            break;
            case 4:
            {
                clearActionMode();
            }
            break;
            case 6:
            {
                updateFiring();
            }
            break;
            // State 5 and any unknown state fall back to idle at no cost.
            default:
            {
                setIdle();
            }
        }
    }
    /**
     * Picks a unit's next step. It returns true when the unit is busy or has just started
     * something, and false when there is nothing to do. Priority runs: queued counter-turn,
     * nextOrder, attack sequence, chase, evade. When startedAction is true, the evade and skip
     * guard and the queued move are bypassed.
     */
    public final boolean decideAction(boolean startedAction)
    {
        if (!isStateIdle())
            return true;
        // A queued move from receiveHit only turns the unit, for 1 point, and never steps it. It
        // is passed over while a target is in range, so the attack sequence can run instead.
        if (resting)
            return false;
        //Skip while evading or skipping a turn
        if (!startedAction && (evadeRoll || skipTurn))
            return false;
        
        //Act upon queued move
        if (!startedAction && hasQueuedMove && !isWithinRange() && canAffordAction(1))
        {
            // A queuedFacing of 0 means no direction. The queued move is used up even when the unit
            // already faces that way.
            if (queuedFacing != 0 && queuedFacing != facing)
                setFacingState(queuedFacing);
            hasQueuedMove = false;
            return true;
        }
        
        switch (nextOrder)
        {
            case 1:
            {
                // Order 1 needs 4 points (the cost of state 3). The first call turns toward
                // nextFacing, and a later call with that facing runs the tile action.
                if (nextFacing == 0 || !canAffordAction(3))
                    break;
                if (nextFacing != facing)
                {
                    setFacingState(nextFacing);
                    return true;
                }
                else
                {
                    // The order is cleared before the tile action, so it is used up even if
                    // tryTileAction does nothing.
                    nextOrder = -1;
                    tryTileAction();
                    return true;
                }
            }
            case 2:
            {
                // Order 2 also costs 4. If the move is blocked, the order stays and false is
                // returned, so the next call retries it.
                if (nextFacing == 0 || !canAffordAction(2))
                    break;
                if (nextFacing != facing)
                {
                    setFacingState(nextFacing);
                    return true;
                }
                else if (tryMove(nextFacing))
                {
                    nextOrder = -1;
                    return true;
                }
                return false;
            }
        }
        
        //Using active skill if possible
        if (equipment[0] >= 0 && isWithinRange() && canAffordAction(6) && aiMode != 4)
        {
            // An attack spans three calls, each needing 14 points. Step 0 aims at the slotIndex
            // target for free, step 1 enters state 6 and pays 14, and step 2 resets attackStep.
            // Example: with 30 points, one attack leaves 16, enough for another; with 20 points it
            // leaves 6.
            ScheduledAction quarry;
            switch (attackStep)
            {
                case 0:
                {
                    // Player units pick from playerTargets and others from enemyTargets, both
                    // indexed by slotIndex.
                    quarry = isPlayer? Main.playerTargets[slotIndex] : Main.enemyTargets[slotIndex];
                    startAttack(quarry.position);
                    Main.needsRedraw = true;
                }
                break;
                case 1:
                {
                    //Fire
                    setState((byte) 6, 0);
                }
                break;
                default:
                {
                    attackStep = 0;
                    return !startedAction;
                }
            }
            attackStep++;
            return true;
        }
        //Find nearest unit to follow
        else if ((aiMode == 2 && actionPoints > 18) || ((aiMode == 3 || aiMode == 4) && canAffordAction(2)))
        {
            // Chasing needs more than 18 points in mode 2, but only a move's 4 in modes 3 and 4.
            // When directionToTarget gives 0, mode 4 resets to 0 and falls through to false, while
            // other modes reset and return true. A blocked step also ends in false.
            final byte quarryDir = Main.directionToTarget(targetRow, targetIndex);
            
            if (quarryDir != 0)
            {
                if (quarryDir != facing)
                {
                    setFacingState(quarryDir);
                    return true;
                }
                else if (tryMove(quarryDir))
                {
                    // After each step the chased unit is looked up again from the new tile.
                    targetIndex = Main.findTarget(this);
                    return true;
                }
            }
            else if (aiMode == 4)
                aiMode = 0;
            else
            {
                aiMode = 0;
                return true;
            }
        }
        //Evade when fleeing
        else if (aiMode == 1 && actionPoints > 18)
        {
            //Off defensive terrain, 40% chance to hold still
            evadeRoll = (GameMidlet.randomInt(100) < 40);
            // Evading needs more than 18 points. The 40% roll is kept in evadeRoll, so a unit that
            // holds still keeps returning false on non-started calls until beginRound clears the
            // flag.
            if (!Main.isDefensiveTerrain(getNextTerrain()) && evadeRoll)
                    return false;
            
            if (nextFacing != facing)
            {
                setFacingState(nextFacing);
                return true;
            }
            //To avoid units stuck in place, enemy will turn facing
            else
            {
                // The unit already faces nextFacing, so it steps that way and rotates nextFacing 1
                // to 2 to 4 to 8 to 1, so the next evade tries another side. Forcing evadeRoll
                // true stops further evading this round.
                byte moveDir = nextFacing;
                switch (nextFacing)
                {
                    case 1:
                    {
                        nextFacing = 2;
                    }
                    break;
                    case 2:
                    {
                        nextFacing = 4;
                    }
                    break;
                    case 4:
                    {
                        nextFacing = 8;
                    }
                    break;
                    case 8:
                    {
                        nextFacing = 1;
                    }
                }
                evadeRoll = true;
                return tryMove(moveDir);
            }
        }
        return false;
    }
    private final boolean isStateIdle()
    {
        if (state == 0)
            return true;
        return false;
    }
    public final boolean isWithinRange()
    {
        if (engagementTime > 0)
            return true;
        return false;
    }
    /**
     * Action-point cost of entering each state code: turn 1, move or tile action 4, fire 14. Idle,
     * skip and every other code cost 0.
     */
    private static int maxSpeed(int movementType)
    {
        int returnVal = 0;
        switch (movementType)
        {
            case 0:
            {
                returnVal = 0;
            }
            break;
            case 1:
            {
                returnVal = 1;
            }
            break;
            case 2:
            case 3:
            {
                returnVal = 4;
            }
            break;
            case 4:
            {
                returnVal = 0;
            }
            break;
            case 6:
            {
                returnVal = 14;
            }
            break;
        }
        return returnVal;
    }
    /**
     * actionPoints is the action-point pool. A type is affordable when its maxSpeed cost is at most
     * the current points, and only player units get the notice with the cost filled in.
     */
    public final boolean canAffordAction(int moveType)
    {
        final int moveCost = maxSpeed(moveType);
        if (moveCost > actionPoints)
        {
            if (isPlayer && moveType != 7)
            {
                StringBuffer notice;
                // Placeholder 0 of string 40 is replaced by the cost, for example "14" when firing
                // is unaffordable; computer units fail without a notice.
                GameMidlet.replacePlaceholder(notice = new StringBuffer(GameMidlet.getString(40)), 0, String.valueOf(moveCost));
                Main.showNotice(notice);
            }
            return false;
        }
        return true;
    }
    //Movement methods
    private final void setIdle()
    {
        setState((byte) 0, 0);
    }
    /**
     * Runs only for the selected, living player unit while input is enabled. A pending skip comes
     * first. With a cursor, key 8 or 53 fires. Without one, a direction turns the unit (1 point)
     * or, if it already faces that way, moves it (4 points). With no direction, the same keys run
     * the tile action ahead when hasHostileAt reports it and 4 points remain.
     */
    private final void handleInput()
    {
        //Regular movements
        if (isPlayer && !isDead() && Main.isInputEnabled() && Main.getSelectedSoldier() == this)
        {
            if (skipTurn)
            {
                skipTurn = false;
                setState((byte) 4, 0);
                return;
            }
            
            if (!isFiring())
            {
                //Fire at the aimed target
                if (hasCursor())
                {
                    if (GameMidlet.isKeyPressed(8) || GameMidlet.isKeyHeld(53))
                    {
                        GameMidlet.clearPressed();
                        GameMidlet.clearHeld();
                        fireAtCursor();
                    }
                }
                else
                {
                    // A non-zero pointer direction replaces the keypad direction.
                    byte directionBits = (byte) GameMidlet.getDirectionBits();
                    byte pointerDirection;
                    if ((pointerDirection = (byte) Main.getPointerDirection()) != 0)
                        directionBits = pointerDirection;
                    if (directionBits != 0)
                    {
                        // Clearing the press after a turn stops the same press from also moving
                        // the unit on the next tick.
                        if (directionBits != facing)
                        {
                            if (canAffordAction(1))
                                setFacingState(directionBits);
                            GameMidlet.clearPressed();
                        }
                        else if (canAffordAction(2))
                        {
                            actionMode = 0;
                            tryMove(directionBits);
                        }
                        return;
                    }
                    else if (GameMidlet.isKeyPressed(8) || GameMidlet.isKeyHeld(53))
                    {
                        //Act on the tile in front
                        if (Main.hasHostileAt(this, getNextX(), getNextY()) && canAffordAction(3))
                            tryTileAction();
                        // Keys are cleared whether or not the tile action ran.
                        GameMidlet.clearPressed();
                        GameMidlet.clearHeld();
                    }
                }
            }
            
            //Toggle aiming with the equipped weapon
            if (!keyLatch && GameMidlet.isKeyHeld(55))
            {
                // Key 55 toggles aiming. Any aim mode cancels it; otherwise, with a weapon and 14
                // points, startAttack(-1) aims at the in-range target or at the unit's own tile.
                // With too few points it returns with the latch set and the keys left uncleared.
                keyLatch = true;
                if (actionMode != 0)
                    resetSelection();
                //Use normal attack if weapon is equipped
                else if (equipment[0] >= 0)
                {
                    if (!canAffordAction(6))
                        return;
                    startAttack(-1);
                }
                GameMidlet.clearPressed();
                GameMidlet.clearHeld();
                return;
            }

            // Key 57 dispatches action 72. Key 48 dispatches action 73 only when the game has a
            // manual.
            if (!keyLatch && GameMidlet.isKeyHeld(57))
            {
                keyLatch = true;
                GameMidlet.dispatchAction(72);
                GameMidlet.clearPressed();
                GameMidlet.clearHeld();
                return;
            }

            // The latch is cleared once none of keys 55, 57 and 48 is held, so the next press acts
            // again.
            if (!keyLatch && GameMidlet.isKeyHeld(48))
            {
                keyLatch = true;
                if (game.hasManual())
                {
                    GameMidlet.dispatchAction(73);
                    GameMidlet.clearPressed();
                    GameMidlet.clearHeld();
                    return;
                }
            }
            else if (!GameMidlet.isKeyHeld(55) && !GameMidlet.isKeyHeld(57) && !GameMidlet.isKeyHeld(48))
                keyLatch = false;

        }
    }
    /**
     * The new facing applies at once and setState charges 1 point; on the next tick finishTurn
     * only redraws and returns to idle.
     */
    private void setFacingState(byte moveDir)
    {
        setFacing(moveDir);
        setState((byte) 1, moveDir);
    }
    private final void finishTurn()
    {
        Main.redrawMap();
        setIdle();
    }
    //Ask to move to next tile
    private boolean tryMove(byte moveDir)
    {
        // Callers pass the current facing, because finishMove steps along facing. Computer units
        // drop any cursor first.
        if (!isPlayer)
            resetSelection();
        final int reqX = getTileX() + GameMidlet.keysToDx(moveDir);
        final int reqY = getTileY() + GameMidlet.keysToDy(moveDir);

        boolean canMove = false;
        //Allowed if the target tile is free
        if (!Main.isBlocked(this, reqX, reqY, true))
            canMove = true;
        //A computer unit runs the tile action on the blocking tile, then retries
        else if (!isPlayer && Main.hasHostileAt(this, getNextX(), getNextY()))
        {
            // A blocked computer unit that hasHostileAt reports for the tile ahead runs the tile
            // action at once (4 points). If that frees the tile, it moves for another 4, so 20
            // points become 12. If the tile stays blocked, the unit remains in state 3 and false
            // is returned.
            setState((byte) 3, 0);
            transformTile();
            if (!Main.isBlocked(this, reqX, reqY, true))
                canMove = true;
        }

        if (!canMove)
            return false;
        setState((byte) 2, moveDir);
        return true;
    }
    //Completes a move onto the next tile
    private final void finishMove()
    {
        // Moving lasts one tick: the unit lands on the tile ahead along facing and goes idle.
        setPosition(Main.packPosition(getNextX(), getNextY()));
        stateTicks = 4;
        if (isPlayer || Main.getSelectedSoldier() == this)
            Main.focusOn(position);
        Main.onSoldierMoved(this);
        Main.redrawMap();
        setIdle();
    }
    //Fire state: launches the shot on tick 3, then goes idle once no shots, rings or hits are left
    private final void updateFiring()
    {
        // Tick 0 centres the camera, ticks 1 and 2 wait, and tick 3 launches the attack. From tick
        // 4 on, the state waits until no scheduled actions remain and hitCount is 0. A dead or
        // computer shooter then also drops its cursor.
        if (stateTicks == 0)
            Main.focusOn(position);
        else if (stateTicks >= 3)
        {
            if (stateTicks == 3)
                ScheduledAction.launchAttack(this);
            else if (ScheduledAction.isIdle() && hitCount == 0)
            {
                setIdle();
                if (isDead() || !isPlayer)
                    resetSelection();
                Main.redrawMap();
            }
        }
        stateTicks++;
    }
    /**
     * Enters state 3 only when hasHostileAt reports the tile ahead and that tile is empty or holds
     * a dead soldier with no owner. A player otherwise sees string 19, and any other occupant
     * leaves state and points untouched.
     */
    private void tryTileAction()
    {
        if (Main.hasHostileAt(this, getNextX(), getNextY()))
        {
            Soldier foe = null;
            final ScheduledAction occupant = Main.getActionAt(getNextX(), getNextY());
            if (occupant != null && occupant.type == 0)
                    foe = (Soldier) occupant;
            //Only if the tile is free or holds an unowned dead soldier
            if (occupant == null || (foe != null && foe.isDead() && occupant.getOwner() == null))
            {
                setState((byte) 3, 0);
                return;
            }
            if (isPlayer)
                Main.showMessage(GameMidlet.getString(19));
        }
    }
    private final void transformTile()
    {
        boolean open;
        open = false;
        // All tile work happens on tick 0; later ticks only wait for noPendingEffects before going
        // idle.
        if (stateTicks == 0)
        {
            if (isPlayer || Main.getSelectedSoldier() == this)
                Main.focusOn(position);

            GameMidlet.playSound(18);
            
            final int _mapTargetX = getNextX();
            final int _mapTargetY = getNextY();
            final byte _targetTerrain = Main.getTerrain(_mapTargetX, _mapTargetY),
                _scriptedTerrain = Main.getOverlay(_mapTargetX, _mapTargetY);
            // Overlay 98 marks a protected tile.
            final boolean lifeImpact = (_scriptedTerrain == 98);
            //Go one state up in tile breaking chain
            switch (_targetTerrain)
            {
                // Terrain 56, 58 and 60 step up by one, and 57, 59 and 61 step back down, so each
                // pair toggles, for example 56 to 57 and back. With protectLifeTiles on, a player
                // unit facing an overlay-98 tile gets string 42 and the terrain stays unchanged.
                case 56:
                case 58:
                case 60:
                {
                    //Player units cannot open protected tiles
                    if (Main.protectLifeTiles && lifeImpact && (isPlayer 
                        || (unitType != 10 && unitType == 10)))
                    {
                        if (isPlayer)
                            Main.showMessage(GameMidlet.getString(42));
                        break;
                    }
                    Main.setTerrain(_mapTargetX, _mapTargetY, (byte) (_targetTerrain + 1));
                    Main.redrawMap();
                }
                break;
                //Go one state down
                case 57:
                case 59:
                case 61:
                {
                    Main.setTerrain(_mapTargetX, _mapTargetY, (byte) (_targetTerrain - 1));
                    Main.redrawMap();
                    // Computer units leave overlay 98 in place when stepping a tile down.
                    if (isPlayer)
                    {
                        //Delete the scripted tile since one was destroyed
                        if (Main.getOverlay(_mapTargetX, _mapTargetY) == 98)
                            Main.setOverlay(_mapTargetX, _mapTargetY, (byte) 0, false);
                    }
                }
                break;
            }
            //Toggle switch tiles
            switch (_scriptedTerrain)
            {
                // Overlays 30 and 31 swap into each other when canUseSwitch allows it.
                case 30:
                {
                    if (Main.canUseSwitch(this))
                    {
                        Main.setOverlay(_mapTargetX, _mapTargetY, (byte) 31, true);
                        open = true;
                    }
                }
                break;
                case 31:
                {
                    if (Main.canUseSwitch(this))
                    {
                        Main.setOverlay(_mapTargetX, _mapTargetY, (byte) 30, true);
                        open = true;
                    }
                }
            }
            //Refresh if map term changed
            if (open)
            {
                // Refreshes the changed tile and its left, upper and upper-left neighbours.
                Main.refreshTile(_mapTargetX, _mapTargetY);
                Main.refreshTile(_mapTargetX - 1, _mapTargetY);
                Main.refreshTile(_mapTargetX, _mapTargetY - 1);
                Main.refreshTile(_mapTargetX - 1, _mapTargetY - 1);
            }
        }
        //Return to idle once effects finish
        else if (ScheduledAction.noPendingEffects())
            setIdle();
        stateTicks++;
    }
    /**
     * State 4 lasts one tick: it drops any aim mode and returns to idle at no cost.
     */
    private final void clearActionMode()
    {
        actionMode = 0;
        setIdle();
    }
    /**
     * Every call charges maxSpeed(moveType) from the actionPoints pool through chargeStateCost, so
     * entering a state twice charges twice. With 20 points, a turn leaves 19, a move 15 and firing
     * 1; idle and skip are free.
     */
    private void setState(byte moveType, int moveArg)
    {
        state = moveType;
        stateArg = moveArg;
        stateTicks = 0;
        // Entering any state other than idle or skip makes a ready unit the selected soldier and
        // requests a redraw.
        if (moveType != 4 && moveType != 0 && Main.getSelectedSoldier() != this && ready)
        {
            Main.selectSoldier(this, true);
            Main.needsRedraw = true;
        }
        chargeStateCost();
    }
    //Invoked before round starts
    public final void beginRound()
    {
        // Clears the per-round skip and attack progress even for units that return early below.
        skipTurn = false;
        attackStep = 0;
        // Dead units and type 14 keep their points and armor unchanged.
        if (isDead() || unitType == 14)
            return;
        
        if (restTicks <= 0)
            resting = false;
        
        if (!resting)
        {
            //Below half health, action-point recovery is reduced
            if (health < (maxHealth >> 1))
            {
                // Below half health the refill is capped. Example: base 30, maxHealth 20, health 2
                // gives a cap of min(30, 16 + 60/10) = 22, and a unit holding 4 points refills to
                // min(22, 4 + 3 + 5) = 12. At half health or more, the pool is simply set to base.
                int cappedPoints = GameMidlet.min(baseActionPoints, (16 + ((baseActionPoints * health) / (maxHealth >> 1))));
                minSpeed(GameMidlet.min(cappedPoints, actionPoints + 3 + (cappedPoints >> 2)));
            }
            else
                minSpeed(baseActionPoints);
        }
        
        // Armor whose table 14 column 2 is 1 regains its column 5 amount each round, capped at its
        // column 1 maximum.
        if (getArmorSlot() >= 0 && GameMidlet.getTableValue(14, getArmorSlot(), 2) == 1)
            armor = GameMidlet.min(armor + GameMidlet.getTableValue(14, getArmorSlot(), 5), GameMidlet.getTableValue(14, getArmorSlot(), 1));
        
        evadeRoll = false;
        // A nextFacing for which directionIndex gives -1 is replaced by the current facing.
        if (GameMidlet.directionIndex(nextFacing) == -1)
            nextFacing = facing;
    }
    //Applies a hit to this unit
    public final void receiveHit(long quarryLoc, int dmgResult)
    {
        if (isDead())
            return;
        
        //Queue a counter-attack direction
        queuedFacing = (byte) Main.directionBetween(position, quarryLoc);
        // Queues a turn toward quarryLoc for the next decideAction.
        hasQueuedMove = true;
        // Damage indicators sit at the unit's position offset by the packed pair (0, 3).
        long _compressedLoc = GameMidlet.addPacked(position, GameMidlet.packPair(0, 3));
        //Create damage indicator event
        if (armor > 0)
        {
            // Armor soaks damage first and any overflow reaches health. Example: armor 3 and 5
            // damage leave armor at -2, so health drops by 2, armor becomes 0 and a type 3
            // indicator shows the full 5. When armor absorbs the whole hit, a type 2 indicator is
            // shown instead.
            armor -= dmgResult;
            if (armor < 0)
            {
                setHealth(health + armor);
                armor = 0;
                ScheduledAction.create(game, (byte) 3, dmgResult, _compressedLoc);
            }
            //Display armor damage
            else
                ScheduledAction.create(game, (byte) 2, dmgResult, _compressedLoc);
        }
        else
        {
            //Unit took regular damage
            setHealth(health - dmgResult);
            ScheduledAction.create(game, (byte) 3, dmgResult, _compressedLoc);
        }
        hitCount++;
        // A single hit at least as large as maxHealth sends the unit to rest half the time, unless
        // noCounterStrike is set; this also runs when the hit is lethal.
        if (!noCounterStrike && maxHealth <= dmgResult && GameMidlet.randomInt(100) < 50)
        {
            Main.showMessage(GameMidlet.getString(38));
            enterRest();
        }
        
        // Health is clamped to 0 here because isDead tests for exactly 0.
        if (health <= 0)
        {
            health = 0;
            Main.markDead(this); //Mark for deletion
        }
    }
    /**
     * Empties the pool, so the unit does nothing until a round start finds restTicks at 0 or
     * below.
     */
    public final void enterRest()
    {
        minSpeed(0);
        restTicks = 1;
        resting = true;
    }
    public final boolean isDead()
    {
        if (health == 0)
            return true;
        return false;
    }
    /**
     * 0 means no direction and leaves facing unchanged.
     */
    public final void setFacing(int newFacing)
    {
        if (newFacing == 0)
            return;
        facing = (byte) newFacing;
    }
    /**
     * The tile ahead is found from facing through keysToDx and keysToDy.
     */
    public final int getNextX()
    {
        return getTileX() + GameMidlet.keysToDx(facing);
    }
    public final int getNextY()
    {
        return getTileY() + GameMidlet.keysToDy(facing);
    }
    public final byte getNextTerrain()
    {
        return Main.getTerrain(getNextX(), getNextY());
    }
    /**
     * Reads the state that setState has just stored; because minSpeed clamps, a cost above the
     * pool leaves 0.
     */
    private final void chargeStateCost()
    {
        minSpeed(actionPoints - maxSpeed(state));
    }
    /**
     * The only writer of actionPoints: negative amounts become 0, and the label becomes "A"
     * followed by the amount, for example "A15".
     */
    private void minSpeed(int amount)
    {
        if (amount < 0)
            amount = 0;
        actionPoints = amount;
        actionPointsLabel = "A" + amount;
    }
    private final int getFacingFrame()
    {
        return GameMidlet.directionIndex(facing);
    }
    public final boolean update()
    {
        return true;
    }
    /**
     * Clears the aim mode and the cursor, then recentres the camera on the selected soldier while
     * input is enabled.
     */
    public final void resetSelection()
    {
        actionMode = 0;
        if (cursor != null)
        {
            cursor.removeSelf();
            cursor = null;
        }
        if (Main.getSelectedSoldier() != null && Main.isInputEnabled())
            Main.focusOn(Main.getSelectedSoldier().position);
        GameMidlet.refreshScreen();
    }
    //Start attack mode
    public final void startAttack(long quarryLoc)
    {
        // A quarryLoc of 0 or below means no target was given. The in-range playerTargets entry is
        // used unless it is type 13 or dead; otherwise the unit's own tile is used. The cursor
        // range is table 13 column 2 of the weapon.
        actionMode = 1;
        if (quarryLoc <= 0)
        {
            if (isWithinRange() && Main.playerTargets[slotIndex].unitType != 13 && !Main.playerTargets[slotIndex].isDead())
                quarryLoc = Main.playerTargets[slotIndex].position;
            else
                quarryLoc = Main.packPosition(getTileX(), getTileY());
        }
        placeCursor(quarryLoc, 0, GameMidlet.getTableValue(13, equipment[0], 2));
    }
    /**
     * Replaces any previous cursor with a type 1 order starting from this unit's position and
     * facing, moves it to quarryLoc and focuses the camera there. Mode 0 is the attack cursor, and
     * mode 2 with range -1 is move selection.
     */
    private void placeCursor(long quarryLoc, int mode, int range)
    {
        if (cursor != null)
        {
            cursor.removeSelf();
            cursor = null;
        }
        cursor = MoveAction.createOrder(game, (byte) 1, 0, position, range, facing, mode);
        cursor.setPosition(quarryLoc);
        cursor.refreshPathState();
        Main.focusOn(quarryLoc);
        GameMidlet.refreshScreen();
    }
    public final void beginMoveSelect()
    {
        placeCursor(Main.packPosition(getTileX(), getTileY()), 2, -1);
    }
    public final boolean hasCursor()
    {
        if (cursor != null)
            return true;
        return false;
    }
    public final int getWeapon()
    {
        return equipment[0];
    }
    //Sets weapon
    private void equipWeapon(int weaponCode)
    {
        //Remove previous action-point boost
        int previousBoost, newBoost;
        // Adds the old weapon's column 4 value back before subtracting the new one, so swaps don't
        // stack. Example: base 20, old value 2 and new value 5 give 17. The current pool changes
        // only at the next refill.
        previousBoost = newBoost = 0;
        if (equipment[0] >= 0)
            previousBoost = GameMidlet.getTableValue(13, equipment[0], 4);
        //Add new boost
        if (weaponCode >= 0)
            newBoost = GameMidlet.getTableValue(13, weaponCode, 4);
        
        //Adjust trooper action points depending on weapon type
        baseActionPoints = baseActionPoints + previousBoost - newBoost;
        equipment[0] = (byte) weaponCode;
    }
    //Returns armor type
    private int getArmorSlot()
    {
        return equipment[1];
    }
    //Sets armor
    private void equipArmor(int armorCode)
    {
        //Remove previous action-point boost
        int previousBoost, newBoost;
        // Works like equipWeapon using table 14 column 3; armor points are reset to the new
        // armor's column 1 maximum, or to 0 with no armor.
        previousBoost = newBoost = 0;
        if (equipment[1] >= 0)
            previousBoost = GameMidlet.getTableValue(14, equipment[1], 3);
        //Add new boost
        if (armorCode >= 0)
        {
            newBoost = GameMidlet.getTableValue(14, armorCode, 3);
            armor = GameMidlet.getTableValue(14, armorCode, 1);
        }
        else
            armor = 0;
        
        //Adjust trooper action points depending on armor type
        baseActionPoints = baseActionPoints + previousBoost - newBoost;
        equipment[1] = (byte) armorCode;
    }
    public final boolean isFiring()
    {
        if (actionMode == 2)
        {
            return true;
        }
        return false;
    }
    //Issues an order if possible
    public final void setNextOrder(byte complexOrderType, byte orderVector)
    {
        nextOrder = complexOrderType;
        nextFacing = orderVector;
    }
    /**
     * The label is built in the shared Main.textBuffer after beginText("H"), for example "H7/10".
     */
    private void setHealth(int newValue)
    {
        health = newValue;
        Main.beginText("H");
        Main.textBuffer.append(health);
        Main.textBuffer.append("/");
        Main.textBuffer.append(maxHealth);
        healthLabel = Main.textBuffer.toString();
    }
    //Resets stats and picks a weapon
    public final void initStats()
    {
        //Reset trooper to default stats
        loadBaseStats();
        //Only some unit types may get a random weapon bonus
        int weaponBonus = GameMidlet.getTableValue(12, unitType, 2);
        // Only types 7 and 8 get a random weapon offset, and only while weaponBonusRange is
        // positive; every other type keeps the table 12 column 2 weapon.
        if (!((unitType == 7 || unitType == 8) && Main.weaponBonusRange > 0))
        {
            equipWeapon(weaponBonus);
            return;
        }
        // An offset weapon whose table 13 column 0 exceeds maxWeaponLevel falls back to the base
        // weapon.
        weaponBonus += GameMidlet.randomInt(Main.weaponBonusRange);
        //Assign base weapon if value out of range
        if (GameMidlet.getTableValue(13, weaponBonus, 0) > Main.maxWeaponLevel)
            weaponBonus = GameMidlet.getTableValue(12, unitType, 2);
        equipWeapon(weaponBonus);
    }
    //Resets trooper preset into default stats
    public final void loadBaseStats()
    {
        // Re-equipping refills armor and replaces the old gear's action-point adjustments with
        // those of the defaults.
        equipWeapon(GameMidlet.getTableValue(12, unitType, 2));
        equipArmor(GameMidlet.getTableValue(12, unitType, 3));
    }
    /**
     * Only the attack cursor (mode 0) fires. Its tile must differ from the unit's, the distance
     * must be positive and 14 points must remain; state 6 then charges them.
     */
    private final void fireAtCursor()
    {
        switch (cursor.mode)
        {
            case 0:
            {
                if ((cursor.getTileX() != getTileX() || cursor.getTileY() != getTileY()) && canAffordAction(6) 
                    && ScheduledAction.distance(position, cursor.position) > 0)
                    setState((byte) 6, 0);
            }
        }
    }
}
