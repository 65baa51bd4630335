/*
 * Caches paged post and comment lists plus a reason list as JSON arrays, and reports loading,
 * removals and errors as integer codes under EVENT via Singleton.dispatchEvent. Loaders feed pages
 * through postListPager and commentListPager, which restart a list on page 1 and append later
 * pages. The removal methods rebuild a list without entries matching an id. SuckListener maps the
 * codes to overridable no-op callbacks. hasData and getData fetch an instance from an operation
 * object implementing ISuckOperationData.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuckData {
	private JSONArray suckPostList = new JSONArray();
	private JSONArray reasonList = new JSONArray();
	/**
	 * Only stored for callers; the pager methods neither read nor update postPage or commentPage.
	 */
	private int postPage;
	private JSONArray suckCommentList = new JSONArray();
	private int commentPage;

	private static final String EVENT = "dli.model.SuckData.EVENT";
	/**
	 * Private codes read only by SuckListener.onEvent; the two CANCEL codes also serve as the
	 * actionType selectors that onPostDisable compares against.
	 */
	private static final int EVENT_SUCK_POST_LIST_LOADED = 0;
	private static final int EVENT_SUCK_POST_LIST_LOAD_PROGRESS = 1;
	private static final int EVENT_SUCK_COMMENT_LIST_LOADED = 2;
	private static final int EVENT_SUCK_COMMENT_LIST_LOAD_PROGRESS = 3;
	private static final int EVENT_SUCK_POST_CANCEL = 4;
	private static final int EVENT_SUCK_COMMENT_CANCEL = 5;
	private static final int EVENT_SUCK_REASON_LOADED = 6;
	private static final int EVENT_DISABLE = 7;
	private static final int EVENT_ERROR = 8;
	private static final int EVENT_NET_ERROR = 9;

	public JSONArray getReasonList() {
		return reasonList;
	}

	/**
	 * Dispatches on every call, even if the array is unchanged or null.
	 */
	public void setReasonList(JSONArray reasonList) {
		this.reasonList = reasonList;
		Singleton.dispatchEvent(EVENT, EVENT_SUCK_REASON_LOADED);
	}

	public int getPostPage() {
		return postPage;
	}

	public void setPostPage(int postPage) {
		this.postPage = postPage;
	}

	public int getCommentPage() {
		return commentPage;
	}

	public void setCommentPage(int commentPage) {
		this.commentPage = commentPage;
	}

	/**
	 * A null array becomes an empty one, so getSuckPostList returns non-null after this call;
	 * unlike the pager, nothing is dispatched.
	 */
	public void setPostList(JSONArray array) {
		if (array == null) {
			suckPostList = new JSONArray();
		} else {
			suckPostList = array;
		}
	};

	public void postListPager(JSONArray postList, int pageNo, int pageMax) {

		// Page 1 replaces the list with the given array itself, later pages append its entries one
		// by one; with three pages of 10 the list holds 10, then 20, then 30 items, and feeding
		// page 1 again discards the earlier pages.
		if (suckPostList == null || pageNo == 1) {
			suckPostList = postList;
		} else {
			for (int i = 0; i < postList.length(); i++) {
				JSONObject obj = postList.optJSONObject(i);
				suckPostList.put(obj);
			}
		}

		// For example pageNo 2 of pageMax 3 sends progress with count 2 and total 3, while pageNo
		// 3 or higher sends the loaded event with pager true.
		if (pageNo < pageMax) {
			Bundle extras = new Bundle();
			extras.putInt("count", pageNo);
			extras.putInt("total", pageMax);
			Singleton.dispatchEvent(EVENT,
					EVENT_SUCK_POST_LIST_LOAD_PROGRESS, extras);
		} else {
			Bundle extras = new Bundle();
			extras.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT,
					EVENT_SUCK_POST_LIST_LOADED, extras);
		}
	};

	public JSONArray getSuckPostList() {
		return suckPostList;
	};

	public void setCommentList(JSONArray array) {
		if (array == null) {
			suckCommentList = new JSONArray();
		} else {
			suckCommentList = array;
		}
	};

	/**
	 * Same replace-or-append and progress-or-loaded rules as postListPager, applied to the comment
	 * list.
	 */
	public void commentListPager(JSONArray commentList, int pageNo, int pageMax) {

		if (suckCommentList == null || pageNo == 1) {
			suckCommentList = commentList;
		} else {
			for (int i = 0; i < commentList.length(); i++) {
				JSONObject obj = commentList.optJSONObject(i);
				suckCommentList.put(obj);
			}
		}

		if (pageNo < pageMax) {
			Bundle extras = new Bundle();
			extras.putInt("count", pageNo);
			extras.putInt("total", pageMax);
			Singleton.dispatchEvent(EVENT,
					EVENT_SUCK_COMMENT_LIST_LOAD_PROGRESS, extras);
		} else {
			Bundle extras = new Bundle();
			extras.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT,
					EVENT_SUCK_COMMENT_LIST_LOADED, extras);
		}
	};

	/**
	 * actionType picks the list: the post code filters posts by "id", the comment code filters
	 * comments by "cm_id", and any other value changes nothing and sends nothing. Both branches
	 * send EVENT_DISABLE even when the list was empty or nothing matched.
	 */
	public void onPostDisable(int actionType, int id) {
		if (actionType == EVENT_SUCK_POST_CANCEL) {
			if (suckPostList != null && suckPostList.length() > 0) {
				JSONArray temp = new JSONArray();
				for (int i = 0; i < suckPostList.length(); i++) {
					JSONObject obj = suckPostList.optJSONObject(i);
					// Every entry with the id is dropped, not just the first; optInt gives 0 for a
					// missing "id", so id 0 also drops entries lacking the field.
					if (obj.optInt("id") != id) {
						temp.put(obj);
					}
				}
				suckPostList = temp;
			}
			Singleton.dispatchEvent(EVENT, EVENT_DISABLE);
		} else if (actionType == EVENT_SUCK_COMMENT_CANCEL) {
			if (suckCommentList != null && suckCommentList.length() > 0) {
				JSONArray temp = new JSONArray();
				for (int i = 0; i < suckCommentList.length(); i++) {
					JSONObject obj = suckCommentList.optJSONObject(i);
					if (obj.optInt("cm_id") != id) {
						temp.put(obj);
					}
				}
				suckCommentList = temp;
			}
			Singleton.dispatchEvent(EVENT, EVENT_DISABLE);
		}
	}

	public void onError(String msg) {
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_ERROR, extras);
	};

	public void onNetError(String msg) {
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extras);
	};

	/**
	 * 过滤被屏蔽的信息
	 * 
	 * @param mid
	 */
	public void onPostReasonCancel(int mid) {
		// Same filtering as the post branch of onPostDisable, but it sends EVENT_SUCK_POST_CANCEL,
		// which SuckListener routes to onSuckReasonCancel rather than onDisable.
		if (suckPostList != null && suckPostList.length() > 0) {
			JSONArray temp = new JSONArray();
			for (int i = 0; i < suckPostList.length(); i++) {
				JSONObject obj = suckPostList.optJSONObject(i);
				if (obj.optInt("id") != mid) {
					temp.put(obj);
				}
			}
			suckPostList = temp;
		}
		Singleton.dispatchEvent(EVENT, EVENT_SUCK_POST_CANCEL);
	}

	/**
	 * Comment counterpart of onPostReasonCancel, matching on "cm_id" and sending
	 * EVENT_SUCK_COMMENT_CANCEL.
	 */
	public void onCommentReasonCancel(int cm_id) {
		if (suckCommentList != null && suckCommentList.length() > 0) {
			JSONArray temp = new JSONArray();
			for (int i = 0; i < suckCommentList.length(); i++) {
				JSONObject obj = suckCommentList.optJSONObject(i);
				if (obj.optInt("cm_id") != cm_id) {
					temp.put(obj);
				}
			}
			suckCommentList = temp;
		}
		Singleton.dispatchEvent(EVENT, EVENT_SUCK_COMMENT_CANCEL);
	}

	public JSONArray getSuckCommentList() {
		return suckCommentList;
	}

	public static class SuckListener extends EventListener {

		@Override
		protected void onEvent(int type, Bundle extras) {
			switch (type) {
			case EVENT_SUCK_POST_LIST_LOADED:
				onSuckPostLoaded();
				break;
			case EVENT_SUCK_POST_LIST_LOAD_PROGRESS:
				onSuckPostProgress();
				break;
			case EVENT_SUCK_COMMENT_LIST_LOADED:
				onSuckCommentLoaded();
				break;
			case EVENT_SUCK_COMMENT_LIST_LOAD_PROGRESS:
				onSuckCommentProgress();
				break;
			case EVENT_SUCK_REASON_LOADED:
				onSuckReasonLoaded();
				break;
			// Both cancel codes reach the same callback, so a listener cannot tell from the call
			// alone which list was filtered.
			case EVENT_SUCK_POST_CANCEL:
			case EVENT_SUCK_COMMENT_CANCEL:
				onSuckReasonCancel();
				break;
			case EVENT_DISABLE:
				onDisable();
				break;
			// The error cases can read extras because onError and onNetError always attach a
			// Bundle with "msg".
			case EVENT_ERROR:
				onError(extras.getString("msg"));
				break;
			case EVENT_NET_ERROR:
				onNetError(extras.getString("msg"));
				break;
			}
		}

		public void onSuckPostProgress() {

		}

		public void onSuckPostLoaded() {

		}

		public void onSuckCommentProgress() {

		}

		public void onSuckCommentLoaded() {

		}

		public void onSuckReasonLoaded() {

		}

		public void onSuckReasonCancel() {

		}

		public void onDisable() {

		}

		public void onError(String msg) {

		}

		public void onNetError(String msg) {

		}

		@Override
		public String getListen() {
			return SuckData.EVENT;
		}

	}

	public static interface ISuckOperationData {

		SuckData getSuckData();

	}

	/**
	 * Also requires a non-null SuckData; getData returns null when op lacks the interface or
	 * carries none.
	 */
	public static boolean hasData(IOperationData op) {
		return op != null && op instanceof ISuckOperationData
				&& ((ISuckOperationData) op).getSuckData() != null;
	}

	public static SuckData getData(IOperationData op) {
		return (op != null && op instanceof ISuckOperationData) ? ((ISuckOperationData) op)
				.getSuckData() : null;
	}
}
