/*
 * Region record with id, name, code and order that both Gson and kotlinx.serialization can read;
 * only id can be reassigned.
 */
package ai.ixritra.aibooks.accountkt.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class Region(
    @SerializedName("id") var id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("code") val code: String,
    @SerializedName("order") val order: Int
)
