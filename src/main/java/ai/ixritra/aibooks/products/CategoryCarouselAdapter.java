/*
 * Pages through carousel items in a ViewPager. instantiateItem builds one view per page with a
 * caption and a remote image, and destroyItem removes it. The item list is kept by reference and
 * its size is the page count. getItemPosition always returns POSITION_NONE, so after
 * notifyDataSetChanged the pager discards and rebuilds every page instead of keeping the existing
 * ones.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.CarouselItem;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.List;

public class CategoryCarouselAdapter extends PagerAdapter {

    private static final String TAG = CategoryCarouselAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater inflater;
    private List<CarouselItem> carouselItems;

    public CategoryCarouselAdapter(Context context, List<CarouselItem> items) {
        this.mContext = context;
        this.carouselItems = items;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {

        Log.i(TAG, "instantiateItem: position = " + position);

        // Inflated without attaching so the view can be added explicitly below. The same view
        // object is also returned as the page key.
        ViewGroup layout = (ViewGroup) this.inflater.inflate(R.layout.category_carousel_item, collection, false);
        CarouselItem carouselItem = carouselItems.get(position);

        // Show the caption only when it has text
        TextView textView = layout.findViewById(R.id.txt_caption);
        textView.setText(carouselItem.getCaption());
        if (carouselItem.getCaption().isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        ImageView imageView = (ImageView)layout.findViewById(R.id.img);
        // Loads the shared base URL followed by the image path. The same image string is passed to
        // ResourceUtils.getResourceId to pick the placeholder.
        Glide.with(imageView)
                .load(ProductUtils.getBaseURL() + carouselItem.getImage())
                .placeholder(ResourceUtils.getResourceId( this.mContext, carouselItem.getImage() ))
                .centerCrop()
                .into(imageView);

        // The pager does not add page views itself, so instantiateItem must add the view before
        // returning it. destroyItem removes that same object.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }


    @Override
    public int getCount() {
        return carouselItems.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key is its own view, so comparing references is enough to match a view to
        // its page.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
