/*
 * Wraps the order status entries Gson reads from the JSON "results" array; a response without that
 * key leaves the list null, so check before iterating.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.OrderStatusResult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderStatusResponse {

    @SerializedName("results")
    @Expose
    private List<OrderStatusResult> results = null;

    public List<OrderStatusResult> getResults() {
        return results;
    }

    public void setResults(List<OrderStatusResult> results) {
        this.results = results;
    }

}
