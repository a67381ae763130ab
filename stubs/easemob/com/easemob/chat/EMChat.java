/*
 * Stand-in for the EaseMob IM SDK's EMChat (the SDK is not served here): init(Context) readies the
 * chat manager and, like the SDK's auto-login, signs in again the last user who did not log out.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat INSTANCE = new EMChat();

	public static EMChat getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		EMChatManager.getInstance().init(context.getApplicationContext());
	}
}
