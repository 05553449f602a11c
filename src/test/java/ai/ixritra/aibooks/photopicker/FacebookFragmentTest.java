package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.puppibook.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Facebook tab signed out: it shows Facebook's login button, and a tap on it opens
 * Facebook's sign-in screen. The Graph calls after sign-in go to Facebook's own host, which the
 * SDK lets no run point at this machine, so they are not driven here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookFragmentTest {
    @Test
    public void signedOutShowsTheLoginThatOpensFacebookSignIn() {
        // The manifest's provider starts the SDK on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();

        activity.findViewById(R.id.tab_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmFacebookLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frmFacebookPermissions).getVisibility());

        activity.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
    }
}
