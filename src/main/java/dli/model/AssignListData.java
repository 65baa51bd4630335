/*
 * Keeps per-message lists of assignment JSON objects keyed by uid, and announces each change
 * through Singleton.dispatchEvent under one EVENT name with an integer event ID and a Bundle.
 * setResultObject merges reply status and sign data into each assign entry, then setList stores
 * the list in cardsPool under the message ID; setAssign adds or replaces single entries.
 * AssignListListener turns each event ID and its Bundle back into typed callbacks. The static
 * helpers fetch the instance from operation data that implements IAssignListOperationData.
 */
package dli.model;

import android.os.Bundle;
import android.util.SparseArray;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignListData extends Model {
	public static final String EVENT= "dli.model.AssignListData.EVENT";
	private static final int EVENT_LIST_LOAD = 0;
	private static final int EVENT_LIST_ERROR = 1;
	private static final int EVENT_NET_ERROR = 9;
	private static final int EVENT_ITEM_LOAD = 10;
	private static final int EVENT_ITEM_ERROR = 11;

	/**
	 * Maps a message ID to an insertion-ordered map of uid to assign object, so getList returns
	 * entries in the order the server array gave them.
	 */
	private SparseArray<LinkedHashMap<Integer, JSONObject>> cardsPool = new SparseArray<LinkedHashMap<Integer, JSONObject>>();

	/**
	 * Expects group_data holding an assign array; when there is no reply object the whole result
	 * is reported as a list error.
	 */
	public void setResultObject(JSONObject oData) {
		int msgID = oData.optInt("id");
		JSONArray assignArr = oData.optJSONObject("group_data").optJSONArray("assign");
		// assign reply status
		JSONObject replyStatus = oData.optJSONObject("group_data").optJSONObject("reply");
		JSONObject signData = oData.optJSONObject("group_data").optJSONObject("sign");

		if (replyStatus != null) {
			JSONArray newArr = new JSONArray();
			for (int i = 0; i < assignArr.length(); i++) {
				JSONObject assignObj = assignArr.optJSONObject(i);
				try {
					// Status is copied from reply[uid], and sign from sign[uid], or "0" when the
					// sign object is missing or lacks that uid; e.g. uid 5 absent from sign gets
					// sign "0".
					assignObj.put("status", replyStatus.optString(assignObj.optString("uid")));
					if (signData != null && signData.has(assignObj.optString("uid"))) {
						assignObj.put("sign", signData.optString(assignObj.optString("uid")));
					} else {
						assignObj.put("sign", "0");
					}
					newArr.put(assignObj);
				} catch (JSONException e) {
					newArr = null;
				}
			}

			// A null newArr means a put failed, so listeners get a list error instead of a load.
			if (newArr != null) {
				setList(newArr, msgID);
			} else {
				listError(msgID, "List Error");
			}
		} else {
			listError(msgID, "List Error");
		}
	}

	/**
	 * Rebuilds the whole list for msgID and replaces any earlier one; a duplicate uid keeps the
	 * later object at the first one's position.
	 */
	public void setList(JSONArray oData, int msgID) {
		LinkedHashMap<Integer, JSONObject> newList = new LinkedHashMap<Integer, JSONObject>();

		for (int i = 0; i < oData.length(); i++) {
			JSONObject uObj = oData.optJSONObject(i);
			newList.put(uObj.optInt("uid"), uObj);
		}

		cardsPool.put(msgID, newList);

		// Marks the model ready as a whole, while isReady(msgID) checks a single message.
		this.setReady(true);

		Bundle data = new Bundle();
		data.putInt("msgID", msgID);

		Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, data);
	}

	public LinkedHashMap<Integer, JSONObject> getList(int msgID) {
		return cardsPool.get(msgID);
	}

	public JSONObject getAssign(int msgID, int uID) {
		LinkedHashMap<Integer, JSONObject> list = cardsPool.get(msgID);
		return list != null ? list.get(uID) : null;
	}

	/**
	 * Creates the list on first use, so an item can arrive before its list; listeners get an
	 * item-load event carrying msgID and uid.
	 */
	public void setAssign(int msgID, int uID, JSONObject item) {
		LinkedHashMap<Integer, JSONObject> list = cardsPool.get(msgID);

		if (list == null) {
			cardsPool.put(msgID, new LinkedHashMap<Integer, JSONObject>());
			list = cardsPool.get(msgID);
		}

		list.put(uID, item);

		Bundle data = new Bundle();
		data.putInt("msgID", msgID);
		data.putInt("uid", uID);

		Singleton.dispatchEvent(EVENT, EVENT_ITEM_LOAD, data);
	}

	public void listError(int msgID, String msg) {
		Bundle data = new Bundle();
		data.putInt("msgID", msgID);
		data.putString("msg", msg);

		Singleton.dispatchEvent(EVENT, EVENT_LIST_ERROR, data);
	}

	public void itemError(int msgID, int uID, String msg) {
		Bundle data = new Bundle();
		data.putInt("msgID", msgID);
		data.putInt("uid", uID);
		data.putString("msg", msg);

		Singleton.dispatchEvent(EVENT, EVENT_ITEM_ERROR, data);
	}

	public void netError(String msg) {
		Bundle data = new Bundle();
		data.putString("errorMsg", msg);

		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, data);
	}

	/**
	 * True once setList or setAssign has stored a list for msgID, even an empty one.
	 */
	public boolean isReady(int msgID) {
		return cardsPool.get(msgID) != null;
	}
	
	/**
	 * Drops every list and resets the inherited ready flag.
	 */
	public void clear(){
		cardsPool.clear();
		this.setReady(false);
	}

	public static class AssignListListener extends EventListener {
		public void onListLoad(int msgID) {}

		public void onListError(int msgID, String msg) {}
		
		public void onItemLoad(int msgID, int uID) {}

		public void onItemError(int msgID, int uID, String msg) {}

		public void onNetError(String msg) {}

		@Override
		public String getListen() {
			return AssignListData.EVENT;
		}

		@Override
		public void onEvent(int modelEventID, Bundle data) {
			// Unknown IDs are ignored; the keys read here must match those each dispatch put into
			// its Bundle.
			switch (modelEventID) {
				case AssignListData.EVENT_LIST_LOAD:
					onListLoad(data.getInt("msgID"));
					break;
				case AssignListData.EVENT_LIST_ERROR:
					onListError(data.getInt("msgID"), data.getString("msg"));
					break;
				case AssignListData.EVENT_ITEM_LOAD:
					onItemLoad(data.getInt("msgID"), data.getInt("uid"));
					break;
				case AssignListData.EVENT_ITEM_ERROR:
					onItemError(data.getInt("msgID"), data.getInt("uid"), data.getString("msg"));
					break;
				case AssignListData.EVENT_NET_ERROR:
					onNetError(data.getString("errorMsg"));
					break;
			}
		}
	}

	// =====
	// static
	// =====
	public interface IAssignListOperationData {
		public abstract AssignListData getAssignListData();
	}

	/**
	 * False for null, for other operation data types, or when the getter returns null.
	 */
	public static boolean hasData(IOperationData operationData) {
		return operationData != null && operationData instanceof IAssignListOperationData ? ((IAssignListOperationData) operationData).getAssignListData() != null : false;
	}

	public static AssignListData getData(IOperationData operationData) {
		return operationData != null && operationData instanceof IAssignListOperationData ? ((IAssignListOperationData) operationData).getAssignListData() : null;
	}
}
