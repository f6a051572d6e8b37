/*
 * Lazily created singleton that downloads a URL with its own HTTP client into the font folder,
 * naming the file after the URL's last path segment. download enqueues the call and returns at
 * once. Progress, completion and failure reach the listener from the HTTP library's background
 * thread, so a listener that updates views has to switch threads itself.
 */
package utils;

import android.support.annotation.NonNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class FileDownloader {

    private static FileDownloader instance = null;
    /**
     * Connects and writes time out after 10 s, and reads after 60 s without data.
     */
    private final OkHttpClient client;

    private FileDownloader() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    private String getFileName(String url) {
        // Everything after the last slash becomes the name, e.g. a path ending in /fonts/a.ttf
        // gives a.ttf.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    public interface DownloadListener {
        void onProgress(int percent);

        void onComplete();

        void onFailure();
    }

    private String getFontDir() throws IOException {
        File fontPath = new File(StoragePaths.FONT_DIR);
        // mkdirs returns false when the folder already exists; createNewFile then finds the path
        // taken and returns false, leaving the folder as it is.
        if (!fontPath.mkdirs()) {
            fontPath.createNewFile();
        }
        return fontPath.getAbsolutePath();
    }

    public void download(final String url, final DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String fontDir = getFontDir();
                try {
                    is = response.body().byteStream();
                    if (!response.isSuccessful()) {
                        // an error page (e.g. 404) is no font: nothing is saved
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length, which makes the percent
                    // below negative.
                    long total = response.body().contentLength();
                    File file = new File(fontDir, getFileName(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Share of bytes written so far, e.g. 1024 of 4096 gives 25, reported
                        // after each read of up to 2048 bytes.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        listener.onProgress(progress);
                    }
                    // onComplete fires only after the whole body of a successful answer has been
                    // written and flushed. An error status or any exception in the loop reports
                    // onFailure instead.
                    fos.flush();
                    // 下载完成
                    listener.onComplete();
                } catch (Exception e) {
                    // Also receives the status exception thrown above, so each failure inside the
                    // try reports here.
                    listener.onFailure();
                } finally {
                    // Close errors are ignored, so one stream failing to close does not stop the
                    // other from being closed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

}
