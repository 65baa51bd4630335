/*
 * Describes one Drupal API call: a command name, an optional JSON body, an encrypt flag and
 * optional paging, plus a listener for the result or a timeout. DrupalApiActor reads these fields
 * to build the command and calls setResult or timeout when its task ends.
 */
package dli.actor.api.drupal;

import dli.actor.book.ActionRequest;
import dli.core.app.api.drupal.DrupalApiResult;

import org.json.JSONObject;

public class DrupalApiRequest extends ActionRequest {
	
	public interface ApiListener{
		public void onResult(DrupalApiResult result);
		public void onTimeout();
	}
	
	public static final int ACTION_DRUPAL_API_REQUEST = 0;
	private String apiCmd;
	private JSONObject data;
	/**
	 * Stays 0 in every constructor except the ones that take an encrypt argument.
	 */
	private int encrypt;
	private int pageSize;
	private int pageNo;
	private ApiListener listener;
	
	public DrupalApiRequest(String apiCmd){
		this.actionType = ACTION_DRUPAL_API_REQUEST;
		this.apiCmd = apiCmd;
		this.data = null;
		this.encrypt = 0;
	}
	
	public DrupalApiRequest(String apiCmd,JSONObject data){
		this.actionType = ACTION_DRUPAL_API_REQUEST;
		this.apiCmd = apiCmd;
		this.data = data;
		this.encrypt = 0;
	}
	
	public DrupalApiRequest(String apiCmd,JSONObject data,int encrypt){
		this.actionType = ACTION_DRUPAL_API_REQUEST;
		this.apiCmd = apiCmd;
		this.data = data;
		this.encrypt = encrypt;
	}
	
	/**
	 * The module argument is stored under the key service in the body, while the service argument
	 * becomes the command name; a failed put is only printed, which leaves the body partly filled.
	 */
	public DrupalApiRequest(String module,String service,
			String method,JSONObject params,int encrypt){
		JSONObject data = new JSONObject();
		try {
			data.put("service", module);
			data.put("action",method);
			data.put("param",params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		this.actionType = ACTION_DRUPAL_API_REQUEST;
		this.apiCmd = service;
		this.data = data;
		this.encrypt = encrypt;
	}
	
	public DrupalApiRequest(String module,String service,
			String method,JSONObject params){
		JSONObject data = new JSONObject();
		try {
			data.put("service", module);
			data.put("action",method);
			data.put("param",params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		this.actionType = ACTION_DRUPAL_API_REQUEST;
		this.apiCmd = service;
		this.data = data;
		this.encrypt = 0;
	}
	
	public String getApiCmd(){
		return this.apiCmd;
	}
	
	public JSONObject getData(){
		return this.data;
	}
	
	public int getEncrypt(){
		return this.encrypt;
	}
	
	public int getPageSize(){
		return this.pageSize;
	}
	
	public int getPageNo(){
		return this.pageNo;
	}
	
	/**
	 * Both values default to zero, and DrupalApiActor adds paging only when pageSize is above
	 * zero.
	 */
	public void setPager(int pageSize,int pageNo){
		this.pageSize = pageSize;
		this.pageNo = pageNo;
	}
	
	public void setApiListener(ApiListener apiListener){
		listener = apiListener;
	}
	
	/**
	 * With no listener set, a result or a timeout is dropped without notice.
	 */
	public void setResult(DrupalApiResult result){
		if(listener != null){
			listener.onResult(result);
		}
	}
	
	public void timeout(){
		if(listener != null){
			listener.onTimeout();
		}
	}
	
}
