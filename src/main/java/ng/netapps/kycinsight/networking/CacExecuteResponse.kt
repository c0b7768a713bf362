/*
 * Decoded executeCacBusinessChecks result: one result per requested check, and the requirement
 * it moved.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class CacExecuteResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val requirementState: String? = null,
    val kycSubmissionId: String? = null,
    val results: List<CacCheckResult>? = null,
)
