package ai.ixritra.aibooks.accountkt.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Messages
 *
 */
@Serializable
data class ReferralMessage(
    @SerializedName("share")
    var share: String? = null,
    @SerializedName("social")
    var social: String? = null,
)
