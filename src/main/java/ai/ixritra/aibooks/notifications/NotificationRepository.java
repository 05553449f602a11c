/*
 * Shows the device's notifications as a LiveData over the local Room table and refreshes that
 * table from the IMP server. getNotifications posts the device id as JSON. On a successful reply
 * it maps each NotificationData to a NotificationEntity and inserts the batch, so the returned
 * LiveData emits again once the rows land. markAllAsRead runs its update on a single background
 * thread. The OkHttp client and that executor are static and shared by every repository instance;
 * the database passed in is the only state each instance holds.
 */
package ai.ixritra.aibooks.notifications;

import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.notifications.local.NotificationDatabase;
import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity;
import ai.ixritra.aibooks.notifications.remote.request.NotificationRequest;
import ai.ixritra.aibooks.notifications.remote.response.NotificationData;
import ai.ixritra.aibooks.notifications.remote.response.NotificationDataKt;
import ai.ixritra.aibooks.notifications.remote.response.NotificationResponse;

import android.util.Log;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The notifications of this device. The stored list is returned at once; the IMP server's list
 * is fetched in the background and its new notifications are added to it.
 */
public class NotificationRepository {
    private static final String TAG = NotificationRepository.class.getSimpleName();
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * A single thread runs queued updates one after another, in the order they were submitted,
     * away from the caller's thread.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final NotificationDatabase database;

    public NotificationRepository(NotificationDatabase database) {
        this.database = database;
    }

    /**
     * Returns at once with the stored rows, and the network call only feeds the table. A failed or
     * refused request leaves the stored list as it was and shows up only in the log.
     */
    public LiveData<List<NotificationEntity>> getNotifications(String deviceId) {
        Request request = new Request.Builder()
                .url(IMPUtils.getBaseURL() + "api/imp/notifications")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        new Gson().toJson(new NotificationRequest(deviceId))))
                .build();
        // OkHttp runs these callbacks on its worker threads, which is where the blocking insertAll
        // below runs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "getNotifications: error = " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx code or a missing body ends the callback here, and finally still
                    // closes the response.
                    if (!response.isSuccessful() || response.body() == null) {
                        Log.i(TAG, "getNotifications: code = " + response.code());
                        return;
                    }
                    // Gson parse errors and mapping errors are RuntimeExceptions and are caught
                    // below. An IOException from reading the body goes on to OkHttp.
                    NotificationResponse body = new Gson().fromJson(response.body().string(), NotificationResponse.class);
                    List<NotificationEntity> entities = new ArrayList<>();
                    // A null parsed body or a null data list yields an empty list, so insertAll
                    // runs with nothing to insert.
                    if (body != null && body.getData() != null) {
                        for (NotificationData data : body.getData()) {
                            entities.add(NotificationDataKt.toNotificationEntity(data));
                        }
                    }
                    // The DAO's IGNORE strategy skips rows whose sentAt is already stored, so a
                    // notification the user has read stays read.
                    database.notificationDao().insertAll(entities);
                } catch (RuntimeException e) {
                    Log.i(TAG, "getNotifications: error = " + e.getMessage());
                } finally {
                    // Releases the connection whether the body was read, skipped or failed to
                    // parse.
                    response.close();
                }
            }
        });
        // This LiveData observes the notifications table, so the insert above triggers a fresh
        // emission.
        return database.notificationDao().getNotifications();
    }

    /**
     * Returns before the update has run. Observers of getNotifications see isNew cleared once it
     * commits.
     */
    public void markAllAsRead() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.notificationDao().markAllAsRead();
            }
        });
    }
}
