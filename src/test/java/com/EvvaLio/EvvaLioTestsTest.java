/*
 * Runs each numbered case of EvvaLioTests.main in turn with console output captured, then counts
 * the success lines. The file cases read the MD5 test file and write their outputs into a
 * temporary folder.
 */
package com.EvvaLio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The harness's own cases 1-18 (DES, Base64, TripleDES, MD5) through its main. A failing case
 * ends the JVM with its number (System.exit), which fails the build.
 */
public class EvvaLioTestsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before public void behindLicence() { CryptoUtils.DisableLicensing(); }
  @After public void licenceBack() { CryptoUtils.EnableLicensing(); }

  @Test public void everyCaseSucceeds() throws Exception {
    String in = new File(getClass().getResource("md5.txt").toURI()).getPath();
    String d = tmp.getRoot().getPath() + File.separator;
    // Case 5 reads "e4", the file case 4 writes, so the order of these rows matters; case 10 takes
    // only an input path.
    String[][] cases = {{"1"}, {"2"}, {"3"}, {"4", in, d + "e4", d + "d4"}, {"5", d + "e4", d + "d5"},
        {"6"}, {"7", in, d + "e7", d + "d7"}, {"8"}, {"9"}, {"10", in}, {"11"}, {"12"}, {"13"},
        {"14"}, {"15"}, {"16"}, {"17"}, {"18"}};

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // Output goes to an autoflushing buffer, and the finally block restores the console even when
    // a case throws.
    System.setOut(new PrintStream(out, true));
    try {
      for (String[] c : cases)
        EvvaLioTests.main(c);
    } finally {
      System.setOut(console);
    }
    // A split with limit -1 keeps trailing empty parts, so the part count minus one is the number
    // of occurrences: one marker gives two parts; all 18 cases must print it.
    assertEquals(18, out.toString().split("EvvaLio Java tests succeeded", -1).length - 1);
  }
}
