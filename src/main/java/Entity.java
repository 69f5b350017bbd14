/**
 * Holds an entity's fixed-point position, type code, level and list links, and supplies static
 * combat helpers for firing, damage rolls, impacts and area blasts. Positions pack a 16.16 x in
 * the high 32 bits and a 16.16 y in the low 32 bits, and tile coordinates are their integer parts.
 * Entities form a doubly linked list kept in priority order by reposition whenever setPosition
 * moves an active entity. Two static counters gate isIdle and noPending, so increments must be
 * paired: fireShot with resolveImpact(…, true) or endAction, and explode with the finishPending
 * that its type 5 entity calls on expiry.
 */
public class Entity
{
  /**
   * Set by activate and cleared by deactivate; findPrevActive and findNextActive skip entities
   * where it is false, and setPosition re-sorts and notifies Main only while it is true.
   */
  public boolean inWorld;
  /**
   * When false, tick records the clock value but never calls onUpdate.
   */
  public boolean needsUpdate;
  public Main game;
  public Entity prev;
  public Entity next;
  /**
   * Clock value last accepted by tick or activate; tick returns at once while the clock still
   * equals it.
   */
  public int lastTick;
  /**
   * Clock value at construction; isAlive and draw measure age as currentTick minus this.
   */
  public final int birthTick;
  /**
   * Only type 6 reads it, drawing its sprite just while it is set.
   */
  public boolean spotted;
  /**
   * posX, posY, pixelX and pixelY are derived from this in setPosition and must not be changed on
   * their own.
   */
  public long position;
  public int posX;
  public int posY;
  public int pixelX;
  public int pixelY;
  public byte tag;
  public byte type;
  /**
   * Negative values are slots for Main.getActorBySlot leading to the next entity on the same cell;
   * a non-negative value ends the chain.
   */
  public byte linkIndex;
  /**
   * For type 5 entities made by explode it is radius plus one, and sets both animation length and
   * lifetime.
   */
  public int level;
  /**
   * Raised by fireShot, lowered by resolveImpact with a true flag and by endAction.
   */
  private static int activeCount;
  /**
   * Raised by explode and lowered by finishPending; reaching zero there triggers pending text and
   * Main.finishIfDone.
   */
  private static int busyCount;

