/*
 * Feeds a RecyclerView with category rows. onCreateViewHolder inflates one of two row layouts,
 * chosen once at construction. onBindViewHolder fills in the name, the tag, a remote thumbnail and
 * a faded look for disabled categories. Each ViewHolder sends taps on its frame back through the
 * adapter's shared list to the registered listener. The list starts empty and setCategories
 * replaces it whole without a redraw, so the caller must notify the adapter afterwards.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter  extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private static final String TAG = CategoryAdapter.class.getSimpleName();

    /**
     * Starts empty, so getItemCount returns 0 before setCategories is called. Binding and the
     * ViewHolder click handler both index into this same list by position.
     */
    private List<Category> categories = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Fixed for the adapter's lifetime, so every holder uses the same layout, horizontal or
     * vertical.
     */
    private boolean horizontal = false;

    public CategoryAdapter(Context context, boolean horizontal) {
        this.context = context;
        this.horizontal = horizontal;
        mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (horizontal) {
            view = mInflater.inflate(R.layout.item_category_list, parent, false);
        } else {
            view = mInflater.inflate(R.layout.item_category_list_vertical, parent, false);
        }
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final Category category = categories.get(position);
        holder.txtName.setText(category.getName());
        holder.txtTag.setText(category.getTag());
        // The tag text is set first and the view is then hidden when the tag is empty, so rows
        // without a tag collapse. The VISIBLE branch is needed because a recycled holder may still
        // be GONE from an earlier row with an empty tag.
        if (category.getTag().isEmpty()) {
            holder.txtTag.setVisibility(View.GONE);
        } else {
            holder.txtTag.setVisibility(View.VISIBLE);
        }

         // The download URL is the shared base URL followed by the thumbnail path. The same
         // thumbnail string is passed to ResourceUtils.getResourceId to pick the placeholder shown
         // until the download finishes.
         Glide.with(holder.itemView)
                .load(ProductUtils.getBaseURL() + category.getThumbnail())
                 .placeholder(ResourceUtils.getResourceId( this.context, category.getThumbnail() ))
                 .centerCrop()
                .into(holder.ivImage);

         // Disabled categories draw their image and name at half opacity, while the tag stays at
         // full opacity. Both branches set alpha explicitly so a recycled holder never keeps
         // another row's faded look.
         if (category.getDisabled() == true) {
            holder.ivImage.setAlpha(0.5f);
            holder.txtName.setAlpha(0.5f);
         } else {
             holder.ivImage.setAlpha(1f);
             holder.txtName.setAlpha(1f);
         }
    }

    /**
     * Keeps the given list by reference and calls no notify method. A null argument would make
     * getItemCount and binding fail.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return categories.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtName;
        TextView txtTag;
        ImageView ivImage;
        ConstraintLayout frmCategory;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtTag = itemView.findViewById(R.id.txt_tag);
            ivImage = itemView.findViewById(R.id.iv_image);
            frmCategory = itemView.findViewById(R.id.frm_category);
            // Only the frm_category layout carries the click handler, so the whole row reports
            // taps through it.
            frmCategory.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
            // getAdapterPosition gives NO_POSITION (-1) while the holder is being removed or a
            // data change is awaiting layout, and the check below drops those taps.
            int position = getAdapterPosition();
            if (mItemClickListener != null) {
                if (position >= 0) {
                    Category category = categories.get(position);
                    // Taps on disabled categories are swallowed, so the listener only ever
                    // receives enabled ones.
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

    // notified when an enabled category is clicked
    public interface OnItemClickListener {
        public void onItemClicked(int position, Category category);
    }
}
