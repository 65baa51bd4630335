package dli.app.wowbwow;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import dli.app.EventListener;

/**
 * The host's part: on Android each registered receiver gets its own copy of a broadcast intent;
 * Robolectric hands one intent to all of them, and EventListener removes an extra from the one it
 * gets. This gives each EventListener its own copy; as on Android, one unregister ends all of a
 * receiver's registrations, and a second registration of a receiver with an equal filter (the same
 * actions) is ignored.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowCopyingContext extends ShadowContextImpl {
	private static final Map<BroadcastReceiver, BroadcastReceiver> copies = new HashMap<BroadcastReceiver, BroadcastReceiver>();

	@Implementation
	@Override
	protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
		// For an EventListener the registered receiver is its copy. Before the first registration
		// there is no copy, so the duplicate check is skipped.
		BroadcastReceiver registered = receiver instanceof EventListener ? copies.get(receiver) : receiver;
		// Filters are compared by their set of actions only, so a repeat with the same actions in
		// another order is still ignored.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (registered != null && w.broadcastReceiver == registered && actions(w.intentFilter).equals(actions(filter)))
				return null;
		if (!(receiver instanceof EventListener))
			return super.registerReceiver(receiver, filter);
		// One copy per receiver, reused by later registrations so that unregister finds it.
		BroadcastReceiver copying = copies.get(receiver);
		if (copying == null)
			copies.put(receiver, copying = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A new Intent on each delivery means the extra EventListener removes is gone
					// only from its own copy.
					receiver.onReceive(context, new Intent(intent));
				}
			});
		return super.registerReceiver(copying, filter);
	}

	private static Set<String> actions(IntentFilter filter) {
		Set<String> actions = new HashSet<String>();
		for (int i = 0; i < filter.countActions(); i++)
			actions.add(filter.getAction(i));
		return actions;
	}

	@Implementation
	@Override
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		// Dropping the copy makes a later registration create a fresh one.
		BroadcastReceiver copying = copies.remove(receiver);
		super.unregisterReceiver(copying == null ? receiver : copying);
	}
}
