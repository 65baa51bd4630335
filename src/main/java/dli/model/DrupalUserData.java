/*
 * Holds the logged-in user's JSON record, uid, app version and an ad suggestion list. Login,
 * logout, profile, password, photo, bonus and app-update outcomes go out as integer event IDs
 * through Singleton.dispatchEvent under one EVENT name. setUserData stores the record, derives the
 * uid through setUid, which decides on login or logout events, passes the user's language to
 * DrupalService and then fires a load event. UserListener turns each ID and its Bundle back into a
 * typed callback. The static helpers fetch the instance from operation data that implements
 * IUserOperationData.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.core.app.api.drupal.DrupalService;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrupalUserData {

    private final static int EVENT_LOGIN = 0;
    private final static int EVENT_LOGOUT = 1;
    private final static int EVENT_LOAD = 2;
    private final static int EVENT_ERROR = 3;
    private final static int EVENT_NET_ERROR = 4;
    private final static int EVENT_UPDATE = 5;
    private final static int EVENT_GET_BONUS = 6;
    private final static int EVENT_CHANGE_PASSWORD = 7;
    private final static int EVENT_FORGET = 8;
    private final static int EVENT_PHOTO = 9;
    private final static int EVENT_APP_UPDATE = 10;
    private final static int EVENT_SUGGEST_LIST_LOAD = 11;

    public final static String EVENT = "dli.model.DrupalUserData.EVENT";

    private JSONObject user;
    private int uid;
    private String app_ver;
    /**
     * Starts as an empty array, so getSuggestList is non-null until setAdSuggestList stores
     * something else.
     */
    private JSONArray suggestList = new JSONArray();

    public void setUserData(JSONObject user) {
        this.user = user;
        
        // A null user leaves uid untouched and fires no login event; the language lookup then
        // throws inside the try and is only printed, and the load event still fires.
        if (user!=null){
        	setUid(user.optInt("uid"));
		}
        
		try {
			DrupalService.setLang(user.optString("language"));
		} catch (Exception e) {
			e.printStackTrace();
		}
        Singleton.dispatchEvent(EVENT, EVENT_LOAD);
    }

    /**
     * Stores the record like setUserData but assigns uid directly, so no login, logout or load
     * event fires.
     */
    public void setUserDataNoEvent(JSONObject user) {
        this.user = user;

        if (user!=null){
            uid = user.optInt("uid");
        }

        try {
            DrupalService.setLang(user.optString("language"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getUserData() {
        return user;
    }

    public void setAppVer(String appVer){
        this.app_ver=appVer;
    }

    /**
     * Never returns null.
     */
    public String getAppVer(){
        return (app_ver!=null)?app_ver:"";
    }

    /**
     * With no uid yet (0 or less), any value is taken and a login event reports whether it is
     * positive. Once a uid is set, 0 fires logout and any other new value fires login. Example:
     * uid 5 and setUid(0) fires logout, and since uid is now 0 the second check sees no change;
     * setUid(8) from 5 fires login(true); setUid(5) from 5 fires nothing.
     */
    public void setUid(int userId) {
        if (uid <= 0) {
            uid = userId;
            Bundle data = new Bundle();
            data.putBoolean("login", userId > 0);
            Singleton.dispatchEvent(EVENT, EVENT_LOGIN, data);
        } else {
            if (userId == 0) {
                uid = userId;
                Singleton.dispatchEvent(EVENT, EVENT_LOGOUT);
            }
            if (uid != userId) {
                uid = userId;
                Bundle data = new Bundle();
                data.putBoolean("login", userId > 0);
                Singleton.dispatchEvent(EVENT, EVENT_LOGIN, data);
            }
        }
    }

    public int getUid() {
        return uid;
    }

	/**
	 * True only for the zh-hant language; with a null user the call throws inside the try and the
	 * result stays false.
	 */
	public boolean showBonus() {
		boolean result = false;
		try {
			if (user.optString("language").equals("zh-hant")) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

    public void userError(String msg){
        Bundle data=new Bundle();
            data.putString("msg", msg);

        Singleton.dispatchEvent(EVENT, EVENT_ERROR,data);
    }

    /**
     * msg goes into the Bundle only when non-empty, and the listener passes a blank string when
     * the key is missing.
     */
    public void userUpdate(boolean isSuccess,String msg){
        Bundle data=new Bundle();
            data.putBoolean("isSuccess", isSuccess);
            if (msg!=null && msg.length()>0){
                data.putString("msg", msg);
            }

        Singleton.dispatchEvent(EVENT, EVENT_UPDATE,data);
    }

    public void netError(String msg){
        Bundle data=new Bundle();
        data.putString("msg", msg);

        Singleton.dispatchEvent(EVENT, EVENT_NET_ERROR, data);
    }

    /**
     * task_info wins when both keys are present; with neither key nothing is dispatched. Bonus
     * fields are passed on as strings via optString.
     */
    public void hasExtra(JSONObject extra){
        Bundle data;
        if (extra.has("task_info")){
            JSONObject task_info = extra.optJSONObject("task_info");
            data=new Bundle();
                data.putString("bonus", task_info.optString("bonus"));
                data.putString("round", task_info.optString("round"));
                data.putString("state", task_info.optString("state"));
                data.putString("total", task_info.optString("total"));
                data.putString("title", task_info.optString("title"));

            Singleton.dispatchEvent(EVENT, EVENT_GET_BONUS, data);
        }else if(extra.has("app_update")){
            data=new Bundle();
            data.putInt("app_update", extra.optInt("app_update"));

            Singleton.dispatchEvent(EVENT, EVENT_APP_UPDATE, data);
        }
    }

    /**
     * Only code 7 (password change) and code 6 (forgotten password) dispatch; for any other code
     * the Bundle is built and dropped.
     */
    public void isSuccess(int success,boolean isSuccess,String msg){
        Bundle data=new Bundle();
            data.putBoolean("isSuccess", isSuccess);
            if (msg!=null && msg.length()>0){
                data.putString("msg", msg);
            }
        if (success == 7){
            Singleton.dispatchEvent(EVENT, EVENT_CHANGE_PASSWORD, data);
        }else if (success == 6){
            Singleton.dispatchEvent(EVENT, EVENT_FORGET, data);
        }
    }

    /**
     * msg is stored, but UserListener.changePhoto receives only isSuccess.
     */
    public void changePhoto(boolean isSuccess,String msg){
        Bundle data=new Bundle();
            data.putBoolean("isSuccess", isSuccess);
            if (msg!=null && msg.length()>0){
                data.putString("msg", msg);
            }

        Singleton.dispatchEvent(EVENT, EVENT_PHOTO, data);
    }

    public JSONArray getSuggestList(){
        return suggestList;
    }

    /**
     * Replaces the array reference and fires a list-loaded event that carries no data.
     */
    public void setAdSuggestList(JSONArray suggestList){
        this.suggestList = suggestList;
        Singleton.dispatchEvent(EVENT, EVENT_SUGGEST_LIST_LOAD);
    }

    public static class UserListener extends EventListener {
        public void onUserLogin(boolean login) {
        }

        public void onUserLogout() {
        }

        public void onUserLoad() {
        }

        public void userUpdate(boolean isSuccess, String msg) {
        }

        public void onUserError(String msg) {
        }

        public void getBonus(String bonus, String round, String state, String total, String title) {
        }

        public void changePW(boolean isSuccess, String msg) {
        }

        public void forgetPW(boolean isSuccess, String msg) {
        }

        public void changePhoto(boolean isSuccess) {
        }

        public void appUpdate(int app_update) {
        }

        public void onAdSuggestListLoaded() {
        }

        public void onNetError(String msg) {
        }

        public String getListen() {
            return DrupalUserData.EVENT;
        }

        /**
         * Each case reads the keys its dispatcher wrote; for update, password and forget events a
         * missing msg becomes a blank string. Unknown IDs are ignored.
         */
        public void onEvent(int type, Bundle data) {
            switch (type) {
                case DrupalUserData.EVENT_LOGIN:
                    onUserLogin(data.getBoolean("login"));
                    break;
                case DrupalUserData.EVENT_LOGOUT:
                    onUserLogout();
                    break;
                case DrupalUserData.EVENT_LOAD:
					onUserLoad();
                    break;
				case DrupalUserData.EVENT_ERROR:

                    onUserError(data.getString("msg"));
                    break;
				case DrupalUserData.EVENT_NET_ERROR:

                    onNetError(data.getString("msg"));
                    break;
				case DrupalUserData.EVENT_UPDATE:

                    userUpdate(data.getBoolean("isSuccess"), data.containsKey("msg")?data.getString("msg"):"");
                    break;
				case DrupalUserData.EVENT_GET_BONUS:

					getBonus(data.getString("bonus"), data.getString("round"), data.getString("state"), data.getString("total"), data.getString("title"));
                    break;
				case DrupalUserData.EVENT_CHANGE_PASSWORD:

                    changePW(data.getBoolean("isSuccess"), data.containsKey("msg")?data.getString("msg"):"");
                    break;
				case DrupalUserData.EVENT_FORGET:

                    forgetPW(data.getBoolean("isSuccess"), data.containsKey("msg")?data.getString("msg"):"");
                    break;
				case DrupalUserData.EVENT_PHOTO:

                    changePhoto(data.getBoolean("isSuccess"));
                    break;
				case DrupalUserData.EVENT_APP_UPDATE:

                    appUpdate(data.getInt("app_update"));
                    break;
                case DrupalUserData.EVENT_SUGGEST_LIST_LOAD:
                    onAdSuggestListLoaded();
                    break;
            }
        }
    }

    // =====
    // static
    // =====
    public interface IUserOperationData {
        public abstract DrupalUserData getDrupalUserData();
    }

    /**
     * False for null, for other operation data types, or when the getter returns null.
     */
    public static boolean hasData(IOperationData operationData) {
        return operationData != null && operationData instanceof IUserOperationData ? ((IUserOperationData) operationData).getDrupalUserData() != null : false;
    }

    public static DrupalUserData getData(IOperationData operationData) {
        return operationData != null && operationData instanceof IUserOperationData ? ((IUserOperationData) operationData).getDrupalUserData() : null;
    }
}
