import javax.microedition.lcdui.Graphics;

public final class TextPaginator {

  private static boolean active;

  // cached character count of each wrapped line, -1 while not yet measured
  public static short[] _lineLengths = new short[TextPaginator._MAXLINES];

  private int pageWidth;
  private int pageHeight;

  private int baseline;

  public static String text;
  public static int scrollY;
  public static int scrollY_;
  public static int scrollH_;
  public static int scrollX_;

  private boolean centered = false;

  public static int cscroll_;
  public static int cTextX;
  public static int cTextY;
  public static int lineCnt;
  public static int cLineLen_;

  public long textHandle;
  public boolean reversed = false;

  public boolean csselImpl = false;

  public boolean scrolling = false;
  public boolean honorsPageMarkers = true;

  public int fontIndex;

  public int fontSize;

  public final void paint(Graphics graphics) {
    paintAt(graphics, 0, 0);
  }

  private void paintAt(Graphics graphics, int cX, int cY) {
    GameMidlet.pushPackedRectAt(textHandle, cX, cY);
    int flags = centered ? (Graphics.TOP | Graphics.HCENTER) : (Graphics.TOP | Graphics.LEFT);
    if (!csselImpl || isSupported()) {
      GameMidlet.drawTextLines(
          graphics, 0, cTextY + scrollY + 1, text,
          cscroll_, _lineLengths, scrollH_, lineCnt,
          fontSize, fontIndex, flags
      );
    } else {
      if (GameMidlet.needsRedraw()) {
        GameMidlet.drawTextLines(
            graphics, 0, 0, text,
            cscroll_, _lineLengths, scrollH_, scrollX_ - scrollH_,
            fontSize, fontIndex, flags
        );
      }

      // draw the current line only up to the revealed length
      short cTmpTextXLen = _lineLengths[scrollX_];
      _lineLengths[scrollX_] = (short) cLineLen_;

      GameMidlet.drawTextLines(
          graphics, 0, cTextX, text,
          scrollY_, _lineLengths, scrollX_,
          1, fontSize, fontIndex, flags
      );

      // Restore the cached length right away, because updateTextOffset and advance sum these
      // entries, and leaving the revealed count here would shift every later page offset.
      _lineLengths[scrollX_] = cTmpTextXLen;
    }
    GameMidlet.popState();
  }


  public final void advance() {
    if (isSupported()) {
      if (scrolling && scrollY > 0) {
        scrollY = 0;
      } else {
        scrollH_ += lineCnt;
        if (csselImpl) {
          cLineLen_ = 0;
          // Add the full lengths of the finished lines, so scrollY_ becomes the start offset of
          // line scrollH_ and the reveal restarts at 0.
          for (int c = scrollX_; c < scrollH_; c++) {
            scrollY_ += _lineLengths[c];
          }
          scrollX_ = scrollH_;
          cTextX = 0;
        }
        if (reversed) {
          cTextY = -1;
          // Reversed layout also counts the line that did not fit, so step back one line and the
          // next page starts on it.
          scrollH_--;
        }
      }

      layoutPage();
    } else {
      for (int c = scrollX_; c < scrollH_ + lineCnt - 1; c++) {
        scrollY_ += _lineLengths[c];
      }
      scrollX_ = scrollH_ + lineCnt - 1;
      cLineLen_ = _lineLengths[scrollX_];
    }

    GameMidlet.markDirty(true);
  }

  private static boolean isSupported() {
    return true;
  }

  public static boolean isActive() {
    return active;
  }

  public static boolean hasMore() {
    return (scrollH_ > 0 || cTextY < -1);
  }


