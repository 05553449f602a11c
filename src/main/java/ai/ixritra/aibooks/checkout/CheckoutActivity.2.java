package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.fragment.ShoppingCartFragment;
import ai.ixritra.aibooks.checkout.fragment.UpgradesListFragment;
import ai.ixritra.aibooks.checkout.fragment.UpsellsListFragment;
import ai.ixritra.aibooks.checkout.item.CreditCard;
import ai.ixritra.aibooks.checkout.item.Promotion;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.item.PrintCategory;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.UpsellProduct;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.screen.WebActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG = CheckoutActivity.class.getSimpleName();

    private List<Promotion> promotions = new ArrayList<>();
    private List<ShoppingCartItem> shoppingCartItems  = new ArrayList<>();
    private List<CreditCard> creditCards = new ArrayList<>();

    // 0 = delivery to home, 1 = pickup in store for all items
    private  int cartMode = 0;

    private ImageView ivBack;
    private ImageView ivClose;
    private Button btnNext;
    private ProgressBar progressBarUpload;
    private TextView txtUploadProgress;
    private FrameLayout frmUploadProgress;
    private ConstraintLayout frmProgressBar;
    private ConstraintLayout frmNoConnection;
    private ConstraintLayout frmBottom;
    private TextView txtTitle;
    private TextView txtPrice;

    /**
     * The pool is created with the activity and shared by all PreparePhotosTask runs it starts.
     */
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

    private String action = "ACTION_SHOW_CART";
    public void resumeUploads() {
        Log.i(TAG, "resumeUploads: shoppingCartItems.size = " + shoppingCartItems.size());
        for (ShoppingCartItem cartItem : shoppingCartItems) {
            Log.i(TAG, "resumeUploads: cartItem state = " + cartItem.getState());
            // Only paused items restart their file list. The loop below still sets a callback on
            // every upload entry in every item, so each completion reports to checkUploadProgress.
            if (cartItem.getState() == ShoppingCartItem.State.UPLOAD_PAUSED) {
                getFileList(cartItem);
            }
            // Re-attach the progress callback to every pending upload
            for (String key : cartItem.getUploadInfoMap().keySet()) {
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
                if (uploadInfo != null) {
                    uploadInfo.setCallback(new UploadInfo.Callback() {
                        @Override
                        public void onCompleted() {
                            checkUploadProgress();
                        }
                    });
                }
            }
        }
    }

    /**
     * The views must be looked up before updateCartMode or addFirstFragment use btnNext and
     * frmNoConnection.
     */
    private void createUI() {

        frmProgressBar = findViewById(R.id.progress_bar);
        progressBarUpload = findViewById(R.id.progress_bar_upload);
        txtUploadProgress = findViewById(R.id.txt_upload_progress);
        frmUploadProgress = findViewById(R.id.frm_upload_progress);
        frmBottom = findViewById(R.id.frm_bottom);
        frmNoConnection = findViewById(R.id.frm_no_connection);

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order id is reset to 0 alongside clearing the cart, before the feedback page
                // opens.
                shoppingCartItems.clear();
                getStoryApplication().setOrderId(0);
                Intent intent = new Intent(CheckoutActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_let_us_know_your_feedback));
                // The same 1012 is passed both as an extra and as the request code, so the page
                // and the result carry one value.
                intent.putExtra("requestCode", 1012);
                startActivityForResult(intent, 1012);
            }
        });

        txtTitle = findViewById(R.id.txt_title);
        txtPrice = findViewById(R.id.txt_price);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(nextButtonClickListener);
    }

    public StoryApplication getStoryApplication() {
        return ((StoryApplication) getApplication());
    }

    /**
     * The fetched product list is not read here. The request only delays the first fragment until
     * it answers. With no market set, nothing is shown and no fragment is added. Each time the
     * LiveData emits, addFirstFragment runs again.
     */
    private void checkAndAddFirstFragment( Bundle state) {
        Log.i(TAG, "checkAndAddFirstFragment+");
        if (NetworkUtils.isConnected(this)) {
            Market market = getStoryApplication().getMarket();
            if (market != null) {
                showProgressBar();
                OpenCartRepository.getInstance(this).getProductsFromOC(market.getMarketId()).observe(CheckoutActivity.this, new Observer<ListProductsResponse>() {
                    @Override
                    public void onChanged(ListProductsResponse listProductsResponse) {
                        hideProgressBar();
                        addFirstFragment(state);
                    }
                });
            }
        } else {
            new NoInternetDialog(this, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    // Retrying restarts the whole check, so the dialog can reappear as often as
                    // the device stays offline.
                    checkAndAddFirstFragment(state);
                }
            }).show();
        }
    }

    public void showProgressBar() {
        ProgressBar progressBarLoading = (ProgressBar) findViewById(R.id.progress_bar_loading);
        progressBarLoading.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        ProgressBar progressBarLoading = (ProgressBar) findViewById(R.id.progress_bar_loading);
        progressBarLoading.setVisibility(View.GONE);
    }

    private void addFirstFragment(@Nullable Bundle state) {
        Log.i(TAG, "addFirstFragment state = " + state);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, or one that is not connected, no fragment is added and
        // frmNoConnection keeps its current visibility.
        if (activeNetworkInfo != null) {
            Log.i(TAG, "addFirstFragment: getType = " + activeNetworkInfo.getTypeName() + " isConnected = " + activeNetworkInfo.isConnected());
            if (activeNetworkInfo.isConnected()) {
                frmNoConnection.setVisibility(View.GONE);
                // A non-null state means the activity is being recreated. The FragmentManager
                // restores the earlier fragment, so adding one here would stack a second copy.
                if (state == null) {
                    Log.i(TAG, "addFirstFragment: action = " + action);
                    if (action != null) {
                        if (action.equals("ACTION_ADD_ITEM")) {
                            // A missing extra gives -1. If no project matches the id, nothing is
                            // added.
                            long projectId = getIntent().getLongExtra("project.id", -1L);
                            Log.i(TAG, "addFirstFragment: projectId = " + projectId);
                            PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                            if (printProject != null) {
                                Product product = printProject.getProduct();
                                Log.i(TAG, "addFirstFragment: product = " + product);
                                // Upgrades take precedence. Upsells are considered only when the
                                // product has no upgrades.
                                if (product.getUpgrades() != null && product.getUpgrades().getUpgrades().size() > 0) {
                                    addFragment(new UpgradesListFragment());
                                } else if (product.getUpsells() != null && product.getUpsells().getItems().size() > 0) {
                                    int parentQuantity = printProject.getAmount();
                                    Log.i(TAG, "addFirstFragment: parentQuantity = " + parentQuantity);
                                    List<UpsellProduct> products = product.getUpsells().getProducts();
                                    // Keep only upsells whose quantity range covers the parent quantity
                                    List<UpsellProduct> filteredUpsellProducts = new ArrayList<>();
                                    for (UpsellProduct upsellProduct : products) {
                                        int lowerLimit = upsellProduct.getLowerLimit();
                                        Log.i(TAG, "addFirstFragment: upsell id = " + upsellProduct.getId() + " lowerLimit = " + lowerLimit + " upperLimit = " + upsellProduct.getUpperLimit());
                                        // Both limits are inclusive. With lowerLimit 10 and
                                        // upperLimit 50, quantities 10 and 50 qualify, while 9 and
                                        // 51 go straight to the cart.
                                        if (parentQuantity >= upsellProduct.getLowerLimit() && parentQuantity <= upsellProduct.getUpperLimit()) {
                                            filteredUpsellProducts.add(upsellProduct);
                                        }
                                    }
                                    Log.i(TAG, "addFirstFragment: filteredUpsellProducts size = " + filteredUpsellProducts.size());
                                    if (filteredUpsellProducts.isEmpty()) {
                                        addFragment(new ShoppingCartFragment());
                                    } else {
                                        addFragment(new UpsellsListFragment());
                                    }
                                } else {
                                    addFragment(new ShoppingCartFragment());
                                }
                            }

                        } else {
                            addFragment(new ShoppingCartFragment());
                        }
                    }
                }
            }
        }
    }

    private void loadData() {
        // The promotions and cards are fixed values built here rather than loaded from anywhere.
        // Each call appends them again to the existing lists.
        Promotion p1 = new Promotion();
        p1.setCategory(PrintCategory.PHOTO_PRINT);
        p1.setPromoTag("Great value");
        p1.setName("Square prints");
        p1.setOriginalPrice("$12.00");
        p1.setDiscountedPrice("$5.99");
        p1.setDescription("Get a pack of 12 prints at 50% off!");

        Promotion p2 = new Promotion();
        p2.setCategory(PrintCategory.PHOTO_BOOK);
        p2.setName("Magnets");
        p2.setOriginalPrice("$6.00");
        p2.setDiscountedPrice("$3.00");
        p2.setDescription("Get your square magnets at 50% off");

        promotions.add(p1);
        promotions.add(p2);

        // Until this line runs, the field holds the empty list from its initializer, so
        // updateCartMode and preparePhotos see an empty cart before loadData.
        shoppingCartItems = getStoryApplication().getShoppingCartItems();

        CreditCard creditCard = new CreditCard();
        creditCard.setName("Bank Of China");
        creditCard.setScheme("visa");
        creditCard.setCardNumber("**** **** **** 1111");

        CreditCard creditCard2 = new CreditCard();
        creditCard2.setName("DBS Singapore");
        creditCard2.setScheme("mastercard");
        creditCard2.setCardNumber("**** **** **** 2222");

        creditCards.add(creditCard);
        creditCards.add(creditCard2);
    }

    public void updateCartMode() {
        Log.i(TAG, "updateCartMode: ");
        int pisCount = 0;
        for (ShoppingCartItem item : shoppingCartItems) {
            if (item.isPickupInStoreAvailable()) {
                pisCount++;
            }
        }
        Log.i(TAG, "updateCartMode: pisCount = " + pisCount);
        // An empty cart counts as all pickup-in-store, because a count of 0 equals a size of 0.
        // btnNext is disabled in that case anyway.
        if (pisCount == shoppingCartItems.size()) {
            cartMode = 1;
            Log.i(TAG, "updateCartMode: All PIS");
        } else {
            cartMode = 0;
            Log.i(TAG, "updateCartMode: All DTH");
        }
        btnNext.setEnabled(shoppingCartItems.size() > 0);
    }

    public void preparePhotos() {
        Log.i(TAG, "preparePhotos+");
            for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
                // The book id may hold several values joined by ';'. Only the first one is logged.
                String bookId[] = shoppingCartItem.getOcCartItem().getBookId().split(";");
                Log.i(TAG, "preparePhotos bookId = " + bookId[0] + " state = " + shoppingCartItem.getState());
                // Completed and reorder items never start a new upload.
                if (shoppingCartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED && shoppingCartItem.getState() != ShoppingCartItem.State.REORDER_ITEM) {
                    // Items with nothing to print are marked completed without uploading.
                    if (!shoppingCartItem.isPrintable()) {
                        shoppingCartItem.setState(ShoppingCartItem.State.UPLOADING_COMPLETED);
                    } else {
                        shoppingCartItem.appendLogLine("preparePhotos", "cartItem state", shoppingCartItem.getState().toString());
                        logDeviceState("preparePhotos", shoppingCartItem);
                        // Only INIT and UPLOAD_PAUSED items start a task. Items in any other state
                        // are left as they are.
                        if (shoppingCartItem.getState() == ShoppingCartItem.State.INIT || shoppingCartItem.getState() == ShoppingCartItem.State.UPLOAD_PAUSED) {
                            PreparePhotosTask preparePhotosTask = new PreparePhotosTask(this, shoppingCartItem);
                            // The pool has three threads, so at most three carts prepare photos at
                            // once and the rest wait in its queue.
                            preparePhotosTask.executeOnExecutor(threadPoolExecutor);
                        }
                    }
                }
            }
    }


}
