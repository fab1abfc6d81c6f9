package fenronor.pd.service;

import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.RTParkingSpot;
import fenronor.pd.service.util.ServerClient;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MobilityService extends Service implements
Thread.UncaughtExceptionHandler, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public static int DEBUG_LOGCAT_OUTPUT = 	0x0004;
	private static String versionSuffix = "MS_544";
	private static String versionTitle;
	
	public static int mDebugMode = 0;

	public static Context myContext;

	private static LoggerData mLoggerData;
	
	private static DestinationCalc destCalc = null;

	private String mDdevId;
	
	/**
	 * Loads the destination predictor off the main thread. The first argument is the device id,
	 * and the result is stored in the static destCalc for the whole service.
	 */
	private class InitDestinationPrediction extends AsyncTask<String, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(String... devId)
		{
			// This assignment runs on a background thread, so readers on other threads can still
			// see the old null value until it finishes.
			destCalc = DestinationCalc.getInstance(devId[0], myContext);
			return true;
		}
	}
	
	private class GetRTParkingSpots extends AsyncTask<Object, Integer, Object[]> 
	{
		@Override
		protected Object[] doInBackground(Object... params)
		{
			// Callers must pass exactly these five values in this order: Double lat, Double lon,
			// String apiKey, Long lastIndex, Intent. A wrong type fails the unboxing cast here, on
			// the worker thread.
			double lat = (Double)params[0];
			double lon = (Double)params[1];
			String apiKey = (String)params[2];
			long lastIndex = (Long)params[3];
			Intent rtIntent = (Intent)params[4];
			String query = "php/real_time/rtp4.php?API_KEY="+ apiKey + "&topic=parking&task=getNew&lat1="+lat+"&long1="+lon ;
			// A lastIndex of 0 means "from the start", so the parameter is left out.
			if (lastIndex != 0)
			{
				query+="&lastIndex="+ lastIndex;
			}
			// This runs after the whole query is built, so a space anywhere, the API key included,
			// becomes '_'.
			query = query.replace(' ', '_');
			String result = ServerClient.getDataFromServer(ServerClient.PARKING_SERVER_ADDR, query, "FenronorPD", 30000);
			return new Object[]{result, rtIntent};
		}
		
		@Override
		protected void onPostExecute(Object[] items)
		{
			super.onPostExecute(items);
			String results = (String)items[0];
			ArrayList<RTParkingSpot> spots = new ArrayList<RTParkingSpot>();
			// Only the text before the first '|' is read. Within it, '&' separates entries and
			// entry 0 is skipped. For example, "x&1.5,2.5,3,4,1,0,0,1,20,7|..." gives one spot.
			String[] parts = results.split("[|]");
			String delims = "[&]";
			double mLat, mLng;
			int mType;
			boolean mParkingAllowed, mParkingLot, mBusStation, mHeading_outside;
			int mAge;
			int mAccuracyRadius;
			long mServiceNo;

			// Splitting a non-null string always yields at least one element, so an empty reply
			// gives an empty list rather than skipping the broadcast.
			if (parts.length > 0)
			{
				String[] tokens = parts[0].split(delims);
				// go over spots
				for (int i = 1; i < tokens.length; i++)
				{
					// This reassignment comes after parts[0] is split, so the outer split always
					// uses '&' and each entry uses ','.
					delims = "[,]";
					String[] t = tokens[i].split(delims);
		    		// Each entry needs ten comma-separated fields, in this order: lat, lng, type,
		    		// age, four 0/1 flags, accuracy radius, service number. A missing field or a
		    		// bad number drops only that entry.
		    		try
		    		{
		    			// exact location
		    			mLat = Double.parseDouble(t[0]);
						mLng = Double.parseDouble(t[1]);
						mType = Integer.valueOf(t[2]);
						mAge = Integer.valueOf(t[3]);
						// Any nonzero value counts as true, not just 1.
						mParkingAllowed = Integer.parseInt(t[4]) == 0 ? false : true;
						mParkingLot = Integer.parseInt(t[5]) == 0 ? false : true;
						mBusStation = Integer.parseInt(t[6]) == 0 ? false : true;
						mHeading_outside = Integer.parseInt(t[7]) == 0 ? false : true;
						mAccuracyRadius = Integer.valueOf(t[8]);
						// The value is parsed as an int and then widened, so a service number
						// outside the int range fails and the spot is dropped.
						mServiceNo = Integer.valueOf(t[9]);	
		    		}
		    		catch (Exception e) // error while parsing the parking spot - continue ...
		    		{
		    			continue;
		    		}
		    		
		    		RTParkingSpot spot = new RTParkingSpot(mLat, mLng, mType, mAge, mParkingAllowed, mParkingLot, mBusStation, mHeading_outside, mAccuracyRadius, mServiceNo);
					spots.add(spot);
				}
			}
			
			// The caller's intent is always broadcast, even with an empty list, so every request
			// gets exactly one reply.
			Intent rtIntent = (Intent)items[1];
			rtIntent.putParcelableArrayListExtra("Spots", spots);
			myContext.sendBroadcast(rtIntent);
		}
	}

	/**
	 * Holds logger paths and writers. mLoggerFolderName stays null until Init sees mounted
	 * external storage.
	 */
	private class LoggerData 
	{		
		private String mLoggerFolder= "/fenronor/service/logger";		
		private String mLoggerFolderName =null; 
		private String mLoggerFileName = null; 
		private String mAccLoggerFileName = null; 
		private String mAccOrigLoggerFileName = null;
		private FileWriter mLoggerFile = null;
		private FileWriter mFastAccLoggerFile = null;
		private FileWriter mFastAccOrigLoggerFile = null;
		private String mReportString = null;

		LoggerData()
		{
			mLoggerFolderName = null;
		}

		void Init()
		{
			String state = Environment.getExternalStorageState(); 
			if (android.os.Environment.MEDIA_MOUNTED.equals(state)) 
			{
				File LoggerFolder = new File (Environment.getExternalStorageDirectory()+mLoggerFolder);
				// Ends with '/', so file names can be appended directly.
				mLoggerFolderName = LoggerFolder.toString()+"/";

			}
			else if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			{
				Log.e("FenronorPD", getClass().getName()+" sd card not mounted yet!!!");
			}
		}

		private String getmLoggerVersion()
		{
			// Rewrites the static versionTitle on every call, for example
			// "MS_544_com.example.app".
			versionTitle = versionSuffix +"_" + MobilityService.this.getApplicationContext().getPackageName();
			return versionTitle;
		}
	}

	private class SensorsData 
	{


		// ACC
		private SensorManager mSensorManager;
		private SensorEventListener mAccelerometerEventListener = null;
		private float mAccelX = (float) 0.0;
		private float mAccelY = (float) 0.0;
		private float mAccelZ = (float) 0.0;
		private long mAccSampleRate = 0;
		private int mSampleCountAcc = 0;
		private long mSampleRateAcc = 0;
		private int mAccSampleDropCtr = 0;
		private int mAccDrop = 1;
		private boolean mAccelerometerSensorRunning;

		// GPS

		private LocationManager mLocationManager;
		private LocationListener mCellListener = null;
		private LocationListener mGpsListener = null;
		private LocationListener mPassiveListener = null;
		private GpsStatus.Listener mGpsStatusListener = null;

		private float mRepGpsOnPercent;
		private int mGpsOnPercent;
		private long mGpsStartTime;
		private int mSatsUsedInFix;

		private double mCurrLatitude = 0.0f;
		private double mCurrLongitude = 0.0f;
		private Location mCurrCell = null;
		private double mCurrSpeed = 0.0f;
		private float mCurrBearing = 0.0f;
		private double mCurrAltitude = 0.0f;
		private float mCurrAccuracy = 0.0f;
		private long mLastKnownLocationTimeMillis = 0;
		private long mPreviousLastKnownTime = 0;
		private long mPreviousGpsRun = 0;


		private int mSatellitesNum=0;
		private int isGpsFix = 0;
		private int mGpsLockedNotified;
		private long mLastNetActivation = 0;
		private boolean mLocationManagerRunning;
		private boolean mPassiveLocationRunning;
		private boolean mNetworkLocatioRunning;

		private boolean mBtConnected;
		private boolean mWifiConnected;

		// System
		private BroadcastReceiver mBatteryReceiver=null;
		private BroadcastReceiver mBtConnReceiver = null;
		private BroadcastReceiver mBtDisconnReceiver = null;
		private BroadcastReceiver mScreenOnReciever = null;
		private BroadcastReceiver mWifiReciever = null;
		private BroadcastReceiver mPackageReceiver = null;
		private BroadcastReceiver mAirplaneModeReceiver = null;

		private long mCurrentTimeAcc = -1;
		private long mLastUpdateAcc = -1;
		private int mInCarProb = 0;
		private int mOnFootProb = 0;
		private int mOnBikeProb = 0;
		private int mStillProb = 0;
		private int mTiltProb = 0;
		private boolean mNewActivity = false;
		private int mMostProbableActivity = -1;
		private int mLastMostProbableActivity = -1;

		String mUserActivity = "activity disabled";

		boolean ActivityStarted = false;

	}


	private class LogToServer extends AsyncTask<Object, Integer, Void>{

		@Override
		protected Void doInBackground (Object ... params)
		{

			String strToEnc = (String)params[0]; 
			logToServer(strToEnc, "");

			return null;
		}

		/**
		 * The first argument is sent as "type". mLoggerData must already be set, or this throws on
		 * the worker thread.
		 */
		private void logToServer (String type, String clientVersion)
		{ 	
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String query = "php/services/l_h_ed.php?params=" ;

			String parameters ="user="+ mDdevId + "&version="+mLoggerData.getmLoggerVersion() +"&type="+type+"&clientVer="+clientVersion+"&clientTime="+now.toString();

			// Trimming removes only the outer whitespace. The inner space that Timestamp.toString
			// puts between date and time is left for the encoder.
			String encodedParameters = EncodingUtil.encodeString(parameters.trim());

			query+= encodedParameters;

			// Affects only spaces that EncodingUtil leaves in its output.
			query = query.replace(' ', '_');

			ServerClient.getDataFromServer(ServerClient.HYPERLOCAL_SERVER_ADDR, query, "FenronorPD", 8000);

			return;
		}
	}
	
	/**
	 * Posts a crash report as named form fields to the test server. This needs myContext and
	 * mLoggerData to be set before it runs.
	 */
	private class SendToServer extends AsyncTask<Object, Integer, Void>
	{
		@Override
		protected Void doInBackground (Object ... params)
		{	
			String crash_report = (String)params[0];
			String serverAddr = ServerClient.TEST_SERVER_ADDR + "php/services/crash_report.php";
						
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("crash", crash_report);
			properties.put("userID", mDdevId);
			properties.put("version", mLoggerData.getmLoggerVersion());
			properties.put("date", new Timestamp(System.currentTimeMillis()).toString());
			properties.put("package", myContext.getPackageName());
			properties.put("phone", android.os.Build.MODEL);
			properties.put("android", android.os.Build.VERSION.RELEASE);
			
			ServerClient.sendDataToServer(serverAddr, properties, "CrashReport", 30000);
			
			return null;
		}
	}

	private class StateData 	{

		private double mParkingSpotForDepartLat;
		private double mParkingSpotForDepartLong;
		private long mParkingTime;
		private Location mParking20minLocation;
		private Location mParking10minLocation;
		private int mState;
		private int mAlgorithmState;

		// true iff sim card absent in device
		private boolean mSimAbsent =false;
		private boolean mIsSleepMode =false;
		private int mChargingState;
		private boolean firstRun = true;

		private boolean mAccMeasureDone=false;

		private int mMaxDistanceFromCar;
		private int mLastKnownDistanceFromCar;
		private int mLastKnownNetworkDistanceFromCar;
		private int mMinimalDistanceFromCar;
		private boolean mCheckSimVsNetwork = true;

		private int mApproachingCar2;

		private long mInitAccCountTime;
		private long mAccWorkInStandby = 1;
		private int mCarBlueToothPresents;


		// battery
		private int mWaitForKeepAlive;
		private float mBatteryLevel;
		private float mBatteryLevelMax;
		private float mFirstBatteryLevel;
		private float mPowerConsamptionsAverage;
		private float mPowerConsamptionsMax;
		private float mPowerConsamptionsMin;
		private long mTotalCpuTime;
		private long mTotalServerWake;
		private long mTotalNetLocationUpdates;
		private long mTotalDataSent;
		private long mTotalOnTime;
		private long mTotalGpsTime;

		private long mPrevTimeBatteryTimeMin;
		private long mPrevTimeBatteryTimeMax;
		private long mPrevTimeBatteryTimeAvg;
		private long mLastChargedTime;

		private boolean mAxisChangeDetected;

		private boolean mScreenOn = true;
		private boolean mAirplaneMode;

		private int mAccEventCounter;
		private int mApproachingReportedCtr;
		private long mLastApproachTime;
		private long mLastTrafficReport;
		private long mLastTrafficSample;
		private long mReportInterval;
		private long mChargerReportInterval;
		private long mReportPeriod;
		private long mReportSampleTime;
		private long mReportMinInterval;
		private long mWorkingMode = 3;
		private long mkeepaliveWorkingMode = -1;

		private double mParkingSpotLat = -1.0;
		private double mParkingSpotLong = -1.0;
		private int mParkingSpotAccuracy = -1;
		private int mRestartCounter;
		private Location mUserLocation;
		private Location mLastUserLocation;
		private long mSecondsCounter;
		private String hyperLocalServerAddr;
		private String testServerAddr;
		private String parkingServerAddr;
		private String parkingLotsServerAddr;
		private String trafficServerAddr;
		private String keepAliveServerAddr;
		private long keepAliveTime;
		private boolean mBatteryFirst = true;
		private int mCellId;
		private boolean mDepartureWasReported;
		private boolean mDepartureCanBeReported;

		private boolean isSpeedCamAlertSet;
		private boolean isSpeedCamAlertSetOnBoot;
		private boolean isSpeedCamNotificationOn;
		private boolean isSpeedCamAlertOver;

		String SpeedCameraSound = "hebrew";

		private String speedcamFileName = "speed_cameras.cmp";

		boolean AppParkNotification;
		boolean PhoneParkNotification;
		boolean ShowDepartNotification;
		boolean ShowParkingNotification;
		boolean ShowBabyNotification;
		boolean SnoozeBabyNotification;
		int BabyAlertStart;
		int BabyAlertEnd;
		boolean isSnoozeOn;
		long LastBabyAlert; 

		boolean ParkSrviceByIntent;
		boolean ParkServiceActive;
		String ParkPhoneNumber = "";
		String ParkAppName = "";
		String mLastCarBt = "";
		String mClientVersion = "";
				
		boolean launchTelmapOnBt, launchWazeOnBt, launchSygicOnBt, launchNdriveOnBt ;
		boolean navigatorWasLaunched, launchGoogleOnBt;
		
		long mApproachInterval = 15;
		long mApproachDistance = 100, mApproachEnableDistance = 100;
		long mApproachStartHour = 0, mApproachEndHour = 24;
		long mMaybeParkWakeInterval = 15, mDrivingWakeInterval = 15, mParkWakeInterval = 15, mStillWakeInterval = 60, mMovingWakeInterval = 30;
		long mNetworkLocationInterval = 120, mNetworkLocationDistance = 50;
		long mEnableApproachreport;
		int mLocationBufferSize = 100;
		boolean isPlayServicesAvailable;
		
		
		long mAccelerometerInterval = 10;
		long mDriveChargeInterval = 3600;

		private int parkingPaymentState;	    
		private boolean mDrivingDistanceOn;
		private long mDrivingDistance;

		private int heavyProcessInterval = 4;
		
		private long lastHeavyProcess;
		
		int mLastMobilityEstimationDriving;
		int mLastMobilityEstimationWalking;
		
		private String serviceModeSerial;
	}

	/**
	 * Because this class is static, it reaches no instance state. launchNavInternal must therefore
	 * be static, and the Boolean argument is ignored.
	 */
	private static class launchNavigationNotif extends AsyncTask<Boolean, Integer, Boolean> 
	{
		@Override		
		protected Boolean doInBackground(Boolean... isUserRequest) {
			launchNavInternal();
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean newVersion) 
		{
		}		
	}
}
