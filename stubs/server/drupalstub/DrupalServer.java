/*
 * Stand-in for the app's Drupal server (not to be had): the HTTP side of its "api/" module, of its chunked
 * upload and of its file store, as dli.core.app.api.drupal.DrupalApi and HugeUploadTask use them.
 * Test classpath only. What each path answers, and the data, are in DrupalData.
 *
 *   POST /api/<path>   form: client, lang, [pageSize, pageNo], param | param+token | pack, [access_token]
 *                      reply {success, result, [pager], [error], [access_token], [extra]}
 *   POST /?boot=octet-stream&uri=<tmp uri>   raw block, reply "true"
 *   GET  /files/...    a stored file
 *   GET  /             the site's front page (DrupalService.isConnected pings it)
 * A wrong client, or a token/pack that does not open with the key or holds another pass, gets HTTP 403.
 */
package drupalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dli.core.app.api.Cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrupalServer {
	/** One API call as a handler sees it; handlers set extra and token to add them to the reply. */
	public static class Call {
		public JSONObject param;
		public String lang, access, token;
		public int uid;
		public JSONObject extra;
	}

	/** Thrown by a handler: the reply is {success:false, error:message}. */
	public static class Fail extends Exception {
		public Fail(String msg) {
			super(msg);
		}
	}

	private static class Refused extends Exception {
	}

	private final String client, key, pass;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final DrupalData data;

	public DrupalServer(int port, String client, String key, String pass) throws IOException {
		this.client = client;
		this.key = key;
		this.pass = pass;
		http = bind(port);
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		data = new LibraryData("http://127.0.0.1:" + port + "/");
	}

	/** Waits while another run on this machine holds the port. */
	private static HttpServer bind(int port) throws IOException {
		for (int i = 0;; i++)
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (java.net.BindException e) {
				if (i == 3000)
					throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public DrupalData data() {
		return data;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		byte[] body = read(ex.getRequestBody()), out;
		int status = 200;
		synchronized (this) {
			try {
				// For "/" this stub always sends the same fixed HTML, whereas a Drupal site
				// renders its configured front page.
				if (path.startsWith("/api/") && DrupalData.API.containsKey(path.substring(5)))
					out = api(path.substring(5), form(new String(body, "UTF-8"))).toString().getBytes("UTF-8");
				else if (query != null && "octet-stream".equals(form(query).get("boot")))
					out = String.valueOf(data.push(form(query).get("uri"), body)).getBytes();
				else if ("/".equals(path))
					out = "<html><body>wowbwow</body></html>".getBytes("UTF-8");
				else if ((out = data.file(path.substring(1))) == null) {
					status = 404;
					out = "Not found".getBytes();
				}
			} catch (Refused e) {
				status = 403;
				out = "Access denied".getBytes();
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				out = String.valueOf(e).getBytes();
			}
		}
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private JSONObject api(String path, Map<String, String> f) throws Exception {
		String[] h = DrupalData.API.get(path);
		if (!client.equals(f.get("client")))
			throw new Refused();
		Call c = new Call();
		int enc = Integer.parseInt(h[0]);
		if (f.get("pack") != null)
			c.param = open(f.get("pack")).optJSONObject("param");
		else if (enc == 2 || enc == 1 && f.get("token") == null)
			throw new Refused();
		else {
			if (f.get("token") != null)
				open(f.get("token"));
			if (f.get("param") != null)
				c.param = new JSONObject(f.get("param"));
		}
		if (c.param == null)
			c.param = new JSONObject();
		c.lang = f.get("lang");
		c.access = f.get("access_token");
		Integer uid = c.access == null ? null : data.sessions.get(c.access);
		c.uid = uid == null ? 0 : uid;

		JSONObject reply = new JSONObject();
		try {
			Method m = data.getClass().getMethod(h[1], Call.class);
			Object result = m.invoke(data, c);
			reply.put("success", true);
			if (result instanceof JSONArray && f.get("pageSize") != null)
				result = page((JSONArray) result, Integer.parseInt(f.get("pageSize")),
						Integer.parseInt(f.get("pageNo")), reply);
			reply.put("result", result == null ? JSONObject.NULL : result);
		} catch (InvocationTargetException e) {
			if (!(e.getCause() instanceof Fail))
				throw (Exception) e.getCause();
			reply.put("success", false);
			reply.put("error", e.getCause().getMessage());
		}
		if (c.extra != null)
			reply.put("extra", c.extra);
		if (c.token != null)
			reply.put("access_token", c.token);
		return reply;
	}

	/** One page of a list; pageNo is 0-based and echoed, pageMax is the number of pages. */
	private static JSONArray page(JSONArray all, int size, int no, JSONObject reply) throws Exception {
		int count = all.length(), max = (count + size - 1) / size;
		JSONArray part = new JSONArray();
		for (int i = no * size; i < count && i < (no + 1) * size; i++)
			part.put(all.get(i));
		reply.put("pager", new JSONObject().put("pageSize", size).put("pageNo", no).put("pageMax", max)
				.put("count", count).put("pageMore", no + 1 < max));
		return part;
	}

	private JSONObject open(String sealed) throws Refused {
		JSONObject o = null;
		try {
			o = Cipher.decrypt(sealed, key);
		} catch (Exception e) {
		}
		if (o == null || !pass.equals(o.optString("pass")))
			throw new Refused();
		return o;
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
