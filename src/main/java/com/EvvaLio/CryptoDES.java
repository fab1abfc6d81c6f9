package com.EvvaLio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 *<br><br>
 * DES encryption/decryption class.
 *<br><br>
 */

public class CryptoDES
{
  //**********************************************
  //  S T A T I C   D A T A
  //**********************************************
  private static SecretKeyFactory secretKeyFactory = null;

  //**********************************************
  //  I N S T A N C E   D A T A
  //**********************************************
  private byte[] m_IV = null;
  private byte[] result = null;

  //**********************************************
  //  D E S   D A T A
  //**********************************************
  private Cipher desCipher = null;
  private SecretKey desKey = null;

  public CryptoDES() throws NoSuchAlgorithmException, NoSuchPaddingException
  {
     try
     {
        //*************************************************************
        //  interface to generate a DES secret key.
        //*************************************************************
        if( secretKeyFactory == null )
           secretKeyFactory = SecretKeyFactory.getInstance( "DES" );

        if( desCipher == null )
        {
           //*************************************************************
           //  Use ECB mode
           //*************************************************************
           desCipher = Cipher.getInstance( "DES/ECB/NoPadding" );
        }
     }

     catch( NoSuchAlgorithmException ex )
     {
        System.out.println( "ERROR: SecretKeyFactory.getInstance(\"DES\") failed" );
        throw( ex );
     }
     catch( NoSuchPaddingException ex )
     {
        System.out.println( "ERROR: Cipher.getInstance(\"DES/ECB/NoPadding\") failed" );
        throw( ex );
     }
  }

  //**********************************************************************
  //  C O N S T R U C T O R
  //
  //  CTOR is passed an InitializationVector.  This is a byte[] which has
  //  the exact same length as the DES key. The IV is used as the initial
  //  block XOR key.
  //**********************************************************************
  public CryptoDES( byte[] aInitializationVector )
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
     try
     {
        //*************************************************************
        //  interface to generate a DES secret key.
        //*************************************************************
        if( secretKeyFactory == null )
           secretKeyFactory = SecretKeyFactory.getInstance( "DES" );

        if( desCipher == null )
        {
           //*************************************************************
           //  Use CBC mode
           //*************************************************************
           desCipher = Cipher.getInstance( "DES/CBC/NoPadding" );
        }

        m_IV = aInitializationVector;
     }

