/*
 * Reads a stream to its end in 1024-byte chunks and returns the bytes decoded with the platform
 * default charset; on IOException the trace is printed and the text read so far is returned.
 */
package ui.helper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 处理文件流的工具类
 */
public class StreamUtils {

	/**
	 * 读取流中所有字节
	 *
	 * @param stream
	 * @return
	 */
	public static String readAll(BufferedInputStream stream) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read = 0;
		try {
			while ((read = stream.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			stream.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return output.toString();
	}

}
