package dli.core.util;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * The lowercase hex MD5 of the string's UTF-8 bytes.
	 */
	public static String hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Null if MD5 or UTF-8 is not available.
			return null;
		}
	}
}
