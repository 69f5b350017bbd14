/**
 * Builds a fixed table of rectangles, each kept as four public static ints (origin x, origin y,
 * width, height) and, for most, one long that packs all four into 16-bit slots with x highest and
 * height lowest. The static initializer computes every value once, starting from a 128 by 116
 * canvas. Most rectangles are placed relative to the canvas or to an earlier parent rectangle, by
 * edge insets, by a fixed size anchored to one edge, or by proportional centring. A child reads
 * its parent's fields, so each parent must be assigned earlier in the block. Nothing recomputes
 * the table, so writing a field later leaves the dependent fields and packed longs unchanged.
 */
public final class SpriteRegionTable {
    public static int regionAOriginX;
    public static int regionAOriginY;
    public static int regionAWidth;
    public static int regionAHeight;
    /**
     * Every packed long here is built as (long) x << 48 | (long) y << 32 | width << 16 | height.
     * Width and height are shifted and ORed as ints, and every packed value computed below lies
     * between 0 and 128, so each stays inside its own 16-bit slot. Example: A is (20, 46, 102, 9),
     * so regionA = 20 * 2^48 + 46 * 2^32 + 102 * 65536 + 9.
     */
    public static long regionA;

    public static int regionBOriginX;
    public static int regionBOriginY;
    public static int regionBWidth;
    public static int regionBHeight;
    public static long regionB;

    /**
     * C is computed from AA's fields next to BG and BP in the initializer, giving (3, 29, 4, 7).
     */
    public static int regionCOriginX;
    public static int regionCOriginY;
    public static int regionCWidth;
    public static int regionCHeight;

    public static int regionDOriginX;
    public static int regionDOriginY;
    public static int regionDWidth;
    public static int regionDHeight;
    /**
     * Packs the regionD* fields. The regionC* fields have no packed long of their own.
     */
    public static long regionD;

    public static int regionEOriginX;
    public static int regionEOriginY;
    public static int regionEWidth;
    public static int regionEHeight;
    public static long regionE;

    public static int regionFOriginX;
    public static int regionFOriginY;
    public static int regionFWidth;
    public static int regionFHeight;
    public static long regionF;

    /**
     * Field initializers and the static block run in textual order, so canvasOriginX and
     * canvasWidth already hold 0 and 128 when the block starts. canvasOriginY and canvasHeight are
     * assigned inside the block.
     */
    public static int canvasOriginX = 0;
    public static int canvasOriginY;
    /**
     * Math.max(0, 128) is simply 128. The same clamp appears throughout the block so that a
     * clamped size never goes below zero.
     */
    public static int canvasWidth = Math.max(0, 128);
    public static int canvasHeight;
    public static long canvasRegion;

    public static int regionGOriginX;
    public static int regionGOriginY;
    public static int regionGWidth;
    public static int regionGHeight;
    public static long regionG;

    public static int regionHOriginX;
    public static int regionHOriginY;
    public static int regionHWidth;
    public static int regionHHeight;
    public static long regionH;

    public static int regionIOriginX;
    public static int regionIOriginY;
    public static int regionIWidth;
    public static int regionIHeight;
    public static long regionI;

    public static int regionJOriginX;
    public static int regionJOriginY;
    public static int regionJWidth;
    public static int regionJHeight;
    public static long regionJ;

    public static int regionKOriginX;
    public static int regionKOriginY;
    public static int regionKWidth;
    public static int regionKHeight;
    public static long regionK;

    public static int regionLOriginX;
    public static int regionLOriginY;
    public static int regionLWidth;
    public static int regionLHeight;
    public static long regionL;

    public static int regionMOriginX;
    public static int regionMOriginY;
    public static int regionMWidth;
    public static int regionMHeight;
    public static long regionM;

    public static int regionNOriginX;
    public static int regionNOriginY;
    public static int regionNWidth;
    public static int regionNHeight;
    public static long regionN;

    public static int regionOOriginX;
    public static int regionOOriginY;
    public static int regionOWidth;
    public static int regionOHeight;
    public static long regionO;

    public static int regionPOriginX;
    public static int regionPOriginY;
    public static int regionPWidth;
    public static int regionPHeight;
    public static long regionP;

    public static int regionQOriginX;
    public static int regionQOriginY;
    public static int regionQWidth;
    public static int regionQHeight;
    public static long regionQ;

    public static int regionROriginX;
    public static int regionROriginY;
    public static int regionRWidth;
    public static int regionRHeight;
    public static long regionR;

    public static int regionSOriginX;
    public static int regionSOriginY;
    public static int regionSWidth;
    public static int regionSHeight;
    public static long regionS;

    public static int regionTOriginX;
    public static int regionTOriginY;
    public static int regionTWidth;
    public static int regionTHeight;
    public static long regionT;

    public static int regionUOriginX;
    public static int regionUOriginY;
    public static int regionUWidth;
    public static int regionUHeight;
    public static long regionU;

    public static int regionVOriginX;
    public static int regionVOriginY;
    public static int regionVWidth;
    public static int regionVHeight;
    public static long regionV;

    public static int regionWOriginX;
    public static int regionWOriginY;
    public static int regionWWidth;
    public static int regionWHeight;
    public static long regionW;

    public static int regionXOriginX;
    public static int regionXOriginY;
    public static int regionXWidth;
    public static int regionXHeight;

    public static int regionYOriginX;
    public static int regionYOriginY;
    public static int regionYWidth;
    public static int regionYHeight;
    public static long regionY;

    public static int regionZOriginX;
    public static int regionZOriginY;
    public static int regionZWidth;
    public static int regionZHeight;
    public static long regionZ;

    public static int regionAAOriginX;
    public static int regionAAOriginY;
    public static int regionAAWidth;
    public static int regionAAHeight;
    public static long regionAA;

    public static int regionABOriginX;
    public static int regionABOriginY;
    public static int regionABWidth;
    public static int regionABHeight;
    public static long regionAB;

