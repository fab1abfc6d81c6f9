/*
 * Shows an Accept/Decline dialog on launch. Accept broadcasts the launcher's install-shortcut
 * intent, starts MobilityService by explicit class name, and finishes. Decline only finishes.
 */
package fenronor.pd.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;

/************************************************************************************
 * 
 * Launcher entry point - asks the user to confirm; on accept installs the home screen
 * shortcut and starts the service, otherwise just finishes.
 *
 ************************************************************************************/

public class StartActivity extends Activity 
{
	
	public static final String TERMS_OF_USE = "By clicking on \"Accept\" you confirm that: \n\n" +
			"1.\tYou will recieve a FindMyCar icon on your homepage. pressing it will allow you to always find your parked car..." ;
	
	/**
	 * Builds a "package:type/name" string for Resources.getIdentifier, which returns 0 when no
	 * such resource exists.
	 */
	public int getResourseIdByName(String packageName, String className, String name) 
	{
        Resources res = getApplicationContext().getResources();
        String fullPath = packageName + ":" + className + "/" + name;
        return res.getIdentifier(fullPath, null, null);
    }
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);	    
	    
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle("License Agreement");
	    alertDialog.setMessage(TERMS_OF_USE);
	    alertDialog.setButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
           
            	// The "duplicate" extra set to false asks the launcher not to add a second copy if
            	// the shortcut is already present.
            	Intent shortcutIntent = new Intent( "com.android.launcher.action.INSTALL_SHORTCUT");
            	ApplicationInfo appInfo = getApplicationInfo();
            	shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Find My Car");
            	shortcutIntent.putExtra("duplicate", false);
            	// The shortcut opens NavigateToCar through an explicit component with ACTION_MAIN,
            	// so tapping it goes straight to that activity.
            	ComponentName comp = new ComponentName( appInfo.packageName, "fenronor.pd.service.NavigateToCar");
            	shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
            			new Intent(Intent.ACTION_MAIN).setComponent(comp));
            	// The icon is looked up by name as the "findmycar" drawable in this app's package.
            	Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
            			getApplicationContext(), getResourseIdByName
            			(getApplicationContext().getPackageName(), "drawable", "findmycar"));
            	shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            	sendBroadcast(shortcutIntent);
            	Intent svcIntent = new Intent("fenronor.pd.service.MobilityService");
        	    // The explicit class name makes the intent resolve to this package's service
        	    // rather than relying on the action string.
        	    svcIntent.setClassName(getPackageName(), "fenronor.pd.service.MobilityService");
        	    startService(svcIntent);
            	finish();
            }
	    });
	    // Decline stores nothing and adds no shortcut, so the same dialog appears on the next
	    // launch.
	    alertDialog.setButton2("Decline", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
	   });
	    
	    alertDialog.show();
	}
	
	

}
