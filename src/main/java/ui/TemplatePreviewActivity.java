/*
 * Loads a label file named by the launching Intent, rebuilds its units as views on an
 * absolute-position canvas and shows a bitmap snapshot of that canvas as the preview.
 * initListeners calls loadLabel, which reads the printer type, loads a PrinterParameter for ESC or
 * TSC labels, sizes the container and canvas from the label's millimetre size, and passes each
 * unit to addUnitView. addUnitView picks a text, barcode, QR code, file picture or asset picture
 * view by unit name; barcode and QR views are drawn with ZXing through createBarcodeView and
 * createBarcodeBitmap. Label sizes and the current barcode regex live in fields, so loadLabel must
 * size the label before units are added, and toBarcodeFormat must run before createBarcodeBitmap
 * checks content. A task posted to the canvas copies it into the preview image once it has been
 * laid out.
 */
package ui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import database.LabelDatabaseUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dd.plist.PropertyListFormatException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.handset.normal.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import model.PrinterParameter;
import model.UnitEntity;

import org.xml.sax.SAXException;

import tool.Logger;

import ui.view.DragTextView;
import ui.view.ScalableImageView;

import utils.BarcodeUtils;
import utils.DensityUtils;
import utils.MessageUtils;

/**
 * 模板预览页面
 */
public class TemplatePreviewActivity extends RootActivity {

    private static final String TAG = TemplatePreviewActivity.class.getSimpleName();

    /**
     * When true, initListeners loads nothing and the preview image stays empty.
     */
    private Boolean sign;
    /**
     * Path of the label file, taken from the URL extra or, if that is absent, from the PATH extra.
     */
    private String url;

    private ImageView previewImage;
    private LinearLayout container;
    private AbsoluteLayout canvasLayout; // 绘制区域

    /**
     * Set by loadLabel and read by addUnitView for the label size of every unit.
     */
    private PrinterParameter parameter; // 打印机参数
    private int labelWidthMm; // 标签宽度(mm)
    private int labelHeightMm; // 标签高度(mm)
    /**
     * Used with labelWidthMm as the integer ratio labelPixelWidth / (labelWidthMm * 8), which
     * scales barcode and QR code widths in addUnitView.
     */
    private int labelPixelWidth; // 标签在Android中的宽度
    private int labelPixelHeight; // 标签在Android中的高度
    /**
     * When true, text units get a font size derived from the label width and set in pixels,
     * replacing the unit's own size.
     */
    private boolean isTemplate; // 是否为模板
    private String labelType;
    /**
     * Written by toBarcodeFormat and read by createBarcodeBitmap only for EAN-8, EAN-13, UPC-A and
     * ITF content; a barcode type toBarcodeFormat does not know leaves the previous value here.
     */
    private String barcodeRegex = ""; // 条码正则匹配

