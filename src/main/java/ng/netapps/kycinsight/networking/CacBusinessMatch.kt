/*
 * One business from a CAC name search.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Only id and name must be present to decode; the example sends id, name and rcNumber as the
 * selected business when running checks.
 */
@Serializable
data class CacBusinessMatch(
    val id: String,
    val name: String,
    val rcNumber: String? = null,
    val address: String? = null,
    val type: String? = null,
    val status: String? = null,
    val registrationDate: String? = null,
)
