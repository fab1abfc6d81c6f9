/*
 * Lets the user choose which paired Bluetooth devices trigger autorun and whether autorun starts
 * on power, and stores these choices in an SQLite file on external storage. On each resume,
 * buscar_devices writes the bonded device names into up to twelve hidden checkboxes and shows
 * them. Cargar_Config then makes sure the tables exist, reads the saved AUTORUN rows and the
 * AUTORUN_POWER row, and restores each box's tick by matching its text to a stored device name.
 * Guardar_Config runs on every stop and again on destroy. It writes one AUTORUN row per named box,
 * keyed by device name, plus the power flag, all with the one value from Tiempo_Edit. The UserDB
 * field is shared: the loading, saving and table-creating methods each open the file afresh before
 * using it.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Set;

/**
 * After buscar_devices runs, box N shows the N-th device in the iteration order of the bonded set,
 * and its ticked state is stored under that device's name.
 */
public class Btconfig extends Activity {
	// Debugging
	private static final String TAG = "BT Config Activity ->";
	private final boolean D = false;
	
	private Button Guardar;
	
	/**
	 * Device boxes 01 to 12 stay hidden until buscar_devices gives one a bonded device name. Their
	 * text is the key for the AUTORUN rows, so Guardar_Config does not save a box whose text is
	 * empty.
	 */
	private CheckBox Check01;
	private CheckBox Check02;
	private CheckBox Check03;
	private CheckBox Check04;
	private CheckBox Check05;
	private CheckBox Check06;
	private CheckBox Check07;
	private CheckBox Check08;
	private CheckBox Check09;
	private CheckBox Check10;
	private CheckBox Check11;
	private CheckBox Check12;
	/**
	 * The power autorun box is stored as 'S' or 'N' in AUTORUN_POWER, not as 1/0 like the device
	 * boxes.
	 */
	private CheckBox Power_Check;
	
	private TextView Tiempo_Lbl;
	private TextView Segs_Lbl;
	/**
	 * One value shared by every device row and by the power rows: Cargar_Config fills it from the
	 * stored T, and Guardar_Config writes its text back to all of those rows.
	 */
	private EditText Tiempo_Edit;

	
	/**
	 * Loaded once in onCreate from the app assets and applied to every text view on this screen.
	 */
	private Typeface font1;
	
	/**
	 * Default adapter; onCreate closes the activity when the device has none.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * Default preferences, read in onResume only for the screen orientation code.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Database file path, fixed when the activity object is built; every open in this class uses
	 * it, and openOrCreateDatabase creates the file when it is absent.
	 */
	private File usuarioDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apro4and/User.and");

