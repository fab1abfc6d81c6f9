package com.EvvaLio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 *<br><br>
 * Base64 encoding/decoding class.
 *<br><br>
 */

public class CryptoBase64
{
  //**********************************************************************
  //  P R I V A T E   C O N S T A N T S
  //**********************************************************************
  private static char[] encodeTable = null;

  //**********************************************
  //  D E C O D E   T A B L E
  //
  //  This table provides a mapping from printable
  //  Base64 characters to their binary equivalent
  //  values, forming the decode mechanism.
  //**********************************************
  private static byte[] decodeTable = null;

  //**********************************************************************
  //  P R I V A T E   F I E L D S
  //**********************************************************************
  private byte[] result = null;

  //**********************************************************************
  //  S T A T I C   I N I T I A L I Z A T I O N
  //**********************************************************************
  static
  {
     //**********************************************
     //  E N C O D E   T A B L E
     //
     //  This table provides the mapping from binary
     //  numbers to their corresponding printable
     //  Base64 characters for use in encoding.
     //**********************************************
     encodeTable = new char[64];

     char i = 0;
     int n = 0;

     //**********************************
     //  Initialize the encode table with:
     //
     //    - Upper case alpha: 0..25
     //    - Lower case alpha: 26..51
     //    - Digits:           52..61
     //    - Symbols:          62..63
     //**********************************
     for( i = 'A'; i <= 'Z'; i++ )
        encodeTable[n++] = i;
     for( i = 'a'; i <= 'z'; i++ )
        encodeTable[n++] = i;
     for( i = '0'; i <= '9'; i++ )
        encodeTable[n++] = i;

     encodeTable[n++] = '+';
     encodeTable[n++] = '/';


     //**********************************************
     //  D E C O D E   T A B L E
     //
     //  This table provides a mapping from printable
     //  Base64 characters to their binary equivalent
     //  values, forming the decode mechanism.
     //**********************************************
     decodeTable = new byte[128];

     for( int m = 0; m < decodeTable.length; m++ )
        decodeTable[m] = -1;

     for( int m = 0; m < 64; m++ )
        decodeTable[encodeTable[m]] = (byte)m;
  }

  //**********************************************************************
  //  G E T   R E S U L T
  //**********************************************************************
  public byte[] getResult() { return( result ); }

  //**********************************************************************
  //  E N C R Y P T
  //**********************************************************************
  public String encrypt( byte[] text_to_encrypt ) throws Exception
  {
     if (!CryptoUtils.CheckLicense())
       throw new Exception("Licence has expired!");

     int len = text_to_encrypt.length;
     int encLength = ((len * 4) + 2) / 3;

     result = null;
     result = new byte[(((len + 2) / 3) * 4)];
     int i = 0;
     int b0 = 0, b1 = 0, b2 = 0;
     int c0 = 0, c1 = 0, c2 = 0, c3 = 0;
     int index = 0;

     while( i < len )
     {
        //**********************************
        //  Get 3 bytes of data to transform.
        //**********************************
        b0 = text_to_encrypt[i++] & 0xff;
        b1 = (i < len) ? (text_to_encrypt[i++] & 0xff) : 0;
        b2 = (i < len) ? (text_to_encrypt[i++] & 0xff) : 0;

        //**********************************
        //  Convert 8b x 3 to 6b x 4.
        //**********************************
        c0 = b0 >>> 2;
        c1 = ((b0 & 0x3) << 4) | (b1 >>> 4);
        c2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
        c3 = b2 & 0x3f;

        result[index++] = (byte)encodeTable[c0];
        result[index++] = (byte)encodeTable[c1];
        result[index] = (byte)((index < encLength) ? encodeTable[c2] : '=');
        index++;
        result[index] = (byte)((index < encLength) ? encodeTable[c3] : '=');
        index++;
     }

     return( new String(result) );
  }

  //**********************************************************************
  //  D E C R Y P T
  //**********************************************************************
  public void decrypt( String aCipherText ) throws Exception
  { decrypt( aCipherText.getBytes() ); }

