/*
 * Stand-in for Tencent XG push's XGPushNotifactionCallback (the push SDK is not served here).
 */
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {
	void handleNotify(XGNotifaction notifaction);
}
