/*
 * Runs as a long-lived Android background service that follows a user through driving, possible
 * parking, parking and walking back to the car. It watches motion, location, Bluetooth, battery,
 * screen and network events, reports the results to servers, and tells other apps through
 * broadcasts. Receivers and listeners store readings in the shared SensorsData and StateData
 * objects and call startMainLoop, which restarts the service with the main action so that
 * onStartCommand runs mainLoop. mainLoop feeds those readings into MobilityEstimation and
 * MainAlgorithm, turns state changes into reports, notifications and broadcasts, and ends with
 * chooseInterval, which switches sensors on or off and reschedules the next wake-up. State is read
 * from GeneralData in onCreate and saved back periodically and on mode changes, and server
 * keep-alive replies can overwrite intervals, the working mode and server addresses.
 */
package fenronor.pd.service;

import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.server.DeviceData;
import fenronor.pd.service.server.UpdateTask;
import fenronor.pd.service.util.AudioProcess;
import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.GeoCoder;
import fenronor.pd.service.util.ParkingLot;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PredictedCluster;
import fenronor.pd.service.util.RTParkingSpot;
import fenronor.pd.service.util.ServerClient;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static so that static helpers, receivers and the AsyncTask classes can reach the
 * running instance's data through myContext. The service also installs itself as the default
 * uncaught exception handler and acts as the connection callback for the activity recognition
 * client.
 */
