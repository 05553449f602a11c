package com.dranoto.notifications;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A row of the notifications table. The title names what the notification is about (an album's
 * id or output file) and the type is one of notificationType.
 */
public class Notification {
    public static final List<String> notificationType = Arrays.asList("New album");

    private int id;
    private String title;
    private String type;
    private long lastModified;
    private boolean readed;

    public Notification() {
    }

    /** typeIndex is the type's index in notificationType. */
    public Notification(String title, int typeIndex, long lastModified, boolean readed) {
        this.title = title;
        this.type = notificationType.get(typeIndex);
        this.lastModified = lastModified;
        this.readed = readed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    /** The same title and type make the same notification, whenever and whether it was read. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Notification)) {
            return false;
        }
        Notification other = (Notification) o;
        return Objects.equals(title, other.title) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, type);
    }

    @Override
    public String toString() {
        return "Notification{id=" + id + ", title=" + title + ", type=" + type
                + ", lastModified=" + lastModified + ", readed=" + readed + "}";
    }
}
