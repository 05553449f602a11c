/*
 * Gson-mapped holder for one float multiplier, exposed through plain accessors.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Pack {
    /**
     * Gson fills the object through its no-argument constructor, so a missing "multiplier" key
     * leaves 1.0 rather than 0.
     */
    @Expose
    @SerializedName("multiplier")
    private float multiplier = 1.0f;

    public float getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;
    }
}