	/**
	 * Shared handle, null until onCreate. Guardar_Config, Cargar_Config and Crear_Tabla_Usuarios
	 * each replace it with a fresh open, and Guardar_Config closes it at the end.
	 */
	private SQLiteDatabase UserDB = null;
	
	
	/**
	 * Builds the screen: window flags, layout, font, view lookups, all device boxes hidden, then
	 * the adapter and the database open. The Save button only finishes the activity, because the
	 * stop and destroy callbacks do the saving.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Lets this screen light the display and show over the lock screen; the soft keyboard
		// starts hidden.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		
		super.onCreate(savedInstanceState);
		// Set up the window layout
		setContentView(R.layout.btconfig);
		
		// Fuente Eurostile
		font1 = Typeface.createFromAsset(getAssets(), "fonts/eurostileextended.ttf"); 
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Guardar = (Button)findViewById(R.id.guardar);
		
		Check01 = (CheckBox)findViewById(R.id.CheckBox01);
		Check02 = (CheckBox)findViewById(R.id.CheckBox02);
		Check03 = (CheckBox)findViewById(R.id.CheckBox03);
		Check04 = (CheckBox)findViewById(R.id.CheckBox04);
		Check05 = (CheckBox)findViewById(R.id.CheckBox05);
		Check06 = (CheckBox)findViewById(R.id.CheckBox06);
		Check07 = (CheckBox)findViewById(R.id.CheckBox07);
		Check08 = (CheckBox)findViewById(R.id.CheckBox08);
		Check09 = (CheckBox)findViewById(R.id.CheckBox09);
		Check10 = (CheckBox)findViewById(R.id.CheckBox10);
		Check11 = (CheckBox)findViewById(R.id.CheckBox11);
		Check12 = (CheckBox)findViewById(R.id.CheckBox12);
		
		Tiempo_Lbl = (TextView)findViewById(R.id.power_autorun_tiempo_lbl);
		Segs_Lbl = (TextView)findViewById(R.id.power_autorun_segs);
		Tiempo_Edit = (EditText)findViewById(R.id.power_autorun_segundos_edit);
		Power_Check = (CheckBox)findViewById(R.id.power_autorun_check);
		
		// Boxes start hidden; buscar_devices shows only as many as there are bonded devices, up to
		// twelve, and Limpiar_Repes later clears the ones still hidden.
		Check01.setVisibility(View.GONE);
		Check02.setVisibility(View.GONE);
		Check03.setVisibility(View.GONE);
		Check04.setVisibility(View.GONE);
		Check05.setVisibility(View.GONE);
		Check06.setVisibility(View.GONE);
		Check07.setVisibility(View.GONE);
		Check08.setVisibility(View.GONE);
		Check09.setVisibility(View.GONE);
		Check10.setVisibility(View.GONE);
		Check11.setVisibility(View.GONE);
		Check12.setVisibility(View.GONE);
		
		
		
		Tiempo_Edit.setTypeface(font1);
		Segs_Lbl.setTypeface(font1);
		Tiempo_Lbl.setTypeface(font1);
		Power_Check.setTypeface(font1);
		
		Guardar.setTypeface(font1);
		
		Check01.setTypeface(font1);
		Check02.setTypeface(font1);
		Check03.setTypeface(font1);
		Check04.setTypeface(font1);
		Check05.setTypeface(font1);
		Check06.setTypeface(font1);
		Check07.setTypeface(font1);
		Check08.setTypeface(font1);
		Check09.setTypeface(font1);
		Check10.setTypeface(font1);
		Check11.setTypeface(font1);
		Check12.setTypeface(font1);
				
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// A failed open here is only reported. The load and save paths open the file again
		// themselves and do not depend on this handle.
		try{
			UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
		}
		catch(Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// Without an adapter there is nothing to list, so the activity closes at once; the Save
		// listener is set only when an adapter exists.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "No hay BT", Toast.LENGTH_LONG).show();
            finish();
        }
		else {
				// ************** SAVE BUTTON   \*****************
			Guardar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Finishing leads to onStop and onDestroy, which both call Guardar_Config, so
					// this button saves by closing the screen.
					Btconfig.this.finish();
				}
			});
		}
	}
	
	/**
	 * Saves a second time on destroy. Guardar_Config reopens the file, so this works even though
	 * the save in onStop already closed the handle.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Guardar_Config();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
	}
	
	/**
	 * Runs each time the screen comes to the front. The device list and the saved ticks are
	 * therefore refreshed after the Bluetooth enable prompt or another app returns control here.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// Orientation code from the preferences: 'P' gives portrait, 'L' landscape, and any other
		// stored value follows the sensor; 'P' is used when the key is absent.
		String Orientacion = prefs.getString("config_orientacion_vh", "P");
		
		if (Orientacion.equals("P"))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(Orientacion.equals("L"))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// Order matters here. Boxes must get their device names and be unticked before
		// Cargar_Config matches names to stored rows; otherwise ticks would be restored onto boxes
		// whose names are stale or empty.
		buscar_devices();
		
		Cargar_Config();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		
		// Asks the user to turn Bluetooth on when it is off, with request code 2; the request is
		// started again on each start while the adapter stays off.
		if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        } 
	}
	
	/**
	 * Saves every time the screen leaves view, so the choices are kept even when the user leaves
	 * without pressing Save.
	 */
	@Override
	protected void onStop() {
        super.onStop();  
        
        Guardar_Config();
    }
	
