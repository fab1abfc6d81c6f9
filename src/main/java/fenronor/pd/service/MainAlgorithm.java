package fenronor.pd.service;

import fenronor.pd.service.util.Point;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import java.util.Vector;

/**
 * Sensor-fusion state machine called once per run with a snapshot of sensor inputs. mGlobalState
 * is 1 driving, 2 maybe parked, 3 parked, 4 walking back to the car, 5 at the car; 0 is entered
 * when a maybe-park is abandoned. GPS is requested through the mGpsOn deadline, which
 * getGpsControlCommand compares with elapsedRealtime.
 */
public class MainAlgorithm {
	
	public static final int APPROACH_REASON_APPROACHING = 0;
	public static final int APPROACH_REASON_SUDDENLY_NEAR = 1;
	public static final int APPROACH_REASON_BT = 2;
	public static final int APPROACH_REASON_CHARGER = 3;
	
	/**
	 * Mean earth radius in meters, used by the spherical distance formula.
	 */
	private static final double EARTH_R = 6371000; 
	public static final double DRIVING_SPEED = 6; //6m/sec = 21.6 km/h
	private static final double PARKING_SPEED = 2; //2m/sec = 7.2 km/h
	/**
	 * Not final: setDrivingDistance overwrites this and the next threshold at runtime.
	 */
	private static int DRIVING_DISTANCE_GPS_THRESS = 250;
	private static int DRIVING_TIME_GPS_THRESS = 2*60;
	private static final int DRIVE_ACC_FOR_GPS = 120; //In seconds
	private static final int DRIVE_ACC_FOR_GPS_CHARGING = 90; //In seconds
	private static final double CAR_DISTANCE_AWAY = 50; //50m - leave the at the car status when farther than this
	private static final double CAR_DISTANCE_BACK = 30; //30m - back to the at the car status when within 30m
	private static final int MIN_ACCURACY_CELL_PROVIDER = 200; //200m - locations less accurate than this count as cell based
	
	private static final int MAX_VALID_ACCURACY = 50; //50m -when Acc is above this GPS is not used
	private static final int MAX_VALID_ACCURACY_ALT = 50;
	private static final int NUM_STABLE_GPS_READS_TO_AVERAGE = 5; // stable GPS speed reads needed to count as driving
	private static final int MIN_GPS_ON_WALK_PERIOD = 30; //30 seconds
	private static final int MIN_GPS_ON_DRIVE_PERIOD = 45; //45 seconds
	private static final int MIN_CELL_DIST_DRIVING = 250; //250 meters - will create GPS on by network change
	private static final int MIN_PARKING_TIME = 3 * 60; //3 min - parking time before moving to the at the car state
	/**
	 * Also used by the clean-up loops as the maximum number of entries kept in each location list.
	 */
	private static final int MAX_MAYBE_PARK = 60; //stay for max 60 in MayBAEY parked cell mode change
	private static final int MAX_MAYBE_PARK_WAIT_WALK = 15 * 60; //stay for max 15 min in MayBAEY parked cell mode when waiting for walk
	private static final int CELL_RESET_TIME = 15*60*1000; //15 min - location samples older than this are dropped

	private static final int DRIVE_GPS_COUNT = 5;
	
	private static final int TIMEOUT_SINCE_APPROACH = 10*60; //10 min from last main detection until reset.

	String AlgoStateStr = "";
	String GpsStr = "";
	
	private int mGlobalState;
	private int mLastGlobalState;
	private int mSpeedStableCtr;
	private Point mLastKnownGpsPos;
	private Point mCurrentGpsPos;
	private Point mParkingSpot;
	private double mLastDriveLat = 0;
	private double mLastDriveLong = 0;
	private Point mFirstCandidate;
	private Point mApproachPosition;
	private int mParkingStored;
	private int mParkingAccuracy;	
	/**
	 * Wall-clock milliseconds (System.currentTimeMillis), while mGpsOn, mTimerSinceApproach and
	 * mNextGpsOnWalking are elapsedRealtime deadlines; the two time bases must not be mixed.
	 */
	private long mParkingTime;
	private long mTimeInParking;
	private long mGpsOn;
	private long mLockTime;
	private int mWalkCounter;
	private boolean mSoundWalkingOff = false;
	private boolean mNeedAccForCT = false;
	private double mFirstCandidateAccumulativeLat = 0;
	private double mFirstCandidateAccumulativeLong = 0;
	private double mFirstCandidateAccumulativeCtr = 0;
	private boolean mUseNetLocation = true;
	private boolean mIsNetworkOn = false;
	
	
	private boolean mApproachNeeded = false;
	private boolean mWifiIsOn = false;
	private int mApproachDistance = 100; 
	private int mRunInterval = 15; //15 seconds default run every when we get data

	
	public long mDriveCounter;
	public int mLastDriveState;
	private double mDistanceFromCar;
	private double mLastApproachDistance;
	private double mPreviousDistanceFromCar;
	private double mMaxDistanceFromCar;

	private double mApproachingToCarCounter;
	private int mApproachingToCarState;
	private int mApproachingToCarState2;
	private int mApproachReason;
	private int mReportApproachChange;
	private long mTimerSinceApproach;
	
	private double mCellTravel;
	private long mCellResetTime;
	private int mLastKnownDistanceFromCar;
	private int mLastKnownNetworkDistanceFromCar;
	private double mAbsDistance;
	private long mTimeSinceCandidate;
	private long mTotalGpsOnTime;	
	private long mTotalOnTime;
	private long mNextGpsOnWalking;
	private int mNewParkingSpotAquired;
	private boolean mWalkingWasDetected;
	
	Vector<Location> mHighAccuracyLocations;
	Vector<Location> mLowAccuracyLocations;
	
	/**
	 * Static and shared by all instances; every getAbsDistance call overwrites it.
	 */
	public static double[] mDebugDistance = new double[2];		
	
	//For driving Distance report
	boolean mDrivingGps = false;
	boolean mDriveDistanceOn = false;
	private long mDrivingDistance = 0;
	private Point mLastPosForDriveDist;
	private long mLastGpsDriveDist = 0;	
	
	private boolean LastCharge = false;
	
	
		
