package fenronor.pd.service;

import fenronor.pd.service.data.GeneralData;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Reads the pressure sensor in bursts of mSamplNumber samples and tracks climbs and descents with
 * a state machine. The readings and levels are static, so every instance shares them.
 */
public class Barometer implements SensorEventListener 
{
	private static final String DEBUG_TAG = "Barometer";
	public static double mPressure 			= 1030;
	private static double mPressureLevel 	= 1030;
	private static double mStablePressureLevel = 1030;
	public static double mAltitude         	= 0.0;
	public static double mElevation         = 0.0;
	
	private static int mHysteresis 		= 2;
	private static int mDelayTimer 		= 10;
	private static int mMaxDelayTimer 		= 10; 
	
	private final double mThreshold		= 0.15;
	private final int mSamplNumber  	= 25;
	private final int mSubSamples	  	= 5;
	private final int mMedianSample	  	= 2;
	
	private final static Boolean mSave = true; // Debug !!!
	
	public enum State {DRIVING, START_OF_ASCEND, ASCEND,STABILIZATION, STABLE, START_OF_DESCENT, DESCENT }
	DecimalFormat f1  = new DecimalFormat("+###0.00;-###0.00");
	private final int maxHysteresis = 2;
	private State mState= State.STABLE;
	
	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	
	// ======================================================= Working Variables ==================================================================
	
	private int mBurst = 0;
	private double[] mSamples = new double[mSamplNumber];
	
	// =========================================================== Files ==================================================================
		
	File barometerFile;
	File barometerState;
	
	private Context mContext;
	
	public Barometer(Context context){
		barometerFile = new File(Environment.getExternalStorageDirectory() + "/fenronor/service/Altimeter/PressureData.txt"); // Debug !!!
		barometerState = new File(Environment.getExternalStorageDirectory() + "/fenronor/service/Altimeter/BarometerState.txt"); // Debug !!!
		mContext = context;
	}
	
	/**
	 * Set the car altitude
	 * @param altitude
	 */
	public void setAltitude(double altitude){
		mAltitude  = altitude;	
	}
	
	/**
	 * Declare the car in moving
	 */
	public void setDriving()
	{ 
		mState = State.DRIVING;
	}
	
	/**
	 * Reset the values and set a flat altitude
	 */
	public void resetDriving(){
		// Both levels are rebased to the current pressure, so elevation restarts at zero.
		mState         = State.STABLE;
		mAltitude      = 0;
		mElevation     = 0;
		mPressureLevel = mPressure;
		mStablePressureLevel = mPressure;
		
		if(mSave) dbgFile("resetDriving" );
		
		Log.v(DEBUG_TAG, "aabb_resetDriving");
	}
	
