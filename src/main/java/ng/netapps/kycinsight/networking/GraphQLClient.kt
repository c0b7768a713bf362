/*
 * Sends one GraphQL operation to the KYC backend over HTTP and decodes the named root field of its
 * data with a kotlinx serializer. Uses java.net.HttpURLConnection on Dispatchers.IO, so no HTTP
 * library is needed on the JVM or on Android. A non-2xx status, or a response without
 * data.<fieldName>, throws with the server's first error message where there is one.
 */
package ng.netapps.kycinsight.networking

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class GraphQLClient(private val endpoint: String) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun <T> execute(
        query: String,
        variables: Map<String, Any?>,
        fieldName: String,
        serializer: KSerializer<T>,
    ): T = withContext(Dispatchers.IO) {
        val body = JsonObject(
            mapOf("query" to JsonPrimitive(query), "variables" to toJson(variables)),
        )
        val connection = URI(endpoint).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            val data = (root?.get("data") as? JsonObject)?.get(fieldName)
            if (status !in 200..299 || data == null || data is JsonNull) {
                val firstError = ((root?.get("errors") as? JsonArray)?.firstOrNull() as? JsonObject)
                    ?.get("message")?.jsonPrimitive?.contentOrNull
                error(firstError ?: "GraphQL $fieldName failed with HTTP $status")
            }
            json.decodeFromJsonElement(serializer, data)
        } finally {
            connection.disconnect()
        }
    }

    internal companion object {
        /** Turns nested maps, lists, strings, numbers, booleans and nulls into JSON. */
        fun toJson(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(
                value.entries.associate { (key, item) -> "$key" to toJson(item) },
            )
            is Iterable<*> -> JsonArray(value.map(::toJson))
            else -> JsonPrimitive(value.toString())
        }
    }
}
