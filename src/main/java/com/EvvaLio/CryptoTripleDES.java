package com.EvvaLio;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 *<br><br>
 * Triple DES encryption/decryption class.
 *<br><br>
 */

public class CryptoTripleDES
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
  //  T R I P L E   D E S   D A T A
  //**********************************************
  private Cipher desCipher = null;
  private SecretKey desKey = null;

  public CryptoTripleDES() throws NoSuchAlgorithmException, NoSuchPaddingException
  {
     this( null );
  }

  //**********************************************************************
  //  C O N S T R U C T O R
  //
  //  CTOR is passed an InitializationVector of 8 bytes, the block size.
  //  With an IV the cipher runs in CBC mode, without one in ECB mode.
  //**********************************************************************
  public CryptoTripleDES( byte[] aInitializationVector )
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
     String transformation = (aInitializationVector == null) ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding";
     try
     {
        if( secretKeyFactory == null )
           secretKeyFactory = SecretKeyFactory.getInstance( "DESede" );

        desCipher = Cipher.getInstance( transformation );
        m_IV = aInitializationVector;
     }

     catch( NoSuchAlgorithmException ex )
     {
        System.out.println( "ERROR: SecretKeyFactory.getInstance(\"DESede\") failed" );
        throw( ex );
     }
     catch( NoSuchPaddingException ex )
     {
        System.out.println( "ERROR: Cipher.getInstance(\"" + transformation + "\") failed" );
        throw( ex );
     }
  }

  //**********************************************************************
  //  S E T   K E Y
  //
  //  Sets the 24 byte session key (three DES keys).
  //  A key must be set before encrypt() or decrypt() is called.
  //**********************************************************************
  public void setKey( byte[] aKeyData ) throws InvalidKeyException, InvalidKeySpecException
  {
    if( aKeyData.length != 24 )
    {
       System.out.println( "ERROR: Key must be 24 bytes long" );
       throw( new InvalidKeyException() );
    }

    DESedeKeySpec key_spec = new DESedeKeySpec(aKeyData,0);
    desKey = secretKeyFactory.generateSecret(key_spec);
  }

  //**********************************************************************
  //  E N C R Y P T
  //**********************************************************************
  public void encrypt( byte[] aPlainText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException, Exception
  {
     if (!CryptoUtils.CheckLicense())
       throw new Exception("Licence has expired!");

     init( Cipher.ENCRYPT_MODE, "encrypt" );

     //  The plaintext is zero-padded up to a multiple of the 8 byte block size.
     result = desCipher.doFinal( Arrays.copyOf( aPlainText, ((aPlainText.length + 7) / 8) * 8 ) );
  }

  //**********************************************************************
  //  D E C R Y P T
  //**********************************************************************
  public void decrypt( byte[] aCipherText )
    throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,  InvalidAlgorithmParameterException, Exception
  {
     if (!CryptoUtils.CheckLicense())
       throw new Exception("Licence has expired!");

     init( Cipher.DECRYPT_MODE, "decrypt" );
     result = desCipher.doFinal( aCipherText );
  }

  //**********************************************************************
  //  I N I T
  //
  //  If no key has been set, throw an InvalidKeyException.
  //**********************************************************************
  private void init( int mode, String caller ) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
     if( desKey == null )
     {
        System.out.println( "ERROR: You must set a key before calling " + caller + "()" );
        throw( new InvalidKeyException() );
     }

     if( m_IV != null )
        desCipher.init( mode, desKey, new IvParameterSpec(m_IV) );
     else
        desCipher.init( mode, desKey );
  }

  //**********************************************************************
  //  G E T   R E S U L T
  //**********************************************************************
  public byte[] getResult()
  {
     return( result );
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

  //---------------------------------------------------------------------
  //DeriveKeyFromPassword - Take an encryption password and salt value
  //and use them to derive the 24 byte encryption key for the Triple DES
  //encryption: the 16 byte MD5 derivation (as CryptoDES does it) gives
  //the first two DES keys, and its first 8 bytes again the third.
  //---------------------------------------------------------------------
  public void DeriveKeyFromPassword(String password,byte[] salt,int iterations) throws Exception
  {
   //Build the initial derivation array which is a concatenation of the password and the salt value.
   byte[] p = password.getBytes();
   byte[] derive_key = new byte[p.length + ((salt != null) ? salt.length : 0)];
   System.arraycopy( p, 0, derive_key, 0, p.length );
   if (salt != null)
     System.arraycopy( salt, 0, derive_key, p.length, salt.length );

   //Disable licensing functionality for the MD5 method as it is going to be
   //used internally.
   CryptoUtils.DisableLicensing();
   byte[] derivation_result;
   try
   {
     com.EvvaLio.CryptoMD5 md5 = new com.EvvaLio.CryptoMD5();
     md5.encrypt(derive_key);

     //The built in iterations make brute force attacks cpu intensive.
     for (int index=0;index<iterations-1;index++)
       md5.encrypt(md5.getResult());
     derivation_result = md5.getResult();
   }
   finally
   {
     //Re-enable licensing functionality.
     CryptoUtils.EnableLicensing();
   }

   byte[] key = new byte[24];
   for (int index=0;index<24;index++)
     key[index] = derivation_result[index % 16];

   //Set the key for the instance of the Triple DES class.
   this.setKey(key);
  }
}