    public static int regionACOriginX;
    public static int regionACOriginY;
    public static int regionACWidth;
    public static int regionACHeight;

    public static int regionADOriginX;
    public static int regionADOriginY;
    public static int regionADWidth;
    public static int regionADHeight;
    public static long regionAD;

    /**
     * AE and AR (below) are built from AG with negated margins, so they reach outside AG. AR even
     * starts left of the canvas, at x = -1. Neither has a packed long.
     */
    public static int regionAEOriginX;
    public static int regionAEOriginY;
    public static int regionAEWidth;
    public static int regionAEHeight;

    public static int regionAFOriginX;
    public static int regionAFOriginY;
    public static int regionAFWidth;
    public static int regionAFHeight;
    public static long regionAF;

    public static int regionAGOriginX;
    public static int regionAGOriginY;
    public static int regionAGWidth;
    public static int regionAGHeight;
    public static long regionAG;

    /**
     * AH has no packed long, but AV's fields are computed from it, so AH must be set before AV.
     */
    public static int regionAHOriginX;
    public static int regionAHOriginY;
    public static int regionAHWidth;
    public static int regionAHHeight;

    public static int regionAIOriginX;
    public static int regionAIOriginY;
    public static int regionAIWidth;
    public static int regionAIHeight;
    public static long regionAI;

    public static int regionAJOriginX;
    public static int regionAJOriginY;
    public static int regionAJWidth;
    public static int regionAJHeight;
    public static long regionAJ;

    public static int regionAKOriginX;
    public static int regionAKOriginY;
    public static int regionAKWidth;
    public static int regionAKHeight;
    public static long regionAK;

    public static int regionALOriginX;
    public static int regionALOriginY;
    public static int regionALWidth;
    public static int regionALHeight;
    public static long regionAL;

    public static int regionAMOriginX;
    public static int regionAMOriginY;
    public static int regionAMWidth;
    public static int regionAMHeight;
    public static long regionAM;

    public static int regionANOriginX;
    public static int regionANOriginY;
    public static int regionANWidth;
    public static int regionANHeight;
    public static long regionAN;

    public static int regionAOOriginX;
    public static int regionAOOriginY;
    public static int regionAOWidth;
    public static int regionAOHeight;
    public static long regionAO;

    public static int regionAPOriginX;
    public static int regionAPOriginY;
    public static int regionAPWidth;
    public static int regionAPHeight;
    public static long regionAP;

    public static int regionAQOriginX;
    public static int regionAQOriginY;
    public static int regionAQWidth;
    public static int regionAQHeight;
    public static long regionAQ;

    public static int regionAROriginX;
    public static int regionAROriginY;
    public static int regionARWidth;
    public static int regionARHeight;

    public static int regionASOriginX;
    public static int regionASOriginY;
    public static int regionASWidth;
    public static int regionASHeight;
    public static long regionAS;

    public static int regionATOriginX;
    public static int regionATOriginY;
    public static int regionATWidth;
    public static int regionATHeight;
    public static long regionAT;

    public static int regionAUOriginX;
    public static int regionAUOriginY;
    public static int regionAUWidth;
    public static int regionAUHeight;
    public static long regionAU;

    public static int regionAVOriginX;
    public static int regionAVOriginY;
    public static int regionAVWidth;
    public static int regionAVHeight;
    public static long regionAV;

    public static int regionAWOriginX;
    public static int regionAWOriginY;
    public static int regionAWWidth;
    public static int regionAWHeight;
    public static long regionAW;

    public static int regionAXOriginX;
    public static int regionAXOriginY;
    public static int regionAXWidth;
    public static int regionAXHeight;
    public static long regionAX;

    public static int regionAYOriginX;
    public static int regionAYOriginY;
    public static int regionAYWidth;
    public static int regionAYHeight;
    public static long regionAY;

    /**
     * AZ is an unpacked inset of BQ, giving (2, 63, 125, 10).
     */
    public static int regionAZOriginX;
    public static int regionAZOriginY;
    public static int regionAZWidth;
    public static int regionAZHeight;

    /**
     * The regionBB* fields read BA's ints. BA itself has no packed long.
     */
    public static int regionBAOriginX;
    public static int regionBAOriginY;
    public static int regionBAWidth;
    public static int regionBAHeight;
    /**
     * P is inset from these Base fields, not from regionBBOriginX and its siblings, so editing one
     * group's formulas changes neither the other group nor what P gets.
     */
    public static int regionBBBaseX;
    public static int regionBBBaseY;
    public static int regionBBBaseWidth;
    public static int regionBBBaseHeight;
    public static long regionBB;

    /**
     * BC has no packed long. It is the left 63 px of AB, giving (1, 104, 63, 12).
     */
    public static int regionBCOriginX;
    public static int regionBCOriginY;
    public static int regionBCWidth;
    public static int regionBCHeight;

    public static int regionBDOriginX;
    public static int regionBDOriginY;
    public static int regionBDWidth;
    public static int regionBDHeight;

    public static int regionBEOriginX;
    public static int regionBEOriginY;
    public static int regionBEWidth;
    public static int regionBEHeight;
    public static long regionBE;

    public static int regionBFOriginX;
    public static int regionBFOriginY;
    public static int regionBFWidth;
    public static int regionBFHeight;
    public static long regionBF;

    public static int regionBGOriginX;
    public static int regionBGOriginY;
    public static int regionBGWidth;
    public static int regionBGHeight;
    public static long regionBG;

    public static int regionBBOriginX;
    public static int regionBBOriginY;
    public static int regionBBWidth;
    public static int regionBBHeight;

    public static int regionBHOriginX;
    public static int regionBHOriginY;
    public static int regionBHWidth;
    public static int regionBHHeight;

