package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v3.effect.MvEffects;
import com.puppibook.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Calendar cover editing screen. It holds the project's print items and the decoded user photo,
 * and it hands off to the events, photo edit, sign-in and checkout screens with request codes
 * 2000, 3000, 4001 and 4002.
 */
public class CoverEditCalActivity extends AppCompatActivity {
    private static final String TAG;

    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private Product product;
    private GetTemplateResponse templateResponse;
    private Bitmap userBitmap;

    private WeakReference<ConstraintLayout> frm_preview;

    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<ImageView> ivActionbarClose2D;
    private WeakReference<TextView> tvCartPreview2D;
    private WeakReference<Button> btnNextPreview;
    private WeakReference<ImageView> ivBack;
    private WeakReference<TextView> tvCart;
    private WeakReference<ConstraintLayout> frm_events;
    private WeakReference<ConstraintLayout> frm_edit;

    private WeakReference<ConstraintLayout> frm_cover_cal;
    private WeakReference<ConstraintLayout> frm_font_button;
    private WeakReference<ConstraintLayout> frm_background_button;
    private WeakReference<ViewPager> view_pager_font;
    private WeakReference<ImageView> iv_font_pager_arrow_left;
    private WeakReference<ImageView> iv_font_pager_arrow_right;
    private WeakReference<ConstraintLayout> frm_font_changing_view;
    private WeakReference<ConstraintLayout> frm_background_changing_view;
    private WeakReference<RecyclerView> rv_background;

    /**
     * A signed-in user goes to checkout with this project's id (request code 2000). Anyone else
     * goes to sign-in first (request code 3000) and does not reach checkout from this call.
     */
    private void startCheckoutActivity() {
        try {
            Log.i(TAG, "startCheckoutActivity+");
            if (OpenCartManager.getCurrentUser(this) != null) {
                Intent intent = new Intent(this, CheckoutActivity.class);
                intent.setAction("ACTION_ADD_ITEM");
                intent.putExtra("project.id", project.getId());
                startActivityForResult(intent, 2000);
            } else {
                startActivityForResult(new Intent(this, SignInOptionsActivity.class), 3000);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Views are held weakly and looked up again with findViewById once the reference is cleared.
     * Like the getters below, this returns null if the id is not in the current layout.
     */
    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null)
            ivBack = new WeakReference<>(findViewById(R.id.ivBack));

        return ivBack.get();
    }

    public TextView getButtonCart() {
        if (tvCart == null || tvCart.get() == null)
            tvCart = new WeakReference<>(findViewById(R.id.tvCart));

        return tvCart.get();
    }

    public ConstraintLayout getButtonEvents() {
        if (frm_events == null || frm_events.get() == null)
            frm_events = new WeakReference<>(findViewById(R.id.frm_events));

        return frm_events.get();
    }

    public ConstraintLayout getButtonEdit() {
        if (frm_edit == null || frm_edit.get() == null)
            frm_edit = new WeakReference<>(findViewById(R.id.frm_edit));

        return frm_edit.get();
    }

    public ConstraintLayout getButtonPreview() {
        if (frm_preview == null || frm_preview.get() == null)
            frm_preview = new WeakReference<>(findViewById(R.id.frm_preview));

        return frm_preview.get();
    }

    public ConstraintLayout getFrmCoverCal() {
        if (frm_cover_cal == null || frm_cover_cal.get() == null)
            frm_cover_cal = new WeakReference<>(findViewById(R.id.frm_cover_cal));

        return frm_cover_cal.get();
    }

    public ConstraintLayout getFrmPreview2D() {
        if (frmPreview2D == null || frmPreview2D.get() == null)
            frmPreview2D = new WeakReference<>(findViewById(R.id.frmPreview2D));

        return frmPreview2D.get();
    }

    public ImageView getButtonClosePreview2D() {
        if (ivActionbarClose2D == null || ivActionbarClose2D.get() == null)
            ivActionbarClose2D = new WeakReference<>(findViewById(R.id.ivActionbarClose2D));

        return ivActionbarClose2D.get();
    }

    public Button getButtonNextPreview() {
        if (btnNextPreview == null || btnNextPreview.get() == null)
            btnNextPreview = new WeakReference<>(findViewById(R.id.btnNextPreview));

        return btnNextPreview.get();
    }

    public TextView getButtonNextPreview2D() {
        if (tvCartPreview2D == null || tvCartPreview2D.get() == null)
            tvCartPreview2D = new WeakReference<>(findViewById(R.id.tvCartPreview2D));

        return tvCartPreview2D.get();
    }

    public ConstraintLayout getButtonFont() {
        if (frm_font_button == null || frm_font_button.get() == null)
            frm_font_button = new WeakReference<>(findViewById(R.id.frm_font_button));

        return frm_font_button.get();
    }

    public ConstraintLayout getButtonBackground() {
        if (frm_background_button == null || frm_background_button.get() == null)
            frm_background_button = new WeakReference<>(findViewById(R.id.frm_background_button));

        return frm_background_button.get();
    }

    public ViewPager getViewPagerFont() {
        if (view_pager_font == null || view_pager_font.get() == null)
            view_pager_font = new WeakReference<>(findViewById(R.id.view_pager_font));

        return view_pager_font.get();
    }

    public ImageView getButtonFontPagerArrowLeft() {
        if (iv_font_pager_arrow_left == null || iv_font_pager_arrow_left.get() == null)
            iv_font_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_left));

