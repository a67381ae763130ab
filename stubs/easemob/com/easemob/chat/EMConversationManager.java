/*
 * Stand-in for the EaseMob IM SDK's EMConversationManager (the SDK is not served here).
 */
package com.easemob.chat;

public class EMConversationManager {
	private static final EMConversationManager INSTANCE = new EMConversationManager();

	public static EMConversationManager getInstance() {
		return INSTANCE;
	}

	/** Forgets the conversations held in memory; loadAllConversations reads them back. */
	public void clear() {
		EMChatManager.getInstance().forgetConversations();
	}
}
