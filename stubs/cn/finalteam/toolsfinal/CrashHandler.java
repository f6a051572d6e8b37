// Stand-in for the ToolsFinal crash handler (not served by any registry): init leaves the uncaught
// exception handler that is installed in place and does nothing else.
package cn.finalteam.toolsfinal;

import android.content.Context;

public class CrashHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
