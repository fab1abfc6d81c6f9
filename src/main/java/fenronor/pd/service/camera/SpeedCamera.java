/*
 * Parses one semicolon-separated camera record into public fields: longitude, latitude, type,
 * speed limit, direction type, direction in degrees, location and number, in that order. It also
 * tests whether a given point lies within a 0.0225-degree box of the camera.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.util.Log;

public class SpeedCamera {

    private static final String TAG = "FenronorPDCameras";

    // modes proximity
    public static final int SPEED_BELOW_THE_LIMIT = 0;
    public static final int SPEED_LIMIT_EXCEEDING = 1;
    public static final int UNDEFINED_SPEED_LIMIT = 2;

    public static double ALERT_GEO_DISTANCE = 0.0045;
    public static double DETECTION_GEO_DISTANCE = 0.0225;

    public double mLongitude = 0;
    public double mLatitude = 0;
    public int mType = 0;
    public int mSpeedLimit = 0;
    public int mDirType = 0;
    public int mDirection = 0;
    public String mLocation = "";
    public String mNumber = "";

    // constructor
    // populate speed cameras from text string line
    public SpeedCamera(String aLine) {

        // get line data and parse the line
        String delims = "[;]";
        // Fields are filled in order, and any parse or index error stops the rest. A seven-token
        // line sets every numeric field and location but throws at tokens[7], leaving mNumber
        // empty. A non-numeric latitude keeps longitude and leaves latitude and every later field
        // at its default.
        String[] tokens = aLine.split(delims);

        // check tokens
        if (tokens.length < 6 &&
                (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.e(TAG, "Check string format " + aLine);
        // try - catch for numbers
        try {
            mLongitude = Double.parseDouble(tokens[0]);
            mLatitude = Double.parseDouble(tokens[1]);
            mType = Integer.parseInt(tokens[2]);
            mSpeedLimit = Integer.parseInt(tokens[3]);
            mDirType = Integer.parseInt(tokens[4]);
            mDirection = Integer.parseInt(tokens[5]);
            mLocation = tokens[6];
            mNumber = tokens[7];
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "new camera at lat: " + mLatitude + " long: " + mLongitude + " limit: " + mSpeedLimit);
        }
        catch (Exception e) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "Couldn't convert a string " + aLine);
        }

    }

    /**
     * Tests each axis separately against the box, inclusive at the edge, rather than computing a
     * distance. Because the comparisons are negated, a NaN coordinate also counts as close.
     * Arguments come latitude first.
     */
    boolean isGeoPointCloseToCamera(double Latitude, double Longitute) {
        boolean close = false;
        if (!(Math.abs(Longitute - this.mLongitude) > DETECTION_GEO_DISTANCE) &&
                !(Math.abs(Latitude - this.mLatitude) > DETECTION_GEO_DISTANCE)) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.i("SpeedCamera", "Geo point close to camera");
            close = true;
        }
        return close;
    }
}
