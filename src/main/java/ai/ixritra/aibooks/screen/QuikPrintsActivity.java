/*
 * Runs the quick-prints order screen: a two-column grid of photo print items for one product, with
 * a quantity for each item, a running total in the title, and buttons to add photos, edit an item
 * or go to checkout. Items come either from a stored project (load request) or from photo paths in
 * the launching Intent, and each new photo gets a crop fitted to the product that face detection
 * then re-centres. At startup, background tasks fetch the product's overlay, mask and preview
 * images into app storage and derive rotated and pressed copies; the mop 1 chain then starts the
 * help journey. Leaving through edit, checkout, back or home first saves the project to the
 * database and, when items remain, renders a cover from the first print item on the product's
 * background.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.SimpleAlertDialog;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Target;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.story.StoryApplication;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ma.MediaAnalyzer;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state is rebuilt from the Intent on each onCreate; nothing is read back from
 * savedInstanceState.
 */
public class QuikPrintsActivity extends AppCompatActivity {

    private final static String TAG = "QuikPrintsActivity";

    // Private Variables in Activity
    private PrintProject project;
    /**
     * Product the photos are printed on; its mop value (1 or 2) chooses which download, mask and
     * cover code runs, and its specifications decide whether assets and crops may turn for
     * landscape photos.
     */
    private Product product;
    /**
     * Working list of print items. The adapter's list is treated as the source of truth:
     * updateTitleAndButtonStatus and saveProject clear this list and refill it from
     * quikPrintsAdapter.getPrintItems() before using it, so deletes and quantity changes made in
     * the grid reach here only through those calls.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    /**
     * Grid adapter, built once in startUI and then reused by onActivityResult, the face callback
     * and both download tasks to refresh cells.
     */
    private QuikPrintsAdapter quikPrintsAdapter;

    // User Variables
    private int totalPhotos;

    // User Images
    private Bitmap userBitmap;

    // UI Components
    private WeakReference<ImageView> ivBack;
    /**
     * Views are held weakly and resolved again by the getters below with findViewById when a
     * reference is unset or cleared, so code should always read them through the getters, never
     * these fields.
     */
    private WeakReference<TextView> tvCart;
    private WeakReference<TextView> tvTitle;
    private WeakReference<RecyclerView> rvPrintItems;
    private WeakReference<FloatingActionButton> ivGalleryButton;
    private WeakReference<ConstraintLayout> rootLayout;

