package dli.core.util;

/**
 * Base64 with the MIME line breaks (CRLF every 76 characters) when lineSep is true.
 */
public class Base64 {
	public static String encodeToString(byte[] data, boolean lineSep) {
		String s = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
		if (!lineSep)
			return s;
		StringBuilder sb = new StringBuilder();
		// 100 characters become 76, then CRLF, then 24. There is no break at the end.
		for (int i = 0; i < s.length(); i += 76) {
			if (i > 0)
				sb.append("\r\n");
			sb.append(s, i, Math.min(s.length(), i + 76));
		}
		return sb.toString();
	}

	/**
	 * Line breaks are skipped; corrupt input gives null.
	 */
	public static byte[] decode(String s) {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// A null result is the only sign of bad input.
			return null;
		}
	}
}