	private void dbgFile(String label) {
	    String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());	    	
		try {
			if(barometerState != null) {
				if (barometerState.canWrite()) barometerState.createNewFile();
			}	
			Writer osw = new BufferedWriter(new FileWriter(barometerState, true), 1024);
								
		    String sSample = currentDateTimeString + "\t " + label + "\t State:     " + mState + "\t Elevation: " + f1.format(mElevation) + "\t Altitude:  " + f1.format(mAltitude) +  "\t Pressure:  " + f1.format(mPressure) + "\t Level:     " + f1.format(mPressureLevel) + "\t Stable:    " + f1.format( mStablePressureLevel );
					
			osw.write(sSample + "\n");
			osw.flush();
			osw.close();
		} catch(Exception e) {
			Log.v(DEBUG_TAG, "file append fail " + e.getMessage());
		}
	}
	
	/**
	 * The main commands
	 * @param command
	 */
	public void Command (String command){
		if (command.equals("START")){
			startSensorListener();
		}

		if (command.equals("RESET")){
			resetDriving();
		}

	}
	
	public void startSensorListener(){
		// Each registration starts a fresh burst from an empty sample buffer.
		mBurst = 0;
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE); 
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE); 
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST );
	}

	 /**
	  * The result String containing the state, elevation,  etc ...
	  * @return
	  */
	public String resultString(){

		String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
		String tn = " Tone_off\n";

		String resultString = currentDateTimeString + "\n" + 
		                      "State:     " + mState      + tn +
		                      "Elevation: " + f1.format(mElevation)  + " m\n" + 
		                      "Altitude:  " + f1.format(mAltitude)   + " m\n" + 
		                      "Pressure:  " + f1.format(mPressure) + " hPa\n" + 
		                      "Level:     " + f1.format(mPressureLevel)+ " hPa\n" + 
		                      "Stable:    " + f1.format( mStablePressureLevel )+ " hPa";
		                      
		return resultString;
	}
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			
			if (mSave) {
				// This is just to save all values, for debug only !
				appendSample(event.values[0]);
			}
			
			// Readings outside 400–1400 hPa are dropped before they are stored, so they never
			// count toward a burst.
			if ( event.values[0] > 1400 || event.values[0] < 400 ) return;
			
			// Collect " mSamplNumber " pressure values, then filter them into a new pressure estimate
			mSamples[mBurst++] = event.values[0];
			if ( (mBurst >= mSamplNumber) || (mBurst < 0)) {
				mBurst = 0;
				NewPosition(mSamples);
				
				// The listener is unregistered only when the state is DRIVING or an unchanged
				// STABLE and the delay timer has already run out.
				boolean stop = true;
				switch ( mState ) {
					case DRIVING:
						break;
					case START_OF_ASCEND:
						stop = false;
						
						// Pressure rising back above the slow level cancels the suspected climb as
						// a false alarm.
						if ( mPressure > mPressureLevel ){
							mState = State.STABLE;
							if( mSave) dbgFile("False");
						}else{
							// We don't want false negative ascents, so we make an hysteresis, we continue to look for a new position and we check the need of a new position during " maxHysteresis " times
							if ( --mHysteresis == 0 ) {
								mDelayTimer = mMaxDelayTimer;
								mState = State.ASCEND;
								if(mSave) dbgFile("UP");
							}
						}
						break;
					case ASCEND:
						stop = false;
						
						// mPressure follows changes faster than mPressureLevel. When it rises
						// above the level again, the climb has ended.
						if ( mPressure > mPressureLevel ) {
							mDelayTimer = mMaxDelayTimer;
							mState = State.STABILIZATION;
							mHysteresis = maxHysteresis;
							if(mSave) dbgFile("ASCEND");
						}
						break;
					case STABILIZATION:
						stop = false;
						
						// Waits maxHysteresis bursts before the altitude change is committed.
						if ( --mHysteresis == 0 ) {
							mDelayTimer = mMaxDelayTimer;
							mState = State.STABLE;
							// Pressure falls with height, at 8.8 m per hPa here. For example,
							// stable 1013.0 and level 1012.0 add 8.8 m.
							mAltitude += (mStablePressureLevel - mPressureLevel) * 8.8;
							mStablePressureLevel = mPressure;
							if(mSave) dbgFile("<->");
						}
						break;
					case STABLE:
						// A 0.15 hPa threshold is about 1.3 m (0.15 × 8.8).
						if ( (mPressure - mStablePressureLevel) >   mThreshold ) {
							mDelayTimer = mMaxDelayTimer;
							mState = State.START_OF_DESCENT;
							mHysteresis = maxHysteresis;
							stop = false;
							if(mSave) dbgFile("D");
						} else if ( (mPressure - mStablePressureLevel) < (-mThreshold) ) {
							mDelayTimer = mMaxDelayTimer;
							mState = State.START_OF_ASCEND;
							mHysteresis = maxHysteresis;
							stop = false;
							if(mSave) dbgFile("U");
						}
						break;
					case START_OF_DESCENT:
						stop = false;
						
						if ( mPressure < mPressureLevel ) {
							mState = State.STABLE;
							if(mSave) dbgFile("False");
						} else {
							if ( --mHysteresis == 0 ) {
								mDelayTimer = mMaxDelayTimer;
								mState = State.DESCENT;
								if(mSave) dbgFile("DOWN");
							}
						}
						break;
					case DESCENT:
						stop = false;
						
						if ( mPressure < mPressureLevel ) {
							mDelayTimer = mMaxDelayTimer;
							mState = State.STABILIZATION;
							mHysteresis = maxHysteresis;
							if(mSave) dbgFile("DESCENT");
						} 
						break;
				}
				
				// This is the committed altitude plus the live offset from the stable level. For
				// example, stable 1013.0 and pressure 1012.5 add 4.4 m.
				mElevation = mAltitude + (mStablePressureLevel - mPressure) * 8.8;
						
				// After any transition, sampling continues for up to mMaxDelayTimer more bursts,
				// even once the state has settled.
				if ( mDelayTimer != 0 ) {
					--mDelayTimer;
					stop = false;
				}
				
				//for broadcasting		
				Intent myIntent = new Intent("com.example.altimeter.Barometer");
				myIntent.putExtra("DATASTORED", f1.format(mElevation));
				myIntent.putExtra("DATAPASSED", resultString());
				mContext.sendBroadcast(myIntent);		
				
				if ( stop ) {
				
					// Restart the delay timer while in a state other than DRIVING or STABLE
					if (((mState != State.DRIVING) & (mState != State.STABLE) )) {
						mDelayTimer = mMaxDelayTimer;						
					}
					
					if ( mSave ) appendSample(0);
							
					
					// Once unregistered, no further bursts arrive until START registers the
					// listener again.
					sensorManager.unregisterListener(this);
				}
			}
		}
	}
	
	/**
	 * Values are stored as floats, so reloading them loses double precision.
	 */
	public void saveStateVariables(GeneralData mPreferencesData){
		mPreferencesData.setString("State",mState.toString());
		mPreferencesData.setFloat("Pressure", (float)mPressure);
		mPreferencesData.setFloat("PressureLevel", (float)mPressureLevel);
		mPreferencesData.setFloat("StablePressureLevel", (float)mStablePressureLevel);
		mPreferencesData.setFloat("Altitude", (float)mAltitude);
		mPreferencesData.setFloat("Elevation", (float)mElevation);
		
		mPreferencesData.setInt("Hysteresis", mHysteresis);
		mPreferencesData.setInt("DelayTimer", mDelayTimer);
		mPreferencesData.setInt("MaxDelayTimer", mMaxDelayTimer);
		
	}

	/**
	 * Restore the saved state variables
	 * @param mPreferencesData
	 */
	public void loadStateVariables(GeneralData mPreferencesData){
		
		// The file is read first so the getters below see the saved values rather than only their
		// defaults.
		mPreferencesData.ReadFromFile(mContext);
		
		// A stored string that is not a State name makes valueOf throw IllegalArgumentException.
		mState = State.valueOf(mPreferencesData.getString("State",State.STABLE.toString()));
		mPressure = mPreferencesData.getFloat("Pressure",1030f).floatValue();
		mPressureLevel = mPreferencesData.getFloat("PressureLevel",1030f).floatValue();
		mStablePressureLevel = mPreferencesData.getFloat("StablePressureLevel",1030f).floatValue();
		mAltitude = mPreferencesData.getFloat("Altitude",0f).floatValue();
		mElevation = mPreferencesData.getFloat("Elevation",0f).floatValue();
		
		mHysteresis = mPreferencesData.getInt("Hysteresis", 2);
		mDelayTimer = mPreferencesData.getInt("DelayTimer", 10);
		mMaxDelayTimer = mPreferencesData.getInt("MaxDelayTimer", 10);
		
	}
	
	/**
	 * Append a pressure value to the debug file
	 * @param data
	 */
	public void appendSample(double data) {
		try {
			if(barometerFile != null) {
				if (barometerFile.canWrite()) barometerFile.createNewFile();
			}			
			Writer osw = new BufferedWriter(new FileWriter(barometerFile, true), 1024);
			String sSample = Double.toString(data);
			osw.write(sSample + "\n");
			osw.flush();
			osw.close();
		} catch(Exception e) {
			Log.v(DEBUG_TAG, "file append fail " + e.getMessage());
		}
	}
	
	/**
	 * Takes the median of each group of mSubSamples pressure samples, smooths the
	 * instantaneous pressure with these medians and the pressure levels with their median
	 * @param Samples the mSamplNumber pressure samples
	 */
	public void NewPosition(double[] Samples) {	
		// The mSamplNumber samples are split into mSubSamples groups of mSubSamples each (25 = 5 ×
		// 5). Index mMedianSample of a sorted group of five is its median.
		if (Samples.length == mSamplNumber){ 
			double[] medians = new double[mSubSamples];
			double[] group = new double[mSubSamples];
			for (int i =0; i< mSubSamples;i++){
				int index = i*mSubSamples;
				for (int j =0; j<mSubSamples;j++){
					group[j] = Samples[index +j];
				}
				// Sorting group in place is harmless because it is refilled for every group.
				Arrays.sort(group);
				medians[i] = group[mMedianSample];
				// mPressure is smoothed five times per burst with weight 0.3, so it follows
				// changes quickly.
				mPressure = 0.7 * mPressure + 0.3 * medians[i];
			}
			Arrays.sort(medians);
			// The level moves only 0.1 toward the median of the five medians per burst, so it lags
			// mPressure.
			mPressureLevel = 0.9 * mPressureLevel + 0.1 * medians[mMedianSample];
			// The stable reference drifts slowly, and only while STABLE, so slow weather changes
			// are absorbed without registering as a climb.
			if ( mState == State.STABLE ) mStablePressureLevel = 0.99 * mStablePressureLevel + 0.01 * medians[mMedianSample];
			
		}
		
	}
}
