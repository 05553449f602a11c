/*
 * Request body holding one device ID, sent under the JSON key deviceId.
 */
package ai.ixritra.aibooks.notifications.remote.request

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationRequest(
    @SerializedName("deviceId")
    var deviceId: String
)
