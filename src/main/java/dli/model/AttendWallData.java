package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.singleton.Singleton;

import org.json.JSONArray;

/**
 * Attendance: the members to check, the name suggestions, the task list of a date and the id of a
 * new attendance.
 */
public class AttendWallData {
	public static String EVENT = "dli.model.AttendWallData.EVENT";
	private static final int EVENT_MEMBER_LOAD = 0;
	private static final int EVENT_SUGGEST_LOAD = 1;
	private static final int EVENT_LIST_LOAD = 2;
	private static final int EVENT_ATTEND_ID = 3;
	private static final int EVENT_ERROR = 10;
	private static final int EVENT_LIST_ERROR = 11;
	private static final int EVENT_NET_ERROR = 99;

	private JSONArray memberList, suggestList = new JSONArray(), attendList;
	private String inDate;

	public void setAttendMemberList(JSONArray list) {
		memberList = list;
		Singleton.dispatchEvent(EVENT, EVENT_MEMBER_LOAD);
	}

	public void setAttendSuggestList(JSONArray list) {
		suggestList = list;
		Singleton.dispatchEvent(EVENT, EVENT_SUGGEST_LOAD);
	}

	public JSONArray getSuggestList() {
		return suggestList;
	}

	public void setAttendList(JSONArray list) {
		attendList = list;
	}

	/**
	 * The date of the list set just before; the list is announced with it.
	 */
	public void setInDate(String inDate) {
		this.inDate = inDate;
		Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD);
	}

	public void setAttendID(int aid) {
		Bundle extra = new Bundle();
		extra.putInt("aid", aid);
		Singleton.dispatchEvent(EVENT, EVENT_ATTEND_ID, extra);
	}

	public void attendError(String msg) {
		error(EVENT_ERROR, msg);
	}

	public void attendListError(String msg) {
		error(EVENT_LIST_ERROR, msg);
	}

	public void netError(String msg) {
		error(EVENT_NET_ERROR, msg);
	}

	private void error(int type, String msg) {
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, type, extra);
	}

	public static class AttendListener extends EventListener {
		@Override
		protected void onEvent(int type, Bundle extra) {
			switch (type) {
			case EVENT_MEMBER_LOAD:
				onMemberListLoad();
				break;
			case EVENT_SUGGEST_LOAD:
				onSuggestListLoad();
				break;
			case EVENT_LIST_LOAD:
				onAttendListLoad();
				break;
			case EVENT_ATTEND_ID:
				onAttendID(extra.getInt("aid"));
				break;
			case EVENT_ERROR:
			case EVENT_LIST_ERROR:
			case EVENT_NET_ERROR:
				onError(extra.getString("msg"));
				break;
			}
		}

		public void onMemberListLoad() {
		}

		public void onSuggestListLoad() {
		}

		public void onAttendListLoad() {
		}

		public void onAttendID(int aid) {
		}

		public void onError(String msg) {
		}

		@Override
		public String getListen() {
			return EVENT;
		}
	}

	public static interface IAttendWallOperationData {
		AttendWallData getAttendWallData();
	}
}
