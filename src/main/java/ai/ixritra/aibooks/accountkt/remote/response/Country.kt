/*
 * Holds one country record decoded from a remote response and turns it into a checkout
 * DeliveryCountry, copying every field except currency and langCode.
 */
package ai.ixritra.aibooks.accountkt.remote.response

import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Annotated for both kotlinx.serialization and Gson; each JSON key equals its property name, so
 * either decoder reads the same payload.
 */
@Serializable
data class Country(
    @SerializedName("currency")
    val currency: String,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("isoCode2")
    val isoCode2: String,
    @SerializedName("isoCode3")
    val isoCode3: String,
    @SerializedName("langCode")
    val langCode: String,
    @SerializedName("marketId")
    val marketId: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("order")
    val order: Int,
    @SerializedName("phoneCode")
    val phoneCode: String
)

fun Country.toDeliveryCountry() = DeliveryCountry().apply {
    /**
     * The qualified receiver is needed because inside apply a bare id would resolve to
     * DeliveryCountry's own property and assign it to itself.
     */
    id = this@toDeliveryCountry.id
    name = this@toDeliveryCountry.name
    isoCode2 = this@toDeliveryCountry.isoCode2
    isoCode3 = this@toDeliveryCountry.isoCode3
    phoneCode = this@toDeliveryCountry.phoneCode
    icon = this@toDeliveryCountry.icon
    order = this@toDeliveryCountry.order
    marketId = this@toDeliveryCountry.marketId
}
