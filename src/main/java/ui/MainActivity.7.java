package ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.gprinter.aidl.GpService;
import com.gprinter.command.LabelCommand;
import com.gprinter.io.PortParameters;
import com.handset.normal.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.FirstCheck;
import model.PrinterParameter;

import ui.helper.FirstRunState;
import ui.helper.TextFileWriter;
import ui.view.ScalableImageView;
import utils.BarcodeUtils;
import utils.DensityUtils;
import utils.MessageUtils;
import utils.MessageUtils.CommandType;
import utils.PrinterParameterUtils;
import utils.StoragePaths;
import utils.ThreadPool;

public class MainActivity extends FragmentActivity implements View.OnClickListener, PageOneFragment.OnOptionClickListener {
	public static boolean enabled = true;
	private static AbsoluteLayout canvasLayout;
	// 当前模板文件名
	private static String currentFileName = "";
	private Button connectButton;
	/** 标签尺寸显示 */
	private static TextView pageSizeText;
	protected static GpService printerService;
	public static Context appContext;
	public static PrinterParameter printerParameter;
	public List<FirstCheck> firstCheckList;
	// 当前背景
	public Bitmap backgroundBitmap;

	public String bluetoothName;
	public String bluetoothAddress;
	private static int screenWidth;
	private int labelWidth;

	public List<DataItem> items = new ArrayList<>();

