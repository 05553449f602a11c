package com.dranoto.common.json.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dranoto.ee.MediaCluster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reflective JSON form the engines write media clusters and events to files in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {

    @Test
    public void aClusterWithAConstantIsReadBackWhole() {
        MediaCluster cluster = new MediaCluster().setDensity(2.5);

        MediaCluster read = (MediaCluster) JsonUtils.createObject(MediaCluster.class, JsonUtils.createJsonObject(cluster));

        assertEquals(2.5, read.getDensity(), 0);
    }
}
