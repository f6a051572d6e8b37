package ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.io.PortParameters;
import com.handset.normal.R;

import data.DataHelper;
import tool.Guide;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import model.FirstCheck;
import model.FontModel;
import model.PrinterParameter;

import ui.helper.FirstRunState;
import ui.view.MLinearLayout;
import ui.view.ScalableImageView;

import utils.App;
import utils.DensityUtils;
import utils.MessageUtils;
import utils.PermissionUtils2;
import utils.StoragePaths;
import utils.ThreadPool;

public class MainActivity extends FragmentActivity implements View.OnClickListener, PageOneFragment.Callback {

	private long lastBackTime = 0L;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ImageButton buildPicturesButton, secondToolButton, thirdToolButton, fourthToolButton, fifthToolButton, barCodeButton,
			seventhToolButton, eighthToolButton, ninthToolButton, backButton;
	private Button leftButton;
	private Button connectButton;
	private Button rightButton;
	public List<DataItem> cells = new ArrayList<>();
	public List<DataItem> items = new ArrayList<>();
	public TableChangeAdapter tableAdapter;
	private boolean beepOnError;

	private ListView uploadListView;
	private List<String> fileNames;
	private boolean isBusy = false;

	private MLinearLayout mainLayout;
	private LinearLayout contentLayout;

	private static int screenWidth;

	private int canvasHeightPx;

	private static AbsoluteLayout canvasLayout;
	public static PrinterParameter printerParameter;
	private static TextView pageSizeText;
	private ImageView imageView;
	private static TextView modelText;

	private Guide guide;

	public static MainActivity instance;

	public static boolean isChanged = false;
	public static boolean isFirstLaunch = true;

	private ImageView backgroundImage;
	public List<FirstCheck> firstCheckList;
	public Bitmap backgroundBitmap;

	private Bitmap bitmap;

	private String currentPageName = "";
	private boolean isLandscape;
	private int columnCount;

	public static Context appContext;

	private int copiesCount = 1;
	protected static GpService printerService;

	private PortParameters portParameters = new PortParameters();

	private ThreadPool dataManager;
	private DataHelper dataHelper;
	private Bitmap labelBitmap;
	public static List<FontModel> fontList = new ArrayList<>();
	private com.google.zxing.BarcodeFormat barcodeFormat;

	private boolean isEditing = false;
	private LinearLayout previewLayout;
	private LinearLayout bottomRightLayout;
	private LinearLayout leftPanel;
	private LinearLayout rightPanel;
	private LinearLayout codeLayout;
	private LinearLayout graphicsLayout;
	private LinearLayout barcodeLayout;

	private RelativeLayout printLayout;
	private RelativeLayout connectLayout;
	private ViewPager mainPager;
	private MainPagerAdapter pagerAdapter;
	private PrinterServiceConnection serviceConnection;
	private PageOneFragment pageOneFragment;
	private PageTwoFragment pageTwoFragment;
	public int nextCellId = 0;

	private String cameraPermission = "android.permission.CAMERA";
	private LinearLayout menuLayout;

	private int density = 7;

	public String backgroundName = "";

	/**
	 * The handler is an inner class created with the activity, so it runs its messages on the main
	 * thread. UI updates from worker threads go through here.
	 */
	@SuppressLint("HandlerLeak")
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 998:

					showUploadDirectoryDialog();
					break;
				case 997:
					int width = msg.arg1;
					int height = msg.arg2;
					showSaveDialog(width, height);
					break;

				case 1024:
					uploadBackgroundImage();
					break;

				// 根据标签宽高更新画布
				case 1030:
					// isUpdatingSize stays false while the canvas is relaid and the size text is
					// rewritten, and is set back to true afterwards.
					isUpdatingSize = false;
					canvasLayout.requestLayout();
					// 更新canvasLayout大小显示
					pageSizeText.setText(getString(R.string.str_page_size) + labelWidth + " x "
							+ (labelHeight <= 0 ? (int) DensityUtils.pxToDp(MainActivity.this, canvasLayout.getMeasuredHeight()) : labelHeight));
					isUpdatingSize = true;
					break;

				case 1020:
					Bundle data = msg.getData();
					String errorCode = data.getString("error_code");
					if (errorCode.equals("Failed")) {
						// linkState 2 is only set by connect status 5. "Failed" while in that
						// state points to a wrong printer model rather than a missing connection.
						if (app.linkState == 2) {
							MessageUtils.showMessage(MainActivity.this, getString(R.string.str_select_correct_print_model));
						} else {
							MessageUtils.showMessage(MainActivity.this, getString(R.string.str_please_conn_printer));
						}
					} else {
						MessageUtils.showMessage(MainActivity.this, errorCode);
					}
					// The print button is made clickable again so the user can retry after a
					// failure.
					printLayout.setClickable(true);
					break;
				case 1010:
					MessageUtils.showMessage(MainActivity.this, getString(R.string.str_send_little_error));
					printLayout.setClickable(true);

