package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.Serializable

/**
 * An event that the SDK reports to the backend.
 *
 * @param eventType what happened
 * @param severity how serious it is
 * @param timestamp when it happened, in milliseconds since epoch
 * @param eventMessage a description for the reader
 */
@Serializable
data class TelemetryEvent(
    val eventType: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestamp: Long,
    val eventMessage: String,
)
