/*
 * Drives PhotoPickerActivity's Facebook tab with the PickerTabs helpers. While signed out it shows
 * the login frame, and its button starts FacebookActivity. The test sends that intent back with
 * RESULT_OK and data from FacebookLoginScreen, then waits for one album. It opens the album, waits
 * for a day title and two photos, picks the first photo, and checks the download on Apply.
 */
package ai.ixritra.aibooks.photopicker;

import static ai.ixritra.aibooks.photopicker.PickerTabs.applyHandsBackTheDownload;
import static ai.ixritra.aibooks.photopicker.PickerTabs.laidOut;
import static ai.ixritra.aibooks.photopicker.PickerTabs.png;
import static ai.ixritra.aibooks.photopicker.PickerTabs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.puppibook.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubsignin.FacebookLoginScreen;

/**
 * The Facebook tab against the photo services' replacement over a folder: signed out it shows
 * Facebook's login button, whose tap opens Facebook's sign-in; the login's result lists the
 * user's albums, an album's photos show, and the picked photo is downloaded when the selection is
 * applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class FacebookFragmentTest {
    @Test
    public void loginListsTheAlbumAndDownloadsThePick() throws Exception {
        // The manifest's provider starts the SDK on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        // Started before the activity is built, so the album and photo requests reach the
        // folder-backed replacement.
        PickerTabs.startPhotoServices();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, 1);
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, 1);
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();

        activity.findViewById(R.id.tab_facebook).performClick();
        // Runs the work the tab switch posted, so the visibility checks see the tab's state after
        // the switch.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmFacebookLogin).getVisibility());
        // The permissions frame stays hidden while signed out.
        assertEquals(View.GONE, activity.findViewById(R.id.frmFacebookPermissions).getVisibility());

        activity.findViewById(R.id.login_button).performClick();
        // Idled so the start of Facebook's sign-in is recorded before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // Delivers the login intent's result to the activity with RESULT_OK, as if sign-in had
        // finished.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, FacebookLoginScreen.result(login));

        RecyclerView folders = activity.findViewById(R.id.rvFacebookFolders);
        // Waits for exactly one album row to be laid out, so that getChildAt(0) exists.
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && laidOut(folders, 1));
        // After the login result, the login frame is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.frmFacebookLogin).getVisibility());
        folders.getChildAt(0).findViewById(R.id.tvFolderName).performClick();

        // One day title and the two photos.
        RecyclerView photos = activity.findViewById(R.id.rvFacebookPhotos);
        waitFor(() -> photos.getAdapter().getItemCount() == 3 && laidOut(photos, 3));
        // Their thumbnails show.
        waitFor(() -> ((ImageView) photos.getChildAt(2).findViewById(R.id.ivPhoto)).getDrawable() != null);
        png(activity, "facebook-tab");
        // Position 0 holds the day title, so the first photo is at position 1.
        photos.getChildAt(1).findViewById(R.id.ivPhoto).performClick();
        assertTrue(activity.getButtonApply().isEnabled());

        // Applies the selection and checks the download of the photo at adapter position 1.
        applyHandsBackTheDownload(activity, photos, 1);
    }
}
