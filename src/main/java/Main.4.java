/*
 * Runs the MIDlet: it owns the display, the screen state and three worker threads, and it lays out
 * and draws tagged, wrapped text. startApp initializes only once and then resumes. A loader thread
 * starts a watchdog thread, loads resources, keeps the splash up for six seconds and then issues a
 * command under the shared lock, while paintFrame draws each frame under the same lock. Text
 * passes from layoutLines and measureLine, which fill the static animFrames array and set the
 * static alignTag, to drawTextLine, which reads both. Every mode-dependent lookup switches on
 * getMode(), which returns counter.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    /**
     * Stores the current clip of g so that restoreClip can bring it back after drawing into a
     * smaller area.
     */
    public static final void saveClip(Graphics graphics) {
        bulletCount = graphics.getClipX();
        enemyCount = graphics.getClipY();
        mode = graphics.getClipWidth();
        phase2 = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClipRect(graphics, bulletCount, enemyCount, mode, phase2);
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
    public static final TextPager exist() {
        if (getTableValue(0, getMode(), 4) != 1) {
            return null;
        }
        return items[getTableValue(0, getMode(), 8)];
    }

    public static final TextPager createItem() {
        TextPager t = exist();
        // A value of 0 takes the text from getLabel(); any other value is an offset into the
        // string table, so tl = 3 reads string 191.
        int tl = getTableValue(0, getMode(), 9);
        t.setText(tl == 0 ? instance.getLabel() : getString(188 + tl));
        return t;
    }

    public static final void setItem(TextPager l, int pos, long maskBits, int bgColor, int fontSize, int align) {
        l.configure(maskBits, bgColor, fontSize, align);
        items[pos] = l;
    }

    // Lays out the text in a box of the given size and draws it line by line.
    public static final void Adjacent(Graphics arg0, int x, int y, int width, int height, String content, int headerFont, int bodyFont, int anchor) {
        // The layout must come first: it fills animFrames and gives the total height that
        // vertical anchoring needs.
        int totalHeight = layoutLines(width, height, content, headerFont, bodyFont);
        int mLength_ = 0;
        int latestFont = -1;

        for (int i = 0; i < 20; i++) {
            short frameLength;
            // A negative length is the end marker that layoutLines wrote, so drawing stops after
            // the last measured line.
            if ((frameLength = animFrames[i]) < 0) {
                return;
            }

            int currentFontHeight = getFontHeight(latestFont = selectFont(latestFont, content, mLength_, headerFont, bodyFont)) + 0;

            // Only the first line moves y. With bit 2 (VCENTER), y=10, height=100, total 60 and
            // font height 12, y becomes 10+50-30+6=36. With bit 0x20 (BOTTOM) the same numbers
            // give 100-60+12=52.
            if (i == 0) {
                if ((anchor & 2) != 0) {
                    y = y + height / 2 - totalHeight / 2 + currentFontHeight / 2;
                } else if ((anchor & 0x20) != 0) {
                    y = height - totalHeight + currentFontHeight;
                }
            }

            drawTextLine(arg0, latestFont, content, mLength_, frameLength, x, y, anchor, hasSoftHyphen(content, mLength_, frameLength), width);
            y += currentFontHeight;
            // mLength_ is the offset of the next line in content, found by adding up the measured
            // lengths.
            mLength_ += frameLength;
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
                // gap is the spacing that charAdvance gives for the previous character, added only
                // once another character follows it.
                while (!forcedBreak && lineWidth < width && pos < length) {
                    lineWidth += gap;
                    char ch = s.charAt(pos);
                    gap = charAdvance(font, ch);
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
                            gap = charAdvance(font, ch);
                            lineWidth += charWidth2(font, ch);
                        }
                    } else {
                        lineWidth += charWidth2(font, ch);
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
                            indent = lineWidth - (charWidth2(font, ch) + gap);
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
                        for (; (ch == ' ' || ch == '\t') && pos < length; ch = s.charAt(pos), pos++) {}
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
            int width = unpackY(getClipRect());
            drawTextLine(g, font, s, pos, len, x, y, anchor, hasSoftHyphen(s, pos, len), width);
            y = y + getFontHeight(font) + 0;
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
            int lineHeight = getFontHeight(font = selectFont(font, s, pos, headerFont, bodyFont)) + 0;
            animFrames[line] = (short) measureLine(font, width, s, pos);
            total += lineHeight;
            pos += animFrames[line];
            line++;
        }
        for (; line < 20; line++) {
            animFrames[line] = -1;
        }
        return total;
    }

    /**
     * If all 20 slots hold other strings, s is not recorded, and hasSoftHyphen then returns false
     * for it.
     */
    private static final void rememberHyphenated(String s) {
        if (labelStrings == null) {
            labelStrings = new String[20];
        }
        for (int i = 0; i < 20; i++) {
            if (labelStrings[i] == null) {
                labelStrings[i] = s;
                return;
            }
            if (labelStrings[i].equals(s)) {
                return;
            }
        }
    }

    /**
     * Returns true only for a recorded string that has an underscore inside [start, start+len).
     */
    private static final boolean hasSoftHyphen(String s, int start, int len) {
        if (labelStrings == null) {
            return false;
        }
        for (int i = 0; i < 20; i++) {
            if (labelStrings[i] == null) {
                return false;
            }
            if (labelStrings[i].equals(s)) {
                int indexOf;
                if ((indexOf = s.indexOf('_', start)) >= 0 && indexOf < start + len) {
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
                anchor = (anchor | 1) & ~8;
            } else if (alignTag.equals("{l}")) {
                anchor = (anchor & ~1) & ~8;
            } else if (alignTag.equals("{i}")) {
                anchor = (anchor & ~1) & ~8;
                x += 17;
            }
        }
        // x moves to the centre or the right edge of the box, so that the anchor places the text
        // inside the given width.
        if ((anchor & 1) != 0) {
            x += width / 2;
        } else if ((anchor & 8) != 0) {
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
            drawTextLine(g, font, s, end, len + start - end, 0, y, 24, hyphenated, width);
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
     * Fills every slot of items. Slots 0 and 5 get -128 as their last setting, and the others get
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
        case 20: return turnSummary();
        case 21: return recordName();
        case 22: return dataName();
        case 23: return buildName();
        case 29: return describeSlots();
        case 31: return getTitleText();
        case 32: return getPendingText();
        case 34: return getLocaleName();
        case 39: return getAppVersion();
        default: return null;
        }
    }

    /**
     * Modes 4 and 5 share fpsCounter; any mode not listed here uses its own entry in actionCounts.
     */
    public static final int getCurrentValue() {
        switch (getMode()) {
        case   4: return fpsCounter;
        case   5: return fpsCounter;
        case  19: return cameraX4;
        case  38: return cameraY4;
        default:  return getCurrentSlotValue();
        }
    }

    /**
     * applyPendingChanges runs only when the value really changes, so setting the same value again
     * does nothing more.
     */
    public static final void setCurrentValue(int value) {
        int old = getCurrentValue();
        switch (getMode()) {
        case   4: fpsCounter = value; break;
        case   5: fpsCounter = value; break;
        case  19: cameraX4 = value; break;
        case  38: cameraY4 = value; break;
        default:  setCurrentSlotValue(value); break;
        }
        if (value != old) applyPendingChanges();
    }

    /**
     * Gives the count that goes with getCurrentValue for each mode; getStringForMode below uses
     * the same cases.
     */
    public static final int getValueCount() {
        switch (getMode()) {
        case   4: return getFormatVersion();
        case   5: return getFormatVersion();
        case  19: return getSlotLimit();
        case  38: return getBuildVariant();
        default:  return getStackSize();
        }
    }

    public static final String getStringForMode(int i) {
        switch (getMode()) {
        case   4: return getLabel(i);
        case   5: return getLabel(i);
        case  19: return getLabel2(i);
        case  38: return getLocalizedLabel(i);
        default:  return getMessage(i);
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
        startThreadWithPriority(ordinal, 1);
    }

    /**
     * The thread is stored before start(), so run() always finds its own slot. prio 1 is
     * Thread.MIN_PRIORITY.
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
     * Stops the game and sends a key-fire event. Game data and sound are then saved and stopped,
     * except in mode 10.
     */
    public void destroyApp(boolean condinal) {
        stopGame();
        sendKeyFire();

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
            loadSpriteTables();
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
            sendKeyLeft();
            resumeSfx();
            markDirty(true);
            currentScreen.redraw();
        }
    }

    /**
     * Does nothing while dirty5 is set or when the app is not running.
     */
    public static final void pause() {
        if (dirty5) return;
        if (appState == 1) {
            appState = 2;
            clearPressedKeys();
            clearHeldKeys();
            pauseSfx();
            markDirty(true);
            pauseGame();
            sendKeyRight();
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
        images2 = new Image[2];

        images2[0] = createImageFromPath("/splash.png");
        for (int i = 1; i < 2; ++i) {
            // Index i loads the path "/splash.png" followed by i+1.
            images2[i] = createImageFromPath("/splash.png" + (i + 1));
        }

        initMenus();
    }

    /**
     * On the first call for an image, it draws the image centred (anchor 3) at 88,110, drops the
     * image and records the time. Later calls wait until more than 3000 ms have passed, then move
     * to the next image. Once both are shown, it only clears the screen.
     */
    private final void drawSplashStep() {
        if (menuX < 2) {
            int timer = getElapsed();
            if (images2[menuX] != null) {
                clearScreen();

                graphics.drawImage(images2[menuX], 88, 110, 3);
                images2[menuX] = null;

                animFrame = timer;
                return;
            }

            if (shouldRepaint()) clearScreen();
            if ((timer - animFrame) > 3000) {
                menuX++;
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
        pause();
    }

    // Pauses the game when the watchdog thread was not scheduled for over three seconds.
    public final void timerLoop() {
        // Runs every 200 ms until slot 0 gets another thread. A gap of more than 3000 ms between
        // two runs means the app was not scheduled, so it pauses.
        while (!isThreadStale(0)) {
            long t = System.currentTimeMillis();
            if (elapsedTime != 0L && t - elapsedTime > 3000L) {
                pauseSync();
                elapsedTime = 0L;
            }
            elapsedTime = t;

            try { Thread.sleep(200L); } catch (Exception ex) {
            }
        }
    }

    public static final void incrementFrameCount() {
        currentLevel++;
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
        int tileH = maxInt(44, 73);
        g.setColor(0x000000);
        g.fillRect(0, 220 - tileH, 176, tileH);
        g.setColor(0xCCCCCC);
        drawLine(g, 1, 220 - tileH + 2, 174, 220 - tileH + 2);
        g.setFont(defaultFont());
        // Anchor 17 is HCENTER|TOP, centred at x 88; anchor 36 below is LEFT|BOTTOM, at the
        // bottom-left corner.
        g.drawString(getToken("Paused,Pausiert,En pausa,Pause,In pausa", instance.languageIndex, ','), 88, 220 - tileH + 6, 17);
        g.drawString(getToken("Resume,Weiter,Seguir,Retour,Riprendi", instance.languageIndex, ','), 2, 218, 36);
    }

    public static void pauseSync() {
        synchronized (lock) {
            pause();
        }
    }

    public static final int getClockTime() {
        return settings.time;
    }

    public static final int getElapsed() {
        // The elapsed time stops growing once the clock passes timeLimit.
        return minInt(getClockTime() - baseTime, timeLimit - baseTime);
    }

    public static final int getMode() {
        return counter;
    }

    public static final Clock getClock() {
        return settings;
    }

    /**
     * Slot 0 is used first and slot 5 is the fallback; null means there is no left soft key label.
     */
    public static final String getLeftSoftKeyText() {
        int k = lapTimes[0];
        if (k == -128) {
            k = lapTimes[5];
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
        int k = lapTimes[1];
        if (k == -128) {
            k = lapTimes[3];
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
        int k = lapTimes[keyId];
        if (k == -128) {
            return false;
        }
        handleCommand(k);
        return true;
    }

    public static final int getStackSize() {
        return cursorX;
    }

    public static final int getCurrentSlotValue() {
        return actionCounts[counter];
    }

    public static final void setCurrentSlotValue(int i) {
        actionCounts[counter] = i;
        markDirty(false);
    }

    public static final String getMessage(int index) {
        return getExtraString(keyStates[index]);
    }

    /**
     * Indexes above cursorX give -128; index equal to cursorX still reads keyStates.
     */
    public static final int getMessageId(int index) {
        if (cursorX < index) {
            return -128;
        }
        return keyStates[index];
    }

    /**
     * changed stays set once requested, and later partial requests do not clear it.
     */
    public static final void markDirty(boolean full) {
        dirty6 = true;
        changed = changed || full;
    }

    /**
     * A repaint is needed when something changed, when column 3 of the mode's table row is
     * nonzero, or while paused.
     */
    private static final boolean needsRepaint() {
        boolean f = getTableValue(0, counter, 3) != 0;
        if (!dirty6 && !f && !isPaused()) {
            return false;
        }

        return true;
    }

    /**
     * True while fire is held or while paused; drawSplashStep uses it to clear the screen.
     */
    public static final boolean shouldRepaint() {
        if (!fireHeld && !isPaused()) {
            return false;
        }
        return true;
    }
}
