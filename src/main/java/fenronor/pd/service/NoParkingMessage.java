/*
 * Exists only to show a single alert saying the car location is unavailable, and closes itself
 * when the user presses Ok.
 */
package fenronor.pd.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class NoParkingMessage extends Activity {

	public static final String TERMS_OF_USE = "Car location is not available \r\nIn order to enable automatic car finding, please make sure GPS and Network location are enabled.\r\nPlease try again after the next time you park your car.";

	public int getResourseIdByName(String packageName, String className, String name) {
	    String request = packageName+":" + className + "/" + name;
	    return getApplicationContext().getResources().getIdentifier(request, null, null);
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);  

          	// The dialog has no content view of its own behind it, so dismissing it with Ok
          	// finishes the activity; the dialog is not made non-cancelable.
          	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        	alertDialog.setTitle("Find My Car");
        	alertDialog.setMessage(TERMS_OF_USE);
        	alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
        			    public void onClick(DialogInterface dialog, int which) {
        			    	finish();
        			    }
        			});
        	alertDialog.show();
	      

    }
	
}
