/*
 * Downloads an update file over HTTP into the public Downloads folder while reflecting progress in
 * notification 134 and in messages to the caller's handler. Progress posts what=136 with the
 * percent at most about every two seconds. Completion posts 135 with the file path and adds an
 * action that opens the file as an APK. Failure posts 137 and shows a toast. One builder is reused
 * across callbacks, so each update reposts the accumulated notification state.
 */
package app.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.FileDownloadCallback;
import cn.finalteam.okhttpfinal.HttpRequest;

import com.handset.normal.R;

import java.io.File;

public class UpdateDownloader {

    /**
     * Returns once the request is started; the callback methods run later as the download
     * proceeds. The notification is posted at zero percent first, so it appears even if the
     * download fails right away.
     */
    public static void downloadUpdate(final Context context, final Handler handler, final String fileName, final String downUrl) {
        final File downloadDir = new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(downloadDir, fileName);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setProgress(100, 0, false);
        builder.setTicker(context.getString(R.string.str_ticker_gprinter_update));
        builder.setContentText(context.getString(R.string.str_notif_content_text));
        Notification notification = builder.build();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(134, notification);

        HttpRequest.download(downUrl, file, new FileDownloadCallback() {
            // Reset on start and after each reported update, it throttles progress reports to one
            // per two seconds.
            private long startTime;

            /**
             * 开始下载
             */
            @Override
            public void onStart() {
                super.onStart();
                startTime = System.currentTimeMillis();
            }

            /**
             * 下载进度
             * @param progress 下载进度
             * @param networkSpeed 下载速度
             */
            @Override
            public void onProgress(int progress, long networkSpeed) {
                if (System.currentTimeMillis() - startTime > 2000) {
                    Log.e("progress", String.valueOf(progress));
                    builder.setProgress(100, progress, false);
                    manager.notify(134, builder.build());
                    startTime = System.currentTimeMillis();
                    handler.obtainMessage(136, progress).sendToTarget();
                }
            }

            /**
             * 下载完成
             */
            @Override
            public void onDone() {
                super.onDone();

                Intent i = new Intent("android.intent.action.VIEW", Uri.fromFile(new File(file.getPath())));
                i.setDataAndType(Uri.fromFile(new File(file.getPath())), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Request code 135 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras with this intent's.
                PendingIntent pi = PendingIntent.getActivity(context, 135, i, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.addAction(new android.support.v4.app.NotificationCompat.Action(R.mipmap.ic_launcher, context.getString(R.string.str_ticker_gprinter_update), pi));
                // A zero maximum removes the progress bar, leaving only the completion text and
                // the install action.
                builder.setProgress(0, 0, false);
                builder.setContentText(context.getString(R.string.str_notif_download_complete));
                manager.notify(134, builder.build());
                handler.obtainMessage(135, file.getPath()).sendToTarget();
            }

            /**
             * 下载失败
             */
            @Override
            public void onFailure() {
                super.onFailure();
                Toast.makeText(context, R.string.str_notif_download_failure, Toast.LENGTH_SHORT).show();
                // The bar is removed here too, so the notification shows only the failure text.
                builder.setProgress(0, 0, false);
                builder.setContentText(context.getString(R.string.str_notif_download_failure));
                manager.notify(134, builder.build());
                handler.obtainMessage(137).sendToTarget();
            }
        });
    }

}
