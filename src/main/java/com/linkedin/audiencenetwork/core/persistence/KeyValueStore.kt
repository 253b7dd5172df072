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

    suspend fun getBoolean(key: String): Boolean?

    suspend fun getByteArray(key: String): ByteArray?

    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?

    suspend fun getFloat(key: String): Float?

    suspend fun getInputStream(key: String): InputStream?

    suspend fun getInt(key: String): Int?

    suspend fun getJSONObject(key: String): JSONObject?

    suspend fun getLong(key: String): Long?

    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?

    suspend fun getString(key: String): String?

    suspend fun put(key: String, value: Float): Boolean

    suspend fun put(key: String, value: Int): Boolean

    suspend fun put(key: String, value: Long): Boolean

    suspend fun put(key: String, model: DataModel): Boolean

    suspend fun put(key: String, stream: InputStream): Boolean

    suspend fun put(key: String, value: String): Boolean

    suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean

    suspend fun put(key: String, data: JSONObject): Boolean

    suspend fun put(key: String, value: Boolean): Boolean

    suspend fun put(key: String, data: ByteArray): Boolean

    /**
     * Removes the value under [key]; returns true if one was removed.
     */
    suspend fun remove(key: String): Boolean
}
