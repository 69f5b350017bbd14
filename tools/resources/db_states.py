#!/usr/bin/env python3
"""The menu state machine of /db: tables 0, 1, 2, 3, 4 and the load masks of tables 5, 6 and 7.
make_db.py imports TABLES = {number: (widths, rows)}; every value is signed big-endian in its
column's width (Main.loadDataTables keeps the sign of the first byte).

Who reads what (Main.java):
  table 0  one row per state 0..39 (initState, deinitState, update, needsRepaint, scheduleDeadline,
           exist, fillModeTextPager):
             col 0 show action   runAction once, after the state's first painted frame
             col 1 thread start  1..3 -> startThread(0..2); 2 starts the loader (loadAll)
             col 2 timeout (ms)  > 0: command 60 is posted that long after entry
             col 3 always repaint  nonzero: render paints every frame (animated screens)
             col 4 type          1 = text pager (TextPager), 2 = list value (properties)
             col 5 entry action  runAction on entry, before the commands are built
             col 6 tick action   runAction every frame
             col 7 exit action   runAction on leaving
             col 8 pager box     items[col 8] (initItems: 1 = dialog box with "More", 2 = map box)
             col 9 pager text    0 = instance.getLabel(), n > 0 = string 188 + n
  table 1  one row per command 0..59 (addMenuAction, removeMenuAction, isMenuActionShown):
             col 0 slot: 0 left soft key, 1 right soft key, 3 right soft key when 1 is empty,
             5 FIRE and left soft key when 0 is empty, 2 = a row of the state's list menu.
  table 4  command rows (findCommandRow, getCommandValue, handleCommand, rebuildMenu):
             col 0 state, col 1 command, col 2 target, col 3 action, col 4 condition.
             The first row with the current state and the command wins.  Targets: 0 unhandled,
             -1 quit, -2 run the selected list row, -3 handled (stay), -4 back to the state this
             one was entered from, 1..39 a state, 40 + k sequence k (table 2).  A condition -n is
             the negation of n; 0 always passes.
  table 2  one row per sequence: col 0 first row in table 3 (runSequence).
  table 3  sequence rows: col 0 target, col 1 condition, col 2 action.  The first row whose
           condition passes runs its action, then its target (which may chain into another
           sequence); the scan has no end, so the last row of each sequence passes whenever the
           rows before it failed (condition 0 / alwaysTrue, or the negation of the row before).
  table 5  one row per string (333), col 0 a mask tested against the load group
           (countStringsMatching, advanceStringIndex).  -1 = every group: every string stays loaded.
  table 6  one row per frame (109), col 0 the same kind of mask for the images (isFrameNeeded).
  table 7  one row per sound effect (19), col 0 the same for the sounds (countSfxMatching).

Commands: negative numbers are keys (dispatchKeyAction: -1 up, -6 down, -2 left, -5 right, -8 FIRE,
-9 '7', -10 '9', -11 '1', -12 '3'); 0..59 are the soft-key and list commands that the masks of
initMenus show (their label is string 43 + command); 60 = state timeout, 61 = a key nothing else
took, 62 = sound volume changed (moveCursor), 63 = loading / turn step finished, 64 = options row
2, 66 = loader finished (loadAll), 67 = a hero was spotted, 69 = level ended (finishIfDone and
level events), 70 = pending message (consumePendingText), 72 = level event message
(setAnchorAndPause), 73 = check the end of the level (updateState, cheat codes), 74 = key '9' on a
unit, 75 = key '0' on a unit (canToggle).

Actions and conditions are named below (A, C) by the Main method that runAction / checkCondition
call for each code, so a change of those switches needs one line here.  State 1 ticks the
map's entities (Main.updateActors, action 57) during the player's turn.
"""

