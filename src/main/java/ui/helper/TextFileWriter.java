/*
 * Writes a string to folder/fileName, creating the folder first and replacing any existing file;
 * bytes use the default charset, and any exception is only printed.
 */
package ui.helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class TextFileWriter {
	public static void writeFile(String folder, String fileName, String txt) {
		File targetFile = new File(folder);
		if (!targetFile.exists())
			targetFile.mkdirs();

		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(folder + "/" + fileName));
			bos.write(txt.getBytes());
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
