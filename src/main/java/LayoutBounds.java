/**
 * Builds a fixed tree of rectangles once, when the class is initialized, starting from the root
 * bounds49 at (0, 0) with width 128 and height 149. Every other rectangle is placed relative to
 * one rectangle computed before it, in one of three ways: by inset margins, by anchoring a fixed
 * size to a far edge, or by spreading the free space in a fixed ratio. The boundsN rectangles keep
 * X, Y, width, height and a packed long, while filled spareN groups keep only the four ints. The
 * static block runs top to bottom, so each parent must be assigned before a child reads it, or the
 * child sees the default zero. Nothing recomputes later, so assigning a field afterwards updates
 * neither its packed value nor the rectangles derived from it.
 */
public final class LayoutBounds {
    
    /**
     * Field initializers run before the static block, and that block never writes spare1 through
     * spare8, so these start with the values given here.
     */
    public static int spare1=0,spare2=4,spare3=128,spare4=140;
    public static int spare5=0,spare6=4,spare7=128,spare8=140;
    /**
     * From spare9 on, each group of four is filled by the static block in the order X, Y, width,
     * height, with no packed long beside it.
     */
    public static int spare9,spare10,spare11,spare12;
    public static int spare13,spare14,spare15,spare16;
    public static int spare17,spare18,spare19,spare20;
    public static int spare21,spare22,spare23,spare24;
    public static int spare25,spare26,spare27,spare28;
    public static int spare29,spare30,spare31,spare32;
    public static int spare33,spare34,spare35,spare36;
    public static int spare37,spare38,spare39,spare40;
    /**
     * The static block never writes this group either, so it keeps these initial values.
     */
    public static int spare41=4,spare42=12,spare43=124,spare44=19;
    public static int spare45,spare46,spare47,spare48;
    public static int spare49,spare50,spare51,spare52;
    public static int spare53,spare54,spare55,spare56;
    public static int spare57,spare58,spare59,spare60;
    /**
     * Like spare41 through spare44, this group is set only by its initializer.
     */
    public static int spare61=8,spare62=52,spare63=112,spare64=11;
    public static int spare65,spare66,spare67,spare68;

