/*
 * Holds the game's shared static state and the logic around it. Actors live in a list sorted by
 * key. They are also chained into tile-map cells: a cell byte is either terrain (zero or more) or
 * a negative reference to an actor slot, and each actor's linkIndex points at the next entry down
 * to a terrain byte. The map is drawn into a wrapping 16-pixel-tile back buffer that paintMap
 * rebuilds only after something marks it dirty. Counters gathered during a run feed computeScore
 * and serialize through writeStats and readStats. Per-level objectives are kept in hitboxes, which
 * loadLevelState allocates and must fill before triggerAction, canPlayLevel or shouldAdvance read
 * them.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    /**
     * getTitleText later reads the anchor stored here, and command 72 is dispatched once paused is
     * set.
     */
    public static final void setAnchorAndPause(int x) {
        anchorX = x;
        paused = true;
        handleCommand(72);
    }

    /**
     * Anchors 0 and 1 both map to string 225; any other anchor gives null.
     */
    public static String getTitleText() {
        switch (anchorX) {
            case 0:
            case 1:
                return getString(225);
            default:
                return null;
        }
    }

    public static boolean isAnchorZero() {
        return anchorX == 0;
    }

    public static final void showText(String s) {
        setTextBuffer(new StringBuffer(s));
    }

    /**
     * The clock reading taken here is the start time that renderText measures display time
     * against.
     */
    public static final void setTextBuffer(StringBuffer textBuffer) {
        textBuffer2 = textBuffer;
        anchorY = getClockTime();
    }

    /**
     * Draws nothing while no text is pending.
     */
    public static final void renderText() {
        if (textBuffer2 != null) {
            applyClipRect(LayoutMetrics.packedRectI2);
            fillBackground(8930542);
            popClip();
            applyClipRect(LayoutMetrics.packedRectF2);
            fillBackground(0);
            applyClipRect(LayoutMetrics.packedRectJ);
            int currentMillisSeconds = getClockTime();
            // If the clock reads earlier than the stored start, the text is dropped without being
            // drawn.
            if (anchorY <= currentMillisSeconds) {
                drawAnchoredText(0, textBuffer2.toString(), 3);
                // Example: text stored at 1000 ms stays on screen through 3500 ms and is dropped
                // at the first frame after that.
                if (currentMillisSeconds - anchorY > 2500) {
                    // clear text buffer when shown for more than 2.5 seconds
                    textBuffer2 = null;
                }
            } else {
                textBuffer2 = null;
            }
            popClip();
            popClip();
            applyClipRect(LayoutMetrics.packedRectB2);
            fillBackground(8960989);
            popClip();
        }
    }

    public static final void clearText() {
        textBuffer2 = null;
    }

    public static final boolean hasText() {
        if (textBuffer2 != null) {
            return true;
        }
        return false;
    }

    /**
     * Converts to fixed point with 12 fraction bits, so 3 becomes 12288.
     */
    public static final int toFixed2(int i) {
        return i << 12;
    }

    /**
     * The arithmetic shift rounds toward negative infinity: 4097 gives 1 and -1 gives -1.
     */
    public static final int fromFixed(int i) {
        return i >> 12;
    }

    public static final Entity getFirstActor() {
        return currentTile;
    }

    /**
     * The next actor is looked up after tick runs, so any relinking done during tick decides
     * which actor is visited next.
     */
    public static final void updateActors() {
        for (Entity iterator = getFirstActor(); iterator != null;) {
            Entity prev = iterator;
            iterator.tick();
            iterator = prev.findNextActive();
        }
    }

    public static final void drawActorsInRect(int x1, int y1, int x2, int y2) {
        for (Entity iterator = getFirstActor(); iterator != null;) {
            Entity actor = iterator;
            // Bounds are inclusive on both edges, in pixel coordinates.
            if (actor.cellX >= x1 && actor.cellX <= x2 && actor.cellY >= y1 && actor.cellY <= y2) {
                iterator.draw();
            }
            iterator = iterator.findNextActive();
        }
    }

    public static final void finishActors() {
        // removing an actor advances the head of the list
        while (currentTile != null) {
            currentTile.remove();
        }
    }

    /**
     * The slot and cell are registered first, so tag is set before the actor is linked into the
     * sorted list from its head.
     */
    public static final void insertEntity(Entity actor) {
        registerEntity(actor);
        insertSorted(actor, null, getFirstActor());
        actor.activate();
    }

    public static final void removeEntity(Entity actor) {
        releaseEntity(actor);
        unlinkEntity(actor);
        actor.deactivate();
    }

    /**
     * Both neighbours are only a starting hint. The forward walk skips every entry whose key is
     * less than or equal, so an equal key lands after the existing ones. The backward walk
     * corrects a start that lies too far along. Example: inserting key 3 into 1,3,3,5 places it
     * between the second 3 and the 5.
     */
    public static final void insertSorted(Entity actor, Entity entity1, Entity entity2) {
        int sortKey = actor.priority();
        while (entity2 != null && entity2.priority() <= sortKey) {
            entity1 = entity2;
            entity2 = entity2.findNextActive();
        }
        while (entity1 != null && entity1.priority() > sortKey) {
            entity2 = entity1;
            entity1 = entity1.findPrevActive();
        }
        Entity.link(entity1, actor);
        Entity.link(actor, entity2);
        // No predecessor means the actor became the new head.
        if (entity1 == null) {
            currentTile = actor;
        }
    }

    public static final void unlinkEntity(Entity actor) {
        // The head is moved before relinking so the list never starts at a removed actor.
        if (actor == getFirstActor()) {
            currentTile = actor.findNextActive();
        }
        Entity.link(actor.findPrevActive(), actor.findNextActive());
    }

    /**
     * Turns a negative cell reference back into an index: -1 gives slot 0 and -128 gives slot 127.
     */
    public static final Entity getActorBySlot(byte slot) {
        return actorSlots[-(1 + slot)];
    }

    public static final void registerEntity(Entity actor) {
        // Called before assignSlot so that a full table has one slot freed first.
        recycleActor();
        assignSlot(actor);
        menuIndex++;
        linkToCell(actor);
    }

    public static final void releaseEntity(Entity actor) {
        unlinkFromCell(actor, actor.getTileX(), actor.getTileY());
        freeSlot(actor);
        menuIndex--;
    }

    /**
     * p packs x in its high part and y in its low part, each a 16.16 coordinate that tileIndex
     * turns into a tile. Cells are relinked only when the tile changes.
     */
    public static final void moveEntity(Entity actor, long p) {
        int x = tileIndex(pointX(p));
        int oldx = actor.getTileX();
        int y = tileIndex(pointY(p));
        int oldy = actor.getTileY();
        if (oldx != x || oldy != y) {
            unlinkFromCell(actor, x, y);
            linkToCell(actor);
        }
    }

    // frees a slot once all of them are taken
    private static final void recycleActor() {
        // Nothing is freed until all 128 slots are counted as used.
        if (menuIndex < 128) {
            return;
        }
        Entity actor = null;
        for (actor = getFirstActor(); actor != null;) {
            Entity prev = actor;
            // Removes the first actor in sort order whose isRemovable is true; if no actor
            // qualifies, nothing is freed.
            if (actor.isRemovable()) {
                actor.remove();
                return;
            }
            actor = prev.findNextActive();
        }
        return;
    }

    /**
     * Pushes the actor onto the front of the cell's chain. Its linkIndex keeps whatever the cell
     * held before (terrain or another actor reference), and the cell now holds the actor's
     * negative tag.
     */
    private static final void linkToCell(Entity actor) {
        int x = actor.getTileX();
        int y = actor.getTileY();
        actor.linkIndex = readDataCell(x, y);
        writeDataCell(x, y, actor.tag);
    }

    /**
     * Walks the chain from the cell head, keeping the predecessor, until it reaches the actor, so
     * the actor is expected to be in this cell's chain. A head actor hands its link back to the
     * cell; otherwise the predecessor skips over it.
     */
    private static final void unlinkFromCell(Entity actor, int x, int y) {
        Entity actor2 = getActorAt(x, y);
        Entity actor3 = null;
        for (; actor2 != actor; actor2 = actor2.getLinked()) {
            actor3 = actor2;
        }
        if (actor3 == null) {
            writeDataCell(x, y, actor.linkIndex);
        } else {
            actor3.linkIndex = actor.linkIndex;
        }
        actor.linkIndex = (byte) 0;
    }

    /**
     * Gives the 16.16 coordinate of a tile's centre: tile 2 gives 131072 + 32768 = 163840.
     */
    public static final int tileCenter(int i) {
        return 65536 * i + 32768;
    }

    public static final long packTileCenter(int i, int j) {
        return makePoint(tileCenter(i), tileCenter(j));
    }

    /**
     * Negative values subtract one more tile before the truncating division so the result leans
     * downward: -70000 gives -135536 / 65536 = -2, and -1 gives -1.
     */
    public static final int tileIndex(int i) {
        if (i < 0) {
            return (i - 65536) / 65536;
        }
        return i / 65536;
    }

    public static final boolean isInsideMap(int i, int j) {
        if (i < 0 || i >= mapWidth || j < 0 || j >= mapHeight) {
            return false;
        }
        return true;
    }

    public static final void setTile(int x, int y, byte kind) {
        // Records whether the old terrain counted as blocked before it is overwritten.
        boolean flag2 = (getTileKind(getTerrainAt(x, y), getCell(x, y)) == 1) ? true : false;
        byte cellKind;
        Entity obj1;

        // With no actor present the terrain byte sits in the cell itself. Otherwise it is the
        // terminal linkIndex of the last actor in the chain, so replacing it there keeps the actors
        // linked.
        if ((obj1 = getActorAt(x, y)) == null) {
            mapData[(y * mapWidth + x)] = kind;
        } else {
            // follow the chain of actors in this cell down to the last one
            for (; (cellKind = obj1.linkIndex) < 0; obj1 = getActorBySlot(cellKind)) {
                ;
            }
            obj1.linkIndex = kind;
        }

        markDirty(x, y);
        // If either the old or the new terrain is blocked, the tiles to the left, above and
        // above-left are redrawn too.
        if (flag2 || getTileKind(kind, getCell(x, y)) == 1) {
            markDirty(x - 1, y);
            markDirty(x, y - 1);
            markDirty(x - 1, y - 1);
        }
    }

    /**
     * Returns the first actor in the cell's chain, or null when the cell is outside the map or
     * holds plain terrain.
     */
    public static final Entity getActorAt(int x, int y) {
        if (!isInsideMap(x, y)) {
            return null;
        }
        byte cell;
        if ((cell = mapData[(y * mapWidth + x)]) >= 0) {
            return null;
        }
        return getActorBySlot(cell);
    }

    /**
     * For an occupied cell the head actor reports the kind through resolveKind; coordinates
     * outside the map give 0.
     */
    public static final byte getTerrainAt(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            byte cell;
            if ((cell = mapData[(y * mapWidth + x)]) < 0) {
                return getActorBySlot(cell).resolveKind();
            }
            return cell;
        }
        return 0;
    }

    /**
     * Performs no bounds check, so callers must pass in-map coordinates.
     */
    private static final byte readDataCell(int x, int y) {
        return mapData[mapWidth * y + x];
    }

    private static final void writeDataCell(int x, int y, byte value) {
        mapData[mapWidth * y + x] = value;
    }

    /**
     * Probes forward from the last position and wraps back to 0. Example: a free slot 5 gives the
     * actor tag -6.
     */
    private static final void assignSlot(Entity actor) {
        while (actorSlots[tileFlags] != null) {
            tileFlags++;
            if (tileFlags == 127) {
                tileFlags = 0;
            }
        }
        actorSlots[tileFlags] = actor;
        actor.tag = (byte) (-(1 + tileFlags));
    }

    private static final void freeSlot(Entity actor) {
        actorSlots[-(1 + actor.tag)] = null;
    }

    /**
     * Runs only once; later calls return because the buffer already exists.
     */
    public static final void initMap() {
        if (backBuffer != null) {
            return;
        }
        // Tile counts cover the view plus one partial tile at each scroll position. A width of 176
        // gives 11 + 1 = 12 tiles (192 px), and 180 gives 11 + 2 = 13.
        coins = mapWidth2 / 16 + ((mapWidth2 % 16 > 0) ? 2 : 1);
        scrollTop = mapHeight2 / 16 + ((mapHeight2 % 16 > 0) ? 2 : 1);
        health = coins * 16;
        maxHealth = scrollTop * 16;
        collisionFlags = new boolean[coins * scrollTop];
        backBuffer = Image.createImage(health, maxHealth);
        backGraphics = backBuffer.getGraphics();
        markMapDirty();
    }

    public static final void markMapDirty() {
        setMapDirty();
    }

    /**
     * Does nothing before initMap has created the buffer. Map tiles wrap into the buffer by
     * modulo, so tile (x, y) flags buffer cell (x % coins, y % scrollTop).
     */
    public static final void markDirty(int x, int y) {
        if (backBuffer == null) {
            return;
        }
        if (!isOutOfBounds(x, y)) {
            collisionFlags[y % scrollTop * coins + x % coins] = true;
            setMapDirty();
        }
    }

    public static final void setMapDirty() {
        backBufferReady = true;
    }

    public static final void paintMap() {
        Graphics graphics = Main.graphics;
        // The buffer is rebuilt only when some change has flagged it since the last paint.
        if (backBufferReady) {
            rebuildMap(cameraX2, cameraY2);
        }
        applyClipRect(LayoutMetrics.packedRectL);
        // Anchor 20 is TOP | LEFT in the Graphics API, placing the buffer's corner at the origin.
        graphics.drawImage(backBuffer, 0, 0, 20);
        popClip();
    }

    private static final boolean isOutOfBounds(int x, int y) {
        if (y < 0 || x < 0 || y >= mapHeight || x >= mapWidth) {
            return true;
        }
        return false;
    }

    /**
     * Redraws every tile in the view range, not only the flagged ones. Example: cameraX 40, coins
     * 12 and mapWidth 30 give startX 2 and endX min(29, 13) = 13.
     */
    private static final void rebuildMap(int cameraX, int cameraY) {
        backBufferReady = false;
        int startX = cameraX / 16;
        int startY = cameraY / 16;
        int lastColumn = mapWidth - 1;
        int viewEndX = startX + coins - 1;
        int endX = lastColumn < viewEndX ? lastColumn : viewEndX;
        int lastRow = mapHeight - 1;
        int viewEndY = startY + scrollTop - 1;
        int endY = lastRow < viewEndY ? lastRow : viewEndY;
        for (int tileY = startY; tileY <= endY; tileY++) {
            int drawY = tileY * 16 - cameraY;
            int row = tileY % scrollTop;
            for (int tileX = startX; tileX <= endX; tileX++) {
                int drawX = tileX * 16 - cameraX;
                // The clip is reset before each tile so every drawTile starts from the whole
                // buffer.
                setClipRect(backGraphics, 0, 0, health, maxHealth);
                collisionDirty = false;
                int column = tileX % coins;
                byte terrain = getTerrainAt(tileX, tileY);
                drawTile(backGraphics, terrain, tileX, tileY, drawX, drawY);
                collisionFlags[row * coins + column] = collisionDirty;
                if (collisionDirty) {
                    backBufferReady = true;
                }
            }
        }
        setClipRect(backGraphics, 0, 0, health, maxHealth);
    }

    public static final void resetStats() {
        clearStats();
    }

    public static final void clearStats() {
        collisionIndex = 0;
        gravityDir = 0;
        jumpPower = 0;
        fallSpeed = 0;
        dirtyFlags = 0;
        maxFallSpeed = 0;
        // The difficulty for the run is copied from the current level setting.
        difficulty2 = (byte) level;
        hitPoints = 0;
    }

    public static final void incrementTurn() {
        collisionIndex++;
    }

    /**
     * Event codes 1 to 6, 7, 8 to 10, and 11 each bump a separate byte counter; other codes are
     * ignored.
     */
    public static final void recordEvent(int i) {
        switch (i) {
            case 7:
                gravityDir++;
                break;
            case 8:
            case 9:
            case 10:
                jumpPower++;
                break;
        }
        switch (i) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                maxFallSpeed++;
                break;
        }
        if (i == 11) {
            fallSpeed++;
        }
    }

    /**
     * Adds to the running total and shows the new total through showScore.
     */
    public static final void addDirtyFlags(int i) {
        dirtyFlags += i;
        showScore(getDirtyFlags());
    }

    public static final int getDirtyFlags() {
        return dirtyFlags;
    }

    public static final void setEffectVolume(int i) {
        effectVolume = (byte) i;
    }

    public static void computeScore() {
        // When set, the turn bonus and the effectVolume and maxFallSpeed terms are left out.
        boolean flag = flagSet && edgeMinX == 0;
        // Weights come from table 11, row 0; the base term grows with the level index.
        hitPoints = getTableValue(11, 0, 0) * (canAttack + 1);
        int i = countCompletedSlots();
        int j = getTableValue(11, 0, 1);
        hitPoints += j * i;
        if (!flag) {
            // The turn bonus is min(w, w * par / turns), with par from table 10 column 6 of the
            // current level, so collisionIndex must be nonzero here (ensureCollisionIndex makes it
            // at least 1). Example: w 1000, par 50 and 100 turns give 500; 25 turns give min(1000,
            // 2000) = 1000.
            int k = minInt(j = getTableValue(11, 0, 2), (j * getTableValue(10, canAttack, 6)) / collisionIndex);
            hitPoints += k;
        }
        // The running total from addDirtyFlags is weighted by column 8 and divided by 10.
        int l = (j = getTableValue(11, 0, 8)) * dirtyFlags / 10;
        hitPoints += l;
        l = getTableValue(11, 0, 3);
        hitPoints += l * gravityDir;
        l = getTableValue(11, 0, 4);
        hitPoints += l * jumpPower;
        l = getTableValue(11, 0, 5);
        hitPoints += l * fallSpeed;
        if (!flag) {
            l = getTableValue(11, 0, 6);
            hitPoints += l * effectVolume;
        }
        if (!flag) {
            l = getTableValue(11, 0, 7);
            hitPoints += l * maxFallSpeed;
        }
        // Difficulty 0 halves the score, 2 doubles it, and any other value leaves it unchanged.
        switch (difficulty2) {
            case 0:
                hitPoints >>= 1;
                break;
            case 2:
                hitPoints <<= 1;
                break;
            default:
                break;
        }
    }

    /**
     * The layout is a 4-byte count, three bytes, a 4-byte total and three bytes (14 in all). It
     * must stay in the same order as readStats.
     */
    public static final int writeStats(byte buffer[], int offset) {
        offset = readSegment(buffer, offset, collisionIndex);
        buffer[offset++] = gravityDir;
        buffer[offset++] = jumpPower;
        buffer[offset++] = fallSpeed;
        offset = readSegment(buffer, offset, dirtyFlags);
        buffer[offset++] = maxFallSpeed;
        buffer[offset++] = effectVolume;
        buffer[offset++] = difficulty2;
        return offset;
    }

    public static final int readStats(byte[] buffer, int offset) {
        collisionIndex = readInt(buffer, offset);
        offset += 4;
        gravityDir = buffer[offset++];
        jumpPower = buffer[offset++];
        fallSpeed = buffer[offset++];
        dirtyFlags = readInt(buffer, offset);
        offset += 4;
        maxFallSpeed = buffer[offset++];
        effectVolume = buffer[offset++];
        difficulty2 = buffer[offset++];
        return offset;
    }

    public static final void ensureCollisionIndex() {
        if (collisionIndex == 0) {
            collisionIndex = 1;
        }
    }

    public static final int getCollisionIndex() {
        return collisionIndex;
    }

    public static final void resetCollisionIndex() {
        collisionIndex = 0;
    }

    public static void loadLevel() {
        loadLevelState(false);
    }

    public static final void loadLevelState(boolean reNew) {
        // Uses cameraX4 normally and cycleLength when reNew is set.
        int level = cameraX4;

        if (reNew) {
            level = cycleLength;
        }
        if (hitboxes == null) {
            // Allocated once and reused; each load rewrites only the rows it fills.
            Main.hitboxes = new byte[5][2];
        }
        canMove = 0;
        lastIndex = 0;
        int i = 0;
        canAttack = level;
        // Each of the level's five table entries with bit 32 clear becomes an objective. Entries
        // with bit 32 set are skipped and counted in i, so j - i packs objectives to the front.
        // Example: if only entry 1 has bit 32, entries 0 and 2 go to rows 0 and 1. Bit 16 adds to
        // canMove for kept entries and to lastIndex for skipped ones. In flagSet mode no
        // entries are read.
        for (int j = 0; j < 5; j++) {
            int k = getTableValue(10, level, j);
            if (flagSet) {
                continue;
            }
            if (!isLockedBit(k)) {
                i++;
                if (hasFlagBit(k)) {
                    lastIndex++;
                }
                continue;
            }
            if (hasFlagBit(k)) {
                canMove++;
            }
            hitboxes[j - i][0] = lowNibble(k);
            hitboxes[j - i][1] = 0;
        }

        autoPlay = level == 6;
        animLooping = false;
    }

    public static final boolean hasFlagBit(int i) {
        return (i & 16) == 16;
    }

    public static final boolean isLockedBit(int i) {
        // Returns true when bit 32 is clear, the opposite of what hasFlagBit tests for bit 16.
        return (i & 32) != 32;
    }

    private static final byte lowNibble(int i) {
        return (byte) (i & 15);
    }

    /**
     * b is a 1-based objective number. Values above 6 are allowed only in flagSet mode or when b
     * is 7. A finished objective cannot be played again. For b from 2 up to canMove the
     * previous objective must be done first: with canMove 3, b = 2 needs row 0 finished.
     */
    public static final boolean canPlayLevel(byte b) {
        if (b - 1 > 5) {
            if (flagSet || b < 8) {
                return true;
            }
            return false;
        }
        if (hitboxes[b - 1][1] == 1) {
            return false;
        }
        if (b > 1 && b - 1 < canMove) {
            if (hitboxes[b - 1 - 1][1] == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static final void triggerAction(Unit obj, byte b) {
        // onCell runs for every code; only codes 1 to 10 go on to the per-level handling.
        onCell(obj, b);
        if (b < 1 || b > 10) {
            return;
        }
        switch (canAttack) {
            case 0:
                handleStageZero(obj, b);
                break;
            case 1:
                handleStageOne(obj, b);
                break;
            case 2:
                // In level 2 each player trigger finishes its own objective, shows string 33 and
                // clears the trigger's cell.
                if (obj.isPlayerOwned) {
                    hitboxes[b - 1][1] = 1;
                    showText(getString(33));
                    removeMarker(obj.getTileX(), obj.getTileY());
                    if (b == 1) {
                        setAnchorAndPause(1);
                    } else if (b == 2) {
                        setPendingText(getString(229));
                    } else if (b == 3) {
                        setPendingText(getString(230));
                        addDirtyFlags(20);
                    }
                }
                break;
            case 3:
                if (obj.isPlayerOwned) {
                    if (b == 2) {
                        // Code 2 must fire three times before its objective finishes; earlier hits
                        // show string 21 instead.
                        animStep++;
                        if (animStep == 3) {
                            showText(getString(33));
                            hitboxes[1][1] = 1;
                            setPendingText(getString(231));
                        } else {
                            showText(getString(21));
                        }
                    } else {
                        hitboxes[b - 1][1] = 1;
                        showText(getString(33));
                        if (b == 1) {
                            setAnchorAndPause(1);
                        }
                    }
                    removeMarker(obj.getTileX(), obj.getTileY());
                }
                break;
            case 4:
                handleStageFour(obj, b);
                break;
            default:
                break;
        }
        // Levels 5 to 7 are handled in this second switch and only for player-owned units.
        if (obj.isPlayerOwned) {
            switch (canAttack) {
                case 5:
                    // Objective 1 is marked and announced only the first time; the cell is cleared
                    // every time.
                    if (b == 1 && hitboxes[b - 1][1] != 1) {
                        setPendingText(getString(280));
                        hitboxes[b - 1][1] = 1;
                        showText(getString(33));
                    }
                    removeMarker(obj.getTileX(), obj.getTileY());
                    if (b == 3) {
                        showText(getString(33));
                        setPendingText(getString(235));
                        hitboxes[b - 1][1] = 1;
                    }
                    break;
                case 6:
                    if (b == 1) {
                        // Finds the cell holding value 12, turns its packed 16.16 coordinates into
                        // tile indices, puts tile 60 there and leaves autoPlay mode.
                        long l = findMarker(12);
                        setTile(pointX(l) / 65536, pointY(l) / 65536, (byte) 60);
                        autoPlay = false;
                        markMapDirty();
                    }
                    hitboxes[b - 1][1] = 1;
                    showText(getString(33));
                    removeMarker(obj.getTileX(), obj.getTileY());
                    if (b == 2) {
                        showText(getString(25));
                        setPendingText(getString(242));
                    } else if (b == 3) {
                        setPendingText(getString(236));
                    }
                    break;
                case 7:
                    if (b == 1) {
                        animStep++;
                        int i;
                        // The objective finishes on the sixth trigger, or earlier whenever
                        // randomBelow(100) gives a value below 25; otherwise string 281 is shown.
                        if (animStep != 6 && randomBelow(100) >= 25) {
                            i = 281;
                        } else {
                            hitboxes[b - 1][1] = 1;
                            showText(getString(33));
                            i = 282;
                        }
                        setPendingText(getString(i));
                    }
                    removeMarker(obj.getTileX(), obj.getTileY());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignored in flagSet mode; code 4 finishes the second objective row and adds 40 through
     * addDirtyFlags.
     */
    private static final void handleStageZero(Unit obj, byte b) {

        if (flagSet) {
            return;
        }

        if (b == 4) {
            hitboxes[1][1] = 1;
            showText(getString(33));
            setPendingText(getString(228));
            addDirtyFlags(40);
            removeMarker(obj.getTileX(), obj.getTileY());
        }
    }

    /**
     * Code 1 counts pickups: each turns the unit's cell into 28 and removes the unit. The sixth
     * finishes objective 0, and the first moves every item with pathIndex2 1 to 5 into state 3.
     */
    private static final void handleStageOne(Unit obj, byte b) {
        if (!obj.isPlayerOwned) {
            return;
        }

        if (b == 1) {
            showText(getString(14));
            animStep++;
            setMarker(obj.position, (byte) 28);
            removeEntity(obj);
            if (animStep == 6) {
                hitboxes[0][1] = 1;
                showText(getString(33));
                return;
            }
            if (animStep == 1) {
                for (int i = 0; i < itemCount; i++) {
                    if (items2[i].pathIndex2 < 1 || items2[i].pathIndex2 > 5) {
                        continue;
                    }
                    alertUnit(items2[i], (byte) 3);
                }
            }
        } else {
            // Code 2 counts only once objective 0 is done; before that it falls through to the
            // last branch and returns without clearing the cell.
            if (b == 2 && hitboxes[0][1] == 1) {
                hitboxes[1][1] = 1;
                setAnchorAndPause(1);
            } else if (b == 3) {
                if (flagSet) {
                    hitboxes[3][1] = 1;
                } else {
                    hitboxes[2][1] = 1;
                }
                showText(getString(33));
                setPendingText(getString(228));
                addDirtyFlags(40);
            } else {
                // Code 10 acts only while the unit's first slot is -1, resetting its slot values.
                if (b != 10 || obj.getMainType() != -1) {
                    return;
                }
                obj.assignDefaults();
                showText(getString(26));
            }
            // Reached only by the code 2, 3 and 10 branches that did not return early.
            removeMarker(obj.getTileX(), obj.getTileY());
        }
    }

    /**
     * Code 2 only counts hits and shows string 279 on the first. Other codes finish their
     * objective once, and repeats return early.
     */
    private static final void handleStageFour(Unit obj, byte b) {
        if (!obj.isActive()) {
            return;
        }

        if (b == 2) {
            if (animStep == 0) {
                setPendingText(getString(279));
            }
            animStep++;
        } else {
            if (hitboxes[b - 1][1] == 1) {
                return;
            }
            hitboxes[b - 1][1] = 1;
            showText(getString(33));
            removeMarker(obj.getTileX(), obj.getTileY());
            if (b == 3) {
                setPendingText(getString(233));
            } else if (b == 4) {
                setPendingText(getString(234));
                addDirtyFlags(20);
            }
        }
    }

    /**
     * Only level 5 reacts, and only to kind 12 while objective 1 is unfinished. Each hit clears
     * cell (i, j), and from the second hit alternate is set.
     */
    public static final void onActorHit(int i, int j, int k) {
        switch (canAttack) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                break;
            case 5:
                if (k == 12) {
                    if (hitboxes[1][1] != 1) {
                        animStep++;
                        if (animStep >= 2) {
                            showText(getString(32));
                            alternate = true;
                        }
                        removeMarker(i, j);
                    }
                }
                break;
        }
    }

    /**
     * With canMove 0 this returns true.
     */
    public static final boolean allLevelsDone() {
        for (int i = 0; i < canMove; i++) {
            if (hitboxes[i][1] != 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean isComplete() {
        return allLevelsDone();
    }

    /**
     * Advances when any counted objective was flagged 2, when animLooping is set, or from level 5
     * up once canAdvance holds and the turn count reaches scaleValue of the level.
     */
    public static boolean shouldAdvance() {

        for (int i = 0; i < canMove; i++) {
            if (hitboxes[i][1] == 2) {
                return true;
            }
        }

        if (animLooping) {
            return true;
        }

        if (canAttack >= 5 && canAdvance() && getCollisionIndex() >= scaleValue(canAttack)) {
            switch (canAttack) {
                case 5:
                    hitboxes[1][1] = 2;
                    return true;

                // Level 6 flags objective 0 only while it is unfinished; otherwise control falls
                // through to the level 7 check.
                case 6:
                    if (hitboxes[0][1] != 1) {
                        hitboxes[0][1] = 2;
                        return true;
                    }
                    // falls through

                case 7:
                    if (flagSet) {
                        hitboxes[0][1] = 2;
                        return true;
                    }
                    break;

                default:
                    break;
            }
            // Every path inside this branch returns true; the switch only decides which objective
            // row is flagged 2.
            return true;
        }

        return false;
    }

    public static final void markLevelDone() {
        // Rows with a zero value are objectives that loadLevelState never filled, so only rows
        // with a value are marked done.
        for (int i = 0; i < 5; i++) {
            if (hitboxes[i][0] != 0) {
                hitboxes[i][1] = 1;
            }
        }
    }

}
