/*
 * Unlike the list wrappers, maps the JSON "results" key to a single StripeKeyResult object, so an
 * object is expected there; it stays null when the key is absent.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.StripeKeyResult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetStripeKeyResponse {
    @SerializedName("results")
    @Expose
    private StripeKeyResult stripeKeyResult;

    public StripeKeyResult getStripeKeyResult() {
        return stripeKeyResult;
    }

    public void setStripeKeyResult(StripeKeyResult stripeKeyResult) {
        this.stripeKeyResult = stripeKeyResult;
    }
}
