/*
 * Stand-in for the app's Drupal server (not to be had): the paths that only the libraries' own jobs call
 * (no screen does): the shop bridge wsBridge (products, cart, address book, orders, tracked products),
 * bonus/activate, reported cards and comments (card/feed with sucks, their logs, sucks_feed and
 * sucks_cancel), card/correct, homework/rec/add_log, group/attend/* and card/subject/*. Test classpath
 * only. It extends DrupalData with its own tables, seeded from library.json beside this file, and serves
 * the seed files under files/seed/. Every answer is computed from the data and the request.
 */
package drupalstub;

import drupalstub.DrupalServer.Call;
import drupalstub.DrupalServer.Fail;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryData extends DrupalData {
	static {
		for (String s : new String[] { "wsBridge 1 wsBridge", "bonus/activate 0 activate", "card/log 0 cardLog",
				"card/comment/log 0 commentLog", "card/sucks_cancel 0 cardSucksCancel",
				"card/comment/sucks_cancel 0 commentSucksCancel", "card/comment/sucks_feed 0 sucksFeed",
				"card/correct 0 correct", "homework/rec/add_log 0 addLog", "group/attend/taskAdd 0 attendAdd",
				"group/attend/taskList 0 attendList", "group/attend/load 0 attendLoad", "group/attend/save 0 attendSave",
				"card/subject/feed 0 subjectFeed", "card/subject/add 0 subjectAdd",
				"card/subject/update 0 subjectUpdate", "card/subject/del 0 subjectDel" }) {
			String[] w = s.split(" ");
			API.put(w[0], new String[] { w[1], w[2] });
		}
	}

	LibraryData(String host) throws java.io.IOException {
		super(host);
		try {
			JSONObject seed = new JSONObject(new String(DrupalServer.read(getClass().getResourceAsStream("library.json")), "UTF-8"));
			for (Iterator<String> i = seed.keys(); i.hasNext();) {
				String k = i.next();
				db.put(k, seed.get(k));
			}
		} catch (JSONException e) {
			throw new java.io.IOException(e);
		}
	}

	@Override
	byte[] file(String path) {
		byte[] b = super.file(path);
		try {
			if (b == null && path.startsWith("files/seed/") && !path.contains(".."))
				b = DrupalServer.read(getClass().getResourceAsStream(path));
		} catch (Exception e) {
		}
		return b;
	}

	// ===== shop bridge: {service:"SHOP", action:"shop/...", param:{...}} =====

	public Object wsBridge(Call c) throws Exception {
		JSONObject u = me(c), p = c.param.optJSONObject("param") == null ? new JSONObject() : c.param.getJSONObject("param");
		String a = c.param.optString("action");
		if (!"SHOP".equals(c.param.optString("service")))
			throw new Fail("Unknown service " + c.param.optString("service") + ".");
		int uid = u.getInt("uid");
		if (a.equals("shop/product/list")) {
			JSONArray ps = db.getJSONArray("shop_products"), out = new JSONArray();
			for (int i = 0; i < ps.length(); i++)
				if (!p.has("pid") || p.optInt("pid") == ps.getJSONObject(i).getInt("pid"))
					out.put(product(ps.getJSONObject(i), uid));
			return out;
		}
		if (a.equals("shop/product/content")) {
			JSONObject o = product(row("shop_products", "pid", p.optInt("pid"), "product"), uid);
			JSONArray rel = new JSONArray(), ids = o.optJSONArray("related");
			for (int i = 0; ids != null && i < ids.length(); i++)
				rel.put(product(row("shop_products", "pid", ids.get(i), "product"), uid));
			return o.put("related_products", rel);
		}
		if (a.startsWith("shop/cart/")) {
			JSONObject cart = cart(uid);
			JSONArray items = cart.getJSONArray("line_items");
			if (a.equals("shop/cart/add")) {
				JSONObject pr = row("shop_products", "pid", p.optInt("pid"), "product");
				JSONObject li = item(items, "pid", pr.getInt("pid"));
				int q = p.optInt("quantity") + (li == null ? 0 : li.getInt("quantity"));
				if (p.optInt("quantity") < 1 || q > pr.optInt("stock"))
					throw new Fail("Only " + pr.optInt("stock") + " of " + pr.optString("title") + " can be ordered.");
				if (li == null)
					items.put(li = new JSONObject().put("line_item_id", next("line_item")).put("pid", pr.getInt("pid")));
				li.put("quantity", q);
				return new JSONObject().put("order_id", cart.getInt("order_id")).put("line_item_id", li.getInt("line_item_id"));
			}
			if (a.equals("shop/cart/delete")) {
				JSONObject li = item(items, "line_item_id", p.optInt("line_item_id"));
				if (li == null)
					throw new Fail("No such item in the cart.");
				items.remove(index(items, li));
				return true;
			}
			if (a.equals("shop/cart/update")) {
				if (p.optInt("order_id") != cart.getInt("order_id"))
					throw new Fail("No such cart.");
				JSONArray ch = p.optJSONArray("line_item");
				for (int i = 0; ch != null && i < ch.length(); i++) {
					JSONObject x = ch.getJSONObject(i), li = item(items, "line_item_id", x.optInt("line_item_id"));
					if (li == null)
						throw new Fail("No such item in the cart.");
					if (x.optInt("quantity") > find("shop_products", "pid", li.get("pid")).optInt("stock"))
						throw new Fail("Not enough in stock.");
					if (x.optInt("quantity") > 0)
						li.put("quantity", x.optInt("quantity"));
					else
						items.remove(index(items, li));
				}
				return true;
			}
			return order(cart);
		}
		if (a.equals("shop/account/addressbook") || a.equals("shop/account/edit_addressbook")) {
			if (p.has("uid") && p.optInt("uid") != uid)
				throw new Fail("Access denied.");
			JSONObject book = find("shop_addresses", "uid", uid);
			if (book == null)
				db.getJSONArray("shop_addresses").put(book = new JSONObject().put("uid", uid)
						.put("name", u.optString("realname")).put("phone", "").put("address", ""));
			if (a.equals("shop/account/addressbook"))
				return book;
			JSONObject edit = new JSONObject(book.toString());
			for (Iterator<String> i = p.keys(); i.hasNext();) {
				String k = i.next();
				if (!k.equals("uid"))
					edit.put(k, p.get(k));
			}
			if (edit.optString("name").trim().length() == 0 || edit.optString("address").trim().length() == 0)
				throw new Fail("Please give a name and an address.");
			for (Iterator<String> i = edit.keys(); i.hasNext();) {
				String k = i.next();
				book.put(k, edit.get(k));
			}
			return book;
		}
		if (a.equals("shop/order/list")) {
			JSONArray os = db.getJSONArray("shop_orders"), out = new JSONArray();
			for (int i = os.length() - 1; i >= 0; i--)
				if (os.getJSONObject(i).getInt("uid") == uid && !"cart".equals(os.getJSONObject(i).optString("status")))
					out.put(order(os.getJSONObject(i)));
			return out;
		}
		if (a.startsWith("shop/track/")) {
			JSONArray t = db.getJSONArray("shop_tracks");
			if (a.equals("shop/track/list")) {
				if (p.optInt("uid") != uid)
					throw new Fail("Access denied.");
				JSONArray out = new JSONArray();
				for (int i = 0; i < t.length(); i++)
					if (t.getJSONObject(i).getInt("uid") == uid)
						out.put(product(find("shop_products", "pid", t.getJSONObject(i).get("pid")), uid));
				return out;
			}
			JSONObject pr = row("shop_products", "pid", p.optInt("pid"), "product");
			int at = tracked(uid, pr.getInt("pid"));
			if (a.equals("shop/track/add") && at < 0)
				t.put(new JSONObject().put("uid", uid).put("pid", pr.getInt("pid")));
			else if (a.equals("shop/track/delete") && at >= 0)
				t.remove(at);
			else
				throw new Fail(pr.optString("title") + (at < 0 ? " is not" : " is already") + " in your favourites.");
			return true;
		}
		throw new Fail("Unknown action " + a + ".");
	}

	private JSONObject product(JSONObject pr, int uid) throws JSONException {
		return new JSONObject(pr.toString()).put("track", tracked(uid, pr.getInt("pid")) >= 0 ? "1" : "0");
	}

	private int tracked(int uid, int pid) throws JSONException {
		JSONArray t = db.getJSONArray("shop_tracks");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("uid") == uid && t.getJSONObject(i).getInt("pid") == pid)
				return i;
		return -1;
	}

	/** The user's open cart, made when there is none. */
	private JSONObject cart(int uid) throws JSONException {
		JSONArray os = db.getJSONArray("shop_orders");
		for (int i = 0; i < os.length(); i++)
			if (os.getJSONObject(i).getInt("uid") == uid && "cart".equals(os.getJSONObject(i).optString("status")))
				return os.getJSONObject(i);
		JSONObject o = new JSONObject().put("order_id", next("order")).put("uid", uid).put("status", "cart")
				.put("line_items", new JSONArray());
		os.put(o);
		return o;
	}

	/** An order as the app reads it: {order_id, status, products[{line_item_id, pid, title, price, quantity}], total}. */
	private JSONObject order(JSONObject o) throws JSONException {
		JSONArray items = o.getJSONArray("line_items"), out = new JSONArray();
		int total = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject li = items.getJSONObject(i), pr = find("shop_products", "pid", li.get("pid"));
			out.put(new JSONObject(li.toString()).put("title", pr.optString("title")).put("price", pr.optInt("price")));
			total += pr.optInt("price") * li.getInt("quantity");
		}
		return new JSONObject().put("order_id", o.getInt("order_id")).put("status", o.optString("status"))
				.put("created", o.optLong("created")).put("products", out).put("total", total);
	}

	// ===== bonus =====

	/** The user (or a child of theirs) accepts the bonus terms. */
	public Object activate(Call c) throws Exception {
		JSONObject u = pupil(c, c.param.optInt("uid"));
		u.put("agreement", 1);
		return new JSONObject().put("uid", u.getInt("uid")).put("bonus", String.valueOf(u.optInt("bonus")))
				.put("agreement", 1);
	}

	// ===== reports: the reported cards and comments of the groups one manages =====

	@Override
	public Object cardFeed(Call c) throws Exception {
		JSONArray all = (JSONArray) super.cardFeed(c);
		if (c.param.optInt("sucks") != 1)
			return all;
		JSONArray out = new JSONArray(), seen = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.getJSONObject(i), k = find("cards", "id", o.get("id"));
			if (count(k, "reports") > 0 && manages(me(c), k) && !has(seen, k.get("id"))) {
				seen.put(k.get("id"));
				out.put(o.put("sucks", count(k, "reports")));
			}
		}
		return out;
	}

	public Object cardLog(Call c) throws Exception {
		return log(card(c, true));
	}

	public Object commentLog(Call c) throws Exception {
		return log(comment(c)[1]);
	}

	public Object cardSucksCancel(Call c) throws Exception {
		card(c, true).remove("reports");
		return true;
	}

	public Object commentSucksCancel(Call c) throws Exception {
		comment(c)[1].remove("reports");
		return true;
	}

	/** Reported comments, newest first, of the group asked for or of every group one manages. */
	public Object sucksFeed(Call c) throws Exception {
		JSONArray ks = db.getJSONArray("cards"), out = new JSONArray();
		for (int i = ks.length() - 1; i >= 0; i--) {
			JSONObject k = ks.getJSONObject(i);
			JSONArray ms = k.optJSONArray("comments");
			if (!manages(me(c), k) || c.param.has("gid") && c.param.optInt("gid") != k.getInt("gid"))
				continue;
			for (int j = ms == null ? -1 : ms.length() - 1; j >= 0; j--) {
				JSONObject m = ms.getJSONObject(j);
				if (count(m, "reports") > 0 && m.optInt("status", 1) == c.param.optInt("status", 1))
					out.put(new JSONObject().put("cm_id", m.getInt("cm_id")).put("mid", k.getInt("id"))
							.put("gid", k.getInt("gid")).put("uid", m.getInt("uid")).put("nickname", name(m.getInt("uid")))
							.put("comment", m.optString("comment")).put("sucks", count(m, "reports")));
			}
		}
		return out;
	}

	private JSONArray log(JSONObject o) throws JSONException {
		JSONArray r = o.optJSONArray("reports"), out = new JSONArray();
		for (int i = 0; r != null && i < r.length(); i++)
			out.put(new JSONObject(r.getJSONObject(i).toString()).put("action_id", 10)
					.put("nickname", name(r.getJSONObject(i).getInt("uid"))));
		return out;
	}

	// ===== homework: a teacher's correction, a pupil's recording log =====

	/** Marks a pupil's reply to a recording card: score, comment, chosen options, voice comment. */
	public Object correct(Call c) throws Exception {
		JSONObject p = c.param, k = card(c, true), d = k.optJSONObject("data");
		JSONObject replies = k.optJSONObject("replies"), r = replies == null ? null : replies.optJSONObject(p.optString("uid"));
		if (k.optInt("type") != 400 || r == null)
			throw new Fail(name(p.optInt("uid")) + " has no reply to mark.");
		JSONObject choose = new JSONObject(), ask = d == null ? null : d.optJSONObject("ask_setting");
		for (String s : new String[] { "improve_choose", "rank_choose" }) {
			JSONObject set = ask == null ? null : ask.optJSONObject(s);
			JSONArray ids = p.optJSONArray(s);
			for (int i = 0; ids != null && i < ids.length(); i++)
				if (set == null || !set.getJSONObject("options").has(ids.getString(i)))
					throw new Fail("Unknown option " + ids.getString(i) + ".");
			if (set != null)
				choose.put(set.getString("choose_id"), ids == null ? new JSONArray() : ids);
		}
		if (p.has("comment_rec") && !stored(p.getString("comment_rec")))
			throw new Fail("The voice comment is missing.");
		r.put("reply_state", 4).put("score", p.optString("score")).put("comment", p.optString("comment"))
				.put("choose", choose).put("comment_rec_file", p.optString("comment_rec")).put("marker", c.uid);
		return true;
	}

	/** A pupil's recordings of a homework card, as files uploaded to this server. */
	public Object addLog(Call c) throws Exception {
		JSONObject k = row("cards", "id", c.param.optInt("id"), "card"), pupil = pupil(c, c.param.optInt("uid"));
		JSONArray uris = c.param.optJSONArray("uri");
		if (!has(find("groups", "gid", k.get("gid")).optJSONArray("members"), pupil.get("uid")))
			throw new Fail(pupil.optString("realname") + " is not in this class.");
		for (int i = 0; uris != null && i < uris.length(); i++)
			if (!stored(uris.getString(i)))
				throw new Fail("Unknown file " + uris.getString(i) + ".");
		if (uris == null || uris.length() == 0)
			throw new Fail("The recording is missing.");
		JSONObject logs = k.optJSONObject("rec_logs");
		if (logs == null)
			k.put("rec_logs", logs = new JSONObject());
		JSONArray mine = logs.optJSONArray(pupil.getString("uid"));
		if (mine == null)
			logs.put(pupil.getString("uid"), mine = new JSONArray());
		for (int i = 0; i < uris.length(); i++)
			mine.put(new JSONObject().put("uri", uris.getString(i)).put("created", System.currentTimeMillis() / 1000));
		return true;
	}

	// ===== attendance of a group's members, taken by its managers =====

	public Object attendAdd(Call c) throws Exception {
		JSONObject g = row("groups", "gid", c.param.optInt("gid"), "group");
		if (!manages(me(c), g))
			throw new Fail("Only the group's managers can take attendance.");
		long day = c.param.has("time_stamp") ? c.param.optLong("time_stamp") : System.currentTimeMillis() / 1000;
		int aid = next("attend");
		db.getJSONArray("attends").put(new JSONObject().put("aid", aid).put("gid", g.getInt("gid"))
				.put("title", c.param.optString("title", g.optString("name"))).put("time_stamp", day)
				.put("uid", c.uid).put("logs", new JSONObject()));
		return aid;
	}

	/** The attendance lists of the groups one manages: of the day of time_stamp, or since it with all. */
	public Object attendList(Call c) throws Exception {
		JSONArray as = db.getJSONArray("attends"), out = new JSONArray();
		long from = c.param.optLong("time_stamp");
		for (int i = as.length() - 1; i >= 0; i--) {
			JSONObject a = as.getJSONObject(i), g = find("groups", "gid", a.get("gid"));
			long t = a.getLong("time_stamp");
			if (manages(me(c), g) && t >= from && (c.param.optBoolean("all") || t < from + 86400))
				out.put(new JSONObject(a.toString()).put("group_name", g.optString("name"))
						.put("present", a.getJSONObject("logs").length()));
		}
		return out;
	}

	public Object attendLoad(Call c) throws Exception {
		JSONObject a = attend(c), g = find("groups", "gid", a.get("gid"));
		JSONArray ms = g.getJSONArray("members"), out = new JSONArray();
		for (int i = 0; i < ms.length(); i++)
			if (!has(g.optJSONArray("managers"), ms.get(i)))
				out.put(new JSONObject().put("uid", ms.getInt(i)).put("name", name(ms.getInt(i)))
						.put("status", a.getJSONObject("logs").optInt(ms.getString(i))));
		return out;
	}

	public Object attendSave(Call c) throws Exception {
		JSONObject a = attend(c), g = find("groups", "gid", a.get("gid"));
		JSONArray logs = c.param.optJSONArray("logs");
		for (int i = 0; logs != null && i < logs.length(); i++)
			if (!has(g.getJSONArray("members"), logs.getJSONObject(i).opt("uid")))
				throw new Fail(name(logs.getJSONObject(i).optInt("uid")) + " is not in " + g.optString("name") + ".");
		for (int i = 0; logs != null && i < logs.length(); i++)
			a.getJSONObject("logs").put(logs.getJSONObject(i).getString("uid"), logs.getJSONObject(i).optInt("status"));
		return true;
	}

	private JSONObject attend(Call c) throws Exception {
		JSONObject a = row("attends", "aid", c.param.optInt("aid"), "attendance list");
		if (!manages(me(c), find("groups", "gid", a.get("gid"))))
			throw new Fail("Only the group's managers can take attendance.");
		return a;
	}

	// ===== subjects of a community's cards =====

	public Object subjectFeed(Call c) throws Exception {
		JSONArray ss = db.getJSONArray("subjects"), out = new JSONArray();
		JSONObject u = me(c);
		for (int i = 0; i < ss.length(); i++) {
			JSONObject s = ss.getJSONObject(i);
			if (c.param.has("gid") ? c.param.optInt("gid") == s.getInt("gid")
					: has(u.optJSONArray("follow"), s.get("gid")) || manages(u, find("groups", "gid", s.get("gid"))))
				out.put(s);
		}
		return out;
	}

	public Object subjectAdd(Call c) throws Exception {
		JSONObject g = row("groups", "gid", c.param.optInt("gid"), "group");
		int id = next("subject");
		db.getJSONArray("subjects").put(subject(c, g, new JSONObject().put("subject_id", id).put("gid", g.getInt("gid"))));
		return id;
	}

	public Object subjectUpdate(Call c) throws Exception {
		JSONObject s = row("subjects", "subject_id", c.param.optInt("subject_id"), "subject");
		subject(c, find("groups", "gid", s.get("gid")), s);
		return true;
	}

	public Object subjectDel(Call c) throws Exception {
		JSONObject s = row("subjects", "subject_id", c.param.optInt("subject_id"), "subject");
		if (!manages(me(c), find("groups", "gid", s.get("gid"))))
			throw new Fail("Only the group's managers can change its subjects.");
		JSONArray ss = db.getJSONArray("subjects");
		ss.remove(index(ss, s));
		return true;
	}

	/** Sets a subject's name after the checks: a manager, a name, none other of that name in the group. */
	private JSONObject subject(Call c, JSONObject g, JSONObject s) throws Exception {
		String name = c.param.optString("name").trim();
		if (!manages(me(c), g))
			throw new Fail("Only the group's managers can change its subjects.");
		JSONArray ss = db.getJSONArray("subjects");
		for (int i = 0; i < ss.length(); i++)
			if (ss.getJSONObject(i).getInt("gid") == g.getInt("gid") && name.equalsIgnoreCase(ss.getJSONObject(i).optString("name"))
					&& ss.getJSONObject(i) != s)
				throw new Fail("The subject " + name + " already exists.");
		if (name.length() == 0)
			throw new Fail("Please give the subject a name.");
		return s.put("name", name);
	}

	// ===== helpers =====

	private JSONObject me(Call c) throws Fail {
		JSONObject u = find("users", "uid", c.uid);
		if (c.uid == 0 || u == null)
			throw new Fail("Access denied for user anonymous.");
		return u;
	}

	/** The caller, or a child of theirs when uid names one. */
	private JSONObject pupil(Call c, int uid) throws Fail {
		JSONObject u = me(c);
		if (uid > 0 && uid != c.uid && !has(u.optJSONArray("children"), uid))
			throw new Fail("Access denied.");
		return uid > 0 ? find("users", "uid", uid) : u;
	}

	private JSONObject row(String table, String field, Object value, String what) throws Fail {
		JSONObject o = find(table, field, value);
		if (o == null)
			throw new Fail("No such " + what + ".");
		return o;
	}

	/** The card of mid; with manage, only for the managers of its group. */
	private JSONObject card(Call c, boolean manage) throws Fail {
		JSONObject k = row("cards", "id", c.param.optInt("mid"), "card");
		if (manage && !manages(me(c), k))
			throw new Fail("Only the group's managers can do this.");
		return k;
	}

	/** {card, comment} of cm_id, for the managers of the card's group. */
	private JSONObject[] comment(Call c) throws Fail {
		JSONArray ks = db.optJSONArray("cards");
		for (int i = 0; i < ks.length(); i++) {
			JSONArray ms = ks.optJSONObject(i).optJSONArray("comments");
			for (int j = 0; ms != null && j < ms.length(); j++)
				if (ms.optJSONObject(j).optInt("cm_id") == c.param.optInt("cm_id")) {
					if (!manages(me(c), ks.optJSONObject(i)))
						throw new Fail("Only the group's managers can do this.");
					return new JSONObject[] { ks.optJSONObject(i), ms.optJSONObject(j) };
				}
		}
		throw new Fail("No such comment.");
	}

	/** Whether u manages the group, or the group of the card k. */
	private boolean manages(JSONObject u, JSONObject gk) {
		JSONObject g = gk.has("managers") ? gk : find("groups", "gid", gk.opt("gid"));
		return g != null && has(g.optJSONArray("managers"), u.optInt("uid"));
	}

	private boolean stored(String url) {
		JSONArray fs = db.optJSONArray("files");
		for (int i = 0; fs != null && i < fs.length(); i++)
			if (url.equals(fs.optJSONObject(i).optString("url")))
				return true;
		return false;
	}

	private String name(int uid) {
		JSONObject u = find("users", "uid", uid);
		return u == null ? "" : u.optString("realname");
	}

	private int next(String counter) throws JSONException {
		JSONObject n = db.getJSONObject("next");
		n.put(counter, n.getInt(counter) + 1);
		return n.getInt(counter);
	}

	private static JSONObject item(JSONArray a, String field, int value) {
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i).optInt(field) == value)
				return a.optJSONObject(i);
		return null;
	}

	private static int index(JSONArray a, Object o) {
		for (int i = 0; i < a.length(); i++)
			if (a.opt(i) == o)
				return i;
		return -1;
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
}
