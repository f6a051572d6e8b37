/*
 * Shows a list of Icon bitmaps in a RecyclerView and reports taps through IconClickListener. Each
 * row view gets its ViewHolder as click listener once, when it is created, and binding only swaps
 * the bitmap. A recycled row therefore needs no new listener.
 */
package ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.handset.normal.R;

import java.util.List;

import model.Icon;

/**
 * 用于RecycleView的Adapter
 */
public class RecycleViewAdapter extends RecyclerView.Adapter {
    /**
     * 解释器，用于加载item布局文件
     */
    private final LayoutInflater inflater;
    /**
     * Held by reference; changes to the caller's list show only after the adapter is notified.
     */
    private List<Icon> icons;
    private Context context;
    private IconClickListener listener;

    public RecycleViewAdapter(Context context, List<Icon> icons) {
        this.icons = icons;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * 储存RecyclerView每个Item（即Layout线性布局）中各个控件的实例，
     * 以便于操作它们
     */
    class IconViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView iconImage;

        IconViewHolder(View view) {
            super(view);
            iconImage = (ImageView) view.findViewById(R.id.iv_icon);

            // Set once per row view; the position is looked up at click time, so it stays correct
            // after recycling.
            view.setOnClickListener(this);
            //itemView就是onCreateViewHolder方法中创建ViewHolder实例时传入的view参数
            //itemView就能拿到实例，从而执行设置监听器的操作
        }

        @Override
        public void onClick(View view) {
            //拿到点击ItemView的监听器，执行回调方法
            if (listener != null) {
                // The listener field is read when the click happens, so a listener set after the
                // rows exist still gets clicks. getAdapterPosition can return
                // RecyclerView.NO_POSITION while the row is being removed.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * 创建ViewHolder的实现方法
     *
     * @param parent   ViewGroup对象
     * @param viewType viewType
     * @return IconViewHolder   itemView
     */
    public IconViewHolder createIconViewHolder(ViewGroup parent, int viewType) {
        // Not attached to parent here; RecyclerView attaches it itself.
        View view = inflater.inflate(R.layout.rv_item, parent, false);
        return new IconViewHolder(view);
    }

    /**
     * 绑定ViewHolder的实现方法
     *
     * @param holder   IconViewHolder对象
     * @param position 位置
     */

    public void bindIconViewHolder(IconViewHolder holder, final int position) {
        holder.iconImage.setImageBitmap(icons.get(position).getBitmap());
    }

    public interface IconClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(IconClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns IconViewHolder.
        bindIconViewHolder((IconViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent, viewType);
    }
}
