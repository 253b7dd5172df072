/*
 * Calls the two ServiceProviderUtils extensions on CoreServiceProvider directly, from a coroutine
 * on Dispatchers.Default, while the test thread pumps the main looper. Awaiting them on the test
 * thread itself would leave the main looper unpumped. The shutdown-only setup is expected to make
 * no token request.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.API_KEY
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.application
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeForShutdown
import com.linkedin.audiencenetwork.core.ServiceProviderUtils.initializeProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.idleFor
import com.linkedin.audiencenetwork.idleUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceProviderUtilsTest : SdkTestBase() {
    /** Runs [block] off the main thread, which delivers the provider's callbacks, and returns its result. */
    private fun <T> runOffMain(block: suspend () -> T): T {
        // async on a new Default scope starts the block at once; idleUntil runs the main looper
        // until it finishes, and runBlocking then only collects the result, or rethrows the
        // block's exception through await.
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        idleUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    @Test
    fun initializeProviderReturnsTheProvidersResult() {
        assertTrue(runOffMain {
            CoreServiceProvider.initializeProvider(
                application, "4.350", API_KEY, null, Dispatchers.Default, Dispatchers.Main, Dispatchers.IO,
                LogcatLoggingLevel.DISABLED, true, "LanSdk"
            )
        })
        assertTrue(CoreServiceProvider.isInitialized())
    }

    @Test
    fun initializeForShutdownFetchesNoTokenAndClearsItsFlag() {
        // initializeForShutdown takes no API key, yet still reports true and leaves the provider
        // initialized.
        assertTrue(runOffMain { CoreServiceProvider.initializeForShutdown(application, Dispatchers.Default) })
        assertTrue(CoreServiceProvider.isInitialized())
        // The shutdown-only flag is cleared again once the call returns.
        assertFalse(ServiceUtils.isInitializedForShutdown(application))
        // 200 ms of idling gives a stray token request time to arrive before the check that none
        // was made.
        idleFor(200)
        assertTrue(tokenRequests().isEmpty())
    }
}
