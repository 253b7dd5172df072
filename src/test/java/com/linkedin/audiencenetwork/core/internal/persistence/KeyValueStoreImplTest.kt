/*
 * Round-trips each value type the SDK's key-value store accepts, then checks remove, contains and
 * clear on the store of an initialized SDK. Values over 2 MiB are expected in a file under Core in
 * the app's files directory, named after the key plus .txt. They must read back identically as a
 * byte array and as a stream. The store calls run inside runBlocking.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.application
import com.linkedin.audiencenetwork.component
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.initializeSdk
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyValueStoreImplTest : SdkTestBase() {
    @Test
    fun valuesReadBackAsTheyWerePut() {
        assertTrue(initializeSdk())
        val store = component.keyValueStore
        // over 2 MiB, so it goes to a file; every byte value, line endings and bytes that aren't UTF-8 among them
        val large = ByteArray(2 * 1048576 + 1) { it.toByte() }
        runBlocking {
            assertTrue(store.put("boolean", true))
            assertTrue(store.put("int", 7))
            // 1L shl 40 is outside the Int range, so the read-back checks that all 64 bits are
            // kept.
            assertTrue(store.put("long", 1L shl 40))
            assertTrue(store.put("float", 1.5f))
            assertTrue(store.put("string", "text"))
            // Sets take their element class, as data models do below.
            assertTrue(store.put("set", setOf("a", "b"), String::class))
            assertTrue(store.put("json", JSONObject().put("a", 1)))
            assertTrue(store.put("bytes", byteArrayOf(0, 1, 2)))
            // a stream that can't be read once it is closed, marked where the stores reset() it to
            assertTrue(store.put("stream", ByteArrayInputStream("stream".toByteArray()).buffered().apply { mark(64) }))
            // Timestamp is stored as a data model and read back by its class.
            assertTrue(store.put("model", Timestamp(5, "UTC")))
            assertTrue(store.put("large", large))

            assertEquals(true, store.getBoolean("boolean"))
            assertEquals(7, store.getInt("int"))
            assertEquals(1L shl 40, store.getLong("long"))
            assertEquals(1.5f, store.getFloat("float"))
            assertEquals("text", store.getString("string"))
            assertEquals(setOf("a", "b"), store.getSet("set", String::class))
            assertEquals(1, store.getJSONObject("json")!!.getInt("a"))
            assertArrayEquals(byteArrayOf(0, 1, 2), store.getByteArray("bytes"))
            assertEquals("stream", String(store.getInputStream("stream")!!.readBytes()))
            assertEquals(Timestamp(5, "UTC"), store.getDataModel("model", Timestamp::class))
            // The large value is expected in Core/large.txt under filesDir.
            assertTrue(File(application.filesDir, "Core/large.txt").exists())
            assertArrayEquals(large, store.getByteArray("large"))
            // Reading the same file as a stream yields the same bytes.
            assertArrayEquals(large, store.getInputStream("large")!!.readBytes())
            // A key never written reads as null.
            assertNull(store.getString("missing"))
        }
    }

    @Test
    fun removeAndClearDropValues() {
        assertTrue(initializeSdk())
        val store = component.keyValueStore
        runBlocking {
            store.put("string", "text")
            store.put("int", 7)
            assertTrue(store.contains("string"))

            assertTrue(store.remove("string"))
            assertFalse(store.contains("string"))
            assertNull(store.getString("string"))
            // A second remove of the same key reports false.
            assertFalse(store.remove("string"))

            // a file whose key holds a dot
            assertTrue(store.put("large.v2", ByteArray(2 * 1048576 + 1)))
            assertTrue(store.contains("large.v2"))
            assertTrue(store.remove("large.v2"))
            // The file name is the whole key, large.v2, plus .txt, so removal must not cut the key
            // at its dot.
            assertFalse(File(application.filesDir, "Core/large.v2.txt").exists())

            // After clear, keys put earlier are gone and the typed getters return null.
            assertTrue(store.clear())
            assertFalse(store.contains("int"))
            assertNull(store.getInt("int"))
        }
    }
}
