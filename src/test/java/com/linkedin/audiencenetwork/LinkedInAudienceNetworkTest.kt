/*
 * Tests the SDK's public entry point end to end against the BackendServer that SdkTestBase starts
 * before each test: initialize, the bidder token, the access-token request body, renewal of the
 * session UUID on shutdown, and the failure paths. Each test drives the SDK through initializeSdk
 * and shutdownSdk, which pump the main looper until the result callback arrives. It then checks
 * the requests the backend recorded, through tokenRequests and lanSdkClient. One test points
 * HttpRequestGenerator.baseUrl at its own server, and startBackend sets it back before the next
 * test.
 */
package com.linkedin.audiencenetwork

import android.util.Base64
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class LinkedInAudienceNetworkTest : SdkTestBase() {

    /**
     * Reads the persisted session UUID synchronously through component, which throws when
     * CoreServiceProvider holds no component, so call it only while the SDK is initialized.
     */
    private fun storedSessionUUID(): String? = runBlocking { component.keyValueStore.getString("CLIENT_SESSION_UUID") }

    @Test
    fun initializeGetsTokensAndShutdownEndsIt() {
        assertTrue(initializeSdk())
        assertTrue(LinkedInAudienceNetwork.isInitialized())
        assertEquals(CoreServiceProvider.version, LinkedInAudienceNetwork.getVersion())

        // The bidder token is Base64, without line wrapping, of a JSON object; decoded, it must
        // carry the package name and the app version that initializeSdk passes.
        val bidderToken = JSONObject(String(Base64.decode(LinkedInAudienceNetwork.getBidderToken(), Base64.NO_WRAP)))
        assertEquals(application.packageName, bidderToken.getString("appPackage"))
        assertEquals("4.350", bidderToken.getString("appVersion"))

        // Exactly one access-token request went out for this initialize.
        assertEquals(1, tokenRequests().size)
        val client = lanSdkClient(0)
        // The UUID is written to the store asynchronously, so wait for it before comparing it with
        // the sessionId sent in the request.
        idleUntil { storedSessionUUID() != null }
        assertEquals(storedSessionUUID(), client.getValue("sessionId").jsonPrimitive.content)
        assertEquals("ANDROID", client.getValue("device").jsonObject.getValue("os").jsonPrimitive.content)
        val publisher = client.getValue("publisher").jsonObject.getValue("mobilePublisher").jsonObject
        assertEquals(application.packageName, publisher.getValue("identifier").jsonPrimitive.content)
        assertEquals("4.350", publisher.getValue("clientVersion").jsonPrimitive.content)
        assertEquals(CoreServiceProvider.version, publisher.getValue("sdkVersion").jsonPrimitive.content)
        // Bidder token generation is also reported as telemetry, which reaches the backend some
        // time after initialize returns.
        idleUntil { backend.telemetryEvents.any { it.eventType == "BIDDER_TOKEN_GENERATION_COMPLETE" } }

        // a second initialize while initialized asks for no second token
        assertTrue(initializeSdk())
        assertEquals(1, tokenRequests().size)

        // shutdown renews the stored session UUID; the next initialize uses the stored one
        val store = component.keyValueStore
        val firstSessionUUID = client.getValue("sessionId").jsonPrimitive.content
        // store was taken from component before shutdown, so the reads below do not depend on what
        // component holds afterwards.
        assertTrue(shutdownSdk())
        assertFalse(LinkedInAudienceNetwork.isInitialized())
        // The renewal may land after the shutdown callback, so poll until the stored value differs
        // from the sessionId of the first request.
        idleUntil { runBlocking { store.getString("CLIENT_SESSION_UUID") } != firstSessionUUID }
        val storedUUID = runBlocking { store.getString("CLIENT_SESSION_UUID") }
        assertTrue(initializeSdk())
        assertEquals(storedUUID, lanSdkClient(1).getValue("sessionId").jsonPrimitive.content)
    }

    @Test
    fun refusedKeyFailsAndKeepsTheBidderTokenUntilAnAcceptedKey() {
        val bidderTokenBefore = LinkedInAudienceNetwork.getBidderToken()

        // BackendServer accepts only API_KEY, so this key makes the token fetch fail; ERROR
        // logging is on so the failure reaches ShadowLog under the LanSdk-Core tag.
        assertFalse(initializeSdk("refused-key", LogcatLoggingLevel.ERROR))
        assertFalse(LinkedInAudienceNetwork.isInitialized())
        assertEquals(bidderTokenBefore, LinkedInAudienceNetwork.getBidderToken())
        // The failure log line may be written after the callback, hence the polling.
        idleUntil { ShadowLog.getLogsForTag("LanSdk-Core").any { "ACCESS_TOKEN_FETCH_FAILED" in it.msg } }

        assertTrue(initializeSdk())
        assertTrue(LinkedInAudienceNetwork.isInitialized())
        // Only the successful initialize changes the bidder token.
        assertNotEquals(bidderTokenBefore, LinkedInAudienceNetwork.getBidderToken())
    }

    @Test
    fun tokenResponseWithoutATokenFailsInitialize() {
        // Binds a JDK HttpServer to a free loopback port, chosen by passing port 0, and answers
        // every path with 200 and the two-byte body {}, which matches the declared content length.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.use { it.sendResponseHeaders(200, 2); it.responseBody.write("{}".toByteArray()) }
        }
        server.start()
        // Points the SDK at this server instead of BackendServer.
        HttpRequestGenerator.baseUrl = "http://127.0.0.1:${server.address.port}"
        // A 200 response whose JSON has no token still makes initialize report false.
        assertFalse(initializeSdk())
        assertFalse(LinkedInAudienceNetwork.isInitialized())
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0)
    }

    @Test
    fun shutdownWhenNeverInitializedInitializesForShutdownOnly() {
        // A shutdown with no prior initialize still reports true; the SDK sets itself up only as
        // far as shutdown needs.
        assertTrue(shutdownSdk())
        assertFalse(LinkedInAudienceNetwork.isInitialized())
        // The shutdown-only flag is cleared again once shutdown completes.
        assertFalse(ServiceUtils.isInitializedForShutdown(application))
        // Idles 200 ms so that any token request would have time to reach the backend before the
        // check that none did.
        idleFor(200)
        assertTrue(tokenRequests().isEmpty())
    }
}
