/*
 * A widget section: its fields in display order, and whether it only requires an update, in which
 * case fields already supplied are not validated again.
 */
package ng.netapps.kycinsight.models

data class WidgetSection(
    val fields: List<WidgetField>,
    val requiresUpdate: Boolean,
)
