/*
 * Shows a list of label templates; each row shows the name from a map's key_name entry and an
 * image that Glide fetches by that name. The adapter works on the caller's list directly:
 * replaceItems and appendItems change it in place, refresh the list and jump back to the top.
 */
package ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.handset.normal.R;

import java.util.List;
import java.util.Map;

/**
 * 主要功能是显示所有标签图片
 */
public class LabelSizeAdapter<T> extends BaseAdapter {
    private Context context;
    /**
     * The same list object passed to the constructor, so the changes below also show in the
     * caller's list.
     */
    private List<Map<String, String>> items;
    private String title;
    private ListView listView;

    /**
     * 构造方法，传入一个上下文，一个List<Map<String, String>>类型的items，一个title和一个ListView
     */
    public LabelSizeAdapter(Context context,
                            List<Map<String, String>> items,
                            String title, ListView listView) {
        this.context = context;
        this.items = items;
        this.title = title;
        this.listView = listView;
    }

    /**
     * 用传进来的list替换items，并刷新列表
     * @param list
     */
    public void replaceItems(List<Map<String, String>> list) {
        // Clears in place; if list is this same items list, it is emptied here and nothing is
        // appended.
        items.clear();
        appendItems(list);
    }

    /**
     * 追加一个List列表，并刷新并移到最顶部
     * @param list
     */
    public void appendItems(List<Map<String, String>> list) {
        items.addAll(list);
        notifyDataSetChanged();
        // Moves the ListView back to the first row after every change, appends included.
        listView.setSelection(0);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        LabelSizeViewHolder holder;
        if (convertView == null) {
            holder = new LabelSizeViewHolder();
            convertView = View.inflate(context,
                    R.layout.layout_label_size_detail_item, null);
            holder.labelSizeText = (TextView) convertView
                    .findViewById(R.id.tv_labelsize);
            holder.labelImage = (ImageView) convertView.findViewById(R.id.temp_image);
            convertView.setTag(holder);
        } else {
            holder = (LabelSizeViewHolder) convertView.getTag();
        }

        // Each map needs a key_name entry; it is both the displayed text and the image file name.
        String name = items.get(i).get("key_name");
        holder.labelSizeText.setText(name);

        // Loads the name plus .png from a fixed base address and shows the loading placeholder
        // until it arrives. The image is resized to 1000 by 500, cached on disk and fitted
        // centered in the ImageView.
        Glide.with(context).load("http://www.vendor.example/AppOTA/zhihuiTemplate/" + name + ".png")
                .placeholder(R.mipmap.loading)
                .crossFade()
                .override(1000, 500)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(holder.labelImage);

        return convertView;
    }

    static class LabelSizeViewHolder {
        public TextView labelSizeText;
        public ImageView labelImage;
    }
}
