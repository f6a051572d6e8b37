package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import database.LabelDatabaseUtil;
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
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private static void file(String name, int length) throws Exception {
        File dir = new File(StoragePaths.FONT_DIR);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(new byte[length]);
        out.close();
    }

    private static boolean inUse(FontManageAdapter adapter, RecyclerView list, int position) {
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return row.itemView.findViewById(R.id.isAvailable).getVisibility() == View.VISIBLE;
    }

    @Test
    public void marksInstalledFontsAndDownloadsAtMostTwoAtOnce() throws Exception {
        for (int i = 0; i < 200 && (LabelDatabaseUtil.getPrintSettings(app).isEmpty()
                || FontInfoLoader.getTmpDataList().size() < 12); i++) {
            Thread.sleep(50); // utils.App loads the font sizes on a background thread
        }
        Thread.sleep(200);
        FontInfoLoader.getTmpDataList().get(4).fontSize = 3000; // expected size of hwxk.ttf
        FontInfoLoader.getTmpDataList().get(5).fontSize = 10;   // lishu.ttf
        file("lishu.ttf", 10);
        file("youyuan.ttf", 7); // wrong size: not installed
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final CountDownLatch release = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                release.await(20, TimeUnit.SECONDS); // downloads stay running until the third tap
                return new MockResponse().setBody(new Buffer().write(new byte[3000]));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        ActivityController<FontManagementActivity> controller = Robolectric.buildActivity(FontManagementActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.fontList);
        FontManageAdapter adapter = (FontManageAdapter) list.getAdapter();
        assertEquals(12, adapter.getItemCount());
        assertTrue(inUse(adapter, list, 0));
        assertTrue(inUse(adapter, list, 5));
        assertFalse(inUse(adapter, list, 6));

        for (int position : new int[]{4, 7, 8}) { // the third waits: two at once at most
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.notAvailable).performClick();
        }
        assertEquals(2, adapter.downloadingCount);
        release.countDown();
        for (int i = 0; i < 200 && adapter.downloadingCount > 0; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.downloadingCount);
        assertEquals(2, server.getRequestCount());
        RecordedRequest request = server.takeRequest();
        assertEquals("vendor.example", request.getHeader("Host"));
        assertTrue(request.getRequestLine(), request.getRequestLine().matches("GET http://vendor.example/AppOTA/Font/(hwxk|hwcy).ttf HTTP/1.1"));
        assertEquals(3000, new File(StoragePaths.FONT_DIR, "hwxk.ttf").length());
        assertEquals(3000, new File(StoragePaths.FONT_DIR, "hwcy.ttf").length());
        assertFalse(new File(StoragePaths.FONT_DIR, "hwhp.ttf").exists());
        assertTrue(inUse(adapter, list, 4));

        controller.pause().resume(); // the rescan keeps the downloaded font with its expected size
        assertTrue(inUse(adapter, list, 4));
        assertFalse(inUse(adapter, list, 7)); // no expected size of 3000 for hwcy.ttf
    }
}