     catch( NoSuchAlgorithmException ex )
     {
        System.out.println( "ERROR: SecretKeyFactory.getInstance(\"DES\") failed" );
        throw( ex );
     }
     catch( NoSuchPaddingException ex )
     {
        System.out.println( "ERROR: Cipher.getInstance(\"DES/CBC/NoPadding\") failed" );
        throw( ex );
     }
  }

  //**********************************************************************
  //  S E T   K E Y
  //
  //  This method is used to explicitly set the value of the session key.
  //  A key must be set before encrypt() or decrypt() is called.
  //**********************************************************************
  public void setKey( byte[] aKeyData ) throws InvalidKeyException, InvalidKeySpecException
  {
    if( (aKeyData.length == 0) || (aKeyData.length > 8) )
    {
       System.out.println( "ERROR: Key must be 1 to 8 bytes long" );
       throw( new InvalidKeyException() );
    }

    DESKeySpec key_spec = new DESKeySpec(aKeyData,0);
    desKey = secretKeyFactory.generateSecret(key_spec);
  }

  //**********************************************************************
  //  S E T   I V
  //
  //  This method is used to explicitly set the value of the
  //  IntializationVector.  This has the same length as the DES key.
  //**********************************************************************
  public void setIV( byte[] aIV ) throws InvalidKeyException, InvalidKeySpecException
  {
    if( (aIV == null) || (aIV.length == 8) )
      m_IV = aIV;
    else
    {
      System.out.println( "ERROR: IV must be 8 bytes long" );
      throw( new InvalidKeyException() );
    }
  }

  //**********************************************************************
  //  E N C R Y P T
  //**********************************************************************
  public void encrypt( byte[] aPlainText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException, Exception
  {
     if (!CryptoUtils.CheckLicense())
       throw new Exception("Licence has expired!");
     //*****************************************************
     //  If no key has been set, throw an InvalidKeyException
     //*****************************************************
     if( desKey == null )
     {
        System.out.println( "ERROR: You must set a key before calling encrypt()" );
        throw( new InvalidKeyException() );
     }

     if( m_IV != null )
     {
        IvParameterSpec ivSpec = new IvParameterSpec(m_IV);
        desCipher.init(Cipher.ENCRYPT_MODE, desKey, ivSpec);
     }
     else
        desCipher.init( Cipher.ENCRYPT_MODE, desKey );

     int size = aPlainText.length;

     if( (size % 8) > 0 )
        size += 8 - (size % 8);

     //*****************************************************
     //  The plaintext is zero-padded up to a multiple of
     //  the 8 byte block size before encryption.
     //*****************************************************
     byte[] plaintext = new byte[size];
     System.arraycopy( aPlainText, 0, plaintext, 0, aPlainText.length );
     result = desCipher.doFinal( plaintext );
  }

  //**********************************************************************
  //  D E C R Y P T
  //**********************************************************************
  public void decrypt( byte[] aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException, Exception
  {
     if (!CryptoUtils.CheckLicense())
       throw new Exception("Licence has expired!");

     //*****************************************************
     //  If no key has been set, throw an InvalidKeyException
     //*****************************************************
     if( desKey == null )
     {
        System.out.println( "ERROR: You must set a key before calling decrypt()" );
        throw( new InvalidKeyException() );
     }

     if( m_IV != null )
     {
        IvParameterSpec ivSpec = new IvParameterSpec(m_IV);
        desCipher.init( Cipher.DECRYPT_MODE, desKey, ivSpec );
     }
     else
        desCipher.init( Cipher.DECRYPT_MODE, desKey );

     result = desCipher.doFinal( aCipherText );
  }

  //**********************************************************************
  //  G E T   R E S U L T
  //**********************************************************************
  public byte[] getResult()
  {
     return( result );
  }

  //**********************************************************************
  //  E N C R Y P T   F I L E
  //**********************************************************************
  public void encryptFile( String input_file, String output_file ) throws Exception
  {
   try
   {
     FileInputStream in_stream = new FileInputStream( input_file );
     byte[] plaintext = new byte[in_stream.available()];

     in_stream.read( plaintext, 0, in_stream.available() );
     in_stream.close();
     encrypt( plaintext );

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
  public void encryptText( String aText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException, Exception
  {
    encrypt( aText.getBytes() );
  }

  //**********************************************************************
  //  E N C R Y P T   T E X T   U N I C O D E
  //**********************************************************************
  public void encryptTextU( String aText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException,Exception
  {
    encrypt( aText.getBytes("UTF-16LE") );
  }

  //**********************************************************************
  //  D E C R Y P T   T E X T   W I T H   P A D D I N G
  //
  //  Decrypt a ciphertext given as a byte[].  The zero-valued bytes
  //  added as padding by encrypt() are trimmed from the result.
  //**********************************************************************
  public String decryptText( byte[] aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException, Exception
  {
     decrypt( aCipherText );
     return( new String( result ).trim() );
  }

  //**********************************************************************
  //  D E C R Y P T   T E X T   W I T H   P A D D I N G
  //
  //  Decrypt a ciphertext in Unicode given as a byte[].  The zero-valued
  //  bytes added as padding by encrypt() are trimmed from the result.
  //**********************************************************************
  public String decryptTextU( byte[] aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException, Exception
  {
     decrypt( aCipherText );
     return( new String( result, "UTF-16LE" ).trim() );
  }

  //---------------------------------------------------------------------
  //DeriveKeyFromPassword - Take an encryption password and salt value
  //and use them to derive the 8 byte encryption key for the DES encryption.
  //---------------------------------------------------------------------
  public void DeriveKeyFromPassword(String password,byte[] salt,int iterations) throws Exception
{
   //Automatically calculate the size of derive_key
   byte[] derive_key;
   int derive_key_size = password.getBytes().length;
   if (salt != null)
     derive_key_size += salt.length;
   derive_key = new byte[derive_key_size];


   //Build the initial derivation array which is a concatenation of the password and the salt value.
   int index=0;
   int password_size = password.getBytes().length;
   byte[] p = password.getBytes();
   for (index = 0;index<password_size;index++)
     derive_key[index] = p[index];
   if (salt != null)
   for (index = 0;index<salt.length;index++)
     derive_key[index+password_size] = salt[index];

   //Disable licensing functionality for the MD5 method as it is going to be
   //used internally.
   CryptoUtils.DisableLicensing();

   com.EvvaLio.CryptoMD5 md5 = new com.EvvaLio.CryptoMD5();
   md5.encrypt(derive_key);

   //This is a key derivation function.  The built in iterations
   //are to make it cpu intensive to begin brute force attacks on the encryption.
   for (index=0;index<iterations-1;index++)
     md5.encrypt(md5.getResult());

   //The final step is to take the first 64 bits of the derivation
   //result and use it as the key to the DES encryption process.
   byte[] key = new byte[8];
   byte[] derivation_result = md5.getResult();
   for (index=0;index<8;index++)
     key[index] = derivation_result[index];

   //Re-enable licensing functionality.
   CryptoUtils.EnableLicensing();

   //Set the key for the instance of the DES class that will be used internally by this method.
   this.setKey(key);
}
}
