/*
 * Converts lengths between density-independent units and pixels with the context's display
 * metrics; dp uses density, while sp uses scaledDensity so text follows the user's font size.
 */
package utils;

import android.content.Context;

/**
 * Converts between dp, sp and pixels with the screen density.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.0 gives 20 px, and 1.3 dp gives 2.6,
        // which rounds to 3.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int spToPx(Context context, float sp) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static int pxToSp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().scaledDensity);
    }
}
