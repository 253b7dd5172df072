package com.linkedin.audiencenetwork.core.networking

/**
 * What an [HttpInterceptor] decided about a request.
 *
 * @param proceed true if the request may be sent
 * @param message why it may not, if so
 */
data class HttpInterceptResult(val proceed: Boolean, val message: String?)
