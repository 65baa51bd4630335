/*
 * Stand-in for the app's Drupal server (not to be had): its data and what each api/ path answers.
 * Test classpath only; DrupalServer speaks the protocol. The data is held in memory, seeded from
 * data.json beside this file (tables client, roles, schools, groups, users, cards, questionnaires,
 * products, exchanges, tasks, bonus_log, upcoming); every answer is computed from it and from the
 * request. A new path is one line in API plus one public method "Object name(Call)"; a JSONArray
 * result is paged by the server when the app sends a pager. Tests read and change the data through
 * db and find(). The client record turns on the app-update check of user/login when it has
 * "version" (and "min_version"): app_ver below min_version gives app_update 2, below version 1, else 0.
 * A card's "created" of 0 or less counts in seconds back from noon of the day the server starts.
 * Cards of a class are shown once per pupil asked for (assign_uid); per-pupil state (replies, signs,
 * favourites as "uid/pupil") is kept on the card; "to" limits a card to some pupils.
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
import java.util.Iterator;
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
				"bonus/load 0 bonusLoad", "file/newTmp 1 newTmp", "file/saveTmp 1 saveTmp",
				"user/update 0 update", "user/picture 0 picture", "user/passUpdate 2 passUpdate",
				"pushNotify/deviceUnbind 0 deviceUnbind", "group/family/addChild 2 addChild",
				"group/family/delChild 0 delChild", "group/family/getChildrenClass 0 childrenClass",
				"group/community/load 0 communityLoad", "group/follow 0 follow",
				"group/community/update 0 communityUpdate", "card/unread/clear 0 unreadClear",
				"group/official/user/list 0 officialList", "group/official/user/follow 0 officialFollow",
				"msg_card/card_list/get_card_list/search 0 officialCards", "card/comment/feed 0 commentFeed",
				"card/comment/add 0 commentAdd", "card/comment/update 0 commentUpdate",
				"card/comment/delete 0 commentDelete", "card/comment/recovery 0 commentRecovery",
				"card/like/comment 0 commentLike", "card/like/post 0 like", "card/favorite/add 0 favorite",
				"card/favorite/feed 0 favoriteFeed", "card/sticky 0 sticky", "group/community/addCard 0 addCard",
				"group/community/editCard 0 editCard", "group/community/delCard 0 delCard", "card/enable 0 enable",
				"card/sucks 0 sucks", "card/comment/sucks 0 commentSucks", "card/sign 0 sign", "card/load 0 cardLoad",
				"card/reply 0 reply", "parent_share/add 0 shareAdd", "parent_share/load_content 0 shareLoad",
				"questionnaire/load_content 0 questionnaire", "questionnaire/fill 0 fill", "bonus/log 0 bonusLog",
				"bonus/upcoming 0 upcoming", "achieve/feed 0 taskFeed", "achieve/load 0 taskLoad",
				"scratch_off/execute 0 scratch", "bonus/exchange/feed 0 productFeed",
				"bonus/exchange/load 0 productLoad", "bonus/exchange/submit 0 exchange",
				"bonus/exchange/task 0 exchangeFeed", "advert/opReport 0 opReport" }) {
			String[] w = s.split(" ");
			API.put(w[0], new String[] { w[1], w[2] });
		}
	}

	private static final String CARD_GONE = "This card has been removed.";
	public final JSONObject db;
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, ByteArrayOutputStream> tmp = new HashMap<String, ByteArrayOutputStream>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final String host;

	DrupalData(String host) throws java.io.IOException {
		this.host = host;
		try {
			db = new JSONObject(new String(DrupalServer.read(getClass().getResourceAsStream("data.json")), "UTF-8"));
			JSONArray ks = db.getJSONArray("cards");
			long noon = new SimpleDateFormat("yyyyMMdd").parse(day(now())).getTime() / 1000 + 43200;
			for (int i = 0; i < ks.length(); i++)
				if (ks.getJSONObject(i).optLong("created") <= 0)
					ks.getJSONObject(i).put("created", noon + ks.getJSONObject(i).optLong("created"));
		} catch (Exception e) {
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
		int uid = next("users", "uid");
		JSONObject u = new JSONObject().put("uid", uid).put("name", name).put("pass", pass).put("mail", mail)
				.put("realname", p.optString("main_title")).put("roles", roles)
				.put("language", c.lang == null ? "en" : c.lang).put("family_title", p.optString("family_title"))
				.put("phones", p.optJSONArray("phones")).put("agreement", p.optBoolean("bonus_agreement") ? 1 : 0)
				.put("bonus", 0).put("children", new JSONArray()).put("follow", new JSONArray());
		users.put(u);
		c.token = session(u);
		return new JSONObject().put("uid", uid);
	}

	public Object passForget(Call c) throws Exception {
		String s = c.param.optString("search").trim();
		JSONObject u = find("users", "name", s);
		if (u == null && s.length() > 0)
			u = find("users", "mail", s);
		if (u == null || u.optString("mail").length() == 0)
			throw new Fail("Sorry, " + s + " is not recognized as a user name or an e-mail address.");
		// Drupal's own password reset mails a one-time login link; this stub sends nothing and
		// only counts the request in reset_mails.
		u.put("reset_mails", u.optInt("reset_mails") + 1);
		return "Further instructions have been sent to your e-mail address.";
	}

	/** Changed fields only: main_title, mail, nickname, family_title, phones {mobile}, save_address. */
	public Object update(Call c) throws Exception {
		JSONObject u = me(c), p = c.param, other = p.has("mail") ? find("users", "mail", p.optString("mail")) : null;
		if (p.has("mail") && !p.optString("mail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail("The e-mail address " + p.optString("mail") + " is not valid.");
		if (other != null && other != u)
			throw new Fail("The e-mail address " + p.optString("mail") + " is already taken.");
		String[][] keys = { { "main_title", "realname" }, { "mail", "mail" }, { "nickname", "nickname" },
				{ "family_title", "family_title" }, { "phones", "phones" } };
		for (String[] k : keys)
			if (p.has(k[0]))
				u.put(k[1], p.get(k[0]));
		JSONObject a = p.optJSONObject("save_address");
		if (a != null)
			u.put("address", new JSONArray().put(new JSONObject(a.toString()).put("aid", "1")));
		return true;
	}

	public Object picture(Call c) throws Exception {
		me(c).put("picture", new JSONObject().put("fid", c.param.optInt("fid")).put("full_url", url(c.param.opt("fid"))));
		return true;
	}

	public Object passUpdate(Call c) throws Exception {
		JSONObject u = me(c);
		if (!u.optString("pass").equals(c.param.optString("old_pass")))
			throw new Fail("The current password is not correct.");
		if (c.param.optString("new_pass").length() == 0)
			throw new Fail("The new password is required.");
		u.put("pass", c.param.optString("new_pass"));
		return true;
	}

	/** service is "gcm" or "qqxg"; the key is kept with its service and shown in the user's reg_id. */
	public Object deviceReg(Call c) throws Exception {
		JSONObject u = me(c);
		String key = c.param.optString("push_key"), service = c.param.optString("service");
		if (key.length() == 0)
			throw new Fail("push_key is required.");
		if (!service.equals("gcm") && !service.equals("qqxg"))
			throw new Fail("Unknown push service " + service + ".");
		unbind(key);
		arr(u, "devices").put(new JSONObject().put("push_key", key).put("service", service)
				.put("app_id", c.param.optString("app_id")));
		return true;
	}

	public Object deviceUnbind(Call c) throws Exception {
		if (c.param.optString("push_key").length() == 0)
			throw new Fail("push_key is required.");
		return unbind(c.param.optString("push_key"));
	}

	private boolean unbind(String key) {
		boolean found = false;
		JSONArray us = db.optJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONArray d = us.optJSONObject(i).optJSONArray("devices");
			for (int j = d == null ? -1 : d.length() - 1; j >= 0; j--)
				if (key.equals(d.optJSONObject(j).optString("push_key"))) {
					d.remove(j);
					found = true;
				}
		}
		return found;
	}

	// ===== family =====

	public Object getChildren(Call c) throws Exception {
		JSONObject out = new JSONObject();
		JSONArray kids = me(c).optJSONArray("children");
		for (int i = 0; kids != null && i < kids.length(); i++)
			out.put(kids.getString(i), user(find("users", "uid", kids.get(i))));
		return out;
	}

	/** child: the pupil's account name, pass: its password. */
	public Object addChild(Call c) throws Exception {
		JSONObject u = me(c), k = find("users", "name", c.param.optString("child"));
		if (k == null || !k.optString("pass").equals(c.param.optString("pass")))
			throw new Fail("Sorry, unrecognized username or password.");
		if (!k.getJSONObject("roles").toString().contains("\"Student\""))
			throw new Fail(k.getString("name") + " is not a student account.");
		if (has(u.optJSONArray("children"), k.get("uid")))
			throw new Fail(k.getString("name") + " is already in your family.");
		arr(u, "children").put(k.getInt("uid"));
		return true;
	}

	public Object delChild(Call c) throws Exception {
		JSONObject u = me(c);
		if (!set(u.optJSONArray("children"), c.param.optInt("child"), false))
			throw new Fail("No such child in your family.");
		return true;
	}

	/** One row per child and class: {group_id, group_name, uid, localized_name}. */
	public Object childrenClass(Call c) throws Exception {
		JSONObject u = me(c);
		JSONArray out = new JSONArray(), kids = u.optJSONArray("children"), gs = db.getJSONArray("groups");
		for (int i = 0; kids != null && i < kids.length(); i++)
			for (int j = 0; j < gs.length(); j++)
				if (isClass(gs.getJSONObject(j)) && has(gs.getJSONObject(j).optJSONArray("members"), kids.get(i)))
					out.put(new JSONObject().put("group_id", gs.getJSONObject(j).getInt("gid"))
							.put("group_name", gs.getJSONObject(j).optString("name")).put("uid", kids.getInt(i))
							.put("localized_name", name(kids.getInt(i))));
		return out;
	}

	// ===== groups =====

	/** "0" unread cards of followed groups, "1" unseen products, "2" unseen open tasks, "3" unread community cards. */
	public Object unreadStatis(Call c) throws Exception {
		JSONObject u = me(c);
		int all = 0, community = 0, shop = 0, task = 0, uid = u.getInt("uid");
		for (JSONObject g : followed(u, false)) {
			int n = unread(g, u);
			all += n;
			if ("community".equals(g.optString("type_key")))
				community += n;
		}
		JSONArray ps = db.getJSONArray("products"), ts = db.getJSONArray("tasks");
		for (int i = 0; i < ps.length(); i++)
			shop += has(ps.getJSONObject(i).optJSONArray("read"), uid) ? 0 : 1;
		for (int i = 0; i < ts.length(); i++)
			task += task(ts.getJSONObject(i), u).optBoolean("unread") ? 1 : 0;
		return new JSONObject().put("0", all).put("1", shop).put("2", task).put("3", community);
	}

	/**
	 * The groups the user follows ("community":1 leaves out official accounts); sort "unread" puts unread
	 * first. childs, child_gids and parent_share name the user's children in the group's classes.
	 */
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
		JSONArray out = new JSONArray(), all = db.getJSONArray("groups"), kids = u.optJSONArray("children");
		for (JSONObject g : gs) {
			JSONObject childs = new JSONObject(), gids = new JSONObject();
			JSONArray share = new JSONArray();
			for (int j = 0; j < all.length(); j++) {
				JSONObject cl = all.getJSONObject(j);
				if (isClass(cl) && (cl == g || cl.optInt("school") == g.getInt("gid")))
					for (int i = 0; kids != null && i < kids.length(); i++)
						if (has(cl.optJSONArray("members"), kids.get(i))) {
							childs.put(kids.getString(i), name(kids.getInt(i)));
							gids.put(cl.getString("gid"), cl.optString("name"));
							share.put(new JSONObject().put("gid", cl.getInt("gid")).put("uid", kids.getInt(i))
									.put("name", name(kids.getInt(i))).put("gname", cl.optString("name")));
						}
			}
			out.put(group(g).put("gid", g.getInt("gid")).put("image_uri", g.optString("image"))
					.put("icon_uri", g.optString("icon")).put("isManage", manages(u, g) ? 1 : 0).put("childs", childs)
					.put("child_gids", gids).put("parent_share", share).put("unread", unread(g, u)));
		}
		return out;
	}

	/** Communities, filtered by search (in the name), follow (true/false) and feature_filter (feature). */
	public Object communityFeed(Call c) throws Exception {
		JSONObject u = me(c), p = c.param;
		JSONArray gs = db.getJSONArray("groups"), out = new JSONArray();
		for (int i = 0; i < gs.length(); i++) {
			JSONObject g = gs.getJSONObject(i);
			boolean follows = has(u.optJSONArray("follow"), g.get("gid"));
			if (!"community".equals(g.optString("type_key"))
					|| p.has("search") && !g.optString("name").toLowerCase().contains(p.optString("search").toLowerCase())
					|| p.has("follow") && p.optBoolean("follow") != follows
					|| p.has("feature_filter") && !p.optString("feature_filter").equals(g.optString("feature")))
				continue;
			out.put(group(g).put("id", g.getString("gid")).put("group_id", g.getInt("gid"))
					.put("icon_uri", g.optString("icon")).put("isFollow", follows ? 1 : 0)
					.put("star", follows ? "1" : "0").put("isManage", manages(u, g))
					.put("count", String.valueOf(followers(g))));
		}
		return out;
	}

	public Object communityLoad(Call c) throws Exception {
		JSONObject u = me(c), g = row("groups", "gid", c.param.opt("gid"), "group"),
				attrs = new JSONObject(g.optString("attrs", "{}"));
		return group(g).put("gid", g.getInt("gid")).put("icon_uri", g.optString("icon"))
				.put("icon_url", g.optString("icon")).put("image_uri", g.optString("image"))
				.put("attrs", attrs.put("follow_count", new JSONObject().put("value", followers(g))))
				.put("data", new JSONObject().put("post_perm", g.optInt("post_perm")).put("isManage", manages(u, g))
						.put("unread_total", unread(g, u)).put("brief", g.optString("brief"))
						.put("tag", g.optString("tag")).put("image_uri", g.optString("image"))
						.put("feature", g.optString("feature")));
	}

	public Object follow(Call c) throws Exception {
		JSONObject g = row("groups", "gid", c.param.opt("gid"), "group");
		set(arr(me(c), "follow"), g.getInt("gid"), c.param.optBoolean("follow"));
		return true;
	}

	/** A manager changes name, brief, tag, icon and image (file ids) and post_perm. */
	public Object communityUpdate(Call c) throws Exception {
		JSONObject p = c.param, g = row("groups", "gid", p.opt("gid"), "group");
		if (!manages(me(c), g))
			throw new Fail("Only the group's managers can edit it.");
		for (String k : new String[] { "name", "brief", "tag", "post_perm" })
			if (p.has(k))
				g.put(k, p.get(k));
		for (String k : new String[] { "icon", "image" })
			if (p.has(k))
				g.put(k, url(p.get(k)));
		return true;
	}

	/** Marks the cards of the groups in gid (a school's take in its classes) read by uid, else by the caller. */
	public Object unreadClear(Call c) throws Exception {
		JSONObject u = me(c);
		int uid = c.param.optInt("uid") > 0 ? c.param.optInt("uid") : u.getInt("uid");
		JSONArray gids = c.param.optJSONArray("gid"), ks = db.getJSONArray("cards");
		for (int i = 0; gids != null && i < gids.length(); i++)
			for (int j = 0; j < ks.length(); j++)
				if (in(ks.getJSONObject(j), gids.optInt(i)))
					set(arr(ks.getJSONObject(j), "read"), uid, true);
		return true;
	}

	/** Official accounts; myStar "1" only those followed; search in the name. */
	public Object officialList(Call c) throws Exception {
		JSONObject u = me(c);
		JSONArray gs = db.getJSONArray("groups"), out = new JSONArray();
		String search = c.param.optString("search").toLowerCase();
		for (int i = 0; i < gs.length(); i++) {
			JSONObject g = gs.getJSONObject(i);
			boolean star = has(u.optJSONArray("follow"), g.get("gid"));
			if ("official".equals(g.optString("type_key")) && (star || !"1".equals(c.param.optString("myStar")))
					&& g.optString("name").toLowerCase().contains(search))
				out.put(new JSONObject().put("id", g.getString("gid")).put("code", g.optString("code"))
						.put("name", g.optString("name")).put("about_me", g.optString("about_me"))
						.put("image", g.optString("image")).put("icon", g.optString("icon"))
						.put("count", String.valueOf(followers(g))).put("star", star ? "1" : "0")
						.put("top", g.optString("top", "0")));
		}
		return out;
	}

	public Object officialFollow(Call c) throws Exception {
		JSONObject g = row("groups", "code", c.param.optString("code"), "official account");
		if (!"official".equals(g.optString("type_key")))
			throw new Fail("No such official account.");
		set(arr(me(c), "follow"), g.getInt("gid"), c.param.optInt("follow") == 1);
		return true;
	}

	/** The broadcast cards of one official account, newest first. */
	public Object officialCards(Call c) throws Exception {
		JSONObject u = me(c), p = new JSONObject().put("gid", row("groups", "gid", c.param.opt("gid"), "group").get("gid"));
		return cards(u, p, new JSONArray().put(u.getInt("uid")));
	}

	// ===== cards =====

	/**
	 * Cards, filtered by gid (a school takes in its classes), category (of the group), type, situation,
	 * date (the day of a unix time), reply_state and signed (of the pupil's row); without gid or
	 * category, the cards of groups the user follows or the pupils (uid, else the user and children;
	 * the user alone stands for the family) are in. Sticky first on a group's wall; newest first, "popular" by likes, sort "update" by last comment.
	 */
	public Object cardFeed(Call c) throws Exception {
		JSONObject u = me(c), p = c.param;
		JSONArray uids = p.optJSONArray("uid");
		if (uids == null)
			uids = p.optInt("uid") > 0 ? new JSONArray().put(p.optInt("uid")) : family(u);
		return cards(u, p, uids.length() == 1 && uids.optInt(0) == u.getInt("uid") ? family(u) : uids);
	}

	private JSONArray cards(JSONObject u, final JSONObject p, JSONArray uids) throws Exception {
		JSONArray ks = db.getJSONArray("cards"), out = new JSONArray();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < ks.length(); i++) {
			JSONObject k = ks.getJSONObject(i), g = find("groups", "gid", k.get("gid"));
			if ((k.optInt("status", 1) == 1 || manages(u, g))
					&& (p.has("gid") ? in(k, p.optInt("gid")) : p.has("category")
							? p.optString("category").equals(g.optString("category")) : sees(u, g, uids))
					&& (!p.has("type") || has(p.optJSONArray("type"), k.opt("type")))
					&& (!p.has("situation") || has(p.optJSONArray("situation"), k.opt("situation")))
					&& (!p.has("date") || day(p.optLong("date")).equals(day(k.optLong("created")))))
				list.add(k);
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				if (p.has("gid") && a.optInt("sticky") != b.optInt("sticky"))
					return b.optInt("sticky") - a.optInt("sticky");
				if (p.optBoolean("popular") && count(b, "likes") != count(a, "likes"))
					return count(b, "likes") - count(a, "likes");
				long x = "update".equals(p.optString("sort")) ? last(b) - last(a) : b.optLong("created") - a.optLong("created");
				return x != 0 ? (x > 0 ? 1 : -1) : b.optInt("id") - a.optInt("id");
			}
		});
		for (JSONObject k : list)
			for (int as : assignees(k, u, uids)) {
				JSONObject o = card(k, u, as), d = o.getJSONObject("data");
				if ((!p.has("reply_state") || d.optInt("reply_state") == p.optInt("reply_state"))
						&& (!p.has("signed") || d.optInt("signed") == p.optInt("signed")))
					out.put(o);
			}
		return out;
	}

	/** A tape card for one pupil (data_id), with the pupil's reply, sign and whether the pupil has left. */
	public Object cardLoad(Call c) throws Exception {
		JSONObject u = me(c), k = card(c);
		int as = c.param.optInt("data_id") > 0 ? c.param.optInt("data_id") : u.getInt("uid");
		JSONObject o = card(k, u, as);
		o.getJSONObject("user_data").put("quit", !has(find("groups", "gid", k.get("gid")).optJSONArray("members"), as));
		return o;
	}

	/** The recording (a file reference) as the reply of the pupil reply_uid, else of the caller. */
	public Object reply(Call c) throws Exception {
		JSONObject u = me(c), k = card(c);
		int as = pupil(u, c.param.optInt("reply_uid"));
		if (k.optInt("type") != 400)
			throw new Fail("This card takes no reply.");
		if (!has(find("groups", "gid", k.get("gid")).optJSONArray("members"), as))
			throw new Fail(name(as) + " is not in this class.");
		if (reply(k, as).optInt("reply_state") == 4)
			throw new Fail("The teacher has already marked this homework.");
		if (c.param.optString("reply").length() == 0)
			throw new Fail("The recording is missing.");
		obj(k, "replies").put("" + as, new JSONObject().put("reply_state", 3).put("reply_file", c.param.optString("reply"))
				.put("changed", now()));
		return true;
	}

	/** Signs a card for the pupil uid, else for the caller; a tape only once the teacher marked it. */
	public Object sign(Call c) throws Exception {
		JSONObject u = me(c), k = card(c);
		int as = pupil(u, c.param.optInt("uid"));
		if (k.optInt("type") == 400 && reply(k, as).optInt("reply_state") != 4)
			throw new Fail("There is no feedback to sign yet.");
		if (set(arr(k, "signs"), as, true))
			reward(c, u, "sign", null);
		return true;
	}

	public Object like(Call c) throws Exception {
		JSONObject k = card(c);
		set(arr(k, "likes"), me(c).getInt("uid"), c.param.optBoolean("like"));
		return count(k, "likes");
	}

	public Object favorite(Call c) throws Exception {
		JSONObject u = me(c), k = card(c);
		set(arr(k, "favorites"), u.getInt("uid") + "/" + pupil(u, c.param.optInt("assign_uid")),
				c.param.optBoolean("favorite"));
		return true;
	}

	/** The caller's favourite cards, newest first, one row per pupil favourited. */
	public Object favoriteFeed(Call c) throws Exception {
		JSONObject u = me(c);
		JSONArray ks = db.getJSONArray("cards"), out = new JSONArray();
		for (int i = ks.length() - 1; i >= 0; i--) {
			JSONArray f = ks.getJSONObject(i).optJSONArray("favorites");
			for (int j = 0; f != null && j < f.length(); j++)
				if (f.getString(j).startsWith(u.getInt("uid") + "/") && ks.getJSONObject(i).optInt("status", 1) == 1)
					out.put(card(ks.getJSONObject(i), u, Integer.parseInt(f.getString(j).split("/")[1])));
		}
		return out;
	}

	public Object sticky(Call c) throws Exception {
		JSONObject k = card(c);
		manager(c, k);
		k.put("sticky", c.param.optBoolean("sticky") ? 1 : 0);
		return true;
	}

	/** A card by a follower (or a manager where post_perm is 0): text, "link" (link) or "picture" (file id). */
	public Object addCard(Call c) throws Exception {
		JSONObject u = me(c), p = c.param, g = row("groups", "gid", p.opt("gid"), "group");
		if (!manages(u, g) && (g.optInt("post_perm") != 1 || !has(u.optJSONArray("follow"), g.get("gid"))))
			throw new Fail("Only the group's managers can post here.");
		if (p.optString("title").trim().length() == 0)
			throw new Fail("Title field is required.");
		JSONObject k = new JSONObject().put("id", next("cards", "id")).put("gid", g.getInt("gid")).put("uid", u.getInt("uid"))
				.put("type", 101).put("title", p.optString("title")).put("content", p.optString("content"))
				.put("created", now()).put("read", new JSONArray().put(u.getInt("uid")));
		if ("picture".equals(p.optString("type")))
			k.put("type", 100).put("data", new JSONObject().put("uri", url(p.opt("picture"))));
		else if ("link".equals(p.optString("type")))
			k.put("goto_uri", p.optString("link")).put("data", new JSONObject().put("goto_title", p.optString("link")));
		db.getJSONArray("cards").put(k);
		return k.getInt("id");
	}

	public Object editCard(Call c) throws Exception {
		JSONObject k = card(c);
		if (k.getInt("uid") != me(c).getInt("uid"))
			throw new Fail("Only the card's author can edit it.");
		if (c.param.optString("title").trim().length() == 0)
			throw new Fail("Title field is required.");
		k.put("title", c.param.optString("title")).put("content", c.param.optString("content"));
		return true;
	}

	/** The author or a manager hides a card; managers still see it (status 0, title replaced) and can enable it. */
	public Object delCard(Call c) throws Exception {
		JSONObject k = card(c);
		if (k.getInt("uid") != me(c).getInt("uid"))
			manager(c, k);
		k.put("status", 0);
		c.extra = new JSONObject().put("card_replace", CARD_GONE);
		return true;
	}

	public Object enable(Call c) throws Exception {
		JSONObject k = card(c);
		manager(c, k);
		k.put("status", 1);
		return true;
	}

	public Object sucks(Call c) throws Exception {
		report(c, card(c));
		return true;
	}

	/** All comments of a card (oldest first, sort 1 newest first); hidden ones show their replacement. */
	public Object commentFeed(Call c) throws Exception {
		JSONObject u = me(c);
		JSONArray ms = card(c).optJSONArray("comments"), out = new JSONArray();
		for (int i = 0; ms != null && i < ms.length(); i++)
			if (c.param.optInt("sort") == 1)
				out.put(comment(ms.getJSONObject(ms.length() - 1 - i), u));
			else
				out.put(comment(ms.getJSONObject(i), u));
		return out;
	}

	/** content_type 0 text, 1 picture (comment = file id); returns the card's comment count. */
	public Object commentAdd(Call c) throws Exception {
		JSONObject u = me(c), k = card(c), p = c.param;
		if (find("groups", "gid", k.get("gid")).optInt("comment_enable", 1) != 1)
			throw new Fail("Comments are closed for this card.");
		if (p.optString("comment").trim().length() == 0)
			throw new Fail("The comment is empty.");
		arr(k, "comments").put(new JSONObject().put("cm_id", nextComment()).put("uid", u.getInt("uid"))
				.put("content_type", p.optInt("content_type"))
				.put("comment", p.optInt("content_type") == 1 ? url(p.opt("comment")) : p.optString("comment"))
				.put("created", now()));
		return comments(k);
	}

	public Object commentUpdate(Call c) throws Exception {
		JSONObject m = comment(c)[1];
		if (m.getInt("uid") != me(c).getInt("uid"))
			throw new Fail("Only the comment's author can edit it.");
		if (c.param.optString("comment").trim().length() == 0)
			throw new Fail("The comment is empty.");
		m.put("comment", c.param.optString("comment"));
		return true;
	}

	public Object commentDelete(Call c) throws Exception {
		JSONObject[] km = comment(c);
		if (km[1].getInt("uid") != me(c).getInt("uid"))
			manager(c, km[0]);
		km[1].put("status", 0);
		c.extra = new JSONObject().put("comment_replace", "This comment has been removed.");
		return true;
	}

	public Object commentRecovery(Call c) throws Exception {
		JSONObject[] km = comment(c);
		manager(c, km[0]);
		km[1].put("status", 1);
		return true;
	}

	public Object commentLike(Call c) throws Exception {
		JSONObject m = comment(c)[1];
		set(arr(m, "likes"), me(c).getInt("uid"), c.param.optBoolean("like"));
		return count(m, "likes");
	}

	public Object commentSucks(Call c) throws Exception {
		report(c, comment(c)[1]);
		return true;
	}

	// ===== parent shares (cards of type 303, one a day per pupil and class) =====

	/** task: the text still open for editing, total: entries today, isFull: max reached, status 1 if one can write. */
	public Object shareLoad(Call c) throws Exception {
		JSONObject u = me(c), k = share(c.param.optInt("gid"), pupil(u, c.param.optInt("uid")));
		JSONArray ts = k == null ? new JSONArray() : k.getJSONObject("data").getJSONArray("tasks");
		JSONObject last = ts.optJSONObject(ts.length() - 1);
		boolean open = last != null && last.isNull("comment"), full = k != null && ts.length() >= k.getJSONObject("data").optInt("max");
		return new JSONObject().put("task", open ? last.optString("task") : "").put("isFull", full)
				.put("total", String.valueOf(ts.length())).put("status", open || !full ? 1 : 0);
	}

	/** Writes today's share: replaces the entry the teacher has not answered, else adds one (up to max). */
	public Object shareAdd(Call c) throws Exception {
		JSONObject u = me(c), p = c.param, g = row("groups", "gid", p.opt("gid"), "group");
		int as = pupil(u, p.optInt("uid"));
		if (!isClass(g) || !has(g.optJSONArray("members"), as))
			throw new Fail(name(as) + " is not in this class.");
		if (p.optString("content").trim().length() == 0)
			throw new Fail("The content is empty.");
		JSONObject k = share(g.getInt("gid"), as), entry = new JSONObject().put("task", p.optString("content"))
				.put("comment", JSONObject.NULL).put("status", "1");
		if (k == null) {
			k = new JSONObject().put("id", next("cards", "id")).put("gid", g.getInt("gid")).put("uid", u.getInt("uid"))
					.put("type", 303).put("situation", 4).put("title", "Parent share").put("created", now())
					.put("to", new JSONArray().put(as)).put("data", new JSONObject().put("max", 3).put("tasks", new JSONArray()));
			db.getJSONArray("cards").put(k);
		}
		JSONObject d = k.getJSONObject("data");
		JSONArray ts = d.getJSONArray("tasks");
		if (ts.length() > 0 && ts.getJSONObject(ts.length() - 1).isNull("comment"))
			ts.put(ts.length() - 1, entry);
		else if (ts.length() >= d.optInt("max"))
			throw new Fail("Today's shares are full.");
		else
			ts.put(entry);
		k.put("content", p.optString("content"));
		return true;
	}

	private JSONObject share(int gid, int as) throws JSONException {
		JSONArray ks = db.getJSONArray("cards");
		for (int i = 0; i < ks.length(); i++) {
			JSONObject k = ks.getJSONObject(i);
			if (k.optInt("type") == 303 && k.optInt("gid") == gid && has(k.optJSONArray("to"), as)
					&& day(k.optLong("created")).equals(day(now())))
				return k;
		}
		return null;
	}

	// ===== questionnaires =====

	/** The questions, each with "answer" once the pupil uid (else the caller) has filled it in. */
	public Object questionnaire(Call c) throws Exception {
		JSONObject u = me(c), q = row("questionnaires", "qid", c.param.opt("qid"), "questionnaire"),
				a = obj(q, "answers").optJSONObject("" + pupil(u, c.param.optInt("uid")));
		JSONArray qs = new JSONArray(q.getJSONArray("questions").toString());
		for (int i = 0; a != null && i < qs.length(); i++)
			qs.getJSONObject(i).put("answer", a.optString(qs.getJSONObject(i).getString("question_id")));
		return new JSONObject().put("questionnaire_id", q.getString("qid")).put("title", q.optString("title"))
				.put("description", q.optString("description")).put("questions", qs);
	}

	/** questions {question_id: "1,3" or text}; once per pupil, required ones answered, while open. */
	public Object fill(Call c) throws Exception {
		JSONObject u = me(c), q = row("questionnaires", "qid", c.param.opt("qid"), "questionnaire"),
				ans = c.param.optJSONObject("questions"), all = obj(q, "answers");
		String as = "" + pupil(u, c.param.optInt("uid"));
		if (!q.optBoolean("open"))
			throw new Fail("The questionnaire is closed.");
		if (all.has(as))
			throw new Fail("The questionnaire has already been filled in.");
		JSONArray qs = q.getJSONArray("questions");
		for (int i = 0; i < qs.length(); i++)
			if ("1".equals(qs.getJSONObject(i).optString("question_required"))
					&& (ans == null || ans.optString(qs.getJSONObject(i).getString("question_id")).trim().length() == 0))
				throw new Fail("Question " + (i + 1) + " is required.");
		all.put(as, ans == null ? new JSONObject() : ans);
		reward(c, u, "questionnaire", q.get("qid"));
		return true;
	}

	// ===== bonus, tasks, scratch cards, exchanges =====

	public Object bonusLoad(Call c) throws Exception {
		me(c);
		JSONObject u = find("users", "uid", c.param.optInt("uid"));
		if (u == null)
			throw new Fail("No such user.");
		return new JSONObject().put("uid", u.getInt("uid")).put("bonus", String.valueOf(u.optInt("bonus")))
				.put("agreement", u.optInt("agreement"));
	}

	public Object bonusLog(Call c) throws Exception {
		return mine("bonus_log", "changed", me(c));
	}

	/** Points still to come; total:true gives their sum. */
	public Object upcoming(Call c) throws Exception {
		JSONArray l = mine("upcoming", "changed", me(c));
		int sum = 0;
		for (int i = 0; i < l.length(); i++)
			sum += l.getJSONObject(i).optInt("change_point");
		return c.param.optBoolean("total") ? (Object) sum : l;
	}

	public Object taskFeed(Call c) throws Exception {
		JSONObject u = me(c);
		JSONArray ts = db.getJSONArray("tasks"), out = new JSONArray();
		for (int i = 0; i < ts.length(); i++)
			out.put(task(ts.getJSONObject(i), u));
		return out;
	}

	public Object taskLoad(Call c) throws Exception {
		JSONObject u = me(c), t = row("tasks", "pid", c.param.opt("task_id"), "task");
		set(arr(t, "read"), u.getInt("uid"), true);
		return task(t, u);
	}

	/** Draws the caller's next scratch card: free ones first, then for cost points; prizes go round. */
	public Object scratch(Call c) throws Exception {
		JSONObject u = me(c), t = row("tasks", "type", 4, "scratch card"), rounds = obj(t, "rounds"),
				d = t.getJSONArray("data").getJSONObject(0);
		int round = rounds.optInt(u.getString("uid")), cost = round < d.optInt("free") ? 0 : d.optInt("cost");
		JSONArray prizes = t.getJSONArray("prizes");
		if (round >= t.optInt("round_limit"))
			throw new Fail("No scratch cards are left.");
		if (u.optInt("bonus") < cost)
			throw new Fail("You do not have enough points.");
		if (cost > 0)
			bonus(u, -cost, t.optString("title"));
		int prize = prizes.getInt(round % prizes.length());
		if (prize > 0)
			bonus(u, prize, t.optString("title"));
		rounds.put(u.getString("uid"), ++round);
		return new JSONObject().put("status", 1).put("round", round).put("bonus", u.optInt("bonus"))
				.put("msg", prize > 0 ? "You won " + prize + " points!" : "No prize this time.");
	}

	public Object productFeed(Call c) throws Exception {
		JSONObject u = me(c);
		JSONArray ps = db.getJSONArray("products"), out = new JSONArray();
		for (int i = 0; i < ps.length(); i++)
			if (!c.param.has("pid") || c.param.optInt("pid") == ps.getJSONObject(i).getInt("pid"))
				out.put(product(ps.getJSONObject(i), u));
		return out;
	}

	/** One product, with related_Exchanges (others open for exchange); marks it seen. */
	public Object productLoad(Call c) throws Exception {
		JSONObject u = me(c), p = row("products", "pid", c.param.opt("pid"), "product");
		JSONArray ps = db.getJSONArray("products"), rel = new JSONArray();
		for (int i = 0; i < ps.length() && rel.length() < 3; i++)
			if (ps.getJSONObject(i) != p && product(ps.getJSONObject(i), u).getInt("status") == 2)
				rel.put(product(ps.getJSONObject(i), u));
		set(arr(p, "read"), u.getInt("uid"), true);
		return product(p, u).put("related_Exchanges", rel);
	}

	/** Spends the price in points on one piece of stock; a shipped product needs the contact. */
	public Object exchange(Call c) throws Exception {
		JSONObject u = me(c), p = row("products", "pid", c.param.opt("pid"), "product"), o = product(p, u),
				contact = c.param.optJSONObject("contact");
		int price = p.optInt("price"), id = next("exchanges", "exchange_id");
		if (o.getInt("status") != 2)
			throw new Fail(o.getInt("status") == 3 ? p.optString("sold_out") : "This product cannot be exchanged now.");
		if (p.optInt("exchange_limit") > 0 && o.getInt("user_exchange") >= p.optInt("exchange_limit"))
			throw new Fail("You have reached the limit for this product.");
		if (u.optInt("bonus") < price)
			throw new Fail("You do not have enough points.");
		if (p.optInt("shipment") == 1 && (contact == null || contact.length() == 0))
			throw new Fail("Please fill in the contact information.");
		bonus(u, -price, p.optString("title"));
		p.put("stock", p.optInt("stock") - 1).put("sold", p.optInt("sold") + 1);
		String code = p.optInt("shipment") == 1 ? "" : "EX" + id + "-" + p.getInt("pid"), text = "";
		for (Iterator<String> i = contact == null ? null : contact.keys(); i != null && i.hasNext();)
			text += (text.length() > 0 ? ", " : "") + contact.optString(i.next()).replaceAll("[\\[\\]\"]", "");
		db.getJSONArray("exchanges").put(new JSONObject().put("exchange_id", id).put("pid", p.getInt("pid"))
				.put("uid", u.getInt("uid")).put("paid", price).put("exchange_state", 0).put("code", code)
				.put("contact", text).put("created", now()));
		return new JSONObject().put("state", "0").put("code", code).put("exchange_id", id);
	}

	/** The caller's exchange records, newest first, of one exchange_state if "state" is given. */
	public Object exchangeFeed(Call c) throws Exception {
		JSONArray l = mine("exchanges", "created", me(c)), out = new JSONArray();
		for (int i = 0; i < l.length(); i++) {
			JSONObject r = l.getJSONObject(i), p = find("products", "pid", r.get("pid"));
			if (!c.param.has("state") || c.param.optInt("state") == r.optInt("exchange_state"))
				out.put(r.put("product", p.optString("title")).put("content", p.optString("content"))
						.put("changed", r.optLong("created")));
		}
		return out;
	}

	/** op 2 operational, 3 click, 4 response, 5 buy, of an advert a card carries. */
	public Object opReport(Call c) throws Exception {
		me(c);
		if (find("cards", "ad_id", c.param.optInt("ad_id")) == null)
			throw new Fail("No such advert.");
		if (c.param.optInt("op") < 2 || c.param.optInt("op") > 5)
			throw new Fail("Unknown operation.");
		arr(db, "ad_reports").put(new JSONObject(c.param.toString()).put("uid", c.uid).put("created", now()));
		return true;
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
		JSONObject f = store(p.optString("fileName"), bytes, c.uid);
		return p.optBoolean("manage") ? new JSONObject().put("fid", f.get("fid")).put("url", f.get("url")) : f.get("url");
	}

	/** Keeps a file as an upload does (tests put pictures with it): its row {fid, url, uid}. */
	public JSONObject store(String name, byte[] bytes, int uid) throws JSONException {
		int fid = arr(db, "files").length() + 1;
		String path = "files/" + fid + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(path, bytes);
		JSONObject f = new JSONObject().put("fid", fid).put("url", host + path).put("uid", uid);
		db.getJSONArray("files").put(f);
		return f;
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

	private JSONObject row(String table, String field, Object value, String what) throws Fail {
		JSONObject o = find(table, field, value);
		if (o == null)
			throw new Fail("No such " + what + ".");
		return o;
	}

	private JSONObject card(Call c) throws Fail {
		return row("cards", "id", c.param.optInt("mid"), "card");
	}

	/** {card, comment} of the call's cm_id. */
	private JSONObject[] comment(Call c) throws Fail {
		JSONArray ks = db.optJSONArray("cards");
		for (int i = 0; i < ks.length(); i++) {
			JSONArray ms = ks.optJSONObject(i).optJSONArray("comments");
			for (int j = 0; ms != null && j < ms.length(); j++)
				if (ms.optJSONObject(j).optInt("cm_id") == c.param.optInt("cm_id"))
					return new JSONObject[] { ks.optJSONObject(i), ms.optJSONObject(j) };
		}
		throw new Fail("No such comment.");
	}

	private void manager(Call c, JSONObject k) throws Fail {
		if (!manages(me(c), find("groups", "gid", k.opt("gid"))))
			throw new Fail("Only the group's managers can do this.");
	}

	/** The pupil a parent acts for: uid if it is the caller or a child, the caller when 0. */
	private int pupil(JSONObject u, int uid) throws Fail, JSONException {
		if (uid > 0 && uid != u.getInt("uid") && !has(u.optJSONArray("children"), uid))
			throw new Fail("Access denied.");
		return uid > 0 ? uid : u.getInt("uid");
	}

	private void report(Call c, JSONObject o) throws Exception {
		JSONArray r = arr(o, "reports");
		if (c.param.optString("reason").trim().length() == 0)
			throw new Fail("Please give a reason.");
		for (int i = 0; i < r.length(); i++)
			if (r.getJSONObject(i).getInt("uid") == me(c).getInt("uid"))
				throw new Fail("You have already reported this.");
		r.put(new JSONObject().put("uid", c.uid).put("reason", c.param.optString("reason")));
	}

	/** The first task of the trigger (and data) not yet done: its points, and task_info in extra. */
	private void reward(Call c, JSONObject u, String trigger, Object data) throws JSONException {
		JSONArray ts = db.getJSONArray("tasks");
		for (int i = 0; i < ts.length(); i++) {
			JSONObject t = ts.getJSONObject(i), rounds = obj(t, "rounds");
			int r = rounds.optInt(u.getString("uid")) + 1;
			if (!trigger.equals(t.optString("trigger")) || data != null && !String.valueOf(data).equals(t.optString("data"))
					|| r > t.optInt("round_limit"))
				continue;
			rounds.put(u.getString("uid"), r);
			bonus(u, t.optInt("reward_bonus"), t.optString("title"));
			c.extra = new JSONObject().put("task_info", new JSONObject().put("bonus", t.optInt("reward_bonus"))
					.put("round", r).put("state", r >= t.optInt("round_limit") ? "2" : "1")
					.put("total", u.optInt("bonus")).put("title", t.optString("title")));
			return;
		}
	}

	private void bonus(JSONObject u, int change, String log) throws JSONException {
		u.put("bonus", u.optInt("bonus") + change);
		arr(db, "bonus_log").put(new JSONObject().put("uid", u.getInt("uid")).put("change_point", change)
				.put("remaining_bonus", u.optInt("bonus")).put("log", log).put("changed", now()).put("expire", "0"));
	}

	/** The user's rows of a table, newest first by the time field, as copies. */
	private JSONArray mine(String table, final String time, JSONObject u) throws JSONException {
		JSONArray t = arr(db, table), out = new JSONArray();
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).optInt("uid") == u.getInt("uid"))
				l.add(new JSONObject(t.getJSONObject(i).toString()));
		Collections.reverse(l);
		Collections.sort(l, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.valueOf(b.optLong(time)).compareTo(a.optLong(time));
			}
		});
		for (JSONObject o : l)
			out.put(o);
		return out;
	}

	private JSONObject task(JSONObject t, JSONObject u) throws JSONException {
		JSONObject o = new JSONObject(t.toString()), rounds = obj(t, "rounds");
		int r = rounds.optInt(u.getString("uid"));
		for (String x : new String[] { "rounds", "read", "prizes", "trigger" })
			o.remove(x);
		return o.put("round", r).put("total", String.valueOf(rounds.length()))
				.put("task_status", t.optLong("start") > now() || t.optLong("end", Long.MAX_VALUE) < now() ? 0 : 1)
				.put("unread", !has(t.optJSONArray("read"), u.getInt("uid")) && r < t.optInt("round_limit"))
				.put("state_text", r < t.optInt("round_limit") ? "Go" : "Done");
	}

	/** status 1 not yet open, 2 open, 3 sold out, 4 ended; user_exchange counts the user's exchanges. */
	private JSONObject product(JSONObject p, JSONObject u) throws JSONException {
		JSONObject o = new JSONObject(p.toString());
		o.remove("read");
		int mine = 0;
		JSONArray ex = db.getJSONArray("exchanges");
		for (int i = 0; i < ex.length(); i++)
			if (ex.getJSONObject(i).optInt("pid") == p.getInt("pid") && ex.getJSONObject(i).optInt("uid") == u.getInt("uid"))
				mine++;
		return o.put("status", p.optLong("start") > now() ? 1 : p.optInt("stock") <= 0 ? 3
				: p.optLong("end", Long.MAX_VALUE) < now() ? 4 : 2).put("price", String.valueOf(p.optInt("price")))
				.put("user_exchange", mine).put("unread", !has(p.optJSONArray("read"), u.getInt("uid")));
	}

	private String session(JSONObject u) throws JSONException {
		String token = UUID.randomUUID().toString();
		sessions.put(token, u.getInt("uid"));
		return token;
	}

	/** A user as the app reads it: no pass; school as {name, icon}; local_name; family; reg_id lists the push keys. */
	private JSONObject user(JSONObject u) throws JSONException {
		JSONObject o = new JSONObject(u.toString()), s = find("schools", "id", u.opt("school"));
		o.remove("pass");
		o.remove("devices");
		o.put("school", s == null ? new JSONObject() : new JSONObject().put("name", s.optString("name")).put("icon", s.optString("icon")));
		o.put("local_name", new JSONObject().put("zh_hant", u.optString("realname")));
		if (u.has("family_title"))
			o.put("family", new JSONObject().put("title", u.optString("family_title")));
		StringBuilder keys = new StringBuilder();
		for (int i = 0; u.optJSONArray("devices") != null && i < u.getJSONArray("devices").length(); i++)
			keys.append(i > 0 ? "," : "").append(u.getJSONArray("devices").getJSONObject(i).optString("push_key"));
		o.put("reg_id", keys.toString());
		return o;
	}

	private String name(int uid) {
		JSONObject u = find("users", "uid", uid);
		return u == null ? "" : u.optString("realname", u.optString("name"));
	}

	private static String pic(JSONObject u) {
		return u.optJSONObject("picture") == null ? "" : u.optJSONObject("picture").optString("full_url");
	}

	private String url(Object fid) throws Fail {
		return row("files", "fid", fid, "file").optString("url");
	}

	private JSONObject group(JSONObject g) throws JSONException {
		JSONObject o = new JSONObject(g.toString());
		o.remove("managers");
		o.remove("members");
		return o;
	}

	/** A card for one pupil's row, with the counts and states of the caller and that pupil. */
	private JSONObject card(JSONObject k, JSONObject u, int as) throws JSONException {
		JSONObject o = new JSONObject(k.toString()), g = find("groups", "gid", k.get("gid")),
				a = find("users", "uid", k.get("uid")), d = obj(o, "data"), r = reply(k, as);
		String[] when = { new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(k.optLong("created") * 1000)),
				day(k.optLong("created")) };
		for (String x : new String[] { "likes", "read", "comments", "favorites", "signs", "replies", "reports", "to",
				"sticky", "uid" })
			o.remove(x);
		int me = u.getInt("uid"), signed = has(k.optJSONArray("signs"), as) ? 1 : 0;
		d.put("like", new JSONObject().put("state", has(k.optJSONArray("likes"), me)).put("count", count(k, "likes")))
				.put("comment_count", comments(k)).put("favorite", has(k.optJSONArray("favorites"), me + "/" + as))
				.put("sticky", k.optInt("sticky")).put("signed", signed).put("reply_state", r.optInt("reply_state"))
				.put("comment_enable", g.optInt("comment_enable", 1)).put("created", k.optLong("created"));
		if (k.has("confirm"))
			d.put("modify", 1 - signed);
		if (k.optInt("status", 1) == 0)
			o.put("title", CARD_GONE).put("content", "");
		if (d.has("tasks"))
			d.put("total", d.getJSONArray("tasks").length());
		if (k.optInt("type") == 305) {
			JSONObject q = find("questionnaires", "qid", d.opt("questionnaire_id"));
			d.put("status", q != null && obj(q, "answers").has("" + as) ? "1" : "0").put("isOpened", q != null && q.optBoolean("open"));
		}
		o.put("user_data", new JSONObject().put("reply", r).put("sign", new JSONObject().put("uid", as).put("sign_state", signed)));
		return o.put("assign_uid", as).put("assign_gid", g.getInt("gid")).put("assign_name", name(as))
				.put("owner", a.getInt("uid")).put("nickname", a.optString("nickname", a.optString("realname")))
				.put("owner_icon", pic(a))
				.put("group_name", g.optString("name")).put("group_icon", g.optString("icon"))
				.put("gtype_name", g.optString("type_key")).put("feature", g.optString("feature"))
				.put("group_follow", has(u.optJSONArray("follow"), g.get("gid")))
				.put("unread", !has(k.optJSONArray("read"), me)).put("created_text", when[0]).put("changed_text", when[0])
				.put("date", when[1]).put("status", k.optInt("status", 1)).put("data", d);
	}

	private JSONObject comment(JSONObject m, JSONObject u) throws JSONException {
		JSONObject a = find("users", "uid", m.get("uid"));
		boolean hidden = m.optInt("status", 1) == 0;
		return new JSONObject().put("cm_id", m.getInt("cm_id")).put("uid", a.getInt("uid"))
				.put("nickname", a.optString("nickname", a.optString("realname"))).put("localized_name", a.optString("realname"))
				.put("picture", pic(a))
				.put("comment", hidden ? "This comment has been removed." : m.optString("comment"))
				.put("content_type", hidden ? 0 : m.optInt("content_type")).put("status", hidden ? 0 : 1)
				.put("state", has(m.optJSONArray("likes"), u.getInt("uid")) ? 1 : 0).put("totol", count(m, "likes"))
				.put("sucks", reason(m, u.getInt("uid"))).put("time_text",
						new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.optLong("created") * 1000)));
	}

	/** The reason the user gave reporting it, else null (not reported). */
	private static Object reason(JSONObject o, int uid) {
		JSONArray r = o.optJSONArray("reports");
		for (int i = 0; r != null && i < r.length(); i++)
			if (r.optJSONObject(i).optInt("uid") == uid)
				return r.optJSONObject(i).opt("reason");
		return null;
	}

	private JSONObject reply(JSONObject k, int as) throws JSONException {
		JSONObject r = obj(k, "replies").optJSONObject("" + as);
		return r == null ? new JSONObject().put("reply_state", 0) : new JSONObject(r.toString());
	}

	/** Rows of a card: a class card once per pupil asked for who is in the class, any other card once for the caller. */
	private List<Integer> assignees(JSONObject k, JSONObject u, JSONArray uids) {
		List<Integer> out = new ArrayList<Integer>();
		JSONObject g = find("groups", "gid", k.opt("gid"));
		JSONArray to = k.optJSONArray("to");
		for (int i = 0; isClass(g) && i < uids.length(); i++)
			if (has(g.optJSONArray("members"), uids.opt(i)) && (to == null || has(to, uids.opt(i)))
					&& !out.contains(uids.optInt(i)))
				out.add(uids.optInt(i));
		if (!isClass(g) && (to == null || has(to, u.opt("uid"))))
			out.add(u.optInt("uid"));
		return out;
	}

	private static JSONArray family(JSONObject u) {
		JSONArray a = new JSONArray().put(u.optInt("uid")), k = u.optJSONArray("children");
		for (int i = 0; k != null && i < k.length(); i++)
			a.put(k.opt(i));
		return a;
	}

	/** The user follows the group (or its school), or one of the pupils is in it. */
	private boolean sees(JSONObject u, JSONObject g, JSONArray uids) {
		for (int i = 0; i < uids.length(); i++)
			if (has(g.optJSONArray("members"), uids.opt(i)))
				return true;
		return has(u.optJSONArray("follow"), g.opt("gid")) || g.has("school") && has(u.optJSONArray("follow"), g.opt("school"));
	}

	/** The card is in the group or, for a school, in one of its classes. */
	private boolean in(JSONObject k, int gid) {
		JSONObject g = find("groups", "gid", k.opt("gid"));
		return k.optInt("gid") == gid || g != null && g.optInt("school") == gid;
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

	private int followers(JSONObject g) {
		int n = 0;
		JSONArray us = db.optJSONArray("users");
		for (int j = 0; j < us.length(); j++)
			if (has(us.optJSONObject(j).optJSONArray("follow"), g.opt("gid")))
				n++;
		return n;
	}

	private int unread(JSONObject g, JSONObject u) {
		int n = 0;
		JSONArray ks = db.optJSONArray("cards");
		for (int i = 0; i < ks.length(); i++) {
			JSONObject k = ks.optJSONObject(i);
			if (in(k, g.optInt("gid")) && k.optInt("status", 1) == 1 && !has(k.optJSONArray("read"), u.optInt("uid"))
					&& !assignees(k, u, family(u)).isEmpty())
				n++;
		}
		return n;
	}

	private int comments(JSONObject k) {
		int n = 0;
		for (int i = 0; k.optJSONArray("comments") != null && i < k.optJSONArray("comments").length(); i++)
			n += k.optJSONArray("comments").optJSONObject(i).optInt("status", 1);
		return n;
	}

	private int nextComment() {
		int n = 0;
		JSONArray ks = db.optJSONArray("cards");
		for (int i = 0; i < ks.length(); i++)
			for (int j = 0; ks.optJSONObject(i).optJSONArray("comments") != null
					&& j < ks.optJSONObject(i).optJSONArray("comments").length(); j++)
				n = Math.max(n, ks.optJSONObject(i).optJSONArray("comments").optJSONObject(j).optInt("cm_id"));
		return n + 1;
	}

	private int next(String table, String key) throws JSONException {
		int n = 0;
		for (int i = 0; i < arr(db, table).length(); i++)
			n = Math.max(n, db.getJSONArray(table).getJSONObject(i).optInt(key));
		return n + 1;
	}

	/** The time of the card's last comment, else its own. */
	private static long last(JSONObject k) {
		JSONArray ms = k.optJSONArray("comments");
		return ms == null || ms.length() == 0 ? k.optLong("created") : ms.optJSONObject(ms.length() - 1).optLong("created");
	}

	private static boolean isClass(JSONObject g) {
		return g != null && "class".equals(g.optString("type_key"));
	}

	private static boolean manages(JSONObject u, JSONObject g) {
		return g != null && has(g.optJSONArray("managers"), u.optInt("uid"));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String day(long t) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(t * 1000));
	}

	private static int count(JSONObject o, String list) {
		return o.optJSONArray(list) == null ? 0 : o.optJSONArray(list).length();
	}

	private static JSONArray arr(JSONObject o, String k) throws JSONException {
		if (o.optJSONArray(k) == null)
			o.put(k, new JSONArray());
		return o.getJSONArray(k);
	}

	private static JSONObject obj(JSONObject o, String k) throws JSONException {
		if (o.optJSONObject(k) == null)
			o.put(k, new JSONObject());
		return o.getJSONObject(k);
	}

	private static boolean has(JSONArray a, Object v) {
		for (int i = 0; a != null && i < a.length(); i++)
			if (String.valueOf(v).equals(a.optString(i)))
				return true;
		return false;
	}

	/** Adds (on) or removes the value; true if the array changed. */
	private static boolean set(JSONArray a, Object v, boolean on) {
		for (int i = 0; a != null && i < a.length(); i++)
			if (String.valueOf(v).equals(a.optString(i))) {
				if (!on)
					a.remove(i);
				return !on;
			}
		if (on && a != null)
			a.put(v);
		return on && a != null;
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
