/*
 * Decides which failed Volley requests are retried and reports telemetry when retries run out.
 * retry first filters by status code and lets non-retryable errors propagate at once. Otherwise
 * DefaultRetryPolicy counts attempts and grows the timeout by the backoff multiplier. With the
 * defaults, the timeout goes from 2500 ms to 2500 + 2500 * 2 = 7500 ms. When the parent throws
 * because maxNumRetries is exceeded, the error is reported and rethrown.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_ENTITY_TOO_LARGE
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_NOT_MODIFIED
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

/**
 *  A custom RetryPolicy for an retry HTTP request associated with Volley.
 *
 *  @property initialTimeoutMs The initial timeout for the policy.
 *  @property maxNumRetries The maximum number of retries.
 *  @property backoffMultiplier Multiplier for the backoff.
 */
class VolleyRetryPolicy(
    private val initialTimeoutMs: Int = 2500,
    private val maxNumRetries: Int = 4,
    private val backoffMultiplier: Float = 2.0f,
    private val telemetryService: TelemetryService,
) : DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {
    private fun shouldRetry(error: VolleyError): Boolean {
        // Errors with no network response, such as timeouts or connection failures, are not
        // retried by this policy.
        val statusCode = error.networkResponse?.statusCode ?: return false
        return when (statusCode) {
            in 200..299, HTTP_NOT_MODIFIED -> false
            // These client-side codes, plus 509, are treated as final; every other non-success
            // code, such as 500 or 503, is retried.
            HTTP_BAD_REQUEST, HTTP_UNAUTHORIZED, HTTP_FORBIDDEN, HTTP_NOT_FOUND, HTTP_ENTITY_TOO_LARGE, HTTP_BEYOND_BANDWIDTH -> false
            else -> true
        }
    }

    @Throws(VolleyError::class)
    override fun retry(error: VolleyError) {
        // Throwing tells Volley to stop retrying and deliver this error.
        if (!shouldRetry(error)) throw error

        try {
            // The parent increments the attempt count and timeout, and throws once attempts exceed
            // maxNumRetries.
            super.retry(error)
        } catch (volleyError: VolleyError) {
            telemetryService.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED,
                    TelemetryEventSeverity.WARNING,
                    System.currentTimeMillis(),
                    "Network request retry limit reached.",
                ),
            )
            // Rethrown so Volley still delivers the failure after the event is reported.
            throw volleyError
        }
    }

    private companion object {
        /**
         * 509 has no constant in HttpURLConnection, so it is defined here.
         */
        private const val HTTP_BEYOND_BANDWIDTH = 509
    }
}
