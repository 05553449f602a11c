/*
 * Read-only reply wrapping the "stores" array; getStores hands back that list itself, or null if
 * the key is missing.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.Store;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class GetNearestStoresResponse {

    @SerializedName("stores")
    private List<Store> stores;

    public List<Store> getStores() {
        return stores;
    }
}
