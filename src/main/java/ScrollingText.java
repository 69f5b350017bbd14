import javax.microedition.lcdui.Graphics;

/**
 * Paged text view. Text and its layout state are static, so every instance shares one text.
 */
public class ScrollingText {
    public long bounds;
    public boolean wrap = false;
    public int fontId;
    public int fontStyle;
    private int lineWidth;
    private int boxHeight;
    private int fallback;
    public boolean centered = false;
    public boolean revealMode = false;
    public boolean focused = false;
    public boolean pageBreaks = true;
    public static String text;
    private static boolean scrolling;
    public static int charOffset;
    /**
     * Widths in characters of up to 100 laid-out lines; -1 marks a line not yet measured.
     */
    public static short[] lineWidths = new short[100];
    public static long lastTickTime;
    public static int scrollOffset;
    public static int scrollPixels;
    public static int firstLine;
    public static int visibleLines;
    public static int highlightWidth;
    public static int selectedIndex;
    public static int selectedOffset;
    public static int highlightY;

    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (this.focused) {
            scrollPixels = this.boxHeight;
        }
    }

    public final void draw(Graphics graphics) {
        drawAt(graphics, 0, 0);
    }

    public final void drawAt(Graphics graphics, int x, int y) {
        Main.a(this.bounds, x, y);
        int anchor = this.centered ? (Graphics.TOP | Graphics.HCENTER)
                : (Graphics.TOP | Graphics.LEFT);
        if (!this.revealMode || isRevealDone()) {
            Main.a(graphics, 0, scrollOffset + scrollPixels + 1, text, charOffset, lineWidths, firstLine, visibleLines, this.fontStyle, this.fontId, anchor);
        } else {
            if (Main.i_4()) {
                Main.a(graphics, 0, 0, text, charOffset, lineWidths, firstLine, selectedIndex - firstLine, this.fontStyle, this.fontId, anchor);
            }
            // The selected line is shortened to highlightWidth only for this draw, then restored.
            short savedWidth = lineWidths[selectedIndex];
            lineWidths[selectedIndex] = (short) highlightWidth;
            Main.a(graphics, 0, highlightY, text, selectedOffset, lineWidths, selectedIndex, 1, this.fontStyle, this.fontId, anchor);
            lineWidths[selectedIndex] = savedWidth;
        }
        Main.b();
    }

    /**
     * While the reveal is not done, jumps the selection to the last visible line. Once it is done,
     * it first drops any pending focus offset, otherwise it turns the page.
     */
    public final void advance() {
        if (!isRevealDone()) {
            for (int i = selectedIndex; i < firstLine + visibleLines - 1; i++) {
                selectedOffset += lineWidths[i];
            }
            selectedIndex = (firstLine + visibleLines) - 1;
            highlightWidth = lineWidths[selectedIndex];
        } else {
            if (this.focused && scrollPixels > 0) {
                scrollPixels = 0;
            } else {
                firstLine += visibleLines;
                if (this.revealMode) {
                    highlightWidth = 0;
                    for (int i = selectedIndex; i < firstLine; i++) {
                        selectedOffset += lineWidths[i];
                    }
                    selectedIndex = firstLine;
                    highlightY = 0;
                }
                if (this.wrap) {
                    scrollOffset = -1;
                    firstLine--;
                }
            }
            layoutPage();
        }
        lastTickTime = Main.g_5();
        Main.a_23(true);
    }

    public boolean isRevealDone() {
        return true;
    }

    public static boolean isScrolling() {
        return scrolling;
    }

    public static boolean hasMore() {
        return firstLine > 0 || scrollOffset < -1;
    }

    /**
     * Measures lines from charOffset until the box is full, the text ends, or 100 lines are
     * reached.
     */
    public final void layoutPage() {
        int height = scrollOffset + 1;
        visibleLines = 0;
        recomputeOffset();
        int offset = charOffset;
        int lineMetrics = -1;
        while (offset < text.length() && height < this.boxHeight && firstLine + visibleLines < 100) {
            lineMetrics = Main.b(lineMetrics, text, offset, this.fontStyle, this.fontId);
            if (lineWidths[firstLine + visibleLines] < 0) {
                lineWidths[firstLine + visibleLines] = (short) Main.a(lineMetrics, this.lineWidth, text, offset);
            }
            height = height + Main.o_2(lineMetrics);
            // Wrapping mode counts a partly visible last line too; without wrapping only whole
            // lines that fit count.
            if ((this.wrap && height < this.boxHeight) || (!this.wrap && height <= this.boxHeight)) {
                offset += lineWidths[firstLine + visibleLines];
                if (!this.wrap) {
                    visibleLines++;
                }
            }
            if (this.wrap) {
                visibleLines++;
            }
            int lastLength = lineWidths[firstLine + visibleLines - 1];
            int lineStart = offset - lastLength;
            int marker = text.indexOf("{p}", lineStart);
            // Stop at an explicit page break marker inside the last line
            if (marker >= lineStart && marker < offset && this.pageBreaks) {
                break;
            }
        }
        // Scrolling stays true while text is left, or always for a focused wrapping view that has
        // not reached the end.
        setScrolling((offset < text.length() && firstLine + visibleLines < 100) || (this.wrap && this.focused && charOffset < text.length()));
    }

    /**
     * Gives -128 once the whole text has been shown, otherwise the configured fallback.
     */
    public final int getFallback() {
        return (!isScrolling() && isRevealDone()) ? -128 : this.fallback;
    }

    public static void recomputeOffset() {
        charOffset = 0;
        for (int i = 0; i < firstLine; i++) {
            charOffset += lineWidths[i];
        }
    }

    /**
     * Steps back about one box height of lines, stopping just before the second {p} break it
     * meets.
     */
    public final void rewindPage() {
        int offset = charOffset;
        int height = Main.o_2(Main.b(-1, text, offset, this.fontStyle, this.fontId));
        boolean seenBreak = false;
        while (height <= this.boxHeight && firstLine > 0) {
            int lastLength = lineWidths[firstLine - 1];
            int lineStart = offset - lastLength;
            int marker = text.indexOf("{p}", lineStart);
            if (marker >= lineStart && marker < offset && this.pageBreaks) {
                if (seenBreak) {
                    return;
                } else {
                    seenBreak = true;
                }
            }
            firstLine--;
            offset = lineStart;
            int lineMetrics = Main.b(-1, text, offset, this.fontStyle, this.fontId);
            height = height + Main.o_2(lineMetrics);
        }
    }

    public final void setup(long bounds, int fontId, int fontStyle, int fallback) {
        this.bounds = bounds;
        this.lineWidth = Main.c(bounds);
        this.boxHeight = Main.d(bounds);
        this.fontId = fontId;
        this.fontStyle = fontStyle;
        firstLine = 0;
        charOffset = 0;
        scrolling = true;
        this.fallback = fallback;
        clearWidths();
    }

    public final void setText(String text) {
        ScrollingText.text = text;
        clearWidths();
        reset();
        layoutPage();
    }

    public static void clearText() {
        text = null;
    }

    public void updateInput() {
        int key = Main.b_8();
        int previousFirstLine = firstLine;
        if (key == 1) {
            rewindPage();
        } else if (key == 4) {
            firstLine += visibleLines;
        }
        // Paging is clamped at the first line, and forward paging is undone once nothing is left
        // to show.
        if (firstLine < 0) {
            firstLine = 0;
        } else if (firstLine > previousFirstLine && !isScrolling()) {
            firstLine = previousFirstLine;
        }
        if (firstLine != previousFirstLine) {
            layoutPage();
            Main.a_23(true);
            Main.o();
        }
    }

    /**
     * Requests a redraw only when the value really changes.
     */
    private static void setScrolling(boolean scrolling) {
        if (scrolling != ScrollingText.scrolling) {
            ScrollingText.scrolling = scrolling;
            Main.V();
            Main.a_23(true);
        }
    }

    private static void clearWidths() {
        for (int i = 0; i < 100; i++) {
            lineWidths[i] = -1;
        }
    }

    private void reset() {
        firstLine = 0;
        charOffset = 0;
        scrolling = true;
        scrollOffset = -1;
        scrollPixels = this.focused ? this.boxHeight : 0;
        highlightWidth = 0;
        selectedIndex = 0;
        selectedOffset = 0;
        highlightY = 0;
        lastTickTime = Main.g_5();
    }
}
