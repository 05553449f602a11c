/*
 * Keeps named background threads, each running an Android Looper, in a static map, so every caller
 * using the same name shares one thread and message queue. getThread creates and starts the thread
 * on first use, and getHandler waits until run has created the Handler. MESSAGE_QUIT quits the
 * looper safely and drops the map entry, so the next call with that name starts a fresh thread.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class LooperThread extends Thread {
	public static final int MESSAGE_QUIT = 100;
	/**
	 * Written on the looper thread and polled by other threads in getHandler.
	 */
	private volatile Handler handler;
	private static final String TAG = "com.dranoto.dsg.mams.xve.LooperThread";

	private LooperThread() {
	}

	public void run() {
		Looper.prepare();
		handler = new HandlerExtension();
		Looper.loop();
	}

	private final static class HandlerExtension extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Locking the map keeps this removal from interleaving with getThread's
			// lookup-and-create.
			synchronized (map) {
				if (msg.what == MESSAGE_QUIT) {
					Looper.myLooper().quitSafely();
					map.remove(Thread.currentThread().getName(), Thread.currentThread());
				}
			}
		}

	};

	private static Map<String, LooperThread> map = new HashMap<String, LooperThread>();

	public static LooperThread getThread(String name) {
		synchronized (map) {
			LooperThread t = map.get(name);
			if (t == null) {
				t = new LooperThread();
				t.setName(name);
				t.start();
				map.put(name, t);

			}
			return t;
		}
	}

	/**
	 * Waits in 2 ms steps; an interrupt is printed and the wait continues.
	 */
	public Handler getHandler() {
		while (handler == null) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return handler;
	}

	public static Handler getHandler(final String name) {

		LooperThread thread = getThread(name);
		return thread.getHandler();
	}

	public static void post(String threadName, Runnable runnable) {

		LooperThread thread = getThread(threadName);
		// post returns false once the looper is quitting; the map is then asked again until the
		// quitting thread has removed itself and a new one exists.
		while (!thread.getHandler().post(runnable)) {
			thread = getThread(threadName);
		}
	}

	public static void postAtFrontOfQueue(String threadName, Runnable runnable) {
		getThread(threadName).getHandler().postAtFrontOfQueue(runnable);
	}

	public static void quit(String threadName) {
		getThread(threadName).getHandler().sendEmptyMessage(MESSAGE_QUIT);
	}
	/**
	 * Cancels a quit message that has not been handled yet.
	 */
	public static void removeQuit(String threadName) {
		getThread(threadName).getHandler().removeMessages(MESSAGE_QUIT);
	}
}
