package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ma.MediaAnalyzer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;

    private PrintProject project;
    private Product product;
    private GetTemplateResponse templateResponse;

    private ViewPager viewPager;
    private EditPhotosAdapter photosAdapter;
    private ShortlistedPhotosAdapter shortlistedPhotosAdapter;
    /**
     * One entry per pager page. The list index, the page position and the view tag all coincide.
     */
    private List<PrintItem> printItems = new ArrayList();
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private WeakReference<RelativeLayout> preview;

    private Button btnNext;
    private CardView[] filters = new CardView[4];

    /**
     * Index of the page shown. rotate, flip and updateFilter rely on it being inside printItems.
     */
    private int currentItem;

    private List<ShortListedPhoto> shortListedPhotos = new ArrayList<>();


    /**
     * Runs face detection on the item and centers its crop area on the detected faces.
     */
    private void checkFaces(final PrintItem printItem) {
        Log.i(TAG, "checkFaces: path = " + printItem.getPath());
        MediaAnalyzer.getInstance().get(this, printItem.getPath(),
                                        Arrays.asList(MediaAnalyzer.Property.FACE),
                                        new MediaAnalyzer.CallBack() {
                                            @Override
                                            public void onValue(MediaDescriptorDatabase.Media media) {
                                                int faceCount = 0;
                                                if (media.getSalientFaceRegionList() != null) {
                                                    faceCount = media.getSalientFaceRegionList().size();

                                                    // Face coordinates are treated as normalised 0..1,
                                                    // so the min values start at 1 and the max values at
                                                    // 0. A non-null but empty face list leaves both
                                                    // centres at 0.5, which centres the crop on the
                                                    // image.
                                                    float minFaceLeft = 1;
                                                    float maxFaceRight = 0;
                                                    float minFaceTop = 1;
                                                    float maxFaceBottom = 0;
                                                    for (MediaDescriptorDatabase.Media.Rect rect : media.getSalientFaceRegionList()) {
                                                        Log.d(TAG, "checkFaces: rect x = " + rect.x + " y = " + rect.y
                                                                + " width = " + rect.width + " height = " + rect.height);
                                                        RectF faceRect = new RectF(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
                                                        Log.i(TAG, "checkFaces: faceRect x = " + faceRect.left + " y = " + faceRect.top
                                                                + " width = " + faceRect.right + " height = " + faceRect.bottom);
                                                        RectF cropRect = printItem.getCropRect();

                                                        boolean topLeftInside = cropRect.contains(faceRect.left, faceRect.top); // top-left inside crop area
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
                                                    float centerx = (minFaceLeft + maxFaceRight) / 2;
                                                    float centery = (minFaceTop + maxFaceBottom) / 2;

                                                    // The crop keeps its size and is centred on the
                                                    // middle of the face box. The four clamps below only
                                                    // shift it back inside 0..1. Example: width 0.6
                                                    // centred at x 0.1 gives left -0.2, which is shifted
                                                    // right by 0.2 to span 0..0.6. If the crop is wider
                                                    // or taller than 1, the bottom and right shifts run
                                                    // last and decide the final position.
                                                    cropRect.offsetTo(centerx - cropRect.width() / 2, centery - cropRect.height() / 2);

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

                                                // The analysis result can arrive after the user has
                                                // paged away, so the pager refreshes only if this
                                                // item is still the one shown. indexOf returns -1 if
                                                // the item was removed meanwhile, so no refresh
                                                // happens then. post() makes sure the adapter is
                                                // touched on the UI thread.
                                                if (currentItem == printItems.indexOf(printItem)) {
                                                    viewPager.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            photosAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        });
    }

    /**
     * Rotates the photo currently shown.
     */
    private void rotate() {
        Log.i(TAG, "rotate: currentItem = " + currentItem);

        // Pages are tagged with their position. A page that is not laid out yet returns null, and
        // then nothing changes, including the stored rotation.
        EditPhotoViewV2 photoView = (EditPhotoViewV2) viewPager.findViewWithTag(currentItem);

        if (photoView != null) {
            photoView.rotate();

            // The angle is read back from the view after it rotates, so the stored value always
            // matches what the view shows.
            float rotation = photoView.getUserRotation();

            final PrintItem printItem = printItems.get(currentItem);
            printItem.setRotation(rotation);
            Log.i(TAG, "rotate: rotation = " + rotation);

            float productWidthMM = ProductUtils.getTargetWidthMMForProduct(product);
            float productHeightMM = ProductUtils.getTargetHeightMMForProduct(product);
            try {
                if (ProductUtils.isTemplates(product)) {
                    if (ixriTra != null) {
                        Log.i(TAG, "rotate: project.getIxritraId(): " + project.getIxritraId() +
                                ", templateResponse: " + templateResponse);
                        Target target;
                        if (ProductUtils.isCalendar(product)) {
                            target = ProductUtils.getCalendarPhotoTarget(this, currentItem, templateResponse);
                        } else {
                            target = ProductUtils.getPhotoTargetFromTemplate(this, currentItem, templateResponse);
                        }

                        if (target != null) {
                            if (target.getPx() != null) {
                                // The template's pixel extents replace the product size. Only
                                // their ratio reaches prepareSourceRect, so the unit does not
                                // matter here. If any lookup throws, the defaults from
                                // ProductUtils stay in use.
                                productWidthMM = target.getPx().getRight() - target.getPx().getLeft();
                                productHeightMM = target.getPx().getBottom() - target.getPx().getTop();
                                Log.i(TAG, "rotate: productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM);
                            }
                        }
                    } else {
                        Log.i(TAG, "rotate: ixriTra is null!");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            RectF bounds = MediaUtils.decodeImageFileForSize(this, printItem.getPath());
            // If the image size cannot be read, the rotation is still stored, but the crop and the
            // pager are left as they were.
            if (bounds != null) {
                float expandMargin = 0;

                try {
                    if (!ProductUtils.isMPSSForSelectedProduct(this)) {
                        ai.ixritra.aibooks.products.item.Target product1stTarget = ProductUtils.getMPSSPhotoTarget(this, 0);
                        if (product1stTarget != null) {
                            // A negative x on the first MPSS target is treated as bleed and added
                            // on both sides. Example: x = -3 on a 150x100 target gives 156x106. A
                            // positive x is clamped to a margin of 0.
                            expandMargin = product1stTarget.getX() * -1.0f;
                            expandMargin = Math.max(expandMargin, 0.0f);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Portrait items get short/long (at most 1) and landscape items get long/short (at
                // least 1). Example: 150x100 gives 0.667 or 1.5. Non-rotatable products then
                // overwrite this with width/height exactly as given, whatever the orientation.
                if (printItem.isPortrait()) {
                    RectF cropRectPortrait = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                            bounds.width(), bounds.height(),
                            rotation,
                            (Math.min(productWidthMM + expandMargin + expandMargin,
                                    productHeightMM + expandMargin + expandMargin) *
                                    1.0f / Math.max(productWidthMM + expandMargin + expandMargin,
                                            productHeightMM + expandMargin + expandMargin)));
                    if (!product.getSpecifications().isRotatable()) {
                        cropRectPortrait = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                                bounds.width(), bounds.height(),
                                rotation,
                                ((productWidthMM * 1.0f + expandMargin + expandMargin) /
                                        (productHeightMM * 1.0f + expandMargin + expandMargin)));
                    }
                    printItem.setCropRect(cropRectPortrait);
                } else {
                    RectF cropRectLandscape = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                            bounds.width(), bounds.height(),
                            rotation,
                            (Math.max(productWidthMM + expandMargin + expandMargin,
                                    productHeightMM + expandMargin + expandMargin) *
                                    1.0f / Math.min(productWidthMM + expandMargin + expandMargin,
                                            productHeightMM + expandMargin + expandMargin)));
                    if (!product.getSpecifications().isRotatable()) {
                        cropRectLandscape = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                                bounds.width(), bounds.height(),
                                rotation,
                                ((productWidthMM * 1.0f + expandMargin + expandMargin) /
                                        (productHeightMM * 1.0f + expandMargin + expandMargin)));
                    }
                    printItem.setCropRect(cropRectLandscape);
                }
                photosAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Flip the photo currently shown.
     */
    private void flip() {
        Log.i(TAG, "flip: currentItem = " + currentItem);
        EditPhotoViewV2 photoView = (EditPhotoViewV2) viewPager.findViewWithTag(currentItem);
        if (photoView != null) {
            photoView.flip();
            PrintItem printItem = printItems.get(currentItem);
            // The stored flag is toggled on its own rather than read from the view. It stays in
            // step only while every flip goes through this method.
            printItem.setFlip(!printItem.isFlip());
        }
    }

    private ShortListedPhoto getShortListedPhotoForPath(String path) {
        for (ShortListedPhoto shortListedPhoto : shortListedPhotos) {
            // Returns the first match, or null when none is found. Every shortlisted photo must
            // have a non-null path.
            if (shortListedPhoto.getPath().equals(path)) {
                return shortListedPhoto;
            }
        }
        return null;
    }

    /**
     * Adds the photo to the shortlisted bottom bar.
     */
    private void addBottomBarItem(ShortListedPhoto shortListedPhoto) {
        Log.i(TAG, "addBottomBarItem: path = " + shortListedPhoto.getPath());
        // Placeholder items with an empty path never enter the bottom bar.
        if (!shortListedPhoto.getPath().isEmpty()) {
            // Duplicates are detected with equals() and ignored. Because the photo was absent
            // before the add, indexOf here always equals size - 1.
            if (!shortListedPhotos.contains(shortListedPhoto)) {
                shortListedPhotos.add(shortListedPhoto);
                int index = shortListedPhotos.indexOf(shortListedPhoto);
                shortlistedPhotosAdapter.notifyItemInserted(index);
            }
        }
    }

    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    private void updateFilterButtons(String selected) {
        Log.i(TAG, "updateFilterButtons: filterName = " + selected);
        // All four entries in filters must be set before this runs. A name matching none of the
        // four leaves every button unselected.
        for (CardView filter : filters) {
            filter.setSelected(false);
        }

        // The index order here must match the order the cards were stored in filters.
        if (selected.equals(MvEffects.Type.NONE.getName())) {
            filters[0].setSelected(true);
        } else if (selected.equals(MvEffects.Type.AUTOFIX.getName())) {
            filters[1].setSelected(true);
        } else if (selected.equals(MvEffects.Type.GRAYSCALE.getName())) {
            filters[2].setSelected(true);
        } else if (selected.equals(MvEffects.Type.SEPIA.getName())) {
            filters[3].setSelected(true);
        }
    }

    private void updateFilter(String filterName) {
        Log.i(TAG, "updateFilter: filterName = " + filterName);
        // currentItem must be a valid index into printItems.
        PrintItem printItem = printItems.get(currentItem);
        printItem.setFilterName(filterName);
        photosAdapter.notifyDataSetChanged();
    }

    /**
     * Set the UI according to the selection.
     */
    private void selectTab(ConstraintLayout tab, boolean selected) {
        for (int i = 0; i < tab.getChildCount(); i++) {
            View child = tab.getChildAt(i);
            child.setSelected(selected);
        }
    }

    private void validateFiles() {
        Log.i(TAG, "validateFiles:");

        List<PrintItem> missingFiles = new ArrayList<>();
        List<ShortListedPhoto> missigShortlistedFiles = new ArrayList<>();
        // Missing items are collected first and removed afterwards. Removing them inside the loop
        // would throw ConcurrentModificationException.
        for (PrintItem item : printItems) {
            File file = new File(item.getPath());
            if (!file.exists()) {
                missingFiles.add(item);
            }
        }

        for (ShortListedPhoto item : shortListedPhotos) {
            File file = new File(item.getPath());
            if (!file.exists()) {
                missigShortlistedFiles.add(item);
            }
        }

        Log.i(TAG, "validateFiles: missingFiles.size = " + missingFiles.size());
        if (missingFiles.size() > 0) {
            printItems.removeAll(missingFiles);
            photosAdapter.notifyDataSetChanged();
        }
        Log.i(TAG, "validateFiles: missigShortlistedFiles.size = " + missigShortlistedFiles.size());
        if (missigShortlistedFiles.size() > 0) {
            shortListedPhotos.removeAll(missigShortlistedFiles);
            shortlistedPhotosAdapter.notifyDataSetChanged();
        }

        Log.i(TAG, "validateFiles: printItems.size = " + printItems.size());
        Log.i(TAG, "validateFiles: shortListedPhotos.size = " + shortListedPhotos.size());

        // With no print items and no shortlisted photos left, there is nothing to edit, so the
        // activity closes.
        if (printItems.isEmpty()) {
            if (shortListedPhotos.isEmpty()) {
                finish();
            } else {
                // Only these print types seed a page from the first shortlisted photo and copy its
                // edit settings. Every other type gets a placeholder with an empty path and a
                // disabled Next button. saveProject and addBottomBarItem both skip placeholders.
                String printType = product.getPrintType();
                if (printType.equals("regularprint") || printType.equals("quikprints") || printType.equals("multiSPSS")
                    || printType.equals("calendar")) {
                    ShortListedPhoto shortListedPhoto = shortListedPhotos.get(0);
                    shortListedPhoto.setSelected(true);
                    shortlistedPhotosAdapter.notifyItemChanged(0);

                    PrintItem item = new PrintItem();
                    item.setPath(shortListedPhoto.getPath());
                    item.setFlip(shortListedPhoto.isFlip());
                    item.setRotation(shortListedPhoto.getRotation());
                    item.setPortrait(shortListedPhoto.isPortrait());
                    if (shortListedPhoto.getCropRect() != null) {
                        item.setCropRect(shortListedPhoto.getCropRect());
                    } else {
                        setCropRect(item, "validateFiles");
                    }
                    item.setFilterName(shortListedPhoto.getFilterName());
                    item.setBorderColor(shortListedPhoto.getBorderColor());
                    printItems.add(item);
                    photosAdapter.notifyDataSetChanged();
                } else {
                    PrintItem item = new PrintItem();
                    item.setPath("");
                    btnNext.setEnabled(false);
                    printItems.add(item);
                    photosAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void saveProject(final RenderCallback renderCallback) {
        Log.i(TAG, "saveProject: state = " + project.getState());
        try {
            // Text updates apply only to template SPSS products. Any failure is swallowed so the
            // save still goes ahead.
            if (ProductUtils.isTemplates(product)) {
                if (ProductUtils.isSPSS(product)) {
                    updateTextElement();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Placeholders with an empty path are filtered from a copy, so printItems itself keeps
        // them for the pager.
        List<PrintItem> toSave = new ArrayList<>(printItems);

        List<PrintItem> toRemove = new ArrayList<>();
        for (PrintItem item : printItems) {
            if (item.getPath().isEmpty()) {
                toRemove.add(item);
            }
        }

        toSave.removeAll(toRemove);
        Log.i(TAG, "saveProject: toRemove.size = " + toRemove.size());
        Log.i(TAG, "saveProject: toSave.size = " + toSave.size());
        Log.i(TAG, "saveProject: printItems.size = " + printItems.size());
        project.setPrintItems(toSave);

        // An empty project that was never stored is not written at all. One that was stored before
        // is marked DELETED instead. A non-empty NEW project is inserted and any other project is
        // updated.
        if (toSave.isEmpty()) {
            if (project.getState() != PrintProject.State.NEW) {
                project.setState(PrintProject.State.DELETED);
                PrintProjectDatabaseHelper.updateProject(project, this);
            }
        } else {
            if (project.getState() == PrintProject.State.NEW) {
                project.setState(PrintProject.State.SAVED);
                PrintProjectDatabaseHelper.saveProject(project, EditPhotosActivityV2.this);
            } else {
                project.setState(PrintProject.State.SAVED);
                PrintProjectDatabaseHelper.updateProject(project, EditPhotosActivityV2.this);
            }

            Log.i(TAG, "saveProject: project.getId: " + project.getId());

            // For mugs and photo blocks the caller is notified only from the render callback. For
            // all other products it is notified synchronously after the cover is written. In both
            // cases the bitmap passed is null, and the callback may be null.
            if (ProductUtils.isMug(product) || ProductUtils.isPhotoBlock(product)) {
                createProjectCoverWithRenderedImage(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmapRenderedImage) {
                        if (renderCallback != null) {
                            renderCallback.onRenderBitmapComplete(null);
                        }
                    }
                });
            } else {
                if (ProductUtils.isCalendar(product)) {
                    createProjectCoverForCalendar();
                } else if (ProductUtils.isMPSS(product)) {
                    if (product.getMop() == 1) {
                        createProjectCoverForMPSS();
                    } else {
                        createProjectCoverForMPSSV2();
                    }
                } else {
                    try {
                        if (product.getMop() == 1) {
                            createProjectCover();
                        } else {
                            createProjectCoverV2();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            }
        }
    }

    /**
     * Creates the cover image for the project from the product's square preview templates.
     */
    private void createProjectCover() {
        Log.i(TAG, "createProjectCover+");

        List<Preview> previews = product.getPreview();
        Log.i(TAG, "createProjectCover: rotatable = " + product.getSpecifications().isRotatable());
        if (previews != null) {
            for (Preview preview : previews) {
                Log.i(TAG, "createProjectCover: preview type = " + preview.getType());
                // Only "square" previews produce a cover. Each one found rewrites the same cover
                // file.
                if (preview.getType().equals("square")) {
                    Log.i(TAG, "createProjectCover: preview bg = " + preview.getSource());
                    File file = new File(getFilesDir(), preview.getSource());

                    if (printItems.size() > 0) {
                        PrintItem item = printItems.get(0);

                        // The item's orientation picks the portrait or landscape background when
                        // one is defined. The asset fallback always uses the generic source.
                        if (item.isPortrait() && preview.getPortrait() != null) {
                            file = new File(getFilesDir(), preview.getPortrait().getSource());
                        } else if (!item.isPortrait() && preview.getLandscape() != null) {
                            file = new File(getFilesDir(), preview.getLandscape().getSource());
                        }
                    }

                    Bitmap bg = null;
                    if (file.exists()) {
                        bg = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        try {
                            InputStream ims = getAssets().open("preview/" + preview.getSource());
                            bg = BitmapFactory.decodeStream(ims);
                        } catch (Exception e) {
                            Log.i(TAG, "createProjectCover: load from assets failed " + e.getMessage());
                        }
                    }

                    // If no background decodes, no cover file is written.
                    if (bg != null) {
                        Log.i(TAG, "createProjectCover: background size = " + bg.getWidth() + " x " + bg.getHeight());
                        Bitmap imgWithBg = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvasWithBg = new Canvas();
                        canvasWithBg.setBitmap(imgWithBg);

                        canvasWithBg.drawBitmap(bg, 0, 0, null);

                        if (printItems.size() > 0) {
                            if (preview.getTargets() != null) {
                                // With several targets and exactly one item per target, each item
                                // goes to its own target. Otherwise every item is drawn into
                                // target 0, each on top of the last.
                                if (preview.getTargets().size() > 1) {
                                    for (int i = 0; i < printItems.size(); i++) {
                                        ai.ixritra.aibooks.products.item.Target target = null;
                                        if (preview.getTargets().size() == printItems.size()) {
                                            target = (ai.ixritra.aibooks.products.item.Target) preview.getTargets().get(i);
                                            setUserImage(i, false);
                                        } else {
                                            target = (ai.ixritra.aibooks.products.item.Target) preview.getTargets().get(0);
                                            setUserImage(currentItem, false);
                                        }

                                        drawUserImage(preview, printItems.get(i), target, bg, canvasWithBg);
                                    }
                                } else {
                                    ai.ixritra.aibooks.products.item.Target target = (ai.ixritra.aibooks.products.item.Target) preview.getTargets().get(0);
                                    setUserImage(0, false);
                                    drawUserImage(preview, printItems.get(0), target, bg, canvasWithBg);
                                }
                            }
                        }

                        try {
                            File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                            Log.i(TAG, "createProjectCover: coverPath = " + coverPath.getAbsolutePath());
                            FileOutputStream out = new FileOutputStream(coverPath);
                            // JPEG quality 90, overwriting any earlier cover at the project's
                            // cover path.
                            imgWithBg.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "createProjectCover: completed.");
                    }
                }
            }
        }
    }

}
