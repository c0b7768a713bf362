/*
 * Stand-in for the KYC backend's GraphQL endpoint, not the real service: tests start it in the
 * same JVM and the README's example talks to it. It serves POST on 127.0.0.1 with the JDK's
 * HttpServer and runs each request with graphql-java against a schema of exactly the operations the
 * SDK sends, on in-memory state: a small CAC business registry, its checks, consents and
 * requirements. OTPs are "sent" by printing them on this console, its stand-in for SMS.
 */
package ng.netapps.kycinsight.stubs

import com.sun.net.httpserver.HttpServer
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.scalars.ExtendedScalars
import graphql.schema.DataFetcher
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ng.netapps.kycinsight.networking.GraphQLClient

private const val SCHEMA = """
scalar JSON
input SearchCacBusinessesInput { processToken: String! name: String! providerId: String levelSlug: String }
input ExecuteCacBusinessChecksInput {
  processToken: String! companyId: String! selectedBusiness: JSON checks: [String!]!
  providerId: String levelSlug: String
}
input InitConsentInput { processToken: String! consentType: String! providerId: String levelSlug: String }
input AcceptConsentDisclosureInput { consentAcceptanceId: String! scopeId: String! userAgent: String }
input SubmitConsentIdentifierInput { consentAcceptanceId: String! phoneNumber: String identifier: JSON! }
input VerifyConsentIdentifierOtpInput { consentAcceptanceId: String! otpCode: String! }
input ResendConsentOtpInput { consentAcceptanceId: String! }
input FinalizeRequirementInput {
  processToken: String! consentAcceptanceId: String! providerId: String levelSlug: String
  consentReference: String additionalPayload: JSON
}
type CacBusiness {
  id: String! name: String! rcNumber: String address: String type: String status: String registrationDate: String
}
type CacSearchResult { success: Boolean! error: Boolean! message: String matches: [CacBusiness!] }
type CacCheckResult { check: String! billed: Boolean! success: Boolean! message: String }
type CacExecuteResult {
  success: Boolean! error: Boolean! message: String requirementState: String kycSubmissionId: String
  results: [CacCheckResult!]
}
type CacEnabledCheck { key: String! enabled: Boolean! }
type CacEnabledChecksResult { success: Boolean! error: Boolean! message: String checks: [CacEnabledCheck!] }
type WidgetConfig { clientId: String widgetUrl: String scope: String userRef: String consentSessionId: String }
type DisclosureField { key: String! label: String description: String }
type DisclosureScope { scopeId: String! summary: String fields: [DisclosureField!] }
type IdentifierField {
  key: String! label: String inputType: String placeholder: String required: Boolean! pattern: String
}
type InitConsentResult {
  success: Boolean! error: Boolean! message: String consentAcceptanceId: String consentSessionId: String
  expiresAt: String mode: String widgetConfig: WidgetConfig providerType: String levelName: String
  disclosureScope: DisclosureScope
  identifierFields: [IdentifierField!]
}
type AcceptConsentDisclosureResult { success: Boolean! error: Boolean! message: String }
type SubmitConsentIdentifierResult {
  success: Boolean! error: Boolean! message: String phoneHint: String otpSentAt: String code: String
}
type VerifyConsentIdentifierOtpResult { success: Boolean! error: Boolean! message: String code: String }
type ResendConsentOtpResult { success: Boolean! error: Boolean! message: String otpSentAt: String resendCount: Int }
type RequirementStatus {
  consentAcceptanceId: String requirementState: String consentStatus: String decisionResult: String
  kycSubmissionId: String kycSubmissionStatus: String consentGivenAt: String webhookReceivedAt: String
  finalizedAt: String
}
type DirectProviderCounterpart { directType: String! consentType: String! }
type ConsentMode {
  allowDirectVerification: Boolean! directVerificationAllowedTypes: [String!]!
  directProviderCounterparts: [DirectProviderCounterpart!]
}
type FinalizeRequirementResult {
  success: Boolean! error: Boolean! message: String requirementState: String kycSubmissionId: String
  alreadyFinalized: Boolean
}
type Query {
  getCacEnabledChecks: CacEnabledChecksResult!
  getRequirementStatus(processToken: String!, providerId: String, levelSlug: String): RequirementStatus!
  getMyConsentMode: ConsentMode!
}
type Mutation {
  searchCacBusinesses(input: SearchCacBusinessesInput!): CacSearchResult!
  executeCacBusinessChecks(input: ExecuteCacBusinessChecksInput!): CacExecuteResult!
  initConsent(input: InitConsentInput!): InitConsentResult!
  acceptConsentDisclosure(input: AcceptConsentDisclosureInput!): AcceptConsentDisclosureResult!
  submitConsentIdentifier(input: SubmitConsentIdentifierInput!): SubmitConsentIdentifierResult!
  verifyConsentIdentifierOtp(input: VerifyConsentIdentifierOtpInput!): VerifyConsentIdentifierOtpResult!
  resendConsentIdentifierOtp(input: ResendConsentOtpInput!): ResendConsentOtpResult!
  finalizeRequirement(input: FinalizeRequirementInput!): FinalizeRequirementResult!
}
"""