  public static final void resetCounters()
  {
    // With both counters and the label count at zero, isIdle and noPending report true.
    activeCount = 0;
    busyCount = 0;

    Unit.damageLabelCount = 0;
  }
  /**
   * Each call raises activeCount; resolveImpact with flag true or endAction must lower it once, or
   * isIdle stays false.
   */
  public static final void fireShot(Unit unit) {
    // The shot starts at the unit's position and aims at its pending action's position;
    // scatterShot may then move that aim point.
    Projectile proj = Projectile.spawnShot(Main.instance, (byte)21, unit.getWeapon(), unit.position, unit.pendingAction.position, unit.isOwned(), false);
    proj.setShotDistance(distanceBetween(unit.position, unit.pendingAction.position));
    scatterShot(proj, unit);
    activeCount += 1;
    // Units within radius 10 of the shooter's tile are alerted.
    Main.alertNearbyUnits(unit.getTileX(), unit.getTileY(), 10);
  }
  /**
   * Unless the weapon is melee, value is cut in proportion once total passes the limit: limit 5,
   * value 20, total 10 gives 10. isMeleeWeapon means that same limit column equals 1.
   */
  public static final int damageOverDistance(int cell, int total, boolean flagA, boolean flagB) {
    int limit = weaponRange(cell);
    int value = rollDamage(cell, flagA, flagB);
    if (!isMeleeWeapon(cell))
    {
      if (total > limit) {
        value = limit * value / total;
      }
    }
    return value;
  }
  public static final int rollDamage(int cell, boolean flagA, boolean flagB) {
    int span = weaponDamage(cell);
    int mult = flagA || flagB ? 8 : 4;
    // The multiplier is 4, or 8 when either flag is set, plus a roll; with a roll of 0 and table
    // damage 22 this gives 4 * 22 / 11 = 8.
    int result = (mult + Main.randomBelow(11 - mult)) * span / 11;
    // Weapon rows 8 and above are cut at difficulty 0 to two thirds and at difficulty 1 to four
    // fifths unless Unit.skipAnimations is set: 30 becomes 20 or 24.
    if ((cell >= 8) && (!Unit.skipAnimations)) {
      if (Main.missionDifficulty == 0)
        return result * 2 / 3;
      if (Main.missionDifficulty == 1)
        return result * 4 / 5;
    }
    return result;
  }
  private static final void scatterShot(Projectile proj, Unit unit) {
    int limit = weaponRange(proj.level);
    int dist = proj.shotDistance;
    // Accuracy is a percentage compared against a roll below 100 further down.
    int accuracy = 60 + Main.randomBelow(40);

    if (!unit.isOwned())
    {
      // Shots from units that are not owned gain five points per difficulty step above 2 and lose
      // five per step below it.
      accuracy += (Main.missionDifficulty - 2) * 5;
    }

    if (dist > limit) {
      // Past range accuracy falls with the square of the ratio: limit 5, distance 10, accuracy 80
      // gives 25 * 80 / 100 = 20.
      accuracy = limit * limit * accuracy / (dist * dist);
    }

    // These unit type and weapon bonuses are added after the range falloff, so distance does not
    // shrink them.
    if ((unit.unitType == 3) && (unit.getWeapon() == 5))
    {
      accuracy += 10;
    }
    else if ((unit.unitType == 4) && ((unit.getWeapon() == 3) || (unit.getWeapon() == 5)))
    {
      accuracy += 6;
    }
    else if ((unit.unitType == 6) && (unit.getWeapon() == 4))
    {
      accuracy += 10;
    }

    // A successful roll keeps the original aim point.
    if (accuracy > Main.randomBelow(100)) {
      return;
    }
    // x and y are packed in the high and low halves and are subtracted separately
    long delta = (long)((int)(proj.targetPos >> 32) - (int)(proj.origin >> 32)) << 32 | ((int)proj.targetPos - (int)proj.origin) & 0xffffffffL;
    int deviation = Math.abs((int)(delta >> 32)) + Math.abs((int)delta);
    // The shot's Manhattan length in 16.16 units is scaled by (100 - accuracy) / 500: ten tiles at
    // accuracy 50 gives 655360 * 50 / 500 = 65536, one tile.
    deviation = deviation * (100 - accuracy) / 500;
    // Main.polarPoint turns a random angle and this length into a packed offset, which is added to
    // the target half by half.
    long offset = Main.polarPoint(Main.randomBelow(360), deviation);
    proj.targetPos = (long)((int)(proj.targetPos >> 32) + (int)(offset >> 32)) << 32 | ((int)proj.targetPos + (int)offset) & 0xffffffffL;
    // The target moved, so the shot distance must be recomputed from the new distance.
    proj.setShotDistance(distanceBetween(proj.origin, proj.targetPos));
  }
  public static final boolean isMeleeWeapon(int cell) {
    if (Main.getTableValue(13, cell, 2) == 1)
      return true;
    return false;
  }
  private static final int weaponRange(int cell) {
    return Main.getTableValue(13, cell, 2);
  }
  private static final int weaponDamage(int cell) {
    return Main.getTableValue(13, cell, 1);
  }
  /**
   * Fractions are dropped before subtracting, so the result is in whole tiles; manhattan is
   * symmetric, so the swapped argument order does not matter.
   */
  public static final int distanceBetween(long from, long to) {
    int fx = (int)(from >> 32) >> 16;
    int fy = (int)from >> 16;
    int tx = (int)(to >> 32) >> 16;
    int ty = (int)to >> 16;
    return manhattan(ty - fy, tx - fx);
  }
  public static final int manhattan(int dx, int dy) {
    return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
  }
  /**
   * The code must be unlocked, or be the entry in column 2 of table 12 for value; then column 6 of
   * the code's row picks the values that pass: 0 any, 1 up to 6 plus 13, 2 only 0, 3 above 6, 4
   * only 11, anything else none.
   */
  public static final boolean isAllowed(int code, int value) {
    if ((!isUnlocked(13, code)) && (Main.getTableValue(12, value, 2) != code))
      return false;
    switch (Main.getTableValue(13, code, 6)) {
    case 0:
      return true;
    case 1:
      if ((value > 6) && (value != 13))
        return false;
      return true;

    case 2:
      if (value == 0)
        return true;
      return false;

    case 3:
      if (value > 6)
        return true;
      return false;

    case 4:
      if (value == 11)
        return true;
      return false;
    }

    return false;
  }
  public static final boolean isUnlocked(int layer, int index)
  {
    // Index -1 passes without a table lookup.
    if (index == -1) {
      return true;
    }
    int range = Main.getTableValue(layer, index, 0);
    // Column 0 of the row must not exceed Main.canAttack, unless Main.autoPlay2 is set.
    if ((!Main.autoPlay2) && (range > Main.canAttack)) {
      return false;
    }
    return true;
  }
  public static final boolean canFlyThrough(Projectile proj, int x, int y, int tx, int ty, int range) {
    // A blocked tile stops the projectile before any occupant is checked.
    if (Main.isBlocked(x, y, range)) {
      return false;
    }
    return canPassOccupants(proj, x, y, tx, ty, range);
  }
  public static final boolean canPassOccupants(Projectile proj, int x, int y, int tx, int ty, int range) {
    // With range below 1 occupants are ignored.
    if (range < 1)
      return true;
    // At range 1 or on a diagonal neighbour only the unit there decides. It returns false for an
    // unowned unit when firedByOwned is set, or for a player-owned one when it is not, and true in
    // all other cases, including an empty tile.
    if ((range == 1) || ((Math.abs(proj.startTileX - x) == 1) && (Math.abs(proj.startTileY - y) == 1)))
    {
      Unit unit = Main.findUnitAt(x, y);
      if (unit != null) {
        if ((!proj.firedByOwned) || (unit.isOwned()))
        {
          if ((!proj.firedByOwned) && (unit.isPlayerOwned))
            return false; } else {
          return false;
        }
      }
      return true;
    }
    // tile centre in 16.16 fixed point
    int centerX = (x << 16) + 32768;
    int centerY = (y << 16) + 32768;
    // tx and ty are fixed-point; if the target point is 4 or more pixels from this tile's centre
    // on either axis, the projectile passes over the tile.
    if ((Main.fixedToPixel(Math.abs(tx - centerX)) >= 4) || (Main.fixedToPixel(Math.abs(ty - centerY)) >= 4)) {
      return true;
    }
    // Solid occupants only block when the projectile's blocksSprite accepts them, and this class's
    // blocksSprite returns false.
    if (!proj.isOccupiedAt(x, y)) {
      return true;
    }
    return false;
  }
  public static final void resolveImpact(Projectile proj, boolean flag) {
    // Column 3 of the weapon's row chooses the effect: 0 strikes the single tile under the
    // projectile, any other value is passed to explode as the radius.
    int mode = Main.getTableValue(13, proj.level, 3);
    int amount; if (mode >= 1) {
      // Area effects roll with the second flag set, so their multiplier starts at 8, while
      // single-tile shots fall off with distance from origin to current position.
      amount = rollDamage(proj.level, false, true);
    } else {
      amount = damageOverDistance(proj.level, distanceBetween(proj.origin, proj.position), false, false);
    }
    if (mode == 0) {
      int hit = 0;
      int tileX = proj.getTileX();
      int tileY = proj.getTileY();

      Unit unit = Main.findUnitAt(tileX, tileY);
      if (unit != null) {
        unit.takeDamage(proj.origin, amount);
        hit = 1;
      }

      byte cellType = Main.getCell(tileX, tileY);
      // Destructible cells break only when no saved mission exists or Main.canAttack is positive;
      // cell type 41 instead sets off a radius 2 blast of power 100.
      if ((Main.isDestructibleCell(cellType)) && ((!Main.savedMissionExists) || (Main.canAttack > 0))) {
        if (cellType == 41) {
          explode(proj.getTileX(), proj.getTileY(), 100, 2, false);
        } else {
          create(Main.instance, (byte)18, 0, proj.position);
          Main.placeTile(tileX, tileY, (byte)20, false);
          // The tile and its left, upper and upper-left neighbours are redrawn.
          Main.markDirty(tileX, tileY);
          Main.markDirty(tileX - 1, tileY);
          Main.markDirty(tileX, tileY - 1);
          Main.markDirty(tileX - 1, tileY - 1);
        }
      } else if (hit == 0) {
        // When nothing was hit or broken, an impact effect is created, plus a type 22 entity on
        // terrain 48 while power is off.
        if ((Main.getTerrainAt(tileX, tileY) == 48) && (!Main.powerOn)) {
          create(Main.instance, (byte)22, 0, proj.position);
        }
        create(Main.instance, (byte)17, 0, proj.position);
      }
      Main.alertNearbyUnits(tileX, tileY, 6);
    } else {
      explode(proj.getTileX(), proj.getTileY(), amount, mode, false);
    }
    // Only a true flag balances the increment made by fireShot.
    if (flag) {
      activeCount -= 1;
      Main.updateSightings();
    }
  }
  public static final void explode(int x, int y, int power, int radius, boolean flag) {
    // On terrain 48 with power off nothing happens and busyCount is not raised.
    if ((Main.getTerrainAt(x, y) == 48) && (!Main.powerOn)) {
      return;
    }
    busyCount += 1;
    // The type 5 entity sits at the tile centre, with level radius + 1; its expiry in isAlive
    // calls finishPending.
    create(Main.instance, (byte)5, radius + 1, (long)((x << 16) + 32768) << 32 | ((y << 16) + 32768) & 0xffffffffL);
    explodeArea(x, y, power, radius, flag);
    Main.alertNearbyUnits(x, y, 6 * radius);
  }
  private static final void explodeArea(int x, int y, int power, int radius, boolean flag) {
    // Power drops by a tenth per tile of Manhattan distance: power 100, radius 2 gives 100 at the
    // centre, 90 one tile out and 80 at the edge.
    int step = power * 10 / 100;
    for (int yy = y - radius; yy <= y + radius; yy++) {
      if ((yy < Main.mapHeight) && (yy >= 0))
      {
        for (int xx = x - radius; xx <= x + radius; xx++) {
          if ((xx < Main.mapWidth) && (xx >= 0))
          {
            int dist = manhattan(yy - y, xx - x);
            if (dist <= radius) {
              // Cells two or more tiles inside the radius count as core and always become tile 19.
              affectCell(xx, yy, power - (Math.abs(y - yy) + Math.abs(x - xx)) * step, flag, dist <= radius - 2);
            } } } } }
    Main.markMapDirty();
  }
  private static final void affectCell(int x, int y, int power, boolean flag, boolean core) {
    Entity ent = Main.getActorAt(x, y);
    while (ent != null) {
      // The next link is read before the current entity can be removed.
      Entity nextEnt = ent.getLinked();

      if (ent.type == 0) {
        Unit unit = (Unit)ent;
        unit.takeDamage((long)((x << 16) + 32768) << 32 | ((y << 16) + 32768) & 0xffffffffL, power);
        // With flag set every unit in the cell is put to sleep; otherwise only on a roll below 40.
        if ((flag) || (Main.randomBelow(100) < 40))
          unit.sleep();
      } else if (!flag)
      {
        if ((ent.type == 7) || (ent.type == 10)) {
          ent.remove();
          Main.placeTile(x - 1, y, (byte)20, true);
        }
        else if ((ent.type == 8) || (ent.type == 11)) {
          ent.remove();
          Main.placeTile(x, y - 1, (byte)20, true);
        }
        else if ((ent.type == 15) || (ent.type == 14)) {
          ent.remove();
          // Terrain is sampled one row above the object's area, which is then refilled with tile
          // 19 and that terrain: two wide and five tall for type 15, six wide and two tall for
          // type 14.
          byte cellAttr = Main.getTerrainAt(x - (ent.type == 15 ? 1 : 4), y - (ent.type == 15 ? 4 : 1) - 1);
          int vert = ent.type == 15 ? 1 : 0;
          for (int xx = x - (vert != 0 ? 1 : 5); xx <= x; xx++) {
            for (int yy = y - (vert != 0 ? 4 : 1); yy <= y; yy++) {
              Main.placeTile(xx, yy, (byte)19, true);
              Main.setTile(xx, yy, cellAttr);
              Main.fixNeighbors(xx, yy, cellAttr);
            }
          }
        } else if ((ent.type == 12) || (ent.type == 13)) {
          ent.remove();
        }
      }
      ent = nextEnt;
    }
    // A core cell or one already at tile 20 becomes 19; other cells become 20.
    if ((!flag) && (Main.blastTerrain(x, y))) {
      byte tileType;
      if (core) {
        tileType = 19;
      } else if (Main.getCell(x, y) == 20) {
        tileType = 19;
      } else {
        tileType = 20;
      }
      Main.placeTile(x, y, tileType, false);
      if (Main.isMarked(x, y)) {
        // Marked cells report the hit with the marker value at the tile centre.
        Main.onMarkedCellHit(x, y, Main.getMarker((long)((x << 16) + 32768) << 32 | ((y << 16) + 32768) & 0xffffffffL));
      }
    }
  }
  public static final void endAction() {
    activeCount -= 1;
  }
  public static final boolean isIdle() {
    if ((activeCount == 0) && (busyCount == 0)) {
      return true;
    }
    return false;
  }
  public static final boolean noPending() {
    if (busyCount == 0) {
      return true;
    }
    return false;
  }
  public static final void finishPending() {
    // Pending text and Main.finishIfDone run once each time the count drops to zero.
    busyCount -= 1;
    if (busyCount == 0) {
      Main.consumePendingText();
      Main.finishIfDone();
    }
  }
  public Entity(Main game, byte type, int level)
  {
    this.game = game;
    this.type = type;
    this.level = level;
    this.birthTick = Main.getClockValue();
    this.spotted = false;
  }
  public static Entity create(Main main, byte entityType, int level, long position) {
    Entity ent = new Entity(main, entityType, level);
    // The entity is placed before it is returned. spotted stays false until set elsewhere.
    ent.moveTo(position);

    return ent;
  }
  public void onActivate() {}
  public void onUpdate() {}
  /**
   * Expired entities are removed here, so a false return means this call removed the entity; types
   * 7 to 16 and 20 never expire here.
   */
  public boolean isAlive() {
    switch (this.type) {
    case 2:
    case 3:
      int elapsed = currentTick() - this.birthTick;
      // Types 2 and 3 also lower Unit.damageLabelCount on expiry and can report all idle.
      if (elapsed > getTimeout()) {
        remove();
        Unit.damageLabelCount -= 1;
        // When shots and blasts are both finished, the label's expiry consumes pending text.
        if ((isIdle()) && (noPending()))
          Main.consumePendingText();
        return false;
      }
      break;

    case 5:
      elapsed = currentTick() - this.birthTick;
      // The blast lives 300 units past its 1000 * level animation: level 3 draws until 3000 and
      // expires after 3300.
      if (elapsed > 1000 * this.level + 300) {
        finishPending();
        remove();
        return false;
      }

      break;
    case 6:
      // Type 6 survives only while its tile is marked and the marker there is at most 10.
      if (Main.isMarked(getTileX(), getTileY())) {
        if (Main.getMarker((long)((getTileX() << 16) + 32768) << 32 | ((getTileY() << 16) + 32768) & 0xffffffffL) > 10) {
          remove();
          return false;
        }
      } else {
        remove();
        return false;
      }

      break;
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 20:
      break;
    case 19:
      // After this check type 19 falls through to the default timeout.
      if (noPending()) {
        Main.finishIfDone();
      }

    default:
      elapsed = currentTick() - this.birthTick;
      if (elapsed > getTimeout()) {
        remove();
        return false;
      }

      break;
    }
    return true;
  }

