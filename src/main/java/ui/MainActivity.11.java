package ui;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.gprinter.command.LabelCommand;
import com.handset.normal.R;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import model.FirstCheck;
import model.PrinterParameter;
import model.UnitEntity;

import ui.view.DragTextView;
import ui.view.ScalableImageView;
import utils.DensityUtils;
import utils.MessageUtils;
import utils.PermissionUtils2;
import utils.PrinterModeUtils;
import utils.PrinterParameterUtils;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		PageOneFragment.OnOptionClickListener  {

	/**
	 * This is static, so all instances share it. Each item placed on canvasLayout gets a matching
	 * unit here.
	 */
	public static PrinterParameter printerParameter;
	public List<DataItem> items = new ArrayList<DataItem>();
	public static boolean enabled = true;

	private PageOneFragment pageOneFragment;
	private PageTwoFragment pageTwoFragment;
	private LinearLayout menuLayout,previewLayout;
	private LinearLayout barcodeLayout;
	private RelativeLayout printLayout, connectLayout;
	private LinearLayout contentLayout, leftPanel, rightPanel, bottomRightLayout;
	private ImageButton shopButton, scalePlusButton, scaleMinusButton, previewBackButton;
	private MessageUtils.CommandType printerType;
	private BarcodeFormat barcodeFormat;
	private static AbsoluteLayout canvasLayout;
	private int labelWidth;
	private long lastBackTime = 0;
	private boolean isSoundOn = true;
	private static int screenWidth;
	public static Context appContext;
	private String cameraPermission = "android.permission.CAMERA";
	private int maxWidth =1050;
	public List<FirstCheck> firstCheckList;

	class UploadFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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

			// A new row is inflated on every call and convertView is never reused. getItem and
			// getItemId return no data.
			View inflate = View.inflate(appContext,
					R.layout.activity_uploaddirectory_item, null);
			TextView textView = (TextView) inflate
					.findViewById(R.id.UploadFileName);
			textView.setText(fileNames.get(position));
			return inflate;
		}

	}

	class TableChangeAdapter extends BaseAdapter {

		List<DataItem> item;
		int changeIndex;
		int changeColumn;

		/**
		 * changeColumn comes before changeIndex in the argument order.
		 */
		public TableChangeAdapter(List<DataItem> item, int changeColumn,
				int changeIndex) {
			super();
			this.item = item;
			this.changeIndex = changeIndex;
			this.changeColumn = changeColumn;
		}

		@Override
		public int getCount() {
			return item.size();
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

			View inflate = View.inflate(appContext,
					R.layout.activity_tablechange_item, null);
			TextView Text_Num = (TextView) inflate
					.findViewById(R.id.data_num);
			TextView Text_Change = (TextView) inflate
					.findViewById(R.id.data_change);

			// Each row shows the item number and a colon, then its text.
			Text_Num.setText(item.get(position).number + ":");
			Text_Change.setText(item.get(position).text);
			return inflate;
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

	public static class BarcodeOptions {
		public String barcodeType;
	}

	private tool.Guide guideHelper;
	public String bluetoothName;
	public String bluetoothAddress;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every request is handled only on RESULT_OK, except 950. For 950, a resultCode of 950
		// closes this activity too.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:

				// Camera permission is checked again on return. If it is still denied, a toast is
				// shown and no scan starts.
				List<String> list = PermissionUtils2.getDeniedPermissions(this, new String[] { cameraPermission });
				if (list.size() > 0) {
					Toast.makeText(
							appContext,
							getString(R.string.str_no_camera_permission)
							, Toast.LENGTH_SHORT).show();
					break;
				}
				startCaptureScan();
				break;
			case 102:
				// Storage write permission is checked again the same way before the save and read
				// dialog opens.
				List<String> list1 = PermissionUtils2.getDeniedPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });

				if (list1.size() > 0) {
					Toast.makeText(
							appContext,
							getString(R.string.str_no_storage_write_permission)
							, Toast.LENGTH_SHORT).show();
					break;
				}

				// 弹出保存和读取对话框
				showSaveReadDialog();
				break;

			case 1004:
			case 1005:
				// 图片
				handlePictureResult(requestCode, resultCode, data);
				break;

			case 1006:
				// A null result means the scan returned nothing. A toast is shown and no unit is
				// added.
				if (data == null) {
					MessageUtils.showToast(getApplicationContext(),
							getString(R.string.str_scan_error));
					return;
				}
				Bundle mData = data.getExtras();
				String str_result = mData.getString("result");
				int type = mData.getInt("type");
				// type is an ordinal into ZXing's BarcodeFormat, so it depends on that enum's
				// order. A value outside its range throws ArrayIndexOutOfBoundsException.
				BarcodeFormat covertType2BarcodeType = BarcodeFormat
						.values()[type];

				applyCodeType(type);

				int length = str_result.length();
				int size = 0;
				int hWidth = 0;
				int type_size = 3;
				int height = 0;

				if (covertType2BarcodeType == BarcodeFormat.EAN_8) {
				}
				if (covertType2BarcodeType == BarcodeFormat.EAN_13) {
				}

				// Integer division truncates screenWidth / (labelWidth * 8) before the multiply.
				// Example: screenWidth 1080 and labelWidth 40 give 1080 / 320 = 3, so a 13
				// character code gives 13 * 2.31 * 3 = 90 and a final width of 720. A labelWidth
				// of 0 throws ArithmeticException.
				hWidth = (int) (length * 2.31 * (screenWidth / (labelWidth * 8)));

				hWidth = 8 * hWidth;

				boolean hasText = true;
				if (covertType2BarcodeType == BarcodeFormat.QR_CODE) {
					hasText = false;
					size = (int) (DensityUtils.dpToPx(
							getApplicationContext(), 200) * 0.5);
					hWidth = Math.min(hWidth, size);
					height = hWidth;
				} else {
					// 1D codes are three times wider than tall, so a width of 720 gives a height
					// of 240. QR codes stay square and are capped at half of 200dp, which is 200px
					// at a density of 2.
					height = hWidth / type_size;
				}

				BarcodeOptions options = new BarcodeOptions();
				ScalableImageView barcodeView = createBarcodeView(
						covertType2BarcodeType, str_result, hWidth, height,
						1.0f, 1.0f, 0.0f, options, hasText);

				if (barcodeView != null) {
					// options was passed to createBarcodeView, and its barcodeType is read here as
					// the type string for the print unit.
					String barCode = options.barcodeType;

					UnitEntity unit;
					if (barcodeFormat == BarcodeFormat.QR_CODE) {
						unit = PrinterParameterUtils.createQrcodeUnit(
								str_result, 4, "L", "A", 0, 16, 16, " ",
								" ", MessageUtils.CommandType.TSC);
					} else {
						unit = PrinterParameterUtils
								.createBarcodeUnit(
										str_result, barCode, 40, 1, 2, 0, 4,
										16, 16, " ", " ", false, -1);
					}
					// The print unit and the canvas view are added together, so the units in
					// printerParameter and the children of canvasLayout stay in step. A null view
					// adds neither.
					printerParameter.getUnit().add(unit);
					canvasLayout.addView(barcodeView);
				}
				break;
			case 1000:
				Log.e("mainActivity", data.getStringExtra("type"));

				final DragTextView textView = createTextView(
						data.getStringExtra("text"),
						data.getIntExtra("size", 24),
						data.getIntExtra("style", 0),
						data.getStringExtra("type"), (int) (1),
						(int) (1), 0.0f);

				// The unit takes its position from the new text view. Style and font type come
				// from the same extras as the view.
				final UnitEntity entity = PrinterParameterUtils
						.createTextUnit(
								data.getStringExtra("text"),
								data.getIntExtra("size", 24),
								LabelCommand.ROTATION.ROTATION_0.getValue(),
								LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE.getValue(),
								(int) textView.getX(), (int) textView.getY(), 1,
								1,
								3,
								data.getBooleanExtra("Recursion", false),
										data.getIntExtra("recursion_edit", 0));

				entity.setFontStyle(data.getIntExtra("style", 0));
				entity.setFontType(data.getStringExtra("type"));

				printerParameter.getUnit().add(entity);

				// A double tap edits this view together with the unit created for it, which the
				// listener holds by reference.
				textView.setDoubleClickListener(new DragTextView.DoubleClickListener() {

					@Override
					public void onDoubleClick(View view) {

						showTextEditDialog(view, entity);
					}
				});
				canvasLayout.addView(textView);
				// Because && binds tighter than ||, this holds when either whole chain is true:
				// all the listed guide steps are done and only "first_text" is still pending,
				// reached by the connection path or by the label size path. Both chains must
				// follow the tutorial order.
				if (!ui.helper.FirstRunState.isChecked("first_click_bluetooth")&&
						!ui.helper.FirstRunState.isChecked("first_in")&&
						!ui.helper.FirstRunState.isChecked("first_con_bluetooth")&&
						!ui.helper.FirstRunState.isChecked("first_bluetooth_connected")&&
						!ui.helper.FirstRunState.isChecked("first_connected_back")&&
						!ui.helper.FirstRunState.isChecked("first_setting")&&
						!ui.helper.FirstRunState.isChecked("first_setting_printType")&&
						!ui.helper.FirstRunState.isChecked("first_setting_receipt_width")&&
						!ui.helper.FirstRunState.isChecked("first_setting_back")&&
						!ui.helper.FirstRunState.isChecked("first_click_text")&&
						ui.helper.FirstRunState.isChecked("first_text")
						||   !ui.helper.FirstRunState.isChecked("first_setting_label_size")&&
						!ui.helper.FirstRunState.isChecked("first_setting_label_width")&&
						!ui.helper.FirstRunState.isChecked("first_setting_label_height")&&
						!ui.helper.FirstRunState.isChecked("first_setting_label_gap")&&
						!ui.helper.FirstRunState.isChecked("first_setting_back")&&
						!ui.helper.FirstRunState.isChecked("first_click_text")&&
						ui.helper.FirstRunState.isChecked("first_text")){
					// Posted so it runs after the new view has been added to canvasLayout and laid
					// out. The padding below depends on getHeight, which is 0 before layout.
					textView.post(new Runnable() {
						@Override
						public void run() {
							ui.helper.FirstRunState.guideText =getString(R.string.text_explanation);
							ui.helper.FirstRunState.imageRes = R.mipmap.left_arrow;
							ui.helper.FirstRunState.layoutRes = R.layout.first_cancel;
							ui.helper.FirstRunState.cancelVisible = true;
							ui.helper.FirstRunState.gravity = Gravity.LEFT;
							ui.helper.FirstRunState.xOffset = 16;
							ui.helper.FirstRunState.yOffset = -30;
							ui.helper.FirstRunState.padding = (int) (textView
									.getHeight() * 0.35);

							showGuideView2(textView);
						}
					});
				}
				break;

			case 1001: // 条形码
				try {
					String barCodeString = data.getStringExtra("qr_text");
					int type1 = data.getIntExtra("type", 0);
					boolean recursion = data.getBooleanExtra("Recursion",false);
					int recursionNum=data.getIntExtra("recursion_num",0);
					Log.e("mainActivity",""+recursionNum);

					applyCodeType(type1);

					int length1 = barCodeString.length();
					// This uses the same width formula as scanned codes, and the barcode is three
					// times wider than tall. The recursion flag and count are passed on only for
					// this code type.
					int barcodeWidth = (int) (length1 * 2.31
							* (screenWidth / (labelWidth * 8)));
					barcodeWidth = 8 * barcodeWidth;
					int barcodeHeight = barcodeWidth / 3;
					createBarcode(null, barcodeFormat, barCodeString,
							barcodeWidth, barcodeHeight, 1.0f, 1.0f, true,recursion,recursionNum);

				} catch (WriterException e1) {
					e1.printStackTrace();
				}
				break;
			case 1002: // 二维码
				try {
					String qrcodeString = data.getStringExtra("qr_text");

					applyCodeType(6);

					// Empty content shows a toast and adds nothing, although applyCodeType has
					// already run.
					if (TextUtils.isEmpty(qrcodeString)) {
						MessageUtils.showToast(appContext,
								getString(R.string.str_please_input_content));
						break;
					}
					int qrcodeWidth = (int) (qrcodeString.length() * 2.31
							* (screenWidth / (labelWidth * 8)));
					qrcodeWidth = 8 * qrcodeWidth;

					// This local maxWidth shadows the field of the same name. The QR side is the
					// smaller of the length-based width and half of 200dp.
					int maxWidth = (int) (DensityUtils.dpToPx(
							getApplicationContext(), 200) * 0.5);
					int width = Math.min(qrcodeWidth, maxWidth);
					createBarcode(null, BarcodeFormat.QR_CODE, qrcodeString,
							width, width, 1.0f, 1.0f, false,false,-1);

				} catch (WriterException e1) {
					e1.printStackTrace();
				}
				break;
			case 1003: // PDF417
				try {
					String barCodeString = data.getStringExtra("qr_text");

					applyCodeType(7);

					if (TextUtils.isEmpty(barCodeString)) {
						MessageUtils.showToast(appContext,
								getString(R.string.str_please_input_content));
						break;
					}

					int length2 = barCodeString.length();
					int barcodeWidth;
					// PDF417 content under 9 characters gets a fixed width of 41 * 8 = 328. Longer
					// content uses the length formula. The height always equals the width.
					if (length2 < 9) {
						barcodeWidth = 41 * 8;
					} else {
						barcodeWidth = (int) (length2 * 2.31
								* (screenWidth / (labelWidth * 8)));
						barcodeWidth = 8 * barcodeWidth;
					}
					int codeHeight = barcodeWidth / 1;

					createBarcode(null, BarcodeFormat.PDF_417, barCodeString,
							barcodeWidth, codeHeight, 1.0f, 1.0f, true,false,-1);
				} catch (WriterException e1) {
					e1.printStackTrace();
				}
				break;

			case 1007: // 图片
				String imageUrl = data.getStringExtra("imageId");
				// imageId names an asset. If it cannot be opened, the IOException skips both the
				// unit and the view, so the canvas and the units stay matched.
				if (imageUrl != null) {
					ScalableImageView imageView = new ScalableImageView(this,
							canvasLayout);
					AssetManager am = getAssets();
					InputStream is;
					try {

						is = am.open(imageUrl);
						imageView.setImageBitmap(BitmapFactory
								.decodeStream(is));

						UnitEntity resimageUnit = PrinterParameterUtils
								.createResimageUnit(imageUrl, 16, 16);
						imageView.setTag("RESIMAGE");
						printerParameter.addUnit(resimageUnit);
						canvasLayout.addView(imageView);
						// Backgrounds of all canvas items are reset first, then only the new image
						// is marked.
						resetCanvasBackgrounds();
						resetViewBackground(imageView);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}else if(requestCode==950){
			if(resultCode==950){
			 finish();
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Back from the preview restores and re-enables the editor panels instead of leaving the
		// activity.
		if(previewLayout.getVisibility()==View.VISIBLE ){
			canvasLayout.setVisibility(View.VISIBLE);
			previewLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			leftPanel.setVisibility(View.VISIBLE);
			rightPanel.setVisibility(View.VISIBLE);
			bottomRightLayout.setVisibility(View.VISIBLE);
			contentLayout.setEnabled(true);
			leftPanel.setEnabled(true);
			rightPanel.setEnabled(true);
			bottomRightLayout.setEnabled(true);
		}else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.link_state:
			// "first_in" is cleared to mark this guide step done before the guide closes.
			if (ui.helper.FirstRunState.isChecked("first_in")) {
				ui.helper.FirstRunState.clearCheck("first_in");
				guideHelper.dismiss();
			}
			startActivity(new Intent(appContext,
					PrinterConActivity.class));
			break;

		case R.id.bar_code:
			if (!ui.helper.FirstRunState.isChecked("first_click_bluetooth")&&
					!ui.helper.FirstRunState.isChecked("first_in")&&
					!ui.helper.FirstRunState.isChecked("first_con_bluetooth")&&
					!ui.helper.FirstRunState.isChecked("first_bluetooth_connected")&&
					!ui.helper.FirstRunState.isChecked("first_connected_back")&&
					!ui.helper.FirstRunState.isChecked("first_setting")&&
					!ui.helper.FirstRunState.isChecked("first_setting_printType")&&
					!ui.helper.FirstRunState.isChecked("first_setting_receipt_width")&&
					!ui.helper.FirstRunState.isChecked("first_setting_back")&&
					!ui.helper.FirstRunState.isChecked("first_click_text")&&
					!ui.helper.FirstRunState.isChecked("first_text")&&
					!ui.helper.FirstRunState.isChecked("first_click_code")&&
					ui.helper.FirstRunState.isChecked("first_click_barcode")
					||   !ui.helper.FirstRunState.isChecked("first_setting_label_size")&&
					!ui.helper.FirstRunState.isChecked("first_setting_label_width")&&
					!ui.helper.FirstRunState.isChecked("first_setting_label_height")&&
					!ui.helper.FirstRunState.isChecked("first_setting_label_gap")&&
					!ui.helper.FirstRunState.isChecked("first_setting_back")&&
					!ui.helper.FirstRunState.isChecked("first_click_text")&&
					!ui.helper.FirstRunState.isChecked("first_text")&&
					!ui.helper.FirstRunState.isChecked("first_click_code")&&
					ui.helper.FirstRunState.isChecked("first_click_barcode")){
				guideHelper.dismiss();
			}
			Intent barcodeIntent = new Intent(this, EditBarCodeActivity.class);
			barcodeIntent.putExtra("bar_string", 1001);
			startActivityForResult(barcodeIntent, 1001);
			break;

		case R.id.btn_shop:
			startActivity(new Intent(appContext,
					DeliveryActivity.class));
			break;

		case R.id.template:
			if(!ui.helper.FirstRunState.isChecked("first_in")&&
					!ui.helper.FirstRunState.isChecked("first_print")&&
					ui.helper.FirstRunState.isChecked("first_in_temp")){
				guideHelper.dismiss();
			}
			Intent intent = new Intent(appContext, TemplateActivity.class);
			intent.putExtra("type", (PrinterModeUtils.isReceiptMode(this)) ? "ESC"
					: "TSC");
			appContext.startActivity(intent);
			break;

		case R.id.buildPictures:
			startActivityForResult(new Intent(this,
					ImageActivity.class), 1007);
			break;

		case R.id.square:
			showRectangleDialog();
			break;

		case R.id.line:
			showLineDialog();
			break;

		case R.id.main_tab:
			showCopiesDialog();
			break;

		case R.id.layout:
			resetCanvasBackgrounds();
			break;

		case R.id.state:
			Intent stateIntent = new Intent(appContext,
					StateActivity.class);
			appContext.startActivity(stateIntent);
			break;

		case R.id.qr_code:
			Intent intent1 = new Intent(this, EditBarCodeActivity.class);
			intent1.putExtra("bar_string", 1002);
			startActivityForResult(intent1, 1002);
			break;

		case R.id.pdf_417:
			Intent intent2 = new Intent(this, EditBarCodeActivity.class);
			intent2.putExtra("bar_string", 1003);
			startActivityForResult(intent2, 1003);
			break;

		case R.id.circular:
			showCircleDialog();
			break;

		case R.id.preview_back:
			showEditor();
			break;

		case R.id.preview:
			showPreview();
			break;

		case R.id.custom:
			if (!ui.helper.FirstRunState.isChecked("first_click_bluetooth")&&
					!ui.helper.FirstRunState.isChecked("first_in")&&
					!ui.helper.FirstRunState.isChecked("first_con_bluetooth")&&
					!ui.helper.FirstRunState.isChecked("first_bluetooth_connected")&&
					!ui.helper.FirstRunState.isChecked("first_connected_back")&&
					ui.helper.FirstRunState.isChecked("first_setting")){
				ui.helper.FirstRunState.clearCheck("first_setting");
				guideHelper.dismiss();
			}
			Intent inten = new Intent(appContext, CustomActivity.class);
			appContext.startActivity(inten);
			break;

		case R.id.tablerow:
			showTableDialog();
			break;

		// scale_plus mirrors the selected item and scale_de inverts it, despite their ids.
		case R.id.scale_plus:
			mirrorSelected();
			break;

		case R.id.scale_de:
			invertSelected();
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("mainActivity", "onCreate()");
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.
				SOFT_INPUT_ADJUST_PAN);

		initViews();
		loadPreferences();

		// 打开 Model 文件之后进入模板设计画面
		String filePath = null;
		// A file opened with this app arrives as intent data, and its path is loaded as a
		// template.
		Uri uri = getIntent().getData();
		if (uri != null) {
			filePath = uri.getPath();
			Log.e("mainActivity", filePath);
		}

		if (filePath != null) {
			File modelFile = new File(filePath);
			if (modelFile.exists()) {
				String driverType = "ESC";
				try {
					// The type is TSC when the file's printer type contains "TSC". Anything else,
					// or a read failure, leaves ESC.
					String paperType = PrinterParameterUtils.readPrinterType(filePath);
					if (paperType.contains("TSC")) {
						driverType = "TSC";
					} else {
						driverType = "ESC";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.putExtra("fileName", modelFile.getPath());
				intent.putExtra("type", driverType);
				intent.putExtra("from_model", true);
				// If loading the file fails, the label is loaded from the launch intent instead.
				try {
					loadLabelFromIntent(intent);
				} catch (Exception e) {
					e.printStackTrace();
					loadLabelFromIntent(getIntent());
				}
			}
		} else {
			String fileDir = getFilesDir().getPath() + File.separator + "TemporaryFile";
			File file = new File(fileDir + File.separator + "Temporary.plist");

			// The temporary label saved on a double back exit is loaded once, after which
			// isSoundOn is cleared.
			if (file.exists() && isSoundOn) {
				Intent intent = new Intent();
				intent.putExtra("fileName", file.getPath());
				intent.putExtra("type", printerType == MessageUtils.CommandType.TSC ? "TSC" : "ESC");
				intent.putExtra("from_model", true);
				try {
					loadLabelFromIntent(intent);
				} catch (Exception e) {
					e.printStackTrace();
					loadLabelFromIntent(getIntent());
				}
				isSoundOn = false;
			} else {
				loadLabelFromIntent(getIntent());
			}
		}

		Log.e("mainActivity",""+ WelcomeActivity.isFirstRun);
		if(WelcomeActivity.isFirstRun) {
			firstCheckList = ui.helper.FirstRunState.initChecks();
			showFirstUseGuide();
		} else {
			ui.helper.FirstRunState.resetChecks();
		}
	}



	@Override
	protected void onDestroy() {

		disconnectPrinter();
		// Guide checks are reset on destroy, as on a start that is not a first run.
		ui.helper.FirstRunState.resetChecks();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTemporarySaved = false;
		if (maxWidth == 1040) {
			showEditor();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long timeMillis = System.currentTimeMillis();
			// Back must be pressed twice within 2000 ms. The first press only shows a toast and
			// records the time.
			if (timeMillis - lastBackTime > 2 * 1000) {
				Toast.makeText(appContext,
						getString(R.string.str_double_click_finish),
						Toast.LENGTH_SHORT).show();
				lastBackTime = timeMillis;
			} else {
				finalizeState();
				try {
					// This is the same relative name that onCreate reloads from the files
					// directory when no file was opened.
					String fileName = "TemporaryFile" + File.separator + "Temporary.plist";

					if (printerType == MessageUtils.CommandType.TSC) {
						isTemporarySaved = PrinterParameterUtils.saveTscParameter(
								appContext, printerParameter, fileName, false);
					} else if (printerType == MessageUtils.CommandType.ESC) {
						isTemporarySaved = PrinterParameterUtils.saveEscParameter(
								appContext, printerParameter, fileName, false);
					}
				} catch (Exception e) {
					e.printStackTrace();

					finish();
				}
				// The activity closes only if the save returned true or saving threw. If
				// printerType is neither TSC nor ESC, nothing is saved and the activity stays
				// open.
				if (isTemporarySaved) {
					finish();
				}
			}
		}
		// Every key is consumed here, not only back.
		return true;
	}
}
