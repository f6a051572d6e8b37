/*
 * Lets the user enter a network printer's IP address and port, binds to the print service and asks
 * it to open port 1 with those values. The service reports progress through
 * "action.connect.status" broadcasts. statusReceiver turns them into button text, enabled states,
 * toasts and the shared App.linkState value, and finishes the screen on code 5. initViews must run
 * before initListeners, because initListeners uses activityContext and the views that initViews
 * sets up. initListeners restores the last saved address and port, registers the receiver, binds
 * the service and turns Wi-Fi on. releaseResources undoes the binding and the receiver
 * registration.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import tool.Logger;

import utils.App;
import utils.MessageUtils;

public class WifiActivity extends RootActivity {
	private static final String TAG = WifiActivity.class.getSimpleName();

	/**
	 * Set by PrinterConnection once the bind completes and cleared when the service disconnects.
	 * openPort and the link-state button check it for null before using it.
	 */
	protected GpService gpService;
	private PrinterConnection printerConnection;
	private boolean portOpened;
	/**
	 * Holds the port type, address and number that the click handlers fill in. checkPortParameters
	 * validates them before openPort passes them to the service, and handleError can mark them as
	 * open.
	 */
	private PortParameters portParameters = new PortParameters();

	private StatusListener statusListener;
	private WifiManager wifiManager;

	private Button backButton;
	private Button linkWifiButton;
	private Button linkStateButton;
	private EditText ipAddrInput;
	private EditText portInput;

	private String ipAddr;
	private String portNumber;
	private App app;

	/**
	 * Maps the integer "connect.status" extra onto UI state. A missing extra reads as -1, which
	 * matches no case, so only the listener and the log see it.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug(TAG, action);
			synchronized (this) {
				if ("action.connect.status".equals(action)) {
					int stateParam = intent.getIntExtra("connect.status", -1);
					if (statusListener != null) {
						statusListener.onStatusChanged(stateParam);
					}
					switch (stateParam) {
						// Re-enables both buttons and resets linkState to 0. The toast tells a
						// drop after a completed connection (linkState 2) apart from an attempt
						// that never got there.
						case 0:
							linkWifiButton.setText(R.string.link_wifi);
							linkWifiButton.setEnabled(true);
							linkStateButton.setEnabled(true);
							if (app.linkState == 2) {
								Toast.makeText(context, R.string.disconn, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, R.string.connect_fail, Toast.LENGTH_SHORT).show();
							}
							Logger.debug(TAG, " " + stateParam);
							app.linkState = 0;
							linkStateButton.setBackgroundResource(R.mipmap.disconn);
							break;
						// Re-enables the buttons and reports failure, but leaves app.linkState as
						// it was.
						case 4:
							linkWifiButton.setText(R.string.link_wifi);
							linkWifiButton.setEnabled(true);
							linkStateButton.setEnabled(true);
							Toast.makeText(context, R.string.connect_fail, Toast.LENGTH_SHORT).show();
							Logger.debug(TAG, " " + stateParam);
							break;
						// Records linkState 2 and shows the conn drawable before closing the
						// screen. A later visit restores that drawable in initListeners.
						case 5:
							linkWifiButton.setText(R.string.connected);
							linkWifiButton.setEnabled(false);
							linkStateButton.setEnabled(false);
							Logger.debug(TAG, " " + stateParam);
							app.linkState = 2;
							linkStateButton.setBackgroundResource(R.mipmap.conn);
							finish();
							break;
						// Disables both buttons while the attempt runs and sets linkState 1. The
						// link-state button ignores that value because it acts only on 0 or 2.
						case 2:
							linkWifiButton.setText(R.string.connecting);
							linkWifiButton.setEnabled(false);
							linkStateButton.setEnabled(false);
							Logger.debug(TAG, " " + stateParam);
							app.linkState = 1;
							break;
						case 1:
							Logger.debug(TAG, " " + stateParam);
							break;
						case 3:
							linkWifiButton.setText(R.string.connected);
							linkWifiButton.setEnabled(false);
							linkStateButton.setEnabled(false);
							Logger.debug(TAG, " " + stateParam);
							break;
					}
				}
			}
		}
	};


	/**
	 * Port 1 is closed first, so each attempt starts from a closed port. Nothing happens until the
	 * print service is bound, or after it died.
	 */
	private void openPort(int type, String address, int port) throws RemoteException {
		if (gpService == null) {
			return;
		}
		gpService.closePort(1);
		Logger.info(TAG,"checkPortParamters()= "+checkPortParameters());
		// Nothing is sent when validation fails, for example when the IP text is empty or the port
		// is 0. Port 1 has still been closed by this point.
		if (checkPortParameters()) {
			portOpened = true;
			int result = gpService.openPort(1, type, address, port);
			Logger.info(TAG, "result= " + result);
			// The returned int is used as an ordinal into the ERROR_CODE enum. handleError then
			// decides whether port 1 stays open.
			handleError(GpCom.ERROR_CODE.values()[result]);
			Logger.info(TAG, "result= " + result);
		}
	}

	private void handleError(GpCom.ERROR_CODE code) throws RemoteException {
		// Any code other than SUCCESS shows a message and closes port 1, except
		// DEVICE_ALREADY_OPEN, which marks portParameters as open and keeps the port.
		if (code != GpCom.ERROR_CODE.SUCCESS) {
			if (code == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
				portParameters.setPortOpenState(true);
				MessageUtils.showError(activityContext, code);
			} else {
				MessageUtils.showError(activityContext, code);
				gpService.closePort(1);
			}
		}
	}

	/**
	 * Fetches the WifiManager lazily from the application context. It toggles Wi-Fi only when the
	 * current state differs from the requested one.
	 */
	private void setWifiEnabled(boolean enabled) {
		if (wifiManager == null)
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (enabled) {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
		} else {
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
		}
	}

	/**
	 * Starting the service as well as binding it lets the service keep running beyond this
	 * binding. gpService stays null until onServiceConnected runs, so a tap before then opens no
	 * port.
	 */
	private void bindPrintService() {
		printerConnection = new PrinterConnection();
		Intent intent = new Intent(this, GpPrintService.class);
		startService(intent);  //与服务绑定,打开服务
		boolean bound = bindService(intent, printerConnection, Context.BIND_AUTO_CREATE);
		Logger.info(TAG, "rst = " + bound);
	}

	/**
	 * Turns the binder into the GpService proxy on connect. On disconnect it clears gpService so
	 * that later calls are skipped.
	 */
	class PrinterConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			gpService = GpService.Stub.asInterface(service);
			Logger.info(TAG, "mGpService=" + gpService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gpService = null;
		}
	}

	/**
	 * Accepts only the three listed port types, and each needs its address field to be non-empty.
	 * Type 3 also needs a non-zero port number. Any other type, such as an unset 0, returns false.
	 */
	private boolean checkPortParameters() {
		boolean configured = false;

		int type = portParameters.getPortType();

		// 4: bluetooth, 2: usb, 3: ethernet
		if (type == 4) {

			if (!portParameters.getBluetoothAddr().equals("")) {
				configured = true;
			}

		} else if (type == 2) {
			if (!portParameters.getUsbDeviceName().equals("")) {
				configured = true;
			}

		} else if (type == 3) {
			if (!portParameters.getIpAddr().equals("") &&
					portParameters.getPortNumber() != 0) {
				configured = true;
			}
		}
		return configured;
	}

	@Override
	public void initViews() {
		activityContext = this;
		setContentView(R.layout.activity_wifi);
		// permitAll removes every StrictMode thread check for the calling thread. The click
		// handlers below run on that thread and call the service directly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		ipAddrInput = (EditText) findViewById(R.id.ip_addr);
		portInput = (EditText) findViewById(R.id.port);
		backButton = (Button) findViewById(R.id.back);
		linkWifiButton = (Button) findViewById(R.id.link_wifi);
		linkStateButton = (Button) findViewById(R.id.link_state);
	}

	@Override
	public void initListeners() {


		// Restores the values saved by the link-state button. Missing or empty entries leave the
		// layout's own text in place.
		String ip = activityContext.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE)
				.getString("wifi_addr", "");
		if (!TextUtils.isEmpty(ip)) {
			ipAddrInput.setText(ip);
		}
		String port = activityContext.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE)
				.getString("wifi_port", "");
		if (!TextUtils.isEmpty(port)) {
			portInput.setText(port);
		}

		// app must be assigned before the receiver is registered, because onReceive reads and
		// writes app.linkState.
		app = (App) getApplication();
		registerStatusReceiver();
		bindPrintService();
		setWifiEnabled(true);

		// Shows in the state button a connection made during an earlier visit.
		if (app.linkState == 2) {
			linkStateButton.setBackgroundResource(R.mipmap.conn);
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Unlike the link-state button, this path does not save the typed address and port to
		// preferences.
		linkWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ipAddr = ipAddrInput.getText().toString();
				portNumber = portInput.getText().toString();
				portParameters.setIpAddr(ipAddr);
				// Port text that is not an int gives port 0, which checkPortParameters refuses.
				try {
					portParameters.setPortNumber(Integer.valueOf(portNumber));
				} catch (NumberFormatException e) {
					portParameters.setPortNumber(0);
				}
				// Type 3 is the branch of checkPortParameters that checks the IP text and the port
				// number.
				portParameters.setPortType(3);
				try {
					openPort(portParameters.getPortType(), portParameters.getIpAddr(), portParameters.getPortNumber());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		// Works as a toggle. At linkState 2 it closes port 1 and sets the state to 0. At 0 it
		// connects the same way as linkWifiButton and then saves the inputs. At 1 it does nothing.
		linkStateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (app.linkState == 2 && gpService != null) {
					try {
						gpService.closePort(1);
						linkStateButton.setBackgroundResource(R.mipmap.disconn);
						app.linkState = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (app.linkState == 0) {
					ipAddr = ipAddrInput.getText().toString();
					portNumber = portInput.getText().toString();
					portParameters.setIpAddr(ipAddr);
					try {
						portParameters.setPortNumber(Integer.valueOf(portNumber));
					} catch (NumberFormatException e) {
						portParameters.setPortNumber(0);
					}
					portParameters.setPortType(3);
					try {
						openPort(portParameters.getPortType(), portParameters.getIpAddr(), portParameters.getPortNumber());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Runs after openPort whatever its outcome, so the inputs are saved even when
					// no port was opened.
					activityContext.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE)
							.edit().putString("wifi_addr", ipAddr).apply();

					activityContext.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE)
							.edit().putString("wifi_port", portNumber).apply();
				}
			}
		});

	}

	/**
	 * Undoes bindPrintService and registerStatusReceiver. Both must have run, or these calls have
	 * nothing registered to remove.
	 */
	@Override
	public void releaseResources() {
		unbindService(printerConnection);
		unregisterReceiver(statusReceiver);
	}


	private void registerStatusReceiver() {
		IntentFilter intentFilter = new IntentFilter("action.connect.status");
		registerReceiver(statusReceiver, intentFilter);
	}

	/**
	 * Receives each raw status code from statusReceiver before the buttons react to it.
	 */
	public interface StatusListener {
		void onStatusChanged(int state);
	}
}
