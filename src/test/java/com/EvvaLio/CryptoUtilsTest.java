/*
 * Checks that, with licensing left on, the encrypt and decrypt calls of the DES, TripleDES, Base64
 * and MD5 classes each throw an exception carrying the expiry text, while key derivation still
 * runs.
 */
package com.EvvaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The licence stays in force: with licensing on every encrypt and decrypt refuses. */
public class CryptoUtilsTest {

  /**
   * Runs the call, requires that it throws, and compares the thrown message exactly.
   */
  private static void refused(ThrowingRunnable r) {
    assertEquals("Licence has expired!", assertThrows(Exception.class, r).getMessage());
  }

  @Test public void refusesWhileLicensingIsOn() throws Exception {
    // CheckLicense is expected to return false here, the state in which every call below must be
    // refused.
    assertFalse(CryptoUtils.CheckLicense());
    CryptoDES des = new CryptoDES();
    des.DeriveKeyFromPassword("123", null, 1000); // brackets its MD5 use, leaves licensing on
    CryptoTripleDES tdes = new CryptoTripleDES();
    tdes.DeriveKeyFromPassword("123", null, 1);
    refused(() -> des.encryptText("ABCDEFGHIJ"));
    refused(() -> des.decrypt(new byte[8]));
    refused(() -> des.encryptFile(new File(getClass().getResource("md5.txt").toURI()).getPath(), ""));
    refused(() -> tdes.encryptText("ABCDEFGHIJ"));
    refused(() -> tdes.decryptText(new byte[8]));
    refused(() -> new CryptoBase64().encrypt(new byte[3]));
    refused(() -> new CryptoBase64().decrypt("QUJD"));
    refused(() -> new CryptoMD5().encryptText("ABCDEFGHIJ"));
  }
}
