/*
 * Provides the game's static core: direction-bit and packed-point math, staged resource loading,
 * sprite frame tables, image streaming and font dispatch. Frame records are parsed into frameData,
 * and each record lists the image slots it draws from. markFramesFor flags the images needed by
 * frames in the current group or index range, and continueImageLoad then streams them from
 * "/images" one decode at a time. updateLoading drives the whole load by calling loadStep within a
 * time budget until all four stage flags are true. GAME_DATA is a scratch buffer shared by chunk
 * reads, image decoding and font loading, so its contents only last until the next read.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    // Replaces the placeholder "{index}" in the buffer with the given value.
    public static final void replacePlaceholder(StringBuffer buffer, int index, String value) {
        // Only single-digit placeholders can match, because digit must equal '0' + index. Example:
        // index 3 with value "ab" turns "x{3}y" into "xaby", and pos then jumps past the inserted
        // text so it is not rescanned. Every occurrence is replaced.
        for (int pos = 0; pos < buffer.length() - 1; pos++) {
            if (buffer.charAt(pos) == '{') {
                char digit = buffer.charAt(pos + 1);
                char closing = buffer.charAt(pos + 2);
                if (digit >= '0' && digit <= '9' && digit == 48 + index && closing == '}') {
                    buffer.delete(pos, pos + 3);
                    buffer.insert(pos, value);
                    pos += value.length();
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
        for (int start = 0; start < length - 1; start = end + 1) {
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
     * Builds the point from polarX and the negated polarY for the same angle and radius, flipping
     * the vertical axis relative to polarY.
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
                    return findAngleIndex(divFixed(absY, absX));
                }
                return 90 - findAngleIndex(divFixed(absX, absY));
            }
            if (absX > absY) {
                return 360 - findAngleIndex(divFixed(absY, absX));
            }
            return 270 + findAngleIndex(divFixed(absX, absY));
        }
        if (y > 0) {
            if (absX > absY) {
                return 180 - findAngleIndex(divFixed(absY, absX));
            }
            return 90 + findAngleIndex(divFixed(absX, absY));
        }
        if (absX > absY) {
            return 180 + findAngleIndex(divFixed(absY, absX));
        }
        return 270 - findAngleIndex(divFixed(absX, absY));
    }

    // Starts loading for a new group and range, or advances the current load; true once everything is loaded.
    public static final boolean updateLoading(int group, int rangeStart, int rangeEnd, boolean wait, boolean collectGarbage) {
        long now = System.currentTimeMillis();
        // A call repeating the previous group and range continues that load, and any other triple
        // restarts it, so callers must pass the same arguments on every call until this returns
        // true.
        if (group == currentKey && rangeStart == frameCount2 && rangeEnd == currentState) {
            if (soundOn && dirty2 && dirty3 && dirty4) {
                // With wait set, a finished load still reports false until 1000 ms after it began,
                // so the loading state lasts at least that long.
                if (wait && now - cachedTime < 1000L) {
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
        currentKey = group;
        frameCount2 = rangeStart;
        currentState = rangeEnd;
        cachedTime = now;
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
     * header. It skips chunkIndex records and copies the next one into GAME_DATA, returning its
     * length. A zero length before that index ends the list and returns 0. Errors are swallowed.
     */
    public static final int readChunk(String resource, int chunkIndex, boolean skipHeader) {
        int length = 0;
        int pos = 0;
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resource));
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
        }
        return length;
    }

    /**
     * Fills GAME_DATA with a single read call and returns the count that read reports, which may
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
        int imageCount = markFramesFor(currentKey);
        dirty2 = imageCount == 0;
        int secondCount = countSfxMatching(currentKey);
        dirty3 = secondCount == 0;
        int fourthCount = getLoadState();
        dirty4 = fourthCount == 0;
        int thirdCount = countStringsMatching(currentKey);
        soundOn = thirdCount == 0;
        return imageCount + secondCount + fourthCount + thirdCount;
    }

    // Runs one loading step of the first unfinished stage; false when nothing is left.
    private static boolean loadStep() {
        // Stages run strictly in the order image, second, third, fourth. Each call does one
        // increment of work, so updateLoading can bound its time per call.
        if (!dirty2) {
            dirty2 = continueImageLoad();
            return true;
        }
        if (!dirty3) {
            openSfxStream();
            dirty3 = loadNextSfx();
            return true;
        }
        if (!soundOn) {
            openStringStream();
            soundOn = loadNextString();
            return true;
        }
        if (!dirty4) {
            dirty4 = isDemo();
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
        int imgIndex = imageIndexOf(index, subIndex);
        return images[imgIndex];
    }

    public static final void loadOutfits() {
        loadFrames("/outfits");
    }

    /**
     * Parses a frame resource after 3 skipped bytes. First comes a count of frame records, each
     * repacked into frameData under its own index, then the mapTiles entries and the image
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
        cursor = in.readUnsignedShort();
        mapTiles = new byte[cursor][];
        for (int i = 0; i < cursor; i++) {
            int len = in.readUnsignedShort();
            byte[] data = new byte[len * 3];
            readBytes(in, data, 0, len * 3);
            mapTiles[i] = data;
        }
    }

    /**
     * Also allocates byteBuffer and images at frameCount size, discarding any images already
     * decoded.
     */
    private static final void readFrameHeaders(DataInputStream in) throws Exception {
        frameCount = in.readUnsignedShort();
        frameHeaders = new byte[frameCount][];
        byteBuffer = new byte[frameCount];
        images = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            byte[] data = new byte[5];
            readBytes(in, data, 0, 5);
            frameHeaders[i] = data;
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
            if (isFrameVisible(i) && (count = frameSubCount(i)) > 0) {
                Image image = images[imageIndexOf(i, 0)];
                frameData[i][8] = (byte) countSubFrames(frameData[i], image, count);
            }
        }
    }

    /**
     * Returns bytes 3-4 of image pos's record as an unsigned big-endian number; loadNextImage
     * compares it between neighbouring slots to find where a new data block starts.
     */
    private static int headerSize(int pos) {
        return ((frameHeaders[pos][3] & 0xff) << 8) + (frameHeaders[pos][4] & 0xff);
    }

    /**
     * The image count is stored right after the header, at offsets headerSize + 2 and headerSize +
     * 3.
     */
    private static int frameSubCount(int index) {
        int headerSize = ((frameData[index][0] & 0xff) << 8) + (frameData[index][1] & 0xff);
        int count = ((frameData[index][headerSize + 2] & 0xff) << 8) + (frameData[index][headerSize + 3] & 0xff);
        return count;
    }

    private static int imageIndexOf(int index, int subIndex) {
        int headerSize = ((frameData[index][0] & 0xff) << 8) + (frameData[index][1] & 0xff);
        // Example: with a 9-byte header, sub-index 1 reads bytes 15-16.
        int pos = headerSize + 4 + subIndex * 2;
        int imgIndex = ((frameData[index][pos] & 0xff) << 8) + (frameData[index][pos + 1] & 0xff);
        return imgIndex;
    }

    private static boolean isFrameVisible(int frame) {
        // A frame counts as visible if its table value shares a bit with the group mask or its
        // index lies in loadProgress..currentState, and only if its record was loaded.
        return ((getTableValue(6, frame, 0) & dataStreamPos) != 0 || (frameCount2 <= frame && frame <= currentState)) && hasFrame(frame);
    }

    // Marks the images needed by the visible frames, frees the others; returns how many still have to be loaded.
    public static final int markFramesFor(int progress) {
        int count = 0;
        // The mask is stored before the scan because isFrameVisible reads it.
        dataStreamPos = progress;
        for (int i = 0; i < frameCount; i++) {
            byteBuffer[i] = 0;
        }
        for (int f = 0; f < 109; f++) {
            if (isFrameVisible(f)) {
                int count2 = frameSubCount(f);
                for (int s = 0; s < count2; s++) {
                    int idx = imageIndexOf(f, s);
                    byteBuffer[idx] = 1;
                }
            }
        }
        // Unneeded images are released here. Needed images that are already decoded stay in place
        // and are not counted, so switching between overlapping groups only loads the difference.
        for (int i = 0; i < frameCount; i++) {
            if (byteBuffer[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                count++;
            }
        }
        // Rewinds the loader to slot 0, so the next continueImageLoad walks every slot again.
        lastX = 0;
        levelLoaded = true;
        return count;
    }

    /**
     * Walks back through earlier slots with the same block value. It returns true when one of them
     * is still decoded and paused2 shows that block's bytes are in GAME_DATA, so the image can be
     * built again without reading the stream.
     */
    private static boolean canReuseImage(int pos, int index) {
        if (paused2 && index > 0 && pos == headerSize(index - 1)) {
            if (images[index - 1] != null) {
                return true;
            } else {
                return canReuseImage(pos, index - 1);
            }
        }
        return false;
    }

    /**
     * Advances lastX until one image has been decoded or the list ends, so each call costs at most
     * one decode. At the end it closes and drops the stream, so the next pass reopens "/images",
     * and it then fills in the frame sub-counts.
     */
    public static final boolean continueImageLoad() {
        boolean flag = false;
        while (lastX < frameCount && !flag) {
            flag = loadNextImage();
        }
        if (lastX == frameCount) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
            computeFrameCounts();
            return true;
        }
        return false;
    }

    /**
     * lastX always advances, even when reading throws, so a failed image leaves a null slot
     * instead of stalling the loader.
     */
    private static boolean loadNextImage() {
        boolean loaded = false;
        try {
            if (dataStream == null) {
                dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                dataStream.skipBytes(5);
            }
            int pos = headerSize(lastX);
            // A changed block value marks a new block. If the previous block was never decoded,
            // its header is read to get its size and its data is skipped, keeping the stream
            // aligned.
            if (lastX != 0 && pos != headerSize(lastX - 1)) {
                paused2 = false;
                if (levelLoaded) {
                    int skip = readImageHeader();
                    dataStream.skipBytes(skip);
                }
                levelLoaded = true;
            }
            // Reuse is decided before reading, since readImage must skip the type byte and data
            // when the previous image's bytes are reused.
            boolean prevReuse = canReuseImage(pos, lastX);
            if (byteBuffer[lastX] == 1 && images[lastX] == null) {
                levelLoaded = false;
                images[lastX] = readImage(prevReuse);
                loaded = true;
            }
        } catch (Exception e) {
        }
        lastX++;
        return loaded;
    }

    private static int readImageHeader() throws Exception {
        // Type 2 gives two shorts whose product is the data size to skip, for example 16 and 8
        // give 128 bytes; any other type gives the size directly.
        cameraX3 = dataStream.readUnsignedByte();
        if (cameraX3 == 2) {
            cameraY3 = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            return cameraY3 * imageHeight;
        } else {
            return dataStream.readUnsignedShort();
        }
    }

    private static Image readImage(boolean prevReuse) throws Exception {
        if (!prevReuse) {
            cameraX3 = dataStream.readUnsignedByte();
        }
        Image img = readImageData(prevReuse);
        loadStats[1]++;
        return img;
    }

    /**
     * When reused, imageSize and GAME_DATA still hold the previous image's bytes. Because
     * GAME_DATA is shared, any other read into it between two images of one block would change
     * what gets decoded here.
     */
    private static final Image readImageData(boolean prevReuse) throws Exception {
        if (!prevReuse) {
            imageSize = dataStream.readUnsignedShort();
            readBytes(dataStream, buffer, 0, imageSize);
            paused2 = true;
        }
        return createImageFromBytes(buffer, imageSize);
    }

    private static final void drawFrameData(Graphics g, int index, byte[] frame, int x, int y, int counter) {
        // Header bytes start at frame[2]: an anchor passed to drawImage, a speed byte, signed x
        // and y offsets, the cell width and height, then the sub-frame count at frame[8].
        int drawX = x + frame[4];
        int drawY = y + frame[5];
        int w = frame[6] & 0xff;
        int h = frame[7] & 0xff;
        int transform = frame[2];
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
            // Example: counter 95, speed 30 and 4 sub-frames give 95 / 30 = 3, and 3 % 4 = 3.
            t = counter / speed % subFrameCount;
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
                g.drawImage(image, drawX, drawY, transform);
                return;
            } else {
                drawImageRegion(g, image, drawX, drawY, transformIndex);
                return;
            }
        }
        // The anchor bits are applied by hand because the cell is drawn from its top-left corner:
        // 8 shifts left by the full width, 1 by half, and 32 and 2 do the same vertically.
        // Example: anchor 8 with a 16-pixel cell moves drawX back by 16.
        if ((transform & 8) > 0) {
            drawX -= w;
        } else if ((transform & 1) > 0) {
            drawX -= w / 2;
        }
        if ((transform & 32) > 0) {
            drawY -= h;
        } else if ((transform & 2) > 0) {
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
            return drawText2(fontId, g, str, offset, len, x, y, anchor);
        } else if (type == 1) {
            return drawStyledText(fontId, g, str, offset, len, x, y, anchor);
        } else {
            return instance.drawTextMode(fontId, g, str, offset, len, x, y, anchor);
        }
    }

    public static final int drawStringAt(int fontId, Graphics g, String str, int x, int y, int anchor) {
        return drawText(fontId, g, str, 0, str.length(), x, y, anchor);
    }

    /**
     * For other types, byte 1 selects the behaviour: 0 delegates to the font id stored in byte 2,
     * 1 returns the fixed width in byte 5, and any other value asks queryFlagA. A chain of
     * delegating fonts must end at a non-delegating one.
     */
    public static final int charWidth2(int fontId, char ch) {
        int type = fontData[fontId][0];
        if (type == 0) {
            return charWidthOf(fontId, ch);
        } else if (type == 1) {
            return glyphAdvance(fontData[fontId], ch);
        } else {
            switch (fontData[fontId][1]) {
                case 0:
                    return charWidth2(fontData[fontId][2], ch);
                case 1:
                    return fontData[fontId][5];
                default:
                    return queryFlagA(fontId);
            }
        }
    }

    /**
     * Extra spacing after a character: platform fonts add none, glyph fonts look it up, and
     * delegating fonts follow byte 2.
     */
    public static final int charAdvance(int fontId, char ch) {
        int type = fontData[fontId][0];
        if (type == 0) {
            return 0;
        } else if (type == 1) {
            return glyphSpacing(fontData[fontId], ch);
        } else {
            switch (fontData[fontId][1]) {
                case 0:
                    return charAdvance(fontData[fontId][2], ch);
                default:
                    return 0;
            }
        }
    }

    /**
     * Platform fonts always report false, so only glyph fonts or their delegates can answer true.
     */
    public static final boolean hasGlyph(int fontId, char ch) {
        int type = fontData[fontId][0];
        if (type == 0) {
            return false;
        } else if (type == 1) {
            return getGlyphAltIndex(fontId, ch) != -1;
        } else {
            switch (fontData[fontId][1]) {
                case 0:
                    return hasGlyph(fontData[fontId][2], ch);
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


}
