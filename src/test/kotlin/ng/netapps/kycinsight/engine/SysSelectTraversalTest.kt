/*
 * Tests of SysSelectTraversal: option search, leaf resolution, flattening and the depth limit.
 */
package ng.netapps.kycinsight.engine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField

class SysSelectTraversalTest {
    private fun text(s: String) = AnyCodable.StringValue(s)
    private fun obj(vararg entries: Pair<String, AnyCodable>) = AnyCodable.ObjectValue(mapOf(*entries))
    /**
     * Builds one composite level: selectedType and a values object.
     */
    private fun level(type: String, vararg values: Pair<String, AnyCodable>) =
        obj("selectedType" to text(type), "values" to obj(*values))
    private fun select(vararg options: SysSelectOption) =
        WidgetField("s", "s", "S", FieldKind.SYS_SELECT, true, sysSelectOptions = options.toList())

    /** A chain of [levels] nested composites typed L0, L1, ... with the innermost holding n = "1". */
    private fun chain(levels: Int): AnyCodable = (levels - 2 downTo 0)
        .fold(level("L${levels - 1}", "n" to text("1"))) { inner, i -> level("L$i", "next" to inner) }

    @Test
    fun `finds an option depth first through nested sys_selects`() {
        // deep sits inside the nested sys_select of bank, while later is a top-level option of the
        // same type listed after bank.
        val deep = SysSelectOption("nin", emptyList())
        val later = SysSelectOption("nin", emptyList())
        val options = listOf(
            SysSelectOption("bank", listOf(WidgetField("t", "t", "T", FieldKind.TEXT, true), select(deep))),
            later,
        )
        // assertSame proves the search descends into bank's fields before trying later siblings,
        // returning the nested instance rather than an equal one.
        assertSame(deep, SysSelectTraversal.findSysSelectOptionByType(options, "nin"))
        assertNull(SysSelectTraversal.findSysSelectOptionByType(options, ""))
        assertNull(SysSelectTraversal.findSysSelectOptionByType(options, "passport"))
    }

    @Test
    fun `resolves the innermost selected type and values`() {
        // A plain value a sits beside the nested level under x; resolveLeaf follows the nesting
        // and returns B with its own values only.
        val composite = level("A", "a" to text("x"), "x" to level("B", "n" to text("1"))).value
        assertEquals("B" to mapOf("n" to text("1")), SysSelectTraversal.resolveLeaf(composite))
        // A level without a values object yields its type paired with null.
        assertEquals("A" to null, SysSelectTraversal.resolveLeaf(mapOf("selectedType" to text("A"))))
    }

    @Test
    fun `flattens entries and takes consent ids out along the chain`() {
        val consent = obj("consentAcceptanceId" to text("k"), "consentReference" to text("r"))
        val composite = level("A", "a" to text("x"), "inner" to level("B", "b" to text("y"), "c" to consent)).value
        val flat = SysSelectTraversal.flattenSysSelect(composite)
        // Flat holds the innermost type, the plain entries of every level from outer to inner, and
        // the two ids taken from the consent object, which is itself left out of entries, as are
        // the nested levels.
        assertEquals(SysSelectTraversal.Flat("B", listOf("a" to text("x"), "b" to text("y")), "k", "r"), flat)
    }

    @Test
    fun `traversals stop past depth six`() {
        // chain(7) nests L0 through L6 and resolves to L6; chain(8) adds L7, one level too many,
        // and gives null to null rather than a partial leaf.
        assertEquals("L6" to mapOf("n" to text("1")), SysSelectTraversal.resolveLeaf(chain(7).dictValue))
        assertEquals(null to null, SysSelectTraversal.resolveLeaf(chain(8).dictValue))
        assertEquals("L6", SysSelectTraversal.flattenSysSelect(chain(7).dictValue).leafType)
        // Flattening past the limit yields no entries, not the entries of the first six levels.
        assertEquals(emptyList(), SysSelectTraversal.flattenSysSelect(chain(8).dictValue).entries)

        val target = SysSelectOption("deep", emptyList())
        // nested(depth) wraps target in depth options, each holding one sys_select over the
        // previous one; depth 6 is found, depth 7 is not.
        fun nested(depth: Int) =
            listOf((1..depth).fold(target) { inner, _ -> SysSelectOption("o", listOf(select(inner))) })
        assertSame(target, SysSelectTraversal.findSysSelectOptionByType(nested(6), "deep"))
        assertNull(SysSelectTraversal.findSysSelectOptionByType(nested(7), "deep"))
    }
}
