/*
 * Holds the community screens' state and turns each change into an event on the EVENT channel,
 * tagged with a type number and a Bundle of extras. Paged lists grow through pager, which replaces
 * or appends rows and then announces progress or completion; unread counts, subjects and the
 * follow list are edited in place. Upload and error reports keep no state and only dispatch.
 * CommunityListener decodes the same types and Bundle keys back into empty hooks for subclasses to
 * override, so a type number or key changed on one side must change on the other.
 */
package dli.actor.community;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Community lists (general, search, fan clubs, forms, followed), the community shown, unread
 * counts per tab, uploads and subjects. A page "next" below "pageMax" announces an update (more
 * pages follow), the last page announces the list as loaded.
 */
public class CommunityData {
	public static String EVENT = "dli.actor.community.CommunityData.EVENT";
	/**
	 * Event type numbers shared by the dispatch calls below and the switch in CommunityListener;
	 * each must stay unique within EVENT.
	 */
	private static final int EVENT_COMMUNITY_UPDATE = 0, EVENT_COMMUNITY_LOADED = 1;
	private static final int EVENT_SEARCH_UPDATE = 2, EVENT_SEARCH_LOADED = 3;
	private static final int EVENT_FANCLUB_UPDATE = 4, EVENT_FANCLUB_LOADED = 5;
	private static final int EVENT_FORMS_UPDATE = 6, EVENT_FORMS_LOADED = 7;
	private static final int EVENT_FOLLOW_UPDATE = 8, EVENT_FOLLOW_LOADED = 9;
	private static final int EVENT_INFO_LOAD = 10, EVENT_INFO_EDIT = 11, EVENT_FOLLOW = 12;
	private static final int EVENT_UNREAD = 13, EVENT_TAB_UNREAD_CLEAN = 14;
	private static final int EVENT_ICON_START = 20, EVENT_ICON_PROGRESS = 21, EVENT_ICON_STOP = 22;
	private static final int EVENT_IMAGE_START = 23, EVENT_IMAGE_PROGRESS = 24, EVENT_IMAGE_STOP = 25;
	private static final int EVENT_ERROR = 98, EVENT_NET_ERROR = 99;

	/**
	 * Each list starts empty rather than null, so getters and appends work before the first page
	 * arrives; community and unRead stay null until set.
	 */
	private JSONArray communityList = new JSONArray(), searchList = new JSONArray(), fanclubList = new JSONArray(),
			formsList = new JSONArray(), followList = new JSONArray(), subjectList = new JSONArray();
	private JSONObject community, unRead;

