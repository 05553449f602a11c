/*
 * Binds one saved book to a swipeable list row. The cover is drawn from the book's template, and
 * the title and page count are filled in. Taps on the cover or its action icons go to the
 * adapter's listeners with the row's current position and the book id. On release, a swipe on the
 * horizontal scroll view snaps the row closed or open. The last row snapped open is written to
 * shared preferences, so a drag on a different row can be reported through onBookItemMove. A
 * static flag holds one delete-mode value shared by all holders.
 */
package ai.ixritra.aibooks.screen;

import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

public class BookListViewHolder extends BaseViewHolder<CollectionMediaDescriptorDatabase.IxriTra> {
    private static final String TAG = BookListViewHolder.class.getSimpleName();

    private ConstraintLayout pageSpreadCover;
    private PageViewBuilder pageViewBuilderCover;
    private RelativeLayout frmBookItem;
    private HorizontalScrollView scrHorizontal;

    private ImageView ivHide;
    private ImageView ivBookFavorite;
    private ImageView ivBookCart;
    private ImageView ivBookDelete;
    private ImageView ivDelete;

    private TextView txtBookName;
    private TextView txtBookSize;

    private BookListAdapter.OnItemClickListener onItemClickListener;
    private BookListAdapter.OnItemLongClickListener onItemLongClickListener;
    private SharedPreferences preferences;
    /**
     * Name of the preferences file that holds the last opened row position. Anything else that
     * reads "ixritra.previous.position" must use this same file name.
     */
    private static final String PREF = "BookListActivity";
    /**
     * Static, so one delete-mode value is shared by every row of every list; it changes only
     * through setBookDeleteMode.
     */
    private static boolean isBookDeleteMode = false;

    /**
     * Cached screen metrics; only the density is used, to turn the 20 dp margin of the snap-open
     * offset into pixels.
     */
    private DisplayMetrics displayMetrics;

