package com.linkedin.audiencenetwork.core.telemetry

/**
 * Buffers the SDK's [TelemetryEvent]s and sends them to the backend.
 */
interface TelemetryService {
    /**
     * Buffers [event]; its severity's buffer is sent once full, or at once when [forceSend] is true.
     */
    fun reportEvent(event: TelemetryEvent, forceSend: Boolean = false)

    /**
     * Sends every buffered event.
     */
    fun forceSendEvents()

    /**
     * Drops every buffered event.
     */
    fun shutdown()
}
