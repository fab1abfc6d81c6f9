package fenronor.pd.service;

import java.util.Arrays;

/**
 * Per-sample estimator. Window buffers hold t*seconds samples, so with t=5 the walk window has 75
 * slots and the drive and active windows have 100 each.
 */
public class MobilityEstimation {

	/**
	 * Static, so it is shared by all instances and init never resets it; init does reset the
	 * static axis fields for every instance.
	 */
	private static int mDrivePosition = 0;

	//get movement calculation
	private int t;							// oversampling
	private int mInIndexWalk;
	private int mInIndexDrive;
	private int mInIndexActive;
	private int mDrivingState;

	private double mLastMag1;
	private double mValley;
	private double mPeak;

	
	//mobility1 parameters:
	private double[] mMagPeakWalk;				// the weak length of the event: walking step time
	private int[] mMagPeakDrive;			// the weak length of the event: driving hard break time
	private int[] mMagPeakActive;			// the weak length of the event: active movement
	private int mSumDrive;					// a sum of events
	private int mSumActive;					// a sum of events
	private double mMag1Avg;					// current total average of force
	private int mState1;					// current walking/driving state
	private double mSumWalk;					// a sum of events
	private int mWalkingState;					// current walking/driving state
	private int mAccStepCount;				// activity step event
	private int mMovement;					// user movement detection 
	private int mMovement1;					// user movement 1 event detection 
	
	private static final int REMAIN_ON_PERIOD_WALK_ACC = 1;
	private static final int REMAIN_ON_PERIOD_MOVE_ACC = 5;
	private static final int REMAIN_ON_PERIOD_MOVE1_ACC = 10;
	private static final int REMAIN_ON_PERIOD_SLIGHT_MOVE_ACC = 200;
	
	private static final double WALK_RANGE_COMPENSATE= 4.0;
	private static final double DRIVE_RANGE_COMPENSATE= 0.75;
	private static final int NUM_SECONDS_IN_RANGE_WALK= 15;
	private static final int NUM_SECONDS_IN_RANGE_DRIVE= 20;
	private static final int NUM_SECONDS_IN_RANGE_ACTIVE= 20;
	private static final double PEAK_VALLY_DIST_WALK=3.0;
	private static final double PEAK_VALLY_DIST_DRIVE=0.4;
	private static final double PEAK_VALLY_DIST_ACTIVE=0.2;
	private static final double MIN_WALK_DIST=1.0;
	private static final double MAX_WALK_DIST=6.0;
	private static final double MOVEMENT_THRES=3.0;
	private static final double SLIGHT_MOVEMENT_THRES=(0.4);
	private static final double MOVEMENT1_THRES=1.5;
	
	// axis correlation
	private static int mAxisChangeDiffSum;
	private static boolean mAxisChangeDetected;

	private static final int DRIVE_POS_ACC = 10; //How accurate the DrivePos method is : less ACC = more certainty DrivePos is GOOD ; more ACC = less certainty
	private static final int AXIS_DET_THRESHOLD = 15; // axis change diff detection threshold
	private static final int AXIS_DIFF_THRESHOLD = 2; //current axis value - axis center value > AXIS_DIFF_THRESHOLD. axis center value is compared in AXIS_DIFF_RANGE
	private static final int AXIS_DIFF_RANGE = 8; //RangeChange is the range over which an axis value is compared to the value been measured now
	private static final int AXIS_CHANGE_TIME = 16; //number of samples kept per axis
	private static final int DETECTION_PERIOD = 5; // in seconds	

	private double[] mDlineAxisX;
	private double[] mDlineAxisY;
	private double[] mDlineAxisZ;


	public void init(){
		//get movement calculation
		t = DETECTION_PERIOD; //5 oversampling
        mMag1Avg =0;
        mMovement = 0;
        mDrivingState = 0;
        mState1=1;
        mPeak=0;
        mValley=0;
        mWalkingState=0;

        mInIndexWalk = 0;
        mInIndexDrive = 0;
        mInIndexActive = 0;
        mSumWalk = 0;
        mSumDrive = 0;
        mSumActive = 0;
        mLastMag1 = 0;
        mAccStepCount=0;

        mMagPeakWalk=new double[t * NUM_SECONDS_IN_RANGE_WALK];
        mMagPeakDrive=new int[t * NUM_SECONDS_IN_RANGE_DRIVE];
        mMagPeakActive=new int[t * NUM_SECONDS_IN_RANGE_ACTIVE];

        java.util.Arrays.fill(mMagPeakWalk, 0.0);
        java.util.Arrays.fill(mMagPeakDrive, 0);
        java.util.Arrays.fill(mMagPeakActive, 0);


		mDlineAxisX = new double[AXIS_CHANGE_TIME];
		mDlineAxisY = new double[AXIS_CHANGE_TIME];
		mDlineAxisZ = new double[AXIS_CHANGE_TIME];

		java.util.Arrays.fill(mDlineAxisX, 0.0);
		java.util.Arrays.fill(mDlineAxisY, 0.0);
		java.util.Arrays.fill(mDlineAxisZ, 0.0);

		mAxisChangeDiffSum = 0;
		mAxisChangeDetected = false;

	}//init


