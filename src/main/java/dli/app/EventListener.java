/*
 * A base receiver that passes on only intents whose action equals getListen(). It reads the int
 * extra eventType (-1 if absent), removes it, and hands the remaining extras to onEvent.
 */
package dli.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dli.log.RTILog;

public abstract class EventListener extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		RTILog.d("MVC", "EventListener onReceive: " + intent.toString());

		if (onListen(intent.getAction())) {
			int eventType = intent.getIntExtra("eventType", -1);
			intent.removeExtra("eventType");
			this.onEvent(eventType, intent.getExtras());
		}
	}

	private boolean onListen(String action) {

		return action.equals(getListen());
	}

	protected abstract void onEvent(int eventType, Bundle bundle);

	public abstract String getListen();

}
