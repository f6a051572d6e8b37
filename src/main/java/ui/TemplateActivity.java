/*
 * Lets the user pick a print template from local storage or from a listing fetched through
 * FtpManager, or fetch one by scanning a code. The local tab fills the shared static templateList
 * by scanning rootPath and two folders under qqRootDir, keeping only .plist files whose printer
 * type matches printerType. The add tab lists a remote folder in ListFileTask into allItems and
 * filteredItems, and the search box filters those lists by keyword; tapping a remote .plist runs
 * PullFileTask, which downloads it and opens MainActivity on the saved copy. Static fields hold
 * views and the adapter so the static guide, share and delete helpers can reach them, so initViews
 * and initListeners must have run before those helpers are called. FirstRunState flags drive a
 * chain of guide overlays across the scan icon, the search box and the back button.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handset.normal.R;

import com.dd.plist.PropertyListFormatException;

import app.net.FtpManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import model.PrinterParameter;
import model.Template;

import org.xml.sax.SAXException;

import tool.Guide;
import tool.GuideBuilder;
import tool.Logger;

import ui.adapter.LabelSizeAdapter;
import ui.adapter.TemplateAdapter;
import ui.adapter.TemplateNameAdapter;
import ui.helper.FirstRunState;
import ui.helper.GuideViewProvider;
import ui.view.ProgressHud;
import ui.codescan.activity.CaptureActivity;

import utils.App;
import utils.BarcodeUtils;
import utils.MessageUtils;
import utils.PermissionUtils2;
import utils.PrinterParameterUtils;
import utils.StoragePaths;
import utils.TemplateUtils;

/**
 * One onClick serves the scan icon, the tabs, the search button and back; onItemClick serves
 * addList only; onRefresh lists currentPath again.
 */
