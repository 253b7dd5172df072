package com.linkedin.audiencenetwork

import android.app.Application
import android.os.Looper
import backend.BackendServer
import com.linkedin.audiencenetwork.core.CoreComponent
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The API key that the backend stand-in accepts in the tests. */
const val API_KEY = "test-api-key"

/** The application that Robolectric hosts. */
val application: Application
    get() = RuntimeEnvironment.getApplication()

/** The services of the initialized SDK. */
internal val component: CoreComponent
    get() = CoreServiceProvider.component!!

/**
 * Runs the main looper, where the SDK delivers its callbacks, until [done]; fails after 20 seconds.
 */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", done())
}

/**
 * Runs the main looper for [millis], to see that something does not happen.
 */
fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    idleUntil { System.currentTimeMillis() >= end }
}

/**
 * Initializes the SDK as an app does and returns its result.
 */
fun initializeSdk(
    apiKey: String = API_KEY,
    logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
): Boolean {
    var result: Boolean? = null
    LinkedInAudienceNetwork.initialize(
        application, "4.350", apiKey, null, Dispatchers.Default, Dispatchers.Main, Dispatchers.IO,
        logcatLoggingLevel, true, "LanSdk"
    ) { result = it }
    idleUntil { result != null }
    return result!!
}

/**
 * Shuts the SDK down as an app does and returns its result.
 */
fun shutdownSdk(): Boolean {
    var result: Boolean? = null
    LinkedInAudienceNetwork.shutdown(application) { result = it }
    idleUntil { result != null }
    return result!!
}

/**
 * Records what a request ended with.
 */
class RecordingListener<T> : HttpResponseListener<T> {
    @Volatile
    var response: HttpResponse<T>? = null

    /** The status code of the failure; -1 when it had none. */
    @Volatile
    var failureStatusCode: Int? = null

    override fun onSuccess(response: HttpResponse<T>) {
        this.response = response
    }

    override fun onFailure(reason: String, httpStatusCode: Int) {
        failureStatusCode = httpStatusCode
    }
}

/**
 * Runs each test against a new backend stand-in, and shuts the SDK down after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = BackendServer(setOf(API_KEY))
        backend.start()
        HttpRequestGenerator.baseUrl = backend.baseUrl
    }

    @After
    fun shutdownSdkAndBackend() {
        if (CoreServiceProvider.isInitialized()) {
            shutdownSdk()
        }
        backend.stop()
    }

    /** The requests for an access token that the backend received. */
    fun tokenRequests() = backend.requests.filter { it.path == "/lanSdkAccessTokens" }

    /** The `lanSdkClient` that the n-th access token request carried. */
    fun lanSdkClient(n: Int) =
        Json.parseToJsonElement(tokenRequests()[n].body!!.getValue("lanSdkClient").jsonPrimitive.content).jsonObject
}
