/*
 * Holds the game's shared state as static fields and turns level bytes into a tile grid, units and
 * entities, and back again. readLevel reads a level in a set order: width and height, then the
 * tile-value layer, the tile layer (which also spawns units), the cell-value layer, and then the
 * remaining level data; with its flag set it also restores saved units, and writeLevel writes the
 * same layout. The active unit list (bullets with bulletIndex as its length) switches between
 * actors and items2, and updateCollisions recomputes who can see whom after each switch. Loading a
 * level is a staged step counter in loadStats[1] driven by tickPhase, which posts command 63 under
 * lock when the last step finishes.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{

  public static final int loadTiles(final byte[] array, int offset, final boolean b) {
    // Skips a 4-byte header before one byte per cell in row-major order; the offset returned is
    // just past the grid.
    offset += 4;
    for (int i = 0; i < Main.mapHeight; ++i) {
      for (int j = 0; j < Main.mapWidth; ++j) {
        applyTile(j, i, array[offset], b);
        ++offset;
      }
    }
    // The grid pass must finish first, because items only exist once applyTile has spawned them.
    if (b) {
      // Turn each item toward an adjacent timer tile, if there is one
      for (int k = 0; k < Main.itemCount; ++k) {
        final Unit unit = Main.items2[k];
        boolean b2 = false;
        final int tileX = unit.getTileX();
        final int tileY = unit.getTileY();
        for (int l = tileX - 1; l <= tileX + 1 && !b2; ++l) {
          if (l >= 0 && l < Main.mapWidth) {
            for (int n = tileY - 1; n <= tileY + 1 && !b2; ++n) {
              if (n >= 0 && n < Main.mapHeight) {
                // Manhattan distance of at most 1 keeps the item's own tile and its four
                // orthogonal neighbours and drops the diagonals; the first match sets b2 and ends
                // both loops.
                if (absInt(tileX - l) + absInt(tileY - n) <= 1) {
                  final byte cell = getCell(l, n);
                  if (cell >= 78 && cell <= 87) {
                    // Direction code: 8 when the timer tile is to the left, 2 to the right, 1
                    // above, and 4 below or on the item's own tile. For example, an item at (5,5)
                    // with cell 80 at (4,5) queues action 2 with 8 and gets pathIndex2 2.
                    int n2 = 4;
                    if (l < tileX) {
                      n2 = 8;
                    }
                    else if (l > tileX) {
                      n2 = 2;
                    }
                    else if (n < tileY) {
                      n2 = 1;
                    }
                    b2 = true;
                    unit.setOrder((byte)2, (byte)n2);
                    unit.pathIndex2 = cell - 78;
                  }
                }
              }
            }
          }
        }
      }
    }
    return offset;
  }
  
  public static final int loadTileTypes(final byte[] array, int i) {
    // The 4-byte header is the number of kept cells, so it must be at least the count that
    // placeTile stores or the array writes go out of range.
    Main.cellCount = readInt(array, i);
    i += 4;
    int placeTile = 0;
    Main.cellValues = new byte[Main.cellCount];
    Main.byteTableA = new byte[Main.cellCount];
    Main.byteTableB = new byte[Main.cellCount];
    for (int j = 0; j < Main.mapHeight; ++j) {
      for (int k = 0; k < Main.mapWidth; ++k) {
        // placeTile returns the next free slot, so placeTile carries the slot index from one cell
        // to the next.
        placeTile = placeTile(k, j, array[i++], placeTile);
      }
    }
    return i;
  }
  
  private static final void applyTile(final int n, final int n2, final byte b, final boolean b2) {
    // Centre of the tile in fixed point
    final long pack = makePoint(toFixed(n) + 32768, toFixed(n2) + 32768);
    // Unit tiles 1 to 13 and the random tiles 99 to 101 return before setCell, so they never stay
    // in the grid; every other value is stored.
    if (isSpecialTile(b)) {
      if (b2) {
        spawnActor(pack, b);
      }
      return;
    }
    if (b >= 99 && b <= 101) {
      if (b2 && level != 0) {
        int n3;
        // level 1 gives a 28 in 100 chance and any other nonzero value gives 60; for
        // example, tile 100 spawns type 4 and tile 101 spawns type 7.
        if (level == 1) {
          n3 = 28;
        }
        else {
          n3 = 60;
        }
        if (n3 > randomBelow(100)) {
          if (b == 101) {
            spawnActor(pack, (byte)7);
          }
          else {
            spawnActor(pack, (byte)(3 + (b - 99)));
          }
        }
      }
      return;
    }
    if (isPortalTile(b)) {
      // Portal tiles 51 to 59 create entity kinds 7 to 15 and are still stored in the grid below.
      Entity.create(Main.instance, (byte)(7 + (b - 51)), 0, pack);
    }
    if (b >= 78 && b <= 87) {
      // Tiles 78 to 87 fill timer slots 0 to 9 with the cell position; tiles 88 to 97 set values 0
      // to 9 at the tile centre.
      setRouteStart(b - 78, packTileCenter(n, n2));
    }
    if (b >= 88 && b <= 97) {
      setKeyPosition(b - 88, pack);
    }
    setCell(n, n2, b);
  }
  
  private static final int placeTile(final int n, final int n2, final byte b, int n3) {
    // Value 0 keeps no slot. Unless flagSet is set, values of 26 and above are dropped too.
    if (b == 0) {
      return n3;
    }
    if (!flagSet) {
      if (b >= 26) {
        return n3;
      }
    }
    if (b >= 1 && b <= 10) {
      if (!flagSet) {
        // Without flagSet, values whose index b - 1 lies below lastIndex are skipped entirely,
        // so they get neither an entity nor a slot.
        if (b - 1 < lastIndex) {
          return n3;
        }
      }
      Entity.create(Main.instance, (byte)6, b, packTileCenter(n, n2));
    }
    else {
      // Tiles 22 to 25 only turn the unit standing on the tile, to facing 1, 2, 4 or 8, and take
      // no slot.
      if (b >= 22 && b <= 25) {
        final Unit actorAt = findUnitAt(n, n2);
        if (actorAt != null) {
          switch (b) {
            case 22:
              actorAt.setDirection(1);
              break;
            case 23:
              actorAt.setDirection(2);
              break;
            case 24:
              actorAt.setDirection(4);
              break;
            case 25:
              actorAt.setDirection(8);
              break;
          }
        }
        return n3;
      }
      // Tile 19 changes the unit on the tile and takes no slot; values 1 to 10 and every other
      // remaining value fall through and are stored.
      if (b == 19) {
        final Unit actorAt2 = findUnitAt(n, n2);
        if (actorAt2 != null) {
          actorAt2.ownerMode = 1;
          actorAt2.pathIndex2 = -1;
        }
        return n3;
      }
    }
    Main.cellValues[n3] = b;
    Main.byteTableA[n3] = (byte)n;
    Main.byteTableB[n3] = (byte)n2;
    mark(n, n2);
    return n3 + 1;
  }
  
  // Converts a tile coordinate to 16.16 fixed point
  public static final int toFixed(final int n) {
    return n * 65536;
  }
  
  private static final void spawnActor(final long n, final byte b) {
    // Only places actors that already exist; when none remain or flagSet is set, a type 2 tile
    // spawns nothing, because the chain below has no branch for it.
    if (b == 2 && Main.activePlayer < Main.actorCount && !flagSet) {
      Main.actors[Main.activePlayer].moveTo(n);
      ++Main.activePlayer;
    }
    else if (b == 10) {
      if (Main.enemyUnits == null) {
        Main.enemyUnits = new Unit[6];
      }
      // Takes the first empty of six slots and gives it unit type 1 + slot; when all six are full,
      // the spawn is dropped.
      for (int i = 0; i < 6; ++i) {
        if (Main.enemyUnits[i] == null) {
          final Unit enemyUnits = new Unit(Main.instance, (byte)0, i, false, 1 + i);
          enemyUnits.moveTo(n);
          Main.enemyUnits[i] = enemyUnits;
          break;
        }
      }
    }
    else if (b >= 3 && b <= 9) {
      // Types 3 to 9 map to unit types 7 to 13. Type 9, the player, appears only under flagSet
      // or when canAttack is 5.
      if (flagSet || Main.canAttack == 5 || b != 9) {
        final Unit unit = new Unit(Main.instance, (byte)0, Main.itemCount++, false, 7 + (b - 3));
        unit.resetTurn();
        unit.moveTo(n);
        Main.items2[((Entity)unit).level] = unit;
        if (b == 9) {
          Main.player = unit;
        }
      }
    }
    else if (b >= 11 && b <= 13) {
      final Unit unit2 = new Unit(Main.instance, (byte)0, Main.itemCount++, false, 14);
      unit2.moveTo(n);
      Main.items2[((Entity)unit2).level] = unit2;
      // The facing depends on whether the tile above counts as a wall. For example, type 12 faces
      // 2 under a wall and 1 otherwise.
      final byte cellType = getTerrainAt(unit2.getTileX(), unit2.getTileY() - 1);
      if (isWall(cellType)) {
        switch (b) {
          case 11:
            unit2.setDirection(4);
            break;
          case 12:
            unit2.setDirection(2);
            break;
          case 13:
            unit2.setDirection(8);
            break;
        }
      }
      else {
        switch (b) {
          case 11:
            unit2.setDirection(2);
            break;
          case 12:
            unit2.setDirection(1);
            break;
          case 13:
            unit2.setDirection(4);
            break;
        }
      }
    }
  }
  
  private static final boolean isSpecialTile(final byte b) {
    return (b >= 1 && b <= 13);
  }
  
  private static final boolean isPortalTile(final byte b) {
    switch (b) {
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
        return true;
      default:
        return false;
    }
  }
  
  public static void resetLevelState() {
    // The load restarts at step 0. With a door index pending from setPendingMode, tickPhase will
    // use advanceStep.
    Main.checkpointHit = (Main.doorIndex != -1);
    Main.loadStats[1] = 0;
    Main.loadStats[0] = 4;
  }
  
  public static void tickPhase() {
    try {
      boolean b;
      // If a step throws, the catch below swallows it before loadStats[1] advances, so the next
      // call retries the same step.
      if (Main.checkpointHit) {
        b = advanceStep();
      }
      else {
        b = runLoadPhase();
      }
      if (b) {
        synchronized (Main.lock) {
          handleCommand(63);
        }
      }
    }
    catch (Throwable t) {}
  }
  
  public static void advanceLevel() {
    // On success this posts the same completion command as tickPhase and rewinds the step counter
    // the same way resetLevelState does.
    if (updateLoading(Main.flags, -1, -1, true, false)) {
      synchronized (Main.lock) {
        handleCommand(63);
      }
      Main.loadStats[0] = 4;
      Main.loadStats[1] = 0;
    }
  }
  
  public static final boolean runLoadPhase() {
    // Step 0 falls to the default and only advances. Each later step runs once per call and is
    // followed by an increment.
    switch (Main.loadStats[1]) {
      case 1: {
        readChunk("/levels", Main.marker, false);
        break;
      }
      case 2: {
        // The flag is false, so loadTiles spawns units from the tiles and no saved units are read.
        readLevel(Main.buffer, 0, false);
        break;
      }
      case 3: {
        markMapDirty();
        break;
      }
      case 4: {
        // Pads the load to at least 1000 ms of getElapsed; at 300 ms it sleeps 700. This step
        // returns true without advancing, so it repeats until the counter is reset.
        if (getElapsed() < 1000) {
          try {
            Thread.sleep(1000 - getElapsed());
          }
          catch (InterruptedException ex) {}
        }
        return true;
      }
    }
    ++Main.loadStats[1];
    return false;
  }
  
  public static final int readLevel(final byte[] array, int n, final boolean b) {
    // Each dimension is one byte, and every layer after it holds exactly mapWidth * mapHeight
    // bytes.
    Main.mapWidth = array[n++];
    Main.mapHeight = array[n++];
    // Layers are read in a fixed order: tile values, then tiles (spawning only when not
    // restoring), then cell values, then the rest of the level data. Each call returns the offset
    // where the next one starts.
    int i = readRoutes(array, loadTileTypes(array, loadTiles(array, loadTileValues(array, n), !b)));
    if (b) {
      Main.actorCount = array[i++];
      for (int j = 0; j < Main.actorCount; ++j) {
        Main.actors[j] = new Unit(Main.instance, (byte)0, 0, true, 0);
        i = Main.actors[j].load(array, i);
        if (Main.actors[j].unitType == 13) {
          Main.player = Main.actors[j];
        }
      }
      Main.itemCount = array[i++];
      for (int k = 0; k < Main.itemCount; ++k) {
        Main.items2[k] = new Unit(Main.instance, (byte)0, 0, false, 7);
        i = Main.items2[k].load(array, i);
        if (Main.items2[k].unitType == 13) {
          Main.player = Main.items2[k];
        }
        // A saved item with rank of 0 or more is a borrowed actor, so it goes back on the
        // actors list as well; the actors array holds five in all.
        if (Main.items2[k].rank >= 0) {
          Main.actors[Main.actorCount] = Main.items2[k];
          ++Main.actorCount;
        }
      }
      Main.bullets = Main.actors;
      Main.bulletIndex = Main.actorCount;
      // The saved selection is a unit type, and the first actor with that type is selected.
      final int selectedType = readInt(array, i);
      i += 4;
      for (int l = 0; l < Main.actorCount; ++l) {
        if (Main.actors[l].unitType == selectedType) {
          selectUnit(Main.actors[l], false);
          break;
        }
      }
      final byte enemyTotal = array[i++];
      if (enemyTotal > 0) {
        // Only six slots are allocated, so a saved count above six cannot be read.
        Main.enemyUnits = new Unit[6];
      }
      for (int n2 = 0; n2 < enemyTotal; ++n2) {
        Main.enemyUnits[n2] = new Unit(Main.instance, (byte)0, 0, false, 7);
        i = Main.enemyUnits[n2].load(array, i);
      }
      // Sight flags are recomputed here, before the remaining state and counters are read.
      updateCollisions();
      i = readStats(array, readCursorState(array, loadState(array, i)));
      Main.alternate = (array[i++] == 0);
    }
    return i;
  }
  
  public static final int writeLevel(final byte[] array, int n) {
    try {
      array[n++] = (byte)Main.mapWidth;
      array[n++] = (byte)Main.mapHeight;
      // Each layer gets a 4-byte header before its bytes. The third header is cellCount, which
      // loadTileTypes reads back; the other two are skipped on load.
      n = readSegment(array, n, 0);
      for (int i = 0; i < Main.mapHeight; ++i) {
        for (int j = 0; j < Main.mapWidth; ++j) {
          array[n++] = getTerrainAt(j, i);
        }
      }
      n = readSegment(array, n, 0);
      for (int k = 0; k < Main.mapHeight; ++k) {
        for (int l = 0; l < Main.mapWidth; ++l) {
          array[n++] = getCell(l, k);
        }
      }
      n = readSegment(array, n, Main.cellCount);
      for (int n2 = 0; n2 < Main.mapHeight; ++n2) {
        for (int n3 = 0; n3 < Main.mapWidth; ++n3) {
          // Writes a value for every cell, zeros included; placeTile skips zeros when reading them
          // back.
          array[n++] = getMarker(packTileCenter(n3, n2));
        }
      }
      n = writeRoutes(array, n);
      // If the last actor is a borrowed item, it is left out here: it is saved among the items,
      // and readLevel appends it to actors again. For example, four actors whose last has
      // rank 3 are written as three.
      final int n4 = (Main.actors[Main.actorCount - 1].rank >= 0) ? (Main.actorCount - 1) : Main.actorCount;
      array[n++] = (byte)n4;
      for (int n5 = 0; n5 < n4; ++n5) {
        n = Main.actors[n5].save(array, n);
      }
      array[n++] = (byte)Main.itemCount;
      for (int n6 = 0; n6 < Main.itemCount; ++n6) {
        n = Main.items2[n6].save(array, n);
      }
      n = readSegment(array, n, getCurrentUnit().unitType);
      // Writes the count of non-null enemy slots and then only those units, or a single 0 when the
      // array was never created.
      if (Main.enemyUnits != null) {
        int n7 = 0;
        for (int n8 = 0; n8 < 6; ++n8) {
          if (Main.enemyUnits[n8] != null) {
            ++n7;
          }
        }
        array[n++] = (byte)n7;
        for (int n9 = 0; n9 < 6; ++n9) {
          if (Main.enemyUnits[n9] != null) {
            n = Main.enemyUnits[n9].save(array, n);
          }
        }
      }
      else {
        array[n++] = 0;
      }
      n = saveState(array, n);
      n = writeCursorState(array, n);
      n = writeStats(array, n);
      // readLevel turns a stored 0 back into alternate true.
      array[n++] = (byte)(Main.alternate ? 0 : 1);
    }
    catch (Exception ex) {}
    return n;
  }
  
  public static final void clearLevel() {
    clearTiles();
    clearRoutes();
    finishActors();
    // Only slots below the current counts are nulled; the arrays keep their size.
    for (int i = 0; i < Main.actorCount; ++i) {
      Main.actors[i] = null;
    }
    Main.actorCount = 0;
    for (int i = 0; i < Main.itemCount; ++i) {
      Main.items2[i] = null;
    }
    Main.player = null;
    Main.itemCount = 0;
    Main.bullets = null;
    Main.bulletIndex = 0;
    Main.activePlayer = 0;
    clearMarkers();
    resetKeys();
    Main.alternate = false;
    Main.autoPlay = false;
    Main.enemyUnits = null;
    Entity.resetCounters();
  }
  
  private static final int loadTileValues(final byte[] array, int i) {
    // The 4-byte header is skipped, and each byte goes through setTile.
    i += 4;
    for (int j = 0; j < Main.mapHeight; ++j) {
      for (int k = 0; k < Main.mapWidth; ++k) {
        setTile(k, j, array[i]);
        ++i;
      }
    }
    return i;
  }
  
  public static final Unit getCurrentActor() {
    // An out-of-range or dead selection falls back to the first living unit found from slot 0.
    if (Main.currentIndex < 0 || Main.currentIndex >= Main.actorCount || Main.bullets[Main.currentIndex].isDead()) {
      return nextActorAfter(null);
    }
    return Main.bullets[Main.currentIndex];
  }
  
  // Cycles through the active list from the given unit to the next living one
  public static final Unit nextActorAfter(final Unit unit) {
    // The unit's level is its position in the active list. The scan wraps at bulletIndex and
    // returns null on getting back to the unit. For example, with three units and the unit at 2
    // with 0 and 1 dead, it checks 0, then 1, then meets 2 and gives null.
    int i = (unit != null) ? (((Entity)unit).level + 1) : 0;
    while (true) {
      if (i >= Main.bulletIndex) {
        i = 0;
      }
      if (Main.bullets[i] == unit) {
        return null;
      }
      if (!Main.bullets[i].isDead()) {
        return Main.bullets[i];
      }
      ++i;
    }
  }
  
  public static final boolean isUsingActors() {
    return Main.bullets == Main.actors || Main.autoSave;
  }
  
  public static final void rebuildActorList() {
    // Ageing runs first, so expired borrowed units are gone before the list is rebuilt and a unit
    // is selected.
    ageActors();
    Main.bullets = Main.actors;
    Main.bulletIndex = Main.actorCount;
    selectUnit(getCurrentActor(), true);
    for (int i = 0; i < Main.bulletIndex; ++i) {
      Main.bullets[i].onTurnStart();
    }
    updateCollisions();
    final Unit selectedUnit = getCurrentUnit();
    if (selectedUnit != null) {
      selectedUnit.cancelOrders();
    }
  }
  
  private static void ageActors() {
    for (int i = 0; i < Main.actorCount; ++i) {
      // Only borrowed units, those with rank of 0 or more, age. A unit is removed at 0 or
      // when dead; otherwise it counts down unless Unit.skipAnimations is set.
      if (Main.actors[i].rank >= 0) {
        if (Main.actors[i].rank == 0 || Main.actors[i].isDead()) {
          removeActor(Main.actors[i]);
        }
        else if (!Unit.skipAnimations) {
          final Unit unit = Main.actors[i];
          --unit.rank;
        }
      }
    }
  }
  
  public static final void removeActor(final Unit unit) {
    // A rank of -1 marks the unit as no longer borrowed, which ageActors and writeLevel both
    // check.
    unit.rank = -1;
    for (int i = 0; i < Main.actorCount; ++i) {
      if (Main.actors[i] == unit) {
        Main.actors[i] = null;
        --Main.actorCount;
        break;
      }
    }
    for (int j = 0; j < Main.itemCount; ++j) {
      if (Main.items2[j] == unit) {
        ((Entity)Main.items2[j]).level = j;
        break;
      }
    }
    if (!unit.isDead()) {
      if (!unit.hasRested) {
        unit.sleep();
      }
      setPendingText(getString(276));
    }
  }
  
  public static final void addActor(final Unit unit) {
    // A new borrowed unit gets five rounds, counted down by ageActors.
    unit.rank = 5;
    // If the last actor slot already holds a borrowed unit with rounds left, the new unit takes
    // that slot and the old one gets its item index back; otherwise it is appended. There must
    // already be at least one actor.
    if (Main.actors[Main.actorCount - 1].rank > 0) {
      for (int i = 0; i < Main.itemCount; ++i) {
        if (Main.items2[i] == Main.actors[Main.actorCount - 1]) {
          ((Entity)Main.items2[i]).level = i;
          break;
        }
      }
      Main.actors[Main.actorCount - 1] = unit;
      ((Entity)unit).level = Main.actorCount - 1;
    }
    else {
      Main.actors[Main.actorCount] = unit;
      ((Entity)unit).level = Main.actorCount;
      ++Main.actorCount;
    }
    Main.bullets = Main.actors;
    Main.bulletIndex = Main.actorCount;
    showText(getString(24));
    setPendingText(getString(274));
  }
  
  public static final void useSprites() {
    Main.bullets = Main.items2;
    Main.bulletIndex = Main.itemCount;
    updateCollisions();
    // With items active, timers are checked and attacks start before the inactive items begin
    // their turns.
    collectKeys();
    if (!Unit.skipAnimations) {
      Main.instance.startTurn();
    }
    for (int i = 0; i < Main.bulletIndex; ++i) {
      if (!Main.bullets[i].isOwned()) {
        Main.bullets[i].onTurnStart();
        useKey(Main.bullets[i]);
      }
    }
    final Unit selectedUnit = getCurrentUnit();
    if (selectedUnit != null) {
      selectedUnit.cancelOrders();
    }
  }
  
  public static final void updateCollisions() {
    // engagementTime is cleared before each pass, so afterwards it holds the sample count to the
    // nearest unit seen in that pass, or 0 if none was seen.
    for (int i = 0; i < Main.actorCount; ++i) {
      Main.actors[i].engagementTime = 0;
    }
    for (int j = 0; j < Main.itemCount; ++j) {
      ((Entity)Main.items2[j]).ready = false;
      if (!Main.items2[j].isOwned()) {
        for (int k = 0; k < Main.actorCount; ++k) {
          // An inactive item is ready when any actor can see it; the recording call also sets that
          // actor's nearest target.
          if (checkPath(Main.actors[k], Main.items2[j], true)) {
            ((Entity)Main.items2[j]).ready = true;
          }
        }
        Main.items2[j].engagementTime = 0;
      }
    }
    for (int l = 0; l < Main.actorCount; ++l) {
      ((Entity)Main.actors[l]).ready = false;
      // Only living actors owned by the player are checked, against inactive items other than type
      // 13.
      if (!Main.actors[l].isDead() && Main.actors[l].isPlayerOwned) {
        for (int n = 0; n < Main.itemCount; ++n) {
          if (Main.items2[n].unitType != 13) {
            if (!Main.items2[n].isOwned()) {
              if (checkPath(Main.items2[n], Main.actors[l], true)) {
                ((Entity)Main.actors[l]).ready = true;
              }
            }
          }
        }
      }
    }
    if (Main.enemyUnits != null) {
      for (int n2 = 0; n2 < 6; ++n2) {
        if (Main.enemyUnits[n2] != null) {
          ((Entity)Main.enemyUnits[n2]).ready = false;
          for (int n3 = 0; n3 < Main.actorCount; ++n3) {
            // Enemy checks pass false, so being seen marks the enemy ready but records no target.
            if (checkPath(Main.actors[n3], Main.enemyUnits[n2], false)) {
              ((Entity)Main.enemyUnits[n2]).ready = true;
            }
          }
        }
      }
    }
    for (Entity la = getFirstActor(); la != null; la = la.findNextActive()) {
      if (la.type == 6) {
        la.ready = false;
        final byte cellValue;
        // A kind 6 entity is ready when its cell value is nonzero, canPlayLevel accepts it and
        // some actor has a clear line to it; facing plays no part.
        if ((cellValue = getMarker(la.position)) != 0 && canPlayLevel(cellValue)) {
          for (int n4 = 0; n4 < Main.actorCount; ++n4) {
            if (isPathClear(Main.actors[n4].position, la.position)) {
              la.ready = true;
              break;
            }
          }
        }
      }
    }
  }
  
  public static final boolean hasActorAt(final int n, final int n2) {
    return findUnitAt(n, n2) != null;
  }
  
  // Whether the viewer sees the target: within 90 degrees of its facing and nothing blocking the line
  public static final boolean checkPath(final Unit unit, final Unit unit2, final boolean b) {
    if (unit.isDead() || unit.hasRested || unit2.isDead()) {
      return false;
    }
    final int fixedX = unit.posX;
    final int fixedY = unit.posY;
    final int n = unit2.posX - fixedX;
    final int n2 = unit2.posY - fixedY;
    // The viewer's facing angle is mirrored against 360 before it is compared with the direction
    // to the target, and anything more than 90 degrees off is unseen.
    if (absInt(angleDelta(360 - directionAngle(unit.direction), pointAngle(makePoint(n, n2)))) > 90) {
      return false;
    }
    // Sample the line every half tile
    final int n3 = (absInt(n) + absInt(n2)) / 32768;
    int j = -1;
    int n4 = -1;
    for (int i = 0; i < n3; ++i) {
      final int n5 = fixedX + i * n / n3;
      final int n6 = fixedY + i * n2 / n3;
      final int n7 = n5 / 65536;
      final int n8 = n6 / 65536;
      // Samples run from the viewer's position and stop short of the target. Each tile is tested
      // only once, when the sampled point first enters it.
      if (j != n7 || n4 != n8) {
        if (isOccupied(n7, n8, i)) {
          return false;
        }
        if (!Main.alternate) {
          if (!unit.isOwned()) {
            // Unless alternate is set, tile type 48 blocks the view of inactive viewers only.
            if (getTerrainAt(n7, n8) == 48) {
              return false;
            }
          }
        }
        j = n7;
        n4 = n8;
      }
    }
    if (b) {
      // Inactive viewers record every target they see. Active viewers ignore types 13 and 12, and
      // type 14 unless it is dormant.
      if ((unit.isOwned() && unit2.unitType != 13 && unit2.unitType != 12 && (unit2.unitType != 14 || !unit2.hasRested)) || !unit.isOwned()) {
        // Keeps the nearest target: a smaller sample count replaces the stored one, and 0 means
        // none is stored yet.
        if (unit.engagementTime == 0 || unit.engagementTime > n3) {
          unit.targetIndex = ((Entity)unit2).level;
          unit.engagementTime = n3;
        }
        unit.flag = 1;
      }
      if (!unit.isOwned()) {
        addKeys(unit, keysAt(unit.position));
      }
    }
    return true;
  }
  
  public static final boolean isPathClear(final long n, final long n2) {
    final int high = pointX(n);
    final int low = pointY(n);
    final int n3 = pointX(n2) - high;
    final int n4 = pointY(n2) - low;
    // Same half-tile sampling as checkPath, with no facing test and no tile type 48 rule.
    final int n5 = (absInt(n3) + absInt(n4)) / 32768;
    int i = -1;
    int n6 = -1;
    for (int j = 0; j < n5; ++j) {
      final int n7 = high + j * n3 / n5;
      final int n8 = low + j * n4 / n5;
      final int n9 = n7 / 65536;
      final int n10 = n8 / 65536;
      if (i != n9 || n6 != n10) {
        if (isOccupied(n9, n10, j)) {
          return false;
        }
        i = n9;
        n6 = n10;
      }
    }
    return true;
  }
  
  // Sets the flag bits that belong to the given index
  private static final void applyModeFlags(final int n) {
    // 11 sets bits 1, 2 and 8. For example, index 2 gives 11|0x10|0x100 = 283 and index 6 gives
    // 11|0x20|0x1000 = 4139. Indices outside 0 to 7 leave plain 11.
    Main.flags = 11;
    switch (n) {
      case 1: {
        Main.flags |= 0x10;
        Main.flags |= 0x80;
        break;
      }
      case 2: {
        Main.flags |= 0x10;
        Main.flags |= 0x100;
        break;
      }
      case 3: {
        Main.flags |= 0x10;
        Main.flags |= 0x200;
        break;
      }
      case 4: {
        Main.flags |= 0x10;
        Main.flags |= 0x400;
        break;
      }
    }
    switch (n) {
      case 0: {
        Main.flags |= 0x10;
        Main.flags |= 0x40;
        break;
      }
      case 5: {
        Main.flags |= 0x10;
        Main.flags |= 0x800;
        break;
      }
      case 6: {
        Main.flags |= 0x20;
        Main.flags |= 0x1000;
        break;
      }
      case 7: {
        Main.flags |= 0x20;
        Main.flags |= 0x2000;
        break;
      }
    }
  }
  
  public static final void setMode(final int marker) {
    // marker picks what step 1 of runLoadPhase reads from /levels; clearing doorIndex makes
    // resetLevelState choose the staged load.
    Main.marker = marker;
    Main.doorIndex = -1;
    applyModeFlags(marker);
  }
  
  public static final void setPendingMode(final int doorIndex) {
    // A door index makes resetLevelState set checkpointHit, so tickPhase uses advanceStep; marker
    // is cleared.
    Main.doorIndex = doorIndex;
    Main.marker = -1;
    applyModeFlags(doorIndex);
  }
  
  public static void setViewMode(final int difficulty) {
    Main.difficulty = difficulty;
    markLevelDone();
  }
}
