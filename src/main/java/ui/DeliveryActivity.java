/*
 * Shows a three-column grid of delivery companies built from two string-array resources and a
 * fixed icon list, and opens the tracking page of the tapped company. onCreate inflates the
 * layout, loadDeliveries fills the deliveries list, and setupViews hands that list to the adapter,
 * so the list must exist before setupViews runs. A tapped position is mapped back to the same list
 * to pick the URL sent as the "Index" extra to deliveryIndexActivity.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.handset.normal.R;

import java.util.ArrayList;
import java.util.List;

import model.Delivery;

import ui.adapter.RecycleViewDeliveryAdapter;
import ui.view.deliveryIndexActivity;

/**
 * 查询物流类
 *
 */
public class DeliveryActivity extends Activity{
    private Context context = this;
    private String[] names = {};
    private String[] urls = {};
    /**
     * Icons are matched to companies by index, so their order must follow the delivery_name array.
     */
    private int[] icons = {R.mipmap.sf, R.mipmap.db, R.mipmap.zt, R.mipmap.yt, R.mipmap.st, R.mipmap.yd};
    private RecyclerView recyclerView;
    private List<Delivery> deliveries;

    /**
     * 加载快递公司列表
     */
    private void loadDeliveries(){
        deliveries = new ArrayList<>();
        names = getResources().getStringArray(R.array.delivery_name);
        urls = getResources().getStringArray(R.array.delivery_url);
        // names, urls and icons are read at the same index i, so the two arrays must line up entry
        // by entry and hold no more than six names, the icon count.
        for (int i = 0; i < names.length; i++){
            Delivery delivery = new Delivery(icons[i], names[i],urls[i]);
            deliveries.add(delivery);
        }
    }

    /**
     * 打开快递网址
     */
    private void openDeliveryWeb(int position){
        Intent intent = new Intent(context, deliveryIndexActivity.class);
        // position comes from the adapter and indexes the same deliveries list the adapter was
        // built from.
        intent.putExtra("Index", deliveries.get(position).delivery_web);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);
        //加载快递公司
        loadDeliveries();
        setupViews();
    }

    private void setupViews(){
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecycleViewDeliveryAdapter adapter = new RecycleViewDeliveryAdapter(this, deliveries);
        adapter.setOnItemClickListener(new RecycleViewDeliveryAdapter.DeliveryClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openDeliveryWeb(position);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.delivery);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
