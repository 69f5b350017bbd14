/*
 * Holds a MIDlet's game state in static fields and provides static helpers for a five-row
 * objective table and for drawing 16 by 16 map cells. The table lives in hitboxes, and every
 * helper assumes it already holds at least five two-byte rows. handleItem, showScore, claimReward
 * and unlockSlotThree set rows to state 1 or 2 as events arrive. buildSlotText renders the rows
 * into text, and saveState and loadState serialise them in a fixed order with the other flags. The
 * drawing code reads neighbours through getTerrainAt, classifies them with isWall, isBlockingTile and
 * table lookups, and then draws with drawFrameAt or solid fills.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    /**
     * Zeroes both bytes of all five rows and restores the flags. canAttack becomes -1, which
     * matches no case in handleItem, canAdvance or showScore until it is set again.
     */
    public static final void resetState() {
        for (int i = 0; i < 5; ++i) {
            Main.hitboxes[i][0] = 0;
            Main.hitboxes[i][1] = 0;
        }

        Main.canMove = 0;
        Main.canAttack = -1;
        Main.animStep = 0;
        Main.lastIndex = 0;
        Main.paused = false;
        Main.animLooping = false;
    }

    public static final String buildSlotText(final boolean plain) {
        // Loads the template for the current objective, counting from string 211; for example,
        // canAttack 3 reads string 214.
        setText(getString((0 + 211) + Main.canAttack));

        // Row i replaces tag i with a marker chosen by its state byte. When plain is set, state 0
        // uses the same "=" as state 2, so only state 1 stands out. Any other value leaves the tag
        // untouched.
        for (int i = 0; i < 5; ++i) {
            switch (Main.hitboxes[i][1]) {
            case 0: {
                replacePlaceholder(Main.textBuffer, i, plain ? "=" : "½");
                break;
            }
            case 1: {
                replacePlaceholder(Main.textBuffer, i, "¤");
                break;
            }
            case 2: {
                replacePlaceholder(Main.textBuffer, i, "=");
                break;
            }
            default: {
                break;
            }
            }
        }

        // textBuffer is shared, so a later setText overwrites it; the returned String holds this
        // call's text.
        return Main.textBuffer.toString();
    }

    public static String describeSlots() {
        return buildSlotText(false);
    }

    /**
     * Counts rows from canMove up to 4 whose flag is nonzero and whose state is 1. If canMove is 5
     * or more, it returns 0.
     */
    public static final int countCompletedSlots() {
        int n = 0;
        for (int i = Main.canMove; i < 5; ++i) {
            if (0 != Main.hitboxes[i][0] && Main.hitboxes[i][1] == 1) {
                ++n;
            }
        }

        return n;
    }

    // Booleans are stored inverted: 0 means true.
    public static final int saveState(final byte[] array, int n) {
        // Writes 17 bytes from n and returns the next free index: seven scalars, then both bytes
        // of each row. loadState must read them back in exactly this order.
        array[n++] = (byte) Main.canMove;
        // A canAttack of -1 is stored as byte -1 and comes back as -1, because loadState
        // sign-extends it to int.
        array[n++] = (byte) Main.canAttack;
        array[n++] = (byte) Main.lastIndex;
        array[n++] = (Main.animLooping ? ((byte) 0) : ((byte) 1));
        array[n++] = (byte) Main.animStep;
        array[n++] = (Main.autoPlay ? ((byte) 0) : ((byte) 1));
        array[n++] = (Main.paused ? ((byte) 0) : ((byte) 1));
        for (int i = 0; i < 5; ++i) {
            array[n++] = Main.hitboxes[i][0];
            array[n++] = Main.hitboxes[i][1];
        }

        return n;
    }

    public static final int loadState(final byte[] array, int n) {
        // Mirrors saveState field for field and returns n plus 17.
        Main.canMove = array[n++];
        Main.canAttack = array[n++];
        Main.lastIndex = array[n++];
        Main.animLooping = array[n++] == 0;
        Main.animStep = array[n++];
        Main.autoPlay = array[n++] == 0;
        Main.paused = array[n++] == 0;
        for (int i = 0; i < 5; ++i) {
            Main.hitboxes[i][0] = array[n++];
            Main.hitboxes[i][1] = array[n++];
        }

        return n;
    }

    public static final void unlockSlotThree() {
        // Sets row 3 to state 1 without checking it first, then shows string 33 and queues string
        // 238.
        Main.hitboxes[3][1] = 1;
        showText(getString(33));
        setPendingText(getString(13 + 225));
    }

    public static final void handleItem(final Unit unit) {
        // The type is passed to recordEvent before anything else; types 1 to 13, except 11, also
        // spawn Entity id 16 at the unit's position.
        recordEvent(unit.unitType);
        if (unit.unitType >= 1 && unit.unitType <= 13 && 11 != unit.unitType) {
            Entity.create(Main.instance, (byte) 16, 0, unit.position);
        }

        // Each objective has its own completion rule. Objective 0 sets row 0 on type 9. Objective
        // 5 sets rows 0 and 1 on type 11, unless animLooping is already set. Objective 7 sets row
        // 0 when no live type-11 unit remains.
        switch (Main.canAttack) {
        case 0: {
            if (unit.unitType == 9) {
                Main.hitboxes[0][1] = 1;
                break;
            }
            break;
        }
        case 5: {
            if (unit.unitType == 11 && !Main.animLooping) {
                Main.hitboxes[0][1] = 1;
                Main.hitboxes[1][1] = 1;
                if (Main.flagSet) {
                }
            }
            break;
        }
        case 7: {
            if (!Main.flagSet && 11 == unit.unitType) {
                boolean b = true;
                // Only the first itemCount entries are scanned. One type-11 entry whose isDead()
                // is false blocks completion, including the handled unit if it sits in that range.
                for (int i = 0; i < Main.itemCount; ++i) {
                    if (11 == Main.items2[i].unitType && !Main.items2[i].isDead()) {
                        b = false;
                        break;
                    }
                }

                if (b) {
                    showText(getString(33));
                    Main.hitboxes[0][1] = 1;
                }
            }
        }
        default: {
            break;
        }
        }

        // Types 0 and 13 always set animLooping. Type 10 sets it only under objective 0, with
        // flagSet and Unit.skipAnimations both true.
        if (0 == unit.unitType || 13 == unit.unitType || Main.canAttack == 0 && Main.flagSet && Unit.skipAnimations && 10 == unit.unitType) {
            Main.animLooping = true;
            // Rows are left alone only when allLevelsDone() is true and paused is set. Otherwise,
            // every row below canMove not at state 1 becomes 2, and under objective 6 row 1
            // becomes 2 even if it was 1.
            if (!allLevelsDone() || !Main.paused) {
                for (int j = 0; j < Main.canMove; ++j) {
                    if (Main.hitboxes[j][1] != 1) {
                        Main.hitboxes[j][1] = 2;
                    }
                }
                if (Main.canAttack == 6) {
                    Main.hitboxes[1][1] = 2;
                }
            }
        }
    }

    public static final void finishIfDone() {
        // Issues command 69 once handleItem has set animLooping; resetState clears the flag, and
        // loadState may.
        if (Main.animLooping) {
            handleCommand(69);
        }
    }

    public static final void showScore(final int n) {
        // Shows string 27 with n in tag 0 via setTextBuffer. Under objective 3, a score of 100 sets
        // row 2 while 99 does not, and the != 1 test keeps the message from repeating.
        final StringBuffer sb = new StringBuffer(getString(27));
        replacePlaceholder(sb, 0, String.valueOf(n));
        setTextBuffer(sb);
        if (3 == Main.canAttack && n >= 100 && Main.hitboxes[2][1] != 1) {
            Main.hitboxes[2][1] = 1;
            showText(getString(33));
            setPendingText(getString(46 + 186));
        }
    }

    public static final void claimReward() {
        // Only acts while row 1 is not at state 1, and then sets it, so the effect runs once.
        if (Main.hitboxes[1][1] != 1) {
            final long cellByValue = findMarker(14);
            scrollToCell(cellByValue);
            // The packed long from findMarker is split with pointX and pointY, and each
            // half is divided by 65536 to give the two coordinates passed to Entity.explode.
            Entity.explode(pointX(cellByValue) / 65536, pointY(cellByValue) / 65536, 999, 4, false);
            Main.hitboxes[1][1] = 1;
        }
    }

    public static final boolean canAdvance() {
        // True only for objectives 5, 6 and 7 while their key row is not at state 1: row 1 for 5,
        // and row 0 for 6 and 7. Objective 7 also needs flagSet; every other objective returns
        // false.
        switch (Main.canAttack) {
        case 5: {
            if (Main.hitboxes[1][1] == 1) {
                return false;
            }
            return true;
        }
        case 6: {
            if (Main.hitboxes[0][1] == 1) {
                return false;
            }
            return true;
        }
        case 7: {
            if (!Main.flagSet) {
                return false;
            }
            if (Main.hitboxes[0][1] == 1) {
                return false;
            }
            return true;
        }
        default: {
            return false;
        }
        }
    }

    public static void runUpdate() {
        updateState();
    }

    public static final void updateState() {
        // When allLevelsDone() is true and play is not paused, objectives 6 and above first issue
        // command 73, then setEffectVolume(1) runs.
        if (allLevelsDone() && !Main.paused) {
            if (Main.canAttack >= 6) {
                handleCommand(73);
            }
            setEffectVolume(1);
        }
        // Key state is cleared on every call, whether or not the level advanced.
        clearPressedKeys();
        clearHeldKeys();
    }

    public static int getSlotLimit() {
        return 5 + 3;
    }

    public static final String formatLabel(final int n) {
        // Reads string 107 plus n and puts n into tag 0; for example, n 4 reads string 111 and
        // inserts "4".
        setText(getString((0 + 107) + n));
        replacePlaceholder(Main.textBuffer, 0, String.valueOf(0 + n));
        return Main.textBuffer.toString();
    }

    public static String getLabel2(final int n) {
        return formatLabel(n);
    }

    public static final int scaleValue(final int n) {
        // For n 6, this returns a quarter of getTableValue(10, n, 6) with integer division; any
        // other n returns the value plus 10. A value of 20 gives 5 for n 6 and 30 otherwise.
        final int tableValue = getTableValue(10, n, 6);
        if (n == 6) {
            return tableValue / 4;
        }
        return 10 + tableValue;
    }

    public static final boolean isTileRevealed(final Entity actor, final int n, final int n2, final boolean b) {
        final byte cellAt = getTerrainAt(n, n2);
        // Cells in the last column or row, or beyond, return true outright. Inside, a passable
        // cellAt value or a solid getCell value returns true. Otherwise, the actor's isOccupiedAt
        // decides, but only when b is set.
        if (n < Main.mapWidth - 1 && n2 < Main.mapHeight - 1) {
            if (canWalk(cellAt)) {
                return true;
            }
            final byte cell;
            if (isSolid(cell = getCell(n, n2))) {
                return true;
            }
            if (b) {
                return actor.isOccupiedAt(n, n2);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Chooses a frame of sheet 47 from the cell above and direction b. When n5 is 2, the frame is
     * always 13 under a wall and 6 otherwise. Otherwise, direction 2 with n5 1 gives (1<<1)+1+7 =
     * 10 under a wall and (2<<1)+1 = 5 elsewhere.
     */
    public static final void drawConnector(final int n, final int n2, final int n3, final int n4, final int n5, final byte b) {
        final byte cellAt = getTerrainAt(n, n2 - 1);
        final int directionIndex = directionIndex(b);
        if (isWall(cellAt)) {
            drawFrameAt(Main.graphics, 47, n3, n4, (2 == n5) ? 13 : ((directionIndex - 1 << 1) + n5 + 7));
        }
        else {
            drawFrameAt(Main.graphics, 47, n3, n4, (2 == n5) ? 6 : ((directionIndex << 1) + n5));
        }
    }

    public static final boolean isWall(final int n) {
        // A value counts as wall only when getTableValue(8, n, 3) is exactly 1.
        return 1 == getTableValue(8, n, 3);
    }

    public static final boolean isSolidAt(final int n, final int n2) {
        final byte b;
        return isBlockingTile(b = getTerrainAt(n, n2));
    }

    public static final boolean isBlockingTile(final byte b) {
        // The blocking values are 48, 49, 62 to 67 and 69 to 71, plus anything isBridge accepts;
        // 68 is not among them.
        return b == 62 || b == 63 || b == 64 || b == 65 || b == 66 || b == 67 || b == 49 || b == 69 || b == 70 || b == 71 || b == 48 || isBridge(b);
    }

    /**
     * Draws value b from grid (n, n2) at pixel (n3, n4), reading the neighbours above, right,
     * below and left.
     */
    public static final void drawTile(final Graphics graphics, final byte b, final int n, final int n2, final int n3, final int n4) {
        final byte cellAt = getTerrainAt(n, n2 - 1);
        final byte cellAt2 = getTerrainAt(n + 1, n2);
        final byte cellAt3 = getTerrainAt(n, n2 + 1);
        final byte cellAt4 = getTerrainAt(n - 1, n2);
        // The +8 and +16 offsets are the anchor points for the frames drawn within the cell.
        final int n5 = n3 + 8;
        final int n6 = n4 + 8;
        final int n7 = n3 + 16;
        final int n8 = n4 + 16;
        // Value 68, or any column from 12 on while autoPlay is set, takes the final branch
        // instead: a black cell with one random white pixel.
        if (b != 68 && (!Main.autoPlay || n < 12)) {
            // Values 32 to 55, including 48 and 49, are drawn by drawTileLayers with the four
            // neighbours.
            if (b >= 32 && b <= 55) {
                drawTileLayers(graphics, n, n2, b, n3, n4, cellAt, cellAt4, cellAt2, cellAt3);
            }
            else if (b == 74) {
                drawFrame(graphics, 77, n5, n6);
                drawFrame(graphics, 77, n7, n6);
                drawFrame(graphics, 77, n5, n8);
                drawFrame(graphics, 77, n7, n8);
            }
            else if (b >= 1 && b <= 28) {
                // Values 1 to 28 map directly to frames 0 to 27 of sheet 11.
                drawFrameAt(graphics, 11, n3, n4, b - 1);
            }
            else if (b >= 29 && b <= 31) {
                // Values 29 to 31 first draw an underlay, then their own frame b-1 over it. The
                // underlay is the frame of the nonzero cell above (for 29 only), else of a nonzero
                // cell below, else frame 1.
                drawFrameAt(graphics, 11, n3, n4, (b == 29 && 0 != cellAt) ? (cellAt - 1) : ((0 != cellAt3) ? (cellAt3 - 1) : 1));
                drawFrameAt(graphics, 11, n3, n4, b - 1);
            }
            else if (b == 56 || b == 58 || b == 60) {
                // Sheet 27 + ((b-56)>>1) gives 27, 28 and 29 for 56, 58 and 60. Frame 1 is used at
                // a shifted anchor when a wall is on the left or right.
                graphics.setColor(7820612);
                graphics.fillRect(n3, n4, 16, 16);
                if (!isWall(cellAt4) && !isWall(cellAt2)) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7 - 1 + 0, n8 + 3, 0);
                }
                else {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7 - 1, n8 + 2, 1);
                }
            }
            else if (b == 57 || b == 59) {
                graphics.setColor(7820612);
                graphics.fillRect(n3, n4, 16, 16);
                // The left neighbour is tested first, then the one below, then side walls, and the
                // first match fixes the frame and anchor.
                if (cellAt4 == 57 || cellAt4 == 56) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n8 + 3, 0);
                }
                else if (cellAt3 == 57 || cellAt3 == 56) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n6 - 2, 1);
                }
                else if (isWall(cellAt4) || isWall(cellAt2)) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n3 + 2, n8 + 3, 0);
                }
                else {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n8 + 3, 1);
                }
            }
            else if (b >= 62 && b <= 66) {
                // Values 62 to 66 use frames 0 to 4 of sheet 20. Wall neighbours above, left and
                // above-left then get the top half, left half and top-left quarter painted over.
                drawFrameAt(graphics, 20, n3, n4, b - 62);
                graphics.setColor(7820612);
                if (isWall(cellAt)) {
                    graphics.fillRect(n3, n4, 16, 8);
                }
                if (isWall(cellAt4)) {
                    graphics.fillRect(n3, n4, 8, 16);
                }
                if (isWall(getTerrainAt(n - 1, n2 - 1))) {
                    graphics.fillRect(n3, n4, 8, 8);
                }
            }
            else if (b == 61) {
                // Value 61 resolves to sheet 29: frame 3 beside a side wall, frame 2 otherwise.
                graphics.setColor(4478293);
                graphics.fillRect(n3, n4, 16, 16);
                if (isWall(cellAt4) || isWall(cellAt2)) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7 + 1, n8 + 2, 3);
                }
                else {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n8 + 1, 2);
                }
            }
            else if (b == 69 || b == 70 || b == 71) {
                // Values 69 to 71 use frames 0 to 2 of sheet 62. Only 69 and 70 get edge fills,
                // and neighbours equal to 48 never trigger one.
                drawFrameAt(graphics, 62, n3, n4, b - 69);
                graphics.setColor(2241331);
                if (b != 71) {
                    if (isWall(cellAt) && cellAt != 48) {
                        graphics.fillRect(n3, n4, 16, 8);
                    }
                    if (isWall(cellAt4) && cellAt4 != 48) {
                        graphics.fillRect(n3, n4, 8, 16);
                    }
                    final byte cellAt5;
                    if (isWall(cellAt5 = getTerrainAt(n - 1, n2 - 1)) && cellAt5 != 48) {
                        graphics.fillRect(n3, n4, 8, 8);
                    }
                }
            }
            else {
                // Any remaining value is a flat fill in the colour from colorForCell.
                graphics.setColor(colorForCell(b));
                graphics.fillRect(n3, n4, 16, 16);
            }
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(n3, n4, 16, 16);
            graphics.setColor(16777215);
            graphics.fillRect(n3 + randomBelow(16), n4 + randomBelow(16), 1, 1);
            // Hidden columns return here, skipping the overlay; a 68 in a visible column still
            // gets one.
            if (Main.autoPlay && n >= 12) {
                return;
            }
        }
        drawCellOverlay(graphics, n, n2, n3, n4, cellAt, cellAt4);
    }

    /**
     * Here b2, b3, b4 and b5 are the neighbours above, left, right and below, in the order
     * drawTile passes them.
     */
    private static void drawTileLayers(final Graphics graphics, final int n, final int n2, byte b, final int n3, final int n4, final byte b2, final byte b3, final byte b4, final byte b5) {
        final int n5 = n3 + 8;
        final int n6 = n4 + 8;
        final int n7 = n3 + 16;
        final int n8 = n4 + 16;
        // For 50 to 55, a 53 to 55 cell under a wall starts from frame 27 of sheet 11. Otherwise,
        // it starts from frame 1, adding frame 28 when the cell above is outside 53 to 55.
        if (b >= 50) {
            if ((b == 55 || b == 54 || b == 53) && isWall(b2)) {
                drawFrameAt(graphics, 11, n3, n4, 27);
            }
            else {
                drawFrameAt(graphics, 11, n3, n4, 1);
                if ((b2 > 55 || b2 < 53) && b <= 55 && b >= 53) {
                    drawFrameAt(graphics, 11, n3, n4, 28);
                }
            }
            if (b == 55 || b == 54) {
                drawFrameAt(graphics, 21, n7, n6, b - 50);
            }
            else if (b == 53) {
                drawFrameAt(graphics, 21, n7, n6, 4);
            }
            // b is rewritten so that 55 reuses 54's lower pieces and 50 reuses 51's corner; the
            // original value is not read afterwards.
            if (b == 55) {
                b = 54;
            }
            if (b == 50 || b == 51) {
                drawFrameAt(graphics, 21, n5, n8, b - 50);
            }
            else if (b == 52) {
                drawFrameAt(graphics, 21, n5, n8, 1);
            }
            if (b == 50) {
                b = 51;
            }
            // The corner frame is b-50 after the rewrite, so 50 draws frame 1 and 55 draws frame
            // 4.
            drawFrameAt(graphics, 21, n7, n8, b - 50);
            if (b == 53 && isWall(b3)) {
                drawFrameAt(graphics, 21, n5, n8, 1);
                drawFrameAt(graphics, 21, n7 - 0, n8 - 0, 2);
            }
        }
        else {
            // For 32 to 49, b6 requests a background: frame 27, or black from objective 6 on.
            boolean b6 = false;
            final boolean wall = isWall(b3);
            final boolean wall2 = isWall(b4);
            final boolean wall3 = isWall(b2);
            final boolean wall4 = isWall(b5);
            if (wall && wall3) {
                if (canAttack < 6) {
                    drawFrameAt(graphics, 11, n3, n4, 27);
                }
            }
            else if (!wall) {
                if (isBlockingTile(b3)) {
                    graphics.setColor(colorForCell(b3));
                    graphics.fillRect(n3, n4, 16, 16);
                }
                else {
                    b6 = true;
                }
            }
            else if (!wall3) {
                if (isBlockingTile(b2)) {
                    graphics.setColor(colorForCell(b2));
                    graphics.fillRect(n3, n4, 16, 16);
                }
                else {
                    b6 = true;
                }
            }
            if (b6) {

                if (canAttack >= 6) {
                    graphics.setColor(0);
                    graphics.fillRect(n3, n4, 16, 16);
                }
                else {
                    drawFrameAt(graphics, 11, n3, n4, 27);
                }
            }
            if (b == 49) {
                // 49 takes the left neighbour's colour when the cell above is a wall or also 49,
                // and the above neighbour's otherwise.
                if (wall3 || b2 == 49) {
                    graphics.setColor(colorForCell(b3));
                }
                else {
                    graphics.setColor(colorForCell(b2));
                }
                graphics.fillRect(n3, n4, 16, 16);
                if (wall3) {
                    drawFrameAt(graphics, 19, n7 - 0, n6 - 0, 0);
                }
                if (wall) {
                    drawFrameAt(graphics, 19, n5 - 0, n8 - 0, 0);
                }
                if (wall3 || wall4 || wall || wall2) {
                    drawFrameAt(graphics, 19, n7 - 0, n8, 0);
                }
            }
            else if (b == 48) {
                // 48 uses frame 2 instead of 0 when alternate is set. Below objective 6, it
                // borrows the colour of value 62.
                final int n9 = Main.alternate ? 2 : 0;
                if (canAttack < 6) {
                    graphics.setColor(colorForCell((byte) 62));
                }
                else {
                    graphics.setColor(colorForCell(b));
                }
                graphics.fillRect(n3, n4, 16, 16);
                if (wall3) {
                    drawFrameAt(graphics, frameForCell(b), n7, n6, n9);
                }
                if (wall) {
                    drawFrameAt(graphics, frameForCell(b), n5, n8, n9);
                }
                if (wall3 || wall4 || wall || wall2) {
                    drawFrameAt(graphics, frameForCell(b), n7, n8, n9);
                }
            }
            else {
                // With a wall above, a 50 to 55 neighbour supplies frame 4 of sheet 21. A
                // non-bridge neighbour for which getTableValue(8, b2, 1) is 1 supplies its own
                // sheet and frame, with 0 falling back to b. Otherwise, b's sheet is used at frame
                // b-32.
                if (wall3) {
                    if (b2 >= 50 && b2 <= 55) {
                        drawFrameAt(graphics, 21, n7, n6, 4);
                    }
                    else {
                        if (!isBridge(b2) && 1 == getTableValue(8, b2, 1)) {
                            final byte b8 = (byte)((b2 != 0) ? b2 : b);
                            drawFrameAt(graphics, frameForCell(b8), n7, n6, b8 - 32);
                        }
                        else {
                            drawFrameAt(graphics, frameForCell(b), n7, n6, b - 32);
                        }
                    }
                }
                // The same choice applies for a wall on the left, anchored at (x+8, y+16), except
                // that a 50 to 55 neighbour gives frame 1.
                if (wall) {
                    if (b3 >= 50 && b3 <= 55) {
                        drawFrameAt(graphics, 21, n5, n8, 1);
                    }
                    else {
                        if (!isBridge(b3) && 1 == getTableValue(8, b3, 1)) {
                            final byte b10 = (byte)((b3 != 0) ? b3 : b);
                            drawFrameAt(graphics, frameForCell(b10), n5, n8, b10 - 32);
                        }
                        else {
                            drawFrameAt(graphics, frameForCell(b), n5, n8, b - 32);
                        }
                    }
                }
                if (wall3 || wall4 || wall || wall2) {
                    drawFrameAt(graphics, frameForCell(b), n7, n8, b - 32);
                }
                // Values 44 to 46 add sheet 104 pieces anchored at (x-8, y-8). Each piece depends
                // on which of the left, above and above-left neighbours are walls that are also 44
                // to 46.
                if (b == 44 || b == 45 || b == 46) {
                    final byte cellAt = getTerrainAt(n - 1, n2 - 1);
                    if (wall && isWall(cellAt) && (b3 == 44 || b3 == 45 || b3 == 46)) {
                        drawFrameAt(graphics, 104, n5 - 16, n6 - 16, 2);
                    }
                    if (wall3 && wall && (b2 == 44 || b2 == 45 || b2 == 46)) {
                        drawFrameAt(graphics, 104, n5 - 16, n6 - 16, 1);
                    }
                    if (wall3 && isWall(cellAt) && (cellAt == 44 || cellAt == 45 || cellAt == 46)) {
                        drawFrameAt(graphics, 104, n5 - 16, n6 - 16, 0);
                    }
                }
            }
        }
    }

}
