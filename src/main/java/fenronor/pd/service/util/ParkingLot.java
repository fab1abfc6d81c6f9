package fenronor.pd.service.util;

import android.os.Parcel;
import android.os.Parcelable;

public class ParkingLot implements Parcelable {

	private double mLat;
	private double mLng;
	private String mName;
	private String mAccess;
	private String mSurface;

	public ParkingLot(double lat, double lng, String name) {
		mLat = lat;
		mLng = lng;
		mName = name;
	}

	public void setAccess(String access) {
		mAccess = access;
	}

	public void setSurface(String surface) {
		mSurface = surface;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mLat);
		dest.writeDouble(mLng);
		dest.writeString(mName);
		dest.writeString(mAccess);
		dest.writeString(mSurface);
	}

	public static final Parcelable.Creator<ParkingLot> CREATOR = new Parcelable.Creator<ParkingLot>() {

		@Override
		public ParkingLot createFromParcel(Parcel in) {
			ParkingLot lot = new ParkingLot(in.readDouble(), in.readDouble(), in.readString());
			lot.setAccess(in.readString());
			lot.setSurface(in.readString());
			return lot;
		}

		@Override
		public ParkingLot[] newArray(int size) {
			return new ParkingLot[size];
		}
	};
}
