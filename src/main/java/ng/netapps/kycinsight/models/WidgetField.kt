/*
 * One field of a widget section. Section values are keyed by id, sys_select sub-values by name;
 * sysSelectOptions holds the options of a sys_select field.
 */
package ng.netapps.kycinsight.models

data class WidgetField(
    val id: String,
    val name: String,
    val label: String,
    val kind: FieldKind,
    val required: Boolean,
    val alreadySupplied: Boolean? = null,
    val sysSelectOptions: List<SysSelectOption>? = null,
)
