/*
 * Drives CustomActivity as a user would: it clicks rows, picks items from the AlertDialog lists
 * they open, types into fields, then stops the activity and reads back the "gprinter_sharedprf"
 * preferences and the tscsetting table through LabelDatabaseUtil. The fragments write their values
 * back on stop, so every database check follows controller.pause().stop(). Changing
 * connect_type_position while the screen is open swaps the label fragment for the receipt fragment
 * once the main looper runs. Before each test the helper waits for the seeded settings rows, and
 * after each test it resets the static guide state and printer binder so that they don't leak into
 * the next test.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import database.LabelDatabaseHelper;
import database.LabelDatabaseUtil;
import ui.fragment.EscSettingFragment;
import ui.fragment.TscSettingFragment;
import ui.helper.FirstRunState;

/** The settings screen (CustomActivity) with its label (TSC) and receipt (ESC) fragments. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the same preference file the screen writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("gprinter_sharedprf", 0);
    /**
     * Kept so tests can pause, stop and restart the screen to trigger the fragments' write-back
     * and reload.
     */
    private ActivityController<CustomActivity> controller;
    private CustomActivity screen;

    @Before
    public void waitForAppSeeding() throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s; if the rows never appear, the loop ends without
        // failing and the later assertions fail instead.
        for (int i = 0; i < 200 && LabelDatabaseUtil.getPrintSettings(app).isEmpty(); i++) {
            Thread.sleep(50); // utils.App seeds the settings rows on a background thread
        }
    }

    @After
    public void clearStatics() {
        // Both are statics that would otherwise carry guide progress and a bound printer into the
        // next test.
        FirstRunState.checks.clear();
        MainActivity.printerService = null;
    }

    private void open() {
        controller = Robolectric.buildActivity(CustomActivity.class).setup();
        screen = controller.get();
        // setup() runs the lifecycle only up to resume; idling the looper also runs work those
        // callbacks posted, such as fragment transactions.
        idle();
    }

    private static void idle() {
        // Clicks and preference changes post their effects to the main looper, so each helper
        // idles it before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking a row opens a list dialog, and clickOnItem chooses the item at that index; for
     * example, pick(R.id.ll_print_model, 2) stores algorithm 2 and shows "Dithering".
     */
    private void pick(int row, int item) {
        screen.findViewById(row).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((EditText) screen.findViewById(id)).setText(s);
    }

    /**
     * Each call takes the next started intent off the queue, so calls must follow the order in
     * which the screen started activities.
     */
    private String next() {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private String tsc(String column) {
        // Returns the named tscsetting column as a string; the size column holds an index into
        // getLabelSizes, not a size.
        return LabelDatabaseUtil.getPrintSettings(app).get(column);
    }

    @Test
    public void rowsStoreChoicesOpenScreensAndSwitchFragments() throws Exception {
        open();
        // A freshly opened screen holds the label fragment.
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.fl_mode_container) instanceof TscSettingFragment);
        pick(R.id.ll_print_model, 2);
        assertEquals(2, prefs.getInt("algorithm", 0));
        assertEquals("Dithering", text(R.id.tv_print_model));
        pick(R.id.printer_direction, 1);
        assertEquals(1, prefs.getInt("print_direction", 0));
        assertEquals("Portrait", text(R.id.printer_direction_str));

        // commit() writes the preference synchronously, and idling lets the screen react by
        // swapping in the receipt fragment.
        prefs.edit().putInt("connect_type_position", 0).commit();
        idle();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.fl_mode_container) instanceof EscSettingFragment);

        screen.findViewById(R.id.fontManager).performClick();
        assertEquals(FontManagementActivity.class.getName(), next());
        screen.findViewById(R.id.share).performClick();
        assertEquals(ShapeAppActivity.class.getName(), next());
        screen.findViewById(R.id.contact_us).performClick();
        assertEquals(CompanyWebActivity.class.getName(), next());

        File cached = new File(app.getCacheDir(), "old.png");
        assertTrue(cached.createNewFile());
        // Clearing the cache must delete files the screen did not create itself.
        screen.findViewById(R.id.clear_cache).performClick();
        assertFalse(cached.exists());

        screen.findViewById(R.id.back).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Back starts MainActivity with from_setting set to true.
        assertTrue(back.getBooleanExtra("from_setting", false));
    }

    @Test
    public void restoreDefaultsDeletesTemplatesClearsPrefsAndRewritesLabelRow() throws Exception {
        // Seeds each of the three template folders with one file so the restore can be seen to
        // delete whole folders.
        File gprinter = new File(Environment.getExternalStorageDirectory(), "gprinter");
        for (String dir : new String[]{"Receipt", "CustomLabel", "Template"}) {
            assertTrue(new File(gprinter, dir).mkdirs());
            assertTrue(new File(gprinter, dir + "/a.plist").createNewFile());
        }
        prefs.edit().putInt("algorithm", 1).commit();
        ContentValues changed = new ContentValues();
        changed.put("gap", 9);
        changed.put("all_size", "70x70|");
        changed.put("size", 0);
        // With a null where clause, every tscsetting row gets gap 9, size index 0 and the extra
        // all_size entry, so the restore has to rewrite all of them.
        new LabelDatabaseHelper(app).getWritableDatabase().update("tscsetting", changed, null, null);
        open(); // the label fragment shows the changed row

        screen.findViewById(R.id.restore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Stopping runs the fragments' write-back on stop; the defaults must survive it, so the
        // restore has to replace what the fragment holds as well as the row.
        controller.pause().stop();

        for (String dir : new String[]{"Receipt", "CustomLabel", "Template"}) {
            assertFalse(dir, new File(gprinter, dir).exists());
        }
        assertFalse(prefs.contains("algorithm"));
        assertEquals("2", tsc("gap"));
        // Size index 6 is the default, and entry 6 of the rebuilt size list must be 40x30.
        assertEquals("6", tsc("size"));
        assertEquals("2", tsc("tear"));
        assertEquals("40x30", LabelDatabaseUtil.getLabelSizes(app).get(6));
        // The restore sends the user back to the welcome screen and finishes the settings screen.
        assertEquals(WelcomeActivity.class.getName(), next());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void labelFragmentInsertsDefaultsAndWritesChoicesBackOnStop() {
        // With the row deleted, opening the screen makes the label fragment insert a default row
        // and show it.
        new LabelDatabaseHelper(app).getWritableDatabase().delete("tscsetting", null, null);
        open();
        assertEquals("1", text(R.id.et_copies));
        assertEquals("4", text(R.id.concentration_str));
        assertEquals("2", text(R.id.label_gap_str));
        assertEquals("40x30", text(R.id.label_size_str));
        assertEquals("40", text(R.id.et_label_width));
        assertEquals("30", text(R.id.et_label_height));

        pick(R.id.cutter, 1);
        pick(R.id.buzzer, 1);
        pick(R.id.cashbox, 1);
        pick(R.id.ll_print_direction, 1);
        // Item 0 stores is_open_continuity 0; the assertion reads with a default of 1, so a
        // missing key still fails.
        pick(R.id.ll_open_response_mode, 0);
        assertEquals("On", text(R.id.cutter_str));
        assertEquals(1, prefs.getInt("direction", 0));
        assertEquals(0, prefs.getInt("is_open_continuity", 1));
        // Starting from the defaults, copies go from 1 to 2, density from 4 to 5 and gap from 2 to
        // 1.
        screen.findViewById(R.id.label_copies_add).performClick();
        screen.findViewById(R.id.label_density_add).performClick();
        screen.findViewById(R.id.label_gap_delete).performClick();
        type(R.id.et_label_width, "50");
        type(R.id.et_label_height, "45");
        controller.pause().stop();

        assertEquals("2", tsc("print"));
        assertEquals("5", tsc("density"));
        assertEquals("1", tsc("gap"));
        assertEquals("1", tsc("cutter"));
        assertEquals("1", tsc("beep"));
        assertEquals("1", tsc("cash"));
        // A typed custom size is stored as a new list entry, and the row keeps that entry's index;
        // here 50 by 45 becomes "50x45".
        int size = Integer.parseInt(tsc("size"));
        assertEquals("50x45", LabelDatabaseUtil.getLabelSizes(app).get(size));

        // Restarting reloads the fragment from the row; picking entry 0 then fills in 20 by 10.
        controller.restart().resume(); // the chosen size is read back
        pick(R.id.label_size, 0);
        assertEquals("20", text(R.id.et_label_width));
        assertEquals("10", text(R.id.et_label_height));
    }

    @Test
    public void labelLimitsRejectWidthOver110HeightOver220AndGapOutside0To50() {
        open();
        type(R.id.et_label_width, "110");
        // After 111 is typed the field still shows 110, so nothing above 110 is kept.
        type(R.id.et_label_width, "111");
        assertEquals("110", text(R.id.et_label_width));
        type(R.id.et_label_height, "220");
        type(R.id.et_label_height, "221");
        assertEquals("220", text(R.id.et_label_height));
        // 51 is out of range, and the field keeps its earlier 2 rather than 50, which shows the
        // edit is refused, not clamped.
        type(R.id.label_gap_str, "51");
        assertEquals("2", text(R.id.label_gap_str));
        type(R.id.label_gap_str, "50");
        // Pressing add at 50 and delete at 0 leaves the value unchanged, so the buttons stop at
        // the range ends.
        screen.findViewById(R.id.label_gap_add).performClick();
        assertEquals("50", text(R.id.label_gap_str));
        type(R.id.label_gap_str, "0");
        screen.findViewById(R.id.label_gap_delete).performClick();
        assertEquals("0", text(R.id.label_gap_str));
        // Density 16 is refused and the field keeps 4.
        type(R.id.concentration_str, "16");
        assertEquals("4", text(R.id.concentration_str));
        // Copies cannot go below 1.
        screen.findViewById(R.id.label_copies_delete).performClick();
        assertEquals("1", text(R.id.et_copies));
        controller.pause().stop();
        assertEquals("0", tsc("gap"));
        // The largest allowed width and height are saved together as the size entry "110x220".
        assertEquals("110x220", LabelDatabaseUtil.getLabelSizes(app).get(Integer.parseInt(tsc("size"))));
    }

    @Test
    public void receiptFragmentLoadsAndWritesEscSettings() {
        open();
        // Switching to the receipt fragment after open() shows the receipt defaults: 58 mm paper
        // and 1 copy.
        prefs.edit().putInt("connect_type_position", 0).commit();
        idle();
        assertEquals(R.id.rb_width_58, ((RadioGroup) screen.findViewById(R.id.rg_paper_width)).getCheckedRadioButtonId());
        assertEquals("1", text(R.id.et_esc_copies));
        ((RadioGroup) screen.findViewById(R.id.rg_paper_width)).check(R.id.rb_width_80);
        type(R.id.et_esc_copies, "3");
        ((CheckBox) screen.findViewById(R.id.cb_esc_beep)).setChecked(true);
        // The receipt fragment also writes on stop, so the three values are read back only
        // afterwards.
        controller.pause().stop();
        assertEquals(80, LabelDatabaseUtil.getPaperWidth(app));
        assertEquals(3, LabelDatabaseUtil.getCopies(app));
        assertEquals(1, LabelDatabaseUtil.getBeep(app));
    }

    @Test
    public void firstRunGuideWalksPrinterTypeLabelSizeWidthHeightGapThenBack() {
        // The guide checks are initialised, then the checks for the steps named below are cleared,
        // so the guide runs its settings-screen steps when the screen opens.
        FirstRunState.initChecks();
        for (String done : new String[]{"first_in", "first_click_bluetooth", "first_con_bluetooth",
                "first_bluetooth_connected", "first_connected_back", "first_setting"}) {
            FirstRunState.clearCheck(done);
        }
        Intent bind = new Intent(app, GpPrintService.class);
        // A real print service binder stands in as the connected printer; the guide's first step
        // depends on the printer type it reports.
        MainActivity.printerService = GpService.Stub.asInterface(
                Robolectric.setupService(GpPrintService.class).onBind(bind)); // a label printer
        open();
        StringBuilder steps = new StringBuilder(FirstRunState.guideText);
        // Each dismissal shows the next step once the looper idles, so the opening text plus five
        // dismissals covers all six steps.
        for (int i = 0; i < 5; i++) {
            FirstRunState.currentGuide.dismiss();
            idle();
            steps.append(" / ").append(FirstRunState.guideText);
        }
        assertEquals(screen.getString(R.string.print_label_explanation) + " / Choose the label size here / "
                + "Edit the label width here / Edit the label height here / Edit the label gap here / Back", steps.toString());

        prefs.edit().putInt("connect_type_position", 0).commit();
        idle();
        // Called directly because the printer-type step only starts it for a receipt printer.
        EscSettingFragment.showGuideStep(screen); // the receipt step, as the printer-type step starts it for a receipt printer
        assertEquals(screen.getString(R.string.str_esc_reminder), FirstRunState.guideText);
        FirstRunState.currentGuide.dismiss();
        // Dismissing the receipt step leads straight to the Back step.
        assertEquals("Back", FirstRunState.guideText);
    }
}
