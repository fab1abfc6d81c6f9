package com.EvvaLio;

/**
 *<br><br>
 * Licensing class shared by the encryption/decryption classes.
 *<br><br>
 * No licence ships with the library, so every public encrypt and decrypt
 * refuses while licensing is on. DisableLicensing() switches it off and
 * EnableLicensing() back on; the calls nest, each Disable being undone by
 * one Enable.
 */

public class CryptoUtils
{
  //**********************************************
  //  S T A T I C   D A T A
  //**********************************************
  private static int disabledCount = 0;

  //**********************************************************************
  //  C H E C K   L I C E N S E
  //
  //  True only while licensing is disabled.
  //**********************************************************************
  public static synchronized boolean CheckLicense()
  {
     return( disabledCount > 0 );
  }

  //**********************************************************************
  //  D I S A B L E   L I C E N S I N G
  //**********************************************************************
  public static synchronized void DisableLicensing()
  {
     disabledCount++;
  }

  //**********************************************************************
  //  E N A B L E   L I C E N S I N G
  //**********************************************************************
  public static synchronized void EnableLicensing()
  {
     if( disabledCount > 0 )
        disabledCount--;
  }
}
