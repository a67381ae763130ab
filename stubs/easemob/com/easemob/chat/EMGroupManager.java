/*
 * Stand-in for the EaseMob IM SDK's EMGroupManager (the SDK is not served here): the app has no group
 * chats, so there are no groups to load.
 */
package com.easemob.chat;

public class EMGroupManager {
	private static final EMGroupManager INSTANCE = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Does nothing here; the SDK reads the saved groups into memory.
	 */
	public void loadAllGroups() {
	}
}
