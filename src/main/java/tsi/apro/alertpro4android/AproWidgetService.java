/*
 * Runs as a short-lived started service that handles taps from the AproWidget home-screen widget.
 * onStartCommand loads the default preferences, passes the intent to actualiza, then stops itself
 * for that start id. For ARRANCASERVICIO, actualiza starts or stops the Aproservice component
 * depending on whether it is currently listed as running, sets the button image to match,
 * reattaches the widget's pending intents through Aproservice, and pushes the views to every
 * AproWidget instance. For ARRANCASETUP it opens Lista_opciones_principales. The prefs field must
 * be set before actualiza runs, because Live_Cerrar_sesion reads it.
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

public class AproWidgetService extends Service {
	/**
	 * Assigned on each onStartCommand; it stays null until the first one.
	 */
	private SharedPreferences prefs;
	/**
	 * Action strings that actualiza compares with Intent.getAction.
	 */
	static public final String CURRENTMOOD = "CurrentMood";
	static public final String ARRANCASERVICIO = "ArrancaServicio";
	static public final String ARRANCASETUP = "ArrancaSetup";
	private static final String TAG = "AproWidgetService->";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("WidgetMood", "onStartCommand");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		actualiza(intent);

		// stopSelf(startId) stops the service only if no newer start request has arrived, so rapid
		// taps are each handled before shutdown.
		stopSelf(startId);

		// After a restart by the system the intent can be null, and actualiza then does nothing.
		return START_STICKY;
	}

	public void actualiza(Intent intent) {
		Log.i("WidgetMood", "This is the intent " + intent);
		if (intent != null) {

			final String action = intent.getAction();

			Log.i("WidgetMood", "This is the action " + action);

			ComponentName comp = new ComponentName(getBaseContext(), AproWidget.class);

			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

			// A fresh RemoteViews replaces the widget's views as a whole, so the click pending
			// intents are attached again below before the update is pushed.
			RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widgetlayout);

			if (action != null && action.equals(ARRANCASERVICIO)) {

				// The running state decides the direction. If Aproservice is absent it is started
				// and the "on" image is shown. Otherwise the session is closed, the service is
				// stopped and the "off" image is shown. The image is set whether or not the start
				// or stop succeeds.
				if (!isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
					startService();
					// --arrancar--
					updateViews.setImageViewResource(R.id.widgetBtn, R.drawable.widgeton);

				} else {
					
					// The SendPositionLive request goes out before Aproservice is stopped.
					Live_Cerrar_sesion();
					stopService();
					// --para--
					updateViews.setImageViewResource(R.id.widgetBtn, R.drawable.widgetoff);

				}
				Aproservice.Actualiza_Pending_Intents_Widget(updateViews, getBaseContext());

				// Updating by ComponentName applies the views to all instances of the AproWidget
				// provider.
				appWidgetManager.updateAppWidget(comp, updateViews);

			}

			else if (action != null && action.equals("KK")) {

			}

			if (action != null && action.equals(ARRANCASETUP)) {
				Intent intent2 = new Intent(getBaseContext(), Lista_opciones_principales.class);
				// A service has no activity task, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent2);

			}

		}
	}
	
	/**
	 * Acts only when the preference "config_iniciales_avisos_online" is true (false by default).
	 * It starts SendPositionLive with the extra estado = "0". A failure in startService is logged,
	 * not rethrown.
	 */
	private void Live_Cerrar_sesion() {

		Boolean Datos_Online = prefs.getBoolean("config_iniciales_avisos_online", false);
		
		if (Datos_Online) {
			Log.e(TAG ,"Adios dentro" );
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
	 * Stops Aproservice only if it is listed as running. A toast reports a false result from
	 * stopService, or that the service was already stopped.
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
	 * Matches on the class name alone, in any package.
	 */
	private boolean isMyServiceRunning1() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("tsi.apro.alertpro4android.Aproservice".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans every running service that ActivityManager reports (the limit is Integer.MAX_VALUE)
	 * and needs both the class and the package to match. An empty list gives false.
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
