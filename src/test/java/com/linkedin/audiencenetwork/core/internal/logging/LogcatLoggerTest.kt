/*
 * Checks level filtering in LogcatLogger. At INFO, the error, warn and info lines reach Logcat
 * under the tag "Prefix-Module" and the debug line does not. DISABLED writes nothing. Lines arrive
 * after the calls return, so each check idles before reading ShadowLog.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.util.Log
import com.linkedin.audiencenetwork.application
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.idleFor
import com.linkedin.audiencenetwork.idleUntil
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogcatLoggerTest {
    /**
     * Re-read on each access, since ShadowLog gathers entries as they arrive.
     */
    private val lines
        get() = ShadowLog.getLogsForTag("Prefix-Module")

    private fun logAtEachLevel(level: LogcatLoggingLevel) {
        val logger = LogcatLogger(application, Dispatchers.IO, "Prefix", "Module", level)
        logger.error("Tag", { "error line" })
        logger.warn("Tag", { "warn line" })
        logger.info("Tag", { "info line" })
        logger.debug("Tag", { "debug line" })
    }

    @Test
    fun infoLevelWritesInfoAndMoreSerious() {
        logAtEachLevel(LogcatLoggingLevel.INFO)
        // Waits for three lines, then 200 ms more so that a fourth, the debug line, would have
        // time to show up.
        idleUntil { lines.size == 3 }
        idleFor(200)
        // Compared as a set, so write order does not matter; everything up to the first "] " is
        // cut off, leaving the level, the caller's tag and the message.
        assertEquals(
            setOf(Log.ERROR to "Tag: error line", Log.WARN to "Tag: warn line", Log.INFO to "Tag: info line"),
            lines.map { it.type to it.msg.substringAfter("] ") }.toSet()
        )
    }

    @Test
    fun disabledWritesNothing() {
        logAtEachLevel(LogcatLoggingLevel.DISABLED)
        // Idles 200 ms so that any write would have arrived before the check.
        idleFor(200)
        assertTrue(lines.isEmpty())
    }
}