	// -------------------------------------------------------------------------
	// Function:	estimate
	// Description:	process the acceleration data and calculate if the user 
	//				is currently moving
	// -------------------------------------------------------------------------
	public void estimate(float xAccIn, float yAccIn, float zAccIn) { 
		double xAcc = xAccIn;
		double yAcc = yAccIn;
		double zAcc = zAccIn;

		// With t=5, td=25, so compAlpha=0.04 and Alpha=0.96, and the average follows about the
		// last 25 samples.
		double td = t * DETECTION_PERIOD;
        double compAlpha = 1.0 / td;
        double Alpha = 1.0 - compAlpha;
        double mag1;
        
        // Removing gravity puts a resting device near 0; mag1 may be negative.
        mag1 = Math.sqrt((xAcc * xAcc) +(yAcc * yAcc) + (zAcc * zAcc) ) -9.8;
        // A jump of more than 1.5 between consecutive samples holds movement1 on until
        // decMovement1 has been called 10 times.
        if  ((mag1 - mLastMag1) > MOVEMENT1_THRES)
        	mMovement1=REMAIN_ON_PERIOD_MOVE1_ACC;
        mLastMag1=mag1;
        mMag1Avg=(1.0*mMag1Avg*Alpha)+(compAlpha*(1.0*mag1));
        if (mag1 > MOVEMENT_THRES)
        {
        	mMovement=REMAIN_ON_PERIOD_MOVE_ACC;
        }
        
        // The slot this sample will reuse leaves the sum first; a step leaving the window also
        // lowers the step count.
        mSumWalk=mSumWalk-mMagPeakWalk[mInIndexWalk];
        if (mMagPeakWalk[mInIndexWalk] > 0)
        	mAccStepCount--;
        mMagPeakWalk[mInIndexWalk]=0;
        mSumDrive=mSumDrive-mMagPeakDrive[mInIndexDrive];
        mMagPeakDrive[mInIndexDrive] = 0;
        //if there is an overflow in sumDrive
        if (mSumDrive<0)
        {
        	mSumDrive = 0;
        }        	
        
        mSumActive -= mMagPeakActive[mInIndexActive];
        mMagPeakActive[mInIndexActive] = 0;
        //if there is an overflow in mSumActive
        if (mSumActive<0)
        {
        	mSumActive = 0;
        }        	
        // State 1 tracks a peak until mag1 falls below the average, then classifies the swing;
        // state -1 tracks a valley until mag1 rises above the average.
        if (mState1==1)
        {
        	if (mag1>mPeak)
        		mPeak=mag1;
        	if (mag1<mMag1Avg)
        	{
        		// A swing over 3.0 is a step weighted by its size clamped to [1,6], e.g. peak 2.5
        		// and valley -1.0 give 3.5. Swings of 0.4 to 3.0 count as drive. The active test
        		// is separate, so a step is active too.
        		if (Math.abs(mPeak-mValley)>PEAK_VALLY_DIST_WALK)
        		{
        			double dist = Math.abs(mPeak-mValley);
        		    dist = Math.max(dist, MIN_WALK_DIST); 
        		    dist = Math.min(dist, MAX_WALK_DIST);
        			mMagPeakWalk[mInIndexWalk]=dist;
        			mSumWalk+=dist;
        			mAccStepCount++;
        			
        		}
        		else if (Math.abs(mPeak-mValley)>PEAK_VALLY_DIST_DRIVE)
        		{	
        			mMagPeakDrive[mInIndexDrive]=1;
        			mSumDrive=mSumDrive+1;
        		}
        		if (Math.abs(mPeak-mValley)>PEAK_VALLY_DIST_ACTIVE)
        		{	
        			mMagPeakActive[mInIndexActive]=1;
        			mSumActive++;
        		}        			
        		mState1=-1;
        		mValley=mag1;		// mag1 is smaller than the average and it's a new valley
        	}
        	
        }
        else if (mState1==-1)
        {
        	if (mag1<mValley)
        		mValley=mag1;  	// mag1 is smaller than the valley so it's the new valley
        	if (mag1>mMag1Avg)
        	{
        		mState1=1;
        		mPeak=mag1;		// mag1 is greater than the average and it's a new peak
        	}
        }
  
        mInIndexWalk++;
        mInIndexDrive++;
        mInIndexActive++;
        
        if (mInIndexWalk>=(t*NUM_SECONDS_IN_RANGE_WALK))
        	mInIndexWalk=0;
        
        if (mInIndexDrive>=(t*NUM_SECONDS_IN_RANGE_DRIVE))
        	mInIndexDrive=0;
        
        if (mInIndexActive>=(t*NUM_SECONDS_IN_RANGE_ACTIVE))
        	mInIndexActive=0;
        
        // Walking needs a weighted sum of 60 within 75 samples, e.g. 15 steps of weight 4; driving
        // needs 15 drive swings within 100 samples. Both states stay set until the dec methods
        // clear them.
        if (mSumWalk>=(WALK_RANGE_COMPENSATE*NUM_SECONDS_IN_RANGE_WALK))
        	mWalkingState= REMAIN_ON_PERIOD_WALK_ACC;
        
        if (mSumDrive>=(DRIVE_RANGE_COMPENSATE*NUM_SECONDS_IN_RANGE_DRIVE))
        	mDrivingState = REMAIN_ON_PERIOD_WALK_ACC;
        
		// Runs before the shift, so it sees the previous 16 samples and not the current one.
		int AxisDiffX = calcAxisDiff(mDlineAxisX);
		int AxisDiffY = calcAxisDiff(mDlineAxisY);
		int AxisDiffZ = calcAxisDiff(mDlineAxisZ);
		mAxisChangeDiffSum = AxisDiffX+AxisDiffY+AxisDiffZ;
		// Latches true until gotAxisChangeDetected clears it.
		if(mAxisChangeDiffSum>AXIS_DET_THRESHOLD)
			mAxisChangeDetected = true;
		double yMin = yAcc;
		double xMin = xAcc;
		double yMax = yAcc;
		double xMax = xAcc;
		// The shift drops the oldest slot. Min and max cover the current sample plus the 15
		// previous ones.
		for(int dLineAxisIter = AXIS_CHANGE_TIME-1; dLineAxisIter>0; --dLineAxisIter){
			mDlineAxisX[dLineAxisIter] = mDlineAxisX[dLineAxisIter-1];
			mDlineAxisY[dLineAxisIter] = mDlineAxisY[dLineAxisIter-1];
			mDlineAxisZ[dLineAxisIter] = mDlineAxisZ[dLineAxisIter-1];
			yMin = Math.min(yMin,mDlineAxisY[dLineAxisIter]);
			xMin = Math.min(xMin,mDlineAxisX[dLineAxisIter]);	
			yMax = Math.max(yMax,mDlineAxisY[dLineAxisIter]);
			xMax = Math.max(xMax,mDlineAxisX[dLineAxisIter]);
		    
		}
		mDlineAxisX[0] = xAcc;
		mDlineAxisY[0] = yAcc;
		mDlineAxisZ[0] = zAcc;
		
		// The count grows while x or y stays entirely above 7 or below -7 across those 16 values.
		// It is capped at 10, and getDrivePosition is true only at the cap. The zero-filled
		// buffers after init block this for the first 15 samples.
		if(yMin>7  || xMin >7 || yMax<-7 || xMax < -7)
			mDrivePosition++;
		else
			mDrivePosition = 0;
		
		mDrivePosition = (mDrivePosition>DRIVE_POS_ACC) ? DRIVE_POS_ACC :mDrivePosition ;

	}//estimate
	
