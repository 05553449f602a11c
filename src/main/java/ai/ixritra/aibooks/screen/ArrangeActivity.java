/*
 * Keeps one PrintProject and its photo list in step with an ArrangeAdapter. startUI either loads a
 * stored project or builds a new one from picked paths, then hands the list to the adapter. The
 * adapter's list is taken as the current arrangement: saveProject copies it back into printItems
 * and the project before every exit, edit or checkout, then chooses between inserting, updating or
 * marking deleted. Results from the editor and the photo picker replace or extend printItems and
 * push it back to the adapter through updatePrintItems.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.common.media.utils.MediaUtils;
import com.puppibook.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Arranges the photos of a multi-photo print (MPSS) or a template print on its pages. Started
 * with the picked "photos" for a new project of the selected product, or with request_code 1000
 * and project_id to reopen a saved one, as the calendar and quick prints screens are. A tap on a
 * page opens the editor (4000), the add button the photo picker (1002), and the cart button
 * checkout, through sign-in (3000) when no user is signed in.
 */
public class ArrangeActivity extends AppCompatActivity {
    private static final String TAG = ArrangeActivity.class.getSimpleName();

    /**
     * The project being arranged. It is set in startUI and replaced by the stored copy when an
     * edit returns with photos.
     */
    private PrintProject project;
    private Product product;
    /**
     * Working list shared by startUI, saveProject and onActivityResult. Being final, it is cleared
     * and refilled, never reassigned. startUI passes this same instance to a new project, while
     * saveProject passes a fresh copy.
     */
    private final List<PrintItem> printItems = new ArrayList<>();
    private ArrangeAdapter arrangeAdapter;
    private RecyclerView rvArrange;
    private TextView txtTitle;

    /**
     * Views are looked up before startUI, which sets the title and attaches the adapter to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrange);
        rvArrange = findViewById(R.id.rvArrange);
        txtTitle = findViewById(R.id.txt_title);
        startUI();
    }

    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    private void startUI() {
        // Only REQUEST_CODE_LOAD reopens a stored project. A missing extra defaults to
        // REQUEST_CODE_NEW, so any other code starts a new project.
        if (getIntent() != null && getIntent().getIntExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_NEW) == EditPhotosActivityV2.REQUEST_CODE_LOAD) {
            // -1 when the extra is absent. project_id must name a stored project, because the next
            // lines read the result directly.
            long projectId = getIntent().getLongExtra("project_id", -1);
            project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
            Log.i(TAG, "startUI: printProject = " + project);
            product = project.getProduct();
            // Makes the app-wide selected product match the reopened project's product.
            getStoryApplication().setSelectedProduct(product);
            printItems.clear();
            printItems.addAll(project.getPrintItems());
        } else {
            product = getStoryApplication().getSelectedProduct();
            project = new PrintProject();
            // Creation time is wall-clock milliseconds. Nothing is written to the database in
            // startUI; storing waits for saveProject.
            project.setCreatedTime(System.currentTimeMillis());
            project.setTitle(product.getName());
            project.setPrintItems(printItems);
            project.setProductId(product.getId());
            // The photos extra may be absent. Each path goes through addPrintItem, which skips
            // paths with no file.
            ArrayList<String> photos = getIntent() != null ? getIntent().getStringArrayListExtra("photos") : null;
            if (photos != null) {
                for (String path : photos) {
                    addPrintItem(path);
                }
            }
        }
        txtTitle.setText(product.getName());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The display size in pixels is passed to the adapter together with the same printItems
        // list.
        arrangeAdapter = new ArrangeAdapter(this, product, project, printItems, metrics.widthPixels, metrics.heightPixels);
        // A tap on a page passes its adapter position on to the editor as current_item.
        arrangeAdapter.setOnItemClickListener(new ArrangeAdapter.OnItemClickListener() {
            @Override
            public void onClickPrintItem(int position, PrintItem printItem) {
                goToEditScreen(position);
            }
        });
        rvArrange.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvArrange.setAdapter(arrangeAdapter);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.ivGalleryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGalleryToAddPhotos();
            }
        });
        findViewById(R.id.tvCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveProject runs even when the list is empty, so removing every photo and
                // tapping the cart marks a stored project DELETED without opening checkout.
                saveProject();
                if (!printItems.isEmpty()) {
                    startCheckoutActivity();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Saving before leaving keeps the arrangement. For a project that was never stored and is
        // now empty, saveProject writes nothing.
        saveProject();
        super.onBackPressed();
    }

    /**
     * A path with no file behind it is dropped. The crop starts as the whole photo.
     */
    private void addPrintItem(String path) {
        if (!new File(path).exists()) {
            return;
        }
        PrintItem printItem = new PrintItem();
        printItem.setPath(path);
        printItem.setCropRect(new RectF(0, 0, 1, 1));
        // The size is read from the file. When decoding gives null, width and height keep whatever
        // a new PrintItem starts with.
        RectF size = MediaUtils.decodeImageFileForSize(this, path);
        if (size != null) {
            // The int cast drops the fraction, for example 4031.7 becomes 4031.
            printItem.setWidth((int) size.width());
            printItem.setHeight((int) size.height());
        }
        printItems.add(printItem);
    }