	/**
	 * Page 1 makes the page array itself the list, dropping earlier rows; later pages append
	 * element by element. With pageMax 3, page 1 replaces and sends update with count 1 and total
	 * 3, page 2 appends and sends update with count 2, and page 3 appends and sends loaded with
	 * pager true. A pageMax of 1 or less sends loaded on the first page. The caller must store the
	 * result back, since page 1 returns a different array.
	 */
	private JSONArray pager(JSONArray list, JSONArray page, int next, int pageMax, int update, int loaded) {
		if (next == 1)
			list = page;
		else
			for (int i = 0; i < page.length(); i++)
				list.put(page.opt(i));
		Bundle extra = new Bundle();
		if (next < pageMax) {
			extra.putInt("count", next);
			extra.putInt("total", pageMax);
			Singleton.dispatchEvent(EVENT, update, extra);
		} else {
			extra.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT, loaded, extra);
		}
		return list;
	}

	public void communityListPager(JSONArray page, int next, int pageMax) {
		communityList = pager(communityList, page, next, pageMax, EVENT_COMMUNITY_UPDATE, EVENT_COMMUNITY_LOADED);
	}

	public void searchListPager(JSONArray page, int next, int pageMax) {
		searchList = pager(searchList, page, next, pageMax, EVENT_SEARCH_UPDATE, EVENT_SEARCH_LOADED);
	}

	public void fanclubListPager(JSONArray page, int next, int pageMax) {
		fanclubList = pager(fanclubList, page, next, pageMax, EVENT_FANCLUB_UPDATE, EVENT_FANCLUB_LOADED);
	}

	public void formsListPager(JSONArray page, int next, int pageMax) {
		formsList = pager(formsList, page, next, pageMax, EVENT_FORMS_UPDATE, EVENT_FORMS_LOADED);
	}

	public void followListPager(JSONArray page, int next, int pageMax) {
		followList = pager(followList, page, next, pageMax, EVENT_FOLLOW_UPDATE, EVENT_FOLLOW_LOADED);
	}

	/**
	 * Resets drop the rows so the next page appends onto an empty list; they send no event.
	 */
	public void resetCommunityList() {
		communityList = new JSONArray();
	}

	public void resetFanClubList() {
		fanclubList = new JSONArray();
	}

	public void resetFormsList() {
		formsList = new JSONArray();
	}

	public void resetFollowList() {
		followList = new JSONArray();
	}

	public JSONArray getCommunityList() {
		return communityList;
	}

	public JSONArray getFanclubList() {
		return fanclubList;
	}

	public JSONArray getFormsList() {
		return formsList;
	}

	public JSONArray getFollowList() {
		return followList;
	}

	/**
	 * null clears the community shown without an event.
	 */
	public void onCommunityDataLoad(JSONObject community) {
		this.community = community;
		if (community != null)
			Singleton.dispatchEvent(EVENT, EVENT_INFO_LOAD);
	}

	public JSONObject getCommunityData() {
		return community;
	}

	public void onCommunityInfoEdit() {
		Singleton.dispatchEvent(EVENT, EVENT_INFO_EDIT);
	}

	/**
	 * Only reports the change; the follow list is not touched here.
	 */
	public void onFollow(int gid, boolean isFollow) {
		Bundle extra = new Bundle();
		extra.putInt("gid", gid);
		extra.putBoolean("isFollow", isFollow);
		Singleton.dispatchEvent(EVENT, EVENT_FOLLOW, extra);
	}

	/**
	 * Unread counts keyed by tab: "0" followed, "1" shop, "2" tasks, "3" communities.
	 */
	public void unRead(JSONObject unRead) {
		this.unRead = unRead;
		Singleton.dispatchEvent(EVENT, EVENT_UNREAD);
	}

	public JSONObject getUnRead() {
		return unRead;
	}

	/**
	 * Nothing happens, not even an event, when no counts are loaded or the tab key is absent;
	 * otherwise the tab's count becomes 0.
	 */
	public void cleanTabUnRead(String tab) {
		if (unRead != null && unRead.has(tab)) {
			try {
				unRead.put(tab, 0);
			} catch (JSONException e) {
			}
			Singleton.dispatchEvent(EVENT, EVENT_TAB_UNREAD_CLEAN);
		}
	}

	/**
	 * Takes the followed community's unread count off the followed tab and clears it.
	 */
	public void updateFollowUnread(int gid) {
		// Subtracts before cleanFollowListUnRead zeroes the row, since the reverse order would
		// subtract 0. With a followed-tab count of 5 and a row holding 3, the tab drops to 2; a
		// row holding 7 gives 0, never a negative count. The row is still zeroed when no counts
		// are loaded, and no event is sent.
		JSONObject row = followRow(gid);
		if (row != null && unRead != null)
			try {
				unRead.put("0", Math.max(0, unRead.optInt("0") - row.optInt("unread")));
			} catch (JSONException e) {
			}
		cleanFollowListUnRead(gid);
	}

	public void cleanFollowListUnRead(int gid) {
		JSONObject row = followRow(gid);
		if (row != null)
			try {
				row.put("unread", 0);
			} catch (JSONException e) {
			}
	}

	/**
	 * Returns the first row whose gid matches, or null; optInt reads a missing gid as 0, so gid 0
	 * also matches rows that have none.
	 */
	private JSONObject followRow(int gid) {
		for (int i = 0; i < followList.length(); i++) {
			JSONObject row = followList.optJSONObject(i);
			if (row != null && row.optInt("gid") == gid)
				return row;
		}
		return null;
	}

	/**
	 * Start and stop carry bytes and total as 0; start always reports success as true.
	 */
	public void startIconUpload(int gid) {
		upload(EVENT_ICON_START, gid, 0, 0, true);
	}

	public void stopIconUpload(int gid, boolean success) {
		upload(EVENT_ICON_STOP, gid, 0, 0, success);
	}

	public void startImageUpload(int gid) {
		upload(EVENT_IMAGE_START, gid, 0, 0, true);
	}

	public void stopImageUpload(int gid, boolean success) {
		upload(EVENT_IMAGE_STOP, gid, 0, 0, success);
	}

	public void setCommunityIconProgress(int gid, int bytes, int total) {
		upload(EVENT_ICON_PROGRESS, gid, bytes, total, true);
	}

	public void setCommunityImageProgress(int gid, int bytes, int total) {
		upload(EVENT_IMAGE_PROGRESS, gid, bytes, total, true);
	}

	/**
	 * Every upload event carries the same four keys, so the listener can read them whatever the
	 * type.
	 */
	private void upload(int type, int gid, int bytes, int total, boolean success) {
		Bundle extra = new Bundle();
		extra.putInt("gid", gid);
		extra.putInt("bytes", bytes);
		extra.putInt("total", total);
		extra.putBoolean("success", success);
		Singleton.dispatchEvent(EVENT, type, extra);
	}

	/**
	 * The given array becomes the subject list itself, and later edits land in it.
	 */
	public void setCommunitySubjectList(JSONArray subjects) {
		subjectList = subjects;
	}

	/**
	 * Renames the subject, or adds it when it is new.
	 */
	public void updateCommunitySubjectList(int subjectId, int gid, String name) {
		try {
			// A new subject is appended at the end; a JSON failure leaves the list as it was.
			int i = subjectIndex(subjectId);
			if (i < 0)
				subjectList.put(new JSONObject().put("subject_id", subjectId).put("gid", gid).put("name", name));
			else
				subjectList.getJSONObject(i).put("name", name);
		} catch (JSONException e) {
		}
	}

	/**
	 * Removes only the first subject with that id; an unknown id changes nothing.
	 */
	public void delFromCommunitySubject(int subjectId) {
		int i = subjectIndex(subjectId);
		if (i >= 0)
			subjectList.remove(i);
	}

	/**
	 * Position of the first subject whose subject_id matches, or -1 when none does.
	 */
	private int subjectIndex(int subjectId) {
		for (int i = 0; i < subjectList.length(); i++) {
			JSONObject subject = subjectList.optJSONObject(i);
			if (subject != null && subject.optInt("subject_id") == subjectId)
				return i;
		}
		return -1;
	}

	/**
	 * The message goes in the msg key, which onError reads back.
	 */
	public void error(String msg) {
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_ERROR, extra);
	}

	public void netError(String msg) {
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extra);
	}

	/**
	 * Subclasses override only the hooks they need; every hook is empty by default.
	 */
	public static class CommunityListener extends EventListener {
		@Override
		protected void onEvent(int type, Bundle extra) {
			switch (type) {
			case EVENT_COMMUNITY_UPDATE:
				onCommunityListUpdate(extra.getInt("count"), extra.getInt("total"));
				break;
			case EVENT_COMMUNITY_LOADED:
				onCommunityListLoaded(extra.getBoolean("pager"));
				break;
			case EVENT_SEARCH_UPDATE:
				onSearchListUpdate(extra.getInt("count"), extra.getInt("total"));
				break;
			case EVENT_SEARCH_LOADED:
				onSearchListLoaded(extra.getBoolean("pager"));
				break;
			case EVENT_FANCLUB_UPDATE:
				onFanClubListUpdate(extra.getInt("count"), extra.getInt("total"));
				break;
			case EVENT_FANCLUB_LOADED:
				onFanClubListLoaded(extra.getBoolean("pager"));
				break;
			case EVENT_FORMS_UPDATE:
				onFormsListUpdate(extra.getInt("count"), extra.getInt("total"));
				break;
			case EVENT_FORMS_LOADED:
				onFormsListLoaded(extra.getBoolean("pager"));
				break;
			case EVENT_FOLLOW_UPDATE:
				onFollowListUpdate(extra.getInt("count"), extra.getInt("total"));
				break;
			case EVENT_FOLLOW_LOADED:
				onFollowListLoaded(extra.getBoolean("pager"));
				break;
			case EVENT_INFO_LOAD:
				onCommunityInfoLoad();
				break;
			case EVENT_INFO_EDIT:
				onCommunityInfoEdit();
				break;
			case EVENT_FOLLOW:
				onFollowCommunity(extra.getBoolean("isFollow"), extra.getInt("gid"));
				break;
			case EVENT_UNREAD:
				unRead();
				break;
			case EVENT_TAB_UNREAD_CLEAN:
				onTabUnreadClean();
				break;
			case EVENT_ICON_START:
				onIconUploadStart(extra.getInt("gid"));
				break;
			case EVENT_ICON_PROGRESS:
				onIconUploadProgress(extra.getInt("gid"), extra.getInt("bytes"), extra.getInt("total"));
				break;
			case EVENT_ICON_STOP:
				onIconUploadStop(extra.getInt("gid"), extra.getBoolean("success"));
				break;
			case EVENT_IMAGE_START:
				onImageUploadStart(extra.getInt("gid"));
				break;
			case EVENT_IMAGE_PROGRESS:
				onImageUploadProgress(extra.getInt("gid"), extra.getInt("bytes"), extra.getInt("total"));
				break;
			case EVENT_IMAGE_STOP:
				onImageUploadStop(extra.getInt("gid"), extra.getBoolean("success"));
				break;
			case EVENT_ERROR:
				onError(extra.getString("msg"));
				break;
			case EVENT_NET_ERROR:
				onNetError(extra.getString("msg"));
				break;
			}
		}

		public void onCommunityListUpdate(int count, int total) {
		}

		public void onCommunityListLoaded(boolean pager) {
		}

		public void onSearchListUpdate(int count, int total) {
		}

		public void onSearchListLoaded(boolean pager) {
		}

		public void onFanClubListUpdate(int count, int total) {
		}

		public void onFanClubListLoaded(boolean pager) {
		}

		public void onFormsListUpdate(int count, int total) {
		}

		public void onFormsListLoaded(boolean pager) {
		}

		public void onFollowListUpdate(int count, int total) {
		}

		public void onFollowListLoaded(boolean pager) {
		}

		public void onCommunityInfoLoad() {
		}

		public void onCommunityInfoEdit() {
		}

		public void onFollowCommunity(boolean isFollow, int gid) {
		}

		public void unRead() {
		}

		public void onTabUnreadClean() {
		}

		public void onIconUploadStart(int gid) {
		}

		public void onIconUploadProgress(int gid, int bytes, int total) {
		}

		public void onIconUploadStop(int gid, boolean success) {
		}

		public void onImageUploadStart(int gid) {
		}

		public void onImageUploadProgress(int gid, int bytes, int total) {
		}

		public void onImageUploadStop(int gid, boolean success) {
		}

		public void onError(String msg) {
		}

		public void onNetError(String msg) {
		}

		/**
		 * Names EVENT as the channel to listen on, the one every dispatch in CommunityData uses.
		 */
		@Override
		public String getListen() {
			return EVENT;
		}
	}

	/**
	 * Implemented by operation data that can carry a CommunityData.
	 */
	public static interface ICommunityOperationData {
		CommunityData getCommunityData();
	}

	/**
	 * True only when op implements ICommunityOperationData and supplies a non-null CommunityData,
	 * so callers can test before calling getData.
	 */
	public static boolean hasData(IOperationData op) {
		return op != null && op instanceof ICommunityOperationData && ((ICommunityOperationData) op).getCommunityData() != null;
	}

	/**
	 * Returns null for a null op, an op without the interface, or one holding no data.
	 */
	public static CommunityData getData(IOperationData op) {
		return op != null && op instanceof ICommunityOperationData ? ((ICommunityOperationData) op).getCommunityData() : null;
	}
}
