package com.lanvenix.ilightr.prefs;

import android.os.Handler;
import android.os.Looper;

/**
 * A thread with its own Looper; work posted to getHandler() runs on it, in order.
 */
public class LooperThread extends Thread {

	private Handler handler;

	@Override
	public void run() {
		Looper.prepare();
		synchronized (this) {
			handler = new Handler();
			notifyAll();
		}
		Looper.loop();
	}

	/**
	 * Waits until the thread has made its Handler.
	 */
	public synchronized Handler getHandler() {
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return handler;
	}
}
