package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * DataStorageType defines the types of storage we are allowed to store in our KeyValueStore.
 */
internal enum class DataStorageType {
    /**
     * Constant names are persisted as strings and parsed back with valueOf, so renaming one breaks
     * existing entries.
     */
    SHARED_PREFERENCES,
    FILE
}
