package ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.handset.normal.R;
import database.LabelDatabaseUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import model.OptionalCommandEntity;
import model.PrinterParameter;
import model.UnitEntity;
import ui.helper.FontUtils;
import ui.view.DragTable;
import ui.view.DragTextView;
import ui.view.ScalableImageView;
import utils.BarcodeUtils;
import utils.DensityUtils;
import utils.MessageUtils;

/**
 * Label editor screen. Each child of canvasLayout is one label element, and printerParameter holds
 * the matching UnitEntity list in the same order.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, PageOneFragment.OnOptionClickListener {

    public List<DataItem> items = new ArrayList<>();
    private boolean isLandscape; // 是否是横向标签
    private static AbsoluteLayout canvasLayout;
    private ImageView previewImage;
    private ImageView backgroundImage;
    private ImageButton menuButton;
    private ImageButton toolButton;
    private ImageButton buildPicturesButton;
    private LinearLayout previewLayout;
    private LinearLayout contentLayout;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    private LinearLayout bottomRightLayout;
    private Button actionButton;
    private Button connectButton;
    private int labelWidth; // 横向标签宽
    private int labelHeight; // 横向标签高
    public String bluetoothAddress;
    public static Context appContext;
    public static PrinterParameter printerParameter;
    private String barcodeRegex = "";
    private boolean beepOnError;
    private int maxWidth = 1050;


    /**
     * Rows are inflated fresh for every position without reusing convertView. getItem always
     * returns null and every id is 0.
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
            View view = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
            TextView tv = (TextView) view.findViewById(R.id.UploadFileName);
            tv.setText(fileNames.get(position));
            return view;
        }
    }

    public static class BarcodeOptions {
        public String content;
    }


    /**
     * Copies the live state of every canvas child back into its unit, with positions in dp and
     * font sizes in sp. Returns false only when the canvas has no children and no background;
     * otherwise it returns true. printerParameter must be non-null because it is written before
     * any check.
     */
    private boolean syncCanvasEntities() {
        printerParameter.setPaperDirection(isLandscape);
        //获取正在编辑的label
        int count = canvasLayout.getChildCount();
        if (count == 0 && canvasLayout.getBackground() == null) {
            return false;
        }
        //将修改后的数据更新到printerParameter
        for (int i = 0; i < count; i++) {
            View view = canvasLayout.getChildAt(i);
            // Every child's tag must be a String, or this cast throws. A child whose tag matches
            // no branch is left unsynced.
            String tag = (String) view.getTag();
            if ("TEXT".equals(tag)) {
                DragTextView tv = (DragTextView) view;
                // Child index i is used directly as the unit index, so the canvas children and
                // printerParameter.getUnit() must stay in the same order and have the same length.
                UnitEntity unit = printerParameter.getUnit().get(i);
                unit.setContent(tv.getText().toString());
                unit.setFontSize(DensityUtils.pxToSp(this, tv.getTextSize()));
                unit.setFontStyle(tv.getFontStyle());
                unit.setFontType(tv.getFontType());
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
                // Width and height are only updated when the view holds a bitmap, so a view
                // without an image keeps its previous stored size.
                if (iv.getImageBitmap() != null) {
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
                unit.setTableText(table.getlist());
                unit.setDegree(table.getRotation());
            }
        }
        return true;
    }

    private void showPreview() {
        // Preview and editor use different maxWidth values, 1040 and 1050.
        maxWidth = 1040;
        // While previewing, both buttons stop taking clicks and the editing panels are hidden and
        // disabled. showEditor restores them.
        actionButton.setClickable(false);
        connectButton.setClickable(false);


        // Runs before getLabelBitmap so the captured preview reflects the reset backgrounds.
        resetCanvasBackgrounds();
        previewLayout.setVisibility(View.VISIBLE);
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


    private void showEditor() {
        maxWidth = 1050;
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
     * Builds the print job in one of two ways. Without printerParameter it uses the stored
     * settings. Otherwise it replays the template's fixed commands and adds the template size and
     * gap. Returns null, after a toast, when the template has no fixed commands. Every settings
     * value read here must parse as an int.
     */
    private LabelCommand buildLabelCommand() {
        Map<String, String> m = LabelDatabaseUtil.getSettings(this);
        LabelCommand tsc = new LabelCommand();
        Log.e("mainActivity", labelWidth + "--" + labelHeight);
        if (printerParameter == null) {
            tsc.clrCommand();
            tsc.addCls();
            if (isLandscape) {
                tsc.addSize(labelWidth, labelHeight);
            } else {
                // Portrait labels swap the stored width and height.
                tsc.addSize(labelHeight, labelWidth);
            }
            tsc.addGap(Integer.parseInt(m.get("gap")));
            // The density setting is a 0-based index into DENSITY. Speed is stored 1-based, so
            // speed "1" selects SPEED.values()[0].
            tsc.addDensity(LabelCommand.DENSITY.values()[Integer.parseInt(m.get("density"))]);
            int speed = Integer.parseInt(m.get("speed"));
            tsc.addSpeed(LabelCommand.SPEED.values()[speed - 1]);

            //添加参考点
            int referenceX = Integer.valueOf(m.get("reference_x"));
            int offsetX = Integer.valueOf(m.get("left_offset"));
            // Adds a further 16 beyond the reference point and left offset. For example,
            // reference_x 0 and left_offset 8 give 24. Y gets no such extra.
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
            // Tear value 1 selects peel and 2 selects tear. Any other value adds neither.
            if (peelValue == 1) {
                tsc.addPeel(EscCommand.ENABLE.ON);
            } else if (peelValue == 2) {
                tsc.addTear(EscCommand.ENABLE.ON);
            }
            // Cutter value 0 turns it off explicitly and 1 turns it on. Other values add no cutter
            // command.
            if (cutterValue == 0) {
                tsc.addCutter(EscCommand.ENABLE.OFF);
            } else if (cutterValue == 1) {
                tsc.addCutter(EscCommand.ENABLE.ON);
            }
            if (gpioValue == 1) {
                tsc.addCashdrwer(LabelCommand.FOOT.F2, 255, 255);
            }
            // Beep value 1 sounds once per label. Value 2 only sets beepOnError. Any other value
            // leaves beepOnError as it was.
            if (soundValue == 0) {
                beepOnError = false;
            } else if (soundValue == 1) {
                tsc.addSound(1, 500);
                beepOnError = false;
            } else if (soundValue == 2) {
                beepOnError = true;
            }
        } else {
            // Starts from an empty command buffer so only the template's own commands precede the
            // options below.
            tsc.getCommand().clear();
            List<String> fixedCommand = printerParameter.getFixedCommand();
            if (fixedCommand == null) {
                Toast.makeText(appContext, getString(R.string.str_tsc_reminder), Toast.LENGTH_SHORT).show();
                tsc = null;
            } else {
                for (String command :
                        fixedCommand) {
                    // Each stored command gets a CR LF terminator before it is queued.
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
                // In this path, size and gap come from the template and are added after the fixed
                // commands and options. The values are strings, so they must parse as integers.
                OptionalCommandEntity optionalCommand = printerParameter.getOptionalCommand();
                OptionalCommandEntity.Size size = optionalCommand.getSize();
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
     * Adding 0.5 before truncation rounds to the nearest sp. For example, 43 px at scaledDensity 3
     * gives 14.33 + 0.5, which becomes 14.
     */
    private int pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * Returns 1 when the query yields no row. Otherwise it parses the first column of the first
     * row, which must be numeric text.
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
     * Destroys any old cache first so a stale image is not returned. Measuring with UNSPECIFIED
     * lets the view take its natural size, independent of its parent. The returned bitmap is the
     * view's own drawing cache, so the next call on the same view discards it.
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
     * Returns null, after showing a message, for a null format or when an EAN-8, EAN-13, UPC-A or
     * ITF code fails barcodeRegex.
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
        Map<EncodeHintType, Object> hints = new HashMap<>(3);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (format != BarcodeFormat.PDF_417) {
            // PDF417 is given no error-correction hint. The other formats get level L.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        }
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = new MultiFormatWriter().encode(code, format, width, height, hints);
            // PDF417 output may not match the requested size, so the pixel loop uses the matrix's
            // own dimensions.
            if (format == BarcodeFormat.PDF_417) {
                width = bitMatrix.getWidth();
                height = bitMatrix.getHeight();
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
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
        int textHeight = 0;
        if (withText) {
            // The caption height is the width, minus 20, shared among the characters. For example,
            // width 220 and a 10-character code give 20 px. QR and PDF417 get no caption band.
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
        // The canvas is painted white first so the caption band below the code is white. The
        // caption is centred, with its baseline on the bottom edge. PDF417 also passes through
        // here, but with text size 0.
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
        // Rotation returns a new bitmap. For angles that are not multiples of 90 degrees it is
        // larger than the unrotated one.
        if (degree != 0.0f) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
        }
        return result;
    }

    /**
     * Same as createStyledTextView, placed at the origin.
     */
    private DragTextView createTextView(String content, int fontSize, int fontStyle,
                                        String fontType, int scaleX, int scaleY, float degree) {
        return createStyledTextView(content, fontSize, fontStyle, fontType, scaleX, scaleY, 0, 0, degree);
    }

    private DragTextView createStyledTextView(String text, int fontSize, int fontStyle,
                                              String fontType, int scaleX, int scaleY, int x, int y, float degree) {
        Typeface face = FontUtils.loadTypeface(appContext, fontType);
        DragTextView tv = new DragTextView(appContext);
        tv.setTypeface(face, fontStyle);
        tv.setFontStyle(fontStyle);
        tv.setFontType(fontType);
        tv.setText(text);
        // The scale factors are whole numbers here, so text can only be enlarged in integer steps.
        tv.setScaleX(scaleX);
        tv.setScaleY(scaleY);
        tv.setTextColor(getResources().getColor(R.color.black));
        tv.setX(x);
        tv.setY(y);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Setting a listener makes the view clickable, even though the listener does nothing.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tv.setTag("TEXT");
        return tv;
    }

    @Nullable
    private ScalableImageView createBarcodeView(BarcodeFormat format, String code, int width, int height,
                                                float scaleX, float scaleY, float degree, BarcodeOptions opts,
                                                boolean withText) {
        // The code is normalised before encoding. UPC-A gets a leading 0 for the check-digit fix,
        // and that first character is removed again. EAN-8 is padded with five zeros for the
        // trimmed fix. ITF gets a check digit when its length is odd.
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
        // The view stores the normalised code, so syncCanvasEntities saves the corrected digits,
        // not the typed ones.
        view.setBarcodeNumber(content);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        // The view is still returned when no bitmap could be made. It then has no image, and its
        // stored size is not updated on sync.
        if (result != null) {
            view.setImageBitmap(result);
        }
        view.setDegree(degree);
        applyBarcodeOptions(format, opts, view);
        // The listener picks the edit dialog by format. A WriterException from a dialog is only
        // printed.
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
}
