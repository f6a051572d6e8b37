/*
 * Runs the settings screen. It wires each row to its action: printer connection, print algorithm,
 * print direction, fonts, restore defaults, share, contact, cache clearing and online update. A
 * container shows the receipt (ESC) or label (TSC) settings fragment, chosen by the
 * "connect_type_position" preference, and a preference listener keeps the row labels and the
 * fragment in step with later changes. The update path runs from checkOnlineUpdate, which fetches
 * release JSON and fills updateContents, to checkUpdate, which compares version codes and offers a
 * dialog. The dialog then either installs an archive already on disk or downloads one on a
 * background thread, and the handler installs it when message 135 arrives. The static guide
 * helpers use the static activityContext and backButton, so initViews must have run before they
 * are called.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.BaseHttpRequestCallback;
import cn.finalteam.okhttpfinal.HttpRequest;

import com.google.gson.Gson;
import com.handset.normal.R;

import app.net.UpdateDownloader;

import database.LabelDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Update;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.Guide;
import tool.GuideBuilder;
import tool.Logger;

import ui.helper.CacheCleaner;
import ui.helper.FirstRunState;
import ui.helper.GuideViewProvider;
import ui.helper.TextFileWriter;
import ui.dialog.DialogHelper;
import ui.fragment.EscSettingFragment;
import ui.fragment.TscSettingFragment;

import utils.App;
import utils.FileUtils;
import utils.PermissionUtils2;
import utils.PrinterParameterUtils;
import utils.StoragePaths;

/**
 * Implements the preference listener so that choices made elsewhere update this screen. The
 * listener is registered in initListeners and unregistered in releaseResources, so those two calls
 * must stay paired.
 */
