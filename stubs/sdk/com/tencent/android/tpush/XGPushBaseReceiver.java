package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Tencent XG push's base receiver. Only registration answers arrive here (action
 * FEEDBACK, extras "errCode" and "token"); without a push service no message comes.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (FEEDBACK.equals(intent.getAction()))
			onRegisterResult(context, intent.getIntExtra("errCode", 0), new XGPushRegisterResult(intent.getStringExtra("token")));
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