	/**
	 * Must run before run(): it creates the location lists, and resetCellId below needs them
	 * already allocated. -1 in the distance fields means unknown.
	 */
	public void init() {
		mApproachingToCarState = 0;
		mApproachingToCarState2 = 0;
		mApproachingToCarCounter = 0.0;
		mParkingStored = 0;
		mParkingAccuracy = 0;
		mCellResetTime = 0;
		mGpsOn = 0;
		mSpeedStableCtr = 0;
		mFirstCandidate = new Point(0,0);
		mLastKnownGpsPos = new Point(0,0);
		mCurrentGpsPos = new Point(0,0);
		mApproachPosition = new Point(0,0);
		mLastPosForDriveDist = new Point(0,0);
		mWalkCounter = 0;
		mDriveCounter = SystemClock.elapsedRealtime();
		mLastDriveState = 0;
		mDistanceFromCar = -1;
		mLastApproachDistance = -1;
		mPreviousDistanceFromCar = 0.0;
		mTimeSinceCandidate = 0;
		mLastKnownNetworkDistanceFromCar = -1;
		mAbsDistance = 10000;
		mNewParkingSpotAquired = 0;
		mWalkingWasDetected = false;
		mApproachReason = -1;
		mReportApproachChange = 0;
		mIsNetworkOn = false;
		mNextGpsOnWalking = 0;
		mLowAccuracyLocations = new Vector<Location>();
		mHighAccuracyLocations = new Vector<Location>();
		mDriveDistanceOn = false;
		
		resetCellId();	
	}
	
	/**
	 * Restores persisted state. parkingTime is wall-clock ms, so time in parking comes out in
	 * seconds. The averaging accumulators are seeded as one sample equal to the stored spot, so
	 * later averaging continues from it.
	 */
	public void set_state(int State, int lastGlobalState, float parkingSpotLat, float parkingSpotLong, long totalOnTime, long totalGpsOnTime, int parkingStored, long parkingTime,
			int maxDistanceFromCar, boolean WalkingWasDetected, int LastKnownDistanceFromCar, int LastKnownNetworkDistanceFromCar,  int TimerSinceApproach,
			boolean isDrivingDistanceOn, long drivingDistance, int parkingAccuracy, long lockTime) {
		mGlobalState = State;
		mLastGlobalState = lastGlobalState;
		mParkingSpot = new Point(parkingSpotLat, parkingSpotLong);
		mFirstCandidateAccumulativeLat = parkingSpotLat;
		mFirstCandidateAccumulativeLong = parkingSpotLong;
		mFirstCandidateAccumulativeCtr = 1.0;
				
		mTotalOnTime = SystemClock.elapsedRealtime();
		mTotalGpsOnTime = 0;
		mParkingStored = parkingStored;
		// Example: parked 600000 ms ago gives 600 seconds.
		mTimeInParking = (System.currentTimeMillis() - parkingTime)/1000;
		mParkingTime = parkingTime;
		mMaxDistanceFromCar = maxDistanceFromCar;
		mWalkingWasDetected = WalkingWasDetected;
		mLastKnownDistanceFromCar = LastKnownDistanceFromCar;
		mLastKnownNetworkDistanceFromCar = LastKnownNetworkDistanceFromCar;
		mTimerSinceApproach = TimerSinceApproach;		
		mNextGpsOnWalking = 0;		
		mDriveDistanceOn = isDrivingDistanceOn;
		mDrivingDistance = drivingDistance;
		mParkingAccuracy = parkingAccuracy;
		mLockTime = lockTime;		
	}	
	
	public boolean isNetworkOn() {
		return mIsNetworkOn;
	}	
	
	public String getStatus() {
		return AlgoStateStr;
	}
		
	/**
	 * Approach needs an explicit request or the debug flag, Wi-Fi off, and a GPS-based spot;
	 * accuracy -1 marks a spot taken from network location.
	 */
	boolean isApproaceEnabled() {
		return (mApproachNeeded || (MobilityService.mDebugMode & MobilityService.DEBUG_PARK_ALL_OVER) > 0) && !mWifiIsOn && mParkingAccuracy != -1; 
	}
	
	boolean IsNearCar() {
		// -1 means the network distance is unknown, which never counts as near.
		return (mLastKnownNetworkDistanceFromCar != -1 && mLastKnownNetworkDistanceFromCar < mApproachDistance );
	}

