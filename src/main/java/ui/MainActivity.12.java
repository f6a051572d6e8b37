package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.handset.normal.R;
import db.LabelDatabaseHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tool.Guide;
import tool.GuideBuilder;

import ui.dialog.DialogHelper;
import ui.helper.FirstRunState;
import ui.helper.GuideViewProvider;
import ui.helper.ImageGuideView;
import ui.view.MLinearLayout;

import utils.App;
import utils.BarcodeUtils;
import utils.FontInfoLoader;
import utils.PermissionUtils2;
import utils.PrinterHelper;
import utils.StoragePaths;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		PageOneFragment.OnOptionClickListener {

	public static boolean enabled = true;

	/**
	 * Static, so it outlives this activity instance. It is null until the service connects and
	 * again after it disconnects.
	 */
	protected static GpService printerService;

	/**
	 * 主activity静态对象
	 */
	public static Context appContext;

	private RelativeLayout printLayout;

	/**
	 * connect按钮
	 */
	private Button connectButton;

	private ImageButton editButton;

	private ImageButton barCodeButton;

	private ImageButton printButton;

	private LinearLayout menuLayout;

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private LinearLayout contentLayout;

	private LinearLayout settingLayout;

	private LinearLayout bottomRightLayout;

	private MLinearLayout mainLayout;

	private App app;

	/**
	 * 连续标签or间隙标签
	 */
	private boolean continuityOpen = true;

	/**
	 * 标签打印方向
	 */
	private boolean isLandscape;

	/**
	 * 打印机机头方向
	 */
	private boolean directionNormal;

	public String bluetoothName;

	/**
	 * 打印机指令类型
	 */
	private PrinterHelper.QrMode printerType;

	private int algorithm;

	private List<String> fileNames;

	private Guide guideHelper;

	@Override
	protected void onNewIntent(Intent intent) {

		// first-run guide: point at the connect button
		if (!FirstRunState.isChecked("first_click_bluetooth")) {
			if (!FirstRunState.isChecked("first_in")) {
                if (!FirstRunState.isChecked("first_con_bluetooth")) {
                    if (!FirstRunState.isChecked("first_bluetooth_connected")) {
                        if (FirstRunState.isChecked("first_connected_back")) {
                            // Posted so the guide is built after the button has been laid out and
                            // has a position to point at.
                            connectButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    FirstRunState.guideText = getString(R.string.it_turn_green);
                                    FirstRunState.imageRes = R.mipmap.top_arrow;
                                    FirstRunState.layoutRes = R.layout.first_cancel;
                                    FirstRunState.cancelVisible = true;
                                    connectButton.setClickable(false);
                                    // Consumes this step, so returning here again will not repeat
                                    // the connect guide.
                                    FirstRunState.clearCheck("first_connected_back");
                                    FirstRunState.gravity = 4;
                                    FirstRunState.xOffset = 48;
                                    FirstRunState.yOffset = 0;
                                    FirstRunState.padding = 20;
                                    showGuideView2(connectButton);
                                }
                            });

                        }
                    }
                }
            }
        }

		// first-run guide: point at the help entry
		if (!FirstRunState.isChecked("first_in")) {
            if (!FirstRunState.isChecked("first_print")) {
                if (!FirstRunState.isChecked("first_in_temp")) {
                    if (!FirstRunState.isChecked("first_temp_back")) {
                        if (FirstRunState.isChecked("first_end")) {
                            final LinearLayout help = (LinearLayout) findViewById(R.id.help_linear);
                            help.post(new Runnable() {
                                @Override
                                public void run() {
                                    FirstRunState.guideText = getString(R.string.help_explanation);
                                    FirstRunState.imageRes = R.mipmap.bottom_arrow;
                                    FirstRunState.layoutRes = R.layout.first_cancel;
                                    FirstRunState.cancelVisible = true;
                                    FirstRunState.gravity = 2;
                                    FirstRunState.xOffset = 48;
                                    FirstRunState.yOffset = -20;
                                    FirstRunState.padding = -10;
                                    showGuideView2(help);
                                }
                            });
                        }
                    }
                }
            }
        }


		// Two flag chains: the label printer path also needs label width, height and size cleared,
		// while the receipt path needs only receipt width cleared. Both need first_setting_back
		// still set.
		try {
			boolean isConn = false;
			// 0: receipt printer, otherwise label printer
			if (MainActivity.getPrinterCommandType() != 0) {
				isConn = !FirstRunState.isChecked("first_click_bluetooth")
						&&
						!FirstRunState.isChecked("first_in")&&
						!FirstRunState.isChecked("first_con_bluetooth")&&
						!FirstRunState.isChecked("first_bluetooth_connected")&&
						!FirstRunState.isChecked("first_connected_back")&&
						!FirstRunState.isChecked("first_setting")&&
						!FirstRunState.isChecked("first_setting_printType")&&
						!FirstRunState.isChecked("first_setting_label_width")&&
						!FirstRunState.isChecked("first_setting_label_height")&&
						!FirstRunState.isChecked("first_setting_label_height")&&
						!FirstRunState.isChecked("first_setting_label_size")&&
						FirstRunState.isChecked("first_setting_back");
			} else {
				isConn = !FirstRunState.isChecked("first_click_bluetooth")
						&&
						!FirstRunState.isChecked("first_in")&&
						!FirstRunState.isChecked("first_con_bluetooth")&&
						!FirstRunState.isChecked("first_bluetooth_connected")&&
						!FirstRunState.isChecked("first_connected_back")&&
						!FirstRunState.isChecked("first_setting")&&
						!FirstRunState.isChecked("first_setting_printType")&&
						!FirstRunState.isChecked("first_setting_receipt_width")&&
						FirstRunState.isChecked("first_setting_back");
			}
			if (isConn) {
				// Posted for the same reason as the other guides: the target view must be laid out
				// first.
				final LinearLayout setSiezAndModel = (LinearLayout) findViewById(R.id.setSiezAndModel);
				setSiezAndModel.post(new Runnable() {
					@Override
					public void run() {
						FirstRunState.guideText = getString(R.string.Setting_size);
						FirstRunState.imageRes = R.mipmap.top_arrow;
						FirstRunState.layoutRes = R.layout.first_cancel;
						FirstRunState.cancelVisible = true;
						FirstRunState.gravity = 4;
						FirstRunState.xOffset = 32;
						FirstRunState.yOffset = -30;
						FirstRunState.padding = 20;
						showGuideView2(setSiezAndModel);
					}
				});
			}
		} catch (Exception e) {

		}


		// The first-run guides above are only posted here, so they show after the intent below is
		// handled.
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("from_setting", false)) {
			// The extra defaults to false when the settings screen does not send it.
			StoragePaths.enabled = intent.getBooleanExtra("isConnectForMain", false);
			loadFonts(FontInfoLoader.getTmpDataList());
			// Settings are re-read after a 500 ms delay, and the label from this intent loads only
			// after they are.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// reload settings
					printerType = BarcodeUtils.isReceiptMode(appContext) ? PrinterHelper.QrMode.ESC : PrinterHelper.QrMode.TSC;
					// The algorithm defaults to 0 when it has never been set.
					algorithm = getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("algorithm", 0);
					// Both flags are true when the stored value is the default 0.
					directionNormal = (getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("direction", 0) == 0);
					isLandscape = (getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("print_direction", 0) == 0);
					try {
						if (MainActivity.getPrinterCommandType() != 0) {
							// Label mode is continuous only when the stored value is 0. The
							// default of 1 gives gap labels. Receipt mode is always continuous.
							continuityOpen = getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("is_open_continuity", 1) == 0;
						} else {
							continuityOpen = true;
						}
					} catch (Exception e) {
					}
					Log.e("mainActivity", continuityOpen + "");
					// 设置完成后更新数据库
					LabelDatabaseHelper labelDatabaseHelper = new LabelDatabaseHelper(MainActivity.this);
					// Opening the writable database is enough to let the helper create or upgrade
					// its tables; it is closed at once.
					SQLiteDatabase sqLiteDatabase = labelDatabaseHelper.getWritableDatabase();
					sqLiteDatabase.close();
					labelDatabaseHelper.close();
					loadLabelFromIntent(intent);
				}
			}, 500);
		} else if (intent.getBooleanExtra("from_model", false)) {
			loadLabelFromIntent(intent);
		} else if (intent.getAction() != null
				&& intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			String path = null;
			if (uri != null) {
				path = uri.getPath();
			}
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					// open the viewed file as a label model
					Intent intent2 = new Intent();
					intent2.putExtra("fileName", file.getPath());
					// The file is opened with the command type now in use, TSC or ESC.
					intent2.putExtra("type", printerType == PrinterHelper.QrMode.TSC ? "TSC" : "ESC");
					intent2.putExtra("from_model", true);
					try {
						loadLabelFromIntent(intent2);
					} catch (Exception e) {
						e.printStackTrace();
						// If the viewed file cannot be loaded, the activity's current intent is
						// loaded instead.
						loadLabelFromIntent(getIntent());
					}
				}
			}
		} else {
			loadLabelFromIntent(intent);
		}

		// In the from_setting path this check runs before the delayed label load.
		if (intent.getBooleanExtra("show_preview", false)) {
			showPreview();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0:
			case 1: {
				// 101 for request code 1, 100 for request code 0
				int requestType = requestCode ^ 0x64;
				if (PermissionUtils2.isAllGranted(grantResults)) {
					if (requestType == 101) {
						showSaveReadDialog();
					} else {
						openImagePicker();
					}
				} else {
					// When permission is denied, both codes show the same storage prompt, id 104.
					DialogHelper.showMessageOKCancel(this, getString(R.string.str_write_storage),
							104);
				}
				break;
			}
			case 100: {
				// The second grant result is read as the storage write permission, so a code 100
				// request must ask for at least two permissions. Fonts are loaded whether or not
				// it was granted.
				if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(appContext, getString(R.string.str_no_storage_write_permission), Toast.LENGTH_LONG).show();
				}
				loadFonts(FontInfoLoader.getTmpDataList());
				break;
			}

			// request camera permission
			case 101: {
				if (PermissionUtils2.isAllGranted(grantResults)) {
					startCaptureScan();
				} else {
					// Camera permission denied: prompt with id 103 instead of scanning.
					DialogHelper.showMessageOKCancel(this, getString(R.string.str_camera),
							103);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * show whether the printer is connected on the connect button.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Only linkState 2 shows as connected; every other value shows the disconnected icon.
		if (app.linkState == 2)
			connectButton.setBackgroundResource(R.mipmap.conn);
		else
			connectButton.setBackgroundResource(R.mipmap.disconn);
	}

	class MainPagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		MainPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return fragments.size();

		}

		@Override
		public Fragment getItem(int position) {

			return fragments.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			int childCount = bottomRightLayout.getChildCount();
			// Resets every dot before marking the current one, so exactly one stays highlighted.
			for (int i = 0; i < childCount; i++) {
				bottomRightLayout.getChildAt(i).setBackgroundResource(
						R.drawable.main_page_dot);
			}
			// Pages beyond the number of dots leave all dots unmarked.
			if (position < childCount)
				bottomRightLayout.getChildAt(position).setBackgroundResource(
						R.drawable.main_page_dot_now);
		}

	}

	class WaitGpServiceAsyncTask extends AsyncTask<String, Void, Boolean> {

		boolean finished = true;

		@Override
		protected Boolean doInBackground(String... params) {
			Log.e("mainActivity", "async task start");
			bindPrintService();
			long start = System.currentTimeMillis();
			long end = start + 5000;
			// printerService is set by PrinterServiceConnection, so this loop only waits. It
			// checks every 500 ms.
			while (printerService == null) {
				// The loop gives up about 5 seconds after the first check and returns false. It
				// returns true as soon as the service is bound.
				if (end < start) {
					finished = false;
					break;
				}
				start = System.currentTimeMillis();
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			return finished;
		}
	}

	class PrinterServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stored in the static field shared with WaitGpServiceAsyncTask, which polls it for
			// non-null.
			printerService = GpService.Stub.asInterface(service);
			try {
				printerService.isUserExperience(true);
			} catch (RemoteException e) {
				Log.e("mainActivity", "参加用户体验异常！", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so later null checks, including the wait loop, see the service as gone.
			printerService = null;
		}
	}

	public static class BarcodeOptions {

		public String barcodeType;
	}

	public static class DataItem {
		public int number;
		public String text;

		public DataItem(int number, String text) {
			this.number = number;
			this.text = text;
		}

	}

	class TableChangeAdapter extends BaseAdapter {
		List<DataItem> items;
		int changeIndex;
		int changeColumn;

		public TableChangeAdapter(List<DataItem> items, int changeColumn, int changeIndex) {
			this.items = items;
			this.changeIndex = changeIndex;
			this.changeColumn = changeColumn;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every call; convertView is not reused.
			View view = View.inflate(appContext, R.layout.activity_tablechange_item, null);
			TextView dataNum = (TextView) view.findViewById(R.id.data_num);
			TextView dataChange = (TextView) view.findViewById(R.id.data_change);
			dataNum.setText(items.get(position).number + ":");
			dataChange.setText(items.get(position).text);
			return view;
		}

	}

	class UploadFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// fileNames must be set before this adapter is shown, or getCount fails.
			return fileNames.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
			TextView fileName = (TextView) view.findViewById(R.id.UploadFileName);
			fileName.setText(fileNames.get(position));
			return view;
		}

	}

	public void showGuideView(View v) {
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(v)
				.setAlpha(200).setCorner(20).setOverlayTarget(false).setOutsideTouchable(true);

		builder.setCallback(new GuideBuilder.GuideCallback() {
			@Override
			public void onShown(){

			}

			@Override
			public void onDismiss() {

			}
		});
		builder.addComponent(new ImageGuideView());
		guideHelper = builder.createGuide();
		guideHelper.setCheckLocation(false);
		guideHelper.show(this);
	}

	/**
	 * Shows a guide on the given view; when it is dismissed, the next
	 * first-run step is shown.
	 * @param view
	 */
	public void showGuideView2(View view) {
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(view)
				.setAlpha(200).setCorner(20).setOverlayTarget(false).setOutsideTouchable(true);

		// Each dismissal checks the first-run flags and may call showGuideView2 again, so the
		// guides form a chain.
		builder.setCallback(new GuideBuilder.GuideCallback() {
			@Override
			public void onShown() {
			}

			@Override
			public void onDismiss() {
				// The connect button is made unclickable while its own guide shows, so every
				// dismissal turns it back on.
				connectButton.setClickable(true);
				if (!FirstRunState.isChecked("first_click_bluetooth")) {
					if (!FirstRunState.isChecked("first_in")) {
						if (!FirstRunState.isChecked("first_con_bluetooth")) {
							if (!FirstRunState.isChecked("first_bluetooth_connected")) {
								if (!FirstRunState.isChecked("first_connected_back")) {
									if (FirstRunState.isChecked("first_setting")) {
										FirstRunState.guideText = getString(R.string.click_setting);
										FirstRunState.imageRes = R.mipmap.bottom_arrow;
										FirstRunState.layoutRes = R.layout.first_cancel;
										FirstRunState.cancelVisible = false;
										FirstRunState.gravity = 2;
										FirstRunState.xOffset = 48;
										FirstRunState.yOffset = -15;
										FirstRunState.padding = -10;
										showGuideView2(settingLayout);
									}
								}
							}
						}
					}
				}

				// next step: add text
				if (!FirstRunState.isChecked("first_click_bluetooth")&&
						!FirstRunState.isChecked("first_in")&&
						!FirstRunState.isChecked("first_con_bluetooth")&&
						!FirstRunState.isChecked("first_bluetooth_connected")&&
						!FirstRunState.isChecked("first_connected_back")&&
						!FirstRunState.isChecked("first_setting")&&
						!FirstRunState.isChecked("first_setting_printType")&&
						!FirstRunState.isChecked("first_setting_receipt_width")&&
						FirstRunState.isChecked("first_setting_back")
						|| !FirstRunState.isChecked("first_setting_label_size")&&
						!FirstRunState.isChecked("first_setting_label_width")&&
						!FirstRunState.isChecked("first_setting_label_height")&&
						!FirstRunState.isChecked("first_setting_label_gap")&&
						FirstRunState.isChecked("first_setting_back")) {
					// Since && binds tighter than ||, this fires for either the receipt chain
					// (ending in receipt width) or the label chain (label size, width, height,
					// gap), provided first_setting_back is still set. Clearing it first makes this
					// step show only once.
					FirstRunState.clearCheck("first_setting_back");
					final LinearLayout text_linear = (LinearLayout) findViewById(R.id.text_linear);
					FirstRunState.guideText = getString(R.string.click_add_text);
					FirstRunState.imageRes = R.mipmap.right_arrow;
					FirstRunState.layoutRes = R.layout.first_cancel;
					FirstRunState.cancelVisible = false;
					FirstRunState.gravity = 2;
					FirstRunState.xOffset = 48;
					FirstRunState.yOffset = 20;
					FirstRunState.padding = -10;
					showGuideView2(text_linear);
				}

				// next step: add barcode
				if (!FirstRunState.isChecked("first_click_bluetooth")&&
						!FirstRunState.isChecked("first_in")&&
						!FirstRunState.isChecked("first_con_bluetooth")&&
						!FirstRunState.isChecked("first_bluetooth_connected")&&
						!FirstRunState.isChecked("first_connected_back")&&
						!FirstRunState.isChecked("first_setting")&&
						!FirstRunState.isChecked("first_setting_printType")&&
						!FirstRunState.isChecked("first_setting_receipt_width")&&
						!FirstRunState.isChecked("first_setting_back")&&
						!FirstRunState.isChecked("first_click_text")&&
						FirstRunState.isChecked("first_text")
						|| !FirstRunState.isChecked("first_setting_label_size")&&
						!FirstRunState.isChecked("first_setting_label_width")&&
						!FirstRunState.isChecked("first_setting_label_height")&&
						!FirstRunState.isChecked("first_setting_label_gap")&&
						!FirstRunState.isChecked("first_setting_back")&&
						!FirstRunState.isChecked("first_click_text")&&
						FirstRunState.isChecked("first_text")) {
					// Shown after first_text is set, and consumed here so the barcode step shows
					// only once.
					FirstRunState.clearCheck("first_text");
					final LinearLayout code_linear = (LinearLayout) findViewById(R.id.code_linear);
					FirstRunState.guideText = getString(R.string.click_add_barcode);
					FirstRunState.imageRes = R.mipmap.right_arrow;
					FirstRunState.layoutRes = R.layout.first_cancel;
					FirstRunState.cancelVisible = false;
					FirstRunState.gravity = 2;
					FirstRunState.xOffset = 32;
					FirstRunState.yOffset = 20;
					FirstRunState.padding = -10;
					showGuideView2(code_linear);
				}

				// next step: print label
				if (!FirstRunState.isChecked("first_click_bluetooth")&&
						!FirstRunState.isChecked("first_in")&&
						!FirstRunState.isChecked("first_con_bluetooth")&&
						!FirstRunState.isChecked("first_bluetooth_connected")&&
						!FirstRunState.isChecked("first_connected_back")&&
						!FirstRunState.isChecked("first_setting")&&
						!FirstRunState.isChecked("first_setting_printType")&&
						!FirstRunState.isChecked("first_setting_receipt_width")&&
						!FirstRunState.isChecked("first_setting_back")&&
						!FirstRunState.isChecked("first_click_text")&&
						!FirstRunState.isChecked("first_text")&&
						!FirstRunState.isChecked("first_click_barcode")&&
						!FirstRunState.isChecked("first_click_code")&&
						FirstRunState.isChecked("first_barcode")
						|| !FirstRunState.isChecked("first_setting_label_size")&&
						!FirstRunState.isChecked("first_setting_label_width")&&
						!FirstRunState.isChecked("first_setting_label_height")&&
						!FirstRunState.isChecked("first_setting_label_gap")&&
						!FirstRunState.isChecked("first_setting_back")&&
						!FirstRunState.isChecked("first_click_text")&&
						!FirstRunState.isChecked("first_text")&&
						!FirstRunState.isChecked("first_click_barcode")&&
						!FirstRunState.isChecked("first_click_code")&&
						FirstRunState.isChecked("first_barcode")) {
					// Same pattern for the print step: consuming first_barcode keeps the
					// print-label guide from repeating on later dismissals.
					FirstRunState.clearCheck("first_barcode");
					FirstRunState.guideText = getString(R.string.first_label);
					FirstRunState.imageRes = R.mipmap.right_arrow;
					FirstRunState.layoutRes = R.layout.first_cancel;
					FirstRunState.cancelVisible = false;
					FirstRunState.gravity = 2;
					FirstRunState.xOffset = 48;
					FirstRunState.yOffset = 50;
					FirstRunState.padding = -10;
					showGuideView2(printLayout);
				}

				// last step: guide finished
				if (!FirstRunState.isChecked("first_in")) {
					if (!FirstRunState.isChecked("first_print")) {
						if (!FirstRunState.isChecked("first_in_temp")) {
							if (!FirstRunState.isChecked("first_temp_back")) {
								if (!FirstRunState.isChecked("first_scan_search")) {
									if (!FirstRunState.isChecked("first_enter_search")) {
										if (FirstRunState.isChecked("first_end")) {
											// Clearing first_end before the dialog means the
											// closing message shows only once.
											FirstRunState.clearCheck("first_end");
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
											alertDialog.setTitle(getString(R.string.prompt));
											alertDialog.setMessage(getString(R.string.new_end));
											alertDialog.setPositiveButton(getString(R.string.sure), null);
											alertDialog.show();
										}
									}
								}
							}
						}
					}
				}
			}
		});

		builder.addComponent(new GuideViewProvider());

		guideHelper = builder.createGuide();
		guideHelper.setCheckLocation(false);
		guideHelper.show(this);
		// Kept in FirstRunState as the guide now showing; each chained step overwrites it.
		FirstRunState.currentGuide = guideHelper;
	}
}
