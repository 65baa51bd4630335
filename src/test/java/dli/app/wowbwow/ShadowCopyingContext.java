package dli.app.wowbwow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import dli.app.EventListener;

/**
 * The host's part: on Android each registered receiver gets its own copy of a broadcast intent;
 * Robolectric hands one intent to all of them, and EventListener removes an extra from the one it
 * gets. This gives each EventListener its own copy; as on Android, one unregister ends all of a
 * receiver's registrations.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowCopyingContext extends ShadowContextImpl {
	private static final Map<BroadcastReceiver, BroadcastReceiver> copies = new HashMap<BroadcastReceiver, BroadcastReceiver>();

	@Implementation
	@Override
	protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
		if (!(receiver instanceof EventListener))
			return super.registerReceiver(receiver, filter);
		BroadcastReceiver copying = copies.get(receiver);
		if (copying == null)
			copies.put(receiver, copying = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					receiver.onReceive(context, new Intent(intent));
				}
			});
		return super.registerReceiver(copying, filter);
	}

	@Implementation
	@Override
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver copying = copies.remove(receiver);
		super.unregisterReceiver(copying == null ? receiver : copying);
	}
}
