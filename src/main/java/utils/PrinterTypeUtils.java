/*
 * Returns the entry of the printer_type array at the index saved under connect_type_position in
 * preferences; if nothing is saved, that is the first entry.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.handset.normal.R;

public class PrinterTypeUtils {

    /**
     * 获取打印机类型
     */
    public static String getPrinterType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE);
        String[] printerTypes = context.getResources().getStringArray(R.array.printer_type);
        return printerTypes[sharedPreferences.getInt("connect_type_position", 0)];
    }

}
