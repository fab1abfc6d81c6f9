/*
 * Tests HUDService's Bluetooth link to a paired head-up display named HUD_BT, with the test
 * playing the HUD by reading what the service writes to the shadow RFCOMM socket. One test sends
 * an alert broadcast and checks the 37-byte packet. Another checks that a paired device with no
 * name is passed over and that destroying the service sends a packet with zeroed fields. Two more
 * check that the service stops itself when Bluetooth is unsupported or switched off.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HUDServiceTest {

	@Test
	public void pairedHudGetsAlertPacket() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice hud = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(hud).setName("HUD_BT");
		shadowOf(adapter).setBondedDevices(Collections.singleton(hud));

		ServiceController<HUDService> service = Robolectric.buildService(HUDService.class).create().startCommand(0, 1);
		// The test is the HUD: the RFCOMM socket the service opens to it (the shadow hands out one socket).
		BluetoothSocket link = hud.createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream received = shadowOf(link).getOutputStreamSink();
		// Waits up to 5 s (250 × 20 ms) for the service to connect the socket, then runs posted
		// work.
		for (int i = 0; i < 250 && !link.isConnected(); i++) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();

		Context context = RuntimeEnvironment.getApplication();
		// The alert's values go as string extras: speed 98, limit 80, distance 450, mode 1.
		context.sendBroadcast(new Intent(HUDService.BROADCAST_ACTION_HUD).addCategory(HUDService.BROADCAST_ACTION_CATEGORY_HUD)
				.putExtra("vel", "98").putExtra("limite", "80").putExtra("distancia", "450").putExtra("modo", "1"));
		// Polls until a whole 37-byte packet has arrived, idling the looper each round so the
		// service's receiver can run.
		for (int i = 0; i < 250 && received.available() < 37; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no packet reached the HUD", received.available() >= 37);
		byte[] packet = new byte[37];
		new DataInputStream(received).readFully(packet);
		service.destroy();

		// Only the header and bytes 13 to 24 are compared; the rest of the packet is not checked.
		assertArrayEquals(new byte[] { '$', 'H', 1 }, Arrays.copyOfRange(packet, 0, 3));
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 194, 0, 0, 0, 80, 0, 0, 0, 98 }, Arrays.copyOfRange(packet, 13, 25));
	}

	@Test
	public void unnamedPairedDeviceIsSkippedAndTheHudGetsTheOffPacketAtDestroy() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice hud = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(hud).setName("HUD_BT");
		BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		// The LinkedHashSet puts the unnamed device first, so the service meets it before HUD_BT
		// and must pass over it.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(unnamed, hud)));

		ServiceController<HUDService> service = Robolectric.buildService(HUDService.class).create().startCommand(0, 1);
		BluetoothSocket link = hud.createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream received = shadowOf(link).getOutputStreamSink();
		for (int i = 0; i < 250 && !link.isConnected(); i++) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		// Destroyed without any alert, the service must still have written a full packet to the
		// socket.
		service.destroy();

		assertTrue("no off packet reached the HUD", received.available() >= 37);
		byte[] packet = new byte[37];
		new DataInputStream(received).readFully(packet);
		assertArrayEquals(new byte[] { '$', 'H', 1 }, Arrays.copyOfRange(packet, 0, 3));
		// Bytes 21 to 24 must be zero in the packet sent at destroy.
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, Arrays.copyOfRange(packet, 21, 25));
	}

	@Test
	public void withoutAdapterOrStartCommandTheServiceStopsCleanly() {
		// With Bluetooth unsupported the service must stop itself during create, and a later start
		// command and destroy must not throw; the static flag is restored before the second case.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ServiceController<HUDService> none = Robolectric.buildService(HUDService.class).create();
		assertTrue(shadowOf(none.get()).isStoppedBySelf());
		none.startCommand(0, 1).destroy();
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Second case: adapter present and enabled, but the service is created and destroyed with
		// no start command.
		Robolectric.buildService(HUDService.class).create().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bluetoothOffOptionsRowShowsToastAndStops() {
		// Adapter disabled; the first options row starts HUDService, and its intent is then
		// delivered to a built service.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ListView lista = Robolectric.buildActivity(Lista_opciones.class).setup().get().getListView();
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<HUDService> service = Robolectric.buildService(HUDService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Expects the Bluetooth-off toast and a service that stopped itself.
		assertEquals(service.get().getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
