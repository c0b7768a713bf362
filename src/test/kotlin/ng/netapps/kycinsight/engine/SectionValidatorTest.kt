/*
 * Tests of SectionValidator: the section pass (update skip, field order) and each per-field branch.
 */
package ng.netapps.kycinsight.engine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection

/**
 * Calls both validate overloads of SectionValidator: the section one returns a map from field id
 * to message, and the single-field one returns a message or null.
 */
class SectionValidatorTest {
    /**
     * Id and name are the same, and the label is the id upper-cased, so the expected messages read
     * like "CITY is required."; supplied becomes alreadySupplied.
     */
    private fun field(
        id: String,
        kind: FieldKind = FieldKind.TEXT,
        required: Boolean = true,
        supplied: Boolean? = null,
        options: List<SysSelectOption>? = null,
    ) =
        WidgetField(id, id, id.uppercase(), kind, required, supplied, options)

    private fun text(s: String) = AnyCodable.StringValue(s)
    /**
     * Builds the object value that composite kinds and sys_select fields read their keys from.
     */
    private fun obj(vararg entries: Pair<String, AnyCodable>) = AnyCodable.ObjectValue(mapOf(*entries))

    @Test
    fun `section skips supplied fields on update and keeps failures in field order`() {
        // name is marked supplied, mail gets a malformed value and city is explicitly not
        // supplied, so an update skips only name.
        val fields =
            listOf(field("name", supplied = true), field("mail", FieldKind.EMAIL), field("city", supplied = false))
        val values = mapOf("mail" to text("not-an-email"))

        val update = SectionValidator.validate(WidgetSection(fields, requiresUpdate = true), values)
        // Comparing as a list also checks order: mail fails before city because it comes first in
        // the section, and the skipped name is absent.
        assertEquals(listOf("mail" to "Enter a valid email address.", "city" to "CITY is required."), update.toList())
        val full = SectionValidator.validate(WidgetSection(fields, requiresUpdate = false), values)
        // Without requiresUpdate the supplied flag is ignored, so name, which has no value, fails
        // as required too, ahead of the others.
        assertEquals(listOf("name", "mail", "city"), full.keys.toList())
    }

    @Test
    fun `composite kinds report their own message until their key is stamped`() {
        // Each composite kind maps to the key whose presence satisfies it and the message it gives
        // while that key is missing; FILE and IMAGE use the generic required message, F being the
        // label of field f.
        val cases = mapOf(
            FieldKind.LIVENESS to ("selfieImage" to "Please complete the photo capture."),
            FieldKind.FILE to ("fileId" to "F is required."),
            FieldKind.IMAGE to ("fileId" to "F is required."),
            FieldKind.NIN_CONSENT to ("consentAcceptanceId" to "Please complete NIN verification."),
            FieldKind.DRIVERS_LICENSE_CONSENT to
                ("consentAcceptanceId" to "Please complete Driver's License verification."),
            FieldKind.PASSPORT_CONSENT to
                ("consentAcceptanceId" to "Please complete International Passport verification."),
            FieldKind.CAC_BUSINESS_LOOKUP to ("kycSubmissionId" to "Please complete the CAC business verification."),
        )
        for ((kind, case) in cases) {
            val (key, message) = case
            // An object with only an unrelated key still fails.
            assertEquals(message, SectionValidator.validate(field("f", kind), obj("other" to text("x"))), "$kind")
            assertNull(SectionValidator.validate(field("f", kind), obj(key to text("k1"))), "$kind")
            // An optional composite with no value at all passes.
            assertNull(SectionValidator.validate(field("f", kind, required = false), null), "$kind")
        }
        // A CAC lookup value holding _id passes in place of kycSubmissionId.
        assertNull(SectionValidator.validate(field("f", FieldKind.CAC_BUSINESS_LOOKUP), obj("_id" to text("b1"))))
    }

    @Test
    fun `empty values fail only required fields and skip format checks`() {
        // Each counts as empty: no value, JSON null, whitespace-only text, false and an empty
        // array.
        val empties =
            listOf(null, AnyCodable.Null, text("  "), AnyCodable.BoolValue(false), AnyCodable.ArrayValue(listOf()))
        for (empty in empties) {
            assertEquals("E is required.", SectionValidator.validate(field("e", FieldKind.EMAIL), empty))
            // The same empty value passes an optional email field, so the format check does not
            // run on it.
            assertNull(SectionValidator.validate(field("e", FieldKind.EMAIL, required = false), empty))
        }
    }

    @Test
    fun `format checks reject malformed values and accept good ones`() {
        // Each row is a kind, a value its format check must reject and one it must accept: a@b
        // fails, a number value passes NUMBER, a missing scheme or a space in the host fails URL
        // while ftp passes, and 24:00 fails TIME while 23:59 passes.
        val cases = listOf(
            Triple(FieldKind.EMAIL, text("a@b"), text("ada@example.ng")),
            Triple(FieldKind.NUMBER, text("12a"), AnyCodable.NumberValue(42.0)),
            Triple(FieldKind.URL, text("example.com"), text("https://example.com/a")),
            Triple(FieldKind.URL, text("https://exa mple.com"), text("ftp://host")),
            Triple(FieldKind.TIME, text("24:00"), text("23:59")),
        )
        val messages = mapOf(
            FieldKind.EMAIL to "Enter a valid email address.",
            FieldKind.NUMBER to "Enter a valid number.",
            FieldKind.URL to "Enter a valid URL (e.g. https://example.com).",
            FieldKind.TIME to "Enter a valid time (HH:MM, 24-hour).",
        )
        for ((kind, bad, good) in cases) {
            // The row's kind and value are added to the assertion message so a failure names the
            // case.
            assertEquals(messages[kind], SectionValidator.validate(field("v", kind), bad), "$kind $bad")
            assertNull(SectionValidator.validate(field("v", kind), good), "$kind $good")
        }
    }

    @Test
    fun `sys_select checks the required sub-fields of the selected leaf`() {
        // Two levels: option bank of select holds a nested sys_select inner, whose option nin asks
        // for a required nin and an optional note.
        val nin = SysSelectOption("nin", listOf(field("nin"), field("note", required = false)))
        val bank = SysSelectOption("bank", listOf(field("inner", FieldKind.SYS_SELECT, options = listOf(nin))))
        val select = field("id", FieldKind.SYS_SELECT, options = listOf(bank))
        // Builds a chosen option as the validator reads it: selectedType plus a values object of
        // sub-values keyed by name.
        fun chosen(type: String, vararg values: Pair<String, AnyCodable>) =
            obj("selectedType" to text(type), "values" to obj(*values))

        assertEquals("ID is required.", SectionValidator.validate(select, null))
        assertNull(SectionValidator.validate(select.copy(required = false), obj()))
        // Choosing bank, then nin without a value reports the leaf's missing required sub-field
        // under its label NIN; the optional note is not demanded.
        assertEquals("NIN is required.", SectionValidator.validate(select, chosen("bank", "inner" to chosen("nin"))))
        val filled = chosen("bank", "inner" to chosen("nin", "nin" to text("12345678901")))
        assertNull(SectionValidator.validate(select, filled))
        // A top-level selectedType of nin with no values still finds the nin option nested under
        // bank and fails on the missing NIN.
        assertEquals("NIN is required.", SectionValidator.validate(select, obj("selectedType" to text("nin"))))
        // A type that matches no option passes.
        assertNull(SectionValidator.validate(select, chosen("unknown")))
    }
}
