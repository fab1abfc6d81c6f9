/*
 * Drives MobilityService through the intents it handles, on Robolectric with the main looper and
 * the system clock under the test's control, and checks its broadcasts, notifications, started
 * activities and what the local parking server receives. Every server address in GeneralData is
 * pointed at the local server's port before the service is created, and the loop helper then
 * delivers the starts the service asks for itself. Simulated GPS fixes, battery broadcasts and the
 * wake-up alarm feed parking detection, location alerts and speed-camera checks. Results that
 * arrive asynchronously are polled with short real sleeps.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import fenronor.pd.service.camera.SpeedControl;
import fenronor.pd.service.data.GeneralData;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.destination.DestinationHistogram;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.ParkingLot;
import fenronor.pd.service.util.RTParkingSpot;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ParkingServer;
import server.StubServer;

/**
 * The parking service's jobs through its own intents, against the parking servers' stand-in.
 * The service's own classes run on the test's clock, so a parking lasts minutes without waiting.
 */
@RunWith(RobolectricTestRunner.class)
@DoNotInstrument
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = {"org.apache.http.impl.client", "fenronor.pd.service."})
public class MobilityServiceRequestsTest {
	// The parked car's position: driveAndPark ends here, and the server reports are compared
	// against it scaled by 1E6.
	static final double CAR_LAT = 32.0716, CAR_LON = 34.78;
	// Shared by all tests and started once; @Before empties the report and log lists so each test
	// sees only its own traffic.
	static StubServer server;
	static ParkingServer parking;
	Application app;
	LocationManager lm;
	// Built anew in each @Before, with its first start command already delivered.
	ServiceController<MobilityService> service;

	@BeforeClass public static void startServer() throws Exception {
		server = StubServer.startAsProxy();
		parking = server.parking;
	}

	@AfterClass public static void stopServer() { server.stop(); }

	@Before public void start() {
		app = RuntimeEnvironment.getApplication();
		parking.reports.clear();
		parking.logLines.clear();
		// Location permissions are granted before the service is created, so its location requests
		// are not refused.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		GeneralData g = GeneralData.getInstance(app);
		for (String k : new String[] {"hyperLocalServerAddr", "parkingServerAddr", "testServerAddr", "keepAliveServerAddr",
				"parkingLotsServerAddr", "trafficServerAddr"})
			g.setString(k, "127.0.0.1:" + server.port());
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		// The service starts on the charger; driveAndPark switches the status to discharging once
		// the car stops.
		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		// Start id 1; send uses 2 and loop uses 3, while the intent carries what matters.
		service = Robolectric.buildService(MobilityService.class, new Intent("fenronor.pd.service.MobilityService")).create().startCommand(0, 1);
		loop();
	}

