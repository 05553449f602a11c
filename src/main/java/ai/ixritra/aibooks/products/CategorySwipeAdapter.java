/*
 * Presents categories as ViewPager pages. instantiateItem inflates each page with the name, an
 * optional tag, a remote thumbnail faded when the category is disabled, and a click handler on its
 * frame. destroyItem removes the page view. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged makes the pager rebuild every page.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.List;

public class CategorySwipeAdapter extends PagerAdapter {

    private static final String TAG = CategorySwipeAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Kept by reference. Its size is the page count, and the click handler indexes into it at tap
     * time.
     */
    private List<Category> categoryList;
    /**
     * Read when a page is tapped rather than when it is built, so a listener set after the pages
     * exist still takes effect.
     */
    private OnItemClickListener mItemClickListener;

    public CategorySwipeAdapter(Context context, List<Category> categories) {
        this.mContext = context;
        this.categoryList = categories;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {

        Log.i(TAG, "instantiateItem: position = " + position);

        Category category = categoryList.get(position);

        ViewGroup layout = (ViewGroup) this.inflater.inflate(R.layout.category_swipe_item, collection, false);

        // Display the category details
        TextView name = layout.findViewById(R.id.txt_name);
        TextView tag = layout.findViewById(R.id.txt_tag);
        name.setText(category.getName());
        tag.setText(category.getTag());
        // An empty tag hides the view, otherwise it is shown.
        if (category.getTag().isEmpty()) {
            tag.setVisibility(View.GONE);
        } else {
            tag.setVisibility(View.VISIBLE);
        }
        ImageView imageView = (ImageView)layout.findViewById(R.id.img);
        Glide.with(imageView)
                .load(ProductUtils.getBaseURL() + category.getThumbnail())
                .placeholder(ResourceUtils.getResourceId( this.mContext, category.getThumbnail() ))
                .centerCrop()
                .into(imageView);

        // Disabled categories draw their image and name at half opacity, while the tag stays fully
        // opaque.
        if (category.getDisabled() == true) {
            imageView.setAlpha(0.5f);
            name.setAlpha(0.5f);
        } else {
            imageView.setAlpha(1f);
            name.setAlpha(1f);
        }

        ConstraintLayout constraintLayout = layout.findViewById(R.id.frm_category);
        constraintLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: ");
                    // Taps are ignored when no listener is set. The handler looks up the category
                    // again by the captured position and ignores it if it is disabled.
                    if (mItemClickListener != null) {
                        Category category = categoryList.get(position);
                        if (category.getDisabled()) {
                            return;
                        }
                        mItemClickListener.onItemClicked(position,category);
                    }
                }
            }
        );

        // The pager does not add page views itself, so instantiateItem adds the view and returns
        // it as the page key. destroyItem removes the same object.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }


    @Override
    public int getCount() {
        return categoryList.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key is its own view, so comparing references is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClicked(int position, Category category);
    }
}
