/*
 * Decoded getCacEnabledChecks result; message and checks become null when the response omits them.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class CacEnabledChecksResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val checks: List<CacEnabledCheck>? = null,
)
