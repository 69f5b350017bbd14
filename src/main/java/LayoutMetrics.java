/**
 * Computes, once during class initialisation, the screen rectangles of a fixed-size layout and
 * publishes them as public static fields. Each rectangle comes from the screen origin and size or
 * from a parent rectangle computed earlier, by inset margins, fixed sizes anchored to an edge, or
 * a fractional share of the free width. Widths and heights that would fall below zero are clamped
 * to 0. Many rectangles are also packed into a long with four 16-bit slots. The static block runs
 * once, so reassigning baseX, screenWidth or a parent field afterwards recomputes nothing, and
 * each child must be computed after the parent it reads.
 */
public final class LayoutMetrics {
    /**
     * Part groups are four plain ints with no packed long, so their rectangle exists only in these
     * fields.
     */
    public static int part12Left;
    public static int part12Top;
    public static int part12Width;
    public static int part12Height;
    public static int part13Left;
    public static int part13Top;
    public static int part13Width;
    public static int part13Height;
    /**
     * Packed groups pair the four ints with a long that the static block builds from them. The
     * long and the ints agree only until one of them is reassigned.
     */
    public static int packedRectALeft;
    public static int packedRectATop;
    public static int packedRectAWidth;
    public static int packedRectAHeight;
    public static long packedRectA;
    public static int packedRectBLeft;
    public static int packedRectBTop;
    public static int packedRectBWidth;
    public static int packedRectBHeight;
    public static long packedRectB;
    public static int part17Left;
    public static int part17Top;
    public static int part17Width;
    public static int part17Height;
    public static int healthTextBoxLeft;
    public static int healthTextBoxTop;
    public static int healthTextBoxWidth;
    public static int healthTextBoxHeight;
    public static long healthTextBox;
    /**
     * The origin and screen size must stay declared above screenRect. Static initialisers run in
     * text order, and a field read before its own initialiser sees 0. With the defaults, every
     * rectangle is in screen pixels counted from 0, 0.
     */
    public static int baseX = 0;
    public static int baseY = 0;
    /**
     * The 176 by 220 screen is the base of every rectangle except titleTextBox and G2. Math.max
     * keeps the size at 0 or above, the same clamp the static block applies to derived sizes.
     */
    public static int screenWidth = Math.max(0, 176);
    public static int screenHeight = Math.max(0, 220);
    /**
     * With origin 0, 0 this packs to 176 << 16 | 220 = 11534556. The static block sits below all
     * these initialisers in text order, so it reads 176 and 220 rather than 0.
     */
    public static long screenRect = ((long) baseX << 48) | ((long) baseY << 32) | (((long) screenWidth) << 16) | ((long) screenHeight);
    public static int packedRectELeft;
    public static int packedRectETop;
    public static int packedRectEWidth;
    public static int packedRectEHeight;
    public static long packedRectE;
    public static int packedRectFLeft;
    public static int packedRectFTop;
    public static int packedRectFWidth;
    public static int packedRectFHeight;
    public static long packedRectF;
    public static int packedRectGLeft;
    public static int packedRectGTop;
    public static int packedRectGWidth;
    public static int packedRectGHeight;
    public static long packedRectG;
    public static int part4Left;
    public static int part4Top;
    public static int part4Width;
    public static int part4Height;
    public static int part18Left;
    public static int part18Top;
    public static int part18Width;
    public static int part18Height;
    public static int part19Left;
    public static int part19Top;
    public static int part19Width;
    public static int part19Height;
    public static int packedRectHLeft;
    public static int packedRectHTop;
    public static int packedRectHWidth;
    public static int packedRectHHeight;
    public static long packedRectH;
    public static int part11Left;
    public static int part11Top;
    public static int part11Width;
    public static int part11Height;
    public static int packedRectILeft;
    public static int packedRectITop;
    public static int packedRectIWidth;
    public static int packedRectIHeight;
    public static long packedRectI;
    public static int packedRectJLeft;
    public static int packedRectJTop;
    public static int packedRectJWidth;
    public static int packedRectJHeight;
    public static long packedRectJ;
    public static int packedRectKLeft;
    public static int packedRectKTop;
    public static int packedRectKWidth;
    public static int packedRectKHeight;
    public static long packedRectK;
    public static int contentAreaLeft;
    public static int contentAreaTop;
    public static int contentAreaWidth;
    public static int contentAreaHeight;
    public static long contentArea;
    public static int part1Left;
    public static int part1Top;
    public static int part1Width;
    public static int part1Height;
    public static int part2Left;
    public static int part2Width;
    public static int part2Top;
    public static int part2Height;
    public static int menuBoxLeft;
    public static int menuBoxTop;
    public static int menuBoxWidth;
    public static int menuBoxHeight;
    public static long menuBox;
    public static int movesTextBoxLeft;
    public static int movesTextBoxTop;
    public static int movesTextBoxWidth;
    public static int movesTextBoxHeight;
    public static long movesTextBox;
    public static int part9Left;
    public static int part9Top;
    public static int part9Width;
    public static int part9Height;
    public static int titleTextBoxLeft;
    public static int titleTextBoxTop;
    public static int titleTextBoxWidth;
    public static int titleTextBoxHeight;
    public static long titleTextBox;
    public static int part3Left;
    public static int part3Top;
    public static int part3Width;
    public static int part3Height;
    public static int part10Left;
    public static int part10Top;
    public static int part10Width;
    public static int part10Height;
    public static int menuListLeft;
    public static int menuListTop;
    public static int menuListWidth;
    public static int menuListHeight;
    public static long menuList;
    public static int packedRectQLeft;
    public static int packedRectQTop;
    public static int packedRectQWidth;
    public static int packedRectQHeight;
    public static long packedRectQ;
    public static int part22Left;
    public static int part22Top;
    public static int part22Width;
    public static int part22Height;
    public static int packedRectRLeft;
    public static int packedRectRTop;
    public static int packedRectRWidth;
    public static int packedRectRHeight;
    public static long packedRectR;
    public static int part23Left;
    public static int part23Top;
    public static int part23Width;
    public static int part23Height;
    public static int packedRectSLeft;
    public static int packedRectSTop;
    public static int packedRectSWidth;
    public static int packedRectSHeight;
    public static long packedRectS;
    public static int packedRectTLeft;
    public static int packedRectTTop;
    public static int packedRectTWidth;
    public static int packedRectTHeight;
    public static long packedRectT;
    public static int part25Left;
    public static int part25Top;
    public static int part25Width;
    public static int part25Height;
    public static int part5Left;
    public static int part5Top;
    public static int part5Width;
    public static int part5Height;
    public static int packedRectULeft;
    public static int packedRectUTop;
    public static int packedRectUWidth;
    public static int packedRectUHeight;
    public static long packedRectU;
    public static int packedRectVLeft;
    public static int packedRectVTop;
    public static int packedRectVWidth;
    public static int packedRectVHeight;
    public static long packedRectV;
    public static int unitIconBoxLeft;
    public static int unitIconBoxTop;
    public static int unitIconBoxWidth;
    public static int unitIconBoxHeight;
    public static long unitIconBox;
    public static int titleBarLeft;
    public static int titleBarTop;
    public static int titleBarWidth;
    public static int titleBarHeight;
    public static long titleBar;
    public static int packedRectYLeft;
    public static int packedRectYTop;
    public static int packedRectYWidth;
    public static int packedRectYHeight;
    public static long packedRectY;
    public static int unitNameBoxLeft;
    public static int unitNameBoxTop;
    public static int unitNameBoxWidth;
    public static int unitNameBoxHeight;
    public static long unitNameBox;
    public static int part14Left;
    public static int part14Top;
    public static int part14Width;
    public static int part14Height;
    public static int packedRectA2Left;
    public static int packedRectA2Top;
    public static int packedRectA2Width;
    public static int packedRectA2Height;
    public static long packedRectA2;
    public static int part24Left;
    public static int part24Top;
    public static int part24Width;
    public static int part24Height;
    public static int part6Left;
    public static int part6Top;
    public static int part6Width;
    public static int part6Height;
    public static int packedRectB2Left;
    public static int packedRectB2Top;
    public static int packedRectB2Width;
    public static int packedRectB2Height;
    public static long packedRectB2;
    public static int packedRectC2Left;
    public static int packedRectC2Top;
    public static int packedRectC2Width;
    public static int packedRectC2Height;
    public static long packedRectC2;
    public static int equipSlotLeft;
    public static int equipSlotTop;
    public static int equipSlotWidth;
    public static int equipSlotHeight;
    public static long equipSlot;
    public static int part15Left;
    public static int part15Top;
    public static int part15Width;
    public static int part15Height;
    public static int packedRectE2Left;
    public static int packedRectE2Top;
    public static int packedRectE2Width;
    public static int packedRectE2Height;
    public static long packedRectE2;
    public static int part20Left;
    public static int part20Top;
    public static int part20Width;
    public static int part20Height;
    public static int part30Left;
    public static int part30Top;
    public static int part30Width;
    public static int part30Height;
    public static int part31Left;
    public static int part31Top;
    public static int part31Width;
    public static int part31Height;
    public static int packedRectF2Left;
    public static int packedRectF2Top;
    public static int packedRectF2Width;
    public static int packedRectF2Height;
    public static long packedRectF2;
    public static int part26Left;
    public static int part26Top;
    public static int part26Width;
    public static int part26Height;
    public static int packedRectG2Left;
    public static int packedRectG2Top;
    public static int packedRectG2Width;
    public static int packedRectG2Height;
    public static long packedRectG2;
    public static int part7Left;
    public static int part7Top;
    public static int part7Width;
    public static int part7Height;
    public static int part8Left;
    public static int part8Top;
    public static int part8Width;
    public static int part8Height;
    public static int menuRowLeft;
    public static int menuRowTop;
    public static int menuRowWidth;
    public static int menuRowHeight;
    public static long menuRow;
    public static int part32Left;
    public static int part32Top;
    public static int part32Width;
    public static int part32Height;
    public static int part27Left;
    public static int part27Top;
    public static int part27Width;
    public static int part27Height;
    public static int packedRectI2Left;
    public static int packedRectI2Top;
    public static int packedRectI2Width;
    public static int packedRectI2Height;
    public static long packedRectI2;
    public static int part28Left;
    public static int part28Top;
    public static int part28Width;
    public static int part28Height;
    public static int packedRectJ2Left;
    public static int packedRectJ2Top;
    public static int packedRectJ2Width;
    public static int packedRectJ2Height;
    public static long packedRectJ2;
    public static int part21Left;
    public static int part21Top;
    public static int part21Width;
    public static int part21Height;
    public static int part29Left;
    public static int part29Top;
    public static int part29Width;
    public static int part29Height;
    public static int part16Left;
    public static int part16Top;
    public static int part16Width;
    public static int part16Height;
    public static int packedRectK2Left;
    public static int packedRectK2Top;
    public static int packedRectK2Width;
    public static int packedRectK2Height;
    public static long packedRectK2;
    public static int packedRectL2Left;
    public static int packedRectL2Top;
    public static int packedRectL2Width;
    public static int packedRectL2Height;
    public static long packedRectL2;

