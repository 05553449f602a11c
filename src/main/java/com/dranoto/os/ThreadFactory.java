package com.dranoto.os;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Named background threads. Each name gets its own HandlerThread on first use, which stays until
 * {@link #quit(String)} is called for that name.
 */
public class ThreadFactory {
    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    private ThreadFactory() {
    }

    public static Handler getHandler(String name) {
        synchronized (HANDLERS) {
            Handler handler = HANDLERS.get(name);
            if (handler == null) {
                HandlerThread thread = new HandlerThread(name);
                thread.start();
                handler = new Handler(thread.getLooper());
                HANDLERS.put(name, handler);
            }
            return handler;
        }
    }

    public static void post(String name, Runnable runnable) {
        getHandler(name).post(runnable);
    }

    public static void postDelayed(String name, Runnable runnable, long delayMillis) {
        getHandler(name).postDelayed(runnable, delayMillis);
    }

    /**
     * Ends the named thread once what was already posted to it has run. The next post under the
     * same name starts a new thread.
     */
    public static void quit(String name) {
        Handler handler;
        synchronized (HANDLERS) {
            handler = HANDLERS.remove(name);
        }
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
    }

    /** Interrupts the named thread if it is still running; an unknown name does nothing. */
    public static void interrupt(String name) {
        Handler handler;
        synchronized (HANDLERS) {
            handler = HANDLERS.get(name);
        }
        if (handler != null) {
            handler.getLooper().getThread().interrupt();
        }
    }
}
