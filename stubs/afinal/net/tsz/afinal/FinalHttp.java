/*
 * Stand-in for afinal's FinalHttp (the afinal library is not served here): UTF-8 form posts and
 * downloads on a worker thread, their callbacks run on the main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private int timeout = 10000;
	private int retries = 0;

	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void configRequestExecutionRetryCount(int count) {
		this.retries = count;
	}

	/**
	 * Only onSuccess or onFailure is ever called in this stub; afinal also calls the callback's
	 * onStart before the request and onLoading when progress is enabled.
	 */
	public void post(final String url, AjaxParams params, final AjaxCallBack<String> callBack) {
		final String body = params == null ? "" : params.getParamString();
		new Thread() {
			public void run() {
				Exception last = null;
				for (int attempt = 0; attempt <= retries; attempt++) {
					try {
						byte[] answer = request(url, body.getBytes("UTF-8"));
						deliver(callBack, new String(answer, "UTF-8"));
						return;
					} catch (Exception e) {
						last = e;
					}
				}
				fail(callBack, last);
			}
		}.start();
	}

	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		new Thread() {
			public void run() {
				try {
					byte[] data = request(url, null);
					File file = new File(target);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					OutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					deliver(callBack, file);
				} catch (Exception e) {
					fail(callBack, e);
				}
			}
		}.start();
	}

	private byte[] request(String url, byte[] form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form);
			out.close();
		}
		int code = conn.getResponseCode();
		if (code >= 400) {
			throw new java.io.IOException("HTTP " + code);
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		conn.disconnect();
		return buf.toByteArray();
	}

	private static <T> void deliver(final AjaxCallBack<T> callBack, final T result) {
		if (callBack != null) {
			MAIN.post(new Runnable() {
				public void run() {
					callBack.onSuccess(result);
				}
			});
		}
	}

	private static void fail(final AjaxCallBack<?> callBack, final Exception e) {
		if (callBack != null) {
			MAIN.post(new Runnable() {
				public void run() {
					callBack.onFailure(e, 0, e == null ? "" : String.valueOf(e.getMessage()));
				}
			});
		}
	}
}
