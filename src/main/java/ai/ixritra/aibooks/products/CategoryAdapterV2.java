/*
 * Drives a two-column category grid in which each category's grid type serves as its view type.
 * Type 0 is a title, 1 a hero, 4 a second hero layout, 3 a swipeable banner strip, and any other
 * type a normal tile. getItemViewType feeds that type to onCreateViewHolder, the ViewHolder
 * constructor looks up only the views that layout holds, and onBindViewHolder branches on the same
 * type to fill them. The span lookup in createLayoutManager reads the same types, so full-width
 * rows take both columns. Category taps go to one listener, and banner taps go to a second
 * listener handed to every banner pager.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.banner.BannerSwipeAdapter;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.util.ResourceUtils;
import ai.dalridex.ixritra.opencart.item.Banner;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapterV2 extends RecyclerView.Adapter<CategoryAdapterV2.ViewHolder> {

    private static final String TAG = CategoryAdapterV2.class.getSimpleName();

    /**
     * Empty until setCategories is called. View types, binding, span sizes and click handling all
     * index into this one list by position.
     */
    private List<Category> categories = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    /**
     * Passed to each BannerSwipeAdapter when a banner row binds. Pagers that are already bound
     * keep the listener they were given, so set this before the grid binds.
     */
    private BannerSwipeAdapter.OnItemClickListener bannerClickListener;
    private LayoutInflater mInflater;
    private Context context;

    public CategoryAdapterV2(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The view type is the category's grid type from getItemViewType. Type 2 and any unlisted
        // type fall through to the normal tile layout.
        if (viewType == 0) {
            view = mInflater.inflate(R.layout.item_category_grid_title, parent, false);
        } else if (viewType == 1) {
            view = mInflater.inflate(R.layout.item_category_grid_hero, parent, false);
        } else if (viewType == 4) {
            view = mInflater.inflate(R.layout.item_category_grid_hero_v2, parent, false);
        } else if (viewType == 3) {
            view = mInflater.inflate(R.layout.item_category_grid_banners, parent, false);
        }  else {
            view = mInflater.inflate(R.layout.item_category_grid_normal, parent, false);
        }
        // The type is passed on so the holder looks up only the views that exist in this layout.
        return new ViewHolder(view, viewType);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final Category category = categories.get(position);
        // The branches mirror the holder constructor. Banner rows only have a pager, title rows
        // only a name, and every other type has the full tile views.
        if ( category.getGridType() == 3) {
            List<Banner> banners = category.getBanners();
            // A new pager adapter is built on every bind, so a recycled banner holder always shows
            // the banners of the category now bound.
            BannerSwipeAdapter swipeAdapter = new BannerSwipeAdapter( context, banners);
            swipeAdapter.setOnItemClickListener( bannerClickListener);

            holder.vpBanners.setAdapter(swipeAdapter);
        } else if ( category.getGridType() == 0) {
            holder.txtName.setText(category.getName());
        } else {
            holder.txtName.setText(category.getName());
            holder.txtTag.setText(category.getTag());
            // An empty tag hides the view. VISIBLE is set again otherwise because a recycled
            // holder may still be hidden.
            if (category.getTag().isEmpty()) {
                holder.txtTag.setVisibility(View.GONE);
            } else {
                holder.txtTag.setVisibility(View.VISIBLE);
            }

            Glide.with(holder.itemView)
                    .load(ProductUtils.getBaseURL() + category.getThumbnail())
                    .placeholder(ResourceUtils.getResourceId( this.context, category.getThumbnail() ))
                    .centerCrop()
                    .into(holder.ivImage);

            // Disabled categories draw their image and name at half opacity. Both branches set
            // alpha so a recycled tile does not keep another row's fade.
            if (category.getDisabled() == true) {
                holder.ivImage.setAlpha(0.5f);
                holder.txtName.setAlpha(0.5f);
            } else {
                holder.ivImage.setAlpha(1f);
                holder.txtName.setAlpha(1f);
            }
        }

    }

    /**
     * Keeps the list by reference and triggers no redraw. The caller must notify the adapter after
     * replacing it.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * RecyclerView uses this value both to pick a layout in onCreateViewHolder and to reuse
     * holders only between rows of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        return categories.get(position).getGridType();
    }

    /**
     * Builds the grid this adapter's span rules are written for, with two columns. Example: grid
     * types [0, 2, 2, 1] lay out as a full-width title, two tiles side by side, then a full-width
     * hero.
     */
    public GridLayoutManager createLayoutManager(Context context) {
        GridLayoutManager lm = new GridLayoutManager(context, 2);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // title, hero, banners and hero v2 span the full width; normal items take one column
                int type = getItemViewType(position);
                if (type == 0 || type == 1 || type == 3 || type == 4) {
                    return 2;
                } else if (type == 2) {
                    return 1;
                }
                // Unlisted types also take one column, which matches the normal tile layout they
                // are inflated with.
                return 1;
            }
        });
        return lm;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtName;
        TextView txtTag;
        ImageView ivImage;
        ConstraintLayout frmCategory;
        ViewPager vpBanners;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Banner and title holders leave the other fields null and get no click handler, so
            // only tile-style rows report category taps.
            if (viewType == 3) {
                vpBanners = itemView.findViewById(R.id.vpBanners);
            } else if (viewType == 0) {
                txtName = itemView.findViewById(R.id.txt_name);
            } else {
                txtName = itemView.findViewById(R.id.txt_name);
                txtTag = itemView.findViewById(R.id.txt_tag);
                ivImage = itemView.findViewById(R.id.iv_image);
                frmCategory = itemView.findViewById(R.id.frm_category);
                frmCategory.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
            // NO_POSITION (-1) is returned during removal or pending layout and is filtered out
            // below.
            int position = getAdapterPosition();
            if (mItemClickListener != null) {
                if (position >= 0) {
                    Category category = categories.get(position);
                    // Disabled categories are never passed to the listener.
                    if (category.getDisabled()) {
                        return;
                    }
                    mItemClickListener.onItemClicked(position,category);
                }
            }
        }
    }


    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    /**
     * Takes effect only for banner rows bound after this call.
     */
    public void setBannerClickListener(BannerSwipeAdapter.OnItemClickListener listener) {
        this.bannerClickListener = listener;
    }

    // notified when an enabled category is clicked
    public interface OnItemClickListener {
        public void onItemClicked(int position, Category category);
    }
}
