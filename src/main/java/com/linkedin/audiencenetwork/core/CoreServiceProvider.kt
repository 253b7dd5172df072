/*
 * Builds the SDK's core object graph, starts its network, core and authentication services in that
 * order, and hands the result to the rest of the SDK through component and getService. Both
 * initialize and shutdown launch a coroutine on a caller-given default context and take the same
 * mutex, so they run one after the other. Because of this, a second initialize after a success
 * reports true without building anything. The graph is stored in component as soon as it is built,
 * before its services start. The launched coroutines call their complete callbacks on the main
 * context.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.internal.CapabilitiesHelperImpl
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Builds the SDK's core services from the arguments of [initialize], starts them and hands them on.
 */
object CoreServiceProvider : ServiceProvider<CoreService> {
    private const val TAG = "CoreServiceProvider"

    /**
     * The version of the SDK.
     */
    const val version: String = "1.0.0"

    /**
     * Serializes initialize and shutdown.
     */
    private val mutex = Mutex()

    /**
     * Written only under the mutex but read without it by isInitialized, so it is volatile for
     * visibility across threads. It becomes true only once all three services have reported a
     * successful start.
     */
    @Volatile
    private var isCoreServiceProviderInitialized = false

    /**
     * The services built by the last [initialize]; null before it and after [shutdown].
     */
    @Volatile
    internal var component: CoreComponent? = null
        /**
         * Only initialize and shutdown assign it, inside the mutex; readers such as
         * HttpRequestGenerator read it without locking.
         */
        private set

    /**
     * The core service of [component].
     */
    internal val service: CoreService?
        get() = component?.coreService

    /**
     * Forwards to the full overload with the prefix tag "LanSdk", leaving every other parameter at
     * its default.
     */
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) {
        initialize(appContext, clientVersion, clientApiKey, prefixTag = "LanSdk", complete = complete)
    }

    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // The work runs in a new scope that nothing keeps or cancels, so this call returns at once
        // and complete comes later.
        CoroutineScope(defaultCoroutineContext).launch {
            val isSuccess = mutex.withLock {
                // After a success the flag is true, so this block is skipped and true is reported
                // again. After a failure the flag is false, so a new graph is built.
                if (!isCoreServiceProviderInitialized) {
                    // Constructing the component creates every service but starts none of them.
                    val newComponent = CoreComponent(
                        appContext,
                        clientVersion,
                        clientApiKey,
                        customNetworkServiceImpl,
                        defaultCoroutineContext,
                        mainCoroutineContext,
                        ioCoroutineContext,
                        logcatLoggingLevel,
                        handleSdkCrashesGracefully,
                        prefixTag
                    )
                    // This is set before any service starts, so during this block getService can
                    // already return a core service that has not finished initializing.
                    component = newComponent
                    // Network first, since the others send requests; authentication last, since it fetches the
                    // access token. The first service that fails ends the initialization.
                    isCoreServiceProviderInitialized = newComponent.networkService.initializeAndAwait() &&
                        newComponent.coreService.initializeAndAwait() &&
                        newComponent.authenticationService.initializeAndAwait()
                    // A failed graph is shut down, releasing what it started; the next initialize builds a new one.
                    if (!isCoreServiceProviderInitialized) {
                        newComponent.shutdown()
                    }
                    newComponent.logcatLogger().info(TAG, {
                        "initialize() success? $isCoreServiceProviderInitialized"
                    })
                }
                // This is the result of withLock: the flag as it stands now, whether it was set
                // here or by an earlier call.
                isCoreServiceProviderInitialized
            }
            // complete is called after the lock is released and on the main context, so the
            // caller's code never runs while the mutex is held.
            withContext(mainCoroutineContext) {
                complete(isSuccess)
            }
        }
    }

    override fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // With no graph there is nothing to stop. In that case complete(true) runs right away on
        // the caller's thread, not on the main context.
        val currentComponent = component ?: return complete(true)
        // The contexts come from the graph captured here, because component may be null by the
        // time the coroutine runs.
        CoroutineScope(currentComponent.defaultCoroutineContext).launch {
            mutex.withLock {
                currentComponent.logcatLogger().info(TAG, { "shutdown() called" })
                // This shuts down whatever component holds once the lock is taken. That may differ
                // from currentComponent if an initialize ran in between; if it is null by then,
                // nothing happens.
                component?.shutdown()
                component = null
                // Clearing the flag lets the next initialize build a fresh graph.
                isCoreServiceProviderInitialized = false
            }
            withContext(currentComponent.mainCoroutineContext) {
                // This always reports true, since the services' shutdown methods return no result.
                complete(true)
            }
        }
    }

    /**
     * The volatile flag is read without the mutex, so during an initialize it stays false until
     * all three services have started.
     */
    override fun isInitialized(): Boolean {
        return isCoreServiceProviderInitialized
    }

    /**
     * Throws IllegalStateException when no graph exists. It checks component, not the initialized
     * flag, so it returns the core service as soon as initialize has built the graph.
     */
    override fun getService(): CoreService {
        return checkNotNull(service) { "CoreServiceProvider is not initialized" }
    }

    /**
     * Initializes this service and suspends until it reports whether that succeeded.
     */
    private suspend fun Service.initializeAndAwait(): Boolean = suspendCancellableCoroutine { continuation ->
        initialize { isInitialized ->
            if (continuation.isActive) {
                // Resumes only while the caller still waits. A callback that arrives after
                // cancellation, or a second callback, would otherwise resume twice and throw.
                continuation.resume(isInitialized)
            }
        }
    }
}

