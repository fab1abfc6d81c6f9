/*
 * Stores parking statistics in a flat Properties map and keeps it as a text file on external
 * storage. A few global entries describe the current parking: the counter, start time and hour,
 * index and detected flag. Each parking place Number is spread over suffixed keys such as Lat_3 or
 * DayOfParkingAtThisSpot_3_6. setParkingData writes one ParkingDB.ParkingPlaceData as 46 keys, and
 * getParkingData reads those same keys back into an object the caller supplies, so a place must be
 * written before it is read. The string and file methods move the whole map in Properties format,
 * and loading merges into the existing map.
 */
package fenronor.pd.service.data;

import fenronor.pd.service.ParkingDB;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

public class ParkingData {
	
	/**
	 * Histogram sizes: one count per weekday, per length slot and per hour of day; they fix how
	 * many array elements setParkingData writes and getParkingData reads.
	 */
	private static final int WEEK_DAY = 7;
	private static final int LENGTH_SLOTS = 10;
	private static final int DAY_HOURS = 24;
	
	/**
	 * Key prefixes; per-place keys append "_" + Number, and histogram keys then append "_" +
	 * index.
	 */
	public static final String PARKING_PLACE_LAT = "Lat";
	public static final String PARKING_PLACE_LONG = "Long";
	public static final String PARKING_PLACE_DAY  = "DayOfParkingAtThisSpot";
	public static final String PARKING_PLACE_LENGTH = "LengthOfParkingAtThisSpot";
	public static final String PARKING_PLACE_HOURS = "HourOfParkingAtThisSpot";
	public static final String PARKING_PLACE_NUMBER = "Number";
	public static final String PARKING_PLACE_TOTAL = "TotalParkingsAtThisSpot";		
	
	/**
	 * Global keys have no suffix. The start-time and start-hour names are also per-place prefixes,
	 * but the "_N" suffix keeps those keys apart from the global ones.
	 */
	public static final String PARKING_COUNTER = "ParkingPlaceCounter";
	public static final String PARKING_CURRENT_START_HOUR = "CurrentParkingStartHour";
	public static final String PARKING_CURRENT_START_TIME = "CurrentParkingStartTime";
	public static final String PARKING_CURRENT_INDEX = "CurrentParkingIndex";
	public static final String PARKING_DETECTED = "ParkingDetected";
	
	
	
	/**
	 * All values are stored as text and parsed again on every typed read.
	 */
	Properties mData = new Properties();
	/**
	 * FILE_PATH is a compile-time constant, so it is already set here even though it is declared
	 * below. File drops the trailing slash, so the file path becomes "<external
	 * storage>/fenronor/service/ParkingData.txt".
	 */
	File mDirForSave =  new File(Environment.getExternalStorageDirectory() + FILE_PATH);
	
	static final String	FILE_PATH	= "/fenronor/service/";
	static final String	FILE_NAME	= "/ParkingData.txt";
	
	public int getParkingPlaceCounter()
	{
		// A missing counter reads as 0.
		return Integer.valueOf(mData.getProperty(PARKING_COUNTER,"0"));
	}
	public void setParkingPlaceCounter(int value)
	{
		mData.setProperty(PARKING_COUNTER, Integer.toString(value));
	}
	
