package tsi.apro.alertpro4android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The HUD's Bluetooth link: one RFCOMM (serial port) connection, either accepted while listening
 * or opened to a paired device. It reports to HUDService's handler with the MESSAGE_* codes.
 */
public class BluetoothHUD {
	private static final String TAG = "BluetoothHUD";
	// Serial Port Profile
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states, sent as arg1 of MESSAGE_STATE_CHANGE
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private int mState = STATE_NONE;
	private BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public BluetoothHUD(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(HUDService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Listens for the HUD to open the connection. */
	public synchronized void start() {
		stop();
		try {
			final BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord(TAG, MY_UUID);
			mServerSocket = server;
			setState(STATE_LISTEN);
			new Thread() {
				public void run() {
					try {
						BluetoothSocket socket = server.accept();
						connected(socket, socket.getRemoteDevice());
					} catch (IOException e) {
						Log.i(TAG, "listen ended: " + e.getMessage());
					}
				}
			}.start();
		} catch (IOException e) {
			Log.e(TAG, "listen failed", e);
		}
	}

	/** Opens the connection to the device. */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		setState(STATE_CONNECTING);
		new Thread() {
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(MY_UUID);
					socket.connect();
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					close(socket);
					synchronized (BluetoothHUD.this) {
						if (mState == STATE_CONNECTING) failed("Unable to connect device");
					}
					return;
				}
				connected(socket, device);
			}
		}.start();
	}

	// Takes the socket as the link, reports the device name and reads until it breaks.
	private void connected(BluetoothSocket socket, BluetoothDevice device) {
		InputStream in;
		synchronized (this) {
			// stop() came first: the link is not wanted any more.
			if (mState == STATE_NONE) {
				close(socket);
				return;
			}
			close(mServerSocket);
			mServerSocket = null;
			try {
				in = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
				close(socket);
				failed("Unable to connect device");
				return;
			}
			mSocket = socket;
			Message msg = mHandler.obtainMessage(HUDService.MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(HUDService.DEVICE_NAME, device.getName());
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			setState(STATE_CONNECTED);
		}
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				int bytes = in.read(buffer);
				if (bytes < 0) throw new IOException("end of stream");
				mHandler.obtainMessage(HUDService.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
			}
		} catch (IOException e) {
			synchronized (this) {
				// A socket closed by stop() is no longer mSocket and reports nothing.
				if (mSocket == socket) {
					stop();
					failed("Device connection was lost");
				}
			}
		}
	}

	private void failed(String text) {
		setState(STATE_NONE);
		Message msg = mHandler.obtainMessage(HUDService.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(HUDService.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** Closes the listening and the connected socket. */
	public synchronized void stop() {
		close(mServerSocket);
		close(mSocket);
		mServerSocket = null;
		mSocket = null;
		mOutStream = null;
		mState = STATE_NONE;
	}

	/** Sends the bytes to the connected HUD; nothing is sent without a connection. */
	public void write(byte[] out) {
		OutputStream stream;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			stream = mOutStream;
		}
		try {
			stream.write(out);
			mHandler.obtainMessage(HUDService.MESSAGE_WRITE, out.length, -1, out).sendToTarget();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}
}
