/*
 * Shows the fonts held in MainActivity.fontList and returns the tapped font's name under the
 * font_type extra with RESULT_OK, which EditTextActivity reads on request code 100. The back
 * button finishes with no result data.
 */
package ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handset.normal.R;

import ui.adapter.FontAdapter;

public class FontFamilyActivity extends RootActivity {
    private ListView fontList;
    private Button backButton;

    @Override
    public void initViews() {
        activityContext = this;
        setContentView(R.layout.activity_font_family);
        backButton = (Button) findViewById(R.id.back);
        fontList = (ListView) findViewById(R.id.list);
    }

    @Override
    public void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The adapter and the click handler read the same list, so row i in the view is index i in
        // MainActivity.fontList; backButton and fontList must already be set by initViews.
        fontList.setAdapter(new FontAdapter(MainActivity.fontList));

        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                intent.putExtra("font_type",MainActivity.fontList.get(i).getFontName());
                setResult(RESULT_OK,intent);
                finish();

            }
        });

    }

    @Override
    public void releaseResources() {

    }
}
