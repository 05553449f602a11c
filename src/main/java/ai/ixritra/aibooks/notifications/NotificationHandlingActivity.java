/*
 * Routes a tapped notification to one of three flows, chosen by an integer action extra: a chain
 * of feedback dialogs, an upload for a pending book order, or opening a story in the book editor.
 * The upload and story flows make asynchronous Retrofit calls through the OpenCartManagerV2
 * interface and decide inside the callback whether to launch the next activity. Each outcome of
 * those two flows, including network failure, an empty body or unmatched data, ends in finish().
 * The feedback flow instead ends when the last dialog on screen is dismissed.
 */
package ai.ixritra.aibooks.notifications;

import ai.ixritra.aibooks.checkout.UploadActivity;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.OrderListOrder;
import ai.ixritra.aibooks.checkout.opencart.request.GetDefaultProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetOrderListRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetDefaultProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetOrderListResponse;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.FeedbackDialog;
import ai.ixritra.aibooks.dialog.SubmitFeedbackDialog;
import ai.ixritra.aibooks.dialog.ThankYouDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.modelviewer.engine.utils.Log;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationHandlingActivity extends AppCompatActivity {

    /**
     * Action codes carried in KEY_NOTIFICATION_ACTION; onCreate compares the extra against each
     * one to pick a flow.
     */
    public static final int REQUEST_CODE_STORY = 997;
    public static final int REQUEST_CODE_FEEDBACK = 998;
    public static final int REQUEST_CODE_UPLOAD = 999;

    /**
     * Intent extra keys: the action code, and a reference string that becomes a book id in the
     * upload flow or a collection reference in the story flow.
     */
    public static final String KEY_NOTIFICATION_ACTION = "notification_action";
    public static final String KEY_REFERENCE = "reference";

    /**
     * Loading overlay from the layout; only the feedback flow looks it up, and it hides it before
     * showing dialogs.
     */
    RelativeLayout progressDialog;

    /**
     * Each dialog is kept in a field so the anonymous listeners can remove its dismiss listener
     * when handing over to the next dialog.
     */
    FeedbackDialog dialog = null;
    SubmitFeedbackDialog submitFeedbackDialog = null;
    ThankYouDialog thankYouDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_handling);

        if(getIntent() != null) {
            // getIntExtra falls back to 0 when the extra is absent, and 0 matches none of 997, 998
            // or 999, so no flow starts; the extra is read again in each condition.
            if(getIntent().getIntExtra(KEY_NOTIFICATION_ACTION, 0) == REQUEST_CODE_STORY){
                handleStory(getIntent().getStringExtra(KEY_REFERENCE));
            } else if(getIntent().getIntExtra(KEY_NOTIFICATION_ACTION, 0) == REQUEST_CODE_UPLOAD) {
                handleUpload(getIntent().getStringExtra(KEY_REFERENCE));
            } else if(getIntent().getIntExtra(KEY_NOTIFICATION_ACTION, 0) == REQUEST_CODE_FEEDBACK) {
                handleFeedBack();
            }
        } else {
            // Without an intent there is nothing to route, so the activity closes at once.
            finish();
        }
    }

    private void handleFeedBack() {
        progressDialog = (RelativeLayout) findViewById(R.id.progress_dialog);
        progressDialog.setVisibility(View.GONE);

        // Shared listener that closes the activity when the dialog holding it is dismissed; it is
        // passed from dialog to dialog so only the one currently on screen carries it.
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                finish();
            }
        };

        dialog = new FeedbackDialog(this, new FeedbackDialog.ClickListener() {
            @Override
            public void onClickLoveIt() {
                // Opens the store listing for this app's own package through a market: URI; if no
                // activity can handle it, the exception is logged and the activity still finishes.
                String url = "market://details?id=" + getPackageName();
                Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i2);
                } catch (ActivityNotFoundException e) {
                    Log.v("FeedbackLoveIt", "Error: " + e.getMessage());
                }
                finish();
            }

            @Override
            public void onClickGiveFeed() {
                // Detaches the finishing listener first, so that dismissing the first dialog as
                // the feedback form opens does not close the activity beneath the form.
                dialog.setOnDismissListener(null);

                submitFeedbackDialog = new SubmitFeedbackDialog(NotificationHandlingActivity.this, new SubmitFeedbackDialog.ClickListener() {
                    @Override
                    public void onSubmit() {
                        // Same hand-over as for the first dialog: the form gives up the finishing
                        // listener and the thank-you dialog takes it, so the activity ends only
                        // when the thank-you dialog is dismissed.
                        submitFeedbackDialog.setOnDismissListener(null);
                        thankYouDialog = new ThankYouDialog(NotificationHandlingActivity.this);
                        thankYouDialog.setOnDismissListener(listener);
                        thankYouDialog.show();
                    }
                });
                // If the form is dismissed without a submit, this listener still closes the
                // activity.
                submitFeedbackDialog.setOnDismissListener(listener);
                submitFeedbackDialog.show();
            }
        });
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * Fetches the signed-in user's orders, finds the one whose book id equals bookId, and opens
     * UploadActivity for it only when its status code passes and the project is stored on this
     * device; every other path finishes.
     */
    private void handleUpload(String bookId) {
        // Without a signed-in user there is no email to query orders by, so the flow ends.
        User user = OpenCartManager.getCurrentUser(this);
        if(user != null) {
            GetOrderListRequest getOrderListRequest = new GetOrderListRequest();
            getOrderListRequest.setKey("YOUR_API_KEY");
            getOrderListRequest.setEmail(user.getEmail());
            Call<GetOrderListResponse> getOrderListResponseCall = OpenCartManagerV2.getInstance()
                    .getOpenCartInterface().getOrderList(getOrderListRequest);
            // enqueue runs the request in the background and reports later through onResponse or
            // onFailure, so finish() is called from the callback and not straight after this line.
            getOrderListResponseCall.enqueue(new Callback<GetOrderListResponse>() {
                @Override
                public void onResponse(Call<GetOrderListResponse> call,
                                       Response<GetOrderListResponse> response) {
                    Log.v("ResponseGetOrders", String.valueOf(response.code()));
                    if(response.isSuccessful()) {
                        GetOrderListResponse getOrderListResponse = response.body();
                        if(getOrderListResponse != null) {

                            OrderListOrder matchingOrder = null;
                            // Takes the first order whose book id matches; any later order with
                            // the same book id is ignored.
                            for (OrderListOrder order : getOrderListResponse.getOrders()) {
                                if(order.getBookId().equals(bookId)) {
                                    matchingOrder = order;
                                    break;
                                }
                            }
                            if(matchingOrder != null) {
                                // Goes on only for status codes below 100 other than 2: for
                                // example 5 continues, while 2 or 150 finish without an upload.
                                if(matchingOrder.getBookStatusCode() < 100 && matchingOrder.getBookStatusCode() != 2) {
                                    // Only start the upload when the project exists locally
                                    if (PrintProjectDatabaseHelper.getProjectByGPSBookId(
                                            NotificationHandlingActivity.this, bookId) != null) {
                                        // UploadActivity gets the order id and a one-element array
                                        // holding the book id.
                                        Intent intent = new Intent(
                                                NotificationHandlingActivity.this,
                                                UploadActivity.class);
                                        intent.putExtra("orderId",
                                                matchingOrder.getOrderId());
                                        intent.putExtra("bookIds",
                                                new String[]{bookId});
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            } else {
                                // No order found.
                                finish();
                            }
                        } else {
                            // Empty response.
                            finish();
                        }
                    } else {
                        // Not successful.
                        finish();
                    }
                }
                // A network or parsing failure is logged and the activity closes without a retry.
                @Override
                public void onFailure(Call<GetOrderListResponse> call, Throwable t) {
                    Log.v("ResponseGetOrders", "Error: " + t.getMessage());
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Asks the server for the default product of the current market and language, maps its SKU to
     * a local Product, makes the collection named by reference current, then opens
     * BookEditActivity; any missing piece finishes instead.
     */
    private void handleStory(String reference) {
        Market market = getStoryApplication().getMarket();

        GetDefaultProductRequest getDefaultProductRequest = new GetDefaultProductRequest(
                "YOUR_API_KEY",
                market.getMarketId(), LocaleUtils.getLanguage());

        Call<GetDefaultProductResponse> getDefaultProductResponseCall =
                OpenCartManagerV2.getInstance()
                            .getOpenCartInterface().getDefaultProduct(getDefaultProductRequest);
        getDefaultProductResponseCall.enqueue(new Callback<GetDefaultProductResponse>() {
            @Override
            public void onResponse(Call<GetDefaultProductResponse> call,
                                   Response<GetDefaultProductResponse> response) {
                Log.v("ResponseGetDefault", String.valueOf(response.code()));
                if(response.isSuccessful()) {
                    GetDefaultProductResponse getDefaultProductResponse = response.body();
                    // An empty body is handled the same way as a response without a SKU.
                    String productSku = getDefaultProductResponse != null ? getDefaultProductResponse.getSku() : null;
                    if(productSku != null) {
                        // SKU lookup in the local product map; a SKU with no entry ends the flow.
                        Product selectedProduct = ProductUtils
                                .getProductSkuMap().get(productSku);
                        if(selectedProduct != null) {
                            // The selected product and the current collection are both stored
                            // before BookEditActivity starts, and its intent carries no extras.
                            getStoryApplication().setSelectedProduct(selectedProduct);
                            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra
                                    = CollectionMediaDescriptorDatabase.Collections.query(NotificationHandlingActivity.this,
                                    reference, true);
                            IxriTraUiEngine.getInstance()
                                    .setCurrentCollection(NotificationHandlingActivity.this,
                                            collectionWithIxriTra, true);
                            Intent intent = new Intent(NotificationHandlingActivity.this,
                                    BookEditActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // No product found.
                            finish();
                        }
                    } else {
                        // No sku found.
                        finish();
                    }
                } else {
                    // Not successful.
                    finish();
                }
            }
            // Same failure handling as the upload flow: log the message and finish.
            @Override
            public void onFailure(Call<GetDefaultProductResponse> call, Throwable t) {
                Log.v("ResponseGetDefault", "Error: " + t.getMessage());
                finish();
            }
        });
    }

    /**
     * Casts the application object, which throws ClassCastException unless the app's application
     * class is StoryApplication.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication)getApplication();
    }
}
