/*
 * Drives printing from the label editor end to end and judges the result by the TSPL text the real
 * GpPrintService wrote to port1.bin. setUp clears the statics and opens the app's shared
 * preferences, which tests fill to act as saved settings. startEditor waits for the editor to
 * bind, and can open port 1 through the wrapper. addText and the other onActivityResult calls give
 * the editor its elements. print then confirms the copies dialog. Tests wait with idleUntil on
 * counts of PRINT commands, or on a toast or dialog, because the jobs are sent from other threads.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrinterStandIn.idle;
import static ui.PrinterStandIn.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import ui.helper.FirstRunState;
import utils.PrinterParameterUtils;
import utils.StoragePaths;

/** Printing from the label editor, read back from what the stand-in printer received. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private PrinterStandIn printer;
    private SharedPreferences prefs;
    private MainActivity editor;

    @Before
    public void setUp() {
        printer = new PrinterStandIn();
        // This is the same preferences file the editor reads. Keys written here therefore act as
        // saved settings such as the print mode or the last Bluetooth printer.
        prefs = printer.app.getSharedPreferences("gprinter_sharedprf", 0);
        MainActivity.printerService = null; // a fresh process: no service, label or first-run guide
        MainActivity.printerParameter = null;
        WelcomeActivity.isFirstRun = false;
    }

    private void startEditor(boolean connected) throws Exception {
        editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The editor binds asynchronously. Printing before MainActivity.printerService is set
        // would find no service.
        PrinterStandIn.idleUntil(() -> MainActivity.printerService != null);
        if (connected) {
            // Opening the port through the wrapper gives the editor a connected printer on printer
            // id 1, the same id used everywhere else.
            printer.openPort(1, 3, "127.0.0.1", 9100);
            idle();
        }
    }

    private void addText(String text, boolean serial) {
        // Puts a text element on the label directly through the editor's result handler. The
        // serial flag is passed as the "Recursion" extra.
        editor.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("text", text).putExtra("type", "Sans-serif")
                .putExtra("Recursion", serial).putExtra("recursion_edit", 1));
    }

    private void print(String copies) {
        // When nothing is printing, the print tab opens the copies dialog. Its positive button
        // starts the job.
        editor.findViewById(R.id.main_tab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_copies)).setText(copies);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int count(String part) throws Exception {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "PRINT 1,1 x PRINT 1,1" splits into 3 pieces, giving 2. The part is a regex;
        // the strings used here have no special characters.
        return printer.received().split(part, -1).length - 1;
    }

    @Test
    public void labelWithTwoCopiesReachesThePrinterAsTspl() throws Exception {
        startEditor(true);
        addText("Hello", false);
        editor.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("qr_text", "12345678").putExtra("type", 5));
        editor.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra("qr_text", "https://a.example"));
        editor.onActivityResult(1007, Activity.RESULT_OK, new Intent().putExtra("imageId", "Washing/Washing1.bmp"));
        idle();
        print("2");
        PrinterStandIn.idleUntil(() -> count("PRINT") > 0);
        String job = printer.received();
        // "PRINT 1,2" means one label sent with two copies. It is not two separate jobs.
        for (String line : Arrays.asList("SIZE 40 mm,30 mm", "GAP 2 mm,0 mm", "BITMAP 0,0,", "DIRECTION 0,0", "PRINT 1,2")) {
            assertTrue(line, job.contains(line)); // the text, codes and picture travel in the label's bitmap
        }
    }

    @Test
    public void serialNumbersPrintOneLabelEachAndCountUp() throws Exception {
        startEditor(true);
        addText("A1", true);
        print("2");
        // Serial labels are sent one at a time, so two copies give two "PRINT 1,1" commands and no
        // "PRINT 1,2".
        PrinterStandIn.idleUntil(() -> count("PRINT 1,1") == 2);
        assertEquals(2, count("PRINT 1,1"));
        idle();
        // each label is drawn, then its serial steps on: the second label carried A2
        assertEquals("A3", ((TextView) ((ViewGroup) editor.findViewById(R.id.layout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void continuousModePrintsTheNextLabelOnThePrintersAnswer() throws Exception {
        // Stored before the editor starts, so it is read at startup. With this value the second
        // label still arrives, sent as its own PRINT.
        prefs.edit().putInt("is_open_continuity", 0).commit();
        startEditor(true);
        addText("Hello", false);
        print("2");
        PrinterStandIn.idleUntil(() -> count("PRINT 1,1") == 2);
        assertEquals(2, count("PRINT 1,1"));
    }

    @Test
    public void withoutAPrinterTheEditorShowsTheError() throws Exception {
        startEditor(false);
        addText("Hello", false);
        print("1");
        PrinterStandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The message comes from the service's error code, so it is compared as a fixed string and
        // not through a resource.
        assertEquals("Port is not open", ShadowToast.getTextOfLatestToast());
        assertEquals("", printer.received());
    }

    @Test
    public void aReceiptPrinterRefusesTheLabel() throws Exception {
        GpPrintService.commandType = 0;
        startEditor(true);
        addText("Hello", false);
        print("1");
        String wrongMode = editor.getString(R.string.str_select_correct_print_model);
        PrinterStandIn.idleUntil(() -> wrongMode.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(wrongMode, ShadowToast.getTextOfLatestToast());
        assertEquals("", printer.received());
    }

    @Test
    public void theLastBluetoothPrinterIsReconnectedOnStart() throws Exception {
        // The reconnect only runs when the adapter is enabled and a name and address are saved.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs.edit().putString("blu_name", "ZH-380A-1").putString("twoInch_blu_address", "00:11:22:33:44:55").commit();
        startEditor(false);
        // One second of looper time lets the editor's delayed reconnect run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The test itself called openPort nowhere, so the single entry is the editor's own
        // reconnect: type 4, the saved address, port 1.
        assertEquals(Arrays.asList("4 00:11:22:33:44:55 1"), printer.opened);
    }

    @Test
    public void aPrinterAlreadyOpenStaysConnectedAndPrints() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs.edit().putString("blu_name", "ZH-380A-1").putString("twoInch_blu_address", "00:11:22:33:44:55").commit();
        // This call is recorded in opened too, so the check below is on the output rather than on
        // the list.
        printer.openPort(1, 4, "00:11:22:33:44:55", 1); // opened before the editor came up
        startEditor(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the editor's reconnect finds it open
        addText("Hello", false);
        print("1");
        idleUntil(() -> count("PRINT") > 0);
        assertEquals(1, count("PRINT 1,1"));
    }

    @Test
    public void anOffsetOutsideFiveIsRefused() throws Exception {
        startEditor(true);
        addText("Hello", false);
        editor.findViewById(R.id.main_tab).performClick();
        EditText offset = (EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.left_right_values);
        offset.setText("-12");
        // A value outside the allowed range is not kept; the field falls back to its earlier
        // value.
        assertEquals("0", offset.getText().toString()); // the earlier value comes back
    }

    @Test
    public void aReceiptHandedInByAnotherAppOpensAndPreviews() throws Exception {
        // Writes a receipt file into the files directory so that another app could hand it over as
        // a file URI.
        PrinterParameterUtils.saveEscParameter(printer.app, PrinterParameterUtils.createEscParameter(printer.app), "receipt.plist", false);
        Uri receipt = Uri.fromFile(new File(printer.app.getFilesDir(), "receipt.plist"));
        // No startEditor and no wait for the service here, because preview does not need a
        // printer.
        editor = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, receipt)).setup().get();
        editor.findViewById(R.id.preview).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.activity_preview).getVisibility());
    }

    @Test
    public void cancellingStopsTheSerialLabels() throws Exception {
        startEditor(true);
        addText("A1", true);
        print("5");
        idleUntil(() -> count("PRINT 1,1") == 1);
        // With a job in progress the same tab asks to cancel instead of opening the copies dialog.
        editor.findViewById(R.id.main_tab).performClick(); // while printing it asks whether to cancel
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 3000;
        // Waits three real seconds, long enough for further labels to have arrived had the cancel
        // not taken effect.
        idleUntil(() -> System.currentTimeMillis() > end);
        // Only the label sent before cancelling remains, out of the five asked for.
        assertEquals(1, count("PRINT 1,1"));
    }

    @Test
    public void theTourEndsWithTheFirstPrintWhichCopiesTheDefaultTemplate() throws Exception {
        File dedicated = new File(StoragePaths.DEDICATED_DIR); // no label template kept yet
        dedicated.mkdirs();
        // Empties the folder so the assertion at the end sees only what the tour copies.
        for (File f : dedicated.listFiles()) f.delete();
        startEditor(true);
        FirstRunState.initChecks(); // the tour has come to the barcode step
        // Clears every first-run check except the barcode step, so the tour resumes there. The
        // loop bound assumes firstKeys holds at least 18 keys.
        for (int i = 0; i < 18; i++) {
            if (!FirstRunState.firstKeys[i].equals("first_barcode")) FirstRunState.clearCheck(FirstRunState.firstKeys[i]);
        }
        editor.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("qr_text", "12345678").putExtra("type", 5));
        idle();
        FirstRunState.currentGuide.dismiss(); // the barcode's explanation is read; the print button's guide follows
        assertEquals(editor.getString(R.string.first_label), FirstRunState.guideText);
        print("1");
        String title = editor.getString(R.string.Congratulations); // once the printer answers the label
        // Polls the latest dialog's title, because that dialog only appears after the printer
        // answers.
        idleUntil(() -> title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Listed right after the dialog is confirmed. Sorting makes the order stable, since list()
        // guarantees none.
        String[] copied = dedicated.list(); // the folder TemplateActivity lists
        Arrays.sort(copied);
        long end = System.currentTimeMillis() + 3000; // the label is out
        // Waits both the three seconds and until the print tab is clickable again, so any second
        // label would already have been written.
        idleUntil(() -> System.currentTimeMillis() > end && editor.findViewById(R.id.main_tab).isClickable());
        assertEquals(1, count("PRINT ")); // its answer prints no second label
        assertEquals(Arrays.asList("20mmx10mm Default Label @1.plist", "20mmx10mm Default Label @1.png"), Arrays.asList(copied));
    }
}
