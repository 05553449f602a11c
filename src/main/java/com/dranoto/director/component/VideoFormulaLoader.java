/*
 * Maps an input video duration to a segment count and a target output duration, using a table read
 * once from video.formula.csv. The table's rows are found by labels in their first column. They
 * hold duration thresholds, segment counts and target durations, and are stored as three parallel
 * static arrays indexed alike. Both lookups load lazily and return 0 below the first threshold. At
 * or above the last threshold they use the last column. In between, the count comes from the lower
 * entry, while the target duration is interpolated linearly. The classpath resource is tried
 * first, then the app asset.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VideoFormulaLoader {
    private static final String TAG = "VideoFormulaLoader";

    private static boolean loaded = false;
    /**
     * Thresholds in milliseconds; the range searches below rely on them ascending, and the other
     * two arrays must have the same length.
     */
    private static long[] DURATION_MS_LIST;
    private static int[] NUMBER_OF_SEGMENT_LIST;
    private static long[] DURATION_TO_USE_MS_LIST;

    /**
     * With thresholds {10000, 30000, 60000} and counts {2, 4, 6}, 45000 ms falls in [30000, 60000)
     * and gives 4, 70000 gives 6 and 5000 gives 0.
     */
    public static int getNumberOfSegment(Context context, long durationMs) {
        load(context);
        if (durationMs < DURATION_MS_LIST[0]) {
            return 0;
        } else if (durationMs >= DURATION_MS_LIST[DURATION_MS_LIST.length-1]) {
            return NUMBER_OF_SEGMENT_LIST[DURATION_MS_LIST.length-1];
        } else {
            for (int i = 0; i < DURATION_MS_LIST.length; i++) {
                // Reading i+1 stays in range because, with ascending thresholds and durationMs
                // below the last one, a range matches before i reaches the last index.
                if (durationMs >= DURATION_MS_LIST[i] && durationMs < DURATION_MS_LIST[i+1]) {
                    Log.d(TAG, "getNumberOfSegment: " + durationMs + " " + NUMBER_OF_SEGMENT_LIST[i]);
                    return NUMBER_OF_SEGMENT_LIST[i];
                }
            }
            return 0;
        }
    }

    public static long getTargetDurationMs(Context context, long durationMs) {
        load(context);
        if (durationMs < DURATION_MS_LIST[0]) {
            return 0;
        } else if (durationMs >= DURATION_MS_LIST[DURATION_MS_LIST.length-1]) {
            return DURATION_TO_USE_MS_LIST[DURATION_MS_LIST.length-1];
        } else {
            for (int i = 0; i < DURATION_MS_LIST.length-1; i++) {
                final long minDuration = DURATION_MS_LIST[i];
                final long maxDuration = DURATION_MS_LIST[i+1];
                Log.d(TAG, "getTargetDurationMs: " + minDuration + " " + maxDuration + " " + durationMs);
                if (durationMs >= minDuration && durationMs < maxDuration) {
                    // linear interpolation between the two neighbouring entries
                    final long minDurationToUse = DURATION_TO_USE_MS_LIST[i];
                    final long maxDurationToUse = DURATION_TO_USE_MS_LIST[i+1];
                    // Multiplying before dividing keeps integer precision: for the range 30000 to
                    // 60000 ms with targets 12000 to 20000, 45000 gives 12000 + 8000*15000/30000 =
                    // 16000.
                    final long result = minDurationToUse + (maxDurationToUse-minDurationToUse)*(durationMs-minDuration)/(maxDuration-minDuration);
                    Log.d(TAG, "getTargetDurationMs: " + minDurationToUse + " " + maxDurationToUse + " " + result);
                    return result;
                }
            }
            return 0;
        }
    }

    private static void load(Context context) {
        if (loaded) return;
        final InputStream inputStream = VideoFormulaLoader.class.getResourceAsStream("video.formula.csv");
        Log.d(TAG, "load: " + inputStream);

        // A missing resource, or an IOException while reading it, falls through to the asset
        // below.
        if (inputStream != null) {
            try {
                load(inputStream);
                loaded = true;
                inputStream.close();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the asset also fails, loaded stays false and the next lookup tries both sources
        // again.
        try {
            final InputStream in = context.getAssets().open("video.formula.csv");
            load(in);
            in.close();
            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

    }

    private static void load(InputStream inputStream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        for (String line; (line = reader.readLine()) != null; /* nop */) {
            // Labels match by substring in column 0; rows with none of the labels are ignored, and
            // a later row with the same label replaces the earlier array.
            final String[] part = line.split(",");
            if (part[0].contains("Input video duration")) {
                DURATION_MS_LIST = new long[part.length-1];
                for (int i = 1; i < part.length; i++) {
                    // Thresholds are whole seconds, so "30" becomes 30000 ms.
                    DURATION_MS_LIST[i-1] = 1000*Long.valueOf(part[i]);
                }
            }
            if (part[0].contains("segments")) {
                NUMBER_OF_SEGMENT_LIST = new int[part.length-1];
                for (int i = 1; i < part.length; i++) {
                    NUMBER_OF_SEGMENT_LIST[i-1] = Integer.valueOf(part[i]);
                }
            }
            if (part[0].contains("What we should use")) {
                DURATION_TO_USE_MS_LIST = new long[part.length-1];
                for (int i = 1; i < part.length; i++) {
                    // Target durations may have fractions: "12.5" becomes 12500 ms, and the cast
                    // drops any fraction of a millisecond.
                    DURATION_TO_USE_MS_LIST[i-1] = (long) (1000*Double.valueOf(part[i]));
                }
            }
        }
        reader.close();
    }
}
