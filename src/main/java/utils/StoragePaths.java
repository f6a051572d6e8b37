/*
 * Path constants for the app's folder on external storage, built once when the class loads. Each
 * is BASE_DIR plus a sub-folder, and RELATIVE_BASE_DIR is that folder without the storage root.
 */
package utils;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public static boolean enabled = true;
    /**
     * 存储的 根目录
     */
    public static final String BASE_DIR;

    public static final String DATA_DIR;

    public static final String CROP_DIR;

    public static final String DEDICATED_DIR;

    /**
     * 字库文件目录
     */
    public static final String FONT_DIR;
    /**
     * 异常日志缓存的根目录
     */
    public static final String EXCEPTION_DIR;

    public static final String RELATIVE_BASE_DIR;

    static {
        // E.g. with storage at /storage/emulated/0, FONT_DIR becomes
        // /storage/emulated/0/gprinter/Font.
        BASE_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "gprinter";

        DATA_DIR = BASE_DIR + File.separator + "data";

        CROP_DIR = BASE_DIR + File.separator + "crop";

        DEDICATED_DIR = BASE_DIR + File.separator + "dedicated";

        FONT_DIR = BASE_DIR + File.separator + "Font";

        EXCEPTION_DIR = BASE_DIR + File.separator + "exception";

        RELATIVE_BASE_DIR = File.separator + "gprinter";
    }

}
