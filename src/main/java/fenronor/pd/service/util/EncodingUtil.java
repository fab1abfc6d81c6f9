package fenronor.pd.service.util;

import android.util.Log;

//------------------------------------------------------------------
//	EncodingUtil
//------------------------------------------------------------------
/**
*
*
* utility class with two functions:
* 
* encodeString:
* XORs the bytes of the string with the key, encodes the result in Base64
* and cleans it with cleanURL.
*
*
* cleanURL:
* replaces special characters with their URL escapes (new lines become "_")
*/
public class EncodingUtil
{
   private static final byte	key = 6;
   //--------------------------------------------------------------------------------------------------------------------------

   public static String	encodeString(String params)
   {
      String 	encodedString = null;
      String	modifiedParams = null; 

      try
      {
         byte[] bytes = params.getBytes();
         byte[] bb = new byte[bytes.length];
         int index = 0;
         for ( byte b : bytes )
         {
            bb[index++]=((byte)(b^key));
         }
         modifiedParams = Base64Coder.encodeToString(bb,false);
         encodedString = new String(modifiedParams).trim();
      }
      catch (Exception e) 
      {
         Log.e("EncodingUtil", " Exception in encoding a string. parameters = " + params + " Exception = " + e);
      }
      return cleanURL(encodedString);
   }

   //--------------------------------------------------------------------------------------------------------------------------
   public static String cleanURL(String base64Params)
   {
      return base64Params.replaceAll(" ", "%20").replaceAll(",", "%2C").replaceAll("&", "%26").replaceAll("\\+", "%2B").replaceAll("/", "%2F").replaceAll(":", "%3A").replaceAll(";", "%3B").replaceAll("=", "%3D").replaceAll("\n", "_");
   }


   //--------------------------------------------------------------------------------------------------------------------------
}
