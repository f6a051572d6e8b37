/*
 * Static pass-throughs to android.util.Log that add nothing, so the tag and message reach the log
 * unchanged.
 */
package tool;

import android.util.Log;

/**
 * The app's log calls, at the android.util.Log levels.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }
}
