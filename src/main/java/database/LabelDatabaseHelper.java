/*
 * Creates the two settings tables of label.db. SQLiteOpenHelper calls onCreate only when the
 * database file does not exist yet, so these CREATE statements never run against existing tables.
 * Neither table has a key, so readers take the first row.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local settings database: one row of label (TSC) settings in tscsetting and one row of
 * receipt (ESC) settings in escsetting. App seeds both rows on start.
 */
public class LabelDatabaseHelper extends SQLiteOpenHelper {

    public LabelDatabaseHelper(Context context) {
        super(context, "label.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // all_size holds the label sizes joined with "|"; size is an index into that list.
        db.execSQL("CREATE TABLE tscsetting (size INTEGER, gap INTEGER, gap_offset INTEGER, speed INTEGER,"
                + " density INTEGER, shift INTEGER, reference_x INTEGER, reference_y INTEGER, print INTEGER,"
                + " left_offset INTEGER, top_offset INTEGER, all_size TEXT, tear INTEGER, cutter INTEGER,"
                + " cash INTEGER, beep INTEGER)");
        // The receipt settings screen stores width as 58 or 80, and beep, cash and cutter as 0 or
        // 1.
        db.execSQL("CREATE TABLE escsetting (width INTEGER, copy INTEGER, beep INTEGER, cash INTEGER, cutter INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