	public long getCurrentParkingStartTime()
	{
		// No default: a missing key reaches Long.valueOf(null), which throws
		// NumberFormatException, so the start time must be set before it is read.
		return Long.valueOf(mData.getProperty(PARKING_CURRENT_START_TIME));
	}
	public void setCurrentParkingStartTime(long value)
	{
		mData.setProperty(PARKING_CURRENT_START_TIME, Long.toString(value));
	}	
	public int getCurrentParkingStartHour()
	{
		// -1000 is returned when no start hour is stored.
		return Integer.valueOf(mData.getProperty(PARKING_CURRENT_START_HOUR,"-1000"));
	}
	public void setCurrentParkingStartHour(int value)
	{
		mData.setProperty(PARKING_CURRENT_START_HOUR, Integer.toString(value));
	}	
	public int getCurrentParkingIndex()
	{
		return Integer.valueOf(mData.getProperty(PARKING_CURRENT_INDEX,"0"));
	}
	public void setCurrentParkingIndex(int value)
	{
		mData.setProperty(PARKING_CURRENT_INDEX, Integer.toString(value));
	}	
	public boolean getParkingDetected()
	{
		// The default "0" parses as false, as does any text except "true" in any case;
		// setParkingDetected stores "true" or "false".
		return Boolean.valueOf(mData.getProperty(PARKING_DETECTED,"0"));
		
	}
	public void setParkingDetected(boolean value)
	{
		mData.setProperty(PARKING_DETECTED, Boolean.toString(value));
	}	
	/**
	 * Writes fixed counts, so the PlaceData arrays need at least 7, 10 and 24 elements or the
	 * loops throw ArrayIndexOutOfBoundsException; extra elements are not stored. Writing the same
	 * Number again overwrites its keys.
	 */
	public void setParkingData(ParkingDB.ParkingPlaceData PlaceData, int Number)
	{
		setPatkingLat(Number, PlaceData.PatkingLat);
		setPatkingLong(Number, PlaceData.PatkingLong);
		
		setCurrentParkingStartTime(Number, PlaceData.CurrentParkingStartTime);
		setCurrentParkingStartHour(Number, PlaceData.CurrentParkingStartHour);
		
		setTotalParkingsAtThisSpot(Number, PlaceData.TotalParkingsAtThisSpot);		
		setDayOfParkingAtThisSpot(Number, PlaceData.DayOfParkingAtThisSpot,WEEK_DAY);
		setLengthOfParkingAtThisSpot(Number, PlaceData.LengthOfParkingAtThisSpot,LENGTH_SLOTS);
		setHourOfParkingAtThisSpot(Number, PlaceData.HourOfParkingAtThisSpot, DAY_HOURS);		
	}
	
	/**
	 * Fills and returns the object passed in, whose arrays need the same minimum sizes. Every one
	 * of the 46 keys for Number must exist: a missing int or long key throws
	 * NumberFormatException, and a missing coordinate throws NullPointerException from
	 * Float.valueOf(null).
	 */
	public ParkingDB.ParkingPlaceData getParkingData(int Number, ParkingDB.ParkingPlaceData PlaceData)
	{
		
		PlaceData.PatkingLat = getPatkingLat(Number);
		PlaceData.PatkingLong = getPatkingLong(Number);
		
		PlaceData.CurrentParkingStartTime = getCurrentParkingStartTime(Number);				
		PlaceData.CurrentParkingStartHour = getCurrentParkingStartHour(Number);
		
		PlaceData.TotalParkingsAtThisSpot = getTotalParkingsAtThisSpot(Number);		
		for (int i = 0; i < WEEK_DAY; i++)
		{
			PlaceData.DayOfParkingAtThisSpot[i] = getDayOfParkingAtThisSpot(Number,i);
		}
		for (int i = 0; i < LENGTH_SLOTS; i++)
		{
			PlaceData.LengthOfParkingAtThisSpot[i] = getLengthOfParkingAtThisSpot(Number,i);
		}
		
		for (int i = 0; i < DAY_HOURS; i++)
		{
			PlaceData.HourOfParkingAtThisSpot[i] = getHourOfParkingAtThisSpot(Number,i);
		}	
			
		return PlaceData;
	}
	
	
	/**
	 * Coordinates are held as float, about seven significant digits, so a two-digit latitude keeps
	 * roughly five decimal places.
	 */
	private float getPatkingLat(int Number)
	{
		String 	name = PARKING_PLACE_LAT + "_" + Integer.toString(Number);
		return Float.valueOf(mData.getProperty(name));		
	}
	
	private float getPatkingLong(int Number)
	{
		String	name = PARKING_PLACE_LONG + "_"   + Integer.toString(Number);
		return Float.valueOf(mData.getProperty(name));		
	}
	
	private long getCurrentParkingStartTime(int Number)
	{
		String 	name = PARKING_CURRENT_START_TIME+ "_"   + Integer.toString(Number);
		return Long.valueOf(mData.getProperty(name));		
	}
	
	private int getCurrentParkingStartHour(int Number)
	{
		String 	name = PARKING_CURRENT_START_HOUR+ "_"   + Integer.toString(Number);
		return Integer.valueOf(mData.getProperty(name));
	}
	
	
	private int getTotalParkingsAtThisSpot(int Number)
	{
		String 	name = PARKING_PLACE_TOTAL+ "_"   + Integer.toString(Number);
		return Integer.valueOf(mData.getProperty(name));
	}
	
	private int getDayOfParkingAtThisSpot(int Number, int dayNumber)
	{
		// Key example: Number 3, day 6 gives "DayOfParkingAtThisSpot_3_6"; the length and hour
		// getters follow the same pattern.
		String 	name = PARKING_PLACE_DAY+ "_"   + Integer.toString(Number)+ "_" + Integer.toString(dayNumber);
		return Integer.valueOf(mData.getProperty(name));
	}
	
