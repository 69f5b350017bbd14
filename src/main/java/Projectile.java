/**
 * Projectile entity. With {@code mode >= 0} it is steered tile by tile from the keys,
 * otherwise it flies from its start position towards {@code targetPos}.
 */
public final class Projectile extends Entity
{
    // === Lengths of the trail vectors (vecA, vecB, vecC) ===
    public static final int SWEEP_ANGLE_A      = Main.pixelToFixed(3);
    /**
     * Lengths passed to Main.scaledSin in setSpeed; together with the travel angle they set the
     * size of trail vectors vecA, vecB and vecC.
     */
    public static final int SWEEP_ANGLE_B      = Main.pixelToFixed(4);
    public static final int SWEEP_ANGLE_C      = Main.pixelToFixed(7);

    // === Instance fields ===
    public long             targetPos;
    public int              speed;

    public boolean          finished;
    public boolean          fixedDirection;

    private int             startTick;

    /**
     * Packed offsets (x << 32) | y, recomputed by setSpeed from the travel angle; draw picks one
     * by kind.
     */
    private long            vecA;
    private long            vecB;
    private long            vecC;
    /**
     * Integer division truncates toward zero, so distances shorter than speed << 1 give a step of
     * 0 on that axis.
     */
    private int             stepX; // step = (target - position) / (speed << 1)
    private int             stepY; // step = (target - position) / (speed << 1)

    private final int       kind;   // immutable after init

    private int             angle; // direction of travel
    public int              segments;
    /**
     * Set to 3 only for kind 7, otherwise 0; advance decrements it per obstruction and finishes
     * when it reaches zero or below.
     */
    private int             lives;          // Obstructions left before the projectile expires

    public int              tileY;          // Start tile Y position
    public int              tileX;          // Start tile X position

    public long             origin;         // Packed position: (x << 32) | y (fixed-point 16.16)
    public boolean          atTarget;
    public int              range;

    public int              distance;
    public boolean          inRange;
    private byte team;
    public int mode;

    /**
     * Cursor constructor: kind is fixed at -1, so draw never reaches the trail branch through kind
     * for this object.
     */
    private Projectile(Main main, byte side, int index, long position)
    {
        super(main, side, index);
        this.origin = position;
        kind = -1;
    }

