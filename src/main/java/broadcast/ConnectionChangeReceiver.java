/*
 * Registered for connectivity broadcasts, each broadcast asks NetworkUtil whether a network is
 * available and logs the answer under the receiver's name; it keeps no state and sends nothing on.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tool.Logger;
import utils.NetworkUtil;

/**
 * Logs whether the network is up each time connectivity changes.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("ConnectionChangeReceiver", "network available: " + NetworkUtil.isNetworkAvailable(context));
    }
}
