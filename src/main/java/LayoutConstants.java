/**
 * Fixes the pixel rectangles of a 128 by 160 surface as public static ints, most of them derived
 * from a parent region's fields through a small set of formulas: inset by margins, anchored to the
 * far edge, or placed at a fraction of the free space. Java runs these initializers once, top to
 * bottom, when the class is first used, so every parent must be declared above its children.
 * Reassigning a field later does not recompute anything derived from it. Some regions also get a
 * packed long built from their four ints.
 */
public final class LayoutConstants {
    // Each region is x, y, width and height; where present, the packed long holds
    // x << 48 | y << 32 | width << 16 | height.

    // === rectangle_39 ===
    public static int REGION_39_X = 0;
    /**
     * Regions 39 and 40 are literal copies of the full 128 by 160 surface with no packed long, and
     * nothing in this class reads them; the derived regions hang off region 34 instead.
     */
    public static int REGION_39_Y = 0;
    public static int REGION_39_W = 128;
    public static int REGION_39_H = 160;

    // === rectangle_40 ===
    public static int REGION_40_X = 0;
    public static int REGION_40_Y = 0;
    public static int REGION_40_W = 128;
    public static int REGION_40_H = 160;

    // === rectangle_17 ===
    public static int REGION_17_X = 1;
    public static int REGION_17_Y = 10;
    public static int REGION_17_W = 126;
    public static int REGION_17_H = 27;

    /**
     * Worked example: x 1, y 10, width 126, height 27 pack to 0x0001_000A_007E_001B. X and y are
     * cast to long first because Java masks an int shift count to five bits, so an int 1 << 48
     * would give 1 << 16. Width is shifted as an int and then widened, so the fields decode
     * cleanly only while all four are non-negative, width is below 32768 and height is below
     * 65536.
     */
    public static long REGION_17 =
        ((long)REGION_17_X << 48) | ((long)REGION_17_Y << 32) | (REGION_17_W << 16) | REGION_17_H;

    // === rectangle_32 ===
    public static int REGION_32_X = 8;
    public static int REGION_32_Y = 53;
    public static int REGION_32_W = 112;
    public static int REGION_32_H = 11;

    public static long REGION_32 =
        ((long)REGION_32_X << 48) | ((long)REGION_32_Y << 32) | (REGION_32_W << 16) | REGION_32_H;

    // === rectangle_34 ===
    public static int REGION_34_X = 0;
    public static int REGION_34_Y = 0;
    /**
     * Region 34 is the root that most regions below derive from, directly or through a chain.
     * Math.max over literals still yields 128 and 160, and changing these two values reflows every
     * dependent region at class initialization.
     */
    public static int REGION_34_W = Math.max(0, 128);
    public static int REGION_34_H = Math.max(0, 160);

    public static long REGION_34 =
        ((long)REGION_34_X << 48) | ((long)REGION_34_Y << 32) | (REGION_34_W << 16) | REGION_34_H;

    // === rectangle_2 ===
    public static int REGION_2_X = REGION_34_X + 0;
    /**
     * Common inset pattern: position is parent plus the leading margin, and size is the parent
     * size minus both margins, clamped at 0. Here y = 0 + 9 and height = 160 - 9 - 13 = 138, so
     * the bottom sits at 147 and leaves the 13 rows that region 20 occupies.
     */
    public static int REGION_2_Y = REGION_34_Y + 9;
    public static int REGION_2_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_2_H = Math.max(0, REGION_34_H - 9 - 13);

    public static long REGION_2 =
        ((long)REGION_2_X << 48) | ((long)REGION_2_Y << 32) | (REGION_2_W << 16) | REGION_2_H;

    // === rectangle_3 ===
    public static int REGION_3_X = REGION_34_X + 0;
    /**
     * Region 3 starts 6 rows lower than region 2 (y 15, height 132) but ends at the same bottom
     * edge, 147.
     */
    public static int REGION_3_Y = REGION_34_Y + 15;
    public static int REGION_3_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_3_H = Math.max(0, REGION_34_H - 15 - 13);

    public static long REGION_3 =
        ((long)REGION_3_X << 48) | ((long)REGION_3_Y << 32) | (REGION_3_W << 16) | REGION_3_H;

    // === rectangle_4 ===
    public static int REGION_4_X = REGION_3_X + REGION_3_W - 1 - 57;
    /**
     * Far-edge anchoring: x = 0 + 128 - 1 - 57 = 70 and y = 15 + 132 - 0 - 9 = 138. Its right edge
     * is therefore 127, one pixel in from region 3's edge, and its bottom is flush with region 3
     * at 147.
     */
    public static int REGION_4_Y = REGION_3_Y + REGION_3_H - 0 - 9;
    public static int REGION_4_W = 57;
    public static int REGION_4_H = 9;

