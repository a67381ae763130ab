package com.easemob.applib.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.domain.User;

import java.util.Map;

/**
 * Starts the IM SDK for the app and keeps the IM login (user and password) in the app's preferences.
 * The application creates the one instance; getInstance returns it.
 */
public abstract class HXSDKHelper {
	private static final String PREF_USERNAME = "hx_username";
	private static final String PREF_PASSWORD = "hx_password";
	private static HXSDKHelper me;

	protected Context appContext;
	private Map<String, User> contactList;

	protected HXSDKHelper() {
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public synchronized boolean onInit(Context context) {
		appContext = context;
		EMChat.getInstance().init(context);
		return true;
	}

	/** True while a user is signed in to the IM service. */
	public boolean isLogined() {
		return getHXId() != null && getPassword() != null;
	}

	public String getHXId() {
		return prefs().getString(PREF_USERNAME, null);
	}

	public void setHXId(String hxId) {
		prefs().edit().putString(PREF_USERNAME, hxId).commit();
	}

	public String getPassword() {
		return prefs().getString(PREF_PASSWORD, null);
	}

	public void setPassword(String password) {
		prefs().edit().putString(PREF_PASSWORD, password).commit();
	}

	public Map<String, User> getContactList() {
		return contactList;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}

	/** Logs out of the IM service and forgets the login. */
	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout();
		prefs().edit().remove(PREF_USERNAME).remove(PREF_PASSWORD).commit();
		contactList = null;
		if (callback != null) {
			callback.onSuccess();
		}
	}

	public void closeDb() {
		contactList = null;
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences("hxsdk", Context.MODE_PRIVATE);
	}
}
