/*
 * Stand-in for the app's socket server (not to be had), as dli.actor.api.socket.SocketApiActor,
 * dli.core.app.api.socket.SocketService and the socket tasks use it. Test classpath only.
 *
 *   port     API channel, UTF-8 JSON lines {"action":..,"param":{..}}. Each command a client sends is
 *            passed on to every connected client with "from" (the sender's number) added to its param;
 *            push() sends one from the server. received() lists the commands in order.
 *   port+1   file channel, one connection per transfer:
 *            upload   "2\n" name "\n" length  -> "1\n", the bytes -> stored path "\n", close
 *            download "1\n" path "\n" "0"     -> status "\n" name-or-error "\n" size "\n", wait "1",
 *                                                the bytes, wait the client's "1"/"0", close
 *            Files live under the folder given; uploads go to uploads/ in it.
 */
package socketstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketServer {
	private final ServerSocket api, file;
	private final File dir;
	private final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();
	private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
	private final List<Socket> open = new CopyOnWriteArrayList<Socket>();
	private int count;

	public SocketServer(int port, File dir) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		api = new ServerSocket(port, 10, local);
		file = new ServerSocket(port + 1, 10, local);
		this.dir = dir;
	}

	public void start() {
		accept(api, true);
		accept(file, false);
	}

	public void stop() throws IOException {
		api.close();
		file.close();
		for (Socket s : open)
			s.close();
	}

	public List<JSONObject> received() {
		return new ArrayList<JSONObject>(received);
	}

	public void push(String action, JSONObject param) throws JSONException, IOException {
		byte[] line = (new JSONObject().put("action", action).put("param", param) + "\n").getBytes("UTF-8");
		for (OutputStream o : clients) {
			synchronized (o) {
				o.write(line);
				o.flush();
			}
		}
	}

	private void accept(final ServerSocket server, final boolean isApi) {
		new Thread() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						open.add(s);
						new Thread() {
							@Override
							public void run() {
								try {
									if (isApi)
										commands(s);
									else
										transfer(s);
								} catch (Exception e) {
									if (!server.isClosed())
										e.printStackTrace();
								} finally {
									open.remove(s);
									try {
										s.close();
									} catch (IOException e) {
									}
								}
							}
						}.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}.start();
	}

	private void commands(Socket s) throws Exception {
		OutputStream out = s.getOutputStream();
		int me;
		synchronized (this) {
			me = ++count;
		}
		clients.add(out);
		try {
			InputStream in = s.getInputStream();
			for (String line; (line = line(in)) != null;) {
				JSONObject cmd;
				try {
					cmd = new JSONObject(line);
				} catch (JSONException e) {
					continue;
				}
				received.add(cmd);
				JSONObject param = cmd.optJSONObject("param") == null ? new JSONObject()
						: new JSONObject(cmd.getJSONObject("param").toString());
				push(cmd.optString("action"), param.put("from", me));
			}
		} finally {
			clients.remove(out);
		}
	}

	private void transfer(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		String service = line(in), name = line(in);
		String size = rest(s, in);
		if ("2".equals(service)) {
			long length = Long.parseLong(size.trim());
			out.write("1\n".getBytes());
			out.flush();
			String stored = "uploads/" + System.currentTimeMillis() + "_" + new File(name).getName();
			File f = new File(dir, stored);
			f.getParentFile().mkdirs();
			FileOutputStream fo = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			for (long left = length; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				fo.write(buf, 0, n);
				left -= n;
			}
			fo.close();
			out.write((stored + "\n").getBytes("UTF-8"));
			out.flush();
		} else if ("1".equals(service)) {
			File f = new File(dir, name);
			boolean inside = f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
			if (!inside || !f.isFile()) {
				out.write((inside ? "404\nFile not found\n0\n" : "403\nAccess denied\n0\n").getBytes());
				out.flush();
				return;
			}
			out.write(("200\n" + f.getName() + "\n" + f.length() + "\n").getBytes("UTF-8"));
			out.flush();
			if (in.read() != '1')
				return;
			FileInputStream fi = new FileInputStream(f);
			byte[] buf = new byte[8192];
			for (int n; (n = fi.read(buf)) > 0;)
				out.write(buf, 0, n);
			fi.close();
			out.flush();
			in.read();
		}
	}

	/** One line read byte by byte, so no file bytes are taken in advance; null at the end. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return b.size() == 0 ? null : b.toString("UTF-8");
			b.write(c);
		}
		return b.toString("UTF-8").replace("\r", "");
	}

	/** What the client sends after the second line without a newline: what arrives until it waits. */
	private static String rest(Socket s, InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		b.append((char) in.read());
		s.setSoTimeout(300);
		try {
			for (int c; (c = in.read()) >= 0;)
				b.append((char) c);
		} catch (SocketTimeoutException e) {
		}
		s.setSoTimeout(0);
		return b.toString();
	}
}
