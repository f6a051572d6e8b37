/*
 * Immutable set of Bluetooth connection details (name, MAC and strength), all kept as Strings. An
 * instance is created with its Builder or passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor form a pair: they write and read the fields in the same
 * order, name, MAC, strength.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description: 蓝牙连接参数
 */

public class BluetoothParameterModel implements Parcelable {

	private final String bluetoothName;
	private final String bluetoothMac;
	private final String bluetoothStrength;
	private BluetoothParameterModel(Builder builder){
		bluetoothName = builder.bluetoothName;
		bluetoothMac = builder.bluetoothMac;
		bluetoothStrength = builder.bluetoothStrength;
	}

	/**
	 * Parcelable requires this static CREATOR; the system calls createFromParcel to rebuild an
	 * instance from written data.
	 */
	public static final Creator<BluetoothParameterModel> CREATOR = new
			Creator<BluetoothParameterModel>() {

		@Override
		public BluetoothParameterModel createFromParcel(Parcel in) {
			return new BluetoothParameterModel(in);
		}

		@Override
		public BluetoothParameterModel[] newArray(int size) {
			return new BluetoothParameterModel[size];
		}
	};


	/**
	 * Reads must follow the write order in writeToParcel; swapping two lines would put the MAC
	 * into the name field without any error.
	 */
	protected BluetoothParameterModel(Parcel in) {
		bluetoothName = in.readString();
		bluetoothMac = in.readString();
		bluetoothStrength = in.readString();
	}

	public String getBluetoothMac() {
		return bluetoothMac;
	}

	public String getBluetoothName() {
		return bluetoothName;
	}

	public String getBluetoothStrength() {
		return bluetoothStrength;
	}

	@Override
	public int describeContents() {
		// Zero, because no special objects such as file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bluetoothName);
		dest.writeString(bluetoothMac);
		dest.writeString(bluetoothStrength);
	}

	public static final class Builder{
		private String bluetoothName;

		private String bluetoothMac;

		private String bluetoothStrength;

		public Builder(){

		}

		public BluetoothParameterModel build(){
			return new BluetoothParameterModel(this);
		}

		public Builder bluetoothMac(String bluetoothMac){
			this.bluetoothMac = bluetoothMac;
			return this;
		}

		public Builder bluetoothName(String bluetoothName){
			this.bluetoothName = bluetoothName;
			return this;
		}

		public Builder bluetoothStrength(String bluetoothStrength){
			this.bluetoothStrength = bluetoothStrength;
			return this;
		}
	}
}
