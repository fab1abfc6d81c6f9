/*
 * Keeps two tables of rules that pick a numeric mode and a pair of still/move intervals from the
 * day, the time and, optionally, a position. The serialized constructor parses rows and sends each
 * to the location table or the default table, then getMode searches the location table first, the
 * default table second, and falls back to a caller-supplied mode. DebugString records which row or
 * fallback decided the last lookup.
 */
package fenronor.pd.service;

import java.util.ArrayList;
import java.util.List;

public class ModeByTimeLocation {
	
	public  String DebugString = null;
	/**
	 * Holds the text of the exception, if any, that stopped parsing, so it can be appended to
	 * every later DebugString.
	 */
	public  String ExceptionStr = "";
	

    private  List<StateRow> modeTable = new ArrayList<StateRow>();
    private  List<StateRow> defaultTable = new ArrayList<StateRow>();
    
    
    public ModeByTimeLocation()
    {
    	
    }
    
    public ModeByTimeLocation(String modeSerial){
    	
		try{
			if(modeSerial!=null)
			{

				resetTables();

				// Rows are separated by '&' and fields within a row by ';', so a row needs at
				// least 11 fields for indexes 0 to 10 to resolve.
				String[] rows = modeSerial.split("&");

				for (int i = 0; i < rows.length; i++) {

					String row = rows[i];
					String[] params = row.split(";");
					// row fields: 0-3 day/time range, 4 zone "lat1,lon1:lat2,lon2", 5 city, 7 mode, 9 still interval, 10 move interval


					String zone = params[4];

					String[] locs = zone.split(":");

					String zone1 = locs[0];  // lat1,long1
					String zone2 = locs[1];  // lat2,long2

					String[] latlng1 = zone1.split(",");
					// Double.valueOf throws on malformed text; the catch below then stops parsing,
					// and rows added before the failure are kept.
					double lat1 = Double.valueOf(latlng1[0]);
					double lon1 = Double.valueOf(latlng1[1]);

					String[] latlng2 = zone2.split(",");
					double lat2 = Double.valueOf(latlng2[0]);
					double lon2 = Double.valueOf(latlng2[1]);
					
					// A zero latitude on either corner marks a rule with no area, so it goes to
					// the default table and its city field is not used.
					if((lat1==0) || (lat2==0))
					{
						addDefault(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Integer.valueOf(params[2]), Integer.valueOf(params[3]), Integer.valueOf(params[7]),Integer.valueOf(params[9]),Integer.valueOf(params[10]));
						
					}
					else 
					{
						addRect(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Integer.valueOf(params[2]), Integer.valueOf(params[3]), lat1, lon1, lat2, lon2, Integer.valueOf(params[7]), params[5], Integer.valueOf(params[9]),Integer.valueOf(params[10]));
					}
				}

			}
		}catch(Exception exc)
		{
			// Any failure, such as a missing field or a zone without ':', ends parsing of all
			// remaining rows instead of skipping just the bad one.
			exc.printStackTrace();
			ExceptionStr = exc.toString();
		}

    }
    
    /**
     * One rule: inclusive day and time ranges, a rectangle given by two corners, the mode to
     * return and the two intervals written back by getMode.
     */
    public class StateRow{
    	int startDay;
		int endDay;
		int startTime;
		int endTime;
        double lat1;
        double lat2;
        double lon1;
        double lon2;
        long mode;
        String City;
        int stillWake;
        int moveWake;
        
        public StateRow(int sDay, int eDay, int sTime, int eTime, double lt1, double ln1, double lt2, double ln2, long md, String city, int still, int move)
        {
        	startDay=sDay;
    		endDay=eDay;
    		startTime=sTime;
    		endTime=eTime;
            lat1=lt1;
            lat2=lt2;
            lon1=ln1;
            lon2=ln2;
            mode=md;
            City=city;
            stillWake=still;
            moveWake=move;
        }
        
        @Override
        public String toString(){
        	return "*** day: " + this.startDay + "-" + this.endDay + "" +
        			" time: " + this.startTime + "-" + this.endTime +
        			" city=" + this.City +
        			" mode=" + this.mode +
        			" stl=" + this.stillWake +
        			" mov=" + this.moveWake + " ***"; 
        }
    }
    
    public void resetTables()
    {
    	if (modeTable!=null)
    	{
    		modeTable.clear();
    	}
    	
    	if (defaultTable!=null)
    	{
    		defaultTable.clear();
    	}   	
    }
    
    public void addRect(int sDay, int eDay, int sTime, int eTime, double lt1, double ln1, double lt2, double ln2, long md, String city, int still, int move)
    {
    	StateRow tempRow = new StateRow(sDay, eDay, sTime, eTime, lt1, ln1, lt2, ln2, md, city, still, move);
    	modeTable.add(tempRow);
    }

    public void addDefault(int sDay, int eDay, int sTime, int eTime, long md, int mode1StillInterval, int mode1MoveInterval)
    {

        StateRow tempRow = new StateRow(sDay, eDay, sTime, eTime, 0, 0, 0, 0, md, "none", mode1StillInterval, mode1MoveInterval);
    	defaultTable.add(tempRow);
    }
    
    /**
     * Among matching rows, the last one in table order wins, because the loop keeps overwriting
     * Mode. modeintervals needs at least two slots when a row matches; it is left untouched when
     * defMode is returned. A rule with days 2-6 and times 800-1700 matches day 3 at time 900 but
     * not day 7.
     */
    long getMode(double latitude, double longitude, int day, int time, long defMode, int[] modeintervals )
    { 
    	
    	long Mode = -1;
    	for (int i = 0; i < modeTable.size(); i++) {
    		
    		StateRow row = modeTable.get(i);
    		// The rectangle test expects lat1 to be the larger latitude and lon2 the larger
    		// longitude; both bounds are exclusive, so a point exactly on an edge does not match.
    		if ((latitude < row.lat1) &&(latitude>row.lat2) && (longitude<row.lon2) && (longitude>row.lon1) 
    				&& (day >= row.startDay) && (day <= row.endDay) && (time >= row.startTime)&& (time <= row.endTime))
    		{
    			Mode = row.mode;
    			modeintervals[0]=row.stillWake;
    			modeintervals[1]=row.moveWake;
    			DebugString=row.toString();	
    		}
    	}
 
    	// The default table is only consulted when no location rule matched.
    	if (Mode==-1)
    	{
        	for (int i = 0; i < defaultTable.size(); i++) {
        		
        		StateRow row = defaultTable.get(i);
        		if ((day >= row.startDay) && (day <= row.endDay) && (time >= row.startTime)&& (time <= row.endTime))
        		{
        			Mode = row.mode;
        			modeintervals[0]=row.stillWake;
        			modeintervals[1]=row.moveWake;
        			DebugString=row.toString();	
        		}
        	}
    	}
    	
    	if (Mode==-1)
    	{
    		DebugString = "*** day="+day+"time="+time+"lat="+latitude+"lon="+longitude+"tSize ="+modeTable.size()+"defSize = "+defaultTable.size();
    		Mode=defMode;        			
    	}
    	// DebugString is never null here, since either a matched row or the fallback branch has
    	// set it.
    	DebugString=DebugString+ExceptionStr;
    	return Mode;
    }
    
}
