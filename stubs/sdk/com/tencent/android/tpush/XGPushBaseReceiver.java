package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Tencent XG push's base receiver. It gets what the push service would deliver:
 * action FEEDBACK with "token" (a registration answer, extra "errCode") or with "clicked" (a tap on
 * a notification it showed), and action PUSH_MESSAGE with "content": a text message, or with
 * "notification" true a notification, shown here through the default builder.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final String PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	private static int shown;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (FEEDBACK.equals(intent.getAction()) && intent.hasExtra("token"))
			onRegisterResult(context, intent.getIntExtra("errCode", 0), new XGPushRegisterResult(intent.getStringExtra("token")));
		else if (FEEDBACK.equals(intent.getAction()) && intent.getBooleanExtra("clicked", false)) {
			try {
				XGPushManager.builder.contentIntent.send();
			} catch (PendingIntent.CanceledException e) {
			}
			onNotifactionClickedResult(context, new XGPushClickedResult());
		} else if (PUSH_MESSAGE.equals(intent.getAction()) && intent.getBooleanExtra("notification", false)) {
			Intent click = new Intent(FEEDBACK).setPackage(context.getPackageName()).putExtra("clicked", true);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("xg", shown++,
					XGPushManager.builder.build(context, intent.getStringExtra("content"), PendingIntent.getBroadcast(context, 0, click, 0)));
			onNotifactionShowedResult(context, new XGPushShowedResult());
		} else if (PUSH_MESSAGE.equals(intent.getAction()))
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content")));
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