  //**********************************************************************
  //  D E C R Y P T
  //**********************************************************************
  public void decrypt( byte[] aText ) throws Exception
  {
     if (!CryptoUtils.CheckLicense())
       throw new Exception("Licence has expired!");

     int i=0, j=0;
     byte b0=65, b1=65, b2=65, b3=65;
     byte d0=0, d1=0, d2=0, d3=0;
     int len = aText.length;
     int b = 0;

     if( len % 4 != 0 )
        throw( new IllegalArgumentException( "Length of Base64 encoded input string is not a multiple of 4." ) );

     while( b < len && aText[len-1] == 61 )
        len--;

     int outsize = (len*3)/4;
     int bytes = outsize;
     result = null;
     result = new byte[outsize];

     //**********************************
     //  Loop for every four source bytes.
     //**********************************
     while( i < len )
     {
        b0 = aText[i++];
        b1 = aText[i++];
        b2 = (i < len) ? aText[i++] : 65;
        b3 = (i < len) ? aText[i++] : 65;

        if( b0 > 127 || b1 > 127 || b2 > 127 || b3 > 127 )
           throw( new IllegalArgumentException( "Illegal character in Base64 encoded data." ) );

        d0 = decodeTable[b0];
        d1 = decodeTable[b1];
        d2 = decodeTable[b2];
        d3 = decodeTable[b3];

        if( d0 < 0 || d1 < 0 || d2 < 0 || d3 < 0 )
           throw( new IllegalArgumentException( "Illegal character in Base64 encoded data." ) );

        result[j++] = (byte)((d0 << 2) | (d1 >>> 4));

        if( j < bytes )
           result[j++] = (byte)((d1 << 4) | (d2 >>> 2));

        if( j < bytes )
           result[j++] = (byte)((d2 << 6) | d3);
     }
  }

  //**********************************************************************
  //  E N C R Y P T   F I L E
  //**********************************************************************
  public String encryptFile( String input_file, String output_file )
  {
     try
     {
        FileInputStream in_stream = new FileInputStream( input_file );
        byte[] text = new byte[in_stream.available()];

        in_stream.read( text, 0, in_stream.available() );
        in_stream.close();
        String encrypted_text = encrypt( text );

        if( (output_file != null) && (output_file.length() != 0) )
        {
           FileOutputStream out_stream = new FileOutputStream( output_file );
           out_stream.write( result, 0, result.length );
           out_stream.close();
        }

        return( encrypted_text );
     }

     catch( Exception ex )
     {
        return( null );
     }
  }

  //**********************************************************************
  //  D E C R Y P T   F I L E
  //**********************************************************************
  public void decryptFile( String input_file, String output_file ) throws Exception
  {
   try
   {
     FileInputStream in_stream = new FileInputStream( input_file );
     byte[] cipherText = new byte[in_stream.available()];

     in_stream.read( cipherText, 0, in_stream.available() );
     in_stream.close();
     decrypt( cipherText );

     if( (output_file != null) && (output_file.length() != 0) )
     {
        FileOutputStream out_stream = new FileOutputStream( output_file );
        out_stream.write( result, 0, result.length );
        out_stream.close();
     }
   }

   catch( Exception ex )
   {
      throw ex;
   }

  }

  //**********************************************************************
  //  E N C R Y P T   T E X T
  //**********************************************************************
  public  String encryptText( String aText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  Exception
  {
    return encrypt( aText.getBytes() );
  }

  //**********************************************************************
  //  E N C R Y P T   T E X T   U N I C O D E
  //**********************************************************************
  public  String encryptTextU( String aText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  Exception
  {
    return encrypt( aText.getBytes("UTF-16LE") );
  }

  //**********************************************************************
  //  D E C R Y P T   T E X T
  //
  //  Decode a Base64 text given as a byte[] and return it as a String
  //  with leading and trailing whitespace and control characters trimmed.
  //**********************************************************************
  public  String decryptText( byte[] aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  Exception
  {
     decrypt( aCipherText );
     return( new String( result ).trim() );
  }

  //**********************************************************************
  //  D E C R Y P T   T E X T
  //
  //  Decode a Base64 text given as a String and return it as a String
  //  with leading and trailing whitespace and control characters trimmed.
  //**********************************************************************
  public  String decryptText( String aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  Exception
  {
     decrypt( aCipherText );
     return( new String( result ).trim() );
  }

  //**********************************************************************
  //  D E C R Y P T   T E X T   U N I C O D E
  //
  //  Decode a Base64 text given as a byte[] into UTF-16LE text, trimmed
  //  of leading and trailing whitespace and control characters.
  //**********************************************************************
  public  String decryptTextU( byte[] aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  Exception
  {
     decrypt( aCipherText );
     return( new String( result, "UTF-16LE" ).trim() );
  }

  //**********************************************************************
  //  D E C R Y P T   T E X T   U N I C O D E
  //
  //  Decode a Base64 text given as a String into UTF-16LE text, trimmed
  //  of leading and trailing whitespace and control characters.
  //**********************************************************************
  public  String decryptTextU( String aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  Exception
  {
     decrypt( aCipherText );
     return( new String( result, "UTF-16LE" ).trim() );
  }
}
