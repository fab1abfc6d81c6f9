/*
 * Predicts where the user is likely to park next, using per-location weekly histograms loaded
 * through DestinationPersistency. Each histogram is indexed by hourly slot 0 to 167, computed as
 * day times 24 plus hour, and the public methods rank locations by summing three or four
 * consecutive slots starting at the given time. getDayPredictedDestination looks ahead up to a day
 * for three places. getClosePredictedDestination returns at most one place, with a code telling
 * how it was chosen. getAllPredictedDestinations builds window candidates followed by popularity
 * categories, and the private helpers rank tied points, flag stale locations and turn sorted
 * histograms into PredictedCluster entries.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.ParkingSpot;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PointAtHour;
import fenronor.pd.service.util.PredictedCluster;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DestinationPrediction {
	
	/**
	 * Milliseconds in a day: 24*60*60*1000 = 86,400,000, which still fits in int before it is
	 * widened to long.
	 */
	final public static long DAY = 24 * 60 * 60 * 1000;
	final public static long WEEK = 7L * DAY;
	/**
	 * Thirty days; isTooOld and getClosePredictedDestination treat a most recent parking older
	 * than this as stale.
	 */
	final public static long MONTH = 30L * DAY;
	final public static long YEAR = 365L * DAY;

	/**
	 * Returns up to three points, each with the hour offset from the given time (0 to 24) at which
	 * it was chosen, or -1 when it only came from the overall-popularity fallback; a null date
	 * means now.
	 */
	public static List<PointAtHour> getDayPredictedDestination(Timestamp date, Context mContext) {

		List<Point> selectedClusters = new ArrayList<Point>();
		List<Integer> whatHour = new ArrayList<Integer>();
		
        	Timestamp date1;
		if(date == null) {
		    date1 = new Timestamp(System.currentTimeMillis());
		} else {
            date1 = new Timestamp(date.getTime());
		}
		// getDay yields 0 to 6 and getHours 0 to 23, so day times 24 plus hour stays within the
		// 0..167 slot range before offsets are added.
		int dayOfWeek = date1.getDay();
		int hours = date1.getHours();
		
	    List<DestinationHistogram> allHist = DestinationPersistency.getInstance(mContext).getDestinationHistogramAll();
	    // Descending by total count, so a histogram's index in allHist is its popularity rank;
	    // sortByPopularPoint and the fallback loop both depend on this order.
	    Collections.sort(allHist, new Comparator<DestinationHistogram>() {
			@Override
			public int compare(DestinationHistogram h1, DestinationHistogram h2) {
				return h1.histogramSum() > h2.histogramSum()? -1 : h1.histogramSum() < h2.histogramSum()? 1 : 0;
			}
	    });
	    
	    int hisSum = 0;
	    for(int g=0; g< allHist.size(); g++) {
	    	hisSum = hisSum + allHist.get(g).histogramSum();
	    }
	    // Average count per hourly slot times three gives a threshold for a three-hour window,
	    // e.g. a total of 840 gives 840/168 = 5, then 15; totals below 168 truncate to 0.
	    hisSum = hisSum/(24*7);
	    hisSum = hisSum * 3;

	    // Offsets run from 0 to 24 hours ahead and stop early once three points are chosen.
	    for(int th=0; th<=24 && selectedClusters.size() < 3; th++) {
			
		    int slot1 = (dayOfWeek * 24) + hours + th;
		    // Wraps past the end of the week by subtracting 168, e.g. day 6 at 22h: 144+22+2 = 168
		    // becomes slot 0. The largest possible value, 193, becomes 25.
		    if(slot1 > 167) slot1 = slot1 - 167 - 1;
		    
		    int slot2 = (dayOfWeek * 24) + hours + th + 1;
		    if(slot2 > 167) slot2 = slot2 - 167 - 1;
		    
		    int slot3 = (dayOfWeek * 24) + hours + th + 2;
		    if(slot3 > 167) slot3 = slot3 - 167 - 1;
		    
			int clusterMax = 0;
			for(int g=0; g< allHist.size(); g++) {
				//three hours cumulative
				int localMax = allHist.get(g).getParkingHistogram()[slot1] + allHist.get(g).getParkingHistogram()[slot2] + allHist.get(g).getParkingHistogram()[slot3];
				// Only windows strictly above the threshold count, so clusterMax stays 0 when no
				// location qualifies at this offset.
				if((localMax) > hisSum && localMax >= clusterMax)
					clusterMax = localMax;
			}
			
			if(clusterMax == 0)
				continue;
			
			List<Point> possibleClusters = new ArrayList<Point>();
			for(int g=0; g< allHist.size(); g++) {
				//three hours cumulative
				int localMax = allHist.get(g).getParkingHistogram()[slot1] + allHist.get(g).getParkingHistogram()[slot2] + allHist.get(g).getParkingHistogram()[slot3];
				// Collects every location tied at the best window sum, since more than one can
				// reach the same maximum.
				if(localMax > hisSum && localMax == clusterMax) {
					Point p = new Point(allHist.get(g).getLat(), allHist.get(g).getLon());
					possibleClusters.add(p);
				}
			}
			
			if(possibleClusters.size() > 1) {
				// Ties are put in overall-popularity order, and each point not yet chosen is added
				// with this offset.
				possibleClusters = sortByPopularPoint(allHist, possibleClusters);
				
				for(int cl = 0; cl<possibleClusters.size() && selectedClusters.size() < 3; cl++) {
					if(!listContainsElement(selectedClusters, possibleClusters.get(cl))) {
						selectedClusters.add(possibleClusters.get(cl));
						whatHour.add(th);
					}
				}
			} else {
				if(possibleClusters.size() != 0 && !listContainsElement(selectedClusters, possibleClusters.get(0))) {
					selectedClusters.add(possibleClusters.get(0));
					whatHour.add(th);
				}
			}

	    }
	    
	    // Tops the result up to three with the most popular locations overall, skipping points
	    // already chosen, marked with hour -1.
	    if(selectedClusters.size() < 3) {
	    	for(int pci=0; pci< allHist.size() && selectedClusters.size() < 3; pci++) {
	    		Point p = new Point(allHist.get(pci).getLat(), allHist.get(pci).getLon());
	    		if(!listContainsElement(selectedClusters, p)) {
    				selectedClusters.add(p);
    				whatHour.add(-1);
	    		}
	    	}
	    }

	    // selectedClusters and whatHour are always appended together, so index i of one pairs with
	    // index i of the other.
	    List<PointAtHour> selectedClustersAtHour = new ArrayList<PointAtHour>();
	    for (int i=0; i<selectedClusters.size(); i++) {
	    	selectedClustersAtHour.add(new PointAtHour(selectedClusters.get(i), whatHour.get(i)));
	    }
	    
	    return selectedClustersAtHour;
	}
	

	/**
	 * Returns at most one point for the current three-hour window, with a code: 0 for a single
	 * best match, -3 for the top of several tied matches, where the runner-up is given as the
	 * second point, -1 for the weekday fallback when no location has counts in the window, and -2
	 * for the weekday fallback when the best match was last parked at more than 30 days ago.
	 */
	public static List<PointAndOrig> getClosePredictedDestination(Timestamp date, Context mContext) {
		
		List<PointAndOrig> predcluster = new ArrayList<PointAndOrig>();
		
        Timestamp date1;

        if(date == null) {
	        date1 = new Timestamp(System.currentTimeMillis());
		} else {
            date1 = new Timestamp(date.getTime());
		}
		int dayOfWeek = date1.getDay();
		int hours = date1.getHours();
		
		
	    DestinationPersistency db = DestinationPersistency.getInstance(mContext);
	    List<DestinationHistogram> allHist = db.getDestinationHistogramAll();
	    List<DestinationHistogram> weekHist = db.getDestinationHistogramWeekDays();
	    
	    Collections.sort(allHist, new Comparator<DestinationHistogram>() {
			@Override
			public int compare(DestinationHistogram h1, DestinationHistogram h2) {
				return h1.histogramSum() > h2.histogramSum()? -1 : h1.histogramSum() < h2.histogramSum()? 1 : 0;
			}
	    });

	    if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("DestinationPrediction", "allHist size: " + allHist.size() + " weekHist size: " + weekHist.size());
	    }
		
	    int hisSum = 0;
	    for(int g=0; g< allHist.size(); g++) {
	    	hisSum = hisSum + allHist.get(g).histogramSum();
	    }
	    hisSum = hisSum/(24*7);
	    hisSum = hisSum * 3;

			
		    // Slots for the current hour and the next two, wrapped the same way as in
		    // getDayPredictedDestination.
		    int slot1 = (dayOfWeek * 24) + hours;
		    if(slot1 > 167) slot1 = slot1 - 167 - 1;
		    
		    int slot2 = (dayOfWeek * 24) + hours + 1;
		    if(slot2 > 167) slot2 = slot2 - 167 - 1;
		    
		    int slot3 = (dayOfWeek * 24) + hours + 2;
		    if(slot3 > 167) slot3 = slot3 - 167 - 1;
		    
		    final int startSlot = hours;
		    // Hour range for the weekday sort; past 23 it wraps to early hours, e.g. hours 22
		    // gives 0 and hours 23 gives 1.
		    final int endSlot = ((hours+2) > 23) ? Math.abs(22 - hours) : hours + 2;

		    // weekHist is sorted only for day values 0 to 4, and every fallback that reads
		    // weekHist.get(0) checks the same range.
		    if (dayOfWeek >= 0 && dayOfWeek <= 4 ) {
			    Collections.sort(weekHist, new Comparator<DestinationHistogram>() {
					@Override
					public int compare(DestinationHistogram h1, DestinationHistogram h2) {
						return h1.histogramWeekDaySum(startSlot, endSlot) > h2.histogramWeekDaySum(startSlot, endSlot)? -1 : h1.histogramWeekDaySum(startSlot, endSlot) < h2.histogramWeekDaySum(startSlot, endSlot)? 1 : 0;
					}
			    });
		    }
		    
			int clusterMax = 0;
			Timestamp tsNow = new Timestamp(System.currentTimeMillis());
			
			for(int g=0; g< allHist.size(); g++) {
				int localMax = allHist.get(g).getParkingHistogram()[slot1] + allHist.get(g).getParkingHistogram()[slot2] + allHist.get(g).getParkingHistogram()[slot3];
				// No threshold applies here, so any location with counts in the window can become
				// the maximum.
				if(localMax >= clusterMax) {
					clusterMax = localMax;
				}
		    }
			
			// A zero maximum means no location has counts in this window; the result is then the
			// weekday leader or an empty list.
			if(clusterMax == 0) {
				if(weekHist.size() > 0 && (dayOfWeek >= 0 && dayOfWeek <= 4)) {
					predcluster.add(new PointAndOrig(new Point(weekHist.get(0).getLat(), weekHist.get(0).getLon()), -1, weekHist.get(0).histogramSum(), null));
				}
				return predcluster;
			}

			
			List<ParkingSpot> possibleClusters = new ArrayList<ParkingSpot>();
			for(int g=0; g< allHist.size(); g++) {
				//three hours cumulative
				int localMax = allHist.get(g).getParkingHistogram()[slot1] + allHist.get(g).getParkingHistogram()[slot2] + allHist.get(g).getParkingHistogram()[slot3];
				if(localMax == clusterMax) {
					ParkingSpot ps = new ParkingSpot(new Point(allHist.get(g).getLat(), allHist.get(g).getLon()), allHist.get(g).getRecentParkingEvent());
					possibleClusters.add(ps);
				}
			}
			
			if(possibleClusters.size() > 1) {
				
				// Orders the tied spots by their rank in allHist, so element 0 is the most popular
				// overall and element 1 the runner-up.
				possibleClusters = sortByPopular(allHist, possibleClusters);
				
				// Age of the top candidate's most recent parking; over MONTH it is replaced by the
				// weekday leader, and the stale point is passed as the second point.
				long delta = tsNow.getTime() - possibleClusters.get(0).recentParking.getTime(); 
				if(delta > MONTH) { // more than month
					
					if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i("DestinationPrediction", "too old Lat: " + possibleClusters.get(0).point.getLat() + " Long: " + possibleClusters.get(0).point.getLon() + " time: " + possibleClusters.get(0).recentParking.toString());
						Log.i("DestinationPrediction", "too old now: " + tsNow.toString() + " delta: " + delta);
					}
					
					if(weekHist.size() > 0 && (dayOfWeek >= 0 && dayOfWeek <= 4)) {
						predcluster.add(new PointAndOrig(new Point(weekHist.get(0).getLat(), weekHist.get(0).getLon()), -2, weekHist.get(0).histogramSum(), possibleClusters.get(0).point));
					}
                    return predcluster;
				}
				
				// Code -3 marks a tie; clusterMax is the shared window sum and the second-ranked
				// spot is given alongside.
				predcluster.add(new PointAndOrig(possibleClusters.get(0).point, -3, clusterMax, possibleClusters.get(1).point));
				
			} else if(possibleClusters.size() == 1) {
			    long delta = tsNow.getTime() - possibleClusters.get(0).recentParking.getTime();
				if(delta > MONTH) { // more than month
					if(weekHist.size() > 0 && (dayOfWeek >= 0 && dayOfWeek <= 4)) {
						predcluster.add(new PointAndOrig(new Point(weekHist.get(0).getLat(), weekHist.get(0).getLon()), -2, weekHist.get(0).histogramSum(), possibleClusters.get(0).point));
					}
                    return predcluster;
				}
				// Code 0: exactly one location had the best window sum and it was parked at within
				// the last month.
				predcluster.add(new PointAndOrig(possibleClusters.get(0).point, 0, clusterMax, null));
			}

		return predcluster;    
	}
	
	/**
	 * Returns up to six candidates ranked by a four-hour window around the given time, followed by
	 * up to six entries per popularity category: five categories for day values 0 to 4, otherwise
	 * only the week-wide one.
	 */
	public static List<PredictedCluster> getAllPredictedDestinations(Timestamp date, Context mContext) {
		
        List<PredictedCluster> suggestedClusters = new ArrayList<PredictedCluster>();

        Timestamp date1;
        if(date == null) {
            date1 = new Timestamp(System.currentTimeMillis());
		} else {
            date1 = new Timestamp(date.getTime());
		}
		int dayOfWeek = date1.getDay();
		int hours = date1.getHours();
	    DestinationPersistency db = DestinationPersistency.getInstance(mContext);
	    List<DestinationHistogram> allHist = db.getDestinationHistogramAll();
	    // Each fetched list is sorted below by its own key, and the lists are read by rank in the
	    // calls that follow.
	    List<DestinationHistogram> allSlotHist = db.getDestinationHistogramAll();
	    List<DestinationHistogram> weekHist = db.getDestinationHistogramWeekDays();
	    List<DestinationHistogram> weekPeriodHist = db.getDestinationHistogramWeekDays();
	    List<DestinationHistogram> weekStartDayHist = db.getDestinationHistogramWeekDays();
	    List<DestinationHistogram> weekEndDayHist = db.getDestinationHistogramWeekDays();
	    
	    Collections.sort(allHist, new Comparator<DestinationHistogram>() {
			@Override
			public int compare(DestinationHistogram h1, DestinationHistogram h2) {
				return h1.histogramSum() > h2.histogramSum()? -1 : h1.histogramSum() < h2.histogramSum()? 1 : 0;
			}
	    });
	    
	    // The weekday window starts one hour earlier, wrapping 0 to 23, and ends two hours later,
	    // wrapping as in getClosePredictedDestination.
	    final int startSlot = hours-1 < 0 ? 23 : hours-1;
	    final int endSlot = (hours+2 > 23) ? Math.abs(22 - hours) : hours + 2;
	    if (dayOfWeek >= 0 && dayOfWeek <= 4 ) {

		    Collections.sort(weekHist, new Comparator<DestinationHistogram>() {
				@Override
				public int compare(DestinationHistogram h1, DestinationHistogram h2) {
					return h1.histogramSum() > h2.histogramSum()? -1 : h1.histogramSum() < h2.histogramSum()? 1 : 0;
				}
		    });
	    
		    // Rankings by weekday hours 5 to 11 and 12 to 23; getPredictedClusters grades these
		    // lists with the same ranges.
		    Collections.sort(weekStartDayHist, new Comparator<DestinationHistogram>() {
				@Override
				public int compare(DestinationHistogram h1, DestinationHistogram h2) {
					return h1.histogramWeekDaySum(5, 11) > h2.histogramWeekDaySum(5, 11)? -1 : h1.histogramWeekDaySum(5, 11) < h2.histogramWeekDaySum(5, 11)? 1 : 0;
				}
		    });
		    
		    Collections.sort(weekEndDayHist, new Comparator<DestinationHistogram>() {
				@Override
				public int compare(DestinationHistogram h1, DestinationHistogram h2) {
					return h1.histogramWeekDaySum(12, 23) > h2.histogramWeekDaySum(12, 23)? -1 : h1.histogramWeekDaySum(12, 23) < h2.histogramWeekDaySum(12, 23)? 1 : 0;
				}
		    });
		    
		    Collections.sort(weekPeriodHist, new Comparator<DestinationHistogram>() {
				@Override
				public int compare(DestinationHistogram h1, DestinationHistogram h2) {
					return h1.histogramWeekDaySum(startSlot, endSlot) > h2.histogramWeekDaySum(startSlot, endSlot)? -1 : h1.histogramWeekDaySum(startSlot, endSlot) < h2.histogramWeekDaySum(startSlot, endSlot)? 1 : 0;
				}
		    });
	    }

	    if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
		    Log.i("DestinationPrediction", "allHist size: " + allHist.size() + " weekHist size: " + weekHist.size());
		}
		
	    int hisSum = 0;
	    for(int g=0; g< allHist.size(); g++) {
	    	hisSum = hisSum + allHist.get(g).histogramSum();
	    }
	    hisSum = hisSum/(24*7);
	    hisSum = hisSum * 3;

		    int slot0 = (dayOfWeek * 24) + hours - 1;
		    if(slot0 > 167) slot0 = slot0 - 167 - 1;
		    // The slot before the current hour is clamped to 0 instead of wrapping, e.g. day 0 at
		    // hour 0 gives -1, which becomes 0.
		    if(slot0 < 0) slot0 = 0;
		    
		    int slot1 = (dayOfWeek * 24) + hours;
		    if(slot1 > 167) slot1 = slot1 - 167 - 1;
		    
		    int slot2 = (dayOfWeek * 24) + hours + 1;
		    if(slot2 > 167) slot2 = slot2 - 167 - 1;
		    
		    int slot3 = (dayOfWeek * 24) + hours + 2;
		    if(slot3 > 167) slot3 = slot3 - 167 - 1;
		    
		    final int sSlot = slot0;
		    final int eSlot = slot3;
		    
		    // Ranks all locations by their counts from sSlot through eSlot; the same sum becomes
		    // each candidate's grade.
		    Collections.sort(allSlotHist, new Comparator<DestinationHistogram>() {
				@Override
				public int compare(DestinationHistogram h1, DestinationHistogram h2) {
					return h1.histogramSum(sSlot, eSlot) > h2.histogramSum(sSlot, eSlot)? -1 : h1.histogramSum(sSlot, eSlot) < h2.histogramSum(sSlot, eSlot)? 1 : 0;
				}
		    });

		    // At most six CANDIDATE entries, each flagged when its last parking is older than 30
		    // days.
		    for(int priority=0; priority<Math.min(allSlotHist.size(), 6); priority++) {
		    	DestinationHistogram ps = allSlotHist.get(priority);
			    boolean tooOld = isTooOld(ps);
			    int grade = ps.histogramSum(sSlot, eSlot);
			    PredictedCluster pcluster = new PredictedCluster(new Point(ps.getLat(), ps.getLon()), grade, PredictedCluster.CANDIDATE, tooOld, ps.getRecentParkingEvent(), ps.getAddress());
			    suggestedClusters.add(pcluster);
		    }
		    

			boolean isMorning = true;
		    if (hours > 11 && hours <= 23)
		    	isMorning = false;

		    // The same point can appear both as a candidate and in several categories; no repeats
		    // are removed here.
		    if (dayOfWeek >= 0 && dayOfWeek <= 4 ) {
	            suggestedClusters.addAll(populatePopularCluster(isMorning, allHist, weekHist, weekPeriodHist, weekStartDayHist, weekEndDayHist, startSlot, endSlot));
		    } else {
	            suggestedClusters.addAll(populatePopularCluster(allHist));
		    }
			
		return suggestedClusters;
	}
	
    /**
     * Appends the categories in a fixed order: time window, morning, evening, weekday total, week
     * total. Each list must already be sorted by its category's key, because only its first six
     * entries are taken.
     */
    private static List<PredictedCluster> populatePopularCluster(boolean morning,
			List<DestinationHistogram> allHist, List<DestinationHistogram> weekHist,
			List<DestinationHistogram> weekPeriodHist, List<DestinationHistogram> weekStartDayHist, List<DestinationHistogram> weekEndDayHist, int startSlot, int endSlot) {
		List<PredictedCluster> suggestedClusters = new ArrayList<PredictedCluster>();
  
		suggestedClusters.addAll(getPredictedClusters(weekPeriodHist, PredictedCluster.POPULAR_IN_SPOT, 6, startSlot, endSlot));
		
		suggestedClusters.addAll(getPredictedClusters(weekStartDayHist, PredictedCluster.POPULAR_IN_MORNING, 6, startSlot, endSlot));
		
		suggestedClusters.addAll(getPredictedClusters(weekEndDayHist, PredictedCluster.POPULAR_IN_EVENING, 6, startSlot, endSlot));
		
		suggestedClusters.addAll(getPredictedClusters(weekHist, PredictedCluster.POPULAR_IN_WEKKDAYS, 6, startSlot, endSlot));
		
		suggestedClusters.addAll(getPredictedClusters(allHist, PredictedCluster.POPULAR_IN_WEEK, 6, startSlot, endSlot));
		
		return suggestedClusters;
	}

    /**
     * Week-wide category only; the slot arguments are 0 because POPULAR_IN_WEEK is graded by the
     * full histogram sum.
     */
    private static List<PredictedCluster> populatePopularCluster(List<DestinationHistogram> allHist) {

		List<PredictedCluster> suggestedClusters = new ArrayList<PredictedCluster>();
		
		suggestedClusters.addAll(getPredictedClusters(allHist, PredictedCluster.POPULAR_IN_WEEK, 6, 0, 0));
		return suggestedClusters;
	}

	/**
	 * True when the most recent parking is more than 30 days before now; exactly 30 days still
	 * counts as recent.
	 */
	private static boolean isTooOld (DestinationHistogram ps) {
		Timestamp tsNow = new Timestamp(System.currentTimeMillis());
		boolean tooOld = false;
		
		long delta = tsNow.getTime() - ps.getRecentParkingEvent().getTime();
		if(delta > MONTH) {
			tooOld = true;
		}
		
		return tooOld;
	}
	

	/**
	 * Builds one entry from the top of an already sorted list, graded by the full histogram sum;
	 * returns null for an empty list.
	 */
	private static PredictedCluster generatePredictedCluster(List<DestinationHistogram> hist, int type) {
		
		PredictedCluster pcluster = null;
		
		if(hist.size() > 0) {
			DestinationHistogram popularInSlotHist = hist.get(0);
			boolean tooOld = isTooOld(popularInSlotHist);
		    pcluster = new PredictedCluster(new Point(popularInSlotHist.getLat(), popularInSlotHist.getLon()), popularInSlotHist.histogramSum(), type, tooOld, popularInSlotHist.getRecentParkingEvent(), popularInSlotHist.getAddress());
		}

	    if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("DestinationPrediction", "hist size: " + hist.size() + " type: " + type);
	    }

		return pcluster;
	}
	
	/**
	 * Converts the first num entries of a sorted list into PredictedCluster entries, so the output
	 * keeps the list's ranking; an empty list gives an empty result.
	 */
	private static List<PredictedCluster> getPredictedClusters(List<DestinationHistogram> hist, int type, int num, int startSlot, int endSlot) {
		List<PredictedCluster> pclusters = new ArrayList<PredictedCluster>();
		
		if(hist.size() > 0) {
			for(int i=0; i<Math.min(hist.size(), num); i++) {
				DestinationHistogram popularInSlotHist = hist.get(i);
				boolean tooOld = isTooOld(popularInSlotHist);
		        int value = 0;
		        // The grade matches the key each list was sorted by: the window sum for spot,
		        // hours 5 to 11 for morning, 12 to 23 for evening, and the full sum for the other
		        // types.
		        switch (type) {
		        	case PredictedCluster.POPULAR_IN_SPOT : value = popularInSlotHist.histogramWeekDaySum(startSlot, endSlot); break;
		        	case PredictedCluster.POPULAR_IN_MORNING : value = popularInSlotHist.histogramWeekDaySum(5, 11); break;
		        	case PredictedCluster.POPULAR_IN_EVENING : value = popularInSlotHist.histogramWeekDaySum(12, 23); break;
		        	case PredictedCluster.POPULAR_IN_WEKKDAYS : value = popularInSlotHist.histogramSum(); break;
		        	default : value = popularInSlotHist.histogramSum(); break;
		        }
		        PredictedCluster cluster = new PredictedCluster(new Point(popularInSlotHist.getLat(), popularInSlotHist.getLon()), value, type, tooOld, popularInSlotHist.getRecentParkingEvent(), popularInSlotHist.getAddress());
				pclusters.add(cluster);
			}
		}

	    if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i("DestinationPrediction", "hist size: " + hist.size() + " type: " + type);
	    }
		
		return pclusters;
	}

	/**
	 * Matches by exact coordinate equality, which finds a point when both were built from the same
	 * histogram's getLat and getLon values.
	 */
	private static boolean listContainsElement(List<Point> list, Point element) {
		
		for (int i=0; i<list.size(); i++) {
			Point it = list.get(i);
			if(it.getLat() == element.getLat() && it.getLon() == element.getLon())
				return true;
		}
		return false;
	}
	private static boolean listContainsElement(List<PredictedCluster> list, PredictedCluster element) {
		
		for (int i=0; i<list.size(); i++) {
			PredictedCluster it = list.get(i);
			if(it.point.getLat() == element.point.getLat() && it.point.getLon() == element.point.getLon())
				return true;
		}
		return false;
	}

	/**
	 * Linear search for the histogram at the spot's exact coordinates; -1 when absent.
	 */
	private static int getElementIndex(List<DestinationHistogram> list, ParkingSpot element) {
		
		for (int i=0; i<list.size(); i++) {
			DestinationHistogram it = list.get(i);
			if(it.getLat() == element.point.getLat() && it.getLon() == element.point.getLon())
				return i;
		}
		return -1;
	}
	
	/**
	 * Returns the position of the point's histogram in the list, which equals its popularity rank
	 * when the list is sorted by total count.
	 */
	private static int getElementIndex(List<DestinationHistogram> list, Point element) {
		
		for (int i=0; i<list.size(); i++) {
			DestinationHistogram it = list.get(i);
			if(it.getLat() == element.getLat() && it.getLon() == element.getLon())
				return i;
		}
		return -1;
	}

	/**
	 * Bubble sort, in place, by each spot's index in the popularity list; swaps happen only on a
	 * strictly larger index, so equal ranks keep their order. Example: indices 3, 0, 1 end as 0,
	 * 1, 3. A spot not found gets -1 and moves to the front. The returned list is the argument
	 * itself.
	 */
	private static List<ParkingSpot> sortByPopular(List<DestinationHistogram> popular, List<ParkingSpot> list) {
		
		for (int i=0; i< list.size(); i++) {
			for (int j=1; j< list.size(); j++) {
				if(getElementIndex(popular, list.get(j-1)) > getElementIndex(popular, list.get(j))) {
					ParkingSpot temp = list.get(j-1);
					list.set(j-1, list.get(j));
					list.set(j, temp);
				}
			}
		}
		return list;
	}
	
	/**
	 * Same in-place bubble sort as sortByPopular, applied to plain points.
	 */
	private static List<Point> sortByPopularPoint(List<DestinationHistogram> popular, List<Point> list) {
		
		for (int i=0; i< list.size(); i++) {
			for (int j=1; j< list.size(); j++) {
				if(getElementIndex(popular, list.get(j-1)) > getElementIndex(popular, list.get(j))) {
					Point temp = list.get(j-1);
					list.set(j-1, list.get(j));
					list.set(j, temp);
				}
			}
		}
		return list;
	}
}
