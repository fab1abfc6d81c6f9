/*
 * Holds the data for a predicted cluster: its Point, an integer grade, a type code, a too-old
 * flag, the time of the last parking event and an address string. The fields are public and are
 * set here only by the constructor. toString formats all of them on one line.
 */
package fenronor.pd.service.util;

import java.sql.Timestamp;

//------------------------------------------------------------------
//	PredictedCluster
//------------------------------------------------------------------


public class PredictedCluster {

	/**
	 * These are the values meant for type; nothing here checks type against them.
	 */
	public final static int	CANDIDATE			=1;
	public final static int	POPULAR_IN_SPOT		=2;
	public final static int	POPULAR_IN_MORNING	=3;
	public final static int	POPULAR_IN_EVENING	=4;
	public final static int	POPULAR_IN_WEKKDAYS	=5;
	public final static int	POPULAR_IN_WEEK		=6;
	
	public Point 		point;
	public int	  		grade;
	public int 		type;
	public boolean 	tooOld;
	public Timestamp 	lastParkingEvent;
	public String 		address;
	
	public PredictedCluster(Point point, int grade, int type, boolean tooOld,Timestamp lastParkingEvent, String address)
	{
		this.point 		= point;
		this.grade 		= grade;
		this.type 		= type;
		this.tooOld 	= tooOld;
		this.lastParkingEvent = lastParkingEvent;
		this.address	= address;
	}
	
	public Point getPoint(){return point;}
	public int getGrade() {return grade;}
	public int getType() {return type;}
	public boolean isTooOld() {return tooOld;}
	public String getAddress(){return address;}
	
	@Override
	public String toString()
	{
		// lastParkingEvent must be non-null here, because toString is called on it.
		return "Lat: " + point.getLat() 
				+ " Long: " + point.getLon() 
				+ " Type: " + type 
				+ " Grade: " + grade
				+ " Old: " + tooOld
				+ " Last: " + lastParkingEvent.toString()
				+ " Addr: " + address;
	}
}
