/*
 * Shows and edits label-printer settings kept in the "tscsetting" SQLite table, with a first-run
 * guide over the label size fields. Each time the fragment resumes, loadSettings inserts a default
 * row if the table is empty, then copies the stored values into the shared PrintSettings object
 * and the on-screen fields. onStop writes copies, density, gap, label size and the cutter, beep
 * and cash-box choices back by updating every row. Text watchers and plus/minus buttons keep the
 * numbers within bounds, and DialogHelper choice dialogs receive the settings object and the views
 * to refresh. The view references are static so the static guide methods can reach them, and
 * showGuideOverlay moves from one guide step to the next in its dismiss callback by reading and
 * clearing FirstRunState flags.
 */
package ui.fragment;

import model.PrintSettings;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import database.LabelDatabaseHelper;
import database.LabelDatabaseUtil;

import com.handset.normal.R;

import java.util.List;

import tool.Guide;
import tool.GuideBuilder;
import tool.Logger;

import ui.CustomActivity;
import ui.dialog.DialogHelper;
import ui.helper.FirstRunState;
import ui.helper.GuideViewProvider;

/**
 * 标签界面设置fragment
 */
public class TscSettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Static so that showGuideStep and the guide's dismiss callback, which run without an
     * instance, can look up the label width and height rows; it always points at the view inflated
     * most recently.
     */
    private static View rootView;
    /**
     * Working copy of the settings: loadSettings fills it, the density and gap watchers,
     * adjustCount and the choice dialogs change it, and onStop saves its density, gap, cutter,
     * beep and cash-box values. Copies are saved from copiesEdit's text, not from this object.
     */
    private PrintSettings settings = new PrintSettings();
    // 标签间隙/标签大小/切刀指令/蜂鸣指令/钱箱指令
    private static LinearLayout labelGapLayout, labelSizeLayout, cutterLayout, buzzerLayout, cashboxLayout;
    private static LinearLayout responseModeLayout;// 打开响应方式
    private static LinearLayout printDirectionLayout;// 打印方向
    /**
     * These show the chosen option as text; loadSettings fills them by using the stored integers
     * as indexes into string arrays.
     */
    private static TextView labelSizeText, cutterText, buzzerText, cashboxText, printDirectionText, responseModeText;
    /**
     * Width and height are edited separately but saved together as one "WxH" label size string in
     * onStop.
     */
    private static EditText labelWidthEdit, labelHeightEdit, copiesEdit, labelGapEdit, densityEdit;
    private static ImageView copiesDeleteButton, copiesAddButton,
            labelGapDeleteButton, labelGapAddButton, densityAddButton, densityDeleteButton;
    /**
     * Guide shown most recently; showGuideOverlay also publishes it through
     * FirstRunState.currentGuide.
     */
    private static Guide guide;
    private LabelDatabaseHelper dbHelper;
    /**
     * List of "WxH" size strings from LabelDatabaseUtil. The table's size column holds an index
     * into this list, so it is fetched again before every use rather than trusted from an earlier
     * call.
     */
    private List<String> labelSizes;

    /**
     * Factory that attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static TscSettingFragment newInstance() {
        TscSettingFragment labelSettingFragment = new TscSettingFragment();
        Bundle bundle = new Bundle();
        labelSettingFragment.setArguments(bundle);
        return labelSettingFragment;
    }

    /**
     * Step 1 highlights the label size row and step 2 the label width row; any other step number
     * does nothing. The shared FirstRunState fields are set before showGuideOverlay is called. The
     * static views must already be bound by onCreateView, or the target is null.
     */
    public static void showGuideStep(Context context, int step) {
        switch (step) {
            case 1: {
                FirstRunState.guideText = context.getString(R.string.edit_label_size);
                FirstRunState.imageRes = R.mipmap.right_arrow;
                FirstRunState.layoutRes = R.layout.first_label_size;
                FirstRunState.cancelVisible = true;
                FirstRunState.gravity = Guide.ABOVE;
                FirstRunState.xOffset = 32;
                FirstRunState.yOffset = 0;
                FirstRunState.padding = -10;
                showGuideOverlay(labelSizeLayout, context);
                break;
            }
            case 2: {
                // Looked up on demand from the static rootView rather than held in a field,
                // because only the guide needs this row.
                LinearLayout labelWidthLayout = (LinearLayout) rootView.findViewById(R.id.label_width);
                FirstRunState.guideText = context.getString(R.string.edit_label_width);
                FirstRunState.layoutRes = R.layout.first_label_size;
                FirstRunState.imageRes = R.mipmap.right_arrow;
                FirstRunState.cancelVisible = true;
                FirstRunState.gravity = Guide.ABOVE;
                FirstRunState.xOffset = 32;
                FirstRunState.yOffset = 0;
                FirstRunState.padding = -10;
                showGuideOverlay(labelWidthLayout, context);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment framework adds the
        // returned view itself; bindViews then wires every field and listener on it.
        rootView = inflater.inflate(R.layout.fragment_tsc_setting, container, false);
        bindViews(rootView);
        return rootView;
    }

    // 控件初始化
    private void bindViews(View rootView) {
        // Looks up every row, text view, edit box and plus/minus button. The assignments go to
        // static fields, so a later inflation replaces the references the static guide code uses.
        labelGapLayout = (LinearLayout) rootView.findViewById(R.id.label_gap);
        labelSizeLayout = (LinearLayout) rootView.findViewById(R.id.label_size);
        cutterLayout = (LinearLayout) rootView.findViewById(R.id.cutter);
        buzzerLayout = (LinearLayout) rootView.findViewById(R.id.buzzer);
        cashboxLayout = (LinearLayout) rootView.findViewById(R.id.cashbox);
        printDirectionLayout = (LinearLayout) rootView.findViewById(R.id.ll_print_direction);
        responseModeLayout = (LinearLayout) rootView.findViewById(R.id.ll_open_response_mode);
        responseModeText = (TextView) rootView.findViewById(R.id.tv_response_mode);
        densityEdit = (EditText) rootView.findViewById(R.id.concentration_str);
        printDirectionText = (TextView) rootView.findViewById(R.id.tv_print_direction);
        copiesEdit = (EditText) rootView.findViewById(R.id.et_copies);
        labelGapEdit = (EditText) rootView.findViewById(R.id.label_gap_str);
        labelSizeText = (TextView) rootView.findViewById(R.id.label_size_str);
        cutterText = (TextView) rootView.findViewById(R.id.cutter_str);
        buzzerText = (TextView) rootView.findViewById(R.id.buzzer_str);
        cashboxText = (TextView) rootView.findViewById(R.id.cashbox_str);
        copiesAddButton= (ImageView) rootView.findViewById(R.id.label_copies_add);
        copiesDeleteButton= (ImageView) rootView.findViewById(R.id.label_copies_delete);
        labelGapAddButton= (ImageView) rootView.findViewById(R.id.label_gap_add);
        labelGapDeleteButton= (ImageView) rootView.findViewById(R.id.label_gap_delete);
        densityAddButton= (ImageView) rootView.findViewById(R.id.label_density_add);
        densityDeleteButton= (ImageView) rootView.findViewById(R.id.label_density_delete);

        labelWidthEdit = (EditText) rootView.findViewById(R.id.et_label_width);
        // Caps the width at 110. The text before each edit is remembered; afterwards, a larger
        // number shows a toast and restores that text. Example: "11" plus a typed "0" gives "110"
        // and is kept; typing "5" next gives "1105", which is over 110 and reverts to "110".
        labelWidthEdit.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)){
                    int tempInt = Integer.parseInt(s);
                    if (tempInt > 110){
                        Toast.makeText(getActivity(), getString(R.string.str_label_max_width),
                                Toast.LENGTH_SHORT).show();
                        // Calling setText here runs this watcher again, this time with the
                        // restored text. That text passes the check, so the chain stops;
                        // setSelection then puts the caret back at the end.
                        labelWidthEdit.setText(previousText);
                        labelWidthEdit.setSelection(labelWidthEdit.length());
                    }
                }
            }
        });
        // Same scheme as the width, with a cap of 220 for the height; it also prints the text
        // before and after each change.
        labelHeightEdit = (EditText) rootView.findViewById(R.id.et_label_height);
        labelHeightEdit.addTextChangedListener(new TextWatcher() {
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
                System.out.println("beforeTextChanged() toString --> " + charSequence.toString());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)){
                    int tempInt = Integer.parseInt(s);
                    if (tempInt > 220){
                        Toast.makeText(getActivity(), getString(R.string.str_label_max_height),
                                Toast.LENGTH_SHORT).show();
                        labelHeightEdit.setText(previousText);
                        labelHeightEdit.setSelection(labelHeightEdit.length());
                    }
                }
                System.out.println("afterTextChanged() toString --> " + editable.toString());
            }
        });
        // Only the upper limit of 100 copies is enforced while typing. The lower bound is handled
        // by adjustCount and by onStop, which turns an empty or "0" field into "1". Valid text is
        // not copied into settings here.
        copiesEdit.addTextChangedListener(new TextWatcher() {
            String previousText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)){
                    int tempInt = Integer.parseInt(s);
                    if (tempInt > 100){
                        Toast.makeText(getActivity(), getString(R.string.str_the_print_count),
                                Toast.LENGTH_SHORT).show();
                        copiesEdit.setText(previousText);
                        copiesEdit.setSelection(copiesEdit.length());
                    }
                }
            }
        });
        // Density must lie between 1 and 15. Valid values go straight into settings.density; "16"
        // or "0" shows a toast and reverts. An empty field leaves settings.density at its last
        // value.
        densityEdit.addTextChangedListener(new TextWatcher() {
            String previousText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)){
                    int tempInt = Integer.parseInt(s);
                    if (tempInt > 15 || tempInt < 1){
                        Toast.makeText(getActivity(), getString(R.string.str_label_density_count),
                                Toast.LENGTH_SHORT).show();
                        densityEdit.setText(previousText);
                        densityEdit.setSelection(densityEdit.length());
                    } else {
                        settings.density = Integer.parseInt(s);
                    }
                }
            }
        });
        // Gap must lie between 0 and 50 and is stored as text in settings.gap. An empty field
        // leaves the previous gap in settings.
        labelGapEdit.addTextChangedListener(new TextWatcher() {
            String previousText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if (!TextUtils.isEmpty(s)){
                    int tempInt = Integer.parseInt(s);
                    if (tempInt > 50 || tempInt < 0){
                        Toast.makeText(getActivity(), getString(R.string.str_label_gap_count),
                                Toast.LENGTH_SHORT).show();
                        labelGapEdit.setText(previousText);
                        labelGapEdit.setSelection(labelGapEdit.length());
                    } else {
                        settings.gap = s;
                    }
                }
            }
        });

        // All rows and buttons share the fragment's onClick, which dispatches on the view id.
        labelSizeLayout.setOnClickListener(this);
        cutterLayout.setOnClickListener(this);
        buzzerLayout.setOnClickListener(this);
        cashboxLayout.setOnClickListener(this);
        printDirectionLayout.setOnClickListener(this);
        responseModeLayout.setOnClickListener(this);

        copiesAddButton.setOnClickListener(this);
        copiesDeleteButton.setOnClickListener(this);
        labelGapDeleteButton.setOnClickListener(this);
        labelGapAddButton.setOnClickListener(this);
        densityAddButton.setOnClickListener(this);
        densityDeleteButton.setOnClickListener(this);
    }

    /**
     * Builds an overlay that highlights the target with a semi-transparent mask (alpha 200) and
     * rounded corners (20), and lets touches outside the target dismiss it. The context is cast to
     * Activity when the guide is shown, so it must be one. The dismiss callback decides which step
     * follows, so each overlay schedules the next.
     */
    public static void showGuideOverlay(View target, final Context context) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(target).setAlpha(200).setCorner(20).setOverlayTarget(false).setOutsideTouchable(true);
        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                // Runs once every earlier flag, including size, width and height, is cleared and
                // only the gap flag remains. It clears the gap flag and hands control back to
                // CustomActivity's back-button guide, which ends this screen's sequence.
                if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in")
                        && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected")
                        && !FirstRunState.isChecked("first_connected_back")
                        && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType")
                        && !FirstRunState.isChecked("first_setting_label_size")
                        && !FirstRunState.isChecked("first_setting_label_width")
                        && !FirstRunState.isChecked("first_setting_label_height") && FirstRunState.isChecked("first_setting_label_gap")) {
                    FirstRunState.clearCheck("first_setting_label_gap");
                    CustomActivity.touchConsumed = false;
                    CustomActivity.showBackGuide();
                }
                // Chain of steps: the size flag leads to the width step, the width flag to the
                // height overlay, and the height flag to the gap overlay. Each branch clears its
                // own flag before showing the next overlay, so the next dismissal falls through to
                // the following branch. The earlier gap check needs size, width and height all
                // cleared, while each branch here needs one of them set, so at most one action
                // runs per dismissal.
                if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in")
                        && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected")
                        && !FirstRunState.isChecked("first_connected_back")
                        && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType")
                        && FirstRunState.isChecked("first_setting_label_size")) {
                    FirstRunState.clearCheck("first_setting_label_size");
                    showGuideStep(context, 2);
                } else if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in")
                        && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected")
                        && !FirstRunState.isChecked("first_connected_back")
                        && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType")
                        && !FirstRunState.isChecked("first_setting_label_size")
                        && FirstRunState.isChecked("first_setting_label_width")) {
                    // The height row is looked up through the static rootView, so the view must
                    // still be inflated when the width overlay is dismissed.
                    LinearLayout labelHeightLayout = (LinearLayout) rootView.findViewById(R.id.label_height);
                    FirstRunState.clearCheck("first_setting_label_width");
                    FirstRunState.guideText = context.getString(R.string.edit_label_height);
                    FirstRunState.imageRes = R.mipmap.right_arrow;
                    FirstRunState.layoutRes = R.layout.first_label_size;
                    FirstRunState.cancelVisible = true;
                    FirstRunState.gravity = Guide.ABOVE;
                    FirstRunState.xOffset = 32;
                    FirstRunState.yOffset = 0;
                    FirstRunState.padding = -10;
                    showGuideOverlay(labelHeightLayout, context);
                } else if (!FirstRunState.isChecked("first_click_bluetooth") && !FirstRunState.isChecked("first_in")
                        && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected")
                        && !FirstRunState.isChecked("first_connected_back")
                        && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType")
                        && !FirstRunState.isChecked("first_setting_label_size")
                        && !FirstRunState.isChecked("first_setting_label_width")
                        && FirstRunState.isChecked("first_setting_label_height")) {
                    FirstRunState.clearCheck("first_setting_label_height");
                    FirstRunState.guideText = context.getString(R.string.edit_label_gap);
                    FirstRunState.imageRes = R.mipmap.right_arrow;
                    FirstRunState.layoutRes = R.layout.first_label_size;
                    FirstRunState.cancelVisible = true;
                    FirstRunState.gravity = Guide.ABOVE;
                    FirstRunState.xOffset = 32;
                    FirstRunState.yOffset = 0;
                    FirstRunState.padding = -10;
                    showGuideOverlay(labelGapLayout, context);
                }
            }

        });
        // The view provider supplies the overlay's content. Location checking is turned off before
        // the guide is shown over the activity. Storing the guide in FirstRunState lets other
        // screens reach the guide that is currently open.
        builder.addComponent(new GuideViewProvider());
        guide = builder.createGuide();
        guide.setCheckLocation(false);
        guide.show(((Activity) context));
        FirstRunState.currentGuide = guide;
    }

    // 对应的从数据库传值进行初始化
    private void loadSettings() {
        Log.i("Rowan", "切换到标签模式");
        // The helper is kept in a field because onStop reopens the database through it and
        // onDestroy closes it. onResume always runs before onStop, so the helper exists by then.
        dbHelper = new LabelDatabaseHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] columns = {"size", "gap", "gap_offset", "speed", "density",
                "shift", "reference_x", "reference_y", "print", "left_offset", "top_offset",
                "all_size", "tear", "cutter", "cash", "beep"};
        // A fresh query is positioned before its first row, so isAfterLast is true only when the
        // table has no rows at all.
        Cursor cursor = db.query("tscsetting", columns, null, null, null, null, null);
        Log.d("TscSettingFragment", String.valueOf(cursor.isAfterLast()));
        if (cursor.isAfterLast()) {
            // Default row: size index 6 into the label size list, gap 2, speed 3, density 4, one
            // copy and tear 2; the other columns are 0. The constructor argument is only an
            // initial capacity, so all sixteen keys still fit. all_size is first given 0 and then
            // overwritten with the joined size list below.
            ContentValues values = new ContentValues(12);
            // size 标签大小
            values.put(columns[0], 6);
            // 标签间隙 2
            values.put(columns[1], 2);
            // gap_offset 缝隙偏移量
            values.put(columns[2], 0);
            // 打印速度 3
            values.put(columns[3], 3);
            // 打印浓度 4
            values.put(columns[4], 4);
            // shift 标签对齐 0
            values.put(columns[5], 0);
            // reference_x 原点在x轴方向上平移的距离 0
            values.put(columns[6], 0);
            // reference_y 原点在y轴方向上平移的距离 0
            values.put(columns[7], 0);
            // print 打印份数 1
            values.put(columns[8], 1);
            // left_offset 左偏移 0
            values.put(columns[9], 0);
            // top_offset 顶偏移 0
            values.put(columns[10], 0);
            // all_size 全部标签大小
            values.put(columns[11], 0);
            // Each size is followed by "|", so the list ["40x30", "50x30"] becomes "40x30|50x30|".
            labelSizes = LabelDatabaseUtil.getLabelSizes(getActivity());
            StringBuilder labels = new StringBuilder();
            for (String labelSize : labelSizes) {
                labels.append(labelSize).append("|");
            }
            values.put(columns[11], labels.toString());
            // tear 标签纸是否回退
            values.put(columns[12], 2);
            // cutter 切刀指令 0
            values.put(columns[13], 0);
            // cash 钱箱指令 0
            values.put(columns[14], 0);
            // beep 蜂鸣指令 0
            values.put(columns[15], 0);
            // 插入默认值
            db.insert("tscsetting", null, values);
            // The first cursor was taken before the insert, so it is closed and the query runs
            // again to read the new default row.
            cursor.close();
            cursor = db.query("tscsetting", columns, null, null, null, null, null);
        }
        // Every row is read in turn. If the table held several rows, the fields would end up
        // showing the last one.
        if (cursor.moveToFirst()) {
            do {
                // Cursor indexes follow the columns array: 0 is size, 1 is gap, 4 is density, 8 is
                // print (copies), 13 is cutter, 14 is cash and 15 is beep.
                settings.copies = cursor.getString(8);
                settings.density = cursor.getInt(4);
                settings.gap = cursor.getString(1);
                settings.labelSize = cursor.getString(0);
                settings.cutter = cursor.getInt(13);
                settings.beep = cursor.getInt(15);
                settings.cashBox = cursor.getInt(14);
                copiesEdit.setText(cursor.getString(8));
                densityEdit.setText(String.valueOf(cursor.getInt(4)));
                labelGapEdit.setText(cursor.getString(1));
                labelSizes = LabelDatabaseUtil.getLabelSizes(getActivity());
                System.out.println("?????????? " + labelSizes.get(cursor.getInt(0)));
                // The stored size is an index into labelSizes. The chosen string, for example
                // "40x30", is split on "x" to fill the width box with "40" and the height box with
                // "30".
                labelSizeText.setText(labelSizes.get(cursor.getInt(0)));
                String[] widthAndHeight = labelSizeText.getText().toString().split("x");
                if (widthAndHeight.length != 0) {
                    labelWidthEdit.setText(widthAndHeight[0]);
                    labelHeightEdit.setText(widthAndHeight[1]);
                }
                // Cutter, beep and cash-box values index their option arrays. Print direction
                // comes from the "direction" preference (default 0) and not from the table.
                cutterText.setText(getActivity().getResources().getTextArray(R.array.array_cut_tsc)[cursor.getInt(13)]);
                buzzerText.setText(getActivity().getResources().getTextArray(R.array.array_buzzer)[cursor.getInt(15)]);
                cashboxText.setText(getActivity().getResources().getTextArray(R.array.array_cash_tsc)[cursor.getInt(14)]);
                printDirectionText.setText(getActivity().getResources().getTextArray(R.array.array_direction)[getActivity().getSharedPreferences("gprinter_sharedprf",
                        Context.MODE_PRIVATE).getInt("direction", 0)]);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // 光标
        labelHeightEdit.setSelection(labelHeightEdit.getText().length());
        labelWidthEdit.setSelection(labelWidthEdit.getText().length());
        // Response mode also comes from shared preferences, under "is_open_continuity" with a
        // default of 1, not from the table.
        responseModeText.setText(getActivity().getResources().getTextArray(R.array.str_response_mode_array)[getActivity().getSharedPreferences("gprinter_sharedprf",
                Context.MODE_PRIVATE).getInt("is_open_continuity", 1)]);
        db.close();
    }

    // 用来调整份数、浓度和间隙的
    public void adjustCount(EditText editText, boolean mode) {
        // An empty field counts as "1" before the step of one up or down. Copies must stay at
        // least 1, density between 1 and 15, and gap between 0 and 50. An out-of-range result
        // shows a snackbar and leaves the text as it was. Example: gap "0" minus gives -1, so the
        // field stays "0". An empty copies field with minus becomes "1", then 0 fails, so it shows
        // "1".
        if (editText.getText().toString().trim().isEmpty())
            editText.setText("1");
        int count;
        count = Integer.parseInt(editText.getText().toString().trim());
        if (mode)
            count += 1;
        else
            count -= 1;
        if (editText == copiesEdit) {
            if (count < 1) {
                Snackbar.make(editText, getString(R.string.str_label_min_copies), Snackbar.LENGTH_SHORT).show();
                return;
            }
        } else if (editText == densityEdit) {
            if (count > 15 || count < 1) {
                Snackbar.make(editText, getString(R.string.str_label_density_count), Snackbar.LENGTH_SHORT).show();
                return;
            }
        } else if (editText == labelGapEdit) {
            if (count > 50 || count < 0) {
                Snackbar.make(editText, getString(R.string.str_label_gap_count), Snackbar.LENGTH_SHORT).show();
                return;
            }
        }
        // Setting the text also runs that field's watcher. For copies, 100 plus gives "101", which
        // the watcher reverts to "100" with a toast. For density and gap, settings is then
        // assigned again from the text.
        editText.setText(count + "");
        if (editText == densityEdit) {
            settings.density = Integer.parseInt(editText.getText().toString().trim());
        } else if (editText == labelGapEdit) {
            settings.gap = editText.getText().toString().trim();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Copies is forced to at least "1" before saving; an empty field or "0" becomes "1".
        if (copiesEdit.getText().toString().trim().isEmpty() || copiesEdit.getText().toString().trim().equals("0"))
            copiesEdit.setText("1");
        Logger.debug("TscSettingFragment", "copy = " + settings.copies);
        Logger.debug("TscSettingFragment", "beep = " + settings.beep);
        // Reuses the helper created in loadSettings.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] columns = {"size", "gap", "gap_offset", "speed", "density",
                "shift", "reference_x", "reference_y", "print", "left_offset",
                "top_offset", "all_size", "tear", "cutter", "cash", "beep"};
        // Only copies, density, gap, size, all_size, cutter, beep and cash are written;
        // gap_offset, speed, tear and the other columns keep their stored values. The argument is
        // only an initial capacity.
        ContentValues values = new ContentValues(6);
        values.put(columns[8], copiesEdit.getText().toString().trim());
        values.put(columns[4], settings.density);
        values.put(columns[1], settings.gap);
        labelSizes = LabelDatabaseUtil.getLabelSizes(getActivity());
        String labelWidthStr = labelWidthEdit.getText().toString().trim();
        String labelHeightStr = labelHeightEdit.getText().toString().trim();
        // 字符串格式化  如果为空，则使用默认值 30
        String labelSize = String.format("%sx%s", TextUtils.isEmpty(labelWidthStr) ? "30" : labelWidthStr, TextUtils.isEmpty(labelHeightStr) ? "30" : labelHeightStr);
        // A new size is appended and its index becomes the new last position; an existing size
        // reuses its index. Example: for a list of 8 sizes, a new "45x25" is stored as index 8.
        if (!labelSizes.contains(labelSize)) {
            labelSizes.add(labelSize);
            values.put(columns[0], labelSizes.size() - 1);
        } else {
            int index = labelSizes.indexOf(labelSize);
            values.put(columns[0], index);
        }
        // The updated list is joined with "|" into all_size, so a newly appended size is saved
        // with the index that points at it.
        StringBuilder labels = new StringBuilder();
        for (String label : labelSizes) {
            labels.append(label).append("|");
        }
        values.put(columns[11], labels.toString());
        values.put(columns[13], settings.cutter);
        values.put(columns[15], settings.beep);
        values.put(columns[14], settings.cashBox);
        // With no where clause, the update changes every row in the table.
        db.update("tscsetting", values, null, null);
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so values saved in onStop and the choices written by the
        // dialogs are shown again when the fragment returns.
        loadSettings();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper exists only if loadSettings ran, hence the null check.
        if (dbHelper != null)
            dbHelper.close();
    }

    @Override
    public void onClick(View view) {
        // Each choice dialog receives its option texts, a title, the cancel label, the shared
        // settings and the view to refresh.
        CharSequence[] strings = null;
        switch (view.getId()) {
            case R.id.cutter:
                strings = getActivity().getResources().getTextArray(R.array.array_cut_tsc);
                DialogHelper.showIndexChoiceDialog(getActivity(),
                        5,
                        strings,
                        getActivity().getString(R.string.cutter),
                        getActivity().getString(R.string.cancel),
                        null, settings, cutterText);
                break;
            case R.id.buzzer:
                strings = getActivity().getResources().getTextArray(R.array.array_buzzer);
                DialogHelper.showIndexChoiceDialog(getActivity(),
                        6,
                        strings,
                        getActivity().getString(R.string.buzzer),
                        getActivity().getString(R.string.cancel),
                        null, settings, buzzerText);
                break;
            case R.id.cashbox:
                strings = getActivity().getResources().getTextArray(R.array.array_cash_tsc);
                DialogHelper.showIndexChoiceDialog(getActivity(),
                        7, strings,
                        getActivity().getString(R.string.cashbox),
                        getActivity().getString(R.string.cancel),
                        null, settings, cashboxText);
                break;
            case R.id.label_copies_delete:
                adjustCount(copiesEdit, false);
                break;
            case R.id.label_copies_add:
                adjustCount(copiesEdit, true);
                break;
            case R.id.label_density_delete:
                adjustCount(densityEdit, false);
                break;
            case R.id.label_density_add:
                adjustCount(densityEdit, true);
                break;
            case R.id.label_size:
                // Size options are rebuilt from LabelDatabaseUtil each time, so sizes appended by
                // onStop appear. This dialog also receives the width and height boxes, along with
                // the size text.
                labelSizes = LabelDatabaseUtil.getLabelSizes(getActivity());
                strings = labelSizes.toArray(new String[labelSizes.size()]);
                DialogHelper.showSizeChoiceDialog(getActivity(),
                        4, strings,
                        getActivity().getString(R.string.label_size),
                        getActivity().getString(R.string.cancel),
                        null, settings, labelSizeText, labelWidthEdit, labelHeightEdit);
                break;
            case R.id.label_gap_delete:
                adjustCount(labelGapEdit, false);
                break;
            case R.id.label_gap_add:
                adjustCount(labelGapEdit, true);
                break;
            case R.id.ll_print_direction:
                strings = getActivity().getResources().getTextArray(R.array.array_direction);
                DialogHelper.showIndexChoiceDialog(getActivity(),
                        10,
                        strings,
                        getActivity().getString(R.string.str_print_orentaion),
                        getActivity().getString(R.string.cancel),
                        null, settings, printDirectionText);
                break;
            // Response mode, like print direction, is displayed from shared preferences; onStop
            // does not write it to the table.
            case R.id.ll_open_response_mode:
                strings = getActivity().getResources().getTextArray(R.array.str_response_mode_array);
                DialogHelper.showIndexChoiceDialog(getActivity(),
                        12,
                        strings,
                        getActivity().getString(R.string.str_response_mode),
                        getActivity().getString(R.string.cancel),
                        null, settings, responseModeText);
                break;

        }
    }
}
