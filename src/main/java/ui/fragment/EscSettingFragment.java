/*
 * Binds the escsetting row to a radio group, an edit text and three checkboxes. onResume copies
 * the five columns into the views, and onStop turns the views back into a single update of every
 * row: width maps to 80 or 58 and each flag to 1 or 0. A static reference to the paper-width row
 * lets the static showGuideStep point at it, so onCreateView has to run before a guide step is
 * shown.
 */
package ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.handset.normal.R;

import database.LabelDatabaseHelper;
import database.LabelDatabaseUtil;
import tool.Guide;
import tool.GuideBuilder;
import ui.CustomActivity;
import ui.helper.FirstRunState;
import ui.helper.GuideViewProvider;

/**
 * Receipt (ESC) printer settings, kept in the escsetting table: paper width, copies, beep, cash
 * drawer and cutter. Loaded on resume, written back on stop.
 */
public class EscSettingFragment extends Fragment {
    /**
     * Static so the static guide step can reach it; each onCreateView replaces it.
     */
    private static View widthLayout;
    private RadioGroup widthGroup;
    private EditText copiesEdit;
    private CheckBox beepCheck, cashCheck, cutterCheck;

    public static EscSettingFragment newInstance() {
        EscSettingFragment fragment = new EscSettingFragment();
        // An empty arguments bundle is attached so getArguments never returns null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The receipt step of the first-run tour: points at the paper width, then hands back to the
     * settings screen's back guide.
     */
    public static void showGuideStep(final Context context) {
        // Every FirstRunState field is set before the component is created and the guide shown.
        FirstRunState.guideText = context.getString(R.string.str_esc_reminder);
        FirstRunState.imageRes = R.mipmap.right_arrow;
        FirstRunState.layoutRes = R.layout.first_label_size;
        FirstRunState.cancelVisible = true;
        FirstRunState.gravity = Guide.ABOVE;
        FirstRunState.xOffset = 32;
        FirstRunState.yOffset = 0;
        FirstRunState.padding = -10;
        GuideBuilder builder = new GuideBuilder();
        // Outside-touchable lets taps on the mask reach the settings views beneath it; the mask is
        // drawn at alpha 200 with 20-pixel corners on the hole.
        builder.setTargetView(widthLayout).setAlpha(200).setCorner(20).setOverlayTarget(false).setOutsideTouchable(true);
        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                // Dismissing marks the receipt-width step as done and passes control back to the
                // settings screen's back guide.
                FirstRunState.clearCheck("first_setting_receipt_width");
                CustomActivity.touchConsumed = false;
                CustomActivity.showBackGuide();
            }
        });
        builder.addComponent(new GuideViewProvider());
        FirstRunState.currentGuide = builder.createGuide();
        // With location checking off, the guide uses the width row's position as it is now, so the
        // row must already be laid out.
        FirstRunState.currentGuide.setCheckLocation(false);
        FirstRunState.currentGuide.show((Activity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_esc_setting, container, false);
        widthLayout = rootView.findViewById(R.id.ll_paper_width);
        widthGroup = (RadioGroup) rootView.findViewById(R.id.rg_paper_width);
        copiesEdit = (EditText) rootView.findViewById(R.id.et_esc_copies);
        beepCheck = (CheckBox) rootView.findViewById(R.id.cb_esc_beep);
        cashCheck = (CheckBox) rootView.findViewById(R.id.cb_esc_cash);
        cutterCheck = (CheckBox) rootView.findViewById(R.id.cb_esc_cutter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Cursor cursor = LabelDatabaseUtil.query(getActivity(), "escsetting",
                new String[]{"width", "copy", "beep", "cash", "cutter"});
        // With no row, the views keep their layout defaults.
        if (cursor.moveToFirst()) {
            // Any stored width other than 80 checks the 58 button.
            widthGroup.check(cursor.getInt(0) == 80 ? R.id.rb_width_80 : R.id.rb_width_58);
            copiesEdit.setText(String.valueOf(cursor.getInt(1)));
            beepCheck.setChecked(cursor.getInt(2) == 1);
            cashCheck.setChecked(cursor.getInt(3) == 1);
            cutterCheck.setChecked(cursor.getInt(4) == 1);
        }
        cursor.close();
    }

    @Override
    public void onStop() {
        super.onStop();
        String copies = copiesEdit.getText().toString().trim();
        ContentValues values = new ContentValues(5);
        // Only the 80 button maps to 80; any other state, including no selection, stores 58.
        values.put("width", widthGroup.getCheckedRadioButtonId() == R.id.rb_width_80 ? 80 : 58);
        // Empty text or a value below 1 stores 1, e.g. "" or "0" stores 1 and "3" stores 3.
        values.put("copy", TextUtils.isEmpty(copies) || Integer.parseInt(copies) < 1 ? 1 : Integer.parseInt(copies));
        values.put("beep", beepCheck.isChecked() ? 1 : 0);
        values.put("cash", cashCheck.isChecked() ? 1 : 0);
        values.put("cutter", cutterCheck.isChecked() ? 1 : 0);
        SQLiteDatabase db = new LabelDatabaseHelper(getActivity()).getWritableDatabase();
        // update with no where clause writes every row; on an empty table it changes nothing, so
        // the settings are saved only when a row already exists.
        db.update("escsetting", values, null, null);
        db.close();
    }
}
