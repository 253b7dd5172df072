package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Manages the initialization and shutdown of the LinkedIn Audience Network SDK.
 */
object LinkedInAudienceNetwork {

    /**
     * Initializes the LinkedIn Audience Network SDK.
     *
     * Delivers the completion callback on the main coroutine context.
     *
     * @param appContext the application context instance
     * @param clientVersion the calling mobile app version name
     * @param clientApiKey the calling mobile app client api key
     * @param customNetworkServiceImpl supply a custom network service implementation; set to null to use the default
     * @param defaultCoroutineContext the default coroutines dispatcher instance; defaults to Dispatchers.Default
     * @param mainCoroutineContext the main UI coroutines dispatcher instance; defaults to Dispatchers.Main
     * @param ioCoroutineContext the IO coroutines dispatcher instance; defaults to Dispatchers.IO
     * @param logcatLoggingLevel the logcat logging level
     * @param handleSdkCrashesGracefully true to handle SDK crashes gracefully; false otherwise
     * @param prefixTag a prefix to add to all log tags written out
     * @param complete called after the LAN SDK is initialized
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService? = null,
        defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
        mainCoroutineContext: CoroutineContext = Dispatchers.Main,
        ioCoroutineContext: CoroutineContext = Dispatchers.IO,
        logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully: Boolean = true,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // make these available for future methods to leverage for requested coroutine contexts
        this.defaultCoroutineContext = defaultCoroutineContext
        this.ioCoroutineContext = ioCoroutineContext
        this.mainCoroutineContext = mainCoroutineContext

        // Initialization runs off the caller's thread. Every outcome below delivers complete on
        // mainCoroutineContext.
        CoroutineScope(defaultCoroutineContext).launch {
            // A repeat call reports success without running CoreServiceProvider.initialize again.
            // The stored contexts above have already been replaced with this call's values.
            if (isInitialized()) {
                logger?.info("LinkedInAudienceNetwork", { "initialize(): Already initialized!" })
                withContext(mainCoroutineContext) {
                    complete(true)
                }
                return@launch
            }

            // Initialize the service provider and wait for it to complete
            val isLANSDKInitialized = suspendCancellableCoroutine<Boolean> { continuation ->
                CoreServiceProvider.initialize(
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
                ) { isInitialized ->
                    CoroutineScope(defaultCoroutineContext).launch {
                        // The callback may arrive after the waiting coroutine was cancelled.
                        // Resuming only while active avoids resuming a cancelled continuation, and
                        // a late result is dropped.
                        if (continuation.isActive) {
                            continuation.resume(isInitialized, null)
                        }
                    }
                }
            }

            // On failure, no bidder token is fetched and the stored token keeps its previous
            // value.
            if (!isLANSDKInitialized) {
                logger?.warn("LinkedInAudienceNetwork", { "initialize(): Failed (reason: 'isLANSDKInitialized' is false)" })
                withContext(mainCoroutineContext) {
                    complete(false)
                }
                return@launch
            }

            // This runs before complete is delivered, so getBidderToken already sees the fetched
            // value inside the callback.
            bidderToken = fetchBidderToken()

            // at this point, we are technically initialized!
            logger?.info("LinkedInAudienceNetwork", { "initialize(): Success!" })

            withContext(mainCoroutineContext) {
                // Success does not depend on the bidder token. A null token from fetchBidderToken
                // still completes with true.
                complete(true)
            }
        }
    }

    /**
     * Initializes the LinkedIn Audience Network SDK with the default settings.
     *
     * @param appContext the application context instance
     * @param clientVersion the calling mobile app version name
     * @param clientApiKey the calling mobile app client api key
     * @param complete called after the LAN SDK is initialized
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) {
        // Logging is disabled, crashes are handled gracefully, and log tags are prefixed with
        // "LanSdk".
        initialize(
            appContext,
            clientVersion,
            clientApiKey,
            null,
            Dispatchers.Default,
            Dispatchers.Main,
            Dispatchers.IO,
            LogcatLoggingLevel.DISABLED,
            true,
            "LanSdk",
            complete
        )
    }

    /**
     * Returns True if the LAN SDK has been initialized; False otherwise
     */
    fun isInitialized(): Boolean {
        return CoreServiceProvider.isInitialized()
    }

