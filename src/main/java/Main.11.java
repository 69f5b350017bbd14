/*
 * Main is the MIDlet that holds the game's shared static state: display and graphics, map size,
 * unit arrays, selection and cursor flags, gold, difficulty and a clock. Unit commands such as
 * move, fortify, upgrade and cancel act on currentUnit, adjust selectedUnit, and most then call
 * applyPendingChanges and updateStatus. The lifecycle counter orders setup, start, pause, resume, stop
 * and release, and each step first runs any earlier step it still needs. Cursor state is saved to
 * and loaded from a byte buffer by paired methods that use one fixed byte order. The drawing
 * helpers paint burst, ring and particle effects with sine-scaled radii through the shared
 * graphics, translating to the centre and back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

	public static final void findExit(byte direction) {
		long pos;
		// Positions are packed longs whose unpacked x and y are fixed point. Dividing by 65536
		// gives whole tile coordinates.
		setMarker(pos = findMarker(15), direction);
		int x = pointX(pos) / 65536;
		int y = pointY(pos) / 65536;
		placeTile(x, y, (byte) 30, true);
		// Refreshes the four cells that share the new tile's top-left corner: the tile itself and
		// its left, upper and upper-left neighbours.
		markDirty(x, y);
		markDirty(x - 1, y);
		markDirty(x, y - 1);
		markDirty(x - 1, y - 1);
		introShown = false;
	}

	public static final void revealArea(int index, int mode, int range) {
		long center;
		byte owner = keysAt(center = packTileCenter(index, mode));
		// The upper bound is exclusive, so the square is one cell larger on the low side. For
		// index 5 and range 3, i runs from 2 to 7.
		for (int i = index - range; i < index + range; i++) {
			if ((i < 0) || (i >= mapWidth))
				continue;
			for (int j = mode - range; j < mode + range; j++) {
				// Skips cells off the map, the centre cell, and cells at distance range or more,
				// which leaves a rough disc.
				if ((j < 0) || (j >= mapHeight) || ((j == mode) && (i == index)) || (Entity.distanceBetween(packTileCenter(i, j), packTileCenter(index, mode)) >= range))
					continue;
				Unit item;
				if ((item = findUnitAt(i, j)) == null || item.isOwned())
					continue;
				// Only the first hit sets a direction, because hasPendingMove blocks later ones.
				// Units of type 14 never get one, but giveKeys still runs for them.
				if (!item.hasPendingMove && item.unitType != 14) {
					item.pendingTile = (byte)directionTo(item.position, center);
					item.hasPendingMove = true;
				}
				// The flag's second argument is true only for wide reveals, where range is 12 or
				// more.
				giveKeys(item, range >= 12, owner);
			}
		}
	}

	/** Returns the direction flag (1, 2, 4 or 8) pointing from {@code to} towards {@code from}, or 0 without a target. */
	public static final int directionTo(
		long from,
		long to
	) {
		int targetX = pointX(to) / 65536;
		int targetY = pointY(to) / 65536;
		int fromX = pointX(from) / 65536;
		int fromY = pointY(from) / 65536;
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
		cursorActive = buf[offset++];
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
		buf[offset2++] = (byte)cursorActive;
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
			b = (byte)((Entity)activeUnit).level;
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
		return buildSlotText(false);
	}

	public static String dataName() {
		return buildSlotText(true);
	}

	public static String recordName() {
		return buildSlotText(true);
	}

	public final boolean canAttack() {
		// Difficulty 1 rules out attacking and difficulty 2 forces it. Any other value defers to
		// attackCondition. flagSet always blocks it.
		if (!flagSet && difficulty != 1 && (isComplete() || difficulty == 2)) {
			return true;
		}
		return false;
	}

	public static boolean canDefend() {
		// This mirrors canAttack with the roles swapped: 2 rules defending out and 1 forces it.
		if (!flagSet && difficulty != 2 && (shouldAdvance() || difficulty == 1)) {
			return true;
		}
		return false;
	}

	public static void clearPaused() {
		flagSet = false;
	}

	public static void resetTurn() {
		setMode(cameraX4);
		loadLevel();
		clearStats();
		initTimers();
	}

	public static void restartLevel() {
		setPendingMode(cycleLength);
		flagSet = false;
		initTimers();
		loadLevelState(true);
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

		replacePlaceholder(textBuffer, 0, getString(286 + wave2));
		replacePlaceholder(textBuffer, 1, String.valueOf(diff));
		return textBuffer.toString();
	}

	public static boolean isMuted() {
		return muted;
	}

	public static boolean alwaysFalse() {
		return false;
	}

	public static final void clearSelection() {
		if (currentUnit != null)
			currentUnit.cancelOrders();
		currentUnit = null;
		selectedUnit = null;
		autoSave = false;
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
		currentUnit.cancelOrders();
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
		currentUnit.moveTo(-1L);
		selectedUnit = null;
		applyPendingChanges();
		updateStatus();
	}

	public static void moveUnit() {
		Unit next = null;
		// There are three outcomes. A harvesting unit is stopped and stays selected. If the last
		// actor's countdown is still running, message 241 is shown. Otherwise an affordable unit
		// gets orderType 3 and a one-cell path to its front tile, and the selection is
		// cleared.
		if (currentUnit.isSearching()) {
			currentUnit.cancelOrders();
			next = currentUnit;
		} else if (actors[actorCount - 1].rank >= 0) {
			showText(getString(241));
			return;
		} else if (currentUnit.canAfford(8)) {
			currentUnit.orderType = 3;
			currentUnit.startMove(packTileCenter(currentUnit.getFrontX(), currentUnit.getFrontY()), 1, 1);
		} else {
			return;
		}
		selectedUnit = next;
		applyPendingChanges();
		updateStatus();
	}

	public static void finishMove() {

		currentUnit.cancelOrders();
		selectedUnit = currentUnit;
		applyPendingChanges();
		updateStatus();
	}

	public static boolean hasPendingMove() {
		return currentUnit.isCharging();
	}

	public static boolean canActCurrent() {
		if (!currentUnit.isDead() && !currentUnit.isCharging() && currentUnit.movesLeft > 0) {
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
			currentUnit.cancelOrders();
		}
		// currentIndex follows only active units. Selecting an inactive one keeps the previous
		// index.
		if (target.isOwned()) {
			currentIndex = ((Entity)target).level;
		}
		currentUnit = target;
		scrollToCell(target.position);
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
		if (currentUnit != null && currentUnit.isSearchingNow()) {
			return true;
		}
		return false;
	}

	public static void cancelMove() {
		Unit next = null;
		// A unit that is preparing is stopped and stays selected. Otherwise it is given
		// orderType 2, held in place, and the selection is cleared.
		if (currentUnit.isSearchingNow()) {
			currentUnit.cancelOrders();
			scrollToCell(currentUnit.position);
			next = currentUnit;
		} else {
			currentUnit.orderType = 2;
			currentUnit.holdPosition();
		}
		selectedUnit = next;
	}

	public static boolean canTargetNext() {
		if (!autoSave && currentUnit != null && !currentUnit.isSearchingNow() && !currentUnit.isWaitingInDock()
		&& currentUnit.isOwned() && actorCount > 1
		&& nextActorAfter(getCurrentUnit()) != null) {
			return true;
		}

		return false;
	}

	public static boolean hasAdjacentTarget() {
		Unit target;
		// This is true only outside cursor mode, while the current unit is preparing and an active
		// unit stands on its pending-move tile. attackAdjacent relies on this check.
		if (!autoSave && currentUnit != null && currentUnit.isSearchingNow()) {
			if ((target = findUnitAt(currentUnit.pendingAction.getTileX(), currentUnit.pendingAction.getTileY())) != null && target.isOwned()) {
				return true;
			}
		} else
			return false;
		return false;
	}

	public static void attackAdjacent() {
		Unit unit = findUnitAt(currentUnit.pendingAction.getTileX(), currentUnit.pendingAction.getTileY());
		// selectUnit clears the old unit's action and makes the found unit current, so the next
		// line clears the new unit's action.
		selectUnit(unit, true);
		currentUnit.cancelOrders();
	}

	public static final void selectCellAt(
		int x,
		int y
	) {
		Unit unit = findUnitAt(x, y);
		// An inactive unit can be selected only when its ready flag or cheatFlag is set.
		selectedUnit = unit != null && (unit.isOwned() || ((Entity)unit).ready || cheatFlag) ? unit : null;
	}

	public static void toggleCursor() {
		autoSave = false;
		resetCursor();

		resetLevelAndClear();
		if (endFlag)
			endFlag = false;
	}

	public static void toggleMode() {
		// Leaving cursor mode clears the current unit's action.
		if (autoSave)
			getCurrentUnit().cancelOrders();
		autoSave = !autoSave;
	}

	public static boolean isCursorMode() {
		if (autoSave && !currentUnit.isSearchingNow()) {
			return true;
		}
		return false;
	}

	public static boolean isCursorActive() {
		return autoSave;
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
		if (notPaused() && !autoSave) {
			return true;
		}
		return false;
	}

	public static boolean notPaused() {
		if (!Unit.skipAnimations) {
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
		if ((getCurrentUnit().isDead() || (getCurrentUnit().unitType != 2) && (getCurrentUnit().getMainType() != 2))) {
			return false;
		}
		return true;
	}

	public static void upgradeUnit() {
		if (!currentUnit.canAfford(10))
			return;
		currentUnit.startMove(currentUnit.position, 4, 1);
		applyPendingChanges();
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
			// Tag 0 becomes the number still remaining: scaleValue(canAttack) minus
			// getCollisionIndex().
			replacePlaceholder(buffer = new StringBuffer(getString(20)), 0, String.valueOf(scaleValue(canAttack) - getCollisionIndex()));
			setTextBuffer(buffer);
		}
	}

	public final void relayout() {
		computeLayout();
		clearSelection();
	}

	public static final boolean isMidGame() {
		if (canAttack >= 3 && canAttack <= 5) {
			return true;
		}
		return false;
	}

	public static final void computeLayout() {
		// repeatCount counts the whole tiles that fit, and keypadCol is half the leftover pixels. For
		// boardPx 180 and tilePx 16, this gives 11 tiles and a margin of 2.
		repeatCount = LayoutMetrics.packedRectPHeight / LayoutMetrics.packedRectH2Height;
		keypadCol = (LayoutMetrics.packedRectPHeight - repeatCount * LayoutMetrics.packedRectH2Height) / 2;
		mapWidth2 = LayoutMetrics.packedRectLWidth;
		mapHeight2 = LayoutMetrics.packedRectLHeight;
		// Half the view, rounded up by one when the width is not a multiple of 16. A width of 250
		// gives 126 before conversion, and 240 gives 120.
		offsetX = toFixed2(mapWidth2 / 2 + (mapWidth2 % 16 > 0 ? 1 : 0));
		offsetY = toFixed2(mapHeight2 / 2 + (mapHeight2 % 16 > 0 ? 1 : 0));

		initMap();
	}

	public static boolean hasHealth() {
		if (getCurrentUnit().pathCost != 0) {
			return true;
		}
		return false;
	}

	public static void showHelp() {
		showText(getString(5));
	}

	public static boolean isLive() {
		if (!flagSet && muted) {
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
		removeMarker(unit.getTileX(), unit.getTileY());
	}

	/** Returns the first inactive unit on one of the four tiles next to the current unit. */
	public static final Unit findFreeTile() {
		int x = getCurrentUnit().getTileX();
		int y = getCurrentUnit().getTileY();
		// dir steps through 1, 2, 4 and 8, the same flags that directionTo returns.
		for (int dir = 1, i = 0; i < 4; i++) {
			Unit unit;
			if ((unit = findUnitAt(x + directionDx(dir), y + directionDy(dir))) != null && !unit.isOwned()) {
				return unit;
			}
			dir <<= 1;
		}
		return null;
	}

	public static void handleEvent(int event) {

		// Every code handled here sets autoSave2. Codes that are not listed do nothing.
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
				autoSave2 = true;
				break;
			case 4369:
				autoSave2 = true;
				setViewMode(2);
				handleCommand(73);
				break;
			case 4370:
				autoSave2 = true;
				resetView();
				setViewMode(1);
				handleCommand(73);
				break;
			case 12901:
				autoSave2 = true;
				if (getCurrentUnit() != null) {
					getCurrentUnit().setMoves(99);
				}
				break;
			case 38985:
				autoSave2 = true;
				if (getCurrentUnit() != null) {
					// Health and maxHealth are both set to 500.
					getCurrentUnit().setHealth(500);
					getCurrentUnit().maxHealth = 500;
				}
				break;
			case 8820:
				autoSave2 = true;
				gold += 100;
				markDirty(true);
				break;
			case 38945:
				autoSave2 = true;
				cheatFlag = true;
				break;
		}
	}

	public static void clearCheat() {
		cheatFlag = false;
	}

	public static void resetCursorAndCount() {
		resetBoardSize();
		keyCount = 1;
	}

	public final void setupState() {
		// Each lifecycle step first runs the earlier steps it still needs, so startDrawing called
		// from state 0 performs the whole setup chain.
		if (keyCount < 1)
			resetCursorAndCount();
		clearCheat();
		keyCount = 2;
	}

	public final void startDrawing() {
		if (keyCount < 2)
			setupState();
		clock.start();
		keyCount = 3;
	}

	public static void flushDrawing() {
		clock.reset();
		endTurnIfIdle();
	}

	public static void pauseDrawing() {
		clock.pause();
		keyCount = 4;
	}

	public static void resumeDrawing() {
		clock.resume();
		// Resuming returns the counter to 2, the same as after setup.
		keyCount = 2;
	}

	public final void stopDrawing() {
		// From drawing or paused, the clock is resumed before sounds and level state are cleared.
		if (keyCount >= 3)
			resumeDrawing();
		stopCurrentSfx();
		clearLevel();
		clearSelection();
		keyCount = 1;
	}

	public final void releaseResources() {
		// Stops drawing first if setup has happened, then resets difficulty and all stats.
		if (keyCount >= 2)
			stopDrawing();
		difficulty = 0;
		resetState();
		resetStats();
		keyCount = 0;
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

		final int time = getClockValue();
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
			int glowSize = scaleSine(90 * progress / dialDepth, maxInt(clipWidth, clipHeight));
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
		int t = Entity.currentTick() - effect.birthTick;
		int maxValue = effect.getTimeout();
		Graphics g = Main.graphics;
		int x = effect.cellX;
		int y = effect.cellY;
		int seed = effect.birthTick;
		boolean arr = effect.type == 17;
		// Kind 17 draws 5 one-pixel dots, and other kinds draw 10 two-pixel dots, because 5 <<
		// (dStep - 1) gives 5 or 10.
		int dStep = arr ? 1 : 2;
		g.setColor(effect.type == 17 ? 0xFFFF00 : 0x000000);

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
