/*
 * Fills the product detail screen from the host ProductInfoActivity's product: title,
 * descriptions, image and a "from" price. That price is the lowest entry of the price list; when a
 * promo price was passed it is struck through, the promo price is shown beside it, and any promo
 * code is shown too. Next goes straight to the photo picker when there is a single price, or swaps
 * in PricePackSelectionFragment to choose among several. The host fields must be set before this
 * view is created, since the data is read from the host once here.
 */
package ai.ixritra.aibooks.products.banner;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.List;

public class ProductInfoFragment extends Fragment {
    private static final String TAG = ProductInfoFragment.class.getSimpleName();

    /**
     * Assigned near the end of onCreateView; the click handlers read it only when tapped, so they
     * see the assigned value.
     */
    private ProductInfoActivity activity;
    private Product product;

    public ProductInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_info, container, false);

        ImageView mImgProduct = (ImageView) view.findViewById(R.id.ivImage);
        TextView txtDescription = (TextView) view.findViewById(R.id.txt_description);
        TextView txtMetaDescription = (TextView) view.findViewById(R.id.txt_meta_description);
        TextView txtPrice = (TextView) view.findViewById(R.id.txt_price);
        TextView txtPricePrefix = (TextView) view.findViewById(R.id.txt_price_prefix);
        TextView txtPriceSuffix = (TextView) view.findViewById(R.id.txt_price_suffix);
        TextView txtDiscountedPrice = (TextView) view.findViewById(R.id.txt_discounted_price);
        TextView promoCodeView = (TextView) view.findViewById(R.id.txt_promo_code);
        LinearLayout promoLayout = (LinearLayout) view.findViewById(R.id.frm_promo_code);

        TextView btnNext = (TextView) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Next");

                if (product == null) {
                    return;
                }
                List<Price> prices = product.getPayment().getPrices();
                // With zero prices Next does nothing; with exactly one, pack selection is skipped.
                if(prices.size() == 1) {
                    activity.goToPhotoPicker(product, prices.get(0));
                } else if (prices.size() > 1) {
                    final PricePackSelectionFragment pricePackSelectionFragment = new PricePackSelectionFragment();
                    activity.replaceFragment(pricePackSelectionFragment);
                }
            }
        });

        ImageView mImgHome = (ImageView) view.findViewById(R.id.btn_home);
        mImgHome.setOnClickListener(v -> {
            if (activity != null) {
                Intent intent = new Intent(activity, LaunchPhotocardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // The cast requires the host to be a ProductInfoActivity; when getActivity() is null the
        // view is returned unfilled.
        activity = (ProductInfoActivity) getActivity();
        if (activity != null) {

            product = activity.getProduct();

            if (product != null) {
                activity.getTxtTitle().setText(product.getName());
                activity.getSeparator().setVisibility(View.INVISIBLE);
                String promoPrice = activity.getPromoPrice();
                String promoCode = activity.getPromoCode();

                txtDescription.setText(product.getDescription());
                txtMetaDescription.setText(product.getMetaDescription());

                List<Price> prices = product.getPayment().getPrices();
                Price fromPrice = null;

                // Keeps the lowest price and, because the test is strict, the first one on ties;
                // e.g. prices 12.0, 9.5, 15.0 give 9.5.
                for (Price price : prices) {
                    if (fromPrice == null) {
                        fromPrice = price;
                    } else {
                        if (price.getPrice() < fromPrice.getPrice()) {
                            fromPrice = price;
                        }
                    }
                }

                // Several prices always show the prefix; a single price shows it only if the
                // product asks for it; an empty list leaves it false and fromPrice null, so no
                // price is shown.
                boolean isAlwaysShowPrefix = false;
                if(prices.size() > 1) {
                    isAlwaysShowPrefix = true;
                } else if (prices.size() == 1) {
                    isAlwaysShowPrefix = product.isAlwaysShowPrefix();
                }

                if (fromPrice != null) {
                    if (isAlwaysShowPrefix) {
                        txtPricePrefix.setText(fromPrice.getPrefix());
                    }
                    txtPrice.setText(ProductUtils.formatPriceWithCurrency(fromPrice.getPrice().floatValue()));
                    // The promo price arrives as text; e.g. "7.99" is parsed, formatted and shown
                    // after a leading space, and the regular price is struck through. Text that
                    // does not parse is logged, and the regular price stays unstruck.
                    if (promoPrice != null) {
                        try {
                            txtDiscountedPrice.setText(String.format(" %s", ProductUtils.formatPriceWithCurrency(Float.parseFloat(promoPrice))));
                            txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } catch (NumberFormatException ex) {
                            Log.i(TAG, "onCreateView: error = " + ex.getMessage());
                        }
                    }
                    txtPriceSuffix.setText(fromPrice.getSuffix());

                    // The promo code row is made visible only when a code was passed and a price
                    // exists; otherwise it keeps its layout visibility.
                    if (promoCode != null) {
                        promoCodeView.setText(String.format(" %s", promoCode));
                        promoLayout.setVisibility(View.VISIBLE);
                    }
                }

                // The image URL is the base URL plus the thumbnail path, and the placeholder
                // resource is looked up from the thumbnail value through ResourceUtils.
                Glide.with(mImgProduct)
                        .load(ProductUtils.getBaseURL() + product.getThumbnail())
                        .placeholder(ResourceUtils.getResourceId(activity, product.getThumbnail()))
                        .centerInside()
                        .into(mImgProduct);
            }
        }
        return view;
    }
}
