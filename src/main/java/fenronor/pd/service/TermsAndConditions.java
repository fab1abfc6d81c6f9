/*
 * Shows the terms of use in a dialog. Accept records that the first-run prompt is done, in two
 * places: the persisted "FIRST_EVER" preference and the static MobilityService.mIsFirst field. The
 * persisted flag keeps the choice across restarts, and the static field lets code in the same
 * process see it without rereading preferences. Decline closes the activity without recording
 * anything, so the prompt state stays as it was.
 */
package fenronor.pd.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

public class TermsAndConditions extends Activity {

	
	/**
	 * Shown whole as the dialog message; its length relies on AlertDialog scrolling its message
	 * area.
	 */
	private final String TERMS_OF_USE = "By clicking on \"Accept\" you confirm that: \n\n" +
			"1.\tYou have read and agreed to Our terms of use further detailed at www.parking-app.example (\"Terms of Use\"), " +
			"privacy policy further detailed at www.parking-app.example (\"Privacy Policy\"), and copyright policy further detailed " +
			"at www.parking-app.example (\"Copyright Policy\"). The use of this application (\"Application\")- is subject to Your agreement " +
			"to the terms of the aforementioned Terms of Use, Privacy Policy, and Copyright Policy (collectively, the \"Agreements\"), " +
			"and indicates Your consent to such terms. This summary does not replace any of the Agreements, and is intended " +
			"for Your convenience only.\n\n" +

			"2.\tYour use of the Application is at Your sole risk. Location and other data may not be accurate. \n\n" +
			
			"3.\tYou agree to use the Application solely in accordance with any applicable law, including all laws and " +
			"regulations governing transportation. \n\n" +
			
			"4.\tWe have neither control over nor responsibility for the online connection required to use the Application in any " +
			"way nor control over or responsibility for any disruption, failure or breakdown of such online connection. \n\n" +
						
			"5.\tThe Application is distributed without any warranty, and only in the hope it will be useful. " +
			"For more details see the Terms of Use. \n\n" +
			
			"6.\tYou hereby confirm that You own all exclusive rights to any data and/or information and/or content which you provide to Us " +
			"through the Application (collectively, the \"Content\"), and may license such rights to Us. You keep all title and rights to " +
			"the Content, but You grant Us a worldwide, free, non-exclusive, irrevocable, transferrable and perpetual license to use, copy, " +
			"distribute, create derivate works of, publicly display, publicly perform, sub-license and exploit in any other manner the Content. " +
			"Subject to the aforementioned, We and Our licensors keep all title and rights to the Application's database, which You may use " +
			"for non-commercial and private purposes only. \n\n" +
			
			"7.\tNeither We nor any of Our shareholders, directors, employees, advisors, service providers (including anyone on behalf of any " +
			"of them) shall be liable to You and/or to any third party for any reason whatsoever, as a result of usage of the Application. You " +
			"hereby irrevocably release all of the above from any liability of any kind, for any consequences arising out of any use of the " +
			"Application, including without limitation for any loss of profit, damage to reputation, fee, expense, and any kind of damage " +
			"(whether direct or indirect and/or financial or non-financial).\n";
	
	
	/**
	 * Builds a "package:type/name" string for Resources.getIdentifier, which returns 0 for an
	 * unknown name.
	 */
	public int getResourseIdByName(String packageName, String className, String name) 
	{
	        Resources res = getApplicationContext().getResources();
	        String fullPath = packageName + ":" + className + "/" + name;
	        return res.getIdentifier(fullPath, null, null);
	}
	   
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle("License Agreement");
	    alertDialog.setMessage(TERMS_OF_USE);
	    // Both buttons close the activity, but only this one records acceptance.
	    alertDialog.setButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    	    	SharedPreferences mAppDataSettings;
    			// Mode 0 keeps the file private to this app; the "FIRST_EVER" key in "FENRONOR" is
    			// what keeps the choice across restarts.
    			mAppDataSettings = getSharedPreferences("FENRONOR", MODE_PRIVATE);
    			SharedPreferences.Editor appDataEditor = mAppDataSettings.edit();
    			appDataEditor.putBoolean("FIRST_EVER", false);
    			// commit() writes synchronously, so the flag is on disk before the activity
    			// finishes; its boolean result is not checked.
    			appDataEditor.commit();	
    			// Updates the static field as well, because a running MobilityService would
    			// otherwise keep its old value until it reads preferences again.
    			MobilityService.mIsFirst = false;			

    		    // The outer class name is needed because this runs inside the anonymous listener;
    		    // the Decline listener's bare finish() resolves to the same activity method.
    		    TermsAndConditions.this.finish();
            	
            }
	    });
	    
	    // Nothing is written here, so FIRST_EVER and mIsFirst keep whatever values they had.
	    alertDialog.setButton2("Decline", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
	   });
	    
	    alertDialog.show();

	}
}
