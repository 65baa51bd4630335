/*
 * Carries one action for UserBonusActor: an action type plus the optional uid, product id, bonus,
 * agreement flag, address object and reset flag that the actor's handlers read. Each constructor
 * fixes the action type or takes it as an argument.
 */
package dli.actor.bonus;

import dli.actor.book.ActionRequest;

import org.json.JSONObject;

public class UserBonusRequest extends ActionRequest{
	public static final int ACTION_USER_BONUS_LOAD = 1;
	public static final int ACTION_USER_BONUS_ACCEPT = 2;
	public static final int ACTION_USER_BONUS_LOG_LOAD = 3;
	public static final int ACTION_USER_UPCOMING_LOAD = 4;
	public static final int ACTION_USERADDRESSBOOK_LOAD = 5;
	public static final int ACTION_USERADDRESSBOOK_MOTIFY = 6;
	public static final int ACTION_USERORDERLIST_LOAD = 7;
	public static final int ACTION_ORDERDETAIL_LOAD = 8;
	public static final int ACTION_FAVORITE_LOAD = 9;
	public static final int ACTION_FAVORITE_ADD = 10;
	public static final int ACTION_FAVORITE_DELETE = 11;
	public static final int ACTION_USER_UPCOMINGPOINT_LOAD = 12;
	public static final int ACTION_LOTTERY = 13;
	
	/**
	 * Handlers send or require uid only when it is positive; constructors that do not set it leave
	 * it 0.
	 */
	private int uid;
	private int pid;
	private int bonus;
	private boolean agreement;
	private JSONObject address;
	
	/**
	 * Set only by the (actionType, isReset) constructor; true makes the paged handler clear the
	 * matching list and restart at page 0.
	 */
	private boolean isReset;
	public UserBonusRequest(int uid) {
		this.uid = uid;
		this.actionType = ACTION_USER_BONUS_LOAD;
	}
	
	public UserBonusRequest(boolean isAccept,int uid) {
		this.uid = uid;
		this.agreement = isAccept;
		this.actionType = ACTION_USER_BONUS_ACCEPT;
	}
	
	/**
	 * General form used for action types whose handler needs only uid.
	 */
	public UserBonusRequest(int uid, int actionType) {
		this.uid = uid;
		this.actionType = actionType;
	}
	
	/**
	 * Used for favorite add and delete, whose handlers send pid and not uid.
	 */
	public UserBonusRequest(int uid, int pid, int actionType) {
		this.uid = uid;
		this.pid = pid;
		this.actionType = actionType;
	}
	
	/**
	 * The address object becomes the edit request's body as is, and uid stays 0.
	 */
	public UserBonusRequest(JSONObject address) {
		this.address = address;
		this.actionType = ACTION_USERADDRESSBOOK_MOTIFY;
	}
	
	/**
	 * Leaves uid 0, so paged log and upcoming requests made this way send no uid.
	 */
	public UserBonusRequest(int actionType, boolean isReset) {
		this.actionType = actionType;
		this.isReset = isReset;
	}

	public boolean isReset() {
		return isReset;
	}
	
	public int getUid() {
		return uid;
	}

	public int getPid() {
		return pid;
	}

	public int getBonus() {
		return bonus;
	}

	public boolean isAgreement() {
		return agreement;
	}
	
	public JSONObject getAddress(){
		return address;
	}
	
}
