package ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.gprinter.aidl.GpService;
import com.handset.normal.R;

import app.net.FtpManager;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import model.FontModel;
import model.PrinterParameter;
import model.TmpData;
import model.UnitEntity;

import service.NetworkService;

import ui.view.DragTable;
import ui.view.MLinearLayout;

import utils.App;
import utils.FontInfoLoader;
import utils.MessageUtils;
import utils.PermissionUtils;
import utils.PrinterModeUtils;
import utils.StoragePaths;
import utils.ThreadPool;

public class MainActivity extends FragmentActivity implements View.OnClickListener, PageOneFragment.OnOptionClickListener {

    public static Context appContext;
    private App app;

    //UI组件

	private ImageButton imageButton;

    public  TableChangeAdapter tableAdapter;


    //连接模块
    public String bluetoothAddress;
    public String bluetoothName;

    //数据管理
    private PrinterServiceConnection printerConnection;
    public List<DataItem> cells = new ArrayList<>();
    public List<DataItem> items = new ArrayList<>();
    private List<String> fileNames;


    //标识符
    private int columnCount;
    private boolean uploading = false;

    private MLinearLayout mainLayout;
    private LinearLayout rightPanel;
    private LinearLayout leftPanel;
    private static AbsoluteLayout canvasLayout;

    private ThreadPool dataManager;

    public static class DataItem {
        public int number;
        public String text;

        public DataItem(int number, String text) {
            this.number = number;
            this.text = text;
        }
    }

