/*
 * Shows the options list through Lista_opciones_arrayadapter and turns a tapped row position into
 * a service start, a new screen, the help page in the browser, or the radar finder for one
 * country. Positions without a case, such as 5, 7, 8, 12 and 13, start nothing.
 */
package tsi.apro.alertpro4android;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Locale;

/**
 * The options list. Row positions must match the labels of R.array.lista_opciones and the icons
 * Lista_opciones_arrayadapter picks; rows 14 to 22 are the countries of the radar finder.
 */
public class Lista_opciones extends ListActivity {
	/**
	 * Country codes in row order: position minus 14 indexes this array, so row 14 gives "ES" and
	 * row 22 gives "BR".
	 */
	private static final String[] PAISES = { "ES", "FR", "PT", "AD", "DE", "AT", "CH", "IT", "BR" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new Lista_opciones_arrayadapter(this, getResources().getStringArray(R.array.lista_opciones)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (position) {
		case 0: startService(new Intent(this, HUDService.class)); break;
		case 1: startActivity(new Intent(this, Btconfig.class)); break;
		case 2: startActivity(new Intent(this, PuntosUsuario.class)); break;
		case 3: startService(new Intent(this, Downloadservicedb.class)); break;
		case 4: startService(new Intent(this, DownloadserviceVoice.class)); break;
		case 6:
			String Lang = Locale.getDefault().getLanguage();
			// Spanish and Catalan device languages get the Spanish help page and every other
			// language the English one, so "fr" becomes "en".
			Lang = Lang.equals("es") || Lang.equals("ca") ? "es" : "en";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help-site.example/help/" + Lang + "/help.php")));
			break;
		case 9: startActivity(new Intent(this, novedades.class)); break;
		// Rows 10 and 11 open the same importar screen and differ only in the "Origen" extra:
		// "normal" here, "robser" below.
		case 10: startActivity(new Intent(this, importar.class).putExtra("Origen", "normal")); break;
		case 11: startActivity(new Intent(this, importar.class).putExtra("Origen", "robser")); break;
		default:
			// Every row from 14 picks its country here, so row 16 gives PAISES[2], "PT"; rows
			// below 14 with no case fall through and do nothing.
			if (position >= 14) startActivity(new Intent(this, Buscador_radares.class).putExtra("Pais", PAISES[position - 14]));
		}
	}
}