    public static long REGION_4 =
        ((long)REGION_4_X << 48) | ((long)REGION_4_Y << 32) | (REGION_4_W << 16) | REGION_4_H;

    // === rectangle_9 ===
    public static int REGION_9_X = REGION_3_X + 2;
    /**
     * Shares region 4's row, y 138 and height 9, but sits at the left: x 2 to 24 against region
     * 4's 70 to 127.
     */
    public static int REGION_9_Y = REGION_3_Y + REGION_3_H - 0 - 9;
    public static int REGION_9_W = 22;
    public static int REGION_9_H = 9;

    public static long REGION_9 =
        ((long)REGION_9_X << 48) | ((long)REGION_9_Y << 32) | (REGION_9_W << 16) | REGION_9_H;

    // === rectangle_26 ===
    public static int REGION_26_X = REGION_3_X + 0;
    /**
     * Only width follows the parent here; height is a fixed 16, giving 0, 22, 128, 16.
     */
    public static int REGION_26_Y = REGION_3_Y + 7;
    public static int REGION_26_W = Math.max(0, REGION_3_W - 0 - 0);
    public static int REGION_26_H = 16;

    public static long REGION_26 =
        ((long)REGION_26_X << 48) | ((long)REGION_26_Y << 32) | (REGION_26_W << 16) | REGION_26_H;

    // === rectangle_72 ===
    public static int REGION_72_X = REGION_34_X + REGION_34_W - 4 - 36;
    /**
     * Anchored to the bottom-right corner of the surface: x = 128 - 4 - 36 = 88 and y = 160 - 15 -
     * 47 = 98, ending at 124 and 145. No packed long is built for region 72.
     */
    public static int REGION_72_Y = REGION_34_Y + REGION_34_H - 15 - 47;
    public static int REGION_72_W = 36;
    public static int REGION_72_H = 47;

    // === rectangle_10 ===
    public static int REGION_10_X = REGION_34_X + 0;
    /**
     * A 2-pixel strip across the top of the surface.
     */
    public static int REGION_10_Y = REGION_34_Y + 0;
    public static int REGION_10_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_10_H = 2;

    public static long REGION_10 =
        ((long)REGION_10_X << 48) | ((long)REGION_10_Y << 32) | (REGION_10_W << 16) | REGION_10_H;

    // === rectangle_69 ===
    public static int REGION_69_X = REGION_34_X + 0;
    /**
     * y = 160 - 21 - 82 = 57, so region 69 spans rows 57 to 139. Regions 41 and 47 both start at
     * its top row.
     */
    public static int REGION_69_Y = REGION_34_Y + REGION_34_H - 21 - 82;
    public static int REGION_69_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_69_H = 82;

    // === rectangle_41 ===
    public static int REGION_41_X = REGION_69_X + 0;
    /**
     * The top 35 rows of region 69: 0, 57, 128, 35, ending at row 92.
     */
    public static int REGION_41_Y = REGION_69_Y + 0;
    public static int REGION_41_W = Math.max(0, REGION_69_W - 0 - 0);
    public static int REGION_41_H = 35;

    // === rectangle_42 ===
    public static int REGION_42_X = REGION_41_X + 7;
    /**
     * x 7, y 67, width 12, and height 35 - 10 - 13 = 12.
     */
    public static int REGION_42_Y = REGION_41_Y + 10;
    public static int REGION_42_W = 12;
    public static int REGION_42_H = Math.max(0, REGION_41_H - 10 - 13);

    // === rectangle_43 ===
    public static int REGION_43_X = REGION_41_X + 22;
    /**
     * Regions 43 and 44 share columns 22 to 121, width 128 - 22 - 7 = 99. Region 44 is rows 61 to
     * 70 (height 9) and region 43 starts at 70 with height 17, so they stack without overlap.
     */
    public static int REGION_43_Y = REGION_41_Y + 13;
    public static int REGION_43_W = Math.max(0, REGION_41_W - 22 - 7);
    public static int REGION_43_H = Math.max(0, REGION_41_H - 13 - 5);

    // === rectangle_44 ===
    public static int REGION_44_X = REGION_41_X + 22;
    public static int REGION_44_Y = REGION_41_Y + 4;
    public static int REGION_44_W = Math.max(0, REGION_41_W - 22 - 7);
    public static int REGION_44_H = Math.max(0, REGION_41_H - 4 - 22);

    // === rectangle_45 ===
    public static int REGION_45_X = REGION_41_X + 1;
    /**
     * Regions 45 and 46 mirror each other. 45 is at x 1 and 46 at x = 128 - 1 - 4 = 123; both are
     * 4 wide, start at y 70 and are 35 - 13 - 15 = 7 high.
     */
    public static int REGION_45_Y = REGION_41_Y + 13;
    public static int REGION_45_W = 4;
    public static int REGION_45_H = Math.max(0, REGION_41_H - 13 - 15);

