/*
 * Lazily creates one shared instance and one two-thread ExecutorService on first request, and
 * later calls return the same objects.
 */
package com.brirovik.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FixedThreadPool {
	public static ExecutorService executor;
	private static FixedThreadPool pool;
 
	public static FixedThreadPool getInstance() {
		if (pool == null) {
			pool = new FixedThreadPool();
		}
		return pool;
	}
 
	/**
	 * 获取FixedThreadPool初始化 ThreadPool 对象
	 */
	public ExecutorService getFixedThreadPool() {
		// executor is a public static field, so a value assigned elsewhere is returned instead of
		// a new pool being created.
		if (executor == null) {
			// 初始化 ThreadPool
			executor = Executors.newFixedThreadPool(2);
		}
		return executor;
	}
}
