/*
 * Shows the printer connection screen: Wi-Fi, Bluetooth and USB entries open their own screens,
 * two labels mirror the Wi-Fi and Bluetooth radio state, and a button icon shows whether a printer
 * is connected. RootActivity calls initViews and then initListeners, which registers a radio state
 * receiver and a receiver for the action.connect.status broadcast; releaseResources unregisters
 * both. Connection broadcasts update app.linkState and app.CONNECTED, and on success
 * handleConnected records the connection and may return to MainActivity. A first-run guide can
 * point at the Bluetooth entry until that entry is tapped.
 */
package ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handset.normal.R;

import tool.Guide;
import tool.GuideBuilder;
import tool.Logger;

import ui.helper.FirstRunState;
import ui.helper.ImageGuideView;

import utils.App;
import utils.StoragePaths;

public class PrinterConActivity extends RootActivity {

    private static final String TAG = PrinterConActivity.class.getSimpleName();
    private LinearLayout wifiLayout;
    private LinearLayout bluetoothLayout;
    private LinearLayout usbLayout;
    private TextView wifiState;
    private TextView bluetoothState;
    private Button backButton;
    private Button linkStateButton;
    private BluetoothAdapter bluetoothAdapter;
    private WifiManager wifiManager;
    private RadioStateReceiver radioReceiver;
    /**
     * Set only by showGuideView; the Bluetooth click handler dismisses it under the same first-run
     * condition that showed it.
     */
    private Guide guideView;
    private App app;

    /**
     * 连接状态广播
     */
    private BroadcastReceiver connectStatusReceiver = new BroadcastReceiver(){
        // Maps the connect.status extra onto app state. 0 (failure) sets linkState 0, clears the
        // stored Bluetooth name, shows the disconnected icon and clears CONNECTED. 2 sets
        // linkState 1. 5 sets linkState 2 and CONNECTED, runs handleConnected and shows the
        // connected icon. Values 1, 3 and 4 are only logged, and a missing extra reads as -1 and
        // falls to default.
        @Override
        public void onReceive(Context context, Intent intent) {
            // StoragePaths.enabled is cleared for every broadcast this receiver gets, before the
            // action is checked.
            StoragePaths.enabled = false;
            String action = intent.getAction();
            Logger.debug(TAG, action);
            // Locks on the receiver object itself, since this inside the anonymous class is the
            // receiver, not the activity.
            synchronized (this) {
                if ("action.connect.status".equals(action)) {
                    //type 为0则是连接失败
                    int type = intent.getIntExtra("connect.status", -1);
                    switch (type) {
                        case 0:
                            app.linkState = 0;//链接失败
                            App.CONN_BLUETOOTH_NAME = "";
                            linkStateButton.setBackgroundResource(R.mipmap.disconn);
                            app.CONNECTED = false;
                            Logger.debug(TAG, "0");
                            break;
                        case 1:
                            Logger.debug(TAG, "1");
                            break;
                        case 2:
                            app.linkState = 1;//链接中
                            Logger.debug(TAG, "2");
                            break;
                        case 3:
                            Logger.debug(TAG, "3");
                            break;
                        case 4:
                            Logger.debug(TAG, "4");
                            break;
                        case 5: //连接打印机成功
                            app.linkState = 2;//已连接
                            app.CONNECTED = true;
                            handleConnected();
                            linkStateButton.setBackgroundResource(R.mipmap.conn);
                            Logger.debug(TAG, "5");
                            break;
                        default:break;
                    }
                }
            }
        }
    };

    /**
     * 打开主界面
     */
    private void openMainActivity() {
        // Marks the launch as coming from this screen with from_setting true and isConnectForMain
        // false, then finishes so this screen leaves the back stack.
        Intent intent = new Intent(activityContext, MainActivity.class);
        intent.putExtra("from_setting", true);
        intent.putExtra("isConnectForMain", false);
        startActivity(intent);
        finish();
    }

    /**
     * 初始化布局
     */
    @Override
    public void initViews() {
        // activityContext is the static field shared through RootActivity; it is set first because
        // the click handlers and handleConnected use it.
        activityContext = this;
        app = (App) getApplication();

        setContentView(R.layout.activity_printer_con);
        wifiLayout = (LinearLayout) findViewById(R.id.wifi);
        bluetoothLayout = (LinearLayout) findViewById(R.id.bluetooth);
        usbLayout = (LinearLayout) findViewById(R.id.usb);
        wifiState = (TextView) findViewById(R.id.wifi_state);
        bluetoothState = (TextView) findViewById(R.id.bluetooth_state);
        backButton = (Button) findViewById(R.id.back);
        linkStateButton = (Button) findViewById(R.id.link_state);


        // The guide shows only while first_in is not checked and first_click_bluetooth is; the
        // Bluetooth click handler tests the same pair before dismissing it.
        if (!FirstRunState.isChecked("first_in") && FirstRunState.isChecked("first_click_bluetooth")) {
            // Posted to the layout's queue so the guide is built on a later pass of the UI thread,
            // after the target view is attached.
            bluetoothLayout.post(new Runnable() {
                @Override
                public void run() {
                    FirstRunState.guideText = getString(R.string.please_click);
                    FirstRunState.imageRes = R.mipmap.top_arrow;
                    showGuideView(bluetoothLayout);
                }
            });
        }


    }

