/*
 * Turns camera proximity checks into user alerts. A CamerasDataBase built from the given file
 * decides whether a camera is near. checkAlert asks it for an alert and drops repeats of the same
 * camera within a minute. It then shows a toast image and/or plays a sound, according to the bit
 * flags in alerts. Toasts are limited to one per four seconds, and sound goes through one
 * MediaPlayer held in static fields, so a new clip starts only when the shared flag says none is
 * playing.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SpeedControl {
								  
	/**
	 * Static, so every SpeedControl shares the player and its flag; audioAlert, its completion
	 * listener and audioAlertStop all read and reset them.
	 */
	private	static MediaPlayer 		mpCamera				= null;
	private static boolean			mpCameraIsPlaying		= false;
	
	private Context					mContext 				= null;
	private CamerasDataBase			mSpeedCameras 			= null;	
	
	/**
	 * Bit set of the *_ALERT_FLAG constants; checkAlert acts on the visual and audio bits only,
	 * e.g. 0b1001 gives a toast and a sound, NO_ALERTS gives neither.
	 */
	private int		alerts 			= NO_ALERTS;
	/**
	 * elapsedRealtime of the last toast shown; the starting 0 lets the first one through.
	 */
	private long	VisualAlertTime	= 0;
	
	/**
	 * Index of the last camera that fired, where -1 means none; mLastCamTime records when it
	 * fired.
	 */
	private int		mLastCam		= -1;
	private long	mLastCamTime	= 0;
	/**
	 * Suffix of the raw sound resource, read as "sc_" + this name in audioAlert(Context).
	 */
	private String  mCameraName		= "hebrew"; 
	
	public static final int	NO_ALERTS 				= 0b0000;
	public static final int	AUDIO_ALERT_FLAG		= 0b0001;
	public static final int	TTS_ALERT_FLAG			= 0b0010;
	public static final int	VIBRATION_ALERT_FLAG	= 0b0100;
	public static final int	VISUAL_ALERT_FLAG		= 0b1000;
	
	public SpeedControl(Context ctx, String file)
	{
		mContext = ctx;
		mSpeedCameras = new CamerasDataBase(mContext, file);
		// Logs only when the DEBUG_LOGCAT_OUTPUT bit is set in MobilityService's shared debug
		// mask.
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0 )
			Log.i("FenronorPDCameras","SpeedControl intiated, file is " + file);
	}
	
	public void setCameraName(String s)
	{
		mCameraName = s;
	}
	
	public void update()
	{
		mSpeedCameras.update();
	}
	
	public int	getAlerts()
	{
		return alerts;
	}
	public void	setAlerts(int _alerts)
	{
		alerts = _alerts;
	}
	
	public boolean checkIfCameraNear(double longitude, double latitude, double accuracy)
	{
		return mSpeedCameras.checkCamerasDistance(longitude, latitude, accuracy);
	}
	
	/**
	 * Returns the database's verdict even when the repeat guard held back the outputs, so callers
	 * see true on every fix near the same camera.
	 */
	public boolean checkAlert(final Context ctx, final double longitude, final double latitude, final int speed, final int direction, boolean isSpeedOver)
	{
		CamerasDataBase.Alert alertDetected = mSpeedCameras.checkCamerasForAlert(longitude, latitude, speed, direction, isSpeedOver);
		// After 60000 ms without a fresh alert, the last camera is forgotten. Example: camera 5
		// fires at t=0; camera 5 again at t=30 s stays silent, at t=61 s it fires again, and
		// camera 7 fires at any time.
		if (mLastCamTime + 60000 < SystemClock.elapsedRealtime())
		{
			mLastCam = -1;
		}
		if (alertDetected.isAlert && (alertDetected.index != mLastCam )  )
		{
			if ((alerts & VISUAL_ALERT_FLAG) > 0)
				visualAlert(ctx, 200, alertDetected.speedLimit);
			if ((alerts & AUDIO_ALERT_FLAG) > 0)
				audioAlert(ctx);
			// Camera and time are recorded only when outputs fired, so the one-minute window
			// counts from the last real alert.
			mLastCam = alertDetected.index;
			mLastCamTime = SystemClock.elapsedRealtime();
			MobilityService.SendLogToServer("SpeedCam: Lat=" + latitude + ";Lon=" + longitude + ";speed=" + speed );
		}
		
		return alertDetected.isAlert;
	}
	
	private void visualAlert(Context ctx, int i, double speedLimit)
	{
		// A toast shows only if at least 4000 ms have passed since the last one shown; calls in
		// between are dropped, not queued.
		if (VisualAlertTime + 4000 <= SystemClock.elapsedRealtime())
		{
			VisualAlertTime = SystemClock.elapsedRealtime();
			
			Toast ImageToast = new Toast(ctx);

			LinearLayout toastLayout = new LinearLayout(ctx);
			toastLayout.setOrientation(LinearLayout.VERTICAL);
	
			ImageView image = new ImageView(ctx);
			// Exact double comparison picks a sign image for 50 to 110 in steps of 10; any other
			// value, e.g. 65.0 or 120.0, falls through to the generic image.
			if (speedLimit == 50.0)
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_50"));				
			}
			else if (speedLimit == 60.0)
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_60"));				
			}
			else if (speedLimit == 70.0)
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_70"));				
			}
			else if (speedLimit == 80.0)
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_80"));				
			}
			else if (speedLimit == 90.0)
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_90"));				
			}
			else if (speedLimit == 100.0)
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_100"));				
			}
			else if (speedLimit == 110.0)
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "poi_speedcamera_400x400_110"));				
			}
			else
			{
				image.setImageResource(
						MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "drawable", "speed_camera_ahead"));				
			}
			image.setAnimation(
					AnimationUtils.loadAnimation(ctx,
			MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "anim", "fadein")));
			toastLayout.addView(image);
			
			
			ImageToast.setView(toastLayout);
			ImageToast.setDuration(Toast.LENGTH_LONG);
			ImageToast.show();	
		}
	}	
	public	void	audioAlert(Context ctx) 
	{
		// A new player is made only when none exists or the shared flag says the last clip ended
		// or was stopped; while a clip plays, further calls do nothing.
		if (mpCamera == null || !mpCameraIsPlaying)
		{
			try
			{
				// The clip is looked up by name, e.g. with the default name it is raw "sc_hebrew".
				// If create returns null or anything throws, the exception is swallowed and the
				// flag stays false.
				mpCamera = MediaPlayer.create(ctx, MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "raw","sc_" + mCameraName));
				if (mpCamera!=null)
				{
					mpCamera.setScreenOnWhilePlaying(true);
					mpCameraIsPlaying = true;
		            // On completion the flag clears and the player is released, which lets the
		            // next call create a fresh one.
		            mpCamera.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		            @Override
		            public void onCompletion(MediaPlayer mp) {
		                mpCameraIsPlaying = false;
		                mpCamera.release();
		            }});
		            mpCamera.start(); 
				}
			}
			catch (Exception e){}
		}		
	}
	/**
	 * Same flow as audioAlert(Context), but the clip name comes from the argument and mCameraName
	 * is left unchanged.
	 */
	public	void	audioAlert(Context ctx, String CameraName) 
	{
		if (mpCamera == null || !mpCameraIsPlaying)
		{
			try
			{
				mpCamera = MediaPlayer.create(ctx, MobilityService.getResourseIdByName(ctx.getApplicationContext().getPackageName(), "raw","sc_" + CameraName));
				if (mpCamera!=null)
				{
					mpCamera.setScreenOnWhilePlaying(true);
					mpCameraIsPlaying = true;
		            mpCamera.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		            @Override
		            public void onCompletion(MediaPlayer mp) {
		                mpCameraIsPlaying = false;
		                mpCamera.release();
		            }});
		            mpCamera.start(); 
				}
			}
			catch (Exception e){}
		}		
	}
	/**
	 * Acts only while a clip is flagged as playing; clearing the flag before release makes the
	 * next audioAlert build a new player.
	 */
	public	void	audioAlertStop(Context ctx) 
	{
		if (mpCamera!=null && mpCameraIsPlaying)
		{
			mpCameraIsPlaying = false;
				mpCamera.release();
		}	
	}	


	private	void	vibratorAlert(Context ctx, long milliseconds) 
	{
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}
	private	void	ttsAlert() 
	{
		
	}
	


}
