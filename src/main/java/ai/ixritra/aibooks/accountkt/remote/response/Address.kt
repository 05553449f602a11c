/*
 * Holds one address as received in a remote account response: recipient name and company, two
 * street lines, city, state, postcode, country with its two ISO codes, numeric ids and telephone.
 */
package ai.ixritra.aibooks.accountkt.remote.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Annotated for both kotlinx.serialization and Gson; each Gson name equals its property name, so
 * both libraries read the same JSON keys. No field is nullable or has a default, so kotlinx
 * decoding fails when any key is missing.
 */
@Serializable
data class Address(    @SerializedName("address_1") val address_1: String,
                       @SerializedName("address_2") val address_2: String,
                       @SerializedName("address_id") val address_id: Int,
                       @SerializedName("city") val city: String,
                       @SerializedName("company") val company: String,
                       @SerializedName("country") val country: String,
                       @SerializedName("country_id") val country_id: Int,
                       @SerializedName("firstname") val firstname: String,
                       @SerializedName("isoCode2") val isoCode2: String,
                       @SerializedName("isoCode3") val isoCode3: String,
                       @SerializedName("lastname") val lastname: String,
                       @SerializedName("postcode") val postcode: String,
                       @SerializedName("state") val state: String,
                       @SerializedName("state_id") val state_id: Int,
                       @SerializedName("telephone") val telephone: String
)