    @Override
    public void initListeners() {
        //监听wifi
        wifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, WifiActivity.class);
                activityContext.startActivity(intent);
            }
        });

        //监听蓝牙
        bluetoothLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same condition that showed the guide in initViews; after dismissing
                // the guide, the first_click_bluetooth flag is cleared.
                if (!FirstRunState.isChecked("first_in") && FirstRunState.isChecked("first_click_bluetooth")) {
                    guideView.dismiss();
                    FirstRunState.clearCheck("first_click_bluetooth");
                }
                Intent intent = new Intent(activityContext, BluetoothActivity.class);
                activityContext.startActivity(intent);
            }
        });

        //监听usb
        usbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, UsbActivity.class);
                activityContext.startActivity(intent);
            }
        });

        //监听蓝牙和wifi变化
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter radioFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        radioFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        radioReceiver = new RadioStateReceiver();
        // One receiver handles both the Wi-Fi and the Bluetooth state change actions; it is
        // unregistered in releaseResources.
        registerReceiver(radioReceiver, radioFilter);

        //监听左上角返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        //打印状态广播
        IntentFilter statusFilter = new IntentFilter("action.connect.status");
        // Registered after the views exist, because the receiver writes to linkStateButton.
        registerReceiver(connectStatusReceiver, statusFilter);
    }

    @Override
    public void releaseResources() {
        // Both receivers registered in initListeners are removed here, which RootActivity runs
        // from onDestroy.
        unregisterReceiver(radioReceiver);
        unregisterReceiver(connectStatusReceiver);
    }


    /**
     * 当连接成功时，设置打印模式为TSC，并记录连接类型
     */
    public void handleConnected() {
        App.PRINT_MODE = "TSC";

        // Stores connect_type_position 1 in the gprinter_sharedprf preferences in private mode;
        // apply writes it asynchronously.
        activityContext.getSharedPreferences("gprinter_sharedprf", 0).edit().putInt("connect_type_position", 1).apply();


        // Only when MainActivity reports command type 1 does the screen clear the
        // first_bluetooth_connected flag, show the auto-connect toast and go back to MainActivity;
        // any exception from the lookup is printed and the screen stays open.
        try {
            int commandType = MainActivity.getPrinterCommandType();
            if (commandType == 1) {
                FirstRunState.clearCheck("first_bluetooth_connected");
                Toast.makeText(activityContext, getString(R.string.str_auto_connect_success), Toast.LENGTH_SHORT).show();
                openMainActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 实现返回键的功能
     */
    @Override
    public void onBackPressed() {
        openMainActivity();
    }

    /**
     * 在onResume的时候显示当前的wifi状态和蓝牙状态
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Shows open only when the manager exists and Wi-Fi is enabled; otherwise shows close.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiState.setText(R.string.open);
        } else {
            wifiState.setText(R.string.close);
        }

        //判断打开蓝牙
        if (!app.CONN_BLUETOOTH_NAME.isEmpty()) {
            bluetoothState.setText(app.CONN_BLUETOOTH_NAME);
        } else {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothState.setText(R.string.open);
            } else {
                bluetoothState.setText(R.string.close);
            }
        }

        // The icon follows app.linkState: only 2 (connected) shows conn, while 0 and 1 show
        // disconn.
        if(app.linkState == 2)
        linkStateButton.setBackgroundResource(R.mipmap.conn);
        else
            linkStateButton.setBackgroundResource(R.mipmap.disconn);
    }

    /**
     * 广播，用来监听wifi和蓝牙状态变化
     */
    class RadioStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    int wifiState = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE, 0);
                    // ENABLING already counts as open, while DISABLING and unknown states leave
                    // the label unchanged; a missing extra reads as 0, which is
                    // WIFI_STATE_DISABLING and leaves the label as it is.
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLED:
                            PrinterConActivity.this.wifiState.setText(R.string.close);
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            PrinterConActivity.this.wifiState.setText(R.string.open);
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            PrinterConActivity.this.wifiState.setText(R.string.open);
                            break;
                        default:
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, 0);
                    // TURNING_ON already counts as open; TURNING_OFF and other values leave the
                    // label unchanged, so it changes to close only at STATE_OFF.
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            PrinterConActivity.this.bluetoothState.setText(R.string.open);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            PrinterConActivity.this.bluetoothState.setText(R.string.open);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            PrinterConActivity.this.bluetoothState.setText(R.string.close);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Builds a guide over the given view with overlay alpha 200 and corner 20, adds an
     * ImageGuideView component, shows it on this activity and keeps it in guideView so the
     * Bluetooth click can dismiss it; the one caller in initViews sets FirstRunState.guideText and
     * imageRes first.
     */
    public void showGuideView(View view) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(view)
                .setAlpha(200)
                .setCorner(20)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);
        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {

            }
        });

        ImageGuideView guideImage = new ImageGuideView();
        builder.addComponent(guideImage);
        guideView = builder.createGuide();
        guideView.setCancelable(false);
        guideView.show(PrinterConActivity.this);
    }
}
