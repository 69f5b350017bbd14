public interface Palette
{
  /**
   * Each palette holds exactly two entries, indexed 0 and 1.
   */
  public static final int[] fontPalette = { 15597636, 16777215 };
  public static final int[] tilePalette = { 3403264, 16777215 };
  public static final int[] bannerPalette = { 2232814, 13430527 };
  public static final int[] shadowPalette = { 5622801, 15663069 };
  public static final int[] highlightPalette = { 16720622, 16768511 };
}
