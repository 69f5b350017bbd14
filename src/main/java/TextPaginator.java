/*
 * Wraps a string into lines that fit a packed rectangle and shows it one page at a time, moved by
 * direction keys or advance calls. Line lengths are measured on demand into the shared lineLengths
 * cache, and startIndex with startOffset mark the first visible line. layoutPage fills lineCnt
 * lines from there and sets active when text remains beyond the page. Most paging state is static,
 * so every instance shares one text and position. setup must run before setText, because layout
 * reads the page size taken from bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPaginator {

  /**
   * True while text remains past the current page; it blocks forward paging in handleInput and
   * chooses the value getBaseline returns.
   */
  private static boolean active;

  // cached character count of each wrapped line, -1 while not yet measured
  public static short[] lineLengths = new short[TextPaginator.MAX_LINES];

  private int pageWidth;
  private int pageHeight;

  private int baseline;

  public static String text;
  public static int scrollY;
  public static int revealOffset;
  public static int startIndex;
  public static int revealLine;

  private boolean centered = false;

  public static int startOffset;
  public static int revealY;
  public static int topY;
  public static int lineCnt;
  public static int revealLength;

  public long bounds;
  public boolean reversed = false;

  public boolean revealMode = false;

  public boolean scrolling = false;
  public boolean honorsPageMarkers = true;

  public int fontIndex;

  public int fontSize;

  public final void paint(Graphics graphics) {
    paintAt(graphics, 0, 0);
  }

  private void paintAt(Graphics graphics, int offX, int offY) {
    // Pushes the packed bounds, shifted by offX and offY, as drawing state; the popState call at
    // the end of this method must stay paired with it.
    GameMidlet.pushPackedRectAt(bounds, offX, offY);
    int flags = centered ? (Graphics.TOP | Graphics.HCENTER) : (Graphics.TOP | Graphics.LEFT);
    if (!revealMode || isPaged()) {
      GameMidlet.drawTextLines(
          graphics, 0, topY + scrollY + 1, text,
          startOffset, lineLengths, startIndex, lineCnt,
          fontSize, fontIndex, flags
      );
    } else {
      if (GameMidlet.needsRedraw()) {
        GameMidlet.drawTextLines(
            graphics, 0, 0, text,
            startOffset, lineLengths, startIndex, revealLine - startIndex,
            fontSize, fontIndex, flags
        );
      }

      // draw the current line only up to the revealed length
      short savedLength = lineLengths[revealLine];
      lineLengths[revealLine] = (short) revealLength;

      GameMidlet.drawTextLines(
          graphics, 0, revealY, text,
          revealOffset, lineLengths, revealLine,
          1, fontSize, fontIndex, flags
      );

      lineLengths[revealLine] = savedLength;
    }
    GameMidlet.popState();
  }


  public final void advance() {
    if (isPaged()) {
      // In scrolling mode, a page that is still sliding in is first snapped to scrollY 0 instead
      // of advancing.
      if (scrolling && scrollY > 0) {
        scrollY = 0;
      } else {
        startIndex += lineCnt;
        if (revealMode) {
          revealLength = 0;
          // Add the full lengths of the finished lines, so revealOffset becomes the start offset of
          // line startIndex and the reveal restarts at 0.
          for (int c = revealLine; c < startIndex; c++) {
            revealOffset += lineLengths[c];
          }
          revealLine = startIndex;
          revealY = 0;
        }
        // Reversed layout counts a final line that only partly fits, so stepping back one line
        // shows that cut line again at the top of the next page.
        if (reversed) {
          topY = -1;
          startIndex--;
        }
      }

      layoutPage();
    } else {
      for (int c = revealLine; c < startIndex + lineCnt - 1; c++) {
        revealOffset += lineLengths[c];
      }
      revealLine = startIndex + lineCnt - 1;
      revealLength = lineLengths[revealLine];
    }

    GameMidlet.markDirty(true);
  }

  private static boolean isPaged() {
    return true;
  }

  public static boolean isActive() {
    return active;
  }

  public static boolean hasMore() {
    // True once paging has left the first line, or when topY has moved above its reset value of
    // -1.
    return (startIndex > 0 || topY < -1);
  }


  private void layoutPage() {
    // With topY reset to -1, the height used starts at 0.
    int usedHeight = topY + 1;
    lineCnt = 0;

    updateTextOffset();
    int offset = startOffset;

    int font = -1;
    // The MAX_LINES bound keeps startIndex + lineCnt a valid index into lineLengths.
    while (offset < text.length() && usedHeight < pageHeight && startIndex + lineCnt < MAX_LINES) {
      // lineCharWidth takes the font from the previous line, starting at -1, and returns the font
      // for this line.
      font = GameMidlet.lineCharWidth(font, text, offset, fontSize, fontIndex);
      // A negative entry means the line is not yet measured, so each line is wrapped only once
      // until resetLineLengths clears the cache.
      if (lineLengths[startIndex + lineCnt] < 0) {
        lineLengths[startIndex + lineCnt] = (short) GameMidlet.wrapLineLength(font, pageWidth, text, offset);
      }

      usedHeight += GameMidlet.getFontHeight(font);
      // Normal layout counts a line only if its bottom fits within pageHeight. Reversed layout
      // keeps only lines that end strictly above pageHeight but counts every line at the check
      // below.
      if (reversed ? usedHeight < pageHeight : usedHeight <= pageHeight) {
        offset += lineLengths[startIndex + lineCnt];
        if (!reversed) {
          lineCnt++;
        }
      }
      if (reversed) {
        lineCnt++;
      }

      // stop at a page marker inside the last laid-out line
      int lineStart = offset - lineLengths[startIndex + lineCnt - 1];
      int marker;
      // indexOf returns -1 when no marker exists, and the >= check drops that case; only a marker
      // starting inside [lineStart, offset) ends the page.
      if ((marker = text.indexOf(PAGE_MARKER, lineStart)) >= lineStart && marker < offset && honorsPageMarkers) {
        break;
      }
    }

    // Stays active when text remains and the cache has room, or in reversed scrolling mode while
    // startOffset is inside the text.
    setActive(offset < text.length() && startIndex + lineCnt < MAX_LINES || reversed && scrolling && startOffset < text.length());
  }

  public final int getBaseline() {
    // Returns -128 while no text remains past the page.
    return isActive() || !isPaged() ? baseline : -128;
  }

  /**
   * Example: lengths 12, 9, 15 with startIndex = 2 give startOffset = 21.
   */
  private static void updateTextOffset() {
    startOffset = 0;
    for (int c = 0; c < startIndex; c++) {
      startOffset += lineLengths[c];
    }
  }

  private void retreatPage() {
    boolean seenMarker = false;

    int offset = startOffset;
    // Walks back one cached line at a time, adding the height of the line at offset, until the
    // page is full or the first line is reached.
    for (int usedHeight = GameMidlet.getFontHeight(GameMidlet.lineCharWidth(-1, text, offset, fontSize, fontIndex));
        usedHeight <= pageHeight && startIndex > 0; usedHeight += GameMidlet.getFontHeight(GameMidlet.lineCharWidth(-1, text, offset, fontSize, fontIndex))) {
      int lineStart = offset - lineLengths[startIndex - 1];

      int marker;
      if ((marker = text.indexOf(PAGE_MARKER, lineStart)) >= lineStart && marker < offset && honorsPageMarkers) {
        // The walk may cross one page marker; a second one ends it before that earlier page is
        // entered.
        if (seenMarker) return;
        else seenMarker = true;
      }

      startIndex--;
      offset = lineStart;
    }
  }

  public final void setup(long bounds, int fontIndex, int fontSize, int rightMargin) {
    this.bounds = bounds;
    this.pageWidth = GameMidlet.unpackWidth(bounds);
    this.pageHeight = GameMidlet.unpackHeight(bounds);
    this.fontIndex = fontIndex;
    this.fontSize = fontSize;
    startIndex = 0;
    startOffset = 0;
    active = true;
    // Stored here and returned by getBaseline.
    baseline = rightMargin;
    resetLineLengths();
  }

  public final void setText(String text) {
    TextPaginator.text = text;
    resetLineLengths();
    // Must come before layoutPage, which reads topY and startIndex.
    reset();
    layoutPage();
  }

  public static void clearText() {
    text = null;
  }

  public final void handleInput() {
    int keysPressed = GameMidlet.getDirectionBits();
    int previousStart = startIndex;

    // A value of 1 goes back a page; 4 moves forward by the lines now shown.
    if (keysPressed == 1) {
      retreatPage();
    } else if (keysPressed == 4) {
      startIndex += lineCnt;
    }

    if (startIndex < 0) {
      startIndex = 0;
    } else if (startIndex > previousStart && !isActive()) {
      startIndex = previousStart;
    }

    // Layout, redraw and clearing the pressed keys happen only when the position actually changed.
    if (startIndex != previousStart) {
      layoutPage();
      GameMidlet.markDirty(true);
      GameMidlet.clearPressed();
    }
  }

  private static void setActive(boolean active) {
    if (active != TextPaginator.active) {
      TextPaginator.active = active;
      // The screen is refreshed only when the flag changes.
      GameMidlet.refreshScreen();
    }
  }

  private static void resetLineLengths() {
    for (int c = MAX_LINES - 1; c >= 0; c--) {
      // -1 marks each line as unmeasured.
      lineLengths[c] = -1;
    }
  }

  private static final int MAX_LINES = 100;
  private static final String PAGE_MARKER = "{p}";

  private void reset() {
    startIndex = 0;
    startOffset = 0;
    active = true;
    topY = -1;
    // In scrolling mode the page starts a full pageHeight down; advance then snaps it to 0.
    scrollY = scrolling ? pageHeight : 0;
    revealLength = 0;
    revealLine = 0;
    revealOffset = 0;
    revealY = 0;
  }

}
