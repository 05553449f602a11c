/*
 * Picks a random music item from the theme's extra music list, stores it on the event, and copies
 * its file path and bar duration into the theme; nothing happens without a theme or when the
 * expected time in milliseconds is negative.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.ee.MediaEvent;
import com.dranoto.style.MusicItem;
import com.dranoto.style.MusicStore;

import java.util.List;
import java.util.Random;

public class MusicChooser {
    private static final String TAG = MusicChooser.class.getSimpleName();

    private Context context;

    private MediaEvent mediaEvent;

    private static final Random RANDOM = new Random();

    public MusicChooser(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        if (mediaEvent.getVideoStoryTheme() == null) {
            return;
        }

        // Used only for the negative check and the log line.
        int clusterEndTime = (int) (mediaEvent.calculateExpectedTimeSec(1) * 1000);

        do {
            // clusterEndTime is not changed in the loop, so this check can only stop it on the
            // first pass.
            if (clusterEndTime < 0) {
                return;
            }

            // The list is fetched again on each pass and must not be empty, as Random.nextInt
            // rejects a bound of zero.
            List<MusicItem> musicFilePaths = MusicStore.getInstance(context)
                    .getMusicItems(context, mediaEvent.getVideoStoryTheme().getExtraMusicList());

            int index = RANDOM.nextInt(musicFilePaths.size());
            // The draw repeats until the chosen entry is non-null.
            mediaEvent.setMusicItem(musicFilePaths.get(index));

        } while (mediaEvent.getMusicItem() == null);

        int musicDuration = mediaEvent.getMusicItem().getDuration();

        Log.d(TAG, "prepareMedia: clusterEndTime=" + clusterEndTime + ", musicDuration=" + musicDuration + "for music" + mediaEvent.getMusicItem().getFile().getName());

        String musicPath;
        musicPath = mediaEvent.getMusicItem().getFile().getAbsolutePath();

        mediaEvent.getVideoStoryTheme().setThemeMusicPath(musicPath);
        mediaEvent.getVideoStoryTheme().setBarDurationSec(mediaEvent.getMusicItem().getBarDuration());
    }
}
