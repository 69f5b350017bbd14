#!/usr/bin/env python3
"""Writes src/main/resources/levels, the campaign's maps, in the format Main reads.

File (Main.readChunk("/levels", index, false): no header): a list of chunks, each an unsigned
16-bit big-endian length and that many bytes; a length of 0 ends the list. Chunk n is level n:
Main.selectMission(selectedMission) puts the level list's value into Main.levelToLoad, runLoadPhase step 1 reads
that chunk into the buffer and step 2 parses it with readLevel(buffer, 0, false), and
loadLevelState(selectedMission) reads the same level's row of /db table 10 (its objectives) and makes
it Main.canAttack, which picks the level's hard-coded rules (triggerAction, onUnitKilled, ...).
The level list has 8 entries (Main.getMissionCount), so there are 8 chunks, levels 0..7.
(The "skirmish" is the saved game: record store "skirmishfile", written by writeLevel and read
back by readLevel(..., true); it reads no chunk of this file.)

One chunk (Main.readLevel, in this order; 4-byte integers are little-endian, Main.readInt):
  1 byte width W, 1 byte height H (W * H <= 2193, the size of Main's map arrays)
  terrain layer: 4 bytes (not read), then W * H bytes row by row, through Main.setTile
      (/db table 8 says what each byte does; 2 floor, 32 wall, 57 closed door, 56 open door)
  cell layer: 4 bytes (not read), then W * H bytes row by row, through Main.applyTile:
      1..13 spawn a unit and leave the cell empty:
         2 the next hero of the party (Main.actors, made by createHeroes; in order)
         3..9 an enemy of unit type 7..13 (3 Guard, 4 Soldier, 5 Officer, 6 Worker,
              7 Commandant, 8 Civilian, 9 Hostage (only on level 5)); 10 a prisoner
              (Main.prisoners, hero types 1..6 in slot order)
         11..13 a Contact, drawn as a camera (type 14), facing 4/2/8 under a wall, 2/1/4
              elsewhere
      99..101 a random enemy (not used here)
      78..87 a route cell: route r = value - 78; the first such cell in row order is the
             route's start (setRouteStart). An enemy next to a route cell (left, right, above or
             below) walks onto it on its first turn and joins that route (Main.loadCellLayer)
      88..92 the position of alarm key k = value - 88 (setKeyPosition; Main.keyPositions holds
             5, so 93..97 must not be used); a camera that sees a hero gives the keys whose
             position it can see to every enemy (collectKeys)
      anything else is kept as an object on the cell (/db table 9)
  marker layer: 4 bytes = the number of markers kept, then W * H bytes row by row, through
      Main.placeTile (0 = none; 26 and above are dropped):
         1..5 an objective marker (what it does depends on the level: Main.triggerAction);
              6 must not be used (isObjectiveOpen reads hitboxes[5] of 5 rows)
         16 a route stop: an enemy arriving here on a route cell (re)starts that route in
            patrol mode (Main.onCell); 17, 18 the same in alarm modes
         19 the enemy on this cell wanders (patrol mode 1)
         22..25 turn the unit on this cell to face up / right / down / left (not kept)
         12 on level 6: the cell that marker 1 opens (setTile 60)
  routes: 1 byte count, then per route: 1 byte route number (0..9), 4 bytes length L, L steps:
      1 up, 2 right, 4 down, 8 left (a move), 99 a stop, 100 + k a door of key k (an alarmed
      enemy holding key k heads for the step after it; a patrol stops there). Every route ends
      with 99: a route's step index may run one past its last move (Main.peekStep).

Each map is written as rows of characters (LEGEND) plus a list of markers and routes.
"""
import os, struct