    // === rectangle_46 ===
    public static int REGION_46_X = REGION_41_X + REGION_41_W - 1 - 4;
    public static int REGION_46_Y = REGION_41_Y + 13;
    public static int REGION_46_W = 4;
    public static int REGION_46_H = Math.max(0, REGION_41_H - 13 - 15);

    // === rectangle_47 ===
    public static int REGION_47_X = REGION_69_X + 0;
    /**
     * Height 82 - 63 = 19, so region 47 covers rows 57 to 76 and overlaps the upper half of region
     * 41.
     */
    public static int REGION_47_Y = REGION_69_Y + 0;
    public static int REGION_47_W = Math.max(0, REGION_69_W - 0 - 0);
    public static int REGION_47_H = Math.max(0, REGION_69_H - 0 - 63);

    // === rectangle_48 ===
    public static int REGION_48_X = REGION_47_X + 22;
    /**
     * Inset 22 left, 7 right, 6 top and 4 bottom inside region 47: 22, 63, 99, 9.
     */
    public static int REGION_48_Y = REGION_47_Y + 6;
    public static int REGION_48_W = Math.max(0, REGION_47_W - 22 - 7);
    public static int REGION_48_H = Math.max(0, REGION_47_H - 6 - 4);

    // === rectangle_49 ===
    public static int REGION_49_X = REGION_47_X + 7;
    /**
     * x 7, y 61, width 12, and height 19 - 4 - 3 = 12.
     */
    public static int REGION_49_Y = REGION_47_Y + 4;
    public static int REGION_49_W = 12;
    public static int REGION_49_H = Math.max(0, REGION_47_H - 4 - 3);

    // === rectangle_50 ===
    public static int REGION_50_X = REGION_47_X + REGION_47_W - 2 - 4;
    /**
     * Regions 50 and 51 mirror each other at x = 128 - 2 - 4 = 122 and x 2. Both are 4 wide at y
     * 65 with height 19 - 8 - 4 = 7.
     */
    public static int REGION_50_Y = REGION_47_Y + 8;
    public static int REGION_50_W = 4;
    public static int REGION_50_H = Math.max(0, REGION_47_H - 8 - 4);

    // === rectangle_51 ===
    public static int REGION_51_X = REGION_47_X + 2;
    public static int REGION_51_Y = REGION_47_Y + 8;
    public static int REGION_51_W = 4;
    public static int REGION_51_H = Math.max(0, REGION_47_H - 8 - 4);

    // === rectangle_12 ===
    public static int REGION_12_X = REGION_34_X + 1;
    /**
     * A 12-row band ending 20 rows above the bottom: y = 160 - 20 - 12 = 128, inset 1 on each side
     * to width 126.
     */
    public static int REGION_12_Y = REGION_34_Y + REGION_34_H - 20 - 12;
    public static int REGION_12_W = Math.max(0, REGION_34_W - 1 - 1);
    public static int REGION_12_H = 12;

    public static long REGION_12 =
        ((long)REGION_12_X << 48) | ((long)REGION_12_Y << 32) | (REGION_12_W << 16) | REGION_12_H;

    // === rectangle_52 ===
    public static int REGION_52_X = REGION_34_X + 0;
    /**
     * Regions 52, 53 and 54 resolve to exactly region 34's rectangle, 0, 0, 128, 160, and have no
     * packed long.
     */
    public static int REGION_52_Y = REGION_34_Y + 0;
    public static int REGION_52_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_52_H = Math.max(0, REGION_34_H - 0 - 0);

    // === rectangle_53 ===
    public static int REGION_53_X = REGION_34_X + 0;
    public static int REGION_53_Y = REGION_34_Y + 0;
    public static int REGION_53_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_53_H = Math.max(0, REGION_34_H - 0 - 0);

    // === rectangle_54 ===
    public static int REGION_54_X = REGION_34_X + 0;
    public static int REGION_54_Y = REGION_34_Y + 0;
    public static int REGION_54_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_54_H = Math.max(0, REGION_34_H - 0 - 0);

    // === rectangle_15 ===
    public static int REGION_15_X = REGION_34_X + 0;
    /**
     * y = 160 - 122 - 33 = 5, so region 15 covers rows 5 to 38.
     */
    public static int REGION_15_Y = REGION_34_Y + REGION_34_H - 122 - 33;
    public static int REGION_15_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_15_H = 33;

    public static long REGION_15 =
        ((long)REGION_15_X << 48) | ((long)REGION_15_Y << 32) | (REGION_15_W << 16) | REGION_15_H;

