/*
 * Robolectric test that creates each of three widget providers, clicks buttons in their rendered
 * views, and checks which service start or stop each click leads to and which drawable the button
 * then shows. A click starts a widget-side service; pulsar runs that service's create and start
 * command and then idles the main looper, so the service's own start or stop requests and its
 * widget update become visible. corriendo sets the list of running services that ActivityManager
 * reports, and the expected toggle result changes with it. The Lanzador shadow forwards
 * provider-wide widget updates to every widget id of that provider, so the updates reach the views
 * the test holds.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Taps the widgets' buttons as the launcher would and runs the service each tap names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AproWidgetTest.Lanzador.class)
public class AproWidgetTest {
	/** The launcher's side of updateAppWidget(ComponentName, ...): every widget of that provider. */
	@Implements(AppWidgetManager.class)
	public static class Lanzador extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName proveedor, RemoteViews views) {
			// getAppWidgetIds returns the ids createWidget made for this provider class. Without
			// forwarding, an update by ComponentName would not reach those views.
			updateAppWidget(getAppWidgetIds(proveedor), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The view of the most recently created widget, which pulsar and imagen both read.
	 */
	private View widget;

	@SuppressWarnings("unchecked")
	private Intent pulsar(int boton) throws Exception {
		widget.findViewById(boton).performClick();
		// The intent must name its service class explicitly, since the class is loaded from the
		// component name. Taking it off the queue leaves any start the service itself makes as the
		// next one.
		Intent i = shadowOf(app).getNextStartedService();
		Robolectric.buildService((Class<Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return i;
	}

	private void corriendo(String... servicios) {
		// Called with no names, this empties the list, so every service looks stopped.
		List<ActivityManager.RunningServiceInfo> l = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String s : servicios) {
			ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
			r.service = new ComponentName(app.getPackageName(), s);
			l.add(r);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(l);
	}

	private int imagen(int boton) {
		// The resource id the button's drawable was created from, so it only works for drawables
		// set from a resource.
		return shadowOf(((ImageView) widget.findViewById(boton)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A movilidad of 0 marks a provider whose layout has only the service button, and the check
	 * ends after it.
	 */
	private void botones(Class<? extends AppWidgetProvider> proveedor, int layout, int servicio, int movilidad, int navegador) throws Exception {
		corriendo();
		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(shadowOf(AppWidgetManager.getInstance(app)).createWidget(proveedor, layout));
		pulsar(servicio);
		// The start comes from the widget service that pulsar ran, not from the click itself.
		assertEquals(Aproservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.widgeton, imagen(servicio));
		corriendo(Aproservice.class.getName());
		pulsar(servicio);
		// With Aproservice reported as running, the same button stops it and shows widgetoff.
		assertEquals(Aproservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.widgetoff, imagen(servicio));
		if (movilidad == 0) return;

		pulsar(movilidad);
		assertEquals("fenronor.pd.service.MobilityService", shadowOf(app).getNextStartedService().getAction());
		assertEquals(R.drawable.autoon_100, imagen(movilidad));
		corriendo("fenronor.pd.service.MobilityService");
		pulsar(movilidad);
		// Stopping MobilityService is a start with its stop action, which is how MobilityService
		// expects it.
		assertEquals("fenronor.pd.service.StopMobilityService", shadowOf(app).getNextStartedService().getAction());
		assertEquals(R.drawable.autooff_100, imagen(movilidad));

		// The navigation button is checked only by its image flipping on and then off; the running
		// list is not changed for it.
		pulsar(navegador);
		assertEquals(R.drawable.navigation_on, imagen(navegador));
		pulsar(navegador);
		assertEquals(R.drawable.navigation_off, imagen(navegador));
	}

	@Test
	public void eachWidgetStartsAndStopsItsServicesAndTogglesNavigation() throws Exception {
		botones(AproWidget.class, R.layout.widgetlayout, R.id.widgetBtn, 0, 0);
		botones(AproWidget1.class, R.layout.widgetlayout1, R.id.widgetBtn, R.id.widgetBtn2, R.id.widgetBtn3);
		botones(AproWidget2.class, R.layout.widgetlayout2, R.id.widgetBtn_wd2, R.id.widgetBtn2_wd2, R.id.widgetBtn3_wd2);
	}

	@Test
	public void markButtonsCarryTheLastFix() throws Exception {
		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(
				shadowOf(AppWidgetManager.getInstance(app)).createWidget(AproWidget2.class, R.layout.widgetlayout2));
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// The service is only created, not started, before the fix is simulated.
		Robolectric.buildService(Aproservice.class).create();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(40.5);
		l.setLongitude(-3.5);
		l.setBearing(90);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling delivers the fix to the listeners registered at create.
		shadowOf(Looper.getMainLooper()).idle();

		widget.findViewById(R.id.widgetBtn5_wd2).performClick();
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(AproWidgetService2.MARCAR_DIRECCION_OPUESTA, i.getAction());
		// The mark intent carries the last fix's latitude, longitude and bearing exactly, hence
		// the zero tolerance.
		assertEquals(40.5, i.getDoubleExtra(AproWidgetService2.MARCAR_LATITUD, 0), 0);
		assertEquals(-3.5, i.getDoubleExtra(AproWidgetService2.MARCAR_LONGITUD, 0), 0);
		assertEquals(90f, i.getFloatExtra(AproWidgetService2.MARCAR_RUMBO, 0), 0);
	}
}
