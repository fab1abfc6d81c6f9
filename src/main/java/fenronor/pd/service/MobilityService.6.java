package fenronor.pd.service;
import fenronor.pd.service.destination.DestinationCalc;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.GeoCoder;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PredictedCluster;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import com.google.android.gms.common.api.GoogleApiClient;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MobilityService extends Service implements Thread.UncaughtExceptionHandler,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static SensorsData mSensorsData;
    private static StateData mStateData;

    private static int mFullList = 0;
    private static boolean mGpsOn = true;
    private static boolean mNetworkOn = true;

    private static class launchNavigationNotif extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... isUserRequest) {

            // This runs off the main thread because launchNavInternal can wait up to 90000 for a
            // data connection and then do a geocoder lookup for each cluster.
            launchNavInternal();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean newVersion) {
            return;
        }

    }

    private static Location GetBestLastKnownLocation() {
        Location net_loc = null;
        Location gps_loc = null;
        if (mGpsOn == true) {
            try {
                gps_loc = mSensorsData.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
        }

        if (mNetworkOn == true) {
            try {
                net_loc = mSensorsData.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
                net_loc = null;
            }
        }
        Location BestLoc = null;
        if (gps_loc != null)
            BestLoc = gps_loc;

        if (net_loc != null) {
            if (gps_loc == null)
            {
                BestLoc = net_loc;
            } else {
                // prefer the network fix only when it is more than 5 seconds newer
                if (net_loc.getTime() > (gps_loc.getTime() + 5 * 1000))
                    BestLoc = net_loc;
            }
        }
        return BestLoc;
    }

    private static void launchNavigators() {
        launchNav();
        // This is set as soon as the task is queued. The notification may still never be posted.
        mStateData.navigatorWasLaunched = true;
    }

    private static void launchNav() {
        new launchNavigationNotif().execute(new Boolean[]{
                false});
    }

    /**
     * This is a bit flag tested against mDebugMode.
     */
    public static int DEBUG_NAVIGATOR_LAUNCH = 0x0010;

    // true if a cluster closer than 200 m to p is already in the list
    static Boolean AlreadyHere(List<PredictedCluster> DestList, PredictedCluster p) {
        for (int j = 0; j < DestList.size(); j++) {
            // Each check is a linear scan of the list.
            double RoadDist = MainAlgorithm.getAbsDistance(DestList.get(j).getPoint(), p.getPoint());
            if (RoadDist < 200) {
                return true;
            }
        }
        return false;
    }

    static String[] FilterClusters(List<PredictedCluster> clusters, Boolean DebugMode) {
        List<PredictedCluster> closeClusters = new ArrayList<PredictedCluster>();
        List<PredictedCluster> oldClusters = new ArrayList<PredictedCluster>();
        Location currPos = mStateData.mUserLocation;
        String[] FilterStr = new String[clusters.size()];

        // mark clusters that are too close, too far or too old
        for (int i = 0; i < clusters.size(); i++) {
            FilterStr[i] = "";
            if (currPos != null) {
                double distance = MainAlgorithm.getAbsDistance(currPos, clusters.get(i).getPoint());
                // The fix accuracy is subtracted so that an uncertain position counts as closer.
                // For example, a distance of 1200 with accuracy 300 gives 900, so the cluster is
                // marked "C".
                if (distance - currPos.getAccuracy() < 1000)
                {
                    FilterStr[i] += "C";
                }
                // skip clusters more than 300 km away from here
                if ((distance - currPos.getAccuracy()) > (100 * 3 * 1000)) {
                    FilterStr[i] += "F";
                }
            }
            if (clusters.get(i).isTooOld()) {
                FilterStr[i] += "O";
                oldClusters.add(clusters.get(i));
            }

            if (FilterStr[i].length() == 0)
                closeClusters.add(clusters.get(i));
        }
        List<PredictedCluster> TmpOutArr = new ArrayList<PredictedCluster>();
        TmpOutArr.clear();
        // pick clusters grade by grade, choosing by type and time of day
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(System.currentTimeMillis());
        int Hour = cal.get(Calendar.HOUR_OF_DAY);
        int MinGrade = 2;
        int totalResults = 5;
        // The first pass accepts grade 2 and above, and the second accepts grade 1 and above.
        // Clusters added in the first pass come up again in the second, and AlreadyHere rejects
        // them because their distance to themselves is zero. Clusters with a grade below 1 are
        // never chosen here.
        while (true) // MinGrade loop
        {
            for (int j = 0; j < closeClusters.size(); j++) {

                if (closeClusters.get(j).getGrade() < MinGrade)
                    continue;

                if (TmpOutArr.size() == totalResults)
                    break;

                // Type 1 is taken only while fewer than four results are held, which keeps at
                // least one of the five slots for the other types. If type 1 is refused here, the
                // chain still reaches the type 5 and 6 checks, but they do not match it.
                if ((closeClusters.get(j).getType() == 1) && (TmpOutArr.size() < (totalResults - 1))) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                }
                else if (closeClusters.get(j).getType() == 2) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                } else if (Hour < 12) {
                    if (closeClusters.get(j).getType() == 3) {
                        if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                            TmpOutArr.add(closeClusters.get(j));
                        continue;
                    }
                } else if (closeClusters.get(j).getType() == 4) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                    continue;
                }

                if (closeClusters.get(j).getType() == 5) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                } else if (closeClusters.get(j).getType() == 6) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                }
            }
            MinGrade--;
            if (TmpOutArr.size() >= totalResults) // we have enough results
                break;
            if (MinGrade <= 0)
                break;
        }
        // allow one cluster of type 6 per grade
        for (MinGrade = 2; MinGrade > 0; MinGrade--) {
            for (int j = 0; j < closeClusters.size(); j++) {
                if (closeClusters.get(j).getGrade() < MinGrade)
                    continue;
                if (TmpOutArr.size() >= totalResults)
                    break;

                if (closeClusters.get(j).getType() == 6) {
                    if (AlreadyHere(TmpOutArr, closeClusters.get(j)) == false)
                        TmpOutArr.add(closeClusters.get(j));
                    break;
                }
            }
        }
        // fill up from oldClusters if not already there
        for (MinGrade = 3; MinGrade > 0; MinGrade--) {
            for (int j = 0; j < oldClusters.size(); j++) {
                if (oldClusters.get(j).getGrade() < MinGrade)
                    continue;
                if (TmpOutArr.size() >= totalResults)
                    break;

                if (AlreadyHere(TmpOutArr, oldClusters.get(j)) == false)
                    TmpOutArr.add(oldClusters.get(j));
            }
        }


        // In debug mode the original list is kept, and the chosen clusters are inserted in front
        // of it. The list then holds the selection followed by every input cluster.
        if (DebugMode == false) {
            clusters.clear();
        }

        for (int j = 0; j < TmpOutArr.size(); j++) {
            clusters.add(j, TmpOutArr.get(j));
        }
        // The flag strings stay in the original input order. A cluster can collect several
        // letters, for example "CO". Only clusters with no letter go on to the selection passes.
        return FilterStr;
    }

    /**
     * Keeps the first cluster of each group within 200 of an already kept one, and preserves the
     * input order. The returned flags are always empty strings.
     */
    static String[] FilterDuplicates(List<PredictedCluster> clusters) {
        List<PredictedCluster> newClusters = new ArrayList<PredictedCluster>();
        String[] FilterStr = new String[clusters.size()];

        for (int i = 0; i < clusters.size(); i++) {
            FilterStr[i] = "";
            // filter already here
            if (AlreadyHere(newClusters, clusters.get(i)) == false) {
                newClusters.add(clusters.get(i));
            }
        }

        clusters.clear();

        for (int j = 0; j < newClusters.size(); j++) {
            clusters.add(j, newClusters.get(j));
        }
        return FilterStr;
    }

    private static void launchNavInternal() {

        String[] commands = new String[1];
        commands[0] = "";
        String[] actions = new String[1];
        actions[0] = "";

        // Nothing is built unless at least one navigator is enabled.
        if ((mStateData.launchTelmapOnBt == true) || (mStateData.launchWazeOnBt == true) || (mStateData.launchSygicOnBt == true)
                || (mStateData.launchNdriveOnBt == true) || (mStateData.launchGoogleOnBt == true)) {
            // everything within here
        } else // no need to do anything
        {
            return;
        }
        CharSequence contentTitle = myContext.getResources().getString(
                getResourseIdByName(myContext.getApplicationContext().getPackageName(),
                        "string", "navigate_title"));

        NotificationManager mNotificationManager = (NotificationManager) myContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = 0;
        if (mStateData.launchTelmapOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "telmap");
        } else if (mStateData.launchWazeOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "waze");
        } else if (mStateData.launchSygicOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "sygic");
        } else if (mStateData.launchNdriveOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "ndrive");
        } else if (mStateData.launchGoogleOnBt == true) {
            icon = getResourseIdByName(myContext.getApplicationContext()
                    .getPackageName(), "drawable", "googlenav");
        }

        CharSequence tickerText = myContext.getResources().getString(
                getResourseIdByName(myContext.getApplicationContext()
                        .getPackageName(), "string", "navigate_ticker"));
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.sound = Uri.parse("android.resource://"
                + myContext.getApplicationContext().getPackageName() + "/"
                + getResourseIdByName(
                myContext.getApplicationContext()
                        .getPackageName(), "raw", "snooze"));

        // The notification is removed once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Get Predicted Destination (or null if nothing)
        List<PredictedCluster> clusters = new ArrayList<PredictedCluster>();

        if (destCalc != null) {
            clusters = destCalc.getAllPredictedDestinations(null, myContext);

            // A value of 2 means the full list, which is only deduplicated. Any other value,
            // including 0, goes through the regular filtering.
            if (mFullList == 2) // Full List
            {
                FilterDuplicates(clusters);
            } // Filtermode = Regular
            else
                FilterClusters(clusters, ((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true));

        }
        String DebugPredStr = "DebugPrediction ";
        if (mFullList == 2)
            DebugPredStr = "DebugPrediction (full button) ";
        if (mFullList == 1)
            DebugPredStr = "DebugPrediction (regular button) ";

        // The mode is used once and then reset, so the next launch uses regular filtering unless
        // the value is set again.
        mFullList = 0;

        CharSequence contentText = myContext.getResources().getString(
                getResourseIdByName(myContext.getApplicationContext()
                        .getPackageName(), "string", "navigate_body"));

        // if no places, fake
        if (clusters.size() == 0) {
            // In case this is debug build and sygic is on, Add last location as the first point so it works OK
            if (((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true)) {
                Location currPos = mStateData.mUserLocation;
                if (currPos != null) {
                    contentTitle = myContext.getResources().getString(
                            getResourseIdByName(myContext.getApplicationContext()
                                    .getPackageName(), "string", "navigate_ticker"));
                    // This placeholder uses type -1 and grade -1, so it matches none of the type
                    // descriptions below.
                    PredictedCluster po = new PredictedCluster(new Point(currPos.getLatitude(), currPos.getLongitude()), -1, -1, false, new Timestamp(System.currentTimeMillis()), "");
                    clusters.add(po);
                }
            }
        }

        // create the intents for each starting point
        String API_COMMAND_STRING = "";
        String ACTION_STRING = "";

        String[] commands1 = new String[1];
        commands1[0] = "";
        String[] actions1 = new String[1];
        actions1[0] = "";
        String[] AddrStrings = new String[1];
        AddrStrings[0] = "";
        String[] debugStrings = new String[1];
        debugStrings[0] = "";

        if (clusters.size() > 0) {
            PowerManager m_pm = (PowerManager) myContext
                    .getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock m_wl = m_pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "angg_pred");
            WifiManager m_wm = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock m_wfl = m_wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");

            commands1 = new String[clusters.size()];
            actions1 = new String[clusters.size()];
            AddrStrings = new String[clusters.size()];

            String[] Lat = new String[clusters.size()];
            String[] Lon = new String[clusters.size()];
            debugStrings = new String[clusters.size()];

            for (int i = 0; i < clusters.size(); i++) {
                Lat[i] = Double.toString(clusters.get(i).point.getLat());
                Lon[i] = Double.toString(clusters.get(i).point.getLon());
                // take first 9 characters only
                if (Lat[i].length() > 9)
                    Lat[i] = Lat[i].substring(0, 9);
                if (Lon[i].length() > 9)
                    Lon[i] = Lon[i].substring(0, 9);

                String add = clusters.get(i).address;
                AddrStrings[i] = "";

                if ((add == null) || (add.length() == 0)) {
                    // The wake lock and the WiFi lock are held only for the wait and the lookup of
                    // this one cluster. Both are released before the next cluster.
                    if (m_wl.isHeld() == false)
                        m_wl.acquire();

                    if (m_wfl.isHeld() == false)
                        m_wfl.acquire();

                    GeneralUtil.WaitForDataConnection(myContext, 90000);
                    add = GeoCoder.getPlaceNameFor(myContext, clusters.get(i).point);

                    if (m_wfl.isHeld() == true)
                        m_wfl.release();

                    if (m_wl.isHeld() == true)
                        m_wl.release();

                    // no address found: in debug mode with sygic show a placeholder, otherwise leave it empty
                    if (add == null) {
                        if (((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true)) {
                            add = "No address available";
                        } else
                            add = "";
                    } else {
                        // Only a lookup that returned an address is written back, so later
                        // launches can skip the geocoder for this point.
                        if (destCalc != null) {
                            destCalc.updateDestinationHistogramAddress(clusters.get(i).point, add, myContext);
                        }
                    }
                }
                // In debug mode with Sygic, the address string always starts with the type and
                // grade. Such clusters are never dropped for lacking an address.
                if (((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) && (mStateData.launchSygicOnBt == true))
                    AddrStrings[i] = String.format("%d: %d, %s", clusters.get(i).type, clusters.get(i).grade, add);
                else
                    AddrStrings[i] = String.format("%s", add);

                // The priority is Telmap, then Waze, then Sygic, then Ndrive or Google, the same
                // order used for the icon. Ndrive and Google share the Google navigation URI.
                if (mStateData.launchTelmapOnBt == true) {
                    API_COMMAND_STRING = "VERSION=5.0" + "|" + "APP_ID=AppName"
                            + "|" + "ACTION=NAVIGATE" + "|"
                            + "NAVIGATION_MODE=RT_DRIVE" + "|" + "LAT=" + Lat[i]
                            + "|" + "LON=" + Lon[i] + "|";
                    API_COMMAND_STRING = "telmap://clientapi/"
                            + Uri.parse(API_COMMAND_STRING);
                    ACTION_STRING = "remote.ACTION_REMOTE_COMMAND";
                } else if (mStateData.launchWazeOnBt == true) {
                    API_COMMAND_STRING = "waze://?ll=" + Lat[i] + ","
                            + Lon[i] + "&navigate=yes";
                    ACTION_STRING = Intent.ACTION_VIEW;
                } else if (mStateData.launchSygicOnBt == true) {
                    // Sygic takes the longitude before the latitude.
                    API_COMMAND_STRING = "http://com.sygic.aura/coordinate|"
                            + Lon[i] + "|" + Lat[i]
                            + "|drive";
                    ACTION_STRING = Intent.ACTION_VIEW;
                } else if ((mStateData.launchNdriveOnBt == true) || (mStateData.launchGoogleOnBt == true)) {
                    API_COMMAND_STRING = "google.navigation:q=" + Lat[i] + "," + Lon[i] + "&mode=d";
                    ACTION_STRING = Intent.ACTION_VIEW;
                }
                commands1[i] = API_COMMAND_STRING;
                actions1[i] = ACTION_STRING;
                if ((mDebugMode & DEBUG_NAVIGATOR_LAUNCH) > 0) {
                    debugStrings[i] = clusters.get(i).toString();
                } else {
                    Calendar cal = Calendar.getInstance();
                    int ReportHour = cal.get(Calendar.HOUR_OF_DAY);
                    int ReportMin = cal.get(Calendar.MINUTE);
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Index 0 is filler, so
                    // 1 maps to "Sundays".
                    final String[] daysArray = {"Sundays", "Sundays", "Mondays",
                            "Tuesdays", "Wednesdays", "Thursdays", "Fridays",
                            "Saturdays"};

                    if (clusters.get(i).getType() == 1) {
                        // The window runs from one hour before to three hours after the current
                        // hour. For example, at 14 it shows "13:00 - 17:00".
                        debugStrings[i] = "Popular destination for " + daysArray[day] + " at " + (ReportHour - 1) + ":00 - " + (ReportHour + 3) + ":00";
                    } else if (clusters.get(i).getType() == 2) {
                        debugStrings[i] = "Popular destination for all working days at " + (ReportHour - 1) + ":00 - " + (ReportHour + 3) + ":00";
                    } else if (clusters.get(i).getType() == 3) {
                        debugStrings[i] = "Popular destination for all working days between 06:00 to 12:00 ";
                    } else if (clusters.get(i).getType() == 4) {
                        debugStrings[i] = "Popular destination for all working days between 12:00 to 24:00 ";
                    } else if (clusters.get(i).getType() == 5) {
                        debugStrings[i] = "Most Popular destination for all working days at any hour";
                    } else if (clusters.get(i).getType() == 6) {
                        debugStrings[i] = "Most Popular destination for all working and weekend days at any hour";
                    }
                }
            }
        }
        // keep only clusters that have an address
        int filledGaps = 0;
        int KK = 0;

        // When there are no clusters, this loop does not run, and the one-element placeholder
        // arrays are never read.
        for (int j = 0; j < clusters.size(); j++) {
            if (AddrStrings[j].length() > 0)
                filledGaps++;
        }

        // Only clusters with an address are copied, and their order is kept. The commands,
        // actions, address and debug arrays stay index-aligned.
        if (filledGaps > 0) {
            String[] commands2 = new String[filledGaps];
            String[] actions2 = new String[filledGaps];
            String[] address = new String[filledGaps];
            String[] debug = new String[filledGaps];

            for (int j = 0; j < clusters.size(); j++) {
                if (AddrStrings[j].length() > 0) {
                    DebugPredStr += AddrStrings[j] + "; ";
                    commands2[KK] = commands1[j];
                    actions2[KK] = actions1[j];
                    address[KK] = AddrStrings[j];
                    debug[KK] = debugStrings[j];
                    KK++;
                }
            }

            SendLogToServer(DebugPredStr);

            Intent notificationIntent = new Intent(myContext
                    .getApplicationContext(), NavigateActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("commands", commands2);
            notificationIntent.putExtra("address", address);
            notificationIntent.putExtra("actions", actions2);
            notificationIntent.putExtra("debug", debug);
            notificationIntent.putExtra("time", System.currentTimeMillis());

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces
            // its extras with this launch's arrays.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    myContext, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(myContext, contentTitle,
                    contentText, contentIntent);
            // The fixed id 3 makes each new notification replace the previous one.
            mNotificationManager.notify(
                    3, notification);
        } // else - none found, no notification

    }

    private static DestinationCalc destCalc = null;

    static void GetOtherAppsGps() {
        Location loc = null;
        try {
            loc = mSensorsData.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        if (loc != null) {
            if ((loc.getLatitude() != 0.0) && (loc.getLongitude() != 0.0) && (!Double.isNaN(loc.getLatitude())) && (!Double.isNaN(loc.getLatitude()))) {
                // first, look if the GPS showing moving and more recent than we saw before
                if ((loc.hasSpeed()) && (loc.getSpeed() > 6) && (loc.getTime() > mSensorsData.mPreviousLastKnownTime) && (mStateData.mAlgorithmState != 1)) {
                    // elapsedRealtime is used here because it is not affected by changes to the
                    // wall clock.
                    mSensorsData.mPreviousGpsRun = SystemClock.elapsedRealtime();
                    activatePassive();
                } else {
                    // no moving GPS fix for 5 seconds: stop passive listening
                    if ((mSensorsData.mPreviousGpsRun + 5000) < SystemClock.elapsedRealtime()) {
                        stopPassive();
                    }
                }
                // The fix time is stored so that the same last-known fix cannot restart passive
                // listening twice.
                mSensorsData.mPreviousLastKnownTime = loc.getTime();
            }
        }
    }

    private static boolean isAppRunning() {
        ActivityManager mActivityManager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> services = mActivityManager.getRunningTasks(Integer.MAX_VALUE);

        boolean isServiceFound = false;

        // getRunningTasks lists the most recent task first, so this checks only the foreground
        // task.
        if (services.get(0).baseActivity.toString().contains(mStateData.ParkAppName))
        {
            isServiceFound = true;
        }
        return isServiceFound;
    }

    private static long mLastAppPark = 0;
    private static int mParkAppUsed = 0;
    static void checkParkApp() {
        if (mStateData.AppParkNotification == true) {
            if (isAppRunning() == true) {
                // A new use is counted only after more than 10 seconds without seeing the app in
                // front. The timestamp is refreshed on every sighting, so sightings at 0, 5 and 12
                // seconds count once.
                if (mLastAppPark + 10000 < System.currentTimeMillis()) {
                    mParkAppUsed++;
                }
                mLastAppPark = System.currentTimeMillis();
            }
        }
    }

    public static Context myContext;
    public static int mDebugMode = 0;
}