    // === rectangle_55 ===
    public static int REGION_55_X = REGION_15_X + 38;
    public static int REGION_55_Y = REGION_15_Y + 24;
    public static int REGION_55_W = Math.max(0, REGION_15_W - 38 - 0);
    /**
     * A negative margin pushes the child past its parent: height = 33 - 24 - (-10) = 19, so the
     * bottom lands at 29 + 19 = 48, ten rows below region 15's bottom at 38. Math.max only guards
     * against negative sizes, not against overhang.
     */
    public static int REGION_55_H = Math.max(0, REGION_15_H - 24 - -10);

    // === rectangle_56 ===
    public static int REGION_56_X = REGION_15_X + 28;
    public static int REGION_56_Y = REGION_15_Y + 14;
    public static int REGION_56_W = Math.max(0, REGION_15_W - 28 - 0);
    /**
     * Same overhang idea: height 33 - 14 + 4 = 23, so rows 19 to 42, four past the parent.
     */
    public static int REGION_56_H = Math.max(0, REGION_15_H - 14 - -4);

    // === rectangle_57 ===
    public static int REGION_57_X = REGION_15_X + 2;
    public static int REGION_57_Y = REGION_15_Y + 15;
    public static int REGION_57_W = 24;
    /**
     * Fixed width 24 at x 2, and height 33 - 15 + 6 = 24, ending at row 44.
     */
    public static int REGION_57_H = Math.max(0, REGION_15_H - 15 - -6);

    // === rectangle_16 ===
    public static int REGION_16_X = REGION_34_X + 0;
    /**
     * y = 160 - 22 - 102 = 36, so region 16 covers rows 36 to 138.
     */
    public static int REGION_16_Y = REGION_34_Y + REGION_34_H - 22 - 102;
    public static int REGION_16_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_16_H = 102;

    public static long REGION_16 =
        ((long)REGION_16_X << 48) | ((long)REGION_16_Y << 32) | (REGION_16_W << 16) | REGION_16_H;

    // === rectangle_58 ===
    public static int REGION_58_X = REGION_16_X + 2;
    /**
     * Right margin 1 where region 14 uses 2, so the width is 125: 2, 103, 125, 10.
     */
    public static int REGION_58_Y = REGION_16_Y + 67;
    public static int REGION_58_W = Math.max(0, REGION_16_W - 2 - 1);
    public static int REGION_58_H = Math.max(0, REGION_16_H - 67 - 25);

    // === rectangle_14 ===
    public static int REGION_14_X = REGION_16_X + 2;
    /**
     * Insets of 2 left, 3 top, 2 right and 2 bottom give 2, 39, 124, 97.
     */
    public static int REGION_14_Y = REGION_16_Y + 3;
    public static int REGION_14_W = Math.max(0, REGION_16_W - 2 - 2);
    public static int REGION_14_H = Math.max(0, REGION_16_H - 3 - 2);

    public static long REGION_14 =
        ((long)REGION_14_X << 48) | ((long)REGION_14_Y << 32) | (REGION_14_W << 16) | REGION_14_H;

    // === rectangle_59 ===
    public static int REGION_59_X = REGION_16_X + 2;
    /**
     * 2, 115, 125, and height 102 - 79 - 10 = 13.
     */
    public static int REGION_59_Y = REGION_16_Y + 79;
    public static int REGION_59_W = Math.max(0, REGION_16_W - 2 - 1);
    public static int REGION_59_H = Math.max(0, REGION_16_H - 79 - 10);

    // === rectangle_60 ===
    public static int REGION_60_X = REGION_59_X + 1;
    /**
     * A 1-pixel inset on every side of region 59: 3, 116, 123, 11.
     */
    public static int REGION_60_Y = REGION_59_Y + 1;
    public static int REGION_60_W = Math.max(0, REGION_59_W - 1 - 1);
    public static int REGION_60_H = Math.max(0, REGION_59_H - 1 - 1);

    // === rectangle_18 ===
    public static int REGION_18_X = REGION_34_X + (REGION_34_W - 128) / 2;
    /**
     * Horizontal centering: x = (128 - 128) / 2 = 0. Integer division drops the odd pixel, so a
     * 131-wide surface would give 1, not 1.5. y = 160 - 30 - 96 = 34.
     */
    public static int REGION_18_Y = REGION_34_Y + REGION_34_H - 30 - 96;
    public static int REGION_18_W = 128;
    public static int REGION_18_H = 96;

    public static long REGION_18 =
        ((long)REGION_18_X << 48) | ((long)REGION_18_Y << 32) | (REGION_18_W << 16) | REGION_18_H;

