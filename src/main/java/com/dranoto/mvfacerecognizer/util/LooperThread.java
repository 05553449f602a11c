/*
 * Keeps one named background thread per key, each running an Android Looper, and posts work to it
 * through its Handler. getThread creates and starts a thread on first use while holding the map's
 * lock. quit sends MESSAGE_QUIT, which stops that looper and drops its map entry, so a later call
 * for the same key starts a new thread.
 */
package com.dranoto.mvfacerecognizer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class LooperThread extends Thread {
    private static final String TAG = "com.dranoto.dsg.mams.xve.LooperThread";
    private static Map<String, LooperThread> map = new HashMap<String, LooperThread>();
    private volatile Handler handler;

    private LooperThread() {

    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler must be created after Looper.prepare so it binds to this thread's queue;
        // volatile makes it visible to callers waiting in getHandler.
        handler = new HandlerExtension();
        Looper.loop();
    }

    public static LooperThread getThread(String key) {
        synchronized (map) {
            LooperThread ret = map.get(key);
            if (ret == null) {
                ret = new LooperThread();
                ret.setName(key);
                ret.start();
                map.put(key, ret);
            }
            return ret;
        }
    }

    public Handler getHandler() {
        // Polls every 2 ms until run has created the handler, since start returns before that
        // happens.
        while (true) {
            Handler handler = this.handler;
            if (handler != null) {
                return handler;
            }
            try {
                sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static Handler getHandler(String key) {
        return getThread(key).getHandler();
    }

    public static void post(String key, Runnable runnable) {
        while (!getThread(key).getHandler().post(runnable)) {
            // The looper quit before the post; the next getThread starts a fresh thread.
        }
    }

    public static void postAtFrontOfQueue(String key, Runnable runnable) {
        getThread(key).getHandler().postAtFrontOfQueue(runnable);
    }

    public static void quit(String key) {
        getThread(key).getHandler().sendEmptyMessage(MESSAGE_QUIT);
    }

    public static void removeQuit(String key) {
        getThread(key).getHandler().removeMessages(MESSAGE_QUIT);
    }

    public static final int MESSAGE_QUIT   = 100;

    private static final class HandlerExtension extends Handler {

        @Override
        public void handleMessage(Message msg) {
            synchronized (map) {
                if (msg.what == MESSAGE_QUIT) {
                    // quitSafely still runs messages already due; the two-argument remove drops
                    // the entry only if the key still maps to this thread.
                    Looper.myLooper().quitSafely();
                    map.remove(Thread.currentThread().getName(), Thread.currentThread());
                }
            }
        }
    }
}