    /**
     * Returns the version of the LAN SDK.
     */
    fun getVersion(): String {
        return CoreServiceProvider.version
    }

    /**
     * Initiates the SDK shutdown process, but does not actually shutdown the SDK.
     *
     * @param appContext the application context instance
     * @param complete called after the LAN SDK is shutdown
     */
    fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // Check each coroutine context in case the initialize function was not called.
        if (!::defaultCoroutineContext.isInitialized) {
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }

        CoroutineScope(defaultCoroutineContext).launch {
            logger?.info("LinkedInAudienceNetwork", { "shutdown() called" })

            val isInitializedForShutdown = initializeForShutdown(appContext)
            logger?.info("LinkedInAudienceNetwork", { "shutdown() > isInitializedForShutdown? $isInitializedForShutdown" })

            if (isInitializedForShutdown) {
                // complete runs wherever CoreServiceProvider.shutdown calls back. Only the false
                // path below is switched to the main context.
                CoreServiceProvider.shutdown(appContext) {
                    complete(it)
                }
            } else withContext(mainCoroutineContext) {
                complete(false)
            }
        }
    }

    // region internal

    /**
     * Makes sure the LAN SDK is initialized before a shutdown, performing an initialization
     * with fake client values if it is not initialized yet.
     *
     * @param appContext the application context instance
     * @return true if the LAN SDK is initialized; false otherwise
     */
    private suspend fun initializeForShutdown(appContext: Context): Boolean = suspendCancellableCoroutine {
        // Already initialized: only the flag is cleared, and true is reported without initializing
        // again.
        if (isInitialized()) {
            // Just reset the flag then return back
            ServiceUtils.initializeForShutdown(appContext, false)
            if (it.isActive) {
                it.resume(true, null)
            }
            return@suspendCancellableCoroutine
        }

        // This information is faked
        val clientVersion = "fakeClientVersion"
        val clientApiKey = "fakeClientApiKey"

        // The flag stays set for the whole placeholder initialization and is cleared on both
        // paths, here after completion and above when already initialized.
        ServiceUtils.initializeForShutdown(appContext, true)
        // The default-settings overload replaces all three stored contexts with the standard
        // Dispatchers, whatever shutdown fell back to above.
        initialize(appContext, clientVersion, clientApiKey) { isSuccess ->
            // Reset the flag before returning
            CoroutineScope(defaultCoroutineContext).launch {
                ServiceUtils.initializeForShutdown(appContext, false)
                if (it.isActive) {
                    it.resume(isSuccess, null)
                }
            }
        }
    }

    // endregion

    // region private

    private lateinit var defaultCoroutineContext: CoroutineContext
    private lateinit var mainCoroutineContext: CoroutineContext
    private lateinit var ioCoroutineContext: CoroutineContext

    /**
     * Written from a coroutine on the default context and read by getBidderToken from any thread,
     * so writes must be visible across threads.
     */
    @Volatile
    private var bidderToken: String? = null

    /**
     * Null until CoreServiceProvider has a component, so log calls made before initialization
     * write nothing.
     */
    private val logger: Logger?
        get() = CoreServiceProvider.component?.logcatLogger()

    /**
     * Null until initialize has succeeded and fetched a token, and also when the core service was
     * unavailable at fetch time.
     */
    fun getBidderToken(): String? {
        return bidderToken
    }

    private suspend fun fetchBidderToken(): String? {
        return withContext(defaultCoroutineContext) {
            val coreService = CoreServiceProvider.service
            if (coreService == null) {
                logger?.warn("LinkedInAudienceNetwork", { "getBidderToken(): CoreService is not available!" })
                return@withContext null
            }

            return@withContext coreService.fetchBidderToken()
        }
    }

    // endregion
}
