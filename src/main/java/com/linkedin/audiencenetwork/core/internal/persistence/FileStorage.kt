/*
 * Keeps key-value data as one file per key, in a directory named by moduleName under the app's
 * files directory, and runs every file operation on the injected IO coroutine context. The value's
 * type picks the file extension on write, and the requested class picks it on read. JSONObject
 * maps to ".json", while String, ByteArray and InputStream all share ".txt", so put and get must
 * agree on that type family. put checks the directory through initializeAll on every call, so
 * writes work again after clearAll has removed it. remove and contains ignore extensions, and
 * caught failures are logged or reported and returned as false or null.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class FileStorage(
    private val appContext: Context,
    private val moduleName: String,

    @ModuleType("CORE_MODULE")
    private val logger: Logger,

    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,

    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {
    /**
     * Building this File object creates nothing on disk; the directory exists only once
     * initializeAll has made it.
     */
    private val moduleDirectory = File(appContext.filesDir, moduleName)

    /**
     * Returns true when the directory already exists or mkdirs creates it along with any missing
     * parents, and false only when it is absent and cannot be made.
     */
    suspend fun initializeAll(): Boolean {
        return withContext(ioCoroutineContext) {
            if (!moduleDirectory.exists() && !moduleDirectory.mkdirs()) {
                logger.error(LOG_TAG, { "Failed to initialize FileStorage" }, null)
                false
            } else {
                true
            }
        }
    }

    /**
     * Must stay in step with the name mapping in get, or a stored value could not be found again;
     * for example, put("cfg", JSONObject()) writes "cfg.json" and get("cfg", JSONObject::class)
     * opens the same name.
     */
    private fun <T> getFileNameWithExtension(key: String, data: T): String {
        return when (data) {
            is JSONObject -> "$key$JSON_EXTENSION"
            is String -> "$key$TEXT_EXTENSION"
            is ByteArray -> "$key$TEXT_EXTENSION"
            is InputStream -> "$key$TEXT_EXTENSION"
            else -> key
        }
    }

    // Finds the first file in the module directory whose name without extension equals key
    private fun getFileFromKey(key: String): File? {
        // A name is compared without its extension, after its last '.', so "cfg.json" and
        // "cfg.txt" both match "cfg", and "a.b.txt" matches "a.b".
        return moduleDirectory.listFiles { _, name ->
            name.substringBeforeLast('.') == key
        }?.let { files ->
            files.takeIf {
                it.isNotEmpty()
            }?.get(0)
        }
    }

    /**
     * Opening the stream creates the file or empties an existing one, so the old content under
     * this name is gone even if the write below then fails.
     */
    private suspend fun <T> putInFile(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            val fileName = getFileNameWithExtension(key, value)
            val file = File(moduleDirectory, fileName)
            val fileOutputStream = try {
                FileOutputStream(file)
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    classTag = LOG_TAG,
                    throwable = e
                )
                logger.error(
                    LOG_TAG,
                    { "Cannot put data with key $key as file with name $fileName is not accessible." },
                    e
                )
                return@withContext false
            }
            try {
                fileOutputStream.use { outputStream ->

                    return@withContext (value as? InputStream)?.use { inputStream ->
                        inputStream.reset()
                        // The stream is reset to its mark and then closed by use, so the caller's
                        // stream is used up; an empty stream copies 0 bytes and gives false, and a
                        // failing reset is caught below and also gives false.
                        inputStream.copyTo(outputStream) > 0
                    } ?: run {

                        // Text and JSON are encoded as UTF-8 to match the UTF-8 decoding in get;
                        // any other type yields null, so the put returns false.
                        val bytes = when (value) {
                            is JSONObject -> {
                                value.toString().toByteArray(Charsets.UTF_8)
                            }

                            is String -> {
                                value.toByteArray(Charsets.UTF_8)
                            }

                            is ByteArray -> {
                                value
                            }

                            else -> {
                                null
                            }
                        }
                        return@withContext bytes?.let { byteArray ->
                            with(outputStream) {
                                write(byteArray)
                                true
                            }
                        } ?: false
                    }
                }
            } catch (e: Exception) {
                // Also covers errors raised while copying, writing or closing the stream.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    classTag = LOG_TAG,
                    throwable = e
                )
                logger.error(LOG_TAG, { "Failed to put data with key $key in file $fileName." }, e)
                return@withContext false
            }
        }
    }

    /**
     * Checking the directory first, on every call, is what lets a put after clearAll succeed.
     */
    suspend fun <T> put(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            if (!initializeAll()) {
                logger.error(
                    LOG_TAG,
                    { "Cannot put data with key $key as storage is not initialized successfully." },
                    null
                )
                false
            } else {
                putInFile(key, value)
            }
        }
    }

    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            // Names the file exactly as put would for this class, so a value saved as the String
            // "abc" in "session.txt" can be read back as a 3-byte ByteArray or as an InputStream.
            val fileName = when (valueType) {
                JSONObject::class -> "$key$JSON_EXTENSION"
                String::class, InputStream::class, ByteArray::class -> "$key$TEXT_EXTENSION"
                else -> key
            }
            val file = File(moduleDirectory, fileName)
            // A key that was never stored shows up here as a failure to open the file and returns
            // null.
            val fileInputStream = try {
                FileInputStream(file)
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    LOG_TAG,
                    { "Exception raised while accessing file with key $key" },
                    e
                )
                return@withContext null
            }
            try {
                fileInputStream.use { inputStream ->
                    // The entire file content is read as bytes, which byte arrays and streams get
                    // as they are; text is decoded from them as UTF-8
                    val fileData = inputStream.readBytes()
                    val fileDataStr = String(fileData, Charsets.UTF_8)
                    return@withContext when (valueType) {
                        String::class -> fileDataStr
                        // Malformed JSON makes this constructor throw, which the catch below turns
                        // into null.
                        JSONObject::class -> JSONObject(fileDataStr)
                        ByteArray::class -> fileData
                        InputStream::class -> {
                            // The returned stream reads from memory rather than the file, so it
                            // stays readable after the file stream is closed.
                            ByteArrayInputStream(fileData)
                        }
                        else -> null
                    } as T?
                }
            } catch (e: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    LOG_TAG,
                    { "Exception raised while accessing file content with key $key" },
                    e
                )
                return@withContext null
            }
        }
    }

    /**
     * Returns the result of delete for the first file that matches the key under any extension. A
     * missing key or missing directory counts as success and returns true after logging. If a key
     * is stored under two extensions, each call removes only one of the files.
     */
    suspend fun remove(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            getFileFromKey(key)?.run {
                delete()
            } ?: run {
                logger.error(
                    LOG_TAG,
                    { "Could not delete file with name $key as file does not exist" },
                    null
                )
                true
            }
        }
    }

    suspend fun clearAll(): Boolean {
        return withContext(ioCoroutineContext) {
            // Removes the directory itself along with every stored file, and returns true only if
            // all of them are deleted.
            moduleDirectory.deleteRecursively()
        }
    }

    suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // Matches any extension, so a key stored as any type reports true; a missing directory
            // makes listFiles return null, which gives false.
            getFileFromKey(key)?.exists() ?: false
        }
    }

    /**
     * The extensions are shared by the write-side and read-side name mapping.
     */
    companion object {
        private const val LOG_TAG = "FileStorage"
        private const val TEXT_EXTENSION = ".txt"
        private const val JSON_EXTENSION = ".json"
    }
}
