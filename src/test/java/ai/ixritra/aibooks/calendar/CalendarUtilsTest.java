/*
 * Tests the calendar helpers in Utils against small templates: surface indexes mapped to years and
 * months, month labels, and the static per-surface photo count map. One test sets that map
 * directly, and another builds it from a template file written under the app's files folder.
 */
package ai.ixritra.aibooks.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The calendar's month arithmetic: which year and month a page surface shows, the month labels,
 * and the mapping between photo indexes and surfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarUtilsTest {
    /**
     * The Robolectric application serves as the context for every Utils call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    // December of the year before, then January and February of the main year.
    private final GetTemplateResponse template = new Gson().fromJson("{\"metadata\":{\"mainYear\":\"2025\",\"years\":["
            + "{\"year\":\"2024\",\"months\":[{\"month\":12}]},"
            + "{\"year\":\"2025\",\"months\":[{\"month\":1},{\"month\":2}]}]}}", GetTemplateResponse.class);

    @Test
    public void surfacesCountMonthsAcrossTheYears() {
        // Surfaces count the template's months in order from 1 across its years: surface 1 is
        // December 2024, surface 2 January 2025, surface 3 February 2025.
        assertEquals(2024, Utils.getYearFromSufaceIndex(context, 1, template));
        assertEquals(12, Utils.getMonthFromSufaceIndex(context, 1, template));
        assertEquals(2025, Utils.getYearFromSufaceIndex(context, 3, template));
        assertEquals(2, Utils.getMonthFromSufaceIndex(context, 3, template));
        // The cover (surface 0) and surfaces past the last month fall back to the main year.
        assertEquals(2025, Utils.getYearFromSufaceIndex(context, 0, template));
        assertEquals(2025, Utils.getYearFromSufaceIndex(context, 9, template));
    }

    @Test
    public void monthLabelsNameOtherYears() {
        Locale.setDefault(Locale.US);
        assertEquals("Feb", Utils.getMonthTextByIndex(context, 2025, 2, true));
        assertEquals("Dec(2024)", Utils.getMonthTextByIndex(context, 2024, 12, false));
    }

    @Test
    public void photoIndexesMapToSurfaces() {
        LinkedHashMap<Integer, Integer> photosInSurface = new LinkedHashMap<>();
        photosInSurface.put(0, 1);
        photosInSurface.put(1, 2);
        photosInSurface.put(2, 3);
        // The map is static state in Utils, so it stays in place for the lookups below and for any
        // later test that reads it without rebuilding.
        Utils.setPhotosInSurfaceMap(photosInSurface);

        assertEquals(2, Utils.getPhotoIndexForSurface(context, 1));
        assertEquals(0, Utils.getSurfaceIndexFromPhotoIndex(context, 0));
        // The asserts fit cumulative counts: surface 0 holds photo index 0, surface 1 indexes 1-2
        // and surface 2 indexes 3-5.
        assertEquals(1, Utils.getSurfaceIndexFromPhotoIndex(context, 2));
        assertEquals(2, Utils.getSurfaceIndexFromPhotoIndex(context, 5));
        // An index past the last photo gives surface 0.
        assertEquals(0, Utils.getSurfaceIndexFromPhotoIndex(context, 6));
    }

    @Test
    public void aCyclablePhotoCountsOnEverySurfaceThatOneOfItsStrategyValuesReaches() throws Exception {
        // A photo from surfaces 1 and 2 that repeats every three surfaces: surfaces 1, 2, 4 and 5.
        File folder = new File(context.getFilesDir(), "templates/cyclic");
        // The template folder is named after the cover template set on the book below, so building
        // the map reads this cover.json.
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "cover.json"))) {
            out.write("{\"cover\":{\"assets\":[]},\"pages\":{\"assets\":[{\"type\":\"PHOTO\",\"strategy\":[1,2],"
                    + "\"cyclable\":true,\"cycle\":3}]},\"metadata\":{\"years\":[{\"year\":\"2025\",\"months\":["
                    + "{\"month\":1,\"surface\":1},{\"month\":2,\"surface\":2},{\"month\":3,\"surface\":3},"
                    + "{\"month\":4,\"surface\":4},{\"month\":5,\"surface\":5}]}]}}");
        }
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
        ixriTra.setCoverTemplate("cyclic");
        // Builds the static map from the template, which getPhotosInSurfaceMap reads back.
        Utils.makeNumOfPhotosInSurfaceMap(context, ixriTra);

        // Surface 0 has no photo; the strategy gives surfaces 1 and 2, and the cycle of 3 adds 1 +
        // 3 = 4 and 2 + 3 = 5. Surface 3 stays 0, and 7 and 8 lie past the five months.
        assertEquals(Arrays.asList(0, 1, 1, 0, 1, 1), new ArrayList<>(Utils.getPhotosInSurfaceMap().values()));
    }
}
