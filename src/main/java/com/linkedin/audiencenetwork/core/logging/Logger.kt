package com.linkedin.audiencenetwork.core.logging

/**
 * Writes the SDK's log lines.
 */
interface Logger {
    /**
     * The most detailed level written.
     */
    val logcatLoggingLevel: LogcatLoggingLevel

    /**
     * Logs [msg] and [throwable] at debug level under [classTag].
     */
    fun debug(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)

    /**
     * Logs [msg] and [throwable] at info level under [classTag].
     */
    fun info(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)

    /**
     * Logs [msg] and [throwable] at warn level under [classTag].
     */
    fun warn(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)

    /**
     * Logs [msg] and [throwable] at error level under [classTag].
     */
    fun error(classTag: String, msg: (() -> String)? = null, throwable: Throwable? = null)
}
