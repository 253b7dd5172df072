package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * The interface for the LinkedIn audience network sdk's uncaught exception handler.
 */
interface LiUncaughtExceptionHandler {
    /**
     * the function is used to check whether we should handle the [exception].
     * @return true if the [exception] should be handled.
     */
    fun shouldHandle(thread: Thread, exception: Throwable): Boolean

    /**
     * the function is used to notify a non-fatal error to exception handler.
     * @param classTag the classTag where the nonfatal error occurred
     * @param msg the message function that will be called generated an error message
     * @param throwable an optional exception related to the error
     */
    fun reportNonFatalAndThrowInDebug(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)
}
