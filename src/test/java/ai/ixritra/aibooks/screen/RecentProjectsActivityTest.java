/*
 * Saves one print project, with a 40 by 40 red JPEG written to its cover path, then opens the
 * drafts screen. It checks that the project is the only row, with its title and the type text
 * "Prints", and that tapping its cover starts QuikPrintsActivity with the project's id. The
 * waitFor, png and tap helpers come from LaunchPhotocardActivityTest. The market, the project and
 * its cover file are all written before the activity is built, so they are already in place when
 * the screen sets up.
 */
package ai.ixritra.aibooks.screen;

import static ai.ixritra.aibooks.screen.LaunchPhotocardActivityTest.png;
import static ai.ixritra.aibooks.screen.LaunchPhotocardActivityTest.tap;
import static ai.ixritra.aibooks.screen.LaunchPhotocardActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.puppibook.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import stubserver.StubServers;

/** The drafts list shows a saved project with its thumbnail and category, and a tap on it reopens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentProjectsActivityTest {

    /**
     * Runs after each test, pass or fail, so the servers started inside the test do not outlive
     * it.
     */
    @After
    public void stopServers() {
        StubServers.stop();
    }

    @Test
    public void savedProjectShowsAndReopens() throws Exception {
        StubServers.start(0);
        StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
        // Gson fills only the two fields in this JSON, marketId 1 and storeName, and leaves the
        // rest of the Market at their defaults.
        app.setMarket(new Gson().fromJson("{\"marketId\":1,\"storeName\":\"Store\"}", Market.class));
        PrintProject project = new PrintProject();
        project.setTitle("Holiday prints");
        project.setProductId(2);
        // The test expects a project in the SAVED state to appear in the drafts list.
        project.setState(PrintProject.State.SAVED);
        project.setCreatedTime(System.currentTimeMillis());
        // Saved before its cover path is asked for and before the screen is built. The id checked
        // in the reopen intent is read from this same object after the save.
        PrintProjectDatabaseHelper.saveProject(project, app);
        // The cover file gives the row's ImageView a picture to load, and the wait below depends
        // on it.
        Bitmap cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(project.getCoverFilePath(app))) {
            cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // setup() drives the activity through create, start and resume, so the list has been set
        // up when this returns.
        RecentProjectsActivity drafts = Robolectric.buildActivity(RecentProjectsActivity.class).setup().get();
        RecyclerView list = drafts.findViewById(R.id.rvPhotoPrints);
        // Waits for exactly one row and for its cover drawable, because the cover can be set later
        // than the row appears.
        waitFor(() -> list.getChildCount() == 1
                && ((ImageView) list.getChildAt(0).findViewById(R.id.coverImage)).getDrawable() != null);
        png(drafts, "drafts");
        assertEquals("Holiday prints", ((TextView) list.getChildAt(0).findViewById(R.id.txtBookName)).getText().toString());
        assertEquals("Prints", ((TextView) list.getChildAt(0).findViewById(R.id.txtType)).getText().toString());

        // The tap lands on the cover image of the row, not on the row's root view.
        tap(drafts, list.getChildAt(0).findViewById(R.id.coverImage));
        // The shadow records the intent that the tap started without launching that activity, so
        // the test stays on the drafts screen.
        Intent reopen = shadowOf(drafts).getNextStartedActivity();
        assertEquals(QuikPrintsActivity.class.getName(), reopen.getComponent().getClassName());
        // The default of -1 makes a missing project_id extra fail the comparison instead of
        // matching by chance.
        assertEquals(project.getId(), reopen.getLongExtra("project_id", -1));
    }
}
