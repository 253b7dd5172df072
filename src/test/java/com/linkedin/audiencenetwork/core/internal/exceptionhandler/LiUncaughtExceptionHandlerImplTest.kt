/*
 * Checks that constructing LiUncaughtExceptionHandlerImpl with true makes it the default uncaught
 * exception handler, in front of the one set before it. A crash thrown from a
 * com.linkedin.audiencenetwork class is logged and not passed on. A crash from elsewhere goes to
 * the previous handler.
 */
package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import com.linkedin.audiencenetwork.application
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.idleUntil
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LiUncaughtExceptionHandlerImplTest {
    /**
     * Gives the exception a single stack frame in className, so the test controls where the crash
     * appears to come from.
     */
    private fun crashIn(className: String, message: String) = RuntimeException(message).apply {
        stackTrace = arrayOf(StackTraceElement(className, "run", "File.kt", 1))
    }

    @Test
    fun sdkCrashesAreLoggedAndOthersPassedOn() {
        // The default handler is global JVM state, so it is saved here and restored in finally.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        // Records what the SDK handler passes on, instead of letting it end the test thread.
        Thread.setDefaultUncaughtExceptionHandler { _, exception -> passedOn.add(exception) }
        try {
            val logger = LogcatLogger(application, Dispatchers.IO, "Prefix", "Module", LogcatLoggingLevel.ERROR)
            LiUncaughtExceptionHandlerImpl(application, logger, true)
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            val appCrash = crashIn("com.example.App", "app crash")

            handler.uncaughtException(Thread.currentThread(), crashIn("com.linkedin.audiencenetwork.core.Sdk", "sdk crash"))
            handler.uncaughtException(Thread.currentThread(), appCrash)

            assertEquals(listOf(appCrash), passedOn)
            // The log line is written through the logger's IO dispatcher, so poll for it.
            idleUntil { ShadowLog.getLogsForTag("Prefix-Module").any { "sdk crash" in it.msg } }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
