/*
 * Runs the label editor: canvasLayout holds one view per label element, and
 * printerParameter.getUnit() holds the matching UnitEntity at the same index, so adds and removals
 * must change both lists together. loadLabelFromIntent sizes the canvas at 8 dp per label unit and
 * rebuilds views from units through addTemplateElement. syncCanvasEntities copies view state back
 * before saving, uploading or exiting. Printing runs from showCopiesDialog through startPrint to
 * sendPrintJob and sendLabelData on a worker, which reach the bound print service on port 1.
 * Workers and callbacks post numbered messages to messageHandler for main-thread work, and
 * FirstRunState flags chain the first-run guide overlays.
 */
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

import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.LayoutInflater;
import app.net.FtpManager;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import java.util.concurrent.TimeUnit;
import ui.codescan.activity.CaptureActivity;
import ui.view.DragTable;
import ui.view.DragTextView;
import ui.view.DrawView;
import utils.BarcodeUtils;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import database.LabelDatabaseUtil;
import java.util.HashMap;
import java.util.Map;
import model.OptionalCommandEntity;
import model.UnitEntity;
import ui.helper.FontUtils;
import android.app.ActionBar;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import com.dd.plist.PropertyListFormatException;
import com.gprinter.command.GpCom;
import database.LabelDatabaseHelper;
import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;
import utils.EditTextUtils;
import utils.MessageUtils.CommandType;
import utils.PrinterParameterUtils;
import android.app.AlertDialog.Builder;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton.OnCheckedChangeListener;
import java.util.Vector;
import org.apache.commons.lang.ArrayUtils;
import ui.adapter.FontAdapter;
import ui.helper.TextIncrementer;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TableRow;
import okhttp3.Call;
import okhttp3.Callback;
import android.support.design.widget.TextInputLayout;
import ui.helper.TextFileWriter;
import android.os.AsyncTask;
import java.util.Locale;
import java.util.concurrent.Executors;
import service.NetworkService;
import android.os.Build;
import com.gprinter.service.GpPrintService;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.StrictMode;
import android.widget.ArrayAdapter;
import model.TmpData;
import utils.FontInfoLoader;
import utils.PermissionUtils;
import android.Manifest;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import tool.GuideBuilder;
import ui.dialog.DialogHelper;
import ui.helper.GuideViewProvider;
import ui.helper.ImageGuideView;

