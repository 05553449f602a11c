/*
 * Drives NativePageBuilder.build with hand-made photo lists and reads back what it writes into
 * BuildParams and into each Media: page index, sub-collection index, cover candidate rank and
 * group counts. One test builds a two-day trip that includes a document and a pair of similar
 * photos. The other checks that the page count stays at or below the maximum and never exceeds the
 * number of photos. The native libraries are loaded before each test.
 */
package com.dranoto.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubnative.NativeLibraries;

/**
 * The page builder stand-in (libpage_builder) through NativePageBuilder.build: photos filtered,
 * grouped by time and place, spread over pages within the limits, cover candidates ranked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativePageBuilderTest {
    /**
     * One hour in milliseconds, the unit setDateTimeMs takes.
     */
    private static final long HOUR = 3600_000L;

    @Before
    public void setUp() {
        // Each test first requires the native libraries to load, asserting the value that load
        // returns.
        assertEquals("", NativeLibraries.load());
    }

    private static NativePageBuilder.Media photo(String id, long time, double lat, double lng, float quality) {
        // The setters chain, so a photo is built in one expression; every field not set here keeps
        // its default.
        return new NativePageBuilder.Media().setMediaId(id).setDateTimeMs(time).setLatitude(lat).setLongitude(lng).setQualityScore(quality);
    }

    private static Map<String, NativePageBuilder.Media> byId(List<NativePageBuilder.Media> list) {
        Map<String, NativePageBuilder.Media> map = new HashMap<>();
        // Keyed by media id so that results can be looked up whatever order build leaves the list
        // in; a repeated id would keep only the last one.
        for (NativePageBuilder.Media m : list) map.put(m.getMediaId(), m);
        return map;
    }

    @Test
    public void buildsPagesFromGroupedPhotos() {
        List<NativePageBuilder.Media> media = new ArrayList<>();
        // day 1 in London: two moments; day 2 in Dublin
        media.add(photo("l1", 0, 51.50, -0.12, 80));
        media.add(photo("l2", HOUR, 51.51, -0.13, 70));
        // Four hours after l2 at the same place, so London splits into two time groups; Dublin
        // adds a third, giving getTotalTimeGroups of 3.
        media.add(photo("l3", 5 * HOUR, 51.50, -0.12, 60));
        // A document with the highest quality, 90, one millisecond after l3; build must still
        // leave it without a page.
        media.add(photo("doc", 5 * HOUR + 1, 51.50, -0.12, 90).setDocument(true));
        // d1 and d2 share similarity group 7, and d2 is stronger at 95 against 75, so d1 is the
        // one dropped.
        media.add(photo("d1", 30 * HOUR, 53.35, -6.26, 75).setSimilarityGroupIndex(7));
        media.add(photo("d2", 30 * HOUR + 1000, 53.35, -6.26, 95).setSimilarityGroupIndex(7));
        media.add(photo("d3", 31 * HOUR, 53.35, -6.26, 65));
        NativePageBuilder.BuildParams params = new NativePageBuilder.BuildParams().setMediaList(media)
                .setOperation(NativePageBuilder.OPERATION_ALL_V3).setMinimumPages(2).setMaximumPages(4).setSweetSpotPages(3);

        NativePageBuilder.build(params);

        Map<String, NativePageBuilder.Media> out = byId(params.getMediaList());
        assertEquals(7, out.size());
        assertEquals(3, params.getTotalTimeGroups());
        assertEquals(2, params.getTotalLocationGroups());
        assertEquals(2, params.getTotalSubCollection());
        // The test reads getNextPage as the page count, so every page index below must be 0, 1 or
        // 2.
        assertEquals(3, params.getNextPage());
        // the document and the weaker of two similar photos get no page
        assertEquals(-1, out.get("doc").getPageIndex());
        assertEquals(-1, out.get("d1").getPageIndex());
        // the rest keep their time order over the three pages
        int last = 0;
        // Along time order, page indexes must never decrease and must each stay below 3.
        for (String id : new String[]{"l1", "l2", "l3", "d2", "d3"}) {
            int page = out.get(id).getPageIndex();
            assertTrue(id, page >= last && page < 3);
            last = page;
        }
        // l1 and l3 belong to different time groups but share London's sub-collection.
        assertEquals(out.get("l1").getSubCollectionIndex(), out.get("l3").getSubCollectionIndex());
        // Dublin forms the second sub-collection, index 1.
        assertEquals(1, out.get("d3").getSubCollectionIndex());
        // The better photo of the similar pair ranks 1 as a cover candidate, while the page-less
        // document ranks 0.
        assertEquals(1, out.get("d2").getCoverCandidateRank());
        assertEquals(0, out.get("doc").getCoverCandidateRank());
    }

    @Test
    public void pageCountStaysWithinTheLimits() {
        List<NativePageBuilder.Media> media = new ArrayList<>();
        // Forty photos one minute apart at one place, with a sweet spot of 40 pages, above the
        // maximum of 10.
        for (int i = 0; i < 40; i++) media.add(photo("p" + i, i * 60_000L, 0, 0, 50));
        NativePageBuilder.BuildParams params = new NativePageBuilder.BuildParams().setMediaList(media)
                .setMinimumPages(4).setMaximumPages(10).setSweetSpotPages(40);
        NativePageBuilder.build(params);
        // The maximum of 10 wins over the sweet spot of 40.
        assertEquals(10, params.getNextPage());

        List<NativePageBuilder.Media> few = new ArrayList<>();
        for (int i = 0; i < 3; i++) few.add(photo("f" + i, i, 0, 0, 50));
        // A minimum of 20 pages with only three photos.
        params = new NativePageBuilder.BuildParams().setMediaList(few).setMinimumPages(20).setMaximumPages(80);
        NativePageBuilder.build(params);
        // never more pages than photos
        assertEquals(3, params.getNextPage());
    }
}
