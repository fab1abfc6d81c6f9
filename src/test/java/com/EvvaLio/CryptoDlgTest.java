/*
 * Tests the DES and MD5 dialogs by writing into their text fields and firing their buttons' action
 * events, reaching the private components by reflection instead of showing the window. Licensing
 * is switched off before each test and back on after it, so the crypto work behind the buttons is
 * not refused.
 */
package com.EvvaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The two desktop dialogs, driven through their own components (never shown: hiding one ends the JVM). */
public class CryptoDlgTest {

  @Before public void behindLicence() { CryptoUtils.DisableLicensing(); }
  @After public void licenceBack() { CryptoUtils.EnableLicensing(); }

  /**
   * Looks the field up among those declared by the dialog's own class and opens private access
   * first; a field declared only in a superclass would not be found.
   */
  private static Object part(Object dlg, String name) throws Exception {
    Field f = dlg.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(dlg);
  }

  private static void click(Object dlg, String name) throws Exception {
    Button b = (Button) part(dlg, name);
    // Dispatches an ACTION_PERFORMED event with the button's label as command, so the dialog's
    // action handling runs as it would for a click.
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }

  private static TextComponent text(Object dlg, String name) throws Exception {
    return (TextComponent) part(dlg, name);
  }

  @Test public void desEncryptThenDecryptRoundTrips() throws Exception {
    CryptoDesDlg dlg = new CryptoDesDlg();
    text(dlg, "password").setText("secret");
    text(dlg, "text_to_encrypt").setText("Meet me at the bridge");

    // Encrypting writes the ciphertext back into the same field that decrypting later reads, so
    // the round trip needs no other state.
    click(dlg, "encrypt_btn");
    String cipher = text(dlg, "text_to_encrypt").getText();
    assertNotEquals("Meet me at the bridge", cipher);
    assertEquals(32, cipher.length()); // Base64 of 24 DES bytes

    click(dlg, "decrypt_btn");
    assertEquals("Meet me at the bridge", text(dlg, "text_to_encrypt").getText());
  }

  @Test public void desKeyTakesEveryByteOfThePassword() throws Exception {
    CryptoDesDlg dlg = new CryptoDesDlg();
    // The two passwords share their first UTF-8 byte and differ only in the second, so the decrypt
    // can only give back the plain text if the key ignores that second byte.
    text(dlg, "password").setText("\u00e9"); // UTF-8 C3 A9
    text(dlg, "text_to_encrypt").setText("Meet me at the bridge");
    click(dlg, "encrypt_btn");
    text(dlg, "password").setText("\u00e3"); // UTF-8 C3 A3
    click(dlg, "decrypt_btn");
    assertNotEquals("Meet me at the bridge", text(dlg, "text_to_encrypt").getText());
  }

  @Test public void md5OfTypedTextAndOfFile() throws Exception {
    CryptoMD5Dlg dlg = new CryptoMD5Dlg();
    text(dlg, "text_to_encrypt").setText("ABCDEFGHIJ");
    click(dlg, "encrypt_btn");
    assertEquals("e86410fa2d6e2634fd8ac5f4b3afe7f3", text(dlg, "md5_result").getText());

    // the path as Browse puts it in the field; the file holds "message digest" (RFC 1321)
    text(dlg, "filename").setText(new File(getClass().getResource("md5.txt").toURI()).getPath());
    click(dlg, "encrypt_file_btn");
    assertEquals("f96b697d7cb7938d525a2f31aaf161d0", text(dlg, "md5_file_result").getText());

    // For a file that does not exist, the result field is expected to show a message naming the
    // path, not a digest.
    text(dlg, "filename").setText("no-such-file.txt");
    click(dlg, "encrypt_file_btn");
    assertTrue(text(dlg, "md5_file_result").getText().contains("no-such-file.txt"));
  }
}
