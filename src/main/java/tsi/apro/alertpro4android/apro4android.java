package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

/**
 * The app's launcher and its foreground way of alerting: while this screen is open it alerts as
 * Aproservice does, unless the app is set to alert in the background. Started from the launcher it
 * opens the main menu, or setupmode on the first start; a tap on it opens the menu again. It closes
 * on CERRAR_APP.
 */
public class apro4android extends Activity {

	final static String MY_ACTION_CLOSE = "CERRAR_APP";
	private Aproservice.Alerta alerta;
	private File usuarioDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apro4and/User.and");

	private BroadcastReceiver cerrarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("OK".equals(intent.getStringExtra(MY_ACTION_CLOSE))) finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView texto = new TextView(this);
		texto.setText(R.string.app_name);
		texto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Abrir_Menu();
			}
		});
		setContentView(texto);
		Crear_Tabla_Usuarios();
		registerReceiver(cerrarReceiver, new IntentFilter(MY_ACTION_CLOSE));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean primera = !prefs.contains("config_iniciales_background");
		// In background mode Aproservice alone alerts.
		if (!prefs.getBoolean("config_iniciales_background", false)) {
			alerta = new Aproservice.Alerta(this);
			alerta.iniciar();
		}
		if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			if (primera) startActivity(new Intent(getBaseContext(), setupmode.class));
			else Abrir_Menu();
		}
	}

	@Override
	protected void onDestroy() {
		if (alerta != null) alerta.parar();
		unregisterReceiver(cerrarReceiver);
		super.onDestroy();
	}

	private void Abrir_Menu() {
		startActivity(new Intent(getBaseContext(), Lista_opciones_principales.class));
	}

	/** Creates in /apro4and/User.and the DATOS_USUARIO table that the user-point screens read. */
	private void Crear_Tabla_Usuarios() {
		usuarioDB.getParentFile().mkdirs();
		SQLiteDatabase UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
		UserDB.execSQL("CREATE TABLE IF NOT EXISTS DATOS_USUARIO ( ID INTEGER PRIMARY KEY AUTOINCREMENT not null DEFAULT 0, LATITUD numeric(20,2),"
				+ " LONGITUD numeric(20,10), RUMBO smallint NOT NULL DEFAULT 0, CARRETERA varchar(100), PK varchar(10),"
				+ " COMENTARIO varchar(100), FECHA datetime, TIPO varchar(10) DEFAULT 12, LIMITE integer DEFAULT 0)");
		UserDB.close();
	}

	static boolean Comprobar_Conexion1(Context ctx) {
		return Send_Position.Comprobar_Conexion1(ctx);
	}
}
