/*
 * Encryption and decryption are mirror pipelines: bytes to words, the rounds over the whole word
 * array, then words back to bytes. Only encrypt adds the length word, and only decrypt checks and
 * strips it. If a cipher text's last word does not give a length in range, the result is empty.
 */
package dli.core.app.api;

/**
 * XXTEA over bytes: the data is packed little-endian into words with its length appended, the key
 * is the first 16 bytes of the given key.
 */
public class XXTEA {
	private static final int DELTA = 0x9E3779B9;

	public static byte[] encrypt(byte[] data, byte[] key) {
		if (data.length == 0)
			return data;
		// A 1-byte input becomes 2 words (its data and the length 1), so any non-empty input goes
		// through the rounds.
		return toBytes(encrypt(toInts(data, true), toInts(fixKey(key), false)), false);
	}

	/**
	 * Empty when the data is not a valid cipher text (Cipher then parses nothing and gives null).
	 */
	public static byte[] decrypt(byte[] data, byte[] key) {
		// Output from encrypt is whole words, so a length that is not a multiple of 4 is rejected
		// at once.
		if (data == null || data.length == 0 || data.length % 4 != 0)
			return new byte[0];
		return toBytes(decrypt(toInts(data, false), toInts(fixKey(key), false)), true);
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k) {
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
	}

	private static int[] encrypt(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1)
			return v;
		// Round count is 6 + 52 / word count. For example, 2 words give 6 + 26 = 32 rounds, and
		// 100 words give 6.
		int z = v[n], y, sum = 0, e, p, q = 6 + 52 / (n + 1);
		while (q-- > 0) {
			sum += DELTA;
			e = (sum >>> 2) & 3;
			for (p = 0; p < n; p++) {
				y = v[p + 1];
				z = v[p] += mx(sum, y, z, p, e, k);
			}
			y = v[0];
			z = v[n] += mx(sum, y, z, p, e, k);
		}
		return v;
	}

	private static int[] decrypt(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1)
			return v;
		int z, y = v[0], sum, e, p, q = 6 + 52 / (n + 1);
		// Starts from the sum encrypt ended with (q additions of DELTA, with int overflow) and
		// steps back down to 0.
		sum = q * DELTA;
		while (sum != 0) {
			e = (sum >>> 2) & 3;
			for (p = n; p > 0; p--) {
				z = v[p - 1];
				y = v[p] -= mx(sum, y, z, p, e, k);
			}
			z = v[n];
			y = v[0] -= mx(sum, y, z, p, e, k);
			sum -= DELTA;
		}
		return v;
	}

	private static byte[] fixKey(byte[] key) {
		byte[] k = new byte[16];
		// A key shorter than 16 bytes leaves the remaining bytes zero.
		System.arraycopy(key, 0, k, 0, Math.min(16, key.length));
		return k;
	}

	private static int[] toInts(byte[] data, boolean withLength) {
		int n = (data.length + 3) >>> 2;
		int[] result = new int[withLength ? n + 1 : n];
		if (withLength)
			result[n] = data.length;
		for (int i = 0; i < data.length; i++)
			result[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
		return result;
	}

	private static byte[] toBytes(int[] data, boolean withLength) {
		int n = data.length << 2;
		if (withLength) {
			int m = data[data.length - 1];
			n -= 4;
			// The stored length must fit the data words. For example, 3 data words (12 bytes)
			// allow a length of 9 to 12.
			if (m < n - 3 || m > n)
				return new byte[0];
			n = m;
		}
		byte[] result = new byte[n];
		for (int i = 0; i < n; i++)
			result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
		return result;
	}
}
