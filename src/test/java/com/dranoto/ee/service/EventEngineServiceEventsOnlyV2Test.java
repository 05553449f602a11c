/*
 * Gives the events-only engine a folder of 35 photos taken a minute apart 40 days ago. It starts
 * the engine the way the Stories tab does, runs the requested service and waits for the render
 * thread. It then checks that exactly one story was stored, with all 35 photos, the right start
 * time and a cover. A second test builds an event from one empty video file and checks that its
 * start and end come from the file time.
 */
package com.dranoto.ee.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dranoto.ee.EventEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.LockRunnable;
import com.dranoto.os.ThreadFactory;
import com.dranoto.story.StoryMediaDescriptorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import stubmedia.FolderMediaStore;

/** The events-only engine the Stories tab starts: media-store photos become stories. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventEngineServiceEventsOnlyV2Test {
    /**
     * One minute in milliseconds; the day offset and the photo spacing are built from it.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void photosOfAnOutingBecomeAStory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        // 40 * 24 * 60 minutes is 40 days, so the outing lies well in the past.
        long start = System.currentTimeMillis() - 40L * 24 * 60 * MINUTE;
        writePhotos(camera, "outing", start, 35);
        FolderMediaStore.setFolder(camera);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");

        // as the Stories tab starts it
        EventEngine.startAlbumEngineEventsOnly(context, EngineUtils.getSpecialCaseProcessorSaveExParams(context), "ALBUM_STORY_DEMO_TRIGGER");
        // Under Robolectric, starting a service only records the intent, so the service is built
        // from that recorded intent and given a start command here to make its work run.
        Robolectric.buildService(EventEngineServiceEventsOnlyV2.class, shadowOf((Application) context).getNextStartedService())
                .create().startCommand(0, 1);
        waitForTheEngine();

        List<StoryMediaDescriptorDatabase.Story> stories = StoryMediaDescriptorDatabase.Stories.queryAll(context);
        assertEquals(1, stories.size());
        StoryMediaDescriptorDatabase.Story story = stories.get(0);
        assertEquals(35L, (long) story.getNumberOfPhotos());
        // The 1000 ms tolerance allows for file times kept at second precision; the first photo is
        // dated exactly start.
        assertEquals(start, (long) story.getEventStartTime(), 1000);
        assertNotNull(story.getStoryCoverPhoto());
        assertEquals(35, StoryMediaDescriptorDatabase.Medias.queryAll(context, story.getStoryId()).size());
    }

    @Test
    public void aStoryVideoNotYetDescribedGivesTheEventItsDate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getCacheDir(), "clip.mp4");
        // The file is empty, so the date the event gets is checked against the modification time
        // set next.
        new FileOutputStream(video).close();
        long time = System.currentTimeMillis() - 10L * 24 * 60 * MINUTE;
        video.setLastModified(time);

        com.dranoto.ee.MediaEvent event = ManualEventFinder.createMediaEvent(
                Collections.singletonList(new StoryMediaDescriptorDatabase.Media("story", MediaDescriptorDatabase.Media.createFromFile(video.getPath()))),
                context, EventEngine.Job.create("EXTERNAL"), "EXTERNAL");

        // With a single media item, the event both starts and ends at that item's time, within
        // 1000 ms.
        assertEquals(time, event.getMediaEvent().getEventStartTimeMs(), 1000);
        assertEquals(time, event.getMediaEvent().getEventEndTimeMs(), 1000);
    }

    /** The engine works on its render thread: a task posted after it runs once it is done. */
    private static void waitForTheEngine() throws InterruptedException {
        // The marker only returns true; posted to the render thread, it runs after the tasks
        // queued there before it.
        LockRunnable<Boolean> marker = new LockRunnable<Boolean>() {
            @Override
            protected Boolean execute() {
                return true;
            }
        };
        ThreadFactory.post("render.thread", marker);
        // This allows up to 1200 polls, each waiting up to 50 ms in get, about a minute in total.
        // Idling the main looper in between runs any work the engine posts there.
        for (int i = 0; i < 1200 && marker.get(50) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null from get here means the marker never ran, so the engine did not finish in time.
        assertEquals(Boolean.TRUE, marker.get(50));
    }

    /** One photo a minute, dated by the file time. */
    private static void writePhotos(File folder, String name, long start, int count) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int i = 0; i < count; i++) {
            File file = new File(folder, name + "_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // Photo i is dated start + i minutes, so 35 photos span 34 minutes.
            file.setLastModified(start + i * MINUTE);
        }
    }
}
