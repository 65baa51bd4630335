package com.tencent.android.tpush.service.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.android.tpush.XGIOperateCallback;

/**
 * Stand-in part of Tencent XG push: a registration answer waiting to be delivered on the main
 * thread (by TaskRunnable).
 */
public class b {
	final Context d;
	final String b;
	final XGIOperateCallback c;

	public b(Context context, String token, XGIOperateCallback callback) {
		d = context;
		b = token;
		c = callback;
	}

	public void post() {
		new Handler(Looper.getMainLooper()).post(new TaskRunnable(this));
	}
}
