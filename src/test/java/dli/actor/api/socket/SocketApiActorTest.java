/*
 * Runs a socket server on port 18790, rooted in a temporary folder, and plugs a SocketApiActor
 * into a Controller over a bare operation data. It then drives one session in order: connect, send
 * a command, receive a pushed one, upload a file, download it back, and disconnect. Replies arrive
 * from background work, so each step waits with Idle.until, which pumps the main looper until
 * Screen has recorded the expected callback. The download reuses the name under which the upload
 * was stored, so the two transfers must run in this order.
 */
package dli.actor.api.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import dli.Idle;
import dli.controller.Controller;
import dli.core.app.api.socket.IFileTransferListener;
import dli.core.app.api.socket.SocketDownloadTask;
import dli.core.app.api.socket.SocketUploadTask;
import dli.model.SocketData;
import dli.model.operationdata.ISocketOperationData;
import dli.model.operationdata.OperationData;
import socketstub.SocketServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketApiActorTest {
	/**
	 * Operation data that carries only the SocketData the actor reads and updates, so the test
	 * needs no whole app.
	 */
	static class SocketOperationData extends OperationData implements ISocketOperationData {
		final SocketData data = new SocketData();

		@Override
		public SocketData getSocketData() {
			return data;
		}
	}

	/** What a screen sees: status, server commands, and each transfer's progress and end. */
	static class Screen implements SocketData.SocketListener, IFileTransferListener {
		/**
		 * One "type value" string for each command the server sends to the client, in arrival
		 * order.
		 */
		final List<String> events = new ArrayList<String>();
		boolean connected;
		/**
		 * The total from the latest transfer's onStart and the value from its latest onProgress.
		 */
		long total, last;
		/**
		 * Stays null until a transfer finishes, then holds "success msg"; the test resets it
		 * between the two transfers.
		 */
		String done;

		@Override
		public void onConnect(boolean status, String msg) {
			connected = status;
		}

		@Override
		public void onRequest(String type, JSONObject value) {
			events.add(type + " " + value);
		}

		@Override
		public void onUploadStart(SocketUploadTask task) {
			// Registers this object as the upload's listener, so onStart, onProgress and onFinish
			// below record the upload.
			task.setUploadListener(this);
		}

		@Override
		public void onDownloadStart(SocketDownloadTask task) {
			task.setDownloadListener(this);
		}

		@Override
		public void onStart(long total) {
			this.total = total;
		}

		@Override
		public void onProgress(long value) {
			last = value;
		}

		@Override
		public void onFinish(boolean success, String msg) {
			done = success + " " + msg;
		}
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private SocketServer server;

	@Before
	public void start() throws Exception {
		// Shares the TemporaryFolder root, so the files the server stores can be read back from
		// that folder.
		server = new SocketServer(18790, dir.getRoot());
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void connectsSendsReceivesTransfersAndCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SocketOperationData op = new SocketOperationData();
		Controller controller = new Controller(op);
		SocketApiActor actor = new SocketApiActor(app);
		controller.addActor(actor);
		app.registerReceiver(actor.getNetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		final Screen screen = new Screen();
		op.getSocketData().addSocketListener(screen);

		op.executeAction(new SocketConnectRequest("127.0.0.1", 18790, 0));
		// The connect result arrives on the main looper, so the test waits for onConnect with
		// status true.
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.connected;
			}
		});
		// The server answers "hello" with a command of the same type that adds "from":1, which
		// becomes the first entry in events.
		op.executeAction(new SocketApiRequest("hello", new JSONObject().put("text", "hi")));
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.events.size() == 1;
			}
		});
		// A command pushed by the server reaches onRequest unprompted, so it becomes the second
		// entry.
		server.push("notice", new JSONObject().put("n", 2));
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.events.size() == 2;
			}
		});
		assertEquals("hi", server.received().get(0).getJSONObject("param").getString("text"));
		assertEquals(Arrays.asList("hello {\"text\":\"hi\",\"from\":1}", "notice {\"n\":2}"), screen.events);

		File local = dir.newFile("note.txt");
		Files.write(local.toPath(), "twelve bytes".getBytes());
		op.executeAction(new SocketFileRequest(SocketFileRequest.ACTION_UPLOAD, local.getPath()));
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.done != null;
			}
		});
		// A successful upload finishes with a null message, so done reads "true null".
		assertEquals("true null", screen.done);
		// The transfer reports 16 for the 12-byte file, so these assertions check the reported
		// total, not the file length.
		assertEquals(16, screen.total);
		assertEquals(16, screen.last);
		// Takes the first file under uploads, which is the only one, since this test uploads once.
		File stored = dir.getRoot().toPath().resolve("uploads").toFile().listFiles()[0];
		assertEquals("twelve bytes", new String(Files.readAllBytes(stored.toPath())));

		// Clearing done lets the next wait detect the download's own finish.
		screen.done = null;
		op.executeAction(new SocketFileRequest(SocketFileRequest.ACTION_DOWNLOAD, "uploads/" + stored.getName()));
		Idle.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.done != null;
			}
		});
		assertTrue(screen.done, screen.done.startsWith("true "));
		// On success the message after "true " is the local path of the downloaded file;
		// substring(5) skips those five characters.
		assertEquals("twelve bytes", new String(Files.readAllBytes(new File(screen.done.substring(5)).toPath())));
		assertEquals(14, screen.total);
		assertEquals(14, screen.last);

		op.executeAction(new SocketClientRequest(SocketClientRequest.ACTION_DISCONNECT));
		// These are checked without pumping the looper, so disconnecting has to update the status
		// before executeAction returns.
		assertFalse(screen.connected);
		assertFalse(op.getSocketData().isConnect());
	}
}
