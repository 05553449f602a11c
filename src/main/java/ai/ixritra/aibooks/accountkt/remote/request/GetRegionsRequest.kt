/*
 * Request payload whose three fields are required and non-null. Its Gson and kotlinx.serialization
 * keys both match the property names.
 */
package ai.ixritra.aibooks.accountkt.remote.request

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class GetRegionsRequest(
    @SerializedName("key")
    var key: String,
    @SerializedName("countryId")
    var countryId: Int,
    @SerializedName("language")
    var language: String
)
