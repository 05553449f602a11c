/*
 * Wraps the notification list of a response; kotlinx.serialization uses an empty list when the
 * data key is absent.
 */
package ai.ixritra.aibooks.notifications.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationResponse(
    @SerializedName("data") var data: List<NotificationData> = emptyList(),
)
