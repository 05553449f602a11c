/*
 * Checks the title keys that getAlbumTitle returns for two sets of dates. The first set is twelve
 * days in May at latitude and longitude 0, 0. The second is nine weekly dates in summer at Paris
 * coordinates. The result map is read under its "searchKey" and "timeKey" entries.
 */
package com.dranoto.v3.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * The time-based title keys follow the span of the photos' dates and, for a season, the place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class TimeBaseAutoTitleTest {

    @Test
    public void photosOverTwelveDaysGetTheMonthTitle() {
        ArrayList<Long> times = new ArrayList<>();
        // Days 3 to 14 inclusive give twelve dates.
        for (int day = 3; day <= 14; day++) {
            times.add(time(2023, Calendar.MAY, day));
        }

        Map<String, ArrayList<String>> title = TimeBaseAutoTitle.getAlbumTitle(RuntimeEnvironment.getApplication(), times, 0, 0);

        assertTrue(title.get("searchKey").get(0).startsWith("autotitle.searchkey.month."));
        assertEquals(Arrays.asList("autotitle.keyword.month05"), title.get("timeKey"));
    }

    @Test
    public void summerPhotosInParisGetTheSummerTitle() {
        ArrayList<Long> times = new ArrayList<>();
        // Weekly from 7 June to 2 August; the middle one is 5 July.
        for (int week = 0; week < 9; week++) {
            // The last date is June 7 + 56 = June 63. The lenient Calendar rolls this into August
            // 2 (June has 30 days and July 31).
            times.add(time(2023, Calendar.JUNE, 7 + week * 7));
        }

        Map<String, ArrayList<String>> title = TimeBaseAutoTitle.getAlbumTitle(RuntimeEnvironment.getApplication(), times, 48.8566, 2.3522);

        assertEquals(Arrays.asList("autotitle.searchkey.summer"), title.get("searchKey"));
    }

    private static long time(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the fields not set, so each time is exactly noon in the default
        // time zone.
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }
}
