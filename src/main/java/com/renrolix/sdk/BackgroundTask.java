/*
 * Starts run on a new thread unless the previous thread is still alive, and returns whether it
 * started one.
 */
package com.renrolix.sdk;

public abstract class BackgroundTask implements Runnable {
	private Thread thread;

	public boolean start() {
		if(thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
			return true;
		}else{
			return false;
		}
	}
}
