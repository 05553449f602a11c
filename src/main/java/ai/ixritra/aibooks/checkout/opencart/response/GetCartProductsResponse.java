/*
 * Wraps the cart product entries found under the JSON "results" key; the list is null when the
 * response omits that key, so callers should test it before iterating.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.GetCartProductResult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetCartProductsResponse {

    @SerializedName("results")
    @Expose
    private List<GetCartProductResult> results = null;

    public List<GetCartProductResult> getResults() {
        return results;
    }

    public void setResults(List<GetCartProductResult> results) {
        this.results = results;
    }

}