    /**
     * BI, BK and BN are computed by identical formulas as the canvas grown 4 px upward, giving (0,
     * -4, 128, 120). None of them has a packed long.
     */
    public static int regionBIOriginX;
    public static int regionBIOriginY;
    public static int regionBIWidth;
    public static int regionBIHeight;

    public static int regionBJOriginX;
    public static int regionBJOriginY;
    public static int regionBJWidth;
    public static int regionBJHeight;
    public static long regionBJ;

    public static int regionBKOriginX;
    public static int regionBKOriginY;
    public static int regionBKWidth;
    public static int regionBKHeight;

    public static int regionBLOriginX;
    public static int regionBLOriginY;
    public static int regionBLWidth;
    public static int regionBLHeight;
    public static long regionBL;

    public static int regionBMOriginX;
    public static int regionBMOriginY;
    public static int regionBMWidth;
    public static int regionBMHeight;
    public static long regionBM;

    public static int regionBNOriginX;
    public static int regionBNOriginY;
    public static int regionBNWidth;
    public static int regionBNHeight;

    public static int regionBOOriginX;
    public static int regionBOOriginY;
    public static int regionBOWidth;
    public static int regionBOHeight;
    public static long regionBO;

    /**
     * BP has no packed long. It is C's mirror inside AA.
     */
    public static int regionBPOriginX;
    public static int regionBPOriginY;
    public static int regionBPWidth;
    public static int regionBPHeight;

    public static int regionBQOriginX;
    public static int regionBQOriginY;
    public static int regionBQWidth;
    public static int regionBQHeight;
    public static long regionBQ;