    public BookListViewHolder(ViewGroup parent, BookListAdapter.OnItemClickListener onItemClickListener, BookListAdapter.OnItemLongClickListener onItemLongClickListener) {
        super(parent, R.layout.item_book_photocard_slide);
        Log.i(TAG, "BookListViewHolder: New");
        displayMetrics = itemView.getContext().getResources().getDisplayMetrics();

        pageSpreadCover = itemView.findViewById(R.id.frmPageSpreadCover);
        pageViewBuilderCover = new PageViewBuilder(pageSpreadCover);

        frmBookItem = itemView.findViewById(R.id.frmBookItem);
        // Stretching the row content to the full screen width makes it fill the scroll view's
        // viewport, so anything else inside the horizontal scroll view shows only after the row is
        // scrolled.
        int scrollWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
        frmBookItem.getLayoutParams().width = scrollWidth;
        scrHorizontal = itemView.findViewById(R.id.scrHorizontal);

        ivHide = itemView.findViewById(R.id.ivHide);

        ivBookFavorite = itemView.findViewById(R.id.ivBookFavorite);
        ivBookCart = itemView.findViewById(R.id.ivBookCart);
        ivBookDelete = itemView.findViewById(R.id.ivBookDelete);
        ivDelete = itemView.findViewById(R.id.ivDelete);

        txtBookName = itemView.findViewById(R.id.txtBookName);
        txtBookSize = itemView.findViewById(R.id.txtBookSize);

        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
        // Opened once per holder; the touch handler both reads and writes the last opened row
        // position through it.
        preferences = itemView.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Runs on each binding of a recycled holder. Every listener is replaced so that it captures
     * the new book, and the scroll offset is reset. The whole body sits in a catch-all, so a bad
     * book leaves a partly filled row instead of crashing the list.
     */
    @Override
    public void bindHolder(CollectionMediaDescriptorDatabase.IxriTra ixriTraNew, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        try {
            // The book is stored as the cover's tag, so the View handed to the cover click
            // listener carries the item it was bound to.
            pageSpreadCover.setTag(ixriTraNew);
            pageViewBuilderCover.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);
            // Colour and layout have separate try blocks, so a failure while reading the template
            // colour still lets the cover controls be laid out.
            try {
                pageViewBuilderCover.setBackgroundColor(
                        TemplateUtil.getCoverBackgroundColor(itemView.getContext(), ixriTraNew.getCoverTemplate()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CoverControlBuilder coverControlBuilder = new CoverControlBuilder(ixriTraNew.getIxriTraParameters().getCoverAspectRatio(), pageViewBuilderCover);
                coverControlBuilder.setFillBgColor(false);
                coverControlBuilder.setEnableEdit(false);
                coverControlBuilder.layout(pageSpreadCover.getContext(), false, false, ixriTraNew.getCoverTemplate(), ixriTraNew);
                coverControlBuilder.setValues(pageSpreadCover.getContext(), ixriTraNew);
            } catch (Exception e) {
                e.printStackTrace();
            }

            txtBookName.setText(ixriTraNew.getTitle());
            // One is subtracted from the stored page count, so a book with 21 pages displays "20
            // PAGES".
            txtBookSize.setText(String.format("%d PAGES", ixriTraNew.getNumberOfPages() - 1));

            // A null favourite flag counts as not favourite. Both branches set the selected state,
            // so a recycled row never keeps the previous book's state.
            if (ixriTraNew != null && ixriTraNew.getFavourite() != null && ixriTraNew.getFavourite())
                ivBookFavorite.setSelected(true);
            else
                ivBookFavorite.setSelected(false);

            // Cover taps go to the listener passed into bindHolder, not to onItemClickListener.
            pageSpreadCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });

            // Returning true consumes the long press, so no ordinary click follows it.
            if (onItemLongClickListener != null) {
                pageSpreadCover.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (onItemLongClickListener != null)
                            onItemLongClickListener.onBookLongItemClick(v, getAdapterPosition(), ixriTraNew.getIxriTraId());
                        return true;
                    }
                });
            }

            ivBookFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() is read at tap time, so the reported position follows
                    // later moves of the row; the id comes from the book captured at bind time.
                    if (onItemClickListener != null)
                        onItemClickListener.onBookFavoriteClick(v, getAdapterPosition(), ixriTraNew.getIxriTraId());
                }
            });

            ivBookCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onBookCartClick(v, getAdapterPosition(), ixriTraNew.getIxriTraId());
                }
            });

            ivBookDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onBookDeleteClick(v, getAdapterPosition(), ixriTraNew.getIxriTraId());
                }
            });

            // ivDelete and ivHide also report through onBookDeleteClick, like ivBookDelete, so the
            // listener can tell the three apart only by the View argument.
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onBookDeleteClick(v, getAdapterPosition(), ixriTraNew.getIxriTraId());
                }
            });

            ivHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onBookDeleteClick(v, getAdapterPosition(), ixriTraNew.getIxriTraId());
                }
            });

            // Recycled holders keep their scroll offset, so the row is closed again before it
            // shows a new book.
            scrHorizontal.scrollTo(0, 0);
            scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    // Runs for every move event of a drag, not once per gesture, whenever the
                    // stored row differs from this one. The default of -1 means the first drag
                    // before any row was opened always reports.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        int previousPosition = preferences.getInt("ixritra.previous.position", -1);
                        Log.i(TAG, "onTouch: previousPosition: " + previousPosition + ", getAdapterPosition(): " + getAdapterPosition());
                        if (previousPosition != getAdapterPosition()) {
                            if (onItemClickListener != null)
                                onItemClickListener.onBookItemMove(v, getAdapterPosition(), true);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Snap back closed when swiped less than half the hide button, otherwise snap open
                        if (scrHorizontal.getScrollX() < ivHide.getWidth() / 2) {
                            // Posting runs the snap after the scroll view has handled this same
                            // event, which it still receives because the listener returns false.
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrHorizontal.smoothScrollTo(0, 0);
                                }
                            });
                        } else {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The open position is the button width plus 20 dp: at density
                                    // 3.0 with a 150 px button that is 150 + 60 = 210 px.
                                    scrHorizontal.smoothScrollTo(ivHide.getWidth() + ((int) (20 * displayMetrics.density)), 0);

                                    // Only opening records the position. Closing leaves the old
                                    // value, so later drags on this same row do not report a move.
                                    preferences.edit().putInt("ixritra.previous.position", getAdapterPosition()).apply();
                                }
                            });
                        }
                    }
                    // Returning false lets the HorizontalScrollView process every event itself, so
                    // dragging and flinging keep working.
                    return false;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setBookDeleteMode(boolean isBookDeleteMode) {
        Log.i(TAG, "setBookDeleteMode: bookDeleteMode: " + isBookDeleteMode);
        BookListViewHolder.isBookDeleteMode = isBookDeleteMode;
    }

    public static boolean isBookDeleteMode() {
        return isBookDeleteMode;
    }
}
