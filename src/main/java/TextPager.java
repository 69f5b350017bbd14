import javax.microedition.lcdui.Graphics;

public final class TextPager {

    public long style;

    public boolean wrapWords = false;

    public boolean scrollEnabled = false;

    public boolean wrapAround = false;

    public boolean breakOnMarker = true;

    public int alignment;

    public int lineHeight;

    private int fontSize;

    private int maxWidth;

    private boolean centered = false;

    private int fadeLevel;

    private static boolean ready;

    public static String text;

    public static int startIndex;

    public static int startOffset;

    /**
     * Characters per line for up to 100 lines; -1 means not yet measured, and lines beyond 100 are
     * never laid out.
     */
    public static short[] charWidths = new short[100];

    public static int lineCount;

    public static int lineCursor;

    public static int scrollOffset;

    public static int lastChar;

    public static int lineStartChar;

    public static int prefixWidth;

    public static int highlightY;

    private static boolean isPaged() {
        return true;
    }

    public final void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    private void paintAt(Graphics g, int offX, int offY) {
        Main.applyClipRectAt(style, offX, offY);
        int align = centered ? 17 : 20;
        if (scrollEnabled && !isPaged()) {
            if (Main.isFullRedraw()) {
                Main.drawLines(g, 0, 0, text, startOffset, charWidths, startIndex,
                        lineStartChar - startIndex, lineHeight, alignment, align);
            }
            // The last line is drawn with its length temporarily cut to lastChar, and then
            // restored, so the shared table stays intact.
            short ch = charWidths[lineStartChar];
            charWidths[lineStartChar] = (short) lastChar;
            Main.drawLines(g, 0, highlightY, text, prefixWidth, charWidths,
                    lineStartChar, 1, lineHeight, alignment, align);
            charWidths[lineStartChar] = ch;
        } else {
            Main.drawLines(g, 0, lineCursor + scrollOffset + 1, text, startOffset,
                    charWidths, startIndex, lineCount, lineHeight, alignment, align);
        }
        Main.popClip();
    }