private typealias Input = Map<String, Any?>

class KycBackendStub(port: Int) {
    private class Consent(val type: String, val status: MutableMap<String, Any?>) {
        var accepted = false
        var phone: String? = null
        var otp: String? = null
        var resendCount = 0
        var verified = false
        var kycSubmissionId: String? = null
        var consentReference: String? = null
        var additionalPayload: Any? = null
    }

    private val businesses = listOf(
        listOf("RC1023344", "Adunni Foods Limited", "12 Marina Road, Lagos", "LIMITED", "ACTIVE", "2011-04-19"),
        listOf("RC2210987", "Kano Textile Mills Plc", "3 Bompai Road, Kano", "PLC", "ACTIVE", "1998-09-02"),
        listOf("BN3345120", "Okafor and Sons Enterprises", "27 Ogui Rd, Enugu", "BUSINESS", "ACTIVE", "2016-01-11"),
        listOf("RC4400271", "Lagos Fresh Foods Limited", "5 Allen Avenue, Ikeja", "LIMITED", "INACTIVE", "2019-07-30"),
        listOf("IT5561002", "Abuja Youth Trust", "14 Aguiyi Ironsi St, Abuja", "TRUSTEES", "ACTIVE", "2020-12-05"),
    ).map { row ->
        listOf("rcNumber", "name", "address", "type", "status", "registrationDate").zip(row).toMap() +
            ("id" to "cac-${row[0]}")
    }
    private val checks = linkedMapOf("company_profile" to true, "directors" to true, "shareholders" to true,
        "tax_clearance" to false)
    /** Per consent type: the label, the identifier key it asks for and that key's pattern. */
    private val consentTypes = mapOf(
        "nin" to Triple("NIN", "nin", "^\\d{11}$"),
        "drivers_license" to Triple("Driver's License", "licenseNumber", "^[A-Z0-9]{9,12}$"),
        "international_passport" to Triple("International Passport", "passportNumber", "^[A-Z]\\d{8}$"),
    )
    private val consentMode = mapOf(
        "allowDirectVerification" to true,
        "directVerificationAllowedTypes" to listOf("nin"),
        "directProviderCounterparts" to listOf(mapOf("directType" to "nin_direct", "consentType" to "nin")),
    )
    private val consents = mutableMapOf<String, Consent>()
    private val requirements = mutableMapOf<String, MutableMap<String, Any?>>()

