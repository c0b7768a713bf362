/*
 * Pairs a direct type string with a consent type string for serialization.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the property names as serialized keys by default.
 */
@Serializable
data class DirectProviderCounterpart(
    val directType: String,
    val consentType: String
)
