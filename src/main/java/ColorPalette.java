/**
 * Shares a fixed table of three int colour values as a constant.
 */
interface ColorPalette {
   int[] palette = new int[]{12582912, 10543328, 16777088};
}
