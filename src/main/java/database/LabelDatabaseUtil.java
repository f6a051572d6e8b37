/*
 * Serves both tables of label.db through one cached helper: a generic query and insert, a text map
 * of the label row, the label size list, the chosen size parsed from that list, and int getters
 * for receipt settings with defaults for an empty table. The chosen label size takes two reads:
 * the size index and all_size both come from tscsetting, and the index picks an entry of the split
 * list.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.handset.normal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the settings rows of LabelDatabaseHelper. Each getter reads the first row.
 */
public class LabelDatabaseUtil {

    private static LabelDatabaseHelper helper;
    private static Context helperContext;

    /**
     * The helper is rebuilt only when a different application context arrives, so all calls from
     * one app share one helper and its open database; synchronized stops two threads from building
     * it at once.
     */
    private static synchronized SQLiteDatabase database(Context context) {
        if (helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new LabelDatabaseHelper(helperContext);
        }
        return helper.getWritableDatabase();
    }

    /**
     * All rows of the given columns; the caller closes the cursor.
     */
    public static Cursor query(Context context, String table, String[] columns) {
        return database(context).query(table, columns, null, null, null, null, null);
    }

    public static void insert(Context context, String table, ContentValues values) {
        database(context).insert(table, null, values);
    }

    /**
     * Every tscsetting column of the first row as text, by column name; empty with no row.
     */
    public static Map<String, String> getPrintSettings(Context context) {
        Map<String, String> settings = new HashMap<>();
        // Passing null columns selects every column, so the map keys are the table's column names;
        // getString returns INTEGER values as their decimal text.
        Cursor cursor = query(context, "tscsetting", null);
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                settings.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        return settings;
    }

    /**
     * The label sizes ("WxH") stored in all_size, in order; a new list the caller may change.
     */
    public static List<String> getLabelSizes(Context context) {
        List<String> sizes = new ArrayList<>();
        String allSize = getPrintSettings(context).get("all_size");
        if (allSize == null) { // no row yet: the shipped sizes, which the default size index refers to
            allSize = TextUtils.join("|", context.getResources().getStringArray(R.array.array_label_size));
        }
        if (allSize != null) {
            // split takes a regex, so the pipe is escaped; empty pieces from doubled or trailing
            // separators are dropped, e.g. "40x30||50x30|" gives [40x30, 50x30].
            for (String size : allSize.split("\\|")) {
                if (!size.isEmpty()) {
                    sizes.add(size);
                }
            }
        }
        return sizes;
    }

    /**
     * Width and height in mm of the selected label size, e.g. {40, 30} for "40x30".
     */
    public static int[] getLabelSize(Context context) {
        // e.g. size "1" with all_size "40x30|50x30" selects "50x30", which splits into {50, 30};
        // spaces around either number are trimmed.
        int index = Integer.parseInt(getPrintSettings(context).get("size"));
        String[] widthAndHeight = getLabelSizes(context).get(index).split("x");
        return new int[]{Integer.parseInt(widthAndHeight[0].trim()), Integer.parseInt(widthAndHeight[1].trim())};
    }

    public static int getCopies(Context context) {
        return getEscSetting(context, "copy", 1);
    }

    public static int getCutter(Context context) {
        return getEscSetting(context, "cutter", 0);
    }

    public static int getBeep(Context context) {
        return getEscSetting(context, "beep", 0);
    }

    public static int getPaperWidth(Context context) {
        return getEscSetting(context, "width", 58);
    }

    private static int getEscSetting(Context context, String column, int defaultValue) {
        Cursor cursor = query(context, "escsetting", new String[]{column});
        // An empty table returns the caller's default, e.g. 58 for the paper width and 1 for
        // copies.
        int value = cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        cursor.close();
        return value;
    }
}
