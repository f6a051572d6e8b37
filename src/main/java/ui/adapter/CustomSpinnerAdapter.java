/*
 * Shows a fixed array of labels, each with a radio button, and checks only the row whose index
 * equals selectedIndex. A tap on a radio button is reported to OnItemCheckListener as the row
 * index. The adapter never moves the check itself, so the listener must call setSelectedIndex for
 * the selection to change.
 */
package ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handset.normal.R;

/**
 * CustomSpinner的适配器
 */
public class CustomSpinnerAdapter extends BaseAdapter {
    private Context context;
    private CharSequence[] items;
    /**
     * Starts at 0, so the first item is checked until setSelectedIndex is called.
     */
    private int selectedIndex;//选中索引
    private OnItemCheckListener listener;

    /**
     * 构造方法
     * @param context
     * @param items 构造适配器传入一个数组即可
     */
    public CustomSpinnerAdapter(Context context, CharSequence[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * 用于设置spinner默认显示
     * @param index
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Redraws every row, so the old check is cleared and the new one is set.
        notifyDataSetChanged();
    }

    /**
     * 设置条目选中监听器
     * @param listener
     */
    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.custom_spinner_item, null);
        }
        TextView textView = convertView.findViewById(R.id.text);
        textView.setText(items[position]);
        final RadioButton radioButton = convertView.findViewById(R.id.check);
        // Set on every bind, so a recycled view reports its current position and not the one it
        // was first created for.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemChecked(position);
                }
            }
        });

        //当前选中的索引为位置索引就选中这个radioButton
        if (position == selectedIndex) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }

        return convertView;
    }

    public interface OnItemCheckListener {
        void onItemChecked(int index);
    }

}
