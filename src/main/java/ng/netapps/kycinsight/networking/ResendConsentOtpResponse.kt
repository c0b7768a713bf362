/*
 * Decoded resendConsentIdentifierOtp result: when the new OTP went and how many resends were used.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class ResendConsentOtpResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val otpSentAt: String? = null,
    val resendCount: Int? = null,
)
