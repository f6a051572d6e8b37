/*
 * When the service is created it installs itself as the process-wide handler for uncaught
 * exceptions. On a crash it writes a device header and the stack trace into a new log file under
 * the exception directory. If PermissionUtils2.canUpload allows it, the file is then uploaded over
 * FTP, and finally the process is killed. onCreate must run first, because it builds the thread
 * factory and date format that the crash path uses. The log work runs on a new thread handed to
 * ThreadPool, not on the crashing thread.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.finalteam.toolsfinal.CrashHandler;

import app.net.FtpManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.App;
import utils.StoragePaths;
import utils.NamedThreadFactory;
import utils.ThreadPool;
import utils.PermissionUtils2;

/**
 * 异常收集
 *
 */
public class ExceptionCollectService extends Service implements Thread.UncaughtExceptionHandler {

    private NamedThreadFactory threadFactory;
    private SimpleDateFormat dateFormat;
    /**
     * Holds the handler that was the default before this service replaced it, captured in setup.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private void setup() {
        // The same formatter instance is used from the worker thread, which is the only place
        // formatting happens.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");

        File file = new File(StoragePaths.EXCEPTION_DIR);
        if (!file.exists()) {
            // mkdir creates only the last path component, so the parent directories must already
            // exist. A failure here is ignored and surfaces later as an IOException from
            // createNewFile.
            file.mkdir();
        }
        // CrashHandler is initialised before the current default handler is read, so
        // defaultHandler holds whatever that call leaves installed.
        CrashHandler.getInstance().init(this);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        threadFactory = new NamedThreadFactory("ExceptionCollectService");
        setup();
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {
        Log.e("ExceptionCollectService", "-uncaughtException()-");
        handleException(throwable);
    }

    private void writeHeader(BufferedWriter bw, String dateTime) throws IOException{
        bw.write("\n\n\n\n");
        bw.write("==========================================="+dateTime+"===========================================");
        bw.write("\n");
        bw.write("手机品牌："+ PermissionUtils2.getPhoneBrand()+"\n");
        bw.write("手机型号："+ PermissionUtils2.getPhoneModel()+"\n");
        bw.write("系统版本："+PermissionUtils2.getSystemVersion()+"\n");
        bw.write("APP版本号："+PermissionUtils2.getVersionCode(this)+"\n");
        bw.write("APP版本名："+PermissionUtils2.getVersionName(this)+"\n");
        bw.flush();
    }

    private void uploadLog(File errorLogFile) {
        if (PermissionUtils2.canUpload(this)) {
            FtpManager ftpManager = FtpManager.getInstance(App.FTP_ERROR_LOG_USERNAME, App.FTP_ERROR_LOG_PASSWORD,
                    App.FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
            ftpManager.uploadFile(errorLogFile);
        }
    }

    /**
     * The synchronized modifier only guards the enqueueing step; the file writing happens later on
     * the new thread.
     */
    private synchronized void handleException(final Throwable throwable) {
        ThreadPool.getInstance().enqueue(threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                // The kill below sits outside this block, so the process ends even when throwable
                // is null or writing the log fails.
                if (throwable != null) {
                    try {
                        String strTime = dateFormat.format(new Date());
                        System.out.println("------> exception time -> "+strTime);
                        long unixTimestamp = System.currentTimeMillis();
                        System.out.println("unix 时间戳 -> " + String.valueOf(unixTimestamp));
                        // Each crash gets its own file named brand_model_label_millis.log. For
                        // example, a timestamp of 1700000000000 ends the name with
                        // _1700000000000.log, so although the stream is opened in append mode the
                        // file normally starts empty.
                        File file = new File(StoragePaths.EXCEPTION_DIR + File.separator + PermissionUtils2.getPhoneBrand() + "_"+ PermissionUtils2.getPhoneModel()+"_"+PermissionUtils2.getDeviceLabel()+"_"+unixTimestamp+".log");
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(file, true);
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
                        writeHeader(bw, strTime);
                        writeException(throwable, bw);

                        bw.flush();
                        bw.close();
                        // The trace is also printed to standard error after the file is closed, so
                        // the upload reads a complete file.
                        throwable.printStackTrace();
                        /*** 异常日志 上传至 FTP服务器**/
                        uploadLog(file);
                    } catch (IOException e) {
                        // uploadLog sits inside the try, so the upload is skipped whenever writing
                        // the log fails.
                        Log.e("ExceptionCollectService", "收集异常时错误", e);
                    }
                }

                /** 退出程序*/
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        }));
    }

    /**
     * Writes a separator line, then the full stack trace through a PrintWriter over the same
     * writer. If the throwable has a message, it is written again after the trace, followed by
     * blank lines.
     */
    private void writeException(final Throwable throwable, BufferedWriter bw) throws IOException {
        System.out.println("异常信息");
        bw.write("--------------------------------------异常信息--------------------------------------\n");
        throwable.printStackTrace(new PrintWriter(bw));
        if (throwable.getMessage() != null) {
            bw.write(throwable.getMessage());
        }
        bw.write("\n\n\n");
        bw.flush();
    }

}
