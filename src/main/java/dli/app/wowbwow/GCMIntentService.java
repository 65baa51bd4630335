/*
 * Receives push messages through the GCM client library, shows each one as a custom notification,
 * and passes the device's registration id on to the operation layer. onRegistered keeps the id and
 * registers this service with Singleton. When setOperationData later supplies an IOperationData,
 * the kept id is sent once in a PushMsgRequest and then cleared. onMessage builds a notification
 * whose custom view shows the app name, the message's "contentText" extra and the current time,
 * and opens HelloActivity when tapped.
 */
package dli.app.wowbwow;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import dli.actor.user.PushMsgRequest;
import dli.controller.IExcerpt;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;
import dli.ui.function.CommonFunction;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService implements IExcerpt {
	private IOperationData op;
	private String regId;
	private final String APP_ID = "android.SuperParent";
	private final String SERVICE_GCM = "gcm";
	private final String SERVICE_XG = "qqxg";
	/**
	 * Static, so ids keep rising across service instances in the same process; each message gets a
	 * new id and does not replace earlier notifications.
	 */
	private static int count = 0;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public GCMIntentService() {
	}

	public GCMIntentService(String... senderIds) {
		super(senderIds);
	}


	@Override
	protected void onRegistered(Context context, String regId) {
		GCMRegistrar.setRegisteredOnServer(context, true);
		// Held here because the request can only be sent once an IOperationData exists;
		// setOperationData sends it and clears it.
		this.regId = regId;
		// Registers this service with Singleton as an IExcerpt; the kept regId goes out only when
		// setOperationData is called after this.
		Singleton.addExcerpt(getApplicationContext(), this);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		GCMRegistrar.setRegisteredOnServer(context, false);

	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected String[] getSenderIds(Context context) {
		String[] ids = {context.getString(R.string.senderId)};
		return ids;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onMessage(Context context, Intent intent) {
		String contentTitle = getString(R.string.app_name);
		String contentText = intent.getStringExtra("contentText");
		int icon = R.drawable.ic_launcher;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent ni = new Intent(context, HelloActivity.class);
		ni.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with the same target intent each time, so every tap opens HelloActivity;
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top of its task instead of
		// stacking a new one.
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0, ni, 0);
		Notification noti = new NotificationCompat.Builder(context)
				.setContentIntent(pendIntent).setDefaults(0xffffffff)
				.setSmallIcon(icon).setAutoCancel(true).build();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String now = formatter.format(new Date());

		RemoteViews rv = new RemoteViews(this.getPackageName(),
				R.layout.notification);
		rv.setTextViewText(R.id.noti_title, contentTitle);
		rv.setTextViewText(R.id.noti_text, contentText);
		rv.setTextViewText(R.id.noti_time, now);
		rv.setImageViewResource(R.id.noti_image, icon);
		// The custom layout replaces the builder's standard content view, so the title, text, time
		// and icon come from the RemoteViews above.
		noti.contentView = rv;
		// Post-increment: the first message uses id 0, the next id 1, and so on.
		nm.notify(count++, noti);
		CommonFunction.updateShortcutBadge(context, false);
	}

	@Override
	public void setOperationData(IOperationData op) {
		this.op = op;
		if(regId != null) {
			// Sends app id, service "gcm" and regId. If op arrives before registration, regId is
			// null and nothing is sent. Clearing it afterwards stops later calls from sending it
			// again until onRegistered stores a new id.
			this.op.executeAction(new PushMsgRequest(0, this.APP_ID, this.SERVICE_GCM, this.regId));
			regId = null;
		}
	}
}
