/*
 * Picks a video story theme for an event so that auto themes rotate without repeats until all have
 * been used. The file names used in the current round are kept as a string set in the default
 * shared preferences. An event without a theme gets a random pick among the auto themes not yet in
 * that set. Once none are left, the set is reset and any auto theme may be picked. The event's
 * theme, whether preset or newly picked, is then added and the set is written back.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranoto.ee.MediaEvent;
import com.dranoto.style.StyleStore;
import com.dranoto.style.VideoStoryTheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ThemeChooser {
	private static final String TAG = "ThemeChooser";

	private static final Random RANDOM = new Random();

	private static final String KEY_TMEME_CHOOSER_CURRENT_SET = "theme.chooser.current.set";

	private long THREE_MONTHS = -813934592L;
	private Context context;
	private MediaEvent mediaEvent;

	public ThemeChooser(Context context, MediaEvent mediaEvent) {
		this.context = context;
		this.mediaEvent = mediaEvent;
	}

	public void process() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// copy, since the set returned by SharedPreferences must not be modified
		final Set<String> currentThemeSet = new HashSet<String>(sharedPreferences.getStringSet(KEY_TMEME_CHOOSER_CURRENT_SET, new HashSet<String>()));
		Log.d(TAG, "process: " + currentThemeSet);

		switch (mediaEvent.getShortType()) {
			default:
				break;
		}

		if (mediaEvent.getVideoStoryTheme() == null) {
			final List<VideoStoryTheme> videoStoryThemeList = StyleStore.getInstance(context).getAutoVideoStoryThemeList(context);
			final List<VideoStoryTheme> availableVideoStoryThemeList = new ArrayList<VideoStoryTheme>();
			for (VideoStoryTheme theme : videoStoryThemeList) {
				// Themes count as used by file name, so two themes with the same file name share
				// one entry.
				if (!currentThemeSet.contains(theme.getThemeFileName())) {
					availableVideoStoryThemeList.add(theme);
				}
			}
			if (availableVideoStoryThemeList.isEmpty()) {
				// every theme has been used, start a new round
				availableVideoStoryThemeList.addAll(videoStoryThemeList);
				// Clearing before the add below means the new round starts out holding only the
				// theme picked now.
				currentThemeSet.clear();
			}
			// The auto theme list must not be empty here, since nextInt(0) throws
			// IllegalArgumentException.
			mediaEvent.setVideoStoryTheme(availableVideoStoryThemeList.get(RANDOM.nextInt(availableVideoStoryThemeList.size())));
		}
		// A theme the caller had already set is recorded too, so it counts as used in this round.
		currentThemeSet.add(mediaEvent.getVideoStoryTheme().getThemeFileName());
		Log.d(TAG, "process: " + currentThemeSet);
		// commit writes synchronously, so the next event reads the updated set.
		sharedPreferences.edit().putStringSet(KEY_TMEME_CHOOSER_CURRENT_SET, currentThemeSet).commit();
	}
}
