/*
 * Writes a bitmap as PNG to the given path, creating the parent folder one level deep. Returns the
 * file, or null when the bitmap is null.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {
    public static File saveBitmap(Context context, Bitmap bitmap, String filePath) throws IOException {
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdir();
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (bitmap != null) {
            // PNG is lossless, so the quality 0 is ignored; the whole image is held in memory
            // before it is written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            byte[] bytes = outputStream.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } else {
            file = null;
        }

        return file;
    }
}