    private val graphQL = GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(SchemaParser().parse(SCHEMA),
        RuntimeWiring.newRuntimeWiring().scalar(ExtendedScalars.Json)
            .type("Query") {
                it.dataFetcher("getCacEnabledChecks") {
                    ok("checks" to checks.map { (key, on) -> mapOf("key" to key, "enabled" to on) })
                }
                    .dataFetcher("getRequirementStatus") { env ->
                        requirements[requirementKey(env.arguments)] ?: mapOf("requirementState" to "not_started")
                    }
                    .dataFetcher("getMyConsentMode") { consentMode }
            }
            .type("Mutation") {
                it.dataFetcher("searchCacBusinesses", mutation(::search))
                    .dataFetcher("executeCacBusinessChecks", mutation(::executeChecks))
                    .dataFetcher("initConsent", mutation(::initConsent))
                    .dataFetcher("acceptConsentDisclosure", mutation(::acceptDisclosure))
                    .dataFetcher("submitConsentIdentifier", mutation(::submitIdentifier))
                    .dataFetcher("verifyConsentIdentifierOtp", mutation(::verifyOtp))
                    .dataFetcher("resendConsentIdentifierOtp", mutation(::resendOtp))
                    .dataFetcher("finalizeRequirement", mutation(::finalize))
            }.build(),
    )).build()

    // With no executor, one thread serves the requests in turn, so the state needs no locking.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/graphql") { exchange ->
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            @Suppress("UNCHECKED_CAST")
            val execution = ExecutionInput.newExecutionInput(request.getValue("query").jsonPrimitive.content)
                .variables(plain(request["variables"] ?: JsonNull) as? Input ?: emptyMap()).build()
            val body = GraphQLClient.toJson(graphQL.execute(execution).toSpecification()).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/graphql"

    /** The OTP last sent for a consent, as a person would read it from the SMS. */
    fun otp(consentAcceptanceId: String): String? = consents[consentAcceptanceId]?.otp

    fun stop() = server.stop(0)

    private fun search(input: Input): Input {
        val name = (input["name"] as String).trim()
        if (name.isEmpty()) return fail("Enter a business name to search.")
        return ok("matches" to businesses.filter { (it["name"] as String).contains(name, ignoreCase = true) })
    }

    private fun executeChecks(input: Input): Input {
        val company = businesses.find { it["id"] == input["companyId"] }
            ?: error("Unknown companyId ${input["companyId"]}")
        val results = (input["checks"] as List<*>).map { check ->
            val enabled = checks[check]
            mapOf("check" to check, "billed" to (enabled == true), "success" to (enabled == true),
                "message" to when (enabled) {
                    true -> "$check checked for ${company["name"]}."
                    false -> "The $check check is not enabled."
                    null -> "Unknown check $check."
                })
        }
        val status = requirement(input)
        status["kycSubmissionId"] = newId("kyc")
        status["requirementState"] = if (results.all { it["success"] == true }) "checks_completed" else "checks_failed"
        return ok("requirementState" to status["requirementState"], "kycSubmissionId" to status["kycSubmissionId"],
            "results" to results)
    }

    private fun initConsent(input: Input): Input {
        val type = input["consentType"] as String
        val (label, key, pattern) = consentTypes[type] ?: error("Unknown consentType $type")
        val id = newId("ca")
        val consent = Consent(type, requirement(input))
        consents[id] = consent
        consent.status += mapOf("consentAcceptanceId" to id, "requirementState" to "consent_pending",
            "consentStatus" to "pending", "consentGivenAt" to null)
        val disclosed = listOf("fullName" to "Full name", "dateOfBirth" to "Date of birth", "photo" to "Photo")
        return ok(
            "consentAcceptanceId" to id,
            "consentSessionId" to newId("cs"),
            "expiresAt" to Instant.now().plusSeconds(1800).toString(),
            "mode" to "otp",
            "providerType" to type,
            "levelName" to (input["levelSlug"] as String?)?.split('-', '_')
                ?.joinToString(" ") { it.replaceFirstChar(Char::uppercase) },
            "disclosureScope" to mapOf(
                "scopeId" to scopeId(type),
                "summary" to "Your $label record will be shared for this verification.",
                "fields" to disclosed.map { (field, name) ->
                    mapOf("key" to field, "label" to name, "description" to "$name as held on your $label record.")
                },
            ),
            "identifierFields" to listOf(mapOf("key" to key, "label" to label, "inputType" to "text",
                "required" to true, "pattern" to pattern)),
        )
    }

    private fun acceptDisclosure(input: Input): Input {
        val consent = consent(input)
        if (input["scopeId"] != scopeId(consent.type)) return fail("scopeId is not this consent's disclosure scope.")
        consent.accepted = true
        consent.status["requirementState"] = "disclosure_accepted"
        return ok()
    }

    private fun submitIdentifier(input: Input): Input {
        val consent = consent(input)
        if (!consent.accepted) return fail("Accept the data disclosure first.", "DISCLOSURE_NOT_ACCEPTED")
        val (label, key, pattern) = consentTypes.getValue(consent.type)
        val value = (input["identifier"] as? Map<*, *>)?.get(key)?.toString()
        if (value == null) return fail("$label is required.", "IDENTIFIER_MISSING")
        if (!Regex(pattern).matches(value)) return fail("Enter a valid $label.", "IDENTIFIER_INVALID")
        consent.phone = input["phoneNumber"] as String?
        return ok("phoneHint" to consent.phone?.let { it.takeLast(4).padStart(it.length, '*') },
            "otpSentAt" to sendOtp(consent))
    }

    private fun verifyOtp(input: Input): Input {
        val consent = consent(input)
        if (consent.otp == null || input["otpCode"] != consent.otp) return fail("Wrong code.", "OTP_INVALID")
        consent.verified = true
        consent.status += mapOf("requirementState" to "consent_given", "consentStatus" to "given",
            "consentGivenAt" to Instant.now().toString())
        return ok()
    }

    private fun resendOtp(input: Input): Input {
        val consent = consent(input)
        if (consent.otp == null) return fail("Submit the identifier first.")
        consent.resendCount++
        return ok("otpSentAt" to sendOtp(consent), "resendCount" to consent.resendCount)
    }

    private fun finalize(input: Input): Input {
        val consent = consent(input)
        if (!consent.verified) return fail("The consent has not been verified.")
        val already = consent.kycSubmissionId != null
        if (!already) {
            consent.kycSubmissionId = newId("kyc")
            consent.consentReference = input["consentReference"] as String?
            consent.additionalPayload = input["additionalPayload"]
            consent.status += mapOf("requirementState" to "finalized", "kycSubmissionId" to consent.kycSubmissionId,
                "kycSubmissionStatus" to "submitted", "finalizedAt" to Instant.now().toString())
        }
        return ok("requirementState" to "finalized", "kycSubmissionId" to consent.kycSubmissionId,
            "alreadyFinalized" to already)
    }

    private fun sendOtp(consent: Consent): String {
        consent.otp = "%06d".format(Random.nextInt(1_000_000))
        println("[stand-in SMS to ${consent.phone ?: "the registered phone"}] Your KYC code is ${consent.otp}")
        consent.status["requirementState"] = "otp_sent"
        return Instant.now().toString()
    }

    private fun consent(input: Input) =
        consents[input["consentAcceptanceId"]] ?: error("Unknown consentAcceptanceId ${input["consentAcceptanceId"]}")

    private fun requirement(input: Input) = requirements.getOrPut(requirementKey(input)) { mutableMapOf() }

    private fun requirementKey(input: Input) = "${input["processToken"]}|${input["providerId"]}|${input["levelSlug"]}"

    private fun scopeId(type: String) = "$type-disclosure-v1"

    private fun newId(prefix: String) = "$prefix-${UUID.randomUUID()}"

    private fun ok(vararg fields: Pair<String, Any?>): Input = mapOf("success" to true, "error" to false) + fields

    private fun fail(message: String, code: String? = null): Input =
        mapOf("success" to false, "error" to true, "message" to message, "code" to code)

    private fun mutation(run: (Input) -> Input) = DataFetcher { run(it.getArgument<Input>("input")!!) }

    private fun plain(element: JsonElement): Any? = when (element) {
        is JsonObject -> element.mapValues { plain(it.value) }
        is JsonArray -> element.map(::plain)
        is JsonNull -> null
        is JsonPrimitive ->
            if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.double
    }
}

/** Starts the stand-in on the port given as the first argument (0 takes a free one). */
fun main(args: Array<String>) {
    println("KYC backend stand-in listening on ${KycBackendStub(args.firstOrNull()?.toInt() ?: 4000).url}")
}
