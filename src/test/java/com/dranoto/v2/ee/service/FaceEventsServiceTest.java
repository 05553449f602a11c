package com.dranoto.v2.ee.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The year book and flip book of the owner's face: the photos found become one collection. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class FaceEventsServiceTest {

    @Test
    public void photosWhoseDateIsUnknownStillJoinTheYearBook() {
        Context context = RuntimeEnvironment.getApplication();
        // Photos known to the media database whose files are no longer on the phone, so no date
        // can be read for them.
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String path = new File(context.getCacheDir(), "DCIM/Camera/gone_" + i + ".jpg").getAbsolutePath();
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(path);
            media.setQuality(0.5);
            MediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
            photos.add(path);
        }

        CollectionMediaDescriptorDatabase.Collection collection =
                FaceEventsService.createCollection(context, photos, -1L, -1L, "YEARBOOK_OWNER", null, "My Life");

        assertEquals(3, collection.getMediaList().size());
        assertEquals(3, CollectionMediaDescriptorDatabase.Medias.queryAll(context, collection.getCollectionId()).size());
    }
}