# character -> (terrain byte, cell byte)
LEGEND = {
    '#': (32, 0),    # wall
    '.': (2, 0),     # floor
    'D': (57, 0),    # closed door (a hero facing it opens it with "use"; enemies open it too)
    'O': (56, 0),    # open door
    'H': (2, 2),     # a hero of the party (four per level: createHeroes makes four)
    'g': (2, 3),     # Guard (type 7)
    's': (2, 4),     # Soldier (type 8)
    'o': (2, 5),     # Officer (type 9)
    'b': (2, 7),     # Commandant (type 11)
    'p': (2, 10),    # prisoner (Main.prisoners, types 1..6 in slot order)
    'C': (2, 11),    # Contact / camera (type 14), under a wall: faces down
    'k': (2, 88),    # alarm key 0
}
for r in range(10):
    LEGEND[str(r)] = (2, 78 + r)    # a cell of route r

UP, RIGHT, DOWN, LEFT, STOP = 1, 2, 4, 8, 99
ROUTE_STOP, WANDER, FACE_UP = 16, 19, 22

# The guard on route 0 patrols two cells right and back: 0 at the route's first and last cell
# carry route-stop markers, so each arrival starts the next leg (Main.onCell needs the route cell
# under the stop). The soldier on route 1 steps onto its start cell and waits there; when a
# camera raises the alarm (key 0), it runs three cells left to the door step of key 0 and stops;
# the next alarm (findKeyStep finds that door) takes it back to its post. Route steps are
# relative moves, so a route that did not come back to its start would drift a little further
# on every alarm.
PATROL = (0, [RIGHT, RIGHT, STOP, LEFT, LEFT, STOP])
ALARM_RUN = (1, [LEFT, LEFT, LEFT, 100 + 0, RIGHT, RIGHT, RIGHT, STOP])
PATROL_MARKERS = {(4, 9): ROUTE_STOP, (6, 9): ROUTE_STOP}
HEROES_FACE_UP = {(2, 13): FACE_UP, (3, 13): FACE_UP, (2, 14): FACE_UP, (3, 14): FACE_UP}

def base_map(top_right_room):
    """The shared layout: a camera room (top left) and a target room (top right) joined by a
    door, a patrol corridor in the middle, the party behind a wall at the bottom left."""
    return [
        '################',
        '#C.....#.......#',
        '#k.....#' + top_right_room[0] + '#',
        '#......#' + top_right_room[1] + '#',
        '#......D' + top_right_room[2] + '#',
        '#......#.......#',
        '####.#####.#####',
        '#..............#',
        '#...g.......s..#',
        '#...000.....1..#',
        '#..............#',
        '#.#######......#',
        '#..............#',
        '#.HH...........#',
        '#.HH...........#',
        '################',
    ]

def markers(*dicts):
    out = dict(HEROES_FACE_UP)
    for d in dicts:
        out.update(d)
    return out

