package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's group list and the group in use (its id, -1 for none).
 */
public class GroupsData {
	public static String EVENT = "dli.model.GroupsData.EVENT";
	private static final int EVENT_LIST_LOAD = 0;
	private static final int EVENT_LIST_ERROR = 1;
	private static final int EVENT_NET_ERROR = 99;

	private int inUse = -1;

	/**
	 * Puts the first group of the list in use.
	 */
	public void setList(JSONArray list) {
		JSONObject first = list.optJSONObject(0);
		inUse = first != null ? first.optInt("group_id", -1) : -1;
		Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD);
	}

	public int getInUse() {
		return inUse;
	}

	public void groupListError(String msg) {
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_ERROR, extra);
	}

	public void netError(String msg) {
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extra);
	}

	public static class GroupsListener extends EventListener {
		@Override
		protected void onEvent(int type, Bundle extra) {
			switch (type) {
			case EVENT_LIST_LOAD:
				onListLoad();
				break;
			case EVENT_LIST_ERROR:
				onGroupListError(extra.getString("msg"));
				break;
			case EVENT_NET_ERROR:
				onNetError(extra.getString("msg"));
				break;
			}
		}

		public void onListLoad() {
		}

		public void onGroupListError(String msg) {
		}

		public void onNetError(String msg) {
		}

		@Override
		public String getListen() {
			return EVENT;
		}
	}

	public static interface IGroupsOperationData {
		GroupsData getGroupsData();
	}

	public static boolean hasData(IOperationData op) {
		return op != null && op instanceof IGroupsOperationData && ((IGroupsOperationData) op).getGroupsData() != null;
	}

	public static GroupsData getData(IOperationData op) {
		return op != null && op instanceof IGroupsOperationData ? ((IGroupsOperationData) op).getGroupsData() : null;
	}
}