    /**
     * Builds a keyboard-steered cursor; mode must be >= 0 for tick and draw to treat it as one,
     * and refreshRange runs once so distance and inRange are valid before the first move.
     */
    public static Projectile spawn(Main main, byte side, int index, long pos, int range, byte team, int mode)
    {
        Projectile proj = new Projectile(main, side, index, pos);

        proj.atTarget = true;
        proj.range = range;
        proj.inRange = true;
        proj.team = team;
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
            // Moves only when a unit is active and owned, and either has a task or is searching.
            if (unit != null && !(!unit.isCharging() ? !unit.isSearchingNow() : false) && unit.isOwned()) {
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
        if ((tx >= 0 && tx < Main.mapWidth && ty >= 0 && ty < Main.mapHeight ? true : false) == false) {
            return;
        }

        // When the direction's axis equals team and the cursor would leave the start tile on that
        // axis, a message is shown and the move is refused; mode 2 and non-type-1 entities are
        // exempt.
        if (mode != 2 && type == 1 && Main.oppositeDirection(dir) == team && (tx != getTileX() && getTileX() == (int) (origin >> 32 >> 16) || ty != getTileY() && getTileY() == (int) origin >> 16)) {
            Main.showText(Main.getString(37));
            return;
        }

        // 32768 is half a tile in 16.16, so the destination is the tile centre.
        int sx = Main.toFixed(tx) + 32768;
        int sy = Main.toFixed(ty) + 32768;

        // Masking y with 0xFFFFFFFFL keeps a negative y from sign-extending over the x half.
        long dest = (long) sx << 32 | sy & 0xFFFFFFFFL;

        // In modes 1 and 4, and in mode 0 for some unit types, the cursor may move at most one
        // tile from position.
        if ((mode == 0 && Entity.isMarked(Main.currentUnit.getMainType()) || mode == 4 || mode == 1) && Entity.distanceBetween(origin, dest) > 1) {
            return;
        }

        boolean flag = Main.scrollToCell(dest);
        if (flag) {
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
        // Recomputed after every move; atTarget needs line of sight only when the cursor is off
        // the start tile, and is false on it.
        distance = Entity.distanceBetween(origin, position);
        atTarget = !(getTileX() == (int) (origin >> 32) >> 16 && getTileY() == (int) origin >> 16) ? Main.isPathClear(origin, position) : false;

        inRange = distance <= range;
    }

    @Override
    public final int priority()
    {
        // Effectively unlimited range for this entity.
        return 2147483646;
    }

    /**
     * Free-flying constructor; mode -1 routes tick, draw and isMoving to projectile behaviour.
     * Start tile is taken from the 16.16 integer parts of position.
     */
    private Projectile(Main main, byte side, int kind, long position, long targetPos, boolean fixedDirection)
    {
        super(main, side, kind);
        this.origin = position;
        this.targetPos = targetPos;
        startTick = Main.getClockValue();
        this.kind = kind;
        mode = -1;
        tileY = (int) position >> 16;
        tileX = (int) (position >> 32) >> 16;
        lives = kind == 7 ? 3 : 0;
        segments = 0;
        super.needsUpdate = true;
        finished = false;
        this.fixedDirection = fixedDirection;
    }

    @Override
    public final void draw()
    {
        switch (mode) {
            case 0:
            case 1:
            case 3:
                Main.drawAimMarker(this, cellX - 2, cellY);
                break;
            case 2:
                Main.drawMoveCursor(this, cellX - 2, cellY);
                break;
            case 4:
                Main.drawPlusMarker(this, cellX - 2, cellY);
                break;
            default:
                if (segments > 0) {
                    int y = cellY - 6;
                    switch (kind) {
                        case 1:
                            Main.drawTrail(cellX, y, vecC, Palette.bannerPalette);
                            break;
                        case 2:
                            Main.drawBurst(cellX, y, vecA, Palette.tilePalette);
                            break;
                        case 3:
                            Main.drawGlowAt(cellX, y, vecB, Palette.fontPalette);
                            break;
                        case 4:
                            // Kind 4 passes vecA with both halves negated, reversing the sweep
                            // vector as the trail colour argument.
                            Main.drawLink(cellX, y, vecB, (long) ((int) (vecA >> 32) * -1) << 32 | (int) vecA * -1 & 0xFFFFFFFFL);
                            break;
                        case 5:
                            Main.drawGlowAt(cellX, y, vecC, Palette.fontPalette);
                            break;
                        case 6:
                            Main.drawTrail(cellX, y, vecC, Palette.shadowPalette);
                            break;
                        case 7:
                            Main.drawSparkles(cellX, y);
                            break;
                        case 13:
                            Main.drawBurst(cellX, y, vecA, Palette.highlightPalette);
                            break;
                        default:
                            Main.drawVectorLine(cellX, y, vecB, 16777215);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public final void onUpdate()
    {
        // segments counts tiles from the start; each tile takes 120 ticks (15 << 3), so after 250
        // ticks with 2 segments turns is min(60, 10) = 10.
        segments = Entity.distanceBetween(origin, position);
        int tick = Main.getClockValue() - startTick;
        int beatsPerTile = 15 << 3;
        int turns = Main.minInt(60, tick - (beatsPerTile * segments));
        int traveled = beatsPerTile * segments + turns;

        int pX = posX;
        int pY = posY;

        boolean obstruct = false;
        int prevMapX2 = posX >> 16;
        int prevMapY2 = posY >> 16;
        int mapX;
        int mapY;
        // Move in chunks of at most 60 ticks; stop at the first obstruction
        while (traveled < tick) {
            int elapsed = turns;

            pX += stepX * elapsed / beatsPerTile;
            pY += stepY * elapsed / beatsPerTile;
            mapX = pX >> 16;
            mapY = pY >> 16;
            turns = Main.minInt(60, tick - traveled);
            traveled += turns;

            int drX = tileY - mapY;
            int dstX = tileX - mapX;
            // Manhattan distance in tiles from the start tile; compared against speed below.
            int d = (drX < 0 ? -drX : drX) + (dstX < 0 ? -dstX : dstX);
            if (mapX == prevMapX2 && mapY == prevMapY2) {
                if (Entity.checkBlocked(this, mapX, mapY, pX, pY, d)) {
                    continue;
                }

                obstruct = true;
                break;
            } else if (Entity.isBlocked(this, mapX, mapY, pX, pY, d)) {
                // Within speed-1 tiles a passable tile never obstructs; at the edge (speed-1 or
                // speed) the stop chance rises from 20% to 50%.
                if (d < speed - 1) {
                    prevMapX2 = mapX;
                    prevMapY2 = mapY;
                    continue;
                }

                int l = 20;
                if (d == speed - 1 || d == speed) {
                    l += 30;
                }

                if (Main.randomBelow(100) >= l) {
                    prevMapX2 = mapX;
                    prevMapY2 = mapY;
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

            boolean flag = Main.scrollToCell(position);
            if (flag) {
                Main.scrollRain(pX - posX, pY - posY);
            }

            setPosition((long) pX << 32 | pY & 0xFFFFFFFFL);
        }

        if (obstruct) {
            // Each obstruction costs one life; with lives starting at 0 the first obstruction
            // finishes it.
            lives--;
            if (lives <= 0) {
                Entity.actMonster(this, true);
                finished = true;
                return;
            }

            Entity.actMonster(this, false);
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
            if (!unit.isOwned() && !unit.ready) {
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
     * Must run after targetPos and position are set; speed 0 divides by zero. Also derives the
     * angle and all three trail vectors.
     */
    public final void setSpeed(int speed)
    {
        this.speed = speed;
        int x = (int) (targetPos >> 32) - (int) (origin >> 32);
        int y = (int) targetPos - (int) origin;
        stepX = x / (speed << 1);
        stepY = y / (speed << 1);
        angle = Main.pointAngle((long) x << 32 | y & 0xFFFFFFFFL);

        // Cosine via sin(angle + 90) fills the x half, sin(angle) the y half.
        vecA = (long) Main.scaleSine(angle + 90, SWEEP_ANGLE_A) << 32 | Main.scaleSine(angle, SWEEP_ANGLE_A) & 0xFFFFFFFFL;
        vecB = (long) Main.scaleSine(angle + 90, SWEEP_ANGLE_B) << 32 | Main.scaleSine(angle, SWEEP_ANGLE_B) & 0xFFFFFFFFL;
        vecC = (long) Main.scaleSine(angle + 90, SWEEP_ANGLE_C) << 32 | Main.scaleSine(angle, SWEEP_ANGLE_C) & 0xFFFFFFFFL;
    }

    public static Projectile spawnAt(Main main, byte side, int index, long pos, long target, boolean fixedDirection, boolean unused)
    {
        Projectile proj = new Projectile(main, side, index, pos, target, fixedDirection);
        proj.moveTo(pos);

        return proj;
    }

}
