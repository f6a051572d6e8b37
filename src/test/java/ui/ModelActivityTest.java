/*
 * Exercises ModelActivity, the screen that opens a saved label or receipt template, lets its units
 * be edited, and prints or saves them. Each test writes a template with PrinterParameterUtils and
 * opens the activity with an intent naming the command type and the file. It then either reads
 * back the bytes printed on port 1 of the print service bound by PrinterStandIn or reloads the
 * saved plist. Remote templates are read from the cache folder, and their pictures are fetched
 * from an in-process FTP server whose address and login are written into App's static fields. The
 * checks cover TSPL and ESC/POS output, barcode rules, missing or refused pictures, and closing
 * the screen mid-download.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import model.PrinterParameter;
import model.UnitEntity;
import database.LabelDatabaseHelper;
import utils.App;
import utils.MessageUtils;
import utils.PrinterParameterUtils;
import utils.StoragePaths;
import utils.TemplateRoundTripTest;

/** ModelActivity, started by its Intent, loads a template, lets its texts be edited and prints it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode and draw as on a device
public class ModelActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gives each test its own folder to use as an FTP home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An FTP server on 127.0.0.1 that serves home to tester/secret; the app's FTP fields point at it. */
    public static FtpServer startFtp(File home, String password) throws Exception {
        // Binding port 0 finds a free port. The socket is closed again so the FTP listener can
        // take that port number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // The one user is given write permission, and login succeeds only with the password set on
        // that user.
        user.setAuthorities(java.util.Collections.singletonList(new org.apache.ftpserver.usermanager.impl.WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        // The app receives the password argument, so passing a value that differs from the user's
        // password makes every login fail. refusingFtpServerLeavesThePictureUnloaded relies on
        // this.
        App.FTP_SERVICE_IP = "127.0.0.1";
        App.FTP_SERVICE_PORT = port;
        App.FTP_TEM_USERNAME = App.FTP_TEM_EN_USERNAME = "tester";
        App.FTP_TEM_PASSWORD = password;
        return server;
    }

    /**
     * Files.copy without a replace option throws if the target already exists, so every target
     * must be new.
     */
    static void copyAsset(String asset, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            Files.copy(in, to.toPath());
        }
    }

    @Before
    public void connectStandInPrinter() throws Exception {
        // Waits for the app's stored settings before the printer is bound, because printing reads
        // them.
        TemplateRoundTripTest.awaitSettings(app);
        connectPrinter(app);
    }

    /** Binds the stand-in print service for the app, with port 1 open. */
    static void connectPrinter(Application app) throws Exception {
        // Port 1 is the port whose output printed() reads back from files/printer/port1.bin.
        new PrinterStandIn().openPort(1, 3, "127.0.0.1", 9100);
    }

    /**
     * Builds a 40 × 30 mm TSC label with a text, a CODE128 bar code at (30, 40) and a QR code at
     * (50, 60). It saves the label as label.plist in the files folder and returns its path.
     */
    static String labelTemplate(Application app) throws Exception {
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.getOptionalCommand().getSize().setWidth("40");
        label.getOptionalCommand().getSize().setHeight("30");
        label.setUnit(Arrays.asList(
                PrinterParameterUtils.createTextUnit("Tea", 24, 0, "TSS24.BF2", 10, 20, 1, 1, 0, false, 0),
                PrinterParameterUtils.createBarcodeUnit("A-42", "CODE128", 60, 1, 2, 0, 4, 30, 40, "", "", false, 0),
                PrinterParameterUtils.createQrcodeUnit("https://q.example/1", 5, "M", "A", 0, 50, 60, "", "", MessageUtils.CommandType.TSC)));
        PrinterParameterUtils.saveTscParameter(app, label, "label.plist", false);
        return new File(app.getFilesDir(), "label.plist").getPath();
    }

    private String printed() throws Exception {
        // Reads everything sent to port 1 so far, decoded as GBK. The ASCII parts of the commands
        // read the same in that encoding, so the plain string checks hold.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "printer/port1.bin").toPath()), "GBK");
    }

    @Test
    public void editedLabelPrintsAsTspl() throws Exception {
        Intent intent = new Intent(app, ModelActivity.class).putExtra("type", "TSC").putExtra("fileName", labelTemplate(app));
        ModelActivity activity = Robolectric.buildActivity(ModelActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 of the label container is the text unit's field, and editing it must change the
        // printed TEXT command.
        ViewGroup units = (ViewGroup) activity.findViewById(R.id.al_label_container);
        ((EditText) units.getChildAt(0)).setText("Coffee");
        activity.findViewById(R.id.btn_print).performClick();
        String tspl = printed();
        assertTrue(tspl, tspl.contains("SIZE 40 mm,30 mm"));
        assertTrue(tspl, tspl.contains(",\"Coffee\""));
        // CODE128 appears as "128" in the BARCODE command, along with the stored position and a
        // height of 60.
        assertTrue(tspl, tspl.contains("BARCODE 30,40,\"128\",60,"));
        assertTrue(tspl, tspl.contains("QRCODE 50,60,M,5,A,0,\"https://q.example/1\""));
        // PRINT 1 is the copy count when nothing else is set. Compare PRINT 3 in the FTP test,
        // where the count comes from the database.
        assertTrue(tspl, tspl.contains("PRINT 1"));
    }

    /**
     * remote may be null for a local file. With a remote folder, fileName is a bare name read from
     * the cache folder.
     */
    private ModelActivity open(String type, String remote, String fileName) {
        Intent intent = new Intent(app, ModelActivity.class).putExtra("type", type).putExtra("remote", remote).putExtra("fileName", fileName);
        ModelActivity activity = Robolectric.buildActivity(ModelActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void editedReceiptPrintsAsEscPosAndIsSavedAsPlist() throws Exception {
        // Connection type 0 and command type 0 make the app treat the printer as a receipt
        // printer, so ESC/POS is sent.
        app.getSharedPreferences("gprinter_sharedprf", 0).edit().putInt("connect_type_position", 0).commit();
        GpPrintService.commandType = 0; // a receipt printer
        PrinterParameter receipt = PrinterParameterUtils.createEscParameter(app);
        UnitEntity qr = PrinterParameterUtils.createQrcodeUnit("https://q.example/2", 6, null, null, 0, 0, 0, "", "", MessageUtils.CommandType.ESC);
        // A tall QR unit makes the receipt long, and the next check shows it still lays out below
        // the toolbar.
        qr.setHeight(200);
        receipt.setUnit(Arrays.asList(PrinterParameterUtils.createTextUnit("Total 9.90", 0, 0, null, 0, 0, 0, 0, 0, false, 0), qr));
        PrinterParameterUtils.saveEscParameter(app, receipt, "receipt.plist", false);
        ModelActivity activity = open("ESC", null, new File(app.getFilesDir(), "receipt.plist").getPath());
        Rect bar = new Rect(), receiptArea = new Rect(); // the receipt leaves the toolbar uncovered
        assertTrue(activity.findViewById(R.id.toolbar).getGlobalVisibleRect(bar) && activity.findViewById(R.id.linearlayout).getGlobalVisibleRect(receiptArea));
        // The toolbar's bottom must be at or above the receipt's top. For example, a toolbar
        // ending at y = 56 with a receipt starting at y = 56 passes.
        assertTrue(bar + " " + receiptArea, bar.bottom <= receiptArea.top);
        // Units are found by tag rather than by position, since each receipt row carries its unit
        // type as its tag.
        ViewGroup units = (ViewGroup) activity.findViewById(R.id.ll_receipt_container);
        ((EditText) units.findViewWithTag("TEXT")).setText("Total 7.50");
        ((TextView) units.findViewWithTag("QRCODE").findViewById(R.id.tv_barcode_num)).setText("https://q.example/3");
        activity.findViewById(R.id.btn_print).performClick();
        String esc = printed();
        assertTrue(esc, esc.contains("Total 7.50") && esc.contains("https://q.example/3"));

        activity.findViewById(R.id.btn_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.support.design.widget.TextInputLayout) dialog.findViewById(R.id.til_input_save_name)).getEditText().setText("shop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving writes under DEDICATED_DIR/Template, using the name typed into the dialog.
        PrinterParameter saved = PrinterParameterUtils.loadEscParameter(app, StoragePaths.DEDICATED_DIR + "/Template/shop.plist");
        assertEquals("Total 7.50", saved.getUnit().get(0).getContent());
    }

    @Test
    public void downloadedLabelShowsItsFtpPictureAndPrintsTheStoredCopyCount() throws Exception {
        File home = tmp.newFolder();
        // The picture sits under label/ in the FTP home, matching the remote folder "/label" the
        // activity is opened with.
        copyAsset("DefaultTem/20mmx10mm默认标签@1.png", new File(home, "label/logo.png"));
        FtpServer server = startFtp(home, "secret");
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.setUnit(Arrays.asList(PrinterParameterUtils.createPictureUnit("logo.png", 0, 0)));
        PrinterParameterUtils.saveTscParameter(app, label, "remote.plist", false);
        // Remote templates are read from the cache folder by bare name, so the saved plist is
        // moved there.
        Files.move(new File(app.getFilesDir(), "remote.plist").toPath(), new File(app.getCacheDir(), "remote.plist").toPath());
        // Setting the print column of tscsetting to 3 is what makes the print command end in PRINT
        // 3.
        new LabelDatabaseHelper(app).getWritableDatabase().execSQL("UPDATE tscsetting SET print = ?", new Object[]{3});

        ModelActivity activity = open("TSC", "/label", "remote.plist");
        final ImageView picture = (ImageView) activity.findViewById(R.id.al_label_container).findViewWithTag("PICTURE");
        // The FTP download runs off the main thread, so the test idles until the picture holds a
        // bitmap and only then stops the server.
        PrinterStandIn.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        server.stop();
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.btn_print).performClick();
        String tspl = printed();
        assertTrue(tspl, tspl.contains("BITMAP 0,0,") && tspl.contains("PRINT 3"));
    }

    @Test
    public void closingTheEditorStopsEveryPictureDownload() throws Exception {
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.setUnit(Arrays.asList(PrinterParameterUtils.createPictureUnit("a.png", 0, 0), PrinterParameterUtils.createPictureUnit("b.png", 0, 0)));
        PrinterParameterUtils.saveTscParameter(app, label, "remote.plist", false);
        Files.move(new File(app.getFilesDir(), "remote.plist").toPath(), new File(app.getCacheDir(), "remote.plist").toPath());
        Intent intent = new Intent(app, ModelActivity.class).putExtra("type", "TSC").putExtra("remote", "/label").putExtra("fileName", "remote.plist");
        // A backlog of 5 lets the app's connections be accepted at the TCP level while nothing is
        // ever sent back, so the downloads hang.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) { // accepts, never answers
            App.FTP_SERVICE_IP = "127.0.0.1";
            App.FTP_SERVICE_PORT = silent.getLocalPort();
            ActivityController<ModelActivity> controller = Robolectric.buildActivity(ModelActivity.class, intent).setup();
            // accept returns once the first download has connected. The screen is destroyed at
            // that point, and closing the socket ends that download while its result is still
            // pending.
            Socket first = silent.accept(); // the first download waits for the server
            controller.destroy();
            first.close();
        }
        final int[] rounds = {0};
        // The condition turns true only on its 51st check, so idleUntil keeps running for that
        // many rounds. This gives late download results time to arrive while the test is still
        // running.
        PrinterStandIn.idleUntil(() -> ++rounds[0] > 50); // the downloads end; none may reach the gone screen
    }

    @Test
    public void refusingFtpServerLeavesThePictureUnloaded() throws Exception {
        // The app is given a password that does not match the server's user, so the FTP login is
        // refused.
        FtpServer server = startFtp(tmp.newFolder(), "wrong");
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.setUnit(Arrays.asList(PrinterParameterUtils.createPictureUnit("logo.png", 0, 0)));
        PrinterParameterUtils.saveTscParameter(app, label, "remote.plist", false);
        Files.move(new File(app.getFilesDir(), "remote.plist").toPath(), new File(app.getCacheDir(), "remote.plist").toPath());
        open("TSC", "/label", "remote.plist");
        // Idles until some toast appears, and that toast must be the picture-load failure message.
        PrinterStandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        server.stop();
        assertEquals(app.getString(R.string.str_load_image_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void labelWithAMissingPictureSaysSoAndPrintsTheRest() throws Exception {
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        // gone.png exists nowhere, so the picture cannot load. Printing must report this and still
        // send the text unit that follows.
        label.setUnit(Arrays.asList(PrinterParameterUtils.createPictureUnit("gone.png", 0, 0),
                PrinterParameterUtils.createTextUnit("Tea", 24, 0, "TSS24.BF2", 10, 20, 1, 1, 0, false, 0)));
        PrinterParameterUtils.saveTscParameter(app, label, "label.plist", false);
        open("TSC", null, new File(app.getFilesDir(), "label.plist").getPath()).findViewById(R.id.btn_print).performClick();
        assertEquals(app.getString(R.string.str_open_album_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(printed().contains(",\"Tea\""));
    }

    @Test
    public void receiptPicturesWithoutAFileSaySoAndTheUnitsAfterThemPrint() throws Exception {
        app.getSharedPreferences("gprinter_sharedprf", 0).edit().putInt("connect_type_position", 0).commit();
        GpPrintService.commandType = 0; // a receipt printer
        PrinterParameter receipt = PrinterParameterUtils.createEscParameter(app);
        // One picture has an empty name and one names a missing file. Both must be skipped with
        // the album failure toast, while the text after them still prints.
        receipt.setUnit(Arrays.asList(PrinterParameterUtils.createPictureUnit("", 0, 0), PrinterParameterUtils.createPictureUnit("gone.png", 0, 0),
                PrinterParameterUtils.createTextUnit("Total 9.90", 0, 0, null, 0, 0, 0, 0, 0, false, 0)));
        PrinterParameterUtils.saveEscParameter(app, receipt, "receipt.plist", false);
        open("ESC", null, new File(app.getFilesDir(), "receipt.plist").getPath()).findViewById(R.id.btn_print).performClick();
        assertEquals(app.getString(R.string.str_open_album_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(printed().contains("Total 9.90"));
    }

    private ModelActivity openLabel(UnitEntity... units) throws Exception {
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.setUnit(Arrays.asList(units));
        PrinterParameterUtils.saveTscParameter(app, label, "label.plist", false);
        return open("TSC", null, new File(app.getFilesDir(), "label.plist").getPath());
    }

    /**
     * Fills the field of the bar code value dialog, confirms it, then idles so the result is
     * applied.
     */
    private void enterInDialog(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.support.design.widget.TextInputLayout) dialog.findViewById(R.id.til_input_barcode_num)).getEditText().setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLabelBarcodeIsCheckedByItsOwnRuleWhenEdited() throws Exception {
        // The first bar code is EAN13 with 12 digits. The second, a CODE128, sits after it at (30,
        // 90).
        ModelActivity activity = openLabel(PrinterParameterUtils.createBarcodeUnit("400638133393", "EAN13", 60, 1, 2, 0, 4, 30, 40, "", "", false, 0),
                PrinterParameterUtils.createBarcodeUnit("A-42", "CODE128", 60, 1, 2, 0, 4, 30, 90, "", "", false, 0));
        ((ViewGroup) activity.findViewById(R.id.al_label_container)).getChildAt(0).findViewById(R.id.iv_barcode).performClick();
        // Five digits break the EAN13 length rule, so the edit is rejected with a toast and the
        // stored value stays.
        enterInDialog("12345");
        assertEquals(app.getString(R.string.str_barcode_length_incorrectly), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_print).performClick();
        // The printed value is the stored 12 digits followed by the check digit 1, 13 digits in
        // all.
        assertTrue(printed(), printed().contains("\"4006381333931\""));
    }

    @Test
    public void aStoredBarcodeThatFailsItsRuleKeepsTheUnitsAfterItInPlace() throws Exception {
        // A stored EAN13 value of the wrong length is not rejected on load. It prints as stored,
        // and the text after it keeps its edit.
        ModelActivity activity = openLabel(PrinterParameterUtils.createBarcodeUnit("12345", "EAN13", 60, 1, 2, 0, 4, 30, 40, "", "", false, 0),
                PrinterParameterUtils.createTextUnit("Tea", 24, 0, "TSS24.BF2", 10, 20, 1, 1, 0, false, 0));
        ((EditText) activity.findViewById(R.id.al_label_container).findViewWithTag("TEXT")).setText("Coffee");
        activity.findViewById(R.id.btn_print).performClick();
        assertTrue(printed(), printed().contains(",\"Coffee\"") && printed().contains("\"12345\""));
    }

    @Test
    public void anItfValueTheEncoderRefusesLeavesTheReceiptBarcodeAsItWas() throws Exception {
        PrinterParameter receipt = PrinterParameterUtils.createEscParameter(app);
        receipt.setUnit(Arrays.asList(PrinterParameterUtils.createBarcodeUnit("12345678901231", "ITF", 60, 1, 2, 0, 4, 0, 0, "", "", false, 0)));
        PrinterParameterUtils.saveEscParameter(app, receipt, "receipt.plist", false);
        View barcode = open("ESC", null, new File(app.getFilesDir(), "receipt.plist").getPath()).findViewById(R.id.ll_receipt_container).findViewWithTag("BARCODE");
        barcode.findViewById(R.id.iv_barcode).performClick();
        // "123" has three digits, and ITF encodes digits in pairs, so the encoder refuses an odd
        // count. The shown value stays the old 14 digits.
        enterInDialog("123");
        assertEquals(app.getString(R.string.str_open_failure_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals("12345678901231", ((TextView) barcode.findViewById(R.id.tv_barcode_num)).getText().toString());
    }

    @Test
    public void aStoredReceiptBarcodeThatFailsItsRuleIsSavedUnchanged() throws Exception {
        PrinterParameter receipt = PrinterParameterUtils.createEscParameter(app);
        // The same wrong-length EAN13 value, this time on a receipt; saving must write it back
        // unchanged.
        receipt.setUnit(Arrays.asList(PrinterParameterUtils.createBarcodeUnit("12345", "EAN13", 60, 0, 2, 0, 4, 0, 0, "", "", false, 0)));
        PrinterParameterUtils.saveEscParameter(app, receipt, "receipt.plist", false);
        open("ESC", null, new File(app.getFilesDir(), "receipt.plist").getPath()).findViewById(R.id.btn_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.support.design.widget.TextInputLayout) dialog.findViewById(R.id.til_input_save_name)).getEditText().setText("kept");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12345", PrinterParameterUtils.loadEscParameter(app, StoragePaths.DEDICATED_DIR + "/Template/kept.plist").getUnit().get(0).getCode());
    }

    @Test
    public void anUnreadableTemplateSaysSoAndClosesTheEditor() throws Exception {
        File broken = new File(app.getFilesDir(), "broken.plist");
        // A plist cut off after its opening tags cannot be parsed, so the activity must show the
        // parse error and finish.
        Files.write(broken.toPath(), "<plist><dict>".getBytes("UTF-8"));
        ModelActivity activity = open("TSC", null, broken.getPath());
        assertEquals(app.getString(R.string.str_parse_template_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureChangedFromTheGalleryShowsAndIsPrinted() throws Exception {
        File picked = new File(app.getFilesDir(), "picked.png");
        // A 24 × 16 black PNG is offered as the picked file. The crop result written below is its
        // 12 × 8 top-left corner.
        Bitmap black = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.setUnit(Arrays.asList(PrinterParameterUtils.createPictureUnit("logo.png", 0, 0)));
        PrinterParameterUtils.saveTscParameter(app, label, "label.plist", false);
        ModelActivity activity = open("TSC", null, new File(app.getFilesDir(), "label.plist").getPath());
        ImageView picture = (ImageView) activity.findViewById(R.id.al_label_container).findViewWithTag("PICTURE");
        // Clicking the picture starts a gallery pick, and the pick result in turn starts a crop
        // into the file named by EXTRA_OUTPUT.
        picture.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the crop app writes its 12 x 8 result there
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(black, 0, 0, 12, 8).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop.intent, android.app.Activity.RESULT_OK, new Intent());
        // A width of 12 shows that the cropped file, not the 24-pixel original, replaced the
        // picture.
        assertEquals(12, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        activity.findViewById(R.id.btn_print).performClick();
        // TSPL BITMAP takes its width in bytes: 12 pixels at 8 per byte round up to 2 bytes, with
        // 8 rows.
        assertTrue(printed(), printed().contains("BITMAP 0,0,2,8,"));
    }
}
