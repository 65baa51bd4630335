/*
 * Builds and sends one form POST and turns the reply into a DrupalApiResult. The form carries the
 * client name, the language, optional paging, the command's params in plain or encrypted form by
 * the command's encrypt mode, and the stored access token. A 200 reply is parsed as JSON and
 * decrypted where marked. Any other status or any exception yields a failure result with a message
 * from the context's string resources.
 */
package dli.core.app.api.drupal;

import dli.core.app.api.Cipher;
import dli.log.RTILog;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dli.R;

public class DrupalApi {

	private DrupalService service;
	private DrupalApiCmd command;
	private HttpPost post;
	private String msg;
	private String path;

	// = Constructor =
	public DrupalApi(DrupalService service, DrupalApiCmd cmd) {
		this.service = service;
		this.command = cmd;
		msg = "";
		
		// Plain concatenation, so the host must end with a slash: host "h/" and action "list" give
		// "h/api/list".
		path = this.service.getHost() + "api/" + this.command.getAction();
	}

	// = Send API =
	public DrupalApiResult send() {
		Object data = null;
		DrupalApiResult result = null;
		
		try {
			data = "";
			post = new HttpPost(path);
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			
			// >- Start Params
			// == Client
			String client = service.getClient().getName();
			args.add(new BasicNameValuePair("client", client));
			
			// == Language
			String lang = DrupalService.getLang();
			args.add(new BasicNameValuePair("lang", lang));
			
			// == Pager
			if (command.getPageSize() > 0) {
				// 傳送分頁數與目標頁
				String pageSize = Integer.toString(command.getPageSize());
				args.add(new BasicNameValuePair("pageSize", pageSize));
				String pageNo = Integer.toString(command.getPageNo());
				args.add(new BasicNameValuePair("pageNo", pageNo));
			}
			
			// == Params
			JSONObject param = command.getParams();
			// -: Params Encryption
			switch (command.getEncrypt()) {
				// 1.僅加密用戶核對碼
				case 1: {
					// 加密時傳送param
					if (param!=null) {
						String result2 = param.toString();
						args.add(new BasicNameValuePair("param", result2));
					}
					
					// 加密資訊token
					Map<String, Object> token = new HashMap<String, Object>();
					// The token holds the pass and the current time in milliseconds, encrypted
					// with the client key, while param is sent in plain form.
					token.put("pass", service.getClient().getPass());
					token.put("timestamp", System.currentTimeMillis());					
					String result1 = Cipher.encrypt(token, service.getClient().getKey());
					args.add(new BasicNameValuePair("token", result1));
					break;
				}
				// 2.加密所有內容
				case 2: {
					Map<String, Object> pack = new HashMap<String, Object>();
					pack.put("pass", service.getClient().getPass());
					pack.put("timestamp", System.currentTimeMillis());
					// Here param goes only inside the encrypted pack, not as a separate field.
					pack.put("param", param);
					
					String packed = Cipher.encrypt(pack, service.getClient().getKey());
					args.add(new BasicNameValuePair("pack", packed));
					break;
				}
				// 0.不加密
				default : {
					if (param!=null) {
						String paramString = param.toString();
						args.add(new BasicNameValuePair("param", paramString));
					}									
					break;
				}
			}
			// </-
			
			// access_token
			if (service.getAccessToken() != null) {
				String access_token = service.getAccessToken();
				args.add(new BasicNameValuePair("access_token", access_token));
			}
			// </- End Params

			// - Send POST
			RTILog.t("post_args", args.toString());
			post.setEntity(new UrlEncodedFormEntity(args, "UTF-8"));
			HttpResponse rp = service.getHttpClient().execute(post);

			// - Check Response Status is 200 (OK)
			int httpStauts = rp.getStatusLine().getStatusCode();
			RTILog.e("trace", "http " + httpStauts);
			if(httpStauts == 200) {
				// - Get Response Data
				HttpEntity resEntity = rp.getEntity();
				String str = EntityUtils.toString(resEntity);
				
				RTILog.t("trace1", str);
				
				try {
					// -: Parse to JSONObject & Decrypt
					JSONObject jobj = new JSONObject(str);
					// == Data encrypted
					if (jobj.has("encrypt")) {
						// The result field is replaced by the decrypted JSON object, or by null if
						// that text does not parse.
						jobj.put("result", 
								Cipher.decrypt(jobj.getString("result"), service.getClient().getKey()));
					}
					// == Extra Json Format
					if (jobj.has("extra")) {
						// getJSONObject throws if extra is not an object, which sends the reply to
						// the catch below with the raw text as data.
						jobj.put("extra", 
								jobj.getJSONObject("extra"));
					}
					result = new DrupalApiResult(jobj);
				}
				catch (JSONException je) {
					je.printStackTrace();
					msg = je.getMessage();
					data = str;
				}
			}
			else {				
				// - Get Response Data
				HttpEntity resEntity = rp.getEntity();
				String str = EntityUtils.toString(resEntity);
				
				RTILog.e("trace2", str);
				
				// The msg text depends on the status: 403 has its own message, 404 and 500 a
				// message with the code, 503 the response body, and anything else the status line.
				data = "HTTP ERROR";
				switch (httpStauts) {
				case 403:
					msg = service.getContext().getString(R.string.err_http_403);
					break;
				case 404:
				case 500:
					msg = service.getContext().getString(
							R.string.err_http_error, httpStauts);
					break;
				case 503:
					msg = str;
					break;
				default:
					msg = rp.getStatusLine().toString();
					//服務器無法回應
					break;
				}
			}
		}
		catch (UnknownHostException e) {
			// 無法連接域名
			msg = service.getContext().getString(R.string.err_host_unavailable);
			data = e;

		} catch (Exception e) {
			//其它無法連線時
			msg = service.getContext().getString(R.string.err_connect_error);
			data = e;
		}
		
		// 網路連線出錯或解析jSON非JOSN格式資料
		if (result == null) {
			// result is still null after an exception, a non-200 status or unparsable JSON, so
			// each returns a failure carrying data and msg.
			result = new DrupalApiResult(false, data, msg);
		}		
		return result;
	}

	// = Cancel API Send =
	public void cancel() {
		if (post != null) {
			post.abort();
			msg = service.getContext().getString(R.string.abort);
		}
	}

}
