package com.tencent.android.tpush.service.b;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushBaseReceiver;

/**
 * Stand-in part of Tencent XG push: delivers a registration answer to the callback and to the
 * app's XGPushBaseReceiver.
 */
class a {
	static void access$4900(Context context, String token, XGIOperateCallback callback) {
		if (callback != null)
			callback.onSuccess(token, 0);
		context.sendBroadcast(new Intent(XGPushBaseReceiver.FEEDBACK).setPackage(context.getPackageName())
				.putExtra("errCode", 0).putExtra("token", token));
	}
}
