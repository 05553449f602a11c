/*
 * Gson response with a single sku, which is null when the JSON omits it or sends null.
 */
package ai.ixritra.aibooks.checkout.opencart.response

import com.google.gson.annotations.SerializedName

data class GetDefaultProductResponse(
    @SerializedName("sku") var sku : String?
)
