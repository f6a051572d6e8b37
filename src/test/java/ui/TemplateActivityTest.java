/*
 * Starts TemplateActivity under Robolectric against the dedicated template directory, which the
 * activity shares, and checks what its lists hold and which screens they start. Every test begins
 * from the @Before state: settings rows written, connection position 1 stored and the directory
 * emptied. start() then builds the activity and keeps the controller so that each test can destroy
 * it at the end. Catalogue and scan tests copy bundled assets into a temporary FTP home served by
 * ModelActivityTest.startFtp, wait for the listing or download to arrive, and stop the server
 * before reading the started editor Intent.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.handset.normal.R;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import utils.PrinterParameterUtils;
import utils.StoragePaths;
import utils.TemplateRoundTripTest;

/** TemplateActivity: the local templates of the printer type, the FTP catalogue, scanned codes and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fixed path used both by these tests and by the activity, so files outlive a single test
     * unless labelPrinter removes them.
     */
    private final File dedicated = new File(StoragePaths.DEDICATED_DIR);
    /**
     * Gives each test its own FTP home folder, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start(); each test destroys it at its end.
     */
    private ActivityController<TemplateActivity> controller;

    @Before
    public void labelPrinter() throws Exception {
        // The activity reads settings rows that the app's start-up thread writes, so the test
        // waits for them before anything starts.
        TemplateRoundTripTest.awaitSettings(app);
        // commit, unlike apply, writes synchronously, so the activity started next already sees
        // position 1; every test here expects TSC templates under this setting.
        app.getSharedPreferences("gprinter_sharedprf", 0).edit().putInt("connect_type_position", 1).commit();
        dedicated.mkdirs();
        // Leftover files from an earlier test would change the counts asserted below, such as 1 in
        // the local list or 0 after a delete.
        for (File f : dedicated.listFiles()) {
            f.delete();
        }
    }

    private TemplateActivity start() {
        // setup() runs create, start, post-create, resume and visible, so views exist and
        // listeners are wired before findViewById is called.
        controller = Robolectric.buildActivity(TemplateActivity.class, new Intent(app, TemplateActivity.class)).setup();
        return controller.get();
    }

    /**
     * Copies the bundled label template and its picture to path.plist and path.png under home, so
     * the catalogue finds a plist with a matching png.
     */
    private void ftpTemplate(File home, String path) throws Exception {
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.plist", new File(home, path + ".plist"));
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.png", new File(home, path + ".png"));
    }

    @Test
    public void localListKeepsTheLabelTemplatesAndOpensOneInTheEditor() throws Exception {
        // Three files: a label template, a receipt template and a plist cut off after its opening
        // dict. The list must keep only the first, leaving out both the other printer type and the
        // unreadable file.
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.plist", new File(dedicated, "tea.plist"));
        ModelActivityTest.copyAsset("DefaultTem/58mm默认票据@1.plist", new File(dedicated, "bill.plist"));
        Files.write(new File(dedicated, "broken.plist").toPath(), "<plist><dict>".getBytes("UTF-8"));
        TemplateActivity activity = start();
        ListView local = (ListView) activity.findViewById(R.id.loacl_list);
        assertEquals(1, local.getAdapter().getCount());
        // performItemClick with a null view still reaches the list's OnItemClickListener with
        // position 0.
        local.performItemClick(null, 0, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(dedicated, "tea.plist").getPath(), editor.getStringExtra("fileName"));
        assertEquals("TSC", editor.getStringExtra("type"));
        controller.destroy();
    }

    @Test
    public void longPressSharesOrDeletesATemplateWithItsPicture() throws Exception {
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.plist", new File(dedicated, "tea.plist"));
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.png", new File(dedicated, "tea.png"));
        TemplateActivity activity = start();
        ListView local = (ListView) activity.findViewById(R.id.loacl_list);
        // Calling the listener directly needs no laid-out row; it opens a dialog of actions whose
        // item 1 shares and item 0 deletes.
        local.getOnItemLongClickListener().onItemLongClick(local, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());

        local.getOnItemLongClickListener().onItemLongClick(local, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Delete asks again; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main looper, so the files and the adapter
        // are checked after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dedicated, "tea.plist").exists() || new File(dedicated, "tea.png").exists());
        assertEquals(0, local.getAdapter().getCount());
        controller.destroy();
    }

    @Test
    public void catalogueFoldersAreBrowsedSearchedAndATemplateIsDownloadedIntoTheEditor() throws Exception {
        File home = tmp.newFolder();
        // Two templates two folders deep; the root listing shows a single entry, the top folder.
        ftpTemplate(home, "Retail/Shop labels/Tea@1");
        ftpTemplate(home, "Retail/Shop labels/Coffee@2");
        FtpServer server = ModelActivityTest.startFtp(home, "secret");
        TemplateActivity activity = start();
        final ListView remote = (ListView) activity.findViewById(R.id.add_list);
        // The add tab shows the FTP catalogue; the listing arrives later, hence the wait for one
        // row.
        activity.findViewById(R.id.add).performClick();
        PrinterStandIn.idleUntil(() -> remote.getAdapter().getCount() == 1);
        Rect catalogue = new Rect(), types = new Rect(); // the type list lies beside the catalogue, not over it
        // getGlobalVisibleRect returns false for a view that is not shown, so this also asserts
        // that both lists are visible.
        assertTrue(remote.getGlobalVisibleRect(catalogue) && activity.findViewById(R.id.temp_type).getGlobalVisibleRect(types));
        assertFalse(catalogue + " " + types, Rect.intersects(catalogue, types));
        remote.performItemClick(null, 0, 0);
        // Opening the folder lists the two templates, Tea@1 and Coffee@2.
        PrinterStandIn.idleUntil(() -> remote.getAdapter().getCount() == 2);
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // onRefresh is called directly rather than through a swipe, so the spinner is turned on by
        // hand; its turning off marks the reload as finished.
        pull.setRefreshing(true);
        activity.onRefresh(); // a pull lists the folder shown again
        PrinterStandIn.idleUntil(() -> !pull.isRefreshing());
        assertEquals(2, remote.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.search_keyword)).setText("Cof");
        // The filter applies as the text changes, with no wait: of Tea@1 and Coffee@2, only
        // Coffee@2 contains Cof.
        assertEquals(1, remote.getAdapter().getCount());
        remote.performItemClick(null, 0, 0);
        // The click downloads the plist and png into the dedicated directory before MainActivity
        // is started, so the server must stay up until then.
        PrinterStandIn.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        server.stop();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // The local file keeps its remote name, Coffee@2, while NAME carries that name without the
        // extension.
        assertEquals(new File(dedicated, "Coffee@2.plist").getPath(), editor.getStringExtra("fileName"));
        assertEquals("TSC", editor.getStringExtra("type"));
        assertEquals("Coffee@2", editor.getStringExtra("NAME"));
        assertTrue(new File(dedicated, "Coffee@2.png").exists());
        activity.findViewById(R.id.common).performClick(); // the type list goes with the Import tab
        // isShown is false when the view or any of its ancestors is not visible.
        assertFalse(activity.findViewById(R.id.temp_type).isShown());
        controller.destroy();
    }

    /**
     * Granting CAMERA first makes the button start CaptureActivity at once instead of asking for
     * the permission. receiveResult then hands back the code in the result extra, as a finished
     * scan would.
     */
    private void scan(TemplateActivity activity, String code) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.scan_search_template).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(ui.codescan.activity.CaptureActivity.class.getName(), capture.getComponent().getClassName());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    @Test
    public void scannedCodeDownloadsTheTemplateItNames() throws Exception {
        File home = tmp.newFolder();
        // The scanned code is found as a template of that name in this catalogue folder.
        ftpTemplate(home, "商超标签模板/SC001");
        FtpServer server = ModelActivityTest.startFtp(home, "secret");
        TemplateActivity activity = start();
        scan(activity, "SC001");
        // A toast ends the lookup whether the template was found or not, so waiting for it covers
        // both outcomes.
        PrinterStandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        server.stop();
        assertEquals(app.getString(R.string.str_is_download_to_local), ShadowToast.getTextOfLatestToast());
        // The downloaded template joins the local list, which labelPrinter left empty.
        assertEquals(1, ((ListView) activity.findViewById(R.id.loacl_list)).getAdapter().getCount());
        controller.destroy();
    }

    @Test
    public void refusingFtpServerMeansNoTemplateForTheCode() throws Exception {
        File home = tmp.newFolder();
        ftpTemplate(home, "商超标签模板/SC001");
        // The server is started with a different password than in the passing test, so the
        // activity's login is refused.
        FtpServer server = ModelActivityTest.startFtp(home, "wrong");
        TemplateActivity activity = start();
        scan(activity, "SC001");
        PrinterStandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        server.stop();
        assertEquals(app.getString(R.string.str_not_find_template), ShadowToast.getTextOfLatestToast());
        // The refusal leaves no plist behind in the dedicated directory.
        assertFalse(new File(dedicated, "SC001.plist").exists());
        controller.destroy();
    }

    @Test
    public void bottomTabsOpenTheirScreens() {
        TemplateActivity activity = start();
        // Each bottom tab starts its own screen; the preview tab starts a screen with show_preview
        // set, and its class is not checked.
        activity.findViewById(R.id.state).performClick();
        assertEquals(StateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.custom).performClick();
        assertEquals(CustomActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.preview).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("show_preview", false));
        controller.destroy();
    }
}
