/*
 * Shows USB devices in a list, one row per entry of a caller-supplied list, each labelled with a
 * numbered name and the device's system name. addDevice appends to that same list and refreshes
 * the view, so the caller's list and the adapter share one collection.
 */
package ui.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handset.normal.R;

import java.util.List;

/**
 * USB设备列表适配器
 */
public class UsbDeviceAdapter extends BaseAdapter {

	private List<UsbDevice> devices;
	private Context context;

	/**
	 * 设备列表适配器构造方法
	 */
	public UsbDeviceAdapter(Context context, List<UsbDevice> devices) {
		// Stored by reference, so addDevice writes straight into the caller's list.
		this.devices = devices;
		this.context = context;
	}

	/**
	 * 设备适配器更新
	 *
	 * @param device 设备信息
	 */
	public void addDevice(UsbDevice device) {
		devices.add(device);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UsbViewHolder usbViewHolder = null;

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.device_detail_item, null);
			usbViewHolder = new UsbViewHolder();
			usbViewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
			usbViewHolder.addressView = (TextView) convertView.findViewById(R.id.tv_device_address);
			convertView.setTag(usbViewHolder);
		} else {
			usbViewHolder = (UsbViewHolder) convertView.getTag();
		}

		// Rows are numbered from 1: position 0 shows the usb_device string followed by 1.
		usbViewHolder.nameView.setText(context.getString(R.string.usb_device) + (position + 1));
		// The device's system name from getDeviceName is shown as its address.
		usbViewHolder.addressView.setText(devices.get(position).getDeviceName());

		return convertView;
	}


	static class UsbViewHolder {
		public TextView nameView;
		public TextView addressView;
	}
}
