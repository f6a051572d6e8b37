/*
 * Shows the barcode-type string array as a checkable list and pre-selects the index passed in the
 * "type" extra. Checking an item returns its index to the caller as the "position" extra with
 * RESULT_OK and closes the screen, while the back button closes it without setting a result.
 * initListeners uses listView and intent, which initViews sets, so it depends on initViews having
 * run first.
 */
package ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.handset.normal.R;

import ui.adapter.CustomSpinnerAdapter;

public class BarTypeActivity extends RootActivity implements CustomSpinnerAdapter.OnItemCheckListener {
    private ListView listView;
    private Button backButton;

    private CustomSpinnerAdapter adapter;
    public Intent intent;

    @Override
    public void initViews() {
        activityContext = this;
        setContentView(R.layout.activity_bar_type);
        // The launching intent is kept so that initListeners can read the previously selected
        // type.
        intent = getIntent();
        listView = (ListView) findViewById(R.id.list);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    //选中后直接回到上一个界面
    @Override
    public void onItemChecked(int position) {
        //把选中的值返回过去。
        Intent i = new Intent();
        // The returned index counts into array_barcode_type, the same numbering the caller sends
        // in as "type".
        i.putExtra("position", position);
        setResult(RESULT_OK, i);
        finish();

    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void initListeners() {

        String[] data = getResources().getStringArray(R.array.array_barcode_type);
        adapter = new CustomSpinnerAdapter(this, data);
        adapter.setOnItemCheckListener(this);
        listView.setAdapter(adapter);
        //获取上次选中的值
        if(intent != null){
            // Defaults to 0, the first entry, when the caller sent no "type" extra.
            int type = intent.getIntExtra("type",0);
            adapter.setSelectedIndex(type);
        }
    }
}
