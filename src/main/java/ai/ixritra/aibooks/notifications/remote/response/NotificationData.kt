/*
 * Pairs one notification with the epoch-style sentAt number it arrived with, read by both Gson and
 * kotlinx.serialization.
 */
package ai.ixritra.aibooks.notifications.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationData(
    @SerializedName("notification") val notification: Notification,
    @SerializedName("sentAt") val sentAt: Long
)
