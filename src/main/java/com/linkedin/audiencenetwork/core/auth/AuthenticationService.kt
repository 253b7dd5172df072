package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.Service

/**
 * Authenticates the SDK against the backend and keeps its [AccessToken].
 */
interface AuthenticationService : Service {
    /**
     * The UUID that identifies this client session to the backend.
     */
    val clientSessionUUID: String

    /**
     * Fetches a new [AccessToken] from the backend; null if that failed.
     */
    suspend fun fetchAccessToken(): AccessToken?

    /**
     * Returns the cached [AccessToken], or null if there is none.
     */
    fun getAccessToken(): AccessToken?

    /**
     * Drops the cached [AccessToken]; returns true if one was cached.
     */
    fun revokeAccessToken(): Boolean
}
