/*
 * Collects timestamped log lines in memory and returns the whole text on request. Each line is
 * built locally and then added to the buffer in one append under a lock. getLog reads under the
 * same lock, so lines from several threads never interleave.
 */
package com.dranoto.v3.gps.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GpsLogger {

    private final StringBuilder logBuffer = new StringBuilder();

    private final DateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

    public void appendLogLine(String function, String msg, Object data) {
        try {
            StringBuilder sb = new StringBuilder();
            // SimpleDateFormat keeps internal state and is not thread-safe, so formatting is
            // serialized on the shared instance.
            synchronized (logDateFormat) {
                sb.append(logDateFormat.format(new Date()));
            }
            sb.append("\t");
            sb.append(function);
            sb.append(": ");
            sb.append(msg);
            sb.append(": ");
            // A null data argument is written as the text null.
            sb.append(data);
            sb.append("\n");

            synchronized (logBuffer) {
                logBuffer.append(sb.toString());
            }
        }
        catch (Throwable e) {
            // Logging failures are printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    public String getLog() {
        try {
            synchronized (logBuffer) {
                return logBuffer.toString();
            }
        }
        catch (Throwable e) {
            // Same handling as appendLogLine()
            e.printStackTrace();
            // Callers must handle a null result when reading the buffer fails.
            return null;
        }
    }
}