	/**
	 * One algorithm step. Order matters: walk and drive counters first, then location lists and
	 * the GPS decision, then state transitions, then approach detection, which reads the state
	 * just set.
	 */
	public void run(boolean IsCharging, boolean IsScreenOn, boolean BtConnected, int AccDriveState, int AccWalkState, int AccStepCount, int AccMoveState, double PositionLat, double PositionLong, 
				double Speed, int GpsFix, int Sats, float Accuracy, boolean DrivePosition, int MobilityEstimationMovementWithoutOri, Location BestKnown, boolean AxisChangeDetected,
				int userActivity, int lastUserActivity, int DriveProb, boolean newActivity, int deepsleep, long serviceMode) {
		
		AlgoStateStr = mRunInterval + "/" + mApproachDistance + "/" + mApproachNeeded + " - ";
		
		Point CurrentPosition = new Point(0,0);
		CurrentPosition.Lat = PositionLat;
		CurrentPosition.Long = PositionLong;		
		int drivThress;
		
		// Counts fast fixes only when the position changed, so a repeated stale fix does not
		// inflate the count. Between 3 and 6 m/s the counter is left unchanged, giving hysteresis.
		if (Speed > DRIVING_SPEED && GpsFix == 1) {
			if (mLastDriveLat != PositionLat || mLastDriveLong != PositionLong) {
				mSpeedStableCtr ++;
			}
		} else if (Speed < DRIVING_SPEED/2 && GpsFix == 1){
			mSpeedStableCtr --;
			if (mSpeedStableCtr < 0) {
				mSpeedStableCtr = 0;
			}
		}	
		
		mLastDriveLong = PositionLong;
		mLastDriveLat = PositionLat;
		
		//Set counter for walking detection
		if (AccStepCount > 12 || AccWalkState == 1) {   //Walking Step detection
			mWalkCounter++;
			// This branch clamps the counter at 15; once it is saturated, every further step run
			// forces walking.
			if (mWalkCounter > 15) {
				mWalkCounter = 15;
				AccWalkState = 1;
			}
		}
		else {
			if (mWalkCounter > 0) {
				mWalkCounter --;
			}
		}
		
		// Charging cancels accelerometer walking, but user activity below can still set it,
		// because it runs after this line.
		if (IsCharging) AccWalkState = 0;
		
		//Use User Activity for walking detection
		if (userActivity == 2 || (lastUserActivity == 2 && userActivity == 5)) {
			AccWalkState = 1;
			mWalkCounter++;
		}
		
		if (IsCharging) {
			drivThress = DRIVE_ACC_FOR_GPS_CHARGING;
		} else {
			drivThress = DRIVE_ACC_FOR_GPS;
		}
		// mDriveCounter is reset on every run without acc driving, so elapsedRealtime minus
		// mDriveCounter is the length of the current continuous acc-driving stretch, compared with
		// drivThress (120 s, or 90 s when charging).
		if (AccDriveState == 1 && mLastDriveState == 0) {
			mDriveCounter = SystemClock.elapsedRealtime();
		}
		mLastDriveState = AccDriveState;
		if (mLastDriveState == 0) { 
			mDriveCounter = SystemClock.elapsedRealtime(); 
		}
		
		//Accumulate GPS ON time for presuntion
		if (mGpsOn > SystemClock.elapsedRealtime()) {
			mTotalGpsOnTime++;
		}		
		if (mGlobalState == 1 && GpsFix == 1) {
			// Sets the deadline 1 s in the past, so the command reads off unless a later step in
			// this run extends it.
			mGpsOn = SystemClock.elapsedRealtime() - 1000 ;	
		}
		
		if (GpsFix == 1 && Accuracy < MAX_VALID_ACCURACY && (mGlobalState == 4 || mGlobalState == 5)) {
			int carDistance = (int)getAbsDistance(CurrentPosition, mParkingSpot); //car distance from parked spot (meters)
			carDistance = carDistance - mApproachDistance;
			if (carDistance < 0) { carDistance = 0; }
			// carDistance is an int, so it is halved with truncation before scaling. Example: 700
			// m with approach distance 100 gives 600/2*1000 = 300000 ms, i.e. 5 minutes of GPS off
			// while walking.
			long GpsOffPeriod = carDistance/2 * 1000L;  //total ms for off period 
			// While an approach timer is still running, the off period is at least one minute.
			if (mTimerSinceApproach > SystemClock.elapsedRealtime() && GpsOffPeriod < 60*1000) { GpsOffPeriod = 60*1000;} //if true want at least one minute off
			mNextGpsOnWalking = SystemClock.elapsedRealtime() + GpsOffPeriod;
		}
		
		/*
		 * Now check if relevant cell tower info was changed, but first maintain last 15 minutes of cell
		 * info in different format and logic. 
		 * get absolute travel speed out of the 2 different cells
		 * just add to collection
		 * The BestKnown can be GPS 
		 */ 
		
		boolean newHighLocation = false;
		boolean newLowLocation = false;
		
		// Accuracy above 200 m goes to the low (cell) list; exactly 200 m or better goes to the
		// high list. Fixes taken before the last resetCellId are never added.
		if (BestKnown != null && BestKnown.getAccuracy() > MIN_ACCURACY_CELL_PROVIDER) {//Low Accuracy collection -based on cell network
			if (mLowAccuracyLocations.size() == 0) { //just put first location if found
				if ( BestKnown != null && BestKnown.getTime() > mCellResetTime ) {//no reason to mix location info through reset times
					mLowAccuracyLocations.add(BestKnown);
				}
			} else if ( BestKnown != null && BestKnown.getTime() > mCellResetTime ) {
				Location Latest = mLowAccuracyLocations.lastElement();
				// Only strictly newer fixes that moved more than 50 m from the last entry are
				// appended, so a new entry always means real movement.
				if (BestKnown.getTime() > Latest.getTime()) {//No timing issues
					if (getAbsDistance(BestKnown, Latest) > MAX_VALID_ACCURACY) { //Add only IF the distance is more than MAX_VALID_ACCURACY
						mLowAccuracyLocations.add(BestKnown);
						newLowLocation = true;
					}
				}
			}
		} else if (BestKnown != null && BestKnown.getAccuracy() <= MIN_ACCURACY_CELL_PROVIDER) {
			if (mHighAccuracyLocations.size() == 0) { //just put first location if found
				if ( BestKnown != null && BestKnown.getTime() > mCellResetTime ) {//no reason to mix location info through reset times
					mHighAccuracyLocations.add(BestKnown);
				}
			} else if ( BestKnown != null && BestKnown.getTime() > mCellResetTime )  {
				Location Latest = mHighAccuracyLocations.lastElement();
				if (BestKnown.getTime() > Latest.getTime() ) {//No timing issues
					if (getAbsDistance(BestKnown, Latest) > MAX_VALID_ACCURACY) { //Add only IF the distance is more than MAX_VALID_ACCURACY
						mHighAccuracyLocations.add(BestKnown);
						newHighLocation = true;
					}
				}
			}			
			
		}
		
		//General CleanUp - lists are limited in time
		if (mLowAccuracyLocations.size() > 1) {
			Location Earliest = mLowAccuracyLocations.firstElement();
			// Drops entries older than 15 minutes, or beyond 60 entries, but never empties a list:
			// the newest entry is kept as the reference for the next fix.
			while(Earliest.getTime() + CELL_RESET_TIME < System.currentTimeMillis() || mLowAccuracyLocations.size() > MAX_MAYBE_PARK ) {
				mLowAccuracyLocations.remove(0);
				if (mLowAccuracyLocations.size() == 1) {
					break;
				}
				Earliest = mLowAccuracyLocations.firstElement();
			}
		}
		if (mHighAccuracyLocations.size() > 1) {
			Location Earliest = mHighAccuracyLocations.firstElement();
			while(Earliest.getTime() + CELL_RESET_TIME < System.currentTimeMillis() || mHighAccuracyLocations.size() > MAX_MAYBE_PARK ) {
				mHighAccuracyLocations.remove(0);
				if (mHighAccuracyLocations.size() == 1) {
					break;
				}
				Earliest = mHighAccuracyLocations.firstElement();
			}
		}
		
		boolean drivingNetOnly = false;
		 
		if (mGlobalState != 1) { //if not driving (not after GPS appeared and sped detected)
			double maxTravelHigh = -9999;
			double maxTravelLow = -9999;
			if(mLowAccuracyLocations.size() > 1) {
				for (int j=0; j < mLowAccuracyLocations.size(); j++) {
					for (int i=0; i < mLowAccuracyLocations.size(); i++) {
						double CellTravelLow = getAbsDistance(mLowAccuracyLocations.get(j), mLowAccuracyLocations.get(i));
						// Travel counts only beyond both accuracy radii. Example: two fixes 1000 m
						// apart, each with 300 m accuracy, give 400 m, which is above the 250 m
						// driving threshold. The low list compares all pairs; a self-pair gives a
						// negative value.
						CellTravelLow = CellTravelLow - mLowAccuracyLocations.get(j).getAccuracy() - mLowAccuracyLocations.get(i).getAccuracy();
						if (maxTravelLow > CellTravelLow) continue;
						maxTravelLow = CellTravelLow;
					}
				}
			}		
			if(mHighAccuracyLocations.size() > 1) {
				// The high list compares only its newest entry with each earlier one.
				for (int i=0; i < mHighAccuracyLocations.size() -1; i++) {
					double CellTravelHigh = getAbsDistance(mHighAccuracyLocations.lastElement(), mHighAccuracyLocations.get(i));
					CellTravelHigh = CellTravelHigh - mHighAccuracyLocations.lastElement().getAccuracy() - mHighAccuracyLocations.get(i).getAccuracy();
					if (maxTravelHigh > CellTravelHigh) continue;
					maxTravelHigh = CellTravelHigh;
				}
			}
			 
			mCellTravel = 0;
			// For this run's decision only lists that received a new entry count; with no new
			// entry travel stays 0.
			if (newHighLocation) {
				mCellTravel = maxTravelHigh;
			}
			if (newLowLocation) {
				mCellTravel = (mCellTravel > maxTravelLow ? mCellTravel : maxTravelLow);
			}
		
			mDrivingGps = false;
			if (BtConnected && DrivePosition && IsCharging) {
				GpsStr = "DRIVING - Bt_Pos_Charge combo";	
				drivingNetOnly = true;
			} else if (mCellTravel > MIN_CELL_DIST_DRIVING) {
				GpsStr = "DRIVING - Network distance";						
				if (serviceMode == 1) {
					mDrivingGps = true;
				} else {
					mNeedAccForCT = true; 
				}
				// Without acc or activity agreement, GPS is requested only in serviceMode 1.
				// mNeedAccForCT keeps the network evidence so a later confirmation takes the
				// delayed branch below.
				if (AccDriveState != 1 && !(DriveProb > 50 && newActivity)) { //we don't agree with Acceloremter or activity
				} else {
					mDrivingGps = true;
				}				
			} else if ((AccDriveState == 1 || (DriveProb > 50 && newActivity)) && mNeedAccForCT) {
				GpsStr = "DRIVING - Delayed Network distance";						
				mDrivingGps = true;				
			}  else if (mCellTravel > 0 && (IsCharging || BtConnected)) {
				GpsStr = "DRIVING - Drive Position";										
				mDrivingGps = true;		
			} else if (!(AccDriveState == 1 || (DriveProb > 50 && newActivity)) || mGlobalState != 2) { //be careful flipping to GPS when in Maybe parked,
				// Long acc driving turns GPS on only with the screen off.
				if (AccDriveState == 1 && SystemClock.elapsedRealtime() - mDriveCounter > drivThress*1000) { //in other words we NEED Acceloremter at this point
					GpsStr = "GPS on DRIVING - long Acc";										
					if (!IsScreenOn) {
						mDrivingGps = true;
					}
				} else if (AccDriveState == 1 && BtConnected) {										
					GpsStr = "GPS on DRIVING - fast bluetotth";										
					mDrivingGps = true;
				} else if (userActivity == 0 && newActivity) {										
					GpsStr = "GPS on DRIVING - Activity detection";										
					mDrivingGps = true;
				}
			} else { //very fast drive detection after maybe parked
				GpsStr = "GPS on DRIVING - fast maybe parked";							
				mDrivingGps = true;
			}
			
			// With network location disabled, GPS is always requested here; Wi-Fi on suppresses
			// drive GPS.
			if ((mDrivingGps && !mWifiIsOn) || !mUseNetLocation) {
				mNeedAccForCT = false;
				// Re-arms only if the previous window ended more than 5 s ago, so repeated
				// requests cannot stretch one window forever.
				if (mGpsOn < SystemClock.elapsedRealtime() - 5000) {
					mGpsOn = SystemClock.elapsedRealtime() + MIN_GPS_ON_DRIVE_PERIOD * 1000;									
				}
			}
			
			//Always use the max travel among both 
			mCellTravel = (maxTravelLow > maxTravelHigh ? maxTravelLow : maxTravelHigh); 
			if (mCellTravel <= 0) { //standstill 
				mNeedAccForCT = false;
			}
		} else { //We already detected driving by GPS
			mNeedAccForCT = false;
		}

		// -1000 is the no-parking-spot marker set by resetParking.
		if (mParkingSpot.Lat != -1000 && (mHighAccuracyLocations.size() > 0 || mLowAccuracyLocations.size() > 0))
		{
			if (mLowAccuracyLocations.size() > 0) {
				// Distance minus accuracy, floored at 0. Example: 900 m away with 400 m accuracy
				// gives 500. Only the low list updates it; with only high entries the previous
				// value is just floored.
				mLastKnownNetworkDistanceFromCar = (int) getAbsDistance(mLowAccuracyLocations.lastElement(), mParkingSpot);
				mLastKnownNetworkDistanceFromCar = (int)(mLastKnownNetworkDistanceFromCar - mLowAccuracyLocations.lastElement().getAccuracy());
			}
			mLastKnownNetworkDistanceFromCar = Math.max(0, mLastKnownNetworkDistanceFromCar);
			if (isApproaceEnabled()) AlgoStateStr +=" - Approach enabled - ";
			else AlgoStateStr += " - Approach disabled - ";		
		}
			
		/*
		 * If walking and we are within the GPS off period we keep GPS off.
		 * Otherwise, when the network shows we are near the car, turn GPS on.
		 */
		if (mWalkCounter > 0 && (mGlobalState==4 || mGlobalState==5) && isApproaceEnabled()) {		
			AlgoStateStr += "in tel aviv - ";
			// Inside the off period computed above, GPS stays off; the sound plays once per off
			// period.
			if (mNextGpsOnWalking > SystemClock.elapsedRealtime()) { //Not time to turn on the GPS yet - so we shouldn't
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("Algorithm: ", "---walking too far from car - GPS off   ---=============");
				}
				if (!mSoundWalkingOff) {
					MobilityService.playSound(8);
					mSoundWalkingOff = true;
				}				
			} else {
				mSoundWalkingOff = false;
				// Walking GPS gets a 30 s window when the network puts the car within the approach
				// distance.
				if ((mLastKnownNetworkDistanceFromCar < mApproachDistance && mLastKnownNetworkDistanceFromCar != -1) || !mUseNetLocation) {
					//check Cell for distance
					if (mGpsOn < SystemClock.elapsedRealtime() - 5000) {
						mGpsOn = SystemClock.elapsedRealtime() + MIN_GPS_ON_WALK_PERIOD * 1000;									
					} //if GPS has been off for more than 5 seconds - turn it on for another 30 seconds
					GpsStr = "GPS on Walking";										
				} 
			}
		}
		
