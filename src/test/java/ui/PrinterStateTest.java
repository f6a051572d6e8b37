/*
 * Checks, under Robolectric, how the screens reflect printer state: the state page's paper, cover
 * and heat lines, the navigation tabs, and the connection item in the template screen's toolbar
 * menu. Each test gets a fresh PrinterStandIn, and the statics that keep a binding alive between
 * activities are cleared. Printer conditions are changed through GpPrintService's static fields
 * and through openPort on the wrapper. The helpers then poll the UI until the screens catch up.
 * openTemplate copies a bundled template out of the assets so the template screen has a real file
 * to load.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrinterStandIn.idle;
import static ui.PrinterStandIn.idleUntil;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The printer's state page, the status menu of the template screen and the wrong-printer message. */
@RunWith(RobolectricTestRunner.class)
public class PrinterStateTest {
    private PrinterStandIn printer;

    @Before
    public void setUp() {
        // Building the wrapper also resets GpPrintService.status and commandType, so a test that
        // changes them does not affect the next one.
        printer = new PrinterStandIn();
        // These statics outlive an activity, so a service bound in an earlier test would otherwise
        // skip this test's binding.
        MainActivity.printerService = null;
        MainActivity.printerParameter = null;
        WelcomeActivity.isFirstRun = false;
    }

    private void assertStates(StateActivity page, int paper, int cover, int heat) throws Exception {
        final TextView paperText = (TextView) page.findViewById(R.id.state_paper);
        final String expected = page.getString(paper);
        // Only the paper line is polled. Cover and heat are read once, after it has changed.
        idleUntil(() -> expected.equals(paperText.getText().toString()));
        assertEquals(expected, paperText.getText().toString());
        assertEquals(page.getString(cover), ((TextView) page.findViewById(R.id.state_cover)).getText().toString());
        assertEquals(page.getString(heat), ((TextView) page.findViewById(R.id.state_heat)).getText().toString());
    }

    @Test
    public void theEditorsStateTabShowsPaperCoverAndHeat() throws Exception {
        MainActivity editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> MainActivity.printerService != null);
        editor.findViewById(R.id.state).performClick();
        // The editor's state tab launches the page, and the page is then built from that recorded
        // intent, not from a bare one.
        Intent next = shadowOf(printer.app).getNextStartedActivity();
        ActivityController<StateActivity> page = Robolectric.buildActivity(StateActivity.class, next).setup();
        int none = R.string.str_not_obtain;
        // Nothing has called openPort yet, so all three lines read str_not_obtain.
        assertStates(page.get(), none, none, none); // no printer connected: offline
        printer.openPort(1, 3, "127.0.0.1", 9100);
        // The page polls the service, so changing the static status is enough. The expected
        // strings show that these three bits read as out of paper, open cover and over heated.
        GpPrintService.status = 2 | 4 | 8;
        assertStates(page.get(), R.string.str_out_of_paper, R.string.str_open_cover, R.string.str_over_heated);
        GpPrintService.status = 0;
        assertStates(page.get(), R.string.str_normal, R.string.str_normal, R.string.str_normal);
        // Destroying the page stops its polling before the next test resets the service.
        page.destroy();
    }

    @Test
    public void thePollingStopsWhenThePrintServiceDies() throws Exception {
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads would otherwise be lost. Here the first one is
        // kept so the test can check that none happened.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            final ActivityController<StateActivity> page = Robolectric.buildActivity(StateActivity.class).setup();
            idleUntil(() -> page.get().gpService != null);
            // Every connection bound from the app is told the service is gone, just as the system
            // would report a crashed service.
            for (ServiceConnection connection : shadowOf(printer.app).getBoundServiceConnections()) {
                connection.onServiceDisconnected(new ComponentName(printer.app, GpPrintService.class));
            }
            // Real time is used here, not looper time, because the polling runs on its own thread.
            Thread.sleep(2500); // past the next poll
            assertNull(crash[0]);
            page.destroy();
        } finally {
            // Restored in finally so that a failing assertion does not leave the handler in place
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void stateTabsOpenTheOtherScreens() {
        int[] tabs = {R.id.template, R.id.custom, R.id.preview, R.id.main_tab, R.id.back};
        // Parallel to tabs. A null entry means that tab starts no activity, yet the page must
        // still finish. For example, back leaves next as null and compares null with null.
        Class<?>[] screens = {TemplateActivity.class, CustomActivity.class, MainActivity.class, null, null};
        for (int i = 0; i < tabs.length; i++) {
            ActivityController<StateActivity> page = Robolectric.buildActivity(StateActivity.class).setup();
            page.get().findViewById(tabs[i]).performClick();
            // getNextStartedActivity consumes the intent, so each round sees only the one started
            // by its own click.
            Intent next = shadowOf(printer.app).getNextStartedActivity();
            assertEquals(screens[i] == null ? null : screens[i].getName(), next == null ? null : next.getComponent().getClassName());
            assertTrue(page.get().isFinishing());
            page.destroy();
        }
    }

    private ModelActivity openTemplate() throws Exception {
        // The template screen takes a file path, so the asset is copied into the cache directory
        // first. REPLACE_EXISTING keeps a repeated run from failing on an existing file.
        File file = new File(printer.app.getCacheDir(), "20mmx10mm默认标签@1.plist");
        try (InputStream in = printer.app.getAssets().open("DefaultTem/20mmx10mm默认标签@1.plist")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(printer.app, ModelActivity.class).putExtra("type", "TSC").putExtra("fileName", file.getPath());
        final ModelActivity model = Robolectric.buildActivity(ModelActivity.class, intent).setup().get();
        idleUntil(() -> model.printerService != null);
        return model;
    }

    @Test
    public void theStatusMenuFollowsTheConnectionAndCutsIt() throws Exception {
        ModelActivity model = openTemplate();
        Menu menu = ((Toolbar) model.findViewById(R.id.toolbar)).getMenu();
        assertEquals(model.getString(R.string.str_state_none), menu.findItem(R.id.action_connect_status).getTitle());
        menu.performIdentifierAction(R.id.action_connect_status, 0);
        // With nothing connected, the status item opens no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog()); // nothing to cut
        // The template screen follows this broadcast. The assertion below shows that status 2 is
        // displayed as connecting.
        printer.app.sendBroadcast(new Intent("action.connect.status").putExtra("connect.status", 2));
        idle();
        assertEquals(model.getString(R.string.str_state_connecting), menu.findItem(R.id.action_connect_status).getTitle());
        printer.openPort(1, 3, "127.0.0.1", 9100);
        idle();
        assertEquals(model.getString(R.string.str_state_connected), menu.findItem(R.id.action_connect_status).getTitle());
        assertEquals(model.getString(R.string.congratulation), ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.action_connect_status, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(model.getString(R.string.str_state_none), menu.findItem(R.id.action_connect_status).getTitle());
        // Asking the service directly proves the port was really closed, not only relabelled in
        // the menu.
        assertEquals(GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal(), printer.sendLabelCommand(1, ""));
    }

    @Test
    public void aReceiptPrinterIsRefusedForALabelTemplate() throws Exception {
        GpPrintService.commandType = 0; // a receipt printer
        ModelActivity model = openTemplate();
        printer.openPort(1, 3, "127.0.0.1", 9100);
        idle();
        model.findViewById(R.id.btn_print).performClick();
        idle();
        assertEquals(model.getString(R.string.str_select_correct_print_model), ShadowToast.getTextOfLatestToast());
        // The refusal comes before anything is sent, so port1.bin is never written.
        assertEquals("", printer.received());
    }
}
