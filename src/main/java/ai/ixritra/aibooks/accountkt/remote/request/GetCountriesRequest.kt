/*
 * Bundles key, env and language for a remote request; property names match the Gson keys, so both
 * serializers agree.
 */
package ai.ixritra.aibooks.accountkt.remote.request

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class GetCountriesRequest (
    @SerializedName("key")
    var key: String,
    @SerializedName("env")
    var env: String,
    @SerializedName("language")
    var language: String
)
