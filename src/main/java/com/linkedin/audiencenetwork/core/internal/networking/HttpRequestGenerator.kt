package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.RestliEncoder
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the [HttpRequest]s that the SDK sends to its backend.
 */
internal object HttpRequestGenerator {
    private const val TAG = "HttpRequestGenerator"

    /**
     * The root of every backend URL; [generate] appends the resource path to it.
     */
    @Volatile
    var baseUrl: String = "https://api.linkedin.com/rest"

    /**
     * Builds a request for the backend resource at [urlPath].
     *
     * @param httpMethod the HTTP method
     * @param urlPath the resource path, appended to [baseUrl]
     * @param headers the request headers; `Accept` is added to them
     * @param contentType the content type of the body
     * @param acceptHeader the value of the `Accept` header
     * @param queryParameters the query parameters, each value encoded for Rest.li
     * @param body the fields of the JSON object sent as the body
     * @param liUncaughtExceptionHandler the handler for the SDK's non-fatal errors
     * @param logDebugInfo true to log the built request through the core logger
     */
    @Suppress("UNUSED_PARAMETER")
    fun generate(
        httpMethod: HttpRequest.Method,
        urlPath: String,
        headers: Map<String, String>,
        contentType: String,
        acceptHeader: String = "application/json",
        queryParameters: Map<String, String>,
        body: Map<String, String>,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logDebugInfo: Boolean = false,
    ): HttpRequest {
        val query = queryParameters.entries.joinToString("&") { (key, value) ->
            "$key=${RestliEncoder.getEncodedValue(JsonPrimitive(value))}"
        }
        val url = if (query.isEmpty()) "$baseUrl$urlPath" else "$baseUrl$urlPath?$query"
        val requestHeaders = headers.toMutableMap().apply { put("Accept", acceptHeader) }
        val jsonBody = JsonObject(body.mapValues { JsonPrimitive(it.value) }).toString()

        val request = HttpRequest(url, httpMethod, requestHeaders, HttpRequest.Body(contentType) { jsonBody })
        if (logDebugInfo) {
            CoreServiceProvider.component?.logcatLogger()?.debug(TAG, {
                "generate(): $httpMethod $url, headers: ${requestHeaders.keys}, body: ${body.keys}"
            })
        }
        return request
    }
}