    /**
     * A project left without photos is not stored; one stored before is marked DELETED.
     */
    private void saveProject() {
        // The list is rebuilt from the adapter, so changes made through the adapter replace what
        // printItems held.
        printItems.clear();
        printItems.addAll(arrangeAdapter.getPrintItems());
        // The project gets its own ArrayList, so later clears of printItems do not empty the list
        // just handed over.
        project.setPrintItems(new ArrayList<>(printItems));
        // Four cases: empty and NEW stores nothing; empty and stored is updated as DELETED; photos
        // and NEW is inserted; photos and stored is updated, both as SAVED.
        if (printItems.isEmpty()) {
            if (project.getState() != PrintProject.State.NEW) {
                project.setState(PrintProject.State.DELETED);
                PrintProjectDatabaseHelper.updateProject(project, this);
            }
        } else if (project.getState() == PrintProject.State.NEW) {
            // The state is set before the insert, so the stored row already reads SAVED and later
            // calls take the update branch.
            project.setState(PrintProject.State.SAVED);
            PrintProjectDatabaseHelper.saveProject(project, this);
        } else {
            project.setState(PrintProject.State.SAVED);
            PrintProjectDatabaseHelper.updateProject(project, this);
        }
    }

    private void goToEditScreen(int position) {
        // Saving first gives the editor a stored project to load by its id.
        saveProject();
        Intent intentEdit = new Intent(this, EditPhotosActivityV2.class);
        intentEdit.putExtra("project_id", project.getId());
        // REQUEST_CODE_QUIK_PRINTS is both the editor's request_code extra and the code
        // onActivityResult checks for its result.
        intentEdit.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_QUIK_PRINTS);
        intentEdit.putExtra("current_item", position);
        startActivityForResult(intentEdit, EditPhotosActivityV2.REQUEST_CODE_QUIK_PRINTS);
    }

    private void goToGalleryToAddPhotos() {
        // The picker's max_selection is the room left: with a product maximum of 20 and 14 photos
        // it is 6. Math.max keeps it at 0 when the list already holds more than the maximum.
        int maxPhotos = ProductUtils.getMaxPhotosForSelectedProduct(this);
        Intent intentGallery = new Intent(this, PhotoPickerActivity.class);
        // 5000 is passed as the picker's own request_code extra, while the result comes back under
        // REQUEST_CODE_ADD.
        intentGallery.putExtra("request_code", 5000);
        // Both lists are empty, so no photo starts selected or disabled in the picker.
        intentGallery.putStringArrayListExtra("pre_selected_photos", new ArrayList<String>());
        intentGallery.putStringArrayListExtra("disabled_photos", new ArrayList<String>());
        intentGallery.putExtra("min_selection", 0);
        intentGallery.putExtra("max_selection", Math.max(0, maxPhotos - printItems.size()));
        startActivityForResult(intentGallery, EditPhotosActivityV2.REQUEST_CODE_ADD);
    }

    private void startCheckoutActivity() {
        // With no signed-in user, sign-in opens first. Its RESULT_OK makes onActivityResult call
        // this method again.
        if (OpenCartManager.getCurrentUser(this) == null) {
            startActivityForResult(new Intent(this, SignInOptionsActivity.class), EditPhotosActivityV2.REQUEST_CODE_LOGIN);
        } else {
            Intent intentCheckout = new Intent(this, CheckoutActivity.class);
            intentCheckout.setAction("ACTION_ADD_ITEM");
            // Checkout gets the project by its id under the key project.id, so the project must be
            // stored before this call, as the cart button's saveProject ensures.
            intentCheckout.putExtra("project.id", project.getId());
            startActivityForResult(intentCheckout, EditPhotosActivityV2.REQUEST_CODE_NEXT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit that returns data is handled. The edited project is reloaded from
        // the database by the id the editor sends back.
        if (requestCode == EditPhotosActivityV2.REQUEST_CODE_QUIK_PRINTS && resultCode == RESULT_OK && data != null) {
            PrintProject edited = PrintProjectDatabaseHelper.getProjectById(this, data.getLongExtra("project_id", -1));
            // An edit result whose project is missing or has no photos is ignored, leaving the
            // current project and list unchanged.
            if (edited != null && edited.getPrintItems() != null && !edited.getPrintItems().isEmpty()) {
                project = edited;
                printItems.clear();
                printItems.addAll(project.getPrintItems());
                arrangeAdapter.updatePrintItems(printItems, true);
                // Scrolls to the page the editor ended on, or to the first page when current_item
                // is absent.
                rvArrange.scrollToPosition(data.getIntExtra("current_item", 0));
            }
        } else if (requestCode == EditPhotosActivityV2.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            startCheckoutActivity();
        } else if (requestCode == EditPhotosActivityV2.REQUEST_CODE_ADD && data != null) {
            ArrayList<String> photos = data.getStringArrayListExtra("photos");
            if (photos != null) {
                for (String path : photos) {
                    addPrintItem(path);
                }
                arrangeAdapter.updatePrintItems(printItems, true);
            }
        }
    }
}
