/*
 * Keeps one SQLite table in which each row holds a coordinate, a last-seen timestamp, an address
 * string and 168 integer counters (H0 to H167), and answers queries over those rows. Callers get
 * the single shared instance, insert a row with addDestinationHistogram (which resolves the
 * address through GeoCoder), then change counters or the address by matching exact Lat/Lon values.
 * Readers rebuild DestinationHistogram objects or bare Points from the rows, and
 * getDestinationPredicted picks the coordinate with the highest counter for the coming hour slot.
 * Every method goes through one DatabaseHelper, which creates the table on first open; the column
 * order in its schema fixes the cursor indices the readers use.
 */
package fenronor.pd.service.persistency;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.destination.DestinationHistogram;
import fenronor.pd.service.util.GeoCoder;
import fenronor.pd.service.util.Point;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DestinationPersistency 
 * Holds and serves History destination data.
 */
public class DestinationPersistency {

    /**
     * Used only by the upgrade warning; the other log calls use their own tags.
     */
    private static final String TAG = "PersistencyDB";
    private static final String DATABASE_NAME = "fenronor_dest_hist.db";
    /**
     * Raising this number makes the helper run onUpgrade, which drops every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static DestinationPersistency instance = null;
    private Context mContext = null;
    private DatabaseHelper mOpenHelper;

    private DestinationPersistency(Context context) {
        super();
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
    }

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static DestinationPersistency getInstance(Context context) {
        if (instance == null)
            instance = new DestinationPersistency(context);
        return instance;
    }

    public void addDestinationHistogram(double latitude, double longitude, int[] hist, Timestamp lastTime) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The lookup runs before the insert, and a null result is stored as an empty string so the
        // Address column is never null for rows added here.
        String address = GeoCoder.getPlaceNameFor(mContext,new Point(latitude, longitude));
        if (address == null)
        	address = "";
        
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("DestinationPrediction", "Add cluster Lat: " + latitude + " Long: " + longitude + " date: " + lastTime.toString()+ " addr: " + address);
			Log.i("DestinationPrediction", Arrays.toString(hist));
		}

        ContentValues values = new ContentValues();
        values.put("Lat", latitude);
        values.put("Lon", longitude);
        values.put("LastTime", lastTime.toString());
        values.put("Address", address);
        
        // Counter t goes into column "H"+t, so the array index is the hour slot; a shorter array
        // leaves the remaining columns unset, and the schema has no column past H167.
        for (int t=0; t<hist.length; t++)
        	values.put("H"+t, hist[t]);
        // No existing row is checked first, so adding the same coordinate twice gives two rows,
        // and later lookups by coordinate return only the first.
        db.insert("Destinations", null, values);
    }
    public void updateDestinationHistogram(double latitude, double longitude, int[] hist, Timestamp lastTime) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("LastTime", lastTime.toString());
        
        for (int t=0; t<hist.length; t++)
        	values.put("H"+t, hist[t]);
        // The WHERE clause compares against the decimal text of the doubles, so only rows whose
        // stored Lat and Lon equal these values exactly are changed; if nothing matches, nothing
        // is written, and if several rows share the coordinate, all of them get the new counters
        // and time.
        db.update("Destinations", values, "Lat=" + latitude + " and Lon=" + longitude,null);
    }
    public void updateDestinationHistogramAddress(double latitude, double longitude, String address) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Address", address);

        // Matches rows the same exact way as updateDestinationHistogram and changes only the
        // Address column.
        db.update("Destinations", values, "Lat=" + latitude + " and Lon=" + longitude,null);
    }
    public Point getDestinationPredicted(Timestamp timestamp) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        
        
        // Timestamp.getDay and getHours come from java.util.Date and give the day of the week (0
        // is Sunday) and the hour, both in local time.
        int slicedDay = timestamp.getDay();

        int slicedHour = timestamp.getHours();
        int slicedIndex = 0; 
        
        // hour-of-week slot of the next hour, wrapping around the end of the week
        slicedIndex = ((slicedDay*24) + slicedHour + 1) % 168;

        int maxHist = 0;
        double lat = -1, lon=-1;
        // Only the one counter column for the computed slot is selected, so it sits at cursor
        // index 2.
        String query = "Select Lat, Lon, H"+slicedIndex+" from Destinations ";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int hist = cursor.getInt(2);
			// The strict comparison against a start of 0 means a zero counter is never chosen and,
			// on a tie, the earlier row wins; with no rows or all zeros the result stays (-1, -1).
			if (hist > maxHist)
			{
				maxHist = hist;
				lat = cursor.getDouble(0);
				lon = cursor.getDouble(1);				
			}
			cursor.moveToNext();
		}
		cursor.close();
		return new Point(lat,lon);
    	
    }
    /**
     * Returns the coordinates of all rows in cursor order, including duplicates, with no filtering
     * by counters.
     */
    public List<Point> getParkingSpots() {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        List<Point> parkingSpots = new ArrayList<Point>();
        
        String query = "Select Lat, Lon from Destinations ";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			double lat = cursor.getDouble(0);
			double lon = cursor.getDouble(1);				
			Point point = new Point(lat,lon);
			parkingSpots.add(point);
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return parkingSpots;
    }

    
    public DestinationHistogram getDestinationHistogramFor(double latitude, double longitude) {
        DestinationHistogram hist = null;
        
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Matches the exact decimal text of the coordinates, as the update methods do.
        String query = "Select * from Destinations Where Lat="+latitude+" and Lon="+longitude;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
		// Only the first matching row is read; with no match the method returns null.
		if (!cursor.isAfterLast()) {
			// Index positions follow the table order from onCreate: Lat 0, Lon 1, LastTime 2,
			// Address 3, and counter Hn at 4+n.
			double lat = cursor.getDouble(0);
			double lon = cursor.getDouble(1);				
	
			String lastTimeIn = cursor.getString(2);
			// Timestamp.valueOf expects the Timestamp.toString form that add and update write;
			// other text would make it throw IllegalArgumentException.
			Timestamp lastTime = Timestamp.valueOf(lastTimeIn);
			String address = cursor.getString(3);

			int[] parkingHistogram = new int[168];
			for (int i=0; i<168; i++)
				parkingHistogram[i] =  cursor.getInt(4+i);
			
			hist = new DestinationHistogram(lat, lon, parkingHistogram, lastTime,address);
			
			cursor.moveToNext();
		}
		cursor.close();
        return hist;
    }


