/*
 * Listens for Android component callbacks but acts only on a memory trim at the UI-hidden level,
 * which Android sends when the app's UI is no longer visible. At that point it logs and runs the
 * supplied callback on a coroutine in the default context. Configuration changes and low-memory
 * notifications are ignored.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implementation of the [ComponentCallbacks2] to allow calling a lambda when the app moved to background.
 *
 * @see [ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN]
 */
internal class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {

    override fun onConfigurationChanged(newConfig: Configuration) {
        // do nothing
    }

    override fun onLowMemory() {
        // do nothing
    }

    /**
     * The supervisor job stops one failed callback run from cancelling the scope, so later
     * background events can still launch the callback.
     */
    private val defaultContextScope = CoroutineScope(SupervisorJob() + defaultCoroutineContext)

     override fun onTrimMemory(level: Int) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            logger.debug(APP_COMPONENT_CALLBACK_LOG_TAG, { "Application went to background." })
            defaultContextScope.launch {
                callback.invoke()
            }
        }
     }

    companion object {
        private const val APP_COMPONENT_CALLBACK_LOG_TAG = "AppComponentCallback"
    }
}
