/*
 * Read-only reply carrying the new customerId, which stays 0 if the reply lacks it.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.SerializedName;

public class RegisterUserResponse {

    @SerializedName("customerId")
    private int customerId;

    public int getCustomerId() {
        return customerId;
    }
}
