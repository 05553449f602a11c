package com.dranoto.director.component;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
                item.getMediaList().add(Media.createFromFile("/sdcard/DCIM/p" + page + i + ".jpg", MediaType.IMAGE)
                        .setWidth(3000).setHeight(4000));
            }
            cluster.getDirectorItems().add(item);
        }
        new ReCollectPages(RuntimeEnvironment.getApplication(), new MediaEvent(), Collections.singletonList(cluster)).process();

        assertEquals(1, cluster.getDirectorItems().size());
        assertEquals(4, cluster.getDirectorItems().get(0).getMediaList().size());
    }
}
