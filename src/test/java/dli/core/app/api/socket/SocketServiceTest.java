/*
 * Checks that SocketService, started with the host and port of a SocketServer run in a temporary
 * folder, connects, sends a command as JSON and passes the server's answer to its listener. The
 * service instance is reached through the binder that onBind returns from Robolectric's service
 * controller.
 */
package dli.core.app.api.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import dli.Idle;
import socketstub.SocketServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void boundServiceSendsACommandAndHearsTheServer() throws Exception {
		// The port must match the "port" extra of the start intent below, or the service points at
		// nothing.
		SocketServer server = new SocketServer(18792, dir.getRoot());
		server.start();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SocketService.class)
				.putExtra("host", "127.0.0.1").putExtra("port", 18792);
		// The steps run in this order: create, then startCommand with the intent's extras, then
		// onBind; the binder is cast to SocketBinder to reach the running instance.
		SocketService service = ((SocketService.SocketBinder) Robolectric.buildService(SocketService.class, start)
				.create().startCommand(0, 1).get().onBind(start)).getService();
		final List<JSONObject> heard = new ArrayList<JSONObject>();
		final SocketService s = service;
		service.setSocketListener(new SocketService.SocketListener() {
			@Override
			public void onConnect(boolean isConnect, String msg) {
			}

			@Override
			public void onData(JSONObject data) {
				heard.add(data);
			}
		});
		// Holds until isConnect is true, so the send below runs on an open connection.
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return s.isConnect();
			}
		});
		service.send("move", new JSONObject().put("x", 3));
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return heard.size() == 1;
			}
		});
		assertEquals("move", heard.get(0).getString("action"));
		assertEquals(3, heard.get(0).getJSONObject("param").getInt("x"));
		// disconnect has to leave isConnect false at once, before the server is stopped.
		service.disconnect();
		assertFalse(service.isConnect());
		server.stop();
	}
}
