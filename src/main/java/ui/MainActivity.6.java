package ui;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.gprinter.aidl.GpService;
import com.handset.normal.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import model.PrinterParameter;
import model.UnitEntity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ui.view.DragTable;
import ui.view.DragTextView;
import ui.view.DrawView;
import ui.view.MLinearLayout;
import ui.view.ScalableImageView;
import utils.DensityUtils;
import utils.PermissionUtils2;
import utils.StoragePaths;

// 主界面
public class MainActivity extends FragmentActivity implements View.OnClickListener, PageOneFragment.Callback {
    public static Context appContext;
    public static PrinterParameter printerParameter;
    /**
     * This field is static, so it is shared by every instance of the activity and outlives any
     * single one.
     */
    private static AbsoluteLayout canvasLayout;
    private static int screenWidth;
    private MLinearLayout mainLayout;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    private String barcodeRegex = "";
    private int expectedLength;
    private String barcodeHint = "";
    private int labelWidth;
    private int labelHeight;
    private int canvasHeightPx;
    private boolean isLandscape;
    private ImageButton optionButton;
    private ListView uploadListView;
    private boolean directionNormal;
    private int algorithm;
    public List<DataItem> cells = new ArrayList<>();
    public List<DataItem> items = new ArrayList<>();

    private BarcodeFormat barcodeFormat;