# ---- runAction codes (Main.runAction), by the method each one calls ---------------------------
A = {
    'clearPaused': 1, 'prepareChosenMission': 2, 'prepareSavedMission': 3, 'addScoreAndSave': 4,
    'adjustOption': 5, 'activateOption': 6, 'selectNextUnit': 7, 'orderAttack': 8,
    'toggleUseOrder': 9, 'none10': 10, 'cancelPendingOrder': 11, 'relayout': 12, 'toggleMoveOrder': 13,
    'selectUnitAtAim': 14, 'setUpHeroes': 15, 'initLanguages': 16, 'matchLanguage': 17,
    'loadLanguage': 18, 'nextLanguage': 19, 'previousLanguage': 20, 'toggleCursorMode': 21,
    'selectFirstPlayer': 22, 'orderPersuadeOrHeal': 23, 'startPlayerTurn': 24, 'activateEnemyUnits': 25,
    'incrementTurn': 26, 'ensureNonzeroTurnCount': 27, 'computeScore': 28, 'loadMissionResources': 29,
    'loadMenuResources': 30, 'loadRestartResources': 31, 'setupState': 32, 'startPlaying': 33,
    'resetTurnClock': 34, 'pausePlaying': 35, 'resumePlaying': 36, 'stopPlaying': 37,
    'resetMissionProgress': 38, 'resetLevelState': 39, 'tickPhase': 40, 'resetStep': 41,
    'advanceSaving': 42, 'updateTurn': 43, 'beginEnemyTurn': 44, 'runUpdate': 45, 'finishIfDone': 46,
    'playMenuTune': 47, 'toggleSound': 48, 'none49': 49, 'enableSoundIfFirstRow': 50, 'disableSound': 51,
    'none52': 52, 'restoreIdle': 53, 'suspendGame': 54, 'stopMenuTune': 55, 'none56': 56,
    'updateActors': 57,
}
# ---- checkCondition codes (Main.checkCondition); -n tests the negation ---------------------------
C = {
    'isMissionLost': 1, 'alwaysTrue': 2, 'hasSavedGame': 3, 'alwaysFalse': 4, 'hasPendingOrder': 5,
    'canActCurrent': 6, 'hasMoveOrder': 7, 'canTargetNext': 8, 'canResumeGame': 9, 'hasNoLanguage': 10,
    'canAttack': 11, 'isComplete': 12, 'hasOwnUnitAtAim': 13, 'isMissionNotWon': 14,
    'isCursorMode': 15, 'isCursorActive': 16, 'isCommanderSelected': 17, 'isMissionFailed': 18,
    'isNotUsingActors': 19, 'canHeal': 20, 'hasArmour': 21, 'canToggle': 22, 'isAnchorZero': 23,
}
def NOT(condition):
    return -condition

# ---- commands (label = string 43 + number, as tools/resources/strings_en.txt words them) -------
CONTINUE, YES, NO, SELECT, MENU, BACK, EXIT, CANCEL = 0, 2, 3, 4, 5, 6, 8, 9
RETRY, MORE, QUIT, NEXT = 12, 14, 15, 19
NEW_GAME, OPTIONS, HELP, RESUME_GAME = 32, 34, 52, 53
MOVE, ATTACK, USE, PERSUADE, HEAL, NEXT_UNIT = 37, 38, 39, 40, 41, 43
END_TURN, OBJECTIVES, SOUND, RESTART, QUIT_MISSION = 45, 48, 49, 50, 51
LANG_SELECT, LANG_EXIT = 58, 59
TIMEOUT, ANY_KEY, SOUND_CHANGED, STEP_DONE, OPTION_2, LOADED = 60, 61, 62, 63, 64, 66
SPOTTED, LEVEL_ENDED, MESSAGE, EVENT, CHECK_END, KEY_9, KEY_0 = 67, 69, 70, 72, 73, 74, 75
K_UP, K_DOWN, K_LEFT, K_RIGHT, K_1, K_3 = -1, -6, -2, -5, -11, -12

# ---- targets ---------------------------------------------------------------------------------
QUIT_APP, RUN_SELECTED, STAY, RETURN = -1, -2, -3, -4

