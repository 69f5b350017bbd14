/*
 * Holds the map as a byte cell layer with a mark bit per entry, beside a tile layer read through
 * getTerrainAt, and answers movement and drawing questions from both. Predicates such as canWalk,
 * isSolid, isRoad and isLandBlocked combine hard-coded tile numbers with getTableValue lookups in
 * tables 8 and 9, and isBlocked chains them with a random roll. Edits go through placeTile and
 * updateCell, which also rewrite neighbouring tiles 28 to 31 through fixNeighbors. drawCellOverlay
 * turns each cell value into one sprite frame placed 8 or 16 pixels from the cell's origin. A
 * small counter in loadStats drives the skirmish save and load calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{

    /**
     * The five switches share no case labels, so each cell value draws at most one sprite; cells
     * 39 and 41 may also draw the selection frame underneath it. The tile decides between frame 1
     * and frame 0 for the wall-sensitive cells.
     */
    private static void drawCellOverlay(Graphics graphics, int col, int row, int x, int y, byte tile, byte otherTile)
    {
        byte cell;
        // getCell returns 0 off the map, so out-of-range coordinates draw nothing.
        if((cell = getCell(col, row)) == 0)
            return;
        int midX = x + 8;
        int midY = y + 8;
        int farX = x + 16;
        int farY = y + 16;
        switch(cell)
        {
        case 16:
        case 17:
        case 18:
            drawFrameAt(graphics, 85, farX, farY, cell - 16);
            break;

        case 19:
        case 20:
            drawFrameAt(graphics, 30, farX, farY, cell - 19);
            break;

        case 21:
            drawFrame(graphics, 83, farX, farY);
            break;

        case 23:
            if(isWall(tile))
                drawFrameAt(graphics, 25, midX, midY, 1);
            else
                drawFrameAt(graphics, 25, midX, midY, 0);
            break;

        case 24:
            drawFrame(graphics, 84, farX, farY);
            break;

        case 25:
        case 26:
        case 27:
        case 28:
            drawFrameAt(graphics, 81, midX, midY, cell - 25);
            break;

        case 29:
            if(isWall(tile))
                drawFrameAt(graphics, 78, midX - 1, midY, 1);
            else
                drawFrameAt(graphics, 78, midX, midY - 1, 0);
            break;

        case 30:
        case 31:
            if(isWall(otherTile))
                drawFrameAt(graphics, 86, farX, farY, cell - 30 + 2);
            else
                drawFrameAt(graphics, 86, farX, farY, cell - 30);
            break;

        case 35:
        case 36:
        case 37:
        case 38:
            drawFrameAt(graphics, 80, midX, midY, cell - 35);
            break;

        case 40:
            drawFrame(graphics, 35, midX, midY);
            break;
        }
        switch(cell)
        {
        case 14:
        case 15:
            drawFrameAt(graphics, 90, farX, farY, 0);
            break;

        case 22:
            drawFrame(graphics, 36, midX, midY);
            break;

        case 34:
            drawFrame(graphics, 32, midX, midY);
            break;

        case 39:
            if(!isSolidAt(col, row))
                drawSelection(graphics, midX, midY);
            drawFrame(graphics, 31, midX, midY);
            break;

        case 41:
            if(!isSolidAt(col, row))
                drawSelection(graphics, midX, midY);
            drawFrame(graphics, 34, midX, midY);
            break;

        case 46:
            if(isWall(tile))
                drawFrameAt(graphics, 82, farX - 2, y + 1, 0);
            else
                drawFrameAt(graphics, 82, x + 1, farY - 2, 1);
            break;

        case 47:
            if(isWall(tile))
                drawFrameAt(graphics, 39, midX, midY, 1);
            else
                drawFrameAt(graphics, 39, midX, midY, 0);
            break;

        case 76:
            drawFrameAt(graphics, 100, farX, farY, 0);
            break;

        case 77:
            drawFrameAt(graphics, 100, farX, farY, 1);
            break;
        }
        switch(cell)
        {
        case 42:
            drawFrame(graphics, 37, midX, midY);
            break;

        case 49:
            if(isWall(tile))
                drawFrameAt(graphics, 41, midX, midY, 1);
            else
                drawFrameAt(graphics, 41, midX, midY, 0);
            break;

        case 50:
            drawFrame(graphics, 42, midX, midY);
            break;

        case 69:
            drawFrame(graphics, 33, midX, midY);
            break;
        }
        switch(cell)
        {
        case 43:
            if(isWall(tile))
                drawFrameAt(graphics, 103, midX, midY, 1);
            else
                drawFrameAt(graphics, 103, midX, farY, 0);
            break;

        case 44:
            if(isWall(tile))
                drawFrameAt(graphics, 103, farX, midY, 1);
            else
                drawFrameAt(graphics, 103, midX, midY, 0);
            break;

        case 45:
            if(isWall(tile))
                drawFrameAt(graphics, 38, midX, midY, 1);
            else
                drawFrameAt(graphics, 38, midX, midY, 0);
            break;

        case 48:
            if(isWall(tile))
                drawFrameAt(graphics, 40, farX, midY, 1);
            else
                drawFrameAt(graphics, 40, midX, midY, 0);
            break;

        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
            // Cells 62 to 67 map straight onto frames 0 to 5.
            drawFrameAt(graphics, 73, farX, farY, cell - 62);
            break;
        }
        switch(cell)
        {
        case 32:
        case 33:
            if(isWall(otherTile))
                drawFrameAt(graphics, 87, farX, farY, cell - 32 + 2);
            else
                drawFrameAt(graphics, 87, farX, farY, cell - 32);
            return;

        case 68:
            drawFrame(graphics, 92, farX, farY);
            return;

        case 70:
            drawFrame(graphics, 105, midX, midY);
            return;

        case 74:
        case 75:
            // Cell 74 draws sprite 98 and cell 75 draws sprite 99.
            drawFrame(graphics, 98 + (cell - 74), farX, farY);
            return;
        }
    }

    /**
     * Returns 1 whenever getTableValue(8, tile, 0) is 1, whatever the cell holds; otherwise a
     * positive cell yields getTableValue(9, cell, 0), and an empty or negative cell yields 0.
     */
    public static final int getTileKind(byte tile, byte cell)
    {
        if(1 == getTableValue(8, tile, 0))
            return 1;
        if(cell > 0)
            return getTableValue(9, cell, 0);
        return 0;
    }

    /**
     * Tile 48 is walkable only while alternate is false; every other tile depends on
     * getTableValue(8, tile, 2) being 1.
     */
    public static final boolean canWalk(byte tile)
    {
        if(tile == 48)
        {
            if(alternate)
                return false;
            return true;
        }
        if(1 == getTableValue(8, tile, 2))
            return true;
        return false;
    }

    /**
     * Tests bit 0 of getTableValue(9, cell, 1). isRoad uses bit 1 of the same value and
     * hasCellFlag4 uses bit 2.
     */
    public static final boolean isSolid(byte cell)
    {
        if(cell == 0)
            return false;
        if((getTableValue(9, cell, 1) & 1) == 1)
            return true;
        return false;
    }

    /**
     * An occupied square always blocks. A walkable tile or solid cell blocks for tile 48 while the
     * tower is locked. For k above 2 it also blocks when randomBelow(100) is under 20 + k, so with
     * k = 10 any roll from 0 to 29 blocks. Everything else is open.
     */
    public static final boolean isBlocked(int i, int j, int k)
    {
        if(isOccupied(i, j, k))
            return true;
        byte tile;
        if(canWalk(tile = getTerrainAt(i, j)) || isSolid(getCell(i, j)))
        {
            if(tile == 48 && !alternate)
                return true;
            if(k <= 2)
                return false;
            if(randomBelow(100) < 20 + k)
                return true;
        }
        return false;
    }

    public static final boolean isOccupied(int i, int j, int k)
    {
        if(isLandBlocked(getTerrainAt(i, j), k) || isRoad(getCell(i, j), k))
            return true;
        else
            return false;
    }

    public static final boolean isLandBlocked(byte tile, int i)
    {
        if(1 == getTableValue(8, tile, 1))
            return true;
        // These six tiles block only for i above 8, on top of the table check.
        if(tile == 35 || tile == 39 || tile == 41 || tile == 43 || tile == 33 || tile == 37)
            if(i > 8)
                return true;
        return false;
    }

    public static final boolean isRoad(byte cell, int i)
    {
        if(cell <= 0)
            return false;
        // Cell 40 never counts for i of 0 or 1, even if its table bit is set.
        if(i <= 1 && cell == 40)
            return false;
        if((getTableValue(9, cell, 1) & 2) == 2)
            return true;
        return false;
    }

    public static final boolean hasCellFlag4(byte cell)
    {
        if(cell <= 0)
            return false;
        if((getTableValue(9, cell, 1) & 4) == 4)
            return true;
        return false;
    }

    /**
     * Takes a tile value; every tile not listed falls through to the last return. Tile 49's result
     * also depends on canAttack.
     */
    public static final int colorForCell(byte tile)
    {
        switch(tile)
        {
        case 44:
        case 45:
        case 46:
        case 47:
        case 60:
        case 61:
        case 68:
            return 0;

        case 48:
        case 69:
        case 70:
            return 4478293;

        case 49:
            if(canAttack >= 6)
                return 0;
            return 7820612;

        case 71:
            return 10027008;

        case 1:
        case 3:
        case 19:
        case 30:
        case 40:
            return 10066346;

        case 28:
        case 38:
            return 4478327;

        case 32:
        case 58:
        case 59:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
            return 7820612;
        }
        return 14540270;
    }

    /**
     * Returns false for tile 48, and for tiles 44 to 47, 60 and 61 when they are marked with
     * getMarker giving value 12, or when any of the four neighbouring tiles is 68. Once those checks
     * pass it returns true, whether or not a tile changed.
     */
    public static final boolean updateCell(int i, int j)
    {
        byte tile;
        if((tile = getTerrainAt(i, j)) == 48)
            return false;
        if(tile >= 44 && tile <= 47 || tile == 60 || tile == 61)
        {
            if(isMarked(i, j) && getMarker(packTileCenter(i, j)) == 12)
                return false;
            byte left = getTerrainAt(i - 1, j);
            byte above = getTerrainAt(i, j - 1);
            byte right = getTerrainAt(i + 1, j);
            byte below = getTerrainAt(i, j + 1);
            if(left == 68 || above == 68 || below == 68 || right == 68)
                return false;
        }
        boolean changed = false;
        byte fill = 2;
        // Tiles 50 to 55 become tile 2, and walls become tile 49 with fill 1; either change then
        // passes the fill to fixNeighbors.
        if(tile >= 50 && tile <= 55)
        {
            setTile(i, j, (byte)2);
            changed = true;
        } else
        if(isWall(tile))
        {
            setTile(i, j, (byte)49);
            changed = true;
            fill = 1;
            // getCell yields 0 off the map and isCorner(0) is false, so these placeTile calls are
            // reached only for in-range coordinates, which placeTile itself does not check.
            if(isCorner(getCell(i, j + 1)))
                placeTile(i, j + 1, (byte)0, false);
            if(isCorner(getCell(i + 1, j)))
                placeTile(i + 1, j, (byte)0, false);
            if(getCell(i + 1, j + 1) == 70)
                placeTile(i + 1, j + 1, (byte)0, false);
        }
        if(changed)
            fixNeighbors(i, j, fill);
        // Bridge tiles 56 to 59 turn into 62, and 60 or 61 into 69, after the neighbour pass.
        if(tile >= 56 && tile <= 59)
            setTile(i, j, (byte)62);
        if(tile >= 60 && tile <= 61)
            setTile(i, j, (byte)69);
        return true;
    }

    public static final boolean isCorner(byte cell)
    {
        if(cell == 46 || cell == 70 || cell == 49 || cell == 48 || cell == 43 || cell == 44)
            return true;
        else
            return false;
    }

    /**
     * Works on the tiles to the left, below, and diagonally below-left. All three are read before
     * any write, so changes here never feed back into the later checks. Tile 28 becomes 29 or 30
     * depending on direction, or fill at the diagonal when neither side is a wall. Tiles 29 to 31
     * always become the given fill.
     */
    public static final void fixNeighbors(int i, int j, byte fill)
    {
        byte diagonal = getTerrainAt(i - 1, j + 1);
        byte left = getTerrainAt(i - 1, j);
        byte below = getTerrainAt(i, j + 1);
        if(diagonal == 28)
        {
            if(isWall(left))
                setTile(i - 1, j + 1, (byte)30);
            else
            if(isWall(below))
                setTile(i - 1, j + 1, (byte)29);
            else
                setTile(i - 1, j + 1, fill);
        } else
        if(diagonal >= 29 && diagonal <= 31)
            setTile(i - 1, j + 1, fill);
        if(below == 28)
            setTile(i, j + 1, (byte)29);
        else
        if(below >= 29 && below <= 31)
            setTile(i, j + 1, fill);
        if(left == 28)
            setTile(i - 1, j, (byte)30);
        else
        if(left >= 29 && left <= 31)
            setTile(i - 1, j, fill);
    }

    public static final void drawSelection(Graphics graphics, int i, int j)
    {
        drawFrame(graphics, 23, i, j);
    }

    /**
     * Cells not listed, including 0, give frame 16.
     */
    public static final int frameForCell(byte cell)
    {
        switch(cell)
        {
        case 36:
        case 37:
        case 38:
        case 39:
            return 17;

        case 40:
        case 41:
            return 18;

        case 42:
        case 43:
            return 63;

        case 44:
        case 45:
        case 46:
        case 47:
            return 64;

        case 48:
            return 93;
        }
        return 16;
    }

    /**
     * A bridge tile is always reachable. Cells 30 to 33 are reachable only for a unit whose
     * isOwned() is true.
     */
    public static final boolean canReach(Unit unit, int i, int j)
    {
        if(isBridge(getTerrainAt(i, j)))
            return true;
        if(unit.isOwned())
            switch(getCell(i, j))
            {
            case 30:
            case 31:
            case 32:
            case 33:
                return true;
            }
        return false;
    }

    public static final boolean isBridge(byte tile)
    {
        switch(tile)
        {
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
            return true;
        }
        return false;
    }

    /**
     * Applies only to tiles 1 to 11 other than 3 whose cell is empty or 16 to 18. Three visits to
     * an empty cell step it 0 to 18 to 17 to 16. A cell already at 16 returns before placeTile and
     * markDirty run.
     */
    public static final void markVisited(int i, int j)
    {
        byte tile;
        byte cell;
        if((tile = getTerrainAt(i, j)) >= 1 && tile <= 11 && tile != 3
                && ((cell = getCell(i, j)) == 0 || cell == 18 || cell == 17 || cell == 16))
        {
            // cells 18, 17 and 16 step down towards 16
            byte next;
            if(cell == 18)
                next = 17;
            else
            if(cell == 17)
                next = 16;
            else
            if(cell == 16)
                return;
            else
                next = 18;
            // Not forced; placeTile accepts these old values because they are below 78 and outside
            // 30 to 33, 60, 61 and 68.
            placeTile(i, j, next, false);
            markDirty(i, j);
        }
    }

    public static final void saveSkirmish()
    {
        muted = true;
        // Records canAttack in cycleLength before saveRecord receives the "skirmishfile" name.
        cycleLength = canAttack;
        saveRecord("skirmishfile");
    }

    public static final void loadSkirmish()
    {
        loadRecord("skirmishfile");
    }

    /**
     * Returns whatever writeLevel gives for the same arguments.
     */
    public static final int readShort(byte data[], int i)
    {
        return writeLevel(data, i);
    }

    public static final int readInt2(byte data[], int i)
    {
        // Passes true as readLevel's third argument.
        return readLevel(data, i, true);
    }

    /**
     * When the counter is already 2 it calls loadSkirmish and returns true without incrementing.
     * From 0 the calls return false, false, then true on every later call.
     */
    public static final boolean advanceStep()
    {
        if(loadStats[1] == 2)
        {
            loadSkirmish();
            return true;
        }
        loadStats[1]++;
        return false;
    }

    public static void resetStep()
    {
        loadStats[1] = 0;
        loadStats[0] = 4;
    }

    /**
     * Unlike advanceStep this always increments. From 0 the third call triggers saveSkirmish, and
     * from the fourth call on, handleCommand(63) runs each time getElapsed() exceeds 1500.
     */
    public static void tickStep()
    {
        if(loadStats[1] == 2)
            saveSkirmish();
        loadStats[1]++;
        if(loadStats[1] >= 4 && getElapsed() > 1500)
        {
            synchronized(lock)
            {
                handleCommand(63);
            }
        }
    }

    /**
     * Coordinates outside mapWidth by mapHeight read as 0, the same as an empty cell, and the mark
     * bit is stripped before returning.
     */
    public static final byte getCell(int i, int j)
    {
        if(i >= 0 && i < mapWidth && j >= 0 && j < mapHeight)
            return clearMarkBit(checkpointData[i + j * mapWidth]);
        else
            return 0;
    }

    /**
     * Stores the byte as given, mark bit included, with no bounds check.
     */
    private static final void setCell(int i, int j, byte cell)
    {
        checkpointData[i + j * mapWidth] = cell;
    }

    /**
     * Unless forced, cells 30 to 33 and 68 are left as they are. Otherwise a write happens for old
     * values below 78 (and, when not forced, not 60 or 61) or for 98. Before the write, the tile
     * under certain cells is reset to a fill taken from the right tile, else the tile above, else
     * tile 2. The caller must pass in-range coordinates.
     */
    public static final void placeTile(int i, int j, byte cell, boolean force)
    {
        byte stored;
        byte current;
        if(((current = clearMarkBit(stored = checkpointData[i + j * mapWidth])) >= 30 && current <= 33 || current == 68) && !force)
            return;
        if(current < 78 && (force || current != 60 && current != 61) || current == 98)
        {
            byte fill;
            if(isWall(fill = getTerrainAt(i + 1, j)) || fill >= 28 && fill <= 31)
                fill = getTerrainAt(i, j - 1);
            if(fill >= 28 && fill <= 31 || isWall(fill))
                fill = 2;
            if(current == 40 || current == 77 || current == 76 || current == 14 || current == 15)
            {
                byte tile;
                if((tile = getTerrainAt(i, j)) >= 28 && tile <= 31)
                    setTile(i, j, fill);
                fixNeighbors(i, j, fill);
            }
            byte wallTile;
            if(current == 22 && (wallTile = getTerrainAt(i, j)) >= 28 && wallTile <= 31)
                setTile(i, j, fill);
            // keep the mark bit of the stored cell
            if(current != stored)
                cell |= 0x80;
            setCell(i, j, cell);
        }
    }

    /**
     * Clears the full array, mark bits included, whatever the current map size.
     */
    public static final void clearTiles()
    {
        for(int i = 0; i < 2193; i++)
            checkpointData[i] = 0;

    }

}
