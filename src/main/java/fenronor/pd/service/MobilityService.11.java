package fenronor.pd.service;
import fenronor.pd.service.data.GeneralData;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Calendar;

/**
 * Long-running service whose state lives in static fields, so every instance in the process shares
 * it. Deprecation warnings are suppressed for the old Notification constructor and
 * setLatestEventInfo used below.
 */
@SuppressWarnings("deprecation")
public class MobilityService extends Service
		implements Thread.UncaughtExceptionHandler, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	//----------------------------------------------------------------------------------

	public static int DEBUG_LOGCAT_OUTPUT = 4;
	
	// ------------------------------------------------------------------------------------

	private static boolean ENABLE_BAROMETER = false;

	// ------------------------------------------------------------------------------------

	public static int mDebugMode = 0;

	public static int mExceptions = 0;
	public static int mTotalTrials = 0;
	public static int mTotalLoops = 0;
	public static long mLastRunTime = 0;
	public static long mLastInterval = 0;
	private static long mLastAccTime = 0;
	private static long mLastAccOrigTime = 0;
	private static long mLastSecTime = 0;
	private static MainAlgorithm mMainAlgorithm = new MainAlgorithm();
	private static long mRunTime = 0;
	private static long mInstallTime = 0;
	private static int mParks = 0;
	private static long mLastMaybeParked = 0;
	private static long mLastParkAppBytes = -1;
	private static int mParkAppUsed = 0;

	private static int MainCounter[] = new int[12];

	private static StateData mStateData;
	private static Barometer mBarometer;


	public static Context myContext;

	private static String versionTitle;

	public static GeneralData mPreferencesData = null;



	// ********************************************************************************************************
	// PREFERENCES & LOG
	// ********************************************************************************************************

	private static boolean WriteLongToPreferences( String name,
			long val) {

		// Returns true when the stored value already equals val, and then nothing is written. A
		// missing key reads as 0, so writing 0 to a new key stores nothing yet still reports a
		// match.
		boolean ret = false;
		long temp = (long) mPreferencesData.getLong(name, 0);
		if (temp == val)
			ret = true;
		else
			mPreferencesData.setLong(name, val);
		return ret;
	}

	private static boolean WriteFloatToPreferences( String name,
			float val) {

		// The value is written every time and the result is always false, unlike the long and
		// string variants.
		boolean ret = false;
		mPreferencesData.setFloat(name,val);
		return ret;

	}

	private static boolean WriteStringToPreferences( String name,
			String val) {

		boolean ret = false;

		// A missing key reads as the empty string, so writing "" to it stores nothing and returns
		// true. A null val never matches and is always passed to setString.
		String temp = (String) mPreferencesData.getString(name, "");
		if (val != null && val.equals(temp))
			ret = true;
		else
			mPreferencesData.setString(name, val);
		return ret;

	}

	// saves the state from memory to preferences (nonvolatile memory)
	@SuppressWarnings("unused")
	private static void saveStateVariables() {
		// A missing location is stored as -1 in all three keys, so readers must treat -1 as
		// absent. Coordinates are narrowed from double to float, which keeps about seven
		// significant digits, so a latitude like 34.781768 may come back different around the
		// sixth decimal place.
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

		// Written only when non-null, so a null serial leaves the previously stored value in
		// place.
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

		// mBarometer is dereferenced here, so it must be set before ENABLE_BAROMETER is turned on.
		if (ENABLE_BAROMETER)
			mBarometer.saveStateVariables(mPreferencesData);

	} // end saveStateVariables

	private static void showParkEventNotification() {

		// When the park service is active and was started by intent, no notification is shown at
		// all.
		if( mStateData.ParkServiceActive && mStateData.ParkSrviceByIntent)
			return;
		
		// With phone notification on, any qualifying outgoing call to the park number suppresses
		// the notification.
		if (mStateData.PhoneParkNotification) {
			checkPhoneCalls();
			if (mPhoneCalls > 0)
				return;
		}

		// A recorded use of the park app suppresses the notification, and the counter is set to 1
		// rather than cleared.
		if (mStateData.AppParkNotification && mParkAppUsed > 0) {
			mParkAppUsed = 1;
			return;
		}

		// DEBUG_LOGCAT_OUTPUT is one bit of mDebugMode, and other bits leave this logging off.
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
		// Tapping the notification dismisses it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Context context = myContext;

		CharSequence contentTitle = context.getResources().getString(
				getResourseIdByName(myContext.getApplicationContext()
						.getPackageName(), "string", "parking"));
		Calendar cal = Calendar.getInstance();
		// Zero-pads the 24-hour clock, so 9 h 5 min becomes "09:05".
		String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
		String minute = "" + cal.get(Calendar.MINUTE);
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

			// getLaunchIntentForPackage returns null when the package is not installed or has no
			// launch activity. In that case the notification is posted without a content intent.
			notificationIntent = myContext.getPackageManager().getLaunchIntentForPackage(mStateData.ParkAppName);

		} else {
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("tel:"));
		}

		if (notificationIntent != null) {

			// NEW_TASK is needed because the activity is started from outside an activity context.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);
		}

		// With the fixed id 2, a new park notification replaces any earlier one still shown.
		mNotificationManager.notify(2, notification);

	} // end showParkEventNotification

	private static int mPhoneCalls = 0;
	private static long mLastAppPark = 0;

	// counts outgoing calls to the park phone number made after the last possible park (minus 5 minutes)
	private static void checkPhoneCalls() {

		// Reset first so each check counts from scratch. The whole call log is then walked from
		// its newest row backwards with no early exit.
		mPhoneCalls = 0;
		Uri allCalls = Uri.parse("content://call_log/calls");
		ContentResolver resolver = myContext.getContentResolver();
		Cursor c = resolver.query(allCalls, null, null, null, null);

		if (c.moveToLast()) {
			do {
				// Type 2 is an outgoing call. A call counts if it was placed no more than five
				// minutes (300000 ms) before mLastMaybeParked, or any time after, and its number
				// equals ParkPhoneNumber exactly. Example: with mLastMaybeParked at 1000000, a
				// call at 700001 counts and one at 700000 does not.
				String num = c.getString(c.getColumnIndex("number"));// for
																		// number
				int type = Integer.parseInt(c.getString(c
						.getColumnIndex("type")));
				long time = Long.parseLong(c.getString(c
						.getColumnIndex("date")));

				// outgoing call
				if (type == 2 && time + 300000L > mLastMaybeParked
						&& num.equals(mStateData.ParkPhoneNumber))
					mPhoneCalls++;

			} while (c.moveToPrevious());
		}
		c.close();
	}

}
