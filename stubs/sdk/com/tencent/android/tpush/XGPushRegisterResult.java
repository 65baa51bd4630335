package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG push's registration result: the device token.
 */
public class XGPushRegisterResult {
	/**
	 * Only the token is kept; the SDK's result also carries other registration fields.
	 */
	private String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
