/*
 * Gson data holder for a JSON object with the keys dates, location, photos, timezone, subtitle and
 * home; each field is bound to one key by @SerializedName and has a plain getter and setter.
 */
package ai.ixritra.aibooks.imp.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Metadata {

    /**
     * Nested object that Gson parses into a Dates instance; it stays null when the key is absent
     * from the JSON.
     */
    @SerializedName("dates")
    @Expose
    private Dates dates;
    @SerializedName("location")
    @Expose
    private String location;
    /**
     * Boxed Integer rather than int, so a missing photos key leaves null instead of 0, and callers
     * must check before unboxing.
     */
    @SerializedName("photos")
    @Expose
    private Integer photos;
    @SerializedName("timezone")
    @Expose
    private String timezone;
    @SerializedName("subtitle")
    @Expose
    private String subtitle;
    /**
     * Boxed Boolean, so an absent home key reads as null rather than false.
     */
    @SerializedName("home")
    @Expose
    private Boolean home;

    public Dates getDates() {
        return dates;
    }

    public void setDates(Dates dates) {
        this.dates = dates;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getPhotos() {
        return photos;
    }

    public void setPhotos(Integer photos) {
        this.photos = photos;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Boolean getHome() {
        return home;
    }

    public void setHome(Boolean home) {
        this.home = home;
    }

}