    /**
     * Reads every row into a DestinationHistogram with all 168 counters, using the same column
     * layout as getDestinationHistogramFor, and returns an empty list for an empty table.
     */
    public List<DestinationHistogram> getDestinationHistogramAll() {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        List<DestinationHistogram> histList = new ArrayList<DestinationHistogram>();

        String query = "Select * from Destinations";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			double lat = cursor.getDouble(0);
			double lon = cursor.getDouble(1);				
	
			String lastTimeIn = cursor.getString(2);
			Timestamp lastTime = Timestamp.valueOf(lastTimeIn);
			String address = cursor.getString(3);

			int[] parkingHistogram = new int[168];
			for (int i=0; i<168; i++)
				parkingHistogram[i] =  cursor.getInt(4+i);

			DestinationHistogram hist = new DestinationHistogram(lat, lon, parkingHistogram, lastTime,address);
			histList.add(hist);
			cursor.moveToNext();
		}
		cursor.close();
        return histList;
    }
    
    public List<DestinationHistogram> getDestinationHistogramWeekDays() {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        List<DestinationHistogram> histList = new ArrayList<DestinationHistogram>();

        String query = "Select * from Destinations";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			double lat = cursor.getDouble(0);
			double lon = cursor.getDouble(1);				
	
			String lastTimeIn = cursor.getString(2);
			Timestamp lastTime = Timestamp.valueOf(lastTimeIn);
			String address = cursor.getString(3);

			// Only the first 120 counters are copied, columns H0 to H119 at cursor indices 4 to
			// 123, which with getDay numbering covers Sunday through Thursday; later slots are
			// left out.
			int[] parkingHistogram = new int[120];
			for (int i=0; i<120; i++)
				parkingHistogram[i] =  cursor.getInt(4+i);
			
			DestinationHistogram hist = new DestinationHistogram(lat, lon, parkingHistogram, lastTime,address);
			histList.add(hist);
			cursor.moveToNext();
		}
		cursor.close();
        return histList;
    }
    
    /**
     * Returns true when the table has no rows; the count decides the result, and logging happens
     * only in debug mode.
     */
    public boolean isEmpty() {
    	boolean isEmpty = true;

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query = "SELECT * FROM Destinations";
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		try {
			// getCount does not depend on the cursor position, so the moveToFirst call has no
			// effect on this test.
			if (cursor.getCount() > 0) {
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) 
					Log.i("Prediction", "DB is not empty");
				isEmpty = false;
			}
			else
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) 
					Log.i("Prediction", "DB is empty");
		}
		catch (CursorIndexOutOfBoundsException e) {
		}
		cursor.close();
		
		return isEmpty;
    }
    
    
    /**
     * Opens the named database file at DATABASE_VERSION and creates or rebuilds the table as
     * needed; it is shared by all queries through mOpenHelper.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order here defines the numeric cursor indices used by every reader: four
            // fixed columns, then H0 to H167 at positions 4 to 171, so reordering or inserting
            // columns would shift all of them.
            db.execSQL("CREATE TABLE Destinations (" 
                    + "Lat REAL,"
                    + "Lon REAL,"
                    + "LastTime TEXT,"
                    + "Address TEXT,"
                    + "H0 INTEGER, " + "H1 INTEGER, " + "H2 INTEGER, " + "H3 INTEGER, " + "H4 INTEGER,"
                    + "H5 INTEGER, " + "H6 INTEGER, " + "H7 INTEGER, " + "H8 INTEGER, " + "H9 INTEGER,"
                    + "H10 INTEGER, " + "H11 INTEGER, " + "H12 INTEGER, " + "H13 INTEGER, " + "H14 INTEGER,"
                    + "H15 INTEGER, " + "H16 INTEGER, " + "H17 INTEGER, " + "H18 INTEGER, " + "H19 INTEGER,"
                    + "H20 INTEGER, " + "H21 INTEGER, " + "H22 INTEGER, " + "H23 INTEGER, " + "H24 INTEGER,"
                    + "H25 INTEGER, " + "H26 INTEGER, " + "H27 INTEGER, " + "H28 INTEGER, " + "H29 INTEGER,"
                    + "H30 INTEGER, " + "H31 INTEGER, " + "H32 INTEGER, " + "H33 INTEGER, " + "H34 INTEGER,"
                    + "H35 INTEGER, " + "H36 INTEGER, " + "H37 INTEGER, " + "H38 INTEGER, " + "H39 INTEGER,"
                    + "H40 INTEGER, " + "H41 INTEGER, " + "H42 INTEGER, " + "H43 INTEGER, " + "H44 INTEGER,"
                    + "H45 INTEGER, " + "H46 INTEGER, " + "H47 INTEGER, " + "H48 INTEGER, " + "H49 INTEGER,"
                    + "H50 INTEGER, " + "H51 INTEGER, " + "H52 INTEGER, " + "H53 INTEGER, " + "H54 INTEGER,"
                    + "H55 INTEGER, " + "H56 INTEGER, " + "H57 INTEGER, " + "H58 INTEGER, " + "H59 INTEGER,"
                    + "H60 INTEGER, " + "H61 INTEGER, " + "H62 INTEGER, " + "H63 INTEGER, " + "H64 INTEGER,"
                    + "H65 INTEGER, " + "H66 INTEGER, " + "H67 INTEGER, " + "H68 INTEGER, " + "H69 INTEGER,"
                    + "H70 INTEGER, " + "H71 INTEGER, " + "H72 INTEGER, " + "H73 INTEGER, " + "H74 INTEGER,"
                    + "H75 INTEGER, " + "H76 INTEGER, " + "H77 INTEGER, " + "H78 INTEGER, " + "H79 INTEGER,"
                    + "H80 INTEGER, " + "H81 INTEGER, " + "H82 INTEGER, " + "H83 INTEGER, " + "H84 INTEGER,"
                    + "H85 INTEGER, " + "H86 INTEGER, " + "H87 INTEGER, " + "H88 INTEGER, " + "H89 INTEGER,"
                    + "H90 INTEGER, " + "H91 INTEGER, " + "H92 INTEGER, " + "H93 INTEGER, " + "H94 INTEGER,"
                    + "H95 INTEGER, " + "H96 INTEGER, " + "H97 INTEGER, " + "H98 INTEGER, " + "H99 INTEGER,"
                    + "H100 INTEGER, " + "H101 INTEGER, " + "H102 INTEGER, " + "H103 INTEGER, " + "H104 INTEGER,"
                    + "H105 INTEGER, " + "H106 INTEGER, " + "H107 INTEGER, " + "H108 INTEGER, " + "H109 INTEGER,"
                    + "H110 INTEGER, " + "H111 INTEGER, " + "H112 INTEGER, " + "H113 INTEGER, " + "H114 INTEGER,"
                    + "H115 INTEGER, " + "H116 INTEGER, " + "H117 INTEGER, " + "H118 INTEGER, " + "H119 INTEGER,"
                    + "H120 INTEGER, " + "H121 INTEGER, " + "H122 INTEGER, " + "H123 INTEGER, " + "H124 INTEGER,"
                    + "H125 INTEGER, " + "H126 INTEGER, " + "H127 INTEGER, " + "H128 INTEGER, " + "H129 INTEGER,"
                    + "H130 INTEGER, " + "H131 INTEGER, " + "H132 INTEGER, " + "H133 INTEGER, " + "H134 INTEGER,"
                    + "H135 INTEGER, " + "H136 INTEGER, " + "H137 INTEGER, " + "H138 INTEGER, " + "H139 INTEGER,"
                    + "H140 INTEGER, " + "H141 INTEGER, " + "H142 INTEGER, " + "H143 INTEGER, " + "H144 INTEGER,"
                    + "H145 INTEGER, " + "H146 INTEGER, " + "H147 INTEGER, " + "H148 INTEGER, " + "H149 INTEGER,"
                    + "H150 INTEGER, " + "H151 INTEGER, " + "H152 INTEGER, " + "H153 INTEGER, " + "H154 INTEGER,"
                    + "H155 INTEGER, " + "H156 INTEGER, " + "H157 INTEGER, " + "H158 INTEGER, " + "H159 INTEGER,"
                    + "H160 INTEGER, " + "H161 INTEGER, " + "H162 INTEGER, " + "H163 INTEGER, " + "H164 INTEGER,"
                    + "H165 INTEGER, " + "H166 INTEGER, " + "H167 INTEGER);");		
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) 
        		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
        				+ newVersion + ", which will destroy all old data");
        	// The upgrade keeps no data: the table is dropped and recreated empty through
        	// onCreate, whatever the old and new versions are.
        	db.execSQL("DROP TABLE IF EXISTS Destinations");
        	onCreate(db);
        }
    }	

}
