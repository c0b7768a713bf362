/*
 * Walks the nested sys_select composite, where each level holds a selectedType and a values map
 * that may itself contain another such composite. findSysSelectOptionByType searches option trees
 * by providerType, resolveLeaf follows the selections down to the innermost type and values, and
 * flattenSysSelect gathers all plain entries and consent IDs along the way. Every recursion stops
 * past MAX_DEPTH. Depths 0 through 6 are processed, and depth 7 returns an empty result.
 */
package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField

/**
 * Shared traversal of the nested `sys_select` composite
 * `{ selectedType, values: { .., selectedType, values: { .. } } }`.
 *
 * Pure, no side effects.
 */
object SysSelectTraversal {
    private const val MAX_DEPTH = 6

    fun findSysSelectOptionByType(
        options: List<SysSelectOption>?,
        targetType: String,
        depth: Int = 0,
    ): SysSelectOption? {
        // An empty target type never matches, so it returns null at once.
        if (depth > MAX_DEPTH || options == null || targetType.isEmpty()) return null
        for (opt in options) {
            // The search is depth-first: an option is checked first, then the sys_select
            // sub-fields nested under it, before its later siblings are tried.
            if (opt.providerType == targetType) return opt
            for (sub in opt.fields) {
                if (sub.kind != FieldKind.SYS_SELECT) continue
                findSysSelectOptionByType(sub.sysSelectOptions, targetType, depth + 1)?.let { return it }
            }
        }
        return null
    }

    /** Walks down to the deepest `selectedType` + `values` pair, descending through nested sys_selects. */
    fun resolveLeaf(
        composite: Map<String, AnyCodable>?,
        depth: Int = 0,
    ): Pair<String?, Map<String, AnyCodable>?> {
        if (depth > MAX_DEPTH || composite == null) return null to null
        val thisType = composite["selectedType"]?.stringValue
        // A composite with no values map still reports its own type, with null values.
        val thisValues = composite["values"]?.dictValue ?: return thisType to null
        // Only the first nested composite, in map iteration order, is followed. Its siblings are
        // dropped, so {selectedType:"A", values:{x:{selectedType:"B", values:{n:"1"}}}} yields
        // ("B", {n:"1"}).
        for ((_, value) in thisValues) {
            val nested = value.dictValue ?: continue
            // A nested map must hold both keys to count as a deeper level. Otherwise it is treated
            // as an ordinary value.
            if (nested.containsKey("selectedType") && nested.containsKey("values")) {
                return resolveLeaf(nested, depth + 1)
            }
        }
        return thisType to thisValues
    }

    data class Flat(
        val leafType: String?,
        val entries: List<Pair<String, AnyCodable>>,
        /** A `{consentAcceptanceId}` seen anywhere along the chain. */
        val consentAcceptanceId: String?,
        val consentReference: String?,
    )

    /** Flattens a composite, recursing into nested sys_selects and pulling out consent IDs. */
    fun flattenSysSelect(composite: Map<String, AnyCodable>?, depth: Int = 0): Flat {
        if (depth > MAX_DEPTH || composite == null) {
            return Flat(null, emptyList(), null, null)
        }
        var leafType = composite["selectedType"]?.stringValue
        val entries = mutableListOf<Pair<String, AnyCodable>>()
        var cid: String? = null
        var cref: String? = null

        val nested = composite["values"]?.dictValue ?: emptyMap()
        for ((key, value) in nested) {
            val obj = value.dictValue
            if (obj != null && obj.containsKey("selectedType") && obj.containsKey("values")) {
                val inner = flattenSysSelect(obj, depth + 1)
                // The inner leaf type replaces the outer one, so the deepest non-null selectedType
                // wins. The inner entries are appended after the entries gathered so far.
                if (inner.leafType != null) leafType = inner.leafType
                entries += inner.entries
                // When several levels carry consent, the one processed last overwrites earlier
                // values.
                if (inner.consentAcceptanceId != null) cid = inner.consentAcceptanceId
                if (inner.consentReference != null) cref = inner.consentReference
                continue
            }
            // An object holding consentAcceptanceId is taken out as consent rather than kept as an
            // entry. Its consentReference is read from the same object and replaces any earlier
            // value, even when null. So values {a:"x", c:{consentAcceptanceId:"k",
            // consentReference:"r"}} gives entries [(a,"x")], cid "k" and cref "r".
            val consent = obj?.get("consentAcceptanceId")?.stringValue
            if (consent != null) {
                cid = consent
                cref = obj?.get("consentReference")?.stringValue
                continue
            }
            entries += (key to value)
        }
        return Flat(leafType, entries, cid, cref)
    }
}
