/*
 * Request payload of four nullable strings. Its Gson names equal the property names, so Gson and
 * kotlinx.serialization produce the same JSON keys.
 */
package ai.ixritra.aibooks.accountkt.remote.request

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an empty instance is valid.
 */
@Serializable
data class GetCustomerRequest(
    @SerializedName("key")
    var key: String? = null,
    @SerializedName("env")
    var env: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("market")
    var market: String? = null
)
