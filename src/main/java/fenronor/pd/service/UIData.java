/*
 * Keeps named values as text in one Properties map, with a setter and getter for each name.
 * Numbers go in through string concatenation and come back through parse calls that fall back to a
 * default when the key is missing. Sound methods only store a marker, and their is... getters test
 * whether that key exists. saveToString writes the whole map as "key=value" lines, and
 * loadFromString replaces the map from such text. reset empties it.
 */
package fenronor.pd.service;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class UIData {
	/**
	 * The stored "true" is never read back; isPlaySound only checks that the key exists, so
	 * repeated calls change nothing. No method removes a single flag, so it stays set until reset
	 * or loadFromString clears the map.
	 */
	public void playSound(){
		mData.setProperty("playSound", "true");
	}
	/**
	 * This is true for any stored value. After loadFromString("playSound=false") it still returns
	 * true, because the key exists.
	 */
	public boolean isPlaySound(){
		return (mData.getProperty("playSound") !=null);
	}
	/**
	 * Each sound below has its own key and works the same way as playSound. Setting one flag does
	 * not touch any other.
	 */
	public void playMovementSound(){
		mData.setProperty("playMovementSound", "true");
	}
	public boolean isPlayMovementSound(){
		return (mData.getProperty("playMovementSound") !=null);
	}
	public void playMovementOriSound(){
		mData.setProperty("playMovementOriSound", "true");
	}
	public boolean isPlayMovementOriSound(){
		return (mData.getProperty("playMovementOriSound") !=null);
	}
	public void playMobilityCommandSound(){
		mData.setProperty("playMobilityCommandSound", "true");
	}
	public boolean isPlayMobilityCommandSound(){
		return (mData.getProperty("playMobilityCommandSound") !=null);
	}
	public void playWalkingSound(){
		mData.setProperty("playWalkingSound", "true");
	}
	public boolean isPlayWalkingSound(){
		return (mData.getProperty("playWalkingSound") !=null);
	}
	public void playDrivingSound(){
		mData.setProperty("playDrivingSound", "true");
	}
	public boolean isPlayDrivingSound(){
		return (mData.getProperty("playDrivingSound") !=null);
	}
	
	public void playGpsErrorSound(){
		mData.setProperty("playGpsErrorSound", "true");
	}
	public boolean isPlayGpsErrorSound(){
		return (mData.getProperty("playGpsErrorSound") !=null);
	}

	public void playRestartErrorSound(){
		mData.setProperty("playRestartErrorSound", "true");
	}
	public boolean isPlayRestartErrorSound(){
		return (mData.getProperty("playRestartErrorSound") !=null);
	}
	public void playCarExitSound(){
		mData.setProperty("playCarExitSound", "true");
	}
	public boolean isPlayCarExitSound(){
		return (mData.getProperty("playCarExitSound") !=null);
	}
	
	public void playStartSound(){
		mData.setProperty("playStartSound", "true");
	}
	public boolean isPlayStartSound(){
		return (mData.getProperty("playStartSound") !=null);
	}
	
	public void playStopSound(){
		mData.setProperty("playStopSound", "true");
	}
	public boolean isPlayStopSound(){
		return (mData.getProperty("playStopSound") !=null);
	}
	
	public void playLockedSound(){
		mData.setProperty("playLockedSound", "true");
	}
	public boolean isPlayLockedSound(){
		return (mData.getProperty("playLockedSound") !=null);
	}
	
	
	public void playRadarSound(){
		mData.setProperty("playRadarSound", "true");
	}
	public boolean isPlayRadarSound(){
		return (mData.getProperty("playRadarSound") !=null);
	}
	
	public void playRadarContSound(){
		mData.setProperty("playRadarContSound", "true");
	}
	public boolean isPlayRadarContSound(){
		return (mData.getProperty("playRadarContSound") !=null);
	}
	
	public void playSoundParkingSpot(){
		mData.setProperty("playSoundParkingSpot", "true");
	}
	public boolean isPlaySoundParkingSpot(){
		return (mData.getProperty("playSoundParkingSpot") !=null);
	}
	
	/**
	 * Uses a key separate from playSoundParkingSpot, so the two flags are set and tested
	 * independently.
	 */
	public void playSoundParkingSpot2(){
		mData.setProperty("playSoundParkingSpot2", "true");
	}
	public boolean isPlaySoundParkingSpot2(){
		return (mData.getProperty("playSoundParkingSpot2") !=null);
	}
	
    public void  playStartDeepSleep(){
    	mData.setProperty("playStartDeepSleep", "true");
    }
    
	public boolean isPlayStartDeepSleep(){
		return (mData.getProperty("playStartDeepSleep") !=null);
	}
	public void  playStopDeepSleep(){
    	mData.setProperty("playStopDeepSleep", "true");
    }
    
	public boolean isPlayStopDeepSleep(){
		return (mData.getProperty("playStopDeepSleep") !=null);
	}
	/**
	 * The map starts empty, so each getter returns null or its own default until a setter,
	 * loadFromString or reset runs.
	 */
	public UIData(){
	}
	/**
	 * The boolean is stored as text. getScrOnChecked returns "true" or "false", or null if it was
	 * never set, so callers must parse it themselves.
	 */
	public void  setScrOnChecked(boolean bChecked){
    	mData.setProperty("ScrOnChecked", ""+bChecked);    
    }
	public String getScrOnChecked()
    {
    	return mData.getProperty("ScrOnChecked");
    }
	
	

	/**
	 * Both ints go into one value under one key, so only the last pair is kept. For example,
	 * setStateColor(2, 255) and then setStateColor(5, 0) leaves "5,0".
	 */
	public void setStateColor(int state,int color)
    {
    	mData.setProperty("StateColor", state+","+color);
    }
	/**
	 * Callers split the result on ','. It is null when setStateColor was never called.
	 */
	public String getStateColor()
    {
    	return mData.getProperty("StateColor");
    }
	
    public void  setState(int state){
    	mData.setProperty("State", ""+state);
    }
    
    
	/**
	 * Returns 0 when the key is absent. Integer.parseInt throws NumberFormatException if the
	 * stored text is not an integer, for example after loading "State=x".
	 */
	public int getState()
    {
		return Integer.parseInt(mData.getProperty("State","0"));
    }
	
	
	public void setParkingTime(long parkingTime){
		mData.setProperty("ParkingTime", ""+parkingTime);
	}
	
	/**
	 * The default of -1 lets a caller tell "never set" apart from a stored 0.
	 */
	public long getParkingTime(){
		return Long.parseLong(mData.getProperty("ParkingTime","-1"));
	}
	
    public void setDriving(long driving) {
    	mData.setProperty("Driving", ""+driving);
	}
    public long getDriving(){
        return Long.parseLong(mData.getProperty("Driving","0"));
    }
    
    public void setWalking(long walking) {
    	mData.setProperty("Walking", ""+walking);
	}
    public long getWalking(){
        return Long.parseLong(mData.getProperty("Walking","0"));
    }
    
    /**
     * Stored as given. Properties.setProperty goes through Hashtable.put, which throws
     * NullPointerException on a null value. The same holds for every setter that passes its String
     * straight through.
     */
    public void setDrivingCnt(String driving) {
    	mData.setProperty("DrivingCnt", driving);
	}
    public String getDrivingCnt(){
        return mData.getProperty("DrivingCnt","0");
    }
    
    public void setWalkingCnt(long walking) {
    	mData.setProperty("WalkingCnt", ""+walking);
	}
    public long getWalkingCnt(){
        return Long.parseLong(mData.getProperty("WalkingCnt","0"));
    }
    
    /**
     * The value is kept under the key "Stall", and that is the name that appears in saveToString
     * output. When absent it reads as "-1".
     */
    public void setStallCnt(String stall) {
    	mData.setProperty("Stall", stall);
	}
    public String getStallCnt(){
        return mData.getProperty("Stall","-1");
    }


public void setAccSampleRate(long sampleRate) {
	// saveToString writes this exact key text, and getAccSampleRate reads it back.
	mData.setProperty("AccSAmpleRate", ""+sampleRate);
}
public long getAccSampleRate(){
    return Long.parseLong(mData.getProperty("AccSAmpleRate","0"));
}

	public void setBatteryLevel(String level)
    {
    	mData.setProperty("BatteryLevel", level);
    }
	/**
	 * Unlike the numeric getters, text getters without a default return null when the key is
	 * missing.
	 */
	public String getBatteryLevel()
    {
    	return mData.getProperty("BatteryLevel");
    }
	
	
	

	 public void setAccuracyView(String text)
	    {
	    	mData.setProperty("AccuracyView", text);
	    }
	
	public String getAccuracyView()
    {
    	return mData.getProperty("AccuracyView");
    }
	
	public void setCellIdView(String CellId)
    {
    	mData.setProperty("CellId", CellId);
    }
	public String getCellIdView()
    {
    	return mData.getProperty("CellId");
    }
	public void setChargerBt(String charge)
    {
    	// Kept under the key "charge".
    	mData.setProperty("charge", charge);
    }
	public String getChargerBt()
    {
    	return mData.getProperty("charge");
    }
	
	public void setListenerStatus(String status)
    {
    	mData.setProperty("ListenerStatus", status);
    }
	public String getListenerStatus()
    {
    	return mData.getProperty("ListenerStatus");
    }
	

	public void setAlgoStatus(String status)
    {
    	mData.setProperty("AlgoStatus", status);
    }
public String getAlgoStatus()
    {
    	return mData.getProperty("AlgoStatus");
    }
	
	public void setAccuracyViewColor(int color)
    {
    	mData.setProperty("AccuracyViewColor", ""+color);
    }
	public String getAccuracyViewColor()
    {
    	return mData.getProperty("AccuracyViewColor");
    }
	public void setFixTime(String text)
    {
    	mData.setProperty("FixTime", text);
    }
	public String getFixTime()
    {
    	return mData.getProperty("FixTime");
    }
	 public void setApproching(String text)
	    {
	    	mData.setProperty("Approching", text);
	    }

		public String getApproching()
	    {
	    	return mData.getProperty("Approching");
	    }
		public void setGPSTime(String text)
		    {
		    	mData.setProperty("GPSTime", text);
		    }

			public String getGPSTime()
		    {
		    	return mData.getProperty("GPSTime");
		    }
			
			public void setCarDistance(String text)
		    {
		    	mData.setProperty("CarDistance", text);
		    }
			public String getCarDistance()
		    {
		    	return mData.getProperty("CarDistance");
		    }



    /**
     * The three puts are separate calls. Each Hashtable call is synchronized, but the group is
     * not, so a reader on another thread can see a new azimuth with an old pitch and roll.
     */
    public void setOrientation(String azimuth,String pitch,String roll)
    {
    	mData.setProperty("OrientationAzimuth", azimuth);
    	mData.setProperty("OrientationPitch", pitch);
    	mData.setProperty("OrientationRoll", roll);
    }
    
    public String getOrientationAzimuth()
    {
    	return mData.getProperty("OrientationAzimuth");
    }
    
    public String getOrientationPitch()
    {
    	return mData.getProperty("OrientationPitch");
    }
    
    public String getOrientationRoll()
    {
    	return mData.getProperty("OrientationRoll");
    }

    /**
     * Each double is stored through string concatenation, for example 32.1 becomes "32.1".
     * Double.parseDouble in the getters restores the same double value. As with setOrientation,
     * the three keys are written one by one.
     */
    public void setGPSSensor(double latitude,double longitude,double speed)
    {
    	mData.setProperty("GPSSensorLat", ""+latitude);
    	mData.setProperty("GPSSensorLong", ""+longitude);
    	mData.setProperty("GPSSensorSpeed", ""+speed);
    }
    
    public double getGPSSensorLat()
    {
    	// Returns 0.0 when no fix has been stored.
    	return Double.parseDouble(mData.getProperty("GPSSensorLat","0"));
    }
    public double getGPSSensorLong()
    {
    	return Double.parseDouble(mData.getProperty("GPSSensorLong","0"));
    }
    public double getGPSSensorSpeed()
    {
    	return Double.parseDouble(mData.getProperty("GPSSensorSpeed","0"));
    }
    
    
    public void setRestartCounter(int restarts)
    {
    	mData.setProperty("RestartCounter", ""+restarts);
    }
    
    public int getRestartCounter()
    {
    	// The default here is 1, not 0, so a missing key reads as one restart.
    	return Integer.parseInt(mData.getProperty("RestartCounter","1"));
    }
    public void setCellInfo(String Cell)
    {
    	mData.setProperty("CellInfo", Cell);
    }
    
    public String getCellInfo()
    {
    	// A missing key returns the text "Cell:" rather than null.
    	return mData.getProperty("CellInfo","Cell:");
    }

    public void setRestartCounterSeconds(long total,long current)
    {
    	// Packs both longs into one comma-separated value, for example (600, 45) becomes "600,45".
    	// Callers split it to get them back.
    	mData.setProperty("RestartCounterSeconds", total+","+current);
    }
    
    public String getRestartCounterSeconds()
    {
    	return mData.getProperty("RestartCounterSeconds");
    }
    
    public void setTimeText(String text)
    {
    	mData.setProperty("TimeText", text);
    }
    
	public void setBatteryStatText(String text)
	    {
	    	mData.setProperty("BatteryStat", text);
	    }
	    
	    public String getBatteryStatText()
	    {
	    	return mData.getProperty("BatteryStat");
	    }
	    
    public String getTimeText()
    {
    	return mData.getProperty("TimeText");
    }
    
    public void setVersionText(String text)
    {
    	mData.setProperty("Version", text);
    }
    
    public String getVersionText()
    {
    	return  mData.getProperty("Version");
    }
  
    
    public void setDebugText(String text)
    {
    	mData.setProperty("DebugText", text);
    }
    
    public String getDebugText()
    {
    	return mData.getProperty("DebugText");
    }
    
	public double getParkingSpotLat() {
		// Double.valueOf returns a Double, which is unboxed to the primitive return type. The
		// default "0" gives 0.0.
		return Double.valueOf(mData.getProperty("ParkingSpotLat", "0"));
	}

	public void setParkingSpotLat(double parkingSpotLat) {
		mData.setProperty("ParkingSpotLat", ""+parkingSpotLat);
	}

	public double getParkingSpotLong() {
		return Double.valueOf(mData.getProperty("ParkingSpotLong", "0"));
	}

	public void setParkingSpotLong(double parkingSpotLong) {
		mData.setProperty("ParkingSpotLong", ""+parkingSpotLong);
	}

	public void setParkingAccuracy(int accuracy) {
		mData.setProperty("ParkingAccuracy", ""+accuracy);
	}

	/**
	 * An int is stored, but Integer.valueOf's result is unboxed and widened to double, so "12"
	 * reads as 12.0. Text that is not an integer, such as "12.5" from loaded data, throws
	 * NumberFormatException.
	 */
	public double getParkingAccuracy() {
		return Integer.valueOf(mData.getProperty("ParkingAccuracy", "0"));
	}

	public void setAlgorithmState(int state) {
		mData.setProperty("AlgoState", ""+state);
		
	}

	public double getAlgorithmState() {
		// Same as getParkingAccuracy: the int text is parsed and returned widened to double.
		return Integer.valueOf(mData.getProperty("AlgoState", "0"));
	}
	
	public void setDistanceFromParkingSpot(long distance) {
		mData.setProperty("ParkDist", ""+distance);
		
	}
	
	public long getDistanceFromParkingSpot() {
		// Long.valueOf is unboxed to long. A missing key gives 0.
		return Long.valueOf(mData.getProperty("ParkDist", "0"));
	}
	
	/**
	 * @return the predictedDestinationLat
	 */
	public String getPredictedDestinationLat() {
		// A missing key gives an empty string, not null or "0".
		return mData.getProperty("PredictedDestinationLat", "");
	}

	/**
	 * @param predictedDestinationLat the predictedDestinationLat to set
	 */
	public void setPredictedDestinationLat(String predictedDestinationLat) {
		mData.setProperty("PredictedDestinationLat",predictedDestinationLat);
	}

	/**
	 * @return the predictedDestinationLong
	 */
	public String getPredictedDestinationLong() {
		return mData.getProperty("PredictedDestinationLong", "");
	}

	/**
	 * @param predictedDestinationLong the predictedDestinationLong to set
	 */
	public void setPredictedDestinationLong(String predictedDestinationLong) {
		mData.setProperty("PredictedDestinationLong", predictedDestinationLong);
	}
	
	
	public void setReportInterval(String reportInterval)
    {
    	// Concatenating with "" turns a null argument into the four-letter text "null". The getter
    	// then returns "null" instead of its "0" default. The same holds for every setter below
    	// that uses ""+value.
    	mData.setProperty("ReportInterval", ""+reportInterval);
    }
    
    public String getReportInterval()
    {
    	return mData.getProperty("ReportInterval","0");
    }
	
	public void setChargerReportInterval(String value)
    {
    	mData.setProperty("ChargerReportInterval", ""+value);
    }
    
    public String getChargerReportInterval()
    {
    	return mData.getProperty("ChargerReportInterval","0");
    }
	
    public void setReportPeriod(String value)
    {
    	mData.setProperty("ReportPeriod", ""+value);
    }
    
    public String getReportPeriod()
    {
    	return mData.getProperty("ReportPeriod","0");
    }
    
    
    
    
    public void setReportSampleTime(String value)
    {
    	mData.setProperty("ReportSampleTime", ""+value);
    }
    
    public String getReportSampleTime()
    {
    	return mData.getProperty("ReportSampleTime","0");
    }
    
    
    public void setReportMinInterval(String value)
    {
    	mData.setProperty("ReportMinInterval", ""+value);
    }
    
    public String getReportMinInterval()
    {
    	return mData.getProperty("ReportMinInterval","0");
    }
	
	/**
	 * Like the report settings above, each approach, wake-interval and network setting is a text
	 * value whose getter falls back to "0".
	 */
	public void setApproachInterval(String value)
    {
    	mData.setProperty("ApproachInterval", ""+value);
    }
	
	 public String getApproachInterval()
	    {
	    	return mData.getProperty("ApproachInterval","0");
	    }
	
	public void setApproachDistance(String value)
	    {
	    	mData.setProperty("ApproachDistance", ""+value);
	    }
		
		 public String getApproachDistance()
		    {
		    	return mData.getProperty("ApproachDistance","0");
		    }
    public void setApproachEnableDistance(String value)
    {
    	mData.setProperty("ApproachEnableDistance", ""+value);
    }
	
	 public String getApproachEnableDistance()
	    {
	    	return mData.getProperty("ApproachEnableDistance","0");
	    }
	 public void setApproachStartHour(String value)
	 {
		 mData.setProperty("ApproachStartHour", ""+value);
	 }
		
		 public String getApproachStartHour()
		    {
		    	return mData.getProperty("ApproachStartHour","0");
		    }
	
	
	
  public void setApproachEndHour(String value)
  {
	  mData.setProperty("ApproachEndHour", ""+value);
  }
	
	 public String getApproachEndHour()
	    {
	    	return mData.getProperty("ApproachEndHour","0");
	    }

	
	public void setMaybeParkWakeInterval(String value)
    {
    	mData.setProperty("MaybeParkWakeInterval", ""+value);
    }
	
	 public String getMaybeParkWakeInterval()
	    {
	    	return mData.getProperty("MaybeParkWakeInterval","0");
	    }
	
	 
	public void setDrivingWakeInterval(  String value )
	 {
		 mData.setProperty("DrivingWakeInterval", ""+value);
	 }
		
		 public String getDrivingWakeInterval()
		    {
		    	return mData.getProperty("DrivingWakeInterval","0");
		    }
	
	
	
		
		public void setParkWakeInterval(String value)
	    {
	    	mData.setProperty("ParkWakeInterval", ""+value);
	    }
		
		 public String getParkWakeInterval()
		    {
		    	return mData.getProperty("ParkWakeInterval","0");
		    }
		 
			public void setStillWakeInterval(  String value )
			 {
				 mData.setProperty("StillWakeInterval", ""+value);
			 }
				
				 public String getStillWakeInterval()
				    {
				    	return mData.getProperty("StillWakeInterval","0");
				    }
	 
		
			public void setMovingWakeInterval(String value) 
			 {
				 mData.setProperty("MovingWakeInterval",""+value);
			 }
				
				public String getMovingWakeInterval()
				   
				    {
				    	return mData.getProperty("MovingWakeInterval","0");
				    }
			
			public void setEnableApproachReport(  String value )
			 {
				 mData.setProperty("EnableApproachReport", ""+value);
			 }
				
				 public String getEnableApproachReport()
				    {
				    	return mData.getProperty("EnableApproachReport","0");
				    }
				 
				 
	 
		public void setNetworkLocationInterval(  String value )
		 {
			 mData.setProperty("NetworkLocationInterval", ""+value);
		 }
			
			 public String getNetworkLocationInterval()
			    {
			    	return mData.getProperty("NetworkLocationInterval","0");
			    }
		 
			 
	public void setNetworkLocationDistance(String value)
			{
				mData.setProperty("NetworkLocationDistance",""+value);
			}
	
			public String getNetworkLocationDistance()
			{
				return mData.getProperty("NetworkLocationDistance","0");
			}
			
	
public void setIsAccUpdate(String value)
	             {
		             mData.setProperty("IsAccUpdate",""+value); 
	             }
	
		        public String getIsAccUpdate()
		               {
			               return mData.getProperty("IsAccUpdate","0");
		}

public void setIsbToothUpdate(String value)
	{
		mData.setProperty("IsbToothUpdate",""+value);
	}
public String getIsbToothUpdate()
{
	return mData.getProperty("IsbToothUpdate","0");
}			 

public void setGpsOnUpdate(String value)
	{
		mData.setProperty("GpsOnUpdate",""+value);
	}

public String getGpsOnUpdate()
	{
		     return mData.getProperty("GpsOnUpdate","0");
		     }

public void setTimeSinceInstallUpdate(String value)
	     {
		     mData.setProperty("TimeSinceInstallUpdate",""+value);
		}

		public String getTimeSinceInstallUpdate()
		        {
			return mData.getProperty("TimeSinceInstallUpdate","0");
		}

public void setNetOnUpdate(String value)
		{
			 mData.setProperty("NetOnUpdate",""+value); 
		}
			
			public String getNetOnUpdate()
			{
				return mData.getProperty("NetOnUpdate","0");
			}

public void setParksUpdate(String value)
{
	mData.setProperty("ParksUpdate",""+value);
}

public String getParksUpdate()
{
	return mData.getProperty("ParksUpdate","0");
}

public void setWorkMode(String value)
{
	mData.setProperty("WorkMode",""+value);
}

public String getWorkMode()
{
	// A missing key gives "0". Callers get text and must parse it themselves.
	return mData.getProperty("WorkMode","0");
}

	public void setTrafficInterval(String value)
		{
			mData.setProperty("TrafficInterval",""+value);
		}

		public String getTrafficInterval()
	{
			return mData.getProperty("TrafficInterval","0");
	}

	public void setPowerConsamptionsAverage(String value)
{
		mData.setProperty("PowerConsamptionsAverage",""+value);
	}

		public String getPowerConsamptionsAverage()
{
			 return mData.getProperty("PowerConsamptionsAverage","0");  
			 }

		public void setPowerConsamptionsMin(String value)
{
			 mData.setProperty("PowerConsamptionsMin",""+value);
		 }
			    
			    public String getPowerConsamptionsMin()
{
				return mData.getProperty("PowerConsamptionsMin","0");
			}

public void setPowerConsamptionsMax(String value)
{
				mData.setProperty("PowerConsamptionsMax",""+value);
			}

			public String getPowerConsamptionsMax()
{
				 return mData.getProperty("PowerConsamptionsMax","0");
				  }

public void setTotalCpuTime(String value)
{
				mData.setProperty("TotalCpuTime",""+value);
			}

public String getTotalCpuTime()
	           {
		          return mData.getProperty("TotalCpuTime","0");
		}

public void setTotalDataSent(String value)
	            {
		            mData.setProperty("TotalDataSent",""+value);
	            }


public String getTotalDataSent()
	               {
		return mData.getProperty("TotalDataSent","0");
}

public void setTotalServerWake(String value)
	             {
		                mData.setProperty("TotalServerWake",""+value);
		}


public String getTotalServerWake()
	              {
		                 return mData.getProperty("TotalServerWake","0");
		}

public void setTotalNetLocationUpdates(String value)
		{
		     mData.setProperty("TotalNetLocationUpdates",""+value);
		}

		public String getTotalNetLocationUpdates()
{
			  return mData.getProperty("TotalNetLocationUpdates","0");
		}

public void setTotalGpsTime(String value)
		  {
			    mData.setProperty("TotalGpsTime",""+value);
			}

		public String getTotalGpsTime()
{
			 return mData.getProperty("TotalGpsTime","0");
			 }

public void setAccelerometerInterval(String value)
	    {
		     mData.setProperty("AccelerometerInterval",""+value);
		}

		public String getAccelerometerInterval()
{
			return mData.getProperty("AccelerometerInterval","0");
			 }

public void setWakingRate(String value)
		    {
			    mData.setProperty("WakingRate",""+value);
	}

		public String getWakingRate()
{
			 return mData.getProperty("WakingRate","0");
}


public void setDrivePosition( String value)
{
		 // The value is passed straight through, so null throws NullPointerException.
		 // getDrivePosition has no default and returns null when the key is unset.
		 mData.setProperty("DrivePosition",value);
	}
public String getDrivePosition()

{

return mData.getProperty("DrivePosition");
    
}

public void setParkingServerAddr( String value)
	{
			 mData.setProperty("ParkingServerAddr",value);
		}
	public String getParkingServerAddr()
	
	{
	
	return mData.getProperty("ParkingServerAddr");
	    
	}
	
	public void setTestServerAddr( String value)
		{
			 mData.setProperty("TestServerAddr",value);
		}
	public String getTestServerAddr()
	
	{
	
	return mData.getProperty("TestServerAddr");
	    
	}
	
	public void setKeepAliveServerAddr( String value)
		{
			 mData.setProperty("KeepAliveServerAddr",value);
		}
	public String getKeepAliveServerAddr()
	
	{
	
	return mData.getProperty("KeepAliveServerAddr");
	    
	}

	public void setParkingLotsServerAddr( String value)
		{
			 mData.setProperty("ParkingLotsServerAddr",value);
		}
	public String getParkingLotsServerAddr()
	
	{
	
	return mData.getProperty("ParkingLotsServerAddr");
	    
	}
	
	public void setHyperLocalServerAddr( String value)
		{
			 mData.setProperty("HyperLocalServerAddr",value);
		}
	public String getHyperLocalServerAddr()
	
	{
	
	return mData.getProperty("HyperLocalServerAddr");
	    
	}

	public void setTrafficServerAddr( String value)
		{
			 mData.setProperty("TrafficServerAddr",value);
		}
	public String getTrafficServerAddr()
	
	{
	
	return mData.getProperty("TrafficServerAddr");
	    
	}
	
	public void setDisableOutOfCountry( String value)
	{
		 mData.setProperty("DisableOutOfCountry",value);
	}
	public String getDisableOutOfCountry()
	
	{
	
return mData.getProperty("DisableOutOfCountry");
    
}

	public void setHeavyRunningRate(String value)
	    {
	        mData.setProperty("HeavyRunningRate", value);
	    }

	public String getHeavyRunningRate()
	    {
	         return mData.getProperty("HeavyRunningRate");
	    }

	public String getCpuStatusString()
	    {
	         return mData.getProperty("CpuStatusString");
	    }

	public void setCpuStatusString(String value)
	    {
	        mData.setProperty("CpuStatusString", value);
	    }

	
    /**
     * Clears every key, including all sound flags. Apart from loadFromString, this is the only way
     * an is...Sound getter returns false again.
     */
    public void reset()
    {
    	mData.clear();
    }
    
    /**
     * Writes one "key=value\n" line per entry. The order comes from the Hashtable enumeration, so
     * it is not sorted and is not insertion order. An empty map gives "".
     */
    public String saveToString()
    {
    	StringBuffer sb = new StringBuffer();
    	// propertyNames would also list a defaults table, but mData is created without one, so
    	// only stored keys appear.
    	Enumeration<?> pnames = mData.propertyNames();
    	while (pnames.hasMoreElements()){
    		// The cast holds because every key is put in through setProperty, which takes only
    		// String keys.
    		String pname = (String) pnames.nextElement();
    		sb.append(pname);
    		sb.append("=");
    		// Nothing is escaped, unlike Properties.store. loadFromString reads this text back
    		// correctly only when no key holds '=' and no line after a '\n' in a value is empty or
    		// holds '='.
    		sb.append(mData.getProperty(pname));
    		sb.append("\n");
    	}
    	
    	return sb.toString();
    }
    
    public void loadFromString(String data)
    {
    	// Clearing first makes a load a full replacement. Keys that are missing from the data
    	// disappear instead of keeping old values.
    	mData.clear();
    	// StringTokenizer skips empty tokens, so blank lines and the trailing "\n" written by
    	// saveToString add nothing. A value that contains '\n' is split into lines here and
    	// joined again below.
    	StringTokenizer st = new StringTokenizer(data, "\n");
    	String key = null;
    	while(st.hasMoreTokens()){
    		String line = st.nextToken();
    		// Only the first '=' splits a line, so "DebugText=a=b" loads key "DebugText" with
    		// value "a=b". A line without '=' is the rest of the value before it, cut at its '\n'.
    		int idx = line.indexOf('=');
    		// A continuation line needs an earlier key. If the first line has no '=', key is still
    		// null, so substring(0, -1) below throws StringIndexOutOfBoundsException. The text
    		// must therefore begin with a "key=value" line.
    		if (idx < 0 && key != null) {
    			// For example, "DebugText=a\nb" splits into "DebugText=a" and "b", and the second
    			// line is added back to give the value "a\nb".
    			mData.setProperty(key, mData.getProperty(key) + "\n" + line);
    			continue;
    		}
    		// key is kept across iterations so that later lines without '=' attach to this entry.
    		// A line that starts with '=' gives the empty key.
    		key  = line.substring(0, idx);
    		String value = line.substring(idx+1, line.length());
    		mData.setProperty(key, value);
    	}
    	
    }
    
    /**
     * The only state of the class: all values as String keys and String values, shared by every
     * accessor, saveToString and loadFromString.
     */
    private Properties mData=new Properties();
}
