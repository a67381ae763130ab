/*
 * Stand-in for Tencent XG push's XGPushManager (the push SDK is not served here). onPush is where a
 * push from the XG service comes in: runs and tests call it in the service's place.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {
	private static XGPushNotifactionCallback callback;
	private static boolean registered;

	public static void setNotifactionCallback(XGPushNotifactionCallback notifactionCallback) {
		callback = notifactionCallback;
	}

	public static void registerPush(Context context) {
		// Only a flag here; the XG SDK registers the device with its server.
		registered = true;
	}

	public static void unregisterPush(Context context) {
		registered = false;
	}

	/** A push arriving: nothing while unregistered, else handed to the app's callback, or shown as it is when none is set. */
	public static void onPush(Context context, String title, String content, String customContent) {
		if (!registered) {
			return;
		}
		XGNotifaction notifaction = new XGNotifaction(context, title, content, customContent);
		if (callback != null) {
			callback.handleNotify(notifaction);
		} else {
			notifaction.doNotify();
		}
	}
}