    /**
     * Each packed boundsN value holds x<<48 | y<<32 | width<<16 | height. It stays decodable only
     * while all four ints are within 0..65535. A negative or wider component is sign-extended when
     * widened to long and spills into the neighbouring 16-bit slot. Widths and heights are clamped
     * at zero below, but X and Y are not.
     */
    public static int bounds1X,bounds1Y,bounds1W,bounds1H;public static long bounds1;
    /**
     * Field numbers do not follow the nesting: bounds49 is the root, bounds3 is filled before
     * bounds1, and bounds1 is derived from bounds9.
     */
    public static int bounds2X,bounds2Y,bounds2W,bounds2H;public static long bounds2;
    public static int bounds3X,bounds3Y,bounds3W,bounds3H;public static long bounds3;
    public static int bounds4X,bounds4Y,bounds4W,bounds4H;public static long bounds4;
    public static int bounds5X,bounds5Y,bounds5W,bounds5H;public static long bounds5;
    public static int bounds6X,bounds6Y,bounds6W,bounds6H;public static long bounds6;
    public static int bounds7X,bounds7Y,bounds7W,bounds7H;public static long bounds7;
    public static int bounds8X,bounds8Y,bounds8W,bounds8H;public static long bounds8;
    public static int bounds9X,bounds9Y,bounds9W,bounds9H;public static long bounds9;
    public static int bounds10X,bounds10Y,bounds10W,bounds10H;public static long bounds10;
    public static int bounds11X,bounds11Y,bounds11W,bounds11H;public static long bounds11;
    public static int bounds12X,bounds12Y,bounds12W,bounds12H;public static long bounds12;
    public static int bounds13X,bounds13Y,bounds13W,bounds13H;public static long bounds13;
    public static int bounds14X,bounds14Y,bounds14W,bounds14H;public static long bounds14;
    public static int bounds15X,bounds15Y,bounds15W,bounds15H;public static long bounds15;
    public static int bounds16X,bounds16Y,bounds16W,bounds16H;public static long bounds16;
    public static int bounds17X,bounds17Y,bounds17W,bounds17H;public static long bounds17;
    public static int bounds18X,bounds18Y,bounds18W,bounds18H;public static long bounds18;
    public static int bounds19X,bounds19Y,bounds19W,bounds19H;public static long bounds19;
    public static int bounds20X,bounds20Y,bounds20W,bounds20H;public static long bounds20;
    public static int bounds21X,bounds21Y,bounds21W,bounds21H;public static long bounds21;
    public static int bounds22X,bounds22Y,bounds22W,bounds22H;public static long bounds22;
    public static int bounds23X,bounds23Y,bounds23W,bounds23H;public static long bounds23;
    public static int bounds24X,bounds24Y,bounds24W,bounds24H;public static long bounds24;
    public static int bounds25X,bounds25Y,bounds25W,bounds25H;public static long bounds25;
    public static int bounds26X,bounds26Y,bounds26W,bounds26H;public static long bounds26;
    public static int bounds27X,bounds27Y,bounds27W,bounds27H;public static long bounds27;
    public static int bounds28X,bounds28Y,bounds28W,bounds28H;public static long bounds28;
    public static int bounds29X,bounds29Y,bounds29W,bounds29H;public static long bounds29;
    public static int bounds30X,bounds30Y,bounds30W,bounds30H;public static long bounds30;
    public static int bounds31X,bounds31Y,bounds31W,bounds31H;public static long bounds31;
    public static int bounds32X,bounds32Y,bounds32W,bounds32H;public static long bounds32;
    public static int bounds33X,bounds33Y,bounds33W,bounds33H;public static long bounds33;
    public static int bounds34X,bounds34Y,bounds34W,bounds34H;public static long bounds34;
    public static int bounds35X,bounds35Y,bounds35W,bounds35H;public static long bounds35;
    public static int bounds36X,bounds36Y,bounds36W,bounds36H;public static long bounds36;
    public static int bounds37X,bounds37Y,bounds37W,bounds37H;public static long bounds37;
    public static int bounds38X,bounds38Y,bounds38W,bounds38H;public static long bounds38;
    public static int bounds39X,bounds39Y,bounds39W,bounds39H;public static long bounds39;
    public static int bounds40X,bounds40Y,bounds40W,bounds40H;public static long bounds40;
    public static int bounds41X,bounds41Y,bounds41W,bounds41H;public static long bounds41;
    public static int bounds42X,bounds42Y,bounds42W,bounds42H;public static long bounds42;
    public static int bounds43X,bounds43Y,bounds43W,bounds43H;public static long bounds43;
    public static int bounds44X,bounds44Y,bounds44W,bounds44H;public static long bounds44;
    public static int bounds45X,bounds45Y,bounds45W,bounds45H;public static long bounds45;
    public static int bounds46X,bounds46Y,bounds46W,bounds46H;public static long bounds46;
    public static int bounds47X,bounds47Y,bounds47W,bounds47H;public static long bounds47;
    public static int bounds48X,bounds48Y,bounds48W,bounds48H;public static long bounds48;
    public static int bounds49X,bounds49Y,bounds49W,bounds49H;public static long bounds49;
    public static int bounds50X,bounds50Y,bounds50W,bounds50H;public static long bounds50;
    public static int bounds51X,bounds51Y,bounds51W,bounds51H;public static long bounds51;
    public static int bounds52X,bounds52Y,bounds52W,bounds52H;public static long bounds52;
    public static int bounds53X,bounds53Y,bounds53W,bounds53H;public static long bounds53;
    public static int bounds54X,bounds54Y,bounds54W,bounds54H;public static long bounds54;
    public static int bounds55X,bounds55Y,bounds55W,bounds55H;public static long bounds55;


