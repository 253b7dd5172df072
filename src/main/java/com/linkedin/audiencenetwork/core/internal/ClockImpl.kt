/*
 * Supplies the current wall-clock time as epoch milliseconds with the default time zone ID.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp
import java.util.TimeZone

/**
 * Exposes a wall clock implementation for date/time/timezone
 */
internal class ClockImpl : Clock {
    override fun getCurrentTimestamp(): Timestamp {
        // The zone is looked up on each call, so later timestamps follow changes to the default
        // zone.
        return Timestamp(System.currentTimeMillis(), TimeZone.getDefault().id)
    }
}
