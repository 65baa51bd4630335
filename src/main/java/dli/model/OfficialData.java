/*
 * Keeps three lists of official accounts (the main list, the followed list and a search list) and
 * announces each change as an event on the EVENT channel. Lists arrive either whole through the
 * set methods or page by page, where page 1 replaces the list, later pages are appended, and a
 * progress event is sent until the last page. editFollow rewrites the "star" flag of matching
 * entries in the main and search lists in place. OfficialListener turns each event type back into
 * a no-op callback for subclasses, and the static helpers fetch the data from an IOperationData.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONException;

public class OfficialData
{

	/** 注册本对象的事件id。 */
	public static String EVENT = "dli.model.OfficialData.EVENT";

	/** 服务号列表更新事件id。 */
	private static final int EVENT_LIST_LOAD = 0;
	/** 获取服务号列表出错 */
	private static final int EVENT_LIST_ERROR = 1;
	/** 获取服务号列表 */
	private static final int EVENT_LIST_PROGRESS = 2;
	/** 更新全部公众号 */
	private static final int EVENT_LIST_UPDATE = 3;
	/** 更新获取服务号全部关注状态 */
	private static final int EVENT_LIST_ALL_LOAD = 4;
	/** 设置合作服务号关注状态 */
	private static final int EVENT_CHANGE_FOLLOW = 5;
	/** 通用网络错误事件id。 */
	private static final int EVENT_NET_ERROR = 6;
	/** 服务号搜索列表更新事件id。 */
	private static final int EVENT_LIST_SEARCH_LOAD = 7;
	/** 获取服务号搜索列表出错 */
	private static final int EVENT_LIST_SEARCH_ERROR = 8;
	/** 获取服务号搜索列表 */
	private static final int EVENT_LIST_SEARCH_PROGRESS = 9;
	/** 搜索更新服务号全部关注状态 */
	private static final int EVENT_LIST_SEARCH_UPDATE = 10;
	/** 获取当前企业号列表。 */
	private JSONArray officialArray = new JSONArray();
	/** 获取当前所有合作企业号列表 */
	private JSONArray followArray;
	/** 获取当前搜索合作企业号列表 */
	private JSONArray searchArray = new JSONArray();

	/** 设置公众号列表。 */
	public void setList(JSONArray Official)
	{
		// A null argument becomes an empty array, so getList does not return null after this call.
		if (Official != null)
		{
			officialArray = Official;
		}
		else
		{
			officialArray = new JSONArray();
		}
		Bundle extra = new Bundle();
		// pager false marks a whole-list load; the paged path sends true on its last page, which
		// lets listeners tell the two apart.
		extra.putBoolean("pager", false);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, extra);
	};

	/** 设置合作公众号列表。 */
	public void setAllFollowList(JSONArray follow)
	{
		if (follow != null)
		{
			followArray = follow;
		}
		else
		{
			followArray = new JSONArray();
		}

		// Sent with no Bundle, and the listener's case for this type reads nothing from extra.
		Singleton.dispatchEvent(EVENT, EVENT_LIST_ALL_LOAD);
	}
	
	/** 设置合作公众号搜索列表。 */
	public void setSearchList(JSONArray search)
	{
		if (search != null)
		{
			searchArray = search;
		}
		else
		{
			searchArray = new JSONArray();
		}
		Bundle extra = new Bundle();
		extra.putBoolean("pager", false);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_SEARCH_LOAD,extra);
	}

	public void officialListPager(JSONArray appMsgs, int pageNo, int pageTotal)
	{
		// Page 1 discards what was loaded before; pages 1, 2, 3 of a three-page result leave their
		// entries in that order, while a later page 1 starts over. On this branch the field takes
		// the caller's array itself.
		if (officialArray == null || pageNo == 1)
		{
			officialArray = appMsgs;
		}
		else
		{
			// appMsgs must be non-null here since its length is read; optJSONObject yields null
			// for a non-object entry, and that null is appended as is.
			for (int i = 0; i < appMsgs.length(); i++)
			{
				officialArray.put(appMsgs.optJSONObject(i));
			}
		}

		// With pageTotal 3, pages 1 and 2 send progress with count 1 and 2 and total 3, and page 3
		// sends EVENT_LIST_LOAD with pager true. Any pageNo at or above pageTotal, including
		// pageTotal 0, ends the load.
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
			extra.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_LOAD, extra);
		}
	}
	
	public void searchListPager(JSONArray appMsgs, int pageNo, int pageTotal)
	{
		// Same paging rules as officialListPager, applied to the search list with its own event
		// types.
		if (searchArray == null || pageNo == 1)
		{
			searchArray = appMsgs;
		}
		else
		{
			for (int i = 0; i < appMsgs.length(); i++)
			{
				searchArray.put(appMsgs.optJSONObject(i));
			}
		}

		if (pageNo < pageTotal)
		{
			Bundle extra = new Bundle();
			extra.putInt("count", pageNo);
			extra.putInt("total", pageTotal);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_SEARCH_PROGRESS, extra);
		}
		else
		{
			Bundle extra = new Bundle();
			extra.putBoolean("pager", true);
			Singleton.dispatchEvent(EVENT, EVENT_LIST_SEARCH_LOAD, extra);
		}
	}

	/** 刷新某个企业号关注信息。 */
	public void editFollow(int follow, String officialCide)
	{
		// A null code changes nothing and sends no event.
		if (officialCide != null)
		{
			for (int i = 0; i < officialArray.length(); i++)
			{
				// Every entry whose "code" matches is updated, and each match sends both an update
				// event and a change-follow event.
				if (officialArray.optJSONObject(i).optString("code").equals(officialCide))
				{
					// Only 1 sets "star" to "1"; any other value, such as 0 or 2, sets "0". The
					// stored flag is a string, while the event carries the int as given.
					if (follow == 1)
					{
						try
						{
							officialArray.optJSONObject(i).put("star", "1");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						try
						{
							officialArray.optJSONObject(i).put("star", "0");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					Singleton.dispatchEvent(EVENT, EVENT_LIST_UPDATE);
					Bundle extra = new Bundle();
					extra.putInt("follow", follow);
					Singleton.dispatchEvent(EVENT, EVENT_CHANGE_FOLLOW, extra);
				}
			}
			for (int j = 0; j < searchArray.length(); j++)
			{
				if (searchArray.optJSONObject(j).optString("code").equals(officialCide))
				{
					if (follow == 1)
					{
						try
						{
							searchArray.optJSONObject(j).put("star", "1");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						try
						{
							searchArray.optJSONObject(j).put("star", "0");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					Singleton.dispatchEvent(EVENT, EVENT_LIST_SEARCH_UPDATE);
					Bundle extra = new Bundle();
					extra.putInt("follow", follow);
					Singleton.dispatchEvent(EVENT, EVENT_CHANGE_FOLLOW, extra);
				}
			}
			// When both lists are empty neither loop can dispatch, so this sends the change-follow
			// event alone so listeners still learn the new state.
			if (officialArray.length() <= 0 && searchArray.length() <= 0)
			{
				Bundle extra = new Bundle();
				extra.putInt("follow", follow);
				Singleton.dispatchEvent(EVENT, EVENT_CHANGE_FOLLOW, extra);
			}
		}
	};

	/** 拉取服务号消息列表出错。 */
	public void officialError(String msg)
	{
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_ERROR, extra);
	}

	/** 拉取搜索服务号消息列表出错。 */
	public void searchError(String msg)
	{
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_LIST_SEARCH_ERROR, extra);
	}

	/** 通用网络错误。 */
	public void netError(String msg)
	{
		Bundle extra = new Bundle();
		extra.putString("msg", msg);
		Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, extra);
	}

	/** 按数据获取服务号消息列表 */
	public JSONArray getList()
	{
		return officialArray;
	}

	/** 获取当前所有合作企业号列表 */
	public JSONArray getAllFollowList()
	{
		return followArray;
	}
	
	/** 获取当前搜索合作企业号列表 */
	public JSONArray getSearchList()
	{
		return searchArray;
	}

	public static class OfficialListener extends EventListener
	{

		@Override
		public void onEvent(int type, Bundle extra)
		{
			switch (type)
			{
			case EVENT_LIST_LOAD:
				onListLoad(extra.getBoolean("pager"));
				break;
			case EVENT_LIST_ERROR:
				onOfficialError(extra.getString("msg"));
				break;
			case EVENT_LIST_PROGRESS:
				// count is the page just received and total the number of pages.
				onListProgress(extra.getInt("count"), extra.getInt("total"));
				break;
			case EVENT_LIST_UPDATE:
				onListUpdate();
				break;
			case EVENT_LIST_ALL_LOAD:
				onAllListLoad();
				break;
			case EVENT_CHANGE_FOLLOW:
				onChangeFollow(extra.getInt("follow"));
				break;
			case EVENT_NET_ERROR:
				onNetError(extra.getString("msg"));
				break;
			case EVENT_LIST_SEARCH_LOAD:
				onSearchListLoad(extra.getBoolean("pager"));
				break;
			case EVENT_LIST_SEARCH_ERROR:
				onSearchError(extra.getString("msg"));
				break;
			case EVENT_LIST_SEARCH_PROGRESS:
				onSearchListProgress(extra.getInt("count"), extra.getInt("total"));
				break;
			case EVENT_LIST_SEARCH_UPDATE:
				onSearchListUpdate();
				break;
			default:
				break;
			}
		}

		/** 处理通用网络错误。 */
		public void onNetError(String msg)
		{
		}

		/** 拉取服务号列表出错。 */
		public void onOfficialError(String msg)
		{
		}

		/** 消息列表更新。 */
		public void onListLoad(boolean pager)
		{
		}

		/** 消息列表还有后续。 */
		public void onListProgress(int countRead, int countTotal)
		{
		}

		/** 更新全部公众号。 */
		public void onListUpdate()
		{
		}

		/** 获取全部关注信息。 */
		public void onAllListLoad()
		{
		}

		/** 改变关注状态，关注1,未关注0。 */
		public void onChangeFollow(int follow)
		{
		}

		/** 搜索消息列表更新。 */
		public void onSearchListLoad(boolean pager)
		{
		}

		/** 搜索消息列表还有后续。 */
		public void onSearchListProgress(int countRead, int countTotal)
		{
		}

		/** 更新全部公众号搜索。 */
		public void onSearchListUpdate()
		{
		}

		public void onSearchError(String msg)
		{
		}

		@Override
		public String getListen()
		{
			return EVENT;
		}

	}

	/**
	 * implements 此接口的类才可以返回企业号数据对象。
	 */

	public static interface IOfficialOperationData
	{
		OfficialData getOfficialData();
	}

	public static boolean hasData(IOperationData op)
	{
		// True only when op implements IOfficialOperationData and returns a non-null OfficialData.
		return op != null && op instanceof IOfficialOperationData && ((IOfficialOperationData) op).getOfficialData() != null;
	}

	public static OfficialData getData(IOperationData op)
	{
		// Null when op is null, of another type, or holds no OfficialData; call hasData first.
		return op != null && op instanceof IOfficialOperationData ? ((IOfficialOperationData) op).getOfficialData() : null;
	}

}
