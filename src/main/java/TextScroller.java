import javax.microedition.lcdui.Graphics;

public final class TextScroller
{
    private boolean         compact         = false;
    public long             bounds;
    private int             marginLeft;
    private int             maxWidth;
    public int              fontId;
    public int              colorIndex;

    public boolean          continuous      = false;
    public boolean          scrolling       = false;
    public boolean          looping         = false;
    public boolean          autoBreak       = true;

    private int             padding;

    private static boolean  visible;
    public static String    text;

    public static int       lineStart;
    public static int       charOffset;
    /**
     * Cached pixel width of each laid out line; -1 means not measured yet. Capacity 100 lines caps
     * all layout loops.
     */
    public static short[]   lineWidths      = new short[100];

    public static int       lineCount;
    public static int       currentLine;

    public static int       scrollX;

    public static int       lastWidth;
    public static int       visibleStart;
    public static int       scrollDistance;
    public static int       scrollBase;

    public TextScroller()
    {
    }

    public final void paint(Graphics graphics)
    {
        paintAt(graphics, 0, 0);
    }

    private void paintAt(Graphics g, int xOffset, int yOffset)
    {
        Main.pushClip(bounds, xOffset, yOffset);

        int vspacing = compact ? 17 : 20;

        // isScrollable always returns true, so this branch never runs and the else branch always
        // paints.
        if (scrolling && !isScrollable()) {
            if (Main.drawsFullText()) {
                Main.drawTextLines(g, 0, 0, text, charOffset, lineWidths, lineStart, visibleStart - lineStart, colorIndex,
                    fontId, vspacing);
            }

            // Temporarily swaps in lastWidth for the partially revealed line, then restores the
            // cached width.
            short old = lineWidths[visibleStart];
            lineWidths[visibleStart] = (short) lastWidth;
            Main.drawTextLines(g, 0, scrollBase, text, scrollDistance, lineWidths, visibleStart, 1, colorIndex, fontId,
                vspacing);
            lineWidths[visibleStart] = old;
        } else {
            Main.drawTextLines(g, 0, currentLine + scrollX + 1, text, charOffset, lineWidths, lineStart, lineCount,
                colorIndex, fontId, vspacing);
        }

        Main.popClip();
    }

    public final void scroll()
    {
        if (!isScrollable()) {
            // Unreachable while isScrollable returns true.
            for (int i1 = visibleStart; i1 < lineStart + lineCount - 1; i1++) {
                scrollDistance += lineWidths[i1];
            }

            visibleStart = (lineStart + lineCount) - 1;
            lastWidth = lineWidths[visibleStart];
        } else {
            // A looping scroller first rewinds scrollX to 0 before moving to the next page.
            if (looping && scrollX > 0) {
                scrollX = 0;
            } else {
                lineStart += lineCount;

                if (scrolling) {
                    lastWidth = 0;

                    for (int i2 = visibleStart; i2 < lineStart; i2++) {
                        scrollDistance += lineWidths[i2];
                    }

                    visibleStart = lineStart;
                    scrollBase = 0;
                }

                if (continuous) {
                    // Continuous mode re-shows the last line of the previous page at the top.
                    currentLine = -1;
                    lineStart--;
                }
            }

            layoutLines();
        }

        Main.setDirty(true);
    }

    private static boolean isScrollable()
    {
        return true;
    }

    public static boolean isVisible()
    {
        return visible;
    }

    public static boolean canMove()
    {
        // True while earlier lines exist or the text is still scrolling in from below.
        return lineStart > 0 || currentLine < -1;
    }

