/*
 * Passes locale changes on to a Handler given at construction: the receiver keeps that handler for
 * its lifetime and posts message 107 to it only for ACTION_LOCALE_CHANGED, leaving all handling to
 * the handler's owner.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Sends message 107 to the handler when the system language changes.
 */
public class LanguageChangeReceiver extends BroadcastReceiver {

    private final Handler handler;

    public LanguageChangeReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            handler.sendEmptyMessage(107);
        }
    }
}
