/*
 * Decoded initConsent result: the new consent session, what it discloses and which identifier it
 * asks for.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class InitConsentResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val consentAcceptanceId: String? = null,
    val consentSessionId: String? = null,
    val expiresAt: String? = null,
    val mode: String? = null,
    val widgetConfig: ConsentWidgetConfig? = null,
    val providerType: String? = null,
    val levelName: String? = null,
    val disclosureScope: DisclosureScope? = null,
    val identifierFields: List<IdentifierField>? = null,
)
