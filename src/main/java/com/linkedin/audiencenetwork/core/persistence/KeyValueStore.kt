package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Keeps values under keys on the device. Each put replaces what the key held; each get returns null when the key
 * holds nothing of that type.
 */
@Suppress("TooManyFunctions")
interface KeyValueStore {
    /**
     * Removes every value; returns true on success.
     */
    suspend fun clear(): Boolean

    /**
     * Returns true if [key] holds a value.
     */
    suspend fun contains(key: String): Boolean

    /** Returns the Boolean under [key]. */
    suspend fun getBoolean(key: String): Boolean?

    /** Returns the bytes under [key]. */
    suspend fun getByteArray(key: String): ByteArray?

    /** Returns the [DataModel] of [modelClass] under [key]. */
    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?

    /** Returns the Float under [key]. */
    suspend fun getFloat(key: String): Float?

    /** Returns a stream over the data under [key]. */
    suspend fun getInputStream(key: String): InputStream?

    /** Returns the Int under [key]. */
    suspend fun getInt(key: String): Int?

    /** Returns the JSON object under [key]. */
    suspend fun getJSONObject(key: String): JSONObject?

    /** Returns the Long under [key]. */
    suspend fun getLong(key: String): Long?

    /** Returns the set of [elementClass] under [key]. */
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?

    /** Returns the String under [key]. */
    suspend fun getString(key: String): String?

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, value: Float): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, value: Int): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, value: Long): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, model: DataModel): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, stream: InputStream): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, value: String): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, data: JSONObject): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, value: Boolean): Boolean

    /** Puts the value under [key]; returns true on success. */
    suspend fun put(key: String, data: ByteArray): Boolean

    /**
     * Removes the value under [key]; returns true if one was removed.
     */
    suspend fun remove(key: String): Boolean
}
