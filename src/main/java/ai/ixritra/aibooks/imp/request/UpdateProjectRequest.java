/*
 * Gson request body that pairs a device id string with a Product, written under the keys deviceId
 * and product; both stay null until their setters are called.
 */
package ai.ixritra.aibooks.imp.request;

import ai.ixritra.aibooks.imp.item.Product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateProjectRequest {

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("product")
    @Expose
    private Product product;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
