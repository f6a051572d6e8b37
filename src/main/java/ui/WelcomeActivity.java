/*
 * Splash screen that shows a welcome image scaled to the display, records a first-run flag file,
 * and on resume checks a remote JSON list for a newer build before moving on to MainActivity.
 * UpdateCheckTask fetches the text on a worker thread and parses it on the main thread, then hands
 * the result to checkUpdate. checkUpdate either goes straight on or shows a dialog of change
 * notes, where accepting installs an existing APK or starts UpdateDownloader on a thread that
 * reports back through handler messages. The updateStarted flag lets onResume start this flow only
 * once until the user is handed to the installer or its settings. Every route ends in goToMain,
 * which opens MainActivity after a delay and finishes this activity.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handset.normal.R;

import app.net.UpdateDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Update;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.Logger;

import ui.helper.TextFileReader;
import ui.helper.TextFileWriter;

import utils.App;
import utils.NetworkUtil;
import utils.StoragePaths;

public class WelcomeActivity extends RootActivity {
    private ImageView welcomeImage;
    private LinearLayout welcomeLayout;
    private Bitmap welcomeBitmap;
    private AlertDialog.Builder progressDialogBuilder;
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Change notes filled in onPostExecute before checkUpdate runs, and read by
     * UpdateContentAdapter.
     */
    private List<String> updateContents = new ArrayList<>();
    private boolean updateStarted;
    /**
     * Set by initListeners from the flag file. It stays true when the file is missing or cannot be
     * read without storage permission.
     */
    public static boolean isFirstRun = true;
    /**
     * Created on the main thread, so download updates sent from the worker thread are handled
     * where the dialog can be touched. Code 136 sets progress, 135 carries an APK path to install,
     * and 137 dismisses the dialog and moves on to MainActivity.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 136:
                    // msg.obj must be an Integer from 0 to 100, matching the bar's maximum set in
                    // showProgressDialog.
                    progressBar.setProgress((Integer) msg.obj);
                    break;
                case 135:
                    if (progressDialog != null) progressDialog.dismiss();
                    if (canInstallApks()) {
                        installApk((String) msg.obj);
                    } else {
                        openUnknownSourceSettings();
                    }
                    break;
                case 137:
                    if (progressDialog != null) progressDialog.dismiss();
                    goToMain(200);
                    break;
            }
            return false;
        }
    });

    /**
     * Decodes the resource at full size, takes the ratio of screen to image on each axis and
     * scales both axes by the larger ratio, so the image covers the screen. For example, a
     * 720x1280 screen and a 1440x1920 image give 0.5 and about 0.667, so the result is 960x1280.
     */
    private Bitmap loadScaledBitmap(int resId) {
        InputStream inputStream = getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

        Display display = this.getWindowManager().getDefaultDisplay();
        int width, height;
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;


        float scaleW = (width > bitmap.getWidth()) ? (width / bitmap.getWidth()) : ((float) width / bitmap.getWidth());
        float scaleH = (height > bitmap.getHeight()) ? (height / bitmap.getHeight()) : ((float) height / bitmap.getHeight());

        float scale = (scaleW > scaleH) ? scaleW : scaleH;
        System.out.println("width = " + width + "\theight = " + height);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Passes the file to the system installer. It clears updateStarted so that returning from the
     * installer runs the update check again in onResume.
     */
    private void installApk(String path) {
        updateStarted = false;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(path));
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(i);
    }

    /**
     * Uses the static activityContext, so it only works after initViews has set it.
     */
    private static boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Accepts only a bare single-segment name. It rejects null, empty, "." and "..", and any name
     * that File.getName changes, meaning one with a separator. For example, "a.apk" passes, but
     * "../a.apk" becomes "a.apk" and is rejected. This guards the server-supplied name before it
     * is used to build paths.
     */
    static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.equals(new File(name).getName());
    }

    /**
     * Returns false if the archive cannot be parsed (null package info) or if its version code
     * differs. For example, a file at version 12 checked against 13 gives false, which leads to a
     * fresh download.
     */
    private boolean isApkVersionMatch(File apk, int code) {
        boolean matches = true;

        String path = apk.getPath();
        PackageManager pm = getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (pi != null) {
            if (code != pi.versionCode) {
                matches = false;
            }
        } else {
            matches = false;
        }
        return matches;
    }

    /**
     * Only a strictly newer remote version shows the dialog. goToMainOnDismiss is a one-element
     * array so the anonymous listeners can change it, since captured locals must be final.
     */
    private void checkUpdate(final int newVersionCode, String versionName, final String apkName, final String orientation) throws PackageManager.NameNotFoundException {
        int currentVersionCode = currentPackageInfo().versionCode;
        final boolean[] goToMainOnDismiss = new boolean[1];
        goToMainOnDismiss[0] = true;

        Logger.info("WelcomeActivity", "当前版本号" + currentVersionCode);
        Logger.info("WelcomeActivity", "远程升级版本号" + newVersionCode);

        if (currentVersionCode < newVersionCode) {
            android.app.AlertDialog.Builder updateDialogBuilder = new android.app.AlertDialog.Builder(activityContext);
            updateDialogBuilder.setTitle(getString(R.string.str_find_new_version));
            android.view.View dialogView = View.inflate(activityContext, R.layout.update_content, null);
            TextView version = (TextView) dialogView.findViewById(R.id.update_version);
            version.setText(String.format(getString(R.string.str_is_update_the_new_version), versionName));
            final ListView contentList = (ListView) dialogView.findViewById(R.id.update_content);
            // The adapter is attached only when there are notes, so without notes the list stays
            // empty.
            if (updateContents.size() != 0) {
                UpdateContentAdapter ua = new UpdateContentAdapter();
                contentList.setAdapter(ua);
            }
            updateDialogBuilder.setView(dialogView);
            updateDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // goToMain runs here, so the dismiss listener must not run it again.
                    goToMainOnDismiss[0] = false;
                    goToMain(100);
                }
            }).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared so the dismiss that follows the click does not leave the screen
                    // while an install or download is starting. An existing file is tried first.
                    // The external Downloads copy is installed only if its version code matches,
                    // and otherwise the update is downloaded.
                    goToMainOnDismiss[0] = false;
                    final File downloadFile = new File(Environment.DIRECTORY_DOWNLOADS, apkName);
                    File sdCardFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS),
                            apkName);

                    if (downloadFile.exists()) {
                        if (canInstallApks()) {
                            installApk(downloadFile.getPath());
                        } else {
                            openUnknownSourceSettings();
                        }
                    } else if (sdCardFile.exists()) {
                        if (isApkVersionMatch(sdCardFile, newVersionCode)) {
                            if (canInstallApks()) {
                                installApk(sdCardFile.getPath());
                            } else {
                                openUnknownSourceSettings();
                            }
                        } else {
                            // The download runs off the main thread, and its progress and
                            // completion come back through handler, which is why handler is passed
                            // in.
                            showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    UpdateDownloader.downloadUpdate(WelcomeActivity.activityContext, handler, apkName, orientation);
                                }
                            }).start();
                        }
                    } else {
                        showProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateDownloader.downloadUpdate(WelcomeActivity.activityContext, handler, apkName, orientation);
                            }
                        }).start();
                    }
                }
            });
            // Runs on every dismissal, including after either button. The flag is still true only
            // when the dialog closes some other way, such as back or an outside touch, and the app
            // then moves on after 200 ms.
            updateDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (goToMainOnDismiss[0]) {
                        goToMain(200);
                    }
                }
            }).show();
        } else {
            goToMain(200);
        }
    }


    /**
     * Not cancelable, so the user cannot leave during a download. The progressBar field is
     * replaced on each call and is the one message 136 updates, so this must run before the
     * download thread starts.
     */
    public void showProgressDialog() {
        progressDialogBuilder = new android.app.AlertDialog.Builder(activityContext);
        progressBar = new ProgressBar(App.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressDialogBuilder.setTitle(getString(R.string.str_notif_content_text));
        progressDialogBuilder.setCancelable(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressDialogBuilder.setView(progressBar);
        progressDialog = progressDialogBuilder.create();
        progressDialog.show();
    }

    /**
     * From Android O the app needs the per-app permission to install unknown apps. Before that
     * this always returns true.
     */
    private boolean canInstallApks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * Opens the unknown-sources settings for this package. The result returns to onActivityResult
     * under request code 110, and clearing updateStarted lets the next onResume check again.
     */
    private void openUnknownSourceSettings() {
        updateStarted = false;
        Uri packageURI = Uri.parse("package:" + activityContext.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 110);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK, installs the APK with the fixed name in the external Downloads folder if it
        // exists. On cancel, only a toast is shown.
        if (requestCode == 110) {
            if (resultCode == Activity.RESULT_OK) {
                final File downloadFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS), "GpLabel.apk");
                if (downloadFile.exists()) {
                    installApk(downloadFile.getPath());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(activityContext, getString(R.string.str_lose_install_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private PackageInfo currentPackageInfo() throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
        return pi;
    }

    /**
     * Performs a GET with a 1 s connect timeout and a 2 s read timeout. It returns the body with
     * each line followed by "\n" only for HTTP 200, and null for any other status or an
     * IOException. Null leads onPostExecute straight to MainActivity.
     */
    public String fetchText(String urlStr) {
        String updateJsonString = null;
        URL url = null;
        HttpURLConnection conn;
        InputStream inStream;
        try {
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(2000);
            conn.setConnectTimeout(1000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                inStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream, "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                updateJsonString = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return updateJsonString;
    }

    /**
     * Posts the launch on the calling thread's looper after millis: 100 after cancel, 200 after a
     * check, and 800 when no check runs. Finishing this activity keeps back navigation from
     * returning to the splash.
     */
    public void goToMain(int millis) {
        Log.e("WelcomeActivity", "goMain: " + millis);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        Intent intent = new Intent(activityContext, MainActivity.class);
                        activityContext.startActivity(intent);

                        overridePendingTransition(R.anim.menu_anim, R.anim.wel_anim);

                        WelcomeActivity.this.finish();
                    }
                }, millis);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until the user is sent to the installer or the install settings, a check, its dialog,
        // a download or the move to the editor is under way and is not started again.
        if (updateStarted) {
            return;
        }
        updateStarted = true;
        // The check runs only with storage permission and a network connection. Otherwise the app
        // moves on after 800 ms.
        if (hasStoragePermission() && NetworkUtil.isNetworkAvailable(activityContext)) {
            requestUpdateInfo();
        } else {
            goToMain(800);
        }
    }

    private void requestUpdateInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        UpdateCheckTask updateCheckTask = new UpdateCheckTask();
        // The task runs on AsyncTask's default executor. Its result is handled in onPostExecute on
        // the main thread.
        updateCheckTask.execute(new String[]{"http://updates.example/AppOTA/GpLabelVersion.json"});
    }

    @Override
    public void initViews() {
        activityContext = this;

        setContentView(R.layout.activity_welcom);

        welcomeLayout = (LinearLayout) findViewById(R.id.ll_welcome);
        welcomeImage = (ImageView) findViewById(R.id.iv_welcome);
        welcomeBitmap = loadScaledBitmap(R.mipmap.app_welcome);
        welcomeImage.setImageBitmap(welcomeBitmap);
    }

    @Override
    public void initListeners() {
        // If the flag file is missing, "true" is written to it when permission allows, and
        // isFirstRun stays true. If it exists, Boolean.parseBoolean gives true only for "true" in
        // any case, so null or any other text makes it false.
        final File firstRunFlag = new File(StoragePaths.DATA_DIR + File.separator + "two_inch_first.bin");
        isFirstRun = true;
        if (!firstRunFlag.exists()) {
            if (hasStoragePermission()) {
                TextFileWriter.writeFile(StoragePaths.DATA_DIR, "two_inch_first.bin", "true");
            }
        } else {
            if (hasStoragePermission()) {
                String str = TextFileReader.readFile(StoragePaths.DATA_DIR + File.separator + "two_inch_first.bin");
                isFirstRun = Boolean.parseBoolean(str);
            }
        }

        // Removes any APK left over from an earlier update, so onActivityResult cannot install an
        // old copy under that fixed name.
        final File downloadFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS), "GpLabel.apk");
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
    }

    @Override
    public void releaseResources() {

    }

    /**
     * Expects a JSON array of update records and uses only the first one.
     */
    class UpdateCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            String urlStr = (String) objects[0];
            String jsonString = fetchText(urlStr);
            return jsonString;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String data = (String) o;
            Log.d("WelcomeActivity", "MyAsyncTask data = " + data);
            Gson gson = new Gson();
            // Gson returns null for null input, so a failed fetch takes the else branch to
            // MainActivity.
            Update[] updates = gson.fromJson(data, Update[].class);

            if (updates != null) {
                Update update = updates[0];
                // The version code arrives as a string. A non-numeric value throws
                // NumberFormatException here.
                int versionCode = Integer.valueOf(update.getVerCode());
                String versionName = update.getVerName();
                String apkName = update.getApkname();
                Log.d("WelcomeActivity", "versionCode = " + versionCode + "\tversionName = " + versionName);

                Map obj = update.getOrientation();
                // Looks up the orientation using a string resource as the key, and passes the
                // value to the downloader.
                final String orientation = (String) obj.get(getString(R.string.update_version_orientation));

                try {
                    // Cleared first so repeated checks do not pile up notes. If parsing fails
                    // partway, the notes added before the exception remain.
                    updateContents.clear();
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject jo = jsonArray.getJSONObject(0);
                    JSONArray content = jo.getJSONArray("content");
                    for (int i = 0; i < content.length(); i++) {
                        jo = content.getJSONObject(i);
                        updateContents.add(jo.getString("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A server-supplied name that is not a plain file name skips the update and moves
                // on to MainActivity.
                if (!isPlainFileName(apkName)) {
                    goToMain(200);
                } else if (versionCode >= 0) {
                    try {
                        checkUpdate(versionCode, versionName, apkName, orientation);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                goToMain(200);
            }

        }
    }

    /**
     * Shows the notes as a 1-based numbered list. Position 0, for example, shows "1、" followed by
     * the first note.
     */
    class UpdateContentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return updateContents.size();
        }

        @Override
        public Object getItem(int i) {
            return updateContents.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView = View.inflate(activityContext, R.layout.update_content_item, null);
            TextView contentUpdate = (TextView) itemView.findViewById(R.id.content_update);
            StringBuilder sb = new StringBuilder();
            contentUpdate.setText(sb.append(i+1).append("、").append(updateContents.get(i)));
            return itemView;
        }
    }
}