# ---- table 1: slot of each command 0..59 (2 = list row unless listed) --------------------------
SLOTS = {
    CONTINUE: 5,  # "Continue": FIRE / left soft key
    YES: 5,       # "Yes": FIRE / left soft key
    NO: 1,        # "No": right soft key
    SELECT: 5,    # "Select": FIRE / left soft key (in the game only while a target is adjacent)
    MENU: 0,      # "Menu" (game): left soft key only, so FIRE stays with the unit
    BACK: 1,      # "Back": right soft key
    EXIT: 1,      # "Exit" (main menu): right soft key
    CANCEL: 1,    # "Cancel" the waiting order (game): right soft key
    RETRY: 5,     # "Retry" (mission failed)
    MORE: 5,      # "More": the pagers' focused command (initItems gives boxes 1..4 command 14)
    QUIT: 1,      # "Quit" (mission failed)
    NEXT: 3,      # "Next" unit (game): right soft key while neither Back nor Cancel is shown
    LANG_SELECT: 5,  # language menu: select (FIRE / left soft key; the menu draws its own labels)
    LANG_EXIT: 1,    # language menu: exit
}
TABLE1 = [(SLOTS.get(command, 2),) for command in range(60)]

# ---- table 0: one row per state ----------------------------------------------------------------
def S(show=None, thread=0, timeout=0, repaint=0, kind=0, entry=None, tick=None, exit=None,
      pager=0, text=0):
    """A table 0 row: (show, thread, timeout, repaint, type, entry, tick, exit, pager, text);
    the actions are given by name."""
    act = lambda name: A[name] if name else 0
    return (act(show), thread, timeout, repaint, kind, act(entry), act(tick), act(exit), pager, text)

PAGER, VALUES = 1, 2
DIALOG_BOX, MAP_BOX = 1, 2  # initItems: box 1 = dialog body with "More", box 2 = map message box
LOADER = 2                  # column 1: startThread(1) = loadAll

