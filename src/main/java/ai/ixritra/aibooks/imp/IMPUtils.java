/*
 * Each public method builds a body (a request object, a NotificationRequest or a plain map) and
 * passes it with an endpoint path to post. post joins the path to getBaseURL, turns the body into
 * JSON with the shared Gson and enqueues it on the shared OkHttpClient. Methods given a Context
 * first look up the device id through StoryApplication.
 */
package ai.ixritra.aibooks.imp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.imp.item.Product;
import ai.ixritra.aibooks.imp.item.Story;
import ai.ixritra.aibooks.imp.request.UpdateProjectRequest;
import ai.ixritra.aibooks.imp.request.UpdateStoryRequest;
import ai.ixritra.aibooks.notifications.remote.request.NotificationRequest;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the IMP (notification and personalisation) server up to date with this device's projects
 * and stories, and tells it which notifications were opened. Every call is sent in the background;
 * a failure is only logged. The server is at the system property "puppibook.imp.url"
 * (default https://imp.example/).
 */
public class IMPUtils {
    private static final String TAG = IMPUtils.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for all calls, so they share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    public static String getBaseURL() {
        // Read on every call, so a property set later applies to later posts; post appends the
        // path directly, so the value must end with a slash.
        return System.getProperty("puppibook.imp.url", "https://imp.example/");
    }

    public static void updateProject(String deviceId, String metaTitle, long projectId) {
        UpdateProjectRequest request = new UpdateProjectRequest();
        request.setDeviceId(deviceId);
        request.setProduct(new Product(projectId, metaTitle));
        post("api/imp/project/update", request);
    }

    public static void deleteProject(String deviceId, long projectId) {
        UpdateProjectRequest request = new UpdateProjectRequest();
        request.setDeviceId(deviceId);
        request.setProduct(new Product(projectId, null));
        post("api/imp/project/delete", request);
    }

    /**
     * The context must belong to the app's StoryApplication (an Activity or the application).
     */
    public static void updateStory(Context context, String collectionId) {
        UpdateStoryRequest request = new UpdateStoryRequest();
        request.setDeviceId(getDeviceId(context));
        request.setStory(new Story(collectionId, null));
        post("api/imp/story/update", request);
    }

    public static void updateDeviceAndStories(Context context) {
        post("api/imp/device/update", new NotificationRequest(getDeviceId(context)));
    }

    public static void trackNotificatin(String deviceId, String action, String email, String notificationId) {
        // A plain map serializes to a JSON object with these four keys; HashMap order is not
        // fixed, so key order in the JSON may vary.
        Map<String, String> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("action", action);
        body.put("email", email);
        body.put("notificationId", notificationId);
        post("api/imp/notification/track", body);
    }

    private static String getDeviceId(Context context) {
        Context app = context instanceof Activity ? ((Activity) context).getApplication() : context.getApplicationContext();
        // If the application is not a StoryApplication, this cast throws ClassCastException on the
        // caller's thread before anything is enqueued, so the logging callback never sees it.
        return ((StoryApplication) app).getFirebaseDeviceId();
    }

    private static void post(final String path, Object body) {
        // Serialization happens here on the caller's thread; only the network call is deferred.
        Request request = new Request.Builder()
                .url(getBaseURL() + path)
                .post(RequestBody.create(JSON, gson.toJson(body)))
                .build();
        // enqueue returns at once; the callbacks run later on OkHttp's background threads, so they
        // must not touch views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, path + ": error = " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // HTTP error statuses arrive here, not in onFailure, and only their code is
                // logged.
                Log.i(TAG, path + ": code = " + response.code());
                // Closing releases the connection back to the pool; the body is never read.
                response.close();
            }
        });
    }
}
