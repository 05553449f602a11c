package ai.ixritra.aibooks.screen;
import ai.ixritra.aibooks.checkout.UploadActivity;
import ai.ixritra.aibooks.checkout.dialog.FailedUploadDialog;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.GetCartProductResult;
import ai.ixritra.aibooks.checkout.opencart.item.OrderListOrder;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetOrderListRequest;
import ai.ixritra.aibooks.checkout.opencart.request.ListProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartProductsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetOrderListResponse;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launch screen logic: restores the server-backed cart, recovers projects stuck in the cart state,
 * offers upload of paid orders not yet sent, shows the rating prompt and refreshes the product
 * list.
 */
public class LaunchPhotocardActivity extends AppCompatActivity implements
        View.OnClickListener {

    private static final String TAG = LaunchPhotocardActivity.class.getSimpleName();
    private static final String API_KEY = "YOUR_API_KEY";
    public ProgressDialog mProgressDialog;
    private SharedPreferences preferences;

    /**
     * Restores the shopping cart for the signed-in user from the local cart file, checked against
     * the server's view of the stored order. When the flag is set it then looks for paid orders
     * still to be sent.
     */
    private void checkAndRestoreTheCart(boolean isCheckForIncompleteOrders) {
        Log.i(TAG, "checkAndRestoreTheCart+");
        User user = OpenCartManager.getCurrentUser(LaunchPhotocardActivity.this);
        Log.i(TAG, "checkAndRestoreTheCart: currentUser = " + user);

        // With no signed-in user, both the cart restore and the incomplete-order check are
        // skipped.
        if (user == null) {
            hideProgressDialog();
            checkLastProject();
            return;
        }

        File myContextCacheDir = getFilesDir();
        // The file name starts with the user's email, so each account has its own cart file. The
        // order id key in the preferences below is built the same way.
        final File cartJSONFile = new File(myContextCacheDir, user.getEmail() + "_cart.json");
        Log.i(TAG, "checkAndRestoreTheCart cart JSON exists = " + cartJSONFile.exists());

        // This is the package-named preferences file, separate from the default preferences used
        // by the rating prompt.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int order_id = preferences.getInt(user.getEmail() + "_current_order_id", 0);
        Log.i(TAG, "checkAndRestoreTheCart: currentOrderId = " + order_id);

        // The server is asked only when a stored order id (0 means none) and this user's cart file
        // both exist. Otherwise only local recovery runs.
        if (order_id > 0 && cartJSONFile.exists()) {
            //check if an order is completed with the server
            showProgressDialog();
            // The in-memory cart is emptied before the request. It is refilled only when the
            // server shows neither an expired book nor a placed order.
            clearShoppingCart();
            GetCartProductsRequest request = new GetCartProductsRequest();
            request.setEmail(user.getEmail());
            request.setKey(API_KEY);
            request.setEnv("prod");
            request.setOrderId(order_id);
            OpenCartManagerV2.getInstance().getOpenCartInterface().getCartProducts(request).enqueue(new Callback<GetCartProductsResponse>() {
                @Override
                public void onResponse(Call<GetCartProductsResponse> call, Response<GetCartProductsResponse> response) {
                    Log.i(TAG, "checkAndRestoreTheCart: onResponse: " + response);
                    // The follow-up step is chosen before the response is checked. On an
                    // unsuccessful HTTP status it still runs, and the cart cleared above stays
                    // empty.
                    if (isCheckForIncompleteOrders) {
                        checkForIncompleteOrders();
                    } else {
                        hideProgressDialog();
                    }
                    if (response.isSuccessful()) {
                        List<GetCartProductResult> results = response.body().getResults();
                        Log.i(TAG, "checkAndRestoreTheCart: results.size = " + results.size());
                        List<String> cartItemIds = new ArrayList<>();
                        boolean bookExpired = false;
                        boolean isOrderPlaced = false;
                        for (GetCartProductResult productResult :
                                results) {
                            Log.i(TAG, "checkAndRestoreTheCart: " +
                                    " bookId = " + productResult.getBookId() +
                                    " bookStatus = " + productResult.getBookStatus() +
                                    " bookCode = " + productResult.getBookCode() +
                                    " orderStatus = " + productResult.getOrderStatusId());
                            cartItemIds.add(productResult.getId());
                            // Any single result with a book code from 100 up to 799 marks the
                            // whole cart expired; 100 and 799 count, 99 and 800 do not.
                            if (productResult.getBookCode() >= 100 && productResult.getBookCode() < 800) {
                                bookExpired = true;
                            }
                            // An order status id above 1 on any one result is taken to mean the
                            // whole order has been placed.
                            if (productResult.getOrderStatusId() > 1) {
                                isOrderPlaced = true;
                            }
                        }
                        Log.i(TAG, "checkAndRestoreTheCart: cartExpired " + bookExpired);
                        Log.i(TAG, "checkAndRestoreTheCart: orderPaid " + isOrderPlaced);
                        Log.i(TAG, "checkAndRestoreTheCart: cartItemIds " + cartItemIds);

                        // Deleting the cart file means a later call with the same stored order id
                        // skips the server check.
                        if (isOrderPlaced) {    // set projects to PAID
                            try {
                                Gson gson = new Gson();
                                ShoppingCartItem[] shoppingCartItems = gson.fromJson(new FileReader(cartJSONFile), ShoppingCartItem[].class);
                                if (shoppingCartItems != null) {
                                    for (ShoppingCartItem cartItem :
                                            shoppingCartItems) {
                                        PrintProject printProject = cartItem.getPrintProject();
                                        printProject.setState(PrintProject.State.PAID);
                                        PrintProjectDatabaseHelper.updateProject(printProject, LaunchPhotocardActivity.this);
                                    }
                                }
                                cartJSONFile.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (bookExpired) {  // set projects to SAVED
                            try {
                                Gson gson = new Gson();
                                ShoppingCartItem[] shoppingCartItems = gson.fromJson(new FileReader(cartJSONFile), ShoppingCartItem[].class);
                                if (shoppingCartItems != null) {
                                    for (ShoppingCartItem cartItem :
                                            shoppingCartItems) {
                                        PrintProject printProject = cartItem.getPrintProject();
                                        printProject.setState(PrintProject.State.SAVED);
                                        PrintProjectDatabaseHelper.updateProject(printProject, LaunchPhotocardActivity.this);
                                    }
                                }
                                cartJSONFile.delete();
                                updateRecentProjectCount();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (!bookExpired && !isOrderPlaced) {
                            // load Shopping cart details
                            try {
                                Gson gson = new Gson();
                                ShoppingCartItem[] shoppingCartItems = gson.fromJson(new FileReader(cartJSONFile), ShoppingCartItem[].class);
                                if (shoppingCartItems != null) {
                                    Log.i(TAG, "checkAndRestoreTheCart: shoppingCartItems.length = " + shoppingCartItems.length);
                                    Log.i(TAG, "checkAndRestoreTheCart: cartItemIds.size = " + cartItemIds.size());
                                    // Items are restored, and the order id is set, only when the
                                    // file and the server list the same number of items. On a
                                    // mismatch the cart stays empty with order id 0.
                                    if (shoppingCartItems.length == cartItemIds.size()) {
                                        StoryApplication myApp = getStoryApplication();
                                        myApp.setOrderId(order_id);
                                        for (ShoppingCartItem cartItem :
                                                shoppingCartItems) {
                                            Log.i(TAG, "checkAndRestoreTheCart: cartItem state = " + cartItem.getState() + " id = " + cartItem.getOcCartItem().getId());
                                            // Items that finished uploading or are reorders keep
                                            // their state. Every other item resumes as paused with
                                            // its layout marked not uploaded.
                                            if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED && cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM) {
                                                cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                                                cartItem.setLayOutUploaded(false);
                                            }
                                            // Only items whose cart id the server still lists are
                                            // put back in the cart.
                                            if (cartItemIds.contains(cartItem.getOcCartItem().getId())) {
                                                myApp.getShoppingCartItems().add(cartItem);
                                            }
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "checkAndRestoreTheCart: shoppingCartItems NULL");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateCartIcon();
                        }

                        // This runs after the cart is refilled, so projects that were put back in
                        // the cart are not reset to SAVED.
                        restoreCrashedProjects();

                    }
                }

                @Override
                public void onFailure(Call<GetCartProductsResponse> call, Throwable t) {
                    // On a failed cart request only the dialog is hidden. No incomplete-order or
                    // last-project check follows.
                    Log.i(TAG, "checkAndRestoreTheCart: onFailure: error = " + t.getMessage());
                    hideProgressDialog();
                }
            });
        } else {
            // Restore the local crashed projects that are in ADDED_TO_CART_STATE
            restoreCrashedProjects();
            // The dialog is shown again because the incomplete-order check runs asynchronously and
            // hides it when done.
            if (isCheckForIncompleteOrders) {
                showProgressDialog();
                checkForIncompleteOrders();
            } else {
                hideProgressDialog();
            }
        }
    }

    /**
     * Mark locally saved projects that are in ADDED_TO_CART_STATE
     * but not in the cart as SAVED.
     */
    private void restoreCrashedProjects() {
        Log.i(TAG, "restoreCrashedProjects+");
        List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
        List<PrintProject> shoppingCartProjects = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem :
                shoppingCartItems) {
            shoppingCartProjects.add(shoppingCartItem.getPrintProject());
        }
        Log.i(TAG, "restoreCrashedProjects: shoppingCartProjects = " + shoppingCartProjects.size());
        List<PrintProject> addedToCartProjects = PrintProjectDatabaseHelper.getProjectsForState(LaunchPhotocardActivity.this, PrintProject.State.ADDED_TO_CART);

        Log.i(TAG, "restoreCrashedProjects: addedToCart projects = " + addedToCartProjects.size());
        // Matching uses PrintProject.equals. What remains is ADDED_TO_CART in the database but
        // absent from the in-memory cart.
        addedToCartProjects.removeAll(shoppingCartProjects);
        Log.i(TAG, "restoreCrashedProjects: crashed projects = " + addedToCartProjects.size());
        for (PrintProject crashedProject :
                addedToCartProjects) {
            Log.i(TAG, "restoreCrashedProjects: --crashed project.id = " + crashedProject.getId());
            crashedProject.setState(PrintProject.State.SAVED);
            PrintProjectDatabaseHelper.updateProject(crashedProject, LaunchPhotocardActivity.this);
        }
        updateRecentProjectCount();
    }

    /**
     * Check if there are any items with backend payment status but are not sent to GPS yet.
     */
    private void checkForIncompleteOrders() {
        Log.i(TAG, "checkForIncompleteOrders+");
        User user = OpenCartManager.getCurrentUser(LaunchPhotocardActivity.this);
        if (user == null) {
            hideProgressDialog();
            checkLastProject();
            return;
        }
        String email = user.getEmail();
        Log.i(TAG, "checkForIncompleteOrders: email = " + email);
        List<PrintProject> allProjectsOnLocalDB = PrintProjectDatabaseHelper.getAllProjects(LaunchPhotocardActivity.this);
        for (PrintProject project :
                allProjectsOnLocalDB) {
            Log.i(TAG, "checkForIncompleteOrders: " + project);
        }
        final Map<String, List<String>> incompleteOrders = new HashMap<>();  // order id and book ids

        GetOrderListRequest getOrderListRequest = new GetOrderListRequest();
        getOrderListRequest.setEmail(email);
        getOrderListRequest.setKey(API_KEY);

        OpenCartManagerV2.getInstance().getOpenCartInterface().getOrderList(getOrderListRequest).enqueue(new Callback<GetOrderListResponse>() {
            @Override
            public void onResponse(Call<GetOrderListResponse> call, Response<GetOrderListResponse> response) {
                Log.i(TAG, "checkForIncompleteOrders:onResponse: " + response);
                // The dialog is hidden on any response. Unsuccessful or empty bodies leave the map
                // empty and lead to the last-project check.
                hideProgressDialog();
                if (response.isSuccessful()) {
                    GetOrderListResponse rp = response.body();
                    if (rp != null) {
                        List<OrderListOrder> orders = rp.getOrders();
                        for (OrderListOrder order :
                                orders) {
                            if (order.getBookId() != null) {
                                Log.i(TAG, "checkForIncompleteOrders: [OrderId]: " + order.getOrderId() + " [BookId]: " + order.getBookId() + " [BookStatus]: " + order.getBookStatus() + " [paymentStatus]: " + order.getPaymentStatus());
                                // Payment code 1 with a book status below 100, other than 2,
                                // qualifies. Status 2 and anything from 100 up are skipped.
                                if (order.getPaymentStatusCode() == 1 && order.getBookStatusCode() < 100 && order.getBookStatusCode() != 2) {
                                    // this book has paid but not sent to GPS yet
                                    List<String> bookIds = incompleteOrders.get(order.getOrderId());
                                    // Rows are grouped by order id, so an order listed on several
                                    // rows collects all of its book ids.
                                    if (bookIds == null) {
                                        bookIds = new ArrayList<>();
                                        incompleteOrders.put(order.getOrderId(), bookIds);
                                    }
                                    bookIds.add(order.getBookId());
                                }
                            }
                        }
                    }
                }

                // Order ids are sorted as strings and then reversed, so the order is descending by
                // text, not by number: ["10", "9"] sorts to ["10", "9"] and reverses to ["9",
                // "10"].
                final List<String> orderList = new ArrayList<>(incompleteOrders.keySet());
                Collections.sort(orderList);
                Collections.reverse(orderList);
                Log.i(TAG, "checkForIncompleteOrders: onResponse: orderList: " + orderList);

                // With no incomplete orders, startup goes straight to the last-project check.
                if (orderList.size() <= 0) {
                    checkLastProject();
                }

                for (String orderId :
                        orderList) {
                    Log.i(TAG, "checkForIncompleteOrders:onResponse: failedOrder orderId = " + orderId);
                    boolean localOrderExists = false;
                    List<String> bookIds = incompleteOrders.get(orderId);
                    // An order qualifies only if every one of its book ids maps to a local
                    // project. The first miss ends the scan as not found.
                    for (String bookId :
                            bookIds) {
                        Log.i(TAG, "--checkForIncompleteOrders:onResponse: failedOrder bookId = " + bookId);
                        PrintProject projectByGPSBookId = PrintProjectDatabaseHelper.getProjectByGPSBookId(getApplicationContext(), bookId);
                        if (projectByGPSBookId == null) {
                            localOrderExists = false;
                            break;
                        } else {
                            localOrderExists = true;
                        }
                    }
                    Log.i(TAG, "--checkForIncompleteOrders:onResponse: localOrderExists = " + localOrderExists);
                    if (localOrderExists) {
                        // The ids are copied into an array because the intent extra is passed as a
                        // String[].
                        final String[] books = new String[bookIds.size()];
                        bookIds.toArray(books);
                        Log.i(TAG, "checkForIncompleteOrdersV2:onResponse: to upload bookIds = " + bookIds);
                        FailedUploadDialog.DialogListener failedUploadDialogListener = new FailedUploadDialog.DialogListener() {
                            @Override
                            public void onUploadNowClicked() {
                                Log.i(TAG, "onUploadNowClicked+");
                                Intent intent = new Intent(LaunchPhotocardActivity.this, UploadActivity.class);
                                intent.putExtra("orderId", orderId);
                                intent.putExtra("bookIds", books);
                                startActivityForResult(intent, 1009);
                            }

                            @Override
                            public void onCancelClicked() {
                                Log.i(TAG, "onCancelClicked+");
                                checkLastProject();
                            }
                        };
                        FailedUploadDialog failedUploadDialog = new FailedUploadDialog(LaunchPhotocardActivity.this, failedUploadDialogListener);
                        failedUploadDialog.show();
                        // Only the first qualifying order in the sorted list gets a dialog. The
                        // return ends the loop, so later orders are not offered in this pass.
                        return;
                    }
                    // This runs for each order whose books are not all found locally, before the
                    // next order is checked.
                    checkLastProject();
                }
            }

            @Override
            public void onFailure(Call<GetOrderListResponse> call, Throwable t) {
                Log.i(TAG, "checkForIncompleteOrdersV2:onFailure: error = " + t.getMessage());
                hideProgressDialog();
                // Startup continues to the last-project check even when the order list cannot be
                // fetched.
                checkLastProject();
            }
        });
    }


    public void showProgressDialog() {
        // Any failure while showing the dialog is only logged.
        try {
            // The dialog is built once and reused. It cannot be dismissed by back or by touching
            // outside.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(
                        LaunchPhotocardActivity.this,
                        R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            Log.i(TAG, "showProgressDialog: error = " + e.getMessage());
        }
    }

    public void hideProgressDialog() {
        try {
            // It is dismissed only while showing, so repeated hide calls do nothing.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    public void showProgressBar() {
        ProgressBar progressBar = findViewById(com.facebook.R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        ProgressBar progressBar = findViewById(com.facebook.R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    public void clearShoppingCart() {
        Log.i(TAG, "clearShoppingCart+");
        StoryApplication myApp = getStoryApplication();
        // Order id 0 means no current order, matching the default read in checkAndRestoreTheCart.
        myApp.setOrderId(0);
        myApp.getShoppingCartItems().clear();
        GPSManager.getInstance().resetLog();
    }

    /**
     * Shows the rating overlay once the app has been launched twice and the collection has been
     * pressed ten times, unless the user has already rated or declined.
     */
    private void showRatingDialog() {
        try {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            boolean showRatingDialog = preferences.getBoolean("show_rating_dialog", true);
            // The count stops being written once it reaches 2, so the stored value never goes
            // above 2. The prompt needs at least 2 launches and 10 collection presses.
            int numberOfLaunching = preferences.getInt("num_of_launching", 0) + 1;
            if (numberOfLaunching <= 2) {
                preferences.edit().putInt("num_of_launching", numberOfLaunching).apply();
            }
            int numberOfPressingCollection = preferences.getInt("num_of_pressing_collection", 0);

            Log.i(TAG, "startUI: showRatingDialog: " + showRatingDialog + ", numberOfLaunching: " + numberOfLaunching + ", numberOfPressingCollection: " + numberOfPressingCollection);
            if (showRatingDialog && numberOfLaunching >= 2 && numberOfPressingCollection >= 10) {
                getFrmRatingDialog().setVisibility(View.VISIBLE);
                getFrmRatingDialog().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Consuming every touch keeps taps from reaching the views under the
                        // overlay.
                        return true;
                    }
                });
                getButtonRatingDialogRateNow().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFrmRatingDialog().setVisibility(View.GONE);

                        // Clearing the flag stops the overlay from being shown again.
                        preferences.edit().putBoolean("show_rating_dialog", false).apply();

                        String url = "market://details?id=" + getPackageName();
                        Log.i(TAG, "onClick: url: " + url);
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));

                    }
                });

                getButtonRatingDialogNoThankYou().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getFrmRatingDialog().setVisibility(View.GONE);
                        preferences.edit().putBoolean("show_rating_dialog", false).apply();
                    }
                });

                getButtonRatingDialogRemindMeLater().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Remind-later only hides the overlay. The flag stays true, so it can show
                        // again the next time this check passes.
                        getFrmRatingDialog().setVisibility(View.GONE);
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the product list from the server. It writes the cache and reloads products only
     * when the server data differs from the cached copy.
     */
    private void getProductList() {
        Log.i(TAG, "getProductList+");
        File myContextCacheDir = getFilesDir();
        // On first run the cache is seeded from assets, so there is a cached string to compare
        // against.
        if (!new File(myContextCacheDir, "prod_products.json").exists()) {
            copyJSONFromAssets();
        }
        final String initCachedString = loadJSONFromCache();

        OpenCartManagerV2 openCartManagerV2 = OpenCartManagerV2.getInstance();
        ListProductsRequest listProductsRequest = new ListProductsRequest();
        listProductsRequest.setKey(API_KEY);
        listProductsRequest.setEnv("prod");
        listProductsRequest.setVersion(2);
        // The request carries the device language code, for example "en".
        listProductsRequest.setLanguage(Locale.getDefault().getLanguage());
        openCartManagerV2.getOpenCartInterface().listProducts(listProductsRequest).enqueue(new Callback<ListProductsResponse>() {
            @Override
            public void onResponse(Call<ListProductsResponse> call, Response<ListProductsResponse> response) {
                Log.i(TAG, "getProductList:onResponse: " + response);
                if (response.isSuccessful()) {
                    ListProductsResponse rp = response.body();
                    if (rp != null) {
                        String jsonString = new Gson().toJson(rp);
                        // The response is serialised back to JSON and compared as text with the
                        // cache. Only a difference, or no cache, rewrites the cache and reloads
                        // products.
                        if (initCachedString == null || !initCachedString.equals(jsonString)) {
                            // Write the json string to cache
                            saveJSONToCache(jsonString);
                            loadProductsFromJSON(rp);
                        } else {
                            Log.i(TAG, "getProductList:onResponse: [No changes found]");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ListProductsResponse> call, Throwable t) {
                Log.i(TAG, "getProductList:onFailure: " + t.getMessage());
            }
        });

    }

}
