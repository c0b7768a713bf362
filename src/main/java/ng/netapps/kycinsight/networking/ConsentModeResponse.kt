package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/** Per-user consent-mode permission. */
@Serializable
data class ConsentModeResponse(
    val allowDirectVerification: Boolean,
    val directVerificationAllowedTypes: List<String> = emptyList(),
    val directProviderCounterparts: List<DirectProviderCounterpart>? = null,
)
