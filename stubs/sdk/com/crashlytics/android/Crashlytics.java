package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics, which sends crash reports to its servers. Without a network the
 * report of an uncaught exception goes to the log, then the crash goes on as before.
 */
public class Crashlytics extends Kit {
	@Override
	protected void onStart(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e("Crashlytics", "Crash in " + thread.getName(), e);
				if (previous != null)
					previous.uncaughtException(thread, e);
			}
		});
	}
}