/**
 * The SDK's core object graph, built by hand from the arguments of [CoreServiceProvider.initialize].
 */
internal class CoreComponent(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    customNetworkServiceImpl: NetworkService?,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
    logcatLoggingLevel: LogcatLoggingLevel,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") handleSdkCrashesGracefully: Boolean,
    @SdkProperty("LAN_SDK_PREFIX_TAG") prefixTag: String,
) {
    /**
     * Built first because every service below receives this one logger.
     */
    private val logger: Logger =
        LogcatLogger(appContext, ioCoroutineContext, prefixTag, CORE_MODULE, logcatLoggingLevel)

    private val liUncaughtExceptionHandler =
        LiUncaughtExceptionHandlerImpl(appContext, logger, handleSdkCrashesGracefully)

    private val clock: Clock = ClockImpl()

    private val gson = Gson()

    /**
     * Each service receives its own new Mutex, so none of them share a lock.
     */
    val keyValueStore: KeyValueStore =
        KeyValueStoreImpl(appContext, CORE_MODULE, logger, ioCoroutineContext, liUncaughtExceptionHandler, Mutex(), gson)

    /**
     * A caller-supplied network service replaces the Volley one; in that case init skips the
     * Volley-only injection.
     */
    val networkService: NetworkService = customNetworkServiceImpl
        ?: VolleyNetworkServiceImpl(appContext, gson, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext)

    val coreService: CoreService = CoreServiceImpl(
        appContext,
        logger,
        defaultCoroutineContext,
        ioCoroutineContext,
        mainCoroutineContext,
        Mutex(),
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
        CapabilitiesHelperImpl(appContext, liUncaughtExceptionHandler)
    )

    /**
     * Built on first use: it needs the authentication service, which needs it in turn.
     */
    private val lanSdkDataProvider: LanSdkDataProvider by lazy {
        // It is read through the lambdas given to telemetry and authentication. It must not be
        // read while this class is still being constructed, because authenticationService would
        // not be assigned yet.
        LanSdkDataProviderImpl(appContext.packageName, clientVersion, CoreServiceProvider.version, authenticationService)
    }

    /**
     * It receives the data provider as a lambda, so building telemetry does not force the lazy
     * value.
     */
    private val telemetryService: TelemetryService = TelemetryServiceImpl(
        logger,
        coreService,
        networkService,
        liUncaughtExceptionHandler,
        ioCoroutineContext,
        { lanSdkDataProvider }
    )

    /**
     * It is declared after telemetryService and keyValueStore because it takes them as arguments,
     * and a property read before its own line would still be null.
     */
    val authenticationService: AuthenticationService = AuthenticationServiceImpl(
        appContext,
        logger,
        liUncaughtExceptionHandler,
        ioCoroutineContext,
        mainCoroutineContext,
        Mutex(),
        keyValueStore,
        clientApiKey,
        networkService,
        AccessTokenBuilder(logger, clock),
        { lanSdkDataProvider },
        telemetryService,
        clock
    )

    /**
     * It reaches the authentication service through a lambda each time it is used, rather than
     * holding it directly.
     */
    private val authHttpInterceptor = AuthHttpInterceptor(logger, { authenticationService }, ioCoroutineContext)

    init {
        // The Volley service needs telemetry, which itself takes the network service, so these are
        // injected once both exist. The cast holds because networkService is the Volley one
        // exactly when no custom service was given.
        if (customNetworkServiceImpl == null) {
            (networkService as VolleyNetworkServiceImpl)
                .inject(liUncaughtExceptionHandler, logger, telemetryService, Mutex(), clock)
        }
    }

    /**
     * The core module's logger.
     */
    fun logcatLogger(): Logger = logger

    /**
     * The telemetry service.
     */
    fun telemetryService(): TelemetryService = telemetryService

    /**
     * The interceptor that adds the access token to the SDK's requests that need it.
     */
    fun authHttpInterceptor(): HttpInterceptor = authHttpInterceptor

    /**
     * Shuts down telemetry, authentication, core and network, in that order.
     */
    fun shutdown() {
        // Telemetry and authentication both take the network service, so the network service is
        // shut down last. Telemetry's shutdown drops any events still buffered.
        telemetryService.shutdown()
        authenticationService.shutdown()
        coreService.shutdown()
        networkService.shutdown()
    }

    private companion object {
        /**
         * The module name given to the logger and to the key-value store.
         */
        private const val CORE_MODULE = "Core"
    }
}
