package fenronor.pd.service.server;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Gives the id this device reports to the servers: the same UUID the service's logger builds from
 * the Android id, the device id and the SIM serial.
 */
public class DeviceData {

	public String getDeviceId(Context context) {
		String tmDevice = "";
		String tmSerial = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
			} catch (SecurityException e) {
				tmDevice = tmSerial = "null";
			}
		}
		String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode()).toString();
	}
}