					break;
				case 999:
					String message = (String) msg.obj;
					Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
					break;

				case 1060:
					byte[] b = (byte[]) msg.obj;
					Bitmap bitmapResult = BitmapFactory.decodeByteArray(b, 0, b.length);
					setLabelBackground(bitmapResult);
					try {
						// The last three characters of the background name choose the format. Only
						// jpg and png, in either case, are compressed into the file. A name
						// shorter than three characters throws, and the exception is caught here
						// after the background has already been set.
						String backgroundName = printerParameter.getBackground().substring(
								printerParameter.getBackground().length() - 3);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File((StoragePaths.CROP_DIR + File.separator
								+ printerParameter.getBackground()))));
						if (backgroundName.equals("jpg") || backgroundName.equals("JPG")) {
							bitmapResult.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						} else if (backgroundName.equals("png") || backgroundName.equals("PNG")) {
							bitmapResult.compress(Bitmap.CompressFormat.PNG, 80, bos);
						}
						bos.flush();
						bos.close();
					} catch (Exception e) {

					}
					break;
				//显示加载进度条
				case 1008:
					// An arg1 of 0 shows the loading bar, and any other value hides it. Status 0
					// sends 1 to hide it.
					if(msg.arg1 == 0) {
						loadingBar.setVisibility(View.VISIBLE);
					}else {
						loadingBar.setVisibility(View.GONE);
					}
					break;
				case 1300:

					labelBitmap = captureLayout(true, backgroundBitmap);
					break;
				case 1200:
					// This local shadows the labelBitmap field. The bitmap from msg.obj is
					// recycled, and the field is cleared only when a recycle actually happened.
					Bitmap labelBitmap = (Bitmap) msg.obj;
					if (labelBitmap != null) {
						if (!labelBitmap.isRecycled()) {
							labelBitmap.recycle();
							MainActivity.this.labelBitmap = null;
							Log.e("mainActivity", "回收图片成功");
						}
					}
					break;
				case 1070:                                 // 图片不存在
					Toast.makeText(appContext, getString(R.string.str_image_not_exist), Toast.LENGTH_SHORT).show();
					break;
				case 1100:
					// Falling into default is harmless because default only breaks.
					refreshBarcodes();
				default:
					break;
				case 1400:
					// 蓝牙自动连接打印机
					if ((app.linkState == 0) && (MainActivity.printerService != null)) {
						try {
							Snackbar.make(printLayout, getString(R.string.str_try_connect_bluetooth) + bluetoothName, Snackbar.LENGTH_SHORT).show();
							portParameters.setBluetoothAddr(bluetoothAddress);
							portParameters.setPortOpenState(false);
							// Port type 4 is set together with the Bluetooth address, and
							// openPrinterPort reads both back from portParameters.
							portParameters.setPortType(4);
							App.CONN_BLUETOOTH_NAME = bluetoothName;
							openPrinterPort(portParameters.getPortType(), portParameters.getBluetoothAddr(), 1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						appContext.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE).edit().putString("blu_name", bluetoothName).apply();
						appContext.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE).edit().putString("twoInch_blu_address", bluetoothAddress).apply();
					}
					break;
			}
		}
	};
	private int expectedLength;
	public String bluetoothName;
	public String bluetoothAddress;
	private App app;
	private int gap = 2;
	private int connectedState;
	private ProgressBar loadingBar;
	private boolean isLoaded;
	private MessageUtils.QrMode printerType;
	/**
	 * Removes every image child marked as background and every child with a background drawable.
	 * If none is found, it asks the user to pick an operation.
	 */
	private void removeSelectedViews() {
		ArrayList<View> backgroundViews = new ArrayList<>();
		ArrayList<Integer> backgroundIndexes = new ArrayList<>();
		boolean hasBackground = false;
		for (int i = 0; i < canvasLayout.getChildCount(); i++) {
			View childView = canvasLayout.getChildAt(i);
			if(childView != null && childView instanceof ScalableImageView) {
				if (((ScalableImageView) childView).getIsSetBackgroundresource()) {
					canvasLayout.removeView(childView);
					// The child index doubles as the index into printerParameter.getUnit(), so the
					// unit list must stay in the same order as the canvas children. Removing from
					// both at once keeps them aligned.
					printerParameter.getUnit().remove(i);
					hasBackground = true;
					// After a removal the next child moves into slot i, so stepping back keeps it
					// from being skipped.
					i--;
				}
			} else if(childView != null && childView.getBackground() != null) {
				canvasLayout.removeView(childView);
				printerParameter.getUnit().remove(i);
				hasBackground = true;
				i--;
			}
		}
		if (!hasBackground) {
			PermissionUtils2.showHint(this, getString(R.string.str_select_operation));
		}
	}
	class UploadFileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// fileNames must be assigned before this adapter is attached, or getCount fails.
			return fileNames.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View uploadItemView = View.inflate(MainActivity.appContext, R.layout.activity_uploaddirectory_item, null);
			TextView uploadFileName = (TextView) uploadItemView.findViewById(R.id.UploadFileName);
			uploadFileName.setText(fileNames.get(i));
			return uploadItemView;
		}
	}

	public static class DataItem {
		public DataItem(int number, String text) {

			this.number = number;
			this.text = text;
		}

		public int number;
		public String text;
	}

	class TableChangeAdapter extends BaseAdapter {
		List<DataItem> items;
		int changeIndex;
		int changeColumn;
		public TableChangeAdapter (List<DataItem> items, int columnCount, int rowCount) {
			// The first count argument is stored as changeIndex and the second as changeColumn.
			this.items = items;
			this.changeIndex = columnCount;
			this.changeColumn = rowCount;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View tableChangeItemView = View.inflate(MainActivity.appContext, R.layout.activity_tablechange_item, null);
			TextView dataNumText = (TextView) tableChangeItemView.findViewById(R.id.data_num);
			TextView dataChangeText = (TextView) tableChangeItemView.findViewById(R.id.data_change);
			dataNumText.setText(items.get(i).number + ":");
			dataChangeText.setText(items.get(i).text);
			return tableChangeItemView;
		}
	}

	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {

			// printerService is static and becomes null on disconnect. The 1400 case checks for
			// null before using it.
			printerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each activity instance's connection writes the same static field, so the last bound
			// service wins.
			printerService = GpService.Stub.asInterface(service);
			try {
				printerService.isUserExperience(true);
			} catch (RemoteException e) {
				Log.e("mainActivity","参加用户体验异常！", e );
			}
		}
	}
	private boolean isAutoSave = true;
	private BroadcastReceiver printResponseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("action.device.receipt.response") || action.equals("action.device.label.response")){
				boolean flag = FirstRunState.isChecked("first_click_bluetooth") ||
						FirstRunState.isChecked("first_in") ||
						FirstRunState.isChecked("first_con_bluetooth") ||
						FirstRunState.isChecked("first_bluetooth_connected") ||
						FirstRunState.isChecked("first_connected_back") ||
						FirstRunState.isChecked("first_setting") ||
						FirstRunState.isChecked("first_setting_printType") ||
						FirstRunState.isChecked("first_setting_receipt_width") ||
						FirstRunState.isChecked("first_setting_back") ||
						FirstRunState.isChecked("first_click_text") ||
						FirstRunState.isChecked("first_text") ||
						FirstRunState.isChecked("first_click_barcode") ||
						FirstRunState.isChecked("first_click_code") ||
						FirstRunState.isChecked("first_barcode");

				boolean propp = FirstRunState.isChecked("first_setting_label_size") ||
						FirstRunState.isChecked("first_setting_label_width") ||
						FirstRunState.isChecked("first_setting_label_width") ||
						FirstRunState.isChecked("first_click_code") ||
						FirstRunState.isChecked("first_barcode");
				// The guide dialog appears only while "first_print" is still checked and at least
				// one of the two step groups has no checked key left. The key is cleared before
				// the dialog is built, so later response broadcasts don't show it again.
				if ((!flag) && FirstRunState.isChecked("first_print") || (!propp && FirstRunState.isChecked("first_print"))) {
					FirstRunState.clearCheck("first_print");
					guide.show();
					AlertDialog.Builder builder= new AlertDialog.Builder(context);
					builder.setTitle(getString(R.string.Congratulations));
					builder.setMessage(getString(R.string.success_print_first));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							copyDefaultTemplates();
							contentLayout.post(new Runnable() {
								@Override
								public void run() {
									FirstRunState.layoutRes = R.layout.first_cancel;
									FirstRunState.imageRes = R.mipmap.right_arrow;
									FirstRunState.guideText = getString(R.string.click_template);
									FirstRunState.cancelVisible = false;
									FirstRunState.gravity = 2;
									FirstRunState.xOffset = 16;
									FirstRunState.yOffset = 10;
									FirstRunState.padding = 0;
									showGuideView2(contentLayout);
								}
							});
						}
					});
					builder.show();
				}



				/**
				 * 已连接时处理打印机的响应
				 */
				if (connectedState > 0) {
					if(isAutoSave == false) {
						Log.e("mainActivity", "未开启响应模式,忽略此广播");
					} else {
						/**
						 * 处理广播线程
						 */
						Log.e("mainActivity", "广播线程:" + Thread.currentThread().getName());
						startPrint();
					}
				}
			}
		}
	};
	private Uri imageUri;
	private static String currentFileName = "";
	private boolean isPrinterReady;
	private BroadcastReceiver connectStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("mainActivity", action);
			// The lock is this receiver object, so it only serializes calls to this receiver.
			synchronized (this) {
				if ("action.connect.status".equals(action)) {
					// Status 0 resets the link to 0, status 2 sets it to 1, and status 5 sets it
					// to 2 and marks the app connected. Other codes only log or change the button
					// icon. A missing extra yields -1 and falls to default.
					switch (intent.getIntExtra("connect.status", -1)) {
						case 0:
							app.linkState = 0;
							connectButton.setBackgroundResource(R.mipmap.disconn);
							messageHandler.obtainMessage(1008, 1, 0).sendToTarget();
							Log.e("mainActivity", "0");
							mainLayout.setFocus(true);
							connectedState = 0;
							App.CONNECTED = false;
							App.CONN_BLUETOOTH_NAME = "";
							if (StoragePaths.SHOW_CONNECT_TIPS) {
								Snackbar.make(printLayout, getString(R.string.str_device_not_online), Snackbar.LENGTH_SHORT).show();
							}
							break;
						case 1:
							Log.e("mainActivity", "1");
							break;
						case 2:
							app.linkState = 1;
							Log.e("mainActivity", "2");
							break;
						case 3:
							Log.e("mainActivity", "3");
							connectButton.setBackgroundResource(R.mipmap.conn);
							break;
						case 4:
							Log.e("mainActivity", "4");
							break;
						case 5:
							app.linkState = 2;
							App.CONNECTED = true;
							connectButton.setBackgroundResource(R.mipmap.conn);
							Log.e("mainActivity", "5");
							if (StoragePaths.SHOW_CONNECT_TIPS) {
								Snackbar.make(printLayout, getString(R.string.str_connect_succrss_with_device)
										+ " '" + bluetoothName + "' "
										+ getString(R.string.connect_success), Snackbar.LENGTH_SHORT).show();
								try {
									// This block runs only when connect tips are enabled. With
									// tips off, the connect type, the onNewIntent refresh and
									// CONN_BLUETOOTH_NAME are not updated on connect.
									context.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE).edit()
											.putInt("connect_type_position", getConnectTypePosition()).apply();
									onNewIntent(new Intent().putExtra("from_setting", true));
									App.CONN_BLUETOOTH_NAME = bluetoothName;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						default:
							break;
					}
				}
			}
		}
	};
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
			final EditText input = new EditText(appContext);
			dialog.setTitle("修改:" + items.get(position).text);
			dialog.setView(input);

			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String textString = input.getText().toString().trim();
					for (int i = 0; i < items.size(); i ++) {
						if (i == position) {
							items.set(i, new DataItem(items.get(position).number, textString));
							// cells is indexed by number - 1, so a DataItem's number is its
							// 1-based position in cells. The edit is written to both the visible
							// row and the full cell list.
							cells.set(items.get(position).number - 1, new DataItem(items.get(position).number, textString));
						}
					}
					hideKeyboard(input, appContext);
					tableAdapter.notifyDataSetChanged();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			dialog.show();
		}
	};

	public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("mainActivity", "changeData");
			items.clear();
			for (int i = 0; i < columnCount; i++) {
				// Row "position" covers cells columnCount*position up to columnCount*position +
				// columnCount - 1. For example, with columnCount 3, row 2 shows cells 6, 7 and 8.
				// cells must hold at least columnCount*(position + 1) entries.
				items.add(cells.get(columnCount * position + i));
			}
			tableAdapter.notifyDataSetChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private boolean forceReset = false;
	private boolean isSoundOn = true;
	private int algorithm;
	private int labelWidth;
	private int labelHeight;

	private String barcodeRegex = "";

	private String barcodeHint;
	private boolean continuityOpen = true;
	private boolean isCustomSave;
	private int maxWidth = 1050;

	private boolean fromFile;
	private boolean uploading;

	private boolean isUpdatingSize = true;

	private boolean isVisible = true;

	protected BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("mainActivity", action);
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ||
					action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED) ) {
				mainLayout.setFocus(true);
				try {
					// Port 1 is the same index that the 1400 case passes to openPrinterPort.
					printerService.closePort(1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
}
