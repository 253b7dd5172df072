/*
 * Installs a process-wide default uncaught-exception handler when graceful crash handling is
 * enabled, wrapping whichever default handler was set at construction time. When a thread dies,
 * the wrapper asks shouldHandle whether any stack frame belongs to a class under the SDK package.
 * If so, reportNonFatalAndThrowInDebug wraps the exception in an AssertionError and only logs it
 * as an error through the core logger. Otherwise the exception is passed on to the previous
 * handler.
 */
package com.linkedin.audiencenetwork.core.internal.exceptionhandler

import android.content.Context

import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * Implementation of [LiUncaughtExceptionHandler].
 */
class LiUncaughtExceptionHandlerImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @SdkProperty("HANDLE_SDK_CRASHES_GRACEFULLY") private val handleSdkCrashesGracefully: Boolean,
) : LiUncaughtExceptionHandler {

    init {
        if (handleSdkCrashesGracefully) {
            // The current default is read before it is replaced, so non-SDK crashes can still
            // reach it; building a second instance would wrap the first wrapper.
            Thread.setDefaultUncaughtExceptionHandler(
                UncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), this),
            )
        }
    }

    /** @inheritdoc */
    override fun reportNonFatalAndThrowInDebug(
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?,
    ) {
        // Picks the AssertionError constructor from the inputs present; with both present, the
        // message comes from invoking msg here and the throwable becomes the cause.
        val newThrowable = if (msg != null && throwable != null) {
            AssertionError(msg(), throwable)
        } else if (msg != null) {
            AssertionError(msg())
        } else if (throwable != null) {
            AssertionError(throwable)
        } else {
            AssertionError()
        }

        // Print log but don't throw exception in application
        logger.error(
            classTag = classTag,
            msg = { "Throwing non fatal exception" },
            throwable = newThrowable,
        )
    }

    /** @inheritdoc */
    override fun shouldHandle(thread: Thread, exception: Throwable) =
        exception.stackTrace.any {
            // This is a substring test on each frame's class name, so a single frame such as
            // com.linkedin.audiencenetwork.core.Foo is enough to treat the crash as SDK-caused.
            it.className.contains(ANS_MODULE_PATH)
        }

    /**
     * Internal UncaughtExceptionHandler implementation to delegate
     * responsibility to [LiUncaughtExceptionHandlerImpl].
     *
     * @param encapsulatedUncaughtExceptionHandler the original UncaughtExceptionHandler provided by
     * Thread, if it exists
     */
    private class UncaughtExceptionHandler(
        private val encapsulatedUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?,
        private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    ) : Thread.UncaughtExceptionHandler {
        /** @inheritdoc */
        override fun uncaughtException(thread: Thread, exception: Throwable) {
            // A handled exception never reaches the previous handler. An unhandled one is dropped
            // without any output when no previous handler existed.
            if (liUncaughtExceptionHandler.shouldHandle(thread, exception)) {
                // Don't let SDK-triggered crashes in application -> report error and don't crash
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    classTag = "LiUncaughtExceptionHandlerImpl",
                    throwable = exception,
                )
            } else {
                // Let app-triggered crashes happen as normal
                encapsulatedUncaughtExceptionHandler?.uncaughtException(thread, exception)
            }
        }
    }

    companion object {
        private const val ANS_MODULE_PATH = "com.linkedin.audiencenetwork"
    }
}
