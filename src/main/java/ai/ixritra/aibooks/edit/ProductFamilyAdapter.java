/*
 * Feeds a ViewPager with one page per Product, and each page is inflated fresh in instantiateItem.
 * A page shows the product's name, description, thumbnail and the lowest of its prices, and it has
 * previous and next arrows that forward taps to an OnItemClickListener. The adapter changes no
 * pages itself; the listener moves the pager. Because getItemPosition always returns
 * POSITION_NONE, notifyDataSetChanged makes the pager destroy and rebuild every page.
 */
package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.DisplayPrice;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.PriceColor;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableString;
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
import com.puppibook.app.R;

import java.util.List;

public class ProductFamilyAdapter extends PagerAdapter {
    private static final String TAG = "ProductFamilyAdapter";
    private List<Product> productList;
    private LayoutInflater inflater;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public ProductFamilyAdapter(Context context, List<Product> productList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.productList = productList;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        Log.i(TAG, "instantiateItem: position = " + position);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.product_family_item, collection, false);

        ImageView imgPrevious = view.findViewById(R.id.img_previous);
        // The previous arrow is disabled on the first page and the next arrow on the last, so with
        // three products page 0 has only next and page 2 only previous.
        imgPrevious.setEnabled(position > 0);
        imgPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onPreviousClicked(view);
                }
            }
        });

        ImageView imgNext = view.findViewById(R.id.img_next);
        imgNext.setEnabled(position < getCount() - 1);
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onNextClicked(view);
                }
            }
        });

        // The list is read by position on every call, so it must not shrink below getCount while
        // the pager is showing pages.
        Product product = productList.get(position);
        TextView txtProductName = view.findViewById(R.id.txt_product_name);
        TextView txtProductDescription = view.findViewById(R.id.txt_product_description);
        TextView txtPrice = view.findViewById(R.id.txt_price);

        txtProductName.setText(product.getName());
        txtProductDescription.setText(product.getDescription());

        // A null cheapestPrice means "not set yet". So with prices 0 and 5 the shown minimum is 0. With
        // no prices, cheapestPrice stays null and the price text is left unchanged.
        double minPrice = 0;
        Price cheapestPrice = null;
        for (Price price : product.getPayment().getPrices()) {
            if (cheapestPrice == null) {
                minPrice = price.getPrice();
                cheapestPrice = price;
            } else if (price.getPrice() < minPrice) {
                minPrice = price.getPrice();
                cheapestPrice = price;
            }
        }
        // The plain formatted minimum is set first, and a display price, when the cheapest entry
        // has one, replaces it.
        if (cheapestPrice != null) {
            txtPrice.setText(ProductUtils.formatPriceWithCurrency((float) minPrice));
            DisplayPrice displayPrice = cheapestPrice.getDisplayPrice();
            if (displayPrice != null) {
                String fullText = displayPrice.getValue();
                SpannableString spannableString = new SpannableString(fullText);
                if (displayPrice.getColors() != null) {
                    for (PriceColor priceColor : displayPrice.getColors()) {
                        for (String value : priceColor.getValues()) {
                            // Only the first occurrence of each value is styled. For the text "$20
                            // $15" with the value "$20", the span covers characters 0 to 3.
                            if (fullText.contains(value)) {
                                // Color.parseColor throws IllegalArgumentException for a color
                                // string it cannot parse, and nothing here catches it.
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(priceColor.getColor())), fullText.indexOf(value), +fullText.indexOf(value) + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }

                // Strikethrough values are matched the same way as colored values. A value can
                // carry both spans, since the two loops run on the same SpannableString.
                if (displayPrice.getStrikethrough() != null) {
                    for (String value : displayPrice.getStrikethrough()) {
                        if (fullText.contains(value)) {
                            spannableString.setSpan(new StrikethroughSpan(), fullText.indexOf(value), +fullText.indexOf(value) + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

                txtPrice.setText(spannableString);
            }
        }

        ImageView imgThumb = view.findViewById(R.id.imageView);
        // The image URL is ProductUtils' base URL joined with the thumbnail value. The placeholder
        // is the local resource that ResourceUtils finds for that same value, and it shows until
        // the download completes.
        Glide.with(imgThumb).load(ProductUtils.getBaseURL() + product.getThumbnail())
                .placeholder(ResourceUtils.getResourceId(context, product.getThumbnail()))
                .centerInside()
                .into(imgThumb);
        // PagerAdapter requires instantiateItem to add its own page to the container. The returned
        // view is the key object that isViewFromObject compares by identity.
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return productList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemPosition(Object object){
        // Reporting every page as changed forces a full rebuild on notifyDataSetChanged. That is
        // how price or arrow state gets refreshed after the product list changes.
        return POSITION_NONE;
    }

    public interface OnItemClickListener {
        void onNextClicked(View view);

        void onPreviousClicked(View view);
    }
}
