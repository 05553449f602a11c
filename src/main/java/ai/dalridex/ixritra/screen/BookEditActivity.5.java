package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.lang.ref.WeakReference;

/**
 * Screen for editing a photo book's page spreads. Each view getter caches its view in a
 * WeakReference and looks it up again with findViewById when the field is unset or the reference
 * has been cleared. A getter returns null when the current layout has no view with that id, and
 * every later call then repeats the lookup.
 */
public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG;

    private WeakReference<FloatingActionButton> iv_gallery_button;
    private WeakReference<ConstraintLayout> frm_done_analysis;
    private WeakReference<TextView> tv_done_analysis;
    private WeakReference<ConstraintLayout> frm_book_orientations;
    private WeakReference<ConstraintLayout> frm_book_square;
    private WeakReference<ConstraintLayout> frm_book_landscape;
    private WeakReference<ConstraintLayout> frm_book_portrait;
    private WeakReference<ConstraintLayout> frm_book_size_small;
    private WeakReference<ConstraintLayout> frm_book_size_large;
    private WeakReference<ConstraintLayout> frm_book_size_auto;
    private WeakReference<ConstraintLayout> frm_cover_edit_tab;
    private WeakReference<ConstraintLayout> frm_cover_edit;
    private WeakReference<ViewPager> view_pager_covers;
    private WeakReference<ImageView> iv_cover_pager_arrow_left;
    private WeakReference<ImageView> iv_cover_pager_arrow_right;

    private WeakReference<LottieAnimationView> animation_downarrow;
    private WeakReference<TextView> tv_analysing;
    private WeakReference<RecyclerView> rv_background;
    private WeakReference<TextView> tvSmallBook;
    private WeakReference<TextView> tvLargeBook;
    private WeakReference<TextView> tvAutoBook;
    private WeakReference<ConstraintLayout> rootLayout;
    private WeakReference<TextView> tvLowResolutionWarning;
    private WeakReference<ImageView> ivActionbarDebug;

    private SwipeController swipeController;
    private ItemTouchHelper itemTouchhelper;

    public ConstraintLayout getFrmBookOrientations() {
        if (frm_book_orientations == null || frm_book_orientations.get() == null) {
            frm_book_orientations = new WeakReference<>(findViewById(R.id.frm_book_orientations));
        }
        return frm_book_orientations.get();
    }

    public ConstraintLayout getButtonBookSquare() {
        if (frm_book_square == null || frm_book_square.get() == null) {
            frm_book_square = new WeakReference<>(findViewById(R.id.frm_book_square));
        }
        return frm_book_square.get();
    }

    public ConstraintLayout getButtonBookLandscape() {
        if (frm_book_landscape == null || frm_book_landscape.get() == null) {
            frm_book_landscape = new WeakReference<>(findViewById(R.id.frm_book_landscape));
        }
        return frm_book_landscape.get();
    }

    public ConstraintLayout getButtonBookPortrait() {
        if (frm_book_portrait == null || frm_book_portrait.get() == null) {
            frm_book_portrait = new WeakReference<>(findViewById(R.id.frm_book_portrait));
        }
        return frm_book_portrait.get();
    }

    public RecyclerView getRvBackground() {
        if (rv_background == null || rv_background.get() == null) {
            rv_background = new WeakReference<>(findViewById(R.id.rv_background));
        }
        return rv_background.get();
    }

    public TextView getTvLowResolutionWarning() {
        if (tvLowResolutionWarning == null || tvLowResolutionWarning.get() == null) {
            tvLowResolutionWarning = new WeakReference<>(findViewById(R.id.tvLowResolutionWarning));
        }
        return tvLowResolutionWarning.get();
    }

    public ImageView getActionBarDebug() {
        if (ivActionbarDebug == null || ivActionbarDebug.get() == null) {
            ivActionbarDebug = new WeakReference<>(findViewById(R.id.ivActionbarDebug));
        }
        return ivActionbarDebug.get();
    }

    public ConstraintLayout getButtonBookSizeSmall() {
        if (frm_book_size_small == null || frm_book_size_small.get() == null) {
            frm_book_size_small = new WeakReference<>(findViewById(R.id.frm_book_size_small));
        }
        return frm_book_size_small.get();
    }

    public ConstraintLayout getButtonBookSizeLarge() {
        if (frm_book_size_large == null || frm_book_size_large.get() == null) {
            frm_book_size_large = new WeakReference<>(findViewById(R.id.frm_book_size_large));
        }
        return frm_book_size_large.get();
    }

    public ConstraintLayout getButtonBookSizeAuto() {
        if (frm_book_size_auto == null || frm_book_size_auto.get() == null) {
            frm_book_size_auto = new WeakReference<>(findViewById(R.id.frm_book_size_auto));
        }
        return frm_book_size_auto.get();
    }

    public TextView getTvSmallBook() {
        if (tvSmallBook == null || tvSmallBook.get() == null) {
            tvSmallBook = new WeakReference<>(findViewById(R.id.tvSmallBook));
        }
        return tvSmallBook.get();
    }

    public TextView getTvLargeBook() {
        if (tvLargeBook == null || tvLargeBook.get() == null) {
            tvLargeBook = new WeakReference<>(findViewById(R.id.tvLargeBook));
        }
        return tvLargeBook.get();
    }

    public TextView getTvAutoBook() {
        if (tvAutoBook == null || tvAutoBook.get() == null) {
            tvAutoBook = new WeakReference<>(findViewById(R.id.tvAutoBook));
        }
        return tvAutoBook.get();
    }

    public FloatingActionButton getButtonGallery() {
        if (iv_gallery_button == null || iv_gallery_button.get() == null) {
            iv_gallery_button = new WeakReference<>(findViewById(R.id.iv_gallery_button));
        }
        return iv_gallery_button.get();
    }

    public ConstraintLayout getFrmDoneAnalysis() {
        if (frm_done_analysis == null || frm_done_analysis.get() == null) {
            frm_done_analysis = new WeakReference<>(findViewById(R.id.frm_done_analysis));
        }
        return frm_done_analysis.get();
    }

    public TextView getTvDoneAnalysis() {
        if (tv_done_analysis == null || tv_done_analysis.get() == null) {
            tv_done_analysis = new WeakReference<>(findViewById(R.id.tv_done_analysis));
        }
        return tv_done_analysis.get();
    }

    public LottieAnimationView getAnimationDownArrow() {
        if (animation_downarrow == null || animation_downarrow.get() == null) {
            animation_downarrow = new WeakReference<>(findViewById(R.id.animation_downarrow));
        }
        return animation_downarrow.get();
    }

    public TextView getTvAnalysing() {
        if (tv_analysing == null || tv_analysing.get() == null) {
            tv_analysing = new WeakReference<>(findViewById(R.id.tv_analysing));
        }
        return tv_analysing.get();
    }

    public ConstraintLayout getButtonCoverEdit() {
        if (frm_cover_edit_tab == null || frm_cover_edit_tab.get() == null) {
            frm_cover_edit_tab = new WeakReference<>(findViewById(R.id.frm_cover_edit_tab));
        }
        return frm_cover_edit_tab.get();
    }

    public ConstraintLayout getFrmTemplates() {
        if (frm_cover_edit == null || frm_cover_edit.get() == null) {
            frm_cover_edit = new WeakReference<>(findViewById(R.id.frm_cover_edit));
        }
        return frm_cover_edit.get();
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

    public ConstraintLayout getRootLayout() {
        if (rootLayout == null || rootLayout.get() == null) {
            rootLayout = new WeakReference<>(findViewById(R.id.rootLayout));
        }
        return rootLayout.get();
    }

    private BookEditPageAdapter previewPageAdapter;

    private void setSwipeForRecyclerView() {
        Log.i(TAG, "setSwipeForRecyclerView: ");

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        // Runs at most once per instance, because swipeController stays set after the first
        // success. It does nothing until the engine has a photo book whose status is COMPLETED, so
        // calling it again later is harmless.
        if (swipeController == null && ixriTra != null && ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            swipeController = new SwipeController(this, new SwipeControllerActions() {
                @Override
                public void onChangePagePosition(int oldPosition, int newPosition) {
                    Log.i(TAG, "setSwipeForRecyclerView: onChangePagePosition: oldPosition: " + oldPosition + ", newPosition: " + newPosition);
                    // Passing false sends only notifyItemMoved while dragging, so the two rows are
                    // not rebound on every step of the drag.
                    changePagePosition(oldPosition, newPosition, false);
                    onActionCheckAndCloseSlide();
                }

                @Override
                public void OnChangeConfirmed(int dragFrom, int dragTo) {
                    Log.i(TAG, "setSwipeForRecyclerView: OnChangeConfirmed: dragFrom: " + dragFrom + ", dragTo: " + dragTo);
                    // Refreshes the adapter's page number list only once the drop is confirmed,
                    // because the drag moves only update positions. One analytics event is sent
                    // per confirmed drop, not per intermediate move.
                    previewPageAdapter.updatePreviewPageNumberList("OnChangeConfirmed");
                    UserDataAnalyticsUtils.logEvent("action_arrange_spread");
                    AppsFlyerUtils.trackEvent(BookEditActivity.this, "action_arrange_spread");
                }
            });
            swipeController.setAllowEdit(false);
            // One ItemTouchHelper is bound to the controller and attached to the preview pages
            // list. Because the guard above stops a second call, the list never gets a second
            // helper.
            itemTouchhelper = new ItemTouchHelper(swipeController);
            itemTouchhelper.attachToRecyclerView(getRecyclerViewPreviewPages());
        }
    }

    /**
     * Deletes the spread shown at an adapter position. Any exception, such as an out-of-range
     * position, a missing adapter or a non-Integer entry, is caught and only printed. In that case
     * updateLayoutAndButton is skipped as well.
     */
    public void removePage(final int position) {
        try {
            // The list holds spread numbers, not positions. The engine deletes by the number
            // stored at this index.
            int data = (Integer) previewPageAdapter.getPreviewPageNumberList().get(position);
            Log.i(TAG, "removePage: position: " + position + ", data: " + data);

            if (previewPageAdapter.getPreviewPageNumberList().contains(data)) {
                IxriTraUiEngine.getInstance().deletePageSpread(this, data);
                // Rebuilds the number list after the delete so that later positions map to the
                // renumbered spreads.
                previewPageAdapter.updatePreviewPageNumberList("removePage");
                UserDataAnalyticsUtils.logEvent("action_delete_page_spread");
                AppsFlyerUtils.trackEvent(this, "action_delete_page_spread");
            }
            // Runs even when no spread was deleted, as long as nothing above threw.
            updateLayoutAndButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the spread at oldPosition to newPosition. Unlike removePage there is no try block, so
     * an out-of-range position throws to the caller.
     */
    public void changePagePosition(int oldPosition, int newPosition, boolean isUpdateHolder) {

        // Both numbers are read before the engine move, while the list still reflects the old
        // order. For example, with the list [5, 7, 9], moving position 2 to 0 calls
        // movePageSpread(this, 9, 5).
        Integer from = (Integer) previewPageAdapter.getPreviewPageNumberList().get(oldPosition);
        Integer to = (Integer) previewPageAdapter.getPreviewPageNumberList().get(newPosition);
        IxriTraUiEngine.getInstance().movePageSpread(this, from, to);
        Log.i(TAG, "changePagePosition: oldPosition: " + oldPosition + ", newPosition: " + newPosition + " from: " + from + " to: " + to);
        // Only the adapter's rows are told about the move. Its number list is left as it was until
        // updatePreviewPageNumberList runs, which the swipe callback does on a confirmed drop.
        previewPageAdapter.notifyItemMoved(oldPosition, newPosition);
        // When true, both positions are also rebound, so views that show their position can redraw
        // with their new place.
        if (isUpdateHolder) {
            previewPageAdapter.notifyItemChanged(oldPosition);
            previewPageAdapter.notifyItemChanged(newPosition);
        }
    }
}
