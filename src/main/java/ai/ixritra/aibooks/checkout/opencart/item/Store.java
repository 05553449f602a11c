/*
 * One store location read from JSON: name, street lines, city, one opening-hours string per
 * weekday, and a distance with its unit. Every field is read-only once Gson fills it. The day
 * strings are kept exactly as sent, and no times are parsed from them.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class Store {

    @SerializedName("storeId")
    private String storeId;

    @SerializedName("name")
    private String name;

    @SerializedName("address1")
    private String address1;

    @SerializedName("address2")
    private String address2;

    @SerializedName("city")
    private String city;

    @SerializedName("monday")
    private String monday;

    @SerializedName("tuesday")
    private String tuesday;

    @SerializedName("wednesday")
    private String wednesday;

    @SerializedName("thursday")
    private String thursday;

    @SerializedName("friday")
    private String friday;

    @SerializedName("saturday")
    private String saturday;

    @SerializedName("sunday")
    private String sunday;

    /**
     * distance is a boxed Double and is null when absent. Its unit comes separately in
     * distanceUnit, so comparing two stores' distances needs both fields.
     */
    @SerializedName("distance")
    private Double distance;

    @SerializedName("distanceUnit")
    private String distanceUnit;

    public String getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getMonday() {
        return monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public String getFriday() {
        return friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public String getSunday() {
        return sunday;
    }

    public Double getDistance() {
        return distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }
}