    static {
        // The root has fixed values, so every coordinate below ultimately comes from X 0, Y 0,
        // width 128 and height 149.
        bounds49X=0;bounds49W=Math.max(0,128);
        bounds49Y=0;bounds49H=Math.max(0,149);
        // With X and Y zero only the low slots are set: 128 << 16 is 8388608, plus 149 gives
        // 8388757.
        bounds49=((long)bounds49X<<48)|((long)bounds49Y<<32)|((long)bounds49W<<16)|(long)bounds49H;
        
        // Stretch pattern: origin is parent origin plus the leading inset, and size is parent size
        // minus both insets, clamped at zero. Here height is 149 - 9 - 12 = 128 at Y 9.
        bounds3X=bounds49X+0;bounds3W=Math.max(0,bounds49W-0-0);
        bounds3Y=bounds49Y+9;bounds3H=Math.max(0,bounds49H-9-12);
        bounds3=((long)bounds3X<<48)|((long)bounds3Y<<32)|((long)bounds3W<<16)|(long)bounds3H;
        // Full width, dropping the bottom 12 rows of the root, so the height is 137.
        bounds4X=bounds49X+0;bounds4W=Math.max(0,bounds49W-0-0);
        bounds4Y=bounds49Y+0;bounds4H=Math.max(0,bounds49H-0-12);
        bounds4=((long)bounds4X<<48)|((long)bounds4Y<<32)|((long)bounds4W<<16)|(long)bounds4H;
        // Far-edge anchoring with a one-unit margin gives X = 0 + 128 - 1 - 57 = 70 and Y = 137 -
        // 1 - 9 = 127. The size is fixed and not clamped, so a parent narrower than 58 pushes X
        // left of the parent's origin.
        bounds5X=bounds4X+bounds4W-1-57;bounds5W=57;
        bounds5Y=bounds4Y+bounds4H-1-9;bounds5H=9;
        bounds5=((long)bounds5X<<48)|((long)bounds5Y<<32)|((long)bounds5W<<16)|(long)bounds5H;
        
        // Shares bounds5's bottom row at Y 127, but hugs the left side at X 2 with width 22.
        bounds11X=bounds4X+2;bounds11W=22;
        bounds11Y=bounds4Y+bounds4H-1-9;bounds11H=9;
        bounds11=((long)bounds11X<<48)|((long)bounds11Y<<32)|((long)bounds11W<<16)|(long)bounds11H;
        
        // Fixed height 16 at offset 37 spans Y 37 to 53; the height is not limited by the parent's
        // height.
        bounds42X=bounds4X+0;bounds42W=Math.max(0,bounds4W-0-0);
        bounds42Y=bounds4Y+37;bounds42H=16;
        bounds42=((long)bounds42X<<48)|((long)bounds42Y<<32)|((long)bounds42W<<16)|(long)bounds42H;
        
        // Anchored 7 from the root's right and 23 from its bottom: X = 128 - 7 - 36 = 85, Y = 149
        // - 23 - 47 = 79, size 36 by 47.
        spare21=bounds49X+bounds49W-7-36;spare23=36;
        spare22=bounds49Y+bounds49H-23-47;spare24=47;
        
        // A 2-high strip across the top of the root.
        bounds12X=bounds49X+0;bounds12W=Math.max(0,bounds49W-0-0);
        bounds12Y=bounds49Y+0;bounds12H=2;
        bounds12=((long)bounds12X<<48)|((long)bounds12Y<<32)|((long)bounds12W<<16)|(long)bounds12H;
        // Bottom-anchored with a 20-unit margin: Y = 149 - 20 - 78 = 51, spanning rows 51 to 129.
        bounds14X=bounds49X+0;bounds14W=Math.max(0,bounds49W-0-0);
        bounds14Y=bounds49Y+bounds49H-20-78;bounds14H=78;
        bounds14=((long)bounds14X<<48)|((long)bounds14Y<<32)|((long)bounds14W<<16)|(long)bounds14H;
        
        // The top 32 rows of bounds14, starting at Y 51; the five rectangles after it read this
        // one, so it must come first.
        bounds9X=bounds14X+0;bounds9W=Math.max(0,bounds14W-0-0);
        bounds9Y=bounds14Y+0;bounds9H=32;
        bounds9=((long)bounds9X<<48)|((long)bounds9Y<<32)|((long)bounds9W<<16)|(long)bounds9H;
        // X 6, Y 51 + 9 = 60, height 32 - 9 - 11 = 12.
        bounds1X=bounds9X+6;bounds1W=12;
        bounds1Y=bounds9Y+9;bounds1H=Math.max(0,bounds9H-9-11);
        bounds1=((long)bounds1X<<48)|((long)bounds1Y<<32)|((long)bounds1W<<16)|(long)bounds1H;
        // bounds16 and bounds20 share horizontal insets 20 and 6, giving width 102 at X 20. They
        // differ only vertically: bounds16 is at Y 63 with height 17, and bounds20 is at Y 54 with
        // height 9.
        bounds16X=bounds9X+20;bounds16W=Math.max(0,bounds9W-20-6);
        bounds16Y=bounds9Y+12;bounds16H=Math.max(0,bounds9H-12-3);
        bounds16=((long)bounds16X<<48)|((long)bounds16Y<<32)|((long)bounds16W<<16)|(long)bounds16H;
        bounds20X=bounds9X+20;bounds20W=Math.max(0,bounds9W-20-6);
        bounds20Y=bounds9Y+3;bounds20H=Math.max(0,bounds9H-3-20);
        bounds20=((long)bounds20X<<48)|((long)bounds20Y<<32)|((long)bounds20W<<16)|(long)bounds20H;
        // bounds27 and bounds40 are mirrored 4-wide columns, at X 1 and at X 128 - 1 - 4 = 123.
        // Both are at Y 63 with height 32 - 25 = 7.
        bounds27X=bounds9X+1;bounds27W=4;
        bounds27Y=bounds9Y+12;bounds27H=Math.max(0,bounds9H-12-13);
        bounds27=((long)bounds27X<<48)|((long)bounds27Y<<32)|((long)bounds27W<<16)|(long)bounds27H;
        bounds40X=bounds9X+bounds9W-1-4;bounds40W=4;
        bounds40Y=bounds9Y+12;bounds40H=Math.max(0,bounds9H-12-13);
        bounds40=((long)bounds40X<<48)|((long)bounds40Y<<32)|((long)bounds40W<<16)|(long)bounds40H;
        
        // Height 78 - 61 = 17 from Y 51, so it covers the same top rows as the start of bounds9.
        bounds17X=bounds14X+0;bounds17W=Math.max(0,bounds14W-0-0);
        bounds17Y=bounds14Y+0;bounds17H=Math.max(0,bounds14H-0-61);
        bounds17=((long)bounds17X<<48)|((long)bounds17Y<<32)|((long)bounds17W<<16)|(long)bounds17H;
        // X 20, width 102, Y 56, height 17 - 5 - 3 = 9.
        bounds18X=bounds17X+20;bounds18W=Math.max(0,bounds17W-20-6);
        bounds18Y=bounds17Y+5;bounds18H=Math.max(0,bounds17H-5-3);
        bounds18=((long)bounds18X<<48)|((long)bounds18Y<<32)|((long)bounds18W<<16)|(long)bounds18H;
        // X 6, width 12, Y 54, height 17 - 3 - 2 = 12.
        bounds26X=bounds17X+6;bounds26W=12;
        bounds26Y=bounds17Y+3;bounds26H=Math.max(0,bounds17H-3-2);
        bounds26=((long)bounds26X<<48)|((long)bounds26Y<<32)|((long)bounds26W<<16)|(long)bounds26H;
        // bounds38 and bounds51 mirror the bounds40 and bounds27 columns, at X 123 and X 1, but
        // use Y 58 and height 17 - 10 = 7.
        bounds38X=bounds17X+bounds17W-1-4;bounds38W=4;
        bounds38Y=bounds17Y+7;bounds38H=Math.max(0,bounds17H-7-3);
        bounds38=((long)bounds38X<<48)|((long)bounds38Y<<32)|((long)bounds38W<<16)|(long)bounds38H;
        bounds51X=bounds17X+1;bounds51W=4;
        bounds51Y=bounds17Y+7;bounds51H=Math.max(0,bounds17H-7-3);
        bounds51=((long)bounds51X<<48)|((long)bounds51Y<<32)|((long)bounds51W<<16)|(long)bounds51H;
        
        // A one-unit inset on each side gives width 126; bottom-anchoring with a 20-unit margin
        // gives Y = 149 - 20 - 12 = 117.
        bounds15X=bounds49X+1;bounds15W=Math.max(0,bounds49W-1-1);
        bounds15Y=bounds49Y+bounds49H-20-12;bounds15H=12;
        bounds15=((long)bounds15X<<48)|((long)bounds15Y<<32)|((long)bounds15W<<16)|(long)bounds15H;
        // Zero insets make spare9, spare13 and spare17 three unpacked copies of the root: (0, 0,
        // 128, 149).
        spare9=bounds49X+0;spare11=Math.max(0,bounds49W-0-0);
        spare10=bounds49Y+0;spare12=Math.max(0,bounds49H-0-0);
        spare13=bounds49X+0;spare15=Math.max(0,bounds49W-0-0);
        spare14=bounds49Y+0;spare16=Math.max(0,bounds49H-0-0);
        spare17=bounds49X+0;spare19=Math.max(0,bounds49W-0-0);
        spare18=bounds49Y+0;spare20=Math.max(0,bounds49H-0-0);
        
        // Y = 149 - 104 - 27 = 18, with height 27.
        bounds22X=bounds49X+0;bounds22W=Math.max(0,bounds49W-0-0);
        bounds22Y=bounds49Y+bounds49H-104-27;bounds22H=27;
        bounds22=((long)bounds22X<<48)|((long)bounds22Y<<32)|((long)bounds22W<<16)|(long)bounds22H;
        // X 36, width 128 - 38 = 90, Y 27, height 27 - 11 = 16.
        bounds25X=bounds22X+36;bounds25W=Math.max(0,bounds22W-36-2);
        bounds25Y=bounds22Y+9;bounds25H=Math.max(0,bounds22H-9-2);
        bounds25=((long)bounds25X<<48)|((long)bounds25Y<<32)|((long)bounds25W<<16)|(long)bounds25H;
        // bounds28 and bounds36 share Y 19 and height 24. bounds36 runs from X 1 for 24 units,
        // ending at 25, and bounds28 starts at 26, leaving a one-unit gap.
        bounds28X=bounds22X+26;bounds28W=Math.max(0,bounds22W-26-1);
        bounds28Y=bounds22Y+1;bounds28H=Math.max(0,bounds22H-1-2);
        bounds28=((long)bounds28X<<48)|((long)bounds28Y<<32)|((long)bounds28W<<16)|(long)bounds28H;
        bounds36X=bounds22X+1;bounds36W=24;
        bounds36Y=bounds22Y+1;bounds36H=Math.max(0,bounds22H-1-2);
        bounds36=((long)bounds36X<<48)|((long)bounds36Y<<32)|((long)bounds36W<<16)|(long)bounds36H;
        
        // Same formula and values as bounds14, (0, 51, 128, 78), but stored separately, so a later
        // change to one leaves the other as it was.
        bounds24X=bounds49X+0;bounds24W=Math.max(0,bounds49W-0-0);
        bounds24Y=bounds49Y+bounds49H-20-78;bounds24H=78;
        bounds24=((long)bounds24X<<48)|((long)bounds24Y<<32)|((long)bounds24W<<16)|(long)bounds24H;
        // spare37 lands at X 2 and Y 51 + 41 = 92, with width 128 - 3 = 125 and height 78 - 68 =
        // 10.
        spare37=bounds24X+2;spare39=Math.max(0,bounds24W-2-1);
        spare38=bounds24Y+41;spare40=Math.max(0,bounds24H-41-27);
        // X 1, width 126, Y 54, height 78 - 7 = 71.
        bounds21X=bounds24X+1;bounds21W=Math.max(0,bounds24W-1-1);
        bounds21Y=bounds24Y+3;bounds21H=Math.max(0,bounds24H-3-4);
        bounds21=((long)bounds21X<<48)|((long)bounds21Y<<32)|((long)bounds21W<<16)|(long)bounds21H;
        // spare45 is at X 2 and Y 104, with width 125 and height 13. spare33 is then nested one
        // unit inside it, at (3, 105) with size 123 by 11, so spare45 must be filled first.
        spare45=bounds24X+2;spare47=Math.max(0,bounds24W-2-1);
        spare46=bounds24Y+53;spare48=Math.max(0,bounds24H-53-12);
        spare33=spare45+1;spare35=Math.max(0,spare47-1-1);
        spare34=spare46+1;spare36=Math.max(0,spare48-1-1);
        
        // Centring: the free width (parent width minus 128) is halved, here (128 - 128) / 2 = 0.
        // Integer division truncates, so an odd surplus leans left. A root narrower than 128 makes
        // X negative, which the packed form cannot hold. Y is 149 - 14 - 96 = 39.
        bounds29X=bounds49X+((bounds49W-128)/2);bounds29W=128;
        bounds29Y=bounds49Y+bounds49H-14-96;bounds29H=96;
        bounds29=((long)bounds29X<<48)|((long)bounds29Y<<32)|((long)bounds29W<<16)|(long)bounds29H;
        // Insets 60 and 59 leave a 9-wide column at X 60. bounds2 takes its bottom rows, at Y 129
        // with height 96 - 91 = 5, and bounds44 takes its top rows, at Y 39 with the same height.
        bounds2X=bounds29X+60;bounds2W=Math.max(0,bounds29W-60-59);
        bounds2Y=bounds29Y+90;bounds2H=Math.max(0,bounds29H-90-1);
        bounds2=((long)bounds2X<<48)|((long)bounds2Y<<32)|((long)bounds2W<<16)|(long)bounds2H;
        bounds44X=bounds29X+60;bounds44W=Math.max(0,bounds29W-60-59);
        bounds44Y=bounds29Y+0;bounds44H=Math.max(0,bounds29H-0-91);
        bounds44=((long)bounds44X<<48)|((long)bounds44Y<<32)|((long)bounds44W<<16)|(long)bounds44H;
        // X 1, width 126, Y 45, height 96 - 14 = 82.
        bounds46X=bounds29X+1;bounds46W=Math.max(0,bounds29W-1-1);
        bounds46Y=bounds29Y+6;bounds46H=Math.max(0,bounds29H-6-8);
        bounds46=((long)bounds46X<<48)|((long)bounds46Y<<32)|((long)bounds46W<<16)|(long)bounds46H;
        // Large opposite insets keep two 4-wide strips at the sides: spare25 at X 3 with width
        // max(0, 126 - 122), and spare53 at X 121. Both have Y 48 and height 82 - 75 = 7. If
        // bounds46 narrows, their widths hit zero once it drops below 122.
        spare25=bounds46X+2;spare27=Math.max(0,bounds46W-2-120);
        spare26=bounds46Y+3;spare28=Math.max(0,bounds46H-3-72);
        spare53=bounds46X+120;spare55=Math.max(0,bounds46W-120-2);
        spare54=bounds46Y+3;spare56=Math.max(0,bounds46H-3-72);
        
        // The top 82 - 69 = 13 rows of bounds46, at Y 45.
        bounds53X=bounds46X+0;bounds53W=Math.max(0,bounds46W-0-0);
        bounds53Y=bounds46Y+0;bounds53H=Math.max(0,bounds46H-0-69);
        bounds53=((long)bounds53X<<48)|((long)bounds53Y<<32)|((long)bounds53W<<16)|(long)bounds53H;
        // Insets of 7 give X 8 and width 112; Y is 46 and height 11.
        bounds19X=bounds53X+7;bounds19W=Math.max(0,bounds53W-7-7);
        bounds19Y=bounds53Y+1;bounds19H=Math.max(0,bounds53H-1-1);
        bounds19=((long)bounds19X<<48)|((long)bounds19Y<<32)|((long)bounds19W<<16)|(long)bounds19H;
        
        // The bottom 12 rows of the root at Y 137, directly below bounds4 and bounds48, which stop
        // there.
        bounds30X=bounds49X+0;bounds30W=Math.max(0,bounds49W-0-0);
        bounds30Y=bounds49Y+bounds49H-0-12;bounds30H=12;
        bounds30=((long)bounds30X<<48)|((long)bounds30Y<<32)|((long)bounds30W<<16)|(long)bounds30H;
        bounds39X=bounds30X+1;bounds39W=Math.max(0,bounds30W-1-1);
        bounds39Y=bounds30Y+0;bounds39H=Math.max(0,bounds30H-0-0);
        bounds39=((long)bounds39X<<48)|((long)bounds39Y<<32)|((long)bounds39W<<16)|(long)bounds39H;
        // Fixed width 63 at bounds39's origin (1, 137), taking its full height of 12.
        spare29=bounds39X+0;spare31=63;
        spare30=bounds39Y+0;spare32=Math.max(0,bounds39H-0-0);
        
        // bounds31 is at Y 9 with height 149 - 68 = 81. bounds32 is a 2-high strip at Y 16.
        bounds31X=bounds49X+0;bounds31W=Math.max(0,bounds49W-0-0);
        bounds31Y=bounds49Y+9;bounds31H=Math.max(0,bounds49H-9-59);
        bounds31=((long)bounds31X<<48)|((long)bounds31Y<<32)|((long)bounds31W<<16)|(long)bounds31H;
        bounds32X=bounds49X+0;bounds32W=Math.max(0,bounds49W-0-0);
        bounds32Y=bounds49Y+16;bounds32H=2;
        bounds32=((long)bounds32X<<48)|((long)bounds32Y<<32)|((long)bounds32W<<16)|(long)bounds32H;
        // The free width is scaled by 2/4, multiplying before dividing: (128 - 124) * 2 / 4 = 2.
        // Writing (2/4) as its own group would evaluate to zero. Y is 149 - 52 - 48 = 49.
        bounds33X=bounds49X+((bounds49W-124)*2/4);bounds33W=124;
        bounds33Y=bounds49Y+bounds49H-52-48;bounds33H=48;
        bounds33=((long)bounds33X<<48)|((long)bounds33Y<<32)|((long)bounds33W<<16)|(long)bounds33H;
        // Swapped insets 106/14 and 14/106 mirror two 4-wide boxes, bounds6 at X 108 and bounds23
        // at X 16. Both are at Y 74 with height 48 - 41 = 7.
        bounds6X=bounds33X+106;bounds6W=Math.max(0,bounds33W-106-14);
        bounds6Y=bounds33Y+25;bounds6H=Math.max(0,bounds33H-25-16);
        bounds6=((long)bounds6X<<48)|((long)bounds6Y<<32)|((long)bounds6W<<16)|(long)bounds6H;
        bounds23X=bounds33X+14;bounds23W=Math.max(0,bounds33W-14-106);
        bounds23Y=bounds33Y+25;bounds23H=Math.max(0,bounds33H-25-16);
        bounds23=((long)bounds23X<<48)|((long)bounds23Y<<32)|((long)bounds23W<<16)|(long)bounds23H;
        // X 2, width 124, Y 81, height 48 - 36 = 12.
        bounds37X=bounds33X+0;bounds37W=Math.max(0,bounds33W-0-0);
        bounds37Y=bounds33Y+32;bounds37H=Math.max(0,bounds33H-32-4);
        bounds37=((long)bounds37X<<48)|((long)bounds37Y<<32)|((long)bounds37W<<16)|(long)bounds37H;
        // Equal insets of 50 centre a 24-wide box at X 52; Y is 52 and height 48 - 24 = 24.
        bounds54X=bounds33X+50;bounds54W=Math.max(0,bounds33W-50-50);
        bounds54Y=bounds33Y+3;bounds54H=Math.max(0,bounds33H-3-21);
        bounds54=((long)bounds54X<<48)|((long)bounds54Y<<32)|((long)bounds54W<<16)|(long)bounds54H;
        
        // An 11-high strip across the top of the root.
        bounds34X=bounds49X+0;bounds34W=Math.max(0,bounds49W-0-0);
        bounds34Y=bounds49Y+0;bounds34H=11;
        bounds34=((long)bounds34X<<48)|((long)bounds34Y<<32)|((long)bounds34W<<16)|(long)bounds34H;
        bounds7X=bounds34X+1;bounds7W=12;
        // A negative trailing inset grows the child past its parent: height 11 - 1 + 2 = 12 from Y
        // 1, ending at 13 while bounds34 ends at 11.
        bounds7Y=bounds34Y+1;bounds7H=Math.max(0,bounds34H-1-(-2));
        bounds7=((long)bounds7X<<48)|((long)bounds7Y<<32)|((long)bounds7W<<16)|(long)bounds7H;
        // Right-anchored with no margin: X = 128 - 43 = 85. Y is 1, and height is 12 with the same
        // 2-row overhang as bounds7.
        spare49=bounds34X+bounds34W-0-43;spare51=43;
        spare50=bounds34Y+1;spare52=Math.max(0,bounds34H-1-(-2));
        // Reads the spare49 group, so it must follow it: X 85, Y 1, width 43 - 31 = 12, height 12.
        bounds8X=spare49+0;bounds8W=Math.max(0,spare51-0-31);
        bounds8Y=spare50+0;bounds8H=Math.max(0,spare52-0-0);
        bounds8=((long)bounds8X<<48)|((long)bounds8Y<<32)|((long)bounds8W<<16)|(long)bounds8H;
        // X 14, width 128 - 22 = 106, Y 2, height 9.
        bounds35X=bounds34X+14;bounds35W=Math.max(0,bounds34W-14-8);
        bounds35Y=bounds34Y+2;bounds35H=Math.max(0,bounds34H-2-0);
        bounds35=((long)bounds35X<<48)|((long)bounds35Y<<32)|((long)bounds35W<<16)|(long)bounds35H;
        
        // bounds41 is at Y 2 with height 14. bounds52 below narrows it by one unit per side, to
        // width 126.
        bounds41X=bounds49X+0;bounds41W=Math.max(0,bounds49W-0-0);
        bounds41Y=bounds49Y+2;bounds41H=14;
        bounds41=((long)bounds41X<<48)|((long)bounds41Y<<32)|((long)bounds41W<<16)|(long)bounds41H;
        bounds52X=bounds41X+1;bounds52W=Math.max(0,bounds41W-1-1);
        bounds52Y=bounds41Y+0;bounds52H=Math.max(0,bounds41H-0-0);
        bounds52=((long)bounds52X<<48)|((long)bounds52Y<<32)|((long)bounds52W<<16)|(long)bounds52H;
        
        bounds45X=bounds49X+0;bounds45W=Math.max(0,bounds49W-0-0);
        // Y = 149 - 17 - 39 = 93, with height 39.
        bounds45Y=bounds49Y+bounds49H-17-39;bounds45H=39;
        bounds45=((long)bounds45X<<48)|((long)bounds45Y<<32)|((long)bounds45W<<16)|(long)bounds45H;
        // X 1, width 126, Y 95, height 35.
        bounds10X=bounds45X+1;bounds10W=Math.max(0,bounds45W-1-1);
        bounds10Y=bounds45Y+2;bounds10H=Math.max(0,bounds45H-2-2);
        bounds10=((long)bounds10X<<48)|((long)bounds10Y<<32)|((long)bounds10W<<16)|(long)bounds10H;
        // X 31, width 128 - 32 = 96, Y 95, height 34.
        bounds13X=bounds45X+31;bounds13W=Math.max(0,bounds45W-31-1);
        bounds13Y=bounds45Y+2;bounds13H=Math.max(0,bounds45H-2-3);
        bounds13=((long)bounds13X<<48)|((long)bounds13Y<<32)|((long)bounds13W<<16)|(long)bounds13H;
        // X 3, width 128 - 39 = 89, Y 96, height 34.
        bounds43X=bounds45X+3;bounds43W=Math.max(0,bounds45W-3-36);
        bounds43Y=bounds45Y+3;bounds43H=Math.max(0,bounds45H-3-2);
        bounds43=((long)bounds43X<<48)|((long)bounds43Y<<32)|((long)bounds43W<<16)|(long)bounds43H;
        // A leading offset of -1 puts spare57 at X -1, one unit left of bounds45; as unpacked ints
        // the negative value is kept as is. Width is 32, Y is 93, and height is 39 - 2 = 37.
        spare57=bounds45X-1;spare59=32;
        spare58=bounds45Y+0;spare60=Math.max(0,bounds45H-0-2);
        // Right-anchored with a one-unit margin: X = 128 - 1 - 34 = 93, width 34, Y 93, height 37.
        spare65=bounds45X+bounds45W-1-34;spare67=34;
        spare66=bounds45Y+0;spare68=Math.max(0,bounds45H-0-2);
        
        // X 3, width 122, Y = 149 - 32 - 12 = 105, height 12.
        bounds47X=bounds49X+3;bounds47W=Math.max(0,bounds49W-3-3);
        bounds47Y=bounds49Y+bounds49H-32-12;bounds47H=12;
        bounds47=((long)bounds47X<<48)|((long)bounds47Y<<32)|((long)bounds47W<<16)|(long)bounds47H;
        // Computed separately but with the same values as bounds4: (0, 0, 128, 137).
        bounds48X=bounds49X+0;bounds48W=Math.max(0,bounds49W-0-0);
        bounds48Y=bounds49Y+0;bounds48H=Math.max(0,bounds49H-0-12);
        bounds48=((long)bounds48X<<48)|((long)bounds48Y<<32)|((long)bounds48W<<16)|(long)bounds48H;
        // The free width is scaled by 61/121: (128 - 7) * 61 / 121 = 61 exactly. For a root 100
        // wide it would be 93 * 61 / 121 = 46 after truncation. Y is 149 - 15 - 4 = 130.
        bounds50X=bounds49X+((bounds49W-7)*61/121);bounds50W=7;
        bounds50Y=bounds49Y+bounds49H-15-4;bounds50H=4;
        bounds50=((long)bounds50X<<48)|((long)bounds50Y<<32)|((long)bounds50W<<16)|(long)bounds50H;
        // Same X of 61 and same 7-by-4 size as bounds50, but higher up, at Y = 149 - 99 - 4 = 46.
        bounds55X=bounds49X+((bounds49W-7)*61/121);bounds55W=7;
        bounds55Y=bounds49Y+bounds49H-99-4;bounds55H=4;
        bounds55=((long)bounds55X<<48)|((long)bounds55Y<<32)|((long)bounds55W<<16)|(long)bounds55H;
        
    }

}
