/*
 * One CAC check key and whether the backend has it enabled.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class CacEnabledCheck(
    val key: String,
    val enabled: Boolean,
)
