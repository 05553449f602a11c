/*
 * Writes Media records through MediaDescriptorDatabase.Medias and reads them back by file path. It
 * also checks which provider authority is found from a class-name suffix, how signed
 * latitude-longitude strings are parsed, and that a closed story list cursor no longer calls its
 * change callback. The story tests insert a record and idle the main looper, so change
 * notifications are delivered before the count is checked.
 */
package com.dranoto.mddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.db.provider.ProviderUtils;
import com.dranoto.videostory.utils.VideoStoryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The per-file media descriptors, stored behind the provider that the manifest declares and that
 * is found at run time by its class name (the collection and story providers end with the same
 * name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MediaDescriptorDatabaseTest {

    @Test
    public void mediaDescriptorsAreStoredThroughTheirOwnProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // getAuthority matches the provider by the end of its class name; the expected value pins
        // the match to the media descriptor provider, not another provider whose name ends the
        // same way.
        assertEquals("com.puppibook.app.media.database",
                ProviderUtils.getAuthority(context, "MediaDescriptorDatabaseProvider"));

        // setDateTime changes the Media in place before insertOrUpdate writes it.
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile("/DCIM/a.jpg");
        media.setDateTime(1234L);
        MediaDescriptorDatabase.Medias.insertOrUpdate(context, media);

        MediaDescriptorDatabase.Media stored = MediaDescriptorDatabase.Medias.query(context, "/DCIM/a.jpg");
        assertNotNull(stored);
        // Long.valueOf makes the comparison between boxed values, matching what getDateTime
        // returns.
        assertEquals(Long.valueOf(1234L), stored.getDateTime());
    }

    @Test
    public void aPhotoWithoutCoordinatesIsReadBackWithoutCoordinates() {
        Context context = RuntimeEnvironment.getApplication();
        MediaDescriptorDatabase.Medias.insertOrUpdate(context, MediaDescriptorDatabase.Media.createFromFile("/DCIM/b.jpg"));

        MediaDescriptorDatabase.Media stored = MediaDescriptorDatabase.Medias.query(context, "/DCIM/b.jpg");
        assertNotNull(stored);
        // A missing latitude comes back as null, not 0, so no position is distinct from the point
        // 0,0.
        assertNull(stored.getLatitude());
    }

    @Test
    public void aVideoLocationKeepsBothSignedCoordinates() {
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile("/DCIM/c.mp4");
        // The string is latitude then longitude, each with its own sign; the second sign marks
        // where longitude starts, e.g. +37.4219 then -122.0840.
        media.setLocation("+37.4219-122.0840");
        assertEquals(37.4219, media.getLatitude(), 1e-4);
        assertEquals(-122.0840, media.getLongitude(), 1e-4);

        // The signs are swapped from the first case, so a minus is read for latitude and a plus
        // for longitude.
        media.setLocation("-33.8688+151.2093");
        assertEquals(-33.8688, media.getLatitude(), 1e-4);
        assertEquals(151.2093, media.getLongitude(), 1e-4);
    }

    @Test
    public void aClosedAlbumStoryListIsNoLongerToldOfChanges() {
        Context context = RuntimeEnvironment.getApplication();
        final int[] changes = {0};
        Runnable onChange = () -> changes[0]++;
        // A screen loads the list, closes it and loads it again.
        AlbumStoryUtils.getAutoAlbumStoryOutputList(context, onChange).close();
        MediaDescriptorDatabase.Media.MediaCursor list = AlbumStoryUtils.getAutoAlbumStoryOutputList(context, onChange);

        MediaDescriptorDatabase.Medias.insertOrUpdate(context, MediaDescriptorDatabase.Media.createFromFile("/DCIM/d.jpg"));
        // Idling the main looper delivers the change notification; a count of exactly one means
        // only the open cursor reacted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        list.close();
    }

    @Test
    public void aClosedVideoStoryListIsNoLongerToldOfChanges() {
        Context context = RuntimeEnvironment.getApplication();
        final int[] changes = {0};
        Runnable onChange = () -> changes[0]++;
        // A screen loads the list, closes it and loads it again.
        VideoStoryUtils.getAutoVideoStoryOutputList(context, onChange).close();
        // Same check as the album case, for the video story list.
        MediaDescriptorDatabase.Media.MediaCursor list = VideoStoryUtils.getAutoVideoStoryOutputList(context, onChange);

        MediaDescriptorDatabase.Medias.insertOrUpdate(context, MediaDescriptorDatabase.Media.createFromFile("/DCIM/e.jpg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        list.close();
    }
}
