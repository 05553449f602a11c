/*
 * Room DAO for the notifications table. insertAll stores fetched notifications, getNotifications
 * observes them newest first by sentAt, and markAllAsRead clears the isNew flag on every row.
 */
package ai.ixritra.aibooks.notifications.local;

import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface NotificationDao {
    /**
     * Notifications already stored are left as they are, read state included.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(List<NotificationEntity> notifications);

    @Query("SELECT * FROM notifications ORDER BY sentAt DESC")
    LiveData<List<NotificationEntity>> getNotifications();

    /**
     * Applies to all rows, not only those on screen.
     */
    @Query("UPDATE notifications SET isNew = 0")
    void markAllAsRead();
}
