/*
 * Static wrappers around android.util.Log that put one of three fixed prefixes in front of every
 * tag, and drop each message while the shared DEBUG flag is false. The flag starts true.
 * isApkInDebug can overwrite it from the app's debuggable flag, so calling it early decides
 * whether later calls print.
 */
package dli.log;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class RTILog{

	private final static String API ="RTI-API-";
	private final static String TAG = "RTI-DEBUG_";
	private final static String TEST = "RTI-TEST-";
	/**
	 * Public and mutable; every method reads it at call time, so a change applies from the next
	 * call on.
	 */
	public static boolean DEBUG = true;

	/**
	 * Logs at error level under the API prefix, e.g. a("Foo", m) writes tag RTI-API-Foo.
	 */
	public static void a(String clsName, String msg) {
		if (DEBUG) {
			Log.e(API + clsName, msg);
		}
	}

	/**
	 * The Activity variants build the tag from the activity's simple class name, so act must not
	 * be null.
	 */
	public static void e(Activity act, String msg) {
		if (DEBUG) {
			Log.e(TAG + act.getClass().getSimpleName(), msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(TAG + tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.e(TAG + tag, msg, t);
		}
	}

	/**
	 * The t variants also log at error level, but under the test prefix.
	 */
	public static void t(Activity act, String msg) {
		if (DEBUG) {
			Log.e(TEST + act.getClass().getSimpleName(), msg);
		}
	}

	public static void t(String tag, String msg) {
		if (DEBUG) {
			Log.e(TEST + tag, msg);
		}
	}

	public static void t(String tag, String msg, Throwable t) {
		if (DEBUG) {
			Log.e(TEST + tag, msg, t);
		}
	}

	public static void d(Activity act, String msg) {
		if (DEBUG) {
			Log.d(TAG + act.getClass().getSimpleName(), msg);
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(TAG + tag, msg);
		}
	}

	public static void i(Activity act, String msg) {
		if (DEBUG) {
			Log.i(TAG + act.getClass().getSimpleName(), msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(TAG + tag, msg);
		}
	}

	public static void w(Activity act, String msg) {
		if (DEBUG) {
			Log.w(TAG + act.getClass().getSimpleName(), msg);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(TAG + tag, msg);
		}
	}

	public static void v(Activity act, String msg) {
		if (DEBUG) {
			Log.v(TAG + act.getClass().getSimpleName(), msg);
		}
	}

	public static void v(String tag, String msg) {
		if (DEBUG) {
			Log.v(TAG + tag, msg);
		}
	}

	/**
	 * Sets DEBUG from FLAG_DEBUGGABLE and returns it; if reading the application info throws,
	 * logging stays on. The result is logged with Log.e directly, so it appears even when DEBUG
	 * has just become false.
	 */
	public static boolean isApkInDebug(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			DEBUG = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			DEBUG = true;
		}
		Log.e("RTI_DEBUG", "Is Enable:" + DEBUG);
		return DEBUG;
	}
}
