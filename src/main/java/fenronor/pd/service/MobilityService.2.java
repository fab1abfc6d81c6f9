package fenronor.pd.service;

import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.ServerClient;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.sql.Timestamp;

public class MobilityService extends Service implements  Thread.UncaughtExceptionHandler, 
														 GoogleApiClient.ConnectionCallbacks,
														 GoogleApiClient.OnConnectionFailedListener 
{
	
    public static Context myContext;
    
    public static int DEBUG_LOGCAT_OUTPUT = 4;
    private static String FENRONOR_PARK_RESPONSE = "fenronor.pd.service.intent.PARKING_UPDATE";
    private static String FENRONOR_STATUS_RESPONSE = "fenronor.pd.service.intent.STATUS_TEXT";
    private static String FENRONOR_LOTS_RESPONSE = "fenronor.pd.service.intent.PARKING_LOTS";
    private static String FENRONOR_RT_RESPONSE = "fenronor.pd.service.intent.RT_PARKING_SPOTS";
    
	private static SensorsData mSensorsData;
	private static StateData mStateData; 
	private static ParkingReporterTask mReporting; 
	private static YoursTask mYoursTask;
	private static LocationAlert mLocationAlert;
	
	public static int mDebugMode = 0;
	private static SpeedControl mSpeedControl = null;
	
	private static int mFullList = 0;
	
    public static int deepsleep = 1*60;
    private static MainAlgorithm mMainAlgorithm = new MainAlgorithm();
    
    static private String mKeepAliveRc = "reset";
   	private static int mParkAppUsed = 0;
   	private static int mPhoneCalls = 0;
    
    public static boolean mServiceStopped = false;
    
    private static int mActivityInterval = 60000;
            
	private static int mCaller = 0;

	public static GeneralData mPreferencesData = null;
	
	private class LogToServer extends AsyncTask<Object, Integer, Void>
	{
		@Override
		protected Void doInBackground(Object... params) {
			logToServer((String)params[0],"");
			return null;
		}

	    private void logToServer(String type, String clientVersion) {	    	
	    	String filePath = "php/services/l_h_ed.php?params=";
	    	String message = "";
	    	
			Timestamp now = new Timestamp(System.currentTimeMillis());
			message =  "user=" + mDdevId + "&version=" + mLoggerData.getmLoggerVersion() + "&type=" + type + 
					   "&clientVer=" + clientVersion + "&clientTime=" + now.toString();
			
	        message = EncodingUtil.encodeString(message.trim());
	        filePath = filePath + message;
	
	        filePath = filePath.replace(' ', '_');	
			ServerClient.getDataFromServer(ServerClient.HYPERLOCAL_SERVER_ADDR, filePath, "FenronorPD", 8000);
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_STICKY;
		
		// load the server addresses
		loadServerAddresses();
		
		// for CPU usage test
		long CpuStartTime = System.nanoTime();
		
		// Check if the software version has expired
		if (checkExpiration(true)) {
        	if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
            	mStateData.mTotalCpuTime += System.nanoTime() - CpuStartTime;
        	}
			return ret;
		}
		
		// Check if started by boot 
		boolean isBoot = false;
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
					mSensorsData.mLastMostProbableActivity = mSensorsData.mMostProbableActivity;
				}
				
				mSensorsData.mMostProbableActivity = extras.getInt("type", -1);
				String activityName = extras.getString("name");
				
				mSensorsData.mInCarProb = extras.getInt("carConfidence", -1);
				mSensorsData.mOnBikeProb = extras.getInt("bikeConfidence", -1);
				mSensorsData.mOnFootProb = extras.getInt("footConfidence", -1);
				mSensorsData.mStillProb = extras.getInt("stillConfidence", -1);
				mSensorsData.mTiltProb = extras.getInt("tiltConfidence", -1);
				
				mSensorsData.mNewActivity = true;
				mSensorsData.ActivityStarted = true;
				
				mSensorsData.mUserActivity = " -- " + activityName + " V=" + mSensorsData.mInCarProb + " F=" + mSensorsData.mOnFootProb + " B=" + mSensorsData.mOnBikeProb + " S=" + mSensorsData.mStillProb + " T=" + mSensorsData.mTiltProb + " I=" + mActivityInterval;
				
				mCaller = 1;
				mainLoop();
			}
			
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
			
			if(intent.getAction().equals("fenronor.pd.service.SET_DRIVING_DISTANCE") && extras != null) {
				boolean DriveDistanceOn = extras.getBoolean("isOn",false);
				int minDist = extras.getInt("minDistance",250);
				int minTime = extras.getInt("minTime",120);
				mStateData.mDrivingDistanceOn = DriveDistanceOn;
				mMainAlgorithm.SetDrivingDistance(DriveDistanceOn);
				mMainAlgorithm.setDrivingDistance(minDist,minTime);
			}
			
			if(intent.getAction().equals("fenronor.pd.service.SEND_KEEP_ALIVE")) {
				mKeepAliveRc = "reset";
				sendKeepAlive();
			}
			
			if(intent.getAction().equals("fenronor.pd.service.START_PARKING_PAYMENT")) {
				mStateData.parkingPaymentState = 1;
			}
			
			if(intent.getAction().equals("fenronor.pd.service.STOP_PARKING_PAYMENT")) {
				mStateData.parkingPaymentState = 0;
			}
			
			if(intent.getAction().equals("fenronor.pd.service.SEND_PARK_REPORT")) {
				mReporting.TaskUpdate("parking", "report", "Parked", 0, (int)(mStateData.mParkingSpotLat*1E6), (int)(mStateData.mParkingSpotLong*1E6), mStateData.mParkingSpotAccuracy, mStateData.mClientVersion);
				mReporting.ParkAppUsed(mParkAppUsed);
				mReporting.ParkPhoneUsed(mPhoneCalls);
				mReporting.setParkingPaymentState(mStateData.parkingPaymentState);
				mReporting.ParkDuration((System.currentTimeMillis()- mStateData.mParkingTime)/1000);
 	       		mReporting.run(myContext);
			}
			
			if(intent.getAction().equals("fenronor.pd.service.NAVIGATE_TO_CAR")) {
					
				double i_ParkingSpotLat = (double)mMainAlgorithm.getParkingSpotLat();
    		    double i_ParkingSpotLong = (double)mMainAlgorithm.getParkingSpotLong();
    		      	   
    		    // If no parking, show NoParkingMessage
    		    if(i_ParkingSpotLat == -1000 || i_ParkingSpotLong == -1000) {
    		    	Intent i = new Intent();
    		    	i.setClassName(this.getPackageName(), "fenronor.pd.service.NoParkingMessage");
    		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	startActivity(i);
    		    	SendLogToServer(new String("FindMyCar icon pressed (no parking)"));
    		   	} else {
    		   		Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + i_ParkingSpotLat + "," + i_ParkingSpotLong + "&mode=w"));
    		    	intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    	startActivity(intent1);
    		    	SendLogToServer(new String("FindMyCar icon pressed (parking exist)"));
    		    }
			}
			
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
				boolean isOn = extras.getBoolean("isOn");
				mStateData.isSpeedCamAlertOver = isOn;
			}
			
			if (intent.getAction().equals("fenronor.pd.service.SET_CLIENT_VERSION") && extras != null) {
				if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e("FenronorPD","onstart called  -  " + intent.getAction() + " " + extras.getString("version"));
				}
				String version = extras.getString("version");
				if (version != null) {
					mStateData.mClientVersion = version;
				}
			}
			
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
				mStateData.isSpeedCamAlertSetOnBoot = extras.getBoolean("alertOnBoot",mStateData.isSpeedCamAlertSetOnBoot);
				
		    	// Write to preferences
		    	WriteBooleanToPreferences("speedCamAlertSetOnBoot",mStateData.isSpeedCamAlertSetOnBoot);
			}
			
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
					if (mStateData.isSpeedCamAlertSet) {						
						
						if ((mDebugMode & DEBUG_LOGCAT_OUTPUT) > 0) {
							Log.i("SpeedCameraDebug","SpeedCamNotification");
						}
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
			
			if (intent.getAction().equals("fenronor.pd.service.SPEEDCAM_FILE_UPDATE") && extras != null) {
				if (extras.getBoolean("isNew",false) && mSpeedControl != null) {
					mSpeedControl.update();					
				}
			}
			
			if (intent.getAction().equals("fenronor.pd.service.SET_PARK_SERVICE_STATE") && extras != null) {
				boolean isActive = extras.getBoolean("isActive",false);
				mStateData.ParkServiceActive = isActive;
			}
			
			if (intent.getAction().equals("fenronor.pd.service.SET_WORKING_MODE") && extras != null) {
				mStateData.mWorkingMode = extras.getInt("mode",3);
				saveStateVariables();
				mPreferencesData.SaveToFile(myContext);
				startAlarm(deepsleep,false,false);
				mCaller = 2;
				mainLoop();
			}
			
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
			
			if(intent.getAction().equals("fenronor.pd.service.BABY_NOTIFICATION_PRESSED")) {
				mStateData.isSnoozeOn = false;
			}
			
			if(intent.getAction().equals("fenronor.pd.service.GET_PARKING_UPDATE")) {
				new LogToServer().execute( new String("Service FindMyCar clicked, Lat=" + mStateData.mParkingSpotLat + 
 			  				   							  " Long=" + mStateData.mParkingSpotLong + "") );
				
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
				new LogToServer().execute( new String("Service parking lots requested, Lat=" + mStateData.mParkingSpotLat + 
		  				   							  " Long=" + mStateData.mParkingSpotLong + "") );
				
				double lat1 = intent.getDoubleExtra("lat1", 0);
				double lat2 = intent.getDoubleExtra("lat2", 0);
				double lon1 = intent.getDoubleExtra("lon1", 0);
				double lon2 = intent.getDoubleExtra("lon2", 0);
								
				Log.i("Lots", lat1 + "," + lon1 + "," + lat2 + "," + lon2);
				
				Intent lotsIntent = new Intent(FENRONOR_LOTS_RESPONSE);
				if (lotsIntent != null) {
					LatLngBounds area = new LatLngBounds(new LatLng(lat1, lon1), new LatLng(lat2, lon2));
					
					new GetParkingLots().execute(area, lotsIntent);
				}
			}	
			
			if(intent.getAction().equals("fenronor.pd.service.GET_PARKING_SPOTS")) {
				new LogToServer().execute( new String("Service RT parking spots requested, Lat=" + mStateData.mParkingSpotLat + 
		  				   							  " Long=" + mStateData.mParkingSpotLong + "") );
				
				double lat = intent.getDoubleExtra("lat", 0);
				double lon = intent.getDoubleExtra("lon", 0);
				String apiKey = intent.getStringExtra("APIKEY");
				
				long lastIndex = intent.getLongExtra("lastIndex", 0);
				
				Log.i("RT", lat + "," + lon + "," + apiKey);
				
				Intent rtIntent = new Intent(FENRONOR_RT_RESPONSE);
				if (rtIntent != null) {
					new GetRTParkingSpots().execute(lat, lon, apiKey, lastIndex, rtIntent);
				}
			}
			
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
				
				if(lat == -1 || lon == -1 || radius == -1 || id == -1) {
					Toast.makeText(this, "Alert parameters missing!!!", 1).show();
				} else {
					mLocationAlert.newAlert(lat, lon, radius, expiration, id, Exit, Enter, highAccuracy);
				}
			}
			
			if(intent.getAction().equals("fenronor.pd.service.REMOVE_LOCATION_ALERT") && extras != null) {
				long id = extras.getLong("id", -1);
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
		
		return ret;
	}

}
