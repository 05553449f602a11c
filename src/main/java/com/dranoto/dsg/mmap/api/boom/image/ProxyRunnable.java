/*
 * Runnable base whose final run logs the thread name and stack trace before and after the
 * subclass's proxyRun; the closing log is skipped if proxyRun throws.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.util.Log;

import java.util.Arrays;

public abstract class ProxyRunnable implements Runnable{
	private static final String TAG = ProxyRunnable.class.getName();
	
	@Override
	public final void run() {
		Log.i(TAG, String.format("::run: %s %s %s", "+",Thread.currentThread().getName(), Arrays.toString(Thread.currentThread().getStackTrace())));
		proxyRun();	
		Log.i(TAG, String.format("::run: %s %s %s", "-", Thread.currentThread().getName(),Arrays.toString(Thread.currentThread().getStackTrace())));
	
	}

	public abstract void proxyRun();
}
