/*
 * Drives PhotoPickerActivity's Dropbox tab with the PickerTabs helpers. Before each test, setUp
 * registers the Facebook init provider and starts the photo services' replacement. With a
 * credential written to preferences, the first test waits for the single folder, opens it, waits
 * for two photos and their thumbnails, picks one, and checks the download on Apply. The second
 * test writes no credential and checks that the login button starts Dropbox's AuthActivity.
 */
package ai.ixritra.aibooks.photopicker;

import static ai.ixritra.aibooks.photopicker.PickerTabs.applyHandsBackTheDownload;
import static ai.ixritra.aibooks.photopicker.PickerTabs.laidOut;
import static ai.ixritra.aibooks.photopicker.PickerTabs.png;
import static ai.ixritra.aibooks.photopicker.PickerTabs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.facebook.internal.FacebookInitProvider;
import com.puppibook.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Dropbox tab signed in with a stored credential, against the photo services' replacement
 * over a folder: the folder with images is listed, its photos show, and the picked one is
 * downloaded when the selection is applied. Signed out, its login opens Dropbox's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class DropboxFragmentTest {
    @Before
    public void setUp() throws Exception {
        // Registered under the app's authority before each test, since both tests build the picker
        // activity.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        // Started before any activity is built, so the tab's requests have the replacement to
        // reach from the start.
        PickerTabs.startPhotoServices();
    }

    @Test
    public void storedCredentialListsTheFolderAndDownloadsThePick() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Signed in as the app keeps it after Dropbox's sign-in.
        context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).edit().putString(DropboxFragment.CREDENTIAL,
                new DbxCredential("d1", Long.MAX_VALUE / 2, "r1", "key").toString()).commit();
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, 1);
        // With both the minimum and the maximum at 1, a single pick is enough to enable Apply.
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, 1);
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        PhotoPickerActivity activity = controller.get();
        activity.findViewById(R.id.tab_dropbox).performClick();

        RecyclerView folders = activity.findViewById(R.id.rvDropBoxFolders);
        // Waits until the adapter holds exactly one folder and that many rows are laid out, so
        // that getChildAt(0) exists before it is clicked.
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && laidOut(folders, 1));
        // With the stored credential, the login frame is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.frmDropBoxLogin).getVisibility());
        folders.getChildAt(0).findViewById(R.id.tvFolderName).performClick();

        // The images only; the text file is left out.
        RecyclerView photos = activity.findViewById(R.id.rvDropBoxPhotos);
        // Two items are expected, matching the images in the folder.
        waitFor(() -> photos.getAdapter().getItemCount() == 2 && laidOut(photos, 2));
        // Their thumbnails from the batch show.
        waitFor(() -> ((ImageView) photos.getChildAt(1).findViewById(R.id.ivPhoto)).getDrawable() != null);
        png(activity, "dropbox-tab");
        photos.getChildAt(0).findViewById(R.id.ivPhoto).performClick();
        // One pick meets the minimum of 1, so Apply becomes enabled.
        assertTrue(activity.getButtonApply().isEnabled());

        // Applies the selection and checks the download of the photo at adapter position 0.
        applyHandsBackTheDownload(activity, photos, 0);
    }

    @Test
    public void signedOutLoginOpensDropboxSignIn() {
        // No credential is written in this test, and no selection limits are set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        activity.findViewById(R.id.tab_dropbox).performClick();
        // Without a credential, the tab shows its login frame.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmDropBoxLogin).getVisibility());

        activity.findViewById(R.id.btn_dropbox_login).performClick();
        // AuthActivity is the Dropbox SDK's sign-in activity.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
