package ai.ixritra.aibooks.checkout.opencart;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

/**
 * Holds the one Retrofit client of the store API. The base URL is the system property
 * "puppibook.store.url" when it is set (runs and tests point it at a local server), else the
 * store host.
 */
public class OpenCartManagerV2 {

    private static OpenCartManagerV2 instance;

    private final OpenCartInterfaceV2 openCartInterface;

    private OpenCartManagerV2() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("puppibook.store.url", "https://store.example/"))
                .client(client)
                // Answers are handed to the callers on the main thread, as the screens that call expect.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        openCartInterface = retrofit.create(OpenCartInterfaceV2.class);
    }

    public static synchronized OpenCartManagerV2 getInstance() {
        if (instance == null) {
            instance = new OpenCartManagerV2();
        }
        return instance;
    }

    public OpenCartInterfaceV2 getOpenCartInterface() {
        return openCartInterface;
    }
}
