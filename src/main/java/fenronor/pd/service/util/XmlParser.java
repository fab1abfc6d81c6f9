/*
 * Parses XML into a DOM and pulls route data out of it. The public string constructor keeps the
 * parsed Document, which the getters then query for a travel time, a route distance, or a list of
 * RoutePoint coordinates from either a YOURS KML reply or a Google directions reply. The protected
 * constructor instead downloads a feed from a URL and flattens each matching node into an array of
 * child-element texts, read later through GetElements. Both constructors turn off external entity
 * resolution before parsing. If parsing fails the document stays null, and each route getter then
 * returns its empty or zero value.
 */
package fenronor.pd.service.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {

    String mNodeName;
    String[] mElementNames;

    /**
     * Non-static inner class, so creating one outside this class needs an XmlParser instance.
     */
    public class RoutePoint {
        public double lat;
        public double lon;
        
        public RoutePoint( double lat , double lon )
        {
            this.lat = lat;
            this.lon = lon;
        }
    }
    
    Document doc;
    ArrayList<String[]> mElements = new ArrayList<String[]>();

    public XmlParser( ) 
    {
    }

    /**
     * A null string or any logged parse error leaves doc null rather than throwing.
     */
    public XmlParser( String xmlStr ) 
    {
    	if ( xmlStr != null)
    	{
	    	try {
	    		// getBytes uses the platform default charset, which the parser then has to decode.
	    		InputStream is = new ByteArrayInputStream (xmlStr.getBytes());
	    		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
	    		disableExternalEntities(dbf);
		        DocumentBuilder db=dbf.newDocumentBuilder();
		        doc=db.parse(is); 
		        if ( doc!= null)
		        	doc.getDocumentElement().normalize();
			} catch(IOException exc) {
				Log.i("XmlParser" , "Issue with parsing xml " + exc);
			} catch (SAXException exc) {
				Log.i("XmlParser" , "Issue with parsing xml " + exc);
			} catch (ParserConfigurationException exc) {
				Log.i("XmlParser" , "Issue with parsing xml " + exc);
			} catch (NullPointerException exc) {
				Log.i("XmlParser" , "Issue with parsing xml " + exc);
			}
		    
    	}
    }    
    
    /**
     * For each element named NodeName, records the text of the first descendant with each of
     * ElementNames, in the same order as the names. A malformed URL is rethrown unchecked; any
     * later exception is printed and ends the loop, keeping the arrays already added.
     */
    protected XmlParser( String FeedUrl , String NodeName , String[] ElementNames)
    {
        mNodeName = NodeName;
        mElementNames = ElementNames;

        URL feedUrl;
        try {
            feedUrl = new URL(FeedUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        try {
            DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db=dbf.newDocumentBuilder();
            // The document is held in a local variable, so getDocument returns null on objects
            // built this way.
            Document doc = db.parse(new InputSource(feedUrl.openStream()));
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName(mNodeName);
            
            for (int i = 0; i < nodeList.getLength(); i++) {
            
            Node node = nodeList.item(i);
            
            Element fstElmnt = (Element) node;
            String[] _Elements = new String[ElementNames.length];
            for ( int j = 0 ; j < ElementNames.length ; ++j)
            {
	            // Only the first matching descendant is used; if none exists the next line throws
	            // and stops the whole loop.
	            Element descriptionElement =
	                    (Element) fstElmnt.getElementsByTagName(mElementNames[j]).item(0);
	            
	            NodeList descriptionList = descriptionElement.getChildNodes();
	            
	            // An element with no child node gives "" instead of null.
	            if(descriptionList.item(0) != null)
	                _Elements[j] = descriptionList.item(0).getNodeValue();
	            else
	            {
	            	_Elements[j] = "";
	            }
            }
	            
	            mElements.add(_Elements);
        }
        }  catch (Exception e) {
        	System.out.println("XML Pasing Excpetion = " + e);
        }
    }

    // Turns off external entity resolution where the parser supports it
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        // Parsers that reject a feature throw here; the exception is swallowed so parsing still
        // goes ahead with that parser's defaults.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
    }

    public Document getDocument() {
    	return doc;
    }
    
    /**
     * Returns the text of the first traveltime element parsed as an int, or 0 when no document was
     * parsed. If the element is missing the lookup yields null and the call throws.
     */
    public int getRouteTravelTime() {
    	int travelTime = 0;
    	
    	if (doc != null) {
    		Node node = doc.getElementsByTagName("traveltime").item(0);
    		travelTime = Integer.valueOf(node.getFirstChild().getNodeValue());
    	}
    	
    	return travelTime;
    }
    
    /**
     * Splits the first coordinates element's text on newlines. Each line is read as longitude
     * before latitude, so "13.4,52.5" becomes lat 52.5, lon 13.4; lines without a comma are
     * skipped.
     */
    public List<RoutePoint> getYOURSRouteElements() {
    	List<RoutePoint> route = new ArrayList<RoutePoint>();
    	
    	if (doc != null) {
    		
    		Node node = doc.getElementsByTagName("coordinates").item(0);
    		
    		String routeStr = node.getFirstChild().getNodeValue();
    		if ( routeStr != null) {
	    		StringTokenizer tokenizer = new StringTokenizer(routeStr, "\n");
	    		if ( tokenizer != null) {
	    			while (tokenizer.hasMoreTokens()) {
	    				String points = tokenizer.nextToken();
	    				// Only the first comma splits the line; everything after it is parsed as
	    				// the latitude.
	    				int index = points.indexOf(",");
	    				if ( index != -1) {
	    					String lon = points.substring(0 , index);
	    					String lat = points.substring(index+1);
	    					RoutePoint point = new RoutePoint( new Double(lat).doubleValue() , new Double(lon).doubleValue());
	    					route.add(point);
	    				}
	    			}
	    		}
    		}
    	}
    	return route;
    }
    
    
    /**
     * Parses the first distance element and scales it by 1000, rounded to a whole number: 1.2345
     * gives 1234.5, rounded to 1235. Returns 0 with no document.
     */
    public double getYOURSDistance() {
    	double distance = 0;
    	
    	if (doc != null) {
    		
    		Node node = doc.getElementsByTagName("distance").item(0);
    		String distStr = node.getFirstChild().getNodeValue();
    		if ( distStr != null) {
    			distance = +new Double(distStr).doubleValue();
    		}
    	}
    	return Math.round(distance * 1000);
    }
    
    /**
     * Walks the steps of the first leg of the first route. The first step contributes its
     * start_location and every step its end_location, so 3 steps yield 4 points in travel order.
     */
    public List<RoutePoint> getGoogleRouteElements() {
    	List<RoutePoint> route = new ArrayList<RoutePoint>();
    	
    	if (doc != null) {
    		Element root = (Element) doc.getElementsByTagName("route").item(0);
    		Element leg = (Element) root.getElementsByTagName("leg").item(0);
    		NodeList nodeList =leg.getElementsByTagName("step");
    		
    		for ( int i = 0 ; i < nodeList.getLength() ; ++i) {
    			if ( i == 0) {
    				Element startLocation = (Element) ((Element) nodeList.item(i)).getElementsByTagName("start_location").item(0);
    				Element lat =  (Element)startLocation.getElementsByTagName("lat").item(0);
    				Element lng =  (Element)startLocation.getElementsByTagName("lng").item(0);
    				
    				String lon = lng.getFirstChild().getNodeValue();
    				String latt = lat.getFirstChild().getNodeValue();
    				RoutePoint point = new RoutePoint( new Double(latt).doubleValue() , new Double(lon).doubleValue());
    				route.add(point);
    			}
    			Element endLocation = (Element) ((Element) nodeList.item(i)).getElementsByTagName("end_location").item(0);
				Element lat =  (Element)endLocation.getElementsByTagName("lat").item(0);
				Element lng =  (Element)endLocation.getElementsByTagName("lng").item(0);
				
				String lon = lng.getFirstChild().getNodeValue();
				String latt = lat.getFirstChild().getNodeValue();
				RoutePoint point = new RoutePoint( new Double(latt).doubleValue() , new Double(lon).doubleValue());
				route.add(point);
    			
    		}
    	}
    	return route;
    }
    
    public String GetNodeName(){
    return mNodeName;
    }

    public String[] GetElementNames(){
    return mElementNames;
    }

    public ArrayList<String[]> GetElements(){
    return mElements;
    }

}
