/**
 * Scrolling text that wraps and ignores {p} page breaks; while focused it scrolls by itself
 * instead of reading keys.
 */
public final class ScrollingInput extends ScrollingText {
    public ScrollingInput() {
        this.wrap = true;
        this.pageBreaks = false;
    }

    @Override
    public final void updateInput() {
        if (this.focused) {
            long now = Main.g_5();
            if (isScrolling()) {
                // One pixel per 30 ms elapsed, with at least one per call so scrolling never
                // stalls.
                int ticks = Main.b((int) ((now - lastTickTime) / 30), 1);
                lastTickTime = now;
                // The initial offset set on focus is used up before the text starts moving.
                if (scrollPixels > 0) {
                    scrollPixels = Main.b(scrollPixels - ticks, 0);
                } else {
                    scrollOffset -= ticks;
                    int lineHeight = Main.o_2(Main.b(-1, text, charOffset, this.fontStyle, this.fontId));
                    // Once the top line has scrolled fully out of view, it is dropped and its
                    // height is added back to the offset.
                    if (lineHeight + scrollOffset < 0) {
                        firstLine++;
                        scrollOffset = lineHeight + scrollOffset;
                    }
                }
                layoutPage();
                Main.a_23(true);
                return;
            }
            return;
        }
        handleKeys();
    }

    private void handleKeys() {
        int key = Main.b_8();
        int previousOffset = scrollOffset;
        int lineHeight = Main.o_2(Main.b(-1, text, charOffset, this.fontStyle, this.fontId));
        if (key == 1) {
            scrollOffset++;
        } else if (key == 4) {
            scrollOffset--;
        }
        if (scrollOffset != previousOffset) {
            if (scrollOffset < previousOffset) {
                if (isScrolling()) {
                    if (lineHeight + scrollOffset < 0) {
                        firstLine++;
                        scrollOffset = lineHeight + scrollOffset;
                    }
                } else {
                    // Scrolling down past the end is undone when no more text remains.
                    scrollOffset = previousOffset;
                }
            } else if (scrollOffset >= 0) {
                if (firstLine > 0) {
                    firstLine--;
                    recomputeOffset();
                    // Scrolling up past the top restores the previous line and starts above it by
                    // that line's height.
                    scrollOffset = (-Main.o_2(Main.b(-1, text, charOffset, this.fontStyle, this.fontId))) + scrollOffset;
                } else {
                    scrollOffset = -1;
                }
            }
            if (scrollOffset != previousOffset) {
                layoutPage();
                Main.a_23(true);
            }
        }
    }
}
