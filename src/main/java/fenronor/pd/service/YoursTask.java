/*
 * Looks up a walking route on a background thread, reads the travel time from the XML reply and
 * broadcasts it in a MobilityService.FENRONOR_WALKING_TIME intent under the extra "travelTime".
 */
package fenronor.pd.service;

import fenronor.pd.service.util.ServerClient;
import fenronor.pd.service.util.XmlParser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YoursTask {
    public void run(final Context context,
        final double fromLat, final double fromLon, final double toLat, final double toLon) {
        // run returns at once. Each call starts its own thread, so replies can arrive in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = ServerClient.getRouteFromYOURS(Double.toString(fromLat), Double.toString(fromLon), Double.toString(toLat), Double.toString(toLon), "Service", 8000, "foot");
                // Stays 0 when getRouteFromYOURS returns null, so listeners receive 0 when the
                // request fails.
                int travelTime = 0;
                if (result != null) {

                    XmlParser parser = new XmlParser(result);
                    travelTime = parser.getRouteTravelTime();
                }
                Log.i("GET_WALKING_TIME", "fromLat=" + fromLat + " fromLon=" + fromLon + " toLat=" + toLat + " toLon=" + toLon + " time=" + travelTime);

                Intent walkTimeIntent = new Intent(MobilityService.FENRONOR_WALKING_TIME);
                if (walkTimeIntent != null) {
                    walkTimeIntent.putExtra("travelTime", travelTime);
                    // The broadcast is sent on every call, from the worker thread, using the
                    // Context captured when run was called.
                    context.sendBroadcast(walkTimeIntent);
                }
            }
        }).start();
    }
}
