/*
 * Tests the start screen, the main menu and the settings screen's update row, with a MockWebServer
 * acting as the HTTP proxy. The proxy system properties route every plain-HTTP request to the
 * server, which returns the queued responses in order and records each request line, so a test can
 * check which host and path the app asked for. Each test queues exactly the responses it expects
 * to be used. The await helper moves the main looper's fake clock forward while background fetch
 * and download threads do their work. Downloads land in the external Downloads folder created in
 * setUp.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import utils.App;
import utils.AppStartTest;

/** Start screen, main menu and the settings screen's update row; the update hosts are reached through a local proxy. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * Because requests reach it as a proxy, each recorded request line carries the absolute URL
     * the app asked for.
     */
    private final MockWebServer proxy = new MockWebServer();
    private Application app;
    /**
     * The print service binder from startMainMenu, which the tests call directly to open the port.
     */
    private GpService printer;

    /** The version JSON the app reads; this app's version code is 1. */
    static MockResponse versionJson(int code, String apkName) {
        // Builds a one-element JSON array; verCode is sent as a string, so code 2 is newer than
        // the app's 1 and code 1 is equal. The two content entries become the two rows of the
        // offer list.
        return new MockResponse().setBody("[{\"verCode\":\"" + code + "\",\"verName\":\"1.1\",\"apkname\":\"" + apkName
                + "\",\"orientation\":{\"en\":\"http://updates.example/new.apk\"},"
                + "\"content\":[{\"data\":\"Faster printing\"},{\"data\":\"New fonts\"}]}]");
    }

    /** Runs the main looper (fake clock included) until done holds. */
    static void await(Callable<Boolean> done) throws Exception {
        // Runs at most 300 rounds of 100 ms fake time plus 20 ms real sleep, which is 30 s of
        // looper time and at least 6 s of wall time; the sleep gives background threads time to
        // post their results. If the condition never holds, the final assertion fails.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Before
    public void setUp() throws Exception {
        AppStartTest.awaitInit();
        proxy.start();
        // The JVM's default proxy selector reads these properties, so the hosts in the app's URLs
        // never need to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
        app = RuntimeEnvironment.getApplication();
        // Granting storage and allowing package installs lets the download and the install intent
        // go ahead instead of stopping at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Creates the download target folder up front.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that later tests in the same JVM are not routed to a port that has shut down.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.shutdown();
    }

    @Test
    public void welcomeOffersNewerVersionDownloadsWithProgressAndAsksToInstall() throws Exception {
        proxy.enqueue(versionJson(2, "GpLabel.apk"));
        // 3000 zero bytes throttled to 1000 bytes per second take about 3 s, so the progress bar
        // can be seen above 0 before the download ends.
        proxy.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[3000])).throttleBody(1000, 1, TimeUnit.SECONDS));
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update to version 1.1?", ((TextView) offer.findViewById(R.id.update_version)).getText().toString());
        assertEquals(2, ((ListView) offer.findViewById(R.id.update_content)).getAdapter().getCount());
        // The first request must be the version check, made before any download.
        assertEquals("GET http://updates.example/AppOTA/GpLabelVersion.json HTTP/1.1", proxy.takeRequest().getRequestLine());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The offer is replaced by a new dialog whose view is the progress bar.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        final ProgressBar bar = (ProgressBar) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        await(() -> bar.getProgress() > 0);
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent install = shadowOf(welcome).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file, which must hold all 3000 bytes.
        assertEquals(3000, new File(install.getData().getPath()).length());
        assertEquals("GET http://updates.example/new.apk HTTP/1.1", proxy.takeRequest().getRequestLine());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 134 carries the download status text.
        assertEquals("Download complete", shadowOf(nm).getNotification(134).extras.getString("android.text"));
    }

    /**
     * Shared by the cases where no update is offered: the screen goes on to MainActivity and never
     * shows a dialog.
     */
    private void assertWelcomeGoesToEditor() throws Exception {
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void welcomeCancelGoesToEditorOnceAndAResumeDoesNotAskAgain() throws Exception {
        proxy.enqueue(versionJson(2, "GpLabel.apk"));
        // A second response is queued so that, if a resume fetched again, the request would be
        // served and counted.
        proxy.enqueue(versionJson(2, "GpLabel.apk"));
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        final WelcomeActivity welcome = controller.get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().resume(); // e.g. the user looks at another app and comes back
        // The real sleep gives a background fetch time to run if the resume started one; the
        // request count must stay at 1 and the offer must stay the same dialog.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, proxy.getRequestCount());
        assertTrue(offer == ShadowAlertDialog.getLatestAlertDialog());

        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Cancelling starts MainActivity exactly once; the queue is then empty.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w160dp-h240dp")
    public void welcomeImageLargerThanTheScreenIsShrunk() throws Exception {
        proxy.enqueue(versionJson(1, "GpLabel.apk"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Bitmap image = ((BitmapDrawable) ((ImageView) welcome.findViewById(R.id.iv_welcome)).getDrawable()).getBitmap();
        // The scale factors are 160/360 ≈ 0.444 and 240/640 = 0.375; covering takes the larger,
        // which gives 160 by about 284.
        assertEquals(160, image.getWidth()); // 360 x 640 scaled to cover 160 x 240
    }

    @Test
    public void welcomeGoesToEditorWhenVersionIsNotNewer() throws Exception {
        proxy.enqueue(versionJson(1, "GpLabel.apk"));
        assertWelcomeGoesToEditor();
    }

    @Test
    public void welcomeRefusesApkNameWithPathParts() throws Exception {
        // An apk name containing "../" is treated as no update at all.
        proxy.enqueue(versionJson(2, "../GpLabel.apk"));
        assertWelcomeGoesToEditor();
    }

    @Test
    public void welcomeGoesToEditorWhenFetchFails() throws Exception {
        proxy.enqueue(new MockResponse().setResponseCode(500));
        assertWelcomeGoesToEditor();
    }

    @Test
    public void welcomeSkipsCheckWithoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check is skipped, so the proxy must record no request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertWelcomeGoesToEditor();
        assertEquals(0, proxy.getRequestCount());
    }

    /** MainMenuActivity as its Intent starts it, bound to the print service. */
    private ActivityController<MainMenuActivity> startMainMenu() {
        // A real GpPrintService gives the test its own binder and also answers the activity's
        // bindService call for the same intent.
        GpPrintService service = Robolectric.setupService(GpPrintService.class);
        Intent intent = new Intent(app, GpPrintService.class);
        printer = GpService.Stub.asInterface(service.onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, GpPrintService.class), service.onBind(intent));
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, new Intent(app, MainMenuActivity.class)).setup();
        // Idling delivers the service connection callback before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void mainMenuTileOpensEditorAndStateFollowsPrinterUntilExit() throws Exception {
        // A failing check keeps the update flow from showing anything over the menu.
        proxy.enqueue(new MockResponse().setResponseCode(500));
        ActivityController<MainMenuActivity> menu = startMainMenu();
        View tile = menu.get().findViewById(R.id.tv_tag_editor);
        // A DOWN then UP touch at (0,0) is dispatched to the tile, and the test expects that pair
        // to start MainActivity.
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(MainActivity.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());

        App application = (App) app;
        // openPort returns the ordinal of SUCCESS; once the looper idles, the application's
        // linkState must have become LINKED.
        assertEquals(GpCom.ERROR_CODE.SUCCESS.ordinal(), printer.openPort(1, 4, "printer", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.LINKED, application.linkState);
        // Setting CONNECTED first shows that destroying the menu resets it, along with linkState
        // and exactly one service connection.
        App.CONNECTED = true;
        menu.pause().stop().destroy();
        assertEquals(App.DISLINK, application.linkState);
        assertEquals(false, App.CONNECTED);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(GpCom.ERROR_CODE.SUCCESS.ordinal(), printer.openPort(1, 4, "printer", 0)); // closed on exit
    }

    @Test
    public void mainMenuChecksItsOwnHostAndSaysAlreadyNewest() throws Exception {
        // The main menu asks its own host, and an equal version code yields only a toast.
        proxy.enqueue(versionJson(1, "Gprinter.apk"));
        startMainMenu();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You already have the newest version", ShadowToast.getTextOfLatestToast());
        assertEquals("GET http://ota.example/AppOTA/GpLabelVersion.json HTTP/1.1", proxy.takeRequest().getRequestLine());
    }

    @Test
    public void mainMenuOffersNewerVersion() throws Exception {
        proxy.enqueue(versionJson(2, "Gprinter.apk"));
        startMainMenu();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(2, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_content)).getAdapter().getCount());
    }

    @Test
    public void settingsUpdateRowDownloadsButRefusesUnsignedApk() throws Exception {
        proxy.enqueue(versionJson(2, "GpLabel.apk"));
        // The 10-byte body is saved in full but is not a signed APK, so the screen reports failure
        // and starts no install.
        proxy.enqueue(new MockResponse().setBody("not an apk"));
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
        custom.findViewById(R.id.update).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File apk = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "GpLabel.apk");
        // Waits until both the saved file and the failure toast are there.
        await(() -> apk.length() == 10 && "Update check failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(custom).getNextStartedActivity());
    }

    @Test
    public void settingsUpdateRowReportsFailedFetch() throws Exception {
        // A 404 from the version check shows the same failure toast.
        proxy.enqueue(new MockResponse().setResponseCode(404));
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
        custom.findViewById(R.id.update).performClick();
        await(() -> "Update check failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
