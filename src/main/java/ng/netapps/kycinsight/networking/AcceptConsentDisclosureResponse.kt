/*
 * Decoded acceptConsentDisclosure result.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Both success and error must be present in the response or decoding throws; message may be
 * absent.
 */
@Serializable
data class AcceptConsentDisclosureResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
)
