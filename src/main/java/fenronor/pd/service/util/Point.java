/*
 * Mutable latitude/longitude pair in degrees, the form that getAbsDistance and getPlaceNameFor
 * read.
 */
package fenronor.pd.service.util;

public class Point 
{
   public double Lat;
   public double Long;
   
   public Point(double lat, double lon)
   {
      Lat = lat;
      Long = lon;
      
   }
   
   public double getLat() { return(Lat);}   
   public double getLon() { return(Long);}

   public void setLat(double lat){ this.Lat = lat;}
   public void setLon(double lon){ this.Long = lon;}
}
