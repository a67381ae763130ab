/*
 * Stand-in for afinal's AjaxCallBack (the afinal library is not served here): what FinalHttp calls
 * on the main thread when a request ends.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
