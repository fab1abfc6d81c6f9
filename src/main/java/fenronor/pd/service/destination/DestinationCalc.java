/*
 * Builds per-location parking histograms and keeps them in the DestinationPersistency store,
 * filling an empty store from parking events fetched from a server. Events are grouped by
 * distance: an event within CLUSTER_LEVEL meters of the nearest known spot updates that spot's
 * hourly histogram, otherwise a new spot is started. Server history is first clustered in the
 * in-memory parkingHistory list and then written to the store in one pass, while single events
 * from addParkingEvent go straight to the store. Prediction calls refill the store when it is
 * empty and then delegate to DestinationPrediction.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PredictedCluster;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DestinationCalc {

	/**
	 * A nearest distance of exactly 1000 still joins that spot, since only a larger one starts a
	 * new spot.
	 */
	public final int CLUSTER_LEVEL = 1000; // distance in meters
	/**
	 * Weight kept by the old center when a server event joins a spot in processEvent; the event
	 * supplies the remaining 0.1.
	 */
	private final double FACTOR = 0.9;
	
	/**
	 * Shared instance; the userID of the first getInstance call stays in use, and later calls
	 * return it with their arguments ignored.
	 */
	private static DestinationCalc instance = null;
	
	/**
	 * Set only by populateParkingHistory(String, Context), which gives it a fresh list on each
	 * fetch; it stays null if the store was not empty at construction.
	 */
	private List<DestinationHistogram> parkingHistory;
	private String userID = null;
	
	private DestinationCalc(String userID, Context mContext) {
		this.userID = userID;
		DestinationPersistency db = DestinationPersistency.getInstance(mContext);
		// Server history is fetched only while the local store has no entries.
		if (db.isEmpty()){
			populateParkingHistory(userID, mContext);
		}
	}
	
	/** 
	 * Returns instance of the destination calc.
	 */
	public static DestinationCalc getInstance(String userID, Context mContext) {
		if (instance == null) {
			instance = new DestinationCalc(userID, mContext);
		}
		return instance;
	}
	
	/**
	 * Gets parking history from the server and stores it in SQLite
	 * 
	 * @param userID
	 * @param mContext
	 */
	private void populateParkingHistory(String userID, Context mContext) {
		// A new list on each fetch means only this response's events are clustered, not those of
		// earlier fetches.
		parkingHistory = new ArrayList<DestinationHistogram>();
		String result = getParkingHistory(userID);
		// A null response leaves the store untouched, so the next prediction call tries the server
		// again.
		if (result != null) {
			populateParkingHistory(result);
			persistResults(mContext);
		} else {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) 
				Log.i("DestinationPrediction", "Result is null");
		}
	}

	/**
	 * Getting parking events from the server database.
	 * 
	 * @param userID
	 */
	public String getParkingHistory(String userID) {
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) 
			Log.i("DestinationPrediction", "Get data from the server");
		
		final String query = "php/services/d_p.php?params=";
        String parameters = "user=" + userID;
		
        String encodedParameters =EncodingUtil.encodeString(parameters.trim());
    	// Spaces anywhere in the request, including the encoded parameters, become underscores
    	// before sending.
    	return ServerClient.getDataFromServer((query+encodedParameters).replace(' ', '_'), "Destination Prediction", 45000, true);
	}
	
	/**
	 * Compose the first set of memory out of response from the server
	 * 
	 * @param result
	 */
	private void populateParkingHistory(String result) {
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) 
			Log.i("DestinationPrediction", "Populate parking history");
		
		String delims = "[&]";
	    // Events are separated by '&' and the first token is skipped; each later token is
	    // "lat,lon,type" with an optional fourth timestamp field.
	    String[] tokens = result.split(delims);
	    for (int i = 1; i < tokens.length; i++) {
	    	String del = "[,]";
	    	String[] event = tokens[i].split(del);
	    	// Coordinates arrive as integers in millionths of a degree, for example 32085300 for
	    	// 32.0853; a non-numeric field throws NumberFormatException and stops the whole parse.
	    	int latitude = Integer.parseInt(event[0]);
	    	int longitude = Integer.parseInt(event[1]);
	    	String type = event[2];
	    	Timestamp date = new Timestamp(System.currentTimeMillis());
	    	if (event.length >= 4) {
	    		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form; without a fourth
	    		// field the event is dated to the moment of parsing.
	    		date = Timestamp.valueOf(event[3]);
	    	}
	    	// Events of any other type are read and discarded.
	    	if (type.equals("Parked")) {
	    		processEvent(latitude, longitude, date);
	    	}
	    }
	}
	
	/**
	 * Processing parking event. 
	 * 
	 * @param lat
	 * @param lon
	 * @param date
	 */
	private void processEvent(int lat, int lon, Timestamp date) {
		Point newSpot = new Point(lat/1E6, lon/1E6);
		// The spot list is built from parkingHistory in the same order, so the index found below
		// also addresses parkingHistory.
		List<Point> parkingSpots = getParkingSpots();
		
		double minDistance = Double.MAX_VALUE;
		int index = -1;
		for (int i = 0; i < parkingSpots.size(); i++) {
			Point existingSpot = parkingSpots.get(i);
			double distance = GeneralUtil.getAbsDistance(newSpot, existingSpot); //in meters
			if (distance < minDistance) {
				minDistance = distance;
				index = i;
			}
		}
		// With no spots yet, minDistance stays at Double.MAX_VALUE, so a new spot is created and
		// index -1 is not used.
		if (minDistance > CLUSTER_LEVEL) {
			DestinationHistogram dest = new DestinationHistogram(lat/1E6, lon/1E6, date);
			parkingHistory.add(dest);
		} else {
			DestinationHistogram dest = parkingHistory.get(index);
			dest.update(date);
			// The center drifts toward the event: a stored latitude 32.0 and an event at 32.001
			// give 0.9*32.0 + 0.1*32.001 = 32.0001.
			double newParkLat = FACTOR * dest.getLat() + (1 - FACTOR) * lat/1E6;
			double newParkLon = FACTOR * dest.getLon() + (1 - FACTOR) * lon/1E6;
			dest.setLat(newParkLat);
			dest.setLon(newParkLon);
			parkingHistory.set(index, dest);
		}
	}
	
	/**
	 * Adds a parking event to the histograms stored in the database
	 * 
	 * @param lat - int value
	 * @param lon - int value
	 * @param date
	 */
	public void addParkingEvent(int lat, int lon, Timestamp date, Context mContext) {
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) 
			Log.i("DestinationPrediction", "add parking event to the histogram");
			
		Timestamp date1;
		// A null date means now; otherwise a new Timestamp with the same millisecond time is used,
		// so the histogram does not share the caller's object.
		if (date == null) {
			date1 = new Timestamp(System.currentTimeMillis());
		} else {
			date1 = new Timestamp(date.getTime());
		}

		
		Point newSpot = new Point(lat/1E6, lon/1E6);
		DestinationPersistency db = DestinationPersistency.getInstance(mContext);
		// Spots come from the store, not parkingHistory, so this works even when no server fetch
		// happened.
		List<Point> parkingSpots = db.getParkingSpots();
		
		double minDistance = Double.MAX_VALUE;
		int index = -1;
		for (int i = 0; i < parkingSpots.size(); i++) {
			Point existingSpot = parkingSpots.get(i);
			double distance = GeneralUtil.getAbsDistance(newSpot, existingSpot); //in meters
			if (distance < minDistance) {
				minDistance = distance;
				index = i;
			}
		}
		if (minDistance > CLUSTER_LEVEL) {
			DestinationHistogram dest = new DestinationHistogram(lat/1E6, lon/1E6, date1);
			db.addDestinationHistogram(lat/1E6, lon/1E6, dest.getParkingHistogram(), date1);
		} else {
			Point existingSpot = parkingSpots.get(index);
			// Unlike processEvent, the stored center does not move; only the histogram and latest
			// time change, and a null lookup drops the event.
			DestinationHistogram dest = db.getDestinationHistogramFor(existingSpot.getLat(), existingSpot.getLon());
			if (dest != null) {
				dest.update(date1);
				db.updateDestinationHistogram(existingSpot.getLat(), existingSpot.getLon(), dest.getParkingHistogram(), date1);
			}
		}
	}

	/**
	 * Getting parking spots list from first set of memory
	 */
	private List<Point> getParkingSpots() {
		List<Point> spots = new ArrayList<Point>();
		Iterator<DestinationHistogram> it = parkingHistory.iterator();
		while (it.hasNext()) {
			DestinationHistogram dest = it.next();
			Point point = new Point(dest.getLat(), dest.getLon());
			spots.add(point);
		}
		return spots;
	}
	
	/**
	 * Storing results in the SQLite database
	 */
	private void persistResults(Context mContext) {
		DestinationPersistency db = DestinationPersistency.getInstance(mContext);
		// Each spot is added as a new store entry, which is sound because every caller reaches
		// this only after isEmpty reported an empty store.
		for (DestinationHistogram dest: parkingHistory) {
			db.addDestinationHistogram(dest.getLat(), dest.getLon(), dest.getParkingHistogram(), dest.getRecentParkingEvent());
		}
	}
	
	/**
	 * Getting list of close predicted destinations. 
	 * 
	 * @param date
	 */
	public List<PointAndOrig> getPredictedDestination(Timestamp date, Context mContext) {
	
		DestinationPersistency db = DestinationPersistency.getInstance(mContext);
		// Checking here as well as at construction retries an empty store on each request, for
		// example after an earlier null response.
		if(db.isEmpty()){
			populateParkingHistory(userID, mContext);
		}
		
		return DestinationPrediction.getClosePredictedDestination(date, mContext);
	}
	
	public List<PredictedCluster> getAllPredictedDestinations(Timestamp date, Context mContext) {
		DestinationPersistency db = DestinationPersistency.getInstance(mContext);
		if(db.isEmpty()){
			populateParkingHistory(userID, mContext);
		}
		
		return DestinationPrediction.getAllPredictedDestinations(date, mContext);
	}
	
	/**
	 * Update address of the destination
	 * 
	 * @param point
	 * @param address
	 */
	public void updateDestinationHistogramAddress(Point point, String address, Context mContext) {
		DestinationPersistency db = DestinationPersistency.getInstance(mContext);
		db.updateDestinationHistogramAddress(point.getLat(), point.getLon(), address);
	}
	
}
