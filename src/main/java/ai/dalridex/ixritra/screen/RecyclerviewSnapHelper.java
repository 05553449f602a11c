/*
 * Snaps a horizontal page list so the target page's start edge rests a per-page offset in from the
 * list start, instead of flush with it. Each adapter position is looked up in the
 * StoryApplication's page-detail list to decide whether it is a spread, an even page or an odd
 * page. findSnapView picks the first visible item or the one after it, and
 * calculateDistanceToFinalSnap returns the scroll needed to reach the offset. The target view's
 * context must be an Activity whose application is a StoryApplication.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerviewSnapHelper extends LinearSnapHelper {
    private static final String TAG = RecyclerviewSnapHelper.class.getSimpleName();
    /**
     * Screen width is captured once at construction and is the base for all snap offsets.
     */
    private int screenWidth;
    /**
     * Created lazily on first use and then reused for every later call.
     */
    private OrientationHelper mHorizontalHelper;
    public RecyclerviewSnapHelper(Context context){
        screenWidth=context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int out[] = new int[2];
        int targetPosition = layoutManager.getPosition(targetView);
        Log.i(TAG, "calculateDistanceToFinalSnap: targetPosition: " + targetPosition);
        // The page-detail list is indexed by adapter position, so it must line up with the
        // adapter's items.
        EditPageAdapter.PageDetail pageDetail = ((StoryApplication)((Activity) targetView.getContext()).getApplication()).getPageDetailList().get(targetPosition);
        if (pageDetail == null) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
        int pageNumber = pageDetail.getPageIndex();
        boolean isSpread = false;
        // A page counts as a spread when its spread value is greater than 1.
        if (pageDetail!= null && pageDetail.getSpread() > 1) {
            isSpread = true;
        }
        int offet = 0;
        int distanceToStart = 0;
        if (layoutManager.canScrollHorizontally()){
            if (isSpread)
            {
                // On a 1080px screen, spreads and odd pages use int(1080 × 0.11) = 118px and even
                // pages use int(1080 × 0.135) = 145px. Spreads drop to 0 for layflat products.
                offet = (int) (screenWidth * 0.11f);

                if (ProductUtils.isLayflatBookForSelectedProduct(targetView.getContext()))
                    offet = 0;

                Log.i(TAG, "calculateDistanceToFinalSnap: SPREAD offset: " + offet);
            }
            else if (pageNumber % 2 == 0)
            {
                offet = (int) (screenWidth * 0.135f);
                Log.i(TAG, "calculateDistanceToFinalSnap: RIGHT offset: " + offet);
            } else{
                offet = (int) (screenWidth * 0.11f);
                Log.i(TAG, "calculateDistanceToFinalSnap: LEFT offset: " + offet);
            }
            distanceToStart = distanceToStart(targetView, getHorizontalHelper(layoutManager));
            // Worked example: a page whose start is 300px past the padding, with a 118px offset,
            // scrolls by 182px and ends 118px from the start.
            out[0] =  distanceToStart - offet;
        } else {
            // Vertical scrolling never snaps; the y distance out[1] stays 0 in both branches.
            out[0] = 0;
        }
        Log.i(TAG, "calculateDistanceToFinalSnap: distanceToStart " + distanceToStart + ", offset: " + offet + ", out[0]: " + out[0]);
        return out;
    }

    @Nullable
    @Override
    public View findSnapView(@NonNull RecyclerView.LayoutManager layoutManager) {
        Log.i(TAG, "findSnapView: ");
        if (layoutManager instanceof LinearLayoutManager && layoutManager.canScrollHorizontally()) {
            return getStartView(layoutManager, getHorizontalHelper(layoutManager));
        }
        return super.findSnapView(layoutManager);
    }

    private int distanceToStart(@NonNull View targetView, @NonNull OrientationHelper helper) {
        Log.i(TAG, "distanceToStart: ");
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    // Snaps to the first visible item if enough of it is shown, otherwise to the next one
    private View getStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int firstChild = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

            if (firstChild == RecyclerView.NO_POSITION) {
                return null;
            }

            View child = layoutManager.findViewByPosition(firstChild);
            // Keeps the first item when its end is still at least 1/1.6 (62.5%) of its width into
            // the list; for an 800px item that is 500px. Otherwise the next item is chosen.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 1.6
                    && helper.getDecoratedEnd(child) > 0) {
                return child;
            } else {
                // This may return null if the next item has not been laid out.
                return layoutManager.findViewByPosition(firstChild + 1);
            }
        }

        return super.findSnapView(layoutManager);
    }

    private OrientationHelper getHorizontalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
