package fenronor.pd.service.util;

import java.util.Base64;

/** Base64 text of bytes; lineSep breaks the text into MIME lines. */
public class Base64Coder {

	public static String encodeToString(byte[] data, boolean lineSep) {
		return (lineSep ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(data);
	}
}
