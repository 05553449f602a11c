/*
 * Picks video export and preview settings from the display size and from meta-data in the app's
 * own manifest, using per-board overrides when the device's Build.BOARD appears in a configured
 * list. Displays that are 720 pixels or less on either side get a fixed 640x360 size. Larger
 * displays take per-board keys first, then generic keys, then field defaults. Two further helpers
 * read a single boolean flag and a maximum output duration from the same meta-data. Lookup
 * failures are logged and turned into null, false or -1 rather than thrown.
 */
package com.dranoto.engine.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.Serializable;

/**
 * Holds only static helpers, and each call asks the package manager for the meta-data again, so
 * nothing is cached between calls.
 */
public class EngineUtils {
    private static final String TAG = EngineUtils.class.getSimpleName();

    /**
     * Export settings returned by getSpecialCaseProcessorSaveExParams; the field initializers are
     * what stays when the manifest gives no value: save-ex off, a 640x360 preview, both features
     * off and a wait interval of 100. Setters return this so calls can be chained.
     */
    public static class SaveExParams implements Serializable {
        private boolean enableSaveEx = false;
        private int previewWidth = 640;
        private int previewHeight = 360;
        private boolean supportCollageVideoMaker = false;
        private boolean supportFaceEvent = false;

        /**
         * Stored as a long but read from meta-data with getInt, so a configured value has to fit
         * in an int.
         */
        private long mediaAnalyzerWaitInterval = 100;

        public boolean isEnableSaveEx() {
            return enableSaveEx;
        }

        public SaveExParams setEnableSaveEx(boolean enableSaveEx) {
            this.enableSaveEx = enableSaveEx;
            return this;
        }

        public int getPreviewWidth() {
            return previewWidth;
        }

        public SaveExParams setPreviewWidth(int previewWidth) {
            this.previewWidth = previewWidth;
            return this;
        }

        public int getPreviewHeight() {
            return previewHeight;
        }

        public SaveExParams setPreviewHeight(int previewHeight) {
            this.previewHeight = previewHeight;
            return this;
        }

        public SaveExParams setSupportCollageVideoMaker(boolean supportCollageVideoMaker) {
            this.supportCollageVideoMaker = supportCollageVideoMaker;
            return this;
        }

        public boolean isSupportCollageVideoMaker() {
            return supportCollageVideoMaker;
        }

        public boolean isSupportFaceEvent() {
            return supportFaceEvent;
        }

        public SaveExParams setSupportFaceEvent(boolean supportFaceEvent) {
            this.supportFaceEvent = supportFaceEvent;
            return this;
        }

        public long getMediaAnalyzerWaitInterval() {
            return mediaAnalyzerWaitInterval;
        }

        public SaveExParams setMediaAnalyzerWaitInterval(long mediaAnalyzerWaitInterval) {
            this.mediaAnalyzerWaitInterval = mediaAnalyzerWaitInterval;
            return this;
        }

        @Override
        public String toString() {
            return "SaveExParams{" +
                    "enableSaveEx=" + enableSaveEx +
                    ", previewWidth=" + previewWidth +
                    ", previewHeight=" + previewHeight +
                    '}';
        }
    }

    /**
     * Preview size returned by getSpecialCaseProcessorPreviewParams; 1280x720 stays for any side
     * that a matched board has no meta-data for.
     */
    public static class PreviewParams {
        private int width = 1280;
        private int height = 720;

        public int getWidth() {
            return width;
        }

        public PreviewParams setWidth(int width) {
            this.width = width;
            return this;
        }

        public int getHeight() {
            return height;
        }

        public PreviewParams setHeight(int height) {
            this.height = height;
            return this;
        }

