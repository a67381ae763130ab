/*
 * Drives progress counters, one per position. loadProgress returns a position's last cached value
 * if its soft reference still holds one. Otherwise it starts a MyThread that counts upward once a
 * second and posts each value through a Handler to the caller's Callback. The Handler runs on the
 * Looper of the thread that called loadProgress. Each posted value is also stored in imageCache,
 * so a later call for that position returns it instead of starting another thread.
 */
package com.brirovik.util;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Iterator;

public class AsyncProgressLoader {
	private ConcurrentHashMap<Integer, SoftReference<Integer>> imageCache = new ConcurrentHashMap<Integer, SoftReference<Integer>>();
	Handler handler;
	MyThread thread;
	public interface Callback {
		void loaded(Integer postion, Integer schedule, ProgressBar progress,
				TextView loadingprogress);
	}

	private ArrayList<MyThread> listThread = new ArrayList<AsyncProgressLoader.MyThread>();

	public Integer loadProgress(final Integer postion, final Integer schedule,
			final Callback callback, final ProgressBar progress,
			final TextView loadingprogress) {

		// A key whose soft reference has been cleared falls through and starts a new thread.
		if (imageCache.containsKey(postion)) {
			SoftReference<Integer> softReference = imageCache.get(postion);
			Integer integer = softReference.get();
			if (integer != null) {
				return integer;
			}
		}
		// Replaced on every call; each thread keeps the one made for it, so its updates go to its
		// own callback, bar and text.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// These keys match the ones run puts into each message.
				int schedule = msg.getData().getInt("schedule");
				int postion = msg.getData().getInt("postion");
				callback.loaded(postion, schedule, progress, loadingprogress);
			}
		};

		thread = new MyThread(schedule, postion);
		thread.start();
		listThread.add(thread);

		// null tells the caller there is no cached value and that updates will arrive through the
		// callback.
		return null;
	}

	/**
	 * 停止等待线程的方法
	 */
	public void exitProgress() {
		Iterator<MyThread> iterator = listThread.iterator();
		while (iterator.hasNext()) {
			MyThread t = iterator.next();
			// With _run true, the loop in run skips its body, so the remaining iterations finish
			// without sleeping or posting.
			t._run = true;
		}
	}

	public class MyThread extends Thread {

		boolean _run = false;
		private final Handler handler = AsyncProgressLoader.this.handler;
		private int schedule;
		private int postion;

		public MyThread(int schedule, int postion) {
			this.schedule = schedule;
			this.postion = postion;
		}

		/**
		 * The argument is inverted: stopThread(false) sets _run to true, which halts posting.
		 */
		public void stopThread(boolean _run) {
			this._run = !_run;
		}

		@Override
		public void run() {
			// Counts from schedule up to 149, one step per second. For example, a schedule of 140
			// posts 140 through 149, ten messages, while a schedule of 150 or more posts nothing.
			for (int i = schedule; i < 150; i++) {
				if (!_run) {
					try {
						sleep(1000);
						if (i < 150) {
							Message message = handler.obtainMessage();
							message.getData().putInt("schedule", i);

							message.getData().putInt("postion", postion);
							imageCache.put(postion, new SoftReference<Integer>(
									i));
							handler.sendMessage(message);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
}
