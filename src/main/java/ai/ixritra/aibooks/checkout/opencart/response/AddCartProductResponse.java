/*
 * Wraps the cart items returned after adding a product, which Gson reads from the JSON array under
 * "results"; the list stays null when that key is absent.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.OCCartItem;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddCartProductResponse {

    @SerializedName("results")
    @Expose
    private List<OCCartItem> results = null;

    public List<OCCartItem> getResults() {
        return results;
    }

    public void setResults(List<OCCartItem> results) {
        this.results = results;
    }

}
