/*
 * Stores video story options in the default SharedPreferences and reads them back, either from
 * intent extras handled on the IntentService worker thread or through static calls. Each setter
 * writes only when its extra key is present, so one intent can change any subset of options and
 * leave the rest. Readers supply defaults for unset keys: enabled true, the first supported
 * resolution, no auto limit and fixed home coordinates. getCurrentSettings gathers every option
 * into one Settings object.
 */
package com.dranoto.videostory;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class VideoStorySettings extends IntentService {

    private static final String TAG = VideoStorySettings.class.getSimpleName();

    /**
     * Each key serves both as the preference key and as the intent extra name.
     */
    private static final String ENABLE_AUTO_VIDEOSTORY = "enable.auto.videostory";
    private static final String VIDEOSTORY_SAVE_RESOLUTION = "videostory.save.resolution";
    private static final String VIDEOSTORY_AUTO_MAX = "videostory.auto.max";

    private static final String HOME_LOCATION_LATITUDE = "home.location.latitude";
    private static final String HOME_LOCATION_LONGITUDE = "home.location.longitude";

    /**
     * The only accepted save resolutions, each written as width, the letter x, then height; index
     * 0 is the default.
     */
    private static final String[] SUPPORTED_RESOLUTIONS = new String[]{"1280x720", "1920x1080"};

    public VideoStorySettings() {
        super("VideoStorySettings");
    }

    public VideoStorySettings(String name) {
        super(name);
    }

    /**
     * Applies every option found in the extras; absent keys leave the stored values unchanged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: " + intent);
        setEnableAutoVideoStory(getApplicationContext(), intent);
        setVideoStorySaveResolution(getApplicationContext(), intent);
        setVideoStoryAutoMax(getApplicationContext(), intent);
        setHomeLocation(getApplicationContext(), intent);
    }

    /**
     * Latitude and longitude are checked separately, so either can be updated alone. Values are
     * narrowed to float because SharedPreferences has no double type, which loses precision beyond
     * about seven significant digits.
     */
    public static void setHomeLocation(Context context, Intent intent) {
        if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey(HOME_LOCATION_LATITUDE)) {
            double latitude = intent.getDoubleExtra(HOME_LOCATION_LATITUDE, -1.0);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(HOME_LOCATION_LATITUDE, Double.valueOf(latitude).floatValue()).commit();
        }
        if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey(HOME_LOCATION_LONGITUDE)) {
            double longitude = intent.getDoubleExtra(HOME_LOCATION_LONGITUDE, -1.0);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(HOME_LOCATION_LONGITUDE, Double.valueOf(longitude).floatValue()).commit();
        }
    }

    /**
     * Writes both coordinates in one commit, without the per-key presence checks.
     */
    public static void setHomeLocation(Context context, double latitude, double longitude) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(HOME_LOCATION_LATITUDE, Double.valueOf(latitude).floatValue()).putFloat(HOME_LOCATION_LONGITUDE, Double.valueOf(longitude).floatValue()).commit();
    }

    /**
     * Stores the value as given, including -1 when the extra is not an int; getVideoStoryAutoMax
     * turns any negative value into no limit.
     */
    public static void setVideoStoryAutoMax(Context context, Intent intent) {
        if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey(VIDEOSTORY_AUTO_MAX)) {
            int max = intent.getIntExtra(VIDEOSTORY_AUTO_MAX, -1);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(VIDEOSTORY_AUTO_MAX, max).commit();
        }
    }

    /**
     * A missing, null or unsupported value leaves the stored resolution as it was.
     */
    private static void setVideoStorySaveResolution(Context context, Intent intent) {
        if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey(VIDEOSTORY_SAVE_RESOLUTION)) {
            String resolution = intent.getStringExtra(VIDEOSTORY_SAVE_RESOLUTION);
            if (null != resolution) {
                // Only resolutions from the supported list are stored
                for (String r : SUPPORTED_RESOLUTIONS) {
                    if (resolution.equals(r)) {
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().putString(VIDEOSTORY_SAVE_RESOLUTION, resolution).commit();
                        return;
                    }
                }
            }
        }
    }

    public static void setEnableAutoVideoStory(Context context, Intent intent) {
        if (null != intent && null != intent.getExtras() && intent.getExtras().containsKey(ENABLE_AUTO_VIDEOSTORY)) {
            // The true default applies only when the extra is present but not a boolean, since the
            // key was already checked.
            boolean enable = intent.getBooleanExtra(ENABLE_AUTO_VIDEOSTORY, true);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean(ENABLE_AUTO_VIDEOSTORY, enable).commit();
        }
    }

    public static boolean isAutoVideoStoryEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLE_AUTO_VIDEOSTORY, true);
    }

    public static String getVideoStorySaveResolution(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(VIDEOSTORY_SAVE_RESOLUTION, SUPPORTED_RESOLUTIONS[0]);
    }

    /**
     * An unset key reads as -1, and any negative value means no limit and comes back as
     * Integer.MAX_VALUE; a stored 5 gives 5, and a stored -1 gives 2147483647.
     */
    public static int getVideoStoryAutoMax(Context context) {
        int max = PreferenceManager.getDefaultSharedPreferences(context).getInt(VIDEOSTORY_AUTO_MAX, -1);
        if (max < 0)
            max = Integer.MAX_VALUE;
        return max;
    }

    public static Settings getCurrentSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Settings settings = new Settings();
        settings.setEnabled(preferences.getBoolean(ENABLE_AUTO_VIDEOSTORY, true));

        String resolution = preferences.getString(VIDEOSTORY_SAVE_RESOLUTION, SUPPORTED_RESOLUTIONS[0]);
        // A value such as 1920x1080 splits into 1920 and 1080; setVideoStorySaveResolution stores
        // only entries of SUPPORTED_RESOLUTIONS, all of which have this form.
        String[] split = resolution.split("x");
        settings.setOutputWidth(Integer.valueOf(split[0]));
        settings.setOutputHeight(Integer.valueOf(split[1]));
        // Unlike getVideoStoryAutoMax, this keeps the raw value, so -1 here means no limit was
        // stored.
        settings.setMaxAutoCount(preferences.getInt(VIDEOSTORY_AUTO_MAX, -1));
        // Fallback coordinates used when no home location was stored.
        settings.setHomeLatitude(preferences.getFloat(HOME_LOCATION_LATITUDE, 1.29027F));
        settings.setHomeLongitude(preferences.getFloat(HOME_LOCATION_LONGITUDE, 103.85196F));
        return settings;
    }

    /**
     * Snapshot of all options; each setter returns this so calls can be chained.
     */
    public static class Settings {
        private boolean enabled;
        private int outputWidth;
        private int outputHeight;
        private int maxAutoCount;
        /**
         * Held as double, though the stored values are floats.
         */
        private double homeLatitude;
        private double homeLongitude;

        public boolean isEnabled() {
            return enabled;
        }

        public Settings setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public int getOutputWidth() {
            return outputWidth;
        }

        public Settings setOutputWidth(int outputWidth) {
            this.outputWidth = outputWidth;
            return this;
        }

        public int getOutputHeight() {
            return outputHeight;
        }

        public Settings setOutputHeight(int outputHeight) {
            this.outputHeight = outputHeight;
            return this;
        }

        public int getMaxAutoCount() {
            return maxAutoCount;
        }

        public Settings setMaxAutoCount(int maxAutoCount) {
            this.maxAutoCount = maxAutoCount;
            return this;
        }

        public double getHomeLatitude() {
            return homeLatitude;
        }

        public Settings setHomeLatitude(double homeLatitude) {
            this.homeLatitude = homeLatitude;
            return this;
        }

        public double getHomeLongitude() {
            return homeLongitude;
        }

        public Settings setHomeLongitude(double homeLongitude) {
            this.homeLongitude = homeLongitude;
            return this;
        }
    }
}
