/*
 * Remembers up to ten parking spots and, for each, how often and how long the car was parked
 * there, so later parkings can be matched to a known spot. enterParking compares the new position
 * with the stored spots using great-circle distance. It either reuses the first spot within 1000 m
 * or claims a slot for a new one, evicting the least-used spot when all ten are taken. It records
 * the start hour and start time and then saves. exitParking must come after it: it uses the static
 * current index and detected flag to add hour-of-day and duration counts to that spot, then saves
 * again. The constructor reloads the counter, the places, the index and the flag from ParkingData,
 * so this state survives restarts.
 */
package fenronor.pd.service;

import fenronor.pd.service.data.ParkingData;

import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

public class ParkingDB {
	/**
	 * Number of filled slots in mParkingPlaces; newPlace and InitFromPreferences both cap it at
	 * MAX_PLACES.
	 */
	public int mParkingPlaceCounter=0;

	
	public Context mContext;
	public ParkingData mParkingSavedData;
	
	public ParkingPlace mParkingPlaces[];
	
	public static final int MAX_PLACES = 10;
	private static final int WEEK_DAY = 7;
	private static final int LENGTH_SLOTS = 10;
	private static final int DAY_HOURS = 24;
	private static final int NEW = -1;
	
	private static final int PARK_ENTER = 0;
	private static final int PARK_EXIT = 1;
	/**
	 * Both of these are static, so every ParkingDB instance shares them, and each constructor call
	 * resets them before InitFromPreferences may restore saved values.
	 */
	private static int mCurrentParkingIndex = 0;
	private static boolean mParkingDetected = false;

	/**
	 * Earth radius in metres, so getDistance returns metres and can be compared directly with
	 * PARKING_RADIUS (1000 m).
	 */
	private static double EARTH_R = 6371*1000;
    private static double PARKING_RADIUS = 1000;
    /**
     * 3,600,000 ms per hour; exitParking divides elapsed milliseconds by this so getTimeSlot
     * receives hours.
     */
    private static double MILLISEC_IN_HOUR = 3600000;

		
	
    /**
     * Order matters here: fields are reset and the slot array is allocated before
     * InitFromPreferences fills slots from the saved file.
     */
    public ParkingDB(Context _Context)
    {
    	this.mContext = _Context;
    	this.mParkingPlaceCounter = 0;
    	this.mCurrentParkingIndex = 0;
    	this.mParkingDetected = false;
    	mParkingPlaces = new ParkingPlace[MAX_PLACES+1];
    	mParkingSavedData = new ParkingData();
    	InitFromPreferences();
    	
    }
    
    
	/**
	 * Latitude and longitude are in degrees. The day array is indexed 0..6 by Date.getDay(), the
	 * hour array 0..23 by Date.getHours(), and the length array 0..9 by getTimeSlot.
	 * CurrentParkingStartTime uses SystemClock.elapsedRealtime(), which counts from boot.
	 */
	public class ParkingPlaceData {
		public float PatkingLat;
		public float PatkingLong;
		public int TotalParkingsAtThisSpot;
		public int DayOfParkingAtThisSpot[];
		public int LengthOfParkingAtThisSpot[];
		public int HourOfParkingAtThisSpot[];
		public int CurrentParkingStartHour;
		public long CurrentParkingStartTime;
	}
    
	/**
	 * Allocates the three histogram arrays at the sizes the index ranges above require, with every
	 * count at zero.
	 */
	public class ParkingPlace {
		private ParkingPlaceData Data = new ParkingPlaceData();
		
		public ParkingPlace(){
			Data.DayOfParkingAtThisSpot = new int[WEEK_DAY];
			for (int i=0;i<WEEK_DAY;i++)
			Data.DayOfParkingAtThisSpot[i] = 0;
			Data.LengthOfParkingAtThisSpot = new int[LENGTH_SLOTS];
			for (int i=0;i<LENGTH_SLOTS;i++)
			Data.LengthOfParkingAtThisSpot[i] = 0;
			Data.HourOfParkingAtThisSpot = new int[DAY_HOURS];
			for (int i=0;i<DAY_HOURS;i++)
			Data.HourOfParkingAtThisSpot[i] = 0;
		}
	}
	
	/**
	 * Clears only the histograms and the start values; the location and total are left for
	 * newPlace to overwrite right after eviction.
	 */
	void resetParkingData(int index)
	{
		for (int i=0;i<WEEK_DAY;i++)
			mParkingPlaces[index].Data.DayOfParkingAtThisSpot[i] = 0;
		for (int i=0;i<LENGTH_SLOTS;i++)
			mParkingPlaces[index].Data.LengthOfParkingAtThisSpot[i] = 0;
		for (int i=0;i<DAY_HOURS;i++)
			mParkingPlaces[index].Data.HourOfParkingAtThisSpot[i] = 0;
		mParkingPlaces[index].Data.CurrentParkingStartTime = 0;
		mParkingPlaces[index].Data.CurrentParkingStartHour = 0;
	}
	
