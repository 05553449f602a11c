/*
 * Bundles key, env, email and a nullable marketId for a remote request, annotated for both Gson
 * and kotlinx.serialization.
 */
package ai.ixritra.aibooks.accountkt.remote.request

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class GetAddressRequest(
    @SerializedName("key")
    var key: String,
    @SerializedName("env")
    var env: String,
    @SerializedName("email")
    var email: String,
    @SerializedName("marketId")
    var marketId: Int?
)
