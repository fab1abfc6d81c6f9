/*
 * Keeps a set of circular location alerts keyed by id, saves them to a private app file, and on
 * each run call checks a position fix against every alert. For each alert, run broadcasts an enter
 * or exit intent and decides whether a fresh network fix is needed. The constructor loads saved
 * alerts through SaveData. newAlert, removeAlert and removeAll edit the alert map, save it and log
 * the change. All alerts live in a static map inside SaveData, so every LocationAlert instance
 * sees the same set.
 */
package fenronor.pd.service;

import fenronor.pd.service.util.Point;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class LocationAlert {
	/**
	 * Reset to false at the start of each run and set to true when any alert's estimated time to
	 * its boundary has already passed since the fix was taken; callers read it after run.
	 */
	public boolean needNetwork = false;
	private boolean needGPS = false;

	Location LastPos = null;// previous position
	SaveData data;
	/**
	 * Static, so every instance and SaveData use the context of the most recently built
	 * LocationAlert for toasts, broadcasts and file access.
	 */
	private static Context myContext;

	public LocationAlert(Context ctx) {
		// Must be set before loading, because SaveData opens the file through this context.
		myContext = ctx;

		data = SaveData.loadData(this);
		if (data == null) {
			data = SaveData.getInstance();
		}
	}

	public void newAlert(double lat, double lon, long radius,
			long expiration, long id, boolean Exit, boolean Enter,
			boolean highAccuracy) {
		// A duplicate id only shows a toast: nothing is stored, saved or logged, and the existing
		// alert stays unchanged.
		if (data.AllAlerts.containsKey(id)) {
			Toast.makeText(myContext,
					"Alert id already exist, remove it before adding new one",
					Toast.LENGTH_SHORT).show();
		} else {
			Alert alert = new Alert();

			alert.latitude = lat;
			alert.longitude = lon;
			alert.radius = radius;
			alert.expiration = expiration;
			alert.id = id;
			alert.alertEnter = Enter;
			alert.alertExit = Exit;
			alert.highAccuracy = highAccuracy;
			// firstTime lets the first run fire an enter or exit alert from the current position
			// alone, with no earlier inside or outside state.
			alert.firstTime = true;
			data.AllAlerts.put(alert.id, alert);
			SaveData.saveData(data);

			MobilityService.SendLogToServer("Alert: new location: lat="
					+ lat + ",lon=" + lon + ",radius=" + radius + ",exp="
					+ expiration + ",id=" + id + ",exit=" + Exit + ",enter="
					+ Enter + ",accuracy=" + highAccuracy);
		}
	}

	public void removeAlert(long id) {
		// A missing id only shows a toast; the remove, save and log below still run.
		if (data.AllAlerts.containsKey(id) != true)
			Toast.makeText(myContext, "Alert id does not exist",
					Toast.LENGTH_SHORT).show();

		data.AllAlerts.remove(id);
		SaveData.saveData(data);
		
		MobilityService.SendLogToServer("Alert: removed location: id=" + id);

	}

	public void removeAll() {
		data.AllAlerts.clear();
		SaveData.saveData(data);
		
		MobilityService.SendLogToServer("Alert: removed all locations");
	}

	

	public boolean isEmpty() {
		return data.AllAlerts.size() == 0;
	}

	public void run(int state, boolean walking, boolean IsCharging,
			boolean IsWifiConnected, boolean IsScreenOn, boolean BtConnected,
			Location currentPos, int deepsleep) {
		needNetwork = false;
		boolean needSave = false;

		if (LastPos == null)
			LastPos = currentPos;

		// A null fix leaves every alert untouched and needNetwork false.
		if (currentPos != null) {
			for (Alert currAlert : data.AllAlerts.values()) {
				Point alertPoint = new Point(currAlert.latitude,
						currAlert.longitude);
				Point alertPosition = new Point(currAlert.latitudePos,
						currAlert.longitudePos);
				// puredistance is the distance in metres from the fix to the alert centre.
				// distance subtracts the fix accuracy and the radius, so it is negative whenever
				// the accuracy circle touches the alert circle: puredistance 120, accuracy 30 and
				// radius 100 give -10, which counts as inside.
				double puredistance = MainAlgorithm.getAbsDistance(currentPos,
						alertPoint);

				// alert distance - depends on gps circle
				double distance = puredistance - currentPos.getAccuracy()
						- currAlert.radius;

				// distance between previous and current pos on gps circle
				double distToPrev = MainAlgorithm.getAbsDistance(currentPos,
						alertPosition);
				// A value below zero means the current accuracy circle overlaps that of the last
				// stored inside fix, so the move is too small to count as leaving.
				distToPrev = distToPrev - currentPos.getAccuracy()
						- currAlert.accuracyPos;

				// exit is generated when we were inside and moved out of
				// the place
				if (currAlert.alertExit && (currAlert.isInside  && distToPrev>=0 || currAlert.firstTime) && distance >= 0) {
					Intent alertIntent = new Intent(
							"fenronor.pd.service.intent.LOCATION_ALERT");
					if (alertIntent != null) {
						alertIntent.putExtra("latitude",
								currentPos.getLatitude());
						alertIntent.putExtra("longitude",
								currentPos.getLongitude());
						alertIntent.putExtra("accuracy",
								currentPos.getAccuracy());
						alertIntent.putExtra("alertLatitude",
								currAlert.latitude);
						alertIntent.putExtra("alertLongitude",
								currAlert.longitude);
						alertIntent.putExtra("alertRadius", currAlert.radius);
						alertIntent.putExtra("id", currAlert.id);
						alertIntent.putExtra("exit", true);
						alertIntent.putExtra("enter", false);
						myContext.sendBroadcast(alertIntent);
						MobilityService.SendLogToServer("Alert: exit alert id=" +
								currAlert.id + ",lat=" +
								currAlert.latitude + ",lon=" +
							currAlert.longitude);
					}

				} else if (currAlert.alertEnter && (currAlert.isOutside || currAlert.firstTime)&& distance < 0) {
					// An enter fires when the alert was last marked outside, or on its first run,
					// and the accuracy circle now overlaps the radius; its extras match the exit
					// broadcast except for the two flags.
					Intent alertIntent = new Intent(
							"fenronor.pd.service.intent.LOCATION_ALERT");
					if (alertIntent != null) {
						alertIntent.putExtra("latitude",
								currentPos.getLatitude());
						alertIntent.putExtra("longitude",
								currentPos.getLongitude());
						alertIntent.putExtra("accuracy",
								currentPos.getAccuracy());
						alertIntent.putExtra("alertLatitude",
								currAlert.latitude);
						alertIntent.putExtra("alertLongitude",
								currAlert.longitude);
						alertIntent.putExtra("alertRadius", currAlert.radius);
						alertIntent.putExtra("id", currAlert.id);
						alertIntent.putExtra("exit", false);
						alertIntent.putExtra("enter", true);
						myContext.sendBroadcast(alertIntent);
						MobilityService.SendLogToServer("Alert: enter alert id=" +
								currAlert.id + ",lat=" +
								currAlert.latitude + ",lon=" +
							currAlert.longitude);
					}
				}

				// An outside reading only clears an inside state once the fix has clearly moved
				// from the stored inside position, so a poor fix near the edge does not flip it.
				if (distance >= 0) {
					if (!currAlert.isInside || distToPrev>=0 || currAlert.firstTime) {
						// A save is needed only when the flags actually change.
						if (currAlert.isInside || !currAlert.isOutside)
							needSave = true;

						currAlert.isInside = false;
						currAlert.isOutside = true;
						if (currAlert.alertEnter) {
							// Only enter alerts need an early fix while outside. At an assumed 50
							// m/s, 3000 m takes 60 s; less the 30 s margin that gives 30000 ms, so
							// a fix older than 30 s asks for the network.
							if (state == 1) {
								// assume 50m/sec in this state
								double NetOffPeriod = distance / 50.0;
								// reduce half a minute from all
								NetOffPeriod = 1000.0 * NetOffPeriod - 30000;
								// need network ?
								if (currentPos.getTime() + NetOffPeriod < System
										.currentTimeMillis()) {
									needNetwork = true;
								}
							} else if (walking) {
								// assume 2m/sec when walking
								double NetOffPeriod = distance / 2.0;
								// reduce one minute from all
								NetOffPeriod = 1000.0 * NetOffPeriod - 60000;
								// need network ?
								if (currentPos.getTime() + NetOffPeriod < System
										.currentTimeMillis()) {
									// Walking example: 200 m at 2 m/s is 100 s, and less the 60 s
									// margin that is 40000 ms, so a fix older than 40 s reaches
									// here.
									needNetwork = true;
								}
							}
						}
					}
				} else {
					// A save is needed unless the alert was already marked inside and not outside.
					if (!currAlert.isInside || currAlert.isOutside)
						needSave = true;

					// The inside position stored below is what distToPrev measures later exits
					// against.
					currAlert.isInside = true;
					currAlert.isOutside = false;
					// save current position
					currAlert.latitudePos = currentPos.getLatitude();
					currAlert.longitudePos = currentPos.getLongitude();
					currAlert.accuracyPos = currentPos.getAccuracy();
					// The time left is the margin to the edge, radius minus puredistance minus
					// accuracy: 500, 100 and 20 leave 380 m, which at 2 m/s is 190 s, or 130000 ms
					// after the 60 s margin. No network is asked for while Wi-Fi is connected.
					if (state == 1 && !IsWifiConnected) {
						// assume 50m/sec in this state
						double NetOffPeriod = (currAlert.radius - puredistance - currentPos
								.getAccuracy()) / 50.0;
						// reduce half a minute from all
						NetOffPeriod = 1000.0 * NetOffPeriod - 30000;
						// need network ?
						if (currentPos.getTime() + NetOffPeriod < System
								.currentTimeMillis()) {
							needNetwork = true;
						}
					} else if (walking && !IsWifiConnected) {
						// assume 2m/sec when walking
						double NetOffPeriod = (currAlert.radius - puredistance - currentPos
								.getAccuracy()) / 2.0;
						// reduce one minute from all
						NetOffPeriod = 1000.0 * NetOffPeriod - 60000;
						// need network ?
						if (currentPos.getTime() + NetOffPeriod < System
								.currentTimeMillis()) {
							needNetwork = true;
						}
					}
				}
				LastPos = currentPos;
				// Cleared after the first run with a fix, so later runs depend only on the inside
				// and outside flags.
				currAlert.firstTime = false;

				// needSave is not reset for each alert, so once one alert changes, the data is
				// saved again after each remaining alert in this run.
				if (needSave) {
					SaveData.saveData(data);
				}
			}
		}
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing LocationAlert; loadData builds
	 * them with me.new Alert().
	 */
	class Alert implements Serializable {

		private static final long serialVersionUID = 1L;

		double latitude;
		double longitude;
		long radius;
		boolean isInside = false;
		long TimeInside = 0;
		boolean isOutside = false;
		long TimeOutside = 0;
		double latitudePos;
		double longitudePos;
		float accuracyPos;
		long expiration;
		long id;
		boolean alertEnter;
		boolean alertExit;
		boolean highAccuracy;
		boolean firstTime = false;
	}

	/**
	 * Holds one shared instance, but the alerts themselves sit in a static map; saving writes the
	 * fields by hand instead of serializing the objects.
	 */
	private static class SaveData implements Serializable {
		static SaveData instance = null;
		private static final long serialVersionUID = 1L;
		private static HashMap<Long, Alert> AllAlerts = new HashMap<Long, Alert>();

		public static SaveData getInstance() {
			if (instance == null)
				instance = new SaveData();

			return instance;
		}

		public static void saveData(SaveData instance) {
			try {
				ObjectOutput out = new ObjectOutputStream(
						myContext.getApplicationContext().openFileOutput(
								"alert.data", Context.MODE_PRIVATE));

				// The file holds a count, then eleven fields per alert in this order, and loadData
				// reads them in the same order, so a change here must be made there too. isInside,
				// isOutside, firstTime and the time fields are not written.
				out.writeInt(AllAlerts.size());
				for (Alert alert : AllAlerts.values()) {
					out.writeDouble(alert.latitude);
					out.writeDouble(alert.longitude);
					out.writeLong(alert.radius);
					out.writeDouble(alert.latitudePos);
					out.writeDouble(alert.longitudePos);
					out.writeFloat(alert.accuracyPos);
					out.writeLong(alert.expiration);
					out.writeLong(alert.id);
					out.writeBoolean(alert.alertEnter);
					out.writeBoolean(alert.alertExit);
					out.writeBoolean(alert.highAccuracy);
				}
				out.close();

			} catch (Exception e) {
				// A write failure is only printed; the alerts in memory stay as they are.
				e.printStackTrace();
			}
		}

		public static SaveData loadData(LocationAlert me) {
			SaveData ss = SaveData.getInstance();

			try {
				ObjectInput in = new ObjectInputStream(
						myContext.getApplicationContext().openFileInput(
								"alert.data"));

				// Alerts are added to the static map, so entries already there stay and an equal
				// id is replaced. A reloaded alert has firstTime false and both flags false.
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					Alert alert = me.new Alert();
					alert.latitude = in.readDouble();
					alert.longitude = in.readDouble();
					alert.radius = in.readLong();
					alert.latitudePos = in.readDouble();
					alert.longitudePos = in.readDouble();
					alert.accuracyPos = in.readFloat();
					alert.expiration = in.readLong();
					alert.id = in.readLong();
					alert.alertEnter = in.readBoolean();
					alert.alertExit = in.readBoolean();
					alert.highAccuracy = in.readBoolean();
					AllAlerts.put(alert.id, alert);
				}
				in.close();
			} catch (Exception exp) {

			}
			// ss comes from getInstance, so it is returned even after a failed read, such as a
			// missing file on first start, and alerts read before a failure stay in the map.
			return ss;
		}
	}

};