LEVELS = [
    # Level 0: kill the officer (o) in the top right room (row 0, main); marker 4 is a bonus.
    dict(rows=base_map(['...o...', '.......', '.......']),
         markers=markers(PATROL_MARKERS, {(11, 13): 4}),
         routes=[PATROL, ALARM_RUN]),
    # Level 1: six prisoners in a row beside the party; a hero on a marker 1 frees the prisoner
    # below it (Main.freeAdjacentPrisoner: the first one found up, right, down, left of the current unit) and
    # the marker is cleared. The sixth does row 0 (main); then marker 2, right of the bonus
    # marker 3, is the meeting point (row 1).
    dict(rows=[row[:4] + 'pppppp' + row[10:] if y == 13 else row
               for y, row in enumerate(base_map(['.......', '.......', '.......']))],
         markers=markers(PATROL_MARKERS, {(x, 12): 1 for x in range(4, 10)},
                         {(11, 13): 3, (13, 13): 2}),
         routes=[PATROL, ALARM_RUN]),
    # Level 2: reach marker 1 in the top right room (main); markers 2 and 3 are bonuses.
    dict(rows=base_map(['...s...', '.......', '.......']),
         markers=markers(PATROL_MARKERS, {(13, 2): 1, (11, 13): 2, (13, 13): 3}),
         routes=[PATROL, ALARM_RUN]),
    # Level 3: reach marker 1 (main); the three markers 2 make one bonus.
    dict(rows=base_map(['...s...', '.......', '.......']),
         markers=markers(PATROL_MARKERS, {(13, 2): 1, (11, 13): 2, (12, 13): 2, (13, 13): 2}),
         routes=[PATROL, ALARM_RUN]),
    # Level 4: reach marker 1 (main); markers 3 and 4 are bonuses (2 only counts).
    dict(rows=base_map(['...s...', '.......', '.......']),
         markers=markers(PATROL_MARKERS, {(13, 2): 1, (5, 3): 2, (11, 13): 3, (13, 13): 4}),
         routes=[PATROL, ALARM_RUN]),
    # Level 5: kill the Commandant (b) (rows 0 and 1, main) within 30 turns; marker 1 also does
    # row 0, marker 3 is a bonus.
    dict(rows=base_map(['...b...', '.......', '.......']),
         markers=markers(PATROL_MARKERS, {(13, 2): 1, (11, 13): 3}),
         routes=[PATROL, ALARM_RUN]),
    # Level 6: the right part (columns 12..) is dark until marker 1 (in the camera room) is
    # reached; it opens the wall cell under marker 12 (tile 60) to markers 2 and 3. All three
    # are main, in order.
    dict(rows=[
        '################',
        '#C.....#....#..#',
        '#k.....#..s.#..#',
        '#......#....#..#',
        '#......D....#..#',
        '#......#....#..#',
        '####.#####.##..#',
        '#...........#..#',
        '#...g.......#..#',
        '#...000.....#..#',
        '#...........#..#',
        '#.####......#..#',
        '#...........#..#',
        '#.HH........#..#',
        '#.HH........#..#',
        '################',
    ], markers=markers(PATROL_MARKERS, {(3, 2): 1, (12, 10): 12, (13, 3): 2, (14, 12): 3}),
       routes=[PATROL]),
    # Level 7: kill both Commandants (b), or search the six markers 1 (row 0, main): the sixth
    # search finds the safe at the latest.
    dict(rows=base_map(['...b...', '.......', '.....b.']),
         markers=markers(PATROL_MARKERS, {(9, 2): 1, (14, 5): 1, (5, 12): 1, (7, 12): 1,
                                          (9, 12): 1, (11, 12): 1}),
         routes=[PATROL, ALARM_RUN]),
]

def kept(marker):
    """Whether Main.placeTile keeps the marker (and so counts it), as on a campaign level."""
    return 0 < marker < 26 and marker != 19 and not 22 <= marker <= 25

def level_bytes(level):
    rows = level['rows']
    height, width = len(rows), len(rows[0])
    assert all(len(row) == width for row in rows), rows
    assert width * height <= 2193
    terrain = bytearray(LEGEND[ch][0] for row in rows for ch in row)
    cells = bytearray(LEGEND[ch][1] for row in rows for ch in row)
    marks = bytearray(width * height)
    for (x, y), value in level['markers'].items():
        marks[x + y * width] = value
    count = sum(1 for value in marks if kept(value))
    out = bytearray([width, height])
    out += struct.pack('<i', 0) + terrain
    out += struct.pack('<i', 0) + cells
    out += struct.pack('<i', count) + marks
    out.append(len(level['routes']))
    for number, steps in level['routes']:
        assert steps[-1] == STOP
        out.append(number)
        out += struct.pack('<i', len(steps)) + bytes(steps)
    return out

def main():
    data = bytearray()
    for level in LEVELS:
        chunk = level_bytes(level)
        data += struct.pack('>H', len(chunk)) + chunk
    data += struct.pack('>H', 0)
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '../../src/main/resources/levels')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'wb').write(data)

if __name__ == '__main__':
    main()