public class MobilityService extends Service 
implements Thread.UncaughtExceptionHandler,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener              
{               
    public  static final String TAG="FenronorPD";
    
	/**
	 * Set to the service itself in onCreate. Every static helper that starts services, sends
	 * broadcasts or reads resources goes through it, so none of them may run before onCreate.
	 */
	public static Context myContext;
	
	
//  messages
	
	private static final  int ServiceIntent = 	0;
	/**
	 * Caller codes are given to startMainLoop and held in mCaller. mainLoop increments MainCounter
	 * at that index, so each code must stay below LastCounter, which sizes the array. updateUiData
	 * prints the counts in this same order, from ALR for 0 through APM for 11.
	 */
	private static final  int ActivityUpdate =	1;
	private static final int SetWorkingMode = 	2;
	private static final int BtConnected = 		3;
	private static final  int Charger =	 		4;
	private static final  int Screen =	 		5; 
	private static final  int WifiChange =		6; 
	private static final  int GpsLocation =		7;
	private static final  int NetLocation =		8;
	       static final  int ServerResponse =	9;
	private static final  int Accelerometer =	10;
	private static final  int airplanemode = 	11;
	private static final  int LastCounter = 	12;
	
	/**
	 * Created in onCreate; its device id and mVERSION build the UpdateTask that SendLogToServer
	 * runs.
	 */
	private static DeviceData mDeviceData=null;
	
	/**
	 * Holds sensor readings, listener handles and receiver objects. It is created first in
	 * onCreate because initStateVariables and initListeners write into it.
	 */
	private static SensorsData mSensorsData=null;
	
	/**
	 * Holds the file names and writers for the debug CSV logs and the logger version string. The
	 * files exist only when DEBUG_LOG_FILE is set and external storage is mounted.
	 */
	private static LoggerData mLoggerData = null;
    
	/**
	 * One UpdateTask serves every SendLogToServer call. Each call sets a new message on it and
	 * starts a fresh thread over the same object.
	 */
	private static  UpdateTask 	mServerUpdateTask=null;
    private static  Thread 		mServerUpdateThread = null;
 
    /**
     * Created in onCreate and run for GET_WALKING_TIME requests with the two endpoints taken from
     * the intent.
     */
    private static YoursTask mYoursTask=null;
    
    /**
     * Created in onCreate before initStateVariables. It holds nearly every value that
     * loadStateVariables restores and saveStateVariables stores, plus the working mode and report
     * intervals the server sets.
     */
    private static StateData mStateData=null;
    
    /**
     * Bit flags combined into mDebugMode and tested as (mDebugMode & flag) > 0. With mDebugMode at
     * 0, all of them are off.
     */
    public static int DEBUG_LOG_FILE=1;
    public static int DEBUG_SOUND_EVENTS=2;
    public static int DEBUG_LOGCAT_OUTPUT=4;
    public static int DEBUG_PARK_ALL_OVER=8;
    public static int DEBUG_NAVIGATOR_LAUNCH=16;
    public static int DEBUG_AUDIO_RECORD=32;
    
    /**
     * When false, destCalc is never loaded, receivers and mainLoop never call launchNavigators,
     * and parking events are not added to the destination histogram.
     */
    private static boolean DEBUG_DESTINATION=false;
    
    /**
     * When true, onCreate copies the asset speed camera files and checkApplicationInstalled skips
     * its package check. It also gates the park-app debug text in updateUiData.
     */
    public static  boolean EXTERNAL_PACKAGE=true;
    
    /**
     * Chooses what a tap on the depart notification opens. With EXTERNAL_PACKAGE and a debug mode,
     * it also selects the park-app line in updateUiData.
     */
    private static boolean PARKING_REMINDER=false;

    /**
     * Built by LoggerData.getmLoggerVersion from versionSuffix and the package name. onCreate
     * compares it with the title saved by saveStateVariables and resets the counters when the two
     * differ.
     */
    private static String versionTitle;
    
    private static String versionSuffix="MS_544";
 
	/**
	 * Gates barometer commands in mainLoop and the barometer's state load and save. The barometer
	 * readings are still written into the debug CSV and the UI text.
	 */
	private static boolean ENABLE_BAROMETER =false;
	
    /**
     * When true, sendKeepAlive sends nothing, and mainLoop skips the approach, parking and depart
     * reports along with the approach and park broadcasts. The park distance, traffic and approach
     * change reports still go out, and so does the depart broadcast.
     */
    private static boolean TELMAP_USER=false;
     
    /**
     * Broadcast actions this service sends: perimeter parking after a Parked server reply, and car
     * Bluetooth when mainLoop runs for a BtConnected caller.
     */
    private static  String FENRONOR_PERIMETER_PARKING="fenronor.pd.service.intent.PERIMETER_PARKING";
    private static  String FENRONOR_CAR_BT= "fenronor.pd.service.intent.BLUETOOTH_CONNECTED";
    
    /**
     * Actions of the replies to GET_PARKING_LOTS and GET_PARKING_SPOTS. They are broadcast from
     * the AsyncTasks' onPostExecute with the parsed lists as parcelable array extras.
     */
    private static  String  FENRONOR_LOTS_RESPONSE ="fenronor.pd.service.intent.PARKING_LOTS";
    private static  String  FENRONOR_RT_RESPONSE ="fenronor.pd.service.intent.RT_PARKING_SPOTS";
       
    /**
     * Trail of user positions in micro-degrees that mainLoop keeps. It is a rolling window while
     * in algorithm states 1 to 3, and it goes to the reporter with the depart report together with
     * two marker entries.
     */
    private static List<ParkingReporterTask.LocationStruct> locationData;
    
    /**
     * Traffic samples taken while driving with a current GPS position. The list is trimmed to
     * about mReportPeriod seconds and sent as a multi-sample traffic report.
     */
    private static    List<ParkingReporterTask.TrafficStruct> TrafficData;
    
    private static final String AcraFormKeyOTO="YOUR_ACRA_FORM_KEY";
    public static final String AcraFormKey="YOUR_ACRA_FORM_KEY";
    
    /**
     * Latest recognised activity type, copied from SensorsData only in working mode 4.
     * chooseInterval compares it with DetectedActivity.STILL, so the -1 held before any update
     * counts as moving.
     */
    private static  int mActivityType=-1;
    
    /**
     * Minute-resolution timestamp suffix built by makeFileNameString and shared by the three log
     * file names.
     */
    private static String mTimeString;
    
    /**
     * Actions broadcast from mainLoop and onStartCommand. The park, drive, depart and approach
     * events carry coordinates, and STATUS_TEXT carries the debug status string.
     */
    private static String FENRONOR_PARK_RESPONSE="fenronor.pd.service.intent.PARKING_UPDATE";
    private static String FENRONOR_PARK_EVENT="fenronor.pd.service.intent.PARKING_EVENT";
    private static String FENRONOR_DRIVE_EVENT="fenronor.pd.service.intent.DRIVING_EVENT";
    private static String FENRONOR_DEPART_EVENT="fenronor.pd.service.intent.DEPART_EVENT";
    private static String FENRONOR_APPROACH_EVENT="fenronor.pd.service.intent.APPROACH_EVENT";
    public static String FENRONOR_WALKING_TIME="fenronor.pd.service.intent.WALKING_TIME";
    private static String FENRONOR_STATUS_RESPONSE="fenronor.pd.service.intent.STATUS_TEXT";
    
    /**
     * With TIME_TRIAL false, checkExpiration ignores the expiration year and month entirely.
     */
    private static boolean TIME_TRIAL=false;
    private static int EXPIRATION_YEAR=2014;
    private static int EXPIRATION_MONTH=10;
    
    /**
     * Bit set of the DEBUG_* flags. Any non-zero value also turns on the Bluetooth toasts and lets
     * the LAUNCH_*_NAV actions post the navigator notification at once.
     */
    public 	static int mDebugMode=0;
    /**
     * Package that checkApplicationInstalled looks up and that the speed camera notification's tap
     * intent targets.
     */
    public static String ACTIVITY_PACKAGE="com.fenronor";
    
	/**
	 * Non-null exactly between startSpeedCamActivity and stopSpeedCamActivity. mainLoop runs
	 * camera detection only while it exists, and the sound actions use it only when it is
	 * non-null.
	 */
	private static SpeedControl  mSpeedControl=null;
	/**
	 * Created in onCreate; it is commanded and its state saved only when ENABLE_BAROMETER is true.
	 */
	private static  Barometer 	mBarometer=null;
	/**
	 * versionName from the package info read in onCreate. It stays empty if the lookup throws.
	 */
	static String mVERSION="";
	
/**
 * mExceptions counts caught exceptions for the debug UI, and mTotalTrials is only saved and shown.
 * mTotalLoops counts mainLoop runs since the last keep-alive, which also decides which loops do
 * heavy work.
 */
public static int 	 
	 	mExceptions=0,
	 	mTotalTrials=0,
	 	mTotalLoops=0; 

  /**
   * Wall-clock time of the last mainLoop run and the gap before it; mLastInterval is shown in
   * seconds in the version text.
   */
  public static long    
			mLastRunTime=0,
			mLastInterval=0;
    /**
     * Label of the most recently caught exception, shown next to mExceptions in the status line.
     */
    public static String   mExceptionStr="";
    
    /**
     * Per-loop debug CSV lines, buffered and written to the main log about once a minute. The same
     * buffer is attached to a server log when a reported parking spot is zero or NaN.
     */
    private static String secString="";

	/**
	 * Wall-clock times of the last flush of the thinned accelerometer buffer, the raw
	 * accelerometer buffer and the per-loop buffer. Each buffer is flushed once more than 60
	 * seconds have passed.
	 */
	private static long mLastAccTime=0,mLastAccOrigTime=0,mLastSecTime=0;
	
	/**
	 * When true, onCreate opens ParkingDB, and mainLoop records each parking entry and exit in it.
	 */
	private static boolean  mParkingStatistics=false;
	private static final int REPORT_NOT_VALID=-1,REPORT_ON=1;
      
	/**
	 * Debug list mode for the next navigator launch: 0 is regular, 1 is set by DEBUG_PREDICTION,
	 * and 2 is set by DEBUG_PREDICTION_FULL for the unfiltered list. launchNavInternal resets it
	 * to 0 after use.
	 */
	private static int mFullList=0;
	/**
	 * Current wake interval in seconds. stopServiceAlarm sets it to 0, startAlarm stores the new
	 * value, and chooseInterval re-arms only when the interval it wants differs from this one.
	 */
	public static int deepsleep=60;
	
	/**
	 * First user position seen in algorithm state 2 since entering it. It is appended to
	 * locationData with the depart report, with all fields -1 when none was taken.
	 */
	private static ParkingReporterTask.LocationStruct maybeParkFirst=null;

	/**
	 * First user position seen in algorithm state 3. It is handled like maybeParkFirst and cleared
	 * again on entering state 2.
	 */
	private static ParkingReporterTask.LocationStruct ParkStateLocation=null;
 
    /**
     * Created with its thread only under DEBUG_AUDIO_RECORD. mainLoop checks that AudioThread is
     * non-null before calling AP.sendFile on park and depart.
     */
    static AudioProcess AP;

// Sound 
	public static final   int 
	SOUND_SPEED_OFF=		1,
	SOUND_SPEED_ON= 		2,
	SOUND_DEPART=			3,
	SOUND_RESTART=			4,
	SOUND_GPS=				5,
	SOUND_WALK=				6,
	SOUND_CELL=				7,
	SOUND_WALK_FAR=			8,
	SOUND_PARK_ACQUIRED=	9,
	SOUND_PARK_DRIVE=		10,
	SOUND_PARK=				11,
	SOUND_APPROACH=			12;
	
	/**
	 * Accelerometer estimator. The sensor listener feeds it samples, mainLoop reads its drive,
	 * walk, movement and step values before calling its dec methods, and starting or stopping the
	 * accelerometer re-initialises it.
	 */
	private static  MobilityEstimation mMobilityEstimation=new MobilityEstimation();
	
	/**
	 * Main state machine, run once per loop, from which mainLoop reads the state, parking spot,
	 * distances and GPS command. States used here are 0, 1 (driving), 2 (maybe park), 3 (parking)
	 * and 4 and 5 (the walking states).
	 */
	private static  MainAlgorithm mMainAlgorithm=new MainAlgorithm();
	
	private static ParkingDB mParkingDB=null;
	
	/**
	 * Last server reply that started with Parked or KeepAlive, shown in the debug UI.
	 * SEND_KEEP_ALIVE sets it back to "reset".
	 */
	private static String mKeepAliveRc="reset";
		
	/**
	 * One-shot report flags that mainLoop sets during a loop and consumes in its reporting chain.
	 * Only one flag is handled per loop, in the order approach, parking, depart, park distance,
	 * traffic, so a flag that loses waits for a later loop.
	 */
	private static boolean reportParking=false;
	
	private static boolean reportDepart=false;
	
	private static boolean reportApproach=false;
	
	private static boolean reportTraffic=false;
	
	private static boolean reportParkDistance=false;

    /**
     * Filled by updateUiData and serialised by getOutgoingMessage in reply to GET_STATUS_STRING.
     */
    private static UIData mUIData=new UIData();
    
	static AlarmManager alarmMgr=null;
   
	/**
	 * CPU usage sampler. mainLoop refreshes it at most once an hour, and sendKeepAlive reports it
	 * and clears its history.
	 */
	private static CpuPercentCalculator mCpuCalc =null;
	
	/**
	 * Start of the current reporting period. It is restored from preferences and reset by each
	 * sendKeepAlive, and it is used for the average seconds per loop and the total on-time.
	 */
	private static long mRunTime=0;
    /**
     * Install or upgrade time. onCreate resets it when the saved version title differs, and
     * keep-alives report the time elapsed since it.
     */
    private static long mInstallTime=0;
    /**
     * Parks counted in mainLoop since the last keep-alive, which reports the count and resets it
     * to 0.
     */
    private static int mParks=0;
      
    /**
     * True when the provider exists and is enabled at onCreate. GetBestLastKnownLocation asks only
     * these providers, and keep-alives report each flag as 1 or 0.
     */
    private static boolean mGpsOn = true;
    
    private static boolean mNetworkOn = true;
    
    /**
     * Text appended to the algorithm status line in the debug UI.
     */
    private static String mNetworkStatus = " - Data: Off";
    
    /**
     * Debug label of the current Bluetooth device, set by the receivers and CheckBt; it is "none"
     * after a disconnect.
     */
    private static String mCurrentBt = "none"; 
        
    /**
     * True once mainLoop has run in driving state during the current Bluetooth connection. The
     * disconnect receiver then adds the connection time to BtDriveTimeMap as well.
     */
    private static boolean mBtDriveDetect = false; 
    
    /**
     * Time of entering algorithm state 2. checkPhoneCalls counts calls made from five minutes
     * before this time onward.
     */
    private static long mLastMaybeParked = 0;

    /**
     * Thinned-sample and raw-sample accelerometer CSV lines, buffered until the next once-a-minute
     * flush.
     */
    private String accString="";
    private String accOrigString="";
    
    /**
     * Only restored and saved with the state.
     */
    private static long mLastParkAppBytes=-1;
    
    /**
     * Number of separate times the chosen parking app was seen in front. The park, depart and baby
     * notifications read it and clamp it or clear it.
     */
    private static int  mParkAppUsed=0;
    
    /**
     * Outgoing calls to the parking number counted by the last checkPhoneCalls run.
     */
    private static int mPhoneCalls=0;
    
    /**
     * Wall-clock time the parking app was last seen in front. It is set back to 0 when usage is
     * reset on entering state 2.
     */
    private  static long mLastAppPark=0;
    
    /**
     * Persisted in the SERVICE_STATE preferences by the start and stop actions. While true, every
     * onStartCommand cancels the alarm and activity updates and stops the service.
     */
    public static boolean  mServiceStopped=false;
    
    /**
     * Built on the first mainLoop in working mode 4 and kept afterwards. It is connected only
     * while a request or removal is made and is then disconnected.
     */
    private static GoogleApiClient mActivityRecognitionClient=null;

    /**
     * A pending request carried from startActivityUpdates or stopActivityUpdates across connect()
     * to onConnected, which performs it and clears the flag.
     */
    private static boolean  startRecognition=false,stopRecognition=false;
    
    /**
     * Activity update interval in milliseconds. startActivityUpdates requests again only when this
     * value changes or updates are not yet started.
     */
    private static int      mActivityInterval=60*1000; // 1 minute
    
 	/**
 	 * Per-caller run counts indexed by the caller codes. They are reset by keep-alives and on a
 	 * version change and saved as MainCounter0 to MainCounter11.
 	 */
 	private static int[] MainCounter=new int[LastCounter];

 	/**
 	 * GeneralData store behind all the preference helpers. onCreate creates it before any state is
 	 * loaded.
 	 */
 	public static GeneralData  mPreferencesData=null;
 	
 	/**
 	 * Filled in the background by InitDestinationPrediction when DEBUG_DESTINATION is set.
 	 * launchNavInternal skips prediction while it is null.
 	 */
 	private static DestinationCalc destCalc=null;

	/**
	 * When true, checkExpiration reports the service as ended. When called from onStartCommand, it
	 * also opens the terms activity.
	 */
	public static boolean mIsFirst=false; // used to show the first info screen
  
	/**
	 * Number of streams in the SoundPool; initSound lowers it to 1 when sound events are off.
	 */
	public static int SOUND_MAX=13;

	private static Thread AudioThread=null;
	
    /**
     * Maps SOUND_* ids to SoundPool sample ids. initSound fills it only when DEBUG_SOUND_EVENTS is
     * set and leaves it empty otherwise.
     */
    static private HashMap<Integer, Integer> soundPoolMap;
	
	private static SoundPool soundPool ;

	/**
	 * Country codes written by isSimCardAbsent and shown in the debug UI. Both become "unknown"
	 * when either code is missing.
	 */
	public static String network_COUNTRY="";

	public static String sim_Country="";

	/**
	 * Caller code written by startMainLoop before it starts the service. mainLoop counts it and
	 * resets it to ServiceIntent, so a second startMainLoop before the loop runs overwrites the
	 * first code.
	 */
	private static int mCaller=0;
	  
	  
	  /**
	   * Only logs when logcat output is enabled; all setup happens in onCreate.
	   */
	  public MobilityService() 	  	  
	  {
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)Log.i(TAG, getClass().getName()+" ctor");
	  }
	 
	 

	/**
	 * Returns true when the service should do no more work. On a first run it returns true and,
	 * when sleep is true, also starts the terms activity. Otherwise it returns false while
	 * TIME_TRIAL is off, and with the trial on it compares today with EXPIRATION_YEAR and
	 * EXPIRATION_MONTH. Calendar.MONTH counts from 0, so a configured month of 10 ends the trial
	 * from the eleventh calendar month of the expiration year, and any later year ends it as well.
	 */
	private static boolean checkExpiration(boolean sleep) 
	{
		boolean terminate=false;;
		
		if (mIsFirst)
		{
				terminate=true;
				if (sleep)
				{
					// The activity is started from a service context, so FLAG_ACTIVITY_NEW_TASK is
					// required.
					Intent i=new Intent();
				    i.setClassName(myContext.getPackageName(),"fenronor.pd.service.TermsAndConditions");
				    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	 	
				    myContext.startActivity(i);
				}
		}
		else if(!TIME_TRIAL)
		{
			
			return terminate;
		}
		else
		{
			
		Calendar cal=Calendar.getInstance();
		
		cal.setTimeInMillis(System.currentTimeMillis());
		
		int year=cal.get(Calendar.YEAR);
		
		int month=cal.get(Calendar.MONTH);
		
		if (year>EXPIRATION_YEAR)
		{
			Log.e(TAG, "Time trial expired !!!");
				
			terminate=true;
		}
		else if (year==EXPIRATION_YEAR)
		{
			if (month>=EXPIRATION_MONTH)
			{
				Log.e(TAG, "Time trial expired !!!");
				
				terminate=true;
			}
		}
		
		}
		return terminate;
			
	}
	
	
	/**
	 * Acts only when EXTERNAL_PACKAGE is false. If ACTIVITY_PACKAGE is not installed, it stops
	 * speed camera detection and clears and persists the three speed camera flags, so a reboot
	 * does not bring detection back.
	 */
	private static void checkApplicationInstalled()
	{
	
		if (!EXTERNAL_PACKAGE)
		{
			
			PackageManager packageManager=myContext.getPackageManager();
			
			PackageInfo info=null;
			
			try
			{
				// getPackageInfo throws NameNotFoundException for a missing package. The empty
				// catch leaves info null, which then means not installed.
				info=packageManager.getPackageInfo(MobilityService.ACTIVITY_PACKAGE,0);
			}
			catch (PackageManager.NameNotFoundException e){}
			
			Boolean isInstalled=(info!=null);
			
			if (!isInstalled)
			{				    	
				 stopSpeedCamActivity(false);
				 mStateData.isSpeedCamAlertSet=false;
				 mStateData.isSpeedCamAlertSetOnBoot=false;
				 mStateData.isSpeedCamNotificationOn=false;
				 
				 WriteBooleanToPreferences("speedCamAlertSet", mStateData.isSpeedCamAlertSet);
				 WriteBooleanToPreferences("isSpeedCamNotificationOn", mStateData.isSpeedCamNotificationOn);
				 WriteBooleanToPreferences("speedCamAlertSetOnBoot", mStateData.isSpeedCamAlertSetOnBoot);
				
				 if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)Log.i("SpeedCameraDebug", "speed cam file not found");
				 
			}
		}
		
	}

	SharedPreferences.Editor mPrefEditor;

	private String mDdevId;
	
	boolean receiversRegistered=false;
	
	private HashMap<String,long[]> BtTotalTimeMap=null,BtDriveTimeMap=null; 
	
	private String	mBtCandidate=null;
	
	private long 	mBtConnectTime=0;
	
	private ModeByTimeLocation mModeSelector=new ModeByTimeLocation();
	
	TelephonyManager mTelMgr=null;

	private Thread.UncaughtExceptionHandler mUncaughtHandler=null;

	long mLastCpuCalcTime=0; 
	private static ParkingReporterTask mReporting;
	private static LocationAlert mLocationAlert;
	
	/**
	 * Dispatches every intent that reaches the service. The expiry check runs first, then the main
	 * and stop actions, then the stopped check, and then each remaining action is matched on its
	 * own; because the action strings differ, each intent runs at most one of these handlers. CPU
	 * time is added only while on battery, and the result is START_STICKY unless the service has
	 * been stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_STICKY;
		
		// load the server addresses
		loadServerAddresses();
		
		// for CPU usage test
		long CpuStartTime = System.nanoTime();
		
		// Check if the software version has expired
		if (checkExpiration(true)) {
        	// Charging states 0 (charging) and 3 (full) mean the device is on the charger. CPU
        	// time is counted only in the other states, the same rule that every receiver and
        	// listener here applies.
        	if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
            	mStateData.mTotalCpuTime += System.nanoTime() - CpuStartTime;
        	}
			return ret;
		}
		
		// Check if started by boot 
		boolean isBoot = false;
		// A boot start carries the extra Boot set to the string "true". Any other value, or no
		// extra at all, is treated as a normal start.
		if (intent != null && intent.getAction() != null) {
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				String bootString = extras.getString("Boot");
				if (bootString != null && bootString.equals("true")) {
					isBoot = true;
				}
			}
		}
		
		// Handle intents
		if (intent != null && intent.getAction() != null) {
			// This is the action startMainLoop sends, so every receiver- and listener-driven run
			// comes through here. It clears the stopped flag in SERVICE_STATE and runs one loop,
			// and mainLoop consumes the mCaller code that startMainLoop set.
			if (intent.getAction().equals("fenronor.pd.service.MobilityService")) {
				// On boot, clear the speed camera alert unless it is set to start on boot
				if (mStateData.isSpeedCamAlertSet && isBoot &&
					!mStateData.isSpeedCamAlertSetOnBoot) {
						mStateData.isSpeedCamAlertSet = false;
						mStateData.isSpeedCamNotificationOn = false;
						removeSpeedCamNotification(false);
				}
				
				mServiceStopped = false;
				SharedPreferences prefs = getSharedPreferences("SERVICE_STATE", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("mServiceStopped", mServiceStopped);
				editor.commit();
				
				mainLoop();
			}
			
			// The state and GeneralData are saved before the stopped flag is set, so the next
			// start reloads them. The shutdown itself happens in the mServiceStopped block below.
			if(intent.getAction().equals("fenronor.pd.service.StopMobilityService")) {	
				saveStateVariables();
				mPreferencesData.SaveToFile(myContext);
				
				mServiceStopped = true;
				SharedPreferences prefs = getSharedPreferences("SERVICE_STATE", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("mServiceStopped", mServiceStopped);
				editor.commit();	
			}
		}
		
		// Runs for any intent while stopped, not just the stop action. START_NOT_STICKY keeps the
		// system from recreating the service after stopSelf.
		if (mServiceStopped) {
			stopServiceAlarm();
			stopActivityUpdates();
			stopSelf();
			ret = START_NOT_STICKY;
			return ret;
		}
		
		if(intent != null && intent.getAction() != null) {
			Bundle extras = intent.getExtras();
			
			if (intent.getAction().equals("fenronor.pd.service.ACTIVITY_UPDATE") && extras != null) {
				// read the Activity Type from extras
				if (mSensorsData.mMostProbableActivity != extras.getInt("type", -1)) {
					// The previous type is kept only when the type changes, so
					// mLastMostProbableActivity always holds the last different activity rather
					// than a repeat of the current one.
					mSensorsData.mLastMostProbableActivity = mSensorsData.mMostProbableActivity;
				}
				
				mSensorsData.mMostProbableActivity = extras.getInt("type", -1);
				String activityName = extras.getString("name");
				
				// Each confidence defaults to -1 when its extra is missing, which tells it apart
				// from a real 0.
				mSensorsData.mInCarProb = extras.getInt("carConfidence", -1);
				mSensorsData.mOnBikeProb = extras.getInt("bikeConfidence", -1);
				mSensorsData.mOnFootProb = extras.getInt("footConfidence", -1);
				mSensorsData.mStillProb = extras.getInt("stillConfidence", -1);
				mSensorsData.mTiltProb = extras.getInt("tiltConfidence", -1);
				
				// mNewActivity reaches the algorithm once and is cleared right after
				// MainAlgorithm.run. ActivityStarted lets startActivityUpdates and chooseInterval
				// treat updates as already running.
				mSensorsData.mNewActivity = true;
				mSensorsData.ActivityStarted = true;
				
				mSensorsData.mUserActivity = " -- " + activityName + " V=" + mSensorsData.mInCarProb + " F=" + mSensorsData.mOnFootProb + " B=" + mSensorsData.mOnBikeProb + " S=" + mSensorsData.mStillProb + " T=" + mSensorsData.mTiltProb + " I=" + mActivityInterval;
				
				// Set directly because this path does not go through startMainLoop.
				mCaller = ActivityUpdate;
				mainLoop();
			}
			
			// The reply is built by getOutgoingMessage, which refreshes the UI data first. In
			// working mode 0 the loop that follows saves state and stops the service, unless a
			// keep-alive reply is still awaited.
			if(intent.getAction().equals("fenronor.pd.service.GET_STATUS_STRING")) {
				Intent parkIntent = new Intent(FENRONOR_STATUS_RESPONSE);
				if (parkIntent != null) {			
					parkIntent.putExtra("Status",getOutgoingMessage());
					myContext.sendBroadcast(parkIntent);				
					
					// in working mode 0, run the main loop
					if(mStateData.mWorkingMode == 0) {
						mainLoop();
					}
				}
			}
			
			// Missing extras fall back to 250 and 120, and both values go to the algorithm
			// unchanged.
			if(intent.getAction().equals("fenronor.pd.service.SET_DRIVING_DISTANCE") && extras != null) {
				boolean DriveDistanceOn = extras.getBoolean("isOn",false);
				int minDist = extras.getInt("minDistance",250);
				int minTime = extras.getInt("minTime",120);
				mStateData.mDrivingDistanceOn = DriveDistanceOn;
				mMainAlgorithm.SetDrivingDistance(DriveDistanceOn);
				mMainAlgorithm.setDrivingDistance(minDist,minTime);
			}
			
			// Sends at once, outside the daily schedule that keepAlive keeps.
			if(intent.getAction().equals("fenronor.pd.service.SEND_KEEP_ALIVE")) {
				mKeepAliveRc = "reset";
				sendKeepAlive();
			}
			
			// The payment state, 1 for started and 0 for stopped, travels with every later park,
			// approach, depart and park distance report.
			if(intent.getAction().equals("fenronor.pd.service.START_PARKING_PAYMENT")) {
				mStateData.parkingPaymentState = 1;
			}
			
			if(intent.getAction().equals("fenronor.pd.service.STOP_PARKING_PAYMENT")) {
				mStateData.parkingPaymentState = 0;
			}
			
			// Coordinates are sent as micro-degree integers; for example, latitude 32.5 becomes
			// 32500000. The duration is whole seconds since mParkingTime.
			if(intent.getAction().equals("fenronor.pd.service.SEND_PARK_REPORT")) {
				mReporting.TaskUpdate("parking", "report", "Parked", 0, (int)(mStateData.mParkingSpotLat*1E6), (int)(mStateData.mParkingSpotLong*1E6), mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);
				mReporting.ParkAppUsed(mParkAppUsed);
				mReporting.ParkPhoneUsed(mPhoneCalls);
				mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
				mReporting.ParkDuration((System.currentTimeMillis()- mStateData.mParkingTime)/1000);
 	       		mReporting.run(myContext);
			}
			
			// -1000 is the no-parking value; loadAlgoState uses it as the default for a missing
			// spot.
			if(intent.getAction().equals("fenronor.pd.service.NAVIGATE_TO_CAR")) {
					
				double parkingSpotLat = mMainAlgorithm.getParkingSpotLat();
    		    double parkingSpotLong = mMainAlgorithm.getParkingSpotLong();
    		      	   
    		    // If no parking, show NoParkingMessage
    		    if(parkingSpotLat == -1000 || parkingSpotLong == -1000) {
    		    	Intent i = new Intent();
    		    	i.setClassName(this.getPackageName(), "fenronor.pd.service.NoParkingMessage");
    		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	startActivity(i);
    		    	SendLogToServer("FindMyCar icon pressed (no parking)");
    		   	} else {
    		   		// The navigation URI with mode=w asks for walking directions to the stored
    		   		// spot.
    		   		Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + parkingSpotLat + "," + parkingSpotLong + "&mode=w"));
    		    	navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	startActivity(navIntent);
    		    	SendLogToServer("FindMyCar icon pressed (parking exist)");
    		    }
			}
			
			// The five LAUNCH_*_NAV actions each store one navigator flag from the isOn extra.
			// launchNavInternal later honours only the first set flag in its fixed order, and in a
			// debug mode the notification is posted at once.
			if(intent.getAction().equals("fenronor.pd.service.LAUNCH_TELMAP_NAV") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn",false));
				}
				mStateData.launchTelmapOnBt = extras.getBoolean("isOn",false);
				if (mStateData.launchTelmapOnBt && mDebugMode > 0) {
					launchNav();
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.LAUNCH_NDRIVE_NAV") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn",false));
				}
				mStateData.launchNdriveOnBt = extras.getBoolean("isOn",false);
				if (mStateData.launchNdriveOnBt && mDebugMode > 0) {
					launchNav();
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.LAUNCH_GOOGLE_NAV") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn",false));
				}
				mStateData.launchGoogleOnBt = extras.getBoolean("isOn",false);
				if (mStateData.launchGoogleOnBt && mDebugMode > 0) {
					launchNav();
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.LAUNCH_WAZE_NAV") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn",false));
				}
				mStateData.launchWazeOnBt = extras.getBoolean("isOn",false);
				if (mStateData.launchWazeOnBt && mDebugMode > 0) {
					launchNav();
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.LAUNCH_SYGIC_NAV") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn",false));
				}
				mStateData.launchSygicOnBt = extras.getBoolean("isOn",false);
				if (mStateData.launchSygicOnBt && mDebugMode > 0) {
					launchNav();
				}
			}
			
			// Both debug actions set mFullList and then launch. launchNavInternal still returns
			// early unless some navigator flag is set.
			if(intent.getAction().equals("fenronor.pd.service.DEBUG_PREDICTION")) {
				mFullList = 1;
				launchNav();
			}
			
			if(intent.getAction().equals("fenronor.pd.service.DEBUG_PREDICTION_FULL")) {
				mFullList = 2;
				launchNav();
			}
			
			if(intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_SOUND") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));
				}
				// The sound name is stored even without a running SpeedControl, so
				// startSpeedCamActivity applies it when detection next starts.
				String camSound = extras.getString("speedcamerasound");
				if (camSound != null)
				{
					if (mSpeedControl != null) {
						mSpeedControl.audioAlertStop(myContext);
						mSpeedControl.setCameraName(camSound);
					}
					
					mStateData.SpeedCameraSound = camSound;
				}
			}
			
			if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_ALERT_OVER") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getString("isOn"));
				}
				// A missing extra reads as false.
				mStateData.isSpeedCamAlertOver = extras.getBoolean("isOn");
			}
			
			if (intent.getAction().equals("fenronor.pd.service.SET_CLIENT_VERSION") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getString("version"));
				}
				// A missing version leaves the previous one in place, and later reports keep
				// sending it.
				String version = extras.getString("version");
				if (version != null) {
					mStateData.mClientVersion = version;
				}
			}
			
			// Plays a preview of the given sound only while a SpeedControl exists; the stored
			// sound name is not changed.
			if(intent.getAction().equals("fenronor.pd.service.PLAY_SPEEDCAM_SOUND") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));
				}
				String camSound = extras.getString("speedcamerasound");
				if (camSound != null && mSpeedControl != null)
				{
					mSpeedControl.audioAlertStop(myContext);
					mSpeedControl.audioAlert(myContext, camSound);
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.CANSEL_PLAY_SPEEDCAM_SOUND") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));
				}
				if (mSpeedControl != null) {
					mSpeedControl.audioAlertStop(myContext);
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_BOOT") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getBoolean("alertOnBoot"));
				}
				// The current value is the default, so an intent without alertOnBoot leaves the
				// setting unchanged.
				mStateData.isSpeedCamAlertSetOnBoot = extras.getBoolean("alertOnBoot",mStateData.isSpeedCamAlertSetOnBoot);
				
		    	// Write to preferences
		    	WriteBooleanToPreferences("speedCamAlertSetOnBoot",mStateData.isSpeedCamAlertSetOnBoot);
			}
			
			// startSpeedCamActivity does nothing while a SpeedControl already exists, so switching
			// to another file needs an intent with isOn false first.
			if (intent.getAction().equals("fenronor.pd.service.ACTIVATE_SPEEDCAM") && extras != null) {
				boolean isOn = extras.getBoolean("isOn",false);
				String fileName = extras.getString("fileName");
				if (isOn) {
					if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i("SpeedCameraDebug","broadcast firstRun is " + mStateData.firstRun);
						Log.i("SpeedCameraDebug","broadcast extra fileName " + fileName);
						Log.i("FenronorPDCameras","start speed cam from broadcast, file is " + fileName);
					}
					startSpeedCamActivity(myContext, mStateData.firstRun, fileName);
					// The first-run flag is passed to the first activation only; it is then
					// cleared and persisted.
					if (mStateData.firstRun) {
						// Reset the first-run flag
						mStateData.firstRun = false;
						WriteBooleanToPreferences("firstRun",mStateData.firstRun);
					}
				} else {
					stopSpeedCamActivity(true);
				}
			}
			
			if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_NOTIFICATION") && extras != null) {
				if (extras.getBoolean("notificationOn",false)) {
					// The notification is shown only while the alert is set. The preference flag
					// is stored either way, so the notification appears once the alert is later
					// started.
					if (mStateData.isSpeedCamAlertSet) {						
						
						if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
							Log.i("SpeedCameraDebug","SpeedCamNotification");
						}
						// The first argument is true on the charger (states 0 and 3), which
						// selects the charger icon and texts.
						if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
							showSpeedCamNotification(false,false);
						} else {
							showSpeedCamNotification(true,false);
						}
					}
					mStateData.isSpeedCamNotificationOn = true;
				} else {
					if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i("SpeedNot","notification off");
					}
					removeSpeedCamNotification(false);
					mStateData.isSpeedCamNotificationOn = false;
				}
		    	
				// Write to preferences
				WriteBooleanToPreferences("isSpeedCamNotificationOn",mStateData.isSpeedCamNotificationOn);
			}
			
			// A file update reloads the running SpeedControl only when the intent marks the file
			// as new.
			if (intent.getAction().equals("fenronor.pd.service.SPEEDCAM_FILE_UPDATE") && extras != null) {
				if (extras.getBoolean("isNew",false) && mSpeedControl != null) {
					mSpeedControl.update();					
				}
			}
			
			if (intent.getAction().equals("fenronor.pd.service.SET_PARK_SERVICE_STATE") && extras != null) {
				mStateData.ParkServiceActive = extras.getBoolean("isActive",false);
			}
			
			// Defaults to mode 3. The handler saves the state, re-arms the alarm at the current
			// interval and runs a loop, so the new mode takes effect at once.
			if (intent.getAction().equals("fenronor.pd.service.SET_WORKING_MODE") && extras != null) {
				mStateData.mWorkingMode = extras.getInt("mode",3);
				saveStateVariables();
				mPreferencesData.SaveToFile(myContext);
				// deepsleep is read before startAlarm clears it, so the same interval is kept.
				startAlarm(deepsleep,false,false);
				mCaller = SetWorkingMode;
				mainLoop();
			}
			
			// The baby alert hours default to 6 and 10. The app and phone options switch
			// themselves off when their name or number extra is missing, and the name and number
			// are cleared to "" when the option is off.
			if (intent.getAction().equals("fenronor.pd.service.SET_PARKING_REMINDER") && extras != null) {
				mStateData.ShowParkingNotification = extras.getBoolean("ShowParkingNotification",false);
				mStateData.ShowDepartNotification = extras.getBoolean("ShowDepartNotification", false);
				mStateData.ShowBabyNotification = extras.getBoolean("ShowBabyNotification", false);
				mStateData.SnoozeBabyNotification = extras.getBoolean("SnoozeBaby", false);
				mStateData.BabyAlertStart = extras.getInt("start_hour", 6);
				mStateData.BabyAlertEnd = extras.getInt("end_hour", 10);
				mStateData.AppParkNotification = extras.getBoolean("AppParkNotification",false);
				mStateData.PhoneParkNotification =  extras.getBoolean("PhoneParkNotification",false);
				mStateData.ParkSrviceByIntent = extras.getBoolean("ControlByIntent",false);
				
				if (mStateData.AppParkNotification) {
					mStateData.ParkAppName = extras.getString("ParkAppName");
					if (mStateData.ParkAppName == null) {
						mStateData.AppParkNotification = false;
					}
				}
				else {
					mStateData.ParkAppName = "";
				}
				
				if (mStateData.PhoneParkNotification) {
					mStateData.ParkPhoneNumber = extras.getString("ParkPhoneNumber");
					if (mStateData.ParkPhoneNumber == null) {
						mStateData.PhoneParkNotification = false;
					}
				}
				else {
					mStateData.ParkPhoneNumber = "";
				}
			}
			
			// A tap on the baby notification lands here and stops the 30-second repeat in
			// mainLoop.
			if(intent.getAction().equals("fenronor.pd.service.BABY_NOTIFICATION_PRESSED")) {
				mStateData.isSnoozeOn = false;
			}
			
			// The duration is seconds since mParkingTime, and the coordinates are the spot stored
			// by the last mainLoop.
			if(intent.getAction().equals("fenronor.pd.service.GET_PARKING_UPDATE")) {
				new LogToServer().execute( "Service FindMyCar clicked, Lat=" + mStateData.mParkingSpotLat + 
 			  				   							  " Long=" + mStateData.mParkingSpotLong + "");
				
				Intent parkIntent = new Intent(FENRONOR_PARK_RESPONSE);
				if (parkIntent != null) {
					parkIntent.putExtra("Lat", mStateData.mParkingSpotLat);
					parkIntent.putExtra("Long", mStateData.mParkingSpotLong);
					parkIntent.putExtra("Accuracy", (float)mStateData.mParkingSpotAccuracy);
					parkIntent.putExtra("Duration", (System.currentTimeMillis()- mStateData.mParkingTime)/1000);
					myContext.sendBroadcast(parkIntent);
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.GET_PARKING_LOTS")) {
				new LogToServer().execute( "Service parking lots requested, Lat=" + mStateData.mParkingSpotLat + 
		  				   							  " Long=" + mStateData.mParkingSpotLong + "");
				
				// Missing corners read as 0. LatLngBounds takes the first pair as its south-west
				// corner and the second as its north-east corner.
				double lat1 = intent.getDoubleExtra("lat1", 0);
				double lat2 = intent.getDoubleExtra("lat2", 0);
				double lon1 = intent.getDoubleExtra("lon1", 0);
				double lon2 = intent.getDoubleExtra("lon2", 0);
								
				Log.i("Lots", lat1 + "," + lon1 + "," + lat2 + "," + lon2);
				
				Intent lotsIntent = new Intent(FENRONOR_LOTS_RESPONSE);
				if (lotsIntent != null) {
					LatLngBounds area = new LatLngBounds(new LatLng(lat1, lon1), new LatLng(lat2, lon2));
					
					// The server request runs on GetParkingLots' background thread, and the reply
					// broadcast goes out from onPostExecute on the main thread.
					new GetParkingLots().execute(area, lotsIntent);
				}
			}	
			
			if(intent.getAction().equals("fenronor.pd.service.GET_PARKING_SPOTS")) {
				new LogToServer().execute( "Service RT parking spots requested, Lat=" + mStateData.mParkingSpotLat + 
		  				   							  " Long=" + mStateData.mParkingSpotLong + "");
				
				double lat = intent.getDoubleExtra("lat", 0);
				double lon = intent.getDoubleExtra("lon", 0);
				String apiKey = intent.getStringExtra("APIKEY");
				
				// A lastIndex of 0 means the query carries no lastIndex parameter.
				long lastIndex = intent.getLongExtra("lastIndex", 0);
				
				Log.i("RT", lat + "," + lon + "," + apiKey);
				
				Intent rtIntent = new Intent(FENRONOR_RT_RESPONSE);
				if (rtIntent != null) {
					new GetRTParkingSpots().execute(lat, lon, apiKey, lastIndex, rtIntent);
				}
			}
			
			// Reports the position chosen by the most recent mainLoop, including its time, so
			// callers can judge its age.
			if(intent.getAction().equals("fenronor.pd.service.GET_CURRENT_LOCATION")) {
				Intent parkIntent = new Intent("fenronor.pd.service.intent.CURRENT_LOCATION");
				if (parkIntent != null) {
					parkIntent.putExtra("Lat", mStateData.mUserLocation.getLatitude());
					parkIntent.putExtra("Long", mStateData.mUserLocation.getLongitude());
					parkIntent.putExtra("Accuracy", mStateData.mUserLocation.getAccuracy());
					parkIntent.putExtra("Time", mStateData.mUserLocation.getTime());
					myContext.sendBroadcast(parkIntent);
				}
			}
			
			if (intent.getAction().equals("fenronor.pd.service.GET_WALKING_TIME") && extras != null) {
				
				double fromLat = extras.getDouble("fromLat", -1);
				double fromLon = extras.getDouble("fromLon", -1);
				double toLat = extras.getDouble("toLat", -1);
				double toLon = extras.getDouble("toLon", -1);
				
				// Missing coordinates arrive as -1 and are passed on unchecked.
				mYoursTask.run(this, fromLat, fromLon, toLat, toLon);
				
				Log.i("GET_WALKING_TIME", "fromLat=" + fromLat + " fromLon=" + fromLon + " toLat=" + toLat + " toLon=" + toLon);
			}
			
			if(intent.getAction().equals("fenronor.pd.service.ADD_LOCATION_ALERT") && extras != null) {
				
				double lat = extras.getDouble("latitude", -1);
				double lon = extras.getDouble("longitude", -1);
				long radius = extras.getLong("radius", -1);
				long expiration = extras.getLong("expiration", 0);
				long id = extras.getLong("id", -1);
				boolean Exit = extras.getBoolean("exit", false);
				boolean Enter = extras.getBoolean("enter", false);
				boolean highAccuracy = extras.getBoolean("highAccuracy", false);
				
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i("ADD_LOCATION_ALERT", "lat=" + lat + " lon=" + lon + " radius=" + radius + " exp=" + expiration + " id=" + id + " exit=" + Exit + " enter=" + Enter + " accuracy=" + highAccuracy);
				}
				
				// -1 marks a missing required value. The expiration may be 0, and the enter, exit
				// and accuracy flags default to false.
				if(lat == -1 || lon == -1 || radius == -1 || id == -1) {
					Toast.makeText(this, "Alert parameters missing!!!", Toast.LENGTH_LONG).show();
				} else {
					mLocationAlert.newAlert(lat, lon, radius, expiration, id, Exit, Enter, highAccuracy);
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.REMOVE_LOCATION_ALERT") && extras != null) {
				long id = extras.getLong("id", -1);
				// A missing id arrives as -1 and is passed on as is.
				mLocationAlert.removeAlert(id);
			}
			
			if(intent.getAction().equals("fenronor.pd.service.REMOVE_ALL_LOCATION_ALERT")) {
				mLocationAlert.removeAll();
			}
		}
			
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("PDTest", 
					 getClass().getName() + " onStartCommand" + 
					" isBoot: " + isBoot +
					" isSpeedCamAlertSet: " + mStateData.isSpeedCamAlertSet);
		}
		
        // Accumulate CPU time for charging states other than 0 and 3
        if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
        	mStateData.mTotalCpuTime += System.nanoTime() - CpuStartTime;
        }
		
		// START_STICKY asks the system to recreate the service if it is killed.
		return ret;
	}

	/**
	 * With DEBUG_SOUND_EVENTS set, loads the twelve raw sounds into a SoundPool keyed by the
	 * SOUND_* ids 1 to 12, each with priority 1. Otherwise it creates a one-stream pool with an
	 * empty map, so only the SOUND_* ids loaded here can be played.
	 */
	private void initSound()
	{
		if ((mDebugMode & DEBUG_SOUND_EVENTS) > 0)
		{
			soundPool = new SoundPool(SOUND_MAX, AudioManager.STREAM_MUSIC, 100);
			soundPoolMap = new HashMap<>();
			getResources();
			soundPoolMap.put(SOUND_SPEED_OFF,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "speed_off"), 1));
			soundPoolMap.put(SOUND_SPEED_ON,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "speed_on"), 1));
			soundPoolMap.put(SOUND_DEPART,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "car_exit"), 1));
			soundPoolMap.put(SOUND_RESTART,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "gps_error"), 1));
			soundPoolMap.put(SOUND_GPS,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "dingding"), 1));
			soundPoolMap.put(SOUND_WALK,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "snooze"), 1));
			soundPoolMap.put(SOUND_CELL,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "start_sleep_mode"), 1));
			soundPoolMap.put(SOUND_WALK_FAR,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "stop_sleep_mode"), 1));
			soundPoolMap.put(SOUND_PARK_ACQUIRED,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "lock_beep"), 1));
			soundPoolMap.put(SOUND_PARK_DRIVE,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "driving"), 1));
			soundPoolMap.put(SOUND_PARK,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "zip_hit"), 1));
			soundPoolMap.put(SOUND_APPROACH,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "radar_sound_cont"), 1));
		}
		else
		{
			SOUND_MAX = 1;
			soundPool = new SoundPool(SOUND_MAX, AudioManager.STREAM_MUSIC, 100);
			soundPoolMap = new HashMap<>();
			getResources();
		}
	}

	/**
	 * Plays only when DEBUG_SOUND_EVENTS is set. The sound must be one of the SOUND_* keys loaded
	 * by initSound, and the current music stream volume is passed as both channel volumes.
	 */
	public static void playSound(int sound)
	{
		if ((mDebugMode & DEBUG_SOUND_EVENTS) > 0)
		{
			int streamVolume = ((AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			soundPool.play(soundPoolMap.get(sound).intValue(), streamVolume, streamVolume, 1, 0, 1.0F);
		}
	}

	/**
	 * Plays regardless of the debug flag, so the caller must pass a key that soundPoolMap holds.
	 */
	public static void playSoundForce(int sound)
	{
		int streamVolume = ((AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(soundPoolMap.get(sound).intValue(), streamVolume, streamVolume, 1, 0, 1.0F);
	}

	/**
	 * The setup order matters. myContext, SensorsData, GeneralData, StateData and the reporter
	 * must exist before initStateVariables, and initStateVariables must come before
	 * initAlgorithmServices because loadAlgoState reads the drive distance settings restored
	 * there. initAlgorithmServices also fetches the LocationManager that isProviderExist needs at
	 * the end.
	 */
	@Override
	public void onCreate()
	{
		PackageManager manager = getApplication().getPackageManager();
		PackageInfo info = null;
		mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mSensorsData = new SensorsData();
		myContext = this;
		mCpuCalc = new CpuPercentCalculator(this);
		mActivityRecognitionClient = null;
		mBarometer = new Barometer(myContext);
		// A failed lookup leaves mVERSION empty and is counted as an exception.
		try
		{
			info = manager.getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
			mExceptions++;
			mExceptionStr = "NameNotFoundException";
		}
		if (info != null)
		{
			mVERSION = info.versionName;
		}
		mPreferencesData = GeneralData.getInstance(myContext);
		super.onCreate();
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
		{
			Log.i("MobilityService", getClass().getName() + " onCreate enter");
		}
		alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		BtTotalTimeMap = new HashMap<>();
		BtDriveTimeMap = new HashMap<>();
		mStateData = new StateData();
		// LoggerDeviceId uses mTelMgr, which is fetched above.
		mDdevId = LoggerDeviceId();
		mLoggerData = new LoggerData();
		mLocationAlert = new LocationAlert(myContext);
		mReporting = new ParkingReporterTask(mDdevId, mLoggerData.getmLoggerVersion(), 0, 0, this);
		mYoursTask = new YoursTask();
		TrafficData = new ArrayList<>();
		locationData = new ArrayList<>();

		// Report a crash stored by the previous run, if any
		SharedPreferences prefs = getSharedPreferences("SERVICE_STATE", Context.MODE_PRIVATE);
		// Written by uncaughtException in the previous process. The key is removed before the
		// upload starts, so each stored crash is sent at most once.
		String exception = prefs.getString("crashException", "");
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("crashException");
		editor.commit();
		if (exception.length() > 0)
		{
			new SendToServer().execute(exception);
		}
		if (mParkingStatistics)
		{
			mParkingDB = new ParkingDB(getBaseContext());
		}
		// Backdating by one minute lets the first periodic save in mainLoop happen four minutes
		// after creation instead of five.
		mStateData.mLastKeepAliveTime = SystemClock.elapsedRealtime() - 60000L;
		initStateVariables();
		// A mode schedule received from the server and saved earlier replaces the default
		// selector.
		if (mStateData.serviceModeSerial != null)
		{
			mModeSelector = new ModeByTimeLocation(mStateData.serviceModeSerial);
		}
		initListeners();
		if ((mDebugMode & DEBUG_LOG_FILE) > 0)
		{
			initLogFiles();
		}
		initAlgorithmServices();
		initSound();
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
		{
			Log.i("MobilityService", getClass().getName() + " onCreate exit");
		}
		if (DEBUG_DESTINATION)
		{
			Log.i("Prediction", "start loading data");
			// execute returns before doInBackground ends, so destCalc is normally still null at
			// the check below.
			new InitDestinationPrediction().execute(new String[]{mDdevId});
			Log.i("Prediction", "end loading data");
			if (destCalc == null && (mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
			{
				Log.i("DestinationPrediction", "destCalc is null");
			}
		}
		if (EXTERNAL_PACKAGE)
		{
			// Copies the speed camera files from assets into private storage each time the service
			// is created.
			copySpeedCamFile();
		}
		mDeviceData = new DeviceData();
		mServerUpdateTask = new UpdateTask(mDeviceData.getDeviceId(getBaseContext()), mVERSION);

		// Read the current charging state from the sticky battery broadcast
		int status = myContext.getApplicationContext()
				.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
				.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
		// The status comes from the sticky battery intent returned by registerReceiver with a null
		// receiver. It maps to 0 charging, 1 discharging, 2 not charging, 3 full and 4 any other
		// value, the same codes the battery receiver uses, and replaces the 0 set by
		// initStateVariables.
		if (status == BatteryManager.BATTERY_STATUS_CHARGING)
		{
			mStateData.mChargingState = 0;
		}
		else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
		{
			mStateData.mChargingState = 1;
		}
		else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
		{
			mStateData.mChargingState = 2;
		}
		else if (status == BatteryManager.BATTERY_STATUS_FULL)
		{
			mStateData.mChargingState = 3;
		}
		else
		{
			mStateData.mChargingState = 4;
		}
		// isSpeedCamAlertSet was restored from preferences, so detection resumes after a restart
		// with the saved file name.
		if (mStateData.isSpeedCamAlertSet)
		{
			startSpeedCamActivity(this, true, mStateData.speedcamFileName);
		}
		if ((mDebugMode & DEBUG_AUDIO_RECORD) > 0)
		{
			AP = new AudioProcess();
			AudioThread = new Thread(AP);
			AudioThread.start();
		}
		// The previous default handler is kept so that uncaughtException can pass each crash on
		// after saving it.
		mUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		playSound(SOUND_RESTART);

		// A new version resets the counters
		if (!mPreferencesData.getString("versionTitle", "unknown").equals(versionTitle))
		{
			// A changed version title resets the install time, the restart counter and the caller
			// counters. The next saveStateVariables stores the new title.
			mInstallTime = System.currentTimeMillis();
			mStateData.mRestartCounter = 0;
			Arrays.fill(MainCounter, 0);
		}
		// Registered here on the application context rather than in registerReceivers, so package
		// name queries are answered even before the first loop. closeService unregisters it from
		// the same context.
		getApplicationContext()
				.registerReceiver(mSensorsData.mPackageReceiver, new IntentFilter("fenronor.pd.service.GET_PACKAGE_NAME"));
		mGpsOn = false;
		// A provider counts as on only if LocationManager lists it and it is enabled at this
		// moment; the flags are not refreshed later.
		if (isProviderExist("gps") && mSensorsData.mLocationManager.isProviderEnabled("gps"))
		{
			mGpsOn = true;
		}
		mNetworkOn = false;
		if (isProviderExist("network") && mSensorsData.mLocationManager.isProviderEnabled("network"))
		{
			mNetworkOn = true;
		}
	}

	// Wakes the service every given number of seconds, either by activity recognition or by an alarm
	public static void startAlarm(int seconds, boolean ActivityRec, boolean wakeup)
	{
		// Cancels the current alarm first, which zeroes deepsleep, and then records the new
		// interval. With ActivityRec, the wake-up comes from activity updates every seconds * 1000
		// ms and no alarm is set. Otherwise an AlarmReceiver broadcast repeats, exact and waking
		// the device when wakeup is true, inexact and only while awake when false, and activity
		// updates are stopped. For example, startAlarm(60, false, false) first fires about 60000
		// ms from now and then about every 60000 ms.
		stopServiceAlarm();
		deepsleep = seconds;
		if (ActivityRec)
		{
			startActivityUpdates(seconds * 1000);
		}
		else
		{
			Intent intent = new Intent(myContext, AlarmReceiver.class);
			// Request code 1234567 must match the one in stopServiceAlarm so that cancel finds the
			// same PendingIntent.
			PendingIntent sender = PendingIntent.getBroadcast(myContext, 1234567, intent, 0);
			if (wakeup)
			{
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, seconds * 1000, sender);
			}
			else
			{
				alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + seconds * 1000, seconds * 1000, sender);
			}
			stopActivityUpdates();
		}
	}

	public static void stopServiceAlarm()
	{
		// Zero means no alarm, so the next comparison in chooseInterval differs from any interval
		// it wants and re-arms the alarm.
		deepsleep = 0;
		Intent intentstop = new Intent(myContext, AlarmReceiver.class);
		PendingIntent senderstop = PendingIntent.getBroadcast(myContext, 1234567, intentstop, 0);
		alarmMgr.cancel(senderstop);
	}

	public static void SendLogToServer(String Message)
	{
		// Sets the message on the shared UpdateTask and runs it on a new thread, so the caller
		// never waits on the network.
		mServerUpdateTask.setValue(Message);
		mServerUpdateThread = new Thread(mServerUpdateTask);
		mServerUpdateThread.start();
	}

	/**
	 * Sets start-up defaults, and loadStateVariables then overwrites most of them from
	 * GeneralData. The restart counter is incremented after loading, so it counts service
	 * creations across restarts.
	 */
	private void initStateVariables()
	{
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
		{
			Log.i("MobilityService", getClass().getName() + " initStateVariables entry");
		}
		// -1 marks power consumption as not yet measured. The battery receiver treats a negative
		// minimum or maximum as unset.
		mStateData.mPowerConsamptionsAverage = -1.0F;
		mStateData.mFirstBatteryLevel = 0.0F;
		mStateData.mBatteryLevelMax = 0.0F;
		mStateData.mPowerConsamptionsMin = -1.0F;
		mStateData.mPowerConsamptionsMax = -1.0F;
		String DeviceOS = "Android " + Build.VERSION.RELEASE;
		String DeviceType = Build.MANUFACTURER + " " + Build.MODEL;
		// The device OS and model strings go to the reporter once per creation.
		mReporting.DeviceOSUpdate(DeviceOS);
		mReporting.DeviceTypeUpdate(DeviceType);
		mStateData.mAccWorkInStandby = 1L;
		mStateData.mCarBlueToothPresents = -1;
		mStateData.mIsSleepMode = false;
		mStateData.mAccMeasureDone = false;
		mStateData.mAccEventCounter = 0;
		mStateData.mInitAccCountTime = 0L;
		mStateData.mPrevTimeBatteryTimeMin = 0L;
		mStateData.mPrevTimeBatteryTimeMax = 0L;
		mStateData.mPrevTimeBatteryTimeAvg = 0L;
		mStateData.mBatteryFirst = true;
		mStateData.mSecondsCounter = 0L;
		mStateData.mState = -1;
		mSensorsData.mSatsUsedInFix = 0;
		mSensorsData.mLocationManagerRunning = false;
		mSensorsData.mPassiveLocationRunning = false;
		mSensorsData.mNetworkLocatioRunning = false;
		mSensorsData.mAccelerometerSensorRunning = false;
		mSensorsData.isGpsFix = 0;
		mSensorsData.mCurrBearing = 0.0F;
		mSensorsData.mCurrAccuracy = 0.0F;
		mSensorsData.mCurrAltitude = 0.0;
		mStateData.mLastMobilityEstimationDriving = -1;
		mStateData.mLastMobilityEstimationWalking = -1;
		mSensorsData.mLastKnownLocationTimeMillis = 0L;
		mStateData.mLastAlgorithmState = -1;
		mStateData.mAlgorithmState = -1;
		mStateData.mApproachingCar2 = 0;
		mSensorsData.mGpsLockedNotified = 0;
		mStateData.mChargingState = 0;
		mStateData.mBatteryLevel = 0.0F;
		mStateData.mBatteryLevelMax = 0.0F;
		mSensorsData.mGpsStartTime = -1L;
		mStateData.mDepartureCanBeReported = false;
		mStateData.mDepartureWasReported = false;
		mSensorsData.mBtConnected = false;
		mStateData.mRestartCounter = 0;
		mStateData.mAxisChangeDetected = false;
		mStateData.mScreenOn = false;
		mStateData.isSpeedCamAlertSet = false;
		mStateData.isSpeedCamAlertSetOnBoot = false;
		mStateData.isSpeedCamNotificationOn = false;
		mStateData.firstRun = true;
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
		{
			Log.i("SpeedCameraDebug", "initStateVars mStateData.firstRun =" + mStateData.firstRun);
		}
		loadStateVariables();
		mStateData.mRestartCounter++;
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
		{
			Log.i("MobilityService", getClass().getName() + " initStateVariables exit");
		}
		if (ENABLE_BAROMETER)
		{
			mBarometer.loadStateVariables(mPreferencesData);
		}
	}

	/**
	 * The airplane mode setting lives in Settings.System before API 17 and in Settings.Global from
	 * API 17 on, so the lookup depends on the SDK level. A missing setting reads as 0, which means
	 * off.
	 */
	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context)
	{
		boolean airplaneModeOn = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if (Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) == 0)
			{
				airplaneModeOn = false;
			}
		}
		else if (Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) == 0)
		{
			airplaneModeOn = false;
		}
		return airplaneModeOn;
	}

	// True when there is no SIM card or the network country differs from the SIM country
	private boolean isSimCardAbsent()
	{
		// The TelephonyManager is fetched lazily; without one, the SIM is treated as present.
		if (mTelMgr == null)
		{
			mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelMgr == null)
			{
				return false;
			}
		}
		int simState = mTelMgr.getSimState();
		network_COUNTRY = mTelMgr.getNetworkCountryIso();
		sim_Country = mTelMgr.getSimCountryIso();
		// When either code is missing, both become "unknown", so the comparison matches and only
		// SIM_STATE_ABSENT can give true. For example, network "fr" with SIM "de" gives true,
		// while an empty network code leaves the SIM state alone to decide.
		if (network_COUNTRY == null || network_COUNTRY.length() == 0 || sim_Country == null || sim_Country.length() == 0)
		{
			network_COUNTRY = "unknown";
			sim_Country = "unknown";
		}
		return simState == TelephonyManager.SIM_STATE_ABSENT || !network_COUNTRY.equals(sim_Country);
	}


    /**
     * Each receiver is unregistered in its own try, so one failure does not skip the rest. The
     * context must match the one used at registration: the service for battery, screen and
     * airplane mode, and the application context for Wi-Fi, package and Bluetooth. The sensors and
     * location listeners are stopped afterwards.
     */
    private void closeService()
    {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.e("FenronorPD", getClass().getName() + " closeService entry");
        try
        {
            if(mSensorsData.mBatteryReceiver != null)
                unregisterReceiver(mSensorsData.mBatteryReceiver);
            mSensorsData.mBatteryReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if (mSensorsData.mWifiReciever != null)
                getApplicationContext().unregisterReceiver(mSensorsData.mWifiReciever);
            mSensorsData.mWifiReciever = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if(mSensorsData.mPackageReceiver != null)
                getApplicationContext().unregisterReceiver(mSensorsData.mPackageReceiver);
            mSensorsData.mPackageReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if(mSensorsData.mScreenOnReciever != null)
                unregisterReceiver(mSensorsData.mScreenOnReciever);
            mSensorsData.mScreenOnReciever = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if (mSensorsData.mAirplaneModeReceiver != null)
                unregisterReceiver(mSensorsData.mAirplaneModeReceiver);
            mSensorsData.mAirplaneModeReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if (mSensorsData.mBtConnReceiver != null)
                getApplicationContext().unregisterReceiver(mSensorsData.mBtConnReceiver);
            mSensorsData.mBtConnReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if (mSensorsData.mBtDisconnReceiver != null)
                getApplicationContext().unregisterReceiver(mSensorsData.mBtDisconnReceiver);
            mSensorsData.mBtDisconnReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        stopAccelerometer();
        stopGPS();
        stopPassive();
        // The network listener goes with the service, without waiting out stopNetLocation's 10 minutes.
        if (mSensorsData.mNetworkLocatioRunning)
            mSensorsData.mLocationManager.removeUpdates(mSensorsData.mCellListener);
        // The flag is already false here, so the stopNetLocation call below does nothing more.
        mSensorsData.mNetworkLocatioRunning = false;
        stopNetLocation();
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", getClass().getName() + " closeService exit");
    }

    @Override
    public void onDestroy() {
        // All teardown happens in closeService.
        super.onDestroy();
        closeService();
    }


    @Override
    public void onRebind(Intent intent ) {
        super.onRebind(intent);
    }

    // Open text files for debug output
    private static void initLogFiles() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " initLogFiles enter");
        // Init sets the folder only when external storage is mounted. Otherwise no writers are
        // opened, and the flush code calls initLogFiles again on its next attempt.
        mLoggerData.Init();
        if (mLoggerData.mLoggerFolderName != null) {
            // create logger directory if doesn't exist
            File dir = new File(mLoggerData.mLoggerFolderName);
            if (!dir.exists() || !dir.isDirectory()) {
                File loggerDirectory = new File(mLoggerData.mLoggerFolderName);
                // mkdirs also creates any missing parent folders.
                loggerDirectory.mkdirs();
            }

            makeFileNameString();

            try {
                // FileWriter truncates an existing file. Two starts within the same minute share
                // names, so the second start overwrites the first one's files.
                mLoggerData.mLoggerFile = new FileWriter(mLoggerData.mLoggerFileName);
                mLoggerData.mFastAccLoggerFile = new FileWriter(mLoggerData.mAccLoggerFileName);
                mLoggerData.mFastAccOrigLoggerFile = new FileWriter(mLoggerData.mAccOrigLoggerFileName);

            } catch (IOException e) {
                e.printStackTrace();
                mExceptions++;
                mExceptionStr = "new FileWriter";
            }
        }
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " initLogFiles exit");
    }

    private static void makeFileNameString() {
        // Calendar.MONTH counts from 0, hence the +1. Each part is zero-padded to two digits, so
        // hour 9 and minute 5 give "0905" after the year, month and day parts.
        Calendar c = Calendar.getInstance();
        int Date = c.get(Calendar.DATE);
        int Month = c.get(Calendar.MONTH) + 1;
        int Year = c.get(Calendar.YEAR);
        int Hour = c.get(Calendar.HOUR_OF_DAY);
        int Min = c.get(Calendar.MINUTE);

        String MonthString;
        if(Month < 10)
            MonthString = "0" + String.valueOf(Month);
        else
            MonthString = String.valueOf(Month);

        String DayString;
        if(Date < 10)
            DayString = "0" + String.valueOf(Date);
        else
            DayString = String.valueOf(Date);

        String HourString;
        if(Hour < 10)
            HourString = "0" + String.valueOf(Hour);
        else
            HourString = String.valueOf(Hour);

        String MinuteString;
        if(Min < 10)
            MinuteString = "0" + String.valueOf(Min);
        else
            MinuteString = String.valueOf(Min);

        // The folder name already ends with "/", so no separator is needed.
        String separator = "";

        mTimeString = String.valueOf(Year) + "_" + MonthString + "_" + DayString;
        mTimeString += "_" + HourString + MinuteString;

        mLoggerData.mLoggerFileName = mLoggerData.mLoggerFolderName + separator + "log" + mTimeString;
        mLoggerData.mAccLoggerFileName = mLoggerData.mLoggerFolderName + separator + "log" + mTimeString + "_fast_acc";
        mLoggerData.mAccOrigLoggerFileName = mLoggerData.mLoggerFolderName + separator + "log" + mTimeString + "_fast_orig";
    }

    // Just do various initialization
    private void initAlgorithmServices() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", getClass().getName() + " initAlgorithmServices enter");
        // loadAlgoState restores the saved algorithm state after init clears it. The
        // LocationManager fetched last is needed by every activate and stop location method and by
        // isProviderExist.
        mMobilityEstimation.init();
        mMainAlgorithm.init();
        loadAlgoState();
        mSensorsData.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", getClass().getName() + " initAlgorithmServices exit");
    }

    // Register system receivers
    // Asynchronous Event receivers
    // those we cannot independently poll for state
    // but to be notified when it changes
    private void registerReceivers() {
        // Set first so that mainLoop registers at most once per instance. The screen receiver gets
        // two filters so it hears both screen on and screen off.
        receiversRegistered = true;
        this.registerReceiver(mSensorsData.mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.registerReceiver(mSensorsData.mScreenOnReciever, new IntentFilter(Intent.ACTION_SCREEN_ON));
        this.registerReceiver(mSensorsData.mAirplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        this.getApplicationContext().registerReceiver(mSensorsData.mWifiReciever, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        this.registerReceiver(mSensorsData.mScreenOnReciever, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        this.getApplicationContext().registerReceiver(mSensorsData.mBtConnReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        this.getApplicationContext().registerReceiver(mSensorsData.mBtDisconnReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    // Activate Accelerometer if not activated
    private static void activateAccelerometer() {
        // Re-initialising the estimator drops data from a previous run. The running flag is set
        // only when registration succeeds, so a failed attempt is retried on the next call.
        if (!mSensorsData.mAccelerometerSensorRunning) {
            mMobilityEstimation.init();
            mSensorsData.mSensorManager = (SensorManager) myContext.getSystemService(Context.SENSOR_SERVICE);
            // if we can't access the sensor then exit
            Sensor sensor = mSensorsData.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // SENSOR_DELAY_NORMAL sets the raw rate; the listener then thins the samples to
                // about one per 200 ms.
                boolean accel = mSensorsData.mSensorManager.registerListener(mSensorsData.mAccelerometerEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                // if not success then exit
                if (accel) {
                    mSensorsData.mAccelerometerSensorRunning = true;
                }
            }
        }
    }

    // Stop Accelerometer updates
    private static void stopAccelerometer() {
        // Stopping also resets the estimator, the algorithm's drive counter and the measured
        // sample rate, so the next start measures afresh.
        if (mSensorsData.mAccelerometerSensorRunning) {
            mSensorsData.mSensorManager.unregisterListener(mSensorsData.mAccelerometerEventListener);
            mSensorsData.mAccelerometerSensorRunning = false;
            mMobilityEstimation.init();
            mMainAlgorithm.mDriveCounter = 0;
            mSensorsData.mSampleRateAcc = 0;
        }
    }

    // Activate <fine> GPS provider
    private static void activateGPS() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activateGPS enter");
        // 0 ms and 0 m request every GPS update. Exceptions are swallowed and leave the flag
        // false, so a later loop tries again.
        if (!mSensorsData.mLocationManagerRunning) {
                try {
                    mSensorsData.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, mSensorsData.mGpsListener);
                    mSensorsData.mLocationManager.addGpsStatusListener(mSensorsData.mGpsStatusListener);
                    playSound(SOUND_GPS);
                    mSensorsData.mLocationManagerRunning = true;
                    mSensorsData.mGpsLockedNotified = 0;
                    // The start time feeds the fix-time text in the debug UI and the GPS on-time
                    // that stopGPS adds up.
                    mSensorsData.mGpsStartTime = SystemClock.elapsedRealtime();
                } catch (Exception e) {}
            }
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activateGPS exit");
    }
    // find out if a provider is present
    private static Boolean isProviderExist(String Provider) {
        // Compares the name of each listed provider with the wanted one; providers that cannot be
        // looked up are skipped.
        List<String> providers = mSensorsData.mLocationManager.getAllProviders();
        for (String p : providers) {
            LocationProvider info = mSensorsData.mLocationManager.getProvider(p);
            if (info == null)
                continue;
            if (info.getName().equals(Provider))
                return true;
        }
        return false;
    }

    // Stop GPS
    private static void stopGPS() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " stopGPS enter");
        if (mSensorsData.mLocationManagerRunning) {
            mSensorsData.mLocationManager.removeUpdates(mSensorsData.mGpsListener);
            mSensorsData.mLocationManager.removeGpsStatusListener(mSensorsData.mGpsStatusListener);
            mSensorsData.mLocationManagerRunning = false;
            playSound(SOUND_GPS);
            // GPS on-time accumulates in milliseconds and is reported and cleared with each
            // keep-alive.
            mStateData.mTotalGpsTime += SystemClock.elapsedRealtime() - mSensorsData.mGpsStartTime;
            mSensorsData.mSatellitesNum = 0;
        }
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " stopGPS exit");
    }

    // Activate Passive provider
    private static void activatePassive() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activatePassive enter");
        if (!mSensorsData.mPassiveLocationRunning) {
                try {
                    // The passive provider delivers positions requested by other apps without
                    // turning on any receiver here. mPassiveListener forwards them to the GPS and
                    // cell listeners.
                    mSensorsData.mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mSensorsData.mPassiveListener);
                    mSensorsData.mPassiveLocationRunning = true;
                } catch (Exception e) {}
        }
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activatePassive exit");
    }

    // Stop Passive provider
    private static void stopPassive() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " stopPassive enter");
        if (mSensorsData.mPassiveLocationRunning) {
            // detach passive listener
            mSensorsData.mLocationManager.removeUpdates(mSensorsData.mPassiveListener);
            mSensorsData.mPassiveLocationRunning = false;
        }
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " stopPassive exit");
    }

    // Activate <coarse> Network location provider
    private static void activateNetLocation() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activateNetLocation enter");
        if (!mSensorsData.mNetworkLocatioRunning) {
                try {
                // The interval is converted from seconds to milliseconds and the minimum distance
                // is in metres; both come from server settings.
                mSensorsData.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mStateData.mNetworkLocationInterval * 1000L, mStateData.mNetworkLocationDistance, mSensorsData.mCellListener);
                mSensorsData.mNetworkLocatioRunning = true;
            } catch (Exception e) {}
        }
        // Refreshed on every call, even when the listener is already running, which postpones
        // stopNetLocation's ten-minute limit. For example, after activations at minute 0 and
        // minute 8, the listener can stop only after minute 18.
        mSensorsData.mLastNetActivation = SystemClock.elapsedRealtime();
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activateNetLocation exit");
    }

    // Stop <coarse> ( Network ) provider
    // Stop Network Location Updates
    private static void stopNetLocation() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " stopNetLocation enter");
        // stop it after 10 min from last activation
        if (mSensorsData.mNetworkLocatioRunning && (mSensorsData.mLastNetActivation + 10 * 60 * 1000) < SystemClock.elapsedRealtime()) {
            mSensorsData.mLocationManager.removeUpdates(mSensorsData.mCellListener);
            mSensorsData.mNetworkLocatioRunning = false;
        }
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " stopNetLocation exit");
    }

    /**
     * Decides from connection history whether a headset-class device is the car: the share of its
     * connected time spent driving, in whole percent, must be 50 or more. An empty name or a name
     * never seen before returns false. A car match also records mLastCarBt and marks a car
     * Bluetooth as present.
     */
    private boolean CheckBt(String name) {
        int len  = name.length();
        if(len <= 0)
            return false;

        // Only the first four characters of the name go into the debug label.
        if(len > 4)
            len = 4;

        if(BtTotalTimeMap.containsKey(name)) {
            long[] total = BtTotalTimeMap.get(name);
            long[] drive = {0};
            if(BtDriveTimeMap.containsKey(name))
                drive = BtDriveTimeMap.get(name);

            int score = 0;
            // Integer percent of drive time over total time. For example, 420000 ms of driving out
            // of 600000 ms connected gives 70, which is a car, while zero drive time gives 0.
            if(total[0] > 0 && drive[0] > 0)
               score = (int)(100*drive[0]/total[0]);

            if(score < 50)
                mCurrentBt = "Personal " + score + " " + name.substring(0,len);
            else {
                mCurrentBt = "Car " + score + " " + name.substring(0,len);
                mStateData.mLastCarBt = name;
                mStateData.mCarBlueToothPresents = 1;
                return true;
            }
        }
        else
            mCurrentBt = "Unknown BT " + name.substring(0, len);

         return false;
    }


    /**
     * Creates every receiver and listener object. It must run before registerReceivers and before
     * any activate method, because those pass these objects to the system.
     */
    private void initListeners ()
    {
        if (((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
            Log.i("FenronorPD", getClass ().getName () + " initListeners enter");
        }

        // On connect, remembers the device as the candidate for time tracking. Car audio and
        // hands-free classes count as the car at once, while headset, headphone and miscellaneous
        // classes are judged by CheckBt. A class not listed leaves mBtConnected as it was, and a
        // loop starts only when the flag ends up true.
        mSensorsData.mBtConnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                long startTime = System.nanoTime();

                if (intent != null) {
                    BluetoothDevice Device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (Device != null) {
                        BluetoothClass Class = Device.getBluetoothClass();
                        String BtName = Device.getName();
                        // Falls back to the hardware address and then to a fixed text, so later
                        // name comparisons never see null.
                        if (BtName == null) {
                            BtName = Device.getAddress();
                            if (BtName == null) {
                                BtName = "ERROR get BT name";
                            }
                        }
                        if (Class != null) {
                            int DeviceClass = Class.getDeviceClass();

                            mBtCandidate = BtName;
                            mBtConnectTime = SystemClock.elapsedRealtime();
                            mBtDriveDetect = false;

                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                                mSensorsData.mBtConnected = true;
                                mStateData.mCarBlueToothPresents = 1;
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  CAR_AUDIO connected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                if (BtName != null) {
                                    mCurrentBt = "CAR_AUDIO " + BtName;
                                }
                            }
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                                mSensorsData.mBtConnected = true;
                                mStateData.mCarBlueToothPresents = 1;
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  HANDSFREE connected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                if (BtName != null) {
                                    mCurrentBt = "HANDSFREE " + BtName;
                                }
                            }
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  HEADSET connected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                if (BtName != null) {
                                    mSensorsData.mBtConnected = CheckBt (BtName);
                                }
                            }
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  HEADPHONES connected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                if (BtName != null) {
                                    mSensorsData.mBtConnected = CheckBt (BtName);
                                }
                            }
                            if (DeviceClass == BluetoothClass.Device.Major.MISC) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  UNKNOWN connected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                if (BtName != null) {
                                    mSensorsData.mBtConnected = CheckBt (BtName);
                                }
                            }
                        }
                    }
                    // Runs a loop with the BtConnected caller whenever the flag is true after this
                    // event, including when it was already true before.
                    if (mSensorsData.mBtConnected) {
                        if (DEBUG_DESTINATION && !mStateData.navigatorWasLaunched) {
                            launchNavigators();
                        }
                        startMainLoop (BtConnected);
                    }
                }
                // CPU time is counted only while on battery, as elsewhere.
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };




        // On disconnect of the candidate device, adds the connection time to its total, and also
        // to its drive time when driving was seen during the connection; CheckBt later compares
        // the two. For example, a 20-minute connection with driving adds 1200000 ms to both maps.
        mSensorsData.mBtDisconnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                long startTime = System.nanoTime();

                if (intent != null) {
                    BluetoothDevice Device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (Device != null) {
                        BluetoothClass Class = Device.getBluetoothClass();
                        String BtName = Device.getName();
                        if (BtName == null) {
                            BtName = Device.getAddress();
                            if (BtName == null) {
                                BtName = "ERROR get BT name";
                            }
                        }
                        if (Class != null) {
                            if (BtName.equals(mBtCandidate) && mBtConnectTime > 0) {
                                long BtElapsed = SystemClock.elapsedRealtime() - mBtConnectTime;
                                // Zeroed so that a repeated disconnect event cannot add the same
                                // time twice.
                                mBtConnectTime = 0;

                                if (BtTotalTimeMap.containsKey(mBtCandidate)) {
                                    long[] BtTotalTime = BtTotalTimeMap.get(mBtCandidate);
                                    BtTotalTime [0] += BtElapsed;
                                    BtTotalTimeMap.remove(mBtCandidate);
                                    BtTotalTimeMap.put(mBtCandidate, BtTotalTime);
                                } else {
                                    long[] BtTotalTime = {BtElapsed};
                                    BtTotalTimeMap.put(mBtCandidate, BtTotalTime);
                                }

                                if (mBtDriveDetect) {
                                    if (BtDriveTimeMap.containsKey(mBtCandidate)) {
                                        long[] BtDriveTime = BtDriveTimeMap.get(mBtCandidate);
                                        BtDriveTime[0] += BtElapsed;
                                        BtDriveTimeMap.remove(mBtCandidate);
                                        BtDriveTimeMap.put(mBtCandidate, BtDriveTime);
                                    } else {
                                        long[] BtDriveTime = {BtElapsed};
                                        BtDriveTimeMap.put(mBtCandidate, BtDriveTime);
                                    }
                                }

                                mBtDriveDetect = false;
                            }
                            // Only these classes clear mBtConnected; other classes leave it
                            // unchanged.
                            int DeviceClass = Class.getDeviceClass();
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  CAR_AUDIO disconnected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                mSensorsData.mBtConnected = false;
                            }
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth HANDSFREE disconnected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                mSensorsData.mBtConnected = false;
                            }
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  HEADSET disconnected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                mSensorsData.mBtConnected = false;
                            }
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  HEADPHONES disconnected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                mSensorsData.mBtConnected = false;
                            }
                            if (DeviceClass == BluetoothClass.Device.Major.MISC) {
                                if ((mDebugMode > 0)) {
                                    Toast.makeText(
                                            MobilityService.this,
                                            "Bluetooth  UNKNOWN disconnected " + BtName,
                                            Toast.LENGTH_LONG).show();
                                }
                                mSensorsData.mBtConnected = false;
                            }
                            // The candidate is cleared on any disconnect from a device with a
                            // class, so time is tracked for one connection at a time.
                            mBtCandidate = null;
                            mCurrentBt = "none";
                        }
                    }
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };
        
        
        // Maps the battery status to the charging codes and handles going on or off the charger.
        // It keeps three drain rates in percent per hour: the average since the first drop, the
        // smallest rate between consecutive drops, and the largest rate over windows longer than
        // 12 minutes.
        mSensorsData.mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                long startTime = System.nanoTime();

                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int OldState = mStateData.mChargingState;
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        mStateData.mChargingState = 0;
                        // Charging and full reset mBatteryFirst, so the next drop starts a new
                        // measurement; full also records mLastChargedTime.
                        mStateData.mBatteryFirst = true;
                    }
                    else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                        mStateData.mChargingState = 1;
                    }
                    else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                        mStateData.mChargingState = 2;
                    }
                    else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                        mStateData.mChargingState = 3;
                        mStateData.mBatteryFirst = true;
                        mStateData.mLastChargedTime = System.currentTimeMillis();
                    }
                    else {
                        mStateData.mChargingState = 4;
                    }
                    // Going on the charger swaps the speed camera notification to its charger form
                    // and may launch navigators after an approach in the last ten minutes. It also
                    // runs a loop unless the service is in working mode 1.
                    if ((OldState != 0 && OldState != 3) &&
                            (mStateData.mChargingState == 0 || mStateData.mChargingState == 3)) {
                        replaceSpeedCamNotification (true);
                        if (((System.currentTimeMillis() - mStateData.mLastApproachTime) < 600 * 1000) && DEBUG_DESTINATION && !mStateData.navigatorWasLaunched) {
                            launchNavigators();
                        }
                        if (mStateData.mWorkingMode != 1) {
                            startMainLoop (Charger);
                        }
                    }
                    else if ((OldState == 0 || OldState == 3) && (mStateData.mChargingState != 0 && mStateData.mChargingState != 3)) {
                        replaceSpeedCamNotification (false);
                        if (mStateData.mWorkingMode != 1) {
                            startMainLoop (Charger);
                        }
                    }
                    // The level as a percentage of scale; for example, level 45 with scale 50
                    // gives 90.
                    float BatteryLevel = level * 100.0f / scale;
                    if (BatteryLevel < mStateData.mBatteryLevel) {
                        if (mStateData.mBatteryFirst) {
                            mStateData.mFirstBatteryLevel = BatteryLevel;
                            mStateData.mBatteryLevel = BatteryLevel;
                            mStateData.mBatteryLevelMax = BatteryLevel;
                            mStateData.mPrevTimeBatteryTimeMin = SystemClock.elapsedRealtime();
                            mStateData.mPrevTimeBatteryTimeMax = SystemClock.elapsedRealtime();
                            mStateData.mPrevTimeBatteryTimeAvg = SystemClock.elapsedRealtime();
                        } else {
                            // Average drain since the first level: 3600000 times the percent lost,
                            // divided by the milliseconds since then, with +1 so the divisor is
                            // never zero. For example, a fall from 80 to 78 over 7200000 ms gives
                            // about 1 percent per hour.
                            if (BatteryLevel < mStateData.mFirstBatteryLevel) {
                                float BatteryUsage = mStateData.mFirstBatteryLevel - BatteryLevel;
                                long BatteryUsageTime = SystemClock.elapsedRealtime() - mStateData.mPrevTimeBatteryTimeAvg + 1;
                                BatteryUsage = (3600000.0f * BatteryUsage) / BatteryUsageTime;
                                mStateData.mPowerConsamptionsAverage = BatteryUsage;
                            }
                        }
                        if (!mStateData.mBatteryFirst) {
                            // The rate since the previous drop. The smallest rate is kept, and a
                            // negative minimum means none has been measured yet.
                            float BatteryUsage = mStateData.mBatteryLevel - BatteryLevel;
                            long BatteryUsageTime = SystemClock.elapsedRealtime() - mStateData.mPrevTimeBatteryTimeMin + 1;
                            BatteryUsage = (3600000.0f * BatteryUsage) / BatteryUsageTime;
                            if (mStateData.mPowerConsamptionsMin > BatteryUsage || mStateData.mPowerConsamptionsMin < 0) {
                                mStateData.mPowerConsamptionsMin = BatteryUsage;
                            }
                            BatteryUsageTime = SystemClock.elapsedRealtime() - mStateData.mPrevTimeBatteryTimeMax + 1;
                            // 2 * 360 * 1000 ms is 12 minutes. The maximum rate is measured only
                            // over longer windows, and after each one the window restarts at the
                            // current level.
                            if (BatteryUsageTime > (2 * 360 * 1000)) {
                                BatteryUsage = mStateData.mBatteryLevelMax - BatteryLevel;
                                BatteryUsage = (3600000.0f * BatteryUsage) / BatteryUsageTime;
                                if (mStateData.mPowerConsamptionsMax < BatteryUsage || mStateData.mPowerConsamptionsMax < 0) {
                                    mStateData.mPowerConsamptionsMax = BatteryUsage;
                                }
                                mStateData.mPrevTimeBatteryTimeMax = SystemClock.elapsedRealtime();
                                mStateData.mBatteryLevelMax = BatteryLevel;
                            }
                        }
                        mStateData.mBatteryFirst = false;
                        mStateData.mBatteryLevel = BatteryLevel;
                        mStateData.mPrevTimeBatteryTimeMin = SystemClock.elapsedRealtime();
                    }
                    // Any rise, such as while charging, restarts all three baselines from the new
                    // level.
                    if (BatteryLevel > mStateData.mBatteryLevel) {
                        mStateData.mBatteryLevel = BatteryLevel;
                        mStateData.mBatteryLevelMax = BatteryLevel;
                        mStateData.mFirstBatteryLevel = BatteryLevel;
                        mStateData.mPrevTimeBatteryTimeMin = SystemClock.elapsedRealtime();
                        mStateData.mPrevTimeBatteryTimeMax = SystemClock.elapsedRealtime();
                        mStateData.mPrevTimeBatteryTimeAvg = SystemClock.elapsedRealtime();
                        mStateData.mBatteryFirst = true;
                    }
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };

        
        // Tracks the screen state and runs a loop on every change unless in working mode 1.
        // Turning the screen on shortly after an approach and close to the car may also launch
        // navigators.
        mSensorsData.mScreenOnReciever = new BroadcastReceiver () {
            @Override
            public void onReceive (Context context, Intent intent) {
                long startTime = System.nanoTime();

                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    mStateData.mScreenOn = true;
                    if (mStateData.mWorkingMode != 1) {
                        startMainLoop (Screen);
                    }
                    // 600 * 1000 ms is ten minutes since the last approach report; the distance is
                    // the algorithm's last known distance from the car.
                    if (((System.currentTimeMillis() - mStateData.mLastApproachTime) < 600 * 1000) &&
                            mStateData.mLastKnownDistanceFromCar < 30 && DEBUG_DESTINATION &&
                            !mStateData.navigatorWasLaunched) {
                        launchNavigators();
                    }
                }
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    mStateData.mScreenOn = false;
                    if (mStateData.mWorkingMode != 1) {
                        startMainLoop (Screen);
                    }
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };

        mSensorsData.mAirplaneModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                long startTime = System.nanoTime();

                if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                    // The state extra is true when airplane mode turns on; a missing extra reads
                    // as false.
                    mStateData.mAirplaneMode = intent.getBooleanExtra("state", false);
                    startMainLoop (airplanemode);
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };

        // Only CONNECTED and DISCONNECTED change the flag; other states leave it as it was but
        // still run a loop. While Wi-Fi is connected, chooseInterval keeps network location off.
        mSensorsData.mWifiReciever = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                long startTime = System.nanoTime();

                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        mSensorsData.mWifiConnected = true;
                        mMainAlgorithm.setWifiState (true);
                    }
                    if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        mSensorsData.mWifiConnected = false;
                        mMainAlgorithm.setWifiState (false);
                    }
                    startMainLoop (WifiChange);
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };




        mSensorsData.mPackageReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive (Context context, Intent intent) {
                long startTime = System.nanoTime();

                // Answers a query with this package's name, so other apps can address the running
                // service package.
                if (intent.getAction ().equals ("fenronor.pd.service.GET_PACKAGE_NAME")) {
                    Intent pIntent = new Intent("fenronor.pd.service.intent.PACKAGE_NAME");
                    pIntent.putExtra("Name", MobilityService.this.getPackageName());
                    myContext.sendBroadcast (pIntent);
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };

        
        // Measures the sensor's sample interval and keeps the longest gap seen. It logs raw
        // samples in debug mode and passes every mAccDrop-th sample to the estimator.
        mSensorsData.mAccelerometerEventListener = new SensorEventListener () {
            @Override
            public void onSensorChanged (SensorEvent event) {
               if (event.sensor.getType () == Sensor.TYPE_ACCELEROMETER) {
                    if (event.values.length >= 3) {
                        long startTime = System.nanoTime();

                        String Line;
                        if (((mDebugMode&MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
                            Log.i("FenronorPD", getClass ().getName () + " mAccelerometerEventListener.onSensorChanged enter ");
                        }
                        mSensorsData.mCurrentTimeAcc = SystemClock.elapsedRealtime();
                        // The first sample only sets mLastUpdateAcc; gaps are summed from then on.
                        if( mSensorsData.mLastUpdateAcc != -1 ) {
                            mSensorsData.mAccSampleRate += (mSensorsData.mCurrentTimeAcc - mSensorsData.mLastUpdateAcc);
                            mSensorsData.mSampleCountAcc++;
                        }

                        // After 20 gaps, the average gap becomes mSampleRateAcc, and mAccDrop is
                        // set from the previous average so about one sample per 200 ms reaches the
                        // estimator. 200 / OldRate is long division, so 50 ms gives 4 and 60 ms
                        // gives 3. The first window leaves the drop at 1 because OldRate is still
                        // 0.
                        if( mSensorsData.mSampleCountAcc == 20 ) {
                            long N = mSensorsData.mSampleCountAcc;

                            long OldRate = mSensorsData.mSampleRateAcc;
                            if( N > 0 ) {
                                mSensorsData.mSampleRateAcc = mSensorsData.mAccSampleRate / (N );
                            }
                            mSensorsData.mAccSampleRate = 0;
                            mSensorsData.mSampleCountAcc = 0;
                            if (OldRate > 0) {
                                mSensorsData.mAccDrop = (int) ((200 / OldRate) + 0.5);
                            }
                        }

                        // The longest gap seen between samples. Keep-alives report the
                        // accelerometer as not running in standby once this exceeds 180000 ms.
                        if( mSensorsData.mLastUpdateAcc > 0 &&
                                (mSensorsData.mCurrentTimeAcc - mSensorsData.mLastUpdateAcc) > mStateData.mAccWorkInStandby ) {
                            mStateData.mAccWorkInStandby =
                                    (mSensorsData.mCurrentTimeAcc-
                                            mSensorsData.mLastUpdateAcc);
                        }

                        mSensorsData.mLastUpdateAcc = mSensorsData.mCurrentTimeAcc;

                        mSensorsData.mAccSampleDropCtr++;
                        if ((mDebugMode & MobilityService.DEBUG_LOG_FILE) > 0) {
                            mSensorsData.mAccelX = event.values[0];
                            mSensorsData.mAccelY = event.values[1];
                            mSensorsData.mAccelZ = event.values[2];

                            Line = String.valueOf (mSensorsData.mCurrentTimeAcc);
                            Line += ",";
                            Line += String.valueOf (mSensorsData.mAccelX);
                            Line += ",";
                            Line += String.valueOf (mSensorsData.mAccelY);
                            Line += ",";
                            Line += String.valueOf (mSensorsData.mAccelZ);
                            Line += ",";
                            Line += String.valueOf (mStateData.mState);
                            Line += "\n";

                            // The raw buffer is flushed once a minute. If the writer is missing,
                            // initLogFiles is tried and that minute's lines are cleared instead of
                            // written.
                            accOrigString += Line;
                            if (System.currentTimeMillis () - mLastAccOrigTime > 60 * 1000) {
                                try {
                                    if (mLoggerData.mFastAccOrigLoggerFile != null) {
                                        mLoggerData.mFastAccOrigLoggerFile.write (accOrigString);
                                    } else {
                                        initLogFiles ();
                                    }
                                    accOrigString = "";
                                    mLastAccOrigTime = System.currentTimeMillis ();

                                } catch (IOException e) {
                                    e.printStackTrace ();
                                    mExceptions++;
                                    mExceptionStr = "mFastAccOrigLoggerFile";
                                    accOrigString = "";
                                }
                            }
                        }
                        // Downsampling: only every mAccDrop-th sample is passed to the estimator
                        if (mSensorsData.mAccSampleDropCtr >= mSensorsData.mAccDrop) {
                            mSensorsData.mAccSampleDropCtr = 0;

                            mSensorsData.mAccelX = event.values[0];
                            mSensorsData.mAccelY = event.values[1];
                            mSensorsData.mAccelZ = event.values[2];

                            if ((mDebugMode & MobilityService.DEBUG_LOG_FILE) > 0) {
                                Line = String.valueOf (mSensorsData.mCurrentTimeAcc);
                                Line += ",";
                                Line += String.valueOf (mSensorsData.mAccelX);
                                Line += ",";
                                Line += String.valueOf (mSensorsData.mAccelY);
                                Line += ",";
                                Line += String.valueOf (mSensorsData.mAccelZ);
                                Line += ",";
                                Line += String.valueOf (mStateData.mState);
                                Line += "\n";

                                accString += Line;
                                if (System.currentTimeMillis () - mLastAccTime > 60 * 1000) {
                                    try {
                                        if (mLoggerData.mFastAccLoggerFile != null) {
                                            mLoggerData.mFastAccLoggerFile.write (accString);
                                        } else {
                                            initLogFiles ();
                                        }
                                        accString = "";

                                        mLastAccTime = System.currentTimeMillis ();
                                    } catch (IOException e) {
                                        e.printStackTrace ();
                                        mExceptions++;
                                        mExceptionStr = "mFastAccLoggerFile.write";
                                        accString = "";
                                    }
                                }
                            }

                            // Only thinned samples reach the estimator, and the fast debug log
                            // above records the same thinned samples.
                            mMobilityEstimation.estimate(
                                    mSensorsData.mAccelX,
                                    mSensorsData.mAccelY,
                                    mSensorsData.mAccelZ);
                        }
                        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
                            Log.i ("FenronorPD", getClass ().getName () + " mAccelerometerEventListener.onSensorChanged exit " );
                        }
                        if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                            mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                        }
                    }
                }
            }
            @Override
            public void onAccuracyChanged (Sensor sensor, int accuracy) {

            }
       };

        mSensorsData.mPassiveListener = new LocationListener () {
            @Override
            public void onLocationChanged(Location location) {
                // Routes by provider name, so passively received positions are handled exactly
                // like ones this service requested; other providers are ignored.
                if (location.getProvider ().equalsIgnoreCase ("gps")) {
                    mSensorsData.mGpsListener.onLocationChanged (location);
                }
                else if (location.getProvider ().equalsIgnoreCase ("network")) {
                    mSensorsData.mCellListener.onLocationChanged (location);
                }
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        mSensorsData.mGpsListener = new LocationListener () {
            @Override
            public void onLocationChanged (Location location) {
                long startTime = System.nanoTime();

                // Rejects zero or NaN coordinates; a missing bearing, altitude or accuracy reads
                // as 0.
                if (location.getLatitude () != 0.0 && location.getLongitude () != 0.0) {
                    if( !Double.isNaN(location.getLatitude()) &&
                            !Double.isNaN(location.getLongitude()) ) {
                        mSensorsData.mCurrLatitude = location.getLatitude ();
                        mSensorsData.mCurrLongitude = location.getLongitude ();
                        mSensorsData.mCurrSpeed = location.getSpeed();
                        mSensorsData.mCurrBearing = 0;
                        mSensorsData.mCurrAltitude = 0.0;
                        mSensorsData.mCurrAccuracy = 0.0f;
                        if (location.hasBearing()) {
                            mSensorsData.mCurrBearing = location.getBearing();
                        }
                        if (location.hasAltitude()) {
                            mSensorsData.mCurrAltitude = location.getAltitude();
                        }
                        if (location.hasAccuracy()) {
                            mSensorsData.mCurrAccuracy = location.getAccuracy();
                        }
                        // Elapsed-realtime stamp of the last GPS position. mainLoop sets isGpsFix
                        // to 1 while this stamp is less than 3000 ms old.
                        mSensorsData.mLastKnownLocationTimeMillis =
                                SystemClock.elapsedRealtime();

                        startMainLoop(GpsLocation);
                    }
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
            @Override
            public void onProviderEnabled (String provider) {
            }
            @Override
            public void onProviderDisabled (String provider) {
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        
        mSensorsData.mCellListener = new LocationListener () {
            @Override
            public void onLocationChanged (Location location) {
                long startTime = System.nanoTime();

                // Counted for every callback, including a null location, and reported and cleared
                // with each keep-alive.
                mStateData.mTotalNetLocationUpdates++;
                if (location != null) {
                    mSensorsData.mCurrCell = location;
                    startMainLoop (NetLocation);
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
            @Override
            public void onProviderEnabled (String provider) {  
            }
            @Override
            public void onProviderDisabled (String provider) {
            }
            @Override
            public void onStatusChanged (String provider, int status, Bundle extras) {   
            }
        };
        
        
        mSensorsData.mGpsStatusListener = new GpsStatus.Listener () {
            @Override
            public void onGpsStatusChanged(int event) {
                switch (event) {
                // Counts only the satellites used in the current solution. The count appears in
                // the debug fix-time text, and stopGPS resets it to 0.
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    GpsStatus status = mSensorsData.mLocationManager.getGpsStatus (null);
                    Iterable<GpsSatellite>satellites = status.getSatellites();
                    Iterator<GpsSatellite>satI = satellites.iterator();
                    int tempCtr = 0;
                    while( satI.hasNext() ) {
                        GpsSatellite satellite = satI.next() ;
                        if( satellite.usedInFix() ) {
                            tempCtr++;
                        }
                    }
                    mSensorsData.mSatellitesNum = tempCtr;
                    break;
                }
            }
        };

        if (((mDebugMode&MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
            Log.i("FenronorPD", getClass().getName() + " initListeners exit");
        }
    }

    /**
     * Reads the last known GPS and network positions from the enabled providers and returns null
     * when neither exists. GPS is the default choice; for example, with GPS at time 100000, a
     * network time of 104000 keeps GPS, while 106000 picks network.
     */
    private static Location GetBestLastKnownLocation() {
        Location net_loc = null;
        Location gps_loc = null;
        if (mGpsOn == true) {
            try {
                gps_loc = mSensorsData.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
        }

        if (mNetworkOn == true) {
            try {
                net_loc = mSensorsData.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
                net_loc = null;
            }
        }
        Location BestLoc = null;
        if (gps_loc != null)
            BestLoc = gps_loc;

        if (net_loc != null) {
            if (gps_loc == null)
            {
                BestLoc = net_loc;
            } else {
                // prefer the network fix only when it is more than 5 seconds newer
                if (net_loc.getTime() > (gps_loc.getTime() + 5 * 1000))
                    BestLoc = net_loc;
            }
        }
        return BestLoc;
    }

    private static void launchNavigators() {
        // The flag stops later receivers and loops from launching again until mainLoop clears it
        // on entering state 0 or on reaching walking after parking.
        launchNav();
        mStateData.navigatorWasLaunched = true;
    }

    private static void launchNav() {
        // Runs launchNavInternal on an AsyncTask thread because it may wait up to 90 seconds for
        // data and reverse geocoding.
        new launchNavigationNotif().execute(new Boolean[]{
                false});
    }

    // true if a cluster closer than 200 m to p is already in the list
    static Boolean AlreadyHere(List<PredictedCluster> DestList, PredictedCluster p) {
        // Distances here are in metres, and the scan is linear over the clusters already chosen.
        for (int j = 0; j < DestList.size(); j++) {
            double RoadDist = MainAlgorithm.getAbsDistance(DestList.get(j).getPoint(), p.getPoint());
            if (RoadDist < 200) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks up to five predicted destinations, each at least 200 m from the others. Clusters get
     * letters: C when nearer than 1000 m after subtracting the position accuracy, F when beyond
     * 300 km, and O when too old; only unlettered ones are candidates, and old ones are a
     * fallback. Without debug mode the list is replaced by the picks; in debug mode the picks are
     * inserted at the front with the originals after them. The returned letters follow the
     * original indexes.
     */
    static String[] FilterClusters(List<PredictedCluster> clusters, Boolean DebugMode) {
        List<PredictedCluster> closeClusters = new ArrayList<PredictedCluster>();
        List<PredictedCluster> oldClusters = new ArrayList<PredictedCluster>();
        Location currPos = mStateData.mUserLocation;
        String[] FilterStr = new String[clusters.size()];

        // mark clusters that are too close, too far or too old
        for (int i = 0; i < clusters.size(); i++) {
            FilterStr[i] = "";
            if (currPos != null) {
                double distance = MainAlgorithm.getAbsDistance(currPos, clusters.get(i).getPoint());
                // Accuracy is subtracted so an inaccurate position counts as closer. For example,
                // a cluster 1100 m away with 200 m accuracy counts as 900 m and is marked C.
                if (distance - currPos.getAccuracy() < 1000)
                {
                    FilterStr[i] += "C";
                }
                // skip clusters more than 300 km away from here
                if ((distance - currPos.getAccuracy()) > (100 * 3 * 1000)) {
                    FilterStr[i] += "F";
                }
            }
            if (clusters.get(i).isTooOld()) {
                FilterStr[i] += "O";
                oldClusters.add(clusters.get(i));
            }

            if (FilterStr[i].length() == 0)
                closeClusters.add(clusters.get(i));
        }
        List<PredictedCluster> TmpOutArr = new ArrayList<PredictedCluster>();
        TmpOutArr.clear();
        // pick clusters grade by grade, choosing by type and time of day
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(System.currentTimeMillis());
        int Hour = cal.get(Calendar.HOUR_OF_DAY);
        int MinGrade = 2;
        int totalResults = 5;
        // Passes over the candidates at grade 2 and above, then at grade 1 and above. Type 1 is
        // taken only while fewer than four are chosen, type 2 always, type 3 only before noon,
        // type 4 only from noon on, and types 5 and 6 always. For example, at hour 9 with grade-2
        // clusters of types 3, 4 and 2, types 3 and 2 are taken.
        while (true) // MinGrade loop
        {
            for (int j = 0; j < closeClusters.size(); j++) {

                if (closeClusters.get(j).getGrade() < MinGrade)
                    continue;

                if (TmpOutArr.size() == totalResults)
                    break;

                if ((closeClusters.get(j).getType() == 1) && (TmpOutArr.size() < (totalResults - 1))) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                }
                else if (closeClusters.get(j).getType() == 2) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                } else if (Hour < 12) {
                    if (closeClusters.get(j).getType() == 3) {
                        if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                            TmpOutArr.add(closeClusters.get(j));
                        continue;
                    }
                } else if (closeClusters.get(j).getType() == 4) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                    continue;
                }

                if (closeClusters.get(j).getType() == 5) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                } else if (closeClusters.get(j).getType() == 6) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                }
            }
            MinGrade--;
            // Stops as soon as five are chosen or grade 1 has been tried.
            if (TmpOutArr.size() >= totalResults) // we have enough results
                break;
            if (MinGrade <= 0)
                break;
        }
        // allow one cluster of type 6 per grade
        for (MinGrade = 2; MinGrade > 0; MinGrade--) {
            for (int j = 0; j < closeClusters.size(); j++) {
                if (closeClusters.get(j).getGrade() < MinGrade)
                    continue;
                if (TmpOutArr.size() >= totalResults)
                    break;

                // The inner loop stops at the first type-6 cluster of each grade, even when
                // AlreadyHere rejects it.
                if (closeClusters.get(j).getType() == 6) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                    break;
                }
            }
        }
        // fill up from oldClusters if not already there
        for (MinGrade = 3; MinGrade > 0; MinGrade--) {
            for (int j = 0; j < oldClusters.size(); j++) {
                if (oldClusters.get(j).getGrade() < MinGrade)
                    continue;
                if (TmpOutArr.size() >= totalResults)
                    break;

                // Old clusters are added from grade 3 down to grade 1 until five are chosen.
                // AlreadyHere keeps a cluster from an earlier pass from being added twice.
                if (AlreadyHere(TmpOutArr, oldClusters.get(j)) == false)
                    TmpOutArr.add(oldClusters.get(j));
            }
        }


        // In debug mode the returned letters stay aligned with the original entries, which follow
        // the picks in the list.
        if (DebugMode == false) {
            clusters.clear();
        }

        for (int j = 0; j < TmpOutArr.size(); j++) {
            clusters.add(j, TmpOutArr.get(j));
        }
        return FilterStr;
    }

    /**
     * Keeps the first of any group of clusters within 200 m of each other, in list order, and
     * replaces the list with them. The returned strings are all empty but sized to the input.
     */
    static String[] FilterDuplicates(List<PredictedCluster> clusters) {
        List<PredictedCluster> newClusters = new ArrayList<PredictedCluster>();
        String[] FilterStr = new String[clusters.size()];

        for (int i = 0; i < clusters.size(); i++) {
            FilterStr[i] = "";
            // filter already here
            if (AlreadyHere(newClusters, clusters.get(i)) == false) {
                newClusters.add(clusters.get(i));
            }
        }

        clusters.clear();

        for (int j = 0; j < newClusters.size(); j++) {
            clusters.add(j, newClusters.get(j));
        }
        return FilterStr;
    }

    /**
     * Builds the navigator notification. It needs a navigator flag, gets predicted destinations
     * when destCalc exists, filters them, fills missing addresses by reverse geocoding, and builds
     * one launch command per destination for the first set navigator flag. Only destinations with
     * a non-empty address reach the notification (id 3), which opens NavigateActivity with
     * parallel arrays.
     */
    private static void launchNavInternal() {

        String[] commands = new String[1];
        commands[0] = "";
        String[] actions = new String[1];
        actions[0] = "";

        if ((mStateData.launchTelmapOnBt == true) || (mStateData.launchWazeOnBt == true) || (mStateData.launchSygicOnBt == true)
                || (mStateData.launchNdriveOnBt == true) || (mStateData.launchGoogleOnBt == true)) {
            // everything within here
        } else // no need to do anything
        {
            return;
        }
        CharSequence contentTitle = myContext.getResources().getString(
                getResourseIdByName(myContext.getApplicationContext().getPackageName(),
                        "string", "navigate_title"));

        NotificationManager mNotificationManager = (NotificationManager) myContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The first set flag, in this fixed order, picks the icon, and the same order picks the
        // command format below.
        int icon = 0;
        if (mStateData.launchTelmapOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "telmap");
        } else if (mStateData.launchWazeOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "waze");
        } else if (mStateData.launchSygicOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "sygic");
        } else if (mStateData.launchNdriveOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "ndrive");
        } else if (mStateData.launchGoogleOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "googlenav");
        }

        CharSequence tickerText = myContext.getResources().getString(
                getResourseIdByName(myContext.getApplicationContext()
                        .getPackageName(), "string", "navigate_ticker"));
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.sound = Uri.parse("android.resource://"
                + myContext.getApplicationContext().getPackageName() + "/"
                + getResourseIdByName(
                myContext.getApplicationContext()
                        .getPackageName(), "raw", "snooze"));

        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Get Predicted Destination (or null if nothing)
        List<PredictedCluster> clusters = new ArrayList<PredictedCluster>();

        // Without destCalc the list stays empty and no notification is posted, apart from the
        // debug fallback below.
        if (destCalc != null) {
            clusters = destCalc.getAllPredictedDestinations(null, myContext);

            if (mFullList == 2) // Full List
            {
                FilterDuplicates(clusters);
            } // Filtermode = Regular
            else
                FilterClusters(clusters, ((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true));

        }
        String DebugPredStr = "DebugPrediction ";
        if (mFullList == 2)
            DebugPredStr = "DebugPrediction (full button) ";
        if (mFullList == 1)
            DebugPredStr = "DebugPrediction (regular button) ";

        // Reset here so that each debug button affects a single launch.
        mFullList = 0;

        CharSequence contentText = myContext.getResources().getString(
                getResourseIdByName(myContext.getApplicationContext()
                        .getPackageName(), "string", "navigate_body"));

        // if no places, fake
        if (clusters.size() == 0) {
            // In case this is debug build and sygic is on, Add last location as the first point so it works OK
            if (((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true)) {
                Location currPos = mStateData.mUserLocation;
                if (currPos != null) {
                    contentTitle = myContext.getResources().getString(
                            getResourseIdByName(myContext.getApplicationContext()
                                    .getPackageName(), "string", "navigate_ticker"));
                    PredictedCluster po = new PredictedCluster(new Point(currPos.getLatitude(), currPos.getLongitude()), -1, -1, false, new Timestamp(System.currentTimeMillis()), "");
                    clusters.add(po);
                }
            }
        }

        // create the intents for each starting point
        String API_COMMAND_STRING = "";
        String ACTION_STRING = "";

        String[] commands1 = new String[1];
        commands1[0] = "";
        String[] actions1 = new String[1];
        actions1[0] = "";
        String[] AddrStrings = new String[1];
        AddrStrings[0] = "";
        String[] debugStrings = new String[1];
        debugStrings[0] = "";

        if (clusters.size() > 0) {
            // The partial wake lock and the Wi-Fi lock keep the CPU and Wi-Fi up during lookups.
            // They are acquired only for clusters lacking an address and released after each
            // lookup.
            PowerManager m_pm = (PowerManager) myContext
                    .getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock m_wl = m_pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "angg_pred");
            WifiManager m_wm = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock m_wfl = m_wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");

            commands1 = new String[clusters.size()];
            actions1 = new String[clusters.size()];
            AddrStrings = new String[clusters.size()];

            String[] Lat = new String[clusters.size()];
            String[] Lon = new String[clusters.size()];
            debugStrings = new String[clusters.size()];

            for (int i = 0; i < clusters.size(); i++) {
                // For example, "32.1234567" is cut to "32.123456".
                Lat[i] = Double.toString(clusters.get(i).point.getLat());
                Lon[i] = Double.toString(clusters.get(i).point.getLon());
                // take first 9 characters only
                if (Lat[i].length() > 9)
                    Lat[i] = Lat[i].substring(0, 9);
                if (Lon[i].length() > 9)
                    Lon[i] = Lon[i].substring(0, 9);

                String add = clusters.get(i).address;
                AddrStrings[i] = "";

                if ((add == null) || (add.length() == 0)) {
                    if (m_wl.isHeld() == false)
                        m_wl.acquire();

                    if (m_wfl.isHeld() == false)
                        m_wfl.acquire();

                    // Waits up to 90000 ms for a data connection before asking for the place name.
                    GeneralUtil.WaitForDataConnection(myContext, 90000);
                    add = GeoCoder.getPlaceNameFor(myContext, clusters.get(i).point);

                    if (m_wfl.isHeld() == true)
                        m_wfl.release();

                    if (m_wl.isHeld() == true)
                        m_wl.release();

                    // no address found: in debug mode with sygic show a placeholder, otherwise leave it empty
                    if (add == null) {
                        if (((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true)) {
                            add = "No address available";
                        } else
                            add = "";
                    } else {
                        // A found address is written back into the destination histogram, so later
                        // launches need no lookup for that point.
                        if (destCalc != null) {
                            destCalc.updateDestinationHistogramAddress(clusters.get(i).point, add, myContext);
                        }
                    }
                }
                // Debug labels put the type and grade before the address, for example "1: 2, "
                // followed by the address.
                if (((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true))
                    AddrStrings[i] = String.format("%d: %d, %s", clusters.get(i).type, clusters.get(i).grade, add);
                else
                    AddrStrings[i] = String.format("%s", add);

                // Command formats per navigator, chosen by the first set flag: one is a
                // pipe-separated command string under its own scheme with a remote command action,
                // and the others are view URIs. One format lists longitude before latitude, and
                // the last two flags share a navigation URI in drive mode.
                if (mStateData.launchTelmapOnBt == true) {
                    API_COMMAND_STRING = "VERSION=5.0" + "|" + "APP_ID=AppName"
                            + "|" + "ACTION=NAVIGATE" + "|"
                            + "NAVIGATION_MODE=RT_DRIVE" + "|" + "LAT=" + Lat[i]
                            + "|" + "LON=" + Lon[i] + "|";
                    API_COMMAND_STRING = "telmap://clientapi/"
                            + Uri.parse(API_COMMAND_STRING);
                    ACTION_STRING = "remote.ACTION_REMOTE_COMMAND";
                } else if (mStateData.launchWazeOnBt == true) {
                    API_COMMAND_STRING = "waze://?ll=" + Lat[i] + ","
                            + Lon[i] + "&navigate=yes";
                    ACTION_STRING = Intent.ACTION_VIEW;
                } else if (mStateData.launchSygicOnBt == true) {
                    API_COMMAND_STRING = "http://com.sygic.aura/coordinate|"
                            + Lon[i] + "|" + Lat[i]
                            + "|drive";
                    ACTION_STRING = Intent.ACTION_VIEW;
                } else if ((mStateData.launchNdriveOnBt == true) || (mStateData.launchGoogleOnBt == true)) {
                    API_COMMAND_STRING = "google.navigation:q=" + Lat[i] + "," + Lon[i] + "&mode=d";
                    ACTION_STRING = Intent.ACTION_VIEW;
                }
                commands1[i] = API_COMMAND_STRING;
                actions1[i] = ACTION_STRING;
                // Without the navigator debug flag, the text explains the cluster type using a
                // window from one hour before to three hours after the current hour; for example,
                // at hour 14 it reads 13:00 - 17:00.
                if ((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) {
                    debugStrings[i] = clusters.get(i).toString();
                } else {
                    Calendar cal = Calendar.getInstance();
                    int ReportHour = cal.get(Calendar.HOUR_OF_DAY);
                    int ReportMin = cal.get(Calendar.MINUTE);
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is padding; for
                    // example, Tuesday (3) reads "Tuesdays".
                    final String[] daysArray = {"Sundays", "Sundays", "Mondays",
                            "Tuesdays", "Wednesdays", "Thursdays", "Fridays",
                            "Saturdays"};

                    if (clusters.get(i).getType() == 1) {
                        debugStrings[i] = "Popular destination for " + daysArray[day] + " at " + (ReportHour - 1) + ":00 - " + (ReportHour + 3) + ":00";
                    } else if (clusters.get(i).getType() == 2) {
                        debugStrings[i] = "Popular destination for all working days at " + (ReportHour - 1) + ":00 - " + (ReportHour + 3) + ":00";
                    } else if (clusters.get(i).getType() == 3) {
                        debugStrings[i] = "Popular destination for all working days between 06:00 to 12:00 ";
                    } else if (clusters.get(i).getType() == 4) {
                        debugStrings[i] = "Popular destination for all working days between 12:00 to 24:00 ";
                    } else if (clusters.get(i).getType() == 5) {
                        debugStrings[i] = "Most Popular destination for all working days at any hour";
                    } else if (clusters.get(i).getType() == 6) {
                        debugStrings[i] = "Most Popular destination for all working and weekend days at any hour";
                    }
                }
            }
        }
        // keep only clusters that have an address
        int addressCount = 0;
        int copied = 0;

        // Entries whose address stayed empty are left out, and the remaining parallel arrays are
        // compacted in order.
        for (int j = 0; j < clusters.size(); j++) {
            if (AddrStrings[j].length() > 0)
                addressCount++;
        }

        if (addressCount > 0) {
            String[] commands2 = new String[addressCount];
            String[] actions2 = new String[addressCount];
            String[] address = new String[addressCount];
            String[] debug = new String[addressCount];

            for (int j = 0; j < clusters.size(); j++) {
                if (AddrStrings[j].length() > 0) {
                    DebugPredStr += AddrStrings[j] + "; ";
                    commands2[copied] = commands1[j];
                    actions2[copied] = actions1[j];
                    address[copied] = AddrStrings[j];
                    debug[copied] = debugStrings[j];
                    copied++;
                }
            }

            SendLogToServer(DebugPredStr);

            Intent notificationIntent = new Intent(myContext
                    .getApplicationContext(), NavigateActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The four arrays share indexes, so NavigateActivity matches a command, action,
            // address and debug text by position. FLAG_UPDATE_CURRENT replaces the extras of an
            // earlier PendingIntent.
            notificationIntent.putExtra("commands", commands2);
            notificationIntent.putExtra("address", address);
            notificationIntent.putExtra("actions", actions2);
            notificationIntent.putExtra("debug", debug);
            notificationIntent.putExtra("time", System.currentTimeMillis());

            PendingIntent contentIntent = PendingIntent.getActivity(
                    myContext, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(myContext, contentTitle,
                    contentText, contentIntent);
            mNotificationManager.notify(
                    3, notification);
        } // else - none found, no notification

    }

    /**
     * Reads the GPS last known position, which may come from other apps. A newer position moving
     * faster than 6 m/s (about 21.6 km/h) while the algorithm is not in driving state turns on
     * passive listening, so those positions reach the GPS listener; passive listening stops 5
     * seconds after the last such sighting.
     */
    static void GetOtherAppsGps() {
        Location loc = null;
        try {
            loc = mSensorsData.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        if (loc != null) {
            if ((loc.getLatitude() != 0.0) && (loc.getLongitude() != 0.0) && (!Double.isNaN(loc.getLatitude())) && (!Double.isNaN(loc.getLongitude()))) {
                // first, look if the GPS showing moving and more recent than we saw before
                if ((loc.hasSpeed()) && (loc.getSpeed() > 6) && (loc.getTime() > mSensorsData.mPreviousLastKnownTime) && (mStateData.mAlgorithmState != 1)) {
                    mSensorsData.mPreviousGpsRun = SystemClock.elapsedRealtime();
                    activatePassive();
                } else {
                    // no moving GPS fix for 5 seconds: stop passive listening
                    if ((mSensorsData.mPreviousGpsRun + 5000) < SystemClock.elapsedRealtime()) {
                        stopPassive();
                    }
                }
                // Remembering the time keeps the same position from counting as new on later
                // loops.
                mSensorsData.mPreviousLastKnownTime = loc.getTime();
            }
        }
    }

    /**
     * Checks only the base activity of the top running task, by substring. An empty ParkAppName
     * matches any task.
     */
    private static boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        boolean isAppFound = false;

        if (tasks.get(0).baseActivity.toString().contains(mStateData.ParkAppName))
        {
            isAppFound = true;
        }
        return isAppFound;
    }
    /**
     * Counts separate sessions of the parking app: a sighting less than 10 seconds after the
     * previous one extends the session. For example, sightings at 0, 5 and 8 seconds count once,
     * and a sighting at 20 seconds counts a second time.
     */
    static void checkParkApp() {
        if (mStateData.AppParkNotification == true) {
            if (isAppRunning() == true) {
                if (mLastAppPark + 10000 < System.currentTimeMillis()) {
                    mParkAppUsed++;
                }
                mLastAppPark = System.currentTimeMillis();
            }
        }
    }

	/**
	 * Applies the reporter's latest server reply, which is split on "_" into optional positional
	 * fields, so only the fields present change settings. A KeepAlive reply sets the report
	 * intervals, working mode, SIM check, six server addresses, the heavy-process interval and a
	 * mode schedule. A Parked reply sets the approach, wake and network settings. Any parse error
	 * is logged to the server, and fields parsed before it keep their new values.
	 */
	private void checkReportRc() {
		String res = mReporting.getResult();
		if (res == null)
			return;
		int length = res.length();

		try {
			// For example, "KeepAlive_60_30_600_5_10_3" sets report interval 60, charger interval
			// 30, period 600, sample time 5, minimum interval 10 and working mode 3.
			if (length > 0 && (res.startsWith("Parked") || res.startsWith("KeepAlive"))) {
				mKeepAliveRc = res;
				Log.i("KeepAlive", res);
				String[] params = res.split("_");
				Log.i("KeepAlive", Integer.toString(params.length));
				if (res.startsWith("KeepAlive")) {
					// A reply ends the wait that sendKeepAlive set, which lets mainLoop's idle
					// shutdown check apply again.
					mStateData.mWaitForKeepAlive = 0;
					mKeepAliveRc = res;
					// The mode defaults to 0 when field 6 is missing, so such a reply sets working
					// mode 0, which makes the next loop stop the service.
					long mode = 0;
					if (params.length > 1)
						mStateData.mReportInterval = Integer.parseInt(params[1]);
					if (params.length > 2)
						mStateData.mChargerReportInterval = Integer.parseInt(params[2]);
					if (params.length > 3)
						mStateData.mReportPeriod = Integer.parseInt(params[3]);
					if (params.length > 4)
						mStateData.mReportSampleTime = Integer.parseInt(params[4]);
					if (params.length > 5)
						mStateData.mReportMinInterval = Integer.parseInt(params[5]);
					if (params.length > 6)
						mode = Long.valueOf(params[6]);
					if (params.length > 7)
						mStateData.mCheckSimVsNetwork = (Integer.valueOf(params[7]) == 1);
					if (params.length > 8) {
						Log.i("KeepAlive", params[8]);
						// Fields 8 to 13 repoint ServerClient at once and are saved with the
						// state, so loadServerAddresses reuses them after a restart.
						ServerClient.setPARKING_SERVER_ADDR(params[8]);
						mStateData.parkingServerAddr = params[8];
					}
					if (params.length > 9) {
						ServerClient.setKEEP_ALIVE_ADDR(params[9]);
						mStateData.keepAliveServerAddr = params[9];
					}
					if (params.length > 10) {
						ServerClient.setHYPERLOCAL_SERVER_ADDR(params[10]);
						mStateData.hyperLocalServerAddr = params[10];
					}
					if (params.length > 11) {
						ServerClient.setTEST_SERVER_ADDR(params[11]);
						mStateData.testServerAddr = params[11];
					}
					if (params.length > 12) {
						ServerClient.setPARKING_LOTS_SERVER(params[12]);
						mStateData.parkingLotsServerAddr = params[12];
					}
					if (params.length > 13) {
						ServerClient.setTRAFFIC_SERVER_ADDR(params[13]);
						mStateData.trafficServerAddr = params[13];
					}
					if (params.length > 14)
						mStateData.heavyProcessInterval = Integer.valueOf(params[14]);
					if (params.length > 15) {
						Log.i("KeepAlive", "get new modes from the server");
						// Field 15 replaces the schedule that mModeSelector.getMode consults in
						// every loop.
						this.mModeSelector = new ModeByTimeLocation(params[15]);
						mStateData.serviceModeSerial = params[15];
					}
					mStateData.mWorkingMode = mode;
					mStateData.mkeepaliveWorkingMode = mode;
					// Re-arms the alarm at the current interval and saves the state variables;
					// GeneralData's file is written by the next SaveToFile elsewhere.
					startAlarm(deepsleep, false, false);
					saveStateVariables();
				}
				if (res.startsWith("Parked")) {
					mKeepAliveRc = res;
					int Approach = 0;
					int parkingInPerimeter = 0;
					int NetworkInterval = 0;
					int NetworkDistance = 0;
					// Absent fields leave the mode, approach, perimeter and network values at 0,
					// and mode 0 then applies as for a keep-alive.
					long mode = 0;
					if (params.length > 1)
						Approach = Integer.valueOf(params[1]);
					if (params.length > 2)
						mStateData.mApproachInterval = Integer.valueOf(params[2]);
					if (params.length > 3)
						mStateData.mApproachDistance = Integer.valueOf(params[3]);
					if (params.length > 4)
						parkingInPerimeter = Integer.valueOf(params[4]);
					if (params.length > 5)
						mStateData.mApproachEnableDistance = Integer.valueOf(params[5]);
					if (params.length > 6)
						mStateData.mApproachStartHour = Integer.valueOf(params[6]);
					if (params.length > 7)
						mStateData.mApproachEndHour = Integer.valueOf(params[7]);
					if (params.length > 8)
						mode = Integer.valueOf(params[8]);
					if (params.length > 9)
						mStateData.mMaybeParkWakeInterval = Integer.valueOf(params[9]);
					if (params.length > 10)
						mStateData.mDrivingWakeInterval = Integer.valueOf(params[10]);
					if (params.length > 11)
						mStateData.mParkWakeInterval = Integer.valueOf(params[11]);
					if (params.length > 12)
						mStateData.mStillWakeInterval = Integer.valueOf(params[12]);
					if (params.length > 13)
						mStateData.mMovingWakeInterval = Integer.valueOf(params[13]);
					if (params.length > 14)
						NetworkInterval = Integer.valueOf(params[14]);
					if (params.length > 15)
						NetworkDistance = Integer.valueOf(params[15]);
					if (params.length > 16)
						mStateData.mEnableApproachreport = Integer.valueOf(params[16]);
					if (params.length > 17)
						mStateData.mLocationBufferSize = Integer.valueOf(params[17]);
					if (params.length > 18)
						mStateData.mAccelerometerInterval = Integer.valueOf(params[18]);
					if (params.length > 19)
						mStateData.mDriveChargeInterval = Integer.valueOf(params[19]);
					mStateData.mWorkingMode = mode;
					startAlarm(deepsleep, false, false);
					// Approach settings apply only for an approach flag of 0 or 1, an interval
					// from 1 to 599 and a distance from 0 to 999. With DEBUG_DESTINATION, any set
					// navigator flag also enables approach.
					if ((Approach == 1 || Approach == 0) && mStateData.mApproachInterval < 600
							&& mStateData.mApproachInterval > 0 && mStateData.mApproachDistance < 1000
							&& mStateData.mApproachDistance >= 0) {
						if (DEBUG_DESTINATION)
							mMainAlgorithm.setApproach(Approach == 1 || mStateData.launchWazeOnBt
									|| mStateData.launchTelmapOnBt || mStateData.launchSygicOnBt
									|| mStateData.launchNdriveOnBt || mStateData.launchGoogleOnBt);
						else
							mMainAlgorithm.setApproach(Approach == 1);
						mMainAlgorithm.setApproachDistance((int) mStateData.mApproachDistance);
					}
					// New network values restart a running listener. stopNetLocation removes it
					// only ten minutes after its last activation, though; until then
					// activateNetLocation finds it still running and the new values wait.
					if (NetworkInterval != mStateData.mNetworkLocationInterval
							|| NetworkDistance != mStateData.mNetworkLocationDistance) {
						mStateData.mNetworkLocationInterval = NetworkInterval;
						mStateData.mNetworkLocationDistance = NetworkDistance;
						if (mSensorsData.mNetworkLocatioRunning == true) {
							stopNetLocation();
							activateNetLocation();
						}
					}
					// A perimeter flag of 1 broadcasts the stored spot and the parking duration to
					// other apps.
					if (parkingInPerimeter == 1) {
						Intent parkIntent = new Intent(FENRONOR_PERIMETER_PARKING);
						if (parkIntent != null) {
							parkIntent.putExtra("Lat", mStateData.mParkingSpotLat);
							parkIntent.putExtra("Long", mStateData.mParkingSpotLong);
							parkIntent.putExtra("Accuracy", (float) mStateData.mParkingSpotAccuracy);
							parkIntent.putExtra("Duration",
									(System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
							myContext.sendBroadcast(parkIntent);
						}
					}
				}
			}
		} catch (Exception exc) {
			new LogToServer().execute("Exception in checkReportRc, res=" + res + " Exception="
					+ exc.toString());
		}
	}

	/***************************\
	 * Service life function
	 ****************************/

	/* Send keepAlive packet to server */
	private static void keepAlive() {
		// Schedules one keep-alive a day. With no time set, or a time more than two days ahead, it
		// sends now and picks a random time within the next 24 hours, so the daily send time
		// differs between devices. Once that time passes, it sends and moves the time on by
		// exactly 24 hours; for example, a first call sends and schedules now + 7 h, and seven
		// hours later it sends and schedules +24 h.
		if (mStateData.keepAliveTime == 0 || mStateData.keepAliveTime > System.currentTimeMillis() + 86400000L * 2) {
			Random r = new Random();
			mStateData.keepAliveTime = r.nextInt(24 * 3600 * 1000) - 1;
			mStateData.keepAliveTime += System.currentTimeMillis();
			WriteLongToPreferences("keepAliveTime", mStateData.keepAliveTime);
			sendKeepAlive();
		}
		if (mStateData.keepAliveTime < System.currentTimeMillis()) {
			sendKeepAlive();
			mStateData.keepAliveTime = System.currentTimeMillis() + 86400000L;
			WriteLongToPreferences("keepAliveTime", mStateData.keepAliveTime);
		}
	}

	/* Picks the sensors to run and the wake-up interval for the current state */
	static void chooseInterval() {
		// Works in two parts. It first switches network location and the accelerometer on or off
		// for the current state, then re-arms the wake-up at the interval for that state.
		// Re-arming happens only when deepsleep differs from that interval, or in working mode 4
		// when activity updates have not started.
		boolean IsCharging = false;
		if (mStateData.mChargingState == 0
				|| mStateData.mChargingState == 3) {
			IsCharging = true;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int currHour = cal.get(Calendar.HOUR_OF_DAY);
		int AlgState = mStateData.mAlgorithmState;
		// The approach hours include the start hour and exclude the end hour; the defaults 0 and
		// 24 cover the whole day.
		boolean isWalkingNeeded = (mMainAlgorithm.isApproaceEnabled() && currHour >= mStateData.mApproachStartHour && currHour < mStateData.mApproachEndHour);
		boolean needNetworkLocation = false;
		
    	// Network location is needed for location alerts, walking within approach hours, a driving
    	// estimate the algorithm has not yet confirmed, parking state 3, driving distance while
    	// driving, or working mode 1. It is never used while Wi-Fi is connected.
    	needNetworkLocation = !mLocationAlert.isEmpty();
    	needNetworkLocation = needNetworkLocation || (isWalkingNeeded && mStateData.mLastMobilityEstimationWalking == 1);
    	needNetworkLocation = needNetworkLocation || (mStateData.mLastMobilityEstimationDriving == 1 && mStateData.mAlgorithmState != 1);
    	needNetworkLocation = needNetworkLocation || (AlgState == 3);
    	needNetworkLocation = needNetworkLocation || (mStateData.mDrivingDistanceOn && mStateData.mAlgorithmState == 1);
    	needNetworkLocation = needNetworkLocation || (mStateData.mWorkingMode == 1);
    	needNetworkLocation = needNetworkLocation && !mSensorsData.mWifiConnected;
    	if( needNetworkLocation )
    		activateNetLocation();
    	else
    		stopNetLocation();
    	
		boolean needAcc = false;
    	// The accelerometer stays on unless the service is in working mode 1 with no active
    	// algorithm state, approach walking or Bluetooth connection.
    	needAcc = (mStateData.mWorkingMode != 1);
    	needAcc = needAcc || (AlgState == 1);
    	needAcc = needAcc || (AlgState == 2);
    	needAcc = needAcc || (AlgState == 3);
    	needAcc = needAcc || isWalkingNeeded;
    	needAcc = needAcc || (mSensorsData.mBtConnected);
    	if( !needAcc )
    		stopAccelerometer();
    	else
    		activateAccelerometer();
    	
		// Priority of the wake interval: first charging while driving without driving distance,
		// then maybe park, walking or running GPS, then driving or parking, and last the working
		// mode's still or moving interval. The first three groups use waking alarms, or activity
		// updates in mode 4.
		if (IsCharging && AlgState == 1 && mStateData.mDrivingDistanceOn == false) {
			if (deepsleep != mStateData.mDriveChargeInterval
					|| (mStateData.mWorkingMode == 4 && mSensorsData.ActivityStarted == false))
				startAlarm((int) mStateData.mDriveChargeInterval, (mStateData.mWorkingMode == 4), true);
		} else if ((isWalkingNeeded && (AlgState == 4 || AlgState == 5)) || AlgState == 2 || mSensorsData.mLocationManagerRunning) {
			if (AlgState == 2) { // maybe park
				if (deepsleep != mStateData.mMaybeParkWakeInterval
						|| (mStateData.mWorkingMode == 4 && mSensorsData.ActivityStarted == false))
					startAlarm((int) mStateData.mMaybeParkWakeInterval, (mStateData.mWorkingMode == 4), true);
			} else {
				// walking
				if (deepsleep != mStateData.mApproachInterval
						|| (mStateData.mWorkingMode == 4 && mSensorsData.ActivityStarted == false))
					startAlarm((int) mStateData.mApproachInterval, (mStateData.mWorkingMode == 4), true);
			}
		} else if (AlgState == 1 || AlgState == 3) {
			if (AlgState == 1) { // driving
				if (deepsleep != mStateData.mDrivingWakeInterval
						|| (mStateData.mWorkingMode == 4 && mSensorsData.ActivityStarted == false))
					startAlarm((int) mStateData.mDrivingWakeInterval, (mStateData.mWorkingMode == 4), true);
			} else {
				// parking
				if (deepsleep != mStateData.mParkWakeInterval
						|| (mStateData.mWorkingMode == 4 && mSensorsData.ActivityStarted == false))
					startAlarm((int) mStateData.mParkWakeInterval, (mStateData.mWorkingMode == 4), true);
			}
		} else if (mStateData.mWorkingMode == 1) {
			// Working mode 1 uses the moving interval while Bluetooth is connected or the
			// algorithm reports cell travel, and the still interval otherwise; the defaults are 30
			// and 60 seconds.
			if (!mSensorsData.mBtConnected && !(mMainAlgorithm.getCellTravel() > 0.0)) {
				if (deepsleep != mStateData.mStillWakeInterval)
					startAlarm((int) mStateData.mStillWakeInterval, false, false);
			} else if (deepsleep != mStateData.mMovingWakeInterval)
				startAlarm((int) mStateData.mMovingWakeInterval, false, false);
		} else if (mStateData.mWorkingMode == 2) {
			// Modes 2 and 3 choose by the estimator's slight movement and mode 4 by the recognised
			// activity. All of them use inexact, non-waking alarms.
			if (mMobilityEstimation.getSlightMovement() == 1) {
				if (deepsleep != mStateData.mMovingWakeInterval)
					startAlarm((int) mStateData.mMovingWakeInterval, false, false);
			} else if (deepsleep != mStateData.mStillWakeInterval)
				startAlarm((int) mStateData.mStillWakeInterval, false, false);
		} else if (mStateData.mWorkingMode == 3) {
			if (mMobilityEstimation.getSlightMovement() == 1) {
				if (deepsleep != mStateData.mMovingWakeInterval)
					startAlarm((int) mStateData.mMovingWakeInterval, false, false);
			} else if (deepsleep != mStateData.mStillWakeInterval)
				startAlarm((int) mStateData.mStillWakeInterval, false, false);
		} else if (mStateData.mWorkingMode == 4) { // activityRec
			if ( mActivityType != DetectedActivity.STILL ) { // any activity other than still
				if (deepsleep != mStateData.mMovingWakeInterval)
					startAlarm((int) mStateData.mMovingWakeInterval, false, false);
			} else {
				if (deepsleep != mStateData.mStillWakeInterval)
					startAlarm((int) mStateData.mStillWakeInterval, false, false);
			}
		}
	}

	/**
	 * Minute of the last periodic save, so periodic saves happen at most once per clock minute.
	 */
	private static int mPrefSaveMinute = -1;

	/**
	 * One full pass of the service. It counts and gates the run, applies server replies and the
	 * keep-alive schedule, refreshes the location and working mode, and shuts down in idle modes.
	 * Otherwise it runs estimation and the algorithm, handles speed cameras, GPS, state changes
	 * and reports, and ends by choosing the next interval.
	 */
	public void mainLoop() {
		long tic = System.nanoTime();

		boolean enableHeavyProcess = true;
		// Heavy work runs when mTotalLoops, before it is incremented, is a multiple of
		// heavyProcessInterval, or when the last heavy run is over five minutes old. For example,
		// with interval 4, loops 0, 4 and 8 are heavy; an interval of 0 or less makes every loop
		// heavy.
		if (mStateData.heavyProcessInterval > 0 && (mTotalLoops % mStateData.heavyProcessInterval != 0)) {
			enableHeavyProcess = false;
		}

		if (enableHeavyProcess) {
			mStateData.lastHeavyProcess = SystemClock.elapsedRealtime();
		} else if (mStateData.lastHeavyProcess + 300 * 1000 < SystemClock.elapsedRealtime()) {
			enableHeavyProcess = true;
		}

		mTotalLoops++;

		// CPU info is refreshed at most once an hour.
		if (mLastCpuCalcTime < System.currentTimeMillis() - 3600 * 1000) {
			mCpuCalc.updatePidInfo();
			mCpuCalc.updateCpuInfo();
			mLastCpuCalcTime = System.currentTimeMillis();
		}

		mLastInterval = System.currentTimeMillis() - mLastRunTime;
		mLastRunTime = System.currentTimeMillis();

		mStateData.mTotalOnTime = System.currentTimeMillis() - mRunTime;
		// Bytes and server CPU time from the reporter are added to the totals sent with the next
		// keep-alive.
		mStateData.mTotalDataSent += mReporting.getBytes();
		mStateData.mTotalServerWake += mReporting.getCpuTime();

		// mCaller must be below LastCounter here.
		MainCounter[mCaller]++;

		// Built once and kept; startActivityUpdates and stopActivityUpdates connect it when
		// needed.
		if (mStateData.mWorkingMode == 4L && mActivityRecognitionClient == null) {
			mActivityRecognitionClient = new GoogleApiClient.Builder(this).addApi(ActivityRecognition.API)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}

		// Checked until it succeeds once. Without Play Services the mode drops to 3 and the alarm
		// is re-armed as a plain alarm.
		if (mStateData.mWorkingMode == 4L && !mStateData.isPlayServicesAvailable) {
			int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(myContext);
			if (res != ConnectionResult.SUCCESS) {
				mStateData.mWorkingMode = 3;
				mSensorsData.mUserActivity = "activity disabled";

				startAlarm(deepsleep, false, false);
			} else {
				mStateData.isPlayServicesAvailable = true;
			}

		}

		// Modes above 4 are not handled here and fall back to 3.
		if (mStateData.mWorkingMode > 4) {
			mStateData.mWorkingMode = 3;
		}

		// A loop started by a car Bluetooth connection broadcasts the stored parking spot and
		// duration.
		if (mCaller == BtConnected) {
			Intent parkIntent = new Intent(FENRONOR_CAR_BT);
			if (parkIntent != null) {
				parkIntent.putExtra("Lat", mStateData.mParkingSpotLat);
				parkIntent.putExtra("Long", mStateData.mParkingSpotLong);
				parkIntent.putExtra("Accuracy", (float) mStateData.mParkingSpotAccuracy);
				parkIntent.putExtra("Duration", (System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
				myContext.sendBroadcast(parkIntent);
			}
		}
		mCaller = ServiceIntent;

		// nothing more to do once the service has expired
		if (checkExpiration(false)) {
			return;
		}

		// The last server reply is applied before keepAlive may send the next report.
		checkReportRc();
		keepAlive();

		if (enableHeavyProcess) {
			mStateData.mSimAbsent = isSimCardAbsent();
			mStateData.mAirplaneMode = isAirplaneModeOn(myContext);
		}
		
		Location lastKnown = null;
		
		// Providers are asked only on heavy loops or when no position exists yet, and a position
		// replaces the current one only when it is newer.
		if (enableHeavyProcess || mStateData.mUserLocation == null) {
			lastKnown = GetBestLastKnownLocation();
		}

		if (lastKnown != null) {
			if (mStateData.mUserLocation == null) {
				mStateData.mUserLocation = lastKnown;
			} else if (mStateData.mUserLocation.getTime() < lastKnown.getTime()) {
				mStateData.mUserLocation = lastKnown;
			}
		}

		if (mStateData.mUserLocation == null) {
			// A zero placeholder with time 0 keeps later code from seeing null, and any real
			// position is newer and replaces it.
			mStateData.mUserLocation = new Location("None");
			mStateData.mUserLocation.setAccuracy(0.0f);
			mStateData.mUserLocation.setLatitude(0.0);
			mStateData.mUserLocation.setLongitude(0.0);
			mStateData.mUserLocation.setTime(0);
			mStateData.mUserLocation.setSpeed(0.0f);
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int time = cal.get(Calendar.HOUR_OF_DAY);
		int day = cal.get(Calendar.DAY_OF_WEEK);

		// The still and moving intervals go in through the array and may come back changed by the
		// schedule for this place, day and hour.
		int[] mode = new int[2];
		mode[0] = (int) mStateData.mStillWakeInterval;
		mode[1] = (int) mStateData.mMovingWakeInterval;
		mStateData.mWorkingMode = mModeSelector.getMode(mStateData.mUserLocation.getLatitude(), mStateData.mUserLocation.getLongitude(), day, time,
				mStateData.mWorkingMode, mode);
		mStateData.mStillWakeInterval = mode[0];
		mStateData.mMovingWakeInterval = mode[1];

		// Idle shutdown applies in working mode 0, or when the SIM is missing or airplane mode is
		// on with the SIM check enabled, unless a keep-alive reply is still awaited. It saves the
		// state, ensures an hourly alarm and stops the service.
		if (mStateData.mWaitForKeepAlive == 0
				&& (mStateData.mWorkingMode == 0 || ((mStateData.mSimAbsent || mStateData.mAirplaneMode) && mStateData.mCheckSimVsNetwork))) {
			saveStateVariables();
			mPreferencesData.SaveToFile(myContext);
			if (deepsleep != 3600) {
				startAlarm(3600, false, false);
			}
			stopSelf();
		} else {
			if (!receiversRegistered) {
				registerReceivers();
			}
			// sendKeepAlive sets the wait to 5, so up to five full loops run after each keep-alive
			// even in mode 0. This gives checkReportRc a chance to read the reply.
			if (mStateData.mWaitForKeepAlive > 0) {
				mStateData.mWaitForKeepAlive--;
			}

			if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.d("MobilityPD", myContext.getClass().getName() + " mainLoop enter");
			}

			if (ENABLE_BAROMETER) {
				mBarometer.Command("START");
			}

			checkApplicationInstalled();

			// A GPS position less than 3000 ms old counts as current for this loop.
			if (SystemClock.elapsedRealtime() - mSensorsData.mLastKnownLocationTimeMillis < 3000) {
				mSensorsData.isGpsFix = 1;
			} else {
				mSensorsData.isGpsFix = 0;
			}

			// just add to list - don't report
			if (mStateData.mUserLocation != null) {
				// Stored as micro-degrees, and added only when it differs from the last entry. In
				// states 1 to 3 the list is a rolling window of mLocationBufferSize entries with
				// the oldest dropped; in other states it only grows until full. For example, with
				// size 100, the 101st driving position removes the first one.
				ParkingReporterTask.LocationStruct location = mReporting.new LocationStruct();
				location.mLat = (int) (mStateData.mUserLocation.getLatitude() * 1000000.0);
				location.mLong = (int) (mStateData.mUserLocation.getLongitude() * 1000000.0);
				location.mAccuracy = (int) mStateData.mUserLocation.getAccuracy();
				location.mSampleTime = mStateData.mUserLocation.getTime();

				if (locationData.isEmpty()) {
					locationData.add(location);
				} else {
					ParkingReporterTask.LocationStruct prevLocation = locationData.get(locationData.size() - 1);
					if (prevLocation.mLat != location.mLat || prevLocation.mLong != location.mLong) {
						if (mMainAlgorithm.getState() == 1 || mMainAlgorithm.getState() == 2 || mMainAlgorithm.getState() == 3) {
							locationData.add(location);
							if (locationData.size() > mStateData.mLocationBufferSize) {
								if (locationData.size() > 0)
									locationData.remove(0);
							}
						} else {
							if (locationData.size() < mStateData.mLocationBufferSize)
								locationData.add(location);
						}
					}

				}

				// The first position in state 2 and the first in state 3 are kept once each and
				// reported with the depart report.
				if (maybeParkFirst == null && mMainAlgorithm.getState() == 2) {
					maybeParkFirst = mReporting.new LocationStruct();
					maybeParkFirst.mLat = (int) (mStateData.mUserLocation.getLatitude() * 1000000.0);
					maybeParkFirst.mLong = (int) (mStateData.mUserLocation.getLongitude() * 1000000.0);
					maybeParkFirst.mAccuracy = (int) mStateData.mUserLocation.getAccuracy();
					maybeParkFirst.mSampleTime = mStateData.mUserLocation.getTime();
				}

				if (ParkStateLocation == null && mMainAlgorithm.getState() == 3) {
					ParkStateLocation = mReporting.new LocationStruct();
					ParkStateLocation.mLat = (int) (mStateData.mUserLocation.getLatitude() * 1000000.0);
					ParkStateLocation.mLong = (int) (mStateData.mUserLocation.getLongitude() * 1000000.0);
					ParkStateLocation.mAccuracy = (int) mStateData.mUserLocation.getAccuracy();
					ParkStateLocation.mSampleTime = mStateData.mUserLocation.getTime();
				}

				// Other apps get UPDATE_LOCATION for the first position, and afterwards only for a
				// newer position more than 10 m from the last one.
				if (mStateData.mLastUserLocation == null || (mStateData.mUserLocation.getTime() > mStateData.mLastUserLocation.getTime() && MainAlgorithm.getAbsDistance(mStateData.mUserLocation, mStateData.mLastUserLocation) > 10)) {
					Intent parkIntent = new Intent("fenronor.pd.service.intent.UPDATE_LOCATION");
					if (parkIntent != null) {
						parkIntent.putExtra("Lat", mStateData.mUserLocation.getLatitude());
						parkIntent.putExtra("Long", mStateData.mUserLocation.getLongitude());
						parkIntent.putExtra("Accuracy", mStateData.mUserLocation.getAccuracy());
						parkIntent.putExtra("Time", mStateData.mUserLocation.getTime());
						myContext.sendBroadcast(parkIntent);
					}

				}
				if (mStateData.mLastUserLocation == null) {
					// A copy, so later changes to mUserLocation do not alter the stored previous
					// position.
					mStateData.mLastUserLocation = new Location(mStateData.mUserLocation);
				} else {
					mStateData.mLastUserLocation.set(mStateData.mUserLocation);
				}
			}
			// Other apps' GPS is checked only when this service has no current GPS position, and
			// only on heavy loops.
			if (mSensorsData.isGpsFix == 0 && enableHeavyProcess) {
				GetOtherAppsGps();
			}

			// All values are read before the dec calls below change the estimator.
			int mobilityEstimationMovement = mMobilityEstimation.getMovement();
			int mobilityEstimationMovementWithoutOri = mMobilityEstimation.getMovement1();
			int mobilityEstimationDriving = mMobilityEstimation.getDriveState();
			int mobilityEstimationWalking = mMobilityEstimation.getWalkState();
			int mobilityEstimationStepCount = mMobilityEstimation.getStepCount();

			// The axis-change flag is read and then acknowledged, so it reaches the algorithm
			// once.
			mStateData.mAxisChangeDetected = mMobilityEstimation.getAxisChangeDetected();
			mMobilityEstimation.gotAxisChangeDetected();

			mMobilityEstimation.decMovement();
			mMobilityEstimation.decMovement1();
			mMobilityEstimation.decWalking();
			mMobilityEstimation.decDriving();

			boolean shouldBeCharging = false;
			// Charging states 0 and 3 count as on the charger for both flags.
			if (mStateData.mChargingState == 0 || mStateData.mChargingState == 3) {
				shouldBeCharging = true;
			}

			boolean IsCharging = false;
			if (mStateData.mChargingState == 0 || mStateData.mChargingState == 3) {
				IsCharging = true;
			}

			checkParkApp();
			if (mStateData.mWorkingMode == 4L) {
				mActivityType = mSensorsData.mMostProbableActivity;
			}

			// Runs the state machine with this loop's charger, screen, Bluetooth, estimator, GPS,
			// location and activity inputs, plus the current interval and mode.
			mMainAlgorithm.run(IsCharging, mStateData.mScreenOn, mSensorsData.mBtConnected, mobilityEstimationDriving, mobilityEstimationWalking,
					mobilityEstimationStepCount,
					mobilityEstimationMovement, mSensorsData.mCurrLatitude, mSensorsData.mCurrLongitude, mSensorsData.mCurrSpeed, mSensorsData.isGpsFix,mSensorsData.mSatsUsedInFix,
					mSensorsData.mCurrAccuracy, mMobilityEstimation.getDrivePosition(),
					mobilityEstimationMovementWithoutOri, mStateData.mUserLocation, mStateData.mAxisChangeDetected, mActivityType,
					mSensorsData.mLastMostProbableActivity, mSensorsData.mInCarProb, mSensorsData.mNewActivity, deepsleep, mStateData.mWorkingMode);

			mSensorsData.mNewActivity = false;

			// Location alerts run with the new state, the walking estimate and the last stored
			// position.
			mLocationAlert.run(mMainAlgorithm.getState(), mobilityEstimationWalking == 1 ? true : false, IsCharging, mSensorsData.mWifiConnected, mStateData.mScreenOn,
					mSensorsData.mBtConnected, mStateData.mLastUserLocation, deepsleep);

			// Speed camera detection runs only in algorithm states 1 and 2
			boolean canDetect = (mMainAlgorithm.getState() == 1
					|| mMainAlgorithm.getState() == 2 ? true
					: false);
			// If isSpeedCamAlert set && is charger present && SpeedControl is
			// available...
			canDetect = (canDetect && mStateData.isSpeedCamAlertSet && shouldBeCharging && (mSpeedControl != null) ? true
					: false);

			// Detection also needs the alert setting, the charger and a SpeedControl, on top of
			// states 1 and 2.
			boolean haveNearCamera = false;
			if (canDetect) {

				// A current GPS position is used first, and the last cell position otherwise.
				if (mSensorsData.isGpsFix == 1) {
					// Check for speed camera by gps location
					haveNearCamera = mSpeedControl.checkIfCameraNear(mSensorsData.mCurrLongitude, mSensorsData.mCurrLatitude, mSensorsData.mCurrAccuracy);
				} else if (mSensorsData.mCurrCell != null) {
					// Check for speed camera by cell location
					haveNearCamera = mSpeedControl.checkIfCameraNear(mSensorsData.mCurrCell.getLongitude(), mSensorsData.mCurrCell.getLatitude(), mSensorsData.mCurrCell.getAccuracy());
				}

				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.i("SpeedCameraDebug", "Speed camera detection loop");
					if (haveNearCamera) {
						Log.i("SpeedCameraDebug", "Speed camera near!");

					}
				}

				// Speed and bearing come only from GPS, so alerts are checked only when a current
				// GPS position exists.
				if (mSensorsData.isGpsFix == 1)
					mSpeedControl.checkAlert(myContext, mSensorsData.mCurrLongitude, mSensorsData.mCurrLatitude, (int) mSensorsData.mCurrSpeed,
							(int) mSensorsData.mCurrBearing, mStateData.isSpeedCamAlertOver);
			}// if (canDetect) {

			// Command 1 turns GPS on and command 0 turns it off; other values leave it as it is. A
			// nearby camera while charging forces GPS on.
			int GpsControl = mMainAlgorithm.getGpsControlCommand();

			// Update GPS status if speed camera nearby is detected && is
			// charger present
			if (haveNearCamera && shouldBeCharging)
				GpsControl = 1;

			if (GpsControl == 1 && mSensorsData.mLocationManagerRunning == false) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.d("MobilityPD", myContext.getClass().getName() + " mainLoop posting to main thread to activate gps");
				}
				activateGPS();
			}

			if (GpsControl == 0 && mSensorsData.mLocationManagerRunning == true) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.d("MobilityPD", myContext.getClass().getName() + " mainLoop posting to main thread to stop gps");
				}
				stopGPS();
			}

			mStateData.mAlgorithmState = mMainAlgorithm.getState();
			mStateData.mApproachingCar2 = mMainAlgorithm.getApproachingToCarState2();
			int distanceFromCar = mMainAlgorithm.getDistanceFromCar();
			mMainAlgorithm.getApproachingToCarCounter();

			boolean approachingReportEnabled = false;

			// An approach may be reported at most four times per drive (counter 0 to 3), and no
			// sooner than 180000 ms (three minutes) after the previous one. The counter returns to
			// 0 while in driving state.
			if (mStateData.mApproachingReportedCtr <= 3
					&& (mStateData.mLastApproachTime == 0 || System.currentTimeMillis() - mStateData.mLastApproachTime > 180000)) {
				approachingReportEnabled = true;
			}

			String approachReasonString = "";
			if (mStateData.mApproachingCar2 == 1 && approachingReportEnabled && !reportApproach) {

				// reportApproach is first in the reporting chain below, so it is handled in this
				// same loop.
				reportApproach = true;
				mStateData.mLastApproachTime = System.currentTimeMillis();

				if (mStateData.mScreenOn && DEBUG_DESTINATION && !mStateData.navigatorWasLaunched && mStateData.mLastKnownDistanceFromCar < 30) {
					launchNavigators();
				}

				mStateData.mApproachingReportedCtr++;
				mStateData.mDepartureCanBeReported = true;

				playSound(SOUND_APPROACH);

				int approachReason = mMainAlgorithm.getApproachReason();
				approachReasonString = "";
				if (approachReason == 0) {
					approachReasonString = "Approach";
				}
				if (approachReason == 1) {
					approachReasonString = "Near";
				}
				if (approachReason == 2) {
					approachReasonString = "Bt";
					// A Bluetooth approach pushes the counter to 4, which blocks further approach
					// reports until the next drive.
					mStateData.mApproachingReportedCtr=4;
				}

				mLoggerData.mReportString = "Approach" + approachReasonString + " Reported, ";

			}

			// The walking states re-arm the depart report for the next drive.
			if (mStateData.mAlgorithmState == 4 || mStateData.mAlgorithmState == 5) {
				mStateData.mDepartureCanBeReported = true;
				mStateData.mDepartureWasReported = false;
			}

			// Entering driving plays a sound and may launch navigators. The drive event goes out
			// only when coming from states 0, 4 or 5, not from maybe park or parking.
			if (mStateData.mAlgorithmState == 1) {
				if (mStateData.mLastAlgorithmState != 1) {
					playSound(SOUND_DEPART);
					if (DEBUG_DESTINATION && !mStateData.navigatorWasLaunched) {
						launchNavigators();
					}
					if (mStateData.mLastAlgorithmState == 4 || mStateData.mLastAlgorithmState == 5
							|| mStateData.mLastAlgorithmState == 0) {
						Intent parkIntent = new Intent(FENRONOR_DRIVE_EVENT);
						if (parkIntent != null) {
							parkIntent.putExtra("Lat", mStateData.mUserLocation.getLatitude());
							parkIntent.putExtra("Long", mStateData.mUserLocation.getLongitude());
							myContext.sendBroadcast(parkIntent);
						}
					}

				}

				// Depart is reported once per drive, only after walking or an approach made it
				// possible, and reportDepart blocks a repeat until the chain handles it.
				if (mStateData.mDepartureCanBeReported && !mStateData.mDepartureWasReported && !reportDepart) {
					reportDepart = true;
					mStateData.mDepartureWasReported = true;
					mStateData.mDepartureCanBeReported = false;

					if (AudioThread != null) {
						AP.sendFile("DEPART");
					}

					if (mParkingStatistics) {
						mParkingDB.exitParking();
					}

				}
				// Marks the current Bluetooth connection as used while driving, for the disconnect
				// receiver.
				mBtDriveDetect = true;
				mStateData.mApproachingReportedCtr = 0;// we enter driving monitoring mode so we can again report
												// approaching to the car

				if (mSensorsData.isGpsFix == 1) {
					Timestamp now = new Timestamp(System.currentTimeMillis());
					ParkingReporterTask.TrafficStruct localData = mReporting.new TrafficStruct();

					// take a traffic sample every mReportSampleTime seconds
					boolean isInPerdiodMode = (mStateData.mReportSampleTime > 0 && SystemClock.elapsedRealtime() > mStateData.mLastTrafficSample + 1000 * mStateData.mReportSampleTime - 500);
					// The 500 ms slack means a sample time of 5 already accepts a gap of 4.5 s.
					if (isInPerdiodMode) {
						mStateData.mLastTrafficSample = SystemClock.elapsedRealtime();// the last sample time is now
						localData.SampleTime = SystemClock.elapsedRealtime();// reported sample time is now
						localData.mAccuracy = mSensorsData.mCurrAccuracy;
						localData.mBearing = mSensorsData.mCurrBearing;
						localData.mSpeed = 3.6 * mSensorsData.mCurrSpeed;// kph
						localData.myTime = now.toString();
						localData.mMyLat = (int) (mSensorsData.mCurrLatitude * 1E6);
						localData.mMyLong = (int) (mSensorsData.mCurrLongitude * 1E6);

						TrafficData.add(localData);
						ParkingReporterTask.TrafficStruct oldestData = TrafficData.get(0);
						// At most the oldest sample is dropped for each new one. With a period of
						// 600 s and a sample time of 5 s, the list holds about 120 samples.
						boolean isDataOld = (mStateData.mReportPeriod > 0 && (oldestData.SampleTime + 1000 * mStateData.mReportPeriod) < (localData.SampleTime + 1000));
						if (isDataOld) {
							TrafficData.remove(0);// drop the sample older than the report period
						}
					}

					// On the charger the charger interval applies, and otherwise the normal
					// interval. Either one sets reportTraffic for the chain below.
					if (shouldBeCharging && mStateData.mChargerReportInterval > 0 && mStateData.mLastTrafficReport + 1000 * mStateData.mChargerReportInterval < SystemClock.elapsedRealtime()) {
						reportTraffic = true;
						mStateData.mLastTrafficReport = SystemClock.elapsedRealtime();
					} else if (mStateData.mReportInterval > 0 && (mStateData.mLastTrafficReport + 1000 * mStateData.mReportInterval < SystemClock.elapsedRealtime())) {
						reportTraffic = true;
						mStateData.mLastTrafficReport = SystemClock.elapsedRealtime();
					}

				}

			}

			mStateData.mLastKnownDistanceFromCar = mMainAlgorithm.getLastKnownDistanceFromCar();
			mStateData.mLastKnownNetworkDistanceFromCar = mMainAlgorithm.getLastKnownNetworkDistanceFromCar();

			mSensorsData.mGpsOnPercent = mMainAlgorithm.getGpsOnTimePercent();

			// Saves every five minutes on heavy loops and on every state change, but at most once
			// per clock minute.
			if ((mStateData.mLastKeepAliveTime + 5 * 60 * 1000 < SystemClock.elapsedRealtime() && enableHeavyProcess) || mStateData.mLastAlgorithmState != mStateData.mAlgorithmState) {
				mStateData.mLastKeepAliveTime = SystemClock.elapsedRealtime();
				cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				int ReportMinute = cal.get(Calendar.MINUTE);
				if (mPrefSaveMinute != ReportMinute) {
					if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i("service:", " saving state vars");
					}
					saveStateVariables(); // periodical save of state
					mPreferencesData.SaveToFile(myContext);
					mPrefSaveMinute = ReportMinute;
				}
			}

			// The smallest distance to the car seen in the walking states goes with the depart and
			// park distance reports; driving resets it to 1000.
			if (mStateData.mLastKnownDistanceFromCar < mStateData.mMinimalDistanceFromCar && mStateData.mAlgorithmState > 3) {
				mStateData.mMinimalDistanceFromCar = mStateData.mLastKnownDistanceFromCar;
			}
			mStateData.mParkingSpotLat = mMainAlgorithm.getParkingSpotLat();
			mStateData.mParkingSpotLong = mMainAlgorithm.getParkingSpotLong();
			mStateData.mParkingSpotAccuracy = mMainAlgorithm.getParkingAccuracy();

			// The depart copy is set to -1000 after each depart report but refilled from the
			// algorithm on the next loop.
			mStateData.mParkingSpotForDepartLat = mMainAlgorithm.getParkingSpotLat();
			mStateData.mParkingSpotForDepartLong = mMainAlgorithm.getParkingSpotLong();

			if (mMainAlgorithm.getTimeInParking() > 0) {
				mStateData.mParkingTime = mMainAlgorithm.getParkingTime();
			}
			mSensorsData.mRepGpsOnPercent = mSensorsData.mGpsOnPercent;

			// mLastAlgorithmState still holds the previous loop's state here, so this runs on the
			// first walking loop after parking.
			if (mStateData.mAlgorithmState == 4 || mStateData.mAlgorithmState == 5) {
				if (mStateData.mLastAlgorithmState == 3) {
					mStateData.navigatorWasLaunched = false;
					mStateData.mLastApproachTime = 0;
					mStateData.mParking10minLocation = null;
					mStateData.mParking20minLocation = null;
					if (!reportParking) {
						reportParking = true;
						playSound(SOUND_PARK);
						if (mParkingStatistics) {
							mParkingDB.enterParking((float) mStateData.mParkingSpotLat, (float) mStateData.mParkingSpotLong);
						}

						mLoggerData.mReportString = "Parked Reported, ";
						mParks++;

					}
				}

				if (mStateData.mUserLocation != null) {
					// Positions less than 12 minutes after parking keep replacing the 10-minute
					// location. The first position between 15 and 30 minutes becomes the 20-minute
					// location and triggers a park distance report; for example, positions at 5,
					// 11, 17 and 25 minutes keep those at 11 and 17.
					if (mStateData.mUserLocation.getTime() - mStateData.mParkingTime < 12 * 60000) { // 1000*60*12==12 minutes
						mStateData.mParking10minLocation = mStateData.mUserLocation;
					} else {
						// between 15 and 30 minutes after parking
						if (mStateData.mUserLocation.getTime() - mStateData.mParkingTime > 15 * 60000 && mStateData.mUserLocation.getTime() - mStateData.mParkingTime < 30 * 60000
								&& mStateData.mParking20minLocation == null) {
							mStateData.mParking20minLocation = mStateData.mUserLocation;
							reportParkDistance = true;
						}
					}
				}

			}

			if (mStateData.mLastAlgorithmState != mStateData.mAlgorithmState) {
				// Entering maybe park clears app usage unless the app was seen in the last five
				// minutes, and clears the first-position markers.
				if (mStateData.mAlgorithmState == 2) {
					if (ENABLE_BAROMETER) {
						mBarometer.Command("RESET");
					}
					mLastMaybeParked = System.currentTimeMillis();
					if (mLastAppPark + 300000 < mLastMaybeParked) {
						mParkAppUsed = 0;
						mLastAppPark = 0;
					}
					ParkStateLocation = null;
					maybeParkFirst = null;
				}
				if (mStateData.mAlgorithmState == 0) {
					mStateData.navigatorWasLaunched = false;
				}
				if (mStateData.mAlgorithmState == 3) {
					cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					int ReportHour = cal.get(Calendar.HOUR_OF_DAY);
					cal.get(Calendar.MINUTE);

					// The hour window includes both ends and wraps past midnight when the start is
					// after the end. For example, the defaults 6 and 10 match hours 6 to 10, and a
					// window of 22 to 6 matches 23 or 3.
					if (mStateData.ShowBabyNotification && mStateData.BabyAlertStart <= mStateData.BabyAlertEnd && mStateData.BabyAlertStart <= ReportHour
							&& mStateData.BabyAlertEnd >= ReportHour) {
						mStateData.isSnoozeOn = mStateData.SnoozeBabyNotification;
						mStateData.LastBabyAlert = System.currentTimeMillis();
						showBabyEventNotification();
					}
					if (mStateData.ShowBabyNotification && mStateData.BabyAlertStart > mStateData.BabyAlertEnd
							&& (mStateData.BabyAlertStart <= ReportHour || mStateData.BabyAlertEnd >= ReportHour)) {
						mStateData.isSnoozeOn = mStateData.SnoozeBabyNotification;
						mStateData.LastBabyAlert = System.currentTimeMillis();
						showBabyEventNotification();
					}

					if (AudioThread != null) {
						AP.sendFile("PARK");
					}
				}
			}

			// With snooze on, the baby notification repeats every 30 seconds until
			// BABY_NOTIFICATION_PRESSED turns snooze off.
			if (mStateData.isSnoozeOn && mStateData.LastBabyAlert + 30000 < System.currentTimeMillis()) {
				mStateData.LastBabyAlert = System.currentTimeMillis();
				showBabyEventNotification();
			}

			// Saved for comparison in the next loop; chooseInterval also reads both estimates.
			mStateData.mLastMobilityEstimationDriving = mobilityEstimationDriving;
			mStateData.mLastMobilityEstimationWalking = mobilityEstimationWalking;
			mStateData.mLastAlgorithmState = mStateData.mAlgorithmState;
			mStateData.mSecondsCounter++;

			if ((mDebugMode & DEBUG_LOG_FILE) > 0) {

				// One CSV line per loop, in this column order, flushed about once a minute.
				String Line = String.valueOf(mStateData.mSecondsCounter);
				Line += ",";
				Line += String.valueOf(mSensorsData.mCurrentTimeAcc);
				Line += ",";
				Line += String.valueOf(mSensorsData.mCurrLatitude);
				Line += ",";
				Line += String.valueOf(mSensorsData.mCurrLongitude);
				Line += ",";
				Line += String.valueOf(mSensorsData.mCurrSpeed);
				Line += ",";
				Line += String.valueOf(mSensorsData.isGpsFix);
				Line += ",";
				Line += String.valueOf(mSensorsData.mSatsUsedInFix);
				Line += ",";
				Line += String.valueOf(mSensorsData.mCurrBearing);
				Line += ",";
				Line += String.valueOf(mSensorsData.mCurrAccuracy);
				Line += ",";
				Line += String.valueOf(mSensorsData.mCurrAltitude);
				Line += ",";
				Line += String.valueOf(mStateData.mBatteryLevel);
				Line += ",";
				Line += String.valueOf(mStateData.mAlgorithmState);
				Line += ",";
				Line += String.valueOf(mobilityEstimationWalking);
				Line += ",";
				Line += String.valueOf(mobilityEstimationDriving);
				Line += ",";
				Line += String.valueOf(mStateData.mCellId);
				Line += ",";
				Line += String.valueOf(mStateData.mChargingState);
				Line += ",";
				Line += String.valueOf(mSensorsData.mAccelX);
				Line += ",";
				Line += String.valueOf(mSensorsData.mAccelY);
				Line += ",";
				Line += String.valueOf(mSensorsData.mAccelZ);
				Line += ",";
				Line += String.valueOf(Barometer.mAltitude);
				Line += ",";
				Line += String.valueOf(Barometer.mElevation);
				Line += ",";
				Line += String.valueOf(Barometer.mPressure);
				Line += ",";
				Line += String.valueOf(mStateData.mState);
				Line += "\n";
				secString += Line;

				if ((System.currentTimeMillis() - mLastSecTime) > 60 * 1000) {
					try {
						if (mLoggerData.mLoggerFile != null) {
							mLoggerData.mLoggerFile.write(secString);
						} else {
							initLogFiles();
						}
						mLastSecTime = System.currentTimeMillis();
						secString = "";
					} catch (IOException e) {
						e.printStackTrace();
						mExceptions++;
						mExceptionStr = "mLoggerFile.write";
					}
				}
			}

			// the reporting events

			if (reportApproach) {
				// The approach report carries "Appr" plus the reason, the current distance and the
				// stored spot.
				reportApproach = false;
				if (!TELMAP_USER) {
					mReporting.TaskUpdate("parking", "report", "Appr" + approachReasonString, distanceFromCar, (int) (mStateData.mParkingSpotLat * 1E6),
							(int) (mStateData.mParkingSpotLong * 1E6), mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);

					mReporting.ParkAppUsed(mParkAppUsed);
					mReporting.ParkPhoneUsed(mPhoneCalls);
					mReporting.ParkDuration((System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
					mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
					mReporting.run(myContext);

					Intent apprIntent = new Intent(FENRONOR_APPROACH_EVENT);
					if (apprIntent != null) {
						apprIntent.putExtra("ParkLat", mStateData.mParkingSpotLat);
						apprIntent.putExtra("ParkLong", mStateData.mParkingSpotLong);
						apprIntent.putExtra("Distance", mMainAlgorithm.getDistanceFromCar());
						apprIntent.putExtra("Lat", mSensorsData.mCurrLatitude);
						apprIntent.putExtra("Long", mSensorsData.mCurrLongitude);
						apprIntent.putExtra("Reason", mMainAlgorithm.getApproachReasonText());
						myContext.sendBroadcast(apprIntent);
					}
				}

			} else if (reportParking) {
				// Parking: an optional notification, a parking event for destination prediction,
				// and then the Parked report with the mode, lock time and payment state.
				reportParking = false;
				if (mStateData.ShowParkingNotification) {
					showParkEventNotification();
				}

				if (DEBUG_DESTINATION) {
					destCalc.addParkingEvent((int) (mStateData.mParkingSpotLat * 1E6), (int) (mStateData.mParkingSpotLong * 1E6), null, myContext);
				}

				if (!TELMAP_USER) {
					// report parked
					mReporting.TaskUpdate("parking", "report", "Parked", 0, (int) (mStateData.mParkingSpotLat * 1E6), (int) (mStateData.mParkingSpotLong * 1E6),
							mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);

					mReporting.ParkAppUsed(mParkAppUsed);
					mReporting.ParkPhoneUsed(mPhoneCalls);
					mReporting.ParkDuration((System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
					mReporting.WorkMode(mStateData.mWorkingMode, mStateData.mStillWakeInterval, mStateData.mMovingWakeInterval);
					mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
					mReporting.setLockTime(mMainAlgorithm.getLockTime());
					
					// A zero or NaN spot also sends the buffered debug lines to the server along
					// with the state.
					if(mStateData.mParkingSpotLat==0 || mStateData.mParkingSpotLong==0 || 
							Double.isNaN(mStateData.mParkingSpotLat) || Double.isNaN(mStateData.mParkingSpotLong)){
						String msg = "State: "+mStateData.mState+" Lat: "+mStateData.mParkingSpotLat+" Long: "+mStateData.mParkingSpotLong+"\n\n"+secString;
						SendLogToServer(msg);
					}					
					mReporting.run(myContext);

					Intent parkIntent = new Intent(FENRONOR_PARK_EVENT);
					if (parkIntent != null) {
						parkIntent.putExtra("Lat", mStateData.mParkingSpotLat);
						parkIntent.putExtra("Long", mStateData.mParkingSpotLong);
						parkIntent.putExtra("Accuracy", (float) mStateData.mParkingSpotAccuracy);
						parkIntent.putExtra("Duration", (System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
						parkIntent.putExtra("DriveDistance", mMainAlgorithm.getDrivingDistance());
						myContext.sendBroadcast(parkIntent);

					}
				}
			} else if (reportDepart) {
				// The depart notification, report and broadcast all use the depart copy of the
				// spot; after the report, the copy is set to -1000.
				if (mStateData.ShowDepartNotification) {
					showDepartEventNotification();
				}
				reportDepart = false;

				if (!TELMAP_USER) {
					mReporting.TaskUpdate("parking", "report", "Depart", mStateData.mMinimalDistanceFromCar, (int) (mStateData.mParkingSpotForDepartLat * 1E6),
							(int) (mStateData.mParkingSpotForDepartLong * 1E6), mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);

					mReporting.ParkAppUsed(mParkAppUsed);
					mReporting.ParkPhoneUsed(mPhoneCalls);
					mReporting.ParkDuration((System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
					mReporting.ParkDistance(mStateData.mParking10minLocation, mStateData.mParking20minLocation);
					mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
					mReporting.setLockTime(mMainAlgorithm.getLockTime());
					mReporting.WorkMode(mStateData.mWorkingMode, mStateData.mStillWakeInterval, mStateData.mMovingWakeInterval);

					// Two marker entries are appended to the trail: the first maybe-park position,
					// then the first parking position, each with all fields -1 when it was never
					// seen. Both markers are then cleared.
					if (locationData.size() > 0) {
						if (maybeParkFirst == null) {
							maybeParkFirst = mReporting.new LocationStruct();
							maybeParkFirst.mLat = -1;
							maybeParkFirst.mLong = -1;
							maybeParkFirst.mAccuracy = -1;
							maybeParkFirst.mSampleTime = -1;
						}

						locationData.add(mReporting.new LocationStruct(maybeParkFirst));

						if (ParkStateLocation == null) {
							ParkStateLocation = mReporting.new LocationStruct();
							ParkStateLocation.mLat = -1;
							ParkStateLocation.mLong = -1;
							ParkStateLocation.mAccuracy = -1;
							ParkStateLocation.mSampleTime = -1;
						}

						locationData.add(mReporting.new LocationStruct(ParkStateLocation));
						mReporting.setLocationData(locationData);

						maybeParkFirst = null;
						ParkStateLocation = null;
					}
					mReporting.run(myContext);
				}
				// The depart broadcast is sent even when reports are turned off.
				Intent departIntent = new Intent(FENRONOR_DEPART_EVENT);
				if (departIntent != null) {
					departIntent.putExtra("Lat", mStateData.mParkingSpotForDepartLat);
					departIntent.putExtra("Long", mStateData.mParkingSpotForDepartLong);
					departIntent.putExtra("Accuracy", (float) mStateData.mParkingSpotAccuracy);
					departIntent.putExtra("Duration", (System.currentTimeMillis() - mStateData.mParkingTime) / 1000);

					myContext.sendBroadcast(departIntent);
				}
				mStateData.mParkingSpotForDepartLat = -1000;
				mStateData.mParkingSpotForDepartLong = -1000;
			} else if (reportParkDistance) {
				reportParkDistance = false;
				// The park distance report carries the minimal distance and the 10- and 20-minute
				// positions.
				mReporting.TaskUpdate("ParkDist", "report", "ParkingDistance", mStateData.mMinimalDistanceFromCar, (int) (mStateData.mParkingSpotForDepartLat * 1E6),
						(int) (mStateData.mParkingSpotForDepartLong * 1E6), mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);

				mReporting.ParkDuration((System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
				mReporting.ParkDistance(mStateData.mParking10minLocation, mStateData.mParking20minLocation);
				mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
				mReporting.run(myContext);
			} else if (reportTraffic) {
				reportTraffic = false;

				// Sent only when samples exist, with the current GPS position as the report point.
				if (TrafficData.size() > 0) {
					mReporting.TaskUpdate("traffic", "report_multi", "TrafficReport", 0, (int) (mSensorsData.mCurrLatitude * 1E6), (int) (mSensorsData.mCurrLongitude * 1E6),
							mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);
					mReporting.TrafficUpdate(TrafficData);
					mReporting.run(myContext);
				}

			}

			else {
				// When nothing else is pending, an approach change is reported only if the server
				// enabled it.
				if (mMainAlgorithm.getApproachChange() == 1 && mStateData.mEnableApproachreport == 1) {
					mReporting.TaskUpdate("parking", "report", "ApproachChange", mMainAlgorithm.getLastKnownDistanceFromCar(), (int) (mMainAlgorithm.getApproachLat() * 1E6),
							(int) (mMainAlgorithm.getApproachLong() * 1E6), mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);

					mReporting.ParkAppUsed(mParkAppUsed);
					mReporting.ParkPhoneUsed(mPhoneCalls);
					mReporting.ParkDuration((System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
					mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
					mReporting.run(myContext);
				}
			}

			// Every driving loop clears the parking data and resets the minimal distance to 1000.
			if (mMainAlgorithm.getState() == 1) {
				mMainAlgorithm.resetParking();
				mLoggerData.mReportString = "";
				mStateData.mMinimalDistanceFromCar = 1000;
			}

			// Runs last, so the next wake-up follows this loop's new state.
			chooseInterval();

			if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.d("MobilityPD", myContext.getClass().getName() + " mainLoop exit");
			}
			
			
			long toc = System.nanoTime();
			// The loop time in nanoseconds is logged on every run, whatever the debug flags.
			Log.e("MobilityPD", myContext.getClass().getName() + " mainLoop exit - " + (toc-tic));
		}
	}



    /**
     * Fills the debug UI fields from the current state; getOutgoingMessage calls it for status
     * requests.
     */
    private void updateUiData() {
        mUIData.setFixTime("Fix time: -1 numSat= " + mSensorsData.mSatellitesNum);

        if ((mSensorsData.isGpsFix == 1) && (mSensorsData.mGpsLockedNotified == 0)) {
            // Whole seconds, because the division happens in long arithmetic before the
            // conversion; it is shown once per GPS session.
            double FixTime = (SystemClock.elapsedRealtime() - mSensorsData.mGpsStartTime) / 1000;
            mUIData.setFixTime("Fix time: " + String.valueOf(FixTime) + " numSat= " + mSensorsData.mSatellitesNum);
            mSensorsData.mGpsLockedNotified = 1;
        }

        // The fields are the logger version, loops since the keep-alive, the current interval, the
        // last gap in seconds, and the average seconds per loop with zero loops counted as one.
        // For example, 3600 s since mRunTime over 120 loops gives 30.
        mUIData.setVersionText(mLoggerData.getmLoggerVersion() + "-" + mTotalLoops + "-" + deepsleep + "-" + mLastInterval / 1000 + "-" + ((System.currentTimeMillis() - mRunTime) / 1000 / (mTotalLoops == 0 ? 1 : mTotalLoops)));
        mUIData.setState(mStateData.mAlgorithmState);

        String S1 = Float.toString(mStateData.mPowerConsamptionsMin);
        S1.substring(0, Math.min(4, S1.length()));

        String S2 = Float.toString(mStateData.mPowerConsamptionsMax);
        S2.substring(0, Math.min(4, S2.length()));

        String S3 = Float.toString(mStateData.mPowerConsamptionsAverage);
        S3.substring(0, Math.min(4, S3.length()));

        // The battery line shows the country and SIM check values rather than battery data.
        mUIData.setBatteryLevel("c=" + network_COUNTRY +" s=" + sim_Country + " ka=" +  mStateData.mWaitForKeepAlive + " act=" +
                mStateData.mSimAbsent + " srv=" + mStateData.mCheckSimVsNetwork + " apm=" + mStateData.mAirplaneMode);
        mUIData.setAccSampleRate(mSensorsData.mSampleRateAcc);
        mUIData.setGPSSensor(mSensorsData.mCurrLatitude, mSensorsData.mCurrLongitude, mSensorsData.mCurrSpeed);
        mUIData.setGPSSensor(mSensorsData.mCurrLatitude, mSensorsData.mCurrLongitude, mSensorsData.mCurrSpeed);
        mUIData.setDriving(mStateData.mLastMobilityEstimationDriving);
        mUIData.setDrivingCnt(" " + mMobilityEstimation.getSumDrive() + "  " + mMainAlgorithm.getDrivingCounter()+ " CT=" + (long)mMainAlgorithm.getCellTravel() + " wf=" + mMainAlgorithm.getWifiState() + " needAcc=" +  mMainAlgorithm.getNeedAcc());
        mUIData.setWalking(mStateData.mLastMobilityEstimationWalking);
        mUIData.setWalkingCnt(mMobilityEstimation.getStepCount());
        mUIData.setStallCnt("Passive= " + mSensorsData.mPassiveLocationRunning + " - driveDist=" + mMainAlgorithm.getDrivingDistance() + " - " + mStateData.mDrivingDistanceOn + " hp="  + mStateData.heavyProcessInterval);
        mUIData.setParkingSpotLat(mStateData.mParkingSpotLat);
        mUIData.setParkingSpotLong(mStateData.mParkingSpotLong);
        mUIData.setRestartCounter(mStateData.mRestartCounter);
        mUIData.setParkingTime(((System.currentTimeMillis() - mStateData.mParkingTime) / 1000));
        mUIData.setParkingAccuracy(mStateData.mParkingSpotAccuracy);
        mUIData.setDistanceFromParkingSpot(mStateData.mParkingSpotAccuracy);


        mUIData.setAlgorithmState(mMainAlgorithm.getState());
        mUIData.setApproching("Appr ctr: " + String.valueOf(mMainAlgorithm.getApproachingToCarCounter()) + " /Bar: A=" + (float)Barometer.mAltitude + " E=" +  (float)Barometer.mElevation + " P=" + (float)Barometer.mPressure);
        mUIData.setGPSTime("GPS On: " + mSensorsData.mGpsOnPercent + "% on: " + String.valueOf(mMainAlgorithm.getGpsOn()) + " off: " +  (int)mMainAlgorithm.getNextGpsOnTime1()/1000 + " lTime: " + mMainAlgorithm.getLockTime());
        mUIData.setCarDistance("still: " + mStateData.mStillWakeInterval + " wake: " + mStateData.mMovingWakeInterval + " current: " + deepsleep);
        mUIData.setAccuracyView("GPS accuracy: " + String.valueOf(mSensorsData.mCurrAccuracy) + " Park score " + mMainAlgorithm.getParkAccuracy() + " time:" + mMainAlgorithm.getParkCandidateTime1());

        mUIData.setDebugText(mLoggerData.mReportString + "MinDist: " +  String.valueOf(mStateData.mMinimalDistanceFromCar));
        SystemClock.elapsedRealtime();
        mUIData.setListenerStatus("GPS = " + mSensorsData.mLocationManagerRunning + " Network = " + mSensorsData.mNetworkLocatioRunning + " OriDrv = " + mMobilityEstimation.getDrivePosition());

        mUIData.setDrivePosition("OriDrv = " + mMobilityEstimation.getDrivePosition());
        mUIData.setChargerBt("Charger = " + ((mStateData.mChargingState == 0  || mStateData.mChargingState == 3)) +" BT=" + mSensorsData.mBtConnected + "_" + mCurrentBt);
        if (EXTERNAL_PACKAGE && PARKING_REMINDER && mDebugMode > 0) {
            checkPhoneCalls();
            mUIData.setAlgoStatus("App name: " +  mStateData.ParkAppName + " enabled: " + mStateData.AppParkNotification + " used: " + mParkAppUsed +
                    " ---  Phone: " + mStateData.ParkPhoneNumber + " enabled: " + mStateData.PhoneParkNotification + " used: " + mPhoneCalls);
        } else {
            mUIData.setAlgoStatus("mode=" + mStateData.mWorkingMode + " keepAliveRc="
                    + mKeepAliveRc + " -- " + mMainAlgorithm.getStatus() + "   Exceptions: " + mExceptions + " " + mExceptionStr + " Total trials: " + mTotalTrials + " "  + mNetworkStatus + " "  + mSensorsData.mUserActivity + " " + mModeSelector.DebugString);
        }

        mUIData.setReportInterval("Report Interval=" + mStateData.mReportInterval);
        mUIData.setChargerReportInterval("Charger Report Interval=" + mStateData.mChargerReportInterval);
        mUIData.setReportPeriod("Report Period=" + mStateData.mReportPeriod);
        mUIData.setReportSampleTime("Report Sample Time=" + mStateData.mReportSampleTime);
        mUIData.setReportMinInterval("Report Min Interval=" + mStateData.mReportMinInterval);
        mUIData.setApproachInterval("Approach Interval=" + mStateData.mApproachInterval);
        mUIData.setApproachDistance("Approach Distance=" + mStateData.mApproachDistance);
        mUIData.setApproachEnableDistance("Approach Enable Distance=" + mStateData.mApproachEnableDistance);
        mUIData.setApproachStartHour("Approach Start Hour=" + mStateData.mApproachStartHour);
        mUIData.setApproachEndHour("Approach End Hour=" + mStateData.mApproachEndHour);
        mUIData.setMaybeParkWakeInterval("Maybe Park Wake Interval=" + mStateData.mMaybeParkWakeInterval);
        mUIData.setDrivingWakeInterval("Driving Wake Interval=" + mStateData.mDrivingWakeInterval);
        mUIData.setParkWakeInterval("Park Wake Interval=" + mStateData.mParkWakeInterval);
        mUIData.setStillWakeInterval("Still Wake Interval=" + mStateData.mStillWakeInterval);
        mUIData.setMovingWakeInterval("Moving Wake Interval=" + mStateData.mMovingWakeInterval);
        mUIData.setEnableApproachReport("Enable Approach Report=" + mStateData.mEnableApproachreport);
        mUIData.setNetworkLocationInterval("Network Location Interval=" + mStateData.mNetworkLocationInterval);
        mUIData.setNetworkLocationDistance("Network Location Distance=" + mStateData.mNetworkLocationDistance);
        mUIData.setAccelerometerInterval("Accelerometer Interval=" + mStateData.mAccelerometerInterval);
        mUIData.setWakingRate("Waking Rate=" + mStateData.mDriveChargeInterval);
        // A gap over 180000 ms shows as 0.
        mUIData.setIsAccUpdate("Is Acc Update=" + (mStateData.mAccWorkInStandby > 180000 ? 0 : 1));
        mUIData.setIsbToothUpdate("Is bTooth Update=" + mStateData.mCarBlueToothPresents);
        mUIData.setGpsOnUpdate("Gps On Update=" + (mGpsOn ? 1 : 0));
        mUIData.setTimeSinceInstallUpdate("TimeSinceInstallUpdate=" + (System.currentTimeMillis()-mInstallTime));
        mUIData.setNetOnUpdate("Net On Update=" + (mNetworkOn? 1: 0));
        mUIData.setParksUpdate("Parks Update=" + mParks);
        mUIData.setWorkMode("Work Mode=" + mStateData.mWorkingMode);
        mUIData.setTrafficInterval("Traffic Interval=" + mStateData.mReportInterval);

        mUIData.setPowerConsamptionsAverage("Power Consamptions Average=" + mStateData.mPowerConsamptionsAverage);
        mUIData.setPowerConsamptionsMin("Power Consamptions Min=" + mStateData.mPowerConsamptionsMin);
        mUIData.setPowerConsamptionsMax("Power Consamptions Max=" + mStateData.mPowerConsamptionsMax);
        // CPU time is stored in nanoseconds and shown in seconds.
        mUIData.setTotalCpuTime("Total Cpu Time=" + mStateData.mTotalCpuTime/(long)1e9);
        mUIData.setTotalDataSent("Total Data Sent=" + mStateData.mTotalDataSent);
        mUIData.setTotalServerWake("Total Server Wake=" + mStateData.mTotalServerWake/1000);
        mUIData.setTotalNetLocationUpdates("Total Net Location Updates=" + mStateData.mTotalNetLocationUpdates);
        mUIData.setTotalGpsTime("Total Gps Time=" + mStateData.mTotalGpsTime);
        mUIData.setParkingServerAddr("Parking Server Addr=" + mStateData.parkingServerAddr);
        mUIData.setTestServerAddr("Crash Server Addr=" + mStateData.testServerAddr);
        mUIData.setParkingLotsServerAddr("Parking Lots Server Addr=" + mStateData.parkingLotsServerAddr);
        mUIData.setHyperLocalServerAddr("Hyper Local Server Addr=" + mStateData.hyperLocalServerAddr);
        mUIData.setKeepAliveServerAddr("Keep Alive Server Addr=" + mStateData.keepAliveServerAddr);
        mUIData.setTrafficServerAddr("TrafficServer Addr=" + mStateData.trafficServerAddr);

        mUIData.setDisableOutOfCountry("DisableOutOfCountry=" + mStateData.mCheckSimVsNetwork);
        mUIData.setHeavyRunningRate("HeavyRunningRate=" + mStateData.heavyProcessInterval);

        mUIData.setCpuStatusString(mCpuCalc.mStatusString);


        String BatteryStat = "BatteryStats" + "(" +  mStateData.mPowerConsamptionsAverage +"%) ";

        BatteryStat = BatteryStat + "-- CPU Time: " + mStateData.mTotalCpuTime/(long)1e9 + "secs" ;

        BatteryStat = BatteryStat + "-- Data sent: " + mStateData.mTotalDataSent;

        BatteryStat = BatteryStat + "-- server wakelock: " + mStateData.mTotalServerWake/1000;

        BatteryStat = BatteryStat + "-- Location updates: " + mStateData.mTotalNetLocationUpdates;

        BatteryStat = BatteryStat + "-- GPS on: " + mStateData.mTotalGpsTime/1000;

        // The counter labels follow the caller code order, from ALR for index 0 through APM for
        // index 11.
        BatteryStat = BatteryStat + "----- COUNT: " + "ALR="  +MainCounter[0] +" ACT="  +MainCounter[1] +" WRK="  +MainCounter[2] +" BT="  +MainCounter[3] +" CHR="  +MainCounter[4] +" SCR="  +MainCounter[5]
                +" WF="  +MainCounter[6] +" GPS="  +MainCounter[7] +" NET="  +MainCounter[8] +" SRV="  +MainCounter[9] +" ACC="  +MainCounter[10] +" APM="  +MainCounter[11];
        BatteryStat = BatteryStat + " --- " + "RSTRT=" + mStateData.mRestartCounter +" Kalive="+(System.currentTimeMillis()-mRunTime)/1000;

        mUIData.setBatteryStatText(BatteryStat);

    }


    /**
     * Builds a UUID from hash codes: the secure Android id fills the high half, and the device id
     * and SIM serial fill the low half. "" + null gives "null", so missing values still hash the
     * same way every time.
     */
    private String LoggerDeviceId() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i("FenronorPD", getClass().getName()+" LoggerDeviceId entry");

        if (mTelMgr == null)
            mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "";
        String tmSerial = "";
        if (mTelMgr != null) {
            tmDevice = "" + mTelMgr.getDeviceId();
            tmSerial = "" + mTelMgr.getSimSerialNumber();
        }
        String androidId = "" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i("FenronorPD", getClass().getName()+" LoggerDeviceId exit");

        return deviceId;
    }

    /**
     * Sends a keep-alive with usage totals, counters and settings, then resets those totals so
     * each keep-alive covers the time since the previous one. It also sets a five-loop wait for
     * the reply. Nothing is sent while TELMAP_USER is true.
     */
    private static void sendKeepAlive() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i("FenronorPD", myContext.getClass().getName()+" sendKeepAlive entry");

        int DistanceFromCar = mMainAlgorithm.getDistanceFromCar();
        int latt = 0;
        int lngg = 0;
        if (mStateData.mUserLocation!=null){
            latt = (int)(mStateData.mUserLocation.getLatitude()*1E6);
            lngg = (int)(mStateData.mUserLocation.getLongitude()*1E6);
        }
        // The Play Services status is reported as text, and codes not listed read "Unknown".
        int rc = GooglePlayServicesUtil.isGooglePlayServicesAvailable(myContext);
        String playServices ="Unknown";
        if (rc == ConnectionResult.SUCCESS) {
            playServices ="Success";
        } else if (rc == ConnectionResult.SERVICE_DISABLED) {
            playServices ="Disabled";
        } else if (rc == ConnectionResult.SERVICE_MISSING) {
            playServices ="Missing";
        } else if (rc == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            playServices ="Outdated";
        } else if (rc == ConnectionResult.SERVICE_INVALID) {
            playServices ="Invalid";
        }
        if (TELMAP_USER==false) {
            mReporting.TaskUpdate("parking", "keepAlive", "KeepAlive",DistanceFromCar,latt,lngg,mStateData.mParkingSpotAccuracy,mStateData.mClientVersion);
            mReporting.BatteryUseUpdate(mStateData.mPowerConsamptionsAverage,mStateData.mPowerConsamptionsMin,mStateData.mPowerConsamptionsMax);
            mReporting.IsAccUpdate((mStateData.mAccWorkInStandby > 180000 ? 0 : 1));
            mReporting.IsbToothUpdate(mStateData.mCarBlueToothPresents);
            mSensorsData.mRepGpsOnPercent = mSensorsData.mGpsOnPercent;
            mReporting.GpsOnUpdate(mSensorsData.mRepGpsOnPercent);
            mReporting.TimeSinceInstallUpdate(System.currentTimeMillis()-mInstallTime);
            mReporting.RestartsUpdate(mStateData.mRestartCounter);
            mReporting.GpsOnUpdate(mGpsOn ? 1 : 0);
            mReporting.NetOnUpdate(mNetworkOn ? 1 : 0);
            mReporting.ParksUpdate(mParks);
            mReporting.WorkMode(mStateData.mWorkingMode, mStateData.mStillWakeInterval, mStateData.mMovingWakeInterval);
            mReporting.setTrafficInterval(mStateData.mReportInterval);
            WifiManager wifi =(WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
            mReporting.setWifiState(wifi.isWifiEnabled());
            mReporting.setPlayServices(playServices);
            mReporting.setPower(mStateData.mTotalCpuTime/(long)1e9, mStateData.mTotalDataSent,
                    mStateData.mTotalServerWake/1000, mStateData.mTotalNetLocationUpdates, mStateData.mTotalGpsTime/1000);
            // Average seconds per loop, with zero loops counted as one.
            mReporting.setCount((System.currentTimeMillis() - mRunTime) / 1000 / (mTotalLoops == 0 ? 1 : mTotalLoops), mTotalLoops, MainCounter[0],MainCounter[1]);
            mStateData.mTotalCpuTime=0;
            mStateData.mTotalDataSent=0;
            mStateData.mTotalServerWake=0;
            mStateData.mTotalNetLocationUpdates=0;
            mStateData.mTotalGpsTime=0;
            mParks=0;
            Arrays.fill(MainCounter, 0);
            mTotalLoops=0;
            mRunTime = System.currentTimeMillis();
            mReporting.setCpuUsage(mCpuCalc.mSelfUsage, mCpuCalc.mCurrentCpuTime, mCpuCalc.mRank);
            mCpuCalc.clearHistory();
            // mainLoop counts this down, and checkReportRc sets it to 0 when the reply arrives.
            mStateData.mWaitForKeepAlive = 5;
            mReporting.run(myContext);
            if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.i("FenronorPD", myContext.getClass().getName()+" sendKeepAlive exit");
        }
    }

	/**
	 * Restores the state machine from GeneralData, where -1000 defaults mark missing values. It
	 * also passes mStateData's drive distance settings, so loadStateVariables must run first, as
	 * it does in onCreate.
	 */
	private void loadAlgoState()
	{
		if((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0 )
			Log.i("FenronorPD", this.getClass().getName() + " loadAlgoState entry");
		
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
		mMainAlgorithm.set_state(state, lastState, parkingSpotLat, parkingSpotLong, totalOnTime, totalGpsTime, parkingStored, 
				timeInParking, maxDistanceFromCar,WalkingWasDetected, LastKnownDistanceFromCar, LastKnownNetworkDistanceFromCar,
				TimerSinceApproach, mStateData.mDrivingDistanceOn, mStateData.mDrivingDistance, parkingSpotAccuracy, lockTime);
		
		if((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0 )
			Log.i("FenronorPD", this.getClass().getName() + " loadAlgoState exit");
	}	
	
	/**
	 * Called at the top of every onStartCommand, so ServerClient always uses the saved addresses
	 * or the defaults.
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
	

	/**
	 * Counterpart of saveStateVariables: every key read here must match the key written there.
	 * Defaults apply on a first run; for example, mRunTime and mInstallTime default to now.
	 */
	private void loadStateVariables()
	{
		/*
		 *  load state variables from a file 
		 */
		mPreferencesData.ReadFromFile(myContext);

		getIntArrayFromPreferences("MainCounter",MainCounter);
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
        // -1 in both coordinates marks a saved null location, matching what saveStateVariables
        // writes for null. Restored locations carry no time.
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
		mTotalLoops=  mPreferencesData.getInt("mTotalLoops", 0);
		mLastRunTime  = mPreferencesData.getLong("mLastRunTime", 0);
		mLastInterval = mPreferencesData.getLong("mLastInterval", 0);
		mLastAccTime=   mPreferencesData.getLong("mLastAccTime", 0);
		mLastAccOrigTime = mPreferencesData.getLong("mLastAccOrigTime", 0);
		mLastSecTime=mPreferencesData.getLong("mLastSecTime", 0);
		
		// The last car device is seeded with 1 ms in both maps, which gives a 100 percent drive
		// share, so CheckBt recognises it as the car after a restart.
		if (mStateData.mLastCarBt.length()>0)
		{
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

	/**
	 * Returns true when the stored value already equals data, and writes only when it differs.
	 */
	static private boolean WriteBooleanToPreferences(String fieldName, boolean data)
	{
		boolean bRet;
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
	
	public static boolean WriteIntToPreferences(String fieldName, int data)
	{
		boolean bRet;
		
		// A missing key reads as 0, so storing 0 under a missing key writes nothing.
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
		
		// The keys are the field name plus the index, for example MainCounter0 to MainCounter11;
		// the method always returns false.
		for (int i=0;i<data.length;i++)
		{
			 mPreferencesData.setInt(fieldName+Integer.toString(i), data[i]);
		}
				
		return bRet;
	}
	
	public static boolean getIntArrayFromPreferences(String fieldName, int[] data)
	{
		// Fills the given array in place. Its length decides how many keys are read, and missing
		// keys give 0.
		boolean bRet = false;
		// retrieve data	
		for (int i=0;i<data.length;i++)
		{
			data[i] = mPreferencesData.getInt(fieldName+Integer.toString(i), 0);
		}
		return bRet;
	}



	// ********************************************************************************************************
	// PREFERENCES & LOG
	// ********************************************************************************************************

	private static boolean WriteLongToPreferences( String name,
			long val) {

		boolean ret = false;
		// Same rule as the int helper: a missing key reads as 0, so storing 0 writes nothing.
		long stored = mPreferencesData.getLong(name, 0);
		if (stored == val)
			ret = true;
		else
			mPreferencesData.setLong(name, val);
		return ret;
	}

	private static boolean WriteFloatToPreferences( String name,
			float val) {

		boolean ret = false;
		// Always writes, and returns false.
		mPreferencesData.setFloat(name,val);
		return ret;

	}

	private static boolean WriteStringToPreferences( String name,
			String val) {

		boolean ret = false;

		String stored = mPreferencesData.getString(name, "");
		// A null value is always written.
		if (val != null && val.equals(stored))
			ret = true;
		else
			mPreferencesData.setString(name, val);
		return ret;

	}

	// saves the state from memory to preferences (nonvolatile memory)
	@SuppressWarnings("unused")
	private static void saveStateVariables() {
		// A null parking location is saved as -1 coordinates, which loadStateVariables reads back
		// as null.
		if (mStateData.mParking10minLocation != null) {
			WriteFloatToPreferences(
					"mParking10minLocationLat",
					(float) mStateData.mParking10minLocation.getLatitude());
			WriteFloatToPreferences(
					"mParking10minLocationLon",
					(float) mStateData.mParking10minLocation.getLongitude());
			WriteFloatToPreferences("mParking10minLocationAcc",
					mStateData.mParking10minLocation.getAccuracy());
		} else {
			WriteFloatToPreferences("mParking10minLocationLat", -1);
			WriteFloatToPreferences("mParking10minLocationLon", -1);
			WriteFloatToPreferences("mParking10minLocationAcc", -1);
		}

		if (mStateData.mParking20minLocation != null) {
			WriteFloatToPreferences(
					"mParking20minLocationLat",
					(float) mStateData.mParking20minLocation.getLatitude());
			WriteFloatToPreferences(
					"mParking20minLocationLon",
					(float) mStateData.mParking20minLocation.getLongitude());
			WriteFloatToPreferences("mParking20minLocationAcc",
					mStateData.mParking20minLocation.getAccuracy());
		} else {
			WriteFloatToPreferences("mParking20minLocationLat", -1);
			WriteFloatToPreferences("mParking20minLocationLon", -1);
			WriteFloatToPreferences("mParking20minLocationAcc", -1);
		}

		// The keys must match those read by loadStateVariables and loadAlgoState.
		WriteLongToPreferences("keepAliveTime", mStateData.keepAliveTime);
		WriteIntToPreferences("dataStateVarsAlgorithmState",
				mStateData.mAlgorithmState);
		WriteLongToPreferences("mRunTime", mRunTime);
		WriteIntToPreferences("mTotalLoops", mTotalLoops);
		WriteLongToPreferences("mInstallTime", mInstallTime);

		WriteIntArrayToPreferences("MainCounter", MainCounter);

		WriteIntToPreferences("dataStateVarsLastAlgorithmState",
				mStateData.mLastAlgorithmState);
		WriteFloatToPreferences("dataStateVarsParkingSpotLat",
				(float) mStateData.mParkingSpotLat);
		WriteFloatToPreferences("dataStateVarsParkingSpotLong",
				(float) mStateData.mParkingSpotLong);
		WriteIntToPreferences("dataStateVarsParkingSpotAccuracy",
				mStateData.mParkingSpotAccuracy);

		WriteBooleanToPreferences("mCheckSimVsNetwork",
				mStateData.mCheckSimVsNetwork);
		WriteIntToPreferences("mWaitForKeepAlive",
				mStateData.mWaitForKeepAlive);
		WriteLongToPreferences("dataStateVarsTotalOnTime",
				mStateData.mTotalOnTime);
		WriteLongToPreferences("dataStateVarsTotalGpsTime",
				mStateData.mTotalGpsTime);
		WriteLongToPreferences("mTotalCpuTime", mStateData.mTotalCpuTime);
		WriteLongToPreferences("mTotalServerWake", mStateData.mTotalServerWake);
		WriteLongToPreferences("mTotalNetLocationUpdates",
				mStateData.mTotalNetLocationUpdates);
		WriteLongToPreferences("mTotalDataSent", mStateData.mTotalDataSent);
		WriteLongToPreferences("mTotalCpuTime", mStateData.mTotalCpuTime);
		WriteLongToPreferences("mLastChargedTime", mStateData.mLastChargedTime);
		WriteLongToPreferences("dataStateVarsParkingTime",
				mStateData.mParkingTime);
		WriteLongToPreferences("dataStateVarsLockTime",
				mMainAlgorithm.getLockTime());
		// Read back by loadAlgoState into the state machine.
		WriteIntToPreferences("dataStateVarsParkingStored", mMainAlgorithm.getParkingStored());
		WriteBooleanToPreferences("dataStateVarsWalkingWasDetected", mMainAlgorithm.getWalkingWasDetected());
		WriteIntToPreferences("dataStateVarsTimerSinceApproach", (int) mMainAlgorithm.getTimerSinceApproach1());
		WriteIntToPreferences("dataStateVarsMaxDistanceFromCar",
				mStateData.mMaxDistanceFromCar);
		WriteIntToPreferences("dataStateVarsApproachingReportedCtr",
				mStateData.mApproachingReportedCtr);
		WriteIntToPreferences("dataStateVarsLastKnownDistanceFromCar",
				mStateData.mLastKnownDistanceFromCar);
		WriteIntToPreferences("dataStateVarsLastKnownNetworkDistanceFromCar",
				mStateData.mLastKnownNetworkDistanceFromCar);
		WriteIntToPreferences("dataStateVarsMinimalDistanceFromCar",
				mStateData.mMinimalDistanceFromCar);

		WriteLongToPreferences("mReportInterval", mStateData.mReportInterval);
		WriteLongToPreferences("mChargerReportInterval",
				mStateData.mChargerReportInterval);
		WriteLongToPreferences("mReportPeriod", mStateData.mReportPeriod);
		WriteLongToPreferences("mReportSampleTime",
				mStateData.mReportSampleTime);
		WriteLongToPreferences("mReportMinInterval",
				mStateData.mReportMinInterval);
		WriteLongToPreferences("mWorkingMode", mStateData.mWorkingMode);
		WriteLongToPreferences("mkeepaliveWorkingMode",
				mStateData.mkeepaliveWorkingMode);

		WriteIntToPreferences("heavyProcessInterval",
				mStateData.heavyProcessInterval);

		if (mStateData.serviceModeSerial != null)
			WriteStringToPreferences("serviceModeSerial",
					mStateData.serviceModeSerial);

		WriteIntToPreferences("mRestartCounter", mStateData.mRestartCounter);

		WriteIntToPreferences("mCarBlueToothPresents",
				mStateData.mCarBlueToothPresents);
		WriteFloatToPreferences("mBatteryLevel", mStateData.mBatteryLevel);

		WriteBooleanToPreferences("mIsSleepMode",
				mStateData.mIsSleepMode);
		WriteBooleanToPreferences("mAccMeasureDone",
				mStateData.mAccMeasureDone);
		WriteIntToPreferences("mAccEventCounter",
				mStateData.mAccEventCounter);
		WriteLongToPreferences("mInitAccCountTime", mStateData.mInitAccCountTime);

		// SPEED_CAM
		WriteBooleanToPreferences("speedCamAlertSet",
				mStateData.isSpeedCamAlertSet);
		WriteBooleanToPreferences("isSpeedCamNotificationOn",
				mStateData.isSpeedCamNotificationOn);
		WriteBooleanToPreferences("speedCamAlertSetOnBoot",
				mStateData.isSpeedCamAlertSetOnBoot);
		WriteBooleanToPreferences("isSpeedCamAlertOver",
				mStateData.isSpeedCamAlertOver);
		WriteStringToPreferences("speedcamFileName",
				mStateData.speedcamFileName);
		// The next onCreate compares this title to detect a version change.
		WriteStringToPreferences("versionTitle", versionTitle);
		WriteBooleanToPreferences("firstRun", mStateData.firstRun);
		WriteIntToPreferences("mParks", mParks);
		WriteLongToPreferences("mLastMaybeParked", mLastMaybeParked);
		WriteLongToPreferences("mLastParkAppBytes", mLastParkAppBytes);
		WriteIntToPreferences("mParkAppUsed", mParkAppUsed);
		WriteLongToPreferences("mLastAppPark", mLastAppPark);
		WriteStringToPreferences("SpeedCameraSound",
				mStateData.SpeedCameraSound);
		WriteStringToPreferences("ParkPhoneNumber",
				mStateData.ParkPhoneNumber);
		WriteStringToPreferences("ParkAppName", mStateData.ParkAppName);
		WriteBooleanToPreferences("AppParkNotification",
				mStateData.AppParkNotification);
		WriteBooleanToPreferences("PhoneParkNotification",
				mStateData.PhoneParkNotification);
		WriteBooleanToPreferences("ShowDepartNotification",
				mStateData.ShowDepartNotification);
		WriteBooleanToPreferences("ShowParkingNotification",
				mStateData.ShowParkingNotification);

		WriteBooleanToPreferences("ShowBabyNotification",
				mStateData.ShowBabyNotification);
		WriteBooleanToPreferences("isSnoozeOn", mStateData.isSnoozeOn);
		WriteBooleanToPreferences("SnoozeBabyNotification",
				mStateData.SnoozeBabyNotification);
		WriteIntToPreferences("BabyAlertStart", mStateData.BabyAlertStart);
		WriteIntToPreferences("BabyAlertEnd", mStateData.BabyAlertEnd);
		WriteLongToPreferences("LastBabyAlert", mStateData.LastBabyAlert);
				WriteBooleanToPreferences("ParkServiceActive",
				mStateData.ParkServiceActive);
		WriteBooleanToPreferences("ParkSrviceByIntent",
				mStateData.ParkSrviceByIntent);
		WriteBooleanToPreferences("launchTelmapOnBt",
				mStateData.launchTelmapOnBt);
		WriteBooleanToPreferences("launchNdriveOnBt",
				mStateData.launchNdriveOnBt);
		WriteBooleanToPreferences("launchGoogleOnBt",
				mStateData.launchGoogleOnBt);
		WriteBooleanToPreferences("navigatorWasLaunched",
				mStateData.navigatorWasLaunched);
		WriteBooleanToPreferences("launchWazeOnBt", mStateData.launchWazeOnBt);
		WriteBooleanToPreferences("launchSygicOnBt",
				mStateData.launchSygicOnBt);

		WriteStringToPreferences("mLastCarBt", mStateData.mLastCarBt);

		WriteStringToPreferences("mClientVersion", mStateData.mClientVersion);

		WriteLongToPreferences("mApproachInterval", mStateData.mApproachInterval);
		WriteLongToPreferences("mApproachDistance", mStateData.mApproachDistance);
		WriteLongToPreferences("mApproachEnableDistance",
				mStateData.mApproachEnableDistance);
		WriteLongToPreferences("mApproachStartHour", mStateData.mApproachStartHour);
		WriteLongToPreferences("mApproachEndHour", mStateData.mApproachEndHour);
		WriteLongToPreferences("mMaybeParkWakeInterval", mStateData.mMaybeParkWakeInterval);
		WriteLongToPreferences("mDrivingWakeInterval", mStateData.mDrivingWakeInterval);
		WriteLongToPreferences("mParkWakeInterval", mStateData.mParkWakeInterval);
		WriteLongToPreferences("mStillWakeInterval", mStateData.mStillWakeInterval);
		WriteLongToPreferences("mMovingWakeInterval", mStateData.mMovingWakeInterval);
		WriteLongToPreferences("mNetworkLocationInterval", mStateData.mNetworkLocationInterval);
		WriteLongToPreferences("mNetworkLocationDistance", mStateData.mNetworkLocationDistance);
		WriteLongToPreferences("mEnableApproachreport", mStateData.mEnableApproachreport);

		WriteIntToPreferences("mLocationBufferSize", mStateData.mLocationBufferSize);

		WriteLongToPreferences("mAccelerometerInterval", mStateData.mAccelerometerInterval);

		WriteLongToPreferences("mDriveChargeInterval", mStateData.mDriveChargeInterval);
		WriteIntToPreferences("mExceptions", mExceptions);
		WriteIntToPreferences("mTotalTrials", mTotalTrials);
		WriteIntToPreferences("mTotalLoops", mTotalLoops);
		WriteLongToPreferences("mLastRunTime", mLastRunTime);
		WriteLongToPreferences("mLastInterval", mLastInterval);
		WriteLongToPreferences("mLastAccTime", mLastAccTime);
		WriteLongToPreferences("mLastAccOrigTime", mLastAccOrigTime);
		WriteLongToPreferences("mLastSecTime", mLastSecTime);
		WriteIntToPreferences("mParkingPaymentState",
				mStateData.parkingPaymentState);
		WriteBooleanToPreferences("mDrivingDistanceOn",
				mStateData.mDrivingDistanceOn);
		WriteLongToPreferences("mDrivingDistance", mStateData.mDrivingDistance);

		WriteStringToPreferences("hyperLocalServerAddr", mStateData.hyperLocalServerAddr);
		WriteStringToPreferences("parkingServerAddr", mStateData.parkingServerAddr);
		WriteStringToPreferences("testServerAddr", mStateData.testServerAddr);
		WriteStringToPreferences("keepAliveServerAddr", mStateData.keepAliveServerAddr);
		WriteStringToPreferences("parkingLotsServerAddr", mStateData.parkingLotsServerAddr);
		WriteStringToPreferences("trafficServerAddr", mStateData.trafficServerAddr);

		if (ENABLE_BAROMETER)
			mBarometer.saveStateVariables(mPreferencesData);

	} // end saveStateVariables

	/**
	 * Posts the parking notification (id 2) unless it is suppressed. That happens when the
	 * intent-controlled park service is active, when a call to the parking number was made, or
	 * when the parking app was used, in which case usage is clamped to 1 for the depart check. A
	 * tap dials the parking number, opens the parking app, or opens an empty dialer.
	 */
	private static void showParkEventNotification() {

		if( mStateData.ParkServiceActive && mStateData.ParkSrviceByIntent)
			return;
		
		if (mStateData.PhoneParkNotification) {
			checkPhoneCalls();
			if (mPhoneCalls > 0)
				return;
		}

		if (mStateData.AppParkNotification && mParkAppUsed > 0) {
			mParkAppUsed = 1;
			return;
		}

		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i("ParkEventNotification", "show notification");

		NotificationManager mNotificationManager = (NotificationManager) myContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = getResourseIdByName(myContext.getApplicationContext()
				.getPackageName(), "drawable", "parking");
		CharSequence tickerText = "Park detected";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.sound = Uri.parse("android.resource://"
				+ myContext.getApplicationContext().getPackageName() + "/"
				+ getResourseIdByName(myContext.getApplicationContext()
						.getPackageName(), "raw", "snooze"));
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Context context = myContext;

		CharSequence contentTitle = context.getResources().getString(
				getResourseIdByName(myContext.getApplicationContext()
						.getPackageName(), "string", "parking"));
		Calendar cal = Calendar.getInstance();
		String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
		String minute = "" + cal.get(Calendar.MINUTE);
		// Zero-pads both parts, so 9:05 shows as 09:05.
		if (hour.length() == 1)
			hour = "0" + hour;
		if (minute.length() == 1)
			minute = "0" + minute;
		String time = hour + ":" + minute;
		CharSequence contentText = context.getResources().getString(
				getResourseIdByName(myContext.getApplicationContext()
						.getPackageName(), "string", "parkingstart"))
				+ " " + time;
		Intent notificationIntent = null;

		if (mStateData.PhoneParkNotification) {
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri
					.parse("tel:" + mStateData.ParkPhoneNumber));
		} else if (mStateData.AppParkNotification) {

			// Null when the app has no launch intent; the notification is then posted without a
			// tap action.
			notificationIntent = myContext.getPackageManager().getLaunchIntentForPackage(mStateData.ParkAppName);

		} else {
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("tel:"));
		}

		if (notificationIntent != null) {

			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);
		}

		mNotificationManager.notify(2, notification);

	} // end showParkEventNotification

	// counts outgoing calls to the park phone number made after the last possible park (minus 5 minutes)
	private static void checkPhoneCalls() {

		// Walks the call log newest first and counts outgoing calls to exactly ParkPhoneNumber
		// made after a point five minutes before mLastMaybeParked. For example, a call 3 minutes
		// before entering maybe park counts, and one 6 minutes before does not.
		mPhoneCalls = 0;
		Uri allCalls = Uri.parse("content://call_log/calls");
		ContentResolver resolver = myContext.getContentResolver();
		Cursor c = resolver.query(allCalls, null, null, null, null);

		if (c.moveToLast()) {
			do {
				String num = c.getString(c.getColumnIndex("number"));// for
																		// number
				int type = Integer.parseInt(c.getString(c
						.getColumnIndex("type")));
				long time = Long.parseLong(c.getString(c
						.getColumnIndex("date")));

				// outgoing call
				if (type == CallLog.Calls.OUTGOING_TYPE && time + 300000L > mLastMaybeParked
						&& num.equals(mStateData.ParkPhoneNumber))
					mPhoneCalls++;

			} while (c.moveToPrevious());
		}
		c.close();
	}

	/**
	 * Posts the depart notification (id 2, replacing the park one) only when the service is not
	 * intent-controlled or is active. When the phone option is on, exactly one call to the parking
	 * number must have been made. When the app option is on, the app must have been used exactly
	 * once; otherwise usage is reset and nothing is shown.
	 */
	private static void showDepartEventNotification() {
		if (!mStateData.ParkServiceActive && mStateData.ParkSrviceByIntent) return;

		// Check if there is a call to parking number. If yes - show notification
		if (mStateData.PhoneParkNotification) {
			checkPhoneCalls();
			if (mPhoneCalls != 1)
				return;
		}

		// Check if there is an on going 3rd party parking app.
		// If such app was activated and available - show notification
		if (!((mParkAppUsed == 1) || (!mStateData.AppParkNotification)))
		{
			mParkAppUsed = 0;
			return;
		}
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("DepartEventNotification","show notification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(ns);
		int icon = getResourseIdByName(myContext.getApplicationContext().getPackageName(), "drawable", "parking");
		CharSequence tickerText = "Parking ended";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
		notification.sound = Uri.parse(
				"android.resource://"
		                + myContext.getApplicationContext().getPackageName() + "/"
		                + getResourseIdByName(myContext.getPackageName(),"raw","snooze"));
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = myContext.getResources().getString(getResourseIdByName(myContext.getPackageName(), "string", "parking"));
		Calendar cal = Calendar.getInstance();
		String hour = ""+cal.get(Calendar.HOUR_OF_DAY);
		String minute = ""+cal.get(Calendar.MINUTE);
		if (hour.length()==1) hour="0"+hour;
		if (minute.length()==1) minute="0"+minute;
		String time=hour+":"+minute;
		CharSequence contentText = myContext.getResources().getString(getResourseIdByName(myContext.getApplicationContext().getPackageName(),"string","parkingend"))+" "+time;
		Intent notificationIntent = null;
		// With PARKING_REMINDER a tap opens the reminder activity with Stop set; otherwise it
		// opens the same targets as the park notification.
		if (PARKING_REMINDER) {
			notificationIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			notificationIntent.setComponent(new ComponentName("com.fenronor.service.reminder","fenronor.pd.service.reminder.ParkingReminderActivity"));
			notificationIntent.putExtra("Stop", true);
		} else {
			if (mStateData.PhoneParkNotification) {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("tel:"+mStateData.ParkPhoneNumber));
			} else if (mStateData.AppParkNotification) {
				notificationIntent = myContext.getPackageManager().getLaunchIntentForPackage(mStateData.ParkAppName);
			} else {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("tel:"));
			}
		}
		if (notificationIntent!=null) {
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(myContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(myContext, contentTitle, contentText, contentIntent);
		}
		// Logged to the server just before the notification is posted.
		MobilityService.SendLogToServer("StopPark notified");
		mNotificationManager.notify(2, notification);
	}

	/**
	 * Posts the baby reminder (id 5) with its own sound, after clamping parking app usage to 1. A
	 * tap sends BABY_NOTIFICATION_PRESSED to this service.
	 */
	private static void showBabyEventNotification() {
		if (mStateData.AppParkNotification) {
			if (mParkAppUsed>0)
				mParkAppUsed=1;
		}
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("showBabyEventNotification","show notification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(ns);
		int icon = getResourseIdByName(myContext.getApplicationContext().getPackageName(), "drawable", "baby");
		CharSequence tickerText = "";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.sound = Uri.parse(
				"android.resource://"
		                + myContext.getApplicationContext().getPackageName() + "/"
		                + getResourseIdByName(myContext.getApplicationContext().getPackageName(),"raw","babysound"));
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = myContext.getResources().getString(getResourseIdByName(myContext.getApplicationContext().getPackageName(), "string", "babyparking"));
		Calendar cal = Calendar.getInstance();
		String hour = ""+cal.get(Calendar.HOUR_OF_DAY);
		String minute = ""+cal.get(Calendar.MINUTE);
		if (hour.length()==1) hour="0"+hour;
		if (minute.length()==1) minute="0"+minute;
		CharSequence contentText = myContext.getResources().getString(getResourseIdByName(myContext.getApplicationContext().getPackageName(), "string", "babyparkingstart"));
		// Tapping hands the action "fenronor.pd.service.BABY_NOTIFICATION_PRESSED" to this service.
		Intent notificationIntent = new Intent("fenronor.pd.service.BABY_NOTIFICATION_PRESSED").setClass(myContext, MobilityService.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MobilityService.SendLogToServer("BabyMinder notification shown");
		if (notificationIntent!=null) {
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getService(myContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(myContext, contentTitle, contentText, contentIntent);
		}
		int BabyEvent_ID = 5;
		mNotificationManager.notify(BabyEvent_ID, notification);
	}

	/**
	 * Refreshes the UI fields before serialising them.
	 */
	public String getOutgoingMessage() {
		updateUiData();
		return mUIData.saveToString();
	}

	  /**
	    * Replace notification after battery state changed.
	    * 
	    * @param 	isBattery	is this notification for battery.
	    */
	private void replaceSpeedCamNotification(boolean isBattery) {
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCamNotification", "replace notification, battery is "+isBattery);
		// Acts only while both the notification setting and the alert are on; the argument is true
		// on the charger.
		if (mStateData.isSpeedCamNotificationOn && mStateData.isSpeedCamAlertSet) {
			removeSpeedCamNotification(false);
			showSpeedCamNotification(isBattery, false);
		}
	}

	/**
	 * Restarts the service with the main action so onStartCommand runs mainLoop on the main
	 * thread. mCaller is set first so the loop can count the trigger.
	 */
	public static void startMainLoop(int caller) {
		mCaller = caller;
		Intent i = new Intent();
		i.setAction("fenronor.pd.service.MobilityService");
		i.setClassName(myContext.getPackageName(), "fenronor.pd.service.MobilityService");
		myContext.startService(i);
	}

	  /**
	    * Remove speed cam notification.
	    * 
	    * @param	voiceNotification	is it triggered by voice command
	    */
	private static void removeSpeedCamNotification(boolean voiceNotification) {
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCamNotification", "remove notification");
		// remove notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(ns);
		// Id 1 is the speed camera notification.
		mNotificationManager.cancel(1);
	}

	  /**
	    * Show speed camera notification.
	    * 
	    * @param	isBattery			is this notification needed because of battery
	    * @param 	voiceNotification	is it triggered by voice command
	    */
	private void showSpeedCamNotification(boolean isBattery, boolean voiceNotification) {
		// Posts the ongoing speed camera notification (id 1). A true first argument picks the
		// charger icon and texts, and a tap opens a viewer in ACTIVITY_PACKAGE with Settings set.
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCamNotification", "show notification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon;
		if (isBattery)
			icon = getResourseIdByName(getApplicationContext().getPackageName(), "drawable", "speedcam48x48");
		else
			icon = getResourseIdByName(getApplicationContext().getPackageName(), "drawable", "speedcam48x48_redicon");
		CharSequence tickerText;
		if (isBattery)
			tickerText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(),"string", "speedcam_alert_ticker_on"));
		else
			tickerText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(),"string", "speedcam_alert_ticker_off"));
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		CharSequence contentTitle = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(), "string", "speedcam_alert_title"));
		CharSequence contentText;
		if (isBattery)
			contentText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_on"));
		else
			contentText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_off"));
		Intent notificationIntent = new Intent(Intent.ACTION_ATTACH_DATA);
		notificationIntent.setComponent(new ComponentName(ACTIVITY_PACKAGE, "com.fenronor.MapViewer"));
		notificationIntent.putExtra("Settings", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(getBaseContext(), contentTitle,	contentText, contentIntent);

		mNotificationManager.notify(1, notification);
	}

	  /**
	    * Create new SpeedControl object.
	    * 
	    * @param	context			application context
	    * @param 	firstRun		is this a first run
	    * @param 	fileName	    speed trap database name
	    */
	private void startSpeedCamActivity(Context context, boolean firstRun, String fileName) {
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCameraDebug", "start speed cam activity first run is "+firstRun);
		// Does nothing while detection already runs. Otherwise it shows the notification when
		// enabled, creates SpeedControl with the file, sets alerts to 9, persists the flag and
		// file name, and applies the stored sound name.
		if (mSpeedControl == null) {
			// show notification
			if (mStateData.isSpeedCamNotificationOn) {
				if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
					if (firstRun)
						showSpeedCamNotification(false, true);
					else
						showSpeedCamNotification(false, false);
				} else {
					if (firstRun)
						showSpeedCamNotification(true, true);
					else
						showSpeedCamNotification(true, false);
				}
			}
			mSpeedControl = new SpeedControl(context, fileName);
			if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
				Log.i("FenronorPDCameras", "SpeedControl started, file is "+fileName);
			mSpeedControl.setAlerts(9);
			mStateData.isSpeedCamAlertSet = true;
			mStateData.speedcamFileName = fileName;
			WriteBooleanToPreferences("speedCamAlertSet",mStateData.isSpeedCamAlertSet);
			WriteStringToPreferences("speedcamFileName",mStateData.speedcamFileName);
			mSpeedControl.setCameraName(mStateData.SpeedCameraSound);
			if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
				Log.i("SpeedCameraDebug", "startSpeedCamActivity");
		}
	}

	  /**
	    * Destroy SpeedControl object.
	    * 
	    * @param 	voiceNotification	is it triggered by voice command
	    */
	private static void stopSpeedCamActivity(boolean voiceNotification) {
		// Removes the notification and the SpeedControl and persists the flag; it does nothing
		// when none is running.
		if (mSpeedControl != null)	{
			removeSpeedCamNotification(voiceNotification);
			mStateData.isSpeedCamAlertSet = false;
			mSpeedControl = null;
			WriteBooleanToPreferences("speedCamAlertSet",mStateData.isSpeedCamAlertSet);
			if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
				Log.i("SpeedCameraDebug", "stopSpeedCamActivity");
		}
	}

	  /**
	    * Return id of the specific resource.
	    * 
	    * @param 	packageName	application package name
	    * @param 	className	resource class
	    * @param 	name	    resource name
	    */
	public static int  getResourseIdByName(String packageName, String className, String name) {
		// getIdentifier with a full "package:type/name" string, e.g.
		// "com.fenronor:drawable/parking"; it returns 0 when no such resource exists.
		String request = packageName+":"+className+"/"+name;
		return myContext.getApplicationContext().getResources().getIdentifier(request, null, null);
	}

	  /**
	    * Copy speed traps database from the application assets directory.
	    *
	    */
	@SuppressLint("WorldReadableFiles")
	private void copySpeedCamFile() {
		// Copies every file under the pois assets folder into private storage under the same name
		// on each call, replacing earlier copies. A file that fails is skipped.
		AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("pois");
        } catch (IOException e) {
        }

        for (int i=0; i<files.length; i++){
            try {
              InputStream in = assetManager.open("pois/"+files[i]);
              FileOutputStream out = openFileOutput(files[i], Context.MODE_PRIVATE);
              copyFile(in, out);
              in.close();
              out.flush();
              out.close();
            }  catch(Exception e) { }
            }
    }

	  /**
	    * Copy file from input stream to output stream.
	    * @param	in	source
	    * @param 	out	destination
	    */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients talk to the service through intents.
		return null;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// Store exception in state file.
		SharedPreferences prefs = getSharedPreferences("SERVICE_STATE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("crashException", getStackTrace(ex));
		// commit writes synchronously, so the trace is stored before the process dies, and the
		// next onCreate sends it. The crash then goes on to the previous handler.
		editor.commit();
		if (mUncaughtHandler != null)
			mUncaughtHandler.uncaughtException(thread, ex);
	}

	// Turn exception into readable text
	private String getStackTrace(Throwable th)
	{
		// Prints each throwable of the cause chain in turn into one string.
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		Throwable cause = th;
		while (cause != null) {
		    cause.printStackTrace(printWriter);
		    cause = cause.getCause();
		}
		String stacktraceAsString = result.toString();
		printWriter.close();

		return stacktraceAsString;
	}

	 /**
	    * Start listening to the activity recognition framework.
	    * 
	    * @param 	interval	how often is the data needed.
	    */
	static void startActivityUpdates(int interval) {
		// Requests only when updates are off or the interval has changed. A disconnected client
		// connects first, and onConnected then makes the request; a connected one requests at once
		// and disconnects.
		if ((!mSensorsData.ActivityStarted) || (mActivityInterval != interval)) {
			mActivityInterval = interval;
			if (!mActivityRecognitionClient.isConnected()) {
				if (!mActivityRecognitionClient.isConnecting()) {
					startRecognition = true;
					stopRecognition = false;
					mActivityRecognitionClient.connect();
				}
			} else {
				Intent intent = new Intent(myContext.getApplicationContext(), ActivityRecognitionIntentService.class);
				// The same service PendingIntent with request code 0 is used for both request and
				// removal, so a removal matches the request.
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mActivityRecognitionClient, mActivityInterval, callbackIntent);
				mSensorsData.ActivityStarted = true;
				mActivityRecognitionClient.disconnect();
			}
		}
	}

	  /**
	    * Stop listening to the activity recognition framework.
	    */
	static void stopActivityUpdates() {
		// The confidences are zeroed on every call. Updates are removed directly if the client is
		// connected, or after connecting, through onConnected.
		mSensorsData.mInCarProb = 0;
		mSensorsData.mOnBikeProb = 0;
		mSensorsData.mOnFootProb = 0;
		mSensorsData.mStillProb = 0;
		mSensorsData.mTiltProb = 0;

		if (mSensorsData.ActivityStarted) {
			if (mActivityRecognitionClient.isConnected()) {
				Intent intent = new Intent(myContext.getApplicationContext(), ActivityRecognitionIntentService.class);
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mActivityRecognitionClient, callbackIntent);
				mSensorsData.ActivityStarted = false;
				mActivityRecognitionClient.disconnect();
			} else {
				startRecognition = false;
				stopRecognition = true;
				mActivityRecognitionClient.connect();
			}
			mSensorsData.mUserActivity = "activity disabled";
		}
	}

	  /**
	    * Activity recognition client has been connected to the framework.
	    */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Performs the pending request, clears its flag and disconnects, so the client stays
		// connected for only one request.
		if (startRecognition || stopRecognition) {
			if (startRecognition) {
				Intent intent = new Intent(getApplicationContext(), ActivityRecognitionIntentService.class);
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mActivityRecognitionClient, mActivityInterval, callbackIntent);
				mSensorsData.ActivityStarted = true;
				startRecognition = false;
			}
			if (stopRecognition) {
				Intent intent = new Intent(myContext.getApplicationContext(), ActivityRecognitionIntentService.class);
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mActivityRecognitionClient, callbackIntent);
				mSensorsData.ActivityStarted = false;
				stopRecognition = false;
			}
		}
		mActivityRecognitionClient.disconnect();
	}

	  /**
	    * Activity recognition framework was disconnected.
	    */
	@Override
	public void onConnectionSuspended(int cause) {
	}

	  /**
	    * Connection to activity recognition framework failed.
	    */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
	/**
	 * Fetches parking lots inside a bounding box on a background thread and broadcasts them from
	 * the main thread.
	 */
	private class GetParkingLots extends AsyncTask<Object, Integer, Object[]> {

		  /**
		    * Get results.
		    * 
		    * 
		    * @param 	params	map bounds and the intent to broadcast the results with
		    * @return	Object[]	results
		    */
		@Override
		protected Object[] doInBackground(Object... params) {

			LatLngBounds bounds = (LatLngBounds) params[0];
			Intent lotsIntent = (Intent) params[1];
			// A network call, allowed here because doInBackground runs off the main thread.
			String lots = ServerClient.getParkingLots(bounds);
			return new Object[]{ lots, lotsIntent };
		}

		  /**
		    * Create ParkingLot objects from the results.
		    * 
		    * @param	items	the actual results
		    */
		@Override
	    protected void onPostExecute(Object[] items) {
	        super.onPostExecute(items);
	        String results = (String)items[0];
			ArrayList<ParkingLot> lots = new ArrayList<ParkingLot>();
	        try{
				// Each object needs parking_lot_center as "lon lat" separated by a space, plus
				// name, access and surface; for example, "10.5 20.25" gives longitude 10.5 and
				// latitude 20.25. A malformed object is skipped, and an unreadable array
				// broadcasts an empty list.
				JSONArray jArray = new JSONArray(results);
				for(int i=0; i < jArray.length(); i++)
				{
					try {
						JSONObject oneObject = jArray.getJSONObject(i);
						String geom = oneObject.getString("parking_lot_center");
						String name = oneObject.getString("name");
						String access = oneObject.getString("access");
						String surface = oneObject.getString("surface");
						String[] lonLat = geom.split(" ");
						double lon = Double.valueOf(lonLat[0]);
						double lat = Double.valueOf(lonLat[1]);
						ParkingLot lot = new ParkingLot(lat, lon, name);
						lot.setAccess(access);
						lot.setSurface(surface);
						lots.add(lot);
					} catch (JSONException e) {}
				}
			} catch (JSONException exc)
			{
				Log.e("ServerClient", " Exception in parsing parking lots JSON "+exc);
			}
	        Intent lotsIntent = (Intent) items[1];
	        lotsIntent.putParcelableArrayListExtra("Lots", lots);
	        myContext.sendBroadcast(lotsIntent);
	    }
    }
	
	/**
	 * Loads the destination predictor off the main thread and stores it in destCalc.
	 */
	private class InitDestinationPrediction extends AsyncTask<String, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(String... devId)
		{
			destCalc = DestinationCalc.getInstance(devId[0], myContext);
			return true;
		}
	}
	
	/**
	 * Fetches real-time parking spots near a point on a background thread and broadcasts the
	 * parsed list from the main thread.
	 */
	private class GetRTParkingSpots extends AsyncTask<Object, Integer, Object[]> 
	{
		@Override
		protected Object[] doInBackground(Object... params)
		{
			double lat = (Double)params[0];
			double lon = (Double)params[1];
			String apiKey = (String)params[2];
			long lastIndex = (Long)params[3];
			Intent rtIntent = (Intent)params[4];
			// Spaces in the query become underscores, and the request waits up to 30000 ms.
			String query = "php/real_time/rtp4.php?API_KEY="+ apiKey + "&topic=parking&task=getNew&lat1="+lat+"&long1="+lon ;
			if (lastIndex != 0)
			{
				query+="&lastIndex="+ lastIndex;
			}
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
			// Only the part before the first "|" is used; it is split on "&" and the first token
			// is skipped. Each later token holds ten comma-separated fields: lat, lng, type, age,
			// four 0/1 flags, accuracy radius and service number, for example
			// "10.5,20.25,1,30,1,0,0,1,15,7". A token that fails to parse is skipped.
			String[] parts = results.split("[|]");
			String delims = "[&]";
			double lat, lng;
			int type;
			boolean parkingAllowed, parkingLot, busStation, headingOutside;
			int age;
			int accuracyRadius;
			long serviceNo;

			if (parts.length > 0)
			{
				String[] tokens = parts[0].split(delims);
				// go over spots
				for (int i = 1; i < tokens.length; i++)
				{
					delims = "[,]";
					String[] fields = tokens[i].split(delims);
		    		try
		    		{
		    			// exact location
		    			lat = Double.parseDouble(fields[0]);
						lng = Double.parseDouble(fields[1]);
						type = Integer.valueOf(fields[2]);
						age = Integer.valueOf(fields[3]);
						parkingAllowed = Integer.parseInt(fields[4]) == 0 ? false : true;
						parkingLot = Integer.parseInt(fields[5]) == 0 ? false : true;
						busStation = Integer.parseInt(fields[6]) == 0 ? false : true;
						headingOutside = Integer.parseInt(fields[7]) == 0 ? false : true;
						accuracyRadius = Integer.valueOf(fields[8]);
						serviceNo = Integer.valueOf(fields[9]);	
		    		}
		    		catch (Exception e) // error while parsing the parking spot - continue ...
		    		{
		    			continue;
		    		}
		    		
		    		RTParkingSpot spot = new RTParkingSpot(lat, lng, type, age, parkingAllowed, parkingLot, busStation, headingOutside, accuracyRadius, serviceNo);
					spots.add(spot);
				}
			}
			
			Intent rtIntent = (Intent)items[1];
			rtIntent.putParcelableArrayListExtra("Spots", spots);
			myContext.sendBroadcast(rtIntent);
		}
	}

	/**
	 * Holds the debug log paths and writers; Init fills in the folder only when external storage
	 * is mounted.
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
				// Ends in "/" so that file names can be appended directly.
				mLoggerFolderName = LoggerFolder.toString()+"/";

			}
			else if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			{
				Log.e("FenronorPD", getClass().getName()+" sd card not mounted yet!!!");
			}
		}

		private String getmLoggerVersion()
		{
			// Also sets the static versionTitle as a side effect.
			versionTitle = versionSuffix +"_" + MobilityService.this.getApplicationContext().getPackageName();
			return versionTitle;
		}
	}

	/**
	 * Sensor readings, listener objects and receivers shared by the listeners and mainLoop.
	 */
	private class SensorsData 
	{


		// ACC
		private SensorManager mSensorManager;
		private SensorEventListener mAccelerometerEventListener = null;
		private float mAccelX = 0.0f;
		private float mAccelY = 0.0f;
		private float mAccelZ = 0.0f;
		private long mAccSampleRate = 0;
		private int mSampleCountAcc = 0;
		private long mSampleRateAcc = 0;
		private int mAccSampleDropCtr = 0;
		/**
		 * Every mAccDrop-th sample is passed on; 1 passes all samples until the rate has been
		 * measured.
		 */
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

		/**
		 * -1 until the first accelerometer sample arrives.
		 */
		private long mCurrentTimeAcc = -1;
		private long mLastUpdateAcc = -1;
		private int mInCarProb = 0;
		private int mOnFootProb = 0;
		private int mOnBikeProb = 0;
		private int mStillProb = 0;
		private int mTiltProb = 0;
		private boolean mNewActivity = false;
		/**
		 * -1 until the first activity update arrives.
		 */
		private int mMostProbableActivity = -1;
		private int mLastMostProbableActivity = -1;

		String mUserActivity = "activity disabled";

		boolean ActivityStarted = false;

	}


	/**
	 * Sends one event string as the type parameter to the hyperlocal server, off the main thread,
	 * with an 8000 ms timeout.
	 */
	private class LogToServer extends AsyncTask<Object, Integer, Void>{

		@Override
		protected Void doInBackground (Object ... params)
		{

			String strToEnc = (String)params[0]; 
			logToServer(strToEnc, "");

			return null;
		}

		private void logToServer (String type, String clientVersion)
		{ 	
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String query = "php/services/l_h_ed.php?params=" ;

			String parameters ="user="+ mDdevId + "&version="+mLoggerData.getmLoggerVersion() +"&type="+type+"&clientVer="+clientVersion+"&clientTime="+now.toString();

			// The parameters are encoded as one string, and spaces in the query become
			// underscores.
			String encodedParameters = EncodingUtil.encodeString(parameters.trim());

			query+= encodedParameters;

			query = query.replace(' ', '_');

			ServerClient.getDataFromServer(ServerClient.HYPERLOCAL_SERVER_ADDR, query, "FenronorPD", 8000);

			return;
		}
	}
	
	/**
	 * Posts a stored crash trace with device and version details to the test server's crash
	 * endpoint, waiting up to 30000 ms.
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

	/**
	 * All persisted and run-time service state; the defaults here match those loadStateVariables
	 * uses.
	 */
	private class StateData 	{

		private double mParkingSpotForDepartLat;
		private double mParkingSpotForDepartLong;
		private long mParkingTime;
		private Location mParking20minLocation;
		private Location mParking10minLocation;
		private int mState;
		private int mAlgorithmState;
		private int mLastAlgorithmState;
		private long mLastKeepAliveTime;

		// true iff sim card absent in device
		private boolean mSimAbsent =false;
		private boolean mIsSleepMode =false;
		/**
		 * 0 charging, 1 discharging, 2 not charging, 3 full, 4 any other status.
		 */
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
		/**
		 * 0 idles the service, 1 to 3 use alarms, and 4 uses activity recognition; higher values
		 * fall back to 3.
		 */
		private long mWorkingMode = 3;
		private long mkeepaliveWorkingMode = -1;

		/**
		 * -1 before loading; the rest of the code uses -1000 to mean no spot.
		 */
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

		/**
		 * Every n-th loop is heavy, and 0 or less makes every loop heavy.
		 */
		private int heavyProcessInterval = 4;
		
		private long lastHeavyProcess;
		
		int mLastMobilityEstimationDriving;
		int mLastMobilityEstimationWalking;
		
		private String serviceModeSerial;
	}

	/**
	 * Runs launchNavInternal off the main thread, because it may block on data and geocoding.
	 */
	private static class launchNavigationNotif extends AsyncTask<Boolean, Integer, Boolean> 
	{
		@Override		
		protected Boolean doInBackground(Boolean... isUserRequest) {
			launchNavInternal();
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) 
		{
		}		
	}
	
}
