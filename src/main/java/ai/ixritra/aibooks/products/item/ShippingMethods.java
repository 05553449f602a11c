/*
 * Gson-mapped pair of "dth" and "pis" flags, with plain accessors and a toString for logging.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShippingMethods {

    /**
     * Boxed Boolean keeps three states: true, false, or null when the key is missing. Unboxing a
     * null into a boolean throws NullPointerException, and toString prints it as "null".
     */
    @Expose
    @SerializedName("dth")
    private Boolean dth;
    @Expose
    @SerializedName("pis")
    private Boolean pis;

    public Boolean getDth() {
        return dth;
    }

    public void setDth(Boolean dth) {
        this.dth = dth;
    }

    public Boolean getPis() {
        return pis;
    }

    public void setPis(Boolean pis) {
        this.pis = pis;
    }

    @Override
    public String toString() {
        return "ShippingMethods{" +
                "dth=" + dth +
                ", pis=" + pis +
                '}';
    }
}