    class UploadFileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are read by position from fileNames, so getItem and getItemId return
            // placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call, and convertView is not reused.
            View view = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
            TextView tv = (TextView) view.findViewById(R.id.UploadFileName);
            tv.setText(fileNames.get(position));
            return view;
        }

    }

    class TableChangeAdapter extends BaseAdapter {
        List<DataItem> items;
        int changeIndex;
        int changeColumn;

        /**
         * The argument order differs from the field order: changeItemNum goes to changeColumn and
         * position goes to changeIndex.
         */
        public TableChangeAdapter(List<DataItem> items, int changeItemNum, int position) {
            super();
            this.items = items;
            changeIndex = position;
            changeColumn = changeItemNum;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final View inflate = View.inflate(appContext, R.layout.activity_tablechange_item, null);
            final TextView num = (TextView) inflate.findViewById(R.id.data_num);
            final TextView content = (TextView) inflate.findViewById(R.id.data_change);
            // Each row shows the item number followed by a colon, then its text.
            num.setText(items.get(i).number + ":");
            content.setText(items.get(i).text);
            return inflate;
        }
    }

    private int codeTypeIndex(String type) {
        int index = 0;
        // The match is case-sensitive, and any unlisted string, including PDF_417, falls back to 0
        // (EAN8). A null type throws.
        switch (type) {
            case "EAN8":
                index = 0;
                break;
            case "EAN13":
                index = 1;
                break;
            case "UPCA":
                index = 2;
                break;
            case "ITF":
                index = 3;
                break;
            case "CODE39":
                index = 4;
                break;
            case "CODE128":
                index = 5;
                break;
            case "QRCODE":
                index = 6;
                break;
            default:
                break;
        }
        return index;
    }

    private Bitmap captureLayout(boolean isBackgroundExist, Bitmap backgroundBitmap) {
        Bitmap combinedBitmap = null;
        // This divides by labelHeight, so labelHeight must be non-zero before capturing.
        Log.d("mainActivity", "getBitmap: gap ==" + canvasHeightPx / labelHeight);
        Log.e("mainActivity", "create a bitmap");
        canvasLayout.buildDrawingCache();
        int bitmapWidth = canvasLayout.getWidth();
        int bitmapHeight = canvasLayout.getHeight();
        // While a background image is set, the layout is repainted plain white so the background
        // image stays out of the captured bitmap. It is put back right after drawing.
        if (isBackgroundExist && backgroundBitmap != null) {
            canvasLayout.setBackgroundResource(0);
            canvasLayout.setBackgroundColor(Color.WHITE);
        }
        // Width and height come from the laid-out view, so this must run after canvasLayout has
        // been measured; Bitmap.createBitmap rejects a zero size. RGB_565 has no alpha, so
        // transparent areas do not survive into the capture.
        combinedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.RGB_565);
        Canvas cavas = new Canvas(combinedBitmap);
        if (isBackgroundExist && backgroundBitmap != null) {
            canvasLayout.draw(cavas);
            canvasLayout.setBackgroundResource(0);
            Drawable drawable = new BitmapDrawable(getResources(), backgroundBitmap);
            canvasLayout.setBackground(drawable);
        } else {
            canvasLayout.draw(cavas);
        }
        Matrix m = new Matrix();

        // Portrait labels are turned 90 degrees for the printer. Landscape labels are turned 180
        // degrees only when directionNormal is false, and otherwise are returned unrotated.
        if (!isLandscape) {
            m.setRotate(90);
            combinedBitmap = Bitmap.createBitmap(combinedBitmap, 0, 0,
                    combinedBitmap.getWidth(), combinedBitmap.getHeight(), m,
                    true);
        } else if (!directionNormal) {
            m.setRotate(180);
            combinedBitmap = Bitmap.createBitmap(combinedBitmap, 0, 0,
                    combinedBitmap.getWidth(), combinedBitmap.getHeight(), m,
                    true);
        }
        return combinedBitmap;
    }

    private void applyCodeType(int typeIndex) {
        switch (typeIndex) {
            case 0:
                // The pattern accepts the data digits with or without the check digit (7 or 8 for
                // EAN8). expectedLength is always the count without it.
                barcodeRegex = "\\d{7,8}";
                expectedLength = 7;
                barcodeHint = getString(R.string.str_ean8_limit);
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case 1:
                barcodeRegex = "\\d{12,13}";
                expectedLength = 12;
                barcodeHint = getString(R.string.str_ean13_limit);
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case 2:
                barcodeRegex = "\\d{11,12}";
                expectedLength = 11;
                barcodeHint = getString(R.string.str_upca_limit);
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case 3:
                barcodeRegex = "";
                // -1 means no fixed length and no pattern check for this format.
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case 4:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case 5:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case 6:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.QR_CODE;
                break;
            case 7:
                barcodeRegex = "";
                expectedLength = -1;
                barcodeHint = "";
                barcodeFormat = BarcodeFormat.PDF_417;
                break;
            // For an unknown index, only barcodeFormat is cleared. The pattern, length and hint
            // keep whatever the previous call set.
            default:
                barcodeFormat = null;
                break;
        }
    }

    public static class BarcodeOptions {
        public String barcodeType;
    }

    class PrinterServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = GpService.Stub.asInterface(service);

            try {
                // A RemoteException is only logged, and the connection is kept.
                printerService.isUserExperience(true);
            } catch (RemoteException e) {
                Log.e("mainActivity", "参加用户体验异常！", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // printerService becomes null once the service disconnects, so every use must check it
            // first.
            printerService = null;
        }
    }

    /**
     * One numbered text entry, used for table cells and the table edit list.
     */
    public static class DataItem {
        public int number;
        public String text;

        public DataItem(int num, String content) {
            number = num;
            text = content;
        }
    }

    private void loadBackground(PrinterParameter bean) {
        File fileDir = new File(StoragePaths.CROP_DIR);
        // The crop directory is created first so a downloaded background has somewhere to be
        // stored.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File imageFile = new File(StoragePaths.CROP_DIR + File.separator + bean.getBackground());
        // A background image already on disk is used directly, and the network is contacted only
        // when the file is absent.
        if (imageFile.exists()) {// 检测本地有没有背景图片
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            setLabelBackground(bitmap);
        } else {
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.x().a(10L, TimeUnit.SECONDS).b(10L, TimeUnit.SECONDS).c(10L, TimeUnit.SECONDS).a();
            Request request = new Request.Builder().get().url("http://templates.example/AppOTA/zhihuiTemplate/background/" + bean.getBackground()).tag(this).build();
            Call call = okHttpClient.newCall(request);
            // These callbacks run on an OkHttp worker thread. The result is therefore passed
            // through messageHandler as message 1060 or 1070 instead of touching views here.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call1, IOException e1) {

                }

                @Override
                public void onResponse(Call call1, Response response) throws IOException {
                    Message msg = Message.obtain();
                    // 本地不存在,发送消息到主线程 下载背景图片
                    if (response.c()) {
                        msg.what = 1060;
                        msg.obj = response.f().e();
                    } else {
                        msg.what = 1070;
                    }
                    messageHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Builds one view from a template unit and adds it to canvasLayout. Its position comes from
     * the unit's x and y in dp, converted to pixels.
     */
    private void addTemplateElement(final UnitEntity unit) {
        String type = unit.getName();
        String widthStr = printerParameter.getOptionalCommand().getSize().getWidth();
        String heightStr = printerParameter.getOptionalCommand().getSize().getHeight();
        Integer.valueOf(widthStr == null ? "30" : widthStr);
        Integer.valueOf(heightStr == null ? "20" : heightStr);
        try {
            if (type.equals("TEXT")) {// 判断类型
                int dragTextViewX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int dragTextViewY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());

                // A font size of 0 or less falls back to 23 sp.
                int fontSize = unit.getFontSize() > 0 ? (unit.getFontSize()) : 23;
                int fontStyle = unit.getFontStyle();
                String fontType = unit.getFontType() != null ? unit.getFontType() : "Default";
                // Scale factors are truncated to int here, so 1.5 becomes 1, and anything below 1
                // becomes 0 and is then replaced by 1.
                int scaleXInt = (int) unit.getScaleX();
                int scaleYInt = (int) unit.getScaleY();
                scaleXInt = scaleXInt == 0 ? 1 : scaleXInt;
                scaleYInt = scaleYInt == 0 ? 1 : scaleYInt;
                float degree = unit.getDegree();
                final DragTextView dragTextView = createStyledTextView(unit.getContent(), fontSize, fontStyle, fontType, scaleXInt, scaleYInt, degree);

                dragTextView.setBackground(null);
                dragTextView.setRotation(degree);
                dragTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                dragTextView.setTag("TEXT");
                AbsoluteLayout.LayoutParams layout = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, dragTextViewX, dragTextViewY);
                dragTextView.setLayoutParams(layout);
                dragTextView.setDoubleClickListener(new DragTextView.DoubleClickListener() {
                    @Override
                    public void onDoubleClick(View view) {
                        showTextEditDialog(view, unit);
                    }
                });
                canvasLayout.addView(dragTextView);

            } else if (type.equals("BARCODE")) {// 类型
                int barcodeX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int barcodeY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                String codeType = unit.getCodeType();
                String barcodeContent = unit.getCode();// 显示
                boolean showContent = Boolean.valueOf(unit.isShowContent());
                int barcodeLength = barcodeContent.length();
                // For UPCA, EAN8 and EAN13, the width is always sized from the length without the
                // check digit, whatever the content length is. The three checks are independent,
                // so only the last matching one matters.
                barcodeLength = codeType.equalsIgnoreCase("UPCA") ? 11 : barcodeLength;
                barcodeLength = codeType.equalsIgnoreCase("EAN8") ? 7 : barcodeLength;
                barcodeLength = codeType.equalsIgnoreCase("EAN13") ? 12 : barcodeLength;

                // Integer division: with a screen width of 1080 and a label width of 40, this is
                // 1080 / 320 = 3. If labelWidth * 8 exceeds screenWidth, the result is 0 and so is
                // the barcode width.
                int scaleWidth = screenWidth / (labelWidth * 8);
                // The factor 2.31 per character is truncated before the multiply by 8. Example: 12
                // digits at scale 3 gives (int) 83.16 = 83, then 83 * 8 = 664 px.
                int barcodeWidth = (int) (2.31 * barcodeLength * scaleWidth) * 8;
                int barcodeHeight;
                if (barcodeFormat == BarcodeFormat.QR_CODE) {
                    // The QR width is capped at half of 200 dp in pixels, and the height is set
                    // equal to it so the code stays square.
                    barcodeHeight = barcodeWidth = Math.min(barcodeWidth, (int) (DensityUtils.dpToPx(getApplicationContext(), 200) * 0.5));
                } else if (codeType.equalsIgnoreCase("PDF_417")) {
                    // A PDF_417 code shorter than 9 characters gets a fixed width of 328 px.
                    // Either way it is drawn square.
                    if (barcodeLength < 9) {
                        barcodeWidth = 328;
                    }
                    barcodeHeight = barcodeWidth;
                } else {
                    // Linear codes are drawn three times wider than tall.
                    barcodeHeight = barcodeWidth / 3;
                }
                float scaleX = unit.getScaleX();// 缩放系数
                float scaleY = unit.getScaleY();
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                float degree = unit.getDegree();// 角度
                int codeIndex = codeTypeIndex(codeType);
                applyCodeType(codeIndex);
                BarcodeOptions options = new BarcodeOptions();
                ScalableImageView barcodeView = createBarcodeView(barcodeFormat, barcodeContent, barcodeWidth, barcodeHeight, scaleX, scaleY, degree, options, showContent);
                barcodeView.setTag("BARCODE");
                barcodeView.setShowContent(showContent);
                if (barcodeView.getImageBitmap() != null) {
                    AbsoluteLayout.LayoutParams barcodeParams = (AbsoluteLayout.LayoutParams) barcodeView
                            .getLayoutParams();
                    barcodeParams.x = barcodeX;
                    barcodeParams.y = barcodeY;
                } else {
                    /*不显示空图*/
                    barcodeView.setVisibility(View.INVISIBLE);
                    barcodeView.setX(barcodeX);
                    barcodeView.setY(barcodeY);
                }
                canvasLayout.addView(barcodeView);
            } else if (type.equalsIgnoreCase("QRCODE")) {// 类型
                int qrcodeX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int qrcodeY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleXDouble = unit.getScaleX();// 缩放系数
                float scaleYDouble = unit.getScaleY();
                scaleXDouble = scaleXDouble == 0 ? 1 : scaleXDouble;
                scaleYDouble = scaleYDouble == 0 ? 1 : scaleYDouble;
                float degree = unit.getDegree();// 角度
                String qrcodeCont = unit.getContent();// 显示
                if (qrcodeCont != null) {
                    int scaleWidth = screenWidth / (labelWidth * 8);
                    int qrcodeWidth = (int) (2.31 * qrcodeCont.length() * scaleWidth) * 8;
                    qrcodeWidth = (int) Math.min(qrcodeWidth, DensityUtils.dpToPx(getApplicationContext(), 200) * 0.5);
                    int qrcodeHeight = qrcodeWidth;
                    BarcodeOptions options = new BarcodeOptions();
                    ScalableImageView qrcodeImageView = createBarcodeView(BarcodeFormat.QR_CODE, qrcodeCont, qrcodeWidth, qrcodeHeight,
                            scaleXDouble, scaleYDouble, degree, options, false);
                    qrcodeImageView.setTag("QRCODE");
                    if (qrcodeImageView.getImageBitmap() != null) {
                        AbsoluteLayout.LayoutParams qrcodeParams = (AbsoluteLayout.LayoutParams) qrcodeImageView
                                .getLayoutParams();
                        qrcodeParams.x = qrcodeX;
                        qrcodeParams.y = qrcodeY;
                    } else {
                        /*不显示空图*/
                        qrcodeImageView.setVisibility(View.INVISIBLE);
                        qrcodeImageView.setX(qrcodeX);
                        qrcodeImageView.setY(qrcodeY);
                    }

                    canvasLayout.addView(qrcodeImageView);
                }
            } else if (type.equals("PICTURE")) { // 判断图片
                int pictureX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int pictureY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                float degree = unit.getDegree();// 角度
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                Bitmap soucre = BitmapFactory
                        .decodeFile(unit.getPath());

                if (soucre != null) {
                    /*图形算法*/
                    if (algorithm == 1) {
                        soucre = PermissionUtils2.convertByDithering(soucre);
                    } else if (algorithm == 2) {
                        soucre = PermissionUtils2.convertByThreshold(soucre);
                    }
                    // The rotation is applied to the bitmap pixels here, and the same degree is
                    // also passed to the view below.
                    if (degree != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degree);
                        soucre = Bitmap.createBitmap(soucre, 0, 0, soucre.getWidth(), soucre.getHeight(), matrix, false);
                    }
                }
                ScalableImageView pictureImageView = new ScalableImageView(this, canvasLayout);

                pictureImageView.setScaleX(scaleX);
                pictureImageView.setScaleY(scaleY);
                pictureImageView.setTag("PICTURE");
                pictureImageView.setDegree(degree);
                if (soucre != null) {
                    pictureImageView.setImageBitmap(soucre);
                    AbsoluteLayout.LayoutParams pictureParams = (AbsoluteLayout.LayoutParams) pictureImageView
                            .getLayoutParams();
                    pictureParams.x = pictureX;
                    pictureParams.y = pictureY;
                } else {
                    /*不显示空图*/
                    pictureImageView.setVisibility(View.INVISIBLE);
                    pictureImageView.setX(pictureX);
                    pictureImageView.setY(pictureY);
                }
                canvasLayout.addView(pictureImageView);
            } else if (type.equals("RESIMAGE")) { // 判断图片
                int pictureX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int pictureY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                float angleDegree = unit.getDegree();// 角度
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                AssetManager am = getAssets();
                String filePath = unit.getPath();
                Bitmap soucre = null;
                // The path names an asset, not a file. A null path adds no view at all, while a
                // failed open leaves the bitmap null and adds a hidden view.
                if (filePath != null) {
                    try {
                        soucre = BitmapFactory.decodeStream(am.open(filePath));
                        if (angleDegree != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(angleDegree);
                            soucre = Bitmap.createBitmap(soucre, 0, 0, soucre.getWidth(), soucre.getHeight(), matrix, false);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ScalableImageView resImageView = new ScalableImageView(this, canvasLayout);

                    resImageView.setScaleX(scaleX);
                    resImageView.setScaleY(scaleY);
                    resImageView.setTag("RESIMAGE");
                    resImageView.setDegree(angleDegree);
                    if (soucre != null) {
                        resImageView.setImageBitmap(soucre);
                        AbsoluteLayout.LayoutParams pictureParams = (AbsoluteLayout.LayoutParams) resImageView
                                .getLayoutParams();

                        pictureParams.x = pictureX;
                        pictureParams.y = pictureY;
                    } else {
                        /*不显示空图*/
                        resImageView.setVisibility(View.INVISIBLE);
                        resImageView.setX(pictureX);
                        resImageView.setY(pictureY);
                    }
                    canvasLayout.addView(resImageView);
                }
            } else if (type.equals("GRAPH")) {
                int picturgraphX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int picturegraphY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                float scaleX = unit.getScaleX();
                float scaleY = unit.getScaleY();
                float angleDegree = unit.getDegree();// 角度
                int wide = unit.getWide();
                int lineWidth = unit.getLineWidth();
                int graphHeight = unit.getHeight();
                scaleX = scaleX == 0 ? 1 : scaleX;
                scaleY = scaleY == 0 ? 1 : scaleY;
                DrawView mDrawView = null;
                // A non-numeric code throws NumberFormatException. The outer catch then logs it,
                // and this element is not added.
                int graphCode = Integer.parseInt(unit.getCode());
                // Only codes 100, 101 and 102 build a shape. Any other code leaves mDrawView null,
                // and the element is added invisible.
                if (graphCode == 100) {
                    mDrawView = new DrawView(appContext, wide, lineWidth);
                } else if (graphCode == 102) {
                    mDrawView = new DrawView(appContext, 102, graphHeight, wide, lineWidth);
                } else if (graphCode == 101) {
                    mDrawView = new DrawView(appContext, 101, graphHeight, wide, lineWidth);
                }
                Bitmap bitmap = null;
                if (mDrawView != null && (bitmap = viewToBitmap(mDrawView)) != null) {
                    if (angleDegree != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(angleDegree);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                }
                ScalableImageView scalableImageView = new ScalableImageView(this, canvasLayout);
                scalableImageView.setScaleX(scaleX);
                scalableImageView.setScaleY(scaleY);
                scalableImageView.setTag("GRAPH");
                scalableImageView.setDegree(angleDegree);
                if (bitmap != null) {
                    scalableImageView.setImageBitmap(bitmap);
                    AbsoluteLayout.LayoutParams photoParams = (AbsoluteLayout.LayoutParams) scalableImageView
                            .getLayoutParams();
                    photoParams.x = picturgraphX;
                    photoParams.y = picturegraphY;
                } else {
                    /*不显示空图*/
                    scalableImageView.setVisibility(View.INVISIBLE);
                    scalableImageView.setX(picturgraphX);
                    scalableImageView.setY(picturegraphY);
                }
                canvasLayout.addView(scalableImageView);
            } else if (type.equals("TABLE")) {
                int tableX = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getX());
                int tableY = (int) DensityUtils.dpToPx(getApplicationContext(), unit.getY());
                int tableFontSize = unit.getFontSize() > 0 ? (unit.getFontSize()) : 23;
                List<DataItem> tableText = unit.getTableText();
                final int row = unit.getRow();
                final int col = unit.getCol();
                final List<TextView> textViews = new ArrayList<>();
                int tableScaleXInt = (int) unit.getScaleX();

                int tableScaleYInt = (int) unit.getScaleY();
                float tableDegree = unit.getDegree();// 角度
                tableScaleXInt = tableScaleXInt == 0 ? 1 : tableScaleXInt;
                tableScaleYInt = tableScaleYInt == 0 ? 1 : tableScaleYInt;
                final DragTable mDragTable = new DragTable(appContext);
                mDragTable.setTag("TABLE");
                int index = 0;
                for (int i = 0; i < row; i++) {
                    TableRow tableRow = new TableRow(appContext);
                    tableRow.setBackgroundColor(Color.WHITE);
                    for (int j = 0; j < col; j++) {
                        TextView textView = new TextView(appContext);
                        textView.setBackgroundResource(R.drawable.shap);
                        textView.setTextColor(Color.BLACK);
                        // Cells are read row by row from one flat list, so tableText must hold at
                        // least row * col items or get() throws.
                        textView.setText(tableText.get(index++).text);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tableFontSize);
                        tableRow.addView(textView);
                        textViews.add(textView);
                    }
                    tableRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // textViews accumulates across rows and the listener is re-set on every row.
                    // After the loop, the table holds the full list of all cells.
                    mDragTable.setTextClick(textViews);
                    mDragTable.setDoubleClickListener(new DragTable.DoubleClickListener() {

                        @Override
                        public void onDoubleClick(final View view) {
                            // Both shared lists are emptied before the dialog so it starts from
                            // this table's cells only.
                            cells.clear();
                            items.clear();
                            showTableDialog(row, col, textViews, mDragTable);
                        }
                    });

                    mDragTable.addView(tableRow);
                }
                // Table scale is applied as a whole number, truncated the same way as text scale.
                mDragTable.setScaleX(tableScaleXInt);
                mDragTable.setScaleY(tableScaleYInt);
                mDragTable.setRotation(tableDegree);
                mDragTable.setX(tableX);
                mDragTable.setY(tableY);
                canvasLayout.addView(mDragTable);
            }
        } catch (Exception e) {
            Log.e("mainActivity", "解析模板异常！", e);

        }
    }

}
