package fenronor.pd.service.server;

import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.ServerClient;

import java.sql.Timestamp;

/**
 * Sends one line to the log server, as the service's LogToServer does: setValue gives the line,
 * and each run of the task sends the line set last.
 */
public class UpdateTask implements Runnable {

	private final String mDevId;
	private final String mVersion;
	private volatile String mValue = "";

	public UpdateTask(String devId, String version) {
		mDevId = devId;
		mVersion = version;
	}

	public void setValue(String value) {
		mValue = value;
	}

	@Override
	public void run() {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String parameters = "user=" + mDevId + "&version=" + mVersion + "&type=" + mValue
				+ "&clientVer=&clientTime=" + now.toString();
		String query = "php/services/l_h_ed.php?params=" + EncodingUtil.encodeString(parameters.trim());
		ServerClient.getDataFromServer(ServerClient.HYPERLOCAL_SERVER_ADDR, query.replace(' ', '_'), "FenronorPD", 8000);
	}
}
