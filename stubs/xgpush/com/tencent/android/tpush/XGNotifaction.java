/*
 * Stand-in for Tencent XG push's XGNotifaction (the push SDK is not served here): one push, which
 * doNotify() posts as an Android notification under its notify id.
 */
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class XGNotifaction {
	private final Context context;
	private final String title;
	private final String content;
	private final String customContent;
	private int notifyId;

	XGNotifaction(Context context, String title, String content, String customContent) {
		this.context = context;
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	public void doNotify() {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notifyId, notification);
	}

	@Override
	public String toString() {
		return "XGNotifaction [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
