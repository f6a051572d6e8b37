/*
 * Serves as the app's main menu: it starts and binds the printer print service, tracks the printer
 * link state from broadcasts, asks for camera and storage permissions, and checks a remote JSON
 * file for a newer build. initListeners must run before releaseResources, because releaseResources
 * unregisters the receiver and unbinds the connection that initListeners sets up. The update path
 * runs from UpdateCheckTask through fetchText and handleUpdateResult to showUpdateDialog. From
 * there it either installs an APK already on storage or starts UpdateDownloader, whose completion
 * message comes back through messageHandler. Installing can detour through the unknown-sources
 * settings screen and resume in onActivityResult.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import model.Update;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.UpdateDownloader;

import tool.Logger;

import utils.App;
import utils.PermissionUtils2;

/**
 * 主菜单界面
 */
public class MainMenuActivity extends RootActivity implements View.OnTouchListener {

    private ImageView tagEditorIcon;
    private TextView tagEditorText;

    private ImageView printToolIcon;
    private TextView printToolText;

    private ImageView payVoucherPaintIcon;
    private TextView payVoucherPaintText;

    private ImageView cloudPrintIcon;
    private TextView cloudPrintText;

    private App app;

    /**
     * 更新内容列表
     */
    private List<String> updateContents;

    /**
     * Created in bindPrintService and passed again to unbindService in releaseResources, so both
     * calls refer to the same connection object.
     */
    private PrintServiceConnection printConnection;
    /**
     * Set when the service connects and cleared when it disconnects; releaseResources closes port
     * 1 only while it is non-null.
     */
    private GpService printService;

