/*
 * Robolectric tests that write rows into the RADARES table of System.tsi, start Aproservice, feed
 * GPS fixes heading north along one meridian towards the row's point, and check the activities it
 * opens, the sounds it creates and its HUD broadcasts. setUp empties the table, opens the
 * database, grants fine location, turns licensing off and records every MediaPlayer shadow in
 * sonados; tearDown destroys the service and turns licensing back on. fix moves a private clock,
 * hora, used as the fix time, and then idles the main looper for one second. abierta takes the
 * next started activity off the queue and builds it, so each call consumes exactly one start.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.EvvaLio.CryptoBase64;
import com.EvvaLio.CryptoTripleDES;
import com.EvvaLio.CryptoUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives towards RADARES points written into /apro4and/System.tsi and follows Aproservice's screens. */
@RunWith(RobolectricTestRunner.class)
public class AproserviceTest {
	/**
	 * M is degrees of latitude per metre, so 300 m is 300/111195 ≈ 0.0026980°. Every point sits at
	 * LAT, LON.
	 */
	private static final double LAT = 40.0, LON = -3.0, M = 1 / 111195.0;
	private Application app;
	private SQLiteDatabase db;
	private ServiceController<Aproservice> servicio;
	private final List<ShadowMediaPlayer> sonados = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Milliseconds. It is raised by each fix and never reset within a test.
	 */
	private long hora = 1000000;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CryptoUtils.DisableLicensing();
		// Any data source reports a 100 ms duration with no preparation delay, so players can
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> sonados.add(shadow));
		TestData.emptyRadares();
		db = SQLiteDatabase.openOrCreateDatabase(TestData.file("System.tsi"), null);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// This static field is reset because tunnelShowsCountdown expects it to read 1.
		Aproservice.descargandoDB = 0;
	}

	@After
	public void tearDown() {
		if (servicio != null) servicio.destroy();
		db.close();
		CryptoUtils.EnableLicensing();
	}

	/** A row as importar writes it: RUMBO and VEL in TripleDES + Base64 under ED's passwords. */
	private void punto(int tipo, int vel, String carretera, double latdst, int rumbo) throws Exception {
		// When latdst is 0, LONDST is 0 too. Otherwise the section ends due north at LON. RUMBO
		// and VEL are stored encrypted, so the service must decrypt them with the same passwords.
		db.execSQL("INSERT INTO RADARES (LATITUD, LONGITUD, TIPO, RUMBO, VEL, ESPECIAL, CARRETERA, LATDST, LONDST) VALUES (?,?,?,?,?,'N',?,?,?)",
				new Object[] { LAT, LON, tipo, cifrar(TestData.ED * 3 + 17, String.valueOf(rumbo)), cifrar(TestData.ED * 3 + 5, String.valueOf(vel)), carretera,
						latdst, latdst == 0 ? 0 : LON });
	}

	private void arrancar() {
		servicio = Robolectric.buildService(Aproservice.class, new Intent().setClassName(app, Aproservice.class.getName()))
				.create().startCommand(0, 1);
	}

	private static String cifrar(int pass, String texto) throws Exception {
		CryptoTripleDES tdes = new CryptoTripleDES();
		tdes.DeriveKeyFromPassword(String.valueOf(pass), null, 1);
		tdes.encryptText(texto);
		// The TripleDES result is stored as Base64 text.
		return new CryptoBase64().encrypt(tdes.getResult());
	}

	/** A GPS fix heading north, metres from the point (negative: before it), after segundos. */
	private void fix(double metros, int kmh, int segundos) {
		hora += segundos * 1000L;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// For example, fix(-300, 100, 0) gives latitude 40 - 0.002698 = 39.997302, a speed of
		// 27.78 m/s, and leaves hora unchanged.
		l.setLatitude(LAT + metros * M);
		l.setLongitude(LON);
		l.setBearing(0);
		l.setSpeed(kmh / 3.6f);
		l.setTime(hora);
		// The elapsed-realtime stamp follows hora, in nanoseconds, so both clocks agree.
		l.setElapsedRealtimeNanos(hora * 1000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private <T extends Activity> T abierta(Class<T> pantalla) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull(pantalla.getSimpleName() + " not opened", i);
		assertEquals(pantalla.getName(), i.getComponent().getClassName());
		// setup runs the activity through create, start and resume with the intent the service
		// sent.
		return Robolectric.buildActivity(pantalla, i).setup().get();
	}

	private Intent ultimo(String accion) {
		List<Intent> l = shadowOf(app).getBroadcastIntents();
		for (int k = l.size() - 1; k >= 0; k--)
			if (accion.equals(l.get(k).getAction())) return l.get(k);
		return null;
	}

	/** Drives past the point at 100 km/h, its Alertanormal open on the way. */
	private void pasar() {
		// 250 m in 9 s matches 100 km/h. The last fix puts the car 20 m past the point.
		fix(-300, 100, 0);
		abierta(Alertanormal.class);
		fix(-50, 100, 9);
		fix(20, 100, 2);
	}

	@Test
	public void fixedRadarAheadOpensAlertanormalWarnsAndClosesOncePassed() throws Exception {
		// A heading of 360 matches the fixes' bearing of 0, all heading north.
		punto(1, 50, "A-1", 0, 360);
		arrancar();
		fix(-900, 40, 0);
		Alertanormal alerta = abierta(Alertanormal.class);
		TextView distancia = alerta.findViewById(R.id.alerta_distancia_num);
		fix(-600, 40, 20);
		// After 300 m more the distance shown must have dropped.
		int antes = Integer.parseInt(distancia.getText().toString());
		fix(-300, 40, 20);
		assertTrue(Integer.parseInt(distancia.getText().toString()) < antes);
		assertEquals("50", ((TextView) alerta.findViewById(R.id.alerta_senal_limite)).getText().toString());
		assertEquals("A-1", ((TextView) alerta.findViewById(R.id.alerta_carretera)).getText().toString());
		// At least one warn0 player must have left the INITIALIZED state, that is, been prepared
		// or played.
		assertTrue(sonados.stream().anyMatch(s -> s.getSourceResId() == R.raw.warn0 && s.getState() != ShadowMediaPlayer.State.INITIALIZED));

		// 80 km/h against a limit of 50 turns the speed red and opens Overspeed.
		fix(-150, 80, 10);
		assertEquals(Color.RED, ((TextView) alerta.findViewById(R.id.alerta_velocidad)).getCurrentTextColor());
		Overspeed ovs = abierta(Overspeed.class);
		assertEquals("50", ((TextView) ovs.findViewById(R.id.overspeed_boton)).getText().toString());

		fix(-50, 40, 5);
		// Passing the point closes both screens.
		fix(30, 40, 5);
		assertTrue(alerta.isFinishing());
		assertTrue(ovs.isFinishing());
	}

	@Test
	public void hudHearsSpeedLimitAndDistance() throws Exception {
		punto(1, 90, "", 0, 360);
		arrancar();
		fix(-400, 72, 0);
		Intent hud = ultimo("tsi.apro.apro4android.SERVICE_BROADCAST_HUD");
		assertEquals("72", hud.getStringExtra("vel"));
		assertEquals("90", hud.getStringExtra("limite"));
		// The distance may be off by up to 2 m from the 400 m set by the fix.
		assertEquals(400, Integer.parseInt(hud.getStringExtra("distancia")), 2);
	}

	@Test
	public void headingFiltersUnlessTheLicenceRefusesIt() throws Exception {
		// A heading of 180 is opposite the northbound fixes. With licensing off no alert opens;
		// with it on, the next fix opens Alertanormal and the HUD limit reads 0.
		punto(1, 90, "", 0, 180);
		arrancar();
		fix(-400, 72, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
		CryptoUtils.EnableLicensing();
		fix(-300, 72, 5);
		CryptoUtils.DisableLicensing();
		abierta(Alertanormal.class);
		assertEquals("0", ultimo("tsi.apro.apro4android.SERVICE_BROADCAST_HUD").getStringExtra("limite"));
	}

	/**
	 * Launcher, main menu, its row 0 and a fix near a radar, as the host runs them (apro4android is singleTask, so
	 * the open one gets row 0's intent): exactly one Alertanormal opens.
	 */
	private void unaAlerta(boolean fondo) throws Exception {
		punto(1, 90, "", 0, 360);
		// fondo chooses between background mode, where the service alerts, and standard mode,
		// where apro4android does.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("config_iniciales_background", fondo).commit();
		ActivityController<apro4android> lanzada = Robolectric.buildActivity(apro4android.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		ListView menu = abierta(Lista_opciones_principales.class).getListView();
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		if (fondo) {
			// In background mode, row 0 queues a service start, which is run here.
			servicio = Robolectric.buildService(Aproservice.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		} else {
			Intent fila = shadowOf(app).getNextStartedActivity();
			assertEquals(apro4android.class.getName(), fila.getComponent().getClassName());
			// The manifest's launch mode decides whether the running activity gets row 0's intent
			// or a new instance is built, as the system would do.
			if (app.getPackageManager().getActivityInfo(fila.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) lanzada.newIntent(fila);
			else Robolectric.buildActivity(apro4android.class, fila).setup();
		}
		fix(-400, 72, 0);
		abierta(Alertanormal.class);
		// A second Alertanormal start would remain queued and fail this check.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void standardModeAlertsOnceFromApro4android() throws Exception {
		unaAlerta(false);
	}

	@Test
	public void backgroundModeAlertsFromAproserviceAlone() throws Exception {
		unaAlerta(true);
	}

	@Test
	public void averageSpeedSectionShowsRunningAverage() throws Exception {
		// Type 3 with a section end 2000 m north of the point.
		punto(3, 100, "M-30", LAT + 2000 * M, 360);
		arrancar();
		pasar();
		Tramocontrolado tramo = abierta(Tramocontrolado.class);
		// After 1020 m past the point, the running average must read 120 and show red against the
		// 100 limit.
		fix(1020, 120, 30);
		assertEquals("120", ((TextView) tramo.findViewById(R.id.tramo_velocidad_media)).getText().toString());
		assertEquals(Color.RED, ((TextView) tramo.findViewById(R.id.tramo_velocidad_media)).getCurrentTextColor());
		assertEquals("100", ((TextView) tramo.findViewById(R.id.tramo_senal)).getText().toString());
		// Reaching the section end closes the screen.
		fix(2000, 120, 30);
		assertTrue(tramo.isFinishing());
	}

	@Test
	public void tunnelShowsCountdown() throws Exception {
		// Type 10 with its end 2500 m north; the road name is shown on the tunnel screen.
		punto(10, 120, "Tunel", LAT + 2500 * M, 360);
		arrancar();
		pasar();
		Tramotunel2 tunel = abierta(Tramotunel2.class);
		assertEquals("1:20", ((TextView) tunel.findViewById(R.id.TramoTunelObjetivo)).getText().toString());
		assertEquals("Tunel", ((TextView) tunel.findViewById(R.id.TramoTunelCarretera)).getText().toString());
		// Besides the countdown, reaching the tunnel also sets descargandoDB from 0 to 1.
		assertEquals(1, Aproservice.descargandoDB);
	}
}