		if (AccWalkState == 1) {
			mWalkingWasDetected = true;
			mDriveCounter = SystemClock.elapsedRealtime();
			mSpeedStableCtr = 0;
			// Walking clears the cell history except while driving or maybe parked.
			if (mGlobalState != 1 && mGlobalState != 2) {
				resetCellId();
			}
		}
		
		if (AxisChangeDetected) {
			mDriveCounter = SystemClock.elapsedRealtime();
		}
		
		// Set after the drive-counter reset above, so a new activity does not restart the counter
		// but does trigger the driving to maybe parked transition below.
		if ((5 == userActivity || 2 == userActivity || 1 == userActivity) && newActivity) {
			AxisChangeDetected = true;
		}
				
		if (mGlobalState != 1) { //If we are not driving 
			
			// GPS alone can switch to driving: more than 5 stable fast fixes with good accuracy,
			// no accelerometer needed.
			if (Speed > DRIVING_SPEED && GpsFix == 1 && Accuracy < MAX_VALID_ACCURACY && mSpeedStableCtr > NUM_STABLE_GPS_READS_TO_AVERAGE) { //move to this condition without checking acceloremeters.. - really good!
				if (mGlobalState == 5 || mGlobalState == 4 || mGlobalState == 0) {
					resetParamsOnSwitchToDrive();
				}
				mGlobalState = 1;
			}
			
			if (drivingNetOnly) { //If we have Drive position combo, we move to driving immediately
				if (mGlobalState == 5 || mGlobalState == 4 || mGlobalState == 0) {
					resetParamsOnSwitchToDrive();
				}
				mGlobalState = 1;
			}
		}		
		
