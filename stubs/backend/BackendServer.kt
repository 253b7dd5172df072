// Stand-in for the SDK's backend (access tokens and telemetry), which can't be had here: a small HTTP server on
// 127.0.0.1 that the example and the tests start and point HttpRequestGenerator.baseUrl at.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Grants access tokens to the API keys it accepts and keeps the telemetry events it receives.
 *
 * - `POST /lanSdkAccessTokens?action=create`: an accepted `clientSecret` gets 200 and a new token valid for
 *   [tokenLifetimeSeconds]; any other gets 401.
 * - `POST /lanSdkTelemetryEvents?action=submit`: keeps each event of `events`; 200.
 * - A request whose `Authorization: Bearer` token was not issued here gets 401; any other path 404.
 *
 * @param acceptedApiKeys the API keys that get a token
 * @param tokenLifetimeSeconds the lifetime of the tokens it grants
 */
class BackendServer(private val acceptedApiKeys: Set<String>, private val tokenLifetimeSeconds: Long = 3600) {
    /**
     * A request as it arrived.
     */
    data class ReceivedRequest(val path: String, val headers: Map<String, String>, val body: JsonObject?)

    /**
     * A telemetry event as it arrived.
     */
    data class ReceivedEvent(val eventType: String, val severity: String, val eventMessage: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The tokens granted so far. */
    val issuedTokens: MutableList<String> = CopyOnWriteArrayList()

    /** Every request received so far. */
    val requests: MutableList<ReceivedRequest> = CopyOnWriteArrayList()

    /** Every telemetry event received so far. */
    val telemetryEvents: MutableList<ReceivedEvent> = CopyOnWriteArrayList()

    /** The root of its URLs. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start() {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun respond(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
        val headers = exchange.requestHeaders.entries.associate { it.key to it.value.first() }
        val path = exchange.requestURI.path
        requests.add(ReceivedRequest(path, headers, body))

        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val action = "${exchange.requestMethod} $path?${exchange.requestURI.query}"
        val (status, answer) = when {
            bearer != null && bearer !in issuedTokens -> 401 to "{}"
            action == "POST /lanSdkAccessTokens?action=create" -> createToken(body)
            action == "POST /lanSdkTelemetryEvents?action=submit" && body != null -> submitEvents(body)
            else -> 404 to "{}"
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun createToken(body: JsonObject?): Pair<Int, String> {
        if (body?.get("clientSecret")?.jsonPrimitive?.content !in acceptedApiKeys) {
            return 401 to "{}"
        }
        val token = UUID.randomUUID().toString()
        issuedTokens.add(token)
        return 200 to """{"value":{"token":"$token","expiresInSeconds":$tokenLifetimeSeconds}}"""
    }

    private fun submitEvents(body: JsonObject): Pair<Int, String> {
        val events = Json.parseToJsonElement(body.getValue("events").jsonPrimitive.content).jsonArray
        events.map { it.jsonObject }.forEach { event ->
            telemetryEvents.add(
                ReceivedEvent(
                    event.getValue("eventType").jsonPrimitive.content,
                    event.getValue("severity").jsonPrimitive.content,
                    event.getValue("eventMessage").jsonPrimitive.content,
                )
            )
        }
        return 200 to "{}"
    }
}
