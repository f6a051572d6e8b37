/*
 * Application subclass that prepares process-wide state at startup. onCreate stores the
 * application context, creates the base storage folder, starts the exception collection service
 * and sets the HTTP timeout. It then hands database seeding, FTP field decryption and font-list
 * loading to a background thread, and afterwards configures analytics, StrictMode and crash and
 * hot-fix reporting. The static fields (connection flags, FTP host, port and credentials, print
 * mode) are shared with other classes. Code that reads the FTP fields can see null until that
 * thread has filled them.
 */
package utils;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import cn.finalteam.okhttpfinal.OkHttpFinal;
import cn.jpush.android.api.JPushInterface;

import com.gprinter.service.SendDeviceInfoThread;
import com.handset.normal.R;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.concurrent.ExecutorService;

import database.LabelDatabaseUtil;
import service.ExceptionCollectService;

public class App extends Application {

	public static boolean FIRST_FLAG = true;
	public String DEVICE_NAME;//设备名称
	public static String CONN_BLUETOOTH_NAME;//蓝牙名称
	public static boolean CONNECTED = false;//连接状态
	//线程池
	public static ExecutorService FULL_TASK_EXECUTOR;
	public static String PRINT_MODE = "";
	public static boolean isForeground = false;

	public static String FTP_SERVICE_IP;//FTP服务器地址
	public static int FTP_SERVICE_PORT;//端口号
	public static String FTP_TEM_PASSWORD;//FTP标签模板密码
	public static String FTP_TEM_USERNAME;//FTP标签模板用户名
	public static String FTP_ERROR_LOG_PASSWORD;//FTP异常日志密码
	public static String FTP_ERROR_LOG_USERNAME;//FTP异常日志服务器用户名
	public static String FTP_TEM_EN_USERNAME;

	/**
	 * Set in onCreate from getApplicationContext, so getContext returns null before onCreate has
	 * run.
	 */
	private static Context mContext;

	/**
	 * 获取应用上下文
	 *
	 * @return mContext
	 */
	public static Context getContext() {
		return mContext;
	}

	public static final int DISLINK = 0;//断开
	public static final int LINKING = 1;//连接中
	public static final int LINKED = 2;//已连接
	public String TITLE;
	public int linkState = DISLINK;//连接状态

	/**
	 * 初始化标签数据库
	 */
	private void initTscDb() {
		// Defaults below are put by array index, so this order fixes which value lands in which
		// column; index 11 (all_size) gets the joined label sizes.
		String[] columns = {"size", "gap", "gap_offset", "speed", "density", "shift", "reference_x",
				"reference_y", "print", "left_offset", "top_offset", "all_size", "tear", "cutter", "cash", "beep"};
		final Cursor cursor = LabelDatabaseUtil.query(this, "tscsetting", columns);
		// After moveToFirst, isAfterLast is true only for an empty result, so defaults are written
		// only into an empty table.
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {//无记录
			ContentValues cv = new ContentValues(12);
			cv.put(columns[0], 6);
			cv.put(columns[1], 2);
			cv.put(columns[2], 0);
			cv.put(columns[3], 3);
			cv.put(columns[4], 4);
			cv.put(columns[5], 0);
			cv.put(columns[6], 0);
			cv.put(columns[7], 0);
			cv.put(columns[8], 1);
			cv.put(columns[9], 0);
			cv.put(columns[10], 0);
			String[] str = getResources().getStringArray(R.array.array_label_size);
			Log.e("str.length", String.valueOf(str.length));
			StringBuilder sb = new StringBuilder(100);
			// Every size is followed by a bar, so sizes A and B are stored as A|B| with a trailing
			// separator.
			for (String s : str) {
				sb.append(s).append("|");
			}
			cv.put(columns[11], sb.toString());
			cv.put(columns[12], 2);
			cv.put(columns[13], 0);
			cv.put(columns[14], 0);
			cv.put(columns[15], 0);
			LabelDatabaseUtil.insert(this, "tscsetting", cv);
		}

		cursor.close();
	}