	/**
	 * Fills boxes in the order the bonded set is iterated: the first device goes to Check01, the
	 * second to Check02, and so on. Devices past the twelfth are counted but get no box. Each
	 * filled box is unticked and shown, leaving Cargar_Config to restore its stored tick.
	 */
	private void buscar_devices() {
 		
		// getBondedDevices lists only devices already paired with this phone; unpaired devices in
		// range do not appear.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		
		// With no bonded devices nothing changes, and the boxes keep whatever text and visibility
		// they already had.
		if (pairedDevices.size() > 0) {
			// i is the 1-based slot number; it rises once per device whether or not a box exists
			// for that slot.
			int i = 1;
		    for (BluetoothDevice device : pairedDevices) {
		    	if(i == 1) {
		    		Check01.setText(device.getName());
		    		Check01.setChecked(false);
		    		Check01.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 2){
		    		Check02.setText(device.getName());
		    		Check02.setChecked(false);
		    		Check02.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 3){
		    		Check03.setText(device.getName());
		    		Check03.setChecked(false);
		    		Check03.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 4){
		    		Check04.setText(device.getName());
		    		Check04.setChecked(false);
		    		Check04.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 5){
		    		Check05.setText(device.getName());
		    		Check05.setChecked(false);
		    		Check05.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 6){
		    		Check06.setText(device.getName());
		    		Check06.setChecked(false);
		    		Check06.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 7){
		    		Check07.setText(device.getName());
		    		Check07.setChecked(false);
		    		Check07.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 8){
		    		Check08.setText(device.getName());
		    		Check08.setChecked(false);
		    		Check08.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 9){
		    		Check09.setText(device.getName());
		    		Check09.setChecked(false);
		    		Check09.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 10){
		    		Check10.setText(device.getName());
		    		Check10.setChecked(false);
		    		Check10.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 11){
		    		Check11.setText(device.getName());
		    		Check11.setChecked(false);
		    		Check11.setVisibility(View.VISIBLE);
		    	}
		    	else if(i == 12){
		    		Check12.setText(device.getName());
		    		Check12.setChecked(false);
		    		Check12.setVisibility(View.VISIBLE);
		    	}
		    	i++;
		    }
		} 
		
	}
	
