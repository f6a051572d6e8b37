/*
 * Hosts a template screen for receipt (ESC) or label (TSC) printing. onCreate binds the print
 * service, reads the template type, remote address and file name from the intent, and loads the
 * matching fragment into the container. The overridden listener callbacks applyPrinterParameter
 * (labels) and onPrint (receipts) turn a template's units into printer commands held in
 * labelCommand or escCommand. The print button checks the printer's command type, then sends those
 * bytes, base64-encoded, to printer 1 through printerService. promptSaveTemplate and onSave ask
 * for a name and write a plist under Template, and isLocalTemplate decides whether copy counts
 * come from the template or from stored settings.
 */
package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.PropertyListFormatException;

import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.LabelCommand;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import database.LabelDatabaseUtil;

import model.OptionalCommandEntity;
import model.PrinterParameter;
import model.UnitEntity;

import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.SAXException;

import ui.fragment.LabelTemplateFragment;
import ui.fragment.ReceiptTemplateFragment;

import utils.App;
import utils.BarcodeUtils;
import utils.MessageUtils;
import utils.PrinterParameterUtils;
import utils.ToolbarUtils;

/**
 * 模板类Activitiy
 */
public class ModelActivity extends BaseActivity implements View.OnClickListener,
        LabelTemplateFragment.OnTemplateEditListener,
        ReceiptTemplateFragment.OnReceiptListener {
    private static final String TAG = "ModelActivity";
    /**
     * Kept so the anonymous dialog listeners and toasts can use the activity as their Context.
     */
    private Context context;
    private ReceiptTemplateFragment receiptFragment;
    private LabelTemplateFragment labelFragment;
    private String remoteAddress;
    private String templateFileName;
    private String printerType;
    private Drawable originalBackground;
    private LinearLayout templateLayout;
    private MenuItem connectStatusItem;
    private TextView printerModelText;
    /**
     * Set only when a stored setting has the value 2, meaning the action is sent after the label
     * print rather than inside it; printLabelTemplate reads these three flags.
     */
    private boolean pendingCashDrawer;
    private boolean pendingSound;
    private boolean pendingCutter;
    /**
     * Number of copies; starts at 1 and is replaced by the template's Copies entry or, for
     * downloaded templates, by the stored print settings.
     */
    private int copies = 1;
    private PrinterParameter printerParameter;
    private EscCommand escCommand;
    private LabelCommand labelCommand;
    private BaseActivity.PrinterServiceConnection printServiceConnection;
    /**
     * True when no remote address came with the intent, so the template was read from a local
     * path; false for templates loaded from the cache directory.
     */
    private boolean isLocalTemplate;

    public ModelActivity() {

        // Assigning this in the constructor is enough because the value is the activity itself,
        // and nothing reads it before onCreate.
        this.context = this;
    }

    /**
     * Builds the label header into labelCommand, creating it on first use but not clearing it.
     * With no template parameters, everything comes from the stored print settings; otherwise the
     * template's fixed and optional commands are used and width and height are not read.
     */
    private void configureLabel(int width, int height) {
        Map<String, String> parameters = LabelDatabaseUtil.getPrintSettings(this);
        if (labelCommand == null) {
            labelCommand = new LabelCommand();
        }

        if (printerParameter == null) {
            labelCommand.clrCommand();
            labelCommand.addCls();
            labelCommand.addSize(width, height);
            // The gap setting is parsed as a float and truncated, so "2.5" gives a gap of 2.
            labelCommand.addGap((int) Float.parseFloat(parameters.get("gap")));
            labelCommand.addDensity(LabelCommand.DENSITY.values()[Integer.parseInt(parameters.get("density"))]);
            // Density is used directly as an enum index, while speed is one-based: a stored speed
            // of "1" picks SPEED.values()[0].
            labelCommand.addSpeed(LabelCommand.SPEED.values()[Integer.parseInt(parameters.get("speed")) - 1]);
            // X adds the left offset and a fixed 16 dots to reference_x, for example 10 + 5 + 16 =
            // 31; y only adds the top offset to reference_y.
            labelCommand.addReference(Integer.valueOf(parameters.get("reference_x")) + Integer.valueOf(parameters.get("left_offset")) + 16, Integer.valueOf(parameters.get("reference_y")) + Integer.valueOf(parameters.get("top_offset")));
            labelCommand.addShif(Integer.parseInt(parameters.get("shift")));
            int tear = Integer.valueOf(parameters.get("tear"));
            int cutter = Integer.valueOf(parameters.get("cutter"));
            int beep = Integer.valueOf(parameters.get("beep"));
            int cash = Integer.valueOf(parameters.get("cash"));
            // For tear, 1 selects peel mode and 2 selects tear mode.
            if (tear == 1) {
                labelCommand.addPeel(EscCommand.ENABLE.ON);
            } else if (tear == 2) {
                labelCommand.addTear(EscCommand.ENABLE.ON);
            }

            // 值为 2 时在打印之后再发送
            if (cutter == 1) {
                labelCommand.addCutter(EscCommand.ENABLE.ON);
            } else if (cutter == 2) {
                pendingCutter = true;
            }

            if (cash == 1) {
                labelCommand.addCashdrwer(LabelCommand.FOOT.F2, 255, 255);
            } else if (cash == 2) {
                pendingCashDrawer = true;
            }

            if (beep == 1) {
                labelCommand.addSound(1, 500);
            } else if (beep == 2) {
                pendingSound = true;
            }
        } else {
            List<String> fixedCommands = printerParameter.getFixedCommand();

            for (String fixedCommand : fixedCommands) {
                // Each fixed command is sent verbatim, with CRLF appended as the command
                // terminator.
                labelCommand.addUserCommand(fixedCommand + "\r\n");
            }

            OptionalCommandEntity optionalCommands = printerParameter.getOptionalCommand();
            OptionalCommandEntity.Size size = optionalCommands.getSize();
            labelCommand.addSize(
                    Integer.valueOf(size.getWidth()),
                    Integer.valueOf(size.getHeight()));

            OptionalCommandEntity.Gap gap = optionalCommands.getGap();
            labelCommand.addGap((int) Float.parseFloat(gap.getM()));

            OptionalCommandEntity.Tear tear = optionalCommands.getTear();
            // Tear, peel and cutter are always sent, switched ON only when the parameter is
            // exactly "ON"; the cash drawer and sound below are added only when ON.
            boolean toOpen = tear.getParameter().equals("ON");
            labelCommand.addTear(toOpen ? EscCommand.ENABLE.ON : EscCommand.ENABLE.OFF);

            OptionalCommandEntity.Peel peel = optionalCommands.getPeel();
            toOpen = peel.getParameter().equals("ON");
            labelCommand.addPeel(toOpen ? EscCommand.ENABLE.ON : EscCommand.ENABLE.OFF);

            OptionalCommandEntity.Cutter cutter = optionalCommands.getCutter();
            toOpen = cutter.getParameter().equals("ON");
            labelCommand.addCutter(toOpen ? EscCommand.ENABLE.ON : EscCommand.ENABLE.OFF);

            OptionalCommandEntity.Cashdrawer cashdrawer = optionalCommands.getCashdrawer();
            toOpen = cashdrawer.getParameter().equals("ON");
            if (toOpen) {
                // The drawer pin comes from FOOT.values()[m], so m is an enum index, not a pin
                // number.
                labelCommand.addCashdrwer(LabelCommand.FOOT.values()[cashdrawer.getM()], cashdrawer.getT1(), cashdrawer.getT2());
            }

            OptionalCommandEntity.Sound sound = optionalCommands.getSound();
            toOpen = sound.getParameter().equals("ON");
            if (toOpen) {
                labelCommand.addSound(sound.getLevel(), sound.getInterval());
            }

            OptionalCommandEntity.Copies templateCopies = optionalCommands.getCopies();
            if (templateCopies != null) {
                copies = Integer.parseInt(templateCopies.getN());
            }

            // Downloaded templates take their copy count from the stored "print" setting, and that
            // count is written back into the template's Copies entry so a later save keeps it.
            if (!isLocalTemplate) {
                copies = Integer.parseInt(parameters.get("print"));
                OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
                copies.setN(String.valueOf(this.copies));
                printerParameter.getOptionalCommand().setCopies(copies);
            }
        }
    }

    /**
     * templateType 2 resolves templateFileName inside the cache directory, 1 uses it as a full
     * path, and anything else shows an error and returns before any views are wired.
     */
    private void loadTemplate(String targetType, int templateType) throws PropertyListFormatException, ParserConfigurationException, ParseException, IOException, SAXException {
        String path;
        if (templateType == 2) {
            path = getCacheDir() + File.separator + templateFileName;
        } else if (templateType == 1) {
            path = templateFileName;
        } else {
            Toast.makeText(context, R.string.str_init_template_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Button print = (Button) findViewById(R.id.btn_print);
        Button save = (Button) findViewById(R.id.btn_save);
        printerModelText = (TextView) findViewById(R.id.tv_printer_model);
        print.setOnClickListener(this);
        save.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The type string must be exactly "ESC" or "TSC". The receipt fragment also gets
        // templateType, and only the label path stretches templateLayout to fill the screen.
        if ("ESC".equals(targetType)) {
            receiptFragment = ReceiptTemplateFragment
                    .newInstance(path, remoteAddress, templateType);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, receiptFragment)
                    .commit();
        } else if ("TSC".equals(targetType)) {
            templateLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            templateLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            labelFragment = LabelTemplateFragment
                    .newInstance(path, remoteAddress);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, labelFragment)
                    .commit();
        } else {
            Toast.makeText(this, R.string.str_template_type_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the boxed byte vector into a byte array, base64-encodes it and hands it to the bound
     * service for printer 1. The returned code is turned into a GpCom.ERROR_CODE by ordinal, and
     * any code other than SUCCESS is shown as text.
     */
    private void sendData(Vector<Byte> datas, MessageUtils.CommandType commandType) {
        try {
            byte[] bytes = ArrayUtils.toPrimitive(datas.toArray(new Byte[datas.size()]));
            Log.d(TAG, datas.toString());
            String base64Data = Base64.encodeToString(bytes, Base64.DEFAULT);

            int resultCode;
            if (commandType == MessageUtils.CommandType.ESC) {
                // printerService comes from BaseActivity and is used here without a null check, so
                // printing relies on the service connection having been made.
                resultCode = printerService.sendEscCommand(1, base64Data);
            } else if (commandType == MessageUtils.CommandType.TSC) {
                resultCode = printerService.sendLabelCommand(1, base64Data);
            } else {
                MessageUtils.showMessage(this, getString(R.string.str_send_little_error));
                resultCode = 1;
            }

            GpCom.ERROR_CODE errorCode = GpCom.ERROR_CODE.values()[resultCode];
            if (errorCode != GpCom.ERROR_CODE.SUCCESS) {
                MessageUtils.showMessage(context, GpCom.getErrorText(errorCode));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "SEND_TSC_FAILED");
            e.printStackTrace();
        }
    }

    /**
     * Starting the service before binding keeps it running after onDestroy unbinds, so the printer
     * connection can outlive this screen.
     */
    private void bindPrintService() {
        printServiceConnection = new PrinterServiceConnection();

        Intent intent = new Intent(this, GpPrintService.class);
        startService(intent);
        bindService(intent, printServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model);
        registerBluetoothReceiver();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtils.setupToolbar(this, toolbar);
        bindPrintService();
        Intent intent = getIntent();
        printerType = intent.getStringExtra("type");
        remoteAddress = intent.getStringExtra("remote");
        templateFileName = intent.getStringExtra("fileName");
        templateLayout = (LinearLayout) findViewById(R.id.linearlayout);
        originalBackground = templateLayout.getBackground();
        // The load must succeed before isLocalTemplate is set; a parse or IO exception is only
        // logged, which leaves isLocalTemplate at its default of false.
        if (!TextUtils.isEmpty(printerType)) {
            try {
                // 2：下载的模板（缓存目录），1：本地模板
                if (!TextUtils.isEmpty(remoteAddress)) {
                    loadTemplate(printerType, 2);
                    isLocalTemplate = false;
                } else {
                    loadTemplate(printerType, 1);
                    isLocalTemplate = true;
                }

            } catch (PropertyListFormatException | ParserConfigurationException | ParseException | IOException | SAXException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, R.string.str_path_error, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        connectStatusItem = menu.findItem(R.id.action_connect_status);
        // The connection status title is shared through the App object, so each screen shows the
        // same text.
        connectStatusItem.setTitle(((App) getApplication()).TITLE);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printServiceConnection != null) {
            unbindService(printServiceConnection);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        connectStatusItem.setTitle(((App) getApplication()).TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because on the first start onResume can run before the options menu, and so
        // connectStatusItem, exists.
        if (connectStatusItem != null) {
            connectStatusItem.setTitle(((App) getApplication()).TITLE);
        }

    }

    /**
     * escCommand is created only here, and this method is reached only from onPrint. The receipt
     * commands must therefore be built through onPrint before printEscTemplate uses them.
     */
    private void resetEscCommand() {
        if (escCommand == null) {
            escCommand = new EscCommand();
        }

        // Clearing first stops commands from an earlier print being sent again; each build starts
        // with printer initialisation and barcode width 1.
        escCommand.getCommand().clear();
        escCommand.addInitializePrinter();
        escCommand.addSetBarcodeWidth((byte) 1);
    }

    /**
     * Any printerType other than "ESC" is treated as TSC here. If BarcodeUtils.isOrdinal rejects
     * the pairing with the printer's reported command type, nothing is printed and a message asks
     * for the right printer model.
     */
    private void printTemplate() throws RemoteException {
        MessageUtils.CommandType currentPrinterCommand;
        if ("ESC".equals(printerType)) {
            currentPrinterCommand = MessageUtils.CommandType.ESC;
        } else {
            currentPrinterCommand = MessageUtils.CommandType.TSC;
        }

        if (!BarcodeUtils.isOrdinal(currentPrinterCommand, printerService.getPrinterCommandType(1))) {
            MessageUtils.showMessage(this, getString(R.string.str_select_correct_print_model));
        } else {
            if ("ESC".equals(printerType)) {
                // The fragment call comes first so that the command buffer is filled before the
                // send step runs.
                receiptFragment.printReceipt();
                printEscTemplate();
            } else {
                labelFragment.print();
                printLabelTemplate();
            }
        }
    }

    private void saveTemplate() {
        if ("ESC".equals(printerType)) {
            receiptFragment.saveReceipt();
        } else if ("TSC".equals(printerType)) {
            labelFragment.save();
        } else {
            MessageUtils.showMessage(this, getString(R.string.str_template_print_mode_error));
        }

    }

    /**
     * Adds a 7-line feed, then sends the same command buffer once per copy. For downloaded
     * templates the count comes from the database, and a count of 0 sends nothing.
     */
    private void printEscTemplate() {
        escCommand.addPrintAndFeedLines((byte) 7);
        if (!isLocalTemplate) {
            copies = LabelDatabaseUtil.getCopies(this);
        }

        for (int i = 0; i < copies; i++) {
            sendData(escCommand.getCommand(), MessageUtils.CommandType.ESC);
        }
    }

    /**
     * Sends in two steps: first the label itself, then a second buffer with only the deferred
     * sound, cutter and cash drawer actions, so these happen after printing. The second send runs
     * even when none of them is pending.
     */
    private void printLabelTemplate() {
        sendData(labelCommand.getCommand(), MessageUtils.CommandType.TSC);
        labelCommand.getCommand().clear();
        if (pendingSound) {
            labelCommand.addSound(1, 500);
        }

        if (pendingCutter) {
            labelCommand.addCutter(EscCommand.ENABLE.ON);
        }

        if (pendingCashDrawer) {
            labelCommand.addCashdrwer(LabelCommand.FOOT.F2, 255, 255);
        }

        sendData(labelCommand.getCommand(), MessageUtils.CommandType.TSC);
    }

    @Override
    public void applyPrinterParameter(PrinterParameter printerParameter) {
        this.printerParameter = printerParameter;
        OptionalCommandEntity optionalCommands = printerParameter.getOptionalCommand();
        OptionalCommandEntity.Size size = optionalCommands.getSize();
        configureLabel(Integer.valueOf(size.getWidth()), Integer.valueOf(size.getHeight()));
        List<UnitEntity> units = printerParameter.getUnit();

        for (UnitEntity unit : units) {
            String name = unit.getName();
            if (name.equals("TEXT")) {
                String content = unit.getContent();
                String fontType = unit.getFont();
                int rotation = unit.getRotation();
                int x = unit.getX();
                int y = unit.getY();
                int horizontalMultiplication = unit.getxMultiplication();
                LabelCommand.FONTTYPE labelFontType = LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE;
                // An unmatched font value falls back to SIMPLIFIED_CHINESE instead of failing.
                for (LabelCommand.FONTTYPE type : LabelCommand.FONTTYPE.values()) {
                    if (type.getValue().equals(fontType)) {
                        labelFontType = type;
                        break;
                    }
                }
                // Enum names are built from the unit values, for example rotation 90 gives
                // ROTATION_90. A value with no matching constant makes valueOf throw
                // IllegalArgumentException. The horizontal multiplication is used for both axes,
                // and each quote in the text becomes \["], so He said "hi" is sent as He said
                // \["]hi\["].
                labelCommand.addText(x, y, labelFontType, LabelCommand.ROTATION.valueOf("ROTATION_" + rotation),
                        LabelCommand.FONTMUL.valueOf("MUL_" + horizontalMultiplication),
                        LabelCommand.FONTMUL.valueOf("MUL_" + horizontalMultiplication),
                        content.replace("\"", "\\[\"]"));
            } else if (name.equals("BARCODE")) {
                String content = unit.getCode();
                String code = unit.getCodeType();
                int humanReadable = unit.getHumanReadable();
                int height = unit.getHeight();
                int narrow = unit.getNarrow();
                int rotation = unit.getRotation();
                int wide = unit.getWide();
                int x = unit.getX();
                int y = unit.getY();
                LabelCommand.BARCODETYPE codeType = LabelCommand.BARCODETYPE.CODE128;

                // An unmatched code type stays CODE128; readable text is turned off only when
                // humanReadable is 0.
                for (LabelCommand.BARCODETYPE barcodetype : LabelCommand.BARCODETYPE.values()) {
                    if (barcodetype.getValue().equals(code)) {
                        codeType = barcodetype;
                        break;
                    }
                }

                labelCommand.add1DBarcode(x, y, codeType, height,
                        humanReadable == 0 ? LabelCommand.READABEL.DISABLE : LabelCommand.READABEL.EANBEL,
                        LabelCommand.ROTATION.valueOf("ROTATION_" + rotation), narrow, wide, content);
            } else if (name.equals("QRCODE")) {
                int cellWidth = unit.getCellWidth();
                String content = unit.getContent();
                String eccLever = unit.getEcclever();
                int rotation = unit.getRotation();
                int x = unit.getX();
                int y = unit.getY();
                // The error-correction level string is prefixed with LEVEL_, so it must match one
                // of the EEC constant names.
                this.labelCommand.addQRCode(x, y, LabelCommand.EEC.valueOf("LEVEL_" + eccLever), cellWidth, LabelCommand.ROTATION.valueOf("ROTATION_" + rotation), content);
            } else if (name.equals("PICTURE")) {
                int x = unit.getX();
                int y = unit.getY();
                String path = unit.getPath();
                File file = new File(path);
                File filesDir = getFilesDir();
                String picPath = file.getPath();
                // A path that is not under the app's files directory is treated as relative to the
                // cache directory.
                if (!picPath.contains(filesDir.getPath())) {
                    file = new File(getCacheDir(), picPath);
                }

                FileInputStream fileInputStream = null;

                try {
                    fileInputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // A failed open leaves the stream null. A failed open or decode shows the album
                // failure message instead of adding an image, and the remaining units are still
                // processed.
                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                if (bitmap != null) {
                    // The bitmap is sent at its own pixel width, with OR mode combining it with
                    // what is already drawn.
                    labelCommand.addBitmap(x, y, LabelCommand.BITMAP_MODE.OR, bitmap.getWidth(), bitmap);
                } else {
                    MessageUtils.showMessage(this, getString(R.string.str_open_album_failure));
                }
            } else if (name.equals("BOX")) {
                int xStart = unit.getxStart();
                int yStart = unit.getyStart();
                int xEnd = unit.getxEnd();
                int yEnd = unit.getyEnd();
                int thickness = unit.getThickness();
                labelCommand.addBox(xStart, yStart, xEnd, yEnd, thickness);
            } else if (name.equals("BAR")) {
                int x = unit.getX();
                int y = unit.getY();
                int width = unit.getBarWidth();
                int height = unit.getBarHeight();
                labelCommand.addBar(x, y, width, height);
            } else if (name.equals("REVERSE")) {
                int xStart = unit.getxStart();
                int yStart = unit.getyStart();
                int xWidth = unit.getxWidth();
                int yHeight = unit.getyHeight();
                labelCommand.addReverse(xStart, yStart, xWidth, yHeight);
            }
        }

        // Every unit above is printed as a single job repeated copies times by the printer.
        labelCommand.addPrint(copies);
    }

    /**
     * Label mode restores the background saved in onCreate, and receipt mode paints it white.
     * Before API 16 only setBackgroundDrawable exists.
     */
    public void updateBackground(MessageUtils.CommandType type) {
        if (type == MessageUtils.CommandType.TSC) {
            if (Build.VERSION.SDK_INT < 16) {
                templateLayout.setBackgroundDrawable(originalBackground);
            } else {
                templateLayout.setBackground(originalBackground);
            }
        } else {
            templateLayout.setBackgroundColor(Color.WHITE);
        }

    }

    /**
     * Receipts show only the width from size[0], and labels show size[0] x size[1]; for a size of
     * {40, 30} the label text ends in "40 mm x 30 mm".
     */
    public void updateSizeText(int[] size, MessageUtils.CommandType type) {
        if (type == MessageUtils.CommandType.ESC) {
            printerModelText.setText(String.format("(%s) %s mm", getString(R.string.str_receipt), size[0]));
        } else {
            printerModelText.setText(String.format("(%s) %s mm x %s mm", getString(R.string.str_label), size[0], size[1]));
        }

    }

    @Override
    public void onPrint(PrinterParameter printerParameter) {
        this.printerParameter = printerParameter;
        resetEscCommand();
        OptionalCommandEntity optionalCommands = this.printerParameter.getOptionalCommand();
        OptionalCommandEntity.Copies templateCopies = optionalCommands.getCopies();
        if (templateCopies != null) {
            copies = Integer.parseInt(templateCopies.getN());
        }

        List<UnitEntity> units = printerParameter.getUnit();

        for (UnitEntity unit : units) {
            String name = unit.getName();
            if (name.equals("TEXT")) {
                String text = unit.getContent();
                // The feed count is cast to byte, so values above 127 wrap around.
                byte feedLines = (byte) unit.getFeedlines();
                escCommand.addText(text);
                escCommand.addPrintAndFeedLines(feedLines);
            } else if (name.equals("BARCODE")) {
                String content = unit.getCode();
                String codeType = unit.getCodeType();
                int humanReadable = unit.getHumanReadable();
                int height = unit.getHeight();

                // The readable-text position is set only when humanReadable is 1; otherwise the
                // printer's current setting applies. An unknown code type adds no barcode.
                if (humanReadable == 1) {
                    escCommand.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                }

                if (codeType.equals("EAN8")) {
                    escCommand.addEAN8(content);
                } else if (codeType.equals("EAN13")) {
                    escCommand.addEAN13(content);
                } else if (codeType.equals("UPCA")) {
                    escCommand.addUPCA(content);
                } else if (codeType.equals("ITF")) {
                    escCommand.addITF(content);
                } else if (codeType.equals("CODE39")) {
                    escCommand.addCODE39(content);
                } else if (codeType.equals("CODE128")) {
                    // CODE128 content is first converted by genCode128 before being added.
                    escCommand.addCODE128(escCommand.genCode128(content));
                }
            } else if (name.equals("QRCODE")) {
                // The QR payload is read from the unit's code field, not from its content as in
                // the label path.
                String barcodeContent = unit.getCode();
                int cellWidth = unit.getCellWidth();
                escCommand.addSelectSizeOfModuleForQRCode((byte) cellWidth);
                escCommand.addSelectErrorCorrectionLevelForQRCode((byte) 48);
                escCommand.addStoreQRCodeData(barcodeContent);
                escCommand.addPrintQRCode();
            } else if (name.equals("PICTURE")) {
                String path = unit.getPath();
                if (TextUtils.isEmpty(path)) {
                    // A picture with an empty path is skipped, and the units after it are still
                    // added.
                    continue;
                }

                String cachePath = getCacheDir().getPath();
                File img = new File(path);
                // Unlike the label path, receipt pictures are resolved against the cache directory
                // whenever the path does not already contain it.
                if (!path.contains(cachePath)) {
                    img = new File(cachePath, path);
                }

                int width = Integer.valueOf(this.printerParameter.getOptionalCommand().getSize().getWidth());
                Bitmap bitmap = BitmapFactory.decodeFile(img.getPath());
                // A missing or unreadable image shows the album failure message, as for labels.
                if (bitmap != null) {
                    // The raster width is the template width minus 10, for example 80 gives 70.
                    escCommand.addRastBitImage(bitmap, width - 10, 0);
                } else {
                    MessageUtils.showMessage(this, getString(R.string.str_open_album_failure));
                }
            }
        }
    }

    public LinearLayout getTemplateLayout() {
        return templateLayout;
    }

    @Override
    public void promptSaveTemplate(final PrinterParameter printerParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflate = View.inflate(this, R.layout.dialog_input_save_name, null);
        TextInputLayout textInputLayout = (TextInputLayout) inflate.findViewById(R.id.til_input_save_name);
        final EditText fileNameEdit = textInputLayout.getEditText();
        builder.setView(inflate);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = fileNameEdit.getText().toString();
                if (TextUtils.isEmpty(fileName)) {
                    MessageUtils.showMessage(context, getString(R.string.str_save_file_name_cannot_empty));
                } else {
                    // When containsPathSeparator reports a separator, the save is abandoned; this
                    // keeps the file inside the Template folder.
                    if (BarcodeUtils.containsPathSeparator(context, fileName)) {
                        return;
                    }

                    try {
                        // The final argument is passed as true to the TSC save; a false result
                        // shows the failure message, and an IOException is only logged.
                        if (PrinterParameterUtils.saveTscParameter(context, printerParameter, "Template" + File.separator + fileName + ".plist", true)) {
                            MessageUtils.showMessage(context, getString(R.string.str_save_success));
                        } else {
                            MessageUtils.showMessage(context, getString(R.string.str_save_failure));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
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

    @Override
    public void onSave(final PrinterParameter printerParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflate = View.inflate(this, R.layout.dialog_input_save_name, null);
        TextInputLayout textInputLayout = (TextInputLayout) inflate.findViewById(R.id.til_input_save_name);
        final EditText fileNameEdit = textInputLayout.getEditText();
        builder.setView(inflate);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = fileNameEdit.getText().toString();
                if (TextUtils.isEmpty(fileName)) {
                    MessageUtils.showMessage(context, getString(R.string.str_save_file_name_cannot_empty));
                } else {
                    if (BarcodeUtils.containsPathSeparator(context, fileName)) {
                        return;
                    }

                    try {
                        if (PrinterParameterUtils.saveEscParameter(context, printerParameter, "Template" + File.separator + fileName + ".plist", true)) {
                            MessageUtils.showMessage(context, getString(R.string.str_save_success));
                        } else {
                            MessageUtils.showMessage(context, getString(R.string.str_save_failure));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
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

    @Override
    public void onClick(View v) {
        // Both buttons are wired in loadTemplate, so neither works if the template type or path
        // was rejected there.
        switch (v.getId()) {
            case R.id.btn_save:
                saveTemplate();
                break;
            case R.id.btn_print:
                try {
                    printTemplate();
                } catch (RemoteException e) {
                    // A RemoteException from the print service is only logged, and no message is
                    // shown.
                    e.printStackTrace();
                }
            default:
        }

    }


}
