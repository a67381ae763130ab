/*
 * Holds process-wide chat state for the app. onCreate installs the crash handler, a cached thread
 * pool, the chat SDK helper and a receiver for the chat SDK's new-message broadcast; in the main
 * process only, it also hooks the push library's notification callback. Each message broadcast
 * goes to NewMessageBroadcastReceiver, which checks the sender against currentChatTo and the
 * isNotificationOn switch before notifyNewMessage posts a short foreground alert. Other code
 * reaches this object through getInstance and the static hxSDKHelper, to which the credential and
 * contact accessors delegate. getInstance returns null until onCreate has run.
 */
package com.brirovik.application;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.domain.User;
import com.easemob.util.EasyUtils;
import com.qq.xgdemo.common.NotificationService;
import com.brirovik.doctor.activity.ChatActivity;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {

	public static String currentUserNick = "";
	/**
	 * Starts false, so no new-message alert is posted until setNotificationOn is called;
	 * AccountActivity's logout turns it off again.
	 */
	private Boolean isNotificationOn=false;
	/**
	 * Created when the class loads, so every delegating accessor below shares this one helper even
	 * before onCreate calls onInit on it.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
	public static Context applicationContext;
	private ExecutorService es;
	private static MyApplication instance;
	private String currentChatTo;
	private NewMessageBroadcastReceiver newMessageReceiver;
	private String relogin;
	public final String PREF_USERNAME = "username";
	NotificationManager notificationManager;
	/**
	 * Bound to the looper of the thread that builds the application, the main thread. Message 1
	 * removes notification 11, and notifyNewMessage sends it 1500 ms after posting, so each alert
	 * disappears about 1.5 seconds after it is shown.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				notificationManager.cancel(11);
				break;
			}
		}
		
	};

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		instance=this;
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this.getApplicationContext());
		// 发送以前没发送的报告(可选)
		crashHandler.sendPreviousReportsToServer();
		es = Executors.newCachedThreadPool();
		
		// An empty string rather than null, so the receiver's from.equals(currentChatTo) check
		// starts out with no chat counted as open.
		setCurrentChatTo("");
		
		applicationContext = this;
		instance = this;
	
		newMessageReceiver = new NewMessageBroadcastReceiver();
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 

		hxSDKHelper.onInit(applicationContext);
		
		String newMessageBroadcastAction = null;
		try{
			newMessageBroadcastAction = EMChatManager.getInstance().getNewMessageBroadcastAction();
		}catch(Exception e){
			e.printStackTrace();
		}
		// If the chat manager throws or returns no action, a fixed placeholder keeps the
		// IntentFilter action non-null, and the receiver is registered either way.
		if(newMessageBroadcastAction == null)
			newMessageBroadcastAction = "NewMessageBroadcastAction=null";

		IntentFilter intentFilter = new IntentFilter(newMessageBroadcastAction);
		// For ordered broadcasts, receivers with a higher priority get the intent first; 5 places
		// this receiver among other receivers of the same action.
		intentFilter.setPriority(5);
		registerReceiver(newMessageReceiver, intentFilter);
					// Application.onCreate runs again in every process of the app, so the push
					// callback is installed only in the main one.
					if(isMainProcess()){
					XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {

						@Override
						public void handleNotify(XGNotifaction xGNotifaction) {
							Log.e("test","处理信鸽通知："+xGNotifaction);
							// 获取标签、内容、自定义内容
							String title = xGNotifaction.getTitle();
							String content = xGNotifaction.getContent();
							String customContent = xGNotifaction.getCustomContent();
							// Every push notification is shown under this one fixed id, so a newer
							// notification replaces the one still showing. Each is then also saved
							// through NotificationService.
							xGNotifaction.setNotifyId(9527);
							xGNotifaction.doNotify();
							NotificationService.getInstance(applicationContext).save(title, content, customContent);
						}
					});
					}

	}
	/**
	 * Looks for this process's pid in the running-process list and requires that entry's name to
	 * equal the package name, which is the main process's default name; returns false if no entry
	 * matches.
	 */
	public boolean isMainProcess() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onTerminate() {
		hxSDKHelper.closeDb();
		unregisterReceiver(newMessageReceiver);
		super.onTerminate();
	}

	
	public String getCurrentChatTo() {
		return currentChatTo;
	}

	public void setCurrentChatTo(String currentChatTo) {
		this.currentChatTo = currentChatTo;
	}
	
	public void setNotificationOn(){
		isNotificationOn=true;
	}
	
	public void setNotificationOff(){
		isNotificationOn=false;
	}
	
		
	public String getRelogin() {
		return relogin;
	}

	public void setRelogin(String relogin) {
		this.relogin = relogin;
	}

	/**
	 * Uses the pool created in onCreate. A cached pool starts threads on demand and reuses idle
	 * ones, so tasks submitted here run without a fixed limit.
	 */
	public void executorSubmit(Runnable body) {
		es.submit(body);
	}
	
	public Map<String, User> getContactList() {
		return hxSDKHelper.getContactList();
	}

	public void setContactList(Map<String, User> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	public String getUserName(){
		return hxSDKHelper.getHXId();
	}

	public String getPassword(){
		return hxSDKHelper.getPassword();
	}

	public void setUserName(String username){
		hxSDKHelper.setHXId(username);
	}

	public void setPassword(String pwd){
		hxSDKHelper.setPassword(pwd);
	}

	public void logout(final EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}


	/**
	 * Alerts only while the app is in the foreground. Id 11 is shared with the handler's cancel,
	 * and request code 11 with FLAG_ONE_SHOT makes the tap intent usable only once;
	 * FLAG_UPDATE_CURRENT gives it the latest sender.
	 */
	protected void notifyNewMessage(EMMessage message) {
		if (EasyUtils.isAppRunningForeground(this)) {
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(this.getApplicationInfo().icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
	         // The ticker text comes from the helper's notify listener for this message.
	         mBuilder.setTicker(hxSDKHelper.myMessageNotifyListener.onNewMessageNotify(message));
	        Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("userId",message.getFrom());
	        Log.e("从MyApplication中发通知",message.getFrom());
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pendingIntent = PendingIntent.getActivity(this,11, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	        mBuilder.setContentIntent(pendingIntent);
	        Notification notification = mBuilder.getNotification();
	        // Assigning flags replaces any flags set by the builder with auto-cancel alone; the
	        // two defaults lines then add sound and vibration.
	        notification.flags=Notification.FLAG_AUTO_CANCEL;
	        notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notificationManager.notify(11,notification);
			handler.sendEmptyMessageDelayed(1, 1500);
		}
		
	}
	
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			String  msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);

			// No alert is posted for a broadcast without a sender, or from the user whose chat is
			// currently open (currentChatTo).
			if(from != null && !from.equals(currentChatTo)) {
				//如果设置的不是不接受通知则发通知
				if (isNotificationOn) {
					notifyNewMessage(message);

				}
			}
		}
	}
	
}
