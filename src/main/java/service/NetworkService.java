/*
 * Keeps a ConnectionChangeReceiver registered for connectivity-change broadcasts while the service
 * runs. The receiver is registered on the first start command and unregistered when the service is
 * destroyed. Because the field is static and checked for null, repeated start commands register
 * only one receiver.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import broadcast.ConnectionChangeReceiver;

public class NetworkService extends Service {
    /**
     * The field is static, so it is shared across service instances. It is reset to null in
     * onDestroy so that the next start registers the receiver again.
     */
    private static ConnectionChangeReceiver connectionReceiver;

    public NetworkService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("NetworkService","NetworkService Startup");
        super.onCreate();

    }


    @Override
    public void onDestroy() {
        Log.e("NetworkService", "onDestroy: 网络服务被销毁");
        if(connectionReceiver != null){
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("NetworkService", "onStartCommand 网络服务开启");
        if(connectionReceiver == null){
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectionReceiver = new ConnectionChangeReceiver();
            //注册广播
            registerReceiver(connectionReceiver, filter);
        }
        // The superclass result decides whether the system restarts the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }
}
