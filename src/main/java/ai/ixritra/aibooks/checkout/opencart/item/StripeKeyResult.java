/*
 * Carries the publishable payment key returned by the server, read from the publishableKey JSON
 * field.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class StripeKeyResult {

    @SerializedName("publishableKey")
    private String publishableKey;

    public String getPublishableKey() {
        return publishableKey;
    }
}
