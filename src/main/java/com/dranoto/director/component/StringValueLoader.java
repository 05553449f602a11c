/*
 * Loads the rows of the asset strings.csv once and groups them by their first column, so callers
 * can fetch every format string and key list listed for one event type. getStringFormatAndKeysList
 * triggers the lazy load and then looks the type up in the shared static map. The loaded flag is
 * set only after the whole file is read without an IOException, so a failed read is tried again on
 * the next call.
 */
package com.dranoto.director.component;

import android.content.Context;

import com.dranoto.common.io.CsvReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringValueLoader {

    /**
     * Stays false after a failed read, which makes the next lookup reload the file.
     */
    private static boolean loaded = false;
    private static Map<String, List<StringFormatAndKeys>> eventTypeStringFormatAndKeysMap = new HashMap<>();

    public static List<StringFormatAndKeys> getStringFormatAndKeysList(Context context, String eventType) {
        load(context);
        // Returns null when no usable row names this event type, or when the file could not be
        // read.
        return eventTypeStringFormatAndKeysMap.get(eventType);
    }

    private static void load(Context context) {
        if (loaded) return;
        // Clears rows left from an earlier failed attempt, so a retry does not add them twice.
        eventTypeStringFormatAndKeysMap.clear();
        try {
            CsvReader reader = new CsvReader(context.getAssets().open("strings.csv"));
            for (String[] parsedLine; (parsedLine = reader.readRow()) != null; /* nop */) {
                // Column 0 is the event type, column 2 the format and column 3 the comma-separated
                // keys; column 1 is never read.
                if (parsedLine.length < 4) continue;
                if (parsedLine[0] == null || parsedLine[0].isEmpty()) continue;
                if (parsedLine[2] == null || parsedLine[2].isEmpty()) continue;
                if (parsedLine[3] == null || parsedLine[3].isEmpty()) continue;
                List<StringFormatAndKeys> stringFormatAndKeysList = eventTypeStringFormatAndKeysMap.get(parsedLine[0]);
                if (stringFormatAndKeysList == null) {
                    stringFormatAndKeysList = new ArrayList<>();
                    eventTypeStringFormatAndKeysMap.put(parsedLine[0], stringFormatAndKeysList);
                }
                // A key column of "a,b" becomes the keys {"a","b"}, in the order they fill the
                // format's arguments.
                stringFormatAndKeysList.add(new StringFormatAndKeys().setFormat(parsedLine[2]).setKeyList(parsedLine[3].split(",")));
            }
            reader.close();
            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class StringFormatAndKeys {
        private String format;
        private String[] keyList;

        public String getFormat() {
            return format;
        }

        public StringFormatAndKeys setFormat(String format) {
            this.format = format;
            return this;
        }

        public String[] getKeyList() {
            return keyList;
        }

        public StringFormatAndKeys setKeyList(String[] keyList) {
            this.keyList = keyList;
            return this;
        }
    }
}
