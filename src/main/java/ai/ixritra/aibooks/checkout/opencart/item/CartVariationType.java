/*
 * Holds a variation type and name that Gson can fill; the class has no accessors.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class CartVariationType {

    @SerializedName("type")
    private String type;

    @SerializedName("name")
    private String name;
}
