"""The game-rule tables of /db: 8, 9, 10, 11, 12, 13, 14, 16 (make_db.py joins them with db_states.py,
which holds the state machine, the command slots (table 1) and the load masks (tables 5, 6, 7);
table 15 is read by nothing and stays empty).

TABLES = {number: (widths, rows)}: one width in bytes per column, then the rows. Main.loadDataTables
reads each value big-endian with only the first byte signed, so a width-1 column holds -128..127 and
-1 is written as 0xFF. getTableValue(n, row, column) reads these; rows are indexed by the ids below.

Ids used here (see also make_levels.py, which writes the maps that use them):
  unit types (table 12 row = Unit.unitType; names are strings 132 + type, see strings_en.txt):
    0 Commander (hero; its death loses the level: Main.onUnitKilled sets missionLost)
    1..6 the other heroes: Rifleman, Sapper, Medic, Scout, Sniper, Radio operator
         (Main.initHeroSlots gives the party 1, 2, 3, 0); tile 10 also spawns types 1..6 as
         prisoners (Main.prisoners)
    7 Guard, 8 Soldier, 9 Officer (level 0's target), 10 Worker, 11 Commandant (the target of
    levels 5 and 7), 12 Civilian (never spotted, never gets keys), 13 Hostage (Main.hostage; its
    death loses), 14 Contact, drawn as a camera (tiles 11..13; never moves; when it sees a hero
    it hands the alarm keys near it to every enemy: Main.collectKeys)
  weapons (table 13 row = Unit.typeIds[0], the "primary type"; -1 = none)
  armour (table 14 row = Unit.typeIds[1], the "secondary type"; -1 = none)
  terrain bytes (table 8 row = Main.getTerrainAt), cell bytes (table 9 row = Main.getCell)
  levels (table 10 row = Main.canAttack = the /levels chunk index = the level list's value)
"""

# ---------------------------------------------------------------------------------------------
# Table 8: terrain, one row per terrain byte 0..127 (a level's first layer; getTerrainAt gives 0
# off the map).
#   col 0  1 = a tall tile: drawn again over the sprites below it and its neighbours redrawn
#          (Main.getTileKind -> setTile, redrawTilesOverSprite)
#   col 1  1 = blocks sight and shots (Main.terrainBlocksSight -> blocksSight -> canSeeUnit, isPathClear,
#          canFlyThrough); also picks the neighbour's frame in drawTileLayers
#   col 2  1 = blocks walking (Main.isObstacleTile: isTileBlocked treats a true answer as blocked)
#   col 3  1 = a wall (Main.isWall: drawing, camera facing, placeTile's fill, blastTerrain turns a
#          shot-down wall into rubble 49)
FLOOR, WALL, LOW, VOID, OPEN_DOOR, CLOSED_DOOR = [0, 0, 0, 0], [1, 1, 1, 1], [1, 0, 1, 0], \
    [0, 1, 1, 0], [0, 0, 0, 0], [0, 1, 1, 0]

def terrain(tile):
    if tile == 0:
        return VOID             # outside the map (getTerrainAt(-1, y) is 0)
    if 1 <= tile <= 31:
        return FLOOR            # floors: sheet 11 frames 0..27 (2 is the plain floor), 28..31 edges
    if 32 <= tile <= 47:
        return WALL             # walls: drawTileLayers, sheets 16/17/18/63/64
    if 50 <= tile <= 55:
        return LOW              # low blocks (blastTerrain turns them into floor 2 when hit)
    if tile in (56, 58, 60):
        return OPEN_DOOR        # doors: handleUse turns 56/58/60 into 57/59/61 (closing)
    if tile in (57, 59, 61):
        return CLOSED_DOOR      # ... and 57/59/61 back into 56/58/60 (opening)
    if tile == 68:
        return VOID             # the black void (drawTile's random-pixel cell)
    return FLOOR                # 48 (its own rule in isObstacleTile), 49 rubble, 62..67, 69..127

TABLE_8 = ((1, 1, 1, 1), [terrain(tile) for tile in range(128)])

# ---------------------------------------------------------------------------------------------
# Table 9: cells, one row per cell byte 0..127 (a level's second layer, without the 0x80 mark bit;
# Main.getCell).
#   col 0  the getTileKind value for the cell (1 = tall, as table 8 col 0)
#   col 1  bits: 1 = blocks walking (Main.isSolid), 2 = blocks sight and shots (Main.cellBlocksSight),
#          4 = destroyed by a shot (Main.isDestructibleCell, Entity.resolveImpact: 41 explodes, the others
#          become debris 20)
OBJECT, CRATE, BARREL, NOTHING = [0, 1], [1, 1 | 2 | 4], [0, 1 | 4], [0, 0]

def cell(value):
    if value in (14, 15, 40):
        return CRATE            # big crates (40 does not block sight next to it: cellBlocksSight)
    if value == 41:
        return BARREL           # explodes when shot
    if value in (22, 23, 24, 29) or 30 <= value <= 39 or 42 <= value <= 77:
        return OBJECT           # furniture, consoles 30..33 (used from the next tile), entities
    return NOTHING              # 0, unit tiles 1..13, footprints 16..18, debris 19..21, small
                                # items 25..28, route cells 78..87, key cells 88..97, 98, the rest

