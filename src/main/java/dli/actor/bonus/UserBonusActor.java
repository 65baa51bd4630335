/*
 * Turns bonus, address-book, order, favorite and lottery requests into remote API calls and
 * reports each outcome to a UserBonusData taken from the operation data. execute stores the
 * operation data and its UserBonusData in fields, then routes by action type to a private handler.
 * Each handler builds a DrupalApiRequest, attaches an anonymous listener and submits it through
 * op.executeAction. Listeners run later and read the fields userBonusData and op at that moment,
 * so a later execute call that replaces them also redirects results still pending from earlier
 * calls. Only the paged log/upcoming path can return true and calls actionComolete.
 */
package dli.actor.bonus;

import android.content.Context;

import dli.actor.Actor;
import dli.actor.api.drupal.ApiPagerListener;
import dli.actor.api.drupal.DrupalApiRequest;
import dli.actor.api.drupal.DrupalApiRequest.ApiListener;
import dli.actor.trash.TrashClearRequest;
import dli.core.app.api.drupal.DrupalApiResult;
import dli.mepub.controller.R;
import dli.model.action.IActionRequest;
import dli.model.bonus.UserBonusData;
import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBonusActor extends Actor{
	/**
	 * Used only to fetch the localized timeout message shown in every onTimeout callback.
	 */
	private Context context;
	/**
	 * Replaced on each execute whose operation data implements IUserBonusDataOperationData; every
	 * listener reports through this field.
	 */
	private UserBonusData userBonusData;
	private IOperationData op;
	/**
	 * Page index of the most recent paged log/upcoming request; set before sending and overwritten
	 * with the server's page in the listener.
	 */
	private int pageNo;
	
	public UserBonusActor(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean canDo(IActionRequest request) {
		// Only checks the request type; execute also requires operation data that exposes
		// UserBonusData, otherwise it returns false and reports nothing.
		return (request instanceof UserBonusRequest);
	}

	@Override
	public boolean execute(IActionRequest request, IOperationData op) {
		this.op = op;
		// When the operation data lacks the interface, no handler runs and userBonusData keeps its
		// earlier value.
		if (this.op instanceof UserBonusData.IUserBonusDataOperationData) {
			userBonusData = ((UserBonusData.IUserBonusDataOperationData) this.op).getUserBonusData();
			switch (request.getActionType()) {
			case UserBonusRequest.ACTION_USER_BONUS_LOAD://載入
				return loadUserBonus((UserBonusRequest) request);
			case UserBonusRequest.ACTION_USER_BONUS_ACCEPT://接受
				return accept((UserBonusRequest) request);
			// Bonus log and upcoming list share one paged handler that picks the endpoint and
			// error callback from the action type.
			case UserBonusRequest.ACTION_USER_BONUS_LOG_LOAD://紅利記錄
				return loadLogList((UserBonusRequest) request);
			case UserBonusRequest.ACTION_USER_UPCOMING_LOAD://即將到期
				return loadLogList((UserBonusRequest) request);
			case UserBonusRequest.ACTION_USERADDRESSBOOK_LOAD://地址簿
				return loadAddressBook((UserBonusRequest) request);
			case UserBonusRequest.ACTION_USERADDRESSBOOK_MOTIFY://修改地址簿
				return addressMotify((UserBonusRequest) request);
			case UserBonusRequest.ACTION_USERORDERLIST_LOAD://訂單紀錄
				return loadOrderList((UserBonusRequest) request);
			case UserBonusRequest.ACTION_FAVORITE_LOAD://收藏列表
				return loadFavoriteList((UserBonusRequest) request);
			case UserBonusRequest.ACTION_FAVORITE_ADD://新增收藏
				return addToFavorite((UserBonusRequest) request);
			case UserBonusRequest.ACTION_FAVORITE_DELETE://刪除收藏
				return removeFromFavorite((UserBonusRequest) request);
			case UserBonusRequest.ACTION_USER_UPCOMINGPOINT_LOAD:
				return loadUpcomingPoint((UserBonusRequest) request);
			case UserBonusRequest.ACTION_LOTTERY://抽獎
				return lottery((UserBonusRequest) request);
			}
		}
		// Reached for action types without a case, such as ACTION_ORDERDETAIL_LOAD, and when the
		// operation data lacks the interface.
		return false;
	}
	
	/**
	 * Requires a positive uid; otherwise an error with a fixed message is reported at once and no
	 * request is sent. A successful response with a null object calls nothing. A failed response
	 * goes to the load error callback when it carries no data, otherwise to onNetError.
	 */
	private boolean loadUserBonus(final UserBonusRequest request) {
		if (request.getUid() > 0) {
			try {
				DrupalApiRequest apiRequest = new DrupalApiRequest("bonus/load", new JSONObject().put("uid", request.getUid())); 
				apiRequest.setApiListener(new ApiListener() {
					
					@Override
					public void onTimeout() {
						userBonusData.onUserBonusDataLoadedError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							try {
								if(result.getJsonObject() != null){
									userBonusData.onUserBonusDataLoaded(result.getJsonObject());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							if(result.getData() == null){
								userBonusData.onUserBonusDataLoadedError(result.getMessages());
							}else if(result.getData() != null){
								userBonusData.onNetError(result.getMessages());
							}
						}
					}
				});
				
				op.executeAction(apiRequest);
				
			} catch (JSONException e) {
				userBonusData.onUserBonusDataLoadedError(e.getMessage());
			}
		}else {
			userBonusData.onUserBonusDataLoadedError("Load UserBonus Error");
		}
		
		return false;
	}
	
	/**
	 * Posts {"uid": n} to bonus/activate; a successful response with a non-null object is reported
	 * only as onUserAccept(true), without passing its contents.
	 */
	private boolean accept(final UserBonusRequest request) {
		if (request.getUid() > 0) {
			try {
				DrupalApiRequest apiRequest = new DrupalApiRequest("bonus/activate", new JSONObject().put("uid", request.getUid()));
						
				apiRequest.setApiListener(new ApiListener() {
					
					@Override
					public void onTimeout() {
						userBonusData.onUserAcceptError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							try {
								if(result.getJsonObject() != null){
									userBonusData.onUserAccept(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							if(result.getData() == null){
								userBonusData.onUserAcceptError(result.getMessages());
							}else if(result.getData() != null){
								userBonusData.onNetError(result.getMessages());
							}
						}
					}
				});
				
				op.executeAction(apiRequest);
				
			} catch (JSONException e) {
				userBonusData.onUserAcceptError(e.getMessage());
			}
		}else {
			userBonusData.onUserAcceptError("Accept Error");
		}

		return false;
	}
	
	/**
	 * Non-reset requests continue from the page stored in userBonusData: stored page 2 sends page
	 * 3. A reset sends page 0 after clearing the matching list. On success the server's page
	 * number is stored, and ListPager receives the array with pageNo+1 as the next page. For
	 * example, server page 3 gives ListPager(array, 4, pageMax, type).
	 */
	private boolean loadLogList(final UserBonusRequest request) {
		// Captured as a final local so the anonymous listener can select the log or upcoming
		// callbacks.
		final int actionType = request.getActionType();
		
		ApiPagerListener pager = new ApiPagerListener(request) {
			@Override
			public void onTimeout() {
				if(actionType == UserBonusRequest.ACTION_USER_BONUS_LOG_LOAD){
					userBonusData.onUserBonusLogError(context.getString(R.string.timeout_try_again));
				}else if(actionType == UserBonusRequest.ACTION_USER_UPCOMING_LOAD){
					userBonusData.onUserUpcomingError(context.getString(R.string.timeout_try_again));
				}
				// Marks the pager's request as complete so it is not left pending after a timeout.
				actionComolete(getRequest());
			}
			@Override
			public void onResult(DrupalApiResult result) {
				if(result.isSuccess()){
					try {
						JSONArray resultData = result.getJsonArray();
						if(resultData != null){
							// The field is overwritten from the response, but the next non-reset
							// call reads its page from userBonusData instead.
							pageNo= result.getPageNo();
							userBonusData.setPageNo(pageNo,request.getActionType());
							userBonusData.ListPager(resultData, pageNo+1, result.getPageMax() ,request.getActionType());
							// Only this path and the error paths call actionComolete. A success
							// with a null array is handled as an error path and also completes
							// the action.
							actionComolete(getRequest());
						}else{
							if(result.getData() == null){
								if(actionType == UserBonusRequest.ACTION_USER_BONUS_LOG_LOAD){
									userBonusData.onUserBonusLogError(result.getMessages());
								}else if(actionType == UserBonusRequest.ACTION_USER_UPCOMING_LOAD){
									userBonusData.onUserUpcomingError(result.getMessages());
								}
							}else if(result.getData() != null){
								userBonusData.onNetError(result.getMessages());
							}
							actionComolete(getRequest());
						}
					} catch (JSONException e) {
						if(actionType == UserBonusRequest.ACTION_USER_BONUS_LOG_LOAD){
							userBonusData.onUserBonusLogError(e.getMessage());
						}else if(actionType == UserBonusRequest.ACTION_USER_UPCOMING_LOAD){
							userBonusData.onUserUpcomingError(e.getMessage());
						}
						actionComolete(getRequest());
					}
				}else{
					if(result.getData() == null){
						if(actionType == UserBonusRequest.ACTION_USER_BONUS_LOG_LOAD){
							userBonusData.onUserBonusLogError(result.getMessages());
						}else if(actionType == UserBonusRequest.ACTION_USER_UPCOMING_LOAD){
							userBonusData.onUserUpcomingError(result.getMessages());
						}
					}else{
						userBonusData.onNetError(result.getMessages());
					}
					actionComolete(getRequest());
				}
			}
		};
		
		if (request.isReset()) {
			// The trash clear request is submitted through op before the list is nulled and before
			// the new page request.
			op.executeAction(new TrashClearRequest(1, "oral/mepub"));
			if(actionType == UserBonusRequest.ACTION_USER_BONUS_LOG_LOAD){
				// Only the list matching the action type is cleared; the other paged list is
				// untouched.
				userBonusData.setLogList(null);
			}else if(actionType == UserBonusRequest.ACTION_USER_UPCOMING_LOAD){
				userBonusData.setUpcomingList(null);
			}
			pageNo = 0;
		} else {
			pageNo = userBonusData.getPageNo(request.getActionType());
			pageNo++;
		}
		
		return pagerRecordList(pager, pageNo);
	}
	
	private boolean pagerRecordList(ApiPagerListener pager, int pageNo) {
		boolean requestSend = false;
		// A pager without a request is completed immediately and nothing is sent, so this method
		// returns false.
		UserBonusRequest request = (UserBonusRequest) pager.getRequest();
		if(request == null) {
			actionComolete(pager.getRequest());
		}else {
			int actionType = request.getActionType();
			DrupalApiRequest drupalRequest;
			JSONObject params = new JSONObject();
			// Requests built with the (actionType, isReset) constructor keep uid 0, so their body
			// is an empty object.
			try{
				if (request.getUid() > 0) {
					params.put("uid", request.getUid());
				}
			} catch(Exception e) {
				
			}
			// Any action type other than the log type is sent to bonus/upcoming.
			if(actionType == UserBonusRequest.ACTION_USER_BONUS_LOG_LOAD){
				drupalRequest = new DrupalApiRequest("bonus/log", params);
			}else{
				drupalRequest = new DrupalApiRequest("bonus/upcoming", params);
			}
			// Asks for page pageNo with a pager size argument of 10.
			drupalRequest.setPager(10, pageNo);
			drupalRequest.setApiListener(pager);
			op.executeAction(drupalRequest);
			requestSend = true;
		}
		return requestSend;
	}
	
	//地址簿
	private boolean loadAddressBook(final UserBonusRequest request) {
		// Same uid guard and result split as loadUserBonus, sent through the five-argument
		// constructor to shop/account/addressbook. Unlike the bonus load, a parse failure on
		// success is also reported as an address-book error.
		if (request.getUid() > 0) {
			try {
				DrupalApiRequest apiRequest = new DrupalApiRequest("SHOP", "wsBridge" ,"shop/account/addressbook",  new JSONObject().put("uid", request.getUid()),2); 
				apiRequest.setApiListener(new ApiListener() {
					
					@Override
					public void onTimeout() {
						userBonusData.onAddressBookError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							try {
								if(result.getJsonObject() != null){
									userBonusData.onAddressBookLoaded(result.getJsonObject());
								}
							} catch (JSONException e) {
								userBonusData.onAddressBookError(e.getMessage());
								e.printStackTrace();
							}
						}else{
							if(result.getData() == null){
								userBonusData.onAddressBookError(result.getMessages());
							}else if(result.getData() != null){
								userBonusData.onNetError(result.getMessages());
							}
						}
					}
				});
				
				op.executeAction(apiRequest);
				
			} catch (JSONException e) {
				userBonusData.onAddressBookError(e.getMessage());
			}
		}else {
			userBonusData.onAddressBookError("Load AddressBook Error");
		}
		return false;
	}
	
	//修改地址簿
	private boolean addressMotify(UserBonusRequest request) {
		// Sends the request's address object unchanged as the body; no uid is added or checked. A
		// null address reports an error with a fixed message.
		if(request.getAddress() != null){
				JSONObject jsonRequest = request.getAddress();
				DrupalApiRequest apiRequest = new  DrupalApiRequest("SHOP", "wsBridge" , "shop/account/edit_addressbook", jsonRequest ,2); 
				apiRequest.setApiListener(new ApiListener() {
					
					@Override
					public void onTimeout() {
						userBonusData.onAddressMotifyError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							try {
								if(result.getJsonObject() != null){
									userBonusData.onAddressMotify(result.getJsonObject());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							if(result.getData() == null){
								userBonusData.onAddressMotifyError(result.getMessages());
							}else if(result.getData() != null){
								userBonusData.onNetError(result.getMessages());
							}
						}
					}
				});
				
				op.executeAction(apiRequest);
				
		}else {
			userBonusData.onAddressMotifyError("Load UserBonus Error");
		}
		
		return false;
	}
	
	//訂單紀錄
	private boolean loadOrderList(UserBonusRequest request) {
		// Sends an empty body with no uid check, so a request is always submitted; the success
		// result is read as an array.
		DrupalApiRequest apiRequest = new DrupalApiRequest("SHOP", "wsBridge" ,"shop/order/list",  new JSONObject(),2); 
		apiRequest.setApiListener(new ApiListener() {
			
			@Override
			public void onTimeout() {
				userBonusData.onOrderListLoadERROR(context.getString(R.string.timeout_try_again));
			}
			
			@Override
			public void onResult(DrupalApiResult result) {
				if(result.isSuccess()){
					try {
						if(result.getJsonArray() != null){
							userBonusData.onOrderListLoad(result.getJsonArray());
						}
					} catch (JSONException e) {
						userBonusData.onOrderListLoadERROR(e.getMessage());
						e.printStackTrace();
					}
				}else{
					if(result.getData() == null){
						userBonusData.onOrderListLoadERROR(result.getMessages());
					}else if(result.getData() != null){
						userBonusData.onNetError(result.getMessages());
					}
				}
			}
		});
		
		op.executeAction(apiRequest);
			
		
		return false;
	}
	//收藏列表
	private boolean loadFavoriteList(final UserBonusRequest request) {
		// Has no uid guard, so a uid of 0 is sent as given; the success result is read as an
		// array.
		try {
		DrupalApiRequest apiRequest = new DrupalApiRequest("SHOP", "wsBridge" ,"shop/track/list",  new JSONObject().put("uid", request.getUid()),1); 
		apiRequest.setApiListener(new ApiListener() {
			
			@Override
			public void onTimeout() {
				userBonusData.onFavoriteListError(context.getString(R.string.timeout_try_again));
			}
			
			@Override
			public void onResult(DrupalApiResult result) {
				if(result.isSuccess()){
					try {
						if(result.getJsonArray() != null){
							userBonusData.onFavoriteListLoad(result.getJsonArray());
						}
					} catch (JSONException e) {
						userBonusData.onFavoriteListError(e.getMessage());
						e.printStackTrace();
					}
				}else{
					if(result.getData() == null){
						userBonusData.onFavoriteListError(result.getMessages());
					}else if(result.getData() != null){
						userBonusData.onNetError(result.getMessages());
					}
				}
			}
		});
		
		op.executeAction(apiRequest);
			
		} catch (JSONException e) {
			userBonusData.onFavoriteListError(e.getMessage());
		}
		return false;
	}
	//新增收藏
	private boolean addToFavorite(UserBonusRequest request) {
		
		try {
			// Captured as final so the listener reports the same pid that was sent.
			final int pid = request.getPid();
		
			DrupalApiRequest apiRequest = new DrupalApiRequest("SHOP", "wsBridge" ,"shop/track/add",  new JSONObject().put("pid", pid),1); 
			apiRequest.setApiListener(new ApiListener() {
				
				@Override
				public void onTimeout() {
					userBonusData.onFavoriteAddError(context.getString(R.string.timeout_try_again));
				}
				
				@Override
				public void onResult(DrupalApiResult result) {
					// Success is reported from the status alone; the response body is not read.
					if(result.isSuccess()){
						userBonusData.onFavoriteAdded(pid);
					}else{
						if(result.getData() == null){
							userBonusData.onFavoriteAddError(result.getMessages());
						}else if(result.getData() != null){
							userBonusData.onNetError(result.getMessages());
						}
					}
				}
			});
			
			op.executeAction(apiRequest);
			
		} catch (Exception e) {
			userBonusData.onFavoriteAddError(e.getMessage());
		}
		return false;
	}
	//刪除收藏
	private boolean removeFromFavorite(UserBonusRequest request) {
		try {
			// Same flow as addToFavorite but posts to shop/track/delete and reports through the
			// remove callbacks.
			final int pid = request.getPid();
			
			DrupalApiRequest apiRequest = new DrupalApiRequest("SHOP", "wsBridge" ,"shop/track/delete",  new JSONObject().put("pid", pid),1); 
			apiRequest.setApiListener(new ApiListener() {
				
				@Override
				public void onTimeout() {
					userBonusData.onFavoriteRemoveError(context.getString(R.string.timeout_try_again));
				}
				
				@Override
				public void onResult(DrupalApiResult result) {
					if(result.isSuccess()){
						userBonusData.onFavoriteRemove(pid);
					}else{
						if(result.getData() == null){
							userBonusData.onFavoriteRemoveError(result.getMessages());
						}else if(result.getData() != null){
							userBonusData.onNetError(result.getMessages());
						}
					}
				}
			});
			
			op.executeAction(apiRequest);
			
		} catch (Exception e) {
			userBonusData.onFavoriteRemoveError(e.getMessage());
		}
		return false;
	}
	
	
	private boolean loadUpcomingPoint(final UserBonusRequest request) {
		if (request.getUid() > 0) {
			try {
				
				JSONObject params = new JSONObject();
				if (request.getUid() > 0) {
					params.put("uid", request.getUid());
				}
				// The total flag makes this a count request to the same bonus/upcoming endpoint as
				// the paged list, fixed at page 0.
				params.put("total", true);
				DrupalApiRequest apiRequest = new DrupalApiRequest("bonus/upcoming", params); 
				apiRequest.setPager(10, 0);
				apiRequest.setApiListener(new ApiListener() {
					
					@Override
					public void onTimeout() {
						userBonusData.onUserUpcomingError(context.getString(R.string.timeout_try_again));
					}
					
					@Override
					public void onResult(DrupalApiResult result) {
						if(result.isSuccess()){
							// A negative integer result is stored as 0: getInt() of -1 gives
							// setUpcomingPoint(0).
							if(result.getInt() > -1){
								userBonusData.setUpcomingPoint(result.getInt());
							}else{
								userBonusData.setUpcomingPoint(0);
							}
						}else{
							if(result.getData() == null){
								// Errors share the upcoming-list error callback, so a consumer
								// cannot tell a failed count from a failed list by callback alone.
								userBonusData.onUserUpcomingError(result.getMessages());
							}else if(result.getData() != null){
								userBonusData.onNetError(result.getMessages());
							}
						}
					}
				});
				
				op.executeAction(apiRequest);
				
			} catch (JSONException e) {
				userBonusData.onUserUpcomingError(e.getMessage());
			}
		}else {
			userBonusData.onUserUpcomingError("Load UserBonus Error");
		}
		
		return false;
	}
	
	private boolean lottery(final UserBonusRequest request) {
		// uid is required to be positive but is not sent; the request body is an empty object.
		if (request.getUid() > 0) {
		
				
			DrupalApiRequest apiRequest = new DrupalApiRequest("scratch_off/execute",new JSONObject()); 
			apiRequest.setApiListener(new ApiListener() {
				
				@Override
				public void onTimeout() {
					userBonusData.onLotteryFail(context.getString(R.string.timeout_try_again));
				}
				
				@Override
				public void onResult(DrupalApiResult result) {
					if(result.isSuccess()){
						try {
							// A success result's object is passed on even when null; only a parse
							// failure becomes onLotteryFail("JSONException").
							userBonusData.onLotterySuccess(result.getJsonObject());
						} catch (JSONException e) {
							userBonusData.onLotteryFail("JSONException");
						}
					}else{
						if(result.getData() == null){
							userBonusData.onLotteryFail(result.getMessages());
						}else if(result.getData() != null){
							userBonusData.onNetError(result.getMessages());
						}
					}
				}
			});
			
			op.executeAction(apiRequest);
				
		}else {
			userBonusData.onLotteryFail("Load Lottery Error");
		}
		
		return false;
	}
}
