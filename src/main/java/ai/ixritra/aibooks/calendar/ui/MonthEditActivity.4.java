package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Product;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v3.effect.MvEffects;
import com.puppibook.app.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Editing screen for one calendar month. View getters cache each view in a WeakReference and look
 * it up again with findViewById once the reference is cleared.
 */
public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG;
    private Product product;
    private PrintProject project;
    private Bitmap userBitmap;
    private int currentMonthIndex;
    private List<PrintItem> printItems = new ArrayList<>();
    private int numOfMonth = 0;
    private int strategyOffset;

    private WeakReference<FloatingActionButton> ivGalleryButton;
    private WeakReference<LinearLayout> frm_top_1st_buttons;
    private WeakReference<View> underline_top_1st_buttons;
    private WeakReference<ConstraintLayout> frm_caption_button, frm_layout_button, frm_background_changing_view, frm_layout_changing_view;
    private WeakReference<RecyclerView> rv_background;

    private WeakReference<ViewPager> view_pager_covers;
    private WeakReference<ImageView> iv_cover_pager_arrow_left, iv_cover_pager_arrow_right;
    private WeakReference<View> vCalendarEdit,vMainArea;

    /**
     * Same lazy pattern for every getter below: returns null if the id is not in the current
     * layout.
     */
    public ConstraintLayout getBackgroundChangingView() {
        if (frm_background_changing_view == null || frm_background_changing_view.get() == null) {
            frm_background_changing_view = new WeakReference<>(findViewById(R.id.frm_background_changing_view));
        }
        return frm_background_changing_view.get();
    }
    public RecyclerView getRvBackground() {
        if (rv_background == null || rv_background.get() == null) {
            rv_background = new WeakReference<>(findViewById(R.id.rv_background));
        }
        return rv_background.get();
    }
    public FloatingActionButton getButtonGallery() {
        if (ivGalleryButton == null || ivGalleryButton.get() == null) {
            ivGalleryButton = new WeakReference<>(findViewById(R.id.ivGalleryButton));
        }
        return ivGalleryButton.get();
    }
    public LinearLayout getFrmTop1stButtons() {
        if (frm_top_1st_buttons == null || frm_top_1st_buttons.get() == null) {
            frm_top_1st_buttons = new WeakReference<>(findViewById(R.id.frm_top_1st_buttons));
        }
        return frm_top_1st_buttons.get();
    }
    public View getUnderlineTop1stButtons() {
        if (underline_top_1st_buttons == null || underline_top_1st_buttons.get() == null) {
            underline_top_1st_buttons = new WeakReference<>(findViewById(R.id.underline_top_1st_buttons));
        }
        return underline_top_1st_buttons.get();
    }
    public ConstraintLayout getButtonCaption() {
        if (frm_caption_button == null || frm_caption_button.get() == null) {
            frm_caption_button = new WeakReference<>(findViewById(R.id.frm_caption_button));
        }
        return frm_caption_button.get();
    }
    public ConstraintLayout getButtonLayout() {
        if (frm_layout_button == null || frm_layout_button.get() == null) {
            frm_layout_button = new WeakReference<>(findViewById(R.id.frm_layout_button));
        }
        return frm_layout_button.get();
    }
    public ConstraintLayout getLayoutChangingView() {
        if (frm_layout_changing_view == null || frm_layout_changing_view.get() == null) {
            frm_layout_changing_view = new WeakReference<>(findViewById(R.id.frm_layout_changing_view));
        }
        return frm_layout_changing_view.get();
    }
    public ViewPager getViewPagerCover() {
        if (view_pager_covers == null || view_pager_covers.get() == null) {
            view_pager_covers = new WeakReference<>(findViewById(R.id.view_pager_covers));
        }
        return view_pager_covers.get();
    }
    public ImageView getButtonCoverPagerArrowLeft() {
        if (iv_cover_pager_arrow_left == null || iv_cover_pager_arrow_left.get() == null) {
            iv_cover_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_left));
        }
        return iv_cover_pager_arrow_left.get();
    }
    public ImageView getButtonCoverPagerArrowRight() {
        if (iv_cover_pager_arrow_right == null || iv_cover_pager_arrow_right.get() == null) {
            iv_cover_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_right));
        }
        return iv_cover_pager_arrow_right.get();
    }
    public View getViewCalendarEdit() {
        if (vCalendarEdit == null || vCalendarEdit.get() == null) {
            vCalendarEdit = new WeakReference<>(findViewById(R.id.vCalendarEdit));
        }
        return vCalendarEdit.get();
    }
    public View getViewMainArea(){
        if (vMainArea == null || vMainArea.get() == null) {
            vMainArea = new WeakReference<>(findViewById(R.id.vMainArea));
        }
        return vMainArea.get();
    }

    /**
     * Every Throwable is caught and only printed, so callers get no failure signal. A failed text
     * update does not stop the rest of the save.
     */
    private void saveProject(final RenderCallback renderCallback) {
        try {
            Log.i(TAG, "saveProject: state = " + project.getState());
            try {
                if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                    updateTextElement();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Items with an empty path are left out of the stored project, but printItems itself
            // keeps them.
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

            // With nothing left to save, a NEW project is never written. An existing one is marked
            // DELETED. renderCallback is not invoked on this branch.
            if (toSave.isEmpty()) {
                if (project.getState() != PrintProject.State.NEW) {
                    project.setState(PrintProject.State.DELETED);
                    PrintProjectDatabaseHelper.updateProject(project, MonthEditActivity.this);
                }
            } else {
                // A NEW project goes through saveProject and any other state through
                // updateProject. The state is set to SAVED before either call.
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, MonthEditActivity.this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, MonthEditActivity.this);
                }
                Log.i(TAG, "saveProject: project.getId: " + project.getId());
                // The cover is created only after the project is stored, and the callback runs
                // after that with a null bitmap.
                createProjectCoverForCalendar();
                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Releases the previous bitmap before loading the item at printItemIndex. The index must be
     * within printItems, or the exception is only logged.
     */
    private void setUserImage(int printItemIndex, boolean updatePO) {
        try {
            Log.i(TAG, "setUserImage: currentItem: " + printItemIndex);
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }
            PrintItem item = printItems.get(printItemIndex);
            if (item != null && item.getPath() != null) {
                boolean isDownSample = false;
                long startTime = System.currentTimeMillis();
                String filePath = item.getPath();
                String filterId = item.getFilterName();
                try {

                    // The optional manifest flag enable.smallscreen.halfbitmap defaults to false
                    // when absent or unreadable.
                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo.metaData != null) {
                        isDownSample = applicationInfo.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // 256 only when the flag is set and the device is low resolution, otherwise 512. A
                // panorama doubles this, for example 512 to 1024.
                int newWidth = (isDownSample && ImageViewUtils.isLowResolutionDevice(this)) ? 256 : 512;
                // panorama images are decoded at double width
                if (ImageViewUtils.isPanoramaImage(this, item.getPath())) {
                    newWidth = newWidth * 2;
                }
                Log.i(TAG, "setUserImage: newWidth: " + newWidth + ", filePath: " + filePath);
                // The key holds path, width and filter, for example "a.jpg_512_null" when there is
                // no filter, so each width and filter combination is cached on its own.
                String id = filePath + "_" + newWidth + "_" + filterId;
                userBitmap = ImageViewUtils.getImageCache(this).getSync(id, newWidth);
                Log.d(TAG, "setUserImage: id: " + id + ", userBitmap: " + userBitmap + " filePath: " + filePath);

                // A cached bitmap already has its filter applied, so the filter step is skipped on
                // a hit.
                if (userBitmap != null) {
                    Log.i(TAG, "setUserImage: original with filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                } else {
                    userBitmap = MediaUtils.decodeImageFile(this, filePath, newWidth);
                    Log.i(TAG, "setUserImage: original timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                    // Only AUTOFIX, GRAYSCALE and SEPIA are matched, ignoring case. Any other name
                    // leaves the image unfiltered but still caches it under that name's key.
                    if (filterId != null) {
                        if (filterId.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.AUTOFIX);
                        } else if (filterId.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.GRAYSCALE);
                        } else if (filterId.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.SEPIA);
                        }
                    }
                    if (userBitmap != null) {
                        Log.i(TAG, "setUserImage: >> cache");
                        ImageViewUtils.getImageCache(this).push(id, newWidth, userBitmap);
                    }

                    Log.i(TAG, "setUserImage: filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                }

                // The crop rect is a fraction of the bitmap size. For example, rect (0.25, 0,
                // 0.75, 1) on a 512x384 bitmap gives x=128, y=0, width=256, height=384. If
                // cropping throws, the uncropped bitmap is kept.
                try {
                    RectF tempRect = item.getCropRect();
                    int x = (int) (tempRect.left * userBitmap.getWidth());
                    int y = (int) (tempRect.top * userBitmap.getHeight());
                    int width = (int) ((tempRect.right - tempRect.left) * userBitmap.getWidth());
                    int height = (int) ((tempRect.bottom - tempRect.top) * userBitmap.getHeight());
                    userBitmap = Bitmap.createBitmap(userBitmap, x, y, width, height);
                    Log.i(TAG, "setUserImage: crop timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // Rotation and flip run after the crop, so they use the cropped dimensions. On
                // failure the unrotated bitmap is kept.
                try {
                    Matrix matrix = IxriTraUiEngine.prepareMatrix(new RectF(0, 0, 1, 1), userBitmap.getWidth(), userBitmap.getHeight(), item.getRotation(), item.isFlip(), userBitmap.getWidth(), userBitmap.getHeight());
                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                    Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // isRotate is only used for logging.
                boolean isRotate = item.getRotation() == 90 || item.getRotation() == 270;
                Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Reads only the first overlay. If it has several "mask" assets, the last one decoded wins.
     * Returns null when no mask is found or decoding fails.
     */
    private Bitmap getOverlayMask() {
        Bitmap maskBitmap = null;
        try {
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                List<Asset> assets = overlays.get(0).getAssets();
                for (Asset a : assets) {
                    if (a.getType().equals("mask")) {
                        // A file under the app files directory takes precedence over the bundled
                        // asset in masks/.
                        File file = new File(getFilesDir(), a.getSource());
                        if (file.exists()) {
                            maskBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try {
                                InputStream inputStream = getAssets().open("masks/" + a.getSource());
                                maskBitmap = BitmapFactory.decodeStream(inputStream);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return maskBitmap;
    }

    /**
     * The image is written under the project id, for example named MonthEdit_3 for month index 3.
     * A NEW project has to be saved first through SaveProjectTask, and the capture runs from its
     * callback. Otherwise the capture happens right away.
     */
    private void saveBitmapFromView(boolean forceSave, View view, long delay) {
        try {
            String fileName = "MonthEdit_" + currentMonthIndex;
            if (view != null) {
                if (project.getState() == PrintProject.State.NEW) {
                    new SaveProjectTask(new RenderCallback() {
                        @Override
                        public void onRenderBitmapComplete(Bitmap bitmap) {
                            CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, project.getId() + "", fileName, delay);
                        }
                    }).execute();
                } else {
                    CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, project.getId() + "", fileName, delay);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void goToEventsScreen(int year, int month, int day) {
        try {
            // Opens events only for indices up to numOfMonth - strategyOffset. For example, with
            // 12 months and offset 1, indices 0 to 11 qualify.
            if (currentMonthIndex <= numOfMonth - strategyOffset) {
                Log.i(TAG, "goToEventsScreen+, currentMonthIndex: " + currentMonthIndex + ", numOfMonth: " + numOfMonth + ", year: " + year + ", month: " + month + ", day: " + day);
                Intent intent = new Intent(MonthEditActivity.this, EventsEditActivity.class);
                intent.putExtra("project_id", project.getId());
                // Negative year, month or day values are clamped to 0 before being passed on.
                intent.putExtra("selected_year", Math.max(0, year));
                intent.putExtra("selected_month", Math.max(0, month));
                intent.putExtra("selected_day", Math.max(0, day));
                // The same request code is sent as an extra and used for the result, so both must
                // stay in sync with the result handling.
                intent.putExtra("request_code", 4001);
                startActivityForResult(intent, 4001);
                hideAllDropDownView();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void goToPhotoEditScreen() {
        try {
            // The surface index is shifted by strategyOffset. The result is clamped to the range 0
            // to printItems.size() inclusive.
            int printItemIndex = Utils.getPhotoIndexForSurface(this, currentMonthIndex + strategyOffset);
            printItemIndex = Math.max(0, Math.min(printItemIndex, printItems.size()));

            Log.i(TAG, "goToPhotoEditScreen+, printItemIndex: " + printItemIndex);
            Intent intent = new Intent(MonthEditActivity.this, EditPhotosActivityV2.class);
            intent.putExtra("project_id", project.getId());
            intent.putExtra("current_item", printItemIndex);
            intent.putExtra("request_code", 4002);
            startActivityForResult(intent, 4002);
            hideAllDropDownView();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

}
