/*
 * Checks that Cipher's encrypt and decrypt carry a map of a string and a number through a key and
 * back.
 */
package dli.core.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {
	@Test
	public void decryptGivesBackTheMapOnlyWithTheSameKey() throws Exception {
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("account", "parent1");
		content.put("uid", 7);
		String sealed = Cipher.encrypt(content, "secret");
		JSONObject opened = Cipher.decrypt(sealed, "secret");
		assertEquals("parent1", opened.getString("account"));
		assertEquals(7, opened.getInt("uid"));
		// Decrypting with another key gives null rather than the map.
		assertNull(Cipher.decrypt(sealed, "other"));
	}
}