    private void layoutLines()
    {
        int lineY = currentLine + 1;

        lineCount = 0;
        computeCharOffset();
        int currentPx = charOffset;
        int prevChar = -1;
        // Stops at text end, when the box height is filled, or at the 100-line cache limit.
        while (currentPx < text.length() && lineY < maxWidth && lineStart + lineCount < 100) {
            prevChar = Main.resolveFont(prevChar, text, currentPx, colorIndex, fontId);

            // Each line is measured only once until the widths are cleared
            if (lineWidths[lineStart + lineCount] < 0) {
                lineWidths[lineStart + lineCount] = (short) Main.measureLine(prevChar, marginLeft, text, currentPx);
            }

            lineY += Main.lineHeight(prevChar);
            // Continuous mode counts a line even if it only partly fits; otherwise it must fit
            // fully.
            if (continuous ? lineY < maxWidth : lineY <= maxWidth) {
                currentPx += lineWidths[lineStart + lineCount];
                if (!continuous) {
                    lineCount++;
                }
            } else if (!continuous) {
                break;
            }

            if (continuous) {
                lineCount++;
            }

            // "{p}" inside the last laid out line ends the page
            int prevLineStart = currentPx - lineWidths[(lineStart + lineCount) - 1];
            int breakIdx = text.indexOf("{p}", prevLineStart);

            if (breakIdx >= prevLineStart && breakIdx < currentPx && autoBreak) {
                break;
            }
        }

        // Visible stays true while text remains; at text end only a continuous looping scroller
        // with unfinished text stays visible.
        setVisible(currentPx >= text.length() || lineStart + lineCount >= 100 ?
            continuous && looping && charOffset < text.length() : true);
    }

    public final int getMargin()
    {
        // -128 signals a finished page in place of the padding.
        return !isVisible() && isScrollable() ? -128 : padding;
    }

    /**
     * charOffset is the sum of the cached widths before lineStart, so those widths must be
     * measured first.
     */
    private static void computeCharOffset()
    {
        charOffset = 0;

        for (int i = 0; i < lineStart; i++) {
            charOffset += lineWidths[i];
        }
    }

    /**
     * Walks lineStart back until a page height is filled, stopping at the second page break so
     * only one page is rewound.
     */
    private void rewindLines()
    {
        int pos = charOffset;
        int i = Main.lineHeight(Main.resolveFont(-1, text, pos, colorIndex, fontId));
        boolean newlinePassed = false;

        while (i <= maxWidth && lineStart > 0) {
            int px = pos - lineWidths[lineStart - 1];

            int newlineIdx = text.indexOf("{p}", px);

            if (newlineIdx >= px && newlineIdx < pos && autoBreak) {
                if (newlinePassed) {
                    break;
                }

                newlinePassed = true;
            }

            lineStart--;
            pos = px;
            i += Main.lineHeight(Main.resolveFont(-1, text, pos, colorIndex, fontId));
        }
    }

    public final void setup(long bounds, int fontId, int colorIndex, int padding)
    {
        this.bounds = bounds;
        marginLeft = Main.rectWidth(bounds);
        maxWidth = Main.rectHeight(bounds);
        this.fontId = fontId;
        this.colorIndex = colorIndex;
        lineStart = 0;
        charOffset = 0;
        visible = true;
        this.padding = padding;

        // Fresh bounds invalidate all cached widths.
        clearWidths();
    }

    public final void setText(String content)
    {
        text = content;
        clearWidths();
        // Order matters: widths cleared and offsets reset before layoutLines measures from
        // character 0.
        reset();
        layoutLines();
    }

    public static void clearText()
    {
        text = null;
    }

    public final void navigate()
    {
        int move = Main.getKeyDirection();
        int prevLineStart = lineStart;

        if (move == 1) {
            rewindLines();
        } else if (move == 4) {
            lineStart += lineCount;
        }

        if (lineStart < 0) {
            lineStart = 0;
        } else if (lineStart > prevLineStart && !isVisible()) {
            lineStart = prevLineStart;
        }

        if (lineStart != prevLineStart) {
            layoutLines();
            Main.setDirty(true);

            Main.onTextScrolled();
        }
    }

    private static void setVisible(boolean value)
    {
        if (value != visible) {
            visible = value;
            Main.requestRepaint();
        }
    }

    private static void clearWidths()
    {
        int i = 0;

        while (i < 100) {
            lineWidths[i] = -1;
            i++;
        }
    }

    private void reset()
    {
        lineStart = 0;
        charOffset = 0;
        visible = true;
        currentLine = -1;

        scrollX = looping ? maxWidth : 0;

        lastWidth = 0;
        visibleStart = 0;
        scrollDistance = 0;
        scrollBase = 0;
    }
}
