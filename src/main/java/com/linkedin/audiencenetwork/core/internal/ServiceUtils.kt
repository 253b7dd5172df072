/*
 * Stores one boolean flag in a private SharedPreferences file to record whether the SDK was
 * initialized for shutdown. initializeForShutdown writes the flag, and isInitializedForShutdown
 * reads it, returning false if it was never stored.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.content.SharedPreferences

/**
 * Helper class for services.
 */
@PublishedApi
internal object ServiceUtils {
    private const val INITIALIZATION_FOR_SHUTDOWN_SHARED_PREFERENCES = "init_for_shutdown_shared_preferences"
    private const val INITIALIZATION_FOR_SHUTDOWN_KEY = "initialization_for_shutdown"

    private fun getStorageStateSharedPreferences(appContext: Context): SharedPreferences {
        return appContext.getSharedPreferences(INITIALIZATION_FOR_SHUTDOWN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
    }

    fun initializeForShutdown(
        appContext: Context,
        shouldInitializeForShutdown: Boolean
    ) {
        // The write is skipped when the stored value already matches. apply() updates the
        // in-memory value at once and writes it to disk later, in the background.
        if (isInitializedForShutdown(appContext) != shouldInitializeForShutdown) {
            getStorageStateSharedPreferences(appContext)
                .edit()
                .putBoolean(INITIALIZATION_FOR_SHUTDOWN_KEY, shouldInitializeForShutdown).apply()
        }
    }

    fun isInitializedForShutdown(appContext: Context): Boolean {
        return getStorageStateSharedPreferences(appContext)
            .getBoolean(INITIALIZATION_FOR_SHUTDOWN_KEY, false)
    }
}
