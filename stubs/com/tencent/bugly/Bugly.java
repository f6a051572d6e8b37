// Stand-in for the Bugly crash report service (not served by any registry; not rebuilt): does nothing.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

    public static void init(Context context, String appId, boolean debug) {
    }
}
