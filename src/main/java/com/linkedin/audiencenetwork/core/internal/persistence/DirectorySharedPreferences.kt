package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * DirectorySharedPreferences is responsible for managing the SharedPreferences file
 * we use to store the DataStorageType enum so we know which storage we need to use
 * to read a particular key.
 */
internal class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) {
    private val sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences(
            "linkedinAudienceNetworkDirectorySharedPreferences",
            Context.MODE_PRIVATE
        )

    /**
     * containsInDirectory in the SharedPreferences file corresponding to the given key.
     *
     * @return true if the SharedPreferences file contains a mapping for the given key, else false is returned
     */
    suspend fun containsInDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    /**
     * @return the SharedPreferences that represents the directory SharedPreferences file
     */
    suspend fun getDirectorySharedPreferences(): SharedPreferences = withContext(ioCoroutineContext) {
        sharedPreferences
    }

    /**
     * getFromDirectory enum indicating where given key is stored.
     *
     * @return the DataStorageType enum indicating where the object associated with the given key is stored
     */
    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        // Null when the key has no recorded storage or a null value.
        if (containsInDirectory(key)) {
            val storedValue = sharedPreferences.getString(key, null)
            storedValue?.let {
                // valueOf throws IllegalArgumentException if the stored string matches no
                // constant.
                DataStorageType.valueOf(storedValue)
            }
        } else {
            null
        }
    }

    /**
     * removeFromDirectory removes the given key from the correct directory storage.
     *
     * @return true if the key-value pair was successfully removed
     */
    suspend fun removeFromDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        // commit writes synchronously and returns whether the write succeeded, which is why it
        // runs on the IO context.
        sharedPreferences.edit().remove(key).commit()
    }

    /**
     * storeInDirectory of where the key-value pair is stored.
     *
     * @return true if the key-value pair was successfully store, else false
     */
    suspend fun storeInDirectory(key: String, store: DataStorageType): Boolean = withContext(ioCoroutineContext) {
        // Stores the constant's name, the exact string valueOf expects when reading it back.
        sharedPreferences.edit().putString(key, store.toString()).commit()
    }
}
