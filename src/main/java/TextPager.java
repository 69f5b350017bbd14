/*
 * Pages a string through a fixed box, measuring line lengths lazily into a static 100-entry table
 * and drawing the lines that fit. configure sets the box and fonts and must come before setText,
 * because layout needs boxWidth and boxHeight. setText resets the paging state and lays out the
 * first page. handleKey and advance move firstLine and lay the page out again, and paint draws the
 * current page inside the box clip. Most of the state is static and is shared by every instance; a
 * "{p}" marker in the text can end a page.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager {

    /**
     * Packed box bounds; configure unpacks its width and height.
     */
    public long boxRect;

    public boolean wrapWords = false;

    public boolean scrollEnabled = false;

    public boolean wrapAround = false;

    public boolean breakOnMarker = true;

    public int bodyFont;

    public int headerFont;

    private int boxWidth;

    private int boxHeight;

    private boolean centered = false;

    /**
     * Command returned by getMoreCommand while text remains.
     */
    private int moreCommand;

    /**
     * Changed only through setMoreText, except by configure and reset, which set it directly.
     */
    private static boolean moreText;

    public static String text;

    /**
     * Index of the first line on the page. startOffset is that line's character offset, the sum of
     * all earlier line lengths.
     */
    public static int firstLine;

    public static int startOffset;

    /**
     * Character length of each line, indexed by line number; -1 marks a line not yet measured.
     */
    public static short[] lineLengths = new short[100];

    public static int lineCount;

    /**
     * -1 after reset. layoutPage starts its height at lineCursor + 1, and paint adds the same
     * amount to y.
     */
    public static int lineCursor;

    /**
     * Reset to boxHeight when wrapAround is set, so the first page is drawn starting at the box
     * bottom.
     */
    public static int scrollOffset;

    public static int highlightLength;

    public static int highlightLine;

    public static int highlightOffset;

    public static int highlightY;

    private static boolean isPaged() {
        return true;
    }

    public final void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    private void paintAt(Graphics g, int offX, int offY) {
        Main.applyClipRectAt(boxRect, offX, offY);
        int anchor = centered ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
        if (scrollEnabled && !isPaged()) {
            if (Main.isFullRedraw()) {
                Main.drawLines(g, 0, 0, text, startOffset, lineLengths, firstLine,
                        highlightLine - firstLine, headerFont, bodyFont, anchor);
            }
            // The last line is drawn with its length temporarily cut to highlightLength, and then
            // restored, so the shared table stays intact.
            short ch = lineLengths[highlightLine];
            lineLengths[highlightLine] = (short) highlightLength;
            Main.drawLines(g, 0, highlightY, text, highlightOffset, lineLengths,
                    highlightLine, 1, headerFont, bodyFont, anchor);
            lineLengths[highlightLine] = ch;
        } else {
            // With lineCursor -1 the page starts at y = scrollOffset.
            Main.drawLines(g, 0, lineCursor + scrollOffset + 1, text, startOffset,
                    lineLengths, firstLine, lineCount, headerFont, bodyFont, anchor);
        }
        Main.popClip();
    }

    /**
     * A wrapAround page that is still scrolled in is first brought to offset 0. Otherwise
     * firstLine moves past the page, and wrapWords steps back one line so the partly shown last
     * line starts the next page.
     */
    public final void advance() {
        if (!isPaged()) {
            // Folds lengths of finished lines into highlightOffset so the highlight line starts at the
            // right text offset.
            for (int idx = highlightLine; idx < firstLine + lineCount - 1; idx++) {
                highlightOffset += lineLengths[idx];
            }
            highlightLine = firstLine + lineCount - 1;
            highlightLength = lineLengths[highlightLine];
        } else {
            if (wrapAround && scrollOffset > 0) {
                scrollOffset = 0;
            } else {
                firstLine += lineCount;
                if (scrollEnabled) {
                    highlightLength = 0;
                    for (int idx = highlightLine; idx < firstLine; idx++) {
                        highlightOffset += lineLengths[idx];
                    }
                    highlightLine = firstLine;
                    highlightY = 0;
                }
                if (wrapWords) {
                    lineCursor = -1;
                    firstLine--;
                }
            }
            layoutPage();
        }
        Main.markDirty(true);
    }

    public static boolean hasMoreText() {
        return moreText;
    }

    public static boolean hasPreviousPage() {
        return firstLine > 0 || lineCursor < -1;
    }

    /**
     * Only entries still at -1 are measured, so going back to a page reuses the stored lengths.
     * Without wrapWords a line counts only if it fits entirely. With wrapWords it always counts,
     * but its text is consumed only while the height stays strictly below boxHeight.
     */
    private void layoutPage() {
        int usedHeight = lineCursor + 1;
        lineCount = 0;
        recomputeOffset();
        int offset = startOffset;
        int lineStyle = -1;
        // The loop stops at the end of text, when the page height (boxHeight) is full, or at
        // the 100-line table limit.
        while (offset < text.length() && usedHeight < boxHeight
                && firstLine + lineCount < 100) {
            lineStyle = Main.selectFont(lineStyle, text, offset, headerFont, bodyFont);
            if (lineLengths[firstLine + lineCount] < 0) {
                lineLengths[firstLine + lineCount] = (short) Main
                        .measureLine(lineStyle, boxWidth, text, offset);
            }
            usedHeight += Main.getFontHeight(lineStyle);
            if (wrapWords) {
                if (usedHeight < boxHeight) {
                    offset += lineLengths[firstLine + lineCount];
                }
            } else if (usedHeight <= boxHeight) {
                offset += lineLengths[firstLine + lineCount];
                lineCount++;
            }
            if (wrapWords) lineCount++;
            // The "{p}" search covers only the last counted line, from its start up to offset.
            int lineStart = offset - lineLengths[firstLine + lineCount - 1];
            int marker = text.indexOf("{p}", lineStart);
            if (marker >= lineStart && marker < offset && breakOnMarker) {
                break;
            }
        }
        // moreText means more text remains to page forward, or, in wrap mode with wrapAround,
        // that the text is not yet exhausted.
        setMoreText(offset < text.length() && firstLine + lineCount < 100
                || wrapWords && wrapAround && startOffset < text.length());
    }

    /**
     * -128 once no text remains.
     */
    public final int getMoreCommand() {
        return hasMoreText() ? moreCommand
                : (isPaged() ? -128 : moreCommand);
    }

    /**
     * For example, firstLine 2 with lengths 30 and 25 gives startOffset 55.
     */
    private static void recomputeOffset() {
        startOffset = 0;
        for (int idx = 0; idx < firstLine; idx++) {
            startOffset += lineLengths[idx];
        }
    }

    private void findPreviousPage() {
        int usedHeight = 0;
        int offset = startOffset;
        int lineStyle = Main.selectFont(-1, text, offset, headerFont, bodyFont);
        usedHeight += Main.getFontHeight(lineStyle);
        boolean seenMarker = false;
        while (usedHeight <= boxHeight && firstLine > 0) {
            int prevOffset = offset - lineLengths[firstLine - 1];
            int marker = text.indexOf("{p}", prevOffset);
            if (marker < prevOffset || marker >= offset || !breakOnMarker) {
                firstLine--;
                offset = prevOffset;
                lineStyle = Main.selectFont(-1, text, offset, headerFont, bodyFont);
                usedHeight += Main.getFontHeight(lineStyle);
                continue;
            }
            if (seenMarker) break;
            seenMarker = true;
            firstLine--;
            offset = prevOffset;
            lineStyle = Main.selectFont(-1, text, offset, headerFont, bodyFont);
            usedHeight += Main.getFontHeight(lineStyle);
        }
    }

    /**
     * Clears the length table and resets the page position but does no layout; setText does that.
     */
    public final void configure(long bounds, int body, int header, int command) {
        boxRect = bounds;
        boxWidth = Main.unpackWidth(boxRect);
        boxHeight = Main.unpackHeight(boxRect);
        bodyFont = body;
        headerFont = header;
        firstLine = 0;
        startOffset = 0;
        moreText = true;
        moreCommand = command;
        clearLineLengths();
    }

    /**
     * Old lengths belong to the previous text, so the table is cleared before layout.
     */
    public final void setText(String value) {
        text = value;
        clearLineLengths();
        reset();
        layoutPage();
    }

    public static void clearText() {
        text = null;
    }

    public final void handleKey() {
        int key = Main.getDirectionMask();
        int previous = firstLine;
        // Direction mask 1 pages back and 4 pages forward.
        if (key == 1) {
            findPreviousPage();
        } else if (key == 4) {
            firstLine += lineCount;
        }
        // Paging forward is undone when hasMoreText() is false, so the page never moves past the
        // end of the text.
        if (firstLine < 0) {
            firstLine = 0;
        } else if (firstLine > previous && !hasMoreText()) {
            firstLine = previous;
        }
        // Layout, repaint and clearing the pressed keys happen only when the page actually moved,
        // so one press moves one page.
        if (firstLine != previous) {
            layoutPage();
            Main.markDirty(true);
            Main.clearPressedKeys();
        }
    }

    /**
     * Main.applyPendingChanges runs only when the flag actually changes.
     */
    private static void setMoreText(boolean value) {
        if (value != moreText) {
            moreText = value;
            Main.applyPendingChanges();
        }
    }

    private static void clearLineLengths() {
        for (int idx = 0; idx < 100; idx++) {
            lineLengths[idx] = -1;
        }
    }

    private void reset() {
        firstLine = 0;
        startOffset = 0;
        moreText = true;
        lineCursor = -1;
        scrollOffset = wrapAround ? boxHeight : 0;
        highlightLength = 0;
        highlightLine = 0;
        highlightOffset = 0;
        highlightY = 0;
    }
}
