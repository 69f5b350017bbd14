/**
 * Projectile entity. With {@code mode >= 0} it is steered tile by tile from the keys,
 * otherwise it flies from its start position towards {@code targetPos}.
 */
public final class Projectile extends Entity
{
    // === Lengths of the trail vectors (shortTrail, midTrail, longTrail) ===
    /**
     * Passed to Main.scaleSine in setShotDistance; together with the travel angle they set the
     * size of each trail vector.
     */
    public static final int SHORT_TRAIL_LENGTH      = Main.pixelToFixed(3);
    public static final int MID_TRAIL_LENGTH      = Main.pixelToFixed(4);
    public static final int LONG_TRAIL_LENGTH      = Main.pixelToFixed(7);

    // === Instance fields ===
    public long             targetPos;
    public int              shotDistance;

    public boolean          finished;
    public boolean          firedByOwned;

    private int             startTick;

    /**
     * Packed offsets (x << 32) | y, recomputed by setShotDistance from the travel angle; draw picks
     * one by kind.
     */
    private long            shortTrail;
    private long            midTrail;
    private long            longTrail;
    /**
     * step = (targetPos - origin) / (shotDistance << 1) on each axis. Integer division truncates
     * toward zero, so distances shorter than shotDistance << 1 give a step of 0 on that axis.
     */
    private int             stepX;
    private int             stepY;

    private final int       kind;

    private int             angle; // direction of travel
    public int              tilesFlown;
    /**
     * Set to 3 only for kind 7, otherwise 0; onUpdate decrements it per obstruction and finishes
     * when it reaches zero or below.
     */
    private int             lives;

    public int              startTileY;
    public int              startTileX;

    public long             origin;         // Packed position: (x << 32) | y (fixed-point 16.16)
    public boolean          hasClearLine;
    public int              range;

    public int              distance;
    public boolean          inRange;
    private byte shooterDirection;
    public int mode;

    /**
     * Cursor constructor: kind is fixed at -1, so draw never reaches the trail branch through kind
     * for this object.
     */
    private Projectile(Main main, byte entityType, int index, long position)
    {
        super(main, entityType, index);
        this.origin = position;
        kind = -1;
    }

    /**
     * Builds a keyboard-steered cursor; mode must be >= 0 for tick and draw to treat it as one,
     * and refreshRange runs once so distance and inRange are valid before the first move.
     */
    public static Projectile spawnCursor(Main main, byte entityType, int index, long pos, int range,
            byte shooterDir, int mode)
    {
        Projectile proj = new Projectile(main, entityType, index, pos);

        proj.hasClearLine = true;
        proj.range = range;
        proj.inRange = true;
        proj.shooterDirection = shooterDir;
        proj.mode = mode;
        proj.moveTo(pos);
        proj.refreshRange();

        Main.scrollToCell(pos);
        return proj;
    }

    @Override
    public final boolean isRemovable()
    {
        return false;
    }

    @Override
    public final boolean isAlive()
    {
        // Steered objects never report finished here; only free-flying ones (mode < 0) are removed
        // by returning false.
        if (mode >= 0) {
            Unit unit = Main.currentUnit;
            // Moves only when a unit is active and owned, and either is aiming or is picking a
            // unit.
            if (unit != null && (unit.isAiming() || unit.isPickingUnit()) && unit.isOwned()) {
                updateMove();
            }

        } else if (finished) {
            remove();
            return false;
        }

        return true;
    }

    private final void updateMove()
    {
        int state = Main.currentUnit.stateType;
        if (state == 6 || state == 10 || state == 9) {
            return;
        }

        int dir = Main.getDirectionMask();

        // A non-zero pointer direction overrides the key direction for this step.
        byte pointerDir = (byte) Main.readDirection();
        if (pointerDir != 0) {
            dir = pointerDir;
        }

        if (dir == 0) {
            return;
        }

        int tx = getTileX() + Main.directionDx(dir);
        int ty = getTileY() + Main.directionDy(dir);

        // Moves that would leave the map are dropped without feedback.
        if (!(tx >= 0 && tx < Main.mapWidth && ty >= 0 && ty < Main.mapHeight)) {
            return;
        }

        // When the move is opposite to shooterDirection and the cursor would leave the start tile
        // on that axis, a message is shown and the move is refused; mode 2 and non-type-1
        // entities are exempt.
        if (mode != 2 && type == 1 && Main.oppositeDirection(dir) == shooterDirection && (tx != getTileX() && getTileX() == (int) (origin >> 32 >> 16) || ty != getTileY() && getTileY() == (int) origin >> 16)) {
            Main.showText(Main.getString(37));
            return;
        }

        // 32768 is half a tile in 16.16, so the destination is the tile centre.
        int sx = Main.toFixed(tx) + 32768;
        int sy = Main.toFixed(ty) + 32768;

        // Masking y with 0xFFFFFFFFL keeps a negative y from sign-extending over the x half.
        long dest = (long) sx << 32 | sy & 0xFFFFFFFFL;

        // In modes 1 and 4, and in mode 0 with a melee weapon (Entity.isMeleeWeapon), the cursor
        // may move at most one tile from origin.
        if ((mode == 0 && Entity.isMeleeWeapon(Main.currentUnit.getWeapon()) || mode == 4 || mode == 1) && Entity.distanceBetween(origin, dest) > 1) {
            return;
        }

        if (Main.scrollToCell(dest)) {
            // Scrolling by the delta from the current pixel position keeps a followed cursor in
            // the same spot on screen.
            Main.scrollRain(sx - posX, sy - posY);
        }

        // Place the cursor two units below the tile centre
        long offset = (long) 0 << 32 | 2 & 0xFFFFFFFFL;
        // Adds the offset's x and y halves separately so a carry from y cannot leak into x.
        setPosition((long) ((int) (dest >> 32) + (int) (offset >> 32)) << 32 | (int) dest + (int) offset & 0xFFFFFFFFL);

        refreshRange();
        Main.selectCellAt(getTileX(), getTileY());
        Main.applyPendingChanges();
    }

