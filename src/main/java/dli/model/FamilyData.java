/*
 * Holds family results passed in by callers and turns each one into an event on the EVENT channel,
 * with only a success flag or a message in the Bundle. The setters that take JSON store it in a
 * field before dispatching. A FamilyListener subclass that reacts to the event reads the data back
 * through getReturnResult, getChilds() or getGroups(). FamilyListener maps each integer type back
 * to one overridable no-op callback, and the static helpers find a FamilyData on an IOperationData
 * that implements IFamilyOperationData.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyData
{

	/**
	 * 注册本对象的事件id。
	 */
	public static String EVENT = "dli.model.FamilyData.EVENT";
	/**
	 * Private type codes, so only this class and its nested listener produce or decode them; each
	 * must stay distinct because onEvent switches on the value.
	 */
	private static final int EVENT_ADD_PARENT = 0;
	private static final int EVENT_ADD_CHILD = 1;
	private static final int EVENT_ADD_CHILDS = 2;
	private static final int EVENT_GET_CHILDS = 3;
	private static final int EVENT_DEL_CHILD = 4;
	private static final int EVENT_GROUP_LOAD = 5;
	private static final int EVENT_NET_ERROR = 99;
	private static final int EVENT_ERROR = 10;

	/**
	 * Latest payloads, null until the matching setter runs; each setter replaces the field
	 * outright rather than merging into it.
	 */
	private JSONObject returnArray;
	private JSONObject childArray;
	private JSONArray groupArray;

	/**
	 * Family事件触发器。
	 */
	public void isParentAdd(boolean isSuccess)
	{
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		Singleton.dispatchEvent(EVENT, EVENT_ADD_PARENT, extra);
	}

	/**
	 * Family事件触发器。
	 */
	public void isChildAdd(boolean isSuccess)
	{
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		Singleton.dispatchEvent(EVENT, EVENT_ADD_CHILD, extra);
	}

	/**
	 * Family事件触发器。
	 */
	public void isChildsAdd(boolean isSuccess, JSONObject returnArray)
	{
		// Stored before the dispatch so that a listener reacting to EVENT_ADD_CHILDS can already
		// read it through getReturnResult.
		this.returnArray = returnArray;
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		Singleton.dispatchEvent(EVENT, EVENT_ADD_CHILDS, extra);
	}

	/**
	 * 保存子成员数据并触发事件。
	 */
	public void getChilds(boolean isSuccess, JSONObject childs)
	{
		this.childArray = childs;
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		Singleton.dispatchEvent(EVENT, EVENT_GET_CHILDS, extra);
	}

	/**
	 * Family事件触发器。
	 */
	public void delChilds(boolean isSuccess)
	{
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		Singleton.dispatchEvent(EVENT, EVENT_DEL_CHILD, extra);
	}

	/**
	 * 保存群组数据并触发事件。
	 */
	public void getGroups(boolean isSuccess, JSONArray groupArray)
	{
		this.groupArray = groupArray;
		Bundle extra = new Bundle();
		extra.putBoolean("isSuccess", isSuccess);
		Singleton.dispatchEvent(EVENT, EVENT_GROUP_LOAD, extra);
	}
	public void familyError(String msg)
	{
		Bundle extra = new Bundle();
		// Errors carry only the "msg" key, which onEvent reads for both error types.
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_ERROR, extra);
	}
	/**
	 * 通用网络错误。
	 */
	public void netError(String msg)
	{
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extra);
	}

	public JSONObject getReturnResult()
	{
		return returnArray;
	}

	public JSONObject getChilds()
	{
		return childArray;
	}

	public JSONArray getGroups()
	{
		return groupArray;
	}

	/**
	 * 响应消息监听器基类
	 */
	public static class FamilyListener extends EventListener
	{

		@Override
		protected void onEvent(int type, Bundle extra)
		{
			// Every non-error case reads "isSuccess"; Bundle.getBoolean yields false when the key
			// is absent.
			switch (type)
			{
			case EVENT_ADD_PARENT:
				isAddParentSuccess(extra.getBoolean("isSuccess"));
				break;
			case EVENT_ADD_CHILD:
				isAddChildSuccess(extra.getBoolean("isSuccess"));
				break;
			case EVENT_ADD_CHILDS:
				isAddChildsSuccess(extra.getBoolean("isSuccess"));
				break;
			case EVENT_GET_CHILDS:
				getChilds(extra.getBoolean("isSuccess"));
				break;
			case EVENT_DEL_CHILD:
				delChild(extra.getBoolean("isSuccess"));
				break;
			case EVENT_GROUP_LOAD:
				getGroups(extra.getBoolean("isSuccess"));
				break;
			case EVENT_NET_ERROR:
				onNetError(extra.getString("msg"));
				break;
			case EVENT_ERROR:
				familyError(extra.getString("msg"));
			default:
				break;
			}
		}

		/** 处理通用网络错误。 */
		public void onNetError(String msg)
		{
		}

		/** 注意！你也可以在这里处理其他可以预期的错误！ */
		public void familyError(String msg)
		{
		}

		public void isAddParentSuccess(boolean isSuccess)
		{
		}

		public void isAddChildSuccess(boolean isSuccess)
		{
		}

		public void isAddChildsSuccess(boolean isSuccess)
		{
		}

		public void getChilds(boolean isSuccess)
		{
		}

		public void delChild(boolean isSuccess)
		{
		}

		public void getGroups(boolean isSuccess)
		{
		}

		/**
		 * Returns the same id the dispatching methods pass, which ties this listener to FamilyData
		 * events.
		 */
		@Override
		public String getListen()
		{
			return EVENT;
		}

	}

	/**
	 * implements 此接口的类才可以返回Family数据对象。
	 */
	public static interface IFamilyOperationData
	{
		FamilyData getFamilyData();
	}

	/**
	 * 判断FamilyData是否存在。
	 */
	public static boolean hasData(IOperationData op)
	{
		// True only when op implements IFamilyOperationData and currently returns a non-null
		// FamilyData; instanceof already fails on null.
		return op != null && op instanceof IFamilyOperationData && ((IFamilyOperationData) op).getFamilyData() != null;
	}

	/**
	 * 获取FamilyData，在判断存在后使用。
	 */
	public static FamilyData getData(IOperationData op)
	{
		// Returns null both when op is not an IFamilyOperationData and when it holds no
		// FamilyData, so callers check hasData first.
		return op != null && op instanceof IFamilyOperationData ? ((IFamilyOperationData) op).getFamilyData() : null;
	}

}
