/*
 * Main is the MIDlet that holds the game's shared static state: display and graphics, map size,
 * unit arrays, selection and cursor flags, gold, difficulty and a clock. Unit commands such as
 * move, fortify, upgrade and cancel act on currentUnit, adjust selectedUnit, and most then call
 * updateCommands and updateStatus. The lifecycle counter orders setup, start, pause, resume, stop
 * and release, and each step first runs any earlier step it still needs. Cursor state is saved to
 * and loaded from a byte buffer by paired methods that use one fixed byte order. The drawing
 * helpers paint burst, ring and particle effects with sine-scaled radii through the shared
 * graphics, translating to the centre and back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
	public static Display display;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	private static final int[] tileCounts = new int[19];
	private static boolean active2 = true;
	private static boolean active3 = true;
	private static Object obj;
	private static boolean gameRunning;
	private static boolean dirty;
	private static final String[] strings = new String[333];
	private static boolean pending;
	private static boolean ready;
	private static int counter;
	private static byte[][] byteTables;
	private static int tickCount;
	private static int stepCount;
	private static int frameCount;
	private static long startTime;
	private static long lastTime;
	private static long elapsedTime;
	private static int loopCount;
	private static int[] intBuffer;
	private static int phase;
	private static String message;
	public static int currentMode;
	private int[] point = new int[2];
	private static boolean enabled;
	private static Menu currentMenu;
	private static boolean active;
	public static int level;
	public static StringBuffer sb = new StringBuffer(100);
	public static String prevText;
	private static StringBuffer sb2;
	private static int savedValue;
	public static int mapWidth;
	public static int mapHeight;
	private static int offsetValue;
	public static int viewWidth;
	public static int viewHeight;
	public static int hitPoints;
	public static int currentScreen;
	public static int savedCount;
	public static int lastIndex;
	public static boolean muted;
	/**
	 * Holds up to five entries, of which actorCount are filled. moveUnit reads actors[actorCount -
	 * 1], so it needs at least one.
	 */
	public static Unit[] actors = new Unit[5];
	public static int actorCount;
	public static int activePlayer;
	/**
	 * readCursorState maps a saved byte back through this array, so a saved marker only restores
	 * the same unit if it equals that unit's index here (0 to 29).
	 */
	public static Unit[] items2 = new Unit[30];
	public static int itemCount;
	public static Unit player;
	private static int bulletIndex;
	public static Unit[] enemyUnits;
	private static int marker;
	private static int flags;
	public static int difficulty;
	public static boolean autoPlay2;
	public static int gold;
	private static Unit hoverUnit;
	private static Unit activeUnit;
	public static boolean introShown;
	public static boolean bottomEdgeHit;
	public static int cameraY;
	public static int cycleLength;
	public static int cursorState;
	public static Unit currentUnit;
	public static Unit selectedUnit;
	public static boolean cursorActive;
	private static boolean endFlag;
	public static int currentIndex;
	public static boolean cheatUsed;
	public static boolean cheatFlag;
	/**
	 * Built once when the class loads. The lifecycle methods then start, pause, resume and reset
	 * it.
	 */
	public static Clock clock = new Clock(getClock());
	/**
	 * Values as set below: 0 released, 1 board sized, 2 set up or resumed, 3 drawing, 4 paused.
	 */
	public static int lifecycle;
	public static int offsetX;
	public static int offsetY;
	private static boolean hasFocus;
	public static int tileRows;
	public static int keypadCol;

	public static final void findExit(byte direction) {
		long pos;
		// Positions are packed longs whose unpacked x and y are fixed point. Dividing by 65536
		// gives whole tile coordinates.
		clearAt(pos = unpackPosition(15), direction);
		int x = unpackX(pos) / 65536;
		int y = unpackY(pos) / 65536;
		setTile(x, y, (byte) 30, true);
		// Refreshes the four cells that share the new tile's top-left corner: the tile itself and
		// its left, upper and upper-left neighbours.
		updateFillWithStart(x, y);
		updateFillWithStart(x - 1, y);
		updateFillWithStart(x, y - 1);
		updateFillWithStart(x - 1, y - 1);
		introShown = false;
	}

	public static final void revealArea(int index, int mode, int range) {
		long center;
		byte owner = highPart(center = cellPosition(index, mode));
		// The upper bound is exclusive, so the square is one cell larger on the low side. For
		// index 5 and range 3, i runs from 2 to 7.
		for (int i = index - range; i < index + range; i++) {
			if ((i < 0) || (i >= mapWidth))
				continue;
			for (int j = mode - range; j < mode + range; j++) {
				// Skips cells off the map, the centre cell, and cells at distance range or more,
				// which leaves a rough disc.
				if ((j < 0) || (j >= mapHeight) || ((j == mode) && (i == index)) || (Entity.distance(cellPosition(i, j), cellPosition(index, mode)) >= range))
					continue;
				Unit item;
				if ((item = findUnitAt(i, j)) == null || item.isActive())
					continue;
				// Only the first hit sets a direction, because attackPending blocks later ones.
				// Units of type 14 never get one, but applyFlag still runs for them.
				if (!item.attackPending && item.unitType != 14) {
					item.hitDirection = (byte)directionTo(item.position, center);
					item.attackPending = true;
				}
				// The flag's second argument is true only for wide reveals, where range is 12 or
				// more.
				applyFlag(item, range >= 12, owner);
			}
		}
	}

	/** Returns the direction flag (1, 2, 4 or 8) pointing from {@code to} towards {@code from}, or 0 without a target. */
	public static final int directionTo(
		long from,
		long to
	) {
		int targetX = unpackX(to) / 65536;
		int targetY = unpackY(to) / 65536;
		int fromX = unpackX(from) / 65536;
		int fromY = unpackY(from) / 65536;
		int dy = fromY - targetY;
		int dx = fromX - targetX;
		int ret;
		// A packed target of 0 means no target. The coordinates above are computed first, but they
		// are not used in that case.
		if (to == 0) {
			return 0;
		}
		else if (absInt(dx) - absInt(dy) > 0) {
			if (targetX < fromX) {
				ret = 8;
			}
			else
				ret = 2;
		}
		else if (targetY > fromY)
			ret = 4;
		else
			ret = 1;
		return ret;
	}

	public static final int readCursorState(
		byte[] buf,
		int offset
	) {
		// Reads four bytes in the same order writeCursorState writes them and returns the offset
		// moved on by 4. Booleans are stored inverted, so a 0 byte means true.
		cursorState = buf[offset++];
		bottomEdgeHit = buf[offset++] == 0;
		introShown = buf[offset++] == 0;
		byte b;
		// A negative byte means there was no active unit.
		activeUnit = (b = buf[offset++]) >= 0 ? items2[b] : null;

		return offset;
	}

	public static final int writeCursorState(
		byte[] buf,
		int offset2
	) {
		buf[offset2++] = (byte)cursorState;
		buf[offset2++] = bottomEdgeHit ? (byte)0 : (byte)1;
		buf[offset2++] = introShown ? (byte)0 : (byte)1;
		byte[] bs;
		int index;
		byte b;
		// The unit's marker is stored as one byte, and -1 stands for no active unit. Both branches
		// take one byte.
		if (activeUnit != null) {
			bs = buf;
			index = offset2;
			offset2++;
			b = (byte)((Entity)activeUnit).marker;
		} else {
			bs = buf;
			index = offset2;
			offset2++;
			b = -1;
		}

		bs[index] = b;
		return offset2;
	}

	public static final int difficultyFor(
		int score
	) {
		// Treats rows 1 to 8 of table 16 as rising thresholds and returns how many the score has
		// reached, from 0 to 8. A score at or above rows 1 and 2 but below row 3 gives 2.
		for (int i = 1; i < 9; i++) {
			if (score < getTableValue(16, i, 0))
				return i - 1;
			if (i + 1 == 9)
				return i;
		}
		return 0;
	}

	public static final int readCameraY(
		byte[] buf,
		int offset
	) {
		// Reads a 4-byte int, and the returned offset moves past it.
		cameraY = readInt(buf, offset);
		offset += 4;
		return offset;
	}

	public static final int readScaledCell(
		byte[] data,
		int startPos
	) {
		int value;
		// Uses the cameraY value that is current at call time.
		return value = readSegment(data, startPos, cameraY);
	}

	public static String buildName() {
		return saveName(false);
	}

	public static String dataName() {
		return saveName(true);
	}

	public static String recordName() {
		return saveName(true);
	}

	public final boolean canAttack() {
		// Difficulty 1 rules out attacking and difficulty 2 forces it. Any other value defers to
		// attackCondition. autoPlay2 always blocks it.
		if (!autoPlay2 && difficulty != 1 && (attackCondition() || difficulty == 2)) {
			return true;
		}
		return false;
	}

	public static boolean canDefend() {
		// This mirrors canAttack with the roles swapped: 2 rules defending out and 1 forces it.
		if (!autoPlay2 && difficulty != 2 && (defendCondition() || difficulty == 1)) {
			return true;
		}
		return false;
	}

	public static void clearPaused() {
		autoPlay2 = false;
	}

	public static void resetTurn() {
		setMode(currentMode);
		resetCombo();
		clearStats();
		initTimers();
	}

	public static void restartLevel() {
		setPendingMode(cycleLength);
		autoPlay2 = false;
		initTimers();
		resetTextBuffer(true);
		resetCursorAndCount();
	}

	public static boolean alwaysTrue() {
		return true;
	}

	public static void advanceTurn() {
		// Adds hitPoints to the running total in cameraY and saves it under "gamedata".
		cameraY += hitPoints;
		muted = false;
		saveRecord("gamedata");
	}

	public static String turnSummary() {
		// Computes the same sum as advanceTurn without storing it, so it previews the total. For
		// example, cameraY 40 and hitPoints 15 give 55.
		int diff = cameraY + hitPoints;
		int wave = difficultyFor(cameraY);
		int wave2 = difficultyFor(diff);
		// String 259 is used when the total moves into a new difficultyFor bracket, and 258
		// otherwise. Tag 0 gets the bracket's name and tag 1 the total.
		setText(getString(wave != wave2 ? 259 : 258));

		replaceTag(sb, 0, getString(286 + wave2));
		replaceTag(sb, 1, String.valueOf(diff));
		return sb.toString();
	}

	public static boolean isMuted() {
		return muted;
	}

	public static boolean alwaysFalse() {
		return false;
	}

	public static final void clearSelection() {
		if (currentUnit != null)
			currentUnit.clearAction();
		currentUnit = null;
		selectedUnit = null;
		cursorActive = false;
		endFlag = false;
		// -1 means no unit index is selected.
		currentIndex = -1;
	}

	public static final void endTurnIfIdle() {
		if (hasAnyIdleUnit()) {
			return;
		}
		endTurn();
	}

	public static void selectNextUnit() {
		// The current unit's action is cleared even when no next actor exists.
		currentUnit.clearAction();
		Unit next;
		if ((next = nextActorAfter(currentUnit)) != null) {
			selectUnit(next, true);

			markDirty(true);
		}
	}

	public static void fortifyUnit() {
		if (!currentUnit.canAfford(6))
			return;
		// A target of -1L is set once canAfford(6) has passed.
		currentUnit.setTarget(-1L);
		selectedUnit = null;
		updateCommands();
		updateStatus();
	}

	public static void moveUnit() {
		Unit next = null;
		// There are three outcomes. A harvesting unit is stopped and stays selected. If the last
		// actor's countdown is still running, message 241 is shown. Otherwise an affordable unit
		// gets pendingAction 3 and a one-cell path to its front tile, and the selection is
		// cleared.
		if (currentUnit.isHarvesting()) {
			currentUnit.clearAction();
			next = currentUnit;
		} else if (actors[actorCount - 1].countdown >= 0) {
			showStatus(getString(241));
			return;
		} else if (currentUnit.canAfford(8)) {
			currentUnit.pendingAction = 3;
			currentUnit.startPath(cellPosition(currentUnit.getFrontX(), currentUnit.getFrontY()), 1, 1);
		} else {
			return;
		}
		selectedUnit = next;
		updateCommands();
		updateStatus();
	}

	public static void finishMove() {

		currentUnit.clearAction();
		selectedUnit = currentUnit;
		updateCommands();
		updateStatus();
	}

	public static boolean hasPendingMove() {
		return currentUnit.hasPendingMove();
	}

	public static boolean canActCurrent() {
		if (!currentUnit.isDead() && !currentUnit.hasPendingMove() && currentUnit.getActionPoints() > 0) {
			return true;
		}
		return false;
	}

	public static final void selectUnit(
		Unit target,
		boolean deselectOld
	) {
		// The old unit's action is cleared only when deselectOld is true and the target is a
		// different unit.
		if (currentUnit != null && currentUnit != target && deselectOld) {
			currentUnit.clearAction();
		}
		// currentIndex follows only active units. Selecting an inactive one keeps the previous
		// index.
		if (target.isActive()) {
			currentIndex = ((Entity)target).marker;
		}
		currentUnit = target;
		moveCursor(target.position);
		selectedUnit = target;
	}

	public static final Unit getCurrentUnit() {
		return currentUnit;
	}

	public final boolean hasMove() {
		if (canAttack()) {
			return false;
		}
		return true;
	}

	public static boolean hasSelection() {
		if (currentUnit != null && currentUnit.isPreparing()) {
			return true;
		}
		return false;
	}

	public static void cancelMove() {
		Unit next = null;
		// A unit that is preparing is stopped and stays selected. Otherwise it is given
		// pendingAction 2, held in place, and the selection is cleared.
		if (currentUnit.isPreparing()) {
			currentUnit.clearAction();
			moveCursor(currentUnit.position);
			next = currentUnit;
		} else {
			currentUnit.pendingAction = 2;
			currentUnit.stayPut();
		}
		selectedUnit = next;
	}

	public static boolean canTargetNext() {
		if (!cursorActive && currentUnit != null && !currentUnit.isPreparing() && !currentUnit.isWaiting()
		&& currentUnit.isActive() && actorCount > 1
		&& nextActorAfter(getCurrentUnit()) != null) {
			return true;
		}

		return false;
	}

	public static boolean hasAdjacentTarget() {
		Unit target;
		// This is true only outside cursor mode, while the current unit is preparing and an active
		// unit stands on its pending-move tile. attackAdjacent relies on this check.
		if (!cursorActive && currentUnit != null && currentUnit.isPreparing()) {
			if ((target = findUnitAt(currentUnit.pendingMove.getTileX(), currentUnit.pendingMove.getTileY())) != null && target.isActive()) {
				return true;
			}
		} else
			return false;
		return false;
	}

	public static void attackAdjacent() {
		Unit unit = findUnitAt(currentUnit.pendingMove.getTileX(), currentUnit.pendingMove.getTileY());
		// selectUnit clears the old unit's action and makes the found unit current, so the next
		// line clears the new unit's action.
		selectUnit(unit, true);
		currentUnit.clearAction();
	}

	public static final void selectCellAt(
		int x,
		int y
	) {
		Unit unit = findUnitAt(x, y);
		// An inactive unit can be selected only when its canAttackUnitFlag or cheatFlag is set.
		selectedUnit = unit != null && (unit.isActive() || ((Entity)unit).canAttackUnitFlag || cheatFlag) ? unit : null;
	}

	public static void toggleCursor() {
		cursorActive = false;
		resetCursor();

		resetLevelAndClear();
		if (endFlag)
			endFlag = false;
	}

	public static void toggleMode() {
		// Leaving cursor mode clears the current unit's action.
		if (cursorActive)
			getCurrentUnit().clearAction();
		cursorActive = !cursorActive;
	}

	public static boolean isCursorMode() {
		if (cursorActive && !currentUnit.isPreparing()) {
			return true;
		}
		return false;
	}

	public static boolean isCursorActive() {
		return cursorActive;
	}

	public static boolean isUnitTypeZero() {
		if (getCurrentUnit().unitType == 0) {
			return true;
		}
		return false;
	}

	public static void selectFirstPlayer() {
		// deselectOld is false, so the previous unit keeps its action.
		selectUnit(actors[0], false);
		endFlag = true;
	}

	public final boolean canToggle() {
		if (notPaused() && !cursorActive) {
			return true;
		}
		return false;
	}

	public static boolean notPaused() {
		if (!Unit.retreatLocked) {
			return true;
		}
		return false;
	}

	public static boolean notBusy() {
		if (!isUsingActors()) {
			return true;
		}
		return false;
	}

	public static boolean canFortify() {
		// Returns true for a living unit that has unitType 2 or role 2.
		if ((getCurrentUnit().isDead() || (getCurrentUnit().unitType != 2) && (getCurrentUnit().getRole() != 2))) {
			return false;
		}
		return true;
	}

	public static void upgradeUnit() {
		if (!currentUnit.canAfford(10))
			return;
		currentUnit.startPath(currentUnit.position, 4, 1);
		updateCommands();
		updateStatus();
	}

	/** Maps the keypad keys 2, 8, 4 and 6 to direction flags. */
	public static final int readDirection() {
		if (isKeyChanged(50)) {
			return 1;
		}
		if (isKeyChanged(56)) {
			return 4;
		}
		if (isKeyChanged(52)) {
			return 8;
		}
		if (isKeyChanged(54)) {
			return 2;
		}
		return 0;
	}

	public static void showScore() {
		if (canAdvance()) {
			StringBuffer buffer;
			// Tag 0 becomes the number still remaining: maxForLevel(currentScreen) minus
			// getLevel().
			replaceTag(buffer = new StringBuffer(getString(20)), 0, String.valueOf(maxForLevel(currentScreen) - getLevel()));
			showBuffer(buffer);
		}
	}

	public final void relayout() {
		computeLayout();
		clearState();
	}

	public static final boolean isMidGame() {
		if (currentScreen >= 3 && currentScreen <= 5) {
			return true;
		}
		return false;
	}

	public static final void computeLayout() {
		// tileRows counts the whole tiles that fit, and keypadCol is half the leftover pixels. For
		// boardPx 180 and tilePx 16, this gives 11 tiles and a margin of 2.
		tileRows = LayoutMetrics.boardPx / LayoutMetrics.tilePx;
		keypadCol = (LayoutMetrics.boardPx - tileRows * LayoutMetrics.tilePx) / 2;
		viewWidth = LayoutMetrics.widthPx;
		viewHeight = LayoutMetrics.heightPx;
		// Half the view, rounded up by one when the width is not a multiple of 16. A width of 250
		// gives 126 before conversion, and 240 gives 120.
		offsetX = toFixed2(viewWidth / 2 + (viewWidth % 16 > 0 ? 1 : 0));
		offsetY = toFixed2(viewHeight / 2 + (viewHeight % 16 > 0 ? 1 : 0));

		initMap();
	}

	public static boolean hasHealth() {
		if (getCurrentUnit().shield != 0) {
			return true;
		}
		return false;
	}

	public static void showHelp() {
		showMessage(getString(5));
	}

	public static boolean isLive() {
		if (!autoPlay2 && muted) {
			return true;
		}
		return false;
	}

	public static final void removeUnit(
		Unit unit
	) {
		Unit neighbour;
		// If an inactive unit stands next to the current unit, only the first of the six
		// enemyUnits slots holding it is cleared. The given unit's cell is cleared in every case.
		if ((neighbour = findFreeTile()) != null) {
			for (int i = 0; i < 6; i++) {
				if (enemyUnits[i] != null && enemyUnits[i] == neighbour) {
					enemyUnits[i] = null;
					break;
				}
			}
		}
		clearCell(unit.getTileX(), unit.getTileY());
	}

	/** Returns the first inactive unit on one of the four tiles next to the current unit. */
	public static final Unit findFreeTile() {
		int x = getCurrentUnit().getTileX();
		int y = getCurrentUnit().getTileY();
		// dir steps through 1, 2, 4 and 8, the same flags that directionTo returns.
		for (int dir = 1, i = 0; i < 4; i++) {
			Unit unit;
			if ((unit = findUnitAt(x + deltaX(dir), y + deltaY(dir))) != null && !unit.isActive()) {
				return unit;
			}
			dir <<= 1;
		}
		return null;
	}

	public static void handleEvent(int event) {

		// Every code handled here sets cheatUsed. Codes that are not listed do nothing.
		switch (event) {
			case 13696:
			case 13697:
			case 13698:
			case 13699:
			case 13700:
			case 13701:
			case 13702:
			case 13703:
			case 17281:
			case 21379:
				cheatUsed = true;
				break;
			case 4369:
				cheatUsed = true;
				setViewMode(2);
				handleCommand(73);
				break;
			case 4370:
				cheatUsed = true;
				resetView();
				setViewMode(1);
				handleCommand(73);
				break;
			case 12901:
				cheatUsed = true;
				if (getCurrentUnit() != null) {
					getCurrentUnit().setRank(99);
				}
				break;
			case 38985:
				cheatUsed = true;
				if (getCurrentUnit() != null) {
					// Health and maxHealth are both set to 500.
					getCurrentUnit().setHealth(500);
					getCurrentUnit().maxHealth = 500;
				}
				break;
			case 8820:
				cheatUsed = true;
				gold += 100;
				markDirty(true);
				break;
			case 38945:
				cheatUsed = true;
				cheatFlag = true;
				break;
		}
	}

	public static void clearCheat() {
		cheatFlag = false;
	}

	public static void resetCursorAndCount() {
		setBoardSize();
		lifecycle = 1;
	}

	public final void setupState() {
		// Each lifecycle step first runs the earlier steps it still needs, so startDrawing called
		// from state 0 performs the whole setup chain.
		if (lifecycle < 1)
			resetCursorAndCount();
		clearCheat();
		lifecycle = 2;
	}

	public final void startDrawing() {
		if (lifecycle < 2)
			setupState();
		clock.start();
		lifecycle = 3;
	}

	public static void flushDrawing() {
		clock.reset();
		endTurnIfIdle();
	}

	public static void pauseDrawing() {
		clock.pause();
		lifecycle = 4;
	}

	public static void resumeDrawing() {
		clock.resume();
		// Resuming returns the counter to 2, the same as after setup.
		lifecycle = 2;
	}

	public final void stopDrawing() {
		// From drawing or paused, the clock is resumed before sounds and level state are cleared.
		if (lifecycle >= 3)
			resumeDrawing();
		stopCurrentSfx();
		resetLevel();
		clearState();
		lifecycle = 1;
	}

	public final void releaseResources() {
		// Stops drawing first if setup has happened, then resets difficulty and all stats.
		if (lifecycle >= 2)
			stopDrawing();
		difficulty = 0;
		resetState();
		resetStats();
		lifecycle = 0;
	}

	public static final int getClockValue() {
		return clock.ticks;
	}

	public static void tryStart() {
		try {
			// Any Throwable from playSfx is swallowed, so a sound failure never interrupts the
			// caller.
			playSfx(4);
		} catch (Throwable localThrowable) {}
	}

	public static void refreshScreen() {
		stopCurrentSfx();
	}

	public static void checkLoad() {
		int slot;
		// Volume is set to 1 only when the current slot value is 0.
		if ((slot = getCurrentSlotValue()) == 0) {
			setSfxVolume(1);
		}
	}

	public static void startGame() {
		setSfxVolume(0);
	}

	public static final int getScaledValue(int v1, int v2) {

		// A depth of 1000 gives the blend factor a range of 0 to 1000.
		return blendRgb(v1, v2, 1000);
	}

	/** Blends two RGB colors with a weight that oscillates over time. */
	public static final int blendRgb(int srcColor, int dstColor, int depth) {
		int srcRed, srcGreen, srcBlue, dstRed, dstGreen, dstBlue;

		final int time = getTime();
		// The factor follows the absolute value of a sine of time/10, so with scaleSine's result
		// bounded by depth the mix swings between the two colours. depth must be nonzero because
		// every channel divides by it.
		final int factor = absInt(scaleSine(time / 10, depth));
		srcRed = (srcColor >> 16) & 0xff;
		srcGreen = (srcColor >> 8) & 0xff;
		srcBlue = srcColor & 0xff;
		dstRed = (dstColor >> 16) & 0xff;
		dstGreen = (dstColor >> 8) & 0xff;
		dstBlue = dstColor & 0xff;

		// Each channel is mixed and divided separately, so no value carries into a neighbouring
		// channel. A factor of 250 out of 1000 with red values 200 and 0 gives 50.
		return (((srcRed * factor + dstRed * (depth - factor)) / depth) << 16)
			| ((((srcGreen * factor) + dstGreen * (depth - factor)) / depth) << 8)
			| (((srcBlue * factor) + dstBlue * (depth - factor)) / depth);
	}

	/** Draws the animated burst centred on (cx, cy) at step {@code progress} of {@code fixedDepth}. */
	public static final void drawDial(int cx, int cy, int max, int progress, int fixedDepth) {
		Graphics g;
		(g = graphics).translate(cx, cy);

		// For the first quarter of the animation, three light wedges centred at 110, 160 and 210
		// degrees sweep out to the larger screen dimension.
		int dialDepth = fixedDepth / 4;
		if (progress < dialDepth)
		{
			g.setColor(0xffffcc);
			int glowSize = scaleSine(90 * progress / dialDepth, maxInt(screenWidth, screenHeight));
			int shadowSize = scaleSine(50 + 130 * progress / dialDepth, 16 * max / 16);
			for (int i = 0; i < 3; i++) {
				int glowShapeAngle = 110 + (i * 50);
				g.fillArc(-glowSize, -glowSize, 2 * glowSize, 2 * glowSize, glowShapeAngle - shadowSize / 2, shadowSize);
			}
		}

		int bg_r = scaleSine(60 + 120 * progress / fixedDepth, max);
		g.setColor(0xFFFFFF);
		g.fillArc(-bg_r - 1, -bg_r - 1, 2 * bg_r, 2 * bg_r, 0, 360);
		int dialDiameter = scaleSine(180 * progress / fixedDepth, max);
		// The grey disc fades from level 153 down to black as progress approaches fixedDepth.
		int v = 153 * (fixedDepth - progress) / fixedDepth;
		g.setColor(v << 16 | v << 8 | v);
		g.fillArc(-dialDiameter - 1, -dialDiameter - 1, 2 * dialDiameter, 2 * dialDiameter, 0, 360);

		// Six shapes start 30 steps apart. Each is drawn only while its own t is above a tenth of,
		// and below, 70% of fixedDepth.
		int stepSize = fixedDepth * 70 / 100;
		for (int i = 0; i < 6; i++)
		{
			int shapeSize = (i * i * 110);
			int t = progress - (i * 30);
			int maxValue = stepSize - i * 0;
			if (t > stepSize / 10 && t < maxValue) {
				int shapeRadius = max + max * t / maxValue;
				int shapeSpeed = scaleSine(120 * t / maxValue, max * 3);
				int shapeX = cosScaled(shapeSize, shapeRadius);
				int shapeY = -scaleSine(shapeSize, shapeRadius);
				int shapeSize1 = 8 * (maxValue - t) / maxValue;
				int shapeGrey = 153 * progress / fixedDepth;
				g.setColor(shapeGrey << 16 | shapeGrey << 8 | shapeGrey);
				g.fillArc(shapeX - shapeSize1 / 2 - shapeSpeed, shapeY - shapeSize1 / 2 - shapeSpeed, shapeSize1, shapeSize1, 0, 360);
			}
		}

		// There are max/3 dots, each starting 50 steps after the previous one. In the first half
		// of their time they fly outward as black squares, and after that they become two
		// shrinking grey circles.
		int numDots = max / 3;
		for (int i = 0; i < numDots; i++)
		{
			int dotSize = (i * i * 31) % 360;
			int t = progress - (i * 50);
			if (t > 0) {
				int maxValue = fixedDepth;
				if (t < maxValue / 2) {
					int dotRadius = 5 * max * t / maxValue;
					int dotSpeed = scaleSine(360 * t / maxValue, 2 * max);
					int dotX = cosScaled(dotSize, dotRadius) - dotSpeed;
					int dotY = -scaleSine(dotSize, dotRadius) - dotSpeed;
					g.setColor(0);
					g.fillRect(dotX - 1, dotY - 1, 3, 3);
				} else {
					int dotRadius = 5 * max * (maxValue / 2) / maxValue;
					int dotSpeed = scaleSine(180 * t / maxValue - 90, max);
					int dotX = cosScaled(dotSize, dotRadius);
					int dotY = -scaleSine(dotSize, dotRadius);
					int dotSize1 = 19 * (maxValue - t) / maxValue;
					g.setColor(0xCCCCCC);
					g.fillArc(dotX - dotSize1 / 2, dotY - dotSize1 / 2, dotSize1, dotSize1, 0, 360);
					g.fillArc(dotX - dotSize1 / 2 - dotSpeed, dotY - dotSize1 / 2 - dotSpeed, dotSize1, dotSize1, 0, 360);
				}
			}
		}

		// Translation is undone because drawRing applies its own translation to the same graphics.
		// It is then reapplied for the final dots.
		g.translate(-cx, -cy);

		drawRing(cx, cy, max, progress, fixedDepth, 0);

		g.translate(cx, cy);

		// These small black dots start 10 steps apart and move steadily outward, reaching 12 times
		// max at fixedDepth.
		for (int i = 0; i < numDots; i++)
		{
			int dotSize = (i * i * 61) % 360;
			int t = progress - (i * 10);
			if (t > 0) {
				int dotRadius = 12 * max * t / fixedDepth;
				int dotX = cosScaled(dotSize, dotRadius);
				int dotY = -scaleSine(dotSize, dotRadius);
				g.setColor(0);
				g.fillRect(dotX - 1, dotY - 1, 2, 2);
			}
		}

		g.translate(-cx, -cy);
	}

	/** Draws four growing circles centred on (cx, cy); mode 0 inverts their grey level. */
	public static final void drawRing(int cx, int cy, int max, int progress, int fixedDepth, int mode) {
		Graphics g;
		(g = graphics).translate(cx, cy);

		int dialDepth = fixedDepth / 20;
		if (progress > dialDepth)
		{
			// After the first 1/20 of the time, four circles start mDepth apart. For fixedDepth
			// 800, dialDepth is 40 and mDepth is 95, so the third circle (i = 2) starts at
			// progress 230.
			for (int i = 0, maxValue = fixedDepth - dialDepth, mDepth = maxValue / 8; i < 4; i++) {
				int t = progress - dialDepth - (i * mDepth);
				if (t > 0) {
					// This works out to fixedDepth minus 4 times mDepth for every i (420 in the
					// example), so all four circles share one duration.
					int speed = fixedDepth - (i * mDepth) - (4 - i) * mDepth;
					int variance = -scaleSine(150 * (progress - dialDepth) / speed, max / 2 * 15 / 10);
					int radiusX = -i * (max / 2 * 7 / 10) + variance;
					int radiusY = -i * (max / 2 * 7 / 10) + variance;
					int depthOffset = max / 2 + max / 2 * (4 - i) / 4;
					int dialDepth1 = scaleSine(180 * t / speed, depthOffset);
					int v = 153 * t / speed;
					if (mode == 0)
					{
						// Mode 0 runs the grey from 255 down to 102 rather than from 0 up to 153.
						v = 0xFF - v;
					}
					g.setColor(v << 16 | v << 8 | v);
					g.fillArc(radiusX - dialDepth1, radiusY - dialDepth1, 2 * dialDepth1, 2 * dialDepth1, 0, 360);
				}
			}
		}

		g.translate(-cx, -cy);

	}

	/** Draws the scattered dots of a short-lived effect; kind 17 is drawn in yellow. */
	public static final void drawEffect(Entity effect) {
		int t = Entity.currentTime() - effect.birthTime;
		int maxValue = effect.getTimeout();
		Graphics g = Main.graphics;
		int x = effect.pixelX;
		int y = effect.pixelY;
		int seed = effect.birthTime;
		boolean arr = effect.kind == 17;
		// Kind 17 draws 5 one-pixel dots, and other kinds draw 10 two-pixel dots, because 5 <<
		// (dStep - 1) gives 5 or 10.
		int dStep = arr ? 1 : 2;
		g.setColor(effect.kind == 17 ? 0xFFFF00 : 0x000000);

		for (int i = 0; i < 5 << (dStep - 1); i++) {
			int radius = scaleSine(90 * t / maxValue, 15);
			// Angles are taken from the birth time's low bits, so each effect keeps the same
			// scatter pattern from frame to frame.
			int angle = (seed & 0x01ff) + i * i * (119 + (seed & 0x001f));

			// The offset rises and falls over the effect's lifetime and is clamped so it is never
			// negative.
			int greyFactor = maxInt(scaleSine(180 * t / maxValue, 8), 0);
			int cellX = cosScaled(angle, radius);
			int cellY = scaleSine(angle, radius);

			g.fillRect(x + cellX - greyFactor, y + cellY - greyFactor, dStep, dStep);
		}
	}
}
