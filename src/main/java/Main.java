/*
 * Provides shared static services for the MIDlet: a stack of nested clip and translation frames
 * over a 176 by 220 drawing area, anchored text placement, sound effects streamed from the /audio
 * resource and played through com.samsung.util.AudioClip, a string table streamed from a language
 * resource, and fixed-point trig and integer helpers. Both loaders work in phases. A table pass
 * records each entry's byte offset. A count call then selects entries by a mask compared against
 * tableValue. A load call is then repeated, reading one entry per call through a forward-only
 * stream, until it returns true. Playback tracks one current effect, its playing clip object, and
 * an effect to restart after a pause.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    public static int frameDivisor;

	public  static GameScreen currentScreen;
	public  static Display display;
	public  static Main instance;
	public  static final Object lock;
	public  static Graphics graphics;
	public  static int clipWidth;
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
	private static final int[] tileCounts;
	private static DataInputStream input;
	/**
	 * Number of bytes of the /audio stream already consumed during streaming, measured from the
	 * start of the resource.
	 */
	private static int phase;
	/**
	 * Mask of tableValue(7, ...) bits that selects which sounds the current loading pass fetches.
	 */
	public  static int clickCount;
	/**
	 * Next sound index to load. The value 19 means loading is finished.
	 */
	private static int pending;
	private static boolean active2;
	private static boolean active3;
	/**
	 * Per-sound flags. Bit 1 is tested by isLoopSfx. Bit 2 is tested by isSfxLooping and is also
	 * what makes startSfxClip pass 255.
	 */
	private static final byte[] flags2;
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
	private static Object lock2;
	/**
	 * Effect to restart when sound resumes, or -1.
	 */
	private static int currentScreen2;
	/**
	 * Set once loadSfxTable has read the table. pauseSfx and resumeSfx do nothing beyond updating
	 * the pause flag until it is set.
	 */
	private static boolean busy2;
	/**
	 * Pause flag. While it is set, playSfx only records bit-2 effects for resumption.
	 */
	private static boolean dirty;
	/**
	 * Effect volume gate. Any value of zero or less makes isSfxEnabled false, which silences every
	 * effect.
	 */
	public  static int scale;
	private static final String[] strings;
	/**
	 * Byte offset of each string's length field in the language resource. Zero means the string is
	 * absent, because real offsets start at 7.
	 */
	private static final int[] stringOffsets;
	private static DataInputStream dataInputStream;
	/**
	 * Bytes of the string stream already consumed.
	 */
	private static int stringIndex;
	private static int stringFlags;
	/**
	 * Index of the next string to load. The value 333 means loading is finished.
	 */
	private static int lastMoveIndex;
	private static String resourcePath;
	// Quarter-wave sine table in 16.16 fixed point, one entry per degree.
	public  static final int[] sinTable;
	private static boolean soundOn;
	private static boolean dirty2;
	private static boolean dirty3;
	private static boolean dirty4;
	private static int currentKey;
	public  static int frameCount2;
	public  static int currentState;
	private static long cachedTime;
	/**
	 * Slot 1 is incremented once for every sound clip or string actually read from a stream.
	 */
	public  static int[] loadStats;
	public static final byte[] buffer;
	private static byte[][] frameData;
	private static byte[][] frameHeaders;
	private static byte[][] mapTiles;
	private static int cursor;
	private static Image[] images;
	private static DataInputStream dataStream;
	private static int dataStreamPos;
	private static byte[] byteBuffer;
	private static int frameCount;
	private static int lastX;
	private static boolean levelLoaded;
	private static int cameraX3;
	private static int cameraY3;
	private static int imageHeight;
	private static int imageSize;
	private static boolean paused2;
	private static byte[][] fontData;
	private static Font[] fonts;
	private static int currentFont;
	private static long lastTime;
	private static long frameStart;
	private static long dayCounter;
	private static long lastKeyTime;
	private static long bestScore;
	private static long comboTime;
	private static int comboCount;
	public  static int[][] pathTable;
	public  static int[] pathLengths;
	private static int[] palette;
	private int languageCount;
	public  String baseUrl;
	public  int languageIndex;
	private static int bulletCount;
	private static int enemyCount;
	private static int mode;
	private static int phase2;
	private static final TextPager[] items;
	private static short[] animFrames;
	private static String[] labelStrings;
	private static String alignTag;
	public  static int fpsCounter;
	public  static int cameraX4;
	public  static int cameraY4;
	private static Thread[] threads;
	private static volatile int appState;
	private static boolean dirty5;
	private Image[] images2;
	private int menuX;
	private int animFrame;
	private int[] buttonStates = new int[2];
	private static long elapsedTime;
	public  static int currentLevel;
	private static long[] actionMasks;
	private static int[] actionCounts;
	private static final Clock settings;
	private static int counter;
	private static int[] lapTimes;
	private static int[] keyStates;
	private static int cursorX;
	private static int baseTime;
	private static int timeLimit;
	private static int currentTime;
	private static boolean dirty6;
	private static boolean changed;
	private static boolean fireHeld;
	private static TextPager activeMenu;
	private static int lives;
	private static int lastLevel;
	private static boolean loaded;
	private static boolean active;
	private static boolean drawn;
	private static boolean busy;
	private static int lastMenuId;
	private static int[] frameIndices;
	public  static int level;
	private static boolean initialized;
	public  static StringBuffer textBuffer;
	public  static String playerName;
	private static String footerText;
	private static boolean fontsReady;
	private static int anchorX;
	private static StringBuffer textBuffer2;
	private static int anchorY;
	private static Entity currentTile;
	public  static int mapWidth;
	public  static int mapHeight;
	private static byte[] mapData;
	private static Entity[] actorSlots;
	private static byte tileFlags;
	private static int menuIndex;
	public  static int mapWidth2;
	public  static int mapHeight2;
	public  static int coins;
	public  static int scrollTop;
	public  static int health;
	public  static int maxHealth;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static boolean backBufferReady;
	private static boolean[] collisionFlags;
	private static boolean collisionDirty;
	private static int collisionIndex;
	private static byte gravityDir;
	private static byte jumpPower;
	private static byte fallSpeed;
	private static int dirtyFlags;
	private static byte maxFallSpeed;
	private static byte effectVolume;
	public  static byte difficulty2;
	public  static int hitPoints;
	private static byte[][] hitboxes;
	public  static int canAttack;
	public  static int canMove;
	public  static int lastIndex;
	private static int animStep;
	private static boolean animLooping;
	public  static boolean paused;
	public  static boolean autoPlay;
	public  static boolean muted;
	public  static Unit[] actors;
	public  static int actorCount;
	public  static int activePlayer;
	public  static Unit[] items2;
	public  static int itemCount;
	public  static Unit player;
	private static Unit[] bullets;
	private static int bulletIndex;
	public  static Unit[] enemyUnits;
	private static int marker;
	private static int doorIndex;
	private static int flags;
	public  static int difficulty;
	public  static boolean flagSet;
	private static boolean checkpointHit;
	private static byte[] checkpointData;
	private static byte[] cellValues;
	private static byte[] byteTableA;
	private static byte[] byteTableB;
	private static int cellCount;
	public  static boolean alternate;
	public  static int[] counts;
	public  static int gold;
	private static byte[][] byteTables;
	private static int[] savedLanguage;
	private static long[] packedData;
	private static byte[] musicData;
	private static long[] scores;
	public  static int cameraX;
	public  static long gameTime;
	public  static boolean cameraLocked;
	private static Unit hoverUnit;
	private static Unit activeUnit;
	public  static boolean introShown;
	public  static boolean bottomEdgeHit;
	private static int dotCount;
	private static Unit attackTarget;
	public  static int cameraY;
	public  static int cycleLength;
	public  static int edgeMinX;
	public  static int cursorActive;
	public  static Unit currentUnit;
	public  static Unit selectedUnit;
	public  static boolean autoSave;
	private static boolean endFlag;
	public  static int currentIndex;
	public  static boolean autoSave2;
	public  static boolean cheatFlag;
	public  static Clock clock;
	public  static int keyCount;
	public  static int offsetX;
	public  static int offsetY;
	private static long lastCell;
	public  static int cameraX2;
	public  static int cameraY2;
	private static int[] angleTable;
	private static int[] angleCache;
	public  static int angleIndex;
	public  static int angleStep;
	private static int[] keypadTable;
	private static boolean hasFocus;
	public  static int repeatCount;
	public  static int keypadCol;
	public  int inputMode;

	public static final void initialize(Main main) {
		// Must run before any loader, because every resource stream is opened through
		// instance.getClass().
		Main.instance = main;

		Main.display = Display.getDisplay(main);
		Main.currentScreen = new GameScreen();
		
	}

	public static void renderFrame(Graphics graphics) {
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
		int dW = clipStack[--clipStackTop];
		int dV = clipStack[--clipStackTop];
		int dy = clipStack[--clipStackTop];
		int dx = clipStack[--clipStackTop];
        // After the four reads, the two entries just below the top are the parent frame's width
        // and height, or the root pair. The clip is restored to exactly the parent's size.
        int height = clipHeight = clipStack[clipStackTop - 1];
        int width = clipWidth = clipStack[clipStackTop - 2];
        graphics.translate(-dx, -dy);
		setClipRect(graphics, 0, 0, width, height);
		clipX -= dV;
		clipY -= dW;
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
		if ((flags & 8) != 0) {
			int origin = 0;
			int extent = clipWidth;
			x = origin + extent;
		} else if ((flags & 1) != 0) {
			int origin = 0;
			int extent = clipWidth / 2;
			x = origin + extent;
		}
		// Vertical anchor, with priority 32 (bottom), then 2 (middle), then 64 (y taken from
		// getBaseline for the font). The same flags are also passed on to drawString.
		if ((flags & 32) != 0) {
			int origin = 0;
			int extent = clipHeight;
			y = origin + extent;
		} else if ((flags & 2) != 0) {
			int origin = 0;
			int extent = clipHeight / 2;
			y = origin + extent;
		} else if ((flags & 64) != 0) {
			int origin = 0;
			int extent = getBaseline(fontIndex);
			y = origin + extent;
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

	public static final int unpackY(long packed) {
		// Returns bits 16 to 31 of the packed value, which packRect fills with the width.
		return (int) ((packed >> 16)) & 0xffff;
	}

	public static final int unpackX(long packed) {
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
	 * Called regularly. It restarts a bit-2 effect so that its playback starts over each call
	 * while playing is allowed. It also stops the clip as soon as shouldPlaySfx turns false, for
	 * example when the volume is set to zero.
	 */
	public static final void tick() {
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
		} else if (lock2 != null) {
			stopSfxClip(lock2);
			lock2 = null;
		}
	}

	public static final void stopCurrentSfx() {
		if (lock2 != null) {
			stopSfxClip(lock2);
			lock2 = null;
		}
		// Clears both the current effect and the pending resume. The next playSfx therefore starts
		// from a clean state.
		currentScreen2 = -1;
		currentSfx = -1;
	}

	public static final void playSfx(int index) {
		if (getSfxClip(index) == null) {
			return;
		}
		// A bit-1 effect is not restarted if it is already current and playing. If another bit-1
		// effect that shares the same clip object is playing, only currentSfx is switched, so the
		// sound carries on without a restart.
		if (isLoopSfx(index)) {
			if (isCurrentSfxPlaying(index)) {
				return;
			}
			if (currentSfx != -1 && sfxClips[index] == sfxClips[currentSfx]
					&& isCurrentSfxPlaying(currentSfx)
					&& isLoopSfx(currentSfx)) {
				currentSfx = index;
				return;
			}
		}
		stopCurrentSfx();
		// While paused, nothing starts. A bit-2 effect is remembered so that resumeSfx can start
		// it later.
		if (dirty) {
			if (isSfxLooping(index)) {
				currentScreen2 = index;
			}
			return;
		}
		currentSfx = index;
		// currentSfx is set even when playing is not allowed. tick can then stop it or notice it,
		// and a later call sees it as current.
		if (!shouldPlaySfx(index)) {
			return;
		}
		// lock2 stays null if startSfxClip fails. isCurrentSfxPlaying then reports the effect as
		// not playing.
		lock2 = startSfxClip(index);
	}

	public static final int getSfxVolume() {
		return scale;
	}

	public static final void setSfxVolume(int volume) {
		Main.scale = volume;
	}

	public static final boolean isLoopSfx(int index) {
		if ((flags2[index] & 1) == 1) {
			return true;
		}
		return false;
	}

	public static final boolean isSfxLooping(int index) {
		if ((flags2[index] & 2) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isSfxEnabled() {
		if (scale > 0) {
			return true;
		}
		return false;
	}

	public static final void loadSfxTable() {
		Object placeholder = null;
		try {
			InputStream resourceAsStream;
			// Returns without setting busy2 when the resource is missing. After that, pause and
			// resume only toggle the pause flag.
			if ((resourceAsStream = ((Object) instance).getClass().getResourceAsStream("/audio")) == null) {
				return;
			}
			DataInputStream stream;
			(stream = new DataInputStream(resourceAsStream)).skipBytes(3);
			int offset = 3;
			int readUnsignedByte = stream.readUnsignedByte();
			offset++;
			for (int index = 0; index < readUnsignedByte; index++) {
				// Accounts for the presence boolean read just below. Absent entries keep flags 0,
				// offset 0 and link 0.
				offset++;
				if (stream.readBoolean()) {
					boolean readBoolean = stream.readBoolean();
					offset++;
					int readUnsignedByte1 = stream.readUnsignedByte();
					offset++;
					flags2[index] = (byte) (readUnsignedByte1 | ((readBoolean) ? 2
							: 0));
					byte readByte = stream.readByte();
					offset++;
					// Example: for the first entry, offset goes 4 (after header and count), then
					// 5, 6, 7 and 8. tileCounts[0] = 8, which is where that entry's 2-byte length
					// starts.
					tileCounts[index] = offset;
					if (readByte == -1) {
						int readUnsignedShort = stream.readUnsignedShort();
						offset += 2;
						// Clip bytes are skipped here and read later by loadNextSfx. This pass
						// only builds the index.
						stream.skipBytes(readUnsignedShort);
						offset += readUnsignedShort;
					} else {
						sfxClips[index] = sfxClips[readByte];
					}
					sfxLinks[index] = readByte;
				}
			}
			stream.close();
		} catch (Exception ex) {
		}
		// busy2 is set even if parsing stopped part way because of an exception.
		busy2 = true;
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
		// Resets the stream position to 0 and moves pending to the first selected index. This is
		// why the stream must be freshly opened after this call.
		phase = 0;
		clickCount = mask;
		pending = -1;
		advanceSfxIndex();
		return count;
	}

	public static final void openSfxStream() {
		if (input == null) {
			input = new DataInputStream(((Object) instance).getClass()
					.getResourceAsStream("/audio"));
		}
	}

	public static final void closeSfxStream() {
		if (input != null) {
			try {
				input.close();
			} catch (Exception ex) {
			}
			input = null;
		}
	}

	public static final boolean loadNextSfx() {
		if (pending < 19) {
			try {
				if (sfxLinks[pending] == -1) {
					// Skips from the current position to this entry's length field. Entries are
					// visited in increasing index order and their offsets grow with index, so the
					// skip is never negative.
					input.skipBytes(tileCounts[pending] - phase);
					int readUnsignedShort = input.readUnsignedShort();
					if (sfxClips[pending] == null) {
						sfxClips[pending] = readSfxClip(input,
								readUnsignedShort);
						loadStats[1]++;
					} else {
						input.skipBytes(readUnsignedShort);
					}
					// Example: phase 0, tileCounts 8 and length 300 skip 8 bytes and then read
					// 302, leaving phase at 310.
					phase = tileCounts[pending] + 2 + readUnsignedShort;
				} else {
					// A linked entry copies its target's clip object and reads nothing, so phase
					// stays where it was.
					sfxClips[pending] = sfxClips[sfxLinks[pending]];
				}
				advanceSfxIndex();
			} catch (Exception ex) {
			}
		}
		// Returns true once every selected entry has been handled, and closes the stream.
		if (pending == 19) {
			closeSfxStream();
			return true;
		}
		return false;
	}

	private static void advanceSfxIndex() {
		do {
			pending++;
		} while (pending < 19 && (getTableValue(7, pending, 0) & clickCount) == 0);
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
		if (!busy2 && currentSfx == -1) {
			dirty = true;
			return;
		}
		int sfx = currentSfx;
		stopCurrentSfx();
		// Only bit-2 effects are remembered for resumeSfx. Other effects are simply cut off.
		if (sfx != -1 && isSfxLooping(sfx)) {
			currentScreen2 = sfx;
		}
		dirty = true;
	}

	public static final void resumeSfx() {
		if (!busy2) {
			dirty = false;
			return;
		}
		// Calling this when not paused first pauses, to stop and remember the current effect. That
		// effect is then restarted below.
		if (!dirty) {
			pauseSfx();
		}
		// The flag is cleared before playSfx because playSfx does not start anything while paused.
		dirty = false;
		if (currentScreen2 != -1) {
			playSfx(currentScreen2);
		}
		currentScreen2 = -1;
	}

	private static final boolean isCurrentSfxPlaying(int index) {
		if (currentSfx == index && lock2 != null) {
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
		if (isLoopSfx(index)) {
			// Bit-1 effects are gated by active2 and all others by active3.
			return active2;
		}
		return active3;
	}

	public static void loadSfx() {
		loadSfxTable();
	}

	public static Object readSfxClip(DataInputStream stream, int length) {
		try {
			byte[] bytes = new byte[length];
			readBytes(stream, bytes, 0, length);
			AudioClip clip;
			// Returns null on any read or construction failure, so that sound entry stays empty.
			return clip = new AudioClip(1, bytes, 0, length);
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
		// The resource name is built from baseUrl, which must be set before this call.
		resourcePath = new StringBuffer().append('/').append(instance.baseUrl)
				.toString();
		try {
			DataInputStream stream;
			(stream = new DataInputStream(((Object) instance).getClass()
					.getResourceAsStream(resourcePath))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int readUnsignedShort = stream.readUnsignedShort();
			// 3 header bytes plus the 2-byte count. Each entry is then a 2-byte id, a 2-byte
			// length and that many bytes of data.
			int offset = 5;
			for (int index = 0; index < readUnsignedShort; index++) {
				int readUnsignedShort1 = stream.readUnsignedShort();
				offset += 2;
				// Records where this entry's length field starts. For the first entry this is 7,
				// so 0 can safely mean absent.
				stringOffsets[readUnsignedShort1] = offset;
				int readUnsignedShort2 = stream.readUnsignedShort();
				stream.skipBytes(readUnsignedShort2);
				offset += 2 + readUnsignedShort2;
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
		stringIndex = 0;
		stringFlags = mask;
		lastMoveIndex = -1;
		advanceStringIndex();
		return count;
	}

	public static final void openStringStream() {
		if (dataInputStream == null) {
			dataInputStream = new DataInputStream(((Object) instance).getClass()
					.getResourceAsStream(resourcePath));
		}
	}

	public static final boolean loadNextString() {
		boolean found = false;
		// Keeps going until one string is actually read. Strings that are already loaded are
		// skipped without counting, so each call adds at most one string.
		while (lastMoveIndex < 333 && !found) {
			found = loadStringAt();
		}
		if (lastMoveIndex == 333) {
			try {
				dataInputStream.close();
			} catch (Exception ex) {
			}
			dataInputStream = null;
			return true;
		}
		return false;
	}

	private static boolean loadStringAt() {
		boolean found = false;
		try {
			dataInputStream.skipBytes(stringOffsets[lastMoveIndex]
					- stringIndex);
			int readUnsignedShort = dataInputStream.readUnsignedShort();
			if (strings[lastMoveIndex] == null) {
				// readUTF consumes its own data. The position below is computed as offset plus 2
				// plus the stored length, so that stored length must cover every byte readUTF
				// reads, or the next skip lands wrong.
				strings[lastMoveIndex] = dataInputStream.readUTF();
				loadStats[1]++;
				found = true;
			} else {
				dataInputStream.skipBytes(readUnsignedShort);
			}
			stringIndex = stringOffsets[lastMoveIndex] + 2 + readUnsignedShort;
			advanceStringIndex();
		} catch (Exception ex) {
		}
		return found;
	}

	private static void advanceStringIndex() {
		int index = lastMoveIndex;
		while (true) {
			lastMoveIndex = index + 1;
			// Stops at the next index that matches the mask and has a recorded offset, or at 333.
			if (lastMoveIndex >= 333
					|| ((getTableValue(5, lastMoveIndex, 0) & stringFlags) != 0 && stringOffsets[lastMoveIndex] != 0)) {
				return;
			}
			index = lastMoveIndex;
		}
	}

	public static final int angleDelta(int angle, int target) {
		int delta;
		int wrapped;
		// A difference within -180..180 is returned unchanged. Larger gaps are replaced by 360
		// minus the difference, or by 360 plus it. For example, both (350, 10) and (10, 350) give
		// 20.
		if ((delta = angle - target) > 180) {
			wrapped = 360 - delta;
		} else {
			if (delta >= -180) {
				return delta;
			}
			wrapped = 360 + delta;
		}
		delta = wrapped;
		return delta;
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
		frameDivisor = 60;
		lock = new Object();
		// Room for the 2-slot root plus eleven 6-slot frames.
		clipStack = new int[72];
		tileCounts = new int[19];
		active2 = true;
		active3 = true;
		flags2 = new byte[19];
		sfxClips = new Object[19];
		sfxLinks = new int[19];
		// -1 marks no current effect and no effect waiting to resume.
		currentSfx = -1;
		currentScreen2 = -1;
		scale = 1;
		strings = new String[333];
		stringOffsets = new int[333];
		stringIndex = 0;
		stringFlags = 0;
		lastMoveIndex = -1;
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
		currentFont = -1;
		items = new TextPager[6];
		animFrames = new short[20];

		threads = new Thread[3];
		appState = 0;
		actionMasks = new long[40];
		actionCounts = new int[40];
		settings = new Clock(null);
		counter = 0;
		lapTimes = new int[6];
		keyStates = new int[16];
		// Starts at the largest int value, so no limit applies until one is set.
		timeLimit = Integer.MAX_VALUE;
		busy = false;
		lastMenuId = -128;
		frameIndices = new int[40];

		textBuffer = new StringBuffer(100);

		mapData = new byte[2193];
		actorSlots = new Entity[128];

		backBuffer = null;
		backGraphics = null;
		backBufferReady = false;

		actors = new Unit[5];
		items2 = new Unit[30];
		checkpointData = new byte[2193];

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
		keypadTable = new int[44];
	}

}
