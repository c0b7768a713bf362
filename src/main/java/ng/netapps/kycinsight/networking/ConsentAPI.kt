/*
 * Wraps each step of a consent flow in one GraphQL request: opening a session, accepting the
 * disclosure, submitting an identifier, verifying or resending an OTP, checking requirement
 * status, reading the user's consent mode and finalizing. Every method follows the same path: it
 * builds a query string and a variables map, then hands them to the shared client together with
 * the root field name and a serializer for the typed response. The consentAcceptanceId that
 * initConsent selects is the key the later mutations take. The class holds no state of its own
 * beyond the client.
 */
package ng.netapps.kycinsight.networking

/**
 * GraphQL calls for the consent / disclosure / OTP / finalize flow.
 *
 * All calls route through [GraphQLClient.execute].
 */
class ConsentAPI(private val client: GraphQLClient) {

    /** Open a new consent session. */
    suspend fun initConsent(
        processToken: String,
        consentType: ConsentType,
        providerId: String?,
        levelSlug: String?,
    ): InitConsentResponse {
        // In a raw string, `${'$'}` is how a literal dollar sign is written, because a bare
        // `$input` would be read as a Kotlin template. The server therefore receives `$input`,
        // which is the GraphQL variable reference.
        val query = """
            mutation initConsent(${'$'}input: InitConsentInput!) {
              initConsent(input: ${'$'}input) {
                success error message
                consentAcceptanceId consentSessionId expiresAt mode
                widgetConfig { clientId widgetUrl scope userRef consentSessionId }
                providerType levelName
                disclosureScope { scopeId summary fields { key label description } }
                identifierFields { key label inputType placeholder required pattern }
              }
            }
        """.trimIndent()

        // The map's value type is non-null `Any`, so optional arguments cannot be stored as null.
        // They are added below only when present, which means an absent one is left out of the
        // input object entirely rather than sent as null.
        val input: MutableMap<String, Any> = mutableMapOf(
            "processToken" to processToken,
            "consentType" to consentType.raw,
        )
        // When both providerId and levelSlug are null, the input carries only processToken and
        // consentType. consentType is sent through its `raw` value, not the enum object.
        providerId?.let { input["providerId"] = it }
        levelSlug?.let { input["levelSlug"] = it }

        // All mutations nest their arguments under a single `input` variable, which matches the
        // one `$input` parameter declared in the query. fieldName repeats the root field selected
        // in the query, and the serializer decodes into the typed response.
        return client.execute(query, variables = mapOf("input" to input),
            fieldName = "initConsent",
            serializer = InitConsentResponse.serializer())
    }

    /** Record that the user accepted the data disclosure. */
    suspend fun acceptConsentDisclosure(
        consentAcceptanceId: String,
        scopeId: String,
        userAgent: String?,
    ): AcceptConsentDisclosureResponse {
        val query = """
            mutation acceptConsentDisclosure(${'$'}input: AcceptConsentDisclosureInput!) {
              acceptConsentDisclosure(input: ${'$'}input) {
                success error message
              }
            }
        """.trimIndent()

        // This follows the same pattern as initConsent: required keys are set up front, and the
        // optional userAgent is added below only when it is non-null.
        val input: MutableMap<String, Any> = mutableMapOf(
            "consentAcceptanceId" to consentAcceptanceId,
            "scopeId" to scopeId,
        )
        userAgent?.let { input["userAgent"] = it }

        return client.execute(query, variables = mapOf("input" to input),
            fieldName = "acceptConsentDisclosure",
            serializer = AcceptConsentDisclosureResponse.serializer())
    }

    /** Submit the user's provider identifier. */
    suspend fun submitConsentIdentifier(
        consentAcceptanceId: String,
        phoneNumber: String?,
        identifier: Map<String, String>,
    ): SubmitConsentIdentifierResponse {
        // Besides the status fields, the response selects phoneHint and otpSentAt, which describe
        // the OTP dispatch that this submission results in.
        val query = """
            mutation submitConsentIdentifier(${'$'}input: SubmitConsentIdentifierInput!) {
              submitConsentIdentifier(input: ${'$'}input) {
                success error message phoneHint otpSentAt code
              }
            }
        """.trimIndent()

        // The identifier map is always included, even when it is empty. Only phoneNumber is
        // optional here.
        val input: MutableMap<String, Any> = mutableMapOf(
            "consentAcceptanceId" to consentAcceptanceId,
            "identifier" to identifier,
        )
        phoneNumber?.let { input["phoneNumber"] = it }

        return client.execute(query, variables = mapOf("input" to input),
            fieldName = "submitConsentIdentifier",
            serializer = SubmitConsentIdentifierResponse.serializer())
    }