	private int getLengthOfParkingAtThisSpot(int Number, int LengthNumber)
	{
		String 	name = PARKING_PLACE_LENGTH+ "_"   + Integer.toString(Number)+ "_" + Integer.toString(LengthNumber);
		return Integer.valueOf(mData.getProperty(name));
	}
	
	private int getHourOfParkingAtThisSpot(int Number, int HourNumber)
	{
		String 	name = PARKING_PLACE_HOURS+ "_"   + Integer.toString(Number)+ "_" + Integer.toString(HourNumber);
		return Integer.valueOf(mData.getProperty(name));
	}
		
	
	
	
	private void setPatkingLat(int Number, float value)
	{
		String name = PARKING_PLACE_LAT + "_"   + Integer.toString(Number);
		mData.setProperty( name, Float.toString(value));		
	}
	
	private void setPatkingLong(int Number, float value)
	{
		String 	name = PARKING_PLACE_LONG+ "_"   + Integer.toString(Number);
		mData.setProperty( name, Float.toString(value));		
	}
	private void setCurrentParkingStartTime(int Number, long value)
	{
		String name = PARKING_CURRENT_START_TIME+ "_"   + Integer.toString(Number);
		mData.setProperty( name, Long.toString(value));		
	}
	private void setCurrentParkingStartHour(int Number, int value)
	{
		String name = PARKING_CURRENT_START_HOUR+ "_"   + Integer.toString(Number);
		mData.setProperty( name, Integer.toString(value));		
	}
	private void setTotalParkingsAtThisSpot(int Number, int value)
	{
		String name = PARKING_PLACE_TOTAL+ "_"   + Integer.toString(Number);
		mData.setProperty( name, Integer.toString(value));		
	}
	/**
	 * Writes keys name_0 to name_(Count-1), one per array element.
	 */
	private void setDayOfParkingAtThisSpot(int Number, int  Value[], int Count)
	{
		String name = PARKING_PLACE_DAY+ "_"   + Integer.toString(Number);
		for (int i =0; i< Count; i++)
		{
			String s = name+"_" + Integer.toString(i);
			mData.setProperty(s, Integer.toString(Value[i]));
		}
	}
	private void setLengthOfParkingAtThisSpot(int Number, int Value[], int Count)
	{
		String name = PARKING_PLACE_LENGTH+ "_"   + Integer.toString(Number);
		for (int i =0; i< Count; i++)
		{
			mData.setProperty(name+"_" + Integer.toString(i), Integer.toString(Value[i]));
		}
	}
	private void setHourOfParkingAtThisSpot(int Number, int Value[], int Count)
	{
		String name = PARKING_PLACE_HOURS+ "_"   + Integer.toString(Number);
		for (int i =0; i< Count; i++)
		{
			mData.setProperty(name+"_" + Integer.toString(i), Integer.toString(Value[i]));
		}
	}
	
	
	
	
	
	
	
	public void loadFromString(String data)
	{
		try {
			// Keys from data overwrite matching ones; the others already in the map stay.
			mData.load(new ByteArrayInputStream(data.getBytes("UTF-8")));
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String saveToString()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// store escapes non-Latin-1 text and adds comment and timestamp lines; "" is returned
			// on failure.
			mData.store(os, "");
			return os.toString("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	
	public void SaveToFile()
	{
		// If the directories can't be created, the open below throws FileNotFoundException, which
		// is caught and printed.
		if (!mDirForSave.exists() || !mDirForSave.isDirectory()) 
		{
			mDirForSave.mkdirs();
		}

		
		try {
			// Replaces the whole file with the current map; store output is Latin-1 with escapes,
			// so the UTF-8 writer doesn't change it.
			Writer out = new OutputStreamWriter(new FileOutputStream(mDirForSave.toString()+FILE_NAME),"UTF-8");
			try {
					out.write(saveToString());					
			} finally {
				out.close();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	
	public void ReadFromFile()
	{
		try {
			
			// A missing file prints a stack trace and leaves the map unchanged; a present file
			// merges into it.
			InputStream in = new FileInputStream(mDirForSave.toString()+FILE_NAME);
			
			try {
				mData.load(in);				
				
			}  catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// An IOException from close here is caught by the outer handler.
				in.close();
			}
		}  catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
