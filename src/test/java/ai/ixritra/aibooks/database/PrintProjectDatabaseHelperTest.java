/*
 * Runs two Robolectric tests of the print project store, each taking its Context from a freshly
 * built Activity. The first saves a project built by newProject and checks that it gets a positive
 * id. It then reloads the project and compares its title, state, photo path and crop, and finds it
 * again by state. The second registers product 5, saves a project whose only photo path does not
 * exist, and checks that validation returns nothing and leaves the stored project marked DELETED.
 */
package ai.ixritra.aibooks.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

import android.app.Activity;
import android.graphics.RectF;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A print project is saved, reloaded with its photos and crop, and found again by state; a
 * saved project whose photo files are all gone is dropped as DELETED.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintProjectDatabaseHelperTest {
    /**
     * Gives each test a fresh directory that is removed afterwards, so the photo file exists only
     * while that test runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a SAVED project for product 5 with one item per path. Each crop spans 10% to 90% of
     * the width and the full height; with no paths the item list is empty.
     */
    private PrintProject newProject(String... paths) {
        PrintProject project = new PrintProject();
        project.setCreatedTime(1000L);
        project.setTitle("Prints");
        project.setProductId(5);
        List<PrintItem> items = new ArrayList<>();
        for (String path : paths) {
            PrintItem item = new PrintItem();
            item.setPath(path);
            item.setCropRect(new RectF(0.1f, 0f, 0.9f, 1f));
            items.add(item);
        }
        project.setPrintItems(items);
        project.setState(PrintProject.State.SAVED);
        return project;
    }

    @Test
    public void savedProjectReloadsWithItsPhotos() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = folder.newFile("a.jpg");
        PrintProject project = newProject(photo.getPath());
        PrintProjectDatabaseHelper.saveProject(project, activity);
        // saveProject writes the new id back onto the same project object, so a positive value
        // shows a row was stored.
        assertTrue(project.getId() > 0);

        PrintProject loaded = PrintProjectDatabaseHelper.getProjectById(activity, project.getId());
        assertEquals("Prints", loaded.getTitle());
        assertEquals(PrintProject.State.SAVED, loaded.getState());
        assertEquals(photo.getPath(), loaded.getPrintItems().get(0).getPath());
        // The crop's left edge of 0.1 must survive the round trip, within a tolerance of 0.0001
        // for float storage.
        assertEquals(0.1f, loaded.getPrintItems().get(0).getCropRect().left, 0.0001f);
        // A count of exactly one holds only while no other SAVED project is in the database.
        assertEquals(1, PrintProjectDatabaseHelper.getProjectsForState(activity, PrintProject.State.SAVED).size());
    }

    @Test
    public void projectWithoutPhotoFilesIsDeletedOnValidation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Product 5, the id newProject sets, is put in the static product map before validation
        // runs.
        ProductUtils.getProductMap().put(5, new Gson().fromJson("{\"id\":5,\"printType\":\"quikprints\"}", Product.class));
        PrintProject project = newProject("/nonexistent/a.jpg");
        PrintProjectDatabaseHelper.saveProject(project, activity);
        // Validation returns no project, yet the stored row is kept and its state is changed to
        // DELETED, as the next line checks.
        assertTrue(PrintProjectDatabaseHelper.loadAndValidateSavedProjects(activity).isEmpty());
        assertEquals(PrintProject.State.DELETED, PrintProjectDatabaseHelper.getProjectById(activity, project.getId()).getState());
    }
}