    public final void advance() {
        if (!isPaged()) {
            // Folds lengths of finished lines into prefixWidth so the highlight line starts at the
            // right text offset.
            for (int idx = lineStartChar; idx < startIndex + lineCount - 1; idx++) {
                prefixWidth += charWidths[idx];
            }
            lineStartChar = startIndex + lineCount - 1;
            lastChar = charWidths[lineStartChar];
        } else {
            // With wrapAround, the first advance only clears the initial scroll that reset set;
            // the next advance turns the page.
            if (wrapAround && scrollOffset > 0) {
                scrollOffset = 0;
            } else {
                startIndex += lineCount;
                if (scrollEnabled) {
                    lastChar = 0;
                    for (int idx = lineStartChar; idx < startIndex; idx++) {
                        prefixWidth += charWidths[idx];
                    }
                    lineStartChar = startIndex;
                    highlightY = 0;
                }
                if (wrapWords) {
                    lineCursor = -1;
                    // In word-wrap mode the last line of the old page is shown again as the first
                    // line of the new one.
                    startIndex--;
                }
            }
            layoutPage();
        }
        Main.markDirty(true);
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean hasContent() {
        return startIndex > 0 || lineCursor < -1;
    }

    private void layoutPage() {
        int usedHeight = lineCursor + 1;
        lineCount = 0;
        recomputeOffset();
        int offset = startOffset;
        int lineStyle = -1;
        // The loop stops at the end of text, when the page height (maxWidth here) is full, or at
        // the 100-line table limit.
        while (offset < text.length() && usedHeight < maxWidth
                && startIndex + lineCount < 100) {
            lineStyle = Main.selectFont(lineStyle, text, offset, lineHeight, alignment);
            // Line lengths are cached, so going back to a page reuses its measured lengths rather
            // than measuring again.
            if (charWidths[startIndex + lineCount] < 0) {
                charWidths[startIndex + lineCount] = (short) Main
                        .measureLine(lineStyle, fontSize, text, offset);
            }
            usedHeight += Main.getFontHeight(lineStyle) + 0;
            if (wrapWords) {
                if (usedHeight < maxWidth) {
                    offset += charWidths[startIndex + lineCount];
                }
            } else if (usedHeight <= maxWidth) {
                offset += charWidths[startIndex + lineCount];
                lineCount++;
            }
            // Word-wrap mode counts the overflowing line too, so the page shows it partly cut off.
            if (wrapWords) lineCount++;
            int lineStart = offset - charWidths[startIndex + lineCount - 1];
            int marker = text.indexOf("{p}", lineStart);
            // A {p} marker inside the line just laid out ends the page early when breakOnMarker is
            // set.
            if (marker >= lineStart && marker < offset && breakOnMarker) {
                break;
            }
        }
        // Ready means more text remains to page forward, or, in wrap mode with wrapAround, that
        // the text is not yet exhausted.
        setReady(offset < text.length()
                && startIndex + lineCount < 100 ? true
                : wrapWords && wrapAround
                        && startOffset < text.length());
    }

    public final int getFadeLevel() {
        return isReady() ? fadeLevel
                : (isPaged() ? -128 : fadeLevel);
    }

    private static void recomputeOffset() {
        startOffset = 0;
        for (int idx = 0; idx < startIndex; idx++) {
            startOffset += charWidths[idx];
        }
    }

    private void trimLines() {
        int usedHeight = 0;
        int offset = startOffset;
        int lineStyle = Main.selectFont(-1, text, offset, lineHeight, alignment);
        usedHeight += Main.getFontHeight(lineStyle) + 0;
        boolean seenMarker = false;
        // Walks back line by line until the page is full, stepping past at most one {p} marker so
        // paging back stops at the previous page break.
        while (usedHeight <= maxWidth && startIndex > 0) {
            int prevOffset = offset - charWidths[startIndex - 1];
            int marker = text.indexOf("{p}", prevOffset);
            if (marker < prevOffset || marker >= offset || !breakOnMarker) {
                startIndex--;
                offset = prevOffset;
                lineStyle = Main.selectFont(-1, text, offset, lineHeight, alignment);
                usedHeight += Main.getFontHeight(lineStyle) + 0;
                continue;
            }
            if (seenMarker) break;
            seenMarker = true;
            startIndex--;
            offset = prevOffset;
            lineStyle = Main.selectFont(-1, text, offset, lineHeight, alignment);
            usedHeight += Main.getFontHeight(lineStyle) + 0;
        }
    }

    public final void configure(long bounds, int align, int height, int fade) {
        style = bounds;
        // boxWidth feeds the line-fitting width and boxHeight the page height limit, despite the
        // field names.
        fontSize = Main.unpackWidth(style);
        maxWidth = Main.unpackHeight(style);
        alignment = align;
        lineHeight = height;
        startIndex = 0;
        startOffset = 0;
        ready = true;
        fadeLevel = fade;
        clearWidths();
    }

    public final void setText(String value) {
        text = value;
        clearWidths();
        reset();
        layoutPage();
    }

    public static void clearText() {
        text = null;
    }

    public final void handleKey() {
        int key = Main.getDirectionMask();
        int previous = startIndex;
        if (key == 1) {
            trimLines();
        } else if (key == 4) {
            startIndex += lineCount;
        }
        // Paging forward is undone when nothing further is ready, so the page never moves past the
        // end of the text.
        if (startIndex < 0) {
            startIndex = 0;
        } else if (startIndex > previous && !isReady()) {
            startIndex = previous;
        }
        if (startIndex != previous) {
            layoutPage();
            Main.markDirty(true);
            Main.clearPressedKeys();
        }
    }

    private static void setReady(boolean value) {
        // A repaint is requested only when the flag actually changes.
        if (value != ready) {
            ready = value;
            Main.applyPendingChanges();
        }
    }

    private static void clearWidths() {
        for (int idx = 0; idx < 100; idx++) {
            charWidths[idx] = -1;
        }
    }

    private void reset() {
        startIndex = 0;
        startOffset = 0;
        ready = true;
        lineCursor = -1;
        // With wrapAround the text starts scrolled down one full page height.
        scrollOffset = wrapAround ? maxWidth : 0;
        lastChar = 0;
        lineStartChar = 0;
        prefixWidth = 0;
        highlightY = 0;
    }
}
