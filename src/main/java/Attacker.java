/**
 * A map marker that is either a player-driven cursor (mode 0 to 4, built by create) or a moving
 * projectile (mode -1, built by createAt); isAlive is true only for the projectile form.
 */
public final class Attacker extends Entity {
    public int startTileY;
    public int startTileX;
    private byte ownerFacing;
    public boolean atTile;
    private long shotB;
    private long shotA;
    private long shotC;
    public int range;
    public int pathLength;
    private final int kind;
    public boolean inRange;
    private int angle;
    public int mode;
    private int stepX;
    private int stepY;
    public int stepCount;
    public int segments;
    public boolean finished;
    public boolean fleeing;
    public boolean aggressive;
    public long origin;
    private int patience;
    private int startTime;
    public long targetPos;
    private int distance;
    public static final int SPREAD_SHORT = Main.B(5);
    public static final int SPREAD_MEDIUM = Main.B(6);
    public static final int SPREAD_LONG = Main.B(11);

    /**
     * Cursor constructor; kind is fixed at -1 so the projectile render switch never applies to
     * cursors.
     */
    private Attacker(Main main, byte group, int id, long position) {
        super(main, group, id);
        this.origin = position;
        this.kind = -1;
    }

    /**
     * The cursor starts on its own tile, so atTile and inRange begin true until updatePath
     * recomputes them.
     */
    public static Attacker create(Main main, byte group, int id, long position, int range, byte tileType, int mode) {
        Attacker attacker = new Attacker(main, group, id, position);
        attacker.atTile = true;
        attacker.range = range;
        attacker.inRange = true;
        attacker.ownerFacing = tileType;
        attacker.mode = mode;
        attacker.a(position);
        attacker.updatePath();
        Main.a_46(position);
        return attacker;
    }

    /**
     * Moves the cursor one tile per key, ignoring input while the controlled creature is in state
     * 6, 9 or 10.
     */
    private final void advance() {
        if (Main.b_20.state == 6 || Main.b_20.state == 10 || Main.b_20.state == 9) {
            return;
        }
        int key = Main.b_8();
        byte heldKey = (byte) Main.B_4();
        // A held key, when non-zero, overrides the key from b_8 so holding a direction keeps
        // moving.
        if (heldKey != 0) {
            key = heldKey;
        }
        if (key == 0) {
            return;
        }
        int newX = d_3() + Main.e(key);
        int newY = e_3() + Main.f(key);
        // Moves that would leave the map grid are dropped before any position is built.
        if (!(newX >= 0 && newX < Main.p_3 && newY >= 0 && newY < Main.q_2)) {
            return;
        }
        long startPos = this.origin;
        // Refuse to leave the start tile along the blocked axis
        if (this.mode != 2 && this.a_3 == 1 && Main.g(key) == this.ownerFacing && ((newX != d_3() && d_3() == ((int) (startPos >> 32)) >> 16) || (newY != e_3() && e_3() == ((int) startPos) >> 16))) {
            Main.e(Main.a_11(37));
            return;
        }
        // Tile index to 16.16 fixed point, centred: F_2 gives the tile origin and 32768 is half a
        // tile.
        int fixedX = Main.F_2(newX) + 32768;
        int fixedY = Main.F_2(newY) + 32768;
        // Positions pack x in the high 32 bits and y in the low 32 bits; the mask stops a negative
        // y from filling the x half with sign bits.
        long target = ((long) fixedX << 32) | (fixedY & 4294967295L);
        // In these modes the cursor may not be more than one step from its start position.
        if (((this.mode == 0 && Entity.a(Main.b_20.i_3())) || this.mode == 4 || this.mode == 1) && Entity.a(this.origin, target) > 1) {
            return;
        }
        if (Main.a_46(target)) {
            Main.k_9(fixedX - this.n, fixedY - this.o);
        }
        // The stored position is nudged by 2 in y only, so it sits just off the tile centre.
        int offsetY = 2;
        int offsetX = 0;
        long offset = (offsetY & 4294967295L) | ((long) offsetX << 32);
        long moved = ((long) (((int) (target >> 32)) + ((int) (offset >> 32))) << 32) | ((((int) target) + ((int) offset)) & 4294967295L);
        b(moved);
        updatePath();
        Main.f_10(d_3(), e_3());
        Main.V();
    }

    /**
     * atTile is false whenever the cursor stands on its own start tile, else it comes from Main.a;
     * inRange compares the path length with range inclusively.
     */
    public final void updatePath() {
        this.pathLength = Entity.a(this.origin, this.c);
        long pos = this.origin;
        this.atTile = (d_3() == ((int) (pos >> 32)) >> 16 && e_3() == ((int) pos) >> 16) ? false : Main.a(this.origin, this.c);
        this.inRange = this.pathLength <= this.range;
    }

