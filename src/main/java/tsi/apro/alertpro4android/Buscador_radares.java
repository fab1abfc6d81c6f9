/*
 * Shows a search web page in a WebView, built from a two-letter language code taken from the
 * device locale and a country code passed in the launching intent. onCreate works out both codes,
 * enables JavaScript and loads the page only when checkConnectivity finds a connected network.
 * When there is none, a non-cancelable dialog closes the activity. Back presses ask for
 * confirmation before finishing.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Buscador_radares extends Activity {
	
    private WebView mWebView;
    private static String Lang1;
    private static String Pais;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.buscador_radares);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null){
			// The country falls back to "ES" only when the intent has no extras bundle at all.
			Pais = bundle.getString("Pais");
		}else{
			Pais = "ES";
		}
		
		// For example, locale es_ES becomes "ES_ES" and then "ES". pt_BR gives "PT", which is not
		// in the supported list and becomes "EN".
		Lang1 = Locale.getDefault().toString().toUpperCase();
		Lang1 = Lang1.substring(0,2);
		
		if (!Lang1.equals("ES") && !Lang1.equals("FR") && !Lang1.equals("EN") && !Lang1.equals("DE") && !Lang1.equals("CA") && !Lang1.equals("IT"))
		{
			Lang1 = "EN";
		}
		
		mWebView = (WebView) findViewById(R.id.webView);
		
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());
        
        // Both codes are URL-encoded before they are added to the query string.
        if (checkConnectivity()) {
        	Log.e("Radares", "https://www.radarfinder.example/finder_f/index.php?lan="+Uri.encode(Lang1)+"&cty="+Uri.encode(Pais));
        	mWebView.loadUrl("https://www.radarfinder.example/finder_f/index.php?id=YOUR_FINDER_ID&lan="+Uri.encode(Lang1)+"&cty="+Uri.encode(Pais));
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.spain)
		.setTitle(R.string.app_desc)
		.setMessage(R.string.seguro)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				}  ).setNegativeButton(R.string.cancelar, null).show();
    }
	
	private boolean checkConnectivity() {
		boolean enabled = true;

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// No active network, or one that is not connected or not available, counts as offline. The
		// dialog's OK button finishes the activity, and returning false stops onCreate from
		// loading the page.
		if ((info == null || !info.isConnected() || !info.isAvailable())) {

			enabled = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(getString(R.string.noconnection));
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.error));
			
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			
			AlertDialog alert = builder.create();
			alert.show();
		}

		return enabled;
	}
	
	/**
	 * Opens links to other hosts in an external viewer and shows toasts for page start and for the
	 * load time.
	 */
	private class MyWebViewClient extends WebViewClient {

	    private long loadTime;
		
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        if (Uri.parse(url).getHost().equals("www.radarfinder.example/finder_f/index.php?id=1234&lan=es")) {
	            // This is my web site, so do not override; let my WebView load the page
	            return false;
	        }
	        // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        startActivity(intent);
	        return true;
	    }

		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);

	        loadTime = System.currentTimeMillis();

	        Toast.makeText(getApplicationContext(), "A page has started loading...", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);

	        // The stored start time becomes the elapsed milliseconds. Formatted as a Date with
	        // mm:ss:SSS, 1234 ms shows as 00:01:234 in a time zone offset by whole hours.
	        loadTime = System.currentTimeMillis() - loadTime;

	        String time = new SimpleDateFormat("mm:ss:SSS", Locale.getDefault()).format(new Date(loadTime));

	        Toast.makeText(getApplicationContext(), "Page has finished loading in " + time, Toast.LENGTH_SHORT).show();
	    }
	}
	
}
