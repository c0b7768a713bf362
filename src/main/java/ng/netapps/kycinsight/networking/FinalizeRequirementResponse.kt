/*
 * Decoded finalizeRequirement result; alreadyFinalized marks a repeated call.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class FinalizeRequirementResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val requirementState: String? = null,
    val kycSubmissionId: String? = null,
    val alreadyFinalized: Boolean? = null,
)
