/*
 * Checks that LabelDatabaseUtil reads printer settings back from its tables: label settings come
 * from tscsetting and receipt settings from escsetting. Robolectric gives each test a fresh
 * application, so the tables start out empty, as the first assertion shows. Values go in as raw
 * rows through insert and come out through the typed getters.
 */
package database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LabelDatabaseUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void seededLabelRowIsReadBackAsSettingsAndSize() {
        Cursor cursor = LabelDatabaseUtil.query(app, "tscsetting", new String[]{"size"});
        // A new cursor is after the last row only when there are no rows at all.
        assertTrue(cursor.isAfterLast());
        cursor.close();
        ContentValues row = new ContentValues();
        row.put("size", 1);
        row.put("gap", 2);
        row.put("speed", 3);
        // All label sizes are kept in one string, each entry ending in '|', which gives two sizes
        // here.
        row.put("all_size", "40x30|50x40|");
        LabelDatabaseUtil.insert(app, "tscsetting", row);

        // Numbers stored in the row come back as strings in the settings map.
        assertEquals("2", LabelDatabaseUtil.getPrintSettings(app).get("gap"));
        assertEquals("3", LabelDatabaseUtil.getPrintSettings(app).get("speed"));
        assertEquals(2, LabelDatabaseUtil.getLabelSizes(app).size());
        // A size of 1 picks the second entry of all_size, 50x40, so the stored size is a
        // zero-based index.
        assertArrayEquals(new int[]{50, 40}, LabelDatabaseUtil.getLabelSize(app));
    }

    @Test
    public void receiptSettingsFallBackToDefaultsWithoutRow() {
        assertEquals(1, LabelDatabaseUtil.getCopies(app));
        // With no escsetting row the getters fall back to defaults: 1 copy and a paper width of
        // 58.
        assertEquals(58, LabelDatabaseUtil.getPaperWidth(app));
        ContentValues row = new ContentValues();
        row.put("width", 80);
        row.put("copy", 3);
        LabelDatabaseUtil.insert(app, "escsetting", row);
        assertEquals(3, LabelDatabaseUtil.getCopies(app));
        assertEquals(80, LabelDatabaseUtil.getPaperWidth(app));
    }

    @Test
    public void decimalGapKeepsItsText() {
        ContentValues row = new ContentValues();
        row.put("gap", "2.5");
        // An empty all_size gives no sizes, rather than one empty entry.
        row.put("all_size", "");
        LabelDatabaseUtil.insert(app, "tscsetting", row);
        // The gap keeps its decimal text: 2.5, not 2.
        assertEquals("2.5", LabelDatabaseUtil.getPrintSettings(app).get("gap"));
        assertTrue(LabelDatabaseUtil.getLabelSizes(app).isEmpty());
    }
}
