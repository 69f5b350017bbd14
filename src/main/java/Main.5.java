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

	public static Display display;
	public static Main instance;
	public static int selectedItem;
	private static int scrollOffset;
	private static int scrollLimit;
	private static final int[] layoutValues = new int[19];
	private static int cursorX;
	private static int cursorY;
	private static boolean firstRun = true;
	private static int pendingIndex = -1;
	private static int pendingSubIndex = -1;
	private static boolean paused;
	private static final String[] strings = new String[333];
	private static int loadedCount = 0;
	private static boolean interrupted;
	public static int selectionValue;
	private static int lastKey = -1;
	private static long lastTime;
	private static int[] indexTable;
	public int frameIndex;
	private static int animFrame;
	private static String[] menuLabels;
	public static int languageIndex;
	private Image[] images;
	private int imageCount;
	private int[] touchPoint = new int[2];
	public static int layoutMode;
	// bit n of a state's mask enables command n in that state
	private static long[] stateActionMasks = new long[40];
	/**
	 * Selected index into items for each state; rebuildQueue pulls it back to itemCount - 1 when
	 * the list shrinks below it.
	 */
	private static int[] stateSelection = new int[40];
	/**
	 * Started again on every state entry by scheduleDeadline; the pause, resume and stop methods
	 * only forward to it.
	 */
	private static final Task task = new Task(null);
	/**
	 * Row index into table 0 and into every per-state array, all sized 40, so states run from 0 to
	 * 39.
	 */
	private static int currentState = 0;
	/**
	 * Commands whose table 1 slot type is not 2 sit here at the index that type gives; -128 marks
	 * an empty slot, which activateSlot and menuClearSelection test for.
	 */
	private static int[] slots = new int[6];
	/**
	 * Commands with slot type 2, in the order they were added; only the first itemCount entries
	 * are valid.
	 */
	private static int[] items = new int[16];
	private static int itemCount;
	private static int stateStartTime;
	/**
	 * Time at which update fires command 60; Integer.MAX_VALUE means the state has no deadline.
	 */
	private static int stateDeadline = Integer.MAX_VALUE;
	/**
	 * Sampled at the start of every render call, even one that paints nothing, and compared
	 * against stateDeadline in update.
	 */
	private static int frameTime;
	private static boolean dirty;
	private static boolean redrawRequested;
	private static boolean redrawing;
	/**
	 * Pager created only for states whose table 0 type column is 1; its fade level names the
	 * command currently focused, which activateAction mirrors into the menu.
	 */
	private static TextPager resumeGameText;
	/**
	 * Value count for states whose type column is 2; while it is above zero, every handleCommand
	 * call steps property first.
	 */
	private static int properties;
	private static int property;
	/**
	 * These two flags make the show action and the key mode run once per state entry, reset by
	 * initState.
	 */
	private static boolean showActionDone;
	private static boolean showModeDone;
	/**
	 * Set when render finishes a paint, so show actions wait until the new state has appeared at
	 * least once.
	 */
	private static boolean painted;
	/**
	 * True only inside enterState, so applyPendingChanges skips rebuilds that initState is about
	 * to do anyway.
	 */
	private static boolean switchingState = false;
	/**
	 * Last pager command added to the menu, or -128; rebuildQueue resets it so activateAction
	 * re-adds the focused command after the menu was cleared.
	 */
	private static int focusedAction = -128;
	/**
	 * Where target -4 goes back to from each state, filled in on forward transitions only.
	 */
	private static int[] returnState = new int[40];
	public static int difficulty3;
	private static boolean suspended;
	/**
	 * Shared scratch buffer; setText and getAppVersion reuse it, so its contents change on the
	 * next call.
	 */
	public static StringBuffer textBuffer = new StringBuffer(100);
	private static String footerText;
	private static boolean fontsReady;
	private static int resourceCount;
	private static byte[] saveData = new byte[2193];
	public static int mapX;
	public static int mapY;
	public static int mapLevel;
	private static byte dataVersion;
	private static byte[][] dataBlocks;
	public static int areaLeft;
	public static int areaTop;
	public static int areaWidth;
	public static int areaHeight;
	private static Entity[] entities;
	private static int entityCount;
	private static boolean loaded;
	private static byte[] saveBackup = new byte[2193];
	private static byte[] levelData;
	private static byte[] tileData;
	private static int tileCount;
	private static byte[] mapData;
	public static int score;
	public static boolean gameOver;
	private static Entity player;
	public static int lives;
	public static int level;
	public static int bonus;
	public static boolean levelComplete;
	public static int timeLeft;
	public static boolean autoSave2;
	public static boolean vibration;
	private static long startTime;
	public static int screenWidth;
	public static int screenHeight;

	public static final void pauseGame() {
		task.pause();
	}

	public static final void resumeGame() {
		task.resume();
	}

	public static final void stopGame() {
		task.stop();
	}

	/**
	 * With returning true the target's return point is left alone, so backing out of B to A does
	 * not make B the place A returns to, which would loop. switchingState brackets the teardown
	 * and setup so menu reconciliation waits for initState's own rebuild; markDirty is told
	 * whether the state actually changed.
	 */
	private static final void enterState(int newState, boolean returning) {
		int oldState = currentState;
		if (!returning) {
			returnState[newState] = oldState;
		}
		switchingState = true;
		deinitState();
		currentState = newState;
		initState();
		switchingState = false;
		markDirty(oldState != newState);
	}

	/**
	 * Acts only on an occupied slot and then forces a repaint; returns false for -128 so the
	 * caller can fall back.
	 */
	private static final boolean activateSlot(int id) {
		if (slots[id] != -128) {
			handleKey(id);
			requestRepaint();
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
		if (properties > 0) {
			int oldProperty = property;
			property = scrollIndex(property, properties, true);
			if (property != oldProperty) {
				markDirty(false);
				setCurrentValue(property);
			}
		}

		if (resumeGameText != null && resumeGameText.getFadeLevel() == cmd) {
			resumeGameText.advance();
			activateAction();
			return true;
		}

		int oldState = currentState;
		if (!checkCondition(getCommandValue(cmd, 4))) {
			return false;
		}

		runAction(getCommandValue(cmd, 3));

		// If the action already switched state, the row's target belongs to the old state and is
		// skipped.
		if (oldState == currentState) {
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
				onAction1();
				return;
			case 2:
				onAction2();
				return;
			case 3:
				onAction3();
				return;
			case 4:
				onAction4();
				return;
			case 5:
				instance.handleSelect();
				return;
			case 6:
				instance.handleAction();
				return;
			case 7:
				onAction7();
				return;
			case 8:
				onAction8();
				return;
			case 9:
				onAction9();
				return;
			case 10:
				return;
			case 11:
				onAction11();
				return;
			case 12:
				instance.relayout();
				return;
			case 13:
				onAction13();
				return;
			case 14:
				onAction14();
				return;
			case 15:
				onAction15();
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
				onAction21();
				return;
			case 22:
				onAction22();
				return;
			case 23:
				onAction23();
				return;
			case 24:
				onAction24();
				return;
			case 25:
				onAction25();
				return;
			case 26:
				onAction26();
				return;
			case 27:
				onAction27();
				return;
			case 28:
				onAction28();
				return;
			case 29:
				onAction29();
				return;
			case 30:
				onAction30();
				return;
			case 31:
				onAction31();
				return;
			case 32:
				instance.setupState();
				return;
			case 33:
				instance.startDrawing();
				return;
			case 34:
				onAction34();
				return;
			case 35:
				onAction35();
				return;
			case 36:
				onAction36();
				return;
			case 37:
				instance.stopDrawing();
				return;
			case 38:
				instance.releaseResources();
				return;
			case 39:
				onAction39();
				return;
			case 40:
				onAction40();
				return;
			case 41:
				onAction41();
				return;
			case 42:
				onAction42();
				return;
			case 43:
				instance.tick();
				return;
			case 44:
				instance.resetGame();
				return;
			case 45:
				onAction45();
				return;
			case 46:
				onAction46();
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
				onAction50();
				return;
			case 51:
				onAction51();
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
				onAction55();
				return;
			case 56:
				return;
			case 57:
				onAction57();
				break;
			default:
				break;
		}
	}

	/**
	 * Maps table values 1 to 3 onto key modes 0 to 2; 0 or any other value leaves the key mode as
	 * it is.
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
		setKeyMode(keyMode);
	}

	/**
	 * Treats the selected list entry as a command number and runs it as if it had been pressed.
	 */
	private static final void activateSelectedItem() {
		int index = stateSelection[currentState];
		handleCommand(items[index]);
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
				state = returnState[currentState];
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
		currentState = 0;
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
				if (!isEventMenu()) {
					return true;
				}
				return false;
			case -22:
				if (!instance.isIntroMenu()) {
					return true;
				}
				return false;
			case -21:
				if (!isSelectMenu()) {
					return true;
				}
				return false;
			case -20:
				if (!isNormalMenu()) {
					return true;
				}
				return false;
			case -19:
				if (!ifcycleLength()) {
					return true;
				}
				return false;
			case -18:
				if (!isPlayerLost()) {
					return true;
				}
				return false;
			case -17:
				if (!ifPhase0()) {
					return true;
				}
				return false;
			case -16:
				if (!colorPlayer0()) {
					return true;
				}
				return false;
			case -15:
				if (!noRollLeft2()) {
					return true;
				}
				return false;
			case -14:
				if (!instance.noRollUp2()) {
					return true;
				}
				return false;
			case -13:
				if (!isMine3trigger()) {
					return true;
				}
				return false;
			case -12:
				if (!landmines2_If0lostmine3m2()) {
					return true;
				}
				return false;
			case -11:
				if (!instance.isNoHoldingSchedule()) {
					return true;
				}
				return false;
			case -10:
				if (!instance.isNoSound()) {
					return true;
				}
				return false;
			case -9:
				if (!isPlayerAlive()) {
					return true;
				}
				return false;
			case -8:
				if (!isPartialCycle0()) {
					return true;
				}
				return false;
			case -7:
				if (!currentIndexl0()) {
					return true;
				}
				return false;
			case -6:
				if (!isActUse()) {
					return true;
				}
				return false;
			case -5:
				if (!hasGreenSel()) {
					return true;
				}
				return false;
			case -4:
				if (!hasLoadGame()) {
					return true;
				}
				return false;
			case -3:
				if (!hasSaveGame()) {
					return true;
				}
				return false;
			case -2:
				if (!canForward()) {
					return true;
				}
				return false;
			case -1:
				if (!canBackward()) {
					return true;
				}
				return false;
			case 1:
				return canBackward();
			case 2:
				return canForward();
			case 3:
				return hasSaveGame();
			case 4:
				return hasLoadGame();
			case 5:
				return hasGreenSel();
			case 6:
				return isActUse();
			case 7:
				return currentIndexl0();
			case 8:
				return isPartialCycle0();
			case 9:
				return isPlayerAlive();
			case 10:
				return instance.isNoSound();
			case 11:
				return instance.isNoHoldingSchedule();
			case 12:
				return landmines2_If0lostmine3m2();
			case 13:
				return isMine3trigger();
			case 14:
				return instance.noRollUp2();
			case 15:
				return noRollLeft2();
			case 16:
				return colorPlayer0();
			case 17:
				return ifPhase0();
			case 18:
				return isPlayerLost();
			case 19:
				return ifcycleLength();
			case 20:
				return isNormalMenu();
			case 21:
				return isSelectMenu();
			case 22:
				return instance.isIntroMenu();
			case 23:
				return isEventMenu();
			default:
				return true;
		}
	}

	/**
	 * redrawing holds the pending redraw request only for the length of this paint. States 0 and
	 * 17 have no paint method here, so only renderFrame draws for them.
	 */
	public static final void render(Graphics graphics) {
		frameTime = getTime();

		if (!needsRepaint()) {
			return;
		}

		dirty = false;
		redrawing = redrawRequested;
		redrawRequested = false;

		renderFrame(graphics);

		switch (currentState) {
			case 1:
				instance.paintState1();
				break;
			case 2:
				instance.paintState2();
				break;
			case 3:
				instance.paintState3();
				break;
			case 4:
				instance.paintState4();
				break;
			case 5:
				instance.paintState5();
				break;
			case 6:
				instance.paintState6();
				break;
			case 7:
				instance.paintState7();
				break;
			case 8:
				instance.paintState8();
				break;
			case 9:
				paintState9();
				break;
			case 10:
				instance.paintState10();
				break;
			case 11:
				instance.paintState11();
				break;
			case 12:
				instance.paintState12();
				break;
			case 13:
				instance.paintState13();
				break;
			case 14:
				instance.paintState14();
				break;
			case 15:
				instance.paintState15();
				break;
			case 16:
				instance.paintState16();
				break;
			case 18:
				instance.paintState18();
				break;
			case 19:
				instance.paintState19();
				break;
			case 20:
				instance.paintState20();
				break;
			case 21:
				instance.paintState21();
				break;
			case 22:
				instance.paintState22();
				break;
			case 23:
				instance.paintState23();
				break;
			case 24:
				instance.paintState24();
				break;
			case 25:
				instance.paintState25();
				break;
			case 26:
				instance.paintState26();
				break;
			case 27:
				instance.paintState27();
				break;
			case 28:
				instance.paintState28();
				break;
			case 29:
				instance.paintState29();
				break;
			case 30:
				instance.paintState30();
				break;
			case 31:
				instance.paintState31();
				break;
			case 32:
				instance.paintState32();
				break;
			case 33:
				instance.paintState33();
				break;
			case 34:
				instance.paintState34();
				break;
			case 35:
				instance.paintState35();
				break;
			case 36:
				instance.paintState36();
				break;
			case 37:
				instance.paintState37();
				break;
			case 38:
				instance.paintState38();
				break;
			case 39:
				instance.paintState39();
				break;
			default:
				break;
		}

		releaseGraphics();
		redrawing = false;
		painted = true;
	}

	public static final void startSkirmish() {
		task.start();
	}

	/**
	 * A passed deadline replaces this tick's work with command 60, resolved through table 4 for
	 * the current state. Column 6 of table 0 is run every tick, the show action (column 0) and key
	 * mode (column 1) only after a frame has been painted.
	 */
	public static final void update() {
		if (frameTime >= stateDeadline) {
			handleCommand(60);
			return;
		}

		runAction(getTableValue(0, currentState, 6));

		if (painted) {
			// run the state's show actions once, after the first frame
			if (!showActionDone) {
				showActionDone = true;
				runAction(getTableValue(0, currentState, 0));
			}
			if (!showModeDone) {
				showModeDone = true;
				selectAction(getTableValue(0, currentState, 1));
			}
		}

		if (resumeGameText != null) {
			resumeGameText.update();
			activateAction();
		}
	}

	/**
	 * Runs only when the pager's focus has changed. Whatever occupies slots 0 and 5 is removed
	 * first; a focused command is then added, while losing focus reconciles the whole menu with
	 * applyPendingChanges instead.
	 */
	private static void activateAction() {
		if (resumeGameText != null) {
			int actionID = resumeGameText.getFadeLevel();
			if (focusedAction != actionID) {
				menuClearSelection(slots[0]);
				menuClearSelection(slots[5]);
				if (actionID != -128) {
					focusedAction = actionID;
					addMenuAction(actionID);
				} else {
					focusedAction = -128;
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
		if (!switchingState) {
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
		showActionDone = false;
		painted = false;
		showModeDone = false;

		runAction(getTableValue(0, currentState, 5));

		int type;
		if ((type = getTableValue(0, currentState, 4)) == 1) {
			resumeGameText = createItem();
		} else if (type == 2) {
			properties = getValueCount();
			property = getCurrentValue();
			if (property >= properties) {
				property = properties - 1;
				setCurrentValue(property);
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
		if (!showActionDone) {
			runAction(getTableValue(0, currentState, 0));
			showActionDone = true;
		}

		runAction(getTableValue(0, currentState, 7));

		if (resumeGameText != null) {
			TextPager.clearText();
		}
		resumeGameText = null;
		properties = 0;
		property = 0;

		clearQueue();
	}

	/**
	 * Linear scan of table 4 where the first row matching both the current state and the command
	 * wins; -1 when none does.
	 */
	private static final int findCommandRow(int cmd) {
		int rows = getTableSize(4);
		for (int row = 0; row < rows; row++) {
			if (getTableValue(4, row, 0) == currentState && getTableValue(4, row, 1) == cmd) {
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
		stateActionMasks[1] = 524912L;
		stateActionMasks[2] = 4270365723328592L;
		stateActionMasks[3] = 13510820356948240L;
		stateActionMasks[4] = 80L;
		stateActionMasks[5] = 0L;
		stateActionMasks[6] = 0L;
		stateActionMasks[7] = 12L;
		stateActionMasks[8] = 12L;
		stateActionMasks[9] = 0L;
		stateActionMasks[10] = 0L;
		stateActionMasks[11] = 0L;
		stateActionMasks[12] = 12L;
		stateActionMasks[13] = 12L;
		stateActionMasks[14] = 0L;
		stateActionMasks[15] = 12L;
		stateActionMasks[16] = 12L;
		stateActionMasks[17] = 0L;
		stateActionMasks[18] = 864691128455135232L;
		stateActionMasks[19] = 80L;
		stateActionMasks[20] = 65L;
		stateActionMasks[21] = 1L;
		stateActionMasks[22] = 65L;
		stateActionMasks[23] = 36864L;
		stateActionMasks[24] = 0L;
		stateActionMasks[25] = 0L;
		stateActionMasks[26] = 0L;
		stateActionMasks[27] = 0L;
		stateActionMasks[28] = 0L;
		stateActionMasks[29] = 64L;
		stateActionMasks[30] = 1L;
		stateActionMasks[31] = 1L;
		stateActionMasks[32] = 12L;
		stateActionMasks[33] = 0L;
		stateActionMasks[34] = 1L;
		stateActionMasks[35] = 12L;
		stateActionMasks[36] = 12L;
		stateActionMasks[37] = 1L;
		stateActionMasks[38] = 80L;
		stateActionMasks[39] = 64L;
		enterState(17, false);
	}

	/**
	 * The bit position is the command number, lowest bit first; for example a mask of 5 (binary
	 * 101) puts commands 0 and 2 forward, each only if its table 4 condition holds.
	 */
	private static final void rebuildQueue() {
		int cmd = 0;
		long mask = stateActionMasks[currentState];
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
		if ((selection = stateSelection[currentState]) > 0 && selection > itemCount - 1) {
			stateSelection[currentState] = itemCount - 1;
		}
		focusedAction = -128;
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
			target = items;
			index = itemCount;
			itemCount = index + 1;
		} else {
			target = slots;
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
			for (int i = 0; i < itemCount; i++) {
				if (items[i] == action) {
					System.arraycopy(items, i + 1, items, i, items.length - (i + 1));
					itemCount--;
					return;
				}
			}
		} else {
			slots[slot] = -128;
		}
	}

	/**
	 * Walks the same mask bits as rebuildQueue and returns true at the first enabled command where
	 * a passing condition meets a false checkActionPlacement, or a failing condition meets a true
	 * one.
	 */
	private static final boolean hasPendingChange() {
		int cmd = 0;
		long mask = stateActionMasks[currentState];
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
			for (int i = 0; i < itemCount; i++) {
				if (items[i] == action) {
					found = true;
					break;
				}
			}
			if (!found) {
				return true;
			}
			return false;
		}
		if (slots[slot] == action) {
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
		task.start();
		stateStartTime = getTime();
		if (checkCondition(getCommandValue(60, 4))) {
			int duration;
			stateDeadline = (duration = getTableValue(0, currentState, 2)) > 0 ? stateStartTime + duration : Integer.MAX_VALUE;
		}
	}

	private static final void clearQueue() {
		itemCount = 0;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -128;
		}
	}

	/**
	 * Only states 2 and 3 scroll their entry index; in others the index never changes and false is
	 * returned.
	 */
	public static final boolean updateSelection() {
		if (getEntryCount() == 0) {
			return false;
		}
		int oldIndex;
		int index = oldIndex = getEntryIndex();
		switch (currentState) {
			case 2:
			case 3:
				index = scrollIndex(getEntryIndex(), getEntryCount(), true);
				break;
			default:
				break;
		}
		if (index != oldIndex) {
			setEntryIndex(index);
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
			updateCurrentSfx();
		}

		handleCommand(62);
	}

	/**
	 * Resets the current value to 0 once after suspendGame, and does nothing when no suspension is
	 * pending.
	 */
	public static void restoreIdle() {
		if (suspended) {
			setCurrentValue(0);
			suspended = false;
		}
	}

	public static void suspendGame() {
		suspended = true;
		stopCurrentSfx();
	}

	/**
	 * Only horizontal input acts: value 0 cycles difficulty3 through 0 to 2, value 1 changes the
	 * sfx volume by the direction. Pressed keys are cleared so one press counts once.
	 */
	public final void handleSelect() {
		int dir;
		if ((dir = deltaX(getDirectionMask())) != 0) {
			switch (getCurrentValue()) {
				case 0:
					difficulty3 = wrapIndex(difficulty3, 3, dir);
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
				difficulty3 = wrapIndex(difficulty3, 3, 1);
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
		buffer[offset++] = (byte) difficulty3;
		buffer[offset++] = autoSave2 ? (byte) 0 : (byte) 1;
		return offset;
	}

	public static final int readState(byte[] buffer, int offset) {
		setSfxVolume((int) buffer[offset++]);
		difficulty3 = buffer[offset++];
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
		replaceTag(textBuffer, 0, var);
		return textBuffer.toString();
	}

	/**
	 * Language indices 3, 4 and 5 all map to string 188, while 0 to 2 map to 183 to 185.
	 */
	public static String getLocaleName() {
		int i;
		if ((i = languageIndex) == 3) i++;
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
