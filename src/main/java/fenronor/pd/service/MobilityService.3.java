package fenronor.pd.service;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.server.DeviceData;
import fenronor.pd.service.server.UpdateTask;
import fenronor.pd.service.util.AudioProcess;
import fenronor.pd.service.util.ServerClient;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Monitoring service for mobility product.
public class MobilityService extends Service implements Thread.UncaughtExceptionHandler,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	static AudioProcess AP;
	private static List<ParkingReporterTask.TrafficStruct> TrafficData;
	private static List<ParkingReporterTask.LocationStruct> locationData;
	private static Barometer mBarometer;
	private static CpuPercentCalculator mCpuCalc;
	private static DeviceData mDeviceData;
	private static LocationAlert mLocationAlert;
	private static LoggerData mLoggerData;
	private static ParkingDB mParkingDB;
	private static ParkingReporterTask mReporting;
	private static SensorsData mSensorsData;
	private static UpdateTask mServerUpdateTask;
	private static StateData mStateData;
	private static YoursTask mYoursTask;
	public static Context myContext;
	private static SoundPool soundPool;
	private static HashMap<Integer, Integer> soundPoolMap;
	private static String versionTitle;

	// Debug mode flags
	public static int DEBUG_LOG_FILE = 1;
	public static int DEBUG_SOUND_EVENTS = 2;
	public static int DEBUG_LOGCAT_OUTPUT = 4;
	public static int DEBUG_AUDIO_RECORD = 32;
	private static boolean DEBUG_DESTINATION = false;
	public static boolean EXTERNAL_PACKAGE = true;
	private static boolean ENABLE_BAROMETER = false;
	public static int mDebugMode = 0;

	static String mVERSION = "";
	public static int mExceptions = 0;
	public static String mExceptionStr = "";
	private static Thread mServerUpdateThread = null;
	private static boolean mParkingStatistics = false;
	/**
	 * Current wake interval in seconds; stopServiceAlarm sets it to 0.
	 */
	public static int deepsleep = 60;
	static AlarmManager alarmMgr = null;
	private static long mInstallTime = 0L;
	private static boolean mGpsOn = true;
	private static boolean mNetworkOn = true;
	private static GoogleApiClient mActivityRecognitionClient = null;
	/**
	 * One slot per counter; all are zeroed when the version title changes.
	 */
	private static int[] MainCounter = new int[12];
	public static GeneralData mPreferencesData = null;
	private static DestinationCalc destCalc = null;
	public static int SOUND_MAX = 13;
	private static Thread AudioThread = null;
	public static String network_COUNTRY = "";
	public static String sim_Country = "";
	private String mDdevId;
	private HashMap<String, long[]> BtTotalTimeMap = null;
	private HashMap<String, long[]> BtDriveTimeMap = null;
	private ModeByTimeLocation mModeSelector = new ModeByTimeLocation();
	TelephonyManager mTelMgr = null;
	private Thread.UncaughtExceptionHandler mUncaughtHandler = null;

	// Loads the destination prediction data in the background
	private class InitDestinationPrediction extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... devId)
		{
			// Runs on a background thread; devId[0] is the device id passed to execute.
			MobilityService.destCalc = DestinationCalc.getInstance(devId[0], MobilityService.myContext);
			return true;
		}
	}

	// Sends a stored crash trace to the server
	private class SendToServer extends AsyncTask<Object, Integer, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			// params[0] must be the crash trace string read in onCreate.
			String trace = (String) params[0];
			String serverAddr = ServerClient.TEST_SERVER_ADDR + "php/services/crash_report.php";
			Map<String, String> properties = new HashMap<>();
			properties.put("crash", trace);
			properties.put("userID", MobilityService.this.mDdevId);
			properties.put("version", MobilityService.mLoggerData.getmLoggerVersion());
			properties.put("date", new Timestamp(System.currentTimeMillis()).toString());
			properties.put("package", MobilityService.myContext.getPackageName());
			properties.put("phone", Build.MODEL);
			properties.put("android", Build.VERSION.RELEASE);
			ServerClient.sendDataToServer(serverAddr, properties, "CrashReport", 30000);
			return null;
		}
	}

	private void initSound()
	{
		if ((mDebugMode & DEBUG_SOUND_EVENTS) > 0)
		{
			soundPool = new SoundPool(SOUND_MAX, AudioManager.STREAM_MUSIC, 100);
			soundPoolMap = new HashMap<>();
			getResources();
			// Keys 1 to 12 are the sound numbers passed to playSound and playSoundForce.
			soundPoolMap.put(1,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "speed_off"), 1));
			soundPoolMap.put(2,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "speed_on"), 1));
			soundPoolMap.put(3,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "car_exit"), 1));
			soundPoolMap.put(4,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "gps_error"), 1));
			soundPoolMap.put(5,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "dingding"), 1));
			soundPoolMap.put(6,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "snooze"), 1));
			soundPoolMap.put(7,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "start_sleep_mode"), 1));
			soundPoolMap.put(8,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "stop_sleep_mode"), 1));
			soundPoolMap.put(9,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "lock_beep"), 1));
			soundPoolMap.put(10,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "driving"), 1));
			soundPoolMap.put(11,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "zip_hit"), 1));
			soundPoolMap.put(12,
					soundPool.load(this,
					getResourseIdByName(getApplicationContext().getPackageName(), "raw", "radar_sound_cont"), 1));
		}
		else
		{
			// With sound events off, the pool holds one stream and nothing is loaded. SOUND_MAX is
			// static, so it stays 1 from then on.
			SOUND_MAX = 1;
			soundPool = new SoundPool(SOUND_MAX, AudioManager.STREAM_MUSIC, 100);
			soundPoolMap = new HashMap<>();
			getResources();
		}
	}

	public static void playSound(int sound)
	{
		// The sound plays only when the DEBUG_SOUND_EVENTS bit is set in mDebugMode.
		if ((mDebugMode & DEBUG_SOUND_EVENTS) > 0)
		{
			int streamVolume = ((AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			soundPool.play(soundPoolMap.get(sound).intValue(), streamVolume, streamVolume, 1, 0, 1.0F);
		}
	}

	/**
	 * Plays even when DEBUG_SOUND_EVENTS is off. The sound number must still be loaded, and
	 * initSound loads sounds only when that flag was set.
	 */
	public static void playSoundForce(int sound)
	{
		int streamVolume = ((AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(soundPoolMap.get(sound).intValue(), streamVolume, streamVolume, 1, 0, 1.0F);
	}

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
		mDdevId = LoggerDeviceId();
		mLoggerData = new LoggerData();
		mLocationAlert = new LocationAlert(myContext);
		mReporting = new ParkingReporterTask(mDdevId, mLoggerData.getmLoggerVersion(), 0, 0, this);
		mYoursTask = new YoursTask();
		TrafficData = new ArrayList<>();
		locationData = new ArrayList<>();

		// Report a crash stored by the previous run, if any
		SharedPreferences prefs = getSharedPreferences("SERVICE_STATE", Context.MODE_PRIVATE);
		// The empty-string default means no crash was stored.
		String exception = prefs.getString("crashException", "");
		SharedPreferences.Editor editor = prefs.edit();
		// The stored trace is removed before it is sent, so each trace is sent at most once, even
		// if the send fails.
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
		// Backdates the last keep-alive by 60000 ms of elapsed realtime, so it reads as one minute
		// old at start.
		mStateData.mLastKeepAliveTime = SystemClock.elapsedRealtime() - 60000L;
		initStateVariables();
		// This runs after initStateVariables, which loads the saved state. Otherwise the selector
		// built by the field initializer is kept.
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
			new InitDestinationPrediction().execute(new String[]{mDdevId});
			Log.i("Prediction", "end loading data");
			// execute returns before doInBackground runs, so destCalc is usually still null at
			// this check.
			if (destCalc == null && (mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
			{
				Log.i("DestinationPrediction", "destCalc is null");
			}
		}
		if (EXTERNAL_PACKAGE)
		{
			copySpeedCamFile();
		}
		mDeviceData = new DeviceData();
		mServerUpdateTask = new UpdateTask(mDeviceData.getDeviceId(getBaseContext()), mVERSION);

		// Read the current charging state from the sticky battery broadcast
		int status = myContext.getApplicationContext()
				.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
				.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
		// Charging-state codes: charging 0, discharging 1, not charging 2, full 3, anything else
		// 4. This replaces the 0 set in initStateVariables.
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
		// The previous default handler is read before this service replaces it; reading it
		// afterwards would return this service and lose the original.
		mUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		playSound(4);

		// A new version resets the counters
		if (!mPreferencesData.getString("versionTitle", "unknown").equals(versionTitle))
		{
			mInstallTime = System.currentTimeMillis();
			mStateData.mRestartCounter = 0;
			Arrays.fill(MainCounter, 0);
		}
		getApplicationContext()
				.registerReceiver(mSensorsData.mPackageReceiver, new IntentFilter("fenronor.pd.service.GET_PACKAGE_NAME"));
		// Each flag is cleared first and set only when the provider both exists and is enabled.
		mGpsOn = false;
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
		// stopServiceAlarm sets deepsleep to 0, so deepsleep has to be assigned after this call.
		stopServiceAlarm();
		deepsleep = seconds;
		if (ActivityRec)
		{
			startActivityUpdates(seconds * 1000);
		}
		else
		{
			Intent intent = new Intent(myContext, AlarmReceiver.class);
			// The request code 1234567 and the AlarmReceiver target must match stopServiceAlarm,
			// or the cancel there will not find this PendingIntent.
			PendingIntent sender = PendingIntent.getBroadcast(myContext, 1234567, intent, 0);
			if (wakeup)
			{
				// The interval is computed in int milliseconds, so seconds must stay below 2147484
				// to avoid overflow; for example, 60 seconds gives 60000 ms.
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, seconds * 1000, sender);
			}
			else
			{
				alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + seconds * 1000, seconds * 1000, sender);
			}
			// The alarm path turns off activity updates, so only one wake source runs at a time.
			stopActivityUpdates();
		}
	}

	public static void stopServiceAlarm()
	{
		deepsleep = 0;
		Intent intentstop = new Intent(myContext, AlarmReceiver.class);
		// Same request code and target as in startAlarm, so this PendingIntent matches the
		// scheduled one and cancel removes it.
		PendingIntent senderstop = PendingIntent.getBroadcast(myContext, 1234567, intentstop, 0);
		alarmMgr.cancel(senderstop);
	}

	public static void SendLogToServer(String Message)
	{
		mServerUpdateTask.setValue(Message);
		// Each call starts a new thread on the same shared UpdateTask, and the message is set
		// before the thread starts.
		mServerUpdateThread = new Thread(mServerUpdateTask);
		mServerUpdateThread.start();
	}

	private void initStateVariables()
	{
		if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0)
		{
			Log.i("MobilityService", getClass().getName() + " initStateVariables entry");
		}
		mStateData.mPowerConsamptionsAverage = -1.0F;
		mStateData.mFirstBatteryLevel = 0.0F;
		mStateData.mBatteryLevelMax = 0.0F;
		mStateData.mPowerConsamptionsMin = -1.0F;
		mStateData.mPowerConsamptionsMax = -1.0F;
		String DeviceOS = "Android " + Build.VERSION.RELEASE;
		String DeviceType = Build.MANUFACTURER + " " + Build.MODEL;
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
		// Defaults are set first so that values loaded here override them. The restart counter is
		// then incremented, so it includes this start.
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

	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context)
	{
		// Airplane mode is reported as on unless the setting reads 0. Below API 17 the setting is
		// read from Settings.System, and from Settings.Global after that.
		boolean airplaneModeOn = true;
		if (Build.VERSION.SDK_INT < 17)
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
		// Without a TelephonyManager the SIM is treated as present.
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
		// If either country is empty, both become "unknown" and compare equal, so only
		// SIM_STATE_ABSENT can make the result true.
		if (network_COUNTRY == null || network_COUNTRY.length() == 0 || sim_Country == null || sim_Country.length() == 0)
		{
			network_COUNTRY = "unknown";
			sim_Country = "unknown";
		}
		// The country codes are compared case-sensitively; a SIM from another country than the
		// network counts as absent.
		return simState == TelephonyManager.SIM_STATE_ABSENT || !network_COUNTRY.equals(sim_Country);
	}
}
