/*
 * Receives mobile data connection state callbacks and passes each one straight to
 * PhoneStateListener. A private helper turns a TelephonyManager data state constant into a
 * readable label.
 */
package com.brirovik.doctor.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateChangeListeners extends PhoneStateListener {

	@Override
	public void onDataConnectionStateChanged(int state) {

		super.onDataConnectionStateChanged(state);
	}
	
	private String getState(int state) {

		// Any state not matched by the four cases keeps this fallback label.
		String stateString = "DATA_<UNKNOWN>";

		switch (state) {

		case TelephonyManager.DATA_DISCONNECTED:
			stateString = "DATA_DISCONNECTED";
			break;
		case TelephonyManager.DATA_CONNECTING:
			stateString = "DATA_CONNECTING";
			break;
		case TelephonyManager.DATA_CONNECTED:
			stateString = "DATA_CONNECTED";
			break;
		case TelephonyManager.DATA_SUSPENDED:
			stateString = "DATA_SUSPENDED";
			break;

		}

		return stateString;
	}
}