    /**
     * @param contents      条码字符串
     * @param barcodeFormat 条码类别，参照ZXing的BarcodeFormat类
     * @param viewWidth     图片的宽
     * @param viewHeight    图片的高
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat barcodeFormat,
                                       int viewWidth, int viewHeight, float rotationDegree) {
        // 检测字符串
        if (barcodeFormat == null) {
            // A null format is what toBarcodeFormat returns for a type it does not know, so such
            // units show a message and no view is made.
            MessageUtils.showMessage(this, getString(R.string.str_barcode_error));
            return null;
        } else if (barcodeFormat == BarcodeFormat.EAN_8
                || barcodeFormat == BarcodeFormat.EAN_13
                || barcodeFormat == BarcodeFormat.UPC_A
                || barcodeFormat == BarcodeFormat.ITF) {

            // 判断EAN13、EAN8、UPCA、ITF、EAN13，必须纯数字并且是指定长度
            if (!BarcodeUtils.matchesRegex(contents, barcodeRegex)) {
                // The regex checked is whatever the latest toBarcodeFormat call stored, e.g.
                // "\\d{12,13}" for EAN-13, so content of another length or with non-digits stops
                // here with a message.
                MessageUtils.showMessage(this, getString(R.string.str_barcode_number_error));
                return null;
            }
        }
        BitMatrix matrix;
        // 对条码内容进行格式转换
        Map<EncodeHintType, Object> hints = new HashMap<>(3);
        // The hint map is passed to every encode call; PDF417 alone gets no error correction hint,
        // and every format gets a quiet-zone margin of 1.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (barcodeFormat != BarcodeFormat.PDF_417) {
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        }
        hints.put(EncodeHintType.MARGIN, 1);

        // 生成位图矩阵
        MultiFormatWriter writer = new MultiFormatWriter();
        matrix = null;
        try {
            // The requested size is viewWidth by viewHeight; the pixel loop below walks exactly
            // that area of the returned matrix.
            matrix = writer.encode(contents, barcodeFormat, viewWidth, viewHeight,
                    hints);
            // PDF417 takes the matrix's own size, so the pixel array and bitmap match what ZXing
            // produced instead of the requested box.
            if (barcodeFormat == BarcodeFormat.PDF_417) { // 解决PDF417条形码生成自适应高度问题
                viewWidth = matrix.getWidth(); // 宽度
                viewHeight = matrix.getHeight(); // 高度
            }
        } catch (WriterException e) {
            // After a WriterException the matrix stays null, and the loop below fills every pixel
            // white, so a blank barcode area is returned instead of null.
            e.printStackTrace();
        }

        // 转化为位图矩阵
        int[] pixels = new int[viewWidth * viewHeight];
        // Pixels are row-major: with viewWidth 200 the module at x 5, y 3 goes to index 3 * 200 +
        // 5 = 605, black when set and white otherwise.
        for (int y = 0; y < viewHeight; y++) {
            for (int x = 0; x < viewWidth; x++) {
                if (matrix != null && matrix.get(x, y)) {
                    pixels[y * viewWidth + x] = 0xff000000;
                } else {
                    pixels[y * viewWidth + x] = 0xffffffff;
                }
            }
        }

        // 如果条形码是二维码，则不绘制条码内容
        int textSize = DensityUtils.spToPx(this, 12);
        // QR and PDF417 get no text strip; every other format reserves a strip 12 sp high below
        // the bars.
        if (barcodeFormat == BarcodeFormat.QR_CODE
                || barcodeFormat == BarcodeFormat.PDF_417) {
            textSize = 0;
        }
        // 此处设置了图片的高度
        System.out.println("?????? textSize = " + textSize);
        // The bitmap is taller than the barcode by textSize, e.g. a 440 by 146 barcode with a 36
        // pixel strip gives a 440 by 182 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight + textSize,
                Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            MessageUtils.showMessage(this, getString(R.string.str_open_failure));
            return null;
        }
        Paint textPaint = new Paint();
        // 如果条码不是二维码, 在条码下方绘制条码内容
        if (barcodeFormat != BarcodeFormat.QR_CODE) {
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);

            Canvas canvas = new Canvas(bitmap);
            // The whole bitmap is painted white first so the text strip has a background;
            // setPixels then overwrites only the top viewHeight rows with the barcode.
            canvas.drawColor(Color.WHITE);

            bitmap.setPixels(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight);
            // 绘制条形码正下方的文本
            canvas.drawText(contents, bitmap.getWidth() / 2, bitmap.getHeight(),
                    textPaint);

        } else {
            // 如果条码是二维码
            bitmap.setPixels(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight);
        }

        // 根据预览角度进行旋转
        if (rotationDegree != 0) {
            // Rotation makes a new bitmap that bounds the rotated image, so at 90 degrees a 440 by
            // 182 bitmap becomes 182 by 440; the log below shows both sizes.
            Matrix m = new Matrix();
            m.postRotate(rotationDegree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
        }
        Log.e(TAG, "old width = " + viewWidth + "\told height = " + viewHeight + "\tnew width = " + bitmap.getWidth()
                + "\tnew height = " + bitmap.getHeight());
        return bitmap;
    }

    /**
     * 创建文本对象
     *
     * @param text     文本内容
     * @param style    文本风格
     * @param fontType 字体类型
     */
    private DragTextView createTextView(String text, int size, int style, String fontType, int scaleX, int scaleY, float rotationDegree) {
        // The view starts at position 0, 0; addUnitView places it afterwards through
        // AbsoluteLayout layout params.
        return createPositionedTextView(text, size, style, fontType, scaleX, scaleY, 0, 0, rotationDegree);
    }

