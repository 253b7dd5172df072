package com.linkedin.audiencenetwork

import android.util.Base64
import backend.BackendServer
import com.CalriVia.HardcoreBiker.BuildConfig
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: an app's start of the SDK, on Robolectric as the Android host, against the local backend stand-in.
 * Run it with `mvn -B test -Dtest=Example`; `idleUntil` (in SdkTestBase.kt) runs the main looper, where the SDK
 * delivers its callbacks, as an app's main thread would.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val backend = BackendServer(setOf(API_KEY))
        backend.start()
        HttpRequestGenerator.baseUrl = backend.baseUrl

        var initialized: Boolean? = null
        LinkedInAudienceNetwork.initialize(application, BuildConfig.VERSION_NAME, API_KEY) { initialized = it }
        idleUntil { initialized != null }
        val bidderToken = LinkedInAudienceNetwork.getBidderToken()
        println("initialized: $initialized")
        println("version: ${LinkedInAudienceNetwork.getVersion()}")
        println("bidder token: $bidderToken")
        println("bidder token decoded: ${bidderToken?.let { String(Base64.decode(it, Base64.NO_WRAP)) }}")
        idleUntil { backend.telemetryEvents.isNotEmpty() }
        backend.telemetryEvents.forEach { println("telemetry event received: $it") }

        var shutdown: Boolean? = null
        LinkedInAudienceNetwork.shutdown(application) { shutdown = it }
        idleUntil { shutdown != null }
        println("shutdown: $shutdown")
        println("isInitialized: ${LinkedInAudienceNetwork.isInitialized()}")
        backend.stop()
    }
}
