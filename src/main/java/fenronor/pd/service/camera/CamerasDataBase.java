/*
 * Holds a set of speed cameras loaded from text records and answers proximity queries against it.
 * Records come either from plain files in app-private storage (string constructor, update) or from
 * an RC4-decoded UTF-16BE raw resource. SpeedCamera parses each line, and records lying near (0,0)
 * are dropped. After each load the list is copied into maCameras and sorted by longitude.
 * checkCamerasForAlert and checkCamerasDistance read only that sorted array, so they report
 * nothing until a load has run. Loads append to mlCameras; Clear, update and the constructors
 * empty it first.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.Rc4;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CamerasDataBase {

    private static final String TAG = "FenronorPDCameras";

    // constants
    // camera types
    public static final int NO_CAMERA_DETECTED = 0;
    public static final int STATIC_CAMERA = 1;
    public static final int TRAFFIC_LIGHTS_CAMERA = 2;
    public static final int RED_LIGHTS_CROSSING_CAMERA = 3;
    public static final int SPEED_CAMERA = 4;
    public static final int MOBILE_CAMERA_AMBUSH = 5;

    // geo-degree thresholds and distances in meters
    public static double SPEED_CAMERA_REGION_THR = 0.0225;
    /**
     * Degree spans measured on the latitude axis: 0.0045 degrees is about 500 m (6371000 m ×
     * 0.0045 × π/180 ≈ 500) and 0.0225 degrees about 2.5 km. The metre values are the radii used
     * by checkCamerasForAlert (500) and checkCamerasDistance (4000).
     */
    public static double SPEED_CAMERA_NEAR_THR = 0.0045;
    public static double SPEED_CAMERA_NEAR = 500;
    public static double SPEED_CAMERA_DIST_METERS = 4000;

    // array to hold the cameras
    ArrayList<SpeedCamera> mlCameras = new ArrayList<SpeedCamera>();
    /**
     * Snapshot of mlCameras sorted by ascending longitude, rebuilt after each parse. It is null
     * until the first parse, and while it is null both check methods return a no-alert result.
     */
    SpeedCamera maCameras[] = null;

    public boolean Visible = false;
    public boolean Fetched = false;
    private Context mContext;
    /**
     * File names given to the string constructor; update() reads them again.
     */
    String[] camerasFileName;
    int[] mCamerasRes = null;

    // flag that raises when the list of cameras is updated
    public boolean isUpdated = false;

    /**
     * Result of checkCamerasForAlert. index is a position in the longitude-sorted maCameras, not
     * in mlCameras. The no-alert result carries speed limit 90 and index 0.
     */
    public class Alert {
        boolean isAlert;
        double speedLimit;
        int index;

        public Alert(boolean isAlert, double speedLimit, int index) {
            this.isAlert = isAlert;
            this.speedLimit = speedLimit;
            this.index = index;
        }
    };

    /**
     * Latitude and longitude in degrees, the form getAbsDistance expects.
     */
    public class Point {

        public Point(double _Lat, double _Long) {
            this.Lat = _Lat;
            this.Long = _Long;
        }

        public double Lat;
        public double Long;
    }

    /**
     * Parses every named file at once and keeps the names so update() can load them again.
     */
    public CamerasDataBase(Context context, String... fileName) {

        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i(TAG, "CameraDataBase initiated, file is " + fileName[0]);

        mContext = context;
        camerasFileName = fileName;
        if (mlCameras != null)
            mlCameras.clear();

        // read cameras from file
        addCamerasFromCsv(camerasFileName);
    }

    /**
     * Loads nothing; cameras appear only after addCamerasFromCsv(Context, int) is called.
     */
    public CamerasDataBase(Context context, int _CamerasRes[]) {
        mContext = context;
        mCamerasRes = _CamerasRes;
        if (mlCameras != null)
            mlCameras.clear();
    }

    /**
     * Empties the list but leaves maCameras as it was, so the check methods keep using the
     * previous array until the next parse.
     */
    public void Clear() {
        if (mlCameras != null)
            mlCameras.clear();

        return;
    }

    // Get items
    public ArrayList<SpeedCamera> getItems() {
        return mlCameras;
    }

    /**
     * Reads the whole resource in a single read sized by available(), then decodes and parses it
     * into mlCameras. It returns mlCameras itself, the live list rather than a copy, or null when
     * reading throws. FileNotFoundException is caught first because it is a subclass of
     * IOException.
     */
    public ArrayList<SpeedCamera> addCamerasFromCsv(Context ctx, int resourceID) {
        // create POI array from encrypted raw resource

        ArrayList<SpeedCamera> list = null;
        byte[] buffer = null;
        InputStream is;

        is = ctx.getResources().openRawResource(resourceID);

        try {
            int fileLength = is.available();
            buffer = new byte[fileLength];
            is.read(buffer);
        } catch (FileNotFoundException e) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "Couldn't find the file " + resourceID + " " + e);

            return list;

        } catch (IOException e) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "Error reading file " + resourceID + " " + e);

            return list;
        }

        // file read, now decrypt and parse it into the array
        decryptDataFromFile(buffer);
        list = mlCameras;
        return list;
    }

    // create POI array from txt file
    public ArrayList<SpeedCamera> addCamerasFromCsv(String... fileName) {
        byte[] buffer = null;

        // get speed cameras file
        for (int index = 0; index < fileName.length; index++) {
            buffer = getPoiFromFile(fileName[index]);

            if (buffer != null) {
                if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                    Log.e(TAG, "speed cam file content" + new String(buffer));
                String output = new String(buffer);

                getDataFromFile(output);
            }
        }

        return mlCameras;
    }

    /**
     * RC4 is symmetric, so running Rc4.encrypt over the stored bytes yields the plaintext, which
     * is then read as UTF-16BE text.
     */
    private void decryptDataFromFile(byte[] buffer) {

        String text = "";
        String text1 = "";

        // placeholder key
        byte[] key =
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] outBuff = null;

        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.e(TAG, "buffer accepted is " + buffer[0] + ", " + buffer[1] + ", " + buffer[2]);

        if (buffer == null &&
                (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.e(TAG, "exception in decrypting the file - buffer is null");

        try {
            outBuff = Rc4.encrypt(key, buffer);

        } catch (Exception e) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "exception in decrypting the file " + e);
        }

        try {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "buffer decrypted is " + outBuff[0] + ", " + outBuff[1] + ", " + outBuff[2]);

            text = new String(outBuff, "UTF-16BE");
            // text1 decodes the same bytes with the default charset and is only logged.
            text1 = new String(outBuff);
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
                Log.e(TAG, "text string is " + text);
                Log.e(TAG, "text1 string is " + text1);
            }

            // The pattern matches a slash followed by CRLF, a lone CR or a lone LF. A plain CRLF
            // ending therefore splits twice and leaves an empty string between the two breaks,
            // which the length check below drops.
            String lines[] = text.split("/\r\n|\r|\n");
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.i(TAG, "number of lines in file " + lines.length);

            for (int index = 0; index < lines.length; index++) {
                if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                    Log.e(TAG, "speed cameras line " + lines[index]);

                // Lines under 10 characters are skipped as too short for a record; this also drops
                // empty strings left by the split.
                if (lines[index].length() < 10) continue;

                // A record is kept only if it lies outside a 0.0225-degree box around (0,0). Lines
                // whose coordinates fail to parse keep 0,0 and are dropped this way.
                SpeedCamera camera = new SpeedCamera(lines[index]);
                // only include speed camera with actual location
                if (!camera.isGeoPointCloseToCamera(0, 0)) mlCameras.add(camera);

            }

        } catch (UnsupportedEncodingException e) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
                if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                    Log.e(TAG, "Issue with encoding" + e);
            }
        }

        maCameras = new SpeedCamera[mlCameras.size()];
        mlCameras.toArray(maCameras);
        // The sort uses longitude only. Equal longitudes compare as 0, and because Arrays.sort on
        // objects is stable they keep their list order.
        Arrays.sort(maCameras, new Comparator<SpeedCamera>() {
            @Override
            public int compare(SpeedCamera A, SpeedCamera B) {
                return (A.mLongitude < B.mLongitude) ? -1 :
                        (B.mLongitude < A.mLongitude) ? 1 : 0;
            }
        });

    }

    private void getDataFromFile(String output) {
        // Splits on LF only, so in a CRLF file the CR stays at the end of each line and ends up in
        // the last field SpeedCamera reads.
        String lines[] = output.split("\n");
        for (int index = 0; index < lines.length; index++) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "speed cameras data " + lines[index]);
            if (lines[index].length() < 10) continue;
            SpeedCamera camera = new SpeedCamera(lines[index]);
            // only include speed camera with actual location
            if (!camera.isGeoPointCloseToCamera(0, 0)) mlCameras.add(camera);

        }

        maCameras = new SpeedCamera[mlCameras.size()];
        mlCameras.toArray(maCameras);
        Arrays.sort(maCameras, new Comparator<SpeedCamera>() {
            @Override
            public int compare(SpeedCamera a, SpeedCamera b) {
                return (a.mLongitude < b.mLongitude) ? -1 :
                        (b.mLongitude < a.mLongitude) ? 1 :
                                0;
            }
        });
    }

    /**
     * Empties the list and reads the files named at construction again.
     */
    public void update() {
        if (mlCameras != null) mlCameras.clear();
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i(TAG, "CameraDataBase updated, file is " + camerasFileName);
        addCamerasFromCsv(camerasFileName);
    }

    /**
     * Reads a text file from the files directory of MobilityService.ACTIVITY_PACKAGE line by line
     * and joins the lines with LF. Any failure is logged, and the text read so far is returned, or
     * an empty string if nothing was read.
     */
    private String getCamerasFromFile(String fileName) {
        FileInputStream fIn;
        StringBuilder text = new StringBuilder();
        try {
            fIn = mContext.createPackageContext(MobilityService.ACTIVITY_PACKAGE, 0)
                    .openFileInput(fileName);
            fIn.available();
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";

            while ((aDataRow = myReader.readLine()) != null) {
                text.append(aDataRow + "\n");
                if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                    Log.i("SpeedCameraDebug", "file line " + aDataRow);

            }

        } catch (Exception e) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.i("SpeedCameraDebug", "issue with speed cam file " + fileName + " " + e);
        }
        return text.toString();
    }

    /**
     * Reads the whole file in one call sized by available(). With EXTERNAL_PACKAGE set the file
     * comes from this app's own files directory; otherwise it comes from ACTIVITY_PACKAGE's
     * directory through a package context. An exception before allocation, such as a missing file,
     * yields null.
     */
    private byte[] getPoiFromFile(String fileName) {
        // read the whole file into a buffer
        FileInputStream fIn = null;
        byte[] buffer = null;
        int fileLength = 0;

        try {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "open speed cam file " + fileName);

            if (MobilityService.EXTERNAL_PACKAGE) fIn = mContext.openFileInput(fileName);
            else fIn =
                    mContext.createPackageContext(MobilityService.ACTIVITY_PACKAGE, 0)
                            .openFileInput(fileName);

            fileLength = fIn.available();
            buffer = new byte[fileLength];
            fIn.read(buffer);

        } catch (Exception e) {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(TAG, "exception open speed cam file " + e);
        }
        return buffer;
    }

    /**
     * Scans maCameras in sorted order and returns the first camera that is within 500 m, matches
     * the heading and is being approached too fast. speed is multiplied by 3.6, so it is taken in
     * metres per second: 25 gives 90 km/h. With isSpeedOver the threshold is 110% of the limit, so
     * at limit 80 the driver alerts only above 88 km/h; otherwise anything above 80 alerts.
     */
    public Alert checkCamerasForAlert(double longitude, double latitude, int speed, int direction,
            boolean isSpeedOver) {

        double speedInKMH = speed * 3.6;
        if (maCameras != null) {
            for (int index = 0; index < maCameras.length; index++) {
                boolean alert = false;
                boolean isdirection = false;
                Point geoPosition = new Point(latitude, longitude);
                // Point takes latitude first, matching getAbsDistance.
                Point geoCamera = new Point(maCameras[index].mLatitude, maCameras[index].mLongitude);
                double Dist = getAbsDistance(geoPosition, geoCamera);
                // This flag marks only the 500 m radius; the returned Alert also depends on the
                // heading and speed tests.
                if (Dist < SPEED_CAMERA_NEAR) alert = true;
                if (alert) {
                    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                        Log.i("SpeedCameraDebug", "Found Camera less than 0.5km !!");

                    // check direction
                    int diffDir = Math.abs(direction - maCameras[index].mDirection);
                    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                        Log.i("SpeedCameraDebug", "" + direction + " " + diffDir);
                    // Headings within 45 degrees either way match, including across north: heading
                    // 350 and camera direction 10 give a difference of 340, which is not below
                    // 315, so they match.
                    if (diffDir > 45 && diffDir < 315) isdirection = false;
                    else isdirection = true;

                    // check collision course
                    // projection of the vector to the camera onto the heading (vertical bias)
                    double DistLat = (maCameras[index].mLatitude - latitude);
                    double DistLong = (maCameras[index].mLongitude - longitude);
                    // Projects the degree offset to the camera onto the heading's unit vector (0 =
                    // north, 90 = east). Divided by the offset length, this is the cosine of the
                    // angle between heading and bearing. A value below 0.8, about 37 degrees off,
                    // means the camera is not ahead; heading 0 with the camera due north gives 1.
                    // At zero distance the ratio is NaN, the comparison is false, and the heading
                    // test alone decides.
                    double DirBiasDist =
                            DistLat * Math.cos(Math.PI * direction / 180) + DistLong * Math.sin(
                                    Math.PI * direction / 180);
                    double Distance =
                            Math.sqrt(DistLong * DistLong + DistLat * DistLat);
                    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                        Log.i("SpeedCameraDebugDir", "appr factor: " + DirBiasDist / Distance);
                    if (DirBiasDist / Distance < 0.8) isdirection = false;

                }

                // isdirection becomes true only inside the 500 m branch, so farther cameras never
                // reach the speed test.
                if (isdirection) {

                    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                        Log.i("SpeedCameraDebug", "Found Camera on the right direction !!!");

                    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                        Log.i("SpeedCameraDebug",
                                "speed: " + speedInKMH + " speed limit: " + maCameras[index].mSpeedLimit);
                    double positiveLimit = 0;
                    if (isSpeedOver) positiveLimit = 1.10 * maCameras[index].mSpeedLimit;
                    else positiveLimit = maCameras[index].mSpeedLimit;

                    if (speedInKMH > positiveLimit) {
                        // above maximal speed
                        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                            Log.i("SpeedCameraDebug", "Above maximal speed !!!!");

                        return new Alert(true, maCameras[index].mSpeedLimit, index);
                    }
                }
            }
            // No camera triggered, so the default limit 90 and index 0 are returned.
            return new Alert(false, 90, 0);
        } else return new Alert(false, 90, 0);
    }

    /**
     * Great-circle distance in metres by the spherical law of cosines, on a sphere of radius 6371
     * km. Math.min clamps a rounding excess above 1, which would otherwise make acos return NaN
     * for identical or very close points.
     */
    public double getAbsDistance(Point point1, Point point2) {
        double Lat_A = point1.Lat / 180 * Math.PI;
        double Lat_B = point2.Lat / 180 * Math.PI;
        double Long_A = point1.Long / 180 * Math.PI;
        double Long_B = point2.Long / 180 * Math.PI;
        double R = 6371 * Math.pow(10, 3);
        double dist =
                R * Math.acos(Math.min(1,
                        Math.sin(Lat_A) * Math.sin(Lat_B) + Math.cos(Lat_A) * Math.cos(Lat_B) * Math.cos(
                                Long_B - Long_A)));
        return StrictMath.abs(dist);
    }

    /**
     * Returns true once any camera lies within 4000 m after subtracting the fix accuracy, so an
     * accuracy of 1000 m stretches the reach to 5000 m. The scan stops at the first such camera.
     * The minimum degree offsets feed only the log line and cover only the cameras visited before
     * the stop.
     */
    public boolean checkCamerasDistance(double longitude, double latitude, double accuracy) {

        double DistanceLong = 1000;
        double DistanceLat = 1000;
        double DistanceLongMin = 1000;
        double DistanceLatMin = 1000;
        boolean alert = false;
        Point geoPosition = new Point(latitude, longitude);
        Point geoCamera = new Point(0, 0);

        if (maCameras != null) {
            for (int index = 0; index < maCameras.length; index++) {
                geoCamera.Lat = maCameras[index].mLatitude;
                geoCamera.Long = maCameras[index].mLongitude;
                double Dist = getAbsDistance(geoPosition, geoCamera);
                Dist = Dist - accuracy;
                if (Dist < SPEED_CAMERA_DIST_METERS) alert = true;
                DistanceLong = Math.abs(maCameras[index].mLongitude - longitude);
                DistanceLat = Math.abs(maCameras[index].mLatitude - latitude);
                if (DistanceLat < DistanceLatMin) DistanceLatMin = DistanceLat;
                if (DistanceLong < DistanceLongMin) DistanceLongMin = DistanceLong;
                if (alert) break;
            }
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)

                Log.i("SpeedCameraDebug",
                        "" + alert + " " + DistanceLatMin / SPEED_CAMERA_REGION_THR + " " +
                                +DistanceLongMin / SPEED_CAMERA_REGION_THR);
            return alert;
        }
        return alert;
    }
}
