package com.linkedin.audiencenetwork.core

/**
 * Gives the current time as a [Timestamp].
 */
interface Clock {
    /**
     * Returns the current time, with the device's time zone.
     */
    fun getCurrentTimestamp(): Timestamp
}
