/*
 * Reads the device's own line number through the telephony service, returning null when permission
 * is denied.
 */
package com.brirovik.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡信息
 */
public class SIMCardInfo {
	private final TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 描述：本机号码，取不到时为null
	 */
	public String getNativePhoneNumber() {
		try {
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
}
