/*
 * One piece of data named in a disclosure scope.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class DisclosureField(
    val key: String,
    val label: String? = null,
    val description: String? = null,
)