public class TemplateActivity extends RootActivity
		implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener,
		AdapterView.OnItemClickListener {
	private LinearLayout mStateLayout, mCommonLayout, mCustomLayout;
	private RelativeLayout mMainTabLayout;
	/**
	 * Static so confirmDelete can refresh it; it wraps templateList and is rebuilt in
	 * initListeners.
	 */
	private static TemplateAdapter templateAdapter;
	private TextView templateText;
	private ImageView templateImage;
	private LinearLayout commonTabLayout, localLayout;
	/**
	 * Static so the dismiss callback in showGuideView can click it to open the add tab.
	 */
	private static LinearLayout addLayout;
	private ListView commonList, localList, importList;
	/**
	 * Static for showScanGuide, which anchors its guide on this icon.
	 */
	private static ImageView scanSearchImage;

	/**
	 * Remote folder being listed in the add tab; ".." moves it to its parent, and a failed load
	 * also moves it up one level.
	 */
	private File currentFile;
	/**
	 * String form of currentFile, used by onRefresh; it starts empty, so a refresh before any
	 * listing lists the path "".
	 */
	private String currentPath;
	/**
	 * Local folders scanned for templates: rootPath is StoragePaths.DEDICATED_DIR, and qqRootDir
	 * is a fixed folder on external storage whose two subfolders are also scanned.
	 */
	private String rootPath;
	private String qqRootDir;

	/**
	 * Created in ListFileTask according to locale and reused by PullFileTask, which creates it
	 * only if it is still null.
	 */
	private FtpManager ftpClient;
	private ListView addList;
	private SwipeRefreshLayout refreshLayout;
	private LabelSizeAdapter<String> listAdapter;
	/**
	 * Items shown in addList and narrowed by the keyword; each map carries key_name for matching
	 * and key_path for the entry's path.
	 */
	private List<Map<String, String>> filteredItems = new ArrayList<>(20);
	/**
	 * Full listing of the current remote folder; filtering always starts from it, so clearing the
	 * keyword restores every item.
	 */
	private List<Map<String, String>> allItems = new ArrayList<>(20);
	private String remoteExtra;
	private String fileNameExtra;
	private PrinterParameter printerParameter;
	/**
	 * Cache-directory copy of the last downloaded template, parsed to fill printerParameter.
	 */
	private String cachedFilePath;
	private TemplateNameAdapter typeAdapter;
	private ListView typeList;
	private List<String> typeNames;
	private ProgressHud loadingDialog;
	/**
	 * True when a download came from a code scan: no editor opens, the loading dialog is closed
	 * and the local tab reloads instead.
	 */
	private boolean downloadOnly = false;
	/**
	 * Every completed listing is pushed here.
	 */
	private Stack<List<Map<String, String>>> historyStack = new Stack<>();
	private EditText searchEditText;
	private ImageButton startSearchButton;
	/**
	 * Text typed in searchEditText, reapplied after each new listing so the filter survives folder
	 * changes.
	 */
	private String searchKeyword = "";
	/**
	 * "TSC" for labels or "ESC" for receipts, set in initListeners; it picks the type list and
	 * which local templates are shown.
	 */
	private String printerType;
	private static Button backButton;

	private static LinearLayout searchLayout;
	/**
	 * Backing list of the local adapter; confirmDelete removes from it by the row position that
	 * was long-pressed.
	 */
	private static List<Template> templateList = new ArrayList<>();

	public TemplateActivity() {
		typeNames = new ArrayList<>();
		qqRootDir = Environment.getExternalStorageDirectory() + File.separator + "tencent";
		rootPath = StoragePaths.DEDICATED_DIR;
		currentPath = "";
		currentFile = new File("/");
	}

	public static void shareFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_SEND);
		intent.setDataAndType(Uri.fromFile(file), "*/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activityContext.startActivity(intent);
	}

	/**
	 * Asks before deleting a saved template and its preview image; the title drops the
	 * six-character ".plist" suffix, so "label.plist" shows as "label".
	 */
	public static void confirmDelete(File file, int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		String contentName = file.getName().substring(0, file.getName().length() - 6);
		builder.setTitle(activityContext.getString(R.string.str_delete_saved_content) + contentName + "?");
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Drops the row first, then deletes both files; position must still index the same
				// template in templateList.
				templateList.remove(position);
				// The preview shares the name up to the first dot, so "shop.a.plist" maps to
				// "shop.png" in DEDICATED_DIR.
				String pngPath = StoragePaths.DEDICATED_DIR + File.separator + file.getName().split("\\.")[0] + ".png";
                file.delete();
				File pngFile = new File(pngPath);
				if (pngFile.exists()) {
					pngFile.delete();
				}
				templateAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Case-sensitive substring match on key_name over allItems; the matches replace the adapter
	 * items. An empty keyword matches every item.
	 */
	private void filterTemplates(String keyword) {
		filteredItems.clear();
		for (Map<String, String> item : allItems) {
			if (item.get("key_name").contains(keyword)) {
				filteredItems.add(item);
			}
		}
		listAdapter.replaceItems(filteredItems);
	}

	/**
	 * A null folder lists "/". The listing runs on a background thread and ends in handleFileList.
	 */
	private void listFiles(File file) {
		if (file != null) {
			new ListFileTask().execute(new String[]{file.getPath()});
		} else {
			new ListFileTask().execute(new String[]{new File("/").getPath()});
		}
	}

	/**
	 * Sets the shared guide style and anchors the scan hint on scanSearchImage; the CN locale uses
	 * a different vertical offset from other locales.
	 */
	public static void showScanGuide() {
		String country = activityContext.getResources().getConfiguration().locale.getCountry();
		FirstRunState.guideText = activityContext.getString(R.string.str_scan_to_download_template);
		FirstRunState.imageRes = R.mipmap.top_arrow;
		FirstRunState.layoutRes = R.layout.first_cancel;
		FirstRunState.cancelVisible = true;
		FirstRunState.gravity = 4;
		FirstRunState.xOffset = 48;
		if (country.equals("CN")) {
			FirstRunState.yOffset = -10;
		} else {
			FirstRunState.yOffset = 30;
		}
		FirstRunState.padding = 0;
		showGuideView(scanSearchImage);
	}

	/**
	 * Fills the type list from one of two string arrays chosen by printerType, so printerType must
	 * be set first. The list starts hidden, and the add tab shows it.
	 */
	private void initTypeList() {
		typeNames.clear();
		if (printerType.equals("TSC")) {
			String[] templates = this.getResources().getStringArray(R.array.label_template);
			for (int i = 0; i < templates.length; i++) {
				typeNames.add(templates[i]);
			}
		} else {
			String[] templates = this.getResources().getStringArray(R.array.receipt_template);
			for (int i = 0; i < templates.length; i++) {
				typeNames.add(templates[i]);
			}
		}
		typeAdapter = new TemplateNameAdapter(activityContext, typeNames);
		typeList.setAdapter(typeAdapter);
		typeList.setVisibility(View.INVISIBLE);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("Lee", typeNames.get(position));
				// Ignores taps while a load runs, so a second listing is not started from here
				// meanwhile.
				if (refreshLayout.isRefreshing()) {
					Toast.makeText(activityContext, "正在加载", Toast.LENGTH_SHORT).show();
					return;
				}
				MainActivity.hideKeyboard(searchEditText, activityContext);
				refreshLayout.setRefreshing(true);
				typeAdapter.setSelectedPosition(position);
				// Each type maps to a top-level remote folder: type "A" lists "/A".
				currentFile = new File("/" + typeNames.get(position));
				currentPath = currentFile.getPath();
				listFiles(currentFile);
			}
		});
	}

	/**
	 * The result comes back in onActivityResult under request code 1006.
	 */
	private void startScan() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 1006);
	}

	/**
	 * Shows a guide overlay on targetView and stores it in FirstRunState.currentGuide so the back
	 * handler can dismiss it. On dismiss, it chains to the next step depending on which
	 * FirstRunState flags are still checked.
	 */
	public static void showGuideView(View targetView) {
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(targetView).setAlpha(200).setCorner(20).setOverlayTarget(false).setOutsideTouchable(true);
		builder.setCallback(new GuideBuilder.GuideCallback() {
			@Override
			public void onShown() {

			}

			@Override
			public void onDismiss() {
				// When, of these flags, only first_enter_search is still checked, that flag is
				// cleared, the add tab opens and after 200 ms the keyword guide appears on
				// searchLayout.
				if ((!FirstRunState.isChecked("first_in")) 
					&& (!FirstRunState.isChecked("first_print")) 
						&& (!FirstRunState.isChecked("first_in_temp"))
							&& (!FirstRunState.isChecked("first_scan_search"))
								&& (FirstRunState.isChecked("first_enter_search"))) {
					FirstRunState.clearCheck("first_enter_search");
					addLayout.performClick();
					searchLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							FirstRunState.guideText = activityContext.getString(R.string.str_enter_keyword_search_template);
							FirstRunState.imageRes = R.mipmap.top_arrow;
							FirstRunState.layoutRes = R.layout.first_cancel;
							FirstRunState.cancelVisible = true;
							FirstRunState.gravity = 4;
							FirstRunState.xOffset = 32;
							FirstRunState.yOffset = 0;
							FirstRunState.padding = 10;
							showGuideView(searchLayout);
						}
					}, 200);
				} else if ((!FirstRunState.isChecked("first_in")) 
				&& (!FirstRunState.isChecked("first_print")) 
					&& (!FirstRunState.isChecked("first_in_temp"))
						&& (!FirstRunState.isChecked("first_scan_search")) 
							&& (!FirstRunState.isChecked("first_enter_search")) 
								&& (FirstRunState.isChecked("first_temp_back"))){
					// Reached when first_temp_back is the only flag left checked: the last step
					// points at the back button and hides the cancel button.
					FirstRunState.guideText = activityContext.getString(R.string.click_back);
					FirstRunState.imageRes = R.mipmap.left_arrow;
					FirstRunState.layoutRes = R.layout.first_cancel;
					FirstRunState.padding = 20;
					FirstRunState.yOffset = 30;
					FirstRunState.cancelVisible = false;
					FirstRunState.gravity = 4;
					FirstRunState.xOffset = 32;
					showGuideView(backButton);
				}
			}
		});
		builder.addComponent(new GuideViewProvider());
		Guide currentGuide = builder.createGuide();
		currentGuide.setCheckLocation(true);
		currentGuide.show((Activity) activityContext);
		FirstRunState.currentGuide = currentGuide;
	}

    @Override
    public void initViews() {
        // The static helpers use activityContext, so it is set before anything else.
        activityContext = this;
        setContentView(R.layout.activity_template);
        if (Build.VERSION.SDK_INT >= 21) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        mMainTabLayout = (RelativeLayout) findViewById(R.id.main_tab);
        mStateLayout = (LinearLayout) findViewById(R.id.state);
        mCommonLayout = (LinearLayout) findViewById(R.id.preview);
        mCustomLayout = (LinearLayout) findViewById(R.id.custom);
        // template image and text
        templateImage = (ImageView) findViewById(R.id.template_image);
        templateImage.setImageResource(R.mipmap.model_click);
        templateText = (TextView) findViewById(R.id.template_text);
        templateText.setTextColor(Color.YELLOW);
        // common
        commonTabLayout = (LinearLayout) findViewById(R.id.common);
        commonImage = (ImageView) findViewById(R.id.common_image);
        commonTabLayout.setOnClickListener(this);
        // local
        localLayout = (LinearLayout) findViewById(R.id.local);
        localImage = (ImageView) findViewById(R.id.local_image);
        localLayout.setOnClickListener(this);
        addLayout = (LinearLayout) findViewById(R.id.add);
        addImage = (ImageView) findViewById(R.id.add_image);
        addLayout.setOnClickListener(this);


        scanSearchImage = (ImageView) findViewById(R.id.scan_search_template);
        scanSearchImage.setOnClickListener(this);

        addList = (ListView) findViewById(R.id.add_list);

        localList = (ListView) findViewById(R.id.loacl_list);
        commonList = (ListView) findViewById(R.id.common_list);
        importList = (ListView) findViewById(R.id.import_list);
        typeList = (ListView) findViewById(R.id.temp_type);
        searchLayout = (LinearLayout) findViewById(R.id.linear_search);
        searchEditText = (EditText) findViewById(R.id.search_keyword);
        startSearchButton = (ImageButton) findViewById(R.id.start_search);
        // An empty box restores the full listing; otherwise the list narrows after every edit, not
        // only when the search button is pressed.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchKeyword = s.toString();
                if (searchKeyword.isEmpty()) {
                    filteredItems.clear();
                    for (Map<String, String> item : allItems) {
                        filteredItems.add(item);
                    }
                    listAdapter.replaceItems(filteredItems);
                } else {
                    filterTemplates(s.toString());
                }
            }
        });
        startSearchButton.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);
    }

    /**
     * A trailing "." names the folder itself, so "/x/y/." scans "/x/y". Results are appended to
     * templateList, not put in its place.
     */
    public void openPath(String path) {
		File file = new File(path);
		if (".".equals(file.getName())) {
			path = file.getParent();
		}
		scanDirectory(new File(path));
	}

    @Override
    public void initListeners() {
        // Each bottom tab opens its screen and finishes this one; mCommonLayout asks MainActivity
        // to show its preview.
        mStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activityContext, StateActivity.class);
                activityContext.startActivity(mIntent);
                finish();
            }
        });
        mCustomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activityContext, CustomActivity.class);
                activityContext.startActivity(mIntent);
                finish();
            }
        });
        mMainTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mCommonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activityContext, MainActivity.class);
                mIntent.putExtra("show_preview", true);
                activityContext.startActivity(mIntent);
                finish();
            }
        });
        // addList shows filteredItems, and taps on it reach onItemClick.
        listAdapter = new LabelSizeAdapter<>(this, filteredItems, printerType, addList);
        addList.setAdapter(listAdapter);
        addList.setOnItemClickListener(this);
        Intent mIntent = getIntent();
        // printerType is chosen here from the receipt-mode setting and decides which templates are
        // listed.
        if (BarcodeUtils.isReceiptMode(this)) {
            printerType = "ESC";
        }else{
            printerType = "TSC";
        }
        System.out.println("mtype = " + printerType);
        remoteExtra = mIntent.getStringExtra("remote");
        fileNameExtra = mIntent.getStringExtra("fileName");

        localList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening any local item ends the guide chain for this screen.
                FirstRunState.clearCheck("first_scan_search");
                FirstRunState.clearCheck("first_enter_search");
                FirstRunState.clearCheck("first_temp_back");
                Template template = (Template) parent.getItemAtPosition(position);
                String path = template.getPath();
                String name = template.getName();
                Log.d("TemplateActivity", "path --> " + path + "\tname --> " + name);
                // Plain files whose names contain neither the str_qq nor the str_wechat string are
                // treated as templates; anything else is opened as a folder and replaces the list.
                if ((!new File(path).isDirectory())&&(!name.contains(getString(R.string.str_qq)))&&(!name.contains(getString(R.string.str_wechat)))) {
                    File file = new File(path);
                    String type = null;
                    try {
                        type = PrinterParameterUtils.readPrinterType(file.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String parentName = file.getParentFile().getName();
                    System.out.println("parentName = " + parentName + "\tpath = " + path);
                    // A template of the other printer type is refused with a reminder; a null type
                    // from a failed read also fails this check.
                    if (!printerType.equals(type)) {
                        if (printerType.equals("ESC")) {
                            Toast.makeText(activityContext, getString(R.string.str_esc_reminder), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activityContext, getString(R.string.str_tsc_reminder), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The editor receives the file path, its type, from_model and the display
                        // name.
                        Intent intent = new Intent(activityContext, MainActivity.class);
                        intent.putExtra("fileName", file.getPath());
                        intent.putExtra("type", type);
                        intent.putExtra("from_model", true);
                        intent.putExtra("NAME", name);
                        startActivity(intent);
                    }
                }else{
                    templateList.clear();
                    openPath(path);
                }
            }
        });
        // Acts only on template files: menu item 0 deletes after confirmation and item 1 shares.
        // It always returns true, which consumes the long press.
        localList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Template template = (Template) parent.getAdapter().getItem(position);
                String path = template.getPath();
                String name = template.getName();
                final File file = new File(path);
                if((!file.isDirectory())&&(!name.contains(getString(R.string.str_qq)))&&(!name.contains(getString(R.string.str_wechat)))){
                    new AlertDialog.Builder(TemplateActivity.this).setItems(getResources().getStringArray(R.array.str_file_operation),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            confirmDelete(file, position);
                                            break;
                                        case 1:
                                            shareFile(file);
                                            break;
                                    }
                                }
                            }).show();
                }
                return true;
            }
        });
		// Tag 100 hides the common and add tabs. Both branches then show the local list and scan
		// the three folders into a fresh adapter.
		if (100 == getIntent().getIntExtra("tag", 0)) {
			commonTabLayout.setVisibility(View.GONE);
			localImage.setVisibility(View.VISIBLE);
			addLayout.setVisibility(View.GONE);
			localList.setVisibility(View.VISIBLE);
				templateAdapter = new TemplateAdapter(this,templateList);
				localList.setAdapter(templateAdapter);
				openPath(rootPath);
				openPath(qqRootDir + File.separator + "QQfile_recv");
				openPath(qqRootDir + File.separator + "MicroMsg" + File.separator + "Download");
		} else {
			commonImage.setVisibility(View.INVISIBLE); // 初始化图标
			localImage.setVisibility(View.VISIBLE);
			addImage.setVisibility(View.INVISIBLE);
			addList.setVisibility(View.INVISIBLE);
			commonList.setVisibility(View.INVISIBLE);
			importList.setVisibility(View.INVISIBLE);
			localList.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
				templateAdapter = new TemplateAdapter(this,templateList);
				localList.setAdapter(templateAdapter);
				openPath(rootPath);
				openPath(qqRootDir + File.separator + "QQfile_recv");
				openPath(qqRootDir + File.separator + "MicroMsg" + File.separator + "Download");
		}
		// Runs last because it needs printerType, which is set above.
		initTypeList();
	}

	/**
	 * Appends the matching entries of one folder to templateList and refreshes the adapter; a
	 * missing or unreadable folder adds nothing.
	 */
	public void scanDirectory(File dir) {
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			// Names shorter than four characters are skipped, which keeps substring(length - 4)
			// below in range; "abc" is skipped.
			if (name.length() < 4) {
				continue;
			}
			// Hidden entries, whose names start with a dot, are skipped.
			if (name.length() > 1 && name.startsWith(".")) {
				continue;
			}
			if (".png".equals(name.substring(name.length() - 4,
					name.length()))) {
				continue;
			}
			Template template = new Template();
			// .plist files are read for their printer type and kept only when it equals
			// printerType; a file that can't be read is skipped. The shown name loses ".plist", so
			// "tag.plist" becomes "tag".
			if (name.endsWith(".plist")) {
				Log.i("Lee",name.split("@")[0].substring(name.split("@")[0].length()-2));
					try{
						if(printerType.equals("TSC")){
							if( PrinterParameterUtils.readPrinterType(file.getPath()).equals("TSC")){
								template.setName(name.substring(0,name.length()-6));
								template.setPath(file.getPath());
								templateList.add(template);
							}
						}else{
							if( PrinterParameterUtils.readPrinterType(file.getPath()).equals("ESC")){
								template.setName(name.substring(0,name.length()-6));
								template.setPath(file.getPath());
								templateList.add(template);
							}
						}
					}catch (Exception e){

					}
					templateAdapter.notifyDataSetChanged();
				continue;
			}else{
				// Folders are added only when printerType is null; other plain files are never
				// added.
				if (file.isDirectory()) {
					System.out.println("name = " + name);
					if(printerType!=null){
						String dirPath= file.getPath();
						if(dirPath.contains(qqRootDir)){
							Log.d("TemplateActivity","path = " + dirPath);
							if (file.isDirectory()) {
								continue;
							}
							template.setName(name);
							template.setPath(dirPath);
							templateList.add(template);
						}
					}else{
							template.setName(name);
						template.setPath(file.getPath());
						templateList.add(template);
					}
				}
				templateAdapter.notifyDataSetChanged();
			}
		}
	}

    @Override
    public void releaseResources() {
        templateList.clear();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1006) {
			if (data == null) {
				MessageUtils.showMessage(getApplicationContext(), getString(R.string.str_scan_error));
			} else {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				if (!result.isEmpty()) {
					Log.d("TemplateActivity","onActivityResult: " + result);
					String codePrefix = TemplateUtils.getCodePrefix(result);
					if (codePrefix.isEmpty()){
						Toast.makeText(this,getString(R.string.str_not_find_template), Toast.LENGTH_SHORT).show();
					}else {
						String templateDirByCode = TemplateUtils.getTemplateDirByCode(codePrefix);
						if (!templateDirByCode.isEmpty()) {
							downloadOnly = true;
							loadingDialog = ProgressHud.show(activityContext,getString(R.string.str_downloading_template),true,true,null);
							// Folder and code are joined with no separator added; fileName is the
							// part after the last separator, e.g. code "A1" gives "A1.plist".
							String remotePath = templateDirByCode + result + ".plist";
							Log.d("TemplateActivity", "onActivityResult: " + remotePath);
							new PullFileTask(new File(remotePath).getName()).execute(new String[]{remotePath});
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(activityContext,MainActivity.class);
		intent.putExtra("from_model",false);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.scan_search_template:
				// On API 23+ the scan starts only if PermissionUtils2 reports the camera
				// permission; otherwise nothing more happens here.
				if (Build.VERSION.SDK_INT >= 23) {
					String[] cameraPermission = {Manifest.permission.CAMERA};
					boolean havePermission = PermissionUtils2.checkPermission(this, getString(R.string.str_camera),101, 103, "android:camera", cameraPermission);
					if (havePermission) {
						startScan();
					} else {
						return;
					}
				} else {
					startScan();
				}
				break;
			case R.id.common:
				// Shows only commonList and its tab marker, and stops any spinner.
				typeList.setVisibility(View.INVISIBLE);
				commonImage.setVisibility(View.VISIBLE);
				localImage.setVisibility(View.INVISIBLE);
				addImage.setVisibility(View.INVISIBLE);
				addList.setVisibility(View.INVISIBLE);
				importList.setVisibility(View.INVISIBLE);
				commonList.setVisibility(View.VISIBLE);
				localList.setVisibility(View.INVISIBLE);
				refreshLayout.setRefreshing(false);
				break;
			case R.id.local:
				// Hides the search UI and reloads templateList from scratch, since openPath only
				// appends.
				if (searchLayout.getVisibility() == View.VISIBLE){
					searchLayout.setVisibility(View.GONE);
				}
				if (typeList.getVisibility() == View.VISIBLE) {
					typeList.setVisibility(View.INVISIBLE);
				}
				commonImage.setVisibility(View.INVISIBLE);
				localImage.setVisibility(View.VISIBLE);
				addImage.setVisibility(View.INVISIBLE);
				addList.setVisibility(View.INVISIBLE);
				commonList.setVisibility(View.INVISIBLE);
				importList.setVisibility(View.INVISIBLE);
				localList.setVisibility(View.VISIBLE);
				refreshLayout.setRefreshing(false);
					templateList.clear();
					openPath(rootPath);
					openPath(qqRootDir + File.separator + "QQfile_recv");
					openPath(qqRootDir + File.separator + "MicroMsg" + File.separator + "Download");
				break;
			case R.id.add:
				// Shows the search box and type list, empties the shown listing and loads the
				// first type's folder.
				if (searchLayout.getVisibility() == View.GONE){
					searchLayout.setVisibility(View.VISIBLE);
				}
				if (typeList.getVisibility() == View.INVISIBLE) {
					typeList.setVisibility(View.VISIBLE);
				}
				// The spinner is posted to the view's queue rather than set at once; onItemClick
				// ignores taps until the listing clears it.
				refreshLayout.post(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(true);
					}
				});
				filteredItems.clear();
				listAdapter.notifyDataSetChanged();
				// Starts at the first type, so typeNames must not be empty.
				typeAdapter.setSelectedPosition(0);
				currentFile = new File("/" + typeNames.get(0));
				currentPath = currentFile.getPath();
				listFiles(currentFile);
				commonImage.setVisibility(View.INVISIBLE);
				localImage.setVisibility(View.INVISIBLE);
				addImage.setVisibility(View.VISIBLE);
				addList.setVisibility(View.VISIBLE);
				importList.setVisibility(View.INVISIBLE);
				commonList.setVisibility(View.INVISIBLE);
				localList.setVisibility(View.INVISIBLE);
				break;
			case R.id.start_search:
				// The keyword is trimmed; an empty one shows a prompt instead of filtering.
				String keyword = searchEditText.getText().toString().trim();
				if (!keyword.isEmpty()) {
					filterTemplates(keyword);
				} else {
					Toast.makeText(this, getString(R.string.str_please_enter_keyword), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.back:
				// During the guide's last step, dismisses it, clears first_temp_back and opens
				// MainActivity before finishing.
				if ((!FirstRunState.isChecked("first_in")) 
					&& (!FirstRunState.isChecked("first_print")) 
						&& (!FirstRunState.isChecked("first_in_temp"))
							&& (!FirstRunState.isChecked("first_scan_search"))
								&& (!FirstRunState.isChecked("first_enter_search")) 
									&& (FirstRunState.isChecked("first_temp_back"))){
					FirstRunState.currentGuide.dismiss();
					FirstRunState.clearCheck("first_temp_back");
					startActivity(new Intent(activityContext,MainActivity.class));
				}
				finish();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (refreshLayout.isRefreshing()) {
			Toast.makeText(this, "正在加载……", Toast.LENGTH_SHORT).show();
			return;
		}
		refreshLayout.setRefreshing(true);
		String path = filteredItems.get(position).get("key_path");
		Log.e("TemplateActivity", "path = " + path);
		// A .plist entry is fetched relative to currentFile: "a.plist" under "/A" fetches
		// "/A/a.plist", and PullFileTask keeps the bare entry path as fileName.
		if (path.contains(".plist")) {
			String currentPath = currentFile.getPath();
			Log.d("TemplateActivity","onItemClick: " + path);
			downloadOnly = false;
			new PullFileTask(path).execute(new String[]{new File(currentPath, path).getPath()});
			return;
		}
		// ".." moves up one level. "/" has no parent, so from there "/" is listed again.
		// currentPath follows the folder listed, which a refresh lists again.
		if (path.equals("..")) {
			if (currentFile.getParentFile() != null) {
				currentFile = currentFile.getParentFile();
			}
			System.out.println("currentFile = " + currentFile.getPath());
			currentPath = currentFile.getPath();
			listFiles(currentFile);
		} else {
			// Other entries are treated as subfolders and listed.
			currentFile = new File(currentFile, path);
			currentPath = currentFile.getPath();
			listFiles(currentFile);
		}
	}

	@Override
	public void onRefresh() {
		Log.i("Lee", "currentPath-->" + currentPath);
		if (!currentPath.equals("/")) {
			listFiles(new File(currentPath));
		} else {
			listFiles(null);
		}
	}

	/**
	 * Raw AsyncTask: loadFileList runs on a background thread, and handleFileList runs afterwards
	 * on the main thread.
	 */
	class ListFileTask
			extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return loadFileList((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleFileList((Void) o);
		}

		protected Void loadFileList(String... params) {
			Logger.debug("path -->", params[0]);
			// The CN locale uses one account name and any other locale another; the handler
			// receives FtpManager's messages.
			String country = activityContext.getResources().getConfiguration().locale.getCountry();
			if (country.equals("CN")) {
				ftpClient = FtpManager.getInstance(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD, App.FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
			} else {
				ftpClient = FtpManager.getInstance(App.FTP_TEM_EN_USERNAME, App.FTP_TEM_PASSWORD, App.FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
			}
			ftpClient.setHandler(messageHandler);
			try {
				// Both lists are filled by separate listFileEntries calls. On failure message 1 is
				// sent, and the handler steps currentFile back to its parent.
				allItems.clear();
				filteredItems.clear();
				// 加载模板文件
				filteredItems = ftpClient.listFileEntries(params[0], printerType, activityContext);
				allItems = ftpClient.listFileEntries(params[0], printerType, activityContext);
				historyStack.add(filteredItems);
			} catch (Exception e) {
				Message msg = messageHandler.obtainMessage();
				msg.what = 1;
				messageHandler.sendMessage(msg);
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Shows the new listing, stops the spinner and reapplies the typed keyword.
		 */
		protected void handleFileList(Void result) {
			super.onPostExecute(result);
			listAdapter.replaceItems(filteredItems);
			refreshLayout.setRefreshing(false);
			if (!searchKeyword.isEmpty()) {
				filterTemplates(searchKeyword);
			}
		}
	}

	class PullFileTask
			extends AsyncTask {

		/**
		 * Name used to find the saved copy in StoragePaths.DEDICATED_DIR and in the cache
		 * directory, and to build NAME for the editor.
		 */
		public String fileName;

		public PullFileTask(String fileName) {
			this.fileName = fileName;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return downloadFile((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleDownloadResult((Integer) o);
		}

		protected Integer downloadFile(String... params) {
			// Stays -1 when an IOException is thrown, which the result handler reports as a
			// failure.
			int flag = -1;
			try {
				Logger.debug("TemplateActivity","params[0] = " + params[0]);
				// A scan download can run before any listing, so the client may not exist yet; it
				// is then made with the CN account.
				if (ftpClient == null) {
					ftpClient = FtpManager.getInstance(App.FTP_TEM_USERNAME, App.FTP_TEM_PASSWORD, App.FTP_SERVICE_IP, App.FTP_SERVICE_PORT);
				}
				flag = ftpClient.downloadResources(TemplateActivity.this, params[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return flag;
		}

		/**
		 * Result 1 means success, -1 failure, and 0 only stops the spinner. For a list tap, a
		 * downloaded file with a readable printer type opens MainActivity, and then the cached
		 * copy is parsed into printerParameter according to that type.
		 */
		protected void handleDownloadResult(Integer result) {
			if (!downloadOnly) {
				if (result == 1) {
					refreshLayout.setRefreshing(false);
					File file = new File(StoragePaths.DEDICATED_DIR,fileName);
					String printerType = null;
					try {
						printerType = PrinterParameterUtils.readPrinterType(file.getPath());
					} catch (ParserConfigurationException | ParseException | IOException | PropertyListFormatException | SAXException | IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(printerType)) {
						Intent intent = new Intent(activityContext, MainActivity.class);
						intent.putExtra("fileName", StoragePaths.DEDICATED_DIR + File.separator + fileName);
						intent.putExtra("type", printerType);
						intent.putExtra("from_model", true);
						// NAME drops ".plist", so "a.plist" becomes "a".
						intent.putExtra("NAME", fileName.substring(0,fileName.length()-6));
						startActivity(intent);
						cachedFilePath = getCacheDir() + File.separator + fileName;
						try {
							if ("ESC".equals(printerType)) {
								printerParameter = PrinterParameterUtils.loadEscParameter(activityContext, cachedFilePath);
							} else if ("TSC".equals(printerType)) {
								printerParameter = PrinterParameterUtils.loadPrinterParameter(activityContext, cachedFilePath);
							} else {
								Toast.makeText(activityContext, R.string.str_template_type_error, Toast.LENGTH_SHORT).show();
							}
							Logger.debug("TemplateActivity","mPrinterParameter=" + printerParameter);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(TemplateActivity.this, getString(R.string.str_parsing_template_fail), Toast.LENGTH_SHORT).show();
					}
				} else if (result == -1) {
					refreshLayout.setRefreshing(false);
					Toast.makeText(TemplateActivity.this, getString(R.string.str_download_template_fail), Toast.LENGTH_SHORT).show();
				} else if (result == 0) {
					refreshLayout.setRefreshing(false);
				}
			} else {
				// For scan downloads, any result other than -1 is reported as saved; the dialog
				// closes and a click on the local tab rescans the folders so the new file appears.
				if (result == -1) {
					Toast.makeText(TemplateActivity.this, getString(R.string.str_not_find_template), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TemplateActivity.this, getString(R.string.str_is_download_to_local), Toast.LENGTH_SHORT).show();
				}
				loadingDialog.dismiss();
				localLayout.performClick();
			}
		}
	}

	private ImageView commonImage, localImage, addImage;
	/**
	 * Runs on the looper of the thread that built the activity. What 999 shows the String in obj;
	 * what 1 reports a failed listing, stops the spinner and moves currentFile to its parent so a
	 * refresh lists that parent. Returning false lets the Handler's own handleMessage run too.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			switch (message.what) {
				case 999:
					String text = (String) message.obj;
					Toast.makeText(RootActivity.activityContext, text, Toast.LENGTH_LONG).show();
					break;
				case 1:// 加载失败
					Toast.makeText(TemplateActivity.this, getString(R.string.str_date_fail), Toast.LENGTH_SHORT).show();
					refreshLayout.setRefreshing(false);
					File parentFile = currentFile.getParentFile();
					if (parentFile != null) {
						currentFile = parentFile;
					}
					Logger.debug("TemplateActivity", getString(R.string.str_date_fail));
					break;
				default:
					break;
			}
			return false;
		}
	});
}
