/*
 * Clicks rows of the Lista_opciones list and checks what each row starts: a service, a screen, a
 * web link, an Origen extra, or nothing. Each read consumes an entry from the shadow application's
 * queues, so every click is checked before the next. Two tests follow a row into the screen it
 * opens.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class Lista_opcionesTest {
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
	private final Lista_opciones lista = Robolectric.buildActivity(Lista_opciones.class).setup().get();

	private void click(int position) {
		ListView list = lista.getListView();
		// performItemClick needs a row view; the adapter's own view is built for it, and the
		// position is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private String started(boolean service) {
		Intent next = service ? shadowApp.getNextStartedService() : shadowApp.getNextStartedActivity();
		// Short class name for component intents, else the data string, as for a link.
		return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
	}

	@Test
	public void eachRowOpensItsScreenOrService() {
		assertEquals(23, lista.getListAdapter().getCount());
		int[] services = { 0, 3, 4 };
		String[] names = { ".HUDService", ".Downloadservicedb", ".DownloadserviceVoice" };
		// Rows 0, 3 and 4 start services rather than activities.
		for (int i = 0; i < services.length; i++) {
			click(services[i]);
			assertEquals(names[i], started(true));
		}
		click(1);
		assertEquals(".Btconfig", started(false));
		click(2);
		assertEquals(".PuntosUsuario", started(false));
		click(6);
		assertEquals("http://www.help-site.example/help/en/help.php", started(false));
		click(11);
		assertEquals("robser", shadowApp.getNextStartedActivity().getStringExtra("Origen"));
		click(10);
		assertEquals("normal", shadowApp.getNextStartedActivity().getStringExtra("Origen"));
		// Rows 5 and 13 start nothing; both queues must be empty afterwards.
		click(5);
		click(13);
		assertNull(shadowApp.getNextStartedActivity());
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void newsRowShowsTheNewsText() {
		click(9);
		// Building the screen from the intent the row started means it shows what the row asked
		// for.
		novedades news = Robolectric.buildActivity(novedades.class, shadowApp.getNextStartedActivity()).setup().get();
		assertEquals(news.getString(R.string.news), ((TextView) news.findViewById(R.id.Textonovedades)).getText().toString());
	}

	@Test
	public void countryRowLoadsTheFinderPageForThatCountry() {
		click(15);
		// Row 15 must yield the finder page with lan=EN and cty=FR in its query.
		Buscador_radares finder = Robolectric.buildActivity(Buscador_radares.class, shadowApp.getNextStartedActivity()).setup().get();
		String url = shadowOf((android.webkit.WebView) finder.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("https://www.radarfinder.example/finder_f/index.php?id=YOUR_FINDER_ID&lan=EN&cty=FR", url);
	}
}
