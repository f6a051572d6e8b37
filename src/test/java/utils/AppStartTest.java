/*
 * Checks what utils.App does when it starts. It starts ExceptionCollectService, and a thread named
 * App-init seeds one row in each settings table and loads the font list. The test waits for that
 * thread by name, then starts the app a second time to show that seeding adds no rows, and reads
 * single values back. The hex tests cover PermissionUtils2.hexToBytes.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.LabelDatabaseUtil;
import service.ExceptionCollectService;

/** utils.App (the manifest's Application) on start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Waits for App's start-up thread (settings tables, FTP values, font list). */
    public static void awaitInit() throws InterruptedException {
        // Takes a snapshot of the live threads, so an App-init thread started after this call is
        // not waited for; with none running it returns at once. Each join waits at most 20 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("App-init".equals(t.getName())) t.join(20000);
        }
    }

    /**
     * Asserts that the table has exactly one row, so a second seed fails here, and returns the
     * column's int from that row.
     */
    private static int firstInt(App app, String table, String column) {
        Cursor c = LabelDatabaseUtil.query(app, table, new String[]{column});
        try {
            assertEquals(table, 1, c.getCount());
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void startSeedsSettingsOnceLoadsFontsAndStartsCrashLog() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The service is started while the Application is created, before the test body runs, so
        // it is already recorded.
        assertEquals(ExceptionCollectService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        awaitInit();
        app.onCreate(); // a second start adds no second row
        awaitInit();
        assertEquals(58, firstInt(app, "escsetting", "width"));
        assertEquals(6, firstInt(app, "tscsetting", "size"));
        assertFalse(FontInfoLoader.getTmpDataList().isEmpty());
    }

    @Test
    public void ftpValuesAreReadAsTwoHexDigitsAByte() {
        // Each pair of hex digits is one byte, in either letter case: 0A, 1b and FF give 10, 27
        // and -1 as signed bytes.
        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, PermissionUtils2.hexToBytes("0A1bFF"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void oddHexIsRefused() {
        // Three digits leave half a byte, so the call throws.
        PermissionUtils2.hexToBytes("ABC");
    }
}
