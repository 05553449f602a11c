/*
 * Lets the user reorder rows of a RecyclerView by dragging them up or down, and reports each step
 * and the finished move to a SwipeControllerActions object. getMovementFlags decides whether a
 * drag may start on a row, and onMove accepts or refuses each target. onSelectedChanged hides a
 * row's controls when its drag begins, and clearView restores them and reports the whole move
 * once. onMove and clearView share dragFrom and dragTo, which hold -1 whenever no drag step has
 * been recorded. No row can be dragged until setAllowEdit(true) has been called.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.R;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

public class SwipeController extends ItemTouchHelper.Callback {
    private static final String TAG = SwipeController.class.getSimpleName();
    /**
     * Gets every accepted step and the final confirmation; it has to be non-null before the first
     * drag, or onMove and clearView throw.
     */
    private SwipeControllerActions buttonsActions = null;

    /**
     * Set only by the first accepted onMove of a drag and reset to -1 in clearView; dragTo is
     * overwritten on every accepted step.
     */
    private int dragFrom = -1;
    private int dragTo = -1;

    /**
     * Starts false, so getMovementFlags refuses every drag until setAllowEdit(true) is called.
     */
    private boolean isAllowEdit;
    public SwipeController(Context context, SwipeControllerActions buttonsActions){
        this.buttonsActions = buttonsActions;
    }

    @Override
    public boolean onMove(RecyclerView viewHolder, RecyclerView.ViewHolder viewHolder1, RecyclerView.ViewHolder viewHolder2) {
        int itemCount = viewHolder.getAdapter().getItemCount();
        Log.i(TAG, "onMove: itemCount: " + itemCount);
        // Layouts that are not layflat, or that start with a single page, lock the first two rows
        // and the last row, so with 10 rows only positions 2 to 8 can swap. A move is also refused
        // between rows of different view types.
        if (!ProductUtils.isLayflatBookForSelectedProduct(viewHolder.getContext()) || ProductUtils.isStartWithSinglePageForSelectedProduct(viewHolder.getContext())) {
            // The first two items and the last item cannot be moved or replaced
            if(
                    (viewHolder1.getItemViewType() != viewHolder2.getItemViewType())
                            ||
                            viewHolder2.getAdapterPosition() == 0 || viewHolder1.getAdapterPosition() == 0
                            ||
                            viewHolder2.getAdapterPosition() == 1 || viewHolder1.getAdapterPosition() == 1
                            ||
                            viewHolder2.getAdapterPosition() == itemCount - 1 || viewHolder1.getAdapterPosition() == itemCount - 1){
                return false;
            }
        } else {
            // Layflat layouts that start with a spread lock only positions 0 and 1, so the last
            // row can be moved and can be a target.
            if(
                    (viewHolder1.getItemViewType() != viewHolder2.getItemViewType())
                            ||
                            viewHolder2.getAdapterPosition() == 0 || viewHolder1.getAdapterPosition() == 0
                            ||
                            viewHolder2.getAdapterPosition() == 1 || viewHolder1.getAdapterPosition() == 1){
                return false;
            }
        }

        // Passes the target row's position first and the dragged row's position second. The two
        // positions below are read after this callback has run.
        buttonsActions.onChangePagePosition(viewHolder2.getAdapterPosition(), viewHolder1.getAdapterPosition());

        final int from = viewHolder2.getAdapterPosition();
        final int to = viewHolder1.getAdapterPosition();

        // Only the first accepted step of a drag sets dragFrom, so clearView compares the drag's
        // starting step with its latest one.
        if (dragFrom == -1) {
            dragFrom = from;
        }
        dragTo = to;

        // Returning true tells ItemTouchHelper that the move was accepted for this step.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Log.i(TAG, "onSwiped: ");
    }

    @Override
    public int getMovementFlags(RecyclerView viewHolder, RecyclerView.ViewHolder viewHolder1) {
        int itemCount = viewHolder.getAdapter().getItemCount();
        Log.i(TAG, "getMovementFlags: itemCount: " + itemCount);
        // Locks the same rows as onMove for each product type. Returning no directions stops
        // ItemTouchHelper from starting a drag on a locked row, or on any row while editing is
        // off.
        if (!ProductUtils.isLayflatBookForSelectedProduct(viewHolder.getContext()) || ProductUtils.isStartWithSinglePageForSelectedProduct(viewHolder.getContext())) {
            if (viewHolder1.getAdapterPosition() == 0
                    || viewHolder1.getAdapterPosition() == 1
                    || viewHolder1.getAdapterPosition() == itemCount - 1
                    || !isAllowEdit()) {
                return makeMovementFlags(0, 0);
            }
        } else {
            if (viewHolder1.getAdapterPosition() == 0
                    || viewHolder1.getAdapterPosition() == 1
                    || !isAllowEdit()) {
                return makeMovementFlags(0, 0);
            }
        }

        // Drag is allowed up and down only; swipe flags stay 0.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        Log.d(TAG, "clearView: dragFrom: " + dragFrom + ", dragTo: " + dragTo);

        // Shows the controls again that onSelectedChanged hid when the drag began: the centre
        // toggle on layflat products, the left and right toggles on the others.
        if (viewHolder != null) {
            // If a view is missing, the exception goes to the catch and the rest of the restoring
            // is skipped, but the drag is still confirmed below.
            try {
                if (ProductUtils.isLayflatBookForSelectedProduct(recyclerView.getContext())) {
                    viewHolder.itemView.findViewById(R.id.btnToggleLayoutCenter).setVisibility(View.VISIBLE);
                } else {
                    View btnToggleLeft = viewHolder.itemView.findViewById(R.id.btnToggleLayoutLeft);
                    View btnToggleRight = viewHolder.itemView.findViewById(R.id.btnToggleLayoutRight);
                    btnToggleLeft.setVisibility(View.VISIBLE);
                    btnToggleRight.setVisibility(View.VISIBLE);
                }

                View ivDelete = viewHolder.itemView.findViewById(R.id.ivDeleteSpread);
                // The delete button shows only when the page count minus one is above the
                // product's minimum. With a minimum of 20, 24 pages gives 23 > 20, so it shows; 21
                // pages gives 20, so it is hidden. A null or zero count also hides it.
                if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() > 0 && ((IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1) > ProductUtils.getMinPagesForSelectedProduct(recyclerView.getContext()))) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.INVISIBLE);
                }

                View ivAdd = viewHolder.itemView.findViewById(R.id.btnAddSpread);
                // The add button is hidden once the page count minus one reaches the product's
                // maximum. With a maximum of 100, 101 pages gives 100 >= 100, so it is hidden. A
                // null or zero count leaves it visible.
                if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() > 0 && ((IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1) >= ProductUtils.getMaxPagesForSelectedProduct(recyclerView.getContext()))) {
                    ivAdd.setVisibility(View.INVISIBLE);
                } else {
                    ivAdd.setVisibility(View.VISIBLE);
                }

                View tvLeft = viewHolder.itemView.findViewById(R.id.tvPageNumberLeft);
                View tvRight = viewHolder.itemView.findViewById(R.id.tvPageNumberRight);
                tvLeft.setVisibility(View.VISIBLE);
                tvRight.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The move is reported once per drag, and only when a step was recorded and the end
        // differs from the start; a drag that returns to where it began sends nothing.
        if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            buttonsActions.OnChangeConfirmed(dragFrom, dragTo);
        }
        // Resets both values so that the next drag starts with no recorded step.
        dragTo = -1;
        dragFrom = -1;

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        Log.i(TAG, "onSelectedChanged: viewHolder: " + viewHolder + ", actionState: " + actionState);

        // Controls are hidden only when a drag starts; clearView brings them back when the row is
        // let go.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            if (viewHolder != null) {
                try {
                    View btnToggleLeft = viewHolder.itemView.findViewById(R.id.btnToggleLayoutLeft);
                    View btnToggleRight = viewHolder.itemView.findViewById(R.id.btnToggleLayoutRight);
                    View ivAdd = viewHolder.itemView.findViewById(R.id.btnAddSpread);
                    View ivDelete = viewHolder.itemView.findViewById(R.id.ivDeleteSpread);
                    // tvRight holds the left page-number view and tvLeft the right one; both are
                    // hidden, so the swap has no effect.
                    View tvRight = viewHolder.itemView.findViewById(R.id.tvPageNumberLeft);
                    View tvLeft = viewHolder.itemView.findViewById(R.id.tvPageNumberRight);
                    btnToggleLeft.setVisibility(View.INVISIBLE);
                    btnToggleRight.setVisibility(View.INVISIBLE);
                    ivAdd.setVisibility(View.INVISIBLE);
                    ivDelete.setVisibility(View.INVISIBLE);
                    tvRight.setVisibility(View.INVISIBLE);
                    tvLeft.setVisibility(View.INVISIBLE);
                    View btnToggleCenter = viewHolder.itemView.findViewById(R.id.btnToggleLayoutCenter);
                    // Only the centre toggle is null-checked. Any other missing view throws into
                    // the catch and leaves the later views visible.
                    if (btnToggleCenter != null) {
                        btnToggleCenter.setVisibility(View.INVISIBLE);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public boolean isAllowEdit() {
        return isAllowEdit;
    }

    /**
     * Read by getMovementFlags each time a drag could begin.
     */
    public void setAllowEdit(boolean allowEdit) {
        Log.i(TAG, "setAllowEdit: allowEdit: " + allowEdit);
        isAllowEdit = allowEdit;
    }
}
