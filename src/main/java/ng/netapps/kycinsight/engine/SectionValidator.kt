/*
 * Checks a widget section's field values on the client and returns a message for each field that
 * fails. The section-level validate skips fields already supplied when the section only requires
 * an update, runs the per-field validate on each remaining field, and keeps the failures in field
 * order. The per-field validate first handles composite kinds such as sys_select, liveness, file
 * and consent, whose completeness rests on one stamped key. Other kinds fall through to a generic
 * emptiness test and then to format checks on the value's string form. The sys_select branch uses
 * SysSelectTraversal to find the leaf option and then checks its required sub-fields.
 */
package ng.netapps.kycinsight.engine

import java.net.URI
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection

/**
 * Client-side required + format checks for widget fields and sections.
 */
object SectionValidator {
    val emailRegex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    /**
     * Needs two-digit hours 00–23 and minutes 00–59: "23:59" passes, while "24:00" and "7:05"
     * fail.
     */
    val timeRegex  = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    fun validate(section: WidgetSection, values: Map<String, AnyCodable?>): Map<String, String> {
        // A linked map keeps errors in the order of section.fields, so the first entry belongs to
        // the first failing field.
        val errors = linkedMapOf<String, String>()
        for (field in section.fields) {
            // A null alreadySupplied is not equal to true, so that field is still validated.
            if (section.requiresUpdate && field.alreadySupplied == true) continue
            validate(field, values[field.id])?.let { errors[field.id] = it }
        }
        return errors
    }

    fun validate(field: WidgetField, value: AnyCodable?): String? {
        when (field.kind) {
            FieldKind.SYS_SELECT -> {
                val composite = value?.dictValue
                // Follows nested selections down to the innermost selectedType and its values, so
                // the required check applies to the chosen leaf.
                val (leafType, leafValues) = SysSelectTraversal.resolveLeaf(composite)
                if (leafType.isNullOrEmpty()) return if (field.required) "${field.label} is required." else null

                val selected = SysSelectTraversal.findSysSelectOptionByType(field.sysSelectOptions, leafType)
                    ?: return null   // unrecognised type is not blocked here
                // A missing values map is treated as empty, so every required sub-field then
                // reports as missing.
                val subValues = leafValues ?: emptyMap()
                // Sub-values are keyed by sub.name, not id. The first failing required sub-field
                // ends the check, so only one message is returned.
                for (sub in selected.fields) {
                    if (!sub.required) continue
                    val subValue = subValues[sub.name]
                    validate(sub, subValue)?.let { return it }
                    if (isEmpty(subValue)) return "${sub.label} is required to continue."
                }
                return null
            }
            FieldKind.LIVENESS -> {
                // A liveness value counts as complete only when its selfieImage string is
                // non-empty.
                val selfie = value?.dictValue?.get("selfieImage")?.stringValue.orEmpty()
                if (selfie.isEmpty() && field.required) return "Please complete the photo capture."
                return null
            }
            FieldKind.FILE, FieldKind.IMAGE -> {
                val uploaded = value?.dictValue?.get("fileId")?.stringValue.orEmpty()
                if (uploaded.isEmpty() && field.required) return "${field.label} is required."
                return null
            }
            FieldKind.NIN_CONSENT, FieldKind.DRIVERS_LICENSE_CONSENT, FieldKind.PASSPORT_CONSENT -> {
                val cid = value?.dictValue?.get("consentAcceptanceId")?.stringValue.orEmpty()
                // One message per consent kind. Every kind that is not NIN or driver's licence
                // gets the passport wording.
                if (cid.isEmpty() && field.required) {
                    val target = when (field.kind) {
                        FieldKind.NIN_CONSENT -> "NIN"
                        FieldKind.DRIVERS_LICENSE_CONSENT -> "Driver's License"
                        else -> "International Passport"
                    }
                    return "Please complete $target verification."
                }
                return null
            }
            // Satisfied by the stamped business result (kycSubmissionId, falling back to _id).
            FieldKind.CAC_BUSINESS_LOOKUP -> {
                // The elvis fallback runs only when kycSubmissionId is absent, and only the _id
                // result is turned into an empty string when it is null.
                val id = value?.dictValue?.get("kycSubmissionId")?.stringValue
                    ?: value?.dictValue?.get("_id")?.stringValue.orEmpty()
                if (id.isEmpty() && field.required) return "Please complete the CAC business verification."
                return null
            }
            else -> Unit
        }

        // Only kinds not handled in the first when reach this point, because every branch there
        // returns.
        val empty = isEmpty(value)
        if (field.required && empty) return "${field.label} is required."
        if (empty) return null

        val str = value?.stringValue.orEmpty()
        when (field.kind) {
            // An optional field that is empty returned above, so format errors only appear for
            // values that are present.
            FieldKind.EMAIL -> if (!emailRegex.containsMatchIn(str)) return "Enter a valid email address."
            FieldKind.NUMBER -> if (str.toDoubleOrNull() == null) return "Enter a valid number."
            FieldKind.URL -> {
                val hasScheme = str.contains("://")
                if (!hasScheme || !isValidUrl(str)) return "Enter a valid URL (e.g. https://example.com)."
            }
            FieldKind.TIME -> if (!timeRegex.containsMatchIn(str)) return "Enter a valid time (HH:MM, 24-hour)."
            else -> Unit
        }
        return null
    }

    /**
     * Any exception from parsing, such as a syntax error, means the URL is invalid.
     */
    private fun isValidUrl(s: String): Boolean = try { URI(s); true } catch (_: Throwable) { false }

    /**
     * Whitespace-only strings, empty arrays and objects, and a false boolean count as empty, so a
     * required boolean must be true. Every other kind of value, such as a number, is never empty.
     */
    fun isEmpty(value: AnyCodable?): Boolean = when (value) {
        null, AnyCodable.Null -> true
        is AnyCodable.StringValue -> value.value.trim().isEmpty()
        is AnyCodable.ArrayValue  -> value.value.isEmpty()
        is AnyCodable.ObjectValue -> value.value.isEmpty()
        is AnyCodable.BoolValue   -> !value.value
        else -> false
    }
}
