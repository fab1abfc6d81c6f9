package tsi.apro.alertpro4android;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.EvvaLio.CryptoBase64;
import com.EvvaLio.CryptoTripleDES;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Alerting in the background: while it runs, each GPS fix is checked against the RADARES points
 * ahead (see Alerta, which apro4android runs too while it is open).
 */
public class Aproservice extends Service {

	private static final String TAG = "Aproservice->";
	/**
	 * While not 0 the points are not read: set while Tramotunel2 counts a tunnel down (no GPS
	 * inside); its end sets it back to 0, as does its 602220 answer.
	 */
	static int descargandoDB = 0;
	/** Last fix, put on the widget's mark buttons. */
	static Location Posicion;

	private Alerta alerta;

	@Override
	public void onCreate() {
		super.onCreate();
		alerta = new Alerta(this);
		alerta.iniciar();
	}

	@Override
	public void onDestroy() {
		alerta.parar();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static PendingIntent Pendiente(Context c, Class<?> servicio, String accion, int codigo, Location l) {
		Intent i = new Intent(c, servicio).setAction(accion);
		if (l != null) {
			i.putExtra(AproWidgetService2.MARCAR_LATITUD, l.getLatitude());
			i.putExtra(AproWidgetService2.MARCAR_LONGITUD, l.getLongitude());
			i.putExtra(AproWidgetService2.MARCAR_RUMBO, l.getBearing());
		}
		return PendingIntent.getService(c, codigo, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void Actualiza_Pending_Intents_Widget(RemoteViews views, Context context) {
		views.setOnClickPendingIntent(R.id.widgetBtn, Pendiente(context, AproWidgetService.class, AproWidgetService.ARRANCASERVICIO, 10, null));
	}

	public static void Actualiza_Pending_Intents_Widget1(RemoteViews views, Context context) {
		views.setOnClickPendingIntent(R.id.widgetBtn, Pendiente(context, AproWidgetService1.class, AproWidgetService1.ARRANCASERVICIO, 20, null));
		views.setOnClickPendingIntent(R.id.widgetBtn2, Pendiente(context, AproWidgetService1.class, AproWidgetService1.AUTOARRANQUE, 21, null));
		views.setOnClickPendingIntent(R.id.widgetBtn3, Pendiente(context, AproWidgetService1.class, AproWidgetService1.AUTOARRANQUE_NAVEGADOR, 22, null));
	}

	/**
	 * The mark buttons carry the last fix. FLAG_UPDATE_CURRENT replaces the extras of the intents
	 * the widget already holds, so calling this again on each fix keeps them current.
	 */
	public static void Actualiza_Pending_Intents_Widget2(RemoteViews views, Context context) {
		views.setOnClickPendingIntent(R.id.widgetBtn_wd2, Pendiente(context, AproWidgetService2.class, AproWidgetService2.ARRANCASERVICIO, 30, null));
		views.setOnClickPendingIntent(R.id.widgetBtn2_wd2, Pendiente(context, AproWidgetService2.class, AproWidgetService2.AUTOARRANQUE, 31, null));
		views.setOnClickPendingIntent(R.id.widgetBtn3_wd2, Pendiente(context, AproWidgetService2.class, AproWidgetService2.AUTOARRANQUE_NAVEGADOR, 32, null));
		views.setOnClickPendingIntent(R.id.widgetBtn4_wd2, Pendiente(context, AproWidgetService2.class, AproWidgetService2.MARCAR_TU_DIRECCION, 33, Posicion));
		views.setOnClickPendingIntent(R.id.widgetBtn5_wd2, Pendiente(context, AproWidgetService2.class, AproWidgetService2.MARCAR_DIRECCION_OPUESTA, 34, Posicion));
		views.setOnClickPendingIntent(R.id.widgetBtn6_wd2, Pendiente(context, AproWidgetService2.class, AproWidgetService2.MARCAR_RADIAL, 35, Posicion));
	}

	/** One RADARES row. RUMBO 360 (or unreadable) alerts in both directions; VEL 0 has no limit. */
	static class Punto {
		double lat, lon, latdst, londst;
		int tipo, rumbo, vel, distancia;
		String carretera;

		boolean mismo(Punto p) {
			return p != null && p.lat == lat && p.lon == lon;
		}
	}

	/**
	 * The alerting itself, run by Aproservice and by apro4android while it is open: follows the
	 * GPS, opens and feeds the alert screens, plays the sounds and tells the HUD.
	 */
	static class Alerta implements LocationListener {
		private static final int ED = 142376;
		/** Points are announced from this many metres. */
		private static final int DISTANCIA_AVISO = 1000;
		/** Closer than this a point counts as reached once it falls behind. */
		private static final int DISTANCIA_PASO = 100;
		private static final int ANGULO = 45;

		private final Context ctx;
		private SharedPreferences prefs;
		private SQLiteDatabase SystemDB;
		private LocationManager lm;
		private AudioManager mAudioManager;
		private final LinkedList<Object> Sonidos = new LinkedList<Object>();
		private MediaPlayer mp;
		private String Voces;

		private Location Anterior;
		private Punto Aviso;
		private boolean Silencio, Overspeed_abierta, Overspeed_cerrada;
		private Punto Tramo;
		private Location Tramo_inicio, Tramo_ultima;
		private float Tramo_metros;

		private final BroadcastReceiver Respuestas = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("DESCARGAR_DB".equals(intent.getAction())) {
					// A new System.tsi is in place: the next fix opens it.
					cerrar_db();
				} else if ("DESCARGAR_VOICE".equals(intent.getAction())) {
					// New voices: their folder is looked up again for the current language.
					Voces = null;
				} else {
					switch (intent.getIntExtra("DESCARGA_DB", 0)) {
					case 702220: Silencio = true; break;
					case 902220: Overspeed_abierta = false; Overspeed_cerrada = true; break;
					case 802220: Tramo = null; break;
					case 602220: descargandoDB = 0; break;
					}
				}
			}
		};

		Alerta(Context context) {
			ctx = context;
		}

		void iniciar() {
			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			PreferenceManager.setDefaultValues(ctx, R.xml.config, false);
			mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			IntentFilter f = new IntentFilter("MY_ACTION_FROMACTIVITY");
			f.addAction("DESCARGAR_DB");
			f.addAction("DESCARGAR_VOICE");
			ctx.registerReceiver(Respuestas, f);
			lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			try {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.e(TAG, "GPS: " + e.getMessage());
			}
		}

		void parar() {
			lm.removeUpdates(this);
			ctx.unregisterReceiver(Respuestas);
			if (Aviso != null) cerrar_aviso();
			if (Tramo != null) cerrar_tramo();
			cerrar_db();
			if (mp != null) mp.release();
			mp = null;
		}

		private void cerrar_db() {
			if (SystemDB != null) SystemDB.close();
			SystemDB = null;
		}

		@Override
		public void onLocationChanged(Location loc) {
			if (!loc.hasBearing() && Anterior != null && Anterior.distanceTo(loc) > 0)
				loc.setBearing(Anterior.bearingTo(loc));
			Posicion = loc;
			Actualiza_Pending_Intents_Widget2(new RemoteViews(ctx.getPackageName(), R.layout.widgetlayout2), ctx);
			if (descargandoDB != 0) { Anterior = loc; return; }

			int vel = Math.round(loc.getSpeed() * 3.6f);
			if (Tramo != null) seguir_tramo(loc, vel);

			Punto p = buscar(loc);
			if (Aviso != null && !Aviso.mismo(p)) {
				Punto pasado = Aviso;
				cerrar_aviso();
				if (pasado.distancia <= DISTANCIA_PASO) pasado(pasado, loc);
			}
			if (p != null) avisar(p, vel);
			else if (Tramo == null) hud(vel, 0, 0, "0");
			Anterior = loc;
		}

		/** The nearest point ahead within DISTANCIA_AVISO that applies to this heading. */
		private Punto buscar(Location loc) {
			if (SystemDB == null) {
				File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apro4and/System.tsi");
				if (!f.exists()) return null;
				try {
					SystemDB = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				} catch (Exception e) {
					Log.e(TAG, "System.tsi: " + e.getMessage());
					return null;
				}
			}
			double dlat = DISTANCIA_AVISO / 111000.0;
			double dlon = dlat / Math.max(0.01, Math.cos(Math.toRadians(loc.getLatitude())));
			Punto mejor = null;
			Cursor c = null;
			try {
				c = SystemDB.rawQuery("SELECT LATITUD, LONGITUD, TIPO, RUMBO, VEL, CARRETERA, LATDST, LONDST FROM RADARES"
						+ " WHERE CAST(LATITUD AS REAL) BETWEEN ? AND ? AND CAST(LONGITUD AS REAL) BETWEEN ? AND ?",
						new String[] { String.valueOf(loc.getLatitude() - dlat), String.valueOf(loc.getLatitude() + dlat),
								String.valueOf(loc.getLongitude() - dlon), String.valueOf(loc.getLongitude() + dlon) });
				float[] r = new float[2];
				while (c.moveToNext()) {
					Punto p = new Punto();
					p.lat = c.getDouble(0);
					p.lon = c.getDouble(1);
					Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), p.lat, p.lon, r);
					if (r[0] > DISTANCIA_AVISO || (mejor != null && r[0] >= mejor.distancia)) continue;
					p.tipo = c.getInt(2);
					p.rumbo = Descifrar(String.valueOf(ED * 3 + 17), c.getString(3), 360);
					if (loc.hasBearing() && (diferencia(r[1], loc.getBearing()) > ANGULO
							|| (p.rumbo != 360 && diferencia(p.rumbo, loc.getBearing()) > ANGULO))) continue;
					p.vel = Descifrar(String.valueOf(ED * 3 + 5), c.getString(4), 0);
					p.carretera = c.getString(5) == null ? "" : c.getString(5);
					p.latdst = c.getDouble(6);
					p.londst = c.getDouble(7);
					p.distancia = Math.round(r[0]);
					mejor = p;
				}
			} catch (Exception e) {
				Log.e(TAG, "RADARES: " + e.getMessage());
			} finally {
				if (c != null) c.close();
			}
			return mejor;
		}

