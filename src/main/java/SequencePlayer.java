public final class SequencePlayer extends ScrollingText {
  public SequencePlayer() {
    circular = true;
  }

  /**
   * True only once the last line, index lineCount + visibleLines - 1, is fully highlighted. Until
   * then updateInput keeps stepping.
   */
  public final boolean isEnabled() {
    boolean onLast = selectedIndex == lineCount + visibleLines - 1;
    boolean full = highlightWidth >= lineWidths[selectedIndex];
    return onLast && full;
  }

  public final void updateInput() {
    if (!isEnabled()) {
      stepScroll();
    }
  }

  private void stepScroll() {
    boolean finished;
    if (finished = highlightWidth >= lineWidths[selectedIndex]) {
      highlightWidth = 0;
      int nextWidth = Main.measureText(-1, text, selectedOffset, fontStyle, fontId);
      tailOffset = tailOffset + Main.textHeight(nextWidth) + 0;
      selectedOffset += lineWidths[selectedIndex];
      selectedIndex++;
    } else {
      long now;
      // one step of highlight per 30 ms elapsed
      int delta = (int) (((now = Main.currentTimeMillis()) - lastTickTime) / 30L);
      highlightWidth = Main.min(highlightWidth + delta, lineWidths[selectedIndex]);
      if (delta > 0) {
        // Leftover milliseconds are dropped when a step is taken: 65 ms gives 2 steps and loses 5.
        lastTickTime = now;
      }
    }
    finished = false;
    if (isEnabled()) {
      finished = true;
      Main.onTextComplete();
    }
    Main.setTextComplete(finished);
  }
}
