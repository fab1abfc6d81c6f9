/*
 * Turns a Point into a one-line place name with Android's Geocoder. It joins the first address
 * line and the locality as "line, locality" and returns null when no address is found.
 */
package fenronor.pd.service.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder 
{
	
   public static String getPlaceNameFor(Context mContext,Point p)
   {
      Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
      int giveupCount = 0;
      List<Address> addresses = null;
      String address = null;

      // retry up to 10 times while no address list was returned
      while (addresses == null && giveupCount < 10)
      {
         try
         {
            // Only an IOException leaves addresses null and brings another try; any returned list,
            // even an empty one, ends the loop.
            addresses = gcd.getFromLocation(p.getLat(),p.getLon(), 1);
            if (addresses != null && addresses.size() > 0)
            {
               address = String.format("%s, %s",
               addresses.get(0).getMaxAddressLineIndex() >= 0 ? addresses.get(0).getAddressLine(0)
               : "", addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : "");
            }   
         }
         catch (IOException e)
         {
            e.printStackTrace();
            addresses = null;
         }
         catch (IllegalArgumentException iae)
         {
            iae.printStackTrace();
            // Out-of-range coordinates will not succeed on a retry, so the loop stops at once.
            break;
         }
         giveupCount++;
      }
      return address;
   }
}
