/*
 * Wraps the address list that arrives under the JSON key results.
 */
package ai.ixritra.aibooks.accountkt.remote.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetAddressResponse(
    @SerialName("results")
    var addresses: List<Address> = emptyList()
)
