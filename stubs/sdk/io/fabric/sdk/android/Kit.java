package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's Kit: a part that Fabric.with starts.
 */
public abstract class Kit {
	/**
	 * Fabric's own Kit has no onStart; it declares doInBackground, getIdentifier and getVersion.
	 */
	protected abstract void onStart(Context context);
}
