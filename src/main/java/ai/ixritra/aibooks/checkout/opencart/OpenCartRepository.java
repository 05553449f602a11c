/*
 * Builds a product-list request for one market, sends it through the shared OpenCartManagerV2
 * client and publishes the answer through a new LiveData. The one instance keeps the application
 * context, which it needs for the files directory and for the ProductUtils load.
 */
package ai.ixritra.aibooks.checkout.opencart;

import ai.ixritra.aibooks.checkout.opencart.request.ListProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.LocaleUtils;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the product catalogue of a market from the store. A fetched catalogue is cached in
 * prod_products.json and loaded into ProductUtils before it is handed on, so observers find every
 * product by id. A failed fetch hands on null.
 */
public class OpenCartRepository {
    private static final String TAG = "OpenCartRepository";

    private static OpenCartRepository instance;

    private final Context context;

    private OpenCartRepository(Context context) {
        // The application context outlives any screen, so the singleton holds no Activity; the
        // context passed on later getInstance calls is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized OpenCartRepository getInstance(Context context) {
        if (instance == null) {
            instance = new OpenCartRepository(context);
        }
        return instance;
    }

    /**
     * Returns at once with an empty LiveData; each call sends its own request, and either
     * onResponse or onFailure then sets the value once.
     */
    public LiveData<ListProductsResponse> getProductsFromOC(int marketId) {
        final MutableLiveData<ListProductsResponse> data = new MutableLiveData<>();

        ListProductsRequest request = new ListProductsRequest();
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        request.setVersion(2);
        request.setMarketId(marketId);
        // The language is read when the request is built, so a later locale change takes effect
        // only on the next call.
        request.setLanguage(LocaleUtils.getLanguage());

        OpenCartManagerV2.getInstance().getOpenCartInterface().listProducts(request).enqueue(new Callback<ListProductsResponse>() {
            @Override
            public void onResponse(Call<ListProductsResponse> call, Response<ListProductsResponse> response) {
                // A non-2xx status is treated like an empty body: for a 500 answer isSuccessful is
                // false, body is null, nothing is cached and observers get null.
                ListProductsResponse body = response.isSuccessful() ? response.body() : null;
                if (body != null) {
                    // FileWriter without append replaces the previous cache file on each
                    // successful fetch.
                    try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "prod_products.json"))) {
                        writer.write(new Gson().toJson(body));
                    } catch (IOException e) {
                        Log.i(TAG, "getProductsFromOC: cache not written: " + e.getMessage());
                    }
                    // Runs even when the write above failed; that failure is only logged.
                    ProductUtils.loadProductsFromCache(context);
                }
                // setValue is allowed here because the client's callback executor posts every
                // callback to the main looper.
                data.setValue(body);
            }

            @Override
            public void onFailure(Call<ListProductsResponse> call, Throwable t) {
                Log.i(TAG, "getProductsFromOC:onFailure: " + t.getMessage());
                data.setValue(null);
            }
        });
        return data;
    }
}
