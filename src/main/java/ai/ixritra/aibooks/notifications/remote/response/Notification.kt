/*
 * Describes one notification decoded from JSON, with each property bound by both Gson and kotlinx
 * serialization to a key of the same name.
 */
package ai.ixritra.aibooks.notifications.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Only action and reference accept null; under kotlinx serialization, a missing or null value for
 * any other field makes decoding fail.
 */
@Serializable
data class Notification(
    @SerializedName("action")
    val action: String?,
    @SerializedName("emailNotification")
    val emailNotification: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("notificationPillar")
    val notificationPillar: String,
    @SerializedName("pillar")
    val pillar: Int,
    @SerializedName("pillarType")
    val pillarType: Int,
    @SerializedName("priority")
    val priority: Int,
    @SerializedName("pushNotification")
    val pushNotification: Boolean,
    @SerializedName("reference")
    val reference: String?,
    @SerializedName("subject")
    val subject: String
)
