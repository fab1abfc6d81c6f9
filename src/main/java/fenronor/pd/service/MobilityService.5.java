package fenronor.pd.service;
import android.app.Service;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs the mobility detection. The state, logger and sensor data and the algorithm objects are
 * static, so they are shared by every instance and by all callbacks.
 */
public class MobilityService extends Service implements Thread.UncaughtExceptionHandler, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    public static Context myContext = null;

    /**
     * mDebugMode is a bit mask: bit value 1 writes accelerometer log files and bit value 4 writes
     * logcat traces.
     */
    public static int DEBUG_LOG_FILE = 1;
    public static int DEBUG_LOGCAT_OUTPUT = 4;
    private static boolean DEBUG_DESTINATION = false;

    public static int mDebugMode = 0;

    private static StateData mStateData;
    private static LoggerData mLoggerData;
    private static SensorsData mSensorsData;

    public static int mExceptions = 0;
    public static String mExceptionStr = "";

    private static long mLastAccTime = 0;
    private static long mLastAccOrigTime = 0;

    private String accString = "";
    private String accOrigString = "";

    private HashMap<String, long[]> BtTotalTimeMap = null;
    private HashMap<String, long[]> BtDriveTimeMap = null;

    private static MobilityEstimation mMobilityEstimation = new MobilityEstimation();
    private static MainAlgorithm mMainAlgorithm = new MainAlgorithm();
    private String mBtCandidate = null;
    private long mBtConnectTime = 0;
    private static String mCurrentBt = "none";
    private static boolean mBtDriveDetect = false;


    /**
     * Creates every receiver and listener and stores them in mSensorsData. Each callback updates
     * shared state and calls startMainLoop with its own trigger number.
     */
    private void initListeners ()
    {
        if (((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
            Log.i("FenronorPD", getClass ().getName () + " initListeners enter");
        }

        mSensorsData.mBtConnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                long startTime = System.nanoTime();

                if (arg1 != null) {
                    BluetoothDevice Device =
                            arg1.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (Device != null) {
                        BluetoothClass Class = Device.getBluetoothClass();
                        String BtName = Device.getName();
                        // Falls back to the address, then to a fixed text, so BtName is never null
                        // after this point and can be used as a map key on disconnect.
                        if (BtName == null) {
                            BtName = Device.getAddress();
                            if (BtName == null) {
                                BtName = "ERROR get BT name";
                            }
                        }
                        if (Class != null) {
                            int DeviceClass = Class.getDeviceClass();

                            // Every device with a class becomes the candidate, whatever its type.
                            // Connection time uses elapsedRealtime, so changes to the wall clock
                            // do not affect the measured duration.
                            mBtCandidate = BtName;
                            mBtConnectTime = SystemClock.elapsedRealtime();
                            mBtDriveDetect = false;

                            // Car audio and handsfree devices count as connected directly.
                            // Headsets, headphones and the MISC class are decided by CheckBt.
                            if (DeviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                                mSensorsData.mBtConnected = true;
                                mStateData.mCarBlueToothPresents = 1;
                                // Any nonzero debug mode shows toasts. The file and logcat outputs
                                // need their own bits.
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
                    // mBtConnected is checked even when the intent carried no usable device, so an
                    // earlier connected state still starts the loop.
                    if (mSensorsData.mBtConnected) {
                        if (DEBUG_DESTINATION && !mStateData.navigatorWasLaunched) {
                            launchNavigators();
                        }
                        startMainLoop (3);
                    }
                }
                // Handler CPU time is added to mTotalCpuTime only while on battery, so time spent
                // on external power is left out. Every receiver and listener below follows the
                // same rule.
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };




        mSensorsData.mBtDisconnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                long startTime = System.nanoTime();

                if (arg1 != null) {
                    BluetoothDevice Device =
                            arg1.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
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
                            // Time is only credited when this disconnect is for the device
                            // recorded at connect. Zeroing mBtConnectTime stops a repeated
                            // disconnect from crediting the same span twice.
                            if (BtName.equals(mBtCandidate) && mBtConnectTime > 0) {
                                long BtElapsed = SystemClock.elapsedRealtime() - mBtConnectTime;
                                mBtConnectTime = 0;

                                // The long[] acts as a mutable total per device name. The remove
                                // and put store the same array again.
                                if (BtTotalTimeMap.containsKey(mBtCandidate)) {
                                    long[] BtTotalTime = BtTotalTimeMap.get(mBtCandidate);
                                    BtTotalTime [0] += BtElapsed;
                                    BtTotalTimeMap.remove(mBtCandidate);
                                    BtTotalTimeMap.put(mBtCandidate, BtTotalTime);
                                } else {
                                    long[] BtTotalTime = {BtElapsed};
                                    BtTotalTimeMap.put(mBtCandidate, BtTotalTime);
                                }

                                // Connected time is also credited as drive time if mBtDriveDetect
                                // is set by the time of the disconnect.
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
                            // The candidate and current name are cleared on any disconnect of a
                            // device with a class, even one that is not the recorded candidate.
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
        
        
        mSensorsData.mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                long startTime = System.nanoTime();

                if (arg1.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int OldState = mStateData.mChargingState;
                    int level = arg1.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = arg1.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int status = arg1.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // State codes used throughout: 0 charging, 1 discharging, 2 not charging, 3
                    // full, 4 any other status. States 0 and 3 count as powered.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        mStateData.mChargingState = 0;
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
                    // Notification and main loop are only refreshed when the state crosses between
                    // powered (0 or 3) and unpowered. Changes within either group do nothing here.
                    if ((OldState != 0 && OldState != 3) &&
                            (mStateData.mChargingState == 0 || mStateData.mChargingState == 3)) {
                        replaceSpeedCamNotification (true);
                        // The same 10-minute window after the last approach applies when power is
                        // connected, with no distance check.
                        if (((System.currentTimeMillis() - mStateData.mLastApproachTime) < 600 * 1000) && DEBUG_DESTINATION && !mStateData.navigatorWasLaunched) {
                            launchNavigators();
                        }
                        if (mStateData.mWorkingMode != 1) {
                            startMainLoop (4);
                        }
                    }
                    else if ((OldState == 0 || OldState == 3) && (mStateData.mChargingState != 0 && mStateData.mChargingState != 3)) {
                        replaceSpeedCamNotification (false);
                        if (mStateData.mWorkingMode != 1) {
                            startMainLoop (4);
                        }
                    }
                    // Level as a percentage of the reported scale, for example level 45 with scale
                    // 50 gives 90.0.
                    float BatteryLevel = level * 100.0f / scale;
                    if (BatteryLevel < mStateData.mBatteryLevel) {
                        // After charging, a full battery, or a rise in level, the first drop only
                        // sets new baselines, because the span since the old baseline would not be
                        // a discharge.
                        if (mStateData.mBatteryFirst) {
                            mStateData.mFirstBatteryLevel = BatteryLevel;
                            mStateData.mBatteryLevel = BatteryLevel;
                            mStateData.mBatteryLevelMax = BatteryLevel;
                            mStateData.mPrevTimeBatteryTimeMin = SystemClock.elapsedRealtime();
                            mStateData.mPrevTimeBatteryTimeMax = SystemClock.elapsedRealtime();
                            mStateData.mPrevTimeBatteryTimeAvg = SystemClock.elapsedRealtime();
                        } else {
                            // The average rate is measured from the level and time fixed at the
                            // last baseline, not from the previous reading.
                            if (BatteryLevel < mStateData.mFirstBatteryLevel) {
                                float BatteryUsage = mStateData.mFirstBatteryLevel - BatteryLevel;
                                long BatteryUsageTime = SystemClock.elapsedRealtime() - mStateData.mPrevTimeBatteryTimeAvg + 1;
                                // Converts a percentage drop over a span in ms into percent per
                                // hour. The +1 on the span keeps the divisor from being zero. For
                                // example, a 2% drop over 1,800,000 ms gives 3,600,000 * 2 /
                                // 1,800,001, about 4% per hour.
                                BatteryUsage = (3600000.0f * BatteryUsage) / BatteryUsageTime;
                                mStateData.mPowerConsamptionsAverage = BatteryUsage;
                            }
                        }
                        if (!mStateData.mBatteryFirst) {
                            // The minimum rate is measured between two successive drops, since
                            // mPrevTimeBatteryTimeMin is reset after every drop.
                            float BatteryUsage = mStateData.mBatteryLevel - BatteryLevel;
                            long BatteryUsageTime = SystemClock.elapsedRealtime() - mStateData.mPrevTimeBatteryTimeMin + 1;
                            BatteryUsage = (3600000.0f * BatteryUsage) / BatteryUsageTime;
                            // A negative value means no rate has been stored yet, so the first
                            // measured rate is always accepted.
                            if (mStateData.mPowerConsamptionsMin > BatteryUsage || mStateData.mPowerConsamptionsMin < 0) {
                                mStateData.mPowerConsamptionsMin = BatteryUsage;
                            }
                            BatteryUsageTime = SystemClock.elapsedRealtime() - mStateData.mPrevTimeBatteryTimeMax + 1;
                            // The maximum rate is only sampled once more than 720,000 ms (12
                            // minutes) have passed since its baseline. That keeps a single quick
                            // step in level from producing a huge per-hour figure.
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
                    // A rise in level means charge was added, so every baseline restarts from the
                    // new level and the next drop is treated as a first reading.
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

        
        mSensorsData.mScreenOnReciever = new BroadcastReceiver () {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                long startTime = System.nanoTime();

                if (arg1.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    mStateData.mScreenOn = true;
                    if (mStateData.mWorkingMode != 1) {
                        startMainLoop (5);
                    }
                    // Navigators are only launched if the screen turns on within 600,000 ms (10
                    // minutes) of the last approach and the last known distance from the car is
                    // under 30.
                    if (((System.currentTimeMillis() - mStateData.mLastApproachTime) < 600 * 1000) &&
                            mStateData.mLastKnownDistanceFromCar < 30 && DEBUG_DESTINATION &&
                            !mStateData.navigatorWasLaunched) {
                        launchNavigators();
                    }
                }
                if (arg1.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    mStateData.mScreenOn = false;
                    if (mStateData.mWorkingMode != 1) {
                        startMainLoop (5);
                    }
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };

        mSensorsData.mAirplaneModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                long startTime = System.nanoTime();

                if (arg1.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                    // A missing "state" extra is read as airplane mode off.
                    boolean isAirplaneModeOn = arg1.getBooleanExtra("state", false);
                    mStateData.mAirplaneMode = isAirplaneModeOn;
                    startMainLoop (11);
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };

        mSensorsData.mWifiReciever = new BroadcastReceiver() {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                long startTime = System.nanoTime();

                if (arg1.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo netInfo = (NetworkInfo) arg1.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Intermediate states such as connecting leave the Wi-Fi flags unchanged, but
                    // the main loop is still started.
                    if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        mSensorsData.mWifiConnected = true;
                        mMainAlgorithm.setWifiState (true);
                    }
                    if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        mSensorsData.mWifiConnected = false;
                        mMainAlgorithm.setWifiState (false);
                    }
                    startMainLoop (6);
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };




        mSensorsData.mPackageReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive (Context arg0, Intent arg1) {
                long startTime = System.nanoTime();

                // Answers a request broadcast by broadcasting this app's package name.
                if (arg1.getAction ().equals ("fenronor.pd.service.GET_PACKAGE_NAME")) {
                    Intent pIntent = new Intent("fenronor.pd.service.intent.PACKAGE_NAME");
                    pIntent.putExtra("Name", MobilityService.this.getPackageName());
                    myContext.sendBroadcast (pIntent);
                }
                if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
                    mStateData.mTotalCpuTime = mStateData.mTotalCpuTime + System.nanoTime() - startTime;
                }
            }
        };

        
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
                        // The first event after mLastUpdateAcc is -1 has no previous timestamp, so
                        // it only records its time and adds no interval.
                        if( mSensorsData.mLastUpdateAcc != -1 ) {
                            mSensorsData.mAccSampleRate += (mSensorsData.mCurrentTimeAcc - mSensorsData.mLastUpdateAcc);
                            mSensorsData.mSampleCountAcc++;
                        }

                        // Every 20 counted intervals, the summed gap in ms is averaged into
                        // mSampleRateAcc and the accumulators restart. For example, 20 gaps
                        // summing to 400 ms give a rate of 20 ms.
                        if( mSensorsData.mSampleCountAcc == 20 ) {
                            long N = mSensorsData.mSampleCountAcc;

                            long OldRate = mSensorsData.mSampleRateAcc;
                            if( N > 0 ) {
                                mSensorsData.mSampleRateAcc = mSensorsData.mAccSampleRate / (N );
                            }
                            mSensorsData.mAccSampleRate = 0;
                            mSensorsData.mSampleCountAcc = 0;
                            if (OldRate > 0) {
                                // Integer division happens first, so the drop factor is a whole
                                // number taken from the previous window's mean interval. With
                                // OldRate 20 ms: 200 / 20 = 10, so every 10th sample reaches the
                                // estimator, roughly one per 200 ms. With OldRate 60 ms the factor
                                // is 3. Any OldRate above 200 ms gives 0, and then every sample
                                // passes.
                                mSensorsData.mAccDrop = (int) ((200 / OldRate) + 0.5);
                            }
                        }

                        // mAccWorkInStandby only grows. It holds the longest gap in ms seen
                        // between two accelerometer events.
                        if( mSensorsData.mLastUpdateAcc > 0 &&
                                (mSensorsData.mCurrentTimeAcc - mSensorsData.mLastUpdateAcc) > mStateData.mAccWorkInStandby ) {
                            mStateData.mAccWorkInStandby =
                                    (mSensorsData.mCurrentTimeAcc-
                                            mSensorsData.mLastUpdateAcc);
                        }

                        mSensorsData.mLastUpdateAcc = mSensorsData.mCurrentTimeAcc;

                        mSensorsData.mAccSampleDropCtr++;
                        // The raw log records every event, before downsampling. The second log
                        // below records only the samples passed to the estimator.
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

                            accOrigString += Line;
                            // Raw samples are buffered and written at most once a minute. If the
                            // file is not open yet, the logs are initialised and the buffered
                            // lines are dropped.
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
                // Fixes received passively are sent to the same GPS or network handler as
                // requested fixes. Fixes from any other provider are ignored.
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

                // A fix with latitude or longitude exactly 0.0, or with either one NaN, is ignored
                // completely, including its speed.
                if (location.getLatitude () != 0.0 && location.getLongitude () != 0.0) {
                    if( !Double.isNaN(location.getLatitude()) &&
                            !Double.isNaN(location.getLongitude()) ) {
                        mSensorsData.mCurrLatitude = location.getLatitude ();
                        mSensorsData.mCurrLongitude = location.getLongitude ();
                        mSensorsData.mCurrSpeed = location.getSpeed();
                        // Bearing, altitude and accuracy are reset to zero first, so a fix lacking
                        // them does not keep the previous fix's values.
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
                        mSensorsData.mLastKnownLocationTimeMillis =
                                SystemClock.elapsedRealtime();

                        startMainLoop(7);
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

                // Every callback is counted, including ones with a null location, which do not
                // start the main loop.
                mStateData.mTotalNetLocationUpdates++;
                if (location != null) {
                    mSensorsData.mCurrCell = location;
                    startMainLoop (8);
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
                // Only satellite status events are handled. The count includes only satellites
                // used in the current fix.
                switch (event) {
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

}