  /**
   * Types 2 and 3 sort at the maximum and type 5 just below, after all others; the rest sort by
   * tile row then column as y * 256 + x, so tile (3, 2) gives 515.
   */
  public int priority() {
    switch (this.type) {
    case 3:
      return Integer.MAX_VALUE;
    case 2:
      return Integer.MAX_VALUE;
    case 5:
      return Integer.MAX_VALUE - 2;
    }

    return (getTileY() << 8) + getTileX();
  }

  public boolean isRemovable()
  {
    return true;
  }
  public boolean blocksSprite(Entity other) {
    return false;
  }
  /**
   * Only type 16 is solid, so isOccupiedAt considers no other type of this class.
   */
  public boolean isSolid() {
    switch (this.type) {
    case 16:
      return true;
    }
    return false;
  }
  public void draw() {
    // With Main.rightHalfDark on, nothing at tile column 12 or beyond is drawn.
    if ((Main.rightHalfDark) && (getTileX() >= 12)) {
      return;
    }
    switch (this.type) {
    case 2:
      Main.drawUnitLabel(this, this.pixelX, this.pixelY);
      break;
    case 3:
      Main.drawUnitLabel(this, this.pixelX, this.pixelY);
      break;
    case 5:
      int elapsed = currentTick() - this.birthTick;
      if (elapsed < 1000 * this.level) {
        Main.drawExplosion(this.pixelX, this.pixelY, this.level << 3, currentTick() - this.birthTick, 1000 * this.level);
      }

      break;
    case 6:
      if (this.spotted)
        Main.drawMapSprite(this.pixelX, this.pixelY, 24, Main.getClockTime(), 3, 3, 8, 8, false, false);
      break;
    case 9:
      Main.drawSelectionRing(this);
      break;
    case 16:
      Main.drawMapSprite(this.pixelX, this.pixelY, 91, Main.getClockTime(), 0, 0, 8, 8, false, false);
      break;
    case 17:
    case 18:
      Main.drawEffect(this);
      break;
    case 19:
      Main.drawRing(this.pixelX, this.pixelY, 12, currentTick() - this.birthTick, getTimeout(), this.level);
      break;
    case 20:
      Main.drawMapSprite(this.pixelX, this.pixelY, 106, Main.tickCount >> 1 & 0x1, 0, 0, 0, 0, false, false);
      break;
    case 22:
      // Pixels become a tile index plus one at 12 pixels per tile: pixelX 30 gives ix 3, drawn at
      // 36.
      int ix = 1 + this.pixelX / 12;
      int iy = 1 + this.pixelY / 12;
      Main.drawFrameAt(Main.graphics, 93, ix * 12, iy * 12, 1);
      int age = currentTick() - this.birthTick;
      // During the first half of its life, extra frames are drawn 6 pixels down when the left
      // neighbour's terrain has column 3 of table 8 equal to 1, and 6 pixels right for the upper
      // neighbour.
      if (age < (getTimeout() >> 1)) {
        boolean hasLeft = 1 == Main.getTableValue(8, Main.getTerrainAt(ix - 1, iy), 3);
        boolean hasUp = 1 == Main.getTableValue(8, Main.getTerrainAt(ix, iy - 1), 3);
        if (hasLeft) {
          Main.drawFrameAt(Main.graphics, 93, ix * 12, 6 + iy * 12, 1);
        }
        if (hasUp) {
          Main.drawFrameAt(Main.graphics, 93, 6 + ix * 12, iy * 12, 1);
        }
      }
    }
    // Types 7, 8, 12 and 13 add one map sprite with fixed offsets and sizes, types 8 and 13 with
    // flip argument 1; every other type returns at the default.
    int px;
    int py;
    int sprite;
    int flip;
    int offX;
    int offY;
    int width;
    int height;
    switch (this.type) {
    case 7:
      px = this.pixelX; py = this.pixelY + 12; sprite = 74; flip = 0; offX = 5; offY = -8; width = 26; height = 15; break;
    case 8:
      px = this.pixelX + 12 - 2; py = this.pixelY + 6 - 4; sprite = 74; flip = 1; offX = -6; offY = 3; width = 15; height = 26; break;
    case 12:
      px = this.pixelX + 6; py = this.pixelY; sprite = 96; flip = 0; offX = 0; offY = 6; width = 18; height = 13; break;
    case 13:
      px = this.pixelX; py = this.pixelY + 6; sprite = 96; flip = 1; offX = 0; offY = 6; width = 13; height = 18; break;
    default:
      return;
    }

    Main.drawMapSprite(px, py, sprite, flip, offX, offY, width, height, false, false);
  }
  /**
   * Used by types 2, 3, 19, 22 and the default case of isAlive; type 5 uses its level-based limit
   * instead.
   */
  public final int getTimeout() {
    if (this.type == 19)
      return 2000;
    if (this.type == 22)
      return 500;
    return 1000;
  }
  /**
   * Walks back through prev links past entities whose inWorld is false; null means no active
   * entity lies before this one.
   */
  public final Entity findPrevActive() {
    if (this.prev == null)
      return null;
    if (this.prev.inWorld)
      return this.prev;
    return this.prev.findPrevActive();
  }
  public final Entity findNextActive() {
    if (this.next == null)
      return null;
    if (this.next.inWorld)
      return this.next;
    return this.next.findNextActive();
  }
  public final void remove() {
    Main.removeEntity(this);
  }
  public final void activate() {
    this.inWorld = true;
    this.lastTick = currentTick();
    onActivate();
  }
  public final void deactivate() {
    this.inWorld = false;
    // The next link is left in place.
    this.prev = null;
  }
  public final void tick() {
    // Runs at most once per clock value; when isAlive removes the entity, lastTick is not updated.
    int now = currentTick();
    if (this.lastTick == now) {
      return;
    }
    if ((!isAlive()) || (!this.inWorld)) {
      return;
    }
    if (!this.needsUpdate) {
      this.lastTick = now;
      return;
    }
    onUpdate();
    this.lastTick = now;
  }
  public static int currentTick() {
    return Main.getClockValue();
  }
  public final void reposition() {
    Entity ap = findPrevActive();
    Entity an = findNextActive();
    int pr = priority();
    // The list ascends by priority: the entity is moved when the next active one does not rank
    // strictly higher or the previous one ranks higher, so a tie with the next entity also moves
    // it.
    if (((an != null) && (an.priority() <= pr)) || ((ap != null) && (ap.priority() > pr))) {
      Main.unlinkEntity(this);
      Main.insertSorted(this, ap, an);
    }
  }
  public static final void link(Entity prevEnt, Entity nextEnt) {
    // Either side may be null, so list ends can be joined.
    if (prevEnt != null)
      prevEnt.next = nextEnt;
    if (nextEnt != null)
      nextEnt.prev = prevEnt;
  }
  public final void moveTo(long pos) {
    // The position is set first so Main.insertEntity sees the final coordinates.
    setPosition(pos);

    Main.insertEntity(this);
  }
  public final void setPosition(long pos) {
    // An unchanged position skips recomputing pixel fields and list order.
    if (this.position == pos) {
      return;
    }
    long oldPos = this.position;
    this.position = pos;
    this.posX = ((int)(this.position >> 32));
    this.posY = ((int)this.position);
    this.pixelX = Main.fixedToPixel(this.posX);
    this.pixelY = Main.fixedToPixel(this.posY);
    // Inactive entities only update their fields; re-sorting and Main.moveEntity are for active
    // ones.
    if (!this.inWorld) {
      return;
    }
    reposition();
    Main.moveEntity(this, oldPos);
  }
  public final int getTileX() {
    // The arithmetic shift floors negative coordinates to the tile below.
    return this.posX >> 16;
  }
  public final int getTileY() {
    return this.posY >> 16;
  }
  public final byte resolveKind() {
    // Negative indices are followed recursively until a non-negative one, which is returned.
    if (this.linkIndex < 0)
      return Main.getActorBySlot(this.linkIndex).resolveKind();
    return this.linkIndex;
  }
  public final Entity getLinked() {
    if (this.linkIndex >= 0) return null;
    return Main.getActorBySlot(this.linkIndex);
  }
  public final boolean isOccupiedAt(int x, int y) {
    Entity ent = Main.getActorAt(x, y);
    while (ent != null) {
      // Another entity blocks only if it is solid and this entity's blocksSprite accepts it.
      if ((ent != this) && (ent.isSolid()) && (blocksSprite(ent)))
        return true;
      ent = ent.getLinked();
    }
    return false;
  }
}
