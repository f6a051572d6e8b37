/*
 * Lets the user pick a barcode type, enter a value and preview it, then returns the value to the
 * caller as an activity result. The "bar_string" extra picks the mode: 1001 for a one-dimensional
 * code with optional incrementing, 1002 for QR text, 1003 for text with no preview. selectType
 * sets the shared allowedChars, limit, hint and format fields from typeIndex, and the edit box,
 * the input dialog, the live preview and the confirm check all read them. Drawing goes from
 * renderBarcode through createBarcodeView to encodeBitmap, which turns a ZXing BitMatrix into a
 * Bitmap shown in barcodeLayout.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.handset.normal.R;

import java.util.HashMap;
import java.util.Map;

import tool.Logger;

import ui.view.ScalableImageView;

import utils.BarcodeUtils;
import utils.DensityUtils;
import utils.EditTextUtils;
import utils.MessageUtils;

/**
 * 编辑条形码的Activity
 *
 */
public class EditBarCodeActivity extends RootActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = EditBarCodeActivity.class.getSimpleName();

    private Button typeButton;
    private Spinner typeSpinner;
    private Button variableButton;
    private Button backButton;
    private Button sureButton;
    private Button sureTwoButton;
    private LinearLayout bottomLayout;
    private AbsoluteLayout barcodeLayout;
    /**
     * Stays 1001 until initViews reads the caller's extra; 1001, 1002 and 1003 each select
     * different visible controls, preview rules and result extras.
     */
    private int mode = 1001;

    /**
     * 条形码编辑框
     */
    private EditText barcodeEdit;

    /**
     * 允许递增
     */
    private CheckBox recursionCheck;
    /**
     * 递增次数
     */
    private EditText recursionEdit;

    private String allowedChars;
    private BarcodeFormat format;
    /**
     * Required character count for fixed-length types, or -1 for variable-length ones; only
     * selectType sets it.
     */
    private int limit;
    private final int defaultLimit = 100;

    private int position = 0;
    /**
     * Spinner position of the current type; it is sent to and received from BarTypeActivity, and
     * selectType is called with it.
     */
    private int typeIndex = 0;
    /**
     * Shared with selectType, which overwrites it on each call; read by the edit box and the input
     * dialog.
     */
    String hint = "";

    /**
     * Returns null after showing a message when the format is null or a fixed-digit format fails
     * the allowedChars check; otherwise it returns a bitmap, which is blank when ZXing rejects the
     * content.
     */
    private Bitmap encodeBitmap(String contents, BarcodeFormat barCodeFormat, int reqWidth, int reqHeight, float degree) {
        Bitmap bitmap = null;

        if (barCodeFormat == null) {
            MessageUtils.showMessage(this, getString(R.string.str_barcode_error));
            return bitmap;
        } else {
            // Only these four numeric formats get the character check; CODE_39, CODE_128 and
            // QR_CODE go straight to encoding.
            if ((barCodeFormat == BarcodeFormat.EAN_8) || (barCodeFormat == BarcodeFormat.EAN_13)
                    || (barCodeFormat == BarcodeFormat.UPC_A) || (barCodeFormat == BarcodeFormat.ITF)) {
                if (!BarcodeUtils.matchesRegex(contents, allowedChars)) {
                    MessageUtils.showMessage(this, getString(R.string.str_barcode_number_error));
                    return bitmap;
                }
            }
        }

        // Hints passed to the writer: UTF-8 text, the lowest QR error-correction level and a
        // one-module margin.
        Map hints = new HashMap(3);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // 编码
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L); // 容错级别
        hints.put(EncodeHintType.MARGIN, 1); // 设置外边框大小

        BitMatrix matrix = null;
        try {
            // If encode throws, matrix stays null and the loop below paints every pixel white, so
            // an unencodable value gives a blank image instead of null.
            matrix = new MultiFormatWriter().encode(contents, barCodeFormat, reqWidth, reqHeight, hints);
        } catch (WriterException | IllegalArgumentException e1) { // e.g. an odd digit count for ITF
            e1.printStackTrace();
        }

        // Row-major buffer: pixel (x, y) sits at y * reqWidth + x, so in a 216-wide image pixel
        // (5, 2) is index 437.
        int[] pixels = new int[reqWidth * reqHeight];
        for (int y = 0; y < reqHeight; y++) {
            for (int x = 0; x < reqWidth; x++) {
                if ((matrix != null) && (matrix.get(x, y)))
                    pixels[(y * reqWidth + x)] = Color.BLACK;
                else {
                    pixels[(y * reqWidth + x)] = Color.WHITE;
                }
            }
        }

        // Linear codes get a 20 dp strip under the bars for the readable value; QR codes get none,
        // so their bitmap is exactly reqWidth by reqHeight.
        int height = DensityUtils.dpToPx(this, 20.0F);
        int padding = DensityUtils.dpToPx(this, 8.0F);
        if (barCodeFormat == BarcodeFormat.QR_CODE)
            height = 0;
        Bitmap tmpBitmap = Bitmap.createBitmap(reqWidth, reqHeight + height, Bitmap.Config.ARGB_8888);

        if (tmpBitmap == null) {
            MessageUtils.showMessage(this, getString(R.string.str_open_failure));
            return bitmap;
        } else {
            Paint paint = new Paint();

            if (barCodeFormat != BarcodeFormat.QR_CODE) {
                paint.setAntiAlias(true);
                // Text size is the strip height minus the padding, 12 dp expressed in pixels.
                paint.setTextSize(height - padding);
                paint.setColor(Color.BLACK);
                paint.setTextAlign(Paint.Align.CENTER);
                Canvas canvas = new Canvas(tmpBitmap);
                canvas.drawColor(Color.WHITE);
                // The bars are written after the white fill so the fill does not erase them;
                // setPixels covers only the top reqHeight rows, leaving the strip white for the
                // text.
                tmpBitmap.setPixels(pixels, 0, reqWidth, 0, 0, reqWidth, reqHeight);
                // Centered horizontally, with the baseline one padding above the bottom edge,
                // inside the text strip.
                canvas.drawText(contents, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() - padding, paint);
            } else {
                tmpBitmap.setPixels(pixels, 0, reqWidth, 0, 0, reqWidth, reqHeight);
            }

            // Rotation builds a new bitmap sized to the rotated bounds; at 0 degrees the unrotated
            // bitmap is returned.
            if (degree != 0.0F) {
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.postRotate(degree);
                tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(),
                        tmpBitmap.getHeight(), rotateMatrix, true);
            }
            bitmap = tmpBitmap;
        }
        return bitmap;
    }

    /**
     * 创建可移动的View
     *
     * @param isRecursion   是否支持递增
     */
    @Nullable
    private ScalableImageView createBarcodeView(final BarcodeFormat barCodeFormat, String content, int width, int height, float scaleX, float scaleY, float degree, MainActivity.BarcodeOptions param, boolean isRecursion) {
        //TODO:最后一个参数isRecursion先用不到

        if (barCodeFormat == BarcodeFormat.UPC_A) {
            // The content goes to fixCheckDigit with a 0 prepended, and substring(1) then drops
            // that first character from the result.
            content = BarcodeUtils.fixCheckDigit("0" + content);
            content = content.substring(1, content.length());
        }

        // Five zeros in front of seven entered digits make twelve characters before
        // fixCheckDigitTrimmed runs.
        if (barCodeFormat == BarcodeFormat.EAN_8)
            content = BarcodeUtils.fixCheckDigitTrimmed("00000" + content);

        if (barCodeFormat == BarcodeFormat.EAN_13) {
            content = BarcodeUtils.fixCheckDigit(content);
        }

        // A null bitmap means encodeBitmap already showed the error, so no view is built and the
        // caller adds nothing.
        Bitmap bitmap = encodeBitmap(content, barCodeFormat, width, height, degree);

        if (bitmap == null) {
            return null;
        } else {
            // 1 为条形码，2 为二维码
            int viewType = barCodeFormat != BarcodeFormat.QR_CODE ? 1 : 2;

            ScalableImageView imageView = new ScalableImageView(this, viewType, null, barcodeLayout);
            imageView.setBarcodeNumber(content);
            imageView.setScaleX(scaleX);
            imageView.setScaleY(scaleY);

            imageView.setImageBitmap(bitmap);
            imageView.setDegree(degree);

            // Sets the view's type label and its tag, QRCODE or BARCODE, from the format.
            applyBarcodeStyle(barCodeFormat, param, imageView);

            // Tapping a linear code reopens the input dialog for this view, so a new value redraws
            // it in place; taps on QR views do nothing.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //点击修改条码数值
                        if (barCodeFormat != BarcodeFormat.QR_CODE) {
                            showInputDialog(v);
                        }
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }
            });

            return imageView;
        }
    }

    /**
     * 根据条码类型选择不同的位数
     *
     * @param position 条码类型序号
     */
    private void selectType(int position) {
        // Positions 0 to 6 follow the spinner's type list; EAN-8, EAN-13 and UPC-A get fixed
        // lengths 7, 12 and 11, the rest -1 for variable length. Any other position only nulls
        // format and leaves limit, hint and allowedChars from the previous call.
        switch (position) {
            case 0:
                allowedChars = "";
                limit = 7;
                hint = getString(R.string.str_ean8_limit);
                format = BarcodeFormat.EAN_8;
                break;
            case 1:
                allowedChars = "";
                limit = 12;
                hint = getString(R.string.str_ean13_limit);
                format = BarcodeFormat.EAN_13;
                break;
            case 2:
                allowedChars = "";
                limit = 11;
                hint = getString(R.string.str_upca_limit);
                format = BarcodeFormat.UPC_A;
                break;
            case 3:
                allowedChars = "";
                limit = -1;
                hint = "";
                format = BarcodeFormat.ITF;
                break;
            case 4:
                allowedChars = "";
                limit = -1;
                hint = "";
                format = BarcodeFormat.CODE_39;
                break;
            case 5:
                allowedChars = "";
                limit = -1;
                hint = "";
                format = BarcodeFormat.CODE_128;
                break;
            case 6:
                allowedChars = "";
                limit = -1;
                hint = "";
                format = BarcodeFormat.QR_CODE;
                break;
            default:
                format = null;
                break;
        }
    }

    /**
     * 显示输入框
     *
     * @param view 要修改的条码View，为null时新建
     */
    private void showInputDialog(final View view) throws WriterException {
        View inflate = View.inflate(this, R.layout.dialog_add_barcode, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.etBarcode);
        // Prefills the field from the tapped view and puts the cursor at its end; a null view
        // opens the dialog empty for a new code.
        if (view != null) {
            ScalableImageView imageView = (ScalableImageView) view;
            editText.setText(imageView.getBarcodeNumber());
            editText.setSelection(imageView.getBarcodeNumber().length());
        }

        // Refreshes limit, hint and format from typeIndex so the dialog follows the current type
        // even when the spinner listener has not run since the last change.
        selectType(typeIndex);

        editText.setHint(hint);
        //设置长度
        if (limit != -1) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            if (format == BarcodeFormat.CODE_39) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            } else if (format == BarcodeFormat.CODE_128) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            }
            EditTextUtils.applyInputFilter(activityContext, editText, 1, 30);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setView(inflate);
        // This is the dialog's only button; it copies the value into the main edit box and draws
        // the code.
        builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    String content = editText.getText().toString();
                    if (content.isEmpty()) { // an empty code has no size to draw
                        Toast.makeText(activityContext, R.string.none_code, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Setting the edit box fires afterTextChanged, which may draw a preview before
                    // the renderBarcode call below.
                    barcodeEdit.setText(content); // the confirm button returns the text of the edit box
                    int scaleRatio = 8;
                    int height;
                    // About 2.31 pixels per character, truncated, then times 8, with a 3:1 aspect;
                    // 12 characters give 27.72, then 27, so 216 wide and 72 high.
                    int width = (int) (content.length() * 2.31) * scaleRatio;
                    height = width / 3;
                    renderBarcode(view, format, content, width, height, 1.0F, 1.0F, true);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    /**
     * 渲染条形码
     *
     * @param view          已有的条码View，为null时新建
     * @param content       条形码值
     * @param width         条形码宽
     * @param height        条形码高
     * @param isRecursion   是否支持递增
     */
    private void renderBarcode(View view, BarcodeFormat barCodeFormat, String content, int width, int height,
                               float scaleX, float scaleY, boolean isRecursion) throws WriterException {
        MainActivity.BarcodeOptions param = new MainActivity.BarcodeOptions();

        // Same check-digit adjustment as in createBarcodeView: UPC-A gets a 0 prepended for
        // fixCheckDigit and stripped again, EAN-8 is padded with five zeros, EAN-13 goes straight
        // to fixCheckDigit.
        if (barCodeFormat == BarcodeFormat.UPC_A) {
            content = BarcodeUtils.fixCheckDigit("0" + content);
            content = content.substring(1, content.length());
            System.out.println("???? code = " + content);
        }
        if (barCodeFormat == BarcodeFormat.EAN_8) {
            content = BarcodeUtils.fixCheckDigitTrimmed("00000" + content);
        }
        if (barCodeFormat == BarcodeFormat.EAN_13) {
            content = BarcodeUtils.fixCheckDigit(content);
        }
        // With no view, the new one replaces whatever barcodeLayout holds; when createBarcodeView
        // returns null the old view stays.
        if (view == null) {
            ScalableImageView imageView = createBarcodeView(barCodeFormat, content, width, height, scaleX, scaleY, 0.0F, param, isRecursion);
            if (imageView != null) {
                if (barcodeLayout.getChildCount() != 0) {
                    barcodeLayout.removeAllViews();
                }
                barcodeLayout.addView(imageView);
            }
        } else {
            // An existing view keeps its scale and rotation; only its type, tag, number and bitmap
            // change, and the bitmap is redrawn at the view's current degree.
            ScalableImageView imageView = (ScalableImageView) view;
            applyBarcodeStyle(barCodeFormat, param, imageView);
            imageView.setBarcodeNumber(content);

            imageView.setImageBitmap(encodeBitmap(content, barCodeFormat, width, height, imageView.getDegree()));
        }
    }


    /**
     * 设置控件的条码类型和标签
     */
    private void applyBarcodeStyle(BarcodeFormat barCodeFormat, MainActivity.BarcodeOptions param, ScalableImageView imageView) {

        // The tag is QRCODE for QR codes and BARCODE for each linear type, and the view's type
        // label is set per format; any format outside these seven throws.
        switch (barCodeFormat) {
            case UPC_A:
                param.barcodeType = "";
                imageView.setBarcodeType("UPCA");
                imageView.setTag("BARCODE");
                break;
            case EAN_8:
                param.barcodeType = "";
                imageView.setBarcodeType("");
                imageView.setTag("BARCODE");
                break;
            case EAN_13:
                param.barcodeType = "";
                imageView.setBarcodeType("");
                imageView.setTag("BARCODE");
                break;
            case ITF:
                param.barcodeType = "";
                imageView.setBarcodeType("");
                imageView.setTag("BARCODE");
                break;
            case CODE_39:
                param.barcodeType = "";
                imageView.setBarcodeType("CODE39");
                imageView.setTag("BARCODE");
                break;
            case CODE_128:
                param.barcodeType = "";
                imageView.setBarcodeType("CODE128");
                imageView.setTag("BARCODE");
                break;
            case QR_CODE:
                param.barcodeType = "";
                imageView.setBarcodeType("QRCODE");
                imageView.setTag("QRCODE");
                break;
            default:
                throw new IllegalArgumentException("barcode parameter error");
        }
    }

    @Override
    public void initViews() {
        // Set before anything else because the dialogs, toasts and input filters in this class use
        // it.
        activityContext = EditBarCodeActivity.this;
        setContentView(R.layout.activity_bar_code);

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the screen runs in mode 1001.
            mode = intent.getIntExtra("bar_string", 1001);
        }

        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        sureButton = (Button) findViewById(R.id.sure);
        sureButton.setOnClickListener(this);

        sureTwoButton = (Button) findViewById(R.id.sure2);
        sureTwoButton.setOnClickListener(this);
        // Buttons, the type button and the spinner share one onClick handler switched on view id.
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);

        //二维码或者条形码的父View
        barcodeLayout = (AbsoluteLayout) findViewById(R.id.layout);

        typeButton = (Button) findViewById(R.id.type);
        typeButton.setOnClickListener(this);

        variableButton = (Button) findViewById(R.id.variable);
        variableButton.setOnClickListener(this);

        barcodeEdit = (EditText) findViewById(R.id.edit);
        barcodeEdit.addTextChangedListener(this);
        //允许递增
        recursionCheck = (CheckBox) findViewById(R.id.bar_recursion);
        //递增数值
        recursionEdit = (EditText) findViewById(R.id.bar_recursion_edit);
        //默认隐藏递增数值编辑框
        recursionEdit.setVisibility(View.GONE);

        //设置CheckBox事件,用以监听当前是否选中,改变View
        recursionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //当Checkbox选中时递增数值编辑框显示
                if (isChecked) {
                    recursionEdit.setVisibility(View.VISIBLE);
                } else {
                    recursionEdit.setVisibility(View.GONE);
                }
            }
        });

        typeSpinner = (Spinner) findViewById(R.id.sp_type);
        // Each selection stores typeIndex and reapplies selectType's rules to the main edit box,
        // as showInputDialog does for its own field, but here ITF also gets a numeric field capped
        // at 100.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                typeIndex = position;
                selectType(typeIndex);
                if (limit != -1) {
                    barcodeEdit.setHint(hint);
                    barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
                    barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    barcodeEdit.setHint("");
                    if (format == BarcodeFormat.CODE_39) {
                        barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    } else if (format == BarcodeFormat.CODE_128) {
                        barcodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    } else if (format == BarcodeFormat.ITF) {
                        barcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        barcodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    }

                    EditTextUtils.applyInputFilter(activityContext, barcodeEdit, 1, 30);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The listener is attached before the adapter, so the selection the spinner reports after
        // its adapter is set reaches onItemSelected and sets format and limit.
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.array_barcode_type)));

        // Mode 1002 keeps the variable button but hides type choice and incrementing; mode 1003
        // hides the variable button too.
        if (mode == 1002) {
            //支持二维码的编辑，隐藏一维条码选择按钮和一维条码递增编辑
            typeButton.setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            findViewById(R.id.bar_recursion_bottom).setVisibility(View.GONE);

        } else if (mode == 1003) {
            //隐藏类型选择、变量按钮和递增编辑
            typeButton.setVisibility(View.GONE);
            variableButton.setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            findViewById(R.id.bar_recursion_bottom).setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // beforeTextChanged and onTextChanged only log; all work happens in afterTextChanged.
        Logger.debug(TAG, "beforeTextChanged");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.debug(TAG, "onTextChanged");
    }

    @Override
    public void afterTextChanged(Editable s) {
        Logger.debug(TAG, "afterTextChanged s=" + s);
        // live preview of a complete code (QR text in mode 1002; mode 1003 is plain text)
        BarcodeFormat previewFormat = mode == 1002 ? BarcodeFormat.QR_CODE : format;
        // Previews only non-empty text with a known format, and for fixed-length types only once
        // the length equals limit, so EAN-13 draws at the 12th digit; QR mode draws at every
        // length.
        if (mode != 1003 && previewFormat != null && s.length() > 0 && (limit == -1 || mode == 1002 || s.length() == limit)) {
            int width = (int) (s.length() * 2.31) * 8;
            try {
                // QR previews are square (width by width), linear ones 3:1; passing a null view
                // replaces the current preview in barcodeLayout.
                renderBarcode(null, previewFormat, s.toString(), width, mode == 1002 ? width : width / 3, 1.0F, 1.0F, true);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void releaseResources() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from BarTypeActivity, request code 100, is handled.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 100:
                    try {
                        // A fresh dialog opens when nothing is drawn yet or the picked type
                        // differs from the current one; otherwise the drawn view is edited with
                        // the same type.
                        if ((barcodeLayout.getChildCount() == 0) || (typeIndex != data.getIntExtra("position", 0))) {
                            typeIndex = data.getIntExtra("position", 0);
                            typeSpinner.setSelection(typeIndex); // the edit box takes the picked type's rules
                            showInputDialog(null);
                        } else {
                            showInputDialog(barcodeLayout.getChildAt(0));
                        }
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    break;
            }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sure:
            case R.id.sure2:
                Intent intent = new Intent();
                // Mode 1001 needs non-empty trimmed text whose length equals limit, unless the
                // type is CODE_39, CODE_128 or ITF, which accept any length.
                if (mode == 1001) {//一维码返回条码类型，数值及格式（枚）
                    String text = barcodeEdit.getText().toString().trim();
                    if (text.isEmpty()) {
                        Toast.makeText(activityContext, R.string.none_code, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (limit == text.length() || format.equals(BarcodeFormat.CODE_39) ||
                            format.equals(BarcodeFormat.CODE_128) || format.equals(BarcodeFormat.ITF)) {
                        // The caller receives the type index, the trimmed value and the format;
                        // the increment extras are added below before the result is set.
                        intent.putExtra("type", typeIndex);
                        intent.putExtra("qr_text", barcodeEdit.getText().toString().trim());
                        intent.putExtra("format", format);
                    }else {
                        Toast.makeText(activityContext, R.string.str_barcode_number_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //判断是否允许递增
                    if (recursionCheck.isChecked()) {
                        //递增时，判断编辑框是否为空
                        if (recursionEdit.getText().toString().trim().isEmpty()) {
                            Toast.makeText(activityContext, getString(R.string.str_edit_sequence), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        intent.putExtra("Recursion", true);
                        // recursion_num carries the step count as an int; -1 marks that
                        // incrementing is off.
                        intent.putExtra("recursion_num", Integer.parseInt(recursionEdit.getText().toString().trim()));
                    } else {
                        intent.putExtra("Recursion", false);
                        intent.putExtra("recursion_num", -1);

                    }
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (mode == 1002) {//二维码返回编辑框内的文本信息（串）
                    if (TextUtils.isEmpty(barcodeEdit.getText().toString())) {
                        Toast.makeText(activityContext, R.string.text_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Modes 1002 and 1003 return the edit box text untrimmed, with no type or
                    // format extras.
                    intent.putExtra("qr_text", barcodeEdit.getText().toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (mode == 1003) {//一、二维码返回编辑框内的文本信息（串）
                    if (TextUtils.isEmpty(barcodeEdit.getText().toString())) {
                        Toast.makeText(activityContext, R.string.text_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    intent.putExtra("qr_text", barcodeEdit.getText().toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.type:
                // Opens the type picker with the current index; its answer arrives in
                // onActivityResult under request code 100.
                intent = new Intent(this, BarTypeActivity.class);
                intent.putExtra("type", typeIndex);
                startActivityForResult(intent, 100);
                break;
        }
    }
}
