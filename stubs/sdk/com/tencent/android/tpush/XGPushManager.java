package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.service.b.b;

/**
 * Stand-in for Tencent XG push's XGPushManager. Registration answers with the token of
 * XGPushConfig: to the callback given, and to the app's XGPushBaseReceiver.
 */
public class XGPushManager {
	static XGCustomPushNotificationBuilder builder;

	public static void registerPush(Context context) {
		registerPush(context, null);
	}

	public static void registerPush(Context context, XGIOperateCallback callback) {
		String token = XGPushConfig.getToken(context);
		if (XGPushConfig.debug)
			Log.d("XGPush", "register " + token);
		new b(context.getApplicationContext(), token, callback).post();
	}

	public static void setDefaultNotificationBuilder(Context context, XGCustomPushNotificationBuilder builder) {
		XGPushManager.builder = builder;
	}
}
