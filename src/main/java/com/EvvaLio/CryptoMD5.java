package com.EvvaLio;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;

/**
 *<br><br>
 * MD5 hashing class.
 *<br><br>
 */
public class CryptoMD5
{
  //**********************************************************************
	//  P R I V A T E   F I E L D S
	//**********************************************************************
  private byte[] result = null;

  //**********************************************************************
	//  G E T   R E S U L T
	//**********************************************************************
  public byte[] getResult()
  { return result; }

  //**********************************************************************
	//  E N C R Y P T
	//**********************************************************************
  public String encrypt( byte[] aText ) throws Exception
  {
     try
     {
	     if (!CryptoUtils.CheckLicense())
		     throw new Exception("Licence has expired!");

			 MessageDigest messageDigest = MessageDigest.getInstance("MD5");
 			 messageDigest.update(aText);
			 result = messageDigest.digest();
       return( byteArrayToHexString(result) );
     }
     catch( Exception ex )
     {
        throw ex;
     }
  }

  //**********************************************************************
	//  E N C R Y P T   F I L E
	//**********************************************************************
  public String encryptFile( String file_name )
   throws FileNotFoundException,IOException,Exception
  {
    FileInputStream in_stream = new FileInputStream( file_name );
    byte[] text = new byte[in_stream.available()];

    in_stream.read( text, 0, in_stream.available() );
    in_stream.close();
    return( encrypt( text ) );
 }

  //**********************************************************************
	//  E N C R Y P T   T E X T
	//**********************************************************************
  public String encryptText( String text ) throws Exception
  { return( encrypt( text.getBytes() ) ); }

  //**********************************************************************
	//  E N C R Y P T   U N I C O D E   T E X T
	//**********************************************************************
  public String encryptTextU( String text ) throws Exception {
    return( encrypt( text.getBytes("UTF-16LE") ) );
  }

  //**********************************************************************
	//  B Y T E   A R R A Y   T O   H E X   S T R I N G
	//**********************************************************************
  private String byteArrayToHexString( byte[] b )
  {
     String[] conv = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

     byte tmp, high, low;
     StringBuffer hex_string = new StringBuffer(b.length * 2);

     for( int i=0; i<b.length; i++ )
     {
        tmp = (byte)(b[i] & (byte)0xf0);
        tmp >>>= 4;
        tmp = (byte)(tmp & (byte)0x0f); // clear all upper bits to 0

        high = tmp;

        tmp = (byte)(b[i] & (byte)0x0f);

        low = tmp;
	      hex_string.append( conv[high] );
   	    hex_string.append( conv[low] );
     }

     return( new String(hex_string) );
   }

}