    @Override // Entity
    public final int getPriority() {
        return 2147483646;
    }

    /**
     * Projectile constructor; distance is the Manhattan distance in fixed-point units between
     * start and target, and rendering divides by it.
     */
    private Attacker(Main main, byte group, int kind, long position, long targetPos, boolean fleeing, boolean aggressive) {
        super(main, group, kind);
        this.origin = position;
        this.targetPos = targetPos;
        this.startTime = Main.C_4();
        this.kind = kind;
        this.mode = -1;
        long pos = this.origin;
        this.startTileY = ((int) pos) >> 16;
        this.startTileX = ((int) (pos >> 32)) >> 16;
        // Kind 7 gets three tries before a blocked step stops it; every other kind stops on the
        // first.
        this.patience = kind == 7 ? 3 : 0;
        this.stepCount = 0;
        this.g = true;
        this.finished = false;
        this.fleeing = fleeing;
        this.aggressive = aggressive;
        long target = this.targetPos;
        long start = this.origin;
        int dx = ((int) (target >> 32)) - ((int) (start >> 32));
        int absDx = dx < 0 ? -dx : dx;
        int dy = ((int) target) - ((int) start);
        this.distance = absDx + (dy < 0 ? -dy : dy);
    }

    /**
     * segments must be non-zero: each step is the whole delta divided by twice the segment count,
     * e.g. dx 0x60000 with 3 segments gives 0x10000 per step.
     */
    public final void setSegments(int segments) {
        this.segments = segments;
        long target = this.targetPos;
        long start = this.origin;
        int dx = ((int) (target >> 32)) - ((int) (start >> 32));
        int dy = ((int) target) - ((int) start);
        this.stepX = dx / (segments << 1);
        this.stepY = dy / (segments << 1);
        // Each shot vector packs a sideways component (angle + 90) in the high half and an
        // along-track one in the low half, scaled by its spread.
        this.angle = Main.f(((long) dx << 32) | (dy & 4294967295L));
        int shortSpread = SPREAD_SHORT;
        int shortCross = Main.d(this.angle + 90, shortSpread);
        long shortAlong = Main.d(this.angle, shortSpread);
        this.shotA = (((long) shortCross << 32) | (shortAlong & 4294967295L));
        int mediumSpread = SPREAD_MEDIUM;
        int mediumCross = Main.d(this.angle + 90, mediumSpread);
        long mediumAlong = Main.d(this.angle, mediumSpread);
        this.shotB = (((long) mediumCross << 32) | (mediumAlong & 4294967295L));
        int longSpread = SPREAD_LONG;
        int longCross = Main.d(this.angle + 90, longSpread);
        long longAlong = Main.d(this.angle, longSpread);
        this.shotC = (((long) longCross << 32) | (longAlong & 4294967295L));
    }

    public static Attacker createAt(Main main, byte group, int kind, long position, long targetPos, boolean fleeing, boolean aggressive) {
        Attacker attacker = new Attacker(main, group, kind, position, targetPos, fleeing, aggressive);
        attacker.a(position);
        return attacker;
    }

    @Override // Entity
    public final boolean isInvincible() {
        return false;
    }

    @Override // Entity
    public final boolean update() {
        if (this.mode >= 0) {
            Creature creature = Main.b_20;
            if (creature != null && (creature.hasPendingMove() || creature.isPlanning()) && creature.isControlled()) {
                if (this.k + 120 > Entity.c_4()) {
                    return false;
                }
                advance();
            }
        } else if (this.finished) {
            h();
            return false;
        }
        return true;
    }

