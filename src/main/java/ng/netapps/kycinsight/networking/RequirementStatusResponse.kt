/*
 * Decoded getRequirementStatus result: the state of the requirement's consent and submission.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Unlike the other responses it has no success or error flag, and every field defaults to null, so
 * an answer that carries only requirementState, such as "not_started", still decodes.
 */
@Serializable
data class RequirementStatusResponse(
    val consentAcceptanceId: String? = null,
    val requirementState: String? = null,
    val consentStatus: String? = null,
    val decisionResult: String? = null,
    val kycSubmissionId: String? = null,
    val kycSubmissionStatus: String? = null,
    val consentGivenAt: String? = null,
    val webhookReceivedAt: String? = null,
    val finalizedAt: String? = null,
)
