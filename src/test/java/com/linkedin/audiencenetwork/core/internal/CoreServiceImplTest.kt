/*
 * Tests three behaviours of the core service. SDK network callbacks share one registration with
 * the system ConnectivityManager. That registration needs ACCESS_NETWORK_STATE. Buffered telemetry
 * is flushed when the app trims memory at UI_HIDDEN but not at BACKGROUND. Network events are
 * injected by calling the callbacks the shadow ConnectivityManager holds directly.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.content.ComponentCallbacks2
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.application
import com.linkedin.audiencenetwork.component
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.idleFor
import com.linkedin.audiencenetwork.idleUntil
import com.linkedin.audiencenetwork.initializeSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class CoreServiceImplTest : SdkTestBase() {
    /**
     * Reads the callbacks registered with the shadow ConnectivityManager afresh on each access.
     */
    private val systemCallbacks
        get() = shadowOf(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .networkCallbacks

    /** Records the events it receives. */
    private class RecordingCallback : ConnectivityManager.NetworkCallback() {
        val events = mutableListOf<String>()
        override fun onAvailable(network: Network) {
            events.add("available")
        }

        override fun onLost(network: Network) {
            events.add("lost")
        }
    }

    @Test
    fun networkCallbacksShareOneSystemCallback() {
        // Granted before initializing, so the service may register with ConnectivityManager.
        shadowOf(application).grantPermissions(ACCESS_NETWORK_STATE)
        assertTrue(initializeSdk())
        val coreService = CoreServiceProvider.getService()
        val first = RecordingCallback()
        val second = RecordingCallback()

        coreService.addNetworkCallback(first)
        coreService.addNetworkCallback(second)
        // Two SDK callbacks, but only one system registration.
        assertEquals(1, systemCallbacks.size)
        // Builds a Network with netId 1 to hand to the callbacks.
        val network = ShadowNetwork.newInstance(1)
        // Firing the one system callback fans each event out to both SDK callbacks, in the order
        // fired.
        systemCallbacks.forEach { it.onAvailable(network) }
        systemCallbacks.forEach { it.onLost(network) }
        assertEquals(listOf("available", "lost"), first.events)
        assertEquals(listOf("available", "lost"), second.events)

        // Removing one keeps the system registration while another callback remains; removing the
        // last one unregisters it.
        coreService.removeNetworkCallback(first)
        assertEquals(1, systemCallbacks.size)
        coreService.removeNetworkCallback(second)
        assertTrue(systemCallbacks.isEmpty())
    }

    @Test
    fun networkCallbacksNeedThePermission() {
        // Denied before initializing, so the later add is accepted without error but registers
        // nothing with the system.
        shadowOf(application).denyPermissions(ACCESS_NETWORK_STATE)
        assertTrue(initializeSdk())
        CoreServiceProvider.getService().addNetworkCallback(RecordingCallback())
        assertTrue(systemCallbacks.isEmpty())
    }

    @Test
    fun appGoingToBackgroundSendsBufferedTelemetry() {
        assertTrue(initializeSdk())
        // Waits for the first telemetry send after initialize, so a later arrival of the event
        // below can only come from a trim.
        idleUntil { backend.telemetryEvents.isNotEmpty() }
        // A WARNING event that is expected to stay buffered until a flush.
        component.telemetryService().reportEvent(
            TelemetryEvent(TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED, TelemetryEventSeverity.WARNING, 1L, "buffered")
        )

        // TRIM_MEMORY_BACKGROUND triggers no send; 300 ms of idling shows the event still unsent.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        idleFor(300)
        assertTrue(backend.telemetryEvents.none { it.eventMessage == "buffered" })

        // TRIM_MEMORY_UI_HIDDEN sends the buffered event.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        idleUntil { backend.telemetryEvents.any { it.eventMessage == "buffered" } }
    }
}
