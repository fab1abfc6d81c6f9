package fenronor.pd.service;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * A background service that registers system receivers and switches the accelerometer and location
 * providers on and off. Its state lives in static fields shared by all instances.
 */
public class MobilityService extends Service implements Thread.UncaughtExceptionHandler
   ,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static LoggerData mLoggerData;
    private static SensorsData mSensorsData;
    private static StateData mStateData;
    private static String mTimeString;

    public static Context myContext;

    //Logs and debugs
    public static int DEBUG_LOGCAT_OUTPUT = 0x4; // set it with mDebugMode
    public static int mDebugMode = 0;   // see DEBUG_ flags
    public static int mExceptions = 0; // num of exceptions encountered
    public static String mExceptionStr = ""; // latest exception signature

    private static MobilityEstimation mMobilityEstimation = new MobilityEstimation();
    private static MainAlgorithm mMainAlgorithm = new MainAlgorithm();

    private static String mCurrentBt = "none";

    boolean receiversRegistered = false;

    private HashMap<String, long[]> BtTotalTimeMap = null;
    private HashMap<String, long[]> BtDriveTimeMap = null;


    private void closeService()
    {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.e("FenronorPD", getClass().getName() + " closeService entry");
        // Each receiver gets its own try, so a failing unregister does not skip the rest. When
        // unregister throws, the field keeps its value.
        try
        {
            if(mSensorsData.mBatteryReceiver != null)
                unregisterReceiver(mSensorsData.mBatteryReceiver);
            mSensorsData.mBatteryReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if (mSensorsData.mWifiReciever != null)
                unregisterReceiver(mSensorsData.mWifiReciever);
            mSensorsData.mWifiReciever = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if(mSensorsData.mPackageReceiver != null)
                unregisterReceiver(mSensorsData.mPackageReceiver);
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
                unregisterReceiver(mSensorsData.mBtConnReceiver);
            mSensorsData.mBtConnReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        try
        {
            if (mSensorsData.mBtDisconnReceiver != null)
                unregisterReceiver(mSensorsData.mBtDisconnReceiver);
            mSensorsData.mBtDisconnReceiver = null;
        } catch (Exception e) {e.printStackTrace();}
        // The location stops only act on providers whose running flags are set.
        stopAccelerometer();
        stopGPS();
        stopPassive();
        stopNetLocation();
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", getClass().getName() + " closeService exit");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers and sensors are released on every destroy, after the base class runs.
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
        mLoggerData.Init();
        // With no folder name, no log files are opened at all.
        if (mLoggerData.mLoggerFolderName != null) {
            // create logger directory if doesn't exist
            File dir = new File(mLoggerData.mLoggerFolderName);
            if (!dir.exists() || !dir.isDirectory()) {
                File loggerDirectory = new File(mLoggerData.mLoggerFolderName);
                loggerDirectory.mkdirs();
            }

            makeFileNameString();

            // If one writer fails, the writers after it are not opened; the failure is only
            // counted in mExceptions.
            try {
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
        Calendar c = Calendar.getInstance();
        int Date = c.get(Calendar.DATE);
        // Calendar.MONTH is zero-based; every part is padded to two digits, so month 3 becomes
        // "03".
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

        String separator = "";

        mTimeString = String.valueOf(Year) + "_" + MonthString + "_" + DayString;
        // The name has minute resolution. A second start within the same minute reuses the names,
        // and new FileWriter truncates those files.
        mTimeString += "_" + HourString + MinuteString;

        // The separator is empty, so mLoggerFolderName must already end with a path separator, or
        // the files land beside the folder.
        mLoggerData.mLoggerFileName = mLoggerData.mLoggerFolderName + separator + "log" + mTimeString;
        mLoggerData.mAccLoggerFileName = mLoggerData.mLoggerFolderName + separator + "log" + mTimeString + "_fast_acc";
        mLoggerData.mAccOrigLoggerFileName = mLoggerData.mLoggerFolderName + separator + "log" + mTimeString + "_fast_orig";
    }

    // Just do various initialization
    private void initAlgorithmServices() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", getClass().getName() + " initAlgorithmServices enter");
        mMobilityEstimation.init();
        mMainAlgorithm.init();
        loadAlgoState();
        // The location manager must be set before any activate, stop or isProviderExist call,
        // because they dereference it.
        mSensorsData.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", getClass().getName() + " initAlgorithmServices exit");
    }

    // Register system receivers
    // Asynchronous Event receivers
    // those we cannot independently poll for state
    // but to be notified when it changes
    private void registerReceivers() {
        // The flag is set before any registration, so it stays true even if a registration below
        // throws.
        receiversRegistered = true;
        this.registerReceiver(mSensorsData.mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.registerReceiver(mSensorsData.mScreenOnReciever, new IntentFilter(Intent.ACTION_SCREEN_ON));
        this.registerReceiver(mSensorsData.mAirplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        this.getApplicationContext().registerReceiver(mSensorsData.mWifiReciever, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // The same receiver is registered a second time for screen-off; a single
        // unregisterReceiver drops both filters.
        this.registerReceiver(mSensorsData.mScreenOnReciever, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        this.getApplicationContext().registerReceiver(mSensorsData.mBtConnReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        this.getApplicationContext().registerReceiver(mSensorsData.mBtDisconnReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    // Activate Accelerometer if not activated
    private static void activateAccelerometer() {
        if (!mSensorsData.mAccelerometerSensorRunning) {
            mMobilityEstimation.init();
            mSensorsData.mSensorManager = (SensorManager) myContext.getSystemService(Context.SENSOR_SERVICE);
            // if we can't access the sensor then exit
            Sensor sensor = mSensorsData.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                boolean accel = mSensorsData.mSensorManager.registerListener(mSensorsData.mAccelerometerEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                // if not success then exit
                if (accel) {
                    // The running flag is set only on successful registration, so a later call
                    // retries. A missing accelerometer leaves it false.
                    mSensorsData.mAccelerometerSensorRunning = true;
                }
            }
        }
    }

    // Stop Accelerometer updates
    private static void stopAccelerometer() {
        if (mSensorsData.mAccelerometerSensorRunning) {
            mSensorsData.mSensorManager.unregisterListener(mSensorsData.mAccelerometerEventListener);
            mSensorsData.mAccelerometerSensorRunning = false;
            // Estimation state and the drive counter are reset, so the next accelerometer session
            // starts from zero.
            mMobilityEstimation.init();
            mMainAlgorithm.mDriveCounter = 0;
            mSensorsData.mSampleRateAcc = 0;
        }
    }

    // Activate <fine> GPS provider
    private static void activateGPS() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activateGPS enter");
        if (!mSensorsData.mLocationManagerRunning) {
                try {
                    mSensorsData.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, mSensorsData.mGpsListener);
                    mSensorsData.mLocationManager.addGpsStatusListener(mSensorsData.mGpsStatusListener);
                    playSound(5);
                    // The flag and start time are set only after both registrations return; any
                    // exception leaves GPS marked as stopped.
                    mSensorsData.mLocationManagerRunning = true;
                    mSensorsData.mGpsLockedNotified = 0;
                    // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes,
                    // so stopGPS can subtract it safely.
                    mSensorsData.mGpsStartTime = SystemClock.elapsedRealtime();
                } catch (Exception e) {}
            }
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            android.util.Log.i("FenronorPD", myContext.getClass().getName() + " activateGPS exit");
    }
    // find out if a provider is present
    private static Boolean isProviderExist(String Provider) {
        List<String> providers = mSensorsData.mLocationManager.getAllProviders();
        for (String p : providers) {
            // Providers that getProvider returns null for are skipped; the match is
            // case-sensitive.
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
            playSound(5);
            // GPS time accumulates only over sessions that were marked running.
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
                // The interval is in seconds; 1000L makes the multiplication long, so 60 becomes
                // 60000 ms.
                mSensorsData.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mStateData.mNetworkLocationInterval * 1000L, mStateData.mNetworkLocationDistance, mSensorsData.mCellListener);
                mSensorsData.mNetworkLocatioRunning = true;
            } catch (Exception e) {}
        }
        // The timestamp is refreshed even when updates were already running or the request threw,
        // so each call restarts the 10-minute hold in stopNetLocation.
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
     * Classifies a connected Bluetooth name by the share of its connected time spent driving, as a
     * whole percentage. For example, total 200 and drive 150 give a score of 75, which counts as
     * "Car". Integer division truncates, so 49.9% becomes 49 and counts as personal. Both maps
     * must be non-null, and name must be non-null.
     */
    private boolean CheckBt(String name) {
        int len  = name.length();
        if(len <= 0)
            return false;

        // Only the first four characters go into mCurrentBt; the full name is still used for
        // lookups and mLastCarBt.
        if(len > 4)
            len = 4;

        if(BtTotalTimeMap.containsKey(name)) {
            long[] total = BtTotalTimeMap.get(name);
            // A name with total time but no drive entry scores as zero drive time, so it is
            // personal.
            long[] drive = {0};
            if(BtDriveTimeMap.containsKey(name))
                drive = BtDriveTimeMap.get(name);

            int score = 0;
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

         // Unknown and personal devices both return false; only a car score of 50 or more sets the
         // car state.
         return false;
    }
}
