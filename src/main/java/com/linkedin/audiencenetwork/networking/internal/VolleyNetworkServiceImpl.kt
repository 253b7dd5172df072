/*
 * Sends HttpRequests through a Volley RequestQueue, lets HttpInterceptors veto requests and
 * inspect responses, and stores kotlinx-serialized data models in the queue's cache with an
 * absolute expiry. The logger, exception handler, telemetry, mutex and clock are lateinit, so
 * inject must run before any method that reads them. initialize and shutdown do their work on the
 * IO context, and initialize reports its result on the main context. In execute, the caller's
 * listener is wrapped so that interceptors see a successful response before the caller does.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context
import com.android.volley.Cache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext

/**
 * Impl for [NetworkService] using Volley
 */
@Suppress("TooManyFunctions")
internal open class VolleyNetworkServiceImpl(
    private val appContext: Context,
    private val gson: Gson,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext
) : NetworkService {
    /**
     * These are assigned only by inject; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var logger: Logger
    private lateinit var telemetryService: TelemetryService
    /**
     * initialize checks and sets the flag while holding this lock, so two concurrent calls cannot
     * both start the queue.
     */
    private lateinit var mutex: Mutex
    private lateinit var clock: Clock

    /**
     * The queue is created with the instance, and its cache also backs the get, put and remove
     * cache methods.
     */
    private val queue: RequestQueue = Volley.newRequestQueue(appContext)

    @Volatile
    var isVolleyNetworkServiceInitialized = false

    @Suppress("ExplicitGenericsInvocation")
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, so both overloads share the list path.
        val interceptors = if (httpInterceptor != null) listOf<HttpInterceptor>(httpInterceptor) else listOf()
        execute(request, listener, responseClass, interceptors)
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug(LOGTAG, { "execute(${request.url}) called" })
        // Interception applies to successes only, in list order, and runs before the caller's
        // onSuccess; failures pass through unchanged. shouldIntercept is evaluated again when the
        // response arrives.
        val httpResponseListener: HttpResponseListener<T> = object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) {
                httpInterceptors.forEach { httpInterceptor ->
                    if (httpInterceptor.shouldIntercept(request)) {
                        httpInterceptor.intercept(response)
                    }
                }
                listener.onSuccess(response)
            }

            override fun onFailure(reason: String, httpStatusCode: Int) {
                listener.onFailure(reason, httpStatusCode)
            }
        }

        // Volley receives the wrapper, not the caller's listener, so the response interceptors
        // above are run.
        val volleyHttpRequest = VolleyHttpRequest(
            request,
            httpResponseListener,
            responseClass,
            liUncaughtExceptionHandler,
            logger,
            gson,
            ioCoroutineContext,
            telemetryService
        )

        if (httpInterceptors.isEmpty()) {
            logger.debug(LOGTAG, { "No HttpInterceptor for the request, adding it directly to RequestQueue" })
            logger.debug(LOGTAG, { "Executing network request: $request" })
            queue.add(volleyHttpRequest)
            return
        }

        // If no interceptor wants this request, it is queued without calling intercept on any of
        // them.
        if (httpInterceptors.all { !it.shouldIntercept(request) }) {
            logger.debug(LOGTAG, { "HttpInterceptors doesn't require interception, adding the request to RequestQueue" })
            logger.debug(LOGTAG, { "Executing network request: $request" })
            queue.add(volleyHttpRequest)
            return
        }

        // Interceptors run in order and the first refusal stops the loop. For [A proceeds, B
        // refuses, C], A and B have intercepted the request, C is never called, the request never
        // reaches the queue, and the caller receives onFailure.
        httpInterceptors.forEach {
            if (it.shouldIntercept(request) && !it.intercept(request).proceed) {
                logger.warn(LOGTAG, { "One of the HttpInterceptors doesn't want to proceed, returning the request" })
                listener.onFailure(
                    "One of the HttpInterceptors doesn't want to proceed, request is returned"
                )
                return
            }
        }

        logger.debug(LOGTAG, {
            "All of the HttpInterceptors want to proceed, adding the request to RequestQueue " +
                    "with headers: ${request.headers}"
        })
        logger.debug(LOGTAG, { "Executing network request: $request" })
        queue.add(volleyHttpRequest)
    }

    override fun <T> getCachedDataModel(
        key: String,
        deserializer: DeserializationStrategy<T>
    ): T? {
        return try {
            // An entry whose ttl has passed on the injected clock counts as missing.
            val cachedEntry = queue.cache.get(key)?.takeIf { it.ttl > clock.getCurrentTimestamp().timestampInMillis }
            // A missing or expired entry returns null from the function itself; otherwise the
            // bytes are decoded as UTF-8.
            val cachedEntryDataString = (cachedEntry?.data ?: return null).decodeToString()
            Json.decodeFromString(deserializer, cachedEntryDataString)
        } catch (ex: SerializationException) {
            // Only SerializationException is caught; when the handler does not rethrow it, the
            // result is null, as for a cache miss.
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOGTAG, throwable = ex)
            null
        }
    }

    /**
     * The callback gets true after any completed initialization, including the shutdown scenario
     * in which the queue is not started.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(LOGTAG, { "initialize() called" })
            mutex.withLock {
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug(LOGTAG, { "Already initialized!" })
                } else {
                    // The scenario string only labels the log line.
                    var initializeScenario = ""
                    val shutdownSharedPreference = appContext.getSharedPreferences(
                        "init_for_shutdown_shared_preferences",
                        Context.MODE_PRIVATE
                    )
                    // When the stored flag is set, the service is marked initialized but the queue
                    // is not started.
                    if (shutdownSharedPreference.getBoolean(
                            "initialization_for_shutdown",
                            false
                        )
                    ) {
                        initializeScenario = "for_shutdown"
                    } else {
                        queue.start()
                    }
                    isVolleyNetworkServiceInitialized = true
                    logger.debug(LOGTAG, {
                        "initialize($initializeScenario) success? " +
                                isVolleyNetworkServiceInitialized
                    })
                }

                // The callback runs while the lock is still held, so a concurrent initialize waits
                // until it returns.
                withContext(mainCoroutineContext) {
                    complete(isVolleyNetworkServiceInitialized)
                }
            }
        }
    }

    /**
     * This must be called once, before execute, initialize, the cache methods or shutdown.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.telemetryService = telemetryService
        this.mutex = mutex
        this.clock = clock
    }

    override fun isInitialized() = isVolleyNetworkServiceInitialized

    /**
     * Serialization errors are not caught here and reach the caller.
     */
    @Throws(SerializationException::class)
    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        value: T,
        ttl: Long?
    ) {
        queue.cache.put(
            key,
            Cache.Entry().apply {
                // The value is stored as its UTF-8 JSON bytes, and lastModified comes from the
                // injected clock rather than system time.
                data = Json.encodeToString(serializer, value).encodeToByteArray()
                lastModified = clock.getCurrentTimestamp().timestampInMillis
                // getCachedDataModel compares ttl with the current time as an absolute expiry in
                // milliseconds.
                // A null ttl gives Long.MAX_VALUE, so the entry never expires.
                this.ttl = ttl ?: Long.MAX_VALUE
            }
        )
    }

    override fun removeDataFromCache(key: String): Boolean {
        // Expiry is not checked here, so an entry that getCachedDataModel treats as missing still
        // makes this return true when it is removed.
        return if (queue.cache.get(key) != null) {
            queue.cache.remove(key)
            true
        } else {
            false
        }
    }

    /**
     * Shutdown returns at once and does not take the mutex. It clears the flag before stopping the
     * queue, so a later initialize goes through the start path again.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(LOGTAG, { "shutdown() called" })
            isVolleyNetworkServiceInitialized = false
            queue.stop()
        }
    }

    companion object {
        private const val LOGTAG = "VolleyNetworkServiceImpl"
    }
}