    private DragTextView createPositionedTextView(String text, int size, int style, String fontType, int scaleX, int scaleY, int x, int y, float rotationDegree) {
        // getTypeface needs a non-null fontType, which addUnitView ensures by falling back to
        // "Default".
        Typeface typeface = getTypeface(fontType);
        DragTextView textView = new DragTextView(activityContext);
        textView.setTypeface(typeface, style);
        textView.setFontStyle(style); // 字体风格
        textView.setFontType(fontType); // 字体类型
        textView.setText(text); // 文字内容
        // The scale factors are whole numbers here, because addUnitView truncates the unit's scale
        // to int before calling.
        textView.setScaleX(scaleX); // 横向缩放系数
        textView.setScaleY(scaleY); // 纵向缩放系数
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setX(x);
        textView.setY(y);
        Log.i(TAG, "????? " + fontType);
        // The size is set in sp here; addUnitView resets it in pixels for templates.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTag("TEXT");
        return textView;
    }

    /**
     * 创建条形码图片
     */
    private ScalableImageView createBarcodeView(BarcodeFormat barcodeFormat,
                                                final String barcodeAllText, final int barcodeWidth,
                                                final int barcodeHeight, final float scaleX, final float scaleY,
                                                final float rotationDegree, final MainActivity.BarcodeOptions info, boolean isEditText) {

        // Content is adjusted per format before drawing, and the adjusted string, not the raw one,
        // is later stored on the view.
        String barcodeContent = barcodeAllText;
        // For UPC-A, BarcodeUtils.fixCheckDigit runs on the string with a leading "0" added, and
        // that added first character is then removed again.
        if (barcodeFormat == BarcodeFormat.UPC_A) {
            String tmp = "0" + barcodeAllText;
            tmp = BarcodeUtils.fixCheckDigit(tmp);
            tmp = tmp.substring(1, tmp.length());
            barcodeContent = tmp;
        }

        if (barcodeFormat == BarcodeFormat.EAN_8) {
            // 条码不够七位的前补0
            String tmp = "00000" + barcodeAllText;
            tmp = BarcodeUtils.fixCheckDigitTrimmed(tmp);
            barcodeContent = tmp;
        }

        if (barcodeFormat == BarcodeFormat.EAN_13) {
            barcodeContent = BarcodeUtils.fixCheckDigit(barcodeContent);
        }

        Bitmap bitmap;
        // A null bitmap, from an unknown format, failed regex check or failed bitmap creation,
        // makes this method return null, and addUnitView then adds nothing.
        bitmap = createBarcodeBitmap(barcodeContent, barcodeFormat,
                barcodeWidth, barcodeHeight, rotationDegree);
        Logger.debug(TAG, "bitmap=" + bitmap);
        if (bitmap == null) {
            return null;
        }

        ScalableImageView barcodeView;
        // The integer constructor argument depends on the format: 2 for QR code, 3 for PDF417 and
        // 1 for all other formats.
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            barcodeView = new ScalableImageView(this,
                    2, null, canvasLayout); // 添加图片
        } else if (barcodeFormat == BarcodeFormat.PDF_417) {
            barcodeView = new ScalableImageView(this,
                    3, null, canvasLayout); // 添加图片
        } else {
            barcodeView = new ScalableImageView(this,
                    1, null, canvasLayout); // 添加图片
        }
        barcodeView.setBarcodeNumber(barcodeContent); // 设置条码的内容
        barcodeView.setScaleX(scaleX); // 横向缩放系数
        barcodeView.setScaleY(scaleY);
        barcodeView.setImageBitmap(bitmap);
        barcodeView.setDegree(rotationDegree);
        // Runs only after a bitmap was made, so the format here is never null.
        applyBarcodeType(barcodeFormat, info, barcodeView);
        return barcodeView;
    }

    /**
     * Writes the same type name to the options object and the view; one-dimensional formats get
     * the BARCODE tag, QR code and PDF417 both get QRCODE, and any other format throws
     * IllegalArgumentException.
     */
    private void applyBarcodeType(BarcodeFormat barcodeFormat, MainActivity.BarcodeOptions info, ScalableImageView barcodeView) {
        // 全局的“条码类型”变量
        // 保存当前条码类型及内容
        switch (barcodeFormat) {
            case EAN_8:
                info.barcodeType = "EAN8";
                barcodeView.setBarcodeType("EAN8");
                barcodeView.setTag("BARCODE");
                break;
            case EAN_13:
                info.barcodeType = "EAN13";
                barcodeView.setBarcodeType("EAN13");
                barcodeView.setTag("BARCODE");
                break;
            case UPC_A:
                info.barcodeType = "UPCA";
                barcodeView.setBarcodeType("UPCA");
                barcodeView.setTag("BARCODE");
                break;
            case ITF:
                info.barcodeType = "ITF";
                barcodeView.setBarcodeType("ITF");
                barcodeView.setTag("BARCODE");
                break;
            case CODE_39:
                info.barcodeType = "CODE39";
                barcodeView.setBarcodeType("CODE39");
                barcodeView.setTag("BARCODE");
                break;
            case CODE_128:
                info.barcodeType = "CODE128";
                barcodeView.setBarcodeType("CODE128");
                barcodeView.setTag("BARCODE");
                break;
            case QR_CODE:
                info.barcodeType = "QRCODE";
                barcodeView.setBarcodeType("QRCODE");
                barcodeView.setTag("QRCODE");
                break;
            case PDF_417:
                info.barcodeType = "PDF_417";
                barcodeView.setBarcodeType("PDF_417");
                barcodeView.setTag("QRCODE");
                break;
            default:
                throw new IllegalArgumentException("barcode parameter error");
        }
    }

    /**
     * 加载标签内容
     *
     * @param path 标签模板路径
     */
    private void loadLabel(String path) throws PropertyListFormatException, IOException, java.text.ParseException, ParserConfigurationException, SAXException {
        Log.d(TAG, "path = " + path);
        File f = new File(path);
        // If no file is at the path, the canvas keeps whatever it showed before.
        if (!f.exists()) {
            // 传过来的路徑非法
            return;
        }

        // 读打印机类型
        labelType = utils.PrinterParameterUtils.readPrinterType(f.getPath());

        if (path != null) {
            // 清空画布
            canvasLayout.removeAllViews();
            // Exceptions from loading the parameters are caught here, so control still reaches the
            // unit loop below; an error from readPrinterType above is not caught here and goes to
            // initListeners.
            try {
                if (labelType.equalsIgnoreCase("ESC")) {
                    canvasLayout.setBackgroundResource(R.drawable.rectangle_picture);
                    // The default ESC parameter is replaced right away by the one loaded from the
                    // file.
                    parameter = utils.PrinterParameterUtils.createEscParameter(this);
                    parameter = utils.PrinterParameterUtils.loadEscParameter(this, path);
                    // The width is read as a string of whole millimetres; a non-numeric value
                    // throws NumberFormatException, which this catch does not handle.
                    labelWidthMm = Integer.valueOf(parameter.getOptionalCommand().getSize().getWidth());
                    // The label width becomes mm * 8 dp before conversion, e.g. 58 mm gives 464
                    // dp.
                    labelPixelWidth = (int) DensityUtils.dpToPx(this, labelWidthMm * 8);
                    Logger.debug(TAG, "mLabelPixelWidth=" + labelPixelWidth);
                    container.getLayoutParams().width = labelPixelWidth;
                    // A height of -1 is ViewGroup.LayoutParams.MATCH_PARENT, so an ESC label takes
                    // the full height of its parent.
                    container.getLayoutParams().height = -1;
                    canvasLayout.getLayoutParams().width = labelPixelWidth;
                    canvasLayout.getLayoutParams().height = -1;

                } else if (labelType.equalsIgnoreCase("TSC")) {
                    parameter = utils.PrinterParameterUtils.createDefaultTscParameter(this);
                    parameter = utils.PrinterParameterUtils.loadPrinterParameter(this, path);
                    // A null result skips all sizing; the unit loop below then stops at the null
                    // check.
                    if (parameter != null) {
                        canvasLayout.setBackgroundResource(R.drawable.simple_label_background);
                        labelWidthMm = Integer.valueOf(parameter.getOptionalCommand().getSize().getWidth());
                        labelHeightMm = Integer.valueOf(parameter.getOptionalCommand().getSize().getHeight());
                        labelPixelWidth = (int) DensityUtils.dpToPx(this, labelWidthMm * 8);
                        labelPixelHeight = (int) DensityUtils.dpToPx(this, labelHeightMm * 8);

                        // The label database is opened for reading around the print settings call
                        // and closed again once the views are sized.
                        database.LabelDatabaseHelper labelDatabaseHelper = new database.LabelDatabaseHelper(this);
                        SQLiteDatabase database = labelDatabaseHelper.getReadableDatabase();
                        LabelDatabaseUtil.getPrintSettings(this);
                        container.getLayoutParams().width = labelPixelWidth;
                        container.getLayoutParams().height = labelPixelHeight;
                        canvasLayout.getLayoutParams().width = labelPixelWidth;
                        canvasLayout.getLayoutParams().height = labelPixelHeight;

                        database.close();
                        labelDatabaseHelper.close();
                    }

                }
            } catch (IOException | ParserConfigurationException | SAXException | PropertyListFormatException | ParseException e) {
                e.printStackTrace();
            }
        }

        // This loop is outside the try. A caught parse error or an unknown type leaves parameter as
        // it was before, and with none loaded yet nothing is drawn.
        if (parameter == null) {
            return;
        }
        // Units are added in list order, so a later unit is drawn over an earlier one where they
        // overlap.
        for (UnitEntity unitEntity : parameter.getUnit()) {
            // 添加控件到画布
            addUnitView(unitEntity);
        }
    }

    /**
     * 向画布添加控件
     *
     * @param unit 控件属性
     */
    private void addUnitView(UnitEntity unit) {
        String name = unit.getName();
        Logger.debug(TAG, "name=" + name);
        // The size is read again for each unit, with 30 and 20 used when the width or height
        // string is null.
        String widthString = parameter.getOptionalCommand().getSize().getWidth();
        String lengthString = parameter.getOptionalCommand().getSize().getHeight();
        if (widthString == null) widthString = "30";
        if (lengthString == null) lengthString = "20";
        int widthMilli = Integer.valueOf(widthString);
        int lengthMilli = Integer.valueOf(lengthString);

        // Names must match exactly except QRCODE, which ignores case; units with any other name
        // add nothing.
        if (name.equals("TEXT")) { // 文本类型
            // Unit coordinates are passed through DensityUtils.dpToPx, the same conversion used
            // for the label size, so positions scale with the canvas.
            int x = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
            int y = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
            System.out.println("????? x = " + x + "\ty = " + y);
            int fontSize = unit.getFontSize() > 0 ? unit.getFontSize() : 23;
            if (isTemplate) {
                int xMultiplication = unit.getxMultiplication() > 0 ? unit.getxMultiplication() : 1;
                int tscResolution = 8;
                // With widthMilli 40 and xMultiplication 1, 40 * 8 / 24 / 1 is 13 in integer
                // division, plus 1 gives 14; if dpToPx(320) is 640 the font size is 640 / 14 = 45
                // pixels.
                fontSize = (int) DensityUtils.dpToPx(activityContext, widthMilli * tscResolution) /
                        (widthMilli * tscResolution / 24 / xMultiplication + 1);
            }
            int fontStyle = unit.getFontStyle();
            String fontType = null;
            if (unit.getFontType() != null) {
                fontType = unit.getFontType();
            } else {
                fontType = "Default";
            }

            System.out.println("?????? fontType = " + fontType);
            // The cast truncates, so 1.5 becomes 1 and 0.4 becomes 0, which the next lines then
            // turn into 1.
            int scaleX = (int) unit.getScaleX(); // 横向缩放系数
            int scaleY = (int) unit.getScaleY(); // 纵向缩放系数
            scaleX = scaleX == 0 ? 1 : scaleX;
            scaleY = scaleY == 0 ? 1 : scaleY;
            float rotationDegree = unit.getDegree();

            String content = unit.getContent();
            Logger.debug(TAG, "content=" + content);
            DragTextView textView = createTextView(content, fontSize, fontStyle,
                    fontType, scaleX, scaleY, rotationDegree);
            // Rotation is applied to the text view itself here.
            textView.setRotation(rotationDegree);
            if (isTemplate) {
                // For templates this overrides the sp size set in createPositionedTextView with
                // the computed size in pixels.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
            textView.setTag("TEXT");
            // The layout params carry the converted x and y that AbsoluteLayout uses to place the
            // view.
            textView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
            Log.e(TAG, "???? x = " + textView.getX() + "\ty = " + textView.getY());
            canvasLayout.addView(textView);

        } else if (name.equals("BARCODE")) { // 条形码

            int x = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
            int y = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());

            String codeType = unit.getCodeType();
            String barcodeContent = unit.getCode();
            Logger.debug(TAG, "codeType = " + codeType);
            int barcodeLength = barcodeContent.length();
            // UPC-A, EAN-8 and EAN-13 use a fixed length of 12, 7 and 12 in place of the content
            // length, so their width does not depend on how many digits the unit stores.
            if (codeType.equalsIgnoreCase("UPCA")) barcodeLength = 12;
            if (codeType.equalsIgnoreCase("EAN8")) barcodeLength = 7;
            if (codeType.equalsIgnoreCase("EAN13")) barcodeLength = 12;
            // The ratio is integer division: with labelPixelWidth 640 and labelWidthMm 40 it is
            // 640 / 320 = 2, so 12 digits give (int) (12 * 2.31 * 2) = 55, times 8 = 440; a ratio
            // below 1 gives width 0, and labelWidthMm 0 throws ArithmeticException.
            int barcodeWidth = ((int) (barcodeLength * 2.31 * (labelPixelWidth / (labelWidthMm * 8)))) * 8;
            // Height is a third of the width, e.g. 440 gives 146.
            int barcodeHeight = barcodeWidth / 3;
            // PDF417 gets a square box, 328 wide for content under 9 characters, though
            // createBarcodeBitmap then swaps in the size of the encoded matrix.
            if (codeType.equalsIgnoreCase("PDF_417")) {
                if (barcodeContent.length() < 9) {
                    barcodeWidth = 328; // for 8 char
                }
                barcodeHeight = barcodeWidth;
            }

            Logger.debug(TAG, "barcodeWidth=" + barcodeWidth + " barcodeHeight=" + barcodeHeight);
            float scaleX = unit.getScaleX(); // 横向缩放系数
            float scaleY = unit.getScaleY(); // 纵向缩放系数
            Logger.debug(TAG, "scaleX=" + scaleX + " scaleY=" + scaleY);
            scaleX = scaleX == 0 ? (float) 1 : scaleX;
            scaleY = scaleY == 0 ? (float) 1 : scaleY;
            float rotationDegree = unit.getDegree();
            ScalableImageView barcodeView;
            System.out.println("?????? codeType = " + codeType);
            // toBarcodeFormat runs as an argument, before createBarcodeView, so barcodeRegex is
            // set for this unit's type before createBarcodeBitmap checks the content.
            barcodeView = createBarcodeView(toBarcodeFormat(codeType), barcodeContent, barcodeWidth, barcodeHeight, scaleX, scaleY, rotationDegree, new MainActivity.BarcodeOptions(), true);
            Logger.debug(TAG, "barcodeView=" + barcodeView);
            if (barcodeView != null) {
                barcodeView.setTag("BARCODE");
                // The cast needs the view to already carry AbsoluteLayout.LayoutParams; only x and
                // y are changed on them.
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) barcodeView
                        .getLayoutParams();
                lp.x = x;
                lp.y = y;
                canvasLayout.addView(barcodeView);
            }

        } else if (name.equalsIgnoreCase("QRCODE")) { // 二维码

            int x = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
            int y = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
            float scaleX = unit.getScaleX(); // 横向缩放系数
            float scaleY = unit.getScaleY(); // 纵向缩放系数
            scaleX = scaleX == 0 ? (float) 1 : scaleX;
            scaleY = scaleY == 0 ? (float) 1 : scaleY;
            float rotationDegree = unit.getDegree();

            ScalableImageView qrCodeView;
            String qrCode = unit.getContent();
            System.out.println("?????? qrCode = " + qrCode);
            if (qrCode != null) {
                // 1mm * qrCode.length * 2.31 => 打印机的换算 * (labelWidth / labelInput) 实际换算
                int labelInput = labelWidthMm;
                int labelWidth = labelPixelWidth;
                // Uses the same formula as barcodes with the full content length, e.g. 10
                // characters at ratio 2 give (int) 46.2 = 46, times 8 = 368.
                int qrCodeWidth = ((int) (qrCode.length() * 2.31 * (labelWidth / (labelInput * 8)))) * 8;

                // The width is capped at half of dpToPx(200), e.g. 200 pixels if that conversion
                // gives 400, so long content does not give an oversized code.
                qrCodeWidth = Math.min(qrCodeWidth, (int) (DensityUtils.dpToPx(getApplicationContext(), 200) * 0.5));
                MainActivity.BarcodeOptions codeInfo = new MainActivity.BarcodeOptions();
                // Width and height are equal, so the QR bitmap is square before scaling and
                // rotation.
                qrCodeView = createBarcodeView(BarcodeFormat.QR_CODE, qrCode, qrCodeWidth,
                        qrCodeWidth, scaleX, scaleY, rotationDegree, codeInfo, false);
                if (qrCodeView != null) {
                    qrCodeView.setTag("QRCODE");
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) qrCodeView
                            .getLayoutParams();
                    lp.y = y;
                    lp.x = x;
                    canvasLayout.addView(qrCodeView);
                }
            }
        } else if (name.equals("PICTURE")) {    // 图片类型

            int x = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
            int y = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
            float scaleX = unit.getScaleX(); // 横向缩放系数
            float scaleY = unit.getScaleY(); // 纵向缩放系数
            scaleX = scaleX == 0 ? (float) 1 : scaleX;
            scaleY = scaleY == 0 ? (float) 1 : scaleY;
            String path = unit.getPath();
            // decodeFile returns null for a file it cannot read or decode, and then no view is
            // added.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            Logger.debug(TAG, "bitmap=" + bitmap);
            if (bitmap != null) {
                ScalableImageView imageView = new ScalableImageView(this, canvasLayout); // 添加图片
                imageView.setScaleX(scaleX);
                imageView.setScaleY(scaleY);
                imageView.setImageBitmap(bitmap);
                imageView.setTag("PICTURE");
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) imageView
                        .getLayoutParams();
                lp.x = x;
                lp.y = y;
                canvasLayout.addView(imageView);
            }
        } else if (name.equals("RESIMAGE")) {
            int x = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
            int y = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
            float scaleX = unit.getScaleX(); // 横向缩放系数
            float scaleY = unit.getScaleY(); // 纵向缩放系数
            scaleX = scaleX == 0 ? (float) 1 : scaleX;
            scaleY = scaleY == 0 ? (float) 1 : scaleY;
            String path = unit.getPath();
            if (path != null) {
                ScalableImageView imageView = new ScalableImageView(this, canvasLayout); // 添加图片
                imageView.setScaleX(scaleX);
                imageView.setScaleY(scaleY);
                imageView.setTag("RESIMAGE");

                AssetManager assetManager = this.getAssets();
                try {
                    // If the asset cannot be opened, the IOException is logged and the view is not
                    // added to the canvas.
                    imageView.setImageBitmap(BitmapFactory.decodeStream(assetManager.open(path)));
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
                    lp.x = x;
                    lp.y = y;
                    canvasLayout.addView(imageView);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 生成预览图
     */
    private Bitmap drawViewToBitmap(View v) {
        // A view with zero width or height makes createBitmap throw IllegalArgumentException,
        // which is why the preview is taken only after layout.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw renders the view's background and all its children into the new bitmap.
        v.draw(canvas);
        return bitmap;
    }


    private Typeface getTypeface(String fontType) {
        Typeface typeface;
        // "Default" and any unknown name both load kt.ttf from assets, making a new Typeface on
        // each call; a null name would throw NullPointerException in this string switch.
        switch (fontType) {
            case "Default":
                typeface = Typeface.createFromAsset(getAssets(), "kt.ttf"); // 支持Unicode
                break;
            case "Sans-serif":
                typeface = Typeface.SANS_SERIF; // 不带衬线字体
                break;
            case "Serif":
                typeface = Typeface.SERIF; // 带衬线字体
                break;
            case "Monospace":
                typeface = Typeface.MONOSPACE; // 等宽字体
                break;
            default:
                typeface = Typeface.createFromAsset(getAssets(), "kt.ttf"); // 支持Unicode
        }
        return typeface;
    }


    @Override
    public void initViews() {
        // activityContext is later used to build text views and to compute template font sizes.
        activityContext = this;
        setContentView(R.layout.activity_template_preview);
        Intent intent = getIntent();
        sign = intent.getBooleanExtra("SIGN", false);
        url = intent.getStringExtra("URL");
        isTemplate = intent.getBooleanExtra("ISTEMPLATE", false);
        // URL wins when both extras are present; with neither, url stays null and loadLabel fails
        // when it builds its File.
        if (url == null) {
            url = intent.getStringExtra("PATH");
        }
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        container = (LinearLayout) findViewById(R.id.container);
        canvasLayout = (AbsoluteLayout) findViewById(R.id.layout);
    }

    @Override
    public void initListeners() {
        // Needs initViews to have run first, since it reads sign and url and posts to
        // canvasLayout.
        if (!sign) {
            try {
                // When loadLabel throws to here, the preview task below is never posted.
                loadLabel(url);
                // The preview is a snapshot of canvasLayout, taken once it has been laid out with
                // its units (a view not yet laid out has no size to draw).
                canvasLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        previewImage.setImageBitmap(getViewBitmap(canvasLayout));
                    }
                });
            } catch (PropertyListFormatException | ParserConfigurationException | SAXException | java.text.ParseException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void releaseResources() {

    }

    private BarcodeFormat toBarcodeFormat(String barcodeType) {
        BarcodeFormat barcodeFormat = null;
        // Type names must match exactly, with no case folding; a null name throws
        // NullPointerException, and an unknown name such as "QRCODE" returns null and leaves
        // barcodeRegex unchanged.
        switch (barcodeType) {
            case "EAN8":
                barcodeFormat = BarcodeFormat.EAN_8;
                // Accepts 7 or 8 digits, so content with or without its last digit passes.
                barcodeRegex = "\\d{7,8}";
                break;
            case "EAN13":
                barcodeFormat = BarcodeFormat.EAN_13;
                barcodeRegex = "\\d{12,13}";
                break;
            case "UPCA":
                barcodeFormat = BarcodeFormat.UPC_A;
                barcodeRegex = "\\d{11,12}";
                break;
            case "ITF":
                barcodeFormat = BarcodeFormat.ITF;
                barcodeRegex = "\\d{14}";
                break;
            case "CODE39":
                barcodeFormat = BarcodeFormat.CODE_39;
                // Types that are never regex-checked get an empty regex, which clears a value left
                // by an earlier numeric type.
                barcodeRegex = "";
                break;
            case "CODE128":
                barcodeFormat = BarcodeFormat.CODE_128;
                barcodeRegex = "";
                break;
            case "PDF_417":
                barcodeFormat = BarcodeFormat.PDF_417;
                barcodeRegex = "";
                break;
        }
        return barcodeFormat;
    }

    public Bitmap getViewBitmap(View view) {
        // The old cache is destroyed first so the rebuilt one shows the canvas's current children
        // rather than an earlier state.
        view.destroyDrawingCache();
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        // getDrawingCache returns null when the cache cannot be built, so the view is then drawn
        // into a fresh bitmap of its own size.
        if (bitmap == null) {
            bitmap = drawViewToBitmap(view);
        }
        return bitmap;
    }
}