STATES = {
    0: S(),  # nothing (exitApp sets it before quitting)
    # 1 player's turn (map): entry startPlaying (lifecycle 3, clock), first frame resetTurnClock
    #   (clock reset, ensureMarkersUnlessResuming), every frame the map's entities (updateActors).
    1: S(show='resetTurnClock', repaint=1, entry='startPlaying', tick='updateActors'),
    # 2 in-game menu over the map: entry pausePlaying, first frame the menu tune (playMenuTune),
    #   stopped when leaving (stopMenuTune); the list is painted every frame, so the sound row
    #   shows its new word as soon as it is selected.
    2: S(show='playMenuTune', repaint=1, entry='pausePlaying', exit='stopMenuTune'),
    # 3 main menu: the menu tune on the first frame, stopped when leaving.
    3: S(show='playMenuTune', exit='stopMenuTune'),
    # 4 options (values: 0 difficulty, 1 sound); left/right change the value, Select/FIRE too.
    4: S(kind=VALUES),
    # 5 sound check after a change in the options: plays the tune for a second, stops it, back
    #   to 4. Paints only the soft keys over the options screen.
    5: S(timeout=1000, kind=VALUES, entry='playMenuTune', exit='stopMenuTune'),
    # 6 first loading (bar without a label: no string is loaded yet): entry relayout (layout,
    #   map buffer, menu rows), every frame loadMenuResources (updateLoading(1) -> 63).
    6: S(repaint=1, entry='relayout', tick='loadMenuResources'),
    # 7 "Quit" (title 58) with text string 189 (column 9 = 1), Yes / No: leave the failed mission.
    7: S(kind=PAGER, pager=DIALOG_BOX, text=1),
    # 8 "Do you want sound?" (string 219) on the loading picture, Yes / No.
    8: S(),
    # 9 leaving a mission (blank title bar): entry stopPlaying, exit resetMissionProgress, after
    #   100 ms on to 27.
    9: S(timeout=100, entry='stopPlaying', exit='resetMissionProgress'),
    # 10 splash: the first frame starts the loader thread (loadAll), which posts 66 when done.
    10: S(thread=LOADER, repaint=1),
    # 11 enemies' turn (map, no commands): entry startPlaying (updateTurn runs only in lifecycle
    #   3; the menu that leads here paused it), every frame updateTurn, which posts 63 at the end.
    11: S(repaint=1, entry='startPlaying', tick='updateTurn'),
    # 12 "Start a new game? Your saved game will be lost." (string 220), Yes / No.
    12: S(),
    # 13 "Save the game and quit?" (string 227) over the map, Yes / No (No asks 15).
    13: S(repaint=1),
    # 14 saving (bar, string 244): entry resetStep, every frame advanceSaving (writes the mission to
    #   "skirmishfile", posts 63 after 1.5 s).
    14: S(repaint=1, entry='resetStep', tick='advanceSaving'),
    # 15 "Quit this mission?" (string 226) over the map, Yes / No.
    15: S(repaint=1),
    # 16 "Do you really want to quit?" (string 189, drawQuitQuestion), Yes / No: exit the game.
    16: S(),
    # 17 first state (initMenus): entry initLanguages, matchLanguage once painted, timeout 1 ms
    #   -> sequence LANGUAGE.
    17: S(show='matchLanguage', timeout=1, entry='initLanguages'),
    # 18 language menu (paintLanguageMenu); up/down step, select loads the language.
    18: S(),
    # 19 mission list (values: mission 0..7, labels string 107 + n), title 75.
    19: S(kind=VALUES),
    # 20 score (title: mission name; text scoreSummary), Continue (mission list) / Back (menu).
    20: S(kind=PAGER, pager=DIALOG_BOX),
    # 21 mission accomplished (title 11; text the objectives): entry ensureNonzeroTurnCount, exit
    #   computeScore (for 20).
    21: S(kind=PAGER, pager=DIALOG_BOX, entry='ensureNonzeroTurnCount', exit='computeScore'),
    # 22 briefing (title 13; text the objectives, briefingObjectivesText), Continue / Back.
    22: S(kind=PAGER, pager=DIALOG_BOX),
    # 23 mission failed (title 12; text the objectives), Retry / Quit.
    23: S(kind=PAGER, pager=DIALOG_BOX),
    # 24 loading the mission's pictures, sounds and strings (bar, string 243): entry setupState,
    #   every frame loadMissionResources (updateLoading(flags) -> 63).
    24: S(repaint=1, entry='setupState', tick='loadMissionResources'),
    # 25 loading the mission itself (string 243): entry resetLevelState, every frame tickPhase
    #   (the /levels chunk, or the saved game, -> 63).
    25: S(repaint=1, entry='resetLevelState', tick='tickPhase'),
    # 26 back to the menus' resources (string 243) before the mission list (loadMenuResources).
    26: S(repaint=1, tick='loadMenuResources'),
    # 27 back to the menus' resources (string 243) before the main menu (loadMenuResources).
    27: S(repaint=1, tick='loadMenuResources'),
    # 28 loading group 7 (string 243) before restarting a mission: loadRestartResources -> 63.
    28: S(repaint=1, tick='loadRestartResources'),
    # 29 objectives during the game (title 2; text describeObjectives), Back.
    29: S(kind=PAGER, pager=DIALOG_BOX),
    # 30 start of the player's turn, "Turn n" (string 264) over the map: first frame runUpdate
    #   (all objectives done -> 73; clears the keys), every frame finishIfDone (-> 69);
    #   Continue, or 1.5 s -> 1.
    30: S(show='runUpdate', timeout=1500, repaint=1, tick='finishIfDone'),
    # 31 mission event message (getTitleText, string 225) over the map, Continue.
    31: S(repaint=1, kind=PAGER, pager=MAP_BOX),
    # 32 pending message (getPendingText) over the map, Yes / No (both close it).
    32: S(repaint=1, kind=PAGER, pager=MAP_BOX),
    # 33 pause (key '3'): entry suspendGame, exit restoreIdle; any key resumes. Paints only the
    #   soft keys over the frozen map (the map and menu while the MIDlet is paused).
    33: S(entry='suspendGame', exit='restoreIdle'),
    # 34 mission title (formatMissionName) and getLabel()'s text, Continue.
    34: S(kind=PAGER, pager=DIALOG_BOX),
    # 35 "End your turn?" (string 221) over the map, Yes / No.
    35: S(repaint=1),
    # 36 "Restart this mission?" (string 222) over the map, Yes / No.
    36: S(repaint=1),
    # 37 mission over, "Mission accomplished" / "Mission failed" (11 / 12) over the map, Continue.
    37: S(repaint=1),
    # 38 help topics (values 0..2, labels string 171 + n), title 95.
    38: S(kind=VALUES),
    # 39 help text (title 171 + topic; text getLabel()), Back.
    39: S(kind=PAGER, pager=DIALOG_BOX),
}
TABLE0 = [STATES[state] for state in range(40)]

