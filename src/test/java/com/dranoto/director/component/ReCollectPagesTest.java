/*
 * Runs the page-merging step on a cluster of two director items that each hold two portrait
 * photos, and checks the pages are merged into one holding all four. A second test writes a
 * minimal theme folder and runs both director versions on one video with two segments. It then
 * checks that every resulting item's first segment starts at or after the 6 s boundary.
 */
package com.dranoto.director.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranoto.director.Director;
import com.dranoto.director.DirectorV2;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.style.StyleStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;

/** The album story's last page step: neighbouring pages of portrait photos become one page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReCollectPagesTest {

    @Test
    public void twoPortraitPagesBecomeOnePageWithAllTheirPhotos() {
        MediaCluster cluster = new MediaCluster();
        for (int page = 0; page < 2; page++) {
            DirectorItem item = new DirectorItem();
            for (int i = 0; i < 2; i++) {
                // At 3000 x 4000 each photo is portrait; the names p00, p01, p10 and p11 keep the
                // four media distinct.
                item.getMediaList().add(Media.createFromFile("/sdcard/DCIM/p" + page + i + ".jpg", MediaType.IMAGE)
                        .setWidth(3000).setHeight(4000));
            }
            cluster.getDirectorItems().add(item);
        }
        // process changes the cluster's director item list in place, so the same cluster is
        // inspected afterwards.
        new ReCollectPages(RuntimeEnvironment.getApplication(), new MediaEvent(), Collections.singletonList(cluster)).process();

        assertEquals(1, cluster.getDirectorItems().size());
        assertEquals(4, cluster.getDirectorItems().get(0).getMediaList().size());
    }

    /** A video whose good part starts at 6 s: the directors cut their windows from that part only. */
    @Test
    public void videoWindowsComeFromItsGoodSegmentOnly() throws Exception {
        // The theme files are written once before the loop and are shared by both director runs.
        File theme = new File(StyleStore.getThemesFolder(RuntimeEnvironment.getApplication()), "auto");
        theme.mkdirs();
        new File(theme, "auto.mv").createNewFile();
        try (FileWriter out = new FileWriter(new File(theme, "style.properties"))) {
            out.write("use.in.auto=true\n");
        }
        for (int run = 0; run < 2; run++) {
            MediaCluster cluster = new MediaCluster();
            ProducerItem video = new ProducerItem(Media.createFromFile("/sdcard/DCIM/v.mp4", MediaType.VIDEO));
            // Times are in microseconds: the first segment covers 0 to 6 s and the second 6 to 10
            // s, with different score values. Every window must begin at 6_000_000 or later.
            video.setSegmentList(Arrays.asList(new Media.Segment(0, 6_000_000, 10, 90, 0), new Media.Segment(6_000_000, 10_000_000, 80, 50, 0)));
            cluster.getProducerItems().add(video);
            // Run 0 uses DirectorV2 and run 1 uses Director, each on a fresh cluster and video, so
            // one run's output cannot feed the other.
            if (run == 0) {
                new DirectorV2(RuntimeEnvironment.getApplication(), cluster).process();
            } else {
                new Director(RuntimeEnvironment.getApplication(), cluster).process();
            }

            assertFalse(cluster.getDirectorItems().isEmpty());
            for (DirectorItem item : cluster.getDirectorItems()) {
                assertTrue(item.getSegmentList().get(0).getStartTimeUs() >= 6_000_000);
            }
        }
    }
}
