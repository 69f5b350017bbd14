/**
 * Groups two-element integer colour arrays for shots, one per named hue, as shared interface
 * constants.
 */
public interface Palette
{
  public static final int[] redShotColors = { 15597636, 16777215 };
  public static final int[] greenShotColors = { 3403264, 16777215 };
  public static final int[] blueShotColors = { 2232814, 13430527 };
  public static final int[] yellowGreenShotColors = { 5622801, 15663069 };
  public static final int[] pinkShotColors = { 16720622, 16768511 };
}
