/*
 * Stand-in for the EaseMob IM SDK's EMCallBack (the SDK is not served here).
 */
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
