package tsi.apro.alertpro4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.EvvaLio.CryptoBase64;
import com.EvvaLio.CryptoTripleDES;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URI;
import java.util.regex.Pattern;

/**
 * Import screen: the user picks a comma-separated text file, and its rows are written into the
 * RADARES table of the database at ficheroDB. It can also empty that table. With Origen "robser"
 * it shows other help text, adds the filter menu entry and uses a different type mapping.
 */
public class importar extends Activity {
	private Button BotonBuscar;
	private Button BotonImportar;
	private TextView NombreFichero;
	private  final int PICK_REQUEST_CODE = 0;
	private int ComodinNum=0;
	private SQLiteDatabase SystemDB = null;
	private File ficheroDB;
	private SharedPreferences prefs;
	private TextView Texto_Estructura;
	private String Origen="";
	private static int ED=142376;
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * These flags are static, so every instance shares them. onResume reloads them from
	 * preferences before any import can run.
	 */
	private static Boolean filter_radar_fijo= true;
	private static Boolean filter_radar_movil= true;
	private static Boolean filter_radar_tramo = true;
	private static Boolean filter_radar_semaforo = true;
	private static Boolean filter_radar_tunel = true;
	private static Boolean filter_punto_negro = true;
	private static Boolean filter_radar_vel_var= true;
	
	// *************** Metodo Constructor *********************
		public importar(){
			
			// The path is fixed when the activity object is built. Both the delete thread and the
			// import thread use it.
			ficheroDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/System" + ".tsi");
		}
		// *****************************************************************
		// Este metodo se llama cuando se crea la actividad. Crea tambien la
		//  interface de usuario
		// *****************************************************************
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The window flags are added before super.onCreate and setContentView so the screen
			// turns on and the activity shows above the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.importar);
			
			NombreFichero = (TextView) findViewById(R.id.importarTextFile);
			BotonBuscar = (Button) findViewById(R.id.importarBoton1);
			BotonImportar = (Button) findViewById(R.id.importarBotonImportar);
			Texto_Estructura = (TextView) findViewById(R.id.importarTexto);
			BotonBuscar.requestFocus();
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Bundle extras = getIntent().getExtras();

			//Proceso del Intent
			if (extras != null) 
			{
				Origen = extras.getString("Origen");
			}
			else { 
				// Without extras, the import runs in "normal" mode.
				Origen = "normal";
			}
			
			if (Origen.equals("robser"))
			{
				Texto_Estructura.setText(R.string.importar_texto_robser);
				
			}
			else
			{
				Texto_Estructura.setText(R.string.importar_texto);
			}
			
			BotonBuscar.setOnClickListener(new View.OnClickListener() {
	            
	            public void onClick(View v) {
	                Abrir_Editor();
	            }
	        });

			
			BotonImportar.setOnClickListener(new View.OnClickListener() {
	            
	            public void onClick(View v) {
	                Copiar_Datos();
	            }
	        });
		}
