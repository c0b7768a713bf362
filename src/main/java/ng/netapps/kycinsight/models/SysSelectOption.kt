/*
 * One option of a sys_select field: the provider type it selects and the sub-fields it asks for.
 */
package ng.netapps.kycinsight.models

data class SysSelectOption(
    val providerType: String,
    val fields: List<WidgetField>,
)
