/**
 * Shares a fixed table of four int colour values as a constant.
 */
interface ThemePalette {
   int[] colors = new int[]{13034493, 16777215, 13034493, 2442853};
}