  private void layoutPage() {
    int j = cTextY + 1;
    lineCnt = 0;

    updateTextOffset();
    int i = cscroll_;

    int font = -1;
    // The _MAXLINES bound keeps scrollH_ + lineCnt a valid index into _lineLengths.
    while (i < text.length() && j < pageHeight && scrollH_ + lineCnt < _MAXLINES) {
      font = GameMidlet.lineCharWidth(font, text, i, fontSize, fontIndex);
      // A negative entry means the line is not yet measured; each width is computed once per text,
      // and setText or setup clears the cache.
      if (_lineLengths[scrollH_ + lineCnt] < 0) {
        _lineLengths[scrollH_ + lineCnt] = (short) GameMidlet.wrapLineLength(font, pageWidth, text, i);
      }

      j += GameMidlet.getFontHeight(font);
      // Reversed mode uses a strict bound, so a line ending exactly at pageHeight is not consumed,
      // but it is still counted below.
      if (reversed ? j < pageHeight : j <= pageHeight) {
        i += _lineLengths[scrollH_ + lineCnt];
        if (!reversed) {
          lineCnt++;
        }
      }
      if (reversed) {
        lineCnt++;
      }

      // stop at a page marker inside the last laid-out line
      int cPredicted = i - _lineLengths[scrollH_ + lineCnt - 1];
      int cTokPtr;
      // indexOf returns -1 when no marker exists, and the >= check drops that case; only a marker
      // starting inside [cPredicted, i) ends the page.
      if ((cTokPtr = text.indexOf(_PAGETOK, cPredicted)) >= cPredicted && cTokPtr < i && honorsPageMarkers) {
        break;
      }
    }

    setActive(i < text.length() && scrollH_ + lineCnt < _MAXLINES || reversed && scrolling && cscroll_ < text.length());
  }

  public final int getBaseline() {
    return isActive() || !isSupported() ? baseline : -128;
  }

  /**
   * Example: lengths 12, 9, 15 with scrollH_ = 2 give cscroll_ = 21.
   */
  private static void updateTextOffset() {
    cscroll_ = 0;
    for (int c = 0; c < scrollH_; c++) {
      cscroll_ += _lineLengths[c];
    }
  }

  private void retreatPage() {
    boolean ignoreTok = false;

    int leMargin = cscroll_;
    for (int nearline = GameMidlet.getFontHeight(GameMidlet.lineCharWidth(-1, text, leMargin, fontSize, fontIndex));
        nearline <= pageHeight && scrollH_ > 0; nearline += GameMidlet.getFontHeight(GameMidlet.lineCharWidth(-1, text, leMargin, fontSize, fontIndex))) {
      int cPredicted = leMargin - _lineLengths[scrollH_ - 1];

      // step back over at most one page marker
      int i;
      if ((i = text.indexOf(_PAGETOK, cPredicted)) >= cPredicted && i < leMargin && honorsPageMarkers) {
        // Stepping back crosses at most one page marker and stops before a second.
        if (ignoreTok) return;
        else ignoreTok = true;
      }

      scrollH_--;
      leMargin = cPredicted;
    }
  }

  public final void setup(long handle, int fontIndex, int fontSize, int rightMargin) {
    this.textHandle = handle;
    this.pageWidth = GameMidlet.unpackWidth(handle);
    this.pageHeight = GameMidlet.unpackHeight(handle);
    this.fontIndex = fontIndex;
    this.fontSize = fontSize;
    scrollH_ = 0;
    cscroll_ = 0;
    active = true;
    baseline = rightMargin;
    resetLineLengths();
  }

  public final void setText(String text) {
    TextPaginator.text = text;
    resetLineLengths();
    reset();
    layoutPage();
  }

  public static void clearText() {
    text = null;
  }

  public final void handleInput() {
    int keysPressed = GameMidlet.getDirectionBits();
    int scrollToSavedPosition = scrollH_;

    if (keysPressed == 1) {
      retreatPage();
    } else if (keysPressed == 4) {
      scrollH_ += lineCnt;
    }

    // Going back clamps at the first line, and going forward is undone once no text remains past
    // this page.
    if (scrollH_ < 0) {
      scrollH_ = 0;
    } else if (scrollH_ > scrollToSavedPosition && !isActive()) {
      scrollH_ = scrollToSavedPosition;
    }

    if (scrollH_ != scrollToSavedPosition) {
      layoutPage();
      GameMidlet.markDirty(true);
      GameMidlet.clearPressed();
    }
  }

  private static void setActive(boolean active) {
    if (active != TextPaginator.active) {
      TextPaginator.active = active;
      GameMidlet.refreshScreen();
    }
  }

  private static void resetLineLengths() {
    for (int c = _MAXLINES - 1; c >= 0; c--) {
      _lineLengths[c] = -1;
    }
  }

  private static final int _MAXLINES = 100;
  private static final String _PAGETOK = "{p}";

  private void reset() {
    scrollH_ = 0;
    cscroll_ = 0;
    active = true;
    cTextY = -1;
    // Scrolling mode starts the text one page height down.
    scrollY = scrolling ? pageHeight : 0;
    cLineLen_ = 0;
    scrollX_ = 0;
    scrollY_ = 0;
    cTextX = 0;
  }

}