	/**
	 * 初始化小票数据库
	 */
	private void initEscDb() {
		String[] columns = {"width", "copy", "beep", "cash", "cutter"};
		final Cursor cursor = LabelDatabaseUtil.query(this, "escsetting", columns);
		// There is no moveToFirst here; a cursor with no rows reports isAfterLast from its start
		// position, so an empty table gets one row: width 58, one copy, the rest 0.
		if (cursor.isAfterLast()) {//无记录
			ContentValues cv = new ContentValues(1);
			cv.put(columns[0], 58);
			cv.put(columns[1], 1);
			cv.put(columns[2], 0);
			cv.put(columns[3], 0);
			cv.put(columns[4], 0);
			LabelDatabaseUtil.insert(this, "escsetting", cv);
		}

		cursor.close();
	}


	/**
	 * 初始化FTP信息
	 */
	private void initFtp() {
		// Every field is decrypted with the same key. If the port text is not a number, parseInt
		// throws; the loader thread catches that and still loads the font list.
		String KEY = "YOUR_FTP_KEY";
		byte[] keydata = KEY.getBytes();
		// Fields are filled in this order; if a decrypt or the port parse throws, every later
		// field keeps its earlier value, which is null, or 0 for the port, on first start.
		FTP_SERVICE_IP = new String(PermissionUtils2.decrypt(PermissionUtils2.hexToBytes("162871E70595BA4D6E5F07118ADFC7A7"), keydata));
		FTP_SERVICE_PORT = Integer.parseInt(new String(PermissionUtils2.decrypt(PermissionUtils2.hexToBytes("65CEEE144F568E23"), keydata)));
		FTP_TEM_PASSWORD = new String(PermissionUtils2.decrypt(PermissionUtils2.hexToBytes("E2D722448E1660CF181D662917CF41B5"), keydata));
		FTP_TEM_USERNAME = new String(PermissionUtils2.decrypt(PermissionUtils2.hexToBytes("E2ED70ED03E4ECD423FC5FEC80B9FC54"), keydata));
		FTP_ERROR_LOG_PASSWORD = new String(PermissionUtils2.decrypt(PermissionUtils2.hexToBytes("365D8C40489470729D31F00AB245DBAC"), keydata));
		FTP_ERROR_LOG_USERNAME = new String(PermissionUtils2.decrypt(PermissionUtils2.hexToBytes("364D05FB79F4EF1B17801AF12DF787D2"), keydata));
		FTP_TEM_EN_USERNAME = new String(PermissionUtils2.decrypt(PermissionUtils2.hexToBytes("E2ED70ED03E4ECD4B4EDE058AAE1F66B"), keydata));
	}

	private void startExceptionCollectService() {
		startService(new Intent(this, ExceptionCollectService.class));
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The platform calls this before onCreate, and the super call comes first so the base
		// context is attached when the hot-fix install runs.
		super.attachBaseContext(base);
		// 安装tinker
		Beta.installTinker();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		JPushInterface.setDebugMode(true);

		JPushInterface.init(this);

		// Assigned before the init thread starts, so that thread passes a non-null context to
		// FontInfoLoader.
		mContext = getApplicationContext();
		File dir = new File(StoragePaths.BASE_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}

		startExceptionCollectService();


		DEVICE_NAME = "";
		CONN_BLUETOOTH_NAME = "";
		// Global client settings with a 2000 ms timeout; FileDownloader builds its own client and
		// does not use them.
		new OkHttpFinal.Builder()
				.setTimeout(2000L)
				.build()
				.init();

		//加载资源与其他杂项

		new Thread(new Runnable() {
			@Override
			public void run() {
				//初始化小票和标签数据库  获取资源初始化FTP信息
				try {
					// The three calls share one try block, so a RuntimeException from initEscDb
					// also skips initTscDb and initFtp, and one from initTscDb skips initFtp.
					initEscDb();
					initTscDb();
					initFtp();
				} catch (RuntimeException e) {
					Log.e("App", "settings or FTP values not loaded", e);
				}
				FontInfoLoader.loadFontInfo(getContext());
			}
		}, "App-init").start();
		SendDeviceInfoThread.isChecked(true);

		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		setStrictMode();

		//腾讯Bugly
		Beta.enableHotfix = true;
		// 是否自动下载补丁
		Beta.canAutoDownloadPatch = true;
		// 是否提示用户重启
		Beta.canNotifyUserRestart = true;
		// 是否自动合并补丁
		Beta.canAutoPatch = true;

		Bugly.init(this, "YOUR_BUGLY_APP_ID", true);

	}


	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void setStrictMode() {
		// The thread policy covers only the calling main thread, and permitAll stops it reporting
		// disk or network use; the VM policy detects every check and only logs.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
	}
}
