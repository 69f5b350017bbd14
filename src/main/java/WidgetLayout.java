/**
 * Every layout rectangle here is a static field that is computed once, when the class is
 * initialized, in the order the fields are written. Each child is placed relative to a field
 * declared above it. If a declaration is moved above the fields it reads, it will see their
 * default value of 0. Assigning a new rootWidth or rootHeight later does not recompute anything
 * below it.
 */
public final class WidgetLayout
{	
	// Packed bounds hold left in bits 48-63, top in bits 32-47, width in bits 16-31 and height in bits 0-15.
	public static int rootLeft =0;
	public static int rootTop =0;
	/**
	 * Math.max(0, ...) keeps the root size non-negative, so the packed height can never
	 * sign-extend.
	 */
	public static int rootWidth =Math.max(0,240);
	public static int rootHeight =Math.max(0,262);
	/**
	 * The left and top values are cast to long before shifting, but width << 16 and height are int
	 * expressions. So width must stay below 32768 and height must be non-negative, or sign
	 * extension spills into the higher fields. The Math.max(0, ...) clamps keep derived sizes at
	 * zero or above. For 0, 0, 240, 262 this packs to (240 << 16) | 262.
	 */
	public static long rootBounds =(long) rootLeft << 48 | (long) rootTop << 32 | rootWidth << 16 | rootHeight;
	public static int insetStripLeft =rootLeft +12;
	public static int insetStripWidth =Math.max(0,rootWidth -12 -12);
	/**
	 * Anchored to the bottom of the root: 0 + 262 - 61 - 15 = 186. The left inset of 12 gives a
	 * width of 240 - 24 = 216.
	 */
	public static int insetStripTop =rootTop +rootHeight -61 -15;
	public static int insetStripHeight =15;
	public static long insetStripBounds =(long) insetStripLeft << 48 | (long) insetStripTop << 32 | insetStripWidth << 16 | insetStripHeight;
	public static int bodyLeft =rootLeft +0;
	public static int bodyWidth =Math.max(0,rootWidth -0 -0);
	public static int bodyTop =rootTop +11;
	public static int bodyHeight =Math.max(0,rootHeight -11 -0);
	public static long bodyBounds =(long) bodyLeft << 48 | (long) bodyTop << 32 | bodyWidth << 16 | bodyHeight;
	public static int upperPanelLeft =rootLeft +0;
	public static int upperPanelWidth =Math.max(0,rootWidth -0 -0);
	/**
	 * Anchored from the bottom, giving 262 - 177 - 66 = 19. The content below then sits at left
	 * 62, width 240 - 67 = 173, top 44 and height 66 - 32 = 34.
	 */
	public static int upperPanelTop =rootTop +rootHeight -177 -66;
	public static int upperPanelHeight =66;
	public static long upperPanelBounds =(long) upperPanelLeft << 48 | (long) upperPanelTop << 32 | upperPanelWidth << 16 | upperPanelHeight;
	public static int upperPanelContentLeft =upperPanelLeft +62;
	public static int upperPanelContentWidth =Math.max(0,upperPanelWidth -62 -5);
	public static int upperPanelContentTop =upperPanelTop +25;
	public static int upperPanelContentHeight =Math.max(0,upperPanelHeight -25 -7);
	public static long upperPanelContentBounds =(long) upperPanelContentLeft << 48 | (long) upperPanelContentTop << 32 | upperPanelContentWidth << 16 | upperPanelContentHeight;
	public static int upperPanelSquareLeft =upperPanelLeft +2;
	public static int upperPanelSquareWidth =51;
	public static int upperPanelSquareTop =upperPanelTop +6;
	/**
	 * The square keeps a fixed width of 51, but its height is 66 - 18 = 48, placed at left 2 and
	 * top 25.
	 */
	public static int upperPanelSquareHeight =Math.max(0,upperPanelHeight -6 -12);
	public static long upperPanelSquareBounds =(long) upperPanelSquareLeft << 48 | (long) upperPanelSquareTop << 32 | upperPanelSquareWidth << 16 | upperPanelSquareHeight;
	public static int upperPanelLabelLeft =upperPanelLeft +54;
	public static int upperPanelLabelWidth =Math.max(0,upperPanelWidth -54 -0);
	public static int upperPanelLabelTop =upperPanelTop +6;
	/**
	 * The label is 66 - 47 = 19 high at left 54 and top 25, and it stretches to the right edge
	 * with width 186.
	 */
	public static int upperPanelLabelHeight =Math.max(0,upperPanelHeight -6 -41);
	public static long upperPanelLabelBounds =(long) upperPanelLabelLeft << 48 | (long) upperPanelLabelTop << 32 | upperPanelLabelWidth << 16 | upperPanelLabelHeight;
	/**
	 * This centers with a bias: the free space 240 - 177 = 63 is scaled by 31/63, giving 31.
	 * Integer division truncates, so any remainder shifts the panel left.
	 */
	public static int centerPanelLeft =rootLeft +((rootWidth -177) * 31)/63;
	public static int centerPanelWidth =177;
	/**
	 * Bottom-anchored: 262 - 56 - 108 = 98.
	 */
	public static int centerPanelTop =rootTop +rootHeight -56 -108;
	public static int centerPanelHeight =108;
	public static long centerPanelBounds =(long) centerPanelLeft << 48 | (long) centerPanelTop << 32 | centerPanelWidth << 16 | centerPanelHeight;
	public static int centerPanelLeftMarkLeft =centerPanelLeft +13;
	/**
	 * Both side marks are 177 - 168 = 9 wide and 108 - 91 = 17 high at top 146. The left mark is
	 * at x 44 and the right mark at x 186. If centerPanelWidth shrinks below 168, they collapse to
	 * 0.
	 */
	public static int centerPanelLeftMarkWidth =Math.max(0,centerPanelWidth -13 -155);
	public static int centerPanelLeftMarkTop =centerPanelTop +48;
	public static int centerPanelLeftMarkHeight =Math.max(0,centerPanelHeight -48 -43);
	public static long centerPanelLeftMarkBounds =(long) centerPanelLeftMarkLeft << 48 | (long) centerPanelLeftMarkTop << 32 | centerPanelLeftMarkWidth << 16 | centerPanelLeftMarkHeight;
	public static int centerPanelTopPartLeft =centerPanelLeft +66;
	/**
	 * This part is centered by equal 66-pixel insets, giving width 45 at left 97 and height 108 -
	 * 63 = 45.
	 */
	public static int centerPanelTopPartWidth =Math.max(0,centerPanelWidth -66 -66);
	public static int centerPanelTopPartTop =centerPanelTop +0;
	public static int centerPanelTopPartHeight =Math.max(0,centerPanelHeight -0 -63);
	public static long centerPanelTopPartBounds =(long) centerPanelTopPartLeft << 48 | (long) centerPanelTopPartTop << 32 | centerPanelTopPartWidth << 16 | centerPanelTopPartHeight;
	public static int centerPanelBottomPartLeft =centerPanelLeft +0;
	public static int centerPanelBottomPartWidth =Math.max(0,centerPanelWidth -0 -0);
	public static int centerPanelBottomPartTop =centerPanelTop +56;
	/**
	 * The bottom part starts 56 below the panel top, at 154, and fills the remaining 52.
	 */
	public static int centerPanelBottomPartHeight =Math.max(0,centerPanelHeight -56 -0);
	public static long centerPanelBottomPartBounds =(long) centerPanelBottomPartLeft << 48 | (long) centerPanelBottomPartTop << 32 | centerPanelBottomPartWidth << 16 | centerPanelBottomPartHeight;
	public static int centerPanelRightMarkLeft =centerPanelLeft +155;
	public static int centerPanelRightMarkWidth =Math.max(0,centerPanelWidth -155 -13);
	public static int centerPanelRightMarkTop =centerPanelTop +48;
	public static int centerPanelRightMarkHeight =Math.max(0,centerPanelHeight -48 -43);
	public static long centerPanelRightMarkBounds =(long) centerPanelRightMarkLeft << 48 | (long) centerPanelRightMarkTop << 32 | centerPanelRightMarkWidth << 16 | centerPanelRightMarkHeight;
	/**
	 * A ratio of 112/225 is used instead of a half, so the 15-wide marker lands at (225 * 112) /
	 * 225 = 112. Its top is 262 - 168 - 8 = 86.
	 */
	public static int upperMarkerLeft =rootLeft +((rootWidth -15) * 112)/225;
	public static int upperMarkerWidth =15;
	public static int upperMarkerTop =rootTop +rootHeight -168 -8;
	public static int upperMarkerHeight =8;
	public static long upperMarkerBounds =(long) upperMarkerLeft << 48 | (long) upperMarkerTop << 32 | upperMarkerWidth << 16 | upperMarkerHeight;
	public static int contentLeft =rootLeft +0;
	public static int contentWidth =Math.max(0,rootWidth -0 -0);
	public static int contentTop =rootTop +24;
	public static int contentHeight =Math.max(0,rootHeight -24 -0);
	public static long contentBounds =(long) contentLeft << 48 | (long) contentTop << 32 | contentWidth << 16 | contentHeight;
	/**
	 * Anchored to the bottom-right of the content area, where top is 24 and height is 238: left is
	 * 240 - 6 - 83 = 151 and top is 24 + 238 - 18 = 244.
	 */
	public static int contentBottomRightLeft =contentLeft +contentWidth -6 -83;
	public static int contentBottomRightWidth =83;
	public static int contentBottomRightTop =contentTop +contentHeight -5 -13;
	public static int contentBottomRightHeight =13;
	public static long contentBottomRightBounds =(long) contentBottomRightLeft << 48 | (long) contentBottomRightTop << 32 | contentBottomRightWidth << 16 | contentBottomRightHeight;
	/**
	 * This mirrors the right-hand box on the left: x 5, the same top of 244, and a width of 36.
	 */
	public static int contentBottomLeftLeft =contentLeft +5;
	public static int contentBottomLeftWidth =36;
	public static int contentBottomLeftTop =contentTop +contentHeight -5 -13;
	public static int contentBottomLeftHeight =13;
	public static long contentBottomLeftBounds =(long) contentBottomLeftLeft << 48 | (long) contentBottomLeftTop << 32 | contentBottomLeftWidth << 16 | contentBottomLeftHeight;
	public static int contentHeaderLeft =contentLeft +0;
	public static int contentHeaderWidth =Math.max(0,contentWidth -0 -0);
	/**
	 * The header has a fixed 37-pixel height starting 11 below the content top, at 35.
	 */
	public static int contentHeaderTop =contentTop +11;
	public static int contentHeaderHeight =37;
	public static long contentHeaderBounds =(long) contentHeaderLeft << 48 | (long) contentHeaderTop << 32 | contentHeaderWidth << 16 | contentHeaderHeight;
	/**
	 * The free space of 62 is scaled by 31/62, giving a left of 31. The top, anchored from the
	 * bottom, is 262 - 15 - 152 = 95.
	 */
	public static int mainPanelLeft =rootLeft +((rootWidth -178) * 31)/62;
	public static int mainPanelWidth =178;
	public static int mainPanelTop =rootTop +rootHeight -15 -152;
	public static int mainPanelHeight =152;
	public static long mainPanelBounds =(long) mainPanelLeft << 48 | (long) mainPanelTop << 32 | mainPanelWidth << 16 | mainPanelHeight;
	public static int mainPanelInnerLeft =mainPanelLeft +0;
	public static int mainPanelInnerWidth =Math.max(0,mainPanelWidth -0 -0);
	public static int mainPanelInnerTop =mainPanelTop +12;
	/**
	 * Inset by 12 top and bottom, so the inner area is at top 107 and height 128.
	 */
	public static int mainPanelInnerHeight =Math.max(0,mainPanelHeight -12 -12);
	public static long mainPanelInnerBounds =(long) mainPanelInnerLeft << 48 | (long) mainPanelInnerTop << 32 | mainPanelInnerWidth << 16 | mainPanelInnerHeight;
	public static int pendingLeft =mainPanelInnerLeft +2;
	/**
	 * This tiny box comes from two large insets: 178 - 171 = 7 wide at x 33, and 128 - 115 = 13
	 * high at y 111. It shares its size with the echo box at x 200.
	 */
	public static int pendingWidth =Math.max(0,mainPanelInnerWidth -2 -169);
	public static int pendingTop =mainPanelInnerTop +4;
	public static int pendingHeight =Math.max(0,mainPanelInnerHeight -4 -111);
	public static int mainPanelStripLeft =mainPanelInnerLeft +0;
	public static int mainPanelStripWidth =Math.max(0,mainPanelInnerWidth -0 -0);
	public static int mainPanelStripTop =mainPanelInnerTop +0;
	/**
	 * The strip is 128 - 107 = 21 high. Its inset below is at x 41, width 158, y 109, height 17.
	 */
	public static int mainPanelStripHeight =Math.max(0,mainPanelInnerHeight -0 -107);
	public static long mainPanelStripBounds =(long) mainPanelStripLeft << 48 | (long) mainPanelStripTop << 32 | mainPanelStripWidth << 16 | mainPanelStripHeight;
	public static int mainPanelStripInsetLeft =mainPanelStripLeft +10;
	public static int mainPanelStripInsetWidth =Math.max(0,mainPanelStripWidth -10 -10);
	public static int mainPanelStripInsetTop =mainPanelStripTop +2;
	public static int mainPanelStripInsetHeight =Math.max(0,mainPanelStripHeight -2 -2);
	public static long mainPanelStripInsetBounds =(long) mainPanelStripInsetLeft << 48 | (long) mainPanelStripInsetTop << 32 | mainPanelStripInsetWidth << 16 | mainPanelStripInsetHeight;
	public static int echoLeft =mainPanelInnerLeft +169;
	public static int echoWidth =Math.max(0,mainPanelInnerWidth -169 -2);
	public static int echoTop =mainPanelInnerTop +4;
	public static int echoHeight =Math.max(0,mainPanelInnerHeight -4 -111);
	public static int mainPanelBottomTabLeft =mainPanelLeft +84;
	/**
	 * The two tabs differ by one pixel of left inset: the bottom tab is at x 115 and the top tab
	 * at x 114, both 17 wide and 9 high. They sit at y 236 and y 97.
	 */
	public static int mainPanelBottomTabWidth =Math.max(0,mainPanelWidth -84 -77);
	public static int mainPanelBottomTabTop =mainPanelTop +141;
	public static int mainPanelBottomTabHeight =Math.max(0,mainPanelHeight -141 -2);
	public static long mainPanelBottomTabBounds =(long) mainPanelBottomTabLeft << 48 | (long) mainPanelBottomTabTop << 32 | mainPanelBottomTabWidth << 16 | mainPanelBottomTabHeight;
	public static int mainPanelTopTabLeft =mainPanelLeft +83;
	public static int mainPanelTopTabWidth =Math.max(0,mainPanelWidth -83 -78);
	public static int mainPanelTopTabTop =mainPanelTop +2;
	public static int mainPanelTopTabHeight =Math.max(0,mainPanelHeight -2 -141);
	public static long mainPanelTopTabBounds =(long) mainPanelTopTabLeft << 48 | (long) mainPanelTopTabTop << 32 | mainPanelTopTabWidth << 16 | mainPanelTopTabHeight;
	public static int upperRegionLeft =rootLeft +0;
	public static int upperRegionWidth =Math.max(0,rootWidth -0 -0);
	public static int upperRegionTop =rootTop +20;
	/**
	 * This region is inset 20 from the top and 100 from the bottom, giving a height of 142.
	 */
	public static int upperRegionHeight =Math.max(0,rootHeight -20 -100);
	public static long upperRegionBounds =(long) upperRegionLeft << 48 | (long) upperRegionTop << 32 | upperRegionWidth << 16 | upperRegionHeight;
	public static int lowerRegionLeft =rootLeft +0;
	public static int lowerRegionWidth =Math.max(0,rootWidth -0 -0);
	/**
	 * Bottom-anchored: 262 - 12 - 155 = 95. It has the same numbers as bottomSheet.
	 */
	public static int lowerRegionTop =rootTop +rootHeight -12 -155;
	public static int lowerRegionHeight =155;
	public static long lowerRegionBounds =(long) lowerRegionLeft << 48 | (long) lowerRegionTop << 32 | lowerRegionWidth << 16 | lowerRegionHeight;
	public static int lowerRegionTopLeft =lowerRegionLeft +0;
	public static int lowerRegionTopWidth =Math.max(0,lowerRegionWidth -0 -0);
	public static int lowerRegionTopTop =lowerRegionTop +0;
	/**
	 * Only the first 39 rows are used. The field inside is at x 57, width 164, y 105 and height
	 * 20.
	 */
	public static int lowerRegionTopHeight =Math.max(0,lowerRegionHeight -0 -116);
	public static long lowerRegionTopBounds =(long) lowerRegionTopLeft << 48 | (long) lowerRegionTopTop << 32 | lowerRegionTopWidth << 16 | lowerRegionTopHeight;
	public static int lowerRegionTopFieldLeft =lowerRegionTopLeft +57;
	public static int lowerRegionTopFieldWidth =Math.max(0,lowerRegionTopWidth -57 -19);
	public static int lowerRegionTopFieldTop =lowerRegionTopTop +10;
	public static int lowerRegionTopFieldHeight =Math.max(0,lowerRegionTopHeight -10 -9);
	public static long lowerRegionTopFieldBounds =(long) lowerRegionTopFieldLeft << 48 | (long) lowerRegionTopFieldTop << 32 | lowerRegionTopFieldWidth << 16 | lowerRegionTopFieldHeight;
	/**
	 * Right-aligned with a 5-pixel margin: 240 - 5 - 8 = 227. The left slot mirrors it at x 5.
	 * Both are at y 108 and 14 high.
	 */
	public static int lowerRegionTopRightSlotLeft =lowerRegionTopLeft +lowerRegionTopWidth -5 -8;
	public static int lowerRegionTopRightSlotWidth =8;
	public static int lowerRegionTopRightSlotTop =lowerRegionTopTop +13;
	public static int lowerRegionTopRightSlotHeight =Math.max(0,lowerRegionTopHeight -13 -12);
	public static long lowerRegionTopRightSlotBounds =(long) lowerRegionTopRightSlotLeft << 48 | (long) lowerRegionTopRightSlotTop << 32 | lowerRegionTopRightSlotWidth << 16 | lowerRegionTopRightSlotHeight;
	public static int lowerRegionTopLeftSlotLeft =lowerRegionTopLeft +5;
	public static int lowerRegionTopLeftSlotWidth =8;
	public static int lowerRegionTopLeftSlotTop =lowerRegionTopTop +13;
	public static int lowerRegionTopLeftSlotHeight =Math.max(0,lowerRegionTopHeight -13 -12);
	public static long lowerRegionTopLeftSlotBounds =(long) lowerRegionTopLeftSlotLeft << 48 | (long) lowerRegionTopLeftSlotTop << 32 | lowerRegionTopLeftSlotWidth << 16 | lowerRegionTopLeftSlotHeight;
	public static int lowerRegionTopSquareLeft =lowerRegionTopLeft +26;
	public static int lowerRegionTopSquareWidth =25;
	public static int lowerRegionTopSquareTop =lowerRegionTopTop +8;
	/**
	 * Fixed width 25 at x 26, y 103, and height 39 - 15 = 24.
	 */
	public static int lowerRegionTopSquareHeight =Math.max(0,lowerRegionTopHeight -8 -7);
	public static long lowerRegionTopSquareBounds =(long) lowerRegionTopSquareLeft << 48 | (long) lowerRegionTopSquareTop << 32 | lowerRegionTopSquareWidth << 16 | lowerRegionTopSquareHeight;
	public static int lowerRegionHeaderLeft =lowerRegionLeft +0;
	public static int lowerRegionHeaderWidth =Math.max(0,lowerRegionWidth -0 -0);
	public static int lowerRegionHeaderTop =lowerRegionTop +0;
	public static int lowerRegionHeaderHeight =65;
	public static long lowerRegionHeaderBounds =(long) lowerRegionHeaderLeft << 48 | (long) lowerRegionHeaderTop << 32 | lowerRegionHeaderWidth << 16 | lowerRegionHeaderHeight;
	public static int lowerRegionHeaderBodyLeft =lowerRegionHeaderLeft +50;
	public static int lowerRegionHeaderBodyWidth =Math.max(0,lowerRegionHeaderWidth -50 -15);
	public static int lowerRegionHeaderBodyTop =lowerRegionHeaderTop +23;
	/**
	 * Inside the 65-high header that starts at 95, the body is at x 50, width 175, y 118 and
	 * height 36.
	 */
	public static int lowerRegionHeaderBodyHeight =Math.max(0,lowerRegionHeaderHeight -23 -6);
	public static long lowerRegionHeaderBodyBounds =(long) lowerRegionHeaderBodyLeft << 48 | (long) lowerRegionHeaderBodyTop << 32 | lowerRegionHeaderBodyWidth << 16 | lowerRegionHeaderBodyHeight;
	public static int lowerRegionHeaderLabelLeft =lowerRegionHeaderLeft +49;
	public static int lowerRegionHeaderLabelWidth =Math.max(0,lowerRegionHeaderWidth -49 -15);
	public static int lowerRegionHeaderLabelTop =lowerRegionHeaderTop +4;
	/**
	 * The label starts one pixel left of the body, at x 49, with width 176, y 99 and height 19.
	 */
	public static int lowerRegionHeaderLabelHeight =Math.max(0,lowerRegionHeaderHeight -4 -42);
	public static long lowerRegionHeaderLabelBounds =(long) lowerRegionHeaderLabelLeft << 48 | (long) lowerRegionHeaderLabelTop << 32 | lowerRegionHeaderLabelWidth << 16 | lowerRegionHeaderLabelHeight;
	/**
	 * Right-aligned with a 4-pixel margin, giving x 228. The left slot uses a 5-pixel margin. Both
	 * are at y 119 and 14 high.
	 */
	public static int lowerRegionHeaderRightSlotLeft =lowerRegionHeaderLeft +lowerRegionHeaderWidth -4 -8;
	public static int lowerRegionHeaderRightSlotWidth =8;
	public static int lowerRegionHeaderRightSlotTop =lowerRegionHeaderTop +24;
	public static int lowerRegionHeaderRightSlotHeight =Math.max(0,lowerRegionHeaderHeight -24 -27);
	public static long lowerRegionHeaderRightSlotBounds =(long) lowerRegionHeaderRightSlotLeft << 48 | (long) lowerRegionHeaderRightSlotTop << 32 | lowerRegionHeaderRightSlotWidth << 16 | lowerRegionHeaderRightSlotHeight;
	public static int lowerRegionHeaderLeftSlotLeft =lowerRegionHeaderLeft +5;
	public static int lowerRegionHeaderLeftSlotWidth =8;
	public static int lowerRegionHeaderLeftSlotTop =lowerRegionHeaderTop +24;
	public static int lowerRegionHeaderLeftSlotHeight =Math.max(0,lowerRegionHeaderHeight -24 -27);
	public static long lowerRegionHeaderLeftSlotBounds =(long) lowerRegionHeaderLeftSlotLeft << 48 | (long) lowerRegionHeaderLeftSlotTop << 32 | lowerRegionHeaderLeftSlotWidth << 16 | lowerRegionHeaderLeftSlotHeight;
	public static int lowerRegionHeaderSquareLeft =lowerRegionHeaderLeft +19;
	public static int lowerRegionHeaderSquareWidth =25;
	public static int lowerRegionHeaderSquareTop =lowerRegionHeaderTop +18;
	/**
	 * Fixed width 25 at x 19, y 113, and height 65 - 41 = 24.
	 */
	public static int lowerRegionHeaderSquareHeight =Math.max(0,lowerRegionHeaderHeight -18 -23);
	public static long lowerRegionHeaderSquareBounds =(long) lowerRegionHeaderSquareLeft << 48 | (long) lowerRegionHeaderSquareTop << 32 | lowerRegionHeaderSquareWidth << 16 | lowerRegionHeaderSquareHeight;
	/**
	 * Anchored to the bottom-right: x is 240 - 63 = 177 and y is 262 - 102 = 160.
	 */
	public static int restLeft =rootLeft +rootWidth -9 -54;
	public static int restWidth =54;
	public static int restTop =rootTop +rootHeight -29 -73;
	public static int restHeight =73;
	public static int fullAreaLeft =rootLeft +0;
	public static int fullAreaWidth =Math.max(0,rootWidth -0 -0);
	public static int fullAreaTop =rootTop +0;
	public static int fullAreaHeight =Math.max(0,rootHeight -0 -0);
	public static long fullAreaBounds =(long) fullAreaLeft << 48 | (long) fullAreaTop << 32 | fullAreaWidth << 16 | fullAreaHeight;
	public static int bottomPanelLeft =rootLeft +0;
	public static int bottomPanelWidth =Math.max(0,rootWidth -0 -0);
	/**
	 * Bottom-anchored: 262 - 16 - 84 = 162. The inner area is at x 8, width 224, y 170 and height
	 * 70.
	 */
	public static int bottomPanelTop =rootTop +rootHeight -16 -84;
	public static int bottomPanelHeight =84;
	public static long bottomPanelBounds =(long) bottomPanelLeft << 48 | (long) bottomPanelTop << 32 | bottomPanelWidth << 16 | bottomPanelHeight;
	public static int bottomPanelInnerLeft =bottomPanelLeft +8;
	public static int bottomPanelInnerWidth =Math.max(0,bottomPanelWidth -8 -8);
	public static int bottomPanelInnerTop =bottomPanelTop +8;
	public static int bottomPanelInnerHeight =Math.max(0,bottomPanelHeight -8 -6);
	public static long bottomPanelInnerBounds =(long) bottomPanelInnerLeft << 48 | (long) bottomPanelInnerTop << 32 | bottomPanelInnerWidth << 16 | bottomPanelInnerHeight;
	public static int bottomPanelRightLeft =bottomPanelLeft +102;
	/**
	 * The right part starts at x 102 and runs to an 8-pixel right margin, giving width 130. The
	 * left part ends 69 from the right edge, giving width 163.
	 */
	public static int bottomPanelRightWidth =Math.max(0,bottomPanelWidth -102 -8);
	public static int bottomPanelRightTop =bottomPanelTop +8;
	public static int bottomPanelRightHeight =Math.max(0,bottomPanelHeight -8 -6);
	public static long bottomPanelRightBounds =(long) bottomPanelRightLeft << 48 | (long) bottomPanelRightTop << 32 | bottomPanelRightWidth << 16 | bottomPanelRightHeight;
	public static int shadowLeft =bottomPanelLeft +bottomPanelWidth -8 -58;
	public static int shadowWidth =58;
	/**
	 * A negative offset lifts the box 6 above the panel, to y 156. The "- -6" adds that 6 back
	 * into the height: 84 + 6 - 3 = 87.
	 */
	public static int shadowTop =bottomPanelTop -6;
	public static int shadowHeight =Math.max(0,bottomPanelHeight - -6 -3);
	public static int inkLeft =bottomPanelLeft +4;
	public static int inkWidth =95;
	/**
	 * The same pattern with an 18-pixel lift gives y 144 and height 84 + 18 - 3 = 99.
	 */
	public static int inkTop =bottomPanelTop -18;
	public static int inkHeight =Math.max(0,bottomPanelHeight - -18 -3);
	public static int bottomPanelLeftPartLeft =bottomPanelLeft +8;
	public static int bottomPanelLeftPartWidth =Math.max(0,bottomPanelWidth -8 -69);
	public static int bottomPanelLeftPartTop =bottomPanelTop +8;
	public static int bottomPanelLeftPartHeight =Math.max(0,bottomPanelHeight -8 -6);
	public static long bottomPanelLeftPartBounds =(long) bottomPanelLeftPartLeft << 48 | (long) bottomPanelLeftPartTop << 32 | bottomPanelLeftPartWidth << 16 | bottomPanelLeftPartHeight;
	/**
	 * This uses a ratio of 115/225, so the 15-wide marker sits at 115, three pixels right of the
	 * upper marker. Its top is 262 - 11 = 251.
	 */
	public static int lowerMarkerLeft =rootLeft +((rootWidth -15) * 115)/225;
	public static int lowerMarkerWidth =15;
	public static int lowerMarkerTop =rootTop +rootHeight -3 -8;
	public static int lowerMarkerHeight =8;
	public static long lowerMarkerBounds =(long) lowerMarkerLeft << 48 | (long) lowerMarkerTop << 32 | lowerMarkerWidth << 16 | lowerMarkerHeight;
	public static int lowerBarLeft =rootLeft +12;
	public static int lowerBarWidth =Math.max(0,rootWidth -12 -12);
	/**
	 * Bottom-anchored: 262 - 42 - 19 = 201, with the same 12-pixel side insets as the inset strip.
	 */
	public static int lowerBarTop =rootTop +rootHeight -42 -19;
	public static int lowerBarHeight =19;
	public static long lowerBarBounds =(long) lowerBarLeft << 48 | (long) lowerBarTop << 32 | lowerBarWidth << 16 | lowerBarHeight;
	public static int topBarLeft =rootLeft +0;
	public static int topBarWidth =Math.max(0,rootWidth -0 -0);
	public static int topBarTop =rootTop +0;
	public static int topBarHeight =28;
	public static long topBarBounds =(long) topBarLeft << 48 | (long) topBarTop << 32 | topBarWidth << 16 | topBarHeight;
	/**
	 * Right-aligned in the 28-high top bar: 240 - 2 - 80 = 158, at y 3 and height 25.
	 */
	public static int sealLeft =topBarLeft +topBarWidth -2 -80;
	public static int sealWidth =80;
	public static int sealTop =topBarTop +3;
	public static int sealHeight =Math.max(0,topBarHeight -3 -0);
	public static int sealStartLeft =sealLeft +0;
	/**
	 * The start piece keeps the first 80 - 58 = 22 pixels of the seal.
	 */
	public static int sealStartWidth =Math.max(0,sealWidth -0 -58);
	public static int sealStartTop =sealTop +0;
	public static int sealStartHeight =Math.max(0,sealHeight -0 -0);
	public static long sealStartBounds =(long) sealStartLeft << 48 | (long) sealStartTop << 32 | sealStartWidth << 16 | sealStartHeight;
	public static int topBarSquareLeft =topBarLeft +6;
	public static int topBarSquareWidth =23;
	public static int topBarSquareTop =topBarTop +3;
	public static int topBarSquareHeight =Math.max(0,topBarHeight -3 -0);
	public static long topBarSquareBounds =(long) topBarSquareLeft << 48 | (long) topBarSquareTop << 32 | topBarSquareWidth << 16 | topBarSquareHeight;
	public static int topBarLabelLeft =topBarLeft +35;
	/**
	 * Insets of 35 and 68 give a width of 137, at y 4 and height 20.
	 */
	public static int topBarLabelWidth =Math.max(0,topBarWidth -35 -68);
	public static int topBarLabelTop =topBarTop +4;
	public static int topBarLabelHeight =Math.max(0,topBarHeight -4 -4);
	public static long topBarLabelBounds =(long) topBarLabelLeft << 48 | (long) topBarLabelTop << 32 | topBarLabelWidth << 16 | topBarLabelHeight;
	public static int dividerLeft =rootLeft +0;
	public static int dividerWidth =Math.max(0,rootWidth -0 -0);
	/**
	 * This is a fixed 7-pixel band at y 39.
	 */
	public static int dividerTop =rootTop +39;
	public static int dividerHeight =7;
	public static long dividerBounds =(long) dividerLeft << 48 | (long) dividerTop << 32 | dividerWidth << 16 | dividerHeight;
	public static int guideLeft =rootLeft +0;
	/**
	 * The right inset equals the full root width, so with 240 this gives 0. The top is 262 - 262 =
	 * 0 and the height is 0. Every box derived from it is therefore empty.
	 */
	public static int guideWidth =Math.max(0,rootWidth -0 -240);
	public static int guideTop =rootTop +rootHeight -262 -0;
	public static int guideHeight =0;
	public static int haloLeft =guideLeft +0;
	/**
	 * Math.max clamps these to 0 instead of going negative when the parent is already empty.
	 */
	public static int haloWidth =Math.max(0,guideWidth -0 -0);
	public static int haloTop =guideTop +0;
	public static int haloHeight =Math.max(0,guideHeight -0 -0);
	public static int trailLeft =haloLeft +0;
	public static int trailWidth =0;
	public static int trailTop =haloTop +0;
	public static int trailHeight =Math.max(0,haloHeight -0 -0);
	public static int headerLeft =rootLeft +0;
	public static int headerWidth =Math.max(0,rootWidth -0 -0);
	public static int headerTop =rootTop +4;
	public static int headerHeight =35;
	public static long headerBounds =(long) headerLeft << 48 | (long) headerTop << 32 | headerWidth << 16 | headerHeight;
	public static int headerInnerLeft =headerLeft +4;
	/**
	 * This inner area is inset 4 at each side and 1 at top and bottom: x 4, width 232, y 5, height
	 * 33.
	 */
	public static int headerInnerWidth =Math.max(0,headerWidth -4 -4);
	public static int headerInnerTop =headerTop +1;
	public static int headerInnerHeight =Math.max(0,headerHeight -1 -1);
	public static long headerInnerBounds =(long) headerInnerLeft << 48 | (long) headerInnerTop << 32 | headerInnerWidth << 16 | headerInnerHeight;
	public static int capLeft =rootLeft +0;
	public static int capWidth =Math.max(0,rootWidth -0 -0);
	public static int capTop =rootTop +0;
	public static int capHeight =Math.max(0,rootHeight -0 -0);
	public static int topEdgeLeft =rootLeft +0;
	public static int topEdgeWidth =Math.max(0,rootWidth -0 -0);
	public static int topEdgeTop =rootTop +0;
	public static int topEdgeHeight =4;
	public static long topEdgeBounds =(long) topEdgeLeft << 48 | (long) topEdgeTop << 32 | topEdgeWidth << 16 | topEdgeHeight;
	public static int tabLeft =rootLeft +0;
	public static int tabWidth =Math.max(0,rootWidth -0 -0);
	public static int tabTop =rootTop +0;
	public static int tabHeight =Math.max(0,rootHeight -0 -0);
	public static int rimLeft =rootLeft +0;
	public static int rimWidth =Math.max(0,rootWidth -0 -0);
	public static int rimTop =rootTop +0;
	public static int rimHeight =Math.max(0,rootHeight -0 -0);
	public static int bottomSheetLeft =rootLeft +0;
	public static int bottomSheetWidth =Math.max(0,rootWidth -0 -0);
	/**
	 * Bottom-anchored: 262 - 12 - 155 = 95.
	 */
	public static int bottomSheetTop =rootTop +rootHeight -12 -155;
	public static int bottomSheetHeight =155;
	public static long bottomSheetBounds =(long) bottomSheetLeft << 48 | (long) bottomSheetTop << 32 | bottomSheetWidth << 16 | bottomSheetHeight;
	public static int badgeLeft =bottomSheetLeft +9;
	public static int badgeWidth =Math.max(0,bottomSheetWidth -9 -9);
	public static int badgeTop =bottomSheetTop +43;
	/**
	 * The badge is at x 9, width 222, y 138, and height 155 - 127 = 28.
	 */
	public static int badgeHeight =Math.max(0,bottomSheetHeight -43 -84);
	public static int chipLeft =bottomSheetLeft +6;
	public static int chipWidth =Math.max(0,bottomSheetWidth -6 -6);
	public static int chipTop =bottomSheetTop +75;
	/**
	 * The chip is at x 6, width 228, y 170 and height 41. The knob inside it shrinks by 3 on each
	 * side, giving x 9, width 222, y 173 and height 35.
	 */
	public static int chipHeight =Math.max(0,bottomSheetHeight -75 -39);
	public static int knobLeft =chipLeft +3;
	public static int knobWidth =Math.max(0,chipWidth -3 -3);
	public static int knobTop =chipTop +3;
	public static int knobHeight =Math.max(0,chipHeight -3 -3);
	public static int bottomSheetInnerLeft =bottomSheetLeft +8;
	public static int bottomSheetInnerWidth =Math.max(0,bottomSheetWidth -8 -8);
	public static int bottomSheetInnerTop =bottomSheetTop +5;
	/**
	 * Inset by 8 at the sides and 5 at top and bottom: x 8, width 224, y 100, height 145.
	 */
	public static int bottomSheetInnerHeight =Math.max(0,bottomSheetHeight -5 -5);
	public static long bottomSheetInnerBounds =(long) bottomSheetInnerLeft << 48 | (long) bottomSheetInnerTop << 32 | bottomSheetInnerWidth << 16 | bottomSheetInnerHeight;
}