		//update state distance if drive distance mode is on and we are in drive state
		if (mDriveDistanceOn && mGlobalState == 1) {
			if (newLowLocation) { //if significant Network Position change, always get GPS on when driving for 15 seconds
				// A reference point counts as present unless it is the 0,0 it starts as or resetParking's -1000.
				if (mLastPosForDriveDist.Lat != 0 && mLastPosForDriveDist.Lat != -1000 && mLowAccuracyLocations.size() > 0) { //we have a previous point
					double CellTravel = getAbsDistance(mLowAccuracyLocations.get(mLowAccuracyLocations.size() - 1), mLastPosForDriveDist); //last measured distance from last acquired point
					if (CellTravel > DRIVING_DISTANCE_GPS_THRESS) {
						mGpsOn = SystemClock.elapsedRealtime() + 15 * 1000; //get GPS on
					}
				} else {
					mGpsOn = SystemClock.elapsedRealtime() + 15 * 1000;
				}
			}
			// Setting the time threshold to 0 turns off the periodic 15 s GPS refresh while
			// driving.
			if (mLastGpsDriveDist < (SystemClock.elapsedRealtime() - DRIVING_TIME_GPS_THRESS*1000) && DRIVING_TIME_GPS_THRESS > 0) { 
				mGpsOn = SystemClock.elapsedRealtime() + 15 * 1000;
			} //if last gps acquired was enough time ago, get new GPS for 15 seconds
			
			if (GpsFix == 1) { //if we have valid fix
				mLastGpsDriveDist = SystemClock.elapsedRealtime();
				if (mLastPosForDriveDist.Lat != 0 && mLastPosForDriveDist.Lat != -1000) { //if previous point exists 
					mDrivingDistance = mDrivingDistance + (long)getAbsDistance(mLastPosForDriveDist,CurrentPosition); //accumulate distance
				}
				mLastPosForDriveDist = CurrentPosition; //save last gps as future reference point
			}
			
		}
		
		mNewParkingSpotAquired = 0;		
		
