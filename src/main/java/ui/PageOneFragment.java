/*
 * Hosts the first page of eight option image buttons and reports each tap, as the button's view
 * id, to one OnOptionClickListener. onCreateView inflates the page and makes this fragment the
 * click handler of every button, and onClick then forwards the id of any of the eight buttons. The
 * listener is held in a static field, so the one set through setOptionListener on any instance is
 * the one every instance of this fragment calls.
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

public class PageOneFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PageOneFragment.class.getSimpleName();
    private Context context;
    /**
     * Static, so one listener is shared by all instances of this fragment; it stays null until
     * setOptionListener runs, and clicks before then are dropped.
     */
    private static OnOptionClickListener optionListener;
    private ImageButton textButton;
    private ImageButton codeButton;
    private ImageButton deleteButton;
    private ImageButton rotationButton;
    private ImageButton graphicsButton;
    private ImageButton copyButton;
    private ImageButton scaleButton;
    private ImageButton saveReadButton;

    public void setOptionListener(OnOptionClickListener optionListener) {
        this.optionListener = optionListener;
    }

    @Override
    public void onClick(View v) {

        // Each case forwards the same v.getId(), so the receiver tells the buttons apart by id; a
        // view id not listed here is ignored.
        switch (v.getId()) {
            case R.id.main_option_text_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
            case R.id.main_option_code_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
            case R.id.main_option_rotation_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
            case R.id.main_option_copy_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
            case R.id.main_option_save_read_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
            case R.id.main_option_graphics_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
            case R.id.main_option_scale_button:
                if (optionListener != null) {
                    optionListener.onOptionClick(v.getId());
                }
                break;
            case R.id.main_option_delete_button:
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
        // Inflated without a parent, so the container argument is not used here and the returned
        // view is attached by the fragment host.
        View view = inflater.inflate(R.layout.main_page_one, null);
        // Every button is looked up in the freshly inflated view and gets this fragment as its
        // click handler, which is what routes taps into onClick.
        textButton = (ImageButton) view.findViewById(R.id.main_option_text_button);
        textButton.setOnClickListener(this);
        codeButton = (ImageButton) view.findViewById(R.id.main_option_code_button);
        codeButton.setOnClickListener(this);
        deleteButton = (ImageButton) view.findViewById(R.id.main_option_delete_button);
        deleteButton.setOnClickListener(this);
        rotationButton = (ImageButton) view.findViewById(R.id.main_option_rotation_button);
        rotationButton.setOnClickListener(this);
        graphicsButton = (ImageButton) view.findViewById(R.id.main_option_graphics_button);
        graphicsButton.setOnClickListener(this);
        copyButton = (ImageButton) view.findViewById(R.id.main_option_copy_button);
        copyButton.setOnClickListener(this);
        scaleButton = (ImageButton) view.findViewById(R.id.main_option_scale_button);
        scaleButton.setOnClickListener(this);
        saveReadButton = (ImageButton) view.findViewById(R.id.main_option_save_read_button);
        saveReadButton.setOnClickListener(this);
        return view;
    }

    /**
     * Callback shared with PageTwoFragment; id is the clicked button's resource id, such as
     * R.id.main_option_text_button.
     */
    public interface OnOptionClickListener {
        void onOptionClick(int id);
    }
}
