/*
 * Read-only reply wrapping the "countries" array; getCountries returns that list itself, or null
 * when the key is missing.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class GetCountriesResponse {

    @SerializedName("countries")
    private List<DeliveryCountry> countries;

    public List<DeliveryCountry> getCountries() {
        return countries;
    }
}
