/*
 * Shows a list of Delivery entries, each as an image with rounded corners and a name, and reports
 * taps through DeliveryClickListener. The click listener is attached once, when a row view is
 * created, and looks up the row's position at click time. Binding only refreshes the image and the
 * name.
 */
package ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handset.normal.R;

import java.util.List;

import model.Delivery;

import ui.helper.RoundedCornerTransformation;

/**
 * 用于RecycleView的Adapter
 */
public class RecycleViewDeliveryAdapter extends RecyclerView.Adapter {
    /**
     * 解释器，用于加载item布局文件
     */
    private final LayoutInflater inflater;
    private List<Delivery> deliveries;
    private Context context;
    /**
     * Read when a click happens, so it may be set or replaced after the list is shown; while it is
     * null, clicks are ignored.
     */
    private DeliveryClickListener listener;

    public RecycleViewDeliveryAdapter(Context context, List<Delivery> deliveries) {
        this.deliveries = deliveries;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * 储存RecyclerView每个Item（即Layout线性布局）中各个控件的实例，
     * 以便于操作它们
     */
    class DeliveryViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView deliveryImage;
        private TextView deliveryName;

        DeliveryViewHolder(View view) {
            super(view);
            deliveryImage = (ImageView) view.findViewById(R.id.delivery_image);
            deliveryName = (TextView) view.findViewById(R.id.delivery_name);

            // Registered once per row view; recycled rows keep it and report their current
            // position.
            view.setOnClickListener(this);
            //itemView就是onCreateViewHolder方法中创建ViewHolder实例时传入的view参数
            //itemView就能拿到实例，从而执行设置监听器的操作
        }

        @Override
        public void onClick(View view) {
            //拿到点击ItemView的监听器，执行回调方法
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while the row is being
                // removed, so listeners should check for it.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * 创建ViewHolder的实现方法
     *
     * @param parent   ViewGroup对象
     * @param viewType viewType
     * @return DeliveryViewHolder   itemView
     */
    public DeliveryViewHolder createDeliveryViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching; RecyclerView adds the view to parent itself.
        View view = inflater.inflate(R.layout.delivery_item, parent, false);
        return new DeliveryViewHolder(view);
    }

    /**
     * 绑定ViewHolder的实现方法
     *
     * @param holder   DeliveryViewHolder对象
     * @param position 位置
     */

    public void bindDeliveryViewHolder(DeliveryViewHolder holder, final int position) {
        // Integer.valueOf makes delivery_image an Integer, which Glide loads as a resource id.
        // RoundedCornerTransformation with 20 is applied before the image reaches deliveryImage.
        Glide.with(context).load(Integer.valueOf(deliveries.get(position).delivery_image))
                .transform(new RoundedCornerTransformation(context, 20))
                .into(holder.deliveryImage);
        holder.deliveryName.setText(deliveries.get(position).delivery_name);
    }

    public interface DeliveryClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(DeliveryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return deliveries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates DeliveryViewHolder.
        bindDeliveryViewHolder((DeliveryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeliveryViewHolder(parent, viewType);
    }
}
