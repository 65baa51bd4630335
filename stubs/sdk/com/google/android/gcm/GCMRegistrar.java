package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's GCMRegistrar (Google Cloud Messaging), which is not
 * published where this build can reach it. No device push service runs here: register() makes a
 * token on this machine and answers through the app's GCMIntentService, as GCM would.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/**
	 * Every device can register with the stand-in.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The app must declare the service that receives the registration.
	 */
	public static void checkManifest(Context context) {
		// Only the service is checked here; the GCM library also checks the permissions and the
		// receiver.
		if (context.getPackageManager().resolveService(serviceIntent(context), 0) == null)
			throw new IllegalStateException("No " + serviceIntent(context).getComponent().getClassName() + " in the manifest");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	/**
	 * The id is made once for this install; registering again answers with the same id, as GCM does.
	 */
	public static void register(Context context, String... senderIds) {
		String id = prefs(context).getString("device", UUID.randomUUID().toString());
		prefs(context).edit().putString("device", id).commit();
		context.startService(serviceIntent(context).setAction(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	private static Intent serviceIntent(Context context) {
		return new Intent().setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
