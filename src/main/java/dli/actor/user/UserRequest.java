/*
 * Carries the inputs of one user action: an action code from those declared here, plus the
 * credentials, profile fields, JSON object, file or string that the action needs. Each constructor
 * sets the type and fills only its own fields, and the rest stay null or false.
 */
package dli.actor.user;

import dli.actor.book.ActionRequest;

import java.io.File;

import org.json.JSONObject;

public class UserRequest extends ActionRequest {

	public static final int ACTION_USER_UID = 0x00;

	public static final int ACTION_USER_LOAD = 0x01;

	public static final int ACTION_USER_LOGIN = 0x02;

	public static final int ACTION_USER_LOGOUT = 0x03;

	public static final int ACTION_USER_REGISTER = 0x04;

	public static final int ACTION_USER_UPDATE = 0x05;

	public static final int ACTION_USER_FORGET = 0x06;

	public static final int ACTION_USER_CHANGE_PASSWORD = 0x07;

	public static final int ACTION_USER_CHANGE_PHOTO = 0x08;

	public static final int ACTION_USER_LOGIN_SAVE_AD_STRING = 9;

	public static final int ACTION_USER_LOGIN_AD_LIST_LOAD = 10;

	public static final int ACTION_USER_LOGIN_SUGGEST_CLEAR = 11;

	private String pass;
	private String pass2;
	private String name;
	private boolean isRegister = false;
	private boolean agreement = false;
	private String mail;
	private String userName;
	private String role;
	private String identity;
	private String adString;

	private File file;

	/**
	 * Obj is set only by the (int, JSONObject) constructor, and editObj only by the update
	 * constructor.
	 */
	private JSONObject Obj;

	private JSONObject editObj;

	private String phone;

	/**
	 * The constructors that take a type accept any code, so pairing the code with the right
	 * payload is left to the caller.
	 */
	public UserRequest(int actionType) {
		this.actionType = actionType;
	}

	public UserRequest(int actionType, JSONObject obj) {
		this.actionType = actionType;
		this.Obj = obj;
	}

	public UserRequest(int actionType, File file) {
		this.actionType = actionType;
		this.file = file;
	}

	public UserRequest(int actionType, String adString) {
		this.actionType = actionType;
		this.adString = adString;
	}

	/**
	 * The credential constructors set the type themselves: name and pass give a login, adding
	 * pass2 and isRegister gives a registration, and the longer form adds profile fields.
	 */
	public UserRequest(String name, String pass) {
		this.actionType = ACTION_USER_LOGIN;
		this.name = name;
		this.pass = pass;
	}

	public UserRequest(String name, String pass, String pass2,
			boolean isRegister) {
		this.actionType = ACTION_USER_REGISTER;
		this.name = name;
		this.pass = pass;
		this.pass2 = pass2;
		this.isRegister = isRegister;
	}

	/**
	 * 
	 * @param pass
	 *            密码
	 * @param pass2
	 *            重复密码
	 * @param mail
	 *            邮箱
	 * @param userName
	 *            用户名
	 * @param identity
	 *            证书编号
	 * @param isRegister
	 *            是否注册
	 * @param role
	 *            角色名称
	 * @param agreement
	 *            推送信息
	 */
	public UserRequest(String name, String pass, String pass2, String mail,
			String userName, String identity, boolean isRegister,
			String role, boolean agreement) {
		this.actionType = ACTION_USER_REGISTER;
		this.name = name;
		this.pass = pass;
		this.pass2 = pass2;
		this.isRegister = isRegister;
		this.identity = identity;
		this.role = role;
		this.mail = mail;
		this.userName = userName;
		this.agreement = agreement;
	}

	/**
	 * An object of edited fields makes an ACTION_USER_UPDATE request.
	 */
	public UserRequest(JSONObject editObj) {
		this.actionType = ACTION_USER_UPDATE;
		this.editObj = editObj;
	}

	public String getAdString() {
		return adString;
	}

	public File getFile() {
		return file;
	}

	public JSONObject getObj() {
		return Obj;
	}

	public String getRole() {
		return role;
	}

	/**
	 * getUserName, getMail and getIdentity return null for an empty string as well as for an unset
	 * value, so callers can test for null alone. The other getters return the field as stored.
	 */
	public String getUserName() {
		if (userName != null && userName.length() > 0) {
			return userName;
		}
		return null;
	}

	public String getPhone() {
		return phone;
	}

	public String getMail() {
		if (mail != null && mail.length() > 0) {
			return mail;
		}
		return null;
	}

	public String getIdentity() {
		if (identity != null && identity.length() > 0) {
			return identity;
		}
		return null;
	}

	public boolean getBonusAgreement() {
		return agreement;
	}

	public JSONObject getEditObj() {
		if (editObj != null) {
			return editObj;
		} else {
			return null;
		}
	}

	public boolean getIsRegister() {
		return isRegister;
	}

	public String getName() {
		return name;
	}

	public String getPass() {
		return pass;
	}

	public String getPass2() {
		return pass2;
	}

}