	/**
	 * The detected flag is set before the lookup so that the saves in newPlace and updatePlace
	 * persist it as true.
	 */
	public void enterParking(float _lat,float _long)
	{
		mParkingDetected = true;
		int place = checkPlace(_lat,_long);
		if (place==NEW)			
			newPlace(_lat,_long);
		else
			updatePlace(place);
	}
	
	/**
	 * The hour is taken at exit time; the duration comes from elapsedRealtime minus the start time
	 * stored on entry.
	 */
	public void exitParking()
	{
    	long timeMilliSec = SystemClock.elapsedRealtime();
    	Calendar rightNow = Calendar.getInstance();
    	Date curTime = rightNow.getTime();
    	int hour = curTime.getHours();
		if (mParkingDetected == true && mParkingPlaceCounter <= MAX_PLACES)
		{				    	
			/* Update the Hour Slots */
			if (mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartHour <= hour)
			{
				for (int i=mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartHour;i<=hour;i++)
					mParkingPlaces[mCurrentParkingIndex].Data.HourOfParkingAtThisSpot[i]++;				
			}
			else
			{
				// Wrap past midnight: start 22 and exit 2 adds one to hours 22 and 23, then to 0
				// and 1.
				for (int i=mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartHour;i<DAY_HOURS;i++)
					mParkingPlaces[mCurrentParkingIndex].Data.HourOfParkingAtThisSpot[i]++;
				for (int i=0;i<hour;i++)
					mParkingPlaces[mCurrentParkingIndex].Data.HourOfParkingAtThisSpot[i]++;
			}
			
			/* update the parking time slot table*/			
			float ParkTime = (float) ((timeMilliSec - mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartTime) / MILLISEC_IN_HOUR);
			int length = getTimeSlot(ParkTime);
			mParkingPlaces[mCurrentParkingIndex].Data.LengthOfParkingAtThisSpot[length]++;
			
			/* Save the parking complete data on device*/
			SaveToPreferences(PARK_EXIT);
		}			
		
		// Cleared in every case, so a second exitParking without a new enterParking changes no
		// counts.
		mParkingDetected = false;
	}
	
	/**
	 * Counts the visit and its weekday at entry; the hour slots are credited only later, by
	 * exitParking.
	 */
	private void updatePlace(int place)
    {
    	mCurrentParkingIndex = place;
    	Calendar rightNow = Calendar.getInstance();
    	Date curTime = rightNow.getTime();
    	int hour = curTime.getHours();
    	int day = curTime.getDay();
    	mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartHour = hour;
    	mParkingPlaces[mCurrentParkingIndex].Data.TotalParkingsAtThisSpot++;
    	mParkingPlaces[mCurrentParkingIndex].Data.DayOfParkingAtThisSpot[day]++;
    	mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartTime = SystemClock.elapsedRealtime();
    	
    	/* Save to parking data to device*/
    	SaveToPreferences(PARK_ENTER);


    }
	
	/**
	 * Scans slots in index order and returns the first within the radius, not necessarily the
	 * nearest; -1 equals NEW.
	 */
	private int checkPlace(float _lat,float _long)
	{
		float distance;		
		for (int i=0;i<mParkingPlaceCounter;i++)
		{
			distance = getDistance(_lat,_long,mParkingPlaces[i].Data.PatkingLat,mParkingPlaces[i].Data.PatkingLong);
				if (distance < PARKING_RADIUS)
					return i;
		}
		
		return -1;
	}
	
	/**
	 * Spherical law of cosines after converting degrees to radians. Math.min clamps rounding
	 * results above 1, which would make acos return NaN for identical points. Example: 0.009° of
	 * latitude gives 0.009/180·π·6,371,000 ≈ 1000.8 m, just outside the radius.
	 */
	private float getDistance(float _lat1,float _long1,float _lat2,float _long2)
	{
		double lat1 = (_lat1 / 180.0f)*Math.PI;
		double lat2 = (_lat2 / 180.0f)*Math.PI;
		double long1 = (_long1 / 180.0f)*Math.PI;
		double long2 =(_long2 / 180.0f)*Math.PI;
		
		double distance = Math.acos(Math.min(1, Math.sin(lat1)*Math.sin(lat2) + Math.cos(lat1)*Math.cos(lat2)*Math.cos(long2-long1))) * EARTH_R;
		
		 return (float) Math.abs(distance);
	}
	
