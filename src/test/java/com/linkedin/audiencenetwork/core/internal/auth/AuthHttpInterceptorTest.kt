/*
 * Sends a request through the network service with the running SDK's auth interceptor in three
 * states: no access token, a valid token, and a 401 response. Token state is read from
 * AuthenticationServiceImpl. Each token fetch shows up in tokenRequests: one from initialize, then
 * one for each renewal.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.RecordingListener
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.component
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.idleUntil
import com.linkedin.audiencenetwork.initializeSdk
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthHttpInterceptorTest : SdkTestBase() {
    /**
     * An empty telemetry submit to the backend, used only to see whether an Authorization header
     * arrives with it.
     */
    private fun submitNoEvents() = HttpRequest(
        "${backend.baseUrl}/lanSdkTelemetryEvents?action=submit",
        HttpRequest.Method.POST,
        body = HttpRequest.Body("application/json") { """{"events":"[]"}""" }
    )

    @Test
    fun requestsCarryTheAccessTokenAnd401RenewsIt() {
        assertTrue(initializeSdk())
        val auth = component.authenticationService as AuthenticationServiceImpl
        val interceptor = component.authHttpInterceptor()
        val networkService = component.networkService

        // no token: the request fails at once, and a token fetch starts
        auth.revokeAccessToken()
        val withoutToken = RecordingListener<String>()
        networkService.execute(submitNoEvents(), withoutToken, String::class.java, interceptor)
        // The listener saw a failure with no HTTP status, so the request never reached the
        // backend.
        assertEquals(-1, withoutToken.failureStatusCode)
        // Two token requests: the one from initialize and the one the missing token started.
        idleUntil { tokenRequests().size == 2 && auth.accessTokenInMemory != null }

        // a token: the backend receives it
        val withToken = RecordingListener<String>()
        networkService.execute(submitNoEvents(), withToken, String::class.java, interceptor)
        idleUntil { withToken.response != null }
        val token = auth.accessTokenInMemory!!.token
        // Among all the requests the backend received, only this one carried an Authorization
        // header, and in Bearer form.
        assertEquals(listOf("Bearer $token"), backend.requests.mapNotNull { it.headers["Authorization"] })

        // a 401 revokes the token and renews the session; the next token is fetched for the new session
        val sessionUUID = auth.clientSessionUUID
        // Calling intercept directly with a bodiless 401 is enough to revoke the token and renew
        // the session.
        interceptor.intercept(HttpResponse<String>(401, emptyMap(), null))
        assertNotEquals(sessionUUID, auth.clientSessionUUID)
        // Waits for the third token request and for a token that differs from the revoked one.
        idleUntil { tokenRequests().size == 3 && auth.accessTokenInMemory.let { it != null && it.token != token } }
        assertEquals(auth.clientSessionUUID, lanSdkClient(2).getValue("sessionId").jsonPrimitive.content)
    }
}
