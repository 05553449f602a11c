/*
 * One shipping option read from JSON, with a tag, a numeric value, a type, a display name, an icon
 * and a delivery date string.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class ShippingMethod {

    @SerializedName("tag")
    private String tag;

    /**
     * Boxed Double, so a method whose JSON has no value reads as null, not 0.
     */
    @SerializedName("value")
    private Double value;

    @SerializedName("type")
    private String type;

    @SerializedName("name")
    private String name;

    @SerializedName("icon")
    private String icon;

    @SerializedName("deliveryDate")
    private String deliveryDate;

    public String getTag() {
        return tag;
    }

    public Double getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }
}
