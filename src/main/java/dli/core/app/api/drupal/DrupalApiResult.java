/*
 * Sends a POST to a service path and wraps the reply in a result object. parse builds a client
 * from the service's HTTP parameters and posts the entity. On status 200 it reads the body as
 * JSON, replacing "result" with the output of Cipher.decrypt under the client key when an
 * "encrypt" key is present, and passes the object to the JSON constructor. Other statuses, JSON
 * errors and exceptions produce a failed result with a message and raw data. Typed getters read
 * the "result" key, falling back to -1, false or null.
 */
package dli.core.app.api.drupal;

import dli.core.app.api.Cipher;
import dli.log.RTILog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrupalApiResult {
	
	private boolean success;
	/**
	 * The paging fields stay zero or false unless the reply carries a "pager" object.
	 */
	private int pageSize;
	private int pageNo;
	private int pageMax;
	private int count;
	private boolean pageMore;
	
	/**
	 * Holds the whole reply. It is null when the failure constructor is used, and the getters test
	 * it to choose between the reply and data.
	 */
	private JSONObject result;
	
	private String messages;
	private Object data;	
	private String access_token;
	private JSONObject extra;
		
	// = Static -: Parse HttpEntity to DrupalApiResult =
	public static DrupalApiResult parse(DrupalService service, String path, HttpEntity entity) {
		// If an exception escapes before these are set, the failed result has null data and an
		// empty message.
		Object data = null;
		String msg = "";
		
	    try {  	
	        // A new client is made on each call, reusing only the parameters of the service's
	        // client.
	        HttpClient clinet = new DefaultHttpClient(service.getHttpClient().getParams());
	        
	        HttpPost post = new HttpPost(path);
	        
	        // - Set Params
	        post.setEntity(entity);

	        // - Send POST
	        HttpResponse rp = clinet.execute(post);
	 
	        // - Get Response Data
	        int httpStauts = rp.getStatusLine().getStatusCode();  	
	        if(httpStauts == 200) {	
	            String str = EntityUtils.toString(rp.getEntity());
	            	            
	            try {
					// -: Parse to JSONObject & Decrypt
	            	JSONObject jobj = new JSONObject(str);
					// == Data encrypted
					if (jobj.has("encrypt"))
						jobj.put("result", 
								Cipher.decrypt(jobj.getString("result"), service.getClient().getKey()));	            	
	            	return new DrupalApiResult(jobj);
	            }
	            catch (JSONException je) {
					je.printStackTrace();
					msg = je.getMessage();
					// A body that cannot be parsed, or that lacks a boolean "success", is kept as
					// data so the caller can still see it.
					data = str;
		        }
	        }
	        else {
	            data = "HTTP ERROR";
	            
	            switch (httpStauts) {
				case 403:
					msg = "拒絕存取";
					break;
				// 404 has no break, so it shares the 500 message, giving for example "[404]" as
				// the suffix.
				case 404:
			        //伺服器error
				case 500:
					msg = "連線失敗 [" + httpStauts + "]";
			        break;
				case 503:
					// For 503 the server's own response body becomes the message.
					msg = EntityUtils.toString(rp.getEntity());
					break;
				default :
			        msg = rp.getStatusLine().toString();
					//服務器無法回應
					break;
				}	           
	        }
	
	    } catch (Exception e) {
	        e.printStackTrace();
	    }		
		
		return new DrupalApiResult(false, data, msg);
	}
		
	public DrupalApiResult(boolean success, Object data, String messages) {
		this.success = success;
		this.data = data;
		this.messages = messages;
	}
	
	public DrupalApiResult(JSONObject result) throws JSONException {
		this.success = result.getBoolean("success");		
		this.result = result;
		
		//====================================分頁處理
		RTILog.e("DrupalApiResult", result.toString());
		JSONObject pager = result.optJSONObject("pager");
		if(pager!=null){
			RTILog.e("DrupalApiPager", pager.toString());
			pageSize = pager.optInt("pageSize");
			pageNo = pager.optInt("pageNo");
			pageMax = pager.optInt("pageMax");
			count = pager.optInt("count");
			pageMore = pager.optBoolean("pageMore");
		}
		
		// Messages are appended in the order status, warning, error. Each is followed by a newline
		// except the error.
		this.messages = "";		
		// -: 通知
		if (result.has("status"))
			this.messages += "[通知] " + result.getString("status") + "\n";
		// -: 警告
		if (result.has("warning"))
			this.messages += "[警告] " + result.getString("warning") + "\n";
		// -: 錯誤
		if (result.has("error"))
			this.messages += "[錯誤] " + result.getString("error");
		RTILog.e("DrupalApiResult","Messages:"+this.messages);

		// The token is an empty string when the key is absent. Only the failure constructor leaves
		// it null.
		this.access_token = "";
		if (result.has("access_token"))
			this.access_token += result.getString("access_token");
		
		//context extra data
		if(result.has("extra"))
			extra = result.optJSONObject("extra");
	}
	
	public boolean isSuccess() {
		return success;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageMax() {
		return pageMax;
	}

	public int getCount() {
		return count;
	}

	public boolean isPageMore() {
		return pageMore;
	}

	public String getMessages() {
		return messages;
	}	

	public String getAccessToken() {
		return access_token;
	}

	public Object getData() {
		return data;
	}
	
	public JSONObject getExtra(){
		return extra;
	}
	
	/**
	 * Throws JSONException if "result" is missing or is not an object.
	 */
	public JSONObject getJsonObject() throws JSONException {
		return result.getJSONObject("result");
	}
	
	public JSONArray getJsonArray() throws JSONException {
		return result.getJSONArray("result");
	}
	
	/**
	 * With a reply, this returns "result", or null if that key is absent. Otherwise it returns
	 * data's text, for example "HTTP ERROR" after a non-200 status.
	 */
	public String getString() {
		String temp = null;
		if (result!=null) {
			try {
				temp = result.getString("result");
			} catch (JSONException e) {
				
			}
		}
		else {
			if (data!=null)
				temp = data.toString();
		}
		return temp;
	}
	
	/**
	 * Returns -1 both for a missing or non-numeric result and for a real -1, so the two cannot be
	 * told apart.
	 */
	public int getInt() {
		if (result!=null) {
			try {
				return result.getInt("result");
			} catch (JSONException e) {
			}
		}
		return -1;
	}
	
	public double getDouble() {
		if (result!=null) {
			try {
				return result.getDouble("result");
			} catch (JSONException e) {
			}
		}
		return -1;
	}
	
	public boolean getBoolean() {
		if (result!=null) {
			try {
				return result.getBoolean("result");
			} catch (JSONException e) {
			}
		}
		return false;
	}
	
	public long getLong() {
		if (result!=null) {
			try {
				return result.getLong("result");
			} catch (JSONException e) {
			}
		}
		return -1;
	}

}
