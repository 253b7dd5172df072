package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * This interface provides clients with a simple interface to initialize and access the service.
 */
interface ServiceProvider<T : Service> {
    /**
     * Initializes the service with only the required client information.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    )

    /**
     * Initializes the service.
     *
     * @param appContext The application context which can be retrieved from the enclosing `Activity` or `Service`.
     * Save this context for the provider's lifetime and clean it up by calling [shutdown].
     * @param clientVersion The version of the client using the SDK.
     * @param clientApiKey The client API key signifying that they are authorized to use this SDK.
     * @param customNetworkServiceImpl An optional implementation of the [NetworkService] interface that the client
     * may choose to provide for use by the various features in the SDK instead of the default one that comes out-of-the-box
     * with this provider.
     * @param defaultCoroutineContext The coroutine context that can be used wherever default is used. The default
     * coroutine context is sensitive to actual CPU usage and should not be blocked with I/O operations.
     * @param mainCoroutineContext The coroutine context that should be used for operations that need to be done
     * on the main thread. Operations involving UI interaction must be done on the main thread.
     * @param ioCoroutineContext The coroutine context that can be used for I/O related operations. This is not
     * sensitive to actual CPU usage. Multiple operations can be started simultaneously on this context but it cannot
     * be used for operations that require CPU bound computations.
     * @param logcatLoggingLevel The logging level used in logging.
     * @param handleSdkCrashesGracefully Whether or not the SDK should handle crashes gracefully. If crash handling is
     * disabled by the client by passing in a false value for this parameter, crash handling will be the responsibility
     * of the client. This parameter is true by default.
     * @param prefixTag The prefix that the SDK will use when determining which logs should be printed in the logcat.
     * @param complete A completion handler called with a success indicator when initialization finishes. On success
     * this is `true` indicating that the initialization completed successfully. Otherwise it is `false`.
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
    )

    /**
     * Shuts down the service. This should be called to properly clean up and respect the service's lifecycle in the best
     * way possible. To use the provider again, it will have to be initialized again.
     *
     * @param appContext The application context which can be retrieved from the enclosing `Activity` or `Service`. Save
     * this context for the provider's lifetime and clean it up by calling [shutdown].
     * @param complete A completion handler called with a success indicator when shutdown finishes. On success this is
     * `true` indicating that the shutdown completed successfully. Otherwise it is `false`.
     */
    fun shutdown(appContext: Context, complete: (Boolean) -> Unit)

    /**
     * Represents whether the service has been successfully initialized.
     */
    fun isInitialized(): Boolean

    /**
     * This function returns the implementation of type `T` of the service
     */
    fun getService(): T
}
