package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG push's operation callback (the XG SDK is not published where this
 * build can reach it).
 */
public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
