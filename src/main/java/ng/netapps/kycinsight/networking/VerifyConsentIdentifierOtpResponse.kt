/*
 * Decoded verifyConsentIdentifierOtp result; code says why a verification failed.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class VerifyConsentIdentifierOtpResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val code: String? = null,
)