    // === rectangle_1 ===
    public static int REGION_1_X = REGION_18_X + 60;
    /**
     * Regions 1 and 28 share one 9-pixel column, x 60, width 128 - 60 - 59 = 9. Region 1 sits at
     * the bottom of region 18 (y 124, height 96 - 90 - 1 = 5) and region 28 at its top (y 34,
     * height 5).
     */
    public static int REGION_1_Y = REGION_18_Y + 90;
    public static int REGION_1_W = Math.max(0, REGION_18_W - 60 - 59);
    public static int REGION_1_H = Math.max(0, REGION_18_H - 90 - 1);

    public static long REGION_1 =
        ((long)REGION_1_X << 48) | ((long)REGION_1_Y << 32) | (REGION_1_W << 16) | REGION_1_H;

    // === rectangle_28 ===
    public static int REGION_28_X = REGION_18_X + 60;
    public static int REGION_28_Y = REGION_18_Y + 0;
    public static int REGION_28_W = Math.max(0, REGION_18_W - 60 - 59);
    public static int REGION_28_H = Math.max(0, REGION_18_H - 0 - 91);

    public static long REGION_28 =
        ((long)REGION_28_X << 48) | ((long)REGION_28_Y << 32) | (REGION_28_W << 16) | REGION_28_H;

    // === rectangle_30 ===
    public static int REGION_30_X = REGION_18_X + 1;
    /**
     * Resolves to 1, 40, 126, 82, the parent for regions 5, 19 and 37.
     */
    public static int REGION_30_Y = REGION_18_Y + 6;
    public static int REGION_30_W = Math.max(0, REGION_18_W - 1 - 1);
    public static int REGION_30_H = Math.max(0, REGION_18_H - 6 - 8);

    public static long REGION_30 =
        ((long)REGION_30_X << 48) | ((long)REGION_30_Y << 32) | (REGION_30_W << 16) | REGION_30_H;

    // === rectangle_5 ===
    public static int REGION_5_X = REGION_30_X + 2;
    /**
     * Regions 5 and 19 are 4-pixel columns at opposite sides of region 30: 5 at x 3 with width 126
     * - 2 - 120 = 4, and 19 at x 121 with width 126 - 120 - 2 = 4. Both are at y 43 with height 82
     * - 3 - 72 = 7. If region 30 were narrower than 122, both widths would clamp to 0.
     */
    public static int REGION_5_Y = REGION_30_Y + 3;
    public static int REGION_5_W = Math.max(0, REGION_30_W - 2 - 120);
    public static int REGION_5_H = Math.max(0, REGION_30_H - 3 - 72);

    public static long REGION_5 =
        ((long)REGION_5_X << 48) | ((long)REGION_5_Y << 32) | (REGION_5_W << 16) | REGION_5_H;

    // === rectangle_19 ===
    public static int REGION_19_X = REGION_30_X + 120;
    public static int REGION_19_Y = REGION_30_Y + 3;
    public static int REGION_19_W = Math.max(0, REGION_30_W - 120 - 2);
    public static int REGION_19_H = Math.max(0, REGION_30_H - 3 - 72);

    public static long REGION_19 =
        ((long)REGION_19_X << 48) | ((long)REGION_19_Y << 32) | (REGION_19_W << 16) | REGION_19_H;

    // === rectangle_37 ===
    public static int REGION_37_X = REGION_30_X + 0;
    /**
     * The top 82 - 69 = 13 rows of region 30: 1, 40, 126, 13.
     */
    public static int REGION_37_Y = REGION_30_Y + 0;
    public static int REGION_37_W = Math.max(0, REGION_30_W - 0 - 0);
    public static int REGION_37_H = Math.max(0, REGION_30_H - 0 - 69);

    public static long REGION_37 =
        ((long)REGION_37_X << 48) | ((long)REGION_37_Y << 32) | (REGION_37_W << 16) | REGION_37_H;

    // === rectangle_13 ===
    public static int REGION_13_X = REGION_37_X + 7;
    /**
     * Inset 7 on the sides and 1 top and bottom: 8, 41, 112, 11.
     */
    public static int REGION_13_Y = REGION_37_Y + 1;
    public static int REGION_13_W = Math.max(0, REGION_37_W - 7 - 7);
    public static int REGION_13_H = Math.max(0, REGION_37_H - 1 - 1);

    public static long REGION_13 =
        ((long)REGION_13_X << 48) | ((long)REGION_13_Y << 32) | (REGION_13_W << 16) | REGION_13_H;

    // === rectangle_20 ===
    public static int REGION_20_X = REGION_34_X + 0;
    /**
     * The bottom 13 rows, y 147 to 160. They match the 13-row bottom margin that regions 2 and 3
     * leave and the height of region 33.
     */
    public static int REGION_20_Y = REGION_34_Y + REGION_34_H - 0 - 13;
    public static int REGION_20_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_20_H = 13;