//***********************************************************************
		// *************************************************************************
		// Este Metodo se llama cuando se pulsa el boton de menu de Android
		// *************************************************************************
			public boolean onMenuOpened(int featureId,Menu menu) { 
			 
			    return super.onMenuOpened(featureId,menu); 
			}
			
			// *************************************************************************
			// Este Metodo se llama cuando se pulsa el boton de menu de Android, para
			// definir las acciones a realizar con cada una de las opcdiones del menu.
			// *************************************************************************
			public boolean onOptionsItemSelected(MenuItem item) {
				
			// These ids match the ones given in onCreateOptionsMenu: 1 empties the table, 2 opens
			// the filter screen (added only in "robser" mode) and 999 closes.
			switch (item.getItemId()){ 
			case 1: 
				try {
					Vaciar_SystemDB();
				} catch (Exception e) {
					e.printStackTrace();
				}
			    break;
			case 2: 
				
				Intent intent = new Intent(this,Filtro_Importar_Robser.class);
	        	this.startActivity(intent);
			    break; 
			case 999: 
				
				finish();
			    break; 
			
			} 
			return false; 
			}
		// ********************************
			// Metodo llamada a destruir
		// ********************************	
			protected void onDestroy()
			{
				
				super.onDestroy();
				
			}
			
			
		// ***************************
			// Metodo llamada Resume
			// **************************** */
			protected void onResume() {
				
			super.onResume();
			
			// A wake lock is created and acquired on every resume and released on pause. Any failure
			// here is ignored, so the screen still resumes.
			try {
				activar_luz();			
			}
			catch (Exception e)
			{
				
			}
			
			//Establecer la orientacion de la aplicacion
			
			String Orientacion = prefs.getString("config_orientacion_vh","P");
			
			// "P" gives portrait, "L" gives landscape, and any other stored value follows the
			// sensor.
			if(Orientacion.equals("P"))
			{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (Orientacion.equals("L"))
			{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			
			
			//Leer de las perferencias de la aplicacion el tipo de Tipo de radar a importar
			filter_radar_fijo = prefs.getBoolean("filtro_radar_fijo", true);
			// The filters are read on every resume, so changes made in the filter screen apply
			// when the user comes back here.
			filter_radar_movil = prefs.getBoolean("filtro_radar_movil", true);
			filter_radar_semaforo = prefs.getBoolean("filtro_radar_semaforo", true);
			filter_radar_tramo = prefs.getBoolean("filtro_radar_tramo", true);
			filter_radar_tunel = prefs.getBoolean("filtro_radar_fijo_tunel", true);
			filter_radar_vel_var = prefs.getBoolean("filtro_radar_fijo_vel_var", true);
			filter_punto_negro = prefs.getBoolean("filtro_punto_negro", true);
			
			}	
		
		protected void onPause() {
			
		super.onPause();
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		}
	
		// ***************************
			// Metodo llamada a Stop
			// **************************** */
		protected void onStop() {
			
		super.onStop();
		
		}
	


	// ***************************
	// Metodo llamada a Start
	// **************************** */
protected void onStart() {
	
super.onStart();

}

	// ***************************************************************
	// Este Metodo se llama cuando se crea el menu de Android, y su
	//  objetivo es crear las posibles acciones del menu.
	// ***************************************************************
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			menu.add(0, 1, 100, R.string.importar_Menu_Borrar)
			.setIcon(android.R.drawable.ic_notification_clear_all); 
			if (Origen.equals("robser"))
			{
				menu.add(0, 2, 101, R.string.importar_Menu_Filtro)
				.setIcon(android.R.drawable.ic_menu_preferences); 
			}
			menu.add(0, 999, 999, R.string.importar_Menu_Salir)
			.setIcon(android.R.drawable.ic_menu_revert); 
			return true;
		}
	

	// *******************************************************
	// Este metodo se llama para abrir el Explorador Andexplorer
	//  que nos permite acceder al sistema de ficheros
	// *******************************************************
	private void Abrir_Editor() {
		
		
		
		 Intent intent = new Intent();
	     // Asks an external file explorer for a file through this MIME type and the extras it
	     // understands, starting in /sdcard.
	     intent.setAction(Intent.ACTION_PICK);         
	     Uri startDir = Uri.fromFile(new File("/sdcard"));         
	     intent.setDataAndType(startDir,"vnd.android.cursor.dir/lysesoft.andexplorer.file");         
	     intent.putExtra("explorer_title", R.string.importar_Texto_Editor);         
	     intent.putExtra("browser_title_background_color", "440000AA");         
	     intent.putExtra("browser_title_foreground_color", "FFFFFFFF");         
	     intent.putExtra("browser_list_background_color", "00000066");         
	     intent.putExtra("browser_list_fontscale", "120%");         
	     intent.putExtra("browser_list_layout", "2");         
	     
		try {
	         // If no installed app handles the pick intent, starting it throws and the user is
	         // offered the store page instead.
	         startActivityForResult(intent, PICK_REQUEST_CODE);
		}
		catch (Exception e) {
			
			Mostrar_Mensaje_Market();
		}
	}
	
	
		// *************************************************************************************
		// Este metodo es llamado cuando ha finalizado el Explorador de Andexplorer, para
		// recoger el nombre y tipo de fichero a visualizar
		// *************************************************************************************
		@Override
		  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		  {
				if (requestCode==PICK_REQUEST_CODE && resultCode==Activity.RESULT_OK)         
		        {                 
					Uri uri=intent.getData();            
					
					if (uri!=null)
					{                         
						String path=uri.toString();
					
						if (path.toLowerCase().startsWith("file://"))                                 
			           {                                         
			                 File file=new File(URI.create(path));
			                 path=file.getAbsolutePath();
			                 NombreFichero.setText(path);
			                        
			           }
					}        
		        }		  
		  } 
		
		// ****************************************************************************************
		// Este Metodo se llama cuando se quiere descargar el Andexplorer, y muestra un mensaje
		// de aviso
		// ****************************************************************************************
		private void 	Mostrar_Mensaje_Market() {
			/* Creamos los mensajes */
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(R.string.importar_Atencion);
			builder1.setIcon(android.R.drawable.ic_dialog_alert);
			builder1.setMessage(R.string.importar_Atencion_Texto);
			builder1.setPositiveButton(R.string.importar_Atencion_Aceptar,
					new DialogInterface.OnClickListener() {
						// Si se pulsa, se abre el Market para descargar el explorador
						public void onClick(DialogInterface dialog, int which) {
							Descargar_Market_Editor(); 
						}
					});
			builder1.setNegativeButton(R.string.importar_Atencion_Cancelar, null);
			builder1.show();

					}
		
		private void 	Descargar_Market_Editor()
		{
		
			 Intent goToMarket = new Intent(Intent.ACTION_VIEW)   
			    .setData(Uri.parse("market://details?id=lysesoft.andexplorer"));
			 try {
			  startActivity(goToMarket);
			 }
			 catch(Exception e)
			 {
				 
			 }
			
		}

		// ***********************************************************************************
		// Este Metodo se llama cuando se desea borrar el contenido de la tabla de Radares, y
		// muestra un mensaje de aviso
		// ***********************************************************************************
		private void 	Vaciar_SystemDB() throws Exception {
			/* Creamos los mensajes */
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(R.string.importar_Atencion);
			builder1.setIcon(android.R.drawable.ic_dialog_alert);
			builder1.setMessage(R.string.importar_Atencion_VaciarDatos);
			// The table is emptied only after the user confirms.
			builder1.setPositiveButton(R.string.importar_Atencion_Aceptar,
					new DialogInterface.OnClickListener() {
						// Si se pulsa, se confirma el borrado
						public void onClick(DialogInterface dialog, int which) {
							
							try
							{
							VaciarDB();	
							}
							catch (Exception e){
								Toast.makeText(getBaseContext(), e.getMessage(),
										  1000).show();
								}
							
						}
					});
			builder1.setNegativeButton(R.string.importar_Atencion_Cancelar, null);
			builder1.show();

					}
		

		
		private void 	VaciarDB() throws Exception {
		/* Creamos una barra de progreso*/
			final ProgressDialog progressDialog = new ProgressDialog(importar.this);
		    progressDialog.setTitle(R.string.importar_VaciarDB_Espere);
		    progressDialog.setMessage(getString(R.string.importar_VaciarDB_Borrando));
		    
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    // The dialog cannot be cancelled, so the user cannot start another action while the
		    // background thread works.
		    progressDialog.setCancelable(false);
		    progressDialog.show();
		                                       
		new Thread() {
		            public void run() {
		                    try{
		                        // The delete starts one second after the spinner appears.
		                        sleep(1000);
		                        
		                        SystemDB = SQLiteDatabase.openOrCreateDatabase(ficheroDB, null);
								
								String SQLString;
								// Removes every row. A failing statement, for example on a missing
								// table, is ignored and the database is still closed.
								SQLString="DELETE FROM " + "RADARES";
								try {
								SystemDB.execSQL(SQLString);	
								}
								catch (SQLException s)
								{
								}
								SystemDB.close();
								 
							}catch (Exception e){
								
							}
		            // Dismissed whether or not the delete worked.
		            progressDialog.dismiss();
		        }
		    }.start();
		}
		
		
		// *******************************************************
		// Este metodo se llama para enviar un aviso para mantener
		// encendida la luz del panel
		// ********************************************************
			private void activar_luz()  throws Exception
			{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);	
			// "1" keeps the screen dim, "0" keeps it bright and "2" keeps only the CPU awake. Any
			// other value keeps the previous lock object.
			String Retoiluminacion = prefs.getString("config_iniciales_luz_fondo","0");
			
			if (Retoiluminacion.equals("1"))
			{
			mWakeLock= pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");	
			}
			else if (Retoiluminacion.equals("0"))
			{
			mWakeLock =pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
			}
			else if (Retoiluminacion.equals("2"))
			{
			mWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
			}
			
			mWakeLock.acquire();
			}
			
			
			
			
		private void Copiar_Datos() {
			/* Creamos los mensajes */
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(R.string.importar_Atencion);
			builder1.setIcon(android.R.drawable.ic_dialog_alert);
			builder1.setMessage(R.string.importar_Atencion_CopiarDatos);
			// The import starts only after confirmation. Errors thrown before the thread starts,
			// such as an unreadable file, are shown as a toast.
			builder1.setPositiveButton(R.string.importar_Atencion_Aceptar,
					new DialogInterface.OnClickListener() {
						// Si se pulsa, se confirma la importacion
						public void onClick(DialogInterface dialog, int which) {
							
							try
							{
							Copia();	
							}
							catch (Exception e){
								Toast.makeText(getBaseContext(), e.getMessage(),
										  1000).show();
								}
							
						}
					});
			builder1.setNegativeButton(R.string.importar_Atencion_Cancelar, null);
			builder1.show();

					}
		
		private void Copia() throws Exception {
			
			/* Creamos una barra de progreso*/
			final ProgressDialog progressDialog = new ProgressDialog(importar.this);
			// Created on the UI thread, so handleMessage runs there and copies the counter into
			// the bar. It reads ComodinNum when the message is handled, not when it was sent, so
			// the bar can skip or repeat values.
			final Handler uiCallBackDw = new Handler() {
				  public void handleMessage(Message msg1) {	
				  progressDialog.setProgress(ComodinNum);
				  }
				};
				
				//Asignar a Comodin el valor 0
				ComodinNum=0;		
				//Averiguar el número de registros del fichero de texto*/
				String destination= String.valueOf(NombreFichero.getText());
				// The lines are counted first, on the UI thread, to give the bar its maximum. The
				// header line is counted too, so a 101-line file ends at 100 of 101.
				FileReader fr = new FileReader(destination);
				LineNumberReader lnr = new LineNumberReader(fr);
				int linenumber = 0;
				while (lnr.readLine() != null){
					linenumber++;
				}
				lnr.close();
				
				

		    progressDialog.setTitle(R.string.importar_VaciarDB_Espere);
		    progressDialog.setMessage(getString(R.string.importar_Importando));
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    progressDialog.setCancelable(false);
		    progressDialog.setMax(linenumber);
		    progressDialog.show();
		                                       
		new Thread() {
		            public void run() {
		                    try{
		                    	
		                    	//Incrementar el progreso1
			                	progressDialog.incrementProgressBy(1);
			                  	// Taken together, these two calls leave the bar at zero before the
			                  	// first row.
			                  	progressDialog.setProgress(0);
		                    	
		                        
		                        
		                        // The file name is read again from the view inside the thread.
		                        String destination = String.valueOf(NombreFichero.getText());
		                        
		                        //Crear un objeto file para abir el fichero
		                        File file = new File(destination);
		    				
		    					SystemDB = SQLiteDatabase.openOrCreateDatabase(ficheroDB, null);	   					

		    						            
		    					// An IOException ends the loop early, but the database is still
		    					// closed below.
		    					try {
		    						BufferedReader br = new BufferedReader(new FileReader(file));
		    						String line;
		    						//Leer la primera linea para descartarla 
		    						br.readLine();
		    						//Procesar el resto
		    						while ((line = br.readLine()) != null) {
		    							// Each row is its own statement with no surrounding
		    							// transaction, so rows already written stay if the import
		    							// stops midway.
		    							Insertar_en_DB(line);
		    							//Proceso de Copia
		    							uiCallBackDw.sendEmptyMessage(0);
		    							ComodinNum++;
		    							
		    							
		    						}    						    						
		    						}
		    					catch (IOException e) {
		    					}
		    		
		    					
		    					SystemDB.close();
		    					
		                        
		                           
		                        
		    				 				 
		    			}catch (Exception e){
		    						                        
		    			}
		                    
		            // Dismissed both on success and after any exception in the thread.
		            progressDialog.dismiss();
		        }
		        
		        
		    }.start();
		    
		}
		
		
		private void Insertar_en_DB(String linea) {
			
			
			
			// Cuts the line one character before the last ';', so the ';', the text after it and
			// the character just before it are dropped. Example: "a,b1;" has pos 4 and fin 3,
			// giving "a,b". If ';' is the first character, fin is -1, substring throws and the
			// line is kept whole.
			int pos = linea.lastIndexOf(";");
			if (pos!=-1)
			{int fin=pos-1;
				
				try{
				 linea = linea.substring(0, fin);
				}
				catch(IndexOutOfBoundsException e)
				{
					
				}
			}
			
			
			String patron = ",";
			// Pattern.split drops trailing empty fields. The fields used are 0 (bound to
			// LONGITUD), 1 (bound to LATITUD), 2 (type), 3 (speed) and 5 (heading). A line with
			// fewer than six fields, such as a blank line, is skipped like an X line.
			String [] campos = Pattern.compile(patron).split(linea);
			//---- Comprbar que el campo 0 no es X -----------------
			if (campos.length > 5 && !campos[0].equals("X"))
			{
			
			
			// With INSERT OR REPLACE, a row that clashes with an existing one on a unique key
			// replaces it instead of failing.
			String SQL="INSERT OR REPLACE INTO RADARES (LATITUD, LONGITUD, TIPO, RUMBO, VEL, ESPECIAL, CARRETERA, LATDST, LONDST)" +
					" VALUES (";
			
			
			// Latitud y longitud se pasan como parametros
			SQL= SQL + "?" + " ," + "?" + ", ";
			// Añadir el campo TIPO
			Boolean Graba = true;
			// In "normal" mode the type codes map as 1→1, 2 and 3→8, 4→3, 5 and 7→2, and 6→12. Any
			// other code is not stored.
			if (Origen.equals("normal"))
			{
				if (campos[2].equals("1"))
				{
					SQL=SQL + "'1'," ;
				}
				else if (campos[2].equals("2"))
				{
					SQL=SQL + "'8'," ;
				}
				else if (campos[2].equals("3"))
				{
					SQL=SQL + "'8'," ;
				}
				else if (campos[2].equals("4"))
				{
					SQL=SQL + "'3'," ;
				}
				else if (campos[2].equals("5"))
				{
					SQL=SQL + "'2'," ;
				}
				else if (campos[2].equals("6"))
				{
					SQL=SQL + "'12'," ;
				}
				else if (campos[2].equals("7"))
				{
					SQL=SQL + "'2'," ;
				}
				else
				{
					Graba=false;
				}
			
			}
			else if (Origen.equals("robser"))
			{
				// In "robser" mode a code is stored only when its filter preference is on. Codes 2
				// and 12 both map to 2 and share the mobile filter.
				if (campos[2].equals("1") && filter_radar_fijo)//Velocidad Fijo
				{
					SQL=SQL + "'1'," ;
				}
				else if (campos[2].equals("2") && filter_radar_movil)//Velocidad Movil
				{
					SQL=SQL + "'2'," ;
				}
				else if (campos[2].equals("4") && filter_radar_tramo)//Velocidad Tramo
				{
					SQL=SQL + "'3'," ;
				}
				else if (campos[2].equals("5") && filter_radar_semaforo)//Semaforo
				{
					SQL=SQL + "'8'," ;
				}
				else if (campos[2].equals("6")&& filter_radar_tunel) //Tunel
				{
					SQL=SQL + "'10'," ;
				}
				else if (campos[2].equals("9")&& filter_punto_negro) //Punto Negro
				{
					SQL=SQL + "'7'," ;
				}
				else if (campos[2].equals("11")&& filter_radar_vel_var) //Velocidad variable
				{
					SQL=SQL + "'15'," ;
				}
				else if (campos[2].equals("12")&& filter_radar_movil) //Velocidad Movil
				{
					SQL=SQL + "'2'," ;
				}				
				else
				{
					Graba=false;
				}

				
			}
			
			// Añadir el campo RUMBO
			
			if (campos[5].equals("0"))
			{
				// A heading of "0" is stored as "360", and other headings are trimmed first. RUMBO
				// and VEL are encrypted with passwords derived from ED using different offsets, so
				// anything reading them back must use the same expressions.
				SQL=SQL + "'" + Encryptit(String.valueOf(ED*3+17),"360") + "'," ;		
			}
			
			else
			{
				SQL=SQL + "'" + Encryptit(String.valueOf(ED*3+17),campos[5].trim()) + "'," ;
			}
					
			//Añadir el campo VEL
			SQL=SQL + "'" + Encryptit(String.valueOf(ED*3+5),campos[3]) + "'" ;
			// Añadir los camposfijos
			SQL=SQL + ",'N','','0','0')";
			
			
			try{
				// The statement is built and its values encrypted even for skipped rows; only
				// Graba decides whether it runs. Latitude and longitude are bound as parameters.
				// The other values are literals, and base64 output has no single quotes to break
				// the quoting.
				if (Graba)
				{
					SystemDB.execSQL(SQL, new Object[] { campos[1], campos[0] });
				}
							
			}
			catch (final Exception e)
			{
				runOnUiThread(new Runnable() { public void run() { Toast.makeText(getBaseContext(), e.getMessage(),
						  Toast.LENGTH_SHORT).show(); } });
			}
			
		}
		}
		
		/**
		 * Returns the base64 form of the Triple DES result under a key derived from Pass. On
		 * failure it shows a toast and returns "", which the row then stores as an empty value.
		 */
		private String Encryptit(String Pass,String texto) {
			String Resultado="";
				
			try{
			
			CryptoBase64 b64 = new CryptoBase64();
				
			CryptoTripleDES tdes = new CryptoTripleDES();
			tdes.DeriveKeyFromPassword(Pass,null,1);
			tdes.encryptText(texto);
			Resultado = b64.encrypt(tdes.getResult());
			}
			catch (final Exception e) {
			
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(getBaseContext(), e.getMessage(),
					  1000).show(); } });
			}
			
			return Resultado;
			}	
}
