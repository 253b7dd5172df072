package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import javax.inject.Provider

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import org.json.JSONObject

/**
 * Implementation of the TelemetryService interface.
 */
internal class TelemetryServiceImpl(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>
) : TelemetryService {

    private companion object {
        private const val LOG_TAG = "TelemetryServiceImpl"
        private const val MAX_NUMBER_OF_INFO_EVENTS = 15
        private const val MAX_NUMBER_OF_WARNING_EVENTS = 10
        private const val MAX_NUMBER_OF_CRITICAL_EVENTS = 5
        private const val RESOURCE_PATH = "/lanSdkTelemetryEvents"
    }

    /**
     * The capacities are only initial sizes; the deques grow past them, so the constants act as
     * dispatch thresholds, not caps.
     */
    private val infoEventsBufferQueue = ArrayDeque<JsonObject>(MAX_NUMBER_OF_INFO_EVENTS)
    private val warningEventsBufferQueue = ArrayDeque<JsonObject>(MAX_NUMBER_OF_WARNING_EVENTS)
    private val criticalEventsBufferQueue = ArrayDeque<JsonObject>(MAX_NUMBER_OF_CRITICAL_EVENTS)

    init {
        // On any app component callback, all buffered events of every severity are flushed.
        coreService.addAppComponentCallback {
            forceSendEvents()
        }
    }

    /**
     * Logs the telemetry event at a desired level based on its severity.
     *
     * @param event the event that will be logged.
     * @param forceSend included in the log message.
     */
    private fun logEvent(event: TelemetryEvent, forceSend: Boolean) {
        val msg: () -> String = {
            "reportEvent(forceSend: $forceSend) called for $event"
        }
        when (event.severity) {
            TelemetryEventSeverity.INFO -> logger.info(LOG_TAG, msg)
            TelemetryEventSeverity.WARNING -> logger.warn(LOG_TAG, msg)
            TelemetryEventSeverity.CRITICAL -> logger.error(LOG_TAG, msg)
        }
    }

    /**
     * Sends an http post request to the backend containing telemetry events.
     * The events are taken out of the eventsBufferQueue when the send starts, so events reported
     * while it is in flight stay buffered for a later send and none goes out twice. Upon failed
     * send, they are put back at the front of the queue.
     * Each queue is locked while it is read or changed, since events are reported on the caller's
     * thread and sends finish on the IO context.
     */
    private fun sendEvents(eventsBufferQueue: ArrayDeque<JsonObject>) {
        val events = synchronized(eventsBufferQueue) {
            eventsBufferQueue.toList().also { eventsBufferQueue.clear() }
        }
        // An empty queue starts no coroutine and sends no request.
        if (events.isEmpty()) {
            return
        }
        CoroutineScope(ioCoroutineContext).launch {
            val lanSdkClient = lanSdkDataProvider.get().getLanSdkClientInJSONFormat()
            // A header of "X-RestLi-Method: action" and a query of "action=submit" call the submit
            // action on the telemetry resource.
            val requestHeaders = mapOf("X-RestLi-Method" to "action")
            val queryParams = mapOf("action" to "submit")
            val postBody = mapOf(
                "lanSdkClient" to lanSdkClient,
                "events" to events.toString()
            )

            val httpRequest = HttpRequestGenerator.generate(
                httpMethod = HttpRequest.Method.POST,
                urlPath = RESOURCE_PATH,
                headers = requestHeaders,
                contentType = "application/json",
                queryParameters = queryParams,
                body = postBody,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler
            )

            networkService.execute(
                httpRequest,
                object : HttpResponseListener<JSONObject> {
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        // The events stay buffered and go out again with the next send for that
                        // severity.
                        synchronized(eventsBufferQueue) { eventsBufferQueue.addAll(0, events) }
                        logger.warn(LOG_TAG, {
                            "Failed to send events to the server; " +
                                "reason: $reason, httpStatusCode: $httpStatusCode"
                        })
                    }

                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug(LOG_TAG, {
                            "onSuccess(response: $response)"
                        })
                    }
                },
                JSONObject::class.java
            )
        }
    }

    /**
     * Each severity goes out in its own request, and any empty queue is skipped.
     */
    override fun forceSendEvents() {
        logger.debug(LOG_TAG, {
            "forceSendEvents() called"
        })
        logger.debug(LOG_TAG, {
            "Dispatching ${infoEventsBufferQueue.size} INFO events to the server"
        })
        sendEvents(infoEventsBufferQueue)
        logger.debug(LOG_TAG, {
            "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server"
        })
        sendEvents(warningEventsBufferQueue)
        logger.debug(LOG_TAG, {
            "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server"
        })
        sendEvents(criticalEventsBufferQueue)
    }

    override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) {
        logEvent(event, forceSend)
        // convert event telemetryEvent to JSON object
        // and add it to the eventsBufferQueue
        val eventObject: JsonObject = Json.encodeToJsonElement(TelemetryEvent.serializer(), event).jsonObject
        // Each severity has its own queue and threshold, so a burst of one severity never causes
        // another severity to be sent.
        when (event.severity) {
            // If forceSend is false, then send the events only if the threshold is met
            // If forceSend is true, always send the events irrespective of the threshold
            TelemetryEventSeverity.INFO -> {
                synchronized(infoEventsBufferQueue) { infoEventsBufferQueue.add(eventObject) }
                // The send fires once the queue reaches the threshold, e.g. on the 15th INFO
                // event. Because a failed send puts its events back, every further event of that
                // severity then triggers another send until one succeeds.
                if (infoEventsBufferQueue.size >= MAX_NUMBER_OF_INFO_EVENTS || forceSend) {
                    logger.debug(LOG_TAG, {
                        "Dispatching ${infoEventsBufferQueue.size} INFO events to the server"
                    })
                    sendEvents(infoEventsBufferQueue)
                }
            }
            TelemetryEventSeverity.WARNING -> {
                synchronized(warningEventsBufferQueue) { warningEventsBufferQueue.add(eventObject) }
                if (warningEventsBufferQueue.size >= MAX_NUMBER_OF_WARNING_EVENTS || forceSend) {
                    logger.debug(LOG_TAG, {
                        "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server"
                    })
                    sendEvents(warningEventsBufferQueue)
                }
            }
            TelemetryEventSeverity.CRITICAL -> {
                synchronized(criticalEventsBufferQueue) { criticalEventsBufferQueue.add(eventObject) }
                if (criticalEventsBufferQueue.size >= MAX_NUMBER_OF_CRITICAL_EVENTS || forceSend) {
                    logger.debug(LOG_TAG, {
                        "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server"
                    })
                    sendEvents(criticalEventsBufferQueue)
                }
            }
        }
    }

    override fun shutdown() {
        // Buffered events are discarded without being sent, and the clearing runs later on the IO
        // context rather than before this method returns.
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(LOG_TAG, {
                "shutdown() called"
            })
            synchronized(infoEventsBufferQueue) { infoEventsBufferQueue.clear() }
            synchronized(warningEventsBufferQueue) { warningEventsBufferQueue.clear() }
            synchronized(criticalEventsBufferQueue) { criticalEventsBufferQueue.clear() }
        }
    }
}
