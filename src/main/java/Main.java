/*
 * Main is the MIDlet. It holds the game's shared state as static fields (display and graphics, the
 * screen state, map size, unit arrays, selection and cursor flags, gold, difficulty and a clock)
 * together with the logic around it; all of that state is static and shared. It owns the display,
 * the screen state and three worker threads. startApp initializes only once and then resumes. A
 * loader thread starts a watchdog thread, loads resources, keeps the splash up for six seconds and
 * then issues a command under the shared lock, while paintFrame draws each frame under the same
 * lock. The lifecycle counter orders setup, start, pause, resume, stop and release, and each step
 * first runs any earlier step it still needs.
 *
 * Shared static services: a stack of nested clip and translation frames over a 176 by 220 drawing
 * area, anchored text placement, direction-bit and packed-point math, fixed-point trig and integer
 * helpers, record-store save and load, a loader for the "/db" tables, a timed update loop and a
 * language picker. Saving and loading both pass through the single shared buffer, so they must not
 * run at the same time.
 *
 * Sound effects are streamed from the /audio resource and played through
 * com.samsung.util.AudioClip, and the string table is streamed from a language resource. Both
 * loaders work in phases. A table pass records each entry's byte offset. A count call then selects
 * entries by a mask compared against getTableValue. A load call is then repeated, reading one entry
 * per call through a forward-only stream, until it returns true. Playback tracks one current
 * effect, its playing clip object, and an effect to restart after a pause.
 *
 * Resources are loaded in stages, including the sprite frame tables and the images. Frame records
 * are parsed into frameData, and each record lists the image slots it draws from. markFramesFor
 * flags the images needed by frames in the current group or index range, and continueImageLoad then
 * streams them from "/images" one decode at a time. updateLoading drives the whole load by calling
 * loadStep within a time budget until all four stage flags are true. buffer is a scratch buffer
 * shared by chunk reads, image decoding and font loading, so its contents only last until the next
 * read.
 *
 * Text is measured and drawn for three font kinds described by per-slot byte records in fontData.
 * Font calls dispatch on byte 0 of a slot's record, and derived fonts forward to another slot or to
 * fixed metrics. Tagged, wrapped text passes from layoutLines and measureLine, which fill the
 * static lineLengths array and set the static alignTag, to drawTextLine, which reads both. A key
 * tracker is fed by pressKey and releaseKey under lock: key events set bits in several long masks
 * that the game reads each frame. paintScreen steps the game and then calls clearPendingKeys, so
 * releases seen during a frame take effect only after that frame.
 *
 * A table-driven state machine runs the screens and menus. Key presses and timers become command
 * numbers, which handleCommand looks up in table 4 for the current state to get a guard condition,
 * an action to run and a transition target. enterState runs the old state's pending show action and
 * its exit action, records where to return, then runs the new state's entry action and rebuilds the
 * visible commands from that state's bit mask in stateActionMasks. update fires command 60 when a
 * state's deadline passes and runs per-tick and show actions. render paints only when marked dirty
 * and hands off to the state's paint method. Every mode-dependent lookup switches on getMode(),
 * which returns counter.
 *
 * Actors live in a list sorted by key. They are also chained into tile-map cells: a cell byte is
 * either terrain (zero or more) or a negative reference to an actor slot, and each actor's
 * linkIndex points at the next entry down to a terrain byte. The map is drawn into a wrapping
 * 16-pixel-tile back buffer that paintMap rebuilds only after something marks it dirty. Beside the
 * tile layer read through getTerrainAt, the map has a byte cell layer with a mark bit per entry,
 * and movement and drawing questions are answered from both. Predicates such as isObstacleTile,
 * isSolid, cellBlocksSight and terrainBlocksSight combine hard-coded tile numbers with
 * getTableValue lookups in tables 8 and 9, and isBlocked chains them with a random roll. Edits go
 * through placeTile and blastTerrain, which also rewrite neighbouring tiles 28 to 31 through
 * fixNeighbors. drawCellOverlay turns each cell value into one sprite frame placed 8 or 16 pixels
 * from the cell's origin.
 *
 * Level bytes are turned into a tile grid, units and entities, and back again. readLevel reads a
 * level in a set order: width and height, then the tile-value layer, the tile layer (which also
 * spawns units), the cell-value layer, and then the remaining level data; with its flag set it also
 * restores saved units, and writeLevel writes the same layout. The active unit list (turnUnits with
 * turnUnitCount as its length) switches between actors and items2, and updateSightings recomputes
 * who can see whom after each switch. Loading a level is a staged step counter in loadStats[1]
 * driven by tickPhase, which posts command 63 under lock when the last step finishes; a small
 * counter in loadStats drives the skirmish save and load calls as well.
 *
 * Counters gathered during a run feed computeScore and serialize through writeStats and readStats.
 * Per-level objectives are kept in objectiveRows, a five-row objective table which loadLevelState
 * allocates and must fill before triggerAction, isObjectiveOpen or isMissionFailed read them; every
 * objective helper assumes it already holds at least five two-byte rows. onUnitKilled, showScore,
 * explodeMarkedTarget and completeFourthObjective set rows to state 1 or 2 as events arrive.
 * buildObjectivesText renders the rows into text, and saveMissionState and loadMissionState
 * serialise them in a fixed order with the other flags.
 *
 * Main runs the board rules for a turn-based sneaking game and steps the enemies one at a time.
 * Each map cell is a byte whose top bit says a marker sits on it. The marker's value lives in
 * parallel arrays keyed by tile. Guard routes are byte strings of moves, where 99 is a stop and
 * 100+k is a door that key k opens. Per-route key masks and per-unit key bits let nextStep choose
 * between the next stop and a door the unit can open. updateTurn is polled while lifecycle is 3 and
 * moves the alerted unit or items2[turnIndex]. Level-specific handlers react to cell codes and
 * markers by canAttack. Unit orders (orderAttack, toggleUseOrder, toggleMoveOrder,
 * orderPersuadeOrHeal, cancelPendingOrder) act on currentUnit, adjust selectedUnit, and most then
 * call applyPendingChanges and markDirty(true). Cursor state is saved to and loaded from a byte
 * buffer by paired methods that use one fixed byte order.
 *
 * Drawing goes through the one static MIDP Graphics: menus with scroll arrows, dialogs, a loading
 * screen with twinkling dots and a disc, a unit details panel, soft-key labels, a progress bar and
 * colour-tagged text. Nearly every drawing method wraps its work in applyClipRect or
 * applyClipRectAt calls, each matched by a popClip on every path, and draws relative to clipWidth
 * and clipHeight. Many screens redraw their static parts only when isFullRedraw() is true and
 * redraw menus and panel arrows on every call. The states' paint methods choose string ids and hand
 * off to a few shared layouts: showDialog, showLine, showTwoLines, showProgressScreen and
 * drawMapMenu. The code that draws the 16 by 16 map cells reads neighbours through getTerrainAt,
 * classifies them with isWall, isBlockingTile and table lookups, and then draws with drawFrameAt or
 * solid fills. drawMap is the map view's frame entry point: it repaints the map, moves into world
 * coordinates for the off-screen markers and the tooltip, moves back for the rain, then draws the
 * frame border. The other map draw helpers each take a render position and read shared animation
 * counters (tickCount, getClockValue(), framePeriod), so every overlay pulses in step; they paint
 * burst, ring and particle effects with sine-scaled radii, translating to the centre and back.
 * Camera state (viewLeft, viewTop, lastCell) is written by scrollToCell and read by drawMap,
 * drawTooltip and drawRain. The viewport size comes from mapViewWidth and mapViewHeight. A few
 * start-up and save-record hooks sit among the drawing code.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {

    /**
     * Target frame period in milliseconds: runGameLoop sleeps for this minus the time
     * incrementFrameCount took, but never less than 10; for example, a 25 ms step gives a 35 ms
     * sleep. The ring and rain animations also divide the clock by it.
     */
    public static int framePeriod;

	public  static GameScreen currentScreen;
	public  static Display display;
	public  static Main instance;
	/**
	 * Shared monitor, so none of its holders run at the same time and a frame is never painted
	 * while one of the others runs: paintFrame and the pause methods (enterLock,
	 * pauseSynchronized, pauseSync); pressKey and releaseKey, for all of their updates so the key
	 * masks change together; and the handleCommand calls in loadAll, advanceSaving, tickPhase,
	 * loadMissionResources, updateTurn, loadRestartResources and loadMenuResources.
	 */
	public  static final Object lock;
	/**
	 * Every drawing method here paints through this without a null check, so it must be assigned
	 * before any of them runs.
	 */
	public  static Graphics graphics;
	/**
	 * Width used by the triangle, bar, border and fill helpers, and divided by 11 for the loading
	 * disc's radius.
	 */
	public  static int clipWidth;
	/**
	 * Height used the same way as clipWidth; the vertical triangles and the bottom bars count from
	 * it.
	 */
	public  static int clipHeight;
	// Each pushed clip takes six slots: x, y, dx, dy, width, height.
	private static int[] clipStack;
	/**
	 * Index of the next free slot in clipStack. The root frame holds only two entries (width and
	 * height), so any value of 6 or more means at least one pushed frame exists.
	 */
	private static int clipStackTop;
	/**
	 * Running sum of the dx offsets of all pushed frames. applyClipRectAt subtracts it so that
	 * incoming rects can be given in root coordinates.
	 */
	private static int clipX;
	private static int clipY;
	/**
	 * For each sound entry, the byte offset in /audio of its 2-byte data length. The value is set
	 * by loadSfxTable and used by loadNextSfx to skip forward.
	 */
	private static final int[] sfxOffsets;
	private static DataInputStream sfxStream;
	/**
	 * Number of bytes of the /audio stream already consumed during streaming, measured from the
	 * start of the resource.
	 */
	private static int sfxStreamPos;
	/**
	 * Mask of getTableValue(7, ...) bits that selects which sounds the current loading pass
	 * fetches.
	 */
	public  static int sfxLoadMask;
	/**
	 * Next sound index to load. The value 19 means loading is finished.
	 */
	private static int sfxLoadIndex;
	private static boolean loopSfxEnabled;
	private static boolean otherSfxEnabled;
	/**
	 * Per-sound flags. Bit 1 is tested by isSfxNoRestart. Bit 2 is tested by isSfxLooping and is also
	 * what makes startSfxClip pass 255.
	 */
	private static final byte[] sfxFlags;
	private static final Object[] sfxClips;
	/**
	 * -1 means the entry has its own data in /audio. Any other value is the index whose clip
	 * object this entry shares.
	 */
	private static final int[] sfxLinks;
	/**
	 * Index of the effect now considered current, or -1 for none.
	 */
	private static int currentSfx;
	/**
	 * The AudioClip returned by startSfxClip for the current effect, or null when nothing is
	 * playing.
	 */
	private static Object playingClip;
	/**
	 * Effect to restart when sound resumes, or -1.
	 */
	private static int sfxToResume;
	/**
	 * Set once loadSfxTable has read the table. pauseSfx and resumeSfx do nothing beyond updating
	 * the pause flag until it is set.
	 */
	private static boolean sfxTableLoaded;
	/**
	 * Pause flag. While it is set, playSfx only records bit-2 effects for resumption.
	 */
	private static boolean sfxPaused;
	/**
	 * Effect volume gate. Any value of zero or less makes isSfxEnabled false, which silences every
	 * effect.
	 */
	public  static int sfxVolume;
	// string table
	private static final String[] strings;
	/**
	 * Byte offset of each string's length field in the language resource. Zero means the string is
	 * absent, because real offsets start at 7.
	 */
	private static final int[] stringOffsets;
	private static DataInputStream stringStream;
	/**
	 * Bytes of the string stream already consumed.
	 */
	private static int stringStreamPos;
	private static int stringLoadMask;
	/**
	 * Index of the next string to load. The value 333 means loading is finished.
	 */
	private static int stringLoadIndex;
	private static String resourcePath;
	// Quarter-wave sine table in 16.16 fixed point, one entry per degree.
	public  static final int[] sinTable;
	/**
	 * The four stage flags are set by startLoading when a stage has nothing pending, and by
	 * loadStep as each stage finishes; updateLoading reports completion only when all four are
	 * true.
	 */
	private static boolean stringStageDone;
	private static boolean imageStageDone;
	private static boolean sfxStageDone;
	private static boolean fourthStageDone;
	/**
	 * These three values are the key of the current load: updateLoading compares a call's group
	 * and range with them to choose between continuing and restarting. isFrameNeeded also treats
	 * loadRangeStart..loadRangeEnd as an inclusive range of frame indices.
	 */
	private static int loadedGroup;
	public  static int loadRangeStart;
	public  static int loadRangeEnd;
	/**
	 * Lets updateLoading hold back completion until 1000 ms after a restart when the caller asks
	 * to wait.
	 */
	private static long loadStartTime;
	/**
	 * Progress pair for the loading bar: [0] total, [1] done. updateLoading sets [0] to the pending
	 * item count from the last restart and [1] to 0, and [1] then grows by one for every image
	 * decoded and every sound clip or string actually read from a stream. The mission and skirmish
	 * loaders reuse it as a step counter: [1] is the next step of runLoadPhase, advanceResumeLoad
	 * or advanceSaving, and resetStep, resetLevelState and loadMissionResources set [1] back to 0
	 * and [0] to 4.
	 */
	public  static int[] loadStats;
	/**
	 * Shared 12000-byte scratch buffer: readChunk, readResource (which reads at most its 12000
	 * bytes), image decoding and loadFonts all overwrite it; record-store I/O and loadDataTables
	 * (the "/db" resource) use it too, and step 2 of runLoadPhase parses it with readLevel from
	 * offset 0.
	 */
	public static final byte[] buffer;
	// Per frame: header length (2 bytes), header, image count (2 bytes), image indices (2 bytes each).
	private static byte[][] frameData;
	/**
	 * One 5-byte record per image slot; bytes 3-4 hold a value that neighbouring images compare to
	 * tell whether they share one data block in "/images".
	 */
	private static byte[][] imageHeaders;
	/**
	 * Filled by readPalettes, with each entry holding three bytes per counted item; paletteCount holds
	 * the entry count.
	 */
	private static byte[][] palettes;
	private static int paletteCount;
	private static Image[] images;
	private static DataInputStream imageStream;
	/**
	 * Group mask stored by markFramesFor and ANDed with each frame's table value in
	 * isFrameNeeded.
	 */
	private static int frameGroupMask;
	/**
	 * One flag per image slot, set to 1 by markFramesFor when a visible frame uses that image.
	 */
	private static byte[] imageNeeded;
	/**
	 * Number of image slots; it sizes imageHeaders, imageNeeded and images, so those arrays exist
	 * only after readFrameHeaders.
	 */
	private static int imageSlotCount;
	private static int imageLoadIndex;
	/**
	 * True while the stream still sits before the previous block's data; loadNextImage skips that
	 * block at the next boundary, and a decode clears the flag.
	 */
	private static boolean blockUnread;
	private static int imageType;
	private static int imageWidth;
	private static int imageHeight;
	private static int imageSize;
	/**
	 * True once a block's bytes have been read into buffer, and cleared whenever a new block
	 * starts.
	 */
	private static boolean blockBuffered;
	/**
	 * One byte record per font slot; byte 0 picks the kind (0 system, 1 bitmap, any other value
	 * derived), and the later bytes mean different things for each kind, as the methods below read
	 * them.
	 */
	private static byte[][] fontData;
	private static Font[] fonts;
	/**
	 * Used by appendKeyDigit to build a digit code; -1 means no code is being entered.
	 */
	private static int digitCode;
	/**
	 * Held actions and keys, and releases deferred until the next frame. The masks work in pairs:
	 * heldActions marks action bits that are down and releasedActions those released during the
	 * frame; heldKeys and releasedKeys do the same for key codes 0 to 63, and heldNegKeys and
	 * releasedNegKeys do it for negative codes by their magnitude.
	 */
	private static long heldActions;
	private static long releasedActions;
	private static long heldKeys;
	private static long heldNegKeys;
	private static long releasedKeys;
	private static long releasedNegKeys;
	/**
	 * Copy of tickCount taken at the last press; releaseKey compares against it to choose
	 * between clearing a key at once and deferring the release.
	 */
	private static int lastPressFrame;
	/**
	 * Filled by loadDataTables; each entry is one table stored row by row, and tableColumns holds
	 * its column count.
	 */
	public  static int[][] dataTables;
	public  static int[] tableColumns;
	private static int[] tanTable;
	private int languageCount;
	public  String languageCode;
	public  int languageIndex;
	/**
	 * Saved clip rectangle for saveClip/restoreClip; there is only one slot, so a nested saveClip
	 * overwrites the outer one.
	 */
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	/**
	 * Six shared text boxes filled by initItems; getModeTextPager() picks one of them by index.
	 */
	private static final TextPager[] textBoxes;
	/**
	 * Character count of each laid-out line, at most 20 lines; the entries after the last used
	 * line hold -1 as an end marker.
	 */
	private static short[] lineLengths;
	/**
	 * Strings whose soft hyphen '_' was used as a break, kept in insertion order, so the first
	 * null ends the list.
	 */
	private static String[] hyphenatedStrings;
	/**
	 * Alignment tag in force for the text being measured or drawn, set by updateAlignTag and read
	 * by measureLine and drawTextLine.
	 */
	private static String alignTag;
	public  static int optionsRow;
	public  static int selectedMission;
	/**
	 * Added to string id 171 by paintHelpText to pick that dialog's title.
	 */
	public  static int helpTopic;
	/**
	 * Thread slots indexed by task id (0 runs timerLoop, 1 runs loadAll, 2 runs runGameLoop);
	 * replacing a slot makes the old thread stale.
	 */
	private static Thread[] threads;
	/**
	 * 0 means not started, 1 running and 2 paused; it is volatile because the watchdog, loader and
	 * UI threads all read it.
	 */
	private static volatile int appState;
	private static boolean pauseLocked;
	private Image[] splashImages;
	private int splashIndex;
	private int splashStart;
	private int[] buttonStates = new int[2];
	private static long lastWatchdogTime;
	public  static int tickCount;
	// bit n of a state's mask enables command n in that state
	private static long[] stateActionMasks;
	/**
	 * Selected index into the state's list commands (keyStates) for each state; rebuildMenu pulls
	 * it back to listCommandCount - 1 when the list shrinks below it.
	 */
	private static int[] stateSelection;
	/**
	 * Started again on every state entry by scheduleDeadline; the pause, resume and stop methods
	 * only forward to it.
	 */
	private static final Clock stateClock;
	/**
	 * Row index into table 0 and into every per-state array, all sized 40, so states run from 0 to
	 * 39.
	 */
	private static int counter;
	/**
	 * Command per soft or fire key slot: commands whose table 1 slot type is not 2 sit here at the
	 * index that type gives; -128 marks an empty slot, which activateSlot and removeMenuAction
	 * test for.
	 */
	private static int[] slots;
	/**
	 * Commands with slot type 2, in the order they were added; only the first listCommandCount entries
	 * are valid.
	 */
	private static int[] keyStates;
	private static int listCommandCount;
	private static int stateStartTime;
	/**
	 * Time at which update fires command 60, and the upper bound getElapsed applies;
	 * Integer.MAX_VALUE means the state has no deadline, so the bound is never reached and
	 * getElapsed is just the clock minus stateStartTime.
	 */
	private static int stateDeadline;
	/**
	 * Sampled at the start of every render call, even one that paints nothing, and compared
	 * against stateDeadline in update.
	 */
	private static int frameTime;
	private static boolean repaintPending;
	private static boolean forceRepaint;
	private static boolean paintForced;
	/**
	 * Pager created only for states whose table 0 type column is 1; its fade level names the
	 * command currently focused, which syncFocusedAction mirrors into the menu.
	 */
	private static TextPager statePager;
	/**
	 * Value count for states whose type column is 2; while it is above zero, every handleCommand
	 * call steps property first.
	 */
	private static int propertyCount;
	private static int property;
	/**
	 * These two flags make the show action and the thread start run once per state entry, reset
	 * by initState.
	 */
	private static boolean showActionDone;
	private static boolean threadStarted;
	/**
	 * Set when render finishes a paint, so show actions wait until the new state has appeared at
	 * least once.
	 */
	private static boolean drawn;
	/**
	 * True only inside enterState, so applyPendingChanges skips rebuilds that initState is about
	 * to do anyway.
	 */
	private static boolean switchingState;
	/**
	 * Last pager command added to the menu, or -128; rebuildMenu resets it so syncFocusedAction
	 * re-adds the focused command after the menu was cleared.
	 */
	private static int focusedAction;
	/**
	 * Where target -4 goes back to from each state, filled in on forward transitions only.
	 */
	private static int[] returnState;
	/**
	 * Added to string id 104 to give the text of row 0 in menu modes 4 and 5.
	 */
	public  static int difficultySetting;
	private static boolean suspended;
	/**
	 * Shared scratch buffer; setText and getAppVersion reuse it, so its contents change on the
	 * next call.
	 */
	public  static StringBuffer textBuffer;
	/** Shown in place of string 79 in menu rows. */
	public  static String currentText;
	private static String pendingText;
	private static boolean textPending;
	private static int eventKind;
	private static StringBuffer noticeText;
	private static int noticeStartTime;
	// head of the sorted actor list
	private static Entity firstActor;
	public  static int mapWidth;
	public  static int mapHeight;
	// map cells; a negative value refers to an actor slot
	private static byte[] terrainLayer;
	/**
	 * Fixed pool of 128 entity slots. Slot s is written into cells and tag as -(1 + s), so slot 0
	 * becomes -1 and slot 127 becomes -128, both fitting a byte.
	 */
	private static Entity[] actorSlots;
	/**
	 * Next place assignSlot starts probing for a free slot.
	 */
	private static int slotSearchStart;
	/**
	 * Count of registered actors; recycleActor frees one once this reaches 128.
	 */
	private static int entityCount;
	public  static int mapViewWidth;
	public  static int mapViewHeight;
	public  static int bufferCols;
	public  static int bufferRows;
	public  static int bufferWidth;
	public  static int bufferHeight;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static boolean mapDirty;
	/**
	 * One flag per back-buffer tile, indexed row * bufferCols + column, set by markDirty and rewritten
	 * by rebuildMap.
	 */
	private static boolean[] dirtyTiles;
	/**
	 * Reset before each drawTile call; if the draw sets it, that buffer tile stays flagged and
	 * another rebuild is requested.
	 */
	private static boolean tileDirty;
	private static int turnCount;
	private static byte guardsKilled;
	private static byte soldiersKilled;
	private static byte commandantsKilled;
	private static int bonusPoints;
	private static byte heroesLost;
	private static byte successFlag;
	public  static byte missionDifficulty;
	public  static int missionScore;
	/**
	 * Five rows of two bytes, one per objective. Byte 0 is the table value's low nibble, which
	 * countCompletedOptionalObjectives requires to be nonzero. Byte 1 is the state: 0 open, 1 done
	 * and 2 failed (set by isMissionFailed and onUnitKilled); buildObjectivesText renders it and
	 * isTimedObjectivePending tests it.
	 */
	private static byte[][] objectiveRows;
	/**
	 * Selects the objective set. buildObjectivesText reads string 211 plus this value, and
	 * onUnitKilled, showScore, isTimedObjectivePending, updateState and drawTileLayers branch on
	 * it. It is also passed to formatMissionName to build the title or body of several dialogs.
	 */
	public  static int canAttack;
	/**
	 * Lower bound of the rows countCompletedOptionalObjectives scans, and exclusive upper bound of the rows
	 * onUnitKilled may set to 2.
	 */
	public  static int mainObjectiveCount;
	public  static int skippedMarkerCount;
	private static int progressCount;
	private static boolean missionLost;
	public  static boolean paused;
	public  static boolean rightHalfDark;
	/**
	 * Stored inverted by writeRecordData: true is written as 0 and false as 1.
	 */
	public  static boolean savedMissionExists;
	/**
	 * Five slots, filled by readLevel and addActor, of which actorCount are used; borrowed items
	 * copied in from items2 count toward the five. toggleUseOrder reads actors[actorCount - 1], so
	 * it needs at least one.
	 */
	public  static Unit[] actors;
	public  static int actorCount;
	public  static int placedActorCount;
	/**
	 * Holds up to 30 units, of which only the first itemCount are read by drawOffscreenMarkers.
	 * readCursorState maps a saved byte back through this array, so the saved alerted unit is
	 * restored only if the byte equals that unit's index here (0 to 29).
	 */
	public  static Unit[] items2;
	public  static int itemCount;
	public  static Unit hostage;
	/**
	 * Points at either actors or items2; turnUnitCount is its length, and units are located in it
	 * through their level field.
	 */
	private static Unit[] turnUnits;
	private static int turnUnitCount;
	/**
	 * Six slots allocated on first use; empty slots stay null and every loop over it skips them.
	 */
	public  static Unit[] prisoners;
	private static int levelToLoad;
	/**
	 * selectMission and selectSavedMission always leave exactly one of levelToLoad and savedLevelToLoad at -1.
	 */
	private static int savedLevelToLoad;
	/**
	 * Base value 11 plus the bits chosen by setMissionLoadFlags; passed to updateLoading.
	 */
	private static int loadGroup;
	public  static int forcedOutcome;
	/**
	 * When true, paintMissionTitle opens its dialog with idle time 0 instead of 1.
	 */
	public  static boolean autoPlay2;
	/**
	 * Chooses between advanceResumeLoad and runLoadPhase in tickPhase.
	 */
	private static boolean loadingSavedMission;
	/**
	 * One byte per tile, indexed x + y * mapWidth; bit 0x80 flags a marker and the low seven bits
	 * are left to the cell itself.
	 */
	private static byte[] cellLayer;
	/**
	 * markerValues, markerXs and markerYs are parallel arrays of length markerCount: value, tile x
	 * and tile y of each kept cell.
	 */
	private static byte[] markerValues;
	private static byte[] markerXs;
	private static byte[] markerYs;
	private static int markerCount;
	public  static boolean powerOn;
	public  static int[] heroSlots;
	public  static int gold;
	/**
	 * Indexed by route number 0–9; a null slot means the route is absent.
	 */
	private static byte[][] routes;
	private static int[] routeLengths;
	/**
	 * Packed start position per route, where 0 means not yet recorded.
	 */
	private static long[] routeStarts;
	/**
	 * Per-route mask of the key bits its doors need, built by readRoutes.
	 */
	private static byte[] routeKeys;
	/**
	 * Packed position per key slot 0–4, or -1 when that key is not placed.
	 */
	private static long[] keyPositions;
	public  static int turnIndex;
	public  static long lastStepTime;
	public  static boolean waitStep;
	private static Unit spottedHero;
	/**
	 * Unit that updateTurn moves ahead of items2[turnIndex] until its step ends.
	 */
	private static Unit alertedUnit;
	public  static boolean eventDone;
	public  static boolean eventPending;
	/**
	 * Number of dots after the wait text, cycling 0 to 3.
	 */
	private static int dotCount;
	private static Unit chaser;
	public  static int totalScore;
	/**
	 * Written by writeRecordData as one byte, so only its low 8 bits are stored.
	 */
	public  static int savedMissionLevel;
	public  static int edgeMinX;
	public  static int cursorState;
	public  static Unit currentUnit;
	/**
	 * Unit shown by drawUnitDetails; when null, only the header is drawn.
	 */
	public  static Unit selectedUnit;
	public  static boolean autoSave;
	private static boolean endFlag;
	public  static int currentIndex;
	public  static boolean cheatsUsed;
	public  static boolean revealAllUnits;
	/**
	 * Built once when the class loads. The lifecycle methods then start, pause, resume and reset
	 * it.
	 */
	public  static Clock clock;
	/**
	 * Values as set below: 0 released, 1 board sized, 2 set up or resumed, 3 drawing, 4 paused.
	 */
	public  static int lifecycle;
	public  static int halfViewX;
	public  static int halfViewY;
	/**
	 * Last clamped packed scroll position, which lets scrollToCell skip redundant camera moves and
	 * map repaints.
	 */
	private static long lastCell;
	/**
	 * Top-left of the visible map in pixels, set by scrollToCell so that the scrolled-to cell
	 * lands at the viewport centre.
	 */
	public  static int viewLeft;
	public  static int viewTop;
	/**
	 * Rain particle X positions in viewport pixels, allocated lazily by drawRain. A negative entry
	 * marks a particle waiting to respawn and counts further down each frame.
	 */
	private static int[] rainXs;
	/**
	 * Rain particle Y positions, paired index by index with rainXs.
	 */
	private static int[] rainYs;
	public  static int drawMarginX;
	public  static int drawMarginY;
	/**
	 * Holds 22 dots as interleaved x,y pairs, so it needs at least 44 entries; the static block
	 * allocates it with 44, before initDots runs.
	 */
	private static int[] dotPositions;
	/**
	 * Set once initDots has filled the positions; drawLoadingScreen checks it so positions are
	 * chosen only once.
	 */
	private static boolean dotsReady;
	/**
	 * Number of menu rows shown at once; it drives scrolling and the arrows in drawMenuList.
	 */
	public  static int visibleRows;
	/**
	 * Added to every menu row's vertical offset in drawListItem.
	 */
	public  static int listTopMargin;
	/**
	 * Index of the first visible menu row; drawMenuList adjusts it so the selected row stays in
	 * view.
	 */
	public  int firstVisibleRow;

	public static final void initialize(Main main) {
		// Must run before any loader, because every resource stream is opened through
		// instance.getClass().
		Main.instance = main;

		Main.display = Display.getDisplay(main);
		Main.currentScreen = new GameScreen();
		
	}

	public static void beginFrame(Graphics graphics) {
		Main.graphics = graphics;
		// Each frame starts with an empty clip stack, so pushes left over from the previous frame
		// cannot shift this frame's drawing.
		resetClipStack();
		if (isPaused()) {
			Main.graphics.setColor(0);
			Main.graphics.fillRect(0, 0, 176, 220);
		}
	}

	public static void releaseGraphics() {
		graphics = null;
	}

	public static final long getClipRect() {
		int index;
		
		// With only the root pair on the stack, the full 176 by 220 area is reported.
		if ((index = clipStackTop) < 6){
			return packRect(0, 0, 176, 220);
        }
		// Offsets -6 and -5 hold the top frame's translation x and y. Offsets -2 and -1 hold its
		// width and height.
		return packRect(clipStack[index -  6], clipStack[index -  5], clipStack[index
				- 2], clipStack[index - 1]);
    }

	public static final void applyClipRect(long rect) {
		applyClipRectAt(rect, 0, 0);
	}

	public static final void applyClipRectAt(long rect, int dx, int dy) {
		// Unpacks the layout written by packRect. x and y are turned into coordinates relative to
		// the origin of the current frame.
		int height = (int) rect & 0xffff;
		int width = (int) (rect >> 16) & 0xffff;
		int top = ((int) (rect >> 32) & 0xffff) - clipY;
		int left = ((int) (rect >> 48) & 0xffff) - clipX;
		// The extra dx and dy move the drawing origin, but only left and top are added into clipX
		// and clipY. Nested rects are therefore still resolved without that extra shift.
		pushClip(left + dx, top + dy, width, height, left, top);
	}

	public static final void popClip() {
		// Skips the popped frame's width and height. The next four reads return, in reverse order,
		// its dy offset, dx offset, y translation and x translation.
		clipStackTop -= 2;
		int offsetY = clipStack[--clipStackTop];
		int offsetX = clipStack[--clipStackTop];
		int dy = clipStack[--clipStackTop];
		int dx = clipStack[--clipStackTop];
        // After the four reads, the two entries just below the top are the parent frame's width
        // and height, or the root pair. The clip is restored to exactly the parent's size.
        int height = clipHeight = clipStack[clipStackTop - 1];
        int width = clipWidth = clipStack[clipStackTop - 2];
        graphics.translate(-dx, -dy);
		setClipRect(graphics, 0, 0, width, height);
		clipX -= offsetX;
		clipY -= offsetY;
	}
	
	public static final void fillBackground(int color) {
		graphics.setColor(color);
		// Drawing at 0,0 covers the current frame, because pushClip has already translated the
		// origin.
		graphics.fillRect(0, 0, clipWidth, clipHeight);
	}

	public static final int drawAnchoredText(int fontIndex, String text,
			int flags) {
		if (text == null) {
			return 0;
		}
		int x = 0;
		int y = 0;
		// Horizontal anchor: bit 8 puts x at the right edge and bit 1 at the centre. For example,
		// a 176-wide clip with bit 1 gives x = 88. Bit 8 wins when both are set.
		if ((flags & Graphics.RIGHT) != 0) {
			x = clipWidth;
		} else if ((flags & Graphics.HCENTER) != 0) {
			x = clipWidth / 2;
		}
		// Vertical anchor, with priority 32 (bottom), then 2 (middle), then 64 (y taken from
		// getBaseline for the font). The same flags are also passed on to drawString.
		if ((flags & Graphics.BOTTOM) != 0) {
			y = clipHeight;
		} else if ((flags & Graphics.VCENTER) != 0) {
			y = clipHeight / 2;
		} else if ((flags & Graphics.BASELINE) != 0) {
			y = getBaseline(fontIndex);
		}

		return drawString(fontIndex, text, x, y, flags);
	}

	private static final void pushClip(int x, int y, int width, int height, int dx, int dy) {
		// Frame layout: translation x and y, offset dx and dy, then width and height. popClip
		// reads them back in reverse. The 72-slot array holds the root pair plus at most eleven
		// frames.
		clipStack[clipStackTop++] = x;
		clipStack[clipStackTop++] = y;
		clipStack[clipStackTop++] = dx;
		clipStack[clipStackTop++] = dy;
        clipStack[clipStackTop++] = clipWidth = width;
        clipStack[clipStackTop++] =  clipHeight = height;
		graphics.translate(x, y);
		// The clip is narrowed with clipRect rather than replaced, so a nested frame can never
		// draw outside its parent.
		clipRect(graphics, 0, 0, width, height);
		clipX += dx;
		clipY += dy;
	}

	// Packs x, y, width and height into one long, 16 bits each.
	public static final long packRect(int x, int y, int width, int height) {
		// Example: packRect(10, 20, 30, 40) puts 10 in bits 48 to 63, 20 in bits 32 to 47, 30 in
		// bits 16 to 31 and 40 in bits 0 to 15.
		return ((long) x << 48) | ((long) y << 32) | (width << 16) | height;
	}

	public static final int unpackWidth(long packed) {
		// Returns bits 16 to 31 of the packed value, which packRect fills with the width.
		return (int) ((packed >> 16)) & 0xffff;
	}

	public static final int unpackHeight(long packed) {
		// Returns the low 16 bits of the packed value, which packRect fills with the height.
		return ((int) (packed)) & 0xffff;
	}


	private static final void resetClipStack() {
		clipStackTop = 0;
        clipX =0;
        clipY = 0;
		// Only the root size is pushed, with no translation entries. getClipRect and popClip rely
		// on these two slots sitting below every frame.
		clipStack[clipStackTop++] = clipWidth = 176;
		clipStack[clipStackTop++] = clipHeight = 220;
	}
    
	/**
	 * Called after the sfx volume changes. It restarts a bit-2 effect so that its playback starts
	 * over each call while playing is allowed. It also stops the clip as soon as shouldPlaySfx
	 * turns false, for example when the volume is set to zero.
	 */
	public static final void refreshCurrentSfx() {
		if (currentSfx == -1) {
			return;
		}
		if (shouldPlaySfx(currentSfx)) {
			if (isSfxLooping(currentSfx)) {
				// stopCurrentSfx resets currentSfx to -1, so the index has to be saved first to be
				// replayed.
				int sfx = currentSfx;
				stopCurrentSfx();
				playSfx(sfx);
			}
		} else if (playingClip != null) {
			stopSfxClip(playingClip);
			playingClip = null;
		}
	}

	public static final void stopCurrentSfx() {
		if (playingClip != null) {
			stopSfxClip(playingClip);
			playingClip = null;
		}
		// Clears both the current effect and the pending resume. The next playSfx therefore starts
		// from a clean state.
		sfxToResume = -1;
		currentSfx = -1;
	}

	public static final void playSfx(int index) {
		if (getSfxClip(index) == null) {
			return;
		}
		// A bit-1 effect is not restarted if it is already current and playing. If another bit-1
		// effect that shares the same clip object is playing, only currentSfx is switched, so the
		// sound carries on without a restart.
		if (isSfxNoRestart(index)) {
			if (isCurrentSfxPlaying(index)) {
				return;
			}
			if (currentSfx != -1 && sfxClips[index] == sfxClips[currentSfx]
					&& isCurrentSfxPlaying(currentSfx)
					&& isSfxNoRestart(currentSfx)) {
				currentSfx = index;
				return;
			}
		}
		stopCurrentSfx();
		// While paused, nothing starts. A bit-2 effect is remembered so that resumeSfx can start
		// it later.
		if (sfxPaused) {
			if (isSfxLooping(index)) {
				sfxToResume = index;
			}
			return;
		}
		currentSfx = index;
		// currentSfx is set even when playing is not allowed. refreshCurrentSfx can then stop it or notice it,
		// and a later call sees it as current.
		if (!shouldPlaySfx(index)) {
			return;
		}
		// playingClip stays null if startSfxClip fails. isCurrentSfxPlaying then reports the effect as
		// not playing.
		playingClip = startSfxClip(index);
	}

	public static final int getSfxVolume() {
		return sfxVolume;
	}

	public static final void setSfxVolume(int volume) {
		sfxVolume = volume;
	}

	public static final boolean isSfxNoRestart(int index) {
		if ((sfxFlags[index] & 1) == 1) {
			return true;
		}
		return false;
	}

	public static final boolean isSfxLooping(int index) {
		if ((sfxFlags[index] & 2) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isSfxEnabled() {
		if (sfxVolume > 0) {
			return true;
		}
		return false;
	}

	public static final void loadSfxTable() {
		try {
			InputStream resourceAsStream;
			// Returns without setting sfxTableLoaded when the resource is missing. After that, pause and
			// resume only toggle the pause flag.
			if ((resourceAsStream = instance.getClass().getResourceAsStream("/audio")) == null) {
				return;
			}
			DataInputStream stream;
			(stream = new DataInputStream(resourceAsStream)).skipBytes(3);
			int offset = 3;
			int sfxCount = stream.readUnsignedByte();
			offset++;
			for (int index = 0; index < sfxCount; index++) {
				// Accounts for the presence boolean read just below. Absent entries keep flags 0,
				// offset 0 and link 0.
				offset++;
				if (stream.readBoolean()) {
					boolean looping = stream.readBoolean();
					offset++;
					int flagBits = stream.readUnsignedByte();
					offset++;
					sfxFlags[index] = (byte) (flagBits | ((looping) ? 2
							: 0));
					byte linkIndex = stream.readByte();
					offset++;
					// Example: for the first entry, offset goes 4 (after header and count), then
					// 5, 6, 7 and 8. sfxOffsets[0] = 8, which is where that entry's 2-byte length
					// starts.
					sfxOffsets[index] = offset;
					if (linkIndex == -1) {
						int clipLength = stream.readUnsignedShort();
						offset += 2;
						// Clip bytes are skipped here and read later by loadNextSfx. This pass
						// only builds the index.
						stream.skipBytes(clipLength);
						offset += clipLength;
					} else {
						sfxClips[index] = sfxClips[linkIndex];
					}
					sfxLinks[index] = linkIndex;
				}
			}
			stream.close();
		} catch (Exception ex) {
		}
		// sfxTableLoaded is set even if parsing stopped part way because of an exception.
		sfxTableLoaded = true;
	}

	/**
	 * Call this before openSfxStream and repeated loadNextSfx calls. The return value is how many
	 * selected clips are still missing, which can be used as a progress total.
	 */
	public static final int countSfxMatching(int mask) {
		int count = 0;
		for (int index = 0; index < 19; index++) {
			if ((getTableValue(7, index, 0) & mask) != 0) {
				if (sfxClips[index] == null) {
					count++;
				}
			} else {
				// Sounds not selected by the mask are dropped, which frees their clip objects.
				clearSfxClip(index);
			}
		}
		// Resets the stream position to 0 and moves sfxLoadIndex to the first selected index. This is
		// why the stream must be freshly opened after this call.
		sfxStreamPos = 0;
		sfxLoadMask = mask;
		sfxLoadIndex = -1;
		advanceSfxIndex();
		return count;
	}

	public static final void openSfxStream() {
		if (sfxStream == null) {
			sfxStream = new DataInputStream(instance.getClass()
					.getResourceAsStream("/audio"));
		}
	}

	public static final void closeSfxStream() {
		if (sfxStream != null) {
			try {
				sfxStream.close();
			} catch (Exception ex) {
			}
			sfxStream = null;
		}
	}

	public static final boolean loadNextSfx() {
		if (sfxLoadIndex < 19) {
			try {
				if (sfxLinks[sfxLoadIndex] == -1) {
					// Skips from the current position to this entry's length field. Entries are
					// visited in increasing index order and their offsets grow with index, so the
					// skip is never negative.
					sfxStream.skipBytes(sfxOffsets[sfxLoadIndex] - sfxStreamPos);
					int clipLength = sfxStream.readUnsignedShort();
					if (sfxClips[sfxLoadIndex] == null) {
						sfxClips[sfxLoadIndex] = readSfxClip(sfxStream,
								clipLength);
						loadStats[1]++;
					} else {
						sfxStream.skipBytes(clipLength);
					}
					// Example: sfxStreamPos 0, sfxOffsets 8 and length 300 skip 8 bytes and then read
					// 302, leaving sfxStreamPos at 310.
					sfxStreamPos = sfxOffsets[sfxLoadIndex] + 2 + clipLength;
				} else {
					// A linked entry copies its target's clip object and reads nothing, so sfxStreamPos
					// stays where it was.
					sfxClips[sfxLoadIndex] = sfxClips[sfxLinks[sfxLoadIndex]];
				}
				advanceSfxIndex();
			} catch (Exception ex) {
			}
		}
		// Returns true once every selected entry has been handled, and closes the stream.
		if (sfxLoadIndex == 19) {
			closeSfxStream();
			return true;
		}
		return false;
	}

	private static void advanceSfxIndex() {
		do {
			sfxLoadIndex++;
		} while (sfxLoadIndex < 19 && (getTableValue(7, sfxLoadIndex, 0) & sfxLoadMask) == 0);
	}

	public static final Object getSfxClip(int index) {
		return sfxClips[index];
	}

	public static final void clearSfxClip(int index) {
		sfxClips[index] = null;
	}

	public static final void pauseSfx() {
		// With no table and no current effect, there is nothing to stop, so only the pause flag is
		// set.
		if (!sfxTableLoaded && currentSfx == -1) {
			sfxPaused = true;
			return;
		}
		int sfx = currentSfx;
		stopCurrentSfx();
		// Only bit-2 effects are remembered for resumeSfx. Other effects are simply cut off.
		if (sfx != -1 && isSfxLooping(sfx)) {
			sfxToResume = sfx;
		}
		sfxPaused = true;
	}

	public static final void resumeSfx() {
		if (!sfxTableLoaded) {
			sfxPaused = false;
			return;
		}
		// Calling this when not paused first pauses, to stop and remember the current effect. That
		// effect is then restarted below.
		if (!sfxPaused) {
			pauseSfx();
		}
		// The flag is cleared before playSfx because playSfx does not start anything while paused.
		sfxPaused = false;
		if (sfxToResume != -1) {
			playSfx(sfxToResume);
		}
		sfxToResume = -1;
	}

	private static final boolean isCurrentSfxPlaying(int index) {
		if (currentSfx == index && playingClip != null) {
			if (isSfxLooping(index)) {
				return true;
			}
			// isSfxSuppressed always returns false, so only bit-2 effects with a live clip count
			// as playing.
			if (isSfxSuppressed()) {
				return true;
			}
		}
		return false;
	}

	private static final boolean shouldPlaySfx(int index) {
		if (!isSfxEnabled()) {
			return false;
		}
		if (isSfxNoRestart(index)) {
			// Bit-1 effects are gated by loopSfxEnabled and all others by otherSfxEnabled.
			return loopSfxEnabled;
		}
		return otherSfxEnabled;
	}

	public static void loadSfx() {
		loadSfxTable();
	}

	public static Object readSfxClip(DataInputStream stream, int length) {
		try {
			byte[] bytes = new byte[length];
			readBytes(stream, bytes, 0, length);
			// Returns null on any read or construction failure, so that sound entry stays empty.
			return new AudioClip(1, bytes, 0, length);
		} catch (Exception ex) {
			return null;
		}
	}

	public static Object startSfxClip(int index) {
		try {
			AudioClip clip;
			(clip = (AudioClip) getSfxClip(index)).play(
					isSfxLooping(index) ? 255 : 1, 5);
			return clip;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void stopSfxClip(Object clip) {
		 ((AudioClip) clip).stop();
	}

	public static boolean isSfxSuppressed() {
		return false;
	}

	public static final String getString(int index) {
		return strings[index];
	}

	public static final String getExtraString(int index) {
		// Extra strings start at index 43 of the shared table.
		return strings[43 + index];
	}

	public static final void loadStringTable() {
		// The resource name is built from languageCode, which must be set before this call.
		resourcePath = new StringBuffer().append('/').append(instance.languageCode)
				.toString();
		try {
			DataInputStream stream;
			(stream = new DataInputStream(instance.getClass()
					.getResourceAsStream(resourcePath))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int stringCount = stream.readUnsignedShort();
			// 3 header bytes plus the 2-byte count. Each entry is then a 2-byte id, a 2-byte
			// length and that many bytes of data.
			int offset = 5;
			for (int index = 0; index < stringCount; index++) {
				int stringId = stream.readUnsignedShort();
				offset += 2;
				// Records where this entry's length field starts. For the first entry this is 7,
				// so 0 can safely mean absent.
				stringOffsets[stringId] = offset;
				int length = stream.readUnsignedShort();
				stream.skipBytes(length);
				offset += 2 + length;
			}
			stream.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static final int countStringsMatching(int mask) {
		int count = 0;
		for (int index = 0; index < 333; index++) {
			if ((getTableValue(5, index, 0) & mask) != 0) {
				// Only strings that are missing and present in the resource are counted.
				// Unselected strings are released by setting them to null.
				if (strings[index] == null && stringOffsets[index] != 0) {
					count++;
				}
			} else {
				strings[index] = null;
			}
		}
		// Resets the stream position and moves to the first selected, present string. Call
		// openStringStream next, then loadNextString repeatedly.
		stringStreamPos = 0;
		stringLoadMask = mask;
		stringLoadIndex = -1;
		advanceStringIndex();
		return count;
	}

	public static final void openStringStream() {
		if (stringStream == null) {
			stringStream = new DataInputStream(instance.getClass()
					.getResourceAsStream(resourcePath));
		}
	}

	public static final boolean loadNextString() {
		boolean found = false;
		// Keeps going until one string is actually read. Strings that are already loaded are
		// skipped without counting, so each call adds at most one string.
		while (stringLoadIndex < 333 && !found) {
			found = loadStringAt();
		}
		if (stringLoadIndex == 333) {
			try {
				stringStream.close();
			} catch (Exception ex) {
			}
			stringStream = null;
			return true;
		}
		return false;
	}

	private static boolean loadStringAt() {
		boolean found = false;
		try {
			stringStream.skipBytes(stringOffsets[stringLoadIndex]
					- stringStreamPos);
			int length = stringStream.readUnsignedShort();
			if (strings[stringLoadIndex] == null) {
				// readUTF consumes its own data. The position below is computed as offset plus 2
				// plus the stored length, so that stored length must cover every byte readUTF
				// reads, or the next skip lands wrong.
				strings[stringLoadIndex] = stringStream.readUTF();
				loadStats[1]++;
				found = true;
			} else {
				stringStream.skipBytes(length);
			}
			stringStreamPos = stringOffsets[stringLoadIndex] + 2 + length;
			advanceStringIndex();
		} catch (Exception ex) {
		}
		return found;
	}

	private static void advanceStringIndex() {
		int index = stringLoadIndex;
		while (true) {
			stringLoadIndex = index + 1;
			// Stops at the next index that matches the mask and has a recorded offset, or at 333.
			if (stringLoadIndex >= 333
					|| ((getTableValue(5, stringLoadIndex, 0) & stringLoadMask) != 0 && stringOffsets[stringLoadIndex] != 0)) {
				return;
			}
			index = stringLoadIndex;
		}
	}

	public static final int angleDelta(int angle, int target) {
		int delta;
		int wrapped;
		// A difference within -180..180 is returned unchanged. Larger gaps are replaced by the
		// difference minus 360, or by 360 plus it. For example, (350, 10) gives -20 and (10, 350)
		// gives 20.
		if ((delta = angle - target) > 180) {
			wrapped = delta - 360;
		} else {
			if (delta >= -180) {
				return delta;
			}
			wrapped = 360 + delta;
		}
		return wrapped;
	}

	public static final int absInt(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	public static final int maxInt(int first, int second) {
		if (first > second) {
			return first;
		}
		return second;
	}

	public static final int minInt(int first, int second) {
		if (first < second) {
			return first;
		}
		return second;
	}

	public static final int clampInt(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	public static final int cosScaled(int angle, int amplitude) {
		// A 90-degree phase shift turns the sine lookup into cosine.
		return scaleSine(angle + 90, amplitude);
	}

	public static final int scaleSine(int angle, int amplitude) {
		// The remainder can be negative in Java, so it is shifted into 0..359. For example, -30
		// becomes 330.
		int normalized = angle % 360;
		long result = 0L;
		if (normalized < 0) {
			normalized = 360 + normalized;
		}
		int value;
		int sign;
		int[] table;
		int base;
		int offset;
		switch (normalized / 90) {
		case 0:
			value = Main.sinTable[normalized];
			result = value;
			break;

		case 1:
			// The second quadrant mirrors the table. For example, 150 reads entry 30.
			value = Main.sinTable[180 - normalized];
			result = value;
			break;

		case 2:
			sign = -1;
			table = Main.sinTable;
			base = normalized;
			offset = 180;
			// The third quadrant is the first quadrant negated. For example, 200 reads entry 20
			// with sign -1.
			value = sign * table[base - offset];
			result = value;
			break;

		case 3:
			sign = -1;
			table = Main.sinTable;
			base = 360;
			offset = normalized;
			// The fourth quadrant mirrors back from 360. For example, 330 reads entry 30 negated.
			value = sign * table[base - offset];
			result = value;
			break;

		default:
			break;
		}
		// Multiplies in a long so that 65536 times a large amplitude cannot overflow, then drops
		// the 16 fraction bits. Example: scaleSine(150, 100) gives 32768 * 100 >> 16 = 50.
		return (int) (result * amplitude >> 16);
	}

	public static final int randomBelow(int bound) {
		// bound must be positive, because a zero bound throws ArithmeticException.
		return absInt(Clock.nextValue()) % bound;
	}

	static {
		framePeriod = 60;
		lock = new Object();
		// Room for the 2-slot root plus eleven 6-slot frames.
		clipStack = new int[72];
		sfxOffsets = new int[19];
		loopSfxEnabled = true;
		otherSfxEnabled = true;
		sfxFlags = new byte[19];
		sfxClips = new Object[19];
		sfxLinks = new int[19];
		// -1 marks no current effect and no effect waiting to resume.
		currentSfx = -1;
		sfxToResume = -1;
		sfxVolume = 1;
		strings = new String[333];
		stringOffsets = new int[333];
		stringStreamPos = 0;
		stringLoadMask = 0;
		stringLoadIndex = -1;
		sinTable = new int[] { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987,
				9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064,
				19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697,
				28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647,
				37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695,
				45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643,
				52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319,
				57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584,
				61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
				64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496,
				65526, 65536 };
		loadStats = new int[2];
		buffer = new byte[12000];
		frameData = new byte[109][];
		fontData = new byte[6][];
		fonts = new Font[6];
		digitCode = -1;
		textBoxes = new TextPager[6];
		lineLengths = new short[20];

		threads = new Thread[3];
		appState = 0;
		stateActionMasks = new long[40];
		stateSelection = new int[40];
		stateClock = new Clock(null);
		counter = 0;
		slots = new int[6];
		keyStates = new int[16];
		// Starts at the largest int value, so no limit applies until one is set.
		stateDeadline = Integer.MAX_VALUE;
		switchingState = false;
		focusedAction = -128;
		returnState = new int[40];

		textBuffer = new StringBuffer(100);

		terrainLayer = new byte[2193];
		actorSlots = new Entity[128];

		backBuffer = null;
		backGraphics = null;
		mapDirty = false;

		actors = new Unit[5];
		items2 = new Unit[30];
		cellLayer = new byte[2193];

		// Relies on getClock being callable during class initialization, before initialize has
		// run.
		clock = new Clock(getClock());

		String[] keypadLetters = { " 0", ".-'1",
				"ABC2\u00c4\u00c5\u00c1\u00c0\u00c2\u00c3\u00c6\u00c7",
				"DEF3\u00cb\u00c9\u00c8\u00ca", "GHI4\u00cf\u00cd\u00cc\u00ce",
				"JKL5", "MNO6\u00d6\u00d3\u00d2\u00d4\u00d5\u00d8\u00d1",
				"PQRS7\u00df", "TUV8\u00dc\u00da\u00d9\u00db", "WXYZ9" };
		String[] keypadDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
				"9" };
		dotPositions = new int[44];
	}

    // Replaces the placeholder "{index}" in the buffer with the given value.
    public static final void replacePlaceholder(StringBuffer buffer, int index, String value) {
        // Only single-digit placeholders can match, because digit must equal '0' + index. Example:
        // index 3 with value "ab" turns "x{3}y" into "xaby", and pos then jumps past the inserted
        // text so it is not rescanned. Every occurrence is replaced.
        for (int pos = 0; pos < buffer.length() - 2; pos++) {
            if (buffer.charAt(pos) == '{') {
                char digit = buffer.charAt(pos + 1);
                char closing = buffer.charAt(pos + 2);
                if (digit >= '0' && digit <= '9' && digit == 48 + index && closing == '}') {
                    buffer.delete(pos, pos + 3);
                    buffer.insert(pos, value);
                    pos += value.length() - 1;
                }
            }
        }
    }

    // Returns the token at the given index of a string split by the separator, or null.
    public static final String getToken(String s, int index, char separator) {
        int length = s.length();
        int end;
        // Counts tokens down from index: for getToken("a,b,c", 1, ','), the first pass finds end 1
        // and decrements index to 0, the next starts at 2, finds end 3 and returns "b". When no
        // separator remains, the token runs to the end of the string. An index past the last token
        // returns null.
        for (int start = 0; start < length; start = end + 1) {
            if ((end = s.indexOf(separator, start)) == -1) {
                end = length;
            }
            if (index == 0) {
                return s.substring(start, end);
            }
            index--;
        }
        return null;
    }

    // Direction bits: 1 up, 2 right, 4 down, 8 left.
    public static final int directionFlags(int dx, int dy) {
        // Horizontal and vertical bits combine: (-3, 5) gives 8|4 = 12, and (0, 0) gives 0.
        int flags = 0;
        if (dx < 0) {
            flags = 8;
        } else if (dx > 0) {
            flags = 2;
        }
        if (dy < 0) {
            flags |= 1;
        } else if (dy > 0) {
            flags |= 4;
        }
        return flags;
    }

    /**
     * Keeps only the axis with the larger magnitude, and horizontal wins a tie. Mask 0xa keeps
     * bits 2 and 8, and mask 5 keeps bits 1 and 4. Example: (3, -3) gives flags 2|1 and returns 2,
     * while (1, -4) returns 1.
     */
    public static final int dominantDirection(int dx, int dy) {
        int flags = directionFlags(dx, dy);
        if (absInt(dx) >= absInt(dy)) {
            return flags & 0xa;
        }
        return flags & 5;
    }

    /**
     * Maps a single direction bit to 0-3 in the order up, right, down, left; combined bits or zero
     * give -1.
     */
    public static final int directionIndex(int direction) {
        switch (direction) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Sums each bit's contribution, so 2 gives 1, 8 gives -1 and a value holding both 2 and 8
     * gives 0.
     */
    public static final int directionDx(int direction) {
        return ((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1);
    }

    /**
     * Bit 1 (up) gives negative dy and bit 4 (down) gives positive dy, so y grows downward here.
     */
    public static final int directionDy(int direction) {
        return ((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1);
    }

    /**
     * Only single bits are mapped; combined bits or zero return 0.
     */
    public static final int oppositeDirection(int direction) {
        switch (direction) {
            case 1:
                return 4;
            case 2:
                return 8;
            case 4:
                return 1;
            case 8:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Rotates counter-clockwise: up to left, left to down, down to right, right to up.
     */
    public static final int turnLeft(int direction) {
        switch (direction) {
            case 1:
                return 8;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Rotates clockwise: up to right, right to down, down to left, left to up.
     */
    public static final int turnRight(int direction) {
        switch (direction) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 4:
                return 8;
            case 8:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Measures from the right in degrees with up at 90, so angles run opposite to the screen-y
     * sense used by directionDy; combined bits return 0 like right.
     */
    public static final int directionAngle(int direction) {
        switch (direction) {
            case 1:
                return 90;
            case 2:
                return 0;
            case 4:
                return 270;
            case 8:
                return 180;
            default:
                return 0;
        }
    }

    // Packs two ints into a long: x in the high word, y in the low word.
    public static long makePoint(int x, int y) {
        // Masking y with 0xffffffffL stops its sign from spreading into the high word:
        // makePoint(1, -1) is 0x00000001FFFFFFFF, and pointY truncates back to -1.
        return (long) x << 32 | y & 0xffffffffL;
    }

    /**
     * Builds the point from cosScaled and the negated scaleSine for the same angle and radius,
     * flipping the vertical axis relative to scaleSine.
     */
    public static long polarPoint(int angle, int radius) {
        return makePoint(cosScaled(angle, radius), -scaleSine(angle, radius));
    }

    /**
     * The arithmetic shift keeps the sign of x.
     */
    public static int pointX(long point) {
        return (int) (point >> 32);
    }

    public static int pointY(long point) {
        return (int) point;
    }

    /**
     * Adds each 32-bit half separately, so y overflow wraps within int and never carries into x.
     */
    public static long addPoints(long a, long b) {
        return (long) ((int) (a >> 32) + (int) (b >> 32)) << 32 | (int) a + (int) b & 0xffffffffL;
    }

    public static long subtractPoints(long a, long b) {
        return (long) ((int) (a >> 32) - (int) (b >> 32)) << 32 | (int) a - (int) b & 0xffffffffL;
    }

    /**
     * Both components are multiplied in int arithmetic and wrap on overflow.
     */
    public static long scalePoint(long point, int factor) {
        return (long) ((int) (point >> 32) * factor) << 32 | (int) point * factor & 0xffffffffL;
    }

    public static long negatePoint(long point) {
        return (long) ((int) (point >> 32) * -1) << 32 | (int) point * -1 & 0xffffffffL;
    }

    public static final int pointDirection(long point) {
        return dominantDirection(pointX(point), pointY(point));
    }

    // Angle of the vector in degrees, 0 to 359.
    public static final int pointAngle(long point) {
        int x = pointX(point);
        int y = pointY(point);
        // Axis cases are handled first so the ratio calls below never get a zero magnitude; (0, 0)
        // falls into this branch and returns 270.
        if (x == 0) {
            if (y > 0) {
                return 90;
            }
            return 270;
        }
        if (y == 0) {
            if (x > 0) {
                return 0;
            }
            return 180;
        }
        // Each quadrant passes the smaller magnitude over the larger to atanDegrees, so the
        // arctangent stays within 0-45 degrees before the quadrant offset is applied. Example: (3,
        // 4) has absX < absY and gives 90 - atan(3/4). Equal magnitudes take the second form in
        // each quadrant.
        int absX = absInt(x);
        int absY = absInt(y);
        if (x > 0) {
            if (y > 0) {
                if (absX > absY) {
                    return atanDegrees(divFixed(absY, absX));
                }
                return 90 - atanDegrees(divFixed(absX, absY));
            }
            if (absX > absY) {
                return 360 - atanDegrees(divFixed(absY, absX));
            }
            return 270 + atanDegrees(divFixed(absX, absY));
        }
        if (y > 0) {
            if (absX > absY) {
                return 180 - atanDegrees(divFixed(absY, absX));
            }
            return 90 + atanDegrees(divFixed(absX, absY));
        }
        if (absX > absY) {
            return 180 + atanDegrees(divFixed(absY, absX));
        }
        return 270 - atanDegrees(divFixed(absX, absY));
    }

    // Starts loading for a new group and range, or advances the current load; true once everything is loaded.
    public static final boolean updateLoading(int group, int rangeStart, int rangeEnd, boolean wait, boolean collectGarbage) {
        long now = System.currentTimeMillis();
        // A call repeating the previous group and range continues that load, and any other triple
        // restarts it, so callers must pass the same arguments on every call until this returns
        // true.
        if (group == loadedGroup && rangeStart == loadRangeStart && rangeEnd == loadRangeEnd) {
            if (stringStageDone && imageStageDone && sfxStageDone && fourthStageDone) {
                // With wait set, a finished load still reports false until 1000 ms after it began,
                // so the loading state lasts at least that long.
                if (wait && now - loadStartTime < 1000L) {
                    return false;
                }
                return true;
            }
            // With wait, steps run back to back for about 200 ms per call; without it, exactly one
            // loadStep runs, because the condition fails right after it.
            while (loadStep() && wait && System.currentTimeMillis() - now < 200L) {}
            return false;
        }
        // Restart path: the new key and start time are recorded before startLoading, which reads
        // loadedGroup. loadStats[0] becomes the total pending item count, and loadStats[1] counts
        // images decoded after this point.
        loadedGroup = group;
        loadRangeStart = rangeStart;
        loadRangeEnd = rangeEnd;
        loadStartTime = now;
        loadStats[0] = startLoading();
        loadStats[1] = 0;
        if (collectGarbage) {
            System.gc();
        }
        // The restarting call always returns false, even when nothing is pending; completion is
        // reported on a later call.
        return false;
    }

    /**
     * Reads records that each start with an unsigned 16-bit length, after an optional 3-byte
     * header. It skips chunkIndex records and copies the next one into buffer, returning its
     * length. A zero length before that index ends the list and returns 0. Errors are swallowed,
     * and the stream is closed on every path.
     */
    public static final int readChunk(String resource, int chunkIndex, boolean skipHeader) {
        int length = 0;
        int pos = 0;
        DataInputStream in = null;
        try {
            in = new DataInputStream(instance.getClass().getResourceAsStream(resource));
            if (skipHeader) {
                in.skipBytes(3);
            }
            while ((length = in.readUnsignedShort()) > 0) {
                if (pos == chunkIndex) {
                    in.readFully(buffer, 0, length);
                    break;
                } else {
                    in.skipBytes(length);
                    pos++;
                }
            }
            in.close();
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
        }
        return length;
    }

    /**
     * Fills buffer with a single read call and returns the count that read reports, which may
     * fall short of the resource size and never exceeds 12000; a failing stream returns 0.
     */
    public static final int readResource(String resource) {
        int i = 0;
        try {
            DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream(resource));
            i = dataStream.read(buffer);
            dataStream.close();
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * readFully either fills all len bytes or throws, so the return value is always len.
     */
    public static final int readBytes(DataInputStream in, byte[] buffer, int offset, int len) throws Exception {
        in.readFully(buffer, offset, len);
        return len;
    }

    /**
     * Each prepare call returns how many items its stage still needs, and a zero marks that stage
     * done at once. markFramesFor also stores the group as the visibility mask and rewinds the
     * image loader. The four counts are summed for loadStats[0].
     */
    private static int startLoading() {
        int imageCount = markFramesFor(loadedGroup);
        imageStageDone = imageCount == 0;
        int secondCount = countSfxMatching(loadedGroup);
        sfxStageDone = secondCount == 0;
        int fourthCount = countFourthStageItems();
        fourthStageDone = fourthCount == 0;
        int thirdCount = countStringsMatching(loadedGroup);
        stringStageDone = thirdCount == 0;
        return imageCount + secondCount + fourthCount + thirdCount;
    }

    // Runs one loading step of the first unfinished stage; false when nothing is left.
    private static boolean loadStep() {
        // Stages run strictly in the order image, second, third, fourth. Each call does one
        // increment of work, so updateLoading can bound its time per call.
        if (!imageStageDone) {
            imageStageDone = continueImageLoad();
            return true;
        }
        if (!sfxStageDone) {
            openSfxStream();
            sfxStageDone = loadNextSfx();
            return true;
        }
        if (!stringStageDone) {
            openStringStream();
            stringStageDone = loadNextString();
            return true;
        }
        if (!fourthStageDone) {
            fourthStageDone = loadNextFourthStageItem();
            return true;
        }
        return false;
    }

    /**
     * Passes time 0, so an animated frame always shows its first sub-frame.
     */
    public static final void drawFrame(Graphics g, int index, int x, int y) {
        drawFrameAt(g, index, x, y, 0);
    }

    public static final void drawFrameAt(Graphics g, int index, int x, int y, int time) {
        drawFrameData(g, index, frameData[index], x, y, time);
    }

    public static final boolean hasFrame(int index) {
        return frameData[index] != null;
    }

    public static final int frameWidth(int index) {
        // frameData byte 6 is header byte 4, the cell width; zero means the frame uses the whole
        // first image, so that image's size is returned.
        int refWidth = frameData[index][6] & 0xff;
        if (refWidth == 0) {
            return getImage(index, 0).getWidth();
        }
        return refWidth;
    }

    public static final int frameHeight(int index) {
        int refHeight = frameData[index][7] & 0xff;
        if (refHeight == 0) {
            return getImage(index, 0).getHeight();
        }
        return refHeight;
    }

    /**
     * Maps a frame's sub-index to a global image slot. The result is null if markFramesFor freed
     * that image or it has not been decoded yet.
     */
    public static final Image getImage(int index, int subIndex) {
        return images[imageIndexOf(index, subIndex)];
    }

    public static final void loadOutfits() {
        loadFrames("/outfits");
    }

    /**
     * Parses a frame resource after 3 skipped bytes. First comes a count of frame records, each
     * repacked into frameData under its own index, then the palettes entries and the image
     * records, in that fixed order. A failure stops parsing silently and keeps what was already
     * stored.
     */
    private static final void loadFrames(String resource) {
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resource));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int idx = in.readUnsignedShort();
                int headerLength = in.readUnsignedShort();
                byte[] header = new byte[headerLength];
                readBytes(in, header, 0, headerLength);
                int imageCount = in.readUnsignedShort();
                byte[] imageIndices = new byte[imageCount * 2];
                readBytes(in, imageIndices, 0, imageCount * 2);
                // Example: a 9-byte header with 2 images gives 4 + 9 + 4 = 17 bytes, with the
                // length at 0-1, the header at 2-10, the count at 11-12 and the image indices at
                // 13-16.
                frameData[idx] = new byte[4 + headerLength + imageCount * 2];
                frameData[idx][0] = (byte) (headerLength >> 8);
                frameData[idx][1] = (byte) headerLength;
                System.arraycopy(header, 0, frameData[idx], 2, headerLength);
                frameData[idx][2 + headerLength] = (byte) (imageCount >> 8);
                frameData[idx][3 + headerLength] = (byte) imageCount;
                System.arraycopy(imageIndices, 0, frameData[idx], 4 + headerLength, imageCount * 2);
            }
            readPalettes(in);
            readFrameHeaders(in);
            in.close();
        } catch (Exception e2) {
        }
    }

    private static final void readPalettes(DataInputStream in) throws Exception {
        paletteCount = in.readUnsignedShort();
        palettes = new byte[paletteCount][];
        for (int i = 0; i < paletteCount; i++) {
            int len = in.readUnsignedShort();
            byte[] data = new byte[len * 3];
            readBytes(in, data, 0, len * 3);
            palettes[i] = data;
        }
    }

    /**
     * Also allocates imageNeeded and images at imageSlotCount size, discarding any images already
     * decoded.
     */
    private static final void readFrameHeaders(DataInputStream in) throws Exception {
        imageSlotCount = in.readUnsignedShort();
        imageHeaders = new byte[imageSlotCount][];
        imageNeeded = new byte[imageSlotCount];
        images = new Image[imageSlotCount];
        for (int i = 0; i < imageSlotCount; i++) {
            byte[] data = new byte[5];
            readBytes(in, data, 0, 5);
            imageHeaders[i] = data;
        }
    }

    /**
     * Runs after every image is decoded. For each visible frame with images, it stores the
     * sub-frame count in frameData byte 8, which drawFrameData reads, and a 0 there means the
     * frame draws nothing.
     */
    private static void computeFrameCounts() {
        for (int i = 0; i < 109; i++) {
            int count;
            if (isFrameNeeded(i) && (count = frameSubCount(i)) > 0) {
                Image image = images[imageIndexOf(i, 0)];
                frameData[i][8] = (byte) countSubFrames(frameData[i], image, count);
            }
        }
    }

    /**
     * Returns bytes 3-4 of image pos's record as an unsigned big-endian number; loadNextImage
     * compares it between neighbouring slots to find where a new data block starts.
     */
    private static int imageBlockId(int pos) {
        return ((imageHeaders[pos][3] & 0xff) << 8) + (imageHeaders[pos][4] & 0xff);
    }

    /**
     * The image count is stored right after the header, at offsets headerSize + 2 and headerSize +
     * 3.
     */
    private static int frameSubCount(int index) {
        int headerSize = ((frameData[index][0] & 0xff) << 8) + (frameData[index][1] & 0xff);
        return ((frameData[index][headerSize + 2] & 0xff) << 8)
                + (frameData[index][headerSize + 3] & 0xff);
    }

    private static int imageIndexOf(int index, int subIndex) {
        int headerSize = ((frameData[index][0] & 0xff) << 8) + (frameData[index][1] & 0xff);
        // Example: with a 9-byte header, sub-index 1 reads bytes 15-16.
        int pos = headerSize + 4 + subIndex * 2;
        return ((frameData[index][pos] & 0xff) << 8) + (frameData[index][pos + 1] & 0xff);
    }

    private static boolean isFrameNeeded(int frame) {
        // A frame counts as visible if its table value shares a bit with the group mask or its
        // index lies in loadRangeStart..loadRangeEnd, and only if its record was loaded.
        return ((getTableValue(6, frame, 0) & frameGroupMask) != 0 || (loadRangeStart <= frame && frame <= loadRangeEnd)) && hasFrame(frame);
    }

    // Marks the images needed by the visible frames, frees the others; returns how many still have to be loaded.
    public static final int markFramesFor(int groupMask) {
        int count = 0;
        // The mask is stored before the scan because isFrameNeeded reads it.
        frameGroupMask = groupMask;
        for (int i = 0; i < imageSlotCount; i++) {
            imageNeeded[i] = 0;
        }
        for (int f = 0; f < 109; f++) {
            if (isFrameNeeded(f)) {
                int subCount = frameSubCount(f);
                for (int s = 0; s < subCount; s++) {
                    int idx = imageIndexOf(f, s);
                    imageNeeded[idx] = 1;
                }
            }
        }
        // Unneeded images are released here. Needed images that are already decoded stay in place
        // and are not counted, so switching between overlapping groups only loads the difference.
        for (int i = 0; i < imageSlotCount; i++) {
            if (imageNeeded[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                count++;
            }
        }
        // Rewinds the loader to slot 0 and drops a stream left open by an unfinished pass, so the
        // next continueImageLoad reopens "/images" and walks every slot again.
        try {
            imageStream.close();
        } catch (Exception e) {
        }
        imageStream = null;
        imageLoadIndex = 0;
        blockUnread = true;
        return count;
    }

    /**
     * Walks back through earlier slots with the same block value. It returns true when one of them
     * is still decoded and blockBuffered shows that block's bytes are in buffer, so the image can be
     * built again without reading the stream.
     */
    private static boolean canReuseImage(int pos, int index) {
        if (blockBuffered && index > 0 && pos == imageBlockId(index - 1)) {
            if (images[index - 1] != null) {
                return true;
            } else {
                return canReuseImage(pos, index - 1);
            }
        }
        return false;
    }

    /**
     * Advances imageLoadIndex until one image has been decoded or the list ends, so each call costs at most
     * one decode. At the end it closes and drops the stream, so the next pass reopens "/images",
     * and it then fills in the frame sub-counts.
     */
    public static final boolean continueImageLoad() {
        boolean flag = false;
        while (imageLoadIndex < imageSlotCount && !flag) {
            flag = loadNextImage();
        }
        if (imageLoadIndex == imageSlotCount) {
            try {
                imageStream.close();
            } catch (Exception e) {
            }
            imageStream = null;
            computeFrameCounts();
            return true;
        }
        return false;
    }

    /**
     * imageLoadIndex always advances, even when reading throws, so a failed image leaves a null slot
     * instead of stalling the loader.
     */
    private static boolean loadNextImage() {
        boolean decoded = false;
        try {
            if (imageStream == null) {
                imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                imageStream.skipBytes(5);
            }
            int pos = imageBlockId(imageLoadIndex);
            // A changed block value marks a new block. If the previous block was never decoded,
            // its header is read to get its size and its data is skipped, keeping the stream
            // aligned.
            if (imageLoadIndex != 0 && pos != imageBlockId(imageLoadIndex - 1)) {
                blockBuffered = false;
                if (blockUnread) {
                    int skip = readImageHeader();
                    imageStream.skipBytes(skip);
                }
                blockUnread = true;
            }
            // Reuse is decided before reading, since readImage must skip the type byte and data
            // when the previous image's bytes are reused.
            boolean prevReuse = canReuseImage(pos, imageLoadIndex);
            if (imageNeeded[imageLoadIndex] == 1 && images[imageLoadIndex] == null) {
                blockUnread = false;
                images[imageLoadIndex] = readImage(prevReuse);
                decoded = true;
            }
        } catch (Exception e) {
        }
        imageLoadIndex++;
        return decoded;
    }

    private static int readImageHeader() throws Exception {
        // Type 2 gives two shorts whose product is the data size to skip, for example 16 and 8
        // give 128 bytes; any other type gives the size directly.
        imageType = imageStream.readUnsignedByte();
        if (imageType == 2) {
            imageWidth = imageStream.readUnsignedShort();
            imageHeight = imageStream.readUnsignedShort();
            return imageWidth * imageHeight;
        } else {
            return imageStream.readUnsignedShort();
        }
    }

    private static Image readImage(boolean prevReuse) throws Exception {
        if (!prevReuse) {
            imageType = imageStream.readUnsignedByte();
        }
        Image img = readImageData(prevReuse);
        loadStats[1]++;
        return img;
    }

    /**
     * When reused, imageSize and buffer still hold the previous image's bytes. Because
     * buffer is shared, any other read into it between two images of one block would change
     * what gets decoded here.
     */
    private static final Image readImageData(boolean prevReuse) throws Exception {
        if (!prevReuse) {
            imageSize = imageStream.readUnsignedShort();
            readBytes(imageStream, buffer, 0, imageSize);
            blockBuffered = true;
        }
        return createImageFromBytes(buffer, imageSize);
    }

    private static final void drawFrameData(Graphics g, int index, byte[] frame, int x, int y, int time) {
        // Header bytes start at frame[2]: an anchor passed to drawImage, a speed byte, signed x
        // and y offsets, the cell width and height, then the sub-frame count at frame[8].
        int drawX = x + frame[4];
        int drawY = y + frame[5];
        int w = frame[6] & 0xff;
        int h = frame[7] & 0xff;
        int anchor = frame[2];
        int transformIndex = 0;
        int t = 0;
        int subFrameCount = frame[8] & 0xff;
        if (subFrameCount == 0) {
            return;
        }
        // Bit 7 multiplies the speed by 10: 0x83 advances a sub-frame every 30 ticks, 0x03 every 3
        // ticks, and 0 freezes on sub-frame 0.
        int speed = frame[3] & 0x80;
        if (speed != 0) {
            speed = (frame[3] & 0x7f) * 10;
        } else {
            speed = frame[3] & 0x7f;
        }
        if (speed > 0) {
            // Example: time 95, speed 30 and 4 sub-frames give 95 / 30 = 3, and 3 % 4 = 3.
            t = time / speed % subFrameCount;
        }
        int headerSize = ((frame[0] & 0xff) << 8) + (frame[1] & 0xff);
        // A longer header holds a 4-byte entry per sub-frame from byte 9: an image or cell index,
        // a byte whose bits 4-7 are masked off to give the transform index, then x and y offsets.
        if (headerSize != 7) {
            transformIndex = frame[1 + 9 + t * 4] & ~0xf0;
            drawX += frame[2 + 9 + t * 4];
            drawY += frame[3 + 9 + t * 4];
            t = frame[0 + 9 + t * 4];
        }
        // Whole-image frames use the header anchor directly in drawImage, unless a transform index
        // is set.
        if (w == 0) {
            Image image = getImage(index, t);
            if (transformIndex == 0) {
                g.drawImage(image, drawX, drawY, anchor);
                return;
            } else {
                drawTransformedImage(g, image, drawX, drawY, transformIndex);
                return;
            }
        }
        // The anchor bits are applied by hand because the cell is drawn from its top-left corner:
        // 8 shifts left by the full width, 1 by half, and 32 and 2 do the same vertically.
        // Example: anchor 8 with a 16-pixel cell moves drawX back by 16.
        if ((anchor & Graphics.RIGHT) > 0) {
            drawX -= w;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            drawX -= w / 2;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            drawY -= h;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            drawY -= h / 2;
        }
        // Odd transform indices swap the cell's width and height before drawing.
        if (transformIndex % 2 == 1) {
            int temp = w;
            w = h;
            h = temp;
        }
        // Cell frames always take their cells from the frame's first image.
        Image image2 = getImage(index, 0);
        if (image2 == null) {
            return;
        }
        drawSpriteFrame(g, drawX, drawY, w, h, image2, t, transformIndex);
    }

    /**
     * Explicit entries give (headerSize - 7) / 4, so a 15-byte header gives 2. Whole-image frames
     * give the image count. Cell frames give a grid: a 64x32 image with 16x16 cells gives 4 * 2 =
     * 8.
     */
    private static final int countSubFrames(byte[] frame, Image image, int subFrames) {
        int headerSize = ((frame[0] & 0xff) << 8) + (frame[1] & 0xff);
        if (headerSize != 7) {
            return (headerSize - 7) / 4;
        }
        int w = frame[6] & 0xff;
        int h = frame[7] & 0xff;
        if (w == 0) {
            return subFrames;
        }
        return (image.getWidth() / w) * (image.getHeight() / h);
    }

    /**
     * After the 3 skipped bytes, byte 3 of "/fnt" is the font count, followed by records that each
     * start with a 2-byte length. A record of type 0 becomes a platform Font built from byte 1,
     * with bits 0x60 as the face, bits 0-2 as the style and bits 0x18 as the size.
     */
    public static final void loadFonts() {
        readResource("/fnt");
        int p = 3;
        int count = buffer[p++];
        for (int i = 0; i < count; i++) {
            int len = ((buffer[p++] & 0xff) << 8) | (buffer[p++] & 0xff);
            fontData[i] = new byte[len];
            System.arraycopy(buffer, p, fontData[i], 0, len);
            p += len;
        }
        for (int i = 0; i < 6; i++) {
            if (fontData[i][0] == 0) {
                fonts[i] = Font.getFont(fontData[i][1] & 0x60, fontData[i][1] & 7, fontData[i][1] & 0x18);
            }
        }
    }

    /**
     * Returns the byte sign-extended, so values of 128 and above come back negative.
     */
    public static final int fontByte(int fontId, int i) {
        return fontData[fontId][i];
    }

    /**
     * Face, style and size 0 give the system face, plain style and medium size.
     */
    public static final Font defaultFont() {
        return Font.getFont(0, 0, 0);
    }

    /**
     * Draws with the shared static g.
     */
    public static final int drawString(int fontId, String str, int x, int y, int anchor) {
        return drawStringAt(fontId, graphics, str, x, y, anchor);
    }

    /**
     * Dispatches on the font record's type byte: 0 uses a platform font, 1 uses glyph data, and
     * anything else goes to the instance. str may be a String or a char array.
     */
    public static final int drawText(int fontId, Graphics g, Object str, int offset, int len, int x, int y, int anchor) {
        int type = fontData[fontId][0];
        if (type == 0) {
            return drawSystemFontText(fontId, g, str, offset, len, x, y, anchor);
        } else if (type == 1) {
            return drawBitmapFontText(fontId, g, str, offset, len, x, y, anchor);
        } else {
            return instance.drawCustomFontText(fontId, g, str, offset, len, x, y, anchor);
        }
    }

    public static final int drawStringAt(int fontId, Graphics g, String str, int x, int y, int anchor) {
        return drawText(fontId, g, str, 0, str.length(), x, y, anchor);
    }

    /**
     * For other types, byte 1 selects the behaviour: 0 delegates to the font id stored in byte 2,
     * 1 returns the fixed width in byte 5, and any other value asks customCharWidth. A chain of
     * delegating fonts must end at a non-delegating one.
     */
    public static final int fontCharWidth(int fontId, char ch) {
        int type = fontData[fontId][0];
        if (type == 0) {
            return charWidthOf(fontId, ch);
        } else if (type == 1) {
            return glyphAdvance(fontData[fontId], ch);
        } else {
            switch (fontData[fontId][1]) {
                case 0:
                    return fontCharWidth(fontData[fontId][2], ch);
                case 1:
                    return fontData[fontId][5];
                default:
                    return customCharWidth(fontId);
            }
        }
    }

    /**
     * Extra spacing after a character: platform fonts add none, glyph fonts look it up, and
     * delegating fonts follow byte 2.
     */
    public static final int charSpacing(int fontId, char ch) {
        int type = fontData[fontId][0];
        if (type == 0) {
            return 0;
        } else if (type == 1) {
            return glyphSpacing(fontData[fontId], ch);
        } else {
            switch (fontData[fontId][1]) {
                case 0:
                    return charSpacing(fontData[fontId][2], ch);
                default:
                    return 0;
            }
        }
    }

    /**
     * Platform fonts always report false, so only glyph fonts or their delegates can answer true.
     */
    public static final boolean hasOverlayGlyph(int fontId, char ch) {
        int type = fontData[fontId][0];
        if (type == 0) {
            return false;
        } else if (type == 1) {
            return getGlyphAltIndex(fontId, ch) != -1;
        } else {
            switch (fontData[fontId][1]) {
                case 0:
                    return hasOverlayGlyph(fontData[fontId][2], ch);
                default:
                    return false;
            }
        }
    }

    /**
     * text must be a String or a char array; anything else fails the cast.
     */
    public static final int measureText(int fontId, Object text) {
        if (text instanceof String) {
            return measureText(fontId, text, 0, ((String) text).length());
        }
        return measureText(fontId, text, 0, ((char[]) text).length);
    }

	/**
	 * Returns the pixel width of chrCount characters from start; text may be a String or a char[].
	 */
	public static final int measureText( int ftIdx, Object text, int start, int chrCount )
	{
		switch ( fontData[ ftIdx ][ 0 ] )
		{
			case 0: // system font

				if ( chrCount == 0 )
				{
					return 0;
				}
				int kern = fontData[ ftIdx ][ 5 ];
				int result;
				
				result = text instanceof String ?
				 fonts[ ftIdx ].substringWidth(
				 ( String )text, start, chrCount ) : fonts[ ftIdx ]
				 .charsWidth( ( char[] )text, start, chrCount );
				// The system-font extra spacing in byte 5 is added once per gap, as drawSystemFontText draws
				// it; for example, width 30, 5 characters and a spacing of 1 give 30 + 4 = 34.
				result += kern * ( chrCount - 1 );

				return result;

			case 1: // bitmap font

				return measureBitmapText( ftIdx, text, start, chrCount );

			default: // derived font

				// For a derived font, byte 1 picks the subkind: 0 forwards to the slot index in
				// byte 2, 1 uses the fixed run width, and anything else goes to customTextWidth.
				switch ( fontData[ ftIdx ][ 1 ] )
				{
					default:

						return customTextWidth( ftIdx );

					case 0:

						return measureText( fontData[ ftIdx ][ 2 ], text, start, chrCount );

					case 1:

						return computeRunWidth( ftIdx, chrCount );
				}
		}
	}
	public static final int getBaseline( int ftIdx )
	{
		switch ( fontData[ ftIdx ][ 0 ] )
		{
			case 0: // system font

				// Adds byte 6, the same vertical offset that drawSystemFontText adds to y, so the reported
				// baseline matches the drawn text.
				int result = fonts[ ftIdx ].getBaselinePosition();
				result += fontData[ ftIdx ][ 6 ];

				return result;

			case 1: // bitmap font

				return getTextAscent( ftIdx );

			default: // derived font

				switch ( fontData[ ftIdx ][ 1 ] )
				{
					default:

						return fontData[ ftIdx ][ 4 ];

					case 0:

						return getBaseline( fontData[ ftIdx ][ 2 ] );
				}
		}
	}

	public static final int getFontHeight( int ftIdx )
	{
		switch ( fontData[ ftIdx ][ 0 ] )
		{
			case 0: // system font

				return fonts[ ftIdx ].getHeight();

			case 1: // bitmap font

				return getLineHeight( ftIdx );

			default: // derived font

				switch ( fontData[ ftIdx ][ 1 ] )
				{
					default:

						return fontData[ ftIdx ][ 3 ];

					case 0:

						return getFontHeight( fontData[ ftIdx ][ 2 ] );
				}
		}
	}

	private static final int drawSystemFontText( int ftIdx, Graphics g, Object str, int start, int len, int x, int y, int anchor )
	{
		if ( len == 0 )
		{
			return 0;
		}

		byte[] ftSource = fontData[ ftIdx ];

		// Packs bytes 2 to 4 into 0xRRGGBB, masking each with 0xFF because Java bytes are signed;
		// for example, bytes -1, 0, 0 give 0xFF0000.
		int clr = ( ( ftSource[ 2 ] & 0xFF ) << 16 )
		 | ( ( ftSource[ 3 ] & 0xFF ) << 8 )
		 | ( ftSource[ 4 ] & 0xFF );
		g.setColor( clr );

		Font f = fonts[ ftIdx ];
		g.setFont( f );

		// determine which alignment to use

		if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			// MIDP text anchors reject VCENTER, so it is replaced by TOP and y moves up by half
			// the font height to keep the text centred.
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
			y -= getFontHeight( ftIdx ) / 2;
		}

		// apply the font's vertical offset

		int baseline = fontData[ ftIdx ][ 6 ];
		y += baseline;

		boolean isString;
		isString = str instanceof String;
		char chr;

		// advance in x direction must be explicitly handled when kerning
		// is enabled (otherwise pure inbuilt function)

		if ( fontData[ ftIdx ][ 5 ] != 0 )
		{
			// With extra spacing set, each character is drawn on its own. The returned width is
			// the sum of the character widths plus one spacing per gap; for example, 3 characters
			// 6 wide with spacing 2 give 18 + 6 - 2 = 22.
			int startX = x;

			while ( len > 0 )
			{
				chr = isString ? ( ( String )str ).charAt( start ) : ( ( char[] )str )[ start ];
				g.drawChar( chr, x, y, anchor );
				x += f.charWidth( chr );
				x += fontData[ ftIdx ][ 5 ];
				--len;
				++start;
			}
			x -= startX;
			x -= fontData[ ftIdx ][ 5 ];

			return x;
		} else
		{
			// Without extra spacing, the platform draws and measures the whole run in a single
			// call.
			if ( isString )
			{
				String s = ( String )str;
				g.drawSubstring( s, start, len, x, y, anchor );

				return f.substringWidth( s, start, len );
			} else
			{
				char[] s = ( char[] )str;
				g.drawChars( s, start, len, x, y, anchor );

				return f.charsWidth( s, start, len );
			}
		}
	}

	private static final int charWidthOf( int ftIdx, char cp )
	{
		return fonts[ ftIdx ].charWidth( cp );
	}

	// returns the drawn width

	private static final int drawBitmapFontText( int ftIdx, Graphics g, Object str, int start, int len, int x, int y, int anchor )
	{
		if ( len == 0 )
		{
			return 0;
		}

		byte[] source = fontData[ ftIdx ];

		boolean strType = str instanceof String;

		// Byte 3 is padding above the glyphs; getLineHeight includes the same value.
		y += source[ 3 ];

		// Byte 7 is the glyph image, byte 8 turns on a second overlay image from byte 9, and byte
		// 6 is that overlay's y offset.
		byte fontImgIdx = source[ 7 ];
		byte altFontImgIdx = source[ 9 ];
		boolean isAltFont = source[ 8 ] != 0;
		int lineHt = getLineHeight( ftIdx );
		int letterWidth = frameWidth( fontImgIdx );
		int altTextOffs = source[ 6 ];

		// Horizontal anchoring measures the run first: RIGHT shifts left by the full width and
		// HCENTER by half of it.
		if ( ( anchor & Graphics.RIGHT ) > 0 )
		{
			x -= measureBitmapText( ftIdx, str, start, len );
		} else
		{
			if ( ( anchor & Graphics.HCENTER ) > 0 )
			{
				x -= measureBitmapText( ftIdx, str, start, len ) / 2;
			}
		}

		// BOTTOM lifts y by the line height, VCENTER by half of it, and BASELINE by the line
		// height minus byte 4; TOP leaves y unchanged.
		if ( ( anchor & Graphics.BOTTOM ) > 0 )
		{
			y -= lineHt;
		} else
		{
			if ( ( anchor & Graphics.VCENTER ) > 0 )
			{
				y -= lineHt / 2;
			} else
			{
				if ( ( anchor & Graphics.BASELINE ) > 0 )
				{
					y -= lineHt - source[ 4 ];
				}
			}
		}

		int xM = x;
		int i = start;
		int wL = 0, wLB4 = 0;
		int imgNo = 0;
		char chr;

		while ( i < start + len )
		{
			// Each character starts at the previous start plus that character's advance and its
			// spacing; wLB4 is 0 before the first character.
			xM += wLB4;
			int xMOffs = xM;

			chr = strType ? ( ( String )str ).charAt( i ) : ( ( char[] )str )[ i ];

			imgNo = getGlyphIndex( ftIdx, chr );
			wL = glyphSpacing( source, chr );
			wLB4 = wL;

			// A glyph index of -2 from the table draws a red box the size of one frame; -1 draws
			// nothing but still advances.
			if ( imgNo == -2 )
			{
				g.setColor( 0xFF0000 );
				g.fillRect( xM, y, letterWidth, lineHt );
			} else
			{
				if ( imgNo != -1 )
				{
					drawFrameAt( g, fontImgIdx, xM, y, imgNo );
					if ( isAltFont )
					{
						int altImgNo = getGlyphAltIndex( ftIdx, chr );
						if ( altImgNo != -1 )
						{
							drawFrameAt( g, altFontImgIdx, xM, y + altTextOffs, altImgNo );
						}
					}
				}
			}

			xM = xMOffs + glyphAdvance( source, chr );
			// A final character with no glyph, such as a trailing blank, also adds its spacing so
			// the returned width includes it.
			if ( ( imgNo == -1 ) && ( i == ( start + len - 1 ) ) )
				xM += wL;
			++i;
		}

		if ( len > 0 )
			return ( xM - x );
		else
			return 0;
	}

	// returns dest image index or -1 if none available

	private static final int getGlyphIndex( int ftIdx, char cp )
	{
		// Characters from '!' to U+00FF (223 codes) index a table starting at byte 11, so the
		// overlay table follows at 11 + 223 = 234 and the advance table at 234 + 223 = 457. Any
		// other character gives -1.
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? fontData[ ftIdx ][ 11 + cp - 33 ] : -1;
	}

	private static final int getGlyphAltIndex( int ftIdx, char cp )
	{
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? fontData[ ftIdx ][ 234 + cp - 33 ] : -1;
	}

	private static final int glyphAdvance( byte[] source, char cp )
	{
		// When byte 10 is set, the advance is the per-character byte from offset 457 minus byte 1,
		// plus the frame width; otherwise every glyph uses the frame width. Characters outside the
		// range advance 0.
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? ( source[ 10 ] != 0 ? ( ( source[ 457 + cp - 33 ] - source[ 1 ] ) + frameWidth( source[ 7 ] ) ) : frameWidth( source[ 7 ] ) ) : 0;
	}

	private static final int glyphSpacing( byte[] source, char cp )
	{
		// In range, the spacing is byte 1 minus the frame width; for example, frame width 8 and
		// byte 1 = 9 give 1, and with a table value of 6 the advance is 6 - 9 + 8 = 5, so the step
		// is 6. Out of range, byte 2 is used, or the frame width when byte 2 is negative.
		return ( ( cp >= '!' ) && ( cp <= '\u00ff' ) ) ? ( source[ 1 ] - frameWidth( source[ 7 ] ) ) : ( ( source[ 2 ] < 0 ) ? frameWidth( source[ 7 ] ) : source[ 2 ] );
	}

	private static final int measureBitmapText( int ftIdx, Object str, int start, int len )
	{
		byte[] source = fontData[ ftIdx ];

		if ( len == 0 )
		{
			return 0;
		}
		int result = 0;
		int i = len - 1;
		String s = null;
		char[] sArray = null;
		char chr;

		if ( str instanceof String )
		{
			s = ( String )str;
		} else
		{
			sArray = ( char[] )str;
		}

		// Walks backward so the spacing can be skipped for the last character only, matching the
		// width drawBitmapFontText returns for glyph characters.
		while ( i >= 0 )
		{
			chr = s != null ? s.charAt( start + i ) : sArray[ start + i ];

			// markup characters take no width
			if ( chr == '|' )
			{
			} else
			{
				if ( chr == '}' )
				{
					// A '}' skips itself and the two characters before it, together with the --i
					// below, so those three characters add no width.
					i -= 2;
				} else
				{
					result += glyphAdvance( source, chr );
					if ( i < ( len - 1 ) )
					{
						result += glyphSpacing( source, chr );
					}
				}
			}
			--i;
		}

		return result;
	}

	private static final int getLineHeight( int ftIdx )
	{
		byte[] source = fontData[ ftIdx ];

		// Frame height plus padding above (byte 3) and below (byte 4); for example, 10 + 1 + 2 =
		// 13.
		return frameHeight( source[ 7 ] ) + source[ 3 ] + source[ 4 ];
	}

	private static final int getTextAscent( int ftIdx )
	{
		byte[] source = fontData[ ftIdx ];

		return frameHeight( source[ 7 ] ) + source[ 3 ]
		 + fontData[ ftIdx ][ 5 ];
	}

	private static final int computeRunWidth( int ftIdx, int chrCount )
	{
		byte[] source = fontData[ ftIdx ];

		if ( chrCount == 0 )
		{
			return 0;
		}

		// The first character is byte 5 wide and each further one adds byte 6; for example, 8 + 6
		// * 3 = 26 for 4 characters.
		int result = source[ 5 ];
		result += ( source[ 6 ] * ( chrCount - 1 ) );

		return result;
	}

	public final int drawCustomFontText( int ftIdx, Graphics g, Object str, int start, int len, int x, int y, int anchor )
	{
		// Switches on the slot index itself, not on the font kind; any index other than 0 or 1
		// draws nothing and returns 0.
		switch ( ftIdx )
		{
			case 0:

				return drawTaggedText( g, str, start, len, x, y, anchor );

			case 1:

				return drawDimText( g, str, start, len, x, y, anchor );
		}
		return 0;
	}

	public static int customCharWidth( int fontId )
	{
		return 0;
	}

	public static int customTextWidth( int fontId )
	{
		return 0;
	}

	public static final int getDirectionMask()
	{
		// Checks action bits 1, 6, 2 and 5 in that order and returns only the first one held, as a
		// single bit (1, 4, 8 or 2).
		if ( isKeyDown( 1 ) )
		{
			return 1;
		}

		if ( isKeyDown( 6 ) )
		{
			return 4;
		}

		if ( isKeyDown( 2 ) )
		{
			return 8;
		}

		if ( isKeyDown( 5 ) )
		{
			return 2;
		}

		return 0;
	}

	public static final boolean isKeyCodeDown( int kKeyCode )
	{
		// A non-negative code is looked up in heldKeys; a negative code is looked up in
		// heldNegKeys at the bit given by its magnitude.
		if ( kKeyCode >= 0 )
		{
			if ( ( heldKeys & ( 1L << kKeyCode ) ) > 0L )
			{
				return true;
			}
		} else
		{
			if ( ( heldNegKeys & ( 1L << ( -kKeyCode ) ) ) > 0L )
			{
				return true;
			}
		}

		return false;
	}

	public static final boolean isKeyDown( int action )
	{
		if ( ( heldActions & ( 1L << action ) ) > 0L )
		{
			return true;
		}

		return false;
	}

	public static final void clearPressedKeys()
	{
		heldActions = 0L;
	}

	public static final void clearHeldKeys()
	{
		heldKeys = heldNegKeys = 0L;
	}

	public static final void clearPendingKeys()
	{
		// Applies the releases recorded during the frame and then empties the deferred masks;
		// because paintScreen calls this after the game step, a key pressed and released within
		// one frame is still seen as down for that frame.
		heldActions &= ~releasedActions;
		releasedActions = 0L;
		heldKeys &= ~releasedKeys;
		releasedKeys = 0L;
		heldNegKeys &= ~releasedNegKeys;
		releasedNegKeys = 0L;
	}

	public static final void pressKey( int chrInput )
	{
		synchronized ( lock )
		{
			// Records the level at press time for releaseKey's deferral check.
			lastPressFrame = tickCount;

			int actionBit = 0;
			if ( chrInput == 0 )
			{
				return;
			}

			if ( chrInput >= 0 && chrInput <= 63 )
			{
				// Sets the key bit and cancels any deferred release of it, so a quick re-press
				// stays down.
				heldKeys |= ( 1L << chrInput );
				releasedKeys &= ~( 1L << chrInput );
			} else if ( chrInput < 0 && chrInput >= -63 )
			{
				heldNegKeys |= ( 1L << ( -chrInput ) );
				releasedNegKeys &= ~( 1L << ( -chrInput ) );
			}

			// A system key consumes the event before any action bit or digit handling.
			if ( handleSystemKey( chrInput ) )
			{
				return;
			}

			actionBit = keyToActionBit( chrInput );

			if ( actionBit != 0 )
			{
				heldActions |= ( 1L << actionBit );
				releasedActions &= ~( 1L << actionBit );
			}

			// Every key that is not a system key goes through digit-code capture.
			appendKeyDigit( chrInput );

			// Handlers run in priority order, updateSelection, then dispatchKeyAction with the action
			// bit, then handleCommand(61), and the first one that returns true stops the chain.
			if ( updateSelection() )
			{
				return;
			}

			if ( actionBit != 0 )
			{
				if ( dispatchKeyAction( actionBit ) )
				{
					return;
				}
			}

			handleCommand( 61 );
		}
	}

	public static final void releaseKey( int chrInput )
	{
		synchronized ( lock )
		{
			int actionBit = 0;
			if ( chrInput == 0 )
			{
				return;
			} else if ( tickCount > lastPressFrame )
			{
				if ( chrInput >= 0 && chrInput <= 63 )
				{
					heldKeys &= ~( 1L << chrInput );
				} else if ( chrInput < 0 && chrInput >= -63 )
				{
					heldNegKeys &= ~( 1L << ( -chrInput ) );
				}
			} else
			{
				if ( chrInput >= 0 && chrInput <= 63 )
				{
					releasedKeys |= ( 1L << chrInput );
				} else if ( chrInput < 0 && chrInput >= -63 )
				{
					releasedNegKeys |= ( 1L << ( -chrInput ) );
				}
			}

			actionBit = keyToActionBit( chrInput );
			if ( actionBit != 0 )
			{
				if ( tickCount > lastPressFrame )
				{
					heldActions &= ~( 1L << actionBit );
				} else
				{
					releasedActions |= ( 1L << actionBit );
				}
			}
		}
	}

	private static final int wrapIndex( int index, int length, boolean cycle, int direction )
	{
		// Moves index by direction within 0 to length - 1, wrapping when cycle is set and clamping
		// otherwise; for example, length 5, index 4 and +1 give 0 with cycle and 4 without.
		// Pressed actions are then cleared so one press moves one step.
		if ( direction != 0 )
		{
			index += direction;
			--length;

			if ( index < 0 )
			{
				index = cycle ? length : 0;
			}

			if ( index > length )
			{
				index = cycle ? 0 : length;
			}

			clearPressedKeys();
		}

		return index;
	}

	
	public static final int moveCursor( int index, int length, boolean cycle )
	{
		return wrapIndex( index, length, cycle, directionDy( getDirectionMask() ) );
	}

	// maps a key code to its action bit
	public static final int keyToActionBit( int chrInput )
	{
		// Codes 0 and -5 both map to 8, while -6, -7 and any unlisted code map to 0, which sets no
		// action bit; '7', '9', '1' and '3' map to 9 to 12.
		return ( chrInput == 0 ) ? 8 : ( ( chrInput == -6 ) ? 0 : ( ( chrInput == -7 ) ? 0 : ( ( chrInput == 55 ) ? 9 : ( ( chrInput == 57 ) ? 10 : ( ( chrInput == 49 ) ? 11 : ( ( chrInput == 51 ) ? 12 : ( ( chrInput == -5 ) ? 8 : ( ( chrInput == -1 ) ? 1 : ( ( chrInput == -2 ) ? 6 : ( ( chrInput == -3 ) ? 2 : ( ( chrInput == -4 ) ? 5 : 0 ) ) ) ) ) ) ) ) ) ) );
	}

	// '*' starts a digit code, digits are collected as nibbles, '#' submits it
	private static final void appendKeyDigit( int chrInput )
	{
		if ( chrInput == 42 )
		{
			digitCode = 0;
		} else
		{
			if ( chrInput == 35 )
			{
				applyCheatCode( digitCode );
				digitCode = -1;
			} else
			{
				if ( chrInput < 48 || chrInput > 57 )
				{
					return;
				}

				// Each digit shifts in as a hex nibble; for example, the keys *, 1, 2, # pass 0x12
				// (18) to applyCheatCode.
				digitCode <<= 4;
				digitCode |= chrInput - 48;
			}
		}
	}

	public static final void loadGameData()
	{
		loadRecord( "gamedata" );
	}

	public static final void loadRecord( String rsName )
	{
		RecordStore rs = null;
		try
		{
			int recordId = 1;

			// Opening with create set to false throws when the store does not exist; that case, an
			// empty store and any read failure all call resetDataFlag instead of loadRecord, and an
			// opened store is closed again.
			if ( ( rs = RecordStore.openRecordStore( rsName, false ) ) == null )
			{
				instance.resetDataFlag( rsName );

				return;
			}

			if ( rs.getNumRecords() == 0 )
			{
				rs.closeRecordStore();
				instance.resetDataFlag( rsName );

				return;
			}

			rs.getRecord( recordId, buffer, 0 );
			loadRecord( rsName, buffer, 0 );
			rs.closeRecordStore();
		} catch ( Exception e )
		{
			try
			{
				rs.closeRecordStore();
			} catch ( Exception e2 )
			{
			}
			instance.resetDataFlag( rsName );
		}
	}

	public static final void saveGameData()
	{
		saveRecord( "gamedata" );
	}

	public static final void saveRecord( String rsName )
	{
		RecordStore rs = null;
		try
		{
			int offset = 0;
			// The data is serialised before the store is opened; the store is created if needed,
			// the first save adds record 1 and later saves overwrite it. Failures are ignored, and
			// an opened store is closed again.
			offset = writeRecordData( rsName, buffer, offset );
			int recordId = 1;
			rs = RecordStore.openRecordStore( rsName, true );
			if ( rs.getNumRecords() == 0 )
			{
				rs.addRecord( buffer, 0, offset );
			} else
			{
				rs.setRecord( recordId, buffer, 0, offset );
			}

			rs.closeRecordStore();
		} catch ( Exception e )
		{
			try
			{
				rs.closeRecordStore();
			} catch ( Exception e2 )
			{
			}
		}
	}

	public static final int writeInt( byte[] x, int offset, int v )
	{
		// Writes v little-endian in 4 bytes and returns offset + 4; for example, 0x01020304 is
		// stored as 04 03 02 01.
		x[ offset++ ] = ( byte )( v & 0xFF );
		v >>= 8;
		x[ offset++ ] = ( byte )( v & 0xFF );
		v >>= 8;
		x[ offset++ ] = ( byte )( v & 0xFF );
		x[ offset++ ] = ( byte )( ( v >> 8 ) & 0xFF );

		return offset;
	}

	public static final int getTableValue( int dataID, int row, int column )
	{
		// Tables are stored row by row: with 3 columns, row 2 and column 1 are at index 3 * 2 + 1
		// = 7.
		return dataTables[ dataID ][ ( tableColumns[ dataID ] * row ) + column ];
	}

	public static final int getTableRows( int dataID )
	{
		return dataTables[ dataID ].length / tableColumns[ dataID ];
	}

	public static final void loadDataTables()
	{
		readResource( "/db" );
		// Layout: byte 3 holds the table count. Each table then gives its column count, one byte
		// width per column, a 16-bit big-endian row count, and then rows times columns values,
		// each as wide as its column.
		int readPos = 3;
		dataTables = new int[ buffer[ readPos++ ] ][ ];
		tableColumns = new int[ dataTables.length ];
		for ( int index = 0; index < dataTables.length; index++ )
		{
			int columns = buffer[ readPos++ ];
			byte[] columnWidths = new byte[ columns ];
			for ( int i = 0; i < columns; i++ )
			{
				columnWidths[ i ] = buffer[ readPos++ ];
			}
			int rows = ( buffer[ readPos++ ] & 0xff ) << 8;
			rows |= ( buffer[ readPos++ ] & 0xff );
			int[] table = new int[ rows * columns ];
			int pos = 0;
			for ( int row = 0; row < rows; row++ )
			{
				for ( int column = 0; column < columns; column++ )
				{
					// big-endian value; only the first byte keeps its sign
					int value = 0;
					// For example, width 2 and bytes FF 01 give -1, which shifts to 0xFFFFFF00,
					// then OR 0x01 gives -255.
					for ( int byteNum = 0; byteNum < columnWidths[ column ]; byteNum++ )
					{
						value = ( value << 8 );
						int val = buffer[ readPos++ ];
						if ( byteNum > 0 )
						{
							val &= 0xff;
						}
						value = ( value | val );
					}
					table[ pos++ ] = value;
				}
			}
			dataTables[ index ] = table;
			tableColumns[ index ] = columns;
		}
	}

	public static final int divFixed( int a, int b )
	{
		// Shifts a left by 12 bits in a long so the shift cannot overflow, giving a quotient with
		// 12 fraction bits; for example, 1 and 2 give 2048.
		return ( int )( ( ( long )a << 12 ) / b );
	}

	public static final int atanDegrees( int tangent )
	{
		if ( tanTable == null )
		{
			// tangent of each whole degree from 0 to 45 in 16.16 fixed point
			tanTable = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130,
			 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392,
			 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970,
			 59009, 61113, 63287, 65536 };
		}
		// Shifts tangent left by 4 to go from 12 fraction bits to 16, then binary-searches for an
		// entry within 572 of it or until the range closes. For example, 2048 becomes 32768, the
		// search probes 22, 34, 28, 25 and 26, and it returns 27.
		int target = tangent << 4;
		int low = 0;
		int high = tanTable.length - 1;
		int mid = ( low + high ) / 2;
		int val;

		while ( absInt( ( val = tanTable[ mid ] ) - target ) >= 572 )
		{
			if ( val > target )
			{
				high = mid - 1;
			} else
			{
				low = mid + 1;
			}

			mid = ( low + high ) / 2;

			if ( low >= high )
			{
				break;
			}
		}

		return mid;
	}

	public static Image createImageFromPath( String path )
	{
		try
		{
			// Any load failure returns null, so callers must check for it.
			return Image.createImage( path );
		} catch ( Exception e )
		{
		}
		return null;
	}

	public static final Image createImageFromBytes( byte[] buffer, int len )
	{
		return Image.createImage( buffer, 0, len );
	}

	public static final void drawTransformedImage( Graphics g, Image image, int xAnchor, int yAnchor, int trans )
	{
		// Draws the whole image with transform trans, anchored by its top-left corner at the given
		// point.
		g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), trans, xAnchor, yAnchor,
		 Graphics.TOP | Graphics.LEFT );
	}

	public static final void drawSpriteFrame( Graphics g, int x, int y, int frameW, int frameH, Image sheet, int index,
	 int transform )
	{
		int imgWidth = sheet.getWidth();
		// Frames are laid out in a grid row by row; for example, a 64-wide sheet of 16-wide frames
		// has 4 columns, so index 6 is taken from x 32 in row 1.
		int imgCols = ( imgWidth / frameW );
		g.drawRegion( sheet, ( index % imgCols ) * frameW, ( index / imgCols ) * frameH, frameW, frameH, transform, x, y,
		 Graphics.TOP | Graphics.LEFT );
	}

	public static void runGameLoop()
	{
		// Runs until isThreadStale(2) reports true; startGameLoop starts that thread and
		// stopGameLoop or endGameLoop clear it.
		while ( !isThreadStale( 2 ) )
		{
			long start = System.currentTimeMillis();
			incrementFrameCount();
			long time = System.currentTimeMillis() - start;
			currentScreen.redraw();
			int sleepTime = maxInt( 10, framePeriod - ( int )time );
			try
			{
				Thread.sleep( sleepTime );
			} catch ( Exception e )
			{
			}
		}
	}

	public static void startGameLoop()
	{
		startThread( 2 );
	}

	public static void stopGameLoop()
	{
		clearThread( 2 );
	}

	public static void endGameLoop()
	{
		clearThread( 2 );
	}

	public static void paintScreen( Graphics gx, int width, int height )
	{
		// The game advances and deferred releases are applied only while isPaused() is false;
		// the clip is then reset to the full size before render.
		if ( !isPaused() )
		{
			restartClock();
			update();
			clearPendingKeys();
		}
		setClipRect( gx, 0, 0, width, height );
		render( gx );
	}

	public static boolean handleSystemKey( int chrInput )
	{
		// While isPaused() is true, every key is consumed and -6 also calls resumeApp.
		if ( isPaused() )
		{
			switch ( chrInput )
			{
				case -6:
					resumeApp();
				default:
					break;
			}
			return true;
		}

		// Otherwise -6 tries handleKey(0) and then 5, -7 tries 1 and then 3, and code 0 calls 3;
		// any other code is not handled and returns false.
		if ( chrInput == -6 )
		{
			if ( handleKey( 0 ) )
			{
			} else
			{
				handleKey( 5 );
			}
		} else if ( chrInput == -7 )
		{
			if ( handleKey( 1 ) )
			{
			} else
			{
				handleKey( 3 );
			}
		} else if ( chrInput == 0 )
		{
			handleKey( 3 );
		} else
		{
			return false;
		}

		return true;
	}

	public final void paintLanguageMenu()
	{
		Graphics g = Main.graphics;

		setClipRect( g, 0, 0, 176, 220 );
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, 176, 220 );

		final Font font = defaultFont();
		final int fontHeight = font.getHeight();
		// the bottom line is kept free for the soft key labels
		final int lineHeight = 2 + fontHeight;
		final int usefulScreen = 220 - lineHeight;
		final int per_lang_height = minInt( lineHeight, ( usefulScreen / ( ( languageCount == 0 ) ? 1 : languageCount ) ) );
		g.setFont( font );
		int ypos = ( usefulScreen / 2 ) - ( languageCount * per_lang_height / 2 );
		for ( int index = 0, nameStart = 0; index < languageCount; ++index )
		{
			// Finds each name by walking the list comma by comma; the last name has no comma, so
			// it ends at the string length.
			int comma = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano"
			 .indexOf( ',', nameStart );
			if ( comma == -1 )
			{
				comma = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
			}
			if ( languageIndex == index )
			{
				g.setColor( 0x444444 );
				g.fillRect( 0, ypos, 176, per_lang_height );
				g.setColor( 0xFFFFFF );
			} else
			{
				g.setColor( 0x444444 );
			}
			g.drawSubstring( "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", nameStart,
			 comma - nameStart, 88, ypos + 1, Graphics.HCENTER | Graphics.TOP );
			ypos += per_lang_height;
			nameStart = comma + 1;
		}
		g.setColor( 0x444444 );
		// The soft-key labels follow the same language order as the codes in loadLanguage.
		final String selectLabel = getToken( "Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.",
		 languageIndex, ',' );
		final String exitLabel = getToken( "Exit,Been.,Salir,Quit.,Esci", languageIndex, ',' );
		g.drawString( selectLabel, 2, 218, Graphics.LEFT | Graphics.BOTTOM );
		g.drawString( exitLabel, 174, 218, Graphics.RIGHT | Graphics.BOTTOM );
	}

	public final void loadLanguage()
	{
		languageCode = getToken( "en,de,es,fr,it", languageIndex, ',' );
	}

	private static final String readLanguagePref()
	{
		return null;
	}

	private void countLanguages()
	{
		int comma;
		// Starts at 1 and adds one per comma, so the 4 commas in the list give 5 languages.
		languageCount = 1;
		String codes = "en,de,es,fr,it";
		for ( int searchFrom = 0;; ++languageCount, searchFrom = comma + 1 )
		{
			comma = codes.indexOf( ',', searchFrom );
			if ( -1 == comma )
			{
				break;
			}
		}
	}

	public final void nextLanguage()
	{
		++languageIndex;
		if ( languageIndex >= languageCount )
		{
			languageIndex = 0;
		}
		// Both step methods wrap around the list and mark the display for a redraw.
		markDirty( true );
	}

	public final void previousLanguage()
	{
		--languageIndex;
		if ( languageIndex < 0 )
		{
			languageIndex = languageCount - 1;
		}
		markDirty( true );
	}

	public final void matchLanguage()
	{
		// readLanguagePref here always returns null, so the search loop is skipped and
		// hasNoLanguage returns true.
		languageCode = readLanguagePref();
		if ( languageCode != null )
		{
			while ( true )
			{
				if ( languageCode.equals( getToken( "en,de,es,fr,it", languageIndex, ',' ) ) )
				{
					break;
				}
				++languageIndex;
			}
		}
	}

	public final void initLanguages()
	{
		countLanguages();
	}

	public final boolean hasNoLanguage()
	{
		matchLanguage();
		return languageCode == null;
	}

    /**
     * Stores the current clip of g so that restoreClip can bring it back after drawing into a
     * smaller area.
     */
    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void drawLine(Graphics g, int x0, int y0, int x1, int y1) {
        g.drawLine(x0, y0, x1, y1);
    }

    public static final void drawHorizontalLine(Graphics g, int x0, int y, int x1) {
        g.drawLine(x0, y, x1, y);
    }

    public static final void drawVerticalLine(Graphics g, int x, int y0, int y1) {
        g.drawLine(x, y0, x, y1);
    }

    /**
     * Returns null unless column 4 of the mode's table row is 1; otherwise column 8 of that row
     * chooses the box.
     */
    public static final TextPager getModeTextPager() {
        if (getTableValue(0, getMode(), 4) != 1) {
            return null;
        }
        return textBoxes[getTableValue(0, getMode(), 8)];
    }

    public static final TextPager fillModeTextPager() {
        TextPager t = getModeTextPager();
        // A value of 0 takes the text from getLabel(); any other value is an offset into the
        // string table, so labelIndex = 3 reads string 191.
        int labelIndex = getTableValue(0, getMode(), 9);
        t.setText(labelIndex == 0 ? instance.getLabel() : getString(188 + labelIndex));
        return t;
    }

    public static final void setItem(TextPager l, int pos, long bounds, int body, int header, int command) {
        l.configure(bounds, body, header, command);
        textBoxes[pos] = l;
    }

    // Lays out the text in a box of the given size and draws it line by line.
    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String content, int headerFont, int bodyFont, int anchor) {
        // The layout must come first: it fills lineLengths and gives the total height that
        // vertical anchoring needs.
        int totalHeight = layoutLines(width, height, content, headerFont, bodyFont);
        int lineStart = 0;
        int font = -1;

        for (int i = 0; i < 20; i++) {
            short lineLength;
            // A negative length is the end marker that layoutLines wrote, so drawing stops after
            // the last measured line.
            if ((lineLength = lineLengths[i]) < 0) {
                return;
            }

            int currentFontHeight = getFontHeight(font = selectFont(font, content, lineStart, headerFont, bodyFont));

            // Only the first line moves y. With bit 2 (VCENTER), y=10, height=100, total 60 and
            // font height 12, y becomes 10+50-30+6=36. With bit 0x20 (BOTTOM) the same numbers
            // give 10+100-60+12=62.
            if (i == 0) {
                if ((anchor & Graphics.VCENTER) != 0) {
                    y = y + height / 2 - totalHeight / 2 + currentFontHeight / 2;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y = y + height - totalHeight + currentFontHeight;
                }
            }

            drawTextLine(g, font, content, lineStart, lineLength, x, y, anchor, hasSoftHyphen(content, lineStart, lineLength), width);
            y += currentFontHeight;
            // lineStart is the offset of the next line in content, found by adding up the measured
            // lengths.
            lineStart += lineLength;
        }
    }

    // Returns how many characters starting at start fit on one line of the given width.
    public static final int measureLine(int font, int width, String s, int start) {
        int length;
        // An empty string, or a start at or past the end, measures 0 characters.
        if ((length = s.length()) >= 1 && start < length) {
            int breakPos = -1;
            boolean forcedBreak = false;
            int pos = start;
            int gap = 0;
            // The tag is looked up from two characters before start, so a tag just before the line
            // still counts. {i} adds 17 pixels of indent to the width.
            updateAlignTag(s, start - 2);
            int indent = "{i}".equals(alignTag) ? 17 : 0;
            outer: while (true) {
                int lineWidth = indent;
                // gap is the spacing that charSpacing gives for the previous character, added only
                // once another character follows it.
                while (!forcedBreak && lineWidth < width && pos < length) {
                    lineWidth += gap;
                    char ch = s.charAt(pos);
                    gap = charSpacing(font, ch);
                    if (ch == '{') {
                        pos++;
                        // The characters of a {...} tag take no width, but a 't' inside one moves
                        // the width to the next multiple of 17: 40 becomes (40/17+1)*17 = 51.
                        for (; ch != '}' && pos < length; pos++) {
                            if ((ch = s.charAt(pos)) == 't') {
                                lineWidth = (lineWidth / 17 + 1) * 17;
                            }
                        }
                        if (pos < length) {
                            lineWidth += gap;
                            ch = s.charAt(pos);
                            gap = charSpacing(font, ch);
                            lineWidth += fontCharWidth(font, ch);
                        }
                    } else {
                        lineWidth += fontCharWidth(font, ch);
                    }
                    if (ch != ' ' && ch != '\t') {
                        // A hyphen that still fits stays on the line and becomes a break point
                        // after itself.
                        if (ch == '-' && lineWidth < width) {
                            breakPos = pos;
                            pos++;
                            continue;
                        }
                        // An underscore is a soft hyphen. The width restarts from the width before
                        // it, so it takes no space unless a break happens there, and the string is
                        // recorded so that drawing can handle it.
                        if (ch == '_' && lineWidth < width) {
                            breakPos = pos;
                            rememberHyphenated(s);
                            pos++;
                            indent = lineWidth - (fontCharWidth(font, ch) + gap);
                            continue outer;
                        }
                        // '|' ends the paragraph: the line is cut right after it, whatever width
                        // is left.
                        if (ch == '|') {
                            forcedBreak = true;
                            pos++;
                            continue;
                        }
                        // A character that overflows is not consumed, which leaves pos at the
                        // first character that does not fit.
                        if (lineWidth < width) {
                            pos++;
                        }
                        continue;
                    }
                    // a space may break the line unless it stands before a number or punctuation
                    if (pos < length - 1) {
                        char next;
                        // A space before a digit is a break point only when the character before
                        // it is not a digit, so a space between two digits does not split them. A
                        // space before ':', '?' or '!' never breaks.
                        if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
                            char prev;
                            if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
                                breakPos = pos;
                            }
                        } else if (next != ':' && next != '?' && next != '!') {
                            breakPos = pos;
                        }
                    } else {
                        breakPos = pos;
                    }
                    pos++;
                }
                // The line ran out of width inside the text. Whitespace at the cut is counted into
                // this line so the next line does not start with it; otherwise the cut goes back
                // to just after the last break point. With no break point, the word is cut where
                // the width ran out.
                if (!forcedBreak && pos < length) {
                    char ch;
                    if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
                        for (; pos < length && ((ch = s.charAt(pos)) == ' ' || ch == '\t'); pos++) {}
                        return pos - start;
                    }
                    if (breakPos > -1) {
                        pos = breakPos + 1;
                    }
                }
                return pos - start;
            }
        }
        return 0;
    }

    /**
     * Draws count lines, using lengths from index first onward and starting at offset start in s;
     * each line is as wide as the view rectangle.
     */
    public static final void drawLines(Graphics g, int x, int y, String s, int start, short[] lengths, int first, int count, int headerFont,
            int bodyFont, int anchor) {
        int pos = start;
        int font = -1;
        for (int i = 0; i < count; i++) {
            short len = lengths[first + i];
            // The tag is looked up near the end of the line, so a tag anywhere on the line, or
            // earlier in the paragraph, sets its alignment.
            updateAlignTag(s, pos + len - 2);
            font = selectFont(font, s, pos, headerFont, bodyFont);
            int width = unpackWidth(getClipRect());
            drawTextLine(g, font, s, pos, len, x, y, anchor, hasSoftHyphen(s, pos, len), width);
            y = y + getFontHeight(font);
            pos += len;
        }
    }

    // Picks the header font for lines opened by {h}, else the body font.
    public static final int selectFont(int font, String s, int pos, int headerFont, int bodyFont) {
        // With no previous font, it scans back to the nearest "{h}" that starts at or before pos,
        // and stops at a '|'. It needs at least three characters from pos onward, otherwise it
        // uses the body font.
        if (font < 0) {
            if (s.length() - pos > 2) {
                char next = s.charAt(pos + 1);
                char afterNext = s.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char ch;
                    if ((ch = s.charAt(i)) == '{' && next == 'h' && afterNext == '}') {
                        return headerFont;
                    }
                    if (ch == '|') {
                        return bodyFont;
                    }
                    // Moves the three-character window one step back, so each position i is tested
                    // as a possible start of "{h}".
                    afterNext = next;
                    next = ch;
                }
            }
            return bodyFont;
        }
        // A line that does not start a paragraph keeps the previous line's font; only pos 0 or a
        // position after '|' can switch fonts.
        if (pos > 0 && s.charAt(pos - 1) != '|') {
            return font;
        }
        if (s.length() - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    private static final int layoutLines(int width, int height, String s, int headerFont, int bodyFont) {
        int total = 0;
        int pos = 0;
        int line = 0;
        int font = -1;
        // Stops at 20 lines, at the end of the text, or once the height is filled. The last line
        // may overrun height, because its height is added before the test. A line of length 0
        // still uses up one of the 20 slots, so the loop always ends.
        while (line < 20 && pos < s.length() && total < height) {
            int lineHeight = getFontHeight(font = selectFont(font, s, pos, headerFont, bodyFont));
            lineLengths[line] = (short) measureLine(font, width, s, pos);
            total += lineHeight;
            pos += lineLengths[line];
            line++;
        }
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return total;
    }

    /**
     * If all 20 slots hold other strings, s is not recorded, and hasSoftHyphen then returns false
     * for it.
     */
    private static final void rememberHyphenated(String s) {
        if (hyphenatedStrings == null) {
            hyphenatedStrings = new String[20];
        }
        for (int i = 0; i < 20; i++) {
            if (hyphenatedStrings[i] == null) {
                hyphenatedStrings[i] = s;
                return;
            }
            if (hyphenatedStrings[i].equals(s)) {
                return;
            }
        }
    }

    /**
     * Returns true only for a recorded string that has an underscore inside [start, start+len).
     */
    private static final boolean hasSoftHyphen(String s, int start, int len) {
        if (hyphenatedStrings == null) {
            return false;
        }
        for (int i = 0; i < 20; i++) {
            if (hyphenatedStrings[i] == null) {
                return false;
            }
            if (hyphenatedStrings[i].equals(s)) {
                int underscorePos;
                if ((underscorePos = s.indexOf('_', start)) >= 0 && underscorePos < start + len) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static final void drawTextLine(Graphics g, int font, String s, int start, int len, int x, int y, int anchor, boolean hyphenated,
            int width) {
        char ch;
        // Trailing spaces, tabs and the paragraph mark take no part in the drawn line or its
        // alignment.
        for (; len > 0 && ((ch = s.charAt(start + len - 1)) == ' ' || ch == '\t' || ch == '|'); len--) {}
        // Removes the soft hyphens. Only an underscore in the last position becomes a visible '-':
        // the line "pro_" is drawn as "pro-". Offsets then refer to the new string.
        if (hyphenated) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < len; i++) {
                char c1;
                if ((c1 = s.charAt(start + i)) == '_') {
                    if (i == len - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(c1);
                }
            }
            s = buffer.toString();
            start = 0;
            len = s.length();
        }
        int end = start + len;
        int tagPos;
        // Text up to and including "{r}" is drawn with the normal anchor; the rest is drawn
        // separately at the end of this method.
        if ((tagPos = s.indexOf("{r}", start)) >= start && tagPos < end) {
            end = tagPos + "{r}".length();
        }
        // Alignment tags replace the horizontal anchor bits: {c} sets HCENTER (1) and clears RIGHT
        // (8), while {l} and {i} clear both, and {i} also indents by 17.
        if (alignTag != null) {
            if (alignTag.equals("{c}")) {
                anchor = (anchor | Graphics.HCENTER) & ~Graphics.RIGHT;
            } else if (alignTag.equals("{l}")) {
                anchor = (anchor & ~Graphics.HCENTER) & ~Graphics.RIGHT;
            } else if (alignTag.equals("{i}")) {
                anchor = (anchor & ~Graphics.HCENTER) & ~Graphics.RIGHT;
                x += 17;
            }
        }
        // x moves to the centre or the right edge of the box, so that the anchor places the text
        // inside the given width.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        int pos;
        int brace;
        // Draws each plain run before a '{', adds its returned width to x, and then jumps past the
        // matching '}'. An unclosed tag ends the line.
        for (pos = start; (brace = s.indexOf('{', pos)) >= 0 && brace < end; pos++) {
            x += drawText(font, g, s, pos, brace - pos, x, y, anchor);
            if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            // A tag ending in 't' is a tab: x moves to the next multiple of 17, so 40 becomes 51.
            if (s.charAt(pos - 1) == 't') {
                x = (x / 17 + 1) * 17;
            }
        }
        drawText(font, g, s, pos, end - pos, x, y, anchor);
        // the rest after {r} is drawn right-aligned
        if (end < start + len) {
            // Anchor 24 is RIGHT|TOP, and x starts at 0 so that adding width puts the rest against
            // the right edge of the box.
            drawTextLine(g, font, s, end, len + start - end, 0, y, Graphics.RIGHT | Graphics.TOP,
                    hyphenated, width);
        }
    }

    // Finds the alignment tag ({l}, {c} or {i}) in force at the given position of the paragraph.
    private static final void updateAlignTag(String s, int pos) {
        // The scan goes back to the start of the paragraph ('|'). A negative pos means no tag, so
        // alignTag stays null.
        for (int i = pos; i >= 0; i--) {
            char ch;
            if ((ch = s.charAt(i)) == '|') {
                alignTag = null;
                return;
            }
            if (ch == '}' && i > 1 && s.charAt(i - 2) == '{') {
                char tag;
                if ((tag = s.charAt(i - 1)) == 'l') {
                    alignTag = "{l}";
                    return;
                }
                if (tag == 'c') {
                    alignTag = "{c}";
                    return;
                }
                if (tag == 'i') {
                    alignTag = "{i}";
                    return;
                }
            }
        }
        alignTag = null;
    }

    public static TextPager newItem() {
        return new TextPager();
    }

    /**
     * Fills every slot of textBoxes. Slots 0 and 5 get -128 as their last setting, and the others get
     * 14.
     */
    public static void initItems() {
        setItem(newItem(), 0, LayoutMetrics.packedRectJ2, 0, 4, -128);
        setItem(newItem(), 1, LayoutMetrics.packedRectJ2, 0, 4, 14);
        setItem(newItem(), 2, LayoutMetrics.packedRectF, 0, 4, 14);
        setItem(newItem(), 3, LayoutMetrics.packedRectE2, 0, 4, 14);
        setItem(newItem(), 4, LayoutMetrics.packedRectI, 0, 4, 14);
        setItem(newItem(), 5, LayoutMetrics.packedRectR, 0, 4, -128);
    }

    /**
     * Returns null for every mode that has no label of its own.
     */
    public final String getLabel() {
        switch (getMode()) {
        case 20: return scoreSummary();
        case 21: return accomplishedObjectivesText();
        case 22: return briefingObjectivesText();
        case 23: return failedObjectivesText();
        case 29: return describeObjectives();
        case 31: return getTitleText();
        case 32: return getPendingText();
        case 34: return getAppVersion();
        case 39: return getHelpText();
        default: return null;
        }
    }

    /**
     * Modes 4 and 5 share optionsRow; any mode not listed here uses its own entry in stateSelection.
     */
    public static final int getCurrentValue() {
        switch (getMode()) {
        case   4: return optionsRow;
        case   5: return optionsRow;
        case  19: return selectedMission;
        case  38: return helpTopic;
        default:  return getSelectedIndex();
        }
    }

    /**
     * applyPendingChanges runs only when the value really changes, so setting the same value again
     * does nothing more.
     */
    public static final void setCurrentValue(int value) {
        int old = getCurrentValue();
        switch (getMode()) {
        case   4: optionsRow = value; break;
        case   5: optionsRow = value; break;
        case  19: selectedMission = value; break;
        case  38: helpTopic = value; break;
        default:  setSelectedIndex(value); break;
        }
        if (value != old) applyPendingChanges();
    }

    /**
     * Gives the count that goes with getCurrentValue for each mode; getStringForMode below uses
     * the same cases.
     */
    public static final int getValueCount() {
        switch (getMode()) {
        case   4: return getOptionCount();
        case   5: return getOptionCount();
        case  19: return getMissionCount();
        case  38: return getHelpTopicCount();
        default:  return getStackSize();
        }
    }

    public static final String getStringForMode(int i) {
        switch (getMode()) {
        case   4: return getLabel(i);
        case   5: return getLabel(i);
        case  19: return getMissionLabel(i);
        case  38: return getHelpTopicLabel(i);
        default:  return getCommandLabel(i);
        }
    }

    public final void runTask(int id) {
        switch (id) {
        case 0: timerLoop(); return;
        case 1: loadAll(); return;
        case 2: runGameLoop(); break;
        default: break;
        }
    }

    /**
     * The thread finds its task by its slot in threads. A thread that is not registered, or that
     * was replaced before it got there, returns at once.
     */
    public final void run() {
        int myId;
        synchronized (threads) {
            if ((myId = currentThreadIndex()) == -1) return;
        }
        try {
            // Any exception from a task is swallowed; the thread then clears its slot and ends.
            runTask(myId);
        } catch (Exception ex) {
        }
        synchronized (threads) {
            // The slot is cleared only if this thread still owns it, so a newer thread registered
            // in the same slot is kept.
            if (!isThreadStale(myId)) clearThread(myId);
        }
    }

    public static final boolean isThreadStale(int idx) {
        boolean stale;
        synchronized (threads) {
            stale = threads[idx] != Thread.currentThread();
        }
        return stale;
    }

    public static final void clearThread(int idx) {
        synchronized (threads) {
            threads[idx] = null;
        }
    }

    public static final void startThread(int ordinal) {
        startThreadWithPriority(ordinal, Thread.MIN_PRIORITY);
    }

    /**
     * The thread is stored before start(), so run() always finds its own slot.
     */
    public static final void startThreadWithPriority(int ord, int prio) {
        Thread t = new Thread(instance);
        t.setPriority(prio);
        synchronized (threads) {
            threads[ord] = t;
        }
        t.start();
    }

    private static final int currentThreadIndex() {
        Thread ct = Thread.currentThread();
        for (int i = 0; i < threads.length; ++i) {
            if (threads[i] == ct) return i;
        }
        return -1;
    }

    /**
     * Stops the game and ends the game-loop thread. Game data and sound are then saved and
     * stopped, except in mode 10.
     */
    public void destroyApp(boolean unconditional) {
        stopGame();
        endGameLoop();

        if (getMode() == 10) {
            return;
        }
        saveGameData();
        stopCurrentSfx();
    }

    /**
     * Only the first call sets up the app. It puts appState to 2 so that resume() runs its full
     * path and sets it to 1; later calls after a pause do nothing here.
     */
    public void startApp() {
        if (appState == 0) {
            appState = 2;
            initialize(this);
            loadDataTables();
            resume();
            display.setCurrent(currentScreen);
            loadSplashImages();
        }
    }

    public static final boolean isPaused() {
        return appState == 2;
    }

    /**
     * Held and pressed keys are cleared even when the app is not paused, so no key stays stuck
     * across the call.
     */
    public static final void resume() {
        clearPressedKeys();
        clearHeldKeys();
        if (appState == 2) {
            appState = 1;
            resumeGame();
            startGameLoop();
            resumeSfx();
            markDirty(true);
            currentScreen.redraw();
        }
    }

    /**
     * Does nothing while pauseLocked is set or when the app is not running.
     */
    public static final void pause() {
        if (pauseLocked) return;
        if (appState == 1) {
            appState = 2;
            clearPressedKeys();
            clearHeldKeys();
            pauseSfx();
            markDirty(true);
            pauseGame();
            stopGameLoop();
            currentScreen.redraw();
        }
    }

    public final void paintSplash() {
        drawSplashStep();
    }

    /**
     * Runs on loader thread 1. It starts watchdog thread 0 before the slow loading.
     */
    public final void loadAll() {
        try { Thread.sleep(500L); } catch (Exception ex) {}

        startThread(0);

        loadFonts();
        loadOutfits();
        initItems();
        loadSfx();
        loadStringTable();
        loadGameData();

        // keep the splash screens up for at least six seconds
        int remaining = 6000 - getElapsed();
        if (remaining >= 100) {
            try { Thread.sleep(remaining); } catch (Exception ex) {}
        }

        // The command runs under lock so it cannot happen during paintFrame.
        synchronized (lock) {
            handleCommand(66);
        }
    }

    public final void loadSplashImages() {
        splashImages = new Image[2];

        splashImages[0] = createImageFromPath("/splash.png");
        for (int i = 1; i < 2; ++i) {
            // Index i loads the path "/splash.png" followed by i+1.
            splashImages[i] = createImageFromPath("/splash.png" + (i + 1));
        }

        initMenus();
    }

    /**
     * On the first call for an image, it draws the image centred (anchor 3) at 88,110, drops the
     * image and records the time. Later calls wait until more than 3000 ms have passed, then move
     * to the next image. Once both are shown, it only clears the screen.
     */
    private final void drawSplashStep() {
        if (splashIndex < 2) {
            int timer = getElapsed();
            if (splashImages[splashIndex] != null) {
                clearScreen();

                graphics.drawImage(splashImages[splashIndex], 88, 110,
                        Graphics.HCENTER | Graphics.VCENTER);
                splashImages[splashIndex] = null;

                splashStart = timer;
                return;
            }

            if (isFullRedraw()) clearScreen();
            if ((timer - splashStart) > 3000) {
                splashIndex++;
                return;
            }
        } else {
            clearScreen();
        }
    }

    /**
     * Resets the clip to the full 176 by 220 area before filling it white, so an earlier clip
     * cannot leave old pixels behind.
     */
    private static void clearScreen() {
        setClipRect(graphics, 0, 0, 176, 220);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 176, 220);
    }

    public void pauseApp() {
        pauseSynchronized();
    }

    // Pauses the game when the watchdog thread was not scheduled for over three seconds.
    public final void timerLoop() {
        // Runs every 200 ms until slot 0 gets another thread. A gap of more than 3000 ms between
        // two runs means the app was not scheduled, so it pauses.
        while (!isThreadStale(0)) {
            long t = System.currentTimeMillis();
            if (lastWatchdogTime != 0L && t - lastWatchdogTime > 3000L) {
                pauseSync();
                lastWatchdogTime = 0L;
            }
            lastWatchdogTime = t;

            try { Thread.sleep(200L); } catch (Exception ex) {
            }
        }
    }

    public static final void incrementFrameCount() {
        tickCount++;
    }

    /**
     * Taking and releasing lock does nothing else; it just waits until no other thread holds lock.
     */
    public static final void enterLock() {
        synchronized (lock) {
        }
    }

    public static final void pauseSynchronized() {
        synchronized (lock) {
            pause();
        }
    }

    public static final void resumeApp() {
        resume();
    }

    /**
     * The overlay is drawn in the same locked section, so pausing cannot happen between the frame
     * and the overlay.
     */
    public static final void paintFrame(Graphics g, int x, int y) {
        synchronized (lock) {
            paintScreen(g, x, y);
            if (isPaused()) drawPausedOverlay(g);
        }
    }

    private static final void drawPausedOverlay(Graphics g) {
        // The bar height comes from maxInt; the bar covers the bottom of the 176 by 220 area,
        // with a grey line two pixels below its top.
        int barHeight = maxInt(44, 73);
        g.setColor(0x000000);
        g.fillRect(0, 220 - barHeight, 176, barHeight);
        g.setColor(0xCCCCCC);
        drawLine(g, 1, 220 - barHeight + 2, 174, 220 - barHeight + 2);
        g.setFont(defaultFont());
        // Centred at x 88, and then at the bottom-left corner.
        g.drawString(getToken("Paused,Pausiert,En pausa,Pause,In pausa", instance.languageIndex,
                ','), 88, 220 - barHeight + 6, Graphics.HCENTER | Graphics.TOP);
        g.drawString(getToken("Resume,Weiter,Seguir,Retour,Riprendi", instance.languageIndex, ','),
                2, 218, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void pauseSync() {
        synchronized (lock) {
            pause();
        }
    }

    public static final int getClockTime() {
        return stateClock.time;
    }

    public static final int getElapsed() {
        // The elapsed time stops growing once the clock passes stateDeadline.
        return minInt(getClockTime() - stateStartTime, stateDeadline - stateStartTime);
    }

    public static final int getMode() {
        return counter;
    }

    public static final Clock getClock() {
        return stateClock;
    }

    /**
     * Slot 0 is used first and slot 5 is the fallback; null means there is no left soft key label.
     */
    public static final String getLeftSoftKeyText() {
        int k = slots[0];
        if (k == -128) {
            k = slots[5];
        }

        if (k == -128) {
            return null;
        }

        return getExtraString(k);
    }

    /**
     * Slot 1 is used first and slot 3 is the fallback; null means there is no right soft key
     * label.
     */
    public static final String getRightSoftKeyText() {
        int k = slots[1];
        if (k == -128) {
            k = slots[3];
        }

        if (k == -128) {
            return null;
        }

        return getExtraString(k);
    }

    /**
     * Returns false when the slot has no command, so the caller can handle the key in some other
     * way.
     */
    public static final boolean handleKey(int keyId) {
        int k = slots[keyId];
        if (k == -128) {
            return false;
        }
        handleCommand(k);
        return true;
    }

    public static final int getStackSize() {
        return listCommandCount;
    }

    public static final int getSelectedIndex() {
        return stateSelection[counter];
    }

    public static final void setSelectedIndex(int i) {
        stateSelection[counter] = i;
        markDirty(false);
    }

    public static final String getCommandLabel(int index) {
        return getExtraString(keyStates[index]);
    }

    /**
     * Indexes from listCommandCount, the count of entries, up give -128.
     */
    public static final int getCommandAt(int index) {
        if (listCommandCount <= index) {
            return -128;
        }
        return keyStates[index];
    }

    /**
     * forceRepaint stays set once requested, and later partial requests do not clear it.
     */
    public static final void markDirty(boolean full) {
        repaintPending = true;
        forceRepaint = forceRepaint || full;
    }

    /**
     * A repaint is needed when something changed, when column 3 of the mode's table row is
     * nonzero, or while paused.
     */
    private static final boolean needsRepaint() {
        boolean f = getTableValue(0, counter, 3) != 0;
        if (!repaintPending && !f && !isPaused()) {
            return false;
        }

        return true;
    }

    /**
     * True during a paint for which a full repaint was requested (paintForced) or while paused;
     * drawSplashStep uses it to clear the screen.
     */
    public static final boolean isFullRedraw() {
        if (!paintForced && !isPaused()) {
            return false;
        }
        return true;
    }

	public static final void pauseGame() {
		stateClock.pause();
	}

	public static final void resumeGame() {
		stateClock.resume();
	}

	public static final void stopGame() {
		stateClock.stop();
	}

	/**
	 * With returning true the target's return point is left alone, so backing out of B to A does
	 * not make B the place A returns to, which would loop. switchingState brackets the teardown
	 * and setup so menu reconciliation waits for initState's own rebuild; markDirty is told
	 * whether the state actually changed.
	 */
	private static final void enterState(int newState, boolean returning) {
		int oldState = counter;
		if (!returning) {
			returnState[newState] = oldState;
		}
		switchingState = true;
		deinitState();
		counter = newState;
		initState();
		switchingState = false;
		markDirty(oldState != newState);
	}

	/**
	 * Acts only on an occupied slot and then clears the held keys; returns false for -128 so the
	 * caller can fall back.
	 */
	private static final boolean activateSlot(int id) {
		if (slots[id] != -128) {
			handleKey(id);
			clearHeldKeys();
			return true;
		}
		return false;
	}

	/**
	 * Key action 8 tries slot 5 and -8 tries slot 4; when the slot is empty, or for any other key,
	 * the key is negated into a command number, e.g. key 3 becomes command -3.
	 */
	public static final boolean dispatchKeyAction(int keyAction) {
		if (keyAction == 8 && activateSlot(5)) {
			return true;
		}
		if (keyAction == -8 && activateSlot(4)) {
			return true;
		}
		if (handleCommand(-keyAction)) {
			return true;
		}
		return false;
	}

	/**
	 * For list-value states the property is stepped first, on every command whatever its number. A
	 * command equal to the pager's focused one advances the pager instead of using the tables.
	 * Otherwise a missing table 4 row yields 0 in every column: condition 0 passes, action 0 does
	 * nothing, target 0 returns false, so an unknown command reports unhandled.
	 */
	public static final boolean handleCommand(int cmd) {
		if (propertyCount > 0) {
			int oldProperty = property;
			property = moveCursor(property, propertyCount, true);
			if (property != oldProperty) {
				markDirty(false);
				setCurrentValue(property);
			}
		}

		if (statePager != null && statePager.getMoreCommand() == cmd) {
			statePager.advance();
			syncFocusedAction();
			return true;
		}

		int oldState = counter;
		if (!checkCondition(getCommandValue(cmd, 4))) {
			return false;
		}

		runAction(getCommandValue(cmd, 3));

		// If the action already switched state, the row's target belongs to the old state and is
		// skipped.
		if (oldState == counter) {
			return dispatchAction(getCommandValue(cmd, 2));
		}
		return false;
	}

	/**
	 * Codes 10, 49, 52, 56, 0 and anything outside 1 to 57 do nothing, so a table cell of 0 means
	 * no action.
	 */
	private static final void runAction(int value) {
		switch (value) {
			case 1:
				clearPaused();
				return;
			case 2:
				prepareChosenMission();
				return;
			case 3:
				prepareSavedMission();
				return;
			case 4:
				addScoreAndSave();
				return;
			case 5:
				instance.adjustOption();
				return;
			case 6:
				instance.activateOption();
				return;
			case 7:
				selectNextUnit();
				return;
			case 8:
				orderAttack();
				return;
			case 9:
				toggleUseOrder();
				return;
			case 10:
				return;
			case 11:
				cancelPendingOrder();
				return;
			case 12:
				instance.relayout();
				return;
			case 13:
				toggleMoveOrder();
				return;
			case 14:
				selectUnitAtAim();
				return;
			case 15:
				setUpHeroes();
				return;
			case 16:
				instance.initLanguages();
				return;
			case 17:
				instance.matchLanguage();
				return;
			case 18:
				instance.loadLanguage();
				return;
			case 19:
				instance.nextLanguage();
				return;
			case 20:
				instance.previousLanguage();
				return;
			case 21:
				toggleCursorMode();
				return;
			case 22:
				selectFirstPlayer();
				return;
			case 23:
				orderPersuadeOrHeal();
				return;
			case 24:
				startPlayerTurn();
				return;
			case 25:
				activateEnemyUnits();
				return;
			case 26:
				incrementTurn();
				return;
			case 27:
				ensureNonzeroTurnCount();
				return;
			case 28:
				computeScore();
				return;
			case 29:
				loadMissionResources();
				return;
			case 30:
				loadMenuResources();
				return;
			case 31:
				loadRestartResources();
				return;
			case 32:
				instance.setupState();
				return;
			case 33:
				instance.startPlaying();
				return;
			case 34:
				resetTurnClock();
				return;
			case 35:
				pausePlaying();
				return;
			case 36:
				resumePlaying();
				return;
			case 37:
				instance.stopPlaying();
				return;
			case 38:
				instance.resetMissionProgress();
				return;
			case 39:
				resetLevelState();
				return;
			case 40:
				tickPhase();
				return;
			case 41:
				resetStep();
				return;
			case 42:
				advanceSaving();
				return;
			case 43:
				instance.updateTurn();
				return;
			case 44:
				instance.beginEnemyTurn();
				return;
			case 45:
				runUpdate();
				return;
			case 46:
				finishIfDone();
				return;
			case 47:
				playMenuTune();
				return;
			case 48:
				instance.toggleSound();
				return;
			case 49:
				return;
			case 50:
				enableSoundIfFirstRow();
				return;
			case 51:
				disableSound();
				return;
			case 52:
				return;
			case 53:
				restoreIdle();
				return;
			case 54:
				suspendGame();
				return;
			case 55:
				stopMenuTune();
				return;
			case 56:
				return;
			case 57:
				updateActors();
				break;
			default:
				break;
		}
	}

	/**
	 * Maps table values 1 to 3 onto thread slots 0 to 2 for startThread; 0 or any other value
	 * starts no thread.
	 */
	private static final void startStateThread(int mode) {
		int threadSlot;
		switch (mode) {
			case 1:
				threadSlot = 0;
				break;
			case 2:
				threadSlot = 1;
				break;
			case 3:
				threadSlot = 2;
				break;
			default:
				return;
		}
		startThread(threadSlot);
	}

	/**
	 * Treats the selected list entry as a command number and runs it as if it had been pressed.
	 */
	private static final void activateSelectedItem() {
		int index = stateSelection[counter];
		handleCommand(keyStates[index]);
	}

	/**
	 * Target codes: 0 is no transition and reports unhandled, -3 is handled with no move, -2 runs
	 * the selected list entry, -1 quits, -4 returns to the recorded state, 40 and up start a
	 * sequence, and anything else is a state number.
	 */
	private static final boolean dispatchAction(int eventIndex) {
		if (eventIndex == 0) return false;
		if (eventIndex == -3) return true;
		if (eventIndex == -2) activateSelectedItem();
		else if (eventIndex == -1) exitApp();
		else {
			int state;
			boolean returning;
			if (eventIndex == -4) {
				state = returnState[counter];
				returning = true;
			} else {
				// targets from 40 on name a sequence of conditional steps
				if (eventIndex >= 40) {
					// For example target 45 starts at the row that table 2 stores at index 5.
					runSequence(eventIndex);
					return true;
				}
				state = eventIndex;
				returning = false;
			}
			enterState(state, returning);
		}
		return true;
	}

	/**
	 * Resetting the state and the menu comes before destroyApp so nothing reacts to the old screen
	 * during shutdown.
	 */
	private static final void exitApp() {
		counter = 0;
		clearMenu();
		instance.destroyApp(true);
		((MIDlet) instance).notifyDestroyed();
	}

	/**
	 * Scans rows from the sequence's start and takes the first whose condition holds, running its
	 * action and then its target. A sequence must end with a row that always passes, such as
	 * condition 0, or the scan never stops; a target of 40 or more chains into another sequence.
	 */
	private static final void runSequence(int index) {
		int row = getTableValue(2, index - 40, 0);
		while (true) {
			if (checkCondition(getTableValue(3, row, 1))) {
				runAction(getTableValue(3, row, 2));
				dispatchAction(getTableValue(3, row, 0));
				return;
			}
			row++;
		}
	}

	// negative codes test the inverse of the matching positive condition
	private static final boolean checkCondition(int checkIndex) {
		// 0 and any code beyond plus or minus 23 pass, which is why a table row without a
		// condition always matches.
		switch (checkIndex) {
			case -23:
				if (!isAnchorZero()) {
					return true;
				}
				return false;
			case -22:
				if (!instance.canToggle()) {
					return true;
				}
				return false;
			case -21:
				if (!hasArmour()) {
					return true;
				}
				return false;
			case -20:
				if (!canHeal()) {
					return true;
				}
				return false;
			case -19:
				if (!isNotUsingActors()) {
					return true;
				}
				return false;
			case -18:
				if (!isMissionFailed()) {
					return true;
				}
				return false;
			case -17:
				if (!isCommanderSelected()) {
					return true;
				}
				return false;
			case -16:
				if (!isCursorActive()) {
					return true;
				}
				return false;
			case -15:
				if (!isCursorMode()) {
					return true;
				}
				return false;
			case -14:
				if (!instance.isMissionNotWon()) {
					return true;
				}
				return false;
			case -13:
				if (!hasOwnUnitAtAim()) {
					return true;
				}
				return false;
			case -12:
				if (!isComplete()) {
					return true;
				}
				return false;
			case -11:
				if (!instance.canAttack()) {
					return true;
				}
				return false;
			case -10:
				if (!instance.hasNoLanguage()) {
					return true;
				}
				return false;
			case -9:
				if (!canResumeGame()) {
					return true;
				}
				return false;
			case -8:
				if (!canTargetNext()) {
					return true;
				}
				return false;
			case -7:
				if (!hasMoveOrder()) {
					return true;
				}
				return false;
			case -6:
				if (!canActCurrent()) {
					return true;
				}
				return false;
			case -5:
				if (!hasPendingOrder()) {
					return true;
				}
				return false;
			case -4:
				if (!alwaysFalse()) {
					return true;
				}
				return false;
			case -3:
				if (!hasSavedGame()) {
					return true;
				}
				return false;
			case -2:
				if (!alwaysTrue()) {
					return true;
				}
				return false;
			case -1:
				if (!isMissionLost()) {
					return true;
				}
				return false;
			case 1:
				return isMissionLost();
			case 2:
				return alwaysTrue();
			case 3:
				return hasSavedGame();
			case 4:
				return alwaysFalse();
			case 5:
				return hasPendingOrder();
			case 6:
				return canActCurrent();
			case 7:
				return hasMoveOrder();
			case 8:
				return canTargetNext();
			case 9:
				return canResumeGame();
			case 10:
				return instance.hasNoLanguage();
			case 11:
				return instance.canAttack();
			case 12:
				return isComplete();
			case 13:
				return hasOwnUnitAtAim();
			case 14:
				return instance.isMissionNotWon();
			case 15:
				return isCursorMode();
			case 16:
				return isCursorActive();
			case 17:
				return isCommanderSelected();
			case 18:
				return isMissionFailed();
			case 19:
				return isNotUsingActors();
			case 20:
				return canHeal();
			case 21:
				return hasArmour();
			case 22:
				return instance.canToggle();
			case 23:
				return isAnchorZero();
			default:
				return true;
		}
	}

	/**
	 * paintForced holds the pending redraw request only for the length of this paint. States 0 and
	 * 17 have no paint method here, so only beginFrame draws for them.
	 */
	public static final void render(Graphics graphics) {
		frameTime = getClockTime();

		if (!needsRepaint()) {
			return;
		}

		repaintPending = false;
		paintForced = forceRepaint;
		forceRepaint = false;

		beginFrame(graphics);

		switch (counter) {
			case 1:
				instance.paintPlayerTurn();
				break;
			case 2:
				instance.paintGameMenu();
				break;
			case 3:
				instance.paintMainMenu();
				break;
			case 4:
				instance.paintOptions();
				break;
			case 5:
				instance.paintSoundCheck();
				break;
			case 6:
				instance.paintFirstLoading();
				break;
			case 7:
				instance.paintQuitFailedMission();
				break;
			case 8:
				instance.paintSoundQuestion();
				break;
			case 9:
				drawTitleBar();
				break;
			case 10:
				instance.paintSplash();
				break;
			case 11:
				instance.refreshPage();
				break;
			case 12:
				instance.paintNewGameQuestion();
				break;
			case 13:
				instance.paintSaveAndQuitQuestion();
				break;
			case 14:
				instance.paintSaving();
				break;
			case 15:
				instance.paintQuitMissionQuestion();
				break;
			case 16:
				instance.paintExitQuestion();
				break;
			case 18:
				instance.paintLanguageMenu();
				break;
			case 19:
				instance.paintMissionList();
				break;
			case 20:
				instance.paintScore();
				break;
			case 21:
				instance.paintMissionAccomplished();
				break;
			case 22:
				instance.paintBriefing();
				break;
			case 23:
				instance.paintMissionFailed();
				break;
			case 24:
				instance.paintLoadingMissionResources();
				break;
			case 25:
				instance.paintLoadingMission();
				break;
			case 26:
				instance.paintLoadingListResources();
				break;
			case 27:
				instance.paintLoadingMenuResources();
				break;
			case 28:
				instance.paintLoadingRestartResources();
				break;
			case 29:
				instance.paintObjectives();
				break;
			case 30:
				instance.paintTurnBanner();
				break;
			case 31:
				instance.paintEventMessage();
				break;
			case 32:
				instance.paintPendingMessage();
				break;
			case 33:
				instance.paintPause();
				break;
			case 34:
				instance.paintMissionTitle();
				break;
			case 35:
				instance.paintEndTurnQuestion();
				break;
			case 36:
				instance.paintRestartQuestion();
				break;
			case 37:
				instance.paintMissionOver();
				break;
			case 38:
				instance.paintHelpTopics();
				break;
			case 39:
				instance.paintHelpText();
				break;
			default:
				break;
		}

		releaseGraphics();
		paintForced = false;
		drawn = true;
	}

	public static final void restartClock() {
		stateClock.start();
	}

	/**
	 * A passed deadline replaces this tick's work with command 60, resolved through table 4 for
	 * the current state. Column 6 of table 0 is run every tick, the show action (column 0) and thread
	 * start (column 1) only after a frame has been painted.
	 */
	public static final void update() {
		if (frameTime >= stateDeadline) {
			handleCommand(60);
			return;
		}

		runAction(getTableValue(0, counter, 6));

		if (drawn) {
			// run the state's show actions once, after the first frame
			if (!showActionDone) {
				showActionDone = true;
				runAction(getTableValue(0, counter, 0));
			}
			if (!threadStarted) {
				threadStarted = true;
				startStateThread(getTableValue(0, counter, 1));
			}
		}

		if (statePager != null) {
			statePager.handleKey();
			syncFocusedAction();
		}
	}

	/**
	 * Runs only when the pager's focus has changed. Whatever occupies slots 0 and 5 is removed
	 * first; a focused command is then added, while losing focus reconciles the whole menu with
	 * applyPendingChanges instead.
	 */
	private static void syncFocusedAction() {
		if (statePager != null) {
			int actionID = statePager.getMoreCommand();
			if (focusedAction != actionID) {
				removeMenuAction(slots[0]);
				removeMenuAction(slots[5]);
				if (actionID != -128) {
					focusedAction = actionID;
					addMenuAction(actionID);
				} else {
					focusedAction = -128;
					applyPendingChanges();
				}
				markDirty(true);
			}
		}
	}

	/**
	 * Clears and rebuilds only when hasPendingChange finds a command out of step with its
	 * condition, saving a rebuild when nothing changed.
	 */
	public static final void applyPendingChanges() {
		if (!switchingState) {
			if (!hasPendingChange()) {
				return;
			}

			clearMenu();
			rebuildMenu();

			markDirty(true);
		}
	}

	/**
	 * The entry action in column 5 runs before the menu is built, so command conditions already
	 * see its effects. In list-value states a stored value beyond the count is pulled to the last
	 * value, e.g. value 5 with 3 values becomes 2.
	 */
	private static final void initState() {
		showActionDone = false;
		drawn = false;
		threadStarted = false;

		runAction(getTableValue(0, counter, 5));

		int type;
		if ((type = getTableValue(0, counter, 4)) == 1) {
			statePager = fillModeTextPager();
		} else if (type == 2) {
			propertyCount = getValueCount();
			property = getCurrentValue();
			if (property >= propertyCount) {
				property = propertyCount - 1;
				setCurrentValue(property);
			}
		}

		rebuildMenu();
		scheduleDeadline();
	}

	/**
	 * If the state is left before a frame was painted, its show action runs now, so every entered
	 * state has run it before its exit action in column 7. Clearing propertyCount stops handleCommand
	 * from stepping a value the next state does not own.
	 */
	private static final void deinitState() {
		if (!showActionDone) {
			runAction(getTableValue(0, counter, 0));
			showActionDone = true;
		}

		runAction(getTableValue(0, counter, 7));

		if (statePager != null) {
			TextPager.clearText();
		}
		statePager = null;
		propertyCount = 0;
		property = 0;

		clearMenu();
	}

	/**
	 * Linear scan of table 4 where the first row matching both the current state and the command
	 * wins; -1 when none does.
	 */
	private static final int findCommandRow(int cmd) {
		int rows = getTableRows(4);
		for (int row = 0; row < rows; row++) {
			if (getTableValue(4, row, 0) == counter && getTableValue(4, row, 1) == cmd) {
				return row;
			}
		}
		return -1;
	}

	/**
	 * A missing row gives 0, which as a condition passes, as an action does nothing and as a
	 * target means no transition.
	 */
	private static final int getCommandValue(int cmd, int column) {
		int row;
		if ((row = findCommandRow(cmd)) == -1) {
			return 0;
		}
		return getTableValue(4, row, column);
	}

	/**
	 * State 0 keeps an empty mask, so it offers no commands. The first state entered is 17, with 0
	 * recorded as its return point.
	 */
	public static void initMenus() {
		clearMenu();
		stateActionMasks[1] = 524912L;
		stateActionMasks[2] = 4270365723328592L;
		stateActionMasks[3] = 13510820356948240L;
		stateActionMasks[4] = 80L;
		stateActionMasks[5] = 0L;
		stateActionMasks[6] = 0L;
		stateActionMasks[7] = 12L;
		stateActionMasks[8] = 12L;
		stateActionMasks[9] = 0L;
		stateActionMasks[10] = 0L;
		stateActionMasks[11] = 0L;
		stateActionMasks[12] = 12L;
		stateActionMasks[13] = 12L;
		stateActionMasks[14] = 0L;
		stateActionMasks[15] = 12L;
		stateActionMasks[16] = 12L;
		stateActionMasks[17] = 0L;
		stateActionMasks[18] = 864691128455135232L;
		stateActionMasks[19] = 80L;
		stateActionMasks[20] = 65L;
		stateActionMasks[21] = 1L;
		stateActionMasks[22] = 65L;
		stateActionMasks[23] = 36864L;
		stateActionMasks[24] = 0L;
		stateActionMasks[25] = 0L;
		stateActionMasks[26] = 0L;
		stateActionMasks[27] = 0L;
		stateActionMasks[28] = 0L;
		stateActionMasks[29] = 64L;
		stateActionMasks[30] = 1L;
		stateActionMasks[31] = 1L;
		stateActionMasks[32] = 12L;
		stateActionMasks[33] = 0L;
		stateActionMasks[34] = 1L;
		stateActionMasks[35] = 12L;
		stateActionMasks[36] = 12L;
		stateActionMasks[37] = 1L;
		stateActionMasks[38] = 80L;
		stateActionMasks[39] = 64L;
		enterState(17, false);
	}

	/**
	 * The bit position is the command number, lowest bit first; for example a mask of 5 (binary
	 * 101) puts commands 0 and 2 forward, each only if its table 4 condition holds.
	 */
	private static final void rebuildMenu() {
		int cmd = 0;
		long mask = stateActionMasks[counter];
		while (true) {
			long current = mask;
			if (mask == 0L) {
				break;
			}
			if (current % 2L != 0L && checkCondition(getCommandValue(cmd, 4))) {
				addMenuAction(cmd);
			}
			cmd++;
			mask = current >> 1;
		}
		int selection;
		// Example: selection 4 with 3 items becomes 2; a selection of 0 is never changed.
		if ((selection = stateSelection[counter]) > 0 && selection > listCommandCount - 1) {
			stateSelection[counter] = listCommandCount - 1;
		}
		focusedAction = -128;
		syncFocusedAction();
	}

	/**
	 * Table 1 column 0 gives the slot type; any value other than 2 is used directly as an index
	 * into slots, so it must lie from 0 to 5.
	 */
	public static final void addMenuAction(int action) {
		int slot;
		int[] target;
		int index;
		// slot type 2 appends to the item list, others occupy a fixed slot
		if ((slot = getTableValue(1, action, 0)) == 2) {
			target = keyStates;
			index = listCommandCount;
			listCommandCount = index + 1;
		} else {
			target = slots;
			index = slot;
		}
		target[index] = action;
	}

	/**
	 * -128 is ignored so empty slots can be passed straight in. Only the first matching list entry
	 * is removed, and later entries shift down one place.
	 */
	public static final void removeMenuAction(int action) {
		if (action == -128) {
			return;
		}
		int slot;
		if ((slot = getTableValue(1, action, 0)) == 2) {
			for (int i = 0; i < listCommandCount; i++) {
				if (keyStates[i] == action) {
					System.arraycopy(keyStates, i + 1, keyStates, i, keyStates.length - (i + 1));
					listCommandCount--;
					return;
				}
			}
		} else {
			slots[slot] = -128;
		}
	}

	/**
	 * Walks the same mask bits as rebuildMenu and returns true at the first enabled command where
	 * a passing condition meets a false isMenuActionShown, or a failing condition meets a true
	 * one.
	 */
	private static final boolean hasPendingChange() {
		int cmd = 0;
		long mask = stateActionMasks[counter];
		while (true) {
			long current = mask;
			if (mask == 0L) {
				return false;
			}
			if (current % 2L != 0L) {
				if (checkCondition(getCommandValue(cmd, 4))) {
					if (!isMenuActionShown(cmd)) {
						return true;
					}
				} else if (isMenuActionShown(cmd)) {
					return true;
				}
			}
			cmd++;
			mask = current >> 1;
		}
	}

	/**
	 * For list commands this returns true when the command is among the items; for slot commands
	 * it returns true when the slot holds it.
	 */
	private static final boolean isMenuActionShown(int action) {
		int slot;
		if ((slot = getTableValue(1, action, 0)) == 2) {
			boolean found = false;
			for (int i = 0; i < listCommandCount; i++) {
				if (keyStates[i] == action) {
					found = true;
					break;
				}
			}
			if (found) {
				return true;
			}
			return false;
		}
		if (slots[slot] == action) {
			return true;
		}
		return false;
	}

	/**
	 * The deadline is set only when command 60's condition holds for this state; otherwise the
	 * state has none. Column 2 is the duration, e.g. a start of 1000 and a duration of
	 * 3000 give 4000; 0 or less means no deadline.
	 */
	private static final void scheduleDeadline() {
		stateClock.start();
		stateStartTime = getClockTime();
		stateDeadline = Integer.MAX_VALUE;
		if (checkCondition(getCommandValue(60, 4))) {
			int duration;
			stateDeadline = (duration = getTableValue(0, counter, 2)) > 0 ? stateStartTime + duration : Integer.MAX_VALUE;
		}
	}

	private static final void clearMenu() {
		listCommandCount = 0;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -128;
		}
	}

	/**
	 * Only states 2 and 3 scroll their entry index; in others the index never changes and false is
	 * returned.
	 */
	public static final boolean updateSelection() {
		if (getStackSize() == 0) {
			return false;
		}
		int oldIndex;
		int index = oldIndex = getSelectedIndex();
		switch (counter) {
			case 2:
			case 3:
				index = moveCursor(getSelectedIndex(), getStackSize(), true);
				break;
			default:
				break;
		}
		if (index != oldIndex) {
			setSelectedIndex(index);
			return true;
		}
		return false;
	}

	public static final void setText(String s) {
		// Drops a buffer that grew past its starting capacity, so one long string does not keep a
		// large buffer alive.
		if (textBuffer.capacity() > 100) {
			textBuffer = new StringBuffer(100);
		}
		textBuffer.setLength(0);
		if (s != null) {
			textBuffer.append(s);
		}
	}

	public final void toggleSound() {
		moveCursor(0);
	}

	/**
	 * Works on the sfx volume, kept at 0 or 1 with wraparound: from 1 a step of +1 gives 2, which
	 * wraps to 0; from 0 a step of -1 gives -1, which wraps to 1. Leaving 0 calls playMenuTune only in
	 * mode 2, reaching 0 stops the current sound, and other changes update it. Command 62 then
	 * lets the tables react.
	 */
	private final void moveCursor(int dir) {
		int oldSfxVolume = getSfxVolume();
		int newSfxVolume;

		// a step of 0 toggles between off and on
		if ((newSfxVolume = dir == 0 ? oldSfxVolume == 0 ? 1 : 0 : oldSfxVolume + dir) >= 2) {
			newSfxVolume = 0;
		}
		if (newSfxVolume < 0) {
			newSfxVolume = 1;
		}
		setSfxVolume(newSfxVolume);

		if (oldSfxVolume == 0) {
			if (getMode() == 2) {
				playMenuTune();
			}
		} else if (newSfxVolume == 0) {
			stopCurrentSfx();
		} else {
			refreshCurrentSfx();
		}

		handleCommand(62);
	}

	/**
	 * Resets the current value to 0 once after suspendGame, and does nothing when no suspension is
	 * pending.
	 */
	public static void restoreIdle() {
		if (suspended) {
			setCurrentValue(0);
			suspended = false;
		}
	}

	public static void suspendGame() {
		suspended = true;
		stopCurrentSfx();
	}

	/**
	 * Only horizontal input acts: value 0 cycles difficultySetting through 0 to 2, value 1 changes the
	 * sfx volume by the direction. Pressed keys are cleared so one press counts once.
	 */
	public final void adjustOption() {
		int dir;
		if ((dir = directionDx(getDirectionMask())) != 0) {
			switch (getCurrentValue()) {
				case 0:
					difficultySetting = wrapIndex(difficultySetting, 3, dir);
					break;
				case 1:
					moveCursor(dir);
					break;
				default:
					break;
			}
			markDirty(true);
			clearPressedKeys();
		}
	}

	/**
	 * Value 2 hands off to command 64 through the tables rather than changing a setting here.
	 */
	public final void activateOption() {
		switch (getCurrentValue()) {
			case 0:
				difficultySetting = wrapIndex(difficultySetting, 3, 1);
				break;
			case 1:
				toggleSound();
				break;
			case 2:
				handleCommand(64);
				break;
			default:
				break;
		}
		markDirty(true);
		clearPressedKeys();
	}

	/**
	 * Writes three bytes: sfx volume, difficultySetting, then cheatsUsed stored inverted (0 when true).
	 * readSettings reads the same order, so the two must change together; the return value is the
	 * offset after the last byte.
	 */
	public static final int writeSettings(byte[] buffer, int offset) {
		buffer[offset++] = (byte) getSfxVolume();
		buffer[offset++] = (byte) difficultySetting;
		buffer[offset++] = cheatsUsed ? (byte) 0 : (byte) 1;
		return offset;
	}

	public static final int readSettings(byte[] buffer, int offset) {
		setSfxVolume(buffer[offset++]);
		difficultySetting = buffer[offset++];
		cheatsUsed = buffer[offset++] == 0;
		return offset;
	}

	/**
	 * Wraps by one step only: cur 2, count 3, delta 1 gives 0, and cur 0, delta -1 gives 2.
	 */
	private static int wrapIndex(int cur, int count, int delta) {
		int next;
		if ((next = cur + delta) >= count) {
			next = 0;
		}
		if (next < 0) {
			next = count - 1;
		}
		return next;
	}

	/**
	 * Labels for indices 0 to 2; any other index returns null.
	 */
	public static String getLabel(int index) {
		switch (index) {
			case 0:
				return getString(97);
			case 1:
				return getString(92);
			case 2:
				return getString(98);
			default:
				return null;
		}
	}

	public static int getOptionCount() {
		return 2;
	}

	// little-endian 32-bit value
	public static final int readInt(byte[] b, int offset) {
		// The top byte needs no mask, since its sign-extended bits fall off when shifted left by
		// 24. Bytes 0x01, 0x02, 0, 0 give 513.
		return (b[offset++] & 0x000000ff) | ((b[offset++] << 8) & 0x0000ff00) | ((b[offset++] << 16) & 0x00ff0000) | (b[offset] << 24);
	}

	public static final int putInt(byte[] b, int offset, int segment) {
		return writeInt(b, offset, segment);
	}

	/**
	 * Fills the buffer with string 190 and replaces its tag with the MIDlet-Version property, or
	 * with nothing if the property is absent. toString returns a separate String, so later setText
	 * calls do not alter the result.
	 */
	public static String getAppVersion() {
		setText(getString(190));
		String version = instance.getAppProperty("MIDlet-Version");
		if (version == null) version = "";
		replacePlaceholder(textBuffer, 0, version);
		return textBuffer.toString();
	}

	/**
	 * Language indices 3, 4 and 5 all map to string 188, while 0 to 2 map to 183 to 185.
	 */
	public static String getHelpText() {
		int i;
		if ((i = helpTopic) == 3) i++;
		if (i == 4) i++;
		return getString(183 + i);
	}

	public static int getHelpTopicCount() {
		return 3;
	}

	/**
	 * Indices 3, 4 and 5 all give string 176; lower indices map straight onto 171 onward.
	 */
	public static String getHelpTopicLabel(int i) {
		if (i == 3) i++;
		if (i == 4) i++;
		return getString(171 + i);
	}

	/**
	 * Stores the text and raises the flag that consumePendingText turns into exactly one command
	 * 70.
	 */
	public static final void setPendingText(String text) {
		pendingText = text;
		textPending = true;
	}

	public static final boolean consumePendingText() {
		if (textPending) {
			handleCommand(70);
			textPending = false;
			return true;
		}
		return false;
	}

	public static String getPendingText() {
		return pendingText;
	}

    /**
     * getTitleText later reads the anchor stored here, and command 72 is dispatched once paused is
     * set.
     */
    public static final void setAnchorAndPause(int x) {
        eventKind = x;
        paused = true;
        handleCommand(72);
    }

    /**
     * Unit's notice when an aim is refused. id is 256 plus a string index: the unit names start at
     * string 132, and 386 and 387 are strings 130 and 131. kind (2 or 0) is not used here.
     */
    public static final void showDialog(int id, int kind) {
        showText(getString(id - 256));
    }

    /**
     * Anchors 0 and 1 both map to string 225; any other anchor gives null.
     */
    public static String getTitleText() {
        switch (eventKind) {
            case 0:
            case 1:
                return getString(225);
            default:
                return null;
        }
    }

    public static boolean isAnchorZero() {
        return eventKind == 0;
    }

    public static final void showText(String s) {
        showTextBuffer(new StringBuffer(s));
    }

    /**
     * The clock reading taken here is the start time that renderText measures display time
     * against.
     */
    public static final void showTextBuffer(StringBuffer textBuffer) {
        noticeText = textBuffer;
        noticeStartTime = getClockTime();
    }

    /**
     * Draws nothing while no text is pending.
     */
    public static final void renderText() {
        if (noticeText != null) {
            applyClipRect(LayoutMetrics.packedRectI2);
            fillBackground(8930542);
            popClip();
            applyClipRect(LayoutMetrics.packedRectF2);
            fillBackground(0);
            applyClipRect(LayoutMetrics.packedRectJ);
            int currentMillisSeconds = getClockTime();
            // If the clock reads earlier than the stored start, the text is dropped without being
            // drawn.
            if (noticeStartTime <= currentMillisSeconds) {
                drawAnchoredText(0, noticeText.toString(), Graphics.HCENTER | Graphics.VCENTER);
                // Example: text stored at 1000 ms stays on screen through 3500 ms and is dropped
                // at the first frame after that.
                if (currentMillisSeconds - noticeStartTime > 2500) {
                    noticeText = null;
                }
            } else {
                noticeText = null;
            }
            popClip();
            popClip();
            applyClipRect(LayoutMetrics.packedRectB2);
            fillBackground(8960989);
            popClip();
        }
    }

    public static final void clearText() {
        noticeText = null;
    }

    public static final boolean hasText() {
        if (noticeText != null) {
            return true;
        }
        return false;
    }

    /**
     * Converts to fixed point with 12 fraction bits, so 3 becomes 12288.
     */
    public static final int pixelToFixed(int i) {
        return i << 12;
    }

    /**
     * The arithmetic shift rounds toward negative infinity: 4097 gives 1 and -1 gives -1.
     */
    public static final int fixedToPixel(int i) {
        return i >> 12;
    }

    public static final Entity getFirstActor() {
        return firstActor;
    }

    /**
     * The next actor is looked up after tick runs, so any relinking done during tick decides
     * which actor is visited next.
     */
    public static final void updateActors() {
        for (Entity iterator = getFirstActor(); iterator != null;) {
            iterator.tick();
            iterator = iterator.findNextActive();
        }
    }

    public static final void drawActorsInRect(int x1, int y1, int x2, int y2) {
        for (Entity iterator = getFirstActor(); iterator != null;) {
            // Bounds are inclusive on both edges, in pixel coordinates.
            if (iterator.pixelX >= x1 && iterator.pixelX <= x2
                    && iterator.pixelY >= y1 && iterator.pixelY <= y2) {
                iterator.draw();
            }
            iterator = iterator.findNextActive();
        }
    }

    public static final void finishActors() {
        // removing an actor advances the head of the list
        while (firstActor != null) {
            firstActor.remove();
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
    public static final void insertSorted(Entity actor, Entity before, Entity after) {
        int sortKey = actor.priority();
        while (after != null && after.priority() <= sortKey) {
            before = after;
            after = after.findNextActive();
        }
        while (before != null && before.priority() > sortKey) {
            after = before;
            before = before.findPrevActive();
        }
        Entity.link(before, actor);
        Entity.link(actor, after);
        // No predecessor means the actor became the new head.
        if (before == null) {
            firstActor = actor;
        }
    }

    public static final void unlinkEntity(Entity actor) {
        // The head is moved before relinking so the list never starts at a removed actor.
        if (actor == getFirstActor()) {
            firstActor = actor.findNextActive();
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
        entityCount++;
        linkToCell(actor);
    }

    public static final void releaseEntity(Entity actor) {
        unlinkFromCell(actor, actor.getTileX(), actor.getTileY());
        freeSlot(actor);
        entityCount--;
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
        if (entityCount < 128) {
            return;
        }
        for (Entity actor = getFirstActor(); actor != null;) {
            // Removes the first actor in sort order whose isRemovable is true; if no actor
            // qualifies, nothing is freed.
            if (actor.isRemovable()) {
                actor.remove();
                return;
            }
            actor = actor.findNextActive();
        }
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
        Entity chainEntry = getActorAt(x, y);
        Entity chainPrev = null;
        for (; chainEntry != actor; chainEntry = chainEntry.getLinked()) {
            chainPrev = chainEntry;
        }
        if (chainPrev == null) {
            writeDataCell(x, y, actor.linkIndex);
        } else {
            chainPrev.linkIndex = actor.linkIndex;
        }
        actor.linkIndex = 0;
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

    /**
     * The first direction (1, 2, 4, 8) in which other, standing on (x, y), can be shoved onto a
     * free tile of the map, or 0 when every neighbour is blocked.
     */
    public static final int findPushDirection(Entity other, int x, int y) {
        for (int dir = 1; dir <= 8; dir <<= 1) {
            int nx = x + directionDx(dir);
            int ny = y + directionDy(dir);
            if (isInsideMap(nx, ny) && !isTileBlocked(other, nx, ny, true)) {
                return dir;
            }
        }
        return 0;
    }

    public static final void setTile(int x, int y, byte kind) {
        // Records whether the old terrain counted as blocked before it is overwritten.
        boolean wasBlocked = getTileKind(getTerrainAt(x, y), getCell(x, y)) == 1;
        byte link;
        Entity lastInChain;

        // With no actor present the terrain byte sits in the cell itself. Otherwise it is the
        // terminal linkIndex of the last actor in the chain, so replacing it there keeps the actors
        // linked.
        if ((lastInChain = getActorAt(x, y)) == null) {
            terrainLayer[(y * mapWidth + x)] = kind;
        } else {
            // follow the chain of actors in this cell down to the last one
            for (; (link = lastInChain.linkIndex) < 0; lastInChain = getActorBySlot(link)) {
                ;
            }
            lastInChain.linkIndex = kind;
        }

        markDirty(x, y);
        // If either the old or the new terrain is blocked, the tiles to the left, above and
        // above-left are redrawn too.
        if (wasBlocked || getTileKind(kind, getCell(x, y)) == 1) {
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
        if ((cell = terrainLayer[(y * mapWidth + x)]) >= 0) {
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
            if ((cell = terrainLayer[(y * mapWidth + x)]) < 0) {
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
        return terrainLayer[mapWidth * y + x];
    }

    private static final void writeDataCell(int x, int y, byte value) {
        terrainLayer[mapWidth * y + x] = value;
    }

    /**
     * Probes forward from the last position and wraps back to 0. Example: a free slot 5 gives the
     * actor tag -6.
     */
    private static final void assignSlot(Entity actor) {
        while (actorSlots[slotSearchStart] != null) {
            slotSearchStart++;
            if (slotSearchStart == 128) {
                slotSearchStart = 0;
            }
        }
        actorSlots[slotSearchStart] = actor;
        actor.tag = (byte) (-(1 + slotSearchStart));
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
        bufferCols = mapViewWidth / 16 + ((mapViewWidth % 16 > 0) ? 2 : 1);
        bufferRows = mapViewHeight / 16 + ((mapViewHeight % 16 > 0) ? 2 : 1);
        bufferWidth = bufferCols * 16;
        bufferHeight = bufferRows * 16;
        dirtyTiles = new boolean[bufferCols * bufferRows];
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backGraphics = backBuffer.getGraphics();
        markMapDirty();
    }

    public static final void markMapDirty() {
        setMapDirty();
    }

    /**
     * Does nothing before initMap has created the buffer. Map tiles wrap into the buffer by
     * modulo, so tile (x, y) flags buffer cell (x % bufferCols, y % bufferRows).
     */
    public static final void markDirty(int x, int y) {
        if (backBuffer == null) {
            return;
        }
        if (!isOutOfBounds(x, y)) {
            dirtyTiles[y % bufferRows * bufferCols + x % bufferCols] = true;
            setMapDirty();
        }
    }

    public static final void setMapDirty() {
        mapDirty = true;
    }

    public static final void paintMap() {
        // The buffer is rebuilt only when some change has flagged it since the last paint.
        if (mapDirty) {
            rebuildMap(viewLeft, viewTop);
        }
        applyClipRect(LayoutMetrics.contentArea);
        // Places the buffer's corner at the origin.
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        popClip();
    }

    private static final boolean isOutOfBounds(int x, int y) {
        if (y < 0 || x < 0 || y >= mapHeight || x >= mapWidth) {
            return true;
        }
        return false;
    }

    /**
     * Redraws every tile in the view range, not only the flagged ones. Example: viewX 40,
     * bufferCols 12 and mapWidth 30 give startX 2 and endX min(29, 13) = 13.
     */
    private static final void rebuildMap(int viewX, int viewY) {
        mapDirty = false;
        int startX = viewX / 16;
        int startY = viewY / 16;
        int lastColumn = mapWidth - 1;
        int viewEndX = startX + bufferCols - 1;
        int endX = lastColumn < viewEndX ? lastColumn : viewEndX;
        int lastRow = mapHeight - 1;
        int viewEndY = startY + bufferRows - 1;
        int endY = lastRow < viewEndY ? lastRow : viewEndY;
        for (int tileY = startY; tileY <= endY; tileY++) {
            int drawY = tileY * 16 - viewY;
            int row = tileY % bufferRows;
            for (int tileX = startX; tileX <= endX; tileX++) {
                int drawX = tileX * 16 - viewX;
                // The clip is reset before each tile so every drawTile starts from the whole
                // buffer.
                setClipRect(backGraphics, 0, 0, bufferWidth, bufferHeight);
                tileDirty = false;
                int column = tileX % bufferCols;
                drawTile(backGraphics, getTerrainAt(tileX, tileY), tileX, tileY, drawX, drawY);
                dirtyTiles[row * bufferCols + column] = tileDirty;
                if (tileDirty) {
                    mapDirty = true;
                }
            }
        }
        setClipRect(backGraphics, 0, 0, bufferWidth, bufferHeight);
    }

    public static final void resetStats() {
        clearStats();
    }

    public static final void clearStats() {
        turnCount = 0;
        guardsKilled = 0;
        soldiersKilled = 0;
        commandantsKilled = 0;
        bonusPoints = 0;
        heroesLost = 0;
        // The difficulty for the run is copied from the difficulty setting.
        missionDifficulty = (byte) difficultySetting;
        missionScore = 0;
    }

    public static final void incrementTurn() {
        turnCount++;
    }

    /**
     * Unit types 1 to 6, 7, 8 to 10, and 11 each bump a separate byte counter; other types are
     * ignored.
     */
    public static final void recordKill(int unitType) {
        switch (unitType) {
            case 7:
                guardsKilled++;
                break;
            case 8:
            case 9:
            case 10:
                soldiersKilled++;
                break;
        }
        switch (unitType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                heroesLost++;
                break;
        }
        if (unitType == 11) {
            commandantsKilled++;
        }
    }

    /**
     * Adds to the running total and shows the new total through showScore.
     */
    public static final void addBonusPoints(int i) {
        bonusPoints += i;
        showScore(getBonusPoints());
    }

    public static final int getBonusPoints() {
        return bonusPoints;
    }

    public static final void setEffectVolume(int i) {
        successFlag = (byte) i;
    }

    public static void computeScore() {
        // When set, the turn bonus and the successFlag and heroesLost terms are left out.
        boolean skipExtraTerms = autoPlay2 && edgeMinX == 0;
        // Weights come from table 11, row 0; the base term grows with the level index.
        missionScore = getTableValue(11, 0, 0) * (canAttack + 1);
        int optionalDone = countCompletedOptionalObjectives();
        int weight = getTableValue(11, 0, 1);
        missionScore += weight * optionalDone;
        if (!skipExtraTerms) {
            // The turn bonus is min(w, w * par / turns), with par from table 10 column 6 of the
            // current level, so turnCount must be nonzero here (ensureNonzeroTurnCount makes it
            // at least 1). Example: w 1000, par 50 and 100 turns give 500; 25 turns give min(1000,
            // 2000) = 1000.
            missionScore += minInt(weight = getTableValue(11, 0, 2),
                    (weight * getTableValue(10, canAttack, 6)) / turnCount);
        }
        // The running total from addBonusPoints is weighted by column 8 and divided by 10.
        int term = getTableValue(11, 0, 8) * bonusPoints / 10;
        missionScore += term;
        term = getTableValue(11, 0, 3);
        missionScore += term * guardsKilled;
        term = getTableValue(11, 0, 4);
        missionScore += term * soldiersKilled;
        term = getTableValue(11, 0, 5);
        missionScore += term * commandantsKilled;
        if (!skipExtraTerms) {
            term = getTableValue(11, 0, 6);
            missionScore += term * successFlag;
        }
        if (!skipExtraTerms) {
            term = getTableValue(11, 0, 7);
            missionScore += term * heroesLost;
        }
        // Difficulty 0 halves the score, 2 doubles it, and any other value leaves it unchanged.
        switch (missionDifficulty) {
            case 0:
                missionScore >>= 1;
                break;
            case 2:
                missionScore <<= 1;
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
        offset = putInt(buffer, offset, turnCount);
        buffer[offset++] = guardsKilled;
        buffer[offset++] = soldiersKilled;
        buffer[offset++] = commandantsKilled;
        offset = putInt(buffer, offset, bonusPoints);
        buffer[offset++] = heroesLost;
        buffer[offset++] = successFlag;
        buffer[offset++] = missionDifficulty;
        return offset;
    }

    public static final int readStats(byte[] buffer, int offset) {
        turnCount = readInt(buffer, offset);
        offset += 4;
        guardsKilled = buffer[offset++];
        soldiersKilled = buffer[offset++];
        commandantsKilled = buffer[offset++];
        bonusPoints = readInt(buffer, offset);
        offset += 4;
        heroesLost = buffer[offset++];
        successFlag = buffer[offset++];
        missionDifficulty = buffer[offset++];
        return offset;
    }

    public static final void ensureNonzeroTurnCount() {
        if (turnCount == 0) {
            turnCount = 1;
        }
    }

    public static final int getTurnCount() {
        return turnCount;
    }

    public static final void resetTurnCount() {
        turnCount = 0;
    }

    public static void loadLevel() {
        loadLevelState(false);
    }

    public static final void loadLevelState(boolean reNew) {
        // Uses selectedMission normally and savedMissionLevel when reNew is set.
        int level = selectedMission;

        if (reNew) {
            level = savedMissionLevel;
        }
        if (objectiveRows == null) {
            // Allocated once and reused; each load rewrites only the rows it fills.
            Main.objectiveRows = new byte[5][2];
        }
        mainObjectiveCount = 0;
        skippedMarkerCount = 0;
        int i = 0;
        canAttack = level;
        // Each of the level's five table entries with bit 32 clear becomes an objective. Entries
        // with bit 32 set are skipped and counted in i, so j - i packs objectives to the front.
        // Example: if only entry 1 has bit 32, entries 0 and 2 go to rows 0 and 1. Bit 16 adds to
        // mainObjectiveCount for kept entries and to skippedMarkerCount for skipped ones. In autoPlay2 mode no
        // entries are read.
        for (int j = 0; j < 5; j++) {
            int k = getTableValue(10, level, j);
            if (autoPlay2) {
                continue;
            }
            if (!isObjectiveEntry(k)) {
                i++;
                if (hasFlagBit(k)) {
                    skippedMarkerCount++;
                }
                continue;
            }
            if (hasFlagBit(k)) {
                mainObjectiveCount++;
            }
            objectiveRows[j - i][0] = lowNibble(k);
            objectiveRows[j - i][1] = 0;
        }

        rightHalfDark = level == 6;
        missionLost = false;
    }

    public static final boolean hasFlagBit(int i) {
        return (i & 16) == 16;
    }

    public static final boolean isObjectiveEntry(int i) {
        // Returns true when bit 32 is clear, the opposite of what hasFlagBit tests for bit 16.
        return (i & 32) != 32;
    }

    private static final byte lowNibble(int i) {
        return (byte) (i & 15);
    }

    /**
     * objective is a 1-based objective number. Values above 6 are allowed only in autoPlay2 mode
     * or when objective is 7. A finished objective cannot be played again. For objective from 2 up
     * to mainObjectiveCount the previous objective must be done first: with mainObjectiveCount 3,
     * objective = 2 needs row 0 finished.
     */
    public static final boolean isObjectiveOpen(byte objective) {
        if (objective - 1 > 5) {
            if (autoPlay2 || objective < 8) {
                return true;
            }
            return false;
        }
        if (objectiveRows[objective - 1][1] == 1) {
            return false;
        }
        if (objective > 1 && objective - 1 < mainObjectiveCount) {
            if (objectiveRows[objective - 1 - 1][1] == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static final void triggerAction(Unit unit, byte code) {
        // onCell runs for every code; only codes 1 to 10 go on to the per-level handling.
        onCell(unit, code);
        if (code < 1 || code > 10) {
            return;
        }
        switch (canAttack) {
            case 0:
                handleStageZero(unit, code);
                break;
            case 1:
                handleStageOne(unit, code);
                break;
            case 2:
                // In level 2 each player trigger finishes its own objective, shows string 33 and
                // clears the trigger's cell.
                if (unit.isPlayerOwned) {
                    objectiveRows[code - 1][1] = 1;
                    showText(getString(33));
                    removeMarker(unit.getTileX(), unit.getTileY());
                    if (code == 1) {
                        setAnchorAndPause(1);
                    } else if (code == 2) {
                        setPendingText(getString(229));
                    } else if (code == 3) {
                        setPendingText(getString(230));
                        addBonusPoints(20);
                    }
                }
                break;
            case 3:
                if (unit.isPlayerOwned) {
                    if (code == 2) {
                        // Code 2 must fire three times before its objective finishes; earlier hits
                        // show string 21 instead.
                        progressCount++;
                        if (progressCount == 3) {
                            showText(getString(33));
                            objectiveRows[1][1] = 1;
                            setPendingText(getString(231));
                        } else {
                            showText(getString(21));
                        }
                    } else {
                        objectiveRows[code - 1][1] = 1;
                        showText(getString(33));
                        if (code == 1) {
                            setAnchorAndPause(1);
                        }
                    }
                    removeMarker(unit.getTileX(), unit.getTileY());
                }
                break;
            case 4:
                handleStageFour(unit, code);
                break;
            default:
                break;
        }
        // Levels 5 to 7 are handled in this second switch and only for player-owned units.
        if (unit.isPlayerOwned) {
            switch (canAttack) {
                case 5:
                    // Objective 1 is marked and announced only the first time; the cell is cleared
                    // every time.
                    if (code == 1 && objectiveRows[code - 1][1] != 1) {
                        setPendingText(getString(280));
                        objectiveRows[code - 1][1] = 1;
                        showText(getString(33));
                    }
                    removeMarker(unit.getTileX(), unit.getTileY());
                    if (code == 3) {
                        showText(getString(33));
                        setPendingText(getString(235));
                        objectiveRows[code - 1][1] = 1;
                    }
                    break;
                case 6:
                    if (code == 1) {
                        // Finds the cell holding value 12, turns its packed 16.16 coordinates into
                        // tile indices, puts tile 60 there and leaves rightHalfDark mode.
                        long l = findMarker(12);
                        setTile(pointX(l) / 65536, pointY(l) / 65536, (byte) 60);
                        rightHalfDark = false;
                        markMapDirty();
                    }
                    objectiveRows[code - 1][1] = 1;
                    showText(getString(33));
                    removeMarker(unit.getTileX(), unit.getTileY());
                    if (code == 2) {
                        showText(getString(25));
                        setPendingText(getString(242));
                    } else if (code == 3) {
                        setPendingText(getString(236));
                    }
                    break;
                case 7:
                    if (code == 1) {
                        progressCount++;
                        int i;
                        // The objective finishes on the sixth trigger, or earlier whenever
                        // randomBelow(100) gives a value below 25; otherwise string 281 is shown.
                        if (progressCount != 6 && randomBelow(100) >= 25) {
                            i = 281;
                        } else {
                            objectiveRows[code - 1][1] = 1;
                            showText(getString(33));
                            i = 282;
                        }
                        setPendingText(getString(i));
                    }
                    removeMarker(unit.getTileX(), unit.getTileY());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignored in autoPlay2 mode; code 4 finishes the second objective row and adds 40 through
     * addBonusPoints.
     */
    private static final void handleStageZero(Unit unit, byte code) {

        if (autoPlay2) {
            return;
        }

        if (code == 4) {
            objectiveRows[1][1] = 1;
            showText(getString(33));
            setPendingText(getString(228));
            addBonusPoints(40);
            removeMarker(unit.getTileX(), unit.getTileY());
        }
    }

    /**
     * Code 1 counts rescues: each turns the unit's cell into 28 and frees the prisoner by it. The sixth
     * finishes objective 0, and the first moves every item with routeIndex 1 to 5 into state 3.
     */
    private static final void handleStageOne(Unit unit, byte code) {
        if (!unit.isPlayerOwned) {
            return;
        }

        if (code == 1) {
            showText(getString(14));
            progressCount++;
            setMarker(unit.position, (byte) 28);
            freeAdjacentPrisoner(unit);
            if (progressCount == 6) {
                objectiveRows[0][1] = 1;
                showText(getString(33));
                return;
            }
            if (progressCount == 1) {
                for (int i = 0; i < itemCount; i++) {
                    if (items2[i].routeIndex < 1 || items2[i].routeIndex > 5) {
                        continue;
                    }
                    alertUnit(items2[i], (byte) 3);
                }
            }
        } else {
            // Code 2 counts only once objective 0 is done; before that it falls through to the
            // last branch and returns without clearing the cell.
            if (code == 2 && objectiveRows[0][1] == 1) {
                objectiveRows[1][1] = 1;
                setAnchorAndPause(1);
            } else if (code == 3) {
                if (autoPlay2) {
                    objectiveRows[3][1] = 1;
                } else {
                    objectiveRows[2][1] = 1;
                }
                showText(getString(33));
                setPendingText(getString(228));
                addBonusPoints(40);
            } else {
                // Code 10 acts only while the unit's first slot is -1, resetting its slot values.
                if (code != 10 || unit.getWeapon() != -1) {
                    return;
                }
                unit.assignDefaults();
                showText(getString(26));
            }
            // Reached only by the code 2, 3 and 10 branches that did not return early.
            removeMarker(unit.getTileX(), unit.getTileY());
        }
    }

    /**
     * Code 2 only counts hits and shows string 279 on the first. Other codes finish their
     * objective once, and repeats return early.
     */
    private static final void handleStageFour(Unit unit, byte code) {
        if (!unit.isOwned()) {
            return;
        }

        if (code == 2) {
            if (progressCount == 0) {
                setPendingText(getString(279));
            }
            progressCount++;
        } else {
            if (objectiveRows[code - 1][1] == 1) {
                return;
            }
            objectiveRows[code - 1][1] = 1;
            showText(getString(33));
            removeMarker(unit.getTileX(), unit.getTileY());
            if (code == 3) {
                setPendingText(getString(233));
            } else if (code == 4) {
                setPendingText(getString(234));
                addBonusPoints(20);
            }
        }
    }

    /**
     * Only level 5 reacts, and only to marker 12 while objective 1 is unfinished. Each hit clears
     * cell (x, y), and from the second hit powerOn is set.
     */
    public static final void onMarkedCellHit(int x, int y, int marker) {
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
                if (marker == 12) {
                    if (objectiveRows[1][1] != 1) {
                        progressCount++;
                        if (progressCount >= 2) {
                            showText(getString(32));
                            powerOn = true;
                        }
                        removeMarker(x, y);
                    }
                }
                break;
        }
    }

    /**
     * With mainObjectiveCount 0 this returns true.
     */
    public static final boolean areRequiredObjectivesDone() {
        for (int i = 0; i < mainObjectiveCount; i++) {
            if (objectiveRows[i][1] != 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean isComplete() {
        return areRequiredObjectivesDone();
    }

    /**
     * Advances when any counted objective was flagged 2, when missionLost is set, or from level 5
     * up once isTimedObjectivePending holds and the turn count reaches getTurnLimit of the level.
     */
    public static boolean isMissionFailed() {

        for (int i = 0; i < mainObjectiveCount; i++) {
            if (objectiveRows[i][1] == 2) {
                return true;
            }
        }

        if (missionLost) {
            return true;
        }

        if (canAttack >= 5 && isTimedObjectivePending() && getTurnCount() >= getTurnLimit(canAttack)) {
            switch (canAttack) {
                case 5:
                    objectiveRows[1][1] = 2;
                    return true;

                // Level 6 flags objective 0 only while it is unfinished; otherwise control falls
                // through to the level 7 check.
                case 6:
                    if (objectiveRows[0][1] != 1) {
                        objectiveRows[0][1] = 2;
                        return true;
                    }
                    // falls through

                case 7:
                    if (autoPlay2) {
                        objectiveRows[0][1] = 2;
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

    public static final void markAllObjectivesDone() {
        // Rows with a zero value are objectives that loadLevelState never filled, so only rows
        // with a value are marked done.
        for (int i = 0; i < 5; i++) {
            if (objectiveRows[i][0] != 0) {
                objectiveRows[i][1] = 1;
            }
        }
    }

    /**
     * Zeroes both bytes of all five rows and restores the flags. canAttack becomes -1, which
     * matches no case in onUnitKilled, isTimedObjectivePending or showScore until it is set again.
     */
    public static final void resetMissionState() {
        for (int i = 0; i < 5; ++i) {
            Main.objectiveRows[i][0] = 0;
            Main.objectiveRows[i][1] = 0;
        }

        Main.mainObjectiveCount = 0;
        Main.canAttack = -1;
        Main.progressCount = 0;
        Main.skippedMarkerCount = 0;
        Main.paused = false;
        Main.missionLost = false;
    }

    public static final String buildObjectivesText(final boolean plain) {
        // Loads the template for the current objective, counting from string 211; for example,
        // canAttack 3 reads string 214.
        setText(getString(211 + Main.canAttack));

        // Row i replaces tag i with a marker chosen by its state byte. When plain is set, state 0
        // uses the same "=" as state 2, so only state 1 stands out. Any other value leaves the tag
        // untouched.
        for (int i = 0; i < 5; ++i) {
            switch (Main.objectiveRows[i][1]) {
            case 0: {
                replacePlaceholder(Main.textBuffer, i, plain ? "=" : "½");
                break;
            }
            case 1: {
                replacePlaceholder(Main.textBuffer, i, "¤");
                break;
            }
            case 2: {
                replacePlaceholder(Main.textBuffer, i, "=");
                break;
            }
            default: {
                break;
            }
            }
        }

        // textBuffer is shared, so a later setText overwrites it; the returned String holds this
        // call's text.
        return Main.textBuffer.toString();
    }

    public static String describeObjectives() {
        return buildObjectivesText(false);
    }

    /**
     * Counts rows from mainObjectiveCount up to 4 whose flag is nonzero and whose state is 1. If mainObjectiveCount is 5
     * or more, it returns 0.
     */
    public static final int countCompletedOptionalObjectives() {
        int n = 0;
        for (int i = Main.mainObjectiveCount; i < 5; ++i) {
            if (0 != Main.objectiveRows[i][0] && Main.objectiveRows[i][1] == 1) {
                ++n;
            }
        }

        return n;
    }

    // Booleans are stored inverted: 0 means true.
    public static final int saveMissionState(final byte[] array, int offset) {
        // Writes 17 bytes from offset and returns the next free index: seven scalars, then both
        // bytes of each row. loadMissionState must read them back in exactly this order.
        array[offset++] = (byte) Main.mainObjectiveCount;
        // A canAttack of -1 is stored as byte -1 and comes back as -1, because loadMissionState
        // sign-extends it to int.
        array[offset++] = (byte) Main.canAttack;
        array[offset++] = (byte) Main.skippedMarkerCount;
        array[offset++] = (Main.missionLost ? ((byte) 0) : ((byte) 1));
        array[offset++] = (byte) Main.progressCount;
        array[offset++] = (Main.rightHalfDark ? ((byte) 0) : ((byte) 1));
        array[offset++] = (Main.paused ? ((byte) 0) : ((byte) 1));
        for (int i = 0; i < 5; ++i) {
            array[offset++] = Main.objectiveRows[i][0];
            array[offset++] = Main.objectiveRows[i][1];
        }

        return offset;
    }

    public static final int loadMissionState(final byte[] array, int offset) {
        // Mirrors saveMissionState field for field and returns offset plus 17.
        Main.mainObjectiveCount = array[offset++];
        Main.canAttack = array[offset++];
        Main.skippedMarkerCount = array[offset++];
        Main.missionLost = array[offset++] == 0;
        Main.progressCount = array[offset++];
        Main.rightHalfDark = array[offset++] == 0;
        Main.paused = array[offset++] == 0;
        for (int i = 0; i < 5; ++i) {
            Main.objectiveRows[i][0] = array[offset++];
            Main.objectiveRows[i][1] = array[offset++];
        }

        return offset;
    }

    public static final void completeFourthObjective() {
        // Sets row 3 to state 1 without checking it first, then shows string 33 and queues string
        // 238.
        Main.objectiveRows[3][1] = 1;
        showText(getString(33));
        setPendingText(getString(238));
    }

    public static final void onUnitKilled(final Unit unit) {
        // The type is passed to recordKill before anything else; types 1 to 13, except 11, also
        // spawn Entity id 16 at the unit's position.
        recordKill(unit.unitType);
        if (unit.unitType >= 1 && unit.unitType <= 13 && 11 != unit.unitType) {
            Entity.create(Main.instance, (byte) 16, 0, unit.position);
        }

        // Each objective has its own completion rule. Objective 0 sets row 0 on type 9. Objective
        // 5 sets rows 0 and 1 on type 11, unless missionLost is already set. Objective 7 sets row
        // 0 when no live type-11 unit remains.
        switch (Main.canAttack) {
        case 0: {
            if (unit.unitType == 9) {
                Main.objectiveRows[0][1] = 1;
                break;
            }
            break;
        }
        case 5: {
            if (unit.unitType == 11 && !Main.missionLost) {
                Main.objectiveRows[0][1] = 1;
                Main.objectiveRows[1][1] = 1;
            }
            break;
        }
        case 7: {
            if (!Main.autoPlay2 && 11 == unit.unitType) {
                boolean noneAlive = true;
                // Only the first itemCount entries are scanned. One type-11 entry whose isDead()
                // is false blocks completion, including the handled unit if it sits in that range.
                for (int i = 0; i < Main.itemCount; ++i) {
                    if (11 == Main.items2[i].unitType && !Main.items2[i].isDead()) {
                        noneAlive = false;
                        break;
                    }
                }

                if (noneAlive) {
                    showText(getString(33));
                    Main.objectiveRows[0][1] = 1;
                }
            }
        }
        default: {
            break;
        }
        }

        // Types 0 and 13 always set missionLost. Type 10 sets it only under objective 0, with
        // autoPlay2 and Unit.skipAnimations both true.
        if (0 == unit.unitType || 13 == unit.unitType || Main.canAttack == 0 && Main.autoPlay2 && Unit.skipAnimations && 10 == unit.unitType) {
            Main.missionLost = true;
            // Rows are left alone only when areRequiredObjectivesDone() is true and paused is set. Otherwise,
            // every row below mainObjectiveCount not at state 1 becomes 2, and under objective 6 row 1
            // becomes 2 even if it was 1.
            if (!areRequiredObjectivesDone() || !Main.paused) {
                for (int j = 0; j < Main.mainObjectiveCount; ++j) {
                    if (Main.objectiveRows[j][1] != 1) {
                        Main.objectiveRows[j][1] = 2;
                    }
                }
                if (Main.canAttack == 6) {
                    Main.objectiveRows[1][1] = 2;
                }
            }
        }
    }

    public static final void finishIfDone() {
        // Issues command 69 once onUnitKilled has set missionLost; resetMissionState clears the flag, and
        // loadMissionState may.
        if (Main.missionLost) {
            handleCommand(69);
        }
    }

    public static final void showScore(final int n) {
        // Shows string 27 with n in tag 0 via showTextBuffer. Under objective 3, a score of 100 sets
        // row 2 while 99 does not, and the != 1 test keeps the message from repeating.
        final StringBuffer sb = new StringBuffer(getString(27));
        replacePlaceholder(sb, 0, String.valueOf(n));
        showTextBuffer(sb);
        if (3 == Main.canAttack && n >= 100 && Main.objectiveRows[2][1] != 1) {
            Main.objectiveRows[2][1] = 1;
            showText(getString(33));
            setPendingText(getString(232));
        }
    }

    public static final void explodeMarkedTarget() {
        // Only acts while row 1 is not at state 1, and then sets it, so the effect runs once.
        if (Main.objectiveRows[1][1] != 1) {
            final long cellByValue = findMarker(14);
            scrollToCell(cellByValue);
            // The packed long from findMarker is split with pointX and pointY, and each
            // half is divided by 65536 to give the two coordinates passed to Entity.explode.
            Entity.explode(pointX(cellByValue) / 65536, pointY(cellByValue) / 65536, 999, 4, false);
            Main.objectiveRows[1][1] = 1;
        }
    }

    public static final boolean isTimedObjectivePending() {
        // True only for objectives 5, 6 and 7 while their key row is not at state 1: row 1 for 5,
        // and row 0 for 6 and 7. Objective 7 also needs autoPlay2; every other objective returns
        // false.
        switch (Main.canAttack) {
        case 5: {
            if (Main.objectiveRows[1][1] == 1) {
                return false;
            }
            return true;
        }
        case 6: {
            if (Main.objectiveRows[0][1] == 1) {
                return false;
            }
            return true;
        }
        case 7: {
            if (!Main.autoPlay2) {
                return false;
            }
            if (Main.objectiveRows[0][1] == 1) {
                return false;
            }
            return true;
        }
        default: {
            return false;
        }
        }
    }

    public static void runUpdate() {
        updateState();
    }

    public static final void updateState() {
        // When areRequiredObjectivesDone() is true and play is not paused, objectives 6 and above first issue
        // command 73, then setEffectVolume(1) runs.
        if (areRequiredObjectivesDone() && !Main.paused) {
            if (Main.canAttack >= 6) {
                handleCommand(73);
            }
            setEffectVolume(1);
        }
        // Key state is cleared on every call, whether or not the level advanced.
        clearPressedKeys();
        clearHeldKeys();
    }

    public static int getMissionCount() {
        return 8;
    }

    public static final String formatMissionName(final int mission) {
        // Reads string 107 plus mission and puts mission into tag 0; for example, mission 4 reads
        // string 111 and inserts "4".
        setText(getString(107 + mission));
        replacePlaceholder(Main.textBuffer, 0, String.valueOf(mission));
        return Main.textBuffer.toString();
    }

    public static String getMissionLabel(final int mission) {
        return formatMissionName(mission);
    }

    public static final int getTurnLimit(final int mission) {
        // For mission 6, this returns a quarter of getTableValue(10, mission, 6) with integer
        // division; any other mission returns the value plus 10. A value of 20 gives 5 for mission
        // 6 and 30 otherwise.
        final int tableValue = getTableValue(10, mission, 6);
        if (mission == 6) {
            return tableValue / 4;
        }
        return 10 + tableValue;
    }

    public static final boolean isTileBlocked(final Entity actor, final int x, final int y,
            final boolean checkOccupant) {
        final byte terrain = getTerrainAt(x, y);
        // Cells in the last column or row, or beyond, return true outright. Inside, an obstacle
        // terrain value or a solid getCell value returns true. Otherwise, the actor's isOccupiedAt
        // decides, but only when checkOccupant is set.
        if (x < Main.mapWidth - 1 && y < Main.mapHeight - 1) {
            if (isObstacleTile(terrain)) {
                return true;
            }
            if (isSolid(getCell(x, y))) {
                return true;
            }
            if (checkOccupant) {
                return actor.isOccupiedAt(x, y);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Chooses a frame of sheet 47 from the cell above and direction dir. When frameVariant is 2,
     * the frame is always 13 under a wall and 6 otherwise. Otherwise, direction 2 with frameVariant
     * 1 gives (1<<1)+1+7 = 10 under a wall and (2<<1)+1 = 5 elsewhere.
     */
    public static final void drawConnector(final int tileX, final int tileY, final int px,
            final int py, final int frameVariant, final byte dir) {
        final byte above = getTerrainAt(tileX, tileY - 1);
        final int directionIndex = directionIndex(dir);
        if (isWall(above)) {
            drawFrameAt(Main.graphics, 47, px, py,
                    (2 == frameVariant) ? 13 : ((directionIndex - 1 << 1) + frameVariant + 7));
        }
        else {
            drawFrameAt(Main.graphics, 47, px, py,
                    (2 == frameVariant) ? 6 : ((directionIndex << 1) + frameVariant));
        }
    }

    public static final boolean isWall(final int n) {
        // A value counts as wall only when getTableValue(8, n, 3) is exactly 1.
        return 1 == getTableValue(8, n, 3);
    }

    public static final boolean isSolidAt(final int n, final int n2) {
        return isBlockingTile(getTerrainAt(n, n2));
    }

    public static final boolean isBlockingTile(final byte b) {
        // The blocking values are 48, 49, 62 to 67 and 69 to 71, plus anything isDoorTile accepts;
        // 68 is not among them.
        return b == 62 || b == 63 || b == 64 || b == 65 || b == 66 || b == 67 || b == 49 || b == 69 || b == 70 || b == 71 || b == 48 || isDoorTile(b);
    }

    /**
     * Draws value b from grid (n, n2) at pixel (n3, n4), reading the neighbours above, right,
     * below and left.
     */
    public static final void drawTile(final Graphics graphics, final byte b, final int n, final int n2, final int n3, final int n4) {
        final byte cellAt = getTerrainAt(n, n2 - 1);
        final byte cellAt2 = getTerrainAt(n + 1, n2);
        final byte cellAt3 = getTerrainAt(n, n2 + 1);
        final byte cellAt4 = getTerrainAt(n - 1, n2);
        // The +8 and +16 offsets are the anchor points for the frames drawn within the cell.
        final int n5 = n3 + 8;
        final int n6 = n4 + 8;
        final int n7 = n3 + 16;
        final int n8 = n4 + 16;
        // Value 68, or any column from 12 on while rightHalfDark is set, takes the final branch
        // instead: a black cell with one random white pixel.
        if (b != 68 && (!Main.rightHalfDark || n < 12)) {
            // Values 32 to 55, including 48 and 49, are drawn by drawTileLayers with the four
            // neighbours.
            if (b >= 32 && b <= 55) {
                drawTileLayers(graphics, n, n2, b, n3, n4, cellAt, cellAt4, cellAt2, cellAt3);
            }
            else if (b == 74) {
                drawFrame(graphics, 77, n5, n6);
                drawFrame(graphics, 77, n7, n6);
                drawFrame(graphics, 77, n5, n8);
                drawFrame(graphics, 77, n7, n8);
            }
            else if (b >= 1 && b <= 28) {
                // Values 1 to 28 map directly to frames 0 to 27 of sheet 11.
                drawFrameAt(graphics, 11, n3, n4, b - 1);
            }
            else if (b >= 29 && b <= 31) {
                // Values 29 to 31 first draw an underlay, then their own frame b-1 over it. The
                // underlay is the frame of the nonzero cell above (for 29 only), else of a nonzero
                // cell below, else frame 1.
                drawFrameAt(graphics, 11, n3, n4, (b == 29 && 0 != cellAt) ? (cellAt - 1) : ((0 != cellAt3) ? (cellAt3 - 1) : 1));
                drawFrameAt(graphics, 11, n3, n4, b - 1);
            }
            else if (b == 56 || b == 58 || b == 60) {
                // Sheet 27 + ((b-56)>>1) gives 27, 28 and 29 for 56, 58 and 60. Frame 1 is used at
                // a shifted anchor when a wall is on the left or right.
                graphics.setColor(7820612);
                graphics.fillRect(n3, n4, 16, 16);
                if (!isWall(cellAt4) && !isWall(cellAt2)) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7 - 1, n8 + 3, 0);
                }
                else {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7 - 1, n8 + 2, 1);
                }
            }
            else if (b == 57 || b == 59) {
                graphics.setColor(7820612);
                graphics.fillRect(n3, n4, 16, 16);
                // The left neighbour is tested first, then the one below, then side walls, and the
                // first match fixes the frame and anchor.
                if (cellAt4 == 57 || cellAt4 == 56) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n8 + 3, 0);
                }
                else if (cellAt3 == 57 || cellAt3 == 56) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n6 - 2, 1);
                }
                else if (isWall(cellAt4) || isWall(cellAt2)) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n3 + 2, n8 + 3, 0);
                }
                else {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n8 + 3, 1);
                }
            }
            else if (b >= 62 && b <= 66) {
                // Values 62 to 66 use frames 0 to 4 of sheet 20. Wall neighbours above, left and
                // above-left then get the top half, left half and top-left quarter painted over.
                drawFrameAt(graphics, 20, n3, n4, b - 62);
                graphics.setColor(7820612);
                if (isWall(cellAt)) {
                    graphics.fillRect(n3, n4, 16, 8);
                }
                if (isWall(cellAt4)) {
                    graphics.fillRect(n3, n4, 8, 16);
                }
                if (isWall(getTerrainAt(n - 1, n2 - 1))) {
                    graphics.fillRect(n3, n4, 8, 8);
                }
            }
            else if (b == 61) {
                // Value 61 resolves to sheet 29: frame 3 beside a side wall, frame 2 otherwise.
                graphics.setColor(4478293);
                graphics.fillRect(n3, n4, 16, 16);
                if (isWall(cellAt4) || isWall(cellAt2)) {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7 + 1, n8 + 2, 3);
                }
                else {
                    drawFrameAt(graphics, 27 + (b - 56 >> 1), n7, n8 + 1, 2);
                }
            }
            else if (b == 69 || b == 70 || b == 71) {
                // Values 69 to 71 use frames 0 to 2 of sheet 62. Only 69 and 70 get edge fills,
                // and neighbours equal to 48 never trigger one.
                drawFrameAt(graphics, 62, n3, n4, b - 69);
                graphics.setColor(2241331);
                if (b != 71) {
                    if (isWall(cellAt) && cellAt != 48) {
                        graphics.fillRect(n3, n4, 16, 8);
                    }
                    if (isWall(cellAt4) && cellAt4 != 48) {
                        graphics.fillRect(n3, n4, 8, 16);
                    }
                    final byte cellAt5;
                    if (isWall(cellAt5 = getTerrainAt(n - 1, n2 - 1)) && cellAt5 != 48) {
                        graphics.fillRect(n3, n4, 8, 8);
                    }
                }
            }
            else {
                // Any remaining value is a flat fill in the colour from colorForCell.
                graphics.setColor(colorForCell(b));
                graphics.fillRect(n3, n4, 16, 16);
            }
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(n3, n4, 16, 16);
            graphics.setColor(16777215);
            graphics.fillRect(n3 + randomBelow(16), n4 + randomBelow(16), 1, 1);
            // Hidden columns return here, skipping the overlay; a 68 in a visible column still
            // gets one.
            if (Main.rightHalfDark && n >= 12) {
                return;
            }
        }
        drawCellOverlay(graphics, n, n2, n3, n4, cellAt, cellAt4);
    }

    /**
     * Here b2, b3, b4 and b5 are the neighbours above, left, right and below, in the order
     * drawTile passes them.
     */
    private static void drawTileLayers(final Graphics graphics, final int n, final int n2, byte b, final int n3, final int n4, final byte b2, final byte b3, final byte b4, final byte b5) {
        final int n5 = n3 + 8;
        final int n6 = n4 + 8;
        final int n7 = n3 + 16;
        final int n8 = n4 + 16;
        // For 50 to 55, a 53 to 55 cell under a wall starts from frame 27 of sheet 11. Otherwise,
        // it starts from frame 1, adding frame 28 when the cell above is outside 53 to 55.
        if (b >= 50) {
            if ((b == 55 || b == 54 || b == 53) && isWall(b2)) {
                drawFrameAt(graphics, 11, n3, n4, 27);
            }
            else {
                drawFrameAt(graphics, 11, n3, n4, 1);
                if ((b2 > 55 || b2 < 53) && b <= 55 && b >= 53) {
                    drawFrameAt(graphics, 11, n3, n4, 28);
                }
            }
            if (b == 55 || b == 54) {
                drawFrameAt(graphics, 21, n7, n6, b - 50);
            }
            else if (b == 53) {
                drawFrameAt(graphics, 21, n7, n6, 4);
            }
            // b is rewritten so that 55 reuses 54's lower pieces and 50 reuses 51's corner; the
            // original value is not read afterwards.
            if (b == 55) {
                b = 54;
            }
            if (b == 50 || b == 51) {
                drawFrameAt(graphics, 21, n5, n8, b - 50);
            }
            else if (b == 52) {
                drawFrameAt(graphics, 21, n5, n8, 1);
            }
            if (b == 50) {
                b = 51;
            }
            // The corner frame is b-50 after the rewrite, so 50 draws frame 1 and 55 draws frame
            // 4.
            drawFrameAt(graphics, 21, n7, n8, b - 50);
            if (b == 53 && isWall(b3)) {
                drawFrameAt(graphics, 21, n5, n8, 1);
                drawFrameAt(graphics, 21, n7, n8, 2);
            }
        }
        else {
            // For 32 to 49, b6 requests a background: frame 27, or black from objective 6 on.
            boolean b6 = false;
            final boolean wall = isWall(b3);
            final boolean wall2 = isWall(b4);
            final boolean wall3 = isWall(b2);
            final boolean wall4 = isWall(b5);
            if (wall && wall3) {
                if (canAttack < 6) {
                    drawFrameAt(graphics, 11, n3, n4, 27);
                }
            }
            else if (!wall) {
                if (isBlockingTile(b3)) {
                    graphics.setColor(colorForCell(b3));
                    graphics.fillRect(n3, n4, 16, 16);
                }
                else {
                    b6 = true;
                }
            }
            else if (!wall3) {
                if (isBlockingTile(b2)) {
                    graphics.setColor(colorForCell(b2));
                    graphics.fillRect(n3, n4, 16, 16);
                }
                else {
                    b6 = true;
                }
            }
            if (b6) {

                if (canAttack >= 6) {
                    graphics.setColor(0);
                    graphics.fillRect(n3, n4, 16, 16);
                }
                else {
                    drawFrameAt(graphics, 11, n3, n4, 27);
                }
            }
            if (b == 49) {
                // 49 takes the left neighbour's colour when the cell above is a wall or also 49,
                // and the above neighbour's otherwise.
                if (wall3 || b2 == 49) {
                    graphics.setColor(colorForCell(b3));
                }
                else {
                    graphics.setColor(colorForCell(b2));
                }
                graphics.fillRect(n3, n4, 16, 16);
                if (wall3) {
                    drawFrameAt(graphics, 19, n7, n6, 0);
                }
                if (wall) {
                    drawFrameAt(graphics, 19, n5, n8, 0);
                }
                if (wall3 || wall4 || wall || wall2) {
                    drawFrameAt(graphics, 19, n7, n8, 0);
                }
            }
            else if (b == 48) {
                // 48 uses frame 2 instead of 0 when powerOn is set. Below objective 6, it
                // borrows the colour of value 62.
                final int n9 = Main.powerOn ? 2 : 0;
                if (canAttack < 6) {
                    graphics.setColor(colorForCell((byte) 62));
                }
                else {
                    graphics.setColor(colorForCell(b));
                }
                graphics.fillRect(n3, n4, 16, 16);
                if (wall3) {
                    drawFrameAt(graphics, frameForCell(b), n7, n6, n9);
                }
                if (wall) {
                    drawFrameAt(graphics, frameForCell(b), n5, n8, n9);
                }
                if (wall3 || wall4 || wall || wall2) {
                    drawFrameAt(graphics, frameForCell(b), n7, n8, n9);
                }
            }
            else {
                // With a wall above, a 50 to 55 neighbour supplies frame 4 of sheet 21. A
                // non-bridge neighbour for which getTableValue(8, b2, 1) is 1 supplies its own
                // sheet and frame, with 0 falling back to b. Otherwise, b's sheet is used at frame
                // b-32.
                if (wall3) {
                    if (b2 >= 50 && b2 <= 55) {
                        drawFrameAt(graphics, 21, n7, n6, 4);
                    }
                    else {
                        if (!isDoorTile(b2) && 1 == getTableValue(8, b2, 1)) {
                            final byte b8 = (b2 != 0) ? b2 : b;
                            drawFrameAt(graphics, frameForCell(b8), n7, n6, b8 - 32);
                        }
                        else {
                            drawFrameAt(graphics, frameForCell(b), n7, n6, b - 32);
                        }
                    }
                }
                // The same choice applies for a wall on the left, anchored at (x+8, y+16), except
                // that a 50 to 55 neighbour gives frame 1.
                if (wall) {
                    if (b3 >= 50 && b3 <= 55) {
                        drawFrameAt(graphics, 21, n5, n8, 1);
                    }
                    else {
                        if (!isDoorTile(b3) && 1 == getTableValue(8, b3, 1)) {
                            final byte b10 = (b3 != 0) ? b3 : b;
                            drawFrameAt(graphics, frameForCell(b10), n5, n8, b10 - 32);
                        }
                        else {
                            drawFrameAt(graphics, frameForCell(b), n5, n8, b - 32);
                        }
                    }
                }
                if (wall3 || wall4 || wall || wall2) {
                    drawFrameAt(graphics, frameForCell(b), n7, n8, b - 32);
                }
                // Values 44 to 46 add sheet 104 pieces anchored at (x-8, y-8). Each piece depends
                // on which of the left, above and above-left neighbours are walls that are also 44
                // to 46.
                if (b == 44 || b == 45 || b == 46) {
                    final byte cellAt = getTerrainAt(n - 1, n2 - 1);
                    if (wall && isWall(cellAt) && (b3 == 44 || b3 == 45 || b3 == 46)) {
                        drawFrameAt(graphics, 104, n5 - 16, n6 - 16, 2);
                    }
                    if (wall3 && wall && (b2 == 44 || b2 == 45 || b2 == 46)) {
                        drawFrameAt(graphics, 104, n5 - 16, n6 - 16, 1);
                    }
                    if (wall3 && isWall(cellAt) && (cellAt == 44 || cellAt == 45 || cellAt == 46)) {
                        drawFrameAt(graphics, 104, n5 - 16, n6 - 16, 0);
                    }
                }
            }
        }
    }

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
     * Tile 48 is an obstacle only while powerOn is false; every other tile depends on
     * getTableValue(8, tile, 2) being 1.
     */
    public static final boolean isObstacleTile(byte tile)
    {
        if(tile == 48)
        {
            if(powerOn)
                return false;
            return true;
        }
        if(1 == getTableValue(8, tile, 2))
            return true;
        return false;
    }

    /**
     * Tests bit 0 of getTableValue(9, cell, 1). cellBlocksSight uses bit 1 of the same value and
     * isDestructibleCell uses bit 2.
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
     * An occupied square always blocks. An obstacle tile or solid cell blocks for tile 48 while the
     * tower is locked. For range above 2 it also blocks when randomBelow(100) is under 20 + range,
     * so with range = 10 any roll from 0 to 29 blocks. Everything else is open.
     */
    public static final boolean isBlocked(int x, int y, int range)
    {
        if(blocksSight(x, y, range))
            return true;
        byte tile;
        if(isObstacleTile(tile = getTerrainAt(x, y)) || isSolid(getCell(x, y)))
        {
            if(tile == 48 && !powerOn)
                return true;
            if(range <= 2)
                return false;
            if(randomBelow(100) < 20 + range)
                return true;
        }
        return false;
    }

    public static final boolean blocksSight(int x, int y, int range)
    {
        if(terrainBlocksSight(getTerrainAt(x, y), range) || cellBlocksSight(getCell(x, y), range))
            return true;
        else
            return false;
    }

    public static final boolean terrainBlocksSight(byte tile, int range)
    {
        if(1 == getTableValue(8, tile, 1))
            return true;
        // These six tiles block only for range above 8, on top of the table check.
        if(tile == 35 || tile == 39 || tile == 41 || tile == 43 || tile == 33 || tile == 37)
            if(range > 8)
                return true;
        return false;
    }

    public static final boolean cellBlocksSight(byte cell, int range)
    {
        if(cell <= 0)
            return false;
        // Cell 40 never counts for range of 0 or 1, even if its table bit is set.
        if(range <= 1 && cell == 40)
            return false;
        if((getTableValue(9, cell, 1) & 2) == 2)
            return true;
        return false;
    }

    public static final boolean isDestructibleCell(byte cell)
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
    public static final boolean blastTerrain(int i, int j)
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
    public static final boolean canUseTile(Unit unit, int i, int j)
    {
        if(isDoorTile(getTerrainAt(i, j)))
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

    public static final boolean isDoorTile(byte tile)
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
        savedMissionExists = true;
        // Records canAttack in savedMissionLevel before saveRecord receives the "skirmishfile" name.
        savedMissionLevel = canAttack;
        saveRecord("skirmishfile");
    }

    public static final void loadSkirmish()
    {
        loadRecord("skirmishfile");
    }

    /**
     * Returns whatever writeLevel gives for the same arguments.
     */
    public static final int writeSkirmishRecord(byte data[], int i)
    {
        return writeLevel(data, i);
    }

    public static final int readSkirmishRecord(byte data[], int i)
    {
        // Passes true as readLevel's third argument.
        return readLevel(data, i, true);
    }

    /**
     * When the counter is already 2 it calls loadSkirmish and returns true without incrementing.
     * From 0 the calls return false, false, then true on every later call.
     */
    public static final boolean advanceResumeLoad()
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
     * Unlike advanceResumeLoad this always increments. From 0 the third call triggers saveSkirmish, and
     * from the fourth call on, handleCommand(63) runs each time getElapsed() exceeds 1500.
     */
    public static void advanceSaving()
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
            return clearMarkBit(cellLayer[i + j * mapWidth]);
        else
            return 0;
    }

    /**
     * Stores the byte as given, mark bit included, with no bounds check.
     */
    private static final void setCell(int i, int j, byte cell)
    {
        cellLayer[i + j * mapWidth] = cell;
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
        if(((current = clearMarkBit(stored = cellLayer[i + j * mapWidth])) >= 30 && current <= 33 || current == 68) && !force)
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
            cellLayer[i] = 0;

    }

  public static final int loadCellLayer(final byte[] array, int offset, final boolean spawn) {
    // Skips a 4-byte header before one byte per cell in row-major order; the offset returned is
    // just past the grid.
    offset += 4;
    for (int i = 0; i < Main.mapHeight; ++i) {
      for (int j = 0; j < Main.mapWidth; ++j) {
        applyTile(j, i, array[offset], spawn);
        ++offset;
      }
    }
    // The grid pass must finish first, because items only exist once applyTile has spawned them.
    if (spawn) {
      // Turn each item toward an adjacent timer tile, if there is one
      for (int k = 0; k < Main.itemCount; ++k) {
        final Unit unit = Main.items2[k];
        boolean found = false;
        final int tileX = unit.getTileX();
        final int tileY = unit.getTileY();
        for (int l = tileX - 1; l <= tileX + 1 && !found; ++l) {
          if (l >= 0 && l < Main.mapWidth) {
            for (int n = tileY - 1; n <= tileY + 1 && !found; ++n) {
              if (n >= 0 && n < Main.mapHeight) {
                // Manhattan distance of at most 1 keeps the item's own tile and its four
                // orthogonal neighbours and drops the diagonals; the first match sets found and
                // ends both loops.
                if (absInt(tileX - l) + absInt(tileY - n) <= 1) {
                  final byte cell = getCell(l, n);
                  if (cell >= 78 && cell <= 87) {
                    // Direction code: 8 when the timer tile is to the left, 2 to the right, 1
                    // above, and 4 below or on the item's own tile. For example, an item at (5,5)
                    // with cell 80 at (4,5) queues action 2 with 8 and gets routeIndex 2.
                    int direction = 4;
                    if (l < tileX) {
                      direction = 8;
                    }
                    else if (l > tileX) {
                      direction = 2;
                    }
                    else if (n < tileY) {
                      direction = 1;
                    }
                    found = true;
                    unit.setOrder((byte)2, (byte)direction);
                    unit.routeIndex = cell - 78;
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
  
  public static final int loadMarkerLayer(final byte[] array, int i) {
    // The 4-byte header is the number of kept cells, so it must be at least the count that
    // placeTile stores or the array writes go out of range.
    Main.markerCount = readInt(array, i);
    i += 4;
    int slot = 0;
    Main.markerValues = new byte[Main.markerCount];
    Main.markerXs = new byte[Main.markerCount];
    Main.markerYs = new byte[Main.markerCount];
    for (int j = 0; j < Main.mapHeight; ++j) {
      for (int k = 0; k < Main.mapWidth; ++k) {
        // placeTile returns the next free slot, so slot carries the slot index from one cell to
        // the next.
        slot = placeTile(k, j, array[i++], slot);
      }
    }
    return i;
  }
  
  private static final void applyTile(final int x, final int y, final byte value,
      final boolean spawn) {
    // Centre of the tile in fixed point
    final long center = makePoint(toFixed(x) + 32768, toFixed(y) + 32768);
    // Unit tiles 1 to 13 and the random tiles 99 to 101 return before setCell, so they never stay
    // in the grid; every other value is stored.
    if (isUnitSpawnTile(value)) {
      if (spawn) {
        spawnActor(center, value);
      }
      return;
    }
    if (value >= 99 && value <= 101) {
      if (spawn && difficultySetting != 0) {
        int chance;
        // difficultySetting 1 gives a 28 in 100 chance and any other nonzero value gives 60;
        // for example, tile 100 spawns type 4 and tile 101 spawns type 7.
        if (difficultySetting == 1) {
          chance = 28;
        }
        else {
          chance = 60;
        }
        if (chance > randomBelow(100)) {
          if (value == 101) {
            spawnActor(center, (byte)7);
          }
          else {
            spawnActor(center, (byte)(3 + (value - 99)));
          }
        }
      }
      return;
    }
    if (isPortalTile(value)) {
      // Portal tiles 51 to 59 create entity kinds 7 to 15 and are still stored in the grid below.
      Entity.create(Main.instance, (byte)(7 + (value - 51)), 0, center);
    }
    if (value >= 78 && value <= 87) {
      // Tiles 78 to 87 fill timer slots 0 to 9 with the cell position; tiles 88 to 97 set values 0
      // to 9 at the tile centre.
      setRouteStart(value - 78, packTileCenter(x, y));
    }
    if (value >= 88 && value <= 97) {
      setKeyPosition(value - 88, center);
    }
    setCell(x, y, value);
  }
  
  private static final int placeTile(final int x, final int y, final byte value, int slot) {
    // Value 0 keeps no slot. Unless autoPlay2 is set, values of 26 and above are dropped too.
    if (value == 0) {
      return slot;
    }
    if (!autoPlay2) {
      if (value >= 26) {
        return slot;
      }
    }
    if (value >= 1 && value <= 10) {
      if (!autoPlay2) {
        // Without autoPlay2, values whose index value - 1 lies below skippedMarkerCount are skipped
        // entirely, so they get neither an entity nor a slot.
        if (value - 1 < skippedMarkerCount) {
          return slot;
        }
      }
      Entity.create(Main.instance, (byte)6, value, packTileCenter(x, y));
    }
    else {
      // Tiles 22 to 25 only turn the unit standing on the tile, to facing 1, 2, 4 or 8, and take
      // no slot.
      if (value >= 22 && value <= 25) {
        final Unit unit = findUnitAt(x, y);
        if (unit != null) {
          switch (value) {
            case 22:
              unit.setDirection(1);
              break;
            case 23:
              unit.setDirection(2);
              break;
            case 24:
              unit.setDirection(4);
              break;
            case 25:
              unit.setDirection(8);
              break;
          }
        }
        return slot;
      }
      // Tile 19 changes the unit on the tile and takes no slot; values 1 to 10 and every other
      // remaining value fall through and are stored.
      if (value == 19) {
        final Unit unit = findUnitAt(x, y);
        if (unit != null) {
          unit.routeMode = 1;
          unit.routeIndex = -1;
        }
        return slot;
      }
    }
    Main.markerValues[slot] = value;
    Main.markerXs[slot] = (byte)x;
    Main.markerYs[slot] = (byte)y;
    mark(x, y);
    return slot + 1;
  }
  
  // Converts a tile coordinate to 16.16 fixed point
  public static final int toFixed(final int n) {
    return n * 65536;
  }
  
  private static final void spawnActor(final long position, final byte kind) {
    // Only places actors that already exist; when none remain or autoPlay2 is set, a type 2 tile
    // spawns nothing, because the chain below has no branch for it.
    if (kind == 2 && Main.placedActorCount < Main.actorCount && !autoPlay2) {
      Main.actors[Main.placedActorCount].moveTo(position);
      ++Main.placedActorCount;
    }
    else if (kind == 10) {
      if (Main.prisoners == null) {
        Main.prisoners = new Unit[6];
      }
      // Takes the first empty of six slots and gives it unit type 1 + slot; when all six are full,
      // the spawn is dropped.
      for (int i = 0; i < 6; ++i) {
        if (Main.prisoners[i] == null) {
          final Unit prisoner = new Unit(Main.instance, (byte)0, i, false, 1 + i);
          prisoner.moveTo(position);
          Main.prisoners[i] = prisoner;
          break;
        }
      }
    }
    else if (kind >= 3 && kind <= 9) {
      // Types 3 to 9 map to unit types 7 to 13. Type 9, the hostage (unit type 13), appears only
      // under autoPlay2 or when canAttack is 5.
      if (autoPlay2 || Main.canAttack == 5 || kind != 9) {
        final Unit unit = new Unit(Main.instance, (byte)0, Main.itemCount++, false, 7 + (kind - 3));
        unit.equipForDifficulty();
        unit.moveTo(position);
        Main.items2[unit.level] = unit;
        if (kind == 9) {
          Main.hostage = unit;
        }
      }
    }
    else if (kind >= 11 && kind <= 13) {
      final Unit unit2 = new Unit(Main.instance, (byte)0, Main.itemCount++, false, 14);
      unit2.moveTo(position);
      Main.items2[unit2.level] = unit2;
      // The facing depends on whether the tile above counts as a wall. For example, type 12 faces
      // 2 under a wall and 1 otherwise.
      final byte cellType = getTerrainAt(unit2.getTileX(), unit2.getTileY() - 1);
      if (isWall(cellType)) {
        switch (kind) {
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
        switch (kind) {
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
  
  private static final boolean isUnitSpawnTile(final byte value) {
    return (value >= 1 && value <= 13);
  }
  
  private static final boolean isPortalTile(final byte value) {
    switch (value) {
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
    // The load restarts at step 0. With a saved mission pending from selectSavedMission, tickPhase
    // will use advanceResumeLoad.
    Main.loadingSavedMission = (Main.savedLevelToLoad != -1);
    Main.loadStats[1] = 0;
    Main.loadStats[0] = 4;
  }
  
  public static void tickPhase() {
    try {
      boolean b;
      // If a step throws, the catch below swallows it before loadStats[1] advances, so the next
      // call retries the same step.
      if (Main.loadingSavedMission) {
        b = advanceResumeLoad();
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
  
  public static void loadMissionResources() {
    // On success this posts the same completion command as tickPhase and rewinds the step counter
    // the same way resetLevelState does.
    if (updateLoading(Main.loadGroup, -1, -1, true, false)) {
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
        readChunk("/levels", Main.levelToLoad, false);
        break;
      }
      case 2: {
        // The flag is false, so loadCellLayer spawns units from the tiles and no saved units are read.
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
  
  public static final int readLevel(final byte[] array, int offset, final boolean restoring) {
    // Each dimension is one byte, and every layer after it holds exactly mapWidth * mapHeight
    // bytes.
    Main.mapWidth = array[offset++];
    Main.mapHeight = array[offset++];
    // Layers are read in a fixed order: tile values, then tiles (spawning only when not
    // restoring), then cell values, then the rest of the level data. Each call returns the offset
    // where the next one starts.
    int i = readRoutes(array, loadMarkerLayer(array,
        loadCellLayer(array, loadTerrainLayer(array, offset), !restoring)));
    if (restoring) {
      Main.actorCount = array[i++];
      for (int j = 0; j < Main.actorCount; ++j) {
        Main.actors[j] = new Unit(Main.instance, (byte)0, 0, true, 0);
        i = Main.actors[j].load(array, i);
        if (Main.actors[j].unitType == 13) {
          Main.hostage = Main.actors[j];
        }
      }
      Main.itemCount = array[i++];
      for (int k = 0; k < Main.itemCount; ++k) {
        Main.items2[k] = new Unit(Main.instance, (byte)0, 0, false, 7);
        i = Main.items2[k].load(array, i);
        if (Main.items2[k].unitType == 13) {
          Main.hostage = Main.items2[k];
        }
        // A saved item with rank of 0 or more is a borrowed actor, so it goes back on the
        // actors list as well; the actors array holds five in all.
        if (Main.items2[k].rank >= 0) {
          Main.actors[Main.actorCount] = Main.items2[k];
          ++Main.actorCount;
        }
      }
      Main.turnUnits = Main.actors;
      Main.turnUnitCount = Main.actorCount;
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
        Main.prisoners = new Unit[6];
      }
      for (int n2 = 0; n2 < enemyTotal; ++n2) {
        Main.prisoners[n2] = new Unit(Main.instance, (byte)0, 0, false, 7);
        i = Main.prisoners[n2].load(array, i);
      }
      // Sight flags are recomputed here, before the remaining state and counters are read.
      updateSightings();
      i = readStats(array, readCursorState(array, loadMissionState(array, i)));
      Main.powerOn = (array[i++] == 0);
    }
    return i;
  }
  
  public static final int writeLevel(final byte[] array, int n) {
    try {
      array[n++] = (byte)Main.mapWidth;
      array[n++] = (byte)Main.mapHeight;
      // Each layer gets a 4-byte header before its bytes. The third header is markerCount, which
      // loadMarkerLayer reads back; the other two are skipped on load.
      n = putInt(array, n, 0);
      for (int i = 0; i < Main.mapHeight; ++i) {
        for (int j = 0; j < Main.mapWidth; ++j) {
          array[n++] = getTerrainAt(j, i);
        }
      }
      n = putInt(array, n, 0);
      for (int k = 0; k < Main.mapHeight; ++k) {
        for (int l = 0; l < Main.mapWidth; ++l) {
          array[n++] = getCell(l, k);
        }
      }
      n = putInt(array, n, Main.markerCount);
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
      final int actorsWritten = (Main.actors[Main.actorCount - 1].rank >= 0)
          ? (Main.actorCount - 1) : Main.actorCount;
      array[n++] = (byte)actorsWritten;
      for (int n5 = 0; n5 < actorsWritten; ++n5) {
        n = Main.actors[n5].save(array, n);
      }
      array[n++] = (byte)Main.itemCount;
      for (int n6 = 0; n6 < Main.itemCount; ++n6) {
        n = Main.items2[n6].save(array, n);
      }
      n = putInt(array, n, getCurrentUnit().unitType);
      // Writes the count of non-null enemy slots and then only those units, or a single 0 when the
      // array was never created.
      if (Main.prisoners != null) {
        int enemyTotal = 0;
        for (int n8 = 0; n8 < 6; ++n8) {
          if (Main.prisoners[n8] != null) {
            ++enemyTotal;
          }
        }
        array[n++] = (byte)enemyTotal;
        for (int n9 = 0; n9 < 6; ++n9) {
          if (Main.prisoners[n9] != null) {
            n = Main.prisoners[n9].save(array, n);
          }
        }
      }
      else {
        array[n++] = 0;
      }
      n = saveMissionState(array, n);
      n = writeCursorState(array, n);
      n = writeStats(array, n);
      // readLevel turns a stored 0 back into powerOn true.
      array[n++] = (byte)(Main.powerOn ? 0 : 1);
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
    Main.hostage = null;
    Main.itemCount = 0;
    Main.turnUnits = null;
    Main.turnUnitCount = 0;
    Main.placedActorCount = 0;
    clearMarkers();
    resetKeys();
    Main.powerOn = false;
    Main.rightHalfDark = false;
    Main.prisoners = null;
    Entity.resetCounters();
  }
  
  private static final int loadTerrainLayer(final byte[] array, int i) {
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
    if (Main.currentIndex < 0 || Main.currentIndex >= Main.actorCount || Main.turnUnits[Main.currentIndex].isDead()) {
      return nextActorAfter(null);
    }
    return Main.turnUnits[Main.currentIndex];
  }
  
  // Cycles through the active list from the given unit to the next living one
  public static final Unit nextActorAfter(final Unit unit) {
    // The unit's level is its position in the active list. The scan wraps at turnUnitCount and
    // returns null on getting back to the unit. For example, with three units and the unit at 2
    // with 0 and 1 dead, it checks 0, then 1, then meets 2 and gives null. With no unit, a pass
    // from 0 that finds no living one gives null too.
    int i = (unit != null) ? (unit.level + 1) : 0;
    while (true) {
      if (i >= Main.turnUnitCount) {
        if (unit == null) {
          return null;
        }
        i = 0;
      }
      if (Main.turnUnits[i] == unit) {
        return null;
      }
      if (!Main.turnUnits[i].isDead()) {
        return Main.turnUnits[i];
      }
      ++i;
    }
  }
  
  public static final boolean isUsingActors() {
    return Main.turnUnits == Main.actors || Main.autoSave;
  }
  
  public static final void startPlayerTurn() {
    // Ageing runs first, so expired borrowed units are gone before the list is rebuilt and a unit
    // is selected.
    ageActors();
    Main.turnUnits = Main.actors;
    Main.turnUnitCount = Main.actorCount;
    selectUnit(getCurrentActor(), true);
    for (int i = 0; i < Main.turnUnitCount; ++i) {
      Main.turnUnits[i].onTurnStart();
    }
    updateSightings();
    final Unit current = getCurrentUnit();
    if (current != null) {
      current.cancelOrders();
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
          --Main.actors[i].rank;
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
        Main.items2[j].level = j;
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
    // that slot and the old one gets its item index back and is no longer borrowed (rank -1);
    // otherwise it is appended. There must already be at least one actor.
    if (Main.actors[Main.actorCount - 1].rank > 0) {
      for (int i = 0; i < Main.itemCount; ++i) {
        if (Main.items2[i] == Main.actors[Main.actorCount - 1]) {
          Main.items2[i].level = i;
          Main.items2[i].rank = -1;
          break;
        }
      }
      Main.actors[Main.actorCount - 1] = unit;
      unit.level = Main.actorCount - 1;
    }
    else {
      Main.actors[Main.actorCount] = unit;
      unit.level = Main.actorCount;
      ++Main.actorCount;
    }
    Main.turnUnits = Main.actors;
    Main.turnUnitCount = Main.actorCount;
    showText(getString(24));
    setPendingText(getString(274));
  }
  
  public static final void activateEnemyUnits() {
    Main.turnUnits = Main.items2;
    Main.turnUnitCount = Main.itemCount;
    updateSightings();
    // With items active, timers are checked and attacks start before the inactive items begin
    // their turns.
    collectKeys();
    if (!Unit.skipAnimations) {
      Main.instance.beginEnemyTurn();
    }
    for (int i = 0; i < Main.turnUnitCount; ++i) {
      if (!Main.turnUnits[i].isOwned()) {
        Main.turnUnits[i].onTurnStart();
        useKey(Main.turnUnits[i]);
      }
    }
    final Unit current = getCurrentUnit();
    if (current != null) {
      current.cancelOrders();
    }
  }
  
  public static final void updateSightings() {
    // targetDistance is cleared before each pass, so afterwards it holds the sample count to the
    // nearest unit seen in that pass, or 0 if none was seen.
    for (int i = 0; i < Main.actorCount; ++i) {
      Main.actors[i].targetDistance = 0;
    }
    for (int j = 0; j < Main.itemCount; ++j) {
      Main.items2[j].spotted = false;
      if (!Main.items2[j].isOwned()) {
        for (int k = 0; k < Main.actorCount; ++k) {
          // An inactive item is ready when any actor can see it; the recording call also sets that
          // actor's nearest target.
          if (canSeeUnit(Main.actors[k], Main.items2[j], true)) {
            Main.items2[j].spotted = true;
          }
        }
        Main.items2[j].targetDistance = 0;
      }
    }
    for (int l = 0; l < Main.actorCount; ++l) {
      Main.actors[l].spotted = false;
      // Only living actors owned by the player are checked, against inactive items other than type
      // 13.
      if (!Main.actors[l].isDead() && Main.actors[l].isPlayerOwned) {
        for (int n = 0; n < Main.itemCount; ++n) {
          if (Main.items2[n].unitType != 13) {
            if (!Main.items2[n].isOwned()) {
              if (canSeeUnit(Main.items2[n], Main.actors[l], true)) {
                Main.actors[l].spotted = true;
              }
            }
          }
        }
      }
    }
    if (Main.prisoners != null) {
      for (int n2 = 0; n2 < 6; ++n2) {
        if (Main.prisoners[n2] != null) {
          Main.prisoners[n2].spotted = false;
          for (int n3 = 0; n3 < Main.actorCount; ++n3) {
            // Enemy checks pass false, so being seen marks the enemy ready but records no target.
            if (canSeeUnit(Main.actors[n3], Main.prisoners[n2], false)) {
              Main.prisoners[n2].spotted = true;
            }
          }
        }
      }
    }
    for (Entity entity = getFirstActor(); entity != null; entity = entity.findNextActive()) {
      if (entity.type == 6) {
        entity.spotted = false;
        final byte cellValue;
        // A kind 6 entity is ready when its cell value is nonzero, isObjectiveOpen accepts it and
        // some actor has a clear line to it; facing plays no part.
        if ((cellValue = getMarker(entity.position)) != 0 && isObjectiveOpen(cellValue)) {
          for (int n4 = 0; n4 < Main.actorCount; ++n4) {
            if (isPathClear(Main.actors[n4].position, entity.position)) {
              entity.spotted = true;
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
  public static final boolean canSeeUnit(final Unit viewer, final Unit target,
      final boolean record) {
    if (viewer.isDead() || viewer.hasRested || target.isDead()) {
      return false;
    }
    final int fixedX = viewer.posX;
    final int fixedY = viewer.posY;
    final int dx = target.posX - fixedX;
    final int dy = target.posY - fixedY;
    // The viewer's facing angle is mirrored against 360 before it is compared with the direction
    // to the target, and anything more than 90 degrees off is unseen.
    if (absInt(angleDelta(360 - directionAngle(viewer.direction),
        pointAngle(makePoint(dx, dy)))) > 90) {
      return false;
    }
    // Sample the line every half tile
    final int samples = (absInt(dx) + absInt(dy)) / 32768;
    int lastTileX = -1;
    int lastTileY = -1;
    for (int i = 0; i < samples; ++i) {
      final int sampleX = fixedX + i * dx / samples;
      final int sampleY = fixedY + i * dy / samples;
      final int tileX = sampleX / 65536;
      final int tileY = sampleY / 65536;
      // Samples run from the viewer's position and stop short of the target. Each tile is tested
      // only once, when the sampled point first enters it.
      if (lastTileX != tileX || lastTileY != tileY) {
        if (blocksSight(tileX, tileY, i)) {
          return false;
        }
        if (!Main.powerOn) {
          if (!viewer.isOwned()) {
            // Unless powerOn is set, tile type 48 blocks the view of inactive viewers only.
            if (getTerrainAt(tileX, tileY) == 48) {
              return false;
            }
          }
        }
        lastTileX = tileX;
        lastTileY = tileY;
      }
    }
    if (record) {
      // Inactive viewers record every target they see. Active viewers ignore types 13 and 12, and
      // type 14 unless it is dormant.
      if ((viewer.isOwned() && target.unitType != 13 && target.unitType != 12
          && (target.unitType != 14 || !target.hasRested)) || !viewer.isOwned()) {
        // Keeps the nearest target: a smaller sample count replaces the stored one, and 0 means
        // none is stored yet.
        if (viewer.targetDistance == 0 || viewer.targetDistance > samples) {
          viewer.targetIndex = target.level;
          viewer.targetDistance = samples;
        }
        viewer.flag = 1;
      }
      if (!viewer.isOwned()) {
        addKeys(viewer, keysAt(viewer.position));
      }
    }
    return true;
  }
  
  public static final boolean isPathClear(final long from, final long to) {
    final int fromX = pointX(from);
    final int fromY = pointY(from);
    final int dx = pointX(to) - fromX;
    final int dy = pointY(to) - fromY;
    // Same half-tile sampling as canSeeUnit, with no facing test and no tile type 48 rule.
    final int samples = (absInt(dx) + absInt(dy)) / 32768;
    int lastTileX = -1;
    int lastTileY = -1;
    for (int j = 0; j < samples; ++j) {
      final int sampleX = fromX + j * dx / samples;
      final int sampleY = fromY + j * dy / samples;
      final int tileX = sampleX / 65536;
      final int tileY = sampleY / 65536;
      if (lastTileX != tileX || lastTileY != tileY) {
        if (blocksSight(tileX, tileY, j)) {
          return false;
        }
        lastTileX = tileX;
        lastTileY = tileY;
      }
    }
    return true;
  }
  
  // Sets the flag bits that belong to the given index
  private static final void setMissionLoadFlags(final int mission) {
    // 11 sets bits 1, 2 and 8. For example, index 2 gives 11|0x10|0x100 = 283 and index 6 gives
    // 11|0x20|0x1000 = 4139. Indices outside 0 to 7 leave plain 11.
    Main.loadGroup = 11;
    switch (mission) {
      case 1: {
        Main.loadGroup |= 0x10;
        Main.loadGroup |= 0x80;
        break;
      }
      case 2: {
        Main.loadGroup |= 0x10;
        Main.loadGroup |= 0x100;
        break;
      }
      case 3: {
        Main.loadGroup |= 0x10;
        Main.loadGroup |= 0x200;
        break;
      }
      case 4: {
        Main.loadGroup |= 0x10;
        Main.loadGroup |= 0x400;
        break;
      }
    }
    switch (mission) {
      case 0: {
        Main.loadGroup |= 0x10;
        Main.loadGroup |= 0x40;
        break;
      }
      case 5: {
        Main.loadGroup |= 0x10;
        Main.loadGroup |= 0x800;
        break;
      }
      case 6: {
        Main.loadGroup |= 0x20;
        Main.loadGroup |= 0x1000;
        break;
      }
      case 7: {
        Main.loadGroup |= 0x20;
        Main.loadGroup |= 0x2000;
        break;
      }
    }
  }
  
  public static final void selectMission(final int mission) {
    // mission picks what step 1 of runLoadPhase reads from /levels; clearing savedLevelToLoad makes
    // resetLevelState choose the staged load.
    Main.levelToLoad = mission;
    Main.savedLevelToLoad = -1;
    setMissionLoadFlags(mission);
  }
  
  public static final void selectSavedMission(final int mission) {
    // A saved mission makes resetLevelState set loadingSavedMission, so tickPhase uses
    // advanceResumeLoad; levelToLoad is cleared.
    Main.savedLevelToLoad = mission;
    Main.levelToLoad = -1;
    setMissionLoadFlags(mission);
  }
  
  public static void forceMissionResult(final int result) {
    Main.forcedOutcome = result;
    markAllObjectivesDone();
  }

    /**
     * Only the mark bit is tested first, so unmarked tiles never search the marker arrays; returns
     * whether a marker was triggered.
     */
    public static final boolean checkMarker(Unit unit) {
        if (isMarked(unit.getTileX(), unit.getTileY())) {
            triggerAction(unit, getMarker(packTileCenter(unit.getTileX(), unit.getTileY())));
            return true;
        }
        return false;
    }

    public static final boolean isMarked(int x, int y) {
        if ((cellLayer[x + y * mapWidth] & 0x80) == 128) {
            return true;
        }
        return false;
    }

    private static final void mark(int x, int y) {
        setCell(x, y, (byte) (getCell(x, y) | 0x80));
    }

    /**
     * Dividing by 65536 turns each packed coordinate into a tile index. The first matching entry
     * wins, and 0 comes back both for an empty tile and for a removed marker.
     */
    public static final byte getMarker(long position) {
        int x = pointX(position) / 65536;
        int y = pointY(position) / 65536;
        for (int n = 0; n < markerCount; n++) {
            if (markerXs[n] == x && markerYs[n] == y) {
                return markerValues[n];
            }
        }
        return 0;
    }

    /**
     * Returns the packed tile of the first entry holding value, or -1 if none does.
     */
    public static final long findMarker(int value) {
        for (int n = 0; n < markerCount; n++) {
            if (markerValues[n] == value) {
                return packTileCenter(markerXs[n], markerYs[n]);
            }
        }
        return -1L;
    }

    /**
     * Afterwards getMarker answers 0 and findMarker -1 for every query, because markerCount is 0.
     */
    public static final void clearMarkers() {
        markerValues = null;
        markerXs = null;
        markerYs = null;
        markerCount = 0;
    }

    private static final byte clearMarkBit(byte value) {
        return (byte) (value & ~0x80);
    }

    /**
     * Clears the cell's mark bit and zeroes the first matching entry's value. The entry stays in
     * the arrays, so markerCount does not shrink.
     */
    public static final void removeMarker(int x, int y) {
        setCell(x, y, clearMarkBit(getCell(x, y)));
        for (int n = 0; n < markerCount; n++) {
            if (markerXs[n] == x && markerYs[n] == y) {
                markerValues[n] = 0;
                return;
            }
        }
    }

    // Reads the guard routes starting at offset; values of 100 and above on a route are key doors.
    private static final int readRoutes(byte[] data, int offset) {
        byte[][] routeData = new byte[10][];
        int[] lengths = new int[10];
        byte[] keys = new byte[10];
        // Layout: one count byte, then per route a route-number byte, a 4-byte length read by
        // readInt, and that many step bytes. Route numbers must be below 10.
        byte count = data[offset++];
        for (int n = 0; n < count; n++) {
            byte route = data[offset++];
            int length = readInt(data, offset);
            offset += 4;
            byte[] steps = new byte[length];
            lengths[route] = length;
            for (int s = 0; s < length; s++) {
                steps[s] = data[offset++];
                if (steps[s] >= 100) {
                    // Example: a step of 102 ORs keyBit(2) = 4 into that route's mask.
                    keys[route] |= keyBit(steps[s] - 100);
                }
            }
            routeData[route] = steps;
        }
        setRoutes(routeData, lengths, keys);
        // A unit in state 2 sits beside a route cell in the direction it faces. That cell's code
        // minus 78 is the route number, so setRouteStart must already hold that route's start.
        // Returns the offset just past the route data.
        for (int n = 0; n < itemCount; n++) {
            if (items2[n].orderKind == 2) {
                int x = items2[n].getTileX() + directionDx(items2[n].orderDirection);
                int y = items2[n].getTileY() + directionDy(items2[n].orderDirection);
                placeOnRoute(getCell(x, y) - 78, items2[n], x, y);
            }
        }
        return offset;
    }

    public static boolean isResumingSavedGame() {
        // -1 means no action is pending.
        if (savedLevelToLoad != -1) {
            return true;
        }
        return false;
    }

    /**
     * Clears Unit.skipAnimations and sets a 48 by 48 board. Levels 3 and 5 widen it to 95 and level 4
     * makes it 95 tall, and then computeLayout runs.
     */
    public static final void resetBoardSize() {
        Unit.skipAnimations = false;
        drawMarginX = 48;
        drawMarginY = 48;
        if (canAttack == 5 || canAttack == 3) {
            drawMarginX = 95;
        }
        if (canAttack == 4) {
            drawMarginY = 95;
        }
        computeLayout();
    }

    public static final void setMarker(long position, byte value) {
        int x = pointX(position) / 65536;
        int y = pointY(position) / 65536;
        for (int n = 0; n < markerCount; n++) {
            if (markerXs[n] == x && markerYs[n] == y) {
                markerValues[n] = value;
                return;
            }
        }
    }

    public static final Unit findUnitAt(int x, int y) {
        // Walks the linked entities on the tile through getLinked() and returns the first living Unit,
        // or null.
        Entity entity = getActorAt(x, y);
        while (entity != null) {
            if (entity instanceof Unit && !((Unit) entity).isDead()) {
                return (Unit) entity;
            }
            entity = entity.getLinked();
        }
        return null;
    }

    /**
     * Creates one hero per non-negative slot, with its type's default weapon and armour (table
     * 12), packing them from index 0, then selects the last one
     * created. With every slot negative, selectHero gets -1.
     */
    public static final void createHeroes() {
        actorCount = 0;
        for (int n = 0; n < 4; n++) {
            if (heroSlots[n] >= 0) {
                Unit hero = new Unit(instance, (byte) 0, actorCount, true, heroSlots[n]);
                hero.assignDefaults();
                actors[actorCount] = hero;
                actorCount++;
            }
        }
        selectHero(actorCount - 1);
    }

    /**
     * Makes actors[index] the selected hero; -1 leaves no hero selected, and the current-actor
     * lookup then falls back to the first living one.
     */
    public static final void selectHero(int index) {
        currentIndex = index;
    }

    public static void updateHeroes() {
        for (int n = 0; n < actorCount; n++) {
            actors[n].onActivate();
        }
    }

    public static final String getHeaderText() {
        return null;
    }

    public static final void shiftHeroSlots() {
        // Shifts each slot up one place, dropping slot 3 and putting 0 in slot 0; {1,2,3,0}
        // becomes {0,1,2,3}.
        for (int n = 3; n > 0; n--) {
            heroSlots[n] = heroSlots[n - 1];
        }
        heroSlots[0] = 0;
    }

    public static void initHeroSlots() {
        // Allocates the slots only once, then resets them to {1,2,3,0}.
        if (heroSlots == null) {
            heroSlots = new int[4];
        }
        for (int n = 0; n < 3; n++) {
            heroSlots[n] = n + 1;
        }
        heroSlots[3] = 0;
    }

    public static final String getFooterText() {
        return null;
    }

    public final void beginEnemyTurn() {
        try {
            // Zeroing lastStepTime means the first step is not held back by the 800 ms gate. Any
            // Throwable is swallowed, which can leave the reset half done.
            turnIndex = 0;
            lastStepTime = 0L;
            clearSelection();
            dotCount = 0;
            showWaitMessage();
            applyPendingChanges();
        } catch (Throwable ignored) {
        }
    }

    public static void showWaitMessage() {
        if (!hasText()) {
            // Builds text string 4 followed by dotCount dots, but only while messages are shown.
            StringBuffer buffer = new StringBuffer(getString(4));
            for (int n = 0; n < dotCount; n++) {
                buffer.append(".");
            }
            showTextBuffer(buffer);
        }
    }

    public static void resetKeys() {
        // Must run before setKeyPosition or keysAt, which index this array.
        keyPositions = new long[5];
        for (int n = 0; n < 5; n++) {
            keyPositions[n] = -1L;
        }
        eventDone = false;
        alertedUnit = null;
    }

    /**
     * Dropping routeStarts lets the next setRouteStart allocate fresh slots and record new starts.
     */
    public static void clearRoutes() {
        routes = null;
        routeStarts = null;
        routeLengths = null;
        chaser = null;
        lastStepTime = 0L;
        turnIndex = 0;
        spottedHero = null;
        keyPositions = null;
        routeKeys = null;
        alertedUnit = null;
        eventDone = false;
        eventPending = false;
        waitStep = false;
    }

    // Moves the enemy units one at a time; an alerted unit goes before the regular order.
    public final void updateTurn() {
        // Does nothing outside lifecycle 3.
        if (lifecycle != 3) {
            return;
        }
        updateActors();
        // No unit moves until every entity is idle.
        if (!Entity.isIdle()) {
            return;
        }
        if (!hasText()) {
            dotCount++;
            if (dotCount > 3) {
                dotCount = 0;
            }
            showWaitMessage();
        }
        // When waitStep is set, at least 800 ms must pass since the last step.
        if (waitStep && clock.time - lastStepTime < 800L) {
            return;
        }
        waitStep = false;
        lastStepTime = clock.time;
        Unit unit = null;
        // turnIndex does not advance while an alerted unit acts, so the regular order resumes
        // where it stopped.
        if (alertedUnit != null) {
            unit = alertedUnit;
        } else if (turnIndex < itemCount) {
            unit = items2[turnIndex];
        }
        if (unit != null) {
            // Each call reports one more hero that sees this unit, searching past the last one
            // reported, and posts event 67. Once none is left the spotted hero is cleared and the
            // unit proceeds. Nothing happens while autoSave is set.
            if (spottedHero != null) {
                if (autoSave) {
                    return;
                }
                Unit hero;
                if ((hero = findSpottedHero(unit, spottedHero)) != null) {
                    setSpottedHero(hero, false);
                    handleCommand(67);
                    return;
                }
                spottedHero = null;
            }
            // Dead units, halted units and kind 14 are skipped. A unit whose step returns true
            // keeps its turn for the next call.
            if (!unit.isDead() && !unit.isOwned() && unit.unitType != 14) {
                if (!unit.think(false)) {
                    unit.capMoves();
                    if (unit == alertedUnit) {
                        alertedUnit = null;
                        return;
                    }
                    turnIndex++;
                    return;
                }
                return;
            }
            if (unit == alertedUnit) {
                alertedUnit = null;
                return;
            }
            turnIndex++;
            return;
        }
        // Reached once turnIndex passes itemCount with no alerted unit. The view is recentred, the
        // hero resumes unless halted, and event 63 is posted under lock.
        centerView();
        Unit actor = getCurrentActor();
        if (actor != null && !actor.isOwned()) {
            actor.cancelOrders();
        }
        synchronized (lock) {
            handleCommand(63);
        }
    }

    /**
     * Scrolls the view back to the selected unit; does nothing while no unit is selected.
     */
    public static final void centerView() {
        if (currentUnit != null) {
            scrollToCell(currentUnit.position);
        }
    }

    /**
     * The first unit of kind below 12 that is active, not halted and can see target becomes the
     * chaser. It is stopped with ticks reset and message 15 is shown. Returns whether one was
     * found.
     */
    public static final boolean findChaser(Unit target) {
        for (int n = 0; n < itemCount; n++) {
            if (items2[n].unitType < 12 && !items2[n].isOwned() && items2[n].hasTargetInSight() && items2[n].canAttackTarget(target)) {
                chaser = items2[n];
                chaser.canAct = false;
                chaser.halt();
                chaser.attackStep = 0;
                showText(getString(15));
                return true;
            }
        }
        return false;
    }

    public static final Unit findSpottedHero(Unit unit, Unit after) {
        // Starting after after.level lets repeated calls list each seeing hero once. Frozen units
        // and kinds 12 and 13 are never spotted.
        if (!Unit.skipAnimations && unit.unitType != 12 && unit.unitType != 13) {
            for (int n = after != null ? after.level + 1 : 0; n < actorCount; n++) {
                if (actors[n].canAttackTarget(unit)) {
                    return actors[n];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * With silent set, only the hero is recorded, without stopping it or showing message 16.
     */
    public static final void setSpottedHero(Unit hero, boolean silent) {
        if (!silent) {
            hero.canAct = false;
            selectUnit(hero, false);
            hero.halt();
            showText(getString(16));
        }
        Main.spottedHero = hero;
    }

    /**
     * Returns true while the 800 ms gate holds or while the chaser's think(true) reports it is
     * still moving. When the step ends, it alerts the spotted hero, clears the chase and recomputes
     * who can see whom, then returns false.
     */
    public static final boolean updateChaser() {
        if (clock.time - lastStepTime < 800L) {
            return true;
        }
        Unit current = chaser;
        if (!current.think(true)) {
            current.setMoves(0);
            current.capMoves();
            centerView();
            selectUnit(spottedHero, true);
            spottedHero = null;
            chaser = null;
            updateSightings();
            return false;
        }
        return true;
    }

    /**
     * Stores the three arrays as given.
     */
    public static final void setRoutes(byte[][] routeData, int[] lengths, byte[] keys) {
        Main.routes = routeData;
        Main.routeLengths = lengths;
        Main.routeKeys = keys;
    }

    /**
     * Stops (99) and doors (100 and above) both read as 0, so a nonzero result is always a move.
     */
    public static final byte getRouteStep(int route, int step) {
        if (routes[route][step] >= 99) {
            return 0;
        }
        return routes[route][step];
    }

    /**
     * The door search runs only when the unit holds a key for some door on its route. It falls
     * back to the next stop when no matching door is found before it.
     */
    public static final int nextStep(Unit unit) {
        int step;
        if ((unit.flag & routeKeys[unit.routeIndex]) > 0 && (step = findKeyStep(unit)) != -1) {
            return step;
        }
        return findNextStep(unit);
    }

    // Looks along the route for a door that one of the unit's keys opens.
    private static final int findKeyStep(Unit unit) {
        // A routeStep of 0, or one past the end, starts from the last index. The scan skips moves
        // and ends at the route's end or at the first stop, so only doors before the next stop
        // count. Example: route [1,1,102,99], keys 4, routeStep 1: index 2 matches key 2,
        // targetKey becomes 2, and 3 is returned. A door found at index 0 returns 0 itself; other
        // doors return the following index, wrapping to 0.
        int step;
        if ((step = unit.routeStep) == 0) {
            step = routeLengths[unit.routeIndex] - 1;
        }
        if (step >= routeLengths[unit.routeIndex]) {
            step = routeLengths[unit.routeIndex] - 1;
        }
        int stops = 0;
        boolean searching = true;
        while (searching) {
            for (; step < routeLengths[unit.routeIndex] && routes[unit.routeIndex][step] < 99; step++) {}
            if (step >= routeLengths[unit.routeIndex] || routes[unit.routeIndex][step] == 99 && stops >= 0) {
                break;
            }
            for (int k = 0; k < 5; k++) {
                byte bit = keyBit(k);
                if ((unit.flag & bit) == bit && routes[unit.routeIndex][step] == 100 + k) {
                    searching = false;
                    unit.targetKey = (byte) k;
                    break;
                }
            }
            if (routes[unit.routeIndex][step] == 99) {
                stops++;
            }
            if (searching) {
                step++;
            }
            if (step >= routeLengths[unit.routeIndex]) {
                step = 0;
            }
        }
        if (searching) {
            return -1;
        }
        if (step != 0) {
            step++;
        }
        if (step >= routeLengths[unit.routeIndex]) {
            step = 0;
        }
        return stepIndex(step);
    }

    // Finds the step after the next stop (99) or the targeted key door, wrapping around the route.
    private static final int findNextStep(Unit unit) {
        // From routeStep 0 the scan begins at the last index; otherwise it begins at routeStep.
        // Running off the end restarts at 0. Example: route [2,2,99,8,99] from routeStep 1 stops
        // at index 2 and returns 3; from 0 it checks index 4 and returns 5 wrapped to 0. targetKey
        // is always cleared on return.
        int step;
        int restart = 0;
        boolean scanning;
        if ((step = unit.routeStep) == 0) {
            restart = routeLengths[unit.routeIndex] - 1;
            scanning = false;
        } else {
            scanning = true;
        }
        while (true) {
            if (scanning) {
                if (step < routeLengths[unit.routeIndex] && routes[unit.routeIndex][step] != 99 && (unit.targetKey == -1 || routes[unit.routeIndex][step] != 100 + unit.targetKey)) {
                    step++;
                    if (step >= routeLengths[unit.routeIndex]) {
                        restart = 0;
                        scanning = false;
                        continue;
                    }
                    scanning = true;
                    continue;
                }
                step++;
                if (step >= routeLengths[unit.routeIndex]) {
                    step = 0;
                }
                unit.targetKey = -1;
                return stepIndex(step);
            }
            step = restart;
            scanning = true;
        }
    }

    private static final int stepIndex(int step) {
        return step;
    }

    public static final void setRouteStart(int route, long position) {
        // The first call allocates ten unset slots. A route keeps the first start recorded for it
        // until clearRoutes.
        if (routeStarts == null) {
            routeStarts = new long[10];
            for (int n = 0; n < 10; n++) {
                routeStarts[n] = 0L;
            }
        }
        if (routeStarts[route] == 0L) {
            routeStarts[route] = position;
        }
    }

    public static final void onCell(Unit unit, byte cell) {
        // A unit counts as free when it is not in routeMode 1. If it is on a route, it counts as
        // free only when its current step is a stop or door rather than a move.
        if (!unit.isOwned()) {
            boolean free = unit.routeMode != 1;
            if (unit.routeIndex != -1) {
                free = getRouteStep(unit.routeIndex, unit.routeStep) == 0;
            }
            byte current = getCell(unit.getTileX(), unit.getTileY());
            switch (cell) {
                case 16:
                case 17:
                case 18:
                    if (free) {
                        // Cells 16, 17 and 18 give routeMode 2, 3 and 4. The route number comes
                        // from the code of the cell under the unit minus 78, not from cell.
                        unit.routeMode = (byte) (2 + (cell - 16));
                        unit.routeIndex = current - 78;
                        unit.routeStep = nextStep(unit);
                    }
                    break;
                case 19:
                    if (free) {
                        unit.routeMode = 1;
                        unit.routeIndex = -1;
                    }
                    break;
                case 20:
                    faceOpenSide(unit);
                    break;
                case 21:
                    {
                        // Alerts, in mode 4, the first unit whose route number is one above this
                        // unit's.
                        int nextRoute = unit.routeIndex + 1;
                        for (int n = 0; n < itemCount; n++) {
                            if (items2[n].routeIndex == nextRoute) {
                                alertUnit(items2[n], (byte) 4);
                                break;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (cell == 43 && eventPending) {
            handleCommand(69);
            eventPending = false;
        }
        switch (canAttack) {
            case 0:
                onLevelZeroCell(unit, cell);
                return;
            case 1:
                if (cell == 28 && unit.isOwned()) {
                    removeEntity(unit);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tries y-1, x-1, x+1 and y+1 in turn, setting direction 1, 8, 2 or 4 for the first passable
     * tile. If none is passable, direction is kept, but state becomes 1 in every case.
     */
    private static final void faceOpenSide(Unit unit) {
        int x = unit.getTileX();
        int y = unit.getTileY();
        if (canUseTile(unit, x, y - 1)) {
            unit.orderDirection = 1;
        } else if (canUseTile(unit, x - 1, y)) {
            unit.orderDirection = 8;
        } else if (canUseTile(unit, x + 1, y)) {
            unit.orderDirection = 2;
        } else if (canUseTile(unit, x, y + 1)) {
            unit.orderDirection = 4;
        }
        unit.orderKind = 1;
    }

    private static final void onLevelZeroCell(Unit unit, byte cell) {
        switch (cell) {
            case 28:
                return;
            case 38:
                if (unit.unitType == 13) {
                    alertUnit(hostage, (byte) 4);
                    removeMarker(unit.getTileX(), unit.getTileY());
                    return;
                }
                break;
            case 39:
                // Only a kind 0 unit holding at least 28 items opens the exit, which marks every
                // objective done. It also drops the marker and places an object on the tile to the
                // right.
                if (unit.unitType == 0 && cursorState > 27 && canAttack == 0) {
                    Unit.skipAnimations = false;
                    markAllObjectivesDone();
                    removeMarker(unit.getTileX(), unit.getTileY());
                    placeTile(unit.getTileX() + 1, unit.getTileY(), (byte) 0, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stays on a stop and otherwise moves one step ahead without wrapping, so the result can equal
     * the route length.
     */
    public static final int peekStep(Unit unit) {
        int step = unit.routeStep;
        if (routes[unit.routeIndex][unit.routeStep] == 99) {
            return step;
        }
        step++;
        return step;
    }

    /**
     * Writes the same layout readRoutes reads: count, then route number, 4-byte length and steps
     * for each non-null route. Key masks are not written because readRoutes rebuilds them from the
     * door steps.
     */
    public static final int writeRoutes(byte[] data, int offset) {
        int count = 0;
        for (int r = 0; r < 10; r++) {
            if (routes[r] != null) {
                count++;
            }
        }
        data[offset++] = (byte) count;
        for (int r = 0; r < 10; r++) {
            if (routes[r] != null) {
                data[offset++] = (byte) r;
                offset = writeInt(data, offset, routeLengths[r]);
                for (int s = 0; s < routeLengths[r]; s++) {
                    data[offset++] = routes[r][s];
                }
            }
        }
        return offset;
    }

    // Walks the route from its start until reaching (x, y) and stores that step on the unit.
    public static final void placeOnRoute(int route, Unit unit, int x, int y) {
        int curX = pointX(routeStarts[route]) / 65536;
        int curY = pointY(routeStarts[route]) / 65536;
        int step;
        // Moves are applied only for steps below 99. At (x, y) the loop ends only on step 0 or on
        // a stop or door step, never on a move.
        for (step = 0; curX != x || curY != y || routes[route][step] < 99 && step != 0; step++) {
            byte move;
            if ((move = routes[route][step]) < 99) {
                curX += directionDx(move);
                curY += directionDy(move);
            }
        }
        // A result of 0, where the start tile itself matches, becomes the last index of
        // unit.routeIndex.
        if (step == 0) {
            step = routeLengths[unit.routeIndex] - 1;
        }
        unit.routeStep = step;
    }

    public static final void giveKeys(Unit unit, boolean all, byte keys) {
        // Kind 12 never receives keys. With all set, every unit gets the mask through addKeys, not
        // just unit.
        if (unit.unitType == 12) {
            return;
        }
        if (all) {
            for (int n = 0; n < itemCount; n++) {
                addKeys(items2[n], keys);
            }
        } else {
            addKeys(unit, keys);
        }
    }

    public static final void addKeys(Unit unit, byte keys) {
        // A unit gaining its first keys has moving cleared. On a route with doors, a keys value of
        // 0 grants every key the route needs, and any other value is trimmed to the route's mask.
        // Example: a route mask of 6 and keys 12 add 4. Off-route units, or units on doorless
        // routes, take keys as given.
        if (unit.flag == 0) {
            unit.canAct = false;
        }
        int added;
        if (unit.routeIndex >= 0 && routeKeys[unit.routeIndex] != 0) {
            if (keys == 0) {
                added = routeKeys[unit.routeIndex];
            } else {
                if (routeKeys[unit.routeIndex] <= 0) {
                    return;
                }
                added = keys & routeKeys[unit.routeIndex];
            }
        } else {
            added = keys;
        }
        unit.flag = (byte) (unit.flag | added);
    }

    public static final void setKeyPosition(int index, long position) {
        keyPositions[index] = position;
    }

    public static final void useKey(Unit unit) {
        // Active units do nothing here.
        if (unit.hasTargetInSight()) {
            return;
        }
        // Standing on a door whose key the unit holds, while it targets a key, it goes back to
        // routeMode 2. It advances past the door and spends the targeted key bit.
        if (unit.targetKey != -1 && routes[unit.routeIndex][unit.routeStep] > 99) {
            byte bit = keyBit(routes[unit.routeIndex][unit.routeStep] - 100);
            if ((unit.flag & bit) == bit) {
                unit.routeMode = 2;
                unit.routeStep = nextStep(unit);
                unit.flag &= ~keyBit(unit.targetKey);
                unit.targetKey = -1;
                return;
            }
        }
        // An idle unit on a route that holds a key for one of its doors is alerted in mode 3,
        // unless units are frozen.
        if (unit.routeMode <= 0 && unit.routeIndex >= 0 && !Unit.skipAnimations && (routeKeys[unit.routeIndex] & unit.flag) > 0) {
            alertUnit(unit, (byte) 3);
        }
    }

    public static final byte keyBit(int index) {
        // Indices 0 to 4 give 1, 2, 4, 8 and 16.
        if (index == 0) {
            return 1;
        }
        return (byte) (1 << index);
    }

    /**
     * Recomputes routeStep for the new mode and replaces any earlier alerted unit, so updateTurn
     * moves this one next.
     */
    public static final void alertUnit(Unit unit, byte mode) {
        unit.routeMode = mode;
        unit.routeStep = nextStep(unit);
        Main.alertedUnit = unit;
    }

    public static final boolean onMoveFinished(Unit unit) {
        boolean showHint = false;
        switch (canAttack) {
            // The first finished move on level 2 triggers every kind 14 unit and shows message 18
            // once.
            case 2:
                if (!eventDone) {
                    for (int n = 0; n < itemCount; n++) {
                        if (items2[n].unitType == 14) {
                            items2[n].pendingKeyHandover = true;
                        }
                    }
                    showText(getString(18));
                    eventDone = true;
                }
                break;
            case 4:
                // On level 4, the first arrival at a marked cell of code 30 sets eventDone and
                // changes that marker to 15, and a later one completes the level. A marked cell
                // with any other code returns false, and an unmarked one asks for a hint.
                if (isMarked(unit.getFrontX(), unit.getFrontY())) {
                    if (eventDone) {
                        if (getCell(unit.getFrontX(), unit.getFrontY()) == 30) {
                            completeFourthObjective();
                            break;
                        }
                        return false;
                    }
                    if (getCell(unit.getFrontX(), unit.getFrontY()) == 30) {
                        eventDone = true;
                        setMarker(packTileCenter(unit.getFrontX(), unit.getFrontY()), (byte) 15);
                        break;
                    }
                    return false;
                }
                showHint = true;
                break;
            default:
                break;
        }
        switch (canAttack) {
            case 0:
                // Runs once per eventDone reset: it opens the way through player and sets
                // eventPending so onCell can post event 69 again.
                if (unit.unitType == 0 && autoPlay2 && !eventDone) {
                    alertUnit(hostage, (byte) 4);
                    handleCommand(69);
                    eventDone = true;
                    eventPending = true;
                }
                break;
            case 6:
                if (isMarked(unit.getFrontX(), unit.getFrontY())) {
                    byte marker;
                    // Marker 13 flips powerOn and the lights, showing message 32 when switched on
                    // and 31 when switched off. Marker 14 is collected and removed.
                    if ((marker = getMarker(packTileCenter(unit.getFrontX(), unit.getFrontY()))) == 13) {
                        if (!powerOn) {
                            powerOn = true;
                            showText(getString(32));
                            updateSightings();
                            break;
                        }
                        powerOn = false;
                        showText(getString(31));
                        updateSightings();
                        break;
                    }
                    if (marker == 14) {
                        explodeMarkedTarget();
                        removeMarker(unit.getFrontX(), unit.getFrontY());
                    }
                    break;
                }
                showHint = true;
                break;
            case 7:
                showHint = true;
                break;
            default:
                break;
        }
        // Only halted units get a hint: message 30 when randomBelow(100) is below 20, otherwise 28.
        // False is returned only on the level 4 paths above.
        if (unit.isOwned() && showHint) {
            showText(getString(randomBelow(100) < 20 ? 30 : 28));
        }
        return true;
    }

    public static final boolean collectKeys() {
        for (int n = 0; n < itemCount; n++) {
            // The first active kind 14 unit hands the keys lying near its position to every unit
            // and shows message 17.
            if (items2[n].unitType == 14 && items2[n].hasTargetInSight()) {
                giveKeys(items2[n], true, keysAt(items2[n].position));
                showText(getString(17));
                return true;
            }
        }
        return false;
    }

    public static final byte keysAt(long position) {
        // ORs the bit of each placed key near position; keys 0 and 3 nearby give 1 | 8 = 9.
        byte keys = 0;
        for (int k = 0; k < 5; k++) {
            if (keyPositions[k] != -1L && isPathClear(keyPositions[k], position)) {
                keys |= keyBit(k);
            }
        }
        return keys;
    }

    public static final void ensureMarkers() {
        // On level 4 only, adds markers 13 and 12 when they are missing, so the level 4 handlers
        // have them to find.
        if (canAttack == 4) {
            if (findMarker(13) == -1L) {
                reassignSpentMarker((byte) 13);
            }
            if (findMarker(12) == -1L) {
                reassignSpentMarker((byte) 12);
            }
        }
    }

	public static final void reassignSpentMarker(byte value) {
		long pos;
		// Positions are packed longs whose unpacked x and y are fixed point. Dividing by 65536
		// gives whole tile coordinates.
		setMarker(pos = findMarker(15), value);
		int x = pointX(pos) / 65536;
		int y = pointY(pos) / 65536;
		placeTile(x, y, (byte) 30, true);
		// Refreshes the four cells that share the new tile's top-left corner: the tile itself and
		// its left, upper and upper-left neighbours.
		markDirty(x, y);
		markDirty(x - 1, y);
		markDirty(x, y - 1);
		markDirty(x - 1, y - 1);
		eventDone = false;
	}

	public static final void alertNearbyUnits(int x, int y, int range) {
		long center;
		byte keys = keysAt(center = packTileCenter(x, y));
		// The upper bound is exclusive, so the square is one cell larger on the low side. For
		// x 5 and range 3, i runs from 2 to 7.
		for (int i = x - range; i < x + range; i++) {
			if ((i < 0) || (i >= mapWidth))
				continue;
			for (int j = y - range; j < y + range; j++) {
				// Skips cells off the map, the centre cell, and cells at distance range or more,
				// which leaves a rough disc.
				if ((j < 0) || (j >= mapHeight) || ((j == y) && (i == x)) || (Entity.distanceBetween(packTileCenter(i, j), packTileCenter(x, y)) >= range))
					continue;
				Unit unit;
				if ((unit = findUnitAt(i, j)) == null || unit.isOwned())
					continue;
				// Only the first hit sets a direction, because hasPendingOrder blocks later ones.
				// Units of type 14 never get one, but giveKeys still runs for them.
				if (!unit.hasHitDirection && unit.unitType != 14) {
					unit.hitDirection = (byte)directionTo(unit.position, center);
					unit.hasHitDirection = true;
				}
				// The flag's second argument is true only for wide reveals, where range is 12 or
				// more.
				giveKeys(unit, range >= 12, keys);
			}
		}
	}

	/** Returns the direction flag (1, 2, 4 or 8) pointing from {@code to} towards {@code from}, or 0 without a target. */
	public static final int directionTo(
		long from,
		long to
	) {
		int targetX = pointX(to) / 65536;
		int targetY = pointY(to) / 65536;
		int fromX = pointX(from) / 65536;
		int fromY = pointY(from) / 65536;
		int dy = fromY - targetY;
		int dx = fromX - targetX;
		int ret;
		// A packed target of 0 means no target. The coordinates above are computed first, but they
		// are not used in that case.
		if (to == 0) {
			return 0;
		}
		else if (absInt(dx) - absInt(dy) > 0) {
			if (targetX < fromX) {
				ret = 8;
			}
			else
				ret = 2;
		}
		else if (targetY > fromY)
			ret = 4;
		else
			ret = 1;
		return ret;
	}

	public static final int readCursorState(
		byte[] buf,
		int offset
	) {
		// Reads four bytes in the same order writeCursorState writes them and returns the offset
		// moved on by 4. Booleans are stored inverted, so a 0 byte means true.
		cursorState = buf[offset++];
		eventPending = buf[offset++] == 0;
		eventDone = buf[offset++] == 0;
		byte b;
		// A negative byte means there was no active unit.
		alertedUnit = (b = buf[offset++]) >= 0 ? items2[b] : null;

		return offset;
	}

	public static final int writeCursorState(
		byte[] buf,
		int offset
	) {
		buf[offset++] = (byte)cursorState;
		buf[offset++] = eventPending ? (byte)0 : (byte)1;
		buf[offset++] = eventDone ? (byte)0 : (byte)1;
		// The alerted unit's list index is stored as one byte, and -1 stands for no active unit.
		buf[offset++] = alertedUnit != null ? (byte)alertedUnit.level : (byte)-1;
		return offset;
	}

	public static final int rankFor(
		int score
	) {
		// Treats rows 1 to 8 of table 16 as rising thresholds and returns how many the score has
		// reached, from 0 to 8. A score at or above rows 1 and 2 but below row 3 gives 2.
		for (int i = 1; i < 9; i++) {
			if (score < getTableValue(16, i, 0))
				return i - 1;
			if (i + 1 == 9)
				return i;
		}
		return 0;
	}

	public static final int readTotalScore(
		byte[] buf,
		int offset
	) {
		// Reads a 4-byte int, and the returned offset moves past it.
		totalScore = readInt(buf, offset);
		offset += 4;
		return offset;
	}

	public static final int writeTotalScore(
		byte[] data,
		int startPos
	) {
		// Uses the totalScore value that is current at call time.
		return putInt(data, startPos, totalScore);
	}

	public static String failedObjectivesText() {
		return buildObjectivesText(false);
	}

	public static String briefingObjectivesText() {
		return buildObjectivesText(true);
	}

	public static String accomplishedObjectivesText() {
		return buildObjectivesText(true);
	}

	public final boolean canAttack() {
		// forcedOutcome 1 rules out attacking and 2 forces it. Any other value defers to
		// isComplete(). autoPlay2 always blocks it.
		if (!autoPlay2 && forcedOutcome != 1 && (isComplete() || forcedOutcome == 2)) {
			return true;
		}
		return false;
	}

	public static boolean isMissionLost() {
		// The mirror of canAttack(): forcedOutcome 2 rules a loss out and 1 forces it.
		if (!autoPlay2 && forcedOutcome != 2 && (isMissionFailed() || forcedOutcome == 1)) {
			return true;
		}
		return false;
	}

	public static void clearPaused() {
		autoPlay2 = false;
	}

	public static void prepareChosenMission() {
		selectMission(selectedMission);
		loadLevel();
		clearStats();
		resetTurnCount();
	}

	public static void prepareSavedMission() {
		selectSavedMission(savedMissionLevel);
		autoPlay2 = false;
		resetTurnCount();
		loadLevelState(true);
		initLifecycle();
	}

	public static boolean alwaysTrue() {
		return true;
	}

	public static void addScoreAndSave() {
		// Adds missionScore to the running total in totalScore and saves it under "gamedata".
		totalScore += missionScore;
		savedMissionExists = false;
		saveRecord("gamedata");
	}

	public static String scoreSummary() {
		// Computes the same sum as addScoreAndSave without storing it, so it previews the total. For
		// example, totalScore 40 and missionScore 15 give 55.
		int total = totalScore + missionScore;
		int oldRank = rankFor(totalScore);
		int newRank = rankFor(total);
		// String 259 is used when the total moves into a new rankFor bracket, and 258
		// otherwise. Tag 0 gets the bracket's name and tag 1 the total.
		setText(getString(oldRank != newRank ? 259 : 258));

		replacePlaceholder(textBuffer, 0, getString(286 + newRank));
		replacePlaceholder(textBuffer, 1, String.valueOf(total));
		return textBuffer.toString();
	}

	public static boolean hasSavedGame() {
		return savedMissionExists;
	}

	public static boolean alwaysFalse() {
		return false;
	}

	public static final void clearSelection() {
		if (currentUnit != null)
			currentUnit.cancelOrders();
		currentUnit = null;
		selectedUnit = null;
		autoSave = false;
		endFlag = false;
		// -1 means no unit index is selected.
		currentIndex = -1;
	}

	public static final void ensureMarkersUnlessResuming() {
		if (isResumingSavedGame()) {
			return;
		}
		ensureMarkers();
	}

	public static void selectNextUnit() {
		// The current unit's action is cleared even when no next actor exists.
		currentUnit.cancelOrders();
		Unit next;
		if ((next = nextActorAfter(currentUnit)) != null) {
			selectUnit(next, true);

			markDirty(true);
		}
	}

	public static void orderAttack() {
		if (!currentUnit.canAfford(6))
			return;
		// A target of -1L is set once canAfford(6) has passed.
		currentUnit.setTarget(-1L);
		selectedUnit = null;
		applyPendingChanges();
		markDirty(true);
	}

	public static void toggleUseOrder() {
		Unit next = null;
		// There are three outcomes. A unit that already has the Use order (orderType 3) is stopped
		// and stays selected. If the last actor is a borrowed unit (rank of 0 or more), message 241
		// is shown. Otherwise an affordable unit gets orderType 3 and a one-cell path to its front
		// tile, and the selection is cleared.
		if (currentUnit.isBorrowing()) {
			currentUnit.cancelOrders();
			next = currentUnit;
		} else if (actors[actorCount - 1].rank >= 0) {
			showText(getString(241));
			return;
		} else if (currentUnit.canAfford(8)) {
			currentUnit.orderType = 3;
			currentUnit.startAim(packTileCenter(currentUnit.getFrontX(), currentUnit.getFrontY()), 1, 1);
		} else {
			return;
		}
		selectedUnit = next;
		applyPendingChanges();
		markDirty(true);
	}

	public static void cancelPendingOrder() {

		currentUnit.cancelOrders();
		selectedUnit = currentUnit;
		applyPendingChanges();
		markDirty(true);
	}

	public static boolean hasPendingOrder() {
		return currentUnit.isAiming();
	}

	public static boolean canActCurrent() {
		if (!currentUnit.isDead() && !currentUnit.isAiming() && currentUnit.getActionPoints() > 0) {
			return true;
		}
		return false;
	}

	public static final void selectUnit(
		Unit target,
		boolean deselectOld
	) {
		// The old unit's action is cleared only when deselectOld is true and the target is a
		// different unit.
		if (currentUnit != null && currentUnit != target && deselectOld) {
			currentUnit.cancelOrders();
		}
		// currentIndex follows only active units. Selecting an inactive one keeps the previous
		// index.
		if (target.isOwned()) {
			currentIndex = target.level;
		}
		currentUnit = target;
		scrollToCell(target.position);
		selectedUnit = target;
	}

	public static final Unit getCurrentUnit() {
		return currentUnit;
	}

	public final boolean isMissionNotWon() {
		if (canAttack()) {
			return false;
		}
		return true;
	}

	public static boolean hasMoveOrder() {
		if (currentUnit != null && currentUnit.isPickingUnit()) {
			return true;
		}
		return false;
	}

	public static void toggleMoveOrder() {
		Unit next = null;
		// A unit that is preparing is stopped and stays selected. Otherwise it is given
		// orderType 2, held in place, and the selection is cleared.
		if (currentUnit.isPickingUnit()) {
			currentUnit.cancelOrders();
			scrollToCell(currentUnit.position);
			next = currentUnit;
		} else {
			currentUnit.orderType = 2;
			currentUnit.startPickingUnit();
		}
		selectedUnit = next;
	}

	public static boolean canTargetNext() {
		if (!autoSave && currentUnit != null && !currentUnit.isPickingUnit() && !currentUnit.isChased()
		&& currentUnit.isOwned() && actorCount > 1
		&& nextActorAfter(getCurrentUnit()) != null) {
			return true;
		}

		return false;
	}

	public static boolean hasOwnUnitAtAim() {
		Unit target;
		// This is true only outside cursor mode, while the current unit is preparing and an active
		// unit stands on its pending-move tile. selectUnitAtAim relies on this check.
		if (!autoSave && currentUnit != null && currentUnit.isPickingUnit()) {
			if ((target = findUnitAt(currentUnit.pendingAction.getTileX(), currentUnit.pendingAction.getTileY())) != null && target.isOwned()) {
				return true;
			}
		} else
			return false;
		return false;
	}

	public static void selectUnitAtAim() {
		Unit unit = findUnitAt(currentUnit.pendingAction.getTileX(), currentUnit.pendingAction.getTileY());
		// selectUnit clears the old unit's action and makes the found unit current, so the next
		// line clears the new unit's action.
		selectUnit(unit, true);
		currentUnit.cancelOrders();
	}

	public static final void selectCellAt(
		int x,
		int y
	) {
		Unit unit = findUnitAt(x, y);
		// An inactive unit can be selected only when its ready flag or revealAllUnits is set.
		selectedUnit = unit != null && (unit.isOwned() || unit.spotted || revealAllUnits) ? unit : null;
	}

	public static void setUpHeroes() {
		autoSave = false;
		initHeroSlots();

		createHeroes();
		if (endFlag)
			endFlag = false;
	}

	public static void toggleCursorMode() {
		// Leaving cursor mode clears the current unit's action.
		if (autoSave)
			getCurrentUnit().cancelOrders();
		autoSave = !autoSave;
		applyPendingChanges();
	}

	public static boolean isCursorMode() {
		if (autoSave && !currentUnit.isPickingUnit()) {
			return true;
		}
		return false;
	}

	public static boolean isCursorActive() {
		return autoSave;
	}

	public static boolean isCommanderSelected() {
		if (getCurrentUnit().unitType == 0) {
			return true;
		}
		return false;
	}

	public static void selectFirstPlayer() {
		// deselectOld is false, so the previous unit keeps its action.
		selectUnit(actors[0], false);
		endFlag = true;
	}

	public final boolean canToggle() {
		if (notPaused() && !autoSave) {
			return true;
		}
		return false;
	}

	public static boolean notPaused() {
		if (!Unit.skipAnimations) {
			return true;
		}
		return false;
	}

	public static boolean isNotUsingActors() {
		if (!isUsingActors()) {
			return true;
		}
		return false;
	}

	public static boolean canHeal() {
		// Returns true for a living unit that has unitType 2 or role 2.
		if ((getCurrentUnit().isDead() || (getCurrentUnit().unitType != 2) && (getCurrentUnit().getWeapon() != 2))) {
			return false;
		}
		return true;
	}

	public static void orderPersuadeOrHeal() {
		if (!currentUnit.canAfford(10))
			return;
		currentUnit.startAim(currentUnit.position, 4, 1);
		applyPendingChanges();
		markDirty(true);
	}

	/** Maps the keypad keys 2, 8, 4 and 6 to direction flags. */
	public static final int readDirection() {
		if (isKeyCodeDown(50)) {
			return 1;
		}
		if (isKeyCodeDown(56)) {
			return 4;
		}
		if (isKeyCodeDown(52)) {
			return 8;
		}
		if (isKeyCodeDown(54)) {
			return 2;
		}
		return 0;
	}

	public static void showScore() {
		if (isTimedObjectivePending()) {
			StringBuffer buffer;
			// Tag 0 becomes the number still remaining: getTurnLimit(canAttack) minus
			// getTurnCount().
			replacePlaceholder(buffer = new StringBuffer(getString(20)), 0, String.valueOf(getTurnLimit(canAttack) - getTurnCount()));
			showTextBuffer(buffer);
		}
	}

	public final void relayout() {
		computeLayout();
		clearSelection();
	}

	public static final boolean isRainyMission() {
		if (canAttack >= 3 && canAttack <= 5) {
			return true;
		}
		return false;
	}

	public static final void computeLayout() {
		// visibleRows counts the whole list rows that fit, and listTopMargin is half the leftover
		// pixels. For menuListHeight 180 and menuRowHeight 16, this gives 11 rows and a margin of
		// 2.
		visibleRows = LayoutMetrics.menuListHeight / LayoutMetrics.menuRowHeight;
		listTopMargin = (LayoutMetrics.menuListHeight - visibleRows * LayoutMetrics.menuRowHeight) / 2;
		mapViewWidth = LayoutMetrics.contentAreaWidth;
		mapViewHeight = LayoutMetrics.contentAreaHeight;
		// Half the view, rounded up by one when the width is not a multiple of 16. A width of 250
		// gives 126 before conversion, and 240 gives 120.
		halfViewX = pixelToFixed(mapViewWidth / 2 + (mapViewWidth % 16 > 0 ? 1 : 0));
		halfViewY = pixelToFixed(mapViewHeight / 2 + (mapViewHeight % 16 > 0 ? 1 : 0));

		initMap();
	}

	public static boolean hasArmour() {
		if (getCurrentUnit().armourPoints != 0) {
			return true;
		}
		return false;
	}

	public static void showHelp() {
		showText(getString(5));
	}

	public static boolean canResumeGame() {
		if (!autoPlay2 && savedMissionExists) {
			return true;
		}
		return false;
	}

	public static final void freeAdjacentPrisoner(
		Unit unit
	) {
		Unit neighbour;
		// If an inactive unit stands next to the current unit, only the first of the six
		// prisoners slots holding it is cleared. The given unit's cell is cleared in every case.
		if ((neighbour = findAdjacentUnowned()) != null) {
			for (int i = 0; i < 6; i++) {
				if (prisoners[i] != null && prisoners[i] == neighbour) {
					prisoners[i] = null;
					break;
				}
			}
		}
		removeMarker(unit.getTileX(), unit.getTileY());
	}

	/** Returns the first inactive unit on one of the four tiles next to the current unit. */
	public static final Unit findAdjacentUnowned() {
		int x = getCurrentUnit().getTileX();
		int y = getCurrentUnit().getTileY();
		// dir steps through 1, 2, 4 and 8, the same flags that directionTo returns.
		for (int dir = 1, i = 0; i < 4; i++) {
			Unit unit;
			if ((unit = findUnitAt(x + directionDx(dir), y + directionDy(dir))) != null && !unit.isOwned()) {
				return unit;
			}
			dir <<= 1;
		}
		return null;
	}

	public static void applyCheatCode(int event) {

		// Every code handled here sets cheatsUsed. Codes that are not listed do nothing.
		switch (event) {
			case 13696:
			case 13697:
			case 13698:
			case 13699:
			case 13700:
			case 13701:
			case 13702:
			case 13703:
			case 17281:
			case 21379:
				cheatsUsed = true;
				break;
			case 4369:
				cheatsUsed = true;
				forceMissionResult(2);
				handleCommand(73);
				break;
			case 4370:
				cheatsUsed = true;
				clearMarkers();
				forceMissionResult(1);
				handleCommand(73);
				break;
			case 12901:
				cheatsUsed = true;
				if (getCurrentUnit() != null) {
					getCurrentUnit().setMoves(99);
				}
				break;
			case 38985:
				cheatsUsed = true;
				if (getCurrentUnit() != null) {
					// Health and maxHealth are both set to 500.
					getCurrentUnit().setHealth(500);
					getCurrentUnit().maxHealth = 500;
				}
				break;
			case 8820:
				cheatsUsed = true;
				gold += 100;
				markDirty(true);
				break;
			case 38945:
				cheatsUsed = true;
				revealAllUnits = true;
				break;
		}
	}

	public static void clearCheat() {
		revealAllUnits = false;
	}

	public static void initLifecycle() {
		resetBoardSize();
		lifecycle = 1;
	}

	public final void setupState() {
		// Each lifecycle step first runs the earlier steps it still needs, so startPlaying called
		// from state 0 performs the whole setup chain.
		if (lifecycle < 1)
			initLifecycle();
		clearCheat();
		lifecycle = 2;
	}

	public final void startPlaying() {
		if (lifecycle < 2)
			setupState();
		clock.start();
		lifecycle = 3;
	}

	public static void resetTurnClock() {
		clock.reset();
		ensureMarkersUnlessResuming();
	}

	public static void pausePlaying() {
		clock.pause();
		lifecycle = 4;
	}

	public static void resumePlaying() {
		clock.resume();
		// Resuming returns the counter to 2, the same as after setup.
		lifecycle = 2;
	}

	public final void stopPlaying() {
		// From drawing or paused, the clock is resumed before sounds and level state are cleared.
		if (lifecycle >= 3)
			resumePlaying();
		stopCurrentSfx();
		clearSelection();
		clearLevel();
		lifecycle = 1;
	}

	public final void resetMissionProgress() {
		// Stops drawing first if setup has happened, then resets difficulty and all stats.
		if (lifecycle >= 2)
			stopPlaying();
		forcedOutcome = 0;
		resetMissionState();
		resetStats();
		lifecycle = 0;
	}

	public static final int getClockValue() {
		return clock.ticks;
	}

	public static void playMenuTune() {
		try {
			// Any Throwable from playSfx is swallowed, so a sound failure never interrupts the
			// caller.
			playSfx(4);
		} catch (Throwable localThrowable) {}
	}

	public static void stopMenuTune() {
		stopCurrentSfx();
	}

	public static void enableSoundIfFirstRow() {
		// Volume is set to 1 only when the current slot value is 0.
		if (getSelectedIndex() == 0) {
			setSfxVolume(1);
		}
	}

	public static void disableSound() {
		setSfxVolume(0);
	}

	public static final int pulseColor(int colorA, int colorB) {

		// A depth of 1000 gives the blend factor a range of 0 to 1000.
		return blendRgb(colorA, colorB, 1000);
	}

	/** Blends two RGB colors with a weight that oscillates over time. */
	public static final int blendRgb(int srcColor, int dstColor, int depth) {
		int srcRed, srcGreen, srcBlue, dstRed, dstGreen, dstBlue;

		// The factor follows the absolute value of a sine of the clock value / 10, so with
		// scaleSine's result bounded by depth the mix swings between the two colours. depth must
		// be nonzero because every channel divides by it.
		final int factor = absInt(scaleSine(getClockValue() / 10, depth));
		srcRed = (srcColor >> 16) & 0xff;
		srcGreen = (srcColor >> 8) & 0xff;
		srcBlue = srcColor & 0xff;
		dstRed = (dstColor >> 16) & 0xff;
		dstGreen = (dstColor >> 8) & 0xff;
		dstBlue = dstColor & 0xff;

		// Each channel is mixed and divided separately, so no value carries into a neighbouring
		// channel. A factor of 250 out of 1000 with red values 200 and 0 gives 50.
		return (((srcRed * factor + dstRed * (depth - factor)) / depth) << 16)
			| ((((srcGreen * factor) + dstGreen * (depth - factor)) / depth) << 8)
			| (((srcBlue * factor) + dstBlue * (depth - factor)) / depth);
	}

	/** Draws the animated burst centred on (cx, cy) at step {@code progress} of {@code fixedDepth}. */
	public static final void drawExplosion(int cx, int cy, int size, int progress, int duration) {
		Graphics g;
		(g = graphics).translate(cx, cy);

		// For the first quarter of the animation, three light wedges centred at 110, 160 and 210
		// degrees sweep out to the larger screen dimension.
		int dialDepth = duration / 4;
		if (progress < dialDepth)
		{
			g.setColor(0xffffcc);
			int glowSize = scaleSine(90 * progress / dialDepth, maxInt(clipWidth, clipHeight));
			int shadowSize = scaleSine(50 + 130 * progress / dialDepth, 16 * size / 16);
			for (int i = 0; i < 3; i++) {
				int glowShapeAngle = 110 + (i * 50);
				g.fillArc(-glowSize, -glowSize, 2 * glowSize, 2 * glowSize, glowShapeAngle - shadowSize / 2, shadowSize);
			}
		}

		int whiteRadius = scaleSine(60 + 120 * progress / duration, size);
		g.setColor(0xFFFFFF);
		g.fillArc(-whiteRadius - 1, -whiteRadius - 1, 2 * whiteRadius, 2 * whiteRadius, 0, 360);
		int greyRadius = scaleSine(180 * progress / duration, size);
		// The grey disc fades from level 153 down to black as progress approaches duration.
		int v = 153 * (duration - progress) / duration;
		g.setColor(v << 16 | v << 8 | v);
		g.fillArc(-greyRadius - 1, -greyRadius - 1, 2 * greyRadius, 2 * greyRadius, 0, 360);

		// Six shapes start 30 steps apart. Each is drawn only while its own t is above a tenth of,
		// and below, 70% of duration.
		int stepSize = duration * 70 / 100;
		for (int i = 0; i < 6; i++)
		{
			int shapeAngle = (i * i * 110);
			int t = progress - (i * 30);
			int maxValue = stepSize;
			if (t > stepSize / 10 && t < maxValue) {
				int shapeRadius = size + size * t / maxValue;
				int shapeSpeed = scaleSine(120 * t / maxValue, size * 3);
				int shapeX = cosScaled(shapeAngle, shapeRadius);
				int shapeY = -scaleSine(shapeAngle, shapeRadius);
				int shapeDiameter = 8 * (maxValue - t) / maxValue;
				int shapeGrey = 153 * progress / duration;
				g.setColor(shapeGrey << 16 | shapeGrey << 8 | shapeGrey);
				g.fillArc(shapeX - shapeDiameter / 2 - shapeSpeed,
						shapeY - shapeDiameter / 2 - shapeSpeed,
						shapeDiameter, shapeDiameter, 0, 360);
			}
		}

		// There are size/3 dots, each starting 50 steps after the previous one. In the first half
		// of their time they fly outward as black squares, and after that they become two
		// shrinking grey circles.
		int numDots = size / 3;
		for (int i = 0; i < numDots; i++)
		{
			int dotAngle = (i * i * 31) % 360;
			int t = progress - (i * 50);
			if (t > 0) {
				int maxValue = duration;
				if (t < maxValue / 2) {
					int dotRadius = 5 * size * t / maxValue;
					int dotSpeed = scaleSine(360 * t / maxValue, 2 * size);
					int dotX = cosScaled(dotAngle, dotRadius) - dotSpeed;
					int dotY = -scaleSine(dotAngle, dotRadius) - dotSpeed;
					g.setColor(0);
					g.fillRect(dotX - 1, dotY - 1, 3, 3);
				} else {
					int dotRadius = 5 * size * (maxValue / 2) / maxValue;
					int dotSpeed = scaleSine(180 * t / maxValue - 90, size);
					int dotX = cosScaled(dotAngle, dotRadius);
					int dotY = -scaleSine(dotAngle, dotRadius);
					int dotDiameter = 19 * (maxValue - t) / maxValue;
					g.setColor(0xCCCCCC);
					g.fillArc(dotX - dotDiameter / 2, dotY - dotDiameter / 2,
							dotDiameter, dotDiameter, 0, 360);
					g.fillArc(dotX - dotDiameter / 2 - dotSpeed, dotY - dotDiameter / 2 - dotSpeed,
							dotDiameter, dotDiameter, 0, 360);
				}
			}
		}

		// Translation is undone because drawRing applies its own translation to the same graphics.
		// It is then reapplied for the final dots.
		g.translate(-cx, -cy);

		drawRing(cx, cy, size, progress, duration, 0);

		g.translate(cx, cy);

		// These small black dots start 10 steps apart and move steadily outward, reaching 12 times
		// size at duration.
		for (int i = 0; i < numDots; i++)
		{
			int dotAngle = (i * i * 61) % 360;
			int t = progress - (i * 10);
			if (t > 0) {
				int dotRadius = 12 * size * t / duration;
				int dotX = cosScaled(dotAngle, dotRadius);
				int dotY = -scaleSine(dotAngle, dotRadius);
				g.setColor(0);
				g.fillRect(dotX - 1, dotY - 1, 2, 2);
			}
		}

		g.translate(-cx, -cy);
	}

	/** Draws four growing circles centred on (cx, cy); mode 0 inverts their grey level. */
	public static final void drawRing(int cx, int cy, int size, int progress, int duration, int mode) {
		Graphics g;
		(g = graphics).translate(cx, cy);

		int delay = duration / 20;
		if (progress > delay)
		{
			// After the first 1/20 of the time, four circles start stagger apart. For duration
			// 800, delay is 40 and stagger is 95, so the third circle (i = 2) starts at
			// progress 230.
			for (int i = 0, maxValue = duration - delay, stagger = maxValue / 8; i < 4; i++) {
				int t = progress - delay - (i * stagger);
				if (t > 0) {
					// This works out to duration minus 4 times stagger for every i (420 in the
					// example), so all four circles share one duration.
					int circleDuration = duration - (i * stagger) - (4 - i) * stagger;
					int variance = -scaleSine(150 * (progress - delay) / circleDuration,
							size / 2 * 15 / 10);
					int radiusX = -i * (size / 2 * 7 / 10) + variance;
					int radiusY = -i * (size / 2 * 7 / 10) + variance;
					int depthOffset = size / 2 + size / 2 * (4 - i) / 4;
					int radius = scaleSine(180 * t / circleDuration, depthOffset);
					int v = 153 * t / circleDuration;
					if (mode == 0)
					{
						// Mode 0 runs the grey from 255 down to 102 rather than from 0 up to 153.
						v = 0xFF - v;
					}
					g.setColor(v << 16 | v << 8 | v);
					g.fillArc(radiusX - radius, radiusY - radius, 2 * radius, 2 * radius, 0, 360);
				}
			}
		}

		g.translate(-cx, -cy);

	}

	/** Draws the scattered dots of a short-lived effect; kind 17 is drawn in yellow. */
	public static final void drawEffect(Entity effect) {
		int t = Entity.currentTick() - effect.birthTick;
		int lifetime = effect.getTimeout();
		Graphics g = Main.graphics;
		int x = effect.pixelX;
		int y = effect.pixelY;
		int seed = effect.birthTick;
		boolean yellow = effect.type == 17;
		// Kind 17 draws 5 one-pixel dots, and other kinds draw 10 two-pixel dots, because 5 <<
		// (dotSize - 1) gives 5 or 10.
		int dotSize = yellow ? 1 : 2;
		g.setColor(effect.type == 17 ? 0xFFFF00 : 0x000000);

		for (int i = 0; i < 5 << (dotSize - 1); i++) {
			int radius = scaleSine(90 * t / lifetime, 15);
			// Angles are taken from the birth time's low bits, so each effect keeps the same
			// scatter pattern from frame to frame.
			int angle = (seed & 0x01ff) + i * i * (119 + (seed & 0x001f));

			// The offset rises and falls over the effect's lifetime and is clamped so it is never
			// negative.
			int offset = maxInt(scaleSine(180 * t / lifetime, 8), 0);
			int dx = cosScaled(angle, radius);
			int dy = scaleSine(angle, radius);

			g.fillRect(x + dx - offset, y + dy - offset, dotSize, dotSize);
		}
	}

    /** Draws a pulsing set of rings around the target. */
    public static final void drawSelectionRing(Entity target)
    {
        // Using the shared draw counter keeps the ring animation in step with the other pulsing
        // overlays.
        final int tick = getClockValue();
        final Graphics g = graphics;
        // Example: with framePeriod 60 and tick 120, phase is 2, so the four radii start at 6,
        // 10, 14 and 18.
        final int phase = tick / framePeriod;
        // Shifting by 8 puts the 16-pixel disc around the target's pixel position.
        final int targetPixelX = target.pixelX - 8;
        final int targetPixelY = target.pixelY - 8;

        // Select the first ring color.
        g.setColor(0x88BBDD);

        // Fill the center of the rings.
        g.fillArc(targetPixelX, targetPixelY, 16, 16, 0, 360);

        // Draw each ring unit around outside.
        for (int i = 0, radius = phase + 4; i < 4; ++i, radius += 4)
        {
            // Calculate the radius.
            final int ring = radius % 16;

            // A radius that wraps to exactly 0 (phase + 4 + 4i a multiple of 16) draws nothing, so
            // at times fewer than four rings are shown.
            if (0 < ring)
            {
                // Calculate the next ring color.
                final int color = 0xFFFF * ring / 16;

                // Larger rings get brighter red and green over full blue. Example: ring 6 gives
                // 0xFFFF*6/16 = 0x5FFF, which shifted and or-ed becomes 0x5FFFFF.
                g.setColor((color << 8) | 0xFF);

                g.drawArc(targetPixelX - ring, targetPixelY - ring, 16 + ring * 2, 16 + ring * 2, 0, 360);
            }
        }
    }

    /** Scrolls the camera to the given packed cell; returns false if nothing changed. */
    public static final boolean scrollToCell(final long cell)
    {
        // Extract the cell.
        int scrollMeX = pointX(cell);
        // The packed long carries X in its high half and Y in its low half. Both stay in the
        // fixed-point units that toFixed produces.
        int scrollMeY = pointY(cell);

        // Bounds check scrolling location.
        scrollMeX = clampInt(scrollMeX, halfViewX, toFixed(mapWidth - 1) - halfViewX);
        // Clamping keeps the cell at least halfViewX/halfViewY away from each map edge, so the centred
        // camera does not run past the map.
        scrollMeY = clampInt(scrollMeY, halfViewY, toFixed(mapHeight - 1) - halfViewY);

        final long scroll = makePoint(scrollMeX, scrollMeY);

        // Returning false here skips the camera update and setMapDirty when the clamped target
        // equals the previous one.
        if (scroll == lastCell)
            return false;

        lastCell = scroll;

        // Center the camera on the new location.
        viewLeft = fixedToPixel(pointX(scroll)) - (mapViewWidth >> 1);
        // Subtracts half the viewport. Example: with mapViewWidth 176, viewLeft is the cell's pixel X
        // minus 88.
        viewTop = fixedToPixel(pointY(scroll)) - (mapViewHeight >> 1);

        // The map has to be repainted after any camera change. paintMap in drawMap relies on this
        // flag.
        setMapDirty();

        return true;
    }

    public static final void drawMap()
    {
        // Cache graphics object.
        final Graphics g = graphics;

        // Redraw the map, if necessary.
        paintMap();

        // The map area is clipped before the translation, so LayoutMetrics.contentArea is in screen
        // coordinates.
        applyClipRect(LayoutMetrics.contentArea);

        // From here until the matching translate, drawing uses world pixel coordinates, which is
        // what unit pixelX/pixelY are.
        g.translate(-viewLeft, -viewTop);

        // The actors are drawn in world coordinates within the visible camera rectangle, widened by
        // drawMarginX and drawMarginY.
        drawActorsInRect(viewLeft, viewTop, viewLeft + mapViewWidth + drawMarginX, viewTop + mapViewHeight + drawMarginY);

        if (isUsingActors())
        {
            // Both calls draw in world space and depend on the translation above.
            drawOffscreenMarkers(viewLeft, viewTop);
            drawTooltip();
        }

        // Undoes the earlier translate. drawRain places its particles in viewport coordinates, so
        // it must run after this.
        g.translate(viewLeft, viewTop);

        if (isRainyMission())
            drawRain();

        // Runs after both translations, once all clipped drawing is done.
        popClip();

        Main.graphics.setColor(0x000000);

        // Draws a one-pixel black border just outside the LayoutMetrics contentArea rectangle.
        Main.graphics.drawRect(LayoutMetrics.contentAreaLeft - 1,
                LayoutMetrics.contentAreaTop - 1,
                LayoutMetrics.contentAreaWidth + 1,
                LayoutMetrics.contentAreaHeight + 1);
    }

    private static final void drawOffscreenMarkers(final int screenX, final int screenY)
    {
        final int actorCount = itemCount;
        for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex) {
            final Unit actor = items2[actorIndex];

            // Skips units that are not ready, dead or active, units of types 12 and 13, and
            // dormant type-14 units. Only the remaining units get an edge marker.
            if (!actor.spotted || actor.unitType == 13 || actor.unitType == 12 || actor.isDead()
                    || actor.isOwned()
                    || (actor.unitType == 14 && actor.hasRested))
                continue;
            final int actorScreenX = actor.pixelX;
            final int actorScreenY = actor.pixelY;
            int targetX = actorScreenX;
            // The marker targets a point 8 pixels above the unit's pixel position unless an edge
            // clamp below replaces it.
            int targetY = actorScreenY - 8;
            // Bit flags for the side the unit is off: 1 top, 2 right, 4 bottom, 8 left. A corner
            // sets two bits, and both coordinates are clamped to just inside the viewport.
            int guideFlags = 0;

            // The 8-pixel margin counts a unit as off-screen only once its body is past the edge.
            if (actorScreenX + 8 <= screenX) {
                guideFlags = 8;
                targetX = screenX + 1;
            }

            if (actorScreenX - 8 >= screenX + mapViewWidth) {
                guideFlags |= 2;
                targetX = screenX + mapViewWidth - 1;
            }

            if (actorScreenY < screenY) {
                guideFlags |= 1;
                targetY = screenY + 1;
            }

            if (actorScreenY - 8 >= screenY + mapViewHeight) {
                guideFlags |= 4;
                targetY = screenY + mapViewHeight - 1;
            }

            // A unit fully inside the viewport sets no flags and gets no marker.
            if (guideFlags != 0) {
                // Change the pulsing marker size over time.
                final int guideSize = 4 + absInt(scaleSine(getClockValue() / 3, 4));

                final int halfGuideSize = guideSize >> 1;

                // Green rises with marker size. Example: halfGuideSize 3 gives 102, so the colour
                // becomes 0xFF6600.
                int guideColor = 34 * halfGuideSize;

                if (guideColor < 0)
                    guideColor = 0;

                graphics.setColor(0xFF0000 | guideColor << 8);
                graphics.fillRect(targetX - halfGuideSize, targetY - halfGuideSize,
                        guideSize, guideSize);
            }
        }
    }

    public static final void drawMapSprite(
            final int x,
            final int y,
            final int spriteId,
            final int frame,
            int width,
            int height,
            int coverWidth,
            int coverHeight,
            final boolean selected,
            final boolean shadowed
    ) {
        // The selection highlight is drawn first, one pixel higher, so the sprite drawn afterwards
        // covers it.
        if (selected)
            drawSelection(graphics, x, y - 1);

        if (shadowed) {
            drawShadow(x, y);
            // A shadow adds 3 pixels to the right and either decoration adds 4 below. This widens
            // the tile redraw in redrawTilesOverSprite so the extra pixels are also covered.
            coverWidth += 3;
            width += 3;
        }

        if (shadowed || selected) {
            coverHeight += 4;
            height += 4;
        }

        drawFrameAt(graphics, spriteId, x, y, frame);
        // Redraws the tiles along the button's bottom and right edges over the sprite, limited to
        // the clip box.
        redrawTilesOverSprite(x, y, width, height, coverWidth, coverHeight);
    }

    public static final void drawGlowAt(
            final int renderX,
            final int renderY,
            final long cursor,
            final int[] colors
    )
    {
        // The glow colour is picked from colors by tickCount.
        drawVectorLine(renderX, renderY, cursor, colors[tickCount % colors.length]);
    }

    public static final void drawVectorLine(final int renderX, final int renderY, final long cursor, final int color)
    {
        final Graphics g = graphics;
        g.setColor(color);

        // Draws from the render point back along the cursor vector, so the dot trails behind the
        // direction of travel.
        drawLine(g, renderX, renderY, renderX - fixedToPixel(pointX(cursor)), renderY - fixedToPixel(pointY(cursor)));
    }

    public static final void drawBurst(final int renderX, final int renderY, final long cursor, final int[] colors)
    {
        final int cursorX = fixedToPixel(pointX(cursor));
        final int cursorY = fixedToPixel(pointY(cursor));

        final Graphics g = graphics;
        // Chooses between only the first two palette entries, so colors needs at least two.
        g.setColor(colors[randomBelow(2)]);

        for (int r = 0; r < 6; ++r)
        {
            // Diameters shrink from 7 to 2 as the circles step back along the vector. Each circle
            // is jittered by -1, 0 or +1 pixel on each axis.
            int diameter = 7 - r;
            int jittereX = randomBelow(3) - 1;
            int jittereY = randomBelow(3) - 1;

            // Draw each ring along the direction of travel.
            g.fillArc(renderX - r * cursorX - (diameter / 2) + jittereX,
                      renderY - r * cursorY - (diameter / 2) + jittereY,
                      diameter, diameter, 0, 360);
        }
    }

    public static final void drawTrail(final int renderX, final int renderY, final long cursor, final int[] colors)
    {
        final Graphics g = graphics;
        final int phaseCount = colors.length;
        int phaseOffset = tickCount % phaseCount;
        // A negative tickCount gives a negative remainder, and this clamp keeps the palette
        // index at 0 instead.
        if (phaseOffset < 0)
            phaseOffset = 0;
        final int angle = pointAngle(cursor);
        final int stepLength = fixedToPixel(Projectile.MID_TRAIL_LENGTH);
        // The zig-zag amplitude is random each frame, from 1 up to the length of one step.
        final int amplitude = 1 + randomBelow(stepLength);
        // Adding 90 turns the direction sideways, so swingX/swingY are the perpendicular zig-zag
        // offsets and stepX/stepY are the step along the path.
        final int swingX = cosScaled(angle + 90, amplitude);
        final int swingY = scaleSine(angle + 90, amplitude);
        final int stepX = cosScaled(angle, stepLength);
        final int stepY = scaleSine(angle, stepLength);
        int lastX = renderX;
        int lastY = renderY;
        int lastX1 = renderX;
        int lastY1 = renderY;

        // Two zig-zag lines in opposite phase.
        for (int trail = 1; trail < 5; ++trail)
        {
            g.setColor(colors[phaseOffset]);
            // Odd steps swing to one side and even steps to the other, which gives the zig-zag.
            int nextX = renderX - trail * stepX + ((trail & 1) == 1 ? -swingX : swingX);
            int nextY = renderY - trail * stepY + ((trail & 1) == 1 ? -swingY : swingY);
            drawLine(g, lastX, lastY, nextX, nextY);

            // The second line uses the mirrored palette index. Example: 4 colours and phaseOffset
            // 1 give index 2.
            g.setColor(colors[phaseCount - 1 - phaseOffset]);

            // The second line swings the opposite way at half amplitude, so the two lines cross
            // between steps.
            int nextX1 = renderX - trail * stepX + (((trail & 1) == 1 ? swingX : -swingX) >> 1);
            int nextY1 = renderY - trail * stepY + (((trail & 1) == 1 ? swingY : -swingY) >> 1);
            drawLine(g, lastX1, lastY1, nextX1, nextY1);

            lastX = nextX;
            lastY = nextY;
            lastX1 = nextX1;
            lastY1 = nextY1;
        }
    }

    public static final void drawLink(
            final int renderX,
            final int renderY,
            final long cursor, final long burst)
    {
        // The doubled vector gives a longer outline. Four black lines, from two parallel origins
        // one direction step apart, draw it at both lengths.
        final long doubled = scalePoint(cursor, 2);
        final int cursorX = fixedToPixel(pointX(doubled));
        final int cursorY = fixedToPixel(pointY(doubled));
        // The offset direction is the travel direction rotated by turnLeft, so the second line
        // runs parallel to the first.
        final int levelDir = turnLeft(pointDirection(doubled));
        final int levelDirX = directionDx(levelDir);
        final int levelDirY = directionDy(levelDir);

        drawVectorLine(renderX + levelDirX, renderY + levelDirY, doubled, 0);

        drawVectorLine(renderX, renderY, doubled, 0);

        drawVectorLine(renderX + levelDirX, renderY + levelDirY, cursor, 0);

        drawVectorLine(renderX, renderY, cursor, 0);

        // The tip colour stays pure red until tickCount passes 10 and then gains green. Example:
        // tickCount 15 gives 76, so the colour is 0xFF4C00.
        int shade = 153 * (tickCount - 10) / 10;

        shade = (0 > shade) ? 0 : shade;

        final Graphics g = graphics;
        g.setColor(0xFF0000 | shade << 8);

        g.fillRect(renderX - cursorX, renderY - cursorY, 2, 2);

        // 5 gray dots.
        for (int step = 0; step < 5; ++step) {
            // Each dot gets a random gray that tends to get lighter further out. Example: step 2
            // with a random factor of 4 gives 153*8/10 = 122, so the colour is 0x7A7A7A.
            shade = 153 * (step * (randomBelow(3) + 3)) / 10;

            shade = (0 > shade) ? 0 : shade;

            g.setColor(shade << 16 | shade << 8 | shade);

            // The dots sit at steps 1 to 5 of the burst vector from the tip of the cursor line,
            // and grow from 2 to 6 pixels across.
            final long cursor1 = scalePoint(burst, step + 1);
            final int cursorX1 = fixedToPixel(pointX(cursor1));
            final int cursorY1 = fixedToPixel(pointY(cursor1));
            final int dotSize = step + 2;
            g.fillArc(renderX + cursorX1 - dotSize / 2 - cursorX,
                    renderY + cursorY1 - dotSize / 2 - cursorY, dotSize, dotSize, 0, 360);
        }
    }

    public static final void drawSparkles(final int renderX, final int renderY)
    {
        final Graphics g = graphics;
        final int radius = 5;
        // The angle moves 32 units per cycle step. The three sparkles, 120 apart, circle the point
        // at radius 5.
        final int angle = tickCount * 32;

        // Draw three sparkles at 120 degrees out of phase.
        for (int count = 0; count < 3; ++count)
        {
            final int offsetY = cosScaled(angle + count * 120, radius);
            final int offsetX = scaleSine(angle + count * 120, radius);

            g.setColor(0xFF3311);
            // Each sparkle is a 3x3 square centred on its orbit position.
            g.fillRect(renderX + offsetX - 1, renderY + offsetY - 1, 3, 3);
        }
    }

    private static final void redrawTilesOverSprite(final int x, final int y, final int width,
            final int height, final int coverWidth, final int coverHeight)
    {
        // Saved here and restored at the end so the clipRect below does not leak to later drawing.
        saveClip(graphics);

        final int bottom = y + height;
        final int right = x + width;

        // Shift binds more loosely than minus, so this is (bottom - coverHeight) >> 4. Tile rows
        // are pixel/16 plus one. Example: bottom 40 and coverHeight 20 give rows 2 to 3.
        final int firstRow = (bottom - coverHeight >> 4) + 1;
        final int lastRow = (bottom >> 4) + 1;
        final int firstColumn = (right - coverWidth >> 4) + 1;
        final int lastColumn = (right >> 4) + 1;

        clipRect(graphics, right - coverWidth, bottom - coverHeight, coverWidth, coverHeight);

        // Redraw the tiles of the column and the row along the far edges.
        final int columnX = lastColumn * 16;
        for (int row = firstRow; row <= lastRow; ++row)
        {
            final byte tile = getTerrainAt(lastColumn, row);
            // Only tiles for which getTileKind returns 1 are drawn over the button.
            if (getTileKind(tile, getCell(lastColumn, row)) == 1)
            {
                drawTile(graphics, tile, lastColumn, row, columnX, row * 16);
            }
        }

        final int rowY = lastRow * 16;
        for (int column = firstColumn; column <= lastColumn; ++column)
        {
            final byte tile = getTerrainAt(column, lastRow);
            if (getTileKind(tile, getCell(column, lastRow)) == 1)
            {
                drawTile(graphics, tile, column, lastRow, column * 16, rowY);
            }
        }

        restoreClip(graphics);
    }

    public static final void drawAimMarker(Projectile actor, int actorScreenX, int actorScreenY)
    {
        // The ring radius pulses with the draw counter.
        int arcSize = 5 + absInt(scaleSine(getClockValue() / 3, 4));
        actorScreenY -= 5;
        // hasActorAt, isBorrowing and hasClearLine together choose the ring colour below.
        final boolean unitAtTarget = hasActorAt(actor.getTileX(), actor.getTileY());
        final boolean useOrder = getCurrentActor().isBorrowing();
        int shade;

        if (0 > (shade = 34 * (arcSize / 2)))
            shade = 0;

        final Graphics g = Main.graphics;
        g.setColor(0xFF0000 | shade << 8);

        if (actor.hasClearLine)
        {
            // For a cursor with hasClearLine set, the ring is red-tinted over an actor, green when
            // the selected unit has no Use order (isBorrowing, orderType 3), and blue otherwise. A
            // cursor without hasClearLine gets a gray ring.
            if (unitAtTarget)
                g.setColor((shade + 102) << 16);
            else if (!useOrder)
                g.setColor(shade << 8);
            else
                g.setColor(shade);
        }
        else
            g.setColor(shade << 16 | shade << 8 | shade);

        int tickLength = 4;
        // When the cursor is farther out than its range, the ring grows by the excess capped by
        // minInt at 8, and the ticks lengthen by half of it. Example: an excess of 6 gives
        // arcSize + 6 and ticks 7 long.
        if (actor.distance > actor.range)
        {
            final int extra = minInt(actor.distance - actor.range, 8);
            arcSize += extra;
            tickLength = 4 + (extra >> 1);
        }

        g.drawArc(actorScreenX - arcSize, actorScreenY - arcSize,
                2 * arcSize, 2 * arcSize, 0, 360);

        // The second and third arcs are one pixel wider and one pixel taller, which makes the ring
        // look thicker.
        g.drawArc(actorScreenX - arcSize - 1, actorScreenY - arcSize,
                2 * arcSize + 2, 2 * arcSize, 0, 360);

        g.drawArc(actorScreenX - arcSize, actorScreenY - arcSize - 1,
                2 * arcSize, 2 * arcSize + 2, 0, 360);

        // Draw the crosshair ticks around the ring.
        if (!useOrder)
        {
            g.fillRect(actorScreenX - arcSize - tickLength, actorScreenY, tickLength, 1);
            g.fillRect(actorScreenX + arcSize, actorScreenY, tickLength, 1);
            g.fillRect(actorScreenX, actorScreenY - arcSize - tickLength, 1, tickLength);
            g.fillRect(actorScreenX, actorScreenY + arcSize, 1, tickLength);
        }
    }

    public static final void drawUnitLabel(Entity labelDrawActor, int actorScreenX, int actorScreenY)
    {
        actorScreenY -= 4;

        // Shows the entity's level as a number drawn over sprite 15.
        final String label = String.valueOf(labelDrawActor.level);

        drawFrameAt(graphics, 15, actorScreenX, actorScreenY, 0);

        drawString(2, label, actorScreenX, actorScreenY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static final void drawShadow(final int x, int y)
    {
        --y;
        // Sprite 26 is centred 8 pixels in from the button origin and one pixel higher.
        drawFrameAt(graphics, 26, x + 8, y + 8, 0);
    }

    public static final void drawMoveCursor(Entity labelDrawActor, int actorScreenX, int actorScreenY)
    {
        actorScreenY -= 5;

        final Unit target = findUnitAt(labelDrawActor.getTileX(), labelDrawActor.getTileY());

        final Graphics g = graphics;

        // The crosshair is green-yellow over a player-owned unit and light blue over anything
        // else, including empty tiles.
        final int labelColor = (null != target && target.isPlayerOwned) ? 0xBBFF33 : 0x88BBDD;

        g.setColor(labelColor);

        // Four 5-pixel bars leave a gap around the centre point, one on each side.
        g.fillRect(actorScreenX - 5 - 4, actorScreenY - 1, 5, 2);
        g.fillRect(actorScreenX + 5, actorScreenY - 1, 5, 2);

        g.fillRect(actorScreenX - 1, actorScreenY - 5 - 4, 2, 5);
        g.fillRect(actorScreenX - 1, actorScreenY + 5, 2, 5);
    }

    public static final void drawPlusMarker(Projectile actor, int actorScreenX, int actorScreenY)
    {
        actorScreenY -= 8;
        actorScreenX -= 4;

        final Unit target = findUnitAt(actor.getTileX(), actor.getTileY());

        int fillColor;
        final Graphics g = graphics;

        if (null != target && target.isOwned())
        {
            // When the selected unit's state is 10, pulseColor is used for the box colour.
            // Otherwise the box is plain white.
            g.setColor(getCurrentActor().stateType == 10 ? pulseColor(0xFFFFFF, 0) : 0xFFFFFF);
            drawLine(g, actorScreenX - 6 + 1, actorScreenY - 5, actorScreenX + 4, actorScreenY - 5);
            // The box is a filled 12x8 rectangle with a one-pixel-shorter line above and below it,
            // so its corners look rounded.
            g.fillRect(actorScreenX - 6, actorScreenY - 5 + 1, 12, 8);
            drawLine(g, actorScreenX - 6 + 1, actorScreenY + 5 - 1, actorScreenX + 4, actorScreenY + 5 - 1);
            // A plus sign is drawn last in every case: red over an active unit or an in-range
            // cursor, black otherwise.
            fillColor = 0xCC0000;
        }
        else if (actor.inRange)
        {
            fillColor = 0xCC0000;
        }
        else
        {
            fillColor = 0;
        }

        g.setColor(fillColor);
        g.fillRect(actorScreenX - 6 + 1, actorScreenY - 1, 10, 2);
        g.fillRect(actorScreenX - 1, actorScreenY - 5 + 1, 2, 8);
    }

    /**
     * Draw an actors health bar
     */
    public static final void drawHealthBar(Unit healthInfoActor, int actorScreenX, int actorScreenY, int hp, int maxHP, int hpColor)
    {
        final boolean active = healthInfoActor.isOwned();
        final Graphics g = graphics;

        // The bar shows for active or ready units, or for every unit while revealAllUnits is set. The
        // status icons below are drawn in all cases.
        if (active || healthInfoActor.spotted || revealAllUnits)
        {
            g.setColor(0x0);
            final int left = actorScreenX - 6;
            drawLine(g, left + 1, actorScreenY - 4, left + 10, actorScreenY - 4);
            drawLine(g, left + 1, actorScreenY - 1, left + 10, actorScreenY - 1);
            g.fillRect(left, actorScreenY - 3, 12, 2);

            g.setColor(hpColor);

            // Fill width runs from 1 to 10 pixels. Example: hp 5 of maxHP 10 gives 1 + 45/10 = 5.
            // maxHP must not be zero.
            g.fillRect(actorScreenX - 6 + 1, actorScreenY - 3, 1 + 9 * hp / maxHP, 2);
        }

        drawEntityIcons(healthInfoActor, actorScreenX - 1, actorScreenY - 1);
    }

    private static final void drawEntityIcons(Unit healthInfoActor, int actorScreenX, int actorScreenY)
    {
        final Graphics g = graphics;

        // Three dots circling below the unit.
        if (healthInfoActor.hasRested)
        {
            // The three dots are 120 apart on a radius-8 circle centred 5 pixels below the icon
            // point.
            final int angle = getClockValue() / 3;
            final int centerY = actorScreenY + 5;
            g.setColor(0xFFFF55);
            g.fillRect(actorScreenX - scaleSine(angle, 8), centerY - cosScaled(angle, 8), 2, 2);
            g.fillRect(actorScreenX - scaleSine(angle - 120, 8), centerY - cosScaled(angle - 120, 8), 2, 2);
            g.fillRect(actorScreenX - scaleSine(angle - 240, 8), centerY - cosScaled(angle - 240, 8), 2, 2);
        }

        if (healthInfoActor.hasTargetInSight())
            drawMarker(actorScreenX, actorScreenY);

        // A rank of 0 or more shows an animated sprite 88. Frames 0 to 2 step every two cycle
        // ticks and move 2 pixels down-right per frame.
        if (healthInfoActor.rank >= 0)
        {
            actorScreenY += 6;

            switch ((tickCount / 2) % 3)
            {
                case 0:
                    drawFrameAt(g, 88, actorScreenX - 4, actorScreenY - 4, 0);
                    break;
                case 1:
                    drawFrameAt(g, 88, actorScreenX - 2, actorScreenY - 2, 1);
                    break;
                case 2:
                    drawFrameAt(g, 88, actorScreenX, actorScreenY, 2);
                    break;
                // Only reached if tickCount is negative, because the remainder is then negative.
                // Nothing is drawn in that case.
                default:
                    return;
            }
        }
    }

    public static final void drawMarker(final int renderX, final int renderY)
    {
        // Alternates between 0 and 1 every two cycle steps, so sprite 22 bobs up-left by one
        // pixel.
        final int heightAnim = ((tickCount / 2) & 1);

        drawFrame(graphics, 22, renderX - heightAnim - 5, renderY - heightAnim - 16);
    }

    /**
     * Shows a hint box over the selected unit when it faces a terrain or cell kind that has a hint
     * (strings 205 to 207).
     */
    private static final void drawTooltip()
    {
        final Unit actor = getCurrentActor();
        // A hint is shown only when the selected unit is active, idle in state 0, alive, has no
        // pending move, and canUseTile allows its front tile.
        if (null == actor || !actor.isOwned()
                || !canUseTile(actor, actor.getFrontX(), actor.getFrontY())
                || actor.stateType != 0
                || actor.isAiming() || actor.isDead())
            return;

        String message = null;

        final byte terrain = actor.getFrontTerrain();

        // Terrain codes 56/58/60 and 57/59/61 map to strings 205 and 206. If neither matches,
        // front cells 30 to 33 map to string 207. Any other front tile shows no hint.
        if (56 == terrain || 58 == terrain || 60 == terrain)
        {
            message = getString(205);
        }
        else if (57 == terrain || 59 == terrain || 61 == terrain)
        {
            message = getString(206);
        }
        else
        {
            final byte cell = getCell(actor.getFrontX(), actor.getFrontY());
            if (cell >= 30 && cell <= 33)
            {
                message = getString(207);
            }
        }
        if (message == null)
            return;

        int renderX = actor.pixelX;
        int renderY = actor.pixelY;
        // The box sits below the unit when facing 4, and 34 pixels above it otherwise. Facings 8
        // and 2 also shift it 16 pixels left or right.
        if (actor.direction == 4)
            renderY += 16;
        if (actor.direction == 1)
            renderY -= 34;
        if (actor.direction == 8)
        {
            renderX -= 16;
            renderY -= 34;
        }
        if (actor.direction == 2)
        {
            renderX += 16;
            renderY -= 34;
        }

        final int textWidth = measureText(0, message);
        final int textHeight = getFontHeight(0);

        // Keep the box inside the visible part of the map.
        final int boxX = clampInt(renderX - (textWidth >> 1), viewLeft + 5, viewLeft + mapViewWidth - (textWidth + 8));
        // If the text is wider than the viewport, clampInt's bounds cross. Its behaviour then
        // decides where the box lands.
        final int boxY = clampInt(renderY, viewTop + 3, viewTop + mapViewHeight - (textHeight + 4));

        final Graphics g = Main.graphics;
        g.setColor(0x0);
        drawLine(g, boxX - 5, boxY - 3, boxX + textWidth + 6, boxY - 3);
        g.fillRect(boxX - 6, boxY - 2, textWidth + 14, textHeight + 6);
        drawLine(g, boxX - 5, boxY + textHeight + 4, boxX + textWidth + 6, boxY + textHeight + 4);
        // The black box extends 6 pixels left of the text and 8 right, with a one-pixel-shorter
        // line above and below it.
        drawWrappedText(g, boxX, boxY, textWidth + 1, textHeight, message, 0, 0, 6);
    }

    /** Draws falling particles; a particle with a negative position waits to respawn at an edge. */
    public static final void drawRain()
    {
        // Lazy setup on the first call. It needs mapViewWidth and mapViewHeight to be positive, since they
        // bound the random positions.
        if (Main.rainXs == null)
        {
            Main.rainXs = new int[16];
            rainYs = new int[16];
            for (int i = 0; i < 16; i++)
            {
                Main.rainXs[i] = randomBelow(mapViewWidth);
                rainYs[i] = randomBelow(mapViewHeight);
            }
        }
        final int tick = getClockValue();
        final Graphics g = Main.graphics;
        g.setColor(0xFFFFFF);
        // All particles drift together diagonally. Example: tick 300 with framePeriod 60 gives
        // drift 10 pixels.
        final int drift = (tick << 1) / framePeriod;
        for (int index = 0; index < 16; index++)
        {
            if (rainXs[index] >= 0)
            {
                final int baseX = (rainXs[index] + drift) % mapViewWidth;
                final int baseY = (rainYs[index] + drift) % mapViewHeight;
                // Higher-indexed particles sway faster and wider, since both the sine speed and
                // amplitude grow with the index.
                final int dropY = baseY + scaleSine(drift * ((index >> 2) + 1), index >> 1);
                final int dropX = baseX - scaleSine(drift * ((index >> 2) + 1), index >> 1);
                // Converts the viewport position to a map tile, using the same 16-pixel offset as
                // the tile indexing in redrawTilesOverSprite.
                final byte tile = getTerrainAt(pixelToFixed(viewLeft + dropX + 16) / 65536, pixelToFixed(viewTop + dropY + 16) / 65536);
                // Particles are hidden over tiles above 31, except tile 74, but keep their slot.
                if (tile > 31 && tile != 74)
                    continue;
                g.fillRect(dropX, dropY, 2, 2);
                // A 2% chance per frame sends a visible particle into the waiting state.
                if (randomBelow(100) >= 2)
                    continue;
                rainXs[index] = -1;
            }
            else
            {
                // Waiting entries count further down each frame, and each has a 15% chance per
                // frame to respawn.
                rainXs[index]--;
                if (randomBelow(100) >= 15)
                    continue;
                // One random value picks the spawn edge in proportion to its length. Values above
                // mapViewWidth go on the right edge and the rest on the bottom edge, both offset against
                // the current drift.
                final int spawn = randomBelow(mapViewWidth + mapViewHeight);
                if (spawn > mapViewWidth)
                {
                    rainXs[index] = mapViewWidth - drift % mapViewWidth;
                    rainYs[index] = spawn - mapViewWidth;
                }
                else
                {
                    rainXs[index] = spawn;
                    rainYs[index] = mapViewHeight - drift % mapViewHeight;
                }
            }
        }
    }

    public static final void scrollRain(int shiftX, int shiftY)
    {
        // Only runs in a rainy mission, and only after drawRain has allocated the particle arrays.
        if (!isRainyMission())
            return;

        shiftX = fixedToPixel(shiftX);
        shiftY = fixedToPixel(shiftY);

        for (int c = 0; c < 16; ++c)
        {
            if (0 != shiftX && rainXs[c] >= 0)
            {
                // Shifting particles against the camera movement keeps them fixed relative to the
                // map. One add or subtract wraps the value back into the viewport, which is enough
                // for shifts smaller than the viewport. Waiting (negative) entries keep their count.
                rainXs[c] -= shiftX;
                if (0 > rainXs[c])
                    rainXs[c] += mapViewWidth;
                if (rainXs[c] >= mapViewWidth)
                    rainXs[c] -= mapViewWidth;
            }

            if (0 != shiftY)
            {
                rainYs[c] -= shiftY;
                if (0 > rainYs[c])
                    rainYs[c] += mapViewHeight;
                if (rainYs[c] >= mapViewHeight)
                    rainYs[c] -= mapViewHeight;
            }
        }
    }

    public static void loadRestartResources()
    {
        // The skirmish and campaign entries differ only in the first argument to updateLoading. The
        // command is issued only when that call returns true.
        if (updateLoading(7, -1, -1, true, false))
        {
            synchronized (lock) {
                handleCommand(63);
            }
        }
    }

    public static void loadMenuResources() {

        if (updateLoading(1, -1, -1, true, false))
        {
            synchronized (lock) {
                handleCommand(63);
            }
        }
    }

    public static boolean loadNextFourthStageItem()
    {
        return false;
    }

    public static int countFourthStageItems()
    {
        return 0;
    }

    public final void resetDataFlag(String name)
    {
        // Any record name other than "gamedata" leaves the saved-mission flag unchanged.
        if (name.equals("gamedata"))
            savedMissionExists = false;
    }

    public static int loadRecord(String name, byte[] data, int start)
    {
        if (name.equals("gamedata"))
        {
            // The gamedata layout is totalScore as a 4-byte int, then the state block, then a flag
            // byte where 0 means a saved mission exists (savedMissionExists, read by hasSavedGame), then the
            // savedMissionLevel byte. The returned value is the offset just past them.
            int pos = readSettings(data, readTotalScore(data, start));
            savedMissionExists = (data[pos++] == 0);
            savedMissionLevel = data[pos++];
            return pos;
        }

        if (name.equals("skirmishfile"))
        {
            // Skirmish records are read entirely by readSkirmishRecord, which also supplies the returned
            // offset.
            return readSkirmishRecord(data, start);
        }

        // Returns 0 for an unknown record name without reading any data.
        return 0;
    }

    /**
     * For "gamedata" it writes the header, then the state, then two bytes, and returns the offset
     * after them: if writeSettings returns 40, bytes 40 and 41 are written and 42 is returned. For
     * "skirmishfile" it returns writeSkirmishRecord's result, and for any other name 0. The identifier must
     * not be null, since equals is called on it.
     */
    public static int writeRecordData(String identifier, byte[] data, int offset) {
        if (identifier.equals("gamedata")) {
            offset = writeSettings(data, writeTotalScore(data, offset));
            data[offset++] = savedMissionExists ? (byte) 0 : (byte) 1;
            data[offset++] = (byte) savedMissionLevel;
        } else if (identifier.equals("skirmishfile")) {
            offset = writeSkirmishRecord(data, offset);
        } else {
            offset = 0;
        }
        return offset;
    }

	public final int drawTaggedText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		// Empty text returns 0 at once and leaves the colour unchanged.
		if (length == 0) {
			return 0;
		}
		// Accepts either a String or a char[]; any other object type throws ClassCastException at
		// the cast.
		boolean stringChars = false;
		String s = null;
		char[] c = null;

		if (stringChars = (text instanceof String)) {
			s = (String) text;
		} else
		{
			c = (char[]) text;
		}
		char cc;

		// The colour comes from the nearest tag before the position on the same line
		int targetColor = 0x00FFFFFF;
		// The scan includes the start position itself, so a tag at start colours that character.
		// For example, in "R}abc" from start 3 it reaches '}' at index 1, reads 'R' before it and
		// picks 0xCC0000.
		for (int i = start; i >= 0; i--) {
			cc = stringChars ? s.charAt(i) : c[i];
			if (cc == '¤') {
				targetColor = 0x0088BBDD;
				break;
			} else if (cc == '=') {
				targetColor = 0x00CC0000;
				break;
			} else if (cc == '}') {
				// The checked character is replaced by the one before the brace, so the line-break
				// test below also looks at that earlier character.
				cc = stringChars ? s.charAt(i-1) : c[i-1];
				if (cc == 'D') {
					targetColor = 0x008844EE;
					break;
				} else if (cc == 'I') {
					targetColor = 0x0088BBDD;
					break;
				} else if (cc == 'R') {
					targetColor = 0x00CC0000;
					break;
				}
			}
			// A line break or '|' ends the search, so tags on earlier lines never carry over and
			// the default white stays.
			if (cc == '\n' || cc == '\r' || cc == '|') {
				break;
			}
		}
		g.setColor(targetColor);
		return drawHighlightedText(g, text, start, length, x, y, anchor);
	}

	/**
	 * Fills a background behind each word in the colour already set on g, then draws the text over
	 * it with font 5 and returns drawText's result.
	 */
	private static int drawHighlightedText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		int targetX = x;
		int targetY = y;
		int r = fontByte(5, 3);
		int sb = fontByte(5, 4);
		// The fill rows start one font byte (index 3) below y, matching the inset that textHeight
		// removes.
		int rowY = targetY + r;
		int fontHeight = getFontHeight(5);
		// Anchor bits follow the MIDP Graphics constants: 8 right and 1 centre move x back by the
		// full or half text width, and 32 bottom, 2 centre and 64 baseline move the row up.
		if ((anchor & Graphics.RIGHT) > 0) {
			targetX -= measureText(5, text, start, length);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			targetX -= measureText(5, text, start, length) / 2;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			rowY -= fontHeight;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			rowY -= fontHeight / 2;
		} else if ((anchor & Graphics.BASELINE) > 0) {
			rowY -= (fontHeight - sb);
		}
		boolean stringChars = false;
		String s = null;
		char[] c = null;
		if (stringChars = (text instanceof String)) {
			s = (String) text;
		} else
		{
			c = (char[]) text;
		}
		char cc;
		// Spaces flush the word width gathered so far as one rectangle and skip their own width,
		// which leaves gaps between words.
		int endPos = start + length;
		int w = 0, charWidth = 0;
		int rowHeight = textHeight();
		// Fill the background of each word, breaking the fill at spaces
		for (int i = start; i < endPos; i++) {
			cc = stringChars ? s.charAt(i) : c[i];
			charWidth = fontCharWidth(5, cc);
			// The last character gets no advance added, so the fill ends at its glyph edge.
			if (i < endPos - 1) {
				charWidth += charSpacing(5, cc);
			}
			if (cc == 32) {
				if (w > 0) {
					g.fillRect(targetX, rowY, w, rowHeight);
				}
				targetX += w + charWidth;
				w = 0;
				continue;
			}
			// Characters with a glyph also get their own fill, offset by font byte 6 and as tall
			// as frameHeight gives for font byte 9.
			if (hasOverlayGlyph(5, cc)) {
				int by = fontByte(5, 6);
				int h = frameHeight(fontByte(5, 9));
				g.fillRect(targetX + w, rowY + by, charWidth, h);
			}
			w += charWidth;
		}
		// Flushes the last word, which has no trailing space to trigger the fill in the loop.
		if (w > 0) {
			g.fillRect(targetX, rowY, w, rowHeight);
		}
		// Passes the original x and y, so the font routine does its own anchoring instead of
		// reusing the values adjusted above.
		return drawText(5, g, text, start, length, x, y, anchor);
	}

	/**
	 * Font 5's height with font bytes 3 and 4 taken off, which gives the height of each word's
	 * background fill.
	 */
	public static int textHeight() {
		int r = fontByte(5, 3);
		int sb = fontByte(5, 4);
		return getFontHeight(5) - r - sb;
	}

	public final int drawDimText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		// Uses the same colour the 'D}' tag selects in drawTaggedText.
		g.setColor(0x008844EE);
		return drawHighlightedText(g, text, start, length, x, y, anchor);
	}

	/**
	 * Draws a triangle pointing down: i grows by 2 while y grows by 1, so each row is two pixels
	 * shorter and starts one pixel further right. With clipWidth 7 the rows span 0-6, 1-5, 2-4 and
	 * 3-3, so there are ceil(clipWidth/2) rows.
	 */
	public static final void drawArrowDown(int color) {
        final Graphics gr = graphics;
        gr.setColor(color);
        int x;
        int y;
        int endX;
        y = 0;
        for (int i = 0; i < clipWidth; y++) {
            x = y;
            endX = x + (clipWidth - i - 1);
            drawHorizontalLine(gr, x, y, endX);
            i += 2;
        }
    }

	/**
	 * Same rows as drawArrowDown but counted up from clipHeight-1, giving a triangle that points
	 * up.
	 */
	public static final void drawArrowUp(int color) {
        final Graphics gr = graphics;
        gr.setColor(color);
        int x;
        int y;
        int endX;
        y = 0;
        for (int i = 0; i < clipWidth; y++) {
            x = y;
            endX = x + (clipWidth - i - 1);
            drawHorizontalLine(gr, x, clipHeight - y - 1, endX);
            i += 2;
        }
    }

	/**
	 * Vertical counterpart of the horizontal triangles: one column per step, each spanning two
	 * pixels fewer of clipHeight.
	 */
	public static final void drawArrowRight(int color) {
        final Graphics gr = graphics;
        gr.setColor(color);
        int y;
        int x;
        int endY;
        final int max = clipHeight;
        x = 0;
        for (int i = 0; i < max; x++) {
            y = x;
            endY = y + (max - i - 1);
            drawVerticalLine(gr, y, x, endY);
            i += 2;
        }
    }

	/**
	 * Same as drawArrowRight but with columns counted leftward from clipWidth-1.
	 */
	public static final void drawArrowLeft(int color) {
        final Graphics gr = graphics;
        gr.setColor(color);
        int y;
        int x;
        int endY;
        final int max = clipHeight;
        x = 0;
        for (int i = 0; i < max; x++) {
            y = x;
            endY = y + (max - i - 1);
            drawVerticalLine(gr, clipWidth - y - 1, x, endY);
            i += 2;
        }
    }

	/**
	 * Fills every column but the outer two, then draws those columns one pixel short at each end,
	 * so the four corner pixels stay unpainted.
	 */
	public static final void drawFrameEdges(int color) {
		final Graphics g2 = graphics;
		g2.setColor(color);
		g2.fillRect(1, 0, clipWidth - 2, clipHeight);
		drawLine(g2, 0, 1, 0, clipHeight - 2);
		drawLine(g2, clipWidth - 1, 1, clipWidth - 1, clipHeight - 2);
	}

	/**
	 * Draws a three-pixel band at the top and bottom; the bottom band keeps the top colour when
	 * bottomPlain is true and uses 0x8844EE otherwise.
	 */
	public static final void drawBars(boolean bottomPlain) {
		final Graphics g = Main.graphics;
		g.setColor(0x0088BBDD);
		g.fillRect(0, 0, clipWidth, 3);
		if (!bottomPlain) {
			g.setColor(0x008844EE);
		}
		g.fillRect(0, Main.clipHeight - 3, clipWidth, 3);
	}

	/**
	 * -1 selects the default 0x8844EE; after the fill, each corner pixel is set to black by a
	 * zero-length line.
	 */
	public static final void fillBorder(int color) {
        Graphics g = Main.graphics;
        int fillColor = color == -1 ? 0x008844EE : color;
        g.setColor(fillColor);
        g.fillRect(0, 0, clipWidth, clipHeight);
        g.setColor(0x00000000);
        drawLine(g, 0, 0, 0, 0);
        drawLine(g, 0, clipHeight - 1, 0, clipHeight - 1);
        drawLine(g, clipWidth - 1, 0, clipWidth - 1, 0);
        drawLine(g, clipWidth - 1, clipHeight - 1, clipWidth - 1, clipHeight - 1);
    }

	/**
	 * Draws a one-pixel black frame just outside the rectangle, leaving its diagonal corner pixels
	 * unpainted.
	 */
	public static final void drawOutline(int x, int y, int width, int height) {
        final Graphics g = graphics;
        g.setColor(0);
        drawLine(g, x, y - 1, x + width - 1, y - 1);
        drawLine(g, x, y + height, x + width - 1, y + height);
        drawLine(g, x + width, y, x + width, y + height - 1);
        drawLine(g, x - 1, y, x - 1, y + height - 1);
    }

	/**
	 * Maps a unit type to a frame index for sprite 58. Negative input gives -1; 1-6 give 1; 7, 8
	 * and 9 give 4, 5 and 6; 10 repeats 8's value 5; 0 and anything above 14 give 0.
	 */
	public static final int unitIconFrame(int unitType) {
        if (unitType < 0) return -1;
        int row = 0;
        switch (unitType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: row = 1; break;
            case 7:
            case 8:
            case 9: row = 4 + (unitType - 7); break;
            case 10: row = 5; break;
            case 11: row = 8; break;
            case 12: row = 7; break;
            case 13: row = 3; break;
            case 14: row = 2; break;
            default: break;
        }
        return row;
    }

	public static final void initDots() {
		// x is kept below packedRectRWidth and y below packedRectTTop - 11, so the dots stay clear of
		// the frame drawn at packedRectTTop.
		for (int i = 0, count = 22; i < count; i++) {
			dotPositions[i << 1] = randomBelow(LayoutMetrics.packedRectRWidth);
			dotPositions[(i << 1) + 1] = randomBelow(LayoutMetrics.packedRectTTop - 11);
		}
		dotsReady = true;
	}

	public static void drawLoadingScreen() {
		if (!dotsReady) {
			initDots();
		}
		// Read before any drawing, so the menu overlay at the end depends on the counter as it
		// stood on entry.
		boolean preLoading = getStackSize() != 0;
		final Graphics gr = Main.graphics;
		final int timer = getClockTime();
		applyClipRect(LayoutMetrics.packedRectR);
		fillBackground(0);

		int px;
		int py;
		int val;
		int i = 0;
		for (int j = 0; j < 22; j++) {
			px = dotPositions[i++];
			py = dotPositions[i++];
			// Twinkling dot
			val = 0xBB + scaleSine((timer / 5) + (j * 22), 0x44);
			gr.setColor(val << 16 | val << 8 | val);
			gr.fillRect(px, py, 1, 1);
		}

		// For example, a clipWidth of 176 gives radius 16, so the disc is 32 pixels across and the
		// rim disc behind it is 36.
		int radius = clipWidth / 11;
		// Disc with a darker rim
		gr.setColor(0x00884422);
		gr.fillArc(
			LayoutMetrics.part24Left + (LayoutMetrics.part24Width >> 2) - 2,
			LayoutMetrics.part24Top + (LayoutMetrics.part24Height >> 2) - 2,
			2 * radius + 4,
			2 * radius + 4,
			0,
			360
		);
		// The inner disc is drawn after the rim, two pixels in on each side, so only a two-pixel
		// ring of the darker colour shows.
		gr.setColor(0x00FFDD33);
		gr.fillArc(
			LayoutMetrics.part24Left + (LayoutMetrics.part24Width >> 2),
			LayoutMetrics.part24Top + (LayoutMetrics.part24Height >> 2),
			2 * radius,
			2 * radius,
			0,
			360
		);

		drawFrame(gr, 9, clipWidth >> 1, LayoutMetrics.packedRectTTop);

		// The menu is drawn inactive, so its row backgrounds and edge fill are not painted over
		// the loading art.
		if (preLoading) {
			instance.drawMenuList(false);
		}
		popClip();
	}

	/**
	 * Opens menuBox and, inside it, menuList; the last popClip closes menuBox after the
	 * arrows have pushed and popped their own areas.
	 */
	public final void drawMenuList(boolean isActive) {
        applyClipRect(LayoutMetrics.menuBox);
        if (isActive) {
            drawFrameEdges(0x00000000);
        }
        int selected = getCurrentValue();
        applyClipRect(LayoutMetrics.menuList);
        int count = getValueCount();
        // Scroll so that the selected row stays visible
        if (selected < firstVisibleRow) {
            firstVisibleRow = selected;
        }
        // For example, with visibleRows 3, a start of 0 and selected 5, the start becomes 3 and
        // rows 3-5 are drawn.
        if (selected >= firstVisibleRow + visibleRows) {
            firstVisibleRow = selected - visibleRows + 1;
        }
        // Keeps the window full near the end of the list: with 4 items, 3 visible and a start of
        // 3, the start drops to max(0, 1) = 1.
        if (firstVisibleRow + visibleRows > count) {
            firstVisibleRow = maxInt(0, count - visibleRows);
        }
        int visible = minInt(visibleRows, getValueCount());
        for (int i = 0, index = firstVisibleRow; i < visible; i++, index++) {
            instance.drawListItem(isActive, index, i);
        }
        popClip();
        // The up-pointing triangle appears only when rows are hidden above the window.
        if (firstVisibleRow > 0) {
            applyClipRect(LayoutMetrics.packedRectU);
            drawArrowUp(0x008844EE);
            popClip();
        }
        // The down-pointing triangle appears only when rows remain below the last visible one.
        if (firstVisibleRow < getValueCount() - visibleRows) {
            applyClipRect(LayoutMetrics.packedRectS);
            drawArrowDown(0x008844EE);
            popClip();
        }
        popClip();
    }

	/**
	 * getHeaderText() and then getFooterText() override everything; otherwise the mode decides,
	 * and any unlisted mode or row gives an empty string.
	 */
	public static String menuText(int currentItemIndex) {
		String s;
		if((s = getHeaderText()) != null) {
			return s;
		}
		if((s = getFooterText()) != null) {
			return s;
		}
		switch (getMode()) {
		case 5:
		case 4: {
			switch (currentItemIndex) {
			case 0:
				return getString(104 + difficultySetting);
			case 1:
				// Volume 0 picks string 101 and any other volume string 100, the same choice
				// drawListItem makes for the sound row.
				return getString(getSfxVolume() == 0 ? 101 : 100);
			default:
				return "";
			}
		}

		case 19:
			return getString(115 + currentItemIndex);

		default:
			return "";
		}
	}

	public static final void redrawMenu() {
		instance.drawMenuList(true);
	}

	/**
	 * The selected row uses font 0 and white triangles, and the others use font 1 and 0x8844EE.
	 */
	public final void drawListItem(boolean isActive, int itemIndex, int listIndex) {
		int fontIndex = 1;
		int arrowColor = 0x008844EE;
		if (itemIndex == getCurrentValue()) {
			fontIndex = 0;
			arrowColor = 0x00FFFFFF;
		}
		int rh = LayoutMetrics.menuRowHeight;
		// Mode 4 doubles the row height to make room for the value line drawn below each row. With
		// a row height of 12, row 2 then sits 48 pixels down, plus listTopMargin.
		if (getMode() == 4) {
			rh <<= 1;
		}
		applyClipRectAt(LayoutMetrics.menuRow, 0, listIndex * rh + listTopMargin);
		// In modes 2 and 33, the row whose message id is 49 shows string 103 with its tag replaced
		// by the current sound word.
		boolean showSfx = (getMode() == 2 || getMode() == 33) && (getCommandAt(itemIndex) == 49);
		applyClipRect(LayoutMetrics.packedRectK);
		if (isActive) {
			fillBackground(0);
        }
        String text;
        if (showSfx) {
            setText(getString(103));
            replacePlaceholder(textBuffer, 0, getString(getSfxVolume() == 0 ? 101 : 100));
            text = textBuffer.toString();
        } else {
            text = getStringForMode(itemIndex);
        }
        String label = text;
        // The match uses equals, so any row whose text equals string 79 is replaced, whichever
        // item it comes from.
        if (text.equals(getString(79))) label = currentText;
		drawAnchoredText(fontIndex, label, Graphics.HCENTER | Graphics.VCENTER);
		popClip();
		if (getMode() == 4) {
			applyClipRect(LayoutMetrics.packedRectA);
			drawArrowLeft(arrowColor);
			popClip();
			applyClipRect(LayoutMetrics.packedRectK2);
			drawArrowRight(arrowColor);
			popClip();
		}
		// Closes menuRow; the value line below opens its own area at the same row offset.
		popClip();
		if (getMode() == 4) {
			applyClipRectAt(LayoutMetrics.packedRectG2, 0, listIndex * rh + listTopMargin);
			fillBackground(0);
			String menuText = menuText(itemIndex);
			Main.drawWrappedText(graphics, 0, 0, clipWidth, clipHeight, menuText, fontIndex, fontIndex, 3);
			popClip();
		}
	}

	public static void drawTitle(String title) {
		applyClipRect(LayoutMetrics.titleBar);
		fillBackground(0);
		applyClipRect(LayoutMetrics.titleTextBox);
		drawAnchoredText(4, title, Graphics.HCENTER | Graphics.VCENTER);
		popClip();
		popClip();
	}

	public static void drawTopIcon() {
		applyClipRect(LayoutMetrics.packedRectG);
		drawFrame(graphics, 10,
			clipWidth / 2, LayoutMetrics.packedRectGHeight / 2);
		popClip();
	}

	/**
	 * Same bands as drawBars(true), but the area is cleared to black first.
	 */
	public static void drawTopBars() {
        applyClipRect(LayoutMetrics.contentArea);
        fillBackground(0x00000000);
        Graphics g = Main.graphics;
        g.setColor(0x0088BBDD);
        g.fillRect(0, 0, clipWidth, 3);
        g.setColor(0x0088BBDD);
        g.fillRect(0, clipHeight - 3, clipWidth, 3);
        popClip();
    }

	/**
	 * Skips everything, including the clear, when no pager is available.
	 */
	public static void drawPanelContent() {
		TextPager pager = getModeTextPager();
		if (pager != null) {
			applyClipRect(LayoutMetrics.packedRectL2);
			fillBackground(0);
			pager.paint(graphics);
			popClip();
		}
	}

	/**
	 * The top area shows the triangle only while TextPager.hasPreviousPage() is true, and the bottom
	 * area only while TextPager.hasMoreText() is true.
	 */
	public final void drawPanelFrames() {
		TextPager pager = getModeTextPager();
		if (pager != null) {
			applyClipRect(LayoutMetrics.packedRectH);
			drawUpArrowIfReady();
			popClip();
			applyClipRect(LayoutMetrics.packedRectV);
			drawDownArrowIfReady();
			popClip();
		}
	}

	private static void drawDownArrowIfReady() {
        if (!TextPager.hasMoreText()) return;
        drawArrowDown(0x0088BBDD);
    }

	private static void drawUpArrowIfReady() {
        if (!TextPager.hasPreviousPage()) return;
        drawArrowUp(0x0088BBDD);
    }

	public static void drawBlankHeader() {
		applyClipRect(LayoutMetrics.packedRectA2);
		fillBackground(0);
		popClip();
	}

	public static void drawBlankHeaderWithBar() {
        applyClipRect(LayoutMetrics.packedRectA2);
        fillBackground(0x00000000);
        popClip();
        applyClipRect(LayoutMetrics.packedRectI2);
        fillBackground(0x0088BBDD);
        popClip();
    }

	/**
	 * Unlike drawPanelContent, this paints getModeTextPager()'s result with no null check, so a pager
	 * must exist when it is called.
	 */
	public static void drawPanelPager(boolean drawEdges) {
		applyClipRect(LayoutMetrics.packedRectT);
		if (isFullRedraw()) {
			fillBackground(0);
			drawBars(false);
		}
		getModeTextPager().paint(graphics);
		popClip();
	}

	public static void drawCenteredTitle(String text) {
		applyClipRect(LayoutMetrics.packedRectT);
		if (isFullRedraw()) {
			fillBackground(0);
			drawBars(false);
		}
		applyClipRect(LayoutMetrics.packedRectF);
		drawWrappedText(graphics, 0, 0, clipWidth, clipHeight, text, 0, 0,
				Graphics.TOP | Graphics.HCENTER);
		popClip();
		popClip();
	}

	public static final void drawSoftKeys() {
		applyClipRect(LayoutMetrics.packedRectC2);
		fillBackground(0);
		applyClipRect(LayoutMetrics.packedRectQ);
		final String left = getLeftSoftKeyText();
		final String right = getRightSoftKeyText();
		// Bottom-left and bottom-right put the two soft-key labels in opposite corners.
		drawAnchoredText(4, left, Graphics.BOTTOM | Graphics.LEFT);
		drawAnchoredText(4, right, Graphics.BOTTOM | Graphics.RIGHT);
		popClip();
		popClip();
	}

	public static void drawProgressBar(String text) {
        if (text != null) {
            applyClipRect(LayoutMetrics.packedRectB);
            drawAnchoredText(4, text, Graphics.LEFT | Graphics.VCENTER);
            popClip();
        }
        applyClipRect(LayoutMetrics.packedRectY);
        fillBackground(0);
        Graphics g = Main.graphics;
        g.setColor(0x008844EE);
        g.drawRect(0, 0, clipWidth - 1, Main.clipHeight - 1);
        int total = loadStats[0];
        // done is capped at total so the bar never overflows its frame.
        int done = minInt(total, loadStats[1]);
        int barWidth;
        // Multiplies before dividing to keep precision: with clipWidth 100, total 8 and done 2,
        // the fill is 96*2/8 = 24 pixels.
        if (total > 0) {
            barWidth = (clipWidth - 4) * done / total;
        } else if (total != 0) {
            popClip();
            return;
        } else {
            // A total of 0 draws a full bar.
            barWidth = clipWidth - 4;
        }
        g.setColor(0x008844EE);
        g.fillRect(2, 2, barWidth, Main.clipHeight - 4);
        g.setColor(0x009966DD);
        // A two-pixel strip along the top of the fill adds a highlight.
        g.fillRect(2, 2, barWidth, 2);
        popClip();
    }

	public static void drawFooterText(String footerText) {
		applyClipRect(LayoutMetrics.packedRectF2);
		fillBackground(0);
		drawAnchoredText(4, footerText, Graphics.HCENTER | Graphics.VCENTER);
		popClip();
	}

	public final void drawUnitDetails() {
        // Drawn before the null check, so the header appears even when no unit is set.
        drawBlankHeaderWithBar();
        if (selectedUnit == null) {
            return;
        }
        applyClipRect(LayoutMetrics.unitIconBox);
        fillBorder(-1);
        drawFrameAt(graphics, 58, clipWidth >> 1, clipHeight >> 1, unitIconFrame(selectedUnit.unitType));
        popClip();
        drawOutline(LayoutMetrics.unitIconBoxLeft, LayoutMetrics.unitIconBoxTop, LayoutMetrics.unitIconBoxWidth, LayoutMetrics.unitIconBoxHeight);
        applyClipRect(LayoutMetrics.unitNameBox);
        fillBackground(0);
        drawAnchoredText(4, selectedUnit.getName(), Graphics.LEFT | Graphics.VCENTER);
        popClip();
        // Units of type 14 show no slot icons.
        if (selectedUnit.unitType != 14) {
            if (selectedUnit.getWeapon() >= 0) {
                applyClipRectAt(LayoutMetrics.equipSlot, 0, 0);
                fillBorder(-1);
                drawFrameAt(graphics, 59, clipWidth >> 1, clipHeight >> 1, selectedUnit.getWeapon());
                popClip();
                drawOutline(LayoutMetrics.equipSlotLeft, LayoutMetrics.equipSlotTop, LayoutMetrics.equipSlotWidth, LayoutMetrics.equipSlotHeight);
            }
            if (selectedUnit.getArmour() >= 0) {
                // The second slot is shifted by one slot width plus 2, and its outline uses the
                // same shift so it frames the same box.
                applyClipRectAt(LayoutMetrics.equipSlot, LayoutMetrics.equipSlotWidth + 2, 0);
                fillBorder(-1);
                drawFrameAt(graphics, 60, clipWidth >> 1, clipHeight >> 1, selectedUnit.getArmour());
                popClip();
                drawOutline(LayoutMetrics.equipSlotLeft + LayoutMetrics.equipSlotWidth + 2, LayoutMetrics.equipSlotTop, LayoutMetrics.equipSlotWidth, LayoutMetrics.equipSlotHeight);
            }
        }
    }

	public static void drawUnitHints() {
        // No unit (every unit of the active list dead), and units that are inactive or dead, show
        // nothing.
        Unit unit = getCurrentActor();
        if (unit == null || !unit.isOwned() || unit.isDead()) {
            return;
        }
        // The label line is hidden while Unit.skipAnimations is set; the info line is always drawn.
        if (!Unit.skipAnimations) {
            applyClipRect(LayoutMetrics.movesTextBox);
            drawAnchoredText(2, unit.label, Graphics.LEFT | Graphics.VCENTER);
            popClip();
        }
        applyClipRect(LayoutMetrics.healthTextBox);
        drawAnchoredText(2, unit.healthText, Graphics.RIGHT | Graphics.VCENTER);
        popClip();
    }

	public final void drawBackdropScreen(String titleText) {
		if (isFullRedraw()) {
			drawSoftKeys();
		}
		drawLoadingScreen();
		if (titleText != null) {
			drawTitle(titleText);
		} else {
			drawTopIcon();
		}
	}

	public final void drawMapScreen() {
        if (isFullRedraw()) {
            fillBackground(0);
        }
        drawMap();
		drawUnitHints();
		if (isFullRedraw()) {
			drawSoftKeys();
		}
		// The lower area shows renderText when hasText() is true, and the details of selectedUnit
		// otherwise.
		if (hasText()) {
			renderText();
		} else {
			drawUnitDetails();
		}
	}

	public final void showDialog(String title, String body, int idleTime) {
		showDialogFull(title, body, idleTime, true);
	}

	/**
	 * The panel arrows are redrawn on every call, while the header, bars, title, soft keys and
	 * body are drawn only on a repaint; without includeBody the body area is cleared to black.
	 */
	public final void showDialogFull(String title, String body, int idleTime, boolean includeBody) {
        if (isFullRedraw()) {
            drawBlankHeader();
            drawTopBars();
            if (title != null) {
                drawTitle(title);
            } else {
                drawTopIcon();
            }
            drawSoftKeys();
            if (includeBody) {
                drawPanelContent();
            } else {
                applyClipRect(LayoutMetrics.packedRectL2);
                fillBackground(0x00000000);
                popClip();
            }
        }
        drawPanelFrames();
    }

	public final void drawQuitQuestion() {
		if (isFullRedraw()) {
			fillBackground(0);
			drawBlankHeader();
			drawSoftKeys();
			applyClipRect(LayoutMetrics.contentArea);
			drawWrappedText(graphics, 0, 0, 176, 220, getString(189), 4, 4, 3);
			popClip();
		}
	}

	/**
	 * The header parts are drawn only on a repaint, but the menu list is redrawn on every call.
	 */
	public final void showListDialog(String title, String body, int idleTime) {
		if (isFullRedraw()) {
			drawBlankHeader();
			drawTopBars();
			if (title != null) {
				drawTitle(title);
			} else {
				drawTopIcon();
			}
			drawSoftKeys();
		}
		redrawMenu();
	}

	public final void drawMapMenu() {
		if (isFullRedraw()) {
			refreshPage();
		}
		drawMenuList(true);
	}

	public final void showTwoLines(String topText, String bottomText) {
		if (isFullRedraw()) {
			drawLoadingScreen();
			if (topText != null) {
				drawTitle(topText);
			} else {
				drawTopIcon();
			}
			drawSoftKeys();
			// A null bottom text paints the current pager instead, which needs getModeTextPager() to
			// return one.
			if (bottomText != null) {
				drawCenteredTitle(bottomText);
			} else {
				drawPanelPager(false);
			}
		}
	}

	public final void showLine(String centerText, boolean active) {
		if (isFullRedraw()) {
			drawMapScreen();
		}
		if (centerText != null) {
			drawCenteredTitle(centerText);
		} else {
			drawPanelPager(active);
		}
	}

	/**
	 * Clears everything and then draws the progress bar; a null label draws the bar alone.
	 */
	public final void showProgressScreen(String text) {
		fillBackground(0);
		drawProgressBar(text);
	}

	public final void paintFirstLoading() {
		showProgressScreen(null);
	}

	public final void paintLoadingMissionResources() {
		showProgressScreen(getString(243));
	}

	public final void paintMainMenu() {
		drawBackdropScreen(null);
	}

	public static void drawTitleBar() {
		applyClipRect(LayoutMetrics.packedRectG);
		fillBackground(0);
		popClip();
	}

	public final void refreshPage() {
		drawMapScreen();
	}

	public final void paintMissionOver() {
		// String 11 is used when canAttack() or isComplete() is true, and string 12
		// otherwise.
		showLine(getString(canAttack() || isComplete() ? 11 : 12), false);
	}

	public final void paintMissionFailed() {
		showDialog(
			getString(12),
			formatMissionName(canAttack),
			1
		);
	}

	public final void paintMissionAccomplished() {
		showDialog(
			getString(11),
			formatMissionName(canAttack),
			1
		);
	}

	public final void paintGameMenu() {
		drawMapMenu();
	}

	/**
	 * When not paused, only the soft-key labels are redrawn, without the menu.
	 */
	public final void paintPause() {
		if (isPaused()) {
			paintGameMenu();
		} else {
			drawSoftKeys();
		}
	}

	public final void paintEndTurnQuestion() {
		if (isFullRedraw()) {
			drawMapScreen();
		}
		drawSoftKeys();
		showLine(getString(221), false);
	}

	public final void paintTurnBanner() {
        if (isFullRedraw()) {
            drawMapScreen();
        }
        drawSoftKeys();
        setText(getString(264));
        // The tag in string 264 is replaced by one more than getTurnCount() returns.
        replacePlaceholder(textBuffer, 0, String.valueOf(getTurnCount() + 1));
        drawFooterText(textBuffer.toString());
    }

	public final void paintLoadingMission() {
		showProgressScreen(getString(243));
	}

	public final void paintHelpText() {
		showDialog(getString(171 + helpTopic), "", 4);
	}

	public final void paintObjectives() {
		showDialog(
			getString(2),
			getString(124),
			5
		);
	}

	public final void paintOptions() {
		showListDialog(getString(77), "", 3);
	}

	public final void paintSoundCheck() {
		// Like paintPause, but the paused case shows the simple dialog titled by string 77.
		if (isPaused()) {
			paintOptions();
		} else {
			drawSoftKeys();
		}
	}

	public final void paintHelpTopics() {
		showListDialog(getString(95), getString(123), 4);
	}

	public final void paintSoundQuestion() {
		showTwoLines(null, getString(219));
	}

	public final void paintPlayerTurn() {
		drawMapScreen();
	}

	public final void paintScore() {
		showDialog(formatMissionName(canAttack), getString(7), 1);
	}

	public final void paintMissionList() {
		showListDialog(getString(75), getString(126), 1);
	}

	public final void paintNewGameQuestion() {
		showTwoLines(null, getString(220));
	}

	public final void paintQuitFailedMission() {
		showDialog(getString(58), null, 1);
	}

	public final void paintEventMessage() {
		showLine(null, false);
	}

	public final void paintMissionTitle() {
		// The idle time depends on autoPlay2; the rest matches paintScore.
		showDialog(
			formatMissionName(canAttack),
			getString(7),
			autoPlay2 ? 0 : 1
		);
	}

	public final void paintLoadingListResources() {
		showProgressScreen(getString(243));
	}

	public final void paintBriefing() {
		showDialog(getString(13), null, 1);
	}

	public final void paintLoadingMenuResources() {
		showProgressScreen(getString(243));
	}

	public final void paintLoadingRestartResources() {
		showProgressScreen(getString(243));
	}

	public final void paintSaving() {
		showProgressScreen(getString(244));
	}

	public final void paintRestartQuestion() {
		showLine(getString(222), false);
	}

	public final void paintSaveAndQuitQuestion() {
		showLine(getString(227), false);
	}

	public final void paintQuitMissionQuestion() {
		showLine(getString(226), false);
	}

	public final void paintPendingMessage() {
		showLine(null, false);
	}

	public final void paintExitQuestion() {
		drawQuitQuestion();
	}
}
