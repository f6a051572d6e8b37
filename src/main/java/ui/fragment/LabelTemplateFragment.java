/*
 * Shows a label template as an editable on-screen preview and hands the edited template back to
 * the host activity for saving or printing. onCreateView calls buildLayout, which loads the
 * PrinterParameter from the template path, sizes an AbsoluteLayout to the label and adds one
 * tagged child view per unit: text, barcode or QR code, picture, box, bar or reverse. Barcodes can
 * be re-entered through a dialog and are rebuilt at the same child index, and pictures can be
 * replaced by picking and cropping an image or are downloaded over FTP for remote templates. save
 * and print copy text and codes back from child i into unit i, so they rely on child order
 * matching unit order.
 */
package ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.PropertyListFormatException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.handset.normal.R;

import app.net.FtpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import model.PrinterParameter;
import model.UnitEntity;

import org.xml.sax.SAXException;

import ui.ModelActivity;
import ui.view.BarView;
import ui.view.BoxView;

import utils.App;
import utils.BarcodeUtils;
import utils.BitmapSaver;
import utils.DensityUtils;
import utils.EditTextUtils;
import utils.MessageUtils;
import utils.PrinterParameterUtils;
import utils.ScreenUtils;
import utils.StoragePaths;

/**
 * Hosted only by an activity that implements OnTemplateEditListener and is a ModelActivity,
 * because buildLayout casts getActivity() to ModelActivity.
 */
