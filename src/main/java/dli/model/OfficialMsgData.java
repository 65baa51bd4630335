/*
 * Holds the message list of an official account and reports loads, page progress and errors as
 * events on EVENT. setList replaces the list whole, while msgListPager appends each page and sends
 * progress until the last one. OfficialMsgListener routes each event type to a no-op callback for
 * subclasses, and the static helpers fetch the instance from an IOperationData.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;

public class OfficialMsgData
{

	/**
	 * 注册本对象的事件id。
	 */
	public static String EVENT = "dli.model.OfficialMsgData.EVENT";

	private static final int EVENT_LIST_LOAD = 0;

	private static final int EVENT_LIST_ERROR = 1;
	private static final int EVENT_LIST_PROGRESS = 2;
	
	/**
	 * Starts empty, so the first page is appended to this array.
	 */
	private JSONArray officialMsgArray = new JSONArray();

	public void setList(JSONArray Official)
	{
		// A null argument becomes an empty array, which getList then returns.
		if (Official != null)
		{
			officialMsgArray = Official;
		}
		else
		{
			officialMsgArray = new JSONArray();
		}
		Bundle extra = new Bundle();
		extra.putBoolean("pager",false);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD,extra);
	}

	public void msgListPager(JSONArray joMsgs, int pageNo, int pageTotal)
	{
		// Pages are appended whatever pageNo is, so a paged load adds to whatever list setList or
		// earlier pages left behind.
		if (officialMsgArray == null)
		{
			officialMsgArray = joMsgs;
		}
		else
		{
			for (int i = 0; i < joMsgs.length(); i++)
			{
				officialMsgArray.put(joMsgs.optJSONObject(i));
			}
		}

		// With pageTotal 2, page 1 sends progress with count 1 and total 2, and page 2 sends the
		// load event with pager true.
		if (pageNo < pageTotal)
		{
			Bundle extra = new Bundle();
			extra.putInt("count", pageNo);
			extra.putInt("total", pageTotal);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_PROGRESS, extra);
		}
		else
		{
			Bundle extra = new Bundle();
			extra.putBoolean("pager",true);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, extra);
		}
	}

	/**
	 * 拉取服务号消息列表出错。
	 */
	public void officialMsgError(String msg)
	{
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_ERROR, extra);
	}

	/**
	 * 按数据获取服务号消息列表
	 */
	public JSONArray getList()
	{
		return officialMsgArray;
	}


	public static class OfficialMsgListener extends EventListener
	{

		@Override
		public void onEvent(int type, Bundle extra)
		{
			switch (type)
			{
			case EVENT_LIST_LOAD:
				onMsgListLoaded(extra.getBoolean("pager"));
				break;
			case EVENT_LIST_ERROR:
				onOfficialMsgError(extra.getString("msg"));
				break;
			case EVENT_LIST_PROGRESS:
				onMsgListProgress(extra.getInt("count"), extra.getInt("total"));
				break;
			default:
				break;
			}
		}

		/**
		 * 拉取服务号消息列表出错。
		 */
		public void onOfficialMsgError(String msg)
		{
		}

		/**
		 * 消息列表更新。
		 */
		public void onMsgListLoaded(boolean pager)
		{
		}

		/**
		 * 消息列表还有后续。
		 */
		public void onMsgListProgress(int countRead, int countTotal)
		{
		}

		@Override
		public String getListen()
		{
			return EVENT;
		}

	}

	/**
	 * implements 此接口的类才可以返回企业号消息数据对象。
	 */

	public static interface IOfficialMsgOperationData
	{
		OfficialMsgData getOfficialMsgData();
	}

	/**
	 * 判断OfficialMsgData是否存在。
	 */
	public static boolean hasData(IOperationData op)
	{
		// True only when op implements IOfficialMsgOperationData and returns a non-null
		// OfficialMsgData.
		return op != null && op instanceof IOfficialMsgOperationData && ((IOfficialMsgOperationData) op).getOfficialMsgData() != null;
	}

	/**
	 * 获取OfficialMsgData，在判断存在后使用。
	 */
	public static OfficialMsgData getData(IOperationData op)
	{
		// Null when op is null, of another type, or holds no OfficialMsgData.
		return op != null && op instanceof IOfficialMsgOperationData ? ((IOfficialMsgOperationData) op).getOfficialMsgData() : null;
	}

}