    public final void refreshRange()
    {
        // Recomputed after every move; hasClearLine needs line of sight only when the cursor is off
        // the start tile, and is false on it.
        distance = Entity.distanceBetween(origin, position);
        hasClearLine = !(getTileX() == (int) (origin >> 32) >> 16
                && getTileY() == (int) origin >> 16) && Main.isPathClear(origin, position);

        inRange = distance <= range;
    }

    @Override
    public final int priority()
    {
        // Sorts after every tile-ordered entity and blast (Integer.MAX_VALUE - 2) and before the
        // damage labels (Integer.MAX_VALUE).
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Free-flying constructor; mode -1 routes isAlive, draw and isSolid to projectile behaviour.
     * Start tile is taken from the 16.16 integer parts of position.
     */
    private Projectile(Main main, byte entityType, int kind, long position, long targetPos,
            boolean ownedShooter)
    {
        super(main, entityType, kind);
        this.origin = position;
        this.targetPos = targetPos;
        startTick = Main.getClockValue();
        this.kind = kind;
        mode = -1;
        startTileY = (int) position >> 16;
        startTileX = (int) (position >> 32) >> 16;
        lives = kind == 7 ? 3 : 0;
        tilesFlown = 0;
        super.needsUpdate = true;
        finished = false;
        this.firedByOwned = ownedShooter;
    }

    @Override
    public final void draw()
    {
        switch (mode) {
            case 0:
            case 1:
            case 3:
                Main.drawAimMarker(this, pixelX - 2, pixelY);
                break;
            case 2:
                Main.drawMoveCursor(this, pixelX - 2, pixelY);
                break;
            case 4:
                Main.drawPlusMarker(this, pixelX - 2, pixelY);
                break;
            default:
                if (tilesFlown > 0) {
                    int y = pixelY - 6;
                    switch (kind) {
                        case 1:
                            Main.drawTrail(pixelX, y, longTrail, Palette.blueShotColors);
                            break;
                        case 2:
                            Main.drawBurst(pixelX, y, shortTrail, Palette.greenShotColors);
                            break;
                        case 3:
                            Main.drawGlowAt(pixelX, y, midTrail, Palette.redShotColors);
                            break;
                        case 4:
                            // Kind 4 passes shortTrail with both halves negated, reversing the sweep
                            // vector as the trail colour argument.
                            Main.drawLink(pixelX, y, midTrail, (long) ((int) (shortTrail >> 32) * -1) << 32 | (int) shortTrail * -1 & 0xFFFFFFFFL);
                            break;
                        case 5:
                            Main.drawGlowAt(pixelX, y, longTrail, Palette.redShotColors);
                            break;
                        case 6:
                            Main.drawTrail(pixelX, y, longTrail, Palette.yellowGreenShotColors);
                            break;
                        case 7:
                            Main.drawSparkles(pixelX, y);
                            break;
                        case 13:
                            Main.drawBurst(pixelX, y, shortTrail, Palette.pinkShotColors);
                            break;
                        default:
                            Main.drawVectorLine(pixelX, y, midTrail, 16777215);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public final void onUpdate()
    {
        // tilesFlown counts tiles from the start; each tile takes 120 ticks (15 << 3), so after 250
        // ticks with tilesFlown 2, turns is min(60, 10) = 10.
        tilesFlown = Entity.distanceBetween(origin, position);
        int tick = Main.getClockValue() - startTick;
        int beatsPerTile = 15 << 3;
        int turns = Main.minInt(60, tick - (beatsPerTile * tilesFlown));
        int traveled = beatsPerTile * tilesFlown + turns;

        int pX = posX;
        int pY = posY;

        boolean obstruct = false;
        int prevMapX = posX >> 16;
        int prevMapY = posY >> 16;
        int mapX;
        int mapY;
        // Move in chunks of at most 60 ticks; stop at the first obstruction
        while (traveled < tick) {
            pX += stepX * turns / beatsPerTile;
            pY += stepY * turns / beatsPerTile;
            mapX = pX >> 16;
            mapY = pY >> 16;
            turns = Main.minInt(60, tick - traveled);
            traveled += turns;

            int dy = startTileY - mapY;
            int dx = startTileX - mapX;
            // Manhattan distance in tiles from the start tile; compared against shotDistance below.
            int d = (dy < 0 ? -dy : dy) + (dx < 0 ? -dx : dx);
            if (mapX == prevMapX && mapY == prevMapY) {
                if (Entity.canPassOccupants(this, mapX, mapY, pX, pY, d)) {
                    continue;
                }

                obstruct = true;
                break;
            } else if (Entity.canFlyThrough(this, mapX, mapY, pX, pY, d)) {
                // Within shotDistance-1 tiles a passable tile never obstructs; at the edge
                // (shotDistance-1 or shotDistance) the stop chance rises from 20% to 50%.
                if (d < shotDistance - 1) {
                    prevMapX = mapX;
                    prevMapY = mapY;
                    continue;
                }

                int stopChance = 20;
                if (d == shotDistance - 1 || d == shotDistance) {
                    stopChance += 30;
                }

                if (Main.randomBelow(100) >= stopChance) {
                    prevMapX = mapX;
                    prevMapY = mapY;
                    continue;
                }

                obstruct = true;
                break;
            } else {
                // Tile 48 removes all remaining lives, so the next decrement ends the projectile.
                if (lives > 0 && Main.getTerrainAt(mapX, mapY) == 48) {
                    lives = 0;
                }

                obstruct = true;
                break;
            }
        }

        if (pX != posX || pY != posY) {
            // Leaving the map expires the projectile at once, before any obstruction is counted.
            if (pX >= Main.mapWidth << 16 || pY >= Main.mapHeight << 16 || pX < 0 || pY < 0) {
                Entity.endAction();
                finished = true;
                return;
            }

            if (Main.scrollToCell(position)) {
                Main.scrollRain(pX - posX, pY - posY);
            }

            setPosition((long) pX << 32 | pY & 0xFFFFFFFFL);
        }

        if (obstruct) {
            // Each obstruction costs one life; with lives starting at 0 the first obstruction
            // finishes it.
            lives--;
            if (lives <= 0) {
                Entity.resolveImpact(this, true);
                finished = true;
                return;
            }

            Entity.resolveImpact(this, false);
        }
    }

    @Override
    public final boolean blocksSprite(Entity other)
    {
        if (other.type == 0) {
            Unit unit;
            if ((unit = (Unit) other).isDead()) {
                return false;
            }
            if (!unit.isOwned() && !unit.spotted) {
                // Unowned, unflagged living units are hit only about 25% of the time.
                if (Main.randomBelow(100) > 25) {

                    return false;
                }
            }
        }

        if (other.type == 16) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isSolid()
    {
        if (mode >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Must run after targetPos and position are set; tiles 0 divides by zero. Also derives the
     * angle and all three trail vectors.
     */
    public final void setShotDistance(int tiles)
    {
        this.shotDistance = tiles;
        int x = (int) (targetPos >> 32) - (int) (origin >> 32);
        int y = (int) targetPos - (int) origin;
        stepX = x / (tiles << 1);
        stepY = y / (tiles << 1);
        angle = Main.pointAngle((long) x << 32 | y & 0xFFFFFFFFL);

        // Cosine via sin(angle + 90) fills the x half, sin(angle) the y half.
        shortTrail = (long) Main.scaleSine(angle + 90, SHORT_TRAIL_LENGTH) << 32 | Main.scaleSine(angle, SHORT_TRAIL_LENGTH) & 0xFFFFFFFFL;
        midTrail = (long) Main.scaleSine(angle + 90, MID_TRAIL_LENGTH) << 32 | Main.scaleSine(angle, MID_TRAIL_LENGTH) & 0xFFFFFFFFL;
        longTrail = (long) Main.scaleSine(angle + 90, LONG_TRAIL_LENGTH) << 32 | Main.scaleSine(angle, LONG_TRAIL_LENGTH) & 0xFFFFFFFFL;
    }

    public static Projectile spawnShot(Main main, byte entityType, int index, long pos, long target,
            boolean ownedShooter, boolean unused)
    {
        Projectile proj = new Projectile(main, entityType, index, pos, target, ownedShooter);
        proj.moveTo(pos);

        return proj;
    }

}
