/*
 * Installs a singleton as the default handler for uncaught exceptions. On a crash it turns the
 * stack trace into text, stores and logs it, and starts CrashMsgActivity with it in a new, cleared
 * task. It then kills its own process. init must run before any crash so that a context is
 * available to start the activity.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches any exception no thread handled: keeps its stack trace in
 * CaughtExceptionApplication.EXCEPTION, opens CrashMsgActivity with it in the "ex" extra and ends
 * the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Context context;

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		CaughtExceptionApplication.EXCEPTION = trace.toString();
		Log.e("CrashHandler", CaughtExceptionApplication.EXCEPTION);
		Intent intent = new Intent(context, CrashMsgActivity.class);
		intent.putExtra("ex", CaughtExceptionApplication.EXCEPTION);
		// NEW_TASK allows the start from a context that is not an activity. CLEAR_TASK drops the
		// existing task's activities.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		// The process is killed right after the start request, so the crashed state does not go on
		// running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
