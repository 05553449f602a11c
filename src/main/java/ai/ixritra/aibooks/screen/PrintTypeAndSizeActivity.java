/*
 * Reads a request code and category from the launching intent, wires the back and continue
 * buttons, then builds a horizontal snapping product list. The list's scroll listener keeps the
 * current product and its name, size and starting price in sync. Continue forwards the request
 * code either to product selection, when the current product has more than one price pack, or
 * straight to the photo picker with the product's print size, DPI and photo limits. View lookups
 * go through lazily cached weak references.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.item.PricePack;
import ai.ixritra.aibooks.checkout.opencart.item.Product;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.ProductSelectionActivity;
import ai.dalridex.ixritra.screen.RecyclerviewSnapHelperForPromotion;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/***
 * Lets the user pick a print product from a horizontal list and continue to photo selection.
 */
public class PrintTypeAndSizeActivity extends AppCompatActivity {
    private static final String TAG = "PrintTypeAndSizeActivity";
    public static final String KEY_REQUEST_CATEGORY = "request_category";
    private int requestCode;
    private String requestCategory;
    private PrintTypeAdapter adapter;
    private WeakReference<ImageView> ivBack;
    private WeakReference<RecyclerView> rvPromotion;
    private WeakReference<TextView> txtTitle;
    private WeakReference<TextView> btnContinue;
    private WeakReference<TextView> txtType;
    private WeakReference<TextView> txtSize;
    private WeakReference<TextView> txtPrice;
    private WeakReference<CardView> frmPackOf50;
    private WeakReference<CardView> frmPackOf100;
    private WeakReference<CardView> frmIndividual;
    /**
     * Shared by reference with the adapter, so a position reported by the layout manager indexes
     * the same product here and in the adapter.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Assigned only in the scroll listener; until then Continue returns without doing anything.
     */
    private Product product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_type_and_size);

        if(getIntent() != null){
            // Defaults to 1000 when the caller passes no request code; the value is forwarded
            // unchanged to whichever screen Continue opens.
            requestCode = getIntent().getIntExtra("request_code", 1000);
            requestCategory = getIntent().getStringExtra(KEY_REQUEST_CATEGORY);
            Log.i(TAG, "onCreate: requestCode = " + requestCode + " requestCategory = " + requestCategory);
        }

        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButtonContinue().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Continue");
                if (product == null) {
                    return;
                }
                int min_selection = product.getLimits().getMinPhotos();
                int max_selection = product.getLimits().getMaxPhotos();
                List<PricePack> pricePacks = product.getPricePacks();
                Log.i(TAG, "onClick: pricePacks.size = " + pricePacks.size());
                // With two or more packs the product selection screen receives only the request
                // code; with zero or one pack the photo picker receives the print dimensions, DPI
                // and the min and max photo counts read above.
                if(pricePacks.size() > 1){
                    Intent intent = new Intent(PrintTypeAndSizeActivity.this, ProductSelectionActivity.class);
                    intent.putExtra("request_code",requestCode);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(PrintTypeAndSizeActivity.this, PhotoPickerActivity.class);
                    intent.putExtra("request_code", requestCode);
                    intent.putExtra("print_width", product.getWidth());
                    intent.putExtra("print_height", product.getHeight());
                    intent.putExtra("print_dpi", product.getLimits().getDpi());
                    intent.putExtra("min_selection", min_selection);
                    intent.putExtra("max_selection", max_selection);
                    startActivity(intent);
                }
            }
        });
        populateProducts();
        createAdapter();
    }

    private  void populateProducts(){

    }

    private void createAdapter() {
        Log.i(TAG, "updatePrintTypes++");
        // The RecyclerView is configured only on the first call; later calls just refresh the
        // existing adapter.
        if (adapter == null) {
            // set up the RecyclerView
            adapter = new PrintTypeAdapter(this);
            adapter.setProducts(products);
            // Tells the RecyclerView that adapter changes do not alter its own size, so it need
            // not relayout itself on each update.
            getRecyclerViewPromotion().setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            getRecyclerViewPromotion().setLayoutManager(layoutManager);
            getRecyclerViewPromotion().setAdapter(adapter);

            // A failure while attaching the snap helper is only printed, leaving the list usable
            // without snapping.
            try {
                RecyclerviewSnapHelperForPromotion snapHelper = new RecyclerviewSnapHelperForPromotion(this);
                getRecyclerViewPromotion().setOnFlingListener(null);// a snap helper can't attach while another fling listener is set
                snapHelper.attachToRecyclerView(getRecyclerViewPromotion());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            getRecyclerViewPromotion().addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Returns -1 when no item is entirely on screen, such as partway between two
                    // near-full-width banners; the current product and labels then stay as they
                    // were.
                    int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                    if (position > -1) {
                        Log.i(TAG, "onScrolled: position = " + position);
                        product = products.get(position);
                        Log.i(TAG, "onScrolled: product = " + product);
                        getTextSize().setText(product.getSize());
                        getTextType().setText(product.getName());
                        List<PricePack> pricePacks = product.getPricePacks();
                        // The price line uses the first pack only: currency "$" and base price 4.5
                        // give "From $4.50" in an English locale, and a product with no packs
                        // leaves the previous price text in place.
                        if(pricePacks.size() > 0){
                            String price = String.format(Locale.getDefault(),"From %s%.2f",product.getCurrency(),pricePacks.get(0).getBasePrice());
                            getTextPrice().setText(price);
                        }
                    }
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each getter caches its view in a WeakReference and calls findViewById again when nothing is
     * cached or the reference was cleared; it returns null if the ID is not in the layout.
     */
    public RecyclerView getRecyclerViewPromotion() {
        if (rvPromotion == null || rvPromotion.get() == null) {
            rvPromotion = new WeakReference<>(findViewById(R.id.rvPromotion));
        }
        return rvPromotion.get();
    }

    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<>(findViewById(R.id.ivBack));
        }
        return ivBack.get();
    }

    public TextView getTextSize() {
        if (txtSize == null || txtSize.get() == null) {
            txtSize = new WeakReference<>(findViewById(R.id.txt_size));
        }
        return txtSize.get();
    }

    public TextView getTextTitle() {
        if (txtTitle == null || txtTitle.get() == null) {
            txtTitle = new WeakReference<>(findViewById(R.id.txt_title));
        }
        return txtTitle.get();
    }

    public TextView getTextType() {
        if (txtType == null || txtType.get() == null) {
            txtType = new WeakReference<>(findViewById(R.id.txt_type));
        }
        return txtType.get();
    }

    public TextView getTextPrice() {
        if (txtPrice == null || txtPrice.get() == null) {
            txtPrice = new WeakReference<>(findViewById(R.id.txt_price));
        }
        return txtPrice.get();
    }

    public TextView getButtonContinue() {
        if (btnContinue == null || btnContinue.get() == null) {
            btnContinue = new WeakReference<>(findViewById(R.id.btn_continue));
        }
        return btnContinue.get();
    }

    /**
     * Same lazy lookup, applied to the pack cards in the layout.
     */
    public CardView getFramePackOF50() {
        if(frmPackOf50 == null || frmPackOf50.get() == null) {
            frmPackOf50 = new WeakReference<>(findViewById(R.id.frmPackOf50));
        }
        return frmPackOf50.get();
    }

    public CardView getFramePackOF100() {
        if(frmPackOf100 == null || frmPackOf100.get() == null) {
            frmPackOf100 = new WeakReference<>(findViewById(R.id.frmPackOf100));
        }
        return frmPackOf100.get();
    }

    public CardView getFrameIndividual() {
        if(frmIndividual == null || frmIndividual.get() == null) {
            frmIndividual = new WeakReference<>(findViewById(R.id.frmIndividual));
        }
        return frmIndividual.get();
    }
}
