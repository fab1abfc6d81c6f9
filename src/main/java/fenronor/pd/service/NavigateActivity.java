/*
 * Shows a list of suggested destinations passed in through intent extras and, when one is tapped,
 * launches the action and URI stored at the same position. The extras carry four parallel string
 * arrays (commands, address, actions, debug), indexed by list position, plus a time that becomes
 * the title. Each user step is also sent as a log line through a background thread.
 */
package fenronor.pd.service;

import fenronor.pd.service.server.DeviceData;
import fenronor.pd.service.server.UpdateTask;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Calendar;

public class NavigateActivity extends ListActivity {


	Context mContext;

	private DeviceData mDeviceData;	
    private UpdateTask mServerUpdateTask ;
    private Thread mServerUpdateThread = null;
	
	String [] m_commands = null;
	String [] m_address = null;
	String [] m_actions = null;
	String [] m_debug = null;
    ArrayAdapter<String> m_adapter = null;	

	
	/**
	 * Builds a "package:type/name" identifier for getIdentifier; Android returns 0 when no such
	 * resource exists.
	 */
	public int getResourseIdByName(String packageName, String className, String name) {
	    String request = packageName+":" + className + "/" + name;
	    return getApplicationContext().getResources().getIdentifier(request, null, null);
	}
	
    /**
     * Reuses the one task object and starts a new thread per call, so the task's value is replaced
     * before each run.
     */
    public void SendLogToServer(String Message){
   	 mServerUpdateTask.setValue(Message);       	 
   	 mServerUpdateThread = new Thread(mServerUpdateTask);
   	 mServerUpdateThread.start(); 
   }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDeviceData = new DeviceData();
		mServerUpdateTask = new UpdateTask(mDeviceData.getDeviceId(this.getBaseContext()), MobilityService.mVERSION);
		
		final CharSequence contentTitle = getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(), "string","destinations_title"));
		setTitle(contentTitle);
		setTitleColor(Color.GRAY);
		mContext = this;
		
		  if(getIntent().getExtras()!=null)
	     {
	        m_commands = getIntent().getExtras().getStringArray("commands");
	        m_address = getIntent().getExtras().getStringArray("address");
	        m_actions = getIntent().getExtras().getStringArray("actions");
	        m_debug = getIntent().getExtras().getStringArray("debug");
	        long time = getIntent().getExtras().getLong("time");
	        
	        Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(time);
			
		    int ReportHour = cal.get(Calendar.HOUR_OF_DAY);
		    int ReportMinute = cal.get(Calendar.MINUTE);
		    
        	int day = cal.get(Calendar.DAY_OF_WEEK);
        	
        	// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is filler; day
        	// 2 maps to "MONDAY".
        	String [] daysArray = {"SUNDAY", "SUNDAY","MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
        	// Minutes are not zero-padded, so 9:05 appears as "9:5".
        	String timeofpred = daysArray[day] + " " + ReportHour + ":" + ReportMinute ;
        	setTitle(timeofpred);
			
	         // The list is only filled when the commands, addresses and actions arrays are all
	         // present; debug text is optional.
	         if((m_commands!=null) && (m_address!=null) && (m_actions!=null))
	         {
	            SendLogToServer("DebugPrediction NotificationPressed");  
	            m_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_address);
	            setListAdapter(m_adapter);
	         }
	         
	         // A long press shows the debug text for that row, titled with its address, and
	         // returns true so the press is not also treated as a tap.
	         getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        	  @Override
	        	  public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
	        		
	        		    if(m_debug!=null)
	        		    {
	        		    	String Message=m_debug[pos];
	        		    	String Title=m_address[pos];
		 		        	AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		 		        	alertDialog.setTitle(Title);
		 		        	alertDialog.setMessage(Message);
		 		        	alertDialog.setCancelable(false);
		 		        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		 		        			    public void onClick(DialogInterface dialog, int which) {
		 		        			    }
		 		        			});
		 		        	alertDialog.show();
	        		    }
	        		  return true;
	        	  }

	        	});   //end of onLongClick
	     }     
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	      super.onListItemClick(l, v, position, id);
           
	      // Position indexes the commands and actions arrays the same way as the addresses shown
	      // in the list, so all arrays must be the same length.
	      String command = m_commands[position];
	      String action = m_actions[position];

	      SendLogToServer("DebugPrediction UserSelectedDestination " + m_address[position]);
	      
	      if((command != null) && (action !=null) )
	      {
	              // The command string is parsed as the intent's data URI and the action string
	              // names what to do with it.
	              Intent notificationIntent = new Intent( action, Uri.parse(command));
	              notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	              notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	              startActivity(notificationIntent);	                  
	      }
	      
	      // The activity closes after any tap, whether or not an intent was launched.
	      this.finish();
	}

	
	
}
