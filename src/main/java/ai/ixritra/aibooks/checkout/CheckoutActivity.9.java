package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.fragment.AddNewAddressFragment;
import ai.ixritra.aibooks.checkout.fragment.OrderConfirmationFragmentV2;
import ai.ixritra.aibooks.checkout.fragment.PickUpListFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartSummaryFragment;
import ai.ixritra.aibooks.checkout.fragment.UploadProgressFragment;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.RegisterUploadRequest;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.CreditCard;
import ai.ixritra.aibooks.checkout.item.Promotion;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.AddressMeta;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.ShippingMethod;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.products.item.Upgrades;
import ai.ixritra.aibooks.products.item.UpsellProduct;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.UploadInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.ResponseBody;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the checkout fragments and holds the state they share: cart, addresses, pick-up stores,
 * shipping, payment and totals. The fragments reach that state through the accessors below.
 */
public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG = CheckoutActivity.class.getSimpleName();

    private ImageView ivBack;
    private ImageView ivClose;

    private TextView txtTitle;
    private TextView txtPrice;
    private FrameLayout frmUploadProgress;
    private Button btnNext;

    private AddressMeta addressMeta;
    private AutocompletePrediction addressPrediction;
    private double cartSubTotal = 0;
    private double shippingCost = 0;
    private double discount = 0;
    private double refDiscount = 0;
    private double grandTotal = 0;
    private double tax = 0;
    private String voucher = "";
    private int paidOrderId;
    private String orderTime = "";

    private List<Address> addresses = new ArrayList<>();
    private Address selectedAddress;

    private List<Store> pickUpLocations = new ArrayList<>();
    private Store selectedPickUpLocation;

    private List<ShippingMethod> shippingMethods = new ArrayList<>();
    private ShippingMethod selectedShippingMethod;

    private List<Promotion> promotions = new ArrayList<>();
    private Promotion selectedPromotion;

    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    private List<CreditCard> creditCards = new ArrayList<>();
    private CreditCard selectedCreditCard;

    private List<UpsellProduct> upsells = new ArrayList<>();
    private Upgrades upgrades;
    private UpsellProduct selectedUpsell;
    private Upgrade selectedUpgrade;

    private boolean paymentCompleted = false;

    private List<DeliveryCountry> phoneCountries = new ArrayList<>();
    private Map<String, DeliveryCountry> phoneCountryMap = new HashMap<>();
    private GetCustomerResponse getCustomerResponse;

    private int cartMode = 0;
    private boolean cashOnPickup = false;

    private boolean pickUpInStore = false;

    private ConstraintLayout frmBottom;
    private ConstraintLayout frmProgressBar;
    /**
     * Starts true and is set to true again when leaving the summary.
     */
    private boolean needToFetchPrices = true;
    private boolean cartItemsVerified = false;

    /**
     * Caps concurrent file uploads at three. Further tasks queue until a thread is free.
     */
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

    private String karnaClientToken;
    private String action = "ACTION_SHOW_CART";
    private String stripeKey = "";

    /**
     * Registers one chunk of files with the GPS service, then hands the returned signed URLs and
     * file keys to uploadFiles.
     */
    private void registerUploadChunk(final ShoppingCartItem cartItem, int chunk, List<FileInfo> fileInfos) {
        Log.i(TAG, "registerUploadChunk+");
        Log.i(TAG, "registerUploadChunk chunk = " + chunk);
        Log.i(TAG, "registerUploadChunk fileInfos.size = " + fileInfos.size());
        cartItem.appendLogLine("registerUploads", "chunk", chunk);
        cartItem.appendLogLine("registerUploads", "files count", fileInfos.size());
        // An empty chunk sends no request. Its log lines are appended but never pushed.
        if (fileInfos.size() > 0) {
            final GPSManager gpsManager = GPSManager.getInstance();
            RegisterUploadRequest request = new RegisterUploadRequest();
            request.setRegion(gpsManager.getRegion());
            request.setFiles(fileInfos);

            Call<ResponseBody> call = gpsManager.getGpsInterface().registerUploads(
                    gpsManager.getGpsAuth(),
                    cartItem.getBookId(),
                    request
            );
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.i(TAG, "registerUploads:onResponse: response = " + response);
                    // Responses of several chunks can arrive in any order, so the chunk number is
                    // logged again to tie each response line to its request.
                    cartItem.appendLogLine("registerUploads", "chunk", chunk);
                    cartItem.appendLogLine("registerUploads", "onResponse code", response.code());
                    if (response.isSuccessful()) {
                        // Match the signed URLs and file keys of the response to the cart item's uploads
                        try {
                            Map<String, UploadInfo> uploadInfoMap = new HashMap<>();
                            // The body is read into a string in one pass. A ResponseBody can be
                            // consumed only once, so it must not be read again.
                            String responseString = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseString);

                            // Each top-level key names a file and is matched against the cart
                            // item's upload map. Values that are not JSON objects are skipped.
                            for(Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
                                String key = (String)iterator.next();
                                Log.i(TAG, "registerUploads:onResponse: file = " + key);

                                // check if this value is a JSONObject
                                if (jsonObject.get(key) instanceof JSONObject) {
                                    JSONObject value = (JSONObject) jsonObject.get(key);
                                    // JSONObject.get throws when "signedUrl" or "fileKey" is
                                    // absent, and the cast throws when the value is not a string.
                                    // Either one drops into the catch below, so no file of this
                                    // chunk is uploaded, even those already matched.
                                    String signedUrl = (String)value.get("signedUrl");
                                    String fileKey = (String)value.get("fileKey");
                                    Log.d(TAG, "registerUploads:onResponse: signedUrl received = " + (signedUrl != null));
                                    Log.d(TAG, "registerUploads:onResponse: fileKey = " + fileKey);
                                    UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
                                    if (uploadInfo != null) {
                                        uploadInfo.setSignedUrl(signedUrl);
                                        uploadInfo.setFileKey(fileKey);
                                    }
                                    // Keys the cart item does not know are still put here with a
                                    // null value. uploadFiles skips null entries, so such files
                                    // are ignored rather than failing the chunk.
                                    uploadInfoMap.put(key, uploadInfo);
                                }
                            }
                            // This counts all of the cart item's uploads, not only the entries of
                            // this chunk.
                            Log.i(TAG, "registerUploads:onResponse:: uploadInfoMap.size = " + cartItem.getUploadInfoMap().keySet().size());
                            uploadFiles(cartItem, chunk, uploadInfoMap);
                        } catch (Throwable e) {
                            cartItem.appendLogLine("registerUploads", "chunk", chunk);
                            cartItem.appendLogLine("registerUploads", "error", e.getMessage());
                            gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                            e.printStackTrace();
                        }
                    } else {
                        cartItem.appendLogLine("registerUploads", "chunk", chunk);
                        cartItem.appendLogLine("registerUploads", "error", "response.isSuccessful() is false!");
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable error) {
                    Log.i(TAG, "registerUploads:onFailure: error = " + error.getMessage());
                    cartItem.appendLogLine("registerUploads", "chunk", chunk);
                    cartItem.appendLogLine("registerUploads", "onFailure", error.getMessage());
                    gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                }
            });
        }
    }

    /**
     * Does nothing for items that are not printable, not even a progress refresh.
     */
    private void uploadFiles(final ShoppingCartItem cartItem, int chunk, Map<String, UploadInfo> uploadInfoMap) {
        Log.i(TAG, "uploadFiles cartItem = " + cartItem.getBookId());
        Log.i(TAG, "uploadFiles uploadInfoMap.size = " + uploadInfoMap.size());
        if (cartItem.isPrintable()) {

            cartItem.appendLogLine("uploadFiles", "chunk " + chunk, "started");
            logDeviceState("uploadFiles", cartItem);

            // Progress is refreshed once before any upload starts, so files that were already
            // complete show up even when the map is empty.
            checkUploadProgress();

            for (final String file : uploadInfoMap.keySet()) {
                UploadInfo uploadInfo = uploadInfoMap.get(file);
                if (uploadInfo != null) {
                    // The callback is attached before the task is queued, so a completion cannot
                    // fire before anyone is listening for it.
                    uploadInfo.setCallback(new UploadInfo.Callback() {
                        @Override
                        public void onCompleted() {
                            checkUploadProgress();
                        }
                    });
                    Log.i(TAG, "uploadFiles: file = " + file + " uploaded = " + uploadInfo.isCompleted());
                    // Files already uploaded are not sent again; only the progress is refreshed.
                    if (uploadInfo.isCompleted()) {
                        // already uploaded, only refresh the progress
                        checkUploadProgress();
                    } else {
                        // otherwise, pass to the upload queue
                        UploadFileTask uploadFileTask = new UploadFileTask(uploadInfo);
                        uploadFileTask.setCartItem(cartItem);
                        // Every item and chunk shares the fixed pool of three threads, so at most
                        // three files upload at once and the rest wait in its queue.
                        uploadFileTask.executeOnExecutor(threadPoolExecutor);
                    }
                }
            }
        }
    }

    /**
     * The visible fragments are checked in a fixed order and the first match wins. Each tag must
     * equal the one used when the fragment was added, or the lookup returns null.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed+");
        UploadProgressFragment uploadProgressFragment = (UploadProgressFragment)getSupportFragmentManager().findFragmentByTag("UploadProgressFragment");
        OrderConfirmationFragmentV2 confirmationFragment = (OrderConfirmationFragmentV2)getSupportFragmentManager().findFragmentByTag("OrderConfirmationFragmentV2");
        PickUpListFragment pickUpListFragment = (PickUpListFragment)getSupportFragmentManager().findFragmentByTag("PickUpListFragment");
        ShoppingCartFragment shoppingCartFragment = (ShoppingCartFragment) getSupportFragmentManager().findFragmentByTag("ShoppingCartFragment");
        AddNewAddressFragment addNewAddressFragment =  (AddNewAddressFragment)getSupportFragmentManager().findFragmentByTag("AddNewAddressFragment");
        ShoppingCartSummaryFragment summaryFragment = (ShoppingCartSummaryFragment) getSupportFragmentManager().findFragmentByTag("ShoppingCartSummaryFragment");
        // Back is swallowed while uploads are in progress or the confirmation is shown: only a log
        // line is written and super is never called.
        if (uploadProgressFragment != null && uploadProgressFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + uploadProgressFragment.getTag());
        } else if (confirmationFragment != null && confirmationFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + confirmationFragment.getTag());
        } else if (shoppingCartFragment != null && shoppingCartFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + shoppingCartFragment.getTag());
            ShoppingCartItem cartItem = getCartItemFromIntent();
            Log.i(TAG, "onBackPressed: cartItemFromIntent = " + cartItem);

            if (cartItem != null) {
                // indexOf depends on ShoppingCartItem.equals, because the item built from the
                // intent is a new object and never the same instance as the one stored in the
                // cart.
                int index = getShoppingCartItems().indexOf(cartItem);
                Log.i(TAG, "onBackPressed: index = " + index);
                if (index >= 0) {
                    // our item is found in the cart, so we need to delete it
                    shoppingCartFragment.deleteCartProduct(getShoppingCartItems().get(index), true);
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else if (pickUpListFragment != null && pickUpListFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + pickUpListFragment.getTag());
            // Going back is allowed only when the fragment permits it. The locations and the
            // selection are then cleared so the list starts empty on the next visit.
            if (pickUpListFragment.allowBackPressed()) {
                getPickUpLocations().clear();
                setSelectedPickUpLocation(null);
                super.onBackPressed();
            }
        } else if (addNewAddressFragment != null && addNewAddressFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + addNewAddressFragment.getTag());
            if (addNewAddressFragment.allowBackPressed()) {
                super.onBackPressed();
            }
        } else if (summaryFragment != null && summaryFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + summaryFragment.getTag());
            // Prices are marked stale so they are fetched again on the screen the user returns to.
            setNeedToFetchPrices(true);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a new cart item with quantity 1 from the project id in the intent. It returns null
     * when there is no intent or no stored project. A project that is found must have a product
     * with shipping methods.
     */
    public ShoppingCartItem getCartItemFromIntent() {
        ShoppingCartItem cartItem = null;
        if (getIntent() != null) {
            long projectId = getIntent().getLongExtra("project.id", -1);
            Log.i(TAG, "getCartItemFromIntent: projectId = " + projectId);
            if (selectedUpgrade != null) {
                // With an upgrade selected, only the upgrade's project id is used. If that extra
                // is missing, -1 is looked up and there is no fallback to "project.id".
                projectId = getIntent().getLongExtra("upgrade.project.id", -1);
                Log.i(TAG, "getCartItemFromIntent: upgradeProjectId = " + projectId);
            }
            PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(this, projectId);
            if (printProject != null) {
                Product product = printProject.getProduct();
                Log.i(TAG, "getCartItemFromIntent: product: "
                        + product + ", printType: " + product.getPrintType());
                cartItem = new ShoppingCartItem();
                cartItem.setQuantity(1);
                cartItem.setPrintProject(printProject);

                // Pick-up and home-delivery availability come from the product's shipping methods.
                cartItem.setPickupInStoreAvailable(product.getShippingMethods().getPis());
                cartItem.setDeliverToHomeAvailable(product.getShippingMethods().getDth());
            }
        }
        return cartItem;
    }

    /**
     * Marks the checkout step indicators as selected up to and including the given step.
     */
    public void updateProgress(int progress) {
        Log.i(TAG, "updateProgress: progress = " + progress);
        ImageView imgCart = findViewById(R.id.img_checkout_cart);
        TextView txtCart = findViewById(R.id.txt_cart);
        View progress1 = findViewById(R.id.progress_1);
        ImageView imgPs = findViewById(R.id.img_checkout_pickup_send);
        TextView txtPs = findViewById(R.id.txt_pickup_send);
        View progress2 = findViewById(R.id.progress_2);
        ImageView imgSummary = findViewById(R.id.img_checkout_summary);
        TextView txtSummary = findViewById(R.id.txt_summary);
        View progress3 = findViewById(R.id.progress_3);
        ImageView imgPayment = findViewById(R.id.img_checkout_payment);
        TextView txtPayment = findViewById(R.id.txt_payment);
        View[] progressTagMapping = {imgCart, txtCart, progress1, imgPs, txtPs, progress2, imgSummary, txtSummary, progress3, imgPayment, txtPayment};
        // set the progress to selected or deselected accordingly
        for (View view : progressTagMapping) {
            // Each step view's tag must be a numeric string. A null or non-numeric tag throws
            // NumberFormatException, and a non-String tag throws ClassCastException.
            int tag = Integer.valueOf((String)view.getTag());
            // Example: progress = 2 selects every view tagged "1" or "2" and deselects those
            // tagged "3" or higher.
            view.setSelected(tag <= progress);
        }
    }

    public double getCartSubTotal() {
        return cartSubTotal;
    }

    public void setCartSubTotal(double cartSubTotal) {
        this.cartSubTotal = cartSubTotal;
    }

    public double getShippingCost() {
        return shippingCost;
    }

    public void setShippingCost(double shippingCost) {
        this.shippingCost = shippingCost;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getRefDiscount() {
        return refDiscount;
    }

    public void setRefDiscount(double refDiscount) {
        this.refDiscount = refDiscount;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public int getCartMode() {
        return cartMode;
    }

    public AutocompletePrediction getAddressPrediction() {
        return addressPrediction;
    }

    public void setAddressPrediction(AutocompletePrediction addressPrediction) {
        this.addressPrediction = addressPrediction;
    }

    /**
     * Returns the live list, so changes made by callers change this activity's state directly, as
     * onBackPressed does for the pick-up locations.
     */
    public List<Address> getAddresses() {
        return addresses;
    }

    public List<UpsellProduct> getUpsells() {
        return upsells;
    }

    public Upgrades getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(Upgrades upgrades) {
        this.upgrades = upgrades;
    }

    public UpsellProduct getSelectedUpsell() {
        return selectedUpsell;
    }

    public void setSelectedUpsell(UpsellProduct selectedUpsell) {
        this.selectedUpsell = selectedUpsell;
    }

    public Upgrade getSelectedUpgrade() {
        return selectedUpgrade;
    }

    public void setSelectedUpgrade(Upgrade selectedUpgrade) {
        this.selectedUpgrade = selectedUpgrade;
    }

    public Address getSelectedAddress() {
        return selectedAddress;
    }

    public AddressMeta getAddressMeta() {
        return addressMeta;
    }

    public List<Store> getPickUpLocations() {
        return pickUpLocations;
    }

    public Store getSelectedPickUpLocation() {
        return selectedPickUpLocation;
    }

    public List<ShippingMethod> getShippingMethods() {
        return shippingMethods;
    }

    public ShippingMethod getSelectedShippingMethod() {
        return selectedShippingMethod;
    }

    public void setSelectedShippingMethod(ShippingMethod selectedShippingMethod) {
        this.selectedShippingMethod = selectedShippingMethod;
    }

    public void setSelectedAddress(Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public void setSelectedPickUpLocation(Store selectedPickUpLocation) {
        this.selectedPickUpLocation = selectedPickUpLocation;
    }

    public List<Promotion> getPromotions() {
        return promotions;
    }

    public Promotion getSelectedPromotion() {
        return selectedPromotion;
    }

    public void setSelectedPromotion(Promotion selectedPromotion) {
        this.selectedPromotion = selectedPromotion;
    }

    public List<ShoppingCartItem> getShoppingCartItems() {
        return shoppingCartItems;
    }

    /**
     * This replaces the list reference. Anyone still holding the old list no longer sees the cart.
     */
    public void setShoppingCartItems(List<ShoppingCartItem> shoppingCartItems) {
        this.shoppingCartItems = shoppingCartItems;
    }

    public void setPaymentCompleted(boolean paymentCompleted) {
        this.paymentCompleted = paymentCompleted;
    }

    public List<CreditCard> getCreditCards() { return creditCards; }

    public List<DeliveryCountry> getPhoneCountries() { return phoneCountries; }

    public Map<String, DeliveryCountry> getPhoneCountryMap() { return phoneCountryMap; }

    public GetCustomerResponse getGetCustomerResponse() {
        return getCustomerResponse;
    }

    public void setGetCustomerResponse(GetCustomerResponse getCustomerResponse) {
        this.getCustomerResponse = getCustomerResponse;
    }

    public CreditCard getSelectedCreditCard() { return selectedCreditCard; }

    public void setSelectedCreditCard(CreditCard selectedCreditCard) {
        this.selectedCreditCard = selectedCreditCard;
    }

    public boolean isCashOnPickup() { return cashOnPickup; }

    public void setCashOnPickup(boolean cashOnPickup) { this.cashOnPickup = cashOnPickup; }

    public boolean isPickUpInStore() { return pickUpInStore; }

    public void setPickUpInStore(boolean pickUpInStore) { this.pickUpInStore = pickUpInStore; }

    public ImageView getBtnClose() { return ivClose; }

    public ImageView getBtnBack() { return ivBack; }

    public Button getBtnNext() { return btnNext; }

    public TextView getTxtPrice() { return txtPrice; }

    public ConstraintLayout getBottomPanel() { return frmBottom; }

    public FrameLayout getUploadProgressPanel() { return frmUploadProgress; }

    public TextView getTxtTitle() { return txtTitle; }

    public void setTxtTitle(TextView txtTitle) { this.txtTitle = txtTitle; }

    public ConstraintLayout getProgressBarPanel() { return frmProgressBar; }

    public String getVoucher() { return voucher; }

    public void setVoucher(String voucher) { this.voucher = voucher; }

    public int getPaidOrderId() { return paidOrderId; }

    public void setPaidOrderId(int paidOrderId) { this.paidOrderId = paidOrderId; }

    public String getOrderTime() { return orderTime; }

    public void setOrderTime(String orderTime) { this.orderTime = orderTime; }

    public String getAction() { return action; }

    public void setAction(String action) { this.action = action; }

    public String getKarnaClientToken() { return karnaClientToken; }

    public void setKarnaClientToken(String karnaClientToken) { this.karnaClientToken = karnaClientToken; }

    public String getStripeKey() { return stripeKey; }

    public void setStripeKey(String stripeKey) { this.stripeKey = stripeKey; }

    public boolean isNeedToFetchPrices() {
        return needToFetchPrices;
    }

    public void setNeedToFetchPrices(boolean needToFetchPrices) {
        this.needToFetchPrices = needToFetchPrices;
    }

    public boolean isCartItemsVerified() {
        return cartItemsVerified;
    }

    public void setCartItemsVerified(boolean cartItemsVerified) {
        this.cartItemsVerified = cartItemsVerified;
    }
}
