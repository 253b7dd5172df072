/*
 * Tests how the telemetry service batches CRITICAL events: five go out in one request, events
 * already in flight are not sent again, and events from a failed send are kept for the next one.
 * Each test starts from an initialized SDK with WARN logging, after the first telemetry send has
 * reached the backend. It then counts the CRITICAL events in each request the backend received.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.component
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.idleFor
import com.linkedin.audiencenetwork.idleUntil
import com.linkedin.audiencenetwork.initializeSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class TelemetryServiceImplTest : SdkTestBase() {
    /**
     * Every event made here is CRITICAL with the same type and time; only the message differs.
     */
    private fun critical(message: String) =
        TelemetryEvent(TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED, TelemetryEventSeverity.CRITICAL, 1L, message)

    /** The number of events in each request to [path] that held CRITICAL events. */
    private fun criticalRequestSizes(path: String = "/lanSdkTelemetryEvents") = backend.requests
        .filter { it.path == path }
        .map { Json.parseToJsonElement(it.body!!.getValue("events").jsonPrimitive.content).jsonArray }
        .filter { events -> "CRITICAL" in events.toString() }
        .map { it.size }

    @Before
    fun initializeAndWaitForTheBidderTokenEvent() {
        // WARN logging puts the send failure that failedSendKeepsTheEventsForTheNext waits for
        // into ShadowLog.
        assertTrue(initializeSdk(logcatLoggingLevel = LogcatLoggingLevel.WARN))
        // Lets the initialize-time send finish before any test reports events.
        idleUntil { backend.telemetryEvents.isNotEmpty() }
    }

    @Test
    fun criticalEventsGoOutFiveAtATime() {
        val telemetry = component.telemetryService()
        // Four events stay below the batch size, so 300 ms pass with no CRITICAL request.
        repeat(4) { telemetry.reportEvent(critical("event $it")) }
        idleFor(300)
        assertEquals(emptyList<Int>(), criticalRequestSizes())

        telemetry.reportEvent(critical("event 4"))
        // The fifth event triggers a send that carries all five.
        idleUntil { criticalRequestSizes().isNotEmpty() }
        assertEquals(listOf(5), criticalRequestSizes())
    }

    @Test
    fun eventsReportedWhileASendIsInFlightGoOutOnceWithTheNext() {
        val telemetry = component.telemetryService()
        // Ten events reported back to back give two requests of five; the extra 300 ms shows that
        // none of them is sent again.
        repeat(10) { telemetry.reportEvent(critical("event $it")) }
        idleUntil { criticalRequestSizes().sum() >= 10 }
        idleFor(300)
        assertEquals(listOf(5, 5), criticalRequestSizes())
    }

    @Test
    fun failedSendKeepsTheEventsForTheNext() {
        val telemetry = component.telemetryService()
        // The send then goes to a path under /missing, which the backend does not serve, so it
        // fails and is left out of criticalRequestSizes.
        HttpRequestGenerator.baseUrl = backend.baseUrl + "/missing"
        repeat(5) { telemetry.reportEvent(critical("event $it")) }
        // Waits for the logged send failure before restoring the URL.
        idleUntil { ShadowLog.getLogsForTag("LanSdk-Core").any { "Failed to send events" in it.msg } }

        HttpRequestGenerator.baseUrl = backend.baseUrl
        telemetry.reportEvent(critical("event 5"))
        idleUntil { criticalRequestSizes().isNotEmpty() }
        // The sixth event triggers a send holding the five kept events plus itself: 5 + 1 = 6.
        assertEquals(listOf(6), criticalRequestSizes())
    }
}
