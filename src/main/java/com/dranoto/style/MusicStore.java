/*
 * Singleton that lists the .mp3 files in the "music" folder of the app's internal cache as
 * MusicItem objects, and lets callers look them up by a fragment of their file name. The list is
 * built on the first getMusicList call and is never rebuilt by this class, so files added later
 * are not picked up.
 */
package com.dranoto.style;

import android.content.Context;

import com.dranoto.common.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicStore {
    private static final MusicStore INSTANCE = new MusicStore();
    private List<MusicItem> musicStore;

    private MusicStore() {
    }

    /**
     * The context is ignored, and every caller gets the same instance.
     */
    public static MusicStore getInstance(Context context) {
        return INSTANCE;
    }

    public List<MusicItem> getMusicList(Context context) {
        // The scan runs only while the cache is null. An empty or unreadable folder still leaves
        // an empty list cached.
        if (musicStore == null) {
            File musicFolder = getMusicFolder(context);
            File[] files = musicFolder.listFiles();
            musicStore = new ArrayList<>();
            if (files != null) {
                MusicItem musicItem;
                for (File file : files) {
                    if (file.getName().endsWith(".mp3")) {
                        musicItem = MusicItem.createFromFile(file);
                        if (musicItem != null)
                            musicStore.add(musicItem);
                    }
                }
            }
        }
        return musicStore;
    }

    /**
     * Does a case-insensitive substring match on the file name and returns the first hit in folder
     * listing order, so "rock" matches "Rock_01.mp3". A null name throws NullPointerException.
     */
    public MusicItem getMusicItemByName(Context context, String name) {
        List<MusicItem> musicList = getMusicList(context);
        for (MusicItem item : musicList) {
            if (item.getFile().getName().toLowerCase().contains(name.toLowerCase())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Keeps the order of the requested names and silently drops any name with no match.
     */
    public List<MusicItem> getMusicItems(Context context, List<String> extraMusicList) {
        List<MusicItem> musicList = new ArrayList<>();
        MusicItem musicItem;
        for (String musicName : extraMusicList) {
            musicItem = getMusicItemByName(context, musicName);
            if (musicItem != null) {
                musicList.add(musicItem);
            }
        }
        return musicList;
    }

    public static File getMusicFolder(Context context) {
        return new File(StorageUtils.getInternalCacheFolder(context), "music");
    }

    @Override
    public String toString() {
        return "MusicStore{" +
                "musicStore=" + musicStore +
                '}';
    }
}
