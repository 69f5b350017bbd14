/*
 * Renders the map view and its overlays on the shared static Graphics, and handles a few start-up
 * and save-record hooks. drawMap is the frame entry point: it repaints the map, moves into world
 * coordinates for the off-screen markers and the harvest hint, moves back for the rain, then draws
 * the frame border. The other draw helpers each take a render position and read shared animation
 * counters (currentLevel, getClockValue(), frameDivisor), so every overlay pulses in step. Camera
 * state (cameraX2, cameraY2, lastCell) is written by scrollToCell and read by drawMap, drawTooltip
 * and drawRain. The viewport size comes from mapWidth2 and mapHeight2.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{

    /** Draws a pulsing set of rings around the target. */
    public static final void drawSelectionRing(Entity target)
    {
        // Using the shared draw counter keeps the ring animation in step with the other pulsing
        // overlays.
        final int tick = getClockValue();
        final Graphics g = graphics;
        // Example: with frameDivisor 60 and tick 120, phase is 2, so the four radii start at 6,
        // 10, 14 and 18.
        final int phase = tick / frameDivisor;
        // Shifting by 8 puts the 16-pixel disc around the target's pixel position.
        final int targetPixelX = target.cellX - 8;
        final int targetPixelY = target.cellY - 8;

        // Select the first ring color.
        g.setColor(0x88BBDD);

        // Fill the center of the rings.
        g.fillArc(targetPixelX, targetPixelY, 16, 16, 0, 360);

        // Draw each ring unit around outside.
        for (int i = 0, radius = phase + 4; i < 4; ++i, radius += 4)
        {
            // Calculate the radius.
            final int ring = radius % 16;

            // A radius that wraps to exactly 0 (phase + 4 + 4i a multiple of 16) draws nothing, so
            // at times fewer than four rings are shown.
            if (0 < ring)
            {
                // Calculate the next ring color.
                final int color = 0xFFFF * ring / 16;

                // Larger rings get brighter red and green over full blue. Example: ring 6 gives
                // 0xFFFF*6/16 = 0x5FFF, which shifted and or-ed becomes 0x5FFFFF.
                g.setColor((color << 8) | 0xFF);

                g.drawArc(targetPixelX - ring, targetPixelY - ring, 16, 16, 0, 360);
            }
        }
    }

    /** Scrolls the camera to the given packed cell; returns false if nothing changed. */
    public static final boolean scrollToCell(final long cell)
    {
        // Extract the cell.
        int scrollMeX = pointX(cell);
        // The packed long carries X in its high half and Y in its low half. Both stay in the
        // fixed-point units that toFixed produces.
        int scrollMeY = pointY(cell);

        // Bounds check scrolling location.
        scrollMeX = clampInt(scrollMeX, offsetX, toFixed(mapWidth - 1) - offsetX);
        // Clamping keeps the cell at least offsetX/offsetY away from each map edge, so the centred
        // camera does not run past the map.
        scrollMeY = clampInt(scrollMeY, offsetY, toFixed(mapHeight - 1) - offsetY);

        final long scroll = makePoint(scrollMeX, scrollMeY);

        // Returning false here skips the camera update and setMapDirty when the clamped target
        // equals the previous one.
        if (scroll == lastCell)
            return false;

        lastCell = scroll;

        // Center the camera on the new location.
        cameraX2 = fromFixed(pointX(scroll)) - (mapWidth2 >> 1);
        // Subtracts half the viewport. Example: with mapWidth2 176, cameraX2 is the cell's pixel X
        // minus 88.
        cameraY2 = fromFixed(pointY(scroll)) - (mapHeight2 >> 1);

        // The map has to be repainted after any camera change. paintMap in drawMap relies on this
        // flag.
        setMapDirty();

        return true;
    }

    public static final void drawMap()
    {
        // Cache graphics object.
        final Graphics g = graphics;

        // Redraw the map, if necessary.
        paintMap();

        // The map area is clipped before the translation, so LayoutMetrics.packedRectL is in screen
        // coordinates.
        applyClipRect(LayoutMetrics.packedRectL);

        // From here until the matching translate, drawing uses world pixel coordinates, which is
        // what unit cellX/cellY are.
        g.translate(-cameraX2, -cameraY2);

        // The actors are drawn in world coordinates within the visible camera rectangle, widened by
        // angleIndex and angleStep.
        drawActorsInRect(cameraX2, cameraY2, cameraX2 + mapWidth2 + angleIndex, cameraY2 + mapHeight2 + angleStep);

        if (isUsingActors())
        {
            // Both calls draw in world space and depend on the translation above.
            drawOffscreenMarkers(cameraX2, cameraY2);
            drawTooltip();
        }

        // Undoes the earlier translate. drawRain places its particles in viewport coordinates, so
        // it must run after this.
        g.translate(cameraX2, cameraY2);

        if (isMidGame())
            drawRain();

        // Runs after both translations, once all clipped drawing is done.
        popClip();

        Main.graphics.setColor(0x000000);

        // Draws a one-pixel black border just outside the LayoutMetrics packedRectL rectangle.
        Main.graphics.drawRect(LayoutMetrics.packedRectLLeft - 1,
                LayoutMetrics.packedRectLTop - 1,
                LayoutMetrics.packedRectLWidth + 1,
                LayoutMetrics.packedRectLHeight + 1);
    }

    private static final void drawOffscreenMarkers(final int screenX, final int screenY)
    {
        final int actorCount = itemCount;
        for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex) {
            final Unit actor = items2[actorIndex];

            // Skips units that are not ready, dead or active, units of types 12 and 13, and
            // dormant type-14 units. Only the remaining units get an edge marker.
            if (!((Entity) actor).ready || actor.unitType == 13 || actor.unitType == 12 || actor.isDead()
                    || actor.isOwned()
                    || (actor.unitType == 14 && actor.hasRested))
                continue;
            final int actorScreenX = actor.cellX;
            final int actorScreeny = actor.cellY;
            int targetX = actorScreenX;
            // The marker targets a point 8 pixels above the unit's pixel position unless an edge
            // clamp below replaces it.
            int targetY = actorScreeny - 8;
            // Bit flags for the side the unit is off: 1 top, 2 right, 4 bottom, 8 left. A corner
            // sets two bits, and both coordinates are clamped to just inside the viewport.
            int guideFlags = 0;

            // The 8-pixel margin counts a unit as off-screen only once its body is past the edge.
            if (actorScreenX + 8 <= screenX) {
                guideFlags = 8;
                targetX = screenX + 1;
            }

            if (actorScreenX - 8 >= screenX + mapWidth2) {
                guideFlags |= 2;
                targetX = screenX + mapWidth2 - 1;
            }

            if (actorScreeny < screenY) {
                guideFlags |= 1;
                targetY = screenY + 1;
            }

            if (actorScreeny - 8 >= screenY + mapHeight2) {
                guideFlags |= 4;
                targetY = screenY + mapHeight2 - 1;
            }

            // A unit fully inside the viewport sets no flags and gets no marker.
            if (guideFlags != 0) {
                // Change the pulsing marker size over time.
                final int guideSize = 4 + absInt(scaleSine(getClockValue() / 3, 4));

                final int halfGuideSize = guideSize >> 1;

                // Green rises with marker size. Example: halfGuideSize 3 gives 102, so the colour
                // becomes 0xFF6600.
                int guideColor = 34 * halfGuideSize;

                if (guideColor < 0)
                    guideColor = 0;

                graphics.setColor(0xFF0000 | guideColor << 8);
                graphics.fillRect(targetX - halfGuideSize, targetY - halfGuideSize,
                        guideSize, guideSize);
            }
        }
    }

    public static final void drawButton(
            final int x,
            final int y,
            final int spriteId,
            final int frame,
            int width,
            int height,
            int clipWidth,
            int clipHeight,
            final boolean selected,
            final boolean shadowed
    ) {
        // The selection highlight is drawn first, one pixel higher, so the sprite drawn afterwards
        // covers it.
        if (selected)
            drawSelection(graphics, x, y - 1);

        if (shadowed) {
            drawShadow(x, y);
            // A shadow adds 3 pixels to the right and either decoration adds 4 below. This widens
            // the tile redraw in drawPath so the extra pixels are also covered.
            clipWidth += 3;
            width += 3;
        }

        if (shadowed || selected) {
            clipHeight += 4;
            height += 4;
        }

        drawFrameAt(graphics, spriteId, x, y, frame);
        // Redraws the tiles along the button's bottom and right edges over the sprite, limited to
        // the clip box.
        drawPath(x, y, width, height, clipWidth, clipHeight);
    }

    public static final void drawGlowAt(
            final int renderX,
            final int renderY,
            final long cursor,
            final int[] colors
    )
    {
        // Calculate the glow color.
        final int radiantGlow = colors[currentLevel % colors.length];

        drawDotAt(renderX, renderY, cursor, radiantGlow);
    }

    public static final void drawDotAt(final int renderX, final int renderY, final long cursor, final int color)
    {
        final Graphics g = graphics;
        g.setColor(color);

        // Draws from the render point back along the cursor vector, so the dot trails behind the
        // direction of travel.
        drawLine(g, renderX, renderY, renderX - fromFixed(pointX(cursor)), renderY - fromFixed(pointY(cursor)));
    }

    public static final void drawBurst(final int renderX, final int renderY, final long cursor, final int[] colors)
    {
        final int cursorX = fromFixed(pointX(cursor));
        final int cursorY = fromFixed(pointY(cursor));

        final Graphics g = graphics;
        // Chooses between only the first two palette entries, so colors needs at least two.
        g.setColor(colors[randomBelow(2)]);

        for (int r = 0; r < 6; ++r)
        {
            // Diameters shrink from 7 to 2 as the circles step back along the vector. Each circle
            // is jittered by -1, 0 or +1 pixel on each axis.
            int diameter = 7 - r;
            int jittereX = randomBelow(3) - 1;
            int jittereY = randomBelow(3) - 1;

            // Draw each ring along the direction of travel.
            g.fillArc(renderX - r * cursorX - (diameter / 2) + jittereX,
                      renderY - r * cursorY - (diameter / 2) + jittereY,
                      diameter, diameter, 0, 360);
        }
    }

    public static final void drawTrail(final int renderX, final int renderY, final long cursor, final int[] colors)
    {
        final Graphics g = graphics;
        final int phaseCount = colors.length;
        int phaseOffset = currentLevel % phaseCount;
        // A negative currentLevel gives a negative remainder, and this clamp keeps the palette
        // index at 0 instead.
        if (phaseOffset < 0)
            phaseOffset = 0;
        final int cursorAngleZ = pointAngle(cursor);
        final int i = fromFixed(Projectile.SWEEP_ANGLE_B);
        // The zig-zag amplitude is random each frame, from 1 up to the length of one step.
        final int jDist = 1 + randomBelow(i);
        // Adding 90 turns the direction sideways, so levelX0/levelY0 are the perpendicular zig-zag
        // offsets and comboX/comboY are the step along the path.
        final int levelX0 = cosScaled(cursorAngleZ + 90, jDist);
        final int levelY0 = scaleSine(cursorAngleZ + 90, jDist);
        final int comboX = cosScaled(cursorAngleZ, i);
        final int comboY = scaleSine(cursorAngleZ, i);
        int levelX = renderX;
        int levelY = renderY;
        int oldX = renderX;
        int oldY = renderY;

        // Two zig-zag lines in opposite phase.
        for (int trail = 1; trail < 5; ++trail)
        {
            g.setColor(colors[phaseOffset]);
            // Odd steps swing to one side and even steps to the other, which gives the zig-zag.
            int nextX = renderX - trail * comboX + ((trail & 1) == 1 ? -levelX0 : levelX0);
            int nextY = renderY - trail * comboY + ((trail & 1) == 1 ? -levelY0 : levelY0);
            drawLine(g, levelX, levelY, nextX, nextY);

            // The second line uses the mirrored palette index. Example: 4 colours and phaseOffset
            // 1 give index 2.
            g.setColor(colors[phaseCount - 1 - phaseOffset]);

            // The second line swings the opposite way at half amplitude, so the two lines cross
            // between steps.
            int nextX1 = renderX - trail * comboX + (((trail & 1) == 1 ? levelX0 : -levelX0) >> 1);
            int nextY1 = renderY - trail * comboY + (((trail & 1) == 1 ? levelY0 : -levelY0) >> 1);
            drawLine(g, oldX, oldY, nextX1, nextY1);

            levelX = nextX;
            levelY = nextY;
            oldX = nextX1;
            oldY = nextY1;
        }
    }

    public static final void drawLink(
            final int renderX,
            final int renderY,
            final long cursor, final long burst)
    {
        // The doubled vector gives a longer outline. Four black lines, from two parallel origins
        // one direction step apart, draw it at both lengths.
        final long convined = scalePoint(cursor, 2);
        final int cursorX = fromFixed(pointX(convined));
        final int cursorY = fromFixed(pointY(convined));
        // The offset direction is the travel direction rotated by turnLeft, so the second line
        // runs parallel to the first.
        final int levelDir = turnLeft(pointDirection(convined));
        final int levelDirX = directionDx(levelDir);
        final int levelDirY = directionDy(levelDir);

        drawDotAt(renderX + levelDirX, renderY + levelDirY, convined, 0);

        drawDotAt(renderX, renderY, convined, 0);

        drawDotAt(renderX + levelDirX, renderY + levelDirY, cursor, 0);

        drawDotAt(renderX, renderY, cursor, 0);

        // The tip colour stays pure red until currentLevel passes 10 and then gains green. Example:
        // currentLevel 15 gives 76, so the colour is 0xFF4C00.
        int combo = 153 * (currentLevel - 10) / 10;

        combo = (0 > combo) ? 0 : combo;

        final Graphics g = graphics;
        g.setColor(0xFF0000 | combo << 8);

        g.fillRect(renderX - cursorX, renderY - cursorY, 2, 2);

        // 5 gray dots.
        for (int level = 0; level < 5; ++level) {
            // Each dot gets a random gray that tends to get lighter further out. Example: level 2
            // with a random factor of 4 gives 153*8/10 = 122, so the colour is 0x7A7A7A.
            combo = 153 * (level * (randomBelow(3) + 3)) / 10;

            combo = (0 > combo) ? 0 : combo;

            g.setColor(combo << 16 | combo << 8 | combo);

            // The dots sit at steps 1 to 5 of the burst vector from the tip of the cursor line,
            // and grow from 2 to 6 pixels across.
            final long cursor1 = scalePoint(burst, level + 1);
            final int cursorX1 = fromFixed(pointX(cursor1));
            final int cursorY1 = fromFixed(pointY(cursor1));
            final int twerk = level + 2;
            g.fillArc(renderX + cursorX1 - twerk / 2 - cursorX, renderY + cursorY1 - twerk / 2 - cursorY, twerk, twerk, 0, 360);
        }
    }

    public static final void drawSparkles(final int renderX, final int renderY)
    {
        final Graphics g = graphics;
        final int wrapSize = 5;
        // The angle moves 32 units per cycle step. The three sparkles, 120 apart, circle the point
        // at radius 5.
        final int id = currentLevel * 32;

        // Draw three sparkles at 120 degrees out of phase.
        for (int count = 0; count < 3; ++count)
        {
            final int jitterSeedY = cosScaled(id + count * 120, wrapSize);
            final int jitterSeedX = scaleSine(id + count * 120, wrapSize);

            g.setColor(0xFF3311);
            // Each sparkle is a 3x3 square centred on its orbit position.
            g.fillRect(renderX + jitterSeedX - 1, renderY + jitterSeedY - 1, 3, 3);
        }
    }

    private static final void drawPath(final int x, final int y, final int width, final int height, final int clipWidth, final int clipHeight)
    {
        // Saved here and restored at the end so the clipRect below does not leak to later drawing.
        saveClip(graphics);

        final int bottom = y + height;
        final int right = x + width;

        int x5 = 0;
        int y5 = 0;
        int x6 = 0;
        int y6 = 0;

        // Shift binds more loosely than minus, so this is (bottom - clipHeight) >> 4. Tile rows
        // are pixel/16 plus one. Example: bottom 40 and clipHeight 20 give rows 2 to 3.
        final int firstRow = (bottom - clipHeight >> 4) + 1;
        final int lastRow = (bottom >> 4) + 1;
        final int firstColumn = (right - clipWidth >> 4) + 1;
        final int lastColumn = (right >> 4) + 1;

        clipRect(graphics, right - clipWidth, bottom - clipHeight, clipWidth, clipHeight);

        // Redraw the tiles of the column and the row along the far edges.
        final int columnX = lastColumn * 16;
        for (int row = firstRow; row <= lastRow; ++row)
        {
            final byte tile = getTerrainAt(lastColumn, row);
            // Only tiles for which getTileKind returns 1 are drawn over the button.
            if (getTileKind(tile, getCell(lastColumn, row)) == 1)
            {
                drawTile(graphics, tile, lastColumn, row, columnX, row * 16);
            }
        }

        final int rowY = lastRow * 16;
        for (int column = firstColumn; column <= lastColumn; ++column)
        {
            final byte tile = getTerrainAt(column, lastRow);
            if (getTileKind(tile, getCell(column, lastRow)) == 1)
            {
                drawTile(graphics, tile, column, lastRow, column * 16, rowY);
            }
        }

        restoreClip(graphics);
    }

    public static final void drawEntityBody(Projectile actor, int actorScreenX, int actorScreeny)
    {
        // The ring radius pulses with the draw counter.
        int arcSize = 5 + absInt(scaleSine(getClockValue() / 3, 4));
        actorScreeny -= 5;
        // hasActorAt, isSearching and atTarget together choose the ring colour below.
        final boolean gamePhase = hasActorAt(actor.getTileX(), actor.getTileY());
        final int end = 0;
        final boolean idle = getCurrentUnit().isSearching();
        int conditionColorB;

        if (0 > (conditionColorB = 34 * (arcSize / 2)))
            conditionColorB = 0;

        final Graphics g = Main.graphics;
        g.setColor(0xFF0000 | conditionColorB << 8 | end);

        if (actor.atTarget)
        {
            // For a cursor with atTarget set, the ring is red-tinted over an actor, green when the
            // selected unit is not harvesting, and blue otherwise. A cursor without atTarget gets a
            // gray ring.
            if (gamePhase)
                g.setColor((conditionColorB + 102) << 16);
            else if (!idle)
                g.setColor(conditionColorB << 8);
            else
                g.setColor(conditionColorB);
        }
        else
            g.setColor(conditionColorB << 16 | conditionColorB << 8 | conditionColorB);

        int conditionColorR = 4;
        // When the cursor is farther out than its range, the ring grows by the excess capped by
        // minInt at 8, and the ticks lengthen by half of it. Example: an excess of 6 gives
        // arcSize + 6 and ticks 7 long.
        if (actor.distance > actor.range)
        {
            final int extra = minInt(actor.distance - actor.range, 8);
            arcSize += extra;
            conditionColorR = 4 + (extra >> 1);
        }

        g.drawArc(actorScreenX - arcSize, actorScreeny - arcSize,
                2 * arcSize, 2 * arcSize, 0, 360);

        // The second and third arcs are one pixel wider and one pixel taller, which makes the ring
        // look thicker.
        g.drawArc(actorScreenX - arcSize - 1, actorScreeny - arcSize,
                2 * arcSize + 2, 2 * arcSize, 0, 360);

        g.drawArc(actorScreenX - arcSize, actorScreeny - arcSize - 1,
                2 * arcSize, 2 * arcSize + 2, 0, 360);

        // Draw the crosshair ticks around the ring.
        if (!idle)
        {
            g.fillRect(actorScreenX - arcSize - conditionColorR, actorScreeny, conditionColorR, 1);
            g.fillRect(actorScreenX + arcSize, actorScreeny, conditionColorR, 1);
            g.fillRect(actorScreenX, actorScreeny - arcSize - conditionColorR, 1, conditionColorR);
            g.fillRect(actorScreenX, actorScreeny + arcSize, 1, conditionColorR);
        }
    }

    public static final void drawUnitLabel(Entity labelDrawActor, int actorScreenX, int actorScreeny)
    {
        actorScreeny -= 4;

        // Shows the entity's level as a number drawn over sprite 15.
        final String label = String.valueOf(labelDrawActor.level);

        drawFrameAt(graphics, 15, actorScreenX, actorScreeny, 0);

        drawString(2, label, actorScreenX, actorScreeny, 3);
    }

    public static final void drawShadow(final int x, int y)
    {
        --y;
        // Sprite 26 is centred 8 pixels in from the button origin and one pixel higher.
        drawFrameAt(graphics, 26, x + 8, y + 8, 0);
    }

    public static final void drawUnitStatus(Entity labelDrawActor, int actorScreenX, int actorScreeny)
    {
        actorScreeny -= 5;

        final Unit target = findUnitAt(labelDrawActor.getTileX(), labelDrawActor.getTileY());

        final Graphics g = graphics;

        // The crosshair is green-yellow over a player-owned unit and light blue over anything
        // else, including empty tiles.
        final int labelColor = (null != target && target.isPlayerOwned) ? 0xBBFF33 : 0x88BBDD;

        g.setColor(labelColor);

        // Four 5-pixel bars leave a gap around the centre point, one on each side.
        g.fillRect(actorScreenX - 5 - 4, actorScreeny - 1, 5, 2);
        g.fillRect(actorScreenX + 5, actorScreeny - 1, 5, 2);

        g.fillRect(actorScreenX - 1, actorScreeny - 5 - 4, 2, 5);
        g.fillRect(actorScreenX - 1, actorScreeny + 5, 2, 5);
    }

    public static final void drawEntityStatus(Projectile actor, int actorScreenX, int actorScreeny)
    {
        actorScreeny -= 8;
        actorScreenX -= 4;

        final Unit target = findUnitAt(actor.getTileX(), actor.getTileY());

        int fillColor;
        final Graphics g = graphics;

        if (null != target && target.isOwned())
        {
            // When the selected unit's state is 10, getScaledValue is used for the box colour.
            // Otherwise the box is plain white.
            g.setColor(getCurrentUnit().stateType == 10 ? getScaledValue(0xFFFFFF, 0) : 0xFFFFFF);
            drawLine(g, actorScreenX - 6 + 1, actorScreeny - 5, actorScreenX + 4, actorScreeny - 5);
            // The box is a filled 12x8 rectangle with a one-pixel-shorter line above and below it,
            // so its corners look rounded.
            g.fillRect(actorScreenX - 6, actorScreeny - 5 + 1, 12, 8);
            drawLine(g, actorScreenX - 6 + 1, actorScreeny + 5 - 1, actorScreenX + 4, actorScreeny + 5 - 1);
            // A plus sign is drawn last in every case: red over an active unit or an in-range
            // cursor, black otherwise.
            fillColor = 0xCC0000;
        }
        else if (actor.inRange)
        {
            fillColor = 0xCC0000;
        }
        else
        {
            fillColor = 0;
        }

        g.setColor(fillColor);
        g.fillRect(actorScreenX - 6 + 1, actorScreeny - 1, 10, 2);
        g.fillRect(actorScreenX - 1, actorScreeny - 5 + 1, 2, 8);
    }

    /**
     * Draw an actors health bar
     */
    public static final void drawHealthBar(Unit healthInfoActor, int actorScreenX, int actorScreenY, int hp, int maxHP, int hpColor)
    {
        final boolean active = healthInfoActor.isOwned();
        final Graphics g = graphics;

        // The bar shows for active or ready units, or for every unit while cheatFlag is set. The
        // status icons below are drawn in all cases.
        if (active || ((Entity) healthInfoActor).ready || cheatFlag)
        {
            g.setColor(0x0);
            final int left = actorScreenX - 6;
            drawLine(g, left + 1, actorScreenY - 4, left + 10, actorScreenY - 4);
            drawLine(g, left + 1, actorScreenY - 1, left + 10, actorScreenY - 1);
            g.fillRect(left, actorScreenY - 3, 12, 2);

            g.setColor(hpColor);

            // Fill width runs from 1 to 10 pixels. Example: hp 5 of maxHP 10 gives 1 + 45/10 = 5.
            // maxHP must not be zero.
            g.fillRect(actorScreenX - 6 + 1, actorScreenY - 3, 1 + 9 * hp / maxHP, 2);
        }

        drawEntityIcons(healthInfoActor, actorScreenX - 1, actorScreenY - 1);
    }

    private static final void drawEntityIcons(Unit healthInfoActor, int actorScreenX, int actorScreenY)
    {
        final Graphics g = graphics;

        // Three dots circling below the unit.
        if (healthInfoActor.hasRested)
        {
            // The three dots are 120 apart on a radius-8 circle centred 5 pixels below the icon
            // point.
            final int seed = getClockValue() / 3;
            final int seedJitter = actorScreenY + 5;
            g.setColor(0xFFFF55);
            g.fillRect(actorScreenX - scaleSine(seed, 8), seedJitter - cosScaled(seed, 8), 2, 2);
            g.fillRect(actorScreenX - scaleSine(seed - 120, 8), seedJitter - cosScaled(seed - 120, 8), 2, 2);
            g.fillRect(actorScreenX - scaleSine(seed - 240, 8), seedJitter - cosScaled(seed - 240, 8), 2, 2);
        }

        if (healthInfoActor.isWithinRange())
            drawMarker(actorScreenX, actorScreenY);

        // A rank of 0 or more shows an animated sprite 88. Frames 0 to 2 step every two cycle
        // ticks and move 2 pixels down-right per frame.
        if (healthInfoActor.rank >= 0)
        {
            actorScreenY += 6;

            switch ((currentLevel / 2) % 3)
            {
                case 0:
                    drawFrameAt(g, 88, actorScreenX - 4, actorScreenY - 4, 0);
                    break;
                case 1:
                    drawFrameAt(g, 88, actorScreenX - 2, actorScreenY - 2, 1);
                    break;
                case 2:
                    drawFrameAt(g, 88, actorScreenX, actorScreenY, 2);
                    break;
                // Only reached if currentLevel is negative, because the remainder is then negative.
                // Nothing is drawn in that case.
                default:
                    return;
            }
        }
    }

    public static final void drawMarker(final int renderX, final int renderY)
    {
        // Alternates between 0 and 1 every two cycle steps, so sprite 22 bobs up-left by one
        // pixel.
        final int heightAnim = ((currentLevel / 2) & 1);

        drawFrame(graphics, 22, renderX - heightAnim - 5, renderY - heightAnim - 16);
    }

    /** Shows a hint box over the selected unit when it faces something it can harvest. */
    private static final void drawTooltip()
    {
        final Unit actor = getCurrentUnit();
        // A hint is shown only when the selected unit is active, idle in state 0, alive, has no
        // pending move, and canReach allows its front tile.
        if (null == actor || !actor.isOwned()
                || !canReach(actor, actor.getFrontX(), actor.getFrontY())
                || actor.stateType != 0
                || actor.isCharging() || actor.isDead())
            return;

        String message = null;

        final byte msg = actor.getTerrain();

        // Terrain codes 56/58/60 and 57/59/61 map to strings 205 and 206. If neither matches,
        // front cells 30 to 33 map to string 207. Any other front tile shows no hint.
        if (56 == msg || 58 == msg || 60 == msg)
        {
            message = getString(205);
        }
        else if (57 == msg || 59 == msg || 61 == msg)
        {
            message = getString(206);
        }
        else
        {
            final byte cell = getCell(actor.getFrontX(), actor.getFrontY());
            if (cell >= 30 && cell <= 33)
            {
                message = getString(207);
            }
        }
        if (message == null)
            return;

        int renderX = actor.cellX;
        int renderY = actor.cellY;
        // The box sits below the unit when facing 4, and 34 pixels above it otherwise. Facings 8
        // and 2 also shift it 16 pixels left or right.
        if (actor.direction == 4)
            renderY += 16;
        if (actor.direction == 1)
            renderY -= 34;
        if (actor.direction == 8)
        {
            renderX -= 16;
            renderY -= 34;
        }
        if (actor.direction == 2)
        {
            renderX += 16;
            renderY -= 34;
        }

        final int textWidth = measureText(0, message);
        final int textHeight = getFontHeight(0);

        // Keep the box inside the visible part of the map.
        final int boxX = clampInt(renderX - (textWidth >> 1), cameraX2 + 5, cameraX2 + mapWidth2 - (textWidth + 8));
        // If the text is wider than the viewport, clampInt's bounds cross. Its behaviour then
        // decides where the box lands.
        final int boxY = clampInt(renderY, cameraY2 + 3, cameraY2 + mapHeight2 - (textHeight + 4));

        final Graphics g = Main.graphics;
        g.setColor(0x0);
        drawLine(g, boxX - 5, boxY - 3, boxX + textWidth + 6, boxY - 3);
        g.fillRect(boxX - 6, boxY - 2, textWidth + 14, textHeight + 6);
        drawLine(g, boxX - 5, boxY + textHeight + 4, boxX + textWidth + 6, boxY + textHeight + 4);
        // The black box extends 6 pixels left of the text and 8 right, with a one-pixel-shorter
        // line above and below it.
        Adjacent(g, boxX, boxY, textWidth + 1, textHeight, message, 0, 0, 6);
    }

    /** Draws falling particles; a particle with a negative position waits to respawn at an edge. */
    public static final void drawRain()
    {
        // Lazy setup on the first call. It needs mapWidth2 and mapHeight2 to be positive, since they
        // bound the random positions.
        if (Main.angleTable == null)
        {
            Main.angleTable = new int[16];
            angleCache = new int[16];
            for (int i = 0; i < 16; i++)
            {
                Main.angleTable[i] = randomBelow(mapWidth2);
                angleCache[i] = randomBelow(mapHeight2);
            }
        }
        final int tick = getClockValue();
        final Graphics g = Main.graphics;
        g.setColor(0xFFFFFF);
        // All particles drift together diagonally. Example: tick 300 with frameDivisor 60 gives
        // drift 10 pixels.
        final int drift = (tick << 1) / frameDivisor;
        for (int index = 0; index < 16; index++)
        {
            if (angleTable[index] >= 0)
            {
                final int baseX = (angleTable[index] + drift) % mapWidth2;
                final int baseY = (angleCache[index] + drift) % mapHeight2;
                // Higher-indexed particles sway faster and wider, since both the sine speed and
                // amplitude grow with the index.
                final int dropY = baseY + scaleSine(drift * ((index >> 2) + 1), index >> 1);
                final int dropX = baseX - scaleSine(drift * ((index >> 2) + 1), index >> 1);
                // Converts the viewport position to a map tile, using the same 16-pixel offset as
                // the tile indexing in drawPath.
                final byte tile = getTerrainAt(toFixed2(cameraX2 + dropX + 16) / 65536, toFixed2(cameraY2 + dropY + 16) / 65536);
                // Particles are hidden over tiles above 31, except tile 74, but keep their slot.
                if (tile > 31 && tile != 74)
                    continue;
                g.fillRect(dropX, dropY, 2, 2);
                // A 2% chance per frame sends a visible particle into the waiting state.
                if (randomBelow(100) >= 2)
                    continue;
                angleTable[index] = -1;
            }
            else
            {
                // Waiting entries count further down each frame, and each has a 15% chance per
                // frame to respawn.
                angleTable[index]--;
                if (randomBelow(100) >= 15)
                    continue;
                // One random value picks the spawn edge in proportion to its length. Values above
                // mapWidth2 go on the right edge and the rest on the bottom edge, both offset against
                // the current drift.
                final int spawn = randomBelow(mapWidth2 + mapHeight2);
                if (spawn > mapWidth2)
                {
                    angleTable[index] = mapWidth2 - drift % mapWidth2;
                    angleCache[index] = spawn - mapWidth2;
                }
                else
                {
                    angleTable[index] = spawn;
                    angleCache[index] = mapHeight2 - drift % mapHeight2;
                }
            }
        }
    }

    public static final void scrollWaves(int phaseX, int phaseY)
    {
        // Only runs mid-game, and only after drawRain has allocated the particle arrays.
        if (!isMidGame())
            return;

        phaseX = fromFixed(phaseX);
        phaseY = fromFixed(phaseY);

        for (int c = 0; c < 16; ++c)
        {
            if (0 != phaseX)
            {
                // Shifting particles against the camera movement keeps them fixed relative to the
                // map. One add or subtract wraps the value back into the viewport, which is enough
                // for shifts smaller than the viewport.
                angleTable[c] -= phaseX;
                if (0 > angleTable[c])
                    angleTable[c] += mapWidth2;
                if (angleTable[c] >= mapWidth2)
                    angleTable[c] -= mapWidth2;
            }

            if (0 != phaseY)
            {
                angleCache[c] -= phaseY;
                if (0 > angleCache[c])
                    angleCache[c] += mapHeight2;
                if (angleCache[c] >= mapHeight2)
                    angleCache[c] -= mapHeight2;
            }
        }
    }

    public static void startSkirmish()
    {
        // The skirmish and campaign entries differ only in the first argument to updateLoading. The
        // command is issued only when that call returns true.
        if (updateLoading(7, -1, -1, true, false))
        {
            synchronized (lock) {
                handleCommand(63);
            }
        }
    }

    public static void startCampaign() {

        if (updateLoading(1, -1, -1, true, false))
        {
            synchronized (lock) {
                handleCommand(63);
            }
        }
    }

    public static boolean isDemo()
    {
        return false;
    }

    public static int getLoadState()
    {
        return 0;
    }

    public final void resetDataFlag(String name)
    {
        // Any record name other than "gamedata" leaves muted unchanged.
        if (name.equals("gamedata"))
            muted = false;
    }

    public static int loadRecord(String name, byte[] data, int start)
    {
        if (name.equals("gamedata"))
        {
            // The gamedata layout is cameraY as a 4-byte int, then the state block, then a flag
            // byte where 0 means muted, then the cycleLength byte. The returned value is the offset
            // just past them.
            int pos = readState(data, readCameraY(data, start));
            muted = (data[pos++] == 0);
            cycleLength = data[pos++];
            return pos;
        }

        if (name.equals("skirmishfile"))
        {
            // Skirmish records are read entirely by readInt2, which also supplies the returned
            // offset.
            return readInt2(data, start);
        }

        // Returns 0 for an unknown record name without reading any data.
        return 0;
    }
}
