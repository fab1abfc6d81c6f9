/*
 * Home-screen widget provider for the second widget layout: for every id handed to onUpdate it
 * inflates widgetlayout2 into RemoteViews, has Aproservice attach the pending intents, sets the
 * _wd2 button 2 image by whether a named service of this package is running and the button 3 image
 * from the navigation preference, then sends the views to AppWidgetManager. onReceive calls the
 * base class, which dispatches update broadcasts to onUpdate, and then rebuilds pending intents on
 * a local RemoteViews.
 */
package tsi.apro.alertpro4android;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

public class AproWidget2 extends AppWidgetProvider {
	public static final String WIDGETTAG = "WidgetMood";
	/**
	 * Set from the navigation preference at the start of each onUpdate and read in its loop for
	 * the button 3 image.
	 */
	private static Boolean ModoNavegador;

	public Context context;
	private SharedPreferences prefs;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.i(WIDGETTAG, "onUpdate 1");

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		PreferenceManager.setDefaultValues(context, R.xml.config, false);

		if (prefs.getBoolean("config_iniciales_google_navigation", false)) {
			ModoNavegador = true;
		} else {
			ModoNavegador = false;
		}

		// The preference is read once before the loop, so every widget id in one call shows the
		// same navigation state.
		final int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.i(WIDGETTAG, "updating widget[id] " + appWidgetId);

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widgetlayout2);

			Aproservice.Actualiza_Pending_Intents_Widget2(views, context);
			Log.i(WIDGETTAG, "pending intent set 1");

			if (isMyServiceRunning("fenronor.pd.service.MobilityService",context,"tsi.apro.alertpro4android")) {
				views.setImageViewResource(R.id.widgetBtn2_wd2,
						R.drawable.autoon_100);
			} else {
				views.setImageViewResource(R.id.widgetBtn2_wd2,
						R.drawable.autooff_100);
			}
			if (ModoNavegador == true) {
				views.setImageViewResource(R.id.widgetBtn3_wd2,
						R.drawable.navigation_on);

			} else {
				views.setImageViewResource(R.id.widgetBtn3_wd2,
						R.drawable.navigation_off);
			}

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);

		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class routes update broadcasts to onUpdate before the pending intents are
		// rebuilt below.
		super.onReceive(context, intent);
		Log.e(WIDGETTAG, "onReceive -------------->" + intent.getAction());
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widgetlayout2);
		Aproservice.Actualiza_Pending_Intents_Widget2(views, context);
	}

	/**
	 * Scans running services and returns true on the first whose class name and package both
	 * match, otherwise false; newer Android versions list only the caller's own services here.
	 */
	private boolean isMyServiceRunning(String Gestor_Deteccion_Fondo,Context  c,String p) {
		ActivityManager manager = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (Gestor_Deteccion_Fondo.equals(service.service.getClassName())&& p.equals(service.service .getPackageName())) {
				return true;
			}
		}
		return false;
	}

}
