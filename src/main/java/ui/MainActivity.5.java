package ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.handset.normal.R;
import database.LabelDatabaseUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import model.FontModel;
import model.PrinterParameter;
import model.UnitEntity;

import org.apache.commons.lang.ArrayUtils;

import ui.adapter.FontAdapter;
import ui.helper.FirstRunState;
import ui.helper.FontUtils;
import ui.helper.TextIncrementer;
import ui.view.DragTextView;
import ui.view.MLinearLayout;
import ui.view.ScalableImageView;
import utils.BarcodeUtils;
import utils.DensityUtils;
import utils.MessageUtils;
import utils.PrinterParameterUtils;

public class MainActivity extends FragmentActivity
		implements OnClickListener, PageOneFragment.OnOptionClickListener {
	protected static GpService printerService;// 标签打印机
	public static boolean enabled = true;
	private boolean continuityOpen = true;
    public String bluetoothAddress,bluetoothName;
    private MLinearLayout mainLayout;
    public List<DataItem> dataItems = new ArrayList<>();
    private PortParameters portParameters = new PortParameters();
    /** 一个数据bean模型 */
    public static class DataItem{
        public int number;
        public String text;

        public DataItem(int num, String txt) {
            number = num;
            text = txt;
        }
    }


	private static AbsoluteLayout canvasLayout; /* 画布 */
	public static Context appContext;
	public static PrinterParameter printerParameter; /* 打印机参数 */
	public static List<FontModel> fontList = new ArrayList<>(); /* 字体信息 */
	/** 当前条码类型 */
	private BarcodeFormat barcodeFormat;

    /** 打印按钮*/
    private RelativeLayout printLayout;
    private ImageButton imageButton;
    /** 当前打印的递归迭代次数 */
    private int connectedState;
    private boolean isEditing;

    class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// printerService is static, so every instance shares the connection; it is cleared
			// when the service goes away.
			printerService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			printerService = GpService.Stub.asInterface(service); // 标签打印机
			try {
				printerService.isUserExperience(true);
			} catch (RemoteException e) {
				Log.e("mainActivity", "参加用户体验异常！", e);
            }
		}
	}


    /**
     * Builds a new barcode element or re-renders an existing one, after bringing the check digit
     * in line with the format.
     */
    private void createBarcode(final View view, BarcodeFormat barcodeFormat, String data, int x, int y, float scaleX, float scaleY, boolean showFontStr, boolean needRecursive, final int delay){
        // 创建一个barcodeOptions类对象
        final BarcodeOptions barcodeOptions = new BarcodeOptions();
        // A UPC-A is an EAN-13 with a leading zero, so the zero is added to pass the same
        // check-digit routine used for EAN-13, then removed.
        if (barcodeFormat == BarcodeFormat.UPC_A){
            data = "0" + data;
            data = BarcodeUtils.fixCheckDigit(data);
            data = data.substring(1, data.length());
        }
        if (barcodeFormat == BarcodeFormat.EAN_8) {
            // Five zeros pad the EAN-8 digits before the check digit is fixed; the result is used
            // as returned, with no substring step as for UPC-A.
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
        // With no view, a new element and its unit are appended to the canvas and to
        // printerParameter. With an existing view, only its bitmap and number are redrawn, and no
        // unit is added.
        if (view == null) {
            // 创建条形码视图
            final ScalableImageView imageView = createBarcodeView(barcodeFormat, barcodeData, x, y, scaleX, scaleY, 0, barcodeOptions, showFontStr);
            if (imageView !=null){
                // 初始化图元
                UnitEntity unit;
                // Whether a QR unit or a linear unit is built depends on the activity's
                // barcodeFormat field, not on the format passed in.
                if (MainActivity.this.barcodeFormat == BarcodeFormat.QR_CODE){
                    unit = PrinterParameterUtils.createQrcodeUnit(barcodeData, 4, "L", "A", 0, 16, 16, " ", " ", MessageUtils.CommandType.TSC);
                    imageView.setTag("QRCODE");
                }else {
                    // barcodeType comes from the options that createBarcodeView received; this
                    // branch never calls applyBarcodeType itself.
                    unit = PrinterParameterUtils.createBarcodeUnit(barcodeData, barcodeOptions.barcodeType, 40, 1, 2, 0, 4, 16, 16, " ", " ", needRecursive, delay);
                    imageView.setTag("BARCODE");
                }
                // 添加到条形码列表
                printerParameter.getUnit().add(unit);
                // 添加到画布中
                canvasLayout.addView(imageView);
                resetCanvasBackgrounds();
                // 引导流程走到创建条形码时显示图元解释
                if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth") && !(FirstRunState.isChecked("first_bluetooth_connected")) && !FirstRunState.isChecked("first_connected_back") && !(FirstRunState.isChecked("first_setting")) && !FirstRunState.isChecked("first_setting_printType")
                        && !(FirstRunState.isChecked("first_setting_receipt_width")) && !FirstRunState.isChecked("first_setting_back") && !FirstRunState.isChecked("first_click_text") && !FirstRunState.isChecked("first_text") && !FirstRunState.isChecked("first_click_code") && !FirstRunState.isChecked("first_click_barcode") && (FirstRunState.isChecked("first_barcode"))
                        || !FirstRunState.isChecked("first_setting_label_size") && !FirstRunState.isChecked("first_setting_label_width") && !FirstRunState.isChecked("first_setting_label_height") && !FirstRunState.isChecked("first_setting_label_gap") && !FirstRunState.isChecked("first_click_text") && !FirstRunState.isChecked("first_text") && !FirstRunState.isChecked("first_click_code") && !FirstRunState.isChecked("first_click_barcode") && FirstRunState.isChecked("first_barcode")) {
                    // Posted so the guide runs after the view has been added to the canvas.
                    imageView.post(new Runnable() {
                        // 显示图元解释
                        @Override
                        public void run() {
                            FirstRunState.guideText = getString(R.string.text_explanation);
                            FirstRunState.imageRes = R.mipmap.left_arrow;
                            FirstRunState.layoutRes = R.layout.first_cancel;
                            FirstRunState.cancelVisible = true;
                            FirstRunState.gravity = 4;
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
            applyBarcodeType(barcodeFormat, barcodeOptions, imageView);
            Bitmap bitmap = createBarcodeBitmap(barcodeData, barcodeFormat,
                    x,
                    y,
                    imageView.getDegree(),
                    imageView.isShowContent());
            imageView.setImageBitmap(bitmap);
            imageView.setBarcodeNumber(barcodeData);
        }
    }

    /**
     * Edits a text element in a modal dialog. The view and the unit change only on confirm; back
     * discards everything.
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
        final EditText recur_num = (EditText)dialogView.findViewById(R.id.recur_num);
        final EditText editText = (EditText)dialogView.findViewById(R.id.edit);
        final DragTextView dragTextView = (DragTextView)view;
        Builder dialogBuilder = new Builder(MainActivity.this);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog= dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        String content = unit.getContent();
        final String recursionCount = "" +unit.getRecursion_num();
        // Single-element arrays let the anonymous listeners below change state that the confirm
        // handler reads.
        final String[] fontType= new String[]{unit.getFontType()};
        final boolean[] recursion = new boolean[]{unit.isRecursion()};
        final String recur_num_str = recursionCount;
        int fontsize = unit.getFontSize();

        final int[] fontStyle = new int[]{unit.getFontStyle()};
        // Bold is style 1; any other stored style starts as not bold.
        final boolean[] btnBoldFlag = new boolean[]{fontStyle[0]==1};
        // Input type 2 is InputType.TYPE_CLASS_NUMBER, which limits the count field to digits.
        recur_num.setInputType(2);
        if (recursion[0]){
            checkBox.setChecked(true);
            recur_num.setText(recur_num_str);
        }else {
            recur_num.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
        textView.setText(content);
        textView.setTextSize(fontsize);
        String applyedFontType = FontUtils.applyTypeface(appContext, fontType[0], btnBoldFlag[0],  textView);
        fontType[0] = applyedFontType;
        editText.setText(content);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that cannot be incremented turns the sequence option off, which also hides
                // the count field.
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
                    recur_num.setVisibility(View.VISIBLE);
                }else{
                    recursion[0] = false;
                    recur_num.setVisibility(View.GONE);
                }
            }
        });
        // The click listener fires after the box has already toggled, so an invalid text is
        // switched back off here. It checks the preview text, which afterTextChanged keeps equal
        // to the editor.
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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
                String sp = String.valueOf(MainActivity.this.pxToSp(MainActivity.appContext, textView.getTextSize()));
                editSize.setText(sp);
                Editable etext_size = editSize.getText();
                Selection.setSelection(etext_size, etext_size.length());
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                builder.setTitle(MainActivity.this.getString(R.string.str_edit_fontSize));
                builder.setView(fontView);
                builder.setPositiveButton(MainActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setTextSize(float) takes sp, matching the sp value put into the field
                        // above. The size is also kept as "font_size" in the "gprinter_sharedprf"
                        // preferences.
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

                        String localFontPath = FontUtils.applyTypeface(appContext, fontList.get(position).getFontName(),  btnBoldFlag[0], textView);
                        fontType[0] = localFontPath;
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
                // A blank count is read as "0", so the isEmpty test below never sees an empty
                // string.
                if (recur_num.getText().toString().trim().isEmpty()){
                    recursionNum = "0";
                } else {
                    recursionNum = recur_num.getText().toString().trim();
                }
                // 设置文本内容
                String text = editText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(appContext, getString(R.string.str_edit_content), Toast.LENGTH_SHORT).show();
                } else {
                    // 获取递增数字
                    if (recursion[0]) {
                        // An enabled sequence needs a count other than zero. A disabled sequence
                        // always stores 0.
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
                    // The view shows the preview text untrimmed, while the unit stores the trimmed
                    // editor text.
                    dragTextView.setText(textView.getText().toString());
                    // The size has a floor of 7 sp. The unit keeps it truncated to an int: 5.5
                    // becomes 7, and 9.6 becomes 9.
                    dragTextView.setTextSize(currentFontSize> 7 ?currentFontSize :7);
                    dragTextView.setFontStyle(style);
                    dragTextView.setFontType(fontTypeName);
                    Typeface typeface = FontUtils.loadTypeface(appContext, fontTypeName);
                    dragTextView.setTypeface(typeface, style);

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
        // An empty field counts as 0, so the first step gives 1 or -1.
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
            int num1 = num;
            editText.setText("" + num1);
        } else {
            Toast.makeText(appContext, getString(R.string.str_offset), Toast.LENGTH_SHORT).show();
        }
    }


	/** 设置条码打印的类型 */
	private void applyBarcodeType(BarcodeFormat barcodeFormat, BarcodeOptions barcodeOptions, ScalableImageView imageView) {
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
            // PDF_417 is tagged "QRCODE" like the QR code, keeping both 2D formats under one tag.
            imageView.setTag("QRCODE");
            break;
		default:
			// Formats not listed above are rejected.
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
		// here. DEVICE_ALREADY_OPEN also records the port as open before that close.
		if (result != GpCom.ERROR_CODE.SUCCESS) {
			if (result == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
				portParameters.setPortOpenState(true);
			}
			MessageUtils.showError(appContext, result);
			printerService.closePort(1);
		}
	}


	/**
	 * 保存图像到指定的位置
	 *
	 * @param dir      保存路径
	 * @param fileName 文件名
	 */
	private void saveBitmap(String dir, String fileName) {
		// Any failure is only printed, and then message 1200 is not sent. PNG is lossless, so the
		// quality value 100 has no effect.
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
			// Message 1200 carries the captured bitmap to the handler.
			messageHandler.obtainMessage(1200, bitmap).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendLabelData(Vector<Byte> datas, MessageUtils.CommandType commandType) {
		int rel;
		try {
			// The queued bytes are unboxed and Base64-encoded, because the service takes commands
			// as a string. Base64.DEFAULT inserts line breaks.
			final String base64 = Base64.encodeToString(ArrayUtils.toPrimitive(datas.toArray(new Byte[datas.size()])), Base64.DEFAULT);
			if (commandType == MessageUtils.CommandType.TSC) {
				rel = printerService.sendLabelCommand(1, base64);
			} else if (commandType == MessageUtils.CommandType.ESC) {
				rel = printerService.sendEscCommand(1, base64);
			} else {
				// Any command type other than TSC or ESC sends nothing: it posts 1010, clears the
				// job state and takes code 1 as the result.
				messageHandler.obtainMessage(1010).sendToTarget();
                isEditing = false;
                connectedState = 0;
				rel = 1;
			}
			// The service's return value is used as an ordinal index into ERROR_CODE; a value
			// outside the enum's range throws, and the catch below then resets the job state.
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
			if (r != GpCom.ERROR_CODE.SUCCESS) {
				String error = GpCom.getErrorText(r);
				final Message msg = Message.obtain();
				msg.what = 1020;
				Bundle data1 = new Bundle();
				data1.putString("error_code", error);
				msg.setData(data1);
				messageHandler.sendMessage(msg);
                connectedState = 0;
                isEditing = false;
                mainLayout.setFocus(true);
            } else {
				// On success there are three paths: continuous mode only counts down, sequence
				// mode counts down and sends the next job, and a plain job waits out the printing
				// before re-enabling the print button.
				if (continuityOpen){
                    connectedState--;
                    Log.e("mainActivity", "当前线程：" + Thread.currentThread().getName());
                }else if (hasRecursiveUnit()){//打印连续递减序号执行的方法
                    connectedState--;
                    Log.e("mainActivity", "当前线程：" + Thread.currentThread().getName());
                    // 500 ms pause between sequence jobs; the next job is sent only while jobs
                    // remain and the command type is TSC, so ESC jobs stop after one.
                    Thread.sleep(500);
                    if (connectedState > 0 && commandType == MessageUtils.CommandType.TSC){
                        sendPrintJob();//执行方法
                    }
                }else
                {
                    Map options = LabelDatabaseUtil.loadPrintSettings(this);
                    // 强制睡眠到打印完成
                    Thread.sleep((connectedState + Integer.parseInt((String) options.get("gap")))*380);
                    // 开启打印按钮重新打印
                    printLayout.setClickable(true);
                    connectedState = 0;
                    Log.e("mainActivity", "恢复打印按钮,间距为" + Integer.parseInt((String) options.get("gap")));
                }
            }

		} catch (Exception e) {
			e.printStackTrace();
            connectedState = 0;
            isEditing = false;
            mainLayout.setFocus(true);
		}finally {
            // Runs on every path, including the failure paths; focus and editing come back only
            // once no jobs remain.
            if (connectedState <= 0){
                mainLayout.setFocus(true);
                isEditing = false;
            }
            Log.e("mainActivity", "每次执行的方法");
            // Message 1008 with arg1 = 1 is posted after every send attempt, whether it succeeded
            // or not.
            messageHandler.obtainMessage(1008, 1, 0).sendToTarget();
		}
	}

	class TableChangeAdapter extends BaseAdapter {
	    List<DataItem> items;
        public TableChangeAdapter(List<DataItem> list, int columnChange, int dataChange){
            this.items = list;
            this.changeIndex = dataChange;
            this.changeColumn = columnChange;

        }
        int changeIndex;
        int changeColumn;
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
            // A new row is inflated for every call, and convertView is not reused.
            convertView = View.inflate(appContext, R.layout.activity_tablechange_item, null);
            TextView data_num = (TextView) convertView.findViewById(R.id.data_num);
            TextView data_change = (TextView) convertView.findViewById(R.id.data_change);
            // Each row shows the item's number followed by a colon, then its text.
            data_num.setText(items.get(position).number + ":");
            data_change.setText(items.get(position).text);
            return convertView;
        }
    }

	class UploadFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return MainActivity.this.fileNames.size();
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
		public View getView(int position, View contentView, ViewGroup parent) {
			contentView = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
			TextView textView = (TextView)contentView.findViewById(R.id.UploadFileName);
			textView.setText(MainActivity.this.fileNames.get(position));
			return contentView;
		}
	}
}
