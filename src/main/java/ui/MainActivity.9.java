package ui;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import model.PrinterParameter;
import model.UnitEntity;

import tool.GuideViewHelper;
import ui.helper.FirstRunState;
import ui.view.DragTable;
import ui.view.MLinearLayout;

import utils.App;
import utils.BarcodeUtils;
import utils.PermissionUtils2;
import utils.PrinterParameterUtils;

public class MainActivity extends FragmentActivity implements View.OnClickListener , PageOneFragment.OnOptionClickListener {
    //打印功能相关的
    private App app;
    private PrinterServiceConnection printerConnection;//实现连接打印服务的接口
    public static Context appContext;//全局的当前activity上下文
    public static boolean isBusy = false;//多选模式：默认false
    public static PrinterParameter printerParameter;//需要打印成的内容和相关信息的所有实体
    public static MainActivity instance = null; //当前Acitity
    private static AbsoluteLayout layout;//画布容器
    public static boolean enabled = true;
    //几个基本layout
    private MLinearLayout ll_main;//整屏的容器
    private LinearLayout template;//画布最外层容器
    private LinearLayout state;
    private LinearLayout preview;
    private LinearLayout custom;
    private RelativeLayout main_tab;
    private LinearLayout dot;
    //控制fragment切换
    private ViewPager main_pager;
    private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
    private PageOneFragment pageOneFragment;
    private PageTwoFragment pageTwoFragment;
    private PageFragmentAdapter pageAdapter;
    //连接打印机
    private Button link_state;
    private Button btn_shop;
    private RelativeLayout container;
    //功能操作按钮
    private LinearLayout graphics;//几何图形layout
    private LinearLayout code;//编码layout
    private LinearLayout scale;//缩放组layout
    //二维码、条形码、条形码模板
    private ImageButton bar_code;
    private ImageButton qr_code;
    private ImageButton pdf_417;
    //直线、正方形、边框
    private ImageButton line;
    private ImageButton square;
    private ImageButton circular;
    //图片模板、画单元格
    private ImageButton buildPictures;
    private ImageButton tablerow;

    private ImageButton scale_plus;//放大模板
    private ImageButton scale_de;//缩小模板

    private ImageView background;
    private LinearLayout activity_preview; //预览画布
    private Button preview_back;//预览返回按钮
    private ImageView pre_image;//预览画面
    private static TextView tv_model;//当前选择的打印机模式
    private static TextView tv_pageSize;//当前打印的纸张大小
    private ProgressBar pb_loading_date;//加载图标
    private boolean isLandscape;//预览画布的大小
    private boolean directionNormal;//判断打印纸张的方向，数据，是否反向打印
    private GuideViewHelper guideViewHepr;//首次启动引导
    private int labelHeight;
    private int canvasHeightPx;
    public String bluetoothName;
    private String cameraPermission = "android.permission.CAMERA";
    public String backgroundName = "";

