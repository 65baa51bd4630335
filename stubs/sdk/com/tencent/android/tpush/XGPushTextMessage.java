package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG push's text message.
 */
public class XGPushTextMessage {
	/**
	 * Content only; the SDK's message also has a title and custom content.
	 */
	private String content;

	public XGPushTextMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
