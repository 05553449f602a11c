/*
 * Binds one book to the item_book row. The row sizes the cover area as a square at 42% of screen
 * width, draws the cover with PageViewBuilder and CoverControlBuilder, and sets the favorite state
 * and delete-icon visibility. Tapping the cover goes to the click listener the adapter passes at
 * bind time. The favorite, cart and delete icons and the cover's long click report to the
 * BookListAdapter listeners with the current adapter position and the book's id. Delete mode is a
 * static flag shared by all rows and read at bind, so rows show a change only when rebound.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class BookListViewHolder extends BaseViewHolder<CollectionMediaDescriptorDatabase.IxriTra> {
    private static final String TAG = "BookListViewHolder";
    /**
     * Shared by every instance; changing it does not redraw rows until the adapter rebinds them.
     */
    private static boolean isBookDeleteMode = false;

    private PageViewBuilder pageViewBuilderCover;
    private ConstraintLayout pageSpreadCover;
    private BookListAdapter.OnItemLongClickListener onItemLongClickListener;
    private BookListAdapter.OnItemClickListener onItemClickListener;

    private ImageView ivBookFavorite;
    private ImageView ivBookCart;
    private ImageView ivBookDelete;
    private ImageView ivDelete;

    public BookListViewHolder(ViewGroup viewGroup, BookListAdapter.OnItemClickListener onItemClickListener, BookListAdapter.OnItemLongClickListener onItemLongClickListener) {
        super(viewGroup, R.layout.item_book);

        pageSpreadCover = (ConstraintLayout) itemView.findViewById(R.id.frmPageSpreadCover);
        pageViewBuilderCover = new PageViewBuilder(pageSpreadCover);
        // Worked example: a 1080 px wide display gives 1080 * 0.42 = 453.6, cast to 453 px, and
        // the next line makes the height match.
        pageSpreadCover.getLayoutParams().width = (int)(itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.42F);
        pageSpreadCover.getLayoutParams().height = pageSpreadCover.getLayoutParams().width;

        ivBookFavorite = itemView.findViewById(R.id.ivBookFavorite);
        ivBookCart = itemView.findViewById(R.id.ivBookCart);
        ivBookDelete = itemView.findViewById(R.id.ivBookDelete);
        ivDelete = itemView.findViewById(R.id.ivDelete);

        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public void bindHolder(final CollectionMediaDescriptorDatabase.IxriTra o, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        try {
            pageSpreadCover.setTag(o);
            pageViewBuilderCover.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);

            // Kept in its own try so that a failed background colour does not skip the cover
            // layout below.
            try {
                pageViewBuilderCover.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(itemView.getContext(), o.getCoverTemplate()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If the book or its parameters are null this throws, is caught below, and binding
                // continues with the delete and favorite setup.
                CoverControlBuilder coverControlBuilder = new CoverControlBuilder(o.getIxriTraParameters().getCoverAspectRatio(), pageViewBuilderCover);
                coverControlBuilder.setFillBgColor(false);
                coverControlBuilder.setEnableEdit(false);

                coverControlBuilder.layout(pageSpreadCover.getContext(), false, false, o.getCoverTemplate(), o);
                Log.v("CheckRTL", "call:" + this.getClass().getSimpleName());
                coverControlBuilder.setValues(pageSpreadCover.getContext(), o);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Reads the static mode on each bind, so toggling it takes effect only on rows that
            // are rebound.
            ivDelete.setVisibility(isBookDeleteMode ? View.VISIBLE : View.GONE);

            // A null or false favourite leaves the icon unselected; checking for null first avoids
            // unboxing a null Boolean.
            if (o != null && o.getFavourite() != null && o.getFavourite()) {
                ivBookFavorite.setSelected(true);
            } else {
                ivBookFavorite.setSelected(false);
            }

            pageSpreadCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            // The listener is fixed for each holder, so this is set on every bind or on none.
            if (onItemLongClickListener != null) {
                pageSpreadCover.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (onItemLongClickListener != null) {
                            // The position is read when the long click happens rather than when
                            // the row was bound, so it follows later shifts in the list.
                            onItemLongClickListener.onBookLongItemClick(v, getAdapterPosition(), o.getIxriTraId());
                        }
                        return true;
                    }
                });
            }


            // button event
            ivBookFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onBookFavoriteClick(view, getAdapterPosition(), o.getIxriTraId());
                    }
                }
            });

            ivBookCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onBookCartClick(view, getAdapterPosition(), o.getIxriTraId());
                    }
                }
            });


            ivBookDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onBookDeleteClick(view, getAdapterPosition(), o.getIxriTraId());
                    }
                }
            });

            // The second delete icon reports the same callback as ivBookDelete.
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onBookDeleteClick(view, getAdapterPosition(), o.getIxriTraId());
                    }
                }
            });


        } catch (Throwable e) {
            // Any failure above skips the remaining steps for this bind, leaving those views with
            // whatever state and listeners an earlier bind gave them.
            e.printStackTrace();
        }
    }


    /**
     * Only sets the shared flag; visible rows change after the adapter rebinds them.
     */
    public static void setBookDeleteMode(boolean isDeleteMode){
        Log.i(TAG, "setBookDeleteMode: bookDeleteMode: " + isDeleteMode);
        isBookDeleteMode = isDeleteMode;
    }

    public static boolean isBookDeleteMode(){
        return isBookDeleteMode;
    }


}
