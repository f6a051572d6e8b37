/*
 * Lists template names and highlights the row at selectedPosition with red text on gray, while the
 * other rows get gray text on white. setSelectedPosition moves the highlight by redrawing every
 * row.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handset.normal.R;

import java.util.List;

public class TemplateNameAdapter extends BaseAdapter {
    private Context context;
    private List<String> names;

    /**
     * Static, so every instance shares the selection and it is kept when a new adapter is created;
     * it starts at 0, so the first name is highlighted by default.
     */
    private static int selectedPosition = 0;

    /**
     * 构造函数
     *
     * @param context 应用上下文
     * @param names   模板名字集合
     */
    public TemplateNameAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
        Log.i("Robin", names.size() + "");
    }

    /**
     * 根据位置来设置选中的模板
     *
     * @param position 位置
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Redraws all rows so the old highlight is removed and the new one drawn.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /*
         * 如果缓存convertView为空，则需要创建View
         */
        TemplateNameViewHolder holder;
        if (convertView == null) {
            holder = new TemplateNameViewHolder();

            convertView = View.inflate(context, R.layout.service_template_name_item, null);

            holder.nameText = (TextView) convertView.findViewById(R.id.tempName);

            convertView.setTag(holder);
        } else {
            holder = (TemplateNameViewHolder) convertView.getTag();
        }

        String name = names.get(position);

        holder.nameText.setText(name);

        // Both branches set the text and background colors because a recycled view keeps the
        // colors it was last given.
        if (position == selectedPosition) {
            holder.nameText.setTextColor(Color.RED);
            convertView.setBackgroundColor(Color.GRAY);
        } else {
            holder.nameText.setTextColor(Color.GRAY);
            convertView.setBackgroundResource(R.color.white);
        }
        return convertView;
    }

    class TemplateNameViewHolder {
        public TextView nameText;
    }
}
