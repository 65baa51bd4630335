/*
 * Holds one user's record (uid, status, account, password and a display name), filled either from
 * a JSON object or through setters and read back through getters, as a subclass of OperationData.
 */
package dli.model.operationdata.exam;

import dli.model.operationdata.OperationData;

import org.json.JSONObject;

public class UserOperationData extends OperationData{
	private int uid;
	private int status;
	private String account;
	private String pass;
	private String name;
	
	public UserOperationData(){
		this(new JSONObject());
		this.uid=0;
		this.status=0;
	}
	public UserOperationData(JSONObject user){
		this.uid=user.optInt("uid");
		this.status=user.optInt("status");
		this.account=user.optString("account");
		this.pass=user.optString("pass");
		// The display name joins chName and enName as "chName(enName)"; optString yields "" for a
		// missing key, so the default constructor's empty JSON object gives "()".
		this.name=user.optString("chName")+"("+user.optString("enName")+")";
	}
	public void setUID(int id) {
		this.uid = id;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public void setPassWord(String pass){
		this.pass = pass;
	}
	
	public int getUID(){
		return this.uid;
	}
	public int getStatus(){
		return this.status;
	}
	public String getName(){
		return this.name;
	}
	public String getAccount(){
		return this.account;
	}
	public String getPassWord(){
		return this.pass;
	}
	

}