TABLE_9 = ((1, 1), [cell(value) for value in range(128)])

# ---------------------------------------------------------------------------------------------
# Table 10: levels, one row per level 0..7 (Main.loadLevelState(level), row = Main.canAttack).
#   cols 0..4  the level's objective entries, packed into Main.objectiveRows rows in column order:
#              bit 32 set = no row (skipped); bit 16 = a main objective (counted in mainObjectiveCount;
#              Main.areRequiredObjectivesDone = isComplete needs every row below mainObjectiveCount done, so main
#              entries come first); the low 4 bits are the row's value (non-zero = a real row for
#              countCompletedOptionalObjectives). 0 = an empty row (written as 0, so no stale row from the
#              previous level is left).
#   col 5      not read
#   col 6      the level's turn par: computeScore's turn bonus is min(w, w * par / turns);
#              getTurnLimit(level) = 10 + par (level 6: par / 4) is the turn limit of levels 5..7
#              (Main.isMissionFailed: a failed objective), shown by showScore.
# What completes each row is written in the code per level (Main.triggerAction, onUnitKilled,
# showScore); the maps in make_levels.py put the markers and targets that the rows need:
MAIN = 16
TABLE_10 = ((1, 1, 1, 1, 1, 1, 1), [
    # level 0: row 0 kill the officer (type 9, onUnitKilled); row 1 marker 4 (+40 bonus points)
    [MAIN | 1, 2, 0, 0, 0, 0, 30],
    # level 1: row 0 markers 1 (six prisoners freed) (main); rows 1..3 marker 2 (after row 0),
    # marker 3 (+40), and a row only autoPlay2 completes
    [MAIN | 1, 2, 3, 4, 0, 0, 30],
    # level 2: row 0 marker 1 (main); rows 1, 2 markers 2, 3 (+20)
    [MAIN | 1, 2, 3, 0, 0, 0, 30],
    # level 3: row 0 marker 1 (main); row 1 marker 2 three times; row 2 a bonus score of 100
    [MAIN | 1, 2, 3, 0, 0, 0, 30],
    # level 4: row 0 marker 1 (main); row 1 (marker 2 only counts); rows 2, 3 markers 3, 4 (+20)
    [MAIN | 1, 2, 3, 4, 0, 0, 30],
    # level 5: rows 0 and 1 kill the Commandant (type 11) (main; marker 1 also does row 0);
    # row 2 marker 3; 10 + 20 = 30 turns, then row 1 fails
    [MAIN | 1, MAIN | 2, 3, 0, 0, 0, 20],
    # level 6: rows 0..2 markers 1 (opens the wall cell under marker 12 and lifts the dark right
    # half), 2, 3, all main, in that order (isObjectiveOpen shows marker n once row n-2 is done);
    # 80 / 4 = 20 turns to do row 0, then it fails
    [MAIN | 1, MAIN | 2, MAIN | 3, 0, 0, 0, 80],
    # level 7: row 0 kill every Commandant (type 11), or search the six markers 1 (the safe: the
    # sixth search, or a 1 in 4 chance each) (main)
    [MAIN | 1, 0, 0, 0, 0, 0, 30],
])

# ---------------------------------------------------------------------------------------------
# Table 11: score weights, one row (Main.computeScore). missionScore =
#   col 0 * (level + 1)              the level itself
#   col 1 * completed bonus rows     (countCompletedOptionalObjectives: rows from mainObjectiveCount on, done)
#   col 2 turn bonus cap             min(col 2, col 2 * par / turns)   (not after a loss)
#   col 3 * guards killed            (type 7, recordKill)
#   col 4 * soldiers, officers, workers killed (types 8..10)
#   col 5 * Commandants killed       (type 11)
#   col 6 * success                  (successFlag, set to 1 by updateState once all main rows
#                                     are done; not after a loss)
#   col 7 * heroes or prisoners lost (types 1..6; not after a loss)
#   col 8 * bonus points / 10        (addBonusPoints: markers worth 20 or 40)
# then halved on difficulty 0 and doubled on difficulty 2.
TABLE_11 = ((2, 2, 2, 2, 2, 2, 2, 2, 2), [
    [100, 100, 300, 20, 30, 60, 200, -50, 10],
])

