/*
 * Checks Rest.li encoding of nested JSON: objects become (key:value,…), arrays become List(…), and
 * a space becomes +, so "b c" encodes as b+c.
 */
package com.linkedin.audiencenetwork.core.internal

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

class RestliEncoderTest {
    @Test
    fun nestedObjectsAndListsEncode() {
        val value = buildJsonObject {
            put("k", buildJsonArray { add("a"); add("b c") })
            put("n", buildJsonObject { put("x", 1) })
        }
        assertEquals("(k:List(a,b+c),n:(x:1))", RestliEncoder.getEncodedValue(value))
    }
}
