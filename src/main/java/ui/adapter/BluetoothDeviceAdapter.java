/*
 * Lays out one list of Bluetooth devices as a paired-title row, then the paired devices, then an
 * unpaired-title row, then the unpaired devices, and runs a two-step first-run guide over that
 * list. Binding the first title row posts showConnectGuide when the FirstRunState checks pass.
 * Dismissing that guide scrolls toward the unpaired section and, after a 300 ms Timer, sends
 * message 1 to handler. The handler rechecks the same state and calls showPairGuide on the saved
 * unpaired title, whose dismissal clears the first_con_bluetooth state and calls
 * BluetoothActivity.setListClickListener. The static FirstRunState fields are assigned right
 * before each show call.
 */
package ui.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handset.normal.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tool.Guide;
import tool.GuideBuilder;

import ui.BluetoothActivity;
import ui.helper.FirstRunState;
import ui.helper.GuideViewProvider;

/**
 * 蓝牙设备适配器，里面实现了蓝牙设备配对引导和蓝牙设备连接引导
 */
public class BluetoothDeviceAdapter extends BaseAdapter {

    /**
     * Captured when the unpaired title row is bound and null until then; the pair guide targets
     * it.
     */
    private TextView unpairedTitle;
    /**
     * Static, like unpairedDevices and context, so constructing any instance replaces these for
     * every instance of the adapter.
     */
    private static List<BluetoothDevice> pairedDevices;
    private static List<BluetoothDevice> unpairedDevices;
    private static Context context;

    /**
     * Lets the connect guide be posted only on the first bind of row 0; later rebinds of that row
     * skip it.
     */
    private boolean firstTitle = true;

    /**
     * Cleared once the pair guide is shown, so handler shows it at most once per adapter.
     */
    private boolean guideShown = true;
    private ListView listView;
    /**
     * Holds whichever guide either show method built last; both also store it in
     * FirstRunState.currentGuide.
     */
    private Guide guide;

    /**
     * 使用构造函数传递配对集合、未配对集合、上下文、和一个listView去build引导图
     */
    public BluetoothDeviceAdapter(List<BluetoothDevice> pairedList,
                                  List<BluetoothDevice> unpairedList,
                                  Context context, ListView listView) {
        pairedDevices = pairedList;
        unpairedDevices = unpairedList;
        BluetoothDeviceAdapter.context = context;
        this.listView = listView;
    }

