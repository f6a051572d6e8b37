package ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.PropertyListFormatException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.handset.normal.R;
import database.LabelDatabaseHelper;
import database.LabelDatabaseUtil;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import model.PrinterParameter;
import model.UnitEntity;
import org.xml.sax.SAXException;
import ui.view.ScalableImageView;

import utils.App;
import utils.DensityUtils;
import utils.EditTextUtils;
import utils.MessageUtils;
import utils.MessageUtils.CommandType;
import utils.PermissionUtils2;
import utils.PrinterParameterUtils;

public class MainActivity extends FragmentActivity
        implements View.OnClickListener, PageOneFragment.OnOptionClickListener {

    /**
     * Static, so it is shared by every instance of this activity and replaced whenever a template
     * is loaded or reset.
     */
    public static PrinterParameter printerParameter;

    // Bitmap类
    private Bitmap imageBitmap;
    public Bitmap backgroundBitmap;

    private int labelWidth;
    private int labelHeight;
    /**
     * Static, and read by the barcode size estimate. It is set whenever a label is loaded.
     */
    private static int screenWidth;
    private int canvasHeightPx;

    // 模板
    private static TextView pageSizeText;
    private static TextView modelText;

    private CommandType printerType;

    // 复制
    private int copies = 1;
    // ESC 自定义保存
    private boolean isCustomSave;

    /**
     * Defaults until a TSC template or the tscsetting table supplies values.
     */
    private int density = 7;
    private int gap = 2;

    private int algorithm;

    // 从文件打开
    private boolean fromFile = false;
    // TSC | ESC 切换
    private boolean forceReset = false;

    protected static GpService printerService;
    public static boolean enabled = true;
    private boolean isPrinterReady;

    // 当前保存的文件名
    private static String currentFileName = "";
    // 画布水平|竖直显示
    private boolean isLandscape;

    public static Context appContext;
    private LinearLayout rightPanel;
    public String bluetoothAddress;

    public String backgroundName = "";

    private App app;

    private static AbsoluteLayout canvasLayout;
    private RelativeLayout connectLayout;

    private Uri imageUri;

    private ImageButton imageButton;
    private Button connectButton;

    // 条码
    private BarcodeFormat barcodeFormat;
    /**
     * -1 means the current barcode format has no fixed length.
     */
    private int expectedLength;
    private String barcodeHint = "";

    /**
     * Inflates a new row on every call without reusing convertView. getItem and getItemId return
     * fixed placeholders.
     */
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
            View contentView = View.inflate(MainActivity.appContext, R.layout.activity_uploaddirectory_item, null);
            TextView uploadFileName = (TextView) contentView.findViewById(R.id.UploadFileName);
            uploadFileName.setText(fileNames.get(position));
            return contentView;
        }
    }


    /**
     * When the result intent carries no URI, the previously stored imageUri is used. Request 1004
     * starts a crop whose result arrives as 1005.
     */
    private void handlePictureResult(int requestCode, int resultCode, Intent data) {
        Uri tempUri = null;
        if (data != null) {
            tempUri = data.getData();
        }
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
                // 1005 reads the picture from getImageFile(), not from the returned URI, so this
                // output location must be that file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
                startActivityForResult(intent, 1005);
                break;

            case 1005:
                try {
                    ScalableImageView imageView = new ScalableImageView(this, canvasLayout);
                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) new AbsoluteLayout.LayoutParams(
                            canvasLayout.getWidth(), AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                            0, 0);
                    imageView.setLayoutParams(layoutParams);

                    Uri uri = Uri.fromFile(getImageFile());
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    imageBitmap = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    // 1 binarizes and 2 dithers; any other value keeps the decoded bitmap
                    // unchanged.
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

    private void openPrinterPort(int type, String params, int mode) throws RemoteException {
        // A port in state 2 is closed before reopening, and linkState is reset to 0. A failed
        // close is only logged, and the open below is still attempted.
        if (app.linkState == 2 && printerService != null) {
            try {
                printerService.closePort(1);
                connectButton.setBackgroundResource(R.mipmap.disconn);
                app.linkState = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //连接状态判断
        if (isPortConfigured()) {
            // Port 1, the same one closed above.
            int rel = printerService.openPort(1, type, params, mode);
            // The int returned by openPort is used as an ordinal into GpCom.ERROR_CODE.values(),
            // so it must lie within that enum's range.
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
            handlePrintError(r);
        }
    }


    /**
     * A "fileName" extra takes precedence over "plist", and only it sets fromFile. With no file
     * name, the canvas is sized from stored settings, and the parameter is rebuilt only on a type
     * change or forceReset.
     */
    private void loadLabelFromIntent(Intent intent) {
        // 判断是来自于TSC还是ESC
        String plistFileName = intent.getStringExtra("plist");
        String templateType = intent.getStringExtra("type");
        // TSC模板
        String tscFileName = intent.getStringExtra("fileName");
        // 模板名称
        String name = intent.getStringExtra("NAME");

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

            canvasLayout.removeAllViews();

            isPrinterReady = true;
            try {
                if ("ESC".equalsIgnoreCase(templateType)) {
                    canvasLayout.setBackgroundColor(Color.WHITE);
                    // If loading below throws, this default stays in printerParameter and its
                    // units are drawn.
                    printerParameter = PrinterParameterUtils.createEscParameter(this);
                    // 加载打印参数
                    printerParameter = PrinterParameterUtils.loadEscParameter(this, fileName);
                    // 复位参数
                    labelWidth = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth());
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    screenWidth = (int) DensityUtils.toPixels(this, labelWidth * 8);
                    connectLayout.getLayoutParams().width = screenWidth;
                    connectLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

                    LabelDatabaseHelper labelDatabaseHelper = new LabelDatabaseHelper(MainActivity.this);
                    SQLiteDatabase escDatabase = labelDatabaseHelper.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("width", labelWidth);
                    // No where clause, so every row of escsetting gets the width.
                    escDatabase.update("escsetting", values, null, null);
                    escDatabase.close();
                    labelDatabaseHelper.close();

                    canvasLayout.getLayoutParams().width = screenWidth;
                    canvasLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

                    copies = Integer.parseInt(printerParameter.getOptionalCommand().getCopies().getN());

                    modelText.setText(getString(R.string.str_model));
                    modelText.append(getString(R.string.str_esc));
                } else {
                    if ("TSC".equalsIgnoreCase(templateType)) {
                        printerParameter = PrinterParameterUtils.createDefaultTscParameter(this);
                        // 加载打印模板
                        printerParameter = PrinterParameterUtils.loadPrinterParameter(this, fileName);

                        // apply() updates the in-memory preferences at once, so the read below
                        // sees this value. isLandscape is true exactly when isPaperDirection() is
                        // true.
                        if (printerParameter.isPaperDirection()) {
                            getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putInt("print_direction", 0).apply();
                        } else {
                            getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putInt("print_direction", 1).apply();
                        }

                        isLandscape = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("print_direction", 0) == 0;
                        if (printerParameter != null) {
                            // 添加背景
                            if (!TextUtils.isEmpty(printerParameter.getBackground())) {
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
                            connectLayout.setBackgroundResource(R.drawable.simple_label_background);
                            labelWidth = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth());
                            labelHeight = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getHeight());
                            // 复位基本参数
                            copies = Integer.parseInt(printerParameter.getOptionalCommand().getCopies().getN());
                            density = Integer.parseInt(printerParameter.getOptionalCommand().getDensity().getN());
                            gap = Integer.parseInt(printerParameter.getOptionalCommand().getGap().getM());
                            screenWidth = (int) DensityUtils.toPixels(this, labelWidth * 8);
                            canvasHeightPx = (int) DensityUtils.toPixels(this, labelHeight * 8);
                            LabelDatabaseHelper labelDatabaseHelper = new LabelDatabaseHelper(MainActivity.this);
                            SQLiteDatabase tscDatabase = labelDatabaseHelper.getReadableDatabase();
                            ContentValues values = new ContentValues();
                            List<String> allSize = LabelDatabaseUtil.getAllSizes(MainActivity.this);
                            Log.e("mainActivity", allSize.size() - 1 + "");
                            String str = "";
                            if (TextUtils.isEmpty("" + labelWidth)) {
                                labelWidth = 30;
                            }
                            if (TextUtils.isEmpty("" + labelHeight)) {
                                labelHeight = 30;
                            }
                            str = String.format("%sx%s", labelWidth, labelHeight);
                            // "size" stores the index into all_size. A new size is appended, so
                            // its index is size() - 1.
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
                            // Joined with a trailing separator, e.g. "40x30|50x30|".
                            for (String aSize : allSize) {
                                sb.append(aSize);
                                sb.append("|");
                            }
                            values.put("all_size", sb.toString());
                            // No where clause, so every row of tscsetting is overwritten.
                            tscDatabase.update("tscsetting", values, null, null);


                            tscDatabase.close();
                            labelDatabaseHelper.close();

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
                labelWidth = LabelDatabaseUtil.getEscWidth(this);
                // -1 marks no fixed height: the ESC canvas uses MATCH_PARENT, and the size text
                // falls back to the measured height.
                labelHeight = -1;
                // Keeps existing units unless there is no parameter, it is not ESC, or forceReset
                // is set; otherwise only the optional command is refreshed.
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
                DisplayMetrics dm = getResources().getDisplayMetrics();
                screenWidth = (int) DensityUtils.toPixels(this, labelWidth * 8);
                connectLayout.getLayoutParams().width = screenWidth;
                connectLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;

                canvasLayout.getLayoutParams().width = screenWidth;
                canvasLayout.getLayoutParams().height = ActionBar.LayoutParams.MATCH_PARENT;
                modelText.setText(getString(R.string.str_model) + getString(R.string.str_esc));

            } else if (this.printerType == CommandType.TSC) {

                int[] size = LabelDatabaseUtil.getTscSize(this);
                labelWidth = size[0];
                labelHeight = size[1];
                // Keeps existing units unless there is no parameter, it is not TSC, or forceReset
                // is set.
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
                // With several rows, the last row's density and gap win.
                if (c.moveToFirst()) {
                    do {
                        density = c.getInt(0);
                        gap = c.getInt(1);

                    } while (c.moveToNext());

                }
                c.close();
                tscDatabase.close();
                labelDatabaseHelper.close();
                screenWidth = (int) DensityUtils.toPixels(this, labelWidth * 8);
                canvasHeightPx = (int) DensityUtils.toPixels(this, labelHeight * 8);
                connectLayout.getLayoutParams().width = screenWidth;
                connectLayout.getLayoutParams().height = canvasHeightPx;

                canvasLayout.getLayoutParams().width = screenWidth;
                canvasLayout.getLayoutParams().height = canvasHeightPx;

                modelText.setText(getString(R.string.str_model) + getString(R.string.str_tsc));
            }
            connectLayout.requestLayout();
            canvasLayout.requestLayout();
        }

        // Units are drawn only after loading from a file. Clearing the flag keeps a later call
        // from adding them twice.
        if (isPrinterReady) {
            for (UnitEntity unit : printerParameter.getUnit()) {
                addTemplateElement(unit);
            }
            isPrinterReady = false;
        }

        // getMeasuredHeight reflects the last completed layout pass; the requestLayout calls above
        // have not run yet.
        pageSizeText.setText(getString(R.string.str_page_size) + labelWidth +
                " x " + (labelHeight <= 0 ? (int) DensityUtils.fromPixels(this, canvasLayout.getMeasuredHeight()) : labelHeight));
    }

    /**
     * Keeps the bitmap so it can be recycled when the background is cleared.
     */
    private void setLabelBackground(Bitmap bitmap) {
        canvasLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
        backgroundBitmap = bitmap;
    }

    /**
     * A null view adds nothing. Otherwise it is drawn as a fixed 150 x 150 image at the origin,
     * and its unit is added alongside.
     */
    private void addGraphic(View graphView, int wrap, int result, int horizontal, int degree) {
        if (graphView != null) {
            Bitmap bitmap = MainActivity.viewToBitmap(graphView);
            ScalableImageView imageView = new ScalableImageView(MainActivity.appContext, canvasLayout);
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) new AbsoluteLayout.LayoutParams(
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
                    .createGraphUnit(degree, wrap, result, horizontal, templatePosX, templatePosY);
            printerParameter.addUnit(newPicture);
        }
    }


    private void showBarcodeDialog(final View backgroundImage, final BarcodeFormat format) {
        View barcodeLayout = View.inflate(this, R.layout.dialog_add_barcode, null);
        final EditText barcodeEdit = (EditText) barcodeLayout.findViewById(R.id.etBarcode);
        // 印刷文字描述
        final CheckBox showText = (CheckBox) barcodeLayout.findViewById(R.id.cb_showDescText);
        final CheckBox change_bar_recursion = (CheckBox) barcodeLayout.findViewById(R.id.change_bar_recursion);
        final EditText change_bar_recursion_edit = (EditText) barcodeLayout.findViewById(R.id.change_bar_recursion_edit);
        // 类型列表
        Spinner barcodeType = (Spinner) barcodeLayout.findViewById(R.id.dialogBarSpinner);
        // 取消|确认按钮
        Button cancel = (Button) barcodeLayout.findViewById(R.id.dialogBarBack);
        final Button sure = (Button) barcodeLayout.findViewById(R.id.dialogBarSure);

        // One-element array so the anonymous click listener below can use the entity that the loop
        // finds.
        final UnitEntity[] recursionEntity = {null};

        change_bar_recursion_edit.setVisibility(View.GONE);
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View view = canvasLayout.getChildAt(i);
            // Matches by identity, not by tag alone. Every canvas child must carry a tag, because
            // the tag is dereferenced here.
            if (view.getTag().equals("BARCODE") && view == backgroundImage) {
                // The child index is reused as an index into printerParameter.getUnit(), which
                // holds only while canvas children and units are added in the same order, one unit
                // per view.
                recursionEntity[0] = printerParameter.getUnit().get(i);
                break;
            }

        }


        change_bar_recursion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    change_bar_recursion_edit.setVisibility(View.VISIBLE);
                } else {
                    change_bar_recursion_edit.setVisibility(View.GONE);
                }
            }
        });


        // Only an initial keyboard type; the type-specific setup below overrides it.
        if (format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13
                || format == BarcodeFormat.UPC_A
                || format == BarcodeFormat.ITF || format == BarcodeFormat.CODE_39) {
            barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            barcodeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        int position = 0;
        final ScalableImageView imageView = (ScalableImageView) backgroundImage;
        //恢复选中项
        if (recursionEntity[0].isRecursion()) {
            change_bar_recursion.setChecked(true);
            change_bar_recursion_edit.setText("" + recursionEntity[0].getRecursion_num());
        } else {
            change_bar_recursion.setChecked(false);
        }

        if (backgroundImage != null) {
            showText.setChecked(imageView.isShowContent());
            String barcodeNumber = imageView.getBarcodeNumber();
            Log.e("mainActivity", "scalableImageView.getBarcodeNumber()=" + imageView.getBarcodeNumber());
            if (format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13
                    || format == BarcodeFormat.UPC_A) {
                // Drops the last character of the stored number, e.g. a 13-character value shows
                // as 12 with the cursor at 12. Expects a non-empty number.
                barcodeEdit.setText(barcodeNumber.substring(0, barcodeNumber.length() - 1));
                barcodeEdit.setSelection(imageView.getBarcodeNumber().length() - 1);
            } else {
                barcodeEdit.setText(barcodeNumber);
                barcodeEdit.setSelection(barcodeNumber.length());
            }
            position = codeTypeIndex(imageView.getBarcodeType());
        }

        barcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int 位置, long l) {
                applyCodeType(位置);
                barcodeEdit.setHint(barcodeHint);
                // Re-applies the input rules whenever the type changes, because applyCodeType
                // replaces barcodeFormat and expectedLength.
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
                    EditTextUtils.applyInputLimit(MainActivity.this, barcodeEdit, 1, 30);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same setup as the spinner listener, run now so barcodeFormat, expectedLength and
        // barcodeHint are set before the dialog shows. The listener may repeat it when the spinner
        // first lays out.
        applyCodeType(position);
        barcodeType.setSelection(position);
        barcodeEdit.setHint(barcodeHint);
        // -1 means no fixed length. Otherwise input is limited to exactly expectedLength
        // characters on a numeric keyboard.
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
            EditTextUtils.applyInputLimit(MainActivity.this, barcodeEdit, 1, 30);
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
                        // The LengthFilter only caps the maximum, so shorter input for a
                        // fixed-length format gets this far and is rejected here.
                        if (expectedLength != -1 && contents.length() != expectedLength) {
                            MessageUtils.showMessage(MainActivity.appContext,
                                    getString(R.string.str_please_input_length_content));
                            return;
                        }
                        imageView.setShowContent(showText.isChecked());

                        // 条码宽度按内容长度估算，高度取宽度的三分之一
                        int labelLengthTarget = (int) (contents.length() * 2.31 * (screenWidth / (labelWidth * 8)));
                        labelLengthTarget = (labelLengthTarget * 8);
                        int height = labelLengthTarget / 3;
                        if (change_bar_recursion.isChecked()) {
                            // An empty step value keeps the dialog open and leaves the entity
                            // unchanged.
                            if (!(change_bar_recursion_edit.getText().toString().trim().isEmpty())) {
                                recursionEntity[0].setRecursion(true);
                                recursionEntity[0].setRecursion_num(Integer.parseInt(change_bar_recursion_edit.getText().toString().trim()));
                                createBarcode(backgroundImage, barcodeFormat, contents, labelLengthTarget, height, 1f, 1f, showText.isChecked(), true, Integer.parseInt(change_bar_recursion_edit.getText().toString().trim()));
                            } else {
                                Toast.makeText(appContext, "请输入递变量", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } else {
                            recursionEntity[0].setRecursion(false);
                            recursionEntity[0].setRecursion_num(-1);
                            // 更新条码内容
                            createBarcode(backgroundImage, barcodeFormat, contents, labelLengthTarget, height, 1f, 1f, showText.isChecked(), false, -1);
                        }

                        // 更新条码编码缓存
                        String encoded = formatBarcode(barcodeFormat, contents);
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


}
