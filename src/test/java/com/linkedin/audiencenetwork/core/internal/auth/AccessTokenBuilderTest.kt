/*
 * Checks that AccessTokenBuilder turns a JSON response into an AccessToken only when it has a
 * token field, stamping the creation time from the clock. It also checks that hasExpired compares
 * the given time with the creation time plus the lifetime.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.application
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.internal.ClockImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessTokenBuilderTest {
    @Test
    fun onlyResponsesWithATokenBuildOne() {
        val logger = LogcatLogger(application, Dispatchers.IO, "Prefix", "Module", LogcatLoggingLevel.DISABLED)
        val builder = AccessTokenBuilder(logger, ClockImpl())
        val before = System.currentTimeMillis()

        val token = builder.build(JSONObject("""{"token":"t","expiresInSeconds":60}""")) as AccessToken
        assertEquals("t", token.token)
        assertEquals(60, token.expiresInSeconds)
        // timeCreated comes from ClockImpl at build time, so it is not earlier than the time read
        // just before.
        assertTrue(token.timeCreated >= before)
        // Without a token field, build returns null instead of a token.
        assertNull(builder.build(JSONObject("""{"expiresInSeconds":60}""")))
    }

    @Test
    fun tokensExpireAtTheirExpiryTime() {
        val token = AccessToken("t", 60, 1000)
        // Created at 1000 ms with 60 s to live, it expires at 1000 + 60000 = 61000 ms, so 60999 is
        // still valid and 61000 is expired.
        assertFalse(token.hasExpired(60_999))
        assertTrue(token.hasExpired(61_000))
    }
}