	/**
	 * When full, evicts the slot with the smallest total; the strict < keeps the lowest index on
	 * ties. Otherwise the next free slot gets a fresh ParkingPlace.
	 */
	private void newPlace(float _lat,float _long)
    {
    	int min;
    	int min_ind;
    	if (mParkingPlaceCounter >= MAX_PLACES)
    	{
    		min = mParkingPlaces[0].Data.TotalParkingsAtThisSpot;
    		min_ind = 0;
    		for (int i=1;i<MAX_PLACES;i++)
    			if (mParkingPlaces[i].Data.TotalParkingsAtThisSpot < min)
    			{
    				min = mParkingPlaces[i].Data.TotalParkingsAtThisSpot;
    				min_ind = i;
    			}
    		mCurrentParkingIndex = min_ind;    		
    		resetParkingData(mCurrentParkingIndex);
    	}
    		
    	else
    	{    		
    		 mCurrentParkingIndex = mParkingPlaceCounter;
    		 mParkingPlaces[mCurrentParkingIndex] = new ParkingPlace();
    	}    	
    	    	    	
    	Calendar rightNow = Calendar.getInstance();
    	Date curTime = rightNow.getTime();
    	int hour = curTime.getHours();
    	int day = curTime.getDay();
    	
    	mParkingPlaces[mCurrentParkingIndex].Data.PatkingLat = _lat;
    	mParkingPlaces[mCurrentParkingIndex].Data.PatkingLong = _long;
    	mParkingPlaces[mCurrentParkingIndex].Data.TotalParkingsAtThisSpot = 1;
    	mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartHour = hour;
    	// Assigning 1 rather than incrementing is correct for both branches, because the evicted
    	// slot's day counts were just zeroed.
    	mParkingPlaces[mCurrentParkingIndex].Data.DayOfParkingAtThisSpot[day] = 1;
    	mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartTime = SystemClock.elapsedRealtime();
    	
    	// The counter grows up to MAX_PLACES; from then on a new spot takes the least used slot.
    	if (mParkingPlaceCounter< MAX_PLACES)
    		mParkingPlaceCounter++;
    	SaveToPreferences(PARK_ENTER);
    }
	/**
	 * Buckets by hours, each upper bound inclusive: ≤0.25, 0.5, 1, 1.5, 2, 3, 5, 8 and 12 give
	 * slots 0–8, anything longer gives 9, and zero or negative gives 0. Example: 2.5 h gives slot
	 * 5.
	 */
	private int getTimeSlot(float _time)
	{
		int Slot;
		if (_time<=0.25)
			Slot = 0;
		else if (_time > 0.25 && _time <= 0.5)
			Slot = 1;
		else if (_time > 0.5 && _time <= 1)
			Slot = 2;
		else if (_time > 1 && _time <= 1.5)
			Slot = 3;
		else if (_time > 1.5 && _time <= 2)
			Slot = 4;
		else if (_time > 2 && _time <= 3)
			Slot = 5;
		else if (_time > 3 && _time <= 5)
			Slot = 6;
		else if (_time > 5 && _time <= 8)	
			Slot = 7;
		else if (_time > 8 && _time <= 12)
			Slot = 8;
		else
			Slot = 9;
		
		return Slot;
	}
	
	
    /**
     * A saved counter above MAX_PLACES is clamped. Each slot gets a new ParkingPlace whose Data is
     * replaced by what getParkingData returns for that index. The index and the flag are restored
     * only when at least one place was saved.
     */
    void InitFromPreferences()
    {
    	mParkingSavedData.ReadFromFile();
    	mParkingPlaceCounter = mParkingSavedData.getParkingPlaceCounter();
    	if(mParkingPlaceCounter > 0)
    	{
    		if(mParkingPlaceCounter > MAX_PLACES)
    			mParkingPlaceCounter = MAX_PLACES;    		
    		for (int i=0;i<mParkingPlaceCounter;i++)
    		{
    			mParkingPlaces[i] = new ParkingPlace();
    			mParkingPlaces[i].Data = mParkingSavedData.getParkingData(i,mParkingPlaces[i].Data);
    		}
    		mCurrentParkingIndex = mParkingSavedData.getCurrentParkingIndex();
    		mParkingDetected = mParkingSavedData.getParkingDetected();
    	}
    }
    
    /**
     * PARK_ENTER also stores the start hour and time. Every call stores the index, the counter,
     * the flag and the data of the current slot only, then writes the file.
     */
    void SaveToPreferences(int Dir)
    {
    	if(Dir == PARK_ENTER)
    	{
    		mParkingSavedData.setCurrentParkingStartHour(mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartHour);
    		mParkingSavedData.setCurrentParkingStartTime(mParkingPlaces[mCurrentParkingIndex].Data.CurrentParkingStartTime);
    	}
    	mParkingSavedData.setCurrentParkingIndex(mCurrentParkingIndex);
		mParkingSavedData.setParkingPlaceCounter(mParkingPlaceCounter);
    	mParkingSavedData.setParkingDetected(mParkingDetected);
    	mParkingSavedData.setParkingData(mParkingPlaces[mCurrentParkingIndex].Data,mCurrentParkingIndex);    	
    	mParkingSavedData.SaveToFile();
    }
	


}
