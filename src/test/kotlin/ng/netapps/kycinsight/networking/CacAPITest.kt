/*
 * Tests of CacAPI through GraphQLClient over HTTP against the backend stand-in of stubs/.
 */
package ng.netapps.kycinsight.networking

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ng.netapps.kycinsight.stubs.KycBackendStub
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CacAPITest {
    /**
     * Port 0 binds a free port, and url reads the bound one.
     */
    private val stub = KycBackendStub(0)
    private val cac = CacAPI(GraphQLClient(stub.url))

    @AfterAll
    fun stop() = stub.stop()

    @Test
    fun `search matches business names case-insensitively`() = runBlocking<Unit> {
        // FOODS matches two registry names regardless of case, returned in registry order.
        val found = cac.search("token-search", "provider-1", "tier-1", "FOODS")
        assertTrue(found.success)
        assertEquals(listOf("Adunni Foods Limited", "Lagos Fresh Foods Limited"), found.matches?.map { it.name })
    }

    @Test
    fun `blank search is answered with an error`() = runBlocking<Unit> {
        // A name that is blank after trimming comes back as success false with a message, not as
        // an exception.
        val found = cac.search("token-blank", null, null, " ")
        assertTrue(found.error && !found.success)
        assertNotNull(found.message)
    }

    @Test
    fun `enabled checks list at least one disabled check`() = runBlocking<Unit> {
        val checks = assertNotNull(cac.getEnabledChecks().checks)
        assertTrue(checks.any { it.enabled } && checks.any { !it.enabled })
    }

    @Test
    fun `executing checks bills only the enabled ones`() = runBlocking<Unit> {
        val checks = assertNotNull(cac.getEnabledChecks().checks)
        // kano matches only Kano Textile Mills Plc, so single() holds.
        val business = assertNotNull(cac.search("token-run", null, null, "kano").matches).single()
        // The null rcNumber is sent as JSON null.
        val selected = mapOf("name" to business.name, "rcNumber" to null)
        val run = cac.executeChecks("token-run", null, null, business.id, selected, checks.map { it.key })
        assertTrue(run.success)
        assertNotNull(run.kycSubmissionId)
        // Every requested check comes back in request order, billed and successful exactly when
        // enabled, so tax_clearance shows false.
        assertEquals(checks.map { it.key to it.enabled }, run.results?.map { it.check to (it.billed && it.success) })
    }

    @Test
    fun `a GraphQL error becomes an exception carrying the server's message`() {
        val failure = runCatching {
            // cac-none is not a registry id, so the stub's data fetcher throws; graphql-java turns
            // that into an error with null data, and GraphQLClient throws with that error's
            // message.
            runBlocking { cac.executeChecks("t", null, null, "cac-none", emptyMap(), emptyList()) }
        }
        assertTrue(failure.exceptionOrNull()?.message.orEmpty().contains("Unknown companyId cac-none"))
    }
}
