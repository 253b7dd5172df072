/*
 * Tests the SDK's network service against a local HttpServer bound to the loopback address. Before
 * each test the server starts and the SDK is initialized, so `component.networkService` is ready.
 * Each request goes through `execute`, which waits for the listener's result. The per-path
 * counters in `hits` show how many attempts reached the server. The last test uses only the
 * service's data-model cache and sends no request.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.linkedin.audiencenetwork.RecordingListener
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.component
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.idleUntil
import com.linkedin.audiencenetwork.initializeSdk
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class VolleyNetworkServiceImplTest : SdkTestBase() {
    /** How often each path was asked for. */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()

    /** Answers /ok with 200 and a JSON object of a [Timestamp], /broken with 500, anything else with 404. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Port 0 lets the OS choose a free port when binding, so the URL must read the bound port back
     * from `server.address`.
     */
    private val root get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun startServerAndInitialize() {
        // The "/" context catches every path, so unknown paths reach the 404 branch instead of the
        // server's default handler.
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                // Every attempt is counted, retries included, which lets the tests tell a retried
                // failure from a single one.
                hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
                val body = if (path == "/ok") """{"timestampInMillis":1,"timeZone":"UTC"}""".toByteArray() else ByteArray(0)
                val status = when (path) {
                    "/ok" -> 200
                    "/broken" -> 500
                    else -> 404
                }
                // A length of -1 tells HttpServer that no body follows, so 404 and 500 answers are
                // empty; /ok announces its 40 bytes exactly.
                it.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                it.responseBody.write(body)
            }
        }
        server.start()
        // The SDK must be initialized before `component` is used; a false result fails the setup.
        assertTrue(initializeSdk())
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun <T> execute(path: String, responseClass: Class<T>): RecordingListener<T> {
        val listener = RecordingListener<T>()
        component.networkService.execute(HttpRequest("$root$path"), listener, responseClass)
        // Waits for either callback, because a failure leaves `response` null and only
        // `failureStatusCode` set.
        idleUntil { listener.response != null || listener.failureStatusCode != null }
        return listener
    }

    @Test
    fun serverErrorsAreRetriedUpToTheLimit() {
        assertEquals(500, execute("/broken", String::class.java).failureStatusCode)
        // Five hits means the first attempt plus four retries before the last 500 was delivered as
        // the failure.
        assertEquals(5, hits.getValue("/broken").get())
        component.telemetryService().forceSendEvents()
        // Flushing forces the queued telemetry out now, so the retry-limit event reaches `backend`
        // without waiting.
        idleUntil { backend.telemetryEvents.any { it.eventType == "NETWORK_REQUEST_RETRY_LIMIT_REACHED" } }
    }

    @Test
    fun clientErrorsAreNotRetried() {
        assertEquals(404, execute("/missing", String::class.java).failureStatusCode)
        // A 404 is delivered after a single hit, since 4xx answers are not retried.
        assertEquals(1, hits.getValue("/missing").get())
    }

    @Test
    fun responsesAreParsedAsTheCallerAsks() {
        // The same /ok body comes back as raw text, as a JSONObject, or decoded into an equal
        // Timestamp, depending on the class passed.
        assertEquals("""{"timestampInMillis":1,"timeZone":"UTC"}""", execute("/ok", String::class.java).response!!.body)
        assertEquals(1, execute("/ok", JSONObject::class.java).response!!.body!!.getInt("timestampInMillis"))
        assertEquals(Timestamp(1, "UTC"), execute("/ok", Timestamp::class.java).response!!.body)
    }

    @Test
    fun dataModelsAreCachedUntilRemovedOrExpired() {
        val networkService = component.networkService
        val token = AccessToken("token", 60, System.currentTimeMillis())
        networkService.putDataModelInCache("key", AccessToken.serializer(), token, token.expirationTimeInMillis())
        assertEquals(token, networkService.getCachedDataModel("key", AccessToken.serializer()))
        // Removing returns true only while an entry exists; the second removal below finds nothing
        // and gives false.
        assertTrue(networkService.removeDataFromCache("key"))
        assertNull(networkService.getCachedDataModel("key", AccessToken.serializer()))
        assertFalse(networkService.removeDataFromCache("key"))

        // An expiry one millisecond in the past stores an entry that is already stale, so reading
        // it gives null.
        networkService.putDataModelInCache("key", AccessToken.serializer(), token, System.currentTimeMillis() - 1)
        assertNull(networkService.getCachedDataModel("key", AccessToken.serializer()))
    }
}