    @Override // Entity
    public final void render() {
        switch (this.mode) {
            case 0:
            case 1:
            case 3:
                Main.a(this, this.p - 2, this.q);
                break;
            case 2:
                Main.a_47(this, this.p - 2, this.q);
                break;
            case 4:
                Main.b(this, this.p - 2, this.q);
                break;
            default:
                if (this.stepCount > 0) {
                    int trailY = this.q - 12;
                    if (this.aggressive) {
                        long pos = this.origin;
                        // Distance covered so far, doubled, turned into an inset that grows up to
                        // 24 as the shot nears its target.
                        int travelled = (Math.abs(this.n - ((int) (pos >> 32))) + Math.abs(this.o - ((int) pos))) << 1;
                        int inset = Main.b(Main.d((travelled * 90) / this.distance, 24), 0);
                        Main.g_8(this.p - inset, trailY - inset);
                        break;
                    } else {
                        switch (this.kind) {
                            case 1:
                                Main.c(this.p, trailY, this.shotC, d.c);
                                break;
                            case 2:
                                Main.b(this.p, trailY, this.shotA, d.b);
                                break;
                            case 3:
                                Main.a(this.p, trailY, this.shotB, d.a);
                                break;
                            case 4:
                                long shot = this.shotA;
                                // Kind 4 draws with shotA reversed in both halves; each half is
                                // negated separately so the packing stays intact.
                                long negatedX = (-1) * ((int) (shot >> 32));
                                long negatedY = (-1) * ((int) shot);
                                Main.a(this.p, trailY, this.shotB, (negatedX << 32) | (negatedY & 4294967295L));
                                break;
                            case 5:
                                Main.a(this.p, trailY, this.shotC, d.a);
                                break;
                            case 6:
                                Main.c(this.p, trailY, this.shotC, d.d);
                                break;
                            case 7:
                                Main.h_9(this.p, trailY);
                                break;
                            case 13:
                                Main.b(this.p, trailY, this.shotA, d.e);
                                break;
                            default:
                                Main.a(this.p, trailY, this.shotB, 16777215);
                                break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Advances the projectile in time slices of at most half a step until the elapsed time is
     * covered, checking each tile it enters.
     */
    public final void walkPath() {
        this.stepCount = Entity.a(this.origin, this.c);
        int stepTime = 120;
        if (this.aggressive) {
            stepTime = 180;
        }
        // Example: stepTime 120, stepCount 2, elapsed 300 gives done 240, so the first slice is at
        // most 60.
        int elapsed = Main.C_4() - this.startTime;
        int done = stepTime * this.stepCount;
        int halfStep = stepTime >> 1;
        int slice = Main.c(halfStep, elapsed - done);
        int reached = done + slice;
        int blocked = 0;
        int x = this.n;
        int y = this.o;
        int currentTileX = this.n >> 16;
        int currentTileY = this.o >> 16;
        while (true) {
            if (reached >= elapsed) {
                break;
            }
            x += (this.stepX * slice) / stepTime;
            y += (this.stepY * slice) / stepTime;
            int nextTileX = x >> 16;
            int nextTileY = y >> 16;
            slice = Main.c(halfStep, elapsed - reached);
            reached += slice;
            int travelled = Math.abs(this.startTileY - nextTileY) + Math.abs(this.startTileX - nextTileX);
            if (nextTileX != currentTileX || nextTileY != currentTileY) {
                if (Entity.a(this, nextTileX, nextTileY, x, y, travelled)) {
                    // Tiles before the last two segments pass freely; from there on a random roll
                    // can end the flight, with 30 added to the odds on the final two segments.
                    if (travelled < this.segments - 1) {
                        currentTileX = nextTileX;
                        currentTileY = nextTileY;
                        continue;
                    }
                    int chance = this.aggressive ? 60 : 20;
                    if (travelled == this.segments - 1 || travelled == this.segments) {
                        chance += 30;
                    }
                    if (Main.c_5(100) < chance) {
                        blocked = 1;
                        break;
                    }
                    currentTileX = nextTileX;
                    currentTileY = nextTileY;
                } else {
                    blocked = 1;
                    if (this.patience > 0) {
                        // Reaching a tile of type 48 uses up all remaining patience, so the next
                        // decrement marks the shot finished.
                        if (Main.a_28(nextTileX, nextTileY) == 48) {
                            this.patience = 0;
                        }
                    }
                    break;
                }
            } else if (!Entity.b(this, nextTileX, nextTileY, x, y, travelled)) {
                blocked = 1;
                break;
            }
        }
        if (x != this.n || y != this.o) {
            // Leaving the map marks the projectile finished at once without moving it.
            if (x >= Main.p_3 << 16 || y >= Main.q_2 << 16 || x < 0 || y < 0) {
                Entity.e();
                this.finished = true;
                return;
            } else {
                if (Main.a_46(this.c)) {
                    Main.k_9(x - this.n, y - this.o);
                }
                b(((long) x << 32) | (y & 4294967295L));
            }
        }
        if (blocked != 0) {
            // Each blocked tick costs one patience; at zero or below the shot is stopped for good.
            this.patience--;
            if (this.patience <= 0) {
                Entity.a(this, true);
                this.finished = true;
            } else {
                Entity.a(this, false);
            }
        }
    }

    @Override // Entity
    public final boolean isBlockedBy(Entity entity) {
        // Dead creatures and type 16 never block; other non-creatures always do; live creatures
        // block if controlled, if h_2 is set, or on a roll of 25 or less out of 100.
        if (entity.a_3 == 0 && ((Creature) entity).isDead()) {
            return false;
        }
        if (entity.a_3 == 16) {
            return false;
        }
        if (entity.a_3 != 0) {
            return true;
        }
        Creature creature2 = (Creature) entity;
        return creature2.isControlled() || creature2.h_2 || Main.c_5(100) <= 25;
    }

    @Override // Entity
    public final boolean isAlive() {
        return this.mode < 0;
    }
}
