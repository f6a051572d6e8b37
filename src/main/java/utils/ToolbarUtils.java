/*
 * Installs a toolbar as an AppCompat activity's action bar. The activity's theme must not supply
 * an action bar of its own.
 */
package utils;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class ToolbarUtils {

    /**
     * Makes the toolbar the activity's action bar, so the options menu shows in it.
     */
    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
    }
}
