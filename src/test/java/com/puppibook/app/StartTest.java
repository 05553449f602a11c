package com.puppibook.app;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start job: the app starts from its manifest and the home screen shows its views. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopServers() {
        stubserver.StubServers.stop();
    }

    @Test
    public void homeScreenStartsFromTheManifest() throws Exception {
        stubserver.StubServers.start(0);
        stubnative.NativeLibraries.load();
        Robolectric.setupContentProvider(stubmedia.FolderMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.ACCESS_MEDIA_LOCATION");
        assertTrue(RuntimeEnvironment.getApplication() instanceof StoryApplication);

        LaunchPhotocardActivity home = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View categories = home.findViewById(R.id.rvAllCategoriesGrid);
        assertEquals(View.VISIBLE, categories.getVisibility());
    }
}
