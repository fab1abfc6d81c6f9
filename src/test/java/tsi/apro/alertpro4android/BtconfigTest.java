/*
 * Drives the Btconfig screen and the autorun receiver and service under Robolectric to check when
 * the app's dual_start activity is opened. It should open for a Bluetooth device ticked on the
 * screen and for power while the power box is ticked. It should never open for an unlisted device
 * or for a service restart with no intent. Each test saves settings through the screen and
 * destroys it, then feeds broadcasts through connect, which hands the service intent the receiver
 * started to a freshly built autorun_service. Started activities are read from the shadow
 * application's queue, so each read consumes them.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BtconfigTest {
	/**
	 * Class name of the activity the autorun path opens; the component class names of started
	 * intents are compared with it.
	 */
	private static final String DUAL_START = "tsi.apro.alertpro4android.dual_start";

	@Test
	public void tickedDeviceStartsAppOnConnect() throws Exception {
		// Creates the data folder the app's first start would make; mkdirs returns false without
		// failing if it already exists.
		new File(Environment.getExternalStorageDirectory(), "apro4and").mkdirs();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice carKit = device("00:11:22:33:44:01", "CarKit");
		BluetoothDevice radio = device("00:11:22:33:44:02", "Radio");
		// Two bonded devices, so the screen should show exactly two boxes: the checks below expect
		// boxes 1 and 2 visible with both names in either order, and box 3 gone.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(carKit, radio)));

		ActivityController<Btconfig> screen = Robolectric.buildActivity(Btconfig.class).setup();
		Btconfig activity = screen.get();
		CheckBox first = activity.findViewById(R.id.CheckBox01), second = activity.findViewById(R.id.CheckBox02);
		// Compared as sets because the order of devices taken from a HashSet is not fixed; the
		// click below ticks whichever box reads CarKit.
		assertEquals(new HashSet<>(Arrays.asList("CarKit", "Radio")),
				new HashSet<>(Arrays.asList(first.getText().toString(), second.getText().toString())));
		assertEquals(View.VISIBLE, second.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.CheckBox03).getVisibility());
		(first.getText().toString().equals("CarKit") ? first : second).performClick();
		((EditText) activity.findViewById(R.id.power_autorun_segundos_edit)).setText("0");
		// Saves with a zero-second delay and only the car kit ticked; the screen is then taken
		// through pause, stop and destroy before any broadcast is sent.
		activity.findViewById(R.id.guardar).performClick();
		screen.pause().stop().destroy();

		Application app = RuntimeEnvironment.getApplication();
		// The unticked radio connects first, so a wrong opening for it would be counted as a
		// second one.
		connect(app, acl(radio));
		connect(app, acl(carKit));
		// A listed device opens the app after autorun_service's own timer (10 s and more, real time):
		// it opens once, for the car kit; a listed radio would open it a second time moments later.
		int opened = 0;
		// Polls for up to 15 s of wall time, running main-looper tasks and draining started
		// activities every 100 ms; the first dual_start cuts the deadline to 500 ms later, which
		// still leaves room to count a second opening.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
				if (DUAL_START.equals(i.getComponent().getClassName()) && opened++ == 0) end = System.currentTimeMillis() + 500;
		}
		assertEquals(1, opened);
	}

	/**
	 * Builds a shadow device with the given address and name, ready to be listed as bonded.
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Ticks power autorun, plugs power in and waits for dual_start; then unticks, plugs in again
	 * and expects no opening. The second power call asserts the box shows ticked, so it also
	 * checks that the first save persisted.
	 */
	@Test
	public void powerOpensAppWhileItsBoxIsTicked() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestData.file("User.and"); // its folder, made by the app's first start
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		power(app, true);
		TestData.await(() -> opened(app));
		power(app, false);
		// Half a second of sleep plus an idle gives any delayed opening a chance to show before
		// asserting none.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(opened(app));
	}

	/** Ticks (on) or unticks Btconfig's power box, shown as last saved, with no wait; saves, then plugs the power in. */
	private static void power(Application app, boolean on) {
		ActivityController<Btconfig> screen = Robolectric.buildActivity(Btconfig.class).setup();
		CheckBox box = screen.get().findViewById(R.id.power_autorun_check);
		assertEquals(!on, box.isChecked());
		box.performClick();
		((EditText) screen.get().findViewById(R.id.power_autorun_segundos_edit)).setText("0");
		screen.get().findViewById(R.id.guardar).performClick();
		screen.pause().stop().destroy();
		connect(app, new Intent(Intent.ACTION_POWER_CONNECTED));
	}

	/** A device connected before any is listed, and the system's restart of the sticky service (no intent), open nothing. */
	@Test
	public void connectBeforeAnyListAndRestartOpenNothing() {
		Application app = RuntimeEnvironment.getApplication();
		TestData.file("User.and"); // its folder, with no AUTORUN table yet
		connect(app, acl(device("00:11:22:33:44:01", "CarKit")));
		// onStartCommand is called directly with a null intent, which create() alone would not do;
		// start id 2 follows the id 1 that connect used.
		Robolectric.buildService(autorun_service.class).create().get().onStartCommand(null, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(opened(app));
	}

	/**
	 * Drains every started activity and returns true if any is dual_start; draining consumes them,
	 * so a later call sees only activities started after this one.
	 */
	private static boolean opened(Application app) {
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (DUAL_START.equals(i.getComponent().getClassName())) return true;
		return false;
	}

	/**
	 * Builds the ACL-connected broadcast the system sends when a device links, with the device as
	 * its extra.
	 */
	private static Intent acl(BluetoothDevice device) {
		return new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	// The broadcast reaches autorun, which starts autorun_service.
	private static void connect(Application app, Intent event) {
		// Idling runs the receiver on the main looper. The next started service is the intent it
		// passed to startService, which a new autorun_service then receives with start id 1, since
		// Robolectric does not run started services by itself.
		app.sendBroadcast(event);
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(autorun_service.class, start).create().startCommand(0, 1);
	}
}
