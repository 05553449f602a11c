/*
 * Builds a producer from thirteen photo media and saves it through EngineSave as story.mp4 in the
 * cache directory. The test has no assertion, so it passes as long as source selection and save
 * complete without throwing.
 */
package com.dranoto.engine;

import android.app.Application;
import android.content.Context;

import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.ee.MediaCluster;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.Producer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The video save of a producer's segments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineSaveTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aProducerWithCollageSegmentsIsSaved() {
        List<MediaDescriptorDatabase.Media> photos = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            photos.add(MediaDescriptorDatabase.Media.createFromFile("/sdcard/DCIM/photo" + i + ".jpg", MediaDescriptorDatabase.MediaType.IMAGE));
        }
        Producer producer = new Producer();
        // thirteen photos give seven single segments and two collages
        producer.sourceSelection(context, new MediaCluster().setMediaList(photos));
        SaveParam saveParam = new SaveParam();
        // The save path is an absolute path inside the app cache directory.
        saveParam.setSavePath(new File(context.getCacheDir(), "story.mp4").getAbsolutePath());

        new EngineSave().save(context, saveParam, null, producer);
    }
}
