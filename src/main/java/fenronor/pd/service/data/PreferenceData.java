/*
 * Keeps service state and measurement values as text entries in one Properties map, so the whole
 * set can be written out with saveToString and rebuilt with loadFromString. Each typed setter
 * writes its value with the matching toString, and each getter parses it back with the matching
 * valueOf, so a value should be read with the getter of the same type it was written with. Most
 * getters supply a default when the key is absent, which also covers a new object before any load.
 * Keys are the public constants below or, for the service counters, literal names that appear only
 * in their accessors.
 */
package fenronor.pd.service.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PreferenceData {
	
	/**
	 * These key strings appear in the saved text, so an entry saved under a renamed key is no
	 * longer found and its getter falls back to its default or fails.
	 */
	public static final String DATA_LAST_ACTIVITY_TIME = "dataLastActivityTime";
	public static final String DATA_ELLAPSED_TIME 				= "dataEllapsedTime";
	public static final String DATA_STATE_VARS_ALGORITHM_STATE  = "dataStateVarsAlgorithmState";
	public static final String DATA_STATE_VARS_LASTALGORITHM_STATE  = "dataStateVarsLastAlgorithmState";
	public static final String DATA_STATE_VARS_PARKING_SPOT_LAT  = "dataStateVarsParkingSpotLat";
	public static final String DATA_STATE_VARS_PARKING_SPOT_LONG  = "dataStateVarsParkingSpotLong";
	public static final String DATA_STATE_VARS_TOTAL_ON_TIME = "dataStateVarsTotalOnTime";
	public static final String DATA_STATE_VARS_TOTAL_GPS_TIME = "dataStateVarsTotalGpsTime";
	public static final String DATA_STATE_VARS_PARKING_TIME  = "dataStateVarsParkingTime";
	public static final String DATA_STATE_VARS_PARKING_STORED  = "dataStateVarsParkingStored";
	public static final String DATA_STATE_VARS_MAX_DISTANCE_FROM_CAR  = "dataStateVarsMaxDistanceFromCar";
	public static final String DATA_STATE_VARS_TIME_SINCE_MAYBE_PARKED  = "dataStateVarsTimeSinceMaybeParked";
	public static final String DATA_STATE_VARS_WALKING_WAS_DETECTED  = "dataStateVarsWalkingWasDetected";
	public static final String DATA_STATE_VARS_BEFORE_DRV_TIME_OUT  = "dataStateVarsBeforeFDrvTomeOut";
	public static final String DATA_STATE_VARS_APPROACHING_REPORTED_CTR  = "dataStateVarsApproachingReportedCtr";
	public static final String DATA_STATE_VARS_LAST_KNOWN_DISTANCE_FROM_CAR  = "dataStateVarsLastKnownDistanceFromCar";
	public static final String DATA_STATE_VARS_MINIMAL_DISTANCE_FROM_CAR  = "dataStateVarsMinimalDistanceFromCar";
	
	
	public static final String POWER_CONSAMPTIONS_MIN			= "powerConsamptionsMin";
	public static final String POWER_CONSAMPTIONS_MAX			= "powerConsamptionsMax";
	public static final String POWER_CONSAMPTIONS_AVERAGE		= "powerConsamptionsAverage";
	public static final String ACC_WORK_IN_STANDBY				= "accWorkInStandby";
	public static final String CAR_BLUETOOTH_PRESENT			= "carBlueToothPresents";
	
	/**
	 * Holds every value as text and is shared by all accessors and both string conversions; loaded
	 * keys that no accessor touches are kept and written out again by saveToString.
	 */
	Properties mData = new Properties();
	
	long mServiceTotalTime = 0;
	long mServiceCurrentTime = 0;
	long mServiceNumOfRuns = 0;
	
	/**
	 * No default is given, so the key must be set or loaded first; otherwise getProperty returns
	 * null and Long.valueOf throws NumberFormatException.
	 */
	public long getDataLastActivityTime() {
		return Long.valueOf(mData.getProperty(DATA_LAST_ACTIVITY_TIME));
	}
	
	public void setDataLastActivityTime(long value) {
		mData.setProperty(DATA_LAST_ACTIVITY_TIME,Long.toString(value));
	}
    
	/**
	 * Same precondition as getDataLastActivityTime: an absent key makes Long.valueOf throw.
	 */
	public long getDataEllapsedTime() {
		return Long.valueOf(mData.getProperty(DATA_ELLAPSED_TIME));
	}
	
	public void setDataEllapsedTime(long value) {
		mData.setProperty(DATA_ELLAPSED_TIME,Long.toString(value));
	}
	
	public int getDataStateVarsAlgorithmState() {
		// Returns -1000 when no state was stored or loaded; a new object yields -1000, and after
		// setDataStateVarsAlgorithmState(3) it yields 3.
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_ALGORITHM_STATE,"-1000"));
	}

	public void setDataStateVarsAlgorithmState(int value) {
		mData.setProperty(DATA_STATE_VARS_ALGORITHM_STATE,Integer.toString(value));
	}

	public int getDataStateVarsLastAlgorithmState() {
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_LASTALGORITHM_STATE,"-1000"));
	}

	public void setDataStateVarsLastAlgorithmState(int value) {
		mData.setProperty(DATA_STATE_VARS_LASTALGORITHM_STATE,Integer.toString(value));
	}
	
	public double getDataStateVarsParkingSpotLat() {
		// The -1000 default lies below the -90..90 latitude range, so a result below -90 means no
		// spot was stored, provided only real latitudes are set.
		return Double.valueOf(mData.getProperty(DATA_STATE_VARS_PARKING_SPOT_LAT,"-1000"));
	}

	public void setDataStateVarsParkingSpotLat(double value) {
		mData.setProperty(DATA_STATE_VARS_PARKING_SPOT_LAT,Double.toString(value));
	}
	
	public double getDataStateVarsParkingSpotLong() {
		// Likewise -1000 lies outside the -180..180 longitude range.
		return Double.valueOf(mData.getProperty(DATA_STATE_VARS_PARKING_SPOT_LONG,"-1000"));
	}

	public void setDataStateVarsParkingSpotLong(double value) {
		mData.setProperty(DATA_STATE_VARS_PARKING_SPOT_LONG,Double.toString(value));
	}
	
	public long getDataStateVarsTotalOnTime() {
		// The -1000 default of the long and int values below marks a key never stored, so it has
		// to be checked before a value is used in arithmetic.
		return Long.valueOf(mData.getProperty(DATA_STATE_VARS_TOTAL_ON_TIME,"-1000"));
	}

	public void setDataStateVarsTotalOnTime(long value) {
		mData.setProperty(DATA_STATE_VARS_TOTAL_ON_TIME,Long.toString(value));
	}
	
	public long getDataStateVarsTotalGpsTime() {
		return Long.valueOf(mData.getProperty(DATA_STATE_VARS_TOTAL_GPS_TIME,"-1000"));
	}

	public void setDataStateVarsTotalGpsTime(long value) {
		mData.setProperty(DATA_STATE_VARS_TOTAL_GPS_TIME,Long.toString(value));
	}

	public long getDataStateVarsParkingTime() {
		return Long.valueOf(mData.getProperty(DATA_STATE_VARS_PARKING_TIME,"-1000"));
	}

	public void setDataStateVarsParkingTime(long value) {
		mData.setProperty(DATA_STATE_VARS_PARKING_TIME,Long.toString(value));
	}
	
	public int getDataStateVarsParkingStored() {
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_PARKING_STORED,"-1000"));
	}

	public void setDataStateVarsParkingStored(int value) {
		mData.setProperty(DATA_STATE_VARS_PARKING_STORED,Integer.toString(value));
	}
	
	public int getDataStateVarsMaxDistanceFromCar() {
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_MAX_DISTANCE_FROM_CAR,"-1000"));
	}

	public void setDataStateVarsMaxDistanceFromCar(int value) {
		mData.setProperty(DATA_STATE_VARS_MAX_DISTANCE_FROM_CAR,Integer.toString(value));
	}

	public long getDataStateVarsTimeSinceMaybeParked() {
		return Long.valueOf(mData.getProperty(DATA_STATE_VARS_TIME_SINCE_MAYBE_PARKED,"-1000"));
	}

	public void setDataStateVarsTimeSinceMaybeParked(long value) {
		mData.setProperty(DATA_STATE_VARS_TIME_SINCE_MAYBE_PARKED,Long.toString(value));
	}	
	
	public boolean getDataStateVarsWalkingWasDetected() {
		// Boolean.valueOf yields true only for the text "true" in any letter case, so an absent
		// key or any other text reads as false.
		return Boolean.valueOf(mData.getProperty(DATA_STATE_VARS_WALKING_WAS_DETECTED,"false"));
	}

	public void setDataStateVarsWalkingWasDetected(boolean value) {
		mData.setProperty(DATA_STATE_VARS_WALKING_WAS_DETECTED,Boolean.toString(value));
	}	
	
	public int getDataStateVarsBeforeFDrvTomeOut() {
		// Defaults to 0 rather than -1000, as does the counter below.
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_BEFORE_DRV_TIME_OUT,"0"));
	}

	public void setDataStateVarsBeforeFDrvTomeOut(int value) {
		mData.setProperty(DATA_STATE_VARS_BEFORE_DRV_TIME_OUT,Integer.toString(value));
	}	

	public int getDataStateVarsApproachingReportedCtr() {
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_APPROACHING_REPORTED_CTR,"0"));
	}

	public void setDataStateVarsApproachingReportedCtr(int value) {
		mData.setProperty(DATA_STATE_VARS_APPROACHING_REPORTED_CTR,Integer.toString(value));
	}	
	
	public int getDataStateVarsLastKnownDistanceFromCar() {
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_LAST_KNOWN_DISTANCE_FROM_CAR,"-1000"));
	}

	public void setDataStateVarsLastKnownDistanceFromCar(int value) {
		mData.setProperty(DATA_STATE_VARS_LAST_KNOWN_DISTANCE_FROM_CAR,Integer.toString(value));
	}	
	
	public int getDataStateVarsMinimalDistanceFromCar() {
		// Unlike the other state getters this one has no default, so reading it before it is set
		// or loaded throws NumberFormatException from Integer.valueOf(null).
		return Integer.valueOf(mData.getProperty(DATA_STATE_VARS_MINIMAL_DISTANCE_FROM_CAR));
	}
	
	public void setDataStateVarsMinimalDistanceFromCar(int value) {
		mData.setProperty(DATA_STATE_VARS_MINIMAL_DISTANCE_FROM_CAR,Integer.toString(value));
	}
	
	public float getPowerConsamptionsMin() {
		// The literal key equals POWER_CONSAMPTIONS_MIN, so getter and setter address the same
		// entry; -1 is returned while nothing is stored.
		return Float.valueOf(mData.getProperty("powerConsamptionsMin","-1"));
	}

	public void setPowerConsamptionsMin(float value) {
		mData.setProperty(POWER_CONSAMPTIONS_MIN, Float.toString(value));
	}
	
	public float getPowerConsamptionsMax() {
		return Float.valueOf(mData.getProperty("powerConsamptionsMax","-1"));
	}

	public void setPowerConsamptionsMax(float value) {
		mData.setProperty(POWER_CONSAMPTIONS_MAX, Float.toString(value));
	}
	
	public int getAccWorkInStandby() {
		return Integer.valueOf(mData.getProperty("accWorkInStandby","-1"));
	}

	public void setAccWorkInStandby(int value) {
		mData.setProperty(ACC_WORK_IN_STANDBY, Integer.toString(value));
	}
	
	public int getCarBlueToothPresents() {
		// The literal key matches the value of CAR_BLUETOOTH_PRESENT, including its trailing "s".
		return Integer.valueOf(mData.getProperty("carBlueToothPresents","-1"));
	}

	public void setCarBlueToothPresents(int value) {
		mData.setProperty(CAR_BLUETOOTH_PRESENT, Integer.toString(value));
	}
	
	public float getPowerConsamptionsAverage() {
		return Float.valueOf(mData.getProperty("powerConsamptionsAverage","-1"));
	}

	public void setPowerConsamptionsAverage(float value) {
		mData.setProperty(POWER_CONSAMPTIONS_AVERAGE, Float.toString(value));
	}
	
	public long getServiceTotalTime() {
		// The service counters default to 0 and live only in the map, so they are saved and loaded
		// along with every other entry.
		return Long.valueOf(mData.getProperty("serviceTotalTime", "0"));
	}

	public void setServiceTotalTime(long serviceTotalTime) {
		mData.setProperty("serviceTotalTime", Long.toString(serviceTotalTime));
	}

	public long getServiceCurrentTime() {
		return Long.valueOf(mData.getProperty("serviceCurrentTime", "0"));
	}
	
	public void setServiceCurrentTime(long serviceCurrentTime) {
		mData.setProperty("serviceCurrentTime",Long.toString(serviceCurrentTime));
	}

	public long getServiceNumOfRuns() {
		return Long.valueOf(mData.getProperty("serviceNumOfRuns", "0"));
	}
	
	public void setServiceNumOfRuns(long serviceNumOfRuns) {
		mData.setProperty("serviceNumOfRuns",Long.toString(serviceNumOfRuns));
	}
	
	/**
	 * Properties.load adds or replaces entries and leaves keys absent from data untouched, so
	 * loading into a used object merges rather than resets. A null data throws
	 * NullPointerException, which is not caught here.
	 */
	public void loadFromString(String data) {
		try {
			mData.load(new ByteArrayInputStream(data.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// Failures are printed and not rethrown, so the caller cannot tell a failed load from
			// one that found no entries.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String saveToString() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// With a non-null header, store writes an empty comment line and a date comment line
			// before the key=value lines; loadFromString skips both comment lines.
			mData.store(os,"");
			return os.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a caught failure; loading "" adds no entries.
		return "";
	}	
	
	
}