    /**
     * Index 0 is the camera permission, which initViews checks on its own before requesting both
     * entries together.
     */
    private String[] permissions = new String[]{
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Copies connection status broadcasts into the shared App state; only states 0, 2 and 5 change
     * it, and the other states are only logged.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("MainMenuActivity",action);
            synchronized (this){
                if ("action.connect.status".equals(action)) {
                    // 获取连接状态
                    int state = intent.getIntExtra("connect.status", -1);
                    switch (state) {
                        case 0:
                            // State 0 resets the link state and also clears the static device name
                            // and connected flag, the same reset releaseResources performs.
                            app.linkState = App.DISLINK;
                            App.CONN_BLUETOOTH_NAME = "";
                            App.CONNECTED = false;
                            Logger.debug("MainMenuActivity","0");
                            break;
                        case 1:
                            Logger.debug("MainMenuActivity","1");
                            break;
                        case 2:
                            app.linkState = App.LINKING;
                            Logger.debug("MainMenuActivity","2");
                            break;
                        case 3:
                            Logger.debug("MainMenuActivity","3");
                            break;
                        case 4:
                            Logger.debug("MainMenuActivity","4");
                            break;
                        case 5:
                            app.linkState = App.LINKED;
                            Logger.debug("MainMenuActivity","5");
                            break;
                        default:
                    }
                }
            }

        }
    };

    /**
     * Runs on the thread that created the activity, so the download thread can hand its result
     * back here to start UI work.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 安装包下载完成
                case 135:
                    // Message 135 carries the downloaded APK path in obj; if this app may not yet
                    // install packages, the settings screen opens instead and onActivityResult
                    // resumes the install.
                    String apkPath = (String) msg.obj;
                    if (canInstallApks()) {
                        installApk(apkPath);
                    } else
                        openInstallSettings();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void initViews() {
        activityContext  = this;
        setContentView(R.layout.activity_main_menu);

        JPushInterface.init(getApplicationContext());
        app = (App) getApplication();

        updateContents = new ArrayList<>();

        tagEditorIcon = (ImageView) findViewById(R.id.iv_tag_editor);
        tagEditorText = (TextView) findViewById(R.id.tv_tag_editor);

        printToolIcon = (ImageView) findViewById(R.id.iv_print_tool);
        printToolText = (TextView) findViewById(R.id.tv_print_tool);

        payVoucherPaintIcon = (ImageView) findViewById(R.id.iv_pay_voucher_paint);
        payVoucherPaintText = (TextView) findViewById(R.id.tv_pay_voucher_paint);

        cloudPrintIcon = (ImageView) findViewById(R.id.iv_cloud_print);
        cloudPrintText = (TextView) findViewById(R.id.tv_cloud_print);

        //放宽 VM 策略，允许通过 Intent 传递 file:// Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        //--运行时权限----------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //摄像头权限
            if (!hasPermission(permissions[0])) {
                // The request covers both camera and storage, but it is made only when the camera
                // permission is missing; results come back under request code 100.
                requestPermissions(permissions, 100);
            }
        }
        //--运行时权限-----------
    }

    @Override
    public void initListeners() {
        // Binding and receiver registration happen here, so releaseResources can assume that both
        // exist.
        bindPrintService();
        registerStatusReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //---运行时权限----
            if (PermissionUtils2.checkPermission(this,
                    getString(R.string.str_write_storage),
                    1,
                    104,
                    AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                // On Android M and later the update check starts only when
                // PermissionUtils2.checkPermission returns true for write storage; below M it
                // always runs.
                checkUpdate();
            }
        } else {
            checkUpdate();
        }

        // All four menu entries share onTouch, though only the tag editor pair triggers any action
        // in handleEditorTouch.
        tagEditorIcon.setOnTouchListener(this);
        tagEditorText.setOnTouchListener(this);

        printToolIcon.setOnTouchListener(this);
        printToolText.setOnTouchListener(this);

        payVoucherPaintIcon.setOnTouchListener(this);
        payVoucherPaintText.setOnTouchListener(this);

        cloudPrintIcon.setOnTouchListener(this);
        cloudPrintText.setOnTouchListener(this);
    }

    @Override
    public void releaseResources() {
        //再次确认一下连接状态
        if (printService != null) {
            try {
                // Closes port 1 while the service is still bound; a RemoteException is logged and
                // leaves linkState unchanged.
                printService.closePort(1);
                //修改连接状态
                app.linkState = App.DISLINK;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Both calls need the receiver and connection from initListeners; Android throws
        // IllegalArgumentException when the receiver was never registered or the connection never
        // bound.
        unregisterReceiver(statusReceiver);
        unbindService(printConnection);//取消绑定GPrintService服务

        //已经取消打印连接，状态复位
        App.CONN_BLUETOOTH_NAME = "";
        App.CONNECTED = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 110 is the request code that openInstallSettings uses.
        if(requestCode == 110) {
            if(resultCode == Activity.RESULT_OK) {
                // Looks for a fixed file name in the public Downloads directory, not the name from
                // the update JSON, and installs it only if that file exists.
                File updateFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS), "Gprinter.apk");
                if(updateFile.exists())
                    installApk(updateFile.getPath());
            } else if(resultCode == Activity.RESULT_CANCELED)
                Toast.makeText(activityContext, "请先开启权限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleEditorTouch(v, true);
                break;
            case MotionEvent.ACTION_UP:
                handleEditorTouch(v, false);
                break;
        }
        // Returning true consumes every event, so the view keeps receiving ACTION_UP after
        // ACTION_DOWN.
        return true;
    }

    private void checkUpdate() {
        UpdateCheckTask task = new UpdateCheckTask();
        // AsyncTask fetches on a background thread and delivers the text to onPostExecute on the
        // UI thread.
        task.execute("http://ota.example/AppOTA/GpLabelVersion.json");
    }

    /**
     * Raw AsyncTask: doInBackground takes the URL as params[0] and returns the response text or
     * null, which onPostExecute passes on as a String.
     */
    class UpdateCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUpdateJson((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleUpdateResult((String) o);
        }

        protected String fetchUpdateJson(String... params) {
            return fetchText(params[0]);
        }

        protected void handleUpdateResult(String data) {
            super.onPostExecute(data);
            Log.d("MainMenuActivity", "MyAsyncTask data = " + data);

            Gson gson = new Gson();
            // Gson returns null for null input, so a failed fetch skips the whole block.
            Update[] updates = gson.fromJson(data, Update[].class);
            if (updates != null) {
                // Only the first array entry is used, both here and in the org.json loop below.
                Update update = updates[0];
                int versionCode = Integer.valueOf(update.getVerCode());
                String versionName = update.getVerName();
                String apkFileName = update.getApkname();
                Log.d("MainMenuActivity", "versionCode = " + versionCode + "\tversionName = " + versionName);
                // The orientation map is looked up with a string resource as key, and the value
                // found there is handed to the downloader.
                String orientation = (String) update.getOrientation().get(getString(R.string.update_version_orientation));

                try {
                    // Parses the same text a second time with org.json to collect the "data" field
                    // of each element of "content"; a parse error is logged and leaves whatever
                    // was collected so far, which the dialog still shows.
                    updateContents.clear();
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    JSONArray contents = jsonObject.getJSONArray("content");
                    for (int i = 0; i < contents.length(); i++) {
                        JSONObject content = contents.getJSONObject(i);
                        String text = content.getString("data");
                        updateContents.add(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog is offered only for a non-negative version code and only when
                // WelcomeActivity.isPlainFileName accepts the APK name.
                if(versionCode >= 0 && WelcomeActivity.isPlainFileName(apkFileName))
                    try {
                        showUpdateDialog(versionCode, versionName, apkFileName, orientation);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    private void showUpdateDialog(final int versionCode, String versionName, final String apkFileName, final String orientation) throws PackageManager.NameNotFoundException {
        // Compares against the installed versionCode: with installed 12 and remote 13 the dialog
        // appears; with 13 and 13 a toast reports the app is already the newest.
        int currentVersionCode = currentPackageInfo().versionCode;
        Logger.info("MainMenuActivity", "当前版本号" + currentVersionCode);
        Logger.info("MainMenuActivity", "远程升级版本号" + versionCode);
        if(currentVersionCode < versionCode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle(getString(R.string.str_find_new_version));
            View view = View.inflate(activityContext, R.layout.update_content, null);
            TextView tvVersionName = (TextView) view.findViewById(R.id.update_version);
            tvVersionName.setText(String.format(getString(R.string.str_is_update_the_new_version), versionName));
            ListView lstUpdate = (ListView) view.findViewById(R.id.update_content);
            // With an empty list no adapter is set, so the list area stays blank.
            if (updateContents.size() != 0) lstUpdate.setAdapter(new UpdateContentAdapter());
            builder.setView(view);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Two candidate locations are checked in order. A path relative to
                    // DIRECTORY_DOWNLOADS is installed without a version check. The Downloads
                    // folder under external storage is installed only if its versionCode matches
                    // the remote one.
                    File downloadsApk = new File(Environment.DIRECTORY_DOWNLOADS, apkFileName);
                    File sdCardApk = new File(new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS), apkFileName);
                    if (downloadsApk.exists()) {
                        if (canInstallApks())
                            installApk(downloadsApk.getPath());
                        else
                            openInstallSettings();
                    } else if (sdCardApk.exists()) {
                        if (isApkVersion(sdCardApk, versionCode)) {
                            if (canInstallApks())
                                installApk(sdCardApk.getPath());
                            else
                                openInstallSettings();
                        } else {
                            // A stale file, for example versionCode 12 when 13 is offered, is not
                            // installed; a fresh download starts off the UI thread and reports
                            // back through messageHandler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    UpdateDownloader.downloadUpdate(activityContext, messageHandler, apkFileName, orientation);
                                }
                            }).start();
                        }
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateDownloader.downloadUpdate(activityContext, messageHandler, apkFileName, orientation);
                            }
                        }).start();
                    }
                }
            });
            builder.show();
        } else {
            Toast.makeText(activityContext, R.string.str_already_newest_version, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean canInstallApks() {
        // Before Android O there is no per-app install permission, so true is returned and the
        // system installer handles the rest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return getPackageManager().canRequestPackageInstalls();
        else
            return true;
    }

    private void openInstallSettings() {
        Uri packageUri = Uri.parse("package:" + activityContext.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        // Opens the unknown-sources screen for this package; the outcome arrives in
        // onActivityResult with code 110.
        startActivityForResult(intent, 110);
    }

    private boolean isApkVersion(File apkFile, int versionCode) {
        boolean isVersionCodeCorrect = false;
        String filePath = apkFile.getPath();
        // getPackageArchiveInfo returns null for a file that cannot be parsed as an APK, which
        // yields false and so triggers a new download.
        PackageInfo apkPackageInfo = getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (apkPackageInfo != null) {
            if (versionCode == apkPackageInfo.versionCode)
                isVersionCodeCorrect = true;
        }
        return isVersionCodeCorrect;
    }

    private PackageInfo currentPackageInfo() throws PackageManager.NameNotFoundException {
        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        return pi;
    }

    /**
     * pressed true shows the highlighted icon; a release restores the normal icon and opens
     * MainActivity, and all other view ids are ignored.
     */
    private void handleEditorTouch(View v, boolean pressed) {
        switch (v.getId()) {
            case R.id.iv_tag_editor:
            case R.id.tv_tag_editor:
                if (pressed)
                    tagEditorIcon.setBackgroundResource(R.mipmap.tag_editor_click);
                else {
                    tagEditorIcon.setBackgroundResource(R.mipmap.tag_editor);
                    Intent intent = new Intent(activityContext, MainActivity.class);
                    activityContext.startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    private static boolean hasPermission(String permission) {
        // Static, but it reads the shared activityContext, so it works only after initViews has
        // assigned that field.
        return ContextCompat.checkSelfPermission(activityContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void installApk(String apkPathName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer screen run in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkPathName)), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void registerStatusReceiver() {
        //得到广播数据
        IntentFilter filter = new IntentFilter("action.connect.status");
        registerReceiver(statusReceiver, filter);
    }

    private void bindPrintService() {
        printConnection = new PrintServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        // Because the service is started as well as bound, it keeps running after unbindService in
        // releaseResources until something stops it.
        startService(intent);
        bindService(intent, printConnection, Context.BIND_AUTO_CREATE);
    }

    class PrintServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.verbose("MainMenuActivity","onServiceConnected() called");
            // Converts the binder into the AIDL proxy; every later call through it can throw
            // RemoteException.
            printService = GpService.Stub.asInterface(iBinder);
            try {
                printService.isUserExperience(true);
            } catch (RemoteException e) {
                Log.e("MainMenuActivity", "参加用户体验异常！", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.verbose("MainMenuActivity","onServiceDisconnected() called");
            // Android calls this only when the service connection is lost, not on unbindService,
            // so releaseResources can still see a non-null proxy.
            printService = null;
        }
    }

    /**
     * Returns the whole body with a newline after each line, or null when the status is not 200 or
     * an IOException occurs; it allows 1 second to connect and 2 seconds per read.
     */
    public String fetchText(String url) {
        StringBuilder data = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(2000);
            conn.setConnectTimeout(1000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                data = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                String content = null;
                while ((content = reader.readLine()) != null)
                    data.append(content + "\n");
            } else
                data = null;
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }
        return data == null ? null : data.toString();
    }

    /**
     * Reads updateContents directly, so the rows show the list as filled by the most recent update
     * check.
     */
    class UpdateContentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return updateContents.size();
        }

        @Override
        public Object getItem(int position) {
            return updateContents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = View.inflate(activityContext, R.layout.update_content_item, null);
            TextView tvContentUpdate = (TextView) root.findViewById(R.id.content_update);
            // Numbers rows from 1: position 0 holding text "A" is shown as "1、A".
            tvContentUpdate.setText((position + 1) + "、" + updateContents.get(position));
            return root;
        }
    }
}