		private static float diferencia(float a, float b) {
			float d = Math.abs(a - b) % 360;
			return d > 180 ? 360 - d : d;
		}

		/**
		 * RUMBO and VEL as the writers store them: TripleDES under a password made from ED, then
		 * Base64. Where that fails (the licence refuses, or the value is unreadable) the given
		 * default is kept.
		 */
		private static int Descifrar(String Pass, String texto, int defecto) {
			try {
				CryptoBase64 b64 = new CryptoBase64();
				b64.decrypt(texto);
				CryptoTripleDES tdes = new CryptoTripleDES();
				tdes.DeriveKeyFromPassword(Pass, null, 1);
				return Integer.parseInt(tdes.decryptText(b64.getResult()).trim());
			} catch (Exception e) {
				return defecto;
			}
		}

		private void avisar(Punto p, int vel) {
			boolean nuevo = Aviso == null;
			int prox = Aviso == null ? Integer.MAX_VALUE : Aviso.distancia;
			Aviso = p;
			int limite = p.vel;
			boolean exceso = limite > 0 && vel > limite;
			if (nuevo) {
				Silencio = false;
				Overspeed_cerrada = false;
				abrir(Alertanormal.class, new Intent());
				String tono = prefs.getString("config_tono_inicial" + p.tipo, "0");
				sonar(gap(), raw("warn" + tono), voz(p.tipo + "x0.ogg"), limite > 0 ? voz("v" + limite + ".ogg") : null);
			} else if (prox > DISTANCIA_PASO && p.distancia <= DISTANCIA_PASO) {
				sonar(raw("prox_sound" + prefs.getString("config_tono_alerta_proximidad", "1")), voz("100mts.ogg"));
			}
			if (!Silencio) {
				Intent i = new Intent(Alertanormal.BROADCAST_ACTION).addCategory(Alertanormal.BROADCAST_ACTION_CATEGORY);
				i.putExtra("vel", String.valueOf(unidades(vel)));
				i.putExtra("kmh", etiqueta());
				i.putExtra("tipoAviso", String.valueOf(p.tipo));
				i.putExtra("limitevel", String.valueOf(limite));
				i.putExtra("carretera", p.carretera);
				i.putExtra("distancia_maxima", String.valueOf(DISTANCIA_AVISO));
				i.putExtra("distancia", String.valueOf(p.distancia));
				i.putExtra("color", exceso ? "rojo" : "verde");
				ctx.sendBroadcast(i);
			}
			exceso(exceso, limite);
			hud(vel, limite, p.distancia, "1");
		}

