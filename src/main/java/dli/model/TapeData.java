/*
 * Holds one JSON response and announces its load, load errors, network errors and bonus task info
 * as integer codes under EVENT via Singleton.dispatchEvent. Accessors reach into nested objects of
 * the stored response, and TapeListener turns each code back into a callback with its extras.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class TapeData {
	private JSONObject tapeData = new JSONObject();
	private static final int EVENT_TAPE_LOAD = 0;
	private static final int EVENT_TAPE_ERROR = 2;
	private static final int EVENT_NET_ERROR = 3;
	private static final int EVENT_GET_BONUS = 4;
	/**
	 * Not final; both the dispatches and TapeListener.getListen read this field, so they always
	 * use the same name.
	 */
	public static String EVENT = "dli.model.TapeData.EVENT";

	/**
	 * isLoad is always true here, so onTapeLoaded always receives true.
	 */
	public void setTapeDate(JSONObject tapeData) {
		this.tapeData = tapeData;
		Bundle extras = new Bundle();
		extras.putBoolean("isLoad", true);
		Singleton.dispatchEvent(EVENT, EVENT_TAPE_LOAD, extras);
	}

	public void TapeError(String errorMsg) {
		Bundle extras = new Bundle();
		extras.putString("errorMsg", errorMsg);
		Singleton.dispatchEvent(EVENT, EVENT_TAPE_ERROR, extras);
	}

	/**
	 * Dispatches only when extra holds a "task_info" object; the five fields are sent as strings
	 * through optString, so a missing field arrives as an empty string. extra itself must be
	 * non-null.
	 */
	public void hasExtra(JSONObject extra) {
		if(extra.optJSONObject("task_info") != null) {
			JSONObject taskInfo = extra.optJSONObject("task_info");
			Bundle extras = new Bundle();
			extras.putString("bonus", taskInfo.optString("bonus"));
			extras.putString("round", taskInfo.optString("round"));
			extras.putString("state", taskInfo.optString("state"));
			extras.putString("total", taskInfo.optString("total"));
			extras.putString("title", taskInfo.optString("title"));
			Singleton.dispatchEvent(EVENT, EVENT_GET_BONUS, extras);
		}
	}

	public void netError(String msg) {
		Bundle extras = new Bundle();
		extras.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extras);
	}

	public JSONObject getTapeData() {
		return tapeData;
	}

	/**
	 * optJSONObject returns null for a missing level, so a missing "data" or "content" makes the
	 * chain throw and the catch yields an empty array; a missing "items" alone returns null
	 * instead.
	 */
	public JSONArray getTapeItemsData() {
		JSONArray array;
		try {
			array = tapeData.optJSONObject("data").optJSONObject("content")
					.optJSONArray("items");
		} catch (Exception e) {
			array = new JSONArray();
		}
		return array;
	}

	public JSONObject getUserData() {
		return tapeData.optJSONObject("user_data");
	}

	/**
	 * No catch here, so the stored response must contain a "data" object or this call throws.
	 */
	public JSONObject getAskSetting() {
		return tapeData.optJSONObject("data").optJSONObject("ask_setting");
	}

	/**
	 * Likewise requires "ask_setting" inside "data", since getAskSetting may return null.
	 */
	public JSONObject getRankChoose() {
		return getAskSetting().optJSONObject("rank_choose");
	}

	public interface ITapeOperationData {
		TapeData getTapeData();
	}

	public static class TapeListener extends EventListener {

		@Override
		protected void onEvent(int type, Bundle extras) {
			// Unknown codes, including the unused value 1, are ignored.
			switch (type) {
			case EVENT_TAPE_LOAD:
				onTapeLoaded(extras.getBoolean("isLoad"));
				break;
			case EVENT_TAPE_ERROR:
				onTapeLoadError(extras.getString("errorMsg"));
				break;
			case EVENT_NET_ERROR:
				onNetError(extras.getString("msg"));
				break;
			case EVENT_GET_BONUS:
				//有extra参数的情况可以触发这里(目前来说)
				getBonus(extras.getString("bonus"),
						extras.getString("round"),
						extras.getString("state"),
						extras.getString("total"),
						extras.getString("title"));
				break;
			}
		}

		// 数据加载完毕的监听
		public void onTapeLoaded(boolean isLoad) {

		}

		public void onTapeLoadError(String error) {

		}
		
		//有时候extra里面有任务信息的情况
		public void getBonus(String bonus, String round, String state, String total, String title) {
			
		}
		
		public void onNetError(String msg) {
			
		}

		@Override
		public String getListen() {
			return EVENT;
		}

	}

	/**
	 * Also requires a non-null TapeData; getData returns null when op lacks the interface or
	 * carries none.
	 */
	public static boolean hasData(IOperationData op) {
		return op != null && op instanceof ITapeOperationData
				&& ((ITapeOperationData) op).getTapeData() != null;
	}

	public static TapeData getData(IOperationData op) {
		return (op != null && op instanceof ITapeOperationData) ? ((ITapeOperationData) op)
				.getTapeData() : null;
	}

}
