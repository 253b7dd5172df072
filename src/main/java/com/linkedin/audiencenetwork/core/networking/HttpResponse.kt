package com.linkedin.audiencenetwork.core.networking

/**
 * A response that a [NetworkService] received.
 *
 * @param statusCode the HTTP status code
 * @param headers the response headers
 * @param body the body, parsed as the requested type
 */
data class HttpResponse<T>(val statusCode: Int, val headers: Map<String, String>?, val body: T?)
