package ai.ixritra.aibooks.checkout.gps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit client of the print server ("GPS"), the upload region it hands out and
 * the checkout log that is pushed to it. The base URL is the system property "puppibook.gps.url"
 * when it is set (runs and tests point it at a local server), else the print-server host.
 */
public class GPSManager {
    private static final String TAG = "GPSManager";

    private static GPSManager instance;

    private final GPSInterface gpsInterface;
    private String region;
    private final StringBuffer log = new StringBuffer();
    private final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

    private GPSManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("puppibook.gps.url", "https://gps.example/prod/"))
                .client(client)
                // Answers are handed to the callers on the main thread, as the screens that call expect.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        gpsInterface = retrofit.create(GPSInterface.class);
    }

    public static synchronized GPSManager getInstance() {
        if (instance == null) {
            instance = new GPSManager();
        }
        return instance;
    }

    public GPSInterface getGpsInterface() {
        return gpsInterface;
    }

    /**
     * The value of the X-Albumstory header every call sends.
     */
    public String getGpsAuth() {
        return "YOUR_GPS_API_KEY";
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void appendLogLine(final String sourceMethod, final String sourceText, final String message) {
        // Same line format as ShoppingCartItem: timestamp, a tab, then "method: text: message".
        log.append(logDateFormat.format(new Date()))
                .append("\t").append(sourceMethod).append(": ").append(sourceText).append(": ").append(message).append("\n");
    }

    public void appendLogLine(final String sourceMethod, final String sourceText, final int message) {
        appendLogLine(sourceMethod, sourceText, String.valueOf(message));
    }

    public String getLog() {
        return log.toString();
    }

    public void resetLog() {
        log.setLength(0);
    }

    /**
     * Sends a log under its key (a book id or "order-<id>"). Failures are only logged.
     */
    public void pushLog(String key, String logText) {
        Map<String, String> body = new HashMap<>();
        body.put("log", logText);
        gpsInterface.pushLog(getGpsAuth(), key, body).enqueue(new IgnoreCallback("pushLog"));
    }

    public void sendUploadError(String bookId, String fileName, String type, String message) {
        Map<String, String> body = new HashMap<>();
        body.put("bookId", bookId);
        body.put("fileName", fileName);
        body.put("type", type);
        body.put("message", message);
        gpsInterface.sendUploadError(getGpsAuth(), body).enqueue(new IgnoreCallback("sendUploadError"));
    }

    private static class IgnoreCallback implements Callback<ResponseBody> {
        private final String name;

        IgnoreCallback(String name) {
            this.name = name;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            Log.i(TAG, name + ":onResponse: " + response.code());
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.i(TAG, name + ":onFailure: " + t.getMessage());
        }
    }
}
