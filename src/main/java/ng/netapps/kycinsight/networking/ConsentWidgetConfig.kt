/*
 * Settings for a hosted consent widget, when the consent runs in one.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class ConsentWidgetConfig(
    val clientId: String? = null,
    val widgetUrl: String? = null,
    val scope: String? = null,
    val userRef: String? = null,
    val consentSessionId: String? = null,
)
