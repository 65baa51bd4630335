/*
 * Runs DrupalService and DrupalApiResult against a local DrupalServer stub on port 18765, which is
 * started before and stopped after each test. login installs a client with the given pass as
 * DrupalService's client and sends a user/login command. It also keeps the service, so later
 * requests in the same test reuse it. Another test uses a bare socket that never answers to check
 * that parse gives up.
 */
package dli.core.app.api.drupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import drupalstub.DrupalServer;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrupalApiTest {
	private DrupalServer server;
	private DrupalService service;

	@Before
	public void start() throws Exception {
		// The stub expects this client name, key and pass. A different pass given to login is
		// refused with HTTP 403.
		server = new DrupalServer(18765, "wowbwow-android", "wowbwow-api-key", "wowbwow-api-pass");
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private DrupalApiResult login(String clientPass, String userPass) throws Exception {
		DrupalService.setClient(new DrupalApiClient("wowbwow-android", "wowbwow-api-key", clientPass));
		DrupalApiCmd cmd = new DrupalApiCmd("user/login", 2);
		cmd.setArgs("name", "parent.chen");
		cmd.setArgs("pass", userPass);
		service = new DrupalService(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18765/");
		return service.request(cmd);
	}

	@Test
	public void logsInThroughTheAppsClient() throws Exception {
		DrupalApiResult ok = login("wowbwow-api-pass", "chen12345");
		assertTrue(ok.isSuccess());
		assertEquals(4, ok.getJsonObject().getInt("uid"));
		assertEquals("parent", ok.getJsonObject().getJSONObject("roles").getString("4"));
		assertTrue(ok.getAccessToken().length() > 0);
		DrupalApiResult wrong = login("wowbwow-api-pass", "chen");
		assertFalse(wrong.isSuccess());
		assertTrue(wrong.getMessages().contains("unrecognized username or password"));
	}

	@Test
	public void pagesAListOnlyWhenAsked() throws Exception {
		login("wowbwow-api-pass", "chen12345");
		DrupalApiCmd cmd = new DrupalApiCmd("bonus/exchange/feed", 0);
		// The feed has six items in all, as the unpaged request below shows. At five per page that
		// makes two pages, and page 1 holds the single remaining item.
		cmd.setPager(5, 1);
		DrupalApiResult page = service.request(cmd);
		assertEquals(1, page.getPageNo());
		assertEquals(2, page.getPageMax());
		assertEquals(1, page.getJsonArray().length());
		cmd = new DrupalApiCmd("bonus/exchange/feed", 0);
		assertEquals(6, service.request(cmd).getJsonArray().length());
	}

	@Test
	public void refusesAClientWithAnotherPass() throws Exception {
		DrupalApiResult r = login("other-pass", "chen12345");
		assertFalse(r.isSuccess());
		assertEquals(RuntimeEnvironment.getApplication().getString(tw.dli.R.string.err_http_403), r.getMessages());
	}

	/** parse keeps the service's timeouts: a server that takes the request and never answers ends in a failure. */
	@Test
	public void parseGivesUpOnAServerThatNeverAnswers() throws Exception {
		// The socket is bound but never accepts a connection or replies, so the request waits
		// until the service's timeouts end it.
		ServerSocket silent = new ServerSocket(18766);
		service = new DrupalService(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18766/");
		FutureTask<DrupalApiResult> post = new FutureTask<DrupalApiResult>(new Callable<DrupalApiResult>() {
			public DrupalApiResult call() throws Exception {
				return DrupalApiResult.parse(service, "http://127.0.0.1:18766/", new StringEntity(""));
			}
		});
		Thread t = new Thread(post);
		// A daemon thread, so a request that hangs cannot keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		// The 30-second cap bounds the test. Going past it throws TimeoutException, which fails
		// the test.
		assertFalse(post.get(30, TimeUnit.SECONDS).isSuccess());
		silent.close();
	}
}
