package ai.ixritra.product.lib.theme.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dranoto.v3.gps.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Book themes from the assets: cover targets chosen by page-count band and merged from the
 * parent themes, the print template size per band and product, and the target string language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InternalThemeEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Element frontCover(Theme theme, int page) {
        return theme.filtered(Collections.singletonList(new PageRange(page, page))).get("COVER").get("FRONT_COVER");
    }

    @Test
    public void templateThemeTargetsFollowThePageBand() {
        Theme theme = InternalThemeEngine.INSTANCE.get(context, "Travel 01", null, false);
        assertEquals("kids-02GS", theme.getGpsId());

        assertEquals(0.518348624, frontCover(theme, 10).targetRect().getLeft(), 1e-6);
        assertEquals(0.522727273, frontCover(theme, 48).targetRect().getLeft(), 1e-6);
        // The last band has no end, so a long book still gets its targets.
        assertEquals(0.53125, frontCover(theme, 120).targetRect().getLeft(), 1e-6);

        // The cover photo comes from the theme itself, the title from __parent__; both are laid
        // out inside the front cover.
        Element front = frontCover(theme, 48);
        Rect photo = front.get("COVER_IMAGE").targetRect();
        Rect title = front.get("TITLE").targetRect();
        for (Rect r : new Rect[]{photo, title}) {
            assertTrue(r.toString(), r.getLeft() > 0.5227 && r.getRight() <= 1.0 && r.getLeft() < r.getRight());
            assertTrue(r.toString(), r.getTop() >= 0.0 && r.getBottom() <= 1.0 && r.getTop() < r.getBottom());
        }
    }

    @Test
    public void unknownThemeIsEmpty() {
        assertEquals("", InternalThemeEngine.INSTANCE.get(context, "no such cover", null, false).getId());
    }

    @Test
    public void templateSizeGrowsWithThePageBand() {
        InternalThemeEngine engine = InternalThemeEngine.INSTANCE;
        assertEquals(5388, engine.get(context, new PageRange(42, 42), null).getWidth());
        assertEquals(5436, engine.get(context, new PageRange(43, 43), null).getWidth());
        Template small = engine.get(context, new PageRange(20, 20), "PAP_201");
        assertEquals(3948, small.getWidth());
        assertEquals(2556, small.getHeight());
        Template large = engine.get(context, new PageRange(150, 150), "PAP_348");
        assertEquals(5532, large.getWidth());
        assertEquals(3516, large.getHeight());
    }

    @Test
    public void targetStringsResolveInsideTheirParentBox() {
        // Golden-ratio steps run from -5 (the start edge) through 0 (the middle) to 5 (the end).
        assertRect(0f, 0f, 1f, 1f, StringToRectKt.Parse("grb2,5,5|-5|-5|5|5").getRectFloat());
        // A plain b2 box counts whole units of a 1 by 1 box.
        assertRect(0f, 0f, 1f, 1f, StringToRectKt.Parse("b2|0|0|1|1").getRectFloat());
        // The sections after the fifth describe the parent box: here its top-left quarter.
        assertRect(0.25f, 0.25f, 0.5f, 0.5f, StringToRectKt.Parse("grb2,5,5|0|0|5|5|grb2,5,5|-5|-5|0|0").getRectFloat());
        // Terms joined by '+' add up; "1/4" is a fraction of a unit.
        assertRect(0.25f, 0f, 1f, 1f, StringToRectKt.Parse("b2|0+1/4|0|1|1").getRectFloat());
    }

    private static void assertRect(float l, float t, float r, float b, float[] actual) {
        assertEquals(l, actual[0], 1e-5);
        assertEquals(t, actual[1], 1e-5);
        assertEquals(r, actual[2], 1e-5);
        assertEquals(b, actual[3], 1e-5);
    }
}
