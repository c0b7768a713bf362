/*
 * One identifier input the consent asks for, with the pattern its value must match.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class IdentifierField(
    val key: String,
    val label: String? = null,
    val inputType: String? = null,
    val placeholder: String? = null,
    val required: Boolean,
    val pattern: String? = null,
)
