/*
 * Shows and edits, one at a time, the points a user has saved in the DATOS_USUARIO table of a
 * local SQLite file. It also draws the current point on a map, keeps a voice note per point, and
 * can send the point to a web server. GridCursor holds every row ordered by ID, and its position
 * together with nId and Fecha identifies the point on screen. Each navigation or save first writes
 * the form back into that row with Actualizar_Datos, which re-queries, then moves the cursor and
 * calls Dibujar_Pantalla to refill the form and redraw the map. Deleting points also removes their
 * matching RADARES rows in a second database and their audio files.
 */
package tsi.apro.alertpro4android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Registers itself as the map click listener in refresca_mapa, so each tap on the map runs
 * onMapClick and toggles the form between shown and hidden.
 */
public class PuntosUsuario extends FragmentActivity implements GoogleMap.OnMapClickListener 
{ private static final String TAG = "Puntos de usuario ->";
  private Spinner SpinnerTipo;        // Variable de Spinner con el tipo de aviso
  private Spinner SpinnerLimite;      // Variable de Spinner con los limites de velocidad
  private Button BtnFirst;            // Botón para ir al primer punto
  private Button BtnPrior;            // Botón para ir al anterior punto
  private Button BtnNext;             // Botón para ir al siguiente punto
  private Button BtnLast;             // Botón para ir al último punto
  private Button BtnBorrar;           // Botón para borrar el punto actual
  private Button BtnEnviar;           // Botón para enviar datos al servidor
  private ImageButton BtnPost;        // Botón para guardar los datos del punto actual
  private Button BtnGrabarVoz;        // Botón para grabar notas de voz
  private Button BtnReproducirVoz;    // Botón para reproducir notas de voz
  private Button BtnBorrarVoz;        // Botón para borrar notas de voz
  private LinearLayout l1;            // Linear Layout para los puntos de usuario
  private LinearLayout l2;            // Linear Layout para los puntos de usuario
  private LinearLayout l3;            // Linear Layout para los puntos de usuario 
  private LinearLayout l4;            // Linear Layout para los puntos de usuario
  private TextView LatitudLbl;        // Label de la latitud
  private EditText Latitud;           // Variable para la latitud
  private TextView LongitudLbl;       // Label de la Longutud
  private EditText Longitud;          // Variable para la longitud
  private TextView RumboLbl;          // Label del Rumbo
  private TextView CarreteraLbl;      // Label de la carretera
  private EditText Rumbo;             // Variable para el rumbo
  private TextView   pklbl;           // Label para el PK 
  private EditText   pk;              // Para de datos de PK
  private TextView   recLbl;          // Label con el numero de registro
  private TextView   tipoLbl;         // Label con el texto del tipo de registro
  private TextView   LimiteLbl;       // Label con el texto del limite
  private EditText   Carretera;       // Variable para el nombre de la carretera
  private GoogleMap   mapa;           // Mapa de google Maps
  private SharedPreferences prefs;    // Preferencias de la aplicación
  private Typeface   font1;           // Fuente para los mensajes
  private Cursor     GridCursor;      // Cursor donde estan los datos de usuario
  private SQLiteDatabase UserDB =null;
  private SQLiteDatabase SystemDB =null;
  /**
   * Folder under external storage that holds both database files and the VoiceNote folder; every
   * audio path in this class is built from it.
   */
  private final String RUTA="/apro4and";
  /**
   * Database file with the DATOS_USUARIO table; opened in onCreate and closed in onDestroy.
   */
  private File    usuarioDB =new File(Environment.getExternalStorageDirectory().getAbsolutePath()+RUTA+"/"+"User.and");
  /**
   * Database file with the RADARES table; it is opened and closed inside each Borrar_*_System call
   * rather than kept open.
   */
  private File    ficheroDB =new File(Environment.getExternalStorageDirectory().getAbsolutePath()+RUTA+"/"+"System.tsi");
  /**
   * ID (column 0) of the row on screen, set by Dibujar_Pantalla and 0 when there are no rows; the
   * UPDATE and DELETE statements target this ID, so it must match the row the form shows.
   */
  private int nId=0;
  /**
   * Static, so it is shared by every instance of the activity; the record button flips it to
   * choose between starting and stopping, and startRecording sets it back to false when prepare
   * fails.
   */
  private static Boolean grabando = false;
  /**
   * FECHA (column 7) of the shown row; Borrar_Punto_System deletes the RADARES rows whose FECHA
   * equals it.
   */
  private String Fecha="";
  /**
   * Position, coordinates and snippet text of the map marker, all rebuilt on every refresca_mapa
   * call.
   */
  private LatLng RadarPos=null;
  private Double Lon=0.0;
  private Double Lat=0.0;
  private String Crta="";
  /**
   * Non-null only while a recording is running: startRecording creates it, and stopRecording and
   * onPause stop, release and clear it.
   */
  private MediaRecorder mRecorder =null;
  /**
   * Activity reference kept for dialogs built inside anonymous listeners, where this names the
   * listener instead of the activity.
   */
  private Context context;
/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) 
    { 
      // These window flags let the screen turn on and the activity show over the lock screen.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      context = this;
      font1 = Typeface.createFromAsset(getAssets(), "fonts/franklingothic.ttf");
      super.onCreate(savedInstanceState);
      // Buttons, spinners and layouts are looked up here, while the text fields and labels are
      // looked up in onResume; Dibujar_Pantalla uses both, so it relies on onResume having run.
      setContentView(R.layout.puntosusuario);
      prefs= PreferenceManager.getDefaultSharedPreferences(this);
      SpinnerTipo = (Spinner) findViewById(R.id.Spinner01);
      SpinnerLimite = (Spinner) findViewById(R.id.Spinner02);
      BtnFirst =(Button) findViewById(R.id.BtnFirst);
      BtnPrior =(Button) findViewById(R.id.BtnPrior);
      BtnNext =(Button) findViewById(R.id.BtnNext);
      BtnLast =(Button) findViewById(R.id.BtnLast);
      BtnBorrar =(Button) findViewById(R.id.BtnDeleteRecord);
      BtnEnviar =(Button) findViewById(R.id.BtnSendRecord);
      BtnPost   =(ImageButton) findViewById(R.id.BtnPost);
      BtnGrabarVoz =(Button) findViewById(R.id.BtnVoiceNote);
      BtnReproducirVoz = (Button) findViewById(R.id.BtnVoicePlay);
      BtnBorrarVoz = (Button) findViewById(R.id.BtnVoiceDelete);
      l1=(LinearLayout) findViewById(R.id.pu_LinearLayout01);
      l2=(LinearLayout) findViewById(R.id.pu_LinearLayout02);
      l3=(LinearLayout) findViewById(R.id.pu_LinearLayout03);
      l4=(LinearLayout) findViewById(R.id.pu_LinearLayout04);
      SpinnerTipo.setPromptId(R.string.tipoaviso);
      // Spinner positions map to stored values: for the type spinner, position p stands for TIPO
      // p+1 (see getTipo), and for the limit spinner the positions follow the list in getVel.
      ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this,R.array.pu_lista_tipos_aviso, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      SpinnerTipo.setAdapter(adapter);
      SpinnerLimite.setPromptId(R.string.tipoaviso);
      adapter = ArrayAdapter.createFromResource(this,R.array.valores_limite_vel, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      SpinnerLimite.setAdapter(adapter);
      // Both selection listeners do nothing; the chosen values are read only when Actualizar_Datos
      // or Envia_Posicion run.
      SpinnerLimite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
      { @Override
        public void onItemSelected(AdapterView<?> parent, View selectedItemView,int position, long id) 
         { }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) 
        { }
      }
      );
      SpinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
       { @Override
         public void onItemSelected(AdapterView<?> parent, View selectedItemView,int position, long id) 
         { }
         @Override
         public void onNothingSelected(AdapterView<?> arg0) 
         { }
       }
      );            
      // Opens or creates the user database and loads every row ordered by ID; the cursor stays
      // before the first row until onResume moves it.
      UserDB=SQLiteDatabase.openOrCreateDatabase(usuarioDB,null);
      GridCursor =UserDB.rawQuery("SELECT * FROM DATOS_USUARIO ORDER BY ID",null);
      
      // Every navigation button saves the form into the current row first, because
      // Actualizar_Datos writes to the row with ID nId, which stops matching the form once the
      // cursor moves.
      BtnFirst.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { Actualizar_Datos();
          if (GridCursor.moveToFirst())
          { Dibujar_Pantalla(); }
        }
      });
      BtnPrior.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { Actualizar_Datos();
          // At the start, moveToPrevious leaves the cursor before the first row, so it is moved
          // back to the first row without a redraw; the screen still shows that row.
          if (GridCursor.moveToPrevious())
          { Dibujar_Pantalla(); }
          else
          { GridCursor.moveToFirst(); }
        }
      });
      BtnNext.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { Actualizar_Datos();
          // Likewise, past the end the cursor is put back on the last row, which is the one
          // already shown.
          if (GridCursor.moveToNext())
          { Dibujar_Pantalla(); }
          else
          { GridCursor.moveToLast(); }
        }
      });
      BtnLast.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { Actualizar_Datos();
         
          if (GridCursor.moveToLast())
          { Dibujar_Pantalla(); }
        }
      });
      BtnBorrar.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { Borrar_Registro();
        }
      });
      
      
      // Sending, recording, playing and deleting audio all need a valid current row: at least one
      // row and a position not before the first.
      BtnEnviar.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { if (GridCursor.getCount()>0 && GridCursor.getPosition()>-1)
          { Enviar_Datos_Dlg(); }
        }
      });
      
      // Saves the form and then redraws it, so the screen shows the values as they were stored,
      // with the type and limit read back from the row.
      BtnPost.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { Actualizar_Datos();
          Dibujar_Pantalla();
        }
      });
      
      BtnGrabarVoz.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { if (GridCursor.getCount()>0 && GridCursor.getPosition()>-1)
          { int id = GridCursor.getInt(0);  
            // A second tap stops the recording; the redraw after starting updates the voice
            // buttons from whether the file for this ID exists.
            if (grabando)
            { grabando=false;
              stopRecording();
            }
            else
            { grabando=true;
              startRecording(id);
              Dibujar_Pantalla();
            }            
          }
        }
      });

      BtnReproducirVoz.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { if (GridCursor.getCount()>0 && GridCursor.getPosition()>-1)
          { final int id = GridCursor.getInt(0);
            Play_Nota(id);
          }
        }
      });
       
      BtnBorrarVoz.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View v) 
        { if (GridCursor.getCount()>0 && GridCursor.getPosition()>-1)
          { final int id = GridCursor.getInt(0);      
            // Asks for confirmation and redraws only when the file was actually deleted, which
            // hides the play and delete buttons.
            AlertDialog.Builder builder=new AlertDialog.Builder(context);
            builder.setTitle(R.string.pu_borrar);
            builder.setIcon(android.R.drawable.ic_delete);
            builder.setMessage(R.string.pu_seguro);
            builder.setPositiveButton(R.string.pu_aceptar,new DialogInterface.OnClickListener() 
            { @Override
              public void onClick(DialogInterface dialog, int which)
              { if (DeleteFilename(id))
                { Dibujar_Pantalla(); 
                }
               }
             });
            builder.setNegativeButton(R.string.pu_cancelar,null);
            builder.show();
          }
        }
      }); 
     }
    //Principio Audio
    public void  startRecording(int ID) 
    { if ( mRecorder == null)
      { mRecorder = new MediaRecorder();
        // Records from the microphone into VoiceNote/<ID>.mp3 under RUTA; for ID 7 that is
        // .../apro4and/VoiceNote/7.mp3. MediaRecorder needs this order, source then format then
        // encoder and file, before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mRecorder.setOutputFile(getFilename(ID));
        try 
        { mRecorder.prepare(); } 
        catch (IOException e) 
        { e.printStackTrace();
          // On a failed prepare the recorder is released and the flag reset, so the next tap tries
          // to record again.
          mRecorder.release();
          mRecorder = null;
          grabando = false;
          return;
        }
        mRecorder.start();
        // The pause icon marks a recording in progress; stopRecording and onPause put the speak
        // icon back.
        BtnGrabarVoz.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0);
      }
     }
    
    /**
     * Does nothing when no recording runs; otherwise it stops and releases the recorder so the
     * file is finished.
     */
    public void stopRecording() 
    { if (mRecorder != null)
      { mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        BtnGrabarVoz.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_btn_speak_now, 0, 0, 0);
      }
     } 
    //Sacar el nombre del fichero de audio
    private String getFilename(int ID) 
    {     
	      // Creates the VoiceNote folder when it is missing, so startRecording can write into it.
	      String filepath = new File( Environment.getExternalStorageDirectory().getAbsolutePath()+RUTA, "VoiceNote" ).toString();   
	      File file = new File( filepath );
	      if( !file.exists() ) 
        { file.mkdirs();
		      }
	      // For ID 12 this returns <external storage>/apro4and/VoiceNote/12.mp3; DeleteFilename,
	      // CheckFilename and Play_Nota build the same path by hand, so all four must change
	      // together.
	      return( file.getAbsolutePath() + "/" + String.valueOf(ID) +".mp3" ) ;
    }
    //Borrar Fichero de audio
    private Boolean DeleteFilename(int ID) 
    {     
	      // Returns true only when the file existed and File.delete succeeded; a missing file
	      // gives false.
	      String s = Environment.getExternalStorageDirectory().getAbsolutePath()+RUTA+"/"+"VoiceNote"+"/"+String.valueOf(ID)+".mp3";   
	      final boolean recordExists = (new File(s)).exists();
        if (recordExists) 
    	  {
	        File f = new File(s);
	        if(f.delete()) return (true);
    	  }
	      return false;
    }
    //Comprobar si existe el fichero de audio
    private Boolean CheckFilename(int ID) 
    {     
	      // True when the audio file for this ID exists; Dibujar_Pantalla uses it to show or hide
	      // the play and delete buttons.
	      String s = Environment.getExternalStorageDirectory().getAbsolutePath()+RUTA+"/"+"VoiceNote"+"/"+String.valueOf(ID)+".mp3";   
	      final boolean recordExists = (new File(s)).exists();
        	
  		  if(recordExists) 
  		  {          
  			  return(true);
  		  }
  		return false;
    }
  
    
    //Reproducir audio
    private void Play_Nota(int ID)
    { MediaPlayer mp = new MediaPlayer();
      // Each call makes its own MediaPlayer; when the file is missing nothing is played, and any
      // exception from setDataSource, prepare or start is dropped.
      String s = Environment.getExternalStorageDirectory().getAbsolutePath()+RUTA+"/"+"VoiceNote"+"/"+String.valueOf(ID)+".mp3";   
	  final boolean recordExists = (new File(s)).exists();
	  if(recordExists)
	  { try 
	    { mp.setDataSource(s);
	      mp.prepare();
	      mp.start();
	    } 
        catch (IllegalArgumentException e) 
        { } 
        catch (IllegalStateException e) 
        { } 
        catch (IOException e) 
        { } 
        catch (Exception e)
        { }
	    // Suelta el reproductor cuando termine la reproducción
	    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	    { public void onCompletion(MediaPlayer m) { m.release(); } });
       }
     }
    
    //Fin Audio
    
    public void onConfigurationChanged(Configuration newConfig) 
    { super.onConfigurationChanged(newConfig);
      // Reloads the layout for the new configuration.
      setContentView(R.layout.puntosusuario);
     
     }
    
  /**
   * Item IDs come from onCreateOptionsMenu: 1 delete all, 2 send, 3 external map, 4 new point, 5
   * delete current point, 999 close. Only 999 returns true; the others break out and return false.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) 
    { switch (item.getItemId()) 
      { case 1://Borrado total de los registros de usuario
             { AlertDialog.Builder builder=new AlertDialog.Builder(this);
               builder.setTitle(R.string.pu_borrartodo);
               builder.setIcon(android.R.drawable.ic_delete);
               builder.setMessage(R.string.pu_seguro);
               builder.setPositiveButton(R.string.pu_aceptar,new DialogInterface.OnClickListener() 
               { public void onClick(DialogInterface dialog, int which)
                 { Borrar_Todo();
                  }
                });
                builder.setNegativeButton(R.string.pu_cancelar,null);
                builder.show();
              }
             break;
        // Same guard as the send button: it needs at least one row and a current row.
        case 2: if (GridCursor.getCount()>0 && GridCursor.getPosition()>-1)
                { Enviar_Datos_Dlg(); }
               break;
        case 3: Ver_Mapa();
                break;
        case 4:// Insertar una nueva localizacion en la base de datos
               Insertar_localizacion();
                break;
        case 5:
        	    Borrar_Registro();
        	    break;
        case  999:finish();
               return true;
      }
    return false;
    }

    /**
     * Confirms before calling Borrar_localizacion, which deletes the row with ID nId.
     */
    private void Borrar_Registro()
    { AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      builder1.setTitle(R.string.pu_borrar);
      builder1.setIcon(android.R.drawable.ic_menu_delete);
      builder1.setMessage(R.string.pu_seguro);
      builder1.setPositiveButton(R.string.pu_aceptar,new DialogInterface.OnClickListener() 
      { public void onClick(DialogInterface dialog, int which) 
        { Borrar_localizacion();
        
          
        }
       });
       builder1.setNegativeButton(R.string.pu_cancelar,null);
       builder1.show();
    }
    
    /**
     * Confirms before Enviar_Datos starts the upload.
     */
    private void Enviar_Datos_Dlg()
    { AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      builder1.setTitle(R.string.pu_send_location_dlg);
      builder1.setIcon(android.R.drawable.ic_dialog_map);
      builder1.setMessage(R.string.pu_send_confirm_dlg);
      builder1.setPositiveButton(R.string.pu_aceptar,new DialogInterface.OnClickListener() 
      { public void onClick(DialogInterface dialog, int which) 
        { Enviar_Datos();
        }
       });
       builder1.setNegativeButton(R.string.pu_cancelar,null);
       builder1.show();
      }

    @Override
  public boolean onCreateOptionsMenu(Menu menu) 
    { super.onCreateOptionsMenu(menu);
      Log.e(TAG,"onCreateOptionsMenu");
      // The third argument is the sort order, so the items with 9 and 10 (new point, delete point)
      // come before those with 100 and 999.
      menu.add(0,1,100,getString(R.string.pu_borrartodomenu)).setIcon(R.drawable.ic_delete);
      menu.add(0,2,100,getString(R.string.pu_enviarhostmenu)).setIcon(android.R.drawable.ic_menu_send);
      menu.add(0,4,9,getString(R.string.pu_nuevalocalizacionmenu)).setIcon(android.R.drawable.ic_input_add);
      menu.add(0,5,10,getString(R.string.pu_borrarlocmenu)).setIcon(android.R.drawable.ic_menu_delete);;
      menu.add(0,3,100,"Google Maps").setIcon(android.R.drawable.ic_menu_mapmode);
      menu.add(0,999,999,getString(R.string.pu_volver)).setIcon(android.R.drawable.ic_menu_revert);
      return true;
    }
    @Override
  public boolean onMenuOpened(int featureId, Menu menu) 
    { Log.e(TAG,"onMenuOpened");
      return super.onMenuOpened(featureId, menu);
    }
    protected void onDestroy() 
    { super.onDestroy();
      // Saves the form into the current row before closing the database; any exception in either
      // step is dropped.
      try
      { Actualizar_Datos();
        UserDB.close();
      } catch (Exception e){}
    }
  @Override
  protected void onPause() 
    { super.onPause();
      // Stops and releases a running recorder when the activity leaves the foreground, so the
      // microphone and the file are freed.
      if ( mRecorder != null)
      { mRecorder.stop();
      	mRecorder.release();
      	mRecorder = null;
        BtnGrabarVoz.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_btn_speak_now, 0, 0, 0);
      }
    }
  
  @Override
  protected void onResume() 
    { super.onResume();
      // Text fields and labels are looked up on each resume; Dibujar_Pantalla and Actualizar_Datos
      // depend on them.
      LatitudLbl=(TextView) findViewById(R.id.latitudLbl);
      LongitudLbl=(TextView) findViewById(R.id.longitudlbl);
      RumboLbl=(TextView) findViewById(R.id.rumbolbl);
      CarreteraLbl=(TextView) findViewById(R.id.carreteralbl);
      pklbl=(TextView) findViewById(R.id.pklbl);
      tipoLbl=(TextView) findViewById(R.id.tipolbl);
      LimiteLbl=(TextView) findViewById(R.id.limitelbl);
      recLbl =(TextView) findViewById(R.id.reclbl);
      Latitud =(EditText) findViewById(R.id.latituduser);
      Longitud =(EditText) findViewById(R.id.longitud);
      Rumbo =(EditText) findViewById(R.id.rumbo);
      Carretera =(EditText) findViewById(R.id.carretera);
      Log.e(TAG,"onResume");
      pk =(EditText) findViewById(R.id.pk);
      Log.e(TAG,"onResume 1");
      LatitudLbl.setText(R.string.pu_latitud);
      LongitudLbl.setText(R.string.pu_longitud);
      RumboLbl.setText(R.string.pu_rumbo);
      CarreteraLbl.setText(R.string.pu_carretera);
      pklbl.setText(R.string.pu_pk);
      tipoLbl.setText(R.string.pu_tipo);
      LimiteLbl.setText(R.string.pu_limite);
      // Orientation comes from preferences: "P" portrait, "L" landscape, and any other value
      // follows the sensor; with no stored value it defaults to "P".
      String Orientacion =prefs.getString("config_orientacion_vh", "P");
      if (Orientacion.equals("P"))
      { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
      else if (Orientacion.equals("L"))
      { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
      else
      { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); }
      
      //Comprobar si hay datos que mostrar
      if (GridCursor.moveToFirst())
      { Dibujar_Pantalla(); }

      
}
  
    /**
     * Unparsable latitude or longitude text becomes 0.0, so an empty form centers the map on 0,0.
     */
    private void refresca_mapa()
    { try{Lat=Double.valueOf(Latitud.getText().toString());}catch(Exception e)
       {Lat = 0.0;}
		  try{Lon=Double.valueOf(Longitud.getText().toString());}catch(Exception e)
		   {Lon = 0.0;}

       try{Crta=  Carretera.getText().toString();}catch(Exception e)
       {Crta="- - -";;}
	     // The snippet is the road text with the PK column appended directly, so road N-1 with PK
	     // 25 reads N-125; on an error it becomes - - -.
	     try{Crta= Crta+GridCursor.getString(GridCursor.getColumnIndex("PK"));}catch(Exception e)
	      {Crta="- - -";}
		   RadarPos=new LatLng(Lat, Lon);
       //Vamos a dibujar la posicion del punto en el mapa
       mapa = ((SupportMapFragment) getSupportFragmentManager()
         .findFragmentById(R.id.map)).getMap();
       // The map fragment is fetched on every redraw; the camera centers on the point at zoom 12,
       // and clear removes the previous marker and circle before new ones are added.
       mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
       mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(RadarPos, 12));
       mapa.setMyLocationEnabled(true);
       mapa.getUiSettings().setZoomControlsEnabled(true);
       mapa.getUiSettings().setCompassEnabled(false);
 		   mapa.clear();
	     // The marker title is the type spinner's text and its icon comes from the row's TIPO; it
	     // is anchored at its center so the icon sits on the point.
	     mapa.addMarker(new MarkerOptions().position(RadarPos).title(SpinnerTipo.getSelectedItem().toString()).snippet(Crta).icon(BitmapDescriptorFactory.fromResource(Tipo_to_Icon())).anchor(0.5f, 0.5f));
		   // Circle with a radius of 10000 meters (10 km) around the point.
		   mapa.addCircle(new CircleOptions().center(RadarPos).radius(10000).strokeColor(Color.BLACK).strokeWidth(2));
		   // Because the listener is set here, map taps take effect only after the first redraw.
		   mapa.setOnMapClickListener(this);
		   //*Fin de dibujo de mapa*/
    }

    /**
     * Maps the TIPO column of the current row to a marker drawable; values outside 1 to 17, and
     * any error reading the column such as an empty cursor, give the first icon.
     */
    private int Tipo_to_Icon()
    { int rawId = R.drawable.gm_tipo1;
      try {
		  switch (GridCursor.getInt(GridCursor.getColumnIndex("TIPO")))
		  { case 1:rawId = R.drawable.gm_tipo1;break;
		    case 2:rawId = R.drawable.gm_tipo2;break;
		    case 3:rawId = R.drawable.gm_tipo3;break;
		    case 4:rawId = R.drawable.gm_tipo4;break;
		    case 5:rawId = R.drawable.gm_tipo5;break;
		    case 6:rawId = R.drawable.gm_tipo6;break;
		    case 7:rawId = R.drawable.gm_tipo7;break;
		    case 8:rawId = R.drawable.gm_tipo8;break;
		    case 9:rawId = R.drawable.gm_tipo9;break;
		    case 10:rawId = R.drawable.gm_tipo10;break;
		    case 11:rawId = R.drawable.gm_tipo11;break;
		    case 12:rawId = R.drawable.gm_tipo111;break;
		    case 13:rawId = R.drawable.gm_tipo13;break;
		    case 14:rawId = R.drawable.gm_tipo14;break;
		    case 15:rawId = R.drawable.gm_tipo15;break;
		    case 16:rawId = R.drawable.gm_tipo16;break;
		    case 17:rawId = R.drawable.gm_tipo17;break;
		    default:rawId = R.drawable.gm_tipo1;
		  }
      }catch (Exception e){}
      return rawId;
    }
    protected void onStart() 
    { super.onStart(); }
    
    protected void onStop() 
    { super.onStop(); }

   /**
    * Fills the form from the current cursor row, reading columns by position: 0 ID, 1 latitude, 2
    * longitude, 3 heading, 4 road, 5 PK, 7 date, 8 type, 9 limit. The table's column order must
    * stay in this layout, and when the count is not zero the cursor must be on a row.
    */
   private void Dibujar_Pantalla()
   { int j=GridCursor.getCount();
     if (j!=0)
     { recLbl.setText("("+String.valueOf(GridCursor.getPosition()+1)+"/"+String.valueOf(GridCursor.getCount())+")");
       nId = GridCursor.getInt(0);
       Latitud.setText(String.valueOf(GridCursor.getDouble(1)));
       Longitud.setText(String.valueOf(GridCursor.getDouble(2)));
       Rumbo.setText(String.valueOf(GridCursor.getInt(3)));
       Carretera.setText(GridCursor.getString(4));
       pk.setText(GridCursor.getString(5));
       Fecha = GridCursor.getString(7);
       // TIPO is stored as text counting from 1, and the spinner position is TIPO minus 1, so TIPO
       // 3 selects position 2; unparsable text leaves position 0.
       int i=0;
       try
       { i=Integer.parseInt(GridCursor.getString(8))-1;
       } catch (Exception e){}
       try{ SpinnerTipo.setSelection(i); }catch (Exception e){ SpinnerTipo.setSelection(0); }
  
       // Converts the stored limit to its spinner position, the inverse of getVel: 0 goes to 0, 5
       // to 80 in steps of 5 go to positions 1 to 16, then 90 to 180 in steps of 10 go to 17 to
       // 26. A value with no case, such as 85, leaves the spinner where it was.
       switch (GridCursor.getInt(9))
       { case 0:SpinnerLimite.setSelection(0);break;
         case 5:SpinnerLimite.setSelection(1);break;
         case 10:SpinnerLimite.setSelection(2);break;
         case 15:SpinnerLimite.setSelection(3);break;
         case 20:SpinnerLimite.setSelection(4);break;
         case 25:SpinnerLimite.setSelection(5);break;
         case 30:SpinnerLimite.setSelection(6);break;
         case 35:SpinnerLimite.setSelection(7);break;
         case 40:SpinnerLimite.setSelection(8);break;
         case 45:SpinnerLimite.setSelection(9);break;
         case 50:SpinnerLimite.setSelection(10);break;
         case 55:SpinnerLimite.setSelection(11);break;
         case 60:SpinnerLimite.setSelection(12);break;
         case 65:SpinnerLimite.setSelection(13);break;
         case 70:SpinnerLimite.setSelection(14);break;
         case 75:SpinnerLimite.setSelection(15);break;
         case 80:SpinnerLimite.setSelection(16);break;
         case 90:SpinnerLimite.setSelection(17);break;
         case 100:SpinnerLimite.setSelection(18);break;
		     case 110:SpinnerLimite.setSelection(19);break;
		     case 120:SpinnerLimite.setSelection(20);break;
		     case 130:SpinnerLimite.setSelection(21);break;
		     case 140:SpinnerLimite.setSelection(22);break;
		     case 150:SpinnerLimite.setSelection(23);break;
		     case 160:SpinnerLimite.setSelection(24);break;
		     case 170:SpinnerLimite.setSelection(25);break;
		     case 180:SpinnerLimite.setSelection(26);break;
       }
       //Ponerlo invisible si no hay las notas de voz
       if (CheckFilename(nId))
	     { BtnBorrarVoz.setVisibility(Button.VISIBLE);
	       BtnGrabarVoz.setVisibility(Button.VISIBLE);
	       BtnReproducirVoz.setVisibility(Button.VISIBLE);
	     }
	     else
	     { BtnBorrarVoz.setVisibility(Button.INVISIBLE);
	       // Without an audio file, only the record button stays visible.
	       BtnGrabarVoz.setVisibility(Button.VISIBLE);
	       BtnReproducirVoz.setVisibility(Button.INVISIBLE);
	     }
       
     }
     else
     { Latitud.setText("");
       // With no rows, the form is emptied, nId becomes 0 and all three voice buttons are hidden,
       // so no audio can be attached.
       Longitud.setText("");
       Rumbo.setText("");
       Carretera.setText("");
       pk.setText("");
       SpinnerLimite.setSelection(0);
       SpinnerTipo.setSelection(0);
       nId=0;
       recLbl.setText("(0/0)");
       BtnBorrarVoz.setVisibility(Button.INVISIBLE);
       BtnGrabarVoz.setVisibility(Button.INVISIBLE);
       BtnReproducirVoz.setVisibility(Button.INVISIBLE);
     }
     
     // The map is redrawn in both cases; with an empty form it centers on 0,0.
     refresca_mapa();
     
   }  
   /**
    * Writes the form into the row with ID nId, then re-queries because the existing cursor does
    * not show the update, and returns to the same position. It does nothing when there are no
    * rows. TIPO and LIMITE go through getTipo and getVel, so the spinner positions round-trip with
    * Dibujar_Pantalla.
    */
   private void Actualizar_Datos()
   { int j=GridCursor.getCount();
     if (j!=0)
     { String SQLString="UPDATE DATOS_USUARIO";
       SQLString=SQLString+" SET LATITUD=?, LONGITUD=?, RUMBO=?, CARRETERA=?, PK=?, TIPO=?, LIMITE=?";
       SQLString=SQLString+" WHERE ID="+String.valueOf(nId);
       UserDB.execSQL(SQLString, new Object[]{Latitud.getText().toString(), Longitud.getText().toString(), Rumbo.getText().toString(),
         Carretera.getText().toString(), pk.getText().toString(), getTipo(SpinnerTipo.getSelectedItemPosition()), getVel(SpinnerLimite.getSelectedItemPosition())});
       int i=GridCursor.getPosition();
       GridCursor =UserDB.rawQuery("SELECT * FROM DATOS_USUARIO ORDER BY ID",null);
       GridCursor.moveToPosition(i);          
     }
   }
  
    
    /**
     * Turns a limit spinner position into limit text; position 17 gives 90, and positions outside
     * 0 to 26 give 0.
     */
    private String getVel(int pos) 
    { String Resu="0";
      switch(pos)
      { case 0:Resu="0";break;
        case 1:Resu="5";break;
        case 2:Resu="10";break;
        case 3:Resu="15";break;
        case 4:Resu="20";break;
        case 5:Resu="25";break;
        case 6:Resu="30";break;
        case 7:Resu="35";break;
        case 8:Resu="40";break;
        case 9:Resu="45";break;
        case 10:Resu="50";break;
        case 11:Resu="55";break;
        case 12:Resu="60";break;
        case 13:Resu="65";break;
        case 14:Resu="70";break;
        case 15:Resu="75";break;
        case 16:Resu="80";break;
        case 17:Resu="90";break;
        case 18:Resu="100";break;
		    case 19:Resu="110";break;
		    case 20:Resu="120";break;
		    case 21:Resu="130";break;
		    case 22:Resu="140";break;
		    case 23:Resu="150";break;
		    case 24:Resu="160";break;
		    case 25:Resu="170";break;
		    case 26:Resu="180";break;
      }
      return Resu;
    }
    
    /**
     * Turns a type spinner position into one-based TIPO text: position 0 gives 1.
     */
    private String getTipo(int Pos)
    { int Resu=Pos+1;
      String fres="1";
      try
      { fres =String.valueOf(Resu); } catch (Exception e){}
      return fres;

    }
    /**
     * Opens the shown coordinates in an external map viewer at zoom 17 through a view intent.
     */
    private void Ver_Mapa()
    { Intent appIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+Latitud.getText()+",+"+Longitud.getText()+"&iwloc=A&hl=es&z=17"));
      startActivityForResult(appIntent, 0);
     }
    
    /**
     * Clears every user row and the TIPO 12 rows of RADARES, then re-queries. The new cursor is
     * empty, so Dibujar_Pantalla takes its no-rows branch and empties the form.
     */
    private void Borrar_Todo() 
	{ String SQLString ="DELETE FROM DATOS_USUARIO";
  	  UserDB.execSQL(SQLString);
  	  //Borrado de los registros del sistema
	  Borrar_Datos_System();
	  int i=GridCursor.getPosition();
	  GridCursor =UserDB.rawQuery("SELECT * FROM DATOS_USUARIO ORDER BY ID",null);
  	  GridCursor.moveToPosition(i);
  	  Latitud.setText("");
  	  Longitud.setText("");
  	  Rumbo.setText("");
  	  Carretera.setText("");
  	  pk.setText("");
  	  nId=0;
  	  recLbl.setText("(0/0)");
  	  Dibujar_Pantalla();
  	  Toast.makeText(getBaseContext(),R.string.pu_borradoOK,Toast.LENGTH_LONG).show();
	}

    /**
     * Opens the System database only for this delete and closes it in finally; a failing statement
     * shows its message in a toast.
     */
    private void Borrar_Datos_System()
    { SystemDB=SQLiteDatabase.openOrCreateDatabase(ficheroDB,null);
      String SQLString="";
      SQLString="DELETE FROM RADARES WHERE TIPO=12";
      try{ SystemDB.execSQL(SQLString);
       }catch(Exception ex){Toast.makeText(getBaseContext(),ex.getMessage(),Toast.LENGTH_LONG).show();}
       finally { SystemDB.close(); }
      }
    
    /**
     * Deletes the TIPO 12 RADARES rows whose FECHA equals Fecha, the date of the row last drawn,
     * closing the database in finally.
     */
    private void Borrar_Punto_System(String Lat,String Lon)
    { SystemDB=SQLiteDatabase.openOrCreateDatabase(ficheroDB,null);
      String SQLString="";
      try{ SQLString="DELETE FROM RADARES WHERE TIPO=12 AND FECHA=?"; } catch (Exception e)
      { Toast.makeText(getBaseContext(),e.getMessage(),Toast.LENGTH_LONG).show();}
      try{ SystemDB.execSQL(SQLString, new Object[]{Fecha});
       }catch(Exception ex){Toast.makeText(getBaseContext(),ex.getMessage(),Toast.LENGTH_LONG).show();}
       finally { SystemDB.close(); }
      }

    
    /**
     * Saves the current form, inserts a row with zero latitude, longitude and heading, and shows
     * the last row by ID, which is the new row when its ID is the highest.
     */
    private void Insertar_localizacion()
    { Actualizar_Datos();
      String SQLString="INSERT INTO DATOS_USUARIO (LATITUD, LONGITUD, RUMBO) VALUES (0,0,0)";
      UserDB.execSQL(SQLString);
      GridCursor =UserDB.rawQuery("SELECT * FROM DATOS_USUARIO ORDER BY ID",null);
      GridCursor.moveToLast();
      Dibujar_Pantalla();
    }
    
    /**
     * Order matters: the row with ID nId is deleted and the cursor moved before the redraw, while
     * Fecha and nId still hold the deleted row's values for the RADARES delete and the audio file
     * delete. Dibujar_Pantalla then shows the first remaining row, or the empty form.
     */
    private void Borrar_localizacion()
    { String SQLString ="DELETE FROM DATOS_USUARIO WHERE ID="+String.valueOf(nId);
      UserDB.execSQL(SQLString);
      GridCursor =UserDB.rawQuery("SELECT * FROM DATOS_USUARIO ORDER BY ID",null);
      GridCursor.moveToFirst();
      //Borrar los datos del punto de la base de datos "System"
      Borrar_Punto_System(Latitud.getText().toString(),Longitud.getText().toString());
      DeleteFilename(nId);
      Dibujar_Pantalla();
    }

    /**
     * Passes the heading from column 3; any exception while starting the send shows an error
     * toast.
     */
    public void Enviar_Datos()
    { try
     { EnviarPosicion(GridCursor.getInt(3));
     } catch (Exception e)
      { Toast.makeText(getBaseContext(),"Error, try again!",1000).show();}
    }
  
    @SuppressWarnings("deprecation")
  private void EnviarPosicion(Integer rumbo) throws Exception 
    { Actualizar_Datos();
      Log.e(TAG,"PADOOOOO");
      final ProgressDialog progressDialog = new ProgressDialog(this);
      // With a connection, a spinner dialog that cannot be cancelled stays up while a background
      // thread waits one second, reads the heading field and sends the point. The dialog is
      // dismissed after the send whether it succeeded or threw. Without a connection, an alert is
      // shown and nothing is sent.
      if(apro4android.Comprobar_Conexion1(getBaseContext()))
      { progressDialog.setTitle(R.string.pu_espere_un_momento);
        progressDialog.setMessage(getString(R.string.pu_enviando_datos));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread()
        { @SuppressWarnings("static-access")
          public void run()
          { try 
            { sleep(1000);
              Integer rumboActual=Integer.valueOf(Rumbo.getText().toString());
              Log.e(TAG,"PASO 222....");
              Envia_Posicion(rumboActual);
            } catch (Exception e) { }
            progressDialog.dismiss();
          }
        }.start();
      }
      else
      { AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.pu_atencion);
        builder1.setIcon(R.drawable.atencion);
        builder1.setMessage(R.string.pu_fallo_conexion_internet);
        builder1.setPositiveButton(getString(R.string.pu_aceptar),new DialogInterface.OnClickListener() 
        { public void onClick(DialogInterface dialog, int which) { } });
        builder1.show();
       }
      }
    /*Envío de la posición al servidor*/
    private void Envia_Posicion(Integer rumbo) 
    { HttpURLConnection c;
	    try 
	    { PackageManager pm = getPackageManager();
        // Device identifier for the id parameter: the telephony device ID on devices with
        // telephony, or noIMEI when reading it throws; devices without telephony send the board
        // name with a prefix.
        boolean hasTel = pm.hasSystemFeature("android.hardware.telephony");
        String Imei;
        if (hasTel)
        { TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
          Imei="noIMEI";
          try{ Imei=tm.getDeviceId(); } catch (Exception e){}
        }
        else
        { Imei="Tblt:"+Build.BOARD; }
		    Date fecha=new Date();
		    java.sql.Date fechaSQL=new java.sql.Date(fecha.getTime());
		    java.sql.Time timeSQL=new java.sql.Time(fecha.getTime());
		    // Timestamp made of the date text, an encoded space, then the time text, in the form
		    // yyyy-mm-dd%20hh:mm:ss.
		    String LocalHora=String.valueOf(fechaSQL)+"%20"+String.valueOf(timeSQL);
	      String URLString="http://www.server.example/aproserver/insertdata1.php?id=";
	      // The query string carries id, coordinates, heading, a fixed ip, timestamp, type and
	      // limit; type and limit go through getTipo and getVel exactly as when saving.
	      URLString=URLString+Imei+"&lat="+Latitud.getText()+"&lon="+Longitud.getText()+"&rbo="+Rumbo.getText();
	      URLString=URLString+"&ip=0.0.0.0&fecha="+LocalHora.trim();
	      URLString=URLString+"&tipo="+getTipo(SpinnerTipo.getSelectedItemPosition())+"&limite="+getVel(SpinnerLimite.getSelectedItemPosition());
		    URL url = new URL(URLString);
		    c=(HttpURLConnection) url.openConnection();
		    c.setRequestMethod("GET");
		    // Read timeout of 240000 ms, which is four minutes.
		    c.setReadTimeout(60000*4);
		    c.connect();
		    int response = c.getResponseCode();
        // Only an HTTP 200 reply is read, line by line, before the connection is closed; any
        // exception anywhere ends the send without a message.
        if (response == HttpURLConnection.HTTP_OK) 
        { BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()));
          String line;
          StringBuilder sb = new StringBuilder();
          while ((line = rd.readLine()) != null) 
          { sb.append(line + '\n');/*Datos devueltos por el servidor*/ }
          String DatosDevueltos = sb.toString();
          c.disconnect();
         }
	    } catch (Exception e)
	    {}
    }
  @Override
  public void onMapClick(LatLng arg0)
   { Log.e(TAG,"Pulse sobre el mapa");
     // Toggles the form: when l1 is visible it hides l1, l2, l4 and every label, field and
     // spinner; otherwise it shows them all again. l3 keeps its visibility either way.
     if (l1.getVisibility()==LinearLayout.VISIBLE)
     { l1.setVisibility(LinearLayout.GONE);
       l2.setVisibility(LinearLayout.GONE);
       l4.setVisibility(LinearLayout.GONE);
       LatitudLbl.setVisibility(TextView.GONE);
       Latitud.setVisibility(EditText.GONE);
       LongitudLbl.setVisibility(TextView.GONE);
       Longitud.setVisibility(EditText.GONE);
       RumboLbl.setVisibility(TextView.GONE);
       Rumbo.setVisibility(EditText.GONE);
       LimiteLbl.setVisibility(TextView.GONE);
       SpinnerLimite.setVisibility(Spinner.GONE);
       CarreteraLbl.setVisibility(TextView.GONE);
       Carretera.setVisibility(EditText.GONE);
       pklbl.setVisibility(TextView.GONE);
       pk.setVisibility(EditText.GONE);
       tipoLbl.setVisibility(TextView.GONE);
       SpinnerTipo.setVisibility(Spinner.GONE);
     }
     else
     { l1.setVisibility(LinearLayout.VISIBLE);
       l2.setVisibility(LinearLayout.VISIBLE);
       l4.setVisibility(LinearLayout.VISIBLE);
       LatitudLbl.setVisibility(TextView.VISIBLE);
       Latitud.setVisibility(EditText.VISIBLE);
       LongitudLbl.setVisibility(TextView.VISIBLE);
       Longitud.setVisibility(EditText.VISIBLE);
       RumboLbl.setVisibility(TextView.VISIBLE);
       Rumbo.setVisibility(EditText.VISIBLE);
       LimiteLbl.setVisibility(TextView.VISIBLE);
       SpinnerLimite.setVisibility(Spinner.VISIBLE);
       CarreteraLbl.setVisibility(TextView.VISIBLE);
       Carretera.setVisibility(EditText.VISIBLE);
       pklbl.setVisibility(TextView.VISIBLE);
       pk.setVisibility(EditText.VISIBLE);
       tipoLbl.setVisibility(TextView.VISIBLE);
       SpinnerTipo.setVisibility(Spinner.VISIBLE);
     }
  }
    
}
