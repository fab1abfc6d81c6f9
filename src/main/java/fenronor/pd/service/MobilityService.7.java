package fenronor.pd.service;

import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.ServerClient;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Random;

public class MobilityService extends Service implements Thread.UncaughtExceptionHandler,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static boolean DEBUG_DESTINATION = false;

	private static ParkingReporterTask mReporting;
	private static MainAlgorithm mMainAlgorithm;
	private static MobilityEstimation mMobilityEstimation;

	public static Context myContext = null;

	private static StateData mStateData;
	private static SensorsData mSensorsData;

	private static LocationAlert mLocationAlert;

	private static String FENRONOR_PERIMETER_PARKING = "fenronor.pd.service.intent.PERIMETER_PARKING";

	public static int deepsleep = 60;

	private static int mActivityType = -1;

	static {
		mMobilityEstimation = new MobilityEstimation();
		mMainAlgorithm = new MainAlgorithm();
	}

	private static String mKeepAliveRc = "reset";

	private ModeByTimeLocation mModeSelector = new ModeByTimeLocation();

	private class LogToServer extends AsyncTask<Object, Integer, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			String param = (String) params[0];
			logToServer(param, "");

			return null;
		}

		private void logToServer(String type, String clientVersion) {
			Timestamp now = new Timestamp(System.currentTimeMillis());

			String query = "php/services/l_h_ed.php?params=";
			String parameters = "user=" + mDdevId + "&version=" + mLoggerData.getmLoggerVersion() + "&type=" + type
					+ "&clientVer=" + clientVersion + "&clientTime=" + now.toString();
			String encodedParameters = EncodingUtil.encodeString(parameters.trim());
			query = query + encodedParameters;
			query = query.replace(' ', '_');
			ServerClient.getDataFromServer(ServerClient.HYPERLOCAL_SERVER_ADDR, query, "FenronorPD", 8000);
		}
	};

	private void checkReportRc() {
		String res = mReporting.getResult();
		if (res == null)
			return;
		int length = res.length();

		try {
			if (length > 0 && (res.startsWith("Parked") || res.startsWith("KeepAlive"))) {
				mKeepAliveRc = res;
				Log.i("KeepAlive", res);
				String[] params = res.split("_");
				Log.i("KeepAlive", (new Integer(params.length)).toString());
				if (res.startsWith("KeepAlive")) {
					mStateData.mWaitForKeepAlive = 0;
					mKeepAliveRc = res;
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
						this.mModeSelector = new ModeByTimeLocation(params[15]);
						mStateData.serviceModeSerial = params[15];
					}
					mStateData.mWorkingMode = mode;
					mStateData.mkeepaliveWorkingMode = mode;
					startAlarm(deepsleep, false, false);
					saveStateVariables();
				}
				if (res.startsWith("Parked")) {
					mKeepAliveRc = res;
					int Approach = 0;
					int parkingInPerimeter = 0;
					int NetworkInterval = 0;
					int NetworkDistance = 0;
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
					if (NetworkInterval != mStateData.mNetworkLocationInterval
							|| NetworkDistance != mStateData.mNetworkLocationDistance) {
						mStateData.mNetworkLocationInterval = NetworkInterval;
						mStateData.mNetworkLocationDistance = NetworkDistance;
						if (mSensorsData.mNetworkLocatioRunning == true) {
							stopNetLocation();
							activateNetLocation();
						}
					}
					if (parkingInPerimeter == 1) {
						Intent parkIntent = new Intent(FENRONOR_PERIMETER_PARKING);
						if (parkIntent != null) {
							parkIntent.putExtra("Lat", mStateData.mParkingSpotLat);
							parkIntent.putExtra("Long", mStateData.mParkingSpotLong);
							parkIntent.putExtra("Accuracy", (float) mStateData.mParkingSpotAccuracy);
							parkIntent.putExtra("Duration",
									(long) ((System.currentTimeMillis() - mStateData.mParkingTime) / 1000));
							myContext.sendBroadcast(parkIntent);
						}
					}
				}
			}
		} catch (Exception exc) {
			new LogToServer().execute(new String("Exception in checkReportRc, res=" + res + " Exception="
					+ exc.toString()));
		}
	}

	/***************************\
	 * Service life function
	 ****************************/

	/* Send keepAlive packet to server */
	private static void keepAlive() {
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
		boolean IsCharging = false;
		if (mStateData.mChargingState == 0
				|| mStateData.mChargingState == 3) {
			IsCharging = true;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int currHour = cal.get(Calendar.HOUR_OF_DAY);
		int AlgState = mStateData.mAlgorithmState;
		boolean isWalkingNeeded = (mMainAlgorithm.isApproaceEnabled() && currHour >= mStateData.mApproachStartHour && currHour < mStateData.mApproachEndHour);
		boolean needNetworkLocation = false;
		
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
			if (!mSensorsData.mBtConnected && !(mMainAlgorithm.getCellTravel() > 0.0)) {
				if (deepsleep != mStateData.mStillWakeInterval)
					startAlarm((int) mStateData.mStillWakeInterval, false, false);
			} else if (deepsleep != mStateData.mMovingWakeInterval)
				startAlarm((int) mStateData.mMovingWakeInterval, false, false);
		} else if (mStateData.mWorkingMode == 2) {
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
			if ( mActivityType != 3 ) { // any activity other than still
				if (deepsleep != mStateData.mMovingWakeInterval)
					startAlarm((int) mStateData.mMovingWakeInterval, false, false);
			} else {
				if (deepsleep != mStateData.mStillWakeInterval)
					startAlarm((int) mStateData.mStillWakeInterval, false, false);
			}
		}
	}

}
