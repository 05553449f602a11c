/*
 * Mirrors log messages to Android's logcat and, when SAVE_TO_FILE is set, also appends them to a
 * file named with a timestamp under a debug directory on external storage. The i and d methods
 * send to logcat and then call append. append and printStackTrace open the file through openFile
 * for each write and close it straight away. openFile picks the path lazily under lock, and reSet
 * clears it so that the next write starts a new file.
 */
package com.dranoto.v2.ixritra;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Log {
    private static String TAG = Log.class.getCanonicalName();
    /**
     * Null until the first openFile call. reSet sets it back to null, so the next write picks a
     * fresh name from the current time.
     */
    private static File file = null;
    private static Object lock = new Object();
    private static boolean SAVE_TO_FILE = false;

    public static void i(final String tag, final String message) {
        android.util.Log.d(tag, message);
        append("I/", tag, message);
    }

    public static void d(final String tag, final String message) {
        android.util.Log.d(tag + "_20190409_1200_", message);
        append("D/", tag, message);
    }

    public static void printStackTrace(Throwable t) {
        if (SAVE_TO_FILE) {
            try {
                PrintWriter writer = openFile();
                t.printStackTrace(writer);
                writer.close();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    private static synchronized void append(final String prefix, final String tag, final String message) {
        if (SAVE_TO_FILE) {
            try {
                PrintWriter writer = openFile();
                writer.println(prefix + tag + " " + message);
                writer.close();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    private static synchronized PrintWriter openFile() throws IOException {
        synchronized (lock) {
            if (file == null) {
                final File logDir = new File(Environment.getExternalStorageDirectory(), "dranotoDebug");
                file = new File(logDir, "logcat_" + System.currentTimeMillis() + ".log");
                file.getParentFile().mkdirs();
            }
        }
        // The second FileWriter argument turns on append mode, so lines from earlier calls are
        // kept even though every write reopens the file.
        return new PrintWriter(new FileWriter(file, true));
    }

    public static void reSet() {
        synchronized (lock) {
            file = null;
        }
    }
}
