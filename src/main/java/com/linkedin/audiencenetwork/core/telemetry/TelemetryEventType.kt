/*
 * Lists the kinds of occurrence that a TelemetryEvent's eventType can report.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * What a [TelemetryEvent] reports.
 */
enum class TelemetryEventType {
    ACCESS_TOKEN_FETCH_FAILED,
    ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
    BIDDER_TOKEN_GENERATION_COMPLETE,
    NETWORK_REQUEST_RETRY_LIMIT_REACHED
}
