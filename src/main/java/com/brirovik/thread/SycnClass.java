/*
 * Blocks the calling thread on this object's monitor until it is notified or interrupted.
 */
package com.brirovik.thread;

public class SycnClass {
	public synchronized void getwait() {
		try {
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