		private void exceso(boolean exceso, int limite) {
			if (exceso && !Overspeed_abierta && !Overspeed_cerrada) {
				Overspeed_abierta = true;
				abrir(Overspeed.class, new Intent().putExtra("Limite", String.valueOf(limite)));
				sonar(voz("exceso_vel.ogg"));
			} else if (exceso && Overspeed_abierta) {
				ctx.sendBroadcast(new Intent(Overspeed.BROADCAST_ACTION_OVS).addCategory(Overspeed.BROADCAST_ACTION_CATEGORY_OVS)
						.putExtra("overspeed_limite", String.valueOf(limite)));
			} else if (!exceso && Overspeed_abierta) {
				cerrar_overspeed();
			}
		}

		private void cerrar_overspeed() {
			Overspeed_abierta = false;
			ctx.sendBroadcast(new Intent(Overspeed.BROADCAST_ACTION_OVS).addCategory(Overspeed.BROADCAST_ACTION_CATEGORY_OVS)
					.putExtra("overspeed_salir", "salir"));
		}

		private void cerrar_aviso() {
			Aviso = null;
			ctx.sendBroadcast(new Intent(Alertanormal.BROADCAST_ACTION).addCategory(Alertanormal.BROADCAST_ACTION_CATEGORY)
					.putExtra("salir", "salir"));
			if (Overspeed_abierta && Tramo == null) cerrar_overspeed();
		}

