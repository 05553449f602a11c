/*
 * Runs the cart step of checkout: it lists the cart items held by CheckoutActivity, keeps the
 * shown total current, and keeps that list in step with a remote cart keyed by an order id. On
 * entry it either checks the saved cart lines against the server first or goes straight to
 * initCart. initCart, according to the activity's action, creates a cart order when there is none,
 * then registers a new book or reorders past books with the book service before adding each as a
 * cart line. Adding and deleting run as chains of asynchronous callbacks that hide the activity's
 * progress dialog when the chain ends, and both also handle upsell items that share a book id with
 * their main item.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.ShoppingCartListAdapter;
import ai.ixritra.aibooks.checkout.gps.CreateBookRequest;
import ai.ixritra.aibooks.checkout.gps.CreateBookResponse;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.ReorderBookRequest;
import ai.ixritra.aibooks.checkout.gps.ReorderBookResponse;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.GetCartProductResult;
import ai.ixritra.aibooks.checkout.opencart.item.OCCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryOrder;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryProduct;
import ai.ixritra.aibooks.checkout.opencart.request.AddCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.AddCartProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.CreateCartResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartProductsResponse;
import ai.ixritra.aibooks.checkout.view.CustomLinearLayoutManager;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Dth;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.FacebookEventsUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.GpsClient;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps no item list of its own. The adapter, the total and the list height are all computed from
 * the list returned by CheckoutActivity.getShoppingCartItems, so every change goes to that list
 * first.
 */
public class ShoppingCartFragment extends Fragment {
    private static final String TAG = "ShoppingCartFragment";

    /**
     * Each row holds a HorizontalScrollView with id scrHorizontal, which the row handlers below
     * scroll back to 0,0.
     */
    private RecyclerView recyclerView;
    private ShoppingCartListAdapter adapter;
    /**
     * Set from getActivity in onCreateView; every method after that uses it without a null check,
     * so the fragment must be hosted by a CheckoutActivity.
     */
    private CheckoutActivity checkoutActivity;
    /**
     * Opened under ShoppingCartListAdapter.PREF; deleteCartProduct writes -1 to
     * 'prints.previous.position' in it.
     */
    private SharedPreferences preferences;
    /**
     * When this is null onCreateView skips all cart loading; the request builders below read its
     * email without checking.
     */
    private User currentUser;
    private GPSManager gpsManager;
    private OpenCartManagerV2 openCartManager;
    /**
     * Local copy of the application-wide order id. It is read in initCart, replaced when
     * createCart gets a new order, and sent with every add and delete request, analytics event and
     * log name. Zero means no remote cart exists yet.
     */
    private int orderId;
    /**
     * Kept as a field so startHelpJourney can point a help step at it.
     */
    private TextView btnContinueShopping;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

        // The cast assumes the host is a CheckoutActivity; with no activity the whole setup block
        // is skipped and the bare layout is returned.
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            preferences = checkoutActivity.getSharedPreferences(ShoppingCartListAdapter.PREF, Context.MODE_PRIVATE);

            checkoutActivity.updateCartMode();

