package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable

/**
 * The access token that the backend grants to the SDK.
 *
 * @param token the token sent as `Authorization: Bearer <token>`
 * @param expiresInSeconds how long the token stays valid, counted from [timeCreated]
 * @param timeCreated when the token was received, in milliseconds since epoch
 */
@Serializable
data class AccessToken(val token: String, val expiresInSeconds: Long, val timeCreated: Long) : DataModel {
    /**
     * Returns the time at which this token expires, in milliseconds since epoch.
     */
    fun expirationTimeInMillis(): Long = timeCreated + expiresInSeconds * 1000

    /**
     * Returns true if this token has expired at [currentTimeInMillis].
     */
    fun hasExpired(currentTimeInMillis: Long): Boolean = currentTimeInMillis >= expirationTimeInMillis()
}
