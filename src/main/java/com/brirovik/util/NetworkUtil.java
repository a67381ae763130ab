/*
 * Reports whether the active network is connected, returning false when the service or an active
 * network is missing.
 */
package com.brirovik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 */
public class NetworkUtil {

	/**
	 * 描述：是否有可用的网络连接
	 */
	public static boolean isNetworkAvail(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
