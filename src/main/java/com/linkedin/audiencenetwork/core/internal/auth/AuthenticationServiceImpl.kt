/*
 * Obtains an access token from the server, keeps it both in a field and in the network service's
 * cache, and hands it back while it is unexpired. initialize runs on the IO context under the
 * shared mutex and takes one of three paths: it does nothing when already initialized; it marks
 * itself initialized without a fetch when ServiceUtils reports the shutdown state; otherwise it
 * loads or creates the client session UUID and fetches a token. fetchAccessToken turns the network
 * callbacks into a suspending result. revokeAccessToken and shutdown replace the session UUID and
 * drop the token from both stores.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.content.Context
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.util.UUID
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * [AuthenticationService] is responsible for the following:
 * <ul>
 * <li>Fetching [AccessToken] from the server using [fetchAccessToken] and
 * store it in in-memory cache of [NetworkService], on [initialize].
 * <li>Loading the persisted [clientSessionUUID] on [initialize], or generating and persisting a new one.
 * <li>Reads fresh [accessToken] from the [NetworkService] and validates it to check if it's not expired.
 * </ul>
 */
internal class AuthenticationServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") internal val logger: Logger,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    @ModuleType("CORE_MODULE") private val keyValueStore: KeyValueStore,
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    internal val networkService: NetworkService,
    internal val accessTokenBuilder: AccessTokenBuilder,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
    internal val telemetryService: TelemetryService,
    internal val clock: Clock,
) : AuthenticationService {
    /**
     * Set only by a successful fetch and cleared by revokeAccessToken; getAccessToken ignores it
     * once expired and falls back to the network cache.
     */
    internal var accessTokenInMemory: AccessToken? = null

    @Volatile
    internal var isAuthenticationServiceInitialized = false

    /**
     * Stays empty until initialize loads or generates it, or revokeAccessToken refreshes it; the
     * shutdown branch of initialize leaves it untouched.
     */
    override var clientSessionUUID: String = ""
        private set

    /**
     * It also re-persisted newly refreshed [clientSessionUUID]
     */
    private fun refreshClientSessionUUID() {
        // Assigned synchronously, so callers read the new value at once even though persisting it
        // happens later.
        clientSessionUUID = UUID.randomUUID().toString()
        // The write is launched in a fresh scope and not awaited, so the method returns before the
        // value is stored; an immediate read of "CLIENT_SESSION_UUID" is not guaranteed to see it.
        CoroutineScope(ioCoroutineContext).launch {
            keyValueStore.put("CLIENT_SESSION_UUID", clientSessionUUID)
        }
    }

    /**
     * Channelling callbacks from [NetworkService] as coroutines.
     */
    override suspend fun fetchAccessToken(): AccessToken? =
        withContext(ioCoroutineContext) {
            // POST with query action=create; the body carries the client JSON from the provider,
            // resolved anew on each fetch, and the API key as clientSecret.
            val request: HttpRequest =
                HttpRequestGenerator.generate(
                    httpMethod = HttpRequest.Method.POST,
                    urlPath = "/lanSdkAccessTokens",
                    headers =
                        mapOf(
                            "X-RestLi-Method" to "action",
                        ),
                    contentType = "text/plain",
                    acceptHeader = "application/json",
                    queryParameters =
                        mapOf(
                            "action" to "create",
                        ),
                    body =
                        mapOf(
                            "lanSdkClient" to lanSdkDataProvider.get().getLanSdkClientInJSONFormat(),
                            "clientSecret" to clientApiKey,
                        ),
                    liUncaughtExceptionHandler = liUncaughtExceptionHandler,
                    logDebugInfo = true,
                )

            // Suspends until one listener callback resumes it; each path resumes at most once, and
            // the null second argument means no cancellation handler.
            suspendCancellableCoroutine { continuation ->
                networkService.execute(
                    request,
                    object : HttpResponseListener<JSONObject> {
                        // Reports a CRITICAL telemetry event and completes the fetch with null;
                        // onSuccess also reuses this path when the body holds no buildable token.
                        override fun onFailure(
                            reason: String,
                            httpStatusCode: Int,
                        ) {
                            telemetryService.reportEvent(
                                TelemetryEvent(
                                    eventType = TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                    severity = TelemetryEventSeverity.CRITICAL,
                                    timestamp = clock.getCurrentTimestamp().timestampInMillis,
                                    eventMessage = "Failed to fetch 'AccessToken' from server; reason: $reason, httpStatusCode: $httpStatusCode",
                                ),
                            )
                            // Skips the resume when the coroutine is cancelled or already resumed,
                            // which would otherwise throw.
                            if (continuation.isActive) continuation.resume(null, null)
                        }

                        override fun onSuccess(response: HttpResponse<JSONObject>) {
                            logger.debug("AuthenticationServiceImpl", { "onSuccess(response: $response)" })
                            val body = response.body
                            // A null body takes the else branch, which reports the same event type
                            // directly instead of calling onFailure.
                            if (body != null) {
                                // Deserialize JSONObject
                                val data = body.optJSONObject("value")
                                // The "value" object of the response body is what gets built into
                                // the token. A missing object, or one the builder can't map, fails
                                // the fetch like onFailure.
                                val accessToken = data?.let { accessTokenBuilder.build(it) } as AccessToken?
                                if (accessToken == null) {
                                    // Delegating keeps the actual response status code in the
                                    // telemetry message.
                                    onFailure("Response holds no valid 'AccessToken'", response.statusCode)
                                    // Returning here prevents caching and a second resume of the
                                    // continuation.
                                    return
                                }

                                // Store it in memory and network cache
                                accessTokenInMemory = accessToken
                                // Stored under the same key that getAccessToken reads and
                                // revokeAccessToken removes, with the cache entry's lifetime taken
                                // from the token's expiration time.
                                networkService.putDataModelInCache(
                                    "x-li-access-token",
                                    AccessToken.serializer(),
                                    accessToken,
                                    accessToken.expirationTimeInMillis(),
                                )

                                // Return deserialized AccessToken
                                if (continuation.isActive) continuation.resume(accessToken, null)
                            } else {
                                telemetryService.reportEvent(
                                    TelemetryEvent(
                                        eventType = TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                        severity = TelemetryEventSeverity.CRITICAL,
                                        timestamp = clock.getCurrentTimestamp().timestampInMillis,
                                        eventMessage = "Failed to fetch 'AccessToken' from server; reason: Response body is null",
                                    ),
                                )
                                if (continuation.isActive) continuation.resume(null, null)
                            }
                        }
                    },
                    JSONObject::class.java,
                )
            }
        }

    /**
     * Checks memory first, then the network cache, and returns null only when both miss.
     */
    override fun getAccessToken(): AccessToken? {
        // takeUnless turns a held token whose hasExpired(now) is true into null, so it is treated
        // as absent.
        var result = accessTokenInMemory?.takeUnless { it.hasExpired(clock.getCurrentTimestamp().timestampInMillis) }
        // Falls back to the network cache when no unexpired token is held in memory.
        if (result == null) {
            // The cached token is not checked for expiry here, nor copied back into
            // accessTokenInMemory; isInitialized performs the expiry check.
            result =
                networkService.getCachedDataModel(
                    "x-li-access-token",
                    AccessToken.serializer(),
                )
        }
        // A WARNING is reported only when both sources came up empty.
        if (result == null) {
            telemetryService.reportEvent(
                TelemetryEvent(
                    eventType = TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
                    severity = TelemetryEventSeverity.WARNING,
                    timestamp = clock.getCurrentTimestamp().timestampInMillis,
                    eventMessage = "Couldn't read 'AccessToken' from network cache",
                ),
            )
        }
        return result
    }

    override fun initialize(complete: (Boolean) -> Unit) {
        // Returns immediately; the outcome arrives only through complete.
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("AuthenticationServiceImpl", { "initialize() called" })

            // Acquire lock to avoid race-condition
            mutex.withLock {
                // A repeated call skips all work and still reaches the callback below with true.
                if (isAuthenticationServiceInitialized) {
                    logger.debug("AuthenticationServiceImpl", { "Already initialized!" })
                } else {
                    var initializeScenario = ""
                    // In this state it neither loads a session UUID nor fetches a token, yet still
                    // reports success.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        // scenario: shutdown
                        isAuthenticationServiceInitialized = true
                        initializeScenario = "for_shutdown"
                    } else {
                        // Load cached client session UUID, if it exists
                        val cachedClientSessionUUID = keyValueStore.getString("CLIENT_SESSION_UUID")
                        // Both null and empty count as no stored UUID, so a new one is generated
                        // and persisted.
                        if (cachedClientSessionUUID.isNullOrEmpty()) {
                            // scenario: application start
                            refreshClientSessionUUID()
                        } else {
                            // use existing client session UUID due to re-initialize
                            clientSessionUUID = cachedClientSessionUUID
                        }
                        // The fetch runs while the mutex is held, so a concurrent initialize waits
                        // for the round trip. A null token leaves the flag false, and a later
                        // initialize retries the fetch.
                        fetchAccessToken().let {
                            isAuthenticationServiceInitialized = (it != null)
                        }
                    }
                    logger.debug("AuthenticationServiceImpl", { "initialize($initializeScenario) success? $isAuthenticationServiceInitialized" })
                }
                // Runs in every branch, on the main context and still inside the lock, so each
                // caller's callback finishes before the next waiting initialize proceeds.
                withContext(mainCoroutineContext) {
                    complete(isAuthenticationServiceInitialized)
                }
            }
        }
    }

    /**
     * Ignores the flag; this is true only when getAccessToken yields a token that has not expired
     * now, which also covers tokens returned from the cache unchecked.
     */
    override fun isInitialized(): Boolean {
        getAccessToken()?.run {
            return !hasExpired(clock.getCurrentTimestamp().timestampInMillis)
        }
        return false
    }

    /**
     * First, refresh [clientSessionUUID].
     * Then, clear access token from both in-memory and in-network cache
     */
    override fun revokeAccessToken(): Boolean {
        // The UUID is replaced before the token is dropped; its persistence still completes
        // asynchronously.
        refreshClientSessionUUID()
        accessTokenInMemory = null
        // The return value reflects only the cache removal; the in-memory token is cleared
        // regardless.
        return networkService.removeDataFromCache("x-li-access-token")
    }

    override fun shutdown() {
        // Shutdown is asynchronous and does not take the mutex, so it can interleave with a
        // running initialize.
        CoroutineScope(ioCoroutineContext).launch {
            logger.info("AuthenticationServiceImpl", { "shutdown() called" })
            // Clearing the flag lets a later initialize take the full path again instead of
            // returning early.
            isAuthenticationServiceInitialized = false
            revokeAccessToken()
        }
    }
}
