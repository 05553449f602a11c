/*
 * Request body with a single key field, set once and read only by the serializer.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class OrderStatusRequest {

    @SerializedName("key")
    private String key;

    public void setKey(String key) {
        this.key = key;
    }
}
