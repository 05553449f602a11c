/*
 * Asks MVVideoAnalyser which of six evenly spaced candidate frame times it needs, then feeds it
 * four solid-colour frames. It checks that the result is a single merged segment holding the
 * chosen frame times once each, one quality value per frame and one similarity value per adjacent
 * pair.
 */
package com.dranoto.mvvideoanalyser;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/** The video scanner's highlight segments, found from the frames of a video. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MVVideoAnalyserTest {

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void shortScenesMergeIntoOneSegmentWithEachFrameOnce() {
        MVVideoAnalyser analyser = new MVVideoAnalyser(RuntimeEnvironment.getApplication());
        ArrayList<Long> frameTimes = analyser.getRequiredIFramesArrayList(
                new ArrayList<>(Arrays.asList(1000000L, 2000000L, 3000000L, 4000000L, 5000000L, 6000000L)));
        // Four frames of different solid colours; the segment is expected to keep four quality
        // values, one per frame passed here.
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}) {
            analyser.analyzeFrame(filled(color));
        }

        ArrayList<MVVideoAnalyserSegment> segments = analyser.getSegmentArray();
        assertEquals(1, segments.size());
        // The segment's frame times must equal the list the analyser chose at the start, with no
        // time repeated or lost by the merge.
        assertEquals(frameTimes, segments.get(0).getIFrameTimesArray());
        assertEquals(4, segments.get(0).getQualityArray().size());
        // Four frames have three neighbouring pairs, hence three similarity values.
        assertEquals(3, segments.get(0).getSimilarityIndexArray().size());
        // Releases the analyser once its segments have been read.
        analyser.close();
    }
}
