/*
 * Builds a font model list from resource arrays, marks which fonts can be used, and shows the list
 * in a vertical RecyclerView through FontManageAdapter. onCreate fills fontModels before initViews
 * hands that same list to the adapter. onResume refills the list in place and notifies the
 * adapter, so font files added while the screen was away now show as usable.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.handset.normal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.FontModel;
import model.TmpData;

import ui.adapter.FontManageAdapter;

import utils.FontInfoLoader;
import utils.PermissionUtils;
import utils.StoragePaths;

public class FontManagementActivity extends Activity
		implements View.OnClickListener{
	public  Context context = this;
	private RecyclerView fontListView;
	private Button backButton;
	private FontManageAdapter adapter;
	/**
	 * Shared with the adapter; loadFontList clears and refills this instance instead of replacing
	 * it, so the adapter's reference stays current.
	 */
	private List<FontModel> fontModels = new ArrayList<FontModel>();
	/**
	 * Indexed in parallel with fontNames: entry j holds the expected file size for font j.
	 */
	private List<TmpData> tmpDataList = FontInfoLoader.getTmpDataList();


	private void initViews() {

		fontListView = (RecyclerView) findViewById(R.id.fontList);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		//设置RecyclerView布局管理器为LinearLayoutManager
		fontListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// 创建Adapter，并指定数据集
		adapter = new FontManageAdapter(context,fontModels);
		adapter.setHasStableIds(true);
		// 设置Adapter
		fontListView.setAdapter(adapter);


	}

	public void loadFontList(){

		fontModels.clear();
		String[] builtInFonts = getResources().getStringArray(R.array.text_type);
		String[] fontNames = getResources().getStringArray(
				R.array.array_font_name);
		String[] showNames = getResources().getStringArray(
				R.array.array_show_font_name);

		// One preview image per font name, in array order; fontNames and showNames must not be
		// longer than these twelve entries.
		int[] imageId = new int[]{R.mipmap.kaiti,R.mipmap.scansserif,R.mipmap.serif,R.mipmap.monospace,
				R.mipmap.hwxk,R.mipmap.lishu,R.mipmap.youyuan,R.mipmap.hwcy,
				R.mipmap.hwhp,R.mipmap.hwst,R.mipmap.hwxw,R.mipmap.hwxh};


		File fontPath = new File(StoragePaths.FONT_DIR);
		//先导入默认字体
		for(int i = 0;i < fontNames.length;i++){

			FontModel item;
			// The first builtInFonts.length names are always usable, and the rest start
			// unavailable until a matching file is found. For example, with four built-in names,
			// indexes 0 to 3 are available and 4 onward are not.
			if(i < builtInFonts.length){
				 item= new FontModel.Builder()
						.fontName(fontNames[i])
						.showName(showNames[i])
						.isAvailable(true)
						.imageId(imageId[i])
						.isDownload(false)
						.build();
				fontModels.add(item);
			}else {

				item = new FontModel.Builder()
						.fontName(fontNames[i])
						.showName(showNames[i])
						.isAvailable(false)
						.imageId(imageId[i])
						.isDownload(false)
						.build();
				fontModels.add(item);
			}

		}

//先判断权限，再判断字库是否存在
		if(PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if(fontPath.exists()) {
				File[] fontArray = fontPath.listFiles();

				for (int i = 0; i < fontArray.length; i++) {
					for (int j = 0; j < fontModels.size(); j++) {
						// A file counts only when its name equals the font name and its byte
						// length equals the expected size in tmpDataList, so a partial or
						// different file leaves the font unavailable. On a match, the model at j
						// is replaced by an available one and the inner loop stops.
						if(fontModels.get(j).getFontName().equals(fontArray[i].getName())) {
							if (tmpDataList.get(j).fontSize == fontArray[i].length()) {
								FontModel item = new FontModel.Builder()
										.fontName(fontNames[j])
										.showName(showNames[j])
										.isAvailable(true)
										.imageId(imageId[j])
										.isDownload(false)
										.build();
								fontModels.set(j,item);
								break;
							}
						}
					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.back:
				finish();
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_font_management);
		loadFontList();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFontList();
		adapter.notifyDataSetChanged();
	}
}