    /**
     * 显示蓝牙设备连接的引导
     *
     * @param view 已配对分类标题
     */
    public void showConnectGuide(View view) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(view)
                .setAlpha(200)
                .setCorner(20)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                //引导图消失后进入下一步引导
                listView.smoothScrollToPosition(pairedDevices.size() + 2);
                // The TimerTask runs on the timer's own thread, so it only sends message 1 and
                // leaves the view work to handler. The 300 ms delay lets the smooth scroll run
                // before the pair guide appears, and cancel ends the timer thread after its single
                // run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                        timer.cancel();
                    }
                }, 300);
            }
        });

        builder.addComponent(new GuideViewProvider());
        guide = builder.createGuide();
        guide.setCancelable(false);
        // context must be an Activity, or this cast throws ClassCastException.
        guide.show((Activity) context);
        FirstRunState.currentGuide = guide;
    }

    /**
     * 显示蓝牙设备配对的引导
     *
     * @param view 未配对分类标题
     */
    public void showPairGuide(View view) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(view)
                .setAlpha(200)
                .setCorner(20)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);

        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                // Clears the first_con_bluetooth state that both guide conditions test, then hands
                // list click handling to BluetoothActivity.
                FirstRunState.clearCheck("first_con_bluetooth");
                BluetoothActivity.setListClickListener();
            }
        });

        builder.addComponent(new GuideViewProvider());
        guide = builder.createGuide();
        guide.setCancelable(false);
        guide.show((Activity) context);
        FirstRunState.currentGuide = guide;
    }

    @Override
    public int getCount() {
        // The two extra rows are the section titles; with 2 paired and 3 unpaired devices the
        // count is 7.
        return pairedDevices.size() + unpairedDevices.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not backed by objects, so getItem always returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a section title and type 1 a device row, so ListView only passes a recycled
        // view to a row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // Row 0 is the paired title and row pairedDevices.size() + 1 is the unpaired title; with 2
        // paired devices the titles are rows 0 and 3, and every other row is a device.
        if (position == pairedDevices.size() + 1 || position == 0) {
            type = 0;
        } else
            type = 1;
        return type;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final int type = getItemViewType(position);

        final View[] rowView = {convertView};//调用 LayoutInflater 实例的 infate() 方法来获取
        switch (type) {
            case 0:

                // Title rows ignore convertView and are inflated fresh on every bind.
                rowView[0] = LayoutInflater.from(context).inflate(R.layout.listview_title, parent, false);

                TextView title = (TextView) rowView[0].findViewById(R.id.lv_title);

                if (position == 0 && firstTitle) {
                    firstTitle = false;
                    title.setText(context.getResources().getString(R.string.paired_device));
                    if (!FirstRunState.isChecked("first_click_bluetooth")
                            && !FirstRunState.isChecked("first_in")
                            && FirstRunState.isChecked("first_con_bluetooth")) {
                        // Posting runs the guide after this getView call has returned, when the
                        // row can be looked up through parent.
                        rowView[0].post(new Runnable() {
                            @Override
                            public void run() {
                                FirstRunState.guideText = context.getString(R.string.click_device_connect);
                                // Here guide still holds the previously built guide, or null the
                                // first time; showConnectGuide replaces it with the new one.
                                FirstRunState.currentGuide = guide;
                                FirstRunState.imageRes = R.mipmap.top_arrow;
                                FirstRunState.layoutRes = R.layout.first_cancel;
                                FirstRunState.cancelVisible = true;
                                FirstRunState.gravity = Guide.BELOW;
                                FirstRunState.xOffset = 32;
                                FirstRunState.yOffset = 0;
                                FirstRunState.padding = 20;
                                showConnectGuide(parent.getChildAt(position));
                            }
                        });
                    }
                } else if (position != 0) {
                    title.setText(context.getResources().getString(R.string.unpaired_device));
                    unpairedTitle = title;
                }
                // Needed because once firstTitle is false the branches above skip row 0, and the
                // freshly inflated title would otherwise keep its layout text.
                if (position == 0) {
                    title.setText(context.getResources().getString(R.string.paired_device));
                }
                break;
            case 1:

                BluetoothDevice tempDevice = null;
                // Paired devices occupy rows 1 to pairedDevices.size(), so row 1 maps to index 0.
                if (position < pairedDevices.size() + 1) {
                    tempDevice = pairedDevices.get(position - 1);
                }
                // Unpaired devices start two rows after the paired block; with 2 paired devices,
                // row 4 maps to unpaired index 4 - 2 - 2 = 0.
                if (position > pairedDevices.size() + 1 && unpairedDevices.size() > 0)
                    tempDevice = unpairedDevices.get(position - pairedDevices.size() - 2);

                if (tempDevice != null) {
                    DeviceViewHolder holder;
                    // Only device rows reuse convertView, and because of the view types a recycled
                    // view here came from a device row and carries a DeviceViewHolder tag.
                    if (rowView[0] == null) {
                        rowView[0] = View.inflate(context, R.layout.bluetooth_item, null);
                        holder = new DeviceViewHolder();
                        holder.addressText = (TextView) rowView[0]
                                .findViewById(R.id.tv_device_address);
                        holder.nameText = (TextView) rowView[0]
                                .findViewById(R.id.tv_device_name);
                        rowView[0].setTag(holder);
                    } else {
                        holder = (DeviceViewHolder) rowView[0].getTag();
                    }

                    // The string resources are prefixes, followed by the device name and address.
                    holder.nameText.setText(context.getString(R.string.bluetootrh_name) + tempDevice.getName());
                    holder.addressText.setText(context.getString(R.string.bluetootrh_address) + tempDevice.getAddress());
                }

                break;

            default:
                break;
        }

        return rowView[0];
    }

    static class DeviceViewHolder {
        public TextView nameText;
        public TextView addressText;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the adapter, where the pair guide can touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Rechecks the same FirstRunState conditions as getView, plus guideShown,
                    // because the state may have changed while the first guide was on screen.
                    if (!FirstRunState.isChecked("first_click_bluetooth")
                            && !FirstRunState.isChecked("first_in")
                            && FirstRunState.isChecked("first_con_bluetooth")
                            && guideShown) {

                        FirstRunState.guideText = context.getString(R.string.click_device_pairing);
                        FirstRunState.imageRes = R.mipmap.right_arrow;
                        FirstRunState.layoutRes = R.layout.first_cancel;
                        FirstRunState.cancelVisible = true;
                        FirstRunState.gravity = Guide.ABOVE;
                        FirstRunState.xOffset = 32;
                        FirstRunState.yOffset = 0;
                        FirstRunState.padding = -20;

                        // unpairedTitle is null unless the unpaired title row has been bound at
                        // least once.
                        showPairGuide(unpairedTitle);
                        guideShown = false;
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
