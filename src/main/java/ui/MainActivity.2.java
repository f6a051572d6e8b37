package ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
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
import ui.codescan.activity.CaptureActivity;
import ui.view.DragTable;
import ui.view.DragTextView;
import ui.view.DrawView;
import ui.view.MLinearLayout;
import ui.view.ScalableImageView;

import utils.App;
import utils.BarcodeUtils;
import utils.MessageUtils;
import utils.PermissionUtils2;
import utils.StoragePaths;
import utils.ThreadPool;

public class MainActivity extends FragmentActivity implements
		View.OnClickListener,PageOneFragment.OnOptionClickListener  {

	public static PrinterParameter printerParameter;
	public static Context appContext;
	private ViewPager mainPager;
	private PageOneFragment pageOneFragment;
	private PageTwoFragment pageTwoFragment;
	private static AbsoluteLayout canvasLayout;
	public static List<FontModel> fontList = new ArrayList<FontModel>();
	private  LinearLayout menuLayout;
	private  LinearLayout printLayout;
	private  LinearLayout previewLayout;
	private  RelativeLayout connectLayout;
	private  LinearLayout barcodeLayout;
	private  RelativeLayout graphicsLayout;
	private  MLinearLayout mainLayout;
	private  LinearLayout leftPanel,rightPanel;
	private List<String> fileNames;
	private ImageButton backButton,buttonL,buttonM,buttonN,barCodeButton,buttonO
	,buttonQ,buttonR;
	private ListView directoryListView;
	private MessageUtils.RemotePath remoteDirectory;
	private FtpManager ftpClient;
	private boolean uploading = false;
		public String bluetoothAddress;
	private ThreadPool dataManager;

	/**
	 * Rotates every selected element by 90 degrees, skipping unselected ones, and shows a toast
	 * when nothing was selected.
	 */
	private void rotateSelected() {
        boolean anyRotated = false;
        for (int childIndex = 0; childIndex < canvasLayout.getChildCount(); childIndex++) {
            View child = canvasLayout.getChildAt(childIndex);
            if (child != null) {
                if (child instanceof ScalableImageView) {
                    ScalableImageView imageView = (ScalableImageView) child;
                    // An image counts as selected only when its background resource is set.
                    if (!imageView.getIsSetBackgroundresource()) {
                        continue;
                    }
                    // The bitmap is redrawn through a 90 degree matrix, and the view's own degree
                    // is passed along with it.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    imageView.rotate();
                    Bitmap originalBitmap = imageView.getImageBitmap();
                    imageView.setImage(
                            Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true),
                            (int) imageView.getDegree());
                    if (imageView.getType() == 2) {
                        imageView.invalidate();
                    }
                    // The unit list is indexed by child position, so each entry in
                    // printerParameter.getUnit() must stay in the same order as the children of
                    // canvasLayout; adding or removing one without the other rotates the wrong
                    // record.
                    MainActivity.printerParameter.getUnit().get(childIndex).setDegree(imageView.getDegree());
                } else if (child instanceof DragTextView) {
                    if (child.getBackground() != null) {
                        DragTextView textView = (DragTextView) child;
                        float currentDegree = printerParameter.getUnit().get(childIndex).getDegree();
                        float newDegree = currentDegree + 90;
                        textView.setPivotX(child.getWidth() / 2);
                        textView.setPivotY(child.getHeight() / 2);
                        // The stored angle wraps at 360, so a text at 270 moves to 0 rather than
                        // 360.
                        textView.setRotation(newDegree % 360);
                        textView.invalidate();
                        MainActivity.printerParameter.getUnit().get(childIndex).setDegree(textView.getRotation());
                        anyRotated = true;
                    }
                    // Text views mark anyRotated themselves, and only when selected, so this skips
                    // the shared flag below.
                    continue;
                } else if (child instanceof DragTable && child.getBackground() != null) {
                    DragTable table = (DragTable) child;
                    float currentDegree = printerParameter.getUnit().get(childIndex).getDegree();
                    float newDegree = currentDegree + 90;
                    table.setPivotX(child.getWidth() / 2);
                    table.setPivotY(child.getHeight() / 2);
                    table.setRotation(newDegree % 360);
                    table.invalidate();
                    MainActivity.printerParameter.getUnit().get(childIndex).setDegree(table.getRotation());
                } else {
                    continue;
                }
                anyRotated = true;
            }
        }
        if (!anyRotated)
            PermissionUtils2.showToast(this, getString(R.string.str_select_operation));
    }

    /**
     * Request code 1006 identifies the scan result when it comes back.
     */
    private void startCaptureScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 1006);
    }

    /**
     * Asks for length and thickness and adds a line; an empty field falls back to 100.
     */
    private void showLineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(R.string.line);
        View dialogView = inflater.inflate(R.layout.dialog_line, null);
        final EditText thicknessInput = (EditText) dialogView.findViewById(R.id.thickness);
        final EditText lengthInput = (EditText) dialogView.findViewById(R.id.length);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lengthInput.getText().toString().isEmpty()) {
                    lengthInput.setText("100");
                }
                if (thicknessInput.getText().toString().trim().isEmpty()) {
                    thicknessInput.setText("100");
                }
                int length = Integer.valueOf(lengthInput.getText().toString());
                int thickness = Integer.valueOf(thicknessInput.getText().toString());
                DrawView drawView = new DrawView(appContext, length, thickness);
                // 100 is passed as the last argument here, in the same place where the shape
                // dialogs pass the code they also gave to DrawView.
                addGraphic(drawView, length, 0, thickness, 100);
            }
        });
        builder.show();
    }

    /**
     * Empty height or width falls back to 100 and empty thickness to 2.
     */
    private void showRectangleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(R.string.str_rectangle);
        View dialogView = inflater.inflate(R.layout.dialog_square, null);
        final EditText heightInput = (EditText) dialogView.findViewById(R.id.height);
        final EditText widthInput = (EditText) dialogView.findViewById(R.id.width);
        final EditText thicknessInput = (EditText) dialogView.findViewById(R.id.thickness);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (heightInput.getText().toString().isEmpty()) {
                    heightInput.setText("100");
                }
                if (widthInput.getText().toString().trim().isEmpty()) {
                    widthInput.setText("100");
                }
                if (thicknessInput.getText().toString().trim().isEmpty()) {
                    thicknessInput.setText("2");
                }
                int height = Integer.valueOf(heightInput.getText().toString());
                int width = Integer.valueOf(widthInput.getText().toString());
                int thickness = Integer.valueOf(thicknessInput.getText().toString());
                // The 101 given to DrawView is repeated as the last argument of addGraphic.
                DrawView drawView = new DrawView(appContext, 101, height, width, thickness);
                addGraphic(drawView, width, height, thickness, 101);
            }
        });
        builder.show();
    }

    /**
     * Uses the same square layout and defaults as the rectangle dialog; only the code 102 differs.
     */
    private void showCircleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(R.string.circular);
        View dialogView = inflater.inflate(R.layout.dialog_square, null);
        final EditText heightInput = (EditText) dialogView.findViewById(R.id.height);
        final EditText widthInput = (EditText) dialogView.findViewById(R.id.width);
        final EditText thicknessInput = (EditText) dialogView.findViewById(R.id.thickness);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (heightInput.getText().toString().isEmpty()) {
                    heightInput.setText("100");
                }
                if (widthInput.getText().toString().trim().isEmpty()) {
                    widthInput.setText("100");
                }
                if (thicknessInput.getText().toString().trim().isEmpty()) {
                    thicknessInput.setText("2");
                }
                int height = Integer.valueOf(heightInput.getText().toString());
                int width = Integer.valueOf(widthInput.getText().toString());
                int thickness = Integer.valueOf(thicknessInput.getText().toString());
                // The 102 given to DrawView is repeated as the last argument of addGraphic.
                DrawView drawView = new DrawView(appContext, 102, height, width, thickness);
                addGraphic(drawView, width, height, thickness, 102);
            }
        });
        builder.show();
    }

    private void showTableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
        builder.setTitle("绘制表格:r*c");
        View inflate = View.inflate(MainActivity.appContext, R.layout.activity_create_table, null);
        final EditText edit_table_row = (EditText) inflate.findViewById(R.id.table_row);
        final EditText edit_table_col = (EditText) inflate.findViewById(R.id.table_col);
        builder.setView(inflate);
        // Placeholder listeners make the buttons appear; the real positive handler is attached
        // after show().
        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button gets its listener only after show(), because getButton returns null
        // before then; the dialog then stays open on bad input until dismiss() is called.
        Button mBtnSure = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mBtnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String row = edit_table_row.getText().toString().trim();
                String col = edit_table_col.getText().toString().trim();
                if (!TextUtils.isEmpty(row) && !TextUtils.isEmpty(col)) {
                    // Either side above 9 is refused, so a 10*3 table is rejected and 9*9 is the
                    // largest.
                    if (Integer.parseInt(row) > 9 || Integer.parseInt(col) > 9) {
                        Toast.makeText(MainActivity.appContext, "最大创建9*9的表格", Toast.LENGTH_SHORT).show();
                    } else {
                        addTable(Integer.parseInt(row), Integer.parseInt(col));
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(MainActivity.appContext, "请输入表格的行和列", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Enlarges every selected image and the text size of selected texts and tables; shows a toast
     * if none were selected.
     */
    private void enlargeSelected() {
        boolean anyProcessed = false;
        for (int childIndex = 0; childIndex < canvasLayout.getChildCount(); childIndex++) {
            View child = canvasLayout.getChildAt(childIndex);
            if (child != null && child instanceof ScalableImageView) {
                ScalableImageView imageView = (ScalableImageView) child;
                if (!imageView.getIsSetBackgroundresource()) {
                    continue;
                }
                imageView.zoomIn();
                anyProcessed = true;
            } else if (child != null && child instanceof DragTextView) {
                DragTextView textView = (DragTextView) child;
                if (!textView.isBackgroundSet()) {
                    continue;
                }
                textView.increaseTextSize();
                anyProcessed = true;
            } else if (child != null && child instanceof DragTable) {
                DragTable table = (DragTable) child;
                if (!table.isBackgroundSet()) {
                    continue;
                }
                table.increaseTextSize();
                anyProcessed = true;
            }
        }
        if (!anyProcessed) {
            PermissionUtils2.showToast(this, getString(R.string.str_select_operation));
        }
    }

    /**
     * Counterpart of enlargeSelected with the same selection rule.
     */
    private void shrinkSelected() {
        boolean anySelected = false;
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            View child = canvasLayout.getChildAt(i);
            if (child != null && child instanceof ScalableImageView) {
                ScalableImageView imageView = (ScalableImageView) child;
                if (!imageView.getIsSetBackgroundresource()) {
                    continue;
                }
                imageView.zoomOut();
                anySelected = true;
            } else if (child != null && child instanceof DragTextView) {
                DragTextView textView = (DragTextView) child;
                if (!textView.isBackgroundSet()) {
                    continue;
                }
                textView.decreaseTextSize();
                anySelected = true;
            } else if (child != null && child instanceof DragTable) {
                DragTable table = (DragTable) child;
                if (!table.isBackgroundSet()) {
                    continue;
                }
                table.decreaseTextSize();
                anySelected = true;
            }
        }
        if (!anySelected) {
            PermissionUtils2.showToast(this, getString(R.string.str_select_operation));
        }
    }

    private void showSaveReadDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(appContext);
        builder.setTitle(R.string.save_read);
        String[] options = appContext.getResources().getStringArray(R.array.save_read_array);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 saves, item 1 opens a template, and any other index uploads.
                if (which == 0) {
                    showSaveDialog(-1, -1);
                } else if (which == 1) {
                    openTemplate();
                } else {
                    // An empty canvas is refused before any FTP work begins.
                    if (!hasContent()) {
                        MessageUtils.showMessage(appContext, "内容为空，无法上传!");
                    } else {
                        // Canvas backgrounds are reset before the upload starts.
                        resetCanvasBackgrounds();
                        startUpload();
                    }
                }
            }
        });
        builder.show();
    }

    private void startUpload() {
        fetchRemoteFileList();
    }

    // Connects to the FTP server on a worker thread, loads the directory names and reports back with message 998
    private void fetchRemoteFileList() {
        // A fresh empty list is set first, so the adapter sees a list rather than the previous
        // names before the worker finishes.
        fileNames = new ArrayList<String>();
        new Thread() {
            public void run() {
                try {
                    ftpClient = FtpManager.connect(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD, App.FTP_SERVICE_IP,
                            App.FTP_SERVICE_PORT);
                    ftpClient.setHandler(messageHandler);
                    // fileNames is replaced on the worker thread and read on the UI thread only
                    // after message 998 arrives.
                    fileNames = ftpClient.listFileNames(remoteDirectory.toString());
                    Message msg = Message.obtain();
                    msg.what = 998;
                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

/**
 * Keeps printerService current: set on connect, set to null on disconnect, so callers must check
 * for null.
 */
class PrinterServiceConnection implements ServiceConnection{

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		printerService = GpService.Stub.asInterface(service);
		try {
			// A failure here is only logged; the service reference stays set.
			printerService.isUserExperience(true);
		} catch (RemoteException e) {
			Log.e("mainActivity", "参加用户体验异常！",e);
		}
	}
	

	@Override
	public void onServiceDisconnected(ComponentName name) {
		printerService = null;
	}
}
	/**
	 * Pairs a number with a text for the items list.
	 */
	public static class DataItem{
		public DataItem(int number, String text) {
			this.number = number;
			this.text = text;
		}
		public int number;
		public String text;
	}
	public List<DataItem> items = new ArrayList<DataItem>();
	
	private void showUploadDirectoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
		builder.setTitle("请选择上传目录");
		ListView listView = new ListView(MainActivity.appContext);
		listView.setAdapter(new UploadFileAdapter());
		builder.setView(listView);
		final AlertDialog dialog = builder.create();
		dialog.show();
		listView.setOnItemClickListener(new  AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Set before the count starts; only uploadBackgroundImage clears it, and only when
				// the background file exists.
				uploading = true;
				// A one-element array lets the worker thread write a result that the anonymous
				// class can reach, since captured locals must be effectively final.
				final int[] status = {0};
				new Thread(){
					public void run() {
						try {
							status[0] = ftpClient.countFilesInDir(fileNames.get(position));
							Message msg = Message.obtain();
							msg.what = 997;
							// arg1 carries the chosen list position and arg2 the file count, so
							// the handler for 997 can look up fileNames.get(arg1).
							msg.arg1 = position ;
							msg.arg2 = status[0];
							messageHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				// The dialog closes at once and does not wait for the count; if the worker throws,
				// no 997 message is sent.
				dialog.dismiss();
				
			}
			
		});
	}
	/**
	 * Lists fileNames directly; it must not be shown before that list is filled.
	 */
	class UploadFileAdapter extends BaseAdapter{
			public int getCount() {
			return fileNames.size();
		}
		public Object getItem(int position) {
			// No item object or id is provided, so clicks are handled by position only.
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is not reused.
			View view = View.inflate(appContext, R.layout.activity_uploaddirectory_item, null);
			TextView filename = (TextView) view.findViewById(R.id.UploadFileName);
			filename.setText(fileNames.get(position));
			return view;
		}
		
	}
	
	
	
	/**
	 * Uploads the cropped background image on the dataManager pool.
	 */
	private void uploadBackgroundImage() {
		// The background name is logged only when set.
		if(!TextUtils.isEmpty(printerParameter.getBackground())){
			Log.e("mainActivity", printerParameter.getBackground());
		}
		dataManager.enqueue(new Runnable() {
			public void run() {
				try {
					OkHttpClient client = new OkHttpClient();
					File file = new File(StoragePaths.CROP_DIR+File.separator+printerParameter.getBackground());
					// Nothing is sent when the cropped background file is absent.
					if (file.exists()) {
						System.out.println("文件存在，准备上传"+file.getPath());
						// Connect and write wait up to 60 seconds each, and reading the reply up
						// to 100.
						client = client.newBuilder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();//设置超时时间
						MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
						// The file is sent as form field user_photo with type image/png.
						builder.addFormDataPart("user_photo", file.getName(), RequestBody.create(MediaType.parse("image/png"), file)); 
						try{
							MultipartBody requestBody = builder.build(); 
							Request request = new Request.Builder()
							.url("http://upload.example/labelapi/uploadTwoInch.php")
							.post(requestBody)
							.header("charset","utf-8")
							.build(); 
							Response response = client.newCall(request).execute();
							if (response.isSuccessful()) {
							System.out.println(response.body().string());
							}
						}catch(Exception e){
							
						}
						// Reached whether the request succeeded or threw, since the inner catch
						// swallows the error; a missing file skips this line.
						uploading = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}


	/**
	 * Returns the builder without buttons so the caller can add its own.
	 */
	private AlertDialog.Builder buildOverwriteWarning() {
		AlertDialog.Builder warning = new AlertDialog.Builder(this);
		warning.setTitle(getString(R.string.str_be_careful))
		.setIcon(R.drawable.ic_info_black_24dp)
		.setMessage(getString(R.string.str_file_cover));
		return warning;
	}
	private void openTemplate() {
		Intent intent = new Intent(appContext, TemplateActivity.class);
		// Tag 100 and the print type go to TemplateActivity; the type is ESC in receipt mode and
		// TSC otherwise.
		intent.putExtra("tag", 100);
		intent.putExtra("type", BarcodeUtils.isReceiptMode(this)?"ESC":"TSC");
		startActivity(intent);
	}

}
