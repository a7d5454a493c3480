package de.calrirel.fundament.addon;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * @return The MD5 digest of the string's UTF-8 bytes, as 32 lower-case hex digits
	 */
	public static String fromString(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();

			for (byte b : digest) {
				// & 0xff gives 0..255, and %02x pads to two digits, so 10 prints as 0a.
				hex.append(String.format("%02x", b & 0xff));
			}

			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so neither failure is expected.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