            // Sets the shared header and bottom panel for the cart step: Next shown with its
            // default label, title hidden, progress strip set to the cart stage, price text
            // cleared until the total is written, and cash on pickup turned off.
            checkoutActivity.getBtnNext().setVisibility(View.VISIBLE);
            checkoutActivity.getBtnNext().setText(R.string.txt_next);
            checkoutActivity.getTxtTitle().setVisibility(View.GONE);
            checkoutActivity.getProgressBarPanel().setVisibility(View.VISIBLE);
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_CART);
            checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
            checkoutActivity.getTxtPrice().setText("");
            checkoutActivity.setCashOnPickup(false);

            // Can run before the adapter exists because it reads only the activity's list and
            // writes the price text; an empty list gives a total of zero.
            updateCartTotal();

            // MODE_SIMPLE_CART selects the adapter's cart layout; the listener passes row gestures
            // back to this fragment.
            adapter = new ShoppingCartListAdapter(checkoutActivity, ShoppingCartListAdapter.MODE_SIMPLE_CART, new ShoppingCartListAdapter.OnItemClickListener() {
                @Override
                public void onItemDown(View view, int position) {
                    Log.i(TAG, "onItemDown: position = " + position);

                    // Only rows that are laid out have views; findViewByPosition returns null for
                    // the rest and they are skipped. Every other visible row is scrolled back to
                    // its start, so only the touched row stays shifted.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (i != position && layoutManager.findViewByPosition(i) != null) {
                            HorizontalScrollView scrHorizontal = layoutManager.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                            scrHorizontal.scrollTo(0, 0);
                        }
                    }
                }

                @Override
                public void onDeleteClick(View view, int position) {
                    Log.i(TAG, "onDeleteClick: position = " + position);
                    // Deletion goes through the connectivity check instead of being sent at once.
                    checkAndDeleteCartItem(position);
                }

                @Override
                public void onQuantityChanged(View view, int position) {
                    Log.i(TAG, "onQuantityChanged: position = " + position);
                    // The adapter changes the quantity; the fragment only recomputes the total
                    // from the items.
                    updateCartTotal();
                }
            });
            // The adapter is given the activity's item list; addCartProduct and deleteUpsells
            // change that list and then call notifyDataSetChanged.
            adapter.setShoppingCartItems(checkoutActivity.getShoppingCartItems());

            recyclerView = rootView.findViewById(R.id.rv_shopping_cart);
            recyclerView.setAdapter(adapter);
            // With a fixed size the list's own size does not follow its contents;
            // resizeRecyclerView sets the height instead.
            recyclerView.setHasFixedSize(true);

            CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // Sets the minimum height for the items already listed before any request runs.
            resizeRecyclerView();

            btnContinueShopping = rootView.findViewById(R.id.btn_continue_shopping);
            btnContinueShopping.setVisibility(View.VISIBLE);
            btnContinueShopping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Continue Shopping");
                    // CLEAR_TOP with SINGLE_TOP returns to an existing launch screen in the task
                    // if there is one, closing the activities above it (checkout included) instead
                    // of stacking a new copy.
                    Intent intent = new Intent(checkoutActivity, LaunchPhotocardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    checkoutActivity.startActivity(intent);
                }
            });

            // Set before any cart request below starts, since every request goes through these
            // managers.
            gpsManager = GPSManager.getInstance();
            openCartManager = OpenCartManagerV2.getInstance();

            currentUser = OpenCartManager.getCurrentUser(checkoutActivity);

            if (currentUser != null) {
                // When the activity already marks its items verified, initCart runs at once.
                // Otherwise checkCartProducts runs 500 ms later through the list view's queue and
                // calls initCart itself once its response arrives.
                if (checkoutActivity.isCartItemsVerified()) {
                    initCart();
                } else {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkCartProducts();
                        }
                    }, 500);
                }
            }
        }

        return rootView;
    }

    /**
     * Gives the list a minimum height of 140 dp per item in the activity's list, converted to
     * pixels with the screen density. For example, at density 2.0 each item takes 280 px, so three
     * items give 840 px and an empty list gives 0. It must run after each change to the list for
     * the height to follow.
     */
    private void resizeRecyclerView() {
        List<ShoppingCartItem> shoppingCartItems = checkoutActivity.getShoppingCartItems();
        int px = (int) (140 * checkoutActivity.getResources().getDisplayMetrics().density);
        int minHeight = px * shoppingCartItems.size();
        recyclerView.setMinimumHeight(minHeight);
    }

    /**
     * Marks the cart verified first, so a later onCreateView skips the server check, then branches
     * on the activity's action. ACTION_ADD_ITEM and ACTION_REORDER_ITEM create a remote cart when
     * the stored order id is 0 and otherwise use the existing order, going on to createBook or
     * reorderItems. Any other non-null action shows the cart as it is, and a null action only
     * hides the dialog.
     */
    private void initCart() {
        checkoutActivity.setCartItemsVerified(true);
        String action = checkoutActivity.getAction();
        Log.i(TAG, "initCart: action = " + action);

        // Zero here is the no-order state, which checkCartProducts also sets when the server cart
        // no longer matches.
        orderId = getStoryApplication().getOrderId();
        Log.i(TAG, "initCart: orderId = " + orderId);
        if (action != null) {
            if (action.equals("ACTION_ADD_ITEM")) {
                if (orderId == 0) {
                    createCart(true);
                } else {
                    createBook();
                }
            } else if (action.equals("ACTION_REORDER_ITEM")) {
                if (orderId == 0) {
                    createCart(false);
                } else {
                    reorderItems();
                }
            } else {
                // Plain cart view: no request follows, so the dialog is hidden here, pending
                // uploads resume, the help tour starts, and view-cart and begin-checkout events
                // are sent with the order id as text, e.g. '0' when there is no order.
                checkoutActivity.hideProgressDialog();
                checkoutActivity.resumeUploads();
                startHelpJourney();

                UserDataAnalyticsUtilsV2.logViewCartEvent(String.valueOf(orderId), checkoutActivity.getShoppingCartItems());
                UserDataAnalyticsUtilsV2.logBeginCheckoutEvent(String.valueOf(orderId), checkoutActivity.getShoppingCartItems());

                FacebookEventsUtils.logInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());

                AppsFlyerUtilsV2.trackInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());
            }
        } else {
            checkoutActivity.hideProgressDialog();
        }
    }

    /**
     * Opens a new remote cart for the user's email and device id, then continues with the step
     * named by isNewItem: true goes to createBook, false to reorderItems. The dialog stays up
     * across the chain and is hidden here only on an error status or a failed request.
     */
    private void createCart(final boolean isNewItem) {
        Log.i(TAG, "createCart+");
        checkoutActivity.showProgressDialog();

        CreateCartRequest createCartRequest = new CreateCartRequest();
        createCartRequest.setDeviceId(getStoryApplication().getFirebaseDeviceId());
        createCartRequest.setEmail(currentUser.getEmail());
        createCartRequest.setEnv("prod");
        createCartRequest.setKey("YOUR_API_KEY");

        openCartManager.getOpenCartInterface().createCart(createCartRequest).enqueue(new Callback<CreateCartResponse>() {
            @Override
            public void onResponse(Call<CreateCartResponse> call, Response<CreateCartResponse> response) {
                Log.i(TAG, "createCart:onResponse: " + response);
                if (response.isSuccessful()) {
                    CreateCartResponse createCartResponse = response.body();
                    if (createCartResponse != null) {
                        orderId = createCartResponse.getOrderId();
                        Log.i(TAG, "createCart:onResponse: orderId = " + orderId);

                        // Stored in the application as well, so initCart on later visits finds a
                        // non-zero id and adds to this order instead of creating another.
                        getStoryApplication().setOrderId(orderId);

                        if (isNewItem) {
                            createBook();
                        } else {
                            reorderItems();
                        }
                    }
                } else {
                    checkoutActivity.hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<CreateCartResponse> call, Throwable t) {
                Log.i(TAG, "createCart:onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    /**
     * Rebuilds past orders from the JSON array in the intent extra 'orderItems'. Each entry whose
     * SKU maps to a known printable product gets its own reorder request to the book service, so
     * an order with two printable books gives two independent requests and two cart lines. Entries
     * for non-printable products send nothing themselves and are only attached below as upsells.
     */
    private void reorderItems() {
        if (checkoutActivity.getIntent() != null) {
            String orderHistoryOrdersString = checkoutActivity.getIntent().getStringExtra("orderItems");
            if (orderHistoryOrdersString != null) {
                final OrderHistoryOrder[] orders = new Gson().fromJson(orderHistoryOrdersString, OrderHistoryOrder[].class);

                for (final OrderHistoryOrder order : orders) {
                    Log.i(TAG, "reorderBook: bookId = " + order.getBookId());
                    ReorderBookRequest request = new ReorderBookRequest();
                    request.setBookId(order.getBookId());
                    request.setEndUserId(currentUser.getEmail());

                    OrderHistoryProduct product = order.getProduct();
                    // SKUs missing from the product map are skipped without a request.
                    final Product reorderedProduct = ProductUtils.getProductSkuMap().get(product.getSku());
                    if (reorderedProduct != null) {
                        final boolean isReorderBook = reorderedProduct.getSpecifications().isPrintable();
                        Log.i(TAG, "reorderBook: sku = " + reorderedProduct.getSku() + " printable = " + isReorderBook);

                        if (isReorderBook) {
                            // Shown once per printable entry; whichever step ends that entry's
                            // chain hides it.
                            checkoutActivity.showProgressDialog();

                            gpsManager.getGpsInterface().reorderBook(gpsManager.getGpsAuth(), request).enqueue(new Callback<ReorderBookResponse>() {
                                @Override
                                public void onResponse(Call<ReorderBookResponse> call, Response<ReorderBookResponse> response) {
                                    Log.i(TAG, "reorderBook:onResponse: " + response);
                                    if (response.isSuccessful()) {
                                        ReorderBookResponse reorderBookResponse = response.body();
                                        if (reorderBookResponse != null) {
                                            String bookId = reorderBookResponse.getId();
                                            // reorderedFrom is the old order's book id, used both
                                            // to find the local project and to match the upsells
                                            // below.
                                            String oldBookId = reorderBookResponse.getReorderedFrom();
                                            String productId = reorderBookResponse.getRenderOptions().getProductId();
                                            int reorderAmount = reorderBookResponse.getAmount();
                                            Log.i(TAG, "reorderBook:onResponse: oldBookId = " + oldBookId + " newBookId = " + bookId + " amount = " + reorderAmount);

                                            // A local project made for the old book is reused and
                                            // pointed at the new book id. Otherwise a COMPLETED
                                            // project is created from the product looked up by the
                                            // response's render product id, titled with the book
                                            // name and saved; if that lookup also fails, the entry
                                            // is dropped.
                                            PrintProject printProject = PrintProjectDatabaseHelper.getProjectByGPSBookId(checkoutActivity, oldBookId);
                                            Product product = null;
                                            if (printProject != null) {
                                                Log.i(TAG, "reorderBook:onResponse: Local project FOUND");
                                                product = printProject.getProduct();
                                                printProject.setGpsBookId(bookId);
                                            } else {
                                                Log.i(TAG, "reorderBook:onResponse: Local project NOT FOUND");
                                                product = ProductUtils.getProductSkuMap().get(productId);
                                                if (product != null) {
                                                    printProject = new PrintProject();
                                                    printProject.setState(PrintProject.State.COMPLETED);
                                                    printProject.setProductId(product.getId());
                                                    printProject.setCreatedTime(System.currentTimeMillis());
                                                    printProject.setTitle(reorderBookResponse.getBookName());
                                                    printProject.setGpsBookId(bookId);

                                                    PrintProjectDatabaseHelper.saveProject(printProject, checkoutActivity);
                                                } else {
                                                    Log.i(TAG, "reorderBook:onResponse: product not found!");
                                                    checkoutActivity.hideProgressDialog();
                                                }
                                            }

                                            if (product != null) {
                                                ShoppingCartItem cartItem = new ShoppingCartItem();
                                                // A reordered item is marked as having its layout
                                                // uploaded, starts at quantity 1 and carries the
                                                // amount returned for the new book.
                                                cartItem.setState(ShoppingCartItem.State.REORDER_ITEM);
                                                cartItem.setLayOutUploaded(true);
                                                cartItem.setBookId(bookId);
                                                cartItem.setCoverPreviewURL(order.getCoverPreview());
                                                cartItem.setQuantity(1);
                                                cartItem.setReorderAmount(reorderAmount);
                                                cartItem.setPrintProject(printProject);
                                                cartItem.setPickupInStoreAvailable(product.getShippingMethods().getPis());
                                                cartItem.setDeliverToHomeAvailable(product.getShippingMethods().getDth());

                                                // Attach the non-printable product that was ordered with the same book as upsell
                                                for (OrderHistoryOrder order : orders) {
                                                    OrderHistoryProduct orderProduct = order.getProduct();
                                                    Product upsellProduct = ProductUtils.getProductSkuMap().get(orderProduct.getSku());
                                                    if (upsellProduct != null) {
                                                        boolean isUpsellBook = upsellProduct.getSpecifications().isPrintable();
                                                        if (!isUpsellBook) {
                                                            // Matching uses the old book id, so an upsell
                                                            // attaches only to the book it was bought with; if
                                                            // several non-printable entries match, the last one
                                                            // wins.
                                                            if (oldBookId.equals(order.getBookId())) {
                                                                cartItem.setUpsellId(upsellProduct.getId());
                                                            }
                                                        }
                                                    }
                                                }

                                                // Adds the line under the order in orderId; the
                                                // dialog is hidden further along that chain.
                                                addCartProduct(cartItem);
                                            }
                                        } else {
                                            checkoutActivity.hideProgressDialog();
                                        }
                                    } else {
                                        checkoutActivity.hideProgressDialog();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ReorderBookResponse> call, Throwable t) {
                                    Log.i(TAG, "reorderBook:onFailure: " + t.getMessage());
                                    checkoutActivity.hideProgressDialog();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the item passed in the intent as a new book with the book service, then adds it to
     * the cart with the returned book id. With no item in the intent it returns before the dialog
     * is shown. If the activity's list already contains the item, no request is sent; the total is
     * recomputed and the dialog hidden.
     */
    private void createBook() {
        Log.i(TAG, "createBook+");
        final ShoppingCartItem cartItem = checkoutActivity.getCartItemFromIntent();

        if (cartItem == null) {
            return;
        }

        final PrintProject printProject = cartItem.getPrintProject();

        checkoutActivity.showProgressDialog();

        // contains uses ShoppingCartItem's equals to decide whether this item is already listed.
        if (!checkoutActivity.getShoppingCartItems().contains(cartItem)) { // Add a new item
            CreateBookRequest createBookRequest = new CreateBookRequest();
            createBookRequest.setBookName(printProject.getTitle());
            createBookRequest.setEndUserId(currentUser.getEmail());
            createBookRequest.setRenderOptions(printProject.getProduct().getRenderOptions());
            try {
                // Meta info is optional: any Throwable from it is printed and the request goes
                // without it.
                createBookRequest.setMetaInfo(GpsClient.getMetaInfo(getContext()));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The upsell picked in the activity is stored on the item now and added in addUpsell
            // after the main line exists.
            if (checkoutActivity.getSelectedUpsell() != null) {
                cartItem.setUpsellId(checkoutActivity.getSelectedUpsell().getId());
            }

            Product product = printProject.getProduct();
            // Only these products call setPages; for the others the request's page count is left
            // as built.
            if (ProductUtils.isIxriTra(product)) {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(checkoutActivity, printProject.getIxritraId());
                if (ixriTra != null) {
                    // The page count sent is the ixritra's page count minus one. For example, 21
                    // pages are sent as 20.
                    int totalPage = (int) (ixriTra.getNumberOfPages() - 1);
                    createBookRequest.setPages(totalPage);
                }
            }

            gpsManager.getGpsInterface().createBook(gpsManager.getGpsAuth(), createBookRequest).enqueue(new Callback<CreateBookResponse>() {
                @Override
                public void onResponse(Call<CreateBookResponse> call, Response<CreateBookResponse> response) {
                    Log.i(TAG, "createBook:onResponse: " + response);
                    if (response.isSuccessful()) {
                        CreateBookResponse createBookResponse = response.body();
                        if (createBookResponse != null) {
                            String bookId = createBookResponse.getId();
                            Log.i(TAG, "createBook:onResponse: bookId = " + bookId);

                            // The same id goes on the item and on its project; addCartProduct
                            // matches the returned cart line by it.
                            cartItem.setBookId(bookId);
                            cartItem.getPrintProject().setGpsBookId(bookId);

                            addCartProduct(cartItem);
                        }
                    } else {
                        // Any error status is reported to the user as an unsupported product.
                        ToastUtils.showToast(checkoutActivity, "This product is not supported by GPS");
                        checkoutActivity.hideProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<CreateBookResponse> call, Throwable t) {
                    Log.i(TAG, "createBook:onFailure: " + t.getMessage());
                    checkoutActivity.hideProgressDialog();
                }
            });
        } else {
            Log.i(TAG, "createBook: Item is already in the cart!!");
            updateCartTotal();
            checkoutActivity.hideProgressDialog();
        }
        Log.i(TAG, "createBook: shoppingCartItems.size = " + checkoutActivity.getShoppingCartItems().size());
    }

    /**
     * Ends the add chain for an item. A positive upsell id naming a known product creates and
     * saves a new project and a quantity-1 upsell item that shares the main item's book id, which
     * is how deleteUpsells finds it later. A non-printable upsell item is added through
     * addCartProduct; in every other case the dialog is hidden and the help tour started.
     */
    private void addUpsell(final ShoppingCartItem cartItem) {
        int upsellId = cartItem.getUpsellId();
        Log.i(TAG, "addUpsell: upsellId = " + upsellId);
        if (upsellId > 0) {
            Product product = ProductUtils.getProductMap().get(upsellId);
            if (product != null) {
                PrintProject newProject = new PrintProject();
                newProject.setCreatedTime(System.currentTimeMillis());
                newProject.setTitle(product.getName());
                newProject.setProductId(product.getId());

                PrintProjectDatabaseHelper.saveProject(newProject, checkoutActivity);
                Log.i(TAG, "addUpsell: newProject id = " + newProject.getId());

                ShoppingCartItem upsellItem = new ShoppingCartItem();
                upsellItem.setQuantity(1);
                upsellItem.setBookId(cartItem.getBookId());
                upsellItem.setUpsell(true);
                upsellItem.setPrintProject(newProject);

                Log.i(TAG, "addUpsell: isPrintable = " + upsellItem.isPrintable() + " quantity = " + upsellItem.getQuantity());

                // A printable upsell is not added to the cart; its saved project stays in the
                // database.
                if (upsellItem.isPrintable()) {
                    checkoutActivity.hideProgressDialog();
                    startHelpJourney();
                } else {
                    // The upsell goes through the same add path, so its own add also ends by
                    // calling addUpsell.
                    addCartProduct(upsellItem);
                }
            } else {
                checkoutActivity.hideProgressDialog();
                startHelpJourney();
            }
        } else {
            checkoutActivity.hideProgressDialog();
            startHelpJourney();
        }
    }

    /**
     * Sums unit price times display quantity over the activity's items and writes the result after
     * the Total label. These products, calendars and products without service options use the
     * price on the item's cart line; products with service options take it from the quantity
     * tiers. Each item needs a cart line and a project with a product.
     */
    private void updateCartTotal() {
        Log.i(TAG, "updateCartTotal+");
        double total = 0;
        for (ShoppingCartItem cartItem : checkoutActivity.getShoppingCartItems()) {
            int quantity = cartItem.getDisplayQuantity();

            PrintProject printProject = cartItem.getPrintProject();
            Product product = printProject.getProduct();
            Log.i(TAG, "updateCartTotal: product = " + product.getName() + " quantity = " + quantity);
            if (ProductUtils.isIxriTra(product)) {
                double unitPrice = cartItem.getOcCartItem().getPrice();
                total += unitPrice * quantity;
            } else if (ProductUtils.isCalendar(product)) {
                double unitPrice = cartItem.getOcCartItem().getPrice();
                total += unitPrice * quantity;
            } else if (product.getServiceOptions() != null) {
                // Price tiers by quantity range
                List<Dth> dthList = product.getServiceOptions().getDth();
                // The matching tier's price is also written back onto the cart line. For example,
                // with tiers 1 to 9 at 5.00 and 10 upward (no upper limit) at 4.00, a quantity of
                // 12 skips the first tier because 12 > 9 and matches the second, adding 48.00. A
                // quantity below every lower limit adds nothing and leaves the line's price as it
                // was.
                for (Dth dth : dthList) {
                    Log.i(TAG, "updateCartTotal: dth name = " + dth.getName() + " price = " + dth.getPrice() + " lowerLimit = " + dth.getLowerLimit() + " upperLimit = " + dth.getUpperLimit());
                    if (quantity >= dth.getLowerLimit()) {
                        if (dth.getUpperLimit() != null) {
                            if (quantity > dth.getUpperLimit()) {
                                continue;
                            }
                            cartItem.getOcCartItem().setPrice(dth.getPrice());
                            total += dth.getPrice() * quantity;
                        } else {
                            cartItem.getOcCartItem().setPrice(dth.getPrice());
                            total += dth.getPrice() * quantity;
                        }
                    }
                }
            } else {
                double unitPrice = cartItem.getOcCartItem().getPrice();
                total += unitPrice * quantity;
            }
            Log.i(TAG, "updateCartTotal: unit price = " + cartItem.getOcCartItem().getPrice());
        }
        // The sum is narrowed to float before it is formatted with the currency.
        String priceString = ProductUtils.formatPriceWithCurrency((float) total);
        checkoutActivity.getTxtPrice().setText(String.format("%s %s", checkoutActivity.getString(R.string.txt_total), priceString));
    }

    /**
     * Sends one item to the remote cart under orderId with its SKU, book id, quantity and amount,
     * then looks for the item's own line in the returned list of cart lines. Only when a line
     * matches is the item added to the activity's list, the view refreshed and add-to-cart
     * analytics sent; addUpsell then carries on the chain.
     */
    private void addCartProduct(final ShoppingCartItem cartItem) {
        Log.i(TAG, "addCartProduct+");
        AddCartProductRequest addCartProductRequest = new AddCartProductRequest();
        addCartProductRequest.setKey("YOUR_API_KEY");
        addCartProductRequest.setSku(cartItem.getPrintProject().getProduct().getSku());
        addCartProductRequest.setBookId(cartItem.getBookId());
        addCartProductRequest.setOrderId(orderId);
        addCartProductRequest.setQuantity(cartItem.getQuantity());
        addCartProductRequest.setAmount(cartItem.getAmount());

        PrintProject printProject = cartItem.getPrintProject();
        final Product product = printProject.getProduct();
        Log.i(TAG, "addCartProduct: printType = " + product.getPrintType());
        if (ProductUtils.isIxriTra(product)) {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(checkoutActivity, printProject.getIxritraId());
            if (ixriTra != null) {
                int totalPage = (int) (ixriTra.getNumberOfPages() - 1);
                int minPage = product.getSpecifications().getMin().getPages();
                Log.i(TAG, "addCartProduct: pages = " + totalPage + " minPages = " + minPage);
                // Extra pages are the page count sent minus the product's minimum. For example, 21
                // pages are sent as 20; with a minimum of 16 that gives 4 extra pages, and with a
                // minimum of 20 it gives 0.
                addCartProductRequest.setExtraPage(totalPage - minPage);
            }
        } else {
            addCartProductRequest.setExtraPage(0);
        }

        // Prices that already include tax send 0; all others send 1.
        if (ProductUtils.isPricesIncludeTax()) {
            addCartProductRequest.setIncludeTax(0);
        } else {
            addCartProductRequest.setIncludeTax(1);
        }

        openCartManager.getOpenCartInterface().addCartProduct(addCartProductRequest).enqueue(new Callback<AddCartProductResponse>() {
            @Override
            public void onResponse(Call<AddCartProductResponse> call, Response<AddCartProductResponse> response) {
                Log.i(TAG, "addCartProduct:onResponse: " + response);
                if (response.isSuccessful()) {
                    AddCartProductResponse addCartProductResponse = response.body();
                    if (addCartProductResponse != null) {
                        List<OCCartItem> cartItems = addCartProductResponse.getResults();

                        Log.i(TAG, "addCartProduct:onResponse: open cart item count = " + cartItems.size());

                        for (OCCartItem ocCartItem : cartItems) {
                            Log.i(TAG, "addCartProduct:onResponse: cartItem id = " + ocCartItem.getId() + " bookId = " + ocCartItem.getBookId());

                            // Only the part before the first semicolon is compared, so a line with
                            // book id 'b1;x' matches an item with book id 'b1'.
                            String bookId = ocCartItem.getBookId().split(";")[0];
                            int ocCartProductId = ocCartItem.getProductId();
                            int itemProductId = cartItem.getPrintProject().getProduct().getId();
                            Log.i(TAG, "addCartProduct:onResponse: productId = " + ocCartProductId + " cartProductId = " + itemProductId);

                            // Both ids must match, because a book and its upsell share a book id
                            // but have different products.
                            if (cartItem.getBookId().equals(bookId) && itemProductId == ocCartProductId) {
                                PrintProject project = cartItem.getPrintProject();
                                // Only a SAVED project moves to ADDED_TO_CART in the database;
                                // projects in other states, such as the COMPLETED ones made for
                                // reorders, are left as they are.
                                if (project.getState() == PrintProject.State.SAVED) {
                                    project.setState(PrintProject.State.ADDED_TO_CART);
                                    PrintProjectDatabaseHelper.updateProject(project, checkoutActivity);
                                }

                                cartItem.setOcCartItem(ocCartItem);
                            }
                        }

                        if (cartItem.getOcCartItem() != null) {
                            // From now on the activity's action is a plain cart view, so a later
                            // initCart does not add the item again.
                            checkoutActivity.setAction("ACTION_SHOW_CART");
                            checkoutActivity.getShoppingCartItems().add(cartItem);
                            checkoutActivity.updateCartMode();
                            checkoutActivity.preparePhotos();
                            adapter.notifyDataSetChanged();
                            resizeRecyclerView();
                            updateCartTotal();

                            GPSManager gpsManager = GPSManager.getInstance();
                            gpsManager.appendLogLine("addCartProduct", "bookId", cartItem.getBookId());
                            gpsManager.appendLogLine("addCartProduct", "sku", cartItem.getPrintProject().getProduct().getSku());
                            gpsManager.appendLogLine("addCartProduct", "item count", checkoutActivity.getShoppingCartItems().size());
                            // The accumulated log is pushed under a name built from the order id,
                            // e.g. 'order-57' for order 57.
                            gpsManager.pushLog(String.format("order-%d", orderId), gpsManager.getLog());

                            UserDataAnalyticsUtilsV2.logAddToCartEvent(String.valueOf(orderId), cartItem);
                            UserDataAnalyticsUtilsV2.logBeginCheckoutEvent(String.valueOf(orderId), checkoutActivity.getShoppingCartItems());
                            if (ProductUtils.isIxriTra(product)) {
                                PrintProject printProject = cartItem.getPrintProject();
                                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(checkoutActivity, printProject.getIxritraId());
                                // Manual and fast-manual source collections count as manual;
                                // anything else, including a missing collection or event type,
                                // counts as automatic.
                                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = ixriTra != null ? CollectionMediaDescriptorDatabase.Collections.query(checkoutActivity, ixriTra.getSourceCollectionId(), true) : null;
                                if (collectionWithIxriTra != null && collectionWithIxriTra.getEventType() != null &&
                                        (collectionWithIxriTra.getEventType().equals("MANUAL_SELECT_ALL") ||
                                                collectionWithIxriTra.getEventType().equals("FAST_MANUAL"))) {
                                    UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_ADD_MANUAL_IXRITRA_TO_CART);
                                } else {
                                    UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_ADD_AUTO_IXRITRA_TO_CART);
                                }
                            }

                            AppsFlyerUtilsV2.trackAddToCartEvent(checkoutActivity, cartItem);
                            AppsFlyerUtilsV2.trackInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());

                            // Facebook
                            FacebookEventsUtils.logAddToCartEvent(checkoutActivity, cartItem);
                            FacebookEventsUtils.logInitiateCheckoutEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());
                        } else {
                            checkoutActivity.hideProgressDialog();
                        }
                    }
                }
                // addUpsell runs only once the item has its OpenCart line, and it is the step
                // that later hides the dialog; otherwise the dialog is hidden here. After a
                // network failure it is skipped.
                if (cartItem.getOcCartItem() != null) {
                    addUpsell(cartItem);
                } else {
                    checkoutActivity.hideProgressDialog();
                    startHelpJourney();
                }
            }

            @Override
            public void onFailure(Call<AddCartProductResponse> call, Throwable t) {
                Log.i(TAG, "addCartProduct:onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    /**
     * Removes one item's line from the remote cart, then the item from the activity's list. When
     * exitCart is true the screen goes back once no upsell is left to delete. The item must
     * already have a cart line, since its line id is read before the request. On an error status
     * or a failed request the item stays listed and only the dialog is hidden.
     */
    public void deleteCartProduct(final ShoppingCartItem cartItem, final boolean exitCart) {
        Log.i(TAG, "deleteCartProduct+");

        checkoutActivity.showProgressDialog();

        DeleteCartProductRequest deleteCartProductRequest = new DeleteCartProductRequest();
        deleteCartProductRequest.setKey("YOUR_API_KEY");
        deleteCartProductRequest.setEnv("prod");
        deleteCartProductRequest.setOrderProductId(cartItem.getOcCartItem().getId());
        deleteCartProductRequest.setOrderId(orderId);

        openCartManager.getOpenCartInterface().deleteCartProduct(deleteCartProductRequest).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "deleteCartProduct:onResponse: " + response);
                if (response.isSuccessful()) {
                    PrintProject printProject = cartItem.getPrintProject();
                    // Only a project that was ADDED_TO_CART returns to SAVED.
                    if (printProject.getState() == PrintProject.State.ADDED_TO_CART) {
                        printProject.setState(PrintProject.State.SAVED);
                        PrintProjectDatabaseHelper.updateProject(printProject, checkoutActivity);
                    }

                    checkoutActivity.getShoppingCartItems().remove(cartItem);
                    checkoutActivity.updateCartMode();
                    checkoutActivity.checkUploadProgress();

                    // Every pending upload of the removed item is marked cancelled.
                    for (String key : cartItem.getUploadInfoMap().keySet()) {
                        UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
                        if (uploadInfo != null) {
                            uploadInfo.setCancelled(true);
                        }
                    }

                    // Rows shift after the removal, so every visible row is scrolled back to its
                    // start and the stored previous position is reset to -1.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (layoutManager.findViewByPosition(i) != null) {
                                HorizontalScrollView scrHorizontal = layoutManager.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                                scrHorizontal.scrollTo(0, 0);
                                preferences.edit().putInt("prints.previous.position", -1).apply();
                            }
                        }
                    }

                    UserDataAnalyticsUtilsV2.logRemoveFromCartEvent(String.valueOf(orderId), cartItem);
                    AppsFlyerUtilsV2.trackRemoveFromCartEvent(checkoutActivity, cartItem);

                    // Runs after the removal, so its lookup no longer sees this item; it also
                    // decides whether the dialog is hidden now.
                    deleteUpsells(cartItem, exitCart);

                    // Logged under the same order-based name as adds, after the list has shrunk,
                    // so the item count is the new size.
                    GPSManager gpsManager = GPSManager.getInstance();
                    gpsManager.appendLogLine("deleteCartProduct", "bookId", cartItem.getBookId());
                    gpsManager.appendLogLine("deleteCartProduct", "sku", cartItem.getPrintProject().getProduct().getSku());
                    gpsManager.appendLogLine("deleteCartProduct", "item count", checkoutActivity.getShoppingCartItems().size());
                    gpsManager.pushLog(String.format("order-%d", orderId), gpsManager.getLog());
                } else {
                    checkoutActivity.hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "deleteCartProduct:onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    /**
     * When the removed item was an upsell, its main items with the same book id get upsell id -1
     * so they stop pointing at it. Then each listed upsell with that book id is deleted; each
     * delete shows the dialog again and calls this method from its own callback, so the last one
     * finds no upsell, hides the dialog and, for exitCart, goes back. Otherwise the list, height
     * and total are refreshed.
     */
    private void deleteUpsells(ShoppingCartItem cartItem, boolean exitCart) {
        Log.i(TAG, "deleteUpsells: cartItem.isUpsell = " + cartItem.isUpsell());

        if (cartItem.isUpsell()) {
            for (ShoppingCartItem cartItem1 : checkoutActivity.getShoppingCartItems()) {
                if (!cartItem1.isUpsell()) {
                    if (cartItem1.getBookId().equals(cartItem.getBookId())) {
                        cartItem1.setUpsellId(-1);
                    }
                }
            }
        }

        boolean hasUpsell = false;
        for (ShoppingCartItem cartItem1 : checkoutActivity.getShoppingCartItems()) {
            if (cartItem1.isUpsell()) {
                Log.i(TAG, "deleteUpsells: upsell bookId = " + cartItem1.getBookId());
                if (cartItem1.getBookId().equals(cartItem.getBookId())) {
                    deleteCartProduct(cartItem1, exitCart);
                    hasUpsell = true;
                }
            }
        }

        Log.i(TAG, "deleteUpsells: hasUpsell = " + hasUpsell);

        if (!hasUpsell) {
            checkoutActivity.hideProgressDialog();
            if (exitCart) {
                // No back press while the activity is already finishing.
                if (!checkoutActivity.isFinishing()) {
                    checkoutActivity.onBackPressed();
                }
            } else {
                adapter.notifyDataSetChanged();
                resizeRecyclerView();
                updateCartTotal();
            }
        } else {
            adapter.notifyDataSetChanged();
            resizeRecyclerView();
            updateCartTotal();
        }
    }

    /**
     * Requires the app's Application class to be StoryApplication; the cast throws otherwise.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication) checkoutActivity.getApplication();
    }

    /**
     * When offline, a dialog is shown whose OK runs this check again for the same position, so the
     * user is asked again until the device is connected. The position is looked up in the
     * activity's list only when the delete actually starts.
     */
    private void checkAndDeleteCartItem(final int position) {
        Log.i(TAG, "checkAndDeleteCartItem+");
        if (NetworkUtils.isConnected(checkoutActivity)) {
            deleteCartProduct(checkoutActivity.getShoppingCartItems().get(position), false);
        } else {
            NoInternetDialog noInternetDialog = new NoInternetDialog(checkoutActivity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndDeleteCartItem(position);
                }
            });
            noInternetDialog.show();
        }
    }

    /**
     * Checks the application's stored cart against the server before it is used. The server lines
     * for the stored order id are fetched, and the cart holds only when both lists have the same
     * size and every local line id is among the server ids. For example, local ids {11, 12}
     * against server ids {11, 12} pass, while server ids {11, 13} or three server lines fail; then
     * the order id is reset to 0 and the list emptied, so initCart starts a new order.
     */
    private void checkCartProducts() {
        Log.i(TAG, "checkCartProducts+");
        final List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
        Log.i(TAG, "checkCartProducts: shoppingCartItems.size = " + shoppingCartItems.size());

        GetCartProductsRequest getCartProductsRequest = new GetCartProductsRequest();
        getCartProductsRequest.setEmail(currentUser.getEmail());
        getCartProductsRequest.setKey("YOUR_API_KEY");
        getCartProductsRequest.setEnv("prod");
        getCartProductsRequest.setOrderId(getStoryApplication().getOrderId());

        checkoutActivity.showProgressDialog();
        OpenCartManagerV2.getInstance().getOpenCartInterface().getCartProducts(getCartProductsRequest).enqueue(new Callback<GetCartProductsResponse>() {
            @Override
            public void onResponse(Call<GetCartProductsResponse> call, Response<GetCartProductsResponse> response) {
                Log.i(TAG, "checkCartProducts: onResponse: " + response);
                if (response.isSuccessful()) {
                    GetCartProductsResponse getCartProductsResponse = response.body();
                    if (getCartProductsResponse != null) {
                        List<GetCartProductResult> cartProducts = getCartProductsResponse.getResults();
                        Log.i(TAG, "checkCartProducts: cartProducts.size = " + cartProducts.size());

                        List<Integer> resultIds = new ArrayList<>();
                        for (GetCartProductResult result : cartProducts) {
                            Log.i(TAG, "checkCartProducts: " +
                                    " bookId = " + result.getBookId() +
                                    " bookStatus = " + result.getBookStatus() +
                                    " bookCode = " + result.getBookCode() +
                                    " orderStatus = " + result.getOrderStatusId() +
                                    " quantity = " + result.getQuantity());
                            resultIds.add(result.getId());
                        }

                        List<Integer> itemIds = new ArrayList<>();
                        for (ShoppingCartItem cartItem : shoppingCartItems) {
                            // Each stored item must already have a cart line here; its line id is
                            // what gets compared.
                            itemIds.add(cartItem.getOcCartItem().getId());
                        }

                        if (shoppingCartItems.size() == cartProducts.size() && resultIds.containsAll(itemIds)) {
                            Log.i(TAG, "checkCartProducts:onResponse: All cart items are verified!");
                        } else {
                            getStoryApplication().setOrderId(0);
                            shoppingCartItems.clear();
                        }
                    }
                }
                // Runs whether the check passed, reset the cart or got an error status; only a
                // network failure stops the flow, and that just hides the dialog.
                initCart();
            }

            @Override
            public void onFailure(Call<GetCartProductsResponse> call, Throwable t) {
                Log.i(TAG, "checkCartProducts: onFailure: error = " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    /**
     * Builds the cart help tour 250 ms after the call, on the spotlight view's queue, so it reads
     * the views as they are laid out by then. Steps go from the progress strip to the list, the
     * first row's quantity controls, continue shopping, the total and Next, each with a fixed key.
     * The quantity step is left out when row 0 has no view, for example on an empty cart.
     */
    private void startHelpJourney() {
        final SpotLightView spotLightView = checkoutActivity.findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final List<HelpJourneyItem> helpItems = new ArrayList<>();
                helpItems.add(new HelpJourneyItem(checkoutActivity.getProgressBarPanel(),
                        getString(R.string.txt_4_step_safe_and_quick_check_out),
                        "cart_progress_panel"));
                helpItems.add(new HelpJourneyItem(recyclerView,
                        getString(R.string.txt_items_in_your_shopping_cart),
                        "cart_items"));
                if (recyclerView.getLayoutManager() != null) {
                    View view = recyclerView.getLayoutManager().findViewByPosition(0);
                    if (view != null) {
                        View frmQuantity = view.findViewById(R.id.frm_quantity);
                        helpItems.add(new HelpJourneyItem(frmQuantity,
                                getString(R.string.txt_add_copies_for_friends_here),
                                "cart_quantity_buttons"));
                    }
                }
                helpItems.add(new HelpJourneyItem(btnContinueShopping,
                        getString(R.string.txt_continue_shopping_help_message),
                        "cart_continue_shopping"));
                helpItems.add(new HelpJourneyItem(checkoutActivity.getTxtPrice(),
                        getString(R.string.txt_total_value_of_cart_items_before_taxes_and_shipping_which_will_be_calculated_in_step_3),
                        "cart_total_price"));
                helpItems.add(new HelpJourneyItem(checkoutActivity.getBtnNext(),
                        getString(R.string.txt_click_next_when_you_have_ascertained_the_products_and_quantities_are_right),
                        "cart_next_button"));
                HelpUtils.startHelpJourney(checkoutActivity, helpItems, spotLightView);
            }
        }, 250);
    }
}
