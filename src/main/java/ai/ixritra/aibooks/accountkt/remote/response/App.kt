/*
 * Holds five string fields of an app entry in a remote response, readable by both Gson and
 * kotlinx.serialization under identical key names.
 */
package ai.ixritra.aibooks.accountkt.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx.serialization fails on JSON missing any of these keys.
 */
@Serializable
data class App(
    @SerializedName("scheme" )
    var scheme: String,
    @SerializedName("apn" )
    var apn: String,
    @SerializedName("ibi" )
    var ibi: String,
    @SerializedName("isi" )
    var isi: String,
    @SerializedName("dynamic" )
    var dynamic: String
)
