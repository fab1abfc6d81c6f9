/*
 * Provides two static helpers. The first gives the great-circle distance in meters between two
 * Point coordinates. The second blocks the calling thread, polling the Android connectivity
 * service once a second until a data connection is up or the timeout passes. Exceptions raised
 * while polling are counted and labelled in static fields of MobilityService.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

//------------------------------------------------------------------
//	getAbsDistance
//------------------------------------------------------------------
/**
*
* This function calculate the actual distance between two points
*/
public class GeneralUtil {
	public static double getAbsDistance(Point start, Point stop) {
	    double l1 = (start.getLat()/180)*Math.PI;
		double l2 = (stop.getLat()/180)*Math.PI;
		double g1 = (start.getLon()/180)*Math.PI;
		double g2 = (stop.getLon()/180)*Math.PI;
		// Spherical law of cosines on an Earth radius of 6371000 m; Math.min keeps rounding from
		// pushing the acos argument above 1, which would give NaN. Example: two points one degree
		// of latitude apart on one meridian give acos(cos(pi/180)) = 0.01745 rad, about 111195 m.
		double d = Math.acos(Math.min(1, Math.sin(l1)*Math.sin(l2) + Math.cos(l1)*Math.cos(l2) * Math.cos(g2-g1)))*6371000; // meters distance
		return StrictMath.abs(d);
	}
    
    
    //------------------------------------------------------------------------------------------------------------------------
    //	WaitForDataConnection
    //------------------------------------------------------------------------------------------------------------------------
    /**
    *	Polls once a second until there is a data connection or TimeOut milliseconds have passed
    *
    */
    public static Boolean	WaitForDataConnection(Context myContext , int TimeOut)
    {
          // elapsedRealtime counts from boot and is not moved by wall-clock changes, so the
          // timeout measures real waiting time.
          long		StartTime = SystemClock.elapsedRealtime();
          boolean	connected = false;

          while (!connected)
          {
                try
                {
                      ConnectivityManager cm = (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                      NetworkInfo info = cm.getActiveNetworkInfo();

                      // A null NetworkInfo means there is no active network, so it counts as not
                      // connected.
                      connected = (info != null) && info.isAvailable() && info.isConnected();
                }
                catch (Exception e)
                {
                      System.out.println("CheckConnectivity Exception: " + e.getMessage());
                      connected = false;

                      // there is some connectivity related exception
                      MobilityService.mExceptions++;
                      MobilityService.mExceptionStr ="CheckConnectivity";
                }

                if (!connected)
                {
                      SystemClock.sleep(1000);    // 1 second

                      if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                            Log.i("connect THREAD:", " retrying poll connection");
                }

                // The deadline is tested after each one-second sleep, so with TimeOut 3000 about
                // three polls are made before false is returned.
                if (SystemClock.elapsedRealtime() > TimeOut + StartTime)
                      return (false);
          }
      
          return (true);    // we are connected
    }
}
