package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager

/**
 * This interface exposes the SDK's core features for other services to use.
 */
interface CoreService : Service {
    /**
     * Fetches a new bidding token.
     */
    suspend fun fetchBidderToken(): String?

    /**
     * Adds a [ConnectivityManager.NetworkCallback] for this device's network connectivity changes.
     */
    fun addNetworkCallback(callback: ConnectivityManager.NetworkCallback)

    /**
     * Removes the given [ConnectivityManager.NetworkCallback] from this device's network connectivity changes.
     */
    fun removeNetworkCallback(callback: ConnectivityManager.NetworkCallback)

    /**
     * Adds an object to track the liveness of the Android application component that resides on this device. Once the
     * component is not alive, the provided callback will be invoked and can be used to do any cleanup work if needed.
     *
     * @param callback The cleanup work to be done if the Android application component that resides on this device is
     * no longer alive.
     */
    fun addAppComponentCallback(callback: () -> Unit)
}
