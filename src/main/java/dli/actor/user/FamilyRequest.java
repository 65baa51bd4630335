/*
 * Carries the action type and the parameters for one family operation to FamilyActor. Each
 * constructor fills only the fields its action needs and leaves the rest null or 0; the
 * three-argument form also supplies the child account and password that addChild reads through the
 * parent getters.
 */
package dli.actor.user;

import dli.actor.book.ActionRequest;

import org.json.JSONObject;

/**
 * 家庭
 */
@SuppressWarnings("unchecked")
public class FamilyRequest extends ActionRequest {

    /**
     * 家長資料的相關操作(註冊完後用)
     */
    public static final int ACTION_ADD_PARENT = 0;

    /**
     * 輸入學生帳號
     */
    public static final int ACTION_ADD_CHILD = 1;

    public static final int ACTION_ADD_CHILDS = 2;

    public static final int ACTION_GET_CHILDS = 3;

    public static final int ACTION_DEL_CHILD = 4;

    public static final int ACTION_FAMILY_GROUPS = 5;

    /** 電子郵件、電話 **/
    private String mail, phone;
    /** 家長帳號、密碼 **/
    private String account, password;
    /** 家長真名 **/
    private String name, identity;
    /** 學生帳號、密碼 **/
    private String child_ac, child_pw;

    /**
     * Body posted as-is for ACTION_ADD_CHILDS.
     */
    private JSONObject childs;

    /**
     * Uid of the child to delete; it stays 0 unless the (int, int) constructor is used.
     */
    private int child_uid;

    public FamilyRequest(int act) {
        actionType = act;
    }

    public FamilyRequest(int act, JSONObject childs) {
        actionType = act;
        this.childs = childs;
    }

    public FamilyRequest(int act, int uid) {
        actionType = act;
        this.child_uid = uid;
    }

    public FamilyRequest(int act, String account, String password) {
        actionType = act;
        this.account = account;
        this.password = password;
    }

    /**
     * No constructor or setter assigns phone, child_ac or child_pw, so getPhone, getChildAccount
     * and getChildPaString return null on every instance.
     */
    public FamilyRequest(int act, String account, String password, String name,
                         String identity, String mail) {
        actionType = act;
        this.account = account;
        this.password = password;
        this.name = name;
        this.identity = identity;
        this.mail = mail;
    }

    public int getChildUid() {
        return child_uid;
    }

    public String getParentAccount() {
        return account;
    }

    public String getParentPassword() {
        return password;
    }

    public String getParentName() {
        return name;
    }

    public String getParentIdentity() {
        return identity;
    }

    public String getChildAccount() {
        return child_ac;
    }

    public String getChildPaString() {
        return child_pw;
    }

    public JSONObject getChilds() {
        return childs;
    }

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        // Null and empty mail both give null; for example "" returns null and "a@b" returns
        // itself, so FamilyActor needs only a null test.
        return mail != null && mail.length() > 0 ? mail : null;
    }
}
