package ai.ixritra.aibooks.accountkt.remote.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Regions response
 */
@Serializable
data class GetRegionsResponse(
    @SerialName("results")
    var regions: List<Region> = emptyList()
)
