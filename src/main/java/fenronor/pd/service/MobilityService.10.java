package fenronor.pd.service;

import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.util.ServerClient;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;

/**
 * All algorithm and counter state lives in static fields, so every instance of this service and
 * every static caller share one copy.
 */
public class MobilityService extends Service implements Thread.UncaughtExceptionHandler,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * mStateData is dereferenced without checks by all of the loaders, so it must be assigned
	 * before any of them runs.
	 */
	private static StateData mStateData;
	public static Context myContext;
	public static int DEBUG_LOGCAT_OUTPUT = 4;
	public static int mDebugMode = 0;
	public static int mExceptions = 0;
	public static int mTotalTrials = 0;
	public static int mTotalLoops = 0;
	public static long mLastRunTime = 0L;
	public static long mLastInterval = 0L;
	private static long mLastAccTime = 0L;
	private static long mLastAccOrigTime = 0L;
	private static long mLastSecTime = 0L;
	private static MainAlgorithm mMainAlgorithm = new MainAlgorithm();
	private static long mRunTime = 0L;
	private static long mInstallTime = 0L;
	private static int mParks = 0;
	private static long mLastMaybeParked = 0L;
	private static long mLastParkAppBytes = -1L;
	private static int mParkAppUsed = 0;
	private static long mLastAppPark = 0L;
	private static int[] MainCounter = new int[12];
	/**
	 * Starts as null. The static write and read helpers below use it directly, so it must be set
	 * before any of them is called.
	 */
	public static GeneralData mPreferencesData = null;
	private HashMap<String, long[]> BtTotalTimeMap = null;
	private HashMap<String, long[]> BtDriveTimeMap = null;

	private void loadAlgoState()
	{
		// DEBUG_LOGCAT_OUTPUT is a bit mask. With the value 4, an mDebugMode of 5 (binary 101)
		// logs, and 3 (binary 011) does not. The mask is a non-final static, so assigning it
		// elsewhere changes which bit enables logging.
		if((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0 )
			Log.i("FenronorPD", this.getClass().getName() + " loadAlgoState entry");
		
		// Every value below is read only after the file has been reloaded through myContext, which
		// must already be set, as must mPreferencesData.
		mPreferencesData.ReadFromFile(myContext);
		
		
		int state           = mPreferencesData.getInt("dataStateVarsAlgorithmState",0);
		int lastState       = mPreferencesData.getInt("dataStateVarsLastAlgorithmState",0);		
		float parkingSpotLat   = mPreferencesData.getFloat("dataStateVarsParkingSpotLat",-1000);
		float parkingSpotLong  = mPreferencesData.getFloat("dataStateVarsParkingSpotLong",-1000);
		int parkingSpotAccuracy  = mPreferencesData.getInt("dataStateVarsParkingSpotAccuracy",-1);			
		long totalOnTime    = mPreferencesData.getLong("dataStateVarsTotalOnTime",-1000); 
		long totalGpsTime   = mPreferencesData.getLong("dataStateVarsTotalGpsTime",-1000); 
		int parkingStored   = mPreferencesData.getInt("dataStateVarsParkingStored",-1000);
		long timeInParking  = mPreferencesData.getLong("dataStateVarsParkingTime",-1000);
		long lockTime  = mPreferencesData.getLong("dataStateVarsLockTime",-1);
		int maxDistanceFromCar = mPreferencesData.getInt("dataStateVarsMaxDistanceFromCar",-1000);
        boolean WalkingWasDetected = mPreferencesData.getBoolean("dataStateVarsWalkingWasDetected",false);
        int LastKnownDistanceFromCar = mPreferencesData.getInt("dataStateVarsLastKnownDistanceFromCar",-1);
        int LastKnownNetworkDistanceFromCar = mPreferencesData.getInt("dataStateVarsLastKnownNetworkDistanceFromCar",-1); 
		int TimerSinceApproach = mPreferencesData.getInt("dataStateVarsTimerSinceApproach",-1000); 
		// The algorithm's copy of the parking and distance state falls back to -1000 or -1 when a
		// key is missing, while loadStateVariables reads the same keys with a default of 0. On a
		// fresh install the two therefore disagree. The driving-distance arguments come from
		// mStateData, so loadStateVariables must have run first.
		mMainAlgorithm.set_state(state, lastState, parkingSpotLat, parkingSpotLong, totalOnTime, totalGpsTime, parkingStored, 
				timeInParking, maxDistanceFromCar,WalkingWasDetected, LastKnownDistanceFromCar, LastKnownNetworkDistanceFromCar,
				TimerSinceApproach, mStateData.mDrivingDistanceOn, mStateData.mDrivingDistance, parkingSpotAccuracy, lockTime);
		
		if((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0 )
			Log.i("FenronorPD", this.getClass().getName() + " loadAlgoState exit");
	}	
	
	/**
	 * Applies the same defaults and ServerClient updates as the address block in
	 * loadStateVariables. Keys and defaults must stay identical in both places, or the addresses
	 * will depend on which method ran last.
	 */
	private void loadServerAddresses() {
	    	
	    	/*
			 * Here we load the server addresses that were set during one of our runs. If they were not written
			 * then we set them to the default.
			 * Once we load the addresses we must update the ServerClient (the local class that communicates
			 * with the server)
			 */
	        
			mStateData.hyperLocalServerAddr = mPreferencesData.getString("hyperLocalServerAddr","203.0.113.10");
		    mStateData.parkingServerAddr    = mPreferencesData.getString("parkingServerAddr","203.0.113.11");
		    mStateData.testServerAddr       = mPreferencesData.getString("testServerAddr","203.0.113.12");
		    mStateData.keepAliveServerAddr  = mPreferencesData.getString("keepAliveServerAddr","203.0.113.13");
		    mStateData.parkingLotsServerAddr= mPreferencesData.getString("parkingLotsServerAddr","203.0.113.14");
		    mStateData.trafficServerAddr    = mPreferencesData.getString("trafficServerAddr","203.0.113.15"); 						 
		   
			ServerClient.setHYPERLOCAL_SERVER_ADDR(mStateData.hyperLocalServerAddr);
			ServerClient.setPARKING_LOTS_SERVER(mStateData.parkingLotsServerAddr);
			ServerClient.setKEEP_ALIVE_ADDR(mStateData.keepAliveServerAddr);
			ServerClient.setTEST_SERVER_ADDR(mStateData.testServerAddr);
			ServerClient.setTRAFFIC_SERVER_ADDR(mStateData.trafficServerAddr);
			ServerClient.setPARKING_SERVER_ADDR(mStateData.parkingServerAddr); 
	    }
	

	private void loadStateVariables()
	{
		/*
		 *  load state variables from a file 
		 */
		mPreferencesData.ReadFromFile(myContext);

		// MainCounter has 12 entries, so this reads the keys MainCounter0 to MainCounter11.
		getIntArrayFromPreferences("MainCounter",MainCounter);
		// With no stored value, the run time starts at the current clock.
		mRunTime = mPreferencesData.getLong("mRunTime", System.currentTimeMillis());
		mTotalLoops = mPreferencesData.getInt("mTotalLoops", 0);
		mInstallTime = mPreferencesData.getLong("mInstallTime",  System.currentTimeMillis()); //in case this is the first installation
		mLastRunTime = mRunTime;
		mStateData.keepAliveTime = mPreferencesData.getLong("keepAliveTime", 0); 
		mStateData.mAlgorithmState          = mPreferencesData.getInt("dataStateVarsAlgorithmState",0);
		mStateData.mLastAlgorithmState      = mPreferencesData.getInt("dataStateVarsLastAlgorithmState",0);
		mStateData.mParkingSpotLat          = mPreferencesData.getFloat("dataStateVarsParkingSpotLat",-1000);
		mStateData.mParkingSpotLong         = mPreferencesData.getFloat("dataStateVarsParkingSpotLong",-1000);
		mStateData.mParkingSpotAccuracy   = mPreferencesData.getInt("dataStateVarsParkingSpotAccuracy",-1);
		
        // create the 10 minute and 20 minute parking locations, if they were saved
        float Lat10min = mPreferencesData.getFloat("mParking10minLocationLat",-1);
        float Lon10min = mPreferencesData.getFloat("mParking10minLocationLon",-1);
        float Acc10min = mPreferencesData.getFloat("mParking10minLocationAcc",-1);
        // The location is rebuilt only when both coordinates differ from -1. A saved coordinate of
        // exactly -1 counts as absent, and then any location already held is left untouched. A
        // missing accuracy is still set, as -1.
        if ((Lat10min != -1f) && (Lon10min != -1f))
        {
        	mStateData.mParking10minLocation = new Location("restored");
        	mStateData.mParking10minLocation.setLatitude(Lat10min);	        	
        	mStateData.mParking10minLocation.setLongitude(Lon10min);
        	mStateData.mParking10minLocation.setAccuracy(Acc10min);	        	
        }
        
        float Lat20min = mPreferencesData.getFloat("mParking20minLocationLat",-1);
        float Lon20min = mPreferencesData.getFloat("mParking20minLocationLon",-1);
        float Acc20min = mPreferencesData.getFloat("mParking20minLocationAcc",-1);
        if ((Lat20min != -1f) && (Lon20min != -1f))
        {
        	mStateData.mParking20minLocation = new Location("restored");
        	mStateData.mParking20minLocation.setLatitude(Lat20min);	        	
        	mStateData.mParking20minLocation.setLongitude(Lon20min);
        	mStateData.mParking20minLocation.setAccuracy(Acc20min);	        	
        }
        
		mStateData.mCheckSimVsNetwork=mPreferencesData.getBoolean("mCheckSimVsNetwork", true);
		mStateData.mWaitForKeepAlive=mPreferencesData.getInt("mWaitForKeepAlive", 0);
		mStateData.mTotalOnTime        = mPreferencesData.getLong("dataStateVarsTotalOnTime",0); 
		mStateData.mTotalGpsTime       = mPreferencesData.getLong("dataStateVarsTotalGpsTime",0);
		mStateData.mTotalCpuTime       = mPreferencesData.getLong("mTotalCpuTime",0);
		mStateData.mTotalServerWake    = mPreferencesData.getLong("mTotalServerWake",0);
		mStateData.mTotalNetLocationUpdates = mPreferencesData.getLong("mTotalNetLocationUpdates",0);
		mStateData.mTotalDataSent      = mPreferencesData.getLong("mTotalDataSent",0);
		mStateData.mLastChargedTime= mPreferencesData.getLong("mLastChargedTime",0);		
		mStateData.mParkingTime        = mPreferencesData.getLong("dataStateVarsParkingTime",0);		
		mStateData.mMaxDistanceFromCar = mPreferencesData.getInt("dataStateVarsMaxDistanceFromCar",0);		
        mStateData.mApproachingReportedCtr = mPreferencesData.getInt("dataStateVarsApproachingReportedCtr",0);
        mStateData.mLastKnownDistanceFromCar=mPreferencesData.getInt("dataStateVarsLastKnownDistanceFromCar",0); 
        mStateData.mLastKnownNetworkDistanceFromCar=mPreferencesData.getInt("dataStateVarsLastKnownNetworkDistanceFromCar",0); 
        mStateData.mMinimalDistanceFromCar = mPreferencesData.getInt("dataStateVarsMinimalDistanceFromCar",0);        
		mStateData.mReportInterval     = mPreferencesData.getLong("mReportInterval",0);
		mStateData.mChargerReportInterval=mPreferencesData.getLong("mChargerReportInterval",0);
		mStateData.mReportPeriod       = mPreferencesData.getLong("mReportPeriod",0);
		mStateData.mReportSampleTime   = mPreferencesData.getLong("mReportSampleTime",0);
		mStateData.mReportMinInterval  = mPreferencesData.getLong("mReportMinInterval",0);
		mStateData.mWorkingMode        = mPreferencesData.getLong("mWorkingMode",3);
		mStateData.mkeepaliveWorkingMode=mPreferencesData.getLong("mkeepaliveWorkingMode",-1);
		mStateData.heavyProcessInterval=mPreferencesData.getInt("heavyProcessInterval",4);
		mStateData.serviceModeSerial   = mPreferencesData.getString("serviceModeSerial", null);
		mStateData.mRestartCounter     = mPreferencesData.getInt("mRestartCounter",0); 
		mParks        = mPreferencesData.getInt("mParks",0);
		mLastMaybeParked= mPreferencesData.getLong("mLastMaybeParked",0);
		// The field starts at -1, but once state is loaded a missing key gives 0, so -1 no longer
		// marks "never set".
		mLastParkAppBytes= mPreferencesData.getLong("mLastParkAppBytes",0);
		mParkAppUsed = mPreferencesData.getInt("mParkAppUsed",0);
		mLastAppPark=mPreferencesData.getLong("mLastAppPark",0);
		mStateData.mCarBlueToothPresents=mPreferencesData.getInt("mCarBlueToothPresents",0);
		
		mStateData.mAccEventCounter = mPreferencesData.getInt("mAccEventCounter",0);	
		mStateData.mInitAccCountTime = mPreferencesData.getLong("mInitAccCountTime",0);	
		mStateData.mIsSleepMode=mPreferencesData.getBoolean("mIsSleepMode", false);
		mStateData.mAccMeasureDone=mPreferencesData.getBoolean("mAccMeasureDone", false);
		mStateData.isSpeedCamAlertSet = mPreferencesData.getBoolean("speedCamAlertSet", false);
		mStateData.isSpeedCamNotificationOn = mPreferencesData.getBoolean("isSpeedCamNotificationOn", false);		
		mStateData.isSpeedCamAlertSetOnBoot = mPreferencesData.getBoolean("speedCamAlertSetOnBoot", false);
		mStateData.speedcamFileName = mPreferencesData.getString("speedcamFileName", "speed_cameras.cmp");
		mStateData.isSpeedCamAlertOver = mPreferencesData.getBoolean("isSpeedCamAlertOver", false);		
		mStateData.SpeedCameraSound = mPreferencesData.getString("SpeedCameraSound", "hebrew");

		mStateData.AppParkNotification =mPreferencesData.getBoolean("AppParkNotification",false);
		mStateData.PhoneParkNotification =mPreferencesData.getBoolean("PhoneParkNotification",false);

		mStateData.ShowDepartNotification =mPreferencesData.getBoolean("ShowDepartNotification",false);
		mStateData.ShowParkingNotification =mPreferencesData.getBoolean("ShowParkingNotification",false);
		mStateData.ShowBabyNotification=mPreferencesData.getBoolean("ShowBabyNotification",false);		
		mStateData.SnoozeBabyNotification=mPreferencesData.getBoolean("SnoozeBabyNotification",false);		
		mStateData.BabyAlertStart = mPreferencesData.getInt("BabyAlertStart", 6);
		mStateData.BabyAlertEnd = mPreferencesData.getInt("BabyAlertEnd", 10);
		mStateData.isSnoozeOn = mPreferencesData.getBoolean("isSnoozeOn", false);		
		mStateData.LastBabyAlert=mPreferencesData.getLong("LastBabyAlert", 0);
		mStateData.ParkServiceActive = mPreferencesData.getBoolean("ParkServiceActive",false);
		mStateData.ParkSrviceByIntent = mPreferencesData.getBoolean("ParkSrviceByIntent",false);
		mStateData.ParkPhoneNumber = mPreferencesData.getString("ParkPhoneNumber", "");		
		mStateData.ParkAppName = mPreferencesData.getString("ParkAppName", "");
		mStateData.launchWazeOnBt = mPreferencesData.getBoolean("launchWazeOnBt", false);		
		mStateData.launchSygicOnBt = mPreferencesData.getBoolean("launchSygicOnBt", false);		
		mStateData.launchTelmapOnBt = mPreferencesData.getBoolean("launchTelmapOnBt", false);		
		mStateData.launchNdriveOnBt = mPreferencesData.getBoolean("launchNdriveOnBt", false);
		mStateData.launchGoogleOnBt = mPreferencesData.getBoolean("launchGoogleOnBt", false);
		mStateData.navigatorWasLaunched = mPreferencesData.getBoolean("navigatorWasLaunched", false);

		mStateData.mLastCarBt = mPreferencesData.getString("mLastCarBt", "");


		mStateData.mClientVersion = mPreferencesData.getString("mClientVersion", ""); 		
		mStateData.mApproachInterval =mPreferencesData.getLong("mApproachInterval", 15);
		mStateData.mApproachDistance =mPreferencesData.getLong("mApproachDistance", 100);
		mStateData.mApproachEnableDistance =mPreferencesData.getLong("mApproachEnableDistance", 100);
		mStateData.mApproachStartHour =mPreferencesData.getLong("mApproachStartHour",0);
		mStateData.mApproachEndHour =mPreferencesData.getLong("mApproachEndHour",24);
		mStateData.mMaybeParkWakeInterval =mPreferencesData.getLong("mMaybeParkWakeInterval",15);
		mStateData.mDrivingWakeInterval =mPreferencesData.getLong("mDrivingWakeInterval",15);
		mStateData.mParkWakeInterval =mPreferencesData.getLong("mParkWakeInterval",15);
		mStateData.mStillWakeInterval =mPreferencesData.getLong("mStillWakeInterval",60);
		mStateData.mMovingWakeInterval =mPreferencesData.getLong("mMovingWakeInterval",30);
		mStateData.mNetworkLocationInterval =mPreferencesData.getLong("mNetworkLocationInterval",120);
		mStateData.mNetworkLocationDistance =mPreferencesData.getLong("mNetworkLocationDistance",50);
		mStateData.mEnableApproachreport =mPreferencesData.getLong("mEnableApproachreport",0);
		mStateData.mLocationBufferSize =mPreferencesData.getInt("mLocationBufferSize",100);
		mStateData.mAccelerometerInterval =mPreferencesData.getLong("mAccelerometerInterval",10);
		
		mStateData.mDriveChargeInterval =mPreferencesData.getLong("mDriveChargeInterval", 3600);

		mStateData.parkingPaymentState =mPreferencesData.getInt("mParkingPaymentState", 0);
		mStateData.mDrivingDistanceOn =mPreferencesData.getBoolean("mDrivingDistanceOn", false);
		mStateData.mDrivingDistance=mPreferencesData.getLong("mDrivingDistance",0);
		
		//Here we load the server addresses that were set during one of our runs. If they were not written
		//then we set them to the default.
		//Once we load the addresses we must update the ServerClient (the local class that communicates
		//with the server)
		
		mStateData.hyperLocalServerAddr = mPreferencesData.getString("hyperLocalServerAddr","203.0.113.10");
	    mStateData.parkingServerAddr    = mPreferencesData.getString("parkingServerAddr","203.0.113.11");
	    mStateData.testServerAddr       = mPreferencesData.getString("testServerAddr","203.0.113.12");
	    mStateData.keepAliveServerAddr  = mPreferencesData.getString("keepAliveServerAddr","203.0.113.13");
	    mStateData.parkingLotsServerAddr= mPreferencesData.getString("parkingLotsServerAddr","203.0.113.14");
	    mStateData.trafficServerAddr    = mPreferencesData.getString("trafficServerAddr","203.0.113.15"); 						 
	   
		ServerClient.setHYPERLOCAL_SERVER_ADDR(mStateData.hyperLocalServerAddr);
		ServerClient.setPARKING_LOTS_SERVER(mStateData.parkingLotsServerAddr);
		ServerClient.setKEEP_ALIVE_ADDR(mStateData.keepAliveServerAddr);
		ServerClient.setTEST_SERVER_ADDR(mStateData.testServerAddr);
		ServerClient.setTRAFFIC_SERVER_ADDR(mStateData.trafficServerAddr);
		ServerClient.setPARKING_SERVER_ADDR(mStateData.parkingServerAddr); 			
		
		mExceptions  = mPreferencesData.getInt("mExceptions", 0);
		mTotalTrials= mPreferencesData.getInt("mTotalTrials", 0);
		// Reads the same key and default as the earlier read, so the value does not change.
		mTotalLoops=  mPreferencesData.getInt("mTotalLoops", 0);
		// This replaces the value copied from mRunTime above. With no stored key the result is 0,
		// not the run time.
		mLastRunTime  = mPreferencesData.getLong("mLastRunTime", 0);
		mLastInterval = mPreferencesData.getLong("mLastInterval", 0);
		mLastAccTime=   mPreferencesData.getLong("mLastAccTime", 0);
		mLastAccOrigTime = mPreferencesData.getLong("mLastAccOrigTime", 0);
		mLastSecTime=mPreferencesData.getLong("mLastSecTime", 0);
		
		// BtDriveTimeMap and BtTotalTimeMap start out null, so both must have been created before
		// this runs. Otherwise a non-empty saved car Bluetooth name throws here.
		if (mStateData.mLastCarBt.length()>0)
		{
			// Both maps receive this same array instance, so a write through one map's entry shows
			// up in the other.
			long[] timeFill = {1};
			BtDriveTimeMap.put(mStateData.mLastCarBt, timeFill);
			BtTotalTimeMap.put(mStateData.mLastCarBt, timeFill);
		}
		
		mStateData.firstRun = mPreferencesData.getBoolean("firstRun", true);
		
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i("SpeedCameraDebug", "loadStateVars mStateData.firstRun =" + mStateData.firstRun);		
		
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0 )
	        Log.i("PDTest", this.getClass().getName() + " load state variables isSpeedCamAlertSet: " + mStateData.isSpeedCamAlertSet);					
	}

	static private boolean WriteBooleanToPreferences(String fieldName, boolean data)
	{
		boolean bRet;
		// Returns true when the stored value already matches and nothing is written, and false
		// only when a write happened.
		if (mPreferencesData.getBoolean(fieldName) == data)
		{
			bRet = true;
		}
		else
		{
			mPreferencesData.setBoolean(fieldName, data);
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Callers can use the result to tell whether a write took place: true means the value was
	 * already stored.
	 */
	public static boolean WriteIntToPreferences(String fieldName, int data)
	{
		boolean bRet;
		
		// A missing key reads as 0, so writing 0 to a key that was never stored writes nothing and
		// returns true.
		if (mPreferencesData.getInt(fieldName, 0) == data)
		{
			bRet = true;
		}
		else
		{
			mPreferencesData.setInt(fieldName, data);			
			bRet = false;
		}
		
		
		return bRet;
	}
	
	
	
	// stores each element under the field name followed by its index
	public static boolean WriteIntArrayToPreferences(String fieldName, int[] data)
	{
		boolean bRet = false;
		
		// With fieldName "MainCounter" and 12 entries, the keys are "MainCounter0" through
		// "MainCounter11". The length itself is not stored.
		for (int i=0;i<data.length;i++)
		{
			 mPreferencesData.setInt(fieldName+Integer.toString(i), data[i]);
		}
				
		// Always false; callers cannot learn anything from this result.
		return bRet;
	}
	
	public static boolean getIntArrayFromPreferences(String fieldName, int[] data)
	{
		boolean bRet = false;
		// retrieve data	
		for (int i=0;i<data.length;i++)
		{
			// Fills the caller's array in place, and its length decides how many keys are read.
			// Keys past that length are ignored, and missing ones become 0.
			data[i] = mPreferencesData.getInt(fieldName+Integer.toString(i), 0);
		}
		return bRet;
	}
}
