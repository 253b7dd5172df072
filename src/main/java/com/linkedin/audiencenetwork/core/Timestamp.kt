package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.data.DataModel
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * This data model represents a timestamp as it's used throughout the SDK.
 *
 * A timestamp's timestampInMillis is synonymous with epoch millis. Time zones are included in timestamps so that
 * consumers of timestamps (such as servers) are able to understand the date/time of a particular timestamp.
 *
 * @param timestampInMillis The timestampInMillis, in milliseconds since epoch.
 * @param timeZone The time zone ID, defaulting to the device's time zone.
 */
@Serializable
data class Timestamp(val timestampInMillis: Long, val timeZone: String = TimeZone.getDefault().id) : DataModel {
    /**
     * Returns a new [Timestamp] with the current timestampInMillis plus [millis].
     */
    operator fun plus(millis: Long): Timestamp {
        // Keeps the same timeZone. For example, Timestamp(1000, "UTC") + 500 gives Timestamp(1500,
        // "UTC"). Long addition wraps silently on overflow.
        return Timestamp(this.timestampInMillis + millis, this.timeZone)
    }

    /**
     * Returns a new [Timestamp] with the current timestampInMillis minus [millis].
     */
    operator fun minus(millis: Long): Timestamp {
        return Timestamp(this.timestampInMillis - millis, this.timeZone)
    }

    /**
     * Returns true if this timestamp has a time later than [other].
     */
    infix fun isGreaterThan(other: Timestamp): Boolean {
        // Comparisons use epoch millis only, so timeZone never affects the result.
        return this.timestampInMillis > other.timestampInMillis
    }

    /**
     * Returns true if this timestamp has a time later than or equal to [other].
     */
    infix fun isGreaterThanOrEqualsTo(other: Timestamp): Boolean {
        return this.timestampInMillis >= other.timestampInMillis
    }

    /**
     * Returns true if this timestamp has a time earlier than [other].
     */
    infix fun isLessThan(other: Timestamp): Boolean {
        return this.timestampInMillis < other.timestampInMillis
    }

    /**
     * Returns true if this timestamp has a time earlier than or equal to [other].
     */
    infix fun isLessThanOrEqualsTo(other: Timestamp): Boolean {
        return this.timestampInMillis <= other.timestampInMillis
    }

    /**
     * Gets the absolute time difference between this [Timestamp] and [anotherTimestamp] in milliseconds.
     */
    fun getAbsoluteDifferenceInMillis(anotherTimestamp: Timestamp): Long {
        // For example, 1000 and 4000 give 3000. If the subtraction overflows, abs can still return
        // a negative value.
        return abs(this.timestampInMillis - anotherTimestamp.timestampInMillis)
    }

    /**
     * Returns this timestamp converted to local time in its [timeZone].
     */
    fun toLocal(): Long {
        // getOffset includes daylight saving at this instant. For example, in a zone at +1 hour, 0
        // becomes 3,600,000. An unknown zone ID resolves to GMT, with an offset of 0.
        return this.timestampInMillis + TimeZone.getTimeZone(this.timeZone).getOffset(this.timestampInMillis)
    }
}
