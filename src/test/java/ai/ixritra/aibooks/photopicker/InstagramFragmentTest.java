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
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The Instagram tab against the photo services' replacement over a folder: the sign-in code from
 * the browser is traded for a token, the user's images show in their folder, a pick over the maximum is
 * refused, and the picked image is downloaded when the selection is applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class InstagramFragmentTest {
    @Before
    public void setUp() throws Exception {
        // The Facebook tab needs its SDK started, which the manifest's provider does on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        PickerTabs.startPhotoServices();
    }

    /** Taps the tab's sign-in; the browser comes back with the code and the state the sign-in sent. */
    private static void signIn(ActivityController<PhotoPickerActivity> controller, String code) {
        controller.get().findViewById(R.id.btn_instagram_login).performClick();
        Uri authorize = shadowOf(controller.get()).getNextStartedActivity().getData();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.puppibook.app://instagram-auth?code=" + code
                + "&state=" + authorize.getQueryParameter("state"))));
    }

    @Test
    public void signInListsAndDownloadsThePickedPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, 1);
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, 1);
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        PhotoPickerActivity activity = controller.get();

        activity.findViewById(R.id.tab_instagram).performClick();
        signIn(controller, "c1");

        RecyclerView folders = activity.findViewById(R.id.rvInstagramFolders);
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && laidOut(folders, 1));
        folders.getChildAt(0).findViewById(R.id.tvFolderName).performClick();

        // One day title and the two images.
        RecyclerView photos = activity.findViewById(R.id.rvInstagramPhotos);
        waitFor(() -> photos.getAdapter().getItemCount() == 3 && laidOut(photos, 3));
        // Their thumbnails show.
        waitFor(() -> ((ImageView) photos.getChildAt(2).findViewById(R.id.ivPhoto)).getDrawable() != null);
        png(activity, "instagram-tab");
        photos.getChildAt(1).findViewById(R.id.ivPhoto).performClick();
        assertTrue(activity.getButtonApply().isEnabled());
        // A second pick over the maximum of one is refused with the limit message.
        photos.getChildAt(2).findViewById(R.id.ivPhoto).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        applyHandsBackTheDownload(activity, photos, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.frmInstagramLogin).getVisibility());
    }

    @Test
    public void refusedTokenAsksToSignInAgainAndAnEmptyFolderSaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A token kept from an earlier sign-in, which the service no longer takes, and no photos.
        context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).edit()
                .putString(InstagramFragment.ACCESS_TOKEN_INSTAGRAM, "old").commit();
        System.setProperty("stubs.media.dir", java.nio.file.Files.createTempDirectory("no-photos").toString());
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        PhotoPickerActivity activity = controller.get();
        activity.findViewById(R.id.tab_instagram).performClick();

        View login = activity.findViewById(R.id.frmInstagramLogin);
        View noPhotos = activity.findViewById(R.id.instagram_fragment).findViewById(R.id.txt_no_photos);
        waitFor(() -> login.isShown());
        assertEquals(null, context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE)
                .getString(InstagramFragment.ACCESS_TOKEN_INSTAGRAM, null));

        signIn(controller, "c2");
        waitFor(() -> noPhotos.isShown());
        assertEquals(View.GONE, login.getVisibility());
        png(activity, "instagram-no-photos");
    }

    @Test
    public void codeThatNoSignInOfTheTabAskedForIsNotTraded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        controller.get().findViewById(R.id.tab_instagram).performClick();
        InstagramFragment tab = (InstagramFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.instagram_fragment);

        // A link with a code comes back, but the tab's sign-in was never started.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.puppibook.app://instagram-auth?code=c3")));
        waitFor(() -> tab.client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE)
                .getString(InstagramFragment.ACCESS_TOKEN_INSTAGRAM, null));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.frmInstagramLogin).getVisibility());
    }
}
