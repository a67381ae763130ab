/*
 * Records crashes to disk and logs the reports left by earlier runs. init must run before any
 * crash: it stores the context used to find the files folder and installs the single instance as
 * the default handler. It keeps the earlier default so that uncaughtException can pass the crash
 * on after writing a report. sendPreviousReportsToServer scans the same folder for the same
 * prefix, so every report file the handler writes is picked up on a later run.
 */
package com.brirovik.application;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception's report to a file in the app's files folder, then hands the crash
 * to the previous handler. Config names no report endpoint, so reports left by earlier runs are
 * logged and deleted.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final String PREFIX = "crash-";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping the assignment when the current default is already this instance stops a
		// repeated init from pointing previous at itself, which would make uncaughtException call
		// itself without end.
		if (current != this) {
			previous = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The millisecond timestamp gives each crash its own file name, in the form
			// crash-<millis>.txt.
			File file = new File(context.getFilesDir(), PREFIX + System.currentTimeMillis() + ".txt");
			PrintWriter writer = new PrintWriter(new FileOutputStream(file));
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "cannot write the crash report", e);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	public void sendPreviousReportsToServer() {
		File[] files = context.getFilesDir().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().startsWith(PREFIX)) {
				try {
					FileInputStream in = new FileInputStream(file);
					// The buffer is sized from the file length. A single read may return fewer
					// bytes or -1, so Math.max(n, 0) keeps the String bounds valid when nothing
					// was read.
					byte[] data = new byte[(int) file.length()];
					int n = in.read(data);
					in.close();
					Log.e(TAG, "earlier crash " + file.getName() + ":\n" + new String(data, 0, Math.max(n, 0), "UTF-8"));
				} catch (Exception e) {
					Log.e(TAG, "cannot read " + file.getName(), e);
				}
				// The delete runs whether or not reading succeeded, so a report that cannot be
				// read is not tried again on the next run.
				file.delete();
			}
		}
	}
}
