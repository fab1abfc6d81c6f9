/*
 * Static helpers for talking to several HTTP servers through the Apache HttpClient, returning
 * response bodies as strings. The GET helpers join a base address with a query string, read the
 * body as UTF-8 when the status is 200, and return it; on failure some return null and one returns
 * an empty string. Base addresses are public mutable statics that the setters rewrite at run time.
 * getDataFromServerSingle records an outcome code in the shared static mExceptionCode, and the
 * retrying getDataFromServer updates error counters and text on MobilityService. sendDataToServer
 * posts form fields and returns nothing, and getParkingLots builds a bounding-box query over
 * getDataFromServer.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class ServerClient {

	private static final String SERVER_ADDR = "http://www.parkservice.example/";
	
	/**
	 * Outcome of the most recent getDataFromServerSingle call: 0 success, 1 protocol error, 2 I/O
	 * error on execute, 3 or 4 errors getting the body stream, 5 read error, 6 no status line,
	 * otherwise the non-200 HTTP status. Being static, it is overwritten by every such call.
	 */
	public static int mExceptionCode = 0;
	private static final String YOURS_ADDR = "http://www.yournavigation.org/api/1.0/gosmore.php?format=kml&X-Yours-client:www.parkservice.example";
	public static String PARKING_SERVER_ADDR = "http://203.0.113.1/";		
	public static String TEST_SERVER_ADDR    = "http://203.0.113.2/" ;		
	public static String KEEP_ALIVE_ADDR    = "http://203.0.113.3/" ;		
	public static String PARKING_LOTS_SERVER = "http://203.0.113.4/poi/parking_lots.php?";		
	public static String HYPERLOCAL_SERVER_ADDR = "http://203.0.113.5/";		
	public static String TRAFFIC_SERVER_ADDR = "http://203.0.113.6/";		

	/**
	 * Each setter wraps a bare host, or host and port, with the scheme prefix and a trailing
	 * slash, so queries can be appended directly.
	 */
	public static void setPARKING_SERVER_ADDR(
			String address) {
		PARKING_SERVER_ADDR = "http://" + address + "/";
	}

	public static void setTEST_SERVER_ADDR(String address) {
		TEST_SERVER_ADDR = "http://" + address + "/";
	}

	public static void setKEEP_ALIVE_ADDR(String address) {
		KEEP_ALIVE_ADDR = "http://" + address + "/";
	}

	public static void setPARKING_LOTS_SERVER(String address) {
		PARKING_LOTS_SERVER = "http://" + address + "/poi/parking_lots.php?";
	}

	public static void setHYPERLOCAL_SERVER_ADDR(
			String address) {
		HYPERLOCAL_SERVER_ADDR = "http://" + address + "/";
	}

	public static void setTRAFFIC_SERVER_ADDR(String address) {
		TRAFFIC_SERVER_ADDR = "http://" + address + "/";
	}

	/**
	 * Issues the same query first against the parking server and then against the default server;
	 * the first result is discarded and only the second call's body, or an empty string, is
	 * returned.
	 */
	public static String getDataFromServerBoth(String query, String tag , int timeout )
	{
		getDataFromServer(query, tag , timeout, true);
		return getDataFromServer(query, tag , timeout, false);
	}
	
	
	/**
	 * ext picks the base address: true uses PARKING_SERVER_ADDR, false uses TRAFFIC_SERVER_ADDR.
	 */
	public static String getDataFromServerSingle(String query, String tag , int timeout , boolean ext)
	{
		if ( ext == true)
		{
			return getDataFromServerSingle(PARKING_SERVER_ADDR, query, tag , timeout);
		}
		else
		{
			return getDataFromServerSingle(TRAFFIC_SERVER_ADDR, query, tag , timeout);
		}
	}
	public static String getDataFromServerSingle(String server_addr, String query, String tag , int timeout)
	{
		String addr;
		
		addr = server_addr + query;
		String str;
		HttpClient client = new DefaultHttpClient();
		str = null;
		
		HttpGet get = new HttpGet(addr);
		HttpParams params = client.getParams();		    		   
		// Only the connection timeout is set here, so a server that connects but answers slowly is
		// limited by the client's default read timeout.
		params.setParameter("http.connection.timeout", timeout);	    		
		HttpResponse response;
		// Reset before each request so the final code reflects only this call.
		mExceptionCode = 0;
		try {
			response = client.execute(get);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mExceptionCode = 1;
			return str;
		} catch (IOException e) {
			mExceptionCode = 2;
			e.printStackTrace();
			return str;
		}
		HttpEntity entity = response.getEntity();
		// A body is read only for status 200 with an entity; any other response leaves str null
		// and falls through to the status check below.
		if(response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 200 && entity != null) {
			InputStream is;
			try {
				is = entity.getContent();
			} catch (IllegalStateException e) {
				mExceptionCode = 3;
				e.printStackTrace();
				return str;
			} catch (IOException e) {
				mExceptionCode = 4;
				e.printStackTrace();
				return str;
			}
			StringBuffer sb = new StringBuffer();
			try {
				InputStreamReader in = new InputStreamReader(is, "UTF-8");
				// Reads one char at a time into the buffer until the stream reports -1.
				int ch = in.read();
				while(ch!=-1) {
					sb.append((char)ch);
					ch = in.read();
				}
			} catch (IOException e) {
				mExceptionCode = 5;
				e.printStackTrace();
				return str;
			}
			str = sb.toString();
		}
	
		// A null body without an exception means a non-200 reply: for a 404 the code becomes 404,
		// and a missing status line gives 6.
		if ( str==null && mExceptionCode == 0 )
		{
			if ( response.getStatusLine() != null)
    		{
				mExceptionCode = response.getStatusLine().getStatusCode();
    		}
			else
    		{
				mExceptionCode = 6;
    		}
		}
		return str;
	}

	/**
	 * Posts the map as a URL-encoded form body to the given address; the response is ignored and
	 * every exception is only logged, so the caller learns nothing about success.
	 */
	public static void sendDataToServer(String url, Map<String, String> param,
			String tag, int timeout) {

		Log.i( tag , "Send Report crash " + (param != null ? param.get( "crash" ) : null) );
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		// A fixed 30 second read timeout is applied; the timeout argument is not used.
		params.setParameter("http.socket.timeout", 30000);

		HttpPost httppost = new HttpPost(url);

		try {
			// Add your data

			if ( param != null)
			{
			    // Each map entry becomes one form field; a null map sends the POST with no body.
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(param.size());
			    for(Map.Entry<String, String> entry  :param.entrySet()){
			        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			    }
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
		    // Execute HTTP Post Request
		    httpclient.execute(httppost);


		} catch (Exception e) {
			Log.e("ServerClient", " Exception in sending crash report to the server. " + "Query = " + " Exception = " + e); 
		}
	}

	/**
	 * Single GET against an explicit base address with a read timeout. Returns null on any non-200
	 * status, missing entity or thrown exception, logging exceptions under the caller's tag.
	 */
	public static String getDataFromServer(String server_addr, String query, String tag , int timeout)
	{
		String str = null;

		String addr;
		
		addr = server_addr + query;

		HttpClient client;
	    
	    try {
    		client = new DefaultHttpClient();

        	HttpGet get = new HttpGet(addr);
        	
        	HttpParams params = client.getParams();		    		   
    		params.setParameter("http.socket.timeout", timeout);		    		
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            
           	if(response.getStatusLine().getStatusCode() == 200 && entity != null) {
            	InputStream is = entity.getContent();
            		
            	StringBuffer sb = new StringBuffer();
            	InputStreamReader in = new InputStreamReader(is, "UTF8");
            	char [] data = new char[256];
            	
            	int len;
            	// Reads in 256-char chunks, appending only the len chars actually filled on each
            	// pass.
            	while(-1 != (len = in.read(data))) {
            		sb.append(data, 0, len);
            		data = new char[256];
            	}
            	
            	str = sb.toString();
            }
           	
    	} catch (Exception e) {
            	Log.e( tag , " Exception in getting data from the server. "+ "Query = " + addr + " Exception = " + e);
    	} catch (Throwable e) {
    	}

		return str;
	}

	/**
	 * Retrying GET against either the parking server (ext true) or getServerAddress (ext false).
	 * Unlike the other GET helpers it returns an empty string, not null, when nothing usable
	 * arrives.
	 */
	public static String getDataFromServer(String query, String tag , int timeout , boolean ext)
	{
		String str = "";

		String addr;
		
		if ( ext == true)
		{
			addr = PARKING_SERVER_ADDR + query;			
		}
		else
		{
			addr = getServerAddress() + query;
		}

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i("ServerClient", " Server Query = " + addr);

	    // Up to 10 attempts are made; an attempt only counts as failed when execute throws.
	    int errRetCount = 10;
	    int i = 0;
	    HttpResponse response = null;
	    for(int giveupCount = 0; giveupCount < errRetCount; ++giveupCount) {
	    	try {
	    		HttpClient client = new DefaultHttpClient();

	        	HttpGet get = new HttpGet(addr);
	        	
	        	HttpParams params = client.getParams();		    		   
	    		params.setParameter("http.socket.timeout", timeout);		    		
	            response = client.execute(get);
	            
	            // Any response ends the loop, including non-200 replies, which are not retried.
	            break;
	    	} catch (Exception e) {
	    			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
	            		Log.e(tag, " Exception in getting data from the server. " + "Query = " + addr + " Exception = " + e);
	    			
	    			// Each failed attempt bumps MobilityService's exception counter and rewrites
	    			// its error text with the exception and the active network type name, or an
	    			// empty type when there is no active network.
	    			++MobilityService.mExceptions;
    				try{
	    				// Errors while describing the failure, such as an unset context, are
	    				// swallowed so the retry loop continues.
	    				ConnectivityManager connectivityManager =  (ConnectivityManager)MobilityService.myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    				NetworkInfo activeNetInfo = connectivityManager .getActiveNetworkInfo();
	    				String Type = "";
	    				if ( activeNetInfo != null)
	    				{
	    					Type = activeNetInfo.getTypeName();
	    				}
	    				if ( i!=0)
	    					MobilityService.mExceptionStr = "Status Code " + response.getStatusLine().getStatusCode() + " connection type: " + Type;
	    				else
	    					MobilityService.mExceptionStr = "Status Code " + e + " connection type: " + Type;
    				} catch (Exception e1) {}
	    		}
	    }

	    
	    // After 10 failures response is still null and the method returns the initial empty
	    // string.
	    try {
	        if ( response != null )
	        {
	        	if(response.getStatusLine().getStatusCode() == 200) {
		            HttpEntity entity = response.getEntity();
	
		            if(entity != null) {
		            	InputStream is = entity.getContent();
		            		
		            	StringBuffer sb = new StringBuffer();
		            	InputStreamReader in = new InputStreamReader(is, "UTF-8");
		            	int ch = in.read();
		            	while(ch!=-1) {
		            		sb.append((char)ch);
		            		ch = in.read();
		            	}
		            	str = sb.toString();
		            	return str;
		            }
	        	}
		    }
	    } catch( Exception e ) {
	    	
	    }
		
	    return str;
	}
	
	/**
	 * Base address used by getDataFromServer when ext is false; unlike the others it has no
	 * setter.
	 */
	static public String getServerAddress() 
	{
		return SERVER_ADDR;
	}

	/**
	 * Requests a route between two points as KML from the YOURS routing API; the coordinate and
	 * type strings are concatenated into the URL as given. Returns the raw body, or null on a
	 * non-200 reply or any exception.
	 */
	public static String getRouteFromYOURS(String flat, String flong, String tlat, String tlong, String tag , int timeout , String routeType) 
	{
		String addr = YOURS_ADDR + "&flat=" + flat + "&flon=" + flong + "&tlat=" + tlat + "&tlon=" + tlong + "&v="+ routeType + "&fast=1&layer=mapnik";
		HttpClient client = new DefaultHttpClient();
		String str = null;
		
    	{
    		HttpGet get = new HttpGet(addr);
    		try {
    			HttpParams params = client.getParams();		    		   
	    		params.setParameter("http.socket.timeout", timeout);	    		
	    		HttpResponse response = client.execute(get);
	    		
	    		HttpEntity entity = response.getEntity();
    			if(response.getStatusLine().getStatusCode() == 200 && entity != null) {
    				InputStream is = entity.getContent();
    				StringBuffer sb = new StringBuffer();
    				InputStreamReader in = new InputStreamReader(is, "UTF-8");
    				int ch = in.read();
    				while(ch!=-1) {
    					sb.append((char)ch);
    					ch = in.read();
    				}
    				str = sb.toString();
    				return str;
    			}	    			
   		} catch (Exception e) {
   		} catch (Throwable e) {
   		}
   	}			    
	
	return str;
	}
	
	/**
	 * Get the parking lots in the given coordinates
	 */
	public static String getParkingLots(LatLngBounds bounds) {
		// Builds a query from the box corners: southwest latitude 1.0, longitude 2.0 and northeast
		// 3.0, 4.0 give lat1=1.0&lat2=3.0&lon1=2.0&lon2=4.0.
		String query = "lat1="+bounds.southwest.latitude + "&lat2="+bounds.northeast.latitude + "&lon1="+bounds.southwest.longitude + "&lon2="+bounds.northeast.longitude;
		Log.i("Lots", query);
		// Goes through the non-retrying getDataFromServer with a 30 second read timeout, so the
		// result is null on failure.
		String res = getDataFromServer(PARKING_LOTS_SERVER, query, "OSM", 30000);
		Log.i("Lots", "" + res);
		return res;
	}
	
}