    static {
        // Set before canvasRegion packs it. Every region below is placed relative to the canvas, so
        // the canvas must be complete first.
        canvasOriginY = 0;
        canvasHeight = Math.max(0, 116);
        // Example: (0, 0, 128, 116) packs to 128 * 65536 + 116 = 8388724, since both origins are
        // zero.
        canvasRegion = (long) canvasOriginX << 48 | (long) canvasOriginY << 32 | canvasWidth << 16 | canvasHeight;

        // D starts at x = 0 + 3 with width 128 - 6 = 122. Its y is 116 - 28 - 12 = 76, so its
        // bottom edge sits 28 px above the canvas bottom.
        regionDOriginX = canvasOriginX + 3;
        regionDWidth = Math.max(0, canvasWidth - 3 - 3);
        regionDOriginY = canvasOriginY + canvasHeight - 28 - 12;
        regionDHeight = 12;
        regionD = (long) regionDOriginX << 48 | (long) regionDOriginY << 32 | regionDWidth << 16 | regionDHeight;

        // G spans the full width and is inset 9 px at top and bottom, giving (0, 9, 128, 98).
        regionGOriginX = canvasOriginX + 0;
        regionGWidth = Math.max(0, canvasWidth - 0 - 0);
        regionGOriginY = canvasOriginY + 9;
        regionGHeight = Math.max(0, canvasHeight - 9 - 9);
        regionG = (long) regionGOriginX << 48 | (long) regionGOriginY << 32 | regionGWidth << 16 | regionGHeight;

        regionIOriginX = canvasOriginX + 0;
        regionIWidth = Math.max(0, canvasWidth - 0 - 0);
        regionIOriginY = canvasOriginY + canvasHeight - 82 - 28;
        regionIHeight = 28;
        regionI = (long) regionIOriginX << 48 | (long) regionIOriginY << 32 | regionIWidth << 16 | regionIHeight;

        // S has x = 0 + 26, width = 128 - 26 - 3 = 99, y = 6 + 10 = 16 and height = 28 - 10 - 2 =
        // 16.
        regionSOriginX = regionIOriginX + 26;
        regionSWidth = Math.max(0, regionIWidth - 26 - 3);
        regionSOriginY = regionIOriginY + 10;
        regionSHeight = Math.max(0, regionIHeight - 10 - 2);
        regionS = (long) regionSOriginX << 48 | (long) regionSOriginY << 32 | regionSWidth << 16 | regionSHeight;

        // T keeps a fixed width of 23 at 1 px from I's left, with height 28 - 3 - 2 = 23. It
        // therefore ends just before S and Y, which start at x = 26 and x = 25.
        regionTOriginX = regionIOriginX + 1;
        regionTWidth = 23;
        regionTOriginY = regionIOriginY + 3;
        regionTHeight = Math.max(0, regionIHeight - 3 - 2);
        regionT = (long) regionTOriginX << 48 | (long) regionTOriginY << 32 | regionTWidth << 16 | regionTHeight;

        // Y is (25, 7, 102, 23), which overlaps S.
        regionYOriginX = regionIOriginX + 25;
        regionYWidth = Math.max(0, regionIWidth - 25 - 1);
        regionYOriginY = regionIOriginY + 1;
        regionYHeight = Math.max(0, regionIHeight - 1 - 4);
        regionY = (long) regionYOriginX << 48 | (long) regionYOriginY << 32 | regionYWidth << 16 | regionYHeight;

        // J is centred by (canvasWidth - width) * 11 / 22, which is half the spare width: (128 -
        // 106) * 11 / 22 = 11. Integer division floors, so an odd spare pixel goes to the right
        // side. Its y is 116 - 32 - 48 = 36.
        regionJWidth = 106;
        regionJOriginX = canvasOriginX + (canvasWidth - regionJWidth) * 11 / 22;
        regionJOriginY = canvasOriginY + canvasHeight - 32 - 48;
        regionJHeight = 48;
        regionJ = (long) regionJOriginX << 48 | (long) regionJOriginY << 32 | regionJWidth << 16 | regionJHeight;

        regionAIOriginX = regionJOriginX + 5;
        // The 5 and 97 px margins leave width 106 - 102 = 4 at x = 16, with y = 61 and height 48 -
        // 25 - 16 = 7. If J were narrower than 102 px, Math.max would clamp this width to 0 rather
        // than let it go negative.
        regionAIWidth = Math.max(0, regionJWidth - 5 - 97);
        regionAIOriginY = regionJOriginY + 25;
        regionAIHeight = Math.max(0, regionJHeight - 25 - 16);
        regionAI = (long) regionAIOriginX << 48 | (long) regionAIOriginY << 32 | regionAIWidth << 16 | regionAIHeight;

        // AS is inset 41 px on each side of J, leaving a 24 px wide box at (52, 39) that is 24 px
        // high.
        regionASOriginX = regionJOriginX + 41;
        regionASWidth = Math.max(0, regionJWidth - 41 - 41);
        regionASOriginY = regionJOriginY + 3;
        regionASHeight = Math.max(0, regionJHeight - 3 - 21);
        regionAS = (long) regionASOriginX << 48 | (long) regionASOriginY << 32 | regionASWidth << 16 | regionASHeight;

        // BE is the lower band of J, giving (19, 68, 90, 12).
        regionBEOriginX = regionJOriginX + 8;
        regionBEWidth = Math.max(0, regionJWidth - 8 - 8);
        regionBEOriginY = regionJOriginY + 32;
        regionBEHeight = Math.max(0, regionJHeight - 32 - 4);
        regionBE = (long) regionBEOriginX << 48 | (long) regionBEOriginY << 32 | regionBEWidth << 16 | regionBEHeight;

        // BF swaps AI's margins: x = 11 + 97 = 108 and width = 106 - 97 - 5 = 4, with the same y
        // and height as AI.
        regionBFOriginX = regionJOriginX + 97;
        regionBFWidth = Math.max(0, regionJWidth - 97 - 5);
        regionBFOriginY = regionJOriginY + 25;
        regionBFHeight = Math.max(0, regionJHeight - 25 - 16);
        regionBF = (long) regionBFOriginX << 48 | (long) regionBFOriginY << 32 | regionBFWidth << 16 | regionBFHeight;

        regionMWidth = 7;
        // Uses the same scale idea with 61/121: (128 - 7) * 61 / 121 = 61, just right of centre.
        // Region AK below uses the same formula.
        regionMOriginX = canvasOriginX + (canvasWidth - regionMWidth) * 61 / 121;
        // The y is 116 - 77 - 4 = 35, giving M = (61, 35, 7, 4).
        regionMOriginY = canvasOriginY + canvasHeight - 77 - 4;
        regionMHeight = 4;
        regionM = (long) regionMOriginX << 48 | (long) regionMOriginY << 32 | regionMWidth << 16 | regionMHeight;

        // R covers the canvas minus its bottom 10 px, giving (0, 0, 128, 106). F, V and AM are
        // placed inside R.
        regionROriginX = canvasOriginX + 0;
        regionRWidth = Math.max(0, canvasWidth - 0 - 0);
        regionROriginY = canvasOriginY + 0;
        regionRHeight = Math.max(0, canvasHeight - 0 - 10);
        regionR = (long) regionROriginX << 48 | (long) regionROriginY << 32 | regionRWidth << 16 | regionRHeight;

        // F is right-anchored at x = 0 + 128 - 1 - 57 = 70, which leaves a 1 px gap at R's right
        // edge. Its y is 106 - 2 - 9 = 95.
        regionFOriginX = regionROriginX + regionRWidth - 1 - 57;
        regionFWidth = 57;
        regionFOriginY = regionROriginY + regionRHeight - 2 - 9;
        regionFHeight = 9;
        regionF = (long) regionFOriginX << 48 | (long) regionFOriginY << 32 | regionFWidth << 16 | regionFHeight;

        // V is the left counterpart of F: x = 2, fixed width 22, with the same y = 95 and height
        // 9.
        regionVOriginX = regionROriginX + 2;
        regionVWidth = 22;
        regionVOriginY = regionROriginY + regionRHeight - 2 - 9;
        regionVHeight = 9;
        regionV = (long) regionVOriginX << 48 | (long) regionVOriginY << 32 | regionVWidth << 16 | regionVHeight;

        // AM is a fixed 16 px band across R, starting 25 px down.
        regionAMOriginX = regionROriginX + 0;
        regionAMWidth = Math.max(0, regionRWidth - 0 - 0);
        regionAMOriginY = regionROriginY + 25;
        regionAMHeight = 16;
        regionAM = (long) regionAMOriginX << 48 | (long) regionAMOriginY << 32 | regionAMWidth << 16 | regionAMHeight;

        regionUWidth = 128;
        // U's width equals the canvas width, so the shift-by-one centring gives x = (128 - 128) >>
        // 1 = 0. A narrower U would be centred with any odd pixel going to the right. Its y is 116
        // - 14 - 83 = 19.
        regionUOriginX = canvasOriginX + ((canvasWidth - regionUWidth) >> 1);
        regionUOriginY = canvasOriginY + canvasHeight - 14 - 83;
        regionUHeight = 83;
        regionU = (long) regionUOriginX << 48 | (long) regionUOriginY << 32 | regionUWidth << 16 | regionUHeight;

        // AA insets U by 1 px left and right and by 7 px top and bottom, giving (1, 26, 126, 69).
        // C, BG and BP are placed inside AA.
        regionAAOriginX = regionUOriginX + 1;
        regionAAWidth = Math.max(0, regionUWidth - 1 - 1);
        regionAAOriginY = regionUOriginY + 7;
        regionAAHeight = Math.max(0, regionUHeight - 7 - 7);
        regionAA = (long) regionAAOriginX << 48 | (long) regionAAOriginY << 32 | regionAAWidth << 16 | regionAAHeight;

        // With AA 126 px wide, the 2 + 120 margins leave width 4 at x = 3. BP (below) is the
        // mirror at x = 121. Both are 69 - 3 - 59 = 7 px high.
        regionCOriginX = regionAAOriginX + 2;
        regionCWidth = Math.max(0, regionAAWidth - 2 - 120);
        regionCOriginY = regionAAOriginY + 3;
        regionCHeight = Math.max(0, regionAAHeight - 3 - 59);
        // BG is a full-width band at the top of AA, giving (1, 27, 126, 11). Q is inset from it.
        regionBGOriginX = regionAAOriginX + 0;
        regionBGWidth = Math.max(0, regionAAWidth - 0 - 0);
        regionBGOriginY = regionAAOriginY + 1;
        regionBGHeight = Math.max(0, regionAAHeight - 1 - 57);
        regionBG = (long) regionBGOriginX << 48 | (long) regionBGOriginY << 32 | regionBGWidth << 16 | regionBGHeight;

        // Q insets BG by 7 px on each horizontal side and keeps its vertical extent, giving (8,
        // 27, 112, 11).
        regionQOriginX = regionBGOriginX + 7;
        regionQWidth = Math.max(0, regionBGWidth - 7 - 7);
        regionQOriginY = regionBGOriginY + 0;
        regionQHeight = Math.max(0, regionBGHeight - 0 - 0);
        regionQ = (long) regionQOriginX << 48 | (long) regionQOriginY << 32 | regionQWidth << 16 | regionQHeight;

        regionBPOriginX = regionAAOriginX + 120;
        regionBPWidth = Math.max(0, regionAAWidth - 120 - 2);
        regionBPOriginY = regionAAOriginY + 3;
        regionBPHeight = Math.max(0, regionAAHeight - 3 - 59);
        // AF and AJ share x = 60 and width 128 - 60 - 59 = 9. AF sits near U's bottom (y = 96,
        // height 83 - 77 - 1 = 5), while AJ sits near its top (y = 20, height 5).
        regionAFOriginX = regionUOriginX + 60;
        regionAFWidth = Math.max(0, regionUWidth - 60 - 59);
        regionAFOriginY = regionUOriginY + 77;
        regionAFHeight = Math.max(0, regionUHeight - 77 - 1);
        regionAF = (long) regionAFOriginX << 48 | (long) regionAFOriginY << 32 | regionAFWidth << 16 | regionAFHeight;

        regionAJOriginX = regionUOriginX + 60;
        regionAJWidth = Math.max(0, regionUWidth - 60 - 59);
        regionAJOriginY = regionUOriginY + 1;
        regionAJHeight = Math.max(0, regionUHeight - 1 - 77);
        regionAJ = (long) regionAJOriginX << 48 | (long) regionAJOriginY << 32 | regionAJWidth << 16 | regionAJHeight;

        // W is the canvas minus its bottom 46 px, giving (0, 0, 128, 70).
        regionWOriginX = canvasOriginX + 0;
        regionWWidth = Math.max(0, canvasWidth - 0 - 0);
        regionWOriginY = canvasOriginY + 0;
        regionWHeight = Math.max(0, canvasHeight - 0 - 46);
        regionW = (long) regionWOriginX << 48 | (long) regionWOriginY << 32 | regionWWidth << 16 | regionWHeight;

        // Z is 58 px high with its bottom 18 px above the canvas bottom, so y = 116 - 18 - 58 =
        // 40. N and BO are both carved from Z.
        regionZOriginX = canvasOriginX + 0;
        regionZWidth = Math.max(0, canvasWidth - 0 - 0);
        regionZOriginY = canvasOriginY + canvasHeight - 18 - 58;
        regionZHeight = 58;
        regionZ = (long) regionZOriginX << 48 | (long) regionZOriginY << 32 | regionZWidth << 16 | regionZHeight;

        // N keeps the top of Z and trims 37 px from the bottom, giving (0, 40, 128, 21).
        regionNOriginX = regionZOriginX + 0;
        regionNWidth = Math.max(0, regionZWidth - 0 - 0);
        regionNOriginY = regionZOriginY + 0;
        regionNHeight = Math.max(0, regionZHeight - 0 - 37);
        regionN = (long) regionNOriginX << 48 | (long) regionNOriginY << 32 | regionNWidth << 16 | regionNHeight;

        // A has x = 20, width 128 - 20 - 6 = 102, y = 46 and height 21 - 12 = 9.
        regionAOriginX = regionNOriginX + 20;
        regionAWidth = Math.max(0, regionNWidth - 20 - 6);
        regionAOriginY = regionNOriginY + 6;
        regionAHeight = Math.max(0, regionNHeight - 6 - 6);
        regionA = (long) regionAOriginX << 48 | (long) regionAOriginY << 32 | regionAWidth << 16 | regionAHeight;

        // B is right-anchored 2 px in from N's right edge: x = 128 - 2 - 4 = 122, width 4, height
        // 21 - 14 = 7. AP below is its left counterpart at x = 1.
        regionBOriginX = regionNOriginX + regionNWidth - 2 - 4;
        regionBWidth = 4;
        regionBOriginY = regionNOriginY + 7;
        regionBHeight = Math.max(0, regionNHeight - 7 - 7);
        regionB = (long) regionBOriginX << 48 | (long) regionBOriginY << 32 | regionBWidth << 16 | regionBHeight;

        regionAPOriginX = regionNOriginX + 1;
        regionAPWidth = 4;
        regionAPOriginY = regionNOriginY + 7;
        regionAPHeight = Math.max(0, regionNHeight - 7 - 7);
        regionAP = (long) regionAPOriginX << 48 | (long) regionAPOriginY << 32 | regionAPWidth << 16 | regionAPHeight;

        // AW has a fixed 12 px width at x = 6 and height 21 - 5 - 4 = 12. It therefore sits
        // between AP (x 1 to 4) and A (from x = 20).
        regionAWOriginX = regionNOriginX + 6;
        regionAWWidth = 12;
        regionAWOriginY = regionNOriginY + 5;
        regionAWHeight = Math.max(0, regionNHeight - 5 - 4);
        regionAW = (long) regionAWOriginX << 48 | (long) regionAWOriginY << 32 | regionAWWidth << 16 | regionAWHeight;

        // BO is the top 32 px of Z, giving (0, 40, 128, 32). It overlaps N, and E, K, L, AY and BM
        // are placed inside it.
        regionBOOriginX = regionZOriginX + 0;
        regionBOWidth = Math.max(0, regionZWidth - 0 - 0);
        regionBOOriginY = regionZOriginY + 0;
        regionBOHeight = 32;
        regionBO = (long) regionBOOriginX << 48 | (long) regionBOOriginY << 32 | regionBOWidth << 16 | regionBOHeight;

        // E is the lower part of BO, giving (20, 53, 102, 17). K below shares its x and width but
        // takes the upper part, giving (20, 44, 102, 9).
        regionEOriginX = regionBOOriginX + 20;
        regionEWidth = Math.max(0, regionBOWidth - 20 - 6);
        regionEOriginY = regionBOOriginY + 13;
        regionEHeight = Math.max(0, regionBOHeight - 13 - 2);
        regionE = (long) regionEOriginX << 48 | (long) regionEOriginY << 32 | regionEWidth << 16 | regionEHeight;

        regionKOriginX = regionBOOriginX + 20;
        regionKWidth = Math.max(0, regionBOWidth - 20 - 6);
        regionKOriginY = regionBOOriginY + 4;
        regionKHeight = Math.max(0, regionBOHeight - 4 - 19);
        regionK = (long) regionKOriginX << 48 | (long) regionKOriginY << 32 | regionKWidth << 16 | regionKHeight;

        // x = 128 - 1 - 4 = 123, and height = 32 - 11 - 14 = 7. AY (below) is the matching
        // strip on the left.
        regionLOriginX = regionBOOriginX + regionBOWidth - 1 - 4;
        regionLWidth = 4;
        regionLOriginY = regionBOOriginY + 11;
        regionLHeight = Math.max(0, regionBOHeight - 11 - 14);
        regionL = (long) regionLOriginX << 48 | (long) regionLOriginY << 32 | regionLWidth << 16 | regionLHeight;

        regionAYOriginX = regionBOOriginX + 1;
        regionAYWidth = 4;
        regionAYOriginY = regionBOOriginY + 11;
        regionAYHeight = Math.max(0, regionBOHeight - 11 - 14);
        regionAY = (long) regionAYOriginX << 48 | (long) regionAYOriginY << 32 | regionAYWidth << 16 | regionAYHeight;

        // BM has a fixed width of 12 at x = 6, y = 50 and height 32 - 20 = 12, matching AW's
        // horizontal span.
        regionBMOriginX = regionBOOriginX + 6;
        regionBMWidth = 12;
        regionBMOriginY = regionBOOriginY + 10;
        regionBMHeight = Math.max(0, regionBOHeight - 10 - 10);
        regionBM = (long) regionBMOriginX << 48 | (long) regionBMOriginY << 32 | regionBMWidth << 16 | regionBMHeight;

        // AC sits 5 px from the canvas's right edge and 9 px above its bottom: x = 128 - 5 - 36 =
        // 87 and y = 116 - 9 - 46 = 61. No long packs it.
        regionACOriginX = canvasOriginX + canvasWidth - 5 - 36;
        regionACWidth = 36;
        regionACOriginY = canvasOriginY + canvasHeight - 9 - 46;
        regionACHeight = 46;

        // AD uses the same insets as R, so both are (0, 0, 128, 106). They are still separate
        // fields, so changing one formula leaves the other unchanged.
        regionADOriginX = canvasOriginX + 0;
        regionADWidth = Math.max(0, canvasWidth - 0 - 0);
        regionADOriginY = canvasOriginY + 0;
        regionADHeight = Math.max(0, canvasHeight - 0 - 10);
        regionAD = (long) regionADOriginX << 48 | (long) regionADOriginY << 32 | regionADWidth << 16 | regionADHeight;

        // AG is 33 px high with its bottom 13 px above the canvas bottom, so y = 116 - 13 - 33 =
        // 70. H, O, AE, AR and AX are placed relative to it.
        regionAGOriginX = canvasOriginX + 0;
        regionAGWidth = Math.max(0, canvasWidth - 0 - 0);
        regionAGOriginY = canvasOriginY + canvasHeight - 13 - 33;
        regionAGHeight = 33;
        regionAG = (long) regionAGOriginX << 48 | (long) regionAGOriginY << 32 | regionAGWidth << 16 | regionAGHeight;

        // H is inset 1 px on the left, 2 px on the right and 3 px at top and bottom, giving (1,
        // 73, 125, 27).
        regionHOriginX = regionAGOriginX + 1;
        regionHWidth = Math.max(0, regionAGWidth - 1 - 2);
        regionHOriginY = regionAGOriginY + 3;
        regionHHeight = Math.max(0, regionAGHeight - 3 - 3);
        regionH = (long) regionHOriginX << 48 | (long) regionHOriginY << 32 | regionHWidth << 16 | regionHHeight;

        // O starts 32 px into AG and runs to its right edge, giving (32, 73, 96, 27).
        regionOOriginX = regionAGOriginX + 32;
        regionOWidth = Math.max(0, regionAGWidth - 32 - 0);
        regionOOriginY = regionAGOriginY + 3;
        regionOHeight = Math.max(0, regionAGHeight - 3 - 3);
        regionO = (long) regionOOriginX << 48 | (long) regionOOriginY << 32 | regionOWidth << 16 | regionOHeight;

        // Subtracting -1 adds 1, so AE's x is 0 + 128 + 1 - 32 = 97 and its right edge is at 129,
        // 1 px past the canvas. Likewise its height is 33 + 2 - 2 = 33, starting at y = 68, which
        // is 2 px above AG.
        regionAEOriginX = regionAGOriginX + regionAGWidth - -1 - 32;
        regionAEWidth = 32;
        regionAEOriginY = regionAGOriginY - 2;
        regionAEHeight = Math.max(0, regionAGHeight - -2 - 2);

        // AR starts 1 px left of AG and 11 px above it, giving (-1, 59, 32, 42), where 42 = 33 +
        // 11 - 2.
        regionAROriginX = regionAGOriginX - 1;
        regionARWidth = 32;
        regionAROriginY = regionAGOriginY - 11;
        regionARHeight = Math.max(0, regionAGHeight - -11 - 2);

        // AX is (3, 73, 92, 27). Its 33 px right margin keeps it ending at x = 95, left of AE,
        // which begins at x = 97.
        regionAXOriginX = regionAGOriginX + 3;
        regionAXWidth = Math.max(0, regionAGWidth - 3 - 33);
        regionAXOriginY = regionAGOriginY + 3;
        regionAXHeight = Math.max(0, regionAGHeight - 3 - 3);
        regionAX = (long) regionAXOriginX << 48 | (long) regionAXOriginY << 32 | regionAXWidth << 16 | regionAXHeight;

        // AK shares M's x = 61 and its 7 by 4 size. Only the y differs: 116 - 12 - 4 = 100.
        regionAKWidth = 7;
        regionAKOriginX = canvasOriginX + (canvasWidth - regionAKWidth) * 61 / 121;
        regionAKOriginY = canvasOriginY + canvasHeight - 12 - 4;
        regionAKHeight = 4;
        regionAK = (long) regionAKOriginX << 48 | (long) regionAKOriginY << 32 | regionAKWidth << 16 | regionAKHeight;

        // AN is inset 1 px horizontally with its bottom 16 px above the canvas bottom, giving (1,
        // 88, 126, 12).
        regionANOriginX = canvasOriginX + 1;
        regionANWidth = Math.max(0, canvasWidth - 1 - 1);
        regionANOriginY = canvasOriginY + canvasHeight - 16 - 12;
        regionANHeight = 12;
        regionAN = (long) regionANOriginX << 48 | (long) regionANOriginY << 32 | regionANWidth << 16 | regionANHeight;

        // AQ is the top 9 px of the canvas. AH, AL and AO are built from it.
        regionAQOriginX = canvasOriginX + 0;
        regionAQWidth = Math.max(0, canvasWidth - 0 - 0);
        regionAQOriginY = canvasOriginY + 0;
        regionAQHeight = 9;
        regionAQ = (long) regionAQOriginX << 48 | (long) regionAQOriginY << 32 | regionAQWidth << 16 | regionAQHeight;

        // AH is right-aligned in AQ at x = 128 - 0 - 42 = 86. Subtracting -4 adds 4, so its height
        // is 9 - 1 + 4 = 12, and it ends at y = 13, which is 4 px below AQ's bottom.
        regionAHOriginX = regionAQOriginX + regionAQWidth - 0 - 42;
        regionAHWidth = 42;
        regionAHOriginY = regionAQOriginY + 1;
        regionAHHeight = Math.max(0, regionAQHeight - 1 - -4);

        // AV takes the left 42 - 30 = 12 px of AH at the same y and height, giving (86, 1, 12,
        // 12).
        regionAVOriginX = regionAHOriginX + 0;
        regionAVWidth = Math.max(0, regionAHWidth - 0 - 30);
        regionAVOriginY = regionAHOriginY + 0;
        regionAVHeight = Math.max(0, regionAHHeight - 0 - 0);
        regionAV = (long) regionAVOriginX << 48 | (long) regionAVOriginY << 32 | regionAVWidth << 16 | regionAVHeight;

        // AL is a 12 by 12 box at (1, 1). Its height, 9 - 1 + 4 = 12, is computed the same way as
        // AH's.
        regionALOriginX = regionAQOriginX + 1;
        regionALWidth = 12;
        regionALOriginY = regionAQOriginY + 1;
        regionALHeight = Math.max(0, regionAQHeight - 1 - -4);
        regionAL = (long) regionALOriginX << 48 | (long) regionALOriginY << 32 | regionALWidth << 16 | regionALHeight;

        // AO has x = 14, width 128 - 14 = 114, y = 2 and height 9 - 2 + 3 = 10, so it also extends
        // past AQ's bottom.
        regionAOOriginX = regionAQOriginX + 14;
        regionAOWidth = Math.max(0, regionAQWidth - 14 - 0);
        regionAOOriginY = regionAQOriginY + 2;
        regionAOHeight = Math.max(0, regionAQHeight - 2 - -3);
        regionAO = (long) regionAOOriginX << 48 | (long) regionAOOriginY << 32 | regionAOWidth << 16 | regionAOHeight;

        // AT is a 2 px high line across the canvas at y = 16.
        regionATOriginX = canvasOriginX + 0;
        regionATWidth = Math.max(0, canvasWidth - 0 - 0);
        regionATOriginY = canvasOriginY + 16;
        regionATHeight = 2;
        regionAT = (long) regionATOriginX << 48 | (long) regionATOriginY << 32 | regionATWidth << 16 | regionATHeight;

        // AU is the bottom 12 px of the canvas, at y = 116 - 12 = 104. AB and BC are derived from
        // it.
        regionAUOriginX = canvasOriginX + 0;
        regionAUWidth = Math.max(0, canvasWidth - 0 - 0);
        regionAUOriginY = canvasOriginY + canvasHeight - 0 - 12;
        regionAUHeight = 12;
        regionAU = (long) regionAUOriginX << 48 | (long) regionAUOriginY << 32 | regionAUWidth << 16 | regionAUHeight;

        // AB is AU inset 1 px on the left and right, giving (1, 104, 126, 12).
        regionABOriginX = regionAUOriginX + 1;
        regionABWidth = Math.max(0, regionAUWidth - 1 - 1);
        regionABOriginY = regionAUOriginY + 0;
        regionABHeight = Math.max(0, regionAUHeight - 0 - 0);
        regionAB = (long) regionABOriginX << 48 | (long) regionABOriginY << 32 | regionABWidth << 16 | regionABHeight;

        // BC keeps AB's x, y and height but has a fixed width of 63, about the left half of AB.
        regionBCOriginX = regionABOriginX + 0;
        regionBCWidth = 63;
        regionBCOriginY = regionABOriginY + 0;
        regionBCHeight = Math.max(0, regionABHeight - 0 - 0);

        // Builds the rectangle packed into regionBB, which is (0, 2, 128, 14). It is separate from
        // the regionBB* fields set from BA below.
        regionBBBaseX = canvasOriginX + 0;
        regionBBBaseWidth = Math.max(0, canvasWidth - 0 - 0);
        regionBBBaseY = canvasOriginY + 2;
        regionBBBaseHeight = 14;
        regionBB = (long) regionBBBaseX << 48 | (long) regionBBBaseY << 32 | regionBBBaseWidth << 16 | regionBBBaseHeight;

        // P insets the Base rectangle by 1 px horizontally, giving (1, 2, 126, 14).
        regionPOriginX = regionBBBaseX + 1;
        regionPWidth = Math.max(0, regionBBBaseWidth - 1 - 1);
        regionPOriginY = regionBBBaseY + 0;
        regionPHeight = Math.max(0, regionBBBaseHeight - 0 - 0);
        regionP = (long) regionPOriginX << 48 | (long) regionPOriginY << 32 | regionPWidth << 16 | regionPHeight;

        // BI starts 4 px above the canvas. Subtracting -4 adds those 4 px to the height, 116 + 4 =
        // 120, so its bottom matches the canvas bottom.
        regionBIOriginX = canvasOriginX + 0;
        regionBIWidth = Math.max(0, canvasWidth - 0 - 0);
        regionBIOriginY = canvasOriginY - 4;
        regionBIHeight = Math.max(0, canvasHeight - -4 - 0);

        // BJ is the top 2 px strip of the canvas.
        regionBJOriginX = canvasOriginX + 0;
        regionBJWidth = Math.max(0, canvasWidth - 0 - 0);
        regionBJOriginY = canvasOriginY + 0;
        regionBJHeight = 2;
        regionBJ = (long) regionBJOriginX << 48 | (long) regionBJOriginY << 32 | regionBJWidth << 16 | regionBJHeight;

        // BK repeats BI's formulas exactly, and BN below does the same.
        regionBKOriginX = canvasOriginX + 0;
        regionBKWidth = Math.max(0, canvasWidth - 0 - 0);
        regionBKOriginY = canvasOriginY - 4;
        regionBKHeight = Math.max(0, canvasHeight - -4 - 0);

        regionBNOriginX = canvasOriginX + 0;
        regionBNWidth = Math.max(0, canvasWidth - 0 - 0);
        regionBNOriginY = canvasOriginY - 4;
        regionBNHeight = Math.max(0, canvasHeight - -4 - 0);

        // BQ is 59 px high with its bottom 17 px above the canvas bottom, so y = 116 - 17 - 59 =
        // 40. AZ, BA and BL are placed inside it.
        regionBQOriginX = canvasOriginX + 0;
        regionBQWidth = Math.max(0, canvasWidth - 0 - 0);
        regionBQOriginY = canvasOriginY + canvasHeight - 17 - 59;
        regionBQHeight = 59;
        regionBQ = (long) regionBQOriginX << 48 | (long) regionBQOriginY << 32 | regionBQWidth << 16 | regionBQHeight;

        // AZ has x = 2, width 128 - 3 = 125, y = 40 + 23 = 63 and height 59 - 49 = 10.
        regionAZOriginX = regionBQOriginX + 2;
        regionAZWidth = Math.max(0, regionBQWidth - 2 - 1);
        regionAZOriginY = regionBQOriginY + 23;
        regionAZHeight = Math.max(0, regionBQHeight - 23 - 26);

        regionBAOriginX = regionBQOriginX + 2;
        regionBAWidth = Math.max(0, regionBQWidth - 2 - 1);
        // BA starts at y = 75 with height 59 - 35 - 11 = 13. BB (below) insets it by 1 px per
        // side, so BA must be set first.
        regionBAOriginY = regionBQOriginY + 35;
        regionBAHeight = Math.max(0, regionBQHeight - 35 - 11);

        // These fields inset BA by 1 px on every side, giving (3, 76, 123, 11). The packed
        // regionBB is not built from them.
        regionBBOriginX = regionBAOriginX + 1;
        regionBBWidth = Math.max(0, regionBAWidth - 1 - 1);
        regionBBOriginY = regionBAOriginY + 1;
        regionBBHeight = Math.max(0, regionBAHeight - 1 - 1);

        // BL insets BQ by 1 px on every side, giving (1, 41, 126, 57).
        regionBLOriginX = regionBQOriginX + 1;
        regionBLWidth = Math.max(0, regionBQWidth - 1 - 1);
        regionBLOriginY = regionBQOriginY + 1;
        regionBLHeight = Math.max(0, regionBQHeight - 1 - 1);
        regionBL = (long) regionBLOriginX << 48 | (long) regionBLOriginY << 32 | regionBLWidth << 16 | regionBLHeight;

        // X, BD and BH are set from literal values, not from the canvas, so changing canvasWidth
        // or canvasHeight leaves them as they are. X is (4, 10, 121, 11) and BD is (8, 41, 112,
        // 11).
        regionXOriginX = 4;
        regionXWidth = 121;
        regionXOriginY = 10;
        regionXHeight = 11;

        regionBDOriginX = 8;
        regionBDWidth = 112;
        regionBDOriginY = 41;
        regionBDHeight = 11;

        // BH is (0, -12, 128, 128). It begins 12 px above the canvas and is taller than the 116 px
        // canvas.
        regionBHOriginX = 0;
        regionBHWidth = 128;
        regionBHOriginY = -12;
        regionBHHeight = 128;
    }
}