    /**
     * Built lazily by showProgressDialog and reused afterwards; the download and save tasks all
     * share this one dialog, so a hide from one task also hides a dialog shown for another.
     */
    public ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quik_prints);
        // startUI must run after setContentView because every view getter looks its view up in the
        // inflated layout.
        startUI();
    }

    /**
     * Method to start up UI of the app
     */
    @SuppressLint("NotifyDataSetChanged")
    private void startUI() {
        Log.i(TAG, "startUI: +");
        // A missing request_code falls back to REQUEST_CODE_NEW, so only an explicit
        // REQUEST_CODE_LOAD reopens a stored project; every other launch starts a new project from
        // the product chosen in the application object.
        if (getIntent() != null && getIntent().getIntExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_NEW) == EditPhotosActivityV2.REQUEST_CODE_LOAD) {
            Log.i(TAG, "startUI: Load Project");
            // A missing project_id extra yields -1; getProduct is called on the result directly,
            // so the lookup is expected to find the project.
            long projectId = getIntent().getLongExtra("project_id", -1);
            project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
            Log.i(TAG, "startUI: printProject = " + project);
            product = project.getProduct();
            // Clearing and refilling keeps printItems as the same list object the adapter below is
            // built from.
            printItems.clear();
            printItems.addAll(project.getPrintItems());
        } else {
            Log.i(TAG, "startUI: new project");
            product = getStoryApplication().getSelectedProduct();
            long currentTime = System.currentTimeMillis();
            // saveProject later uses the project's state to choose between inserting it and
            // updating it; nothing in this branch writes the project to the database.
            project = new PrintProject();
            project.setCreatedTime(currentTime);
            project.setTitle(product.getName());
            project.setPrintItems(printItems);
            project.setProductId(product.getId());
            // Intent photos are added after the project is set up; each one is cropped to the
            // product and face-checked as it is added.
            loadPhotosFromIntent();
        }
        // The adapter is created only after either branch has filled printItems, so the first
        // layout already shows every starting item.
        quikPrintsAdapter = new QuikPrintsAdapter(this, product, printItems);
        getRvPrintItems().setHasFixedSize(true);
        getRvPrintItems().setLayoutManager(new GridLayoutManager(this, 2));
        getRvPrintItems().setAdapter(quikPrintsAdapter);
        quikPrintsAdapter.setOnItemClickListener(new QuikPrintsAdapter.OnItemClickListener() {
            @Override
            public void onClickPrintItem(int position, PrintItem printItem) {
                // The project is saved in the background before the editor opens, so the
                // project_id passed to the editor belongs to a saved project with the current
                // items and crops; the editor starts from the save callback on the UI thread.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        // Go to the Edit Photo Screen
                        goToEditScreen(position);
                    }
                }).execute();
            }

            @Override
            public void onClickDeleteItem() {
                // Deletes and quantity changes happen inside the adapter; recomputing the title
                // refreshes totalPhotos and the cart button from the adapter's updated list.
                updateTitleAndButtonStatus();
            }

            @Override
            public void onClickMinusQuantity() {
                updateTitleAndButtonStatus();
            }

            @Override
            public void onClickPlusQuantity() {
                updateTitleAndButtonStatus();
            }
        });
        quikPrintsAdapter.setBindViewCallbck(new QuikPrintsAdapter.BindViewCallbck() {
            @Override
            public void onBindView(View targetView, int position, long rendererTime) {
                try {
                    // Each bound grid cell is captured as a JPEG preview for the project; a
                    // failure is printed and does not stop binding.
                    saveBitmapFromView(targetView, position, rendererTime);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButtonCart().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The limits apply to the summed quantity, not the number of items. Example:
                    // min 10, max 30 and two items with quantities 2 and 3 give totalPhotos 5, so
                    // the dialog asks for 5 more; a total of 35 asks to remove 5. Within limits
                    // the project is saved, which also writes its cover, and checkout starts only
                    // after the save task ends.
                    int minPhotos = ProductUtils.getMinPhotosForSelectedProduct(QuikPrintsActivity.this);
                    int maxPhotos = ProductUtils.getMaxPhotosForSelectedProduct(QuikPrintsActivity.this);
                    if (totalPhotos < minPhotos) {
                        String message = String.format(getResources().getString(R.string.txt_please_add__d_more_to_your_order_), minPhotos - totalPhotos);
                        String title = getResources().getString(R.string.txt_not_enough_items);
                        String okay = getResources().getString(R.string.txt_big_okay);
                        new SimpleAlertDialog(QuikPrintsActivity.this, title, message, okay, () -> {
                        }).show();
                    } else if (totalPhotos > maxPhotos) {
                        String message = String.format(getResources().getString(R.string.txt_please_remove__d_from_your_order_), totalPhotos - maxPhotos);
                        String title = getResources().getString(R.string.txt_too_many_items);
                        String okay = getResources().getString(R.string.txt_big_okay);
                        new SimpleAlertDialog(QuikPrintsActivity.this, title, message, okay, () -> {
                        }).show();
                    } else {
                        // Create a Cover for the Project
                        new SaveProjectTask(new RenderCallback() {
                            @Override
                            public void onRenderBitmapComplete(Bitmap bitmap) {
                                // Start CheckOut Activity
                                startCheckoutActivity();
                            }
                        }).execute();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        // The picker is started with REQUEST_CODE_ADD and its chosen photos come back through
        // onActivityResult.
        getButtonGallery().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    goToGalleryToAddPhotos();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        // Load Overlay Image and Photos
        try {
            // The mop value picks the download pipeline; any other value fetches nothing, which
            // also skips the preview step and the help journey that end the mop 1 chain.
            if (product.getMop() == 1)
                downloadOverlays();
            else if (product.getMop() == 2)
                downloadOverlaysV2();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Sets the first title count and cart state; before this runs totalPhotos is 0, so the
        // cart check would treat the order as empty.
        updateTitleAndButtonStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Detect if the user presses Home key
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Home saves at once on the UI thread with no callback; saveProject is synchronized, so
        // this cannot interleave with a save already running inside a SaveProjectTask.
        try {
            Log.i(TAG, "onUserLeaveHint: pressed home key!");
            saveProject(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detect if the user presses Back key
     */
    @Override
    public void onBackPressed() {
        try {
            // Back does not call super: the activity finishes from the save task's callback once
            // the project and cover are written, or at once if starting the task throws.
            new SaveProjectTask(new RenderCallback() {
                @Override
                public void onRenderBitmapComplete(Bitmap bitmap) {
                    try {
                        // The saved-under-recent-projects toast is shown only for projects created
                        // in this session, not for ones reopened with REQUEST_CODE_LOAD.
                        if (getIntent() != null && getIntent().getIntExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_NEW) != EditPhotosActivityV2.REQUEST_CODE_LOAD) {
                            ToastUtils.showToast(QuikPrintsActivity.this, QuikPrintsActivity.this.getResources().getString(R.string.txt_your_project_was_saved_under_recent_projects));
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    finish();
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Method to download overlays from the server
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadOverlays() {
        try {
            Log.i(TAG, "downloadOverlays:");
            // Mop 1 overlays: every asset of every overlay is queued for download.
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null) {
                Map<String, String> downloadMap = new HashMap<>();
                for (Overlay overlay : overlays) {
                    Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                    List<Asset> assets = overlay.getAssets();
                    for (Asset asset : assets) {
                        Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType() + " source = " + asset.getSource());
                        // Keyed by the asset's source name, which is also the local file name
                        // under getFilesDir(); the value is the base URL plus that name. A source
                        // shared by two assets collapses into one entry and is fetched once.
                        downloadMap.put(asset.getSource(), ProductUtils.getBaseURL() + asset.getSource());
                    }
                }
                Log.i(TAG, "downloadOverlays: downloadMap.size = " + downloadMap.size());
                // With nothing to fetch the preview step starts at once; otherwise
                // DownloadOverlaysTask calls init2DPreview from onPostExecute, so previews always
                // come after overlays.
                if (downloadMap.size() > 0) {
                    new DownloadOverlaysTask(downloadMap).execute();
                } else {
                    init2DPreview();
                }
            } else {
                init2DPreview();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Method to go to the Edit PhotoActivity screen
     */
    private void goToEditScreen(int position) {
        try {
            Log.i(TAG, "goToEditScreen+");
            Intent intentEdit = new Intent(this, EditPhotosActivityV2.class);
            // The editor gets the project id plus the tapped position as current_item; for
            // REQUEST_CODE_QUIK_PRINTS, onActivityResult reads project_id and current_item back
            // from the result data.
            intentEdit.putExtra("project_id", project.getId());
            Log.i(TAG, "goToEditScreen: project.getId(): " + project.getId());
            intentEdit.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_QUIK_PRINTS);
            intentEdit.putExtra("current_item", position);
            startActivityForResult(intentEdit, EditPhotosActivityV2.REQUEST_CODE_QUIK_PRINTS);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Save the current project in the database
     */
    private synchronized void saveProject(RenderCallback saveProjectCallback) {
        // Synchronized because it runs both on the UI thread (Home) and on SaveProjectTask's
        // worker thread, and it rewrites both printItems and the project. It starts by refreshing
        // printItems from the adapter.
        try {
            Log.i(TAG, "saveProject: state = " + project.getState());
            printItems.clear();
            printItems.addAll(quikPrintsAdapter.getPrintItems());
            // Items with an empty path are dropped only from the stored copy; printItems keeps
            // them, and the cover builders read their first entry from printItems.
            List<PrintItem> toSave = new ArrayList<>(printItems);
            List<PrintItem> toRemove = new ArrayList<>();
            for (PrintItem printItem : printItems) {
                if (printItem.getPath().isEmpty()) {
                    toRemove.add(printItem);
                }
            }
            toSave.removeAll(toRemove);
            Log.i(TAG, "saveProject: toRemove.size = " + toRemove.size());
            Log.i(TAG, "saveProject: toSave.size = " + toSave.size());
            Log.i(TAG, "saveProject: printItems.size = " + printItems.size());
            project.setPrintItems(toSave);
            // State rules: an empty list marks an already stored project DELETED and updates it,
            // while a NEW project with nothing to store stays unsaved; a non-empty list inserts a
            // NEW project and updates any other, and both end SAVED.
            if (toSave.isEmpty()) {
                if (project.getState() != PrintProject.State.NEW) {
                    project.setState(PrintProject.State.DELETED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
            } else {
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
                // Make a cover for the project
                // i.e. Mop1
                if (product.getMop() == 1) {
                    createProjectCover();
                } else {
                    // i.e. Mop2
                    createProjectCoverV2();
                }
                // This callback fires only after a non-empty save; SaveProjectTask passes null
                // here and runs its own callback from onPostExecute, even when nothing was stored.
                if (saveProjectCallback != null) {
                    saveProjectCallback.onRenderBitmapComplete(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to start check out activity after SignIn
     */
    private void startCheckoutActivity() {
        try {
            Log.i(TAG, "startCheckoutActivity+");
            // Without a signed-in user the sign-in screen opens first, and onActivityResult moves
            // on to checkout for REQUEST_CODE_LOGIN with RESULT_OK; the checkout Intent carries
            // the id under the key project.id with action ACTION_ADD_ITEM.
            if (OpenCartManager.getCurrentUser(this) == null) {
                Intent intentSignIn = new Intent(this, SignInOptionsActivity.class);
                startActivityForResult(intentSignIn, EditPhotosActivityV2.REQUEST_CODE_LOGIN);
            } else {
                Intent intentCheckout = new Intent(this, CheckoutActivity.class);
                intentCheckout.setAction("ACTION_ADD_ITEM");
                intentCheckout.putExtra("project.id", project.getId());
                startActivityForResult(intentCheckout, EditPhotosActivityV2.REQUEST_CODE_NEXT);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Method to go to Photo Picker activity to add photos
     */
    private void goToGalleryToAddPhotos() {
        try {
            int maxPhotos = ProductUtils.getMaxPhotosForSelectedProduct(this);
            // The picker may return at most the room left under the product's maximum. Example:
            // max 20 and totalPhotos 17 give 3; totalPhotos 25 would give -5, which is clamped to
            // 0.
            int targetMaxPhotos = Math.max(0, maxPhotos - totalPhotos); // if it's negative, return 0;
            Log.i(TAG, "goToGalleryToAddPhotos: targetMaxPhotos: " + targetMaxPhotos);
            // Both lists go out empty, so the picker starts with nothing pre-selected or disabled;
            // duplicates are filtered instead when the result comes back.
            ArrayList<String> disabledPhotos = new ArrayList<>();
            ArrayList<String> preSelectedPhotos = new ArrayList<>();
            Intent intentGallery = new Intent(this, PhotoPickerActivity.class);
            intentGallery.putExtra("request_code", 5000);
            intentGallery.putStringArrayListExtra("pre_selected_photos",
                    preSelectedPhotos);
            intentGallery.putStringArrayListExtra("disabled_photos", disabledPhotos);
            intentGallery.putExtra("min_selection", 0);
            intentGallery.putExtra("max_selection", targetMaxPhotos);
            startActivityForResult(intentGallery, EditPhotosActivityV2.REQUEST_CODE_ADD);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // After editing, items are reloaded from the database by the returned project_id; the
            // grid is replaced only when that project exists and still has items, and it then
            // scrolls back to the edited position.
            if (requestCode == EditPhotosActivityV2.REQUEST_CODE_QUIK_PRINTS) {
                if (resultCode == RESULT_OK && data != null) {
                    long projectId = data.getLongExtra("project_id", -1);
                    project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                    Log.i(TAG, "onActivityResult: projectId: " + projectId + ", project: " + project);
                    if (project != null && project.getPrintItems() != null && project.getPrintItems().size() > 0) {
                        printItems.clear();
                        printItems.addAll(project.getPrintItems());
                        quikPrintsAdapter.updatePrintItems(printItems);
                        int currentItem = data.getIntExtra("current_item", 0);
                        getRvPrintItems().scrollToPosition(currentItem);
                    }
                }
            } else if (requestCode == EditPhotosActivityV2.REQUEST_CODE_LOGIN) {
                // Sign-in succeeded, so checkout starts the same way startCheckoutActivity starts
                // it for a signed-in user.
                if (resultCode == RESULT_OK) {
                    Intent intentCheckout = new Intent(this, CheckoutActivity.class);
                    intentCheckout.setAction("ACTION_ADD_ITEM");
                    intentCheckout.putExtra("project.id", project.getId());
                    startActivityForResult(intentCheckout, EditPhotosActivityV2.REQUEST_CODE_NEXT);
                }
            } else if (requestCode == EditPhotosActivityV2.REQUEST_CODE_ADD) {
                // Added photos are read whenever data is present, whatever the result code.
                if (data != null) {
                    ArrayList<String> photos = data.getStringArrayListExtra("photos");
                    if (photos != null) {
                        Log.i(TAG, "onActivityResult: photos.size = " + photos.size());
                        for (String path : photos) {
                            PrintItem newPrintItem = new PrintItem();
                            newPrintItem.setPath(path);
                            // The duplicate test builds a PrintItem holding only the path and
                            // relies on PrintItem's equals inside contains; paths already present
                            // are logged and skipped.
                            if (!printItems.contains(newPrintItem)) {
                                addPrintItem(path);
                            } else {
                                Log.i(TAG, "onActivityResult: Photo already exists!");
                            }
                        }
                        // After the loop the adapter gets the grown list, the grid scrolls to the
                        // last cell, and the total is recomputed so the cart limits count the new
                        // items.
                        quikPrintsAdapter.updatePrintItems(printItems);
                        // Scroll to the last one
                        getRvPrintItems().scrollToPosition(quikPrintsAdapter.getItemCount() - 1);
                        updateTitleAndButtonStatus();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Method to load photos from Intent (i.e. Photo Picker Activity)
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadPhotosFromIntent() {
        try {
            Log.i(TAG, "loadPhotosFromIntent: ");
            // A new project's first photos arrive as the photos string list extra; a missing extra
            // adds nothing.
            if (getIntent() != null) {
                ArrayList<String> photos = getIntent().getStringArrayListExtra("photos");
                if (photos != null) {
                    Log.i(TAG, "loadPhotosFromIntent: photos.size = " + photos.size());
                    for (String path : photos) {
                        addPrintItem(path);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Method to add a photo to the list of photos
     */
    private void addPrintItem(String path) {
        try {
            Log.i(TAG, "addPrintItem: path = " + path);
            PrintItem printItem = new PrintItem();
            printItem.setPath(path);
            // Set to normal crop area, full
            printItem.setCropRect(new RectF(0, 0, 1, 1));
            File file = new File(path);
            // Paths that no longer exist are skipped without notice. The order matters: the crop
            // is computed before the item is listed, and checkFaces runs after it is in printItems
            // because its callback finds the grid row with printItems.indexOf.
            if (file.exists()) {
                setCropRect(printItem);
                printItems.add(printItem);
                checkFaces(printItem);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Method to crop the image to fit the print size
     */
    private void setCropRect(PrintItem printItem) {
        try {
            Log.i(TAG, "setCropRect: ");
            // Fits the product's print shape into the photo; the photo's pixel size is also stored
            // on the item. Failures leave the full-image default.
            float productWidthMM = ProductUtils.getTargetWidthMMForProduct(product);
            float productHeightMM = ProductUtils.getTargetHeightMMForProduct(product);
            RectF size = MediaUtils.decodeImageFileForSize(this, printItem.getPath());
            if (size != null) {
                Log.i(TAG, "setCropRect: size = " + size.width() + " x " + size.height());
                printItem.setWidth((int) size.width());
                printItem.setHeight((int) size.height());
                RectF cropRect = null;
                RectF cropRectNoRotation = null;
                // A photo counts as portrait when width <= height, so a square photo is treated as
                // portrait.
                if (size.width() <= size.height()) {
                    printItem.setPortrait(true);
                } else {
                    printItem.setPortrait(false);
                }
                Log.i(TAG, "setCropRect: productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM +
                        ", printItem.isPortrait(): " + printItem.isPortrait());
                // For rotatable products the print turns to match the photo: portrait uses short
                // side over long side, landscape long over short. Example: a 100 x 150 mm product
                // gives 0.667 for a portrait photo and 1.5 for a landscape one, each passed as the
                // target shape to prepareSourceRect over the full 0..1 rect.
                if (printItem.isPortrait())
                    cropRect = IxriTraUiEngine.prepareSourceRect(
                            new RectF(0, 0, 1, 1),
                            size.width(),
                            size.height(),
                            0f,
                            1f * Math.min(productWidthMM, productHeightMM) / Math.max(productWidthMM, productHeightMM));
                else
                    cropRect = IxriTraUiEngine.prepareSourceRect(
                            new RectF(0, 0, 1, 1),
                            size.width(),
                            size.height(),
                            0f,
                            1f * Math.max(productWidthMM, productHeightMM) / Math.min(productWidthMM, productHeightMM));
                // Products that cannot rotate always use width over height as given, e.g. 0.667
                // for 100 x 150 mm even for a landscape photo, and that rect replaces the
                // orientation-matched one.
                if (!product.getSpecifications().isRotatable()) {
                    cropRectNoRotation = IxriTraUiEngine.prepareSourceRect(
                            new RectF(0, 0, 1, 1),
                            size.width(),
                            size.height(),
                            0.0f,
                            1.0f * productWidthMM / productHeightMM);
                    printItem.setCropRect(cropRectNoRotation);
                } else {
                    printItem.setCropRect(cropRect);
                }
                Log.i(TAG, "setCropRect: cropRect = " + printItem.getCropRect());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Method to check the faces in each image for this added photo
     */
    private void checkFaces(PrintItem printItem) {
        try {
            Log.i(TAG, "checkFaces: path = " + printItem.getPath());
            // Face analysis is asynchronous: the callback moves the crop so the faces' bounding
            // box is centred, then redraws this item in the grid. With no face list the crop is
            // left as it was.
            MediaAnalyzer mediaAnalyzer = MediaAnalyzer.getInstance();
            mediaAnalyzer.get(this, printItem.getPath(), Arrays.asList(MediaAnalyzer.Property.FACE), new MediaAnalyzer.CallBack() {
                @Override
                public void onValue(MediaDescriptorDatabase.Media media) {
                    int faceCount = 0;
                    if (media.getSalientFaceRegionList() != null) {
                        faceCount = media.getSalientFaceRegionList().size();
                        // The bounding box starts inverted (minimums at 1, maximums at 0) so the
                        // first face sets all four edges; face rects are compared in the same 0..1
                        // space as the crop rect.
                        float minFaceLeft = 1.0f;
                        float maxFaceRight = 0.0f;
                        float minFaceTop = 1.0f;
                        float maxFaceBottom = 0.0f;
                        for (MediaDescriptorDatabase.Media.Rect rect : media.getSalientFaceRegionList()) {
                            Log.d(TAG, "checkFaces: rect x = " + rect.x + " y = " + rect.y + " width = " + rect.width + " height = " + rect.height);
                            RectF faceRect = new RectF();
                            faceRect.left = (float) rect.x;
                            faceRect.top = (float) rect.y;
                            faceRect.right = (float) (rect.x + rect.width);
                            faceRect.bottom = (float) (rect.y + rect.height);
                            Log.i(TAG, "checkFaces: faceRect x = " + faceRect.left + " y = " + faceRect.top + " width = " + faceRect.right + " height = " + faceRect.bottom);
                            // Check if facerect points are within the cropRect or not
                            boolean topLeftInside = printItem.getCropRect().contains(faceRect.left, faceRect.top);
                            Log.i(TAG, "checkFaces: topLeftInside = " + topLeftInside);
                            if (faceRect.left < minFaceLeft) {
                                minFaceLeft = faceRect.left;
                            }
                            if (faceRect.right > maxFaceRight) {
                                maxFaceRight = faceRect.right;
                            }
                            if (faceRect.top < minFaceTop) {
                                minFaceTop = faceRect.top;
                            }
                            if (faceRect.bottom > maxFaceBottom) {
                                maxFaceBottom = faceRect.bottom;
                            }
                        }
                        Log.i(TAG, "checkFaces: minFaceLeft = " + minFaceLeft + " maxFaceRight = " + maxFaceRight);
                        Log.i(TAG, "checkFaces: minFaceTop = " + minFaceTop + " maxFaceBottom = " + maxFaceBottom);
                        RectF cropRect = printItem.getCropRect();
                        // Centres the crop, unchanged in size, on the box. Example: crop width 0.5
                        // and faces spanning x 0.7 to 0.9 give centre 0.8 and left 0.55; the right
                        // edge would be 1.05, so the clamp below shifts it by -0.05 to span 0.5 to
                        // 1.0.
                        float centerOfFaces = (minFaceLeft + maxFaceRight) / 2;
                        float leftOfCrop = centerOfFaces - cropRect.width() / 2;
                        float centerOfFacesTop = (minFaceTop + maxFaceBottom) / 2;
                        float topOfCrop = centerOfFacesTop - cropRect.height() / 2;
                        cropRect.offsetTo(leftOfCrop, topOfCrop);
                        // Each edge is pushed back inside 0..1 by moving the rect, never resizing
                        // it.
                        if (cropRect.top < 0) {
                            cropRect.offset(0, -cropRect.top);
                        }
                        if (cropRect.left < 0) {
                            cropRect.offset(-cropRect.left, 0);
                        }
                        if (cropRect.bottom > 1) {
                            cropRect.offset(0, 1 - cropRect.bottom);
                        }
                        if (cropRect.right > 1) {
                            cropRect.offset(1 - cropRect.right, 0);
                        }
                        Log.i(TAG, "checkFaces: cropRect = " + cropRect);
                        printItem.setCropRect(cropRect);
                    }
                    Log.i(TAG, "checkFaces: path = " + media.getFilePath() + " faceCount = " + faceCount);
                    // The adapter update is posted to the grid view so it runs on the UI thread
                    // whatever thread delivers the analysis callback.
                    getRvPrintItems().post(new Runnable() {
                        @Override
                        public void run() {
                            // NotifyItemChanged
                            quikPrintsAdapter.notifyItemChanged(printItems.indexOf(printItem));
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Load, filter, crop, rotate and flip the photo of the given print item into userBitmap
     */
    private void setUserImage(int position, boolean bindEngineImage) {
        try {
            Log.i(TAG, "setUserImage: currentItem: " + position);

            // userBitmap is one shared scratch result read by the cover builders; the previous one
            // is recycled first, so a caller must be done with it before the next call.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }
            // position indexes printItems; the cover code always passes 0.
            PrintItem printItem = printItems.get(position);
            if (printItem != null && printItem.getPath() != null) {
                long time = System.currentTimeMillis();
                String filePath = printItem.getPath();
                String filterName = printItem.getFilterName();
                // Load the bitmap in maximum dimension
                int webViewWidth = 512;

                // Add support to load lower resolution bitmap if enabled in the manifest for certain devices
                boolean supportLowResPhoto = false;
                // Decode width starts at 512 pixels. An application meta-data flag
                // enable.smallscreen.halfbitmap, together with a low-resolution device, halves it
                // to 256; a missing flag or a lookup error leaves it at 512.
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if(ai.metaData != null) {
                        supportLowResPhoto = ai.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (supportLowResPhoto && ImageViewUtils.isLowResolutionDevice(this)) {
                    webViewWidth = 256;
                }

                // For panorama photo, increase the image size to maintain the resolution/visibility
                if (ImageViewUtils.isPanoramaImage(this, printItem.getPath())) {
                    // Panoramas get twice the width, so 512 becomes 1024, or 256 becomes 512.
                    webViewWidth = 2 * webViewWidth;
                }
                Log.i(TAG, "setUserImage: newWidth: " + webViewWidth + ", filePath: " + filePath);
                // The cache key joins path, width and filter name, so each filter of the same
                // photo is cached on its own; a null filter name becomes the text null in the key.
                String id = filePath + "_" + webViewWidth + "_" + filterName;
                userBitmap = ImageViewUtils.getImageCache(this).getSync(id, webViewWidth);
                Log.d(TAG, "setUserImage: id: " + id + ", userBitmap: " + userBitmap + " filePath: " + filePath);
                long time2 = System.currentTimeMillis();
                // A cache hit skips both decoding and filtering, because bitmaps are cached after
                // the filter; the crop and rotation below always run, as the cache holds the
                // uncropped image.
                if (userBitmap != null) {
                    long timeTaken = time2 - time;
                    Log.i(TAG, "setUserImage: original with filter timeTaken: " + timeTaken + " ms");
                    time = time2;
                } else {
                    userBitmap = MediaUtils.decodeImageFile(this, filePath, webViewWidth);
                    time2 = System.currentTimeMillis();
                    long loadTime = time2 - time;
                    Log.i(TAG, "setUserImage: original timeTaken: " + loadTime + " ms");
                    time = time2;

                    // Filter
                    time = System.currentTimeMillis();
                    // Only the AUTOFIX, GRAYSCALE and SEPIA names, matched ignoring case, apply a
                    // filter; any other name keeps the decoded image.
                    if (filterName != null) {
                        if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.AUTOFIX);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.GRAYSCALE);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.SEPIA);
                        }
                    }
                    // Save filtered image to cache
                    if (userBitmap != null) {
                        Log.i(TAG, "setUserImage: >> cache");
                        ImageViewUtils.getImageCache(this).push(id, webViewWidth, userBitmap);
                    }
                    time2 = System.currentTimeMillis();
                    loadTime = time2 - time;
                    Log.i(TAG, "setUserImage: filter timeTaken: " + loadTime + " ms");
                    time = time2;
                }
                try {
                    //Crop
                    RectF cropRect = printItem.getCropRect();
                    // Always NORMALIZED value
                    int left = (int) (cropRect.left * userBitmap.getWidth());
                    // The normalized crop rect is scaled to the decoded bitmap. Example: a 512 x
                    // 384 bitmap with crop 0.25..0.75 across and 0..1 down gives left 128, top 0,
                    // width 256, height 384. A failure here leaves the uncropped bitmap for the
                    // rotation step.
                    int top = (int) (cropRect.top * userBitmap.getHeight());
                    int width = (int) (userBitmap.getWidth() * (cropRect.width()));
                    int height = (int) (userBitmap.getHeight() * (cropRect.height()));

                    //Create cropped image for the cropped region
                    userBitmap = Bitmap.createBitmap(userBitmap, left, top, width, height);
                    time2 = System.currentTimeMillis();
                    long cropTime = time2 - time;
                    Log.i(TAG, "setUserImage: crop timeTaken: " + cropTime + " ms");
                    time = time2;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // Rotation and flip are applied by one matrix over the whole cropped bitmap (full
                // 0..1 source rect); when the matrix turns the image 90 or 270 degrees, the result
                // swaps width and height.
                try {
                    // Start the rotation and flip
                    Matrix cropMatrix = IxriTraUiEngine.prepareMatrix(new RectF(0, 0, 1, 1),
                            userBitmap.getWidth(),
                            userBitmap.getHeight(),
                            printItem.getRotation(),
                            printItem.isFlip(),
                            userBitmap.getWidth(),
                            userBitmap.getHeight()
                    );
                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(),
                            userBitmap.getHeight(), cropMatrix, true);
                    time2 = System.currentTimeMillis();
                    long rotateTime = time2 - time;
                    Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + rotateTime + " ms");

                    time = System.currentTimeMillis();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                boolean isRotate = false;
                if(printItem.getRotation() == 90 || printItem.getRotation() == 270 ) {
                    isRotate = true;
                }
                Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private Bitmap getOverlayMask(boolean isPortrait) {
        Bitmap overlayMask = null;
        // Returns the mask bitmap for a photo's orientation, or null when no mask asset or file
        // exists. For mop 1 only the first overlay is searched, and if several of its assets have
        // type mask, the last one found wins.
        if (product.getMop() == 1) {
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                List<Asset> assets = overlays.get(0).getAssets();
                for (Asset asset : assets) {
                    if (asset.getType().equals("mask")) {
                        File maskFile = null;
                        // Check if it's rotatable so that we can use the rotated one accordingly
                        if (product.getSpecifications().isRotatable() && isPortrait) {
                            // Rotatable products use the copy in files/rotated for portrait
                            // photos; DownloadOverlaysTask writes those 90 degree copies.
                            File rotatedDir = new File(getFilesDir(), "rotated");
                            maskFile = new File(rotatedDir, asset.getSource());
                        } else {
                            maskFile = new File(getFilesDir(), asset.getSource());
                        }
                        if (maskFile.exists()) {
                            overlayMask = BitmapFactory.decodeFile(maskFile.getAbsolutePath());
                        }
                    }
                }
            }
        } else if (product.getMop() == 2) {
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews != null) {
                Mask mask = overlaysPreviews.getMask();
                if (mask != null) {
                    boolean rotatable = product.getSpecifications().isRotatable();
                    Log.i(TAG, "getOverlayMask: rotatable = " + rotatable);
                    String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                    Log.i(TAG, "getOverlayMask: defaultOrientation = " + defaultOrientation);
                    boolean needToRotate = false;
                    if (defaultOrientation.equals("landscape") && isPortrait || defaultOrientation.equals("portrait") && !isPortrait)
                        needToRotate = true;
                    Log.i(TAG, "getOverlayMask: needToRotate = " + needToRotate);
                    // Only rotatable products switch to the rotated mask; others use the unrotated
                    // mask whatever the photo's orientation.
                    if (rotatable && needToRotate) {
                        File rotatedDir = new File(getFilesDir(), "rotated");
                        File rotatedFile = new File(rotatedDir, mask.getSource());
                        if (rotatedFile.exists()) {
                            overlayMask = BitmapFactory.decodeFile(rotatedFile.getAbsolutePath());
                        }
                    } else {
                        File maskFile = new File(getFilesDir(), mask.getSource());
                        if (maskFile.exists()) {
                            overlayMask = BitmapFactory.decodeFile(maskFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return overlayMask;
    }

    private void updateTitleAndButtonStatus() {
        try {
            Log.i(TAG, "updateTitleAndButtonStatus: ");
            printItems.clear();
            printItems.addAll(quikPrintsAdapter.getPrintItems());
            Log.i(TAG, "updateTitleAndButtonStatus: printItems.size(): " + printItems.size());
            totalPhotos = 0;
            // totalPhotos sums quantities, e.g. quantities 1, 4 and 2 give 7. The cart button is
            // enabled whenever at least one item exists, even if the total breaks the limits,
            // which are checked on tap.
            if (printItems.size() > 0) {
                for (PrintItem printItem : printItems) {
                    totalPhotos = totalPhotos + printItem.getQuantity();
                }
                getButtonCart().setEnabled(true);
            } else {
                getButtonCart().setEnabled(false);
            }
            String title = product.getMetaTitle();
            // An empty or missing meta title falls back to the product name, and the formatted
            // quantity is then appended in square brackets.
            if (title == null || (title != null && title.length() == 0)) {
                title = product.getName();
            }
            title += " [" + String.format(getResources().getString(R.string.txt_qty___d), totalPhotos) + "]";
            getTvTitle().setText(title);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Method to Load Preview Images to UX
     */
    private void init2DPreview() {
        try {
            Log.i(TAG, "init2DPreview+");
            // Mop 1 preview step: with a preview list, DownloadImageTask fetches missing files and
            // its onPostExecute hides the dialog and starts help, while the listener here only
            // logs. Without previews the same two steps run at once.
            List<Preview> previews = product.getPreview();
            if (previews != null) {
                new DownloadImageTask(previews, new EditPhotosActivityV2.DownloadImageCallBackListener() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "init2DPreview: onCompleted: ");
                    }

                    @Override
                    public void onError() {
                        Log.i(TAG, "init2DPreview: onError: ");
                    }
                }).execute();
            } else {
                hideProgressDialog();
                startHelp();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Show custom progress dialog
     */
    public void showProgressDialog() {
        try {
            // Built once, indeterminate and not cancelable by back or outside touches, so it
            // blocks input until hideProgressDialog runs.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Hide custom progress dialog
     */
    public void hideProgressDialog() {
        try {
            // A no-op when the dialog was never built or is already hidden, so tasks can call it
            // without checking.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Methods to get UI components
     */

    public RecyclerView getRvPrintItems() {
        // Looks the view up again when the weak reference is unset or cleared; returns null if the
        // layout has no such id.
        if (rvPrintItems == null || rvPrintItems.get() == null) {
            rvPrintItems = new WeakReference<RecyclerView>((RecyclerView) (findViewById(R.id.rvPrintItems)));
        }
        return rvPrintItems.get();
    }

    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<ImageView>((ImageView) (findViewById(R.id.ivBack)));
        }
        return ivBack.get();
    }

    public TextView getButtonCart() {
        if (tvCart == null || tvCart.get() == null) {
            tvCart = new WeakReference<TextView>((TextView) (findViewById(R.id.tvCart)));
        }
        return tvCart.get();
    }

    public TextView getTvTitle() {
        if (tvTitle == null || tvTitle.get() == null) {
            tvTitle = new WeakReference<TextView>((TextView) (findViewById(R.id.tvTitle)));
        }
        return tvTitle.get();
    }

    public FloatingActionButton getButtonGallery() {
        if (ivGalleryButton == null || ivGalleryButton.get() == null) {
            ivGalleryButton = new WeakReference<FloatingActionButton>((FloatingActionButton) (findViewById(R.id.ivGalleryButton)));
        }
        return ivGalleryButton.get();
    }

    public ConstraintLayout getRootLayout() {
        if (rootLayout == null || rootLayout.get() == null) {
            rootLayout = new WeakReference<ConstraintLayout>((ConstraintLayout) (findViewById(R.id.rootLayout)));
        }
        return rootLayout.get();
    }

    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Mop 1 overlay fetch: each missing asset is saved into getFilesDir() under its source name as
     * PNG and, for rotatable products, copied turned 90 degrees into files/rotated; the task ends
     * by refreshing the grid and starting the preview step.
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each file runs in its own try, so one failed download is logged and the rest still
            // run; a file already on disk is never fetched again.
            for (String fileName : downloadMap.keySet()) {
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                try {
                    File overlayFile = new File(getFilesDir(), fileName);
                    if (!overlayFile.exists()) {
                        String url = downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + url);
                        Bitmap bmp = null;
                        InputStream in = FirebasePerfUrlConnection.openStream(new URL(url));
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }

                        // An undecodable response writes nothing, so the file stays missing and a
                        // later run tries again.
                        if (bmp != null) {
                            FileOutputStream out = new FileOutputStream(overlayFile);
                            try {
                                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                            } finally {
                                out.close();
                            }
                        }
                    }
                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + overlayFile.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + overlayFile.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + overlayFile.exists());

                    // The rotated copy is built from the local file only when it is missing; if
                    // the download failed, no rotated copy is made.
                    if (product.getSpecifications().isRotatable()) {
                        File rotatedDir = new File(getFilesDir(), "rotated");
                        rotatedDir.mkdirs();
                        File rotatedFile = new File(rotatedDir, fileName);
                        if (!rotatedFile.exists()) {
                            if (overlayFile.exists()) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(90);
                                Bitmap originalBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                                Bitmap rotatedBmp = Bitmap.createBitmap(originalBmp, 0, 0, originalBmp.getWidth(), originalBmp.getHeight(), matrix, true);
                                FileOutputStream out = new FileOutputStream(rotatedFile);
                                rotatedBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.close();
                            }
                        }
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.length = " + rotatedFile.length());
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.exists = " + rotatedFile.exists());
                    }

                    // publishProgress reaches onProgressUpdate, which here only calls super, so
                    // the UI does not change.
                    publishProgress();
                } catch (Exception e) {
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog is shown only if some asset, or its rotated copy for a rotatable
                // product, is missing; a fully cached set runs without it. The preview step hides
                // it later, not this task.
                boolean needToDownload = false;
                for (String fileName : downloadMap.keySet()) {
                    File overlayFile = new File(getFilesDir(), fileName);
                    if (!overlayFile.exists()) {
                        needToDownload = true;
                    }
                    if (product.getSpecifications().isRotatable()) {
                        File rotatedDir = new File(getFilesDir(), "rotated");
                        File rotatedFile = new File(rotatedDir, fileName);
                        if (!rotatedFile.exists()) {
                            needToDownload = true;
                        }
                    }
                }
                Log.i(TAG, "DownloadOverlaysTask: needToDownload = " + needToDownload);
                if (needToDownload)
                    showProgressDialog();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            try {
                // The grid is refreshed so cells can draw with the newly saved overlays, then the
                // preview step runs on the UI thread.
                if (quikPrintsAdapter != null) {
                    quikPrintsAdapter.notifyDataSetChanged();
                }
                // Continue to load previews
                init2DPreview();

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Fetches the mop 1 preview backgrounds and mask assets named by the product's previews into
     * getFilesDir(), then hides the dialog, starts the help journey and reports success or error
     * to the listener.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private List<Preview> previews = new ArrayList<>();
        private boolean isError = false;
        private EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener;
        /**
         * File names found in the previews. They are fields, not locals, so a name set by one
         * preview stays set for later previews that lack it and is checked again for each of them.
         */
        private String previewBG;
        private String previewBGPortrait;
        private String previewBGLandscape;
        private String previewMugMaskLeft;
        private String previewMugMaskRight;
        private String previewMugMaskCenter;
        private String previewPhotoBlockMaskPortrait;
        private String previewPhotoBlockMaskLandscape;

        public DownloadImageTask(List<Preview> previews, EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener) {
            try {
                // An empty or null preview list marks the task as failed from the start, so
                // onPostExecute reports onError.
                if (previews != null && previews.size() > 0) {
                    if (this.previews != null && this.previews.size() > 0) {
                        this.previews.clear();
                    }
                    this.previews.addAll(previews);
                } else {
                    Log.i(TAG, "DownloadImageTask: previews is null!");
                    this.isError = true;
                }
                this.downloadImageCallBackListener = downloadImageCallBackListener;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        /**
         * Skips files already on disk; otherwise fetches base URL plus name, decodes it and writes
         * it locally. Any throw, a failed decode included, is printed and marks the task as
         * errored without stopping other files.
         */
        private void download(String fileName) {
            if (fileName != null) {
                try {
                    Log.i(TAG, "DownloadImageTask:download: preview file = " + fileName);
                    File previewFile = new File(getFilesDir(), fileName);
                    if (previewFile.exists()) {
                        Log.i(TAG, "DownloadImageTask:download: file already exists!");
                    } else {
                        String previewURL = ProductUtils.getBaseURL() + fileName;
                        Log.i(TAG, "DownloadImageTask:download: preview URL = " + previewURL);
                        InputStream is = FirebasePerfUrlConnection.openStream(new URL(previewURL));
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        // Save the Preview File
                        previewFile = new File(getFilesDir(), fileName);
                        FileOutputStream fos = new FileOutputStream(previewFile);
                        // The format follows the name: names ending in png are stored as PNG, all
                        // others as JPEG.
                        if (fileName.endsWith("png"))
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        else
                            // i.e. jpg
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.isRecycled();
                        }
                        fos.close();
                        is.close();
                        Log.i(TAG, "DownloadImageTask:download: preview file.path = " + previewFile.getAbsolutePath());
                        Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + previewFile.exists());
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    isError = true;
                }
            }
        }

        /**
         * True when any non-null name has no local file; null names, for assets a preview did not
         * define, are ignored.
         */
        private boolean needToDownload(String[] files) {
            boolean needToDownload = false;
            try {
                for (String fileName : files) {
                    if (fileName != null) {
                        File previewFile = new File(getFilesDir(), fileName);
                        if (!previewFile.exists()) {
                            needToDownload = true;
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return needToDownload;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground+");
            try {
                if (previews != null && previews.size() > 0) {
                    // Names are collected and checked once per preview, so the download loop may
                    // run once for each preview that still has a missing file.
                    for (Preview preview : previews) {
                        if (preview != null) {
                            if (preview.getSource() != null) {
                                previewBG = preview.getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBG: " + previewBG);
                            }
                            if (preview.getPortrait() != null) {
                                previewBGPortrait = preview.getPortrait().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGPortrait: " + previewBGPortrait);
                            }
                            if (preview.getLandscape() != null) {
                                previewBGLandscape = preview.getLandscape().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGLandscape: " + previewBGLandscape);
                            }
                            Log.i(TAG, "DownloadImageTask:doInBackground: preview.getAssets() : " + preview.getAssets());
                            if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                                for (PreviewAsset previewAsset : preview.getAssets()) {
                                    Log.i(TAG, "DownloadImageTask:doInBackground: previewAsset.getType(): " + previewAsset.getType());
                                    // Asset types are matched ignoring case and any other type is
                                    // ignored; for these masks the asset's name is the file name.
                                    if (previewAsset.getType().equalsIgnoreCase("left")) {
                                        previewMugMaskLeft = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                        previewMugMaskRight = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                        previewMugMaskCenter = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("portrait")) {
                                        previewPhotoBlockMaskPortrait = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("landscape")) {
                                        previewPhotoBlockMaskLandscape = previewAsset.getName();
                                    }
                                }
                            }
                        }
                        // The array always holds eight slots in a fixed order; unset names stay
                        // null and are skipped by needToDownload and download.
                        String[] files = {
                                previewBG,
                                previewBGPortrait,
                                previewBGLandscape,
                                previewMugMaskLeft,
                                previewMugMaskRight,
                                previewMugMaskCenter,
                                previewPhotoBlockMaskPortrait,
                                previewPhotoBlockMaskLandscape
                        };
                        boolean needToDownload = needToDownload(files);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload);
                        // publishProgress shows the progress dialog on the UI thread, because this
                        // method runs on a worker thread.
                        if (needToDownload) {
                            // Publish Progress on UX
                            publishProgress();
                            for (String fileName : files) {
                                download(fileName);
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    this.isError = true;
                }
            } catch (Exception e) {
                Log.i(TAG, "DownloadImageTask:DownloadImageTask: error " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            try {
                QuikPrintsActivity.this.showProgressDialog();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Runs on the UI thread after every download, successful or not: the dialog is
                // hidden and help starts before the listener hears onError or onCompleted.
                QuikPrintsActivity.this.hideProgressDialog();
                // Init Help Journey
                QuikPrintsActivity.this.startHelp();
                if (downloadImageCallBackListener != null) {
                    if (isError) {
                        downloadImageCallBackListener.onError();
                    } else {
                        downloadImageCallBackListener.onCompleted();
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Runs saveProject off the UI thread behind the progress dialog, then hides the dialog and
     * calls the given callback on the UI thread; the callback always gets a null bitmap, even when
     * nothing was stored.
     */
    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {

        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Save the Project when user proceeds to Checkout or Back
                saveProject(null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                hideProgressDialog();
                // Call Render Callback
                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Captures a bound grid cell as a JPEG named QuikPrints_<position> under the project's id; a
     * null view or a negative position is ignored.
     */
    private void saveBitmapFromView(View targetView, int position, long rendererTime) {
        if (targetView != null) {
            if (position >= 0) {
                try {
                    String fileName = "QuikPrints_" + position;
                    // A NEW project is saved first and the capture happens in the save callback,
                    // so the id used for the preview is read after the save; a project in any
                    // other state is captured at once on the calling thread.
                    if (project.getState() == PrintProject.State.NEW) {
                        new SaveProjectTask(new RenderCallback() {
                            @Override
                            public void onRenderBitmapComplete(Bitmap bitmap) {
                                // Create Page preview
                                CaptureUtils.saveBitmapFromView(targetView,
                                        Bitmap.CompressFormat.JPEG,
                                        "" + project.getId(),
                                        fileName,
                                        rendererTime);
                            }
                        }).execute();
                    } else {
                        // Create Page preview
                        CaptureUtils.saveBitmapFromView(targetView,
                                Bitmap.CompressFormat.JPEG,
                                "" + project.getId(),
                                fileName,
                                rendererTime);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the mop 2 overlay image centred on the photo's rect. The target gives the photo area
     * as a fraction of the overlay, so dividing the rect's size by it yields the overlay's full
     * size.
     */
    private void drawOverlays(OverlaysPreviews overlaysPreviews, PrintItem printItem, Rect targetRect, Canvas canvas) {
        OverlayV2 overlayV2 = overlaysPreviews.getOverlay();
        if (overlayV2 != null) {
            Rect destRect = new Rect();
            boolean rotatable = product.getSpecifications().isRotatable();
            Log.i(TAG, "drawOverlays: rotatable = " + rotatable);
            String defaultOrientation = overlaysPreviews.getDefaultOrientation();
            Log.i(TAG, "drawOverlays: defaultOrientation = " + defaultOrientation);
            boolean needToRotate = false;
            if (defaultOrientation.equals("landscape") && printItem.isPortrait() || defaultOrientation.equals("portrait") && !printItem.isPortrait())
                needToRotate = true;
            Log.i(TAG, "drawOverlays: needToRotate = " + needToRotate);
            // When photo and default orientation differ and the product may rotate, a downloaded
            // rotated overlay is preferred, with its own target; without one, the app's 90 degree
            // copy from files/rotated is used.
            if (rotatable && needToRotate) {
                OverlayV2 rotated = overlayV2.getRotated();
                if (rotated != null) {
                    Log.i(TAG, "drawOverlays: rotated overlay from OC");
                    File overlayFile = new File(getFilesDir(), rotated.getSource());
                    if (overlayFile.exists()) {
                        TargetV2 target = rotated.getTarget();
                        // Example: a 600 x 400 photo rect centred at (500, 400) with target width
                        // 0.6 and height 0.5 gives an overlay 1000 x 800, drawn from (0, 0) to
                        // (1000, 800).
                        destRect.left = (int) (targetRect.centerX() - (targetRect.width() / target.getWidth() / 2));
                        destRect.top = (int) (targetRect.centerY() - (targetRect.height() / target.getHeight() / 2));
                        destRect.right = (int) (targetRect.centerX() + (targetRect.width() / target.getWidth() / 2));
                        destRect.bottom = (int) (targetRect.centerY() + (targetRect.height() / target.getHeight() / 2));
                        Bitmap bitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                        canvas.drawBitmap(bitmap, null, destRect, null);
                    }
                } else {
                    Log.i(TAG, "drawOverlays: rotated overlay from app");
                    File rotatedDir = new File(getFilesDir(), "rotated");
                    File rotatedFile = new File(rotatedDir, overlayV2.getSource());
                    if (rotatedFile.exists()) {
                        // The app-made copy is the upright overlay turned, so its target is read
                        // crosswise: the rect's width divides by the target height and its height
                        // by the target width.
                        TargetV2 target = overlayV2.getTarget();
                        // target width and height is swapped
                        destRect.left = (int) (targetRect.centerX() - (targetRect.width() / target.getHeight() / 2));
                        destRect.top = (int) (targetRect.centerY() - (targetRect.height() / target.getWidth() / 2));
                        destRect.right = (int) (targetRect.centerX() + (targetRect.width() / target.getHeight() / 2));
                        destRect.bottom = (int) (targetRect.centerY() + (targetRect.height() / target.getWidth() / 2));
                        Bitmap bitmap = BitmapFactory.decodeFile(rotatedFile.getAbsolutePath());
                        canvas.drawBitmap(bitmap, null, destRect, null);
                    }
                }
            } else {
                Log.i(TAG, "drawOverlays: no rotation");
                File overlayFile = new File(getFilesDir(), overlayV2.getSource());
                if (overlayFile.exists()) {
                    TargetV2 target = overlayV2.getTarget();
                    // target width and height is not swapped
                    destRect.left = (int) (targetRect.centerX() - (targetRect.width() / target.getWidth() / 2));
                    destRect.top = (int) (targetRect.centerY() - (targetRect.height() / target.getHeight() / 2));
                    destRect.right = (int) (targetRect.centerX() + (targetRect.width() / target.getWidth() / 2));
                    destRect.bottom = (int) (targetRect.centerY() + (targetRect.height() / target.getHeight() / 2));
                    Bitmap bitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                    canvas.drawBitmap(bitmap, null, destRect, null);
                }
            }
        }
    }

    /**
     * Mop 1 cover: for each square-type preview it draws the background, places the first item's
     * processed photo in the preview's target, masks and shadows it, and writes the result as the
     * project's cover JPEG. With several square previews each overwrites the same cover file, so
     * the last one remains.
     */
    private void createProjectCover() {
        // Using PreviewImage from 2DPreview
        try {
            Log.i(TAG, "createProjectCover+");
            List<Preview> previews = product.getPreview();
            boolean rotatable = product.getSpecifications().isRotatable();

            Log.i(TAG, "createProjectCover: rotatable = " + rotatable);

            if (previews != null) {
                for (Preview preview : previews) {
                    Log.i(TAG, "createProjectCover: preview type = " + preview.getType());
                    // Previews of any other type are skipped, so a product without a square
                    // preview gets no cover from this method.
                    if (preview.getType().equals("square")) {
                        Log.i(TAG, "createProjectCover: preview bg = " + preview.getSource());
                        boolean portraitPreviewDefined = false;
                        boolean landscapePreviewDefined = false;
                        File bgFile = new File(getFilesDir(), preview.getSource());
                        Target target = preview.getTarget();
                        float rotate = preview.getRotate();
                        boolean addShadows = preview.isAddShadows();
                        // Portrait or landscape preview variants, when defined, replace the
                        // background, target and rotation to match the first photo, and record
                        // that no rotation is needed later.
                        if (printItems.size() > 0) {
                            PrintItem firstPrintItem = printItems.get(0);
                            if (firstPrintItem.isPortrait() && preview.getPortrait() != null) {
                                bgFile = new File(getFilesDir(), preview.getPortrait().getSource());
                                target = preview.getPortrait().getTarget();
                                rotate = preview.getPortrait().getRotate();
                                portraitPreviewDefined = true;
                            } else if (!firstPrintItem.isPortrait() && preview.getLandscape() != null) {
                                bgFile = new File(getFilesDir(), preview.getLandscape().getSource());
                                target = preview.getLandscape().getTarget();
                                rotate = preview.getLandscape().getRotate();
                                landscapePreviewDefined = true;
                            }
                        }
                        Bitmap backgroundBitmap = null;
                        // A background not yet downloaded falls back to the bundled asset
                        // preview/<source>; if that also fails, no cover is written for this
                        // preview.
                        if (bgFile.exists()) {
                            backgroundBitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                        } else {
                            // Load from assets
                            try {
                                AssetManager assetManager = getAssets();
                                InputStream assetStream = assetManager.open("preview/" + preview.getSource());
                                try {
                                    backgroundBitmap = BitmapFactory.decodeStream(assetStream);
                                } finally {
                                    assetStream.close();
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "createProjectCover: load from assets failed " + e.getMessage());
                            }
                        }
                        if (backgroundBitmap != null) {
                            Log.i(TAG, "createProjectCover: background size = " + backgroundBitmap.getWidth() + " x " + backgroundBitmap.getHeight());
                            //Create output bitmaps for the background and photo.
                            Bitmap coverBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),
                                    backgroundBitmap.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            // The cover has the background's exact size, so all target coordinates
                            // below are in background pixels.
                            Canvas coverCanvas = new Canvas();
                            coverCanvas.setBitmap(coverBitmap);
                            coverCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
                            PrintItem printItem = null;
                            if (printItems.size() > 0) {
                                printItem = printItems.get(0); // Return the first printItem
                                Log.i(TAG, "createProjectCover: path = " + printItem.getPath());
                                // setUserImage(0, false) fills userBitmap with the first item's
                                // filtered, cropped and rotated photo; if that fails userBitmap
                                // stays null and only the background is saved.
                                setUserImage(0, false);

                                if (userBitmap != null) {
                                    Log.i(TAG, "createProjectCover: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                    Rect sourceRect = new Rect();
                                    sourceRect.left = 0;
                                    sourceRect.top = 0;
                                    sourceRect.right = userBitmap.getWidth();
                                    sourceRect.bottom = userBitmap.getHeight();
                                    Log.i(TAG, "createProjectCover: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                                    Rect targetRect = new Rect();
                                    // Unlike the mop 2 cover, the mop 1 target is already in
                                    // background pixels and is used without scaling.
                                    targetRect.left = (int) (target.getX());
                                    targetRect.top = (int) (target.getY());
                                    targetRect.right = (int) (target.getX() + target.getWidth());
                                    targetRect.bottom = (int) (target.getY() + target.getHeight());
                                    Log.i(TAG, "createProjectCover: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                                    // Get the center of the targetRect
                                    int targetRectCenterX = (int) (target.getX() + (target.getWidth() / 2));
                                    int targetRectCenterY = (int) (target.getY() + (target.getHeight() / 2));

                                    boolean needToRotate = false;
                                    String defaultOrientation = preview.getDefaultOrientation();
                                    // Rotation is needed only when the photo's orientation differs
                                    // from the preview default and no matching variant was chosen
                                    // above. Example: default portrait, a landscape photo and no
                                    // landscape variant set needToRotate.
                                    if (defaultOrientation.equals("portrait") && !printItem.isPortrait()) {
                                        if(!landscapePreviewDefined) {
                                            needToRotate = true;
                                        }
                                    } else if (defaultOrientation.equals("landscape") && printItem.isPortrait()) {
                                        if(!portraitPreviewDefined) {
                                            needToRotate = true;
                                        }
                                    }
                                    Log.i(TAG, "createProjectCover: rotatable = " + rotatable);
                                    Log.i(TAG, "createProjectCover: defaultOrientation = " + defaultOrientation);
                                    Log.i(TAG, "createProjectCover: portraitPreviewDefined = " + portraitPreviewDefined);
                                    Log.i(TAG, "createProjectCover: landscapePreviewDefined = " + landscapePreviewDefined);
                                    Log.i(TAG, "createProjectCover: needToRotate = " + needToRotate);
                                    Rect targetRectPreview = new Rect();
                                    // The target is turned about its centre. Example: an 800 x 600
                                    // target centred at (500, 400) becomes 600 x 800, with left
                                    // 200, top 0, right 800, bottom 800.
                                    if (rotatable && needToRotate) {
                                        int targetRectWidthHalf = targetRect.width() / 2;
                                        int targetRectHeightHalf = targetRect.height() / 2;
                                        // Swap width and height
                                        targetRectPreview.set(targetRectCenterX - targetRectHeightHalf,
                                                targetRectCenterY - targetRectWidthHalf,
                                                targetRectCenterX + targetRectHeightHalf,
                                                targetRectCenterY + targetRectWidthHalf);
                                    } else {
                                        targetRectPreview.set(targetRect);
                                    }
                                    // The photo goes on its own transparent layer so the mask's
                                    // DST_IN blend clips only the photo, never the background
                                    // under it.
                                    Bitmap previewBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),
                                            backgroundBitmap.getHeight(),
                                            Bitmap.Config.ARGB_8888);
                                    Canvas previewCanvas = new Canvas();
                                    previewCanvas.setBitmap(previewBitmap);
                                    Paint paint = new Paint();

                                    // Shadow
                                    String editMethod = product.getEditMethod();
                                    Log.i(TAG, "createProjectCover: editMethod = " + editMethod);
                                    // For the surface edit method the target is the whole product
                                    // surface: an optional drop shadow offset by 5 pixels, a fill
                                    // in the surface colour (skipped when it is 0), then the rect
                                    // shrinks to the printable area inside it.
                                    if (editMethod.equalsIgnoreCase("surface")) {
                                        if (addShadows) {
                                            paint.setColor(Color.GRAY);
                                            paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
                                            Rect shadowRect = new Rect(targetRectPreview);
                                            shadowRect.offset(5, 5);
                                            previewCanvas.drawRect(shadowRect, paint);
                                            paint.reset();
                                        }

                                        // Draw background
                                        int surfaceBackgroundColor = ProductUtils.getSurfaceBackgroundColor(product);
                                        if (surfaceBackgroundColor != 0) {
                                            paint.setColor(surfaceBackgroundColor);
                                            previewCanvas.drawRect(targetRectPreview, paint);
                                        }

                                        // Draw the printing area
                                        int offsetXofPrintArea = 0;
                                        int offsetYofPrintArea = 0;
                                        int widthOfPrintArea = 0;
                                        int heightOfPrintArea = 0;

                                        // For a rotatable product with a landscape photo the
                                        // offset and size ratios swap axes. Example, unswapped: a
                                        // 600 x 400 rect with x offset 0.1, y offset 0.2, width
                                        // ratio 0.8 and height ratio 0.6 gives offsets 60 and 80
                                        // and a 480 x 240 area.
                                        if (product.getSpecifications().isRotatable() && !printItem.isPortrait()) {
                                            offsetXofPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetYOffset(product));
                                            offsetYofPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetXOffset(product));
                                            widthOfPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetHeightRatio(product));
                                            heightOfPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetWidthRatio(product));
                                        } else {
                                            offsetXofPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetXOffset(product));
                                            offsetYofPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetYOffset(product));
                                            widthOfPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetWidthRatio(product));
                                            heightOfPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetHeightRatio(product));
                                        }
                                        targetRectPreview.set(targetRectPreview.left + offsetXofPrintArea,
                                                targetRectPreview.top + offsetYofPrintArea,
                                                targetRectPreview.left + offsetXofPrintArea + widthOfPrintArea,
                                                targetRectPreview.top + offsetYofPrintArea + heightOfPrintArea);
                                        Log.i(TAG, "createProjectCover: targetRectPreview = " +
                                                targetRectPreview.width() + " x " +
                                                targetRectPreview.height());
                                    }
                                    //Apply mug mask to the output photo bitmap.
                                    Bitmap overlayMask = getOverlayMask(printItem.isPortrait());
                                    // Without a mask the photo gets a grey blurred shadow offset
                                    // by 5 pixels and is drawn unrotated.
                                    if (overlayMask == null) {
                                        // No Overlay Mask
                                        // Draw Shadow
                                        paint.setColor(Color.GRAY);
                                        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
                                        Rect shadowRect = new Rect(targetRectPreview);
                                        shadowRect.offset(5, 5);
                                        previewCanvas.drawRect(shadowRect, paint);
                                        // Draw Photo with No Overlay Mask
                                        previewCanvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);
                                    } else {
                                        // Overlay Coffee Mug
                                        // Save the un-rotated canvas
                                        previewCanvas.save();
                                        // Rotate the canvas to add the rotation
                                        previewCanvas.rotate(rotate, targetRectPreview.centerX(), targetRectPreview.centerY());
                                        // With a mask the canvas turns by the preview's rotate
                                        // angle about the target centre; the photo is drawn, then
                                        // the mask with DST_IN keeps photo pixels only where the
                                        // mask has alpha, scaled by it. The restore after stops
                                        // the rotation from reaching later draws.
                                        previewCanvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        previewCanvas.drawBitmap(overlayMask, null, targetRectPreview, paint);
                                        // Leave the rotated canvas
                                        previewCanvas.restore();
                                    }

                                    // The shadow comes from the masked layer: on an empty
                                    // alpha-only bitmap, SRC_OUT copies the layer's alpha
                                    // unchanged, and drawing that bitmap with a black paint
                                    // blurred by 10 pixels lays a soft dark shape on the cover
                                    // before the photo layer.
                                    if (overlayMask != null) {
                                        //Set up the mask bitmap to the erase the alpha values in a separate canvas.
                                        Bitmap eraseMaskBitmap = Bitmap.createBitmap(previewBitmap.getWidth(),
                                                previewBitmap.getHeight(),
                                                Bitmap.Config.ALPHA_8);
                                        Canvas eraseMaskCanvas = new Canvas(eraseMaskBitmap);
                                        //Erase the alpha of the mask based on the mask bitmap.
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                                        //Apply the resultant mask to the output photo bitmap.
                                        eraseMaskCanvas.drawBitmap(previewBitmap, 0, 0, paint);
                                        //Prepare to generate a shadow from the erase mask
                                        BlurMaskFilter shadowMaskFilter = new BlurMaskFilter(10,
                                                BlurMaskFilter.Blur.NORMAL);
                                        paint.reset();
                                        paint.setAntiAlias(true);
                                        paint.setColor(Color.BLACK);
                                        paint.setMaskFilter(shadowMaskFilter);
                                        paint.setFilterBitmap(true);
                                        //Generate a shadow from the erase mask and add it to the output cover bitmap.
                                        coverCanvas.drawBitmap(eraseMaskBitmap, 0, 0, paint);
                                    }
                                    // The photo layer is drawn last so it covers its own shadow.
                                    coverCanvas.drawBitmap(previewBitmap, 0, 0, null);
                                }
                            }
                            try {
                                // The cover is written as JPEG at quality 90 to the project's
                                // cover path, even when no photo could be drawn; write failures
                                // are only printed.
                                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                                Log.i(TAG, "createProjectCover: coverPath = " + coverFile.getAbsolutePath());
                                FileOutputStream fos = new FileOutputStream(coverFile);
                                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.i(TAG, "createProjectCover: completed.");
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Mop 2 cover: background from a downloaded thumbnail image or a plain 1080 x 1080 colour, the
     * photo placed in a fractional target, optional mask and shadow, then the overlay on top;
     * written to the same cover path as the mop 1 cover. Exceptions here are caught by
     * saveProject, not in this method.
     */
    private void createProjectCoverV2() {
        Log.i(TAG, "createProjectCoverV2+");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            boolean rotatable = product.getSpecifications().isRotatable();

            Log.i(TAG, "createProjectCoverV2: rotatable = " + rotatable);

            if (thumbnail != null) {
                Background bg = thumbnail.getBackground();
                Log.i(TAG, "createProjectCoverV2: preview bg = " + bg.getSource());
                Bitmap backgroundBitmap = null;
                // White stays the fill when a background image exists; only the generated square
                // takes the thumbnail colour. Color.parseColor throws IllegalArgumentException on
                // an unknown colour string, which ends the cover in saveProject's catch.
                int backgroundColor = Color.WHITE;
                if (bg.getSource() != null) {
                    File bgFile = new File(getFilesDir(), bg.getSource());
                    if (bgFile.exists()) {
                        backgroundBitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                    } else {
                        // Create new background bitmap
                        backgroundBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                        backgroundColor = Color.parseColor(bg.getColor());
                    }
                } else {
                    // Create new background bitmap
                    backgroundBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                    backgroundColor = Color.parseColor(bg.getColor());
                }
                if (backgroundBitmap != null) {
                    Log.i(TAG, "createProjectCoverV2: background size = " + backgroundBitmap.getWidth() + " x " + backgroundBitmap.getHeight());
                    //Create output bitmaps for the background and photo.
                    Bitmap coverBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),
                            backgroundBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas coverCanvas = new Canvas();
                    coverCanvas.setBitmap(coverBitmap);
                    Paint backgroundPaint = new Paint();
                    backgroundPaint.setColor(backgroundColor);
                    // The colour fills the whole cover first and the background bitmap is drawn
                    // over it, so transparent parts of a background image show white.
                    coverCanvas.drawRect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), backgroundPaint);

                    coverCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
                    PrintItem printItem = null;
                    if (printItems.size() > 0) {
                        printItem = printItems.get(0);
                        Log.i(TAG, "createProjectCoverV2: path = " + printItem.getPath());
                        TargetV2 target = new TargetV2();
                        // The overlay's target is used when an overlay exists; otherwise a centred
                        // target is built from the product's millimetre size.
                        if(overlaysPreviews.getOverlay() != null) {
                            target = overlaysPreviews.getOverlay().getTarget();
                        } else {
                            float productWidth = ProductUtils.getTargetWidthMMForProduct(product);
                            float productHeight = ProductUtils.getTargetHeightMMForProduct(product);
                            Log.i(TAG, "createProjectCoverV2: product width = " + productWidth + " height = " + productHeight);
                            // Calculate the target
                            float targetRatio = 0.75f;
                            // The longer side takes 0.75 of the cover. Example: 150 x 100 mm is
                            // landscape, giving width 0.75, height 0.5, x 0.125 and y 0.25; on a
                            // 1080 square the target rect runs from (135, 270) to (945, 810).
                            if(productWidth > productHeight) {
                                // landscape
                                target.setWidth(targetRatio);
                                target.setHeight(targetRatio * productHeight / productWidth);
                            } else {
                                // portrait
                                target.setHeight(targetRatio);
                                target.setWidth(targetRatio * productWidth / productHeight);
                            }
                            target.setX(0.5f - target.getWidth() / 2);
                            target.setY(0.5f - target.getHeight() / 2);
                            Log.i(TAG, "createProjectCoverV2: target = " + target);
                        }
                        setUserImage(0, false);
                        if (userBitmap != null && target != null) {
                            Log.i(TAG, "createProjectCoverV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                            Rect sourceRect = new Rect();
                            sourceRect.left = 0;
                            sourceRect.top = 0;
                            sourceRect.right = userBitmap.getWidth();
                            sourceRect.bottom = userBitmap.getHeight();
                            Log.i(TAG, "createProjectCoverV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                            Rect targetRect = new Rect();
                            // Mop 2 targets are fractions of the background, so each edge is
                            // multiplied by the background's size.
                            targetRect.left = (int) (target.getX() * backgroundBitmap.getWidth());
                            targetRect.top = (int) (target.getY() * backgroundBitmap.getHeight());
                            targetRect.right = (int) ((target.getX() + target.getWidth()) * backgroundBitmap.getWidth());
                            targetRect.bottom = (int) ((target.getY() + target.getHeight()) * backgroundBitmap.getHeight());
                            Log.i(TAG, "createProjectCoverV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                            // Get the center of the targetRect
                            int targetRectCenterX = (int) ((target.getX() + (target.getWidth() / 2)) * backgroundBitmap.getWidth());
                            int targetRectCenterY = (int) ((target.getY() + (target.getHeight() / 2)) * backgroundBitmap.getHeight());

                            boolean needToRotate = false;
                            rotatable = product.getSpecifications().isRotatable();
                            String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                            Log.i(TAG, "createProjectCoverV2: defaultOrientation = " + defaultOrientation);
                            if (defaultOrientation.equals("landscape") && printItem.isPortrait() || defaultOrientation.equals("portrait") && !printItem.isPortrait()) {
                                needToRotate = true;
                            }
                            Log.i(TAG, "createProjectCoverV2: needToRotate = " + needToRotate);
                            Rect targetRectPreview = new Rect();
                            // Same swap about the centre as the mop 1 cover, but needToRotate here
                            // ignores preview variants: any mismatch between photo and default
                            // orientation turns the target on a rotatable product.
                            if (rotatable && needToRotate) {
                                int targetRectWidthHalf = targetRect.width() / 2;
                                int targetRectHeightHalf = targetRect.height() / 2;
                                // Swap width and height
                                targetRectPreview.set(targetRectCenterX - targetRectHeightHalf,
                                        targetRectCenterY - targetRectWidthHalf,
                                        targetRectCenterX + targetRectHeightHalf,
                                        targetRectCenterY + targetRectWidthHalf);
                            } else {
                                targetRectPreview.set(targetRect);
                            }
                            Bitmap previewBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(),
                                    backgroundBitmap.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            Canvas previewCanvas = new Canvas();
                            previewCanvas.setBitmap(previewBitmap);
                            Paint paint = new Paint();

                            String editMethod = product.getEditMethod();
                            Log.i(TAG, "createProjectCoverV2: editMethod = " + editMethod);
                            // Surface products fill the surface colour and shrink to the printable
                            // area as in the mop 1 cover, but with no drop shadow.
                            if (editMethod.equalsIgnoreCase("surface")) {
                                // Draw background
                                int surfaceBackgroundColor = ProductUtils.getSurfaceBackgroundColor(product);
                                if (surfaceBackgroundColor != 0) {
                                    paint.setColor(surfaceBackgroundColor);
                                    previewCanvas.drawRect(targetRectPreview, paint);
                                }

                                // Draw the printing area
                                int offsetXofPrintArea = 0;
                                int offsetYofPrintArea = 0;
                                int widthOfPrintArea = 0;
                                int heightOfPrintArea = 0;

                                if (product.getSpecifications().isRotatable() && !printItem.isPortrait()) {
                                    offsetXofPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetYOffset(product));
                                    offsetYofPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetXOffset(product));
                                    widthOfPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetHeightRatio(product));
                                    heightOfPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetWidthRatio(product));
                                } else {
                                    offsetXofPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetXOffset(product));
                                    offsetYofPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetYOffset(product));
                                    widthOfPrintArea = (int) (targetRectPreview.width() * ProductUtils.getTargetWidthRatio(product));
                                    heightOfPrintArea = (int) (targetRectPreview.height() * ProductUtils.getTargetHeightRatio(product));
                                }
                                targetRectPreview.set(targetRectPreview.left + offsetXofPrintArea,
                                        targetRectPreview.top + offsetYofPrintArea,
                                        targetRectPreview.left + offsetXofPrintArea + widthOfPrintArea,
                                        targetRectPreview.top + offsetYofPrintArea + heightOfPrintArea);
                                Log.i(TAG, "createProjectCover: targetRectPreview = " +
                                        targetRectPreview.width() + " x " +
                                        targetRectPreview.height());
                            }
                            //Apply mug mask to the output photo bitmap.
                            Bitmap overlayMask = getOverlayMask(printItem.isPortrait());
                            // Without a mask the photo is drawn straight into the target with no
                            // shadow; with one, the photo is clipped by DST_IN as in the mop 1
                            // cover, at a zero rotation angle.
                            if (overlayMask == null) {
                                // No Overlay Mask
                                editMethod.equalsIgnoreCase("surface");
                                // Draw Photo with No Overlay Mask
                                previewCanvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);
                            } else {
                                // Overlay Coffee Mug
                                // Save the un-rotated canvas
                                previewCanvas.save();
                                // Rotate the canvas to add the rotation
                                previewCanvas.rotate(0, targetRectPreview.centerX(), targetRectPreview.centerY());
                                previewCanvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                previewCanvas.drawBitmap(overlayMask, null, targetRectPreview, paint);
                                // Leave the rotated canvas
                                previewCanvas.restore();
                            }

                            // Shadow built from the masked layer's alpha, blurred and drawn in
                            // black on the cover, as in the mop 1 cover.
                            if (overlayMask != null) {
                                //Set up the mask bitmap to the erase the alpha values in a separate canvas.
                                Bitmap eraseMaskBitmap = Bitmap.createBitmap(previewBitmap.getWidth(),
                                        previewBitmap.getHeight(),
                                        Bitmap.Config.ALPHA_8);
                                Canvas eraseMaskCanvas = new Canvas(eraseMaskBitmap);
                                //Erase the alpha of the mask based on the mask bitmap.
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                                //Apply the resultant mask to the output photo bitmap.
                                eraseMaskCanvas.drawBitmap(previewBitmap, 0, 0, paint);
                                //Prepare to generate a shadow from the erase mask
                                BlurMaskFilter shadowMaskFilter = new BlurMaskFilter(10,
                                        BlurMaskFilter.Blur.NORMAL);
                                paint.reset();
                                paint.setAntiAlias(true);
                                paint.setColor(Color.BLACK);
                                paint.setMaskFilter(shadowMaskFilter);
                                paint.setFilterBitmap(true);
                                //Generate a shadow from the erase mask and add it to the output cover bitmap.
                                coverCanvas.drawBitmap(eraseMaskBitmap, 0, 0, paint);
                            }
                            // Add Overlays
                            drawOverlays(overlaysPreviews, printItem, targetRectPreview, previewCanvas);
                            // The overlay has just been drawn onto the photo layer after masking,
                            // so the mask does not clip it; the layer then goes onto the cover
                            // above the shadow.
                            coverCanvas.drawBitmap(previewBitmap, 0, 0, null);
                        }
                    }
                    try {
                        File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                        Log.i(TAG, "createProjectCoverV2: coverPath = " + coverFile.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(coverFile);
                        coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "createProjectCoverV2: completed.");
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadOverlaysV2() {
        Log.i(TAG, "downloadOverlaysV2:");
        // Every mop 2 asset comes from the product's overlays-previews data; without it no
        // download runs and init2DPreviewV2 only hides the dialog.
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            // Download the file from OC
            new DownloadOverlaysTaskV2(overlaysPreviews).execute();
        } else {
            init2DPreviewV2();
        }
    }

    /**
     * Mop 2 asset fetch and derivation: onPreExecute sorts each file name into lists by what must
     * be made from it, doInBackground downloads missing files and then builds the pressed,
     * crop-mask and rotated copies, and onPostExecute refreshes the grid.
     */
    private class DownloadOverlaysTaskV2 extends AsyncTask<Void, Void, Void> {

        private OverlaysPreviews overlaysPreviews;
        /**
         * downloadList names every file to fetch; the other lists name files for derived copies:
         * pressed copies of the overlay, crop masks of the mask, and, for rotatable products, 90
         * degree copies with their own pressed and crop-mask versions.
         */
        private List<String> downloadList = new ArrayList<>();
        private List<String> rotateList = new ArrayList<>();
        private List<String> pressedList = new ArrayList<>();
        private List<String> cropMaskList = new ArrayList<>();
        private List<String> rotatedPressedList = new ArrayList<>();
        private List<String> rotatedCropMaskList = new ArrayList<>();

        public DownloadOverlaysTaskV2(OverlaysPreviews overlaysPreviews) {
            this.overlaysPreviews = overlaysPreviews;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Prepare files to download
            Mask mask = overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(mask.getSource());
                    rotatedCropMaskList.add(mask.getSource());
                }
            }
            OverlayV2 overlayV2 = overlaysPreviews.getOverlay();
            if (overlayV2 != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: overlay = " + overlayV2.getSource());
                downloadList.add(overlayV2.getSource());
                pressedList.add(overlayV2.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(overlayV2.getSource());
                    rotatedPressedList.add(overlayV2.getSource());
                }
                // A rotated overlay variant, when provided, is only downloaded; it is neither
                // rotated again nor given pressed copies.
                OverlayV2 overlayV2Rotated = overlayV2.getRotated();
                if (overlayV2Rotated != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + overlayV2Rotated.getSource());
                    downloadList.add(overlayV2Rotated.getSource());
                    // Directly download it, no need to rotate
                }
            }
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            if (thumbnail != null) {
                Background background = thumbnail.getBackground();
                if (background.getSource() != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: background = " + background.getSource());
                    downloadList.add(background.getSource());
                }
            }
            PreviewV2 previewV2 = overlaysPreviews.getPreview();
            if (previewV2 != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: preview = " + previewV2.getSource());
                downloadList.add(previewV2.getSource());
                if (previewV2.getAssets() != null) {
                    for (PreviewAsset previewAsset : previewV2.getAssets()) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: previewAsset = " + previewAsset.getName());
                        downloadList.add(previewAsset.getName());
                    }
                }
            }
            // Check if all files exist
            boolean needToDownload = false;
            // The dialog is shown only when some file in downloadList is missing; derived copies
            // are not checked here, so rebuilding only those runs without the dialog.
            // init2DPreviewV2 hides it afterwards.
            for (String file : downloadList) {
                File overlayFile = new File(getFilesDir(), file);
                if (!overlayFile.exists()) {
                    needToDownload = true;
                    break;
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: needToDownload = " + needToDownload);
            if (needToDownload)
                showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "DownloadOverlaysTaskV2: downloadList.size = " + downloadList.size());
            Log.i(TAG, "DownloadOverlaysTaskV2: rotateList.size = " + rotateList.size());
            // The passes run in dependency order: downloads, then copies made from the downloads,
            // then rotation, and only then the crop masks and pressed copies of the rotated files.
            // Each pass skips sources that are missing and each helper keeps outputs already on
            // disk, so a rerun only fills gaps.
            for (String file : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + file);
                File overlayFile = new File(getFilesDir(), file);
                if (!overlayFile.exists()) {
                    downloadFile(file);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + overlayFile.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + overlayFile.exists());
                }
            }
            for (String pressedFile : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + pressedFile);
                File overlayFile = new File(getFilesDir(), pressedFile);
                if (overlayFile.exists()) {
                    createPressedFile(getFilesDir(), pressedFile);
                }
            }
            for (String cropMaskFile : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + cropMaskFile);
                File overlayFile = new File(getFilesDir(), cropMaskFile);
                if (overlayFile.exists()) {
                    createCropMask(getFilesDir(), cropMaskFile);
                }
            }
            for (String rotateFile : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + rotateFile);
                File overlayFile = new File(getFilesDir(), rotateFile);
                if (overlayFile.exists()) {
                    rotateFile(rotateFile);
                }
            }
            for (String rotatedCropFile : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + rotatedCropFile);
                File rotatedDir = new File(getFilesDir(), "rotated");
                File rotatedFile = new File(rotatedDir, rotatedCropFile);
                if (rotatedFile.exists()) {
                    createCropMask(rotatedDir, rotatedCropFile);
                }
            }
            for (String rotatedPressedFile : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + rotatedPressedFile);
                File rotatedDir = new File(getFilesDir(), "rotated");
                File rotatedFile = new File(rotatedDir, rotatedPressedFile);
                if (rotatedFile.exists()) {
                    createPressedFile(rotatedDir, rotatedPressedFile);
                }
            }
            return null;
        }

        /**
         * Fetches base URL plus name and stores it as PNG under the same name; an undecodable
         * response or a network error leaves no file and is only logged.
         */
        private void downloadFile(String fileName) {
            File overlayFile = new File(getFilesDir(), fileName);
            String url = ProductUtils.getBaseURL() + fileName;
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + overlayFile.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + url);
            if (!overlayFile.exists()) {
                try {
                    Bitmap bmp;
                    try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(url))) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                    if (bmp != null) {
                        FileOutputStream out = new FileOutputStream(overlayFile);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                        } finally {
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + overlayFile.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + overlayFile.exists());
        }

        /**
         * Writes dir/pressed/<name>: the original drawn at alpha 192 of 255, about 75 percent
         * opacity, onto a transparent bitmap of the same size.
         */
        private void createPressedFile(File dir, String fileName) {
            File overlayFile = new File(dir, fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + overlayFile.getAbsolutePath());
            if (overlayFile.exists()) {
                // Create a pressed directory
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();
                File pressedFile = new File(pressedDir, overlayFile.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                    Bitmap pressedBmp = Bitmap.createBitmap(originalBmp.getWidth(), originalBmp.getHeight(), Bitmap.Config.ARGB_8888);
                    // Apply alpha
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(pressedBmp);
                    canvas.drawBitmap(originalBmp, 0, 0, paint);
                    try {
                        FileOutputStream out = new FileOutputStream(pressedFile);
                        pressedBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Writes dir/pressed/<name> as the inverse of the mask: a black layer at alpha 128 has the
         * original cut out of it with DST_OUT. Example: where the mask alpha is 255 the result is
         * transparent; where it is 0 the black stays at 128.
         */
        private void createCropMask(File dir, String fileName) {
            File overlayFile = new File(dir, fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + overlayFile.getAbsolutePath());
            if (overlayFile.exists()) {
                // Create a pressed directory
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();
                File pressedFile = new File(pressedDir, overlayFile.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                    Bitmap pressedBmp = Bitmap.createBitmap(originalBmp.getWidth(), originalBmp.getHeight(), Bitmap.Config.ARGB_8888);
                    // Apply pressed
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(pressedBmp);
                    canvas.drawRect(0, 0, pressedBmp.getWidth(), pressedBmp.getHeight(), paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(originalBmp, 0, 0, paint);
                    try {
                        FileOutputStream out = new FileOutputStream(pressedFile);
                        pressedBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Writes files/rotated/<name>, the original turned 90 degrees, so an 800 x 600 image
         * becomes 600 x 800; a copy already there is kept.
         */
        private void rotateFile(String fileName) {
            File overlayFile = new File(getFilesDir(), fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + overlayFile.getAbsolutePath());
            if (overlayFile.exists()) {
                // Create a rotated directory
                File rotateDir = new File(getFilesDir(), "rotated");
                rotateDir.mkdirs();
                File rotatedFile = new File(rotateDir, overlayFile.getName());
                if (!rotatedFile.exists()) {
                    // Rotate the file here
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap originalBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                    Bitmap pressedBmp = Bitmap.createBitmap(originalBmp, 0, 0, originalBmp.getWidth(), originalBmp.getHeight(), matrix, true);
                    try {
                        FileOutputStream out = new FileOutputStream(rotatedFile);
                        pressedBmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Refreshes the grid so cells can use the new files, then runs init2DPreviewV2, which
            // hides the dialog; unlike the mop 1 chain, this path does not start the help journey.
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            // Refresh the print items
            quikPrintsAdapter.notifyDataSetChanged();
            // Init the 2D Preview
            init2DPreviewV2();
        }
    }

    /**
     * Ends the mop 2 startup chain by hiding the progress dialog.
     */
    private void init2DPreviewV2() {
        Log.i(TAG, "init2DPreviewV2+");
        hideProgressDialog();
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            overlaysPreviews.getPreview();
        }
    }

    /**
     * Builds the help journey once the grid has had time to lay out: the first cell's photo,
     * quantity and delete controls when that cell and each view exist, then the title and the
     * gallery button, always in that order.
     */
    private void startHelp() {
        // Start Help Journey
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        // The 250 ms delay gives the grid a chance to lay out its first cell; if cell 0 still has
        // no view, its three steps are left out and only the title and gallery steps remain.
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyList = new ArrayList<>();
                RecyclerView.LayoutManager layoutManager = getRvPrintItems().getLayoutManager();
                if (layoutManager != null) {
                    View view = layoutManager.findViewByPosition(0);
                    if (view != null) {
                        View printPhoto = view.findViewById(R.id.ivPrintPhoto);
                        if (printPhoto != null)
                            helpJourneyList.add(new HelpJourneyItem(printPhoto,
                                    getString(R.string.txt_ai_has_smartly_cropped_your_photo_to_fit_the_product), "quick_prints_photo"));
                        View quantity = view.findViewById(R.id.frm_quantity);
                        if (quantity != null)
                            helpJourneyList.add(new HelpJourneyItem(quantity,
                                    getString(R.string.txt_add_reprints_of_each_photo), "quick_quntity_buttons"));
                        View delete = view.findViewById(R.id.ivDelete);
                        if (delete != null)
                            helpJourneyList.add(new HelpJourneyItem(delete,
                                    getString(R.string.txt_remove_photo_from_the_order), "quick_prints_delete_button"));
                    }
                }
                helpJourneyList.add(new HelpJourneyItem(getTvTitle(),
                        getString(R.string.txt_total_number_of_prints_you_are_ordering), "quick_prints_title"));
                helpJourneyList.add(new HelpJourneyItem(getButtonGallery(),
                        getString(R.string.txt_go_to_photo_picker_to_pick_more_photos), "quick_prints_gallery"));
                HelpUtils.startHelpJourney(QuikPrintsActivity.this, helpJourneyList, spotLightView);
            }
        }, 250);
    }
}
