/*
 * Runs one login call through DrupalApiTask against a local stub Drupal server, outside any actor,
 * and checks the order and content of its two callbacks.
 */
package dli.core.app.api.drupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dli.Idle;
import drupalstub.DrupalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrupalApiTaskTest {
	@Test
	public void oneCallOutsideTheActorsWithItsCallbacks() throws Exception {
		// The stub listens on port 18766 and is given the same three credential strings as the
		// client below.
		DrupalServer server = new DrupalServer(18766, "wowbwow-android", "wowbwow-api-key", "wowbwow-api-pass");
		server.start();
		DrupalService.setClient(new DrupalApiClient("wowbwow-android", "wowbwow-api-key", "wowbwow-api-pass"));
		DrupalApiCmd cmd = new DrupalApiCmd("user/login", 2);
		cmd.setArgs("name", "teacher.lin");
		cmd.setArgs("pass", "lin12345");
		final List<String> seen = new ArrayList<String>();
		// The service points at the stub on the loopback address.
		DrupalService service = new DrupalService(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18766/");
		assertTrue(service.isConnected());
		new DrupalApiTask(service)
				.setOnPreExecuteListener(new DrupalApiTask.OnPreExecuteListener() {
					@Override
					public void onPreExecute() {
						seen.add("pre");
					}
				}).setOnResultHandler(new DrupalApiTask.OnResultListener() {
					@Override
					public void onResult(DrupalApiResult api) {
						try {
							seen.add(api.isSuccess() + " " + api.getJsonObject().getString("realname"));
						} catch (JSONException e) {
							seen.add(e.toString());
						}
					}
				}).execute(cmd);
		// execute has called the pre listener before it returns; the result has not come yet.
		assertEquals(Arrays.asList("pre"), seen);
		// Waits until the result listener has added its entry; then success and the realname from
		// the login reply are checked.
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return seen.size() == 2;
			}
		});
		assertEquals("true Lin Mei", seen.get(1));
		server.stop();
	}
}
