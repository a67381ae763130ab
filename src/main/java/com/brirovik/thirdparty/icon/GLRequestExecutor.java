/*
 * Runs submitted tasks in the background on one shared pool of fifteen threads, created when the
 * class loads.
 */
package com.brirovik.thirdparty.icon;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GLRequestExecutor {
	private static final int THREAD_NUMBER = 15;
    private static ExecutorService threadPool=Executors.newFixedThreadPool(THREAD_NUMBER);
    
    public static void doAsync(Runnable run){
    	threadPool.execute(run);
    }
}
