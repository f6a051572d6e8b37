/*
 * Shows an ESC receipt template as an editable preview and passes the edited template to the
 * hosting activity. onCreateView loads a PrinterParameter from the template path and turns each of
 * its units into a view in the container, tagged with the unit type. Text units become editable
 * fields, and barcodes and QR codes open an input dialog on tap. Pictures come from the local
 * Template directory or an FTP download and can be replaced by a pick-then-crop round trip. Before
 * printing or saving, syncContent walks the tagged views in order and writes their values back
 * into the same PrinterParameter, which the listener then receives.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.PropertyListFormatException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.gprinter.command.EscCommand;
import com.handset.normal.R;

import app.net.FtpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

import utils.App;
import utils.BitmapSaver;
import utils.DensityUtils;
import utils.MessageUtils;
import utils.PrinterParameterUtils;
import utils.BarcodeUtils;
import utils.StoragePaths;

/**
 * The host activity must implement OnReceiptListener, which onAttach checks, and must be a
 * ModelActivity, because setupReceipt casts it to one. Create instances through newInstance so
 * that onCreate finds the path, remote path and type arguments.
 */
public class ReceiptTemplateFragment extends Fragment {
    private String templatePath;
    private String remotePath;
    /**
     * Read from the "flag" argument. The value 2 makes picture units load over FTP instead of from
     * the local Template directory.
     */
    private int templateType;
    private LinearLayout container;
    private ImageView pictureView;
    /**
     * Set from the picker result and passed as the data of the crop intent. It is also the data of
     * the next pick intent, so the first pick sends null.
     */
    private Uri pickedUri;
    /**
     * File URI in CROP_DIR that the crop activity writes to and that request code 2 decodes.
     */
    private Uri croppedUri;
    /**
     * Path of the template picture whose view was last tapped. Only its file name is used, to name
     * the crop output and the cached copy.
     */
    private String picturePath;
    /**
     * Validation pattern of the barcode most recently set up or edited. drawBarcode checks it only
     * for EAN and UPC formats, so each barcode view restores its own pattern before redrawing.
     */
    private String barcodeRegex;
    private OnReceiptListener listener;
    private PrinterParameter printerParameter;
    /**
     * Every FTP picture download started by addPicture, kept so that onDestroy can cancel them.
     */
    private List<LoadPictureTask> loadTasks = new ArrayList<>();
    /**
     * Spinner drawable of the most recently added downloading picture; showResult stops it when a
     * download finishes.
     */
    private AnimationDrawable animation;


    // 读取ESC模板，并把其中的各个单元转换为视图显示
    private void setupReceipt(View root) throws PropertyListFormatException, IOException, ParseException,
            ParserConfigurationException, SAXException {
        // The container must be set before any addUnit call, because every add method appends its
        // views to it.
        container = (LinearLayout) root.findViewById(R.id.ll_receipt_container);

        printerParameter = PrinterParameterUtils.loadEscParameter(getActivity(), templatePath);
        // The template width is stored as text and parsed here. The add methods take this value
        // and scale it by 8.
        int width = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth());


        // The preview is 8 dp per template width unit, converted to pixels. For example, a width
        // of 48 gives 384 dp.
        int realWidth = (int) DensityUtils.dpToPx(getActivity(), width * 8);

        ModelActivity modelActivity = (ModelActivity) getActivity();

