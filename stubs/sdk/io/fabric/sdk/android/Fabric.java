package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not published where this build can reach it): starts the kits given.
 */
public class Fabric {
	/**
	 * Kits start at once on this thread on every call and a new Fabric is returned each time;
	 * Fabric itself keeps one instance and starts kits once, in the background.
	 */
	public static Fabric with(Context context, Kit... kits) {
		for (Kit kit : kits)
			kit.onStart(context.getApplicationContext());
		return new Fabric();
	}
}
