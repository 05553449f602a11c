/*
 * One stored notification as a Room entity. Room's DAO and database code use its getters to write
 * the notifications table and its constructor to read it back. Fields are set only through the
 * constructor and there are no setters, so an instance never changes after it is built. The read
 * state changes only through the table's UPDATE. sentAt is the key, so a notification fetched
 * again lands on its existing row.
 */
package ai.ixritra.aibooks.notifications.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A notification received from the IMP server, kept on the device. sentAt identifies it, so a
 * notification fetched again keeps its stored read state.
 */
@Entity(tableName = "notifications")
public class NotificationEntity {
    /**
     * A boxed Long marked NonNull gives a NOT NULL primary-key column. The insert code unboxes it
     * with bindLong.
     */
    @PrimaryKey
    @NonNull
    private Long sentAt;
    private String action;
    private boolean emailNotification;
    private String message;
    private String name;
    private String notificationPillar;
    private int pillar;
    private int pillarType;
    private int priority;
    private boolean pushNotification;
    private String reference;
    private String subject;
    /**
     * True until the notifications screen has been shown.
     */
    private boolean isNew;

    /**
     * The read code in NotificationDao_Impl passes values by position, so the parameter order here
     * must match the order of its cursor reads.
     */
    public NotificationEntity(@NonNull Long sentAt, String action, boolean emailNotification, String message,
                              String name, String notificationPillar, int pillar, int pillarType, int priority,
                              boolean pushNotification, String reference, String subject, boolean isNew) {
        this.sentAt = sentAt;
        this.action = action;
        this.emailNotification = emailNotification;
        this.message = message;
        this.name = name;
        this.notificationPillar = notificationPillar;
        this.pillar = pillar;
        this.pillarType = pillarType;
        this.priority = priority;
        this.pushNotification = pushNotification;
        this.reference = reference;
        this.subject = subject;
        this.isNew = isNew;
    }

    @NonNull
    public Long getSentAt() {
        return sentAt;
    }

    public String getAction() {
        return action;
    }

    public boolean isEmailNotification() {
        return emailNotification;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getNotificationPillar() {
        return notificationPillar;
    }

    public int getPillar() {
        return pillar;
    }

    public int getPillarType() {
        return pillarType;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isPushNotification() {
        return pushNotification;
    }

    public String getReference() {
        return reference;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Stored as 1 or 0, and false for every row after markAllAsRead.
     */
    public boolean isNew() {
        return isNew;
    }
}