public class LabelTemplateFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_TEMPLATE_PATH = "path";
    private static final String ARG_REMOTE_PATH = "remote";

    /**
     * Set in onAttach and cleared in onDetach, so save and print do nothing while detached.
     */
    private OnTemplateEditListener listener;
    private String templatePath;
    /**
     * Base folder for picture paths outside the files dir. For a local template, addPicture
     * replaces it with the Template folder under the Gprinter dir.
     */
    private String remotePath;
    /**
     * True only when a remote path argument was given. It selects the FTP download path in
     * addPicture.
     */
    private boolean isRemote;
    /**
     * Label size as read from the template. It falls back to 30 by 20 when the size is missing,
     * and each unit is scaled by 8 before the dp conversion.
     */
    private int labelWidth;
    private int labelHeight;
    private PrinterParameter printerParameter;

    private AbsoluteLayout al_label_container;

    /**
     * The picture view and template picture path of the last picture clicked. onActivityResult
     * writes the cropped image to this view and names the cached file after this path.
     */
    private ImageView pendingImageView;
    private String pendingImagePath;
    private Uri pickedImageUri;
    private Uri croppedImageUri;
    /**
     * Spinner of the most recently started download. Each finished LoadPictureTask stops this
     * drawable.
     */
    private AnimationDrawable animation;
    /**
     * Every download started, kept so onDestroy can cancel them.
     */
    private List<LoadPictureTask> loadTasks = new ArrayList<>();
    /**
     * Validation rule for the code unit most recently built. It is empty for CODE39 and CODE128,
     * which are never checked against it.
     */
    private String barcodeRegex;
    /**
     * Input length limit for the barcode dialog. The value -1 means no length filter is applied.
     */
    private int maxInputLength;
    private int screenDpi;

    private List<Map<String, Integer>> cachedMaps = new ArrayList<>();
    private List<Map<String, Integer>> spareMaps = new ArrayList<>();


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, so
     * arguments are passed through newInstance instead.
     */
    public LabelTemplateFragment() {

    }

    /**
     * @param templatePath 模板路径
     * @return A new instance of fragment LabelTemplateFragment.
     */
    public static LabelTemplateFragment newInstance(String templatePath, String remotePath) {
        // A null remotePath marks the template as local. onCreate treats any non-null value as
        // remote.
        LabelTemplateFragment fragment = new LabelTemplateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEMPLATE_PATH, templatePath);
        args.putString(ARG_REMOTE_PATH, remotePath);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads the template, sizes the container and adds one view per unit in the template's unit
     * order. For example, width "30" becomes 30 * 8 = 240 dp, which is 480 px at density 2. The
     * size read here is also the labelWidth and labelHeight passed to every unit builder.
     */
    private void buildLayout(View view) throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException,
            SAXException {
        screenDpi = ScreenUtils.getScreenDpi(getActivity());
        al_label_container = (AbsoluteLayout) view.findViewById(R.id.al_label_container);
        printerParameter = PrinterParameterUtils.loadPrinterParameter(getActivity(), templatePath);
        String width = printerParameter.getOptionalCommand().getSize().getWidth();
        String height = printerParameter.getOptionalCommand().getSize().getHeight();
        width = width == null ? "30" : width;
        height = height == null ? "20" : height;
        final int labelWidth = Integer.valueOf(width);
        final int labelHeight = Integer.valueOf(height);
        this.labelWidth = labelWidth;
        this.labelHeight = labelHeight;
        int realWidth = (int) DensityUtils.dpToPx(getActivity(), labelWidth * 8);
        int realHeight = (int) DensityUtils.dpToPx(getActivity(), labelHeight * 8);
        ((ModelActivity) getActivity()).updateSizeText(new int[] { Integer.parseInt(width), Integer.parseInt(height) }, MessageUtils.CommandType.TSC);
        ViewGroup.LayoutParams layoutParams = al_label_container.getLayoutParams();
        layoutParams.width = realWidth;
        layoutParams.height = realHeight;

        RelativeLayout.LayoutParams statusParams = (RelativeLayout.LayoutParams) ((ModelActivity) getActivity()).getTemplateLayout()
                .getLayoutParams();
        // Offsets the host's template layout by 20 px from the top-left corner.
        statusParams.setMargins(20, 20, 0, 0);

        if (printerParameter != null) {
            List<UnitEntity> units = printerParameter.getUnit();
            int size = units.size();
            // Units are added in list order because syncUnitContents later pairs child i with unit
            // i.
            for (int i = 0; i < size; i++) {
                addUnit(units.get(i), labelWidth, labelHeight);
            }
        }
    }
    /**
     * Child index at which the next barcode is inserted. The value -1 means append. The dialog
     * sets it to the old view's index before removing that view, so the rebuilt barcode keeps its
     * slot and stays aligned with its unit.
     */
    private int pendingIndex = -1;

    /**
     * Encodes the code with ZXing into a bw by bh black-and-white bitmap and wraps it in a
     * part_barcode view at x, y + 5. A click on the view opens an input dialog, and a valid new
     * value replaces the view in place through a recursive call. The regex and length limit in
     * force for this code are captured first, so each barcode keeps its own rule after later units
     * change the shared fields.
     */
    private void addBarcode(final BarcodeFormat type, final String barcodeNum, final int bw, final int bh, final int x, final int y, final int rotate,
                            final boolean withTextLabel)
            throws WriterException {
        final String fixedCode;
        // This barcode's own rule, put back into the shared fields when its dialog opens.
        final String regex = barcodeRegex;
        final int maxLength = maxInputLength;
        // Only EAN-8, EAN-13 and UPC-A are checked against barcodeRegex. On a mismatch an empty,
        // hidden barcode view holding the stored code keeps this unit's child slot.
        if ((type == BarcodeFormat.EAN_8 || type == BarcodeFormat.EAN_13 || type == BarcodeFormat.UPC_A) && !BarcodeUtils.matchesRegex(barcodeNum,
                barcodeRegex)) {
            MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_barcode_length_incorrectly));
            View emptyLayout = View.inflate(getActivity(), R.layout.part_barcode, null);
            ((TextView) emptyLayout.findViewById(R.id.tv_barcode_num)).setText(barcodeNum);
            emptyLayout.setTag("BARCODE");
            emptyLayout.setVisibility(View.GONE);
            al_label_container.addView(emptyLayout);
            return;
        }

        // EAN-8 and EAN-13 go through the BarcodeUtils check-digit helpers, with EAN-8 first given
        // five leading zeros. The resulting fixedCode, not the input, is what gets encoded and
        // shown under the bars.
        String fixResult;
        if (type == BarcodeFormat.EAN_8) {
            fixResult = BarcodeUtils.fixCheckDigitTrimmed("00000" + barcodeNum);
        } else if (type == BarcodeFormat.EAN_13) {
            fixResult = BarcodeUtils.fixCheckDigit(barcodeNum);
        } else {
            fixResult = barcodeNum;
        }
        fixedCode = fixResult;
        Map<EncodeHintType, Object> hints = new HashMap<>(2);
        //设置编码字符集和条形码的边空间
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A zero margin makes ZXing add no quiet zone, so the bars span the full bw width.
        hints.put(EncodeHintType.MARGIN, 0);
        // The matrix is requested at bw by bh, and the pixel loop below reads exactly that many
        // cells.
        BitMatrix matrix = new MultiFormatWriter().encode(fixedCode, type, bw, bh, hints);
        // Row-major pixels: module (col, row) maps to index row * bw + col. Set modules are opaque
        // black and all others are opaque white.
        int[] pixels = new int[bw * bh];
        for (int row = 0; row < bh; row++) {
            for (int col = 0; col < bw; col++) {
                if (matrix.get(col, row)) {
                    pixels[row * bw + col] = 0xff000000;
                } else {
                    pixels[row * bw + col] = 0xffffffff;
                }
            }
        }
        // If creation returns null, a message is shown and no view is added for this unit.
        final Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_4444);
        if (bitmap == null) {
            MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_open_failure_try_again));
        } else {

        // The stride is bw because each row occupies bw consecutive entries of the pixel array.
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
        final View barcodeLayout = View.inflate(getActivity(), R.layout.part_barcode, null);
        ImageView imageView = (ImageView) barcodeLayout.findViewById(R.id.iv_barcode);
        final TextView barcodeNumText = (TextView) barcodeLayout.findViewById(R.id.tv_barcode_num);
        imageView.setImageBitmap(bitmap);
        // The image keeps the bitmap's pixel size, so the bars are not rescaled by the layout.
        imageView.getLayoutParams().width = bw;
        imageView.getLayoutParams().height = bh;

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog, its check and the rebuilt barcode read the shared fields, which hold
                // the rule of the code unit built last until this barcode's own is put back.
                barcodeRegex = regex;
                maxInputLength = maxLength;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.str_input_barcode);
                View view = View.inflate(getActivity(), R.layout.dialog_input_barcode_num_without_picture_print, null);
                TextInputLayout barcodeNumLayout = (TextInputLayout) view.findViewById(R.id.til_input_barcode_num);

                final EditText editText = barcodeNumLayout.getEditText();

                // EAN-8 gets 7, EAN-13 gets 12 and UPC-A gets 11 characters. The check digit is
                // left to the check-digit helpers.
                if (maxInputLength != -1) {
                    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxInputLength) });
                }

                if (type == BarcodeFormat.QR_CODE) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else if (type == BarcodeFormat.CODE_128) {

                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    // CODE128 input additionally goes through EditTextUtils.applyInputFilter with
                    // the arguments 1 and 16.
                    EditTextUtils.applyInputFilter(getActivity(), editText, 1, 16);
                }

                builder.setView(view);
                builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // An empty entry or a failed EAN or UPC check only shows a message and
                            // leaves the existing barcode unchanged.
                            if (TextUtils.isEmpty(editText.getText().toString())) {
                                MessageUtils.showMessage(getActivity(), "输入的内容不能为空");
                            } else if ((type == BarcodeFormat.EAN_8 || type == BarcodeFormat.EAN_13
                                    || type == BarcodeFormat.UPC_A)
                                    && !BarcodeUtils.matchesRegex(editText.getText().toString(), barcodeRegex)) {
                                MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_barcode_length_incorrectly));
                            } else {
                                // The index is taken before removal, because the view is no longer
                                // found once it has been removed. The rebuilt barcode captures the
                                // regex that this click restored, so its own dialog keeps the same
                                // rule.
                                pendingIndex = indexOfView(barcodeLayout);
                                al_label_container.removeView(barcodeLayout);
                                addBarcode(type, editText.getText().toString(), bw, bh, x, y, rotate, withTextLabel);
                            }
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // The tag decides how syncUnitContents writes the value back: QRCODE goes to the unit's
        // content and BARCODE goes to its code.
        if (type == BarcodeFormat.QR_CODE) {
            barcodeLayout.setTag("QRCODE");
        } else {
            barcodeLayout.setTag("BARCODE");
        }

        int height = 0;
        if (withTextLabel) {
            barcodeNumText.setVisibility(View.VISIBLE);
            // Reserves 40 px below the bars for the single-line number. For example, a unit height
            // of 80 gives a view 120 px tall.
            height = 40;
            barcodeNumText.setSingleLine(true);
        } else {
            barcodeNumText.setVisibility(View.GONE);
        }
        barcodeNumText.setText(fixedCode);
        // The view is placed 5 px below the unit's y position.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(bw, bh + height, x, y + 5);
        barcodeLayout.setLayoutParams(params);
        if (pendingIndex == -1) {
            al_label_container.addView(barcodeLayout);
        } else {
            // pendingIndex is reset right after use, so only the one rebuild triggered by the
            // dialog is inserted in place.
            al_label_container.addView(barcodeLayout, pendingIndex);
            pendingIndex = -1;
        }
        }
    }


    /**
     * Matches the unit name without regard to case. BARCODE and QRCODE both go to addCodeUnit,
     * which picks the format from the code type. Any other name adds no view.
     */
    private void addUnit(UnitEntity unit, int labelWidth, int labelHeight) {

        String name = unit.getName().toUpperCase();
        if (name.equals("TEXT")) {
            addTextUnit(unit, labelWidth, labelHeight);
        } else if (name.equals("BARCODE")) {
            try {
                addCodeUnit(unit, labelWidth, labelHeight);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } else if (name.equals("QRCODE")) {
            try {
                addCodeUnit(unit, labelWidth, labelHeight);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } else if (name.equals("PICTURE")) {
            addPicture(unit, labelWidth, labelHeight);
        } else if (name.equals("BOX")) {
            addBox(unit, labelWidth, labelHeight);
        } else if (name.equals("BAR")) {
            addBar(unit, labelWidth, labelHeight);
        } else if (name.equals("REVERSE")) {
            addReverse(unit, labelWidth, labelHeight);
        }
    }

    /**
     * Compares by identity and returns -1 when the view is not a child of the container.
     */
    private int indexOfView(View view) {
        int count = al_label_container.getChildCount();
        for (int i = 0; i < count; i++) {
            if (al_label_container.getChildAt(i) == view) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the text as an EditText so it can be edited in place, and sizes the font from the label
     * width. For example, labelWidth 30 with x multiplication 1 gives maxNum = 240 / 24 / 1 + 1 =
     * 11, and at density 2 the width of 480 px gives a font size of 480 / 11 = 43 px. A
     * multiplication of 0 makes the division throw an ArithmeticException.
     */
    private void addTextUnit(final UnitEntity unit, int labelWidth, int labelHeight) {
        int realX = (int) DensityUtils.dpToPx(getActivity(), unit.getX());
        int realY = (int) DensityUtils.dpToPx(getActivity(), unit.getY());
        int rotation = unit.getRotation();
        int xBase = unit.getxMultiplication();
        String content = unit.getContent();
        int realLabelWidth = (int) DensityUtils.dpToPx(getActivity(), labelWidth * 8);
        int maxNum = labelWidth * 8 / 24 / xBase + 1;
        int fontSize = realLabelWidth / maxNum;

        EditText textView = new EditText(getActivity());

        // The font is loaded from the kt.ttf asset each time a text unit is built.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "kt.ttf");
        textView.setTypeface(typeface);

        textView.setText(content);
        textView.setPadding(0, 0, 0, 0);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setBackgroundResource(R.drawable.simple_label_background);
        textView.setTag("TEXT");

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                realX,
                realY);
        al_label_container.addView(textView, params);
    }

    /**
     * Copies the user's edits from each child into the unit at the same index, so it relies on
     * child order matching unit order. Text goes to content, a barcode's shown number goes to code
     * and a QR code's number goes to content, matching the fields that addCodeUnit reads.
     * Pictures, boxes, bars and reverse blocks write nothing back.
     */
    private void syncUnitContents() {

        int childCount = al_label_container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = al_label_container.getChildAt(i);
            String type = (String) child.getTag();
            if (type.equals("TEXT")) {
                TextView textView = (TextView) child;
                printerParameter.getUnit().get(i).setContent(textView.getText().toString());
            } else if (type.equals("BARCODE")) {
                RelativeLayout barcodeLayout = (RelativeLayout) child;
                // The number TextView is taken as the second child of the inflated part_barcode
                // layout.
                TextView barcodeNum = (TextView) barcodeLayout.getChildAt(1);
                printerParameter.getUnit().get(i).setCode(barcodeNum.getText().toString());
            } else if (type.equals("QRCODE")) {
                RelativeLayout barcodeLayout = (RelativeLayout) child;
                TextView barcodeNum = (TextView) barcodeLayout.getChildAt(1);
                printerParameter.getUnit().get(i).setContent(barcodeNum.getText().toString());
            } else if (type.equals("BOX")) {
            } else if (type.equals("BAR")) {
            } else if (type.equals("REVERSE")) {

            }

        }
    }


    /**
     * Picks the ZXing format and the dialog rule from the unit's code type. A null code type means
     * a QR code built from the content. Linear codes are dpToPx(labelWidth * 5) wide, for example
     * 150 dp for a width of 30, and use the unit's height in pixels. A QR code is a square of
     * min(width, height) * 3 pixels, for example 60 px for a 30 by 20 label.
     */
    private void addCodeUnit(UnitEntity unit, int labelWidth, int labelHeight) throws WriterException {
        int realLabelWidth = labelWidth * 5;
        int realX = (int) DensityUtils.dpToPx(getActivity(), unit.getX());
        int realY = (int) DensityUtils.dpToPx(getActivity(), unit.getY());
        int rotation = unit.getRotation();
        String code = unit.getCode();
        String type = unit.getCodeType();
        int cHeight = unit.getHeight();
        boolean humanReadable = unit.getHumanReadable() != 0;

        int bw = (int) DensityUtils.dpToPx(getActivity(), realLabelWidth);
        if (type == null) {
            String content = unit.getContent();
            int qrWidth = Math.min(labelWidth, labelHeight) * 3;
            // A QR code has no length limit. The regex is not changed here because QR input is
            // never checked against it.
            maxInputLength = -1;
            addBarcode(BarcodeFormat.QR_CODE, content, qrWidth, qrWidth, realX, realY, rotation, false);

        } else if (type.equals("EAN8")) {
            // barcodeRegex and maxInputLength are shared fields. addBarcode keeps each barcode's
            // values and puts them back when its input dialog is opened.
            barcodeRegex = "\\d{7,8}";
            maxInputLength = 7;
            addBarcode(BarcodeFormat.EAN_8, code, bw, cHeight, realX, realY, rotation, humanReadable);
        } else if (type.equals("EAN13")) {
            barcodeRegex = "\\d{12,13}";
            maxInputLength = 12;
            addBarcode(BarcodeFormat.EAN_13, code, bw, cHeight, realX, realY, rotation, humanReadable);
        } else if (type.equals("UPCA")) {
            barcodeRegex = "\\d{11}";
            maxInputLength = 11;
            addBarcode(BarcodeFormat.UPC_A, code, bw, cHeight, realX, realY, rotation, humanReadable);
        } else if (type.equals("CODE39")) {
            barcodeRegex = "";
            maxInputLength = -1;
            addBarcode(BarcodeFormat.CODE_39, code, bw, cHeight, realX, realY, rotation, humanReadable);
        } else if (type.equals("CODE128")) {
            barcodeRegex = "";
            maxInputLength = -1;
            addBarcode(BarcodeFormat.CODE_128, code, bw, cHeight, realX, realY, rotation, humanReadable);
        } else {
            // An unknown code type shows a parse error and adds no view for this unit.
            MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_parse_template_error));
        }
    }

    /**
     * Adds a 100 by 100 px picture view. A path outside the app's files dir is resolved against
     * remotePath, which for local templates is first set to the Template folder under the Gprinter
     * dir. Remote templates show a spinner while a LoadPictureTask fetches the file, and local
     * ones decode it at once. A click starts the pick-and-crop flow in onActivityResult.
     */
    private void addPicture(UnitEntity unit, final int labelWidth, final int labelHeight) {

        int realX = (int) DensityUtils.dpToPx(getActivity(), unit.getX());
        int realY = (int) DensityUtils.dpToPx(getActivity(), unit.getY());
        final String pictureName = unit.getPath();
        int rotation = unit.getRotation();
        final ImageView imageView = new ImageView(getActivity());
        File file = new File(pictureName);
        File filesDir = getActivity().getFilesDir();
        String picturePath = file.getPath();
        if (!picturePath.contains(filesDir.getPath())) {
            if (!isRemote) {
                File templateDir = new File(PrinterParameterUtils.getGprinterDir(getActivity()), "Template");
                remotePath = templateDir.getPath();
            }
            file = new File(remotePath, picturePath);
        }


        final File finalFile = file;
        if (isRemote) {
            imageView.setImageResource(R.drawable.hud_spinner);
            animation = (AnimationDrawable) imageView.getDrawable();
            startAnimationIfStopped(animation);
            LoadPictureTask loadTask = new LoadPictureTask(imageView);
            loadTasks.add(loadTask);
            loadTask.execute(new String[] { finalFile.getPath() });
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeFile(finalFile.getPath()));
        }
        imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 100, realX, realY));
        imageView.setTag("PICTURE");
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 1 is the image pick, and onActivityResult follows it with a crop
                // request using code 2.
                startActivityForResult(pickPhoto, 1);
                // Recorded so the results, which arrive later, know which view and file name to
                // update.
                pendingImageView = imageView;
                pendingImagePath = finalFile.getPath();

            }
        });
        al_label_container.addView(imageView);
    }


    /**
     * The box view fills the container, starting at the unit's start point converted to pixels.
     */
    private void addBox(UnitEntity unit, int labelWidth, int labelHeight) {
        int realX = (int) DensityUtils.dpToPx(getActivity(), unit.getxStart());
        int realY = (int) DensityUtils.dpToPx(getActivity(), unit.getyStart());

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, realX,
                realY);
        BoxView boxView = new BoxView(getActivity());
        boxView.setTag("BOX");
        al_label_container.addView(boxView, params);
    }

    /**
     * The bar view fills the container, starting at the unit's x and y converted to pixels.
     */
    private void addBar(UnitEntity unit, int labelWidth, int labelHeight) {
        int realX = (int) DensityUtils.dpToPx(getActivity(), unit.getX());
        int realY = (int) DensityUtils.dpToPx(getActivity(), unit.getY());

        BarView barView = new BarView(getActivity());
        barView.setTag("BAR");
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, realX,
                realY);
        al_label_container.addView(barView, params);
    }


    /**
     * A blank placeholder tagged REVERSE that keeps this unit's child slot, so later units stay
     * aligned by index.
     */
    private void addReverse(UnitEntity unit, int labelWidth, int labelHeight) {
        int realX = (int) DensityUtils.dpToPx(getActivity(), unit.getxStart());
        int realY = (int) DensityUtils.dpToPx(getActivity(), unit.getyStart());
        View view = new View(getActivity());
        view.setTag("REVERSE");
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, realX,
                realY);
        al_label_container.addView(view, params);
    }

    /**
     * Writes the on-screen edits into printerParameter before handing it to the host for saving.
     */
    public void save() {
        if (listener != null) {
            syncUnitContents();
            listener.promptSaveTemplate(printerParameter);
        }
    }

    /**
     * Starting only when stopped avoids restarting a spinner that is already running.
     */
    public void startAnimationIfStopped(AnimationDrawable animationDrawable) {
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }

    /**
     * Writes the on-screen edits into printerParameter before handing it to the host for printing.
     */
    public void print() {
        if (listener != null) {
            syncUnitContents();
            listener.applyPrinterParameter(printerParameter);
        }
    }

    /**
     * Downloads one template picture in the background and shows it in the given ImageView on the
     * main thread.
     */
    class LoadPictureTask extends AsyncTask {

        private String remoteFileName;
        private ImageView imageView;

        public LoadPictureTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Fetches the file through the FtpManager instance obtained with the App FTP settings. An
         * IOException leaves the result false.
         */
        protected Boolean downloadPicture(String... params) {
            boolean isSuccess = false;
            remoteFileName = params[0];
            FtpManager ftpManager;
            try {
                ftpManager = FtpManager.getInstance(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD,
                        App.FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
                isSuccess = ftpManager.download(getActivity(), remoteFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        /**
         * Stops the shared spinner, then reads the picture from the Template folder under the
         * files dir by the remote file's name. It also copies the picture into the cache dir and
         * into the Template folder under the Gprinter dir. A missing file is an IOException, which
         * leaves the bitmap null and shows a load-failure message.
         */
        protected void showPicture(Boolean isSuccess) {
            animation.stop();
            if (isSuccess) {
                Bitmap originBitmap = null;
                File saveFile = new File(new File(getActivity().getFilesDir() + File.separator + "Template"), new File(remoteFileName).getName());
                try {
                    originBitmap = BitmapFactory.decodeStream(new FileInputStream(saveFile));
                    // Saved to the cache directory too, where printing reads a template's pictures.
                    BitmapSaver.saveBitmap(getActivity(), originBitmap, new File(getActivity().getCacheDir(), saveFile.getName()).getPath());
                    final String copyPath = new File(new File(PrinterParameterUtils.getGprinterDir(getActivity()), "Template"), saveFile.getName()).getPath();
                    PrinterParameterUtils.copyFile(getActivity(), saveFile.getPath(), copyPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (originBitmap != null) {
                    imageView.setImageBitmap(originBitmap);
                } else {
                    MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_load_image_failure));
                }
            } else {
                Toast.makeText(getActivity(), R.string.str_load_image_failure, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask passes an Object array, which is cast back to String[] to reach
            // the single path given in addPicture.
            return downloadPicture((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showPicture((Boolean) o);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a cancelled pick or crop, only shows the
        // photo-failure message.
        if (resultCode != Activity.RESULT_OK) {
            MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_get_photo_failure));
            return;
        }

        switch (requestCode) {
            case 1:
                // Sends the picked image to the system crop activity, which returns with request
                // code 2.
                pickedImageUri = data.getData();
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.putExtra("crop", "true");
                // With return-data false the crop result is not sent as an extra. It is written to
                // croppedImageUri, a file in CROP_DIR named after the template picture, which case
                // 2 reads back.
                intent.putExtra("return-data", false);
                new File(StoragePaths.CROP_DIR).mkdirs();
                croppedImageUri = Uri.fromFile(new File(StoragePaths.CROP_DIR, new File(pendingImagePath).getName()));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);
                MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_crop_image));
                intent.setDataAndType(pickedImageUri, "image/*");
                startActivityForResult(intent, 2);
                break;
            case 2:
                Bitmap croppedPicture = null;
                try {
                    // Reads the crop back from croppedImageUri. The bitmap is saved to the cache
                    // dir under the template picture's file name, then shown in the clicked view.
                    croppedPicture = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(croppedImageUri));
                    BitmapSaver.saveBitmap(getActivity(), croppedPicture, new File(getActivity().getCacheDir(), new File(pendingImagePath).getName()).getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pendingImageView.setImageBitmap(croppedPicture);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails immediately with a
            // ClassCastException.
            listener = (OnTemplateEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnReceiptListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            templatePath = getArguments().getString(ARG_TEMPLATE_PATH);
            remotePath = getArguments().getString(ARG_REMOTE_PATH);
            // Any non-null remote path, even an empty one, makes the template remote.
            if (remotePath != null) {
                isRemote = true;
            }
        }
        Log.e("LABEL_TEMPLATE_FRAGMENT", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_label_template, container, false);
        try {
            // buildLayout needs the inflated view to find the label container.
            buildLayout(view);
        } catch (PropertyListFormatException | ParserConfigurationException | ParseException | IOException | SAXException e) {
            e.printStackTrace();
            // A template that cannot be read leaves nothing to print or save, so the editor says
            // so and closes.
            MessageUtils.showMessage(getActivity(), getString(R.string.str_parse_template_error));
            getActivity().finish();
        }

        Log.e("LABEL_TEMPLATE_FRAGMENT", "onCreateView");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (LoadPictureTask loadTask : loadTasks) {
            // Cancels every picture download started, so none finishes after the fragment is
            // gone.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes save and print no-ops once the host is gone.
        listener = null;
    }

    /**
     * Implemented by the host activity: promptSaveTemplate is called from save and
     * applyPrinterParameter from print, each after the edits are copied into the parameter.
     */
    public interface OnTemplateEditListener {
        void promptSaveTemplate(PrinterParameter printerParameter);

        void applyPrinterParameter(PrinterParameter printerParameter);
    }

}
