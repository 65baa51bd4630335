/*
 * Keeps one user's bonus-account state (the account JSON object, two paged point lists, orders,
 * favorites, address book and lottery result) and announces each change with
 * Singleton.dispatchEvent on the single EVENT channel, using an int type code and an optional
 * Bundle. Loader code calls the on... methods with server results; each stores any payload in a
 * field and then dispatches. UserBonusListener subclasses get these events through onEvent, which
 * turns each type code and its Bundle keys back into a typed callback. ListPager builds one of the
 * two paged lists over several calls, sending progress events until the last page. The static
 * hasData and getData reach an instance through an IOperationData that implements the nested
 * interface.
 */
package dli.model.bonus;

import android.os.Bundle;

import dli.app.EventListener;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBonusData
{
	/**
	 * Every dispatch here uses this channel name, and UserBonusListener.getListen returns it, so a
	 * listener receives only this class's events; the int constants below tell the events apart
	 * within the channel.
	 */
	public static final String EVENT =
	           "dli.model.UserBonusData.EVENT";

    /**
     * Type codes must stay distinct, because UserBonusListener.onEvent chooses the callback by the
     * value alone; codes 0 to 3 are public, and the rest are used only inside this class.
     */
    public static final int EVENT_USERBONUSDATA_LOADED 	    = 0;
    public static final int EVENT_USERBONUSDATA_ERROR 	    = 1;
    public static final int EVENT_USERBONUSDATA_ACCEPT 	    = 2;
    public static final int EVENT_USERBONUSDATA_ACCEPT_ERROR= 3;

    private static final int EVENT_USER_BONUSLOG_LOADED 	= 4;
    private static final int EVENT_USER_BONUSLOG_PROGRESS 	= 5;
    private static final int EVENT_USER_BONUSLOG_ERROR 		= 6;

    private static final int EVENT_USER_UPCOMING_LOADED 	= 7;
    private static final int EVENT_USER_UPCOMING_PROGRESS   = 8;
    private static final int EVENT_USER_UPCOMING_ERROR 		= 9;

    private static final int EVENT_USERADDRESSBOOK_LOAD 	= 10;
    private static final int EVENT_USERADDRESSBOOK_ERROR 	= 11;
    private static final int EVENT_USERADDRESSBOOK_MOTIFY 	= 12;
    private static final int EVENT_USERADDRESSBOOK_MOTIFY_ERROR     = 13;

    private static final int EVENT_USER_ORDER_LIST_LOAD 	= 14;
    private static final int EVENT_USER_ORDER_LIST_ERROR    = 15;
    private static final int EVENT_ORDERDETAIL_LOAD 	    = 16;
    private static final int EVENT_ORDERDETAIL_ERROR 		= 17;

    private static final int EVENT_TRACKLIST_LOAD 	        = 18;
    private static final int EVENT_TRACKLIST_ERROR 		    = 19;
    private static final int EVENT_FAVORITE_ADDED 	        = 20;
    private static final int EVENT_FAVORITE_ADD_ERROR 	    = 21;
    private static final int EVENT_FAVORITE_REMOVE 	        = 22;
    private static final int EVENT_FAVORITE_REMOVE_ERROR    = 23;
    private static final int EVENT_LOTTERY                  = 24;
    private static final int EVENT_USER_UPCOMINGPOINT_LOADED= 25;

    /**
     * Any new type code must avoid both 0 to 25 and this value.
     */
    private static final int EVENT_NET_ERROR                = 100;


    private JSONArray logList;     //交易记录
    private JSONArray upcomingList;//积分记录
    private JSONArray orderList;   //订单列表
    private JSONObject order;      //订单详情
    private JSONArray favoriteList;//珍藏列表

    /**
     * Starts as an empty object, so before any load getUid returns 0, getBonus returns "" and
     * isAgreement returns false; setUserBonusData and onUserBonusDataLoaded replace the whole
     * object, and passing null makes those getters throw NullPointerException.
     */
    private JSONObject UserBonusData = new JSONObject();
    private JSONObject addressBook;
    private JSONObject lotteryResult;

    /**
     * Written only through setPageNo and read through getPageNo; ListPager never changes these
     * numbers, so callers keep them in step themselves.
     */
    private int logPageNo; //当前页码
    private int upcomingPageNo; //当前页码

    /**
     * ListPager sets these to true when it reaches the last page, and nothing here sets them back
     * to false.
     */
    private boolean logReadyFlag;
    private boolean upcomingReadyFlag;

    private int upcomingPoint;

    private boolean agreement;
    private String bonus;
    private int uid;

    public void setUserBonusData(JSONObject userbonusdata){
    	this.UserBonusData = userbonusdata;
    }
    public int getUid()   { return this.UserBonusData.optInt("uid");            }
	public JSONObject getUserBonusData() { return this.UserBonusData;               }
	public String getBonus()      { return this.UserBonusData.optString("bonus");     }
	/**
	 * Writes into the current account object, so getBonus returns the new value at once; a
	 * JSONException is ignored, so the call never fails outward.
	 */
	public void setBonus(String B){
		try {
			this.UserBonusData.put("bonus", B);
		} catch (JSONException e) {}
	}
	/**
	 * Counts as accepted only when the "agreement" field reads as the integer 1; if the field is
	 * missing or holds anything else, the result is false.
	 */
	public boolean isAgreement()  { return (this.UserBonusData.optInt("agreement") == 1);  }
    /**
     * Merges one page into the log list (selector 3) or the upcoming list (selector 4); any other
     * selector stores nothing and dispatches nothing. Example with pageCount 3: page 1 replaces
     * the stored list and sends progress with count 1 and total 3; page 2 is appended and sends
     * progress 2 of 3; page 3 is appended, sets the ready flag and sends LOADED with pager true.
     */
    public void ListPager(JSONArray list, int pageno, int pageCount, int setPageNo){
		JSONArray tempList = null;
		if(setPageNo == 3){
			tempList = this.logList;
		}else if(setPageNo == 4){
			tempList = this.upcomingList;
		}

		// Page 1 always starts over; a later page is appended only if a list is already stored,
		// and otherwise that page becomes the whole list.
		if(tempList!=null && pageno!=1){
			for(int i=0;i<list.length();i++){
				// Appends to the stored array in place, so an array that getLogList or
				// getUpcomingList returned earlier also grows.
				tempList.put(list.optJSONObject(i));
			}
		}else{
			tempList = list;
		}

		if(setPageNo == 3){
			this.logList = tempList;
		}else if(setPageNo == 4){
			this.upcomingList = tempList;
		}

		// Any page number at or above pageCount counts as the last page, so a pageCount of 0 or 1
		// finishes on the first call.
		if(pageno < pageCount){

			Bundle bundle = new Bundle();
			bundle.putInt("count", pageno);
			bundle.putInt("total", pageCount);

			if(setPageNo == 3){
				Singleton.dispatchEvent(EVENT, EVENT_USER_BONUSLOG_PROGRESS, bundle);
			}else if(setPageNo == 4){
				Singleton.dispatchEvent(EVENT, EVENT_USER_UPCOMING_PROGRESS, bundle);
			}
		}else{
			if(setPageNo == 3){
				this.logReadyFlag = true;
			}else if(setPageNo == 4){
				this.upcomingReadyFlag = true;
			}

			Bundle bundle = new Bundle();
			bundle.putBoolean("pager", true);

			if(setPageNo == 3){
				Singleton.dispatchEvent(EVENT, EVENT_USER_BONUSLOG_LOADED, bundle);
			}else if(setPageNo == 4){
				Singleton.dispatchEvent(EVENT, EVENT_USER_UPCOMING_LOADED, bundle);
			}
		}
	}
    /**
     * Selectors other than 3 and 4 are ignored here.
     */
    public void setPageNo(int pageno, int setPageNo){
    	if(setPageNo == 3){
    		this.logPageNo = pageno;
		}else if(setPageNo == 4){
			this.upcomingPageNo = pageno;
		}
    }
    /**
     * Any selector other than 3 returns the upcoming page, unlike setPageNo, which ignores unknown
     * selectors.
     */
    public int getPageNo(int setPageNo){
    	return setPageNo == 3 ? this.logPageNo : this.upcomingPageNo;
    }
    /**
     * Like getPageNo, any selector other than 3 reads the upcoming flag.
     */
    public boolean isListReady(int setPageNo){
    	return setPageNo == 3 ? this.logReadyFlag : this.upcomingReadyFlag;
    }
    public void setLogList(JSONArray jslist){
    	this.logList = jslist;
    }
    public void setUpcomingList(JSONArray jslist){
    	this.upcomingList = jslist;
    }
    public JSONArray getLogList(){
    	return this.logList;
    }
    public JSONArray getUpcomingList(){
    	return this.upcomingList;
    }
    public JSONArray getOrderList(){
    	return this.orderList;
    }
    public JSONObject getOrder(){
    	return this.order;
    }
    public JSONArray getFavoriteList(){ return this.favoriteList; }

	public int getUpcomingPoint()               {   return this.upcomingPoint;          }
	/**
	 * Dispatches right after storing, so a listener's onUpcomingPointLoaded can read the new value
	 * with getUpcomingPoint.
	 */
	public void setUpcomingPoint(int point) {
		this.upcomingPoint = point;
		Singleton.dispatchEvent(EVENT, EVENT_USER_UPCOMINGPOINT_LOADED);
	}
    /**
     * True as soon as any list is stored, even an empty one or one still being paged;
     * isListReady(4) is the check for a finished paged load.
     */
    public boolean hasUpcoming()    {   return this.upcomingList != null;               }
    public JSONObject getLotteryResult(){   return this.lotteryResult;  }
    
    /**
     * True by default, since the field starts as an empty object; it is false only after null was
     * passed in.
     */
    public boolean hasBonusData(){ return this.UserBonusData != null;}

    public JSONObject getAddressBook()    {   return this.addressBook;                  }
    /**
     * Replaces the account object before dispatching, so listeners read the new values; isLoad is
     * always true.
     */
    public void onUserBonusDataLoaded(JSONObject userbonusdata){
		this.UserBonusData = userbonusdata;

        Bundle bundle = new Bundle();
        bundle.putBoolean("isLoad", true);

        Singleton.dispatchEvent(EVENT, EVENT_USERBONUSDATA_LOADED, bundle);
    }
    public void onUserBonusDataLoadedError(String errorMsg){
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_USERBONUSDATA_ERROR, bundle);
    }
    public void onUserAccept(boolean isAccept){
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAccept", isAccept);

        Singleton.dispatchEvent(EVENT, EVENT_USERBONUSDATA_ACCEPT, bundle);
    }
    public void onUserAcceptError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_USERBONUSDATA_ACCEPT_ERROR, bundle);
    }

    /**
     * Replaces the whole log list at once without touching the page number or the ready flag, and
     * sends no Bundle, unlike ListPager's final event.
     */
    public void onUserBonusLogLoad(JSONArray UserBonusLogList){
    	this.logList = UserBonusLogList;

        Singleton.dispatchEvent(EVENT, EVENT_USER_BONUSLOG_LOADED);
    }
    public void onUserBonusLogError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_USER_BONUSLOG_ERROR, bundle);
    }
    /**
     * Same single-step replacement for the upcoming list, without paging state or Bundle.
     */
    public void onUserUpcomingLoad(JSONArray UserUpcomingList){
    	this.upcomingList = UserUpcomingList;

    	Singleton.dispatchEvent(EVENT, EVENT_USER_UPCOMING_LOADED);
    }
    public void onUserUpcomingError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_USER_UPCOMING_ERROR, bundle);
    }
    public void onAddressBookLoaded(JSONObject addressBook){
    	this.addressBook = addressBook;

        Singleton.dispatchEvent(EVENT, EVENT_USERADDRESSBOOK_LOAD);
    }
    public void onAddressBookError(String errorMsg){
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_USERADDRESSBOOK_ERROR, bundle);
    }
    /**
     * Ignores status and leaves addressBook unchanged, so the stored address book stays as it was
     * until onAddressBookLoaded runs again.
     */
    public void onAddressMotify(JSONObject status){
    	Singleton.dispatchEvent(EVENT, EVENT_USERADDRESSBOOK_MOTIFY);
    }
    public void onAddressMotifyError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_USERADDRESSBOOK_MOTIFY_ERROR, bundle);
    }

    public void onOrderListLoad(JSONArray list){
    	this.orderList = list;
    	Singleton.dispatchEvent(EVENT, EVENT_USER_ORDER_LIST_LOAD);
    }
    public void onOrderListLoadERROR(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_USER_ORDER_LIST_ERROR, bundle);
    }
    public void onOrderDetailLoad(JSONObject order){
    	this.order = order;
        Singleton.dispatchEvent(EVENT, EVENT_ORDERDETAIL_LOAD);
    }
    public void onOrderDetailError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_ORDERDETAIL_ERROR, bundle);
    }

    public void onFavoriteListLoad(JSONArray list){
    	this.favoriteList = list;
    	Singleton.dispatchEvent(EVENT, EVENT_TRACKLIST_LOAD);
    }
    public void onFavoriteListError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_TRACKLIST_ERROR, bundle);
    }
    /**
     * Leaves favoriteList unchanged and only forwards the product id; listeners see
     * onFavoriteAdd(true, pid, "").
     */
    public void onFavoriteAdded(int pid){
    	Bundle bundle = new Bundle();
        bundle.putInt("pid", pid);

        Singleton.dispatchEvent(EVENT, EVENT_FAVORITE_ADDED, bundle);
    }
    public void onFavoriteAddError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_FAVORITE_ADD_ERROR, bundle);
    }
    /**
     * As with adding, favoriteList is not edited here; only pid travels in the Bundle.
     */
    public void onFavoriteRemove(int pid){
    	Bundle bundle = new Bundle();
        bundle.putInt("pid", pid);

        Singleton.dispatchEvent(EVENT, EVENT_FAVORITE_REMOVE, bundle);
    }
    public void onFavoriteRemoveError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_FAVORITE_REMOVE_ERROR, bundle);
    }

    /**
     * result must be non-null; isSuccess is true only when "status" reads as 1, and a missing
     * "msg" becomes "".
     */
    public void onLotterySuccess(JSONObject result){
    	this.lotteryResult = result;
    	Bundle bundle = new Bundle();
        bundle.putString("msg", result.optString("msg"));
        bundle.putBoolean("isSuccess",result.optInt("status")==1);

        Singleton.dispatchEvent(EVENT, EVENT_LOTTERY, bundle);
    }

    /**
     * Shares the lottery type code with success, so listeners tell the two apart by isSuccess;
     * lotteryResult keeps its previous value.
     */
    public void onLotteryFail(String msg){
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		bundle.putBoolean("isSuccess",false);

		Singleton.dispatchEvent(EVENT, EVENT_LOTTERY, bundle);
	}

    public void onNetError(String errorMsg){
    	Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);

        Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, bundle);
    }
    
	/**
	 * True only when op implements the nested interface and that implementation returns an
	 * instance.
	 */
	public static boolean hasData(IOperationData op){
		return op != null && op instanceof IUserBonusDataOperationData
				&& ((IUserBonusDataOperationData)op).getUserBonusData() != null;
	}
	/**
	 * Returns null when op is null or does not implement the interface, and may still return null
	 * from the implementation itself.
	 */
	public static UserBonusData getData(IOperationData op)
	{
		return op != null && op instanceof IUserBonusDataOperationData
				? ((IUserBonusDataOperationData)op).getUserBonusData() : null;
	}
	
	//外置操作接口类
	public interface IUserBonusDataOperationData
	{
		/**
		 * Implementers hand out the instance; returning null makes hasData false.
		 */
		UserBonusData getUserBonusData();
	}
	/**
	 * Every callback below has an empty body, so a subclass overrides only the events it cares
	 * about.
	 */
	public static class UserBonusListener extends EventListener
    {
		@Override
		public String getListen()
		{
			return EVENT;
		}
		
		public void onUserBonusDataLoaded(boolean isLoad){}
		public void onUserBonusDataLoadError(String errorMsg){}
		public void onUserAcceptUseBonus(boolean isAccept){}
		public void onUserAcceptError(String errorMsg){}

		public void onUserBonusLogLoaded(boolean pager){}
		public void onUserBonusLogProgress(int count, int total){}
		public void onUserBonusLogError(String errorMsg){}

		public void onUserUpcomingLoaded(boolean pager){}
		public void onUserUpcomingProgress(int count, int total){}
		public void onUserUpcomingError(String errorMsg){}

		public void onAddressBookLoaded(){}
		public void onAddressBookError(String errorMsg){}

		public void onAddressMotify(){}
		public void onAddressMotifyError(String errorMsg){}

		public void onOrderListLoad(){}
		public void onOrderListLoadError(String errorMsg){}

		public void onOrderDetailLoad(){}
		public void onOrderDetailLoadError(String errorMsg){}

		public void onFavoriteListLoad(){}
		public void onFavoriteListError(String errorMsg){}
		public void onFavoriteAdd(boolean isSuccess,int pid,String msg){}
		public void onFavoriteRemove(boolean isSuccess,int pid,String msg){}

		public void onLottery(String msg,boolean isSuccess){}

		public void onUpcomingPointLoaded(){}

		public void onNetError(String errorMsg){}
		
		/**
		 * Bundle keys read here must match those written by the dispatching methods; a missing key
		 * gives false from getBoolean, 0 from getInt and null from getString. Type codes with no
		 * case are ignored.
		 */
		@Override
		protected void onEvent(int type, Bundle extras)
		{
			switch(type)
			{
				case EVENT_USERBONUSDATA_LOADED:
					onUserBonusDataLoaded(extras.getBoolean("isLoad"));
					break;
				case EVENT_USERBONUSDATA_ERROR:
					onUserBonusDataLoadError(extras.getString("errorMsg"));
					break;
				case EVENT_USERBONUSDATA_ACCEPT:
					onUserAcceptUseBonus(extras.getBoolean("isAccept"));
					break;
				case EVENT_USERBONUSDATA_ACCEPT_ERROR:
					onUserAcceptError(extras.getString("errorMsg"));
					break;
					
				case EVENT_USER_BONUSLOG_LOADED:
					// pager is true when ListPager sent the event; onUserBonusLogLoad sends no
					// Bundle.
					onUserBonusLogLoaded(extras.getBoolean("pager"));
					break;

				case EVENT_USER_BONUSLOG_PROGRESS:
					onUserBonusLogProgress(extras.getInt("count"), extras.getInt("total"));
					break;

				case EVENT_USER_BONUSLOG_ERROR:
					onUserBonusLogError(extras.getString("errorMsg"));
					break;

				case EVENT_USER_UPCOMING_LOADED:
					onUserUpcomingLoaded(extras.getBoolean("pager"));
					break;

				case EVENT_USER_UPCOMING_PROGRESS:
					onUserUpcomingProgress(extras.getInt("count"), extras.getInt("total"));
					break;

				case EVENT_USER_UPCOMING_ERROR:
					onUserUpcomingError(extras.getString("errorMsg"));
					break;

				case EVENT_USERADDRESSBOOK_LOAD:
					onAddressBookLoaded();
					break;

				case EVENT_USERADDRESSBOOK_ERROR:
					onAddressBookError(extras.getString("errorMsg"));
					break;

				case EVENT_USERADDRESSBOOK_MOTIFY:
					onAddressMotify();
					break;

				case EVENT_USERADDRESSBOOK_MOTIFY_ERROR:
					onAddressMotifyError(extras.getString("errorMsg"));
					break;

				case EVENT_USER_ORDER_LIST_LOAD:
					onOrderListLoad();
					break;

				case EVENT_USER_ORDER_LIST_ERROR:
					onOrderListLoadError(extras.getString("errorMsg"));
					break;

				case EVENT_ORDERDETAIL_LOAD:
					onOrderDetailLoad();
					break;

				case EVENT_ORDERDETAIL_ERROR:
					onOrderDetailLoadError(extras.getString("errorMsg"));
					break;

				case EVENT_TRACKLIST_LOAD:
					onFavoriteListLoad();
					break;

				case EVENT_TRACKLIST_ERROR:
					onFavoriteListError(extras.getString("errorMsg"));
					break;

				case EVENT_FAVORITE_ADDED:
					// Success and failure share one callback: success passes the pid with an empty
					// message.
					onFavoriteAdd(true,extras.getInt("pid"),"");
					break;

				case EVENT_FAVORITE_ADD_ERROR:
					// Failure passes pid 0 and the error text, since the error Bundle carries no
					// pid.
					onFavoriteAdd(false,0,extras.getString("errorMsg"));
					break;

				case EVENT_FAVORITE_REMOVE:
					onFavoriteRemove(true,extras.getInt("pid"),"");
					break;

				case EVENT_FAVORITE_REMOVE_ERROR:
					// Same pattern as adding: isSuccess false, pid 0 and the error text.
					onFavoriteRemove(false,0,extras.getString("errorMsg"));
					break;

				case EVENT_LOTTERY:
					// Carries either the server message from onLotterySuccess or the failure text
					// from onLotteryFail.
					onLottery(extras.getString("msg"),extras.getBoolean("isSuccess"));
					break;

				case EVENT_USER_UPCOMINGPOINT_LOADED:
					onUpcomingPointLoaded();
					break;

				case EVENT_NET_ERROR:
					onNetError(extras.getString("errorMsg"));
					break;

			}
		}
    }
}
