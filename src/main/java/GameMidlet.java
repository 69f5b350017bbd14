/*
 * Runs the shared engine of a 128×128 MIDlet game: the app lifecycle and pause handling, a
 * table-driven screen state machine, key input, asset loading in steps, sprite and font drawing,
 * sound playback, save records and fixed-point math. The static mainMidlet, a Main subclass,
 * supplies screen painting, commands and conditions. Tables read from /db decide which actions
 * each screen offers, what each action executes and which screen follows. Painting, key events and
 * the loader thread share static state and synchronize on lock. startApp must call loadDataTables
 * before showSplash, because the screen machine reads those tables as soon as resetScreens runs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet implements Runnable {

    /* ---- Canvas ---- */
    public static GameCanvas canvas;
    public static Display display;
    public static Main mainMidlet;

    /* ---- Lock (used in synchronized blocks) ---- */
    public static final Object lock = new Object();

    /* ---- Graphics ---- */
    public static Graphics graphics;
    /**
     * Size of the current drawing frame. pushState and popState keep these equal to the top
     * frame's width and height, and resetStack sets them back to 128.
     */
    public static int viewWidth;
    public static int viewHeight;

    /* ---- Coordinate stack ---- */
    private static int[] stack = new int[72];
    /**
     * Index of the next free slot in stack. After resetStack it is 2, for the base width and
     * height. Each pushState adds six ints (tx, ty, ox, oy, width, height), so the 72 ints hold
     * the base pair plus eleven nested frames.
     */
    private static int stackTop;
    /**
     * Running sum of the ox/oy values of all pushed frames. pushPackedRectAt subtracts it to turn
     * an absolute packed rectangle into one relative to the current translation.
     */
    private static int offsetX;
    private static int offsetY;

    /* ---- Sound ---- */
    private static int currentSound;
    /**
     * Byte position, within /audio, of each sound's 2-byte length field. loadSoundTable fills it
     * and loadNextSound skips forward to it.
     */
    private static final int[] soundOffsets = new int[19];
    private static DataInputStream audioStream;
    /**
     * Bytes of audioStream already consumed. Sounds load in ascending index order and skipBytes
     * only moves forward, so offsets must grow with the index.
     */
    private static int audioPos;
    /**
     * Level bitmask of the current sound load, ANDed with each sound's mask in table 7.
     */
    public static int soundMask;
    private static int soundIndex;
    /**
     * Looping sound to restart when audio resumes, or -1.
     */
    private static int pendingSound;
    private static boolean musicEnabled;
    private static boolean sfxEnabled;
    private static boolean soundPaused;
    private static boolean soundsLoaded;
    /**
     * Bit 0 is tested by isSoundSingle and makes sfxEnabled rather than musicEnabled gate the
     * sound. Bit 1, taken from the table's loop flag, makes it repeat endlessly.
     */
    private static final byte[] soundFlags = new byte[19];
    private static final Object[] sounds = new Object[19];
    /**
     * -1 for a sound with its own data in /audio. Otherwise it holds the index whose Sound object
     * this entry shares.
     */
    private static final int[] soundLinks = new int[19];
    /**
     * Sound object started by the last startSoundObject call, or null once stopped.
     */
    private static Object playingSound;
    public static int soundVolume;

    /* ---- Strings ---- */
    private static final String[] strings = new String[293];
    /**
     * Offset of each string entry's length field in the text resource. 0 means the resource has no
     * entry for that id, since real offsets start at 7.
     */
    private static final int[] stringOffsets = new int[293];
    /**
     * Bytes of textStream consumed so far. loadOneString skips relative to it.
     */
    private static int textPos;
    private static String textPath;
    private static int textIndex;
    private static DataInputStream textStream;
    /**
     * Level mask of the current string load, ANDed with each string's mask in table 5.
     */
    private static int textMask;

    /* ---- Sine table (0..90 deg, step 1, scaled by 65536) ---- */
    public static final int[] sinTable = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064,
        19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754,
        34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143,
        47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319,
        57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589,
        63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536
    };

    /* ---- Loading progress ---- */
    private static boolean stringsDone;
    /**
     * Per-kind completion flags for the current load request. countMissingAssets sets them from
     * the missing counts, and continueLoad advances the first kind still false.
     */
    private static boolean imagesDone;
    private static boolean soundsDone;
    private static boolean dataDone;
    /**
     * Level bitmask of the current load. It is compared with the per-asset masks in tables 5, 6
     * and 7.
     */
    private static int loadLevel;
    /**
     * Sprite index range loaded whatever the level mask says. -1 to -1 selects no index.
     */
    public static int loadFrom;
    public static int loadTo;
    /**
     * When the current load request began, in milliseconds. requestLoad uses it for the one-second
     * minimum of seamless loads.
     */
    private static long loadStartTime;
    /**
     * Load progress. [0] is the number of assets missing when the request began, and [1] is how
     * many have been loaded since; readImage, loadNextSound and loadOneString each add one.
     */
    public static int[] loadStats = new int[2];

    /* ---- I/O buffer ---- */
    public static final byte[] buffer = new byte[3871];

    /* ---- Sprites ---- */
    private static byte[][] sprites = new byte[109][];

    /* ---- Image loading ---- */
    private static byte[][] imageHeaders;
    /**
     * RGB palettes, three bytes per colour, indexed by the first two bytes of an image header.
     */
    private static byte[][] palettes;
    private static int paletteCount;
    private static Image[] images;
    private static DataInputStream imageStream;
    private static int imageMask;
    /**
     * 1 for each image index referenced by some needed sprite. countMissingSpritesFor rebuilds it.
     */
    private static byte[] imageNeeded;
    private static int imageCount;
    private static int imageIndex;
    /**
     * True while the data block of the current kind group has not yet been read from imageStream.
     * When the kind changes, loadOneImage must then skip the block.
     */
    private static boolean imageBatchOpen;
    /**
     * 2 means a paletted block with width and height. Any other value means encoded image bytes
     * preceded by a length.
     */
    private static int imageType;
    private static int imageWidth;
    private static int imageHeight;
    private static int imageLength;
    /**
     * Indexed pixels of the last paletted block. They are kept apart from buffer because buildPng
     * overwrites buffer.
     */
    private static byte[] pixelBuffer;
    /**
     * True once a data block of the current kind group has been read. Later images of the same
     * kind can then reuse it.
     */
    private static boolean imageChained;

    /* ---- Fonts ---- */
    private static byte[][] fonts = new byte[6][];
    /**
     * System fonts for font records of type 0. Bitmap font slots stay null.
     */
    private static Font[] fontObjects = new Font[6];

    /* ---- Input state ---- */
    private static int numberInput = -1;
    /**
     * One bit per game action currently pressed, set by onKeyPressed.
     */
    private static long keysPressed;
    private static long pendingPressed;
    /**
     * One bit per raw key code 0..63 held down. keysHeldNeg holds negative codes at bit -code.
     */
    private static long keysHeld;
    private static long keysHeldNeg;
    /**
     * Releases that arrived in the same tick as their press. clearTransients applies them after
     * the next update, so a quick tap is still seen once.
     */
    private static long pendingHeld;
    private static long pendingHeldNeg;
    /**
     * tickCount at the most recent key press. Releases compare against it.
     */
    private static int lastPressTick;

    /* ---- Database tables ---- */
    public static int[][] dataTables;
    /**
     * Column count of each table in dataTables. Rows are stored flat, row-major.
     */
    public static int[] dataWidths;

    /* ---- Geometry ---- */
    private static int[] tangentTable;

    /* ---- Frame timer ---- */
    private Timer frameTimer;
    private RefreshTask frameTask;

    /* ---- Clip ---- */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    /* ---- Menus ---- */
    private static final TextPaginator[] menus = new TextPaginator[6];
    /**
     * Character count of each wrapped line, filled by measureWrapped. -1 marks the unused lines
     * after the last one.
     */
    private static short[] lineLengths = new short[20];

    /* ---- CRC table (PNG) ---- */
    public static long[] crcTable;

    /* ---- Setting values ---- */
    public static int settingA;
    public static int settingB;
    public static int settingC;

    /* ---- Game state ---- */
    public static int frameDelay = 60;
    /**
     * Two worker slots. run finds its slot by thread identity, so a slot replaced while its thread
     * still runs marks that thread stale.
     */
    private static Thread[] threads = new Thread[2];
    /**
     * 0 before startApp, 1 while running, 2 while paused. It is read by the timer, event and
     * loader threads.
     */
    private static volatile int appState;
    private static boolean pauseLocked;
    private Image[] splashImages;
    private int splashStep;
    private int splashStart;
    private int[] scratchPair = new int[2];
    public static int tickCount;

    /**
     * Per screen: bit i set means action i is offered as a command whenever its condition holds.
     */
    private static long[] screenActionMasks = new long[34];
    /**
     * Selected list index or value of each screen. getCurrentValue falls back to it for screens
     * without a named setting.
     */
    private static int[] screenValues = new int[34];
    private static final ScreenState clock;
    private static int currentScreen;
    /**
     * Action ids installed in the six soft key slots, -128 for an empty slot.
     */
    private static int[] commandSlots = new int[6];
    /**
     * Action ids of commands of kind 2, in the order they were added. listSize counts them.
     */
    private static int[] listSlots = new int[16];
    private static int listSize;
    /**
     * Clock time at which the current screen was entered. getElapsedTicks measures from here.
     */
    private static int timeBase;
    /**
     * Clock time at which updateScreen fires action 58. Integer.MAX_VALUE means no limit.
     */
    private static int timeLimit;
    private static int lastRenderTick;
    /**
     * dirtyFlag asks render for a repaint. forceRepaint additionally sets repaintNow for that
     * repaint, which screens read through needsRedraw to redraw their backgrounds.
     */
    private static boolean dirtyFlag;
    private static boolean forceRepaint;
    private static boolean repaintNow;
    private static TextPaginator currentMenu;
    private static int itemCount;
    private static int itemIndex;
    /**
     * Per-visit flags. enterDone and taskStarted make the column 0 action and the worker task run
     * once. screenDrawn holds them back until the screen has rendered once.
     */
    private static boolean enterDone;
    private static boolean taskStarted;
    private static boolean screenDrawn;
    /**
     * Set during setScreenTransition so refreshScreenState does not rebuild commands halfway
     * through leaving or entering.
     */
    private static boolean transitioning;
    /**
     * Action id of the command currently installed for the active menu. -128 means none, so
     * refreshMenuCommand treats the next action as a change.
     */
    private static int lastMenuId;
    /**
     * Screen to return to from each screen, recorded on forward transitions and used by screen
     * action -4.
     */
    private static int[] screenReturns;

    static {
        currentSound = -1;
        pendingSound = -1;
        musicEnabled = true;
        sfxEnabled = true;
        soundVolume = 1;
        textIndex = -1;
        appState = 0;
        timeLimit = Integer.MAX_VALUE;
        transitioning = false;
        lastMenuId = -128;
        // The clock is a single shared ScreenState. getTimeNow, resetClock, pauseClock and
        // resumeClock all act on it.
        clock = new ScreenState(null);
        screenReturns = new int[34];
    }


    /**
     * Must run before anything touching canvas or display. startApp calls it first.
     */
    public static final void initGame(Main main) {
        mainMidlet = main;
        display = Display.getDisplay(main);
        canvas = new GameCanvas();
    }

    /**
     * Starts each frame. It stores the Graphics for the static drawing helpers and rebuilds the
     * coordinate stack, so frames left pushed by an earlier frame do not carry over. While paused
     * it blacks out the whole 128×128 screen before the screen draws.
     */
    public static void paintScreen(Graphics g) {
        graphics = g;
        resetStack();
        if (isPaused()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
    }

    /**
     * render calls this after drawing, so the paint-time Graphics is not kept between frames.
     */
    public static void clearGraphics() {
        graphics = null;
    }

    /**
     * Returns the current frame packed by packRect. It reads tx and ty at top-6 and top-5 and the
     * width and height at top-2 and top-1. With only the two base entries (top 2) it returns the
     * full 128×128 screen.
     */
    public static final long packCurrentRect() {
        int top = stackTop;
        if (top < 6) {
            return packRect(0, 0, 128, 128);
        }
        return packRect(stack[top - 6], stack[top - 5], stack[top - 2], stack[top - 1]);
    }

    public static final void pushPackedRect(long l) {
        pushPackedRectAt(l, 0, 0);
    }

    /**
     * The packed rectangle is absolute. Subtracting offsetX/offsetY makes it relative to the
     * current frame, and pushState then adds that relative part back, so the offsets keep tracking
     * absolute positions. ox and oy only shift the translation and are not added to the offsets.
     * Example: with offsetX 10, packed x 30 and ox 2, it translates by 22 and offsetX becomes 30.
     */
    public static final void pushPackedRectAt(long l, int ox, int oy) {
        int i = (int)l & 0xffff;
        int j = (int)(l >> 16) & 0xffff;
        int k = ((int)(l >> 32) & 0xffff) - offsetY;
        int il = ((int)(l >> 48) & 0xffff) - offsetX;
        pushState(il + ox, k + oy, j, i, il, k);
    }

    /**
     * Enters a frame at x, y relative to the current one, clipped to w×h. x and y are added to the
     * offsets.
     */
    public static final void pushRect(int x, int y, int w, int h) {
        pushState(x, y, w, h, x, y);
    }

    /**
     * Undoes the latest pushState. It skips the popped width and height, reads back oy, ox, ty and
     * tx, and takes viewWidth/viewHeight from the frame below or the base pair. The clip is reset
     * to that whole frame, not to whatever clip was set before the push. Calls must pair
     * one-to-one with pushes.
     */
    public static final void popState() {
        stackTop -= 2;
        int dy = stack[--stackTop];
        int dx = stack[--stackTop];
        int ty = stack[--stackTop];
        int tx = stack[--stackTop];
        viewHeight = stack[stackTop - 1];
        viewWidth = stack[stackTop - 2];
        graphics.translate(-tx, -ty);
        setClipRect(graphics, 0, 0, viewWidth, viewHeight);
        offsetX -= dx;
        offsetY -= dy;
    }

    public static final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Turns the anchor into a point in the current frame. RIGHT or HCENTER move x to the right
     * edge or middle, BOTTOM or VCENTER move y to the bottom or middle, and BASELINE moves y down
     * by the font ascent. Example: viewWidth 100 with HCENTER gives x 50. Returns the drawn width,
     * or 0 for null text.
     */
    public static final int drawStringAt(int font, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            x += viewWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += viewWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += viewHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += viewHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y += getFontAscent(font);
        }
        return drawFontString(font, text, x, y, anchor);
    }

    /**
     * Saves a six-int frame and enters it. It translates by tx, ty, intersects the clip with the
     * new frame so drawing stays inside both, and adds ox, oy to the accumulated offsets. The
     * 72-int stack holds eleven frames above the base pair, and a twelfth push runs past the
     * array.
     */
    private static final void pushState(int tx, int ty, int dw, int dh, int ox, int oy) {
        stack[stackTop++] = tx;
        stack[stackTop++] = ty;
        stack[stackTop++] = ox;
        stack[stackTop++] = oy;
        stack[stackTop++] = dw;
        viewWidth = dw;
        stack[stackTop++] = dh;
        viewHeight = dh;
        graphics.translate(tx, ty);
        intersectClip(graphics, 0, 0, dw, dh);
        offsetX += ox;
        offsetY += oy;
    }

    /**
     * Packs x and y into the top two 16-bit fields and width and height into the lower two. Each
     * field holds 16 bits, which is how unpackWidth, unpackHeight and pushPackedRectAt mask them.
     */
    public static final long packRect(int x, int y, int w, int h) {
        return ((long)x) << 48 | ((long)y) << 32 | w << 16 | h;
    }

    public static final int unpackWidth(long l) {
        return (int)(l >> 16) & 0xffff;
    }

    public static final int unpackHeight(long l) {
        return (int)l & 0xffff;
    }

    /**
     * Base entries for the full 128×128 screen, which popState restores when the last frame is
     * popped.
     */
    private static final void resetStack() {
        stackTop = 0;
        offsetX = 0;
        offsetY = 0;
        stack[stackTop++] = viewWidth = 128;
        stack[stackTop++] = viewHeight = 128;
    }

    /**
     * Re-checks the current sound against volume and enable flags. A looping sound that may play
     * is restarted from its start; the index is saved first because stopSound clears currentSound.
     * A sound that may not play has its object stopped but stays current, so a later call can
     * restart it if it loops.
     */
    public static final void updateSound() {
        if (currentSound == -1) {
            return;
        }
        if (shouldPlay(currentSound)) {
            if (isSoundLoop(currentSound)) {
                int i = currentSound;
                stopSound();
                startSound(i);
                return;
            }
        } else if (playingSound != null) {
            stopSoundObject(playingSound);
            playingSound = null;
        }
    }

    /**
     * Stops playback and forgets both the current and the pending sound.
     */
    public static final void stopSound() {
        if (playingSound != null) {
            stopSoundObject(playingSound);
            playingSound = null;
        }
        pendingSound = -1;
        currentSound = -1;
    }

    /**
     * Plays sound i, or does nothing if its object is not loaded. For a sound with bit 0 set, a
     * request for the same id that is already playing is ignored.
     */
    public static final void startSound(int i) {
        if (getSound(i) == null) {
            return;
        }
        if (isSoundSingle(i)) {
            if (isSoundPlayingFor(i)) {
                return;
            }
            // A different id sharing the same Sound object, while that object plays as a bit-0
            // sound: only currentSound is relabelled and playback continues.
            if (currentSound != -1 && sounds[i] == sounds[currentSound] && isSoundPlayingFor(currentSound) && isSoundSingle(currentSound)) {
                currentSound = i;
                return;
            }
        }
        // Any other request first stops what is playing, so one sound plays at a time.
        stopSound();
        // While paused, only a looping request is remembered for resumeAudio. A one-shot request
        // is dropped.
        if (soundPaused) {
            if (isSoundLoop(i)) {
                pendingSound = i;
            }
            return;
        }
        // currentSound is set even when the sound may not play now, so updateSound can start a
        // loop later.
        currentSound = i;
        if (!shouldPlay(i)) {
            return;
        }
        playingSound = startSoundObject(i);
    }

    public static final int getVolume() {
        return soundVolume;
    }

    public static final void setVolume(int i) {
        soundVolume = i;
    }

    public static final boolean isSoundSingle(int i) {
        if ((soundFlags[i] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isSoundLoop(int i) {
        if ((soundFlags[i] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Volume 0 silences every sound regardless of the music and effect flags.
     */
    public static final boolean soundEnabled() {
        if (soundVolume > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the index of /audio. After 3 skipped header bytes and a count byte, each entry
     * has a presence flag and, if present, a loop flag, a flags byte and a link byte; unlinked
     * entries then have a 2-byte length and data, which is skipped. j counts bytes read so
     * soundOffsets gets each length field's position. Example: a present first entry puts its
     * length at 8. A missing resource or read error still sets soundsLoaded.
     */
    public static final void loadSoundTable() {
        try {
            InputStream inputstream = mainMidlet.getClass().getResourceAsStream("/audio");
            if (inputstream == null) {
                return;
            }
            DataInputStream datainputstream = new DataInputStream(inputstream);
            datainputstream.skipBytes(3);
            int j = 3;
            int count = datainputstream.readUnsignedByte();
            j++;
            for (int i = 0; i < count; i++) {
                j++;
                if (!datainputstream.readBoolean()) {
                    continue;
                }
                boolean flag = datainputstream.readBoolean();
                j++;
                int flags = datainputstream.readUnsignedByte();
                j++;
                soundFlags[i] = (byte)(flags | (flag ? 2 : 0));
                byte link = datainputstream.readByte();
                j++;
                soundOffsets[i] = j;
                if (link == -1) {
                    int k = datainputstream.readUnsignedShort();
                    j += 2;
                    datainputstream.skipBytes(k);
                    j += k;
                } else {
                    // The linked target may still be null here. loadNextSound copies the link
                    // again once the sounds exist.
                    sounds[i] = sounds[link];
                }
                soundLinks[i] = link;
            }
            datainputstream.close();
        } catch (Exception _ex) {
        }
        soundsLoaded = true;
    }

    /**
     * Prepares a sound load for level mask i. Sounds whose table 7 mask shares a bit with i are
     * counted if still unloaded, and every other sound is released. The stream position is reset
     * and soundIndex moves to the first needed sound, or to 19 if none is needed.
     */
    public static final int countMissingSounds(int i) {
        int j = 0;
        int k = 0;
        for (; k < 19; k++) {
            if ((getTableValue(7, k, 0) & i) != 0) {
                if (sounds[k] == null) {
                    j++;
                }
            } else {
                clearSound(k);
            }
        }
        audioPos = 0;
        soundMask = i;
        soundIndex = -1;
        advanceSoundIndex();
        return j;
    }

    /**
     * Opens /audio from its start, matching audioPos 0 set by countMissingSounds. An already open
     * stream is kept.
     */
    public static final void openAudioStream() {
        if (audioStream == null) {
            audioStream = new DataInputStream(mainMidlet.getClass().getResourceAsStream("/audio"));
        }
    }

    public static final void closeAudioStream() {
        if (audioStream != null) {
            try {
                audioStream.close();
            } catch (Exception _ex) {
            }
            audioStream = null;
        }
    }

    /**
     * Loads at most one needed sound per call. It skips forward from audioPos to the entry's
     * length field, then creates the Sound, or skips its bytes if the sound is already loaded so
     * that audioPos stays in step. Example: audioPos 0, offset 8 and length 100 skip 8 bytes, read
     * 100, and leave audioPos at 110. A read failure skips advanceSoundIndex, so the same entry is
     * tried again on the next call.
     */
    public static final boolean loadNextSound() {
        if (soundIndex < 19) {
            try {
                if (soundLinks[soundIndex] == -1) {
                    int i = soundOffsets[soundIndex];
                    audioStream.skipBytes(i - audioPos);
                    int j = audioStream.readUnsignedShort();
                    if (sounds[soundIndex] == null) {
                        sounds[soundIndex] = createSound(audioStream, j);
                        loadStats[1]++;
                    } else {
                        audioStream.skipBytes(j);
                    }
                    audioPos = i + 2 + j;
                } else {
                    sounds[soundIndex] = sounds[soundLinks[soundIndex]];
                }
                advanceSoundIndex();
            } catch (Exception _ex) {
            }
        }
        if (soundIndex == 19) {
            closeAudioStream();
            return true;
        }
        return false;
    }

    /**
     * Moves to the next sound whose table 7 mask matches soundMask, stopping at 19.
     */
    private static void advanceSoundIndex() {
        do {
            soundIndex++;
        } while (soundIndex < 19 && (getTableValue(7, soundIndex, 0) & soundMask) == 0);
    }

    public static final Object getSound(int i) {
        return sounds[i];
    }

    public static final void clearSound(int i) {
        sounds[i] = null;
    }

    /**
     * Before the sound table is loaded, with nothing current, only the flag is set. Otherwise the
     * current sound stops and, if it loops, is kept in pendingSound; a one-shot sound is not
     * resumed.
     */
    public static final void pauseAudio() {
        if (!soundsLoaded && currentSound == -1) {
            soundPaused = true;
            return;
        }
        int i = currentSound;
        stopSound();
        if (i != -1 && isSoundLoop(i)) {
            pendingSound = i;
        }
        soundPaused = true;
    }

    /**
     * If audio was not paused, pauseAudio runs first so a playing loop is captured in
     * pendingSound. The net effect is that the current loop restarts. pendingSound is cleared
     * afterwards either way.
     */
    public static final void resumeAudio() {
        if (!soundsLoaded) {
            soundPaused = false;
            return;
        }
        if (!soundPaused) {
            pauseAudio();
        }
        soundPaused = false;
        if (pendingSound != -1) {
            startSound(pendingSound);
        }
        pendingSound = -1;
    }

    /**
     * A looping sound counts as playing whenever its object is current. A one-shot asks the Sound
     * object, which reports state 0 while playing.
     */
    private static final boolean isSoundPlayingFor(int i) {
        if (currentSound == i && playingSound != null) {
            if (isSoundLoop(i)) {
                return true;
            }
            if (isSoundObjectPlaying(playingSound)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Volume gates everything. Then bit 0 selects the effects flag, and the other sounds follow
     * the music flag.
     */
    private static final boolean shouldPlay(int i) {
        if (!soundEnabled()) {
            return false;
        }
        if (isSoundSingle(i)) {
            return sfxEnabled;
        }
        return musicEnabled;
    }

    public static void initAudio() {
        loadSoundTable();
    }

    /**
     * Reads exactly i bytes of sound data. Any failure yields null, which getSound reports and
     * startSound treats as a missing sound.
     */
    public static Object createSound(DataInputStream datainputstream, int i) {
        Sound sound;
        try {
            byte[] abyte0 = new byte[i];
            readFullyInto(datainputstream, abyte0, 0, i);
            sound = new Sound(abyte0, 1);
        } catch (Exception _ex) {
            sound = null;
        }
        return sound;
    }

    /**
     * Loops call play(0), which repeats endlessly in the Nokia Sound API. Other sounds play once.
     */
    public static Object startSoundObject(int i) {
        Sound sound = (Sound)getSound(i);
        if (sound != null) {
            sound.play(isSoundLoop(i) ? 0 : 1);
        }
        return sound;
    }

    public static void stopSoundObject(Object obj) {
        ((Sound)obj).stop();
    }

    public static boolean isSoundObjectPlaying(Object obj) {
        if (((Sound)obj).getState() == 0) {
            return true;
        }
        return false;
    }

    public static final String getString(int i) {
        return strings[i];
    }

    /**
     * Command labels are the strings from id 43 on, indexed by action id.
     */
    public static final String getCommandLabel(int i) {
        return strings[43 + i];
    }

    /**
     * Indexes the text resource named by the language code. After 3 header bytes and a 2-byte
     * count, each entry is a 2-byte string id, a 2-byte length and that many bytes;
     * stringOffsets[id] gets the position of the length field, the first one at 7. loadOneString
     * reads forward in id order, so entry offsets must grow with id. Failures are ignored and
     * leave the unread offsets at 0.
     */
    public static final void loadStringTable() {
        textPath = (new StringBuffer()).append('/').append(getLanguageCode()).toString();
        try {
            InputStream inputstream = mainMidlet.getClass().getResourceAsStream(textPath);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            datainputstream.readUnsignedByte();
            datainputstream.readUnsignedByte();
            datainputstream.readUnsignedByte();
            int i = datainputstream.readUnsignedShort();
            int j = 5;
            for (int k = 0; k < i; k++) {
                int l = datainputstream.readUnsignedShort();
                j += 2;
                stringOffsets[l] = j;
                int j1 = datainputstream.readUnsignedShort();
                datainputstream.skipBytes(j1);
                j += 2 + j1;
            }
            datainputstream.close();
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Prepares a string load for level mask i. Strings outside the mask are released, and strings
     * in it that exist in the resource but are not loaded are counted. textIndex moves to the
     * first candidate.
     */
    public static final int countMissingStrings(int i) {
        int j = 0;
        int k = 0;
        for (; k < 293; k++) {
            if ((getTableValue(5, k, 0) & i) != 0) {
                if (strings[k] == null && stringOffsets[k] != 0) {
                    j++;
                }
            } else {
                strings[k] = null;
            }
        }
        textPos = 0;
        textMask = i;
        textIndex = -1;
        advanceStringIndex();
        return j;
    }

    /**
     * Opens the text resource from its start, matching textPos 0 set by countMissingStrings.
     */
    public static final void openTextStream() {
        if (textStream == null) {
            textStream = new DataInputStream(mainMidlet.getClass().getResourceAsStream(textPath));
        }
    }

    /**
     * Calls loadOneString until one string has actually been read or the end is reached, so each
     * call reads at most one string besides skips. Returns true, closing the stream, once every id
     * has been passed.
     */
    public static final boolean loadStrings() {
        boolean flag = false;
        for (; textIndex < 293 && !flag; flag = loadOneString()) {
        }
        if (textIndex == 293) {
            try {
                textStream.close();
            } catch (Exception _ex) {
            }
            textStream = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the entry's outer length, then readUTF reads a modified UTF-8 string whose own 2-byte
     * length is inside the entry. An already loaded entry is skipped by its outer length. textPos
     * is then set to the end of the entry, so the next skip is relative to it.
     */
    private static boolean loadOneString() {
        boolean flag = false;
        try {
            int i = stringOffsets[textIndex];
            textStream.skipBytes(i - textPos);
            int j = textStream.readUnsignedShort();
            if (strings[textIndex] == null) {
                strings[textIndex] = textStream.readUTF();
                loadStats[1]++;
                flag = true;
            } else {
                textStream.skipBytes(j);
            }
            textPos = i + 2 + j;
            advanceStringIndex();
        } catch (Exception _ex) {
        }
        return flag;
    }

    /**
     * Skips ids outside textMask and ids with offset 0, which the resource lacks. Stops at 293.
     */
    private static void advanceStringIndex() {
        do
            textIndex++;
        while (textIndex < 293 && ((getTableValue(5, textIndex, 0) & textMask) == 0 || stringOffsets[textIndex] == 0));
    }

    /**
     * Signed turn from currentAngle to targetAngle, folded into -180..180 when the raw difference
     * is within one turn. Example: target 10 and current 350 give -340, which is below -180, so
     * the result is 20.
     */
    public static final int angleDelta(int targetAngle, int currentAngle) {
        return ((currentAngle = targetAngle - currentAngle) <= 180) ? currentAngle < -180 ? 360 + currentAngle : currentAngle : currentAngle - 360;
    }

    public static final int abs(int i) {
        if (i < 0) {
            return -i;
        }
        return i;
    }

    public static final int max(int i, int j) {
        if (i > j) {
            return i;
        }
        return j;
    }

    public static final int min(int i, int j) {
        if (i < j) {
            return i;
        }
        return j;
    }

    public static final int clamp(int i, int min, int max) {
        if (i < min) {
            return min;
        }
        if (i > max) {
            return max;
        }
        return i;
    }

    /**
     * Uses cos(a) = sin(a + 90), so the same table and folding serve both.
     */
    public static final int cosScaled(int angle, int v) {
        return sinScaled(angle + 90, v);
    }

    /**
     * Returns v·sin(angle) for an angle in whole degrees, using the quarter-wave table and
     * symmetry: 91..180 mirror to 180-angle, and 181..359 negate the mirrored value. The product
     * is shifted right 16 bits because the table is scaled by 65536. Example: angle 150, v 10
     * reads sinTable[30] = 32768, giving 327680 >> 16 = 5. Angle -30 normalizes to 330 and gives
     * -5.
     */
    public static final int sinScaled(int angle, int v) {
        angle %= 360;
        if (angle < 0) {
            angle = 360 + angle;
        }
        long result = 0L;
        switch (angle / 90) {
        case 0:
            result = sinTable[angle];
            break;

        case 1:
            result = sinTable[180 - angle];
            break;

        case 2:
            result = -1 * sinTable[angle - 180];
            break;

        case 3:
            result = -1 * sinTable[360 - angle];
            break;
        }
        return (int)(result * v >> 16);
    }

    /**
     * Folds the sign of the shared generator's value away with abs and reduces it modulo max.
     */
    public static final int randomInt(int max) {
        return abs(ScreenState.nextRandom()) % max;
    }

    /**
     * Replaces each "{d}" whose digit equals index with replacement, scanning left to right. i
     * jumps past the inserted text, so a replacement containing the same placeholder is not
     * expanded again. Only indexes 0..9 can match. Example: "Level {0} of {1}" with index 0 and
     * "3" becomes "Level 3 of {1}".
     */
    public static final void replacePlaceholder(StringBuffer sb, int index, String replacement) {
        int i = 0;
        for (; i < sb.length() - 2; i++) {
            char c = sb.charAt(i);
            if (c != '{') {
                continue;
            }
            char c1 = sb.charAt(i + 1);
            char c2 = sb.charAt(i + 2);
            if (c1 < '0' || c1 > '9' || c1 != '0' + index || c2 != '}') {
                continue;
            }
            sb.delete(i, i + 3);
            sb.insert(i, replacement);
            i += replacement.length() - 1;
        }
    }

    /**
     * Returns field number index of a string separated by c, or null when there are fewer fields.
     * Example: "a,b,c" with index 1 finds the first comma at 1, resumes at 2 and returns "b".
     * "a,,c" returns "" for index 1.
     */
    public static final String splitField(String string, int index, char c) {
        int j = string.length();
        int i = 0;
        for (; i < j; i++) {
            int k = string.indexOf(c, i);
            k = k == -1 ? j : k;
            if (index == 0) {
                return string.substring(i, k);
            }
            i = k;
            index--;
        }
        return null;
    }

    /**
     * Maps a single direction bit, as getDirectionBits produces them (1 up, 2 right, 4 down, 8
     * left), to 0..3. Zero or combined bits give -1.
     */
    public static final int directionIndex(int i) {
        switch (i) {
        case 1:
            return 0;

        case 2:
            return 1;

        case 4:
            return 2;

        case 8:
            return 3;
        }
        return -1;
    }

    /**
     * Bit 2 counts +1 and bit 8 counts -1, so opposite bits cancel. Example: 2|8 gives 0. keysToDy
     * does the same with 4 down and 1 up.
     */
    public static final int keysToDx(int i) {
        return ((i & 2) == 0 ? 0 : 1) + ((i & 8) == 0 ? 0 : -1);
    }

    public static final int keysToDy(int i) {
        return ((i & 4) == 0 ? 0 : 1) + ((i & 1) == 0 ? 0 : -1);
    }

    public static final int oppositeDirection(int i) {
        switch (i) {
        case 1:
            return 4;

        case 2:
            return 8;

        case 4:
            return 1;

        case 8:
            return 2;
        }
        return 0;
    }

    /**
     * Up maps to 90 and down to 270 because packVector negates the sine, so angle 90 points toward
     * smaller screen y.
     */
    public static final int directionToAngle(int i) {
        switch (i) {
        case 1:
            return 90;

        case 2:
            return 0;

        case 4:
            return 270;

        case 8:
            return 180;
        }
        return 0;
    }

    /**
     * high goes in the upper 32 bits. low is masked so its sign bits do not overwrite the high
     * half.
     */
    public static long packPair(int high, int low) {
        return (((long)high) << 32) | (low & 0xffffffffL);
    }

    /**
     * Screen-space vector of length scale: x = cos·scale, y = -sin·scale. Example: angle 0, scale
     * 5 gives (5, 0).
     */
    public static long packVector(int angle, int scale) {
        return packPair(cosScaled(angle, scale), -sinScaled(angle, scale));
    }

    public static int getHigh(long packed) {
        return (int)(packed >> 32);
    }

    public static int getLow(long packed) {
        return (int)packed;
    }

    /**
     * Adds per component. Each half wraps within 32 bits without carrying into the other, which is
     * why low is recombined through the mask.
     */
    public static long addPacked(long a, long b) {
        return (((long)(getHigh(a) + getHigh(b))) << 32) | ((getLow(a) + getLow(b)) & 0xffffffffL);
    }

    public static long subPacked(long a, long b) {
        return (((long)(getHigh(a) - getHigh(b))) << 32) | ((getLow(a) - getLow(b)) & 0xffffffffL);
    }

    /**
     * Angle in degrees, 0..359, of a vector with x in the high half and y in the low half, where
     * positive y gives 90. Axis cases are answered directly, and the zero vector gives 270.
     * Otherwise the smaller component over the larger becomes a ratio 0..4096 via fixedDivide,
     * lookupAngle turns that into 0..45, and the octant decides how it combines. Example: (100,
     * 100) gives ratio 4096, lookupAngle 45 and result 90 - 45 = 45.
     */
    public static final int packedAngle(long vec) {
        int x = getHigh(vec);
        int y = getLow(vec);

        if (x == 0) {
            return (y > 0) ? 90 : 270;
        }
        if (y == 0) {
            return (x > 0) ? 0 : 180;
        }

        int ax = abs(x);
        int ay = abs(y);

        if (x > 0) {
            if (y > 0) {
                if (ax > ay) {
                    return lookupAngle(fixedDivide(ay, ax));
                } else {
                    return 90 - lookupAngle(fixedDivide(ax, ay));
                }
            } else {
                if (ax > ay) {
                    return 360 - lookupAngle(fixedDivide(ay, ax));
                } else {
                    return 270 + lookupAngle(fixedDivide(ax, ay));
                }
            }
        } else {
            if (y > 0) {
                if (ax > ay) {
                    return 180 - lookupAngle(fixedDivide(ay, ax));
                } else {
                    return 90 + lookupAngle(fixedDivide(ax, ay));
                }
            } else {
                if (ax > ay) {
                    return 180 + lookupAngle(fixedDivide(ay, ax));
                } else {
                    return 270 - lookupAngle(fixedDivide(ax, ay));
                }
            }
        }
    }

    /**
     * Drives asset loading as a polled state machine. A call with a new (level, from, to) records
     * it, counts the missing assets and returns false. Repeated calls with the same triple load
     * further and return false until all four kinds are done, then return true. gc requests
     * System.gc after the counts release unneeded assets.
     */
    public static final boolean requestLoad(int level, int from, int to, boolean seamless, boolean gc) {
        long now = System.currentTimeMillis();
        if (level == loadLevel && from == loadFrom && to == loadTo) {
            if (stringsDone && imagesDone && soundsDone && dataDone) {
                // A seamless request reports completion only after 1000 ms from its start, even if
                // nothing was missing.
                if (seamless && now - loadStartTime < 1000L) {
                    return false;
                }
                return true;
            }
            do {
                // Seamless requests keep stepping for up to 200 ms per call. Other requests take
                // one step per call and return so the caller can redraw progress.
                if (!continueLoad() || !seamless || System.currentTimeMillis() - now >= 200L) {
                    break;
                }
            } while (true);
            return false;
        } else {
            loadLevel = level;
            loadFrom = from;
            loadTo = to;
            loadStartTime = now;
            loadStats[0] = countMissingAssets();
            loadStats[1] = 0;
            if (gc) {
                System.gc();
            }
            return false;
        }
    }

    /**
     * Reads the resource into buffer with a single read call and returns that call's count, or 0
     * if opening or reading fails. The resource must fit the 3871-byte buffer.
     */
    public static final int loadResource(String path) {
        int i = 0;
        try {
            DataInputStream datainputstream =
                    new DataInputStream(mainMidlet.getClass().getResourceAsStream(path));
            i = datainputstream.read(buffer);
            datainputstream.close();
        } catch (Exception _ex) {
        }
        return i;
    }

    /**
     * The resource is a list of chunks, each with a 2-byte length prefix, ended by a zero length.
     * Chunk number index is copied into buffer and its length returned; running into the zero
     * length first returns 0. Example: lengths 4, 6, 0 with index 1 skip 4 bytes and read 6.
     */
    public static final int loadResourceChunk(String path, int index, boolean skipHeader) {
        int i = 0;
        try {
            DataInputStream datainputstream =
                    new DataInputStream(mainMidlet.getClass().getResourceAsStream(path));
            if (skipHeader) {
                datainputstream.skipBytes(3);
            }
            i = datainputstream.readUnsignedShort();
            for (int j = 0; i > 0; j++) {
                if (j == index) {
                    datainputstream.readFully(buffer, 0, i);
                    break;
                }
                datainputstream.skipBytes(i);
                i = datainputstream.readUnsignedShort();
            }
            datainputstream.close();
        } catch (Exception _ex) {
        }
        return i;
    }

    /**
     * readFully blocks until len bytes arrive or fails, so the returned len always matches what
     * was read.
     */
    public static final int readFullyInto(DataInputStream in, byte[] buf, int off, int len) throws Exception {
        in.readFully(buf, off, len);
        return len;
    }

    /**
     * Each count also resets its kind's cursor and releases assets the new level does not need, so
     * it must run before continueLoad steps. The sum becomes loadStats[0].
     */
    private static int countMissingAssets() {
        int missingImages = countMissingSpritesFor(loadLevel);
        imagesDone = missingImages == 0;
        int missingSounds = countMissingSounds(loadLevel);
        soundsDone = missingSounds == 0;
        int missingData = Main.countMissingData();
        dataDone = missingData == 0;
        int missingStrings = countMissingStrings(loadLevel);
        stringsDone = missingStrings == 0;
        return missingImages + missingSounds + missingData + missingStrings;
    }

    /**
     * Advances the first unfinished kind by one step, in the order images, sounds, strings, data.
     * Returns false once all are done, which ends requestLoad's stepping loop.
     */
    private static boolean continueLoad() {
        if (!imagesDone) {
            imagesDone = loadImagesChunk();
            return true;
        }
        if (!soundsDone) {
            openAudioStream();
            soundsDone = loadNextSound();
            return true;
        }
        if (!stringsDone) {
            openTextStream();
            stringsDone = loadStrings();
            return true;
        }
        if (!dataDone) {
            dataDone = Main.loadNextData();
            return true;
        }
        return false;
    }

    public static final void drawSprite(Graphics g, int index, int x, int y) {
        drawSpriteAtTime(g, index, x, y, 0);
    }

    /**
     * time picks the animation frame from the sprite's delay. drawBitmapText passes a glyph number
     * here.
     */
    public static final void drawSpriteAtTime(Graphics g, int index, int x, int y, int time) {
        drawSpriteFromBytes(g, index, sprites[index], x, y, time);
    }

    public static final boolean hasSprite(int index) {
        if (sprites[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Byte 6 is the tile width. 0 means an untiled sprite, whose width is that of its first frame
     * image, which must be loaded.
     */
    public static final int spriteWidth(int index) {
        int width = sprites[index][6] & 0xff;
        if (width == 0) {
            width = getSpriteImage(index, 0).getWidth();
        }
        return width;
    }

    public static final int spriteHeight(int index) {
        int height = sprites[index][7] & 0xff;
        if (height == 0) {
            height = getSpriteImage(index, 0).getHeight();
        }
        return height;
    }

    /**
     * Frame j indexes the sprite's image list, which maps to an index in images.
     */
    public static final Image getSpriteImage(int index, int j) {
        return images[getSpriteFrameIndex(index, j)];
    }

    /**
     * Sprite records, palettes and image headers all come from the /outfits resource.
     */
    public static final void loadOutfits() {
        loadSpriteSheet("/outfits");
    }

    /**
     * Marks every image referenced by a needed sprite, releases the rest, and counts the needed
     * images not yet decoded. It also rewinds the image cursor for loadImagesChunk. The stream
     * itself is reopened only when loadOneImage finds it null.
     */
    public static final int countMissingSpritesFor(int i) {
        imageMask = i;
        int j = 0;
        for (int k = 0; k < imageCount; k++) {
            imageNeeded[k] = 0;
        }

        for (int l = 0; l < 109; l++) {
            if (!isSpriteNeeded(l)) {
                continue;
            }
            int i1 = getSpriteFrameCount(l);
            for (int j1 = 0; j1 < i1; j1++) {
                int k1 = getSpriteFrameIndex(l, j1);
                imageNeeded[k1] = 1;
            }
        }

        for (int l1 = 0; l1 < imageCount; l1++) {
            if (imageNeeded[l1] == 0) {
                images[l1] = null;
                continue;
            }
            if (images[l1] == null) {
                j++;
            }
        }

        imageIndex = 0;
        imageBatchOpen = true;
        return j;
    }

    /**
     * Decodes at most one new image per call. When every index has been visited it closes the
     * stream and fills in frame counts, which drawSpriteFromBytes needs before any sprite of this
     * load shows.
     */
    public static final boolean loadImagesChunk() {
        boolean flag = false;
        while (imageIndex < imageCount && !flag) {
            flag = loadOneImage();
        }
        if (imageIndex == imageCount) {
            try {
                imageStream.close();
            } catch (Exception _ex) {
            }
            imageStream = null;
            computeFrameCounts();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Visits one image index and returns true if it decoded an image. The stream is opened on
     * first use and its 5 header bytes are skipped.
     */
    private static boolean loadOneImage() {
        boolean flag = false;
        try {
            if (imageStream == null) {
                imageStream =
                        new DataInputStream(mainMidlet.getClass().getResourceAsStream("/images"));
                imageStream.skipBytes(5);
            }
            int i = getImageKind(imageIndex);
            // Images are grouped by kind, and each group owns one data block in /images. When the
            // kind changes and the previous group's block was never read, its size header is read
            // and the block skipped.
            if (imageIndex != 0 && i != getImageKind(imageIndex - 1)) {
                imageChained = false;
                if (imageBatchOpen) {
                    int j = readImageBlockSize();
                    imageStream.skipBytes(j);
                }
                imageBatchOpen = true;
            }
            // Must be decided before imageChained changes below. It is true when an earlier image
            // of this kind group was decoded in this pass.
            boolean flag1 = canReuseImage(i, imageIndex);
            // Only needed, still missing images are decoded. Reading the block closes the group's
            // open state, so the block is not skipped later.
            if (imageNeeded[imageIndex] == 1 && images[imageIndex] == null) {
                imageBatchOpen = false;
                images[imageIndex] = readImage(flag1);
                flag = true;
            }
        } catch (Exception _ex) {
        }
        // The index advances even after a failure, so a broken image stays null rather than being
        // retried.
        imageIndex++;
        return flag;
    }

    /**
     * A sprite is needed if its table 6 mask matches the load mask or its index lies in
     * loadFrom..loadTo, and only if the sheet defined it. Example: with range -1..-1, only the
     * mask decides.
     */
    private static boolean isSpriteNeeded(int index) {
        if ((getTableValue(6, index, 0) & imageMask) == 0 && (loadFrom > index || index > loadTo)) {
            return false;
        }
        if (!hasSprite(index)) {
            return false;
        }
        return true;
    }

    /**
     * Walks back through earlier images of the same kind until it finds one already decoded.
     * imageChained ensures that this group's block was read in the current pass.
     */
    private static boolean canReuseImage(int i, int j) {
        if (imageChained && j > 0 && i == getImageKind(j - 1)) {
            if (images[j - 1] != null) {
                return true;
            }
            return canReuseImage(i, j - 1);
        }
        return false;
    }

    /**
     * Writes each needed sprite's frame count into its byte 8. Tiled counts depend on image size,
     * so this waits until images are decoded; until then byte 8 is 0 and the sprite draws nothing.
     */
    private static void computeFrameCounts() {
        for (int i = 0; i < 109; i++) {
            if (!isSpriteNeeded(i)) {
                continue;
            }
            int j = getSpriteFrameCount(i);
            if (j <= 0) {
                continue;
            }
            Image image = images[getSpriteFrameIndex(i, 0)];
            sprites[i][8] = (byte)frameCountOf(sprites[i], image, j);
        }
    }

    /**
     * After 3 header bytes and a 2-byte sprite count, each record is a sprite index, a header
     * length and header bytes, then a frame count and that many 2-byte image indices. Palettes and
     * image headers follow. Any failure leaves the arrays partly filled.
     */
    private static final void loadSpriteSheet(String resourceName) {
        try {
            InputStream inputstream = mainMidlet.getClass().getResourceAsStream(resourceName);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            datainputstream.readUnsignedByte();
            datainputstream.readUnsignedByte();
            datainputstream.readUnsignedByte();
            int i = datainputstream.readUnsignedShort();
            for (int j = 0; j < i; j++) {
                int k = datainputstream.readUnsignedShort();
                int l = datainputstream.readUnsignedShort();
                byte[] abyte0 = new byte[l];
                readFullyInto(datainputstream, abyte0, 0, l);
                int i1 = datainputstream.readUnsignedShort();
                byte[] abyte1 = new byte[i1 << 1];
                readFullyInto(datainputstream, abyte1, 0, i1 << 1);
                // Layout: header length (2 bytes), header, frame count (2 bytes), image indices (2
                // bytes each). getSpriteFrameCount and getSpriteFrameIndex read it at these
                // offsets.
                sprites[k] = new byte[4 + l + (i1 << 1)];
                sprites[k][0] = (byte)(l >> 8);
                sprites[k][1] = (byte)l;
                System.arraycopy(abyte0, 0, sprites[k], 2, l);
                sprites[k][2 + l] = (byte)(i1 >> 8);
                sprites[k][3 + l] = (byte)i1;
                System.arraycopy(abyte1, 0, sprites[k], 4 + l, i1 << 1);
            }

            loadPaletteTable(datainputstream);
            loadImageHeaders(datainputstream);
            datainputstream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Each palette is a 2-byte colour count followed by three bytes per colour.
     */
    private static final void loadPaletteTable(DataInputStream datainputstream) throws Exception {
        paletteCount = datainputstream.readUnsignedShort();
        palettes = new byte[paletteCount][];
        for (int i = 0; i < paletteCount; i++) {
            int j = datainputstream.readUnsignedShort();
            byte[] abyte0 = new byte[j * 3];
            readFullyInto(datainputstream, abyte0, 0, j * 3);
            palettes[i] = abyte0;
        }
    }

    /**
     * Five bytes per image: palette index (2 bytes), transform (1) and kind (2). It also sizes
     * imageNeeded and images to the image count, so this must run before any sprite load.
     */
    private static final void loadImageHeaders(DataInputStream datainputstream) throws Exception {
        imageCount = datainputstream.readUnsignedShort();
        imageHeaders = new byte[imageCount][];
        imageNeeded = new byte[imageCount];
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            byte abyte0[] = new byte[5];
            readFullyInto(datainputstream, abyte0, 0, 5);
            imageHeaders[i] = abyte0;
        }
    }

    private static int getImageKind(int index) {
        return ((imageHeaders[index][3] & 0xff) << 8) + (imageHeaders[index][4] & 0xff);
    }

    /**
     * Skips the header by its length to reach the frame count.
     */
    private static int getSpriteFrameCount(int index) {
        int j = ((sprites[index][0] & 0xff) << 8) + (sprites[index][1] & 0xff);
        return ((sprites[index][j + 2] & 0xff) << 8) + (sprites[index][j + 3] & 0xff);
    }

    /**
     * Example: with header length 7, frame j's image index sits at 11 + 2j.
     */
    private static int getSpriteFrameIndex(int index, int j) {
        int l = ((sprites[index][0] & 0xff) << 8) + (sprites[index][1] & 0xff);
        int k = l + 4 + (j << 1);
        return ((sprites[index][k] & 0xff) << 8) + (sprites[index][k + 1] & 0xff);
    }

    /**
     * Reads a block's type and returns its data size. For paletted blocks the size is width ×
     * height, and the dimensions are kept for the pixels.
     */
    private static int readImageBlockSize() throws Exception {
        imageType = imageStream.readUnsignedByte();
        if (imageType == 2) {
            imageWidth = imageStream.readUnsignedShort();
            imageHeight = imageStream.readUnsignedShort();
            return imageWidth * imageHeight;
        } else {
            return imageStream.readUnsignedShort();
        }
    }

    /**
     * When reusing (flag true), the shared block's type was read earlier and imageType still holds
     * it. A paletted block that yields no image falls back to the raw path.
     */
    private static Image readImage(boolean flag) throws Exception {
        if (!flag) {
            imageType = imageStream.readUnsignedByte();
        }
        Image image = null;
        if (imageType == 2) {
            image = readPaletteImage(flag);
        }
        if (image == null) {
            image = readRawImage(flag);
        }
        loadStats[1]++;
        return image;
    }

    /**
     * Pixels are kept in pixelBuffer rather than buffer because buildPng overwrites buffer
     * with each generated PNG.
     */
    private static final Image readPaletteImage(boolean flag) throws Exception {
        // Palette index and transform come from this image's own header, so images sharing pixels
        // can differ in colours and orientation.
        int i = ((imageHeaders[imageIndex][0] & 0xff) << 8) + (imageHeaders[imageIndex][1] & 0xff);
        int j = imageHeaders[imageIndex][2] & 0xff;
        if (!flag) {
            imageWidth = imageStream.readUnsignedShort();
            imageHeight = imageStream.readUnsignedShort();
            pixelBuffer = new byte[imageWidth * imageHeight];
            imageChained = true;
            readFullyInto(imageStream, pixelBuffer, 0, imageWidth * imageHeight);
        }
        // The generated PNG lands in buffer, and k is its length.
        int k = buildPng(buffer, pixelBuffer, imageWidth, imageHeight, palettes[i], j, true);
        return createImageFromBytes(buffer, k);
    }

    /**
     * Encoded bytes are read into buffer. When reused, buffer still holds the last raw block, so
     * it is decoded again.
     */
    private static final Image readRawImage(boolean flag) throws Exception {
        if (!flag) {
            imageLength = imageStream.readUnsignedShort();
            readFullyInto(imageStream, buffer, 0, imageLength);
            imageChained = true;
            pixelBuffer = null;
        }
        return createImageFromBytes(buffer, imageLength);
    }

    private static final void drawSpriteFromBytes(Graphics g, int index, byte[] sprite, int x, int y,
            int time) {
        // Header bytes from index 2 are: anchor, delay, x and y offset (signed), tile width and
        // height, then the frame count at byte 8 written by computeFrameCounts.
        int drawX = x + sprite[4];
        int drawY = y + sprite[5];
        int tileW = sprite[6] & 0xff;
        int tileH = sprite[7] & 0xff;
        byte anchor = sprite[2];
        int frameCount = sprite[8] & 0xff;
        if (frameCount == 0) {
            return;
        }
        byte delayByte = sprite[3];
        // A set high bit multiplies the 7-bit delay by 10. Example: 0x85 gives 50 and 0x05 gives
        // 5. With delay 50, three frames and time 120, the frame is 120/50 % 3 = 2.
        int delay = (delayByte & 0x80) != 0 ? (delayByte & 0x7f) * 10 : delayByte & 0x7f;
        int frame = delay > 0 ? time / delay % frameCount : 0;
        int transform = 0;
        int headerLength = ((sprite[0] & 0xff) << 8) + (sprite[1] & 0xff);
        // A header longer than 7 carries four bytes per frame from byte 9: image frame, transform,
        // x offset and y offset. They replace the time-derived frame.
        if (headerLength != 7) {
            int i3 = 9 + (frame << 2);
            // The mask clears bits 4 to 7. Bits 0-1 give the quarter-turn rotation and bits 2-3
            // the flips.
            transform = sprite[1 + i3] & ~0xf0;
            drawX += sprite[2 + i3];
            drawY += sprite[3 + i3];
            frame = sprite[0 + i3];
        }
        if (tileW == 0) {
            Image image1 = getSpriteImage(index, frame);
            // Converts to DirectGraphics form: the rotation becomes degrees in steps of 90, and
            // the flip bits move to 0x2000 and 0x4000. 0 means the plain drawImage can be used.
            int i3 = (transform & 3) * 90 | (transform & 12) << 11;
            if (i3 == 0) {
                g.drawImage(image1, drawX, drawY, anchor);
                return;
            }
            drawDirectImage(g, image1, drawX, drawY, anchor, i3);
            return;
        }
        // Tiles are drawn from their top-left corner, so the anchor is applied by hand using the
        // tile size.
        if ((anchor & Graphics.RIGHT) > 0) {
            drawX -= tileW;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            drawX -= tileW >> 1;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            drawY -= tileH;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            drawY -= tileH >> 1;
        }
        // Odd rotations turn the tile, so width and height trade places.
        if ((transform & 1) == 1) {
            int i3 = tileW;
            tileW = tileH;
            tileH = i3;
        }
        Image image = getSpriteImage(index, 0);
        if (image == null) {
            return;
        }
        drawTiledFrame(g, drawX, drawY, tileW, tileH, image, frame, transform);
    }

    /**
     * Sprites with per-frame entries have (headerLength - 7) / 4 frames. Example: length 15 gives
     * 2. Tiled sprites count the tiles in the sheet, such as 4 × 2 = 8 for a 64×32 sheet of 16×16
     * tiles. Other sprites use their image-list size, limit.
     */
    private static final int frameCountOf(byte[] sprite, Image image, int limit) {
        int i = ((sprite[0] & 0xff) << 8) + (sprite[1] & 0xff);
        if (i != 7) {
            return i - 7 >> 2;
        }
        int k = sprite[6] & 0xff;
        int i1 = sprite[7] & 0xff;
        if (k == 0) {
            return limit;
        } else {
            return (image.getWidth() / k) * (image.getHeight() / i1);
        }
    }

    /**
     * /fnt holds 3 header bytes, a font count, then records with 2-byte lengths. Records of type 0
     * get a system Font from byte 1. The second loop expects six fonts to be present.
     */
    public static final void loadFonts() {
        loadResource("/fnt");
        int i = 3;
        byte b0 = buffer[i++];
        for (int j = 0; j < b0; j++) {
            int k = (buffer[i++] & 0xff) << 8 | buffer[i++] & 0xff;
            fonts[j] = new byte[k];
            System.arraycopy(buffer, i, fonts[j], 0, k);
            i += k;
        }

        for (int k = 0; k < 6; k++) {
            if (fonts[k][0] == 0) {
                byte byte0 = fonts[k][1];
                // Byte 1 packs face (mask 0x60), style (mask 7) and size (mask 0x18) in the bit
                // positions of the MIDP Font constants.
                fontObjects[k] = Font.getFont(byte0 & 0x60, byte0 & 7, byte0 & 0x18);
            }
        }
    }

    public static final Font getDefaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static final int drawFontString(int font, String s, int x, int y, int anchor) {
        return drawFontTextAll(font, graphics, s, x, y, anchor);
    }

    /**
     * Dispatches on the record's type byte: 0 uses a system Font and 1 draws glyph sprites. Other
     * types draw nothing and return 0. text may be a String or a char[].
     */
    public static final int drawFontText(int font, Graphics g, Object text, int off, int len, int x, int y, int anchor) {
        byte b0 = fonts[font][0];
        if (b0 == 0) {
            return drawPlainText(font, g, text, off, len, x, y, anchor);
        }
        if (b0 == 1) {
            return drawBitmapText(font, g, text, off, len, x, y, anchor);
        }
        return 0;
    }

    public static final int drawFontTextAll(int font, Graphics g, String text, int x, int y, int anchor) {
        return drawFontText(font, g, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Advance width of c alone. For bitmap fonts, charSpacing gives the gap added before the next
     * character.
     */
    public static final int charAdvance(int font, char c) {
        byte b0 = fonts[font][0];
        if (b0 == 0) {
            return plainCharWidth(font, c);
        }
        if (b0 == 1) {
            return bitmapGlyphAdvance(fonts[font], c);
        }
        return 0;
    }

    /**
     * System fonts add no per-pair gap here, since their extra spacing is handled in drawing and
     * measuring.
     */
    public static final int charSpacing(int font, char c) {
        byte b0 = fonts[font][0];
        if (b0 == 0) {
            return 0;
        }
        if (b0 == 1) {
            return glyphSpacingBitmap(fonts[font], c);
        }
        return 0;
    }

    public static final int measureText(int font, Object text) {
        if (text instanceof String) {
            return measureTextRange(font, text, 0, ((String)text).length());
        }
        return measureTextRange(font, text, 0, ((char[])text).length);
    }

    /**
     * System font width plus byte 5's spacing between characters, not after the last. Example:
     * three characters 15 pixels wide with spacing 1 measure 17.
     */
    public static final int measureTextRange(int font, Object text, int off, int len) {
        byte b0 = fonts[font][0];
        if (b0 == 0) {
            if (len == 0) {
                return 0;
            }
            int i = fonts[font][5];
            int j = text instanceof String ? fontObjects[font].substringWidth((String)text, off, len) : fontObjects[font].charsWidth((char[])text, off, len);
            return j + i * (len - 1);
        }
        if (b0 == 1) {
            return measureBitmapText(font, text, off, len);
        }
        return 0;
    }

    /**
     * System fonts shift the baseline by byte 6, the same offset drawPlainText applies to y.
     */
    public static final int getFontAscent(int font) {
        byte b0 = fonts[font][0];
        if (b0 == 0) {
            return fontObjects[font].getBaselinePosition() + fonts[font][6];
        }
        if (b0 == 1) {
            return bitmapBaseline(font);
        }
        return 0;
    }

    public static final int getFontHeight(int font) {
        byte b0 = fonts[font][0];
        if (b0 == 0) {
            return fontObjects[font].getHeight();
        }
        if (b0 == 1) {
            return bitmapLineHeight(font);
        }
        return 0;
    }

    /**
     * Draws with a system font in the record's colour and returns the width drawn.
     */
    private static final int drawPlainText(int fontId, Graphics g, Object text, int off, int len,
            int x, int y, int anchor) {
        if (len == 0) {
            return 0;
        }
        byte fontRecord[] = fonts[fontId];
        // Bytes 2..4 hold the RGB colour.
        g.setColor((fontRecord[2] & 0xff) << 16 | (fontRecord[3] & 0xff) << 8
                | fontRecord[4] & 0xff);
        Font font = fontObjects[fontId];
        g.setFont(font);
        // MIDP Graphics rejects VCENTER for text, so it becomes TOP with y moved up half the font
        // height.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor ^= Graphics.VCENTER;
            anchor |= Graphics.TOP;
            y -= getFontHeight(fontId) >> 1;
        }
        y += fontRecord[6];
        boolean isString = text instanceof String;
        int spacing;
        // Nonzero spacing forces drawing one character at a time so the gap can be inserted.
        if ((spacing = fontRecord[5]) != 0) {
            int startX = x;
            for (; len > 0; len--) {
                char c = isString ? ((String)text).charAt(off) : ((char[])text)[off];
                g.drawChar(c, x, y, anchor);
                x += font.charWidth(c) + spacing;
                off++;
            }
            // The spacing after the last character is not counted. Example: "ab" with widths 5 and
            // 6 and spacing 1 returns 12.
            return x - startX - spacing;
        }
        if (isString) {
            String s = (String)text;
            g.drawSubstring(s, off, len, x, y, anchor);
            return font.substringWidth(s, off, len);
        }
        char chars[] = (char[])text;
        g.drawChars(chars, off, len, x, y, anchor);
        return font.charsWidth(chars, off, len);
    }

    private static final int plainCharWidth(int font, char c) {
        return fontObjects[font].charWidth(c);
    }

    /**
     * Draws each character as a frame of the glyph sprite, with an optional shadow sprite drawn
     * below it, and returns the advance.
     */
    private static final int drawBitmapText(int fontId, Graphics g, Object text, int off, int len,
            int x, int y, int anchor) {
        if (len == 0) {
            return 0;
        }
        byte fontRecord[] = fonts[fontId];
        boolean isString = text instanceof String;
        // Byte 3 is top padding, also counted in bitmapLineHeight.
        y += fontRecord[3];
        int glyphSprite = fontRecord[7];
        int shadowSprite = fontRecord[9];
        boolean hasShadow = fontRecord[8] != 0;
        int lineHeight = bitmapLineHeight(fontId);
        int boxWidth = spriteWidth(glyphSprite);
        int shadowDy = fontRecord[6];
        // Horizontal anchors shift by the measured width, since sprites are placed from the left.
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= measureBitmapText(fontId, text, off, len);
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= measureBitmapText(fontId, text, off, len) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) > 0) {
            // BASELINE places the baseline at y by removing the line height except for byte 4's
            // descent part.
            y -= lineHeight - fontRecord[4];
        }
        int startX = x;
        int spacing = 0;
        for (int pos = off; pos < off + len; pos++) {
            // Each glyph starts after the previous advance plus the previous character's spacing,
            // so spacing falls between characters.
            int glyphX = x + spacing;
            char c = isString ? ((String)text).charAt(pos) : ((char[])text)[pos];
            int glyph = bitmapGlyphIndex(fontId, c);
            spacing = glyphSpacingBitmap(fontRecord, c);
            // Glyph value -2 fills one red glyph cell instead of drawing.
            if (glyph == -2) {
                g.setColor(0xff0000);
                g.fillRect(glyphX, y, boxWidth, lineHeight);
            } else if (glyph != -1) {
                drawSpriteAtTime(g, glyphSprite, glyphX, y, glyph);
                if (hasShadow) {
                    int shadowFrame = bitmapGlyphShadow(fontId, c);
                    if (shadowFrame != -1) {
                        drawSpriteAtTime(g, shadowSprite, glyphX, y + shadowDy, shadowFrame);
                    }
                }
            }
            x = glyphX + bitmapGlyphAdvance(fontRecord, c);
            // A last character without a glyph, such as a space, adds its spacing too, so trailing
            // blanks widen the result.
            if (glyph == -1 && pos == off + len - 1) {
                x += spacing;
            }
        }

        if (len == 0) {
            return 0;
        } else {
            return x - startX;
        }
    }

    /**
     * The glyph table covers codes 33..255 from byte 11, 223 entries ending at byte 233. Any other
     * code, space included, has no glyph.
     */
    private static final int bitmapGlyphIndex(int font, char glyph) {
        if (glyph < '!' || glyph > 255) {
            return -1;
        } else {
            return fonts[font][11 + glyph - 33];
        }
    }

    /**
     * The shadow frame table follows the glyph table, at 234 for the same 223 codes.
     */
    private static final int bitmapGlyphShadow(int font, char glyph) {
        if (glyph < '!' || glyph > 255) {
            return -1;
        } else {
            return fonts[font][234 + glyph - 33];
        }
    }

    /**
     * Proportional fonts (byte 10 set) take the per-character width from byte 457 on, adjusted so
     * that advance plus spacing equals that width. Monospaced glyphs advance by the cell sprite's
     * width.
     */
    private static final int bitmapGlyphAdvance(byte font[], char c) {
        if (c < '!' || c > 255) {
            return 0;
        }
        if (font[10] != 0) {
            return font[457 + c - 33] - font[1] + spriteWidth(font[7]);
        } else {
            return spriteWidth(font[7]);
        }
    }

    /**
     * For glyphs, spacing is byte 1 minus the sprite width, so a monospaced pitch equals byte 1.
     * Example: byte 1 of 6 with 8-pixel sprites gives advance 8 and spacing -2. Other characters
     * space by byte 2, or by the sprite width when byte 2 is negative.
     */
    private static final int glyphSpacingBitmap(byte font[], char glyph) {
        if (glyph < '!' || glyph > 255) {
            return font[2] >= 0 ? font[2] : spriteWidth(font[7]);
        } else {
            return font[1] - spriteWidth(font[7]);
        }
    }

    /**
     * Walks the text backwards, skipping '|' and each three-character tag ending in '}', such as
     * "{t}". Spacing is added for every character except the last.
     */
    private static final int measureBitmapText(int font, Object text, int off, int len) {
        byte abyte0[] = fonts[font];
        if (len == 0) {
            return 0;
        }
        int i = 0;
        String s = null;
        char ac[] = null;
        if (text instanceof String) {
            s = (String)text;
        } else {
            ac = (char[])text;
        }
        for (int j = len - 1; j >= 0; j--) {
            char c = s != null ? s.charAt(off + j) : ac[off + j];
            if (c == '|') {
                continue;
            }
            if (c == '}') {
                j -= 2;
                continue;
            }
            i += bitmapGlyphAdvance(abyte0, c);
            if (j < len - 1) {
                i += glyphSpacingBitmap(abyte0, c);
            }
        }

        return i;
    }

    /**
     * Sprite height plus the top padding (byte 3) and byte 4.
     */
    private static final int bitmapLineHeight(int font) {
        return spriteHeight(fonts[font][7]) + fonts[font][3] + fonts[font][4];
    }

    private static final int bitmapBaseline(int font) {
        return spriteHeight(fonts[font][7]) + fonts[font][3] + fonts[font][5];
    }

    /**
     * Returns only one bit even when several keys are pressed, in the priority up, down, left,
     * right.
     */
    public static final int getDirectionBits() {
        if (isKeyPressed(GameCanvas.UP)) {
            return 1;
        }
        if (isKeyPressed(GameCanvas.DOWN)) {
            return 4;
        }
        if (isKeyPressed(GameCanvas.LEFT)) {
            return 8;
        }
        if (isKeyPressed(GameCanvas.RIGHT)) {
            return 2;
        }
        return 0;
    }

    /**
     * Non-negative arguments test raw key codes 0..63. Negative ones test keysHeldNeg at bit
     * -action.
     */
    public static final boolean isKeyHeld(int action) {
        if (action >= 0) {
            if ((keysHeld & 1L << action) > 0L) {
                return true;
            }
            return false;
        }
        if ((keysHeldNeg & 1L << -action) > 0L) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int action) {
        if ((keysPressed & 1L << action) > 0L) {
            return true;
        } else {
            return false;
        }
    }

    public static final void clearPressed() {
        keysPressed = 0L;
    }

    public static final void clearHeld() {
        keysHeld = 0L;
        keysHeldNeg = 0L;
    }

    /**
     * Applies releases deferred by onKeyReleased. updateAndRender calls it after updateScreen, so
     * a press and release within one tick are seen pressed for exactly one update.
     */
    public static final void clearTransients() {
        keysPressed &= ~pendingPressed;
        pendingPressed = 0L;
        keysHeld &= ~pendingHeld;
        pendingHeld = 0L;
        keysHeldNeg &= ~pendingHeldNeg;
        pendingHeldNeg = 0L;
    }

    /**
     * Handles a key under lock, so input cannot interleave with painting or screen changes. Raw
     * held bits are set first, and a repeated press cancels any deferred release.
     */
    public static final void onKeyPressed(int keyCode) {
        synchronized (lock) {
            lastPressTick = tickCount;
            if (keyCode == 0) {
                return;
            }
            if (keyCode >= 0 && keyCode <= 63) {
                keysHeld |= 1L << keyCode;
                pendingHeld &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                keysHeldNeg |= 1L << -keyCode;
                pendingHeldNeg &= ~(1L << -keyCode);
            }
            // Soft keys, and any key while paused, stop here.
            if (handleSoftKey(keyCode)) {
                return;
            }
            int action = toGameAction(keyCode);
            if (action != 0) {
                keysPressed |= 1L << action;
                pendingPressed &= ~(1L << action);
            }
            handleNumberKey(keyCode);
            // List screens take direction keys for their cursor first.
            if (handleInput()) {
                return;
            }
            if (action != 0 && handleKeyAction(action)) {
                return;
            }
            // A key no step above consumed dispatches action 59.
            dispatchAction(59);
        }
    }

    /**
     * A release in the same tick as its press is only recorded in the pending masks, for
     * clearTransients to apply after the next update.
     */
    public static final void onKeyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            if (tickCount > lastPressTick) {
                if (keyCode >= 0 && keyCode <= 63) {
                    keysHeld &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    keysHeldNeg &= ~(1L << -keyCode);
                }
            } else if (keyCode >= 0 && keyCode <= 63) {
                pendingHeld |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                pendingHeldNeg |= 1L << -keyCode;
            }

            int key = toGameAction(keyCode);
            if (key != 0) {
                if (tickCount > lastPressTick) {
                    keysPressed &= ~(1L << key);
                } else {
                    pendingPressed |= 1L << key;
                }
            }
        }
    }

    /**
     * Moves index by delta within 0..count-1, wrapping or clamping at the ends. Example: index 0,
     * count 5, delta -1 gives 4 with wrap and 0 without.
     */
    private static final int stepIndex(int index, int count, boolean wrap, int delta) {
        if (delta != 0) {
            index += delta;
            count--;
            if (index < 0) {
                index = wrap ? count : 0;
            }
            if (index > count) {
                index = wrap ? 0 : count;
            }
            // Consumes the press so one key moves the cursor once, since dispatchAction calls
            // moveCursor on every dispatch.
            clearPressed();
        }
        return index;
    }

    public static final int moveCursor(int index, int count, boolean wrap) {
        return stepIndex(index, count, wrap, keysToDy(getDirectionBits()));
    }

    /**
     * -6 and -7 are handled as soft keys and map to no game action. 0 maps to FIRE.
     */
    public static final int toGameAction(int keyCode) {
        if (keyCode == 0) {
            return GameCanvas.FIRE;
        }
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 0;
        }
        return canvas.getGameAction(keyCode);
    }

    /**
     * '*' starts a number at 0, '#' clears it to -1, and each digit shifts in four bits. Example:
     * '*', '1', '2' leave 0x12.
     */
    private static final void handleNumberKey(int i) {
        if (i == GameCanvas.KEY_STAR) {
            numberInput = 0;
        }
        if (i == GameCanvas.KEY_POUND) {
            numberInput = -1;
        }
        if (i >= '0' && i <= '9') {
            numberInput <<= 4;
            numberInput |= i - '0';
        }
    }

    public static final void loadGameData() {
        loadRecordStore("gamedata");
    }

    /**
     * Saves live in record 1. A missing store, an empty store or any read failure resets the save
     * data instead, and an opened store is closed again. The record must fit in buffer.
     */
    public static final void loadRecordStore(String name) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(name, false);
            if (recordstore == null) {
                mainMidlet.resetSaveData(name);
                return;
            }
            if (recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                mainMidlet.resetSaveData(name);
                return;
            }
            // getRecord copies record 1 into buffer from 0, and Main.readSaveData parses it there,
            // so the record must fit in 3871 bytes.
            recordstore.getRecord(1, buffer, 0);
            Main.readSaveData(name, buffer, 0);
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception _ex2) {
            }
            mainMidlet.resetSaveData(name);
            return;
        }
    }

    public static final void saveGameData() {
        saveRecordStore("gamedata");
    }

    public static final void saveRecordStore(String name) {
        RecordStore recordstore = null;
        try {
            // The save is serialized into buffer before the store is opened, and j is its length.
            int j = Main.writeSaveData(name, buffer, 0);
            recordstore = RecordStore.openRecordStore(name, true);
            // The first save adds the record, which becomes id 1 in an empty store. Later saves
            // overwrite it. A failed save closes the store again.
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(buffer, 0, j);
            } else {
                recordstore.setRecord(1, buffer, 0, j);
            }
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception _ex2) {
            }
        }
    }

    /**
     * Writes value low byte first and returns pos + 4. Example: 0x12345678 is stored as 78 56 34
     * 12.
     */
    public static final int writeLittleEndianInt(byte[] buffer, int pos, int value) {
        buffer[pos++] = (byte)(value & 0xff);
        value >>= 8;
        buffer[pos++] = (byte)(value & 0xff);
        value >>= 8;
        buffer[pos++] = (byte)(value & 0xff);
        buffer[pos++] = (byte)(value >> 8 & 0xff);
        return pos;
    }

    /**
     * Tables are flat and row-major, so the cell sits at width × row + col.
     */
    public static final int getTableValue(int table, int row, int col) {
        return dataTables[table][dataWidths[table] * row + col];
    }

    public static final int getTableRowCount(int table) {
        return dataTables[table].length / dataWidths[table];
    }

    /**
     * /db holds 3 header bytes, a table count, then per table a column count, one byte width per
     * column, a 2-byte row count and the values. Counts and widths are signed bytes, so each stays
     * at most 127. The whole resource must fit buffer.
     */
    public static final void loadDataTables() {
        loadResource("/db");
        int i = 3;
        byte abyte0[];
        dataTables = new int[buffer[i++]][];
        dataWidths = new int[dataTables.length];
        for (int j = 0; j < dataTables.length; j++) {
            abyte0 = new byte[buffer[i++]];
            for (int k = 0; k < abyte0.length; k++) {
                abyte0[k] = buffer[i++];
            }

            int l = (buffer[i++] & 0xff) << 8 | buffer[i++] & 0xff;
            int[] ai = new int[l * abyte0.length];
            int i1 = 0;
            // Example: column widths {1, 2} and bytes FF 01 00 give row values -1 and 256. A width
            // of 0 stores 0.
            for (int j1 = 0; j1 < l; j1++) {
                for (int k1 = 0; k1 < abyte0.length; k1++) {
                    int l1 = 0;
                    // only the first byte of a value keeps its sign
                    for (int i2 = 0; i2 < abyte0[k1]; i2++) {
                        l1 = l1 << 8;
                        l1 |= i2 <= 0 ? buffer[i++] : buffer[i++] & 0xff;
                    }

                    ai[i1++] = l1;
                }
            }
            dataTables[j] = ai;
            dataWidths[j] = abyte0.length;
        }
    }

    /**
     * Returns i/xv scaled by 4096, shifting in long so large i does not overflow. Example: 1 over
     * 2 gives 2048.
     */
    public static final int fixedDivide(int i, int xv) {
        return (int)(((long)i << 12) / xv);
    }

    /**
     * Binary search for a table entry within 572 of the ratio rescaled to 65536, returning the
     * index where it stopped, 0..45, which packedAngle uses as degrees. Example: ratio 4096 gives
     * target 65536; the search narrows through indexes 22, 34, 40, 43 and 44 and stops at 45. The
     * table is built on first use.
     */
    public static final int lookupAngle(int iv) {
        if (tangentTable == null) {
            tangentTable = new int[] {
                0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380,
                11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566,
                23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327,
                37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070,
                54991, 56970, 59009, 61113, 63287, 65536
            };
        }
        // Shifting by 4 turns fixedDivide's 4096 scale into the table's 65536 scale.
        int target = iv << 4;
        int low = 0;
        int high = tangentTable.length - 1;
        int mid = (0 + high) >> 1;
        int value;
        while (abs((value = tangentTable[mid]) - target) >= 572) {
            if (value > target) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
            mid = (low + high) >> 1;
            if (low >= high) {
                break;
            }
        }
        return mid;
    }

    /**
     * Reads the resource into buffer and decodes it, so the image file must fit 3871 bytes.
     */
    public static final Image loadImageResource(String resourceName) {
        return createImageFromBytes(buffer, loadResource(resourceName));
    }

    public static final Image createImageFromBytes(byte abyte0[], int i) {
        return DirectUtils.createImage(abyte0, 0, i);
    }

    public static final void drawDirectImage(Graphics graphics1, Image image, int i, int j, int k, int l) {
        DirectUtils.getDirectGraphics(graphics1).drawImage(image, i, j, k, l);
    }

    /**
     * Draws one tile of a sprite sheet at x, y. The tile's column is frame % perRow and its row
     * frame / perRow. Example: a 64-wide sheet with 16×16 tiles has 4 per row, so frame 6 is taken
     * from (32, 16).
     */
    public static final void drawTiledFrame(Graphics graphics1, int x, int y, int tileW, int tileH,
            Image image, int frame, int transform) {
        int j2 = graphics1.getClipX();
        int k2 = graphics1.getClipY();
        int l2 = graphics1.getClipWidth();
        int i3 = graphics1.getClipHeight();
        int sheetW = image.getWidth();
        int sheetH = image.getHeight();
        int perRow = sheetW / tileW;
        int srcX = frame % perRow * tileW;
        int srcY = frame / perRow * tileH;
        // The clip is narrowed to the tile intersected with the current clip, so drawing the whole
        // sheet shows only the tile.
        int k5 = max(x, j2);
        int j4 = max(y, k2);
        setClipRect(graphics1, k5, j4, min(x + tileW, j2 + l2) - k5, min(y + tileH, k2 + i3) - j4);
        int l4;
        boolean swapped = false;
        // Under rotation the tile's source position is mapped into the rotated sheet. The 90° and
        // 270° cases swap axes, which the flip cases below account for through swapped.
        switch (transform & 3) {
        default:
            break;

        case 1:
            l4 = srcY;
            srcY = sheetW - srcX - tileW;
            srcX = l4;
            swapped = true;
            break;

        case 2:
            srcX = sheetW - srcX - tileW;
            srcY = sheetH - srcY - tileH;
            break;

        case 3:
            l4 = sheetH - srcY - tileH;
            srcY = srcX;
            srcX = l4;
            swapped = true;
            break;
        }
        int dx, dy;
        switch (transform & 0xc) {
        default:
            dx = x - srcX;
            dy = y - srcY;
            break;

        case 4:
            dx = x - ((swapped ? sheetH : sheetW) - (srcX + (swapped ? tileH : tileW)));
            dy = y - srcY;
            break;

        case 8:
            dx = x - srcX;
            dy = y - ((swapped ? sheetW : sheetH) - (srcY + (swapped ? tileW : tileH)));
            break;

        case 12:
            dx = x - ((swapped ? sheetH : sheetW) - (srcX + (swapped ? tileH : tileW)));
            dy = y - ((swapped ? sheetW : sheetH) - (srcY + (swapped ? tileW : tileH)));
            break;
        }
        int directFlags;
        // Untransformed sheets use plain drawImage; others use DirectGraphics flags built as in
        // drawSpriteFromBytes.
        if ((directFlags = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
            graphics1.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            drawDirectImage(graphics1, image, dx, dy, Graphics.TOP | Graphics.LEFT, directFlags);
        }
        // Restores the clip saved on entry.
        setClipRect(graphics1, j2, k2, l2, i3);
    }

    public final void createTimer() {
        frameTimer = new Timer();
    }

    /**
     * A TimerTask cannot be scheduled again after cancel, so each start creates a new RefreshTask.
     * With frameDelay 60 it runs every 60 ms after a first delay of 60 ms.
     */
    public final void startFrameTimer() {
        frameTask = new RefreshTask();
        frameTimer.schedule(frameTask, frameDelay, frameDelay);
    }

    /**
     * Cancels only the task; the Timer is kept for the next startFrameTimer. stopFrameTimer does
     * the same.
     */
    public final void cancelFrameTimer() {
        if (frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
    }

    public final void stopFrameTimer() {
        if (frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
    }

    /**
     * Logic advances only while running: clock reset, screen update, then clearTransients.
     * Rendering happens in both states, so the paused screen still paints.
     */
    public static void updateAndRender(Graphics g, int width, int height) {
        if (!isPaused()) {
            resetClock();
            updateScreen();
            clearTransients();
        }
        setClipRect(g, 0, 0, width, height);
        render(g);
    }

    /**
     * While paused, every key is consumed and only code -6 resumes. Code -6 fires command slot 0
     * or, if that is empty, slot 5. Code -7 fires slot 1 or else slot 3. Code 0 fires slot 3. The
     * getLeftSoftKeyText and getRightSoftKeyText pairings match these.
     */
    public static boolean handleSoftKey(int keyCode) {
        if (isPaused()) {
            if (keyCode == -6) {
                resumeFromInput();
            }
            return true;
        }
        if (keyCode == -6) {
            if (triggerSoftKey(0)) {
                return true;
            } else {
                triggerSoftKey(5);
                return true;
            }
        } else if (keyCode == -7) {
            if (triggerSoftKey(1)) {
                return true;
            } else {
                triggerSoftKey(3);
                return true;
            }
        } else if (keyCode == 0) {
            triggerSoftKey(3);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names the text resource "/en" loaded by loadStringTable.
     */
    public static String getLanguageCode() {
        return "en";
    }

    /**
     * Field index used with splitField to pick the language from comma-separated text.
     */
    public static int getLanguageIndex() {
        return 0;
    }

    public abstract String getGameTitle();

    public abstract String getSubtitle();

    public abstract String getHeaderLabel();

    public abstract String getMenuLabel();

    public abstract String getButtonLabel();

    public abstract String getStatusLabel();

    public abstract String getFooterLabel();

    public abstract String getHintLabel();

    public abstract String getTitleLabel();

    /**
     * Stores the clip for restoreClip. Only one clip can be saved at a time.
     */
    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void intersectClip(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVerticalLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    /**
     * Only screens whose table 0 column 4 is 1 have a menu. Column 8 picks which registered
     * paginator.
     */
    public static final TextPaginator getScreenMenu() {
        int i = getTableValue(0, getCurrentScreen(), 4);
        if (i != 1) {
            return null;
        }
        return menus[getTableValue(0, getCurrentScreen(), 8)];
    }

    /**
     * Valid only on a menu screen, since getScreenMenu returns null elsewhere. Column 9 picks the
     * text: 0 uses the subclass label for this screen, and n uses string 157 + n.
     */
    public static final TextPaginator buildMenu() {
        TextPaginator menu = getScreenMenu();
        int i = getTableValue(0, getCurrentScreen(), 9);
        menu.setText(i == 0 ? mainMidlet.getDetailLabel() : getString(157 + i));
        return menu;
    }

    /**
     * Menus must be registered before entering a menu screen. loadAssets calls registerMenus
     * during startup.
     */
    public static final void registerMenu(TextPaginator menu, int menuId, long vec, int m, int val1,
            int val2) {
        menu.setup(vec, m, val1, val2);
        menus[menuId] = menu;
    }

    /**
     * Wraps text into the shared lineLengths, then draws line by line with the font each line
     * calls for. Drawing stops at the first unused line or after 20 lines.
     */
    public static final void drawWrappedText(Graphics graphics1, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int i1) {
        int j = measureWrapped(width, height, text, headerFont, bodyFont);
        int k = 0;
        int l = -1;
        for (int i2 = 0; i2 < 20; i2++) {
            short len = lineLengths[i2];
            if (len < 0) {
                return;
            }
            l = selectLineFont(l, text, k, headerFont, bodyFont);
            int j2 = getFontHeight(l);
            if (i2 == 0) {
                if ((i1 & Graphics.VCENTER) != 0) {
                    // Centres the block. Example: height 100, total 48 and a first line of 16 put
                    // y at y + 50 - 24 + 8 = y + 34.
                    y = y + (height >> 1) - (j >> 1) + (j2 >> 1);
                } else if ((i1 & Graphics.BOTTOM) != 0) {
                    // BOTTOM ignores the given y and places the block against height.
                    y = height - j + j2;
                }
            }
            drawLineSpan(graphics1, l, text, k, len, x, y, i1, false, width);
            y += j2;
            k += len;
        }
    }

    /**
     * Returns how many characters, from startPos, fit on one line of pageHeight. '|' forces a break.
     * A break may follow a hyphen or fall at whitespace. "{t}" jumps to the next multiple of 12
     * pixels. A word too long for the line is cut where it overflows, and whitespace after the
     * break is kept on this line.
     */
    public static final int wrapLineLength(int fontId, int maxWidth, String text, int startPos) {
        int length = text.length();
        if (length < 1 || startPos >= length) {
            return 0;
        }
        int lastBreak = -1;
        int isNewline = 0;
        int pos = startPos;
        int lineWidth = 0;
        int spacing = 0;
        while (isNewline == 0 && lineWidth < maxWidth && pos < length) {
            lineWidth += spacing;
            char c = text.charAt(pos);
            spacing = charSpacing(fontId, c);
            // A tag from '{' to '}' adds no width of its own, except that each 't' inside moves
            // the width to the next multiple of 12. The character after the tag is then measured
            // in its place.
            if (c == '{') {
                pos++;
                for (; c != '}' && pos < length; pos++) {
                    if ((c = text.charAt(pos)) == 't') {
                        lineWidth = ((lineWidth / 12) + 1) * 12;
                    }
                }
                // The character after the tag is measured here because the main branch below only
                // measures untagged characters.
                if (pos < length) {
                    lineWidth += spacing;
                    c = text.charAt(pos);
                    spacing = charSpacing(fontId, c);
                    lineWidth += charAdvance(fontId, c);
                }
            } else {
                lineWidth += charAdvance(fontId, c);
            }
            if (c != ' ' && c != '\t') {
                // A hyphen that still fits is kept on this line and marks a break after it.
                if (c == '-' && lineWidth < maxWidth) {
                    lastBreak = pos;
                    pos++;
                    continue;
                }
                if (c == '|') {
                    isNewline = 1;
                    pos++;
                    continue;
                }
                // A character that overflows is not consumed, so it starts the next line.
                if (lineWidth < maxWidth) {
                    pos++;
                }
                continue;
            }
            // break at whitespace unless it separates digits or precedes punctuation
            if (pos < length - 1) {
                char next = text.charAt(pos + 1);
                if (next >= '0' && next <= '9') {
                    if (pos > 0) {
                        char prev = text.charAt(pos - 1);
                        if (prev < '0' || prev > '9') {
                            lastBreak = pos;
                        }
                    }
                } else if (next != ':' && next != '?' && next != '!') {
                    lastBreak = pos;
                }
            } else {
                lastBreak = pos;
            }
            pos++;
        }
        // At overflow, whitespace at the break point is swallowed into this line. Otherwise the
        // line is cut back to just after the last break if there was one; a word with no break is
        // cut where it overflowed.
        if (isNewline == 0 && pos < length) {
            char c = text.charAt(pos);
            if (c == ' ' || c == '\t') {
                for (; pos < length && ((c = text.charAt(pos)) == ' ' || c == '\t'); pos++) {
                }
                return pos - startPos;
            }
            if (lastBreak > -1) {
                pos = lastBreak + 1;
            }
        }
        return pos - startPos;
    }

    /**
     * Draws count precomputed lines starting at startPos, each in the font selectLineFont chooses
     * and as wide as the current frame.
     */
    public static final void drawLineSpanAll(Graphics g, int x, int y, String text, int startPos
            , short lengths[], int start, int count, int fontA, int fontB, int flags) {
        int i = startPos;
        int j = -1;
        for (int k = 0; k < count; k++) {
            short l = lengths[start + k];
            j = selectLineFont(j, text, i, fontA, fontB);
            drawLineSpan(g, j, text, i, l, x, y, flags, false, unpackWidth(packCurrentRect()));
            y = y + getFontHeight(j);
            i += l;
        }
    }

    /**
     * On the first line (prevFont < 0) it looks back to the last '|' or start of text to see
     * whether the paragraph opened with "{h}". After that, lines continuing a paragraph keep their
     * font, and a new paragraph gets the header font only if it starts with "{h}".
     */
    public static final int selectLineFont(int prevFont, String text, int pos, int headerFont,
            int bodyFont) {
        if (prevFont < 0) {
            if (text.length() - pos > 2) {
                char c2 = text.charAt(pos + 1);
                char c3 = text.charAt(pos + 2);
                // c2 and c3 hold the two characters after p, so "{h}" is recognised while walking
                // back to the paragraph start.
                for (int p = pos; p >= 0; p--) {
                    char c = text.charAt(p);
                    if (c == '{' && c2 == 'h' && c3 == '}') {
                        return headerFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    c3 = c2;
                    c2 = c;
                }

            }
            return bodyFont;
        }
        // A line that does not start right after '|' continues its paragraph and keeps the
        // previous font.
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return prevFont;
        }
        return text.length() - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h'
                && text.charAt(pos + 2) == '}' ? headerFont : bodyFont;
    }

    /**
     * Fills lineLengths for lines while the total height stays under height and text remains, up
     * to 20 lines. It marks the rest -1 and returns the total height, which may pass height by the
     * last line.
     */
    private static final int measureWrapped(int width, int height, String s, int headerFont, int bodyFont) {
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = -1;
        while (k1 < 20 && j1 < s.length() && i1 < height) {
            l1 = selectLineFont(l1, s, j1, headerFont, bodyFont);
            int j2 = getFontHeight(l1);
            lineLengths[k1] = (short)wrapLineLength(l1, width, s, j1);
            i1 += j2;
            j1 += lineLengths[k1];
            k1++;
        }

        for (; k1 < 20; k1++) {
            lineLengths[k1] = -1;
        }

        return i1;
    }

    /**
     * Draws one wrapped line. Trailing blanks and '|' are trimmed, and tags are skipped, with
     * "{t}" moving x to the next multiple of 12. Text after a "{r}" tag is drawn right-aligned to
     * width by a recursive call.
     */
    private static final void drawLineSpan(Graphics g, int fontId, String text, int start, int len,
            int x, int y, int anchor, boolean flag, int width) {
        for (; len > 0; len--) {
            char c = text.charAt((start + len) - 1);
            if (c != ' ' && c != '\t' && c != '|') {
                break;
            }
        }

        int end = start + len;
        // Only a "{r}" inside this line splits it. The part up to and including the tag is drawn
        // with the given anchor.
        int rightTag = text.indexOf("{r}", start);
        if (rightTag >= start && rightTag < end) {
            end = rightTag + "{r}".length();
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        int k2;
        int l2;
        // Draws the text between tags and jumps over each tag. A tag without a closing '}' in the
        // line ends drawing at end.
        for (k2 = start; (l2 = text.indexOf('{', k2)) >= 0 && l2 < end; k2++) {
            x += drawFontText(fontId, g, text, k2, l2 - k2, x, y, anchor);
            if ((k2 = text.indexOf('}', k2)) < 0 || k2 >= end) {
                k2 = end;
                break;
            }
            // '}' preceded by 't' is the "{t}" tab tag.
            if (text.charAt(k2 - 1) == 't') {
                x = ((x / 12) + 1) * 12;
            }
        }
        drawFontText(fontId, g, text, k2, end - k2, x, y, anchor);
        // Remainder after "{r}": x 0 plus the full width, anchored TOP|RIGHT.
        if (end < start + len) {
            drawLineSpan(g, fontId, text, end, (len + start) - end, 0, y,
                    Graphics.TOP | Graphics.RIGHT, flag, width);
        }
    }

    public static TextPaginator newPaginator() {
        return new TextPaginator();
    }

    /**
     * Builds an uncompressed indexed PNG in buf from 8-bit pixels and a palette and returns its
     * length. transform uses the same bits as sprite transforms. The output is 93 bytes of framing
     * plus the palette plus one byte per row plus the pixels, and must fit buf. Example: 16×16
     * with 16 colours needs 93 + 48 + 272 = 413 bytes.
     */
    public static final int buildPng(byte buf[], byte pixels[], int width, int height, byte palette[], int transform, boolean transparent) {
        // Odd rotations swap the output's width and height before the header is written.
        if ((transform & 1) == 1) {
            int t = width;
            width = height;
            height = t;
        }
        // PNG signature, then the IHDR chunk (8-bit indexed colour)
        int crcStart = writeBigEndianInt(buf, writeBigEndianInt(buf, writeBigEndianInt(buf, 0, -1991225785), 218765834), 13);
        int chunkStart = writeBigEndianInt(buf, writeBigEndianInt(buf, writeBigEndianInt(buf, writeBigEndianInt(buf, crcStart, 1229472850), width), height), 134414336);
        buf[chunkStart++] = 0;
        chunkStart = writeBigEndianInt(buf, chunkStart, (int)crcOf(buf, crcStart, chunkStart - crcStart));
        // The palette chunk holds the palette bytes, three per colour. Each chunk CRC covers type
        // and data, which is why crcStart points at the type field.
        chunkStart = writeBigEndianInt(buf, chunkStart, palette.length);
        crcStart = chunkStart;
        chunkStart = writeBigEndianInt(buf, chunkStart, 1347179589);
        for (int i = 0; i < palette.length; i++) {
            buf[chunkStart++] = palette[i];
        }

        chunkStart = writeBigEndianInt(buf, chunkStart, (int)crcOf(buf, crcStart, chunkStart - crcStart));
        // An extra one-byte chunk holding 0 is written when transparent is set.
        if (transparent) {
            chunkStart = writeBigEndianInt(buf, chunkStart, 1);
            crcStart = chunkStart;
            chunkStart = writeBigEndianInt(buf, chunkStart, 1951551059);
            buf[chunkStart++] = 0;
            chunkStart = writeBigEndianInt(buf, chunkStart, (int)crcOf(buf, crcStart, chunkStart - crcStart));
        }
        byte transformedPixels[] = transformBitmap(pixels, width, height, transform);
        // Each row gets one filter byte, so the payload is pixels plus height.
        int dataLen = transformedPixels.length + height;
        chunkStart = writeBigEndianInt(buf, chunkStart, 11 + dataLen);
        crcStart = chunkStart;
        chunkStart = writeBigEndianInt(buf, chunkStart, 1229209940);
        // zlib header and a single stored deflate block
        buf[chunkStart++] = 120;
        buf[chunkStart++] = -38;
        buf[chunkStart++] = 1;
        // Stored block header: 1 marks the final and only block, then LEN and its one's complement
        // NLEN follow, low byte first. A stored block holds at most 65535 bytes.
        buf[chunkStart++] = (byte)dataLen;
        buf[chunkStart++] = (byte)(dataLen >>> 8);
        buf[chunkStart++] = (byte)(dataLen ^ 0xff);
        buf[chunkStart++] = (byte)(dataLen >>> 8 ^ 0xff);
        int adlerStart = chunkStart;
        // Filter type 0 per row, then the row copied unchanged.
        for (int i = 0; i < height; i++) {
            buf[chunkStart++] = 0;
            System.arraycopy(transformedPixels, i * width, buf, chunkStart, width);
            chunkStart += width;
        }

        // Adler-32 covers the uncompressed payload and ends the zlib stream. The chunk CRC
        // follows.
        chunkStart = writeBigEndianInt(buf, chunkStart, (int)adler32(buf, adlerStart, chunkStart - adlerStart));
        chunkStart = writeBigEndianInt(buf, chunkStart, (int)crcOf(buf, crcStart, chunkStart - crcStart));
        // A zero-length closing chunk ends the PNG.
        chunkStart = writeBigEndianInt(buf, chunkStart, 0);
        crcStart = chunkStart;
        chunkStart = writeBigEndianInt(buf, chunkStart, 1229278788);
        return writeBigEndianInt(buf, chunkStart, (int)crcOf(buf, crcStart, chunkStart - crcStart));
    }

    private static int writeBigEndianInt(byte buf[], int pos, int value) {
        buf[pos++] = (byte)(value >>> 24);
        buf[pos++] = (byte)(value >>> 16);
        buf[pos++] = (byte)(value >>> 8);
        buf[pos++] = (byte)value;
        return pos;
    }

    /**
     * Returns pixels rotated by bits 0-1 in quarter turns, then swapped top to bottom for bit 8
     * and left to right for bit 4. width and height are the output's, already swapped for odd
     * rotations. flags 0 returns the input array itself.
     */
    private static byte[] transformBitmap(byte pixels[], int width, int height, int flags) {
        if (flags == 0) {
            return pixels;
        }
        byte result[] = new byte[width * height];
        switch (flags & 3) {
        case 1:
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    result[y * width + x] = pixels[x * height + (height - y - 1)];
                }

            }

            break;

        case 2:
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    result[(height - y - 1) * width + (width - x - 1)] = pixels[y * width + x];
                }

            }

            break;

        case 3:
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    result[y * width + x] = pixels[(width - x - 1) * height + y];
                }

            }

            break;

        default:
            System.arraycopy(pixels, 0, result, 0, width * height);
            break;
        }
        // Swaps rows top to bottom.
        if ((flags & 8) != 0) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height >> 1; y++) {
                    int idx1 = y * width + x;
                    int idx2 = (height - y - 1) * width + x;
                    byte temp = result[idx1];
                    result[idx1] = result[idx2];
                    result[idx2] = temp;
                }

            }

        }
        // Swaps columns left to right.
        if ((flags & 4) != 0) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width >> 1; x++) {
                    int idx1 = y * width + x;
                    int idx2 = y * width + width - x - 1;
                    byte temp = result[idx1];
                    result[idx1] = result[idx2];
                    result[idx2] = temp;
                }

            }

        }
        return result;
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xedb88320. The 256-entry table is built on
     * first use and shared.
     */
    public static long crcOf(byte buf[], int start, int len) {
        long crc = 0xffffffffL;
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1L) != 0L ? 0xedb88320L ^ c >> 1 : c >> 1;
                }

                crcTable[n] = c;
            }

        }
        for (int idx = 0; idx < len; idx++) {
            crc = crcTable[(int)((crc ^ buf[start + idx]) & 0xffL)] ^ crc >> 8;
        }

        return crc ^ 0xffffffffL;
    }

    /**
     * Standard Adler-32. Sums are reduced modulo 65521 at most every 5552 bytes, the largest run
     * that cannot overflow the sums before reduction.
     */
    public static long adler32(byte buf[], int start, int len) {
        int base = 1;
        int high = 0;
        while (len > 0) {
            int chunk = len < 5552 ? len : 5552;
            len -= chunk;
            while (chunk-- > 0) {
                base += buf[start++] & 0xff;
                high += base;
            }
            base %= 65521;
            high %= 65521;
        }

        return high << 16 | base;
    }

    /**
     * Creates the six paginators that getScreenMenu hands out by table 0 column 8.
     */
    public static void registerMenus() {
        registerMenu(newPaginator(), 0, 844566672048201L, 0, 4, -128);
        registerMenu(newPaginator(), 1, 844566672048201L, 0, 4, 14);
        registerMenu(newPaginator(), 2, 563284968996897L, 0, 4, 14);
        registerMenu(newPaginator(), 3, 844785713414173L, 0, 4, 14);
        registerMenu(newPaginator(), 4, 9851984968089629L, 0, 4, 14);
        registerMenu(newPaginator(), 5, 8388722L, 0, 4, -128);
    }

    /**
     * Per-screen text from the subclass, used by buildMenu when column 9 is 0. Other screens get
     * null.
     */
    public final String getDetailLabel() {
        switch (getCurrentScreen()) {
        case 12:
            return getTitleLabel();
        case 13:
            return getHintLabel();
        case 14:
            return getFooterLabel();
        case 21:
            return getButtonLabel();
        case 25:
            return getMenuLabel();
        case 26:
            return getHeaderLabel();
        case 28:
            return getSubtitle();
        case 33:
            return getGameTitle();
        case 15:
            return getStatusLabel();
        }
        return null;
    }

    /**
     * Screens 2, 3, 11 and 32 edit named settings. Other screens use their list selection.
     */
    public static final int getCurrentValue() {
        switch (getCurrentScreen()) {
        case 2:
            return settingA;
        case 3:
            return settingA;
        case 11:
            return settingB;
        case 32:
            return settingC;
        }
        return getScreenValue();
    }

    /**
     * Stores value where getCurrentValue reads it. Commands can depend on the value, so a change
     * rechecks them.
     */
    public static final void setCurrentValue(int value) {
        int prev = getCurrentValue();
        switch (getCurrentScreen()) {
        case 2:
            settingA = value;
            break;
        case 3:
            settingA = value;
            break;
        case 11:
            settingB = value;
            break;
        case 32:
            settingC = value;
            break;
        default:
            setScreenValue(value);
            break;
        }
        if (value == prev) {
            return;
        }
        refreshScreenState();
    }

    public static final int getValueCount() {
        switch (getCurrentScreen()) {
        case 2:
            return Main.getSettingACount();
        case 3:
            return Main.getSettingACount();
        case 11:
            return Main.getSettingBCount();
        case 32:
            return Main.getSettingCCount();
        }
        return getListSize();
    }

    public static final String getValueText(int index) {
        switch (getCurrentScreen()) {
        case 2:
            return Main.getSettingAName(index);
        case 3:
            return Main.getSettingAName(index);
        case 11:
            return Main.getSettingBName(index);
        case 32:
            return Main.getSettingCName(index);
        }
        return getListEntryLabel(index);
    }

    /**
     * Thread slot 0 does nothing. Slot 1 loads the startup assets.
     */
    public final void runTask(int threadId) {
        switch (threadId) {
            case 0:
                return;
            case 1:
                loadAssets();
                break;
        }
    }

    /**
     * Shared entry point for worker threads. A thread not registered in threads exits at once.
     * When done, it clears its slot only if no newer thread has replaced it.
     */
    public final void run() {
        int threadId;
        synchronized (threads) {
            threadId = currentThreadIndex();
            if (threadId == -1) {
                return;
            }
        }
        try {
            runTask(threadId);
        } catch (Exception _ex) {
        }
        synchronized (threads) {
            if (!isThreadStale(threadId)) {
                clearThread(threadId);
            }
        }
    }

    public static final boolean isThreadStale(int threadId) {
        boolean stale;
        synchronized (threads) {
            stale = threads[threadId] != Thread.currentThread();
        }
        return stale;
    }

    public static final void clearThread(int threadId) {
        synchronized (threads) {
            threads[threadId] = null;
        }
    }

    public static final void startThread(int threadId) {
        startThreadWithPriority(threadId, Thread.MIN_PRIORITY);
    }

    /**
     * The slot is filled before start, so run finds it. A second thread in the same slot makes the
     * first one stale.
     */
    public static final void startThreadWithPriority(int threadId, int priority) {
        Thread thread = new Thread(mainMidlet);
        thread.setPriority(priority);
        synchronized (threads) {
            threads[threadId] = thread;
        }
        thread.start();
    }

    private static final int currentThreadIndex() {
        Thread current = Thread.currentThread();
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] == current) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Stops the clock and frame timer. On screen 10 it returns before saving and stopping sound.
     * exitApp switches to screen 0 first, so its path saves.
     */
    public void destroyApp(boolean flag) {
        stopClock();
        stopFrameTimer();
        if (getCurrentScreen() == 10) {
            return;
        }
        saveGameData();
        stopSound();
    }

    /**
     * Runs setup only on the first start. appState is set to 2 first so resumeGame's
     * paused-to-running branch starts the clock, timer and audio. Tables must load before
     * showSplash.
     */
    public void startApp() {
        if (appState == 0) {
            appState = 2;
            initGame((Main) this);
            createTimer();
            loadDataTables();
            resumeGame();
            display.setCurrent(canvas);
            showSplash();
        }
    }

    public static final boolean isPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Held keys are cleared in any state, so a key held across a pause is not seen as held
     * afterwards.
     */
    public static final void resumeGame() {
        clearPressed();
        clearHeld();
        if (appState == 2) {
            appState = 1;
            resumeClock();
            mainMidlet.startFrameTimer();
            resumeAudio();
            markDirty(true);
            canvas.requestRedraw();
        }
    }

    /**
     * Only a running game pauses. The frame timer is cancelled, and the canvas redraw request
     * shows the pause overlay.
     */
    public static final void pauseGame() {
        if (pauseLocked) {
            return;
        }
        if (appState == 1) {
            appState = 2;
            clearPressed();
            clearHeld();
            pauseAudio();
            markDirty(true);
            pauseClock();
            mainMidlet.cancelFrameTimer();
            canvas.requestRedraw();
        }
    }

    public final void paintSplash() {
        drawSplash();
    }

    /**
     * Runs on worker thread 1. After loading fonts, sprites, menus, sound table, strings and the
     * save, it waits until the screen has been shown for 3000 clock units, skipping waits under
     * 100, then dispatches action 64 under lock.
     */
    public final void loadAssets() {
        try {
            Thread.sleep(500L);
        } catch (Exception _ex) {
        }
        loadFonts();
        loadOutfits();
        registerMenus();
        initAudio();
        loadStringTable();
        loadGameData();
        int i = 3000 - getElapsedTicks();
        if (i >= 100) {
            try {
                Thread.sleep(i);
            } catch (Exception _ex) {
            }
        }
        synchronized (lock) {
            dispatchAction(64);
        }
    }

    /**
     * Loads the splash into the shared buffer and starts the screen machine at screen 7 through
     * resetScreens.
     */
    public final void showSplash() {
        splashImages = new Image[1];
        splashImages[0] = loadImageResource("/splash.png");
        resetScreens();
    }

    /**
     * The first call draws the splash and drops the image, so later calls only repaint white on
     * forced redraws. After more than 3000 clock units splashStep advances and the screen is
     * cleared white.
     */
    private final void drawSplash() {
        if (splashStep < 1) {
            int i = getElapsedTicks();
            if (splashImages[splashStep] != null) {
                clearScreen();
                graphics.drawImage(splashImages[splashStep], 64, 64,
                        Graphics.HCENTER | Graphics.VCENTER);
                splashImages[splashStep] = null;
                splashStart = i;
            } else {
                if (needsRedraw()) {
                    clearScreen();
                }
                if (i - splashStart > 3000) {
                    splashStep++;
                }
                return;
            }
        } else {
            clearScreen();
        }
    }

    private static void clearScreen() {
        setClipRect(graphics, 0, 0, 128, 128);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 128);
    }

    public void pauseApp() {
        pauseGameLocked();
    }

    public static final void incrementTicks() {
        tickCount++;
    }

    /**
     * Acquiring and releasing the lock waits for any thread inside a locked block to finish.
     */
    public static final void syncLockBarrier() {
        synchronized (lock) {
        }
    }

    public static final void pauseGameLocked() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void resumeFromInput() {
        resumeGame();
    }

    /**
     * Painting runs under lock, so screen logic updated here cannot interleave with key handling.
     */
    public static final void paintLocked(Graphics g, int w, int h) {
        synchronized (lock) {
            updateAndRender(g, w, h);
            if (isPaused()) {
                drawPauseOverlay(g);
            }
        }
    }

    /**
     * Draws a 44-pixel bar across the bottom, from y 84, with the title centred and the resume
     * label at the bottom left. Each string is split by language index.
     */
    private static final void drawPauseOverlay(Graphics g) {
        String s = "Paused";
        String s1 = "Resume";
        int i = max(44, 42);
        g.setColor(0);
        g.fillRect(0, 128 - i, 128, i);
        g.setColor(13421772);
        drawLineSegment(g, 1, 128 - i + 2, 126, 128 - i + 2);
        g.setFont(getDefaultFont());
        g.drawString(splitField(s, getLanguageIndex(), ','), 64, 128 - i + 6,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(splitField(s1, getLanguageIndex(), ','), 2, 126,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    public static final int getTimeNow() {
        return clock.time;
    }

    /**
     * Time since the screen was entered, capped at its time limit. Example: base 1000, limit 4000
     * and now 5000 give 3000.
     */
    public static final int getElapsedTicks() {
        return min(getTimeNow() - timeBase, timeLimit - timeBase);
    }

    public static final int getCurrentScreen() {
        return currentScreen;
    }

    public static final ScreenState getClock() {
        return clock;
    }

    /**
     * Slot 0 wins, slot 5 is the fallback, and null means no label.
     */
    public static final String getLeftSoftKeyText() {
        int i = commandSlots[0];
        if (i == -128) {
            i = commandSlots[5];
        }
        if (i == -128) {
            return null;
        } else {
            return getCommandLabel(i);
        }
    }

    public static final String getRightSoftKeyText() {
        int i = commandSlots[1];
        if (i == -128) {
            i = commandSlots[3];
        }
        if (i == -128) {
            return null;
        } else {
            return getCommandLabel(i);
        }
    }

    /**
     * Dispatches the action installed in the slot. Returns false for an empty slot so callers can
     * try another slot.
     */
    public static final boolean triggerSoftKey(int index) {
        int i = commandSlots[index];
        if (i == -128) {
            return false;
        } else {
            dispatchAction(i);
            return true;
        }
    }

    public static final int getListSize() {
        return listSize;
    }

    public static final int getScreenValue() {
        return screenValues[currentScreen];
    }

    public static final void setScreenValue(int value) {
        screenValues[currentScreen] = value;
        markDirty(false);
    }

    public static final String getListEntryLabel(int index) {
        return getCommandLabel(listSlots[index]);
    }

    public static final int getListEntryId(int index) {
        if (listSize <= index) {
            return -128;
        } else {
            return listSlots[index];
        }
    }

    /**
     * A forced repaint survives later unforced marks until render consumes it.
     */
    public static final void markDirty(boolean force) {
        dirtyFlag = true;
        forceRepaint = forceRepaint || force;
    }

    /**
     * Screens with table 0 column 3 set repaint every frame, as does the paused state.
     */
    private static final boolean needsRepaint() {
        boolean flag = getTableValue(0, currentScreen, 3) != 0;
        if (!dirtyFlag && !flag && !isPaused()) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean needsRedraw() {
        if (repaintNow || isPaused()) {
            return true;
        } else {
            return false;
        }
    }

    public static final void resumeClock() {
        clock.enter();
    }

    public static final void pauseClock() {
        clock.leave();
    }

    public static final void stopClock() {
        clock.exit();
    }

    /**
     * Leaves the current screen and enters nextScreen. A forward move records the return screen,
     * while a back move keeps the recorded one. transitioning holds off command refreshes until
     * entry finishes. The repaint is forced only if the screen actually changed.
     */
    private static final void setScreenTransition(int nextScreen, boolean isBack) {
        int prevScreen = currentScreen;
        if (!isBack) {
            screenReturns[nextScreen] = prevScreen;
        }
        transitioning = true;
        leaveScreenAction();
        currentScreen = nextScreen;
        enterScreenAction();
        transitioning = false;
        markDirty(prevScreen != nextScreen);
    }

    /**
     * Clearing held keys keeps the triggering key from counting as held on whatever the action
     * leads to.
     */
    private static final boolean activateSlot(int index) {
        if (commandSlots[index] != -128) {
            triggerSoftKey(index);
            clearHeld();
            return true;
        } else {
            return false;
        }
    }

    /**
     * FIRE tries slot 5 and game action -8 tries slot 4. Other game actions are looked up as
     * negative action ids.
     */
    public static final boolean handleKeyAction(int gameAction) {
        if (gameAction == GameCanvas.FIRE && activateSlot(5)) {
            return true;
        }
        if (gameAction == -8 && activateSlot(4)) {
            return true;
        }
        if (dispatchAction(-gameAction)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs an action for the current screen. A value list first takes any direction press. If the
     * menu's active action matches, the menu advances. Otherwise the action row's condition
     * (column 4) must hold, column 3 is executed, and column 2's screen action runs if the screen
     * did not change. Returns false when no row matches, the condition fails or the screen
     * changed.
     */
    public static final boolean dispatchAction(int action) {
        if (itemCount > 0) {
            int prevIndex = itemIndex;
            itemIndex = moveCursor(itemIndex, itemCount, true);
            if (itemIndex != prevIndex) {
                markDirty(false);
                setCurrentValue(itemIndex);
            }
        }
        if (currentMenu != null && currentMenu.getActive() == action) {
            currentMenu.advance();
            refreshMenuCommand();
            return true;
        }
        int prevScreen = currentScreen;
        if (!checkCondition(getActionCode(action, 4))) {
            return false;
        }
        executeAction(getActionCode(action, 3));
        if (prevScreen == currentScreen) {
            return runScreenAction(getActionCode(action, 2));
        } else {
            return false;
        }
    }

    /**
     * Maps table action ids to subclass handlers. 0, 6, 7, 35, 37, 38, 40 and unlisted ids do
     * nothing.
     */
    private static final void executeAction(int actionId) {
        switch (actionId) {
        case 1:
            mainMidlet.onCommand1();
            break;

        case 2:
            mainMidlet.onCommand2();
            break;

        case 3:
            Main.onCommand3();
            break;

        case 4:
            Main.onCommand4();
            break;

        case 5:
            Main.onCommand5();
            break;

        case 6:
        case 7:
            break;

        case 8:
            mainMidlet.onCommand8();
            break;

        case 9:
            Main.onCommand9();
            break;

        case 10:
            Main.onCommand10();
            break;

        case 11:
            Main.onCommand11();
            break;

        case 12:
            Main.onCommand12();
            break;

        case 13:
            Main.onCommand13();
            break;

        case 14:
            Main.onCommand14();
            break;

        case 15:
            Main.onCommand15();
            break;

        case 16:
            Main.onCommand16();
            break;

        case 17:
            // Drives a seamless level load. Once it reports done, action 61 is dispatched and the
            // progress numbers are set to 4 of 0.
            if (requestLoad(Main.nextLevel, -1, -1, true, true)) {
                synchronized (lock) {
                    dispatchAction(61);
                }
                loadStats[0] = 4;
                loadStats[1] = 0;
            }
            break;

        case 18:
            if (Main.onCommand18()) {
                synchronized (lock) {
                    dispatchAction(61);
                }
            }
            break;

        case 19:
            Main.onCommand19();
            break;

        case 20:
            mainMidlet.onCommand20();
            break;

        case 21:
            mainMidlet.onCommand21();
            break;

        case 22:
            Main.onCommand22();
            break;

        case 23:
            Main.onCommand23();
            break;

        case 24:
            Main.onCommand24();
            break;

        case 25:
            mainMidlet.onCommand25();
            break;

        case 26:
            mainMidlet.onCommand26();
            break;

        case 27:
            Main.onCommand27();
            break;

        case 28:
            Main.onCommand28();
            break;

        case 29:
            Main.onCommand29();
            break;

        case 30:
            Main.onCommand30();
            break;

        case 31:
            mainMidlet.onCommand31();
            break;

        case 32:
            mainMidlet.onCommand32();
            break;

        case 33:
            Main.onCommand33();
            break;

        case 34:
            Main.onCommand34();
            break;

        case 35:
        case 37:
        case 38:
        case 40:
            break;

        case 36:
            mainMidlet.onCommand36();
            break;

        case 39:
            Main.onCommand39();
            break;

        case 41:
            Main.onCommand41();
            break;

        case 42:
            Main.onCommand42();
            break;

        case 43:
            Main.onCommand43();
            break;

        case 44:
            Main.onCommand44();
            break;

        case 45:
            Main.onCommand45();
            break;
        }
    }

    /**
     * Table value 1 starts thread slot 0 and 2 starts slot 1. Other values start nothing.
     */
    private static final void startTaskForIndex(int index) {
        int i;
        switch (index) {
        case 1:
            i = 0;
            break;

        case 2:
            i = 1;
            break;

        default:
            return;
        }
        startThread(i);
    }

    /**
     * Dispatches the action of the list entry selected on this screen.
     */
    private static final void activateSelectedItem() {
        int i = screenValues[currentScreen];
        dispatchAction(listSlots[i]);
    }

    /**
     * Codes: 0 does nothing and returns false; -3 consumes only; -2 runs the selected list entry;
     * -1 exits; -4 returns to the recorded screen; 34 and above run chain code - 34; other values
     * switch to that screen.
     */
    private static final boolean runScreenAction(int actionCode) {
        if (actionCode == 0) {
            return false;
        }
        if (actionCode == -3) {
            return true;
        }
        if (actionCode == -2) {
            activateSelectedItem();
            return true;
        }
        if (actionCode == -1) {
            exitApp();
            return true;
        }
        if (actionCode == -4) {
            actionCode = screenReturns[currentScreen];
            setScreenTransition(actionCode, true);
            return true;
        }
        if (actionCode >= 34) {
            runChain(actionCode);
            return true;
        } else {
            setScreenTransition(actionCode, false);
            return true;
        }
    }

    /**
     * Screen 0 is set before destroyApp so the exit path saves and stops sound.
     */
    private static final void exitApp() {
        currentScreen = 0;
        clearCommands();
        mainMidlet.destroyApp(true);
        mainMidlet.notifyDestroyed();
    }

    /**
     * Tries rows of table 3 from the chain's start row and runs the first row whose condition
     * holds: its action, then its screen action. The loop has no other exit, so each chain must
     * end in a row that passes, such as one with condition 0.
     */
    private static final void runChain(int chainIndex) {
        int offset = getTableValue(2, chainIndex - 34, 0);
        while (true) {
            if (checkCondition(getTableValue(3, offset, 1))) {
                executeAction(getTableValue(3, offset, 2));
                runScreenAction(getTableValue(3, offset, 0));
                return;
            }
            offset++;
        }
    }

    /**
     * Positive ids call a subclass check and negative ids negate it. 0 and any unlisted id count
     * as true, which is what a missing action row yields.
     */
    private static final boolean checkCondition(int checkId) {
        switch (checkId) {
        default:
            return true;

        case 1:
            return mainMidlet.checkCondition1();

        case 2:
            return Main.checkCondition2();

        case 3:
            return Main.checkCondition3();

        case 4:
            return mainMidlet.checkCondition4();

        case 5:
            return Main.checkCondition5();

        case 6:
            return Main.checkCondition6();

        case 7:
            return Main.checkCondition7();

        case 8:
            return Main.checkCondition8();

        case 9:
            return Main.checkCondition9();

        case 10:
            return Main.checkCondition10();

        case 11:
            return Main.checkCondition11();

        case 12:
            return mainMidlet.checkCondition12();

        case 13:
            return Main.checkCondition13();

        case -1:
            return !mainMidlet.checkCondition1();

        case -2:
            return !Main.checkCondition2();

        case -3:
            return !Main.checkCondition3();

        case -4:
            return !mainMidlet.checkCondition4();

        case -5:
            return !Main.checkCondition5();

        case -6:
            return !Main.checkCondition6();

        case -7:
            return !Main.checkCondition7();

        case -8:
            return !Main.checkCondition8();

        case -9:
            return !Main.checkCondition9();

        case -10:
            return !Main.checkCondition10();

        case -11:
            return !Main.checkCondition11();

        case -12:
            return !mainMidlet.checkCondition12();

        case -13:
            return !Main.checkCondition13();
        }
    }

    /**
     * Paints only when something asks for it. It consumes the dirty and force flags, exposing the
     * force as repaintNow for the duration of this paint, then draws the current screen.
     * screenDrawn lets updateScreen run the screen's once-only actions after the first visible
     * frame.
     */
    public static final void render(Graphics g) {
        lastRenderTick = getTimeNow();
        if (!needsRepaint()) {
            return;
        }
        dirtyFlag = false;
        repaintNow = forceRepaint;
        forceRepaint = false;
        paintScreen(g);
        switch (currentScreen) {
        default:
            break;

        case 1:
            mainMidlet.drawMenuScreen(null);
            break;

        case 2:
            mainMidlet.drawGameScreen();
            break;

        case 3:
            if (isPaused()) {
                mainMidlet.drawGameScreen();
            } else {
                Main.drawPlayfield();
            }
            break;

        case 4:
            mainMidlet.drawListScreen(null);
            break;

        case 5:
            mainMidlet.drawPanelScreen();
            break;

        case 6:
            mainMidlet.drawOverlayScreen();
            break;

        case 8:
            mainMidlet.drawTitledText(null, getString(188));
            break;

        case 9:
            pushPackedRect(8388736L);
            fillScreen(0);
            popState();
            break;

        case 10:
            mainMidlet.paintSplash();
            break;

        case 11:
            mainMidlet.drawPrompt(getString(75), getString(119), 1);
            break;

        case 12:
            mainMidlet.drawDialog(Main.getLevelName(Main.currentLevel), getString(7), 1);
            break;

        case 13:
            mainMidlet.drawDialog(getString(11), Main.getLevelName(Main.currentLevel), 1);
            break;

        case 14:
            mainMidlet.drawDialog(getString(13), (String)null, 1);
            break;

        case 15:
            mainMidlet.drawDialog(getString(12), Main.getLevelName(Main.currentLevel), 1);
            break;

        case 16:
            mainMidlet.drawListScreen(getString(0xd4));
            break;

        case 17:
            mainMidlet.drawListScreen(getString(0xd4));
            break;

        case 18:
            mainMidlet.drawListScreen(getString(0xd4));
            break;

        case 19:
            mainMidlet.drawListScreen(getString(0xd4));
            break;

        case 20:
            mainMidlet.drawListScreen(getString(0xd4));
            break;

        case 21:
            mainMidlet.drawDialog(getString(2), getString(0x75), 5);
            break;

        case 22:
            mainMidlet.drawBackdrop();
            break;

        case 23:
            if (needsRedraw()) {
                mainMidlet.drawBackdrop();
            }
            Main.drawPlayfield();
            Main.setTextBuffer(getString(0xe9));
            replacePlaceholder(Main.textBuffer, 0, String.valueOf(Main.getLevelIndex() + 1));
            Main.drawCaption(Main.textBuffer.toString());
            break;

        case 24:
            mainMidlet.drawBackdrop();
            break;

        case 25:
            mainMidlet.drawMessage(null, false);
            break;

        case 26:
            mainMidlet.drawMessage(null, false);
            break;

        case 27:
            if (isPaused()) {
                mainMidlet.drawOverlayScreen();
            } else {
                Main.drawPlayfield();
            }
            break;

        case 28:
            if (Main.resultFlag) {
                mainMidlet.drawDialog(Main.getLevelName(Main.currentLevel), getString(7), 0);
            } else {
                mainMidlet.drawDialog(Main.getLevelName(Main.currentLevel), getString(7), 1);
            }
            break;

        case 29:
            if (needsRedraw()) {
                mainMidlet.drawBackdrop();
            }
            Main.drawPlayfield();
            mainMidlet.drawMessage(getString(0xbe), false);
            break;

        case 30:
            mainMidlet.drawMessage(getString(0xbf), false);
            break;

        case 31:
            int i = 12;
            if (Main.checkTitleCondition() || Main.checkCondition2()) {
                i = 11;
            }
            mainMidlet.drawMessage(getString(i), false);
            break;

        case 32:
            mainMidlet.drawPrompt(getString(95), getString(116), 4);
            break;

        case 33:
            mainMidlet.drawInfoScreen();
            break;
        }
        clearGraphics();
        repaintNow = false;
        screenDrawn = true;
    }

    public static final void resetClock() {
        clock.reset();
    }

    /**
     * A reached time limit dispatches action 58 instead of updating. Otherwise column 6 runs every
     * update. After the first render, column 0's action and column 1's task run once per visit.
     */
    public static final void updateScreen() {
        if (lastRenderTick >= timeLimit) {
            dispatchAction(58);
            return;
        }
        executeAction(getTableValue(0, currentScreen, 6));
        if (screenDrawn) {
            if (!enterDone) {
                enterDone = true;
                executeAction(getTableValue(0, currentScreen, 0));
            }
            if (!taskStarted) {
                taskStarted = true;
                startTaskForIndex(getTableValue(0, currentScreen, 1));
            }
        }
        if (currentMenu != null) {
            currentMenu.update();
            refreshMenuCommand();
        }
    }

    /**
     * Installs the menu's active action as a soft key when it changes. When the menu has no active
     * action, the screen's regular commands are rechecked.
     */
    private static final void refreshMenuCommand() {
        if (currentMenu != null) {
            int i = currentMenu.getActive();
            if (lastMenuId != i) {
                removeCommand(commandSlots[0]);
                removeCommand(commandSlots[5]);
                if (i != -128) {
                    lastMenuId = i;
                    addCommand(i);
                } else {
                    lastMenuId = -128;
                    refreshScreenState();
                }
                markDirty(true);
            }
        }
    }

    /**
     * Rebuilds all commands only when some command's condition no longer matches whether it is
     * installed. It is skipped during a transition, whose entry rebuilds commands anyway.
     */
    public static final void refreshScreenState() {
        if (!transitioning) {
            if (!hasPendingChange()) {
                return;
            }
            clearCommands();
            rebuildCommands();
            markDirty(true);
        }
    }

    /**
     * Order matters: flags reset, column 5's entry action runs, then the menu or value list is set
     * up before commands are built. A kind 2 screen whose stored value is past the end is clamped
     * to the last entry. The time limit starts last.
     */
    private static final void enterScreenAction() {
        enterDone = false;
        screenDrawn = false;
        taskStarted = false;
        executeAction(getTableValue(0, currentScreen, 5));
        int kind = getTableValue(0, currentScreen, 4);
        if (kind == 1) {
            currentMenu = buildMenu();
        } else if (kind == 2) {
            itemCount = getValueCount();
            itemIndex = getCurrentValue();
            if (itemIndex >= itemCount) {
                itemIndex = itemCount - 1;
                setCurrentValue(itemIndex);
            }
        }
        rebuildCommands();
        startScreenTimer();
    }

    /**
     * Column 0's action runs here if the screen never rendered, so it runs once per visit. Column
     * 7's leave action follows. Menus and commands are then cleared for the next screen.
     */
    private static final void leaveScreenAction() {
        if (!enterDone) {
            executeAction(getTableValue(0, currentScreen, 0));
            enterDone = true;
        }
        executeAction(getTableValue(0, currentScreen, 7));
        if (currentMenu != null) {
            TextPaginator.releaseAll();
        }
        currentMenu = null;
        itemCount = 0;
        itemIndex = 0;
        clearCommands();
    }

    /**
     * First row of table 4 matching the current screen and the action, or -1. It scans every row
     * on each call.
     */
    private static final int findActionRow(int action) {
        int rows = getTableRowCount(4);
        for (int i = 0; i < rows; i++) {
            if (getTableValue(4, i, 0) == currentScreen && getTableValue(4, i, 1) == action) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing row yields 0 in every column: no action, no screen change and a condition that
     * passes.
     */
    private static final int getActionCode(int action, int column) {
        int row = findActionRow(action);
        if (row == -1) {
            return 0;
        }
        return getTableValue(4, row, column);
    }

    /**
     * Installs each screen's offered-action bitmask, then enters screen 7 as a forward transition.
     */
    public static void resetScreens() {
        clearCommands();
        screenActionMasks[1] = 13510820356948240L;
        screenActionMasks[2] = 80L;
        screenActionMasks[3] = 0L;
        screenActionMasks[4] = 0L;
        screenActionMasks[5] = 12L;
        screenActionMasks[6] = 3108181932769360L;
        screenActionMasks[7] = 0L;
        screenActionMasks[8] = 12L;
        screenActionMasks[9] = 0L;
        screenActionMasks[10] = 0L;
        screenActionMasks[11] = 80L;
        screenActionMasks[12] = 65L;
        screenActionMasks[13] = 1L;
        screenActionMasks[14] = 1L;
        screenActionMasks[15] = 36864L;
        screenActionMasks[16] = 0L;
        screenActionMasks[17] = 0L;
        screenActionMasks[18] = 0L;
        screenActionMasks[19] = 0L;
        screenActionMasks[20] = 0L;
        screenActionMasks[21] = 64L;
        screenActionMasks[22] = 0L;
        screenActionMasks[23] = 1L;
        screenActionMasks[24] = 96L;
        screenActionMasks[25] = 1L;
        screenActionMasks[26] = 12L;
        screenActionMasks[27] = 0L;
        screenActionMasks[28] = 1L;
        screenActionMasks[29] = 12L;
        screenActionMasks[30] = 12L;
        screenActionMasks[31] = 1L;
        screenActionMasks[32] = 80L;
        screenActionMasks[33] = 64L;
        setScreenTransition(7, false);
    }

    /**
     * Offers action i for each set bit i of the screen's mask whose condition passes. Example: a
     * mask of 80 (binary 1010000) offers actions 4 and 6. A stored selection past the end of the
     * rebuilt list is pulled back, and the menu command is reinstalled.
     */
    private static final void rebuildCommands() {
        int i = 0;
        long l = screenActionMasks[currentScreen];
        while (l != 0L) {
            if (l % 2L != 0L && checkCondition(getActionCode(i, 4))) {
                addCommand(i);
            }
            i++;
            l >>= 1;
        }
        int value = screenValues[currentScreen];
        if (value > 0 && value > listSize - 1) {
            screenValues[currentScreen] = listSize - 1;
        }
        lastMenuId = -128;
        refreshMenuCommand();
    }

    /**
     * Table 1 column 0 gives the command kind. Kind 2 appends to the list, and any other kind is
     * the soft key slot index, replacing what the slot held.
     */
    public static final void addCommand(int i) {
        int[] slots;
        int index;
        int kind = getTableValue(1, i, 0);
        if (kind == 2) {
            slots = listSlots;
            index = listSize;
            listSize = index + 1;
        } else {
            slots = commandSlots;
            index = kind;
        }
        slots[index] = i;
    }

    /**
     * List removal shifts the later entries down one place. -128 is the empty marker and is
     * ignored.
     */
    public static final void removeCommand(int i) {
        if (i == -128) {
            return;
        }
        int kind = getTableValue(1, i, 0);
        if (kind == 2) {
            for (int j = 0; j < listSize; j++) {
                if (listSlots[j] == i) {
                    System.arraycopy(listSlots, j + 1, listSlots, j, listSlots.length - (j + 1));
                    listSize--;
                    return;
                }
            }
        } else {
            commandSlots[kind] = -128;
        }
    }

    /**
     * True when some offered action's condition passing no longer agrees with whether its command
     * is installed.
     */
    private static final boolean hasPendingChange() {
        int i = 0;
        long l = screenActionMasks[currentScreen];
        while (l != 0L) {
            if (l % 2L != 0L) {
                if (checkCondition(getActionCode(i, 4))) {
                    if (!isCommandInstalled(i)) {
                        return true;
                    }
                } else if (isCommandInstalled(i)) {
                    return true;
                }
            }
            i++;
            l >>= 1;
        }
        return false;
    }

    private static final boolean isCommandInstalled(int i) {
        int kind = getTableValue(1, i, 0);
        if (kind == 2) {
            boolean found = false;
            for (int j = 0; j < listSize; j++) {
                if (listSlots[j] == i) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return true;
            }
            return false;
        }
        if (commandSlots[kind] == i) {
            return true;
        }
        return false;
    }

    /**
     * Action 58 is the timeout. Its condition decides whether column 2's limit applies, and a
     * limit of 0 or less means none.
     */
    private static final void startScreenTimer() {
        clock.reset();
        timeBase = getTimeNow();
        timeLimit = Integer.MAX_VALUE;
        if (checkCondition(getActionCode(58, 4))) {
            int limit = getTableValue(0, currentScreen, 2);
            timeLimit = limit > 0 ? timeBase + limit : Integer.MAX_VALUE;
        }
    }

    /**
     * Slots become -128 and the list is emptied. The list entries themselves are left and
     * overwritten later.
     */
    private static final void clearCommands() {
        listSize = 0;
        for (int i = 0; i < commandSlots.length; i++) {
            commandSlots[i] = -128;
        }
    }

    /**
     * Only screens 1 and 6 move their list cursor with direction keys. A move is stored and
     * consumes the key; otherwise the key continues on to other handlers.
     */
    public static final boolean handleInput() {
        if (getListSize() == 0) {
            return false;
        }
        int current = getScreenValue();
        int i = current;
        switch (currentScreen) {
        case 1:
        case 6:
            i = moveCursor(getScreenValue(), getListSize(), true);
            break;
        default:
            break;
        }
        if (i != current) {
            setScreenValue(i);
            return true;
        }
        return false;
    }
}
