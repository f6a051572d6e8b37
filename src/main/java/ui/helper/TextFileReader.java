/*
 * Reads a whole file through StreamUtils.readAll and returns its text, or null when the file
 * cannot be opened.
 */
package ui.helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class TextFileReader {

	public static String readFile(String path) {
		File file = new File(path);
		String str = null;
		try {
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			str = StreamUtils.readAll(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}
}
