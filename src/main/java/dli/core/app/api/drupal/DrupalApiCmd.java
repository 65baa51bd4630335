/*
 * Describes one request. The action and encryption mode are fixed at construction, while the
 * params and pager can be set later.
 */
package dli.core.app.api.drupal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API call: its action path, encryption mode, params and pager.
 */
public class DrupalApiCmd {
	private String action;
	private int encrypt;
	private JSONObject params;
	private int pageSize;
	private int pageNo;

	public DrupalApiCmd(String action, int encrypt) {
		this.action = action;
		this.encrypt = encrypt;
	}

	public String getAction() {
		return action;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	public void setArgs(String key, Object value) throws JSONException {
		// params starts null and the first setArgs creates it. setParams replaces the whole
		// object, dropping earlier args.
		if (params == null)
			params = new JSONObject();
		params.put(key, value);
	}

	public void setPager(int pageSize, int pageNo) {
		// Page size and page number stay 0 until this is called.
		this.pageSize = pageSize;
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}
}
