/*
 * Runs TextProcessor over a MediaCluster built from MediaDescriptorDatabase entries and checks the
 * caption parts it yields. These are the hour text written into the cluster's TextMap and the
 * words of the processor's sentence. Geocoder lookups are replaced by a Robolectric shadow that
 * answers every location with the same address in Ireland, so the country text does not depend on
 * a network service. process sets the cluster's media, constructs the processor and runs it;
 * results are read either from the cluster or from the processor.
 */
package com.dranoto.text;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.TextMap;
import com.dranoto.mddb.MediaDescriptorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The caption words of a media cluster: its time and the country its photos were taken in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TextProcessorTest.ShadowDublinGeocoder.class)
public class TextProcessorTest {

    /** Every place lies in Dublin. */
    @Implements(Geocoder.class)
    public static class ShadowDublinGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address dublin = new Address(Locale.US);
            dublin.setCountryName("Ireland");
            dublin.setLocality("Dublin");
            dublin.setFeatureName("Trinity College");
            return Collections.singletonList(dublin);
        }
    }

    private static MediaDescriptorDatabase.Media photo(String name, int hourOfDay, Float lat, Float lng) {
        Calendar cal = Calendar.getInstance();
        // Only the hour varies: the date is fixed and minutes and seconds are zeroed, while
        // milliseconds keep the current clock's value.
        cal.set(2024, Calendar.JUNE, 1, hourOfDay, 0, 0);
        return MediaDescriptorDatabase.Media.createFromFile("/DCIM/" + name + ".jpg")
                .setDateTime(cal.getTimeInMillis()).setLatitude(lat).setLongitude(lng);
    }

    private static TextProcessor process(MediaCluster cluster, MediaDescriptorDatabase.Media... media) {
        List<MediaDescriptorDatabase.Media> list = new ArrayList<>();
        Collections.addAll(list, media);
        cluster.setMediaList(list);
        TextProcessor processor = new TextProcessor(RuntimeEnvironment.getApplication(), cluster);
        processor.process();
        return processor;
    }

    private static String timeOf(MediaDescriptorDatabase.Media media) {
        MediaCluster cluster = new MediaCluster();
        process(cluster, media);
        return cluster.getTextMap().getTime();
    }

    @Test
    public void timeTextShowsTheHourThePhotoWasTaken() {
        // Hour 15 must read 3PM and 9 must read 9AM on a 12-hour clock without minutes; hour 12 is
        // expected as 12PM.
        assertEquals("3PM", timeOf(photo("afternoon", 15, null, null)));
        assertEquals("12PM", timeOf(photo("noon", 12, null, null)));
        assertEquals("9AM", timeOf(photo("morning", 9, null, null)));
    }

    @Test
    public void countryIsNamedOnceForSeveralGeotaggedPhotos() {
        // Three photos within about a hundredth of a degree of each other, all of which the shadow
        // resolves to Ireland.
        TextProcessor processor = process(new MediaCluster(),
                photo("a", 10, 53.34f, -6.25f),
                photo("b", 11, 53.35f, -6.26f),
                photo("c", 12, 53.35f, -6.26f));

        // The country must appear once however many photos share it.
        assertEquals(1, Collections.frequency(processor.sentence, "Ireland"));
        // Counts the sentence words that match any entry of TextMap.POSSIBLE_PREPOSITIONS; exactly
        // one is expected.
        int prepositions = 0;
        for (String word : processor.sentence) {
            for (String preposition : TextMap.POSSIBLE_PREPOSITIONS) {
                if (preposition.equals(word)) prepositions++;
            }
        }
        // The sentence itself is the failure message, so a wrong count shows the words that were
        // produced.
        assertEquals(processor.sentence.toString(), 1, prepositions);
    }
}