    public void showTableDialog(int rows, int columns, List<TextView> textViews, DragTable dragTable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        View view = View.inflate(appContext, R.layout.activity_changetable_item, null);
        Spinner spinner = (Spinner) view.findViewById(R.id.tableRow);
        uploadListView = (ListView) view.findViewById(R.id.tableData);

        List<String> rowList = new ArrayList<>();
        // Every cell goes into cells in row-major order and is numbered from 1, so 2 rows by 3
        // columns gives numbers 1 to 6; textViews must hold at least rows * columns views.
        for (int i = 0; i < rows * columns; i++) cells.add(new DataItem(i + 1, textViews.get(i).getText().toString().trim()));
        for (int i = 0; i < rows; i++) rowList.add("第" + (i + 1) + "行");
        // The list starts out showing the first row only: with 3 columns it gets the cells
        // numbered 1 to 3, shared with cells, so edits made through items also reach cells.
        for (int i = 0; i < columns; i++) items.add(cells.get(i));

        columnCount = columns;
        // The constructor takes changeColumn before changeIndex, so 0 lands in changeColumn and
        // the column count in changeIndex.
        tableAdapter = new TableChangeAdapter(items, 0, columns);
        uploadListView.setAdapter(tableAdapter);
        uploadListView.setOnItemClickListener(itemClickListener);

        ArrayAdapter adapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, rowList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(itemSelectedListener);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Texts are copied back by position, so textViews and cells must line up index for
                // index, as built above.
                for (int i = 0; i < textViews.size(); i++) textViews.get(i).setText(cells.get(i).text);
                dragTable.setTextClick(textViews);
            }
        });
        builder.show();
    }

    public void uploadTimeData(final int index, final String fileName) {

    	
        File file = new File(StoragePaths.BASE_DIR + File.separator + "timeData" + File.separator + fileName + ".png");
        if (file.exists()) file.delete();
        // Work is only queued while uploading is set; the task clears it again only once the
        // dedicated PNG exists.
        if (uploading) {
            dataManager.enqueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        ftpClient = FtpManager.getInstance(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD, App.FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
                        ftpClient.setHandler(messageHandler);
                        // The .plist is sent before the .png, each with its own last flag.
                        ftpClient.uploadFileToDir(fileNames.get(index), StoragePaths.DEDICATED_DIR + File.separator + fileName + ".plist", printerType.toString(), false);
                        ftpClient.uploadFileToDir(fileNames.get(index), StoragePaths.DEDICATED_DIR + File.separator + fileName + ".png", printerType.toString(), true);

                        OkHttpClient client = new OkHttpClient();
                        File file = new File(StoragePaths.DEDICATED_DIR + File.separator + fileName + ".png");
                        if (file.exists()) {
                            System.out.println("文件存在，准备上传");
                            client.newBuilder()
                                    .connectTimeout(60, TimeUnit.SECONDS)
                                    .readTimeout(100, TimeUnit.SECONDS)
                                    .writeTimeout(60, TimeUnit.SECONDS)
                                    .build();

                            MultipartBody.Builder mb = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM);
                            mb.addFormDataPart("user_photo", file.getName(),
                                    RequestBody.create(MediaType.parse("image/png"), file));

                            String POST_URL1 = "http://upload.example/php/uploadImage.php";

                            try {
                                RequestBody fileBody = mb.build();
                                Request request = new Request
                                        .Builder()
                                        .url(POST_URL1).post(fileBody).addHeader("charset", "utf-8")
                                        .build();
                                Response response = client.newCall(request).execute();
                                // Message 1024 goes out only for a 2xx response; a failed call or
                                // exception sends nothing.
                                if (response.isSuccessful()) messageHandler.obtainMessage(1024).sendToTarget();
                            } catch (Exception ignored) {}
                            // Cleared after the HTTP attempt whether or not it succeeded.
                            uploading = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private ListView uploadListView;

    /**
     * Shows each item as its number followed by its text; getItem and getItemId carry no data.
     */
    class TableChangeAdapter extends BaseAdapter {

        List<DataItem> items;
        int changeIndex;
        int changeColumn;

        public TableChangeAdapter(List<DataItem> items, int changeColumn, int changeIndex) {
            this.items = items;
            this.changeIndex = changeIndex;
            this.changeColumn = changeColumn;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup arg2) {
            // A new row view is inflated on every call, and convertView is never reused.
            View surviewOne = View.inflate(appContext, R.layout.activity_tablechange_item, null);
            TextView data_num = (TextView) surviewOne.findViewById(R.id.data_num);
            TextView data_change = (TextView) surviewOne.findViewById(R.id.data_change);
            data_num.setText(items.get(position).number + ":");
            data_change.setText(items.get(position).text);
            return surviewOne;
        }
    }

    /**
     * Lists the names in fileNames, one row each, by position.
     */
    class UploadFileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup arg2) {
            View surviewOne = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
            TextView file_name = (TextView) surviewOne.findViewById(R.id.UploadFileName);
            file_name.setText(fileNames.get(position));
            return surviewOne;
        }
    }

    private String[] permissions = new String[]{
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    //字体模块
    public static List<FontModel> fontList = new ArrayList<>();


    /**
     * Rebuilds the shared static font list: built-in fonts first, then downloaded ones.
     */
    public void loadFonts(List<TmpData> fontInfo) {
        fontList.clear();
        String[] typeName = getResources().getStringArray(R.array.text_type);
        String[] fontName = getResources().getStringArray(R.array.array_font_name);
        String[] showFontName = getResources().getStringArray(R.array.array_show_font_name);

        FontModel fontModel;
        File file = new File(StoragePaths.FONT_DIR);

        for (int i = 0; i < fontName.length; i++) {
            // Only the first typeName.length fonts count as built-in, so showFontName must be at
            // least that long.
            if (i < typeName.length) {
                fontModel = new FontModel.Builder().showName(showFontName[i]).fontName(fontName[i]).build();
                fontList.add(fontModel);
            }
        }
        if (PermissionUtils.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE") && file.exists()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                for (int j = 0; j < fontName.length; j++) {
                    // A file counts only if its name matches a font name and its size equals the
                    // expected size at the same index, so fontInfo must follow the order of
                    // array_font_name.
                    if (fontName[j].equals(files[i].getName()) && fontInfo.get(j).fontSize == files[i].length()) {
                        fontModel = new FontModel.Builder().showName(showFontName[j]).fontName(fontName[j]).build();
                        fontList.add(fontModel);
                        // Stops at the first match, so each file adds at most one entry; a font
                        // can still appear both as built-in and as a download.
                        break;
                    }
                }
            }
        }
    }

    //打印模块
    protected static GpService printerService;
    private boolean isLandscape;
    private boolean directionNormal;
    private boolean isLoaded;
    private boolean continuityOpen = true;
    private int algorithm;
    public static PrinterParameter printerParameter;
    private MessageUtils.CommandType printerType;
    private FtpManager ftpClient;

    private boolean isVisible = true;

    /**
     * Keeps the static printerService in step with the binding and resets it to null when the
     * service goes away.
     */
    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            printerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = GpService.Stub.asInterface(service);
            try {
                printerService.isUserExperience(true);
            } catch (RemoteException e) {
                // A failure here is only logged; the connection stays in use.
                Log.e("mainActivity", "参加用户体验异常！", e);
            }

        }
    }

    public void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE);
        // Written on every call, so any stored value is replaced with 1 before anything else reads
        // it.
        sp.edit().putInt("connect_type_position", 1).apply();

        printerType = PrinterModeUtils.isReceiptMode(MainActivity.this) ? MessageUtils.CommandType.ESC : MessageUtils.CommandType.TSC;
        Log.e("mainActivity", PrinterModeUtils.isReceiptMode(MainActivity.this) ? "true" : "false");
        algorithm = sp.getInt("algorithm", 0);
        directionNormal = (sp.getInt("direction", 0) == 0);
        isLoaded = sp.getBoolean("is_prompt", false);
        // Open only when the stored value is 0; the default of 1 leaves continuity off.
        continuityOpen = (sp.getInt("is_open_continuity", 1) == 0);
        // Landscape when the stored value is 0, which is also the default.
        isLandscape = sp.getInt("print_direction", 0) == 0;

        IntentFilter filterResponse = new IntentFilter();
        filterResponse.addAction("action.device.receipt.response");
        filterResponse.addAction("action.device.label.response");
        // Both receivers registered here are unregistered in disconnectPrinter, so the two calls
        // must come in pairs; unregistering an unregistered receiver throws
        // IllegalArgumentException.
        registerReceiver(printResponseReceiver, filterResponse);
        startGpService();

        IntentFilter filter = new IntentFilter("action.connect.status");
        registerReceiver(connectStatusReceiver, filter);
        if (Build.VERSION.SDK_INT >= 21) {
            StrictMode.VmPolicy.Builder builder1 = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder1.build());
            builder1.detectFileUriExposure();
        }
        // Only the camera permission is checked, but both entries are requested together under
        // request code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasPermission(appContext, permissions[0])) {
            this.requestPermissions(permissions, 100);
        }
        loadFonts(FontInfoLoader.getTmpDataList());
        bluetoothAddress = sp.getString("twoInch_blu_address", "");
        bluetoothName = sp.getString("blu_name", "");
        // A saved address or name alone is enough to try reconnecting, 1 second later, via message
        // 1400.
        if (!bluetoothAddress.isEmpty() || !bluetoothName.isEmpty()) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StoragePaths.enabled = true;
                        messageHandler.obtainMessage(1400).sendToTarget();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Unbinds first, then closes port 1; linkState drops to 0 only if closePort does not throw.
     */
    public void disconnectPrinter() {
        isVisible = false;
        if (printerConnection != null) {
            unbindService(printerConnection);
        }
        if (printerService != null) {
            try {
                printerService.closePort(1);
                app.linkState = 0;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unregisterReceiver(printResponseReceiver);
        unregisterReceiver(connectStatusReceiver);

        Intent intent = new Intent(MainActivity.this, NetworkService.class);
        this.stopService(intent);
    }

    /**
     * Relies on canvas child i and unit i describing the same element; every child's tag must be a
     * non-null String, and only TEXT and BARCODE children are checked.
     */
    public boolean hasRecursiveUnit() {
        int cnt = canvasLayout.getChildCount();
        for (int i = 0; i < cnt; ++i) {
            View sub = canvasLayout.getChildAt(i);
            String label = (String) sub.getTag();
            if (label.equals("TEXT")) {
                if (((UnitEntity) printerParameter.getUnit().get(i)).isRecursion()) {
                    return true;
                }
            } else if (label.equals("BARCODE")) {
                if (((UnitEntity) printerParameter.getUnit().get(i)).isRecursion()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Bitmap getLabelBitmap() {
        return captureBitmap(false, null);
    }
}
