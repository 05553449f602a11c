package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.fragment.ShippingMethodsFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartSummaryFragment;
import ai.ixritra.aibooks.checkout.fragment.UploadProgressFragment;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.AddressMeta;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.ShippingMethod;
import ai.ixritra.aibooks.checkout.opencart.request.GetShippingMethodsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.PaymentPostBackRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.response.AddCartProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetShippingMethodsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.PaymentPostBackResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateCartResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.ixritra.aibooks.util.ResourceUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.FacebookEventsUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG = CheckoutActivity.class.getSimpleName();

    private List<ShippingMethod> shippingMethods = new ArrayList<>();

    private Address selectedAddress;
    private ShippingMethod selectedShippingMethod;
    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private boolean cashOnPickup = false;
    private boolean pickUpInStore = false;
    private double cartSubTotal = 0.0;
    private double shippingCost = 0.0;
    private double discount = 0.0;
    private double grandTotal = 0.0;
    private String voucher = "";
    private int paidOrderId;
    private AddressMeta addressMeta;

    private Upgrade selectedUpgrade;

    private String orderTime = "";

    private void upgradeProduct() {

        long upgradeProjectId = getIntent().getLongExtra("project.id", -1);
        Log.i(TAG, "upgradeProduct: projectId = " + upgradeProjectId);

        PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(this, upgradeProjectId);
        if (printProject != null) {

            Product upgradeProduct = ProductUtils.getProductMap().get(selectedUpgrade.getId());
            if (upgradeProduct != null) {
                Log.i(TAG, "upgradeProduct: upgrade product name = " + upgradeProduct.getName());

                PrintProject newProject = printProject.clone();
                newProject.setTitle(upgradeProduct.getName());
                newProject.setProductId(upgradeProduct.getId());
                PrintProjectDatabaseHelper.saveProject(newProject, this);
                Log.i(TAG, "upgradeProduct: newProject id = " + newProject.getId());

                getIntent().putExtra("upgrade.project.id", newProject.getId());

                // Load the upgraded product's thumbnail and save it as the new project's cover
                Glide.with(this).asBitmap().load(ProductUtils.getBaseURL() + upgradeProduct.getThumbnail()).placeholder(ResourceUtils.getResourceId(this, upgradeProduct.getThumbnail())).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Log.i(TAG, "upgradeProduct:onResourceReady: size = " + resource.getWidth() + "x" + resource.getHeight());
                        try {
                            File coverFile = new File(newProject.getCoverFilePath(CheckoutActivity.this));
                            Log.i(TAG, "upgradeProduct:onResourceReady: coverFile = " + coverFile.getAbsolutePath());
                            FileOutputStream out = new FileOutputStream(coverFile);
                            resource.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            Log.i(TAG, "upgradeProduct:onResourceReady: Saved!");

                            ShoppingCartFragment homeFragment = new ShoppingCartFragment();
                            replaceFragment(homeFragment);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public void getShippingMethodsForOrder() {
        Log.i(TAG, "getShippingMethodsForOrder:");

        User user = OpenCartManager.getCurrentUser(this);

        if (user != null) {

            GetShippingMethodsRequest getShippingMethodsRequest = new GetShippingMethodsRequest();
            getShippingMethodsRequest.setKey("YOUR_API_KEY");
            getShippingMethodsRequest.setEnv("prod");
            getShippingMethodsRequest.setOrderId(getStoryApplication().getOrderId());
            getShippingMethodsRequest.setAddressId(selectedAddress.getId());
            getShippingMethodsRequest.setEmail(user.getEmail());
            getShippingMethodsRequest.setLanguage(LocaleUtils.getLanguage());
            showProgressDialog();
            Call<GetShippingMethodsResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().getShippingMethods(getShippingMethodsRequest);
            call.enqueue(new Callback<GetShippingMethodsResponse>() {
                @Override
                public void onResponse(@NonNull Call<GetShippingMethodsResponse> call, @NonNull Response<GetShippingMethodsResponse> response) {
                    Log.i(TAG, "getShippingMethods:onResponse: response = " + response);
                    hideProgressDialog();
                    if (response.isSuccessful()) {

                        GetShippingMethodsResponse getShippingMethodsResponse = response.body();

                        if (getShippingMethodsResponse != null) {

                            shippingMethods.clear();
                            shippingMethods.addAll(getShippingMethodsResponse.getShippingMethods());
                        }

                        Log.i(TAG, "getShippingMethods:onResponse: shippingMethods.size = " + shippingMethods.size());

                        if (shippingMethods.size() > 0) {
                            selectedShippingMethod = shippingMethods.get(0);

                            if (shippingMethods.size() == 1) {
                                ShoppingCartSummaryFragment homeFragment = new ShoppingCartSummaryFragment();
                                replaceFragment(homeFragment);
                            } else {
                                ShippingMethodsFragment homeFragment = new ShippingMethodsFragment();
                                replaceFragment(homeFragment);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<GetShippingMethodsResponse> call, @NonNull Throwable t) {
                    Log.i(TAG, "getShippingMethods:onFailure: " + t.getMessage());
                    hideProgressDialog();
                }
            });
        }
    }

    public void updateCartProducts() {
        Log.i(TAG, "updateCartProducts+");
        for (ShoppingCartItem shoppingCartItem : getShoppingCartItems()) {
            updateCartProduct(shoppingCartItem);
        }
    }

    private void updateCartProduct(final ShoppingCartItem cartItem) {

        Log.i(TAG, "updateCartProduct+");

        UpdateCartProductRequest updateCartProductRequest = new UpdateCartProductRequest();
        updateCartProductRequest.setKey("YOUR_API_KEY");
        updateCartProductRequest.setSku(cartItem.getPrintProject().getProduct().getSku());
        updateCartProductRequest.setBookId(cartItem.getBookId());
        updateCartProductRequest.setOrderId(getStoryApplication().getOrderId());
        updateCartProductRequest.setQuantity(cartItem.getQuantity());
        updateCartProductRequest.setOrderProductId(cartItem.getOcCartItem().getId());
        updateCartProductRequest.setAmount(cartItem.getAmount());

        Log.i(TAG, "updateCartProduct: quantity = "+cartItem.getQuantity()+" amount = "+cartItem.getAmount());

        PrintProject printProject = cartItem.getPrintProject();
        Product product = printProject.getProduct();

        Log.i(TAG, "updateCartProduct: printType = " + product.getPrintType());

        if (ProductUtils.isIxriTra(product)) {

            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
            if (ixriTra != null) {
                int pages = (int) (ixriTra.getNumberOfPages() - 1);
                int minPages = product.getSpecifications().getMin().getPages();
                Log.i(TAG, "updateCartProduct: pages = " + pages + " minPages = " + minPages);

                updateCartProductRequest.setExtraPage(pages - minPages);
            }

        } else {
            updateCartProductRequest.setExtraPage(0);
        }

        if (ProductUtils.isPricesIncludeTax()) {
            updateCartProductRequest.setIncludeTax(0);
        } else {
            updateCartProductRequest.setIncludeTax(1);
        }

        Call<AddCartProductResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().updateCartProduct(updateCartProductRequest);
        call.enqueue(new Callback<AddCartProductResponse>() {
            @Override
            public void onResponse(@NonNull Call<AddCartProductResponse> call, @NonNull Response<AddCartProductResponse> response) {
                Log.i(TAG, "updateCartProduct:onResponse: " + response);
                if (response.isSuccessful()) {
                    checkReferral(getStoryApplication().getOrderId());

                    AddCartProductResponse cartResponse = response.body();
                    if (cartResponse != null) {
                        List<?> results = cartResponse.getResults();
                        Log.i(TAG, "updateCartProduct:onResponse: open cart item count = " + results.size());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AddCartProductResponse> call, @NonNull Throwable t) {
                Log.i(TAG, "updateCartProduct:onFailure: " + t.getMessage());
            }
        });
    }

    private void submitOrder() {
        Log.i(TAG, "submitOrder+");

        User user = OpenCartManager.getCurrentUser(this);

        if (user != null) {

            showProgressDialog();

            UpdateCartRequest updateCartRequest = new UpdateCartRequest();
            updateCartRequest.setKey("YOUR_API_KEY");
            updateCartRequest.setEnv("prod");
            updateCartRequest.setEmail(user.getEmail());
            updateCartRequest.setLanguage(LocaleUtils.getLanguage());

            if (pickUpInStore) {

                if (cashOnPickup) {

                    updateCartRequest.setShipping("cop");
                } else {
                    updateCartRequest.setShipping("pis");
                }

                updateCartRequest.setAddressId(Integer.parseInt(getSelectedPickUpLocation().getStoreId()));
                updateCartRequest.setAddressMeta(addressMeta);

            } else {

                updateCartRequest.setShipping("dth");
                updateCartRequest.setShippingType(selectedShippingMethod.getType());
                updateCartRequest.setAddressId(getSelectedAddress().getId());
            }

            updateCartRequest.setDeviceId(getStoryApplication().getFirebaseDeviceId());
            updateCartRequest.setOrderId(getStoryApplication().getOrderId());
            updateCartRequest.setPaymentCode("cod"); // "cod" - cash on delivery
            updateCartRequest.setVoucher(voucher);
            updateCartRequest.setItems(getCartTotalRequestItems());

            // Referral code
            if (getValidRefCode() != null) {
                updateCartRequest.setReferralCode(getValidRefCode());

                // Add referral code to the voucher
                if (getRefDiscount() > 0) {
                    updateCartRequest.setVoucher(getValidRefCode());
                }
            }

            Market market = getStoryApplication().getMarket();
            if (market != null) {
                updateCartRequest.setMarketId(market.getMarketId());
            }

            Call<UpdateCartResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().finalizeCart(updateCartRequest);
            call.enqueue(new Callback<UpdateCartResponse>() {
                @Override
                public void onResponse(@NonNull Call<UpdateCartResponse> call, @NonNull Response<UpdateCartResponse> response) {
                    Log.i(TAG, "updateCart:onResponse: " + response);
                    if (response.isSuccessful()) {

                        callPaymentPostBack();

                    } else {
                        hideProgressDialog();

                        if (response.code() == 400) {
                            checkOrderPaidStatus(response);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<UpdateCartResponse> call, @NonNull Throwable t) {
                    Log.i(TAG, "updateCart:onFailure: " + t.getMessage());

                    hideProgressDialog();
                }
            });
        }
    }

    private void checkOrderPaidStatus(Response<UpdateCartResponse> response) {
        Log.i(TAG, "checkOrderPaidStatus+");

        // The error body reports an order id and whether it is already paid;
        // if it is the current order and paid, treat the payment as completed.
        try {
            ResponseBody errorResponse = response.errorBody();
            if (errorResponse != null) {
                JSONObject jsonObject = new JSONObject(errorResponse.string());

                int relatedOrderId = jsonObject.getInt("orderId");
                boolean isPaid = jsonObject.getBoolean("paid");
                Log.i(TAG, "checkOrderPaidStatus orderId = "+relatedOrderId+" paid = "+isPaid);

                if (relatedOrderId == getStoryApplication().getOrderId() && isPaid) {

                    onPaymentCompleted();
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    private void onPaymentCompleted() {
        Log.i(TAG, "onPaymentCompleted+");

        updateOrderStatus();

        paidOrderId = getStoryApplication().getOrderId();
        getStoryApplication().setOrderId(0);

        // Payment completed!
        setPaymentCompleted(true);

        // Save current shopping cart
        saveCartState();

        replaceFragmentAllowStateLoss(new UploadProgressFragment());

        FacebookEventsUtils.logPurchaseEvent(this, shoppingCartItems);
        AppsFlyerUtilsV2.trackPurchaseEvent(this, String.valueOf(paidOrderId), shoppingCartItems, grandTotal);
        UserDataAnalyticsUtilsV2.logPurchaseEvent(String.valueOf(paidOrderId), shoppingCartItems, shippingCost, grandTotal, voucher);
    }

    public void updateOrderStatus() {
        Log.i(TAG, "updateOrderStatus+");
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            PrintProject printProject = shoppingCartItem.getPrintProject();

            // Update order status
            printProject.setState(PrintProject.State.PAID);
            PrintProjectDatabaseHelper.updateProject(printProject, this);
        }
    }

    private void callPaymentPostBack() {
        Log.i(TAG, "callPaymentPostBack+");
        PaymentPostBackRequest paymentPostBackRequest = new PaymentPostBackRequest();
        paymentPostBackRequest.setKey("YOUR_API_KEY");
        paymentPostBackRequest.setEnv("prod");
        paymentPostBackRequest.setOrderId(getStoryApplication().getOrderId());
        paymentPostBackRequest.setPaymentCode("cod"); // "cod" - cash on delivery
        paymentPostBackRequest.setSuccess(true);

        Call<PaymentPostBackResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().paymentPostBack(paymentPostBackRequest);
        call.enqueue(new Callback<PaymentPostBackResponse>() {
            @Override
            public void onResponse(@NonNull Call<PaymentPostBackResponse> call, @NonNull Response<PaymentPostBackResponse> response) {
                Log.i(TAG, "paymentPostBack:onResponse: " + response);

                hideProgressDialog();

                if (response.isSuccessful()) {
                    PaymentPostBackResponse paymentPostBackResponse = response.body();
                    if (paymentPostBackResponse != null) {

                        orderTime = paymentPostBackResponse.getDate();
                        Log.i(TAG, "paymentPostBack:onResponse: orderTime = "+orderTime);

                        // Track total order value
                        GPSManager gpsManager = GPSManager.getInstance();
                        gpsManager.appendLogLine("paymentPostBack", "method", "COD");
                        gpsManager.appendLogLine("paymentPostBack", "subtotal", String.valueOf(cartSubTotal));
                        gpsManager.appendLogLine("paymentPostBack", "shipping", String.valueOf(shippingCost));
                        gpsManager.appendLogLine("paymentPostBack", "discount", String.valueOf(discount));
                        gpsManager.appendLogLine("paymentPostBack", "voucher", String.valueOf(voucher));
                        gpsManager.appendLogLine("paymentPostBack", "total", String.valueOf(grandTotal));
                        gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()), gpsManager.getLog());
                        gpsManager.resetLog();

                        onPaymentCompleted();
                    }

                }
            }

            @Override
            public void onFailure(@NonNull Call<PaymentPostBackResponse> call, @NonNull Throwable t) {
                Log.i(TAG, "paymentPostBack:onError: " + t.getMessage());
                hideProgressDialog();
            }
        });

    }

}
