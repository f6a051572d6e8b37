/*
 * Base screen that wraps each subclass layout inside a shared root LinearLayout, tracks open
 * activities and mirrors the printer connection state. Broadcasts on "action.connect.status"
 * update the action-bar status item, the shared App.TITLE string and an optional
 * ConnectStatusListener; that receiver is registered in onResume and unregistered in onStop. A
 * Bluetooth ACL disconnect closes printer port 1 through the GpService binder in printerService,
 * which PrinterServiceConnection sets and clears. Tapping the status item while it reads connected
 * offers a disconnect, which broadcasts status 0 and closes the port.
 */
package ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.gprinter.aidl.GpService;
import com.handset.normal.R;

import java.util.ArrayList;
import java.util.List;

import utils.App;
import utils.MessageUtils;

/**
 * this class implements the connect status monitor
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The list belongs to this instance, and onCreate adds only this activity, so exitApp finishes
     * only what this list holds before killing the process.
     */
    public List<Activity> activities = new ArrayList<Activity>(15);
    /**
     * Null until PrinterServiceConnection.onServiceConnected runs, and reset to null on
     * disconnect; the Bluetooth receiver and the disconnect dialog call closePort(1) on it.
     */
    protected GpService printerService;
    private PrinterServiceConnection serviceConnection;
    /**
     * Assigned in onCreateOptionsMenu; the status receiver retitles it and the click handler reads
     * its title back.
     */
    private MenuItem connectStatusItem;
    private boolean statusPending;
    /**
     * When non-null, it gets every raw status value before the menu title is updated, including
     * values that no case handles.
     */
    private ConnectStatusListener statusListener;
    private LinearLayout rootLayout;

    private App app;

    public interface ConnectStatusListener {
        void onConnectStatusChanged(int status);
    }

    /**
     * Status codes handled: 0 is none, 2 is connecting and 5 is a valid printer, which shows the
     * connected title and a congratulation message. Codes 3 and 4 are only logged and leave the
     * title as it was. A missing extra gives -1, which matches no case.
     */
    private BroadcastReceiver connectStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("BaseActivity", action);
            synchronized (this) {
                if ("action.connect.status".equals(action)) {
                    int status = intent.getIntExtra("connect.status", -1);
                    if(statusListener != null){
                        statusListener.onConnectStatusChanged(status);
                    }
                    switch (status) {
                        case 2: // connecting
                            connectStatusItem.setTitle(R.string.str_state_connecting);
                            Log.e("BaseActivity 2",getString(R.string.str_state_connecting));
                            // App.TITLE keeps the latest label in the application object, so it
                            // outlives this activity.
                            app.TITLE = getString(R.string.str_state_connecting);
                            break;
                        case 0: // none
                            connectStatusItem.setTitle(R.string.str_state_none);
                            Log.e("BaseActivity 1",getString(R.string.str_state_none));
                            app.TITLE = getString(R.string.str_state_none);
                            break;
                        case 5: // valid printer
                            Log.e("BaseActivity 5",getString(R.string.str_valid_printer));
                            connectStatusItem.setTitle(R.string.str_state_connected);
                            app.TITLE = getString(R.string.str_state_connected);

                            MessageUtils.showMessage(BaseActivity.this,
                                    getString(R.string.congratulation));
                            break;
                        case 4: // invalid printer
                            Log.e("BaseActivity 4",getString(R.string.str_invalid_printer));
                            break;
                        case 3: // connected
                            Log.e("BaseActivity 3",getString(R.string.str_state_connected));
                            break;
                    }
                }
            }
        }
    };


    private void registerStatusReceiver() {
        // Registered from onResume and unregistered in onStop, so status changes are only seen
        // between those two callbacks.
        IntentFilter filter = new IntentFilter("action.connect.status");
        registerReceiver(connectStatusReceiver, filter);
    }

    private void onLayoutReady() {

    }

    /**
     * 蓝牙连接状态监听器
     */
    protected BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("BaseActivity", action);
            // Either ACL disconnect action closes printer port 1; a RemoteException from the
            // binder is only printed.
            if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")
                    || action.equals("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED")) {
                try {
                    printerService.closePort(1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Registered once in onCreate and unregistered in onDestroy, so it spans the whole activity
     * lifetime.
     */
    protected void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter(
                "android.bluetooth.device.action.ACL_DISCONNECTED");
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Any broadcast this receiver gets ends the app through exitApp.
     */
    protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exitApp();
        }
    };


    /**
     * Finishes every listed activity, then kills the current process, so nothing after this call
     * runs.
     */
    protected void exitApp() {
        for (Activity activity : activities) {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.setContentView is called directly to install the shared base layout. This class's
        // own setContentView overrides instead insert subclass content into root_linearlayout
        // inside that layout.
        super.setContentView(R.layout.activity_base);

        Log.d("Build.VERSION.SDK_INT ", "" + Build.VERSION.SDK_INT);

        //初始化状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            // OR-ing keeps the existing window flags while adding a translucent status bar on API
            // 19 and up.
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }

        activities.add(this);
        onLayoutReady();

        registerBluetoothReceiver();

        app = (App)getApplication();
        // Only the first activity created sees null here, so later ones keep the state that was
        // last broadcast.
        if (app.TITLE == null) app.TITLE = getString(R.string.str_state_none); // no connection status heard yet
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_base, menu);
        connectStatusItem = menu.findItem(R.id.action_connect_status);
        connectStatusItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Connected state is detected by comparing the title text. Only the connected
                // title, set on status 5, opens the disconnect dialog; a tap in any other state
                // does nothing.
                if (getString(R.string.str_state_connected).equals(
                        connectStatusItem.getTitle())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            BaseActivity.this);
                    builder.setTitle(R.string.str_cut_the_connect);
                    builder.setPositiveButton(getString(R.string.str_cut_connect),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Broadcasting status 0 first makes every registered status
                                    // receiver, this one included, show the none title before the
                                    // port is closed.
                                    Intent intent = new Intent(
                                            "action.connect.status");
                                    intent.putExtra(
                                            "connect.status",
                                            0);
                                    sendBroadcast(intent);
                                    try {
                                        printerService.closePort(1);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                BaseActivity.this);
                                        View cuttingView = View
                                                .inflate(
                                                        BaseActivity.this,
                                                        R.layout.dialog_cutting_connect,
                                                        null);
                                        builder.setView(cuttingView);
                                        builder.setTitle(getString(R.string.str_cutting_connect));
                                        builder.setCancelable(false);
                                        final AlertDialog cuttingDialog = builder
                                                .show();
                                        // The non-cancelable cutting dialog is dismissed by a
                                        // background thread after a fixed 2000 ms wait, not on any
                                        // port event.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Thread.sleep(2000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                cuttingDialog.dismiss();
                                            }
                                        }).start();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }

                            });
                    builder.show();
                }
                // Returning false lets the normal menu-item handling continue.
                return false;
            }
        });

        // Returning true makes the inflated menu display.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate. The service is unbound only if a connection
        // object exists.
        unregisterReceiver(bluetoothReceiver);

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        activities.remove(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking is paused here and resumed in onResume.
        com.umeng.analytics.MobclickAgent.onPause(this);

    }
    @Override
    protected void onResume() {
        super.onResume();

        registerStatusReceiver();
        statusPending = false;

        com.umeng.analytics.MobclickAgent.onResume(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters the status receiver that onResume registered.
        unregisterReceiver(connectStatusReceiver);
    }

    /**
     * Holds the GpService proxy in printerService for as long as the service stays bound.
     */
    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("BaseActivity", "onServiceDisconnected() called");
            printerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("BaseActivity", "onServiceConnected() called");
            // asInterface turns the raw binder into a GpService interface that the port calls go
            // through.
            printerService = GpService.Stub.asInterface(service);
        }

    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated with no parent so the View overload can add it under the shared
        // root.
        setContentView(View.inflate(this, layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // root_linearlayout comes from activity_base, which onCreate installs. If it is not found,
        // the view is not added anywhere, and the added content fills the root in both directions.
        rootLayout = (LinearLayout) findViewById(R.id.root_linearlayout);
        if (rootLayout != null) {
            rootLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            onLayoutReady();
        }
    }
}
