package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ma.MediaAnalyzer;
import com.puppibook.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Arranges the user's photos on a calendar product. It sizes and face-centers each photo's crop,
 * saves the result as a print project, and hands off to checkout.
 */
public class ArrangeCalActivity
        extends AppCompatActivity {
    private static final String TAG;

    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private ArrangeCalAdapter arrangeCalAdapter;
    private GetTemplateResponse templateResponse;
    private Product product;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private int currentSufaceIndex;

    private void initTabLayout() {
        try {
            Log.i(TAG, "initTabLayout: ");

            // One tab is created per page the selected product allows, not per photo.
            int noOfTabs = ProductUtils.getMPSSNumOfMaxPagesForSelectedProduct(this);
            for (int i = 0; i < noOfTabs; i++) {
                getTabLayout().addTab(getTabLayout().newTab());
            }
            for (int i = 0; i < getTabLayout().getTabCount(); i++) {
                TabLayout.Tab tab = getTabLayout().getTabAt(i);
                tab.setIcon(R.drawable.tab_selector);
                if (tab != null)
                    tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
            }
            getTabLayout().getTabAt(currentSufaceIndex).select();

            // The tab strip is hidden when the adapter shows at most one row.
            if (arrangeCalAdapter.getItemCount() <= 1)
                getTabLayout().setVisibility(View.GONE);
            else
                getTabLayout().setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void loadPhotosFromIntent() {
        try {
            Log.i(TAG, "loadPhotosFromIntent: ");
            if (getIntent() != null) {
                ArrayList<String> photos = getIntent().getStringArrayListExtra("photos");
                if (photos != null) {
                    Log.i(TAG, "loadPhotosFromIntent: photos.size = " + photos.size());
                    for (int i = 0; i < photos.size(); i++) {
                        addPrintItem(photos.get(i), i);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void addPrintItem(String filePath,int index) {
        try {
            Log.i(TAG, "addPrintItem: path = " + filePath);
            PrintItem item = new PrintItem();
            item.setPath(filePath);
            // This is the full-frame default. It stays in place when setCropRect returns early
            // because the photo book, template, target or image size is missing.
            item.setCropRect(new RectF(0, 0, 1, 1));
            File file = new File(filePath);
            // Paths that no longer exist on disk are dropped without a message.
            if (file.exists()) {
                // The crop is sized before face detection runs, because checkFaces only moves the
                // existing rect. The item is added to the list before detection so the posted
                // refresh can find it.
                setCropRect(item,index);
                printItems.add(item);
                checkFaces(item,index);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sizes the crop to the calendar photo target for this index. The crop is kept in 0..1 units
     * of the source image.
     */
    private void setCropRect(PrintItem item,int index) {
        try {
            Log.i(TAG, "setCropRect: +");
            if (ixriTra != null) {
                if (templateResponse != null) {
                    Target valueTarget = ProductUtils.getCalendarPhotoTarget(this, index, templateResponse);
                    if (valueTarget != null) {
                        float width = valueTarget.getPx().getRight() - valueTarget.getPx().getLeft();
                        float height = valueTarget.getPx().getBottom() - valueTarget.getPx().getTop();
                        Log.i(TAG, "setCropRect: photoWidth: " + width + ", photoHeight: " + height);

                        RectF size = MediaUtils.decodeImageFileForSize(this, item.getPath());
                        if (size != null) {
                            Log.i(TAG, "setCropRect: size = " + size.width() + " x " + size.height());
                            item.setWidth((int) size.width());
                            item.setHeight((int) size.height());
                            // Square photos count as portrait.
                            if (size.width() <= size.height()) {
                                item.setPortrait(true);
                            } else {
                                item.setPortrait(false);
                            }

                            Log.i(TAG, "setCropRect: photoWidth: " + width + ", photoHeight: " + height + ", printItem.isPortrait(): " + item.isPortrait());

                            RectF visibleRect = null;
                            if (item.isPortrait()) {
                                // A portrait photo gets the short-over-long ratio (≤ 1) and a
                                // landscape photo the long-over-short ratio (≥ 1), whichever way
                                // the target itself is oriented. For a 300x200 target, that is
                                // 0.667 for portrait and 1.5 for landscape.
                                float ratio = (Math.min(width, height) * 1.0f) / Math.max(width, height);
                                visibleRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0.0f, ratio);
                            } else {
                                float ratio = (Math.max(width, height) * 1.0f) / Math.min(width, height);
                                visibleRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0.0f, ratio);
                            }
                            // When the product cannot be rotated, the target's own width/height
                            // replaces the orientation-based ratio. A 300x200 target then always
                            // gives 1.5.
                            if (!product.getSpecifications().isRotatable()) {
                                float ratio = (width * 1.0f) / height;
                                Log.i(TAG, "setCropRect: isRotatable false! ratio: " + ratio);
                                visibleRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0.0f, ratio);
                            }

                            item.setCropRect(visibleRect);
                            Log.i(TAG, "setCropRect: cropRect = " + item.getCropRect());
                        }
                    }
                } else {
                    Log.i(TAG, "setCropRect: templateResponse is nulL!");
                }
            } else {
                Log.i(TAG, "setCropRect: ixriTra is null!");
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void checkFaces(final PrintItem printItem,int index) {
        try {
            Log.i(TAG, "checkFaces: path = " + printItem.getPath());

            MediaAnalyzer.getInstance().get(this,
                    printItem.getPath(),
                    Arrays.asList(MediaAnalyzer.Property.FACE),
                    new MediaAnalyzer.CallBack() {
                        @Override
                        public void onValue(MediaDescriptorDatabase.Media media) {
                            int faceCount = 0;
                            if (media.getSalientFaceRegionList() != null) {
                                faceCount = media.getSalientFaceRegionList().size();
                                // These start inverted so the first face sets every bound. For a
                                // non-null but empty list the bounds stay at 1 and 0, the center
                                // works out to (1 + 0) / 2 = 0.5, and the crop is centered on the
                                // photo.
                                float minFaceLeft = 1.0f;
                                float maxFaceRight = 0;
                                float minFaceTop = 1.0f;
                                float maxFaceBottom = 0;

                                for (MediaDescriptorDatabase.Media.Rect rect : media.getSalientFaceRegionList()) {
                                    Log.d(TAG, "checkFaces: rect x = " + rect.x + " y = " + rect.y + " width = " + rect.width + " height = " + rect.height);
                                    RectF faceRect = new RectF(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
                                    Log.i(TAG, "checkFaces: faceRect x = " + faceRect.left + " y = " + faceRect.top + " width = " + faceRect.right + " height = " + faceRect.bottom);

                                    // Face rectangles are read in the same 0..1 space as the crop
                                    // rect, so the crop rect can be tested against them and later
                                    // clamped to 1.0 directly.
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

                                // This is the center of the box around all faces, not of any
                                // single face. For faces spanning 0.2..0.4 and 0.6..0.8
                                // horizontally, the center is 0.5.
                                float faceCenterX = (minFaceLeft + maxFaceRight) / 2;
                                float faceCenterY = (minFaceTop + maxFaceBottom) / 2;
                                RectF cropRect = printItem.getCropRect();
                                // This moves the rect without resizing it, so the crop keeps the
                                // aspect ratio chosen in setCropRect. The rect is changed in place
                                // and then stored again.
                                cropRect.offsetTo(faceCenterX - cropRect.width() / 2, faceCenterY - cropRect.height() / 2);

                                // Each shift slides the rect back inside 0..1. Right and bottom
                                // run after left and top, so if the rect is larger than 1 on an
                                // axis, the right or bottom edge wins and the left or top ends
                                // below 0.
                                if (cropRect.top < 0)
                                    cropRect.offset(0, -cropRect.top);
                                if (cropRect.left < 0)
                                    cropRect.offset(-cropRect.left, 0);
                                if (cropRect.bottom > 1.0f)
                                    cropRect.offset(0, 1.0f - cropRect.bottom);
                                if (cropRect.right > 1.0f)
                                    cropRect.offset(1.0f - cropRect.right, 0);

                                Log.i(TAG, "checkFaces: cropRect = " + cropRect);
                                printItem.setCropRect(cropRect);
                            }
                            Log.i(TAG, "checkFaces: path = " + media.getFilePath() + " faceCount = " + faceCount);
                            // The refresh and snapshot are posted to the list view, so they run on
                            // the UI thread whatever thread delivers the analyzer callback.
                            getRvArrange().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (arrangeCalAdapter != null) {
                                            Log.i(TAG, "checkFaces: run: index: "+index);
                                            // Photo 0 maps to adapter position 1, and every later
                                            // photo is shifted by two. For example, index 3
                                            // refreshes position 5. This mapping has to stay in
                                            // step with the adapter's row layout.
                                            if(index==0){
                                                arrangeCalAdapter.notifyItemChanged(1);
                                            }else {
                                                arrangeCalAdapter.notifyItemChanged(index+2);
                                            }
                                        }
                                        try {
                                            saveBitmapFromView(false, getRvArrange(), 200);
                                        } catch (Throwable ex) {
                                            ex.printStackTrace();
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4001) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    long projectId = data.getLongExtra("project_id", -1);
                    this.project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                    Log.i(TAG, "onActivityResult: projectId: " + projectId + ", project: " + project);
                    // A returned project replaces the current photos only if it has at least one
                    // item. An empty or missing project leaves the list untouched.
                    if (project != null && project.getPrintItems() != null && project.getPrintItems().size() > 0) {
                        this.printItems.clear();
                        this.printItems.addAll(project.getPrintItems());
                        arrangeCalAdapter.updatePrintItems(printItems, true);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                if (requestCode == 3000) {
                    if (resultCode == RESULT_OK) {
                        Intent intent = new Intent(this, CheckoutActivity.class);
                        intent.setAction("ACTION_ADD_ITEM");
                        // Checkout is keyed by the project id, so the project must already have
                        // been saved and given an id.
                        intent.putExtra("project.id", project.getId());
                        startActivityForResult(intent, 2000);
                    }
                } else if (requestCode == 1002) {
                    if (data != null) {
                        ArrayList<String> photos = data.getStringArrayListExtra("photos");
                        if (photos != null) {
                            Log.i(TAG, "onActivityResult: photos.size = " + photos.size());
                            // The picked photos replace the current list instead of being appended
                            // to it.
                            this.printItems.clear();
                            for (String photo : photos) {
                                PrintItem item = new PrintItem();
                                item.setPath(photo);
                                if (!this.printItems.contains(item)) {
                                    for (int i = 0; i < photos.size(); i++) {
                                        addPrintItem(photos.get(i), i);
                                    }
                                } else {
                                    Log.i(TAG, "onActivityResult: Photo already exists!");
                                }
                            }
                            arrangeCalAdapter.updatePrintItems(printItems, true);
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private void saveProject(RenderCallback callback) {
        try {
            Log.i(TAG, "saveProject: state = " + project.getState());
            // Items with an empty path are treated as unfilled slots. They are left out of the
            // saved project, but printItems itself keeps them.
            List<PrintItem> toSave = new ArrayList<>(printItems);
            List<PrintItem> toRemove = new ArrayList<>();
            for (PrintItem item : printItems) {
                if (item.getPath().isEmpty())
                    toRemove.add(item);
            }
            toSave.removeAll(toRemove);

            Log.i(TAG, "saveProject: toRemove.size = " + toRemove.size());
            Log.i(TAG, "saveProject: toSave.size = " + toSave.size());
            Log.i(TAG, "saveProject: printItems.size = " + printItems.size());

            project.setPrintItems(toSave);
            // When nothing is left to save, a NEW project is never written at all, and a stored
            // project is marked DELETED rather than removed.
            if (toSave.isEmpty()) {
                if (project.getState() != PrintProject.State.NEW) {
                    project.setState(PrintProject.State.DELETED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
            } else {
                // A NEW project is inserted, and any other state is updated in place. Both cases
                // end as SAVED.
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
                Log.i(TAG, "saveProject: project.getId: " + project.getId());
                // The cover and callback only run when at least one item was saved. The callback
                // receives no bitmap.
                createProjectCoverForCalendar();
                if (callback != null) {
                    callback.onRenderBitmapComplete(null);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private Bitmap userBitmap;

    private void setUserImage(int index, boolean isProject) {
        try {
            Log.i(TAG, "setUserImage: currentItem: " + index);
            // The previous bitmap is recycled first, so only one decoded user image is held at a
            // time.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }
            PrintItem printItem = printItems.get(index);
            if (printItem != null) {
                if (printItem.getPath() != null) {
                    long startTime = System.currentTimeMillis();
                    String filePath = printItem.getPath();
                    String filterName = printItem.getFilterName();
                    boolean mEnableHalfBitmap = false;
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        if (appInfo.metaData != null) {
                            mEnableHalfBitmap = appInfo.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    // This is the base decode width. The manifest flag halves it on low-resolution
                    // devices, and a panorama doubles the result: 512 becomes 1024, or 256 becomes
                    // 512.
                    int newWidth = 512;
                    if (mEnableHalfBitmap && ImageViewUtils.isLowResolutionDevice(this)) {
                        newWidth = 256;
                    }
                    if (ImageViewUtils.isPanoramaImage(this, printItem.getPath())) {
                        newWidth *= 2;
                    }

                    Log.i(TAG, "setUserImage: newWidth: " + newWidth + ", filePath: " + filePath);
                    // The key combines path, width and filter, so each filter and size is cached
                    // separately. A null filter becomes the text "null" in the key, for example
                    // "a.jpg_512_null".
                    String id = filePath + "_" + newWidth + "_" + filterName;
                    userBitmap = ImageViewUtils.getImageCache(this).getSync(id, newWidth);
                    Log.d(TAG, "setUserImage: id: " + id + ", userBitmap: " + userBitmap + " filePath: " + filePath);

                    long stepStartTime;
                    // A cache hit is already filtered, so the filter step runs only for freshly
                    // decoded images.
                    if (userBitmap != null) {
                        Log.i(TAG, "setUserImage: original with filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    } else {

                        userBitmap = MediaUtils.decodeImageFile(this, filePath, newWidth);
                        Log.i(TAG, "setUserImage: original timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                        long startTime1 = System.currentTimeMillis();

                        if (filterName != null) {
                            if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                                userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.AUTOFIX);
                            } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                                userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.GRAYSCALE);
                            } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                                userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.SEPIA);
                            }
                        }

                        if (userBitmap != null) {
                            Log.i(TAG, "setUserImage: >> cache");
                            ImageViewUtils.getImageCache(this).push(id, newWidth, userBitmap);
                        }

                        Log.i(TAG, "setUserImage: filter timeTaken: " + (System.currentTimeMillis() - startTime1) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    }


                    try {
                        //crop fill
                        RectF cropRect = printItem.getCropRect();
                        // The normalized crop is converted to pixels of the decoded bitmap. A crop
                        // of 0.1..0.6 on a 1000 px wide bitmap gives x = 100 and width = 500.
                        int x = (int) (cropRect.left * userBitmap.getWidth());
                        int y = (int) (cropRect.top * userBitmap.getHeight());
                        int width = (int) ((cropRect.right - cropRect.left) * userBitmap.getWidth());
                        int height = (int) ((cropRect.bottom - cropRect.top) * userBitmap.getHeight());
                        userBitmap = Bitmap.createBitmap(userBitmap, x, y, width, height);

                        Log.i(TAG, "setUserImage: crop timeTaken: " + (System.currentTimeMillis() - stepStartTime) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    // Flip and rotate run after cropping and in their own try block. If this step
                    // fails, userBitmap keeps the cropped image.
                    try {
                        //flip and rotate
                        Matrix matrix = IxriTraUiEngine.prepareMatrix(new RectF(0, 0, 1, 1), userBitmap.getWidth(), userBitmap.getHeight(), printItem.getRotation(), printItem.isFlip(), userBitmap.getWidth(), userBitmap.getHeight());
                        userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);

                        Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + (System.currentTimeMillis() - stepStartTime) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    boolean isRotate = (printItem.getRotation() == 90.00f || printItem.getRotation() == 270.00f) ? true : false;
                    Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);

                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

}
