package fenronor.pd.service;

/**
 * Smooths acceleration magnitude and its variance, and reports state 0 (still) or 1 (moving). init
 * must run before detect, because every factor and threshold starts at zero.
 */
public class MobilityDetector {

	// mobility detector:
	private double AVERAGE_FORCE_TIME_FACTOR; //0.75
	private double FORCE_VARIANCE_TIME_FACTOR; //0.75
	private int MOBILTY_DETECTOR_MOVEMENT_TIME; //10
	private int MOBILTY_DETECTOR_STILL_TIME; //30
	private double MOBILITY_DETECTOR_LOW_THR1; //0.015
	private double MOBILITY_DETECTOR_LOW_THR2; //0.007
	private int INITIAL_AVERAGE_FORCE; 	 //10	
	private int mMobilityState;
	private double mAverageForce;
	private double mForceVariance;
	private int mMobilityMovementCtr;
	private int mMobilityStillCtr;	
	
	
	public void init(){
	 AVERAGE_FORCE_TIME_FACTOR= 0.75;
	 FORCE_VARIANCE_TIME_FACTOR = 0.75;
	 MOBILTY_DETECTOR_MOVEMENT_TIME = 10;
	 MOBILTY_DETECTOR_STILL_TIME = 30;
	 MOBILITY_DETECTOR_LOW_THR1 =	0.015;
	 MOBILITY_DETECTOR_LOW_THR2 = 0.007;
	 INITIAL_AVERAGE_FORCE = 10;	
	 mMobilityState = 0; // still
	 // Starting at 10 keeps the first variance small, e.g. force 9.8 gives average
	 // 0.75*10+0.25*9.8 = 9.95 and variance 0.25*0.15^2 ≈ 0.0056.
	 mAverageForce = INITIAL_AVERAGE_FORCE;
	 mForceVariance = 0;
	 mMobilityMovementCtr = 0;
	 mMobilityStillCtr =0;

	}
	
	
	// -------------------------------------------------------------------------
	// Function:	detect
	// Description:	process the acceleration data and calculate if the user 
	//				is currently moving or still
	// -------------------------------------------------------------------------
public void detect(float accX, float accY, float accZ){

	// calculate current force
	double CurrentForce = Math.sqrt(accX*accX + accY*accY + accZ*accZ);

	// update current average force
	mAverageForce = AVERAGE_FORCE_TIME_FACTOR*mAverageForce + ((1.0-AVERAGE_FORCE_TIME_FACTOR)*CurrentForce);
	
	// update current variance of force
	mForceVariance = FORCE_VARIANCE_TIME_FACTOR*mForceVariance + (1.0-FORCE_VARIANCE_TIME_FACTOR) * (CurrentForce-mAverageForce)*(CurrentForce-mAverageForce);

	// if current variance of force above threshold, increment the mobility movement counter
	// and reset the mobility still counter
	if (mForceVariance >= MOBILITY_DETECTOR_LOW_THR1)
	{
		// Quiet samples never clear this counter, so the 10 samples above threshold need not be
		// consecutive; only a state decision resets it.
		mMobilityMovementCtr++;
		mMobilityStillCtr = 0;
	}
	
	// if current variance of force below threshold, increment the mobility still counter
	if (mForceVariance < MOBILITY_DETECTOR_LOW_THR1)
		mMobilityStillCtr++;
	// Below the lower threshold the still counter gains 2 per sample, so very quiet input reaches
	// 30 in 15 samples.
	if (mForceVariance < MOBILITY_DETECTOR_LOW_THR2)
		mMobilityStillCtr++;

	// check if the movement counter is above the threshold
	// if so, reset the movement and the still counter, and set mobility state to moving
	if (mMobilityMovementCtr >= MOBILTY_DETECTOR_MOVEMENT_TIME )
	{
		mMobilityState = 1;
		mMobilityMovementCtr = 0;
		mMobilityStillCtr = 0;
	}
	
	// check if the still counter is above the threshold
	// if so, reset the movement and the still counter, and set mobility state to still
	if (mMobilityStillCtr >= MOBILTY_DETECTOR_STILL_TIME )
	{
		mMobilityState = 0;
		mMobilityMovementCtr = 0;
		mMobilityStillCtr = 0;
	}
	
}

public int getState(){
	   return mMobilityState;
}

}//</Class MobilityDetector>