    public static long REGION_20 =
        ((long)REGION_20_X << 48) | ((long)REGION_20_Y << 32) | (REGION_20_W << 16) | REGION_20_H;

    // === rectangle_24 ===
    public static int REGION_24_X = REGION_20_X + 1;
    /**
     * 1, 147, 126, 13. Region 66 below takes its left 63 columns at full height.
     */
    public static int REGION_24_Y = REGION_20_Y + 0;
    public static int REGION_24_W = Math.max(0, REGION_20_W - 1 - 1);
    public static int REGION_24_H = Math.max(0, REGION_20_H - 0 - 0);

    public static long REGION_24 =
        ((long)REGION_24_X << 48) | ((long)REGION_24_Y << 32) | (REGION_24_W << 16) | REGION_24_H;

    // === rectangle_66 ===
    public static int REGION_66_X = REGION_24_X + 0;
    public static int REGION_66_Y = REGION_24_Y + 0;
    public static int REGION_66_W = 63;
    public static int REGION_66_H = Math.max(0, REGION_24_H - 0 - 0);

    // === rectangle_67 ===
    public static int REGION_67_X = REGION_34_X + 0;
    /**
     * Height 160 - 52 = 108, ending exactly where region 29 begins.
     */
    public static int REGION_67_Y = REGION_34_Y + 0;
    public static int REGION_67_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_67_H = Math.max(0, REGION_34_H - 0 - 52);

    // === rectangle_21 ===
    public static int REGION_21_X = REGION_34_X + 0;
    /**
     * A 2-pixel strip at rows 16 and 17, full width.
     */
    public static int REGION_21_Y = REGION_34_Y + 16;
    public static int REGION_21_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_21_H = 2;

    public static long REGION_21 =
        ((long)REGION_21_X << 48) | ((long)REGION_21_Y << 32) | (REGION_21_W << 16) | REGION_21_H;

    // === rectangle_62 ===
    public static int REGION_62_X = REGION_34_X + (REGION_34_W - 125) * 2 / 3;
    /**
     * Placed at two thirds of the free width: (128 - 125) * 2 / 3 = 2. Multiplying before dividing
     * keeps precision; with a 127 surface the order used gives 2 * 2 / 3 = 1, whereas dividing
     * first would give 0. y = 160 - 66 - 55 = 39.
     */
    public static int REGION_62_Y = REGION_34_Y + REGION_34_H - 66 - 55;
    public static int REGION_62_W = 125;
    public static int REGION_62_H = 55;

    // === rectangle_61 ===
    public static int REGION_61_X = REGION_62_X + 106;
    /**
     * Regions 61 and 63 are 4-wide cells at x 2 + 106 = 108 (width 125 - 106 - 15 = 4) and x 16
     * (width 125 - 14 - 107 = 4). Both are at y 64 with height 55 - 25 - 23 = 7.
     */
    public static int REGION_61_Y = REGION_62_Y + 25;
    public static int REGION_61_W = Math.max(0, REGION_62_W - 106 - 15);
    public static int REGION_61_H = Math.max(0, REGION_62_H - 25 - 23);

    // === rectangle_63 ===
    public static int REGION_63_X = REGION_62_X + 14;
    public static int REGION_63_Y = REGION_62_Y + 25;
    public static int REGION_63_W = Math.max(0, REGION_62_W - 14 - 107);
    public static int REGION_63_H = Math.max(0, REGION_62_H - 25 - 23);

    // === rectangle_64 ===
    public static int REGION_64_X = REGION_62_X + 1;
    /**
     * 3, 69, 124, and height 55 - 30 - 1 = 24.
     */
    public static int REGION_64_Y = REGION_62_Y + 30;
    public static int REGION_64_W = Math.max(0, REGION_62_W - 1 - 0);
    public static int REGION_64_H = Math.max(0, REGION_62_H - 30 - 1);

    // === rectangle_65 ===
    public static int REGION_65_X = REGION_62_X + 51;
    /**
     * A 24 by 24 square at 53, 42: width 125 - 51 - 50 and height 55 - 3 - 28.
     */
    public static int REGION_65_Y = REGION_62_Y + 3;
    public static int REGION_65_W = Math.max(0, REGION_62_W - 51 - 50);
    public static int REGION_65_H = Math.max(0, REGION_62_H - 3 - 28);

    // === rectangle_22 ===
    public static int REGION_22_X = REGION_34_X + 0;
    /**
     * The 15-row top bar, the parent of regions 6, 68 and 23.
     */
    public static int REGION_22_Y = REGION_34_Y + 0;
    public static int REGION_22_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_22_H = 15;

