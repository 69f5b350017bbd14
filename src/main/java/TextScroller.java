/*
 * Splits one shared text into pages of lines that fit a packed rectangle, caches each line's
 * character count in lineWidths, and paints the current page clipped to that rectangle through
 * Main.drawTextLines. setup must run before setText, because layout needs pageWidth and
 * pageHeight. setText resets the paging state and lays out the first page, and navigate and scroll
 * then change lineStart and lay out again. Most paging state is static, so every instance shares
 * the text, widths and position. layoutLines updates visible, which getMargin and navigate use to
 * tell whether text remains after the page.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller
{
    private boolean         centered         = false;
    /**
     * Packed rectangle; setup takes the page size from it with Main.rectWidth and Main.rectHeight.
     */
    public long             bounds;
    private int             pageWidth;
    private int             pageHeight;
    public int              fontId;
    public int              colorIndex;

    public boolean          continuous      = false;
    public boolean          revealMode       = false;
    public boolean          looping         = false;
    public boolean          autoBreak       = true;

    private int             padding;

    /**
     * Set by layoutLines: false once the page reaches the end of the text or the 100-line cap,
     * unless the scroller is both continuous and looping and charOffset is still inside the text.
     */
    private static boolean  visible;
    public static String    text;

    /**
     * Index of the first line on the page; charOffset is the sum of the widths of all lines before
     * it.
     */
    public static int       lineStart;
    public static int       charOffset;
    /**
     * Cached character count of each laid out line; -1 means not measured yet. Capacity 100 lines
     * caps all layout loops.
     */
    public static short[]   lineWidths      = new short[100];

    public static int       lineCount;
    /**
     * Normally -1, and layout and painting start at topY + 1, so the first line begins at y 0.
     */
    public static int       topY;

    /**
     * reset sets it to pageHeight when looping, which starts the text one page below the top of
     * the box.
     */
    public static int       scrollY;

    public static int       revealLength;
    public static int       revealLine;
    public static int       revealOffset;
    public static int       revealY;

    public TextScroller()
    {
    }

    public final void paint(Graphics graphics)
    {
        paintAt(graphics, 0, 0);
    }

    private void paintAt(Graphics g, int xOffset, int yOffset)
    {
        // Must stay paired with the popClip at the end, or the clip leaks into later drawing.
        Main.pushClip(bounds, xOffset, yOffset);

        int anchor = centered ? (Graphics.TOP | Graphics.HCENTER) : (Graphics.TOP | Graphics.LEFT);

        // isPaged always returns true, so this branch never runs and the else branch always
        // paints.
        if (revealMode && !isPaged()) {
            if (Main.drawsFullText()) {
                Main.drawTextLines(g, 0, 0, text, charOffset, lineWidths, lineStart, revealLine - lineStart, colorIndex,
                    fontId, anchor);
            }

            // Temporarily swaps in revealLength for the partially revealed line, then restores the
            // cached width.
            short old = lineWidths[revealLine];
            lineWidths[revealLine] = (short) revealLength;
            Main.drawTextLines(g, 0, revealY, text, revealOffset, lineWidths, revealLine, 1, colorIndex, fontId,
                anchor);
            lineWidths[revealLine] = old;
        } else {
            // Draws lineCount lines from lineStart. With topY -1 and scrollY 0 the first line is
            // drawn at y 0.
            Main.drawTextLines(g, 0, topY + scrollY + 1, text, charOffset, lineWidths, lineStart, lineCount,
                colorIndex, fontId, anchor);
        }

        Main.popClip();
    }

    public final void scroll()
    {
        if (!isPaged()) {
            // Unreachable while isPaged returns true.
            for (int i = revealLine; i < lineStart + lineCount - 1; i++) {
                revealOffset += lineWidths[i];
            }

            revealLine = (lineStart + lineCount) - 1;
            revealLength = lineWidths[revealLine];
        } else {
            // A looping scroller first rewinds scrollY to 0 before moving to the next page.
            if (looping && scrollY > 0) {
                scrollY = 0;
            } else {
                // Moves to the next page, which begins right after the lines shown now.
                lineStart += lineCount;

                if (revealMode) {
                    revealLength = 0;

                    // Adds the widths of the passed lines so that revealOffset points at the new
                    // revealLine.
                    for (int i = revealLine; i < lineStart; i++) {
                        revealOffset += lineWidths[i];
                    }

                    revealLine = lineStart;
                    revealY = 0;
                }

                if (continuous) {
                    topY = -1;
                    // Going back one line keeps the old page's last, partly shown line at the top
                    // of the new page.
                    lineStart--;
                }
            }

            // Works out charOffset, lineCount and visible again for the new lineStart.
            layoutLines();
        }

        Main.setDirty(true);
    }

    private static boolean isPaged()
    {
        return true;
    }

    public static boolean isVisible()
    {
        return visible;
    }

    public static boolean canMove()
    {
        // True when the page is past the first line or has been shifted above its normal top.
        return lineStart > 0 || topY < -1;
    }

    private void layoutLines()
    {
        int lineY = topY + 1;

        lineCount = 0;
        computeCharOffset();
        int offset = charOffset;
        int font = -1;
        // The loop stops at the end of the text, at the bottom of the page, or at the 100-entry
        // width cache.
        while (offset < text.length() && lineY < pageHeight && lineStart + lineCount < 100) {
            font = Main.resolveFont(font, text, offset, colorIndex, fontId);

            // Each line is measured only once until the widths are cleared
            if (lineWidths[lineStart + lineCount] < 0) {
                // Main.measureLine gives the number of characters of text from offset that fit in
                // pageWidth.
                lineWidths[lineStart + lineCount] = (short) Main.measureLine(font, pageWidth, text, offset);
            }

            lineY += Main.lineHeight(font);
            // With pageHeight 40, line height 12 and topY -1, lines end at 12, 24 and 36, and the
            // next would end at 48. A paged layout keeps 3 lines; a continuous one also counts the
            // 4th line, clipped, but does not move offset past it.
            if (continuous ? lineY < pageHeight : lineY <= pageHeight) {
                offset += lineWidths[lineStart + lineCount];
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
            int prevLineStart = offset - lineWidths[(lineStart + lineCount) - 1];
            int breakIdx = text.indexOf("{p}", prevLineStart);

            // indexOf returns -1 when there is no marker, and the >= test rejects that case.
            if (breakIdx >= prevLineStart && breakIdx < offset && autoBreak) {
                break;
            }
        }

        setVisible(offset >= text.length() || lineStart + lineCount >= 100 ?
            continuous && looping && charOffset < text.length() : true);
    }

    public final int getMargin()
    {
        // A margin of -128 is returned once no text follows the page.
        return !isVisible() && isPaged() ? -128 : padding;
    }

    private static void computeCharOffset()
    {
        charOffset = 0;

        for (int i = 0; i < lineStart; i++) {
            charOffset += lineWidths[i];
        }
    }

    private void rewindLines()
    {
        int pos = charOffset;
        // Starts with the height of the current line and adds one line height for each step back.
        int usedHeight = Main.lineHeight(Main.resolveFont(-1, text, pos, colorIndex, fontId));
        boolean markerPassed = false;

        // Goes back one line at a time until a page's height is filled or the first line is
        // reached. It stops at the second "{p}" marker it crosses, so the earlier page ends at its
        // own page break.
        while (usedHeight <= pageHeight && lineStart > 0) {
            int prevLineStart = pos - lineWidths[lineStart - 1];

            int markerIdx = text.indexOf("{p}", prevLineStart);

            if (markerIdx >= prevLineStart && markerIdx < pos && autoBreak) {
                if (markerPassed) {
                    break;
                }

                markerPassed = true;
            }

            lineStart--;
            pos = prevLineStart;
            usedHeight += Main.lineHeight(Main.resolveFont(-1, text, pos, colorIndex, fontId));
        }
    }

    public final void setup(long bounds, int fontId, int colorIndex, int padding)
    {
        this.bounds = bounds;
        pageWidth = Main.rectWidth(bounds);
        pageHeight = Main.rectHeight(bounds);
        this.fontId = fontId;
        this.colorIndex = colorIndex;
        lineStart = 0;
        charOffset = 0;
        visible = true;
        this.padding = padding;

        // The cached widths depend on pageWidth, so they are cleared and measured again.
        clearWidths();
    }

    public final void setText(String content)
    {
        text = content;
        clearWidths();
        // reset must come before layoutLines because layout starts from lineStart and topY.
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

        // Direction 1 goes back a page and 4 goes forward.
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
        // A repaint is only requested when visible actually changes.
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
        topY = -1;

        scrollY = looping ? pageHeight : 0;

        revealLength = 0;
        revealLine = 0;
        revealOffset = 0;
        revealY = 0;
    }
}
