package ui;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.gprinter.command.LabelCommand;
import com.handset.normal.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import model.PrinterParameter;
import model.UnitEntity;

import service.NetworkService;

import database.LabelDatabaseHelper;
import ui.helper.TextFileWriter;
import ui.helper.TextIncrementer;
import ui.view.DragTextView;
import ui.view.ScalableImageView;
import utils.PermissionUtils2;
import utils.PrintHelper.CommandType;
import utils.PrinterParameterUtils;
import utils.StoragePaths;
import utils.ThreadPool;

/**
 * The main workspace for label design and printing.
 *
 * <p>Holds the label canvas with text fields and barcodes, asks for the number of copies and the
 * print offsets, and sends the rendered label to the printer service.
 */
public class MainActivity extends FragmentActivity
        implements View.OnClickListener, PageOneFragment.OnOptionClickListener {
    private static final int BMWIDTH = 1050;
    private static AbsoluteLayout mLabelAbsolutelayout;
    private static int mWidth;
    public static Context mContext;
    public static PrinterParameter par;
    public List<DataItem> Items = new ArrayList<DataItem>();
    private int copies = 1;
    private int density = 7; // 打印机密度
    private int connectedState;
    private ThreadPool threadPool;
    private boolean isLandscape;
    private Bitmap bitmap;
    private CommandType printerType;
    private int label_width;
    public String address;
    private int labelHeight;
    private int gap = 2;
    private ImageView imageViewU;
    private RelativeLayout rlMain;
    private boolean sound;
    private boolean continuousPrint = true;
    private ImageView imageViewD;
    private int maxWidth = BMWIDTH;
    private ImageButton printImageButton;
    private BarcodeFormat barcodeFormat;
    public static class DataItem {
        public int number;
        public String text;

        public DataItem(int number, String text) {
            this.number = number;
            this.text = text;
        }
    }

    /** Adapter that shows one file name per row. */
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
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = View.inflate(mContext, R.layout.activity_uploaddirectory_item, null);
            TextView tv = (TextView) view.findViewById(R.id.UploadFileName);
            tv.setText(fileNames.get(position));
            return view;
        }
    }

    /**
     * Opens one of two dialogs. When connectedState is 0 or less no print is running, so it asks
     * for copies and offsets and then prints. Otherwise it offers to cancel the running print.
     */
    private void showCopiesDialog() {
        Log.e("mainActivity", "打印线程:" + Thread.currentThread().getName());
        // connectedState holds the copy count of the running print and is 0 when idle. The confirm
        // handler sets it, and the cancel handler and startPrint on an empty canvas clear it.
        if (connectedState <= 0) {
            if (printerType == CommandType.TSC) {
                // The starting copy count comes from the settings table of the active command set:
                // column "print" for TSC, "copy" for the others. The confirm handler writes the
                // same column back.
                copies = queryFirstInt("tscsetting", new String[] {"print"});
            } else {
                copies = queryFirstInt("escsetting", new String[] {"copy"});
            }
            // The offsets are stored in "gprinter_sharedprf". The confirm handler writes them and
            // sendPrintJob reads them.
            int left_right_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("left_right_values", 0);
            int up_down_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("up_down_values", 0);
            final View inflate = View.inflate(this, R.layout.dialog_print_copies, null);
            final EditText copiesEdit = (EditText) inflate.findViewById(R.id.et_copies);

            final EditText left_right_valuesed = (EditText) inflate.findViewById(R.id.left_right_values);

            final EditText up_down_valuesed = (EditText) inflate.findViewById(R.id.up_down_values);

            // user pressed the plus button to add a copy
            final int[] copiesI = new int[1];
            inflate
                    .findViewById(R.id.print_copies_add)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // An empty field counts as 1, so pressing plus on it gives 2.
                                    if (copiesEdit.getText().toString().trim().isEmpty()) {
                                        copiesEdit.setText("1");
                                    }
                                    copiesI[0] = Integer.parseInt(copiesEdit.getText().toString().trim()) + 1;

                                    // Copies are capped at 100. At 100, plus would give 101, so it
                                    // shows a toast and leaves the field as it was.
                                    if (copiesI[0] > 100) {
                                        Toast.makeText(
                                                        mContext, getString(R.string.str_the_print_count), Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        copiesEdit.setText(copiesI[0] + "");
                                    }
                                }
                            });
            // user pressed the minus button to remove from copies
            inflate
                    .findViewById(R.id.print_copies_delete)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (copiesEdit.getText().toString().trim().isEmpty()) {
                                        copiesEdit.setText("1");
                                    }
                                    copiesI[0] = Integer.parseInt(copiesEdit.getText().toString().trim()) - 1;

                                    // The lower bound is 1. At 1, minus would give 0, so it shows
                                    // a toast and keeps 1.
                                    if (copiesI[0] < 1) {
                                        Toast.makeText(
                                                        mContext, getString(R.string.str_label_min_copies), Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        copiesEdit.setText(copiesI[0] + "");
                                    }
                                }
                            });

            // -----left_right value
            inflate
                    .findViewById(R.id.left_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(left_right_valuesed, false);
                                }
                            });

            inflate
                    .findViewById(R.id.right_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(left_right_valuesed, true);
                                }
                            });

            //------up_down value
            inflate
                    .findViewById(R.id.up_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(up_down_valuesed, false);
                                }
                            });

            inflate
                    .findViewById(R.id.down_value)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adjustOffset(up_down_valuesed, true);
                                }
                            });

            // The stored count is shown with the cursor at the end. The watcher is added after
            // setText, so this initial value is not checked.
            copiesEdit.setText(String.valueOf(copies));
            copiesEdit.setSelection(copiesEdit.getText().length());
            copiesEdit.addTextChangedListener(
                    new TextWatcher() {
                        String content;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            // Saves the text before the edit so afterTextChanged can put it back.
                            content = s.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String contentP = s.toString();
                            if (!TextUtils.isEmpty(contentP)) {
                                // Typing past 100 restores the previous text. That setText fires
                                // this watcher again, but the restored value is 100 or less, so it
                                // stops after one round.
                                if (Integer.parseInt(contentP) > 100) {
                                    Toast.makeText(
                                                    mContext, getString(R.string.str_the_print_count), Toast.LENGTH_SHORT)
                                            .show();
                                    copiesEdit.setText(content);
                                    copiesEdit.setSelection(copiesEdit.length());
                                }
                            }
                        }
                    });
            // left_right_values
            left_right_valuesed.setText(String.valueOf(left_right_values));
            left_right_valuesed.addTextChangedListener(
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
                                int left_right_values = parseOffset(contentP);
                                // Offsets must stay within -5..5. A value outside restores the
                                // previous text, the same way the copy count does.
                                if (left_right_values > 5 || left_right_values < -5) {
                                    Toast.makeText(mContext, getString(R.string.str_offset), Toast.LENGTH_SHORT)
                                            .show();
                                    left_right_valuesed.setText(content);
                                }
                            }
                        }
                    });

            // up_down_values
            up_down_valuesed.setText(String.valueOf(up_down_values));
            up_down_valuesed.addTextChangedListener(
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
                                    Toast.makeText(mContext, getString(R.string.str_offset), Toast.LENGTH_SHORT)
                                            .show();
                                    up_down_valuesed.setText(content);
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
                            inflate,
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // An empty offset field is saved as 0.
                                    if (left_right_valuesed.getText().toString().isEmpty())
                                        left_right_valuesed.setText("0");

                                    if (up_down_valuesed.getText().toString().isEmpty())
                                        up_down_valuesed.setText("0");

                                    int left_right_values =
                                            parseOffset(left_right_valuesed.getText().toString().trim());

                                    int up_down_values = parseOffset(up_down_valuesed.getText().toString().trim());

                                    // commit() writes synchronously. sendPrintJob reads these keys
                                    // from a pool thread right after this handler, so the values
                                    // must be on disk by then.
                                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE)
                                            .edit()
                                            .putInt("left_right_values", left_right_values)
                                            .commit();
                                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE)
                                            .edit()
                                            .putInt("up_down_values", up_down_values)
                                            .commit();

                                    if (copiesEdit.getText().toString().trim().isEmpty()) {
                                        copiesEdit.setText("1");
                                    }
                                    copies = Integer.parseInt(copiesEdit.getText().toString().trim());
                                    // A count below 1, such as a typed 0, is raised to 1.
                                    if (copies < 1) {
                                        copies = 1;
                                        copiesEdit.setText(copies + "");
                                    }

                                    LabelDatabaseHelper helper = new LabelDatabaseHelper(mContext);
                                    SQLiteDatabase db = helper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    // update with a null where clause sets the column in every row
                                    // of the table.
                                    if (printerType == CommandType.TSC) {
                                        values.put("print", String.valueOf(copies));
                                        db.update("tscsetting", values, null, null);
                                    } else {
                                        values.put("copy", String.valueOf(copies));
                                        db.update("escsetting", values, null, null);
                                    }
                                    db.close();
                                    helper.close();
                                    // A nonzero connectedState marks the print as running, so the
                                    // next call shows the cancel dialog. For the non-continuous
                                    // TSC path it is also the copy count sent to the printer.
                                    connectedState = copies;
                                    startPrint();
                                }
                            },
                            null)
                    .show();

        } else {
            // A print is running, so this dialog asks whether to cancel it.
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
                                    // Clearing both values returns to idle. Message 1008 is sent
                                    // with arg1 = 1 here and with arg1 = 0 when a TSC job starts.
                                    copies = 0;
                                    connectedState = 0;
                                    messageHandler.obtainMessage(1008, 1, 0).sendToTarget();
                                }
                            },
                            null)
                    .show();
        }
        // show() does not block, so this runs before the user answers. The confirm handler reads
        // the count again from the field, so it does not depend on this value.
        copies = 0;
    }

    /** 打印图片 */
    private void startPrint() {
        // The canvas is prepared before the job is queued, so the job works from the current
        // canvas state.
        resetCanvasBackgrounds();
        refreshDrawingCache();
        if (mLabelAbsolutelayout.getChildCount() > 0) {
            if (threadPool == null) threadPool = ThreadPool.getInstance();
            threadPool.enqueue(
                    new Runnable() {
                        @Override
                        public void run() {

                            // TSC jobs are built and sent on the pool thread. Other command sets
                            // post message 1020 to messageHandler, which carries an empty Bundle.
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
            // Nothing to print, so the state goes back to idle. The next press then opens the
            // copies dialog, not the cancel dialog.
            connectedState = 0;
            PermissionUtils2.showMessage(this, getString(R.string.str_not_content));
        }
    }

    /**
     * Runs on a pool thread. It builds one TSC command with the saved offsets, the label bitmap,
     * direction, density, print count and optional sound, then sends it.
     */
    private void sendPrintJob() {
        try {
            int left_right_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("left_right_values", 0);
            int up_down_values =
                    getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("up_down_values", 0);

            // These messages are posted before the first sleep, so the handler can run them while
            // this thread waits.
            messageHandler.obtainMessage(1008, 0, 0).sendToTarget();
            messageHandler.obtainMessage(1300).sendToTarget();

            Log.e("mainActivity", "延时500毫秒,获取图片");
            Thread.sleep(500);

            Log.e("mainActivity", "图片准备成功");

            LabelCommand tsc = buildLabelCommand();
            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);

            // Offsets are scaled by 8, the same factor used for the label width and height below.
            // For example, offsets 3 and -2 give a reference point of (24, -16).
            tsc.addReference(left_right_values * 8, up_down_values * 8); // 设置标签参考点的坐标
            // In landscape the bitmap width comes from label_width, otherwise from labelHeight.
            // For example, label_width 40 gives 320.
            if (isLandscape) tsc.addBitmap(0, 0, label_width * 8, bitmap);
            else tsc.addBitmap(0, 0, labelHeight * 8, bitmap);

            Log.e("mainActivity", "延时500毫秒,处理图片数据");
            Thread.sleep(500);
            Log.e("mainActivity", "图片数据处理成功");

            tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);
            Log.e("mainActivity", "Gap = " + gap);

            tsc.addDensity(toDensity(density));
            // With continuous printing or any serial unit, one label is printed per command, since
            // the serial values change between labels. Message 1100 is posted for that case.
            if (continuousPrint) {
                messageHandler.obtainMessage(1100).sendToTarget();
                tsc.addPrint(1, 1);
            } else {
                if (hasRecursiveUnit()) {
                    messageHandler.obtainMessage(1100).sendToTarget();
                    tsc.addPrint(1, 1);
                } else {
                    rlMain.setClickable(false);
                    Log.e("mainActivity", "屏蔽打印按钮");
                    // Otherwise one command prints connectedState copies of the same label.
                    tsc.addPrint(1, connectedState);
                }
            }
            if (sound) tsc.addSound(1, 500);

            sendCommand(tsc.getCommand(), CommandType.TSC);

            messageHandler.obtainMessage(1200, bitmap).sendToTarget();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances every serial unit on the canvas by its step. Child i is paired with
     * par.getUnit().get(i), so the child order and the unit list must stay aligned. Every child
     * needs a String tag of "TEXT" or "BARCODE", because equals is called on the tag.
     */
    private void refreshBarcodes() {
        int childCount = mLabelAbsolutelayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = mLabelAbsolutelayout.getChildAt(i);
            String tag = (String) child.getTag();
            if (tag.equals("TEXT")) {
                DragTextView tv = (DragTextView) child;
                UnitEntity unitEntity = par.getUnit().get(i);
                // Only units marked as recursive change. The new text replaces the view's text in
                // place.
                if (unitEntity.isRecursion()) {
                    String text =
                            TextIncrementer.IncrementSerial(
                                    tv.getText().toString().trim(), unitEntity.getRecursion_num());
                    tv.setText(text);
                }
            } else if (tag.equals("BARCODE")) {
                ScalableImageView imageView = (ScalableImageView) child;
                UnitEntity unitEntity = par.getUnit().get(i);

                if (unitEntity.isRecursion()) {
                    // Sets barcodeFormat from the view's own barcode type before the increment
                    // rule is chosen.
                    applyCodeType(codeTypeIndex(imageView.getBarcodeType()));

                    String _code = null;
                    // UPC-A, EAN-8 and EAN-13 codes use IncrementTrimmed. All other formats use
                    // IncrementCharCodes.
                    if (barcodeFormat == BarcodeFormat.UPC_A
                            || barcodeFormat == BarcodeFormat.EAN_8
                            || barcodeFormat == BarcodeFormat.EAN_13)
                        _code = TextIncrementer.IncrementTrimmed(unitEntity.getCode(), unitEntity.getRecursion_num());
                    else
                        _code = TextIncrementer.IncrementCharCodes(unitEntity.getCode(), unitEntity.getRecursion_num());


                    double _scale = 2.31;
                    // mWidth / (label_width * 8) is integer division, so it truncates. For
                    // example, mWidth 640 and label_width 40 give 2. A 13-character code then
                    // gives (int)(13 * 2.31 * 2) = 60, times 8 = 480 wide, and the line below
                    // makes it 160 high.
                    int widthOfBarcode = (int) (_code.length() * _scale * (mWidth / (label_width * 8)))*8;
                    int heightOfBarcode = (int) (widthOfBarcode / 3);

                    try {
                        createBarcode(
                                child,
                                barcodeFormat,
                                _code,
                                widthOfBarcode,
                                heightOfBarcode,
                                1f,
                                1f,
                                true,
                                unitEntity.isRecursion(),
                                unitEntity.getRecursion_num());

                        // The unit's code is updated only after the barcode image is drawn. If
                        // drawing throws, the unit keeps its old code.
                        unitEntity.setCode(formatBarcode(barcodeFormat, _code));
                    } catch (WriterException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        mLabelAbsolutelayout.performClick();
    }

    /**
     * Copies a bundled default template (.plist plus .png preview) into
     * StoragePaths.DEDICATED_DIR. This happens only when that folder has no .plist of the current
     * command set: type 0 is ESC, type 1 is TSC.
     */
    private void copyDefaultTemplates() {
        try {
            File defaultDir = new File(StoragePaths.DEDICATED_DIR);
            // The folder is created first so that listFiles has a directory to read.
            if (!defaultDir.exists()) defaultDir.mkdirs();
            List<String> listFiles = new ArrayList<String>();
            List<String> listFiles2 = new ArrayList<String>();
            File[] files = defaultDir.listFiles();
            for (File f : files) {
                if (f.getName().contains(".plist")) {
                    try {
                        // Each .plist is checked for its printer type. A file that cannot be read
                        // is skipped and does not count as a match.
                        String type = PrinterParameterUtils.readPrinterType(f.getPath());

                        if ((getPrinterCommandType() == 0) && type.equals("ESC")) {
                            // Only the number of entries is used, so an empty string is added as a
                            // placeholder.
                            listFiles.add("");

                        } else if ((getPrinterCommandType() == 1) && type.equals("TSC")) {
                            listFiles2.add("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.e("mainActivity", "" + maxWidth);

            Locale locale = mContext.getResources().getConfiguration().locale;
            String country = locale.getCountry();
            // TSC 类型
            if (getPrinterCommandType() == 1) {
                if (listFiles2.size() == 0) {
                    try {
                        InputStream is =
                                getAssets().open("DefaultTem/" + "20mmx10mm默认标签@1" + ".plist");
                        int length = 0;
                        length = is.available();
                        byte[] buffer = new byte[length];
                        is.read(buffer);
                        String content = new String(buffer, "utf8");
                        // On devices whose locale country is CN the copy keeps the Chinese file
                        // name. On all others it gets an English name.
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

                        // PNG is lossless, so the quality argument 80 has no effect.
                        bitMap.compress(Bitmap.CompressFormat.PNG, 80, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (getPrinterCommandType() == 0) {
                if (listFiles.size() == 0) {
                    try {
                        InputStream is =
                                getAssets().open("DefaultTem/" + "58mm默认票据@1" + ".plist");
                        int length = 0;
                        length = is.available();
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
     * Binds the print service and waits on a background thread until printerService is set. It
     * returns false if that takes more than about 5 seconds.
     */
    class WaitGpServiceAsyncTask extends AsyncTask<String, Integer, Boolean> {
        boolean success = true;
        @Override
        protected Boolean doInBackground(final String... strings) {

            Log.e("mainActivity", "async task start");
            bindPrintService();
            long starttime = System.currentTimeMillis();
            long endtime = starttime + 5000;
            while (printerService == null) {
                // starttime is refreshed after each 500 ms sleep. The loop ends when the current
                // time passes the 5-second deadline, which takes about 10 to 11 checks.
                if (endtime < starttime) { // 等待5秒后 printerService 仍为 null 返回false
                    success = false;
                    break;
                }
                starttime = System.currentTimeMillis();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return success;
        }
    }
    /**
     * Starts NetworkService with startService, then waits for the binding on a separate executor
     * so the UI thread does not block.
     */
    private void startGpService() {
        Intent intent = new Intent(this, NetworkService.class);
        startService(intent);
        WaitGpServiceAsyncTask task = new WaitGpServiceAsyncTask();
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }
}
