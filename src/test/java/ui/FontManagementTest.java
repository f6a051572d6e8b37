/*
 * Drives the font manager screen and its adapter against a MockWebServer. The http.proxyHost and
 * http.proxyPort system properties send all plain HTTP traffic to that server, so download
 * requests arrive with the full URL in the request line and their original Host header. The first
 * test holds every response on a latch to catch downloads in flight and checks that a third tap is
 * turned away while two run. It then revisits the screen and the editor's font list. The second
 * test builds an adapter by hand and checks that a finished and a failed download both leave the
 * stored font size alone. Each test starts the server itself, and stopServer undoes the proxy
 * setting.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.handset.normal.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import database.LabelDatabaseUtil;
import model.FontModel;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import ui.adapter.FontManageAdapter;
import utils.FontInfoLoader;
import utils.StoragePaths;

/** Font management: installed fonts are marked, others download over HTTP into the font folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // every row on screen
public class FontManagementTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        // The proxy properties are JVM-wide; if they stayed set, later HTTP calls would go to a
        // port that no longer listens.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * Binds a fresh holder instead of reading an on-screen row, so the answer reflects the
     * adapter's model at that position whatever the layout currently shows. A visible isAvailable
     * marker means the font is installed.
     */
    private static boolean inUse(FontManageAdapter adapter, RecyclerView list, int position) {
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return row.itemView.findViewById(R.id.isAvailable).getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadsAtMostTwoAtOnceAndKeepsWhatCameWhole() throws Exception {
        // Polls for up to 200 × 50 ms, that is 10 s, until print settings exist and twelve font
        // entries are loaded, because the adapter is expected to list twelve rows.
        for (int i = 0; i < 200 && (LabelDatabaseUtil.getPrintSettings(app).isEmpty()
                || FontInfoLoader.getTmpDataList().size() < 12); i++) {
            Thread.sleep(50); // utils.App loads the font sizes on a background thread
        }
        Thread.sleep(200);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reads the bundled font's bytes once, so every accepted request can be answered with a
        // real font file.
        final byte[] font = new Buffer().readFrom(app.getAssets().open("kt.ttf")).readByteArray(); // what the font server serves
        final CountDownLatch release = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Blocking here keeps both first downloads unfinished, so downloadingCount can be
                // read as 2. The 20 s bound lets the server thread finish even if the latch is
                // never released.
                release.await(20, TimeUnit.SECONDS); // downloads stay running until the third tap
                return request.getRequestLine().contains("/hwxk.ttf") ? new MockResponse().setBody(new Buffer().write(font))
                        : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 picks a free port, and that number then goes into http.proxyPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        ActivityController<FontManagementActivity> controller = Robolectric.buildActivity(FontManagementActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.fontList);
        FontManageAdapter adapter = (FontManageAdapter) list.getAdapter();
        assertEquals(12, adapter.getItemCount());
        assertTrue(inUse(adapter, list, 0));
        assertFalse(inUse(adapter, list, 4));

        for (int position : new int[]{4, 7, 8}) { // the third waits: two at once at most
            // Idling before each tap runs the work posted by the previous one, so the row view
            // holders exist and the adapter's counter is current.
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.notAvailable).performClick();
        }
        // Two running after three taps shows that the third was refused rather than queued,
        // because the server later counts only two requests.
        assertEquals(2, adapter.downloadingCount);
        release.countDown();
        // Downloads finish on other threads. This waits up to 10 s for the counter to fall to
        // zero, then idles so their main-thread updates are applied.
        for (int i = 0; i < 200 && adapter.downloadingCount > 0; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.downloadingCount);
        assertFalse(inUse(adapter, list, 7)); // the 404 shows as not installed at once
        assertFalse(new File(StoragePaths.FONT_DIR, "hwcy.ttf").exists());
        assertEquals(2, server.getRequestCount());
        // Because the request goes through a proxy, the request line carries the full URL, which
        // the regex checks. Which of the two fonts arrives first is not fixed, hence the
        // alternation.
        RecordedRequest request = server.takeRequest();
        assertEquals("vendor.example", request.getHeader("Host"));
        assertTrue(request.getRequestLine(), request.getRequestLine().matches("GET http://vendor.example/AppOTA/Font/(hwxk|hwcy).ttf HTTP/1.1"));
        assertFalse(new File(StoragePaths.FONT_DIR, "hwhp.ttf").exists());
        controller.pause().stop().destroy();

        // A new activity rebuilds its rows from what is stored, so the font downloaded at position
        // 4 must now show as installed.
        controller = Robolectric.buildActivity(FontManagementActivity.class).setup(); // left and revisited
        list = (RecyclerView) controller.get().findViewById(R.id.fontList);
        adapter = (FontManageAdapter) list.getAdapter();
        assertTrue(inUse(adapter, list, 4));
        assertFalse(inUse(adapter, list, 7)); // the empty answer
        new PrinterStandIn(); // the editor binds the print service
        MainActivity editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This intent makes the editor reload its font list, which must then offer the downloaded
        // font after the ones it already had.
        editor.onNewIntent(new Intent(editor, MainActivity.class).putExtra("from_setting", true)); // back from the settings
        List<String> offered = new ArrayList<>();
        for (FontModel model : MainActivity.fontList) {
            offered.add(model.getShowName());
        }
        assertEquals(Arrays.asList("Kaiti", "Sans-serif", "Serif", "Monospace", "Xingkai"), offered);
    }

    @Test
    public void finishedAndFailedDownloadsKeepTheFontSize() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only hwst.ttf gets a body. Every other request is answered with 500, which must
                // count as a failure rather than as an empty font.
                return request.getRequestLine().contains("/hwst.ttf") ? new MockResponse().setBody("font")
                        : new MockResponse().setResponseCode(500);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        List<FontModel> models = new ArrayList<>();
        for (String name : new String[]{"hwst.ttf", "hwxw.ttf"}) {
            models.add(new FontModel.Builder().fontName(name).showName(name).imageId(R.mipmap.hwst).fontSize(4).build());
        }
        FontManageAdapter adapter = new FontManageAdapter(app, models);
        for (int position = 0; position < 2; position++) {
            // A FrameLayout serves as the parent, since no RecyclerView hosts these rows.
            RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(app), 0);
            adapter.bindViewHolder(row, position);
            row.itemView.findViewById(R.id.notAvailable).performClick();
        }
        for (int i = 0; i < 200 && adapter.downloadingCount > 0; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(models.get(0).isAvailable());
        assertFalse(models.get(1).isAvailable()); // the server error is a failure
        assertEquals(4, models.get(0).getFontSize());
        assertEquals(4, models.get(1).getFontSize());
        // Deleting the file checks that it was written and also keeps it out of later tests.
        assertTrue(new File(StoragePaths.FONT_DIR, "hwst.ttf").delete());
        assertFalse(new File(StoragePaths.FONT_DIR, "hwxw.ttf").exists());
    }
}