	/** The device's battery state, as its sticky broadcast. */
	void battery(int status) {
		// Sent as a sticky broadcast, so a receiver registered later still gets the latest status.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	// Delivers the intent as a new start command, then runs loop so any starts the service
	// requests in turn are handled too.
	void send(Intent i) {
		service.withIntent(i).startCommand(0, 2);
		loop();
	}

	/** Hands the service every start it asked for (its main loop wakes itself this way) until none is left. */
	void loop() {
		// Capped at 100 rounds so a service that keeps restarting itself cannot hang the test.
		for (int n = 0; n < 100; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(app).getNextStartedService();
			if (i == null) return;
			// Only starts aimed at MobilityService are delivered; any other queued start is taken
			// off the queue and dropped.
			if (MobilityService.class.getName().equals(i.getComponent().getClassName())) service.withIntent(i).startCommand(0, 3);
		}
	}

	/** The service's wake-up alarm goes off. */
	void alarm() {
		// Calls the receiver directly, as the alarm would, with an empty intent.
		new AlarmReceiver().onReceive(app, new Intent());
		loop();
	}

	/** A GPS fix one second after the last, then the wake-up alarm. */
	void fix(double lat, double lon, float speed, float bearing) {
		// Advancing the clock first gives each fix a time one second later than the previous fix,
		// read from the moved clock below.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		loop();
		alarm();
	}

	void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about 5 s in all, running loop between checks; the final
		// assertion fails the test if the condition never held.
		for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
			Thread.sleep(25);
			loop();
		}
		assertTrue(done.getAsBoolean());
	}

	Intent broadcast(String action) throws InterruptedException {
		List<Intent> found = new ArrayList<>();
		await(() -> {
			// Each match is inserted at index 0, so after a scan the latest matching broadcast
			// comes first and get(0) returns it.
			for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found.add(0, i);
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Drives north on the charger, stops at the car's spot, unplugs and stays past the parking times. */
	void driveAndPark() {
		// Sixteen fixes heading 0 at 16 m/s, each 0.00015 degree of latitude (about 17 m) further
		// north: i = 16 starts 0.0024 south of the car and i = 1 ends 0.00015 south.
		for (int i = 16; i > 0; i--) fix(CAR_LAT - i * 0.00015, CAR_LON, 16, 0);
		// The battery stops charging only once the drive is over, just before the car stands
		// still.
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		for (int i = 0; i < 6; i++) fix(CAR_LAT, CAR_LON, 0, 0);
		// A 16-minute jump with no fixes, so the stay at the spot lasts longer than 16 minutes.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
		for (int i = 0; i < 3; i++) fix(CAR_LAT, CAR_LON, 0, 0);
	}

	Map<String, String> lastReport(String key, String value) {
		synchronized (parking.reports) {
			// Scans from the newest report back, under the list's lock, so the latest report whose
			// key holds the value wins; null when none does.
			for (int i = parking.reports.size() - 1; i >= 0; i--) if (value.equals(parking.reports.get(i).get(key))) return parking.reports.get(i);
		}
		return null;
	}

	@Test public void parkingIsReportedWithTheSpotAndKeepAliveRepliesSetTheService() throws Exception {
		driveAndPark();
		Intent park = broadcast("fenronor.pd.service.intent.PARKING_EVENT");
		assertEquals(CAR_LAT, park.getDoubleExtra("Lat", 0), 1e-6);
		await(() -> lastReport("type", "Parked") != null);
		Map<String, String> r = lastReport("type", "Parked");
		// The server gets microdegrees: 32.0716 times 1E6 is 32071600, with a tolerance of 1 for
		// the rounding of the cast.
		assertEquals((int) (CAR_LAT * 1E6), Integer.parseInt(r.get("lat")), 1);
		assertEquals((int) (CAR_LON * 1E6), Integer.parseInt(r.get("long")), 1);
		assertTrue(r.containsKey("stillInterval") && r.containsKey("moveInterval"));

		// The next keep-alive reply carries these values; the test-server name contains a
		// non-ASCII character and must come back unchanged.
		parking.keepAlive.put("reportInterval", "45");
		parking.keepAlive.put("heavyProcessInterval", "7");
		parking.keepAlive.put("testServer", "crash.bücher.example");
		send(new Intent("fenronor.pd.service.SEND_KEEP_ALIVE"));
		GeneralData g = GeneralData.getInstance(app);
		await(() -> g.getLong("mReportInterval", 0) == 45);
		assertEquals(7, g.getInt("heavyProcessInterval", 0));
		// The keep-alive address must stay as set in @Before, since the reply does not carry it.
		assertEquals("127.0.0.1:" + server.port(), g.getString("keepAliveServerAddr", ""));
		assertEquals("crash.bücher.example", g.getString("testServerAddr", ""));
		// The server outlives this test, so the shared reply fields are reset here, with
		// "testServer" set to null.
		parking.keepAlive.put("reportInterval", "0");
		parking.keepAlive.put("heavyProcessInterval", "4");
		parking.keepAlive.put("testServer", null);
	}

	@Test public void walkingTimeComesFromTheRouteService() throws Exception {
		// 0.01 degree of latitude is about 1112 m; at 5 km/h, 1.389 m/s, that takes about 800.6 s,
		// which the expected 801 rounds up.
		send(new Intent("fenronor.pd.service.GET_WALKING_TIME").putExtra("fromLat", 32.08).putExtra("fromLon", 34.78)
				.putExtra("toLat", 32.09).putExtra("toLon", 34.78));
		// 1112 m at 5 km/h
		assertEquals(801, broadcast("fenronor.pd.service.intent.WALKING_TIME").getIntExtra("travelTime", 0));
	}

	@Test public void locationAlertFiresOnEnterAndExitUntilRemoved() throws Exception {
		// An alert of radius 100 m around 32.1, 34.8 with id 7, reporting both entering and
		// leaving.
		send(new Intent("fenronor.pd.service.ADD_LOCATION_ALERT").putExtra("latitude", 32.1).putExtra("longitude", 34.8)
				.putExtra("radius", 100L).putExtra("id", 7L).putExtra("enter", true).putExtra("exit", true));
		// 0.0005 degree of longitude at this latitude is about 47 m, inside the radius; each
		// position is sent as two fixes.
		fix(32.1, 34.8005, 1, 0);
		fix(32.1, 34.8005, 1, 0);
		Intent enter = broadcast("fenronor.pd.service.intent.LOCATION_ALERT");
		assertTrue(enter.getBooleanExtra("enter", false));
		assertEquals(7L, enter.getLongExtra("id", 0));
		// 0.01 degree of latitude north, about 1.1 km, well outside the radius.
		fix(32.11, 34.8, 1, 0);
		fix(32.11, 34.8, 1, 0);
		await(() -> {
			Intent last = null;
			// Keeps the last alert broadcast; the wait ends once that one has "exit" set.
			for (Intent i : shadowOf(app).getBroadcastIntents()) if ("fenronor.pd.service.intent.LOCATION_ALERT".equals(i.getAction())) last = i;
			return last.getBooleanExtra("exit", false);
		});
		send(new Intent("fenronor.pd.service.REMOVE_LOCATION_ALERT").putExtra("id", 7L));
		// Counting broadcasts before the next fix lets the loop below check only those sent after
		// the removal.
		int before = shadowOf(app).getBroadcastIntents().size();
		fix(32.1, 34.8005, 1, 0);
		for (Intent i : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size()))
			assertFalse("fenronor.pd.service.intent.LOCATION_ALERT".equals(i.getAction()));
		// network updates outlast the alert by ten minutes, but not the service
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		service.destroy();
		// Destroying the service must remove the network listener, even though the ten minutes
		// after the alert have not passed.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test public void parkingLotsAndSpotsComeFromWhatTheServerHolds() throws Exception {
		// Bounds from 32.0 to 32.08 north and 34.7 to 34.8 east.
		send(new Intent("fenronor.pd.service.GET_PARKING_LOTS").putExtra("lat1", 32.0).putExtra("lat2", 32.08)
				.putExtra("lon1", 34.7).putExtra("lon2", 34.8));
		ArrayList<ParkingLot> lots = broadcast("fenronor.pd.service.intent.PARKING_LOTS").getParcelableArrayListExtra("Lots");
		assertEquals(1, lots.size()); // Station; Central lies north of the bounds
		// mName is read by reflection from the lot that came through the broadcast.
		assertEquals("Station", ReflectionHelpers.getField(lots.get(0), "mName"));

		// names with accents, in a reply longer than 256 bytes
		parking.lots.add(new String[] {"48.8530", "2.3499", "Châtelet", "public", "paved"});
		parking.lots.add(new String[] {"48.8462", "2.3447", "Hôtel de Ville", "public", "asphalt"});
		parking.lots.add(new String[] {"48.8566", "2.3522", "Porte Dorée", "public", "paved"});
		// Clears earlier broadcasts so broadcast() can only find the reply to this second request.
		shadowOf(app).clearBroadcastIntents();
		send(new Intent("fenronor.pd.service.GET_PARKING_LOTS").putExtra("lat1", 48.84).putExtra("lat2", 48.86)
				.putExtra("lon1", 2.34).putExtra("lon2", 2.36));
		lots = broadcast("fenronor.pd.service.intent.PARKING_LOTS").getParcelableArrayListExtra("Lots");
		// Trims the shared lot list back to its first three rows before asserting, so a failing
		// assertion below still leaves the list trimmed.
		parking.lots.subList(3, parking.lots.size()).clear();
		assertEquals(3, lots.size());
		assertEquals("Châtelet", ReflectionHelpers.getField(lots.get(0), "mName"));
		assertEquals("Hôtel de Ville", ReflectionHelpers.getField(lots.get(1), "mName"));
		assertEquals("Porte Dorée", ReflectionHelpers.getField(lots.get(2), "mName"));

		// another driver's Parked report, as the server keeps it
		Map<String, String> other = new HashMap<>();
		other.put("type", "Parked");
		// Microdegrees as strings: 40417100 is 40.4171 and -3703900 is -3.7039; unixTime lies ten
		// minutes before the test clock.
		other.put("lat", "40417100");
		other.put("long", "-3703900");
		other.put("radius", "9");
		other.put("unixTime", String.valueOf(System.currentTimeMillis() / 1000 - 600));
		parking.reports.add(other);
		// The request is centred a few metres from that report, at 40.417, -3.704.
		send(new Intent("fenronor.pd.service.GET_PARKING_SPOTS").putExtra("lat", 40.417).putExtra("lon", -3.704).putExtra("APIKEY", "k"));
		ArrayList<RTParkingSpot> spots = broadcast("fenronor.pd.service.intent.RT_PARKING_SPOTS").getParcelableArrayListExtra("Spots");
		assertEquals(1, spots.size());
		assertEquals(40.4171, spots.get(0).getLat(), 1e-6);
	}

	@Test public void navigateToCarShowsNoParkingThenWalksToTheParkedCar() throws Exception {
		// With no parking stored yet, NavigateToCar is expected to open NoParkingMessage.
		Robolectric.buildActivity(NavigateToCar.class).create();
		loop();
		Intent none = shadowOf(app).getNextStartedActivity();
		while (none != null && none.getComponent() == null) none = shadowOf(app).getNextStartedActivity();
		assertEquals(NoParkingMessage.class.getName(), none.getComponent().getClassName());

		driveAndPark();
		broadcast("fenronor.pd.service.intent.PARKING_EVENT");
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(NavigateToCar.class).create();
		loop();
		Intent walk = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, walk.getAction());
		// The navigation URI must carry the parked spot and walking mode; the pattern allows extra
		// digits after 32.0716 and 34.78.
		assertTrue(walk.getData().toString(), walk.getData().toString().matches("google\\.navigation:q=32\\.0716\\d*,34\\.78\\d*&mode=w"));
	}

	@Test public void startActivityAcceptStartsTheService() {
		Robolectric.buildActivity(StartActivity.class).create();
		// Clears starts made during create, so the next started service is the one the accept
		// button makes.
		shadowOf(app).clearStartedServices();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MobilityService.class.getName(), started.getComponent().getClassName());
		Intent shortcut = null;
		// Keeps the last shortcut broadcast; the intent it installs must open NavigateToCar.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) shortcut = i;
		assertEquals(NavigateToCar.class.getName(),
				((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
	}

	@Test public void speedCameraAheadOverItsLimitRaisesTheAlert() throws Exception {
		// Switches the camera alerts on with the camera list from the named file.
		send(new Intent("fenronor.pd.service.ACTIVATE_SPEEDCAM").putExtra("isOn", true).putExtra("fileName", "speedcams.csv"));
		// northwards at 20 m/s (72 km/h) towards the 50 km/h camera at 32.0853, 34.7818
		for (int i = 12; i > 0; i--) fix(32.0853 - i * 0.0003, 34.7818, 20, 0);
		// The alert is detected through the line the server logs, read under the list's lock.
		await(() -> {
			synchronized (parking.logLines) {
				for (String s : parking.logLines) if (s.contains("type=SpeedCam: Lat=")) return true;
			}
			return false;
		});
		assertNotNull(ShadowToast.getLatestToast());
	}

	@Test public void speedCameraAlertsOnlyAsItsFlagsAsk() {
		// Built directly, without the service, on the same camera file.
		SpeedControl control = new SpeedControl(app, "speedcams.csv");
		// Only the audio flag is set, so checkAlert may report the camera but must not show a
		// toast.
		control.setAlerts(SpeedControl.AUDIO_ALERT_FLAG);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // SpeedControl shows no toast in the clock's first 4 s
		// 220 m south of the 50 km/h camera at 32.0853, 34.7818, northwards at 20 m/s
		assertTrue(control.checkAlert(app, 34.7818, 32.0833, 20, 0, false));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test public void parkingNearAStoredDestinationCountsThere() {
		DestinationCalc calc = DestinationCalc.getInstance("u", app);
		// All three events share this Monday 9:30 timestamp.
		Timestamp monday = Timestamp.valueOf("2026-12-14 09:30:00");
		// the same spot twice (at 32.0714 its cosine sum with itself rounds above 1), then 45 m north
		calc.addParkingEvent(32071400, 34780000, monday, app);
		calc.addParkingEvent(32071400, 34780000, monday, app);
		calc.addParkingEvent(32071800, 34780000, monday, app);
		// Asked at the first spot: a sum of 3 means the event 45 m north was counted into the same
		// destination.
		DestinationHistogram spot = DestinationPersistency.getInstance(app).getDestinationHistogramFor(32.0714, 34.78);
		assertEquals(3, spot.histogramSum());
		assertEquals(3, spot.histogramWeekDaySum(9, 9));
	}

	@Test public void destinationListOpensTheChosenNavigation() throws Exception {
		// DEBUG_DESTINATION stays off, so the service predicts no places and posts no list
		send(new Intent("fenronor.pd.service.LAUNCH_GOOGLE_NAV").putExtra("isOn", true));
		send(new Intent("fenronor.pd.service.DEBUG_PREDICTION"));
		// Gives the service's background work time to finish before the looper runs again.
		Thread.sleep(200);
		loop();
		// No notification with id 3 may be posted while no places are predicted.
		assertNull(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));

		// the list the notification opens
		Intent list = new Intent(app, NavigateActivity.class).putExtra("commands", new String[] {"google.navigation:q=32.1,34.8&mode=d"})
				.putExtra("address", new String[] {"Dizengoff 50"}).putExtra("actions", new String[] {Intent.ACTION_VIEW})
				.putExtra("debug", new String[] {"Popular destination"}).putExtra("time", System.currentTimeMillis());
		// Created and made visible so the list view has its adapter and can take a click.
		NavigateActivity a = Robolectric.buildActivity(NavigateActivity.class, list).create().visible().get();
		assertEquals("Dizengoff 50", a.getListView().getAdapter().getItem(0));
		// Clicking the only row must start its command, finish the activity and leave the chosen
		// address in the server's log.
		shadowOf(a.getListView()).performItemClick(0);
		assertEquals("google.navigation:q=32.1,34.8&mode=d", shadowOf(app).getNextStartedActivity().getData().toString());
		assertTrue(a.isFinishing());
		await(() -> {
			synchronized (parking.logLines) {
				for (String s : parking.logLines) if (s.contains("DebugPrediction UserSelectedDestination Dizengoff 50")) return true;
			}
			return false;
		});
	}
}