        @Override
        public String toString() {
            return "PreviewParams{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Builds the export settings from the display size and manifest meta-data. Because the catch
     * takes every Throwable, the result is null if anything in the body throws, including
     * NameNotFoundException for the app's own package or NumberFormatException from a non-numeric
     * size value.
     */
    public static SaveExParams getSpecialCaseProcessorSaveExParams(Context context) {
        try {
            Log.i(TAG, "::getSpecialCaseProcessorSaveExParams: screen width: " + context.getResources().getDisplayMetrics().widthPixels + ", height: " + context.getResources().getDisplayMetrics().heightPixels);
            SaveExParams params = new SaveExParams();
            // Both sides must be above 720. A 1080x2340 display takes this branch, while 720x1280
            // falls to the small-display branch because its width is not above 720.
            if (context.getResources().getDisplayMetrics().widthPixels > 720 &&
                    context.getResources().getDisplayMetrics().heightPixels > 720) {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    String board = android.os.Build.BOARD;
                    // Pipe-separated list of board names; when the key is absent no board-specific
                    // values are applied and the defaults stay.
                    String processors = info.metaData.getString("special.case.processors");
                    if (processors != null) {
                        // The pipe is escaped because split takes a regular expression, and a bare
                        // | would match the empty string and split between every character.
                        for (String processor : processors.split("\\|")) {
                            // The match ignores case; a name listed twice runs this block twice
                            // with the same outcome.
                            if (board.equalsIgnoreCase(processor)) {
                                // The per-board key is tried first and the generic key is the
                                // fallback, with an empty string counting as unset. toString lets
                                // the value be a boolean or a string. Only text equal to true,
                                // ignoring case, turns save-ex on, so a matched board with neither
                                // key gets false.
                                Object enableSaveEx = info.metaData.get("special.case." + processor + ".save.ex.enable");
                                if (enableSaveEx != null && !enableSaveEx.toString().equals("")) {
                                    params.setEnableSaveEx(enableSaveEx.toString().equalsIgnoreCase("true"));
                                } else {
                                    enableSaveEx = info.metaData.get("special.case.save.ex.enable");
                                    params.setEnableSaveEx(enableSaveEx != null && enableSaveEx.toString().equalsIgnoreCase("true"));
                                }

                                // Width uses the same per-board-then-generic lookup, but with
                                // neither key set the 640 default stays. The value is parsed from
                                // its text, so a manifest integer and a numeric string both work.
                                Object previewWidth = info.metaData.get("special.case." + processor + ".save.ex.preview.width");
                                if (previewWidth != null && !previewWidth.toString().equals("")) {
                                    params.setPreviewWidth(Integer.valueOf(previewWidth.toString()));
                                } else {
                                    previewWidth = info.metaData.get("special.case.save.ex.preview.width");
                                    if (previewWidth != null && !previewWidth.toString().equals("")) {
                                        params.setPreviewWidth(Integer.valueOf(previewWidth.toString()));
                                    }
                                }

                                Object previewHeight = info.metaData.get("special.case." + processor + ".save.ex.preview.height");
                                if (previewHeight != null && !previewHeight.toString().equals("")) {
                                    params.setPreviewHeight(Integer.valueOf(previewHeight.toString()));
                                } else {
                                    previewHeight = info.metaData.get("special.case.save.ex.preview.height");
                                    if (previewHeight != null && !previewHeight.toString().equals("")) {
                                        params.setPreviewHeight(Integer.valueOf(previewHeight.toString()));
                                    }
                                }

                                Log.d(TAG,"getSpecialCaseProcessorSaveExParams: " + params);
                            }
                        }
                    }

                    // Feature flags and the wait interval are read whenever meta-data exists,
                    // whether or not any board matched.
                    params.setSupportCollageVideoMaker(info.metaData.getBoolean("support.collage.video.maker", false));
                    params.setSupportFaceEvent(info.metaData.getBoolean("support.face.event", false));
                    // The current value, 100 unless changed, is passed as the fallback so an
                    // absent key leaves it unchanged.
                    params.setMediaAnalyzerWaitInterval(info.metaData.getInt("media.analyzer.wait.interval", (int)params.getMediaAnalyzerWaitInterval()));
                }
            } else {
                // Small displays (720 pixels or less on a side) always export through a 640x360 preview
                params.setEnableSaveEx(true);
                params.setPreviewWidth(640);
                params.setPreviewHeight(360);
                Log.i(TAG, "::getSpecialCaseProcessorSaveExParams: export resolution is 540p!");
                // On small displays the feature flags and wait interval still come from meta-data,
                // while the fixed size and save-ex flag set above stay as they are.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    params.setSupportCollageVideoMaker(info.metaData.getBoolean("support.collage.video.maker", false));
                    params.setSupportFaceEvent(info.metaData.getBoolean("support.face.event", false));
                    params.setMediaAnalyzerWaitInterval(info.metaData.getInt("media.analyzer.wait.interval", (int)params.getMediaAnalyzerWaitInterval()));
                }
            }
            return params;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the preview size. A large display yields params only when the device board is
     * listed; with no list, no match or no meta-data the result is null, and it is also null when
     * anything throws.
     */
    public static PreviewParams getSpecialCaseProcessorPreviewParams(Context context) {
        try {
            Log.i(TAG, "::getSpecialCaseProcessorPreviewParams: screen width: " + context.getResources().getDisplayMetrics().widthPixels + ", height: " + context.getResources().getDisplayMetrics().heightPixels);
            // Small displays (720 pixels or less on a side) always use a 640x360 preview
            if (context.getResources().getDisplayMetrics().widthPixels <= 720 ||
                    context.getResources().getDisplayMetrics().heightPixels <= 720) {
                PreviewParams params = new PreviewParams();
                params.setWidth(640);
                params.setHeight(360);
                Log.i(TAG, "::getSpecialCaseProcessorPreviewParams: preview resolution is 540p!");
                return params;
            }

            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                String board = android.os.Build.BOARD;
                String processors = info.metaData.getString("special.case.processors");
                if (processors != null) {
                    // The first matching board returns at once, and later entries are not
                    // examined.
                    for (String processor : processors.split("\\|")) {
                        if (board.equalsIgnoreCase(processor)) {
                            PreviewParams params = new PreviewParams();
                            // These keys lack the save.ex segment, so preview and export sizes are
                            // configured separately.
                            Object previewWidth = info.metaData.get("special.case." + processor + ".preview.width");
                            if (previewWidth != null && !previewWidth.toString().equals("")) {
                                params.setWidth(Integer.valueOf(previewWidth.toString()));
                            } else {
                                previewWidth = info.metaData.get("special.case.preview.width");
                                if (previewWidth != null && !previewWidth.toString().equals("")) {
                                    params.setWidth(Integer.valueOf(previewWidth.toString()));
                                }
                            }

                            Object previewHeight = info.metaData.get("special.case." + processor + ".preview.height");
                            if (previewHeight != null && !previewHeight.toString().equals("")) {
                                params.setHeight(Integer.valueOf(previewHeight.toString()));
                            } else {
                                previewHeight = info.metaData.get("special.case.preview.height");
                                if (previewHeight != null && !previewHeight.toString().equals("")) {
                                    params.setHeight(Integer.valueOf(previewHeight.toString()));
                                }
                            }

                            return params;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the named boolean meta-data entry, or false when the key is absent, the app has no
     * meta-data or the package lookup fails.
     */
    public static boolean getBooleanMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getBoolean(name, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads special.case.max.duration as an int. The result is -1 when the key or the meta-data is
     * absent, or when the package lookup fails.
     */
    public static int getMaxOutputDuration(Context context) {
        int maxOuptputDuration = -1;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                maxOuptputDuration = info.metaData.getInt("special.case.max.duration", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return maxOuptputDuration;
    }
}
