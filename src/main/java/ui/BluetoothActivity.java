/*
 * Lets the user pick a Bluetooth printer from paired and nearby devices whose names start with
 * "ZH-380A" or "ZH-280A", and connects to it through a bound print service. initListeners binds
 * the service on a background task that polls for up to five seconds. It then enables Bluetooth or
 * starts a scan, registers three receivers and checks coarse location off the main thread. Tapping
 * a row fills the shared static port parameters, calls openPort and saves the device name and
 * address in shared preferences. The service's status broadcasts then drive the app's link state,
 * the status overlay and the state button, and finish the activity once connected.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import tool.Logger;

import ui.adapter.BluetoothDeviceAdapter;
import ui.dialog.DialogHelper;
import ui.helper.FirstRunState;

import utils.App;
import utils.MessageUtils;
import utils.NamedThreadFactory;
import utils.ThreadPool;
import utils.PermissionUtils2;

/**
 * Implements the swipe-to-refresh listener so a pull gesture reloads paired devices and starts a
 * new scan through onRefresh.
 */
public class BluetoothActivity extends RootActivity implements SwipeRefreshLayout.OnRefreshListener {
    // 成员字段
    private Handler handler = new Handler();
    /**
     * The tag is taken from BluetoothAdapter, not this activity, so log lines from this class
     * appear under "BluetoothAdapter".
     */
    private static final String TAG = BluetoothAdapter.class.getSimpleName();
    private BluetoothDeviceAdapter deviceAdapter;
    /**
     * The views, the Bluetooth adapter, the device lists, the port parameters and the service are
     * static so that the static click listener, openPort and handleErrorCode can reach them; they
     * point at whatever the most recent instance set up.
     */
    private static ListView deviceListView;
    private static BluetoothAdapter bluetoothAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Row layout used by the click listener: row 0 is a header, rows 1..n are these paired
     * devices, row n+1 is a second header and found devices start at row n+2.
     */
    private static List<BluetoothDevice> bondedDevices = new ArrayList<>();
    private static List<BluetoothDevice> foundDevices = new ArrayList<>();
    private static LinearLayout stateLayout;
    private static Button linkStateButton;
    private Button backButton;
    private App app;  //全局
    /**
     * Holds the device chosen last; the click listener writes it and isPortConfigured and the
     * status receiver read it.
     */
    private static PortParameters portParameters = new PortParameters();
    /**
     * Set true on status 2 or 5 and false on status 0; while true, a row tap first clicks the
     * state button.
     */
    private static boolean connecting = false;
    private GpServiceConnection gpServiceConnection;
    private String locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    private AppOpsManager appOpsManager;
    /**
     * Used to bring worker-thread work back to the main looper; the separate handler above only
     * carries the ten-second discovery timeout.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private NamedThreadFactory threadFactory;
    private ThreadPool executor;

    // 服务类字段
    protected static GpService gpService;

    /**
     * Activity开始时初始化数据
     */
    @Override
    public void initViews() {
        // Stored so the static helpers can show messages and write preferences without an instance
        // reference.
        activityContext = this;
        threadFactory = new NamedThreadFactory("BluetoothActivity");
        executor = ThreadPool.getInstance();
        setContentView(R.layout.activity_bluetooth_a);
        deviceListView = (ListView) findViewById(R.id.connectedAndDisConn);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        stateLayout = (LinearLayout) findViewById(R.id.state);
        linkStateButton = (Button) findViewById(R.id.link_state);
        backButton = (Button) findViewById(R.id.back);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);  //注册下拉刷新监听器
        // The adapter is built over the two static lists, which later code clears and fills before
        // calling notifyDataSetChanged.
        deviceAdapter = new BluetoothDeviceAdapter(bondedDevices, foundDevices, this, deviceListView);
        deviceListView.setAdapter(deviceAdapter);
        // The row click listener is installed only when neither first-run flag is set; otherwise
        // rows get no click handling until setListClickListener is called.
        if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_con_bluetooth")) {
            setListClickListener();
        }
        //连接状态按钮的点击事件
        linkStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only link state 2, which the status receiver sets on status 5, makes this button
                // close port 1; any other state ignores the click.
                if (app.linkState == 2) {
                    if (gpService != null) {
                        try {
                            gpService.closePort(1);
                        } catch (Exception e) {
                            // Any failure to close is printed and swallowed, so the button never
                            // throws.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        //返回的点击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始化监听器
     */
    @Override
    public void initListeners() {
        // Must be set before the status receiver runs, since it reads and writes app.linkState.
        app = (App) getApplication();
        // Binding happens inside the wait task, so gpService may still be null when the following
        // steps run.
        startWaitGpService();  //绑定打印服务
        // Either launches the system enable request, handled under request code 2, or scans right
        // away if Bluetooth is already on.
        ensureBluetoothEnabled();
        registerDiscoveryReceiver();
        registerConnectStatusReceiver();
        registerAclReceiver();
        // The permission check runs off the main thread, so the dialog is posted to the main
        // looper. Bluetooth was checked above, on the main thread.
        executor.enqueue(threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    String operationStr = AppOpsManager.OPSTR_COARSE_LOCATION;
                    // noteOp both records the coarse location operation and returns its current
                    // mode, which decides below whether the app-op is blocked even when the
                    // runtime permission is granted.
                    int mode = appOpsManager.noteOp(operationStr, Process.myUid(), getPackageName());
                    List<String> locationPermissions = PermissionUtils2.getDeniedPermissions(BluetoothActivity.this, new String[]{locationPermission});  //未授予的定位权限
                    boolean locationPermissionDenied = locationPermissions != null && locationPermissions.size() > 0;
                    if (locationPermissionDenied) {  //有未授予的权限则申请
                        // Request code 1 is answered in onRequestPermissionsResult.
                        PermissionUtils2.requestPermissions(BluetoothActivity.this, 1, new String[]{locationPermission});
                    } else {
                        // With the runtime permission granted but the app-op in MODE_IGNORED, a
                        // settings dialog is shown under request code 102, whose result
                        // onActivityResult rechecks.
                        if (locationPermissions != null && locationPermissions.size() >= 0 && mode == AppOpsManager.MODE_IGNORED) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showPermissionDialog(BluetoothActivity.this, getString(R.string.str_bluetooth), 102);
                                }
                            });
                        }
                    }
                }
            }
        }));
    }

    /**
     * 打印服务连接
     */
    class GpServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Setting the static field is what ends the polling loop in WaitGpServiceAsyncTask.
            gpService = GpService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service dies. The wait task, the state button's handler, openPort
            // and the ACL receiver treat null as not connected.
            gpService = null;
        }
    }

    /**
     * 此任务会停留5S等待Portprint服务绑定成功
     */
    class WaitGpServiceAsyncTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Starts true and becomes false only when the wait runs past its deadline.
         */
        boolean success = true;

        @Override
        protected Boolean doInBackground(String... params) {
            return waitForService(params);
        }

        /**
         * Binds the service and then polls gpService every 500 ms until the connection callback
         * fills it or the five-second deadline passes.
         */
        protected Boolean waitForService(String... params) {
            bindPrintService();
            long startTime = System.currentTimeMillis();
            long maxWaitTimeInMillis = 5000L;
            long endTime = startTime + maxWaitTimeInMillis;  //寻找服务5秒后结束
            long now = startTime;
            while (gpService == null) {
                // now is refreshed after this check, so the first pass compares startTime; with
                // start 0 the deadline is 5000, and the loop breaks on the first check after a
                // sleep that saw now above 5000, about 5 to 5.5 s in all.
                if (endTime < now) {
                    success = false;
                    break;
                }
                now = System.currentTimeMillis();    //更新now
                try {
                    // An interrupt is printed and the loop simply polls again.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return success;
        }
    }

    //启动等待打印服务的任务
    private void startWaitGpService() {
        // A fresh cached pool runs the task at once instead of queueing it behind other AsyncTasks
        // on the default serial executor.
        new WaitGpServiceAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
    }

    //Portprint服务
    private void bindPrintService() {  // Portprint服务,此方法将在子线程被调用。
        // A new connection object is made on each bind; releaseResources unbinds whichever one was
        // stored last.
        gpServiceConnection = new GpServiceConnection();  //gpService服务直接到GpServiceConnection中处理
        Intent intent = new Intent(this, GpPrintService.class);
        // Starting the service as well as binding keeps it running independently of this
        // activity's binding.
        startService(intent);
        bindService(intent, gpServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On SUCCESS nothing happens here and the overlay stays visible until a status broadcast hides
     * it.
     */
    private static void handleErrorCode(GpCom.ERROR_CODE errorCode) throws RemoteException {
        if (errorCode != GpCom.ERROR_CODE.SUCCESS) {
            // DEVICE_ALREADY_OPEN marks the port open and keeps it; any other failure closes
            // port 1. Both show the error.
            if (errorCode == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                portParameters.setPortOpenState(true);
            }
            // Both failure kinds show the error; only the branch below decides whether port 1
            // stays open.
            MessageUtils.showError(activityContext, errorCode);
            if (errorCode != GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) gpService.closePort(1);
            // Hiding the overlay and re-enabling the list lets the user pick another device after
            // a failure.
            stateLayout.setVisibility(View.GONE);
            deviceListView.setEnabled(true);
        }
    }

    /**
     * Closes port 1, then opens it with the given type and parameter only if isPortConfigured
     * passes; otherwise, or with no service, it just restores the list.
     */
    private static void openPort(int type, String param, int port) throws RemoteException {
        // Until the print service is bound (or after it died) there is nothing to open.
        if (gpService == null) {
            stateLayout.setVisibility(View.GONE);
            deviceListView.setEnabled(true);
            return;
        }
        // Drops any earlier connection on port 1 before a new one is tried.
        gpService.closePort(1);
        if (isPortConfigured()) {
            int result = gpService.openPort(1, type, param, port);
            // The int from the service is used as an ordinal into ERROR_CODE, so it must lie
            // within the enum's range.
            GpCom.ERROR_CODE errorCode = GpCom.ERROR_CODE.values()[result];
            handleErrorCode(errorCode);
        } else {
            stateLayout.setVisibility(View.GONE);
            deviceListView.setEnabled(true);
        }
    }

    //端口参数是否已设置
    private static boolean isPortConfigured() {
        // Type 4 needs a non-empty Bluetooth address, type 3 a non-empty IP address and a non-zero
        // port, type 2 a non-empty USB device name; every other type yields false.
        int portType = portParameters.getPortType();
        return portType == 4 ? !portParameters.getBluetoothAddr().equals("")
                : portType == 3 ? !portParameters.getIpAddr().equals("") && portParameters.getPortNumber() != 0
                : portType == 2 && !portParameters.getUsbDeviceName().equals("");
    }


    /**
     * Installs the row handler that maps a list position to a paired or found device, configures
     * port parameters for it and opens port 1.
     */
    public static void setListClickListener() {
        //ListView的点击事件监听器有两种,上面和下面的
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap during an active connection first clicks the state button, which closes
                // port 1 when the link state is 2.
                if (connecting) {
                    linkStateButton.performClick();
                }
                // Discovery is stopped before connecting.
                cancelDiscoveryIfRunning();  //停掉发现
                // With two paired devices, positions 0 and 3 are headers and are ignored, 1 and 2
                // map to paired entries 0 and 1, and 4 maps to found entry 0.
                if (position == 0 || position == bondedDevices.size() + 1) {
                    //标题行,不处理
                }
                //连接已配对过的设备
                else if (position < bondedDevices.size() + 1) {
                    try {
                        stateLayout.setVisibility(View.VISIBLE);
                        deviceListView.setEnabled(false);
                        //设置蓝牙参数
                        portParameters.setBluetoothAddr(bondedDevices.get(position - 1).getAddress());
                        // The open flag is cleared so only a DEVICE_ALREADY_OPEN result or a later
                        // status can set it again.
                        portParameters.setPortOpenState(false);
                        // The device name is kept in the USB name field; the status receiver
                        // copies it to CONN_BLUETOOTH_NAME on status 5.
                        portParameters.setUsbDeviceName(bondedDevices.get(position - 1).getName());
                        // Type 4 makes isPortConfigured check the Bluetooth address just set.
                        portParameters.setPortType(4);
                        openPort(portParameters.getPortType(), portParameters.getBluetoothAddr(), 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // A remote failure restores the list so another device can be picked.
                        stateLayout.setVisibility(View.GONE);
                        deviceListView.setEnabled(true);
                    }
                    //点击以后保留蓝牙名称和地址
                    activityContext.getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putString("blu_name", bondedDevices.get(position - 1).getName()).apply();
                    // Name and address are saved whether or not opening succeeded; onResume shows
                    // the saved name as the last device.
                    activityContext.getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putString("twoInch_blu_address", bondedDevices.get(position - 1).getAddress()).apply();
                }
                //连接搜索到的设备
                else {
                    // Found devices start two rows after the last paired one: with two paired
                    // devices, position 5 gives index 5 - 2 - 2 = 1.
                    stateLayout.setVisibility(View.VISIBLE);
                    deviceListView.setEnabled(false);
                    portParameters.setBluetoothAddr(foundDevices.get(position - bondedDevices.size() - 2).getAddress());
                    portParameters.setPortOpenState(false);
                    portParameters.setUsbDeviceName(foundDevices.get(position - bondedDevices.size() - 2).getName());
                    portParameters.setPortType(4);
                    try {
                        openPort(portParameters.getPortType(), portParameters.getBluetoothAddr(), 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        stateLayout.setVisibility(View.GONE);
                        deviceListView.setEnabled(true);
                    }
                    //点击以后保留蓝牙名称和地址
                    activityContext.getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putString("blu_name", foundDevices.get(position - bondedDevices.size() - 2).getName()).apply();
                    // As above, both values are saved even if the connection attempt failed.
                    activityContext.getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putString("twoInch_blu_address", foundDevices.get(position - bondedDevices.size() - 2).getAddress()).apply();
                }
            }
        });
    }

    //连接状态广播
    private BroadcastReceiver connectStatusReceiver = new BroadcastReceiver() {
        // Maps the service's status codes: 0 ends the connection, 2 marks it in progress, 5 marks
        // it connected, 1, 3 and 4 are only logged, and a missing extra (-1) does nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, action);
            // Locks on the receiver itself, so handling of status broadcasts never overlaps.
            synchronized (this) {
                if ("action.connect.status".equals(action)) {
                    switch (intent.getIntExtra("connect.status", -1)) {
                        case 0:
                            connecting = false;
                            if (app.linkState == 2) { //之前已连接,则认为断开连接
                                Toast.makeText(context, R.string.disconn, Toast.LENGTH_SHORT).show();
                            } else {  //否则认为连接失败
                                Toast.makeText(context, R.string.connect_fail, Toast.LENGTH_SHORT).show();
                            }
                            stateLayout.setVisibility(View.GONE);
                            deviceListView.setEnabled(true);
                            // Clears the globally shared connected-device name along with the link
                            // state.
                            App.CONN_BLUETOOTH_NAME = "";
                            app.linkState = 0;
                            linkStateButton.setBackgroundResource(R.mipmap.disconn);
                            Logger.debug(TAG, "0");
                            break;
                        case 5:
                            connecting = true;
                            stateLayout.setVisibility(View.GONE);
                            deviceListView.setEnabled(false);
                            app.linkState = 2;
                            // Publishes the name saved from the tapped row as the connected
                            // device.
                            App.CONN_BLUETOOTH_NAME = portParameters.getUsbDeviceName();
                            linkStateButton.setBackgroundResource(R.mipmap.conn);
                            // Once connected the activity closes itself.
                            finish();
                            break;
                        case 2:
                            connecting = true;
                            stateLayout.setVisibility(View.VISIBLE);
                            deviceListView.setEnabled(false);
                            // Link state 1 marks an attempt in progress; the state button ignores
                            // clicks until it becomes 2.
                            app.linkState = 1;
                            Logger.debug(TAG, "2");
                            break;
                        case 4:
                            Logger.debug(TAG, "4");
                            break;
                        case 3:
                            Logger.debug(TAG, "3");
                            break;
                        case 1:
                            Logger.debug(TAG, "1");
                            break;
                    }
                }
            }
        }
    };

    //注册连接状态广播
    private void registerConnectStatusReceiver() {
        IntentFilter filter = new IntentFilter("action.connect.status");
        // Maximum priority places this receiver first when the action is sent as an ordered
        // broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(connectStatusReceiver, filter);
    }

    //确认蓝牙已开启,未开启则请求开启
    public void ensureBluetoothEnabled() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 2 is answered in onActivityResult, which scans on RESULT_OK.
            startActivityForResult(enableBtIntent, 2);
        } else {
            startScan();
        }
    }

    // 注册蓝牙断开广播
    protected void registerAclReceiver() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Only the ACL disconnect action is in this filter.
        registerReceiver(aclReceiver, intentFilter);
    }

    protected BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, action);
            // Any ACL disconnect, for any device, closes port 1 while the service is bound.
            if ((action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) && gpService != null) {
                try {
                    gpService.closePort(1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shared start path: paired devices are listed first, then discovery fills found devices.
     */
    private void startScan() {
        loadBondedDevices();    //载入
        discoverDevices();    //扫描
    }

    private void discoverDevices() {
        // Posted to the view so the spinner is shown once the layout can handle it.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        // Results from the previous scan are dropped before a new one starts. The adapter refresh
        // is posted to the main looper.
        foundDevices.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
        // A scan already running is cancelled so startDiscovery begins a new one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();  //扫描附近设备
        // Discovery is capped at ten seconds.
        scheduleDiscoveryTimeout();
    }

    //注册设备发现广播
    private void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // A custom action lets other code stop the spinner without waiting for discovery to
        // finish.
        filter.addAction("action.cancel.discovery");
        registerReceiver(discoveryReceiver, filter);
    }

    //设备发现广播
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "action=" + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 过滤空白项
                if (device.getBondState() != BluetoothDevice.BOND_BONDED
                        && !TextUtils.isEmpty(device.getName())) {
                    if (device.getName().startsWith("ZH-380A")
                            || device.getName().startsWith("ZH-280A")) {
                        // Hands the device to messageHandler under code 1010, where duplicates are
                        // filtered and the list is updated.
                        messageHandler.obtainMessage(1010, device)
                                .sendToTarget();
                    }
                }
            } else if ("action.cancel.discovery".equals(action)) {
                refreshLayout.setRefreshing(false);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 扫描结束,停止刷新
                // Cancelling discovery, including through the timeout, also ends in this
                // broadcast, so the spinner stops either way.
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Static so the row click listener can stop discovery.
     */
    private static void cancelDiscoveryIfRunning() {
        if (bluetoothAdapter.isDiscovering()) {  // 如果正在检索,那么停止检索
            bluetoothAdapter.cancelDiscovery();
        }
    }

    // Load all paired devices.加载所有已配对设备
    private void loadBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // The list is refilled from scratch; no notify happens here, since callers run
        // discoverDevices next and it posts one.
        bondedDevices.clear();
        for (BluetoothDevice device : pairedDevices) {
            if (!TextUtils.isEmpty(device.getName())) {
                // The same name prefixes as the discovery filter, so both sections list only these
                // printer models.
                if (device.getName().startsWith("ZH-380A")
                        || device.getName().startsWith("ZH-280A")) {
                    bondedDevices.add(device);
                }
            }
        }
    }

    @Override
    public void onRefresh() {//下拉刷新
        loadBondedDevices();    //载入
        discoverDevices();    //扫描
        // discoverDevices has already scheduled a timeout, so a refresh leaves two pending; each
        // only cancels if discovery is still running.
        scheduleDiscoveryTimeout();
    }

    /**
     * After ten seconds discovery is cancelled if still running, which in turn makes the discovery
     * receiver stop the spinner.
     */
    private void scheduleDiscoveryTimeout() {
        //延迟10秒执行
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();//停止发现
                }
            }
        }, 10 * 1000);
    }

    /**
     * Created without a looper argument, so it runs on the thread that constructed the activity;
     * it serializes additions to foundDevices and the adapter refresh.
     */
    private Handler messageHandler = new Handler() {
        // Assumed true for each message and reset at the end, so one duplicate never blocks later
        // devices.
        private boolean isNew = true;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1010:
                    synchronized (this) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        // A device without an address cannot be compared, so it is dropped.
                        if (device.getAddress() == null) break;
                        // Linear check by address: if "AA" is already listed and "AA" arrives
                        // again, isNew turns false and nothing is added.
                        for (int i = 0; i < foundDevices.size(); i++) {
                            String address = foundDevices.get(i).getAddress();
                            if (address.equals(device.getAddress())) {
                                isNew = false;
                            }
                        }
                        if (isNew) {
                            Log.i("Handler", "isAdd");
                            System.out.println("device name = " + device.getName());
                            foundDevices.add(device);
                            deviceAdapter.notifyDataSetChanged();
                        }
                        isNew = true;
                    }
                    break;
            }

        }

    };

    // 解绑服务并注销广播
    @Override
    public void releaseResources() {
        // Undoes the bind and the three receiver registrations made in initListeners.
        unbindService(gpServiceConnection);
        // 卸载广播
        unregisterReceiver(discoveryReceiver);
        unregisterReceiver(connectStatusReceiver);
        unregisterReceiver(aclReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:// 打开蓝牙
                // Once Bluetooth is enabled, the same load-then-scan path as startScan runs.
                if (resultCode == Activity.RESULT_OK) {
                    loadBondedDevices(); //载入
                    discoverDevices();    //扫描
                } else {
                    Context ctx = BluetoothActivity.this;
                    String msg = getString(R.string.please_open_bluetooth);
                    // Declining leaves the list empty and only shows a hint.
                    MessageUtils.showMessage(ctx, msg);
                }
                break;
            case 102:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Code 102 comes back from the permission settings dialog; the app-op is
                    // rechecked, and if it is still ignored the activity closes.
                    int mode = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION, Process.myUid(), getPackageName());
                    if (mode == AppOpsManager.MODE_IGNORED) {
                        finish();
                        break;
                    }
                }
                // With location allowed, the Bluetooth check and scan run as on first start.
                ensureBluetoothEnabled();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Request code 1 is the runtime location request made on the worker thread in
            // initListeners.
            boolean allGranted = PermissionUtils2.isAllGranted(grantResults);
            if (allGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Even with the permission granted, an ignored app-op closes the activity
                    // instead of scanning.
                    int mode = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION, Process.myUid(), getPackageName());
                    if (mode == AppOpsManager.MODE_IGNORED) {
                        finish();
                    } else {
                        ensureBluetoothEnabled();
                    }
                } else {
                    ensureBluetoothEnabled();
                }
            } else {
                // Denial leads to the settings dialog, whose result comes back under code 102.
                DialogHelper.showPermissionDialog(BluetoothActivity.this, getString(R.string.str_bluetooth), 102);
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the connected icon when returning while the link state is 2.
        if (app.linkState == 2) {
            linkStateButton.setBackgroundResource(R.mipmap.conn);
        }
        final SharedPreferences sharedPreferences = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE);
        String lastBluetoothName = sharedPreferences.getString("blu_name", "");
        if (!TextUtils.isEmpty(lastBluetoothName)) {
            // Prefixes the saved device name with a label and shows it briefly as the last used
            // printer.
            lastBluetoothName = getString(R.string.last_bluetooth) + " " + lastBluetoothName;
            Toast.makeText(activityContext, lastBluetoothName, Toast.LENGTH_SHORT).show();
        }
    }
}
