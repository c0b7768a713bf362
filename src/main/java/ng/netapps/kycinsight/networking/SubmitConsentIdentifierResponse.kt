/*
 * Decoded submitConsentIdentifier result: where the OTP went and when, or an error code.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class SubmitConsentIdentifierResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val phoneHint: String? = null,
    val otpSentAt: String? = null,
    val code: String? = null,
)