    /** Submit the OTP code for the consent identifier. */
    suspend fun verifyConsentIdentifierOtp(
        consentAcceptanceId: String,
        otpCode: String,
    ): VerifyConsentIdentifierOtpResponse {
        val query = """
            mutation verifyConsentIdentifierOtp(${'$'}input: VerifyConsentIdentifierOtpInput!) {
              verifyConsentIdentifierOtp(input: ${'$'}input) {
                success error message code
              }
            }
        """.trimIndent()

        // There are no optional arguments, so the input is built inline as an immutable map.
        return client.execute(query,
            variables = mapOf("input" to mapOf(
                "consentAcceptanceId" to consentAcceptanceId,
                "otpCode" to otpCode,
            )),
            fieldName = "verifyConsentIdentifierOtp",
            serializer = VerifyConsentIdentifierOtpResponse.serializer())
    }

    /** Resend the OTP. */
    suspend fun resendConsentIdentifierOtp(consentAcceptanceId: String): ResendConsentOtpResponse {
        // resendCount comes back with the new otpSentAt, so a caller can see how many resends the
        // session has used.
        val query = """
            mutation resendConsentIdentifierOtp(${'$'}input: ResendConsentOtpInput!) {
              resendConsentIdentifierOtp(input: ${'$'}input) {
                success error message otpSentAt resendCount
              }
            }
        """.trimIndent()

        // The only input is the acceptance id, so the same id used for verify selects the session
        // whose OTP is resent.
        return client.execute(query,
            variables = mapOf("input" to mapOf("consentAcceptanceId" to consentAcceptanceId)),
            fieldName = "resendConsentIdentifierOtp",
            serializer = ResendConsentOtpResponse.serializer())
    }

    /** Look up the current requirement state. */
    suspend fun getRequirementStatus(
        processToken: String,
        providerId: String?,
        levelSlug: String?,
    ): RequirementStatusResponse {
        // Unlike the mutations, this is a query with three top-level variables. providerId and
        // levelSlug are declared nullable, so leaving them out of the variables map is valid.
        val query = """
            query getRequirementStatus(${'$'}processToken: String!, ${'$'}providerId: String, ${'$'}levelSlug: String) {
              getRequirementStatus(processToken: ${'$'}processToken, providerId: ${'$'}providerId, levelSlug: ${'$'}levelSlug) {
                consentAcceptanceId requirementState consentStatus decisionResult
                kycSubmissionId kycSubmissionStatus
                consentGivenAt webhookReceivedAt finalizedAt
              }
            }
        """.trimIndent()

        // The variables are passed flat rather than under `input`. An absent providerId or
        // levelSlug is omitted rather than sent as null.
        val vars: MutableMap<String, Any> = mutableMapOf("processToken" to processToken)
        providerId?.let { vars["providerId"] = it }
        levelSlug?.let { vars["levelSlug"] = it }

        return client.execute(query, variables = vars,
            fieldName = "getRequirementStatus",
            serializer = RequirementStatusResponse.serializer())
    }

    /* ------------------------------------------------------------------ */
    /*  Per-user consent mode                                              */
    /* ------------------------------------------------------------------ */

    /** Read this user's consent-mode permission. */
    suspend fun getMyConsentMode(): ConsentModeResponse {
        val query = """
            query getMyConsentMode {
              getMyConsentMode {
                allowDirectVerification
                directVerificationAllowedTypes
                directProviderCounterparts { directType consentType }
              }
            }
        """.trimIndent()

        // The query declares no variables, so an empty map is sent.
        return client.execute(query,
            variables = emptyMap(),
            fieldName = "getMyConsentMode",
            serializer = ConsentModeResponse.serializer())
    }

    /* ------------------------------------------------------------------ */
    /*  Finalize                                                           */
    /* ------------------------------------------------------------------ */

    /** Finalize the requirement. */
    suspend fun finalizeRequirement(
        processToken: String,
        consentAcceptanceId: String,
        providerId: String?,
        levelSlug: String?,
        consentReference: String?,
        additionalPayload: Map<String, Any?>?,
    ): FinalizeRequirementResponse {
        val query = """
            mutation finalizeRequirement(${'$'}input: FinalizeRequirementInput!) {
              finalizeRequirement(input: ${'$'}input) {
                success error message
                requirementState kycSubmissionId alreadyFinalized
              }
            }
        """.trimIndent()

        // The value type is `Any?` here, although only non-null values are put in at the top
        // level.
        val input: MutableMap<String, Any?> = mutableMapOf(
            "processToken" to processToken,
            "consentAcceptanceId" to consentAcceptanceId,
        )
        providerId?.let { input["providerId"] = it }
        levelSlug?.let { input["levelSlug"] = it }
        consentReference?.let { input["consentReference"] = it }
        // additionalPayload is forwarded as one nested object, and any null values inside it are
        // passed through unchanged. Its keys are not checked against the other input keys.
        additionalPayload?.let { input["additionalPayload"] = it }

        // The response includes alreadyFinalized alongside requirementState, so a repeated call
        // can be told apart from a first finalization.
        return client.execute(query, variables = mapOf("input" to input),
            fieldName = "finalizeRequirement",
            serializer = FinalizeRequirementResponse.serializer())
    }
}
