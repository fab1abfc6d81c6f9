package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Parking histogram of a destination. 
 * The week is divided into 24 * 7 hourly slots, every hour is kept separately.
 */

public class DestinationHistogram {
	
	private double lat;
	private double lon;
	private Timestamp recentParkingEvent = null;
	private String address = null;
	private int[] parkingHistogram;
	
	/**
	 * Uses 168 hourly slots, indexed dayOfWeek*24 + hour in the JVM's default time zone, with day
	 * 0 = Sunday as Date.getDay numbers it.
	 */
	public DestinationHistogram(double lat, double lon, Timestamp date) {
		this.lat = lat;
		this.lon = lon;
		parkingHistogram = new int[24 * 7];
		update(date);
	}
	
	public DestinationHistogram(double lat, double lon, int[] parkingHistogram, Timestamp date, String address) {
		this.lat = lat;
		this.lon = lon;
		this.recentParkingEvent = date;
		// The array is kept by reference, and getParkingHistogram returns that same array, so
		// writes through either side change this histogram.
		this.parkingHistogram = parkingHistogram;
		this.address = address;
	}
	
	public void update(Timestamp date) {
		int dayOfWeek = date.getDay();
		// Tuesday 14:05 gives 2*24 + 14 = 62. getDay is 0-6 and getHours 0-23, so the slot stays
		// within 0-167.
		int slot = date.getHours() + dayOfWeek * 24;
		if (slot >= 24 * 7) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) 
				Log.i("Destination Histogram", "Slot is bigger than 24 * 7 " + date.toString());
		} else {
			parkingHistogram[slot] += 1;
		}
		// An older date still increments its slot, but it never replaces a newer
		// recentParkingEvent.
		if (recentParkingEvent != null) {
			if (date.after(recentParkingEvent)) {
				recentParkingEvent = date;
			}
		} else {
			recentParkingEvent = date;
		}
	}
	
	public double getLat() {
		return lat;
	}
	
	public double getLon() {
		return lon;
	}
	
	public int[] getParkingHistogram() {
		return parkingHistogram;
	}
	
	public Timestamp getRecentParkingEvent() {
		return recentParkingEvent;
	}
	
	public String serializeHistogram() {
		return Arrays.toString(parkingHistogram);
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	public void setLon(double lon) {
		this.lon = lon;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	/* Histogram functions */
	
	public int histogramSum(){
		int sum = 0;
		for(int i=0;i<parkingHistogram.length;i++){
			sum += parkingHistogram[i];
		}
		return sum;
	}
	
	/**
	 * This method sums the slots on the histogram from startHour to endHour and returns the sum
	 * @param startHour
	 * @param endHour
	 * @return sum of the slots
	 */
	public int histogramSum (int startHour, int endHour){
		// Both ends are inclusive slot indices 0-167. When startHour > endHour the range wraps,
		// e.g. 166 to 1 sums slots 166, 167, 0 and 1.
		int sum=0;
		// Range wraps around the end of the week
		if(startHour > endHour){
			
			for(int i=startHour;i<24 * 7;i++)
				sum +=parkingHistogram[i];
			
			for(int i=0; i<= endHour;i++)
				sum += parkingHistogram[i];
		}else{
			for(int i=startHour; i<=endHour;i++)
				sum += parkingHistogram[i];
		}
		return sum;
	}
	
	/**
	 * This method sums the week days slots on the histogram from startHour to endHour and returns the sum
	 * @param startHour
	 * @param endHour
	 * @return sum of the slots
	 */
	public int histogramWeekDaySum (int startHour, int endHour){
		int sum=0;
	
		// Under update's numbering, days 0-4 are Sunday through Thursday. Here startHour and
		// endHour are hours 0-23, and the range wraps past midnight within each day.
		for(int day=0; day <=4; day++){
			if(startHour <= endHour){
				for(int i=startHour;i<=endHour;i++)
					sum +=parkingHistogram[day*24 + i];
			}else{
				for(int i=startHour;i<24;i++)
					sum +=parkingHistogram[day*24 + i];
				for(int i=0; i<= endHour;i++)
					sum += parkingHistogram[day*24 + i];
			}
		}
		return sum;
	}
	
	public int histogramSum (int slot1, int slot2, int slot3){
		// The arguments are absolute slot indices 0-167, not hours.
		return parkingHistogram[slot1] + parkingHistogram[slot2] + parkingHistogram[slot3];
	}
	
}
