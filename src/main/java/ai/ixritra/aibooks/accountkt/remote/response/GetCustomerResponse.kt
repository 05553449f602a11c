/*
 * Carries a customer's profile as decoded from JSON; every key equals its property name, telephone
 * and referralMessage may be null, and referralMessage's constructor default is a new
 * ReferralMessage, so callers leaving it out get an instance rather than null.
 */
package ai.ixritra.aibooks.accountkt.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class GetCustomerResponse(
    @SerializedName("firstname")
    var firstname: String,
    @SerializedName("lastname")
    var lastname: String,
    @SerializedName("email")
    var email: String,
    @SerializedName("telephone")
    var telephone: String?,
    @SerializedName("referral_id")
    var referral_id: String,
    @SerializedName("referralMessage")
    var referralMessage: ReferralMessage?= ReferralMessage(),
    @SerializedName("app")
    var app: App
)