		switch(mGlobalState) {
			case 1: //state - DRIVING
				mTimeInParking = 0;
				mLockTime = 0;
				mParkingStored = 0;
				mSpeedStableCtr = 0;
					//1 - driving - move to 2 - maybe park after significant accuracy movement or walking**ONLY COND.
					if ((AxisChangeDetected || AccWalkState == 1 || LastCharge) && !IsCharging) {
						mGlobalState = 2;
						mWalkingWasDetected = false;
						mTimeInParking = 0;
							mGpsOn = SystemClock.elapsedRealtime() + 1 * 60 * 1000;
							GpsStr = "GPS on Maybe parked";										
						mTimeSinceCandidate = SystemClock.elapsedRealtime();
						mParkingTime = System.currentTimeMillis();
						// A slow fix already in hand becomes the first parking candidate, with
						// lock time 0.
						if (GpsFix == 1 && Speed < PARKING_SPEED) { //Already a valid position.
							mLockTime = 0;
							mFirstCandidate = CurrentPosition;
							mParkingStored = 1;
							mFirstCandidateAccumulativeLat = CurrentPosition.Lat;
							mFirstCandidateAccumulativeLong = CurrentPosition.Long;
							mFirstCandidateAccumulativeCtr = 1;
							mNewParkingSpotAquired = 1;
							mParkingSpot.Lat = CurrentPosition.Lat;
							mParkingSpot.Long = CurrentPosition.Long;
							mParkingAccuracy = (int)Accuracy;
						} 
					}
				break;
			
			case 2: //State - Maybe parked
				mTimeInParking = (System.currentTimeMillis() - mParkingTime)/1000;				
				if (GpsFix == 1 && Speed < PARKING_SPEED ) {  //Are we stationary?
					if (mParkingStored == 0) {
						//Updates only before being parked for enough time
						mLockTime = mTimeInParking;
						mParkingStored = 1;
						mFirstCandidate = CurrentPosition;
						mFirstCandidateAccumulativeLat = CurrentPosition.Lat;
						mFirstCandidateAccumulativeLong = CurrentPosition.Long;
						mFirstCandidateAccumulativeCtr = 1;
						mNewParkingSpotAquired = 1;
						mParkingSpot.Lat = CurrentPosition.Lat;
						mParkingSpot.Long = CurrentPosition.Long;
						mParkingAccuracy = (int)Accuracy;
						mGpsOn = SystemClock.elapsedRealtime() + 10 * 1000; //stay on for 10 seconds
					} else if (mParkingStored < 5) {//Average up to 5 stationary fixes into the parking spot
						mFirstCandidateAccumulativeLat +=	CurrentPosition.Lat;
						mFirstCandidateAccumulativeLong += CurrentPosition.Long;
						mFirstCandidateAccumulativeCtr++;
						mParkingStored++;
						mParkingAccuracy += (int)Accuracy;
						mParkingSpot.Lat = mFirstCandidateAccumulativeLat/mFirstCandidateAccumulativeCtr;
						mParkingSpot.Long = mFirstCandidateAccumulativeLong/mFirstCandidateAccumulativeCtr;
						
						if (mGpsOn < SystemClock.elapsedRealtime() - 2000) {
							mGpsOn = SystemClock.elapsedRealtime() + 10 * 1000;
						}//if GPS has been off for more than 2 seconds - turn it on for another 10 seconds
					}
					mAbsDistance = getAbsDistance(CurrentPosition,mFirstCandidate);
				}
					
				//Stayed long enough and we are in parked Mode.
				if ((mWalkingWasDetected || mTimeInParking > MAX_MAYBE_PARK_WAIT_WALK) && mParkingStored >= 5 ) {
					mParkingAccuracy = (int)(mParkingAccuracy/mFirstCandidateAccumulativeCtr);
      				mGlobalState = 3;
      				mGpsOn = SystemClock.elapsedRealtime() + 10 * 1000; 
					
      				if (mLastPosForDriveDist.Lat != 0 && mLastPosForDriveDist.Lat != -1000) { //if position exist
    					mDrivingDistance = mDrivingDistance + (long)getAbsDistance(mLastPosForDriveDist,mParkingSpot);  //accumulate distance
    				}
    				mLastPosForDriveDist = mParkingSpot;	//marking last parking spot as a future reference												
				}
				
				//Stayed not enough time but walked anyway - just take what you can get
				if ((mWalkingWasDetected || mTimeInParking > MAX_MAYBE_PARK_WAIT_WALK) && mTimeInParking > MAX_MAYBE_PARK && mParkingStored < 5) {
					mGlobalState = 3;
					if (mParkingStored > 0) { //if we managed to find a stable point - just take it
		      			mGpsOn = SystemClock.elapsedRealtime() - 1000;
		      			mParkingAccuracy = (int)(mParkingAccuracy/mFirstCandidateAccumulativeCtr);
		      			
	     				if (mLastPosForDriveDist.Lat != 0 && mLastPosForDriveDist.Lat != -1000) {
	     					mDrivingDistance = mDrivingDistance + (long)getAbsDistance(mLastPosForDriveDist,mParkingSpot);
	     				}
	      				mLastPosForDriveDist = mParkingSpot;
	      			} else { //we have to use Network location
	      				// -1 marks a network-based spot; it disables approach and GPS distance
	      				// tracking.
	      				mParkingAccuracy = -1;
	      				if (mHighAccuracyLocations.size() > 0 || mLowAccuracyLocations.size() > 0) {
	      					long locTime = 0;
	      					if (mHighAccuracyLocations.size() > 0) {
	      						mParkingSpot.Lat = mHighAccuracyLocations.lastElement().getLatitude();
	      						mParkingSpot.Long = mHighAccuracyLocations.lastElement().getLongitude();
	      						locTime = mHighAccuracyLocations.lastElement().getTime();
	      					}
	      					if (mLowAccuracyLocations.size() > 0) {
	      						// The newer of the two lists' last entries wins.
	      						if (mLowAccuracyLocations.lastElement().getTime() > locTime) {
	      							mParkingSpot.Lat = mLowAccuracyLocations.lastElement().getLatitude();
		      						mParkingSpot.Long = mLowAccuracyLocations.lastElement().getLongitude();
	      						}
	      					}
	      				}
	      			}
	      			if (mLastPosForDriveDist.Lat != 0 && mLastPosForDriveDist.Lat != -1000) {
	     				mDrivingDistance = mDrivingDistance + (long)getAbsDistance(mLastPosForDriveDist,mParkingSpot);
	     			}	
	      			mLastPosForDriveDist = mParkingSpot;	//marking last parking spot as a future reference							
					mGpsOn = SystemClock.elapsedRealtime() - 1000;
				}
				
				//Stayed not enough time - and we did not walk - go back to driving after long time period.
				if (!mWalkingWasDetected && mTimeInParking > MAX_MAYBE_PARK_WAIT_WALK * 2) {
					//Stayed at this spot too long and no walking has been detected .. - let's reset to driving
					mDriveCounter = SystemClock.elapsedRealtime();					
					mGlobalState = 0;
					mGpsOn = SystemClock.elapsedRealtime() - 1000;
						resetParamsOnSwitchToDrive();
						resetCellId();
				}

				break;
				
			case 3: //Case Parked
				mTimeInParking = (System.currentTimeMillis() - mParkingTime)/1000;				
				if (GpsFix == 1) {
					mAbsDistance = getAbsDistance(CurrentPosition,mParkingSpot);
				}
				// mParkingTime was set on entering maybe parked, so 3 minutes count from then.
				if (mTimeInParking > MIN_PARKING_TIME){ //We stayed at a valid parking spot for long enough
					mGlobalState = 5; //Move to AT CAR if just parked.
					mDriveCounter = SystemClock.elapsedRealtime();
						resetCellId();
				}				
				break;
				
			case 4: //State WALKING back to the car
				mTimeInParking = (System.currentTimeMillis() - mParkingTime)/1000;
				if (GpsFix == 1) {
					mAbsDistance = getAbsDistance(CurrentPosition,mParkingSpot);
					// 30 m to come back and 50 m to leave give hysteresis, so a fix jittering
					// around one radius does not flip states.
					if (mAbsDistance < CAR_DISTANCE_BACK) {
						mGlobalState = 5; //only when NEAR the car
					}
				}
				break;
				
			case 5: //At the car state
				mTimeInParking = (System.currentTimeMillis() - mParkingTime)/1000;
				if (GpsFix == 1) {
					mAbsDistance = getAbsDistance(CurrentPosition,mParkingSpot);
					if (mAbsDistance > CAR_DISTANCE_AWAY) {
						mApproachingToCarState = 0;
						mGlobalState = 4;
					}
				}				
			default:
				break;
		}
		
		LastCharge = IsCharging;
		AlgoStateStr += GpsStr;
		AlgoStateStr += " - ";
		// The first fix seeds previous and current alike, so the first approach difference is 0.
		if (GpsFix == 1 && mParkingAccuracy != -1) {
			if (mDistanceFromCar == -1) {
				mPreviousDistanceFromCar = mAbsDistance;
				mDistanceFromCar = mAbsDistance;
			} else {
				mPreviousDistanceFromCar = mDistanceFromCar;
				mDistanceFromCar = mAbsDistance;
			}
			mLastKnownDistanceFromCar = (int)mAbsDistance;
			
		} else {
			mDistanceFromCar = -1;
		}			 
		
		//sGPS read and we are in AT CAR or WALKING mode
		if ((mGlobalState == 4 || mGlobalState == 5) && mParkingAccuracy != -1) {
			/* Calculate absolute movement distance to 
			 * the car or from the car.
			 */  
			if (mDistanceFromCar < mApproachDistance * 3 / 2 && GpsFix == 1) {
				// Each run moves the counter by at most 3 m either way. Example: 80 m then 70 m
				// adds 3.
				if (GpsFix == 1 && (Accuracy < 100) && mWalkCounter > 0) {
					double diff = Math.max(Math.min((mPreviousDistanceFromCar - mDistanceFromCar), 3), -3);
					mApproachingToCarCounter = mApproachingToCarCounter + diff;
				}
			} else {
				// Beyond 1.5 times the approach distance the counter decays 5% per run.
				mApproachingToCarCounter = mApproachingToCarCounter * 0.95;
			}
			if (mApproachingToCarCounter < -15) {
				mApproachingToCarCounter = -15;
			}
				
			/* Is the distance less than the approach distance
			 * from the car and the counter is bigger than 7.5 and half the distance.
			 */  
			if (GpsFix == 1 && mDistanceFromCar < mApproachDistance && mApproachingToCarCounter > mDistanceFromCar / 2 && mApproachingToCarCounter > 7.5) {
					mApproachingToCarState2 = 1;
					mApproachReason = APPROACH_REASON_APPROACHING;
			} else { //switch OFF Approach
				mApproachingToCarState2 = 0;
			}
			/* The counter can't be bigger than the
			 * distance from the car.
			 */  
			if (mApproachingToCarCounter > mDistanceFromCar && mDistanceFromCar != -1) {
				mApproachingToCarCounter = mDistanceFromCar;
			}
			if (mApproachingToCarCounter == 0) { //switch OFF Approach
				mApproachingToCarState2 = 0;
			}
		} else {// not AT CAR or WALKING to it
			mApproachingToCarCounter = 0;			
		}

