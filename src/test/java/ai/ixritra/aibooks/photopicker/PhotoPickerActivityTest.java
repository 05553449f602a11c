/*
 * Checks how PhotoPickerActivity counts photos that arrive pre-selected in its intent against the
 * minimum and maximum it was given. The open helper builds that intent, and the photo helper
 * writes small files into the cache directory so each path exists. The first test checks that
 * Apply is enabled, returns the paths in their given order with RESULT_OK, and finishes the
 * activity. The second checks that too few pre-selected photos leave Apply disabled and show the
 * minimum message.
 */
package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.puppibook.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The picker as the editors open it to add photos: the pre-selected photos count against the
 * minimum and maximum, and Apply hands the selection back.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

    /**
     * Runs before each test; no stub servers are started because these tests use only local paths.
     */
    @Before
    public void setUp() {
        // The Facebook tab needs its SDK started, which the manifest's provider does on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
    }

    /**
     * Writes a one-byte file, which is enough for the picker to be given a path that exists on
     * disk.
     */
    private static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file.getAbsolutePath();
    }

    /**
     * The pre-selected paths go in as an ArrayList extra; calling open with none passes an empty
     * list, not a missing extra.
     */
    private static PhotoPickerActivity open(int min, int max, String... preSelected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, min);
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, max);
        intent.putStringArrayListExtra(PhotoPickerActivity.KEY_PRE_SELECTED_PHOTOS, new ArrayList<>(Arrays.asList(preSelected)));
        return Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
    }

    @Test
    public void applyReturnsTheSelectedPhotos() throws Exception {
        String a = photo("a.jpg");
        String b = photo("b.jpg");
        // Two pre-selected photos meet the minimum of two and stay under the maximum of three.
        PhotoPickerActivity activity = open(2, 3, a, b);

        assertTrue(activity.getButtonApply().isEnabled());
        // With the minimum met, the label counts against the maximum: "2 / 3" followed by the
        // maximum text.
        assertEquals("2 / 3 " + activity.getString(R.string.txt_maximum_picked),
                ((TextView) activity.findViewById(R.id.tvPhotoSelected)).getText().toString());

        activity.getButtonApply().performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result keeps the pre-selected order, a before b.
        assertEquals(Arrays.asList(a, b), shadowOf(activity).getResultIntent().getStringArrayListExtra(PhotoPickerActivity.KEY_PHOTOS));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void belowTheMinimumApplyStaysOff() throws Exception {
        // One pre-selected photo is below the minimum of two.
        PhotoPickerActivity activity = open(2, 3, photo("c.jpg"));

        assertFalse(activity.getButtonApply().isEnabled());
        // Below the minimum, the label counts against the minimum instead: "1 / 2" followed by the
        // minimum text.
        assertEquals("1 / 2 " + activity.getString(R.string.txt_minimum_picked),
                ((TextView) activity.findViewById(R.id.tvPhotoSelected)).getText().toString());
    }
}
