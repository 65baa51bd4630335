/*
 * Receives callbacks from the XG push library and, for a text message, posts a system notification
 * built on a custom layout that shows the app name, the message content and the current time.
 * Tapping the notification opens HelloActivity. Both the text-message callback and the
 * notification-shown callback then call CommonFunction.updateShortcutBadge. The register,
 * unregister, tag and click callbacks only log. A static counter gives each posted notification
 * its own id, so new messages are added beside earlier ones rather than replacing them.
 */
package dli.app.push.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import dli.app.wowbwow.HelloActivity;
import dli.app.wowbwow.R;
import dli.log.RTILog;
import dli.model.operationdata.IOperationData;
import dli.ui.function.CommonFunction;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XGPushService extends XGPushBaseReceiver {

	private IOperationData op;
	private final String APP_ID = "android.SuperParent";
	private final String SERVICE_GCM = "gcm";
	private final String SERVICE_XG = "qqxg";

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		RTILog.t("XGPush", "onRegisterResult");
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		RTILog.t("XGPush", "onUnregisterResult");
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		RTILog.t("XGPush", "onSetTagResult");
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		RTILog.t("XGPush", "onDeleteTagResult");
	}

	@Override
	public void onTextMessage(Context context,
			XGPushTextMessage xgPushTextMessage) {
		RTILog.t("XGPush", "onTextMessage");

		// Set Icon & Content
		String contentTitle = context.getString(R.string.app_name);
		String contentText = xgPushTextMessage.getContent();

		int icon = R.drawable.ic_launcher;

		// Show Icon & Content
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent ni = new Intent(context, HelloActivity.class);
		// NEW_TASK is required because the activity is started from a receiver context rather than
		// an activity. CLEAR_TOP with SINGLE_TOP reuses an existing HelloActivity instead of
		// stacking a new one.
		ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendIntent = PendingIntent.getActivity(context, 0, ni, 0);

		// DEFAULT_ALL turns on the default sound, vibration and lights. Auto-cancel removes the
		// notification once it is tapped. No title or text is set here because the custom content
		// view below supplies them.
		Notification noti = new NotificationCompat.Builder(context)
				.setContentIntent(pendIntent).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(icon)
				.setAutoCancel(true).build();

		// Gives a 24-hour clock time for the layout, for example 21:05.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String now = formatter.format(new Date());

		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		rv.setTextViewText(R.id.noti_title, contentTitle);
		rv.setTextViewText(R.id.noti_text, contentText);
		rv.setTextViewText(R.id.noti_time, now);
		rv.setImageViewResource(R.id.noti_image, icon);

		// Replacing contentView makes the system draw the notification from this RemoteViews
		// layout.
		noti.contentView = rv;

		// Post-increment, so the first notification gets id 0, the next gets 1, and so on.
		// Distinct ids keep older notifications on screen.
		nm.notify(count++, noti);

		CommonFunction.updateShortcutBadge(context,false);
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult xgPushClickedResult) {
		RTILog.t("XGPush", "onNotifactionClickedResult");
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult xgPushShowedResult) {
		RTILog.t("XGPush", "onNotifactionShowedResult");
		CommonFunction.updateShortcutBadge(context,false);
	}

	/**
	 * Static, so the counter is shared by every receiver instance in the process and starts again
	 * at 0 when the process restarts.
	 */
	private static int count = 0;
}