		/** A point reached and left behind: a section starts or ends, a tunnel begins. */
		private void pasado(Punto p, Location loc) {
			if (p.tipo == 3 && Tramo != null) {
				cerrar_tramo();
			} else if (p.tipo == 3) {
				Tramo = p;
				Tramo_inicio = Tramo_ultima = loc;
				Tramo_metros = 0;
				abrir(Tramocontrolado.class, new Intent());
			} else if (p.tipo == 10) {
				Intent i = new Intent().putExtra("Distancia", p.latdst == 0 ? 0 : Math.round(loc.distanceTo(destino(p))))
						.putExtra("Titulo", p.carretera).putExtra("Limite", p.vel);
				if (ctx instanceof Activity) {
					((Activity) ctx).startActivityForResult(i.setClass(ctx, Tramotunel.class), 0);
				} else {
					descargandoDB = 1;
					abrir(Tramotunel2.class, i);
				}
			}
		}

		private static Location destino(Punto p) {
			Location d = new Location("RADARES");
			d.setLatitude(p.latdst);
			d.setLongitude(p.londst);
			return d;
		}

		/** Average speed over the section since its start, shown on Tramocontrolado. */
		private void seguir_tramo(Location loc, int vel) {
			Tramo_metros += Tramo_ultima.distanceTo(loc);
			Tramo_ultima = loc;
			long ms = loc.getTime() - Tramo_inicio.getTime();
			int media = ms > 0 ? Math.round(Tramo_metros * 3600f / ms) : vel;
			Intent i = new Intent(Tramocontrolado.BROADCAST_ACTION_TRAMO).addCategory(Tramocontrolado.BROADCAST_ACTION_CATEGORY_TRAMO);
			i.putExtra("tramo_limite", String.valueOf(Tramo.vel));
			i.putExtra("tramo_vel", String.valueOf(unidades(vel)));
			i.putExtra("tramo_vel_media", String.valueOf(unidades(media)));
			i.putExtra("tramo_color", Tramo.vel > 0 && media > Tramo.vel ? "rojo" : "verde");
			if (Tramo.latdst != 0) {
				int total = Math.round(Tramo_inicio.distanceTo(destino(Tramo)));
				int falta = Math.round(loc.distanceTo(destino(Tramo)));
				i.putExtra("tramo_distancia", String.valueOf(falta));
				i.putExtra("tramo_distancia_maxima", String.valueOf(total));
				if (falta < 30) i.putExtra("tramo_salir", "salir");
			}
			ctx.sendBroadcast(i);
			hud(vel, Tramo.vel, 0, "1");
			if (i.hasExtra("tramo_salir")) cerrar_tramo();
		}

