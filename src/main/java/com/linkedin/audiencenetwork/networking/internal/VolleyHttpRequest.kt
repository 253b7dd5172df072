/*
 * Adapts an SDK HttpRequest into a Volley Request by handing its headers, body and content type to
 * Volley, and turns raw responses into typed HttpResponse objects. Volley calls
 * parseNetworkResponse on its worker thread. That method picks a decoding from responseClass and
 * wraps the status, headers, parsed body and cache entry. Then deliverResponse or deliverError
 * passes the outcome to the listener on a new coroutine in the IO context. Each request opts into
 * retrying on its own by installing VolleyRetryPolicy.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext

/**
 * A wrapper class around the given HttpRequest that contains the listener object to receive the parsed response
 *
 * @property request an HttpRequest from Audience Network SDK that defines the requested URL, query parameters,
 * headers, etc.
 * @property listener an interface which contains the expected response
 * @property responseClass the type of Class of the response object
 * @property gson the Gson object
 * @property ioCoroutineContext the IO Coroutine context
 * @param telemetryService the LinkedIn Telemetry service
 */
class VolleyHttpRequest<T> @JvmOverloads constructor(
    private val request: HttpRequest,
    val listener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler?,
    private val logger: Logger?,
    private val gson: Gson,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    telemetryService: TelemetryService,
) : Request<HttpResponse<T>>(request.method.ordinal, request.url, {}) {
    // Only requests flagged for retry get the custom policy; all others keep Volley's default one.
    // Enabling connection and server error retries makes Volley consult the policy for those
    // failures too.
    init {
        if (request.shouldRetryRequest) {
            retryPolicy = VolleyRetryPolicy(telemetryService = telemetryService)
            setShouldRetryConnectionErrors(true)
            setShouldRetryServerErrors(true)
        }
    }

    override fun deliverError(error: VolleyError?) {
        // Each delivery launches on a fresh scope over the IO context, so the listener runs off
        // Volley's delivery thread and nothing ties the job to the request's lifetime.
        CoroutineScope(ioCoroutineContext).launch {
            // A null error is dropped and the listener is not notified.
            error?.let { e ->
                val statusCode = e.networkResponse?.statusCode
                val errorMessage = e.stackTraceToString()
                // The status-code overload is used only when the server actually answered;
                // timeouts and connection failures carry no network response and get the
                // message-only form.
                if (statusCode != null) listener.onFailure(errorMessage, statusCode) else listener.onFailure(errorMessage)
            }
        }
    }

    override fun deliverResponse(response: HttpResponse<T>) {
        CoroutineScope(ioCoroutineContext).launch {
            listener.onSuccess(response)
        }
    }

    override fun getBody(): ByteArray {
        // The body is produced lazily from contentBlock and encoded with the platform default
        // charset; with no body or no block an empty array is sent.
        return request.body?.contentBlock?.invoke()?.toByteArray(Charset.defaultCharset()) ?: ByteArray(0)
    }

    override fun getBodyContentType(): String {
        // Falls back to Volley's default content type when the request has no body.
        return request.body?.contentType ?: super.getBodyContentType()
    }

    override fun getHeaders(): Map<String, String> {
        return request.headers
    }

    // Any exception while decoding is reported as non-fatal and becomes a ParseError, so the
    // listener hears about it through deliverError rather than the network thread failing.
    override fun parseNetworkResponse(response: NetworkResponse?): Response<HttpResponse<T>> {
        return try {
            if (response != null) {
                logger?.debug(TAG, { "parseNetworkResponse() called; response: ${response.data}" })
                val parsedData: T? = parseNetworkResponse(response, responseClass)
                // Cache headers are parsed from the response so Volley can store it under normal
                // HTTP caching rules.
                Response.success(HttpResponse(response.statusCode, response.headers, parsedData), HttpHeaderParser.parseCacheHeaders(response))
            } else {
                Response.error(ParseError(response as NetworkResponse?))
            }
        } catch (e: Exception) {
            liUncaughtExceptionHandler?.reportNonFatalAndThrowInDebug(TAG, throwable = e)
            Response.error(ParseError(e))
        }
    }

    // Checks run in order and the first match wins: String, then JSONObject, then DataModel
    // subtypes via Gson, then ByteArray, and any other type gets a ByteArrayInputStream over the
    // raw bytes. A supertype such as Any also matches the first branch, because "" is an instance
    // of it.
    private fun parseNetworkResponse(response: NetworkResponse, responseClass: Class<T>): T? =
        when {
            responseClass.isInstance("") -> {
                logger?.debug(TAG, { "Parsing response as String" })
                String(response.data, Charsets.UTF_8) as T
            }
            responseClass.isInstance(JSONObject()) -> {
                logger?.debug(TAG, { "Parsing response as JSONObject" })
                val stringResponse = String(response.data, Charsets.UTF_8)
                // An empty body yields null instead of a JSON parse failure.
                if (stringResponse.isNotEmpty()) JSONObject(stringResponse) as T else null
            }
            DataModel::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, { "Parsing response as ${responseClass.simpleName} data model" })
                // Gson decodes the UTF-8 text into the requested model class.
                String(response.data, Charsets.UTF_8).let { gson.fromJson(it, responseClass) }
            }
            ByteArray::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(TAG, { "Parsing response as ByteArray" })
                response.data as T
            }
            else -> {
                logger?.debug(TAG, { "Parsing response as ByteArrayInputStream" })
                ByteArrayInputStream(response.data) as T
            }
        }

    private companion object {
        private const val TAG = "VolleyHttpRequest"
    }
}
