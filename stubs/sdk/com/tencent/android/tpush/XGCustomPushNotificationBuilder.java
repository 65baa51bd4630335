package com.tencent.android.tpush;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for Tencent XG push's custom notification builder: the look of the notifications that
 * push shows, and what a tap opens.
 */
public class XGCustomPushNotificationBuilder {
	PendingIntent contentIntent;
	private int layoutId, titleId, timeId, textId, iconId, iconDrawableId, smallIcon;
	private String title;

	public void setContentIntent(PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public void setLayoutTitleId(int titleId) {
		this.titleId = titleId;
	}

	public void setLayoutTimeId(int timeId) {
		this.timeId = timeId;
	}

	public void setLayoutTextId(int textId) {
		this.textId = textId;
	}

	public void setLayoutIconId(int iconId) {
		this.iconId = iconId;
	}

	public void setLayoutIconDrawableId(int iconDrawableId) {
		this.iconDrawableId = iconDrawableId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSmallIcon(int smallIcon) {
		this.smallIcon = smallIcon;
	}

	/** A notification of the text in this look; a tap sends the given intent. */
	Notification build(Context context, String text, PendingIntent tap) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
		rv.setTextViewText(titleId, title);
		rv.setTextViewText(textId, text);
		rv.setTextViewText(timeId, new SimpleDateFormat("HH:mm").format(new Date()));
		rv.setImageViewResource(iconId, iconDrawableId);
		Notification n = new NotificationCompat.Builder(context).setSmallIcon(smallIcon).setContentIntent(tap).setAutoCancel(true).build();
		n.contentView = rv;
		return n;
	}
}
