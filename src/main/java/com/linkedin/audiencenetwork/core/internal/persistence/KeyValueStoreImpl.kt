/*
 * Stores typed values under string keys in one of two backends, a SharedPreferences store or a
 * file store, and keeps a separate directory that records which backend holds each key. Every
 * write first removes any earlier entry for the key, then writes to the chosen backend, then
 * records that backend in the directory. Reads and contains look up the directory first and ask
 * only the backend it names. Byte arrays, streams and JSON objects go to a file once they reach
 * two mebibytes, and every other type always goes to SharedPreferences. All work runs on the
 * injected IO coroutine context, and the file store is initialized in a background coroutine under
 * the shared mutex when the object is built.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("TooManyFunctions")
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson,
) : KeyValueStore {
    /**
     * Receives the byte arrays, streams and JSON objects that dataIsLarge marks as large, and is
     * set up by initializeAll in the init block.
     */
    internal val fileStorage = FileStorage(appContext, moduleName, logger, ioCoroutineContext, liUncaughtExceptionHandler)
    internal val sharedPreferencesStorage =
        SharedPreferencesStorage(appContext, moduleName, logger, ioCoroutineContext, liUncaughtExceptionHandler, gson)
    /**
     * Maps each key to the DataStorageType holding it; a key with no entry here reads as absent,
     * even if a backend still has data under that key.
     */
    private val directorySharedPreferences =
        DirectorySharedPreferences(appContext, ioCoroutineContext)

    init {
        // Stores are initialized in the background while holding the lock.
        CoroutineScope(ioCoroutineContext).launch {
            // Within this class only this block locks the mutex; any coroutine locking the same
            // Mutex instance waits until initializeAll finishes.
            mutex.withLock {
                initializeStores()
            }
        }
    }

    companion object {
        /**
         * 1024 × 1024 bytes; dataIsLarge divides by it with integer division.
         */
        private const val BytesInMb = 1048576
    }

    // An InputStream is read fully to measure its size and left open; the stores reset() it to its
    // mark before they read it.
    private fun <T> dataIsLarge(data: T): Boolean =
        when (data) {
            is JSONObject -> data.toString().toByteArray(Charsets.UTF_8).size
            is ByteArray -> data.size
            is InputStream -> data.readBytes().size
            else -> 1
        }.let { it / BytesInMb > 1 }

    /**
     * Callers reach this only after the directory has named SHARED_PREFERENCES for the key.
     */
    private suspend fun <T : Any> getFromSharedPreferencesStorage(
        key: String,
        valueType: KClass<T>,
    ): T? =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.get(key, valueType)
        }

    /**
     * elementClass tells the store the element type, since a Set<T> carries none at run time.
     */
    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(
        key: String,
        elementClass: KClass<T>,
    ): Set<T>? =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.getSet(key, elementClass)
        }

    /**
     * Returns null when the directory has no entry for the key, which the getters and contains
     * treat as absent and remove treats as failure.
     */
    private suspend fun getStorageInformation(key: String): DataStorageType? =
        withContext(ioCoroutineContext) {
            directorySharedPreferences.getFromDirectory(key)
        }

    /**
     * Its Boolean result is not used by the init block.
     */
    private suspend fun initializeStores(): Boolean =
        withContext(ioCoroutineContext) {
            fileStorage.initializeAll()
        }

    private suspend fun <T> putInFile(
        key: String,
        data: T,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // Any earlier entry for the key is removed first, whichever store held it. The result
            // is ignored, so a key with no earlier entry can still be written.
            remove(key)

            // A failed file write returns false before the directory is touched, and the earlier
            // entry removed above stays removed.
            val stored = fileStorage.put(key, data)
            if (!stored) {
                return@withContext false
            }

            storeInDirectory(key, DataStorageType.FILE)
        }

    private suspend fun <T> putInSharedPreferencesStorage(
        key: String,
        value: T,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // Same remove, write, record order as putInFile, so the directory entry written last
            // names the backend that got this value.
            remove(key)

            val stored = sharedPreferencesStorage.put(key, value)
            if (!stored) {
                return@withContext false
            }

            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        }

    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>,
    ): Boolean =
        withContext(ioCoroutineContext) {
            remove(key)

            val stored = sharedPreferencesStorage.putSet(key, value, elementClass)
            if (!stored) {
                return@withContext false
            }

            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        }

    private suspend fun remove(
        key: String,
        storage: DataStorageType,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // Deletes only the data in the named backend; the directory entry is left to the
            // caller.
            when (storage) {
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
                DataStorageType.FILE -> fileStorage.remove(key)
            }
        }

    /**
     * Records where the key's data lives. If the directory write fails, the data just written is
     * removed from that store so it is not left without a directory entry, and false is returned.
     */
    private suspend fun storeInDirectory(
        key: String,
        dataStorageType: DataStorageType,
    ): Boolean =
        withContext(ioCoroutineContext) {
            val storedInDirectory = directorySharedPreferences.storeInDirectory(key, dataStorageType)
            if (!storedInDirectory) {
                remove(key, dataStorageType)
                return@withContext false
            }

            true
        }

    override suspend fun clear(): Boolean =
        withContext(ioCoroutineContext) {
            // && short-circuits, so the file store is not cleared when clearing SharedPreferences
            // returns false.
            sharedPreferencesStorage.clearAll() && fileStorage.clearAll()
        }

    override suspend fun contains(key: String): Boolean =
        withContext(ioCoroutineContext) {
            // Asks only the backend the directory names, so data left in a backend without a
            // directory entry reports false.
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key)
                DataStorageType.FILE -> fileStorage.contains(key)
                null -> false
            }
        }

    override suspend fun getBoolean(key: String): Boolean? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Boolean::class)
                // This class writes booleans only to SharedPreferences, so a FILE entry cannot
                // hold one and yields null; the same holds for the other prefs-only getters.
                DataStorageType.FILE -> null
                null -> null
            }
        }

    override suspend fun getByteArray(key: String): ByteArray? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, ByteArray::class)
                // ByteArray, InputStream and JSONObject are the only getters with a FILE branch,
                // matching the puts that can choose putInFile.
                DataStorageType.FILE -> fileStorage.get(key, ByteArray::class)
                null -> null
            }
        }

    override suspend fun <T : DataModel> getDataModel(
        key: String,
        modelClass: KClass<T>,
    ): T? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                // Data models are read through getDataModel with the caller's class rather than
                // the generic get.
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.getDataModel(key, modelClass)
                DataStorageType.FILE -> null
                null -> null
            }
        }

    override suspend fun getFloat(key: String): Float? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Float::class)
                DataStorageType.FILE -> null
                null -> null
            }
        }

    override suspend fun getInputStream(key: String): InputStream? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, InputStream::class)
                DataStorageType.FILE -> fileStorage.get(key, InputStream::class)
                null -> null
            }
        }

    override suspend fun getInt(key: String): Int? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Int::class)
                DataStorageType.FILE -> null
                null -> null
            }
        }

    override suspend fun getJSONObject(key: String): JSONObject? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, JSONObject::class)
                DataStorageType.FILE -> fileStorage.get(key, JSONObject::class)
                null -> null
            }
        }

    override suspend fun getLong(key: String): Long? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Long::class)
                DataStorageType.FILE -> null
                null -> null
            }
        }

    override suspend fun <T : Any> getSet(
        key: String,
        elementClass: KClass<T>,
    ): Set<T>? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getSetFromSharedPreferencesStorage(key, elementClass)
                DataStorageType.FILE -> null
                null -> null
            }
        }

    override suspend fun getString(key: String): String? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, String::class)
                DataStorageType.FILE -> null
                null -> null
            }
        }

    override suspend fun put(
        key: String,
        value: Float,
    ): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    override suspend fun put(
        key: String,
        value: Int,
    ): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    override suspend fun put(
        key: String,
        value: Long,
    ): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    override suspend fun put(
        key: String,
        model: DataModel,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // The model is handed to the generic put as is; it is read back only through
            // getDataModel.
            putInSharedPreferencesStorage(key, model)
        }

    override suspend fun put(
        key: String,
        stream: InputStream,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // dataIsLarge reads the stream to its end before it is passed on for storage, which
            // rewinds it.
            if (!dataIsLarge(stream)) {
                putInSharedPreferencesStorage(key, stream)
            } else {
                putInFile(key, stream)
            }
        }

    override suspend fun put(
        key: String,
        value: String,
    ): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    override suspend fun <T : Any> put(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>,
    ): Boolean =
        withContext(ioCoroutineContext) {
            putSetInSharedPreferencesStorage(key, value, elementClass)
        }

    override suspend fun put(
        key: String,
        data: JSONObject,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // The JSON is measured as its UTF-8 string; with integer division a 1,572,864-byte
            // string gives 1, not large, and goes to SharedPreferences, while 2,097,152 bytes or
            // more give 2 and go to a file.
            if (!dataIsLarge(data)) {
                putInSharedPreferencesStorage(key, data)
            } else {
                putInFile(key, data)
            }
        }

    override suspend fun put(
        key: String,
        value: Boolean,
    ): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    override suspend fun put(
        key: String,
        data: ByteArray,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // The condition and branches are swapped compared with the JSON and stream puts, with
            // the same outcome: 2,097,152 bytes or more go to a file.
            if (dataIsLarge(data)) {
                putInFile(key, data)
            } else {
                putInSharedPreferencesStorage(key, data)
            }
        }

    override suspend fun remove(key: String): Boolean =
        withContext(ioCoroutineContext) {
            // A key with no directory entry gives false; the writers call this before each write
            // and ignore that result.
            val storage = getStorageInformation(key)
            if (storage == null) {
                return@withContext false
            }

            // Rechecks the directory after getStorageInformation has already found an entry for
            // the key.
            if (!directorySharedPreferences.containsInDirectory(key)) {
                return@withContext false
            }

            // The directory entry is deleted before the data, so if the backend removal below
            // fails, false is returned but the key already reads as absent.
            val removed = directorySharedPreferences.removeFromDirectory(key)
            if (!removed) {
                return@withContext false
            }

            return@withContext remove(key, storage)
        }
}
