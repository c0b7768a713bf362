/*
 * Decoded searchCacBusinesses result: the businesses whose names match the search.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class CacSearchResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val matches: List<CacBusinessMatch>? = null,
)
