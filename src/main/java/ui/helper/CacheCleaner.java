package ui.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheCleaner {

	/**
	 * Cache cleaning
	 * @param context application context
	 */
	public static void clearCache(Context context) {
		deleteRecursive(context.getCacheDir());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			deleteRecursive(context.getExternalCacheDir());
	}

	/**
	 * Delete files and sub directories recursively
	 * @param dir
	 * @return deletion succeed or not
	 */
	private static boolean deleteRecursive(File dir) {
		// Children go first because File.delete removes only empty directories. The first failure
		// stops the walk and returns false.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (String child : children) {
					boolean success = deleteRecursive(new File(dir, child));
					if (!success)
						return false;
				}
			}
		}

		// A null directory counts as deleted. The cache root itself is removed as well.
		return dir == null || dir.delete();
	}
}
