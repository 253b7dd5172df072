/*
 * Keeps per-module key-value data in one private Android SharedPreferences file and stores nearly
 * every value as a string, so a read must name the type it expects. Each public method is a
 * suspend function that switches to the injected IO coroutine context before touching the
 * preferences. Each write ends in commit, so the returned Boolean tells whether the change was
 * written. put picks an encoding from the value's runtime type, and get or getDataModel reverse it
 * from the KClass the caller passes. String sets use the platform's native string-set storage
 * instead.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class SharedPreferencesStorage(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson,
) {
    /**
     * The module name is appended so each module gets its own file; two instances built with the
     * same module name share one file.
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences: String =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * Lazy, so the file is only opened on first use, which normally happens inside the IO context
     * of the suspend methods below.
     */
    internal val sharedPreferences: SharedPreferences by lazy {
        getMySharedPreferences()
    }

    @SuppressLint("ApplySharedPref")
    private fun getMySharedPreferences(): SharedPreferences =
        appContext.getSharedPreferences(linkedinAudienceNetworkKeyValueStoreSharedPreferences, Context.MODE_PRIVATE)

    @SuppressLint("ApplySharedPref")
    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // commit blocks until the change is written and returns false if the write fails, which is
        // why it runs on the IO context.
        sharedPreferences.edit().clear().commit()
    }

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    @Suppress("UNCHECKED_CAST", "TooGenericExceptionCaught")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {

        // Every branch reads the stored string and converts it; a missing key or a failed
        // conversion yields null instead of throwing.
        val returnValue: Any? = when (valueType) {
            String::class -> {
                sharedPreferences.getString(key, null)
            }
            Boolean::class -> {
                // Lowercasing lets a stored "TRUE" parse as true; any other text, such as "yes",
                // gives null rather than false.
                sharedPreferences.getString(key, null)
                    ?.lowercase(Locale.ROOT)
                    ?.toBooleanStrictOrNull()
            }
            Int::class -> {
                // Text that is not a number or is out of range gives null, for example
                // "3000000000", which overflows Int.
                sharedPreferences.getString(key, null)?.toIntOrNull()
            }
            Long::class -> {
                sharedPreferences.getString(key, null)?.toLongOrNull()
            }
            Float::class -> {
                sharedPreferences.getString(key, null)?.toFloatOrNull()
            }
            JSONObject::class -> {
                try {
                    // Malformed JSON is logged along with the raw text, and the read returns null
                    // rather than propagating the exception.
                    sharedPreferences.getString(key, null)?.let { JSONObject(it) }
                } catch (jsonException: JSONException) {
                    logger.warn(LOG_TAG, {
                        "Error parsing JSONObject: ${sharedPreferences.getString(key, null)}"
                    }, jsonException)
                    null
                }
            }
            ByteArray::class -> {
                // Reverses the Base64 DEFAULT encoding applied by put, so the original bytes come
                // back.
                sharedPreferences.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }
            }
            InputStream::class -> {
                // Returns a fresh in-memory stream over the stored text encoded as UTF-8, which is
                // Kotlin's default for toByteArray.
                sharedPreferences.getString(key, null)
                    ?.let { ByteArrayInputStream(it.toByteArray()) }
            }
            else -> {
                logger.warn(LOG_TAG, {
                    "Can't retrieve value for key: $key (with valueType: $valueType) as no matching type exists"
                })
                null
            }
        }

        // This unchecked cast matches only because each branch produces an instance of the class
        // that valueType selects.
        returnValue as T?
    }

    @Suppress("UNCHECKED_CAST", "TooGenericExceptionCaught")
    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? =
        withContext(ioCoroutineContext) {
            // Parses the JSON that put writes for DataModel values with Gson into the requested
            // class; a missing key yields null.
            sharedPreferences.getString(key, null)?.let {
                gson.fromJson(
                    it,
                    valueType.java
                )
            }
        }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? = withContext(ioCoroutineContext) {
        // Only String elements are supported; any other element class logs a warning and returns
        // null.
        if (elementClass == String::class) {
            sharedPreferences.getStringSet(key, null) as? Set<T>
        } else {
            logger.warn(LOG_TAG, {
                "Can't retrieve value for key: $key as no matching type exists"
            })
            null
        }
    }

    @Suppress("ReturnCount", "LongMethod", "ComplexMethod")
    suspend fun <T> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        if (value is String) {
            return@withContext sharedPreferences.edit().putString(key, value).commit()
        }

        if (value is Boolean) {
            return@withContext sharedPreferences.edit().putString(key, value.toString()).commit()
        }

        if (value is Int) {
            return@withContext sharedPreferences.edit().putString(key, value.toString()).commit()
        }

        if (value is Long) {
            return@withContext sharedPreferences.edit().putString(key, value.toString()).commit()
        }

        if (value is Float) {
            return@withContext sharedPreferences.edit().putString(key, value.toString()).commit()
        }

        if (value is JSONObject) {
            return@withContext sharedPreferences.edit().putString(key, value.toString()).commit()
        }

        if (value is ByteArray) {
            val encodedValue = Base64.encodeToString(value, Base64.DEFAULT)
            return@withContext sharedPreferences.edit().putString(key, encodedValue).commit()
        }

        if (value is InputStream) {
            // Rewinds the stream to its mark so it is read from the start; use then closes the
            // reader and the stream once the text is read.
            value.reset()
            val bufferedReader = value.bufferedReader()
            val inputString = bufferedReader.use { reader ->
                reader.readText()
            }
            return@withContext sharedPreferences.edit().putString(key, inputString).commit()
        }

        if (value is DataModel) {
            return@withContext sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
        }

        // Collections are stored as JSON text, so they can later be read back as a String.
        if (value is Collection<*>) {
            return@withContext sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
        }

        logger.debug(LOG_TAG, {
            "Can't store value: $value (for key: $key) as no matching type exists"
        })

        // A value of any unlisted type writes nothing and returns false.
        false
    }

    @Suppress("ReturnCount", "ComplexMethod")
    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>): Boolean =
        withContext(ioCoroutineContext) {
            if (elementClass == String::class) {
                // Copies the elements into a new set of strings before passing it to putStringSet.
                val stringSet = value.map { it.toString() }.toSet()
                return@withContext sharedPreferences.edit().putStringSet(key, stringSet).commit()
            }

            logger.debug(LOG_TAG, {
                "Can't store value: $value as no matching type exists"
            })

            false
        }

    @Suppress("ReturnCount")
    suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        // A key that is already absent counts as success, and no editor is opened.
        if (!sharedPreferences.contains(key)) {
            return@withContext true
        }
        sharedPreferences
            .edit()
            .remove(key)
            .commit()
    }

    companion object {
        private const val LOG_TAG = "SharedPreferencesStorage"
    }
}
