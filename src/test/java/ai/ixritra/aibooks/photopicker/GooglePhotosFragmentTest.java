/*
 * Drives the picker's Google Photos tab end to end under Robolectric, against the stub photo
 * services that PickerTabs starts over a temporary folder of two same-day photos and a text file.
 * A shadow AccountManager supplies the phone account and a cached token. The test answers the
 * account chooser itself, then waits for the single album, opens it, and waits for one day header
 * and two thumbnails. It then picks a photo and checks that Apply hands back that photo downloaded
 * to a non-empty file.
 */
package ai.ixritra.aibooks.photopicker;

import static ai.ixritra.aibooks.photopicker.PickerTabs.applyHandsBackTheDownload;
import static ai.ixritra.aibooks.photopicker.PickerTabs.laidOut;
import static ai.ixritra.aibooks.photopicker.PickerTabs.png;
import static ai.ixritra.aibooks.photopicker.PickerTabs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowActivity;

/**
 * The Google Photos tab against the photo services' replacement over a folder: the user picks a
 * Google account of the phone, its token lists the albums, an album's photos show, and the picked photo
 * is downloaded when the selection is applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class GooglePhotosFragmentTest {
    /**
     * Runs before each test, so every test gets a fresh temporary folder and freshly started
     * services.
     */
    @Before
    public void setUp() throws Exception {
        // The Facebook tab needs its SDK started, which the manifest's provider does on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        // Starting the services here, before the activity is built, means the tab's requests have
        // a server and routing in place when the test signs in.
        PickerTabs.startPhotoServices();
    }

    @Test
    public void accountListsAlbumAndDownloadsThePickedPhoto() throws Exception {
        // The shadow account manager is empty at first, so the account must be added before the
        // tab can list it.
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account("user@gmail.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        // Stores token g1 for this account under exactly this Photos read-only scope string; a
        // token request for any other scope string would not find it.
        AccountManager.get(context).setAuthToken(account,
                "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly", "g1");

        // The minimum and maximum are both one, so a single pick is enough to enable Apply.
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, 1);
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, 1);
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked at once.
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        PhotoPickerActivity activity = controller.get();

        // No account has been chosen yet, so the tab first shows its login frame.
        activity.findViewById(R.id.tab_google_photos).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmGoogleLogin).getVisibility());
        // The login button starts an account chooser for a result; the test answers it with
        // RESULT_OK and the account name, as the system chooser would.
        activity.findViewById(R.id.btn_google_login).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));

        RecyclerView folders = activity.findViewById(R.id.rvGoogleFolders);
        // waitFor polls up to 200 times, each time sleeping 25 ms and advancing the main looper by
        // 50 ms; laidOut also requires the last row to be bound, so clicking child 0 hits a
        // current row.
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && laidOut(folders, 1));
        // Once an account is signed in, the login frame is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.frmGoogleLogin).getVisibility());
        folders.getChildAt(0).findViewById(R.id.tvFolderName).performClick();

        // One day title and the two photos.
        RecyclerView photos = activity.findViewById(R.id.rvGooglePhotos);
        // Both stub photos were dated 30 minutes apart on one day, so they share a single header:
        // 1 + 2 = 3 rows.
        waitFor(() -> photos.getAdapter().getItemCount() == 3 && laidOut(photos, 3));
        // Their thumbnails from the web show.
        waitFor(() -> ((ImageView) photos.getChildAt(2).findViewById(R.id.ivPhoto)).getDrawable() != null);
        png(activity, "google-photos-tab");
        // Child 1 is the first photo, just under the day header.
        photos.getChildAt(1).findViewById(R.id.ivPhoto).performClick();
        assertTrue(activity.getButtonApply().isEnabled());

        // Position 1 must be the photo clicked above, because the check compares the returned path
        // with that adapter item's media path.
        applyHandsBackTheDownload(activity, photos, 1);
    }
}
