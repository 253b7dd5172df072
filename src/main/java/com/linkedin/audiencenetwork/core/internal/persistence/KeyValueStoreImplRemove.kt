package com.linkedin.audiencenetwork.core.internal.persistence

// Removes the key from the storage it was written to.
internal suspend fun KeyValueStoreImpl.removeFromStorage(storage: DataStorageType, key: String): Boolean {
    // Exhaustive when: a new DataStorageType fails to compile until handled here.
    return when (storage) {
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
        DataStorageType.FILE -> fileStorage.remove(key)
    }
}
