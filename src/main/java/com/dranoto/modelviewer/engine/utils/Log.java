/*
 * Static pass-throughs that hand a tag and a message, or a throwable, to the matching
 * android.util.Log level; the private constructor keeps the class from being instantiated.
 */
package com.dranoto.modelviewer.engine.utils;

/**
 * Logging of the model viewer, passed on to android.util.Log.
 */
public class Log {
    private Log() {
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    /**
     * Logs the throwable with no message; FileUtils.saveBitmapToFile uses it when a write fails.
     */
    public static void w(String tag, Throwable throwable) {
        android.util.Log.w(tag, throwable);
    }
}
