package com.tencent.android.tpush;

import android.app.PendingIntent;

/**
 * Stand-in for Tencent XG push's custom notification builder: the look of push notifications.
 */
public class XGCustomPushNotificationBuilder {
	private PendingIntent contentIntent;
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
}