# ---- tables 2 and 3: sequences --------------------------------------------------------------
# Each sequence is a list of rows (target, condition, action); a target 'NAME' chains into
# sequence NAME.  The first row whose condition passes runs its action, then goes to its target.
SEQUENCES = [
    # LANGUAGE (17's timeout): no saved language -> language menu, else the splash.
    ('LANGUAGE', [(18, C['hasNoLanguage'], None), (10, C['alwaysTrue'], None)]),
    # NEW_MISSION (mission list Select): a saved game exists (hasSavedGame = savedMissionExists) -> warning 12;
    #   otherwise clearPaused and BEGIN.
    ('NEW_MISSION', [(12, C['hasSavedGame'], None), ('BEGIN', 0, 'clearPaused')]),
    # BEGIN: stopPlaying (clearLevel: empties the map, unit lists and keys, resetKeys), then
    #   prepareChosenMission (the mission chosen in 19: selectMission, objectives, stats), then HEROES.
    ('BEGIN', [('BEGIN_MISSION', 0, 'stopPlaying')]),
    ('BEGIN_MISSION', [('HEROES', 0, 'prepareChosenMission')]),
    # HEROES: setUpHeroes (initHeroSlots + createHeroes: the party that the map's tiles place;
    #   after clearLevel, which empties actors), then load the mission.
    ('HEROES', [(24, 0, 'setUpHeroes')]),
    # RESUME (main menu Resume game): stopPlaying, then prepareSavedMission (the saved mission,
    #   selectSavedMission: 25 reads "skirmishfile"), then load.
    ('RESUME', [(24, 0, 'prepareSavedMission')]),
    # START (briefing Continue): select the first hero, then TURN.
    ('START', [('TURN', 0, 'selectFirstPlayer')]),
    # TURN: start of the player's turn: startPlayerTurn, then the "Turn n" banner.
    ('TURN', [(30, 0, 'startPlayerTurn')]),
    # END_TURN ("End your turn?" Yes): won (canAttack: the main objectives done) -> banner 37,
    #   the only end check of missions 1..6 (updateState posts 73 for canAttack >= 6 only);
    #   else beginEnemyTurn, then ENEMIES.
    ('END_TURN', [(37, C['canAttack'], None), ('ENEMIES', 0, 'beginEnemyTurn')]),
    # ENEMIES: activateEnemyUnits (the enemies' units, beginEnemyTurn), then the enemies' turn.
    ('ENEMIES', [(11, 0, 'activateEnemyUnits')]),
    # RESTART (Retry, "Restart this mission?" Yes): stopPlaying, resetMissionProgress (difficulty,
    #   objectives and stats back to their start), then RELOAD.
    ('RESTART', [('RESTART_RELEASE', 0, 'stopPlaying')]),
    ('RESTART_RELEASE', [('RELOAD', 0, 'resetMissionProgress')]),
    # RELOAD: prepareChosenMission (the same mission again), then the heroes, load group 7, the mission.
    ('RELOAD', [('RELOAD_HEROES', 0, 'prepareChosenMission')]),
    ('RELOAD_HEROES', [(28, 0, 'setUpHeroes')]),
    # NEXT_MISSION (score Continue): addScoreAndSave (adds the score, saves), then TO_LIST.
    ('NEXT_MISSION', [('TO_LIST', 0, 'addScoreAndSave')]),
    # TO_LIST: resetMissionProgress (stopPlaying, then difficulty, objectives and stats reset), the
    #   menus' resources, then the mission list.
    ('TO_LIST', [(26, 0, 'resetMissionProgress')]),
    # SCORE_BACK (score Back): addScoreAndSave, then leave the mission for the main menu.
    ('SCORE_BACK', [(9, 0, 'addScoreAndSave')]),
    # CHECK_END (73): won (canAttack), lost (isMissionLost) or an objective failed (isMissionFailed)
    #   -> banner 37; not won (isMissionNotWon) or anything else: stay.
    ('CHECK_END', [(37, C['canAttack'], None), (37, C['isMissionLost'], None),
                   (37, C['isMissionFailed'], None), (STAY, C['isMissionNotWon'], None),
                   (STAY, C['alwaysTrue'], None)]),
    # RESULT (banner Continue): lost (isMissionLost) -> 23; won (canAttack) or objectives complete
    #   (isComplete) -> 21; else 23.
    ('RESULT', [(23, C['isMissionLost'], None), (21, C['canAttack'], None),
                (21, C['isComplete'], None), (23, 0, None)]),
    # EVENT (72): both anchors show the event message 31 (isAnchorZero tells them apart).
    ('EVENT', [(31, C['isAnchorZero'], None), (31, NOT(C['isAnchorZero']), None)]),
]
SEQ = {name: 40 + index for index, (name, rows) in enumerate(SEQUENCES)}
def target(t):
    return SEQ[t] if isinstance(t, str) else t
