// Stand-in for the Bugly hot-fix service (not served by any registry; not rebuilt): the switches the
// app sets are only kept, and no patch is installed.
package com.tencent.bugly.beta;

public class Beta {
    public static boolean enableHotfix;
    public static boolean canAutoDownloadPatch;
    public static boolean canNotifyUserRestart;
    public static boolean canAutoPatch;

    public static void installTinker() {
    }
}
