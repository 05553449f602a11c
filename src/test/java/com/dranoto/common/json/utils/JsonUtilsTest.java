/*
 * Writes a media cluster, a media item and a label to JSON with createJsonObject and reads them
 * back with createObject. The checks cover a double, a float field and a list of floats. Two tests
 * go through toString and a new JSONObject, so the values are parsed again from text, where
 * org.json reads decimal numbers back as Double.
 */
package com.dranoto.common.json.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dranoto.ee.MediaCluster;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.Media.Label;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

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

    @Test
    public void aFloatFieldIsReadBackFromTheWrittenText() throws Exception {
        MediaCluster cluster = new MediaCluster();
        cluster.getMediaList().add(Media.createFromFile("/sdcard/DCIM/a.jpg", MediaType.IMAGE).setFaceQualityScore(0.5f));
        String text = JsonUtils.createJsonObject(cluster).toString();

        MediaCluster read = (MediaCluster) JsonUtils.createObject(MediaCluster.class, new JSONObject(text));

        assertEquals(0.5f, read.getMediaList().get(0).getFaceQualityScore(), 0);
    }

    @Test
    public void aLabelsFeaturesAreReadBackAsFloats() throws Exception {
        Label label = new Label().setLabel("food").setFeatures(Arrays.asList(0.5f, 0.25f));
        String text = JsonUtils.createJsonObject(label).toString();

        Label read = (Label) JsonUtils.createObject(Label.class, new JSONObject(text));

        // Unboxing to float throws ClassCastException if the read list holds Double values, so
        // this line checks the element type as well as the value.
        float first = read.getFeatures().get(0);
        assertEquals(0.5f, first, 0);
    }
}
