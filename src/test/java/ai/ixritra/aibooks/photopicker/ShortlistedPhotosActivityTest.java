/*
 * Opens ShortlistedPhotosActivity with three real JPEGs, where the first is pre-selected and both
 * the minimum and maximum are two. It checks that the list shows one day header and three photos,
 * and that Apply starts disabled. It then taps each photo that was not pre-selected, in adapter
 * order. The first tap fills the second slot and the next is over the maximum. Apply must then be
 * enabled and return the pre-selected path followed by the first tapped one.
 */
package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shortlist as the calendar opens it: the given photos are listed with the pre-selected one
 * ticked, a pick over the maximum is refused, and Apply hands the selection back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortlistedPhotosActivityTest {
    /**
     * JUnit deletes this folder after each test, so the photo files never outlive it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a real 300x200 JPEG so that the list has an image it can decode for the thumbnail.
     */
    private String photo(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void listsTheShortlistAndHandsBackTheSelection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> all = new ArrayList<>(Arrays.asList(photo("a.jpg"), photo("b.jpg"), photo("c.jpg")));
        Intent intent = new Intent(context, ShortlistedPhotosActivity.class);
        // The extras are set by plain string keys with request code 5000, as the calendar's intent
        // carries them.
        intent.putExtra("request_code", 5000);
        // Only the first of the three photos is pre-selected.
        intent.putStringArrayListExtra("pre_selected_photos", new ArrayList<>(all.subList(0, 1)));
        intent.putStringArrayListExtra("all_photos", all);
        // Since the minimum and maximum are both two, one tap completes the selection and any
        // further tap is over the limit.
        intent.putExtra("min_selection", 2);
        intent.putExtra("max_selection", 2);
        ShortlistedPhotosActivity activity = Robolectric.buildActivity(ShortlistedPhotosActivity.class, intent).setup().get();
        // Runs the work posted to the main looper while the list is loaded, so the rows exist
        // before they are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rvPhotos);
        List<GalleryItem> items = ((GalleryGroupAdapter) list.getAdapter()).getGalleryItems();
        // One day title and the three photos.
        assertEquals(4, list.getAdapter().getItemCount());
        // All four rows are laid out, so child index i matches adapter position i in the loop
        // below.
        assertEquals(4, list.getChildCount());
        // Only one photo of the two required is selected so far.
        assertFalse(activity.findViewById(R.id.btnApply).isEnabled());

        String second = null;
        String third = null;
        // Skips header rows and the pre-selected photo. The first photo tapped is recorded as
        // second and the next as third; the third tap must be refused.
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof GalleryPhoto)) continue;
            String path = ((GalleryPhoto) items.get(i)).getMediaPath();
            if (path.equals(all.get(0))) continue;
            list.getChildAt(i).findViewById(R.id.ivPhoto).performClick();
            if (second == null) second = path; else third = path;
            // Idles after each tap so the selection update, or the refusal, runs before the next
            // tap.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The third tap is over the maximum of two and is refused.
        assertTrue(third != null);
        // Two photos, the pre-selected one and the first tap, meet the minimum.
        assertTrue(activity.findViewById(R.id.btnApply).isEnabled());

        activity.findViewById(R.id.btnApply).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The pre-selected photo comes first, then the accepted tap; the refused third path is
        // absent.
        assertEquals(Arrays.asList(all.get(0), second), shadowOf(activity).getResultIntent().getStringArrayListExtra("photos"));
    }
}
