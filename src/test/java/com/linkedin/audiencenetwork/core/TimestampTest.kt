/*
 * Checks Timestamp arithmetic and ordering: plus and minus shift the millisecond instant and keep
 * the zone id, comparisons and differences ignore the zone, and toLocal adds the zone's offset.
 */
package com.linkedin.audiencenetwork.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimestampTest {
    private val early = Timestamp(1000, "UTC")
    private val late = Timestamp(4000, "Asia/Tokyo")

    @Test
    fun plusAndMinusKeepTheZone() {
        assertEquals(Timestamp(1500, "UTC"), early + 500)
        assertEquals(Timestamp(500, "UTC"), early - 500)
    }

    @Test
    fun comparisonsAndDifferencesUseTheInstantOnly() {
        assertTrue(late isGreaterThan early)
        assertFalse(early isGreaterThan early)
        // The same instant, 1000 ms, in another zone counts as equal.
        assertTrue(early isGreaterThanOrEqualsTo Timestamp(1000, "Asia/Tokyo"))
        assertTrue(early isLessThan late)
        assertFalse(late isLessThan early)
        assertTrue(early isLessThanOrEqualsTo early)
        assertEquals(3000, early.getAbsoluteDifferenceInMillis(late))
        assertEquals(3000, late.getAbsoluteDifferenceInMillis(early))
    }

    @Test
    fun toLocalAddsTheZoneOffset() {
        // GMT+01:00 is one hour ahead, so epoch 0 becomes 0 + 3,600,000 ms.
        assertEquals(3_600_000L, Timestamp(0, "GMT+01:00").toLocal())
    }
}
