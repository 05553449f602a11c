package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.puppibook.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen starts behind its photo-access gate: without the permissions the request
 * screen shows and the home page stays hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPhotocardActivityTest {

    @Test
    public void homeWaitsForPhotoAccess() {
        LaunchPhotocardActivity activity = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmPermissionBg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frm_home).getVisibility());
    }
}
