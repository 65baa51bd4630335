/*
 * Stand-in for the app's Drupal server (not to be had): its data and what each api/ path answers.
 * Test classpath only; DrupalServer speaks the protocol. The data is held in memory, seeded from
 * data.json beside this file (tables client, roles, schools, groups, users, cards); every answer is
 * computed from it and from the request. A new path is one line in API plus one public method
 * "Object name(Call)"; a JSONArray result is paged by the server when the app sends a pager.
 * Tests read and change the data through db and find(). The client record turns on the app-update
 * check of user/login when it has "version" (and "min_version"): app_ver below min_version gives
 * app_update 2, below version 1, else 0.
 */
package drupalstub;

import drupalstub.DrupalServer.Call;
import drupalstub.DrupalServer.Fail;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrupalData {
	/** path -> {encryption the app sends it with (0 param, 1 token, 2 pack), handler method} */
	static final Map<String, String[]> API = new HashMap<String, String[]>();
	static {
		for (String s : new String[] { "user/login 2 login", "user/logout 0 logout", "user/loadClient 1 loadClient",
				"user/register 2 register", "user/passForget 0 passForget", "pushNotify/deviceReg 0 deviceReg",
				"group/family/getChildren 0 getChildren", "unread/statis 0 unreadStatis",
				"group/followFeed 0 followFeed", "group/community/feed 0 communityFeed", "card/feed 0 cardFeed",
				"bonus/load 0 bonusLoad", "file/newTmp 1 newTmp", "file/saveTmp 1 saveTmp" }) {
			String[] w = s.split(" ");
			API.put(w[0], new String[] { w[1], w[2] });
		}
	}

	public final JSONObject db;
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, ByteArrayOutputStream> tmp = new HashMap<String, ByteArrayOutputStream>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final String host;

	DrupalData(String host) throws java.io.IOException {
		this.host = host;
		try {
			db = new JSONObject(new String(DrupalServer.read(getClass().getResourceAsStream("data.json")), "UTF-8"));
		} catch (JSONException e) {
			throw new java.io.IOException(e);
		}
	}

	/** The first row of a table whose field equals the value (compared as text), or null. */
	public JSONObject find(String table, String field, Object value) {
		JSONArray t = db.optJSONArray(table);
		for (int i = 0; t != null && i < t.length(); i++)
			if (String.valueOf(value).equals(t.optJSONObject(i).optString(field)))
				return t.optJSONObject(i);
		return null;
	}

	// ===== user =====

	public Object login(Call c) throws Exception {
		JSONObject u = find("users", "name", c.param.optString("name"));
		if (u == null || !u.optString("pass").equals(c.param.optString("pass")))
			throw new Fail("Sorry, unrecognized username or password.");
		c.token = session(u);
		JSONObject client = db.getJSONObject("client");
		String ver = c.param.optString("app_ver");
		if (client.has("version") && ver.length() > 0)
			c.extra = new JSONObject().put("app_update", older(ver, client.optString("min_version")) ? 2
					: older(ver, client.getString("version")) ? 1 : 0);
		return user(u);
	}

	public Object logout(Call c) throws Exception {
		me(c);
		sessions.remove(c.access);
		return true;
	}

	public Object loadClient(Call c) throws Exception {
		return user(me(c));
	}

	public Object register(Call c) throws Exception {
		JSONObject p = c.param;
		String name = p.optString("name").trim(), mail = p.optString("mail").trim(), pass = p.optString("pass1");
		if (name.length() == 0)
			throw new Fail("Username field is required.");
		if (find("users", "name", name) != null)
			throw new Fail("The name " + name + " is already taken.");
		if (mail.length() > 0 && find("users", "mail", mail) != null)
			throw new Fail("The e-mail address " + mail + " is already taken.");
		if (pass.length() == 0 || !pass.equals(p.optString("pass2")))
			throw new Fail("The specified passwords do not match.");
		JSONObject roles = new JSONObject(), rids = db.getJSONObject("roles");
		JSONArray asked = p.optJSONArray("roles");
		for (int i = 0; asked != null && i < asked.length(); i++) {
			if (!rids.has(asked.getString(i)))
				throw new Fail("Unknown role " + asked.getString(i) + ".");
			roles.put(rids.getString(asked.getString(i)), asked.getString(i));
		}
		JSONArray users = db.getJSONArray("users");
		int uid = 0;
		for (int i = 0; i < users.length(); i++)
			uid = Math.max(uid, users.getJSONObject(i).getInt("uid"));
		JSONObject u = new JSONObject().put("uid", uid + 1).put("name", name).put("pass", pass).put("mail", mail)
				.put("realname", p.optString("main_title")).put("roles", roles)
				.put("language", c.lang == null ? "en" : c.lang).put("family_title", p.optString("family_title"))
				.put("phones", p.optJSONArray("phones")).put("agreement", p.optBoolean("bonus_agreement") ? 1 : 0)
				.put("bonus", 0).put("children", new JSONArray()).put("follow", new JSONArray());
		users.put(u);
		c.token = session(u);
		return new JSONObject().put("uid", uid + 1);
	}

	public Object passForget(Call c) throws Exception {
		String s = c.param.optString("search").trim();
		JSONObject u = find("users", "name", s);
		if (u == null && s.length() > 0)
			u = find("users", "mail", s);
		if (u == null || u.optString("mail").length() == 0)
			throw new Fail("Sorry, " + s + " is not recognized as a user name or an e-mail address.");
		u.put("reset_mails", u.optInt("reset_mails") + 1);
		return "Further instructions have been sent to your e-mail address.";
	}

	public Object deviceReg(Call c) throws Exception {
		JSONObject u = me(c);
		String key = c.param.optString("push_key");
		if (key.length() == 0)
			throw new Fail("push_key is required.");
		if (u.optJSONArray("devices") == null)
			u.put("devices", new JSONArray());
		if (!has(u.getJSONArray("devices"), key))
			u.getJSONArray("devices").put(key);
		return true;
	}

	public Object bonusLoad(Call c) throws Exception {
		me(c);
		JSONObject u = find("users", "uid", c.param.optInt("uid"));
		if (u == null)
			throw new Fail("No such user.");
		return new JSONObject().put("uid", u.getInt("uid")).put("bonus", String.valueOf(u.optInt("bonus")))
				.put("agreement", u.optInt("agreement"));
	}

	// ===== family, groups, cards =====

	public Object getChildren(Call c) throws Exception {
		JSONObject out = new JSONObject();
		JSONArray kids = me(c).optJSONArray("children");
		for (int i = 0; kids != null && i < kids.length(); i++)
			out.put(kids.getString(i), user(find("users", "uid", kids.get(i))));
		return out;
	}

	public Object unreadStatis(Call c) throws Exception {
		JSONObject u = me(c);
		int all = 0, community = 0;
		for (JSONObject g : followed(u, false)) {
			int n = unread(g, u);
			all += n;
			if ("community".equals(g.optString("type_key")))
				community += n;
		}
		return new JSONObject().put("0", all).put("3", community);
	}

	/** The groups the user follows ("community":1 leaves out official accounts); sort "unread" puts unread first. */
	public Object followFeed(Call c) throws Exception {
		final JSONObject u = me(c);
		List<JSONObject> gs = followed(u, c.param.optInt("community") == 1);
		if ("unread".equals(c.param.optString("sort")))
			Collections.sort(gs, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return unread(b, u) - unread(a, u);
				}
			});
		JSONArray out = new JSONArray();
		for (JSONObject g : gs) {
			JSONObject childs = new JSONObject();
			JSONArray kids = u.optJSONArray("children");
			for (int i = 0; kids != null && i < kids.length(); i++)
				if (has(g.optJSONArray("members"), kids.get(i)))
					childs.put(kids.getString(i), find("users", "uid", kids.get(i)).optString("realname"));
			out.put(group(g).put("gid", g.getInt("gid")).put("image_uri", g.optString("image"))
					.put("icon_uri", g.optString("icon")).put("isManage", manages(u, g) ? 1 : 0)
					.put("childs", childs).put("unread", unread(g, u)));
		}
		return out;
	}

	/** Communities, filtered by search (in the name), follow (true/false) and feature_filter (gtype_name). */
	public Object communityFeed(Call c) throws Exception {
		JSONObject u = me(c), p = c.param;
		JSONArray gs = db.getJSONArray("groups"), out = new JSONArray();
		for (int i = 0; i < gs.length(); i++) {
			JSONObject g = gs.getJSONObject(i);
			boolean follows = has(u.optJSONArray("follow"), g.get("gid"));
			if (!"community".equals(g.optString("type_key"))
					|| p.has("search") && !g.optString("name").toLowerCase().contains(p.optString("search").toLowerCase())
					|| p.has("follow") && p.optBoolean("follow") != follows
					|| p.has("feature_filter") && !p.optString("feature_filter").equals(g.optString("gtype_name")))
				continue;
			int count = 0;
			JSONArray us = db.getJSONArray("users");
			for (int j = 0; j < us.length(); j++)
				if (has(us.getJSONObject(j).optJSONArray("follow"), g.get("gid")))
					count++;
			out.put(group(g).put("id", g.getString("gid")).put("group_id", g.getInt("gid"))
					.put("icon_uri", g.optString("icon")).put("isFollow", follows ? 1 : 0)
					.put("star", follows ? "1" : "0").put("isManage", manages(u, g)).put("count", String.valueOf(count)));
		}
		return out;
	}

	/** Cards, newest first, filtered by gid and by category (of the card's group); popular sorts by likes. */
	public Object cardFeed(Call c) throws Exception {
		final JSONObject u = me(c), p = c.param;
		JSONArray ks = db.getJSONArray("cards");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < ks.length(); i++) {
			JSONObject k = ks.getJSONObject(i), g = find("groups", "gid", k.get("gid"));
			if (k.optInt("status", 1) == 1 && (!p.has("gid") || p.optInt("gid") == k.getInt("gid"))
					&& (!p.has("category") || p.optString("category").equals(g.optString("category"))))
				list.add(k);
		}
		final boolean popular = p.optBoolean("popular");
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				if (popular && count(b, "likes") != count(a, "likes"))
					return count(b, "likes") - count(a, "likes");
				return (int) (b.optLong("created") - a.optLong("created"));
			}
		});
		JSONArray out = new JSONArray();
		for (JSONObject k : list)
			out.put(card(k, u));
		return out;
	}

	// ===== files: file/newTmp, the raw blocks, file/saveTmp, then GET of the url =====

	public Object newTmp(Call c) throws Exception {
		String uri = "tmp" + UUID.randomUUID().toString().replace("-", "");
		tmp.put(uri, new ByteArrayOutputStream());
		return uri;
	}

	boolean push(String uri, byte[] block) {
		ByteArrayOutputStream b = uri == null ? null : tmp.get(uri);
		if (b != null)
			b.write(block, 0, block.length);
		return b != null;
	}

	/** manage: a managed file, result {fid, url}; otherwise the url as a plain reference. */
	public Object saveTmp(Call c) throws Exception {
		JSONObject p = c.param;
		ByteArrayOutputStream b = tmp.remove(p.optString("uri"));
		if (b == null)
			throw new Fail("No such upload.");
		byte[] bytes = b.toByteArray();
		StringBuilder sum = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(bytes))
			sum.append(String.format("%02x", x & 0xff));
		if (p.optLong("fileSize", bytes.length) != bytes.length
				|| p.has("checkSum") && !p.optString("checkSum").equals(sum.toString()))
			throw new Fail("The uploaded file is damaged.");
		if (db.optJSONArray("files") == null)
			db.put("files", new JSONArray());
		int fid = db.getJSONArray("files").length() + 1;
		String path = "files/" + fid + "/" + p.optString("fileName").replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(path, bytes);
		JSONObject f = new JSONObject().put("fid", fid).put("url", host + path).put("uid", c.uid);
		db.getJSONArray("files").put(f);
		return p.optBoolean("manage") ? new JSONObject().put("fid", fid).put("url", host + path) : host + path;
	}

	byte[] file(String path) {
		return files.get(path);
	}

	// ===== helpers =====

	private JSONObject me(Call c) throws Fail {
		JSONObject u = find("users", "uid", c.uid);
		if (c.uid == 0 || u == null)
			throw new Fail("Access denied for user anonymous.");
		return u;
	}

	private String session(JSONObject u) throws JSONException {
		String token = UUID.randomUUID().toString();
		sessions.put(token, u.getInt("uid"));
		return token;
	}

	/** A user as the app reads it: no pass; school as {name, icon}; local_name; reg_id lists the push keys. */
	private JSONObject user(JSONObject u) throws JSONException {
		JSONObject o = new JSONObject(u.toString()), s = find("schools", "id", u.opt("school"));
		o.remove("pass");
		o.put("school", s == null ? new JSONObject() : new JSONObject().put("name", s.optString("name")).put("icon", s.optString("icon")));
		o.put("local_name", new JSONObject().put("zh_hant", u.optString("realname")));
		StringBuilder keys = new StringBuilder();
		for (int i = 0; u.optJSONArray("devices") != null && i < u.getJSONArray("devices").length(); i++)
			keys.append(i > 0 ? "," : "").append(u.getJSONArray("devices").getString(i));
		o.put("reg_id", keys.toString());
		return o;
	}

	private JSONObject group(JSONObject g) throws JSONException {
		JSONObject o = new JSONObject(g.toString());
		o.remove("managers");
		o.remove("members");
		return o;
	}

	private JSONObject card(JSONObject k, JSONObject u) throws JSONException {
		JSONObject o = new JSONObject(k.toString()), g = find("groups", "gid", k.get("gid")),
				a = find("users", "uid", k.get("uid"));
		String[] when = { new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(k.optLong("created") * 1000)),
				new SimpleDateFormat("yyyyMMdd").format(new Date(k.optLong("created") * 1000)) };
		for (String x : new String[] { "likes", "read", "comments", "favorites", "signs" })
			o.remove(x);
		int me = u.getInt("uid");
		return o.put("assign_uid", a.getInt("uid")).put("assign_gid", g.getInt("gid"))
				.put("assign_name", a.optString("realname")).put("owner", a.optString("name"))
				.put("nickname", a.optString("realname")).put("owner_icon", "").put("group_name", g.optString("name"))
				.put("group_icon", g.optString("icon")).put("gtype_name", g.optString("gtype_name"))
				.put("group_follow", has(u.optJSONArray("follow"), g.get("gid")) ? 1 : 0)
				.put("unread", !has(k.optJSONArray("read"), me)).put("created_text", when[0]).put("changed_text", when[0])
				.put("date", when[1]).put("status", k.optInt("status", 1))
				.put("data", new JSONObject().put("like", new JSONObject().put("state", has(k.optJSONArray("likes"), me) ? 1 : 0)
						.put("count", count(k, "likes"))).put("comment_count", count(k, "comments"))
						.put("favorite", has(k.optJSONArray("favorites"), me) ? 1 : 0).put("sticky", k.optInt("sticky"))
						.put("signed", has(k.optJSONArray("signs"), me) ? 1 : 0));
	}

	private List<JSONObject> followed(JSONObject u, boolean noOfficial) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray f = u.optJSONArray("follow");
		for (int i = 0; f != null && i < f.length(); i++) {
			JSONObject g = find("groups", "gid", f.opt(i));
			if (g != null && !(noOfficial && "official".equals(g.optString("type_key"))))
				out.add(g);
		}
		return out;
	}

	private int unread(JSONObject g, JSONObject u) {
		int n = 0;
		JSONArray ks = db.optJSONArray("cards");
		for (int i = 0; i < ks.length(); i++) {
			JSONObject k = ks.optJSONObject(i);
			if (k.optInt("gid") == g.optInt("gid") && k.optInt("status", 1) == 1
					&& !has(k.optJSONArray("read"), u.optInt("uid")))
				n++;
		}
		return n;
	}

	private static boolean manages(JSONObject u, JSONObject g) {
		return has(g.optJSONArray("managers"), u.optInt("uid"));
	}

	private static int count(JSONObject o, String list) {
		return o.optJSONArray(list) == null ? 0 : o.optJSONArray(list).length();
	}

	private static boolean has(JSONArray a, Object v) {
		for (int i = 0; a != null && i < a.length(); i++)
			if (String.valueOf(v).equals(a.optString(i)))
				return true;
		return false;
	}

	/** a < b as dotted version numbers; an empty b is never newer. */
	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}

	private static int num(String s) {
		return s.matches("\\d+") ? Integer.parseInt(s) : 0;
	}
}
