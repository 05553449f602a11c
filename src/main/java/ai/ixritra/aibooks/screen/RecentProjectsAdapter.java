/*
 * Binds each saved print project to a swipeable row showing its category, title, creation date,
 * size text and cover image, and forwards taps and swipes to an OnItemClickListener supplied by
 * the caller. The list passed to the constructor is stored as is and returned by getProjects, so a
 * caller can remove items and then call notifyDataSetChanged. Each row's content is one screen
 * wide inside a HorizontalScrollView. A touch listener snaps the row open or closed on release and
 * stores the open row's adapter position under "prints.previous.position" in shared preferences.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.puppibook.app.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class RecentProjectsAdapter extends RecyclerView.Adapter<RecentProjectsAdapter.ViewHolder> {
    /**
     * Same preferences file name as the activity uses, so both share the stored open-row position.
     */
    private static final String PREF = "RecentProjectsActivity";
    private static final String TAG = "RecentProjectsAdapter";
    public static final boolean USE_SAVED_BOOK_COVER = true;

    /**
     * Two-digit day and month with a four-digit year, used for the created line.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    private Context context;
    private List<PrintProject> projects;
    private LayoutInflater mInflater;
    private OnItemClickListener onItemClickListener;
    /**
     * Read once in the constructor: widthPixels sizes each row's content, and density converts the
     * extra 20dp used for the open position.
     */
    private DisplayMetrics displayMetrics;

    private SharedPreferences preferences;

    public RecentProjectsAdapter(final Context context, List<PrintProject> projects, OnItemClickListener itemClickListener) {
        this.context = context;
        this.projects = projects;
        this.mInflater = LayoutInflater.from(context);
        this.displayMetrics = context.getResources().getDisplayMetrics();

        this.preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        this.onItemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecentProjectsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_book_photocard_slide, parent, false);
        return new RecentProjectsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecentProjectsAdapter.ViewHolder holder, int position) {
        // position is used only to pick the project; the click handlers below read
        // holder.getAdapterPosition() when the event fires, since the row may have moved since
        // binding.
        final PrintProject printProject = this.projects.get(position);

        Log.i(TAG, "onBindViewHolder: printProject = " + printProject);
        String size;
        // Joins the localized created label and the formatted date with a single space.
        String created = String.format("%s %s",
                holder.itemView.getContext().getResources().getString(R.string.txt_created),
                simpleDateFormat.format(printProject.getCreatedTime()));
        holder.txtType.setText(ProductUtils.getCategoryName(printProject.getProduct()));
        holder.txtBookName.setText(printProject.getTitle());
        holder.txtCreated.setText(created);

        // Scale and size are reset on every bind because holders are recycled. A ixritra row
        // leaves a 0.85 scale and altered layout params behind.
        holder.coverImage.setScaleX(1.0f);
        holder.coverImage.setScaleY(1.0f);
        // Convert 115dp to pixel
        int selectBookSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                115,
                holder.itemView.getContext().getResources().getDisplayMetrics());

        // Both sides start at 115dp, for example 345 px at density 3; non-IxriTra rows keep this
        // square box.
        holder.coverImage.getLayoutParams().width = selectBookSize;
        holder.coverImage.getLayoutParams().height = selectBookSize;

        // IxriTra covers show alone, while other products also show coverImageBg; the page-spread
        // frame is hidden in both cases.
        if (ProductUtils.isIxriTra(printProject.getProduct())) {
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.coverImageBg.setVisibility(View.GONE);
            holder.pageSpreadCover.setVisibility(View.GONE);
        } else {
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.coverImageBg.setVisibility(View.VISIBLE);
            holder.pageSpreadCover.setVisibility(View.GONE);
        }

        if (ProductUtils.isIxriTra(printProject.getProduct())) {
            // Fits the cover inside the 115dp box: a ratio below 1 narrows the width, a ratio
            // above 1 shortens the height. With 345 px and a ratio of 0.75 the width becomes 258
            // px and the height stays 345 px.
            float coverAspectRatio = ProductUtils.getCoverAspectRatio(context, printProject.getProduct());
            Log.i(TAG, "onBindViewHolder: coverAspectRatio: " + coverAspectRatio);

            // Draws the cover at 85% of its size without changing its layout size.
            holder.coverImage.setScaleX(0.85f);
            holder.coverImage.setScaleY(0.85f);
            // IxriTra rows show the product name as the size text; other rows show the product
            // description.
            size = printProject.getProduct().getName();
            if (coverAspectRatio < 1) {
                holder.coverImage.getLayoutParams().width = (int) (holder.coverImage.getLayoutParams().height * coverAspectRatio);
            } else if (coverAspectRatio > 1) {
                holder.coverImage.getLayoutParams().height = (int) (holder.coverImage.getLayoutParams().width / coverAspectRatio);
            } else {
                holder.coverImage.getLayoutParams().height = holder.coverImage.getLayoutParams().width;
            }

            // Make the cover square, sized to the larger side of the cover image
            holder.cover.getLayoutParams().width = Math.max(holder.coverImage.getLayoutParams().width, holder.coverImage.getLayoutParams().height);
            // For the 258 by 345 example the card becomes 345 by 345.
            holder.cover.getLayoutParams().height = holder.cover.getLayoutParams().width;

            // Memory and disk caching are both skipped, so a cover file rewritten at the same path
            // is read fresh on every bind.
            Glide.with(holder.coverImage)
                    .load(printProject.getCoverFilePath(context))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(holder.coverImage);

            Log.i(TAG, "onBindViewHolder: BOOKS printProject.getCoverFilePath(context): " + printProject.getCoverFilePath(context)
                    + ", holder.coverImage.getLayoutParams().width: " + holder.coverImage.getLayoutParams().width
                    + ", holder.coverImage.getLayoutParams().height: " + holder.coverImage.getLayoutParams().height);
        } else {
            size = printProject.getProduct().getDescription();
            Log.i(TAG, "onBindViewHolder: OTHERS printProject.getCoverFilePath(context): " + printProject.getCoverFilePath(context));
            Glide.with(holder.coverImage)
                    .load(printProject.getCoverFilePath(context))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(holder.coverImage);
        }

        holder.txtBookSize.setText(size);
        // Sets the row's content to the full screen width; the swipe logic below scrolls beyond it
        // by the hide button's width.
        holder.frmBookItem.getLayoutParams().width = displayMetrics.widthPixels;
        // A recycled holder can keep the previous row's scroll offset, so each bind starts closed.
        holder.scrHorizontal.scrollTo(0, 0);

        // Both the row body and the thumbnail frame open the project.
        holder.frmBookItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onPrintItemClick(view, holder.getAdapterPosition(), printProject);
                }
            }
        });

        holder.frmGridThumb.setVisibility(View.VISIBLE);
        holder.frmGridThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onPrintItemClick(view, holder.getAdapterPosition(), printProject);
                }
            }
        });

        // The hide button asks the listener to delete this row's project.
        holder.ivHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onPrintItemDeleteClick(view, holder.getAdapterPosition(), printProject);
                }
            }
        });
        holder.scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On a move, if this row is not the one stored as open, the listener collapses the
                // other rows. The stored value changes only when a row snaps open, so moving the
                // already open row again does not call it.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int previousPos = preferences.getInt("prints.previous.position", -1);
                    Log.i(TAG, "onTouch: DOWN previousPosition: " + previousPos + ", getAdapterPosition(): " + holder.getAdapterPosition());
                    if (previousPos != holder.getAdapterPosition()) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onPrintItemDown(v, holder.getAdapterPosition(), false);
                        }
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    Log.i(TAG, "onTouch: UP");
                    // Snaps at the halfway point: with a 200 px hide button, a release below 100
                    // px of scroll closes the row. Otherwise it opens to 200 px plus 20dp (260 px
                    // at density 3) and is stored as the open row.
                    if (holder.scrHorizontal.getScrollX() < (holder.ivHide.getWidth() / 2)) {
                        // Posted so the snap runs after the scroll view has handled this event
                        // itself.
                        holder.scrHorizontal.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.scrHorizontal.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        holder.scrHorizontal.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.scrHorizontal.smoothScrollTo((holder.ivHide.getWidth() + (int) (20 * displayMetrics.density)), 0);
                                preferences.edit().putInt("prints.previous.position", holder.getAdapterPosition()).apply();
                            }
                        });
                    }
                }
                // Returning false lets the HorizontalScrollView still receive every event, so
                // dragging and flinging keep working.
                return false;
            }
        });
    }

    /**
     * Returns the list the adapter renders, not a copy; a caller that changes it must notify the
     * adapter.
     */
    public List<PrintProject> getProjects() {
        return projects;
    }

    /**
     * Callbacks into the caller; position is the adapter position when the event fires and is
     * NO_POSITION (-1) while the row is being removed.
     */
    public interface OnItemClickListener {
        void onPrintItemClick(View view, int position, PrintProject project);

        void onPrintItemDeleteClick(View view, int position, PrintProject project);

        /**
         * The adapter's single call here, from the touch listener, passes false for isIxriTra.
         */
        void onPrintItemDown(View view, int position, boolean isIxriTra);
    }

    @Override
    public int getItemCount() {
        // Counts the stored list, so removals made through getProjects appear after
        // notifyDataSetChanged.
        return this.projects.size();
    }

    /**
     * Finds every row view once when the holder is created, so binds reuse the references; also
     * wraps the page-spread frame in a PageViewBuilder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtBookName;
        TextView txtBookSize;
        TextView txtType;
        TextView txtCreated;
        CardView cover;
        ImageView coverImage;
        ImageView coverImageBg;
        HorizontalScrollView scrHorizontal;
        RelativeLayout frmGridThumb;
        RelativeLayout frmBookItem;
        ImageView ivHide;
        ConstraintLayout pageSpreadCover;
        PageViewBuilder pageViewBuilderCover;

        ViewHolder(View itemView) {
            super(itemView);
            txtBookName = itemView.findViewById(R.id.txtBookName);
            txtBookSize = itemView.findViewById(R.id.txtBookSize);
            txtType = itemView.findViewById(R.id.txtType);
            txtCreated = itemView.findViewById(R.id.txtCreated);
            cover = itemView.findViewById(R.id.cover);
            coverImage = itemView.findViewById(R.id.coverImage);
            coverImageBg = itemView.findViewById(R.id.coverImageBg);
            frmBookItem = itemView.findViewById(R.id.frmBookItem);
            frmGridThumb = itemView.findViewById(R.id.frmGridThumb);
            scrHorizontal = itemView.findViewById(R.id.scrHorizontal);
            ivHide = itemView.findViewById(R.id.ivHide);
            pageSpreadCover = itemView.findViewById(R.id.frmPageSpreadCover);
            pageViewBuilderCover = new PageViewBuilder(pageSpreadCover);
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick: ");
        }

    }
}
