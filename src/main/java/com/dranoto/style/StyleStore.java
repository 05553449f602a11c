/*
 * Singleton that turns each entry of the "styles" folder in the app's internal cache into a
 * VideoStoryTheme, then filters or searches the result. Nothing is cached: every call rescans the
 * folder and rereads each theme's style.properties.
 */
package com.dranoto.style;

import android.content.Context;
import android.util.Log;

import com.dranoto.common.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StyleStore {
    private static final String TAG = StyleStore.class.getSimpleName();
    private static final StyleStore INSTANCE = new StyleStore();

    private StyleStore() {
    }

    public static StyleStore getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Skips any entry whose path contains "/credits". A theme is kept only when createFromFolder
     * returned one, which needs a directory, and found a .mv file in it.
     */
    public List<VideoStoryTheme> getVideoStoryThemeList(Context context) {
        File stylesFolder = getThemesFolder(context);
        File[] folders = stylesFolder.listFiles();
        List<VideoStoryTheme> videoStoryThemeList = new ArrayList<>();
        if (folders != null) {
            VideoStoryTheme videoStoryTheme;
            for (File folder : folders) {
                if (!folder.getAbsolutePath().contains("/credits")) {
                    Log.i(TAG, "::getVideoStoryThemeList: file.getAbsolutePath(): " + folder.getAbsolutePath());
                    videoStoryTheme = VideoStoryTheme.createFromFolder(folder.getAbsolutePath());
                    String mvFileName = videoStoryTheme != null ? videoStoryTheme.getThemeFileName() : null;
                    if (videoStoryTheme != null && mvFileName != null)
                        videoStoryThemeList.add(videoStoryTheme);
                }

            }
        }
        return videoStoryThemeList;
    }

    /**
     * Keeps the themes whose style.properties set use.in.auto to true, in scan order.
     */
    public List<VideoStoryTheme> getAutoVideoStoryThemeList(Context context) {
        List<VideoStoryTheme> videoStoryThemeList = getVideoStoryThemeList(context);
        List<VideoStoryTheme> autoVideoStoryThemeList = new ArrayList<>();
        for (VideoStoryTheme theme : videoStoryThemeList) {
            if (theme.isUseInAuto()) {
                autoVideoStoryThemeList.add(theme);
            }
        }
        return autoVideoStoryThemeList;
    }

    /**
     * Matches the name against the .mv file name, not the folder name. The match is
     * case-insensitive and by substring, and the first hit is returned. A null name throws
     * NullPointerException.
     */
    public VideoStoryTheme getVideoStoryThemeByName(Context context, String name) {
        List<VideoStoryTheme> videoStoryThemeList = getVideoStoryThemeList(context);
        for (VideoStoryTheme videoStoryTheme : videoStoryThemeList) {
            if (videoStoryTheme.getThemeFileName().toLowerCase().contains(name.toLowerCase())) {
                return videoStoryTheme;
            }
        }
        return null;
    }

    public static File getThemesFolder(Context context) {
        return new File(StorageUtils.getInternalCacheFolder(context), "styles");
    }
}