		/* Came back to the car after walking away from it
		 */  
		 
		if (mLastGlobalState == 4 && mGlobalState == 5 && mTimeInParking > MIN_PARKING_TIME) { //new situation 
			mApproachingToCarState = 1;
		}
		
		if ((mGlobalState == 4 || mGlobalState == 5) && mParkingAccuracy != -1){
			/* When we are at the car state and a significant GPS encounter occurred turn on GPS for 10 minutes 
			 * when walking towards the car or 
			 * We are so near the car state -15 meters from the car.
			 */
			if (mTimeInParking > MIN_PARKING_TIME && (mTimerSinceApproach > SystemClock.elapsedRealtime()) && mWalkCounter > 0 && GpsFix == 1 && mDistanceFromCar < 15) {
				mApproachingToCarState2 = 1;
				mApproachReason = APPROACH_REASON_SUDDENLY_NEAR;
			}
			
			/* Bluetooth connection
			 * When we are at the car state and bluetooth connect occurs turn on GPS for 10 minutes 
			 * if not already ON
			 * and hasn't been on for the last 10 minutes.
			 */
			if (mTimeInParking > MIN_PARKING_TIME && mTimerSinceApproach == 0 && BtConnected) {
				mApproachingToCarState2 = 1;
				mApproachReason = APPROACH_REASON_BT;
			}			
		}
		
		if (mApproachReason == APPROACH_REASON_BT)
			AlgoStateStr += "Last Approach Bluetooth - ";
		else if (mApproachReason == APPROACH_REASON_SUDDENLY_NEAR)
			AlgoStateStr += "Last Approach Suddenly near - ";
		else if (mApproachReason == APPROACH_REASON_APPROACHING)
			AlgoStateStr += "Last Approach Approach detected - ";		
		
		if (mApproachingToCarState2 == 1) {
			// Every run with approach on pushes the timeout 10 minutes further.
			mTimerSinceApproach = SystemClock.elapsedRealtime() + TIMEOUT_SINCE_APPROACH * 1000;
			if (mLastApproachDistance == -1 && GpsFix == 1) {
				mLastApproachDistance = mDistanceFromCar;
				mReportApproachChange = 1;
				mApproachPosition.Lat = CurrentPosition.Lat;
				mApproachPosition.Long = CurrentPosition.Long;
			}
		}
		
		if (mTimerSinceApproach > SystemClock.elapsedRealtime()) {					
			// A new report only when the distance changed by more than 25 m since the last one.
			if (mLastApproachDistance > 0 && mDistanceFromCar > 0 && Math.abs(mLastApproachDistance - mDistanceFromCar) > 25 && GpsFix == 1) {
				mLastApproachDistance = mDistanceFromCar;	
				mReportApproachChange = 1;	
				mApproachPosition.Lat = CurrentPosition.Lat;
				mApproachPosition.Long = CurrentPosition.Long;							
			}		
		} else {		
			mLastApproachDistance = -1;
		}
		
