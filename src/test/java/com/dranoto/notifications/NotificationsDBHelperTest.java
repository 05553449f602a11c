package com.dranoto.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The notifications database that the book engine writes a "New album" row to for each book. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsDBHelperTest {

    private final NotificationsDBHelper db = new NotificationsDBHelper(RuntimeEnvironment.getApplication());

    @Test
    public void storesEachAlbumOnceAndMarksItRead() {
        int newAlbum = Notification.notificationType.indexOf("New album");
        db.addNotification(new Notification("album-1", newAlbum, 1000L, false));
        db.addNotification(new Notification("album-2", newAlbum, 2000L, false));
        // the same title again is not stored twice
        db.addNotification(new Notification("album-1", newAlbum, 3000L, false));

        List<Notification> all = db.getAllNotifications();
        assertEquals(2, all.size());
        // a stored row equals a new one for the same album, whenever it was made
        assertTrue(all.contains(new Notification("album-2", newAlbum, 9999L, true)));

        Notification first = db.getNotification("album-1");
        assertEquals("New album", first.getType());
        assertEquals(1000L, first.getLastModified());
        assertFalse(first.isReaded());

        first.setReaded(true);
        assertEquals(1, db.updateNotification(first));
        assertTrue(db.getNotification(first.getId()).isReaded());

        db.deleteNotification(first);
        assertNull(db.getNotification("album-1"));
    }
}