		private void cerrar_tramo() {
			Tramo = null;
			ctx.sendBroadcast(new Intent(Tramocontrolado.BROADCAST_ACTION_TRAMO).addCategory(Tramocontrolado.BROADCAST_ACTION_CATEGORY_TRAMO)
					.putExtra("tramo_salir", "salir"));
			sonar(voz("fintramo.ogg"));
		}

		private void hud(int vel, int limite, int distancia, String modo) {
			ctx.sendBroadcast(new Intent(HUDService.BROADCAST_ACTION_HUD).addCategory(HUDService.BROADCAST_ACTION_CATEGORY_HUD)
					.putExtra("vel", String.valueOf(vel)).putExtra("limite", String.valueOf(limite))
					.putExtra("distancia", String.valueOf(distancia)).putExtra("modo", modo));
		}

		private void abrir(Class<?> pantalla, Intent i) {
			i.setClass(ctx, pantalla);
			if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}

		/** "0" km/h, "1" mp/h, "2" knots, "3" m/s. */
		private int unidades(int kmh) {
			String u = prefs.getString("config_iniciales_unidades_vel", "0");
			if (u.equals("1")) return Math.round(kmh * 0.621371f);
			if (u.equals("2")) return Math.round(kmh * 0.539957f);
			if (u.equals("3")) return Math.round(kmh / 3.6f);
			return kmh;
		}

		private String etiqueta() {
			String u = prefs.getString("config_iniciales_unidades_vel", "0");
			if (u.equals("1")) return "mp/h";
			if (u.equals("2")) return ctx.getString(R.string.nudos);
			if (u.equals("3")) return "m/s";
			return "km/h";
		}

		private Object gap() {
			Object r = raw("gap" + prefs.getString("config_iniciales_gap_audio", "650"));
			return r != null ? r : Integer.valueOf(R.raw.gap650);
		}

		private Object raw(String nombre) {
			int id = ctx.getResources().getIdentifier(nombre, "raw", ctx.getPackageName());
			return id == 0 ? null : Integer.valueOf(id);
		}

		/** A voice file of the phone's language in /apro4and/<LANG>/, when it was downloaded. */
		private Object voz(String fichero) {
			if (Voces == null) {
				String Lang1 = Locale.getDefault().toString().toUpperCase().substring(0, 2);
				Voces = Environment.getExternalStorageDirectory().getAbsolutePath() + "/apro4and/" + Lang1 + "/";
			}
			File f = new File(Voces + fichero);
			return f.exists() ? f.getPath() : null;
		}

		/** Queues sounds (raw ids or files) and plays them one after the other. */
		private void sonar(Object... lista) {
			for (Object s : lista) if (s != null) Sonidos.add(s);
			if (mp == null) siguiente();
		}

		private void siguiente() {
			if (mp != null) mp.release();
			mp = null;
			Object s = Sonidos.poll();
			if (s == null) {
				if (prefs.getString("config_audio_output", "0").equals("1")) {
					mAudioManager.setBluetoothScoOn(false);
					mAudioManager.stopBluetoothSco();
				}
				return;
			}
			try {
				if (s instanceof Integer) {
					mp = MediaPlayer.create(ctx, (Integer) s);
				} else {
					mp = new MediaPlayer();
					mp.setDataSource((String) s);
					mp.prepare();
				}
			} catch (Exception e) {
				mp = null;
			}
			if (mp == null) { siguiente(); return; }
			if (prefs.getString("config_audio_output", "0").equals("1")) {
				mAudioManager.startBluetoothSco();
				mAudioManager.setBluetoothScoOn(true);
			} else {
				int nivel = Integer.parseInt(prefs.getString("config_volumen_nivel", "100"));
				int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * nivel / 100, 0);
			}
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer m) {
					siguiente();
				}
			});
			mp.start();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
