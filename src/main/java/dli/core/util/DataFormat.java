package dli.core.util;

import java.util.Locale;

public class DataFormat {
	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from an hour on.
	 */
	public static String toDurationString(long millis) {
		// Parts of a second are dropped. 65 000 gives "01:05" and 3 725 000 gives "1:02:05".
		long s = millis / 1000;
		if (s >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}
}
