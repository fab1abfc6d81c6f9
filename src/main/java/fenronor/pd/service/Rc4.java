package fenronor.pd.service;

/**
 * Stand-in for the cipher of the hidden speed-camera resource. The cipher is not part of the
 * project, so every call fails and the caller reports the file as not decrypted.
 */
public class Rc4 {

	public static byte[] encrypt(byte[] key, byte[] data) {
		throw new UnsupportedOperationException("Rc4 cipher not available");
	}
}
