/*
 * Writes log lines to Android logcat for one module, filtered by a configured threshold level.
 * Each public level method funnels into logMessage, which checks the threshold and maps the level
 * to an android.util.Log priority. It then launches a coroutine on the IO context that builds the
 * text and prints it. Message lambdas are therefore invoked later on a worker thread, not in the
 * caller, and the order of output across calls depends on that dispatcher.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.content.Context
import android.util.Log

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementation of [Logger] interface for logging to android logcat.
 */
class LogcatLogger(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @SdkProperty("LAN_SDK_PREFIX_TAG") private val prefixTag: String,
    private val moduleTag: String,
    override val logcatLoggingLevel: LogcatLoggingLevel,
) : Logger {

    /**
     * Enum comparison uses declaration order, so a level passes when it is declared at or before
     * the threshold in LogcatLoggingLevel; a DISABLED threshold suppresses every call.
     */
    private fun isLoggable(logLevel: LogcatLoggingLevel) =
        logcatLoggingLevel != LogcatLoggingLevel.DISABLED && logLevel <= logcatLoggingLevel

    private fun logMessage(
        logLevel: LogcatLoggingLevel,
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?,
    ) {
        if (!isLoggable(logLevel)) {
            return
        }

        val logLevelInt = when (logLevel) {
            LogcatLoggingLevel.ERROR -> Log.ERROR
            LogcatLoggingLevel.WARN -> Log.WARN
            LogcatLoggingLevel.INFO -> Log.INFO
            LogcatLoggingLevel.DEBUG -> Log.DEBUG
            // The when must cover every enum value; this branch also drops any call made at the
            // DISABLED level itself.
            LogcatLoggingLevel.DISABLED -> return
        }

        // A fresh scope is created per call, so the caller returns immediately without waiting for
        // the write.
        CoroutineScope(ioCoroutineContext).launch {
            val formattedMsg = run {
                val msgStr = msg?.invoke() ?: ""
                when {
                    // For example, msg "boom" with a throwable gives "boom : " plus the stack
                    // trace. An empty or null msg gives the stack trace alone, and with no
                    // throwable either, the placeholder text is used.
                    throwable != null && msgStr.isNotEmpty() ->
                        "$msgStr : ${Log.getStackTraceString(throwable)}"
                    throwable != null ->
                        Log.getStackTraceString(throwable)
                    else -> msgStr
                }.ifEmpty { "Empty/NULL log message" }
            }

            // Read inside the coroutine, so the id and name are those of the IO worker thread, not
            // the calling thread.
            val threadString = "[" + Thread.currentThread().id + "-" +
                Thread.currentThread().name + "]"
            // The tag joins prefix and module, e.g. prefix "LAN" and module "Core" give
            // "LAN-Core".
            Log.println(
                logLevelInt,
                "$prefixTag-$moduleTag",
                "$threadString $classTag: $formattedMsg",
            )
        }
    }

    /** @inheritdoc */
    override fun debug(
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?,
    ) =
        logMessage(
            LogcatLoggingLevel.DEBUG,
            classTag,
            msg,
            throwable,
        )

    /** @inheritdoc */
    override fun error(
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?,
    ) =
        logMessage(
            LogcatLoggingLevel.ERROR,
            classTag,
            msg,
            throwable,
        )

    /** @inheritdoc */
    override fun info(
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?,
    ) =
        logMessage(
            LogcatLoggingLevel.INFO,
            classTag,
            msg,
            throwable,
        )

    /** @inheritdoc */
    override fun warn(
        classTag: String,
        msg: (() -> String)?,
        throwable: Throwable?,
    ) =
        logMessage(
            LogcatLoggingLevel.WARN,
            classTag,
            msg,
            throwable,
        )
}
