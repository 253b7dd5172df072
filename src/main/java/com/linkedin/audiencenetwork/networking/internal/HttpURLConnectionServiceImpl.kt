/*
 * Runs HTTP requests on the IO coroutine context with HttpURLConnection. The caller gets the
 * result through an HttpResponseListener. Before sending, execute gives the request to each
 * matching interceptor, and any of them can stop it. Otherwise it wraps the listener so that
 * interceptors also see successful responses, and lets HttpURLConnectionHelper write the request
 * and parse the reply. inject must be called before any other method, because logger and mutex are
 * lateinit. The cache methods store nothing.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext

internal class HttpURLConnectionServiceImpl(
    private val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
): NetworkService {

    private lateinit var logger: Logger

    /**
     * Makes the check-and-set of the flag in initialize, and its callback, run as one step when
     * calls overlap.
     */
    private lateinit var mutex: Mutex
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    /**
     * Volatile so that isInitialized, read on any thread, sees writes made from IO coroutines.
     */
    @Volatile private var isHttpURLConnectionServiceInitialized = false

    override val isInitialized: Boolean
        get() = isHttpURLConnectionServiceInitialized

    /**
     * Returns at once, and the result arrives later through complete. Both a first call and a
     * repeated call report true, because a flag that is already set stays true.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("HttpURLConnectionServiceImpl", { "initialize() called" })
            mutex.withLock {
                if (isHttpURLConnectionServiceInitialized) {
                    logger.debug("HttpURLConnectionServiceImpl", { "Already initialized!" })
                    // Keeps value same as the value before locking the mutex
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }

                // Report the result on the main context while still holding the lock
                withContext(mainCoroutineContext) {
                    complete(isHttpURLConnectionServiceInitialized)
                }
            }
        }
    }

    /**
     * Clears the flag asynchronously and without the mutex, so isInitialized can still read true
     * just after this returns.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("HttpURLConnectionServiceImpl", { "shutdown() called" })
            isHttpURLConnectionServiceInitialized = false
        }
    }

    /**
     * Calling any other method before this one throws UninitializedPropertyAccessException on
     * logger or mutex.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        mutex: Mutex
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }

    override fun <T : Any?> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?,
    ) {
        // A null interceptor becomes an empty list, so the request is sent without any
        // interception.
        execute(
            request,
            listener,
            responseClass,
            httpInterceptors = if (httpInterceptor == null) listOf() else listOf(httpInterceptor)
        )
    }

    override fun <T: Any?> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug("HttpURLConnectionServiceImpl", { "execute(${request.url}) called" })
        // Everything from here runs on the IO context, so execute returns before any interceptor
        // runs or the request is sent.
        CoroutineScope(ioCoroutineContext).launch {

            // Interceptors are asked in list order. The first one whose intercept result has
            // proceed false ends the work here. Later interceptors are not consulted and no
            // connection is opened.
            httpInterceptors.forEach {
                if (it.shouldIntercept(request)) {
                    if (!it.intercept(request).proceed) {
                        logger.warn("HttpURLConnectionServiceImpl", {
                            "One of the HttpInterceptors doesn't want to proceed, returning the request"
                        })
                        listener.onFailure("One of the HttpInterceptors doesn't want to proceed, returning the request")
                        return@launch
                    }
                }
            }

            // Response interceptors see each successful response before the caller's listener
            // does. Failures pass straight through to the caller.
            val newListener = object : HttpResponseListener<T> {
                override fun onSuccess(response: HttpResponse<T>) {
                    httpInterceptors.forEach {
                        if (it.shouldIntercept(request)) {
                            // Response interceptors can't block response anyway
                            it.intercept(response)
                        }
                    }
                    listener.onSuccess(response)
                }

                override fun onFailure(reason: String, httpStatusCode: Int) {
                    listener.onFailure(reason, httpStatusCode)
                }

            }

            // This runs outside the try below, so a malformed URL throws here and does not reach
            // listener.onFailure.
            val urlObject = URL(request.url)

            (urlObject.openConnection() as HttpURLConnection).also {
                with(HttpURLConnectionHelper) {
                    // Add Header Fields & Body in request, if required
                    it.addFieldsInRequest(request)

                    try {
                        // Collect response and return
                        it.connect()
                        // newListener is called inside this try, so an exception from a response
                        // interceptor also ends up in the catch.
                        handleNetworkResponse(
                            it,
                            responseClass,
                            newListener,
                            gson,
                            logger
                        )
                    } catch (e: Exception) {
                        logger.error("HttpURLConnectionServiceImpl", { "Something went wrong. Reason: ${e.message}" })
                        // Every exception from connecting or handling the response is turned into
                        // a failure with only a message, using the caller's listener.
                        listener.onFailure("Something went wrong. Reason: ${e.message}")
                    } finally {
                        // Runs after success and after failure alike, releasing the connection.
                        it.disconnect()
                    }
                }
            }
        }
    }


    /**
     * This service does no caching: put drops the value, get always returns null, and remove
     * always reports true.
     */
    override fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?) {}

    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? = null

    override fun removeDataFromCache(key: String): Boolean = true
}
