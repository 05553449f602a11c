/*
 * Checks the notification store in a Room database held in memory. Each test writes entities built
 * from server-shaped notifications through the DAO, then reads them back through the DAO's
 * LiveData query with a helper that observes it and runs the main looper. The database is built
 * before each test and closed after it, so no rows carry over from one test to the next.
 */
package ai.ixritra.aibooks.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixritra.aibooks.notifications.local.NotificationDatabase;
import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity;
import ai.ixritra.aibooks.notifications.remote.response.Notification;
import ai.ixritra.aibooks.notifications.remote.response.NotificationData;
import ai.ixritra.aibooks.notifications.remote.response.NotificationDataKt;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The notifications list: server notifications are stored as new, newest first; a notification
 * fetched again keeps its read state; showing the list marks all of them read.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseTest {
    /**
     * Replaced for each test by setUp and closed by tearDown.
     */
    private NotificationDatabase db;

    @Before
    public void setUp() {
        // Held in memory so nothing reaches disk. Room would otherwise reject these DAO calls,
        // which the tests make on the thread they run on.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), NotificationDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Uses the same conversion that server data goes through, so conversion rules such as null
     * handling are covered. The message and subject include sentAt so the rows can be told apart.
     * The other fields are fixed values.
     */
    private static NotificationEntity fromServer(long sentAt, String action, String reference) {
        Notification notification = new Notification(action, false, "message " + sentAt, "name", "pillar",
                1, 2, 3, true, reference, "subject " + sentAt);
        return NotificationDataKt.toNotificationEntity(new NotificationData(notification, sentAt));
    }

    /**
     * Returns the first list the LiveData delivers, or null if none comes. The observer stays
     * attached after the first value arrives.
     */
    private List<NotificationEntity> stored() throws InterruptedException {
        LiveData<List<NotificationEntity>> live = db.notificationDao().getNotifications();
        AtomicReference<List<NotificationEntity>> value = new AtomicReference<>();
        live.observeForever(value::set);
        // Makes at most 50 tries with a 20 ms sleep each, so about one second. Each try idles the
        // main looper so that LiveData can deliver to its observer.
        for (int i = 0; i < 50 && value.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.get();
    }

    @Test
    public void serverNotificationsAreStoredNewestFirstAndNew() throws Exception {
        // The older row is inserted first, so a newest-first result has to come from the query and
        // not from the order of insertion.
        db.notificationDao().insertAll(Arrays.asList(fromServer(100L, "cart", "42"), fromServer(200L, null, null)));
        List<NotificationEntity> list = stored();
        assertEquals(2, list.size());
        // The row sent at 200 comes before the row sent at 100.
        assertEquals(Long.valueOf(200L), list.get(0).getSentAt());
        // A missing action or reference is stored as an empty string.
        assertEquals("", list.get(0).getAction());
        assertEquals("cart", list.get(1).getAction());
        assertEquals("42", list.get(1).getReference());
        // Neither row has been marked read, so both are still new.
        assertTrue(list.get(0).isNew() && list.get(1).isNew());
    }

    @Test
    public void readStateSurvivesAFetchOfTheSameNotification() throws Exception {
        db.notificationDao().insertAll(Collections.singletonList(fromServer(100L, "history", "7")));
        // Marks the only stored row, the one sent at 100, as read.
        db.notificationDao().markAllAsRead();
        // The row sent at 100 comes again, now alongside a new row sent at 300.
        db.notificationDao().insertAll(Arrays.asList(fromServer(100L, "history", "7"), fromServer(300L, "upload", "b1")));
        List<NotificationEntity> list = stored();
        assertEquals(2, list.size());
        // Newest first: index 0 is the new row sent at 300.
        assertTrue(list.get(0).isNew());
        // The row sent at 100 is still read after the second insert.
        assertFalse(list.get(1).isNew());
    }
}
