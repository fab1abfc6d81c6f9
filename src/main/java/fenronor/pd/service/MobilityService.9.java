package fenronor.pd.service;
import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Arrays;
import java.util.UUID;

/**
 * All working state lives in static fields, so every instance of this service and every static
 * caller share one set of values.
 */
public class MobilityService extends Service implements
        Thread.UncaughtExceptionHandler,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static Context myContext;
    public static int DEBUG_LOGCAT_OUTPUT = 4;
    public static boolean EXTERNAL_PACKAGE = true;
    private static boolean PARKING_REMINDER = false;
    private static boolean TELMAP_USER = false;
    public static int mDebugMode = 0;
    public static int mExceptions = 0;
    public static int mTotalTrials = 0;
    public static int mTotalLoops = 0;
    public static long mLastInterval = 0;
    public static String mExceptionStr = "";
    public static int deepsleep = 60;

    private static MobilityEstimation mMobilityEstimation = new MobilityEstimation();
    private static MainAlgorithm mMainAlgorithm = new MainAlgorithm();
    private static String mKeepAliveRc = "reset";
    private static UIData mUIData = new UIData();
    private static long mRunTime = 0;
    private static long mInstallTime = 0;
    private static int mParks = 0;
    private static boolean mGpsOn = true;
    private static boolean mNetworkOn = true;
    private static String mNetworkStatus = " - Data: Off";
    private static String mCurrentBt = "none";

    private static int mParkAppUsed = 0;
    private static int mPhoneCalls = 0;
    /**
     * There is one counter per label in the COUNT section of the battery text.
     */
    private static int[] MainCounter = new int[12];
    public static String network_COUNTRY = "";
    public static String sim_Country = "";
    private static CpuPercentCalculator mCpuCalc;

    private static StateData mStateData;
    private static SensorsData mSensorsData;
    private static LoggerData mLoggerData;
    private static ParkingReporterTask mReporting;
    private ModeByTimeLocation mModeSelector = new ModeByTimeLocation();
    TelephonyManager mTelMgr = null;



    /**
     * This copies the current service state into mUIData as display strings. It reads
     * mSensorsData, mStateData, mLoggerData and mCpuCalc without null checks, so all four must be
     * set before it runs.
     */
    private void updateUiData() {
        mUIData.setFixTime("Fix time: -1 numSat= " + mSensorsData.mSatellitesNum);

        // The measured fix time is shown only when a GPS fix exists and has not been shown yet.
        if ((mSensorsData.isGpsFix == 1) && (mSensorsData.mGpsLockedNotified == 0)) {
            // The division is done on longs before widening to double, so the fix time is whole
            // seconds: 12345 ms shows as 12.0.
            double FixTime = (SystemClock.elapsedRealtime() - mSensorsData.mGpsStartTime) / 1000;
            mUIData.setFixTime("Fix time: " + String.valueOf(FixTime) + " numSat= " + mSensorsData.mSatellitesNum);
            // Setting the flag means the measured fix time is shown once per fix; later calls keep
            // the "-1" text set above.
            mSensorsData.mGpsLockedNotified = 1;
        }

        // The version text joins the logger version, loop count, deepsleep, the last interval in
        // seconds and the average seconds per loop. A loop count of 0 is treated as 1.
        mUIData.setVersionText(mLoggerData.getmLoggerVersion() + "-" + mTotalLoops + "-" + deepsleep + "-" + mLastInterval / 1000 + "-" + ((System.currentTimeMillis() - mRunTime) / 1000 / (mTotalLoops == 0 ? 1 : mTotalLoops)));
        mUIData.setState(mStateData.mAlgorithmState);

        String S1 = Float.toString(mStateData.mPowerConsamptionsMin);
        S1.substring(0, Math.min(4, S1.length()));

        String S2 = Float.toString(mStateData.mPowerConsamptionsMax);
        S2.substring(0, Math.min(4, S2.length()));

        String S3 = Float.toString(mStateData.mPowerConsamptionsAverage);
        S3.substring(0, Math.min(4, S3.length()));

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
        // This is the elapsed time in seconds since mParkingTime, measured on the wall clock.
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
        // The charger shows as true only for charging states 0 and 3.
        mUIData.setChargerBt("Charger = " + ((mStateData.mChargingState == 0  || mStateData.mChargingState == 3)) +" BT=" + mSensorsData.mBtConnected + "_" + mCurrentBt);
        // The phone call and parking-app counters are shown only when all three conditions hold.
        // Otherwise the algorithm status line is shown.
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
        // The CPU total is divided by 1e9 with long division, so the result is truncated to whole
        // seconds.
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

        // The labels follow MainCounter indexes 0 to 11 in order, which matches the 12 slots of
        // the array.
        BatteryStat = BatteryStat + "----- COUNT: " + "ALR="  +MainCounter[0] +" ACT="  +MainCounter[1] +" WRK="  +MainCounter[2] +" BT="  +MainCounter[3] +" CHR="  +MainCounter[4] +" SCR="  +MainCounter[5]
                +" WF="  +MainCounter[6] +" GPS="  +MainCounter[7] +" NET="  +MainCounter[8] +" SRV="  +MainCounter[9] +" ACC="  +MainCounter[10] +" APM="  +MainCounter[11];
        BatteryStat = BatteryStat + " --- " + "RSTRT=" + mStateData.mRestartCounter +" Kalive="+(System.currentTimeMillis()-mRunTime)/1000;

        mUIData.setBatteryStatText(BatteryStat);

    }


    /**
     * Builds a device id string from the telephony device id, the SIM serial and the Android id.
     * The TelephonyManager is fetched once and kept in mTelMgr. If it is unavailable, only the
     * Android id varies the result.
     */
    private String LoggerDeviceId() {
        // Logging happens only when the DEBUG_LOGCAT_OUTPUT bit (4) is set in mDebugMode. For
        // example, modes 4, 5 and 6 log, but mode 3 does not.
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i("FenronorPD", getClass().getName()+" LoggerDeviceId entry");

        if (mTelMgr == null)
            mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "";
        String tmSerial = "";
        if (mTelMgr != null) {
            // Concatenating with "" turns a null result into the text "null", so tmDevice and
            // tmSerial are never null when hashCode is called.
            tmDevice = "" + mTelMgr.getDeviceId();
            tmSerial = "" + mTelMgr.getSimSerialNumber();
        }
        String androidId = "" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Each part of the id is reduced to its String hashCode, so the same Android id, device id
        // and SIM serial always give the same UUID. The Android id hash forms the most significant
        // half, and the device id hash is shifted into the high 32 bits of the least significant
        // half.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i("FenronorPD", getClass().getName()+" LoggerDeviceId exit");

        return deviceId;
    }

    /**
     * Static sender for the keep-alive report. It needs myContext, mStateData, mSensorsData,
     * mReporting, mCpuCalc and mMainAlgorithm to be set before it is called.
     */
    private static void sendKeepAlive() {
        if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i("FenronorPD", myContext.getClass().getName()+" sendKeepAlive entry");

        int DistanceFromCar = mMainAlgorithm.getDistanceFromCar();
        int latt = 0;
        int lngg = 0;
        if (mStateData.mUserLocation!=null){
            // Coordinates are sent as integer millionths of a degree: 32.123456 becomes 32123456.
            // Even ±180 degrees (±180000000) fits in an int. Without a user location both values
            // stay 0.
            latt = (int)(mStateData.mUserLocation.getLatitude()*1E6);
            lngg = (int)(mStateData.mUserLocation.getLongitude()*1E6);
        }
        // Result codes other than the five listed below are reported as "Unknown".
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
        // When this is false nothing is reported or reset, so the totals and counters keep growing
        // until a later call gets here.
        if (TELMAP_USER==false) {
            mReporting.TaskUpdate("parking", "keepAlive", "KeepAlive",DistanceFromCar,latt,lngg,mStateData.mParkingSpotAccuracy,mStateData.mClientVersion);
            mReporting.BatteryUseUpdate(mStateData.mPowerConsamptionsAverage,mStateData.mPowerConsamptionsMin,mStateData.mPowerConsamptionsMax);
            // The flag is 0 when mAccWorkInStandby exceeds 180000 and 1 otherwise. The UI line in
            // updateUiData uses the same rule.
            mReporting.IsAccUpdate((mStateData.mAccWorkInStandby > 180000 ? 0 : 1));
            mReporting.IsbToothUpdate(mStateData.mCarBlueToothPresents);
            // The current GPS-on percent is copied into mRepGpsOnPercent so the stored value
            // matches what this report sends.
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
                    mStateData.mTotalServerWake/1000, mStateData.mTotalNetLocationUpdates, mStateData.mTotalGpsTime/(long)1000);
            // This is the average number of seconds per loop since mRunTime. For example, 600 s
            // and 10 loops report 60. The divisor falls back to 1 when no loop has run, so it
            // never divides by zero.
            mReporting.setCount((System.currentTimeMillis() - mRunTime) / 1000 / (mTotalLoops == 0 ? 1 : mTotalLoops), mTotalLoops, MainCounter[0],MainCounter[1]);
            // The totals are zeroed only after setPower and setCount have read them. Each
            // keep-alive therefore carries just what accumulated since the previous one, and
            // moving the reset earlier would send zeros.
            mStateData.mTotalCpuTime=0;
            mStateData.mTotalDataSent=0;
            mStateData.mTotalServerWake=0;
            mStateData.mTotalNetLocationUpdates=0;
            mStateData.mTotalGpsTime=0;
            mParks=0;
            Arrays.fill(MainCounter, 0);
            mTotalLoops=0;
            // Restarting mRunTime together with mTotalLoops=0 makes the next per-loop average
            // cover only the new period.
            mRunTime = System.currentTimeMillis();
            // The CPU figures are handed over before clearHistory, so this report still gets the
            // history that is about to be dropped.
            mReporting.setCpuUsage(mCpuCalc.mSelfUsage, mCpuCalc.mCurrentCpuTime, mCpuCalc.mRank);
            mCpuCalc.clearHistory();
            mStateData.mWaitForKeepAlive = 5;
            mReporting.run(myContext);
            if ((mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.i("FenronorPD", myContext.getClass().getName()+" sendKeepAlive exit");
        }
    }





}
