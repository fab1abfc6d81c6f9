/*
 * Handles taps from the AproWidget1 widget, which uses the layout widgetlayout1 and has three
 * toggle buttons plus a setup action. onStartCommand loads the preferences, runs actualiza, then
 * stops itself for that start id. actualiza first copies the preference
 * "config_iniciales_google_navigation" into the static ModoNavegador, and two branches read it to
 * draw widgetBtn3. ARRANCASERVICIO toggles Aproservice, AUTOARRANQUE toggles the MobilityService
 * component, AUTOARRANQUE_NAVEGADOR flips and stores the navigation preference, and ARRANCASETUP
 * opens Lista_opciones_principales. Each toggle builds new RemoteViews, reattaches the pending
 * intents through Aproservice.Actualiza_Pending_Intents_Widget1, and pushes them to all
 * AproWidget1 instances.
 */
package tsi.apro.alertpro4android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class AproWidgetService1 extends Service {
	private SharedPreferences prefs;
	/**
	 * Action strings; actualiza matches ARRANCASERVICIO, AUTOARRANQUE, AUTOARRANQUE_NAVEGADOR and
	 * ARRANCASETUP.
	 */
	static public final String CURRENTMOOD = "CurrentMood";
	static public final String ARRANCASERVICIO = "ArrancaServicio";
	static public final String AUTOARRANQUE = "Autoarranque";
	static public final String AUTOARRANQUE_NAVEGADOR = "Autoarranque_navegador";
	static public final String VOLVERMARCADO = "VolverMarcado";
	static public final String MARCAPUNTO = "MarcaPunto";
	static public final String MARCAFIJO = "MarcaFijo";
	static public final String MARCAMOVIL = "MarcaMovil";
	static public final String ARRANCASETUP = "ArrancaSetup";
	/**
	 * Static, but rewritten from preferences at the start of every actualiza call, so each call
	 * decides from the stored value.
	 */
	private static Boolean ModoNavegador;
	private static final String TAG = "AproWidgetService1->";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("WidgetMood", "onStartCommand");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		actualiza(intent);

		stopSelf(startId);

		// After a restart by the system the intent can be null, and actualiza then only refreshes
		// ModoNavegador.
		return START_STICKY;
	}

	public void actualiza(Intent intent) {
		Log.i("WidgetMood", "This is the intent " + intent);
		// Reloaded here as well, so actualiza also works when it is called without onStartCommand.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		ModoNavegador = prefs.getBoolean("config_iniciales_google_navigation", false);

		if (ModoNavegador) {
			ModoNavegador = true;
		} else {
			ModoNavegador = false;
		}

		if (intent != null) {

			final String action = intent.getAction();

			Log.i("WidgetMood", "This is the action " + action);

			ComponentName comp = new ComponentName(getBaseContext(), AproWidget1.class);

			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

			RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widgetlayout1);

			// The action checks are separate ifs, but an action equals at most one constant, so
			// only one branch runs.
			if (action != null && action.equals(ARRANCASERVICIO)) {

				if (!isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
					startService();
					// --arrancar--
					updateViews.setImageViewResource(R.id.widgetBtn, R.drawable.widgeton);

				} else {
					Live_Cerrar_sesion();
					stopService();
					// --para--
					updateViews.setImageViewResource(R.id.widgetBtn, R.drawable.widgetoff);

				}
				// The new views replace the widget as a whole, so the click pending intents must
				// be attached again before the update.
				Aproservice.Actualiza_Pending_Intents_Widget1(updateViews, getBaseContext());

				appWidgetManager.updateAppWidget(comp, updateViews);

			}

			if (action != null && action.equals(AUTOARRANQUE)) {

				// Looks for MobilityService by class name inside this package. If it is absent the
				// service is started, otherwise it is stopped. The image and toast change only
				// when the helper returns true.
				if (!isMyServiceRunning("fenronor.pd.service.MobilityService", "tsi.apro.alertpro4android")) {

					if (startServiceBT()) {
						updateViews.setImageViewResource(R.id.widgetBtn2, R.drawable.autoon_100);
						Toast.makeText(getBaseContext(), R.string.autoarranque_activado, Toast.LENGTH_LONG).show();
					}
				} else {
					if (stopServiceBT()) {
						updateViews.setImageViewResource(R.id.widgetBtn2, R.drawable.autooff_100);
						Toast.makeText(getBaseContext(), R.string.autoarranque_desactivado, Toast.LENGTH_LONG).show();
					}
				}
				// Set from ModoNavegador so that the rebuilt views keep the navigation icon in
				// step with the stored preference.
				if (ModoNavegador) {
					updateViews.setImageViewResource(R.id.widgetBtn3, R.drawable.navigation_on);
				} else {
					updateViews.setImageViewResource(R.id.widgetBtn3, R.drawable.navigation_off);
				}

				Aproservice.Actualiza_Pending_Intents_Widget1(updateViews, getBaseContext());

				appWidgetManager.updateAppWidget(comp, updateViews);

			}

			if (action != null && action.equals(AUTOARRANQUE_NAVEGADOR)) {

				// Flips and stores the preference. For example, a stored true becomes false, which
				// then shows navigation_off and the "desactivado" toast. commit() writes
				// synchronously, and its boolean result is not checked.
				if (ModoNavegador) {
					// viene en marcha, apagar
					prefs.edit().putBoolean("config_iniciales_google_navigation", false).commit();
					ModoNavegador = false;
				} else {
					// viene apagado, encender
					prefs.edit().putBoolean("config_iniciales_google_navigation", true).commit();
					ModoNavegador = true;
				}

				if (ModoNavegador) {
					// encendido
					updateViews.setImageViewResource(R.id.widgetBtn3, R.drawable.navigation_on);
					Toast.makeText(getBaseContext(), R.string.autoarranque_nav_activado, Toast.LENGTH_SHORT).show();
				} else {
					// apagado
					updateViews.setImageViewResource(R.id.widgetBtn3, R.drawable.navigation_off);
					Toast.makeText(getBaseContext(), R.string.autoarranque_nav_desactivado, Toast.LENGTH_SHORT).show();
				}

				Aproservice.Actualiza_Pending_Intents_Widget1(updateViews, getBaseContext());

				appWidgetManager.updateAppWidget(comp, updateViews);

			}

			if (action != null && action.equals(ARRANCASETUP)) {
				Intent intent2 = new Intent(getBaseContext(), Lista_opciones_principales.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent2);

			}
		}
	}

	/**
	 * Same as in AproWidgetService: only when "config_iniciales_avisos_online" is true does it
	 * start SendPositionLive with estado = "0", logging any failure.
	 */
	private void Live_Cerrar_sesion() {

		Boolean Datos_Online = prefs.getBoolean("config_iniciales_avisos_online", false);

		if (Datos_Online) {
			Log.e(TAG, "Adios dentro");
			Intent startServiceIntent = new Intent();
			startServiceIntent.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.SendPositionLive");

			try {
				// extras

				startServiceIntent.putExtra("estado", "0");

				startService(startServiceIntent);

			} catch (Exception e) {

				Log.e(TAG, "Error al levantar servicio " + e.getMessage());

			}
		}

	}

	/**
	 * Starts Aproservice by explicit class name if it is not running. Exceptions are swallowed.
	 */
	@SuppressWarnings("unused")
	private void startService() {
		if (!isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
			Intent startServiceIntent = new Intent();
			startServiceIntent.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			try {
				startService(startServiceIntent);
			} catch (Exception e) {
			}
		} else {
			stopService();
		}
	}

	/**
	 * Targets MobilityService explicitly in this app's package. It returns true when startService
	 * returns a non-null ComponentName, meaning the service was found, and false on null or on an
	 * exception.
	 */
	private Boolean startServiceBT() {

		Boolean ret = false;
		Intent startServiceIntent = new Intent();
		startServiceIntent.setAction("fenronor.pd.service.MobilityService");
		startServiceIntent.setClassName(this.getPackageName(), "fenronor.pd.service.MobilityService");

		try {

			if (startService(startServiceIntent) != null) {

				ret = true;
			}

		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Does not call stopService. It delivers the action StopMobilityService to the same component
	 * through startService and leaves the shutdown to that service. A null result gives a toast
	 * and false. Exceptions are not caught here.
	 */
	private Boolean stopServiceBT() {

		Boolean ret = false;
		Intent stopServiceIntent = new Intent();
		stopServiceIntent.setAction("fenronor.pd.service.StopMobilityService");

		stopServiceIntent.setClassName(this.getPackageName(), "fenronor.pd.service.MobilityService");

		if (startService(stopServiceIntent) != null) {
			ret = true;
		} else {
			Toast.makeText(this, "Error when stopping service.", Toast.LENGTH_SHORT).show();
		}

		return ret;
	}

	/**
	 * Stops Aproservice only if it is listed as running, with a toast for a false result or for an
	 * already stopped service.
	 */
	private void stopService() {

		if (isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
			Intent stopServiceIntent = new Intent();
			stopServiceIntent.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");

			if (!this.stopService(stopServiceIntent)) {
				Toast.makeText(this, "Error when stopping service.", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Service is stopped!!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Needs both the class and the package of a running service to match. An empty list from
	 * ActivityManager gives false.
	 */
	private boolean isMyServiceRunning(String serviceClass, String servicePackage) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

			if (serviceClass.equals(service.service.getClassName()) && servicePackage.equals(service.service.getPackageName())) {
				return true;
			}

		}

		return false;
	}

}
