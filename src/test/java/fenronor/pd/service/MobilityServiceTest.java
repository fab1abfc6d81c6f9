package fenronor.pd.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import fenronor.pd.service.data.GeneralData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The parking service run as the app runs it: started by its intent, fed by a device's GPS fixes,
 * alarms and activity results; the service's own clock (System.currentTimeMillis in its package)
 * follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fenronor.pd.service")
public class MobilityServiceTest {

	/**
	 * Used both as the component class name in request and, in request(SERVICE), as the action
	 * that starts the service.
	 */
	private static final String SERVICE = "fenronor.pd.service.MobilityService";
	private Application app;
	/**
	 * Stays null until pump sees the first MobilityService start, so a test that calls
	 * service.get() must have gone through send first.
	 */
	private ServiceController<MobilityService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These addresses are stored before the service is created, so it reads them when it
		// starts; statusString looks for the parking one in the status text.
		GeneralData prefs = GeneralData.getInstance(app);
		for (String key : new String[] { "hyperLocalServerAddr", "parkingServerAddr", "testServerAddr",
				"keepAliveServerAddr", "parkingLotsServerAddr", "trafficServerAddr" })
			prefs.setString(key, "127.0.0.1");
		// Sticky, so a receiver registered later by the service still gets this discharging status
		// when it registers.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Marks GPS as an enabled provider, so the service sees GPS as on when it checks.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Without this sensor, getDefaultSensor in shake would return null and no samples could be
		// sent.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private Intent request(String action) {
		// The explicit class name makes the start reach MobilityService whatever the action is,
		// and the service tells its commands apart by the action.
		return new Intent(action).setClassName(app, SERVICE);
	}

	/** Starts the service as the app's widgets do, then lets it run. */
	private void send(Intent intent) {
		app.startService(intent);
		pump();
	}

	/** Hands each start the app asked for to its service, as the system would. */
	private void pump() {
		// Capped at 100 rounds, so a service that keeps starting itself cannot loop forever; any
		// starts left over stay queued for the next pump.
		for (int n = 0; n < 100; n++) {
			// Idling first runs posted work, which may itself queue new starts before the queue is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null)
				return;
			String target = next.getComponent().getClassName();
			// A fresh ActivityRecognitionIntentService is built for each intent, and
			// onHandleIntent is called directly, so the result is handled before pump goes on.
			if (target.equals(ActivityRecognitionIntentService.class.getName()))
				Robolectric.buildService(ActivityRecognitionIntentService.class).create().get().onHandleIntent(next);
			else if (target.equals(SERVICE)) {
				// The controller is built with the first intent seen and reused afterwards. The
				// round counter n becomes the start id.
				if (service == null)
					service = Robolectric.buildService(MobilityService.class, next).create();
				service.withIntent(next).startCommand(0, n);
			}
		}
	}

	/** Lets time pass; the alarms the service set go off. */
	private void tick(int seconds) {
		// Every alarm still scheduled is delivered on each tick, whatever its trigger time,
		// through AlarmReceiver with the intent saved in its PendingIntent. pump then runs any
		// starts the receiver asked for.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		pump();
	}

	private void gps(double lat, float speed) {
		// Longitude defaults to 34.8, the value driveParkAndDepart expects back as the parking
		// event's Long.
		gps(lat, 34.8, speed);
	}

	private void gps(double lat, double lon, float speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setSpeed(speed);
		fix.setAccuracy(10);
		// Fix time and elapsed-realtime stamp both come from Robolectric's clock, so they follow
		// every advanceBy.
		fix.setTime(SystemClock.elapsedRealtime());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Each fix therefore also costs one second and fires the pending alarms.
		tick(1);
	}

	/** Sixteen seconds of accelerometer samples, five a second, swinging by the given force: 4 walks, 0.3 rides. */
	private void shake(float swing) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 80; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(200));
			// The four-step pattern gives z values 9.8+swing, 9.8, 9.8-swing, 9.8. For swing 4
			// that is 13.8, 9.8, 5.8, 9.8 m/s². Eighty samples at 200 ms make the sixteen seconds.
			// No alarms fire and pump is not run here.
			float z = 9.8f + swing * new float[] { 1, 0, -1, 0 }[i % 4];
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, z }).build());
		}
	}

	/** An activity result, sent to the PendingIntent the service gave the activity-recognition client. */
	private void activity(int type) throws Exception {
		PendingIntent callback = ActivityRecognition.ActivityRecognitionApi.getCallbackIntent();
		// Fails the test when the service has not yet asked for activity updates.
		assertNotNull("no activity updates requested", callback);
		// Each result holds a single activity of the given type at confidence 90.
		callback.send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
				new ActivityRecognitionResult(new DetectedActivity(type, 90))));
		pump();
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// Every broadcast sent since the test began is kept, in send order, so counts taken later
		// include earlier ones.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found.add(i);
		return found;
	}

	@Test
	public void startAndStop() {
		send(request(SERVICE));
		// The default of true makes a missing key fail the check, just as the opposite default
		// does after the stop.
		assertFalse(app.getSharedPreferences("SERVICE_STATE", 0).getBoolean("mServiceStopped", true));

		send(request("fenronor.pd.service.StopMobilityService"));
		assertTrue(app.getSharedPreferences("SERVICE_STATE", 0).getBoolean("mServiceStopped", false));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		service.destroy();
		// After destroy, no receiver from a fenronor class may remain registered for Bluetooth ACL
		// connections.
		for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)))
			assertFalse(r.getClass().getName().startsWith("fenronor"));
	}

	@Test
	public void statusString() {
		send(request(SERVICE));
		send(request("fenronor.pd.service.GET_STATUS_STRING"));
		List<Intent> answers = broadcasts("fenronor.pd.service.intent.STATUS_TEXT");
		assertEquals(1, answers.size());
		assertTrue(answers.get(0).getStringExtra("Status").contains("Parking Server Addr=127.0.0.1"));
	}

	/** The metres driven so far, as the status text shows them. */
	private long driven() {
		send(request("fenronor.pd.service.GET_STATUS_STRING"));
		List<Intent> answers = broadcasts("fenronor.pd.service.intent.STATUS_TEXT");
		// The last STATUS_TEXT broadcast is read, because earlier answers stay in the broadcast
		// list.
		Matcher m = Pattern.compile("driveDist=(\\d+)").matcher(answers.get(answers.size() - 1).getStringExtra("Status"));
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	@Test
	public void drivingDistanceCountsWestOfGreenwich() {
		send(request(SERVICE));
		// Mode 4 and the driving-distance switch are set the same way as in driveParkAndDepart.
		send(request("fenronor.pd.service.SET_WORKING_MODE").putExtra("mode", 4));
		send(request("fenronor.pd.service.SET_DRIVING_DISTANCE").putExtra("isOn", true));
		tick(70);
		for (int i = 0; i < 12; i++)
			gps(-34.6 + i * 0.0003, -58.4, 15f);
		long before = driven();
		// six more fixes, 200 m north
		for (int i = 12; i < 18; i++)
			gps(-34.6 + i * 0.0003, -58.4, 15f);
		assertTrue(driven() - before > 100);
	}

	@Test
	public void parkingStatisticsKnowTheSameSpotAndKeepTen() {
		ParkingDB spots = new ParkingDB(app);
		// at 32.0013 the cosine sum of a spot with itself rounds above 1
		spots.enterParking(32.0013f, 34.8f);
		spots.exitParking();
		spots.enterParking(32.0013f, 34.8f);
		// Re-entering the identical spot must not add a place.
		assertEquals(1, spots.mParkingPlaceCounter);
		for (int i = 1; i < 10; i++)
			spots.enterParking(32.0013f + i * 0.02f, 34.8f);
		assertEquals(10, spots.mParkingPlaceCounter);
	}

	@Test
	public void statusTextWithALineBreakLoadsBack() {
		UIData shown = new UIData();
		// The text carries a line break, and the address value carries an '=', both of which must
		// survive saveToString and loadFromString.
		shown.setDebugText("GPS lost\nretrying");
		shown.setTestServerAddr("Crash Server Addr=127.0.0.1");
		UIData loaded = new UIData();
		loaded.loadFromString(shown.saveToString());
		assertEquals("GPS lost\nretrying", loaded.getDebugText());
		assertEquals("Crash Server Addr=127.0.0.1", loaded.getTestServerAddr());
	}

	@Test
	public void driveParkAndDepart() throws Exception {
		send(request(SERVICE));
		send(request("fenronor.pd.service.SET_WORKING_MODE").putExtra("mode", 4));
		send(request("fenronor.pd.service.SET_DRIVING_DISTANCE").putExtra("isOn", true));
		// Reminder hours 0 to 23 cover any hour the test clock happens to show.
		send(request("fenronor.pd.service.SET_PARKING_REMINDER").putExtra("ShowBabyNotification", true)
				.putExtra("SnoozeBaby", true).putExtra("start_hour", 0).putExtra("end_hour", 23));

		// another app's GPS shows a drive: the service listens in and follows it
		tick(70);
		for (int i = 0; i < 12; i++)
			gps(32.0 + i * 0.0003, 15f);
		assertEquals(1, broadcasts("fenronor.pd.service.intent.DRIVING_EVENT").size());

		activity(DetectedActivity.IN_VEHICLE);

		// the car stops and the user walks away
		for (int i = 0; i < 7; i++) {
			shake(4);
			// 32.0036 is one more 0.0003° step past the last driving fix. Each round takes 16 s of
			// shaking plus a 1 s fix, so seven rounds take about 119 s.
			gps(32.0036, 0f);
		}
		assertTrue(broadcasts("fenronor.pd.service.intent.PARKING_EVENT").isEmpty());
		// Time passes here without tick, so no alarms fire before the STILL result arrives.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
		activity(DetectedActivity.STILL);
		List<Intent> parked = broadcasts("fenronor.pd.service.intent.PARKING_EVENT");
		assertEquals(1, parked.size());
		assertEquals(32.0036, parked.get(0).getDoubleExtra("Lat", 0), 1e-5);
		assertEquals(34.8, parked.get(0).getDoubleExtra("Long", 0), 1e-5);
		// driving distance was asked for: the metres driven since GPS showed the drive
		assertTrue(parked.get(0).getLongExtra("DriveDistance", 0) > 100);
		// the algorithm state it reloads on the next start was saved
		assertEquals(5, GeneralData.getInstance(app).getInt("dataStateVarsParkingStored", -1000));
		// the app's own receiver, registered in its manifest, keeps the spot
		assertEquals(32.0036f, app.getSharedPreferences("Configuracion", 0).getFloat("PARKING_EVENT_LAT", 0), 1e-4f);

		// the baby reminder comes back every 30 s until its notification is pressed
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 5 is the reminder. Pressing it runs its content intent, and pump
		// delivers any start that causes.
		shadowOf(notifications).getNotification(5).contentIntent.send();
		pump();
		notifications.cancelAll();
		// 31 s is longer than the 30 s repeat, so a reminder still running would have posted id 5
		// again.
		tick(31);
		assertNull(shadowOf(notifications).getNotification(5));

		send(request("fenronor.pd.service.GET_PARKING_UPDATE"));
		// Index 0 is safe because no earlier PARKING_UPDATE or CURRENT_LOCATION broadcast exists
		// in this test.
		assertEquals(32.0036, broadcasts("fenronor.pd.service.intent.PARKING_UPDATE").get(0).getDoubleExtra("Lat", 0), 1e-5);
		send(request("fenronor.pd.service.GET_CURRENT_LOCATION"));
		assertEquals(32.0036, broadcasts("fenronor.pd.service.intent.CURRENT_LOCATION").get(0).getDoubleExtra("Lat", 0), 1e-5);

		// driving resumes
		shake(0.3f);
		// A 15 m/s fix at the parked spot, after low-swing shaking, comes before the waiting
		// period and the northward fixes.
		gps(32.0036, 15f);
		tick(70);
		for (int i = 0; i < 12; i++)
			gps(32.0036 + i * 0.0003, 15f);
		// Exactly one departure, and it reports the parked latitude, not the latitude of a later
		// fix.
		assertEquals(1, broadcasts("fenronor.pd.service.intent.DEPART_EVENT").size());
		assertEquals(32.0036, broadcasts("fenronor.pd.service.intent.DEPART_EVENT").get(0).getDoubleExtra("Lat", 0), 1e-5);

	}
}
