package fenronor.pd.service;

import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.util.ParkingLot;
import fenronor.pd.service.util.ServerClient;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.maps.model.LatLngBounds;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that drives speed camera alerts, parking and baby notifications, and activity
 * recognition, and stores uncaught exceptions in preferences.
 */
public class MobilityService extends Service
implements java.lang.Thread.UncaughtExceptionHandler,
	   	   GoogleApiClient.ConnectionCallbacks,
	   	   GoogleApiClient.OnConnectionFailedListener
{	
	private static SensorsData mSensorsData;
	/**
	 * Shared state for the static helpers; they read it without null checks, so it must be set
	 * before they run.
	 */
	private static StateData mStateData = null;

	public static Context myContext;

	// Bit in mDebugMode that enables logcat output
	public static int DEBUG_LOGCAT_OUTPUT = 4;

	  // this variable will enable using a parking reminder application
	private static boolean PARKING_REMINDER = false;
	public static int mDebugMode = 0;

	public static String ACTIVITY_PACKAGE = "com.fenronor";
	
	private static SpeedControl mSpeedControl = null;

	private static UIData mUIData = new UIData();

	private static int mParkAppUsed = 0;
	private static int mPhoneCalls = 0;

	private static GoogleApiClient mActivityRecognitionClient = null;

	private static int mCaller = 0;
	private Thread.UncaughtExceptionHandler mUncaughtHandler = null;

	private static void showDepartEventNotification() {
		// Skipped only when the service is inactive and was started by intent; any other
		// combination continues.
		if (!mStateData.ParkServiceActive && mStateData.ParkSrviceByIntent) return;

		// Check if there is a call to parking number. If yes - show notification
		if (mStateData.PhoneParkNotification) {
			checkPhoneCalls();
			// Only a value of exactly 1 lets the notification through; zero or several calls
			// suppress it.
			if (mPhoneCalls != 1)
				return;
		}

		// Check if there is an on going 3rd party parking app.
		// If such app was activated and available - show notification
		if (!((mParkAppUsed == 1) || (!mStateData.AppParkNotification)))
		{
			mParkAppUsed = 0;
			return;
		}
		// Logging happens only when the DEBUG_LOGCAT_OUTPUT bit (4) is set in mDebugMode.
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("DepartEventNotification","show notification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(ns);
		int icon = getResourseIdByName(myContext.getApplicationContext().getPackageName(), "drawable", "parking");
		CharSequence tickerText = "Parking ended";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
		notification.sound = Uri.parse(
				"android.resource://"
		                + myContext.getApplicationContext().getPackageName() + "/"
		                + getResourseIdByName(myContext.getPackageName(),"raw","snooze"));
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = myContext.getResources().getString(getResourseIdByName(myContext.getPackageName(), "string", "parking"));
		Calendar cal = Calendar.getInstance();
		// Hour and minute are padded to two digits, e.g. 9 and 5 give "09:05".
		String hour = ""+cal.get(Calendar.HOUR_OF_DAY);
		String minute = ""+cal.get(Calendar.MINUTE);
		if (hour.length()==1) hour="0"+hour;
		if (minute.length()==1) minute="0"+minute;
		String time1=hour+":"+minute;
		CharSequence contentText = myContext.getResources().getString(getResourseIdByName(myContext.getApplicationContext().getPackageName(),"string","parkingend"))+" "+time1;
		Intent notificationIntent = null;
		if (PARKING_REMINDER) {
			notificationIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			notificationIntent.setComponent(new ComponentName("com.fenronor.service.reminder","fenronor.pd.service.reminder.ParkingReminderActivity"));
			notificationIntent.putExtra("Stop", true);
		} else {
			if (mStateData.PhoneParkNotification) {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("tel:"+mStateData.ParkPhoneNumber));
			} else if (mStateData.AppParkNotification) {
				// getLaunchIntentForPackage returns null for a package with no launcher entry, and
				// then the notification is posted without a content intent.
				notificationIntent = myContext.getPackageManager().getLaunchIntentForPackage(mStateData.ParkAppName);
			} else {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("tel:"));
			}
		}
		if (notificationIntent!=null) {
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(myContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(myContext, contentTitle, contentText, contentIntent);
		}
		MobilityService.SendLogToServer("StopPark notified");
		// Posting with id 2 replaces any earlier departure notification.
		mNotificationManager.notify(2, notification);
	}

	private static void showBabyEventNotification() {
		if (mStateData.AppParkNotification) {
			// Any positive count collapses to 1, the single value showDepartEventNotification
			// accepts.
			if (mParkAppUsed>0)
				mParkAppUsed=1;
		}
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("showBabyEventNotification","show notification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(ns);
		int icon = getResourseIdByName(myContext.getApplicationContext().getPackageName(), "drawable", "baby");
		CharSequence tickerText = "";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.sound = Uri.parse(
				"android.resource://"
		                + myContext.getApplicationContext().getPackageName() + "/"
		                + getResourseIdByName(myContext.getApplicationContext().getPackageName(),"raw","babysound"));
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = myContext.getResources().getString(getResourseIdByName(myContext.getApplicationContext().getPackageName(), "string", "babyparking"));
		Calendar cal = Calendar.getInstance();
		String hour = ""+cal.get(Calendar.HOUR_OF_DAY);
		String minute = ""+cal.get(Calendar.MINUTE);
		if (hour.length()==1) hour="0"+hour;
		if (minute.length()==1) minute="0"+minute;
		CharSequence contentText = myContext.getResources().getString(getResourseIdByName(myContext.getApplicationContext().getPackageName(), "string", "babyparkingstart"));
		// Tapping opens an activity that handles the custom action "BABY_NOTIFICATION_PRESSED".
		Intent notificationIntent = new Intent("BABY_NOTIFICATION_PRESSED");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MobilityService.SendLogToServer("BabyMinder notification shown");
		if (notificationIntent!=null) {
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(myContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(myContext, contentTitle, contentText, contentIntent);
		}
		int BabyEvent_ID = 5;
		// Id 5 keeps this notification apart from the speed camera (1) and departure (2)
		// notifications.
		mNotificationManager.notify(BabyEvent_ID, notification);
	}

	public String getOutgoingMessage() {
		// The UI data is refreshed before it is serialized.
		updateUiData();
		return mUIData.saveToString();
	}

	  /**
	    * Replace notification after battery state changed.
	    * 
	    * @param 	isBattery	is this notification for battery.
	    */
	private void replaceSpeedCamNotification(boolean isBattery) {
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCamNotification", "replace notification, battery is "+isBattery);
		// The notification is swapped only while alerts are both enabled for display and running.
		if (mStateData.isSpeedCamNotificationOn && mStateData.isSpeedCamAlertSet) {
			removeSpeedCamNotification(false);
			showSpeedCamNotification(isBattery, false);
		}
	}

	public static void startMainLoop(int caller) {
		// mCaller is set before startService so the service sees the caller on start.
		mCaller = caller;
		Intent i = new Intent();
		i.setAction("fenronor.pd.service.MobilityService");
		// The explicit class name sends the start to this service inside the calling app's
		// package.
		i.setClassName(myContext.getPackageName(), "fenronor.pd.service.MobilityService");
		myContext.startService(i);
	}

	  /**
	    * Remove speed cam notification.
	    * 
	    * @param	voiceNotification	is it triggered by voice command
	    */
	private static void removeSpeedCamNotification(boolean voiceNotification) {
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCamNotification", "remove notification");
		// remove notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(ns);
		// Id 1 matches the id used in showSpeedCamNotification; the departure notification uses 2
		// and the baby notification 5.
		mNotificationManager.cancel(1);
	}

	  /**
	    * Show speed camera notification.
	    * 
	    * @param	isBattery			is this notification needed because of battery
	    * @param 	voiceNotification	is it triggered by voice command
	    */
	private void showSpeedCamNotification(boolean isBattery, boolean voiceNotification) {
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCamNotification", "show notification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon;
		if (isBattery)
			icon = getResourseIdByName(getApplicationContext().getPackageName(), "drawable", "speedcam48x48");
		else
			icon = getResourseIdByName(getApplicationContext().getPackageName(), "drawable", "speedcam48x48_redicon");
		CharSequence tickerText;
		if (isBattery)
			tickerText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(),"string", "speedcam_alert_ticker_on"));
		else
			tickerText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(),"string", "speedcam_alert_ticker_off"));
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// An ongoing notification cannot be swiped away, so it stays until cancelled with id 1.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		CharSequence contentTitle = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(), "string", "speedcam_alert_title"));
		CharSequence contentText;
		if (isBattery)
			contentText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_on"));
		else
			contentText = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_off"));
		Intent notificationIntent = new Intent(Intent.ACTION_ATTACH_DATA);
		notificationIntent.setComponent(new ComponentName(ACTIVITY_PACKAGE, "com.fenronor.MapViewer"));
		notificationIntent.putExtra("Settings", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(getBaseContext(), contentTitle,	contentText, contentIntent);

		mNotificationManager.notify(1, notification);
	}

	  /**
	    * Create new SpeedControl object.
	    * 
	    * @param	context			application context
	    * @param 	firstRun		is this a first run
	    * @param 	fileName	    speed trap database name
	    */
	private void startSpeedCamActivity(Context context, boolean firstRun, String fileName) {
		if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
			Log.i("SpeedCameraDebug", "start speed cam activity first run is "+firstRun);
		// A non-null mSpeedControl means alerts are running, so repeated starts neither re-create
		// it nor re-post the notification.
		if (mSpeedControl == null) {
			// show notification
			if (mStateData.isSpeedCamNotificationOn) {
				// mChargingState 0 or 3 selects the battery variant of the notification; any other
				// value selects the non-battery one.
				if (mStateData.mChargingState != 0 && mStateData.mChargingState != 3) {
					if (firstRun)
						showSpeedCamNotification(false, true);
					else
						showSpeedCamNotification(false, false);
				} else {
					if (firstRun)
						showSpeedCamNotification(true, true);
					else
						showSpeedCamNotification(true, false);
				}
			}
			mSpeedControl = new SpeedControl(context, fileName);
			if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
				Log.i("FenronorPDCameras", "SpeedControl started, file is "+fileName);
			mSpeedControl.setAlerts(9);
			mStateData.isSpeedCamAlertSet = true;
			mStateData.speedcamFileName = fileName;
			// The flag and file name are stored in preferences together with the in-memory state.
			WriteBooleanToPreferences("speedCamAlertSet",mStateData.isSpeedCamAlertSet);
			WriteStringToPreferences("speedcamFileName",mStateData.speedcamFileName);
			mSpeedControl.setCameraName(mStateData.SpeedCameraSound);
			if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
				Log.i("SpeedCameraDebug", "startSpeedCamActivity");
		}
	}

	  /**
	    * Destroy SpeedControl object.
	    * 
	    * @param 	voiceNotification	is it triggered by voice command
	    */
	private static void stopSpeedCamActivity(boolean voiceNotification) {
		// The null check makes a repeated stop do nothing.
		if (mSpeedControl != null)	{
			removeSpeedCamNotification(voiceNotification);
			mStateData.isSpeedCamAlertSet = false;
			mSpeedControl = null;
			WriteBooleanToPreferences("speedCamAlertSet",mStateData.isSpeedCamAlertSet);
			if ((mDebugMode&DEBUG_LOGCAT_OUTPUT)>0)
				Log.i("SpeedCameraDebug", "stopSpeedCamActivity");
		}
	}

	  /**
	    * Return id of the specific resource.
	    * 
	    * @param 	packageName	application package name
	    * @param 	className	resource class
	    * @param 	name	    resource name
	    */
	public static int  getResourseIdByName(String packageName, String className, String name) {
		// getIdentifier with a full "package:type/name" string, e.g.
		// "com.fenronor:drawable/parking"; it returns 0 when no such resource exists.
		String request = packageName+":"+className+"/"+name;
		return myContext.getApplicationContext().getResources().getIdentifier(request, null, null);
	}

	  /**
	    * Copy speed traps database from the application assets directory.
	    *
	    */
	@SuppressLint("WorldReadableFiles")
	private void copySpeedCamFile() {
		AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("pois");
        } catch (IOException e) {
        }

        for (int i=0; i<files.length; i++){
            try {
              InputStream in = assetManager.open("pois/"+files[i]);
              // Each asset is written to the app files directory under its own name, replacing any
              // earlier copy.
              FileOutputStream out = openFileOutput(files[i], Context.MODE_WORLD_READABLE);
              copyFile(in, out);
              in.close();
              out.flush();
              out.close();
            }  catch(Exception e) { }
            }
    }

	  /**
	    * Copy file from input stream to output stream.
	    * @param	in	source
	    * @param 	out	destination
	    */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// read() returns -1 at end of stream; only the bytes read are written, since the last
		// chunk may be shorter than 1024.
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes this a started-only service that no client can bind to.
		return null;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// Store exception in state file.
		SharedPreferences prefs = getSharedPreferences("SERVICE_STATE", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("crashException", getStackTrace(ex));
		editor.commit();
		// Passing the exception on to the previous handler keeps the default crash behaviour.
		if (mUncaughtHandler != null)
			mUncaughtHandler.uncaughtException(thread, ex);
	}

	// Turn exception into readable text
	private String getStackTrace(Throwable th)
	{
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		Throwable cause = th;
		// The printout of each link in the cause chain is appended in order.
		while (cause != null) {
		    cause.printStackTrace(printWriter);
		    cause = cause.getCause();
		}
		String stacktraceAsString = result.toString();
		printWriter.close();

		return stacktraceAsString;
	}

	private static	boolean						startRecognition = false;
	private static	boolean						stopRecognition = false;
	private static	int							mActivityInterval = 60000;

	 /**
	    * Start listening to the activity recognition framework.
	    * 
	    * @param 	interval	how often is the data needed.
	    */
	static void startActivityUpdates(int interval) {
		// Updates are re-requested when not yet started or when the interval changed.
		if ((!mSensorsData.ActivityStarted) || (mActivityInterval != interval)) {
			mActivityInterval = interval;
			// When no connection exists, the flags hand the request to onConnected; while a
			// connection is in progress only the interval is updated.
			if (!mActivityRecognitionClient.isConnected()) {
				if (!mActivityRecognitionClient.isConnecting()) {
					startRecognition = true;
					stopRecognition = false;
					mActivityRecognitionClient.connect();
				}
			} else {
				Intent intent = new Intent(myContext.getApplicationContext(), ActivityRecognitionIntentService.class);
				// Same component, request code 0 and FLAG_UPDATE_CURRENT give the same
				// PendingIntent in every call, so the remove calls match the one registered here.
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mActivityRecognitionClient, mActivityInterval, callbackIntent);
				mSensorsData.ActivityStarted = true;
				// The client is connected only for the length of one request or remove call.
				mActivityRecognitionClient.disconnect();
			}
		}
	}

	  /**
	    * Stop listening to the activity recognition framework.
	    */
	static void stopActivityUpdates() {
		// The probabilities are cleared even if updates were never started.
		mSensorsData.mInCarProb = 0;
		mSensorsData.mOnBikeProb = 0;
		mSensorsData.mOnFootProb = 0;
		mSensorsData.mStillProb = 0;
		mSensorsData.mTiltProb = 0;

		if (mSensorsData.ActivityStarted) {
			if (mActivityRecognitionClient.isConnected()) {
				Intent intent = new Intent(myContext.getApplicationContext(), ActivityRecognitionIntentService.class);
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mActivityRecognitionClient, callbackIntent);
				mSensorsData.ActivityStarted = false;
				mActivityRecognitionClient.disconnect();
			} else {
				startRecognition = false;
				stopRecognition = true;
				mActivityRecognitionClient.connect();
			}
			mSensorsData.mUserActivity = "activity disabled";
		}
	}

	  /**
	    * Activity recognition client has been connected to the framework.
	    */
	@Override
	public void onConnected(Bundle connectionHint) {
		// startRecognition and stopRecognition tell this callback which operation connect() was
		// called for; each is cleared once done.
		if (startRecognition || stopRecognition) {
			if (startRecognition) {
				Intent intent = new Intent(getApplicationContext(), ActivityRecognitionIntentService.class);
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mActivityRecognitionClient, mActivityInterval, callbackIntent);
				mSensorsData.ActivityStarted = true;
				startRecognition = false;
			}
			if (stopRecognition) {
				Intent intent = new Intent(myContext.getApplicationContext(), ActivityRecognitionIntentService.class);
				PendingIntent callbackIntent = PendingIntent.getService(myContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mActivityRecognitionClient, callbackIntent);
				mSensorsData.ActivityStarted = false;
				stopRecognition = false;
			}
		}
		// Disconnects on every connection, whether or not a flag was set.
		mActivityRecognitionClient.disconnect();
	}

	  /**
	    * Activity recognition framework was disconnected.
	    */
	@Override
	public void onConnectionSuspended(int cause) {
	}

	  /**
	    * Connection to activity recognition framework failed.
	    */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	
	/**
	 * Fetches parking lots in the background and broadcasts them; params are map bounds then the
	 * Intent to send.
	 */
	private class GetParkingLots extends AsyncTask<Object, Integer, Object[]> {

		  /**
		    * Get results.
		    * 
		    * 
		    * @param 	params	map bounds and the intent to broadcast the results with
		    * @return	Object[]	results
		    */
		@Override
		protected Object[] doInBackground(Object... params) {

			LatLngBounds bounds = (LatLngBounds) params[0];
			Intent lotsIntent = (Intent) params[1];
			String lots = ServerClient.getParkingLots(bounds);
			return new Object[]{ lots, lotsIntent };
		}

		  /**
		    * Create ParkingLot objects from the results.
		    * 
		    * @param	items	the actual results
		    */
		@Override
	    protected void onPostExecute(Object[] items) {
	        super.onPostExecute(items);
	        // onPostExecute runs on the main thread with the server text and the Intent returned
	        // from doInBackground.
	        String results = (String)items[0];
			ArrayList<ParkingLot> lots = new ArrayList<ParkingLot>();
	        try{
				JSONArray jArray = new JSONArray(results);
				for(int i=0; i < jArray.length(); i++)
				{
					// Each entry parses in its own try, so a malformed entry is skipped and the
					// rest are still added.
					try {
						JSONObject oneObject = jArray.getJSONObject(i);
						String geom = oneObject.getString("parking_lot_center");
						String name = oneObject.getString("name");
						String access = oneObject.getString("access");
						String surface = oneObject.getString("surface");
						// The center is split on a space into longitude then latitude, e.g. "34.78
						// 32.08" gives lon 34.78 and lat 32.08; ParkingLot takes latitude first.
						String[] temp = geom.split(" ");
						double lon = Double.valueOf(temp[0]);
						double lat = Double.valueOf(temp[1]);
						ParkingLot lot = new ParkingLot(lat, lon, name);
						lot.setAccess(access);
						lot.setSurface(surface);
						lots.add(lot);
					} catch (JSONException e) {}
				}
			} catch (JSONException exc)
			{
				Log.e("ServerClient", " Exception in parsing parking lots JSON "+exc);
			}
	        // The broadcast is always sent, with an empty list if the whole array failed to parse.
	        Intent lotsIntent = (Intent) items[1];
	        lotsIntent.putParcelableArrayListExtra("Lots", lots);
	        myContext.sendBroadcast(lotsIntent);
	    }
    }
}
