/*
 * The data disclosure the user accepts; its scopeId is sent back on acceptance.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class DisclosureScope(
    val scopeId: String,
    val summary: String? = null,
    val fields: List<DisclosureField>? = null,
)
