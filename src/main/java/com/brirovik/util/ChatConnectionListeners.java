package com.brirovik.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brirovik.application.MyApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;

/**
 * 主要用来监听聊天服务器连接超时，断线等事件，并提供重连操作
 *
 */
public class ChatConnectionListeners implements ConnectionListener{
	
	private Timer tExit;
	private int logintime=3000;
	
	/**
	 * 连接断开
	 */
	@Override
	public void connectionClosed() {
		Log.e("ChatConnectionListener","连接已关闭，尝试重新连接");
		// The closed broadcast is sent both before and after the connection is torn down.
		notifyXmppConnectionClosed();
		ChatConnections.getInstance().closeConnection();
		notifyXmppConnectionClosed();
		// Retries login after logintime milliseconds (3000, so 3 seconds).
		tExit = new Timer();
		tExit.schedule(new timetask(),logintime);
	}
	
	/**
	 * 连接关闭异常
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		Log.e("ChatConnectionListener","连接关闭异常:"+e.getMessage());
		// A conflict stream error means the account logged in somewhere else, so no reconnect is
		// attempted.
		boolean error="stream:error (conflict)".equals(e.getMessage());  //判断是否异地登陆
		if(!error){			
			ChatConnections.getInstance().logoutConnection();
			tExit = new Timer();
			tExit.schedule(new timetask(),logintime);
		}
	}
	
	/**
	 * Each failed attempt schedules another run on the same timer, so retries repeat every 3
	 * seconds until login succeeds.
	 */
	class timetask extends TimerTask{
		@Override
		public void run() {
			try {
				ChatConnections.getInstance().setLoginSuccess("N");
				if(!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
					Log.e("ChatConnectionListener","网络连接异常");
					tExit.schedule(new timetask(),logintime);
				}else{
					notifyXmppConnecting();
					SharedPreferences sharedata = SharePrefUtil.getInstance();
					String username=sharedata.getString("loginname","");
					String loginPassword=sharedata.getString("loginpassword","");
					// The relogin flag is cleared before the attempt and set to "Y" only on
					// success.
					ChatConnections.getInstance().setRelogin("");
					// Missing preferences come back as "", not null, so empty credentials still
					// reach login.
					if(username!=null&&loginPassword!=null){
						Log.e("ChatConnectionListener","开始登录");
						if(ChatConnections.getInstance().login(username,loginPassword)){
							Log.e("ChatConnectionListener","登录成功");
							ChatConnections.getInstance().setRelogin("Y");
							ChatConnections.getInstance().setLoginSuccess("Y");
							notifyXmppLoginSuccess();
							ChatConnections.getInstance().setClosedJustNow(null);
						}else{
							Log.e("ChatConnectionListener","登陆失败，尝试重新登录");
							tExit.schedule(new timetask(),logintime);
						}
					}					
				}
			} catch (Exception e) {
				Log.e("ChatConnectionListener", e.toString());
				// The server reporting an existing login counts as success.
				if (e.toString().indexOf("Already logged in to server") >= 0){
					ChatConnections.getInstance().setLoginSuccess("Y");
					ChatConnections.getInstance().setRelogin("Y");
					notifyXmppLoginSuccess();
					ChatConnections.getInstance().setClosedJustNow(null);
				} else {
					ChatConnections.getInstance().logoutConnection();
					Log.e("ChatConnectionListener","登陆失败，尝试重新登录："+e.getMessage());
			        tExit.schedule(new timetask(),logintime);
				}
			}
		}
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}

	@Override
	public void reconnectionSuccessful() {
	}
	
	/**
	 * 描述：发送xmpp服务器登陆成功的广播.
	 */
	private void notifyXmppLoginSuccess() {
		Log.e("ChatConnection","发送登陆成功广播");
		Intent intent = new Intent("xmpp.login.successDoctor");
		intent.putExtra("xmpp.login.result", "success");
		MyApplication.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * 描述：发送xmpp服务器登陆中的广播.
	 */
	private void notifyXmppConnecting() {
		Log.e("ChatConnection","发送登陆中广播");
		Intent intent = new Intent("xmpp.connectingDoctor");
		intent.putExtra("xmpp.login.result", "success");
		MyApplication.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * 发送断开聊天服务器广播
	 */
	private void notifyXmppConnectionClosed() {
		Log.e("ChatConnection","发送聊天服务器断开广播");
		Intent intent = new Intent("xmpp.connection.closedDoctor");
		intent.putExtra("xmpp.login.result", "closed");
		MyApplication.getInstance().sendBroadcast(intent);
	}

}
