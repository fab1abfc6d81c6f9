package fenronor.pd.service;

import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.server.DeviceData;
import fenronor.pd.service.server.UpdateTask;
import fenronor.pd.service.util.AudioProcess;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Service entry point that also acts as uncaught exception handler and Google API client callback.
 * Nearly all state is static, so it is shared by every instance and outlives a single service
 * object while the process lives.
 */
public class MobilityService extends Service 
implements Thread.UncaughtExceptionHandler,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener              
{               
    public  static final String TAG="FenronorPD";
    
	public static Context myContext;
	
	
//  messages
	
	private static final  int ServiceIntent = 	0;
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
	/**
	 * Must stay one above the highest message id. It sizes MainCounter, so a new message id goes
	 * before it and this value is raised by one.
	 */
	private static final  int LastCounter = 	12;
	
	private static DeviceData mDeviceData=null;
	
	private static SensorsData mSensorsData=null;
	
	private static LoggerData mLoggerData = null;
    
	private static  UpdateTask 	mServerUpdateTask=null;
    private static  Thread 		mServerUpdateThread = null;
 
    private static YoursTask mYoursTask=null;
    
    private static StateData mStateData=null;
    
    /**
     * Debug flags are single bits OR-ed into mDebugMode and tested with "& flag > 0". For example,
     * mDebugMode=5 turns on the log file (1) and logcat output (4).
     */
    public static int DEBUG_LOG_FILE=1;
    public static int DEBUG_SOUND_EVENTS=2;
    public static int DEBUG_LOGCAT_OUTPUT=4;
    public static int DEBUG_PARK_ALL_OVER=8;
    public static int DEBUG_NAVIGATOR_LAUNCH=16;
    public static int DEBUG_AUDIO_RECORD=32;
    
    private static boolean DEBUG_DESTINATION=false;
    
    public static  boolean EXTERNAL_PACKAGE=true;
    
    private static boolean PARKING_REMINDER=false;

    private static String versionTitle;
    
    private static String versionSuffix="MS_544";
 
	private static boolean ENABLE_BAROMETER =false;
	
    private static boolean TELMAP_USER=false;
     
    private static  String FENRONOR_PERIMETER_PARKING="fenronor.pd.service.intent.PERIMETER_PARKING";
    private static  String FENRONOR_CAR_BT= "fenronor.pd.service.intent.BLUETOOTH_CONNECTED";
    
    private static  String  FENRONOR_LOTS_RESPONSE ="fenronor.pd.service.intent.PARKING_LOTS";
    private static  String  FENRONOR_RT_RESPONSE ="fenronor.pd.service.intent.RT_PARKING_SPOTS";
       
    private static List<ParkingReporterTask.LocationStruct> locationData;
    
    private static    List<ParkingReporterTask.TrafficStruct> TrafficData;
    
    private static final String AcraFormKeyOTO="YOUR_ACRA_FORM_KEY";
    public static final String AcraFormKey="YOUR_ACRA_FORM_KEY";
    
    private static  int mActivityType=-1;
    
    private static String mTimeString;
    
    private static String FENRONOR_PARK_RESPONSE="fenronor.pd.service.intent.PARKING_UPDATE";
    private static String FENRONOR_PARK_EVENT="fenronor.pd.service.intent.PARKING_EVENT";
    private static String FENRONOR_DRIVE_EVENT="fenronor.pd.service.intent.DRIVING_EVENT";
    private static String FENRONOR_DEPART_EVENT="fenronor.pd.service.intent.DEPART_EVENT";
    private static String FENRONOR_APPROACH_EVENT="fenronor.pd.service.intent.APPROACH_EVENT";
    public static String FENRONOR_WALKING_TIME="fenronor.pd.service.intent.WALKING_TIME";
    private static String FENRONOR_STATUS_RESPONSE="fenronor.pd.service.intent.STATUS_TEXT";
    
    private static boolean TIME_TRIAL=false;
    private static int EXPIRATION_YEAR=2014;
    private static int EXPIRATION_MONTH=10;
    
    public 	static int mDebugMode=0;
    public static String ACTIVITY_PACKAGE="com.fenronor";
    
	private static SpeedControl  mSpeedControl=null;
	private static  Barometer 	mBarometer=null;
	static String mVERSION="";
	
public static int 	 
	 	mExceptions=0,
	 	mTotalTrials=0,
	 	mTotalLoops=0; 

  public static long    
			mLastRunTime=0,
			mLastInterval=0;
    public static String   mExceptionStr="";
    
    private static String secString="";

	private static long mLastAccTime=0,mLastAccOrigTime=0,mLastSecTime=0;
	
	private static boolean  mParkingStatistics=false;
	private static final int REPORT_NOT_VALID=-1,REPORT_ON=1;
      
	private static int mFullList=0;
	public static int deepsleep=60;
	
	private static ParkingReporterTask.LocationStruct maybeParkFirst=null;

	private static ParkingReporterTask.LocationStruct ParkStateLocation=null;
 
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
	
	private static  MobilityEstimation mMobilityEstimation=new MobilityEstimation();
	
	private static  MainAlgorithm mMainAlgorithm=new MainAlgorithm();
	
	private static ParkingDB mParkingDB=null;
	
	private static String mKeepAliveRc="reset";
		
	private static boolean reportParking=false;
	
	private static boolean reportDepart=false;
	
	private static boolean reportApproach=false;
	
	private static boolean reportTraffic=false;
	
	private static boolean reportParkDistance=false;

    private static UIData mUIData=new UIData();
    
	static AlarmManager alarmMgr=null;
   
	private static CpuPercentCalculator mCpuCalc =null;
	
	private static long mRunTime=0;
    private static long mInstallTime=0;
    private static int mParks=0;
      
    private static boolean mGpsOn = true;
    
    private static boolean mNetworkOn = true;
    
    private static String mNetworkStatus = " - Data: Off";
    
    private static String mCurrentBt = "none"; 
        
    private static boolean mBtDriveDetect = false; 
    
    private static long mLastMaybeParked = 0;

    private String accString="";
    private String accOrigString="";
    
    private static long mLastParkAppBytes=-1;
    
    private static int  mParkAppUsed=0;
    
    private static int mPhoneCalls=0;
    
    private  static long mLastAppPark=0;
    
    public static boolean  mServiceStopped=false;
    
    private static GoogleApiClient mActivityRecognitionClient=null;

    private static boolean  startRecognition=false,stopRecognition=false;
    
    private static int      mActivityInterval=60*1000; // 1 minute
    
 	private static int[] MainCounter=new int[LastCounter];

 	public static GeneralData  mPreferencesData=null;
 	
 	private static DestinationCalc destCalc=null;

	public static boolean mIsFirst=false; // used to show the first info screen
  
	/**
	 * One above the highest SOUND_ id, which is 12.
	 */
	public static int SOUND_MAX=13;

	private static Thread AudioThread=null;
	
    static private HashMap<Integer, Integer> soundPoolMap;
	
	private static SoundPool soundPool ;

	public static String network_COUNTRY="";

	public static String sim_Country="";

	private static int mCaller=0;
	  
	  
	  public MobilityService() 	  	  
	  {
		// Logs only when the logcat bit is set in mDebugMode.
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)Log.i(TAG, getClass().getName()+" ctor");
	  }
	 
	 

	/**
	 * Returns true when the service should stop. The first-run state always wins; the date check
	 * runs only when TIME_TRIAL is set. Requires myContext to be set when sleep is true.
	 */
	private static boolean checkExpiration(boolean sleep) 
	{
		boolean terminate=false;;
		
		if (mIsFirst)
		{
				// First run reports terminate even when sleep is false, but only launches the
				// terms screen when sleep is true.
				terminate=true;
				if (sleep)
				{
					Intent i=new Intent();
				    i.setClassName(myContext.getPackageName(),"fenronor.pd.service.TermsAndConditions");
				    // Needed because the activity is started from a service context, not from an
				    // activity.
				    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	 	
				    myContext.startActivity(i);
				}
		}
		else if(!TIME_TRIAL)
		{
			
			// Without a time trial and past the first run, this never asks to terminate.
			return terminate;
		}
		else
		{
			
		Calendar cal=Calendar.getInstance();
		
		cal.setTimeInMillis(System.currentTimeMillis());
		
		int year=cal.get(Calendar.YEAR);
		
		// Calendar.MONTH counts from 0, so with EXPIRATION_MONTH=10 the trial ends at the start of
		// the eleventh month of EXPIRATION_YEAR. Any later year also ends it.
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
	 * Acts only when EXTERNAL_PACKAGE is false. Requires myContext and mStateData to be set.
	 */
	private static void checkApplicationInstalled()
	{
	
		if (!EXTERNAL_PACKAGE)
		{
			
			PackageManager mPm=myContext.getPackageManager();
			
			PackageInfo info=null;
			
			try
			{
				// A missing package throws NameNotFoundException. The exception is swallowed so
				// info stays null and is read as not installed.
				info=mPm.getPackageInfo(MobilityService.ACTIVITY_PACKAGE,0);
			}
			catch (PackageManager.NameNotFoundException e){}
			
			Boolean isInstalled=(info!=null);
			
			if (!isInstalled)
			{				    	
				 // Stops the speed camera activity first, then clears all three alert flags. Each
				 // flag is written to preferences so the cleared state also holds after a restart.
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
	
}
