/*
 * Supplies ViewPager pages, one per Category in the list, and uses each page's root view as its
 * own key. For each page it works out whether every mapped product of the category is disabled,
 * then inflates either a compact swipe layout or a full carousel layout. The carousel layout also
 * shows name, description and a price built by ProductSelectionItem, optionally styled with colour
 * and strikethrough spans. Both layouts load the category thumbnail and tag and are dimmed when
 * all products are disabled, and getItemPosition makes every page rebuild on a data change.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.DisplayPrice;
import ai.ixritra.aibooks.products.item.PriceColor;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.puppibook.app.R;

import java.util.List;

public class ProductSwipeAdapter extends PagerAdapter {

    private static final String TAG = ProductSwipeAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater inflater;

    /**
     * Compared with "swipe" in instantiateItem; any other value selects the carousel layout.
     */
    private String displayStyle;
    /**
     * Kept by reference: its size is the page count and its index gives each page's category.
     */
    private List<Category> categoryList;

    public ProductSwipeAdapter(Context context, List<Category> categoryList, String displayStyle) {
        mContext = context;
        this.categoryList = categoryList;
        this.inflater = LayoutInflater.from(context);
        this.displayStyle = displayStyle;
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
        Log.i(TAG, "instantiateItem: position = "+position);
        ViewGroup layout;

        final Category category = categoryList.get(position);
        boolean allProductsDisabled = true;
        // Product ids missing from the map are skipped; if none are found the flag stays true and
        // the page is dimmed.
        for (Integer productID : category.getProducts()){
            Product product = ProductUtils.getProductMap().get(productID);
            if (product != null) {
                allProductsDisabled = allProductsDisabled & product.isDisabled();
            }
        }

        // The swipe layout only gets the image and tag set below, with no name, description or
        // price.
        if (displayStyle.equals("swipe")) {
            layout = (ViewGroup) inflater.inflate(R.layout.subcategory_swipe_item, collection, false);
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.subcategory_full_carousel_item, collection, false);

            //initialise views
            TextView txtName = layout.findViewById(R.id.txt_name);
            TextView txtDescription = layout.findViewById(R.id.txt_description);

            txtName.setText(category.getName());
            txtDescription.setText(category.getDescription());

            // The selection item computes its own price from ProductUtils.getProductsForCategory,
            // not from the id loop above.
            ProductSelectionItem selectionItem = new ProductSelectionItem(category);

            //price text view
            TextView txtPrice = layout.findViewById(R.id.txt_price);
            // The plain price is set first and stays when there is no DisplayPrice; it may be null
            // when no price was found.
            txtPrice.setText(selectionItem.getPrice());

            if (selectionItem.getDisplayPrice() != null) {
                DisplayPrice displayPrice = selectionItem.getDisplayPrice();
                String displayPriceString = displayPrice.getValue();

                SpannableString spannableString = new SpannableString(displayPriceString);

                if (displayPrice.getColors() != null) {
                    for (PriceColor color : displayPrice.getColors()) {
                        for (String text : color.getValues()) {
                            // indexOf finds only the first occurrence, so in a value like "5 5"
                            // only the first "5" is coloured; the colour string is parsed by
                            // Color.parseColor, e.g. "#FF0000".
                            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(color.getColor())), displayPriceString.indexOf(text), displayPriceString.indexOf(text) + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

                if (displayPrice.getStrikethrough() != null) {
                    for (String text : displayPrice.getStrikethrough()) {
                        // The same first-occurrence rule applies to the struck-through parts.
                        spannableString.setSpan(new StrikethroughSpan(), displayPriceString.indexOf(text), displayPriceString.indexOf(text) + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // The styled DisplayPrice text fully replaces the plain price set earlier.
                txtPrice.setText(spannableString);
            }

            if (allProductsDisabled) {
                txtName.setAlpha(0.5f);
                txtDescription.setAlpha(0.5f);
            } else {
                txtName.setAlpha(1);
                txtDescription.setAlpha(1);
            }
        }

        ImageView imgCover = layout.findViewById(R.id.img);
        // The image URL is the base URL plus the thumbnail, and a local resource with the
        // thumbnail's name is shown as the placeholder; RESOURCE caches the decoded, transformed
        // image on disk.
        Glide
            .with(imgCover)
            .load(ProductUtils.getBaseURL()+category.getThumbnail())
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(ResourceUtils.getResourceId(mContext, category.getThumbnail()))
            .centerCrop()
            .into(imgCover);

        // 128 is about half of the full 255, matching the 0.5 alpha on the texts.
        if (allProductsDisabled) imgCover.setImageAlpha(128);
        else imgCover.setImageAlpha(255);

        TextView txtTag = layout.findViewById(R.id.txt_tag);
        // A null or empty tag hides the tag view, and any other tag shows it.
        if (category.getTag() != null) {
            txtTag.setText(category.getTag());
            if (category.getTag().isEmpty()) txtTag.setVisibility(View.GONE);
            else txtTag.setVisibility(View.VISIBLE);
        } else {
            txtTag.setVisibility(View.GONE);
        }

        // The layout is added to the pager and returned as the page key, which isViewFromObject
        // matches by identity and destroyItem removes.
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
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {

        // POSITION_NONE makes ViewPager destroy and re-create every page on notifyDataSetChanged,
        // so changed names, prices or disabled states are redrawn.
        return POSITION_NONE;
    }
}