# ---------------------------------------------------------------------------------------------
# Table 12: unit types, one row per type 0..14 (Unit's constructor, assignDefaults, equipForDifficulty,
# handleHeal, handleOrder).
#   col 0  maximum health (Unit.maxHealth; a hit of at least this may also stun)
#   col 1  moves per turn (Unit.maxMoves, minus the weight of its weapon and armour). Costs
#          (Unit.getTypeCost): turn 1, step 4, use 4, shoot 14, reaction shot 14, take over 15,
#          heal 20; an enemy patrols a route only with more than 18 left
#   col 2  default weapon (table 13 row, -1 none); types 7 and 8 may roll the next one or two
#          on difficulty 1 and 2 (equipForDifficulty)
#   col 3  default armour (table 14 row, -1 none)
TABLE_12 = ((1, 1, 1, 1), [
    [24, 40, 0, 0],     # 0  Commander: pistol, vest
    [20, 40, 1, -1],    # 1  Rifleman: rifle
    [20, 40, 2, -1],    # 2  Sapper: charges (type 2 or weapon 2 may use order 8: canHeal)
    [20, 40, 5, -1],    # 3  Medic: carbine (type 3 with weapon 5: +10 accuracy)
    [20, 44, 3, -1],    # 4  Scout: SMG (type 4 with weapon 3 or 5: +6 accuracy)
    [20, 40, 6, -1],    # 5  Sniper: sniper rifle
    [20, 40, 4, -1],    # 6  Radio operator: grenades (type 6 with weapon 4: +10 accuracy)
    [14, 30, 0, -1],    # 7  Guard: pistol
    [16, 30, 1, -1],    # 8  Soldier: rifle
    [16, 30, 0, 0],     # 9  Officer: pistol, vest
    [14, 30, 0, -1],    # 10 Worker: pistol (dropped when persuaded: Unit.handleBorrow)
    [24, 30, 1, 1],     # 11 Commandant: rifle, heavy armour
    [10, 30, -1, -1],   # 12 Civilian
    [16, 30, -1, -1],   # 13 Hostage
    [10, 0, -1, -1],    # 14 Contact (camera): never moves or shoots
])

# ---------------------------------------------------------------------------------------------
# Table 13: weapons, one row per weapon (Unit.typeIds[0]; Entity.rollDamage, damageOverDistance,
# scatterShot, resolveImpact, isUnlocked, isAllowed; Unit.setTarget, setWeapon).
#   col 0  the first level that has it (Entity.isUnlocked: above Main.canAttack it is not
#          offered; equipForDifficulty's roll keeps the default then)
#   col 1  damage span: a hit does (4..10) * span / 11 (the floor is 8 for blasts)
#   col 2  range in tiles: aim range, and beyond it accuracy falls with the square of the
#          distance; 1 = a melee weapon (Entity.isMeleeWeapon: hits the next tile directly)
#   col 3  0 = a bullet (damage falls with distance past the range), n > 0 = a blast of radius n
#   col 4  weight: taken off the carrier's moves per turn (setWeapon)
#   col 5  not read
#   col 6  who may carry it (Entity.isAllowed): 0 anyone, 1 heroes and the VIP, 2 the leader,
#          3 enemies, 4 the Commandant
# Weapons 4 and 7 have limited shots (5 - difficulty, Unit.shotsLeft).
TABLE_13 = ((1, 1, 1, 1, 1, 1, 1), [
    [0, 11, 6, 0, 0, 0, 0],     # 0 pistol
    [0, 14, 9, 0, 2, 0, 0],     # 1 rifle
    [3, 30, 3, 1, 2, 0, 1],     # 2 demolition charges (blast radius 1: also breaks walls)
    [0, 12, 5, 0, 1, 0, 0],     # 3 SMG
    [0, 22, 5, 1, 2, 0, 1],     # 4 grenades (blast radius 1, limited)
    [0, 13, 8, 0, 1, 0, 0],     # 5 carbine
    [0, 20, 12, 0, 3, 0, 1],    # 6 sniper rifle
    [4, 30, 8, 2, 4, 0, 4],     # 7 rocket launcher (blast radius 2, limited; no one starts with it)
])

# ---------------------------------------------------------------------------------------------
# Table 14: armour, one row per armour (Unit.typeIds[1]; Unit.setArmour, onTurnStart,
# draw, takeDamage via armourPoints).
#   col 0  not read
#   col 1  armour points: soaked up before health, refilled on setArmour; the blue bar
#   col 2  1 = regains col 5 points each turn, up to col 1
#   col 3  weight: taken off the wearer's moves per turn
#   col 4  not read
#   col 5  points regained per turn (with col 2 = 1)
TABLE_14 = ((1, 1, 1, 1, 1, 1), [
    [0, 8, 0, 2, 0, 0],     # 0 vest
    [0, 12, 0, 4, 0, 0],    # 1 heavy armour
    [0, 10, 1, 0, 0, 3],    # 2 shield (regains 3 a turn)
])

# ---------------------------------------------------------------------------------------------
# Table 16: ranks. Column 0 of rows 1..8 are rising total-score thresholds (Main.rankFor:
# the number reached, 0..8, names string 286 + rank in scoreSummary); row 0 is not read.
TABLE_16 = ((2,), [[0], [300], [700], [1200], [2000], [3000], [4500], [6500], [9000]])

TABLES = {
    8: TABLE_8,
    9: TABLE_9,
    10: TABLE_10,
    11: TABLE_11,
    12: TABLE_12,
    13: TABLE_13,
    14: TABLE_14,
    16: TABLE_16,
}
