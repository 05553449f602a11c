/*
 * Gson request body that sends key, marketId and language under the same JSON names.
 */
package ai.ixritra.aibooks.checkout.opencart.request

import com.google.gson.annotations.SerializedName

data class GetDefaultProductRequest (
    @SerializedName("key") var key: String,
    @SerializedName("marketId") var marketId: Int,
    @SerializedName("language") var language: String
)
