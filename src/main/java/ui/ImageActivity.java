/*
 * Lets the user browse bitmap icons stored in asset folders, one folder per category tab, and
 * returns the chosen icon's asset path to the caller. loadIcons lists the folder named by
 * category, and addIcon decodes each .bmp file into an Icon appended to icons. The adapter holds
 * that same list, so each tab click clears it, switches the category, reloads and notifies the
 * adapter. Tapping a grid cell finishes with RESULT_OK and the icon path under the imageId extra.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.handset.normal.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import model.Icon;

import ui.adapter.RecycleViewAdapter;

public class ImageActivity extends Activity implements View.OnClickListener {
    private RecyclerView iconList;
    private RecycleViewAdapter adapter;
    private ImageView arrowsImage,commonImage,unitImage,electricalImage,warnImage,indImage,
    lifeImage,otherImage,washImage;
    /**
     * Shared with RecycleViewAdapter; it is cleared and refilled in place rather than replaced, so
     * the adapter always sees the current category.
     */
    private List<Icon> icons = new ArrayList<Icon>();
    private  AssetManager assetManager ;
    private  String[]  fileNames ;
    private int index=0;
    /**
     * Asset folder to list; it starts as Abbreviation, the folder of the character tab, so the
     * first grid matches that tab.
     */
    private String category = "Abbreviation";

    private void loadIcons(){

        try {
            assetManager = getAssets();
            // AssetManager.list gives the entry names of the folder; on IOException the stack
            // trace is printed and icons is left as it was, which is empty after a tab's clear.
            fileNames= assetManager.list(category);



            for (int i =0;i<fileNames.length;i++){



                // The full asset path is folder plus file name, for example Arrows/a.bmp, and
                // addIcon opens that path.
                addIcon(category+"/"+fileNames[i]);

                System.out.println("path = "+fileNames[i]);



            }

        } catch (IOException e) {
            e.printStackTrace();
        }



    }


    private void addIcon(String path){

        if(index>=fileNames.length)
            index = 0;

        // Names not ending in .bmp (case-sensitive) are skipped, so other files and subfolders in
        // a category add nothing.
        if(!path.endsWith(".bmp")){

            return;
        }

        InputStream is = null ;
        try {
            is = assetManager.open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The icon keeps both the decoded bitmap for display and the asset path that is returned
        // on selection.
        Icon icon = new Icon();
        icon.setBitmap(BitmapFactory.decodeStream(is));
        icon.setPath(path);
        icons.add(icon);

    }


    private void initViews() {
        iconList = (RecyclerView) findViewById(R.id.rv_icons);

        arrowsImage = (ImageView) findViewById(R.id.arrows_image);

        commonImage = (ImageView) findViewById(R.id.common_image);

        unitImage = (ImageView) findViewById(R.id.unit_image);

        electricalImage = (ImageView) findViewById(R.id.electrical_image);

        warnImage = (ImageView) findViewById(R.id.warn_image);

        indImage = (ImageView) findViewById(R.id.ind_image);

        lifeImage = (ImageView) findViewById(R.id.life_image);

        otherImage = (ImageView) findViewById(R.id.other_image);

        washImage = (ImageView) findViewById(R.id.wash_image);

        adapter = new RecycleViewAdapter(this, icons);

        adapter.setOnItemClickListener(new RecycleViewAdapter.IconClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent = new Intent();
                // position indexes icons, the same list the adapter draws, so the returned path
                // belongs to the tapped cell.
                intent.putExtra("imageId", icons.get(position).getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Four columns, scrolling vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        iconList.setLayoutManager(layoutManager);

        iconList.setAdapter(adapter);

        // Each tab view routes to onClick, where its id picks the asset folder and the marker
        // image.
        findViewById(R.id.arrows).setOnClickListener(this);

        findViewById(R.id.character).setOnClickListener(this);

        findViewById(R.id.unit).setOnClickListener(this);

        findViewById(R.id.electrical).setOnClickListener(this);

        findViewById(R.id.warn).setOnClickListener(this);

        findViewById(R.id.rv_icons).setOnClickListener(this);


        findViewById(R.id.btn_back).setOnClickListener(this);

        findViewById(R.id.indication).setOnClickListener(this);


        findViewById(R.id.life).setOnClickListener(this);

        findViewById(R.id.washing).setOnClickListener(this);

        findViewById(R.id.other).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // The character tab loads the Abbreviation folder and marks commonImage. Every tab
            // case follows the same steps: clear, set the folder, show its own marker and hide the
            // other eight, reload, then notify.
            case R.id.character:
                // Clearing first drops the previous category, because loadIcons only appends.
                icons.clear();
                category = "Abbreviation";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.VISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                // notifyDataSetChanged redraws the grid from the refilled shared list.
                adapter.notifyDataSetChanged();
                break;

            // The unit tab uses the Unit folder and marks unitImage.
            case R.id.unit:
                icons.clear();
                category = "Unit";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.VISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;

            // The electrical tab uses the Electrical folder and marks electricalImage.
            case R.id.electrical:

                icons.clear();
                category = "Electrical";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.VISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;

            // The warn tab uses the Attention folder and marks warnImage.
            case R.id.warn:
                icons.clear();
                category = "Attention";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.VISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;

            // The indication tab uses the Indication folder and marks indImage.
            case R.id.indication:
                icons.clear();
                category = "Indication";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.VISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;

            // The arrows tab uses the Arrows folder and marks arrowsImage.
            case R.id.arrows:
                icons.clear();
                category = "Arrows";
                arrowsImage.setVisibility(View.VISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;

            // The life tab uses the Life folder and marks lifeImage.
            case R.id.life:
                icons.clear();
                category = "Life";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.VISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;

            // The washing tab uses the Washing folder and marks washImage.
            case R.id.washing:
                icons.clear();
                category = "Washing";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                washImage.setVisibility(View.VISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;

            // The other tab uses the Mark folder and marks otherImage.
            case R.id.other:
                icons.clear();
                category = "Mark";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.VISIBLE);
                washImage.setVisibility(View.INVISIBLE);
                loadIcons();
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        // Icons for the default category are loaded before initViews builds the adapter around the
        // list, so the grid is already filled on its first layout.
        loadIcons();
        initViews();
    }
}
