/*
 * Reads the screen's density bucket in dpi from the display metrics, not the panel's exact
 * measured dpi.
 */
package utils;

import android.content.Context;

public class ScreenUtils {

    /**
     * The screen density in dots per inch, e.g. 320 on an xhdpi screen.
     */
    public static int getScreenDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
