/*
 * Converts a map to JSON, encrypts it with XXTEA under the MD5.hash of the key and encodes it as
 * Base64; decrypt reverses the steps to get a JSONObject back.
 */
package dli.core.app.api;

import dli.core.util.Base64;
import dli.core.util.MD5;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Cipher {

	// = Encrypt to Base64 String =
	public static String encrypt(Map<String, Object> content, String key) {
		String json = new JSONObject(content).toString();
		String realKey = MD5.hash(key);
		
		return Base64.encodeToString(XXTEA.encrypt(json.getBytes(), realKey.getBytes()), true);
	}
	
	// = Decrypt from Base64 String =
	public static JSONObject decrypt(String content, String key) {
		byte[] source = Base64.decode(content);
		String realKey = MD5.hash(key);
		String json = new String(XXTEA.decrypt(source, realKey.getBytes()));
		JSONObject object = null;
		
		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
		}
				
		// Null when the decrypted text is not valid JSON.
		return object;
	}
	
}