public class CustomActivity extends RootActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private LayoutInflater layoutInflater;

    private LinearLayout printModelLayout;

    private TextView printModelText;

    private TextView stateText;

    private LinearLayout printerTypeLayout;

    private TextView printerTypeText;

    private TextView printerDirectionText;
    private LinearLayout printerDirectionLayout;
    private LinearLayout fontManagerLayout;

    /**
     * Both fragments are created in initViews, and restoreDefaults swaps tscSettingFragment for a
     * fresh instance after removing the old one.
     */
    private Fragment escSettingFragment;
    private Fragment tscSettingFragment;

    /**
     * Static, so it holds the most recently shown guide from any instance; showGuideView also
     * copies it into FirstRunState.currentGuide.
     */
    private static Guide guideView;

    private App app;

    /**
     * Static so that showBackGuide and the handler's message 999 can reach it; it points at the
     * view from the last instance that ran initViews.
     */
    private static Button backButton;

    private LinearLayout printerLayout;

    private LinearLayout restoreLayout;

    private LinearLayout shareLayout;

    private LinearLayout updateLayout;

    private LinearLayout contactUsLayout;

    private LinearLayout clearCacheLayout;

    private static final String TAG = CustomActivity.class.getSimpleName();

    /**
     * Filled in onSuccess and read live by UpdateContentAdapter. It is created at the end of
     * initViews, so the update row's listener can only reach it after initViews returns.
     */
    private List<String> updateContents;

    /**
     * The scroll view's touch listener returns this value, so true swallows touches and stops
     * scrolling while the first-run guide is up; it is set to true just before that guide is
     * shown.
     */
    public static boolean touchConsumed = true;

    /**
     * Position 0 shows the receipt fragment and position 1 the label fragment; any other value
     * leaves the container as it is. commit() is asynchronous, so the swap happens on a later pass
     * of the main thread.
     */
    private void switchFragment(int type) {
        switch (type) {
            case 0:
                getFragmentManager().beginTransaction().replace(R.id.fl_mode_container, escSettingFragment).commit();
                break;
            case 1:
                getFragmentManager().beginTransaction().replace(R.id.fl_mode_container, tscSettingFragment).commit();
                break;
        }
    }

    /**
     * Offers an update only when the remote code is higher: an installed 12 against a remote 13
     * opens the dialog, while 12 against 12 (or lower) shows the "already newest" toast.
     * NameNotFoundException can only come from currentPackageInfo.
     */
    private void checkUpdate(final int versionCode, String versionName, final String apkName, final String url) throws PackageManager.NameNotFoundException {

        int currentVersion = currentPackageInfo().versionCode;
        Logger.debug(TAG, "当前版本号" + currentVersion);
        Logger.debug(TAG, "远程升级版本号" + versionCode);
        Logger.debug(TAG, "新版本名字" + apkName);

        if (currentVersion < versionCode) {
            final AlertDialog.Builder updateDialog = new AlertDialog.Builder(activityContext);
            updateDialog.setTitle(getString(R.string.str_find_new_version));

            View view = View.inflate(activityContext, R.layout.update_content, null);
            TextView updateVersion = (TextView) view.findViewById(R.id.update_version);
            updateVersion.setText(String.format(getString(R.string.str_is_update_the_new_version), versionName));
            final ListView updateContentLst = (ListView) view.findViewById(R.id.update_content);
            // The adapter reads updateContents when the list draws, and onSuccess fills that list
            // before calling here, so the dialog shows the freshly parsed notes.
            updateContentLst.setAdapter(new UpdateContentAdapter());
            updateDialog.setView(view);

            updateDialog.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // downloadFile is a relative path made only from the directory name and
                    // apkName, so it resolves against the process working directory;
                    // myDownloadFile is rooted at external storage.
                    final File downloadFile = new File(Environment.DIRECTORY_DOWNLOADS, apkName);
                    final File myDownloadFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS), apkName);

                    // The relative file is installed without a version check. The external-storage
                    // file is installed only if its version code equals the offered one; otherwise
                    // the archive is downloaded again. In every install branch, canInstallPackages
                    // decides between installing and opening the permission screen.
                    if (downloadFile.exists()) {
                        if (canInstallPackages()) {
                            installApk(downloadFile.getPath());
                        } else {
                            openUnknownSourceSettings();
                        }

                    } else if (myDownloadFile.exists()) {
                        if (isArchiveVersion(myDownloadFile, versionCode)) {
                            if (canInstallPackages()) {
                                installApk(myDownloadFile.getPath());
                            } else {
                                openUnknownSourceSettings();
                            }
                        } else {
                            // The download runs off the main thread. It hands back through
                            // handler, and the install continues there once the downloader sends
                            // message 135.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    UpdateDownloader.downloadUpdate(activityContext, handler, apkName, url);
                                }
                            })
                            .start();
                        }
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateDownloader.downloadUpdate(activityContext, handler, apkName, url);
                            }
                        })
                        .start();
                    }

                }
            });
            updateDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            updateDialog.show();
        } else {
            Toast.makeText(activityContext, R.string.str_already_newest_version, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refuses to launch the installer unless the archive's signatures match this app's. A matching
     * archive is opened with ACTION_VIEW and the archive MIME type. NEW_TASK starts the installer
     * in its own task and NO_HISTORY keeps it off the back stack.
     */
    private void installApk(String path) {
        if (!isSignedLikeCurrentApp(path)) {
            Toast.makeText(activityContext, getString(R.string.str_check_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(path)));
        // setDataAndType is used because setData alone would clear the type; this call replaces
        // the data from the constructor and sets the MIME type together.
        intent.setDataAndType(Uri .fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Compares the signing certificates of the archive and of the installed package. It returns
     * false when the archive can't be parsed, when either side has no signatures, when the counts
     * differ, or when any exception is thrown.
     */
    private boolean isSignedLikeCurrentApp(String archivePath) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            Signature[] archiveSignatures = archiveInfo.signatures.clone();
            Signature[] installedSignatures = installedInfo.signatures.clone();
            // Equal length plus containsAll amounts to set equality when neither array repeats an
            // entry: installed [A, B] against archive [B, A] passes because order is ignored,
            // while [A] against [B] fails.
            if (archiveSignatures.length != installedSignatures.length) {
                return false;
            }
            return Arrays.asList(installedSignatures).containsAll(Arrays.asList(archiveSignatures));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the archive parses and its versionCode equals the given one. An
     * unparsable file yields false, so the caller downloads again.
     */
    private boolean isArchiveVersion(File file, int versionCode) {

        String archiveFilePath = file.getPath();
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(archiveFilePath,
                PackageManager.GET_ACTIVITIES);
        boolean result = false;

        if (packageInfo != null) {

            if (versionCode == packageInfo.versionCode) {
                return true;
            }else {
                return false;
            }
        }

        return result;
    }

    /**
     * Fills the shared FirstRunState guide settings, with a left arrow, no cancel button and the
     * guide below the target, then points the guide at the back button. activityContext and
     * backButton must already be set by initViews.
     */
    public static void showBackGuide() {
        FirstRunState.guideText = activityContext.getString(R.string.click_back);
        FirstRunState.imageRes = R.mipmap.left_arrow;
        FirstRunState.layoutRes = R.layout.first_cancel;
        FirstRunState.padding = 20;
        FirstRunState.yOffset = 30;
        FirstRunState.cancelVisible = false;
        FirstRunState.gravity = Guide.BELOW;
        FirstRunState.xOffset = 32;
        showGuideView(backButton);
    }

    /**
     * Writes the text "true" to "two_inch_first.bin" under StoragePaths.DATA_DIR; the restore
     * confirmation calls it before wiping the defaults.
     */
    public static void markFirstGuideShown() {
        TextFileWriter.writeFile(StoragePaths.DATA_DIR, "two_inch_first.bin", "true");
    }



    /**
     * Handler(Callback) binds to the looper of the thread that builds this field, which is the
     * main thread during activity creation, so messages from the download thread are handled on
     * the UI thread. Returning false also passes each message on to the Handler's own
     * handleMessage.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                // Clears MainActivity's canvas and then clicks back in code, which runs
                // returnToMain.
                case 999:

                    MainActivity.clearCanvas();
                    backButton.performClick();

                    break;

                // 下载完成，msg.obj 为安装包路径
                case 135:
                    if (canInstallPackages()) {
                        installApk((String)msg.obj);
                    } else {
                        openUnknownSourceSettings();
                    }
                    break;
            }

            return false;
        }
    });



    /**
     * Back button and the system back key both come here, so both reopen MainActivity with
     * "from_setting" set to true and close this screen.
     */
    private void returnToMain() {

        Intent intentBack = new Intent(activityContext, MainActivity.class);
        intentBack.putExtra("from_setting", true);
        activityContext.startActivity(intentBack);
        finish();

    }

    /**
     * Cancel does nothing. Continue runs markFirstGuideShown, restoreDefaults and goWelcome in
     * that order; goWelcome finishes this activity, so the reset and its fragment swap run first.
     */
    private void confirmRestore() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.str_careful))//设置对话框标题
                .setIcon(R.drawable.ic_info_black_24dp)
                .setMessage(getString(R.string.str_careful_message))//设置显示的内容
                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {//添加返回按钮

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {//响应事件

                        markFirstGuideShown();
                        restoreDefaults();

                        goWelcome();

                    }

                })
                .show();

    }

    private void openShare() {
        Intent intentShare = new Intent(this, ShapeAppActivity.class);
        startActivity(intentShare);
    }

    private void openContactUs() {
        Intent intentCompanyWeb = new Intent(activityContext, CompanyWebActivity.class);
        startActivity(intentCompanyWeb);
    }

    private void clearCache() {
        CacheCleaner.clearCache(getApplicationContext());
        Toast.makeText(activityContext, getString(R.string.str_all_clear), Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the Receipt, CustomLabel and Template folders under the printer directory, then
     * clears the whole preferences file. A toast reports whether commit() wrote the cleared file.
     */
    private void restoreDefaults() {
        //删除打印记录
        FileUtils.deleteFile(PrinterParameterUtils.getGprinterDir(activityContext) + File.separator + "Receipt");

        //删除自定义模板记录
        FileUtils.deleteFile(PrinterParameterUtils.getGprinterDir(activityContext) + File.separator + "CustomLabel");
        //删除普通模板记录
        FileUtils.deleteFile(PrinterParameterUtils.getGprinterDir(activityContext) + File.separator + "Template");

        //清除shared_prefs
        boolean committed = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().clear().commit();
        if (committed) {
            Toast.makeText(app, getString(R.string.str_restore_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(app, getString(R.string.str_restore_fail), Toast.LENGTH_SHORT).show();
        }

        // The cleared file no longer has the key, so the default 1 applies and the label printer
        // type is shown after a restore.
        int connectTypePosition = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("connect_type_position", 1);
        printerTypeText.setText(getResources().getTextArray(R.array.printer_type)[connectTypePosition]);

        // the shown label fragment writes its fields back when it stops, so it goes before the reset
        getFragmentManager().beginTransaction().remove(tscSettingFragment).commit();
        // commit() is asynchronous, so this runs the removal now. The fragment's write-back then
        // lands before resetTscSettings, instead of landing later and overwriting the fresh
        // defaults.
        getFragmentManager().executePendingTransactions();
        resetTscSettings();
        // A new instance is made so that switchFragment adds a fragment that was never removed,
        // not the one just taken out.
        tscSettingFragment = TscSettingFragment.newInstance();
        switchFragment(connectTypePosition);

    }

    /**
     * Opens WelcomeActivity, finishes the editor if it is open, and closes this screen, so the app
     * restarts from the welcome flow.
     */
    private void goWelcome() {
        //打开启动界面
        Intent intentWelcome = new Intent(activityContext, WelcomeActivity.class);
        startActivity(intentWelcome);
        if (MainActivity.instance != null) { // the editor is not open when settings came from the state or template screen
            MainActivity.instance.finish();
        }
        finish();
    }

    /**
     * Overwrites the label settings table with fixed defaults; the 12 given to ContentValues is
     * only its starting capacity, and all 16 keys are put.
     */
    private void resetTscSettings() {
        String tscsetting[] = {"size", "gap", "gap_offset", "speed", "density", "shift", "reference_x", "reference_y", "print", "left_offset", "top_offset",
                "all_size", "tear", "cutter", "cash", "beep"};
        LabelDatabaseHelper dbHelper = new LabelDatabaseHelper(activityContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues(12);

        values.put(tscsetting[0], 6);
        values.put(tscsetting[1], 2);
        values.put(tscsetting[2], 0);

        values.put(tscsetting[3], 3);
        values.put(tscsetting[4], 4);
        values.put(tscsetting[5], 0);

        values.put(tscsetting[6], 0);
        values.put(tscsetting[7], 0);
        values.put(tscsetting[8], 1);

        values.put(tscsetting[9], 0);
        values.put(tscsetting[10], 0);

        //把数组换成字符串
        String size[] = getResources().getStringArray(R.array.array_label_size);
        Log.e("str.length", String.valueOf(size.length));
        StringBuilder sb = new StringBuilder(100);

        // Joins every label-size entry with "|" and keeps a trailing separator: the two entries
        // "a" and "b" give "a|b|".
        for (String li : size) {
            sb.append(li);
            sb.append("|");
        }


        values.put(tscsetting[11], sb.toString());

        values.put(tscsetting[12], 2);
        values.put(tscsetting[13], 0);
        values.put(tscsetting[14], 0);
        values.put(tscsetting[15], 0);
        //更新数据库
        db.update("tscsetting", values, null, null);
        // The database is closed before its helper, and both are opened and closed within this one
        // call.
        db.close();

        dbHelper.close();
    }

    private void checkOnlineUpdate() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        HttpRequest.get("http://updates.example/AppOTA/GpLabelVersion.json", new BaseHttpRequestCallback() {

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                Log.e("=>", "onErrorResponse");
                Toast.makeText(getApplicationContext(),getString(R.string.str_check_fail),Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onSuccess(Object t) {

                int versionCode = 0;
                String versionName = "";
                String apkName = "";
                String url = "";

                Update update = new Gson().fromJson(t.toString(), Update[].class)[0];
                // A non-numeric verCode throws here, and this line sits outside both try blocks.
                versionCode = Integer.valueOf(update.getVerCode());
                versionName = update.getVerName();
                apkName = update.getApkname();
                // The download URL is picked from the orientation map using the key held in the
                // update_version_orientation string resource.
                url = update.getOrientation().get(getString(R.string.update_version_orientation));

                try {
                    // Clearing first keeps old notes from a previous check out of the dialog. If
                    // parsing fails partway, the entries added so far stay, and the dialog still
                    // opens.
                    updateContents.clear();
                    JSONArray jsonArray = new JSONArray(t.toString());
                    JSONObject tmpObject = jsonArray.getJSONObject(0);
                    JSONArray contentsJsonArray = tmpObject.getJSONArray("content");

                    for (int i = 0; i < contentsJsonArray.length(); i ++) {
                        tmpObject = contentsJsonArray.getJSONObject(i);
                        updateContents.add(tmpObject.getString("data"));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The dialog is offered only when the code is non-negative and apkName passes
                // WelcomeActivity.isPlainFileName. apkName is later joined to the download
                // directory to form a file path.
                if(versionCode >= 0 && WelcomeActivity.isPlainFileName(apkName)){
                    try {
                        System.out.println("???? url = " + url);

                        checkUpdate(versionCode,versionName,apkName,url);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }

    /**
     * Flags 0 are enough because only versionCode is read; the method throws if this package can't
     * be found.
     */
    private PackageInfo currentPackageInfo() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        return packageManager.getPackageInfo(getPackageName(), 0);
    }

    // 判断是否允许安装应用，8.0以下默认允许
    private boolean canInstallPackages() {
        // On API 26 and later, asks the package manager whether the user has let this app request
        // installs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0(API 26)
            boolean canRequest = getPackageManager().canRequestPackageInstalls();
            return canRequest;
        }

        return true;
    }


    /**
     * Opens the unknown-sources setting page for this package under request code 109, which
     * onActivityResult handles.
     */
    private void openUnknownSourceSettings() {
        Uri packageUri = Uri.parse("package:" + activityContext.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        startActivityForResult(intent, 109);
    }

    /**
     * Builds an overlay around the given view with alpha 200, corner radius 20 and dismiss on
     * touch. Dismissing it clears the "first_setting_printType" step and may start the next step.
     * The guide reads its text, image and layout from the FirstRunState fields the caller set just
     * before.
     */
    public static void showGuideView(View view) {
        GuideBuilder guideBuilder = new GuideBuilder();
        guideBuilder.setTargetView(view).setAlpha(200).setCorner(20).setOverlayTarget(false).setAutoDismiss(true);
        guideBuilder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                //自动弹出下一个引导界面
                FirstRunState.clearCheck("first_setting_printType");
                try {
                    if (MainActivity.getPrinterCommandType() == 0) {
                        // The next step starts only when every earlier first-run flag is cleared
                        // and the receipt-width step, or the label-size step at the next branch,
                        // is still pending.
                        if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth") && !FirstRunState.isChecked("first_bluetooth_connected") && !FirstRunState.isChecked("first_connected_back") && !FirstRunState.isChecked("first_setting") && !FirstRunState.isChecked("first_setting_printType") && FirstRunState.isChecked("first_setting_receipt_width")) {
                            EscSettingFragment.showGuideStep(activityContext);
                        }
                    } else if (MainActivity.getPrinterCommandType() == 1) {
                        if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth") && !FirstRunState.isChecked("first_bluetooth_connected") && !FirstRunState.isChecked("first_connected_back") && !FirstRunState.isChecked("first_setting") && !FirstRunState.isChecked("first_setting_printType") && FirstRunState.isChecked("first_setting_label_size")) {
                            TscSettingFragment.showGuideStep(activityContext, 1);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        guideBuilder.addComponent(new GuideViewProvider());
        guideView = guideBuilder.createGuide();
        guideView.setCheckLocation(false);
        // The cast assumes activityContext is an Activity; initViews sets it to this screen.
        guideView.show((Activity) activityContext);
        FirstRunState.currentGuide = guideView;
    }

    /**
     * Sets activityContext first because the static guide helpers and the listeners below use it.
     * It then binds rows, creates both fragments, fills the labels from preferences, shows the
     * fragment and may start the guide. updateContents is created last.
     */
    @Override
    public void initViews() {
        activityContext = this;
        setContentView(R.layout.activity_mine);
        app = (App) getApplication();
        layoutInflater = LayoutInflater.from(activityContext);
        printerTypeLayout = (LinearLayout) findViewById(R.id.printer_type);
        printModelLayout = (LinearLayout) findViewById(R.id.ll_print_model);
        printModelText = (TextView) findViewById(R.id.tv_print_model);
        printerTypeText = (TextView) findViewById(R.id.printer_type_str);
        printerDirectionText = (TextView) findViewById(R.id.printer_direction_str);
        printerDirectionLayout = (LinearLayout) findViewById(R.id.printer_direction);
        fontManagerLayout = (LinearLayout)findViewById(R.id.fontManager);
        backButton = (Button) findViewById(R.id.back);
        printerLayout = (LinearLayout) findViewById(R.id.printer);
        restoreLayout = (LinearLayout) findViewById(R.id.restore);
        shareLayout = (LinearLayout) findViewById(R.id.share);
        updateLayout = (LinearLayout) findViewById(R.id.update);
        contactUsLayout = (LinearLayout) findViewById(R.id.contact_us);
        clearCacheLayout = (LinearLayout) findViewById(R.id.clear_cache);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                returnToMain();

            }
        });

        restoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmRestore();
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShare();
            }
        });

        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactUs();
            }
        });

        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later, the check runs only when PermissionUtils2 confirms storage
                // write access, with codes 100 and 104; otherwise a permission dialog explains the
                // need. Older versions show a "checking" toast and check directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (PermissionUtils2.checkPermission(CustomActivity.this, getString(R.string.str_write_storage), 100, 104, "android:write_external_storage", new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                        checkOnlineUpdate();
                    } else {
                        DialogHelper.showPermissionDialog(CustomActivity.this, getString(R.string.str_write_storage), 104);
                    }

                } else {
                    Toast.makeText(activityContext, R.string.str_checing_for_update, Toast.LENGTH_SHORT).show();
                    checkOnlineUpdate();
                }

            }
        });


        escSettingFragment = EscSettingFragment.newInstance();
        tscSettingFragment = TscSettingFragment.newInstance();

        // apply() updates the in-memory preferences at once, so the read just below sees 1 and the
        // label fragment and label type are always shown on entry.
        activityContext.getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).edit().putInt("connect_type_position", 1).apply();

        int connectTypePosition = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("connect_type_position", 0);
        printerTypeText.setText(getResources().getTextArray(R.array.printer_type)[connectTypePosition]);

        // Stored indexes are used directly as array positions, so each saved value must stay
        // within its resource array's bounds.
        int printAlgorithm = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("algorithm", 0);
        printModelText.setText(getResources().getTextArray(R.array.str_print_algorithm_array)[printAlgorithm]);

        //设置打印方向
        int printDirection = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("print_direction", 0);
        printerDirectionText.setText(getResources().getTextArray(R.array.direction_selector)[printDirection]);

        switchFragment(connectTypePosition);

        //启动引导
        if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth") && !FirstRunState.isChecked("first_bluetooth_connected") && !FirstRunState.isChecked("first_connected_back") && !FirstRunState.isChecked("first_setting")) {
            if (FirstRunState.isChecked("first_setting_printType")) {
                // Posting delays the guide until the row has been laid out, so the overlay can
                // find its position on screen.
                printerTypeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            touchConsumed = true;

                            if (MainActivity.getPrinterCommandType() == 0) {
                                FirstRunState.guideText = getString(R.string.print_receipt_explanation);
                            } else {
                                FirstRunState.guideText = getString(R.string.print_label_explanation);
                            }

                            FirstRunState.imageRes = R.mipmap.top_arrow;
                            FirstRunState.layoutRes = R.layout.first_cancel;
                            FirstRunState.padding = 20;
                            FirstRunState.yOffset = 0;
                            FirstRunState.cancelVisible = true;
                            FirstRunState.gravity = Guide.BELOW;
                            FirstRunState.xOffset = 32;
                            showGuideView(printerTypeLayout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The touch listener is installed even if showing the guide threw; while
                        // touchConsumed is true, the scroll view ignores touches.
                        findViewById(R.id.setScroll).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return touchConsumed;
                            }
                        });

                    }
                });
            }
        }

        updateContents = new ArrayList<String>();

    }

    /**
     * Registers the preference listener and wires the remaining rows. The printer row uses request
     * code 100, and onActivityResult refreshes the type label and fragment when it returns. The
     * algorithm and direction pickers pass codes 9 and 110 to DialogHelper, which handles what the
     * choice does.
     */
    @Override
    public void initListeners() {

        //注册shared_prefs的监听事件
        getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        printerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, PrinterConActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        printModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CharSequence array[] = getResources().getTextArray(R.array.str_print_algorithm_array);

                DialogHelper.showConnectTypeDialog(activityContext, 9, array, getString(R.string.str_print_algorithm), getString(R.string.cancel), null);
            }
        });

        printerDirectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence array[] = getResources().getTextArray(R.array.direction_selector);

                DialogHelper.showConnectTypeDialog(activityContext, 110, array, getString(R.string.str_print_direction), getString(R.string.cancel), null);
            }
        });

        fontManagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activityContext, FontManagementActivity.class));
            }
        });

    }

    @Override
    public void releaseResources() {

        getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every returning request refreshes the printer type label and fragment from preferences,
        // defaulting to position 1, before the request-specific handling.
        int connectTypePosition = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("connect_type_position", 1);
        printerTypeText.setText(getResources().getTextArray(R.array.printer_type)[connectTypePosition]);
        switchFragment(connectTypePosition);

        // After the unknown-sources screen returns OK, installs the archive named "GpLabel.apk"
        // from external Downloads if it exists, still behind the signature check; a cancelled
        // result shows a toast asking to enable the permission.
        if (requestCode == 109) {
            if (resultCode == RESULT_OK) {
                File downloadFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_DOWNLOADS), "GpLabel.apk");
                if (downloadFile.exists()) {
                    Log.i("Sam", "文件存在");
                    installApk(downloadFile.getPath());
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(activityContext, "请先开启权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }

    @Override
    protected void onResume() {
        super.onResume();

        stateText = (TextView) findViewById(R.id.tv_state);
        if (app.linkState == 2) {
            stateText.setText(getResources().getString(R.string.connected));
        } else {
            stateText.setText(getResources().getString(R.string.not_con));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.info("Sam", "key = " + key);
        if (key == null) { // clear() (restore defaults) reports no key
            return;
        }
        switch (key) {
            case "connect_type_position":
                int connectTypePosition = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("connect_type_position", 1);
                printerTypeText.setText(getResources().getTextArray(R.array.printer_type)[connectTypePosition]);

                switchFragment(connectTypePosition);
                break;

            case "algorithm":
                int printAlgorithm = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("algorithm", 0);
                printModelText.setText(getResources().getTextArray(R.array.str_print_algorithm_array)[printAlgorithm]);
                break;
            case "print_direction":
                int printDirection = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("print_direction", 0);
                printerDirectionText.setText(getResources().getTextArray(R.array.direction_selector)[printDirection]);
                break;
            default:
                break;
        }
    }


    /**
     * Serves the release notes from updateContents. getView inflates a new row every time instead
     * of reusing convertView.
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

            convertView = View.inflate(activityContext, R.layout.update_content_item, null);

            TextView contentUpdate= (TextView)convertView.findViewById(R.id.content_update);
            // The addition runs left to right, so position 2 gives 3 before the text is joined, as
            // "3、" followed by the note.
            contentUpdate.setText(position + 1 + "、" + updateContents.get(position));
            return convertView;
        }
    }

}