TABLE2, TABLE3 = [], []
for name, rows in SEQUENCES:
    TABLE2.append((len(TABLE3),))
    for to, condition, action in rows:
        TABLE3.append((target(to), condition, A[action] if action else 0))

# ---- table 4: command rows (state, command, target, action, condition) ------------------------
TABLE4 = []
def row(state, command, to, action=None, condition=0):
    TABLE4.append((state, command, target(to), A[action] if action else 0, condition))

# 17 first state: the timeout picks the language menu or the splash.
row(17, TIMEOUT, 'LANGUAGE')
# 18 language menu: select = loadLanguage -> splash; exit quits; up/left previousLanguage,
#    down/right nextLanguage.
row(18, LANG_SELECT, 10, 'loadLanguage')
row(18, LANG_EXIT, QUIT_APP)
row(18, K_UP, STAY, 'previousLanguage')
row(18, K_LEFT, STAY, 'previousLanguage')
row(18, K_DOWN, STAY, 'nextLanguage')
row(18, K_RIGHT, STAY, 'nextLanguage')
# 10 splash: the loader's end -> first loading.
row(10, LOADED, 6)
# 6 first loading done -> the sound question.
row(6, STEP_DONE, 8)
# 8 "Do you want sound?": Yes = enableSoundIfFirstRow (volume 1), No = disableSound (volume 0).
row(8, YES, 3, 'enableSoundIfFirstRow')
row(8, NO, 3, 'disableSound')
# 3 main menu: Select / FIRE runs the list row; Exit asks 16; New game -> mission list; Options;
#   Help -> topics; Resume game (listed while a saved game can be resumed, canResumeGame):
#   stopPlaying, then RESUME.
row(3, SELECT, RUN_SELECTED)
row(3, EXIT, 16)
row(3, NEW_GAME, 19)
row(3, OPTIONS, 4)
row(3, HELP, 38)
row(3, RESUME_GAME, 'RESUME', 'stopPlaying', C['canResumeGame'])
# 16 "Do you really want to quit?": Yes quits the game, No goes back (code 10 does nothing).
row(16, YES, QUIT_APP)
row(16, NO, RETURN, 'none10')
# 4 options: Select / FIRE = activateOption, left / right = adjustOption, Back; a sound change
#   (62) goes to the sound check 5; row 2's command 64 (row 2 is not shown) is handled.
row(4, SELECT, STAY, 'activateOption')
row(4, K_LEFT, STAY, 'adjustOption')
row(4, K_RIGHT, STAY, 'adjustOption')
row(4, BACK, RETURN)
row(4, SOUND_CHANGED, 5)
row(4, OPTION_2, STAY)
# 5 sound check: back to the options when its time is up.
row(5, TIMEOUT, RETURN)
# 19 mission list: Select -> NEW_MISSION; Back -> main menu (19 is also entered from the score).
row(19, SELECT, 'NEW_MISSION')
row(19, BACK, 3)
# 12 "Start a new game? ...": Yes starts the mission, No back to the list (code 52: nothing).
row(12, YES, 'BEGIN', 'clearPaused')
row(12, NO, RETURN, 'none52')
# 38 help topics: Select -> the topic's text; Back.
row(38, SELECT, 39)
row(38, BACK, RETURN)
# 39 help text: Back to the topics.
row(39, BACK, RETURN)
# 24 resources loaded -> the mission; 25 mission loaded -> its title; 28 -> resources.
row(24, STEP_DONE, 25)
row(25, STEP_DONE, 34)
row(28, STEP_DONE, 24)
# 26 / 27 menus' resources loaded -> mission list / main menu.
row(26, STEP_DONE, 19)
row(27, STEP_DONE, 3)
# 34 mission title: Continue -> briefing.
row(34, CONTINUE, 22)
# 22 briefing: Continue -> START; Back leaves the mission.
row(22, CONTINUE, 'START')
row(22, BACK, 9)
# 30 "Turn n": Continue or the timeout -> play; the checks it runs may end the mission.
row(30, CONTINUE, 1)
row(30, TIMEOUT, 1)
row(30, CHECK_END, 'CHECK_END')
row(30, LEVEL_ENDED, 37)
row(30, MESSAGE, STAY)
# 1 player's turn.
#   Select (FIRE) only while a unit of yours stands on the aimed tile: selectUnitAtAim.
row(1, SELECT, STAY, 'selectUnitAtAim', C['hasOwnUnitAtAim'])
#   Menu (left soft key) unless in cursor mode.
row(1, MENU, 2, None, NOT(C['isCursorActive']))
#   Back (right soft key) in cursor mode: toggleCursorMode leaves it.
row(1, BACK, STAY, 'toggleCursorMode', C['isCursorMode'])
#   Cancel while an order waits for its target: cancelPendingOrder drops the order.
row(1, CANCEL, STAY, 'cancelPendingOrder', C['hasPendingOrder'])
#   Next (right soft key when free) if another unit can act: selectNextUnit.
row(1, NEXT, STAY, 'selectNextUnit', C['canTargetNext'])
#   key '1' while searching: toggleMoveOrder stops the search.
row(1, K_1, STAY, 'toggleMoveOrder', C['hasMoveOrder'])
#   key '3': pause (pausePlaying).
row(1, K_3, 33, 'pausePlaying')
#   key '9' on a unit: next unit, if any; key '0': cursor mode (toggleCursorMode), if canToggle.
row(1, KEY_9, STAY, 'selectNextUnit', C['canTargetNext'])
row(1, KEY_0, STAY, 'toggleCursorMode', C['canToggle'])
#   a 63 posted while playing (ensureMarkersUnlessResuming and the chase no longer post one; kept so a turn
#   end from the code reaches the enemies) -> ENEMIES.
row(1, STEP_DONE, 'ENEMIES')
#   events of the mission.
row(1, SPOTTED, STAY)
row(1, LEVEL_ENDED, 37)
row(1, MESSAGE, 32)
row(1, EVENT, 'EVENT')
row(1, CHECK_END, 'CHECK_END')
# 33 pause: any key (61) or '3' resumes (resumePlaying) back to the game.
row(33, ANY_KEY, RETURN, 'resumePlaying')
row(33, K_3, RETURN, 'resumePlaying')
# 2 in-game menu: Select / FIRE runs the list row, Back resumes; the list rows:
row(2, SELECT, RUN_SELECTED)
row(2, BACK, RETURN)
row(2, MOVE, 1, 'toggleMoveOrder', C['canActCurrent'])         # aim marker in mode 2 (a walk)
row(2, ATTACK, 1, 'orderAttack', C['hasArmour'])          # aim at the engaged target
row(2, USE, 1, 'toggleUseOrder', C['canActCurrent'])            # the tile in front
row(2, PERSUADE, 1, 'orderPersuadeOrHeal', C['isCommanderSelected'])   # mode 4 marker, the Commander
row(2, HEAL, 1, 'orderPersuadeOrHeal', C['canHeal'])           # mode 4 marker
row(2, NEXT_UNIT, 1, 'selectNextUnit', C['canTargetNext'])
row(2, END_TURN, 35, None, NOT(C['isNotUsingActors']))             # while the player's units act
row(2, OBJECTIVES, 29)
row(2, SOUND, STAY, 'toggleSound')                           # "Sound: on/off"
row(2, RESTART, 36)
row(2, QUIT_MISSION, 13)                                  # "Save the game and quit?"
row(2, SOUND_CHANGED, STAY, None, NOT(C['alwaysFalse']))  # the sound row's own 62: handled
# 29 objectives: Back to the menu.
row(29, BACK, RETURN)
# 35 "End your turn?": Yes -> END_TURN; No back to the menu.
row(35, YES, 'END_TURN')
row(35, NO, RETURN)
# 36 "Restart this mission?": Yes -> RESTART; No back (code 56: nothing).
row(36, YES, 'RESTART')
row(36, NO, RETURN, 'none56')
# 13 "Save the game and quit?": Yes -> saving; No -> "Quit this mission?".
row(13, YES, 14)
row(13, NO, 15)
# 15 "Quit this mission?": Yes leaves without saving; No back to the game.
row(15, YES, 9)
row(15, NO, 1)
# 14 saved -> leave the mission.
row(14, STEP_DONE, 9)
# 9 leaving the mission -> menus' resources -> main menu.
row(9, TIMEOUT, 27)
# 11 enemies' turn: done (63) -> incrementTurn and TURN; events (its set-up is in the rows that
#    lead to it, so the messages can return to it).
row(11, STEP_DONE, 'TURN', 'incrementTurn')
row(11, SPOTTED, STAY)
row(11, LEVEL_ENDED, 37)
row(11, MESSAGE, 32)
row(11, EVENT, 'EVENT')
row(11, CHECK_END, 'CHECK_END')
# 31 event message / 32 pending message: close, back to the game.
row(31, CONTINUE, RETURN)
row(32, YES, RETURN)
row(32, NO, RETURN)
# 37 mission over: Continue -> RESULT.
row(37, CONTINUE, 'RESULT')
# 21 mission accomplished: Continue -> score.
row(21, CONTINUE, 20)
# 20 score: Continue -> NEXT_MISSION (mission list); Back -> SCORE_BACK (main menu).
row(20, CONTINUE, 'NEXT_MISSION')
row(20, BACK, 'SCORE_BACK')
# 23 mission failed: Retry -> RESTART; Quit -> question 7.
row(23, RETRY, 'RESTART')
row(23, QUIT, 7)
# 7 "Quit" the failed mission: Yes leaves it; No back (code 49: nothing).
row(7, YES, 9)
row(7, NO, RETURN, 'none49')

# ---- tables 5, 6, 7: load masks, -1 (every bit) = kept by every load group -------------------
TABLE5 = [(-1,)] * 333  # strings (countStringsMatching)
TABLE6 = [(-1,)] * 109  # frames (isFrameNeeded / markFramesFor)
TABLE7 = [(-1,)] * 19   # sound effects (countSfxMatching)

TABLES = {
    0: ((1, 1, 2, 1, 1, 1, 1, 1, 1, 1), TABLE0),
    1: ((1,), TABLE1),
    2: ((1,), TABLE2),
    3: ((1, 1, 1), TABLE3),
    4: ((1, 1, 1, 1, 1), TABLE4),
    5: ((1,), TABLE5),
    6: ((1,), TABLE6),
    7: ((1,), TABLE7),
}
