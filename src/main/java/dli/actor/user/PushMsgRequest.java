/*
 * Holds the push key and related values for one PushMsgActor request. The four-string constructor
 * fills the app id, service and push key for registration. The regId-and-account constructor also
 * copies regId into push_key, and the (String, int) form always targets deletion.
 */
package dli.actor.user;

import dli.actor.book.ActionRequest;

/**
 * 推播
 */
@SuppressWarnings("unchecked")
public class PushMsgRequest extends ActionRequest {

    /**
     * 加入GCM註冊碼
     */
    public static final int ACTION_GCM_ADD_REGID = 0;

    /**
     * 刪除GCM註冊碼
     */
    public static final int ACTION_GCM_DEL_REGID = 1;

    /**
     * Stored and exposed through getters, but PushMsgActor does not read them.
     */
    private String regId, account;

    private String push_key;

    private String serviceCode, appID;

    private int key_source;

    /**
     * 加入GCM
     */
    public PushMsgRequest(int actionType, String regId, int key_source) {
        this.actionType = actionType;
        this.regId = regId;
        this.key_source = key_source;
    }

    /**
     * 加入GCM
     */
    public PushMsgRequest(int actionType, String regId, String account, int key_source) {
        this.actionType = actionType;
        this.regId = regId;
        this.push_key = regId;
        this.account = account;
        this.key_source = key_source;
    }

    /**
     * 加入GCM註冊碼
     */
    public PushMsgRequest(int actionType, String appId, String service, String push_key) {
        this.actionType = actionType;
        this.appID = appId;
        this.serviceCode = service;
        this.push_key = push_key;
    }

    /**
     * 刪除GCM註冊碼
     */
    public PushMsgRequest(String push_key, int uid) {
        actionType = ACTION_GCM_DEL_REGID;
        this.push_key = push_key;
    }

    public String getPush_key() {
        return push_key;
    }

    public void setPush_key(String push_key) {
        this.push_key = push_key;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getRegId() {
        return regId;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Returns the key_source value given to the first two constructors, and 0 for the others.
     */
    public int key_source() {
        return key_source;
    }
}
