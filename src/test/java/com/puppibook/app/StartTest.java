package com.puppibook.app;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
        // Runs after every test, so servers started before a failing assert are stopped too.
        stubserver.StubServers.stop();
    }

    @Test
    public void homeScreenStartsFromTheManifest() throws Exception {
        stubserver.StubServers.start(0);
        stubnative.NativeLibraries.load();
        Robolectric.setupContentProvider(stubmedia.FolderMediaStore.class, "media");
        // Granted before the activity is built, so the photo permission checks at start pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.ACCESS_MEDIA_LOCATION");
        // Unlike the tests that set application = Application.class, this one expects the
        // manifest's own application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof StoryApplication);

        // setup drives the activity through create, start, resume and visible.
        LaunchPhotocardActivity home = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup().get();
        RecyclerView markets = home.findViewById(R.id.rv_markets);
        // Polls up to 100 times, 100 ms apart (about 10 seconds), running queued main-thread work
        // each round, because the adapter only appears once posted work has run.
        for (int i = 0; i < 100 && markets.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // With no saved market, the home screen offers the store's markets to choose from.
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_market_selection).getVisibility());
        // Expects exactly two markets from the store replacement.
        assertEquals(2, markets.getAdapter().getItemCount());
    }
}
