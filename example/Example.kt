/*
 * The README's example: an app's path through the SDK once, against the backend whose GraphQL URL
 * is the first argument (the stand-in of stubs/). It validates a small section, looks up a CAC
 * business and runs the enabled checks on it, then takes a NIN consent through disclosure, OTP and
 * finalization. The business name, NIN, phone number and OTP are read from standard input.
 */
package ng.netapps.kycinsight.example

import kotlinx.coroutines.runBlocking
import ng.netapps.kycinsight.engine.SectionValidator
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.networking.CacAPI
import ng.netapps.kycinsight.networking.ConsentAPI
import ng.netapps.kycinsight.networking.ConsentType
import ng.netapps.kycinsight.networking.GraphQLClient

private fun ask(prompt: String): String {
    print("$prompt: ")
    return readln().trim()
}

fun main(args: Array<String>) = runBlocking<Unit> {
    val client = GraphQLClient(args.single())
    val cac = CacAPI(client)
    val consent = ConsentAPI(client)
    val token = "example-process"

    val section = WidgetSection(
        listOf(
            WidgetField("email", "email", "Email", FieldKind.EMAIL, required = true),
            WidgetField("opened", "opened", "Opening time", FieldKind.TIME, required = true),
        ),
        requiresUpdate = false,
    )
    val values = mapOf("email" to AnyCodable.StringValue("ada@example"))
    SectionValidator.validate(section, values).forEach { (id, message) -> println("$id: $message") }

    val found = cac.search(token, null, null, ask("Business name"))
    println(found)
    val business = found.matches?.firstOrNull()
    if (business != null) {
        val enabled = cac.getEnabledChecks().checks.orEmpty().filter { it.enabled }.map { it.key }
        val selected = mapOf("id" to business.id, "name" to business.name, "rcNumber" to business.rcNumber)
        println(cac.executeChecks(token, null, null, business.id, selected, enabled))
    }

    val init = consent.initConsent(token, ConsentType.NIN, null, null)
    println(init)
    val id = init.consentAcceptanceId ?: return@runBlocking
    println(consent.acceptConsentDisclosure(id, init.disclosureScope?.scopeId.orEmpty(), "kycinsight-example"))
    val key = init.identifierFields?.firstOrNull()?.key ?: "nin"
    val nin = ask("NIN")
    println(consent.submitConsentIdentifier(id, ask("Phone number"), mapOf(key to nin)))
    println(consent.verifyConsentIdentifierOtp(id, ask("OTP from the stand-in's console")))
    println(consent.getRequirementStatus(token, null, null))
    println(consent.getMyConsentMode())
    println(consent.finalizeRequirement(token, id, null, null, null, null))
}
