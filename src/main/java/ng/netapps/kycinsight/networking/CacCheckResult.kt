/*
 * The outcome of one CAC check, and whether it was billed.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class CacCheckResult(
    val check: String,
    val billed: Boolean,
    val success: Boolean,
    val message: String? = null,
)
