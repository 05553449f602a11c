/*
 * Holds the status and statusCode strings of a tracking response; neither has a default, so
 * kotlinx.serialization requires both.
 */
package ai.ixritra.aibooks.notifications.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class TrackNotificationResponse(
    @SerializedName("status") var status: String,
    @SerializedName("statusCode") var statusCode: String
)
