/*
 * Wraps three CAC business GraphQL operations as suspend functions over one shared GraphQLClient,
 * holding no other state. Each method builds its operation text, packs its arguments into a single
 * "input" variable (or none), and passes both to client.execute. It also passes the operation's
 * result field name and a kotlinx serializer so the result decodes into a typed response. search
 * and executeChecks take the same processToken, providerId and levelSlug arguments.
 */
package ng.netapps.kycinsight.networking

class CacAPI(private val client: GraphQLClient) {

    /** Search CAC businesses by name. */
    suspend fun search(
        processToken: String,
        providerId: String?,
        levelSlug: String?,
        name: String,
    ): CacSearchResponse {
        // The ${'$'} template emits a literal dollar sign, so the GraphQL variable reference
        // $input is not treated as Kotlin string interpolation.
        val query = """
            mutation searchCacBusinesses(${'$'}input: SearchCacBusinessesInput!) {
              searchCacBusinesses(input: ${'$'}input) {
                success error message
                matches { id name rcNumber address type status registrationDate }
              }
            }
        """.trimIndent()

        val input = buildMap<String, Any?> {
            put("processToken", processToken)
            put("name", name)
            // Null optional ids are left out of the map instead of being sent as null; with both
            // null, input holds only processToken and name.
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }

        // fieldName matches the root field selected in the operation text, paired with the
        // serializer for that field's shape.
        return client.execute(
            query = query,
            variables = mapOf("input" to input),
            fieldName = "searchCacBusinesses",
            serializer = CacSearchResponse.serializer(),
        )
    }

    /** Execute selected checks on the chosen CAC business. */
    suspend fun executeChecks(
        processToken: String,
        providerId: String?,
        levelSlug: String?,
        companyId: String,
        selectedBusiness: Map<String, Any?>,
        checks: List<String>,
    ): CacExecuteResponse {
        val query = """
            mutation executeCacBusinessChecks(${'$'}input: ExecuteCacBusinessChecksInput!) {
              executeCacBusinessChecks(input: ${'$'}input) {
                success error message requirementState kycSubmissionId
                results { check billed success message }
              }
            }
        """.trimIndent()

        val input = buildMap<String, Any?> {
            put("processToken", processToken)
            put("companyId", companyId)
            // selectedBusiness is forwarded unchanged as a nested map, so its keys and values are
            // whatever the caller supplies.
            put("selectedBusiness", selectedBusiness)
            put("checks", checks)
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }

        return client.execute(
            query = query,
            variables = mapOf("input" to input),
            fieldName = "executeCacBusinessChecks",
            serializer = CacExecuteResponse.serializer(),
        )
    }

    /** Fetch which CAC checks are enabled on the backend. */
    suspend fun getEnabledChecks(): CacEnabledChecksResponse {
        val query = """
            query getCacEnabledChecks {
              getCacEnabledChecks {
                success error message
                checks { key enabled }
              }
            }
        """.trimIndent()

        return client.execute(
            query = query,
            variables = emptyMap(),
            fieldName = "getCacEnabledChecks",
            serializer = CacEnabledChecksResponse.serializer(),
        )
    }
}
