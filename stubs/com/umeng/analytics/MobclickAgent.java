// Stand-in for the Umeng analytics agent: the served com.umeng.umsdk:analytics 8.0.0 with common
// 1.5.4 fails under Robolectric (onResume needs a commonsdk class that common 1.5.4 lacks).
// Nothing is counted or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