    public static long REGION_22 =
        ((long)REGION_22_X << 48) | ((long)REGION_22_Y << 32) | (REGION_22_W << 16) | REGION_22_H;

    // === rectangle_6 ===
    public static int REGION_6_X = REGION_22_X + 1;
    /**
     * 1, 1, 14, 14: fixed width, with height taking the bar minus its 1-row top inset.
     */
    public static int REGION_6_Y = REGION_22_Y + 1;
    public static int REGION_6_W = 14;
    public static int REGION_6_H = Math.max(0, REGION_22_H - 1 - 0);

    public static long REGION_6 =
        ((long)REGION_6_X << 48) | ((long)REGION_6_Y << 32) | (REGION_6_W << 16) | REGION_6_H;

    // === rectangle_68 ===
    public static int REGION_68_X = REGION_22_X + REGION_22_W - 0 - 48;
    /**
     * Right-anchored with no margin: x = 128 - 0 - 48 = 80, giving 80, 1, 48, 14.
     */
    public static int REGION_68_Y = REGION_22_Y + 1;
    public static int REGION_68_W = 48;
    public static int REGION_68_H = Math.max(0, REGION_22_H - 1 - 0);

    // === rectangle_7 ===
    public static int REGION_7_X = REGION_68_X + 0;
    /**
     * The left 48 - 34 = 14 columns of region 68: 80, 1, 14, 14.
     */
    public static int REGION_7_Y = REGION_68_Y + 0;
    public static int REGION_7_W = Math.max(0, REGION_68_W - 0 - 34);
    public static int REGION_7_H = Math.max(0, REGION_68_H - 0 - 0);

    public static long REGION_7 =
        ((long)REGION_7_X << 48) | ((long)REGION_7_Y << 32) | (REGION_7_W << 16) | REGION_7_H;

    // === rectangle_23 ===
    public static int REGION_23_X = REGION_22_X + 16;
    /**
     * Inset 16 left, 8 right, 2 top and 1 bottom: 16, 2, 104, 12.
     */
    public static int REGION_23_Y = REGION_22_Y + 2;
    public static int REGION_23_W = Math.max(0, REGION_22_W - 16 - 8);
    public static int REGION_23_H = Math.max(0, REGION_22_H - 2 - 1);

    public static long REGION_23 =
        ((long)REGION_23_X << 48) | ((long)REGION_23_Y << 32) | (REGION_23_W << 16) | REGION_23_H;

    // === rectangle_25 ===
    public static int REGION_25_X = REGION_34_X + 0;
    /**
     * Starts at row 2, just below region 10's strip, and is 14 rows high. Region 36 below insets
     * it by 1 on each side to 1, 2, 126, 14.
     */
    public static int REGION_25_Y = REGION_34_Y + 2;
    public static int REGION_25_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_25_H = 14;

    public static long REGION_25 =
        ((long)REGION_25_X << 48) | ((long)REGION_25_Y << 32) | (REGION_25_W << 16) | REGION_25_H;

    // === rectangle_36 ===
    public static int REGION_36_X = REGION_25_X + 1;
    public static int REGION_36_Y = REGION_25_Y + 0;
    public static int REGION_36_W = Math.max(0, REGION_25_W - 1 - 1);
    public static int REGION_36_H = Math.max(0, REGION_25_H - 0 - 0);

    public static long REGION_36 =
        ((long)REGION_36_X << 48) | ((long)REGION_36_Y << 32) | (REGION_36_W << 16) | REGION_36_H;

    // === rectangle_29 ===
    public static int REGION_29_X = REGION_34_X + 0;
    /**
     * y = 160 - 16 - 36 = 108, so region 29 covers rows 108 to 144.
     */
    public static int REGION_29_Y = REGION_34_Y + REGION_34_H - 16 - 36;
    public static int REGION_29_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_29_H = 36;

    public static long REGION_29 =
        ((long)REGION_29_X << 48) | ((long)REGION_29_Y << 32) | (REGION_29_W << 16) | REGION_29_H;

    // === rectangle_8 ===
    public static int REGION_8_X = REGION_29_X + 2;
    /**
     * Regions 8, 11 and 27 share y 111 and height 36 - 3 - 3 = 30. Region 8 spans 2 to 126, region
     * 11 spans 32 to the right edge (width 96), and region 27 spans 3 to 94 (width 128 - 3 - 34 =
     * 91).
     */
    public static int REGION_8_Y = REGION_29_Y + 3;
    public static int REGION_8_W = Math.max(0, REGION_29_W - 2 - 2);
    public static int REGION_8_H = Math.max(0, REGION_29_H - 3 - 3);