    // Each packed rectangle holds left, top, width and height in 16-bit slots, left in the highest.
    static {
        // B sits 39 rows up from the bottom with 9-pixel side margins: top 220 - 39 - 12 = 169,
        // width 176 - 18 = 158. It ends at row 181, where Y begins, and both are anchored to the
        // bottom, so they stay adjacent for any screenHeight.
        packedRectBLeft = baseX + 9;
        packedRectBWidth = Math.max(0, screenWidth - 9 - 9);
        packedRectBTop = baseY + screenHeight - 39 - 12;
        packedRectBHeight = 12;
        // Each part must lie in 0 to 65535 to be read back from its own slot, for example left as
        // (int) (packedRectB >>> 48) and height as (int) (packedRectB & 0xFFFF). Here that gives 9
        // and 12.
        packedRectB = ((long) packedRectBLeft << 48) | ((long) packedRectBTop << 32) | (((long) packedRectBWidth) << 16) | ((long) packedRectBHeight);

        // E spans the full width from row 13 down to 205, leaving the bottom 15 rows that C2 fills
        // later: height 220 - 13 - 15 = 192.
        packedRectELeft = baseX + 0;
        packedRectEWidth = Math.max(0, screenWidth - 0 - 0);
        packedRectETop = baseY + 13;
        packedRectEHeight = Math.max(0, screenHeight - 13 - 15);
        packedRectE = ((long) packedRectELeft << 48) | ((long) packedRectETop << 32) | (((long) packedRectEWidth) << 16) | ((long) packedRectEHeight);

        // G is a 45-row band with top 220 - 159 - 45 = 16, so at the default height it starts
        // where A2 ends. The part1 to part3 lines read G's fields and must stay below it.
        packedRectGLeft = baseX + 0;
        packedRectGWidth = Math.max(0, screenWidth - 0 - 0);
        packedRectGTop = baseY + screenHeight - 159 - 45;
        packedRectGHeight = 45;
        packedRectG = ((long) packedRectGLeft << 48) | ((long) packedRectGTop << 32) | (((long) packedRectGWidth) << 16) | ((long) packedRectGHeight);

        // Subtracting a negative margin adds to the size: part1's height is 45 - 37 + 15 = 23, so
        // it runs from row 53 to 76, 15 rows past G's bottom at 61. Left 52, width 176 - 56 = 120.
        part1Left = packedRectGLeft + 52;
        part1Width = Math.max(0, packedRectGWidth - 52 - 4);
        part1Top = packedRectGTop + 37;
        part1Height = Math.max(0, packedRectGHeight - 37 - -15);
        // part2 is 32 by 32 at 4, 41. Its -12 margin lets it overhang G's bottom by 12 rows.
        part2Left = packedRectGLeft + 4;
        part2Width = 32;
        part2Top = packedRectGTop + 25;
        part2Height = Math.max(0, packedRectGHeight - 25 - -12);
        // part3 keeps an 8-row margin inside G: top 41, height 45 - 25 - 8 = 12, left 39, width
        // 133.
        part3Left = packedRectGLeft + 39;
        part3Width = Math.max(0, packedRectGWidth - 39 - 4);
        part3Top = packedRectGTop + 25;
        part3Height = Math.max(0, packedRectGHeight - 25 - 8);

        {
            // part4 takes 23/47 of the free width: (176 - 129) * 23 / 47 = 23. On a screen
            // narrower than 129 the offset turns negative and Java division rounds toward zero.
            // For example, 126 gives -69 / 47 = -1, a left one pixel before baseX.
            int widthOffsetA = screenWidth - 129;
            int scaledOffsetA = widthOffsetA * 23 / 47;
            part4Left = baseX + scaledOffsetA;
        }
        part4Width = 129;
        // Top is 220 - 87 - 63 = 70, bottom 133. The 129 by 63 size is fixed and not clamped.
        part4Top = baseY + screenHeight - 87 - 63;
        part4Height = 63;
        // part5 and part8 mirror each other. part5 is 10 in from part4's left at 33, part8 10 in
        // from its right at 137, and both are 5 by 9 at top 127, ending 3 rows below part4. The
        // width 129 - 10 - 114 = 5 holds only while part4 is 129 wide.
        part5Left = part4Left + 10;
        part5Width = Math.max(0, part4Width - 10 - 114);
        part5Top = part4Top + 57;
        part5Height = Math.max(0, part4Height - 57 - -3);
        // part6 is 32 by 32 at 73, 95.
        part6Left = part4Left + 50;
        part6Width = Math.max(0, part4Width - 50 - 47);
        part6Top = part4Top + 25;
        part6Height = Math.max(0, part4Height - 25 - 6);
        // part7 is 128 wide at 24. Its height is 63 - 62 + 25 = 26, so it starts one row above
        // part4's bottom at 132 and runs to 158.
        part7Left = part4Left + 1;
        part7Width = Math.max(0, part4Width - 1 - 0);
        part7Top = part4Top + 62;
        part7Height = Math.max(0, part4Height - 62 - -25);
        part8Left = part4Left + 114;
        part8Width = Math.max(0, part4Width - 114 - 10);
        part8Top = part4Top + 57;
        part8Height = Math.max(0, part4Height - 57 - -3);

        {
            // (176 - 9) * 85 / 167 = 85, so H and V land at left 85, the same column as S and U at
            // the default width. H's top is 220 - 160 - 5 = 55.
            int widthOffsetB = screenWidth - 9;
            int scaledOffsetB = widthOffsetB * 85 / 167;
            packedRectHLeft = baseX + scaledOffsetB;
        }
        packedRectHWidth = 9;
        packedRectHTop = baseY + screenHeight - 160 - 5;
        packedRectHHeight = 5;
        packedRectH = ((long) packedRectHLeft << 48) | ((long) packedRectHTop << 32) | (((long) packedRectHWidth) << 16) | ((long) packedRectHHeight);

        // contentArea: top 16, height 220 - 16 - 15 = 189, ending at 205 like E. Its top equals
        // A2's height of 16.
        contentAreaLeft = baseX + 0;
        contentAreaWidth = Math.max(0, screenWidth - 0 - 0);
        contentAreaTop = baseY + 16;
        contentAreaHeight = Math.max(0, screenHeight - 16 - 15);
        contentArea = ((long) contentAreaLeft << 48) | ((long) contentAreaTop << 32) | (((long) contentAreaWidth) << 16) | ((long) contentAreaHeight);

        // healthTextBox is anchored to contentArea's bottom right: left 176 - 6 - 57 = 113, top
        // 16 + 189 - 2 - 9 = 194. movesTextBox shares this top, 5 in from contentArea's left.
        healthTextBoxLeft = contentAreaLeft + contentAreaWidth - 6 - 57;
        healthTextBoxWidth = 57;
        healthTextBoxTop = contentAreaTop + contentAreaHeight - 2 - 9;
        healthTextBoxHeight = 9;
        healthTextBox = ((long) healthTextBoxLeft << 48) | ((long) healthTextBoxTop << 32) | (((long) healthTextBoxWidth) << 16) | ((long) healthTextBoxHeight);

        movesTextBoxLeft = contentAreaLeft + 5;
        movesTextBoxWidth = 22;
        movesTextBoxTop = contentAreaTop + contentAreaHeight - 2 - 9;
        movesTextBoxHeight = 9;
        movesTextBox = ((long) movesTextBoxLeft << 48) | ((long) movesTextBoxTop << 32) | (((long) movesTextBoxWidth) << 16) | ((long) movesTextBoxHeight);

        // titleBar spans contentArea's width for 23 rows, from 24 to 47. Its height is fixed
        // rather than taken from contentArea, so it is not clamped when contentArea shrinks.
        titleBarLeft = contentAreaLeft + 0;
        titleBarWidth = Math.max(0, contentAreaWidth - 0 - 0);
        titleBarTop = contentAreaTop + 8;
        titleBarHeight = 23;
        titleBar = ((long) titleBarLeft << 48) | ((long) titleBarTop << 32) | (((long) titleBarWidth) << 16) | ((long) titleBarHeight);

        {
            // (176 - 130) * 23 / 46 = 23, which splits the free width evenly. With an odd free
            // width the division rounds down. menuBox top is 220 - 46 - 122 = 52.
            int widthOffsetC = screenWidth - 130;
            int scaledOffsetC = widthOffsetC * 23 / 46;
            menuBoxLeft = baseX + scaledOffsetC;
        }
        menuBoxWidth = 130;
        menuBoxTop = baseY + screenHeight - 46 - 122;
        menuBoxHeight = 122;
        menuBox = ((long) menuBoxLeft << 48) | ((long) menuBoxTop << 32) | (((long) menuBoxWidth) << 16) | ((long) menuBoxHeight);

        // menuList is menuBox minus 10 rows at top and bottom: top 62, height 102.
        menuListLeft = menuBoxLeft + 0;
        menuListWidth = Math.max(0, menuBoxWidth - 0 - 0);
        menuListTop = menuBoxTop + 10;
        menuListHeight = Math.max(0, menuBoxHeight - 10 - 10);
        menuList = ((long) menuListLeft << 48) | ((long) menuListTop << 32) | (((long) menuListWidth) << 16) | ((long) menuListHeight);

        // A and K2 sit at opposite sides of menuList. Each is 4 wide and 7 high at top 67, with A
        // at left 25 and K2 at left 147. The margins 2 + 124 leave 130 - 126 = 4 only while
        // menuList is 130 wide.
        packedRectALeft = menuListLeft + 2;
        packedRectAWidth = Math.max(0, menuListWidth - 2 - 124);
        packedRectATop = menuListTop + 5;
        packedRectAHeight = Math.max(0, menuListHeight - 5 - 90);
        packedRectA = ((long) packedRectALeft << 48) | ((long) packedRectATop << 32) | (((long) packedRectAWidth) << 16) | ((long) packedRectAHeight);

        // menuRow keeps menuList's top 16 rows (102 - 86). K insets it by 7 sideways and 1
        // vertically, giving 116 by 14.
        menuRowLeft = menuListLeft + 0;
        menuRowWidth = Math.max(0, menuListWidth - 0 - 0);
        menuRowTop = menuListTop + 0;
        menuRowHeight = Math.max(0, menuListHeight - 0 - 86);
        menuRow = ((long) menuRowLeft << 48) | ((long) menuRowTop << 32) | (((long) menuRowWidth) << 16) | ((long) menuRowHeight);

        packedRectKLeft = menuRowLeft + 7;
        packedRectKWidth = Math.max(0, menuRowWidth - 7 - 7);
        packedRectKTop = menuRowTop + 1;
        packedRectKHeight = Math.max(0, menuRowHeight - 1 - 1);
        packedRectK = ((long) packedRectKLeft << 48) | ((long) packedRectKTop << 32) | (((long) packedRectKWidth) << 16) | ((long) packedRectKHeight);

        // K2 is A with its margins swapped, 124 on the left and 2 on the right. Like A, menuRow
        // and K, it reads menuList, which reads menuBox, so this whole chain must stay after
        // menuBox in the block.
        packedRectK2Left = menuListLeft + 124;
        packedRectK2Width = Math.max(0, menuListWidth - 124 - 2);
        packedRectK2Top = menuListTop + 5;
        packedRectK2Height = Math.max(0, menuListHeight - 5 - 90);
        packedRectK2 = ((long) packedRectK2Left << 48) | ((long) packedRectK2Top << 32) | (((long) packedRectK2Width) << 16) | ((long) packedRectK2Height);

        // S and U are both 9 by 5 at left 85, 4 from menuBox's bottom and top respectively: S at
        // top 165, U at top 56. A smaller menuBox clamps both sizes to 0.
        packedRectSLeft = menuBoxLeft + 62;
        packedRectSWidth = Math.max(0, menuBoxWidth - 62 - 59);
        packedRectSTop = menuBoxTop + 113;
        packedRectSHeight = Math.max(0, menuBoxHeight - 113 - 4);
        packedRectS = ((long) packedRectSLeft << 48) | ((long) packedRectSTop << 32) | (((long) packedRectSWidth) << 16) | ((long) packedRectSHeight);

        packedRectULeft = menuBoxLeft + 62;
        packedRectUWidth = Math.max(0, menuBoxWidth - 62 - 59);
        packedRectUTop = menuBoxTop + 4;
        packedRectUHeight = Math.max(0, menuBoxHeight - 4 - 113);
        packedRectU = ((long) packedRectULeft << 48) | ((long) packedRectUTop << 32) | (((long) packedRectUWidth) << 16) | ((long) packedRectUHeight);

        // part9 covers the full width from row 13, with height 220 - 13 - 77 = 130, ending at row
        // 143.
        part9Left = baseX + 0;
        part9Width = Math.max(0, screenWidth - 0 - 0);
        part9Top = baseY + 13;
        part9Height = Math.max(0, screenHeight - 13 - 77);
        // part10's top is 220 - 26 - 106 = 88 and its bottom 194, the same as L2's. part11 is
        // part10's top 26 rows, 88 to 114, and parts 12 to 15 are placed inside part11.
        part10Left = baseX + 0;
        part10Width = Math.max(0, screenWidth - 0 - 0);
        part10Top = baseY + screenHeight - 26 - 106;
        part10Height = 106;
        part11Left = part10Left + 0;
        part11Width = Math.max(0, part10Width - 0 - 0);
        part11Top = part10Top + 0;
        part11Height = Math.max(0, part10Height - 0 - 80);
        // part12 is 120 by 12 at 42, 95, kept 7 rows from part11's top and bottom.
        part12Left = part11Left + 42;
        part12Width = Math.max(0, part11Width - 42 - 14);
        part12Top = part11Top + 7;
        part12Height = Math.max(0, part11Height - 7 - 7);
        // part13 is right-anchored at 176 - 3 - 5 = 168, while part14 sits at left 5. Both are 5
        // by 9 at top 96, so their side margins differ, 3 against 5.
        part13Left = part11Left + part11Width - 3 - 5;
        part13Width = 5;
        part13Top = part11Top + 8;
        part13Height = Math.max(0, part11Height - 8 - 9);
        part14Left = part11Left + 5;
        part14Width = 5;
        part14Top = part11Top + 8;
        part14Height = Math.max(0, part11Height - 8 - 9);
        // part15 is 16 by 16 at 20, 92, from height 26 - 4 - 6 = 16.
        part15Left = part11Left + 20;
        part15Width = 16;
        part15Top = part11Top + 4;
        part15Height = Math.max(0, part11Height - 4 - 6);
        // part16 is part10's top 44 rows, 88 to 132, overlapping all of part11. Parts 17 to 21 are
        // placed inside it.
        part16Left = part10Left + 0;
        part16Width = Math.max(0, part10Width - 0 - 0);
        part16Top = part10Top + 0;
        part16Height = 44;
        // part17 and part18 share left 40 and width 176 - 53 = 123. part18 is 12 rows at 93 and
        // part17 23 rows at 105.
        part17Left = part16Left + 40;
        part17Width = Math.max(0, part16Width - 40 - 13);
        part17Top = part16Top + 17;
        part17Height = Math.max(0, part16Height - 17 - 4);
        part18Left = part16Left + 40;
        part18Width = Math.max(0, part16Width - 40 - 13);
        part18Top = part16Top + 5;
        part18Height = Math.max(0, part16Height - 5 - 27);
        // part19 at 168 and part20 at 6 are both 5 by 9 at top 104, from height 44 - 16 - 19 = 9.
        part19Left = part16Left + part16Width - 3 - 5;
        part19Width = 5;
        part19Top = part16Top + 16;
        part19Height = Math.max(0, part16Height - 16 - 19);
        part20Left = part16Left + 6;
        part20Width = 5;
        part20Top = part16Top + 16;
        part20Height = Math.max(0, part16Height - 16 - 19);
        // part21 is 16 by 16 at 17, 100.
        part21Left = part16Left + 17;
        part21Width = 16;
        part21Top = part16Top + 12;
        part21Height = Math.max(0, part16Height - 12 - 16);
        // part22 is anchored bottom right: left 176 - 10 - 36 = 130, top 220 - 31 - 47 = 142,
        // reaching row 189.
        part22Left = baseX + screenWidth - 10 - 36;
        part22Width = 36;
        part22Top = baseY + screenHeight - 31 - 47;
        part22Height = 47;

        // R covers rows 0 to 205, stopping at C2's top like E and contentArea.
        packedRectRLeft = baseX + 0;
        packedRectRWidth = Math.max(0, screenWidth - 0 - 0);
        packedRectRTop = baseY + 0;
        packedRectRHeight = Math.max(0, screenHeight - 0 - 15);
        packedRectR = ((long) packedRectRLeft << 48) | ((long) packedRectRTop << 32) | (((long) packedRectRWidth) << 16) | ((long) packedRectRHeight);

        // T's top is 220 - 23 - 54 = 143 and its bottom 197. F, I, E2, part23 and part24 read T
        // and must follow it.
        packedRectTLeft = baseX + 0;
        packedRectTWidth = Math.max(0, screenWidth - 0 - 0);
        packedRectTTop = baseY + screenHeight - 23 - 54;
        packedRectTHeight = 54;
        packedRectT = ((long) packedRectTLeft << 48) | ((long) packedRectTTop << 32) | (((long) packedRectTWidth) << 16) | ((long) packedRectTHeight);

        packedRectFLeft = packedRectTLeft + 6;
        packedRectFWidth = Math.max(0, packedRectTWidth - 6 - 5);
        packedRectFTop = packedRectTTop + 6;
        packedRectFHeight = Math.max(0, packedRectTHeight - 6 - 5);
        packedRectF = ((long) packedRectFLeft << 48) | ((long) packedRectFTop << 32) | (((long) packedRectFWidth) << 16) | ((long) packedRectFHeight);

        packedRectILeft = packedRectTLeft + 71;
        packedRectIWidth = Math.max(0, packedRectTWidth - 71 - 5);
        packedRectITop = packedRectTTop + 6;
        packedRectIHeight = Math.max(0, packedRectTHeight - 6 - 5);
        packedRectI = ((long) packedRectILeft << 48) | ((long) packedRectITop << 32) | (((long) packedRectIWidth) << 16) | ((long) packedRectIHeight);

        // part23's -5 margin lifts it above T: top 138, height 54 + 5 - 3 = 56, bottom 194, 3 rows
        // above T's bottom. Left 130, 41 wide. The top is not clamped, so a T near the top of the
        // screen would give a negative row.
        part23Left = packedRectTLeft + packedRectTWidth - 5 - 41;
        part23Width = 41;
        part23Top = packedRectTTop - 5;
        part23Height = Math.max(0, packedRectTHeight - -5 - 3);
        // part24 rises 13 rows above T: top 130, height 54 + 13 - 3 = 64, also ending at 194, 63
        // wide at 4.
        part24Left = packedRectTLeft + 4;
        part24Width = 63;
        part24Top = packedRectTTop - 13;
        part24Height = Math.max(0, packedRectTHeight - -13 - 3);

        // E2 is F with a 48-pixel right margin instead of 5, so its width is 176 - 54 = 122.
        packedRectE2Left = packedRectTLeft + 6;
        packedRectE2Width = Math.max(0, packedRectTWidth - 6 - 48);
        packedRectE2Top = packedRectTTop + 6;
        packedRectE2Height = Math.max(0, packedRectTHeight - 6 - 5);
        packedRectE2 = ((long) packedRectE2Left << 48) | ((long) packedRectE2Top << 32) | (((long) packedRectE2Width) << 16) | ((long) packedRectE2Height);

        {
            // V uses H's formula, so its left is also 85. Its top is 220 - 20 - 5 = 195.
            int widthOffsetD = screenWidth - 9;
            int scaledOffsetD = widthOffsetD * 85 / 167;
            packedRectVLeft = baseX + scaledOffsetD;
        }
        packedRectVWidth = 9;
        packedRectVTop = baseY + screenHeight - 20 - 5;
        packedRectVHeight = 5;
        packedRectV = ((long) packedRectVLeft << 48) | ((long) packedRectVTop << 32) | (((long) packedRectVWidth) << 16) | ((long) packedRectVHeight);

        // Y is 158 by 12 at 9, 181, ending at row 193.
        packedRectYLeft = baseX + 9;
        packedRectYWidth = Math.max(0, screenWidth - 9 - 9);
        packedRectYTop = baseY + screenHeight - 27 - 12;
        packedRectYHeight = 12;
        packedRectY = ((long) packedRectYLeft << 48) | ((long) packedRectYTop << 32) | (((long) packedRectYWidth) << 16) | ((long) packedRectYHeight);

        // A2 is the top 16-row strip. part25, equipSlot, unitIconBox and unitNameBox read it and
        // must follow it.
        packedRectA2Left = baseX + 0;
        packedRectA2Width = Math.max(0, screenWidth - 0 - 0);
        packedRectA2Top = baseY + 0;
        packedRectA2Height = 16;
        packedRectA2 = ((long) packedRectA2Left << 48) | ((long) packedRectA2Top << 32) | (((long) packedRectA2Width) << 16) | ((long) packedRectA2Height);

        // part25 is right-anchored: left 176 - 12 - 48 = 116, top 2, height 16 - 2 + 2 = 16,
        // reaching 2 below A2. equipSlot is its left 16 columns.
        part25Left = packedRectA2Left + packedRectA2Width - 12 - 48;
        part25Width = 48;
        part25Top = packedRectA2Top + 2;
        part25Height = Math.max(0, packedRectA2Height - 2 - -2);
        equipSlotLeft = part25Left + 0;
        equipSlotWidth = Math.max(0, part25Width - 0 - 32);
        equipSlotTop = part25Top + 0;
        equipSlotHeight = Math.max(0, part25Height - 0 - 0);
        equipSlot = ((long) equipSlotLeft << 48) | ((long) equipSlotTop << 32) | (((long) equipSlotWidth) << 16) | ((long) equipSlotHeight);

        // unitIconBox is 16 by 16 at 5, 2, also reaching 2 past A2's bottom. unitNameBox: left 26,
        // width 176 - 76 = 100, top 3, height 12.
        unitIconBoxLeft = packedRectA2Left + 5;
        unitIconBoxWidth = 16;
        unitIconBoxTop = packedRectA2Top + 2;
        unitIconBoxHeight = Math.max(0, packedRectA2Height - 2 - -2);
        unitIconBox = ((long) unitIconBoxLeft << 48) | ((long) unitIconBoxTop << 32) | (((long) unitIconBoxWidth) << 16) | ((long) unitIconBoxHeight);

        unitNameBoxLeft = packedRectA2Left + 26;
        unitNameBoxWidth = Math.max(0, packedRectA2Width - 26 - 50);
        unitNameBoxTop = packedRectA2Top + 3;
        unitNameBoxHeight = Math.max(0, packedRectA2Height - 3 - 1);
        unitNameBox = ((long) unitNameBoxLeft << 48) | ((long) unitNameBoxTop << 32) | (((long) unitNameBoxWidth) << 16) | ((long) unitNameBoxHeight);

        // B2 covers rows 25 to 29. With I2 (0 to 3) and F2 (3 to 25) it forms a stack with no gaps
        // from row 0 to 29, for any screen size.
        packedRectB2Left = baseX + 0;
        packedRectB2Width = Math.max(0, screenWidth - 0 - 0);
        packedRectB2Top = baseY + 25;
        packedRectB2Height = 4;
        packedRectB2 = ((long) packedRectB2Left << 48) | ((long) packedRectB2Top << 32) | (((long) packedRectB2Width) << 16) | ((long) packedRectB2Height);

        // C2 is the bottom 15 rows, 205 to 220, the strip that R, E and contentArea end above.
        packedRectC2Left = baseX + 0;
        packedRectC2Width = Math.max(0, screenWidth - 0 - 0);
        packedRectC2Top = baseY + screenHeight - 0 - 15;
        packedRectC2Height = 15;
        packedRectC2 = ((long) packedRectC2Left << 48) | ((long) packedRectC2Top << 32) | (((long) packedRectC2Width) << 16) | ((long) packedRectC2Height);

        // Q insets C2 by 4 at each side and 1 at top and bottom: 168 by 13 at 4, 206.
        packedRectQLeft = packedRectC2Left + 4;
        packedRectQWidth = Math.max(0, packedRectC2Width - 4 - 4);
        packedRectQTop = packedRectC2Top + 1;
        packedRectQHeight = Math.max(0, packedRectC2Height - 1 - 1);
        packedRectQ = ((long) packedRectQLeft << 48) | ((long) packedRectQTop << 32) | (((long) packedRectQWidth) << 16) | ((long) packedRectQHeight);

        // part26 is a fixed 84 wide, half of Q's 168 only at the default width. It is not clamped
        // to Q's width.
        part26Left = packedRectQLeft + 0;
        part26Width = 84;
        part26Top = packedRectQTop + 0;
        part26Height = Math.max(0, packedRectQHeight - 0 - 0);

        // F2 covers rows 3 to 25, and J insets it by 4 sideways and 1 vertically, giving 168 by 20
        // at 4, 4.
        packedRectF2Left = baseX + 0;
        packedRectF2Width = Math.max(0, screenWidth - 0 - 0);
        packedRectF2Top = baseY + 3;
        packedRectF2Height = 22;
        packedRectF2 = ((long) packedRectF2Left << 48) | ((long) packedRectF2Top << 32) | (((long) packedRectF2Width) << 16) | ((long) packedRectF2Height);

        packedRectJLeft = packedRectF2Left + 4;
        packedRectJWidth = Math.max(0, packedRectF2Width - 4 - 4);
        packedRectJTop = packedRectF2Top + 1;
        packedRectJHeight = Math.max(0, packedRectF2Height - 1 - 1);
        packedRectJ = ((long) packedRectJLeft << 48) | ((long) packedRectJTop << 32) | (((long) packedRectJWidth) << 16) | ((long) packedRectJHeight);

        // part27, part28 and part29 are each the whole screen, 0, 0, 176 by 220, with no packed
        // form.
        part27Left = baseX + 0;
        part27Width = Math.max(0, screenWidth - 0 - 0);
        part27Top = baseY + 0;
        part27Height = Math.max(0, screenHeight - 0 - 0);

        // I2 is the top 3 rows, ending where F2 begins.
        packedRectI2Left = baseX + 0;
        packedRectI2Width = Math.max(0, screenWidth - 0 - 0);
        packedRectI2Top = baseY + 0;
        packedRectI2Height = 3;
        packedRectI2 = ((long) packedRectI2Left << 48) | ((long) packedRectI2Top << 32) | (((long) packedRectI2Width) << 16) | ((long) packedRectI2Height);

        part28Left = baseX + 0;
        part28Width = Math.max(0, screenWidth - 0 - 0);
        part28Top = baseY + 0;
        part28Height = Math.max(0, screenHeight - 0 - 0);

        part29Left = baseX + 0;
        part29Width = Math.max(0, screenWidth - 0 - 0);
        part29Top = baseY + 0;
        part29Height = Math.max(0, screenHeight - 0 - 0);

        // L2's top is 220 - 26 - 132 = 62, and its bottom 194 matches part10's. part30, part31,
        // part32 and J2 read it.
        packedRectL2Left = baseX + 0;
        packedRectL2Width = Math.max(0, screenWidth - 0 - 0);
        packedRectL2Top = baseY + screenHeight - 26 - 132;
        packedRectL2Height = 132;
        packedRectL2 = ((long) packedRectL2Left << 48) | ((long) packedRectL2Top << 32) | (((long) packedRectL2Width) << 16) | ((long) packedRectL2Height);

        // part30 is 162 by 18 at 6, 124, from height 132 - 62 - 52 = 18.
        part30Left = packedRectL2Left + 6;
        part30Width = Math.max(0, packedRectL2Width - 6 - 8);
        part30Top = packedRectL2Top + 62;
        part30Height = Math.max(0, packedRectL2Height - 62 - 52);

        // part31 is 167 by 26 at 4, 145. part32 insets it by 2 and 3 sideways and 2 vertically,
        // giving 162 by 22 at 6, 147, so part32 must follow part31.
        part31Left = packedRectL2Left + 4;
        part31Width = Math.max(0, packedRectL2Width - 4 - 5);
        part31Top = packedRectL2Top + 83;
        part31Height = Math.max(0, packedRectL2Height - 83 - 23);

        part32Left = part31Left + 2;
        part32Width = Math.max(0, part31Width - 2 - 3);
        part32Top = part31Top + 2;
        part32Height = Math.max(0, part31Height - 2 - 2);

        // J2 is 164 by 119 at 6, 69, nearly all of L2.
        packedRectJ2Left = packedRectL2Left + 6;
        packedRectJ2Width = Math.max(0, packedRectL2Width - 6 - 6);
        packedRectJ2Top = packedRectL2Top + 7;
        packedRectJ2Height = Math.max(0, packedRectL2Height - 7 - 6);
        packedRectJ2 = ((long) packedRectJ2Left << 48) | ((long) packedRectJ2Top << 32) | (((long) packedRectJ2Width) << 16) | ((long) packedRectJ2Height);

        // titleTextBox and G2 use absolute values. Unlike the rest, they do not follow baseX, baseY
        // or the screen size. titleTextBox spans x 16 to 162.
        titleTextBoxLeft = 16;
        titleTextBoxWidth = 146;
        titleTextBoxTop = 28;
        titleTextBoxHeight = 12;
        titleTextBox = ((long) titleTextBoxLeft << 48) | ((long) titleTextBoxTop << 32) | (((long) titleTextBoxWidth) << 16) | ((long) titleTextBoxHeight);

        // At the default width G2's columns 23 to 153 match menuBox's, and it covers rows 76 to
        // 92. Because these values are fixed, that match holds only at 176 wide.
        packedRectG2Left = 23;
        packedRectG2Width = 130;
        packedRectG2Top = 76;
        packedRectG2Height = 16;
        packedRectG2 = ((long) packedRectG2Left << 48) | ((long) packedRectG2Top << 32) | (((long) packedRectG2Width) << 16) | ((long) packedRectG2Height);
    }
}
