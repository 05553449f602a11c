/*
 * Holds the country list read from the JSON "results" key, defaulting to empty when that key is
 * absent.
 */
package ai.ixritra.aibooks.accountkt.remote.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetCountriesResponse(
    @SerialName("results")
    var countries: List<Country> = listOf(),
)