    public static long REGION_8 =
        ((long)REGION_8_X << 48) | ((long)REGION_8_Y << 32) | (REGION_8_W << 16) | REGION_8_H;

    // === rectangle_11 ===
    public static int REGION_11_X = REGION_29_X + 32;
    public static int REGION_11_Y = REGION_29_Y + 3;
    public static int REGION_11_W = Math.max(0, REGION_29_W - 32 - 0);
    public static int REGION_11_H = Math.max(0, REGION_29_H - 3 - 3);

    public static long REGION_11 =
        ((long)REGION_11_X << 48) | ((long)REGION_11_Y << 32) | (REGION_11_W << 16) | REGION_11_H;

    // === rectangle_27 ===
    public static int REGION_27_X = REGION_29_X + 3;
    public static int REGION_27_Y = REGION_29_Y + 3;
    public static int REGION_27_W = Math.max(0, REGION_29_W - 3 - 34);
    public static int REGION_27_H = Math.max(0, REGION_29_H - 3 - 3);

    public static long REGION_27 =
        ((long)REGION_27_X << 48) | ((long)REGION_27_Y << 32) | (REGION_27_W << 16) | REGION_27_H;

    // === rectangle_70 ===
    public static int REGION_70_X = REGION_29_X - 1;
    /**
     * Negative offsets move the child outward, giving x = -1 and y = 105, left of and above region
     * 29. Height is 36 + 3 - 2 = 37, ending at 142. Region 70 has no packed long, so the negative
     * x is only ever read as an int.
     */
    public static int REGION_70_Y = REGION_29_Y - 3;
    public static int REGION_70_W = 32;
    public static int REGION_70_H = Math.max(0, REGION_29_H - -3 - 2);

    // === rectangle_71 ===
    public static int REGION_71_X = REGION_29_X + REGION_29_W - -1 - 32;
    /**
     * x = 0 + 128 + 1 - 32 = 97, so the right edge is 129, one column past the surface. y 110 and
     * height 36 - 2 - 2 = 32.
     */
    public static int REGION_71_Y = REGION_29_Y + 2;
    public static int REGION_71_W = 32;
    public static int REGION_71_H = Math.max(0, REGION_29_H - 2 - 2);

    // === rectangle_31 ===
    public static int REGION_31_X = REGION_34_X + 3;
    /**
     * 3, 116, 122, 12: a band ending 32 rows above the bottom.
     */
    public static int REGION_31_Y = REGION_34_Y + REGION_34_H - 32 - 12;
    public static int REGION_31_W = Math.max(0, REGION_34_W - 3 - 3);
    public static int REGION_31_H = 12;

    public static long REGION_31 =
        ((long)REGION_31_X << 48) | ((long)REGION_31_Y << 32) | (REGION_31_W << 16) | REGION_31_H;

    // === rectangle_33 ===
    public static int REGION_33_X = REGION_34_X + 0;
    /**
     * Everything above the bottom 13-row strip: 0, 0, 128, 147.
     */
    public static int REGION_33_Y = REGION_34_Y + 0;
    public static int REGION_33_W = Math.max(0, REGION_34_W - 0 - 0);
    public static int REGION_33_H = Math.max(0, REGION_34_H - 0 - 13);

    public static long REGION_33 =
        ((long)REGION_33_X << 48) | ((long)REGION_33_Y << 32) | (REGION_33_W << 16) | REGION_33_H;

    // === rectangle_35 ===
    public static int REGION_35_X = REGION_34_X + (REGION_34_W - 7) * 61 / 121;
    /**
     * Placed at 61/121 of the free width: (128 - 7) * 61 / 121 = 7381 / 121 = 61 exactly. For a
     * 130-wide surface it would be 7503 / 121, truncated to 62. y = 160 - 16 - 4 = 140.
     */
    public static int REGION_35_Y = REGION_34_Y + REGION_34_H - 16 - 4;
    public static int REGION_35_W = 7;
    public static int REGION_35_H = 4;

    public static long REGION_35 =
        ((long)REGION_35_X << 48) | ((long)REGION_35_Y << 32) | (REGION_35_W << 16) | REGION_35_H;

    // === rectangle_38 ===
    public static int REGION_38_X = REGION_34_X + (REGION_34_W - 7) * 61 / 121;
    /**
     * Same column as region 35, x 61, but near the top: y = 160 - 126 - 4 = 30.
     */
    public static int REGION_38_Y = REGION_34_Y + REGION_34_H - 126 - 4;
    public static int REGION_38_W = 7;
    public static int REGION_38_H = 4;

    public static long REGION_38 =
        ((long)REGION_38_X << 48) | ((long)REGION_38_Y << 32) | (REGION_38_W << 16) | REGION_38_H;

}
