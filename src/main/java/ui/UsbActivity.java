/*
 * Lists attached USB printers that match a fixed table of vendor and product IDs, and opens a
 * print port on the one the user taps through a bound remote print service. Setup binds the
 * service on a background wait, scans the USB device list, and registers two receivers: attach and
 * detach broadcasts trigger a rescan, and connection-status broadcasts update the shared
 * App.linkState and the status button. Tapping a device writes the USB type and device name into
 * portParameters, and openPort then closes port 1, checks those parameters and reopens it. Only
 * the service connection callbacks set and clear gpService, so every use of it first checks for
 * null. releaseResources unbinds the service and unregisters both receivers.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ui.adapter.UsbDeviceAdapter;

import tool.Logger;

import utils.App;
import utils.MessageUtils;

public class UsbActivity extends RootActivity {
    private static final String TAG = UsbActivity.class.getSimpleName();
    private ListView deviceListView;
    /**
     * Backing list shared with deviceAdapter. scanUsbDevices empties it and refills it through the
     * adapter, so it must only be changed in place and never reassigned.
     */
    private List<UsbDevice> devices = new ArrayList<>(5);
    /**
     * Created while the fields are initialised, before any view exists. It holds the same list
     * object as devices, which is what keeps the ListView in step with each scan.
     */
    private UsbDeviceAdapter deviceAdapter = new UsbDeviceAdapter(this, devices);

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. It is written by the
     * binder callbacks and read by the waiting worker thread and the click handlers.
     */
    protected GpService gpService;
    private GpServiceConnection serviceConnection;
    /**
     * Holds the port type and USB device name chosen in the item click. isPortConfigured reads it,
     * and handleErrorCode marks it open when the device reports it is already open.
     */
    private PortParameters portParameters = new PortParameters();
    private App app;
    private Button linkStateButton;
    private Button backButton;

    /**
     * Any attach or detach rebuilds the whole list, so the screen always mirrors UsbManager's
     * current device list rather than patching single entries.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanUsbDevices();
        }
    };

    /**
     * Turns the integer status in the broadcast into App.linkState values and the button icon.
     * linkState 2 is shown with the connected icon, and 0 with the disconnected one.
     */
    private BroadcastReceiver connectStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, action);

            synchronized (this) {
                if ("action.connect.status".equals(action)) {
                    int type = intent.getIntExtra("connect.status", -1);

                    switch (type) {
                        case 0: //断开连接
                            // A disconnect status is reported as a lost connection only if the
                            // state was 2. Otherwise it is reported as a failed attempt, and
                            // either way the state resets to 0.
                            if (app.linkState == 2) {
                                Toast.makeText(context, R.string.disconn, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.connect_fail, Toast.LENGTH_SHORT).show();
                            }
                            app.linkState = 0;
                            linkStateButton.setBackgroundResource(R.mipmap.disconn);
                            Logger.debug(TAG, "0");
                            break;
                        case 1:
                            Logger.debug(TAG, "1");
                            break;
                        case 2:
                            // Status 2 records the intermediate state 1 and leaves the icon
                            // unchanged, so the button still shows disconnected until status 5
                            // arrives.
                            app.linkState = 1;
                            Logger.debug(TAG, "2");

                            break;
                        case 3:
                            Logger.debug(TAG, "3");
                            break;
                        case 4:

                            Logger.debug(TAG, "4");
                            break;
                        case 5: //连接成功已连接
                            app.linkState = 2;
                            linkStateButton.setBackgroundResource(R.mipmap.conn);
                            Logger.debug(TAG, "5");
                            // Once a device is connected there is nothing left to choose, so the
                            // screen closes.
                            finish();
                            break;
                    }
                }
            }

        }
    };

    /**
     * Starts and binds the service on a worker thread, then polls every 500 ms for gpService to
     * become non-null. It gives up after about five seconds by setting success to false.
     */
    class WaitGpServiceAsyncTask extends AsyncTask {
        boolean success = true;

        protected Boolean waitForService(String... names) {
            Logger.debug(TAG, "async task start");
            // Called from the worker thread. The connection callback that sets gpService arrives
            // separately, which is why the loop below polls the field.
            bindGpService();
            long currentTime = System.currentTimeMillis();
            // For example, starting at time t the loop keeps sleeping 500 ms while the last
            // reading is at or before t+5000, roughly ten sleeps, before the else branch ends it.
            long endTime = currentTime + 5000;

            while (gpService == null) {
                if (endTime >= currentTime) {
                    currentTime = System.currentTimeMillis();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Time out
                    success = false;
                    break;
                }

            }

            return success;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because startWaitingForService starts the task with a String[].
            return waitForService((String[]) objects);
        }
    }

    class GpServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder service) {
            // Wraps the raw binder in the AIDL proxy that openPort and closePort are called on.
            gpService = GpService.Stub.asInterface(service);
            Logger.debug(TAG, "mGpService=" + gpService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(TAG, "mGpService dis");

            gpService = null;
        }
    }

    /**
     * Always works on port index 1. It first closes the port so an earlier connection there does
     * not block the new one, and returns silently if the service is not bound or the parameters
     * are incomplete. The outcome of a successful open arrives later through
     * connectStatusReceiver.
     */
    private void openPort(int type, String name, int currentPort) throws RemoteException {
        if (gpService == null) { // not bound yet, or the service died
            return;
        }
        gpService.closePort(1);

        if (!isPortConfigured()) {
            return;
        }

        int result = gpService.openPort(1, type, name, currentPort);

        // The returned int is used as an ordinal into ERROR_CODE.values(), so a value outside that
        // range would throw ArrayIndexOutOfBoundsException.
        GpCom.ERROR_CODE errorCode = GpCom.ERROR_CODE.values()[result];
        handleErrorCode(errorCode);
    }


    /**
     * SUCCESS does nothing here, because the connected state comes from the status broadcast.
     * Every other code shows an error. DEVICE_ALREADY_OPEN also marks the port open and leaves it
     * open, while any other failure closes port 1 so the next attempt starts from a closed port.
     */
    private void handleErrorCode(GpCom.ERROR_CODE errorCode) throws RemoteException {
        if (errorCode != GpCom.ERROR_CODE.SUCCESS) {
            if (errorCode == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                portParameters.setPortOpenState(true);
            }

            MessageUtils.showError(activityContext, errorCode);

            if (errorCode != GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) gpService.closePort(1); //端口打开失败先关闭端口
        }
    }

    private void refresh() {
        scanUsbDevices();
    }

    private void scanUsbDevices() {
        // clear the previous list
        devices.clear();
        // Notifying before the scan empties the list on screen even when no device is found.
        deviceAdapter.notifyDataSetChanged();

        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        int size = deviceList.size();
        Logger.debug(TAG, "count " + size);
        // A toast appears only when no USB device at all is attached. If devices exist but none
        // pass isSupportedDevice, the list simply stays empty.
        if (size > 0) {
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                if (isSupportedDevice(device)) {
                    deviceAdapter.addDevice(device);
                }
            }
        } else {
            Toast.makeText(activityContext, R.string.none_usb_device, Toast.LENGTH_LONG).show();
        }
    }

    private void startWaitingForService() {
        WaitGpServiceAsyncTask asyncTask = new WaitGpServiceAsyncTask();
        // Each call creates its own cached thread pool, so this wait does not queue behind other
        // tasks on AsyncTask's shared serial executor.
        Executor executor = Executors.newCachedThreadPool();
        asyncTask.executeOnExecutor(executor, new String[0]);
    }

    private void bindGpService() {
        serviceConnection = new GpServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        // Starting the service as well as binding it keeps it running after releaseResources
        // unbinds. A new connection object is created on each call, and releaseResources unbinds
        // the latest one.
        startService(intent);
        boolean bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.debug(TAG, "rst = " + bound);
    }

    /**
     * Checks the fields each port type needs: type 4 needs a Bluetooth address, type 3 needs an IP
     * address and a non-zero port number, and type 2 needs a USB device name. Any other type
     * counts as unconfigured. After a tap, for example, type 2 with the tapped device's name
     * returns true.
     */
    private boolean isPortConfigured() {
        int type = portParameters.getPortType();
        if (type == 4) {
            if (portParameters.getBluetoothAddr().equals("")) {
                return false;
            }
        } else if (type == 3) {
            if (portParameters.getIpAddr().equals("") || portParameters.getPortNumber() == 0) {
                return false;
            }
        } else if (type == 2) {
            if (portParameters.getUsbDeviceName().equals("")) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("action.connect.status"); //监听打印机状态
        registerReceiver(connectStatusReceiver, intentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
    }

    @Override
    public void initViews() {
        // Set first, because the toasts and error dialogs in this class use activityContext.
        activityContext = this;

        setContentView(R.layout.activity_usb);

        deviceListView = (ListView) findViewById(R.id.connected);
        deviceListView.setAdapter(deviceAdapter);
        linkStateButton = (Button) findViewById(R.id.link_state);
        backButton = (Button) findViewById(R.id.back);
        linkStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while connected and bound. It closes port 1 and resets the state and
                // icon directly, without waiting for a status broadcast.
                if (app.linkState == 2 && gpService != null){
                    try {
                        gpService.closePort(1);
                        linkStateButton.setBackgroundResource(R.mipmap.disconn);
                        app.linkState = 0;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                UsbDevice device = (UsbDevice) deviceAdapter.getItem(position);

                // Type 2 is the USB branch of isPortConfigured, so the name set next is what that
                // check requires.
                portParameters.setPortType(2);
                portParameters.setUsbDeviceName(device.getDeviceName());

                try {
                    openPort(portParameters.getPortType(), portParameters.getUsbDeviceName(),
                            1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Accepts only the exact vendor and product pairs listed, and scanUsbDevices leaves out every
     * other device.
     */
    boolean isSupportedDevice(UsbDevice device) {
        boolean supported = false;
        int productId = device.getProductId();
        int vendorId = device.getVendorId();

        if ((vendorId == 0x8866) && (productId == 0x0100)) {
            supported = true;
        } else if (vendorId == 1137 && productId == 85){
            supported = true;
        }else if(vendorId == 6790 && productId == 30084){
            supported = true;
        }else if (vendorId == 26728 && productId == 256){
            supported = true;
        } else if (vendorId == 26728 && productId == 512){
            supported = true;
        } else if (vendorId == 26728 && productId == 768){
            supported = true;
        }else if(vendorId == 26728 && productId == 1024){
            supported = true;
        }else if(vendorId == 26728 && productId == 1280){
            supported = true;
        }else if(vendorId == 26728 && productId == 1536){
            supported = true;
        }
        return supported;
    }

    @Override
    public void initListeners() {
        // app must be set before refresh and the receivers run, because connectStatusReceiver and
        // the icon line read app.linkState. The service binds asynchronously, so gpService can
        // still be null when the user taps a device, and openPort then returns without doing
        // anything.
        app = (App)getApplication();
        startWaitingForService();

        refresh();
        registerReceivers();

        // Reads the shared state, so reopening this screen while connected shows the connected
        // icon.
        int stateIcon = (app.linkState == 2) ? R.mipmap.conn : R.mipmap.disconn;
        linkStateButton.setBackgroundResource(stateIcon);
    }

    @Override
    public void releaseResources() {
        // Undoes what initListeners set up, so it depends on that having run. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        unbindService(serviceConnection);
        unregisterReceiver(connectStatusReceiver); //取消状态广播管理
        unregisterReceiver(usbReceiver);
    }
}
