/*
 * Holds a stop flag, a running flag and a SycnClass monitor object, each with a getter and setter,
 * so that threads can share them.
 */
package com.brirovik.thread;

public class ThreadState {
	  private boolean Thread_stop;//线程停止标志
	  private boolean Thread_runiing;//线程运行标志
	  
	  /**
	   * Each instance starts with its own monitor, and setSycnClass lets several states share one.
	   */
	  private SycnClass sycnClass = new SycnClass();
	  
	public boolean isThread_stop() {
		return Thread_stop;
	}
	public void setThread_stop(boolean threadStop) {
		Thread_stop = threadStop;
	}
	
	public boolean isThread_runiing() {
		return Thread_runiing;
	}
	public void setThread_runiing(boolean thread_runiing) {
		Thread_runiing = thread_runiing;
	}
	public SycnClass getSycnClass() {
		return sycnClass;
	}
	public void setSycnClass(SycnClass sycnClass) {
		this.sycnClass = sycnClass;
	}
}
