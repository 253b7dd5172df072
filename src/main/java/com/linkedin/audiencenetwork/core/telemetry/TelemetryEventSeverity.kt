package com.linkedin.audiencenetwork.core.telemetry

/**
 * How serious a [TelemetryEvent] is; each severity is buffered and sent on its own.
 */
enum class TelemetryEventSeverity {
    INFO,
    WARNING,
    CRITICAL
}
