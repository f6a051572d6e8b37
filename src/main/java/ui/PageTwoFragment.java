/*
 * Hosts the second page of eight option image buttons and reports a tap, as its view id, through
 * the same OnOptionClickListener type as PageOneFragment. onCreateView only looks the buttons up,
 * and click handlers are attached in onResume, so taps reach onClick once the fragment has
 * resumed. updateSelectIcon swaps the select button's image and needs onCreateView to have run
 * first.
 */
package ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.handset.normal.R;

public class PageTwoFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PageTwoFragment.class.getSimpleName();

    private Context context;
    /**
     * Static, so it is shared by every instance of this fragment and kept separately from the
     * listener in PageOneFragment.
     */
    private static PageOneFragment.OnOptionClickListener optionListener;
    private ImageButton excelButton;
    private ImageButton imageButton;
    private ImageButton selectButton;
    private ImageButton scanButton;
    private ImageButton alignButton;
    private ImageButton recoveryButton;
    private ImageButton undoButton;
    private ImageButton cloudButton;

    public void setOptionListener(PageOneFragment.OnOptionClickListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * 切换选择按钮的图标
     */
    public void updateSelectIcon(boolean status){
        // true shows the main_option_select_normal drawable, false the select_click mipmap;
        // selectButton is null until onCreateView has run.
        if (status){
            selectButton.setImageResource(R.drawable.main_option_select_normal);
        }else{
            selectButton.setImageResource(R.mipmap.select_click);
        }
    }

    @Override
    public void onClick(View v) {
        // All eight ids fall through to one branch that hands the id to the listener, if one has
        // been set.
        switch (v.getId()) {
            case R.id.main_option_excel_button:
            case R.id.main_option_image_button:
            case R.id.main_option_select_button:
            case R.id.main_option_aligin_button:
            case R.id.main_option_undo_button:
            case R.id.main_option_recovery_button:
            case R.id.main_option_scan_button:
            case R.id.main_option_cloud_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Inflated without a parent; the buttons below exist only in this inflated view.
        View view = inflater.inflate(R.layout.main_page_two, null);
        imageButton = (ImageButton) view.findViewById(R.id.main_option_image_button);
        scanButton = (ImageButton) view.findViewById(R.id.main_option_scan_button);
        selectButton = (ImageButton) view.findViewById(R.id.main_option_select_button);
        excelButton = (ImageButton) view.findViewById(R.id.main_option_excel_button);
        alignButton = (ImageButton) view.findViewById(R.id.main_option_aligin_button);
        undoButton = (ImageButton) view.findViewById(R.id.main_option_undo_button);
        recoveryButton = (ImageButton) view.findViewById(R.id.main_option_recovery_button);
        cloudButton = (ImageButton) view.findViewById(R.id.main_option_cloud_button);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handlers are set again on every resume; setOnClickListener replaces the previous one, so
        // this fragment stays the single handler of each button.
        imageButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        excelButton.setOnClickListener(this);
        alignButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        recoveryButton.setOnClickListener(this);
        cloudButton.setOnClickListener(this);
    }
}