		mLastGlobalState = mGlobalState;				
	}
	
	private void resetCellId() {
		if (mLowAccuracyLocations.size() > 0) {
			Location loc = mLowAccuracyLocations.lastElement();
			mLowAccuracyLocations.removeAllElements();
			mLowAccuracyLocations.add(loc);
		}
		
		if (mHighAccuracyLocations.size() > 0) {
			Location loc = mHighAccuracyLocations.lastElement();
			mHighAccuracyLocations.removeAllElements();
			mHighAccuracyLocations.add(loc);
		}

		mCellResetTime = System.currentTimeMillis();
	}
	
	private void resetParamsOnSwitchToDrive() {
		mApproachingToCarState = 0;
		mApproachingToCarState2 = 0;
		mApproachingToCarCounter = 0.0;
		mPreviousDistanceFromCar = 0.0;
		mAbsDistance = 10000;
		mParkingStored = 0; 
		mTimeInParking = 0;
		mTimeSinceCandidate = 0;
		mMaxDistanceFromCar = -1;
		mLastKnownDistanceFromCar = -1;
		mLastKnownNetworkDistanceFromCar = -1;
		mTimerSinceApproach = 0;
		mApproachReason = -1;
		mReportApproachChange = 0;
		mCurrentGpsPos.Lat = 0;
		mCurrentGpsPos.Long = 0;
		mLastKnownGpsPos.Lat = 0;
		mLastKnownGpsPos.Long = 0;		
		mLastDriveLat = 0;
		mLastDriveLong = 0;
		mNeedAccForCT = false;
		
		mLastPosForDriveDist = new Point(mParkingSpot.Lat, mParkingSpot.Long);  //setting parking spot location as reference point when moving to drive state (save corresponding GPS point)
		mDrivingDistance = 0;	//resetting	accumulated distance
	}

	
	/**
	 * Overloads converting Location to Point; all share the debug side effect.
	 */
	public static double getAbsDistance(Location loc1, Location loc2) {
		Point point1 = new Point(loc1.getLatitude(), loc1.getLongitude());
		Point point2 = new Point(loc2.getLatitude(), loc2.getLongitude());
		return getAbsDistance(point1, point2);
	}
	
	public static double getAbsDistance(Location loc1, Point point2) {
		Point point1 = new Point(loc1.getLatitude(), loc1.getLongitude());
		return getAbsDistance(point1, point2);
	}
	
	/**
	 * @return Accurate distance in meters without regard to Acc
	 */
	public static double getAbsDistance(Point point1, Point point2) {
		double lat1d = point1.Lat / 180 * Math.PI;
		double lat2d = point2.Lat / 180 * Math.PI;
		double long1d = point1.Long / 180 * Math.PI;
		double long2d = point2.Long / 180 * Math.PI;
		double temp =
				Math.sin(lat1d) * Math.sin(lat2d) +
				Math.cos(lat1d) * Math.cos(lat2d) * Math.cos(long2d - long1d);
		if (temp > 1) temp = 1; //if too high or low
		if (temp < -1) temp = -1; //if too high or low
		double d = Math.acos(temp) * EARTH_R;
		double LatDistance = point1.Lat - point2.Lat;
		double LongDistance = point1.Long - point2.Long;
		double SqrtDistance =
				Math.sqrt(LatDistance * LatDistance
						+ LongDistance * LongDistance);
		double AbsDistance = 111_120 * SqrtDistance;
		mDebugDistance[1] = AbsDistance;
		mDebugDistance[0] = Math.abs(d); 
		return StrictMath.abs(d);
	}
		
	public static void CalcDebugDistance(Point point1, Point point2) {
		double lat1d = point1.Lat / 180 * Math.PI;
		double lat2d = point2.Lat / 180 * Math.PI;
		double long1d = point1.Long / 180 * Math.PI;
		double long2d = point2.Long / 180 * Math.PI;
		double d =
				Math.acos(
						Math.sin(lat1d) * Math.sin(lat2d) +
							Math.cos(lat1d) * Math.cos(lat2d) * Math.cos(long2d - long1d))
						* EARTH_R;
		double LatDistance = point1.Lat - point2.Lat;
		double LongDistance = point1.Long - point2.Long;
		double SqrtDistance =
				Math.sqrt(LatDistance * LatDistance
						+ LongDistance * LongDistance);
		double AbsDistance = 111_120 * SqrtDistance;
		mDebugDistance[1] = AbsDistance;
		mDebugDistance[0] = Math.abs(d); 		
	}
	
	
	public static double[] getDebugDistance() {
		return mDebugDistance;
	}

	
	public int getState() {
		return mGlobalState;
	}
	
	public int getApproachingToCarState() {
		return mApproachingToCarState;
	}
		
	public int getApproachingToCarState2() {
		return mApproachingToCarState2;
	}
	
	public int getDistanceFromCar() {
		return (int)mDistanceFromCar;
	}
	
	/**
	 * Read-and-clear: returns 1 once per reported change.
	 */
	public int getApproachChange() {
		int ret = 0;
		if (mReportApproachChange == 1) {
			ret = 1; 
			mReportApproachChange = 0;
		}
		return ret;
	}
	
	public int getMaxDistanceFromCar() {
		return (int)mMaxDistanceFromCar;
	}
	
	public int getGpsControlCommand() {
		return (mGpsOn > SystemClock.elapsedRealtime() ? (1) : (0));
	}
	
	/**
	 * Seconds left in the GPS window; negative once it has expired.
	 */
	public long getGpsOn() {
		return  (mGpsOn - SystemClock.elapsedRealtime())/1000;
	}
	
	public int getApproachingToCarCounter() {
		return (int)mApproachingToCarCounter;
	}
	
	public int getGpsOnTimePercent() {
		long TotalTime = ((SystemClock.elapsedRealtime() - mTotalOnTime)/1000);
		// Guards the division when called within the first second.
		if (TotalTime == 0) TotalTime = 1;
		double percent = (mTotalGpsOnTime * 100) / (TotalTime); 
		return (int) percent;
	}
	
	public long getTotalGpsOnTime() {
		return mTotalGpsOnTime;
	}
	
	public long getTotalOnTime() {
		return (SystemClock.elapsedRealtime() - mTotalOnTime)/1000;
	}
		
	public double getParkingSpotLat() {
		return mParkingSpot.Lat;
	}
	
	public double getParkingSpotLong() {
		return mParkingSpot.Long;
	}
	
	public double getApproachLat() {
		return mApproachPosition.Lat;
	}
	
	public double getApproachLong() {
		return mApproachPosition.Long;
	}
	
	public int getParkingStored() {
		return mParkingStored;
	}
	
	public long getTimeInParking() {
		return mTimeInParking;
	}
	
	public long getParkingTime() {
		return mParkingTime;
	}
	
	public long getLockTime() {
		return mLockTime;
	}
	
	public int getParkingAccuracy() {
		return mParkingAccuracy;
	}
	
	public long getDrivingCounter() {
		return (SystemClock.elapsedRealtime() - mDriveCounter)/1000;
	}
	
	public int getLastKnownDistanceFromCar() {
		return mLastKnownDistanceFromCar;
	}
	
	public int getLastKnownNetworkDistanceFromCar() {
		return mLastKnownNetworkDistanceFromCar;
	}
	
	public int getNewParkingSpotAquired() {
		return mNewParkingSpotAquired;
	}
	
	public boolean getWalkingWasDetected() {
		return mWalkingWasDetected;
	}
	
	public long getTimerSinceApproach1() {
		return mTimerSinceApproach;
	}
	
	public int getApproachReason() {
		return mApproachReason;
	}
	
	public String getApproachReasonText() {
		String ret = "unKnown";
		if (mApproachReason == APPROACH_REASON_BT) {
			ret = "Bluetooth";
		} else if (mApproachReason == APPROACH_REASON_SUDDENLY_NEAR) {
			ret = "Suddenly near";
		} else if (mApproachReason == APPROACH_REASON_APPROACHING) {
			ret = "Approach detected";
		}
		return ret;
	}
	
	/**
	 * Milliseconds until walking GPS is allowed; 0 means allowed now.
	 */
	public long getNextGpsOnTime1() {
		long time = (mNextGpsOnWalking - SystemClock.elapsedRealtime()); 
		if (time < 0) { time = 0; }  //if we can turn on GPS
		return time; 
	} 
	
	public int getParkAccuracy() {
		return mParkingAccuracy;
	}
	
	public double getCellTravel() {
		return mCellTravel;
	}
	
	public boolean getDrivingGps() {
		return mDrivingGps;
	}
	
	public boolean getNeedAcc() {
		return mNeedAccForCT;
	}
	
	public long getParkCandidateTime1() {
		return (SystemClock.elapsedRealtime() - mTimeSinceCandidate)/1000;
	}
	
	public void setApproach(boolean isApproach) {
		mApproachNeeded = isApproach;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("ALG","set approach " + isApproach);
		}
	}
	
	public void SetDrivingDistance(boolean isOn) {
		mDriveDistanceOn = isOn;
		if (!isOn) { mDrivingDistance = 0; }
	}
	
	public void setWifiState(boolean state) {
		mWifiIsOn = state;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("ALG", "set wifi state " + state );
		}
	}
	
	public Boolean getWifiState() {
		return mWifiIsOn;
	}	
	
	public void setApproachDistance(int meters) {
		mApproachDistance = meters;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("ALG", "set setApproachDistance " + meters);
		}
	}
	
	public void setRunInterval(int seconds) {
		mRunInterval = seconds;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("ALG", "set setRunInterval " + seconds);
		}
	}
	
	long getDrivingDistance() {
		return mDrivingDistance;
	}
	
	public void resetParking() {
		mParkingSpot.Lat = -1000;
		mParkingSpot.Long = -1000;
		mParkingStored = 0;		
	}

	void setDrivingDistance(int minDist, int minTime) {
		DRIVING_DISTANCE_GPS_THRESS = minDist;
		DRIVING_TIME_GPS_THRESS = minTime;		
	}	
}