        modelActivity.updateSizeText(new int[]{width}, MessageUtils.CommandType.ESC);
        // The host's template layout gets this width at full height, a 20 px margin on three
        // sides, and is placed above the operation bar.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realWidth, RelativeLayout
                .LayoutParams.MATCH_PARENT);
        params.setMargins(20, 20, 0, 20);
        params.addRule(RelativeLayout.ABOVE, R.id.ll_operate);
        modelActivity.updateBackground(MessageUtils.CommandType.ESC);
        View receiptLayout = modelActivity.getTemplateLayout();
        receiptLayout.setLayoutParams(params);

        // Units are added in their stored order, which syncContent relies on when it writes values
        // back by index.
        if (printerParameter != null) {
            for (UnitEntity unitEntity : printerParameter.getUnit()) {
                addUnit(unitEntity, width);
            }
        }
    }

    /**
     * Dispatches on the unit name. The names are exclusive, so at most one branch runs, and any
     * other name adds no view.
     */
    private void addUnit(UnitEntity unitEntity, int width) {
        String unit = unitEntity.getName();
        if (unit.equals("TEXT")) {
            addText(unitEntity, width);
        }
        if (unit.equals("BARCODE")) {
            addBarcode(unitEntity, width);
        }
        if (unit.equals("QRCODE")) {
            addQrCode(unitEntity, width);
        }
        if (unit.equals("PICTURE")) {
            addPicture(unitEntity);
        }
    }

    /**
     * Builds the view for a picture unit, fills it from FTP or from local storage, and makes it
     * tappable so the user can replace the image.
     */
    private void addPicture(UnitEntity unitEntity) {
        String path = unitEntity.getPath();
        final ImageView imageView = new ImageView(getActivity());
        File file = new File(path);
        String remote = null;
        if (remotePath != null) {
            remote = new File(remotePath).getPath();
        }
        String fileName = file.getPath();
        // When a remote path is set and the unit path does not already contain it, the file is
        // resolved under the remote path. For example, remote /tpl and path logo.bmp give
        // /tpl/logo.bmp. The local branch below still uses the unit path as given.
        if (remote != null && !fileName.contains(remote)) {
            file = new File(remotePath, fileName);
        }


        // flag为2时从FTP下载图片，否则从本地模板目录读取
        if (templateType == 2) {
            String url = file.getPath();
            // The spinner shows until showResult replaces it. The cast requires hud_spinner to be
            // an animation drawable.
            imageView.setImageResource(R.drawable.hud_spinner);
            animation = ((AnimationDrawable) imageView.getDrawable());
            startAnimation(animation);
            // The task receives the view it will fill, and the resolved path goes through execute
            // to the FTP download.
            LoadPictureTask loadTask = new LoadPictureTask(imageView);
            loadTasks.add(loadTask);
            loadTask.execute(url);
        } else {
            // Local pictures are decoded from filesDir/Template. A missing file is only logged,
            // and the view stays empty.
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver()
                        .openInputStream(Uri.fromFile(new File(getActivity().getFilesDir() + File.separator
                                + "Template", fileName))));
                imageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }


        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The tag lets syncContent count this view as one unit.
        imageView.setTag("PICTURE");
        final File finalFile = file;
        // A tap starts the picker with request code 1. It also records which view and template
        // path the later results in onActivityResult apply to.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(pickedUri, "image/*");
                startActivityForResult(intent, 1);
                pictureView = imageView;
                picturePath = finalFile.getPath();
            }
        });
        container.addView(imageView);
    }

    /**
     * Maps the code type to a ZXing format and a validation pattern, draws the barcode, and adds
     * an untagged spacer with one newline per feed line. An unknown type shows a message and
     * throws IllegalArgumentException.
     */
    private void addBarcode(UnitEntity unitEntity, int width) {
        String code = unitEntity.getCode();
        String codeType = unitEntity.getCodeType();
        int humanReadable = unitEntity.getHumanReadable();
        int height = unitEntity.getHeight();
        int feedlines = unitEntity.getFeedlines();
        boolean hasHuman = false;
        BarcodeFormat barcodeFormat;
        // Any nonzero value shows the number line under the bars.
        if (humanReadable != 0) {
            hasHuman = true;
        }

        if (codeType.equals("EAN8")) {
            barcodeFormat = BarcodeFormat.EAN_8;
            barcodeRegex = "\\d{7,8}";
        } else if (codeType.equals("EAN13")) {
            barcodeFormat = BarcodeFormat.EAN_13;
            barcodeRegex = "\\d{12,13}";
        } else if (codeType.equals("UPCA")) {
            barcodeFormat = BarcodeFormat.UPC_A;
            barcodeRegex = "\\d{11}";
        } else if (codeType.equals("ITF")) {
            barcodeRegex = "\\d{14}";
            barcodeFormat = BarcodeFormat.ITF;
        } else if (codeType.equals("CODE39")) {
            barcodeFormat = BarcodeFormat.CODE_39;
            barcodeRegex = ".*?";
        } else if (codeType.equals("CODE128")) {
            barcodeFormat = BarcodeFormat.CODE_128;
            barcodeRegex = ".*?";
        } else {
            MessageUtils.showMessage(getActivity(), "Barcode type ERROR");
            throw new IllegalArgumentException("Barcode type ERROR");
        }
        // A height of 0 falls back to the width, which makes the view square and changes the
        // scaling in drawBarcode. For example, width 48 with height 0 gives a 144 by 144 bitmap.
        if (height == 0) {
            height = width;
        }
        View barcodeView = createBarcodeView(width, height, code, feedlines, barcodeFormat, hasHuman, "BARCODE");
        container.addView(barcodeView);
        // The spacer has no tag, so syncContent skips it without advancing its unit index.
        TextView textView = new TextView(getActivity());
        for (int i = 0; i < feedlines; i++) {
            textView.append("\n");
        }
        container.addView(textView);
    }

    /**
     * The stored height is divided by 8 and capped at the width, and the QR view is square. For
     * example, height 400 and width 48 give 50, which is capped to 48 and drawn at 144 by 144.
     * Unlike the text and barcode units, no feed-line spacer is added.
     */
    private void addQrCode(UnitEntity unitEntity, int width) {
        int height = unitEntity.getHeight();
        height /= 8;
        String code = unitEntity.getCode();
        int feedlines = unitEntity.getFeedlines();
        if (height > width) {
            height = width;
        }

        // The QR view never shows its text line, but syncContent still reads it back as the unit
        // code, which printing sends.
        View qrCodeView = createBarcodeView(height, height, code, feedlines, BarcodeFormat.QR_CODE, false, "QRCODE");

        container.addView(qrCodeView);
    }

    /**
     * Turns a text unit into an editable field in the bundled kt.ttf font with a label background,
     * followed by an untagged feed-line spacer.
     */
    private void addText(UnitEntity unitEntity, int width) {
        String content = unitEntity.getContent();
        int feedlines = unitEntity.getFeedlines();
        EscCommand.ENABLE bold = EscCommand.ENABLE.OFF;
        EscCommand.ENABLE underline = EscCommand.ENABLE.OFF;

        final EditText textView = new EditText(getActivity());
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "kt.ttf");
        textView.setTypeface(typeface);

        // The font is 24 dots scaled to the preview: the pixel width is divided by how many 24-dot
        // characters fit across. For width 48, width becomes 384, 384 / 24 gives 16, and the font
        // size is the pixel width of 384 dp over 16. Template widths below 3 make the integer
        // divisor zero.
        int fontSize = 24;
        width = 8 * width;
        int horizontalPixelSize = (int) DensityUtils.dpToPx(getActivity(), width);
        fontSize = horizontalPixelSize / (width / fontSize);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setText(content);

        TextView feedTextView = new TextView(getActivity());
        for (int i = 0; i < feedlines; i++) {
            feedTextView.append("\n");
        }
        textView.setLayoutParams(params);
        textView.setBackgroundResource(R.drawable.simple_label_background);
        textView.setTag("TEXT");
        container.addView(textView);
        container.addView(feedTextView);
    }

    /**
     * Inflates part_barcode, draws the code, and wires a tap on the image to an input dialog whose
     * confirm button redraws the code. The root is tagged with barcodeType so that syncContent can
     * find it.
     */
    private View createBarcodeView(final int width, final int height, String code, int feedlines, final BarcodeFormat
            barcodeFormat, boolean showNumber, final String barcodeType) {
        // 记住本条码的校验规则，后添加的条码会覆盖字段
        final String regex = barcodeRegex;
        View root = View.inflate(getActivity(), R.layout.part_barcode, null);
        final ImageView imageView = ((ImageView) root.findViewById(R.id.iv_barcode));
        final TextView barcodeNumView = (TextView) root.findViewById(R.id.tv_barcode_num);
        // A stored code that drawBarcode refuses stays in the number view, so it is written back
        // unchanged.
        barcodeNumView.setText(code);
        drawBarcode(imageView, barcodeNumView, width, height, code, barcodeFormat);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts empty; Cancel only dismisses it and leaves the barcode as it
                // was.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.str_input_barcode));
                View root = View.inflate(getActivity(), R.layout
                        .dialog_input_barcode_num_without_picture_print, null);

                TextInputLayout inputContent = (TextInputLayout) root.findViewById(R.id.til_input_barcode_num);
                final EditText editText = inputContent.getEditText();

                builder.setView(root);
                builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = editText.getText().toString();
                        // Restores this view's pattern so the check uses its own format rather
                        // than that of the last barcode set up.
                        barcodeRegex = regex;
                        drawBarcode(imageView, barcodeNumView, width, height, code, barcodeFormat);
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
        // The number is shown centred under the image only when showNumber is set. Otherwise it is
        // hidden but still holds the code.
        if (showNumber) {
            barcodeNumView.setText(code);
            RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) barcodeNumView.getLayoutParams())
                    ;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            barcodeNumView.setVisibility(View.VISIBLE);
        } else {
            barcodeNumView.setVisibility(View.GONE);
        }
        root.setTag(barcodeType);
        return root;
    }

    /**
     * Checks EAN and UPC codes against barcodeRegex, adjusts EAN check digits, encodes with ZXing
     * and paints a black and white bitmap. When the check or the encode fails, a message is shown
     * and both views keep their previous content.
     */
    private void drawBarcode(ImageView imageView, TextView textView, int width, int height, String code,
                             BarcodeFormat format) {
        if (format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8 || format == BarcodeFormat.UPC_A) {
            if (!BarcodeUtils.matchesRegex(code, barcodeRegex)) {
                MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_barcode_length_incorrectly));
                return;
            }
        }

        // EAN-8 codes are padded with five zeros, so 7 digits become 12 and 8 digits become 13.
        // The padded code goes to fixCheckDigitTrimmed, and its result is what gets encoded and
        // shown.
        if (format == BarcodeFormat.EAN_8) {
            code = "00000" + code;
            code = BarcodeUtils.fixCheckDigitTrimmed(code);
        }
        if (format == BarcodeFormat.EAN_13)
            code = BarcodeUtils.fixCheckDigit(code);

        // UTF-8 covers non-ASCII content, and a zero margin lets the bars fill the bitmap.
        Map<EncodeHintType, Object> hints = new HashMap<>(2);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix;
        Bitmap bitmap = null;

        try {
            // 宽高相等时宽度放大3倍，否则放大4倍；高度始终放大3倍
            if (width == height) {
                width = width * 3;
            } else {
                width = width * 4;
            }
            height = height * 3;
            bitMatrix = writer.encode(code, format, width, height, hints);
            // Each module becomes an opaque black or white pixel, stored row by row at index y *
            // width + x.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            // The bitmap has exactly the requested size, because the pixel array was filled for
            // width by height.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // A rejected encode, such as an odd-length or non-digit ITF code, leaves the previous
        // image and text unchanged.
        if (bitmap == null) {
            MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_open_failure_try_again));
            return;
        }
        imageView.setImageBitmap(bitmap);
        // The number view receives the encoded code, so a check-digit adjustment is visible and is
        // what syncContent later saves.
        textView.setText(code);
    }

    /**
     * The keys path, remote and flag must match the ones onCreate reads.
     */
    public static ReceiptTemplateFragment newInstance(String path, String remotePath, int templateType) {
        ReceiptTemplateFragment fragment = new ReceiptTemplateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("remote", remotePath);
        bundle.putInt("flag", templateType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Relies on one tagged view per unit, added in the same order as printerParameter.getUnit().
     * Untagged feed-line views are skipped without advancing unitIndex, so adding any other tagged
     * view or untagged spacer changes which unit each value is written to.
     */
    public void syncContent() {
        int unitIndex = 0;
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            // Feed-line spacers have no tag and are skipped here.
            String tag = ((String) child.getTag());
            if (tag == null) {
                continue;
            }
            if (tag.equals("TEXT")) {
                EditText text = (EditText) child;
                printerParameter.getUnit().get(unitIndex).setContent(text.getText().toString());
            }
            // The number view is filled by drawBarcode even while hidden, so it holds the last
            // successfully drawn code, including any EAN check-digit adjustment, or the stored code
            // if none was drawn.
            if (tag.equals("BARCODE")) {
                TextView num = ((TextView) child.findViewById(R.id.tv_barcode_num));
                printerParameter.getUnit().get(unitIndex).setCode(num.getText().toString());
            }
            if (tag.equals("QRCODE")) {
                TextView code = ((TextView) child.findViewById(R.id.tv_barcode_num));
                printerParameter.getUnit().get(unitIndex).setCode(code.getText().toString());
            }
            // Picture views have no value to write back, but they still advance unitIndex so that
            // later units stay aligned.
            if (tag.equals("PICTURE")) {
                ImageView imageView = (ImageView) child;
            }
            unitIndex++;
        }
    }

    /**
     * Starts the drawable only when it is not already running, so a repeated call does not restart
     * it.
     */
    public void startAnimation(AnimationDrawable animationDrawable) {
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }

    /**
     * Syncs first so that the listener receives the user's edits. After onDetach, the sync still
     * runs but nothing is printed.
     */
    public void printReceipt() {
        syncContent();
        if (listener != null) {
            listener.onPrint(printerParameter);
        }
    }

    /**
     * Same order as printing: sync the edits, then hand the template to the listener if one is
     * attached.
     */
    public void saveReceipt() {
        syncContent();
        if (listener != null) {
            listener.onSave(printerParameter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_get_photo_failure));
        } else {
            switch (requestCode) {
                case 1:
                    pickedUri = data.getData();
                    // Request code 2 marks the crop step, whose result is written to croppedUri,
                    // a file in CROP_DIR named after the template picture, and read back from it.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.putExtra("crop", "true");
                    intent.putExtra("return-data", false);
                    // The crop directory is created before the crop activity is asked to write
                    // into it.
                    new File(StoragePaths.CROP_DIR).mkdirs();
                    croppedUri = Uri.fromFile(new File(StoragePaths.CROP_DIR, new File(picturePath).getName()));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri);
                    MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_crop_image));
                    intent.setDataAndType(pickedUri, "image/*");
                    startActivityForResult(intent, 2);
                    break;
                case 2:
                    // Decodes the crop output and saves it to the cache directory under the
                    // template picture's name. It then shows the result in the tapped view. A read
                    // failure is logged, and the view is then given a null bitmap.
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(
                                getActivity().getContentResolver().openInputStream(croppedUri));
                        BitmapSaver.saveBitmap(getActivity(), bitmap, new File(getActivity().getCacheDir(),
                                new File(picturePath).getName()).getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pictureView.setImageBitmap(bitmap);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnReceiptListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnReceiptListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            templatePath = getArguments().getString("path");
            remotePath = getArguments().getString("remote");
            templateType = getArguments().getInt("flag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, and the root is passed to setupReceipt so it can find the
        // receipt container.
        View view = inflater.inflate(R.layout.fragment_receipt_template, container, false);
        try {
            // A parse failure is logged and shown, and the editor closes, as it has nothing to
            // print or save. An empty receipt view is still returned.
            setupReceipt(view);
        } catch (PropertyListFormatException | ParserConfigurationException | SAXException | IOException | ParseException
                e) {
            e.printStackTrace();
            MessageUtils.showMessage(getActivity(), getString(R.string.str_parse_template_error));
            getActivity().finish();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops every pending download so no callback touches a destroyed fragment.
        for (LoadPictureTask loadTask : loadTasks) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener makes printReceipt and saveReceipt deliver nothing after detach.
        super.onDetach();
        listener = null;
    }

    /**
     * Both callbacks receive the PrinterParameter this fragment loaded, after syncContent has
     * written the edits into it.
     */
    public interface OnReceiptListener {
        void onPrint(PrinterParameter printerParameter);

        void onSave(PrinterParameter printerParameter);
    }

    /**
     * Downloads one picture path over FTP in the background and fills its ImageView on the UI
     * thread. The path is kept in filePath for showResult.
     */
    class LoadPictureTask extends AsyncTask<String, Void, Boolean> {
        private ImageView imageView;
        private String filePath;

        public LoadPictureTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadPicture(params);
        }

        /**
         * Uses the FTP account and server settings from App. An IOException is logged and reported
         * as false, the same as a failed download.
         */
        protected Boolean downloadPicture(String[] params) {
            filePath = params[0];
            FtpManager ftpManager = null;
            boolean result = false;
            try {
                ftpManager = FtpManager.getInstance(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD, App
                        .FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
                result = ftpManager.download(getActivity(), filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        // 下载成功则显示模板目录中的图片，否则显示默认图片并提示失败
        protected void showResult(Boolean result) {
            // Stops the spinner field before either branch replaces the view's image.
            animation.stop();
            if (result) {
                Bitmap bitmap = null;
                try {
                    // The file is read back by name from filesDir/Template, where the download is
                    // expected to have placed it, and then saved to the cache directory, where
                    // printing reads a template's pictures.
                    File savePicture = new File(filePath);
                    File targetPhoto = new File(getActivity().getFilesDir() + File.separator +
                            "Template", savePicture.getName());
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(targetPhoto));
                    BitmapSaver.saveBitmap
                            (getActivity(), bitmap, new File(getActivity().getCacheDir(), savePicture.getName()).getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    MessageUtils.showMessage(getActivity(), getActivity().getString(R.string.str_load_image_failure));
                }
            } else {
                // On failure the view shows the bundled gprinter image, and a short toast reports
                // the failure.
                imageView.setImageResource(R.mipmap.gprinter);
                Toast.makeText(getActivity(), R.string.str_download_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
