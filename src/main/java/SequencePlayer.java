/**
 * Reveals text by widening a highlight along the current line over time and moving to the next
 * line once it is full, reporting completion to Main after each step.
 */
public final class SequencePlayer extends ScrollingText {
  public SequencePlayer() {
    revealMode = true;
  }

  /**
   * True only once the last line, index firstLine + visibleLines - 1, is fully highlighted. Until
   * then updateInput keeps stepping.
   */
  public final boolean isRevealDone() {
    boolean onLast = selectedIndex == firstLine + visibleLines - 1;
    boolean full = highlightWidth >= lineWidths[selectedIndex];
    return onLast && full;
  }

  public final void updateInput() {
    if (!isRevealDone()) {
      stepScroll();
    }
  }

  private void stepScroll() {
    boolean finished;
    if (highlightWidth >= lineWidths[selectedIndex]) {
      highlightWidth = 0;
      int nextWidth = Main.measureText(-1, text, selectedOffset, fontStyle, fontId);
      highlightY = highlightY + Main.textHeight(nextWidth);
      selectedOffset += lineWidths[selectedIndex];
      selectedIndex++;
    } else {
      long now;
      // one step of highlight per 30 ms elapsed
      int delta = (int) (((now = Main.currentTimeMillis()) - lastTickTime) / 30L);
      highlightWidth = Main.min(highlightWidth + delta, lineWidths[selectedIndex]);
      if (delta > 0) {
        // This is kept unchanged when delta is 0, so calls less than 30 ms apart add up instead of
        // being lost.
        lastTickTime = now;
      }
    }
    finished = false;
    if (isRevealDone()) {
      finished = true;
      Main.onTextComplete();
    }
    Main.setTextComplete(finished);
  }
}
