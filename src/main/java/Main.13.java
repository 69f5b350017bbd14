/*
 * Draws the game's screens through one static MIDP Graphics: menus with scroll arrows, dialogs, a
 * loading screen with twinkling dots and a disc, a unit details panel, soft-key labels, a progress
 * bar and colour-tagged text. Nearly every drawing method wraps its work in applyClipRect or
 * applyClipRectAt calls, each matched by a popClip on every path, and draws relative to clipWidth
 * and clipHeight. Many screens redraw their static parts only when shouldRepaint() is true and
 * redraw menus and panel arrows on every call. The showMenu methods choose string ids and hand off
 * to a few shared layouts: showDialog, showLine, showTwoLines, showCenteredText and drawStatus.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    /**
     * For "gamedata" it writes the header, then the state, then two bytes, and returns the offset
     * after them: if writeState returns 40, bytes 40 and 41 are written and 42 is returned. For
     * "skirmishfile" it returns readShort's result, and for any other name 0. The identifier must
     * not be null, since equals is called on it.
     */
    public static int writeLength(String identifier, byte[] data, int offset) {
        if (identifier.equals("gamedata")) {
            offset = writeState(data, readScaledCell(data, offset));
            data[offset++] = muted ? (byte) 0 : (byte) 1;
            data[offset++] = (byte) cycleLength;
        } else if (identifier.equals("skirmishfile")) {
            offset = readShort(data, offset);
        } else {
            offset = 0;
        }
        return offset;
    }

	public final int drawTaggedText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		// Empty text returns 0 at once and leaves the colour unchanged.
		if (length == 0) {
			return 0;
		}
		// Accepts either a String or a char[]; any other object type throws ClassCastException at
		// the cast.
		boolean stringChars = false;
		String s = null;
		char[] c = null;

		if (stringChars = (text instanceof String)) {
			s = (String) text;
		} else
		{
			c = (char[]) text;
		}
		char cc;

		// The colour comes from the nearest tag before the position on the same line
		int targetColor = 0x00FFFFFF;
		// The scan includes the start position itself, so a tag at start colours that character.
		// For example, in "R}abc" from start 3 it reaches '}' at index 1, reads 'R' before it and
		// picks 0xCC0000.
		for (int i = start; i >= 0; i--) {
			cc = stringChars ? s.charAt(i) : c[i];
			if (cc == '¤') {
				targetColor = 0x0088BBDD;
				break;
			} else if (cc == '=') {
				targetColor = 0x00CC0000;
				break;
			} else if (cc == '}') {
				// The checked character is replaced by the one before the brace, so the line-break
				// test below also looks at that earlier character.
				cc = stringChars ? s.charAt(i-1) : c[i-1];
				if (cc == 'D') {
					targetColor = 0x008844EE;
					break;
				} else if (cc == 'I') {
					targetColor = 0x0088BBDD;
					break;
				} else if (cc == 'R') {
					targetColor = 0x00CC0000;
					break;
				}
			}
			// A line break or '|' ends the search, so tags on earlier lines never carry over and
			// the default white stays.
			if (cc == '\n' || cc == '\r' || cc == '|') {
				break;
			}
		}
		g.setColor(targetColor);
		return drawHighlightedText(g, text, start, length, x, y, anchor);
	}

	/**
	 * Fills a background behind each word in the colour already set on g, then draws the text over
	 * it with font 5 and returns drawText's result.
	 */
	private static int drawHighlightedText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		int targetX = x;
		int targetY = y;
		int r = fontByte(5, 3);
		int sb = fontByte(5, 4);
		// The fill rows start one font byte (index 3) below y, matching the inset that textHeight
		// removes.
		int pos = targetY + r;
		int initY = getFontHeight(5);
		// Anchor bits follow the MIDP Graphics constants: 8 right and 1 centre move x back by the
		// full or half text width, and 32 bottom, 2 centre and 64 baseline move the row up.
		if ((anchor & 8) > 0) {
			targetX -= measureText(5, text, start, length);
		} else if ((anchor & 1) > 0) {
			targetX -= measureText(5, text, start, length) / 2;
		}
		if ((anchor & 32) > 0) {
			pos -= initY;
		} else if ((anchor & 2) > 0) {
			pos -= initY / 2;
		} else if ((anchor & 64) > 0) {
			pos -= (initY - sb);
		}
		boolean stringChars = false;
		String s = null;
		char[] c = null;
		if (stringChars = (text instanceof String)) {
			s = (String) text;
		} else
		{
			c = (char[]) text;
		}
		char cc;
		// Spaces flush the word width gathered so far as one rectangle and skip their own width,
		// which leaves gaps between words.
		int endPos = start + length;
		int w = 0, endW = 0;
		int rowHeight = textHeight();
		// Fill the background of each word, breaking the fill at spaces
		for (int i = start; i < endPos; i++) {
			cc = stringChars ? s.charAt(i) : c[i];
			endW = charWidth2(5, cc);
			// The last character gets no advance added, so the fill ends at its glyph edge.
			if (i < endPos - 1) {
				endW += charAdvance(5, cc);
			}
			if (cc == 32) {
				if (w > 0) {
					g.fillRect(targetX, pos, w, rowHeight);
				}
				targetX += w + endW;
				w = 0;
				continue;
			}
			// Characters with a glyph also get their own fill, offset by font byte 6 and as tall
			// as frameHeight gives for font byte 9.
			if (hasGlyph(5, cc)) {
				int by = fontByte(5, 6);
				int h = frameHeight(fontByte(5, 9));
				g.fillRect(targetX + w, pos + by, endW, h);
			}
			w += endW;
		}
		// Flushes the last word, which has no trailing space to trigger the fill in the loop.
		if (w > 0) {
			g.fillRect(targetX, pos, w, rowHeight);
		}
		// Passes the original x and y, so the font routine does its own anchoring instead of
		// reusing the values adjusted above.
		return drawText(5, g, text, start, length, x, y, anchor);
	}

	/**
	 * Font 5's height with font bytes 3 and 4 taken off, which gives the height of each word's
	 * background fill.
	 */
	public static int textHeight() {
		int r = fontByte(5, 3);
		int sb = fontByte(5, 4);
		return getFontHeight(5) - r - sb;
	}

	public final int drawDimText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		// Uses the same colour the 'D}' tag selects in drawTaggedText.
		g.setColor(0x008844EE);
		return drawHighlightedText(g, text, start, length, x, y, anchor);
	}

	/**
	 * Draws a triangle pointing down: i grows by 2 while y grows by 1, so each row is two pixels
	 * shorter and starts one pixel further right. With clipWidth 7 the rows span 0-6, 1-5, 2-4 and
	 * 3-3, so there are ceil(clipWidth/2) rows.
	 */
	public static final void drawSlashTop(int color) {
        final Graphics gr = graphics;
        final int col = color;
        gr.setColor(col);
        int x;
        int y;
        int endX;
        y = 0;
        for (int i = 0; i < clipWidth; y++) {
            x = y;
            endX = x + (clipWidth - i - 1);
            drawHorizontalLine(gr, x, y, endX);
            i += 2;
        }
    }

	/**
	 * Same rows as drawSlashTop but counted up from clipHeight-1, giving a triangle that points
	 * up.
	 */
	public static final void drawSlashBottom(int color) {
        final Graphics gr = graphics;
        final int col = color;
        gr.setColor(col);
        int x;
        int y;
        int endX;
        y = 0;
        for (int i = 0; i < clipWidth; y++) {
            x = y;
            endX = x + (clipWidth - i - 1);
            drawHorizontalLine(gr, x, clipHeight - y - 1, endX);
            i += 2;
        }
    }

	/**
	 * Vertical counterpart of the horizontal triangles: one column per step, each spanning two
	 * pixels fewer of clipHeight.
	 */
	public static final void drawSlashLeft(int color) {
        final Graphics gr = graphics;
        final int col = color;
        gr.setColor(col);
        int y;
        int x;
        int endY;
        final int max = clipHeight;
        x = 0;
        for (int i = 0; i < max; x++) {
            y = x;
            endY = y + (max - i - 1);
            drawVerticalLine(gr, y, x, endY);
            i += 2;
        }
    }

	/**
	 * Same as drawSlashLeft but with columns counted leftward from clipWidth-1.
	 */
	public static final void drawSlashRight(int color) {
        final Graphics gr = graphics;
        final int col = color;
        gr.setColor(col);
        int y;
        int x;
        int endY;
        final int max = clipHeight;
        x = 0;
        for (int i = 0; i < max; x++) {
            y = x;
            endY = y + (max - i - 1);
            drawVerticalLine(gr, clipWidth - y - 1, x, endY);
            i += 2;
        }
    }

	/**
	 * Fills every column but the outer two, then draws those columns one pixel short at each end,
	 * so the four corner pixels stay unpainted.
	 */
	public static final void drawFrameEdges(int color) {
		final Graphics g2 = graphics;
		final int col = color;
		g2.setColor(col);
		g2.fillRect(1, 0, clipWidth - 2, clipHeight);
		final Graphics g = g2;
		drawLine(g, 0, 1, 0, clipHeight - 2);
		final Graphics g3 = g2;
		drawLine(g3, clipWidth - 1, 1, clipWidth - 1, clipHeight - 2);
	}

	/**
	 * Draws a three-pixel band at the top and bottom; the bottom band keeps the top colour when
	 * bottomPlain is true and uses 0x8844EE otherwise.
	 */
	public static final void drawBars(boolean bottomPlain) {
		final Graphics g = Main.graphics;
		g.setColor(0x0088BBDD);
		g.fillRect(0, 0, clipWidth, 3);
		if (!bottomPlain) {
			g.setColor(0x008844EE);
		}
		g.fillRect(0, Main.clipHeight - 3, clipWidth, 3);
	}

	/**
	 * -1 selects the default 0x8844EE; after the fill, each corner pixel is set to black by a
	 * zero-length line.
	 */
	public static final void fillBorder(int color) {
        Graphics g = Main.graphics;
        int fillColor = color == -1 ? 0x008844EE : color;
        g.setColor(fillColor);
        g.fillRect(0, 0, clipWidth, clipHeight);
        g.setColor(0x00000000);
        drawLine(g, 0, 0, 0, 0);
        drawLine(g, 0, clipHeight - 1, 0, clipHeight - 1);
        drawLine(g, clipWidth - 1, 0, clipWidth - 1, 0);
        drawLine(g, clipWidth - 1, clipHeight - 1, clipWidth - 1, clipHeight - 1);
    }

	/**
	 * Draws a one-pixel black frame just outside the rectangle, leaving its diagonal corner pixels
	 * unpainted.
	 */
	public static final void drawOutline(int x, int y, int width, int height) {
        final Graphics g = graphics;
        g.setColor(0);
        drawLine(g, x, y - 1, x + width - 1, y - 1);
        drawLine(g, x, y + height, x + width - 1, y + height);
        drawLine(g, x + width, y, x + width, y + height - 1);
        drawLine(g, x - 1, y, x - 1, y + height - 1);
    }

	/**
	 * Maps a unit type to a frame index for sprite 58. Negative input gives -1; 1-6 give 1; 7, 8
	 * and 9 give 4, 5 and 6; 10 repeats 8's value 5; 0 and anything above 14 give 0.
	 */
	public static final int commandIcon(int command) {
        if (command < 0) return -1;
        int row = 0;
        switch (command) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: row = 1; break;
            case 7:
            case 8:
            case 9: row = 4 + (command - 7); break;
            case 10: row = 5; break;
            case 11: row = 8; break;
            case 12: row = 7; break;
            case 13: row = 3; break;
            case 14: row = 2; break;
            default: break;
        }
        return row;
    }

	public static final void initDots() {
		// x is kept below packedRectRWidth and y below packedRectTTop - 11, so the dots stay clear of
		// the frame drawn at packedRectTTop.
		for (int i = 0, count = 22; i < count; i++) {
			keypadTable[i << 1] = randomBelow(LayoutMetrics.packedRectRWidth);
			keypadTable[(i << 1) + 1] = randomBelow(LayoutMetrics.packedRectTTop - 11);
		}
		hasFocus = true;
	}

	public static void drawLoadingScreen() {
		if (!hasFocus) {
			initDots();
		}
		// Read before any drawing, so the menu overlay at the end depends on the counter as it
		// stood on entry.
		boolean preLoading = getStackSize() != 0;
		final Graphics gr = Main.graphics;
		final int timer = getClockTime();
		applyClipRect(LayoutMetrics.packedRectR);
		fillBackground(0);

		int px;
		int py;
		int val;
		int i = 0;
		for (int j = 0; j < 22; j++) {
			px = keypadTable[i++];
			py = keypadTable[i++];
			// Twinkling dot
			val = 0xBB + scaleSine((timer / 5) + (j * 22), 0x44);
			gr.setColor(val << 16 | val << 8 | val);
			gr.fillRect(px, py, 1, 1);
		}

		// For example, a clipWidth of 176 gives radius 16, so the disc is 32 pixels across and the
		// rim disc behind it is 36.
		int radius = clipWidth / 11;
		// Disc with a darker rim
		gr.setColor(0x00884422);
		gr.fillArc(
			LayoutMetrics.part24Left + (LayoutMetrics.part24Width >> 2) - 2,
			LayoutMetrics.part24Top + (LayoutMetrics.part24Height >> 2) - 2,
			2 * radius + 4,
			2 * radius + 4,
			0,
			360
		);
		// The inner disc is drawn after the rim, two pixels in on each side, so only a two-pixel
		// ring of the darker colour shows.
		gr.setColor(0x00FFDD33);
		gr.fillArc(
			LayoutMetrics.part24Left + (LayoutMetrics.part24Width >> 2),
			LayoutMetrics.part24Top + (LayoutMetrics.part24Height >> 2),
			2 * radius,
			2 * radius,
			0,
			360
		);

		drawFrame(gr, 9, clipWidth >> 1, LayoutMetrics.packedRectTTop);

		// The menu is drawn inactive, so its row backgrounds and edge fill are not painted over
		// the loading art.
		if (preLoading) {
			instance.drawMenuList(false);
		}
		popClip();
	}

	/**
	 * Opens packedRectM and, inside it, packedRectP; the last popClip closes packedRectM after the
	 * arrows have pushed and popped their own areas.
	 */
	public final void drawMenuList(boolean isActive) {
        applyClipRect(LayoutMetrics.packedRectM);
        if (isActive) {
            drawFrameEdges(0x00000000);
        }
        int selected = getCurrentValue();
        applyClipRect(LayoutMetrics.packedRectP);
        int count = getStackSize();
        // Scroll so that the selected row stays visible
        if (selected < inputMode) {
            inputMode = selected;
        }
        // For example, with repeatCount 3, a start of 0 and selected 5, the start becomes 3 and
        // rows 3-5 are drawn.
        if (selected >= inputMode + repeatCount) {
            inputMode = selected - repeatCount + 1;
        }
        // Keeps the window full near the end of the list: with 4 items, 3 visible and a start of
        // 3, the start drops to max(0, 1) = 1.
        if (inputMode + repeatCount > count) {
            inputMode = maxInt(0, count - repeatCount);
        }
        int visible = minInt(repeatCount, getStackSize());
        for (int i = 0, index = inputMode; i < visible; i++, index++) {
            instance.drawListItem(isActive, index, i);
        }
        popClip();
        // The up-pointing triangle appears only when rows are hidden above the window.
        if (inputMode > 0) {
            applyClipRect(LayoutMetrics.packedRectU);
            if (selected == inputMode) {
            }
            drawSlashBottom(0x008844EE);
            popClip();
        }
        // The down-pointing triangle appears only when rows remain below the last visible one.
        if (inputMode < getStackSize() - repeatCount) {
            applyClipRect(LayoutMetrics.packedRectS);
            if (selected == inputMode + 3 - 1) {
            }
            drawSlashTop(0x008844EE);
            popClip();
        }
        popClip();
    }

	/**
	 * The title and then label2 override everything; otherwise the mode decides, and any unlisted
	 * mode or row gives an empty string.
	 */
	public static String menuText(int currentItemIndex) {
		String s;
		if((s = getHeaderText()) != null) {
			return s;
		}
		if((s = getFooterText()) != null) {
			return s;
		}
		switch (getMode()) {
		case 5:
		case 4: {
			switch (currentItemIndex) {
			case 0:
				return getString(104 + level);
			case 1:
				// Volume 0 picks string 101 and any other volume string 100, the same choice
				// drawListItem makes for the sound row.
				return getString(getSfxVolume() == 0 ? 101 : 100);
			default:
				return "";
			}
		}

		case 19:
			return getString(115 + currentItemIndex + 0);

		default:
			return "";
		}
	}

	public static final void redrawMenu() {
		instance.drawMenuList(true);
	}

	/**
	 * The selected row uses font 0 and white triangles, and the others use font 1 and 0x8844EE.
	 */
	public final void drawListItem(boolean isActive, int itemIndex, int listIndex) {
		int fontIndex = 1;
		int arrowColor = 0x008844EE;
		if (itemIndex == getCurrentValue()) {
			fontIndex = 0;
			arrowColor = 0x00FFFFFF;
		}
		int rh = LayoutMetrics.packedRectH2Height;
		// Mode 4 doubles the row height to make room for the value line drawn below each row. With
		// a row height of 12, row 2 then sits 48 pixels down, plus keypadCol.
		if (getMode() == 4) {
			rh <<= 1;
		}
		applyClipRectAt(LayoutMetrics.packedRectH2, 0, listIndex * rh + keypadCol);
		// In modes 2 and 33, the row whose message id is 49 shows string 103 with its tag replaced
		// by the current sound word.
		boolean showSfx = (getMode() == 2 || getMode() == 33) && (getMessageId(itemIndex) == 49);
		applyClipRect(LayoutMetrics.packedRectK);
		if (isActive) {
			fillBackground(0);
        }
        String text;
        if (showSfx) {
            setText(getString(103));
            replacePlaceholder(textBuffer, 0, getString(getSfxVolume() == 0 ? 101 : 100));
            text = textBuffer.toString();
        } else {
            text = getStringForMode(itemIndex);
        }
        String label = text;
        // The match uses equals, so any row whose text equals string 79 is replaced, whichever
        // item it comes from.
        if (text.equals(getString(79))) label = playerName;
		drawAnchoredText(fontIndex, label, 3);
		popClip();
		if (getMode() == 4) {
			applyClipRect(LayoutMetrics.packedRectA);
			drawSlashRight(arrowColor);
			popClip();
			applyClipRect(LayoutMetrics.packedRectK2);
			drawSlashLeft(arrowColor);
			popClip();
		}
		// Closes packedRectH2; the value line below opens its own area at the same row offset.
		popClip();
		if (getMode() == 4) {
			applyClipRectAt(LayoutMetrics.packedRectG2, 0, listIndex * rh + keypadCol);
			fillBackground(0);
			String menuText = menuText(itemIndex);
			Main.Adjacent(graphics, 0, 0, clipWidth, clipHeight, menuText, fontIndex, fontIndex, 3);
			popClip();
		}
	}

	public static void drawTitle(String title) {
		applyClipRect(LayoutMetrics.packedRectX);
		fillBackground(0);
		applyClipRect(LayoutMetrics.packedRectO);
		drawAnchoredText(4, title, 3);
		popClip();
		popClip();
	}

	public static void drawTopIcon() {
		applyClipRect(LayoutMetrics.packedRectG);
		drawFrame(graphics, 10,
			clipWidth / 2, LayoutMetrics.packedRectGHeight / 2);
		popClip();
	}

	/**
	 * Same bands as drawBars(true), but the area is cleared to black first.
	 */
	public static void drawTopBars() {
        applyClipRect(LayoutMetrics.packedRectL);
        fillBackground(0x00000000);
        Graphics g = Main.graphics;
        g.setColor(0x0088BBDD);
        g.fillRect(0, 0, clipWidth, 3);
        g.setColor(0x0088BBDD);
        g.fillRect(0, clipHeight - 3, clipWidth, 3);
        popClip();
    }

	/**
	 * Skips everything, including the clear, when no pager is available.
	 */
	public static void drawPanelContent() {
		TextPager il = exist();
		if (il != null) {
			applyClipRect(LayoutMetrics.packedRectL2);
			fillBackground(0);
			if (il != null) {
				il.paint(graphics);
			}
			popClip();
		}
	}

	/**
	 * The top area shows the triangle only while TextPager.hasContent() is true, and the bottom
	 * area only while TextPager.isReady() is true.
	 */
	public final void drawPanelFrames() {
		TextPager il = exist();
		if (il != null) {
			if (il != null) {
				applyClipRect(LayoutMetrics.packedRectH);
				drawTopSlashIfReady();
				popClip();
			}
			if (il != null) {
				applyClipRect(LayoutMetrics.packedRectV);
				drawBottomSlashIfReady();
				popClip();
			}
		}
	}

	private static void drawBottomSlashIfReady() {
        if (!TextPager.isReady()) return;
        drawSlashTop(0x0088BBDD);
    }

	private static void drawTopSlashIfReady() {
        if (!TextPager.hasContent()) return;
        drawSlashBottom(0x0088BBDD);
    }

	public static void drawBlankHeader() {
		applyClipRect(LayoutMetrics.packedRectA2);
		fillBackground(0);
		popClip();
	}

	public static void drawBlankHeaderWithBar() {
        applyClipRect(LayoutMetrics.packedRectA2);
        fillBackground(0x00000000);
        popClip();
        applyClipRect(LayoutMetrics.packedRectI2);
        fillBackground(0x0088BBDD);
        popClip();
    }

	/**
	 * Unlike drawPanelContent, this paints exist()'s result with no null check, so a pager
	 * must exist when it is called.
	 */
	public static void drawPanelBlank(boolean drawEdges) {
		applyClipRect(LayoutMetrics.packedRectT);
		if (shouldRepaint()) {
			fillBackground(0);
			drawBars(false);
		}
		exist().paint(graphics);
		popClip();
	}

	public static void drawCenteredTitle(String text) {
		applyClipRect(LayoutMetrics.packedRectT);
		if (shouldRepaint()) {
			fillBackground(0);
			drawBars(false);
		}
		applyClipRect(LayoutMetrics.packedRectF);
		// 0x11 combines the top and horizontal-centre bits of the MIDP Graphics anchor constants.
		Adjacent(graphics, 0, 0, clipWidth, clipHeight, text, 0, 0, 0x11);
		popClip();
		popClip();
	}

	public static final void drawStatusLines() {
		applyClipRect(LayoutMetrics.packedRectC2);
		fillBackground(0);
		applyClipRect(LayoutMetrics.packedRectQ);
		final String left = getLeftSoftKeyText();
		final String right = getRightSoftKeyText();
		// 0x24 and 0x28 are bottom-left and bottom-right, which put the two soft-key labels in
		// opposite corners.
		drawAnchoredText(4, left, 0x24);
		drawAnchoredText(4, right, 0x28);
		popClip();
		popClip();
	}

	public static void drawProgressBar(String text) {
        if (text != null) {
            applyClipRect(LayoutMetrics.packedRectB);
            drawAnchoredText(4, text, 0x06);
            popClip();
        }
        applyClipRect(LayoutMetrics.packedRectY);
        fillBackground(0);
        Graphics g = Main.graphics;
        g.setColor(0x008844EE);
        g.drawRect(0, 0, clipWidth - 1, Main.clipHeight - 1);
        int total = loadStats[0];
        // done is capped at total so the bar never overflows its frame.
        int done = minInt(total, loadStats[1]);
        int barWidth;
        // Multiplies before dividing to keep precision: with clipWidth 100, total 8 and done 2,
        // the fill is 96*2/8 = 24 pixels.
        if (total > 0) {
            barWidth = (clipWidth - 4) * done / total;
        } else if (total != 0) {
            popClip();
            return;
        } else {
            // A total of 0 draws a full bar.
            barWidth = clipWidth - 4;
        }
        int fillWidth = barWidth;
        g.setColor(0x008844EE);
        g.fillRect(2, 2, fillWidth, Main.clipHeight - 4);
        g.setColor(0x009966DD);
        // A two-pixel strip along the top of the fill adds a highlight.
        g.fillRect(2, 2, fillWidth, 2);
        popClip();
    }

	public static void drawFooterText(String footerText) {
		applyClipRect(LayoutMetrics.packedRectF2);
		fillBackground(0);
		drawAnchoredText(4, footerText, 0x03);
		popClip();
	}

	public final void drawUnitDetails() {
        // Drawn before the null check, so the header appears even when no unit is set.
        drawBlankHeaderWithBar();
        if (selectedUnit == null) {
            return;
        }
        applyClipRect(LayoutMetrics.packedRectW);
        fillBorder(-1);
        drawFrameAt(graphics, 58, clipWidth >> 1, clipHeight >> 1, commandIcon(selectedUnit.unitType));
        popClip();
        drawOutline(LayoutMetrics.packedRectWLeft, LayoutMetrics.packedRectWTop, LayoutMetrics.packedRectWWidth, LayoutMetrics.packedRectWHeight);
        applyClipRect(LayoutMetrics.packedRectZ);
        fillBackground(0);
        drawAnchoredText(4, selectedUnit.getName(), 6);
        popClip();
        // Units of type 14 show no slot icons.
        if (selectedUnit.unitType != 14) {
            if (selectedUnit.getMainType() >= 0) {
                applyClipRectAt(LayoutMetrics.packedRectD2, 0, 0);
                fillBorder(-1);
                drawFrameAt(graphics, 59, clipWidth >> 1, clipHeight >> 1, selectedUnit.getMainType());
                popClip();
                drawOutline(LayoutMetrics.packedRectD2Left, LayoutMetrics.packedRectD2Top, LayoutMetrics.packedRectD2Width, LayoutMetrics.packedRectD2Height);
            }
            if (selectedUnit.getSecondType() >= 0) {
                // The second slot is shifted by one slot width plus 2, and its outline uses the
                // same shift so it frames the same box.
                applyClipRectAt(LayoutMetrics.packedRectD2, 1 * (LayoutMetrics.packedRectD2Width + 2), 0);
                fillBorder(-1);
                drawFrameAt(graphics, 60, clipWidth >> 1, clipHeight >> 1, selectedUnit.getSecondType());
                popClip();
                drawOutline(LayoutMetrics.packedRectD2Left + LayoutMetrics.packedRectD2Width + 2, LayoutMetrics.packedRectD2Top, LayoutMetrics.packedRectD2Width, LayoutMetrics.packedRectD2Height);
            }
        }
    }

	public static void drawUnitHints() {
        // getCurrentActor's result is used without a null check; units that are inactive or dead show
        // nothing.
        Unit le = getCurrentActor();
        if (!le.isOwned() || le.isDead()) {
            return;
        }
        // The label line is hidden while Unit.skipAnimations is set; the info line is always drawn.
        if (!Unit.skipAnimations) {
            applyClipRect(LayoutMetrics.packedRectN);
            drawAnchoredText(2, le.label, 6);
            popClip();
        }
        applyClipRect(LayoutMetrics.packedRectC);
        drawAnchoredText(2, le.healthText, 10);
        popClip();
    }

	public final void drawMessage(String titleText) {
		if (shouldRepaint()) {
			drawStatusLines();
		}
		drawLoadingScreen();
		if (titleText != null) {
			drawTitle(titleText);
		} else {
			drawTopIcon();
		}
	}

	public final void drawPageTop() {
        if (shouldRepaint()) {
            fillBackground(0);
        }
        drawMap();
		drawUnitHints();
		if (shouldRepaint()) {
			drawStatusLines();
		}
		// The lower area shows renderText when hasText() is true, and the details of selectedUnit
		// otherwise.
		if (hasText()) {
			renderText();
		} else {
			drawUnitDetails();
		}
	}

	public final void showDialog(String title, String body, int idleTime) {
		showDialogFull(title, body, idleTime, true);
	}

	/**
	 * The panel arrows are redrawn on every call, while the header, bars, title, soft keys and
	 * body are drawn only on a repaint; without includeBody the body area is cleared to black.
	 */
	public final void showDialogFull(String title, String body, int idleTime, boolean includeBody) {
        if (shouldRepaint()) {
            drawBlankHeader();
            drawTopBars();
            if (title != null) {
                drawTitle(title);
            } else {
                drawTopIcon();
            }
            drawStatusLines();
            if (includeBody) {
                drawPanelContent();
            } else {
                applyClipRect(LayoutMetrics.packedRectL2);
                fillBackground(0x00000000);
                popClip();
            }
        }
        drawPanelFrames();
    }

	public final void drawErrorScreen() {
		if (shouldRepaint()) {
			fillBackground(0);
			drawBlankHeader();
			drawStatusLines();
			applyClipRect(LayoutMetrics.packedRectL);
			Adjacent(graphics, 0, 0, 176, 220, getString(189), 4, 4, 3);
			popClip();
		}
	}

	/**
	 * The header parts are drawn only on a repaint, but the menu list is redrawn on every call.
	 */
	public final void showDialogSimple(String title, String body, int idleTime) {
		if (shouldRepaint()) {
			drawBlankHeader();
			drawTopBars();
			if (title != null) {
				drawTitle(title);
			} else {
				drawTopIcon();
			}
			drawStatusLines();
		}
		redrawMenu();
	}

	public final void drawStatus() {
		if (shouldRepaint()) {
			refreshPage();
		}
		drawMenuList(true);
	}

	public final void showTwoLines(String topText, String bottomText) {
		if (shouldRepaint()) {
			drawLoadingScreen();
			if (topText != null) {
				drawTitle(topText);
			} else {
				drawTopIcon();
			}
			drawStatusLines();
			// A null bottom text paints the current pager instead, which needs exist() to
			// return one.
			if (bottomText != null) {
				drawCenteredTitle(bottomText);
			} else {
				drawPanelBlank(false);
			}
		}
	}

	public final void showLine(String centerText, boolean active) {
		if (shouldRepaint()) {
			drawPageTop();
		}
		if (centerText != null) {
			drawCenteredTitle(centerText);
		} else {
			drawPanelBlank(active);
		}
	}

	/**
	 * Clears everything and then draws the progress bar; a null label draws the bar alone.
	 */
	public final void showCenteredText(String text) {
		fillBackground(0);
		drawProgressBar(text);
	}

	public final void showNullText() {
		showCenteredText(null);
	}

	public final void showText243() {
		showCenteredText(getString(243));
	}

	public final void drawMessageNull() {
		drawMessage(null);
	}

	public static void drawTitleBar() {
		applyClipRect(LayoutMetrics.packedRectG);
		fillBackground(0);
		popClip();
	}

	public final void refreshPage() {
		drawPageTop();
	}

	public final void showMenuA() {
		// String 11 is used when canAttack() or isComplete() is true, and string 12
		// otherwise.
		showLine(getString(canAttack() || isComplete() ? 11 : 12), false);
	}

	public final void showMenuB() {
		showDialog(
			getString(12),
			formatLabel(canAttack),
			1
		);
	}

	public final void showMenuC() {
		showDialog(
			getString(11),
			formatLabel(canAttack),
			1
		);
	}

	public final void showMenuD() {
		drawStatus();
	}

	/**
	 * When not paused, only the soft-key labels are redrawn, without the menu.
	 */
	public final void showMenuE() {
		if (isPaused()) {
			showMenuD();
		} else {
			drawStatusLines();
		}
	}

	public final void showMenuF() {
		if (shouldRepaint()) {
			drawPageTop();
		}
		drawStatusLines();
		showLine(getString(221), false);
	}

	public final void showMenuG() {
        if (shouldRepaint()) {
            drawPageTop();
        }
        drawStatusLines();
        setText(getString(264));
        // The tag in string 264 is replaced by one more than getCollisionIndex() returns.
        replacePlaceholder(textBuffer, 0, String.valueOf(getCollisionIndex() + 1));
        drawFooterText(textBuffer.toString());
    }

	public final void showMenuH() {
		showCenteredText(getString(243));
	}

	public final void showMenuI() {
		showDialog(getString(171 + cameraY4), "", 4);
	}

	public final void showMenuJ() {
		showDialog(
			getString(2),
			getString(124),
			5
		);
	}

	public final void showMenuK() {
		showDialogSimple(getString(77), "", 3);
	}

	public final void showMenuL() {
		// Like showMenuE, but the paused case shows the simple dialog titled by string 77.
		if (isPaused()) {
			showMenuK();
		} else {
			drawStatusLines();
		}
	}

	public final void showMenuM() {
		showDialogSimple(getString(95), getString(123), 4);
	}

	public final void showMenuN() {
		showTwoLines(null, getString(219));
	}

	public final void showMenuO() {
		drawPageTop();
	}

	public final void showMenuP() {
		showDialog(formatLabel(canAttack), getString(7), 1);
	}

	public final void showMenuQ() {
		showDialogSimple(getString(75), getString(126), 1);
	}

	public final void showMenuR() {
		showTwoLines(null, getString(220));
	}

	public final void showMenuS() {
		showDialog(getString(58), (String) null, 1);
	}

	public final void showMenuT() {
		showLine((String) null, false);
	}

	public final void showMenuU() {
		// The idle time depends on flagSet; the rest matches showMenuP.
		showDialog(
			formatLabel(canAttack),
			getString(7),
			flagSet ? 0 : 1
		);
	}

	public final void showMenuV() {
		showCenteredText(getString(243));
	}

	public final void showMenuW() {
		showDialog(getString(13), (String) null, 1);
	}

	public final void showMenuX() {
		showCenteredText(getString(243));
	}

	public final void showMenuY() {
		showCenteredText(getString(243));
	}

	public final void showMenuZ() {
		showCenteredText(getString(244));
	}

	public final void showMenuAa() {
		showLine(getString(222), false);
	}

	public final void showMenuAb() {
		showLine(getString(227), false);
	}

	public final void showMenuAc() {
		showLine(getString(226), false);
	}

	public final void showMenuAd() {
		showLine((String) null, false);
	}

	public final void showMenuAe() {
		drawErrorScreen();
	}
}
