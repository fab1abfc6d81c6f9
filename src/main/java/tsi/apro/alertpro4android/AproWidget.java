package tsi.apro.alertpro4android;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * The one-button widget: its button starts and stops Aproservice through AproWidgetService.
 */
public class AproWidget extends AppWidgetProvider {
	public static final String WIDGETTAG = "WidgetMood";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.i(WIDGETTAG, "onUpdate");

		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widgetlayout);

			Aproservice.Actualiza_Pending_Intents_Widget(views, context);

			if (isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", context, "tsi.apro.alertpro4android")) {
				views.setImageViewResource(R.id.widgetBtn, R.drawable.widgeton);
			} else {
				views.setImageViewResource(R.id.widgetBtn, R.drawable.widgetoff);
			}

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	private boolean isMyServiceRunning(String servicio, Context c, String p) {
		for (ActivityManager.RunningServiceInfo s : ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningServices(Integer.MAX_VALUE))
			if (servicio.equals(s.service.getClassName()) && p.equals(s.service.getPackageName())) return true;
		return false;
	}

}
