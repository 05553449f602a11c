package ai.ixritra.aibooks.notifications.local;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The notifications database; NotificationDatabase_Impl is the concrete one that Room builds.
 * StoryApplication keeps the one instance of the app.
 */
public abstract class NotificationDatabase extends RoomDatabase {
    private static final String DB_NAME = "notification-db";

    public abstract NotificationDao notificationDao();

    public static NotificationDatabase getInstance(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), NotificationDatabase.class, DB_NAME)
                .fallbackToDestructiveMigration()
                .build();
    }
}
