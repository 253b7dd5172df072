/*
 * Turns a JSON value into the Rest.li URL query syntax. Objects become parenthesized key:value
 * pairs, arrays become List(...), and primitives become their URL-encoded text content. The
 * private encode overloads call each other through the JsonElement dispatcher, so the output nests
 * as deeply as the input does. getEncodedValue is the only public entry point, and it returns two
 * single quotes when encoding fails.
 */
package com.linkedin.audiencenetwork.core.internal

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Define the encoding routines for Restli query parameters.
 */
internal object RestliEncoder {
    private const val restliUrlObjectStart = "("
    private const val restliUrlObjectEnd = ")"
    private const val restliUrlListDeclaration = "List"
    private const val restliUrlKeyValueSeparator = ":"
    private const val restliUrlParamSeparator = ","
    private const val restliUrlEmptyString = "''"

    private fun encode(stringToEncode: String): String {
        // Only keys and primitive contents are URL-encoded, while the brackets, colons and commas
        // added by the other overloads stay as they are. For example, the array ["a b","c"]
        // becomes List(a+b,c).
        return URLEncoder.encode(stringToEncode, "UTF-8")
    }

    private fun encode(list: List<JsonElement>): String {
        return list.map { encode(it) }.joinToString(restliUrlParamSeparator)
            .let { "$restliUrlListDeclaration$restliUrlObjectStart$it$restliUrlObjectEnd" }
    }

    private fun encode(map: Map<String, JsonElement>): String {
        return map.map { (rawKey, rawValue) ->
            val encodedKey = encode(rawKey)
            val encodedValue = encode(rawValue)
            "$encodedKey$restliUrlKeyValueSeparator$encodedValue"
        }
            .joinToString(restliUrlParamSeparator)
            .let { "$restliUrlObjectStart$it$restliUrlObjectEnd" }
    }

    private fun encode(parameter: JsonElement): String? {
        return when (parameter) {
            is JsonPrimitive -> encode(parameter.content)
            is JsonArray -> encode(parameter.toList())
            is JsonObject -> encode(parameter.toMap())
            else -> null
        }
    }

    /**
     * Return the Restli URL format of the [value].  Example:
     * map(key1 -> int(10),key2 -> list(string("a"),string("b"))) => "(key1:10,key2:List(a,b))"
     */
    fun getEncodedValue(value: JsonElement): String {
        return try {
            encode(value)
        } catch (e: Exception) {
            null
        } ?: restliUrlEmptyString
    }
}