// 主界面
/**
 * The main workspace for label design and printing.
 *
 * <p>Holds the label canvas with text fields and barcodes, asks for the number of copies and the
 * print offsets, and sends the rendered label to the printer service.
 * Label editor screen. Each child of canvasLayout is one label element, and printerParameter holds
 * the matching UnitEntity list in the same order.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, PageOneFragment.OnOptionClickListener {

	/**
	 * Time in ms of the previous back press. onKeyDown compares each back press with it. A second
	 * press within 2000 ms saves the temporary label and leaves. A later press only resets this
	 * time and shows the hint again.
	 */
	private long lastBackTime = 0L;
	/**
	 * The two option pages, PageOneFragment then PageTwoFragment, added in initViews.
	 * MainPagerAdapter serves this list directly, so its size is the page count and its order is
	 * the page order.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ImageButton buildPicturesButton, secondToolButton, thirdToolButton, fourthToolButton, fifthToolButton, barCodeButton,
			seventhToolButton, eighthToolButton, ninthToolButton, backButton;
	private Button leftButton;
	private Button connectButton;
	private Button rightButton;
	/**
	 * Every cell of the table being edited, in row-major order, numbered from 1. showTableDialog
	 * fills it from the table's text views, and each double click on a table clears it first. The
	 * dialog's OK button copies it back to the views by index.
	 */
	public List<DataItem> cells = new ArrayList<>();
	/**
	 * The cells of the row picked in the table dialog's spinner. Its entries are objects taken
	 * from cells. The edit handler replaces the entry here and the one in cells with the same
	 * number, which keeps the two lists in step.
	 */
	public List<DataItem> items = new ArrayList<>();
	/**
	 * Adapter over items for the table dialog's list. notifyDataSetChanged is called after each
	 * row switch and each edit so the list redraws.
	 */
	public TableChangeAdapter tableAdapter;
	/**
	 * Set by buildLabelCommand from the "beep" print setting, and true only for value 2.
	 * sendPrintJob then adds a sound command after the print command. Value 1 puts the sound into
	 * the header instead.
	 */
	private boolean beepOnError;

	/**
	 * The list view inside the table edit dialog, assigned again each time showTableDialog builds
	 * that dialog.
	 */
	private ListView uploadListView;
	/**
	 * Names of the remote directories listed from the FTP server for the current printer type.
	 * fetchRemoteFileList replaces the list. The upload dialog, showSaveDialog and uploadTimeData
	 * all index it by the position the user picked.
	 */
	private List<String> fileNames;

	/**
	 * Root layout. setFocus(true) is called on it whenever a print ends or fails, and when the
	 * printer disconnects.
	 */
	private MLinearLayout mainLayout;
	private LinearLayout contentLayout;

	/**
	 * Canvas width in px: labelWidth * 8 dp converted to px. Barcode sizes use screenWidth /
	 * (labelWidth * 8), an integer ratio that comes out as the screen density rounded down. For
	 * example, it is 2 on a 2.0 or 2.5 density screen.
	 */
	private static int screenWidth;

	/**
	 * Canvas height in px for label printers: labelHeight * 8 dp converted to px. Receipts leave
	 * it as it was and give the canvas MATCH_PARENT height instead.
	 */
	private int canvasHeightPx;

	/**
	 * The label canvas. Child i is drawn from, and saved back into,
	 * printerParameter.getUnit().get(i), so views are only appended or removed together with their
	 * unit. It is static so clearCanvas can reach it.
	 */
	private static AbsoluteLayout canvasLayout;
	/**
	 * The loaded label: its units, fixed and optional print commands, and background name. It is
	 * replaced when a template loads or a reset happens, and is read by the print, save and sync
	 * code.
	 */
	public static PrinterParameter printerParameter;
	/**
	 * Shows the size label followed by "width x height". showSaveDialog splits this text back into
	 * width and height when it builds an upload file name.
	 */
	private static TextView pageSizeText;
	private ImageView imageView;
	/**
	 * Shows the model label followed by the ESC or TSC name, rewritten each time a label loads.
	 */
	private static TextView modelText;


	public static MainActivity instance;

	public static boolean isChanged = false;
	public static boolean isFirstLaunch = true;

	private ImageView backgroundImage;
	/**
	 * First-run checks from FirstRunState.initChecks. showFirstUseGuide offers the guide only when
	 * every entry is still pending.
	 */
	public List<FirstCheck> firstCheckList;
	/**
	 * Bitmap drawn behind the canvas. setLabelBackground sets it together with the canvas
	 * background. captureLayout leaves it out of the printout. reload, or a template without a
	 * background, recycles it and sets it to null.
	 */
	public Bitmap backgroundBitmap;

	private Bitmap bitmap;

	private String currentPageName = "";
	/**
	 * True when the "print_direction" preference is 0. It decides whether the label size goes to
	 * the printer as width x height or swapped, and whether captures are turned 90 degrees.
	 */
	private boolean isLandscape;
	/**
	 * Column count of the table in the edit dialog. The spinner listener uses it to cut one row
	 * out of cells.
	 */
	private int columnCount;

	/**
	 * Set to this activity in initViews, so dialogs and views built with it use the activity's
	 * theme and window. Because it is static, it points at whichever activity ran initViews last.
	 */
	public static Context appContext;

	private int copiesCount = 1;
	/**
	 * The bound print service. PrinterServiceConnection sets it once binding completes and clears
	 * it when the service disconnects. It is null until the bind finishes, which
	 * WaitGpServiceAsyncTask polls for.
	 */
	protected static GpService printerService;

	/**
	 * Port settings used to connect. The automatic Bluetooth connect fills in the address and port
	 * type 4. isPortConfigured checks the fields for the chosen type before a port opens.
	 */
	private PortParameters portParameters = new PortParameters();

	/**
	 * Worker queue from ThreadPool.getInstance(), made on first use by printing or saving. Print
	 * jobs and uploads run on it, so the sleeps and network calls stay off the main thread.
	 */
	private ThreadPool dataManager;
	private LabelDatabaseHelper dataHelper;
	/**
	 * The rendered label for the current print job. Message 1300 sets it on the main thread, and
	 * sendPrintJob reads it on the worker after waiting 500 ms. Message 1200 recycles it after the
	 * send.
	 */
	private Bitmap labelBitmap;
	/**
	 * Fonts offered in the text edit dialog. loadFonts clears and refills this same list object.
	 */
	public static List<FontModel> fontList = new ArrayList<>();
	/**
	 * Format last chosen by applyCodeType. Dialogs and result handlers call applyCodeType and then
	 * read this field, so each such pair must run together with no other applyCodeType call
	 * between them.
	 */
	private com.google.zxing.BarcodeFormat barcodeFormat;

	/**
	 * Cleared whenever a print ends, fails or is stopped in sendLabelData.
	 */
	private boolean isEditing = false;
	private LinearLayout previewLayout;
	/**
	 * Holds the page dots. MainPagerAdapter highlights the dot for the current page.
	 */
	private LinearLayout bottomRightLayout;
	private LinearLayout leftPanel;
	private LinearLayout rightPanel;
	private LinearLayout codeLayout;
	private LinearLayout graphicsLayout;
	private LinearLayout barcodeLayout;

	/**
	 * The print tab; a click opens the copies dialog. A batch print makes it unclickable, and it
	 * becomes clickable again after the batch delay or an error.
	 */
	private RelativeLayout printLayout;
	/**
	 * The frame around the canvas. It is sized together with canvasLayout whenever a label loads.
	 */
	private RelativeLayout connectLayout;
	private ViewPager mainPager;
	private MainPagerAdapter pagerAdapter;
	private PrinterServiceConnection serviceConnection;
	private PageOneFragment pageOneFragment;
	private PageTwoFragment pageTwoFragment;
	/**
	 * Id for the next table cell made by addTable. It counts across all tables added in this
	 * activity and is only ever increased, so the ids stay distinct among them.
	 */
	public int nextCellId = 0;

	private String cameraPermission = "android.permission.CAMERA";
	private LinearLayout menuLayout;

	/**
	 * Density index passed through toDensity, which accepts 0 to 15 and maps anything else to
	 * DNESITY7. It starts at 7 and is overwritten by a template's density or by the tscsetting
	 * table.
	 */
	private int density = 7;

	/**
	 * File name of the background image. createImageUri sets it to the new crop file. A template
	 * without a background, or a reload, sets it empty.
	 */
	public String backgroundName = "";

	/**
	 * Handles work that must run on the main thread. Worker threads, network callbacks and
	 * receivers post these codes, and each case below notes what it does with the message's
	 * fields.
	 */
	@SuppressLint("HandlerLeak")
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Posted by fetchRemoteFileList after fileNames holds the remote directories.
				// Opens the directory picker.
				case 998:

					showUploadDirectoryDialog();
					break;
				// Posted after a directory pick. arg1 is the directory's position in fileNames and
				// arg2 is the number of files already in it. showSaveDialog uses both to build a
				// suggested file name.
				case 997:
					int width = msg.arg1;
					int height = msg.arg2;
					showSaveDialog(width, height);
					break;

				// Posted by uploadTimeData after the snapshot upload succeeds, so the background
				// image is uploaded next.
				case 1024:
					uploadBackgroundImage();
					break;

				// 根据标签宽高更新画布
				case 1030:
					// isUpdatingSize is false while the new size is laid out, and true again once
					// the size text is written.
					isUpdatingSize = false;
					// requestLayout applies size changes made to the canvas params. For a receipt
					// labelHeight is -1, so the text shows the canvas's measured height in dp
					// instead. Width 48 with 600 px measured on a 2.0 density screen reads "48 x
					// 300".
					canvasLayout.requestLayout();
					// 更新canvasLayout大小显示
					pageSizeText.setText(getString(R.string.str_page_size) + labelWidth + " x "
							+ (labelHeight <= 0 ? (int) DensityUtils.pxToDp(MainActivity.this, canvasLayout.getMeasuredHeight()) : labelHeight));
					isUpdatingSize = true;
					break;

				// Posted after a failed send, with the error text under "error_code". A text equal
				// to "Failed" gets a message chosen by link state: when linked it asks for the
				// right model, otherwise for a connection. Any other text is shown as it is.
				case 1020:
					Bundle data = msg.getData();
					String errorCode = data.getString("error_code");
					if (errorCode.equals("Failed")) {
						if (app.linkState == App.LINKED) {
							MessageUtils.showMessage(MainActivity.this, getString(R.string.str_select_correct_print_model));
						} else {
							MessageUtils.showMessage(MainActivity.this, getString(R.string.str_please_conn_printer));
						}
					} else {
						MessageUtils.showMessage(MainActivity.this, errorCode);
					}
					// Re-enables the print tab, which a batch print disables, so the user can try
					// again.
					printLayout.setClickable(true);
					break;
				// Posted by sendLabelData when the command type is neither TSC nor ESC.
				case 1010:
					MessageUtils.showMessage(MainActivity.this, getString(R.string.str_send_little_error));
					printLayout.setClickable(true);

					break;
				// Shows the String in msg.obj as a short toast.
				case 999:
					String message = (String) msg.obj;
					Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
					break;

				// Posted by loadBackground when the download succeeded; msg.obj holds the image
				// bytes. The image becomes the canvas background. It is then cached in CROP_DIR
				// under the background's name, so the next load reads the file instead of
				// downloading.
				case 1060:
					byte[] b = (byte[]) msg.obj;
					Bitmap bitmapResult = BitmapFactory.decodeByteArray(b, 0, b.length);
					setLabelBackground(bitmapResult);
					try {
						// The format follows the last three characters of the name. "bg.jpg" or
						// "bg.JPG" is written as JPEG and "bg.png" or "bg.PNG" as PNG, both at
						// quality 80. A failure while writing is ignored; the background is
						// already shown by then.
						String extension = printerParameter.getBackground().substring(
								printerParameter.getBackground().length() - 3);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File((StoragePaths.CROP_DIR + File.separator
								+ printerParameter.getBackground()))));
						if (extension.equals("jpg") || extension.equals("JPG")) {
							bitmapResult.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						} else if (extension.equals("png") || extension.equals("PNG")) {
							bitmapResult.compress(Bitmap.CompressFormat.PNG, 80, bos);
						}
						bos.flush();
						bos.close();
					} catch (Exception e) {

					}
					break;
				//显示加载进度条
				case 1008:
					// arg1 0 shows the loading bar and any other value hides it. sendPrintJob
					// posts 0 when a job starts. sendLabelData posts 1 in its finally block, and
					// so do disconnect and cancel.
					if(msg.arg1 == 0) {
						loadingBar.setVisibility(View.VISIBLE);
					}else {
						loadingBar.setVisibility(View.GONE);
					}
					break;
				// Renders the canvas for printing on the main thread, where views are drawn.
				// sendPrintJob posts this message and sleeps 500 ms so the capture can finish
				// before it reads labelBitmap.
				case 1300:

					labelBitmap = captureLayout(true, backgroundBitmap);
					break;
				// Frees a bitmap after it has been sent or saved; msg.obj is that bitmap. The
				// local name shadows the field, so the field is cleared through MainActivity.this.
				case 1200:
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
				// Posted by sendPrintJob for each one-label job. It steps the numbered texts and
				// barcodes after this label's bitmap was built, so the canvas then shows the
				// values for the next copy.
				case 1100:
					refreshBarcodes();
				default:
					break;
				case 1400:
					// 蓝牙自动连接打印机
					if ((app.linkState == App.DISLINK) && (MainActivity.printerService != null)) {
						// Only tries when the printer is unlinked and the service is bound. Port
						// type 4 is the Bluetooth type that isPortConfigured accepts, and
						// openPrinterPort opens port 1 with the saved address. The name and
						// address are written back to the preferences afterwards.
						try {
							Snackbar.make(printLayout, getString(R.string.str_try_connect_bluetooth) + bluetoothName, Snackbar.LENGTH_SHORT).show();
							portParameters.setBluetoothAddr(bluetoothAddress);
							portParameters.setPortOpenState(false);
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
	/**
	 * Digit count the barcode dialog demands, set by applyCodeType: 7 for EAN-8, 12 for EAN-13 and
	 * 11 for UPC-A. It is -1 for formats with no fixed length, which get a filter of up to 100
	 * characters instead.
	 */
	private int expectedLength;
	/**
	 * Saved Bluetooth printer name, read from "blu_name" and shown in the connect snackbars.
	 */
	public String bluetoothName;
	/**
	 * Saved Bluetooth printer address, read from "twoInch_blu_address". A nonempty address or name
	 * starts the automatic connect at launch.
	 */
	public String bluetoothAddress;
	/**
	 * The application object. Its linkState records disconnected, linking or linked. The status
	 * receiver sets it, and it is read before connecting and when choosing error messages.
	 */
	private App app;
	/**
	 * Label gap taken from a template's gap command or from the tscsetting table. It is saved back
	 * to tscsetting when a template loads.
	 */
	private int gap = 2;
	/**
	 * Copies still to print; a nonzero value means a print is running. showCopiesDialog sets it,
	 * each successful one-label send decrements it, and errors, disconnect and cancel set it to 0.
	 */
	private int copiesLeft;
	private ProgressBar loadingBar;
	private boolean isLoaded;
	/**
	 * Deletes every selected element. An image counts as selected when its background resource
	 * flag is set; any other child counts when it has a background. Its unit at the same index is
	 * removed too. i steps back because the next child has moved into index i. A hint shows when
	 * nothing was selected.
	 */
	private void removeSelectedViews() {
		ArrayList<View> backgroundViews = new ArrayList<>();
		ArrayList<Integer> backgroundIndexes = new ArrayList<>();
		boolean hasBackground = false;
		for (int i = 0; i < canvasLayout.getChildCount(); i++) {
			View childView = canvasLayout.getChildAt(i);
			if(childView != null && childView instanceof ScalableImageView) {
				if (((ScalableImageView) childView).isBackgroundResourceSet()) {
					canvasLayout.removeView(childView);
					printerParameter.getUnit().remove(i);
					hasBackground = true;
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
			MessageUtils.showMessage(this, getString(R.string.str_select_operation));
		}
	}
	/**
	 * Lists fileNames in the upload directory dialog, inflating a fresh row on each call. The
	 * click handler reads fileNames by position, so getItem and getItemId are not used there.
	 */
	class UploadFileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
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
	/**
	 * Starts true. When false, printer replies are logged and do not trigger the next copy.
	 */
	private boolean responseMode = true;
	/**
	 * Receives the printer's replies to receipt and label commands. It finishes the first-run
	 * print step. During a continuous print it sends the next copy, so each reply leads to one
	 * more startPrint until copiesLeft reaches 0.
	 */
	private BroadcastReceiver printResponseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("action.device.receipt.response") || action.equals("action.device.label.response")){
				// True while any first-run step of the receipt path before printing is still
				// pending.
				boolean receiptStepsPending = FirstRunState.isChecked("first_click_bluetooth") ||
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

				// The same test for the label path, which has its own size and width steps.
				boolean labelStepsPending = FirstRunState.isChecked("first_setting_label_size") ||
						FirstRunState.isChecked("first_setting_label_width") ||
						FirstRunState.isChecked("first_setting_label_width") ||
						FirstRunState.isChecked("first_click_code") ||
						FirstRunState.isChecked("first_barcode");
				// && binds tighter than ||, so this reads: first_print is set and either path has
				// no pending steps. first_print is cleared at once, so later replies skip the
				// dialog.
				if ((!receiptStepsPending) && FirstRunState.isChecked("first_print") || (!labelStepsPending && FirstRunState.isChecked("first_print"))) {
					FirstRunState.clearCheck("first_print");
					guideHelper.dismiss();
					AlertDialog.Builder builder= new AlertDialog.Builder(context);
					builder.setTitle(getString(R.string.Congratulations));
					builder.setMessage(getString(R.string.success_print_first));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Writes a default template for the printer's command type into the
							// template folder before the guide points at the template list.
							copyDefaultTemplates();
							// Runs after this click returns, so the guide is placed against a
							// laid-out contentLayout once the dialog has gone.
							contentLayout.post(new Runnable() {
								@Override
								public void run() {
									FirstRunState.layoutRes = R.layout.first_cancel;
									FirstRunState.imageRes = R.mipmap.right_arrow;
									FirstRunState.guideText = getString(R.string.click_template);
									FirstRunState.cancelVisible = false;
									FirstRunState.gravity = Guide.ABOVE;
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
				if (copiesLeft > 0 && continuityOpen) { // only a continuous print waits for the answer to send its next label
					if(responseMode == false) {
						Log.e("mainActivity", "未开启响应模式,忽略此广播");
					} else {
						/**
						 * 处理广播线程
						 */
						Log.e("mainActivity", "广播线程:" + Thread.currentThread().getName());
						// A receiver registered without a handler runs onReceive on the main
						// thread. startPrint's view calls therefore run there, and the send itself
						// is queued on the worker.
						startPrint();
					}
				}
			}
		}
	};
	private Uri imageUri;
	/**
	 * Name of the loaded template, prefilled in the save dialog. Saving under this same name skips
	 * the overwrite warning, since the file is the one already open.
	 */
	private static String currentFileName = "";
	/**
	 * Set while a template file loads. loadLabelFromIntent then turns each loaded unit into a view
	 * and clears it.
	 */
	private boolean isPrinterReady;
	/**
	 * Tracks "action.connect.status" broadcasts. Status 0 marks the printer disconnected and stops
	 * a running print, and 2 marks it linking. Status 3 shows the connected icon. Status 5 shows
	 * it too, records the link, stores the printer's command type and reloads settings through
	 * onNewIntent.
	 */
	private BroadcastReceiver connectStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("mainActivity", action);
			// The lock is this receiver object, so it only orders overlapping calls of this
			// receiver.
			synchronized (this) {
				if ("action.connect.status".equals(action)) {
					switch (intent.getIntExtra("connect.status", -1)) {
						// Disconnected. Setting copiesLeft to 0 ends a continuous print, and
						// message 1008 with arg1 1 hides the loading bar.
						case 0:
							app.linkState = App.DISLINK;
							connectButton.setBackgroundResource(R.mipmap.disconn);
							messageHandler.obtainMessage(1008, 1, 0).sendToTarget();
							Log.e("mainActivity", "0");
							mainLayout.setFocus(true);
							copiesLeft = 0;
							App.CONNECTED = false;
							App.CONN_BLUETOOTH_NAME = "";
							// The snackbar shows only when StoragePaths.enabled is true. The
							// automatic connect sets it, and a reload from settings copies it from
							// the "isConnectForMain" extra.
							if (StoragePaths.enabled) {
								Snackbar.make(printLayout, getString(R.string.str_device_not_online), Snackbar.LENGTH_SHORT).show();
							}
							break;
						case 1:
							Log.e("mainActivity", "1");
							break;
						case 2:
							app.linkState = App.LINKING;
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
							// Linked. Both the application's linkState and App.CONNECTED are set
							// before the icon changes.
							app.linkState = App.LINKED;
							App.CONNECTED = true;
							connectButton.setBackgroundResource(R.mipmap.conn);
							Log.e("mainActivity", "5");
							if (StoragePaths.enabled) {
								Snackbar.make(printLayout, getString(R.string.str_connect_succrss_with_device)
										+ " '" + bluetoothName + "' "
										+ getString(R.string.connect_success), Snackbar.LENGTH_SHORT).show();
								try {
									// Saves the command type under "connect_type_position", then
									// calls onNewIntent directly with "from_setting", which
									// reloads fonts, settings and the canvas after 500 ms. That
									// intent has no "isConnectForMain", so StoragePaths.enabled
									// becomes false and later status snackbars stay hidden.
									context.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE).edit()
											.putInt("connect_type_position", getPrinterCommandType()).apply();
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
	/**
	 * Edits one cell of the row shown in the table dialog. The new text replaces the item at
	 * position, and also the entry in cells whose index is its number minus 1, since numbers start
	 * at 1. With 3 columns and row 2 shown, position 1 is cell number 5, at cells index 4.
	 */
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
					// Only the pass where i equals position does anything, so exactly one item is
					// replaced.
					for (int i = 0; i < items.size(); i ++) {
						if (i == position) {
							items.set(i, new DataItem(items.get(position).number, textString));
							cells.set(items.get(position).number - 1, new DataItem(items.get(position).number, textString));
						}
					}
					// The keyboard is hidden and the list redrawn. The table views only change
					// when the table dialog's OK copies cells back.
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

	/**
	 * Shows one row of the table: items becomes the columnCount entries of cells starting at
	 * columnCount * position. For 3 columns and the second row (position 1) that is cells indexes
	 * 3, 4 and 5, numbered 4 to 6.
	 */
	public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("mainActivity", "changeData");
			items.clear();
			for (int i = 0; i < columnCount; i++) {
				items.add(cells.get(columnCount * position + i));
			}
			tableAdapter.notifyDataSetChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * True only inside reload. It makes loadLabelFromIntent drop the current units and views even
	 * when the printer type matches.
	 */
	private boolean forceReset = false;
	private boolean temporaryLabelPending = true;
	/**
	 * Picture treatment from the "algorithm" preference: 1 binarizes, 2 dithers, and other values
	 * keep the image as decoded. It applies both to picked pictures and to pictures loaded from
	 * templates.
	 */
	private int algorithm;
	/**
	 * Label width in the settings' size units. The canvas is labelWidth * 8 dp wide, and a
	 * landscape print bitmap is scaled to labelWidth * 8 in the bitmap command.
	 */
	private int labelWidth;
	/**
	 * Label height, or -1 for receipts, which have no fixed height. In that case the size text
	 * uses the measured canvas height.
	 */
	private int labelHeight;

	/**
	 * Pattern that EAN-8, EAN-13, UPC-A and ITF codes are checked against in createBarcodeBitmap.
	 * applyCodeType sets it with the format, for example \d{12,13} for EAN-13.
	 */
	private String barcodeRegex = "";
	/**
	 * True when the "is_open_continuity" preference is 0, and always for receipt printers after a
	 * settings reload. Each copy is then its own job, and the next starts on the printer's reply.
	 * When false, all copies go in one job unless a numbered element needs one job per copy.
	 */
	private boolean continuityOpen = true;
	/**
	 * Cleared on each reset. When true, saving writes a TSC parameter file directly, without the
	 * overwrite check.
	 */
	private boolean isCustomSave;
	/**
	 * 1040 while the preview shows and BMWIDTH otherwise. onKeyDown treats 1040 as preview mode
	 * and turns a back press into closing the preview.
	 */
	private int maxWidth = BMWIDTH;

	private boolean fromFile;
	/**
	 * True from picking an upload directory until the upload job finishes. It suppresses the
	 * save-success toasts and makes showSaveDialog propose a name built from the page size and
	 * directory.
	 */
	private boolean uploading;

	private boolean isUpdatingSize = true;

	private boolean isVisible = true;

	/**
	 * Closes printer port 1 when the Bluetooth link drops or a disconnect is requested, and
	 * returns focus to the main layout.
	 */
	protected BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("mainActivity", action);
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ||
					action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED) ) {
				mainLayout.setFocus(true);
				try {
					// Port 1 is the same index that the 1400 case passes to openPrinterPort. With no
					// bound service there is no port to close.
					if (printerService != null) printerService.closePort(1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Requested on API 23 and later when the camera permission is missing. The result arrives in
	 * onRequestPermissionsResult with code 100, which reads index 1 as the storage permission.
	 */
	private String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

	private ImageButton buttonL,buttonM,buttonN,buttonO
	,buttonQ,buttonR;
	private ListView directoryListView;
	private FtpManager ftpClient;

	/**
	 * Rotates each selected element 90 degrees clockwise. An image gets a rotated copy of its
	 * bitmap and its own rotate call. Text and tables turn about their centre, and the unit stores
	 * (unit degree + 90) mod 360, so 270 becomes 0. A hint shows when nothing was selected.
	 */
	private void rotateSelected() {
        boolean anyRotated = false;
        for (int childIndex = 0; childIndex < canvasLayout.getChildCount(); childIndex++) {
            View child = canvasLayout.getChildAt(childIndex);
            if (child != null) {
                if (child instanceof ScalableImageView) {
                    ScalableImageView imageView = (ScalableImageView) child;
                    if (!imageView.isBackgroundResourceSet()) {
                        continue;
                    }
                    // The bitmap is turned here while rotate() advances the view's own degree.
                    // setImage receives that degree so the image and view agree, and the unit then
                    // copies it.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    imageView.rotate();
                    Bitmap originalBitmap = imageView.getImageBitmap();
                    imageView.setImage(
                            Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true),
                            (int) imageView.getDegree());
                    // Type 2 views, the QR codes, are redrawn at once after getting the new image.
                    if (imageView.getType() == 2) {
                        imageView.invalidate();
                    }
                    MainActivity.printerParameter.getUnit().get(childIndex).setDegree(imageView.getDegree());
                } else if (child instanceof DragTextView) {
                    if (child.getBackground() != null) {
                        DragTextView textView = (DragTextView) child;
                        // The new angle starts from the unit's stored degree rather than the
                        // view's, so the two must agree before rotating. The view's resulting
                        // rotation is stored back afterwards.
                        float currentDegree = printerParameter.getUnit().get(childIndex).getDegree();
                        float newDegree = currentDegree + 90;
                        textView.setPivotX(child.getWidth() / 2);
                        textView.setPivotY(child.getHeight() / 2);
                        textView.setRotation(newDegree % 360);
                        textView.invalidate();
                        MainActivity.printerParameter.getUnit().get(childIndex).setDegree(textView.getRotation());
                        anyRotated = true;
                    }
                    // Text sets anyRotated itself and skips the shared line below, as unselected
                    // text does.
                    continue;
                } else if (child instanceof DragTable && child.getBackground() != null) {
                    DragTable table = (DragTable) child;
                    float currentDegree = printerParameter.getUnit().get(childIndex).getDegree();
                    float newDegree = currentDegree + 90;
                    table.setPivotX(child.getWidth() / 2);
                    table.setPivotY(child.getHeight() / 2);
                    table.setRotation(newDegree % 360);
                    table.invalidate();
                    MainActivity.printerParameter.getUnit().get(childIndex).setDegree(table.getRotation());
                } else {
                    // Other children, such as unselected tables or other view kinds, are skipped.
                    continue;
                }
                anyRotated = true;
            }
        }
        if (!anyRotated)
            MessageUtils.showMessage(this, getString(R.string.str_select_operation));
    }

    /**
     * Request 1006 brings the scan back to onActivityResult, which turns it into a code element.
     */
    private void startCaptureScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 1006);
    }

    /**
     * Adds a line. An empty length or thickness defaults to 100. DrawView draws the line into a
     * bitmap, which is added as a GRAPH element with shape code 100; addTemplateElement uses that
     * code to draw it again on reload.
     */
    private void showLineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(R.string.line);
        View dialogView = inflater.inflate(R.layout.dialog_line, null);
        final EditText thicknessInput = (EditText) dialogView.findViewById(R.id.thickness);
        final EditText lengthInput = (EditText) dialogView.findViewById(R.id.length);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lengthInput.getText().toString().isEmpty()) {
                    lengthInput.setText("100");
                }
                if (thicknessInput.getText().toString().trim().isEmpty()) {
                    thicknessInput.setText("100");
                }
                int length = Integer.valueOf(lengthInput.getText().toString());
                int thickness = Integer.valueOf(thicknessInput.getText().toString());
                DrawView drawView = new DrawView(appContext, length, thickness);
                addGraphic(drawView, length, 0, thickness, 100);
            }
        });
        builder.show();
    }

    /**
     * Adds a rectangle. Empty height and width default to 100 and thickness to 2, and the element
     * is saved with shape code 101.
     */
    private void showRectangleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(R.string.str_rectangle);
        View dialogView = inflater.inflate(R.layout.dialog_square, null);
        final EditText heightInput = (EditText) dialogView.findViewById(R.id.height);
        final EditText widthInput = (EditText) dialogView.findViewById(R.id.width);
        final EditText thicknessInput = (EditText) dialogView.findViewById(R.id.thickness);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (heightInput.getText().toString().isEmpty()) {
                    heightInput.setText("100");
                }
                if (widthInput.getText().toString().trim().isEmpty()) {
                    widthInput.setText("100");
                }
                if (thicknessInput.getText().toString().trim().isEmpty()) {
                    thicknessInput.setText("2");
                }
                int height = Integer.valueOf(heightInput.getText().toString());
                int width = Integer.valueOf(widthInput.getText().toString());
                int thickness = Integer.valueOf(thicknessInput.getText().toString());
                DrawView drawView = new DrawView(appContext, 101, height, width, thickness);
                addGraphic(drawView, width, height, thickness, 101);
            }
        });
        builder.show();
    }

    /**
     * Adds a circle, using the same dialog layout and defaults as the rectangle, saved with shape
     * code 102.
     */
    private void showCircleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(R.string.circular);
        View dialogView = inflater.inflate(R.layout.dialog_square, null);
        final EditText heightInput = (EditText) dialogView.findViewById(R.id.height);
        final EditText widthInput = (EditText) dialogView.findViewById(R.id.width);
        final EditText thicknessInput = (EditText) dialogView.findViewById(R.id.thickness);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (heightInput.getText().toString().isEmpty()) {
                    heightInput.setText("100");
                }
                if (widthInput.getText().toString().trim().isEmpty()) {
                    widthInput.setText("100");
                }
                if (thicknessInput.getText().toString().trim().isEmpty()) {
                    thicknessInput.setText("2");
                }
                int height = Integer.valueOf(heightInput.getText().toString());
                int width = Integer.valueOf(widthInput.getText().toString());
                int thickness = Integer.valueOf(thicknessInput.getText().toString());
                DrawView drawView = new DrawView(appContext, 102, height, width, thickness);
                addGraphic(drawView, width, height, thickness, 102);
            }
        });
        builder.show();
    }

    /**
     * Asks for rows and columns and adds a table of at most 9 x 9.
     */
    private void showTableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        builder.setTitle("绘制表格:r*c");
        View dialogView = View.inflate(MainActivity.appContext, R.layout.activity_create_table, null);
        final EditText rowInput = (EditText) dialogView.findViewById(R.id.table_row);
        final EditText columnInput = (EditText) dialogView.findViewById(R.id.table_col);
        builder.setView(dialogView);
        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only works once the dialog is shown. Replacing the positive listener keeps the
        // dialog open on bad input; the builder's own listener would close it after any click.
        Button sureButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String row = rowInput.getText().toString().trim();
                String col = columnInput.getText().toString().trim();
                // Empty fields show a hint and either part above 9 shows the size limit. The
                // dialog closes only after a table is added.
                if (!TextUtils.isEmpty(row) && !TextUtils.isEmpty(col)) {
                    if (Integer.parseInt(row) > 9 || Integer.parseInt(col) > 9) {
                        Toast.makeText(MainActivity.appContext, "最大创建9*9的表格", Toast.LENGTH_SHORT).show();
                    } else {
                        addTable(Integer.parseInt(row), Integer.parseInt(col));
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(MainActivity.appContext, "请输入表格的行和列", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Enlarges every selected element: images zoom in, and text and tables raise their text size.
     * Selection is read from each view's background flag, and a hint shows when nothing is
     * selected.
     */
    private void enlargeSelected() {
        boolean anyProcessed = false;
        for (int childIndex = 0; childIndex < canvasLayout.getChildCount(); childIndex++) {
            View child = canvasLayout.getChildAt(childIndex);
            if (child != null && child instanceof ScalableImageView) {
                ScalableImageView imageView = (ScalableImageView) child;
                if (!imageView.isBackgroundResourceSet()) {
                    continue;
                }
                imageView.zoomIn();
                anyProcessed = true;
            } else if (child != null && child instanceof DragTextView) {
                DragTextView textView = (DragTextView) child;
                if (!textView.isBackgroundSet()) {
                    continue;
                }
                textView.increaseTextSize();
                anyProcessed = true;
            } else if (child != null && child instanceof DragTable) {
                DragTable table = (DragTable) child;
                if (!table.isBackgroundSet()) {
                    continue;
                }
                table.increaseTextSize();
                anyProcessed = true;
            }
        }
        if (!anyProcessed) {
            MessageUtils.showMessage(this, getString(R.string.str_select_operation));
        }
    }

    /**
     * The reverse of enlargeSelected: images zoom out and text and tables lower their text size,
     * with the same selection test and hint.
     */
    private void shrinkSelected() {
        boolean anySelected = false;
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View child = canvasLayout.getChildAt(i);
            if (child != null && child instanceof ScalableImageView) {
                ScalableImageView imageView = (ScalableImageView) child;
                if (!imageView.isBackgroundResourceSet()) {
                    continue;
                }
                imageView.zoomOut();
                anySelected = true;
            } else if (child != null && child instanceof DragTextView) {
                DragTextView textView = (DragTextView) child;
                if (!textView.isBackgroundSet()) {
                    continue;
                }
                textView.decreaseTextSize();
                anySelected = true;
            } else if (child != null && child instanceof DragTable) {
                DragTable table = (DragTable) child;
                if (!table.isBackgroundSet()) {
                    continue;
                }
                table.decreaseTextSize();
                anySelected = true;
            }
        }
        if (!anySelected) {
            MessageUtils.showMessage(this, getString(R.string.str_select_operation));
        }
    }

    /**
     * Offers save, open and upload. Item 0 opens the save dialog with no upload directory (-1, -1)
     * and item 1 opens the template list. Any other item uploads after syncing the canvas, and
     * refuses an empty one.
     */
    private void showSaveReadDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(appContext);
        builder.setTitle(R.string.save_read);
        String[] options = appContext.getResources().getStringArray(R.array.save_read_array);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showSaveDialog(-1, -1);
                } else if (which == 1) {
                    openTemplate();
                } else {
                    if (!syncCanvasEntities()) {
                        MessageUtils.showMessage(appContext, "内容为空，无法上传!");
                    } else {
                        // Selection backgrounds are cleared so they do not appear in the snapshot
                        // saved during the upload.
                        resetCanvasBackgrounds();
                        startUpload();
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * The upload begins by listing the remote directories; the rest follows from messages 998 and
     * 997.
     */
    private void startUpload() {
        fetchRemoteFileList();
    }

    // Connects to the FTP server on a worker thread, loads the directory names and reports back with message 998
    private void fetchRemoteFileList() {
        // Starts empty and is replaced by the worker's listing, filtered by the printer type's
        // name, TSC or ESC. If the worker throws, 998 is not posted and no dialog opens.
        fileNames = new ArrayList<String>();
        new Thread() {
            public void run() {
                try {
                    ftpClient = FtpManager.getInstance(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD, App.FTP_SERVICE_IP,
                            App.FTP_SERVICE_PORT);
                    ftpClient.setHandler(messageHandler);
                    fileNames = ftpClient.listFilesByType(printerType.toString());
                    Message msg = Message.obtain();
                    msg.what = 998;
                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
	
	/**
	 * Shows fileNames and waits for a pick. The pick sets uploading, counts the files in that
	 * directory on a new thread, posts 997 with the position and count, and closes this dialog.
	 */
	private void showUploadDirectoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
		builder.setTitle("请选择上传目录");
		ListView listView = new ListView(MainActivity.appContext);
		listView.setAdapter(new UploadFileAdapter());
		builder.setView(listView);
		final AlertDialog dialog = builder.create();
		dialog.show();
		listView.setOnItemClickListener(new  AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				uploading = true;
				// A one-element array lets the anonymous thread write the count.
				final int[] status = {0};
				new Thread(){
					public void run() {
						try {
							status[0] = ftpClient.countFilesInDir(fileNames.get(position));
							Message msg = Message.obtain();
							msg.what = 997;
							msg.arg1 = position ;
							msg.arg2 = status[0];
							messageHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				dialog.dismiss();
				
			}
			
		});
	}
	
	/**
	 * Uploads the label's background file from CROP_DIR on the worker queue as form field
	 * "user_photo". Timeouts are 60 s for connect and write and 100 s for read. Nothing is sent
	 * when the file is missing, and uploading is cleared only after an attempt on an existing
	 * file.
	 */
	private void uploadBackgroundImage() {
		if(!TextUtils.isEmpty(printerParameter.getBackground())){
			Log.e("mainActivity", printerParameter.getBackground());
		}
		dataManager.enqueue(new Runnable() {
			public void run() {
				try {
					OkHttpClient client = new OkHttpClient();
					File file = new File(StoragePaths.CROP_DIR+File.separator+printerParameter.getBackground());
					if (file.exists()) {
						System.out.println("文件存在，准备上传"+file.getPath());
						client = client.newBuilder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();//设置超时时间
						MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
						// The part is declared as image/png whatever the file's extension.
						builder.addFormDataPart("user_photo", file.getName(), RequestBody.create(MediaType.parse("image/png"), file)); 
						try{
							MultipartBody requestBody = builder.build(); 
							Request request = new Request.Builder()
							.url("http://upload.example/labelapi/uploadTwoInch.php")
							.post(requestBody)
							.header("charset","utf-8")
							.build(); 
							// Errors from the request are caught here, so uploading is still
							// cleared below.
							Response response = client.newCall(request).execute();
							if (response.isSuccessful()) {
							System.out.println(response.body().string());
							}
						}catch(Exception e){
							
						}
						uploading = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * Returns the overwrite warning without buttons so each caller adds its own. The TSC caller
	 * puts cancel on the positive button and overwrite on the negative; the ESC caller does the
	 * reverse.
	 */
	private AlertDialog.Builder buildOverwriteWarning() {
		AlertDialog.Builder warning = new AlertDialog.Builder(this);
		warning.setTitle(getString(R.string.str_be_careful))
		.setIcon(R.drawable.ic_info_black_24dp)
		.setMessage(getString(R.string.str_file_cover));
		return warning;
	}
	/**
	 * Opens the template list with tag 100 and the mode's type: ESC for receipts, TSC for labels.
	 */
	private void openTemplate() {
		Intent intent = new Intent(appContext, TemplateActivity.class);
		intent.putExtra("tag", 100);
		intent.putExtra("type", BarcodeUtils.isReceiptMode(this)?"ESC":"TSC");
		startActivity(intent);
	}

    private ImageView previewImage;
    private ImageButton menuButton;
    private ImageButton toolButton;
    private Button actionButton;

    /**
     * Copies each canvas view's current state into the unit at the same index. Positions and
     * bitmap sizes go from px to dp, matching addTemplateElement, which converts them back.
     * Returns false only for an empty canvas without a background, and true after the copy
     * otherwise. Each tag implies the cast in its branch, so a view's tag must match its class.
     */
    private boolean syncCanvasEntities() {
        // The orientation is stored first, so a saved file reloads in the same direction.
        printerParameter.setPaperDirection(isLandscape);
        //获取正在编辑的label
        int count = canvasLayout.getChildCount();
        if (count == 0 && canvasLayout.getBackground() == null) {
            return false;
        }
        //将修改后的数据更新到printerParameter
        for (int i = 0; i < count; i++) {
            View view = canvasLayout.getChildAt(i);
            String tag = (String) view.getTag();
            if ("TEXT".equals(tag)) {
                DragTextView tv = (DragTextView) view;
                UnitEntity unit = printerParameter.getUnit().get(i);
                unit.setContent(tv.getText().toString());
                // Font size is stored in sp, the unit createStyledTextView and addTemplateElement
                // read it in.
                unit.setFontSize(DensityUtils.pxToSp(this, tv.getTextSize()));
                unit.setFontStyle(tv.getFontStyle());
                unit.setFontType(tv.getFontType());
                // For example, a view at x = 60 px on a 2.0 density screen is stored as 30.
                unit.setX((int) DensityUtils.pxToDp(this, tv.getX()));
                unit.setY((int) DensityUtils.pxToDp(this, tv.getY()));
                unit.setScaleY(tv.getScaleY());
                unit.setScaleX(tv.getScaleX());
                unit.setDegree(tv.getRotation());
            } else if ("BARCODE".equals(tag)) {
                ScalableImageView iv = (ScalableImageView) view;
                UnitEntity unit = printerParameter.getUnit().get(i);
                unit.setCodeType(iv.getBarcodeType());
                unit.setX((int) DensityUtils.pxToDp(this, iv.getX()));
                unit.setY((int) DensityUtils.pxToDp(this, iv.getY()));
                unit.setShowContent(iv.isShowContent());
                unit.setCode(iv.getBarcodeNumber());
                if (iv.getImageBitmap() != null) {
                    // Width and height come from the bitmap, so they leave out the view's scale,
                    // which is saved separately.
                    unit.setViewWidth((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getWidth()));
                    unit.setViewHeight((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getHeight()));
                }
                unit.setScaleX(iv.getScaleX());
                unit.setScaleY(iv.getScaleY());
                unit.setDegree(iv.getDegree());
            } else if ("QRCODE".equals(tag)) {
                ScalableImageView iv = (ScalableImageView) view;
                UnitEntity unit = printerParameter.getUnit().get(i);
                unit.setCodeType(iv.getBarcodeType());
                unit.setX((int) DensityUtils.pxToDp(this, iv.getX()));
                unit.setY((int) DensityUtils.pxToDp(this, iv.getY()));
                unit.setCode(iv.getBarcodeNumber());
                unit.setContent(iv.getBarcodeNumber()); // what the label files keep and reload
                if (iv.getImageBitmap() != null) {
                    unit.setViewWidth((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getWidth()));
                    unit.setViewHeight((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getHeight()));
                }
                unit.setScaleX(iv.getScaleX());
                unit.setScaleY(iv.getScaleY());
                unit.setDegree(iv.getDegree());
            } else if ("PICTURE".equals(tag)) {

                ScalableImageView iv = (ScalableImageView) view;
                UnitEntity unitEntity = printerParameter.getUnit().get(i);
                int viewX = (int) DensityUtils.pxToDp(this, iv.getX());
                int viewY = (int) DensityUtils.pxToDp(this, iv.getY());
                unitEntity.setX(viewX);
                unitEntity.setY(viewY);
                if (iv.getImageBitmap() != null) {
                    unitEntity.setViewWidth((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getWidth()));
                    unitEntity.setViewHeight((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getHeight()));
                }
                unitEntity.setScaleX(iv.getScaleX());
                unitEntity.setScaleY(iv.getScaleY());
                unitEntity.setDegree(iv.getDegree());

            } else if ("RESIMAGE".equals(tag)) {
                ScalableImageView iv = (ScalableImageView) view;
                UnitEntity unit = printerParameter.getUnit().get(i);
                unit.setX((int) DensityUtils.pxToDp(this, iv.getX()));
                unit.setY((int) DensityUtils.pxToDp(this, iv.getY()));
                if (iv.getImageBitmap() != null) {
                    unit.setViewWidth((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getWidth()));
                    unit.setViewHeight((int) DensityUtils.pxToDp(this, iv.getImageBitmap().getHeight()));
                }
                unit.setScaleX(iv.getScaleX());
                unit.setScaleY(iv.getScaleY());
                unit.setDegree(iv.getDegree());
            } else if ("GRAPH".equals(tag)) {
                ScalableImageView iv = (ScalableImageView) view;
                UnitEntity unit = printerParameter.getUnit().get(i);
                unit.setX((int) DensityUtils.pxToDp(this, iv.getX()));
                unit.setY((int) DensityUtils.pxToDp(this, iv.getY()));
                Bitmap b = iv.getImageBitmap();
                if (b != null) {
                    unit.setViewWidth((int) DensityUtils.pxToDp(this, b.getWidth()));
                    unit.setViewHeight((int) DensityUtils.pxToDp(this, b.getHeight()));
                }
                unit.setScaleX(iv.getScaleX());
                unit.setScaleY(iv.getScaleY());
                unit.setDegree(iv.getDegree());
            } else if (tag.equals("TABLE")) {
                DragTable table = (DragTable) view;
                UnitEntity unit = printerParameter.getUnit().get(i);
                unit.setX((int) DensityUtils.pxToDp(this, table.getX()));
                unit.setY((int) DensityUtils.pxToDp(this, table.getY()));
                unit.setFontSize(DensityUtils.pxToSp(this, table.getSize()));
                unit.setScaleX(table.getScaleX());
                unit.setScaleY(table.getScaleY());
                unit.setTableText(table.getList());
                unit.setDegree(table.getRotation());
            }
        }
        return true;
    }

    /**
     * Shows the preview. It renders the label with getLabelBitmap into the preview image, then
     * hides and disables the editor panels and the shop and connect buttons. maxWidth 1040 marks
     * preview mode for onKeyDown, and showEditor undoes all of it.
     */
    private void showPreview() {
        maxWidth = 1040;
        actionButton.setClickable(false);
        connectButton.setClickable(false);

        // Selection backgrounds are cleared first so the capture shows none.
        resetCanvasBackgrounds();
        previewLayout.setVisibility(View.VISIBLE);
        // getLabelBitmap renders through captureBitmap, so the preview is turned the way that
        // method turns it.
        previewImage.setImageBitmap(getLabelBitmap());
        canvasLayout.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        leftPanel.setVisibility(View.INVISIBLE);
        rightPanel.setVisibility(View.INVISIBLE);
        bottomRightLayout.setVisibility(View.INVISIBLE);

        contentLayout.setEnabled(false);
        leftPanel.setEnabled(false);
        rightPanel.setEnabled(false);
        bottomRightLayout.setEnabled(false);
    }

    /**
     * Leaves the preview and restores the editor panels, the buttons and maxWidth.
     */
    private void showEditor() {
        maxWidth = BMWIDTH;
        actionButton.setClickable(true);

        connectButton.setClickable(true);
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
    }

    /**
     * Prepares the canvas for the print capture: builds its drawing cache and turns caching off on
     * every child.
     */
    private void refreshDrawingCache() {
        int count = canvasLayout.getChildCount();
        canvasLayout.setDrawingCacheEnabled(false);
        canvasLayout.buildDrawingCache();
        for (int i = 0; i < count; i++) {
            View view = canvasLayout.getChildAt(i);
            view.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Builds the TSC header for one job. With no printerParameter it writes size, gap, density,
     * speed, reference and shift from the stored print settings. Otherwise it replays the
     * parameter's fixed commands and takes size and gap from its optional command. Both paths add
     * peel or tear, cutter, cash drawer and sound from the settings. A parameter with no fixed
     * commands gives null, after a toast.
     */
    private LabelCommand buildLabelCommand() {
        Map<String, String> m = LabelDatabaseUtil.getPrintSettings(this);
        LabelCommand tsc = new LabelCommand();
        Log.e("mainActivity", labelWidth + "--" + labelHeight);
        if (printerParameter == null) {
            tsc.clrCommand();
            tsc.addCls();
            // Landscape sends width x height. Portrait swaps them to match the capture, which is
            // turned 90 degrees.
            if (isLandscape) {
                tsc.addSize(labelWidth, labelHeight);
            } else {
                tsc.addSize(labelHeight, labelWidth);
            }
            tsc.addGap(Integer.parseInt(m.get("gap")));
            // Density is an index into DENSITY. Speed is stored counting from 1, so speed 1 picks
            // the first SPEED value.
            tsc.addDensity(LabelCommand.DENSITY.values()[Integer.parseInt(m.get("density"))]);
            int speed = Integer.parseInt(m.get("speed"));
            tsc.addSpeed(LabelCommand.SPEED.values()[speed - 1]);

            //添加参考点
            int referenceX = Integer.valueOf(m.get("reference_x"));
            int offsetX = Integer.valueOf(m.get("left_offset"));
            // The horizontal reference is reference_x plus the stored left offset plus 16: with
            // reference_x 0 and left_offset 2 it is 18. The vertical reference adds top_offset
            // only.
            referenceX = referenceX + offsetX + 16;
            int referenceY = Integer.valueOf(m.get("reference_y"));
            int offsetY = Integer.valueOf(m.get("top_offset"));
            referenceY = referenceY + offsetY;
            tsc.addReference(referenceX, referenceY);
            //偏移x轴
            tsc.addShif(Integer.parseInt(m.get("shift")));
            int peelValue = Integer.valueOf(m.get("tear"));//剥离
            int cutterValue = Integer.valueOf(m.get("cutter"));//切刀
            int soundValue = Integer.valueOf(m.get("beep"));//蜂鸣
            int gpioValue = Integer.valueOf(m.get("cash"));//开钱箱
            // Setting codes: tear 1 adds peel and 2 adds tear; cutter 0 is off and 1 on; cash 1
            // pulses the drawer on foot F2. Beep 1 sounds in the header, 2 sounds after the print
            // through beepOnError, and 0 gives no sound.
            if (peelValue == 1) {
                tsc.addPeel(EscCommand.ENABLE.ON);
            } else if (peelValue == 2) {
                tsc.addTear(EscCommand.ENABLE.ON);
            }
            if (cutterValue == 0) {
                tsc.addCutter(EscCommand.ENABLE.OFF);
            } else if (cutterValue == 1) {
                tsc.addCutter(EscCommand.ENABLE.ON);
            }
            if (gpioValue == 1) {
                tsc.addCashdrwer(LabelCommand.FOOT.F2, 255, 255);
            }
            if (soundValue == 0) {
                beepOnError = false;
            } else if (soundValue == 1) {
                tsc.addSound(1, 500);
                beepOnError = false;
            } else if (soundValue == 2) {
                beepOnError = true;
            }
        } else {
            tsc.getCommand().clear();
            List<String> fixedCommand = printerParameter.getFixedCommand();
            if (fixedCommand == null) {
                Toast.makeText(appContext, getString(R.string.str_tsc_reminder), Toast.LENGTH_SHORT).show();
                tsc = null;
            } else {
                for (String command :
                        fixedCommand) {
                    // Each stored command is ended with CR LF so the printer receives separate
                    // lines.
                    command += "\r\n";
                    tsc.addUserCommand(command);
                }
                int peelValue = Integer.valueOf(m.get("tear"));//剥离
                int cutterValue = Integer.valueOf(m.get("cutter"));//切刀
                int soundValue = Integer.valueOf(m.get("beep"));//蜂鸣
                int gpioValue = Integer.valueOf(m.get("cash"));//开钱箱
                if (peelValue == 1) {
                    tsc.addPeel(EscCommand.ENABLE.ON);
                } else if (peelValue == 2) {
                    tsc.addTear(EscCommand.ENABLE.ON);
                }
                if (cutterValue == 0) {
                    tsc.addCutter(EscCommand.ENABLE.OFF);
                } else if (cutterValue == 1) {
                    tsc.addCutter(EscCommand.ENABLE.ON);
                }
                if (gpioValue == 1) {
                    tsc.addCashdrwer(LabelCommand.FOOT.F2, 255, 255);
                }
                if (soundValue == 0) {
                    beepOnError = false;
                } else if (soundValue == 1) {
                    tsc.addSound(1, 500);
                    beepOnError = false;
                } else if (soundValue == 2) {
                    beepOnError = true;
                }
                OptionalCommandEntity optionalCommand = printerParameter.getOptionalCommand();
                OptionalCommandEntity.Size size = optionalCommand.getSize();
                // The same swap as above: portrait labels send height first.
                if (isLandscape) {
                    tsc.addSize(Integer.valueOf(size.getWidth()), Integer.valueOf(size.getHeight()));
                }else{
                    tsc.addSize(Integer.valueOf(size.getHeight()), Integer.valueOf(size.getWidth()));
                }
                tsc.addGap(Integer.valueOf(optionalCommand.getGap().getM()));
            }
        }
        return tsc;
    }

    /**
     * Rounds px / scaledDensity to the nearest whole sp: 45 px at 2.0 gives 23.
     */
    private int pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * Reads the first row's first column as an int, or 1 when there is no row. Callers pass a
     * table name and a one-column array, such as "tscsetting" with {"print"} for the stored copy
     * count.
     */
    private int queryFirstInt(String column, String[] whereArgs) {
        Cursor cursor = LabelDatabaseUtil.query(this, column, whereArgs);
        int result = 1;
        if (cursor.moveToFirst()) {
            result = Integer.parseInt(cursor.getString(0));
        }
        cursor.close();
        return result;
    }

    /**
     * Measures the view with no limits, lays it out at that size and returns its drawing cache.
     * The returned bitmap is the view's own cache bitmap.
     */
    public static Bitmap viewToBitmap(View v) {
        v.destroyDrawingCache();
        v.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * Returns null, after showing a message, for a null format, when an EAN-8, EAN-13, UPC-A or
     * ITF code fails barcodeRegex, or when the encoder rejects the code.
     */
    private Bitmap createBarcodeBitmap(String code, BarcodeFormat format, int width,
                                       int height, float degree, boolean withText) {
        Bitmap result = null;
        if (format == null) {
            MessageUtils.showMessage(this, getString(R.string.str_barcode_error));
            return result;
        }
        if (format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13 ||
                format == BarcodeFormat.UPC_A || format == BarcodeFormat.ITF) {
            System.out.println("???? mRegex = " + barcodeRegex + "\t" + "code = " + code);
            if (!BarcodeUtils.matchesRegex(code, barcodeRegex)) {
                MessageUtils.showMessage(this, getString(R.string.str_barcode_number_error));
                return result;
            }
        }
        // UTF-8 lets any content encode. Error correction L is set for every format but PDF417,
        // and a one-module margin keeps the code clear of the edge.
        Map<EncodeHintType, Object> hints = new HashMap<>(3);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (format != BarcodeFormat.PDF_417) {
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        }
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = new MultiFormatWriter().encode(code, format, width, height, hints);
            // The encoder decides the PDF417 output size, so the pixel loop below uses the
            // matrix's own width and height.
            if (format == BarcodeFormat.PDF_417) {
                width = bitMatrix.getWidth();
                height = bitMatrix.getHeight();
            }
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            MessageUtils.showMessage(this, getString(R.string.str_barcode_error));
            return result;
        }
        // Row-major ARGB pixels: black where the matrix module is set, white elsewhere.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix != null && bitMatrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        // With text, a band of (width - 20) / code length px is added below 1D codes, and the text
        // uses that same size: width 200 and 8 digits give 22 px. QR and PDF417 get no band.
        int textHeight = 0;
        if (withText) {
            int textWidth = (width - 20) / code.length();
            if (format != BarcodeFormat.QR_CODE && format != BarcodeFormat.PDF_417) {
                textHeight = textWidth;
            }
        }
        result = Bitmap.createBitmap(width, height + textHeight, Bitmap.Config.ARGB_8888);
        if (result == null) {
            MessageUtils.showMessage(this, getString(R.string.str_open_failure));
            return null;
        }
        //将二值化信息打印到bitmap上
        Paint paint = new Paint();
        // Every format but QR is drawn on a white canvas, with the code text centred on the bottom
        // edge. For PDF417 the text size here is 0.
        if (format != BarcodeFormat.QR_CODE) {
            paint.setAntiAlias(true);
            paint.setTextSize(textHeight);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.WHITE);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            canvas.drawText(code, result.getWidth() / 2, result.getHeight(), paint);
        } else {
            //二维码没有文字打印
            result.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        // A nonzero degree returns a rotated copy; at 90 or 270 degrees its width and height swap.
        if (degree != 0.0f) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
        }
        return result;
    }

    /**
     * A text view at position 0, 0. addTemplateElement moves it afterwards through layout params.
     */
    private DragTextView createTextView(String content, int fontSize, int fontStyle,
                                        String fontType, int scaleX, int scaleY, float degree) {
        return createStyledTextView(content, fontSize, fontStyle, fontType, scaleX, scaleY, 0, 0, degree);
    }

    /**
     * The tag "TEXT" sends the view to the TEXT branch in syncing, hasRecursiveUnit and
     * refreshBarcodes. The empty click listener makes the view clickable.
     */
    private DragTextView createStyledTextView(String text, int fontSize, int fontStyle,
                                              String fontType, int scaleX, int scaleY, int x, int y, float degree) {
        Typeface face = FontUtils.loadTypeface(appContext, fontType);
        DragTextView tv = new DragTextView(appContext);
        tv.setTypeface(face, fontStyle);
        tv.setFontStyle(fontStyle);
        tv.setFontType(fontType);
        tv.setText(text);
        tv.setScaleX(scaleX);
        tv.setScaleY(scaleY);
        tv.setTextColor(getResources().getColor(R.color.black));
        tv.setX(x);
        tv.setY(y);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tv.setTag("TEXT");
        return tv;
    }

    /**
     * Makes a code view. The code first passes through BarcodeUtils. UPC-A gets a leading 0 for
     * fixCheckDigit, removed afterwards; EAN-8 gets five leading zeros for fixCheckDigitTrimmed.
     * EAN-13 goes to fixCheckDigit and ITF to appendCheckDigitIfOdd. The view keeps the resulting
     * code, and a double click opens the edit dialog for its format. A failed bitmap still returns
     * a view, with no image.
     */
    @Nullable
    private ScalableImageView createBarcodeView(BarcodeFormat format, String code, int width, int height,
                                                float scaleX, float scaleY, float degree, BarcodeOptions opts,
                                                boolean withText) {
        String content = code;
        if (format == BarcodeFormat.UPC_A) {
            String correctCode = BarcodeUtils.fixCheckDigit("0" + content);
            content = correctCode.substring(1, correctCode.length());
        }
        if (format == BarcodeFormat.EAN_8) {
            content = BarcodeUtils.fixCheckDigitTrimmed("00000" + content);
        }
        if (format == BarcodeFormat.EAN_13) {
            content = BarcodeUtils.fixCheckDigit(content);
        }
        if (format == BarcodeFormat.ITF) {
            content = BarcodeUtils.appendCheckDigitIfOdd(content);
        }
        Bitmap result = createBarcodeBitmap(content, format, width, height, degree, withText);
        // view type: 2 for QR code, 3 for PDF417, 1 for the other barcodes
        int type;
        ScalableImageView view;
        if (format == BarcodeFormat.QR_CODE) {
            type = 2;
            view = new ScalableImageView(this, type, null, canvasLayout);
        } else if (format == BarcodeFormat.PDF_417) {
            type = 3;
            view = new ScalableImageView(this, type, null, canvasLayout);
        } else {
            type = 1;
            view = new ScalableImageView(this, type, null, canvasLayout);
        }
        view.setBarcodeNumber(content);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        if (result != null) {
            view.setImageBitmap(result);
        }
        view.setDegree(degree);
        applyBarcodeType(format, opts, view);
        // A final copy, so the listener can pass the view to the dialogs.
        final ScalableImageView target = view;
        view.setDoubleClickListener(new ScalableImageView.DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                try {
                    if (format == BarcodeFormat.QR_CODE) {
                        showQrCodeDialog(target);
                    } else if (format == BarcodeFormat.PDF_417) {
                        showPdf417Dialog(target);
                    } else {
                        showBarcodeDialog(target, format);
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    // Bitmap类
    private Bitmap imageBitmap;

    // 复制
    private int copies = 1;
    public static boolean enabled = true;

    private ImageButton imageButton;
    private String barcodeHint = "";

    /**
     * Imports a picture in two steps. 1004, the gallery pick, starts the system crop activity
     * writing into a new file from createImageUri. 1005 decodes that file, applies the chosen
     * algorithm and adds it as a selected PICTURE element whose unit points at the file.
     */
    private void handlePictureResult(int requestCode, int resultCode, Intent data) {
        Uri tempUri = null;
        if (data != null) {
            tempUri = data.getData();
        }
        // Without a data URI, the URI kept from the previous step is used; with neither, a message
        // shows and nothing is added.
        if (tempUri == null) {
            tempUri = imageUri;
        }
        if (tempUri == null) {
            MessageUtils.showMessage(MainActivity.this,
                    getString(R.string.str_get_photo_failure));
            return;
        }
        switch (requestCode) {
            case 1004:
                // 裁剪照片
                imageUri = tempUri;
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(tempUri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("return-data", false);
                // createImageUri also records the new file's name as the label's background name.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
                startActivityForResult(intent, 1005);
                break;

            case 1005:
                try {
                    ScalableImageView imageView = new ScalableImageView(this, canvasLayout);
                    AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                            canvasLayout.getWidth(), AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                            0, 0);
                    imageView.setLayoutParams(layoutParams);

                    // getImageFile uses the name createImageUri chose, so this reads the crop
                    // output.
                    Uri uri = Uri.fromFile(getImageFile());
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    imageBitmap = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (algorithm == 1) {
                        imageBitmap = PermissionUtils2.binarize(imageBitmap);
                    } else if (algorithm == 2) {
                        imageBitmap = PermissionUtils2.dither(imageBitmap);
                    }

                    imageView.setImageBitmap(imageBitmap);
                    imageView.setTag("PICTURE");
                    // 显示图片
                    canvasLayout.addView(imageView);
                    // 复位背景
                    resetCanvasBackgrounds();
                    resetViewBackground(imageView);
                    // 添加到打印参数
                    int templatePosX = (int) imageView.getX();
                    int templatePosY = (int) imageView.getY();
                    UnitEntity newPicture = PrinterParameterUtils.createPictureUnit(getImageFile().getPath(), templatePosX, templatePosY);
                    printerParameter.addUnit(newPicture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens port 1. When already linked, port 1 is closed first so the new port can open. Nothing
     * opens unless isPortConfigured accepts the settings. The service's int result is the ordinal
     * of a GpCom.ERROR_CODE and goes to handlePrintError.
     */
    private void openPrinterPort(int type, String params, int mode) throws RemoteException {
        if (app.linkState == App.LINKED && printerService != null) {
            try {
                printerService.closePort(1);
                connectButton.setBackgroundResource(R.mipmap.disconn);
                app.linkState = App.DISLINK;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //连接状态判断
        if (isPortConfigured()) {
            int code = printerService.openPort(1, type, params, mode);
            GpCom.ERROR_CODE result = GpCom.ERROR_CODE.values()[code];
            handlePrintError(result);
        }
    }

    /**
     * Sets up the canvas from an intent. A "fileName" or "plist" extra loads that template as ESC
     * or TSC according to the "type" extra. It resizes the canvas, stores the sizes in the
     * database and sets isPrinterReady so the units become views. With neither extra, the canvas
     * is sized from the stored settings for printerType. The units are kept when the type matches
     * and forceReset is off.
     */
    private void loadLabelFromIntent(Intent intent) {
        // 判断是来自于TSC还是ESC
        String plistFileName = intent.getStringExtra("plist");
        String templateType = intent.getStringExtra("type");
        // TSC模板
        String tscFileName = intent.getStringExtra("fileName");
        // 模板名称
        String name = intent.getStringExtra("NAME");

        // fromFile records whether the template came from a "fileName" path rather than a "plist"
        // name.
        fromFile = false;
        String fileName = "";
        if (tscFileName != null) {
            fileName = tscFileName;
            fromFile = true;
        } else {
            fileName = plistFileName;
        }
        if (name == null) {
            name = "";
        }
        if (fileName != null) {
            currentFileName = name;

            // The old views go before the loaded units are turned into new ones.
            canvasLayout.removeAllViews();

            isPrinterReady = true;
            try {
                if ("ESC".equalsIgnoreCase(templateType)) {
                    canvasLayout.setBackgroundColor(Color.WHITE);
                    // A default ESC parameter is made first and then replaced by the loaded file.
                    printerParameter = PrinterParameterUtils.createEscParameter(this);
                    // 加载打印参数
                    printerParameter = PrinterParameterUtils.loadEscParameter(this, fileName);
                    // 复位参数
                    labelWidth = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth());
                    // No fixed height, as for a receipt loaded from the settings below.
                    labelHeight = -1;
                    // 8 dp per width unit: width 48 gives 384 dp, or 768 px on a 2.0 density
                    // screen.
                    screenWidth = (int) DensityUtils.dpToPx(this, labelWidth * 8);
                    connectLayout.getLayoutParams().width = screenWidth;
                    connectLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

                    LabelDatabaseHelper labelDatabaseHelper = new LabelDatabaseHelper(MainActivity.this);
                    SQLiteDatabase escDatabase = labelDatabaseHelper.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("width", labelWidth);
                    // A null where clause updates every row of escsetting with the loaded width.
                    escDatabase.update("escsetting", values, null, null);
                    escDatabase.close();
                    labelDatabaseHelper.close();

                    canvasLayout.getLayoutParams().width = screenWidth;
                    canvasLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

                    // Copy count from the template's copies command.
                    copies = Integer.parseInt(printerParameter.getOptionalCommand().getCopies().getN());

                    modelText.setText(getString(R.string.str_model));
                    modelText.append(getString(R.string.str_esc));
                } else {
                    if ("TSC".equalsIgnoreCase(templateType)) {
                        printerParameter = PrinterParameterUtils.createDefaultTscParameter(this);
                        // 加载打印模板
                        printerParameter = PrinterParameterUtils.loadPrinterParameter(this, fileName);

                        // The file's paper direction is written to "print_direction" (0 when set)
                        // and read back, so isLandscape follows the template.
                        if (printerParameter.isPaperDirection()) {
                            getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putInt("print_direction", 0).apply();
                        } else {
                            getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putInt("print_direction", 1).apply();
                        }

                        isLandscape = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("print_direction", 0) == 0;
                        if (printerParameter != null) {
                            // 添加背景
                            if (!TextUtils.isEmpty(printerParameter.getBackground())) {
                                // A named background is loaded from the cache or downloaded.
                                // Without one, the canvas turns white and any old background
                                // bitmap is freed.
                                loadBackground(printerParameter);
                            } else {
                                canvasLayout.setBackgroundColor(Color.WHITE);
                                backgroundName = "";
                                printerParameter.setBackground(backgroundName);
                                if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                                    backgroundBitmap.recycle();
                                    backgroundBitmap = null;
                                }
                            }
                            // Label printers get the label frame drawn around the canvas.
                            connectLayout.setBackgroundResource(R.drawable.simple_label_background);
                            labelWidth = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth());
                            labelHeight = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getHeight());
                            // 复位基本参数
                            copies = Integer.parseInt(printerParameter.getOptionalCommand().getCopies().getN());
                            density = Integer.parseInt(printerParameter.getOptionalCommand().getDensity().getN());
                            gap = Integer.parseInt(printerParameter.getOptionalCommand().getGap().getM());
                            screenWidth = (int) DensityUtils.dpToPx(this, labelWidth * 8);
                            // Height in px by the same 8 dp rule: height 30 is 240 dp.
                            canvasHeightPx = (int) DensityUtils.dpToPx(this, labelHeight * 8);
                            LabelDatabaseHelper labelDatabaseHelper = new LabelDatabaseHelper(MainActivity.this);
                            SQLiteDatabase tscDatabase = labelDatabaseHelper.getReadableDatabase();
                            ContentValues values = new ContentValues();
                            // Sizes are stored as "WxH|" entries. A new loaded size is appended,
                            // and its index is stored as the selected size: a 40x30 label added to
                            // three stored sizes becomes index 3.
                            List<String> allSize = LabelDatabaseUtil.getLabelSizes(MainActivity.this);
                            Log.e("mainActivity", allSize.size() - 1 + "");
                            String str = "";
                            if (TextUtils.isEmpty("" + labelWidth)) {
                                labelWidth = 30;
                            }
                            if (TextUtils.isEmpty("" + labelHeight)) {
                                labelHeight = 30;
                            }
                            str = String.format("%sx%s", labelWidth, labelHeight);
                            if (!allSize.contains(str)) {
                                allSize.add(str);
                                values.put("size", allSize.size() - 1);
                            } else {
                                int size = allSize.indexOf(str);
                                values.put("size", size);
                                Log.e("mainActivity", "" + size);
                            }
                            values.put("density", density);
                            values.put("gap", gap);
                            Log.e("mainActivity", density + "-" + gap);
                            StringBuilder sb = new StringBuilder();
                            for (String aSize : allSize) {
                                sb.append(aSize);
                                sb.append("|");
                            }
                            values.put("all_size", sb.toString());
                            // Size, density and gap are written to every tscsetting row, so later
                            // reads of the settings match the template.
                            tscDatabase.update("tscsetting", values, null, null);

                            tscDatabase.close();
                            labelDatabaseHelper.close();

                            // The frame and canvas take the same size, so the frame fits the
                            // label.
                            connectLayout.getLayoutParams().width = screenWidth;
                            connectLayout.getLayoutParams().height = canvasHeightPx;

                            canvasLayout.getLayoutParams().width = screenWidth;
                            canvasLayout.getLayoutParams().height = canvasHeightPx;

                            modelText.setText(getString(R.string.str_model) + getString(R.string.str_tsc));
                        }
                    }
                }
            } catch (IOException | ParserConfigurationException | SAXException |
                    PropertyListFormatException | java.text.ParseException e) {
                e.printStackTrace();
            }
        } else {
            // 打印机类型
            if (this.printerType == CommandType.ESC) {
                // Receipts take the paper width from settings and have no fixed height.
                labelWidth = LabelDatabaseUtil.getPaperWidth(this);
                labelHeight = -1;
                // A blank ESC parameter replaces the current one when none exists, when it is not
                // ESC, or when forceReset is on. Otherwise the units stay and only the size
                // command is renewed.
                if (printerParameter == null || !printerParameter.getType().contentEquals("ESC") || forceReset) {
                    // do reset
                    // 白色背景
                    canvasLayout.setBackgroundColor(Color.WHITE);
                    isCustomSave = false;
                    // 画布背景
                    canvasLayout.removeAllViews();
                    // 初始化一个参数
                    printerParameter = PrinterParameterUtils.createEscParameter(this);
                } else {
                    // update size only
                    printerParameter.setOptionalCommand(PrinterParameterUtils.createEscOptionalCommand(this));
                }
                screenWidth = (int) DensityUtils.dpToPx(this, labelWidth * 8);
                connectLayout.getLayoutParams().width = screenWidth;
                connectLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

                canvasLayout.getLayoutParams().width = screenWidth;
                canvasLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;
                modelText.setText(getString(R.string.str_model) + getString(R.string.str_esc));

            } else if (this.printerType == CommandType.TSC) {

                // Label size comes from the stored settings as {width, height}.
                int[] size = LabelDatabaseUtil.getLabelSize(this);
                labelWidth = size[0];
                labelHeight = size[1];
                // The same reset rule for TSC. Keeping the parameter refreshes only its size, gap
                // and density.
                if (printerParameter == null || !printerParameter.getType().contentEquals("TSC") || forceReset) {
                    // do reset
                    isCustomSave = false;
                    connectLayout.setBackgroundResource(R.drawable.simple_label_background);
                    // 画布背景
                    canvasLayout.removeAllViews();
                    canvasLayout.setBackgroundColor(Color.WHITE);
                    // 加载TSC默认参数
                    printerParameter = PrinterParameterUtils.createDefaultTscParameter(this);
                } else {
                    // update size|gap|density
                    printerParameter.setOptionalCommand(PrinterParameterUtils.buildOptionalCommand(this));
                }
                LabelDatabaseHelper labelDatabaseHelper = new LabelDatabaseHelper(MainActivity.this);
                SQLiteDatabase tscDatabase = labelDatabaseHelper.getWritableDatabase();
                Cursor c = tscDatabase.query("tscsetting", new String[]{"density", "gap"}, null, null, null, null, null);
                // Every row is read, and the last one wins.
                if (c.moveToFirst()) {
                    do {
                        density = c.getInt(0);
                        gap = c.getInt(1);

                    } while (c.moveToNext());

                }
                c.close();
                tscDatabase.close();
                labelDatabaseHelper.close();
                screenWidth = (int) DensityUtils.dpToPx(this, labelWidth * 8);
                canvasHeightPx = (int) DensityUtils.dpToPx(this, labelHeight * 8);
                connectLayout.getLayoutParams().width = screenWidth;
                connectLayout.getLayoutParams().height = canvasHeightPx;

                canvasLayout.getLayoutParams().width = screenWidth;
                canvasLayout.getLayoutParams().height = canvasHeightPx;

                modelText.setText(getString(R.string.str_model) + getString(R.string.str_tsc));
            }
            connectLayout.requestLayout();
            canvasLayout.requestLayout();
        }

        // Units become views in list order, so each view's index matches its unit's.
        if (isPrinterReady) {
            for (UnitEntity unit : printerParameter.getUnit()) {
                addTemplateElement(unit);
            }
            isPrinterReady = false;
        }

        pageSizeText.setText(getString(R.string.str_page_size) + labelWidth +
                " x " + (labelHeight <= 0 ? (int) DensityUtils.pxToDp(this, canvasLayout.getMeasuredHeight()) : labelHeight));
    }

    /**
     * Keeps the bitmap so captures can remove the background and restore it.
     */
    private void setLabelBackground(Bitmap bitmap) {
        canvasLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
        backgroundBitmap = bitmap;
    }

    /**
     * Adds a shape as a 150 x 150 px GRAPH element at 0, 0. The unit stores the shape code and
     * sizes rather than the bitmap, so addTemplateElement can draw it again. Afterwards the new
     * element is the only selected one.
     */
    private void addGraphic(View graphView, int width, int height, int lineWidth, int type) {
        if (graphView != null) {
            Bitmap bitmap = MainActivity.viewToBitmap(graphView);
            ScalableImageView imageView = new ScalableImageView(MainActivity.appContext, canvasLayout);
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                    150, 150,
                    0, 0);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(bitmap);
            imageView.setTag("GRAPH");
            // 显示图片
            canvasLayout.addView(imageView);
            // 复位背景
            resetCanvasBackgrounds();
            resetViewBackground(imageView);
            // 添加到打印参数
            int templatePosX = (int) imageView.getX();
            int templatePosY = (int) imageView.getY();
            UnitEntity newPicture = PrinterParameterUtils
                    .createGraphUnit(type, width, height, lineWidth, templatePosX, templatePosY);
            printerParameter.addUnit(newPicture);
        }
    }

    /**
     * Edits a 1D barcode. It finds the view's unit by the view's index among the children and
     * prefills the field. On OK it redraws the view with createBarcode, and stores the recursion
     * setting and the code with its check digit in the unit.
     */
    private void showBarcodeDialog(final View barcodeView, final BarcodeFormat format) throws WriterException {
        View barcodeLayout = View.inflate(this, R.layout.dialog_add_barcode, null);
        final EditText barcodeEdit = (EditText) barcodeLayout.findViewById(R.id.etBarcode);
        // 印刷文字描述
        final CheckBox showText = (CheckBox) barcodeLayout.findViewById(R.id.cb_showDescText);
        final CheckBox recursionCheck = (CheckBox) barcodeLayout.findViewById(R.id.change_bar_recursion);
        final EditText recursionStepEdit = (EditText) barcodeLayout.findViewById(R.id.change_bar_recursion_edit);
        // 类型列表
        Spinner barcodeType = (Spinner) barcodeLayout.findViewById(R.id.dialogBarSpinner);
        // 取消|确认按钮
        Button cancel = (Button) barcodeLayout.findViewById(R.id.dialogBarBack);
        final Button sure = (Button) barcodeLayout.findViewById(R.id.dialogBarSure);

        final UnitEntity[] recursionEntity = {null};

        recursionStepEdit.setVisibility(View.GONE);
        // The index of barcodeView among the children is also its unit's index; only
        // BARCODE-tagged children are compared.
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View view = canvasLayout.getChildAt(i);
            if (view.getTag().equals("BARCODE") && view == barcodeView) {
                recursionEntity[0] = printerParameter.getUnit().get(i);
                break;
            }

        }

        recursionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recursionStepEdit.setVisibility(View.VISIBLE);
                } else {
                    recursionStepEdit.setVisibility(View.GONE);
                }
            }
        });

        if (format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13
                || format == BarcodeFormat.UPC_A
                || format == BarcodeFormat.ITF || format == BarcodeFormat.CODE_39) {
            barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            barcodeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        int position = 0;
        final ScalableImageView imageView = (ScalableImageView) barcodeView;
        //恢复选中项
        if (recursionEntity[0].isRecursion()) {
            recursionCheck.setChecked(true);
            recursionStepEdit.setText("" + recursionEntity[0].getRecursion_num());
        } else {
            recursionCheck.setChecked(false);
        }

        if (barcodeView != null) {
            showText.setChecked(imageView.isShowContent());
            String barcodeNumber = imageView.getBarcodeNumber();
            Log.e("mainActivity", "scalableImageView.getBarcodeNumber()=" + imageView.getBarcodeNumber());
            if (format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13
                    || format == BarcodeFormat.UPC_A) {
                // EAN-8, EAN-13 and UPC-A keep their check digit last, so the field shows the code
                // without it: "96385074" appears as "9638507".
                barcodeEdit.setText(barcodeNumber.substring(0, barcodeNumber.length() - 1));
                barcodeEdit.setSelection(imageView.getBarcodeNumber().length() - 1);
            } else {
                barcodeEdit.setText(barcodeNumber);
                barcodeEdit.setSelection(barcodeNumber.length());
            }
            // The spinner starts at the view's stored type, mapped by codeTypeIndex.
            position = codeTypeIndex(imageView.getBarcodeType());
        }

        barcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Each spinner change runs applyCodeType, which also moves barcodeFormat, so OK
                // builds the newly chosen format.
                applyCodeType(index);
                barcodeEdit.setHint(barcodeHint);
                if (expectedLength != -1) {
                    barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(expectedLength)});
                    barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    if (barcodeFormat == BarcodeFormat.CODE_39) {
                        barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    } else if (barcodeFormat == BarcodeFormat.CODE_128) {
                        barcodeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    }
                    EditTextUtils.applyInputFilter(MainActivity.this, barcodeEdit, 1, 30);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The same setup runs once directly for the starting type.
        applyCodeType(position);
        barcodeType.setSelection(position);
        barcodeEdit.setHint(barcodeHint);
        if (expectedLength != -1) {
            barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(expectedLength)});
            barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            if (barcodeFormat == BarcodeFormat.CODE_39) {
                barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            } else if (barcodeFormat == BarcodeFormat.CODE_128) {
                barcodeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            }
            EditTextUtils.applyInputFilter(MainActivity.this, barcodeEdit, 1, 30);
        }

        barcodeEdit.setSelection(barcodeEdit.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(barcodeLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String contents = barcodeEdit.getText().toString();
                    if (!TextUtils.isEmpty(contents)) {
                        // Fixed-length formats need the exact count: 7 digits for EAN-8, 12 for
                        // EAN-13, 11 for UPC-A.
                        if (expectedLength != -1 && contents.length() != expectedLength) {
                            MessageUtils.showMessage(MainActivity.appContext,
                                    getString(R.string.str_please_input_length_content));
                            return;
                        }
                        imageView.setShowContent(showText.isChecked());

                        // 条码宽度按内容长度估算，高度取宽度的三分之一
                        int labelLengthTarget = (int) (contents.length() * 2.31 * (screenWidth / (labelWidth * 8)));
                        // The ratio is the screen density rounded down, for example 2. Then 12
                        // digits give (int)(12 * 2.31 * 2) = 55, and times 8 that is 440 px wide
                        // and 146 px high.
                        labelLengthTarget = (labelLengthTarget * 8);
                        int height = labelLengthTarget / 3;
                        if (recursionCheck.isChecked()) {
                            if (!(recursionStepEdit.getText().toString().trim().isEmpty())) {
                                // Numbering needs a step. It is stored on the unit and passed on
                                // to createBarcode.
                                recursionEntity[0].setRecursion(true);
                                recursionEntity[0].setRecursion_num(Integer.parseInt(recursionStepEdit.getText().toString().trim()));
                                // createBarcode gets the format from the spinner, through
                                // barcodeFormat.
                                createBarcode(barcodeView, barcodeFormat, contents, labelLengthTarget, height, 1f, 1f, showText.isChecked(), true, Integer.parseInt(recursionStepEdit.getText().toString().trim()));
                            } else {
                                Toast.makeText(appContext, "请输入递变量", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } else {
                            recursionEntity[0].setRecursion(false);
                            // Turning numbering off stores a step of -1.
                            recursionEntity[0].setRecursion_num(-1);
                            // 更新条码内容
                            createBarcode(barcodeView, barcodeFormat, contents, labelLengthTarget, height, 1f, 1f, showText.isChecked(), false, -1);
                        }

                        // 更新条码编码缓存
                        String encoded = formatBarcode(barcodeFormat, contents);
                        // The unit keeps the code in formatBarcode form, with the check digit
                        // added for EAN and UPC-A.
                        recursionEntity[0].setCode(encoded);

                        dialog.dismiss();

                    } else {
                        MessageUtils.showMessage(MainActivity.appContext,
                                getString(R.string.str_please_input_content));
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public List<DataItem> dataItems = new ArrayList<>();

    /**
     * With view null, makes a new code view and its unit and appends both. Otherwise it redraws
     * the given view's bitmap with the new data, keeping the view's degree and text setting. The
     * data is normalized first, as in createBarcodeView.
     */
    private void createBarcode(final View view, BarcodeFormat barcodeFormat, String data, int width, int height, float scaleX, float scaleY, boolean showFontStr, boolean needRecursive, final int recursionNum) throws WriterException {
        // 创建一个barcodeOptions类对象
        final BarcodeOptions barcodeOptions = new BarcodeOptions();
        if (barcodeFormat == BarcodeFormat.UPC_A){
            data = "0" + data;
            data = BarcodeUtils.fixCheckDigit(data);
            data = data.substring(1, data.length());
        }
        if (barcodeFormat == BarcodeFormat.EAN_8) {
            data = "00000" + data;
            data = BarcodeUtils.fixCheckDigitTrimmed(data);
        }
        if (barcodeFormat == BarcodeFormat.EAN_13)
        {
            data = BarcodeUtils.fixCheckDigit(data);
        }
        if (barcodeFormat == BarcodeFormat.ITF)
        {
            data = BarcodeUtils.appendCheckDigitIfOdd(data);
        }
        String barcodeData = data;
        if (view == null) {
            // 创建条形码视图
            final ScalableImageView imageView = createBarcodeView(barcodeFormat, barcodeData, width, height, scaleX, scaleY, 0, barcodeOptions, showFontStr);
            if (imageView !=null){
                // 初始化图元
                UnitEntity unit;
                // The unit kind follows the field barcodeFormat, not the parameter, so callers run
                // applyCodeType for the same format first.
                if (MainActivity.this.barcodeFormat == BarcodeFormat.QR_CODE){
                    unit = PrinterParameterUtils.createQrcodeUnit(barcodeData, 4, "L", "A", 0, 16, 16, " ", " ", MessageUtils.CommandType.TSC);
                    imageView.setTag("QRCODE");
                }else {
                    unit = PrinterParameterUtils.createBarcodeUnit(barcodeData, barcodeOptions.barcodeType, 40, 1, 2, 0, 4, 16, 16, " ", " ", needRecursive, recursionNum);
                    imageView.setTag("BARCODE");
                }
                // 添加到条形码列表
                printerParameter.getUnit().add(unit);
                // 添加到画布中
                canvasLayout.addView(imageView);
                // Every element, the new code included, is left without a selection background.
                resetCanvasBackgrounds();
                // 引导流程走到创建条形码时显示图元解释
                if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth") && !(FirstRunState.isChecked("first_bluetooth_connected")) && !FirstRunState.isChecked("first_connected_back") && !(FirstRunState.isChecked("first_setting")) && !FirstRunState.isChecked("first_setting_printType")
                        && !(FirstRunState.isChecked("first_setting_receipt_width")) && !FirstRunState.isChecked("first_setting_back") && !FirstRunState.isChecked("first_click_text") && !FirstRunState.isChecked("first_text") && !FirstRunState.isChecked("first_click_code") && !FirstRunState.isChecked("first_click_barcode") && (FirstRunState.isChecked("first_barcode"))
                        || !FirstRunState.isChecked("first_setting_label_size") && !FirstRunState.isChecked("first_setting_label_width") && !FirstRunState.isChecked("first_setting_label_height") && !FirstRunState.isChecked("first_setting_label_gap") && !FirstRunState.isChecked("first_click_text") && !FirstRunState.isChecked("first_text") && !FirstRunState.isChecked("first_click_code") && !FirstRunState.isChecked("first_click_barcode") && FirstRunState.isChecked("first_barcode")) {
                    imageView.post(new Runnable() {
                        // 显示图元解释
                        @Override
                        public void run() {
                            FirstRunState.guideText = getString(R.string.text_explanation);
                            FirstRunState.imageRes = R.mipmap.left_arrow;
                            FirstRunState.layoutRes = R.layout.first_cancel;
                            FirstRunState.cancelVisible = true;
                            FirstRunState.gravity = Guide.BELOW;
                            FirstRunState.xOffset = 16;
                            FirstRunState.yOffset = 0;
                            FirstRunState.padding = 0;
                            showGuideView2(imageView);
                        }
                    });
                }
            }
        } else {
            ScalableImageView imageView = (ScalableImageView) view;
            // applyBarcodeType also sets the view's type name and tag for the new format.
            applyBarcodeType(barcodeFormat, barcodeOptions, imageView);
            Bitmap bitmap = createBarcodeBitmap(barcodeData, barcodeFormat,
                    width,
                    height,
                    imageView.getDegree(),
                    imageView.isShowContent());
            // Only the bitmap and stored code of the view change here; the caller updates the
            // unit.
            imageView.setImageBitmap(bitmap);
            imageView.setBarcodeNumber(barcodeData);
        }
    }

    /**
     * Edits a text element and its unit in a dialog with a live preview in textView. The bold,
     * size and font buttons act on the preview. OK copies the text, a size of at least 7 sp, the
     * style and the font to the canvas view and the unit. Numbering can only be switched on for
     * text that TextIncrementer.isIncrementable accepts.
     */
    private void showTextEditDialog(final View view, final UnitEntity unit) {
        View dialogView = View.inflate(MainActivity.this, R.layout.activity_edit_text, null);
        final TextView textView = (TextView)dialogView.findViewById(R.id.text);
        Button back = (Button)dialogView.findViewById(R.id.back);
        final Button family = (Button)dialogView.findViewById(R.id.font_family);
        Button size = (Button)dialogView.findViewById(R.id.font_size);
        final Button bold = (Button)dialogView.findViewById(R.id.font_bold);
        Button sure = (Button)dialogView.findViewById(R.id.sure);
        final CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.text_recursion);
        final EditText recursionNumEdit = (EditText)dialogView.findViewById(R.id.recur_num);
        final EditText editText = (EditText)dialogView.findViewById(R.id.edit);
        final DragTextView dragTextView = (DragTextView)view;
        Builder dialogBuilder = new Builder(MainActivity.this);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog= dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        String content = unit.getContent();
        // Values read once from the unit. The one-element arrays let the listeners change them.
        final String recursionCount = "" +unit.getRecursion_num();
        final String[] fontType= new String[]{unit.getFontType()};
        final boolean[] recursion = new boolean[]{unit.isRecursion()};
        int fontsize = unit.getFontSize();

        final int[] fontStyle = new int[]{unit.getFontStyle()};
        // Style 1 means bold, and the bold button keeps this flag and fontStyle in step.
        final boolean[] btnBoldFlag = new boolean[]{fontStyle[0]==1};
        recursionNumEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (recursion[0]){
            checkBox.setChecked(true);
            recursionNumEdit.setText(recursionCount);
        }else {
            recursionNumEdit.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
        textView.setText(content);
        textView.setTextSize(fontsize);
        fontType[0] = FontUtils.applyTypeface(appContext, fontType[0], btnBoldFlag[0],  textView);
        editText.setText(content);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that cannot be incremented unticks numbering while it is typed.
                if (!TextIncrementer.isIncrementable(String.valueOf(s))) {
                    checkBox.setChecked(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                textView.setText(s);
            }
        });
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recursion[0] = true;
                    recursionNumEdit.setVisibility(View.VISIBLE);
                }else{
                    recursion[0] = false;
                    recursionNumEdit.setVisibility(View.GONE);
                }
            }
        });
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the box checks the current preview text, and unticks the box with a
                // toast when the text cannot be incremented.
                String content = textView.getText().toString().trim();
                boolean pass = TextIncrementer.isIncrementable(content);
                if (!pass) {
                    checkBox.setChecked(false);
                    Toast.makeText(appContext, getString(R.string.str_is_not_chinese), Toast.LENGTH_SHORT).show();
                }
            }
        });

        bold.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnBoldFlag[0]){
                    btnBoldFlag[0] = false;
                    fontStyle[0] =0;
                    textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
                } else{
                    btnBoldFlag[0] = true;
                    fontStyle[0] = 1;
                    textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD));
                }
            }
        });

        size.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View fontView = MainActivity.this.getLayoutInflater().inflate(R.layout.dialog_font_size, null);
                final EditText editSize = (EditText)fontView.findViewById(R.id.size);
                // The field starts with the preview's current size in sp.
                String sp = String.valueOf(MainActivity.this.pxToSp(MainActivity.appContext, textView.getTextSize()));
                editSize.setText(sp);
                Editable sizeText = editSize.getText();
                Selection.setSelection(sizeText, sizeText.length());
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                builder.setTitle(MainActivity.this.getString(R.string.str_edit_fontSize));
                builder.setView(fontView);
                builder.setPositiveButton(MainActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setTextSize(float) takes sp, matching the sp value put into the field
                        // above. The size is also kept as "font_size" in the "gprinter_sharedprf"
                        // preferences. An emptied field leaves the size as it was.
                        if (editSize.getText().toString().isEmpty()) return;
                        textView.setTextSize(Integer.valueOf(editSize.getText().toString()));
                        SharedPreferences sp = MainActivity.this.getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE);
                        sp.edit().putInt("font_size", Integer.valueOf(editSize.getText().toString())).apply();
                    }

                }).show();
            }
        });
        family.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

                builder.setTitle(getString(R.string.str_select_fontStyle));
                ListView listView = new ListView(appContext);
                final FontAdapter adapter = new FontAdapter(fontList);
                listView.setAdapter(adapter);
                builder.setView(listView);

                final AlertDialog dialog = builder.create();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // applyTypeface returns the name of the font it applied, which is kept for
                        // OK.
                        fontType[0] = FontUtils.applyTypeface(appContext, fontList.get(position).getFontName(),  btnBoldFlag[0], textView);
                        Log.e("mainActivity", fontType[0]);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置重复次数
                String recursionNum;
                // An empty step counts as "0", which numbering refuses below.
                if (recursionNumEdit.getText().toString().trim().isEmpty()){
                    recursionNum = "0";
                } else {
                    recursionNum = recursionNumEdit.getText().toString().trim();
                }
                // 设置文本内容
                String text = editText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(appContext, getString(R.string.str_edit_content), Toast.LENGTH_SHORT).show();
                } else {
                    // 获取递增数字
                    if (recursion[0]) {
                        if (TextUtils.isEmpty(recursionNum) || recursionNum.equals("0")) {
                            Toast.makeText(appContext, getString(R.string.str_edit_sequence), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        recursionNum = String.valueOf(0);
                    }

                    int style = fontStyle[0];
                    String fontTypeName = fontType[0];
                    float currentFontSize = Float.valueOf(
                            DensityUtils.pxToSp(appContext, textView.getTextSize()));

                    Log.e("mainActivity", recursion[0] + "--" + fontTypeName);
                    dragTextView.setText(textView.getText().toString());
                    // Sizes under 7 sp become 7. The view takes the float size, while the unit
                    // takes it cut to an int, so 12.6 sp is stored as 12.
                    dragTextView.setTextSize(currentFontSize> 7 ?currentFontSize :7);
                    dragTextView.setFontStyle(style);
                    dragTextView.setFontType(fontTypeName);
                    Typeface typeface = FontUtils.loadTypeface(appContext, fontTypeName);
                    dragTextView.setTypeface(typeface, style);

                    // The step is saved even with numbering off, as 0.
                    unit.setRecursion(recursion[0]);
                    unit.setRecursion_num(Integer.parseInt(recursionNum));
                    unit.setFontSize((int) (currentFontSize > 7 ?currentFontSize :7));
                    unit.setFontStyle(style);
                    unit.setFontType(fontTypeName);
                    unit.setContent(text);
                    canvasLayout.invalidate();
                    alertDialog.dismiss();
                }
            }
        });
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Carries the type name set by applyBarcodeType back to the code that builds the unit.
     */
    public static class BarcodeOptions {

        public String barcodeType;
    }
    /** 隐藏编辑文本框的软键盘 */
    public static void hideKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    /** 调整边距 */
    private void adjustOffset(EditText editText, boolean add) {
        // Steps an offset field by one, within -5 to 5. An empty field counts as 0, so plus gives
        // 1. A step outside the range leaves the field as it was and shows a toast.
        if (editText.getText().toString().isEmpty()) {
            editText.setText("0");
        }
        int num;
        if (add) {
            num = parseOffset(editText.getText().toString().trim()) + 1;
        } else {
            num = parseOffset(editText.getText().toString().trim()) - 1;
        }
        Log.d("mainActivity", "setOffset: " + num);
        if (num <= 5 && num >= -5) {
            editText.setText("" + num);
        } else {
            Toast.makeText(appContext, getString(R.string.str_offset), Toast.LENGTH_SHORT).show();
        }
    }

	/** 设置条码打印的类型 */
	private void applyBarcodeType(BarcodeFormat barcodeFormat, BarcodeOptions barcodeOptions, ScalableImageView imageView) {
		// Sets the type name on the options and on the view, and the tag that syncing branches on.
		// PDF417 is tagged QRCODE, so it is saved through the QRCODE branch. Formats not listed
		// throw.
		switch (barcodeFormat) {
		case EAN_8:
			barcodeOptions.barcodeType = "EAN8";
			imageView.setBarcodeType("EAN8");
			imageView.setTag("BARCODE");
			break;
		case EAN_13:
			barcodeOptions.barcodeType = "EAN13";
			imageView.setBarcodeType("EAN13");
			imageView.setTag("BARCODE");
			break;
		case UPC_A:
			barcodeOptions.barcodeType = "UPCA";
			imageView.setBarcodeType("UPCA");
            imageView.setTag("BARCODE");
            break;
		case ITF:
			barcodeOptions.barcodeType = "ITF";
			imageView.setBarcodeType("ITF");
            imageView.setTag("BARCODE");
            break;
		case CODE_39:
			barcodeOptions.barcodeType = "CODE39";
			imageView.setBarcodeType("CODE39");
            imageView.setTag("BARCODE");
            break;
		case CODE_128:
			barcodeOptions.barcodeType = "CODE128";
			imageView.setBarcodeType("CODE128");
            imageView.setTag("BARCODE");
            break;
        case QR_CODE:
            barcodeOptions.barcodeType = "QRCODE";
			imageView.setBarcodeType("QRCODE");
            imageView.setTag("QRCODE");
            break;
        case PDF_417:
            barcodeOptions.barcodeType = "PDF_417";
			imageView.setBarcodeType("PDF_417");
            imageView.setTag("QRCODE");
            break;
		default:
			throw new IllegalArgumentException("barcode parameter error");
		}
	}

	/**
	 * 处理错误信息
	 *
	 * @param result 错误码
	 * @throws RemoteException 异常
	 */
	private void handlePrintError(GpCom.ERROR_CODE result) throws RemoteException {
		// Every non-success result shows the error and closes port 1, the port used for all sends
		// here, except DEVICE_ALREADY_OPEN, which records the port as open and keeps it.
		if (result != GpCom.ERROR_CODE.SUCCESS) {
			if (result == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
				portParameters.setPortOpenState(true);
			}
			MessageUtils.showError(appContext, result);
			if (result != GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) printerService.closePort(1);
		}
	}

	/**
	 * 保存图像到指定的位置
	 *
	 * @param dir      保存路径
	 * @param fileName 文件名
	 */
	private void saveBitmap(String dir, String fileName) {
		// Saves the canvas as a PNG in dir, creating dir if missing, using captureBitmap and its
		// rotation. Then it posts 1200 so the bitmap is freed on the main thread. Errors are only
		// logged.
		try {
			Bitmap bitmap = captureBitmap(false, null);
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(dir + File.separator + fileName);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			messageHandler.obtainMessage(1200, bitmap).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the command bytes Base64-encoded to port 1, as a label or receipt command, and reads
	 * the int result as a GpCom.ERROR_CODE ordinal. A failure posts 1020 with the error text and
	 * stops the print.
	 */
	private void sendLabelData(Vector<Byte> datas, MessageUtils.CommandType commandType) {
		int code;
		try {
			// The Byte objects are unboxed into a primitive array before encoding.
			final String base64 = Base64.encodeToString(ArrayUtils.toPrimitive(datas.toArray(new Byte[datas.size()])), Base64.DEFAULT);
			if (commandType == MessageUtils.CommandType.TSC) {
				code = printerService.sendLabelCommand(1, base64);
			} else if (commandType == MessageUtils.CommandType.ESC) {
				code = printerService.sendEscCommand(1, base64);
			} else {
				messageHandler.obtainMessage(1010).sendToTarget();
                isEditing = false;
                copiesLeft = 0;
				code = 1;
			}
			GpCom.ERROR_CODE result = GpCom.ERROR_CODE.values()[code];
			if (result != GpCom.ERROR_CODE.SUCCESS) {
				String error = GpCom.getErrorText(result);
				final Message msg = Message.obtain();
				msg.what = 1020;
				Bundle data = new Bundle();
				data.putString("error_code", error);
				msg.setData(data);
				messageHandler.sendMessage(msg);
                copiesLeft = 0;
                isEditing = false;
                mainLayout.setFocus(true);
            } else {
				// Continuous mode only counts the copy down. The next job starts when the
				// printer's reply reaches printResponseReceiver.
				if (continuityOpen){
                    copiesLeft--;
                    Log.e("mainActivity", "当前线程：" + Thread.currentThread().getName());
                }else if (hasRecursiveUnit()){//打印连续递减序号执行的方法
                    copiesLeft--;
                    Log.e("mainActivity", "当前线程：" + Thread.currentThread().getName());
                    // After a 500 ms pause the next one-label job is sent from here while copies
                    // remain. Each copy nests one more sendPrintJob call on this worker thread.
                    Thread.sleep(500);
                    if (copiesLeft > 0 && commandType == MessageUtils.CommandType.TSC){
                        sendPrintJob();//执行方法
                    }
                }else
                {
                    // A batch waits (copiesLeft + gap) * 380 ms before the print tab works again:
                    // 5 copies with gap 2 wait 2660 ms.
                    Map<String, String> options = LabelDatabaseUtil.getPrintSettings(this);
                    // 强制睡眠到打印完成
                    Thread.sleep((copiesLeft + Integer.parseInt(options.get("gap")))*380);
                    // 开启打印按钮重新打印
                    printLayout.setClickable(true);
                    copiesLeft = 0;
                    Log.e("mainActivity", "恢复打印按钮,间距为" + Integer.parseInt(options.get("gap")));
                }
            }

		} catch (Exception e) {
			e.printStackTrace();
            copiesLeft = 0;
            isEditing = false;
            mainLayout.setFocus(true);
		}finally {
            // Runs after every path. With no copies left, editing ends and focus returns; the
            // loading bar is hidden each time.
            if (copiesLeft <= 0){
                mainLayout.setFocus(true);
                isEditing = false;
            }
            Log.e("mainActivity", "每次执行的方法");
            messageHandler.obtainMessage(1008, 1, 0).sendToTarget();
		}
	}

    private ImageButton optionButton;
    /**
     * True when the "direction" preference is 0. captureBitmap turns portrait labels 90 degrees
     * when true and 270 when false, and turns landscape labels 180 degrees only when false.
     */
    private boolean directionNormal;

    private int codeTypeIndex(String type) {
        // The indexes follow applyCodeType's cases, so the two switches must change together.
        int index = 0;
        // The match ignores case and underscores (a scanned PDF_417 comes as PDF417), and any
        // unlisted string falls back to 0 (EAN8). A null type throws.
        switch (type.toUpperCase(Locale.ROOT).replace("_", "")) {
            case "EAN8":
                index = 0;
                break;
            case "EAN13":
                index = 1;
                break;
            case "UPCA":
                index = 2;
                break;
            case "ITF":
                index = 3;
                break;
            case "CODE39":
                index = 4;
                break;
            case "CODE128":
                index = 5;
                break;
            case "QRCODE":
                index = 6;
                break;
            case "PDF417":
                index = 7;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Renders the canvas to an RGB_565 bitmap for printing. With a background bitmap, the
     * background is swapped for white during the draw and restored afterwards, so the printout
     * leaves it out. Portrait labels are turned 90 degrees. Landscape labels are turned 180
     * degrees only when directionNormal is false.
     */
    private Bitmap captureLayout(boolean isBackgroundExist, Bitmap backgroundBitmap) {
        Bitmap combinedBitmap = null;
        Log.d("mainActivity", "getBitmap: gap ==" + canvasHeightPx / labelHeight);
        Log.e("mainActivity", "create a bitmap");
        canvasLayout.buildDrawingCache();
        int bitmapWidth = canvasLayout.getWidth();
        int bitmapHeight = canvasLayout.getHeight();
        if (isBackgroundExist && backgroundBitmap != null) {
            // Removing the resource and setting white leaves only the elements to draw.
            canvasLayout.setBackgroundResource(0);
            canvasLayout.setBackgroundColor(Color.WHITE);
        }
        combinedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(combinedBitmap);
        if (isBackgroundExist && backgroundBitmap != null) {
            canvasLayout.draw(canvas);
            // The background goes back as a new drawable made from the kept bitmap.
            canvasLayout.setBackgroundResource(0);
            Drawable drawable = new BitmapDrawable(getResources(), backgroundBitmap);
            canvasLayout.setBackground(drawable);
        } else {
            canvasLayout.draw(canvas);
        }
        Matrix m = new Matrix();

        if (!isLandscape) {
            m.setRotate(90);
            combinedBitmap = Bitmap.createBitmap(combinedBitmap, 0, 0,
                    combinedBitmap.getWidth(), combinedBitmap.getHeight(), m,
                    true);
        } else if (!directionNormal) {
            m.setRotate(180);
            combinedBitmap = Bitmap.createBitmap(combinedBitmap, 0, 0,
                    combinedBitmap.getWidth(), combinedBitmap.getHeight(), m,
                    true);
        }
        return combinedBitmap;
    }

    /**
     * Sets barcodeRegex, expectedLength, barcodeHint and barcodeFormat together for type index 0
     * to 7. Any other index only sets barcodeFormat to null, which createBarcodeBitmap reports as
     * an error.
     */
    private void applyCodeType(int typeIndex) {
        switch (typeIndex) {
            case 0:
                barcodeRegex = "\\d{7,8}";
                expectedLength = 7;
                barcodeHint = getString(R.string.str_ean8_limit);
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case 1:
                barcodeRegex = "\\d{12,13}";
                expectedLength = 12;
                barcodeHint = getString(R.string.str_ean13_limit);
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case 2:
                barcodeRegex = "\\d{11,12}";
                expectedLength = 11;
                barcodeHint = getString(R.string.str_upca_limit);
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case 3:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case 4:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case 5:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case 6:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;
            case 7:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.PDF_417;
                break;
            default:
                barcodeFormat = null;
                break;
        }
    }

    /**
     * Shows the template's background. A cached file in CROP_DIR is used when present. Otherwise
     * the image is downloaded by name with 10 s timeouts, and the response posts 1060 with the
     * bytes, or 1070 on an error status. A network failure posts nothing, so the canvas keeps what
     * it had.
     */
    private void loadBackground(PrinterParameter bean) {
        File fileDir = new File(StoragePaths.CROP_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File imageFile = new File(StoragePaths.CROP_DIR + File.separator + bean.getBackground());
        if (imageFile.exists()) {// 检测本地有没有背景图片
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            setLabelBackground(bitmap);
        } else {
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient = okHttpClient.newBuilder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).build();
            Request request = new Request.Builder().get().url("http://templates.example/AppOTA/zhihuiTemplate/background/" + bean.getBackground()).tag(this).build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call1, IOException e1) {

                }

                @Override
                public void onResponse(Call call1, Response response) throws IOException {
                    Message msg = Message.obtain();
                    // 本地不存在,发送消息到主线程 下载背景图片
                    if (response.isSuccessful()) {
                        msg.what = 1060;
                        msg.obj = response.body().bytes();
                    } else {
                        msg.what = 1070;
                    }
                    messageHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Rebuilds one canvas view from a unit and appends it, so calling it in unit order keeps child
     * and unit indexes equal. Positions go back from dp to px, and zero scales become 1. A view
     * whose image cannot be made is still added, invisible, at its place. An exception is logged
     * and that element is left out.
     */
    private void addTemplateElement(final UnitEntity unit) {
        String type = unit.getName();
        String widthStr = printerParameter.getOptionalCommand().getSize().getWidth();
        String heightStr = printerParameter.getOptionalCommand().getSize().getHeight();
        Integer.valueOf(widthStr == null ? "30" : widthStr);
        Integer.valueOf(heightStr == null ? "20" : heightStr);
        try {
            if (type.equals("TEXT")) {// 判断类型
                int dragTextViewX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int dragTextViewY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());

                // A missing or zero font size falls back to 23.
                int fontSize = unit.getFontSize() > 0 ? (unit.getFontSize()) : 23;
                int fontStyle = unit.getFontStyle();
                String fontType = unit.getFontType() != null ? unit.getFontType() : "Default";
                // Text scale is cut to an int, so a stored 1.5 reloads as 1.
                int scaleXInt = (int) unit.getScaleX();
                int scaleYInt = (int) unit.getScaleY();
                scaleXInt = scaleXInt == 0 ? 1 : scaleXInt;
                scaleYInt = scaleYInt == 0 ? 1 : scaleYInt;
                float degree = unit.getDegree();
                final DragTextView dragTextView = createTextView(unit.getContent(), fontSize, fontStyle, fontType, scaleXInt, scaleYInt, degree);

                dragTextView.setBackground(null);
                dragTextView.setRotation(degree);
                dragTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                dragTextView.setTag("TEXT");
                AbsoluteLayout.LayoutParams layout = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, dragTextViewX, dragTextViewY);
                dragTextView.setLayoutParams(layout);
                dragTextView.setDoubleClickListener(new DragTextView.DoubleClickListener() {
                    @Override
                    public void onDoubleClick(View view) {
                        showTextEditDialog(view, unit);
                    }
                });
                canvasLayout.addView(dragTextView);

            } else if (type.equals("BARCODE")) {// 类型
                int barcodeX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int barcodeY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                String codeType = unit.getCodeType();
                String barcodeContent = unit.getCode();// 显示
                boolean showContent = Boolean.valueOf(unit.isShowContent());
                int barcodeLength = barcodeContent.length();
                // EAN and UPC-A codes are stored with their check digit, so the width uses the
                // fixed data length: 11 for UPC-A, 7 for EAN-8, 12 for EAN-13.
                barcodeLength = codeType.equalsIgnoreCase("UPCA") ? 11 : barcodeLength;
                barcodeLength = codeType.equalsIgnoreCase("EAN8") ? 7 : barcodeLength;
                barcodeLength = codeType.equalsIgnoreCase("EAN13") ? 12 : barcodeLength;

                int scaleWidth = screenWidth / (labelWidth * 8);
                // For a 12-digit EAN-13 with ratio 2: (int)(2.31 * 12 * 2) = 55, and times 8 that
                // is 440 px; the height below is then 146.
                int barcodeWidth = (int) (2.31 * barcodeLength * scaleWidth) * 8;
                int barcodeHeight;
                // Sized by this unit's own code type: barcodeFormat is only set further down.
                if (codeType.equalsIgnoreCase("QRCODE")) {
                    // QR codes are square and capped at half of 200 dp, which is 200 px on a 2.0
                    // density screen.
                    barcodeHeight = barcodeWidth = Math.min(barcodeWidth, (int) (DensityUtils.dpToPx(getApplicationContext(), 200) * 0.5));
                } else if (codeType.equalsIgnoreCase("PDF_417")) {
                    // PDF417 content under 9 characters gets a fixed 328 px width, and PDF417 is
                    // square.
                    if (barcodeLength < 9) {
                        barcodeWidth = 328;
                    }
                    barcodeHeight = barcodeWidth;
                } else {
                    barcodeHeight = barcodeWidth / 3;
                }
                float scaleX = unit.getScaleX();// 缩放系数
                float scaleY = unit.getScaleY();
                // Barcode scales stay floats here, unlike text and tables.
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                float degree = unit.getDegree();// 角度
                int codeIndex = codeTypeIndex(codeType);
                // Sets barcodeFormat from the stored type; createBarcodeView takes it below.
                applyCodeType(codeIndex);
                BarcodeOptions options = new BarcodeOptions();
                ScalableImageView barcodeView = createBarcodeView(barcodeFormat, barcodeContent, barcodeWidth, barcodeHeight, scaleX, scaleY, degree, options, showContent);
                barcodeView.setTag("BARCODE");
                barcodeView.setShowContent(showContent);
                // x and y go into the view's AbsoluteLayout params. Without an image, the view is
                // hidden and placed through setX and setY instead, and still keeps its index.
                if (barcodeView.getImageBitmap() != null) {
                    AbsoluteLayout.LayoutParams barcodeParams = (AbsoluteLayout.LayoutParams) barcodeView
                            .getLayoutParams();
                    barcodeParams.x = barcodeX;
                    barcodeParams.y = barcodeY;
                } else {
                    /*不显示空图*/
                    barcodeView.setVisibility(View.INVISIBLE);
                    barcodeView.setX(barcodeX);
                    barcodeView.setY(barcodeY);
                }
                canvasLayout.addView(barcodeView);
            } else if (type.equalsIgnoreCase("QRCODE")) {// 类型
                int qrcodeX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int qrcodeY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleX = unit.getScaleX();// 缩放系数
                float scaleY = unit.getScaleY();
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                float degree = unit.getDegree();// 角度
                String qrcodeContent = unit.getContent();// 显示
                // A QR unit without content adds no view.
                if (qrcodeContent != null) {
                    int scaleWidth = screenWidth / (labelWidth * 8);
                    int qrcodeWidth = (int) (2.31 * qrcodeContent.length() * scaleWidth) * 8;
                    qrcodeWidth = (int) Math.min(qrcodeWidth, DensityUtils.dpToPx(getApplicationContext(), 200) * 0.5);
                    int qrcodeHeight = qrcodeWidth;
                    BarcodeOptions options = new BarcodeOptions();
                    ScalableImageView qrcodeImageView = createBarcodeView(BarcodeFormat.QR_CODE, qrcodeContent, qrcodeWidth, qrcodeHeight,
                            scaleX, scaleY, degree, options, false);
                    qrcodeImageView.setTag("QRCODE");
                    if (qrcodeImageView.getImageBitmap() != null) {
                        AbsoluteLayout.LayoutParams qrcodeParams = (AbsoluteLayout.LayoutParams) qrcodeImageView
                                .getLayoutParams();
                        qrcodeParams.x = qrcodeX;
                        qrcodeParams.y = qrcodeY;
                    } else {
                        /*不显示空图*/
                        qrcodeImageView.setVisibility(View.INVISIBLE);
                        qrcodeImageView.setX(qrcodeX);
                        qrcodeImageView.setY(qrcodeY);
                    }

                    canvasLayout.addView(qrcodeImageView);
                }
            } else if (type.equals("PICTURE")) { // 判断图片
                int pictureX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int pictureY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                float degree = unit.getDegree();// 角度
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                Bitmap soucre = BitmapFactory
                        .decodeFile(unit.getPath());

                // A picture read from a file gets the same algorithm as an imported one, and is
                // then turned by the stored degree.
                if (soucre != null) {
                    /*图形算法*/
                    if (algorithm == 1) {
                        soucre = PermissionUtils2.binarize(soucre);
                    } else if (algorithm == 2) {
                        soucre = PermissionUtils2.dither(soucre);
                    }
                    if (degree != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degree);
                        soucre = Bitmap.createBitmap(soucre, 0, 0, soucre.getWidth(), soucre.getHeight(), matrix, false);
                    }
                }
                ScalableImageView pictureImageView = new ScalableImageView(this, canvasLayout);

                pictureImageView.setScaleX(scaleX);
                pictureImageView.setScaleY(scaleY);
                pictureImageView.setTag("PICTURE");
                pictureImageView.setDegree(degree);
                if (soucre != null) {
                    pictureImageView.setImageBitmap(soucre);
                    AbsoluteLayout.LayoutParams pictureParams = (AbsoluteLayout.LayoutParams) pictureImageView
                            .getLayoutParams();
                    pictureParams.x = pictureX;
                    pictureParams.y = pictureY;
                } else {
                    /*不显示空图*/
                    pictureImageView.setVisibility(View.INVISIBLE);
                    pictureImageView.setX(pictureX);
                    pictureImageView.setY(pictureY);
                }
                canvasLayout.addView(pictureImageView);
            } else if (type.equals("RESIMAGE")) { // 判断图片
                int pictureX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int pictureY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                float angleDegree = unit.getDegree();// 角度
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                AssetManager am = getAssets();
                String filePath = unit.getPath();
                Bitmap soucre = null;
                // Bundled images come from the app's assets by path. A unit without a path adds no
                // view.
                if (filePath != null) {
                    try {
                        soucre = BitmapFactory.decodeStream(am.open(filePath));
                        if (angleDegree != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(angleDegree);
                            soucre = Bitmap.createBitmap(soucre, 0, 0, soucre.getWidth(), soucre.getHeight(), matrix, false);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ScalableImageView resImageView = new ScalableImageView(this, canvasLayout);

                    resImageView.setScaleX(scaleX);
                    resImageView.setScaleY(scaleY);
                    resImageView.setTag("RESIMAGE");
                    resImageView.setDegree(angleDegree);
                    if (soucre != null) {
                        resImageView.setImageBitmap(soucre);
                        AbsoluteLayout.LayoutParams pictureParams = (AbsoluteLayout.LayoutParams) resImageView
                                .getLayoutParams();

                        pictureParams.x = pictureX;
                        pictureParams.y = pictureY;
                    } else {
                        /*不显示空图*/
                        resImageView.setVisibility(View.INVISIBLE);
                        resImageView.setX(pictureX);
                        resImageView.setY(pictureY);
                    }
                    canvasLayout.addView(resImageView);
                }
            } else if (type.equals("GRAPH")) {
                int graphX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int graphY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                float angleDegree = unit.getDegree();// 角度
                int wide = unit.getWide();
                int lineWidth = unit.getLineWidth();
                int graphHeight = unit.getHeight();
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                DrawView mDrawView = null;
                // Shape codes match the dialogs: 100 is a line, 101 a rectangle, 102 a circle. Any
                // other code leaves the view hidden.
                int graphCode = Integer.parseInt(unit.getCode());
                if (graphCode == 100) {
                    mDrawView = new DrawView(appContext, wide, lineWidth);
                } else if (graphCode == 102) {
                    mDrawView = new DrawView(appContext, 102, graphHeight, wide, lineWidth);
                } else if (graphCode == 101) {
                    mDrawView = new DrawView(appContext, 101, graphHeight, wide, lineWidth);
                }
                Bitmap bitmap = null;
                if (mDrawView != null && (bitmap = viewToBitmap(mDrawView)) != null) {
                    if (angleDegree != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(angleDegree);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                }
                ScalableImageView scalableImageView = new ScalableImageView(this, canvasLayout);
                scalableImageView.setScaleX(scaleX);
                scalableImageView.setScaleY(scaleY);
                scalableImageView.setTag("GRAPH");
                scalableImageView.setDegree(angleDegree);
                if (bitmap != null) {
                    scalableImageView.setImageBitmap(bitmap);
                    AbsoluteLayout.LayoutParams photoParams = (AbsoluteLayout.LayoutParams) scalableImageView
                            .getLayoutParams();
                    photoParams.x = graphX;
                    photoParams.y = graphY;
                } else {
                    /*不显示空图*/
                    scalableImageView.setVisibility(View.INVISIBLE);
                    scalableImageView.setX(graphX);
                    scalableImageView.setY(graphY);
                }
                canvasLayout.addView(scalableImageView);
            } else if (type.equals("TABLE")) {
                int tableX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int tableY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                int tableFontSize = unit.getFontSize() > 0 ? (unit.getFontSize()) : 23;
                List<DataItem> tableText = unit.getTableText();
                final int row = unit.getRow();
                final int col = unit.getCol();
                final List<TextView> textViews = new ArrayList<>();
                int tableScaleXInt = (int) unit.getScaleX();

                int tableScaleYInt = (int) unit.getScaleY();
                float tableDegree = unit.getDegree();// 角度
                tableScaleXInt = tableScaleXInt == 0 ? 1 : tableScaleXInt;
                tableScaleYInt = tableScaleYInt == 0 ? 1 : tableScaleYInt;
                final DragTable mDragTable = new DragTable(appContext);
                mDragTable.setTag("TABLE");
                int index = 0;
                // Cells are filled in row-major order from the unit's table text, so it must hold
                // row * col items.
                for (int i = 0; i < row; i++) {
                    TableRow tableRow = new TableRow(appContext);
                    tableRow.setBackgroundColor(Color.WHITE);
                    for (int j = 0; j < col; j++) {
                        TextView textView = new TextView(appContext);
                        textView.setBackgroundResource(R.drawable.shap);
                        textView.setTextColor(Color.BLACK);
                        textView.setText(tableText.get(index++).text);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tableFontSize);
                        tableRow.addView(textView);
                        textViews.add(textView);
                    }
                    tableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // setTextClick is called after each row with the cells made so far; the last
                    // call covers every cell.
                    mDragTable.setTextClick(textViews);
                    mDragTable.setDoubleClickListener(new DragTable.DoubleClickListener() {

                        @Override
                        public void onDoubleClick(final View view) {
                            // A double click empties cells and items, so the dialog builds them
                            // from this table's current text.
                            cells.clear();
                            items.clear();
                            showTableDialog(row, col, textViews, mDragTable);
                        }
                    });

                    mDragTable.addView(tableRow);
                }
                // Scales are cut to whole numbers, and 0 becomes 1.
                mDragTable.setScaleX(tableScaleXInt);
                mDragTable.setScaleY(tableScaleYInt);
                mDragTable.setRotation(tableDegree);
                mDragTable.setX(tableX);
                mDragTable.setY(tableY);
                canvasLayout.addView(mDragTable);
            }
        } catch (Exception e) {
            Log.e("mainActivity", "解析模板异常！", e);

        }
    }

	private ImageButton closeButton;

	/**
	 * Saves the label as a .plist in DEDICATED_DIR with a PNG snapshot of the same name. position
	 * and printCount come from message 997 during an upload and are -1 otherwise. The overwrite
	 * warning appears only when the file exists and the name differs from currentFileName.
	 */
	private void showSaveDialog(final int position, int printCount) {
		if (!syncCanvasEntities()) {//没有背景和模板没内容的时候没法保存
			MessageUtils.showMessage(appContext, getString(R.string.str_save_failure_not_content));
			return;
		}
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
			// During an upload the name is built from the page size text: the part after ":" split
			// on " x ". For TSC, size 40 x 30, directory "Foods01" and 4 files give
			// "40mmx30mmFoods@3". Two characters are cut from the directory name, and the count
			// becomes count / 2 + 1. ESC names use the width only.
			String customName = pageSizeText.getText().toString().trim().split(":")[1];
			if (printerType.toString().equals("TSC")) {
				saveNameEdit.setText(customName.split(" x ")[0] + "mmx" + customName.split(" x ")[1] + "mm"
						+ fileNames.get(position).substring(0, fileNames.get(position).length() - 2)
						+ "@" + (printCount / 2 + 1));
			} else {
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
				// An empty name gets a message. Names that BarcodeUtils.containsPathSeparator
				// flags are not saved.
				if (TextUtils.isEmpty(fileName)) {
					MessageUtils.showMessage(appContext, getString(R.string.str_save_file_name_cannot_empty));
				} else if (!BarcodeUtils.containsPathSeparator(appContext, fileName)) {
					//保存
					try {
						// Custom labels are written with the TSC writer at once, with no overwrite
						// check.
						if (isCustomSave) {
							//自定义类型的标签保存
							if (PrinterParameterUtils.saveTscParameter(appContext, printerParameter, fileName + ".plist", true)) {
								MessageUtils.showMessage(appContext, getString(R.string.str_save_success));
							} else {
								MessageUtils.showMessage(appContext, getString(R.string.str_save_failure));
							}
						} else if (printerType == CommandType.TSC) {
							//保存TSC标签，提示覆盖
							if (checkFileExists(StoragePaths.DEDICATED_DIR + File.separator + fileName + ".plist")
									&& !fileName.equals(currentFileName)) {
								// Here the builder's positive button cancels and the negative one
								// overwrites.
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
												saveTscFile(fileName);
												saveBitmap(StoragePaths.DEDICATED_DIR, fileName + ".png");
												// The snapshot is saved after the .plist, so an
												// upload sends both.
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
	private void showPdf417Dialog(final View imageView) throws WriterException {
		// Edits or adds a PDF417 code of up to 100 characters. Content under 9 characters gets a
		// 328 px width. Longer content uses (int)(length * 2.31 * ratio) * 8, and the height
		// equals the width.
		View v = View.inflate(this, R.layout.dialog_qrcode, null);
		final EditText barcodeNumEdit = (EditText) v.findViewById(R.id.dialogQrEdit);
		Button sureButton = (Button) v.findViewById(R.id.dialogQrSure);
		Button cancelButton = (Button) v.findViewById(R.id.dialogQrBack);
		barcodeNumEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		barcodeNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		if (imageView != null) {
			final ScalableImageView img = (ScalableImageView) imageView;
			barcodeNumEdit.setText(img.getBarcodeNumber());
			barcodeNumEdit.setSelection(img.getBarcodeNumber().length());
		}
		// Sets barcodeFormat to PDF417 for the unit that createBarcode builds.
		applyCodeType(7);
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
						MessageUtils.showMessage(appContext, getString(R.string.str_please_input_content));
					} else {
						int pdfWidth;
						if (length < 9) {
							pdfWidth = 328;
						} else {
							int w = screenWidth / (labelWidth * 8);
							pdfWidth = (int) (length * 2.31 * w) * 8;
						}
						int pdfHeight = pdfWidth / 1;
						createBarcode(imageView, BarcodeFormat.PDF_417, barcodeContent, pdfWidth, pdfHeight, 1.0F, 1.0F, false, false, -1);
						dialog.dismiss();
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Maps 0 to 15 to the matching DENSITY constant; any other value gives DNESITY7.
	 */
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
			default:
				intDensity = LabelCommand.DENSITY.DNESITY7;
		}
		return intDensity;
	}

	/**
	 * 二维码弹窗
	 */
	private void showQrCodeDialog(final View imageView) throws WriterException {
		// Edits or adds a QR code. The size is (int)(length * 2.31 * ratio) * 8, capped at half of
		// 200 dp. 10 characters with ratio 2 give 46 * 8 = 368, capped to 200 px on a 2.0 density
		// screen.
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
		// Sets barcodeFormat to QR so createBarcode builds a QR unit.
		applyCodeType(6);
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
						MessageUtils.showMessage(appContext, getString(R.string.str_please_input_content));
					} else {
						int w = screenWidth / (labelWidth * 8);
						int qrSize = (int) (barcodeContent.length() * 2.31 * w);
						qrSize *= 8;
						qrSize = Math.min(qrSize, (int) (DensityUtils.dpToPx(getApplicationContext(), 200.0F) * 0.5));
						createBarcode(imageView, BarcodeFormat.QR_CODE, barcodeContent, qrSize, qrSize, 1.0F, 1.0F, false, false, -1);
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

	/**
	 * Writes the parameter as fileName.plist with the ESC writer. Success is only announced
	 * outside an upload; failure is always announced.
	 */
	private void saveEscFile(String fileName) throws IOException {
		if (PrinterParameterUtils.saveEscParameter(appContext, printerParameter, fileName + ".plist", true)) {
			//上传过程中不提示保存成功
			if (!uploading) {
				MessageUtils.showMessage(appContext, getString(R.string.str_save_success));
			}
		} else {
			MessageUtils.showMessage(appContext, getString(R.string.str_save_failure));
		}
	}

	/**
	 * Removes only the views. printerParameter keeps its units, so a caller must replace them too
	 * to keep the indexes matched.
	 */
	public static void clearCanvas() {
		canvasLayout.removeAllViews();
	}

	/**
	 * 给视图设置提示背景
	 */
	private void resetViewBackground(View view) {
		// This background is what the selection tests look for, so it marks the view as selected.
		view.setBackgroundResource(R.drawable.view_background);
	}

	/**
	 * The TSC counterpart of saveEscFile, with the same messages.
	 */
	private void saveTscFile(String fileName) throws IOException {
		if (PrinterParameterUtils.saveTscParameter(appContext, printerParameter, fileName + ".plist", true)) {
			//上传过程中不提示保存成功
			if (!uploading) {
				MessageUtils.showMessage(appContext, getString(R.string.str_save_success));
			}
		} else {
			MessageUtils.showMessage(appContext, getString(R.string.str_save_failure));
		}
	}

	private boolean checkFileExists(String fileName) {
		return BarcodeUtils.fileExists(fileName);
	}

	/**
	 * Asks the service for port 1's command type; callers treat 0 as receipt and 1 as label. Needs
	 * a bound service.
	 */
	public static int getPrinterCommandType() throws RemoteException {
		return printerService.getPrinterCommandType(1);
	}

	/**
	 * Runs the first-launch prompt. It writes "true" to two_inch_first.bin and, only if every
	 * check is pending, asks whether to take the guide. Need starts at the connect button; Need
	 * not resets the checks. An unanswered prompt also resets them when dismissed, and the file
	 * gets "false" when don't-show-again was ticked.
	 */
	private void showFirstUseGuide() {
		final boolean[] needGuide = {false};
		final String[] showNextTime = {"true"};
		TextFileWriter.writeFile(StoragePaths.DATA_DIR, "two_inch_first.bin", "true");
		// flags stays true only while every check is pending; an empty list also leaves it true.
		boolean flags = true;
		for (int i = 0; i < firstCheckList.size(); i++) {
			flags = flags && firstCheckList.get(i).pending;
		}
		if (flags) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getString(R.string.prompt));
			View dialogView = View.inflate(appContext, R.layout.first_layout, null);
			CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.firstcheck);
			dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showNextTime[0] = "false";
					} else {
						showNextTime[0] = "true";
					}
				}
			});
			builder.setView(dialogView);
			builder.setPositiveButton(getString(R.string.need), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					needGuide[0] = true;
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
					if (!needGuide[0]) {
						FirstRunState.resetChecks();
						alertDialog.cancel();
					}
					TextFileWriter.writeFile(StoragePaths.DATA_DIR, "two_inch_first.bin", showNextTime[0]);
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
		// Clears the label. forceReset makes loadLabelFromIntent drop the views and units, and the
		// background name and bitmap are cleared afterwards.
		forceReset = true;
		loadLabelFromIntent(getIntent());
		backgroundName = "";
		//清空标签面板的背景
		printerParameter.setBackground(backgroundName);
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		forceReset = false;
	}

	//重置提示背景
	private void resetCanvasBackgrounds() {
		// Clears every child's background, which is how selection shows, so all elements end up
		// deselected.
		int size = canvasLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			View view = canvasLayout.getChildAt(i);
			view.setBackgroundResource(0);
		}
	}

	/**
	 * One table cell's text with a number: its 1-based position in the table dialog, or the
	 * running nextCellId for cells made by addTable.
	 */
	public static class DataItem {
		public int number;
		public String text;

		public DataItem(int number, String text) {
			this.number = number;
			this.text = text;
		}

	}

    /**
     * Capture width limit, used as maxWidth while editing; the preview uses 1040.
     */
    private static final int BMWIDTH = 1050;
    private ImageView imageViewU;
    private ImageView imageViewD;
    private ImageButton printImageButton;

    /**
     * Opens one of two dialogs. When copiesLeft is 0 or less no print is running, so it asks
     * for copies and offsets and then prints. Otherwise it offers to cancel the running print.
     */
    private void showCopiesDialog() {
        Log.e("mainActivity", "打印线程:" + Thread.currentThread().getName());
        // copiesLeft holds the copy count of the running print and is 0 when idle. The confirm
        // handler sets it, and the cancel handler and startPrint on an empty canvas clear it.
        if (copiesLeft <= 0) {
            // The starting copy count is read from the settings of the current mode, and is 1 when
            // missing.
            if (printerType == CommandType.TSC) {
                copies = queryFirstInt("tscsetting", new String[] {"print"});
            } else {
                copies = queryFirstInt("escsetting", new String[] {"copy"});
            }
            int left_right_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("left_right_values", 0);
            int up_down_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("up_down_values", 0);
            final View dialogView = View.inflate(this, R.layout.dialog_print_copies, null);
            final EditText copiesEdit = (EditText) dialogView.findViewById(R.id.et_copies);

            final EditText leftRightEdit = (EditText) dialogView.findViewById(R.id.left_right_values);

            final EditText upDownEdit = (EditText) dialogView.findViewById(R.id.up_down_values);

            // user pressed the plus button to add a copy
            final int[] newCopies = new int[1];
            // Plus stops at 100 and minus at 1. An empty field counts as 1 before the step.
            dialogView
                    .findViewById(R.id.print_copies_add)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (copiesEdit.getText().toString().trim().isEmpty()) {
                                        copiesEdit.setText("1");
                                    }
                                    newCopies[0] = Integer.parseInt(copiesEdit.getText().toString().trim()) + 1;

                                    if (newCopies[0] > 100) {
                                        Toast.makeText(
                                                        appContext, getString(R.string.str_the_print_count), Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        copiesEdit.setText(newCopies[0] + "");
                                    }
                                }
                            });
            // user pressed the minus button to remove from copies
            dialogView
                    .findViewById(R.id.print_copies_delete)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (copiesEdit.getText().toString().trim().isEmpty()) {
                                        copiesEdit.setText("1");
                                    }
                                    newCopies[0] = Integer.parseInt(copiesEdit.getText().toString().trim()) - 1;

                                    if (newCopies[0] < 1) {
                                        Toast.makeText(
                                                        appContext, getString(R.string.str_label_min_copies), Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        copiesEdit.setText(newCopies[0] + "");
                                    }
                                }
                            });

            // -----left_right value
            dialogView
                    .findViewById(R.id.left_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(leftRightEdit, false);
                                }
                            });

            dialogView
                    .findViewById(R.id.right_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(leftRightEdit, true);
                                }
                            });

            //------up_down value
            dialogView
                    .findViewById(R.id.up_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(upDownEdit, false);
                                }
                            });

            dialogView
                    .findViewById(R.id.down_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(upDownEdit, true);
                                }
                            });

            copiesEdit.setText(String.valueOf(copies));
            copiesEdit.setSelection(copiesEdit.getText().length());
            // beforeTextChanged keeps the old text, so an entry above 100 is put back: typing 5
            // after "10" gives "105", which reverts to "10".
            copiesEdit.addTextChangedListener(
                    new TextWatcher() {
                        String content;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            content = s.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String contentP = s.toString();
                            if (!TextUtils.isEmpty(contentP)) {
                                if (Integer.parseInt(contentP) > 100) {
                                    Toast.makeText(
                                                    appContext, getString(R.string.str_the_print_count), Toast.LENGTH_SHORT)
                                            .show();
                                    copiesEdit.setText(content);
                                    copiesEdit.setSelection(copiesEdit.length());
                                }
                            }
                        }
                    });
            // left_right_values
            leftRightEdit.setText(String.valueOf(left_right_values));
            leftRightEdit.addTextChangedListener(
                    new TextWatcher() {
                        String content;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            content = s.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s) {
                            String contentP = s.toString();
                            if (!TextUtils.isEmpty(contentP)) {
                                // Offsets beyond -5 to 5 revert to the previous text; a lone "-"
                                // parses as 0.
                                int left_right_values = parseOffset(contentP);
                                if (left_right_values > 5 || left_right_values < -5) {
                                    Toast.makeText(appContext, getString(R.string.str_offset), Toast.LENGTH_SHORT)
                                            .show();
                                    leftRightEdit.setText(content);
                                }
                            }
                        }
                    });

            // up_down_values
            upDownEdit.setText(String.valueOf(up_down_values));
            upDownEdit.addTextChangedListener(
                    new TextWatcher() {
                        String content;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            content = s.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String contentP = s.toString();
                            if (!TextUtils.isEmpty(contentP)) {
                                int up_down_values = parseOffset(contentP);
                                if (up_down_values > 5 || up_down_values < -5) {
                                    Toast.makeText(appContext, getString(R.string.str_offset), Toast.LENGTH_SHORT)
                                            .show();
                                    upDownEdit.setText(content);
                                }
                            }
                        }
                    });

            PermissionUtils2.showDialog(
                            this,
                            getString(R.string.copies_print),
                            "",
                            getString(R.string.sure),
                            getString(R.string.cancel),
                            dialogView,
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Empty offsets become 0. Both are then saved with commit,
                                    // which writes at once, so sendPrintJob on the worker reads
                                    // the new values.
                                    if (leftRightEdit.getText().toString().isEmpty())
                                        leftRightEdit.setText("0");

                                    if (upDownEdit.getText().toString().isEmpty())
                                        upDownEdit.setText("0");

                                    int left_right_values =
                                            parseOffset(leftRightEdit.getText().toString().trim());

                                    int up_down_values = parseOffset(upDownEdit.getText().toString().trim());

                                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE)
                                            .edit()
                                            .putInt("left_right_values", left_right_values)
                                            .commit();
                                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE)
                                            .edit()
                                            .putInt("up_down_values", up_down_values)
                                            .commit();

                                    // An empty copy field counts as 1, and values under 1 are
                                    // raised to 1.
                                    if (copiesEdit.getText().toString().trim().isEmpty()) {
                                        copiesEdit.setText("1");
                                    }
                                    copies = Integer.parseInt(copiesEdit.getText().toString().trim());
                                    if (copies < 1) {
                                        copies = 1;
                                        copiesEdit.setText(copies + "");
                                    }

                                    // The count is stored as the mode's default for the next
                                    // dialog.
                                    LabelDatabaseHelper helper = new LabelDatabaseHelper(appContext);
                                    SQLiteDatabase db = helper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    if (printerType == CommandType.TSC) {
                                        values.put("print", String.valueOf(copies));
                                        db.update("tscsetting", values, null, null);
                                    } else {
                                        values.put("copy", String.valueOf(copies));
                                        db.update("escsetting", values, null, null);
                                    }
                                    db.close();
                                    helper.close();
                                    // A nonzero copiesLeft marks the print as running, so the
                                    // next call shows the cancel dialog. For the non-continuous
                                    // TSC path it is also the copy count sent to the printer.
                                    copiesLeft = copies;
                                    startPrint();
                                }
                            },
                            null)
                    .show();

        } else {
            PermissionUtils2.showDialog(
                            this,
                            getString(R.string.str_warn),
                            getString(R.string.str_cancel_print_message),
                            getString(R.string.sure),
                            getString(R.string.cancel),
                            null,
                            getDrawable(R.drawable.ic_info_black_24dp),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    copies = 0;
                                    copiesLeft = 0;
                                    messageHandler.obtainMessage(1008, 1, 0).sendToTarget();
                                }
                            },
                            null)
                    .show();
        }
        // Cleared on every call; the confirm button sets copies again from the field when pressed.
        copies = 0;
    }

    /** 打印图片 */
    private void startPrint() {
        // Starts a print. Selection backgrounds are cleared and the drawing cache rebuilt, then
        // the job runs on the worker queue: sendPrintJob for TSC, a 1020 message otherwise. An
        // empty canvas clears copiesLeft and shows a message.
        resetCanvasBackgrounds();
        refreshDrawingCache();
        if (canvasLayout.getChildCount() > 0) {
            if (dataManager == null) dataManager = ThreadPool.getInstance();
            dataManager.enqueue(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (printerType == CommandType.TSC) sendPrintJob();
                            else {
                                Bundle data = new Bundle();
                                Message msg = Message.obtain();
                                msg.setData(data);
                                msg.what = 1020;
                                messageHandler.sendMessage(msg);
                            }
                        }
                    });

        } else {
            copiesLeft = 0;
            MessageUtils.showMessage(this, getString(R.string.str_not_content));
        }
    }

    /**
     * Builds and sends one job on the worker. It shows the loading bar, asks the main thread to
     * render labelBitmap (1300) and waits 500 ms. Then it adds a status query, the offset
     * reference, the bitmap, direction, density and the print command. After the send the bitmap
     * is posted for recycling.
     */
    private void sendPrintJob() {
        try {
            int left_right_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("left_right_values", 0);
            int up_down_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("up_down_values", 0);

            // arg1 0 shows the loading bar.
            messageHandler.obtainMessage(1008, 0, 0).sendToTarget();
            messageHandler.obtainMessage(1300).sendToTarget();

            Log.e("mainActivity", "延时500毫秒,获取图片");
            Thread.sleep(500);

            Log.e("mainActivity", "图片准备成功");

            LabelCommand tsc = buildLabelCommand();
            // With response mode on the printer replies after the job, and printResponseReceiver
            // uses that reply to send the next copy in continuous mode.
            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);

            // Offsets are stored in steps of 8: a stored offset of -2 moves the reference by -16.
            tsc.addReference(left_right_values * 8, up_down_values * 8); // 设置标签参考点的坐标
            // The bitmap width is the label's width in landscape and its height in portrait,
            // matching the 90 degree turn of the capture.
            if (isLandscape) tsc.addBitmap(0, 0, labelWidth * 8, labelBitmap);
            else tsc.addBitmap(0, 0, labelHeight * 8, labelBitmap);

            Log.e("mainActivity", "延时500毫秒,处理图片数据");
            Thread.sleep(500);
            Log.e("mainActivity", "图片数据处理成功");

            // The direction is always forward, since captures are already turned according to the
            // direction settings.
            tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);
            Log.e("mainActivity", "Gap = " + gap);

            tsc.addDensity(toDensity(density));
            // Continuous or numbered printing sends one label per job and posts 1100 to step the
            // serial numbers. A plain batch locks the print tab until sendLabelData's delay ends.
            if (continuityOpen) {
                messageHandler.obtainMessage(1100).sendToTarget();
                tsc.addPrint(1, 1);
            } else {
                if (hasRecursiveUnit()) {
                    messageHandler.obtainMessage(1100).sendToTarget();
                    tsc.addPrint(1, 1);
                } else {
                    printLayout.setClickable(false);
                    Log.e("mainActivity", "屏蔽打印按钮");
                    // Otherwise one command prints copiesLeft copies of the same label.
                    tsc.addPrint(1, copiesLeft);
                }
            }
            // Beep setting 2 adds the sound after the print command.
            if (beepOnError) tsc.addSound(1, 500);

            sendLabelData(tsc.getCommand(), CommandType.TSC);

            messageHandler.obtainMessage(1200, labelBitmap).sendToTarget();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps each numbered element by its step. Text goes through TextIncrementer.incrementSerial.
     * EAN and UPC-A codes go through incrementTrimmed on the stored code, and other codes through
     * incrementCharCodes. Barcodes are redrawn with text shown, and the unit stores the new code
     * in formatBarcode form.
     */
    private void refreshBarcodes() {
        int childCount = canvasLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = canvasLayout.getChildAt(i);
            String tag = (String) child.getTag();
            if (tag.equals("TEXT")) {
                DragTextView tv = (DragTextView) child;
                UnitEntity unitEntity = printerParameter.getUnit().get(i);
                // Only units with numbering on change; other text stays as it is.
                if (unitEntity.isRecursion()) {
                    String text =
                            TextIncrementer.incrementSerial(
                                    tv.getText().toString().trim(), unitEntity.getRecursion_num());
                    tv.setText(text);
                }
            } else if (tag.equals("BARCODE")) {
                ScalableImageView imageView = (ScalableImageView) child;
                UnitEntity unitEntity = printerParameter.getUnit().get(i);

                if (unitEntity.isRecursion()) {
                    applyCodeType(codeTypeIndex(imageView.getBarcodeType()));

                    String nextCode = null;
                    if (barcodeFormat == BarcodeFormat.UPC_A
                            || barcodeFormat == BarcodeFormat.EAN_8
                            || barcodeFormat == BarcodeFormat.EAN_13)
                        nextCode = TextIncrementer.incrementTrimmed(unitEntity.getCode(), unitEntity.getRecursion_num());
                    else
                        nextCode = TextIncrementer.incrementCharCodes(unitEntity.getCode(), unitEntity.getRecursion_num());

                    // The same size estimate as the barcode dialog, taken from the new code's
                    // length.
                    int widthOfBarcode = (int) (nextCode.length() * 2.31 * (screenWidth / (labelWidth * 8)))*8;
                    int heightOfBarcode = widthOfBarcode / 3;

                    try {
                        createBarcode(
                                child,
                                barcodeFormat,
                                nextCode,
                                widthOfBarcode,
                                heightOfBarcode,
                                1f,
                                1f,
                                true,
                                unitEntity.isRecursion(),
                                unitEntity.getRecursion_num());

                        unitEntity.setCode(formatBarcode(barcodeFormat, nextCode));
                    } catch (WriterException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // performClick runs the canvas click handler, which clears the selection backgrounds.
        canvasLayout.performClick();
    }

    /**
     * Adds one default template and PNG from assets to DEDICATED_DIR when none of the printer's
     * command type is there: a label template for type 1, a receipt template for type 0. The file
     * name depends on whether the device country is CN. All failures are swallowed.
     */
    private void copyDefaultTemplates() {
        try {
            File defaultDir = new File(StoragePaths.DEDICATED_DIR);
            if (!defaultDir.exists()) defaultDir.mkdirs();
            List<String> escTemplates = new ArrayList<String>();
            List<String> tscTemplates = new ArrayList<String>();
            File[] files = defaultDir.listFiles();
            // Each .plist is read for its type, and only a match with the printer's type counts.
            for (File f : files) {
                if (f.getName().contains(".plist")) {
                    try {
                        String type = PrinterParameterUtils.readPrinterType(f.getPath());

                        if ((getPrinterCommandType() == 0) && type.equals("ESC")) {
                            escTemplates.add("");

                        } else if ((getPrinterCommandType() == 1) && type.equals("TSC")) {
                            tscTemplates.add("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.e("mainActivity", "" + maxWidth);

            Locale locale = appContext.getResources().getConfiguration().locale;
            String country = locale.getCountry();
            // TSC 类型
            if (getPrinterCommandType() == 1) {
                // Type 1 is label mode; the label template is copied only when no label .plist
                // exists.
                if (tscTemplates.size() == 0) {
                    try {
                        InputStream is =
                                getAssets().open("DefaultTem/" + "20mmx10mm默认标签@1" + ".plist");
                        int length = is.available();
                        byte[] buffer = new byte[length];
                        is.read(buffer);
                        String content = new String(buffer, "utf8");
                        if (country.equals("CN")) {
                            TextFileWriter.writeFile(StoragePaths.DEDICATED_DIR, "20mmx10mm默认标签@1" + ".plist", content);
                        } else TextFileWriter.writeFile(StoragePaths.DEDICATED_DIR, "20mmx10mm Default Label @1" + ".plist", content);
                        is.close();

                        Bitmap bitMap =
                                BitmapFactory.decodeStream(
                                        getAssets().open("DefaultTem/" + "20mmx10mm默认标签@1" + ".png"));
                        BufferedOutputStream out;

                        if (country.equals("CN")) {
                            out =
                                    new BufferedOutputStream(
                                            new FileOutputStream(
                                                    new File(StoragePaths.DEDICATED_DIR + File.separator + "20mmx10mm默认标签@1" + ".png")));
                        } else {
                            out =
                                    new BufferedOutputStream(
                                            new FileOutputStream(
                                                    new File(
                                                            StoragePaths.DEDICATED_DIR
                                                                    + File.separator
                                                                    + "20mmx10mm Default Label @1"
                                                                    + ".png")));
                        }

                        bitMap.compress(Bitmap.CompressFormat.PNG, 80, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (getPrinterCommandType() == 0) {
                if (escTemplates.size() == 0) {
                    try {
                        InputStream is =
                                getAssets().open("DefaultTem/" + "58mm默认票据@1" + ".plist");
                        int length = is.available();
                        byte[] buffer = new byte[length];
                        is.read(buffer);
                        String content = new String(buffer, "utf8");
                        if (country.equals("CN")) {
                            TextFileWriter.writeFile(StoragePaths.DEDICATED_DIR, "20mmx10mm默认票据@1" + ".plist", content);
                        } else TextFileWriter.writeFile(StoragePaths.DEDICATED_DIR, "20mmx10mm Default bills @1" + ".plist", content);
                        is.close();

                        Bitmap bitMap =
                                BitmapFactory.decodeStream(
                                        getAssets().open("DefaultTem/" + "58mm默认票据@1" + ".png"));
                        BufferedOutputStream out;

                        if (country.equals("CN")) {
                            out =
                                    new BufferedOutputStream(
                                            new FileOutputStream(
                                                    new File(
                                                            StoragePaths.DEDICATED_DIR + File.separator + "20mmx10mm默认票据@1" + ".png")));
                        } else {
                            out =
                                    new BufferedOutputStream(
                                            new FileOutputStream(
                                                    new File(
                                                            StoragePaths.DEDICATED_DIR
                                                                    + File.separator
                                                                    + "20mmx10mm Default bills @1"
                                                                    + ".png")));
                        }

                        bitMap.compress(Bitmap.CompressFormat.PNG, 80, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Starts NetworkService, then binds the print service and waits for it on a cached thread
     * pool.
     */
    private void startGpService() {
        Intent intent = new Intent(this, NetworkService.class);
        startService(intent);
        WaitGpServiceAsyncTask task = new WaitGpServiceAsyncTask();
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private PrinterServiceConnection printerConnection;//实现连接打印服务的接口
    public static boolean isBusy = false;//多选模式：默认false
    private LinearLayout state;
    private LinearLayout preview;
    private LinearLayout settingLayout;
    private Button btn_shop;
    private LinearLayout scale;//缩放组layout
    private ImageButton qr_code;
    private ImageButton pdf_417;
    //直线、正方形、边框
    private ImageButton line;
    private ImageButton square;
    private ImageButton circular;
    private ImageButton tablerow;
    private Button preview_back;//预览返回按钮
    private Guide guideHelper;//首次启动引导
    // 绑定打印Service
    private void bindPrintService() {
        printerConnection = new PrinterServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        // Starting as well as binding keeps the service alive after this activity unbinds, until
        // it is stopped.
        startService(intent); // 启动打印服务
        bindService(intent, printerConnection, Context.BIND_AUTO_CREATE); // 绑定打印服务
    }
    private void openImagePicker() {
        startImagePick();
    }
    private void startImagePick() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1004);
    }
    private String photoName;//相册图片名称

    /**
     * Returns the crop file in CROP_DIR named by photoName, which createImageUri sets, so it must
     * be called after that.
     */
    private File getImageFile() {
        File file = new File(utils.StoragePaths.CROP_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(file, photoName);
        return file;
    }
    /**
     * 创建图片
     */
    private Uri createImageUri() {
        File file = new File(utils.StoragePaths.CROP_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        // The file name is the current time in ms plus .png. It is also recorded as the label's
        // background name, and the file is returned as a file URI for the crop output.
        photoName = System.currentTimeMillis() + ".png";
        file = new File(file, photoName);
        backgroundName = file.getName();
        printerParameter.setBackground(backgroundName);
        return Uri.fromFile(file);
    }
    /**
     * 解析偏移量
     */
    public int parseOffset(String offset){
        // Parses an offset where a minus may be typed alone: "-" gives 0, "-3" gives -3, "4" gives
        // 4. Digits after the first "-" are negated; other text throws NumberFormatException.
        int offsetValue = 0;
        if(offset.contains("-")){
            if(offset.equals("-")){
                offsetValue = 0 ;
            }else{
                offsetValue = -Integer.parseInt(offset.substring(offset.indexOf("-")+1));
            }
        }else{
            offsetValue = Integer.parseInt(offset);
        }
        return offsetValue;
    }
    /**
     * 获取底板图片。
     */
    public Bitmap captureBitmap(boolean backHomeState, Bitmap background) {
        // Renders the canvas to RGB_565 for previews and saved snapshots. With backHomeState and a
        // background, the background is left out of the render and restored. Portrait turns 90
        // degrees when directionNormal is true and 270 otherwise. Landscape is copied unchanged,
        // or turned 180 degrees when not normal.
        Log.e("mainActivity", "create a bitmap");
        int multiple=canvasHeightPx/labelHeight*6;//控制字体的缩放大小比例
        canvasLayout.buildDrawingCache();
        // 获取屏幕长和高
        int width = canvasLayout.getWidth();
        int height = canvasLayout.getHeight();
        if(backHomeState == true && background != null){
            canvasLayout.setBackgroundResource(0);
            canvasLayout.setBackgroundColor(Color.WHITE);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        if(backHomeState == true && background != null){
            canvasLayout.draw(canvas);
            canvasLayout.setBackgroundResource(0);
            canvasLayout.setBackground(new BitmapDrawable(getResources(), background));
        }else{
            canvasLayout.draw(canvas);
        }

        Matrix m = new Matrix();
        Bitmap newBitmap = bitmap ;
        if (isLandscape == false) {
            if(directionNormal == true) {
                //正向逆时针旋转坐标系90度
                m.setRotate(90);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }else {
                //反向逆时针旋转坐标系
                m.setRotate(270);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        } else {
            if(directionNormal == true) {
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }else {
                m.setRotate(180);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }
        return newBitmap;
    }

    /**
     * 条码打印的时候格式判断并进行处理，计算校验位
     */
    public String formatBarcode(BarcodeFormat format, String item_data){
        // Applies the check-digit steps of createBarcodeView for UPC-A, EAN-8 and EAN-13; other
        // formats come back unchanged.
        String barcode =item_data;
        if(format==BarcodeFormat.UPC_A){
            String code= BarcodeUtils.fixCheckDigit("0"+barcode);
            barcode= code.substring(1, code.length());
            System.out.println("???? code = "+barcode);
        }
        if(format==BarcodeFormat.EAN_8){
            barcode=BarcodeUtils.fixCheckDigitTrimmed("00000"+barcode);
        }
        if(format==BarcodeFormat.EAN_13){
            barcode= BarcodeUtils.fixCheckDigit(barcode);
        }
        return barcode;
    }
    //    初始化控件
    public void initViews() {
        // Runs first in onCreate. It sets appContext, instance and app, inflates the layout, binds
        // the views and listeners the rest of the class uses, and aliases the preview's panels.
        appContext = this;
        instance = MainActivity.this;
        app = (App) getApplication();
        setContentView(R.layout.activity_main);

        // 获得界面控件
        contentLayout = (LinearLayout) findViewById(R.id.template);
        contentLayout.setOnClickListener(this);
        mainLayout= (MLinearLayout)findViewById(R.id.ll_main);
        state = (LinearLayout) findViewById(R.id.state);
        state.setOnClickListener(this);
        preview = (LinearLayout) findViewById(R.id.preview);
        preview.setOnClickListener(this);
        settingLayout = (LinearLayout) findViewById(R.id.custom);
        settingLayout.setOnClickListener(this);
        printLayout = (RelativeLayout) findViewById(R.id.main_tab);
        printLayout.setOnClickListener(this);

        bottomRightLayout = (LinearLayout) findViewById(R.id.dot);

        mainPager = (ViewPager) findViewById(R.id.main_pager);
        pageOneFragment = new PageOneFragment();
        pageOneFragment.setOptionListener(MainActivity.this);
        pageTwoFragment = new PageTwoFragment();
        pageTwoFragment.setOptionListener(MainActivity.this);
        // The order added here is the pager's page order.
        fragments.add(pageOneFragment);
        fragments.add(pageTwoFragment);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mainPager.setAdapter(pagerAdapter);
        mainPager.setOnPageChangeListener(pagerAdapter);

        connectButton = (Button) findViewById(R.id.link_state);
        connectButton.setOnClickListener(this);
        btn_shop = (Button) findViewById(R.id.btn_shop);
        btn_shop.setOnClickListener(this);
        connectLayout = (RelativeLayout) findViewById(R.id.container);
        canvasLayout = (AbsoluteLayout) findViewById(R.id.layout);
        canvasLayout.setOnClickListener(this);
        codeLayout = (LinearLayout) findViewById(R.id.code);
        barCodeButton = (ImageButton) findViewById(R.id.bar_code);
        barCodeButton.setOnClickListener(this);
        qr_code = (ImageButton) findViewById(R.id.qr_code);
        qr_code.setOnClickListener(this);
        pdf_417 = (ImageButton) findViewById(R.id.pdf_417);
        pdf_417.setOnClickListener(this);
        graphicsLayout = (LinearLayout) findViewById(R.id.graphics);
        line = (ImageButton) findViewById(R.id.line);
        line.setOnClickListener(this);
        square = (ImageButton) findViewById(R.id.square);
        square.setOnClickListener(this);
        circular = (ImageButton) findViewById(R.id.circular);
        circular.setOnClickListener(this);
        buildPicturesButton= (ImageButton)findViewById(R.id.buildPictures);
        buildPicturesButton.setOnClickListener(this);
        tablerow= (ImageButton)findViewById(R.id.tablerow);
        tablerow.setOnClickListener(this);

        scale = (LinearLayout) findViewById(R.id.scale);
        scalePlusButton = (ImageButton) findViewById(R.id.scale_plus);
        scalePlusButton.setOnClickListener(this);
        scaleMinusButton = (ImageButton) findViewById(R.id.scale_de);
        scaleMinusButton.setOnClickListener(this);

        previewLayout = (LinearLayout) findViewById(R.id.activity_preview);
        preview_back = (Button) findViewById(R.id.preview_back);
        preview_back.setOnClickListener(this);
        previewImage = (ImageView) findViewById(R.id.pre_image);
        backgroundImage = (ImageView) findViewById(R.id.preview_image);
        modelText = (TextView) findViewById(R.id.tv_model);
        pageSizeText = (TextView) findViewById(R.id.tv_pageSize);
        loadingBar= (ProgressBar)findViewById(R.id.pb_loading_date);
        // The preview hides the panels beside the preview entry and stops the shop button.
        leftPanel = state;
        rightPanel = settingLayout;
        actionButton = btn_shop;
        mainLayout.setFocus(true);
    }

    /**
     * Handles the option pages' buttons. Opening any option closes the other pop-out groups. Any
     * option but select leaves multi-select and clears the selection backgrounds. Some options
     * only show a not-online toast.
     */
    @Override
    public void onOptionClick(int id) {
        // 处理各个分项
        if (id != R.id.main_option_code_button) {
            if (codeLayout.getVisibility() == View.VISIBLE) {
                codeLayout.setVisibility(View.GONE);
            }
        }
        if (id != R.id.main_option_graphics_button) {
            if (graphicsLayout.getVisibility() == View.VISIBLE) {
                graphicsLayout.setVisibility(View.GONE);
            }
        }
        if (id != R.id.main_option_scale_button) {
            if (scale.getVisibility() == View.VISIBLE) {
                scale.setVisibility(View.GONE);
            }
        }
        if (id != R.id.main_option_select_button) {
            if (isBusy) {  //除开多选 其他都会将多选模式置为false
                isBusy = false;
                pageTwoFragment.updateSelectIcon(isBusy);
                int count = canvasLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    canvasLayout.getChildAt(i).setBackgroundResource(0);
                }
            }
        }

        switch (id) {
            case R.id.main_option_text_button:  //文字组件
                if((!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected") && !FirstRunState.isChecked("first_connected_back") && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType") && !FirstRunState.isChecked("first_setting_receipt_width")
                        && !FirstRunState.isChecked("first_setting_back") &&FirstRunState.isChecked("first_click_text")) || (!FirstRunState.isChecked("first_setting_label_width")
                        && !FirstRunState.isChecked("first_setting_label_height")
                        && !FirstRunState.isChecked("first_setting_label_gap")
                        && !FirstRunState.isChecked("first_setting_label_size") && !FirstRunState.isChecked("first_setting_back") && FirstRunState.isChecked("first_click_text"))){
                    guideHelper.dismiss();
                    FirstRunState.clearCheck("first_click_text");
                }
                // The text comes back in onActivityResult with request 1000.
                Intent intent = new Intent(appContext, EditTextActivity.class);
                startActivityForResult(intent, 1000);
                break;
            case R.id.main_option_code_button:  //编码组件
                if (codeLayout.getVisibility() == View.VISIBLE) {
                    codeLayout.setVisibility(View.GONE);
                } else {
                    codeLayout.setVisibility(View.VISIBLE);
                    if((!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth")
                            && !FirstRunState.isChecked("first_bluetooth_connected") && !FirstRunState.isChecked("first_connected_back") && !FirstRunState.isChecked("first_setting")
                            && !FirstRunState.isChecked("first_setting_printType") && !FirstRunState.isChecked("first_setting_receipt_width")
                            && !FirstRunState.isChecked("first_setting_back") && !FirstRunState.isChecked("first_click_text")
                            && !FirstRunState.isChecked("first_text") &&FirstRunState.isChecked("first_click_code")) || (!FirstRunState.isChecked("first_setting_label_size")
                            && !FirstRunState.isChecked("first_setting_label_width")
                            && !FirstRunState.isChecked("first_setting_label_height") && !FirstRunState.isChecked("first_setting_label_gap")
                            && !FirstRunState.isChecked("first_setting_back")&&!FirstRunState.isChecked("first_click_text")
                            && !FirstRunState.isChecked("first_text") &&FirstRunState.isChecked("first_click_code"))){
                        FirstRunState.clearCheck("first_click_code");
                        guideHelper.dismiss();
                        barCodeButton.post(new Runnable() {
                            @Override
                            public void run() {
                                FirstRunState.guideText= getString(R.string.click_add_code);
                                FirstRunState.imageRes= R.mipmap.right_arrow;
                                FirstRunState.layoutRes= R.layout.first_cancel;
                                FirstRunState.cancelVisible= false;
                                FirstRunState.gravity= Guide.ABOVE;
                                FirstRunState.xOffset= 16;
                                FirstRunState.yOffset=-10;
                                FirstRunState.padding= -10;
                                showGuideView2(barCodeButton);
                            }
                        });
                    }
                }
                break;
            case R.id.main_option_graphics_button: //几何图形
                if (graphicsLayout.getVisibility() == View.VISIBLE) {
                    graphicsLayout.setVisibility(View.GONE);
                } else {
                    graphicsLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.main_option_scale_button: //缩放组
                if (scale.getVisibility() == View.VISIBLE) {
                    scale.setVisibility(View.GONE);
                } else {
                    scale.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.main_option_image_button:    //图片组件
                openImagePicker();
                break;
            case R.id.main_option_rotation_button:  //旋转多选、单选组件
                rotateSelected();
                break;
            case R.id.main_option_recovery_button: //回复模板
                reload();
                break;
            case R.id.main_option_delete_button:  //删除模板
                removeSelectedViews();
                break;
            case R.id.main_option_save_read_button:  //保存或读取模板
                // On API 23 and later the dialog opens only when PermissionUtils2.checkPermission
                // reports the permission granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean granted = PermissionUtils2.checkPermission(this, getString(R.string.str_write_storage), 1, 104, "android:write_external_storage", new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                    if (granted == true) {
                        showSaveReadDialog();
                    }
                } else {
                    showSaveReadDialog();
                }

                break;
            case R.id.main_option_scan_button:   //二维码扫描组件
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean granted = PermissionUtils2.checkPermission(this, getString(R.string.str_camera), 101, 103, "android:camera", new String[]{cameraPermission});
                    if (granted == true) {
                        startCaptureScan();
                    }
                } else {
                    startCaptureScan();
                }
                break;
            case R.id.main_option_excel_button:  //Excel
            case R.id.main_option_select_button:  //多选
            case R.id.main_option_aligin_button:
            case R.id.main_option_undo_button:
            case R.id.main_option_cloud_button:
                Toast.makeText(appContext, R.string.no_online, Toast.LENGTH_SHORT).show();
                break;
            case R.id.main_option_copy_button:
                openHelp();
                break;
        }
    }

    //表格添加在AbsoluteLayout中
    public void addTable(final int rows, final int columns) {
        // Builds a rows x columns table with "(row,col)" placeholder text and cell ids from
        // nextCellId, and appends its unit and view. The unit takes position and scale from the
        // new view (0, 0 and 1) and the font size from the first cell's text size in px.
        final DragTable table = new DragTable(appContext);  //表格的容器
        final List<TextView> textViewList = new ArrayList<>();
        final List<DataItem> cellItems = new ArrayList<DataItem>();

        for (int i = 0; i < rows; i++) {
            TableRow tableRow = new TableRow(appContext);  //添加每一行
            tableRow.setBackgroundColor(Color.WHITE);
            for (int j = 0; j < columns; j++) {
                final TextView cell = new TextView(appContext);
                cell.setId(nextCellId);  //设置cell的单元格ID
                cell.setBackgroundResource(R.drawable.shap);
                cell.setTextColor(Color.BLACK);
                cell.setText("(" + (i+1) + "," + (j+1) + ")" );
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                tableRow.addView(cell);  //把一个个cell添加到每一行中
                textViewList.add(cell);
                DataItem dataItem = new DataItem(nextCellId,cell.getText().toString().trim());
                cellItems.add(dataItem);
                nextCellId++;
            }
            tableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // setTextClick gets the cells made so far after each row; the last call covers them
            // all.
            table.setTextClick(textViewList);  //设置表格点击事件
            table.setDoubleClickListener(new DragTable.DoubleClickListener() {
                @Override
                public void onDoubleClick(View v) {
                    cells.clear();
                    items.clear();
                    showTableDialog(rows,columns,textViewList,table);
                }
            });
            table.addView(tableRow);    //表格添加一行，依旧是添加一行
        }
        table.setTag("TABLE");
        UnitEntity unitEntity = PrinterParameterUtils.createTableUnit(rows, columns, Math.round(table.getX()), Math.round(table.getY()), cellItems, (int) textViewList.get(0).getTextSize(),(int)table.getScaleX(),(int)table.getScaleY(),0.0F);
        printerParameter.getUnit().add(unitEntity);
        canvasLayout.addView(table);
    }

    /**
     * Edits a table's cell texts. cells gets every cell numbered from 1, items starts with row 1,
     * and the spinner switches rows through itemSelectedListener. OK writes cells back to the text
     * views in order.
     */
    public void showTableDialog(int rows, int columns, List<TextView> textViews, DragTable dragTable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        View view = View.inflate(appContext, R.layout.activity_changetable_item, null);
        Spinner spinner = (Spinner) view.findViewById(R.id.tableRow);
        uploadListView = (ListView) view.findViewById(R.id.tableData);

        List<String> rowList = new ArrayList<>();
        for (int i = 0; i < rows * columns; i++) cells.add(new DataItem(i + 1, textViews.get(i).getText().toString().trim()));
        for (int i = 0; i < rows; i++) rowList.add("第" + (i + 1) + "行");
        for (int i = 0; i < columns; i++) items.add(cells.get(i));

        columnCount = columns;
        tableAdapter = new TableChangeAdapter(items, 0, columns);
        uploadListView.setAdapter(tableAdapter);
        uploadListView.setOnItemClickListener(itemClickListener);

        ArrayAdapter adapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, rowList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(itemSelectedListener);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < textViews.size(); i++) textViews.get(i).setText(cells.get(i).text);
                dragTable.setTextClick(textViews);
            }
        });
        builder.show();
    }

    /**
     * Deletes any old timeData PNG of this name. Only during an upload, it then sends the .plist
     * and .png to the picked FTP directory and posts the PNG as "user_photo". A successful post
     * sends 1024, which uploads the background next; uploading is cleared after the attempt.
     */
    public void uploadTimeData(final int index, final String fileName) {

        File file = new File(StoragePaths.BASE_DIR + File.separator + "timeData" + File.separator + fileName + ".png");
        if (file.exists()) file.delete();
        if (uploading) {
            dataManager.enqueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        ftpClient = FtpManager.getInstance(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD, App.FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
                        ftpClient.setHandler(messageHandler);
                        ftpClient.uploadFileToDir(fileNames.get(index), StoragePaths.DEDICATED_DIR + File.separator + fileName + ".plist", printerType.toString(), false);
                        ftpClient.uploadFileToDir(fileNames.get(index), StoragePaths.DEDICATED_DIR + File.separator + fileName + ".png", printerType.toString(), true);

                        OkHttpClient client = new OkHttpClient();
                        File file = new File(StoragePaths.DEDICATED_DIR + File.separator + fileName + ".png");
                        if (file.exists()) {
                            System.out.println("文件存在，准备上传");
                            client.newBuilder()
                                    .connectTimeout(60, TimeUnit.SECONDS)
                                    .readTimeout(100, TimeUnit.SECONDS)
                                    .writeTimeout(60, TimeUnit.SECONDS)
                                    .build();

                            MultipartBody.Builder mb = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM);
                            mb.addFormDataPart("user_photo", file.getName(),
                                    RequestBody.create(MediaType.parse("image/png"), file));

                            String uploadUrl = "http://upload.example/php/uploadImage.php";

                            try {
                                RequestBody fileBody = mb.build();
                                Request request = new Request
                                        .Builder()
                                        .url(uploadUrl).post(fileBody).addHeader("charset", "utf-8")
                                        .build();
                                Response response = client.newCall(request).execute();
                                if (response.isSuccessful()) messageHandler.obtainMessage(1024).sendToTarget();
                            } catch (Exception ignored) {}
                            uploading = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds fontList. First come the built-in fonts listed in the arrays, up to the type
     * array's length. Then come files in FONT_DIR whose name and byte size match the font entry at
     * the same index in fontInfo. Those files are only read with storage permission.
     */
    public void loadFonts(List<TmpData> fontInfo) {
        fontList.clear();
        String[] typeName = getResources().getStringArray(R.array.text_type);
        String[] fontName = getResources().getStringArray(R.array.array_font_name);
        String[] showFontName = getResources().getStringArray(R.array.array_show_font_name);

        FontModel fontModel;
        File file = new File(StoragePaths.FONT_DIR);

        for (int i = 0; i < fontName.length; i++) {
            if (i < typeName.length) {
                fontModel = new FontModel.Builder().showName(showFontName[i]).fontName(fontName[i]).build();
                fontList.add(fontModel);
            }
        }
        if (PermissionUtils.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE") && file.exists()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                for (int j = 0; j < fontName.length; j++) {
                    // A font file is listed only when its length equals the fontSize expected for
                    // that name.
                    if (fontName[j].equals(files[i].getName()) && fontInfo.get(j).fontSize == files[i].length()) {
                        fontModel = new FontModel.Builder().showName(showFontName[j]).fontName(fontName[j]).build();
                        fontList.add(fontModel);
                        break;
                    }
                }
            }
        }
    }
    private MessageUtils.CommandType printerType;

    /**
     * Reads the print settings into fields, registers the response and status receivers, starts
     * the services, asks for permissions and loads fonts. With a saved Bluetooth printer and the
     * adapter on, it posts 1400 after one second to reconnect.
     */
    public void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE);
        // connect_type_position is set to 1 on every start; the link status handler later stores
        // the printer's type there.
        sp.edit().putInt("connect_type_position", 1).apply();

        printerType = BarcodeUtils.isReceiptMode(MainActivity.this) ? MessageUtils.CommandType.ESC : MessageUtils.CommandType.TSC;
        Log.e("mainActivity", BarcodeUtils.isReceiptMode(MainActivity.this) ? "true" : "false");
        algorithm = sp.getInt("algorithm", 0);
        directionNormal = (sp.getInt("direction", 0) == 0);
        isLoaded = sp.getBoolean("is_prompt", false);
        // Continuity is on when the stored value is 0; the default 1 means off.
        continuityOpen = (sp.getInt("is_open_continuity", 1) == 0);
        isLandscape = sp.getInt("print_direction", 0) == 0;

        IntentFilter filterResponse = new IntentFilter();
        filterResponse.addAction("action.device.receipt.response");
        filterResponse.addAction("action.device.label.response");
        registerReceiver(printResponseReceiver, filterResponse);
        startGpService();

        IntentFilter filter = new IntentFilter("action.connect.status");
        registerReceiver(connectStatusReceiver, filter);
        if (Build.VERSION.SDK_INT >= 21) {
            // Installing a VM policy with no checks replaces the default one, so file URIs such as
            // the crop output can be passed to other apps.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        // Only the camera permission is checked, but both permissions are requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasPermission(appContext, permissions[0])) {
            this.requestPermissions(permissions, 100);
        }
        loadFonts(FontInfoLoader.getTmpDataList());
        bluetoothAddress = sp.getString("twoInch_blu_address", "");
        bluetoothName = sp.getString("blu_name", "");
        // The reconnect runs after one second, and message 1400 then checks that the service is
        // bound.
        if (!bluetoothAddress.isEmpty() || !bluetoothName.isEmpty()) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StoragePaths.enabled = true;
                        messageHandler.obtainMessage(1400).sendToTarget();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Undoes the start-up: unbinds the print service, closes port 1, unregisters both receivers
     * and stops NetworkService. onDestroy calls it.
     */
    public void disconnectPrinter() {
        isVisible = false;
        if (printerConnection != null) {
            unbindService(printerConnection);
        }
        if (printerService != null) {
            try {
                printerService.closePort(1);
                app.linkState = App.DISLINK;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unregisterReceiver(printResponseReceiver);
        unregisterReceiver(connectStatusReceiver);

        Intent intent = new Intent(MainActivity.this, NetworkService.class);
        this.stopService(intent);
    }

    /**
     * True when any TEXT or BARCODE element's unit has numbering on; such labels print one per
     * job.
     */
    public boolean hasRecursiveUnit() {
        int cnt = canvasLayout.getChildCount();
        for (int i = 0; i < cnt; ++i) {
            View sub = canvasLayout.getChildAt(i);
            String label = (String) sub.getTag();
            if (label.equals("TEXT")) {
                if (printerParameter.getUnit().get(i).isRecursion()) {
                    return true;
                }
            } else if (label.equals("BARCODE")) {
                if (printerParameter.getUnit().get(i).isRecursion()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The preview capture: no background removal, and rotation as captureBitmap does it.
     */
    public Bitmap getLabelBitmap() {
        return captureBitmap(false, null);
    }

	private ImageButton shopButton, scalePlusButton, scaleMinusButton, previewBackButton;

	/**
	 * Handles results by request code: 101 and 102 retry after permission screens, 1004 and 1005
	 * bring pictures, 1006 scans, 1000 text, 1001 to 1003 codes, and 1007 bundled images. Each
	 * element added appends its unit and view together. A 950 result for request 950 closes the
	 * activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:

				// Back from the camera permission screen: the scan starts only if the permission
				// is now granted.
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
				if (data == null) {
					MessageUtils.showMessage(getApplicationContext(),
							getString(R.string.str_scan_error));
					return;
				}
				Bundle extras = data.getExtras();
				String scanResult = extras.getString("result");
				int type = extras.getInt("type");
				BarcodeFormat scannedFormat = BarcodeFormat
						.values()[type];

				// The scanned format's name without underscores maps to the app's index; unknown
				// names map to 0.
				applyCodeType(codeTypeIndex(scannedFormat.name().replace("_", "")));
				// A scanned format that is none of the app's own types (such as UPC-E or Data
				// Matrix) cannot be made here, so it is refused like a failed scan.
				if (barcodeFormat != scannedFormat) {
					MessageUtils.showMessage(getApplicationContext(),
							getString(R.string.str_scan_error));
					return;
				}

				int length = scanResult.length();
				int size = 0;
				int hWidth = 0;
				int type_size = 3;
				int height = 0;

				if (scannedFormat == BarcodeFormat.EAN_8) {
				}
				if (scannedFormat == BarcodeFormat.EAN_13) {
				}

				// The same size estimate as elsewhere: length * 2.31 * ratio, cut to an int and
				// times 8. QR is square and capped at half of 200 dp; other codes are a third as
				// high.
				hWidth = (int) (length * 2.31 * (screenWidth / (labelWidth * 8)));

				hWidth = 8 * hWidth;

				boolean hasText = true;
				if (scannedFormat == BarcodeFormat.QR_CODE) {
					hasText = false;
					size = (int) (DensityUtils.dpToPx(
							getApplicationContext(), 200) * 0.5);
					hWidth = Math.min(hWidth, size);
					height = hWidth;
				} else {
					height = hWidth / type_size;
				}

				BarcodeOptions options = new BarcodeOptions();
				ScalableImageView barcodeView = createBarcodeView(
						scannedFormat, scanResult, hWidth, height,
						1.0f, 1.0f, 0.0f, options, hasText);

				if (barcodeView != null) {
					// createBarcodeView filled in options.barcodeType through applyBarcodeType.
					String barCode = options.barcodeType;

					UnitEntity unit;
					if (barcodeFormat == BarcodeFormat.QR_CODE) {
						unit = PrinterParameterUtils.createQrcodeUnit(
								scanResult, 4, "L", "A", 0, 16, 16, " ",
								" ", MessageUtils.CommandType.TSC);
					} else {
						unit = PrinterParameterUtils
								.createBarcodeUnit(
										scanResult, barCode, 40, 1, 2, 0, 4,
										16, 16, " ", " ", false, -1);
					}
					// The unit and view are appended together, so their indexes stay equal.
					printerParameter.getUnit().add(unit);
					canvasLayout.addView(barcodeView);
				}
				break;
			case 1000:
				Log.e("mainActivity", data.getStringExtra("type"));

				// The text extras come from EditTextActivity; size defaults to 24 and style to 0.
				// The view starts at 0, 0, which the unit records too.
				final DragTextView textView = createTextView(
						data.getStringExtra("text"),
						data.getIntExtra("size", 24),
						data.getIntExtra("style", 0),
						data.getStringExtra("type"), 1,
						1, 0.0f);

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

				textView.setDoubleClickListener(new DragTextView.DoubleClickListener() {

					@Override
					public void onDoubleClick(View view) {

						showTextEditDialog(view, entity);
					}
				});
				canvasLayout.addView(textView);
				// Once the guide reaches the text step, the new text gets the explanation overlay.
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
					textView.post(new Runnable() {
						@Override
						public void run() {
							ui.helper.FirstRunState.guideText =getString(R.string.text_explanation);
							ui.helper.FirstRunState.imageRes = R.mipmap.left_arrow;
							ui.helper.FirstRunState.layoutRes = R.layout.first_cancel;
							ui.helper.FirstRunState.cancelVisible = true;
							ui.helper.FirstRunState.gravity = Guide.RIGHT;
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

					// The returned type is a spinner index for applyCodeType, which sets
					// barcodeFormat before createBarcode reads it.
					applyCodeType(type1);

					int length1 = barCodeString.length();
					// Width estimate: 8 digits with ratio 2 give (int)36.96 = 36, times 8 is 288
					// px, and the height is 96 px.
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

					// Sets barcodeFormat to QR, so the unit built is a QR unit.
					applyCodeType(6);

					if (TextUtils.isEmpty(qrcodeString)) {
						MessageUtils.showMessage(appContext,
								getString(R.string.str_please_input_content));
						break;
					}
					int qrcodeWidth = (int) (qrcodeString.length() * 2.31
							* (screenWidth / (labelWidth * 8)));
					qrcodeWidth = 8 * qrcodeWidth;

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
						MessageUtils.showMessage(appContext,
								getString(R.string.str_please_input_content));
						break;
					}

					int length2 = barCodeString.length();
					int barcodeWidth;
					if (length2 < 9) {
						// Short PDF417 content gets 41 * 8 = 328 px, the same fixed width as the
						// dialog.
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
			intent.putExtra("type", (BarcodeUtils.isReceiptMode(this)) ? "ESC"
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
			Intent qrCodeIntent = new Intent(this, EditBarCodeActivity.class);
			qrCodeIntent.putExtra("bar_string", 1002);
			startActivityForResult(qrCodeIntent, 1002);
			break;

		case R.id.pdf_417:
			Intent pdf417Intent = new Intent(this, EditBarCodeActivity.class);
			pdf417Intent.putExtra("bar_string", 1003);
			startActivityForResult(pdf417Intent, 1003);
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
			Intent customIntent = new Intent(appContext, CustomActivity.class);
			appContext.startActivity(customIntent);
			break;

		case R.id.tablerow:
			showTableDialog();
			break;

		case R.id.scale_plus:
			enlargeSelected();
			break;

		case R.id.scale_de:
			shrinkSelected();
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
			// temporaryLabelPending is cleared.
			if (file.exists() && temporaryLabelPending) {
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
				temporaryLabelPending = false;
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
		ui.helper.FirstRunState.resetChecks();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTemporarySaved = false;
		if (maxWidth == 1040 && keyCode == KeyEvent.KEYCODE_BACK) {
			showEditor();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long timeMillis = System.currentTimeMillis();
			if (timeMillis - lastBackTime > 2 * 1000) {
				Toast.makeText(appContext,
						getString(R.string.str_double_click_finish),
						Toast.LENGTH_SHORT).show();
				lastBackTime = timeMillis;
			} else {
				syncCanvasEntities();
				try {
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
				if (isTemporarySaved) {
					finish();
				}
			}
		}
		// Only back is consumed here; other keys, such as volume, go on as usual.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private ImageButton editButton;

	private ImageButton printButton;

	@Override
	protected void onNewIntent(Intent intent) {

		// first-run guide: point at the connect button
		if (!FirstRunState.isChecked("first_click_bluetooth")) {
			if (!FirstRunState.isChecked("first_in")) {
                if (!FirstRunState.isChecked("first_con_bluetooth")) {
                    if (!FirstRunState.isChecked("first_bluetooth_connected")) {
                        if (FirstRunState.isChecked("first_connected_back")) {
                            connectButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    FirstRunState.guideText = getString(R.string.it_turn_green);
                                    FirstRunState.imageRes = R.mipmap.top_arrow;
                                    FirstRunState.layoutRes = R.layout.first_cancel;
                                    FirstRunState.cancelVisible = true;
                                    connectButton.setClickable(false);
                                    FirstRunState.clearCheck("first_connected_back");
                                    FirstRunState.gravity = Guide.BELOW;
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
                                    FirstRunState.gravity = Guide.ABOVE;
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

		try {
			boolean showSizeGuide = false;
			// 0: receipt printer, otherwise label printer
			if (MainActivity.getPrinterCommandType() != 0) {
				showSizeGuide = !FirstRunState.isChecked("first_click_bluetooth")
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
				showSizeGuide = !FirstRunState.isChecked("first_click_bluetooth")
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
			if (showSizeGuide) {
				final LinearLayout setSiezAndModel = (LinearLayout) findViewById(R.id.setSiezAndModel);
				setSiezAndModel.post(new Runnable() {
					@Override
					public void run() {
						FirstRunState.guideText = getString(R.string.Setting_size);
						FirstRunState.imageRes = R.mipmap.top_arrow;
						FirstRunState.layoutRes = R.layout.first_cancel;
						FirstRunState.cancelVisible = true;
						FirstRunState.gravity = Guide.BELOW;
						FirstRunState.xOffset = 32;
						FirstRunState.yOffset = -30;
						FirstRunState.padding = 20;
						showGuideView2(setSiezAndModel);
					}
				});
			}
		} catch (Exception e) {

		}

		super.onNewIntent(intent);
		if (intent.getBooleanExtra("from_setting", false)) {
			StoragePaths.enabled = intent.getBooleanExtra("isConnectForMain", false);
			loadFonts(FontInfoLoader.getTmpDataList());
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// reload settings
					printerType = BarcodeUtils.isReceiptMode(appContext) ? MessageUtils.CommandType.ESC : MessageUtils.CommandType.TSC;
					algorithm = getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("algorithm", 0);
					directionNormal = (getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("direction", 0) == 0);
					isLandscape = (getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("print_direction", 0) == 0);
					try {
						if (MainActivity.getPrinterCommandType() != 0) {
							continuityOpen = getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).getInt("is_open_continuity", 1) == 0;
						} else {
							continuityOpen = true;
						}
					} catch (Exception e) {
					}
					Log.e("mainActivity", continuityOpen + "");
					// 设置完成后更新数据库
					LabelDatabaseHelper labelDatabaseHelper = new LabelDatabaseHelper(MainActivity.this);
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
					Intent viewIntent = new Intent();
					viewIntent.putExtra("fileName", file.getPath());
					viewIntent.putExtra("type", printerType == MessageUtils.CommandType.TSC ? "TSC" : "ESC");
					viewIntent.putExtra("from_model", true);
					try {
						loadLabelFromIntent(viewIntent);
					} catch (Exception e) {
						e.printStackTrace();
						loadLabelFromIntent(getIntent());
					}
				}
			}
		} else {
			loadLabelFromIntent(intent);
		}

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
					DialogHelper.showPermissionDialog(this, getString(R.string.str_write_storage),
							104);
				}
				break;
			}
			case 100: {
				// The second grant result is read as the storage write permission; a cancelled
				// request (no results) counts as not granted. Fonts are loaded whether or not it
				// was granted.
				if (grantResults.length < 2 || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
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
					DialogHelper.showPermissionDialog(this, getString(R.string.str_camera),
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
		if (app.linkState == App.LINKED)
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
			for (int i = 0; i < childCount; i++) {
				bottomRightLayout.getChildAt(i).setBackgroundResource(
						R.drawable.main_page_dot);
			}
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
			while (printerService == null) {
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
			printerService = GpService.Stub.asInterface(service);
			try {
				printerService.isUserExperience(true);
			} catch (RemoteException e) {
				Log.e("mainActivity", "参加用户体验异常！", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			printerService = null;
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
			View view = View.inflate(appContext, R.layout.activity_tablechange_item, null);
			TextView dataNum = (TextView) view.findViewById(R.id.data_num);
			TextView dataChange = (TextView) view.findViewById(R.id.data_change);
			dataNum.setText(items.get(position).number + ":");
			dataChange.setText(items.get(position).text);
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

		builder.setCallback(new GuideBuilder.GuideCallback() {
			@Override
			public void onShown() {
			}

			@Override
			public void onDismiss() {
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
										FirstRunState.gravity = Guide.ABOVE;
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
					FirstRunState.clearCheck("first_setting_back");
					final LinearLayout text_linear = (LinearLayout) findViewById(R.id.text_linear);
					FirstRunState.guideText = getString(R.string.click_add_text);
					FirstRunState.imageRes = R.mipmap.right_arrow;
					FirstRunState.layoutRes = R.layout.first_cancel;
					FirstRunState.cancelVisible = false;
					FirstRunState.gravity = Guide.ABOVE;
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
					FirstRunState.clearCheck("first_text");
					final LinearLayout code_linear = (LinearLayout) findViewById(R.id.code_linear);
					FirstRunState.guideText = getString(R.string.click_add_barcode);
					FirstRunState.imageRes = R.mipmap.right_arrow;
					FirstRunState.layoutRes = R.layout.first_cancel;
					FirstRunState.cancelVisible = false;
					FirstRunState.gravity = Guide.ABOVE;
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
					FirstRunState.clearCheck("first_barcode");
					FirstRunState.guideText = getString(R.string.first_label);
					FirstRunState.imageRes = R.mipmap.right_arrow;
					FirstRunState.layoutRes = R.layout.first_cancel;
					FirstRunState.cancelVisible = false;
					FirstRunState.gravity = Guide.ABOVE;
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
		FirstRunState.currentGuide = guideHelper;
	}
}
