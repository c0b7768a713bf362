/*
 * Tests of ConsentAPI through GraphQLClient over HTTP against the backend stand-in of stubs/,
 * reading each OTP from the stand-in as a person reads the SMS.
 */
package ng.netapps.kycinsight.networking

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ng.netapps.kycinsight.stubs.KycBackendStub
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/**
 * One instance shares the stub's state across tests, so each test uses its own process token to
 * keep requirements apart.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConsentAPITest {
    private val stub = KycBackendStub(0)
    private val consent = ConsentAPI(GraphQLClient(stub.url))

    @AfterAll
    fun stop() = stub.stop()

    /**
     * levelSlug tier-1 is what the stub turns into the level name Tier 1, by splitting on the
     * hyphen and capitalising each part.
     */
    private suspend fun open(token: String) = consent.initConsent(token, ConsentType.NIN, "provider-1", "tier-1")

    /** Opens a NIN consent, accepts its disclosure and submits the NIN; returns its id. */
    private suspend fun submitted(token: String): String {
        val init = open(token)
        val id = assertNotNull(init.consentAcceptanceId)
        // The non-null assertion relies on initConsent always returning a disclosure scope, which
        // the stub does.
        consent.acceptConsentDisclosure(id, init.disclosureScope!!.scopeId, "test")
        // After this call the stub holds an OTP for the consent, which stub.otp reads back.
        consent.submitConsentIdentifier(id, "08031234567", mapOf("nin" to "12345678901"))
        return id
    }

    @Test
    fun `init opens a consent with its disclosure and identifier fields`() = runBlocking<Unit> {
        val init = open("token-init")
        assertTrue(init.success)
        assertEquals("Tier 1", init.levelName)
        assertEquals("nin", init.identifierFields?.single()?.key)
        // pattern is a regular expression string; an 11-digit NIN matches it.
        assertTrue(Regex(init.identifierFields!!.single().pattern!!).matches("12345678901"))
    }

    @Test
    fun `disclosure is accepted only with its own scope`() = runBlocking<Unit> {
        val init = open("token-accept")
        val id = init.consentAcceptanceId!!
        // A wrong scope returns success false without throwing and leaves the consent unaccepted,
        // so the right scope still succeeds next.
        assertFalse(consent.acceptConsentDisclosure(id, "other-scope", null).success)
        assertTrue(consent.acceptConsentDisclosure(id, init.disclosureScope!!.scopeId, null).success)
    }

    @Test
    fun `submitting the identifier sends an OTP once the disclosure is accepted`() = runBlocking<Unit> {
        val init = open("token-submit")
        val id = init.consentAcceptanceId!!
        // Submitting before acceptance returns code DISCLOSURE_NOT_ACCEPTED instead of throwing.
        val early = consent.submitConsentIdentifier(id, null, mapOf("nin" to "12345678901"))
        assertEquals("DISCLOSURE_NOT_ACCEPTED", early.code)
        consent.acceptConsentDisclosure(id, init.disclosureScope!!.scopeId, null)
        // 123 fails the 11-digit pattern, so no OTP is sent yet.
        assertEquals("IDENTIFIER_INVALID", consent.submitConsentIdentifier(id, null, mapOf("nin" to "123")).code)
        val sent = consent.submitConsentIdentifier(id, "08031234567", mapOf("nin" to "12345678901"))
        // The hint keeps the last four digits and pads with stars to the full length: 08031234567
        // of 11 characters gives 7 stars then 4567.
        assertEquals("*******4567", sent.phoneHint)
        assertNotNull(sent.otpSentAt)
        assertNotNull(stub.otp(id))
    }

    @Test
    fun `only the right OTP verifies the consent`() = runBlocking<Unit> {
        val id = submitted("token-verify")
        // Picks a code certain to differ from the real one, whatever random value was sent.
        val wrong = if (stub.otp(id) == "000000") "111111" else "000000"
        assertEquals("OTP_INVALID", consent.verifyConsentIdentifierOtp(id, wrong).code)
        // A wrong attempt does not void the OTP; the real code still verifies afterwards.
        assertTrue(consent.verifyConsentIdentifierOtp(id, stub.otp(id)!!).success)
    }

    @Test
    fun `resend sends a new OTP and counts it`() = runBlocking<Unit> {
        val id = submitted("token-resend")
        // The first resend reports a count of 1 and replaces the OTP, so verifying with the code
        // now held by the stub succeeds.
        val resent = consent.resendConsentIdentifierOtp(id)
        assertEquals(1, resent.resendCount)
        assertNotNull(resent.otpSentAt)
        assertTrue(consent.verifyConsentIdentifierOtp(id, stub.otp(id)!!).success)
    }

    @Test
    fun `requirement status follows the consent`() = runBlocking<Unit> {
        // Uses the same token, provider and level as submitted, so both reach the same
        // requirement.
        suspend fun status() = consent.getRequirementStatus("token-status", "provider-1", "tier-1")
        // Before any consent exists, the requirement reads not_started.
        assertEquals("not_started", status().requirementState)
        val id = submitted("token-status")
        consent.verifyConsentIdentifierOtp(id, stub.otp(id)!!)
        val given = status()
        assertEquals(id, given.consentAcceptanceId)
        assertEquals("given", given.consentStatus)
        assertNotNull(given.consentGivenAt)
    }

    @Test
    fun `consent mode reads the direct verification setting`() = runBlocking<Unit> {
        val mode = consent.getMyConsentMode()
        assertTrue(mode.allowDirectVerification)
        assertEquals(listOf(DirectProviderCounterpart("nin_direct", "nin")), mode.directProviderCounterparts)
    }

    @Test
    fun `finalize needs a verified consent and is idempotent`() = runBlocking<Unit> {
        val id = submitted("token-final")
        suspend fun finish() =
            consent.finalizeRequirement("token-final", id, "provider-1", "tier-1", "ref-1", mapOf("note" to null))
        // Before OTP verification, finalizing returns error true rather than throwing.
        assertTrue(finish().error)
        consent.verifyConsentIdentifierOtp(id, stub.otp(id)!!)
        val first = finish()
        val again = finish()
        // The first call reports alreadyFinalized false, the repeat true, and both return the same
        // kycSubmissionId.
        assertEquals(false, first.alreadyFinalized)
        assertEquals(true, again.alreadyFinalized)
        assertEquals(first.kycSubmissionId, again.kycSubmissionId)
        assertNotNull(first.kycSubmissionId)
        // After finalizing, the requirement status reads finalized as well.
        assertEquals("finalized", consent.getRequirementStatus("token-final", "provider-1", "tier-1").requirementState)
    }
}
