/*
 * Carries the inputs of a nearest-stores lookup as a Gson bean: a key, a starting latitude and
 * longitude, and a distance unit. Each field is written under the JSON name set in its annotation.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetNearestStoresRequest {
    @SerializedName("key")
    @Expose
    private String key;
    /**
     * Coordinates are boxed Doubles, so an unset one stays null, and Gson's default settings leave
     * it out of the JSON rather than sending zero.
     */
    @SerializedName("latitudeFrom")
    @Expose
    private Double latitudeFrom;
    @SerializedName("longitudeFrom")
    @Expose
    private Double longitudeFrom;
    @SerializedName("distanceUnit")
    @Expose
    private String distanceUnit;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Double getLatitudeFrom() {
        return latitudeFrom;
    }

    public void setLatitudeFrom(Double latitudeFrom) {
        this.latitudeFrom = latitudeFrom;
    }

    public Double getLongitudeFrom() {
        return longitudeFrom;
    }

    public void setLongitudeFrom(Double longitudeFrom) {
        this.longitudeFrom = longitudeFrom;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }
}
