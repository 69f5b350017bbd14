/*
 * Runs a table-driven state machine for a MIDlet's screens and menus. Key presses and timers
 * become command numbers, which handleCommand looks up in table 4 for the current state to get a
 * guard condition, an action to run and a transition target. enterState runs the old state's
 * pending show action and its exit action, records where to return, then runs the new state's
 * entry action and rebuilds the visible commands from that state's bit mask in stateActionMasks.
 * update fires command 60 when a state's deadline passes and runs per-tick and show actions.
 * render paints only when marked dirty and hands off to the state's paint method.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

	public static final void pauseGame() {
		settings.pause();
	}

	public static final void resumeGame() {
		settings.resume();
	}

	public static final void stopGame() {
		settings.stop();
	}

	/**
	 * With returning true the target's return point is left alone, so backing out of B to A does
	 * not make B the place A returns to, which would loop. switchingState brackets the teardown
	 * and setup so menu reconciliation waits for initState's own rebuild; markDirty is told
	 * whether the state actually changed.
	 */
	private static final void enterState(int newState, boolean returning) {
		int oldState = counter;
		if (!returning) {
			frameIndices[newState] = oldState;
		}
		busy = true;
		deinitState();
		counter = newState;
		initState();
		busy = false;
		markDirty(oldState != newState);
	}

	/**
	 * Acts only on an occupied slot and then clears the held keys; returns false for -128 so the
	 * caller can fall back.
	 */
	private static final boolean activateSlot(int id) {
		if (lapTimes[id] != -128) {
			handleKey(id);
			clearHeldKeys();
			return true;
		}
		return false;
	}

	/**
	 * Key action 8 tries slot 5 and -8 tries slot 4; when the slot is empty, or for any other key,
	 * the key is negated into a command number, e.g. key 3 becomes command -3.
	 */
	public static final boolean handleKey2(int keyAction) {
		if (keyAction == 8 && activateSlot(5)) {
			return true;
		}
		if (keyAction == -8 && activateSlot(4)) {
			return true;
		}
		if (handleCommand(-keyAction)) {
			return true;
		}
		return false;
	}

	/**
	 * For list-value states the property is stepped first, on every command whatever its number. A
	 * command equal to the pager's focused one advances the pager instead of using the tables.
	 * Otherwise a missing table 4 row yields 0 in every column: condition 0 passes, action 0 does
	 * nothing, target 0 returns false, so an unknown command reports unhandled.
	 */
	public static final boolean handleCommand(int cmd) {
		if (lives > 0) {
			int oldProperty = lastLevel;
			lastLevel = moveCursor(lastLevel, lives, true);
			if (lastLevel != oldProperty) {
				markDirty(false);
				setCurrentValue(lastLevel);
			}
		}

		if (activeMenu != null && activeMenu.getFadeLevel() == cmd) {
			activeMenu.advance();
			activateAction();
			return true;
		}

		int oldState = counter;
		if (!checkCondition(getCommandValue(cmd, 4))) {
			return false;
		}

		runAction(getCommandValue(cmd, 3));

		// If the action already switched state, the row's target belongs to the old state and is
		// skipped.
		if (oldState == counter) {
			return dispatchAction(getCommandValue(cmd, 2));
		}
		return false;
	}

	/**
	 * Codes 10, 49, 52, 56, 0 and anything outside 1 to 57 do nothing, so a table cell of 0 means
	 * no action.
	 */
	private static final void runAction(int value) {
		switch (value) {
			case 1:
				clearPaused();
				return;
			case 2:
				restartLevel();
				return;
			case 3:
				advanceTurn();
				return;
			case 4:
				showHelp();
				return;
			case 5:
				instance.handleSelect();
				return;
			case 6:
				instance.handleAction();
				return;
			case 7:
				selectNextUnit();
				return;
			case 8:
				fortifyUnit();
				return;
			case 9:
				moveUnit();
				return;
			case 10:
				return;
			case 11:
				finishMove();
				return;
			case 12:
				instance.relayout();
				return;
			case 13:
				cancelMove();
				return;
			case 14:
				attackAdjacent();
				return;
			case 15:
				toggleCursor();
				return;
			case 16:
				instance.initLanguages();
				return;
			case 17:
				instance.matchLanguage();
				return;
			case 18:
				instance.loadLanguage();
				return;
			case 19:
				instance.nextLanguage();
				return;
			case 20:
				instance.previousLanguage();
				return;
			case 21:
				toggleMode();
				return;
			case 22:
				selectFirstPlayer();
				return;
			case 23:
				upgradeUnit();
				return;
			case 24:
				rebuildActorList();
				return;
			case 25:
				useSprites();
				return;
			case 26:
				incrementTurn();
				return;
			case 27:
				ensureCollisionIndex();
				return;
			case 28:
				computeScore();
				return;
			case 29:
				advanceLevel();
				return;
			case 30:
				startCampaign();
				return;
			case 31:
				startSkirmish();
				return;
			case 32:
				instance.setupState();
				return;
			case 33:
				instance.startDrawing();
				return;
			case 34:
				flushDrawing();
				return;
			case 35:
				pauseDrawing();
				return;
			case 36:
				resumeDrawing();
				return;
			case 37:
				instance.stopDrawing();
				return;
			case 38:
				instance.releaseResources();
				return;
			case 39:
				resetLevelState();
				return;
			case 40:
				tickPhase();
				return;
			case 41:
				resetStep();
				return;
			case 42:
				tickStep();
				return;
			case 43:
				instance.updateTurn();
				return;
			case 44:
				instance.startTurn();
				return;
			case 45:
				runUpdate();
				return;
			case 46:
				finishIfDone();
				return;
			case 47:
				tryStart();
				return;
			case 48:
				instance.stepNext();
				return;
			case 49:
				return;
			case 50:
				checkLoad();
				return;
			case 51:
				startGame();
				return;
			case 52:
				return;
			case 53:
				restoreIdle();
				return;
			case 54:
				suspendGame();
				return;
			case 55:
				refreshScreen();
				return;
			case 56:
				return;
			case 57:
				tick();
				break;
			default:
				break;
		}
	}

	/**
	 * Maps table values 1 to 3 onto thread slots 0 to 2 for startThread; 0 or any other value
	 * starts no thread.
	 */
	private static final void selectAction(int mode) {
		int keyMode;
		switch (mode) {
			case 1:
				keyMode = 0;
				break;
			case 2:
				keyMode = 1;
				break;
			case 3:
				keyMode = 2;
				break;
			default:
				return;
		}
		startThread(keyMode);
	}

	/**
	 * Treats the selected list entry as a command number and runs it as if it had been pressed.
	 */
	private static final void activateSelectedItem() {
		int index = actionCounts[counter];
		handleCommand(keyStates[index]);
	}

	/**
	 * Target codes: 0 is no transition and reports unhandled, -3 is handled with no move, -2 runs
	 * the selected list entry, -1 quits, -4 returns to the recorded state, 40 and up start a
	 * sequence, and anything else is a state number.
	 */
	private static final boolean dispatchAction(int eventIndex) {
		if (eventIndex == 0) return false;
		if (eventIndex == -3) return true;
		if (eventIndex == -2) activateSelectedItem();
		else if (eventIndex == -1) exitApp();
		else {
			int state;
			boolean returning;
			if (eventIndex == -4) {
				state = frameIndices[counter];
				returning = true;
			} else {
				// targets from 40 on name a sequence of conditional steps
				if (eventIndex >= 40) {
					// For example target 45 starts at the row that table 2 stores at index 5.
					runSequence(eventIndex);
					return true;
				}
				state = eventIndex;
				returning = false;
			}
			enterState(state, returning);
		}
		return true;
	}

	/**
	 * Resetting the state and the menu comes before destroyApp so nothing reacts to the old screen
	 * during shutdown.
	 */
	private static final void exitApp() {
		counter = 0;
		clearQueue();
		instance.destroyApp(true);
		((MIDlet) instance).notifyDestroyed();
	}

	/**
	 * Scans rows from the sequence's start and takes the first whose condition holds, running its
	 * action and then its target. A sequence must end with a row that always passes, such as
	 * condition 0, or the scan never stops; a target of 40 or more chains into another sequence.
	 */
	private static final void runSequence(int index) {
		int row = getTableValue(2, index - 40, 0);
		while (true) {
			if (checkCondition(getTableValue(3, row, 1))) {
				runAction(getTableValue(3, row, 2));
				dispatchAction(getTableValue(3, row, 0));
				return;
			}
			row++;
		}
	}

	// negative codes test the inverse of the matching positive condition
	private static final boolean checkCondition(int checkIndex) {
		// 0 and any code beyond plus or minus 23 pass, which is why a table row without a
		// condition always matches.
		switch (checkIndex) {
			case -23:
				if (!isAnchorZero()) {
					return true;
				}
				return false;
			case -22:
				if (!instance.canToggle()) {
					return true;
				}
				return false;
			case -21:
				if (!hasHealth()) {
					return true;
				}
				return false;
			case -20:
				if (!canFortify()) {
					return true;
				}
				return false;
			case -19:
				if (!notBusy()) {
					return true;
				}
				return false;
			case -18:
				if (!shouldAdvance()) {
					return true;
				}
				return false;
			case -17:
				if (!isUnitTypeZero()) {
					return true;
				}
				return false;
			case -16:
				if (!isCursorActive()) {
					return true;
				}
				return false;
			case -15:
				if (!isCursorMode()) {
					return true;
				}
				return false;
			case -14:
				if (!instance.hasMove()) {
					return true;
				}
				return false;
			case -13:
				if (!hasAdjacentTarget()) {
					return true;
				}
				return false;
			case -12:
				if (!isComplete()) {
					return true;
				}
				return false;
			case -11:
				if (!instance.canAttack()) {
					return true;
				}
				return false;
			case -10:
				if (!instance.hasNoLanguage()) {
					return true;
				}
				return false;
			case -9:
				if (!isLive()) {
					return true;
				}
				return false;
			case -8:
				if (!canTargetNext()) {
					return true;
				}
				return false;
			case -7:
				if (!hasSelection()) {
					return true;
				}
				return false;
			case -6:
				if (!canActCurrent()) {
					return true;
				}
				return false;
			case -5:
				if (!hasPendingMove()) {
					return true;
				}
				return false;
			case -4:
				if (!alwaysFalse()) {
					return true;
				}
				return false;
			case -3:
				if (!isMuted()) {
					return true;
				}
				return false;
			case -2:
				if (!alwaysTrue()) {
					return true;
				}
				return false;
			case -1:
				if (!canDefend()) {
					return true;
				}
				return false;
			case 1:
				return canDefend();
			case 2:
				return alwaysTrue();
			case 3:
				return isMuted();
			case 4:
				return alwaysFalse();
			case 5:
				return hasPendingMove();
			case 6:
				return canActCurrent();
			case 7:
				return hasSelection();
			case 8:
				return canTargetNext();
			case 9:
				return isLive();
			case 10:
				return instance.hasNoLanguage();
			case 11:
				return instance.canAttack();
			case 12:
				return isComplete();
			case 13:
				return hasAdjacentTarget();
			case 14:
				return instance.hasMove();
			case 15:
				return isCursorMode();
			case 16:
				return isCursorActive();
			case 17:
				return isUnitTypeZero();
			case 18:
				return shouldAdvance();
			case 19:
				return notBusy();
			case 20:
				return canFortify();
			case 21:
				return hasHealth();
			case 22:
				return instance.canToggle();
			case 23:
				return isAnchorZero();
			default:
				return true;
		}
	}

	/**
	 * redrawing holds the pending redraw request only for the length of this paint. States 0 and
	 * 17 have no paint method here, so only renderFrame draws for them.
	 */
	public static final void render(Graphics graphics) {
		currentTime = getClockTime();

		if (!needsRepaint()) {
			return;
		}

		dirty6 = false;
		fireHeld = changed;
		changed = false;

		renderFrame(graphics);

		switch (counter) {
			case 1:
				instance.showMenuO();
				break;
			case 2:
				instance.showMenuD();
				break;
			case 3:
				instance.drawMessageNull();
				break;
			case 4:
				instance.showMenuK();
				break;
			case 5:
				instance.showMenuL();
				break;
			case 6:
				instance.showNullText();
				break;
			case 7:
				instance.showMenuS();
				break;
			case 8:
				instance.showMenuN();
				break;
			case 9:
				drawTitleBar();
				break;
			case 10:
				instance.paintSplash();
				break;
			case 11:
				instance.refreshPage();
				break;
			case 12:
				instance.showMenuR();
				break;
			case 13:
				instance.showMenuAb();
				break;
			case 14:
				instance.showMenuZ();
				break;
			case 15:
				instance.showMenuAc();
				break;
			case 16:
				instance.showMenuAe();
				break;
			case 18:
				instance.paintLanguageMenu();
				break;
			case 19:
				instance.showMenuQ();
				break;
			case 20:
				instance.showMenuP();
				break;
			case 21:
				instance.showMenuC();
				break;
			case 22:
				instance.showMenuW();
				break;
			case 23:
				instance.showMenuB();
				break;
			case 24:
				instance.showText243();
				break;
			case 25:
				instance.showMenuH();
				break;
			case 26:
				instance.showMenuV();
				break;
			case 27:
				instance.showMenuX();
				break;
			case 28:
				instance.showMenuY();
				break;
			case 29:
				instance.showMenuJ();
				break;
			case 30:
				instance.showMenuG();
				break;
			case 31:
				instance.showMenuT();
				break;
			case 32:
				instance.showMenuAd();
				break;
			case 33:
				instance.showMenuE();
				break;
			case 34:
				instance.showMenuU();
				break;
			case 35:
				instance.showMenuF();
				break;
			case 36:
				instance.showMenuAa();
				break;
			case 37:
				instance.showMenuA();
				break;
			case 38:
				instance.showMenuM();
				break;
			case 39:
				instance.showMenuI();
				break;
			default:
				break;
		}

		releaseGraphics();
		fireHeld = false;
		drawn = true;
	}

	public static final void advanceGame() {
		settings.start();
	}

	/**
	 * A passed deadline replaces this tick's work with command 60, resolved through table 4 for
	 * the current state. Column 6 of table 0 is run every tick, the show action (column 0) and thread
	 * start (column 1) only after a frame has been painted.
	 */
	public static final void update() {
		if (currentTime >= timeLimit) {
			handleCommand(60);
			return;
		}

		runAction(getTableValue(0, counter, 6));

		if (drawn) {
			// run the state's show actions once, after the first frame
			if (!loaded) {
				loaded = true;
				runAction(getTableValue(0, counter, 0));
			}
			if (!active) {
				active = true;
				selectAction(getTableValue(0, counter, 1));
			}
		}

		if (activeMenu != null) {
			activeMenu.handleKey();
			activateAction();
		}
	}

	/**
	 * Runs only when the pager's focus has changed. Whatever occupies slots 0 and 5 is removed
	 * first; a focused command is then added, while losing focus reconciles the whole menu with
	 * applyPendingChanges instead.
	 */
	private static void activateAction() {
		if (activeMenu != null) {
			int actionID = activeMenu.getFadeLevel();
			if (lastMenuId != actionID) {
				menuClearSelection(lapTimes[0]);
				menuClearSelection(lapTimes[5]);
				if (actionID != -128) {
					lastMenuId = actionID;
					addMenuAction(actionID);
				} else {
					lastMenuId = -128;
					applyPendingChanges();
				}
				markDirty(true);
			}
		}
	}

	/**
	 * Clears and rebuilds only when hasPendingChange finds a command out of step with its
	 * condition, saving a rebuild when nothing changed.
	 */
	public static final void applyPendingChanges() {
		if (!busy) {
			if (!hasPendingChange()) {
				return;
			}

			clearQueue();
			rebuildQueue();

			markDirty(true);
		}
	}

	/**
	 * The entry action in column 5 runs before the menu is built, so command conditions already
	 * see its effects. In list-value states a stored value beyond the count is pulled to the last
	 * value, e.g. value 5 with 3 values becomes 2.
	 */
	private static final void initState() {
		loaded = false;
		drawn = false;
		active = false;

		runAction(getTableValue(0, counter, 5));

		int type;
		if ((type = getTableValue(0, counter, 4)) == 1) {
			activeMenu = createItem();
		} else if (type == 2) {
			lives = getValueCount();
			lastLevel = getCurrentValue();
			if (lastLevel >= lives) {
				lastLevel = lives - 1;
				setCurrentValue(lastLevel);
			}
		}

		rebuildQueue();
		scheduleDeadline();
	}

	/**
	 * If the state is left before a frame was painted, its show action runs now, so every entered
	 * state has run it before its exit action in column 7. Clearing properties stops handleCommand
	 * from stepping a value the next state does not own.
	 */
	private static final void deinitState() {
		if (!loaded) {
			runAction(getTableValue(0, counter, 0));
			loaded = true;
		}

		runAction(getTableValue(0, counter, 7));

		if (activeMenu != null) {
			TextPager.clearText();
		}
		activeMenu = null;
		lives = 0;
		lastLevel = 0;

		clearQueue();
	}

	/**
	 * Linear scan of table 4 where the first row matching both the current state and the command
	 * wins; -1 when none does.
	 */
	private static final int findCommandRow(int cmd) {
		int rows = getTableRows(4);
		for (int row = 0; row < rows; row++) {
			if (getTableValue(4, row, 0) == counter && getTableValue(4, row, 1) == cmd) {
				return row;
			}
		}
		return -1;
	}

	/**
	 * A missing row gives 0, which as a condition passes, as an action does nothing and as a
	 * target means no transition.
	 */
	private static final int getCommandValue(int cmd, int column) {
		int row;
		if ((row = findCommandRow(cmd)) == -1) {
			return 0;
		}
		return getTableValue(4, row, column);
	}

	/**
	 * State 0 keeps an empty mask, so it offers no commands. The first state entered is 17, with 0
	 * recorded as its return point.
	 */
	public static void initMenus() {
		clearQueue();
		actionMasks[1] = 524912L;
		actionMasks[2] = 4270365723328592L;
		actionMasks[3] = 13510820356948240L;
		actionMasks[4] = 80L;
		actionMasks[5] = 0L;
		actionMasks[6] = 0L;
		actionMasks[7] = 12L;
		actionMasks[8] = 12L;
		actionMasks[9] = 0L;
		actionMasks[10] = 0L;
		actionMasks[11] = 0L;
		actionMasks[12] = 12L;
		actionMasks[13] = 12L;
		actionMasks[14] = 0L;
		actionMasks[15] = 12L;
		actionMasks[16] = 12L;
		actionMasks[17] = 0L;
		actionMasks[18] = 864691128455135232L;
		actionMasks[19] = 80L;
		actionMasks[20] = 65L;
		actionMasks[21] = 1L;
		actionMasks[22] = 65L;
		actionMasks[23] = 36864L;
		actionMasks[24] = 0L;
		actionMasks[25] = 0L;
		actionMasks[26] = 0L;
		actionMasks[27] = 0L;
		actionMasks[28] = 0L;
		actionMasks[29] = 64L;
		actionMasks[30] = 1L;
		actionMasks[31] = 1L;
		actionMasks[32] = 12L;
		actionMasks[33] = 0L;
		actionMasks[34] = 1L;
		actionMasks[35] = 12L;
		actionMasks[36] = 12L;
		actionMasks[37] = 1L;
		actionMasks[38] = 80L;
		actionMasks[39] = 64L;
		enterState(17, false);
	}

	/**
	 * The bit position is the command number, lowest bit first; for example a mask of 5 (binary
	 * 101) puts commands 0 and 2 forward, each only if its table 4 condition holds.
	 */
	private static final void rebuildQueue() {
		int cmd = 0;
		long mask = actionMasks[counter];
		while (true) {
			long current = mask;
			if (mask == 0L) {
				break;
			}
			if (current % 2L != 0L && checkCondition(getCommandValue(cmd, 4))) {
				addMenuAction(cmd);
			}
			cmd++;
			mask = current >> 1;
		}
		int selection;
		// Example: selection 4 with 3 items becomes 2; a selection of 0 is never changed.
		if ((selection = actionCounts[counter]) > 0 && selection > cursorX - 1) {
			actionCounts[counter] = cursorX - 1;
		}
		lastMenuId = -128;
		activateAction();
	}

	/**
	 * Table 1 column 0 gives the slot type; any value other than 2 is used directly as an index
	 * into slots, so it must lie from 0 to 5.
	 */
	public static final void addMenuAction(int action) {
		int slot;
		int[] target;
		int index;
		// slot type 2 appends to the item list, others occupy a fixed slot
		if ((slot = getTableValue(1, action, 0)) == 2) {
			target = keyStates;
			index = cursorX;
			cursorX = index + 1;
		} else {
			target = lapTimes;
			index = slot;
		}
		target[index] = action;
	}

	/**
	 * -128 is ignored so empty slots can be passed straight in. Only the first matching list entry
	 * is removed, and later entries shift down one place.
	 */
	public static final void menuClearSelection(int action) {
		if (action == -128) {
			return;
		}
		int slot;
		if ((slot = getTableValue(1, action, 0)) == 2) {
			for (int i = 0; i < cursorX; i++) {
				if (keyStates[i] == action) {
					System.arraycopy(keyStates, i + 1, keyStates, i, keyStates.length - (i + 1));
					cursorX--;
					return;
				}
			}
		} else {
			lapTimes[slot] = -128;
		}
	}

	/**
	 * Walks the same mask bits as rebuildQueue and returns true at the first enabled command where
	 * a passing condition meets a false checkActionPlacement, or a failing condition meets a true
	 * one.
	 */
	private static final boolean hasPendingChange() {
		int cmd = 0;
		long mask = actionMasks[counter];
		while (true) {
			long current = mask;
			if (mask == 0L) {
				return false;
			}
			if (current % 2L != 0L) {
				if (checkCondition(getCommandValue(cmd, 4))) {
					if (!checkActionPlacement(cmd)) {
						return true;
					}
				} else if (checkActionPlacement(cmd)) {
					return true;
				}
			}
			cmd++;
			mask = current >> 1;
		}
	}

	/**
	 * For list commands this returns true when the command is absent from items; for slot commands
	 * it returns true when the slot holds it.
	 */
	private static final boolean checkActionPlacement(int action) {
		int slot;
		if ((slot = getTableValue(1, action, 0)) == 2) {
			boolean found = false;
			for (int i = 0; i < cursorX; i++) {
				if (keyStates[i] == action) {
					found = true;
					break;
				}
			}
			if (!found) {
				return true;
			}
			return false;
		}
		if (lapTimes[slot] == action) {
			return true;
		}
		return false;
	}

	/**
	 * The deadline is updated only when command 60's condition holds for this state; otherwise the
	 * previous deadline stays. Column 2 is the duration, e.g. a start of 1000 and a duration of
	 * 3000 give 4000; 0 or less means no deadline.
	 */
	private static final void scheduleDeadline() {
		settings.start();
		baseTime = getClockTime();
		if (checkCondition(getCommandValue(60, 4))) {
			int duration;
			timeLimit = (duration = getTableValue(0, counter, 2)) > 0 ? baseTime + duration : Integer.MAX_VALUE;
		}
	}

	private static final void clearQueue() {
		cursorX = 0;
		for (int i = 0; i < lapTimes.length; i++) {
			lapTimes[i] = -128;
		}
	}

	/**
	 * Only states 2 and 3 scroll their entry index; in others the index never changes and false is
	 * returned.
	 */
	public static final boolean updateSelection() {
		if (getStackSize() == 0) {
			return false;
		}
		int oldIndex;
		int index = oldIndex = getCurrentSlotValue();
		switch (counter) {
			case 2:
			case 3:
				index = moveCursor(getCurrentSlotValue(), getStackSize(), true);
				break;
			default:
				break;
		}
		if (index != oldIndex) {
			setCurrentSlotValue(index);
			return true;
		}
		return false;
	}

	public static final void setText(String s) {
		// Drops a buffer that grew past its starting capacity, so one long string does not keep a
		// large buffer alive.
		if (textBuffer.capacity() > 100) {
			textBuffer = new StringBuffer(100);
		}
		textBuffer.setLength(0);
		if (s != null) {
			textBuffer.append(s);
		}
	}

	public final void stepNext() {
		moveCursor(0);
	}

	/**
	 * Works on the sfx volume, kept at 0 or 1 with wraparound: from 1 a step of +1 gives 2, which
	 * wraps to 0; from 0 a step of -1 gives -1, which wraps to 1. Leaving 0 calls tryStart only in
	 * mode 2, reaching 0 stops the current sound, and other changes update it. Command 62 then
	 * lets the tables react.
	 */
	private final void moveCursor(int dir) {
		int oldSfxVolume = getSfxVolume();
		int newSfxVolume;

		// a step of 0 toggles between off and on
		if ((newSfxVolume = dir == 0 ? oldSfxVolume == 0 ? 1 : 0 : oldSfxVolume + dir) >= 2) {
			newSfxVolume = 0;
		}
		if (newSfxVolume < 0) {
			newSfxVolume = 1;
		}
		setSfxVolume(newSfxVolume);

		if (oldSfxVolume == 0) {
			if (getMode() == 2) {
				tryStart();
			}
		} else if (newSfxVolume == 0) {
			stopCurrentSfx();
		} else {
			tick();
		}

		handleCommand(62);
	}

	/**
	 * Resets the current value to 0 once after suspendGame, and does nothing when no suspension is
	 * pending.
	 */
	public static void restoreIdle() {
		if (initialized) {
			setCurrentValue(0);
			initialized = false;
		}
	}

	public static void suspendGame() {
		initialized = true;
		stopCurrentSfx();
	}

	/**
	 * Only horizontal input acts: value 0 cycles difficulty3 through 0 to 2, value 1 changes the
	 * sfx volume by the direction. Pressed keys are cleared so one press counts once.
	 */
	public final void handleSelect() {
		int dir;
		if ((dir = directionDx(getDirectionMask())) != 0) {
			switch (getCurrentValue()) {
				case 0:
					level = wrapIndex(level, 3, dir);
					break;
				case 1:
					if (dir != 0) {
						moveCursor(dir);
					}
					break;
				default:
					break;
			}
			markDirty(true);
			clearPressedKeys();
		}
	}

	/**
	 * Value 2 hands off to command 64 through the tables rather than changing a setting here.
	 */
	public final void handleAction() {
		switch (getCurrentValue()) {
			case 0:
				level = wrapIndex(level, 3, 1);
				break;
			case 1:
				stepNext();
				break;
			case 2:
				handleCommand(64);
				break;
			default:
				break;
		}
		markDirty(true);
		clearPressedKeys();
	}

	/**
	 * Writes three bytes: sfx volume, difficulty3, then autoSave2 stored inverted (0 when true).
	 * readState reads the same order, so the two must change together; the return value is the
	 * offset after the last byte.
	 */
	public static final int writeState(byte[] buffer, int offset) {
		buffer[offset++] = (byte) getSfxVolume();
		buffer[offset++] = (byte) level;
		buffer[offset++] = autoSave2 ? (byte) 0 : (byte) 1;
		return offset;
	}

	public static final int readState(byte[] buffer, int offset) {
		setSfxVolume((int) buffer[offset++]);
		level = buffer[offset++];
		autoSave2 = buffer[offset++] == 0;
		return offset;
	}

	/**
	 * Wraps by one step only: cur 2, count 3, delta 1 gives 0, and cur 0, delta -1 gives 2.
	 */
	private static int wrapIndex(int cur, int count, int delta) {
		int next;
		if ((next = cur + delta) >= count) {
			next = 0;
		}
		if (next < 0) {
			next = count - 1;
		}
		return next;
	}

	/**
	 * Labels for indices 0 to 2; any other index returns null.
	 */
	public static String getLabel(int index) {
		switch (index) {
			case 0:
				return getString(97);
			case 1:
				return getString(92);
			case 2:
				return getString(98);
			default:
				return null;
		}
	}

	public static int getFormatVersion() {
		return 2;
	}

	// little-endian 32-bit value
	public static final int readInt(byte[] b, int offset) {
		// The top byte needs no mask, since its sign-extended bits fall off when shifted left by
		// 24. Bytes 0x01, 0x02, 0, 0 give 513.
		return ((int) b[offset++] & 0x000000ff) | (((int) b[offset++] << 8) & 0x0000ff00) | (((int) b[offset++] << 16) & 0x00ff0000) | ((int) b[offset] << 24);
	}

	public static final int readSegment(byte[] b, int offset, int segment) {
		return writeInt(b, offset, segment);
	}

	/**
	 * Fills the buffer with string 190 and replaces its tag with the MIDlet-Version property, or
	 * with nothing if the property is absent. toString returns a separate String, so later setText
	 * calls do not alter the result.
	 */
	public static String getAppVersion() {
		setText(getString(190));
		String var = ((MIDlet) instance).getAppProperty("MIDlet-Version");
		if (var == null) var = "";
		replacePlaceholder(textBuffer, 0, var);
		return textBuffer.toString();
	}

	/**
	 * Language indices 3, 4 and 5 all map to string 188, while 0 to 2 map to 183 to 185.
	 */
	public static String getLocaleName() {
		int i;
		if ((i = cameraY4) == 3) i++;
		if (i == 4) i++;
		return getString(183 + i);
	}

	public static int getBuildVariant() {
		return 3;
	}

	/**
	 * Indices 3, 4 and 5 all give string 176; lower indices map straight onto 171 onward.
	 */
	public static String getLocalizedLabel(int i) {
		if (i == 3) i++;
		if (i == 4) i++;
		return getString(171 + i);
	}

	/**
	 * Stores the text and raises the flag that consumePendingText turns into exactly one command
	 * 70.
	 */
	public static final void setPendingText(String text) {
		footerText = text;
		fontsReady = true;
	}

	public static final boolean consumePendingText() {
		if (fontsReady) {
			handleCommand(70);
			fontsReady = false;
			return true;
		}
		return false;
	}

	public static String getPendingText() {
		return footerText;
	}

}