	private PortParameters portParameters = new PortParameters();
	private boolean uploading = false;
	public String backgroundName = "";
	private boolean isCustomSave;
	private boolean forceReset = false;
	private List<String> fileNames;
	private ThreadPool dataManager;
	private ImageButton closeButton;
	private ImageButton backButton;
	private CommandType printerType;

	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Stays null until the next connection, so getPrinterCommandType must not be called in
			// between.
			printerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			printerService = GpService.Stub.asInterface(service);
			try {
				// A failure here is only logged, and the service remains usable.
				printerService.isUserExperience(true);
			} catch (RemoteException e) {
				Log.e("mainActivity", "参加用户体验异常！", e);
			}
		}
	}

	private void showSaveDialog(final int position, int printCount) {
		if (!hasSaveableContent()) {//没有背景和模板没内容的时候没法保存
			MessageUtils.showToast(appContext, getString(R.string.str_save_failure_not_content));
			return;
		}
		// Clears the hint backgrounds from every canvas child before the save dialog opens.
		resetCanvasBackgrounds();
		if (dataManager == null) {
			dataManager = ThreadPool.getInstance();
		}
		//显示文件名输入框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View saveLayout = View.inflate(this, R.layout.dialog_input_save_name, null);
		TextInputLayout tiLayout = (TextInputLayout) saveLayout.findViewById(R.id.til_input_save_name);
		final EditText saveNameEdit = tiLayout.getEditText();
		saveNameEdit.setText(currentFileName);
		if (uploading) {
			// The size label must contain a colon with "W x H" after it. For example, ": 40 x 30"
			// gives "40 x 30", and index 1 throws if the colon is missing.
			String customName = pageSizeText.getText().toString().trim().split(":")[1];
			if (printerType.toString().equals("TSC")) {
				// The name is built from width, height, the file name without its last two
				// characters, and "@" plus printCount / 2 + 1. For example, 40 x 30, "abc01" and
				// printCount 3 give "40mmx30mmabc@2". printCount 0 and 1 both give "@1".
				saveNameEdit.setText(customName.split(" x ")[0] + "mmx" + customName.split(" x ")[1] + "mm"
						+ fileNames.get(position).substring(0, fileNames.get(position).length() - 2)
						+ "@" + (printCount / 2 + 1));
			} else {
				// Non-TSC names carry only the width. For example, "40 x 30", "abc01" and
				// printCount 0 give "40mmabc@1".
				saveNameEdit.setText(customName.split(" x ")[0] + "mm" + fileNames.get(position).substring(
						0, fileNames.get(position).length() - 2) + "@" + (printCount / 2 + 1));
			}
		}
		builder.setView(saveLayout);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String fileName = saveNameEdit.getText().toString();
				// An empty name only shows a toast. The AlertDialog button still dismisses the
				// dialog, so the user has to reopen it.
				if (TextUtils.isEmpty(fileName)) {
					MessageUtils.showToast(appContext, getString(R.string.str_save_file_name_cannot_empty));
				} else if (!BarcodeUtils.containsPathSeparator(appContext, fileName)) {
					//保存
					try {
						if (isCustomSave) {
							//自定义类型的标签保存
							if (PrinterParameterUtils.saveTscParameter(appContext, printerParameter, fileName + ".plist", true)
									&& !fileName.equals(currentFileName)) {
								MessageUtils.showToast(appContext, getString(R.string.str_save_success));
							} else {
								MessageUtils.showToast(appContext, getString(R.string.str_save_failure));
							}
						} else if (printerType == CommandType.TSC) {
							//保存TSC标签，提示覆盖
							if (checkFileExists(StoragePaths.DEDICATED_DIR + File.separator + fileName + ".plist")
									&& !fileName.equals(currentFileName)) {
								// In this TSC prompt "sure" is on the negative button and "cancel"
								// on the positive one. Keep each listener paired with its label if
								// the buttons are moved.
								buildOverwriteWarning()
									.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//点击取消按钮，不操作
										}
									})
									.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//点击确认按钮，覆盖
											try {
												// The order is template file first, then the .png of
												// the same name, then the upload record, all under
												// the same file name.
												saveTscFile(fileName);
												saveBitmap(StoragePaths.DEDICATED_DIR, fileName + ".png");
												uploadTimeData(position, fileName);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}).show();
							} else {
								saveTscFile(fileName);
								saveBitmap(StoragePaths.DEDICATED_DIR, fileName + ".png");
								uploadTimeData(position, fileName);
							}
						} else if (printerType == CommandType.ESC) {
							//保存ESC标签，提示覆盖
							if (checkFileExists(StoragePaths.DEDICATED_DIR + File.separator + fileName + ".plist")
									&& !fileName.equals(currentFileName)) {
								buildOverwriteWarning()
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//点击取消按钮，不操作
										}
									})
									.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//点击确认按钮，覆盖
											try {
												saveEscFile(fileName);
												saveBitmap(StoragePaths.DEDICATED_DIR, fileName + ".png");
												uploadTimeData(position, fileName);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}).show();
							} else {
								saveEscFile(fileName);
								saveBitmap(StoragePaths.DEDICATED_DIR, fileName + ".png");
								uploadTimeData(position, fileName);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * PDF417 条码弹窗
	 */
	private void showPdf417Dialog(final View imageView) {
		View v = View.inflate(this, R.layout.dialog_qrcode, null);
		final EditText barcodeNumEdit = (EditText) v.findViewById(R.id.dialogQrEdit);
		Button sureButton = (Button) v.findViewById(R.id.dialogQrSure);
		Button cancelButton = (Button) v.findViewById(R.id.dialogQrBack);
		barcodeNumEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		// PDF417 content is limited to 100 characters. The QR dialog sets no limit.
		barcodeNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		if (imageView != null) {
			final ScalableImageView img = (ScalableImageView) imageView;
			barcodeNumEdit.setText(img.getBarcodeNumber());
			barcodeNumEdit.setSelection(img.getBarcodeNumber().length());
		}
		initLabelParameter(7);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String barcodeContent = barcodeNumEdit.getText().toString();
					Log.e("mainActivity", "barcodeContent=" + barcodeContent);
					int length = barcodeContent.length();
					if (TextUtils.isEmpty(barcodeContent)) {
						MessageUtils.showToast(appContext, getString(R.string.str_please_input_content));
					} else {
						int qrWidth;
						// Contents shorter than 9 characters always get a fixed width of 328.
						if (length < 9) {
							qrWidth = 328;
						} else {
							// Integer division: with screenWidth 1080 and labelWidth 40, w is 1080
							// / 320 = 3. A screen narrower than labelWidth * 8 makes w and the
							// width 0. labelWidth 0 throws ArithmeticException, which the
							// WriterException catch does not handle.
							int w = screenWidth / (labelWidth * 8);
							// For example, with 10 characters and w = 3: (int)(10 * 2.31 * 3) =
							// 69, times 8 gives 552.
							qrWidth = (int) (length * 2.31 * w) * 8;
						}
						// Dividing by 1 keeps the barcode square.
						int qrHeight = qrWidth / 1;
						createBarcode(imageView, BarcodeFormat.PDF_417, barcodeContent, qrWidth, qrHeight, 1.0F, 1.0F, false, false, -1);
						dialog.dismiss();
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private LabelCommand.DENSITY toDensity(int density) {
		LabelCommand.DENSITY intDensity = null;
		switch (density) {
			case 0:
				intDensity = LabelCommand.DENSITY.DNESITY0;
				break;
			case 1:
				intDensity = LabelCommand.DENSITY.DNESITY1;
				break;
			case 2:
				intDensity = LabelCommand.DENSITY.DNESITY2;
				break;
			case 3:
				intDensity = LabelCommand.DENSITY.DNESITY3;
				break;
			case 4:
				intDensity = LabelCommand.DENSITY.DNESITY4;
				break;
			case 5:
				intDensity = LabelCommand.DENSITY.DNESITY5;
				break;
			case 6:
				intDensity = LabelCommand.DENSITY.DNESITY6;
				break;
			case 7:
				intDensity = LabelCommand.DENSITY.DNESITY7;
				break;
			case 8:
				intDensity = LabelCommand.DENSITY.DNESITY8;
				break;
			case 9:
				intDensity = LabelCommand.DENSITY.DNESITY9;
				break;
			case 10:
				intDensity = LabelCommand.DENSITY.DNESITY10;
				break;
			case 11:
				intDensity = LabelCommand.DENSITY.DNESITY11;
				break;
			case 12:
				intDensity = LabelCommand.DENSITY.DNESITY12;
				break;
			case 13:
				intDensity = LabelCommand.DENSITY.DNESITY13;
				break;
			case 14:
				intDensity = LabelCommand.DENSITY.DNESITY14;
				break;
			case 15:
				intDensity = LabelCommand.DENSITY.DNESITY15;
				break;
			// Values outside 0 to 15 fall back to DNESITY7, so this never returns null.
			default:
				intDensity = LabelCommand.DENSITY.DNESITY7;
		}
		return intDensity;
	}

	/**
	 * 二维码弹窗
	 */
	private void showQrCodeDialog(final View imageView) {
		View v = View.inflate(this, R.layout.dialog_qrcode, null);
		final EditText barcodeNumEdit = (EditText) v.findViewById(R.id.dialogQrEdit);
		Button sureButton = (Button) v.findViewById(R.id.dialogQrSure);
		Button cancelButton = (Button) v.findViewById(R.id.dialogQrBack);
		barcodeNumEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		if (imageView != null) {
			ScalableImageView img = (ScalableImageView) imageView;
			barcodeNumEdit.setText(img.getBarcodeNumber());
			barcodeNumEdit.setSelection(img.getBarcodeNumber().length());
		}
		initLabelParameter(6);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String barcodeContent = barcodeNumEdit.getText().toString();
					if (TextUtils.isEmpty(barcodeContent)) {
						MessageUtils.showToast(appContext, getString(R.string.str_please_input_content));
					} else {
						// Same integer division as the PDF417 dialog, so labelWidth must be
						// nonzero.
						int w = screenWidth / (labelWidth * 8);
						int qr1 = (int) (barcodeContent.length() * 2.31 * w);
						qr1 *= 8;
						// The size is capped at half of 200dp in pixels. At density 3 that is 600
						// / 2 = 300, so the 552 from 10 characters and w = 3 becomes 300.
						qr1 = Math.min(qr1, (int) (DensityUtils.dpToPx(MainActivity.this.getApplicationContext(), 200.0F) * 0.5));
						createBarcode(imageView, BarcodeFormat.QR_CODE, barcodeContent, qr1, qr1, 1.0F, 1.0F, false, false, -1);
						dialog.dismiss();
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void saveEscFile(String fileName) throws IOException {
		if (PrinterParameterUtils.saveEscParameter(appContext, printerParameter, fileName + ".plist", true)) {
			//上传过程中不提示保存成功
			if (!uploading) {
				MessageUtils.showToast(appContext, getString(R.string.str_save_success));
			}
		} else {
			MessageUtils.showToast(appContext, getString(R.string.str_save_failure));
		}
	}

	public static void clearCanvas() {
		// Requires canvasLayout to be assigned before this static call.
		canvasLayout.removeAllViews();
	}

	/**
	 * 给视图设置提示背景
	 */
	private void resetViewBackground(View view) {
		view.setBackgroundResource(R.drawable.view_background);
	}

	private void saveTscFile(String fileName) throws IOException {
		if (PrinterParameterUtils.saveTscParameter(appContext, printerParameter, fileName + ".plist", true)) {
			//上传过程中不提示保存成功
			if (!uploading) {
				MessageUtils.showToast(appContext, getString(R.string.str_save_success));
			}
		} else {
			MessageUtils.showToast(appContext, getString(R.string.str_save_failure));
		}
	}

	private boolean checkFileExists(String fileName) {
		return BarcodeUtils.fileExists(fileName);
	}

	public static int getPrinterCommandType() throws RemoteException {
		return printerService.getPrinterCommandType(1);
	}

	private void showFirstUseGuide() {
		final boolean[] needGuide = {false};
		final String[] s = {"true"};
		// "true" is written before the dialog opens, so the file exists even if the dialog is
		// never dismissed.
		TextFileWriter.write(StoragePaths.DATA_DIR, "two_inch_first.bin", "true");
		boolean flags = true;
		// All flags must be true for the dialog to show. An empty list leaves flags true and shows
		// it.
		for (int i = 0; i < firstCheckList.size(); i++) {
			flags = flags && firstCheckList.get(i).first_flag;
		}
		if (flags) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getString(R.string.prompt));
			View first_View = View.inflate(appContext, R.layout.first_layout, null);
			CheckBox first_check = (CheckBox) first_View.findViewById(R.id.firstcheck);
			first_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// A checked box stores "false", which is written when the dialog is
						// dismissed.
						s[0] = "false";
					} else {
						s[0] = "true";
					}
				}
			});
			builder.setView(first_View);
			builder.setPositiveButton(getString(R.string.need), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					needGuide[0] = true;
					// Posting waits until connectButton has been laid out before the guide is
					// pointed at it.
					connectButton.post(new Runnable() {
						@Override
						public void run() {
							FirstRunState.imageRes = R.mipmap.top_arrow;
							FirstRunState.guideText = getString(R.string.please_click);
							showGuideView(connectButton);
						}
					});

				}
			}).setNegativeButton(getString(R.string.Need_not), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FirstRunState.resetChecks();
					needGuide[0] = true;
				}
			});
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Both buttons set needGuide, so resetChecks runs here only when the dialog is
					// dismissed without a button, such as back or an outside tap.
					if (!needGuide[0]) {
						FirstRunState.resetChecks();
						alertDialog.cancel();
					}
					TextFileWriter.write(StoragePaths.DATA_DIR, "two_inch_first.bin", s[0]);
					WelcomeActivity.isFirstRun = false;
				}
			});
		}
	}

	/**
	 * 检查端口参数是否已配置
	 *
	 * @return true已配置，false未配置
	 */
	private boolean isPortConfigured() {
		int portType = portParameters.getPortType();
		// Only port types 4, 3 and 2 can count as configured. Any other type returns false.
		if (portType == 4) {
			// 蓝牙
			return !portParameters.getBluetoothAddr().equals("");
		} else if (portType == 3) {
			// 网络
			return !portParameters.getIpAddr().equals("") && portParameters.getPortNumber() != 0;
		} else if (portType == 2) {
			// USB
			return !portParameters.getUsbDeviceName().equals("");
		}
		return false;
	}

	/**
	 * 重新加载页面数据
	 */
	private void reload() {
		// forceReset stays true only while the intent is reloaded and is cleared again before the
		// method returns.
		forceReset = true;
		loadLabelFromIntent(getIntent());
		backgroundName = "";
		//清空标签面板的背景
		printerParameter.setBackground(backgroundName);
		// The bitmap is recycled and set to null so no later code draws a recycled bitmap.
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		forceReset = false;
	}

	//重置提示背景
	private void resetCanvasBackgrounds() {
		int size = canvasLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			View view = canvasLayout.getChildAt(i);
			view.setBackgroundResource(0);
		}
	}

	class UploadFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// fileNames must be set before the adapter is used. Each row is inflated fresh without
			// reusing arg1.
			return fileNames.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
			TextView data = (TextView) view.findViewById(R.id.UploadFileName);
			data.setText(fileNames.get(arg0));
			return view;
		}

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
		List<DataItem> dataList;
		int rowCurrentIndex;
		int columnIndex;

		public TableChangeAdapter(List<DataItem> data, int columnIndex, int rowCurrentIndex) {
			this.dataList = data;
			this.rowCurrentIndex = rowCurrentIndex;
			this.columnIndex = columnIndex;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = View.inflate(appContext, R.layout.activity_tablechange_item, null);
			TextView data_num = (TextView) view.findViewById(R.id.data_num);
			TextView data_change = (TextView) view.findViewById(R.id.data_change);
			// Each row shows the number followed by a colon, then the text.
			data_num.setText(dataList.get(arg0).number + ":");
			data_change.setText(dataList.get(arg0).text);
			return view;
		}

	}
}