    /**
     * One table cell: number is the cell's view id and text is its trimmed label.
     */
    public static class DataItem
    {
        public  int number;
        public  String text;
        public DataItem(int number , String text){
            this.number = number;
            this.text = text;
        }
    }
     // 连接打印机Service
    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // printerService is null from here until the next connection, so callers must check it
            // before use.
            printerService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = GpService.Stub.asInterface(service);
            try {
                // A RemoteException here is only logged; the connection itself stays in place.
                printerService.isUserExperience(true);
            } catch (RemoteException e) {
                Log.e("mainActivity", "\u53c2\u52a0\u7528\u6237\u4f53\u9a8c\u5f02\u5e38\uff01", e);
            }
        }
    }
    // 绑定打印Service
    private void bindPrintService() {
        // startService comes before bindService so the print service is also a started service. It
        // keeps running after this activity unbinds, instead of ending with the last bound client.
        printerConnection = new PrinterServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        startService(intent); // 启动打印服务
        bindService(intent, printerConnection, Context.BIND_AUTO_CREATE); // 绑定打印服务
    }
    private void openImagePicker() {
        startImagePick();
    }
    private void startImagePick() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The picked image returns to onActivityResult under request code 1004.
        startActivityForResult(intent, 1004);
    }
    private String photoName;//相册图片名称

    private File getImageFile() {
        File file = new File(utils.StoragePaths.CROP_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        // Relies on photoName set by createImageUri. While it is still null, the File constructor
        // throws NullPointerException.
        file = new File(file, photoName);
        return file;
    }
    /**
     * 创建图片
     */
    private Uri createImageUri() {
        File file = new File(utils.StoragePaths.CROP_DIR);
        // mkdir creates only the last directory, so the parent of CROP_DIR must already exist.
        if (!file.exists()) {
            file.mkdir();
        }
        // The name comes from the current time in milliseconds, so two calls within the same
        // millisecond produce the same file. Writing the name into printerParameter ties the saved
        // template to this image.
        photoName = System.currentTimeMillis() + ".png";
        file = new File(file, photoName);
        backgroundName = file.getName();
        printerParameter.setBackground(backgroundName);
        return Uri.fromFile(file);
    }
    /**
     * 解析偏移量
     */
    public int parseOffset(String offset){
        int offsetValue = 0;
        if(offset.contains("-")){
            if(offset.equals("-")){
                offsetValue = 0 ;
            }else{
                offsetValue = -Integer.parseInt(offset.substring(offset.length()-1));
            }
        }else{
            offsetValue = Integer.parseInt(offset);
        }
        return offsetValue;
    }
    /**
     * 获取底板图片。
     */
    public Bitmap captureBitmap(boolean backHomeState, Bitmap background) {
        Log.e("mainActivity", "create a bitmap");
        int multiple=canvasHeightPx/labelHeight*6;//控制字体的缩放大小比例
        layout.buildDrawingCache();
        // 获取屏幕长和高
        int width = layout.getWidth();
        int height = layout.getHeight();
        if(backHomeState == true && background != null){
            layout.setBackgroundResource(0);
            layout.setBackgroundColor(Color.WHITE);
        }
        // The layout must already be measured: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException. RGB_565 has no alpha channel, so the capture carries no
        // transparency.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        if(backHomeState == true && background != null){
            layout.draw(canvas);
            layout.setBackgroundResource(0);
            layout.setBackground(new BitmapDrawable(getResources(), background));
        }else{
            layout.draw(canvas);
        }

        Matrix m = new Matrix();
        Bitmap newBitmap = bitmap ;
        // A portrait canvas is turned 90 degrees for normal direction or 270 for reversed, which
        // swaps width and height. For example, 400x240 becomes 240x400. A landscape canvas keeps
        // its size and is only turned 180 degrees when reversed.
        if (isLandscape == false) {
            if(directionNormal == true) {
                //正向逆时针旋转坐标系90度
                m.setRotate(90);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }else {
                //反向逆时针旋转坐标系
                m.setRotate(270);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        } else {
            if(directionNormal == true) {
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }else {
                m.setRotate(180);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }
        return newBitmap;
    }

    /**
     * 条码打印的时候格式判断并进行处理，计算校验位
     */
    public String formatBarcode(BarcodeFormat format, String item_data){
        String barcode =item_data;
        // UPC-A is EAN-13 with a leading zero, so the check digit is worked out on "0" + data and
        // that zero is then dropped again.
        if(format==BarcodeFormat.UPC_A){
            String code= BarcodeUtils.fixCheckDigit("0"+barcode);
            barcode= code.substring(1, code.length());
            System.out.println("???? code = "+barcode);
        }
        // Leading zeros add nothing to the EAN weighted sum. Padding 7 data digits with five zeros
        // to 12 therefore lets the 13-digit check-digit rule apply to EAN-8.
        if(format==BarcodeFormat.EAN_8){
            barcode=BarcodeUtils.fixCheckDigitTrimmed("00000"+barcode);
        }
        if(format==BarcodeFormat.EAN_13){
            barcode= BarcodeUtils.fixCheckDigit(barcode);
        }
        // Formats other than UPC-A, EAN-8 and EAN-13 come back unchanged.
        return barcode;
    }
    //    初始化控件
    public void initViews() {
        // appContext and instance are static, so other classes reach this activity through them
        // after initViews has run.
        appContext = this;
        instance = MainActivity.this;
        app = (App) MainActivity.this.getApplication();
        // setContentView must run before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_main);

        // 获得界面控件
        template = (LinearLayout) findViewById(R.id.template);
        template.setOnClickListener(this);
        ll_main= (MLinearLayout)findViewById(R.id.ll_main);
        state = (LinearLayout) findViewById(R.id.state);
        state.setOnClickListener(this);
        preview = (LinearLayout) findViewById(R.id.preview);
        preview.setOnClickListener(this);
        custom = (LinearLayout) findViewById(R.id.custom);
        custom.setOnClickListener(this);
        main_tab = (RelativeLayout) findViewById(R.id.main_tab);
        main_tab.setOnClickListener(this);

        dot = (LinearLayout) findViewById(R.id.dot);

        main_pager = (ViewPager) findViewById(R.id.main_pager);
        pageOneFragment = new PageOneFragment();
        pageOneFragment.setOptionListener(MainActivity.this);
        pageTwoFragment = new PageTwoFragment();
        pageTwoFragment.setOptionListener(MainActivity.this);
        // Insertion order fixes page order: pageOneFragment is page 0 and pageTwoFragment is page
        // 1.
        fragmentList.add(pageOneFragment);
        fragmentList.add(pageTwoFragment);
        pageAdapter = new PageFragmentAdapter(getSupportFragmentManager());
        main_pager.setAdapter(pageAdapter);
        // The adapter also listens for page changes.
        main_pager.setOnPageChangeListener(pageAdapter);

        link_state = (Button) findViewById(R.id.link_state);
        link_state.setOnClickListener(this);
        btn_shop = (Button) findViewById(R.id.btn_shop);
        btn_shop.setOnClickListener(this);
        container = (RelativeLayout) findViewById(R.id.container);
        layout = (AbsoluteLayout) findViewById(R.id.layout);
        layout.setOnClickListener(this);
        code = (LinearLayout) findViewById(R.id.code);
        bar_code = (ImageButton) findViewById(R.id.bar_code);
        bar_code.setOnClickListener(this);
        qr_code = (ImageButton) findViewById(R.id.qr_code);
        qr_code.setOnClickListener(this);
        pdf_417 = (ImageButton) findViewById(R.id.pdf_417);
        pdf_417.setOnClickListener(this);
        graphics = (LinearLayout) findViewById(R.id.graphics);
        line = (ImageButton) findViewById(R.id.line);
        line.setOnClickListener(this);
        square = (ImageButton) findViewById(R.id.square);
        square.setOnClickListener(this);
        circular = (ImageButton) findViewById(R.id.circular);
        circular.setOnClickListener(this);
        buildPictures= (ImageButton)findViewById(R.id.buildPictures);
        buildPictures.setOnClickListener(this);
        tablerow= (ImageButton)findViewById(R.id.tablerow);
        tablerow.setOnClickListener(this);

        scale = (LinearLayout) findViewById(R.id.scale);
        scale_plus = (ImageButton) findViewById(R.id.scale_plus);
        scale_plus.setOnClickListener(this);
        scale_de = (ImageButton) findViewById(R.id.scale_de);
        scale_de.setOnClickListener(this);

        activity_preview = (LinearLayout) findViewById(R.id.activity_preview);
        preview_back = (Button) findViewById(R.id.preview_back);
        preview_back.setOnClickListener(this);
        pre_image = (ImageView) findViewById(R.id.pre_image);
        background = (ImageView) findViewById(R.id.preview_image);
        tv_model = (TextView) findViewById(R.id.tv_model);
        tv_pageSize = (TextView) findViewById(R.id.tv_pageSize);
        pb_loading_date= (ProgressBar)findViewById(R.id.pb_loading_date);
        ll_main.setFocus(true);
    }

    public int nextCellId = 0;//表格ID
    public List<DataItem> cells = new ArrayList<>();
    public List<DataItem> items = new ArrayList<>();

    @Override
    public void onOptionClick(int id) {
        // 处理各个分项
        if (id != R.id.main_option_code_button) {
            // At most one of the code, graphics and scale panels stays open: every panel except
            // the one just clicked is hidden first.
            if (code.getVisibility() == View.VISIBLE) {
                code.setVisibility(View.GONE);
            }
        }
        if (id != R.id.main_option_graphics_button) {
            if (graphics.getVisibility() == View.VISIBLE) {
                graphics.setVisibility(View.GONE);
            }
        }
        if (id != R.id.main_option_scale_button) {
            if (scale.getVisibility() == View.VISIBLE) {
                scale.setVisibility(View.GONE);
            }
        }
        if (id != R.id.main_option_select_button) {
            // Any option other than select leaves multi-select mode. It also clears the selection
            // background from every child on the canvas, so no item keeps a highlight after the
            // mode ends.
            if (isBusy) {  //除开多选 其他都会将多选模式置为false
                isBusy = false;
                pageTwoFragment.updateSelectIcon(isBusy);
                int count = layout.getChildCount();
                for (int i = 0; i < count; i++) {
                    layout.getChildAt(i).setBackgroundResource(0);
                }
            }
        }

        switch (id) {
            case R.id.main_option_text_button:  //文字组件
                // The guide step is dismissed only when the tutorial has reached
                // "first_click_text" with every earlier step cleared, on either the receipt path
                // or the label-size path.
                if((!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected") && !FirstRunState.isChecked("first_connected_back") && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType") && !FirstRunState.isChecked("first_setting_receipt_width")
                        && !FirstRunState.isChecked("first_setting_back") &&FirstRunState.isChecked("first_click_text")) || (!FirstRunState.isChecked("first_setting_label_width")
                        && !FirstRunState.isChecked("first_setting_label_height")
                        && !FirstRunState.isChecked("first_setting_label_gap")
                        && !FirstRunState.isChecked("first_setting_label_size") && !FirstRunState.isChecked("first_setting_back") && FirstRunState.isChecked("first_click_text"))){
                    guideViewHepr.dismiss();
                    FirstRunState.clearCheck("first_click_text");
                }
                Intent intent = new Intent(appContext, EditTextActivity.class);
                // The edited text returns to onActivityResult under request code 1000.
                startActivityForResult(intent, 1000);
                break;
            case R.id.main_option_code_button:  //编码组件
                if (code.getVisibility() == View.VISIBLE) {
                    code.setVisibility(View.GONE);
                } else {
                    code.setVisibility(View.VISIBLE);
                    // This fires only at the "first_click_code" tutorial step, with all earlier
                    // receipt or label steps and both text steps cleared.
                    if((!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in") && !FirstRunState.isChecked("first_con_bluetooth")
                            && !FirstRunState.isChecked("first_bluetooth_connected") && !FirstRunState.isChecked("first_connected_back") && !FirstRunState.isChecked("first_setting")
                            && !FirstRunState.isChecked("first_setting_printType") && !FirstRunState.isChecked("first_setting_receipt_width")
                            && !FirstRunState.isChecked("first_setting_back") && !FirstRunState.isChecked("first_click_text")
                            && !FirstRunState.isChecked("first_text") &&FirstRunState.isChecked("first_click_code")) || (!FirstRunState.isChecked("first_setting_label_size")
                            && !FirstRunState.isChecked("first_setting_label_width")
                            && !FirstRunState.isChecked("first_setting_label_height") && !FirstRunState.isChecked("first_setting_label_gap")
                            && !FirstRunState.isChecked("first_setting_back")&&!FirstRunState.isChecked("first_click_text")
                            && !FirstRunState.isChecked("first_text") &&FirstRunState.isChecked("first_click_code"))){
                        FirstRunState.clearCheck("first_click_code");
                        guideViewHepr.dismiss();
                        // Posted so the next guide, anchored to bar_code, is placed after the code
                        // panel made visible above has been processed.
                        bar_code.post(new Runnable() {
                            @Override
                            public void run() {
                                FirstRunState.guideText= getString(R.string.click_add_code);
                                FirstRunState.imageRes= R.mipmap.right_arrow;
                                FirstRunState.layoutRes= R.layout.first_cancel;
                                FirstRunState.cancelVisible= false;
                                FirstRunState.gravity= 2;
                                FirstRunState.xOffset= 16;
                                FirstRunState.yOffset=-10;
                                FirstRunState.padding= -10;
                                showGuideView2(bar_code);
                            }
                        });
                    }
                }
                break;
            case R.id.main_option_graphics_button: //几何图形
                if (graphics.getVisibility() == View.VISIBLE) {
                    graphics.setVisibility(View.GONE);
                } else {
                    graphics.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.main_option_image_button:    //图片组件
                openImagePicker();
                break;
            case R.id.main_option_rotation_button:  //旋转多选、单选组件
                rotateSelected();
                break;
            case R.id.main_option_recovery_button: //回复模板
                reload();
                break;
            case R.id.main_option_delete_button:  //删除模板
                removeSelectedViews();
                break;
            case R.id.main_option_save_read_button:  //保存或读取模板
                // From Android M on, the dialog opens only when checkPermissions reports the
                // permission already held; otherwise nothing more happens here. Older versions
                // grant storage access at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean booleen = PermissionUtils2.checkPermissions(this, getString(R.string.str_write_storage), 1, 104, "android:write_external_storage", new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                    if (booleen == true) {
                        showSaveReadDialog();
                    }
                } else {
                    showSaveReadDialog();
                }

                break;
            case R.id.main_option_scan_button:   //二维码扫描组件
                // The scanner starts here only when camera permission is already held on Android M
                // and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean booleen = PermissionUtils2.checkPermissions(this, getString(R.string.str_camera), 101, 103, "android:camera", new String[]{cameraPermission});
                    if (booleen == true) {
                        startCaptureScan();
                    }
                } else {
                    startCaptureScan();
                }
                break;
            // These options only show a "not online" toast.
            case R.id.main_option_excel_button:  //Excel
            case R.id.main_option_select_button:  //多选
            case R.id.main_option_aligin_button:
            case R.id.main_option_undo_button:
            case R.id.main_option_cloud_button:
                Toast.makeText(appContext, R.string.no_online, Toast.LENGTH_SHORT).show();
                break;
            case R.id.main_option_copy_button:
                openHelp();
                break;
        }
    }

    //表格添加在AbsoluteLayout中
    public void addTable(final int rows, final int columns) {
        final DragTable table = new DragTable(appContext);  //表格的容器
        final List<TextView> textViewList = new ArrayList<>();
        final List<DataItem> cntList = new ArrayList<DataItem>();

        for (int i = 0; i < rows; i++) {
            TableRow tableRow = new TableRow(appContext);  //添加每一行
            tableRow.setBackgroundColor(Color.WHITE);
            for (int j = 0; j < columns; j++) {
                final TextView TextViewCell = new TextView(appContext);
                // Cell ids come from nextCellId, which keeps counting across tables. A first 2x3
                // table gets ids 0 to 5 and the next table starts at 6, so each id is unique
                // within this activity.
                TextViewCell.setId(nextCellId);  //设置cell的单元格ID
                TextViewCell.setBackgroundResource(R.drawable.shap);
                TextViewCell.setTextColor(Color.BLACK);
                // Cell labels are 1-based "(row,column)", e.g. "(1,1)" for the top-left cell.
                TextViewCell.setText("(" + (i+1) + "," + (j+1) + ")" );
                TextViewCell.setGravity(Gravity.CENTER_HORIZONTAL);
                tableRow.addView(TextViewCell);  //把一个个cell添加到每一行中
                textViewList.add(TextViewCell);
                DataItem dataItem = new DataItem(nextCellId,TextViewCell.getText().toString().trim());
                cntList.add(dataItem);
                nextCellId++;
            }
            tableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            table.setTextClick(textViewList);  //设置表格点击事件
            table.setDoubleClickListener(new DragTable.DoubleClickListener() {
                @Override
                public void onDoubleClick(View v) {
                    // The shared cells and items lists are emptied before each table dialog opens,
                    // so one table's edits never carry over into another's.
                    cells.clear();
                    items.clear();
                    showTableDialog(rows,columns,textViewList,table);
                }
            });
            table.addView(tableRow);    //表格添加一行，依旧是添加一行
        }
        table.setTag("TABLE");
        // rows or columns of 0 leave textViewList empty, and get(0) then throws
        // IndexOutOfBoundsException. The unit is added to printerParameter together with the view,
        // so the printed data and the canvas stay in step.
        UnitEntity unitEntity = PrinterParameterUtils.createTableUnit(rows, columns, Math.round(table.getX()), Math.round(table.getY()), cntList, (int) textViewList.get(0).getTextSize(),(int)table.getScaleX(),(int)table.getScaleY(),0.0F);
        printerParameter.getUnit().add(unitEntity);
        layout.addView(table);
    }

    /**
     * One row per entry in fileNames; the count follows fileNames.size().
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
            TextView tv_io=(TextView)view.findViewById(R.id.UploadFileName);
            tv_io.setText(fileNames.get(position));
            return view;
        }
    }
}
