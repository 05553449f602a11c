package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.fragment.PaymentMethodFragment;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.AddressMeta;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalAddOn;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalAddress;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalRequestItem;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.ShippingMethod;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.ixritra.aibooks.dialog.ChangedToDefaultCoverDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.products.item.Upgrades;
import ai.ixritra.aibooks.products.item.UpsellProduct;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.text.TextRenderer;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checkout screen state: cart items, delivery addresses, pick-up stores, shipping methods,
 * upsells, upgrades and order totals. All of it survives recreation through onSaveInstanceState
 * and restoreState.
 */
public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG;

    private Address selectedAddress;
    private Store selectedPickUpLocation;
    private ShippingMethod selectedShippingMethod;
    private Upgrade selectedUpgrade;
    private UpsellProduct selectedUpsell;
    private Upgrades upgrades;
    private AddressMeta addressMeta;

    private List<Address> addresses = new ArrayList<>();
    private List<Store> pickUpLocations = new ArrayList<>();
    private List<ShippingMethod> shippingMethods = new ArrayList<>();

    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    private List<UpsellProduct> upsells = new ArrayList<>();

    private GetCustomerResponse getCustomerResponse;

    private boolean paymentCompleted = false;

    private List<DeliveryCountry> phoneCountries = new ArrayList<>();
    private Map<String, DeliveryCountry> phoneCountryMap = new HashMap<>();

    private int cartMode = 0;
    private boolean cashOnPickup = false;
    private boolean pickUpInStore  = false;
    private int paidOrderId;

    private double cartSubTotal = 0;
    private double shippingCost = 0;
    private double discount = 0;
    private double grandTotal = 0;
    private double tax = 0;
    private String voucher = "";
    private String orderTime = "";

    private boolean cartItemsVerified = false;
    private String action = "ACTION_SHOW_CART";

    String validRefCode;

    /**
     * Saves state per user, keyed by email: the current order id goes in shared preferences and
     * the cart goes as JSON in the app files dir. An empty cart deletes the file instead of
     * writing an empty list. With no signed-in user nothing is written or deleted. I/O errors are
     * printed and not rethrown.
     */
    public void saveCartState(){
        Log.i(TAG, "saveCartState+");
        try {
            User user = OpenCartManager.getCurrentUser(CheckoutActivity.this);
            if (user != null){

                String email = user.getEmail();
                int orderId = getStoryApplication().getOrderId();
                Log.i(TAG, "saveCartState: orderId = " + orderId);
                SharedPreferences preferences =   getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                preferences.edit().putInt(email + "_current_order_id", orderId).apply();

                File saveDir = getFilesDir();
                File cartItemsFile = new File(saveDir, email + "_cart.json");
                Log.i(TAG, "saveCartState: cartJSON file path = " + cartItemsFile.getAbsolutePath());
                Log.i(TAG, "saveCartState: shoppingCartItems.size = " + getShoppingCartItems().size());
                Log.i(TAG, "saveCartState: paymentCompleted = " + paymentCompleted);
                // A completed payment deletes the saved cart even if items remain, so no cart file
                // is left for this user.
                if (paymentCompleted){
                    cartItemsFile.delete();
                }else{
                    if (getShoppingCartItems().isEmpty()){
                        cartItemsFile.delete();
                    }else{
                        Gson gson = new Gson();
                        String cartJSON = gson.toJson(getShoppingCartItems());
                        FileOutputStream fileOutputStream = new FileOutputStream(cartItemsFile);
                        fileOutputStream.write(cartJSON.getBytes());
                        fileOutputStream.close();
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult: resultCode = " + resultCode);
        // Request 1012 always returns to LaunchPhotocardActivity, whatever the result code.
        // CLEAR_TOP with SINGLE_TOP reuses a running instance and closes the activities above it.
        // The result is still passed on below.
        if (requestCode == 1012){
            Intent intent = new Intent(this, LaunchPhotocardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // The result reaches the payment fragment only when it is attached under this tag and
        // visible; otherwise it is dropped.
        PaymentMethodFragment paymentMethodFragment = (PaymentMethodFragment) getSupportFragmentManager().findFragmentByTag("PaymentMethodFragment");
        if (paymentMethodFragment != null){
            if (paymentMethodFragment.isVisible()){
                paymentMethodFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the cart-total request from non-upsell items only. Upsell items reach the request
     * only as add-ons of the base item with the same book id. An empty cart gives an empty list.
     */
    public List<CartTotalRequestItem> getCartTotalRequestItems(){
        Log.i(TAG, "getCartTotalRequestItems+");
        List<CartTotalRequestItem> cartTotalRequestItems = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem: getShoppingCartItems()) {
            Log.i(TAG, "getCartTotalRequestItems: shoppingCartItem isUpsell = " + shoppingCartItem.isUpsell());
            if (!shoppingCartItem.isUpsell()){
                CartTotalRequestItem cartTotalRequestItem = new CartTotalRequestItem();
                cartTotalRequestItem.setId(shoppingCartItem.getOcCartItem().getId());
                cartTotalRequestItem.setAmount(shoppingCartItem.getAmount());
                cartTotalRequestItem.setOption(shoppingCartItem.getOption());
                Log.i(TAG, "getCartTotalRequestItems: cartItem id = " + cartTotalRequestItem.getId());
                Log.i(TAG, "getCartTotalRequestItems: pickUpInStore = " + isPickUpInStore());

                // For pick-up the quantity sits on the item itself. For delivery it sits on one
                // address entry, which needs selectedAddress to be set.
                if (isPickUpInStore()){
                    cartTotalRequestItem.setQuantity(shoppingCartItem.getQuantity());
                }else{
                    CartTotalAddress cartTotalAddress = new CartTotalAddress();
                    cartTotalAddress.setId(selectedAddress.getId());
                    cartTotalAddress.setQuantity(shoppingCartItem.getQuantity());

                    List<CartTotalAddOn> addons = new ArrayList<>();
                    int addOnId = shoppingCartItem.getUpsellId();
                    Log.i(TAG, "getCartTotalRequestItems: addOnId = " + addOnId);
                    // Add-ons are set only for a positive upsell id; otherwise the address carries
                    // no add-on list. Pick-up items never carry add-ons.
                    if (addOnId > 0){
                        for (ShoppingCartItem shoppingCartItem2: getShoppingCartItems()) {
                            // Every upsell item with this book id becomes an add-on, and each one
                            // gets the base item's upsell id as its product id, not an id of its
                            // own. Example: book "B1" with upsell id 7 and two upsell items for
                            // "B1" gives two add-ons, both with product id 7. The base item's book
                            // id must not be null.
                            if (shoppingCartItem2.isUpsell() && shoppingCartItem.getBookId().equals(shoppingCartItem2.getBookId())){
                                CartTotalAddOn addon = new CartTotalAddOn();
                                addon.setAmount(shoppingCartItem2.getAmount());
                                addon.setQuantity(shoppingCartItem2.getQuantity());
                                addon.setProductId(addOnId);
                                addons.add(addon);
                            }
                        }
                        cartTotalAddress.setAddOns(addons);
                    }
                    List<CartTotalAddress> cartTotalAddresses = new ArrayList<>();
                    cartTotalAddresses.add(cartTotalAddress);
                    cartTotalRequestItem.setAddresses(cartTotalAddresses);
                }
                cartTotalRequestItems.add(cartTotalRequestItem);
            }
        }
        return cartTotalRequestItems;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks unfinished uploads as paused before serialising, so the saved cart items carry the
        // paused state.
        setPausedUploadState();
        Gson gson = new Gson();
        String customerJSON = gson.toJson(getCustomerResponse);
        String phoneCountriesJSON = gson.toJson(phoneCountries);
        String addressesJSON = gson.toJson(addresses);
        String shoppingCartJSON = gson.toJson(shoppingCartItems);
        String pickUpLocationsJSON = gson.toJson(pickUpLocations);
        String upsellsJSON = gson.toJson(upsells);
        String shippingJSON = gson.toJson(shippingMethods);
        String selectedAddressJSON = gson.toJson(selectedAddress);
        String selectedStoreJSON = gson.toJson(selectedPickUpLocation);
        String selectedShippingJSON = gson.toJson(selectedShippingMethod);
        String selectedAddressMetaJSON = gson.toJson(addressMeta);
        String selectedUpsellJSON = gson.toJson(selectedUpsell);
        String selectedUpgradeJSON = gson.toJson(selectedUpgrade);
        String upgradesJSON = gson.toJson(upgrades);

        outState.putString("customer", customerJSON);
        outState.putString("phoneCountries", phoneCountriesJSON);
        outState.putString("addresses", addressesJSON);
        outState.putString("shoppingCartItems", shoppingCartJSON);
        outState.putString("pickUpLocations", pickUpLocationsJSON);
        outState.putString("upsells", upsellsJSON);
        outState.putString("shippingMethods", shippingJSON);
        outState.putString("selectedAddress", selectedAddressJSON);
        outState.putString("selectedPickUpLocation", selectedStoreJSON);
        outState.putString("selectedShippingMethod", selectedShippingJSON);
        outState.putString("addressMeta", selectedAddressMetaJSON);
        outState.putString("selectedUpsell", selectedUpsellJSON);
        outState.putString("selectedUpgrade", selectedUpgradeJSON);
        outState.putString("upgrades", upgradesJSON);

        outState.putString("action", action);
        outState.putInt("cartMode", cartMode);
        outState.putBoolean("cashOnPickup", cashOnPickup);
        outState.putBoolean("pickUpInStore", pickUpInStore);
        outState.putBoolean("paymentCompleted", paymentCompleted);
        outState.putBoolean("cartItemsVerified", cartItemsVerified);
        outState.putInt("paidOrderId", paidOrderId);
        outState.putDouble("cartSubTotal", cartSubTotal);
        outState.putDouble("shippingCost", shippingCost);
        outState.putDouble("tax", tax);
        outState.putDouble("discount", discount);
        outState.putDouble("grandTotal", grandTotal);
        outState.putString("voucher", voucher);
        outState.putString("orderTime", orderTime);

    }

    /**
     * Reverses onSaveInstanceState. Bundle.getString returns null for a missing key and Gson turns
     * a null string into null, so any list or selection can come back null.
     */
    private void restoreState(Bundle bundle){
        Log.i(TAG, "restoreState:");
        // Static product data is empty after a process restart, so it is refilled from the cache
        // first.
        if (ProductUtils.getProductMap().isEmpty()){
            ProductUtils.loadProductsFromCache(this);
        }
        action = bundle.getString("action");
        cartMode = bundle.getInt("cartMode");
        cashOnPickup = bundle.getBoolean("cashOnPickup");
        pickUpInStore = bundle.getBoolean("pickUpInStore");
        paymentCompleted = bundle.getBoolean("paymentCompleted");
        cartItemsVerified = bundle.getBoolean("cartItemsVerified");
        paidOrderId = bundle.getInt("paidOrderId");

        cartSubTotal = bundle.getDouble("cartSubTotal");
        shippingCost = bundle.getDouble("shippingCost");
        tax = bundle.getDouble("tax");
        discount = bundle.getDouble("discount");
        grandTotal = bundle.getDouble("grandTotal");
        voucher = bundle.getString("voucher");
        orderTime = bundle.getString("orderTime");

        Gson gson = new Gson();

        String customerJSON = bundle.getString("customer");
        String phoneCountriesJSON = bundle.getString("phoneCountries");
        String addressesJSON = bundle.getString("addresses");
        String shoppingCartJSON = bundle.getString("shoppingCartItems");
        String pickUpLocationsJSON = bundle.getString("pickUpLocations");
        String upsellsJSON = bundle.getString("upsells");
        String shippingJSON = bundle.getString("shippingMethods");
        String selectedAddressJSON = bundle.getString("selectedAddress");
        String selectedStoreJSON = bundle.getString("selectedPickUpLocation");
        String selectedShippingJSON = bundle.getString("selectedShippingMethod");
        String selectedAddressMetaJSON = bundle.getString("addressMeta");
        String selectedUpsellJSON = bundle.getString("selectedUpsell");
        String selectedUpgradeJSON = bundle.getString("selectedUpgrade");
        String upgradesJSON = bundle.getString("upgrades");


        getCustomerResponse = gson.fromJson(customerJSON, GetCustomerResponse.class);

        addresses = gson.fromJson(addressesJSON, new TypeToken<List<Address>>(){}.getType());
        phoneCountries = gson.fromJson(phoneCountriesJSON, new TypeToken<List<DeliveryCountry>>(){}.getType());
        shoppingCartItems = gson.fromJson(shoppingCartJSON, new TypeToken<List<ShoppingCartItem>>(){}.getType());


        pickUpLocations = gson.fromJson(pickUpLocationsJSON, new TypeToken<List<Store>>(){}.getType());
        upsells = gson.fromJson(upsellsJSON, new TypeToken<List<UpsellProduct>>(){}.getType());
        shippingMethods = gson.fromJson(shippingJSON, new TypeToken<List<ShippingMethod>>(){}.getType());
        selectedAddress = gson.fromJson(selectedAddressJSON, Address.class);
        selectedPickUpLocation = gson.fromJson(selectedStoreJSON,  Store.class);
        selectedShippingMethod = gson.fromJson(selectedShippingJSON, ShippingMethod.class);
        addressMeta = gson.fromJson(selectedAddressMetaJSON, AddressMeta.class);
        selectedUpsell = gson.fromJson(selectedUpsellJSON, UpsellProduct.class);
        selectedUpgrade = gson.fromJson(selectedUpgradeJSON, Upgrade.class);
        upgrades = gson.fromJson(upgradesJSON, Upgrades.class);


        Log.i(TAG, "restoreState: selectedAddress = " + selectedAddress);
        Log.i(TAG, "restoreState: selectedPickUpLocation = " + selectedPickUpLocation);

        // Rebuilds the phone-code lookup from the restored list. Entries are added to the existing
        // map, and a repeated phone code keeps the last country.
        if (phoneCountries != null){
            for (DeliveryCountry deliveryCountry: phoneCountries) {
                phoneCountryMap.put(deliveryCountry.getPhoneCode(), deliveryCountry);
            }
        }
        // Hands the restored cart list to the application object.
        getStoryApplication().setShoppingCartItems(shoppingCartItems);
    }

    /**
     * Does nothing for a null or empty cart. Any Throwable hides the progress dialog and is
     * printed, so it never leaves this method.
     */
    private void checkAndUpdateBookCover(){
        try{
            Log.i(TAG, "checkAndUpdateBookCover: +");
            if (shoppingCartItems != null){
                if (shoppingCartItems.size() > 0){
                    Log.i(TAG, "checkAndUpdateBookCover: shoppingCartItems.size(): " + shoppingCartItems.size());
                    showProgressDialog();
                    // reset the counter before validating the covers of all items
                    TemplateUtil.setNumOfInvalidCover(0);

                    for (ShoppingCartItem shoppingCartItem: shoppingCartItems) {
                        TemplateUtil.validateIxritraCover(this, shoppingCartItem.getPrintProject());
                    }
                    hideProgressDialog();
                    // TemplateUtil counts invalid covers across the loop, so the dialog appears
                    // once for the whole cart, not once per item.
                    if (TemplateUtil.getNumOfInvalidCover() > 0){
                        new ChangedToDefaultCoverDialog(CheckoutActivity.this).show();
                    }
                }
            }
        }catch(Throwable t){
            hideProgressDialog();
            t.printStackTrace();
        }
    }

    public String getValidRefCode() {
        return validRefCode;
    }

    public void setValidRefCode(String validRefCode) {
        this.validRefCode = validRefCode;
    }

    public void showPaymentFailedDialog(){
        Log.i(TAG, "showPaymentFailedDialog:");
        new AiBooksSimpleAlertDialog(
                this,
                getString(R.string.txt_payment_failed),
                getString(R.string.txt_payment_failed_message),
                getString(R.string.txt_big_ok),
                new AiBooksSimpleAlertDialog.DialogListener() {
                    @Override
                    public void onOkClicked() {
                        Log.i(TAG, "onOkClicked: ");
                    }
                }
        ).show();
    }

    private void setPausedUploadState(){
        // Needs shoppingCartItems to be non-null.
        Log.i(TAG, "setPausedUploadState: shoppingCartItems.size = " + shoppingCartItems.size());
        for (ShoppingCartItem cartItem : shoppingCartItems) {
            Log.i(TAG, "setPausedUploadState: cartItem state = " + cartItem.getState());
            // Only completed uploads and reorder items keep their state. Every other item becomes
            // UPLOAD_PAUSED with its layout flag cleared, so its layout counts as not uploaded.
            if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED &&
                    cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM){
                cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                cartItem.setLayOutUploaded(false);
            }
        }
    }

    /**
     * Renders each text element of the page list to a PNG sized from the product's print
     * dimensions. It then stores the path on the page record and registers the file for upload on
     * the cart item. Errors are printed, never thrown.
     */
    private void prepareTextElements(List<CollectionMediaDescriptorDatabase.Page> textElementList, ShoppingCartItem shoppingCartItem, int ixriTraIndex){
        try{
            Log.i(TAG, "prepareTextElements: +");
            PrintProject printProject = shoppingCartItem.getPrintProject();

            // Example: a 210 mm wide product at 300 dpi gives round(210 × 300 / 25.4) =
            // round(2480.3) = 2480 px.
            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            // product size in millimetres converted to pixels (25.4 mm per inch)
            double targetWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * (float)dpi / 25.4F);
            double targetHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * (float)dpi / 25.4F);

            File cacheDir = getExternalFilesDir(null);
            File cacheInnerDir = new File(cacheDir, shoppingCartItem.getBookId());
            File subFolder = new File(cacheInnerDir, ".nomedia");
            // mkdirs returns false when the folder already exists. The result is only logged, and
            // rendering goes on either way.
            boolean mkdirsResult = subFolder.mkdirs();
            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + mkdirsResult);
            for (int i = 0; i < textElementList.size(); i++) {
                // Each element has its own catch, so a failing element is skipped and the rest are
                // still rendered.
                try {
                    String textContent = textElementList.get(i).getText();

                    // The name joins ixriTraIndex and the element index, so the same element
                    // always maps to the same file in this book's folder.
                    File fileTextPath = new File(subFolder, "text_" + ixriTraIndex + "_" + i + ".png");
                    String fileTextPathStr = fileTextPath.getAbsolutePath();

                    // The layout rect edges are multiplied by the page size in pixels, so they are
                    // page fractions. Left 0.1 and right 0.6 on a 2480 px page give (int)(2480 ×
                    // 0.5) = 1240 px.
                    int width = (int) (targetWidth * (textElementList.get(i).getLayoutRect().getRight() - textElementList.get(i).getLayoutRect().getLeft()));
                    int height = (int) (targetHeight * (textElementList.get(i).getLayoutRect().getBottom() - textElementList.get(i).getLayoutRect().getTop()));

                    Typeface typeFace;
                    // If the ixritra or its typeface cannot be loaded, null is passed to the
                    // renderer and rendering goes on.
                    try {
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                        typeFace = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                    } catch(Throwable t){
                        t.printStackTrace();
                        typeFace = null;
                    }

                    float fontSize = 0;
                    int textColor = textElementList.get(i).getTextColor();
                    Log.i(TAG, "prepareTextElements: fileTextPath: " + fileTextPathStr +
                            ", width: " + width + ", height: " + height +
                            ", typeface: " + typeFace +
                            ", fontSize: " + fontSize +
                            ", textColor: " + textColor
                    );

                    TextRenderer.getInstance().render(
                            textContent,
                            fileTextPathStr,
                            Layout.Alignment.ALIGN_CENTER,
                            width,
                            height,
                            0,
                            typeFace,
                            fontSize,
                            textColor,
                            0.9F);

                    textElementList.get(i).setFilePath(fileTextPathStr);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, textElementList.get(i));

                    // Upload entries are keyed by file name, so running this again for the same
                    // book adds no second file info or path, and the MD5 from the first run is
                    // kept.
                    UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileTextPath.getName());
                    if (uploadInfo == null){
                        uploadInfo = new UploadInfo();
                        uploadInfo.setFile(fileTextPath);
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setName(fileTextPath.getName());
                        fileInfo.setMd5(fileToMD5(fileTextPath.getAbsolutePath()));
                        shoppingCartItem.getFileInfos().add(fileInfo);
                        shoppingCartItem.getFiles().add(fileTextPath.getAbsolutePath());
                        shoppingCartItem.getUploadInfoMap().put(fileTextPath.getName(), uploadInfo);
                    }

                } catch(Throwable t){
                    t.printStackTrace();
                }
            }
            Log.i(TAG, "prepareTextElements: -");
        }catch(Throwable t){
            t.printStackTrace();
        }
    }
}