	/**
	 * Compares each of the 8 newest entries with the entry 8 slots older and counts differences
	 * beyond ±2. It returns the larger one-sided count (0..8), so the array needs at least 16
	 * entries.
	 */
	public int calcAxisDiff(double[] DlineAxis){
		double Diff;
		int DiffSumPositive = 0;
		int DiffSumNegative = 0;
		
		for(int i=0; i<=AXIS_DIFF_RANGE-1; i++){
			Diff = DlineAxis[i] - DlineAxis[i+AXIS_DIFF_RANGE];
			if(Diff>AXIS_DIFF_THRESHOLD)
				DiffSumPositive++;
			if(Diff<-AXIS_DIFF_THRESHOLD)
				DiffSumNegative++;
		}
		return (DiffSumPositive>DiffSumNegative) ?  DiffSumPositive : DiffSumNegative;
	}
	
	
	public int getMovement(){
		return (mMovement > 0 ) ? 1 : 0;	
	}
	
	public int getMovement1(){
		return (mMovement1 > 0 ) ? 1 : 0;	
	}	
	
	public int getSlightMovement(){
		return (mSumActive>0) ? 1:0;
	}
	
	public int getAxisChangeDiffSum(){
		return mAxisChangeDiffSum;
	}
	
	public boolean getDrivePosition(){
		return (mDrivePosition==DRIVE_POS_ACC);
	}
	public boolean getAxisChangeDetected(){
		return mAxisChangeDetected ;
	}	
	public void gotAxisChangeDetected(){
		mAxisChangeDetected = false ;
	}
	
	/**
	 * The class never decays these hold counters itself; only these calls bring them down.
	 */
	public void decMovement(){
		if(mMovement>0)
			mMovement--;
	}
	
	public void decMovement1(){
		if(mMovement1>0)
			mMovement1--;
	}
	
	
	public void decDriving(){
		if(mDrivingState>0)
			mDrivingState--;
	}
	
	public void decSumDrive(){
		if(mSumDrive>0)
			mSumDrive--;
	}
	
	public int getSumDrive(){
		return mSumDrive ;
	}
	
	public int getDriveState(){
		return (mDrivingState > 0) ? 1 : 0 ;
	}	
	
	public int getWalkState(){
		return (mWalkingState > 0) ? 1 : 0 ;
	}	
	
	
	public void decWalking(){
		if(mWalkingState>0)
			mWalkingState--;
	}	
	
	public int getStepCount(){
		return mAccStepCount ;
	}	

}