        return iv_font_pager_arrow_left.get();
    }

    public ImageView getButtonFontPagerArrowRight() {
        if (iv_font_pager_arrow_right == null || iv_font_pager_arrow_right.get() == null)
            iv_font_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_right));

        return iv_font_pager_arrow_right.get();
    }

    public ConstraintLayout getFontChangingView() {
        if (frm_font_changing_view == null || frm_font_changing_view.get() == null)
            frm_font_changing_view = new WeakReference<>(findViewById(R.id.frm_font_changing_view));

        return frm_font_changing_view.get();
    }

    public ConstraintLayout getBackgroundChangingView() {
        if (frm_background_changing_view == null || frm_background_changing_view.get() == null)
            frm_background_changing_view = new WeakReference<>(findViewById(R.id.frm_background_changing_view));

        return frm_background_changing_view.get();
    }

    public RecyclerView getRvBackground() {
        if (rv_background == null || rv_background.get() == null)
            rv_background = new WeakReference<>(findViewById(R.id.rv_background));
        return rv_background.get();
    }

    /**
     * Writes the project with only the items that have a non-empty path. The in-memory printItems
     * list is copied, not pruned.
     */
    private void saveProject(final RenderCallback renderCallback) {
        try {
            Log.i(TAG, "saveProject: state = " + project.getState());

            // A failure while updating template text is only logged, so the items and state are
            // still saved.
            try {
                if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                    updateTextElement();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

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
            // An empty project that was never stored stays NEW and is not written. One that was
            // stored before is marked DELETED instead.
            if (toSave.isEmpty()) {
                if (project.getState() != PrintProject.State.NEW) {
                    project.setState(PrintProject.State.DELETED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
            } else {
                // NEW needs an insert (saveProject) and anything else an update. Both paths end in
                // SAVED.
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }

                Log.i(TAG, "saveProject: project.getId: " + project.getId());

                createProjectCoverForCalendar();

                // The callback only runs when something was saved. An empty project never triggers
                // it.
                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds userBitmap for printItems[index] in this order: decode or take from cache, then
     * filter, then crop, then flip and rotate. Each step replaces the previous bitmap.
     */
    private void setUserImage(int index, boolean updateImageEngine) {
        try {
            Log.i(TAG, "setUserImage: currentItem: " + index);

            // The previous bitmap is released before decoding, so only one user bitmap is held at
            // a time.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }

            final PrintItem printItem = printItems.get(index);
            String filePath = null;
            String filterName = null;

            if (printItem != null && printItem.getPath() != null) {
                filePath = printItem.getPath();
                filterName = printItem.getFilterName();
                boolean decodeHalf = false;
                long startTime = System.currentTimeMillis();
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        decodeHalf = ai.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The decode width starts at 512, or 256 on a low-resolution device when the
                // manifest flag is set. Panoramas double it, so 512 becomes 1024 and 256 becomes
                // 512.
                int newWidth = 512;
                if (decodeHalf) {
                    if (ImageViewUtils.isLowResolutionDevice(this)) {
                        newWidth = 256;
                    }
                }

                if (ImageViewUtils.isPanoramaImage(this, printItem.getPath())) {
                    newWidth *= 2;
                }

                Log.i(TAG, "setUserImage: newWidth: " + newWidth + ", filePath: " + filePath);

                // The cache key is path, width and filter, e.g. "a.jpg_512_SEPIA". A change to any
                // of them misses the cache and decodes again.
                String id = filePath + "_" + newWidth + "_" + filterName;
                userBitmap = ImageViewUtils.getImageCache(this).getSync(id, newWidth);

                Log.d(TAG, "setUserImage: id: " + id + ", userBitmap: " + userBitmap + " filePath: " + filePath);

                if (userBitmap != null) {
                    Log.i(TAG, "setUserImage: original with filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } else {
                    userBitmap = MediaUtils.decodeImageFile(this, filePath, newWidth);

                    Log.i(TAG, "setUserImage: original timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                    // Only AUTOFIX, GRAYSCALE and SEPIA, compared case-insensitively, are applied.
                    // Any other name leaves the bitmap unfiltered but still keyed with that name.
                    if (filterName != null) {
                        // apply the item's filter to the freshly decoded bitmap
                        if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.AUTOFIX);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.GRAYSCALE);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.SEPIA);
                        }
                    }

                    // The cached entry is the filtered full image, before crop and rotation. Crop
                    // and flip/rotate therefore run again on every call, even on a cache hit.
                    if (userBitmap != null) {
                        Log.i(TAG, "setUserImage: >> cache");
                        ImageViewUtils.getImageCache(this).push(id, newWidth, userBitmap);
                    }

                    Log.i(TAG, "setUserImage: filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                }

                try {
                    // The crop rect is in fractions of the bitmap size. For example, left 0.25 and
                    // right 0.75 on a 1000px-wide bitmap gives cropLeft 250 and cropWidth 500. A
                    // failure here keeps the uncropped bitmap.
                    RectF rect = printItem.getCropRect();
                    int cropLeft = (int) (rect.left * userBitmap.getWidth());
                    int cropTop = (int) (rect.top * userBitmap.getHeight());
                    int cropWidth = (int) ((rect.right - rect.left) * userBitmap.getWidth());
                    int cropHeight = (int) ((rect.bottom - rect.top) * userBitmap.getHeight());

                    userBitmap = Bitmap.createBitmap(userBitmap, cropLeft, cropTop, cropWidth, cropHeight);

                    Log.i(TAG, "setUserImage: crop timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    // The matrix is built over the whole bitmap (unit rect 0,0,1,1) from the
                    // item's rotation and flip. If it fails, the cropped bitmap is kept unrotated.
                    Matrix flipRotateMatrix = IxriTraUiEngine.prepareMatrix(new RectF(0f, 0f, 1f, 1f), userBitmap.getWidth(), userBitmap.getHeight(), printItem.getRotation(), printItem.isFlip(), userBitmap.getWidth(), userBitmap.getHeight());

                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), flipRotateMatrix, true);

                    Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // 90 and 270 swap width and height. This flag is only logged.
                boolean isRotate = printItem.getRotation() == 90 || printItem.getRotation() == 270;

                Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first overlay is searched. If it has several "mask" assets, the last one decoded
     * wins. Returns null when there is no overlay, no mask or no readable file.
     */
    private Bitmap getOverlayMask() {
        Bitmap bitmap = null;
        try {
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                for (Asset asset : overlays.get(0).getAssets()) {
                    if (asset.getType().equals("mask")) {
                        // A file in app storage takes precedence over the bundled asset of the
                        // same name under "masks/".
                        File file = new File(getFilesDir(), asset.getSource());
                        if (file.exists()) {
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try {
                                bitmap = BitmapFactory.decodeStream(getAssets().open("masks/" + asset.getSource()));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A null view is ignored. The capture is saved as JPEG named by the project id in the
     * "Calendar_Cover_Edit" group.
     */
    private void saveBitmapFromView(final boolean isPreview, final View view, final long delayMillis) {
        if (view == null)
            return;

        try {
            // A NEW project has no stored id yet. It is saved first, and the capture only runs
            // from the save callback. If saving leaves nothing to store, the callback is not
            // called and no capture is made.
            if (this.project.getState() == PrintProject.State.NEW) {
                // save the new project first so the capture is named after its id
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, CoverEditCalActivity.this.project.getId() + "", "Calendar_Cover_Edit", delayMillis);
                    }
                }).execute();
            } else {
                CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, project.getId() + "", "Calendar_Cover_Edit", delayMillis);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void goToEventsScreen() {
        try {
            Log.i(TAG, "goToEventsScreen+");
            Intent intent = new Intent(this, EventsEditActivity.class);
            intent.putExtra("project_id", project.getId());

            // The template's main year must parse as an integer. If it does not, the exception is
            // caught and the screen is not opened. Negative years are clamped to 0.
            int selected_year = Math.max(0, Integer.valueOf(templateResponse.getMetadata().getMainYear()));
            // The events screen always opens at month 0, day 1 of that year.
            int selected_month = Math.max(0, 0);
            int selected_day = Math.max(0, 1);

            intent.putExtra("selected_year", selected_year);
            intent.putExtra("selected_month", selected_month);
            intent.putExtra("selected_day", selected_day);
            // The request code is passed both as an extra and as the result code, so the child
            // screen can tell which caller opened it.
            intent.putExtra("request_code", 4001);
            startActivityForResult(intent, 4001);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void goToEditScreen() {
        try {
            Log.i(TAG, "goToEditScreen+ ");
            Intent intent = new Intent(this, EditPhotosActivityV2.class);
            intent.putExtra("project_id", this.project.getId());
            intent.putExtra("request_code", 4002);
            // Limits the photo editor to the cover for this project (request code 4002).
            intent.putExtra("edit_cover_only", true);
            startActivityForResult(intent, 4002);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
