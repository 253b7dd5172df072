/*
 * Turns the callback-based initialize of a ServiceProvider into suspending calls that return its
 * success flag. initializeProvider forwards every argument unchanged, while initializeForShutdown
 * makes sure a provider is initialized before it is shut down. When a result comes from a
 * completion handler, the caller is resumed from a coroutine launched in the given default
 * context, and only while the continuation is still active.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shared helpers that wrap [ServiceProvider] initialization in suspending calls.
 */
object ServiceProviderUtils {
    /**
     * Suspends until the provider's completion handler reports the outcome of initialization, then
     * returns it.
     */
    suspend inline fun <T : Service> ServiceProvider<T>.initializeProvider(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String
    ): Boolean = suspendCancellableCoroutine<Boolean> { continuation ->
        initialize(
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
        ) {
            CoroutineScope(defaultCoroutineContext).launch {
                // Skips a continuation that is already cancelled or resumed, since resuming a
                // completed continuation again would throw.
                if (continuation.isActive) {
                    // A null cancellation handler means nothing extra runs if cancellation
                    // happened first.
                    continuation.resume(it, null)
                }
            }
        }
    }

    /**
     * Returns true at once if the provider is already initialized. Otherwise it initializes the
     * provider temporarily with placeholder client values and returns that result.
     */
    suspend inline fun <T : Service> ServiceProvider<T>.initializeForShutdown(
        appContext: Context,
        defaultCoroutineContext: CoroutineContext
    ): Boolean = suspendCancellableCoroutine<Boolean> { continuation ->
        if (isInitialized()) {
            // No temporary initialization is needed here, so the shutdown mode stays off.
            ServiceUtils.initializeForShutdown(appContext, shouldInitializeForShutdown = false)
            if (continuation.isActive) {
                continuation.resume(true, null)
            }
        } else {
            // Temporarily initialize the provider so that it can be shut down afterwards
            ServiceUtils.initializeForShutdown(appContext, shouldInitializeForShutdown = true)
            initialize(
                appContext,
                "fakeClientVersion",
                "fakeClientApiKey"
            ) { isInitialized ->
                CoroutineScope(defaultCoroutineContext).launch {
                    // Clears shutdown mode after the temporary initialization finishes, whether it
                    // succeeded or not, and before the caller resumes.
                    ServiceUtils.initializeForShutdown(appContext, shouldInitializeForShutdown = false)
                    if (continuation.isActive) {
                        continuation.resume(isInitialized, null)
                    }
                }
            }
        }
    }
}
