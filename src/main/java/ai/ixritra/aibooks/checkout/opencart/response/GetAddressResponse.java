/*
 * Wraps a list of addresses read from the JSON "results" array; since the field is named
 * addresses, the annotation, not the field name, sets the wire key.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.OCAddress;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAddressResponse {

    @SerializedName("results")
    @Expose
    private List<OCAddress> addresses = null;

    public List<OCAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<OCAddress> addresses) {
        this.addresses = addresses;
    }

}