	/**
	 * Writes one AUTORUN row per box with non-empty text, then updates AUTORUN_POWER, then closes
	 * the file. Each device write runs in its own transaction, so a failure in one box is shown as
	 * a toast and rolled back without stopping the others.
	 */
	private void Guardar_Config() {
		
		String SQLString;
		
		// Opens afresh because onStop has already closed the handle by the time onDestroy calls
		// this method again.
		UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
		
		//** Device 01 \**//
		if(!Check01.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				// For a ticked box named X with time 5, this builds INSERT OR REPLACE INTO AUTORUN
				// (DEVICE, ACTIVO, T) VALUES (?, 1, ?) bound to ("X", "5"). DEVICE is the primary
				// key, so an earlier row for X is replaced rather than duplicated.
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check01.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				// The time is bound as text. SQLite's INTEGER affinity on T stores numeric text
				// such as "5" as the integer 5.
				UserDB.execSQL(SQLString, new Object[] { Check01.getText().toString(), Tiempo_Edit.getText().toString() });	
				// Marked successful only after execSQL returns, so endTransaction commits on
				// success and rolls back when execSQL threw.
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 02 \**//
		if (!Check02.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check02.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check02.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 03 \**//
		if (!Check03.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check03.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check03.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 04 \**//
		if (!Check04.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check04.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check04.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 05 \**//
		if (!Check05.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check05.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check05.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 06 \**//
		if (!Check06.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check06.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check06.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 07 \**//
		if (!Check07.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check07.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check07.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 08 \**//
		if (!Check08.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check08.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check08.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 09 \**//
		if (!Check09.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check09.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check09.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 10 \**//
		if (!Check10.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check10.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check10.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 11 \**//
		if (!Check11.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check11.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check11.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		//** Device 12 \**//
		if (!Check12.getText().equals("") && UserDB.isOpen()) {
			UserDB.beginTransaction();
			
			try{
				SQLString = "INSERT OR REPLACE INTO AUTORUN (DEVICE, ACTIVO, T) VALUES (";
				SQLString = SQLString + "?, ";
				if(Check12.isChecked())
					SQLString = SQLString + "1";
				else
					SQLString = SQLString + "0";
				SQLString = SQLString + ", ?";
				SQLString = SQLString + ")";
				UserDB.execSQL(SQLString, new Object[] { Check12.getText().toString(), Tiempo_Edit.getText().toString() });	
				UserDB.setTransactionSuccessful();
			}
			catch(Exception d){
				Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				UserDB.endTransaction();
			}
		}
		
		//** Power autorun: 'S' ticked, 'N' not, with the same wait \**//
		try{
			// The statement has no WHERE clause, so it sets every row of AUTORUN_POWER, using the
			// same time text as the device rows. A failure here only shows a toast.
			UserDB.execSQL("UPDATE AUTORUN_POWER SET ACTIVO = ?, T = ?", new Object[] { Power_Check.isChecked() ? "S" : "N", Tiempo_Edit.getText().toString() });
		}
		catch(Exception d){
			Toast.makeText(this, d.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// Closes the handle this method opened; the next load or save opens the file again.
		if (UserDB.isOpen()) UserDB.close();
		
	}
	
	/**
	 * Creates the three tables if they are missing. Each step has its own try, so a failure in one
	 * does not stop the next, and errors are dropped without a message. Cargar_Config calls this
	 * on each resume, so every statement here must tolerate being run again, which CREATE TABLE IF
	 * NOT EXISTS does.
	 */
	private void Crear_Tabla_Usuarios(){
		String SQLString;
		
		try{
			
			// DATOS_USUARIO is only created here; nothing in this class reads it or writes to it.
			SQLString = "CREATE TABLE IF NOT EXISTS DATOS_USUARIO ( ID INTEGER PRIMARY KEY AUTOINCREMENT not null DEFAULT 0, LATITUD     numeric(20,2), ";
			SQLString = SQLString + " LONGITUD    numeric(20,10),";
			SQLString = SQLString + "RUMBO       smallint NOT NULL DEFAULT 0, CARRETERA   varchar(100),";
			SQLString = SQLString + "PK          varchar(10), COMENTARIO  varchar(100), FECHA       datetime,";
			SQLString = SQLString + "TIPO        varchar(10) DEFAULT 12, LIMITE      integer DEFAULT 0)";
			
			UserDB.beginTransaction();
			
			try {
				UserDB.execSQL(SQLString); 
				UserDB.setTransactionSuccessful();
			}
			finally{
				UserDB.endTransaction();
			}
			
		}
		catch(Exception e){}
			
		try{
			
			// DEVICE as the primary key lets Guardar_Config's INSERT OR REPLACE keep one row per
			// device name. ACTIVO holds 0 or 1, and T defaults to 3.
			SQLString = "CREATE TABLE IF NOT EXISTS AUTORUN (DEVICE VARCHAR(50) PRIMARY KEY NOT NULL UNIQUE, ACTIVO SMALLINT DEFAULT 0, T INTEGER DEFAULT 3)";		
			
			UserDB.beginTransaction();
			
			try {
				UserDB.execSQL(SQLString); 
				UserDB.setTransactionSuccessful();
			}
			finally{
				UserDB.endTransaction();
			}
			
		}
		catch(Exception e){}
		
		try{
			// Closes and reopens the file and stores the new handle in UserDB. Cargar_Config's
			// queries after this call therefore use the reopened handle, not the one Cargar_Config
			// opened itself.
			if(UserDB != null && UserDB.isOpen())
				UserDB.close();
			
			UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
			// Power settings table with a one-letter flag, 'N' by default, and the same T default
			// of 3 as AUTORUN.
			SQLString = "CREATE TABLE IF NOT EXISTS AUTORUN_POWER (ACTIVO VARCHAR(1) DEFAULT 'N', T INTEGER DEFAULT 3)";		
			
			UserDB.beginTransaction();			
			try {
				UserDB.execSQL(SQLString); 
				UserDB.setTransactionSuccessful();
			}
			finally{
				UserDB.endTransaction();
			}
			
			// The table has no key, so OR REPLACE meets no conflict, and each call adds a row with
			// 'N' and T of 3. This ensures at least one row exists for Guardar_Config's UPDATE,
			// which then sets all rows alike. Cargar_Config reads only the first row.
			SQLString = "INSERT OR REPLACE INTO AUTORUN_POWER (ACTIVO) VALUES ('N')";
			UserDB.beginTransaction();			
			try {
				UserDB.execSQL(SQLString); 
				UserDB.setTransactionSuccessful();
			}
			finally{
				UserDB.endTransaction();
			}
			
		}
		catch(Exception e){}
		
	}
	
	/**
	 * Loads the saved ticks and the time value into the boxes. It reads the AUTORUN rows into
	 * slots t1 to t12 and l1 to l12 in cursor order. For each box it then takes the first slot
	 * whose name equals the box's text and copies that slot's tick. Boxes with no match keep the
	 * untick set by buscar_devices.
	 */
	private void Cargar_Config() {
		//** Variables General \** 
		int i = 1;
			
		// Slot names stay null when there are fewer than twelve rows; comparing a box's text with
		// null never matches.
		String t1 = null;
		String t2 = null;
		String t3 = null;
		String t4 = null;
		String t5 = null;
		String t6 = null;
		String t7 = null;
		String t8 = null;
		String t9 = null;
		String t10 = null;
		String t11 = null;
		String t12 = null;
		
		// ACTIVO read as a boolean per slot: 0 gives false and any other integer gives true.
		Boolean l1 = false;
		Boolean l2 = false;
		Boolean l3 = false;
		Boolean l4 = false;
		Boolean l5 = false;
		Boolean l6 = false;
		Boolean l7 = false;
		Boolean l8 = false;
		Boolean l9 = false;
		Boolean l10 = false;
		Boolean l11 = false;
		Boolean l12 = false;
		String SQLString;
		
		// Opened here, then closed and reopened by Crear_Tabla_Usuarios. That call must come
		// before the query so the AUTORUN table exists on first use.
		UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
		Crear_Tabla_Usuarios();
		
		SQLString = "SELECT DEVICE, ACTIVO, T FROM AUTORUN";
		Cursor GridCursor = UserDB.rawQuery(SQLString, null);
		
		// An empty table skips the loop, which leaves the time field as it was and every box
		// unticked.
		if (GridCursor.getCount() != 0){
			GridCursor.moveToFirst();
			
			do {
				
				// Rows past the twelfth fill no slot, so their devices can never match a box; they
				// still update the time field below.
				if (i == 1){
					t1 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l1 = false;
					else l1 = true;
				}
				if (i == 2){
					t2 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l2 = false;
					else l2 = true;
				}
				if (i == 3){
					t3 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l3 = false;
					else l3 = true;
				}
				if (i == 4){
					t4 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l4 = false;
					else l4 = true;
				}
				if (i == 5){
					t5 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l5 = false;
					else l5 = true;
				}
				if (i == 6){
					t6 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l6 = false;
					else l6 = true;
				}
				if (i == 7){
					t7 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l7 = false;
					else l7 = true;
				}
				if (i == 8){
					t8 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l8 = false;
					else l8 = true;
				}
				if (i == 9){
					t9 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l9 = false;
					else l9 = true;
				}
				if (i == 10){
					t10 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l10 = false;
					else l10 = true;
				}
				if (i == 11){
					t11 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l11 = false;
					else l11 = true;
				}
				if (i == 12){
					t12 = GridCursor.getString(0);
					if (GridCursor.getInt(1) == 0) l12 = false;
					else l12 = true;
				}
				
				try {
					// Each row overwrites the field, so the last row's T is shown. If reading it
					// throws, 3 is used, matching the column default.
					Tiempo_Edit.setText(String.valueOf(GridCursor.getInt(2)));
				}
				catch(Exception e){ Tiempo_Edit.setText("3");}
				
				i++;
				
			} while (GridCursor.moveToNext());
		}
		
		GridCursor.close();
		
		// The power autorun box shows the first row, the one autorun_service reads.
		GridCursor = UserDB.rawQuery("SELECT ACTIVO FROM AUTORUN_POWER", null);
		// Any stored value other than 'N' ticks the box; an empty table leaves the box as it was.
		if (GridCursor.moveToFirst()) Power_Check.setChecked(!"N".equals(GridCursor.getString(0)));
		GridCursor.close();
		
		// Worked case: the bonded order is A then B, so Check01 is A and Check02 is B. Rows (B,1),
		// (A,0), (C,1) give t1=B with l1 true, t2=A with l2 false, and t3=C with l3 true. Check01
		// matches t2 and stays unticked, while Check02 matches t1 and is ticked. Row C has no
		// bonded device, so it matches no box and stays in the table.
		if (Check01.getText().equals(t1)) Check01.setChecked(l1);
		else if (Check01.getText().equals(t2)) Check01.setChecked(l2);
		else if (Check01.getText().equals(t3)) Check01.setChecked(l3);
		else if (Check01.getText().equals(t4)) Check01.setChecked(l4);
		else if (Check01.getText().equals(t5)) Check01.setChecked(l5);
		else if (Check01.getText().equals(t6)) Check01.setChecked(l6);
		else if (Check01.getText().equals(t7)) Check01.setChecked(l7);
		else if (Check01.getText().equals(t8)) Check01.setChecked(l8);
		else if (Check01.getText().equals(t9)) Check01.setChecked(l9);
		else if (Check01.getText().equals(t10)) Check01.setChecked(l10);
		else if (Check01.getText().equals(t11)) Check01.setChecked(l11);
		else if (Check01.getText().equals(t12)) Check01.setChecked(l12);
		
		if (Check02.getText().equals(t1)) Check02.setChecked(l1);
		else if (Check02.getText().equals(t2)) Check02.setChecked(l2);
		else if (Check02.getText().equals(t3)) Check02.setChecked(l3);
		else if (Check02.getText().equals(t4)) Check02.setChecked(l4);
		else if (Check02.getText().equals(t5)) Check02.setChecked(l5);
		else if (Check02.getText().equals(t6)) Check02.setChecked(l6);
		else if (Check02.getText().equals(t7)) Check02.setChecked(l7);
		else if (Check02.getText().equals(t8)) Check02.setChecked(l8);
		else if (Check02.getText().equals(t9)) Check02.setChecked(l9);
		else if (Check02.getText().equals(t10)) Check02.setChecked(l10);
		else if (Check02.getText().equals(t11)) Check02.setChecked(l11);
		else if (Check02.getText().equals(t12)) Check02.setChecked(l12);
		
		if (Check03.getText().equals(t1)) Check03.setChecked(l1);
		else if (Check03.getText().equals(t2)) Check03.setChecked(l2);
		else if (Check03.getText().equals(t3)) Check03.setChecked(l3);
		else if (Check03.getText().equals(t4)) Check03.setChecked(l4);
		else if (Check03.getText().equals(t5)) Check03.setChecked(l5);
		else if (Check03.getText().equals(t6)) Check03.setChecked(l6);
		else if (Check03.getText().equals(t7)) Check03.setChecked(l7);
		else if (Check03.getText().equals(t8)) Check03.setChecked(l8);
		else if (Check03.getText().equals(t9)) Check03.setChecked(l9);
		else if (Check03.getText().equals(t10)) Check03.setChecked(l10);
		else if (Check03.getText().equals(t11)) Check03.setChecked(l11);
		else if (Check03.getText().equals(t12)) Check03.setChecked(l12);
		
		if (Check04.getText().equals(t1)) Check04.setChecked(l1);
		else if (Check04.getText().equals(t2)) Check04.setChecked(l2);
		else if (Check04.getText().equals(t3)) Check04.setChecked(l3);
		else if (Check04.getText().equals(t4)) Check04.setChecked(l4);
		else if (Check04.getText().equals(t5)) Check04.setChecked(l5);
		else if (Check04.getText().equals(t6)) Check04.setChecked(l6);
		else if (Check04.getText().equals(t7)) Check04.setChecked(l7);
		else if (Check04.getText().equals(t8)) Check04.setChecked(l8);
		else if (Check04.getText().equals(t9)) Check04.setChecked(l9);
		else if (Check04.getText().equals(t10)) Check04.setChecked(l10);
		else if (Check04.getText().equals(t11)) Check04.setChecked(l11);
		else if (Check04.getText().equals(t12)) Check04.setChecked(l12);
		
		if (Check05.getText().equals(t1)) Check05.setChecked(l1);
		else if (Check05.getText().equals(t2)) Check05.setChecked(l2);
		else if (Check05.getText().equals(t3)) Check05.setChecked(l3);
		else if (Check05.getText().equals(t4)) Check05.setChecked(l4);
		else if (Check05.getText().equals(t5)) Check05.setChecked(l5);
		else if (Check05.getText().equals(t6)) Check05.setChecked(l6);
		else if (Check05.getText().equals(t7)) Check05.setChecked(l7);
		else if (Check05.getText().equals(t8)) Check05.setChecked(l8);
		else if (Check05.getText().equals(t9)) Check05.setChecked(l9);
		else if (Check05.getText().equals(t10)) Check05.setChecked(l10);
		else if (Check05.getText().equals(t11)) Check05.setChecked(l11);
		else if (Check05.getText().equals(t12)) Check05.setChecked(l12);
		
		if (Check06.getText().equals(t1)) Check06.setChecked(l1);
		else if (Check06.getText().equals(t2)) Check06.setChecked(l2);
		else if (Check06.getText().equals(t3)) Check06.setChecked(l3);
		else if (Check06.getText().equals(t4)) Check06.setChecked(l4);
		else if (Check06.getText().equals(t5)) Check06.setChecked(l5);
		else if (Check06.getText().equals(t6)) Check06.setChecked(l6);
		else if (Check06.getText().equals(t7)) Check06.setChecked(l7);
		else if (Check06.getText().equals(t8)) Check06.setChecked(l8);
		else if (Check06.getText().equals(t9)) Check06.setChecked(l9);
		else if (Check06.getText().equals(t10)) Check06.setChecked(l10);
		else if (Check06.getText().equals(t11)) Check06.setChecked(l11);
		else if (Check06.getText().equals(t12)) Check06.setChecked(l12);
		
		if (Check07.getText().equals(t1)) Check07.setChecked(l1);
		else if (Check07.getText().equals(t2)) Check07.setChecked(l2);
		else if (Check07.getText().equals(t3)) Check07.setChecked(l3);
		else if (Check07.getText().equals(t4)) Check07.setChecked(l4);
		else if (Check07.getText().equals(t5)) Check07.setChecked(l5);
		else if (Check07.getText().equals(t6)) Check07.setChecked(l6);
		else if (Check07.getText().equals(t7)) Check07.setChecked(l7);
		else if (Check07.getText().equals(t8)) Check07.setChecked(l8);
		else if (Check07.getText().equals(t9)) Check07.setChecked(l9);
		else if (Check07.getText().equals(t10)) Check07.setChecked(l10);
		else if (Check07.getText().equals(t11)) Check07.setChecked(l11);
		else if (Check07.getText().equals(t12)) Check07.setChecked(l12);
		
		if (Check08.getText().equals(t1)) Check08.setChecked(l1);
		else if (Check08.getText().equals(t2)) Check08.setChecked(l2);
		else if (Check08.getText().equals(t3)) Check08.setChecked(l3);
		else if (Check08.getText().equals(t4)) Check08.setChecked(l4);
		else if (Check08.getText().equals(t5)) Check08.setChecked(l5);
		else if (Check08.getText().equals(t6)) Check08.setChecked(l6);
		else if (Check08.getText().equals(t7)) Check08.setChecked(l7);
		else if (Check08.getText().equals(t8)) Check08.setChecked(l8);
		else if (Check08.getText().equals(t9)) Check08.setChecked(l9);
		else if (Check08.getText().equals(t10)) Check08.setChecked(l10);
		else if (Check08.getText().equals(t11)) Check08.setChecked(l11);
		else if (Check08.getText().equals(t12)) Check08.setChecked(l12);
		
		if (Check09.getText().equals(t1)) Check09.setChecked(l1);
		else if (Check09.getText().equals(t2)) Check09.setChecked(l2);
		else if (Check09.getText().equals(t3)) Check09.setChecked(l3);
		else if (Check09.getText().equals(t4)) Check09.setChecked(l4);
		else if (Check09.getText().equals(t5)) Check09.setChecked(l5);
		else if (Check09.getText().equals(t6)) Check09.setChecked(l6);
		else if (Check09.getText().equals(t7)) Check09.setChecked(l7);
		else if (Check09.getText().equals(t8)) Check09.setChecked(l8);
		else if (Check09.getText().equals(t9)) Check09.setChecked(l9);
		else if (Check09.getText().equals(t10)) Check09.setChecked(l10);
		else if (Check09.getText().equals(t11)) Check09.setChecked(l11);
		else if (Check09.getText().equals(t12)) Check09.setChecked(l12);
		
		if (Check10.getText().equals(t1)) Check10.setChecked(l1);
		else if (Check10.getText().equals(t2)) Check10.setChecked(l2);
		else if (Check10.getText().equals(t3)) Check10.setChecked(l3);
		else if (Check10.getText().equals(t4)) Check10.setChecked(l4);
		else if (Check10.getText().equals(t5)) Check10.setChecked(l5);
		else if (Check10.getText().equals(t6)) Check10.setChecked(l6);
		else if (Check10.getText().equals(t7)) Check10.setChecked(l7);
		else if (Check10.getText().equals(t8)) Check10.setChecked(l8);
		else if (Check10.getText().equals(t9)) Check10.setChecked(l9);
		else if (Check10.getText().equals(t10)) Check10.setChecked(l10);
		else if (Check10.getText().equals(t11)) Check10.setChecked(l11);
		else if (Check10.getText().equals(t12)) Check10.setChecked(l12);
		
		if (Check11.getText().equals(t1)) Check11.setChecked(l1);
		else if (Check11.getText().equals(t2)) Check11.setChecked(l2);
		else if (Check11.getText().equals(t3)) Check11.setChecked(l3);
		else if (Check11.getText().equals(t4)) Check11.setChecked(l4);
		else if (Check11.getText().equals(t5)) Check11.setChecked(l5);
		else if (Check11.getText().equals(t6)) Check11.setChecked(l6);
		else if (Check11.getText().equals(t7)) Check11.setChecked(l7);
		else if (Check11.getText().equals(t8)) Check11.setChecked(l8);
		else if (Check11.getText().equals(t9)) Check11.setChecked(l9);
		else if (Check11.getText().equals(t10)) Check11.setChecked(l10);
		else if (Check11.getText().equals(t11)) Check11.setChecked(l11);
		else if (Check11.getText().equals(t12)) Check11.setChecked(l12);
		
		if (Check12.getText().equals(t1)) Check12.setChecked(l1);
		else if (Check12.getText().equals(t2)) Check12.setChecked(l2);
		else if (Check12.getText().equals(t3)) Check12.setChecked(l3);
		else if (Check12.getText().equals(t4)) Check12.setChecked(l4);
		else if (Check12.getText().equals(t5)) Check12.setChecked(l5);
		else if (Check12.getText().equals(t6)) Check12.setChecked(l6);
		else if (Check12.getText().equals(t7)) Check12.setChecked(l7);
		else if (Check12.getText().equals(t8)) Check12.setChecked(l8);
		else if (Check12.getText().equals(t9)) Check12.setChecked(l9);
		else if (Check12.getText().equals(t10)) Check12.setChecked(l10);
		else if (Check12.getText().equals(t11)) Check12.setChecked(l11);
		else if (Check12.getText().equals(t12)) Check12.setChecked(l12);
		
		// Runs last so that boxes still hidden lose any text and tick, which makes Guardar_Config
		// skip them.
		Limpiar_Repes();
	}

	/**
	 * Clears each box that is still GONE. setText(null) leaves the text empty, which is what
	 * Guardar_Config's empty-text test looks for when it skips a box.
	 */
	private void Limpiar_Repes() {
		
		if (Check01.getVisibility() == View.GONE){
			Check01.setText(null);
			Check01.setChecked(false);
		}
		if (Check02.getVisibility() == View.GONE){
			Check02.setText(null);
			Check02.setChecked(false);
		}
		if (Check03.getVisibility() == View.GONE){
			Check03.setText(null);
			Check03.setChecked(false);
		}
		if (Check04.getVisibility() == View.GONE){
			Check04.setText(null);
			Check04.setChecked(false);
		}
		if (Check05.getVisibility() == View.GONE){
			Check05.setText(null);
			Check05.setChecked(false);
		}
		if (Check06.getVisibility() == View.GONE){
			Check06.setText(null);
			Check06.setChecked(false);
		}
		if (Check07.getVisibility() == View.GONE){
			Check07.setText(null);
			Check07.setChecked(false);
		}
		if (Check08.getVisibility() == View.GONE){
			Check08.setText(null);
			Check08.setChecked(false);
		}
		if (Check09.getVisibility() == View.GONE){
			Check09.setText(null);
			Check09.setChecked(false);
		}
		if (Check10.getVisibility() == View.GONE){
			Check10.setText(null);
			Check10.setChecked(false);
		}
		if (Check11.getVisibility() == View.GONE){
			Check11.setText(null);
			Check11.setChecked(false);
		}
		// buscar_devices never hides a box again, so a box made visible on an earlier resume stays
		// VISIBLE and is not cleared here.
		if (Check12.getVisibility() == View.GONE){
			Check12.setText(null);
			Check12.setChecked(false);
		}
	}
}
