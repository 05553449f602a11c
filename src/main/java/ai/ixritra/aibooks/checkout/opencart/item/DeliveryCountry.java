/*
 * Holds one delivery country as Gson reads it: ISO codes, phone code, flag URL, a sort order and a
 * market id, plus a fixed placeholder drawable for the flag. Because equals and hashCode both rest
 * on the id, hash-based sets and maps treat two copies with the same id as one entry.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;
import com.puppibook.app.R;

/**
 * A country the store delivers to. Two countries are equal when their ids are.
 */
public class DeliveryCountry {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("isoCode2")
    private String isoCode2;

    @SerializedName("isoCode3")
    private String isoCode3;

    @SerializedName("phoneCode")
    private String phoneCode;

    @SerializedName("icon")
    private String icon;

    /**
     * Only stored here; nothing in this class sorts by it.
     */
    @SerializedName("order")
    private int order;

    @SerializedName("marketId")
    private int marketId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsoCode2() {
        return isoCode2;
    }

    public void setIsoCode2(String isoCode2) {
        this.isoCode2 = isoCode2;
    }

    public String getIsoCode3() {
        return isoCode3;
    }

    public void setIsoCode3(String isoCode3) {
        this.isoCode3 = isoCode3;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    /**
     * The URL of the flag image.
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The drawable shown while the flag image loads.
     */
    public int getIconResId() {
        // Returns the same resource for every country, whatever its icon URL.
        return R.drawable.ic_flag_placeholder;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getMarketId() {
        return marketId;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain DeliveryCountry, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        // No other field is compared: two objects with id 81 but names in different languages are
        // equal, and a HashSet keeps only the first one added.
        return id == ((DeliveryCountry) o).id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, since equal countries share
        // their id and thus their hash.
        return id;
    }
}
