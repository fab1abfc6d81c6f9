package fenronor.pd.service;

import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.util.AudioProcess;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

public class MobilityService extends Service
		implements
		Thread.UncaughtExceptionHandler,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	static public int DEBUG_LOG_FILE = 0x1;
	static public int DEBUG_LOGCAT_OUTPUT = 0x4;

	private static boolean DEBUG_DESTINATION = false;
	private static boolean ENABLE_BAROMETER = false;
	private static boolean TELMAP_USER = false;

	private static String FENRONOR_PARK_EVENT = "fenronor.pd.service.intent.PARKING_EVENT";
	private static String FENRONOR_DRIVE_EVENT = "fenronor.pd.service.intent.DRIVING_EVENT";
	private static String FENRONOR_DEPART_EVENT = "fenronor.pd.service.intent.DEPART_EVENT";
	private static String FENRONOR_APPROACH_EVENT = "fenronor.pd.service.intent.APPROACH_EVENT";
	private static String FENRONOR_CAR_BT = "fenronor.pd.service.intent.BLUETOOTH_CONNECTED";

	public static int mDebugMode = 0;
	private static SpeedControl mSpeedControl = null;

	public static Context myContext;

	public static int mExceptions = 0;
	public static int mTotalLoops = 0;
	public static long mLastRunTime = 0;
	public static long mLastInterval = 0;
	public static String mExceptionStr = "";

	private static String secString = "";
	private static long mLastSecTime = 0;
	private static boolean mParkingStatistics = false;
	public static int deepsleep = 60;

	private static ParkingReporterTask.LocationStruct maybeParkFirst = null;
	private static ParkingReporterTask.LocationStruct ParkStateLocation = null;
	private static int mActivityType = -1;

	static AudioProcess AP;

	private static int mPrefSaveMinute = -1;
	private static long mRunTime = 0;
	private static int mParks = 0;

	private static List<ParkingReporterTask.LocationStruct> locationData;
	private static List<ParkingReporterTask.TrafficStruct> TrafficData;

	private static boolean mBtDriveDetect = false;

	private static long mLastMaybeParked = 0;
	private static int mParkAppUsed = 0;
	private static int mPhoneCalls = 0;
	private static long mLastAppPark = 0;

	private static GoogleApiClient mActivityRecognitionClient = null;

	private static CpuPercentCalculator mCpuCalc;
	private static int[] MainCounter = new int[12];

	public static GeneralData mPreferencesData = null;
	private static DestinationCalc destCalc = null;

	private static StateData mStateData;
	private static LoggerData mLoggerData;

	private static SensorsData mSensorsData;
	private static ParkingReporterTask mReporting;
	private static MobilityEstimation mMobilityEstimation = new MobilityEstimation();
	private static MainAlgorithm mMainAlgorithm = new MainAlgorithm();
	private static LocationAlert mLocationAlert;
	private static Barometer mBarometer;
	private static ParkingDB mParkingDB;
	private static boolean reportParking = false;
	private static boolean reportDepart = false;
	private static boolean reportApproach = false;
	private static boolean reportTraffic = false;
	private static boolean reportParkDistance = false;

	private static Thread AudioThread = null;
	private static int mCaller = 0;

	boolean receiversRegistered = false;
	private ModeByTimeLocation mModeSelector = new ModeByTimeLocation();
	long mLastCpuCalcTime = 0;

	public void mainLoop() {
		long tic = System.nanoTime();

		boolean enableHeavyProcess = true;
		if (mStateData.heavyProcessInterval > 0 && (mTotalLoops % mStateData.heavyProcessInterval != 0)) {
			enableHeavyProcess = false;
		}

		if (enableHeavyProcess) {
			mStateData.lastHeavyProcess = SystemClock.elapsedRealtime();
		} else if (mStateData.lastHeavyProcess + 300 * 1000 < SystemClock.elapsedRealtime()) {
			enableHeavyProcess = true;
		}

		mTotalLoops++;

		if (mLastCpuCalcTime < System.currentTimeMillis() - 3600 * 1000) {
			mCpuCalc.updatePidInfo();
			mCpuCalc.updateCpuInfo();
			mLastCpuCalcTime = System.currentTimeMillis();
		}

		mLastInterval = System.currentTimeMillis() - mLastRunTime;
		mLastRunTime = System.currentTimeMillis();

		mStateData.mTotalOnTime = System.currentTimeMillis() - mRunTime;
		mStateData.mTotalDataSent += mReporting.getBytes();
		mStateData.mTotalServerWake += mReporting.getCpuTime();

		MainCounter[mCaller]++;

		if (mStateData.mWorkingMode == 4L && mActivityRecognitionClient == null) {
			mActivityRecognitionClient = new GoogleApiClient.Builder(this).addApi(ActivityRecognition.API).build();
		}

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

		if (mStateData.mWorkingMode > 4) {
			mStateData.mWorkingMode = 3;
		}

		if (mCaller == 3) {
			Intent parkIntent = new Intent(FENRONOR_CAR_BT);
			if (parkIntent != null) {
				parkIntent.putExtra("Lat", mStateData.mParkingSpotLat);
				parkIntent.putExtra("Long", mStateData.mParkingSpotLong);
				parkIntent.putExtra("Accuracy", (float) mStateData.mParkingSpotAccuracy);
				parkIntent.putExtra("Duration", (System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
				myContext.sendBroadcast(parkIntent);
			}
		}
		mCaller = 0;

		// nothing more to do once the service has expired
		if (checkExpiration(false)) {
			return;
		}

		checkReportRc();
		keepAlive();

		if (enableHeavyProcess) {
			mStateData.mSimAbsent = isSimCardAbsent();
			mStateData.mAirplaneMode = isAirplaneModeOn(myContext);
		}
		
		Location Temp = null;
		
		if (enableHeavyProcess || mStateData.mUserLocation == null) {
			Temp = GetBestLastKnownLocation();
		}

		if (Temp != null) {
			if (mStateData.mUserLocation == null) {
				mStateData.mUserLocation = Temp;
			} else if (mStateData.mUserLocation.getTime() < Temp.getTime()) {
				mStateData.mUserLocation = Temp;
			}
		}

		if (mStateData.mUserLocation == null) {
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

		int[] mode = new int[2];
		mode[0] = (int) mStateData.mStillWakeInterval;
		mode[1] = (int) mStateData.mMovingWakeInterval;
		mStateData.mWorkingMode = mModeSelector.getMode(mStateData.mUserLocation.getLatitude(), mStateData.mUserLocation.getLongitude(), day, time,
				mStateData.mWorkingMode, mode);
		mStateData.mStillWakeInterval = mode[0];
		mStateData.mMovingWakeInterval = mode[1];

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

			if (SystemClock.elapsedRealtime() - mSensorsData.mLastKnownLocationTimeMillis < 3000) {
				mSensorsData.isGpsFix = 1;
			} else {
				mSensorsData.isGpsFix = 0;
			}

			// just add to list - don't report
			if (mStateData.mUserLocation != null) {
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
					mStateData.mLastUserLocation = new Location(mStateData.mUserLocation);
				} else {
					mStateData.mLastUserLocation.set(mStateData.mUserLocation);
				}
			}
			if (mSensorsData.isGpsFix == 0 && enableHeavyProcess) {
				GetOtherAppsGps();
			}

			int mobilityEstimationMovement = mMobilityEstimation.getMovement();
			int mobilityEstimationMovementWithoutOri = mMobilityEstimation.getMovement1();
			int mobilityEstimationDriving = mMobilityEstimation.getDriveState();
			int mobilityEstimationWalking = mMobilityEstimation.getWalkState();
			int mobilityEstimationStepCount = mMobilityEstimation.getStepCount();

			mStateData.mAxisChangeDetected = mMobilityEstimation.getAxisChangeDetected();
			mMobilityEstimation.gotAxisChangeDetected();

			mMobilityEstimation.decMovement();
			mMobilityEstimation.decMovement1();
			mMobilityEstimation.decWalking();
			mMobilityEstimation.decDriving();

			boolean shouldBeCharging = false;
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

			mMainAlgorithm.run(IsCharging, mStateData.mScreenOn, mSensorsData.mBtConnected, mobilityEstimationDriving, mobilityEstimationWalking,
					mobilityEstimationStepCount,
					mobilityEstimationMovement, mSensorsData.mCurrLatitude, mSensorsData.mCurrLongitude, mSensorsData.mCurrSpeed, mSensorsData.isGpsFix,mSensorsData.mSatsUsedInFix,
					mSensorsData.mCurrAccuracy, mMobilityEstimation.getDrivePosition(),
					mobilityEstimationMovementWithoutOri, mStateData.mUserLocation, mStateData.mAxisChangeDetected, mActivityType,
					mSensorsData.mLastMostProbableActivity, mSensorsData.mInCarProb, mSensorsData.mNewActivity, deepsleep, mStateData.mWorkingMode);

			mSensorsData.mNewActivity = false;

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

			boolean haveNearCamera = false;
			if (canDetect) {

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

				if (mSensorsData.isGpsFix == 1)
					mSpeedControl.checkAlert(myContext, mSensorsData.mCurrLongitude, mSensorsData.mCurrLatitude, (int) mSensorsData.mCurrSpeed,
							(int) mSensorsData.mCurrBearing, mStateData.isSpeedCamAlertOver);
			}// if (canDetect) {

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

			boolean mApproachingReportEnabled = false;

			if (mStateData.mApproachingReportedCtr <= 3
					&& (mStateData.mLastApproachTime == 0 || System.currentTimeMillis() - mStateData.mLastApproachTime > 180000)) {
				mApproachingReportEnabled = true;
			}

			String approachReasonString = "";
			if (mStateData.mApproachingCar2 == 1 && mApproachingReportEnabled && !reportApproach) {

				reportApproach = true;
				mStateData.mLastApproachTime = System.currentTimeMillis();

				if (mStateData.mScreenOn && DEBUG_DESTINATION && !mStateData.navigatorWasLaunched && mStateData.mLastKnownDistanceFromCar < 30) {
					launchNavigators();
				}

				mStateData.mApproachingReportedCtr++;
				mStateData.mDepartureCanBeReported = true;

				playSound(12);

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
					mStateData.mApproachingReportedCtr=4;
				}

				mLoggerData.mReportString = "Approach" + approachReasonString + " Reported, ";

			}

			if (mStateData.mAlgorithmState == 4 || mStateData.mAlgorithmState == 5) {
				mStateData.mDepartureCanBeReported = true;
				mStateData.mDepartureWasReported = false;
			}

			if (mStateData.mAlgorithmState == 1) {
				if (mStateData.mLastAlgorithmState != 1) {
					playSound(3);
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
				mBtDriveDetect = true;
				mStateData.mApproachingReportedCtr = 0;// we enter driving monitoring mode so we can again report
												// approaching to the car

				if (mSensorsData.isGpsFix == 1) {
					Timestamp now = new Timestamp(System.currentTimeMillis());
					ParkingReporterTask.TrafficStruct localData = mReporting.new TrafficStruct();

					// take a traffic sample every mReportSampleTime seconds
					boolean isInPerdiodMode = (mStateData.mReportSampleTime > 0 && SystemClock.elapsedRealtime() > mStateData.mLastTrafficSample + 1000 * mStateData.mReportSampleTime - 500);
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
						boolean isDataOld = (mStateData.mReportPeriod > 0 && (oldestData.SampleTime + 1000 * mStateData.mReportPeriod) < (localData.SampleTime + 1000));
						if (isDataOld) {
							TrafficData.remove(0);// drop the sample older than the report period
						}
					}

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

			if (mStateData.mLastKnownDistanceFromCar < mStateData.mMinimalDistanceFromCar && mStateData.mAlgorithmState > 3) {
				mStateData.mMinimalDistanceFromCar = mStateData.mLastKnownDistanceFromCar;
			}
			mStateData.mParkingSpotLat = mMainAlgorithm.getParkingSpotLat();
			mStateData.mParkingSpotLong = mMainAlgorithm.getParkingSpotLong();
			mStateData.mParkingSpotAccuracy = mMainAlgorithm.getParkingAccuracy();

			mStateData.mParkingSpotForDepartLat = mMainAlgorithm.getParkingSpotLat();
			mStateData.mParkingSpotForDepartLong = mMainAlgorithm.getParkingSpotLong();

			if (mMainAlgorithm.getTimeInParking() > 0) {
				mStateData.mParkingTime = mMainAlgorithm.getParkingTime();
			}
			mSensorsData.mRepGpsOnPercent = mSensorsData.mGpsOnPercent;

			if (mStateData.mAlgorithmState == 4 || mStateData.mAlgorithmState == 5) {
				if (mStateData.mLastAlgorithmState == 3) {
					mStateData.navigatorWasLaunched = false;
					mStateData.mLastApproachTime = 0;
					mStateData.mParking10minLocation = null;
					mStateData.mParking20minLocation = null;
					if (!reportParking) {
						reportParking = true;
						playSound(11);
						if (mParkingStatistics) {
							mParkingDB.enterParking((float) mStateData.mParkingSpotLat, (float) mStateData.mParkingSpotLong);
						}

						mLoggerData.mReportString = "Parked Reported, ";
						mParks++;

					}
				}

				if (mStateData.mUserLocation != null) {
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

			if (mStateData.isSnoozeOn && mStateData.LastBabyAlert + 30000 < System.currentTimeMillis()) {
				mStateData.LastBabyAlert = System.currentTimeMillis();
				showBabyEventNotification();
			}

			mStateData.mLastMobilityEstimationDriving = mobilityEstimationDriving;
			mStateData.mLastMobilityEstimationWalking = mobilityEstimationWalking;
			mStateData.mLastAlgorithmState = mStateData.mAlgorithmState;
			mStateData.mSecondsCounter++;

			if ((mDebugMode & DEBUG_LOG_FILE) > 0) {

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
				mReporting.TaskUpdate("ParkDist", "report", "ParkingDistance", mStateData.mMinimalDistanceFromCar, (int) (mStateData.mParkingSpotForDepartLat * 1E6),
						(int) (mStateData.mParkingSpotForDepartLong * 1E6), mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);

				mReporting.ParkDuration((System.currentTimeMillis() - mStateData.mParkingTime) / 1000);
				mReporting.ParkDistance(mStateData.mParking10minLocation, mStateData.mParking20minLocation);
				mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
				mReporting.run(myContext);
			} else if (reportTraffic) {
				reportTraffic = false;

				if (TrafficData.size() > 0) {
					mReporting.TaskUpdate("traffic", "report_multi", "TrafficReport", 0, (int) (mSensorsData.mCurrLatitude * 1E6), (int) (mSensorsData.mCurrLongitude * 1E6),
							mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);
					mReporting.TrafficUpdate(TrafficData);
					mReporting.run(myContext);
				}

			}

			else {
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

			if (mMainAlgorithm.getState() == 1) {
				mMainAlgorithm.resetParking();
				mLoggerData.mReportString = "";
				mStateData.mMinimalDistanceFromCar = 1000;
			}

			chooseInterval();

			if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.d("MobilityPD", myContext.getClass().getName() + " mainLoop exit");
			}
			
			
			long toc = System.nanoTime();
			Log.e("MobilityPD", myContext.getClass().getName() + " mainLoop exit - " + (toc-tic));
		}
	}
}
