/*
 * Immutable value object for one parking spot, carrying coordinates, integer type, age and
 * accuracy radius, four yes/no flags and a long index. All ten values are set once in the
 * constructor and only read back through getters. It implements Parcelable, so instances can be
 * flattened into an Android Parcel by writeToParcel and rebuilt by CREATOR, which reads the values
 * back in the same sequence.
 */
package fenronor.pd.service.util;

import android.os.Parcel;
import android.os.Parcelable;

public class RTParkingSpot implements Parcelable {

	private double mLat;
	private double mLng;
	private int mType;
	private int mAge;
	private boolean mParkingAllowed;
	private boolean mParkingLot;
	private boolean mBusStation;
	private boolean mResidential;
	private int mAccuracyRadius;
	private long mIndex;

	public RTParkingSpot(double lat, double lng, int type, int age,
			boolean parkingAllowed, boolean parkingLot, boolean busStation,
			boolean residential, int accuracyRadius, long index) {
		mLat = lat;
		mLng = lng;
		mType = type;
		mAge = age;
		mParkingAllowed = parkingAllowed;
		mParkingLot = parkingLot;
		mBusStation = busStation;
		mResidential = residential;
		mAccuracyRadius = accuracyRadius;
		mIndex = index;
	}
	
	@Override
	public int describeContents() {
		// Returning 0 declares that the flattened form contains no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// The write sequence here is the parcel layout: createFromParcel reads double, double,
		// int, int, four flag ints, int, long in exactly this order, so adding or moving a field
		// means changing both methods together or every later value is misread.
		dest.writeDouble(mLat);
		dest.writeDouble(mLng);
		dest.writeInt(mType);
		dest.writeInt(mAge);
		
		// Booleans are stored as ints, true as 1 and false as 0; the reader treats any nonzero int
		// as true.
		dest.writeInt(mParkingAllowed?1:0);
		dest.writeInt(mParkingLot?1:0);
		dest.writeInt(mBusStation?1:0);
		dest.writeInt(mResidential?1:0);
		
		dest.writeInt(mAccuracyRadius);
		dest.writeLong(mIndex);

	}
	
    /**
     * Android finds the rebuilding factory through a public static field that must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<RTParkingSpot> CREATOR = new Parcelable.Creator<RTParkingSpot>() {

		@Override
		public RTParkingSpot createFromParcel(Parcel in) {
			
            double lat = in.readDouble();
            double lng = in.readDouble();
            int type = in.readInt();
            int age = in.readInt();
            
            
            boolean parkingAllowed = in.readInt()==0 ? false : true;
            boolean parkingLot = in.readInt()==0 ? false : true;
            boolean busStation = in.readInt()==0 ? false : true;
            boolean residential = in.readInt()==0 ? false : true;
            
            int accuracyRadius = in.readInt();
            long index = in.readLong();
			
            // The values are passed to the constructor in its parameter order, which matches the
            // read order above.
            return new RTParkingSpot(lat, lng, type, age, parkingAllowed, parkingLot, busStation, residential, accuracyRadius, index);
		}

		@Override
		public RTParkingSpot[] newArray(int size) {
			// Returns an array of nulls that the framework fills when unparcelling arrays of
			// spots.
			return new RTParkingSpot[size];
		}
    };


	public double getLat() {
		return mLat;
	}

	public double getLng() {
		return mLng;
	}

	public int getType() {
		return mType;
	}

	public int getAge() {
		return mAge;
	}

	public boolean isParkingAllowed() {
		return mParkingAllowed;
	}

	public boolean isParkingLot() {
		return mParkingLot;
	}

	public boolean isBusStation() {
		return mBusStation;
	}

	public boolean isResidential() {
		return mResidential;
	}


	public int getAccuracyRadius() {
		return mAccuracyRadius;
	}

	public long getIndex() {
		return mIndex;
	}
}
