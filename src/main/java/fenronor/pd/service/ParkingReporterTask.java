/*
 * Collects device status, parking and traffic data through setter calls, turns it into a query
 * string and sends it to a server on a background thread. Callers push values with the many update
 * and set methods and choose the message kind through mType. They then call run, which builds the
 * query with formatQuery, tries the send at most twice and saves the message index in shared
 * preferences. Location and traffic samples wait in synchronized lists until formatQuery
 * serializes and clears them. Byte and elapsed-time totals build up across runs until getBytes or
 * getCpuTime reads and resets them, and getResult hands over the reply for Parked and KeepAlive
 * messages once.
 */
package fenronor.pd.service;

import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ParkingReporterTask {

    private long mParkApp;
    private long mParkPhone; 
    private int mDistance;
    private long mParkDuration;
    private int mMyLat;
    private int mMyLong;
    private String mDeviceId;
    private String mVersionID;
    private String mTopic;
    private String mTask;
    private String mType;
    private int mRestarts;
    private long mWorkMode;
    private long mStillInterval;
    private long mMoveInterval;
    private float mBatteryUseAverage;
    private float mBatteryUseMin;
    private float mBatteryUseMax;
    private long mRadius;
    private long mCpuRank; 
    private String mDeviceType;
    private String mDeviceOS;
    private int mIsAcc; 
    private int mIsbTooth;
    private double mGpsUsage;
    private int mIsGpsOn;
    private int mIsNetworkOn;
    private int mParks;
    private String mClientVersion;
    private long mTrafficInterval;
    private boolean mWifiState;
    private String mPlayServices;
    private long mTimeSinceInstall;
    private long mSelfUsage;
    private long mTotalUsage;
    
    /**
     * Holds "type_reply" text from a Parked or KeepAlive send until getResult takes it; null means
     * nothing is pending.
     */
    private String result=null;
    private Context mCtx;
    /**
     * Sent as the payment parameter in ParkingDistance and generic queries; it stays 0 until
     * setParkingPaymentState is called.
     */
    private int parkingPaymentState=0;
    long lockTime = 0;
    /**
     * Fixes stored by ParkDistance; when non-null, their coordinates go into ParkingDistance and
     * Depart queries, scaled by 1E6 and truncated to int.
     */
    public Location AfterPark10minLocation = null;
    public Location AfterPark20minLocation = null;
  
    
    
    
    /**
     * Sequence number for outgoing messages. The constructor restores it from the
     * "ReporterMessageIndex" preference and run saves it back after each send, keeping it within 0
     * to 99.
     */
    private int mMessageIndex = 0;
    private long mRunTime;

    /**
     * Pending samples in Collections.synchronizedList wrappers, so each single add, get or clear
     * is synchronized; a whole read loop in formatQuery is not one atomic step.
     */
    List<LocationStruct> mLocationData;
    List<TrafficStruct> mTrafficData;

    /**
     * Wake and Wi-Fi locks are created once in the constructor, and run acquires each one only
     * when it is not already held.
     */
    PowerManager m_pm;
    PowerManager.WakeLock m_wl;
    WifiManager m_wm;
    WifiManager.WifiLock m_wfl;
    
    /**
     * Running totals that getBytes and getCpuTime return and reset.
     */
    private long mTotalBytes=0;
    private long mTotalCpuTime=0; 
    private long mCpuStartTime=0;
    /**
     * Values from setPower and setCount, replaced on each call; only KeepAlive queries send them,
     * as CpuTime, DataSent, ServerWakeLock, NetworkUpdates, GpsOnTime and the interval counts.
     */
    private long mCpuTime=0;
    private long mDataSent=0;
    private long mServerWakeLock=0;
    private long mLocationUpdates=0;
    private long mGpsTime=0; 
    private long mAverageInterval=0;
    private long mTotalIntCount=0;
    private long mAlarmCount=0;
    private long mActivityCount=0;
    
    public class LocationStruct
    {
        public int mLat; 
        public int mLong;
        public int mAccuracy;
        public long mSampleTime;
        
        /**
         * Copies the four fields one by one, so a later change to either object does not affect
         * the other.
         */
        public LocationStruct(LocationStruct l)
        {
            mLat = l.mLat;
            mLong = l.mLong;
            mAccuracy = l.mAccuracy;
            mSampleTime = l.mSampleTime;
        }
        
        public LocationStruct()
        {
            
        }
    }
    
    /**
     * One traffic sample; formatQuery sends its accuracy, speed, bearing, lat, long and myTime,
     * each field joined across samples with underscores.
     */
    public class TrafficStruct
    {
        public float 	mAccuracy;
        public long		SampleTime;
        public double	mSpeed;
        public float	mBearing;
        public int      mMyLat; 
        public int      mMyLong;
        public String   myTime;
    }
    
    /**
     * Both locks are built from system services, so ctx must be able to supply the power and Wi-Fi
     * services; the message index resumes from preferences, or from 0 when none is stored.
     */
    public ParkingReporterTask(String deviceId, String VerID, int lat, int lon, Context ctx)
    {
        mMyLat = lat;
        mMyLong = lon;
        mDeviceId = deviceId;
        mVersionID = VerID;
        mCtx = ctx;
        m_pm = (PowerManager) mCtx.getSystemService(Context.POWER_SERVICE);
        m_wl = m_pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pd service REPORT");
        m_wm = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
        m_wfl =  m_wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
        mMessageIndex = MobilityService.mPreferencesData.getInt("ReporterMessageIndex", 0);
        
        mTrafficData = Collections.synchronizedList(new ArrayList<TrafficStruct>());
        mLocationData = Collections.synchronizedList(new ArrayList<LocationStruct>());
    }
    
    /**
     * Replaces the main query fields at once. The accurancy argument becomes mDistance and goes
     * out as accur, and radius goes out as radius, or as ParkAccuracy in ParkingDistance queries.
     * Java string concatenation writes any String left null as the text "null".
     */
    public void TaskUpdate(String topic, String task, String type, int accurancy, int lat, int lon, long radius, String clientVersion)
    {
        mMyLat = lat;
        mMyLong = lon;
        mTopic = topic;
        mTask = task;
        mDistance = accurancy;
        mType = type;
        mRadius = radius;
        mClientVersion = clientVersion;
        
    }
    
    void setPower(long TotalCpuTime, long TotalDataSent, long TotalServerWake, long TotalNetLocationUpdates, long TotalGpsTime)
    {
        mCpuTime = TotalCpuTime;
        mDataSent = TotalDataSent;
        mServerWakeLock = TotalServerWake;
        mLocationUpdates = TotalNetLocationUpdates;
        mGpsTime = TotalGpsTime;
    }
    
    
    void setCount(long AverageInterval, long Total, long Alarm, long Activity)
    {
        mAverageInterval = AverageInterval;
        mTotalIntCount = Total;
        mAlarmCount = Alarm;
        mActivityCount = Activity;
    }
    /**
     * Either argument may be null; formatQuery then leaves out the matching Distance10min or
     * Distance20min fields.
     */
    public void ParkDistance(Location Parking10minLocation, Location Parking20minLocation) {
    	AfterPark10minLocation = Parking10minLocation;
    	AfterPark20minLocation = Parking20minLocation;
    }
    
    public void setTrafficInterval(long trafficInterval) {
    	mTrafficInterval = trafficInterval;
    }
    
    /**
     * Sent only in KeepAlive queries, as the text true or false.
     */
    public void setWifiState(boolean state) {
    	mWifiState = state;
    }
    
    public void setPlayServices(String playServices) {
    	mPlayServices = playServices;
    }
    
    /**
     * Sent only in KeepAlive queries, as SelfCpuTimeMs, TotalCpuTimeMs and CpuRank.
     */
    public void setCpuUsage(long selfUsage, long totalUsage, long rank) {
    	mSelfUsage = selfUsage;
    	mTotalUsage = totalUsage;
    	mCpuRank = rank;
    }
    
    
    public void setParkingPaymentState(int state){
    	
    	parkingPaymentState = state;
    }
    
    /**
     * Sent as lockTime, only by the generic query branch.
     */
    public void setLockTime(long Time){
    	
    	lockTime = Time;
    }
    /**
     * Sent as workmode in KeepAlive queries and as mode in generic ones; both intervals go with it
     * each time.
     */
    public void WorkMode(long mode, long stil, long move)
    {
    	mWorkMode = mode;
    	mStillInterval = stil;
    	mMoveInterval = move;
    }
    
    /**
     * Integer division by 1000 truncates, so 1999 becomes 1 and 86400000 becomes 86400.
     */
    public void TimeSinceInstallUpdate(long TimeSinceInstall)
    {
    	mTimeSinceInstall = TimeSinceInstall/1000;
    }
    
    /**
     * Sent as parkingApp only in generic queries; ParkPhoneUsed feeds parkingPhone the same way.
     */
    public void ParkAppUsed(long ParkApp)
    {
    	mParkApp = ParkApp;
    }
    
    public void ParkPhoneUsed(long ParkPhone)
    {
    	mParkPhone = ParkPhone;
    }
    /**
     * Sent as parkingDuration in both ParkingDistance and generic queries.
     */
    public void ParkDuration(long ParkDuration)
    {
    	mParkDuration = ParkDuration;
    }
    
    
    /**
     * Moves the caller's samples into the buffer. The same objects are added, not copies, and the
     * caller's list is emptied afterwards, so it can be refilled without handing a sample over
     * twice. The samples wait until a Depart query serializes and clears them.
     */
    public void setLocationData(List<LocationStruct> data)
    {
        for (int i=0; i < data.size(); i++)
            mLocationData.add(data.get(i));
        data.clear();
            
    }
    
    /**
     * Same hand-over as setLocationData, feeding the TrafficReport query, which clears this buffer
     * once it has joined the samples.
     */
    public void TrafficUpdate(List<TrafficStruct> data)
    {
        for (int i=0; i < data.size(); i++)
        	mTrafficData.add(data.get(i));
        data.clear();
    }
    
    /**
     * Sent only in KeepAlive queries, as runTime.
     */
    public void RunTimeUpdate(long RunTime)
    {
        mRunTime = RunTime;
        
    }
    
    public void MyLatUpdate(int Lat)
    {
        mMyLat = Lat;
        
    }
    
    public void MyLongUpdate(int Long)
    {
        mMyLong = Long;
        
    }

    public void DistanceUpdate(int Distance)
    {
        mDistance = Distance;
        
    }
    
    public void VersionIDUpdate(String VersionID)
    {
        mVersionID = VersionID;
        
    }
    
    public void DeviceIdUpdate(String DeviceId)
    {
        mDeviceId = DeviceId;
        
    }
    
    public void TopicUpdate(String Topic)
    {
        mTopic = Topic;
        
    }
    
    public void TaskUpdate(String Task)
    {
        mTask = Task;
        
    }
    
    public void TypeUpdate(String Type)
    {
        mType = Type;
        
    }
    
    /**
     * The restart count, battery figures, device type and OS, sensor and radio flags and parks
     * count set from here on go out only in KeepAlive queries.
     */
    public void RestartsUpdate(int Restarts)
    {
        mRestarts = Restarts;
        
    }
    
    public void BatteryUseUpdate(float BatteryUseAverage, float BatteryUseMin, float BatteryUseMax)
    {
        mBatteryUseAverage = BatteryUseAverage;
        mBatteryUseMin = BatteryUseMin;
        mBatteryUseMax = BatteryUseMax;
        
    }
    
    public void DeviceTypeUpdate(String DeviceType)
    {
        mDeviceType = DeviceType;
        
    }
    
    public void DeviceOSUpdate(String DeviceOS)
    {
        mDeviceOS = DeviceOS;
        
    }

    public void IsAccUpdate(int accelerometerSensorRunning)
    {
        mIsAcc = accelerometerSensorRunning;
        
    }  

    
    public void IsbToothUpdate(int btConnected)
    {
        mIsbTooth = btConnected;
        
    }  
    
    /**
     * Overloaded with the int version below. A float argument sets mGpsUsage, sent as GPSPer,
     * while an int argument selects the other overload and sets the gpsOn flag, so passing an int
     * literal never reaches this method.
     */
    public void GpsOnUpdate(float GpsOn)
    {
        mGpsUsage = GpsOn;
        
    }
    
    public void GpsOnUpdate(int GpsOn)
    {
        mIsGpsOn = GpsOn;
        
    }
    
    public void NetOnUpdate(int NetOn)
    {
        mIsNetworkOn = NetOn;
        
    }
    
    public void ParksUpdate(int parks)
    {
        mParks = parks;
        
    }
    
  //format the query
    private String formatQuery(String id,int messageIndex)
    {
    	// id picks one of four layouts: KeepAlive, TrafficReport, ParkingDistance, or the generic
    	// layout for every other id; run passes mType as id. The finished string goes through
    	// EncodingUtil.encodeString and is appended to the fixed service path.
    	String parameters;
    	// One timestamp per call serves every clientTime field; unixTime is computed separately in
    	// whole seconds, so 1999 ms gives 1.
    	Timestamp ts1 = new Timestamp (System.currentTimeMillis()); 
    	String Task = "php/services/p_f_ed.php?params=";
    	
    	
    	// The KeepAlive layout carries no messageIndex, so the index argument has no effect on it.
    	if (id.equals("KeepAlive"))
        {
            parameters = "topic="+mTopic+ 
                    "&task="+mTask+
                    "&user="+ mDeviceId +
                    "&version=" + mVersionID + 
                    "&accur=" + String.valueOf(mDistance) +
                    "&lat=" + String.valueOf(mMyLat) + 
                    "&long=" + String.valueOf(mMyLong) + 
                    "&runTime=" + String.valueOf(mRunTime) +
                    "&restarts=" + String.valueOf(mRestarts) +
                    "&batteryAve=" + String.valueOf(mBatteryUseAverage) + 
                    "&batteryMin=" + String.valueOf(mBatteryUseMin) + 
                    "&batteryMax=" + String.valueOf(mBatteryUseMax) +
                    "&GPSPer=" + String.valueOf(mGpsUsage) + 
                    "&installTime=" + String.valueOf(mTimeSinceInstall) +
                    "&device=" + mDeviceType +
                    "&deviceOS=" + mDeviceOS +
                    "&isAcc=" + String.valueOf(mIsAcc) +
                    "&isbTooth=" + String.valueOf(mIsbTooth) +
                    "&gpsOn=" + String.valueOf(mIsGpsOn) +
                    "&netOn=" + String.valueOf(mIsNetworkOn) +
                    "&parks=" + String.valueOf(mParks) +
                    "&traffic=" + String.valueOf(mTrafficInterval) +
                    "&wifi=" + String.valueOf(mWifiState) +
                    "&GooglePlayServices=" + mPlayServices +
                    "&workmode=" + String.valueOf(mWorkMode) +
                    "&stillInterval=" + String.valueOf(mStillInterval) +
                    "&moveInterval=" + String.valueOf(mMoveInterval) +
                    "&clientTime=" +ts1.toString()+
                    "&unixTime=" + String.valueOf(System.currentTimeMillis()/1000) +
                    "&CpuTime=" + String.valueOf(mCpuTime) +
                    "&DataSent=" + String.valueOf(mDataSent) +
                    "&ServerWakeLock=" + String.valueOf(mServerWakeLock) +
                    "&NetworkUpdates=" + String.valueOf(mLocationUpdates) +
                    "&GpsOnTime=" + String.valueOf(mGpsTime) +
                    "&AverageInterval=" + String.valueOf(mAverageInterval) +
                    "&TotalIntervalCount=" + String.valueOf(mTotalIntCount) +
                    "&AlarmIntervalCount=" + String.valueOf(mAlarmCount) +
                    "&ActivityIntervalCount=" + String.valueOf(mActivityCount) +
                    "&SimCountry=" + MobilityService.sim_Country +
                    "&NetCountry=" + MobilityService.network_COUNTRY +
                    "&SelfCpuTimeMs=" + mSelfUsage +
                    "&TotalCpuTimeMs=" + mTotalUsage +
                    "&CpuRank=" + mCpuRank;
                    
        }
    	else if (id.equals("TrafficReport"))
        {
    		parameters = "topic="+mTopic+ 
                    "&task="+mTask+
                    "&user="+ mDeviceId +
                    "&version=" + mVersionID +
                    "&clientVer="+mClientVersion +
                    "&unixTime=" + String.valueOf(System.currentTimeMillis()/1000);
    		// With an empty buffer, only the header fields and messageIndex are sent.
    		if (mTrafficData.size()>0)
    		{
    			String accuracy= String.valueOf(mTrafficData.get(0).mAccuracy);
    			String speed= String.valueOf(mTrafficData.get(0).mSpeed);
    			String bearing= String.valueOf(mTrafficData.get(0).mBearing);
                String lats = String.valueOf(mTrafficData.get(0).mMyLat);
                String lons = String.valueOf(mTrafficData.get(0).mMyLong);
                String times = mTrafficData.get(0).myTime;
                
    			// Each field becomes one underscore-joined list in buffer order, and the i-th
    			// entries of all lists belong to the same sample; for example, speeds 3.5 and 4.0
    			// give speed=3.5_4.0.
    			for (int g=1; g<mTrafficData.size(); g++)
    			{
    				accuracy += "_"+mTrafficData.get(g).mAccuracy;
    				speed 	 += "_"+mTrafficData.get(g).mSpeed;
    				bearing  += "_"+mTrafficData.get(g).mBearing;
                    lats += "_"+String.valueOf(mTrafficData.get(g).mMyLat);
                    lons += "_"+String.valueOf(mTrafficData.get(g).mMyLong);
                    times += "_"+mTrafficData.get(g).myTime;
    			}
    			parameters += "&accuracy="+accuracy;
    			parameters += "&speed="+speed;
    			parameters += "&bearing="+bearing;				
                parameters += "&lat="+lats;
                parameters += "&long="+lons;
                parameters += "&clientTime="+times;
                
                // Clearing after serializing puts each sample into only one built query.
                mTrafficData.clear();
    		}
    		
    		parameters += "&messageIndex="+messageIndex;
        }
    	else if (id.equals("ParkingDistance"))
        {
    		parameters = "topic="+mTopic+ 
                    "&task="+mTask+
                    "&user="+ mDeviceId +
                    "&version=" + mVersionID +
                    "&clientVer="+mClientVersion +
                    "&clientTime=" +ts1.toString()+
                    "&ParkLat=" + mMyLat +
                    "&ParkLong=" + mMyLong +
                    "&ParkAccuracy=" + mRadius +
                    "&parkingDuration=" + mParkDuration +
                    "&payment=" + String.valueOf(parkingPaymentState);
                    // Calendar uses the default time zone; DAY_OF_WEEK runs from 1 for Sunday to 7
                    // for Saturday, and HOUR_OF_DAY from 0 to 23.
                    Calendar c = Calendar.getInstance();
                    int day = c.get(c.DAY_OF_WEEK);
                    parameters += "&day=" + day;
                    int hour = c.get(c.HOUR_OF_DAY);
                    parameters += "&hour=" + hour;
                    if (AfterPark10minLocation !=null){
                    // Degrees times 1E6, truncated toward zero by the cast, so 32.0853 becomes
                    // 32085300; the accuracy cast drops the fraction, so 12.7 becomes 12.
                    parameters += "&Distance10minLat=" + (int)(AfterPark10minLocation.getLatitude()*1E6);
                    parameters += "&Distance10minLon="+ (int)(AfterPark10minLocation.getLongitude()*1E6);
                    parameters += "&Distance10minAccracy="+ (int)AfterPark10minLocation.getAccuracy();
                    
                    }
                    if (AfterPark20minLocation !=null){
                    parameters += "&Distance20minLat=" + (int)(AfterPark20minLocation.getLatitude()*1E6);
                    parameters += "&Distance20minLon="+ (int)(AfterPark20minLocation.getLongitude()*1E6);
                    parameters += "&Distance20minAccracy="+ (int)AfterPark20minLocation.getAccuracy();
                    
                    }
                    parameters += "&messageIndex="+messageIndex;
        }
    	else
    	{
    		parameters = "topic="+mTopic+ 
                    "&task="+mTask+
                    "&user="+ mDeviceId +
                    "&version=" + mVersionID + 
                    "&accur=" + String.valueOf(mDistance) + 
                    "&type=" + mType+
                    "&radius=" + mRadius+
                    "&clientVer="+mClientVersion +
                    "&parkingApp=" + mParkApp +
                    "&parkingPhone=" + mParkPhone +
                    "&parkingDuration=" + mParkDuration +
                    "&lat=" + String.valueOf(mMyLat) + 
                    "&long=" + String.valueOf(mMyLong) +
                    "&clientTime=" +ts1.toString()+
                    "&messageIndex="+messageIndex+
                    "&mode=" + String.valueOf(mWorkMode) +
                    "&stillInterval=" + String.valueOf(mStillInterval) +
                    "&moveInterval=" + String.valueOf(mMoveInterval) +
                    "&unixTime=" + String.valueOf(System.currentTimeMillis()/1000)+
                    "&payment=" + String.valueOf(parkingPaymentState) +
                    "&lockTime=" + String.valueOf(lockTime) ;
                    // IntType codes per id are Depart 0, ApprApproach 1, ApprBt 2, ApprNear 4,
                    // ApprWalking 5 and Parked 6; any other id reaching this branch, such as
                    // LocationReport, gets no IntType field.
                    if (id.equals("Depart")){
                        parameters += "&IntType=" + 0;
                        }       
                    if (id.equals("ApprApproach")){
                        parameters += "&IntType=" + 1;
                        }
                    if (id.equals("ApprBt")){
                        parameters += "&IntType=" + 2;
                        }
                    
                    if (id.equals("ApprNear")){
                        parameters += "&IntType=" + 4;
                        }
                    if (id.equals("ApprWalking")){
                        parameters += "&IntType=" + 5;
                        }
                    
                    if (id.equals("Parked")){
                        parameters += "&IntType=" + 6;
                        }
                    
                    Calendar c = Calendar.getInstance(); 
                    int day = c.get(c.DAY_OF_WEEK);
                    parameters += "&day=" + day;
                    int hour = c.get(c.HOUR_OF_DAY);
                    parameters += "&hour=" + hour;
                    
                    // Only Depart adds the after-parking fixes and the buffered location samples.
                    if (id.equals("Depart")){
                        if (AfterPark10minLocation !=null){
                        parameters += "&Distance10minLat=" + (int)(AfterPark10minLocation.getLatitude()*1E6);
                        parameters += "&Distance10minLon="+ (int)(AfterPark10minLocation.getLongitude()*1E6);
                        parameters += "&Distance10minAccracy="+ (int)AfterPark10minLocation.getAccuracy();
                        
                        }
                        if (AfterPark20minLocation !=null){
                        parameters += "&Distance20minLat=" + (int)(AfterPark20minLocation.getLatitude()*1E6);
                        parameters += "&Distance20minLon="+ (int)(AfterPark20minLocation.getLongitude()*1E6);
                        parameters += "&Distance20minAccracy="+ (int)AfterPark20minLocation.getAccuracy();
                        
                        }
                        // The sample fields are appended only after the loop ends. An exception
                        // anywhere in this block, including a null first sample, therefore leaves
                        // them all out and keeps the buffer uncleared; null entries after the
                        // first are simply skipped.
                        try{
                        	String lats = "", lons = "", accuracys = "", times = "";
                        	if(mLocationData.size()>0)
                        	{
                        		// Values are joined with underscores in buffer order, so two
                        		// samples with mLat 10 and 20 give sampleLat=10_20.
                        		lats += mLocationData.get(0).mLat;
                        		lons += mLocationData.get(0).mLong;
                        		accuracys += mLocationData.get(0).mAccuracy;
                        		times += mLocationData.get(0).mSampleTime;
	                          	for (int g=1; g<mLocationData.size(); g++)
		                        {
		                        	if (mLocationData.get(g) != null)		                        		
		                        	{
		                        		lats += "_" + String.valueOf(mLocationData.get(g).mLat);
		                        		lons += "_" + String.valueOf(mLocationData.get(g).mLong);
		                        		accuracys += "_" + String.valueOf(mLocationData.get(g).mAccuracy);
		                        		times += "_" + String.valueOf(mLocationData.get(g).mSampleTime);
		                        	}
		                        }
                        	
	                        	parameters += "&sampleLat=" + lats;
	    	                    parameters += "&sampleLong=" + lons;
	                            parameters += "&sampleAccuracy=" + accuracys;
	                            parameters += "&sampleTime=" + times;
	                            
	                            mLocationData.clear();
                        	}
                        	} catch(Exception e){
                        		
                        	}
                        
                        parameters += "&messageIndex="+messageIndex;
                        }
    	}
       String enc_parameters = EncodingUtil.encodeString(parameters);
       return Task + enc_parameters;
    }
    
    /**
     * Takes both locks on the calling thread, then does the network work on a new thread and
     * returns at once; getResult, getBytes and getCpuTime show the outcome later. The ctx argument
     * is not read, and the worker uses the context given to the constructor.
     */
    public void run(Context ctx){

    	// Start point for the time the worker adds to mTotalCpuTime; elapsedRealtime counts from
    	// boot, including deep sleep.
    	mCpuStartTime = SystemClock.elapsedRealtime();
    	
    	if (m_wl.isHeld()==false)
    	{
    		m_wl.acquire();
    	}
    	
    	if (m_wfl.isHeld()==false)
    	{
    		m_wfl.acquire();
    	}
        
        new Thread(new Runnable() 
        {
            public void run()
            {
                try{
                	
                	// The worker releases both locks before the connection wait and the send. The
                	// finally block checks again, so neither lock stays held once the worker
                	// leaves, even after an exception.
                	if (m_wfl.isHeld()==true)
                    {
                		m_wfl.release();
                    }
    				if (m_wl.isHeld()==true)
    				{
    					m_wl.release();
    				}
                    
                    String query = null;
                    String res = "";
                    int sizeMes = 0;
                    
                    // Called with 90000 before the message index advances.
                    GeneralUtil.WaitForDataConnection(mCtx, 90000);
                    
                    // Wraps after 99: from 99 the index becomes 100 and resets to 0, so base
                    // values stay within 0 to 99.
                    mMessageIndex++;
                    
                    if (mMessageIndex > 99)
                    	mMessageIndex = 0;
                    
                    int baseIndex = mMessageIndex;
                    
                    for (int i = 0; i < 2; i++)
                    {	
                    	// Each attempt tags the message with base + 100 per retry + 1000 times
                    	// ServerClient.mExceptionCode, so base 7 with code 2 gives 2007 on the
                    	// first try and 2107 on the second. The query is rebuilt per attempt,
                    	// which gives fresh timestamps, while buffers drained by the first build
                    	// are empty on the second.
                    	query = formatQuery(mType,baseIndex + 100*i + ServerClient.mExceptionCode*1000);
                    	if(query == null)
                    		break;
                        sizeMes = query.length();
                    	
                    	// Routing by mType: KeepAlive and LocationReport use their own server
                    	// address constants, TrafficReport uses the four-argument call with false,
                    	// and every other type uses that call with true; all pass 30000.
                    	if (mType.equals("KeepAlive")) 
                        	res = ServerClient.getDataFromServerSingle(ServerClient.KEEP_ALIVE_ADDR, query, "ExamplePD", 30000);
                        else if (mType.equals("LocationReport"))
                            res = ServerClient.getDataFromServerSingle(ServerClient.TRAFFIC_SERVER_ADDR, query, "ExamplePD", 30000);
                        else if (!mType.equals("TrafficReport"))
                            res = ServerClient.getDataFromServerSingle(query, "ExamplePD", 30000, true);
                        else 
                            res = ServerClient.getDataFromServerSingle(query, "ExamplePD", 30000, false);
                    	
                        // A non-null reply ends the loop; otherwise the attempt is counted in
                        // MobilityService.mTotalTrials and at most one more try follows.
                        if (res!=null)
                        {
                        	//success!
                        	break;
                        }
                        
                        MobilityService.mTotalTrials++;
                    }

                    // sizeMes holds the length of the last query built, so one query length is
                    // added per run however many attempts ran.
                    mTotalBytes = mTotalBytes + sizeMes;

                    // Saved so that a new instance resumes the sequence through the constructor's
                    // preference read.
                    MobilityService.WriteIntToPreferences("ReporterMessageIndex", mMessageIndex);
                    
                    // For these two types the reply is kept for getResult, and
                    // MobilityService.startMainLoop is then called with 9. After a failed send res
                    // is null, and concatenation stores text such as "Parked_null".
                    if(mType.equals("Parked")||mType.equals("KeepAlive"))
                    {
                    	result = mType+"_"+res;
                        MobilityService.startMainLoop(9);
                    }

                }
                finally
                {
                	if (m_wfl.isHeld()==true)
                    {
                		m_wfl.release();
                    }
    				if (m_wl.isHeld()==true)
    				{
    					m_wl.release();
    				}
                }
                
                // Reached only when the try block ends without an exception, so a run that throws
                // adds no time.
                mTotalCpuTime = mTotalCpuTime + SystemClock.elapsedRealtime() - mCpuStartTime ;
            }
        }).start();
    }
    
    /**
     * Read-and-clear: a second call with no new qualifying run returns null.
     */
    public String getResult(){
    	String res = result;
    	result = null;
        return res;
    }
    
    /**
     * Returns the total since the last call and resets it to 0; getBytes works the same way for
     * query lengths.
     */
    public Long getCpuTime(){
    	Long time = mTotalCpuTime;
    	mTotalCpuTime = 0L;
    	return time;
    }
    
    public Long getBytes(){
    	Long bytes = mTotalBytes;
    	mTotalBytes = 0L;
    	return bytes;
    }
}
